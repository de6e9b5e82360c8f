/*
 * Jenkins build wrapper that, before a build runs, fetches the content of each configured
 * certificate and exposes it as a build environment variable. setUp hands the list of
 * KMPCertContent bindings to setEnvVariable. That method checks that the connection is configured,
 * then asks KMPApiResponseUtil for each binding's content using its saved id, label and type.
 * Content that comes back is stripped of newlines and tabs before it is set. Failures are only
 * logged, and any exception leaving the loop is caught in setUp, so the build goes on.
 */
package com.calvodex.jenkins.kmp.buildwrapper.getcertcontent;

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

import org.kohsuke.stapler.DataBoundConstructor;

public class KMPGetCertificateWrapper extends SimpleBuildWrapper {

    /**
     * Bindings from the job form, in form order; null when none were added.
     */
    private List<KMPCertContent> kmpCertContents;

    public KMPGetCertificateWrapper() {

    }

    @DataBoundConstructor
    public KMPGetCertificateWrapper(@CheckForNull List<KMPCertContent> kmpCertContents) {
        this.kmpCertContents = kmpCertContents;
    }
    @Override
    public void setUp ( Context context, Run<?, ?>build, FilePath workspace, Launcher launcher,
    TaskListener listener, EnvVars initialEnvironment ) throws IOException, InterruptedException {
        PrintStream logger = listener.getLogger();

        //Get job name
        String jobName = initialEnvironment.get("JOB_NAME");
        if (kmpCertContents != null && kmpCertContents.size() > 0) {
            try {
                setEnvVariable(context, build, jobName, logger);
            } catch (Exception e) {
                if (KMPApiResponseUtil.getInstance().getKMPLogLevel() <= KMPApiResponseUtil.logLevel_SEVERE) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setEnvVariable(Context context, Run build, String jobName, PrintStream logger) {
        String ERROR_KEY = "Message";
        String buildName = build.getDisplayName();
        // Without a configured connection nothing is fetched and no variable is set.
        if (!KMPApiResponseUtil.getInstance().checkIfKMPConfigured()) {
            KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, logger,
                    KMPMessages.kmpConnectionConfig_notconfigured);
            return;
        }
        if (kmpCertContents == null) {
            KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, logger,
                    "[KeyManager Plus]:::Environmental Varialble Not Set");
            return;
        }

        for (int i = 0; i < kmpCertContents.size(); i++) {
            KMPCertContent certContent = kmpCertContents.get(i);

            // This is the stored label built by KMPCertContent, not the bare common name.
            String commonName = certContent.getCommonName();
            Long sslId = certContent.getSslId();
            String fileType = certContent.getType();
            String envVar = certContent.getEnvVar();

            // One server call per binding; a failed call does not stop the later bindings.
            HashMap certContents = KMPApiResponseUtil.getInstance().getCertContent(jobName, buildName, sslId, commonName, fileType, logger);

            // A missing result or isSuccess entry counts as a failure, and the loop goes on.
            if (certContents != null && Boolean.TRUE.equals(certContents.get("isSuccess"))) {

                String str = (String)certContents.get("CERT_CONTENT");
                // Removes every newline and tab, so multi-line PEM text becomes one line, e.g.
                // "BEGIN\nABC\nEND" becomes "BEGINABCEND".
                str = str.replaceAll("\n", "");
                str = str.replaceAll("\t", "");
                // Adds the variable to this build's environment only.
                context.env(envVar, str);
                KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, logger,
                        "KeyManager Plus::: environmental variable " + envVar + " set to certificate " + commonName);
            } else {
                // The error text comes from the "Message" entry, or null when the call returned no
                // map.
                KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, logger,
                        "KeyManager Plus::: environmental variable " + envVar + " set to certificate " + "\t" + "Error:" + (certContents == null ? null : certContents.get(ERROR_KEY)));
            }
        }
    }

    public List<KMPCertContent> getkmpCertContents() {
         return kmpCertContents;
    }

    public void setKmpCertContents(List<KMPCertContent> kmpCertContents) {
        this.kmpCertContents = kmpCertContents;
    }

    @Extension
    public static final class DescriptorImpl extends BuildWrapperDescriptor {

        /**
         * load() reads any saved descriptor configuration when the descriptor is created.
         */
        public DescriptorImpl() {
            super(KMPGetCertificateWrapper.class);
            load();
        }

        @Override
        public boolean isApplicable(AbstractProject<?, ?> item) {
            // Offered for every project type.
            return true;
        }

        @Override
        public String getDisplayName() {
            return "[KeyManager Plus] Use Certificate";
        }
    }
}
