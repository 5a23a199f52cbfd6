/*
 * Wraps a WBEM client connected to a landscape directory server and uses it to find diagnostics
 * agent instances, link one of them to the local managing system, and read that system's message
 * server host and port. The constructor stores the connection settings and calls connect, which
 * either obtains a shared client from a JNDI-registered service or builds an HTTP client, then
 * runs server and CIM model version checks before keeping it in mm_client. The public instance
 * methods all go through mm_client and wrap CIM failures in SMDException. Both join paths end in
 * performCommonSteps, which tags the agent instance with a fresh GUID and records a matching
 * registration candidate in SMDRepository. The static methods store, list, read and delete named
 * connection property sheets under one repository node, independent of any live connection.
 */
package com.sap.smd.sld;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.sld.api.util.Version;
import com.sap.sld.api.wbem.cim.CIMElementList;
import com.sap.sld.api.wbem.cim.CIMInstance;
import com.sap.sld.api.wbem.cim.CIMObjectWithReference;
import com.sap.sld.api.wbem.cim.CIMProperty;
import com.sap.sld.api.wbem.cim.CIMPropertyReference;
import com.sap.sld.api.wbem.cim.CIMReference;
import com.sap.sld.api.wbem.cim.CIMType;
import com.sap.sld.api.wbem.cim.CIMValueArray;
import com.sap.sld.api.wbem.cim.ElementName;
import com.sap.sld.api.wbem.client.WBEMClient;
import com.sap.sld.api.wbem.client.WBEMClientFactory;
import com.sap.sld.api.wbem.client.WBEMClientUtil;
import com.sap.sld.api.wbem.client.WBEMHttpRequestSender;
import com.sap.sld.api.wbem.client.WBEMRemoteClient;
import com.sap.sld.api.wbem.client.WBEMRequestSender;
import com.sap.sld.api.wbem.exception.CIMException;
import com.sap.sldserv.SldApplicationServiceInterface;
import com.sap.smd.SMDManager;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.manager.SMDException;
import com.sap.smd.server.manager.SMDPluginProperties;
import com.sap.smd.server.manager.SMDRepository;
import EDU.oswego.cs.dl.util.concurrent.CountDown;
import com.tssap.dtr.client.lib.protocol.Connection;
import com.tssap.dtr.client.lib.protocol.ISessionContext;
import com.tssap.dtr.client.lib.protocol.URL;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.naming.InitialContext;

/**
 * Each instance owns one client for its whole life; connect runs only from the constructor and is
 * never repeated.
 */
public class SLDFacade {

	/**
	 * When true, connect ignores protocol, host, port, user and password and takes the client from
	 * the registered service instead.
	 */
	private boolean mm_useService;
	private String mm_protocol;
	private String mm_host;
	private String mm_port;
	private String mm_user;
	private String mm_password;
	
	/**
	 * Set once by the constructor from connect; connect throws on every failed check, so a
	 * constructed facade normally holds a client that passed them.
	 */
	private WBEMClient mm_client;
	/**
	 * Soft cache of the service-supplied client, written by the lookup thread; the garbage
	 * collector may clear it, after which the next service lookup runs again.
	 */
	private SoftReference mm_refToSldDataProviderService;
	
	// Constructor - establish the connection to SLD
	public SLDFacade(boolean useService, String protocol, String host, String port, 
		String user, String password) throws SMDException {
		// Settings must be stored before connect runs, because connect reads them from the fields
		// rather than from parameters.
		mm_useService = useService;
		mm_protocol = protocol;
		mm_host = host;
		mm_port = port;
		mm_user = user;
		mm_password = password;
		mm_client = connect();
	}

	// Retrieve data from SLD. 
	public List getAgentCandidates() throws SMDException {
	
		// Any SMDException thrown below replaces the whole result, so callers get either the full
		// sorted list or nothing.
		if (mm_client == null) {
			// $JL-EXC$			
			throw new SMDException("SLD Connection is not established - Operation cannot be performed.");
		}
	
		ArrayList result = new ArrayList();
		
		if (mm_client != null) {
			try {
	
				// 1st step : retrieve all SMDAgent instances
				CIMElementList list = mm_client.enumerateInstances(
					new ElementName("SAP_DiagnosticsAgentInstance"), // class name
			
					! SLDConstants.LOCAL_ONLY,      // fireteam provides cim from SLD subscriptions : should be false
					SLDConstants.DEEP_INHERITANCE,  // we are only interested in SLD not linked elements
					! SLDConstants.INCLUDE_QUALIFIERS, 
					! SLDConstants.INCLUDE_CLASSORIGIN, 
					null);                          // no property list
			
	
				// Only elements that carry a reference become candidates; null entries and other
				// element kinds are skipped.
				Iterator iter = list.iterator();
				while(iter.hasNext()) {
					Object o = iter.next();
					if (o != null) {
						if (o instanceof CIMObjectWithReference) {
							// We have got a candidate 
							// Load details about instance
							CIMInstance cimInstance = mm_client.getInstance(
								((CIMObjectWithReference) o).getReference(), 
								! SLDConstants.LOCAL_ONLY ,      // fireteam provides cim from SLD subscriptions : should be false 
								SLDConstants.INCLUDE_QUALIFIERS,  // want to have to check which property will be updated
								SLDConstants.INCLUDE_CLASSORIGIN, // want to check info is correctly populated by SLD server
								null);                            // no property list
		
							// The candidate is added before loadAssociations runs, so its managing
							// system is filled in place; if that lookup throws, the catch below
							// discards the whole list anyway.
							if (cimInstance != null) {
								// Query for association with the Managing System;
								AgentCandidate candidate = new AgentCandidate((CIMObjectWithReference) o, cimInstance);
								result.add(candidate);
								loadAssociations(candidate);								
							}
						}
					}
				}
	
			} catch (Exception e) {
				// $JL-EXC$
				throw new SMDException("Failed to retrieve data from SLD - " + e.toString(), e);
			}
		}
		
		// Order the list by name
		Collections.sort(result, new Comparator() {

			/* (non-Javadoc)
			 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
			 */
			public int compare(Object o1, Object o2) {
				// String.compareTo orders by character code, so the order is case-sensitive: names
				// "Zeta" and "alpha" sort as "Zeta", "alpha".
				String an1 = ((IAgentCandidate) o1).getAgentName();
				String an2 = ((IAgentCandidate) o2).getAgentName();  
				return an1.compareTo(an2);
			}
		
		});
		
		return result;
	}	
	
	
	// Create an association between a Managing system and an Agent candidate
	public void joinCandidate(IAgentCandidate candidate, String user, String password) throws SMDException {
		
		if (mm_client == null) {
			// $JL-EXC$			
			throw new SMDException("SLD Connection is not established - Operation cannot be performed.");
		}
		
		try {
			// The managing system is found by this computed key, not by anything on the candidate;
			// the same key is used in getManagingSystemDataProvider.
			String stupidSLDName = SLDHelper.computeManagingSystemKey();
			CIMReference managingSystemReference = getManagingSystemReference(stupidSLDName);
			// Checking existence first turns a missing managing system into a clear SMDException
			// instead of a later association failure.
			if (! mm_client.exists(managingSystemReference)) {
				// $JL-EXC$
				throw new SMDException("Unable to create SLD Association because the Managing System is not properly declared");   
			}
				
			// Ok - we now try the association between the Managing System 
			// on which we are located and the Diagnostics Agent
			createAssociation((AgentCandidate) candidate, 
				managingSystemReference, 
				user, password);
		
						
		} catch (CIMException e) {
			// $JL-EXC$
			throw new SMDException("Failed to create SLD Association", e);			
		}
	}
	
	
	/**
	 * Unlike the other overload, no association object is created on the server; the agent
	 * instance itself gets the given connection values in its Roles array and the extra status
	 * bit.
	 */
	public void joinCandidate(IAgentCandidate candidate, 
			int protocol, String host, String port, 
			String user, String password) throws SMDException {
		if (mm_client == null) {
			// $JL-EXC$			
			throw new SMDException("SLD Connection is not established - Operation cannot be performed.");
		}
		
		try {
			createPseudoAssociation((AgentCandidate) candidate, 
					protocol, host, port, user, password);
						
		} catch (CIMException e) {
			// $JL-EXC$
			throw new SMDException("Failed to create SLD Association", e);			
		}
	}
	
	/**
	 * Returns null when there is no client. Otherwise it always builds a ManagingSystem: the
	 * instance stays null if the reference does not exist, and a failed connection-info lookup is
	 * passed in as ex with null host and port instead of being thrown.
	 */
	public IManagingSystemDataProvider getManagingSystemDataProvider() throws SMDException {
		IManagingSystemDataProvider provider = null;
		String stupidSLDName = SLDHelper.computeManagingSystemKey();
		CIMReference cimReference = null;
		CIMInstance cimInstance = null;
		if (mm_client != null) { 
			cimReference = getManagingSystemReference(stupidSLDName);
			try {
				if (mm_client.exists(cimReference)) {		 
					// Load details about instance
					cimInstance = mm_client.getInstance(cimReference, 
						! SLDConstants.LOCAL_ONLY ,      // fireteam provides cim from SLD subscriptions : should be false 
						SLDConstants.INCLUDE_QUALIFIERS,  // want to have to check which property will be updated
						! SLDConstants.INCLUDE_CLASSORIGIN,
						null); 
				} 
			} catch (CIMException e) {
				// The cause is not chained here, so only this message reaches the caller while the
				// original CIMException is lost.
				throw new SMDException("Failed to retrieve Managing System Informations");
			}
			CIMException ex = null; 
			String msgHost = null;
			String msgPort = null;
			try {
				// info[0] is the message server host and info[1] its port, in the order
				// getManagingConnectionInfo fills them.
				String[] info = getManagingConnectionInfo(cimReference);
				msgHost = info[0];
				msgPort = info[1];
			} catch (CIMException e1) {
				ex = e1;
				SMDLogger.exception("Cannot found Managing connection info in SLD", e1);
			}
			provider = new ManagingSystem(stupidSLDName, cimReference, cimInstance, msgHost, msgPort, ex);
		}
		return provider;
	}
	
	// Establish the connection to SLD
	private WBEMClient connect() throws SMDException {
		// The client is kept in tempClient until every check passes, so the method returns either
		// a checked client or throws.
		WBEMClient client = null;
		WBEMClient tempClient = null;
		if (mm_useService ) {
			// retrieve an already connected client
			tempClient = getClientFromSLDDataProviderService();
		} else {
			// Only the exact lowercase string "http" builds a client here; "https" and every other
			// value, including null, throw.
			if ("http".equals(mm_protocol)) {
				try {
					// The port text is parsed as a decimal int, so a value like "abc" raises
					// NumberFormatException, which the catch wraps with the host and port in the
					// message.
					URL url = WBEMClientFactory.newHttpURL(mm_host,
						Integer.parseInt(mm_port));
					tempClient = 
						WBEMClientFactory.newInstance().createClient(url, mm_user, mm_password);
				} catch (Exception e) {
					// $JL-EXC$
					throw new SMDException(
					"Failed to connect to SLD server at " + mm_host + ":" + mm_port + 
					" - Root Cause is: " + e.toString(), e);
				}	
			} else if ("https".equals(mm_protocol)) {
				// TODO - SSL connection to SLD
				throw new SMDException("Connection to SLD using HTTPS is not yet suported");
			} else {
				// what protocol is this ???
				// $JL-EXC$
				throw new SMDException("Connection to SLD using '" + mm_protocol + "' is not yet suported");
			}
		}
		boolean compliant = false;
		try {
			// test connection
			WBEMClientUtil.checkServer(tempClient, 1);
			WBEMClientUtil.checkServer(tempClient, 3);
			WBEMClientUtil.checkServer(tempClient, 2);
			WBEMClientUtil.checkServer(tempClient, 5);

			// check the CIM model is updated
			compliant = 
				WBEMClientUtil.hasCompatibleSAPModelVersion(tempClient, 
					new Version(1, 5, 26));
		} catch (Exception e) {
			// $JL-EXC$
			throw new SMDException(
					"Failed to connect to SLD server - Root Cause is: " + e.toString(), e);
		}
		// A server that answers but reports a model older than the Version built above is
		// rejected, so no facade is created against it.
		if (!compliant) {
			// $JL-EXC$
			throw new SMDException(
			"SLD is not compliant with Diagnostics Agent requirements - please import at least version 1.5.26 of the CIM Model.");
		}
		
		client = tempClient;
		return client;
	}

	/**
	 * Returns the cached client if the soft reference still holds it; otherwise runs the JNDI
	 * lookup on a thread from the server thread system and blocks the caller until that thread
	 * finishes.
	 */
	private WBEMClient getClientFromSLDDataProviderService() throws SMDException {
		WBEMClient client = null;
		if (mm_refToSldDataProviderService != null) {
			client = (WBEMClient) mm_refToSldDataProviderService.get();
		}
		if (client != null) {
			SMDLogger.debug("[SLDConnector] reusing the previous WBEMClient object");			
		} else {
			// A count of one lets the caller wait for exactly one release; the release sits in
			// finally so the caller is freed whether the lookup succeeds, logs a failure, or
			// rethrows.
			final CountDown blockSync = new CountDown(1);
			ApplicationServiceContext asc = SMDManager.getInstance().getApplicationServiceContext();
			asc.getCoreContext().getThreadSystem().startThread(
					new Runnable() {
						public void run() {
							try {
								InitialContext ic = new InitialContext();
								SldApplicationServiceInterface context = (SldApplicationServiceInterface)ic.lookup("applsld");
								WBEMClient client = (WBEMClient)context.getWbemClient();
								
								// Only the lookup thread writes this field; the caller reads it
								// after acquire returns, so a failed lookup leaves it as it was
								// and the check below reports the error.
								mm_refToSldDataProviderService = new SoftReference(client);
							} catch (OutOfMemoryError e) {
								// what should we do ?!
								// $JL-EXC$
								throw e;
								// $JL-EXC$
							} catch (Throwable e) {
								// Errors other than OutOfMemoryError are logged and swallowed
								// here, since an exception thrown in this thread could not reach
								// the waiting caller; the caller sees the failure through the null
								// check below.
								SMDLogger.exception("[SLDConnector] failed to retrieve SLD Data Supplier Service", e);
							} finally {
								blockSync.release();  
							}
						}
					}, true);
			try {
				// An interrupt while waiting aborts with SMDException even though the lookup
				// thread may still be running.
				blockSync.acquire();
			} catch (InterruptedException e) {
				// $JL-EXC$
				throw new SMDException(
						"[SLDConnector] failed to retrieve SLD Data Supplier Service", e);
			}
			if (mm_refToSldDataProviderService == null) {
				// $JL-EXC$
				throw new SMDException(
				"[SLDConnector] failed to retrieve SLD Data Supplier Service - please check the logs.");				
			}
			client = (WBEMClient) mm_refToSldDataProviderService.get();
		}
		return client;
	}


	
	/**
	 * Does nothing if the candidate reference no longer exists on the server; otherwise it follows
	 * the agent association to the cluster class.
	 */
	private void loadAssociations(AgentCandidate candidate) throws CIMException {
		
		CIMReference cimReference = candidate.getCIMReference();
		if (mm_client.exists(cimReference)) {
	
			CIMElementList associations = mm_client.associators(
				cimReference, // Reference 
				new ElementName("SAP_SMDiagnosticsAgentInstance"), // Association 
				new ElementName("SAP_J2EEEngineCluster"),  // ResultClass 
				null, // Role
				null, // ResultRole
				SLDConstants.INCLUDE_QUALIFIERS,
				! SLDConstants.INCLUDE_CLASSORIGIN,
				null);  // Property List
		
			// Only the first associated cluster is used; its name property becomes the candidate's
			// managing system, and with no association the candidate keeps its previous value.
			if (associations.size() > 0) { // There is only one candidate per Managing system
				CIMObjectWithReference objWref = (CIMObjectWithReference) associations.get(0);
				
				String managingSystem = 
					objWref.getObject().getProperty(new ElementName("name")).getValue();
				candidate.setManagingSystem(managingSystem);
			} 
		}		
	}
	
	/**
	 * Follows two associations: managing system to its central service instance, whose SystemHome
	 * gives the host, then that instance to its HTTP port object, whose PortNumber gives the port.
	 * Each hop must return exactly one result, and each value must be non-null, or a CIMException
	 * is thrown.
	 */
	private String[] getManagingConnectionInfo(CIMReference managingCIMReference) throws CIMException {
		String[] info = null;
		if (managingCIMReference != null) {
			CIMReference j2ee_engine = managingCIMReference;
			
			//get the SAP_BCCentralServiceInstance of the SAP_J2EEEngineCluster
			CIMElementList listAssos = mm_client.associators(j2ee_engine,// objectname
					new ElementName("SAP_J2EEEngineServiceInstance"), // Association
								new ElementName("SAP_BCCentralServiceInstance"), // Result Type
								null,
								null,
								false,
								false,
								null);
			
			// Zero or several central service instances are both treated as an error, because no
			// single message server can be chosen.
			if (listAssos.size() != 1) { 
				throw new CIMException("Cannot find SAP_BCCentralServiceInstance of "
						+ "SAP_J2EEEngineCluster " + j2ee_engine.toString()+ " in SLD LR", null);
			} else {
				// The debug message is built only when the logger accepts level 100, so the string
				// concatenation is skipped otherwise.
				if (SMDLogger.canLog(100)) {
					SMDLogger.debug("Find the SAP_BCCentralServiceInstance of "
							+ "SAP_J2EEEngineCluster " + j2ee_engine.toString() + " in SLD LR");
				}
			}
			
			CIMObjectWithReference centralService = null;
			centralService = (CIMObjectWithReference)listAssos.get(0);
			String msgServerHost = centralService.getObject().getProperty(new ElementName("SystemHome")).getValue();
			if(msgServerHost == null) {
				throw new CIMException("Cannot retrieve the hostname (property SystemHome) of "
						+ "SAP_BCCentralServiceInstance " + centralService.getReference().toString(), null);
			}
			
			//get the SAP_BCCentralServiceMsgHttpPort of the SAP_BCCentralServiceInstance
			listAssos = mm_client.associators(centralService.getReference(),// objectname
					new ElementName("SAP_BCCentralServiceMsgHttpPort"), // Association
								new ElementName("SAP_IPServicePort"), // Result Type
								null,
								null,
								false,
								false,
								null);
			
			if (listAssos.size() != 1) { 
				throw new CIMException("Cannot find SAP_IPServicePort of "
						+ "SAP_BCCentralServiceMsgHttpPort " + centralService.getReference().toString()+ " in SLD LR", null);
			} else {
				if (SMDLogger.canLog(100)) {
					SMDLogger.debug("Find the SAP_BCCentralServiceMsgHttpPort of "
							+ "SAP_BCCentralServiceInstance " + centralService.getReference().toString() + " in SLD LR");
				}
			}
			
			CIMObjectWithReference ipServicePort = null;
			ipServicePort = (CIMObjectWithReference)listAssos.get(0);
			String msgServerPort = ipServicePort.getObject().getProperty(new ElementName("PortNumber")).getValue();
			if(msgServerPort == null) {
				throw new CIMException("Cannot retrieve the port (property PortNumber) of "
						+ "SAP_BCCentralServiceMsgHttpPort " + ipServicePort.getReference().toString(), null);
			}
			
			// The array layout is fixed as host then port; getManagingSystemDataProvider depends
			// on this order.
			info = new String[2];
			info[0] = msgServerHost;
			info[1] = msgServerPort; 
			
		} else {
			throw new CIMException("Cim reference is null to retrieve Managing connection info ", null);
		}
		return info;
	}
	
	// Generate CIMReference to the Managing System
	private CIMReference getManagingSystemReference(String stupidSLDName) throws SMDException {
		// Get a reference on Managing System
		CIMReference ref = new CIMReference(null, null, 
				new ElementName("SAP_J2EEEngineCluster"));
		ref.setKey(
				new CIMReference.CIMKey(
				new ElementName("Name"),  
				CIMType.STRING, stupidSLDName));
		ref.setKey(
					new CIMReference.CIMKey(
							new ElementName("CreationClassName"), 
							CIMType.STRING, "SAP_J2EEEngineCluster"));
		return ref;
	}


	// Associate an Agent with a Managing System (actually the local one)
	private void createAssociation(AgentCandidate candidate, CIMReference managingSystemReference,
		String user, String password) throws CIMException, SMDException {

		if (mm_client == null) {
			// $JL-EXC$			
			throw new SMDException("SLD Connection is not established - Operation cannot be performed.");
		}
		
		
		// Get a reference on the CIMDiagnosticsAgent
		CIMReference agentReference = candidate.getCIMReference();
		// If the managing system is missing this method silently does nothing; joinCandidate has
		// already checked it before calling.
		if (mm_client.exists(managingSystemReference)) {
			// Check there is no previous association
			CIMElementList references = mm_client.references(
					agentReference,
					new ElementName("SAP_SMDiagnosticsAgentInstance"),
					null, // Role
					!SLDConstants.INCLUDE_QUALIFIERS,
					!SLDConstants.INCLUDE_CLASSORIGIN,
					null);
			// Only the first existing agent association is deleted before a new one is created, so
			// an agent that had one link ends up linked to this managing system instead.
			if (references.size() > 0) {
				Object object = references.get(0);
				if (object instanceof CIMObjectWithReference) {
					CIMObjectWithReference association = (CIMObjectWithReference) object;
					mm_client.deleteInstance(association.getReference());
				}
			}
			
			// Create a new association
			CIMInstance newAssociation = 
				new CIMInstance(new ElementName("SAP_SMDiagnosticsAgentInstance"));
			// Antecedent points at the managing system and Dependent at the agent;
			// loadAssociations reads the same association from the agent side.
			CIMPropertyReference antecedent = 
				new CIMPropertyReference(new ElementName("Antecedent"), managingSystemReference); 
			newAssociation.setBaseProperty(antecedent);
			CIMPropertyReference dependent = 
				new CIMPropertyReference(new ElementName("Dependent"), agentReference); 
			newAssociation.setBaseProperty(dependent);
			CIMReference reference = mm_client.createInstance(newAssociation);
			// The returned reference is checked again on the server so that a create call that
			// reports success but leaves no instance still raises SMDException.
			if (! mm_client.exists(reference)) {
				// $JL-EXC$				
				throw new SMDException("Failed to create association for Agent: " + candidate.getName());
			}
			
			// Update status of the Agent
			performCommonSteps(agentReference, candidate, -1, null, null, user, password);

		}
	}
	
	private void createPseudoAssociation(AgentCandidate candidate, int protocol, String host, String port, 
					String user, String password) throws CIMException, SMDException {
		if (mm_client == null) {
			// $JL-EXC$			
			throw new SMDException("SLD Connection is not established - Operation cannot be performed.");
		}
		
		// Get a reference on the CIMDiagnosticsAgent
		CIMReference agentReference = candidate.getCIMReference();
		
		// No association or existence check is done on this path; the connection values reach the
		// agent only through performCommonSteps.
		performCommonSteps(agentReference, candidate, protocol, host, port, user, password);

	}
	
	private void performCommonSteps(CIMReference agentReference, AgentCandidate candidate, int protocol, String host, String port,
			String user, String password) throws CIMException, SMDException {
		// To overcome the limitation, the agent can link to one and only one property sheet.
		// We generate a GUID  that identifies the property sheet for the registration candidate
		// and share it between the agent and the PS with the SLD
		CIMInstance agentCI = mm_client.getInstance(agentReference, 
				! SLDConstants.LOCAL_ONLY,   // Local : should be false
				! SLDConstants.INCLUDE_QUALIFIERS,
				! SLDConstants.INCLUDE_CLASSORIGIN, 
				null);   // Property list 
		// Note that the following call will update agentCI with the modified elementName
		String GUID = SLDHelper.generateGUID();
		// Each call generates a new GUID, so joining the same agent twice replaces its ElementName
		// and adds a second repository candidate under a different key.
		agentCI.setBaseProperty(new CIMProperty(new ElementName("ElementName"), CIMType.STRING, GUID));  		
		// Add the registration candidate as pending
		int operationStatus = 1;
		
		
		// All three connection values must be given; protocol -1 or a null host or port leaves
		// Roles untouched and the status at 1.
		if (protocol != -1 && host != null && port != null) {
			// With the bit set the status becomes 1 | 0x80 = 129; for example protocol 1, host
			// "hostA" and port "50000" give Roles of the unresolved URL constant, "1", "hostA",
			// "50000" and OperationalStatus "129".
			operationStatus |= 0x80;
			//Fill roles attributes with CR properties. Updating one value corrupt all values above !!!
			String[] crProperties = new String[] { SLDConstants.UNRESOLVED_URL,
					""+protocol, host, port, };
			final CIMValueArray connectionParams = new CIMValueArray(crProperties);
			agentCI.setValueArray(new ElementName("Roles"), connectionParams);
		}

		
		// OperationalStatus is replaced with a single-element array holding the decimal string,
		// either "1" or "129".
		CIMValueArray array = new CIMValueArray(new String[] { "" + (operationStatus) });
		agentCI.setValueArray(new ElementName("OperationalStatus"), array);
		
		// The server instance is written before the local candidate is stored, so if
		// addRegistrationCandidate throws, the agent keeps the new GUID and status while no
		// candidate exists under that GUID.
		mm_client.modifyInstance(agentReference, agentCI, false, null);
		// Then add a registration Candidate to local repository

		SMDRepository.getInstance().addRegistrationCandidate(GUID, 
				candidate.getName(), candidate.getCaption(),
				user, password);
	}
	
	
	
	/**
	 * Reads the live connection back out of the client instead of the constructor arguments, so a
	 * service-supplied client also reports its settings. The result is empty unless the client is
	 * a remote HTTP client and host, user and password are all non-null.
	 */
	public Properties getSLDConnectionProperties() throws SMDException  {

		if (mm_client == null) {
			// $JL-EXC$			
			throw new SMDException("SLD Connection is not established - Operation cannot be performed.");
		}
		
		Properties result = new Properties();
		
		try {

			if (mm_client instanceof WBEMRemoteClient) {
				WBEMRemoteClient rc = (WBEMRemoteClient) mm_client;
				WBEMRequestSender rs = rc.getRequestSender();
				if (rs instanceof WBEMHttpRequestSender) {
					WBEMHttpRequestSender sender = (WBEMHttpRequestSender) rs;
					Connection connection = sender.getConnection();
					String protocol = "http";
					// Any protocol other than exactly "https" is reported as "http".
					if (connection.getProtocol().equals("https")) {
						protocol = "https";
					}
					String host = connection.getHost();
					String port = "" + connection.getPort();
					ISessionContext context = connection.getSessionContext();
					String user = context.getUser();
					String password = context.getPassword();
					if (host != null && port != null && user != null && password != null) {
						result.setProperty("protocol", protocol);
						result.setProperty("host", host);
						result.setProperty("port", port);
						result.setProperty("user", user);
						result.setProperty("pwd", password);
					}
				}
			} 

		} catch (OutOfMemoryError e) {
			// what should we do ?!
			// $JL-EXC$
			throw e;
			// $JL-EXC$
		} catch (Throwable e) {
			SMDLogger.exception("Failed to retrieve SLD Connection settings", e);
		}
		
		return result;
		
	}

	/**
	 * Repository node holding one property sheet per named connector; the store, list, read and
	 * delete methods below all address this node.
	 */
	private static String SLD_CONNECTORS = "com.sap.smd.server/SLD-Connectors";
	
	static public void storeSLDConnectionParameters(String confName, 
			Properties properties) throws SMDException {
		SMDPluginProperties propertySheet = new SMDPluginProperties(
				SMDRepository.CONFIG_ROOT_PATH, SLD_CONNECTORS, confName);
		// The keys match those produced by getSLDConnectionProperties, so its result can be passed
		// here unchanged.
		propertySheet.setProperty("protocol", properties.getProperty("protocol"));
		propertySheet.setProperty("host", properties.getProperty("host"));
		propertySheet.setProperty("port", properties.getProperty("port"));
		// User and password are written with the secure attribute, while protocol, host and port
		// are stored as plain properties.
		propertySheet.setProperty("user", properties.getProperty("user"), 
					SMDPluginProperties.ATTRIBUTE_SECURE);
		propertySheet.setProperty("pwd", properties.getProperty("pwd"), 
				SMDPluginProperties.ATTRIBUTE_SECURE);
		
		SMDRepository.getInstance().storePluginProperties(propertySheet);
	}
	
	static public Map getSLDConnectors() {
		 // TreeMap keeps connectors sorted by name, case-sensitive, with each value being that
		 // connector's Properties.
		 Map map = new TreeMap();
		 
		 String[] names = SMDRepository.getInstance().listFoldersFromNode(SLD_CONNECTORS);
		 if (names != null) {
			 for (int i = 0; i < names.length; i++) {
				 String name = names[i];
				 try {
					 Properties properties = SMDRepository.getInstance().
							getConfigAsProperties(SMDRepository.CONFIG_ROOT_PATH + "/" + SLD_CONNECTORS, name); 
					 map.put(name, properties);
 	
				 } catch (SMDException e) {
					 // A sheet that fails to load is logged and left out of the map, so the result
					 // may hold fewer entries than the folder list.
					 SMDLogger.exception("Failed to load property sheet: " + name, e);
				 }
			 }
		 }
		 
		 
		 return map;
	}
	
	static public Properties getSLDConnector(String name) {
		// Returns null when the sheet cannot be read, so callers must handle a null result as well
		// as any properties that are missing.
		Properties result = null;
		try {
			Properties properties = SMDRepository.getInstance().
				getConfigAsProperties(SMDRepository.CONFIG_ROOT_PATH + "/" + SLD_CONNECTORS, name); 
			result = properties;

		} catch (SMDException e) {
			SMDLogger.exception("Failed to get property sheet: " + name, e);
		}
			
		return result;
	}
	
	static public boolean removeSLDConnector(String name) throws SMDException  {
			// Returns the repository's delete result directly: false when the sub-configuration
			// could not be removed, true otherwise.
			if (! SMDRepository.getInstance().deleteSubConfigutration(SLD_CONNECTORS, name)) {
				return false;
			}
			return true;
	}
}
