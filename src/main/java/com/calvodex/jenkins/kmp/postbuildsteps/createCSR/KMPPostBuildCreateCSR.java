/*
 * Jenkins post-build recorder that asks a key-management server, through KMPApiResponseUtil, to
 * create a certificate signing request and then optionally saves the CSR, private key and keystore
 * into a directory. The form values arrive through the data-bound constructor, and the password is
 * kept only in encrypted form. perform first checks the global KMPConfiguration, then sends the
 * subject and key parameters to createCSR. If the reply holds isSuccess and a CSR_ID, it makes up
 * to three downloadCSRFile calls. The nested descriptor supplies the dropdown choices and
 * delegates field checks to KMPFormValidationUtil.
 */
package com.calvodex.jenkins.kmp.postbuildsteps.createCSR;

import com.calvodex.jenkins.kmp.KMPMessages;
import com.calvodex.jenkins.kmp.configuration.GlobalKMPConfiguration;
import com.calvodex.jenkins.kmp.configuration.KMPConfiguration;
import com.calvodex.jenkins.kmp.util.KMPApiResponseUtil;
import com.calvodex.jenkins.kmp.util.KMPFormValidationUtil;

import hudson.Extension;
import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.BuildListener;
import hudson.tasks.BuildStepDescriptor;
import hudson.tasks.Publisher;
import hudson.tasks.Recorder;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;
import hudson.util.Secret;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest;

public class KMPPostBuildCreateCSR extends Recorder {

	private String cName;
	private String altNames;
	private String orgUnit;
	private String org;
	private String location;
	private String state;
	private String country;
	/**
	 * Holds the Jenkins-encrypted form of the password; the constructor and setpassword both
	 * encrypt before storing.
	 */
	private String password;
	private String validity_type;
	/**
	 * Number of units counted in validity_type; sent as a boxed Integer in the request map.
	 */
	private int validity;
	private String alg;
	/**
	 * Key length chosen from doFillLenItems, whose options depend on alg.
	 */
	private int len;
	private String sigalg;
	private String storetype;
	/**
	 * Directory handed to every downloadCSRFile call; checked on the form by validatePath.
	 */
	private String path;
	/**
	 * May be null or empty, in which case perform derives the name from cName; the same holds for
	 * storefile_name and privatekeyfile_name.
	 */
	private String csrfile_name;
	private String emailAddress;
	private String storefile_name;
	private String privatekeyfile_name;
	/**
	 * Master switch: when false, none of the three per-file flags below has any effect.
	 */
	private boolean enable_download;
	private boolean enable_download_CSR;
	private boolean enable_download_PRIVATEKEY;
	private boolean enable_download_STORE;


	public static final long SERIALVERSIONUID= 1L;

	/**
	 * Leaves every field at its Java default: null strings, zero ints, false flags.
	 */
	public KMPPostBuildCreateCSR (){

	}

	@DataBoundConstructor
	public KMPPostBuildCreateCSR(String cName, String altNames, String orgUnit, String org, String location, String state, String country, String password,String validity_type,int validity,String alg, int len,String sigalg,String storetype,String emailAddress,boolean enable_download,String path,boolean enable_download_CSR, String csrfile_name,boolean enable_download_STORE, String storefile_name,boolean enable_download_PRIVATEKEY, String privatekeyfile_name){
		this.cName=cName;
		this.altNames=altNames;
		this.orgUnit=orgUnit;
		this.org=org;
		this.location=location;
		this.state=state;
		this.country=country;
		// Encrypting here means the plain password is not held in the field; perform decrypts it
		// only when building the request.
		this.password=Secret.fromString(password).getEncryptedValue();
		this.validity_type=validity_type;
		this.validity=validity;
		this.alg=alg;
		this.sigalg=sigalg;
		this.storetype=storetype;
		this.emailAddress=emailAddress;
		this.len=len;
		this.path=path;
		this.enable_download=enable_download;
		this.csrfile_name=csrfile_name;
		this.privatekeyfile_name=privatekeyfile_name;
		this.storefile_name=storefile_name;
		this.enable_download_STORE=enable_download_STORE;
		this.enable_download_CSR=enable_download_CSR;
		this.enable_download_PRIVATEKEY=enable_download_PRIVATEKEY;


	}




	@SuppressWarnings("unused")
	@Override
	public boolean perform(AbstractBuild<?, ?> build, Launcher launcher, BuildListener listener) throws InterruptedException, IOException
	{

		// All progress and errors go to the build console through this stream.
		PrintStream out = listener.getLogger();
		
		String jobName = build.getProject().getName();
		String buildName = build.getDisplayName();
		try {
			// A missing global configuration stops the step before any server call and fails it.
			KMPConfiguration config = GlobalKMPConfiguration.get().getConfiguration();
			if(config == null){
				KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, out,KMPMessages.kmpConnectionConfig_notconfigured + " "+KMPMessages.kmpGetCSR_Failed);
				return false;
			}
			KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO,out,"KeyManager Plus:::"+"Creating CSR::"+cName);
			// Raw map keyed by the parameter names createCSR receives; values mix Strings and
			// boxed ints.
			HashMap paramsMap = new HashMap();
			paramsMap.put("CNAME", cName);
			paramsMap.put("ALT_NAMES", altNames);
			paramsMap.put("ORGUNIT", orgUnit);
			paramsMap.put("ORG", org);
			paramsMap.put("LOCATION", location);
			paramsMap.put("STATE", state);
			paramsMap.put("COUNTRY", country);
			// Secret.fromString recognizes the stored encrypted value and recovers the secret, and
			// Secret.toString yields its plain text for the request.
			paramsMap.put("PASSWORD", Secret.toString(Secret.fromString(password)));
			paramsMap.put("VALIDITY_TYPE", validity_type);
			paramsMap.put("VALIDITY", validity);
			paramsMap.put("ALG", alg);
			paramsMap.put("LEN", len);
			paramsMap.put("SIGALG", sigalg);
			paramsMap.put("StoreType", storetype);
			paramsMap.put("Email", emailAddress);
			// Job and build names go along with the request, tying the CSR to this build.
			paramsMap.put("Jenkins_ProjectName", jobName);
			paramsMap.put("Jenkins_BuildDisplayName", buildName);

			HashMap result = KMPApiResponseUtil.getInstance().createCSR(paramsMap,out);
			KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_DEBUG,out,"KeyManager Plus- Create CSR result:"+result);
			// A reply without isSuccess counts as failure, and so does an isSuccess of false; in
			// either case no download happens, yet perform still reaches return true, because only
			// exceptions and a missing configuration return false.
			boolean isSuccess	=	(result.containsKey("isSuccess")) ? (Boolean)result.get("isSuccess") : false;
			if(isSuccess){
				if(enable_download){
					KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_DEBUG,out,"KeyManager Plus:::"+"Going to download this CSR to"+path);
					// Downloads need the server's CSR_ID; without it all three downloads are
					// skipped silently.
					if(result.containsKey("CSR_ID")){
						String csrId	=	""+result.get("CSR_ID");
						// One map serves all three downloads; only fileType changes between calls,
						// so they run in the order CSR, PrivateKey, KeyStore.
						HashMap map =	new HashMap();
						map.put("CSR_ID", csrId);
						map.put("common_name", cName);

						if(enable_download_CSR) {

							// Empty or null name falls back to cName plus an extension; the
							// derived value is assigned to the field itself, so it stays on this
							// instance.
							csrfile_name	=	((csrfile_name==null || csrfile_name.isEmpty()) ? cName + ".csr" : csrfile_name);
							// replaceAll takes a regex, so the star is escaped; for example cName
							// "*.example.com" gives "*.example.com.csr" and then
							// "_.example.com.csr".
							csrfile_name	=	csrfile_name.replaceAll("\\*", "_");
							csrfile_name	=	csrfile_name.replaceAll(" ", "_");
							KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_DEBUG, out, "KeyManager Plus:::"+ "Creating CSR File and Downloading..., filename:" + csrfile_name);
							map.put("fileType", "CSR");
							// result is replaced by each download's reply and is only logged; it
							// does not affect the return value.
							result	=	KMPApiResponseUtil.getInstance().downloadCSRFile(map,out,path,csrfile_name);
							KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, out, "KeyManager Plus:::"+ "KeyManager Plus- Create CSR - Downloading CSR  result:" + result);
						}

						if(enable_download_PRIVATEKEY) {

							// Same naming rule as the CSR file; cName "my host" becomes "my
							// host.key" and then "my_host.key".
							privatekeyfile_name	=	((privatekeyfile_name== null || privatekeyfile_name.isEmpty()) ? cName + ".key" : privatekeyfile_name);
							privatekeyfile_name	=	privatekeyfile_name.replaceAll("\\*", "_"); // common name file name cannot contain "*"
							privatekeyfile_name	=	privatekeyfile_name.replaceAll(" ", "_"); // common name file name cannot contain white spaces. 
							KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_DEBUG, out, "KeyManager Plus:::"+ "Creating CSR File, Downloading PrivateKey filename:" + privatekeyfile_name);
							map.put("fileType", "PrivateKey");
							result	=	KMPApiResponseUtil.getInstance().downloadCSRFile(map,out,path,privatekeyfile_name);
							KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, out, "KeyManager Plus:::"+ "KeyManager Plus- Create CSR - Downloading PrivateKey result:" + result);
						}

						if(enable_download_STORE) {
							// Uses the ".keystore" extension whatever storetype was chosen.
							storefile_name	=	((storefile_name==null || storefile_name.isEmpty()) ? cName + ".keystore"  : storefile_name);
							storefile_name	=	storefile_name.replaceAll("\\*", "_");	
							storefile_name	=	storefile_name.replaceAll(" ", "_");	
							map.put("fileType", "KeyStore");
							KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_DEBUG, out, "KeyManager Plus:::"+ "Creating CSR File, Downloading KeyStore filename:" + storefile_name);
							result = 	KMPApiResponseUtil.getInstance().downloadCSRFile(map,out,path,storefile_name);
							KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, out, "KeyManager Plus:::"+ "KeyManager Plus- Create CSR - Downloading KeyStore result:" + result);
						}
					}
				}
			}
		}  catch (Exception e) {
			// Any exception from configuration lookup, the server calls or casting isSuccess is
			// logged at SEVERE level and fails the step.
			KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_SEVERE,out,"KeyManager Plus:::",e);
			return false;
		}

		return true;

	}




	/**
	 * Both this and getenable_download return the same field.
	 */
	public boolean isenable_download(){
		return enable_download;    	
	}

	public boolean getenable_download(){
		return enable_download;    	
	}


	public void setenable_download(boolean enable_download){

		this.enable_download = enable_download;

	}

	public boolean getenable_download_CSR(){
		return enable_download_CSR;    	
	}


	/**
	 * Sets enable_download_CSR despite the CERT in its name.
	 */
	public void setenable_download_CERT(boolean enable_download_CSR){
		this.enable_download_CSR = enable_download_CSR;

	}

	public boolean getenable_download_STORE(){
		return enable_download_STORE;    	
	}


	public void setenable_download_STORE(boolean enable_download_STORE){
		this.enable_download_STORE = enable_download_STORE;

	}

	public boolean getenable_download_PRIVATEKEY(){
		return enable_download_PRIVATEKEY;    	
	}


	public void setenable_download_PRIVATEKEY(boolean enable_download_PRIVATEKEY){
		this.enable_download_PRIVATEKEY = enable_download_PRIVATEKEY;

	}
	public String getcsrfile_name(){
		return csrfile_name;    	
	}

	public String getprivatekeyfile_name(){
		return privatekeyfile_name;    	
	}

	public void setprivatekeyfile_name(String privatekeyfile_name){
		this.privatekeyfile_name = privatekeyfile_name;

	}


	public String getpath(){
		return path;    	
	}

	public String getstorefile_name(){
		return storefile_name;    	
	}


	public void setcsrfile_name(String csrfile_name){
		this.csrfile_name = csrfile_name;

	}

	public String getstoretype(){
		return storetype;    	
	}

	public void setstorefile_name(String storefile_name){
		this.storefile_name = storefile_name;

	}


	public void setstoretype(String storetype){
		this.storetype = storetype;

	}


	public void setpath(String path){
		this.path = path;

	}

	public String getcName(){
		return cName;
	}

	public String getaltNames(){
		return altNames;	
	}

	public int getlen(){
		return len;	
	}

	public int getvalidity(){
		return validity;	
	}

	public String getcountry(){
		return country;	
	}

	public String getalg(){
		return alg;	
	}

	public String getorg(){
		return org;	
	}

	public String getlocation(){
		return location;	
	}

	public String getorgUnit(){
		return orgUnit;	

	}

	/**
	 * Returns the stored encrypted form, never the plain text, because both assignments encrypt
	 * first.
	 */
	public String getpassword(){
		return password;

	}

	public String getstate(){
		return state;	

	}

	public String getsigalg(){
		return sigalg;	

	}

	public String getvalidity_type(){
		return validity_type;	

	}

	public void setaltNames(String altNames){
		this.altNames=altNames;
	}

	public void setcName(String cName){
		this.cName=cName;
	}

	public void setlocation(String location){
		this.location=location;
	}

	public void setorg(String org){
		this.org=org;
	}

	public void setorgUnit(String orgUnit){
		this.orgUnit=orgUnit;

	}

	public void setstate(String state){
		this.state=state;

	}

	public void setalg(String alg){
		this.alg=alg;

	}

	public void setcountry(String country){
		this.country=country;

	}

	public void setlen(int len){
		this.len=len;

	}

	public void setpassword(String password){
		// Encrypts on every call, matching the constructor.
		this.password=Secret.fromString(password).getEncryptedValue();

	}

	public void setvalidity(int validity){
		this.validity=validity;

	}

	public void setvalidity_type(String validity_type){
		this.validity_type=validity_type;

	}

	public void setsigalg(String sigalg){
		this.sigalg=sigalg;

	}

	public String getEmailAddress() {
		return emailAddress;
	}


	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}



	// this indicates to Jenkins that this is an implementation of an extension
	// point.
	@Extension 
	public static final class DescriptorImpl extends BuildStepDescriptor<Publisher> {

		/**
		 * Offers this recorder for every project type.
		 */
		@SuppressWarnings("rawtypes")
		public boolean isApplicable(Class<? extends AbstractProject> type)
		{
			return true;
		}

		// Name shown in the list of post-build actions
		@Override
		public String getDisplayName()
		{
			// Label that appears in the list of post-build actions.
			return "[KeyManager Plus]-Post Build-Create CSR";
		}


		public boolean configure(StaplerRequest req, JSONObject json)
		{
			// Copies the submitted JSON onto descriptor properties; save() then persists them.
			req.bindJSON(this, json);
			// persist global configuration information
			save();
			return true;
		}

		public ListBoxModel doFillAlgItems() {
			ListBoxModel model = new ListBoxModel();
			// Only these three algorithm names are handled by doFillLenItems; each adds a label
			// with the same value.
			model.add("RSA"); 
			model.add("DSA"); 
			model.add("EC");
			return model; 
		}

		public ListBoxModel doFillLenItems(@QueryParameter String alg) {
			ListBoxModel model = new ListBoxModel(); 
			// Null or empty alg is treated as RSA, so the first form load shows RSA lengths.
			alg=((null==alg||"".equalsIgnoreCase(alg))?"RSA":alg);
			if("RSA".equalsIgnoreCase(alg)){
				model.add("2048"); 
				model.add("3072");
				model.add("4096");
				return model; 
			}else if("DSA".equalsIgnoreCase(alg)){ 
				model.add("2048");
				model.add("3072");
				return model; 
			}else if ("EC".equalsIgnoreCase(alg)){
				model.add("256");
				model.add("128");
				return model; 
			}
			// An alg outside RSA, DSA and EC yields an empty list.
			return model; 
		}

		public ListBoxModel doFillValidity_typeItems() {
			ListBoxModel model = new ListBoxModel();
			// The label is capitalized while the value stored in validity_type is lowercase, for
			// example "Days" stores "days".
			model.add("Days","days"); 
			model.add("Hours", "hours"); 
			model.add("Minutes","minutes"); 
			return model; 
		}


		public ListBoxModel doFillSigalgItems(@QueryParameter String alg) { 
			ListBoxModel model = new ListBoxModel(); 
			// Only DSA is restricted to SHA1; RSA, EC, null or any other value gets the three
			// SHA-2 options.
			if("DSA".equalsIgnoreCase(alg)){ 
				model.add("SHA1");
			} else { 
				model.add("SHA256"); 
				model.add("SHA384"); 
				model.add("SHA512");
			}
			return model; 

		}

		public ListBoxModel doFillStoretypeItems() { 
			ListBoxModel model = new ListBoxModel(); 
			model.add("JKS"); 
			model.add("PKCS12"); 
			return model; 
		}

		/**
		 * Supplies choices for a certfile_type field; this class has no such property.
		 */
		public ListBoxModel doFillCertfile_typeItems() {

			ListBoxModel model = new ListBoxModel();
			model.add("CER");
			model.add("DER");
			model.add("CRT");
			model.add("P7B");
			return model; 	

		}

		/**
		 * Its choices differ from doFillStoretypeItems, which offers only JKS and PKCS12.
		 */
		public ListBoxModel doFillStorefile_typeItems() {

			ListBoxModel model = new ListBoxModel();
			model.add("JKS");
			model.add("PKCS");
			model.add("KEY");
			model.add("PEM");
			return model; 	

		}

		
		


		public FormValidation doCheckCName(@QueryParameter String cName){
			
	        // The helper returns null when valid or an error message otherwise; the other checks
	        // below follow the same pattern.
	        String error = KMPFormValidationUtil.getInstance().validateCommonName(cName);
	        return (error == null) ? FormValidation.ok() :  FormValidation.error(error);
	      
		}
		
		public FormValidation doCheckAltNames(@QueryParameter String altNames){
			
			String error = KMPFormValidationUtil.getInstance().validateSanNames(altNames);
			return (error == null) ? FormValidation.ok() :  FormValidation.error(error);
		}
		
		public FormValidation doCheckOrgUnit(@QueryParameter String orgUnit){
			
			String error = KMPFormValidationUtil.getInstance().validateOrgUnitNames(orgUnit);
			return (error == null) ? FormValidation.ok() :  FormValidation.error(error);
		}
	
		public FormValidation doCheckOrg(@QueryParameter String org){

			String error = KMPFormValidationUtil.getInstance().validateOrgNames(org);
			return (error == null) ? FormValidation.ok() :  FormValidation.error(error);
		}
		public FormValidation doCheckLocation(@QueryParameter String location){

			String error = KMPFormValidationUtil.getInstance().validateLocation(location);
			return (error == null) ? FormValidation.ok() :  FormValidation.error(error);
		}
		public FormValidation doCheckCountry(@QueryParameter String country){

			String error = KMPFormValidationUtil.getInstance().validateCountry(country);
			return (error == null) ? FormValidation.ok() :  FormValidation.error(error);
		}
		
		public FormValidation doCheckValidity(@QueryParameter String validity){

			// The raw text is passed through, so non-numeric input is the helper's to reject.
			String error = KMPFormValidationUtil.getInstance().validateValidityDays(validity);
			return (error == null) ? FormValidation.ok() :  FormValidation.error(error);
		}
		
		public FormValidation doCheckPassword(@QueryParameter String password){

			// The round trip decrypts the value first if the form sends back the encrypted value
			// from getpassword, so validation sees the plain password.
			String error = KMPFormValidationUtil.getInstance().validatePassword(Secret.toString(Secret.fromString(password)));
			return (error == null) ? FormValidation.ok() :  FormValidation.error(error);
		}
		
		public FormValidation doCheckEmailAddress(@QueryParameter String emailAddress){

			String error = KMPFormValidationUtil.getInstance().validateEmailAddress(emailAddress);
			return (error == null) ? FormValidation.ok() :  FormValidation.error(error);
		}
		
		public FormValidation doCheckPath(@QueryParameter String path){

			String error = KMPFormValidationUtil.getInstance().validatePath(path);
			return (error == null) ? FormValidation.ok() :  FormValidation.error(error);
		}


	}




}
