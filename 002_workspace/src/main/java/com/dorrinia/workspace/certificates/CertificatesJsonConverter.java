/*
 * Turns certificates and certification requests into admin API JSON, with the subject (and, for
 * certificates, the issuer) split into named keys, and turns such keys back into an X500Principal.
 * FIELDS serves both directions. The email OID is mapped to the EMAILADDRESS keyword each way, so
 * that attribute round-trips by name. activeCertName marks the stored base name that is in use.
 */
package com.dorrinia.workspace.certificates;

import com.dorrinia.workspace.DateHelper;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts certificates and requests to the JSON of the admin API, and the API's name fields to
 * a principal.
 */
public class CertificatesJsonConverter {

    /**
     * Passed to both X500Principal calls, so EMAILADDRESS is parsed to and written from this OID.
     */
    private static final String EMAIL_OID = "1.2.840.113549.1.9.1";

    /**
     * Name attribute to JSON key, in the order of a distinguished name (most specific first).
     */
    private static final Map<String, String> FIELDS = new LinkedHashMap<String, String>();

    static {
        FIELDS.put("EMAILADDRESS", "email");
        FIELDS.put("CN", "commonName");
        FIELDS.put("OU", "organizationalUnit");
        FIELDS.put("O", "organization");
        FIELDS.put("L", "city");
        FIELDS.put("ST", "state");
        FIELDS.put("C", "country");
    }

    /**
     * Must not be null, because both converters call equals on it.
     */
    private final String activeCertName;

    public CertificatesJsonConverter(String activeCertName) {
        this.activeCertName = activeCertName;
    }

    public JSONObject certificateToJSON(String name, X509Certificate cert) throws JSONException {
        // The serial number goes out as lower-case hex, e.g. 255 as ff.
        return new JSONObject()
                .put("id", name)
                .put("type", "certificate")
                .put("active", activeCertName.equals(name))
                .put("subject", principalToJSON(cert.getSubjectX500Principal()))
                .put("issuer", principalToJSON(cert.getIssuerX500Principal()))
                .put("validFrom", DateHelper.formatISO8601(cert.getNotBefore()))
                .put("validTo", DateHelper.formatISO8601(cert.getNotAfter()))
                .put("serialNumber", cert.getSerialNumber().toString(16));
    }

    public JSONObject certificationRequestToJSON(String name, PKCS10CertificationRequest req) throws JSONException, IOException {
        // The subject is re-encoded as an X500Principal so it is read like a certificate's name.
        // Requests carry no issuer or dates.
        X500Principal subject = new X500Principal(req.getCertificationRequestInfo().getSubject().getEncoded());
        return new JSONObject()
                .put("id", name)
                .put("type", "request")
                .put("active", activeCertName.equals(name))
                .put("subject", principalToJSON(subject));
    }

    /**
     * Builds the name from the fields of params that are given.
     */
    public X500Principal getPrincipal(JSONObject params) {
        // For {"commonName":"a,b","country":"DE"} this gives CN=a\,b,C=DE. Parts follow FIELDS
        // order, missing or blank values are skipped, and each value is escaped.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> field : FIELDS.entrySet()) {
            String value = params.optString(field.getValue(), "").trim();
            if (!value.isEmpty()) {
                sb.append(sb.length() > 0 ? "," : "").append(field.getKey()).append('=').append(Rdn.escapeValue(value));
            }
        }
        return new X500Principal(sb.toString(), Collections.singletonMap("EMAILADDRESS", EMAIL_OID));
    }

    private static JSONObject principalToJSON(X500Principal principal) throws JSONException {
        JSONObject rv = new JSONObject();
        try {
            LdapName name = new LdapName(principal.getName(X500Principal.RFC2253, Collections.singletonMap(EMAIL_OID, "EMAILADDRESS")));
            for (Rdn rdn : name.getRdns()) {
                // Types outside FIELDS are dropped. A type that appears twice keeps only the value
                // put last.
                String key = FIELDS.get(rdn.getType().toUpperCase());
                if (key != null) {
                    rv.put(key, rdn.getValue().toString());
                }
            }
        } catch (InvalidNameException ex) {
            // An unparsable name surfaces as the JSONException the method declares.
            throw new JSONException(ex);
        }
        return rv;
    }
}
