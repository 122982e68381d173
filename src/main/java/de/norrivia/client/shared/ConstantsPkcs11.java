package de.norrivia.client.shared;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Konstanten die nur bei einem Schlüssel-Workspace mit PKCS#11-Technologie
 * genutzt werden.
 */
public interface ConstantsPkcs11
	extends Constants
{
	/**
	 * Versionsstring des Codes.
	 */
	static final String VERSION = "$Id$";

	/**
	 * Mechanismus fuer RSA mit PKCS#1-Padding ohne Hashbildung.
	 */
	Mechanism MECHANISM_RSA_PKCS_NOHASH =
		Mechanism.get( PKCS11Constants.CKM_RSA_PKCS );

	/**
	 * Mechanismus fuer RSA-Raw-Berechnungen.
	 */
	Mechanism MECHANISM_RSA_PKCS_RAW =
		Mechanism.get( PKCS11Constants.CKM_RSA_X_509 );

    /**
     * Mechanismus für RSA-Berechnungen mit OAEP.
     */
    Mechanism MECHANISM_RSA_PKCS_OAEP =
            Mechanism.get( PKCS11Constants.CKM_RSA_PKCS_OAEP );

}
