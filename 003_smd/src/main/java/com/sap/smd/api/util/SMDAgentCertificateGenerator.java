package com.sap.smd.api.util;

import com.sap.engine.interfaces.security.SecurityContext;
import com.sap.engine.interfaces.security.userstore.context.UserContext;
import com.sap.engine.interfaces.security.userstore.context.UserInfo;
import com.sap.engine.services.keystore.impl.coder.X509CertificateCoder;
import com.sap.engine.services.keystore.interfaces.KeyStoreEntryCoder;
import com.sap.engine.services.keystore.interfaces.KeyStoreSpiEntry;
import com.sap.engine.services.keystore.interfaces.KeystoreManagerWrapper;
import com.sap.smd.log.SMDLogger;
import com.sap.tc.logging.Location;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * <p/>
 * This class generates a self signed certificate for the SMDAgent. It also updates the Crypto Key Store
 * of the server with this Certificate.
 * <p/>
 */

public class SMDAgentCertificateGenerator {
  /**
   * Alias under which the certificate is both written to and read from the TrustedCAs view.
   */
  private static String SMD_AGENT_CERT = "SMDAgent-cert";
  /**
   * JNDI names, looked up through a new InitialContext on every call.
   */
  private static String SECURITY_SERVICE_KEY = "security";
  private static String KEYSTORE_SERVICE_KEY = "keystore";

  protected static Location universalLocation = SMDLogger.getLocation();

  /**
   * Generates a RSA keypair
   *
   * @return The generated keypair.
   * @exception Exception The underlying source for randomness might not be available.
   */

  private static KeyPair generateKeys() throws Exception {
    KeyPairGenerator m_objkeypairgen;
    KeyPair m_objkeypair;
    // Uses the default RSA key size. The private key only signs the certificate and is never
    // returned or stored.
    m_objkeypairgen = KeyPairGenerator.getInstance("RSA");
    m_objkeypair = m_objkeypairgen.generateKeyPair();
    return m_objkeypair;
  }

  /**
   * Generates a self-signed certificate.
   *
   * @param userName The name to be used for generating the certificate
   * @param validityPeriod Number of months for which the certificate is valid.
   * @exception Exception If anything goes wrong.
   * @return The generated self-signed certificate.
   */
  private static X509Certificate generateSSCert(String userName, int validityPeriod) throws Exception {
    KeyPair keyPair = generateKeys();
    X509Certificate m_objX509;
    GregorianCalendar obj_date;
    m_objX509 = new X509Certificate();
    obj_date = new GregorianCalendar();
    // Issuer and subject are the same name, which makes the certificate self-signed. Only the
    // common name varies, taken from userName.
    Name obj_issuer = new Name();
    obj_issuer.addRDN(ObjectID.country, "DE");
    obj_issuer.addRDN(ObjectID.organization, "SAP");
    obj_issuer.addRDN(ObjectID.organizationalUnit, "SAP AGS");
    obj_issuer.addRDN(ObjectID.commonName, userName);
    m_objX509.setIssuerDN(obj_issuer);
    m_objX509.setSubjectDN(obj_issuer);
    // Every generated certificate gets this same fixed serial number.
    m_objX509.setSerialNumber(BigInteger.valueOf(0x1234));
    m_objX509.setPublicKey(keyPair.getPublic());
    // Validity starts now, and obj_date is then moved forward by validityPeriod months for the
    // end. For example, 12 gives one year, and because Calendar.add clamps the day, Jan 31 plus 1
    // month ends on the last day of February.
    m_objX509.setValidNotBefore(obj_date.getTime());
    obj_date.add(Calendar.MONTH, validityPeriod);
    m_objX509.setValidNotAfter(obj_date.getTime());
    // Signed with the private half of the same key pair whose public key is set above.
    m_objX509.sign(AlgorithmID.sha1WithRSAEncryption, keyPair.getPrivate());

    return m_objX509;

  }

  /**
   * Generates and installs in the Crypto Key Store of the server a self signed certificate
   *
   * @param userName The name to be used for generating the self signed certificate
   * @param validityPeriod Number of months for which the certificate is valid.
   * @return The installed self-signed certificate.
   * @exception Exception If anything goes wrong.
   */

  public static X509Certificate generateAndInstallCert(String userName, int validityPeriod) throws Exception {
    X509Certificate cert = generateSSCert(userName, validityPeriod);
    byte[] ba = cert.toByteArray();
    // Write failures are traced inside writeCertIntoKeyStore and reported to the caller as an
    // exception.
    installCertInKeyStore(ba);
    return cert;
  }

  /**
   * Installs in the Crypto Key Store of the server a  certificate
   *
   * @param  cert self signed certificate to be stored in the keystore
   * @exception Exception If anything goes wrong.
   */

  private static void installCertInKeyStore(byte[] cert) throws Exception {
    KeystoreManagerWrapper keystoreManager = getKeyStoreManager();
    KeyStoreEntryCoder x509Coder = new X509CertificateCoder();
    // The DER bytes are decoded into the keystore's own entry type before being written.
    KeyStoreSpiEntry newEntry = (KeyStoreSpiEntry) x509Coder.decode(new ByteArrayInputStream(cert));

    if (!writeCertIntoKeyStore(keystoreManager, newEntry)) {
      throw new Exception("Could not write the certificate into the key store");
    }
  }

  /**
   * Gets the Crypto Key Store Manager of the server
   *
   * @exception NamingException In case of any errors while getting the manager
   **/
  private static KeystoreManagerWrapper getKeyStoreManager() throws NamingException {
    InitialContext ctx = new InitialContext();

    KeystoreManagerWrapper keystoreManager = (KeystoreManagerWrapper) ctx.lookup(KEYSTORE_SERVICE_KEY);
    return keystoreManager;
  }

  /**
   * Reads SMDAgent Certificate from the server Crypto Key Store
   *
   * @return The stored certificate, or null if it can't be read.
   */

  public static Certificate readCertFromKeyStore() {
    // Runs privileged, so keystore access is checked against this class's permissions rather than
    // the caller's. Any exception is traced and turns into null.
    Object ksObj = AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        try {
          KeystoreManagerWrapper ksMgr = getKeyStoreManager();
          KeyStoreSpiEntry entry = ksMgr.readEntry("TrustedCAs", SMD_AGENT_CERT);
          return entry.getCertificate();
        } catch (Exception e) {
          universalLocation.traceThrowableT(100, "readCertFromKeyStore", e);
          return null;
        }
      }
    });     //AccessControler

    if (ksObj != null) {
      return (Certificate) ksObj;
    }
    return null;
  }

  /**
   * Writes SMDAgent Certificate into the server Crypto Key Store with PrivilegedAction
   * @param ksMgr reference to KeystoreManagerWrapper
   * @param newEntry  reference to KeyStoreSpiEntry
   * @return true/false
   */
  private static boolean writeCertIntoKeyStore(final KeystoreManagerWrapper ksMgr, final KeyStoreSpiEntry newEntry) {

    // Yields true only when writeEntry completed without throwing.
    Object ksObj = AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        try {
          ksMgr.writeEntry("TrustedCAs", SMD_AGENT_CERT, newEntry);
          return newEntry;
        } catch (Exception e) {
          universalLocation.traceThrowableT(500, "writeCertIntoKeyStore", e);
          return null;
        }
      }
    });     //AccessControler

    if (ksObj != null) {
      return true;
    }
    return false;
  }

  /**
  * Assigns Self Signed Certificate to the user
  *
  * @param logonID, String User LogonId
  * @exception NamingException
  */

  public static void assignCertificateToUserAccount(String logonId, X509Certificate cert) throws NamingException {
    SecurityContext securityContext = (SecurityContext) new InitialContext().lookup(SECURITY_SERVICE_KEY);

    // logonId is looked up in the currently active user store.
    UserContext userContext = securityContext.getUserStoreContext().getActiveUserStore().getUserContext();
    UserInfo user = (UserInfo) userContext.getUserInfo(logonId);
    // The user's certificates are set to a one-element array holding cert.
    user.setCertificates(new X509Certificate[]{cert});
  }
}
