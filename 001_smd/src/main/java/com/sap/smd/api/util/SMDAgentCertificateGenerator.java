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
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Creates a self-signed RSA certificate, stores it in the TrustedCAs view of the key store under
 * the alias SMDAgent-cert, and can attach it to a user account.
 */
public class SMDAgentCertificateGenerator {

    private static String SMD_AGENT_CERT = "SMDAgent-cert";
    private static String SECURITY_SERVICE_KEY = "security";
    private static String KEYSTORE_SERVICE_KEY = "keystore";

	// Get the logging location
       protected static Location universalLocation = SMDLogger.getLocation();


    /**
     * The method will generate a new public/private keys pair for the security scope.
     *
     * @return The new generated public/private keys pair.
     * @throws Exception
     */
    private static KeyPair generateKeys() throws Exception{
        KeyPairGenerator m_objkeypairgen = null;
        KeyPair          m_objkeypair    = null;

        m_objkeypairgen = KeyPairGenerator.getInstance("RSA");
        m_objkeypair = m_objkeypairgen.generateKeyPair();
        return m_objkeypair;
    }

    /**
     * @param userName the common name of the certificate.
     * @param validityPeriod the validity period in months.
     * @return Returns a self signed certificate.
     * @throws Exception
     */
    private static X509Certificate generateSSCert(String userName, int validityPeriod) throws Exception {

        KeyPair keyPair = generateKeys();

        X509Certificate          m_objX509     = new X509Certificate();
        GregorianCalendar        obj_date      = new GregorianCalendar();
        Name                     obj_issuer    = new Name();

        // Issuer and subject get the same name, which makes the certificate self-signed. Only the
        // common name varies with the caller.
        obj_issuer.addRDN(ObjectID.country, "DE");
        obj_issuer.addRDN(ObjectID.organization, "Example Org");
        obj_issuer.addRDN(ObjectID.organizationalUnit, "Example Org Unit");
        obj_issuer.addRDN(ObjectID.commonName, userName);

        m_objX509.setIssuerDN(obj_issuer);
        m_objX509.setSubjectDN(obj_issuer);
        // Every certificate made here carries the same serial number.
        m_objX509.setSerialNumber(BigInteger.valueOf(0x1234));
        m_objX509.setPublicKey(keyPair.getPublic());
        // Valid from the moment of creation until the start plus validityPeriod calendar months;
        // for example, 12 gives one year from now. Calendar.add clamps the day, so 31 January plus
        // 1 month ends on the last day of February.
        m_objX509.setValidNotBefore(obj_date.getTime());
        obj_date.add(Calendar.MONTH, validityPeriod);
        m_objX509.setValidNotAfter(obj_date.getTime());

        // Signed with the private key of the same pair whose public key is in the certificate.
        m_objX509.sign(AlgorithmID.sha1WithRSAEncryption, keyPair.getPrivate());
        return m_objX509;
    }

    /**
     * @param userName the common name of the certificate.
     * @param validityPeriod the validity period in months.
     * @return Generated and saved the generated certificate into the key store.
     * @throws Exception
     */
    public static X509Certificate generateAndInstallCert(String userName, int validityPeriod) throws Exception{

        // The private key is neither returned nor stored; only the certificate leaves this method.
        X509Certificate cert = generateSSCert(userName, validityPeriod);

        // The certificate is encoded and then decoded by the key store coder to get an entry in
        // the form the key store expects.
        byte[] ba = cert.toByteArray();
        // A failed key store write is traced and reported to the caller as an exception.
        installCertInKeyStore(ba);
        return cert;
    }

    /**
     * The method will install the certificate into the key store.
     *
     * @param cert certificate to be installed.
     * @throws Exception
     */
    private static void installCertInKeyStore(byte[] cert) throws Exception{

        KeystoreManagerWrapper keystoreManager = getKeyStoreManager();
        KeyStoreEntryCoder x509Coder = new X509CertificateCoder();
        KeyStoreSpiEntry newEntry = x509Coder.decode(new ByteArrayInputStream(cert));
        if (!writeCertIntoKeyStore(keystoreManager, newEntry)) {
            throw new Exception("Could not write the certificate into the key store");
        }
     }

    /**
     * Gets the access point to the key store.
     *
     * @return The KeystoreManagerWrapper.
     * @throws NamingException
     */
    private static KeystoreManagerWrapper getKeyStoreManager() throws NamingException {
        javax.naming.InitialContext ctx =  new InitialContext();
        // A new InitialContext lookup is made on every call.
        KeystoreManagerWrapper keystoreManager = (KeystoreManagerWrapper) ctx.lookup(KEYSTORE_SERVICE_KEY);
        return keystoreManager;
    }

    /**
     * The method will read the existing certificate from the TrustedCAs view.
     * @return The read certificate.
     */
    public static java.security.cert.Certificate readCertFromKeyStore() {
        // Runs with this class's own permissions rather than those of its callers.
        Object o = AccessController.doPrivileged(
            new PrivilegedAction() {
                    public Object run() {
                        try {
                            KeystoreManagerWrapper ksMgr = getKeyStoreManager();
                            KeyStoreSpiEntry entry = ksMgr.readEntry("TrustedCAs", SMD_AGENT_CERT);
                            return entry.getCertificate();
                        } catch (Exception e) {
                            // Log the exception
                            universalLocation.traceThrowableT(500, "readCertFromKeyStore", e);
                            // Any exception is traced at severity 500 and turned into a null
                            // result.
                            return null;
                        }
                    }
                  });
        if (o != null)
            return (java.security.cert.Certificate) o;
        return null;
    }

    /**
     * The method will write the entry into the key store.
     *
     * @param newEntry The entry to be saved into the key store.
     * @return boolean result.
     */
    private static boolean writeCertIntoKeyStore(final KeystoreManagerWrapper ksMgr, final KeyStoreSpiEntry newEntry) {
        Object o = AccessController.doPrivileged(
            new PrivilegedAction() {
                    public Object run() {
                        try {

                            // Uses the same view and alias that readCertFromKeyStore reads from.
                            ksMgr.writeEntry("TrustedCAs", SMD_AGENT_CERT, newEntry);
                            // The entry serves only as a non-null success marker for the check
                            // below.
                            return newEntry;
                        } catch (Exception e) {
                            // Log the exception
                            universalLocation.traceThrowableT(500, "writeCertIntoKeyStore", e);
                            return null;
                        }
                    }
                  });
        if (o != null)
            return true;
        return false;
    }

    /**
     * Assigns the certificate to the user account with the given logon id.
     * @param logonId the logon id of the user.
     * @param cert the certificate to assign.
     * @throws NamingException
     */
     public static void assignCertificateToUserAccount(String logonId, X509Certificate cert) throws NamingException {
        // Assign certificate to user account.
        SecurityContext securityContext = (SecurityContext) new InitialContext().lookup(SECURITY_SERVICE_KEY);
        // Only the active user store is searched for the logon id.
        UserContext userContext = securityContext.getUserStoreContext().getActiveUserStore().getUserContext();
        UserInfo user = userContext.getUserInfo(logonId);
        //Set the user certificate.
        user.setCertificates(new X509Certificate[]{cert});
     }
}
