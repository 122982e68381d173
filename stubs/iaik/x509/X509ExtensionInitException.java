// Stand-in for IAIK-JCE iaik.x509.X509ExtensionInitException: an extension could not be read from
// its encoded value.
package iaik.x509;

public class X509ExtensionInitException extends X509ExtensionException {

    public X509ExtensionInitException(String message) {
        super(message);
    }
}
