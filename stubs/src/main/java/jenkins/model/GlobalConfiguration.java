// Stand-in for Jenkins' jenkins.model.GlobalConfiguration: a section of Manage Jenkins > Configure System.
package jenkins.model;

import hudson.ExtensionList;
import hudson.model.Descriptor;

public abstract class GlobalConfiguration extends Descriptor<GlobalConfiguration> {

    private static final ExtensionList<GlobalConfiguration> ALL = new ExtensionList<>();

    public static ExtensionList<GlobalConfiguration> all() {
        return ALL;
    }
}
