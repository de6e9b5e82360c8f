/*
 * Holds the single Jenkins-wide set of KMP connection settings, loaded from disk when Jenkins
 * constructs the extension and saved each time they are set. configure binds the submitted form,
 * checks the URL and token through KMPFormValidationUtil, and on a failing field restores the
 * prior settings before reporting that field.
 */
package com.calvodex.jenkins.kmp.configuration;

import com.calvodex.jenkins.kmp.util.KMPFormValidationUtil;

import hudson.Extension;

import javax.annotation.Nonnull;

import jenkins.model.GlobalConfiguration;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.StaplerRequest;

@Extension
public class GlobalKMPConfiguration extends GlobalConfiguration {

	private KMPConfiguration configuration;
	
	
	@Nonnull
	public static GlobalKMPConfiguration get() {
		// Throws when Jenkins has not registered this extension.
		GlobalKMPConfiguration instance = GlobalConfiguration.all().get(GlobalKMPConfiguration.class);
		if (instance == null) {
			throw new IllegalStateException();
		}
		return instance;
	}

	public GlobalKMPConfiguration() {
		load();
	}

	public KMPConfiguration getConfiguration() {
		return configuration;
	}

	@DataBoundSetter
	public void setConfiguration(KMPConfiguration configuration) {
	   this.configuration = configuration;
	   save();
	}

	@Override
	public boolean configure(StaplerRequest req, JSONObject json) throws FormException {
		KMPConfiguration previous = configuration;
		// Binding calls the data-bound setConfiguration, which saves the new settings before they
		// are checked.
		req.bindJSON(this, json);
		String urlMsg=KMPFormValidationUtil.getInstance().validateKMPUrl(configuration.getKmpUrl());
		String apiKeyMsg=KMPFormValidationUtil.getInstance().validateAPIToken(configuration.getKmpAuthToken().getPlainText());
		if(urlMsg!=null){
			// Puts back, and saves again, the settings held before binding.
			setConfiguration(previous);
			throw new FormException(urlMsg, "kmpUrl");
		}
		if(apiKeyMsg!=null){
			setConfiguration(previous);
			throw new FormException(apiKeyMsg, "kmpAuthToken");
		}
		save();
		return true;
	}

}
