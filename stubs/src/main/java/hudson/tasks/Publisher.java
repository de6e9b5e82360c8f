// Stand-in for Jenkins' hudson.tasks.Publisher: a post-build step.
package hudson.tasks;

import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.BuildListener;

import java.io.IOException;

/**
 * Unlike Jenkins' Publisher, this stub does not implement Describable.
 */
public abstract class Publisher {

    public abstract boolean perform(AbstractBuild<?, ?> build, Launcher launcher, BuildListener listener)
            throws InterruptedException, IOException;
}
