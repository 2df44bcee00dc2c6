/*
 * Stand-in for SafeStore's update server, www.update-server.example, which cannot be had.
 *
 * UpdateChecker posts its form (ApplicationName, ApplicationVersion, Locale, Language, Platform,
 * RegistrationKey, LicenseKey, TimeBombMissingDay) to http://www.update-server.example/CheckForUpdate.php
 * and reads back the release list, newest first: "version;notes#version;notes...". It takes the
 * first version as the latest and shows what comes before the installed version.
 *
 * This server answers that POST on 127.0.0.1 only, from a release list file (default: releases.txt
 * beside this file), read on each request: one "version;notes" a line, newest first; blank lines
 * and lines starting with '#' are skipped. Start it from the project folder (Java 17, no build):
 *
 *     java stubs/update-server/UpdateServer.java PORT [RELEASES_FILE]
 *
 * PORT 0 takes a free port; the port is printed as "listening on 127.0.0.1:PORT". SafeStore reaches
 * it through its JVM's -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java UpdateServer.java PORT [RELEASES_FILE]");
            System.exit(2);
        }
        File beside = new File(System.getProperty("jdk.launcher.sourcefile", "UpdateServer.java")).getAbsoluteFile();
        Path releases = args.length > 1 ? Path.of(args[1]) : beside.toPath().resolveSibling("releases.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> answer(exchange, releases));
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort() + ", releases from " + releases.toAbsolutePath());
        System.out.flush();
    }

    private static void answer(HttpExchange exchange, Path releases) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String form;
            try (InputStream in = exchange.getRequestBody()) {
                form = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            }
            System.out.println(exchange.getRequestMethod() + " " + path + " " + form);
            if (!path.equals("/CheckForUpdate.php")) {
                send(exchange, 404, "not found");
            } else if (!exchange.getRequestMethod().equals("POST")) {
                send(exchange, 405, "POST only");
            } else {
                send(exchange, 200, releaseList(releases));
            }
        }
    }

    /** The release list as UpdateChecker reads it: "version;notes" entries, newest first, joined by '#'. */
    private static String releaseList(Path releases) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String line : Files.readAllLines(releases, StandardCharsets.ISO_8859_1)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            sb.append(sb.length() == 0 ? "" : "#").append(line);
        }
        return sb.toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
