package com.calvodex.jenkins.kmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import jenkins.JenkinsHost;
import keymanager.KeyManagerServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Each job from the start: a key-manager server, a Jenkins home, and the global configuration saved through its form. */
public abstract class KMPHostTestBase {

    public static final String PKG = "com.calvodex.jenkins.kmp.";
    public static final String TOKEN = "t0ken-13";

    @TempDir
    public static Path home;

    protected static KeyManagerServer server;
    protected static String console;

    @BeforeAll
    static void startServerAndConfigure() throws Exception {
        server = new KeyManagerServer(0, TOKEN);
        System.setProperty("JENKINS_HOME", home.toString());
        configure();
    }

    protected static void configure() throws Exception {
        assertEquals("Saved", JenkinsHost.configure(PKG + "configuration.GlobalKMPConfiguration",
                "{'configuration':{'kmpUrl':'" + url() + "/','kmpAuthToken':'" + TOKEN + "','kmpLogLevel':'1'}}"));
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    protected static String url() {
        return "http://localhost:" + server.getPort();
    }

    /** Runs a build of the given steps (class relative to the plug-in's package, form JSON); keeps its console log. */
    protected static Map<String, String> build(String... classAndForm) throws Exception {
        for (int i = 0; i < classAndForm.length; i += 2) {
            classAndForm[i] = PKG + classAndForm[i];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Map<String, String> env = JenkinsHost.build("job", new PrintStream(out, true, StandardCharsets.UTF_8), classAndForm);
        console = out.toString(StandardCharsets.UTF_8);
        return env;
    }

    /** The form of a certificate or CSR with the given common name, downloads enabled to dir. */
    protected static String subjectForm(String cName, Path dir, String extra) {
        return "{'cName':'" + cName + "','altNames':'a.example.com,b.example.com','orgUnit':'IT','org':'Example','location':'Chennai',"
                + "'state':'TN','country':'IN','password':'changeit','validity_type':'days','validity':'30','alg':'RSA','len':'2048',"
                + "'sigalg':'SHA256','storetype':'JKS','emailAddress':'pki@example.com','enable_download':true,'path':'" + dir + "'" + extra + "}";
    }
}
