/*
 * Describes one binding, chosen in a Jenkins job form, that links a certificate id and a file type
 * to an environment variable name. The descriptor fills the certificate dropdown from
 * KMPApiResponseUtil.getCertificateList and keeps that list in the static allCertsMap. The type
 * dropdown then reads allCertsMap for the chosen id to decide which file types to offer, so it
 * depends on the certificate dropdown having been filled first in the same JVM, and otherwise
 * offers only CER. The data-bound constructor fetches the list again to build the display label
 * kept in commonName.
 */
package com.calvodex.jenkins.kmp.buildwrapper.getcertcontent;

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

public class KMPCertContent extends AbstractDescribableImpl<KMPCertContent> implements Serializable{
    private static final long serialVersionUID = 1L;
    
    /**
     * Static, so every instance and the descriptor share one map; keys are certificate ids as
     * strings and values are per-certificate detail maps.
     */
    private static HashMap allCertsMap = new HashMap();

    /**
     * Id of the selected certificate; the list maps key it by its decimal string form.
     */
    private Long sslId;

    private String type;

    /**
     * Holds the full display label, not the bare common name, e.g. "host [Serial Number:01 ,
     * Expiry Date:30]".
     */
    private String commonName;

    private String envVar;

    public KMPCertContent() {

    }

    @DataBoundConstructor
    public KMPCertContent( Long sslId, String type, String envVar) {
        this.sslId = sslId;
        this.envVar = envVar;
        this.type = type;
        HashMap certListMap = KMPApiResponseUtil.getInstance().getCertificateList();
		// ""+sslId turns 42L into "42" to match the string keys of the list; a null sslId becomes
		// "null", which finds no entry.
		HashMap detailsMap = (HashMap)certListMap.get(""+sslId);
		if (detailsMap == null) { // no list, or the id is no longer in it: the label stays unset
			return;
		}
		String commonName = (String) detailsMap.get("CommonName");
		String serialNumber = (String) detailsMap.get("serial_number");
		String expirydays = (String) detailsMap.get("expiry");;
        // Builds the same label text the certificate dropdown shows for this id.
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
    public static final class DescriptorImpl extends Descriptor<KMPCertContent> {

        public HashMap getAllCertsMap() {
            return allCertsMap;
        }

        /**
         * Replaces the shared map for every instance; the map passed in becomes the shared one.
         */
        public void setAllCertsMap(HashMap allCertsMap) {
            KMPCertContent.allCertsMap.clear();
            KMPCertContent.allCertsMap = allCertsMap;
        }

        public ListBoxModel doFillSslIdItems() throws FormValidation {

            ListBoxModel m = new ListBoxModel();
            HashMap certListMap = KMPApiResponseUtil.getInstance().getCertificateList();
            if (certListMap != null) {
                // Caches the fetched list so doFillTypeItems can look up the chosen id's details.
                setAllCertsMap(certListMap);
                Iterator it = allCertsMap.keySet().iterator();

                while (it.hasNext()) {
                    String key = (String) it.next();
                    HashMap detailsMap = (HashMap)allCertsMap.get(key);
                    String commonName = (String) detailsMap.get("CommonName");
					String serialNumber = (String) detailsMap.get("serial_number");
					String expirydays = (String) detailsMap.get("expiry");
                    // The option shows the label, and its value is the id key that is bound back
                    // to sslId when the form is saved.
                    m.add(commonName+" [Serial Number:" + serialNumber + " , Expiry Date:" + expirydays + "]", key);
                }

                // Sort the ListBoxModel based on certificate names
                m.sort(new Comparator<ListBoxModel.Option>() {
                    @Override
                    public int compare(ListBoxModel.Option o1, ListBoxModel.Option o2) {
                        // String.valueOf compares a null name as "null"; the order follows the
                        // label, so common name first.
                        return String.valueOf(o1.name).compareTo(String.valueOf(o2.name));
                    }
                });
            }
            return m;
        }

        public ListBoxModel doFillTypeItems(@QueryParameter String sslId) {

            ListBoxModel model = new ListBoxModel();
            // sslId arrives as the option value string, matching the map keys; an unknown id, or
            // an empty map, gets CER only.
            if (allCertsMap.containsKey(sslId)) {
                HashMap details = (HashMap) allCertsMap.get(sslId);
                // Only an isKeystore value equal to "true", ignoring case, adds KEY and PEM; a
                // missing value fails this check.
                if ("true".equalsIgnoreCase((String) details.get("isKeystore"))) {
                    model.add("CER");
                    model.add("KEY");
                    model.add("PEM");
                } else {
                    model.add("CER");
                }

            } else {
                model.add("CER");
            }

            return model;
        }

        public FormValidation doCheckEnvVar(@QueryParameter String envVar) {

            // A non-null message from the validator marks the name invalid; null means it passed.
            String validationMsg = KMPFormValidationUtil.getInstance().validateEnvVar(envVar);
            if (validationMsg != null) {
                return FormValidation.error(validationMsg);
            }

            return FormValidation.ok();
        }
    }

}
