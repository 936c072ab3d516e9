// Stand-in for the vendor's registration and support servers (register.vendor.example, support.vendor.example), which
// cannot be had: one HTTPS server on port 443 (key from -Djavax.net.ssl.keyStore, see README "Stand-ins").
// Registration (/registration/LD.php) is a licence server's stand-in: it refuses every request and hands out no
// licence, trial ID or token. Support (/vendor_api/support_api.php, JSON-RPC, and /vendor_api/upload/) keeps uploaded
// files and tickets in the folder given as the argument; it knows no licence.
package com.dorrinia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VendorServers {

    private static File files;
    private static File tickets;

    public static void main(String[] args) throws Exception {
        files = new File(args[0], "files");
        tickets = new File(args[0], "tickets");
        files.mkdirs();
        tickets.mkdirs();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/registration/LD.php", VendorServers::register);
        server.createContext("/vendor_api/support_api.php", VendorServers::support);
        server.createContext("/vendor_api/upload/", VendorServers::upload);
        server.start();
        System.out.println("Vendor stand-in on https://127.0.0.1:443, folder " + args[0]);
    }

    // Refusal in the form Commands.parseResponse reads: HTTP 200, the reply code and message in headers,
    // "name: value" lines in the body. connect hands out no token, so every later command's token is unknown.
    private static void register(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String command = p.getOrDefault("command", "");
        String code, message;
        if (!"KWS".equals(p.get("product_code")) || p.get("host_id") == null) {
            code = "400";
            message = "Bad request format";
        } else if (command.equals("connect")) {
            code = "403";
            message = "This host can not be registered: the registration server holds no licences";
        } else if (command.matches("lookup|readinfo|verify|create|download")) {
            code = "401";
            message = "Bad security code: the registration server issued no token";
        } else {
            code = "400";
            message = "Unknown command " + command;
        }
        System.out.println("register: " + command + " (protocol " + p.get("protocol_version") + ", host " + p.get("host_id")
            + ", base " + p.get("base_id") + ") refused " + code + " " + message);
        ex.getResponseHeaders().set("X-Dorrinia-Reply-Code", code);
        ex.getResponseHeaders().set("X-Dorrinia-Reply-Message", message);
        reply(ex, "text/plain; charset=UTF-8", "command: " + command + "\r\nrefused: " + code + " " + message + "\r\n");
    }

    private static void support(HttpExchange ex) throws IOException {
        JSONObject response = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject params = request.optJSONObject("params");
            String method = request.optString("method");
            response.put("jsonrpc", "2.0").put("id", request.opt("id"));
            System.out.println("support: " + method + " " + params);
            if (method.equals("SupportIncident.getLicenseDetails")) {
                // no licence is known here
                String licnum = params.optString("licnum");
                response.put("result", new JSONObject()
                    .put("registration", new JSONObject().put("licnum", licnum).put("registered", false))
                    .put("esupport", new JSONObject().put("licnum", licnum).put("available", false))
                    .put("languages", new JSONArray().put("en")));
            } else if (method.equals("SupportIncident.create")) {
                params.put("attachments", fileIds(params.optJSONArray("attachments"), new JSONArray()));
                String ticketId = String.valueOf(tickets.list().length + 1);
                Files.writeString(new File(tickets, ticketId + ".json").toPath(), params.put("ticketId", ticketId).toString(2));
                response.put("result", new JSONObject().put("ticketId", ticketId));
            } else if (method.equals("SupportIncident.addTicketAttachments")) {
                File file = new File(tickets, new File(params.getString("ticketId")).getName() + ".json");
                if (!file.isFile()) {
                    throw new IllegalArgumentException("UNKNOWN_TICKET");
                }
                JSONObject ticket = new JSONObject(Files.readString(file.toPath()));
                fileIds(params.optJSONArray("attachments"), ticket.getJSONArray("attachments"));
                Files.writeString(file.toPath(), ticket.toString(2));
                response.put("result", new JSONObject().put("ticketId", ticket.getString("ticketId")));
            } else {
                throw new IllegalArgumentException("METHOD_NOT_FOUND");
            }
        } catch (JSONException | IllegalArgumentException e) {
            try {
                response.remove("result");
                response.put("error", new JSONObject().put("code", e instanceof JSONException ? "INVALID_PARAMETERS" : e.getMessage())
                    .put("message", String.valueOf(e.getMessage())));
            } catch (JSONException never) {
                throw new IllegalStateException(never);
            }
        }
        reply(ex, "application/json-rpc", response.toString());
    }

    // Adds the file ids (nested lists flattened) to list; an id of no uploaded file is refused.
    private static JSONArray fileIds(JSONArray ids, JSONArray list) throws JSONException {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String id = ids.optString(i);
            if (ids.optJSONArray(i) != null) {
                fileIds(ids.getJSONArray(i), list);
            } else if (files.list((dir, name) -> name.startsWith(id + "-")).length == 1) {
                list.put(id);
            } else {
                throw new IllegalArgumentException("UNKNOWN_FILE");
            }
        }
        return list;
    }

    // multipart/form-data with one part "file"; kept as files/<id>-<filename>
    private static void upload(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", "");
        int name = text.indexOf("filename=\"") + 10;
        int start = text.indexOf("\r\n\r\n", name) + 4;
        int end = text.lastIndexOf("\r\n--" + boundary + "--");
        String id = String.valueOf(files.list().length + 1);
        String fileName = new File(new String(body, name, text.indexOf('"', name) - name, StandardCharsets.UTF_8)).getName();
        try (OutputStream out = Files.newOutputStream(new File(files, id + "-" + fileName).toPath())) {
            out.write(body, start, end - start);
        }
        System.out.println("upload: " + fileName + " (" + (end - start) + " bytes) is file " + id);
        reply(ex, "application/json", "{\"result\":{\"fileUpload\":{\"id\":\"" + id + "\"}}}");
    }

    private static void reply(HttpExchange ex, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
