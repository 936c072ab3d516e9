package com.dorrinia.workspace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An SMTP server on 127.0.0.1 that accepts every mail and keeps its envelope recipients and text
 * ("RCPT:" lines, then the DATA).
 */
public class SmtpSink implements AutoCloseable {

    private final ServerSocket server;
    private final BlockingQueue<String> mails = new LinkedBlockingQueue<>();

    public SmtpSink() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    talk(socket);
                } catch (IOException ex) {
                    // closed
                }
            }
        }, "smtp-sink");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The next mail received, or null after 10 s. */
    public String next() throws InterruptedException {
        return mails.poll(10, TimeUnit.SECONDS);
    }

    private void talk(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        StringBuilder mail = new StringBuilder();
        reply(out, "220 sink");
        for (String line; (line = in.readLine()) != null;) {
            String command = line.toUpperCase();
            if (command.startsWith("DATA")) {
                reply(out, "354 go on");
                for (String data; (data = in.readLine()) != null && !data.equals(".");) {
                    mail.append(data).append('\n');
                }
                mails.add(mail.toString());
                mail = new StringBuilder();
                reply(out, "250 ok");
            } else if (command.startsWith("RCPT")) {
                mail.append("RCPT:").append(line.substring(line.indexOf(':') + 1)).append('\n');
                reply(out, "250 ok");
            } else if (command.startsWith("QUIT")) {
                reply(out, "221 bye");
                return;
            } else {
                reply(out, "250 ok");
            }
        }
    }

    private static void reply(Writer out, String line) throws IOException {
        out.write(line + "\r\n");
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
