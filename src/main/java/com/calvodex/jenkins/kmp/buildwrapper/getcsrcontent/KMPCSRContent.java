/*
 * Holds one binding, chosen on a Jenkins configuration form, between a CSR and an environment
 * variable: the selected CSR id, the variable name, and the CSR's common name. The common name is
 * looked up in the KMP CSR list when the form is bound. The nested descriptor fills the CSR
 * drop-down from the same list and checks the variable name, so the ids offered and the names
 * resolved come from one source.
 */
package com.calvodex.jenkins.kmp.buildwrapper.getcsrcontent;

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

public class KMPCSRContent extends AbstractDescribableImpl<KMPCSRContent> implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long csrId;
    private String commonName;
    private String envVar;

    public KMPCSRContent() {
        super();
    }

    @DataBoundConstructor
    public KMPCSRContent(Long csrId, String type, String envVar) {
        super();
        this.csrId = csrId;
        this.envVar = envVar;

        // The list is keyed by the id as a string, so the id is turned into text for the lookup; a
        // null id looks up the key "null", and a missing key leaves commonName null.
        HashMap csrList = KMPApiResponseUtil.getInstance().getCSRList(false);
        if (csrList != null) {
            commonName = (String) csrList.get(csrId+"");
        }
    }

    public String getEnvVar() {
        return envVar;
    }

    public void setEnvVar(String envVar) {
        this.envVar = envVar;
    }

    public Long getCsrId() {
        return csrId;
    }

    public void setCsrId(Long csrId) {
        this.csrId = csrId;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }
    @Extension
    public static final class DescriptorImpl extends Descriptor<KMPCSRContent> {

        public ListBoxModel doFillCsrIdItems() {

            ListBoxModel items = new ListBoxModel();
            HashMap map = KMPApiResponseUtil.getInstance().getCSRList(false);
            if (!(map==null || map.isEmpty())) {
                Iterator it = map.keySet().iterator();

                while (it.hasNext()) {
                    String key = (String)it.next();
                    String commonName = (String) map.get(key);
                    // Each option shows the common name and submits the key, which binds back to
                    // csrId through the constructor.
                    items.add(commonName,key);
                }
                items.sort(new Comparator<ListBoxModel.Option>() {
                    @Override
                    public int compare(ListBoxModel.Option o1, ListBoxModel.Option o2) {
                        // String.valueOf keeps a null name from throwing; such a name sorts as the
                        // text "null".
                        return String.valueOf(o1.name).compareTo(String.valueOf(o2.name));
                    }
                });
            }
            return items;
        }

        //Function used to validate the environment variable name given via the configuration page
        public FormValidation doCheckEnvVar(@QueryParameter String envVar) {
            String errorMsg = KMPFormValidationUtil.getInstance().validateEnvVar(envVar);
            // The validation helper returns null for an acceptable name and an error message
            // otherwise.
            if (errorMsg!=null) {
                return FormValidation.error(errorMsg);
            }
            return FormValidation.ok();
        }
    }
}
