/*
 * Holds the fixed English texts that the plugin shows in build console output and in form
 * validation. Each field name starts with the feature that uses it: connection settings,
 * connection tests, CSR form checks, certificate and CSR downloads, and setting environment
 * variables. Every text is a public static field that other classes read directly, such as the
 * Create CSR build step, which joins two of them when no server settings exist.
 */
package com.calvodex.jenkins.kmp;

import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

/**
 * Marks the class for use only inside this plugin, so the access-modifier checker flags references
 * from other plugins.
 */
@Restricted(NoExternalUse.class)
public class KMPMessages {
	
	/**
	 * The build step prints this together with the CSR download failure text when the global
	 * server configuration is absent.
	 */
	public static String kmpConnectionConfig_notconfigured = "Please Configure KeyManager Plus Manage->Configure System.";
	public static String kmpConnectionConfig_kmpUrl_validate_ProvideValidURL = "Please provide valid KeyManager Plus URL";
	public static String kmpConnectionConfig_kmpUrl_validate_ProvideValidAuthToken = "Please provide valid KeyManager Plus AuthToken";
	
	public static String kmpConnector_testConnection_connection_failed = "Connection Failure";
	public static String kmpConnector_testConnection_authentication_failed = "Authentication Failure";
	
	public static String kmpConnector_Authentication_connection_failure = "Authentication Request error";
	public static String kmpConnector_Authentication_connection_success = "Test Connection Success!!!";
	
	public static String kmpCreateCSR_FormValidation_CNAME_ERROR = "Enter Valid CommonName";
	public static String kmpCreateCSR_FormValidation_AltNames_ERROR = "Enter Valid San Name";
	public static String kmpCreateCSR_FormValidation_ORGUNIT_ERROR = "Enter Valid Organization Unit";
	public static String kmpCreateCSR_FormValidation_ORG_ERROR = "Enter Valid Organization";
	public static String kmpCreateCSR_FormValidation_LOCATION_ERROR = "Enter Valid Location";
	public static String kmpCreateCSR_FormValidation_STATE_ERROR = "Enter Valid State";
	public static String kmpCreateCSR_FormValidation_COUNTRY_ERROR = "Enter Valid Country";
	/**
	 * The two-character limit exists only as text here; nothing in this class checks it.
	 */
	public static String kmpCreateCSR_FormValidation_COUNTRY_CHARLIMIT = "Country name should contain's only 2 characters";
	public static String kmpCreateCSR_FormValidation_VALIDITY_ERROR = "Enter validity";
	public static String kmpCreateCSR_FormValidation_VALIDITY_VALID = "Enter valid days";
	public static String kmpCreateCSR_FormValidation_PASSWORD_ERROR = "Enter Valid Password";
	public static String kmpCreateCSR_FormValidation_PASSWORD_CHARLIMIT = "Keystore password must be at least 6 characters";
	public static String kmpCreateCSR_FormValidation_EMAIL_ERROR = "Enter a valid email address";
	
	
	
	
	public static String kmpCreateCSR_Response_Error = "Error in creating certificate/CSR";
	/**
	 * These three path messages cover the download target: it is missing, it is not a directory,
	 * or some other path error occurred.
	 */
	public static String kMPGetCertificate_Path_DONTEXIST_ERROR = "Path doesn't exist!!!";
	public static String kMPGetCertificate_Path_IS_NOT_DIRECTORY_ERROR = "Path is not a directory!!!";
	public static String kMPGetCertificate_Path_Validation_ERROR = "Error in the path";
	
	public static String kmpSetCertContent_invalid_EnvName = "Enter a valid Environmental Variable";
	public static String kmpSetCertContent_setSucces = "Environmental variable set successfully";
	
	public static String kmpSetCertContent_setFailed = "Failed to set Environmental variable";
	public static String kmpGetCSR_InvalidFileName = "Invalid FileName";
	public static String kmpUnknownError = "Unknown Error occured";
	
	public static String kmpGetCSR_Failed = "Failed to download CSR File.";
	public static String kmpGetCertificate_Failed = "Failed to download Certificate File.";
	
	
	
	
}
