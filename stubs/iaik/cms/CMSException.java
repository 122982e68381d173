// Stand-in for IAIK-CMS iaik.cms.CMSException: checked error of CMS encoding and processing.
package iaik.cms;

public class CMSException extends Exception {

    public CMSException(String message) {
        super(message);
    }
}
