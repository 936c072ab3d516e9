/*
 * Serves the file active.crt from the configured certificate directory as a download on every GET.
 * It is a Guice singleton whose Configuration is injected by setter.
 */
package com.dorrinia.workspace;

import com.google.inject.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

@Singleton
public class CertificateServlet extends HttpServlet {

    private Configuration configuration;
    

    @Inject
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // This content type asks browsers to save the response instead of displaying it.
        response.setContentType("application/force-download");

        OutputStream out = response.getOutputStream();
        // A missing file throws FileNotFoundException, an IOException, out of doGet.
        InputStream is = new FileInputStream(new File(configuration.getCertDirectory(), "active.crt"));
        try {
            IOUtils.copy(is, out);
        } finally {
            out.close();
            is.close();
        }
    }

}
