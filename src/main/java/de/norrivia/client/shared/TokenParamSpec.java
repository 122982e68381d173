package de.norrivia.client.shared;

/**
 * Token parameter specification.
 */
public class TokenParamSpec
{
	public static final String VERSION = "$Id$";

	/**
	 * A single string serves as either a .p12 path or a PKCS#11 library name. The device type
	 * decides how it is read.
	 */
	private String tokenString = null;

	/**
	 * Fuellt TokenParamSpec-Struktur mit einem String auf, der als
	 * Name der *.p12 Datei oder als Name der PKCS11-DLL fungiert.
	 * String muss komplett Pfad + Dateiname enthalten.
	 *
	 * @param inTokenParamSpec the token specification
	 */
	public TokenParamSpec(String inTokenParamSpec)
	{
		// The value is stored as given. Null is not rejected here.
		tokenString = inTokenParamSpec;
	}

	/**
	 * Change token param spec (with path+filename of user .p12
	 *
	 * @param p12CompletePath the complete path
	 */
	public void setP12String(String p12CompletePath)
	{
		// Replaces the same field as setDllString, so the last setter called wins.
		tokenString = p12CompletePath;
	}

	/**
	 * Change token param spec (with path+filename of user .dll
	 *
	 * @param dllName the .dll name (or path)
	 */
	public void setDllString(String dllName)
	{
		// Replaces the same field as setP12String, so the last setter called wins.
		tokenString = dllName;
	}

	/**
	 * Returns the token parameter specification as a string.
	 *
	 * @return the tokenString
	 */
	public String getData()
	{
		return tokenString;
	}
}
