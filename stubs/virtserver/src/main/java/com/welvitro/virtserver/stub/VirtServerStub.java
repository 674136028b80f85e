/*
 * Requests run one at a time through handle, which clears the user, calls dispatch and turns the
 * outcome into a response: a JsonPrimitive is sent as plain text, other JSON as a JSON body, null
 * as an empty 200, and a thrown ApiError as its status and one-key body. dispatch splits and
 * decodes the path and lets only the v3 login through without a session. Other requests need an
 * Authorization header found in sessions, then go by version to handleV3, the audit text or
 * handleDeployments, which match method and segments with is. Successful changes go through
 * change, which appends the user and Client header to the audit log.
 */
package com.welvitro.virtserver.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for the VirtServer, which can't be had here. It answers the HTTP API the CLI calls
 * (session, users and server name under /api/v3; deployments, tags and the audit log under
 * /api/v1.1 and /api/v1.2) and keeps all state in memory, a fresh state per started server.
 * Requests are handled one at a time, so the fields describing the current request are safe.
 */
public final class VirtServerStub implements HttpHandler {
    private static final Gson GSON = new GsonBuilder().setStrictness(Strictness.STRICT).disableHtmlEscaping().create();
    private static final String WRONG_PASSWORD = "The username or password is incorrect. After 5 consecutive "
            + "unsuccessful login attempts, your account will be locked.";
    private static final String LOCKED = "The maximum number of login attempts has been reached. Please contact "
            + "your VirtServer Administrator to immediately unlock your account.";
    private static final String BAD_PASSWORD = "The password must be at least 6 characters long, and requires at "
            + "least one capital letter and one numeric character.";

    /** An account; failedLogins counts consecutive wrong passwords, and at 5 the account is locked. */
    static class User {
        final String login;
        String password;
        boolean admin;
        int failedLogins;

        User(String login, String password, boolean admin) {
            this.login = login;
            this.password = password;
            this.admin = admin;
        }
    }

    /** A deployed virt with its project file and the names of its tags. */
    static class Deployment {
        String id;
        String title;
        byte[] projectFile;
        Integer port;
        boolean autoStart;
        boolean running;
        final Set<String> tags = new LinkedHashSet<>();
    }

    /** The fields of any request body; those a request does not send stay null. */
    static class Body {
        String login;
        String password;
        Boolean admin;
        String friendlyName;
        String name;
        String virtName;
        String projectFile;
        Integer port;
        Boolean autoStart;
        Boolean replace;
    }

    /** An error answer: the status and a one-key JSON body. */
    static class ApiError extends RuntimeException {
        final int status;
        final JsonObject body;

        ApiError(int status, String key, String text) {
            super(text);
            this.status = status;
            this.body = json(key, text);
        }

        ApiError(int status, String message) {
            this(status, "message", message);
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Deployment> deployments = new LinkedHashMap<>();
    private final Set<String> tags = new LinkedHashSet<>();
    private final StringBuilder audit = new StringBuilder();
    private final String uniqueName = UUID.randomUUID().toString();
    private String friendlyName = "VirtServer";
    private int nextDeploymentId = 1;

    // The request being handled: its exchange, method, decoded path below the version segment,
    // Client header ("-" when absent) and, once the session is checked, its user.
    private HttpExchange exchange;
    private String method;
    private List<String> path;
    private String client;
    private User user;

    private VirtServerStub() {
        users.put("admin", new User("admin", "Admin123", true));
    }

    /**
     * Binds a new stand-in with fresh state to the loopback address and starts it.
     *
     * @param port the port to listen on, 0 for any free port.
     * @return the started server; its address tells the port.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new VirtServerStub());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        InetSocketAddress address = start(args.length > 0 ? Integer.parseInt(args[0]) : 9090).getAddress();
        System.out.println("VirtServer stand-in listening on http://" + address.getHostString() + ":"
                + address.getPort() + " (first user: admin / Admin123)");
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.user = null;
        try {
            JsonElement answer = dispatch();
            if (answer instanceof JsonPrimitive) {
                send(200, "text/plain; charset=UTF-8", answer.getAsString());
            } else {
                send(200, "application/json; charset=UTF-8", answer == null ? null : GSON.toJson(answer));
            }
        } catch (ApiError error) {
            send(error.status, "application/json; charset=UTF-8", GSON.toJson(error.body));
        } finally {
            exchange.close();
        }
    }

    /** Sends the answer; a null or empty body goes without content. */
    private void send(int status, String contentType, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /**
     * Routes the request. Returns the JSON answer, a JsonPrimitive for a plain-text answer, or null
     * for an empty 200; every error answer is thrown as an ApiError.
     */
    private JsonElement dispatch() throws IOException {
        method = exchange.getRequestMethod();
        List<String> segments = new ArrayList<>();
        for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
            if (!segment.isEmpty()) {
                segments.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        if (segments.size() < 3 || !segments.get(0).equals("api")) {
            throw notFound();
        }
        String version = segments.get(1);
        path = segments.subList(2, segments.size());
        client = exchange.getRequestHeaders().getFirst("Client");
        client = client == null ? "-" : client;
        if (version.equals("v3") && is("POST", "login")) {
            return login(body());
        }
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        user = token == null ? null : users.get(sessions.get(token));
        if (user == null) {
            throw new ApiError(401, "The session is not valid. Please log in.");
        }
        if (version.equals("v3")) {
            if (is("POST", "logout")) {
                sessions.remove(token);
                return change("logout");
            }
            return handleV3();
        }
        if (version.equals("v1.2") && is("GET", "audit")) {
            return new JsonPrimitive(audit.toString());
        }
        if (version.equals("v1.1") || version.equals("v1.2")) {
            return handleDeployments();
        }
        throw notFound();
    }

    /** Whether the method matches and the path matches the pattern, where "*" matches any segment. */
    private boolean is(String method, String... pattern) {
        if (!this.method.equals(method) || path.size() != pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(path.get(i))) {
                return false;
            }
        }
        return true;
    }

    private JsonElement login(Body body) {
        User account = users.get(body.login);
        if (account == null) {
            throw new ApiError(403, "Error 403 Forbidden");
        }
        if (account.failedLogins >= 5) {
            throw new ApiError(403, LOCKED);
        }
        if (!account.password.equals(body.password)) {
            account.failedLogins++;
            throw account.failedLogins >= 5 ? new ApiError(403, LOCKED) : new ApiError(401, WRONG_PASSWORD);
        }
        account.failedLogins = 0;
        String token = UUID.randomUUID().toString();
        sessions.put(token, account.login);
        user = account;
        change("login");
        return json("token", token);
    }

    private JsonElement handleV3() throws IOException {
        if (is("GET", "info", "servername")) {
            return json("uniqueName", uniqueName, "friendlyName", friendlyName);
        }
        if (!is("POST", "info", "servername") && !is("GET", "users", "userslist") && !is("POST", "users", "add")
                && !is("POST", "users", "edit") && !is("POST", "users", "delete")) {
            throw notFound();
        }
        if (!user.admin) {
            throw new ApiError(403, "Only an administrator can manage users.");
        }
        if (is("POST", "info", "servername")) {
            friendlyName = required(body().friendlyName, "friendlyName");
            return change("server name set to '" + friendlyName + "'");
        }
        if (is("GET", "users", "userslist")) {
            JsonArray answer = new JsonArray();
            for (User account : users.values()) {
                answer.add(json("login", account.login, "admin", account.admin));
            }
            return answer;
        }
        if (is("POST", "users", "add")) {
            Body body = body();
            String login = required(body.login, "login");
            if (users.containsKey(login)) {
                throw new ApiError(409, "The login '" + login + "' is already taken.");
            }
            users.put(login, new User(login, checkPassword(body.password), false));
            return change("user add " + login);
        }
        if (is("POST", "users", "edit")) {
            Body body = body();
            User account = findUser(body.login);
            if (body.password != null) {
                account.password = checkPassword(body.password);
                account.failedLogins = 0;
            }
            account.admin = body.admin != null ? body.admin : account.admin;
            return change("user edit " + account.login);
        }
        User account = findUser(queryParameter("login"));
        users.remove(account.login);
        sessions.values().removeIf(account.login::equals);
        return change("user delete " + account.login);
    }

    private JsonElement handleDeployments() throws IOException {
        if (is("GET", "deployments")) {
            JsonArray answer = new JsonArray();
            for (Deployment deployment : deployments.values()) {
                JsonArray tagList = new JsonArray();
                for (String tag : deployment.tags) {
                    tagList.add(json("name", tag));
                }
                answer.add(json("deploymentID", deployment.id, "virtItem", json("title", deployment.title,
                        "running", deployment.running, "port", deployment.port, "autoStart", deployment.autoStart,
                        "tags", tagList)));
            }
            return answer;
        }
        if (is("POST", "deployments")) {
            return deploy(body());
        }
        if (is("POST", "tags")) {
            String name = required(body().name, "name");
            if (!tags.add(name)) {
                throw tagExists(name);
            }
            return change("tag create " + name);
        }
        if (is("PUT", "tags", "*")) {
            String name = findTag(path.get(1));
            String newName = required(body().name, "name");
            if (tags.contains(newName)) {
                throw tagExists(newName);
            }
            tags.remove(name);
            tags.add(newName);
            for (Deployment deployment : deployments.values()) {
                if (deployment.tags.remove(name)) {
                    deployment.tags.add(newName);
                }
            }
            return change("tag rename " + name + " to " + newName);
        }
        if (is("DELETE", "tags", "*")) {
            String name = findTag(path.get(1));
            tags.remove(name);
            for (Deployment deployment : deployments.values()) {
                deployment.tags.remove(name);
            }
            return change("tag delete " + name);
        }
        if (!is("PUT", "deployments", "*") && !is("DELETE", "deployments", "*")
                && !is("POST", "deployments", "*", "start") && !is("POST", "deployments", "*", "stop")
                && !is("POST", "deployments", "*", "tags") && !is("DELETE", "deployments", "*", "tags", "*")) {
            throw notFound();
        }
        Deployment deployment = deployments.get(path.get(1));
        if (deployment == null) {
            throw new ApiError(404, "Deployment " + path.get(1) + " not found");
        }
        if (is("PUT", "deployments", "*")) {
            Body body = body();
            deployment.port = body.port != null ? body.port : deployment.port;
            deployment.autoStart = body.autoStart != null ? body.autoStart : deployment.autoStart;
            return change("update " + deployment.id);
        }
        if (is("DELETE", "deployments", "*")) {
            deployments.remove(deployment.id);
            return change("delete " + deployment.id);
        }
        if (is("POST", "deployments", "*", "start")) {
            startVirt(deployment);
            return change("start " + deployment.id);
        }
        if (is("POST", "deployments", "*", "stop")) {
            deployment.running = false;
            return change("stop " + deployment.id);
        }
        if (is("POST", "deployments", "*", "tags")) {
            String name = findTag(required(body().name, "name"));
            deployment.tags.add(name);
            return change("tag assign " + name + " to " + deployment.id);
        }
        String name = path.get(3);
        if (!deployment.tags.remove(name)) {
            throw new ApiError(404, "Tag '" + name + "' is not assigned to deployment " + deployment.id);
        }
        return change("tag unassign " + name + " from " + deployment.id);
    }

    private JsonElement deploy(Body body) {
        String virtName = required(body.virtName, "virtName");
        byte[] projectFile;
        try {
            projectFile = Base64.getDecoder().decode(required(body.projectFile, "projectFile"));
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "The project file is not valid base64");
        }
        Deployment deployment = null;
        for (Deployment existing : deployments.values()) {
            if (existing.title.equals(virtName)) {
                deployment = existing;
            }
        }
        if (deployment != null && !Boolean.TRUE.equals(body.replace)) {
            throw new ApiError(409, "A Virt named '" + virtName + "' is already deployed.");
        }
        boolean replaced = deployment != null;
        if (!replaced) {
            deployment = new Deployment();
            deployment.id = String.valueOf(nextDeploymentId++);
            deployment.title = virtName;
            deployments.put(deployment.id, deployment);
        }
        deployment.projectFile = projectFile;
        deployment.port = body.port;
        deployment.autoStart = Boolean.TRUE.equals(body.autoStart);
        deployment.running = false;
        change((replaced ? "replace " : "deploy ") + deployment.id + " '" + virtName + "'");
        return json("deploymentId", deployment.id, "port", body.port);
    }

    private void startVirt(Deployment deployment) {
        if (deployment.running) {
            throw new ApiError(409, "The Virt is already running");
        }
        if (deployment.port == null || deployment.port < 1 || deployment.port > 65535) {
            throw new ApiError(400, "Invalid port specified");
        }
        for (Deployment other : deployments.values()) {
            if (other.running && deployment.port.equals(other.port)) {
                throw new ApiError(409, "error", "Port " + deployment.port + " is used by the Virt '" + other.title
                        + "'. Please choose another port.");
            }
        }
        deployment.running = true;
    }

    /** Appends a change by the current user to the audit log; returns null, the empty answer. */
    private JsonElement change(String what) {
        audit.append(Instant.now()).append(' ').append(user.login).append(' ').append(client).append(' ')
                .append(what).append('\n');
        return null;
    }

    private User findUser(String login) {
        User account = users.get(login);
        if (account == null) {
            throw new ApiError(404, "User '" + login + "' not found");
        }
        return account;
    }

    private String findTag(String name) {
        if (!tags.contains(name)) {
            throw new ApiError(404, "Tag '" + name + "' not found");
        }
        return name;
    }

    /** A JSON object of the given keys and values, leaving out the keys whose value is null. */
    private static JsonObject json(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                object.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
            }
        }
        return object;
    }

    private static ApiError tagExists(String name) {
        return new ApiError(409, "A tag named '" + name + "' already exists.");
    }

    private static ApiError notFound() {
        return new ApiError(404, "Not found");
    }

    private static String checkPassword(String password) {
        if (password == null || password.length() < 6 || !password.matches(".*[A-Z].*")
                || !password.matches(".*[0-9].*")) {
            throw new ApiError(400, BAD_PASSWORD);
        }
        return password;
    }

    private String queryParameter(String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name)) {
                return URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The request body; 400 when it is not a JSON object of the fields' types. */
    private Body body() throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Body body = null;
        try {
            body = GSON.fromJson(text, Body.class);
        } catch (JsonParseException e) {
            // answered below
        }
        if (body == null) {
            throw new ApiError(400, "Malformed JSON body");
        }
        return body;
    }

    private static String required(String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new ApiError(400, "The field '" + name + "' is required");
        }
        return value;
    }
}
