/*
 * Receives a multipart file upload from a full administrator, saves each file part as a temporary
 * file, and answers with JSON describing what was stored. doPost sets UTF-8, wraps the exchange in
 * an APIChannel, and sends either uploadFile's result or the WorkspaceServerException it raised.
 * uploadFile checks the role, parses the request with a 10 MB per-file limit into the container's
 * temp directory, and writes each file part to a uniquely named file there. A too-large file, a
 * parse failure or a JSON failure each becomes a WorkspaceServerException with its own error code.
 */
package com.dorrinia.workspace.api.admin;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dorrinia.workspace.BaseServlet;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APIChannel;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.login.authorize.Authorizer;
import com.dorrinia.workspace.translations.NoopTranslator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves all requests, and its only field is set at construction, so no request state
 * is kept in fields.
 */
@Singleton
public class FileUploadServlet extends BaseServlet {
    private Authorizer authorizer;
    
    @Inject
    public FileUploadServlet(Authorizer authorizer) {
        this.authorizer = authorizer;
    }
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        
        // The request encoding must be set before the body is read for form parts to decode as
        // UTF-8.
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
        APIChannel channel = new APIChannel(request, response);

        try {
            JSONObject result = uploadFile(request, response);
            try {
                channel.sendResult(result, false);
            } catch (JSONException ex) {
                //internal error - shouldn't happen
            }
        } catch (WorkspaceServerException ex) {
            try {
                // Failures that uploadFile raises as WorkspaceServerException go back through the
                // same channel; IOException leaves doPost and reaches the container.
                channel.sendError(ex, false);
            } catch (JSONException e) {
                // nop
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    private JSONObject uploadFile(HttpServletRequest request, HttpServletResponse response)
            throws WorkspaceServerException, IOException {
        // The role is checked before any request data is parsed or written to disk.
        authorizer.checkAdminAuthorizationOfCurrentUser(AdminRole.FULL_ADMIN);
        JSONObject result = new JSONObject();
        try {
            // A request that is not multipart gets an empty JSON object, not an error.
            if (ServletFileUpload.isMultipartContent(request)) {
                // ServletContext.TEMPDIR is the servlet container's temporary directory for this
                // application.
                File tempdir = (File) request.getServletContext().getAttribute(ServletContext.TEMPDIR);

                //directory where apache places its files
                DiskFileItemFactory factory = new DiskFileItemFactory();
                // The parser's own spill files for large parts go to the same directory.
                factory.setRepository(tempdir);
                ServletFileUpload upload = new ServletFileUpload(factory);

                //maximum size of a single uploaded file
                //custom import file limit is 10MB.
                //The limit is checked by Apache while parsing the request data.
                //When the limitation is exceeded, an exception is thrown
                //and processing of uploaded data is terminated.
                upload.setFileSizeMax(10 * 1024 * 1024);

                //parse our multipart request
                List<FileItem> fileItems = upload.parseRequest(request);
                //we assume there's only one form item - i.e. file
                for (FileItem item: fileItems) {
                    // Form fields are skipped; each file part is saved, but each one overwrites
                    // the same "fileUpload" key, so only the last is reported.
                    if (!item.isFormField()) {
                        String fileName = item.getName();
                        if (fileName == null) {
                            fileName = "nonamefile";
                        } else {
                            // getName keeps only the last path segment, so a client name like
                            // "C:\docs\a.csv" becomes "a.csv" and the file stays in tempdir.
                            fileName = FilenameUtils.getName(fileName);
                        }
                        // createTempFile adds a unique part between prefix and suffix, giving
                        // names like "adminimport_<digits>_a.csv".
                        File tmpFile = File.createTempFile("adminimport_", "_" + fileName, tempdir);
                        // The file is removed when the JVM exits, if nothing removes it earlier.
                        tmpFile.deleteOnExit();
                        FileOutputStream fos = new FileOutputStream(tmpFile);
                        // item.get loads the whole part into memory, which the 10 MB limit bounds.
                        fos.write(item.get());
                        fos.close();

                        JSONObject fileUpload = new JSONObject();
                        // The id is the bare file name without its directory.
                        fileUpload.put("id", tmpFile.getName());
                        fileUpload.put("length", item.getSize());
                        // The client's original name is returned, not the stripped one.
                        fileUpload.put("name", item.getName());
                        result.put("fileUpload", fileUpload);
                    }
                }
            }
        } catch (FileUploadBase.FileSizeLimitExceededException ex) {
            // The details report the actual and permitted sizes in bytes.
            JSONObject details = new JSONObject();
            try {
                details
                    .put("fileSize", ex.getActualSize())
                    .put("maxSize", ex.getPermittedSize());
            } catch (JSONException jex) {
                // nop
            }
            throw new WorkspaceServerException(
                ErrorCode.FILE_TOO_BIG,
                NoopTranslator.ENGINE_TRANSLATE("File for upload is too big.",
                        "serverMessage"),
                details
            );
        } catch (FileUploadException ex) {
            // Any other parse failure is reported as an internal error.
            throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR, "File upload failed.", ex);
        } catch (JSONException ex) {
            // A JSONException here can only come from building the result object.
            throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR, "Wrong JSON parameters.", ex);
        }
        return result;
    }    
}
