/*
 * Jenkins build step that downloads a CSR, its private key or a keystore from KeyManager Plus into
 * a chosen folder. The data-bound constructor keeps the CSR id, export type, path and file name,
 * and looks up the CSR's name in the CSR list from KMPApiResponseUtil. At build time perform
 * checks for a global KMP configuration, builds a request map, derives and cleans the file name,
 * and hands the download to KMPApiResponseUtil. The nested descriptor fills the CSR and
 * export-type drop-downs from the same CSR lists and validates the path and file name.
 */
package com.calvodex.jenkins.kmp.buildsteps.getCSR;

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

public class KMPGetCSR extends Builder {

    private String csrId;
    /**
     * Not a form field: it is set from the CSR list when the data-bound constructor runs. It is
     * sent as the common name with the download and forms the base of a default file name.
     */
    private String csrName;
    private String expiryDays;
    private String fileName;
    private String path;
    private String exportType;

    public String getCsrId() {
        return csrId;
    }

    public String getCsrName() {
        return csrName;
    }

    public String getExpiryDays() {
        return expiryDays;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public String getExportType() {
        return exportType;
    }

    public void setCsrId(String csrId) {
        this.csrId = csrId;
    }

    public void setCsrName(String csrName) {
        this.csrName = csrName;
    }

    public void setExpiryDays(String expiryDays) {
        this.expiryDays = expiryDays;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setExportType(String exportType) {
        this.exportType = exportType;
    }

    public KMPGetCSR() {

    }

    /**
     * Receives the submitted form values; expiryDays is not among them. getCSRList(false) maps an
     * id string to a CSR name, so the lookup uses the id's string form. An id absent from that
     * list leaves csrName null.
     */
    @DataBoundConstructor
    public KMPGetCSR(String csrId, String exportType, String path, String fileName) {

        this.csrId = csrId;
        this.exportType = exportType;
        this.path = path;
        this.fileName = fileName;

        HashMap csrList = KMPApiResponseUtil.getInstance().getCSRList(false);
        this.csrName = (String) csrList.get( csrId +"");
    }

    @Override
    public boolean perform(AbstractBuild<?, ?> build, Launcher launcher, BuildListener listener) {

        PrintStream out = listener.getLogger();
        String jobName = build.getProject().getName();
        String buildName = build.getDisplayName();

        // Without a global KeyManager Plus configuration nothing is requested, and returning false
        // fails the build.
        KMPConfiguration config = GlobalKMPConfiguration.get().getConfiguration();
        if(config == null){
            KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, out,
                    KMPMessages.kmpConnectionConfig_notconfigured+" "+ KMPMessages.kmpGetCSR_Failed);
            return false;
        }

        KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, out, "KeyManager Plus:::Downloading CSR from KeyManager Plus:"+csrName+" to "+path+" FileName:"+fileName);

        // The request parameters pair the CSR id, export type and common name with the job name
        // and build display name.
        HashMap map = new HashMap();
        map.put("CSR_ID", csrId);
        map.put("fileType", exportType);
        map.put("common_name", csrName);
        map.put("Jenkins_ProjectName", jobName);
        map.put("Jenkins_BuildDisplayName", buildName);

        // A blank name becomes csrName plus an extension picked from the export type, matched
        // ignoring case, so the Keystore value from the export-type list gives keystore. Unknown
        // types fall back to csr, so type CSR with name shop gives shop.csr. The result is stored
        // in the field, so later runs of this instance reuse it.
        if(fileName == null || fileName.isEmpty()){
            String extnsion = "";
            if(exportType.equalsIgnoreCase("CSR")){
                extnsion = "csr";
            }else if(exportType.equalsIgnoreCase("PrivateKey")){
                extnsion = "key";
            }else if(exportType.equalsIgnoreCase("KeyStore")){
                extnsion = "keystore";
            }

            extnsion = extnsion.equals("")?"csr":extnsion;

            fileName = csrName + "."+extnsion;
        }

        // Asterisks and spaces become underscores in given and derived names alike: a CSR named
        // *.shop api gives *.shop api.csr, then _.shop_api.csr.
        fileName = fileName.replaceAll("\\*","_");
        fileName = fileName.replaceAll(" ","_");

        HashMap certDownloadResultMap = KMPApiResponseUtil.getInstance().downloadCSRFile(map, out, path, fileName);
        // The run fails only when the result holds isSuccess set to false; a result without that
        // key counts as success.
        if (certDownloadResultMap.containsKey("isSuccess") && !(Boolean)certDownloadResultMap.get("isSuccess")) {
            KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, out, "KeyManager Plus:::Downloading CSR from KeyManager Plus: Failed.Reason:"+certDownloadResultMap.get("Message"));
            KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_DEBUG, out, "KeyManager Plus Result:"+certDownloadResultMap);
            return false;
        } else {
            KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_INFO, out, "KeyManager Plus:::Downloading CSR from KeyManager Plus completed");
        }
        KMPApiResponseUtil.getInstance().printToConsoleOutput(KMPApiResponseUtil.logLevel_DEBUG, out, "KeyManager Plus Result:"+certDownloadResultMap);

        return true;
    }
    
    @Extension
    public static final class DescriptorImpl extends BuildStepDescriptor<Builder> {

        HashMap csrListMap = new HashMap();

        @Override
        public boolean isApplicable(Class<? extends AbstractProject> aClass) {
            return true;
        }

        @Override
        public String getDisplayName() {
            return "[KeyManager Plus] - Download CSR";
        }

        /**
         * Binds the submitted global settings onto this descriptor and persists them.
         */
        @Override
        public boolean configure(StaplerRequest req, JSONObject json) {
            req.bindJSON(this, json);
            save();
            return true;
        }

        /**
         * Each entry of getCSRList(false) becomes an option labelled with the CSR name and valued
         * with its id, which is what the data-bound constructor later receives.
         */
        public ListBoxModel doFillCsrIdItems() {

            HashMap map = KMPApiResponseUtil.getInstance().getCSRList(false);
            ListBoxModel m = new ListBoxModel();
            Iterator it = map.keySet().iterator();
            while(it.hasNext()){
                String value = (String)it.next();
                String name = (String) map.get(value);
                m.add(name, value);
            }

            // Orders the options by label; String.valueOf makes a null name compare as the text
            // null instead of throwing.
            m.sort(new Comparator<ListBoxModel.Option>() {
                @Override
                public int compare(ListBoxModel.Option o1, ListBoxModel.Option o2) {
                    return String.valueOf(o1.name).compareTo( String.valueOf(o2.name) );
                }
            });

            return m;
        }

        /**
         * CSR is always offered. The private-key and keystore choices depend on KEYSTORE_TYPE in
         * the detailed list from getCSRList(true), whose values are maps per CSR.
         */
        public ListBoxModel doFillExportTypeItems(@QueryParameter Long csrId) {

            ListBoxModel m = new ListBoxModel();

            HashMap map = KMPApiResponseUtil.getInstance().getCSRList(true);

            m.add("CSR", "CSR");

            if(map != null && !map.isEmpty()){

                // With no CSR chosen yet (null or 0), the first key the HashMap yields is used.
                // Keys must parse as Long here, and this HashMap order need not match the sorted
                // CSR drop-down.
                if(csrId == null || csrId == 0){
                    csrId = Long.valueOf((String) map.keySet().iterator().next());
                }

                HashMap details = (HashMap) map.get(csrId+"");

                String type = details == null ? null : (String) details.get("KEYSTORE_TYPE");
                // NA, a missing type or any type other than KEY or JKS leaves only CSR. KEY adds
                // Private Key, and JKS adds both Private Key and KeyStore.
                if(type != null && !type.equalsIgnoreCase("NA")){
                    if(type.equalsIgnoreCase("KEY")){
                        m.add("Private Key", "PrivateKey");
                    }else if(type.equalsIgnoreCase("JKS")){
                        m.add("Private Key", "PrivateKey");
                        m.add("KeyStore", "Keystore");
                    }
                }
            }

            return m;

        }

        /**
         * validatePath returns an error text, or null when the path passes; doCheckFileName
         * follows the same pattern.
         */
        public FormValidation doCheckPath(@QueryParameter String path) {

            String error = KMPFormValidationUtil.getInstance().validatePath(path);
            if(error != null){
                return FormValidation.error(error);
            }else{
                return FormValidation.ok();
            }
        }

        public FormValidation doCheckFileName(@QueryParameter String fileName) {

            String error = KMPFormValidationUtil.getInstance().validateFileName(fileName);
            if(error != null){
                return FormValidation.error(error);
            }else{
                return FormValidation.ok();
            }
        }

    }
}
