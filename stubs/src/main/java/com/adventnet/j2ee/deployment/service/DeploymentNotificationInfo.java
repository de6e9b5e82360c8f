// Stand-in for the deployer's notification payload (com.adventnet.j2ee.deployment.service): the module a deployment notification is about and its files.
package com.adventnet.j2ee.deployment.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The module deployed (or undeployed) and where its files are: a resource name such as "conf/data-dictionary.xml" is
 * read relative to the module's root URL, else relative to the notification's own file URL.
 */
public class DeploymentNotificationInfo implements Serializable {

    private final String moduleName;
    private final URL moduleURL;
    private final URL url;
    private final boolean failureNotification;
    private final boolean singleFile;

    /**
     * moduleURL: the module's root folder (ending in "/"), or null; url: the file the notification is about, or null;
     * failureNotification: the deployment failed; singleFile: the notification is about the one file at url.
     */
    public DeploymentNotificationInfo(String moduleName, URL moduleURL, URL url, boolean failureNotification, boolean singleFile) {
        this.moduleName = moduleName;
        this.moduleURL = moduleURL;
        this.url = url;
        this.failureNotification = failureNotification;
        this.singleFile = singleFile;
    }

    /** The module moduleName of the application applicationName, whose root folder is moduleURL (ending in "/"). */
    public DeploymentNotificationInfo(String applicationName, String moduleName, URL moduleURL, boolean failureNotification) {
        this(moduleName, moduleURL, null, failureNotification, false);
    }

    public String getModuleName() {
        return moduleName;
    }

    public boolean isFailureNotification() {
        return failureNotification;
    }

    /** The URL of the module's file of that name (an absolute URL stays as it is); null when there is no such file. */
    public URL getResource(String name) {
        URL base = moduleURL != null ? moduleURL : url;
        if (base == null) {
            return null;
        }
        try {
            URL resource = new URL(base, name);
            try (InputStream in = resource.openStream()) {
                return resource;
            }
        } catch (MalformedURLException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public String toString() {
        return "DeploymentNotificationInfo[" + moduleName + ", " + (moduleURL != null ? moduleURL : url) + (failureNotification ? ", failed" : "")
                + (singleFile ? ", file" : "") + "]";
    }
}
