/*
 * Jenkins build step that downloads an issued SSL certificate from KeyManager Plus in a chosen
 * format; key-bearing formats are offered only for certificates with a stored keystore. The
 * data-bound constructor keeps the certificate id, format, path and file name, and resolves the
 * common name and serial number from KMPApiResponseUtil's certificate list. perform checks the
 * global KMP configuration, builds the request map, derives and cleans the file name, and passes
 * the download to KMPApiResponseUtil. The descriptor's certificate drop-down caches the list in
 * allCertsMap, and the format drop-down then reads that cache for the chosen certificate.
 */
package com.calvodex.jenkins.kmp.buildsteps.getcertificate;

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

import java.io.PrintStream;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest;

@Extension
public class KMPGetCertificate extends Builder {

    private String sslId;
    /**
     * Both common_name and serial_number are filled from the certificate list by the data-bound
     * constructor, not from the form. perform sends them with the request and uses common_name for
     * a default file name.
     */
    private String common_name;
    private String serial_number;
    private String expiryDays;
    private boolean isKeyStoreAvailable;
    private String certType;
    private String fileName;
    private String path;
    private boolean renewIfExpired = false;

    public String getSslId() {
        return sslId;
    }

    public void setSslId(String sslId) {
        this.sslId = sslId;
    }

    public String getCommon_name() {
        return common_name;
    }

    public void setCommon_name(String common_name) {
        this.common_name = common_name;
    }

    public String getSerial_number() {
        return serial_number;
    }

    public void setSerial_number(String serial_number) {
        this.serial_number = serial_number;
    }

    public boolean getIsKeyStoreAvailable() {
        return isKeyStoreAvailable;
    }

    public void setKeyStoreAvailable(boolean isKeyStoreAvailable) {
        this.isKeyStoreAvailable = isKeyStoreAvailable;
    }

    public String getExpiryDays() {
        return expiryDays;
    }

    public void setExpiryDays(String expiryDays) {
        this.expiryDays = expiryDays;
    }

    public String getCertType() {
        return certType;
    }

    public void setCertType(String certType) {
        this.certType = certType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public KMPGetCertificate() {
    }

    /**
     * The certificate list maps an id string to a detail map, so sslId is looked up by its string
     * form. CommonName and serial_number are read from that detail map.
     */
    @DataBoundConstructor
    public KMPGetCertificate(String sslId, String common_name, String serial_number, String certType, String storeType, String path, String fileName, String storeFileName) {

        this.sslId = sslId;
        this.certType = certType;
        this.path = path;
        this.fileName = fileName;

        HashMap map = KMPApiResponseUtil.getInstance().getCertificateList();
        HashMap detailsMap = (HashMap) map.get(sslId + "");
        if (detailsMap == null) { // no list, or the id is no longer in it: the name and serial stay unset
            return;
        }

        this.common_name = (String) detailsMap.get("CommonName");
        this.serial_number = (String) detailsMap.get("serial_number");

    }

    public boolean perform(AbstractBuild<?, ?> build, Launcher launcher, BuildListener listener) {

        PrintStream out = listener.getLogger();
        final String jobName = build.getProject().getName();
        final String buildName = build.getDisplayName();

        // Without a global KeyManager Plus configuration nothing is requested, and returning false
        // fails the build.
        KMPConfiguration config = GlobalKMPConfiguration.get().getConfiguration();
        if (config == null) {
            KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, out,
                    KMPMessages.kmpConnectionConfig_notconfigured + " " + KMPMessages.kmpGetCertificate_Failed);
            return false;
        }

        KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, out, "KeyManager Plus:::Downloading Certificate from KeyManager Plus:" + common_name + " to " + path + " FileName:" + fileName);
        
            // The request parameters carry the name, serial number, chosen format and id, plus the
            // Jenkins job name and build display name.
            HashMap map = new HashMap();
            map.put("common_name", common_name);
            map.put("serial_number", serial_number);
            map.put("fileType", certType);
            map.put("SSL_ID", sslId);
            map.put("Jenkins_ProjectName", jobName);
            map.put("Jenkins_BuildDisplayName", buildName);

            // A blank name becomes common_name plus an extension for the format, compared ignoring
            // case. Most formats keep their own name, jks maps to keystore, pkcs maps to p12, and
            // anything else falls back to cer. For example format PKCS with name api gives
            // api.p12. The derived name is stored in the field, so later runs of this instance
            // reuse it.
            if (fileName == null || fileName.isEmpty()) {
            
                String extnsion = certType.equalsIgnoreCase("cer") ? "cer" : certType.equalsIgnoreCase("crt") ? "crt" : certType.equalsIgnoreCase("der") ? "der" : certType.equalsIgnoreCase("p7b") ? "p7b" : certType.equalsIgnoreCase("key") ? "key" : certType.equalsIgnoreCase("pem") ? "pem" : certType.equalsIgnoreCase("jks") ? "keystore" : certType.equalsIgnoreCase("pkcs") ? "p12" : "cer";
                fileName = common_name + "." + extnsion;
            }

            // Asterisks and spaces become underscores: *.shop api.p12 turns into _.shop_api.p12.
            fileName = fileName.replaceAll("\\*", "_");
            fileName = fileName.replaceAll(" ", "_");

            // The message is read before the outcome check but is only printed on failure. Failure
            // means isSuccess is present and false; a result without that key is treated as
            // success.
            HashMap certDownloadResultMap = KMPApiResponseUtil.getInstance().downloadCertificate(map, out, path, fileName);
            String message = (String) certDownloadResultMap.get("Message");
            if (certDownloadResultMap.containsKey("isSuccess") && !(Boolean) certDownloadResultMap.get("isSuccess")) {
                KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, out, "KeyManager Plus:::Downloading Certificate from KeyManager Plus: Failed.Reason:" + message);
                KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_DEBUG, out, "KeyManager Plus Result:" + certDownloadResultMap);
                return false;
            } else {
                KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, out, "KeyManager Plus:::Downloading Certificate from KeyManager Plus completed");
            }
            KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_DEBUG, out, "KeyManager Plus Result:" + certDownloadResultMap);
        
        return true;
    }

    /**
     * Narrows the descriptor to DescriptorImpl so callers can reach its fill methods and
     * allCertsMap without a cast.
     */
    @Override
    public DescriptorImpl getDescriptor() {
        return (DescriptorImpl) super.getDescriptor();
    }

    
    @Extension
    public static final class DescriptorImpl extends BuildStepDescriptor<Builder> {

        /**
         * Holds the certificate list from the most recent doFillSslIdItems call, keyed by id
         * string, with a detail map per id. doFillCertTypeItems reads this field, so it depends on
         * that earlier fill; before any fill the map is empty.
         */
        public HashMap allCertsMap = new HashMap();

        @Override
        public boolean isApplicable(Class<? extends AbstractProject> aClass) {
            return true;
        }

        @Override
        public String getDisplayName() {
            return "[KeyManager Plus] - Download Certificate";
        }

        @Override
        public boolean configure(StaplerRequest req, JSONObject json) {
            req.bindJSON(this, json);
            save();
            return true;
        }

        /**
         * Each refill replaces allCertsMap with a fresh list from getCertificateList.
         */
        public ListBoxModel doFillSslIdItems() {

            ListBoxModel model = new ListBoxModel();
            allCertsMap = KMPApiResponseUtil.getInstance().getCertificateList();

            Iterator it = allCertsMap.keySet().iterator();
            while (it.hasNext()) {

                String key = (String) it.next();
                HashMap detailsMap = (HashMap) allCertsMap.get(key);

                String commonName = (String) detailsMap.get("CommonName");
                String serialNumber = (String) detailsMap.get("serial_number");
                String expirydays = (String) detailsMap.get("expiry");

                // Labels read like api - Serial Number:1A2B, Expiry Date:<expiry value>. The
                // option value is the id key, which becomes sslId in the data-bound constructor.
                model.add(commonName + " - Serial Number:" + serialNumber + ", Expiry Date:" + expirydays, key);
            }

            // Orders options by label, which begins with the common name; String.valueOf turns
            // null labels into the text null instead of throwing.
            model.sort(new Comparator<ListBoxModel.Option>() {
                @Override
                public int compare(ListBoxModel.Option o1, ListBoxModel.Option o2) {
                    return String.valueOf(o1.name).compareTo(String.valueOf(o2.name));
                }
            });

            return model;
        }

        public ListBoxModel doFillCertTypeItems(@QueryParameter String sslId) {

            ListBoxModel listBoxModel = new ListBoxModel();

            // With no certificate chosen, the alphabetically first option from a fresh fill is
            // used. That call also refreshes allCertsMap before the lookup below.
            if (sslId == null || sslId.isEmpty()) {
                sslId = doFillSslIdItems().get(0).value;
            }

            // The single-argument add uses the text as both label and value. perform therefore
            // receives values such as JKS and matches them against jks ignoring case.
            listBoxModel.add("CER");
            listBoxModel.add("CRT");
            listBoxModel.add("DER");
            listBoxModel.add("P7B");

            // When sslId is given, the lookup uses the cached list, so an id missing from it gets
            // only the four base formats.
            HashMap map = (HashMap) allCertsMap.get(sslId);
            if (map != null) {
                String isKeyStoreAvailable = (String) map.get("isKeystore");
                // isKeystore is a string flag; only a case-insensitive true adds JKS, PKCS, PEM
                // and KEY.
                if ("true".equalsIgnoreCase(isKeyStoreAvailable)) {
                    listBoxModel.add("JKS");
                    listBoxModel.add("PKCS");
                    listBoxModel.add("PEM");
                    listBoxModel.add("KEY");
                }
            }

            return listBoxModel;
        }

        /**
         * validatePath returns an error text, or null when the path passes; doCheckFileName
         * applies the same pattern to the file name.
         */
        public FormValidation doCheckPath(@QueryParameter String path) {

            String error = KMPFormValidationUtil.getInstance().validatePath(path);
            if (error != null) {
                return FormValidation.error(error);
            } else {
                return FormValidation.ok();
            }
        }

        public FormValidation doCheckFileName(@QueryParameter String fileName) {

            String error = KMPFormValidationUtil.getInstance().validateFileName(fileName);
            if (error != null) {
                return FormValidation.error(error);
            } else {
                return FormValidation.ok();
            }
        }

    }
}
