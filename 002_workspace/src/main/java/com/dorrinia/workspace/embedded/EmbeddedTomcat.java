package com.dorrinia.workspace.embedded;

import com.dorrinia.workspace.ServerConnector;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.net.SSLHostConfig;

public class EmbeddedTomcat {

  /**
   * Copies project.properties entries whose keys start with the given prefix into system
   * properties, reading the file from the working directory.
   */
  private static void remapPropToSysProperties(String startsWith) throws IOException {
    Properties p = new Properties();
    p.load(new FileInputStream("project.properties"));
    for (Map.Entry e : p.entrySet()) {
      String prop = e.getKey().toString();
      if (prop.startsWith(startsWith)) {
        String value = e.getValue().toString();
        // A property already set on the command line wins, and empty values are never copied.
        if (System.getProperty(prop) == null && !Strings.isNullOrEmpty(value)) {
          System.setProperty(prop, value);
        }
      }
    }
  }

  public static void main(String[] args) {
    try {
      try {
        // Must run before the build paths are read below, since they come from project.properties.
        remapPropToSysProperties("com.dorrinia.");
      } catch (IOException ex) {
        throw new IllegalStateException(ex);
      }

      Tomcat tomcat = new Tomcat();
      tomcat.setBaseDir("target/tomcat");
      // Named as in a standalone Tomcat: ServerStatus finds connectors and sessions under the "Catalina" JMX domain.
      tomcat.getEngine().setName("Catalina");
      // Settings.set writes the HTTP/HTTPS ports into the base's conf/catalina.properties, as in a standalone Tomcat,
      // whose connectors take them at the next start; so do the connectors below.
      File conf = new File("target/tomcat/conf");
      conf.mkdirs();
      new File(conf, "catalina.properties").createNewFile();
      Properties ports = new Properties();
      ports.load(new FileInputStream(new File(conf, "catalina.properties")));
      tomcat.setPort(Integer.parseInt(ports.getProperty("com.dorrinia.workspace.http.port", "8080")));
      // Adds the HTTP connector on that port; Tomcat 9's start() no longer creates it.
      tomcat.getConnector();
      // With an active certificate (Certificates.setActive: PEM files in the home's sslcert), HTTPS on the HTTPS port
      // and on the admin port where HttpsRedirectFilter expects the administration.
      File certDir = new File(System.getProperty("com.dorrinia.workspace.home", System.getProperty("user.home")), "sslcert");
      if (new File(certDir, "active.crt").exists()) {
        for (String port : new String[] {ports.getProperty("com.dorrinia.workspace.https.port", "8443"), String.valueOf(ServerConnector.ADMIN_PORT)}) {
          Connector https = new Connector();
          https.setPort(Integer.parseInt(port));
          https.setSecure(true);
          https.setScheme("https");
          https.setProperty("SSLEnabled", "true");
          SSLHostConfig ssl = new SSLHostConfig();
          ssl.setCertificateFile(new File(certDir, "active.crt").getPath());
          ssl.setCertificateKeyFile(new File(certDir, "active.key").getPath());
          https.addSslHostConfig(ssl);
          tomcat.getService().addConnector(https);
        }
      }


      // new File throws NullPointerException if this property was never set.
      File assets = new File(System.getProperty("com.dorrinia.workspace.web.build.path"));
      Context webContext = tomcat.addWebapp("/assets", assets.getAbsolutePath());
      webContext.setSessionCookieName("SESSION_WORKSPACE");
      // Both contexts share one session cookie name with HttpOnly off, so scripts can read it.
      webContext.setUseHttpOnly(false);

      Context context = tomcat.addWebapp("/", new File(System.getProperty("com.dorrinia.workspace.app.build.path")).getAbsolutePath());
      context.setSessionCookieName("SESSION_WORKSPACE");
      context.setUseHttpOnly(false);

      tomcat.start();
      // Ctrl+C ends the JVM: stopping Tomcat first runs the webapp's contextDestroyed, which shuts the services down.
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        try {
          tomcat.stop();
        } catch (LifecycleException ex) {
          Logger.getLogger(EmbeddedTomcat.class.getName()).log(Level.SEVERE, null, ex);
        }
      }));
      // Blocks until the server is stopped; failures end up logged below rather than rethrown.
      tomcat.getServer().await();

    } catch (Exception ex) {
      Logger.getLogger(EmbeddedTomcat.class.getName()).log(Level.SEVERE, null, ex);
    }
  }
}
