// Stand-in for Jenkins' hudson.tasks.BuildWrapperDescriptor: the descriptor of a build wrapper.
package hudson.tasks;

import hudson.model.AbstractProject;
import hudson.model.Descriptor;

public abstract class BuildWrapperDescriptor extends Descriptor<Object> {

    protected BuildWrapperDescriptor(Class<?> clazz) {
    }

    public abstract boolean isApplicable(AbstractProject<?, ?> item);
}
