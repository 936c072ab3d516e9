/*
 * Runs a local HTTP server at the registrator's JSON-RPC path, publishes its address and the
 * shared secret as ZooKeeper nodes, and then drives RegistratorHandler against it. The server
 * keeps the body and Host header of the last request and answers with whatever reply holds at that
 * moment. Each test can therefore set the response before calling the handler and inspect what was
 * sent afterwards.
 */
package com.dorrinia.workspace.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorrinia.workspace.WorkspaceServerException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Invitations and user deletions go as JSON-RPC to the registrator that ZooKeeper names, signed with
 * the shared secret.
 */
public class RegistratorHandlerTest {

    @Rule
    public ZooKeeperServerRule zk = new ZooKeeperServerRule();

    private HttpServer registrator;
    /**
     * Volatile because the server's handler thread writes these fields while the test thread reads
     * them, and because the test thread writes reply for the handler thread to read.
     */
    private volatile String received;
    private volatile String receivedHost;
    private volatile String reply = "{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":null}";
    private RegistratorHandler handler;

    @Before
    public void startRegistrator() throws Exception {
        // Port 0 picks a free port, and a backlog of 0 leaves the queue length to the system
        // default.
        registrator = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        registrator.createContext("/register/api/jsonrpc", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                received = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
                receivedHost = exchange.getRequestHeaders().getFirst("Host");
                byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                // The length is sent before the body, so the exchange uses a fixed-length response
                // rather than chunked encoding.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                // Closing the response body completes the exchange. Without it the client would
                // wait for the rest of the response.
                out.close();
            }
        });
        registrator.start();
        // The registrator node's data holds address and port lines. The handler is expected to
        // locate the registrator from the children of services/registrator.
        zk.put("services/registrator/registrator-0", "address=127.0.0.1\nport=" + registrator.getAddress().getPort());
        zk.put("registrator/secret", "s3cret");
        handler = new RegistratorHandler(zk.zook());
    }

    @After
    public void stopRegistrator() {
        registrator.stop(0);
    }

    @Test
    public void sendsSignedRequestToLocatedRegistrator() throws Exception {
        String secret = handler.getCommunicationSecret();
        JSONObject request = new JSONObject().put("method", "Register.inviteUser")
                .put("params", new JSONObject().put("email", "new@acme.example").put("tenantId", "acme")
                        .put("valid", handler.makeSecurityHash("acme", "new@acme.example", secret)));

        handler.sendRequestToRegistrator(request, "acme.example");

        JSONObject params = new JSONObject(received).getJSONObject("params");
        // The expected signature is the SHA-512 hex digest of the tenant id, the email and the
        // secret, concatenated in that order with no separators.
        assertEquals(DigestUtils.sha512Hex("acmenew@acme.examples3cret"), params.getString("valid"));
        // The connection goes to the address taken from ZooKeeper, but the Host header carries the
        // host name passed to the call, joined to the registrator's port.
        assertEquals("acme.example:" + registrator.getAddress().getPort(), receivedHost);
    }

    @Test
    public void registratorErrorFailsTheCall() throws Exception {
        // A JSON-RPC error object replaces the result. Its message must come back as the
        // exception's message.
        reply = "{\"jsonrpc\":\"2.0\",\"id\":1,\"error\":{\"code\":1,\"message\":\"No such tenant\"}}";
        try {
            handler.sendRequestToRegistrator(new JSONObject().put("method", "Register.deleteUser"), "acme.example");
            // fail throws an AssertionError, not a WorkspaceServerException, so the catch below
            // does not swallow it.
            fail();
        } catch (WorkspaceServerException ex) {
            assertEquals("No such tenant", ex.getMessage());
        }
    }
}
