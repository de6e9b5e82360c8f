// Stand-in for Jenkins' hudson.model.AbstractProject: a job, known by its name.
package hudson.model;

public class AbstractProject<P, R> {

    private final String name;

    public AbstractProject(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
