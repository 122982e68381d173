// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.InitializeArgs, only the
// parameter type of Module.initialize (always null here).
package iaik.pkcs.pkcs11;

public interface InitializeArgs {
}
