/*
 * Build wrapper that, before a build runs, fetches the passphrase of each configured certificate
 * and sets it as an environment variable. setUp passes the KMPCertPassword list to setEnvVariable.
 * After checking that the connection is configured, that method calls getCertPassword for each
 * binding with its stored id and label. On success it reads the Passphrase field of the returned
 * JSON object into the named variable. An exception is wrapped in IOException and fails the build,
 * whereas a failure reported for a single binding is only logged.
 */
package com.calvodex.jenkins.kmp.buildwrapper.getcertpass;

import com.calvodex.jenkins.kmp.KMPMessages;
import com.calvodex.jenkins.kmp.util.KMPApiResponseUtil;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.EnvVars;
import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.AbstractProject;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.tasks.BuildWrapperDescriptor;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;

import jenkins.tasks.SimpleBuildWrapper;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.DataBoundConstructor;

public class KMPGetCertificatePasswordWrapper extends SimpleBuildWrapper {

    /**
     * Bindings from the job form, in form order; null when none were added.
     */
    private List<KMPCertPassword> kmpCertPasswords;

    public KMPGetCertificatePasswordWrapper() {

    }

    @DataBoundConstructor
    public KMPGetCertificatePasswordWrapper(@CheckForNull List<KMPCertPassword> kmpCertPasswords) {
        this.kmpCertPasswords = kmpCertPasswords;
    }

    @Override
    public void setUp(SimpleBuildWrapper.Context context, Run<?, ?> build, FilePath workspace, Launcher launcher,
            TaskListener listener, EnvVars initialEnvironment) throws IOException, InterruptedException {
        PrintStream logger = listener.getLogger();

        // Get job name
        String jobName = initialEnvironment.get("JOB_NAME");
        // A null or empty list skips all work. Exceptions fail the build.
        // The trace is printed only at or below SEVERE.
        if (kmpCertPasswords != null && kmpCertPasswords.size() > 0) {
            try {
                setEnvVariable(context, build, jobName, logger);
            } catch (Exception e) {
                if (KMPApiResponseUtil.getInstance().getKMPLogLevel() <= KMPApiResponseUtil.logLevel_SEVERE) {
                    e.printStackTrace();
                }
                // The cause is kept; bindings handled before the exception have already put their
                // variables into the context.
                throw new IOException("[KeyManager Plus]:::Failed to set certificate password environment variables", e);
            }
        }
    }

    private void setEnvVariable(Context context, Run build, String jobName, PrintStream logger) {
        // Sent to the server together with the job name on each call.
        String buildName = build.getDisplayName();
        // Without a configured connection nothing is fetched and no variable is set.
        if (!KMPApiResponseUtil.getInstance().checkIfKMPConfigured()) {
            KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, logger,
                    KMPMessages.kmpConnectionConfig_notconfigured);
            return;
        }
        if (kmpCertPasswords == null) {
            KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, logger,
                    "[KeyManager Plus]:::Environmental Varialble Not Set");
            return;
        }

        for (int i = 0; i < kmpCertPasswords.size(); i++) {
            KMPCertPassword certContent = kmpCertPasswords.get(i);

            String commonName = certContent.getCommonName();
            Long sslId = certContent.getSslId();
            String fileType = certContent.getType();
            String envVar = certContent.getEnvVar();

            // Only the id and the stored label identify the certificate in this request.
            HashMap certContents = KMPApiResponseUtil.getInstance().getCertPassword(jobName, buildName, sslId, commonName, logger);

            // Casting a missing isSuccess to Boolean and unboxing it throws NullPointerException,
            // which setUp turns into a build failure.
            if ((Boolean)certContents.get("isSuccess")) {
                // CERT_PASSWORD is expected as a JSONObject. getString throws if Passphrase is
                // absent, and setUp then fails the build.
                JSONObject passJSON = (JSONObject) certContents.get("CERT_PASSWORD");
                String pwd = passJSON.getString("Passphrase");
                // Adds the passphrase to this build's environment only.
                context.env(envVar, pwd);

                KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, logger,
                        "KeyManager Plus::: environmental variable " + envVar + " set to certificate " + commonName);
            } else {
                // A reported failure is logged with the "Message" entry, and the loop moves on to
                // the next binding.
                KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, logger,
                        "KeyManager Plus::: environmental variable " + envVar + " set to certificate " + "\t" + "Error:" + certContents.get("Message"));
            }
        }
    }

    public List<KMPCertPassword> getKmpCertPasswords() {
        return kmpCertPasswords;
    }

    public void setKmpCertPasswords(List<KMPCertPassword> kmpCertPasswords) {
        this.kmpCertPasswords = kmpCertPasswords;
    }

    @Extension
    public static final class DescriptorImpl extends BuildWrapperDescriptor {

        public DescriptorImpl() {
            super(KMPGetCertificatePasswordWrapper.class);
            // load() reads any saved descriptor configuration when the descriptor is created.
            load();
        }

        @Override
        public boolean isApplicable(AbstractProject<?, ?> item) {
            // Offered for every project type.
            return true;
        }

        @Override
        public String getDisplayName() {
            return "[KeyManager Plus] Use Certificate Password";
        }
    }
}
