// Stand-in for the maker's registrator, the cloud sign-up service, which is not part of this project: a program that
// registers itself as the ZooKeeper service "registrator" (through the zoolib stand-in) and answers the JSON-RPC calls
// Register.inviteUser and Register.deleteUser on /register/api/jsonrpc the way RegistratorHandler reads them. A call
// whose "valid" is not the SHA-512 hex of tenantId + email + the shared secret is refused with an error. Each call is
// printed; nothing is sent or deleted.
// Arguments: <ZooKeeper servers> <path prefix> <HTTP port> <shared secret (as ZooKeeper key registrator/secret)>
package com.dorrinia.cloud.registrator;

import com.dorrinia.cloud.zoolib.Service;
import com.dorrinia.cloud.zoolib.Zook;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistratorStandIn {

    public static void main(String[] args) throws Exception {
        final String secret = args[3];
        int port = Integer.parseInt(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/register/api/jsonrpc", exchange -> {
            byte[] body;
            try {
                body = answer(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8), secret)
                        .toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        new Zook(args[0], args[1]).newServiceRegistrator(Service.builder().name("registrator").port(port).build());
        System.out.println("Registrator listening on port " + port);
    }

    /*
     * The JSON-RPC answer to a request: result true, or an error with its message
     */
    private static JSONObject answer(String body, String secret) throws JSONException {
        JSONObject answer = new JSONObject().put("jsonrpc", "2.0");
        String error = null;
        try {
            JSONObject request = new JSONObject(body);
            answer.put("id", request.opt("id"));
            JSONObject params = request.getJSONObject("params");
            String method = request.getString("method");
            String tenantId = params.getString("tenantId");
            String email = params.getString("email");
            if (!method.equals("Register.inviteUser") && !method.equals("Register.deleteUser")) {
                error = "Method not found: " + method;
            } else if (!sha512(tenantId + email + secret).equals(params.optString("valid"))) {
                error = "Invalid validation hash";
            }
            System.out.println(method + " tenant=" + tenantId + " email=" + email
                    + (params.has("inviter") ? " inviter=" + params.getJSONObject("inviter").optString("email") : "")
                    + (error == null ? ": done" : ": refused, " + error));
        } catch (Exception e) {
            error = "Invalid request: " + e.getMessage();
            System.out.println(error);
        }
        if (error == null) {
            answer.put("result", true);
        } else {
            answer.put("error", new JSONObject().put("code", -32600).put("message", error));
        }
        return answer;
    }

    private static String sha512(String data) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-512").digest(data.getBytes(StandardCharsets.UTF_8));
        return String.format("%0128x", new BigInteger(1, digest));
    }
}
