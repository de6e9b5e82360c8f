// Stand-in for Jenkins' jenkins.model.Jenkins: the permission check on the user a request comes from. The host runs as
// the user named by the system property jenkins.user: "admin" (the default) holds every permission, another user all
// but Overall/Administer.
package jenkins.model;

import hudson.security.Permission;

public final class Jenkins {

    public static final Permission ADMINISTER = new Permission("Overall/Administer");

    private static final Jenkins INSTANCE = new Jenkins();

    private Jenkins() {
    }

    public static Jenkins get() {
        return INSTANCE;
    }

    /** Refuses the request (Jenkins answers 403) when its user lacks the permission. */
    public void checkPermission(Permission permission) {
        String user = System.getProperty("jenkins.user", "admin");
        if (permission == ADMINISTER && !user.equals("admin")) {
            throw new SecurityException(user + " is missing the " + permission + " permission");
        }
    }
}
