package com.sap.smd.util;

import com.sap.bc.proj.jstartup.JStartupGuidFactory;
import com.sap.security.core.server.secstorefs.NotFoundException;
import com.sap.security.core.server.secstorefs.SecStoreFS;
import com.sap.smd.agent.SMDAgent;
import com.sap.smd.agent.launcher.Constants;
import com.sap.smd.agent.security.SecureStorage;
import com.sap.smd.log.SMDSystemLogger;
import com.sap.smd.server.manager.SMDException;
import com.sap.smd.server.util.Guid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Lazily created singleton with no state of its own. Every operation reloads the key store file,
 * and changes write it back whole. The public methods themselves are not synchronized.
 */
public class AgentCertificateManager {
  private static AgentCertificateManager instance = null;
  
  private AgentCertificateManager() {
  }
  
  public static synchronized AgentCertificateManager getInstance() {
    if (instance ==null) 
      instance = new AgentCertificateManager();
    return instance;
  }
    
  /**
   * Returns the key to access the agent certificate store, kept in the secure storage.
   * A new key is generated and stored when none exists.
   * 
   * @return certificate store key, or null if the monitor lock could not be acquired
   * @throws SMDException when the key could not be read or stored
   */
  private String getCertificateKeyOfStorage() throws SMDException {
    String certificateKey = null;
    // A missing secure store is created without encryption before the key is read, so the first
    // call always leaves a store file behind.
    File secstore = new File(SecureStorage.getAgentSecureStorePathName());

    // Check, whether to create Store without Encryption
    try {
      if (!secstore.exists()) {
        SecStoreFS SSFS = new SecStoreFS();
        SSFS.setFilenames(secstore.getAbsolutePath(), null);
        SSFS.createStoreWithoutEncryption();
      }
    } catch (Exception e3) {
      SMDSystemLogger.debug("Could not get the certificate key from secure storage (secure storage is missing)", e3);
      throw new SMDException("Could not get the certificate key from secure storage (secure storage is missing)", e3);
    }
    boolean fileModified = false;
    boolean lockAcquired = false;
    
    try {
      // With a runtime file monitor present, the read waits up to 10 seconds for its lock. If the
      // lock is not acquired the method returns null, and callers must handle that.
      if (SMDAgent.get() != null && SMDAgent.get().getRuntimeFileMonitor() != null) { 
          lockAcquired = SMDAgent.get().getRuntimeFileMonitor().getMonitorLock().attempt(10000L);
          if (lockAcquired)
              certificateKey = SecureStorage.getAgentSecureStore().getStringValue("smd/agent/certificate/pass");
          return certificateKey;
      }
      // Without an agent or monitor the key is read with no locking.
      certificateKey = SecureStorage.getAgentSecureStore().getStringValue("smd/agent/certificate/pass");
      return certificateKey;
    
    } catch (NotFoundException e1) {
        // First use: no key stored yet, so a new one is generated and saved. This catch must stay
        // ahead of the generic Exception catch, because Java rejects a subclass catch placed after
        // its superclass.
        certificateKey = generateCertificateKey();
        try {
            SecureStorage.getAgentSecureStore().insertPair("smd/agent/certificate/pass", certificateKey);
            fileModified = true;
        } catch (Exception e2) {
            SMDSystemLogger.debug("Could not insert the certificate key in secure storage ", e2);
            throw new SMDException("Could not insert the certificate key in secure storage", e2);            
        }
    } catch (Exception e) {
      fileModified = false;
        SMDSystemLogger.debug("Could not get the certificate key from secure storage", e);
          throw new SMDException("Could not get the certificate key from secure storage", e);
    } finally {
        // The finally block also runs on the early returns above. The monitor timestamp is
        // refreshed only when this call inserted a new key.
        if (fileModified && SMDAgent.get() != null && SMDAgent.get().getRuntimeFileMonitor() != null)
            SMDAgent.get().getRuntimeFileMonitor().reloadRuntimePropsTimestamp();

        if (lockAcquired && SMDAgent.get() != null && SMDAgent.get().getRuntimeFileMonitor() != null)
            SMDAgent.get().getRuntimeFileMonitor().getMonitorLock().release();
    }
    // Reached only through the first-use path; returns the newly stored key.
    return certificateKey;
  }

  /**
   * Generate a new guid that can be used as key for accessing the certificate store
   * @return the new guid that can be used as key for the certificate store
   */
  private String generateCertificateKey() {
      try {
        // Falls back to the Java Guid when the native jstartup library cannot be linked.
        return JStartupGuidFactory.newGuid().toString();
    } catch (UnsatisfiedLinkError e) {
        SMDSystemLogger.exception("Jstartup API is not available, switch on java api to generate key",e);
        return new Guid().toString();
    }
  }

  /**
   * Stores Certificate in the agent certificate store with the specified alias
   * 
   * @param alias the alias to use for the certificate
   * @param cert the Certificate object.
   * @throws SMDException when a parameter is null or the certificate could not be stored
   */
  public void storeCertificate(String alias, Certificate cert) throws SMDException { 
      if (alias == null) {
          throw new SMDException("The alias parameter is null");
      }
      
      if (cert == null) {
          throw new SMDException("The Certificate parameter is null");
      }
    
      try {
            // Read-modify-write: load the whole store, add the entry, then rewrite the file.
            KeyStore ks = getAgentKeyStore();
            ks.setCertificateEntry(alias, cert);
            
            updateAgentKeyStore(ks);
        }  catch (Exception e2) {
            SMDSystemLogger.exception("Could not store the certificate key store", e2);
            throw new SMDException("Could not store certificate in secure storage :" + getAgentKeyStorePath());
        }
  }
  
  /**
   *  Returns the certificate store path of the agent, creating the security folder if needed
   *  
   * @return the absolute path of the agent key store file
   */
  private String getAgentKeyStorePath() {
          if (!Constants.FOLDER_SECURITY.exists()) Constants.FOLDER_SECURITY.mkdirs();
          return Constants.FILE_KEYSTORE.getAbsolutePath();
  }
      
  /**
   * Stores Certificate in the agent certificate store with the specified alias
   *
   * @param alias the key to use for the certificate
   * @param cert the input stream of the X.509 certificate; it is closed afterwards.
   * @throws SMDException when a parameter is null, the certificate could not be decoded or stored
   */
  public void storeCertificate(String alias, InputStream cert) throws SMDException { 
    if (alias == null) {
        throw new SMDException("The alias parameter is null");
    }
    
    if (cert == null) {
        throw new SMDException("The Certificate stream parameter is null");
    }
    
    Certificate certificate = null;
    try {
      // generateCertificate decodes one X.509 certificate from the stream, in DER or PEM form.
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      certificate = cf.generateCertificate(cert);
    }
    catch (Exception e3) {
      throw new SMDException("Failed to decode certificate data binary", e3);
    } finally {
      // The stream is closed on success and on failure, and close errors are ignored.
      try {cert.close();} catch (IOException ex) {} 
    }
    storeCertificate(alias, certificate);
  }
  
  /**
   * Update the agent certificate store with the provided key store
   * @param ks the key store to write
   * @throws SMDException when the key store could not be written
   */
  private void updateAgentKeyStore(KeyStore ks) throws SMDException {
      FileOutputStream ksos = null;
      try {
        // A null store key from a lock timeout becomes a NullPointerException here, before the
        // file is opened, which is reported as SMDException.
        char[] storeKey = getCertificateKeyOfStorage().toCharArray();
        ksos = new FileOutputStream(getAgentKeyStorePath());
        ks.store(ksos, storeKey);
      } catch (Exception e2) {
        SMDSystemLogger.exception("Could not store the certificate key store", e2);
        throw new SMDException("Could not store certificate in secure storage :" + getAgentKeyStorePath());
      } finally {
        if (ksos != null) {
            try {ksos.close();}   catch (IOException ioe) {
              if (SMDSystemLogger.canLog(100))
                  SMDSystemLogger.exception("Cannot close the agent certificate store :" + getAgentKeyStorePath(), ioe);
            }
        }
      }
  }

  /**
   * Retrieve the agent key store
   * @return the loaded key store, or an empty one if the key store file does not exist
   * @throws SMDException when the key store could not be loaded
   */
  private KeyStore getAgentKeyStore() throws SMDException {
      FileInputStream fis = null;
    try {
        KeyStore ks = KeyStore.getInstance("jks");
        // The key is fetched before the existence check, so even a read on a fresh install creates
        // the secure store and its key.
        String certificateKey = getCertificateKeyOfStorage();
        if (!new File(getAgentKeyStorePath()).exists()) {
            // With no store file yet, an empty in-memory store is returned; nothing is written
            // until an update.
            ks.load(null, null);
            return ks;
        }
        
        fis = new FileInputStream(getAgentKeyStorePath());
        // A null key comes from a lock timeout in getCertificateKeyOfStorage and is reported as a
        // load failure.
        if (certificateKey == null)
            throw new SMDException("Could not retrieve agent certificate key storage.");
            
        ks.load(fis, certificateKey.toCharArray());
        return ks;
    } catch (Exception e) {
        throw new SMDException("Failed to load agent keystore  " + getAgentKeyStorePath(), e);
    } finally {
        try { if(fis != null) fis.close(); } catch (IOException ioe) {
            if (SMDSystemLogger.canLog(100))
                SMDSystemLogger.exception("Cannot close the agent certificate store " + getAgentKeyStorePath(), ioe);            
        }
    }
  }
      
  /**
   * Remove the entry with the provided alias from the agent certificate store
   *
   * @param alias the alias of the entry to remove
   * @throws SMDException If the certificate could not be removed.
   */
  public void removeCertificate(String alias) throws SMDException {
    // If the alias is null throw exception
      if (alias == null) {
          throw new SMDException("The alias parameter is null");
      }  
      try {
          KeyStore ks = getAgentKeyStore();
          ks.deleteEntry(alias);
          updateAgentKeyStore(ks);
      } catch (Exception e) {
          throw new SMDException("Failed to delete certificate with alias "+ alias, e);
      }
  }
  
  /**
   * Retrieve the certificate from the agent certificate store based on the alias parameter
   *
   * @param alias the alias of the certificate
   * @return the certificate that match the provided alias, otherwise null will returned.
   * @throws SMDException when the alias is null or the key store could not be read
   */
  public Certificate getCertificate(String alias) throws SMDException { 
    // If the alias is null throw exception
      if (alias == null)
          throw new SMDException("The alias parameter is null");

    try {
      KeyStore ks = getAgentKeyStore();
      // KeyStore.getCertificate returns null for an unknown alias; for a key entry it returns the
      // first certificate of the chain.
      return ks.getCertificate(alias); 
    } catch (Exception e) {
        throw new SMDException("Failed to retrive certificate with alias "+ alias, e);
    }
  }

  /**
   * Retrieve all the certificates that matches that alias prefix
   * @param prefix the alias prefix
   * @return an array of certificates
   * @throws SMDException when the prefix is null or the key store could not be read
   */
  public Certificate[] getCertificatesStartsWith(String prefix) throws SMDException {
    // If the prefix is null, throw an exception
    if (prefix == null)    
          throw new SMDException("The alias parameter is null");   
    
    List<Certificate> list = new ArrayList<Certificate>();
    try {
        KeyStore ks = getAgentKeyStore();
        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Prefix matching is case-sensitive, and an empty prefix matches every alias. No match
            // yields an empty array, not null.
            if (alias.startsWith(prefix)) {
                list.add(ks.getCertificate(alias));
            }
        }
    } catch (Exception e) {
        throw new SMDException("Failed to retrive certificates with prefix "+prefix, e);
    }
    
    return list.toArray(new Certificate[list.size()]);
  }
  
  /**
   * Store certificate chain with its private key to the agents keystore with the provided alias.
   *
   * @param alias the alias of the entry
   * @param chain the certificate chain
   * @param privateKey the key of the chain
   * @throws SMDException when a parameter is null or the entry could not be stored
   */
  public void storeCertificate(String alias,  Certificate[] chain, Key privateKey) throws SMDException {
      // If the alias is null throw exception
      if (alias == null)
          throw new SMDException("The alias parameter is null");
      if (chain == null)
          throw new SMDException("The chain cert parameter is null");
      if (privateKey == null)
          throw new SMDException("The privateKey parameter is null");
      try {
        KeyStore ks = getAgentKeyStore();
        // The private key entry is protected with the same password as the store.
        // getKeyOfChainCertificates depends on that, so both must change together.
        ks.setKeyEntry(alias, privateKey, getCertificateKeyOfStorage().toCharArray(), chain);
        updateAgentKeyStore(ks);
      } catch (Exception e) {
          throw new SMDException("Failed to retrive certificate with alias "+ alias, e);
      }
    }
    
   /**
    * Retrieve the certificate chain of the certificate that match the provided alias.
    * @param alias the alias of the chain
    * @return the certificate chain, or null if none matches
    * @throws SMDException when the alias is null or the key store could not be read
    */ 
    public Certificate[] getChainCertificates(String alias) throws SMDException {
        // If the alias is null throw exception
        if (alias == null)
            throw new SMDException("The alias parameter is null");
        try {
            KeyStore ks = getAgentKeyStore();
            // Returns null when the alias is unknown or names a certificate-only entry.
            return ks.getCertificateChain(alias);
        } catch (Exception e) {
            throw new SMDException("Failed to retrive certificate with alias "+ alias, e);
        }
    }
    
    /**
     * Give the key for the certificate chain that match the provided  alias
     * 
     * @param alias the alias
     * @return Key
     * @throws SMDException If the key could not retrieved
     */
    public Key getKeyOfChainCertificates(String alias) throws SMDException { 
        // If the alias is null throw exception
        if (alias == null)
          throw new SMDException("The alias parameter is null");
        try {
            KeyStore ks = getAgentKeyStore();
            return ks.getKey(alias, getCertificateKeyOfStorage().toCharArray());
        } catch (Exception e) {
            throw new SMDException("Failed to retrive certificate with alias "+ alias, e);
        }
    }
    
    /**
     * Checks if the agent key store contains certificate with that alias
     * @param alias the alias to look for
     * @return true if the agent key store contains certificate with that alias, false otherwise
     * @throws SMDException when the alias is null or the key store could not be read
     */
    public boolean containsCertificates(String alias) throws SMDException {
        // If the alias is null throw exception
        if (alias == null)
          throw new SMDException("The alias parameter is null");

        try {
            KeyStore ks = getAgentKeyStore();
            // True for any entry type under the alias, including private key entries.
            return ks.containsAlias(alias);
        } catch (Exception e) {
            throw new SMDException("Failed to retrive certificate with alias "+ alias, e);
        }
    }
}
