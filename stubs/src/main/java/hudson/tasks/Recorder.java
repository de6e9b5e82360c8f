// Stand-in for Jenkins' hudson.tasks.Recorder: a post-build step that records a build's results.
package hudson.tasks;

public abstract class Recorder extends Publisher {
}
