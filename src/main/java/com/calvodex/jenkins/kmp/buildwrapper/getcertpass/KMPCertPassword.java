/*
 * Describes one binding, chosen in a Jenkins job form, that links a certificate id to an
 * environment variable that will receive that certificate's password. The descriptor fills the
 * certificate dropdown from getCertificateWithKeystoreList and caches the result in its own static
 * allCertsMap. Unlike KMPCertContent, the descriptor has no type dropdown. The data-bound
 * constructor builds the display label from getCertificateList, the full list, and not from the
 * keystore list.
 */
package com.calvodex.jenkins.kmp.buildwrapper.getcertpass;

import com.calvodex.jenkins.kmp.util.KMPApiResponseUtil;
import com.calvodex.jenkins.kmp.util.KMPFormValidationUtil;

import hudson.Extension;
import hudson.model.AbstractDescribableImpl;
import hudson.model.Descriptor;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.QueryParameter;

public class KMPCertPassword extends AbstractDescribableImpl<KMPCertPassword> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Static and shared by every instance and the descriptor; separate from the map in
     * KMPCertContent.
     */
    private static HashMap allCertsMap = new HashMap();

    private Long sslId;

    private String type;

    /**
     * Holds the full display label, not the bare common name, e.g. "host [Serial Number:01 ,
     * Expiry Date:30]".
     */
    private String commonName;

    private String envVar;

    public KMPCertPassword() {

    }

    @DataBoundConstructor
    public KMPCertPassword ( Long sslId, String type, String envVar) {
        this.sslId = sslId;
        this.envVar = envVar;
        this.type = type;
        
        HashMap certListMap = KMPApiResponseUtil.getInstance().getCertificateList();
        // ""+sslId turns 42L into "42" to match the list's string keys; a null id becomes "null"
        // and finds no entry.
        HashMap detailsMap = (HashMap)certListMap.get(""+sslId);
        if (detailsMap == null) { // no list, or the id is no longer in it: the label stays unset
            return;
        }
        String commonName = (String) detailsMap.get("CommonName");
        String serialNumber = (String) detailsMap.get("serial_number");
        String expirydays = (String) detailsMap.get("expiry");;
            
        // Matches the label the dropdown shows for this id.
        this.commonName = commonName+" [Serial Number:" + serialNumber + " , Expiry Date:" + expirydays + "]";

    }

    public String getEnvVar() {
        return envVar;
    }

    public void setEnvVar(String envVar) {
        this.envVar = envVar;
    }

    public Long getSslId() {
        return sslId;
    }

    public void setSslId(Long sslId) {
        this.sslId = sslId;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Extension
    public static final class DescriptorImpl extends Descriptor<KMPCertPassword> {

        public HashMap getAllCertsMap() {
            return allCertsMap;
        }

        /**
         * Replaces the shared map for every instance; the map passed in becomes the shared one.
         */
        public void setAllCertsMap(HashMap allCertsMap) {
            KMPCertPassword.allCertsMap.clear();
            KMPCertPassword.allCertsMap = allCertsMap;
        }

        public ListBoxModel doFillSslIdItems() throws FormValidation {

            ListBoxModel m = new ListBoxModel();
            // Only entries from the keystore list are offered, unlike KMPCertContent, which offers
            // the full certificate list.
            HashMap certListMap = KMPApiResponseUtil.getInstance().getCertificateWithKeystoreList();
            if (certListMap != null) {
                setAllCertsMap(certListMap);
                Iterator it = allCertsMap.keySet().iterator();

                while (it.hasNext()) {
                    String key = (String) it.next();
                    HashMap detailsMap = (HashMap)allCertsMap.get(key);
                    String commonName =  (String) detailsMap.get("CommonName");
                    String serialNumber = (String) detailsMap.get("serial_number");
                    String expirydays = (String) detailsMap.get("expiry");
                    // Label for display, id key as the value bound back to sslId.
                    m.add(commonName+" [Serial Number:" + serialNumber + " , Expiry Date:" + expirydays + "]", key);
                }

                // Sort the ListBoxModel based on certificate names
                m.sort(new Comparator<ListBoxModel.Option>() {
                    @Override
                    public int compare(ListBoxModel.Option o1, ListBoxModel.Option o2) {
                        // A null name compares as "null"; options are ordered by label text.
                        return String.valueOf(o1.name).compareTo(String.valueOf(o2.name));
                    }
                });
            }
            return m; 
        }

        public FormValidation doCheckEnvVar ( @QueryParameter String envVar ) {

            // A non-null message means the variable name is rejected; null means it passed.
            String validationMsg = KMPFormValidationUtil.getInstance().validateEnvVar(envVar);
            if (validationMsg != null) {
                return FormValidation.error(validationMsg);
            }

            return FormValidation.ok();
        }
    }

}
