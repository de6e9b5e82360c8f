// Stand-in for Jenkins' hudson.security.Permission: a permission, by its name.
package hudson.security;

public final class Permission {

    private final String name;

    public Permission(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
