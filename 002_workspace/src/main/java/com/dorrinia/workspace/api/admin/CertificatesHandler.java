/*
 * Serves the admin certificate API over files in the configured certificate directory. Each entry
 * there is a set of files sharing one base name with .crt, .key and .csr extensions, and the entry
 * with the base name active is the one in use. Every client-supplied id or upload id goes through
 * fileInDirectory, so a request can only reach a plain file name inside the certificate directory
 * or the servlet temp directory. Parsing, import and key generation are delegated to a
 * Certificates object bound to the same directory in afterSet, which must run before any API call.
 * The export methods return a download descriptor under the admin download path instead of the
 * file contents.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.certificates.Certificates;
import com.dorrinia.workspace.certificates.CertificatesJsonConverter;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.translations.NoopTranslator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PasswordException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificatesHandler extends APIHandler {
    /**
     * Reserved base name of the certificate in use: remove refuses to delete it and setActive
     * renames the chosen files to it.
     */
    private static final String ACTIVE_CERT_NAME = "active";
    private File certDir;
    private Certificates certificates;
    /**
     * Built with the same reserved name, so the converter and this handler agree on which base
     * name is active.
     */
    private final CertificatesJsonConverter certificatesJsonConverter = new CertificatesJsonConverter(ACTIVE_CERT_NAME);

    /**
     * Prefix of the url returned by the export methods, with the file name appended; for example,
     * active.key gives /admin/api/downloadcert/active.key.
     */
    private static final String DOWNLOAD_PATH = "/admin/api/downloadcert/";

    @PostConstruct
    public void afterSet() {
        // Creating the directory up front lets later listFiles and rename calls work on a fresh
        // install.
        certDir = configuration.getCertDirectory();
        if (!certDir.exists()) {
            certDir.mkdirs();
        }
        // Certificates is bound to the same directory this handler lists, deletes and renames
        // files in.
        certificates = new Certificates(certDir);
    }

    @APICall(method = "Certificates.remove", adminRole = AdminRole.FULL_ADMIN)
    public JSONObject remove(final JSONObject params) throws JSONException, WorkspaceServerException {
        // Errors are collected per id instead of thrown, so one failing id does not stop the rest.
        // Each error carries the input index of the id that caused it.
        final JSONArray IDs = params.getJSONArray("certificateIds");
        final JSONObject rv = new JSONObject();
        final JSONArray errors = new JSONArray();

        for (int i = 0; i < IDs.length(); i++) {
            // The cast means a non-string element throws ClassCastException and aborts the whole
            // call.
            final String ID = (String) IDs.get(i);
            // An id that is not a bare file name makes fileInDirectory throw. The deletions
            // already done for earlier ids stay done, and the errors collected so far are not
            // returned.
            final File certFile = fileInDirectory(getCertDir(), ID + ".crt");
            final File keyFile = fileInDirectory(getCertDir(), ID + ".key");
            final File reqFile = fileInDirectory(getCertDir(), ID + ".csr");

            // Comparing the built file name refuses the id active. For example, ids
            // ["old1","active"] delete old1's files and report NOT_PERMITTED with inputIndex 1.
            if (certFile.getName().equals(ACTIVE_CERT_NAME + ".crt")) {
                final JSONObject error = new JSONObject();
                final JSONObject messageParameters = new JSONObject();

                messageParameters.put("plurality", 1);
                messageParameters.put("positionalParameters", new JSONArray());

                error.put("code", ErrorCode.NOT_PERMITTED.getCode());
                error.put("inputIndex", i);
                error.put("message", NoopTranslator.ENGINE_TRANSLATE("Cannot delete currently used certificate.", "serverMessage"));
                error.put("messageParameters", messageParameters);
                errors.put(error);

            } else {
                // Missing files are skipped, so an id that has only a .csr deletes just that file.
                final File[] filesToDelete = {certFile, keyFile, reqFile};

                for (final File file : filesToDelete) {
                    if (file.exists()) {
                        // A failed delete records OPERATION_FAILED with the file as the %1
                        // parameter, then carries on with the remaining files.
                        if (!file.delete()) {
                            final JSONObject error = new JSONObject();
                            final JSONObject messageParameters = new JSONObject();
                            messageParameters.put("plurality", 1);
                            messageParameters.put("positionalParameters", new JSONArray().put(file));
                            error.put("code", ErrorCode.OPERATION_FAILED.getCode());
                            error.put("inputIndex", i);
                            error.put("message", NoopTranslator.ENGINE_TRANSLATE("Cannot delete file %1.", "serverMessage"));
                            error.put("messageParameters", messageParameters);
                            errors.put(error);
                        }
                    }
                    LogService.configLog(String.format("Certificate file (%s) removed", file));
                }
            }
        }
        // An empty errors array means every id was handled.
        rv.put("errors", errors);
        return rv;
    }

    @APICall(method = "Certificates.get", adminRole = AdminRole.AUDITOR)
    public JSONObject getMethod(final JSONObject params) throws JSONException, WorkspaceServerException {
        // Builds one list that holds the certificates and the pending requests found on disk.
        JSONArray listJSON = new JSONArray();
        FilenameFilter filter = new RegexFileFilter(".*\\.crt");
        // listFiles returns null when the directory cannot be read, and then this part adds
        // nothing.
        File[] certFiles = getCertDir().listFiles(filter);

        if (certFiles != null) {
            for (File certFile : certFiles) {
                try {
                    // Any .crt file that fails to load, or is not an X509Certificate, aborts the
                    // whole listing with that file named. It is not skipped.
                    X509Certificate certificate = (X509Certificate) certificates.loadCertObject(certFile, null);
                    // The file name without its extension becomes the entry id; for example,
                    // active.crt gives the id active.
                    JSONObject certJSON = certificatesJsonConverter.certificateToJSON(FilenameUtils.getBaseName(certFile.getName()), certificate);
                    listJSON.put(certJSON);
                } catch (IOException ex) {
                    throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Cannot load certificate file: %1", "serverMessage"), ex, new Object[] {certFile});
                } catch (ClassCastException ex) {
                    throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Invalid format of certificate file: %1", "serverMessage"), ex, new Object[] {certFile});
                }
            }
        }

        filter = new RegexFileFilter(".*\\.csr");
        File[] reqFiles = getCertDir().listFiles(filter);

        if (reqFiles != null) {
            for (File reqFile : reqFiles) {
                String baseName = FilenameUtils.getBaseName(reqFile.getName());
                File certFile = new File(reqFile.getParent(), baseName + ".crt");
                // A request whose base name already has a .crt file is left out, so a signed entry
                // appears only once, as a certificate.
                if (!certFile.exists()) {
                    try {
                        PKCS10CertificationRequest certRequest = (PKCS10CertificationRequest) certificates.loadCertObject(reqFile, null);
                        JSONObject reqJSON = certificatesJsonConverter.certificationRequestToJSON(baseName, certRequest);
                        listJSON.put(reqJSON);
                    } catch (IOException ex) {
                        throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Cannot load certificate request file: %1", "serverMessage"), ex, new Object[] {reqFile});
                    } catch (ClassCastException ex) {
                        throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Invalid format of certificate request file: %1", "serverMessage"), ex, new Object[] {reqFile});
                    }
                }
            }
        }

        JSONObject rv = new JSONObject();
        rv.put("certificates", listJSON);
        // totalItems counts the certificates plus the requests that have no matching certificate.
        rv.put("totalItems", listJSON.length());
        return rv;
    }

    @APICall(method = "Certificates.importCertificate", adminRole = AdminRole.FULL_ADMIN)
    public void importCertificate(final JSONObject params) throws JSONException, WorkspaceServerException {
        // The uploaded file sits in the servlet container's temp directory under the name given by
        // fileId.
        File tempdir = (File) apiChannel.getSession().getServletContext().getAttribute("javax.servlet.context.tempdir");
        String fileId = params.getString("fileId");
        File tmpCertFile = fileInDirectory(tempdir, fileId);
        String keyName = params.getString("id");
        // Called only for its check: an id that is not a plain file name is rejected before
        // anything is imported.
        fileInDirectory(getCertDir(), keyName + ".key");
        String password = params.getString("password");
        try {
            X509Certificate importedCertificate = certificates.importCertificate(keyName, tmpCertFile, password);
            LogService.configLog(String.format("New certificate was imported: %s", importedCertificate.getSubjectX500Principal()));
        } catch (IOException ex) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Failed to import certificate: %1", "serverMessage"), ex, new Object[] {ex.getMessage()});
        } catch (ClassCastException ex) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Invalid format of certificate file.", "serverMessage"), ex, new Object[] {});
        } catch (KeyException ke) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Unknown private key format.", "serverMessage"));
        } catch (CertificateException ce) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Invalid format of certificate file.", "serverMessage"));
        } catch (GeneralSecurityException gse) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("The private key and the certificate do not match.", "serverMessage"));
        } finally {
            // The upload is removed whether the import succeeds or fails.
            tmpCertFile.delete();
        }
    }

    @APICall(method = "Certificates.importPrivateKey", adminRole = AdminRole.FULL_ADMIN)
    public JSONObject importPrivateKey(final JSONObject params) throws JSONException, WorkspaceServerException {
        JSONObject rv = new JSONObject();
        String fileId = params.getString("fileId");
        File tempdir = (File) apiChannel.getSession().getServletContext().getAttribute("javax.servlet.context.tempdir");
        File tmpKeyFile = fileInDirectory(tempdir, fileId);
        File keyFile = null;
        try {
            // A fresh base name keeps the uploaded key from overwriting an existing entry.
            String keyName = certificates.findNextAvailableFilename();
            keyFile = new File(getCertDir(), keyName + ".key");
            // The key is copied into the certificate directory before parsing, so it is loaded
            // from its final place.
            FileUtils.copyFile(tmpKeyFile, keyFile);

            // an encrypted key cannot be loaded without its password
            boolean needPassword = false;
            try {
                // Loading with a null password and getting a PasswordException marks the key as
                // encrypted. Other IOExceptions reach the outer catch, which deletes the copied
                // key.
                certificates.loadCertObject(keyFile, null);
            } catch (PasswordException e) {
                needPassword = true;
            }
            rv.put("needPassword", needPassword);
            // The new base name is returned as the entry's id for later calls.
            rv.put("id", keyName);
        } catch (IOException ex) {
            // keyFile is still null if choosing a name failed, and then there is nothing to
            // delete.
            if (keyFile != null) {
                keyFile.delete();
            }
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Failed to import the private key.", "serverMessage"), ex, new Object[] {});
        } finally {
            // The temp upload is removed in every case.
            tmpKeyFile.delete();
        }

        return rv;
    }

    @APICall(method = "Certificates.exportPrivateKey", adminRole = AdminRole.FULL_ADMIN)
    public JSONObject exportPrivateKey(final JSONObject params) throws JSONException, WorkspaceServerException {
        // The .key suffix is added before validation; for example, id server gives server.key.
        String keyName = params.getString("id") + ".key";
        File keyFile = fileInDirectory(getCertDir(), keyName);
        if (keyFile != null && keyFile.exists()) {
            JSONObject fileDownload = new JSONObject();
            // Only a url, name and length are returned; the bytes are fetched through the download
            // path.
            fileDownload.put("url", DOWNLOAD_PATH + keyFile.getName());
            fileDownload.put("name", keyFile.getName());
            fileDownload.put("length", keyFile.length());

            JSONObject rv = new JSONObject();
            rv.put("fileDownload", fileDownload);
            LogService.configLog(String.format("A private key file (%s) was exported", keyName));
            return rv;
        }
        throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Private key file %1 was not found.", "serverMessage"), keyFile.getAbsolutePath());
    }

    @APICall(method = "Certificates.exportCertificate", adminRole = AdminRole.AUDITOR)
    public JSONObject exportCertificate(final JSONObject params) throws JSONException, WorkspaceServerException {
        String certId = params.getString("id");
        File exportFile = fileInDirectory(getCertDir(), certId + ".crt");
        // Falls back to the request file when no certificate exists, so a pending request can be
        // exported as well. If neither file exists, the error names the .csr path.
        if (!exportFile.exists()) {
            exportFile = fileInDirectory(getCertDir(), certId + ".csr");
        }
        if (!exportFile.exists()) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Certificate file %1 was not found.", "serverMessage"), exportFile.getAbsolutePath());
        }
        JSONObject fileDownload = new JSONObject();
        fileDownload.put("url", DOWNLOAD_PATH + exportFile.getName());
        fileDownload.put("name", exportFile.getName());
        fileDownload.put("length", exportFile.length());

        JSONObject rv = new JSONObject();
        rv.put("fileDownload", fileDownload);
        LogService.configLog(String.format("A certificate file (%s) was exported", exportFile.getName()));

        return rv;
    }

    @APICall(method = "Certificates.toSource", adminRole = AdminRole.AUDITOR)
    public JSONObject toSourceMethod(final JSONObject params) throws JSONException, WorkspaceServerException {
        String certId = params.getString("id");
        try {
            File certFile = fileInDirectory(getCertDir(), certId + ".crt");
            // Uses the same .crt-then-.csr fallback as exportCertificate. If neither file exists,
            // FileInputStream throws FileNotFoundException, which is reported as a read failure.
            if (!certFile.exists()) {
                certFile = fileInDirectory(getCertDir(), certId + ".csr");
            }
            InputStream certStream = new FileInputStream(certFile);
            JSONObject rv = new JSONObject();
            // IOUtils.toString without a charset decodes the file with the platform default
            // charset.
            rv.put("source", IOUtils.toString(certStream));
            certStream.close();
            return rv;
        } catch (IOException ex) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Failed to read certificate file.", "serverMessage"), ex, new Object[] {});
        }
    }

    @APICall(method = "Certificates.setActive", adminRole = AdminRole.FULL_ADMIN)
    public void setActive(final JSONObject params) throws JSONException, WorkspaceServerException {
        String certId = params.getString("id");
        File target = fileInDirectory(getCertDir(), certId + ".crt");

        if (!target.exists()) {
            throw new InvalidParametersException("File " + target + " was not found.");
        }
        // The chosen certificate is already active, so there is nothing to rename.
        if (target.getName().equals(ACTIVE_CERT_NAME + ".crt")) {
            return;
        }

        try {
            // One free base name is used for all three extensions, so the old active set stays
            // together under that name.
            String newName = certificates.findNextAvailableFilename();
            String[] extensions = {".crt", ".key", ".csr"};
            // move the current active files aside, then rename the chosen ones to active
            for (String extension : extensions) {
                File currentActive = new File(getCertDir(), ACTIVE_CERT_NAME + extension);
                File candidate = fileInDirectory(getCertDir(), certId + extension);
                File newFile = new File(getCertDir(), newName + extension);
                // Each extension is swapped on its own, in the order crt, key, csr. A failed
                // rename throws after the earlier extensions have already been moved.
                if (currentActive.exists()) {
                    if (!currentActive.renameTo(newFile)) {
                        throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Failed to set the certificate as active: %1", "serverMessage"), String.format("Cannot rename %s to %s", currentActive, newFile));
                    }
                }

                // If the candidate has no file for this extension, the active slot stays empty,
                // because the old file was already moved aside.
                if (candidate.exists()) {
                    if (!candidate.renameTo(currentActive)) {
                        throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Failed to set the certificate as active: %1", "serverMessage"), String.format("Cannot rename %s to %s", candidate, currentActive));
                    }
                }
            }
            LogService.configLog(String.format("Certificate (%s) set as active", target.getName()));
        } catch (IOException ex) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Failed to set the certificate as active: %1", "serverMessage"), ex, new Object[] {ex.getMessage()});
        }
    }

    @APICall(method = "Certificates.generateRequest", adminRole = AdminRole.FULL_ADMIN)
    public JSONObject generateRequest(final JSONObject params) throws JSONException, WorkspaceServerException {
        JSONObject rv = new JSONObject();
        try {
            // The subject is built from params. The returned base name is the new entry's id, and
            // getMethod lists it as a request until a .crt with that name exists.
            String reqBasename = certificates.generateRequest(certificatesJsonConverter.getPrincipal(params));
            rv.put("id", reqBasename);
            LogService.configLog(String.format("New certificate request generated: %s ", params));
            return rv;
        } catch (IOException ex) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Failed to save certificate file.", "serverMessage"), ex, new Object[] {});
        } catch (GeneralSecurityException ex) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Failed to generate certificate request.", "serverMessage"), ex, new Object[] {});
        }
    }

    @APICall(method = "Certificates.generate", adminRole = AdminRole.FULL_ADMIN)
    public JSONObject generate(final JSONObject params) throws JSONException, WorkspaceServerException {
        JSONObject rv = new JSONObject();
        try {
            // valid is a whole number of years; getInt throws JSONException when it is missing or
            // cannot be read as a number.
            int validYears = params.getInt("valid");
            String certBasename = certificates.generateCertificate(certificatesJsonConverter.getPrincipal(params), validYears);
            rv.put("id", certBasename);
            LogService.configLog(String.format("New certificate generated: %s", params));
            return rv;
        } catch (GeneralSecurityException ex) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Failed to generate certificate.", "serverMessage"), ex, new Object[] {});
        } catch (IOException ex) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Failed to save certificate file.", "serverMessage"), ex, new Object[] {});
        }
    }

    public File getCertDir() {
        return certDir;
    }

    private static File fileInDirectory(File dir, String name) throws WorkspaceServerException {
        // Accepts only a bare name: File.getName drops any directory part, so a name containing a
        // separator fails the equality. For example, "../x.key" yields "x.key" and is rejected, as
        // are "", "." and "..".
        if (name.isEmpty() || !new File(name).getName().equals(name) || name.equals(".") || name.equals("..")) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Invalid file name: %1", "serverMessage"), name);
        }
        return new File(dir, name);
    }
}
