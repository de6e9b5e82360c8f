/*
 * Defines a Jenkins build step that asks a certificate service, through KMPApiResponseUtil, to
 * create a certificate from the subject, key and validity settings in the job form, and can then
 * save the certificate file and the key store file to a path. Jenkins builds the step through the
 * data-bound constructor. perform first reads the global KMPConfiguration and fails the build when
 * it is absent. It then sends one parameter map to createCertificate. Only when the reply reports
 * success and carries an SSL resource id does it reuse a second map for up to two
 * downloadCertificate calls, the certificate first and the key store second. The nested descriptor
 * fills the form dropdowns, some of which depend on the chosen algorithm, and checks each field
 * through KMPFormValidationUtil.
 */
package com.calvodex.jenkins.kmp.buildsteps.createcertificate;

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
import hudson.tasks.Builder;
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

/**
 * Field values are saved with the job configuration. The string settings go unchanged into the
 * creation request, except the password, which is held encrypted.
 */
public class KMPCreateCertificate  extends Builder {
	
	private String cName;
    private String altNames;
    private String orgUnit;
    private String org;
    private String location;
    private String state;
    private String country;
    /**
     * Holds the Secret-encrypted form rather than plain text: the constructor and setpassword both
     * encrypt, and perform decrypts just before building the request.
     */
    private String password;
    private String validity_type;
    private int validity;
    private String alg;
    private int len;
    private String sigalg;
    private String storetype;
    private String path;
    private String emailAddress;
    /**
     * A blank or null value means perform derives a name from cName and the chosen file type.
     * perform writes that derived name back here, so later runs of the same step instance reuse
     * it.
     */
    private String certfile_name;
    private String certfile_type;
    private String storefile_name;
    private String storefile_type;
    /**
     * Master switch for downloads; the per-file flags below are read only when this is true.
     */
    private boolean enable_download;
    private boolean enable_download_CERT;
    private boolean enable_download_STORE;

    public static final long SERIALVERSIONUID = 1L;
    

    /**
     * Leaves every field at its Java default (null strings, zero numbers, false flags), so no
     * download happens unless the setters enable one.
     */
    public KMPCreateCertificate() {
    }

    /**
     * Jenkins binds the job form to this constructor by parameter name, so each parameter name has
     * to match its form field.
     */
    @DataBoundConstructor
    public KMPCreateCertificate(String cName,String altNames,String orgUnit,String org,String location,String state,String country,String password,String validity_type,int validity,String alg,int len,String sigalg, String storetype,String emailAddress, boolean enable_download,String path,boolean enable_download_CERT, String certfile_type,boolean enable_download_STORE,String storefile_type,String certfile_name ,String storefile_name) {
       this.cName = cName;
       this.altNames = altNames;
       this.orgUnit = orgUnit;
       this.org = org;
       this.location = location;
       this.state = state;
       this.country = country;
       // Secret.fromString wraps the submitted value and getEncryptedValue produces the
       // ciphertext, so the saved field does not hold the password in clear.
       this.password = Secret.fromString(password).getEncryptedValue();
       this.validity_type = validity_type;
       this.validity = validity;
       this.alg = alg;
       this.sigalg = sigalg;
       this.storetype = storetype;
       this.emailAddress = emailAddress;
       this.len = len;
       this.path = path;
       this.enable_download = enable_download;
       this.certfile_name = certfile_name;
       this.certfile_type = certfile_type;
       this.storefile_name = storefile_name;
       this.storefile_type = storefile_type;
       this.enable_download_STORE = enable_download_STORE;
       this.enable_download_CERT= enable_download_CERT;       
    }

    @Override
    public boolean perform(AbstractBuild<?, ?> build, Launcher launcher, BuildListener listener) throws InterruptedException, IOException {
    	PrintStream out = listener.getLogger();//By this we can write in the console
    	String jobName = build.getProject().getName();
    	String buildName = build.getDisplayName();
    	try {
                // The configuration is read on every run, so a change to the global settings takes
                // effect on the next build without reconfiguring the job.
                KMPConfiguration config = GlobalKMPConfiguration.get().getConfiguration();    	
    		if (config == null) {
    			
    			KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, out,KMPMessages.kmpConnectionConfig_notconfigured+" "+KMPMessages.kmpGetCSR_Failed);
    			return false;
    		}
                
                KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, out,"KeyManager Plus:::Creating certificate::"+cName);
                //Create the certificate, then download its files if enabled
                HashMap paramsMap = new HashMap();
                paramsMap.put("CNAME",cName);
                paramsMap.put("ALT_NAMES",altNames);
                paramsMap.put("ORGUNIT",orgUnit);
                paramsMap.put("ORG",org);
                paramsMap.put("LOCATION",location);
                paramsMap.put("STATE",state);
                paramsMap.put("COUNTRY",country);
                // The field holds ciphertext. Secret.fromString recognises an encrypted value and
                // decrypts it, and Secret.toString yields the plain text that goes into the
                // request.
                paramsMap.put("PASSWORD",Secret.toString(Secret.fromString(password)));
                paramsMap.put("VALIDITY_TYPE",validity_type);
                paramsMap.put("VALIDITY",validity);
                paramsMap.put("ALG",alg);
                paramsMap.put("LEN",len);
                paramsMap.put("SIGALG",sigalg);
                paramsMap.put("StoreType",storetype);
                paramsMap.put("Email",emailAddress);                
                paramsMap.put("Jenkins_ProjectName",jobName);
                paramsMap.put("Jenkins_BuildDisplayName",buildName);
                HashMap result = KMPApiResponseUtil.getInstance().createCertificate(paramsMap, out);
                KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_DEBUG, out,"KeyManager Plus Result:"+result);
                // A reply without the isSuccess key counts as failure. The cast assumes any
                // present value is a Boolean; another type, or a null value being unboxed, throws
                // into the catch below and fails the build.
                boolean isSuccess = ((result.containsKey("isSuccess"))?(Boolean)result.get("isSuccess"):false);
                if(isSuccess) {
                      if(enable_download) {
                              KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_DEBUG, out,"KeyManager Plus:::Going to download this certificate to"+path);                    	 
                              // Without a resource id there is nothing to download by, so the step
                              // ends successfully here even when file downloads were requested.
                              if(!result.containsKey("SSLRESOURCE_ID")) {
                                      return true;
                              }
                              // Appending to the empty string turns whatever object the reply
                              // holds, number or string, into text. A null value stored under the
                              // key becomes the text "null".
                              String sslId = result.get("SSLRESOURCE_ID")+"";
                              // One map serves both downloads. SSL_ID and common_name stay fixed,
                              // while fileType starts as the certificate type and is overwritten
                              // with the store type before the second call.
                              HashMap map = new HashMap();
                              map.put("fileType", certfile_type);
                              map.put("SSL_ID", sslId);
                              map.put("common_name", cName);
                              if(enable_download_CERT) {
                              		// With no name given, the extension follows certfile_type and
                              		// falls back to .cer for an unknown or null type. For example,
                              		// cName "app.example.com" with type P7B gives
                              		// "app.example.com.p7b".
                              		if(certfile_name == null || certfile_name.isEmpty()) {
                              			String extension = ".cer";
                              			if("CER".equalsIgnoreCase(certfile_type)) {
                                      		extension=".cer";
                              			}else if("DER".equalsIgnoreCase(certfile_type)) {
                              				extension=".der";
                              			}else if("CRT".equalsIgnoreCase(certfile_type)) {
                              				extension=".crt";
                              			}else if("P7B".equalsIgnoreCase(certfile_type)) {
                              				extension=".p7b";
                              			}
                              			certfile_name = cName+""+extension;
                              		}
                              		// Asterisks and spaces become underscores, both in derived
                              		// names and in names the user supplied. For example,
                              		// "*.example.com.cer" becomes "_.example.com.cer". replaceAll
                              		// takes a regex, which is why the asterisk is escaped.
                              		certfile_name = certfile_name.replaceAll("\\*", "_");
                              		certfile_name = certfile_name.replaceAll(" ", "_");
                              		KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_DEBUG, out,"KeyManager Plus:::Getting CER File with type:"+certfile_type);                    	 
                              	// This overwrites the creation reply in result, and the store
                              	// download overwrites it again, so only the last reply remains. A
                              	// failed download does not change the value perform returns.
                              	result = KMPApiResponseUtil.getInstance().downloadCertificate(map, out, path, certfile_name );
                              	KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, out,"KeyManager Plus:::KeyManager Plus- Create Certificate- Download CertificateType result:"+result);
                              }
                              if(enable_download_STORE) {
                            	// Same defaulting as the certificate name. KEY gives .key, PFX or
                            	// PKCS gives .pfx, JKS gives .keystore, and PEM, null or any other
                            	// value gives .pem. For example, cName "app.example.com" with JKS
                            	// gives "app.example.com.keystore".
                            	if(storefile_name == null || storefile_name.isEmpty()) {
                            		String extension = ".pem";
                          			if("KEY".equalsIgnoreCase(storefile_type)) {
                                  		extension=".key";
                          			}else if("PFX".equalsIgnoreCase(storefile_type) || "PKCS".equalsIgnoreCase(storefile_type)) {
                          				extension=".pfx";
                          			}else if("JKS".equalsIgnoreCase(storefile_type)) {
                          				extension=".keystore";
                          			}else if("PEM".equalsIgnoreCase(storefile_type)) {
                          				extension=".pem";
                          			}
                          			storefile_name = cName+""+extension;
                            	}  
                               	storefile_name = storefile_name.replaceAll("\\*", "_");
                           		storefile_name = storefile_name.replaceAll(" ", "_");  
                           		// This must run before the download call; otherwise the request
                           		// would still carry certfile_type from the certificate branch.
                           		map.put("fileType", storefile_type);
                              	KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_DEBUG, out,"KeyManager Plus:::Getting STORE File with name:"+storefile_name+"::type:"+storefile_type);                    	 
                              	result = KMPApiResponseUtil.getInstance().downloadCertificate(map, out, path, storefile_name);
                              	KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, out,"KeyManager Plus:::KeyManager Plus- Create Certificate- Download StoreType result:"+result);                    	 
                                
                              }
                              
                      }
                }
    	} catch (Exception e) {
    		// Any exception from the configuration lookup, the API calls or the reply handling is
    		// logged at SEVERE together with the exception, and the build fails.
    		KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_SEVERE, out,"KeyManager Plus:::",e);                                        
    		return false;
    	}
        return true;
    }
    
    /**
     * Two accessors return the same flag, one in boolean "is" form and one in "get" form.
     */
    public boolean isenable_download() {
        return enable_download;
    }

    public boolean getenable_download() {
        return enable_download;
    }
    public void setenable_download(boolean enable_download) {
        this.enable_download = enable_download;
    }
    public boolean getenable_download_CERT() {
        return enable_download_CERT;
    }
    public void setenable_download_CERT(boolean enable_download_CERT) {
        this.enable_download_CERT = enable_download_CERT;
    }
    public boolean getenable_download_STORE() {
        return enable_download_STORE;
    }public void setenable_download_STORE(boolean enable_download_STORE) {
        this.enable_download_STORE = enable_download_STORE;
    }
    public String getcertfile_name() {
        return certfile_name;
    }

    public String getcertfile_type() {
        return certfile_type;
    }
    
    public String getpath() {
        return path;
    }

    public String getstorefile_name() {
        return storefile_name;
    }

    public String getstorefile_type() {
        return storefile_type;
    }
    
    public void setcertfile_name(String certfile_name) {
        this.certfile_name = certfile_name;
    }
    public void setcertfile_type(String certfile_type) {
        this.certfile_type = certfile_type;
    }
    public String getstoretype() {
        return storetype;
    }

    public void setstorefile_name(String storefile_name) {
        this.storefile_name = storefile_name;
    }
    public void setstorefile_type(String storefile_type) {
        this.storefile_type = storefile_type;
    }
    public void setstoretype(String storetype) {
        this.storetype = storetype;
    }
    public void setpath(String path) {
        this.path = path;
    }
     public String getcName() {
        return cName;
    }
    public String getaltNames() {
        return altNames;
    }
    public int getlen() {
        return len;
    }
    public int getvalidity() {
        return validity;
    }
    public String getcountry() {
        return country;
    }
     public String getalg() {
        return alg;
    }
     public String getorg() {
        return org;
    }
     public String getlocation() {
        return location;
    }
     public String getorgUnit() {
        return orgUnit;
    }
     /**
      * Returns the encrypted form, so whatever reads the value back gets ciphertext. Passing it
      * again to setpassword or the constructor still works, because Secret.fromString decrypts an
      * encrypted value before it is re-encrypted.
      */
     public String getpassword() {
        return password;
    }
     public String getstate() {
        return state;
    }
     public String getsigalg() {
        return sigalg;
    }
     public String getvalidity_type() {
        return validity_type;
    }
    public String getEmailAddress() {
        return emailAddress;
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
        // Encrypts the same way as the constructor, so values set here and values bound from the
        // form are stored alike.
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
    public void setEmailAddress(String emailAddress){
        this.emailAddress=emailAddress;
    }

    @Extension
    public static final class DescriptorImpl extends BuildStepDescriptor<Builder> {

        @Override
        public boolean isApplicable(Class<? extends AbstractProject> jobType) {
            // Indicates that this builder can be used with all kinds of project types
            return true;
        }

      
        public String getDisplayName() {
            return "[KeyManager Plus] - Create Certificate";
        }

        @Override
        public boolean configure(StaplerRequest req, JSONObject json) {
            // To persist global configuration information,
            // set that to properties and call save().
            req.bindJSON(this, json);
            save();
            return true;
        }
        public ListBoxModel doFillAlgItems() {
		ListBoxModel model = new ListBoxModel();
		model.add("RSA");
		model.add("DSA");
		model.add("EC");
		return model;
	
	}
        
        
        public ListBoxModel doFillLenItems(@QueryParameter("alg") String alg) {
		ListBoxModel model = new ListBoxModel();
                if(alg == null || "".equalsIgnoreCase(alg)) {
                    alg = "RSA";
                }
                if("RSA".equalsIgnoreCase(alg)){
                    model.add("2048");
                    model.add("3072");
                    model.add("4096");
                    return model;
                }
                if("DSA".equalsIgnoreCase(alg)) {
                    model.add("2048");
                    model.add("3072");
                    return model;
                }
                if("EC".equalsIgnoreCase(alg)) {
                    model.add("256");
                    model.add("128");
                    return model;
                }
                return model;
	
	}
        
        /**
         * Each entry pairs a display label with the lower-case value that is saved in
         * validity_type and sent to the API as VALIDITY_TYPE.
         */
        public ListBoxModel doFillValidity_typeItems() {
		ListBoxModel model = new ListBoxModel();
		model.add("Days","days");
		model.add("Hours","hours");
		model.add("Minutes","minutes");
		return model;
	
	}
        
        /**
         * This list also refreshes when the algorithm changes. DSA offers only SHA1, and every
         * other value, including null or empty, offers the three SHA-2 digests, so no RSA default
         * is needed here.
         */
        public ListBoxModel doFillSigalgItems(@QueryParameter("alg") String alg) {
            ListBoxModel model = new ListBoxModel();
            if("DSA".equalsIgnoreCase(alg)) {
                model.add("SHA1");
            }else{
                model.add("SHA256");
                model.add("SHA384");
                model.add("SHA512");
            }
            return model;
	
	}
        
        public ListBoxModel doFillStoretypeItems() {
		// These values land in storetype and are sent as StoreType at creation. They are separate
		// from the download store types that perform maps to file extensions.
		ListBoxModel model = new ListBoxModel();
		model.add("JKS");
		model.add("PKCS12");
		return model;
	
	}
        
        //certfile_type
        public ListBoxModel doFillCertfile_typeItems() {
		// These values feed the extension choice in perform: CER, DER, CRT and P7B map to .cer,
		// .der, .crt and .p7b.
		ListBoxModel model = new ListBoxModel();
		model.add("CER");
		model.add("DER");
                model.add("CRT");
                model.add("P7B");
		return model;
	
	}
        
        //storefile_type
        public ListBoxModel doFillStorefile_typeItems() {
		// These values feed the extension choice in perform: JKS, PKCS, KEY and PEM map to
		// .keystore, .pfx, .key and .pem. perform also accepts PFX, which this list does not
		// offer.
		ListBoxModel model = new ListBoxModel();
		model.add("JKS");
		model.add("PKCS");
                model.add("KEY");
                model.add("PEM");
		return model;
	
	}
        
         /**
          * Each check method delegates to KMPFormValidationUtil. The helper returns null for a
          * valid value, which becomes FormValidation.ok, or an error message, which becomes
          * FormValidation.error.
          */
         public FormValidation doCheckCName(@QueryParameter String cName) {
            KMPFormValidationUtil formValidationUti = KMPFormValidationUtil.getInstance();
            String res = formValidationUti.validateCommonName(cName);
            return (res == null) ? FormValidation.ok() : FormValidation.error(res);
        }
         public FormValidation doCheckAltNames(@QueryParameter String altNames) {
            KMPFormValidationUtil formValidationUti = KMPFormValidationUtil.getInstance();
            String res = formValidationUti.validateSanNames(altNames);
            return (res == null) ? FormValidation.ok() : FormValidation.error(res);
        }
         public FormValidation doCheckOrgUnit(@QueryParameter String orgUnit) {
            KMPFormValidationUtil formValidationUti = KMPFormValidationUtil.getInstance();
            String res = formValidationUti.validateOrgUnitNames(orgUnit);
            return (res == null) ? FormValidation.ok() : FormValidation.error(res);
        }
        
          
        
         public FormValidation doCheckOrg(@QueryParameter String org) {
            KMPFormValidationUtil formValidationUti = KMPFormValidationUtil.getInstance();
            String res = formValidationUti.validateOrgNames(org);
            return (res == null) ? FormValidation.ok() : FormValidation.error(res);
        }
         
         public FormValidation doCheckLocation(@QueryParameter String location) {
            KMPFormValidationUtil formValidationUti = KMPFormValidationUtil.getInstance();
            String res = formValidationUti.validateLocation(location);
            return (res == null) ? FormValidation.ok() : FormValidation.error(res);
        }
         
          public FormValidation doCheckCountry(@QueryParameter String country) {
            KMPFormValidationUtil formValidationUti = KMPFormValidationUtil.getInstance();
            String res = formValidationUti.validateCountry(country);
            return (res == null) ? FormValidation.ok() : FormValidation.error(res);
        }
          
           /**
            * The check receives validity as a string, unlike the int field, so text the helper
            * rejects is reported here in the form.
            */
           public FormValidation doCheckValidity(@QueryParameter String validity) {
            KMPFormValidationUtil formValidationUti = KMPFormValidationUtil.getInstance();
            String res = formValidationUti.validateValidityDays(validity);
            return (res == null) ? FormValidation.ok() : FormValidation.error(res);
        }
           
            public FormValidation doCheckPassword(@QueryParameter String password) {
            KMPFormValidationUtil formValidationUti = KMPFormValidationUtil.getInstance();
            // Passing the value through Secret means an encrypted value, such as the one
            // getpassword returns, is checked as its plain text.
            String res = formValidationUti.validatePassword(Secret.toString(Secret.fromString(password)));
            return (res == null) ? FormValidation.ok() : FormValidation.error(res);
        }
        
         public FormValidation doCheckEmailAddress(@QueryParameter String emailAddress) {
            KMPFormValidationUtil formValidationUti = KMPFormValidationUtil.getInstance();
            String res = formValidationUti.validateEmailAddress(emailAddress);
            return (res == null) ? FormValidation.ok() : FormValidation.error(res);
        }
         /**
          * path is the target folder for both the certificate and the store download, and its
          * rules live in validatePath.
          */
         public FormValidation doCheckPath(@QueryParameter String path) {
            KMPFormValidationUtil formValidationUti = KMPFormValidationUtil.getInstance();
            String res = formValidationUti.validatePath(path);
            return (res == null) ? FormValidation.ok() : FormValidation.error(res);            
        }
        
    }
    

}
