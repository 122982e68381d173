// Stand-in for IAIK-CMS iaik.cms.CMSParsingException: a CMS structure could not be parsed.
package iaik.cms;

public class CMSParsingException extends CMSException {

    public CMSParsingException(String message) {
        super(message);
    }
}
