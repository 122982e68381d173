package com.tellanor.provider;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers the RSASignature class under SHA256/RSA and several alias spellings.
 */
public final class EsiclSignatureProvider extends Provider {

	static final long serialVersionUID = -5049765099299494554L;

	private static final String INFO = "EsiclSignatureProvider (SHA256/RSASignature)";

	public EsiclSignatureProvider() {
		/* We are the Esicl Signature Provider */
		super("EsiclSignatureProvider", 1.0, INFO);

		final Map<String, String> map = new HashMap<String, String>();

		map.put("Signature.SHA256/RSA", "com.tellanor.provider.RSASignature");
		map.put("Alg.Alias.Signature.SHA-256/RSA", "SHA256/RSA");
		map.put("Alg.Alias.Signature.SHA256WithRSA", "SHA256/RSA");
		map.put("Alg.Alias.Signature.SHA256withRSA", "SHA256/RSA");

		// putAll runs privileged so registration works when a security manager is installed.
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				putAll(map);
				return null;
			}
		});
	}

}
