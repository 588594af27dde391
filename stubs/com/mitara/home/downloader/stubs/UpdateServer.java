/*
 * Stand-in for the update server, which can't be had here. Given an APK file and its version name
 * and code, it serves GET /launcher/update_info as JSON (md5 of the file, url where it serves the
 * file, version_name, version_code) and the file itself, on this machine's loopback address.
 *
 * Start: java stubs/com/mitara/home/downloader/stubs/UpdateServer.java APK VERSION_NAME VERSION_CODE [PORT]
 */
package com.mitara.home.downloader.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UpdateServer {
    public static final String UPDATE_INFO_PATH = "/launcher/update_info";

    /** Starts serving; port 0 takes a free port. */
    public static HttpServer start(File apk, String versionName, String versionCode, int port) throws IOException {
        byte[] content = Files.readAllBytes(apk.toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String apkPath = "/launcher/" + apk.getName();
        String json = "{\"md5\":" + quote(md5(content))
                + ",\"url\":" + quote(baseUrl(server) + apkPath)
                + ",\"version_name\":" + quote(versionName)
                + ",\"version_code\":" + quote(versionCode) + "}";
        server.createContext(UPDATE_INFO_PATH, exchange ->
                send(exchange, json.getBytes(StandardCharsets.UTF_8), "application/json"));
        server.createContext(apkPath, exchange ->
                send(exchange, content, "application/vnd.android.package-archive"));
        server.start();
        return server;
    }

    public static String baseUrl(HttpServer server) {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: UpdateServer APK VERSION_NAME VERSION_CODE [PORT]");
            System.exit(2);
        }
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 8080;
        HttpServer server = start(new File(args[0]), args[1], args[2], port);
        System.out.println("update info at " + baseUrl(server) + UPDATE_INFO_PATH);
    }
}
