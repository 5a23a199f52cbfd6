/*
 * Supplies a fixed client certificate to a JAAS login during an HTTP-based logon. The certificate
 * is given once to the constructor and stays in one field. handle() hands it out only when an HTTP
 * getter callback asks for it.
 */
package com.sap.smd.agent.connection;

import com.sap.engine.lib.security.http.HttpGetterCallback;
import com.sap.engine.lib.security.http.HttpSetterCallback;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class CertCallBackHandler implements CallbackHandler {
    /**
     * Certificate handed to the login; it may be null, in which case handle supplies nothing.
     */
    private Certificate mm_cert = null;

    public Certificate getCert() {
        return mm_cert;
    }

    public CertCallBackHandler(Certificate cert) {
        mm_cert = cert;
    }

    /**
     * Walks every callback in order. Name and password callbacks are skipped, so no user
     * credentials are ever filled in. Only an HttpGetterCallback is acted on, and only when its
     * type is 4.
     */
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (int i = 0; i < callbacks.length; i++) {
            if (!(callbacks[i] instanceof NameCallback) && !(callbacks[i] instanceof PasswordCallback)) {
                if (callbacks[i] instanceof HttpGetterCallback) {
                    HttpGetterCallback getterCallback = (HttpGetterCallback) callbacks[i];
                    byte type = getterCallback.getType();
                    // type 4: the client certificate is requested
                    if (type == 4) {
                        getterCallback.getName();
                        if (mm_cert != null) {
                            // The stored certificate must be an X509Certificate, or this cast
                            // throws ClassCastException out of handle; it is wrapped in a
                            // one-element chain.
                            getterCallback.setValue(new X509Certificate[]{(X509Certificate) mm_cert});
                        }
                    }
                } else if (callbacks[i] instanceof HttpSetterCallback) {}
            }
        }
    }
}
