/*
 * Turns an incoming client HTTP request into the method name, JSON parameters and uploaded files
 * of an API call. parseParams chooses a body parser by Content-Type and then lays query or form
 * parameters over the result. A multipart body is split into form fields and files. A raw upload
 * body becomes a single file item, and any other non-form body is read as a JSON envelope holding
 * "method" and "params". Uploaded files go through a hashing disk item factory into the servlet
 * container's temp directory, and CloudAPIScope reads CLOUD_EXTENSIONS from here.
 */
package com.dorrinia.workspace.api.client;

import com.google.inject.Singleton;
import com.dorrinia.workspace.CommonActionException;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICallParams;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.api.APIServlet;
import com.dorrinia.workspace.api.client.legacy.LegacyFileHandler;
import com.dorrinia.workspace.api.client.legacy.LegacyItemHandler;
import com.dorrinia.workspace.api.client.legacy.LegacyMembersHandler;
import com.dorrinia.workspace.api.client.legacy.LegacyUserHandler;
import com.dorrinia.workspace.fileupload.DiskHashFileItemFactory;
import com.dorrinia.workspace.fileupload.HashFileItem;
import com.dorrinia.workspace.fileupload.HashFileUpload;
import com.dorrinia.workspace.fileupload.UploadCanceledException;
import com.dorrinia.workspace.logs.LogService;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class ClientAPIServlet extends APIServlet {

    /**
     * Handler classes for the client API, with the current handlers first and the legacy handlers
     * after them; the raw Class array is assigned to Class<APIHandler>[] unchecked.
     */
    public static Class<APIHandler>[] HANDLERS = new Class[] {
        UserHandler.class,
        ItemHandler.class,
        MembersHandler.class,
        FileHandler.class,
        ActivityHandler.class,
        EmailHandler.class,
        SearchHandler.class,
        SettingsHandler.class,
        ItemHistoryHandler.class,
        InstrumentationHandler.class,
        UserPictureHandler.class,
        ImportExportHandler.class,
        VersionHandler.class,

        LegacyFileHandler.class,
        LegacyItemHandler.class,
        LegacyMembersHandler.class,
        LegacyUserHandler.class
    };

    /**
     * Handlers added in the cloud deployment.
     */
    public static Class<APIHandler>[] CLOUD_EXTENSIONS = new Class[] {
        InvitationHandler.class
    };

    /**
     * Guice supplies the scope, which is passed unchanged to the base servlet.
     */
    @Inject
    public ClientAPIServlet(ClientAPIScope scope) {
        super(scope);
    }

    /**
     * Request parameters are applied after the body, so a query-string method, apiVersion or param
     * replaces the same key taken from the body, and only the first value of a repeated parameter
     * is used. For example, a JSON body with method "A" posted to "?method=B" yields method "B".
     * Any failure other than CommonActionException becomes a generic InvalidParametersException,
     * and its cause is dropped.
     */
    @Override
    protected APICallParams parseParams(HttpServletRequest request) throws WorkspaceServerException {
        try {
            int apiVersion = 0;
            String methodName = null;
            JSONObject methodParams = new JSONObject();
            // Stays null for JSON and form-encoded requests; an upload that carried no files, or
            // was canceled, leaves an empty map instead.
            Map<String, HashFileItem> methodFiles = null;

            String contentType = request.getContentType();
            if (contentType != null) {
                // Only the exact type is accepted, optionally followed by ";" and parameters;
                // matching is case-sensitive, so "Multipart/Form-Data" falls through to the JSON
                // branch.
                if (contentType.matches("^multipart/form-data(;.*)?$")) {
                    methodFiles = new HashMap<String, HashFileItem>();
                    processMultipart(request, methodParams, methodFiles);
                } else if (contentType.matches("^application/k-upload(;.*)?$")) {
                    methodFiles = new HashMap<String, HashFileItem>();
                    processKUpload(request, methodFiles);
                } else if (!contentType.matches("^application/x-www-form-urlencoded(;.*)?$")) {
                    final JSONObject requestJson = new JSONObject(IOUtils.toString(request.getReader()));
                    HttpUtils.setJSONRequestId(request, requestJson);
                    apiVersion = requestJson.optInt("apiVersion", 0);
                    // getString throws when "method" is absent, and the outer catch turns that
                    // into InvalidParametersException.
                    methodName = requestJson.getString("method");
                    // An explicit "params": null keeps the empty object rather than failing.
                    if (!requestJson.isNull("params")) {
                        methodParams = requestJson.getJSONObject("params");
                    }
                }
            } else if (request.getContentLength() > 0) {
                throw new CommonActionException(ErrorCode.INVALID_CALL, "Missing Content-Type header although POST body is not empty");
            }

            @SuppressWarnings("unchecked")
            final Map<String, String[]> parameterMap = request.getParameterMap();
            for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
                final String key = entry.getKey();
                final String[] values = entry.getValue();
                if (values.length > 0) {
                    if (key.equals("method")) {
                        methodName = values[0];
                    } else if (key.equals("apiVersion")) {
                        // A non-numeric value leaves apiVersion as it was, either 0 or the value
                        // from the JSON body.
                        try {
                            apiVersion = Integer.parseInt(values[0]);
                        } catch (NumberFormatException ignored) {
                            // silently ignored
                        }
                    } else {
                        methodParams.put(key, values[0]);
                    }
                }
            }

            return new APICallParams(methodName, methodParams, methodFiles);
        } catch (CommonActionException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new InvalidParametersException("Error while parsing request");
        }
    }

    /**
     * Fills both maps in place. Files are keyed by field name, so a repeated field name keeps only
     * the last item. A canceled upload is only logged, and the call goes on with whatever the maps
     * already held.
     */
    private void processMultipart(HttpServletRequest request, JSONObject methodParams, Map<String, HashFileItem> methodFiles) throws JSONException, CommonActionException, IOException {
        try {
            HashFileUpload upload = new HashFileUpload(prepareDiskItemFactory());
            upload.setSizeMax(-1); // do not limit file size
            @SuppressWarnings("unchecked")
            List<HashFileItem> fileItems = upload.parseRequest(new ServletRequestContext(request));
            for (HashFileItem item : fileItems) {
                if (item.isFormField()) {
                    final String fieldName = item.getFieldName();
                    // Form values are always decoded as UTF-8, whatever charset the request
                    // declares.
                    String fieldValue = item.getString("utf-8");
                    if ("filename".equals(fieldName)) {
                        // NFC turns decomposed text such as "e" plus a combining accent into the
                        // single composed character, so equal names compare equal.
                        fieldValue = Normalizer.normalize(fieldValue, Normalizer.Form.NFC);
                    }
                    // The X-Token field is stored as a request attribute and is kept out of the
                    // handler's parameters.
                    if (fieldName.equals("X-Token")) {
                        request.setAttribute(fieldName, fieldValue);
                    } else {
                        methodParams.put(fieldName, fieldValue);
                    }
                } else {
                    methodFiles.put(item.getFieldName(), item);
                }
            }
        } catch (UploadCanceledException uce) {
            // Upload canceled by user. It is not an exception.
            LogService.mainLogger().debug("Upload canceled");
        } catch (FileUploadException ex) {
            throw new CommonActionException(ErrorCode.INTERNAL_ERROR, ex.getMessage(), ex);
        }
    }

    /**
     * The whole request body is the file, and its metadata arrives as query parameters: filename,
     * length, parentId and itemId. success is set only after the item is in the map, so the
     * finally block disposes just a half-written item from a failed or canceled upload.
     */
    private void processKUpload(HttpServletRequest request, Map<String, HashFileItem> methodFiles) throws IOException {
        String filename = request.getParameter("filename");
        HashFileItem item = null;
        boolean success = false;
        try {
            // copy certain parameters to request attributes
            @SuppressWarnings("unchecked")
            final Enumeration<String> parameterNames = request.getParameterNames();
            while (parameterNames.hasMoreElements()) {
                final String parameterName = parameterNames.nextElement();
                // Only these two parameters are copied to request attributes; the others are read
                // by parseParams through getParameterMap.
                if ((parameterName.equals("parentId") || parameterName.equals("itemId"))) {
                    request.setAttribute(parameterName, request.getParameter(parameterName));
                }
            }

            filename = Normalizer.normalize(filename, Normalizer.Form.NFC);
            // A missing or unparseable "length" leaves -1, which is passed to copyAndComputeHash
            // as the expected length.
            long expectedLength = -1;
            try {
                expectedLength = Long.parseLong(request.getParameter("length"));
            } catch (Exception e) {
                // ignore this error
            }
            // The item's field name is "file", so the single upload is stored under that key.
            item = (HashFileItem) prepareDiskItemFactory().createItem("file", "", false, filename);
            String hash = HashFileItem.copyAndComputeHash(request.getInputStream(), item.getOutputStream(), expectedLength);
            item.setHash(hash);
            methodFiles.put(item.getFieldName(), item);
            success = true;
        } catch (UploadCanceledException uce) {
            // Upload canceled by user. It is not an exception.
            LogService.mainLogger().debug("Upload canceled: {}", filename);
            return;
        } finally {
            if (!success && item != null) {
                HashFileItem.dispose(item);
            }
        }
    }

    /**
     * Each call builds a new factory. Its repository is the temp directory the servlet container
     * publishes under the standard context attribute.
     */
    private DiskFileItemFactory prepareDiskItemFactory() {
        DiskFileItemFactory factory = new DiskHashFileItemFactory();
        // Set factory constraints
        File tempdir = (File) getServletContext().getAttribute("javax.servlet.context.tempdir");
        factory.setRepository(tempdir);
        return factory;
    }
}
