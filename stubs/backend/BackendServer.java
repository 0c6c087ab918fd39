/*
 * Stand-in for the app's backend, which can't be had here: one small in-memory server on this
 * machine. It serves every endpoint of com.torvitro.hitmeup.api.ApiEndpoint over HTTP (JSON or
 * multipart in, JSON out), stores users, tokens, messages, favourites, blocks, reports and the
 * uploaded pictures and avatars (served back under /files/), and pushes each chat, greeting and
 * picture to the receiver's channel through PushServer. An unknown token gets 401, a bad request
 * 400. Run alone: java -cp ... backend.BackendServer [httpPort pushPort].
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the /files/ paths, sign-up is the only request that needs no token; every other path
 * first looks up the caller by auth_token, so an unknown path with a bad token gets 401 before
 * 404. The route, file and query methods hold this object's lock, which serializes all access to
 * the shared maps and lists of users, tokens, messages and files. A Refusal turns into its status,
 * and a JSON or runtime error into 400, both with an empty body. A message is stored and pushed
 * only when the receiver has not blocked the sender, but the message JSON is returned either way.
 */
public class BackendServer implements HttpHandler {

    /** The comment a new user starts with, until they write their own. */
    static final String STOCK_COMMENT = "What's up:)";
    static final String GREETING = "Hey!";
    /** How many users one random greeting reaches at most. */
    static final int RANDOM_GREETINGS = 3;

    static class User {
        int id;
        String token;
        String nickname;
        String hitokoto = STOCK_COMMENT;
        String avatarUrl = " ";
        String country;
        int gender;
        long updatedAt;
        long signupAt;
        int greetings;
        String registerId;
        final Set<Integer> favorites = new LinkedHashSet<Integer>();
        final Set<Integer> blocked = new LinkedHashSet<Integer>();
        final Map<String, Boolean> notificationOptions = new LinkedHashMap<String, Boolean>();

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("i", id).put("a", nickname).put("h", hitokoto).put("au", avatarUrl)
                    .put("ua", updatedAt).put("si", signupAt).put("rg", greetings).put("s", 1)
                    .put("country", country == null ? JSONObject.NULL : country).put("gender_type", gender);
        }
    }

    static class Message {
        int senderId;
        int receiverId;
        String type;
        String text;
        long updatedAt;

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject().put("senderId", senderId).put("sender_id", senderId)
                    .put("reciever_id", receiverId).put("chat_type", type).put("updated_at", updatedAt);
            return json.put("picture".equals(type) ? "picture_url" : "message", text);
        }
    }

    /** A request the server refuses, with its HTTP status. */
    static class Refusal extends Exception {
        final int status;

        Refusal(int status) {
            this.status = status;
        }
    }

    private final HttpServer http;
    private final PushServer push;
    private final String baseUrl;

    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<String, User> tokens = new HashMap<String, User>();
    private final List<Message> messages = new ArrayList<Message>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final List<String> reports = new ArrayList<String>();
    private final List<String> withdrawReasons = new ArrayList<String>();
    private int nextId = 1;
    private int nextFile = 1;

    public BackendServer(int httpPort, int pushPort) throws IOException {
        // answers go out at once rather than waiting on the client's delayed acknowledgement
        System.setProperty("sun.net.httpserver.nodelay", "true");
        http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        http.createContext("/", this);
        push = new PushServer(new InetSocketAddress("localhost", pushPort));
        baseUrl = "http://localhost:" + httpPort;
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int pushPort = args.length > 1 ? Integer.parseInt(args[1]) : 18081;
        new BackendServer(httpPort, pushPort).start();
        System.out.println("Backend on http://localhost:" + httpPort + ", push on ws://localhost:" + pushPort);
    }

    /** Starts both servers and returns once both take connections. */
    public void start() throws InterruptedException {
        http.start();
        push.start();
        for (int tries = 0; tries < 100; tries++) {
            try {
                new Socket("localhost", push.getAddress().getPort()).close();
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
    }

    public PushServer getPush() {
        return push;
    }

    /** The device token a user registered for notifications, or null. */
    public synchronized String registerId(int userId) {
        User user = users.get(userId);
        return user == null ? null : user.registerId;
    }

    /** Forgets every user, message and file. */
    public synchronized void reset() {
        users.clear();
        tokens.clear();
        messages.clear();
        files.clear();
        reports.clear();
        withdrawReasons.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        String type = "application/json";
        try {
            if (path.startsWith("/files/")) {
                body = file(path.substring("/files/".length()));
                type = "image/webp";
            } else {
                Map<String, Object> params = parse(exchange);
                body = route(path, params).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            body = new byte[0];
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized byte[] file(String name) throws Refusal {
        byte[] content = files.get(name);
        if (content == null) {
            throw new Refusal(404);
        }
        return content;
    }

    private synchronized Object route(String path, Map<String, Object> p) throws Refusal, JSONException {
        long now = System.currentTimeMillis() / 1000L;
        if (path.equals("/users/sign_up")) {
            String nickname = string(p, "nickname");
            User user = new User();
            user.id = nextId++;
            user.token = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
            user.nickname = nickname;
            user.updatedAt = now;
            user.signupAt = now;
            users.put(user.id, user);
            tokens.put(user.token, user);
            return new JSONObject().put("i", user.id).put("a", user.token);
        }
        User me = tokens.get(String.valueOf(p.get("auth_token")));
        if (me == null) {
            throw new Refusal(401);
        }
        switch (path) {
            case "/users/myself":
                return me.toJson();
            case "/users/find_by_id": {
                User user = users.get(integer(p, "id"));
                return user == null ? new JSONObject() : user.toJson();
            }
            case "/users/list": {
                List<User> list = others(me);
                Collections.reverse(list);
                return userList("u", list);
            }
            case "/users/profile":
                me.nickname = string(p, "nickname");
                me.hitokoto = string(p, "hitokoto");
                me.gender = integer(p, "gender_type");
                me.country = p.containsKey("country") && !"".equals(p.get("country")) ? String.valueOf(p.get("country")) : null;
                me.updatedAt = now;
                return me.toJson();
            case "/users/avatar":
                me.avatarUrl = store(p, "avatar");
                me.updatedAt = now;
                return me.toJson();
            case "/users/notification_option":
                return new JSONObject().put("ocn", option(me, "ocn")).put("ogn", option(me, "ogn"))
                        .put("fcn", option(me, "fcn")).put("fgn", option(me, "fgn"));
            case "/users/withdraw_reason":
                withdrawReasons.add(me.id + ": " + p.get("reason"));
                return new JSONObject();
            case "/users/destroy":
                users.remove(me.id);
                tokens.remove(me.token);
                return new JSONObject();
            case "/devices/register":
                me.registerId = string(p, "register_id");
                return new JSONObject();
            case "/favorites/list": {
                List<User> list = existing(me.favorites);
                int per = p.containsKey("per") ? integer(p, "per") : 100;
                int from = Math.min(list.size(), Math.max(0, (integer(p, "page") - 1) * per));
                return userList("u", list.subList(from, Math.min(list.size(), from + per)));
            }
            case "/favorites/add":
                me.favorites.add(existing(p, "favorite_user_id").id);
                return new JSONObject();
            case "/favorites/delete":
                me.favorites.remove(existing(p, "favorite_user_id").id);
                return new JSONObject();
            case "/blocks/list":
                return userList("u", existing(me.blocked));
            case "/blocks/add":
                me.blocked.add(existing(p, "blocked_user_id").id);
                return new JSONObject();
            case "/blocks/delete":
                me.blocked.remove(integer(p, "blocked_user_id"));
                return new JSONObject();
            case "/reports/add":
                reports.add(me.id + " reports " + existing(p, "user_id").id + ": " + string(p, "reason"));
                return new JSONObject();
            case "/chats/send":
                return send(me, existing(p, "reciever_id"), "talk", string(p, "message"), now);
            case "/chats/picture":
                return send(me, existing(p, "receiver_id"), "picture", store(p, "picture"), now);
            case "/greetings/send":
                return send(me, existing(p, "receiver_user_id"), "greeting", GREETING, now);
            case "/greetings/random": {
                List<User> candidates = others(me);
                Collections.shuffle(candidates);
                List<User> greeted = candidates.subList(0, Math.min(RANDOM_GREETINGS, candidates.size()));
                for (User user : greeted) {
                    send(me, user, "greeting", GREETING, now);
                }
                return userList("r", greeted);
            }
            case "/chats/history": {
                long after = p.containsKey("last_datetime") ? Long.parseLong(String.valueOf(p.get("last_datetime"))) : 0;
                Map<Integer, JSONArray> bySender = new LinkedHashMap<Integer, JSONArray>();
                for (Message message : messages) {
                    if (message.receiverId == me.id && message.updatedAt > after && !me.blocked.contains(message.senderId)) {
                        if (!bySender.containsKey(message.senderId)) {
                            bySender.put(message.senderId, new JSONArray());
                        }
                        bySender.get(message.senderId).put(message.toJson());
                    }
                }
                return new JSONObject().put("m", new JSONArray(bySender.values()));
            }
            default:
                throw new Refusal(404);
        }
    }

    /** Stores a message to a user who has not blocked the sender, and pushes it on their channel. */
    private JSONObject send(User sender, User receiver, String type, String text, long now) throws JSONException {
        Message message = new Message();
        message.senderId = sender.id;
        message.receiverId = receiver.id;
        message.type = type;
        message.text = text;
        message.updatedAt = now;
        if (!receiver.blocked.contains(sender.id)) {
            messages.add(message);
            if (type.equals("greeting")) {
                receiver.greetings++;
            }
            push.publish(String.valueOf(receiver.id), "event",
                    new JSONObject().put("message", message.toJson().toString()).toString());
        }
        return message.toJson();
    }

    /** The other users, leaving out those blocked either way. */
    private List<User> others(User me) {
        List<User> list = new ArrayList<User>();
        for (User user : users.values()) {
            if (user != me && !me.blocked.contains(user.id) && !user.blocked.contains(me.id)) {
                list.add(user);
            }
        }
        return list;
    }

    private List<User> existing(Set<Integer> ids) {
        List<User> list = new ArrayList<User>();
        for (int id : ids) {
            if (users.containsKey(id)) {
                list.add(users.get(id));
            }
        }
        return list;
    }

    private String store(Map<String, Object> p, String key) throws Refusal {
        if (!(p.get(key) instanceof byte[])) {
            throw new Refusal(400);
        }
        String name = "f" + (nextFile++) + ".webp";
        files.put(name, (byte[]) p.get(key));
        return baseUrl + "/files/" + name;
    }

    private static boolean option(User user, String key) {
        Boolean value = user.notificationOptions.get(key);
        return value == null || value;
    }

    private static JSONObject userList(String key, List<User> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (User user : list) {
            array.put(user.toJson());
        }
        return new JSONObject().put(key, array);
    }

    private User existing(Map<String, Object> p, String key) throws Refusal {
        User user = users.get(integer(p, key));
        if (user == null) {
            throw new Refusal(400);
        }
        return user;
    }

    private static String string(Map<String, Object> p, String key) throws Refusal {
        Object value = p.get(key);
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            throw new Refusal(400);
        }
        return String.valueOf(value);
    }

    private static int integer(Map<String, Object> p, String key) throws Refusal {
        try {
            return Integer.parseInt(string(p, key));
        } catch (NumberFormatException e) {
            throw new Refusal(400);
        }
    }

    /** The request's parameters: a JSON object's fields, or a multipart form's parts (files as bytes). */
    private static Map<String, Object> parse(HttpExchange exchange) throws IOException, JSONException, Refusal {
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, Object> params = new HashMap<String, Object>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, "--" + type.substring(type.indexOf("boundary=") + 9), params);
        } else if (body.length > 0) {
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.get(key));
            }
        }
        return params;
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, Object> params) throws Refusal {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String content = part.substring(headerEnd + 4, part.length() - 2);
            boolean isFile = part.substring(0, headerEnd).contains("filename=");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            params.put(name, isFile ? bytes : new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
