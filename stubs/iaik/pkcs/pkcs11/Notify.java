// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.Notify, only the parameter
// type of Token.openSession (always null here).
package iaik.pkcs.pkcs11;

/**
 * Empty in this stub; IAIK's Notify declares a notify callback method.
 */
public interface Notify {
}
