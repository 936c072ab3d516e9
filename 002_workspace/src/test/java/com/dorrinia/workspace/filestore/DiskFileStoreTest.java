/*
 * Exercises DiskFileStore on a temporary directory. It covers direct puts from a stream, temporary
 * items that are committed or dropped on close, tenant separation, deletes, and previews of page
 * ranges. Results are checked both through get and getInfo and by looking at the files on disk, so
 * the directory layout is part of what is tested. The write and read helpers wrap the
 * temporary-item steps: getOutput, an optional setSaveOnClose, then close.
 */
package com.dorrinia.workspace.filestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.io.ByteStreams;
import com.dorrinia.workspace.filestore.params.DeleteParams;
import com.dorrinia.workspace.filestore.params.FileItemParams;
import com.dorrinia.workspace.filestore.params.FileParams;
import com.dorrinia.workspace.filestore.params.HtmlPreviewParams;
import com.dorrinia.workspace.filestore.params.ImagePreviewParams;
import com.dorrinia.workspace.filestore.params.OnPremiseUserPictureParams;
import com.dorrinia.workspace.filestore.params.PdfFilePreviewParams;
import com.dorrinia.workspace.filestore.params.TikaParams;
import com.dorrinia.workspace.filestore.params.UserPictureParams;
import com.dorrinia.workspace.filestore.stats.NoopStatsCollector;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskFileStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dataDir;
    private DiskFileStore store;

    @Before
    public void setUp() {
        dataDir = tmp.getRoot();
        // NoopStatsCollector keeps statistics out of the test.
        store = new DiskFileStore(dataDir, new NoopStatsCollector());
    }

    @Test
    public void storesFileWhereBackupReadsItAndReadsItBack() throws IOException {
        byte[] content = "file content".getBytes("UTF-8");
        // A null tenant uses the layout without a tenant directory. withLength declares the
        // content length up front.
        store.put(null, new FileParams(1234).withLength(content.length), new ByteArrayInputStream(content));

        // Id 1234 is stored in subdirectory 34, and in the tenant test id 1 is stored in
        // subdirectory 1, so this path pins the layout that backups rely on.
        assertArrayEquals(content, org.apache.commons.io.FileUtils.readFileToByteArray(new File(dataDir, "files/34/1234")));
        FileStoreItem item = store.get(null, new FileParams(1234));
        assertTrue(item.exists());
        assertEquals(content.length, item.getContentLength());
        assertArrayEquals(content, ByteStreams.toByteArray(item.getContent()));
        // An id that was never stored reports that it does not exist instead of throwing.
        assertFalse(store.getInfo(null, new FileParams(1235)).exists());
    }

    @Test
    public void keepsEachTenantsItemsApart() throws IOException {
        store.put("ws_a", new FileParams(1), new ByteArrayInputStream("a".getBytes("UTF-8")));
        store.put("ws_b", new FileParams(1), new ByteArrayInputStream("b".getBytes("UTF-8")));

        assertArrayEquals("a".getBytes("UTF-8"), ByteStreams.toByteArray(store.get("ws_a", new FileParams(1)).getContent()));
        assertTrue(new File(dataDir, "ws_b/files/1/1").isFile());
        // The same id under the null tenant does not see either tenant's item.
        assertFalse(store.getInfo(null, new FileParams(1)).exists());
    }

    @Test
    public void tmpItemReplacesStoredItemOnlyWhenSaved() throws IOException {
        write(new TikaParams(7), "first", true);
        // Closed without setSaveOnClose, so the content is discarded and the stored "first" stays.
        write(new TikaParams(7), "dropped", false);
        assertEquals("first", read(new TikaParams(7)));

        // A saved temporary item replaces the existing content.
        write(new TikaParams(7), "second", true);
        assertEquals("second", read(new TikaParams(7)));
        // no temporary files left beside it
        assertArrayEquals(new String[] {"7"}, new File(dataDir, "tika/7").list());
    }

    @Test
    public void deleteTellsWhetherTheItemIsGone() throws IOException {
        write(new FileParams(5), "x", true);

        // True once the item has been removed.
        assertTrue(store.delete(null, new FileParams(5)));
        assertFalse(store.get(null, new FileParams(5)).exists());
        // absent already: the forwarding store goes on to the external store only on true
        assertTrue(store.delete(null, new FileParams(5)));
    }

    @Test
    public void deleteAllRemovesOneFilesPreviewsOnly() throws IOException {
        // The image preview carries its format and size, yet it is still keyed by file 5 like the
        // HTML preview.
        write(new ImagePreviewParams(5, "jpg", 100, 50), "img", true);
        write(new HtmlPreviewParams(5), "html", true);
        write(new HtmlPreviewParams(105), "other", true);

        // Removes every preview kind of file 5. File 105 is a different id, so its preview must
        // survive.
        assertTrue(store.deleteAll(null, new DeleteParams(FileItemParams.ItemType.PREVIEW, 5)));

        assertFalse(store.get(null, new ImagePreviewParams(5, "jpg", 100, 50)).exists());
        assertFalse(store.get(null, new HtmlPreviewParams(5)).exists());
        assertTrue(store.get(null, new HtmlPreviewParams(105)).exists());
    }

    @Test
    public void renderedPageRangeIsStoredPageByPage() throws IOException {
        // The rendered range is pages 3 to 5 of file 9. The output is written as one stream and
        // the store splits it into pages.
        FileStoreTmpItem tmpItem = store.put(null, new PdfFilePreviewParams(9, 3, 5, 0, 0, 96));
        OutputStream out = tmpItem.getOutput();
        // the document has only pages 3 and 4
        out.write(png(10));
        out.write(png(20));
        tmpItem.setSaveOnClose();
        tmpItem.close();

        FileStoreItem page4 = store.get(null, new PdfFilePreviewParams(9, 4, 4, 0, 0, 96));
        // Page 4 is the second image written, so it must be the one 20 pixels wide.
        assertEquals(20, ImageIO.read(page4.getContent().getInput()).getWidth());
        assertEquals("image/png", page4.getContentType());
        // The full range reports that it exists even though page 5 was never written, while page 5
        // on its own does not exist.
        assertTrue(store.getInfo(null, new PdfFilePreviewParams(9, 3, 5, 0, 0, 96)).exists());
        assertFalse(store.getInfo(null, new PdfFilePreviewParams(9, 5, 5, 0, 0, 96)).exists());
    }

    @Test
    public void userPictureOriginalKeepsItsType() throws IOException {
        byte[] picture = png(30);
        // The picture's type is given at put time.
        store.put(null, new OnPremiseUserPictureParams(3, "png").withLength(picture.length), new ByteArrayInputStream(picture));

        // Read back in ORIGINAL format, the content type comes from the type given at put.
        FileStoreItem original = store.get(null, new OnPremiseUserPictureParams(3, UserPictureParams.Format.ORIGINAL));
        assertEquals("image/png", original.getContentType());
    }

    /**
     * Writes through a temporary item. close runs in finally so the item is always released, and
     * it commits the content only when save set setSaveOnClose.
     */
    private void write(FileItemParams params, String content, boolean save) throws IOException {
        FileStoreTmpItem tmpItem = store.put(null, params);
        try {
            tmpItem.getOutput().write(content.getBytes("UTF-8"));
            if (save) {
                tmpItem.setSaveOnClose();
            }
        } finally {
            tmpItem.close();
        }
    }

    /**
     * Reads the whole content as UTF-8 and closes the stream even if reading fails.
     */
    private String read(FileItemParams params) throws IOException {
        FileStoreItem item = store.get(null, params);
        InputStream in = item.getContent().getInput();
        try {
            return new String(ByteStreams.toByteArray(in), "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Encodes a blank RGB image that is 5 pixels high, using the width as a marker that survives
     * storage.
     */
    private static byte[] png(int width) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, 5, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
