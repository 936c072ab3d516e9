/*
 * Provides admin API methods for server settings: reading and writing the Properties section of
 * the configuration, listing the web connectors users can reach, and keeping the HTTP and HTTPS
 * ports in catalina.properties in step with the configured ports. Settings.set validates every key
 * in the request before changing anything, then writes the configuration, then patches
 * catalina.properties through updateCatalinaProps. The read methods need the AUDITOR role and the
 * write needs FULL_ADMIN.
 */
package com.dorrinia.workspace.api.admin;

import com.google.inject.Inject;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.PasswordScrambler;
import com.dorrinia.workspace.ServerConnector;
import com.dorrinia.workspace.ServerStatus;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.translations.NoopTranslator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminHandler extends APIHandler {
    private ServerStatus serverStatus;

    /**
     * Setter injection; listConnectors uses serverStatus, so it must be set before that call.
     */
    @Inject
    public void setServerStatus(ServerStatus serverStatus) {
        this.serverStatus = serverStatus;
    }

    //SmtpPassword is handled separately and never returned
    private final static String[] settingsProperties = {
        "SmtpServer", "SmtpPort", "SmtpUseAuthentication", "SmtpUsername", "FromAddress", "HTTPPort", "HTTPSPort", "HTTPSRedirect", "SmtpUseSTARTTLS", "NotificationLanguage", "TrackLoginURL"
    };

    @APICall(method = "Settings.get", adminRole = AdminRole.AUDITOR)
    public JSONObject settingsGet() throws JSONException, WorkspaceServerException {
        JSONObject returnData = new JSONObject();
        for (String property : settingsProperties) {
            String propValue = configuration.getProperty("Properties", property);
            // The three flags are sent as JSON booleans and the three ports as numbers.
            // parseBoolean yields false for a missing value, while Integer.parseInt throws
            // NumberFormatException when a port property is missing or not numeric.
            if (property.equals("SmtpUseAuthentication") || property.equals("SmtpUseSTARTTLS") || property.equals("HTTPSRedirect")) {
                returnData.put(property, Boolean.parseBoolean(propValue));
            } else if (property.equals("HTTPPort") || property.equals("HTTPSPort") || property.equals("SmtpPort")) {
                returnData.put(property, Integer.parseInt(propValue));
            } else {
                returnData.put(property, propValue);
            }
        }
        return new JSONObject().put("settings", returnData);
    }

      @APICall(method = "Settings.listConnectors", adminRole = AdminRole.AUDITOR)
      public JSONObject listConnectors() throws WorkspaceServerException, JSONException {
          List<ServerConnector> serverConnectors = serverStatus.getServerConnectors();
          //filter connectors: keep only HTTP and non-admin HTTPS connectors
          for (Iterator<ServerConnector> iterator = serverConnectors.iterator(); iterator.hasNext();) {
              ServerConnector c = iterator.next();
              // HTTP connectors stay, HTTPS ones stay unless they are admin connectors, and every
              // other service type is dropped; for example, HTTP, admin HTTPS and user HTTPS
              // connectors leave a list of two.
              switch(c.getServiceType()) {
                case HTTPS:
                    if (c.isAdminConnector()) {
                        // Removing through the iterator rather than the list avoids
                        // ConcurrentModificationException while filtering in place.
                        iterator.remove();
                    }
                    break;
                case HTTP:
                    break;
                default:
                  iterator.remove();
              }
          }
          JSONObject jo = new JSONObject();
          JSONArray jar = new JSONArray();
          for (ServerConnector c : serverConnectors) {
              jar.put(c.toJSON());
          }
          jo.put("list", jar);
          // totalItems counts the connectors left after filtering.
          jo.put("totalItems", serverConnectors.size());
          return jo;
      }

    @APICall(method = "Settings.set", adminRole = AdminRole.FULL_ADMIN)
    public void settingsSet(JSONObject params) throws JSONException, WorkspaceServerException {
        // getJSONObject throws JSONException if "settings" is missing or not an object.
        JSONObject settings = params.getJSONObject("settings");
        //first, validate all parameters
        int validParameterCount = 0;
        // Counts how many request keys are known settings or SmtpPassword; any other key makes the
        // count fall short of settings.length(). Example: {"SmtpServer":"mail","Foo":1} counts 1
        // against a length of 2 and is rejected before anything is written.
        for (String property : settingsProperties) {
            if (settings.has(property)) {
                validParameterCount++;
            }
        }
        if (settings.has("SmtpPassword")) {//extra parameter for password update, if provided
            validParameterCount++;
        }
        if (validParameterCount < settings.length()) {  //unknown property provided
            throw new InvalidParametersException();
        }
        //store ports before change in properties file
        int httpOld = Integer.parseInt(configuration.getProperty("Properties", "HTTPPort", "80"));
        // Both old ports are read before the loop below overwrites them, so a request changing
        // only one port can still pass both values on. The defaults 80 and 443 apply when the
        // properties are unset.
        int httpsOld = Integer.parseInt(configuration.getProperty("Properties", "HTTPSPort", "443"));
        //if all parameters are fine, change values in configuration.properties
        for (String property : settingsProperties) {
            if (settings.has(property)){
                // Values are stored as their JSON text, so true becomes "true" and 8080 becomes
                // "8080".
                configuration.setProperty("Properties", property, settings.get(property).toString());
            }
        }

        //special care for password, it's not sent back by the API, so modify properties file only if propertyProvided
        String smtpPassword = settings.optString("SmtpPassword", null); //skip password field if not provided or null
        // The password is stored scrambled and replaced by a mask in settings, so the log line
        // below does not carry it in plain text.
        if (smtpPassword != null) {
            configuration.setProperty("Properties", "SmtpPassword", PasswordScrambler.scramblePassword(smtpPassword));
            settings.put("SmtpPassword", "*****");
        }

        try {
            //update corresponding ports in catalina.properties
            if (settings.has("HTTPPort") || settings.has("HTTPSPort")) {
                // A port absent from the request falls back to its old value. For example, sending
                // only HTTPSPort 8443 while HTTPPort 80 is stored passes {80, 8443}.
                int httpNew = settings.optInt("HTTPPort", httpOld);
                int httpsNew = settings.optInt("HTTPSPort", httpsOld);
                updateCatalinaProps(new String[]{"com.dorrinia.workspace.http.port", "com.dorrinia.workspace.https.port"}, new int[] { httpNew, httpsNew });
            }
        } catch (IOException ex) {
                throw  new WorkspaceServerException(ErrorCode.INTERNAL_ERROR,
                                                        NoopTranslator.ENGINE_TRANSLATE("Failed to write settings to file catalina.properties", "serverMessage"),
                                                        ex);
        }

        LogService.configLog(String.format("Server settings changed: %s", settings));
    }

    /**
     * Rewrites integer-valued entries of conf/catalina.properties, appends entries that are
     * absent, and writes the file only when something changed. props and newValues are parallel
     * arrays of equal length; an empty props array does nothing.
     */
    private void updateCatalinaProps(String[] props, int[] newValues) throws IOException {
        final int numberOfProperties = props.length;
        if (numberOfProperties > 0) {
            //mark all properties to be validated
            boolean valid[] = new boolean[numberOfProperties];
            for (int i = 0; i < numberOfProperties; i++) {
                // A value of zero or less is never written, neither as a replacement nor as an
                // appended line.
                valid[i] = newValues[i] > 0;
            }
            //read all lines from the properties file
            List<String> lines = new ArrayList<>();
            // The base directory is catalina.base, else catalina.home, else the working directory.
            String catalinaBase = System.getProperty("catalina.base", System.getProperty("catalina.home", System.getProperty("user.dir")));
            File catalinaProperties = new File(new File(new File(catalinaBase), "conf"), "catalina.properties");
            Scanner sc = new Scanner(new FileInputStream(catalinaProperties));
            while (sc.hasNextLine())
            {
                  lines.add(sc.nextLine());
            }
            sc.close();
            //find any instance of modified properties and update the lines list
            int lineCounter = 0;
            boolean found[] = new boolean[numberOfProperties];
            boolean dirty = false;

            for (String line : lines) {
                sc = new Scanner(line);
                // Splitting at "=" makes a line a candidate only when the text after the key is an
                // integer, so comments and non-numeric entries are kept as they are.
                sc.useDelimiter("=");
                if (sc.hasNext()) {
                    String prop = sc.next();
                    if (sc.hasNextInt()) {
                        int currentValue = sc.nextInt();
                        for (int i = 0; i < numberOfProperties; i++) {
                            // The key may have whitespace around it. A matching line that already
                            // holds the new value clears valid[i], so that property is neither
                            // rewritten nor appended, and later duplicate lines of the same key
                            // are not rewritten either.
                            if (prop.matches("^\\s*" + props[i] + "\\s*$")) {
                                 found[i] = true;
                                 valid[i] = valid[i] && (newValues[i] != currentValue);
                                 if (valid[i]) {
                                     // set replaces an element without changing the list size, so
                                     // it is allowed inside this for-each loop. The new line keeps
                                     // the key text as found and drops anything after the value.
                                     lines.set(lineCounter, prop + "=" + newValues[i]);
                                     dirty = true;
                                 }
                            }
                        }
                    }
                }
                lineCounter++;
            }
            //add any missing properties to the file
            for (int i = 0; i < numberOfProperties; i++) {
                // Only properties never seen in the file and still valid are appended; e.g. a
                // missing https port line with 8443 adds com.dorrinia.workspace.https.port=8443 at
                // the end.
                if (valid[i] && !found[i]) {
                    lines.add(props[i] + "=" + newValues[i]);
                    dirty = true;
                }
            }
            //write all lines back, only if there is a change
            if (dirty) {
                // The whole file content is replaced, using the platform line separator after each
                // line.
                String separator = System.getProperty("line.separator");
                Writer writer = new FileWriter(catalinaProperties);
                for (String line : lines) {
                    writer.write(line + separator);
                }
                writer.close();
            }
        }
    }
}
