// Stand-in for Jenkins' hudson.Launcher: starts processes of a build; the steps here only pass it on.
package hudson;

public class Launcher {
}
