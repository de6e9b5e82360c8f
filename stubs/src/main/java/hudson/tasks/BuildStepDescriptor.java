// Stand-in for Jenkins' hudson.tasks.BuildStepDescriptor: the descriptor of a build or post-build step.
package hudson.tasks;

import hudson.model.AbstractProject;
import hudson.model.Descriptor;

public abstract class BuildStepDescriptor<T> extends Descriptor<T> {

    public abstract boolean isApplicable(Class<? extends AbstractProject> jobType);
}
