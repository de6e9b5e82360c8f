package com.calvodex.jenkins.kmp.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calvodex.jenkins.kmp.KMPHostTestBase;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import jenkins.JenkinsHost;

import org.junit.jupiter.api.Test;

/** Job 1: the global configuration saved, and Test Connection. */
class GlobalKMPConfigurationTest extends KMPHostTestBase {

    private static String testConnection(String url, String token) throws Exception {
        return String.valueOf(JenkinsHost.form(PKG + "configuration.KMPConfiguration", "testConnection", Map.of("kmpUrl", url, "kmpAuthToken", token)));
    }

    @Test
    void savedConfigurationIsLoadedAgain() {
        KMPConfiguration loaded = new GlobalKMPConfiguration().getConfiguration();
        assertEquals(url() + "/", loaded.getKmpUrl());
        assertEquals(TOKEN, loaded.getKmpAuthToken().getPlainText());
        assertEquals(1, loaded.getKmpLogLevel());
    }

    @Test
    void configurationWithoutUrlIsRefused() throws Exception {
        assertEquals("Error: Please provide valid KeyManager Plus URL", JenkinsHost.configure(PKG + "configuration.GlobalKMPConfiguration",
                "{'configuration':{'kmpUrl':'','kmpAuthToken':'x','kmpLogLevel':'0'}}"));
        assertEquals(url() + "/", new GlobalKMPConfiguration().getConfiguration().getKmpUrl());
        configure();
    }

    @Test
    void testConnection() throws Exception {
        assertEquals("OK: Success!!!", testConnection(url(), TOKEN));
        assertEquals("OK: Success!!!", testConnection(url() + "/", TOKEN));
        assertEquals("ERROR: Authentication Failure", testConnection(url(), "wrong"));
        assertEquals("ERROR: Please provide valid KeyManager Plus URL", testConnection("", TOKEN));
        assertEquals("ERROR: Please provide valid KeyManager Plus AuthToken", testConnection(url(), ""));
        assertEquals("ERROR: Connection Failure", testConnection("http://localhost:1", TOKEN));
        System.setProperty("jenkins.user", "dev"); // a user without Overall/Administer is refused
        try {
            assertInstanceOf(SecurityException.class, assertThrows(InvocationTargetException.class, () -> testConnection(url(), TOKEN)).getCause());
        } finally {
            System.clearProperty("jenkins.user");
        }
    }
}
