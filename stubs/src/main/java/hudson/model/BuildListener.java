// Stand-in for Jenkins' hudson.model.BuildListener: the console log of a build.
package hudson.model;

public interface BuildListener extends TaskListener {
}
