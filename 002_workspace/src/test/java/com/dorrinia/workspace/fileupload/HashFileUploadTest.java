/*
 * Parses hand-built multipart/form-data bodies through HashFileUpload, with a
 * DiskHashFileItemFactory that keeps its files in a temporary folder. The request is a dynamic
 * proxy of HttpServletRequest that answers only the content type, the length and the input stream,
 * wrapped in the commons-fileupload ServletRequestContext. The tests cover a form field followed
 * by a file part carrying a hash, a small file that ends up on disk, and a body cut off inside a
 * part.
 */
package com.dorrinia.workspace.fileupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HashFileUploadTest {

    /**
     * Every delimiter in the bodies is "--" plus this value, and the closing one adds a trailing
     * "--".
     */
    private static final String BOUNDARY = "XyZ";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void uploadCarriesSha1OfItsContent() throws Exception {
        // Multipart requires CRLF line ends, and a blank line separates a part's headers from its
        // content.
        String body = "--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"filename\"\r\n\r\n"
                + "a.txt\r\n"
                + "--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n"
                + "hello world\r\n"
                + "--" + BOUNDARY + "--\r\n";

        List<HashFileItem> items = newUpload().parseRequest(request(body));

        // Parts come back in body order: the form field, then the file.
        assertEquals(2, items.size());
        assertTrue(items.get(0).isFormField());
        HashFileItem file = items.get(1);
        assertFalse(file.isFormField());
        // The CRLF before the next delimiter belongs to the delimiter, not to the content.
        assertEquals("hello world", file.getString("utf-8"));
        // A 40-digit hex value, the length of a SHA-1 digest, computed over the part's content.
        assertEquals("2aae6c35c94fcfb415dbe95f408b9ce91ee846ed", file.getHash());
    }

    @Test
    public void aSmallUploadedFileIsOnDiskForItsHandler() throws Exception {
        // This part has no Content-Type header.
        String body = "--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"a.zip\"\r\n\r\n"
                + "tiny\r\n"
                + "--" + BOUNDARY + "--\r\n";

        HashFileItem file = newUpload().parseRequest(request(body)).get(0);

        // The store file exists even for a four-byte part, so small items are not kept in memory
        // only.
        assertTrue(file.getStoreLocation().isFile());
    }

    @Test(expected = UploadCanceledException.class)
    public void requestEndingWithinAPartIsACancel() throws Exception {
        // The body stops in the middle of the content, with no closing delimiter.
        String body = "--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\n"
                + "hello wo";

        newUpload().parseRequest(request(body));
    }

    private HashFileUpload newUpload() {
        DiskHashFileItemFactory factory = new DiskHashFileItemFactory();
        // The folder where the factory writes item files; TemporaryFolder removes them after the
        // test.
        factory.setRepository(tmp.getRoot());
        return new HashFileUpload(factory);
    }

    private static ServletRequestContext request(String body) throws IOException {
        final byte[] bytes = body.getBytes("UTF-8");
        final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        final ServletInputStream servletIn = new ServletInputStream() {
            // These read methods delegate to the array stream, whose reads declare no IOException.
            public int read() {
                return in.read();
            }

            public int read(byte[] b, int off, int len) {
                return in.read(b, off, len);
            }

            // Reports finished once every byte has been read.
            public boolean isFinished() {
                return in.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            // The listener is ignored, because the upload reads in blocking mode.
            public void setReadListener(javax.servlet.ReadListener listener) {
            }
        };
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HashFileUploadTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("getContentType")) {
                            return "multipart/form-data; boundary=" + BOUNDARY;
                        } else if (name.equals("getContentLength")) {
                            // Autoboxed to Integer, which the proxy unboxes to getContentLength's
                            // int.
                            return bytes.length;
                        } else if (name.equals("getInputStream")) {
                            return servletIn;
                        }
                        return null;
                    }
                });
        return new ServletRequestContext(request);
    }
}
