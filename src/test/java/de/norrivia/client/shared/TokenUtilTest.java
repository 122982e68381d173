package de.norrivia.client.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InitializationErrorException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.PinErrorException;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.PinInvalidException;
import de.norrivia.client.shared.exceptions.PinLenRangeException;
import de.norrivia.client.shared.exceptions.PinLockedException;
import de.norrivia.client.shared.exceptions.PinNotInitializedException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.TokenAccessException;
import de.norrivia.client.shared.exceptions.UserErrorException;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TokenUtilTest {

	@Test
	void ckrCodesMapToTheirExceptionGroups() {
		// Map.of accepts at most ten pairs, and this holds exactly ten; another group needs
		// Map.ofEntries.
		Map<Class<?>, long[]> groups = Map.of(
				PinIncorrectException.class, new long[] { 0xA0 }, PinInvalidException.class, new long[] { 0xA1 },
				PinLenRangeException.class, new long[] { 0xA2 }, PinErrorException.class, new long[] { 0xA3 },
				PinLockedException.class, new long[] { 0xA4 }, UserErrorException.class, new long[] { 0x101, 0x104 },
				PinNotInitializedException.class, new long[] { 0x102 },
				InitializationErrorException.class, new long[] { 0x21, 0x31, 0x190 },
				TokenAccessException.class, new long[] { 0x30, 0x32, 0xB3, 0xE0, 0xE1, 0xE2 },
				CryptoProviderException.class, new long[] { 0x5, 0x10, 0x54, 0x150, 0x80000000L, 0x12345 });
		groups.forEach((type, codes) -> {
			for (long code : codes) {
				PKCS11Exception cause = new PKCS11Exception(code);
				SecurityDeviceException e = TokenUtil.newException(cause, "m");
				// The hex code is the failure message, so a mismatch names the code that broke.
				assertEquals(type, e.getClass(), Long.toHexString(code));
				// The PKCS11Exception must be kept as the cause, not replaced.
				assertSame(cause, e.getCause());
			}
		});
		// These codes yield null rather than an exception, so callers must check the result before
		// throwing it.
		for (long ok : new long[] { 0x0, 0x100, 0x191 }) {
			assertNull(TokenUtil.newException(new PKCS11Exception(ok), "m"));
		}
		// A TokenException that is not a PKCS11Exception maps to InvalidDeviceException.
		assertEquals(InvalidDeviceException.class, TokenUtil.newException(new TokenException("read"), "m").getClass());
	}
}
