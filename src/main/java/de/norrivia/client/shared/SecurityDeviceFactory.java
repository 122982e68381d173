package de.norrivia.client.shared;

import de.norrivia.client.shared.cuts.NorriviaStick2;
import de.norrivia.client.shared.exceptions.NoSuchSecurityDeviceException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

/**
 * Creates and opens a security device.
 */
public class SecurityDeviceFactory
{
	/**
	 * Version keyword string kept as a literal constant.
	 */
	public static final String VERSION = "$Id$";

	/** SoftToken */
	public static final int ELSTERSOFTTOKEN = 0;
	/** Hardware token (NorriviaStick, legacy NorriviaStick or NorriviaStick2) */
	public static final int ELSTERHARDTOKEN = 1;
	/** External hardware token */
	public static final int EXTERNHARDTOKEN = 2;

	/** No sub type specified */
	public static final int ST_NOSUBTYPE = 0;
	/** NorriviaStick */
	public static final int ST_ELSTERSTICK = 1;
	/** Legacy NorriviaStick */
	public static final int ST_LEGACYELSTERSTICK = 2;

	/** NorriviaStick2 */
	public static final int ST_ELSTERSTICK2 = 3;

	/**
	 * Opens a user's security device according to the specified type of
	 * security device.
	 * <b>Does not overwrite existing key material</b>
	 *
	 * @param deviceType type of security device
	 * @param deviceSubType subtype of security device
	 * @return an instance of the security device
	 * @throws SecurityDeviceException in case of any error
	 */
	public static SecurityDevice openSecurityDevice(int deviceType, int deviceSubType) throws SecurityDeviceException
	{
		// Every branch either assigns ret or throws, so the method never returns null.
		SecurityDevice ret = null;

		// deviceSubType is only examined for hardware tokens. Soft and external tokens ignore it.
		if (deviceType == ELSTERSOFTTOKEN)
		{
			// false opens the existing device. It must not overwrite key material already on it.
			ret = new SoftToken(false);
		}
		else if (deviceType == ELSTERHARDTOKEN)
		{
			if (deviceSubType == ST_ELSTERSTICK)
			{
				ret = new NorriviaStick(false);
			}
			else if (deviceSubType == ST_LEGACYELSTERSTICK)
			{
				ret = new NorriviaLegacyStick(false);
			}
			else if (deviceSubType == ST_ELSTERSTICK2)
			{
				ret = new NorriviaStick2(false);
			}
			else
			{
				// Hardware tokens need one of the three stick subtypes. ST_NOSUBTYPE and unknown
				// values are rejected here.
				throw new NoSuchSecurityDeviceException("Invalid parameter.");
			}
		}
		else if (deviceType == EXTERNHARDTOKEN)
		{
			// ExternalToken takes no create flag, so opening and creating one produce the same
			// kind of object.
			ret = new ExternalToken();
		}
		else
		{
			// Unknown device types fail instead of falling back to a default device.
			throw new NoSuchSecurityDeviceException("Invalid parameter.");
		}
		return ret;
	}

	/**
	 * Creates a security device according to the provided
	 * type of security device.
	 *
	 * @param deviceType type of security device
	 * @param deviceSubType subtype of security device
	 * @return an instance of the security device
	 * @throws SecurityDeviceException in case of any error
	 */
	public static SecurityDevice createSecurityDevice(int deviceType, int deviceSubType) throws SecurityDeviceException
	{
		// Mirrors openSecurityDevice. The only difference is the create flag passed to the
		// constructors.
		SecurityDevice ret = null;

		if (deviceType == ELSTERSOFTTOKEN)
		{
			// true marks the device for creation, so key material may be newly generated.
			ret = new SoftToken(true);
		}
		else if (deviceType == ELSTERHARDTOKEN)
		{
			if (deviceSubType == ST_ELSTERSTICK)
			{
				ret = new NorriviaStick(true);
			}
			else if (deviceSubType == ST_LEGACYELSTERSTICK)
			{
				ret = new NorriviaLegacyStick(true);
			}
			else if (deviceSubType == ST_ELSTERSTICK2)
			{
				ret = new NorriviaStick2(true);
			}
			else
			{
				// Same subtype rule as openSecurityDevice. Only the three stick subtypes are
				// accepted.
				throw new NoSuchSecurityDeviceException("Invalid parameter.");
			}
		}
		else if (deviceType == EXTERNHARDTOKEN)
		{
			ret = new ExternalToken();
		}
		else
		{
			// Unknown device types are rejected, as in openSecurityDevice.
			throw new NoSuchSecurityDeviceException("Invalid parameter");
		}
		return ret;
	}
}
