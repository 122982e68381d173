// Stand-in for IAIK-JCE iaik.x509.X509ExtensionException: error in an X.509 v3 extension.
package iaik.x509;

import java.security.GeneralSecurityException;

public class X509ExtensionException extends GeneralSecurityException {

    public X509ExtensionException(String message) {
        super(message);
    }
}
