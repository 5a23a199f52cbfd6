/*
 * JAAS callback handler that supplies only a client certificate during login. It answers HTTP
 * getter callbacks of type 4 with the certificate given at construction. Name, password, setter
 * and other getter callbacks are left unanswered.
 */
package com.sap.smd.agent.connection.authentication;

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
	private Certificate mm_cert=null;
	
	public Certificate getCert() {
		return mm_cert;
	}
	
	public CertCallBackHandler(Certificate cert) {
		mm_cert =cert;
	}
	
	/**
	 * Callback types it does not know are skipped silently rather than raising
	 * UnsupportedCallbackException.
	 */
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException{
		for(int i=0; i<callbacks.length; i++){    	
		    if(callbacks[i] instanceof NameCallback)  {
		    	//do nothing  
		    } else if(callbacks[i] instanceof PasswordCallback) {
		    	// do nothing
		    } else if(callbacks[i] instanceof HttpGetterCallback) {
		    	HttpGetterCallback hGCB=(HttpGetterCallback)callbacks[i];
		    	byte type= hGCB.getType();
		    	
		    	// type 4 asks for the client certificate
		    	if(type == 4 ) {
		    		// A null certificate leaves the callback without a value. A non-X.509
		    		// certificate makes the cast throw ClassCastException.
		    		if( mm_cert!=null ) hGCB.setValue(new X509Certificate[]{(X509Certificate)mm_cert});		    		
		    	} else {
		    		//ignore other getter callback types
		    	}
		    } else if (callbacks[i] instanceof HttpSetterCallback) {
		    	// ignore
		    }
		}
	}		
}
