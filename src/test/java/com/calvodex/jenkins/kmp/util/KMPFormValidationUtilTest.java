package com.calvodex.jenkins.kmp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.jenkins.kmp.KMPMessages;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import jenkins.JenkinsHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 6: the forms' checks, as the form pages call them; then the validators' rules. */
class KMPFormValidationUtilTest {

    private final KMPFormValidationUtil v = KMPFormValidationUtil.getInstance();

    private static String check(String className, String field, String value) throws Exception {
        String method = "check" + Character.toUpperCase(field.charAt(0)) + field.substring(1);
        return String.valueOf(JenkinsHost.form("com.calvodex.jenkins.kmp." + className, method, Map.of(field, value)));
    }

    @Test
    void formChecks() throws Exception {
        assertEquals("ERROR: Country name should contain's only 2 characters", check("buildsteps.createCSR.KMPCreateCSR", "country", "IND"));
        assertEquals("ERROR: Keystore password must be at least 6 characters", check("buildsteps.createcertificate.KMPCreateCertificate", "password", "abc"));
        assertEquals("ERROR: Path doesn't exist!!!", check("postbuildsteps.createCSR.KMPPostBuildCreateCSR", "path", "/no/such/folder"));
        assertEquals("ERROR: Enter a valid Environmental Variable", check("buildwrapper.getcertpass.KMPCertPassword", "envVar", "1PASS"));
        assertEquals("OK", check("buildsteps.getCSR.KMPGetCSR", "fileName", "my.csr"));
    }

    @Test
    void subjectFields() {
        assertNull(v.validateCommonName("*.example.com"));
        assertEquals(KMPMessages.kmpCreateCSR_FormValidation_CNAME_ERROR, v.validateCommonName(""));
        assertEquals(KMPMessages.kmpCreateCSR_FormValidation_CNAME_ERROR, v.validateCommonName("a/b"));
        assertNull(v.validateSanNames("a.example.com, *.b.example.com"));
        assertNull(v.validateSanNames(""));
        assertEquals(KMPMessages.kmpCreateCSR_FormValidation_AltNames_ERROR, v.validateSanNames("a.example.com,,b"));
        assertNull(v.validateOrgNames("Example & Co., Ltd"));
        assertEquals(KMPMessages.kmpCreateCSR_FormValidation_ORG_ERROR, v.validateOrgNames("Ex<ample>"));
        assertEquals(KMPMessages.kmpCreateCSR_FormValidation_ORGUNIT_ERROR, v.validateOrgUnitNames("IT;"));
        assertEquals(KMPMessages.kmpCreateCSR_FormValidation_LOCATION_ERROR, v.validateLocation("#1"));
        assertNull(v.validateCountry(""));
        assertNull(v.validateCountry("in"));
        assertEquals(KMPMessages.kmpCreateCSR_FormValidation_COUNTRY_ERROR, v.validateCountry("I1"));
        assertNull(v.validateEmailAddress(""));
        assertNull(v.validateEmailAddress("pki@example.com"));
        assertEquals(KMPMessages.kmpCreateCSR_FormValidation_EMAIL_ERROR, v.validateEmailAddress("pki@example"));
    }

    @Test
    void validityAndPassword() {
        assertEquals(KMPMessages.kmpCreateCSR_FormValidation_VALIDITY_ERROR, v.validateValidityDays(" "));
        assertEquals(KMPMessages.kmpCreateCSR_FormValidation_VALIDITY_VALID, v.validateValidityDays("0"));
        assertEquals(KMPMessages.kmpCreateCSR_FormValidation_VALIDITY_VALID, v.validateValidityDays("3.5"));
        assertNull(v.validateValidityDays("365"));
        assertEquals(KMPMessages.kmpCreateCSR_FormValidation_PASSWORD_ERROR, v.validatePassword(""));
        assertNull(v.validatePassword("123456"));
    }

    @Test
    void pathsNamesAndConnection(@TempDir Path dir) throws Exception {
        File file = dir.resolve("f").toFile();
        file.createNewFile();
        assertEquals(KMPMessages.kMPGetCertificate_Path_Validation_ERROR, v.validatePath(""));
        assertEquals(KMPMessages.kMPGetCertificate_Path_IS_NOT_DIRECTORY_ERROR, v.validatePath(file.getPath()));
        assertNull(v.validatePath(dir.toString()));
        assertNull(v.validateFileName(""));
        assertEquals(KMPMessages.kmpGetCSR_InvalidFileName, v.validateFileName("../x.csr"));
        assertEquals(KMPMessages.kmpGetCSR_InvalidFileName, v.validateFileName(".."));
        assertNull(v.validateEnvVar("_CERT_1"));
        assertNull(v.validateKMPUrl("https://kmp.example.com:6040/"));
        assertEquals(KMPMessages.kmpConnectionConfig_kmpUrl_validate_ProvideValidURL, v.validateKMPUrl("ftp://kmp.example.com"));
        assertEquals(KMPMessages.kmpConnectionConfig_kmpUrl_validate_ProvideValidURL, v.validateKMPUrl("kmp.example.com"));
    }
}
