/*
 * Stand-in for the supervision API server (stubs/, see README), which can't be had here. It serves every
 * call that MainActivity makes under /api/v1 on the JDK's own HTTP server, from memory: users and their
 * passwords, session cookies, devices, invitations and the admin activity log. The dashboard is computed
 * from links.json and the version from version.json in its data folder, both read at each call. Mail
 * can't be sent here: each one is written to the console (and kept in mails).
 */
package com.minerel.atlas.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SupervisionApiStub {
    private static final String MAIN_ADMIN = "Camille";
    private static final String COOKIE = "atlas_session";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final Path dataDir;
    private final String adminPassword;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> invitations = new HashMap<>();
    /** Registered push tokens, each with the session that registered it. */
    public final Map<String, String> devices = new HashMap<>();
    public final List<JSONObject> mails = new CopyOnWriteArrayList<>();
    private final List<JSONObject> activity = new ArrayList<>();
    private int nextId;

    private static final class User {
        String id, username, email, password;
        boolean isAdmin, active, mustChangePassword;

        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("username", username).put("email", email)
                    .put("isAdmin", isAdmin).put("active", active).put("mustChangePassword", mustChangePassword);
        }
    }

    private static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Serves on 127.0.0.1 at the given port (0 for any free one), with Camille's password as given. */
    public static SupervisionApiStub start(int port, Path dataDir, String adminPassword) throws IOException {
        return new SupervisionApiStub(port, dataDir, adminPassword);
    }

    private SupervisionApiStub(int port, Path dataDir, String adminPassword) throws IOException {
        this.dataDir = dataDir;
        this.adminPassword = adminPassword;
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1";
    }

    /** Back to the state of a fresh start, as a restart of this in-memory server: all sessions are lost. */
    public synchronized void reset() {
        users.clear();
        sessions.clear();
        invitations.clear();
        devices.clear();
        mails.clear();
        activity.clear();
        nextId = 1;
        User admin = newUser(MAIN_ADMIN, "camille@orbis-telecom.example");
        admin.isAdmin = true;
        admin.active = true;
        admin.password = adminPassword;
    }

    private User newUser(String username, String email) {
        User user = new User();
        user.id = "u" + nextId++;
        user.username = username;
        user.email = email;
        user.mustChangePassword = true;
        users.put(user.id, user);
        return user;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            String path = exchange.getRequestURI().getPath().substring("/api/v1/".length());
            synchronized (this) {
                reply = new JSONObject().put("data", route(exchange.getRequestMethod() + " " + path, body, exchange));
            }
        } catch (ApiError e) {
            status = e.status;
            reply = error(e.getMessage());
        } catch (JSONException | IOException e) {
            status = 400;
            reply = error("Requête invalide: " + e.getMessage());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object route(String call, JSONObject body, HttpExchange exchange) throws JSONException, IOException {
        String session = sessionCookie(exchange);
        switch (call) {
            case "POST auth/login":
                return login(body.optString("username"), body.optString("password"), exchange);
            case "POST auth/logout":
                sessions.remove(session);
                return new JSONObject();
            case "GET app/version":
                return new JSONObject(read("version.json"));
        }
        User user = users.get(sessions.get(session));
        if (user == null) {
            throw new ApiError(401, "Session expirée");
        }
        switch (call) {
            case "POST auth/change-password":
                return changePassword(user, body.optString("currentPassword"), body.optString("newPassword"));
            case "GET dashboard/state":
                return dashboard();
            case "POST devices/register":
                devices.put(required(body, "token"), session);
                return new JSONObject();
            case "POST devices/unregister":
                devices.remove(required(body, "token"));
                return new JSONObject();
        }
        if (!user.isAdmin) {
            throw new ApiError(403, "Accès réservé aux administrateurs");
        }
        String[] parts = call.split("/");
        switch (call) {
            case "POST admin/invite":
                return invite(user, required(body, "username"), required(body, "email"));
            case "GET admin/users":
                JSONArray list = new JSONArray();
                for (User each : users.values()) {
                    list.put(each.json());
                }
                return new JSONObject().put("users", list);
            case "GET admin/activity":
                return new JSONArray(activity);
            case "DELETE admin/activity":
                activity.clear();
                return new JSONObject();
        }
        if (parts.length == 4 && call.equals("POST admin/invitations/" + parts[2] + "/send")) {
            User invited = users.get(invitations.get(parts[2]));
            if (invited == null) {
                throw new ApiError(404, "Invitation introuvable");
            }
            invited.active = true;
            issuePassword(invited, "Invitation à la supervision Orbis Telecom");
            log(user, "Invitation envoyée à " + invited.email);
            return new JSONObject();
        }
        if (parts.length == 4 && call.equals("POST admin/users/" + parts[2] + "/reset-password-and-send")) {
            User target = managedUser(parts[2]);
            issuePassword(target, "Nouveau mot de passe temporaire");
            log(user, "Mot de passe réinitialisé pour " + target.username);
            return new JSONObject();
        }
        if (parts.length == 3 && call.equals("DELETE admin/users/" + parts[2])) {
            User target = managedUser(parts[2]);
            users.remove(target.id);
            invitations.values().remove(target.id);
            devices.values().removeIf(owner -> target.id.equals(sessions.get(owner)));
            sessions.values().removeIf(target.id::equals);
            log(user, "Utilisateur supprimé: " + target.username);
            return new JSONObject();
        }
        throw new ApiError(404, "Route inconnue: " + call);
    }

    private JSONObject login(String username, String password, HttpExchange exchange) throws JSONException {
        User user = users.values().stream().filter(u -> u.username.equals(username)).findFirst().orElse(null);
        if (user == null || user.password == null || !user.password.equals(password)) {
            throw new ApiError(401, "Identifiant ou mot de passe incorrect");
        }
        if (!user.active) {
            throw new ApiError(403, "Compte inactif");
        }
        String session = token(32);
        sessions.put(session, user.id);
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; HttpOnly");
        return new JSONObject().put("user", user.json());
    }

    private JSONObject changePassword(User user, String current, String next) throws JSONException {
        if (!current.equals(user.password)) {
            throw new ApiError(400, "Mot de passe actuel incorrect");
        }
        if (next.length() < 8) {
            throw new ApiError(400, "Le nouveau mot de passe doit faire au moins 8 caractères");
        }
        user.password = next;
        user.mustChangePassword = false;
        return new JSONObject().put("user", user.json());
    }

    private JSONObject dashboard() throws JSONException, IOException {
        JSONArray links = new JSONArray(read("links.json"));
        JSONArray down = new JSONArray();
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.getJSONObject(i);
            if ("down".equals(link.getString("status"))) {
                down.put(new JSONObject().put("client", link.getString("client")).put("name", link.getString("name"))
                        .put("type", link.getString("type")).put("city", link.getString("city")));
            }
        }
        return new JSONObject()
                .put("counts", new JSONObject().put("down", down.length()).put("up", links.length() - down.length()))
                .put("downLinks", down)
                .put("generatedAt", now());
    }

    private JSONObject invite(User admin, String username, String email) throws JSONException {
        if (users.values().stream().anyMatch(u -> u.username.equals(username))) {
            throw new ApiError(409, "Nom utilisateur déjà pris");
        }
        User user = newUser(username, email);
        String id = "inv" + user.id;
        invitations.put(id, user.id);
        log(admin, "Invitation créée pour " + username + " (" + email + ")");
        return new JSONObject().put("invitation", new JSONObject().put("id", id));
    }

    private User managedUser(String id) {
        User target = users.get(id);
        if (target == null) {
            throw new ApiError(404, "Utilisateur introuvable");
        }
        if (target.username.equals(MAIN_ADMIN)) {
            throw new ApiError(403, "Compte admin principal protégé");
        }
        return target;
    }

    /** Gives the user a new temporary password, to be changed at the next login, and mails it. */
    private void issuePassword(User user, String subject) throws JSONException {
        user.password = token(12);
        user.mustChangePassword = true;
        JSONObject mail = new JSONObject().put("to", user.email).put("subject", subject)
                .put("username", user.username).put("password", user.password);
        mails.add(mail);
        System.out.println("[supervision-api stub] mail " + mail);
    }

    private void log(User admin, String action) throws JSONException {
        activity.add(0, new JSONObject().put("username", admin.username).put("at", now()).put("action", action));
    }

    private String read(String file) throws IOException {
        try {
            return Files.readString(dataDir.resolve(file));
        } catch (IOException e) {
            throw new ApiError(500, "Données indisponibles: " + file);
        }
    }

    private static String required(JSONObject body, String key) {
        String value = body.optString(key).trim();
        if (value.isEmpty()) {
            throw new ApiError(400, "Champ requis: " + key);
        }
        return value;
    }

    private static String sessionCookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE)) {
                    return kv[1];
                }
            }
        }
        return "";
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String token(int length) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) {
            out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return out.toString();
    }
}
