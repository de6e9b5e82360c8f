// Stand-in for Jenkins' hudson.model.Run: one run of a job, known by its number.
package hudson.model;

public class Run<J, R> {

    private final int number;

    public Run(int number) {
        this.number = number;
    }

    public String getDisplayName() {
        return "#" + number;
    }
}
