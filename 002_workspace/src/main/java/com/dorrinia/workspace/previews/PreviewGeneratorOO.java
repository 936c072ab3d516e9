/*
 * Turns a stored office file into a PDF preview through JODConverter's socket connection to a
 * conversion process. generatePreview opens a fresh connection on each call. It picks the input
 * format from the file name's extension and the PDF output format, both from the shared
 * ExtendedDocumentFormatRegistry. It then streams the tenant's stored content through the
 * converter into a temporary file-store item. The finally block closes the input, the temporary
 * item and the connection in that order, whether or not conversion succeeded.
 */
package com.dorrinia.workspace.previews;

import com.artofsolving.jodconverter.DefaultDocumentFormatRegistry;
import com.artofsolving.jodconverter.DocumentConverter;
import com.artofsolving.jodconverter.DocumentFormat;
import com.artofsolving.jodconverter.openoffice.connection.OpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.connection.SocketOpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.converter.OpenOfficeDocumentConverter;
import com.google.common.io.Closeables;
import com.dorrinia.workspace.ItemFile;
import com.dorrinia.workspace.filestore.FileStore;
import com.dorrinia.workspace.filestore.FileStoreTmpItem;
import com.dorrinia.workspace.filestore.params.DocumentPreviewParams;
import com.dorrinia.workspace.filestore.params.FileParams;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.multitenancy.TenantStorage;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FilenameUtils;

@Singleton
public class PreviewGeneratorOO {

    /**
     * Port of the conversion process; the one-argument connection constructor uses the library's
     * default host.
     */
    private final static int OO_SERVER_PORT = 4063;

    /**
     * Built once when the class loads and shared by all calls; this class only reads from it.
     */
    private final static DefaultDocumentFormatRegistry DEFAULT_DOCUMENT_FORMAT_REGISTRY = new ExtendedDocumentFormatRegistry();

    private final FileStore fileStore;
    private final TenantStorage tenantStorage;

    @Inject
    public PreviewGeneratorOO(final FileStore fileStore, final TenantStorage tenantStorage) {
        this.fileStore = fileStore;
        this.tenantStorage = tenantStorage;
    }

    public void generatePreview(ItemFile itemFile) throws IOException {
        OpenOfficeConnection connection = null;
        FileStoreTmpItem tmpFileItem = null;
        InputStream inputStream = null;
        try {
            connection = new SocketOpenOfficeConnection(OO_SERVER_PORT);
            connection.connect();
            DocumentConverter converter = new OpenOfficeDocumentConverter(connection, DEFAULT_DOCUMENT_FORMAT_REGISTRY);
            // The lookup uses only the extension: "report.docx" gives "docx", which resolves to
            // the format added in ExtendedDocumentFormatRegistry. A name without a dot gives an
            // empty extension.
            DocumentFormat inputFormat = DEFAULT_DOCUMENT_FORMAT_REGISTRY.getFormatByFileExtension(FilenameUtils.getExtension(itemFile.getName()));
            DocumentFormat outputFormat = DEFAULT_DOCUMENT_FORMAT_REGISTRY.getFormatByFileExtension("pdf");
            // The read and the write both use the current tenant's file-store id, so the preview
            // is stored under the same tenant as its source.
            String tenantId = this.tenantStorage.getCurrent().getFileStoreId();
            inputStream = fileStore.get(tenantId, new FileParams(itemFile.getFileDataId())).getContent().getInput();
            // The preview item is keyed through DocumentPreviewParams by the same file data id as
            // the source.
            tmpFileItem = fileStore.put(tenantId, new DocumentPreviewParams(itemFile.getFileDataId()));
            converter.convert(inputStream, inputFormat, tmpFileItem.getOutput(), outputFormat);
            // the converted file is saved when tmpFileItem is closed
            tmpFileItem.setSaveOnClose();
        } finally {
            Closeables.closeQuietly(inputStream);
            // Closed after the input stream. setSaveOnClose is reached only when convert returns,
            // so after a conversion failure the item is closed without that flag.
            Closeables.closeQuietly(tmpFileItem);
            if (connection != null) {
                boolean wasConnected = false;
                try {
                    if (connection.isConnected()) {
                        // Set before disconnect, so an exception from disconnect itself is logged
                        // while one from isConnected is not.
                        wasConnected = true;
                        connection.disconnect();
                    }
                } catch (Exception ex) {
                    //If connection was not connected exception is normal. Log it only if it happened for different reason.
                    if (wasConnected) {
                        LogService.mainLogger().warn("Couldn't close OO Converter connection", ex);
                    }
                }

            }
        }
    }
}
