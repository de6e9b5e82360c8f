// Stand-in for the framework's configuration store (com.zoho.conf.Configuration): reads the
// configuration the JVM is given, as system properties (-Dkey=value).
package com.zoho.conf;

public class Configuration {

    public static String getString(String key) {
        return System.getProperty(key);
    }

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public static boolean getBoolean(String key, String defaultValue) {
        return Boolean.parseBoolean(getString(key, defaultValue));
    }
}
