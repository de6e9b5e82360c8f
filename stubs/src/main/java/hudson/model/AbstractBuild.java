// Stand-in for Jenkins' hudson.model.AbstractBuild: a run of a project.
package hudson.model;

public class AbstractBuild<P extends AbstractProject, R> extends Run<P, R> {

    private final P project;

    public AbstractBuild(P project, int number) {
        super(number);
        this.project = project;
    }

    public P getProject() {
        return project;
    }
}
