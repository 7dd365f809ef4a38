/*
 * Stand-in for the app's account server (the fixed address in ApiClient cannot be had): a small JDK HTTP server on
 * 127.0.0.1 that keeps users with their profile fields, tokens, devices, steps and the privacy policies in memory and
 * answers the paths, methods and fields that ApiClient and its callers use, under /api (a watch's steps go to
 * PUT /step/{the watch's server id}, as the home tab sends them). A token is checked from the
 * header "Authorization: Basic base64(api_token:<token>)". Refusals come as {"status":N,"message":...}, and a
 * register with a taken or malformed e-mail also as {"result":{"error":[...]}}.
 *
 * Start: java -cp <classes> tw.com.telnotor.smartwatch.standin.AccountServer [port [locale title content version]]
 * and run the app with -Dsmartwatch.api.url=http://127.0.0.1:<port>/api
 */
package tw.com.telnotor.smartwatch.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AccountServer {
    public static class User {
        public int id;
        public String email, password, birthday, token = "";
        public int gender = -1, target, height, weight, privacyVersion;
    }

    public static class Device {
        public int id, userId;
        public String bluetoothAddr, deviceName, nickName;
        public final Map<String, Integer> steps = new LinkedHashMap<>();
    }

    private final HttpServer server;
    /**
     * Users, devices, steps, policies and reset requests live only in these maps, so every account
     * and token is gone when the process ends, where the real account server keeps them.
     */
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, Device> devices = new LinkedHashMap<>();
    private final Map<String, Object[]> policies = new HashMap<>();
    private final List<String> resetRequests = new ArrayList<>();
    private int lastUserId, lastDeviceId;

    public AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void setPrivacy(String locale, String title, String content, int version) {
        policies.put(locale, new Object[]{title, content, version});
    }

    public synchronized User user(String email) {
        return users.get(email);
    }

    public synchronized List<Device> devices() {
        return new ArrayList<>(devices.values());
    }

    public synchronized List<String> resetRequests() {
        return new ArrayList<>(resetRequests);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/api".length());
        Map<String, String> form = parse(read(exchange.getRequestBody()));
        String[] parts = path.split("/");
        User me = authorized(exchange);
        Object[] answer;
        if (method.equals("POST") && path.equals("/login"))
            answer = login(form);
        else if (method.equals("PUT") && path.equals("/user"))
            answer = register(form);
        else if (method.equals("POST") && path.equals("/forget_password"))
            answer = forgetPassword(form);
        else if (method.equals("GET") && path.startsWith("/content/privacy/") && parts.length == 4)
            answer = privacy(parts[3]);
        else if (me == null)
            answer = error(401, "Unauthenticated.");
        else if (method.equals("GET") && path.equals("/user/me"))
            answer = ok(userJson(me));
        else if (method.equals("POST") && path.equals("/user"))
            answer = updateUser(me, form);
        else if (method.equals("PUT") && path.equals("/device"))
            answer = registerDevice(me, form);
        else if (parts.length == 3 && parts[1].equals("device") && (method.equals("POST") || method.equals("DELETE")))
            answer = device(me, method, parts[2], form);
        else if (method.equals("PUT") && parts.length == 3 && parts[1].equals("step"))
            answer = steps(me, parts[2], form);
        else
            answer = error(404, "No route for " + method + " " + path);
        byte[] body = json(answer[1]).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders((Integer) answer[0], body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private User authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic "))
            return null;
        String pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        if (!pair.startsWith("api_token:") || pair.length() == "api_token:".length())
            return null;
        String token = pair.substring("api_token:".length());
        for (User user : users.values())
            if (token.equals(user.token))
                return user;
        return null;
    }

    private Object[] login(Map<String, String> form) {
        User user = users.get(form.get("email"));
        if (user == null || !user.password.equals(form.get("password")))
            return error(401, "Wrong e-mail or password");
        user.token = UUID.randomUUID().toString().replace("-", "");
        return ok(userJson(user));
    }

    private Object[] register(Map<String, String> form) {
        String email = form.get("email");
        List<Object> errors = new ArrayList<>();
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            errors.add("The email must be a valid email address.");
        else if (users.containsKey(email))
            errors.add("The email has already been taken.");
        if (form.get("password") == null || form.get("password").isEmpty())
            errors.add("The password field is required.");
        if (!errors.isEmpty())
            return new Object[]{422, map("status", 422, "message", "The given data was invalid.", "result", map("error", errors))};
        User user = new User();
        user.id = ++lastUserId;
        user.email = email;
        user.password = form.get("password");
        users.put(email, user);
        updateUser(user, form);
        return new Object[]{201, map("status", 201, "result", userJson(user))};
    }

    private Object[] forgetPassword(Map<String, String> form) {
        String email = form.get("email");
        if (!users.containsKey(email))
            return error(404, "No account uses " + email);
        // Nothing is mailed here: the address is only added to resetRequests, for resetRequests()
        // to report, although the answer says that a link was sent.
        resetRequests.add(email);
        return new Object[]{200, map("status", 200, "message", "A link to reset the password was sent to " + email)};
    }

    private Object[] privacy(String locale) {
        Object[] policy = policies.get(locale);
        if (policy == null)
            return error(404, "No privacy policy for " + locale);
        return ok(map("title", policy[0], "content", policy[1], "version", policy[2]));
    }

    private Object[] updateUser(User user, Map<String, String> form) {
        if (form.containsKey("birthday"))
            user.birthday = form.get("birthday");
        if (form.containsKey("gender"))
            user.gender = Integer.parseInt(form.get("gender"));
        if (form.containsKey("target"))
            user.target = Integer.parseInt(form.get("target"));
        if (form.containsKey("height"))
            user.height = Integer.parseInt(form.get("height"));
        if (form.containsKey("weight"))
            user.weight = Integer.parseInt(form.get("weight"));
        if (form.containsKey("privacy_version"))
            user.privacyVersion = Integer.parseInt(form.get("privacy_version"));
        return ok(userJson(user));
    }

    private Object[] registerDevice(User user, Map<String, String> form) {
        Device device = null;
        for (Device d : devices.values())
            if (d.userId == user.id && d.bluetoothAddr.equals(form.get("bluetoothAddr")))
                device = d;
        if (device == null) {
            device = new Device();
            device.id = ++lastDeviceId;
            device.userId = user.id;
            device.bluetoothAddr = form.get("bluetoothAddr");
            devices.put(device.id, device);
        }
        device.deviceName = form.get("deviceName");
        device.nickName = form.get("nickName");
        return ok(deviceJson(device));
    }

    private Object[] device(User user, String method, String id, Map<String, String> form) {
        Device device = id.matches("\\d+") ? devices.get(Integer.parseInt(id)) : null;
        if (device == null || device.userId != user.id)
            return error(404, "No device " + id);
        if (method.equals("DELETE")) {
            devices.remove(device.id);
            return new Object[]{200, map("status", 200, "message", "Device " + id + " removed")};
        }
        device.nickName = form.get("nickName");
        return ok(deviceJson(device));
    }

    private Object[] steps(User user, String id, Map<String, String> form) {
        Device device = id.matches("\\d+") ? devices.get(Integer.parseInt(id)) : null;
        if (device == null || device.userId != user.id)
            return error(404, "No device " + id);
        device.steps.put(form.get("date"), Integer.parseInt(form.get("step")));
        return ok(map("date", form.get("date"), "step", device.steps.get(form.get("date"))));
    }

    private Object userJson(User user) {
        List<Object> list = new ArrayList<>();
        for (Device d : devices.values())
            if (d.userId == user.id)
                list.add(deviceJson(d));
        return map("id", user.id, "api_token", user.token, "email", user.email, "birthday", user.birthday,
                "gender", user.gender, "target", user.target, "height", user.height, "weight", user.weight,
                "privacy_version", user.privacyVersion, "devices", list);
    }

    private static Object deviceJson(Device d) {
        return map("id", d.id, "bluetoothAddr", d.bluetoothAddr, "deviceName", d.deviceName, "nickName", d.nickName);
    }

    private static Object[] ok(Object result) {
        return new Object[]{200, map("status", 200, "result", result)};
    }

    private static Object[] error(int status, String message) {
        return new Object[]{status, map("status", status, "message", message)};
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static Map<String, String> parse(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static String json(Object value) {
        if (value == null)
            return "null";
        if (value instanceof Number)
            return value.toString();
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            return sb.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (List<?>) value)
                sb.append(sb.length() > 1 ? "," : "").append(json(item));
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toString().toCharArray())
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return sb.append('"').toString();
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 4)
            server.setPrivacy(args[1], args[2], args[3], Integer.parseInt(args[4]));
        System.out.println("Account server at " + server.url() + "; run the app with -Dsmartwatch.api.url=" + server.url());
    }
}
