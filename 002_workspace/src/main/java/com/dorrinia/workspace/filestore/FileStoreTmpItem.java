/*
 * Gathers an item's bytes in a temporary file, and on close either discards it or hands it to the
 * subclass's save. A PDF preview covering more than one page is first cut into one PNG file per
 * page, and each is saved under that page's own params. Close acts only once, and by the time it
 * ends the temporary file and any page files have been deleted, whether or not saving succeeded.
 */
package com.dorrinia.workspace.filestore;

import com.google.common.io.Closeables;
import com.google.common.io.OutputSupplier;
import com.dorrinia.workspace.filestore.params.FileItemParams;
import com.dorrinia.workspace.filestore.params.PdfFilePreviewParams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Content being written to a temporary file. Closing it after setSaveOnClose() hands the file to
 * the store; closing it otherwise (e.g. after a failed conversion) drops it, so a half-written item
 * never replaces a stored one.
 */
public abstract class FileStoreTmpItem implements Closeable, OutputSupplier<OutputStream> {

    /**
     * Compared with the start of every image in a page stream; a mismatch means the content is not
     * a sequence of PNGs.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    /**
     * Type of the closing chunk; reading it ends the current image.
     */
    private static final byte[] IEND = {'I', 'E', 'N', 'D'};

    private final FileItemParams params;
    private final File file;
    private OutputStream output;
    private boolean saveOnClose;
    /**
     * Makes a second close do nothing, so nothing is saved twice and files already deleted are not
     * touched again.
     */
    private boolean closed;

    protected FileStoreTmpItem(FileItemParams params, File file) {
        this.params = params;
        this.file = file;
    }

    /**
     * Each call starts the content anew.
     */
    @Override
    public OutputStream getOutput() throws IOException {
        // The previous stream is closed, and opening a new one truncates the file, so only what
        // was written through the last stream is kept.
        Closeables.closeQuietly(output);
        output = new FileOutputStream(file);
        return output;
    }

    public void setSaveOnClose() {
        saveOnClose = true;
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        List<File> pages = new ArrayList<File>();
        try {
            // The output is closed before save reads or moves the file. If closing fails, saving
            // is skipped, but the finally block still deletes the files.
            if (output != null) {
                output.close();
            }
            if (!saveOnClose) {
                return;
            }
            if (params instanceof PdfFilePreviewParams && ((PdfFilePreviewParams) params).getPageCount() > 1) {
                // the renderer writes the range's pages as PNGs one after another; a document
                // shorter than the range gives fewer
                PdfFilePreviewParams range = (PdfFilePreviewParams) params;
                splitPngs(pages);
                // Stops at the smaller count. E.g. pages 3 to 6 (count 4) of a 5-page document
                // give 2 PNGs, saved as pages 3 and 4; PNGs beyond the count are ignored.
                for (int i = 0; i < pages.size() && i < range.getPageCount(); i++) {
                    save(range.getPage(i), pages.get(i));
                }
            } else {
                save(params, file);
            }
        } finally {
            for (File page : pages) {
                // Page files that save moved away no longer exist here, so only the rest are
                // removed.
                page.delete();
            }
            file.delete();
        }
    }

    /**
     * Stores the content; the file may be moved away.
     */
    protected abstract void save(FileItemParams params, File content) throws IOException;

    private void splitPngs(List<File> pages) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            int first;
            // The stream may end only between images; readFully throws EOFException when it ends
            // inside one.
            while ((first = in.read()) != -1) {
                byte[] signature = new byte[PNG_SIGNATURE.length];
                signature[0] = (byte) first;
                in.readFully(signature, 1, signature.length - 1);
                if (!Arrays.equals(signature, PNG_SIGNATURE)) {
                    throw new IOException("Not a PNG stream: " + file);
                }
                File page = File.createTempFile("page", ".tmp", file.getParentFile());
                pages.add(page);
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(page)));
                try {
                    out.write(signature);
                    // chunks: length, type, data and CRC; the IEND chunk ends the image
                    byte[] type = new byte[4];
                    do {
                        int length = in.readInt();
                        in.readFully(type);
                        // The four extra bytes are the chunk's CRC, copied as read along with the
                        // data.
                        byte[] rest = new byte[length + 4];
                        in.readFully(rest);
                        // Each chunk is written back unchanged, e.g. a 13-byte IHDR chunk copies 4
                        // + 4 + 13 + 4 = 25 bytes.
                        out.writeInt(length);
                        out.write(type);
                        out.write(rest);
                    } while (!Arrays.equals(type, IEND));
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }
}
