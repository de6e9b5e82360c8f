// Stand-in for Jenkins' hudson.tasks.Builder: a build step.
package hudson.tasks;

import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.BuildListener;
import hudson.model.Descriptor;

import java.io.IOException;

public abstract class Builder {

    public abstract boolean perform(AbstractBuild<?, ?> build, Launcher launcher, BuildListener listener)
            throws InterruptedException, IOException;

    @SuppressWarnings("unchecked")
    public Descriptor<Builder> getDescriptor() {
        // Takes the nested Descriptor class, whereas Jenkins looks up its registered descriptors.
        return (Descriptor<Builder>) Descriptor.of(getClass());
    }
}
