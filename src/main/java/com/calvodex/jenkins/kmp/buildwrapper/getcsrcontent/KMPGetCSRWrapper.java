/*
 * Adds a build wrapper that, before the build steps run, fetches the content of each configured
 * CSR from KeyManager Plus and exposes it to the build as an environment variable. setUp hands the
 * configured list to setEnvVariable, which stops early when the KMP connection isn't configured.
 * Otherwise it requests each CSR by id and common name, flattens the returned text to one line and
 * registers it through the wrapper context. Any exception thrown along the way is rethrown from
 * setUp as an IOException.
 */
package com.calvodex.jenkins.kmp.buildwrapper.getcsrcontent;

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

public class KMPGetCSRWrapper extends SimpleBuildWrapper {

	private List<KMPCSRContent> kmpCSRContents;

	public KMPGetCSRWrapper() {
		super();
	}

	@DataBoundConstructor
	public KMPGetCSRWrapper(@CheckForNull List<KMPCSRContent> kmpCSRContents) {
		this.kmpCSRContents = kmpCSRContents;
	}

	@Override
	public void setUp(SimpleBuildWrapper.Context context, Run<?, ?> build, FilePath workspace,  Launcher launcher, TaskListener listener, 
			EnvVars initialEnvironment) throws IOException, InterruptedException
	{	
		//Getting console output Stream to log details
		PrintStream logger = listener.getLogger();

		//jobName
		String jobName = initialEnvironment.get("JOB_NAME");
		// An empty or null list means there is nothing to export, so no KMP call is made.
		if (kmpCSRContents!=null && kmpCSRContents.size() > 0) {
			try {
				setEnvVariable(context,build,jobName,logger);
			}
			catch (Exception e) {
				// The console line is printed only when the configured log level is at or below
				// SEVERE; the exception is rethrown either way.
				if (KMPApiResponseUtil.getInstance().getKMPLogLevel() <= KMPApiResponseUtil.logLevel_SEVERE)
					listener.getLogger().println("KeyManager::: Error in getting CSR content");
				throw new IOException("KeyManager::: Error in getting CSR content", e);
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void setEnvVariable(SimpleBuildWrapper.Context context,Run build,String jobName,PrintStream logger) {
		String buildName = build.getDisplayName();
		if (!KMPApiResponseUtil.getInstance().checkIfKMPConfigured()) {
			KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO,logger,KMPMessages.kmpConnectionConfig_notconfigured);
			return;
		}

		if (kmpCSRContents==null) {
			KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO,logger,"[KeyManager Plus]:::Environmental Varialble Not Set");
			return;
		} 
		for (int i=0; i<kmpCSRContents.size(); i++) {
			KMPCSRContent certContent = kmpCSRContents.get(i);
			String commonName = certContent.getCommonName();
			Long csrId = certContent.getCsrId();
			String envVar = certContent.getEnvVar();
			HashMap certContents = KMPApiResponseUtil.getInstance().getCSRContent(jobName, buildName, csrId, commonName, logger);
			// The result map carries an isSuccess flag; on failure the variable is left unset, the
			// Message entry is logged, and the loop moves on to the next entry.
			if ((Boolean)certContents.get("isSuccess")) {
				String csrContent = (String) certContents.get("CSR_CONTENT");
				// Line breaks and tabs are removed so the value is a single line: for example
				// "AB\r\nCD\n" becomes "ABCD".
				csrContent = csrContent.replaceAll("\n", "");
				csrContent = csrContent.replaceAll("\t", "");
				csrContent = csrContent.replaceAll("\r", "");
				context.env(envVar,csrContent);
				KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO,logger,"KeyManager Plus::: environmental variable "+envVar+" set to CSR "+commonName);
			} else {
				KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO,logger,"KeyManager Plus::: environmental variable "+envVar+" set to CSR "+commonName+"\tError:"+certContents.get("Message"));
			}
		}
	}

	public List<KMPCSRContent> getkmpCSRContents() {
		return this.kmpCSRContents;
	}

	public void setKmpCSRContents(List<KMPCSRContent> kmpCSRContents) {
		this.kmpCSRContents = kmpCSRContents;
	}

	@Extension
	public static final class DescriptorImpl extends BuildWrapperDescriptor {

		public DescriptorImpl () {
			super(KMPGetCSRWrapper.class);
			// load() restores any saved settings of this descriptor.
			load();
		}

		public boolean isApplicable(AbstractProject<?, ?> item) {
			return true;
		}

		public String getDisplayName() {
			return "[KeyManager Plus] Use CSR";
		}
	}

}
