package com.tellanor.provider;

import de.norrivia.client.shared.GenericSecurityDevice;
import de.norrivia.client.shared.SupportedToken;
import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAKey;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sign-only SPI: verification and parameters are unsupported. The signing settings are static and
 * kept per thread, so concurrent users with different keys or devices do not interfere.
 */
public class RSASignature extends SignatureSpi {

	private static Logger					log	= LoggerFactory.getLogger(RSASignature.class);

	/**
	 * Buffers all updated data; the device or sign method does the hashing, so no digest is kept
	 * here.
	 */
	private ByteArrayOutputStream			data = new ByteArrayOutputStream();
	private static final ThreadLocal<SupportedToken>	secDevice = new ThreadLocal<>();
	private static final ThreadLocal<String>			pin = new ThreadLocal<>();

	private static final ThreadLocal<Integer>			iSignatureKey = ThreadLocal.withInitial(() -> 0);
	private static final ThreadLocal<Boolean>			providerUsed = ThreadLocal.withInitial(() -> false);

	private static final ThreadLocal<PrivateKey>		privateKey = new ThreadLocal<>();

	public RSASignature() throws NoSuchAlgorithmException {
		log.debug("RSASignature");
	}

	public static void setPrivateKey(final PrivateKey pk) {
		privateKey.set(pk);
	}

	@Override
	protected Object engineGetParameter(final String param) throws InvalidParameterException {
		throw new UnsupportedOperationException("engineGetParameter unsupported"); //$NON-NLS-1$
	}

	/**
	 * The passed key is ignored; the key comes from setPrivateKey or the configured security
	 * device.
	 */
	@Override
	protected void engineInitSign(final PrivateKey pk) throws InvalidKeyException {
		log.debug("engineInitSign");
		data.reset();
	}

	@Override
	protected void engineInitVerify(final PublicKey pk) throws InvalidKeyException {
		throw new UnsupportedOperationException("engineInitVerify unsupported"); //$NON-NLS-1$
	}

	@Override
	protected void engineSetParameter(final String param, final Object value) throws InvalidParameterException {
		throw new UnsupportedOperationException("engineSetParameter unsupported"); //$NON-NLS-1$
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		byte[] b = null;
		try {
			// A set software key takes precedence over the security device; if neither is set
			// secDevice is null and this throws NullPointerException.
			if (privateKey.get() != null) {
				b = sign(data.toByteArray(), privateKey.get());
			}
			else {
				b = secDevice.get().sign(data.toByteArray(), pin.get(), iSignatureKey.get());
			}
			// Records that this provider produced a signature, readable through isProviderUsed.
			providerUsed.set(true);
		}
		catch (final SecurityDeviceException e) {
			throw new SignatureException(e.getMessage(), e);
		}
		finally {
			// sign() resets the object to its initialized state, so the next signature covers only
			// the data updated after it.
			data.reset();
		}
		log.debug("engineSign"); //$NON-NLS-1$
		return b;
	}

	@Override
	protected void engineUpdate(final byte b) throws SignatureException {
		final byte[] oneByteArray = new byte[1];
		oneByteArray[0] = b;

		data.write(oneByteArray, 0, 1);
	}

	@Override
	protected void engineUpdate(final byte[] b, final int off, final int len) throws SignatureException {
		data.write(b, off, len);
	}

	@Override
	protected boolean engineVerify(final byte[] sigBytes) throws SignatureException {
		throw new UnsupportedOperationException("engineVerify unsupported"); //$NON-NLS-1$
	}

	public static void setSecDevice(final SupportedToken secDeviceSet) {
		secDevice.set(secDeviceSet);
	}

	public static void setPin(final String pinSet) {
		pin.set(pinSet);
	}

	public static void setiSignatureKey(final int iSignatureKeySet) {
		iSignatureKey.set(iSignatureKeySet);
	}

	public static boolean isProviderUsed() {
		return providerUsed.get();
	}

	public byte[] sign(final byte[] data, final PrivateKey privKey) throws SecurityDeviceException {
		try {
			final MessageDigest md = MessageDigest.getInstance("SHA-256");
			// Applies PSS padding with SHA-256, then raw RSA; DECRYPT_MODE with no padding
			// performs the private-key exponentiation that forms the signature.
			final byte[] dataToEncrypt = GenericSecurityDevice.padPSS(data, md, (RSAKey) privKey);
			final Cipher ce = Cipher.getInstance("RSA/ECB/NOPADDING");
			ce.init(Cipher.DECRYPT_MODE, privKey);
			return ce.doFinal(dataToEncrypt);
		}
		catch (final Exception ex) {
			log.error(ex.toString());
			// Any failure, including an unexpected key type, is logged and rethrown as
			// CryptoProviderException with an empty message.
			throw new CryptoProviderException("", ex);
		}
	}
}
