/*
 * Builds an engine context on a temporary root and copies its naming bindings into a NamingServer,
 * so the generator finds the keystore there. It then generates a certificate for smdagent_DAA with
 * the value 3 and parses its bytes with the JDK's X.509 factory. Equal subject and issuer, plus a
 * signature that verifies against the certificate's own key, show it is self-signed. The test also
 * checks the serial, the end of validity and that the keystore returns the same encoding.
 */
package com.sap.smd.api.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sap.engine.frame.EngineContext;
import com.sap.engine.services.jndi.NamingServer;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The agent certificate the server generates is a real self-signed X.509 certificate, kept in the engine's keystore. */
public class SMDAgentCertificateGeneratorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void generatedCertificateParsesAsX509WithTheGivenSubjectAndIsInstalled() throws Exception {
    // the engine's naming with its keystore, as the server finds it
    EngineContext engine = new EngineContext(tmp.getRoot(), null);
    NamingServer naming = new NamingServer(null);
    for (Iterator it = engine.getNamingBindings().entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      naming.bind((String) e.getKey(), e.getValue(), true);
    }

    // The clock is read before generation, so the expected end is now plus 3 months.
    Calendar now = new GregorianCalendar();
    iaik.x509.X509Certificate cert = SMDAgentCertificateGenerator.generateAndInstallCert("smdagent_DAA", 3);
    X509Certificate parsed = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(cert.toByteArray()));

    X500Principal subject = new X500Principal("CN=smdagent_DAA, OU=SAP AGS, O=SAP, C=DE");
    assertEquals(subject, parsed.getSubjectX500Principal());
    assertEquals(subject, parsed.getIssuerX500Principal());
    parsed.verify(parsed.getPublicKey());
    assertEquals(BigInteger.valueOf(0x1234), parsed.getSerialNumber());
    now.add(Calendar.MONTH, 3);
    // Both times are compared in whole minutes with a delta of 1, which tolerates a minute
    // boundary, as in 10:00:59 against 10:01:00.
    assertEquals(now.getTimeInMillis() / 60000, parsed.getNotAfter().getTime() / 60000, 1);

    // Byte equality with the certificate read back from the keystore shows the generated
    // certificate is the one installed.
    assertArrayEquals(parsed.getEncoded(), SMDAgentCertificateGenerator.readCertFromKeyStore().getEncoded());
  }
}
