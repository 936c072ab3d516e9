package com.dorrinia.workspace.embedded;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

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
      if (prop.startsWith(startsWith.toString())) {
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
      tomcat.setPort(8080);
      tomcat.setBaseDir("/target/tomcat");
      // Named as in a standalone Tomcat: ServerStatus finds connectors and sessions under the "Catalina" JMX domain.
      tomcat.getEngine().setName("Catalina");
      // Settings.set writes the HTTP/HTTPS ports into the base's conf/catalina.properties, as in a standalone Tomcat.
      File conf = new File("/target/tomcat/conf");
      conf.mkdirs();
      new File(conf, "catalina.properties").createNewFile();
      // Adds the HTTP connector on that port; Tomcat 9's start() no longer creates it.
      tomcat.getConnector();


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
      // Blocks until the server is stopped; failures end up logged below rather than rethrown.
      tomcat.getServer().await();

    } catch (Exception ex) {
      Logger.getLogger(EmbeddedTomcat.class.getName()).log(Level.SEVERE, null, ex);
    }
  }
}
