/*
 * Adds or removes entries in the agent keystore that AgentCertificateManager manages, choosing the
 * action from the "operation" parameter. ADD loads a PKCS12 or JKS file and reads the certificate
 * chain and private key under the given alias. It stores them under a name derived from
 * "import_type". ADD_CA parses one X.509 certificate and stores it under a "ca_"-prefixed name
 * derived from "ca_type". DEL and DEL_CA derive the name the same way and remove that entry.
 * Parameters must be parsed by executeTasks(String[]) before the parameterless executeTasks reads
 * them; the result is 0 on success and 8 after any failure is logged.
 */
package com.sap.smd.setup.tasks;

import com.sap.smd.server.manager.SMDException;
import com.sap.smd.setup.SetupTask;
import com.sap.smd.util.AgentCertificateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public class AgentCertificateConfiguration extends SetupTask
{

	/**
	 * The int returned by executeTasks is not used here; only exceptions that escape command-line
	 * parsing reach the printStackTrace below.
	 */
	public static void main(String p_args[]){
		try {
			new AgentCertificateConfiguration().executeTasks(p_args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.sap.smd.setup.SetupTask#executeTasks()
	 */
	@Override
	public int executeTasks() throws Exception
	{
		// Every exception, including the IllegalArgumentExceptions thrown below for bad
		// parameters, is caught at the end and turned into return code 8.
		try
		{
			// Operation and alias are required for all four operations; for ADD_CA and DEL_CA the
			// alias becomes the suffix of the stored name.
			String op = getParameterNotNull("operation" );
			String alias = getParameterNotNull("alias" );
			
			if(op.equalsIgnoreCase("ADD"))
			{
				String importFile = getParameterNotNull("file" );
				String pwd = getParameterNotNull("pwd" );
				String importype = getParameterNotNull("import_type");
				
				File ks_file = new File(importFile);
				// Checking existence first gives an error message with the absolute path rather
				// than a bare FileNotFoundException from the stream constructor.
				if(ks_file.exists()==false) throw new IllegalArgumentException("Certificate file '"+ks_file.getAbsolutePath()+"' is not found.");
				FileInputStream inpstream = new FileInputStream(ks_file);
				try{
					KeyStore ks = null;
					// The keystore format is chosen only from the file extension: ".p12" selects
					// PKCS12 and ".jks" selects jks.
					if(ks_file.getName().endsWith(".p12"))
					{
						ks = KeyStore.getInstance("PKCS12");
					}else if(ks_file.getName().endsWith(".jks"))
					{
						ks = KeyStore.getInstance("jks");
					}
					// The same pwd unlocks the keystore file here and the private key in the
					// storeCertificate call below.
					ks.load(inpstream, pwd.toCharArray());
					// getCertificateChain returns null when the alias is absent or is not a key
					// entry, which the next line reports.
					Certificate[] certs = ks.getCertificateChain(alias);
					
					if(certs==null)throw new IllegalArgumentException("Cannot find certificate  '"+alias+"' is keystore "+ks_file.getAbsolutePath()+".");
					
					String aliasGenerated = null;
					// For p4s and p4c the stored name is fixed and ignores alias; for example
					// alias "mykey" with import_type "p4s" is stored as "p4s_server_cert".
					if(importype.equalsIgnoreCase("generic"))
					{
						aliasGenerated = alias;
					}else if(importype.equalsIgnoreCase("p4s"))
					{
						aliasGenerated = "p4s_server_cert";
					}else if(importype.equalsIgnoreCase("p4c"))
					{
						aliasGenerated = "p4s_client_cert";
					}else
					{
						throw new IllegalArgumentException("Certificate import type '"+importype+"' is not recognized, only value " +
								"p4s, p4c or generic are valid.");
					}
					
					AgentCertificateManager.getInstance().storeCertificate(aliasGenerated, certs, ks.getKey(alias, pwd.toCharArray()));
					
					log("Certficate '"+alias+"' installed in agent keystore with type '"+importype+"'.");
				}finally{
					// Closes the stream whether loading, key lookup or storing succeeded or threw.
					inpstream.close();
				}

				
				
			}else if(op.equalsIgnoreCase("DEL"))
			{
				String aliasGenerated = null;
				String importype = getParameterNotNull("import_type");
				// Uses the same mapping as ADD, so a DEL with the same import_type targets the
				// name that ADD wrote.
				if(importype.equalsIgnoreCase("generic"))
				{
					aliasGenerated = alias;
				}else if(importype.equalsIgnoreCase("p4s"))
				{
					aliasGenerated = "p4s_server_cert";
				}else if(importype.equalsIgnoreCase("p4c"))
				{
					aliasGenerated = "p4s_client_cert";
				}else
				{
					throw new IllegalArgumentException("Certificate import type '"+importype+"' is not recognized, only value " +
							"p4s, p4c or generic are valid.");
				}
				
				AgentCertificateManager.getInstance().removeCertificate(aliasGenerated);
				
				log("Certificate '"+aliasGenerated+" has been removed.");
				
			}else if(op.equalsIgnoreCase("ADD_CA"))
			{
				String importFile = getParameterNotNull("file" );
				String catype = getParameterNotNull("ca_type" );
				// Wrapping ca_type makes the checks below case-insensitive; for example ca_type
				// "P4S" gives "ca_P4S_", which matches "ca_p4s_", so alias "root" is stored as
				// "ca_p4s_root".
				String id_catype = "ca_"+catype+"_";
				String aliasGenerated = null;
				if(catype.equalsIgnoreCase("generic"))
				{
					aliasGenerated = "ca_"+alias;
				}else if(id_catype.equalsIgnoreCase("ca_p4s_"))
				{
					aliasGenerated = "ca_p4s_"+alias;
				}else if(id_catype.equalsIgnoreCase("ca_p4c_"))
				{
					aliasGenerated = "ca_p4c_"+alias;
				}else
				{
					throw new IllegalArgumentException("Certificate file type '"+catype+"' is not recognized, only value " +
							"p4s, p4c or generic are valid.");
				}
				File ks_file = new File(importFile);
				if(ks_file.exists()==false)throw new IllegalArgumentException("Certificate file '"+ks_file.getAbsolutePath()+"' is not found.");
				FileInputStream inout = new FileInputStream(ks_file);
				Certificate certificate = null;
				try {
					// generateCertificate reads a single certificate from the stream, so only the
					// first certificate in the file is stored.
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					certificate = cf.generateCertificate(inout);
					AgentCertificateManager.getInstance().storeCertificate(aliasGenerated, certificate);
					log("Certficate with alias '"+alias+"' installed in agent keystore.");
				} catch (Exception ex) {
					// The wrapped exception is caught by the outer handler like any other failure
					// and ends in return code 8.
					throw new SMDException("Failed to decode certificate "+alias+".",ex);
				}finally{
					// A failure while closing is swallowed so that it cannot replace the exception
					// from decoding or storing.
					try{
					inout.close();
					}catch (IOException e) {
						// close failures are ignored
					}
				}

			}else if(op.equalsIgnoreCase("DEL_CA"))
			{
				String catype = getParameterNotNull("ca_type" );
				String id_catype = "ca_"+catype+"_";
				String aliasGenerated = null;
				// Mirrors the ADD_CA mapping so DEL_CA removes the same "ca_"-prefixed name.
				if(catype.equalsIgnoreCase("generic"))
				{
					aliasGenerated = "ca_"+alias;
				}else if(id_catype.equalsIgnoreCase("ca_p4s_"))
				{
					aliasGenerated = "ca_p4s_"+alias;
				}else if(id_catype.equalsIgnoreCase("ca_p4c_"))
				{
					aliasGenerated = "ca_p4c_"+alias;
				}else
				{
					throw new IllegalArgumentException("Certificate file type '"+catype+"' is not recognized, only value " +
							"p4s, p4c or generic are valid.");
				}
				AgentCertificateManager.getInstance().removeCertificate(aliasGenerated);
				
				log("Certificate '"+alias+" has been removed.");
			}else
			{
				throw new IllegalArgumentException("Operation '"+op+"' is not supported, only ADD, ADD_CA or DEL, DEL_CA operations are supported");
			}
			
			return 0;
		}catch (Exception e)
		{
			log("Cannot execute the certificate operation.",e);
		}
		// Reached only through the catch block above.
		return 8;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sap.smd.setup.SetupTask#executeTasks(java.lang.String[])
	 */
	@Override
	public int executeTasks(String p_args[]) throws Exception
	{
		// Parsing must come first because executeTasks() reads every value through
		// getParameterNotNull.
		parseCMDLine(p_args);
		return executeTasks();
	}

}
