/*
 * Stand-in for the Perfecto device cloud's HTTP API, which runs scripts on real devices and is not
 * rebuilt here. It answers, on 127.0.0.1 and a free port, the GET requests that
 * PerfectoHttpClientImpl sends under <base>/services/, with what it is given: the repository keys it
 * lists, the user and password it accepts, and a folder holding report.xml, report.html and the
 * attachments. It runs nothing: an execution reports "Running" once, then "Completed".
 */
package com.quavatro.extensions.action.perfecto.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PerfectoCloudStandIn {
    private final HttpServer server;
    private final File folder;
    private final String user;
    private final String password;
    private final List<String> repositoryKeys;
    /** The number of status requests answered, by execution ID; -1 once aborted. */
    private final Map<String, Integer> executions = new ConcurrentHashMap<>();
    private final List<String> operations = Collections.synchronizedList(new ArrayList<String>());

    public PerfectoCloudStandIn(final File folder, final String user, final String password, final List<String> repositoryKeys) throws IOException {
        this.folder = folder;
        this.user = user;
        this.password = password;
        this.repositoryKeys = repositoryKeys;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/services/", this::handle);
        this.server.start();
    }

    /** The API URL to hand to the client, ending with "services/". */
    public String getApiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/services/";
    }

    /** The operations received so far, in order ("list", "execute", "status", "abort", ...). */
    public List<String> getOperations() {
        return new ArrayList<>(operations);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        final String path = exchange.getRequestURI().getPath().substring("/services/".length());
        final String target = path.substring(path.indexOf('/') + 1);
        final String operation = String.valueOf(query.get("operation"));
        operations.add(operation);
        byte[] body;
        if (!user.equals(query.get("user")) || !password.equals(query.get("password"))) {
            body = error("Wrong username or password.");
        } else if (path.startsWith("repositories/scripts") && "list".equals(operation)) {
            final StringBuilder items = new StringBuilder();
            for (final String key : repositoryKeys) {
                items.append(items.length() == 0 ? "" : ",").append('"').append(key).append('"');
            }
            body = json("{\"items\":[" + items + "]}");
        } else if (path.startsWith("executions/")) {
            body = execution(target, operation, query.get("scriptKey"));
        } else if (path.startsWith("reports/") && executions.containsKey(target.replace("report", "execution"))) {
            final String fileName = "download".equals(operation) ? "report." + query.get("format")
                    : String.valueOf(query.get("attachment")).replaceAll(".*[/\\\\]", "");
            final File file = new File(folder, fileName);
            body = file.isFile() ? Files.readAllBytes(file.toPath()) : error("No such file: " + fileName);
        } else {
            body = error("Unknown request: " + path);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] execution(final String executionId, final String operation, final String scriptKey) {
        if ("execute".equals(operation)) {
            if (!repositoryKeys.contains(scriptKey)) {
                return error("Script not found: " + scriptKey);
            }
            final String id = "execution-" + (executions.size() + 1);
            executions.put(id, 0);
            return json("{\"executionId\":\"" + id + "\",\"reportKey\":\"" + id.replace("execution", "report") + "\"}");
        }
        final Integer polls = executions.get(executionId);
        if (polls == null) {
            return error("Unknown execution: " + executionId);
        }
        if ("abort".equals(operation)) {
            executions.put(executionId, -1);
            return json("{\"executionId\":\"" + executionId + "\"}");
        }
        final boolean running = polls == 0;
        executions.put(executionId, running ? 1 : polls);
        return json("{\"status\":\"" + (running ? "Running" : "Completed") + "\",\"progressPercentage\":\"" + (running ? "50" : "100") + "\"}");
    }

    private static Map<String, String> parseQuery(final String rawQuery) throws IOException {
        final Map<String, String> query = new HashMap<>();
        for (final String pair : String.valueOf(rawQuery).split("&")) {
            final int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static byte[] error(final String message) {
        return json("{\"errorMessage\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    private static byte[] json(final String json) {
        return json.getBytes(StandardCharsets.UTF_8);
    }
}
