/*
 * Finds out which symmetric ciphers the running JCE can use by generating a key, encrypting a
 * fixed text and decrypting it back. A spec is an algorithm name with an optional key size in
 * parentheses, such as "AES(128)". filterAlgo splits the spec, and getKeyGenerator builds and
 * sizes a KeyGenerator from the parts. testEncryption runs the round trip, and encryptionSupported
 * applies it to a ';'-separated list and keeps the entries that pass.
 */
package com.sap.smd.api.encryption;

import com.sap.smd.log.SMDLogger;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils 
{
	static public String mm_supportedServerAlgo = "";


	/***
	 * Test the ';'-separated encryptions and return the working ones, joined by ';'
	 * @param algoToCheck
	 * @return
	 */
	static public String encryptionSupported(String algoToCheck) 
	{
		// For example, "AES(128);Foo" returns "AES(128)" if only the first entry round-trips. Any
		// entry that throws is treated as unsupported.
		String[] patterns = algoToCheck.split(";");

		StringBuffer supportedEncryption = new StringBuffer();

		for (int i = 0; i < patterns.length; i++) {
			try 
			{
				
				if (EncryptionUtils.testEncryption(patterns[i])) 
				{
					supportedEncryption.append(patterns[i]);
					supportedEncryption.append(";");
				}

			} catch (Throwable e) 
			{
			}
		}

		if (supportedEncryption.length() > 0) {
			// Drops the ';' appended after the last passing entry. When none pass, the result is
			// the empty string.
			supportedEncryption.deleteCharAt(supportedEncryption.length() - 1);
		}

		return supportedEncryption.toString();

	}

	static public KeyGenerator getKeyGenerator(String[] algoFiltered)
			throws NoSuchAlgorithmException 
	{
		KeyGenerator kgen;
		kgen = KeyGenerator.getInstance(algoFiltered[0]);
		// The size is applied only when the spec had a parenthesised part. A non-numeric size
		// leaves the generator uninitialised, so the provider's default is used.
		if (algoFiltered.length == 2) 
		{
			try 
			{
				int size = Integer.parseInt(algoFiltered[1]);
				kgen.init(size);
				SMDLogger.debug("Initializing KeyGenerator with algo :"
						+ algoFiltered[0] + " size:" + size);
			} 
			catch (NumberFormatException e) 
			{
			}
		}

		return kgen;
	}

	/**
	 * Test the encryption so to see if it is continued to be used or not
	 */
	public static boolean testEncryption(String algo) throws Throwable 
	{
		return testEncryption(algo, false);
	}

	static public boolean testEncryption(String algo, boolean throwException)
			throws Throwable {
		String algoUsed = "";
		String size = "";

		try 
		{

			String[] algoFiltered = filterAlgo(algo);
			algoUsed = algoFiltered[0];
			if (algoFiltered.length == 2)
			{
				size = algoFiltered[1];
			}

			KeyGenerator kgen = getKeyGenerator(algoFiltered);
			String text = "This is a test string";

			SecretKey skey = kgen.generateKey();
			byte[] raw = skey.getEncoded();
			SecretKeySpec skeySpec = new SecretKeySpec(raw, algoFiltered[0]);
			// The cipher is requested by its bare algorithm name, so the provider's default mode
			// and padding apply.
			Cipher cipher = Cipher.getInstance(algoFiltered[0]);

			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] encrypted = cipher.doFinal(text.getBytes());

			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] original = cipher.doFinal(encrypted);
			String originalString = new String(original);

			// A mismatch between the decrypted and original text falls through and returns false.
			if (originalString.equals(text)) 
			{
				SMDLogger.debug("Test decrypted string for is :"
						+ originalString + " for algo :" + algo);
				return true;
			}
			else
			{
				SMDLogger.debug("Error : test decrypted string for is :"
						+ originalString + " for algo :" + algo);
			}

		} 
		catch (OutOfMemoryError e2) 
		{
			// OutOfMemoryError is always rethrown, even when throwException is false. Other
			// failures are logged and return false unless throwException is set.
			throw e2;
		} 
		catch (Throwable e) 
		{
			SMDLogger.debug("Encryption with algo :" + algoUsed + " size:"
					+ size);
			SMDLogger.debug("Could not decrypt string with algo:" + algoUsed
					+ " size:" + size, e);
			if (throwException) 
			{
				throw e;
			}
		}

		return false;
	}

	public static String[] filterAlgo(String algorithm) 
	{
		String[] ret = new String[2];
		// For example, "AES(128)" splits at the last '(' into {"AES", "128"}. A spec with no
		// closing ')' yields a one-element array, which callers detect through length == 2.
		if (algorithm.endsWith(")"))
		{
			int index = algorithm.lastIndexOf("(");
			String algo = algorithm.substring(0, index);
			String size = algorithm.substring(index + 1, algorithm.length() - 1);
			ret[0] = algo;
			ret[1] = size;
			SMDLogger.debug("Algo size : " + size);
		} 
		else 
		{
			ret = new String[] { algorithm };
		}
		return ret;
	}

}
