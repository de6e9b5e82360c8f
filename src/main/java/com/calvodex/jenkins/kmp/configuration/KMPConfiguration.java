/*
 * Holds one set of KMP connection settings (URL, token kept as a Jenkins Secret, and log level),
 * which is serializable and is filled from the form through the data-bound constructor and
 * setters. The nested descriptor serves the form: it lists the log levels and, for administrators,
 * pings the server with the entered URL and token, turning the JSON reply into a pass or a fail.
 * mergeWithParent fills a blank URL or token from another configuration.
 */
package com.calvodex.jenkins.kmp.configuration;

import com.calvodex.jenkins.kmp.KMPMessages;
import com.calvodex.jenkins.kmp.util.KMPConnector;
import com.calvodex.jenkins.kmp.util.KMPFormValidationUtil;

import hudson.Extension;
import hudson.model.AbstractDescribableImpl;
import hudson.model.Descriptor;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;
import hudson.util.Secret;

import java.io.Serializable;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.verb.POST;

public class KMPConfiguration extends AbstractDescribableImpl<KMPConfiguration> implements Serializable {

	private static final long serialVersionUID = 1L;
	private String kmpUrl;
	private Secret kmpAuthToken;
	/**
	 * 0 matches the value of "Info" in the descriptor's list.
	 */
	private int kmpLogLevel=0;
	/**
	 * The copy constructor does not copy this flag, so a copy starts with false.
	 */
	private boolean isSuccess = false;

	public String getKmpUrl() {
		return this.kmpUrl;
	}
	
	

	public int getKmpLogLevel() {
		return this.kmpLogLevel;
	}
	
	public boolean getIsSuccess() {
		return this.isSuccess;
	}
	
	public void setIsSuccess(boolean success) {
		this.isSuccess = success;
	}

	@DataBoundSetter
	public void setKmpUrl(String kmpUrl) {
		this.kmpUrl = kmpUrl;
	}

	public FormValidation doCheckKmpUrl(@QueryParameter String value) {
		// Checks only for null or empty input; whitespace alone passes.
		if (StringUtils.isEmpty(value)) {
			return FormValidation.error(KMPMessages.kmpConnectionConfig_kmpUrl_validate_ProvideValidURL);
		} else {
			return FormValidation.ok();
		}
	}

	public Secret getKmpAuthToken() {
		return this.kmpAuthToken;
	}

	@DataBoundSetter
	public void setKmpAuthToken(Secret kmpAuthToken) {
		this.kmpAuthToken = kmpAuthToken;
	}

	@DataBoundSetter
	public void setLogLevel(String kmpLogLevel) {
		// Parses the form's string value, so "-1" gives -1; a non-numeric value throws
		// NumberFormatException.
		this.kmpLogLevel = Integer.parseInt(kmpLogLevel);
	}

	public FormValidation doCheckKmpAuthToken(@QueryParameter String value) {
		if (StringUtils.isEmpty(value)) { 
			return FormValidation.error(KMPMessages.kmpConnectionConfig_kmpUrl_validate_ProvideValidAuthToken); 
		} else {
			return FormValidation.ok(); 
		}
	}

	public KMPConfiguration() {
		super();
	}
		
	@DataBoundConstructor
	public KMPConfiguration(String kmpUrl, Secret kmpAuthToken, int kmpLogLevel) {
		super();
		this.kmpUrl = kmpUrl;
		this.kmpAuthToken = kmpAuthToken;
		this.kmpLogLevel = kmpLogLevel;
	}
 
	public KMPConfiguration(KMPConfiguration toCopy) {
		super();
		this.kmpUrl = toCopy.getKmpUrl();
		this.kmpAuthToken = toCopy.getKmpAuthToken();
		this.kmpLogLevel = toCopy.getKmpLogLevel();
	}

	/**
	 * With a null parent, returns this object itself; otherwise it fills a copy and leaves this
	 * object unchanged. isBlank counts null, empty and whitespace-only values as missing. Example:
	 * a blank URL with a parent URL set returns a copy that takes the parent's URL and keeps its
	 * own token.
	 */
	public KMPConfiguration mergeWithParent(KMPConfiguration parent) {
		if (parent == null) {
			return this;
		}
		KMPConfiguration result = new KMPConfiguration(this);
		if (StringUtils.isBlank(result.getKmpAuthToken().getPlainText())) {
			result.setKmpAuthToken(parent.getKmpAuthToken());
		}
		if (StringUtils.isBlank(result.getKmpUrl())) {
			result.setKmpUrl(parent.getKmpUrl());
		}
		return result;
	}

	@Extension
	public static class DescriptorImpl extends Descriptor<KMPConfiguration> {
		
		public String getDisplayName() {
			return "CalvoDex KeyManager Plus Configuration";
		}

		/**
		 * The values are strings, as the form submits them; setLogLevel parses them back to ints.
		 */
		public ListBoxModel doFillKmpLogLevelItems() {
			ListBoxModel model = new ListBoxModel();
			model.add("Off","-1");
			model.add("Info","0");
			model.add("Debug","1");
			model.add("Severe","2");
			return model;
		}

		@POST
		public FormValidation doTestConnection(@QueryParameter("kmpUrl") final String kmpUrl,
				@QueryParameter("kmpAuthToken") final Secret kmpAuthToken) {
			// Stops callers without the administer permission before any check or network call.
			Jenkins.get().checkPermission(Jenkins.ADMINISTER);
			
			String msg = KMPFormValidationUtil.getInstance().validateKMPUrl(kmpUrl);
			if (msg != null) {
				return FormValidation.error(msg);
			}

			msg = KMPFormValidationUtil.getInstance().validateAPIToken(kmpAuthToken.getPlainText());
			if (msg != null) {
				return FormValidation.error(msg);
			}
			
			String pingEndPoint = kmpUrl;
            // A URL ending with a slash or backslash gets the path appended directly; otherwise a
            // slash goes in first. Example: .../kmp becomes
            // .../kmp/api/pki/restapi/pingKMPServerFromJenkins.
            if (pingEndPoint.endsWith("\\") || pingEndPoint.endsWith("/")) {
                pingEndPoint+= "api/pki/restapi/pingKMPServerFromJenkins";
            } else {
                pingEndPoint+= "/api/pki/restapi/pingKMPServerFromJenkins";
            }
 			
			
			// Secret.toString hands over the token's plain text.
			JSONObject jObj = KMPConnector.getInstance().testConnection(pingEndPoint,Secret.toString(kmpAuthToken));
			// A reply without a result object, or without a message in it, falls back to the
			// generic connection-failed text.
			JSONObject resultObj = jObj.has("result") ? jObj.getJSONObject("result"):null;
			String message=KMPMessages.kmpConnector_testConnection_connection_failed;
			if (resultObj!=null) {
				String status = resultObj.has("status") ? resultObj.getString("status"):null;
				message = resultObj.has("message")?resultObj.getString("message"):KMPMessages.kmpConnector_testConnection_connection_failed;
				
				// Only a status equal to "success", ignoring case, passes. Example: status
				// "Failed" with message "Invalid token" returns an error reading "Invalid token".
				if ("success".equalsIgnoreCase(status)) {
					return FormValidation.ok("Success!!!");
				}
			}
			
			return FormValidation.error(message);
		}
	}
}
