package de.norrivia.client.shared;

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

/**
 * Helpers for handling TokenExceptions.
 */
public class TokenUtil
{
	/**
	 * Version keyword string kept as a literal constant.
	 */
	public static final String VERSION = "$Id$";

	/**
	 * Not instantiatable.
	 */
	protected TokenUtil()
	{
	}

	/**
	 * Durch die vielen Moduln sind nun beliebige Exception
	 * zu handeln.
	 *
	 *
	 * @param tex The TokenException to wrap
	 * @param message The complete exception message
	 *
	 * @return The wrapped exception, or null for PKCS#11 codes that are not treated as errors
	 */
	protected static SecurityDeviceException newException(TokenException tex, String message)
	{
		// Stays null for the "no error" codes, so callers must check the result before throwing
		// it.
		SecurityDeviceException sex = null;

		if (tex instanceof PKCS11Exception)
		{
			PKCS11Exception ep11 = (PKCS11Exception) tex;
			// getErrorCode() returns a long, but the switch needs an int.
			long l = ep11.getErrorCode();

			// The cast keeps the low 32 bits. A code of 2147483648 therefore arrives as
			// -2147483648, which is why that case value is negative.
			switch ((int) l)
			{
			// crypto related token errors
			case -2147483648:
			case 2:
			case 3:
			case 5:
			case 6:
			case 8:
			case 9:
			case 64:
			case 65:
			case 80:
			case 81:
			case 84:
			case 96:
			case 98:
			case 99:
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 112:
			case 113:
			case 130:
			case 144:
			case 145:
			case 176:
			case 177:
			case 180:
			case 181:
			case 182:
			case 183:
			case 184:
			case 192:
			case 193:
			case 208:
			case 209:
			case 240:
			case 241:
			case 242:
			case 259:
			case 261:
			case 272:
			case 274:
			case 275:
			case 276:
			case 277:
			case 288:
			case 289:
			case 304:
			case 352:
			case 368:
			case 384:
			case 416:
			case 417:
				// This group and the next produce the same exception type. They are kept apart
				// only to group the codes.
				sex = new CryptoProviderException(message, tex);
				break;
			// no error, user already logged in, library already initialized
			case 0:
			case 256:
			case 401:
				// For these codes the method returns null instead of an exception.
				break;
			case 1:
			case 7:
			case 10:
			case 16:
			case 17:
			case 18:
			case 19:
			case 32:
			case 336:
				// Also mapped to CryptoProviderException, the same result as the first group.
				sex = new CryptoProviderException(message, tex);
				break;
			case 33:
			case 49:
				// These codes are reported as initialization errors, like code 400 further down.
				sex = new InitializationErrorException(message, tex);
				break;
			case 48:
			case 50:
			case 179:
			case 224:
			case 225:
			case 226:
				// These codes are reported as token access errors.
				sex = new TokenAccessException(message, tex);
				break;
			// PIN handling
			case 160:
				// Each PIN code gets its own subtype, so callers can tell a wrong PIN from a
				// locked or malformed one.
				sex = new PinIncorrectException(message, tex);
				break;
			case 161:
				sex = new PinInvalidException(message, tex);
				break;
			case 162:
				sex = new PinLenRangeException(message, tex);
				break;
			case 163:
				sex = new PinErrorException(message, tex);
				break;
			case 164:
				sex = new PinLockedException(message, tex);
				break;
			// User error (may be PIN==null, WRONG PIN Handling)
			case 257:
			case 260:
				sex = new UserErrorException(message, tex);
				break;
			case 258:
				// Kept separate from the 257/260 user errors because it signals an uninitialized
				// PIN.
				sex = new PinNotInitializedException(message, tex);
				break;
			case 400:
				sex = new InitializationErrorException(message, tex);
				break;
			default:
				// all unknown exceptions of tex are unsure, they may
				//  be based upon any crypto issue. Better not to
				//  mix them up with other non crypto related issues.
				sex = new CryptoProviderException(message, tex);
				break;
			}
		}
		else
		{
			// A TokenException that is not a PKCS11Exception carries no code, so it is always
			// treated as an invalid device.
			sex = new InvalidDeviceException(message, tex);
		}

		return sex;
	}
}
