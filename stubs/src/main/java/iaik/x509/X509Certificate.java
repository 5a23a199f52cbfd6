// Stand-in for the crypto toolkit's X.509 certificate: filled in field by field, then signed into a real certificate by BouncyCastle.
package iaik.x509;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Before {@link #sign} the setters fill in the fields and the getters return them; the encoded
 * forms do not exist yet. {@link #sign} builds and signs an X.509 v3 certificate from the fields;
 * from then on every method answers from that certificate, as parsed by the JDK.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

    private static final long serialVersionUID = 1L;

    private Name mm_issuer;
    private Name mm_subject;
    private BigInteger mm_serial;
    private PublicKey mm_publicKey;
    private Date mm_notBefore;
    private Date mm_notAfter;
    private java.security.cert.X509Certificate mm_signed;

    public X509Certificate() {
    }

    public void setIssuerDN(Name issuer) {
        mm_issuer = issuer;
        mm_signed = null;
    }

    public void setSubjectDN(Name subject) {
        mm_subject = subject;
        mm_signed = null;
    }

    public void setSerialNumber(BigInteger serial) {
        mm_serial = serial;
        mm_signed = null;
    }

    public void setPublicKey(PublicKey key) {
        mm_publicKey = key;
        mm_signed = null;
    }

    public void setValidNotBefore(Date d) {
        mm_notBefore = new Date(d.getTime());
        mm_signed = null;
    }

    public void setValidNotAfter(Date d) {
        mm_notAfter = new Date(d.getTime());
        mm_signed = null;
    }

    /** Builds the certificate from the fields set and signs it with the given key. */
    public void sign(AlgorithmID algorithm, PrivateKey issuerKey)
            throws CertificateException, InvalidKeyException, NoSuchAlgorithmException {
        if (mm_issuer == null || mm_subject == null || mm_serial == null || mm_publicKey == null
                || mm_notBefore == null || mm_notAfter == null) {
            throw new CertificateException("Issuer, subject, serial number, public key and validity must be set before signing");
        }
        try {
            ContentSigner signer = new JcaContentSignerBuilder(algorithm.getJcaName()).build(issuerKey);
            X509CertificateHolder holder = new JcaX509v3CertificateBuilder(mm_issuer.toX500Name(), mm_serial,
                    mm_notBefore, mm_notAfter, mm_subject.toX500Name(), mm_publicKey).build(signer);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            mm_signed = (java.security.cert.X509Certificate) cf.generateCertificate(
                    new ByteArrayInputStream(holder.getEncoded()));
        } catch (OperatorCreationException e) {
            throw new InvalidKeyException("Cannot sign with " + algorithm + ": " + e.getMessage(), e);
        } catch (java.io.IOException e) {
            throw new CertificateException("Cannot encode certificate", e);
        }
    }

    /** The DER encoding of the signed certificate. */
    public byte[] toByteArray() {
        try {
            return signed().getEncoded();
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private java.security.cert.X509Certificate signed() {
        if (mm_signed == null) {
            throw new IllegalStateException("Certificate is not signed yet");
        }
        return mm_signed;
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        if (mm_signed == null) {
            throw new CertificateEncodingException("Certificate is not signed yet");
        }
        return mm_signed.getEncoded();
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        checkValidity(new Date());
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        if (mm_signed != null) {
            mm_signed.checkValidity(date);
            return;
        }
        if (mm_notBefore != null && date.before(mm_notBefore)) {
            throw new CertificateNotYetValidException("Not valid before " + mm_notBefore);
        }
        if (mm_notAfter != null && date.after(mm_notAfter)) {
            throw new CertificateExpiredException("Expired on " + mm_notAfter);
        }
    }

    public int getVersion() {
        return mm_signed != null ? mm_signed.getVersion() : 3;
    }

    public BigInteger getSerialNumber() {
        return mm_signed != null ? mm_signed.getSerialNumber() : mm_serial;
    }

    public Principal getIssuerDN() {
        // After signing, this method and getSubjectDN return the principal from the JDK's parsed
        // certificate instead of the Name that was set, so that Name's equals gives false against
        // them (it only accepts a Name); the toolkit's own certificate returns its Name objects
        // here.
        return mm_signed != null ? mm_signed.getIssuerDN() : mm_issuer;
    }

    public Principal getSubjectDN() {
        return mm_signed != null ? mm_signed.getSubjectDN() : mm_subject;
    }

    public Date getNotBefore() {
        return mm_signed != null ? mm_signed.getNotBefore() : mm_notBefore;
    }

    public Date getNotAfter() {
        return mm_signed != null ? mm_signed.getNotAfter() : mm_notAfter;
    }

    public PublicKey getPublicKey() {
        return mm_signed != null ? mm_signed.getPublicKey() : mm_publicKey;
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException {
        if (mm_signed == null) {
            throw new CertificateEncodingException("Certificate is not signed yet");
        }
        return mm_signed.getTBSCertificate();
    }

    public byte[] getSignature() {
        return signed().getSignature();
    }

    public String getSigAlgName() {
        return signed().getSigAlgName();
    }

    public String getSigAlgOID() {
        return signed().getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return signed().getSigAlgParams();
    }

    public boolean[] getIssuerUniqueID() {
        return mm_signed != null ? mm_signed.getIssuerUniqueID() : null;
    }

    public boolean[] getSubjectUniqueID() {
        return mm_signed != null ? mm_signed.getSubjectUniqueID() : null;
    }

    public boolean[] getKeyUsage() {
        return mm_signed != null ? mm_signed.getKeyUsage() : null;
    }

    public int getBasicConstraints() {
        return mm_signed != null ? mm_signed.getBasicConstraints() : -1;
    }

    public boolean hasUnsupportedCriticalExtension() {
        return mm_signed != null && mm_signed.hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs() {
        return mm_signed != null ? mm_signed.getCriticalExtensionOIDs() : null;
    }

    public Set<String> getNonCriticalExtensionOIDs() {
        return mm_signed != null ? mm_signed.getNonCriticalExtensionOIDs() : null;
    }

    public byte[] getExtensionValue(String oid) {
        return mm_signed != null ? mm_signed.getExtensionValue(oid) : null;
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        signed().verify(key);
    }

    public void verify(PublicKey key, String provider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        signed().verify(key, provider);
    }

    public String toString() {
        if (mm_signed != null) {
            return mm_signed.toString();
        }
        return "unsigned X.509 certificate [subject " + mm_subject + ", issuer " + mm_issuer + ", serial " + mm_serial
                + ", valid " + mm_notBefore + " - " + mm_notAfter + "]";
    }
}
