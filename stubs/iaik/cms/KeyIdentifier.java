// Stand-in for IAIK-CMS iaik.cms.KeyIdentifier: identifies the key of a recipient.
package iaik.cms;

public interface KeyIdentifier {
}
