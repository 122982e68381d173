package com.tellanor.provider;

import de.norrivia.client.shared.Constants;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;

/**
 * Routes only Constants.RSA_ENC_ALGORITHM to an OAEP cipher; every other algorithm goes to the
 * default provider.
 */
public class RSACipherProviderOAEP extends SecurityProvider {

	@Override
	public Cipher getCipher(final AlgorithmID algorithmID, final int opmode, final Key key, final AlgorithmParameters params)
			throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
		Cipher result = null;

		if (!algorithmID.equals(Constants.RSA_ENC_ALGORITHM)) {
			return super.getCipher(algorithmID, opmode, key, params);
		}

		String name = algorithmID.getImplementationName();
		try {
			// The OAEP parameters come from Constants.oaepParamSpec via AlgorithmParameters so the
			// spec can be read back as an OAEPParameterSpec.
			final AlgorithmParameters p = AlgorithmParameters.getInstance("OAEP");

			p.init(Constants.oaepParamSpec);
			final OAEPParameterSpec spec = p.getParameterSpec(OAEPParameterSpec.class);

			final String digest = spec.getDigestAlgorithm();
			final MGF1ParameterSpec mgfSpec = (MGF1ParameterSpec) spec.getMGFParameters();
			final String mgfDigest = mgfSpec.getDigestAlgorithm();

			// The JCE transformation name carries one digest for both OAEP hash and MGF1, so they
			// must agree.
			if (!digest.equalsIgnoreCase(mgfDigest)) {
				throw new InvalidAlgorithmParameterException("Digest (" + digest + ") and MGFDigest (" + mgfDigest + ") must be equal");
			}

			// z.B. RSA/ECB/OAEPWithSHA-256ANDMGF1Padding
			name = name + "WITH" + digest + "ANDMGF1PADDING";

			result = Cipher.getInstance(name);

			// Initialising with the full spec keeps the label and digests identical to the
			// configured parameters.
			result.init(opmode, key, spec);

		} catch (final InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException();
		} catch (final NoSuchPaddingException e) {
			throw new NoSuchAlgorithmException(e);
		}

		return result;
	}

}
