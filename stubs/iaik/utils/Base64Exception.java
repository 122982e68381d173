// Stand-in for IAIK-JCE iaik.utils.Base64Exception: checked error for malformed Base64 input.
package iaik.utils;

public class Base64Exception extends Exception {

    public Base64Exception(String message) {
        super(message);
    }
}
