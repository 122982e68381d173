// Stand-in for IAIK-JCE iaik.utils.InternalErrorException: unchecked internal error.
package iaik.utils;

public class InternalErrorException extends RuntimeException {

    public InternalErrorException(String message) {
        super(message);
    }
}
