// Stand-in for IAIK-CMS iaik.cms.Content: the common type of the contents a ContentInfo carries
// (SignedData, EnvelopedData, AuthenticatedData).
package iaik.cms;

public interface Content {
}
