// Stand-in for IAIK-CMS iaik.cms.NewSecurityProvider: a SecurityProvider taking its JCE engines
// from the named provider.
package iaik.cms;

public class NewSecurityProvider extends SecurityProvider {

    public NewSecurityProvider(String providerName) {
        this.providerName = providerName;
    }
}
