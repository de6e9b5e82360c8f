package com.calvodex.jenkins.kmp.util;

import com.calvodex.jenkins.kmp.KMPMessages;

import java.io.File;
import java.net.URL;

import org.apache.commons.lang.StringUtils;

/**
 * Validators of the plug-in's forms. Each returns null for a valid value and the message of
 * KMPMessages otherwise. Fields a CSR may leave out (SAN, organisation, unit, location, country,
 * email, file name) are valid when empty.
 */
public class KMPFormValidationUtil
{
	private static KMPFormValidationUtil util = new KMPFormValidationUtil();

	private static final String NAME_CHARS = "[\\p{L}\\p{N} .,&'()_-]+";

	public static KMPFormValidationUtil getInstance() {
		return util;
	}

	public String validateKMPUrl( String url ){
		try {
			String protocol = StringUtils.isBlank(url) ? null : new URL( url.trim() ).getProtocol();
			if( "http".equals(protocol) || "https".equals(protocol) )
				return null;
		}
		catch( Exception e ){
			// malformed: falls to the message below
		}
		return KMPMessages.kmpConnectionConfig_kmpUrl_validate_ProvideValidURL;
	}

	public String validateAPIToken( String token ){
		return StringUtils.isBlank(token) || token.trim().contains(" ") ? KMPMessages.kmpConnectionConfig_kmpUrl_validate_ProvideValidAuthToken : null;
	}

	/**
	 * A common name is required: letters, digits, space, '.', '-', '_', and '*' for wildcards.
	 */
	public String validateCommonName( String cName ){
		return StringUtils.isBlank(cName) || !cName.matches("[A-Za-z0-9 ._*-]+") ? KMPMessages.kmpCreateCSR_FormValidation_CNAME_ERROR : null;
	}

	/**
	 * Comma-separated host names, each possibly a wildcard.
	 */
	public String validateSanNames( String altNames ){
		if( StringUtils.isBlank(altNames) )
			return null;
		for( String name : altNames.split(",") ){
			if( !name.trim().matches("[A-Za-z0-9._*-]+") )
				return KMPMessages.kmpCreateCSR_FormValidation_AltNames_ERROR;
		}
		return null;
	}

	public String validateOrgUnitNames( String orgUnit ){
		return isName(orgUnit) ? null : KMPMessages.kmpCreateCSR_FormValidation_ORGUNIT_ERROR;
	}

	public String validateOrgNames( String org ){
		return isName(org) ? null : KMPMessages.kmpCreateCSR_FormValidation_ORG_ERROR;
	}

	public String validateLocation( String location ){
		return isName(location) ? null : KMPMessages.kmpCreateCSR_FormValidation_LOCATION_ERROR;
	}

	private boolean isName( String value ){
		return StringUtils.isEmpty(value) || value.matches(NAME_CHARS);
	}

	/**
	 * A country is two letters (ISO 3166 code).
	 */
	public String validateCountry( String country ){
		if( StringUtils.isEmpty(country) )
			return null;
		if( !country.matches("[A-Za-z]+") )
			return KMPMessages.kmpCreateCSR_FormValidation_COUNTRY_ERROR;
		return country.length() != 2 ? KMPMessages.kmpCreateCSR_FormValidation_COUNTRY_CHARLIMIT : null;
	}

	public String validateValidityDays( String validity ){
		if( StringUtils.isBlank(validity) )
			return KMPMessages.kmpCreateCSR_FormValidation_VALIDITY_ERROR;
		return validity.trim().matches("0*[1-9][0-9]{0,8}") ? null : KMPMessages.kmpCreateCSR_FormValidation_VALIDITY_VALID;
	}

	/**
	 * The keystore password: required, at least six characters.
	 */
	public String validatePassword( String password ){
		if( StringUtils.isEmpty(password) )
			return KMPMessages.kmpCreateCSR_FormValidation_PASSWORD_ERROR;
		return password.length() < 6 ? KMPMessages.kmpCreateCSR_FormValidation_PASSWORD_CHARLIMIT : null;
	}

	public String validateEmailAddress( String emailAddress ){
		return StringUtils.isEmpty(emailAddress) || emailAddress.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? null : KMPMessages.kmpCreateCSR_FormValidation_EMAIL_ERROR;
	}

	/**
	 * The folder files are downloaded to: it must exist on this machine and be a directory.
	 */
	public String validatePath( String path ){
		if( StringUtils.isBlank(path) )
			return KMPMessages.kMPGetCertificate_Path_Validation_ERROR;
		File dir = new File( path );
		if( !dir.exists() )
			return KMPMessages.kMPGetCertificate_Path_DONTEXIST_ERROR;
		return dir.isDirectory() ? null : KMPMessages.kMPGetCertificate_Path_IS_NOT_DIRECTORY_ERROR;
	}

	/**
	 * A file name is optional (a default is made from the common name) but may not lead out of
	 * the folder.
	 */
	public String validateFileName( String fileName ){
		if( StringUtils.isEmpty(fileName) )
			return null;
		return fileName.matches(".*[/\\\\:?\"<>|].*") || fileName.matches("\\.+") ? KMPMessages.kmpGetCSR_InvalidFileName : null;
	}

	public String validateEnvVar( String envVar ){
		return envVar != null && envVar.matches("[A-Za-z_][A-Za-z0-9_]*") ? null : KMPMessages.kmpSetCertContent_invalid_EnvName;
	}
}
