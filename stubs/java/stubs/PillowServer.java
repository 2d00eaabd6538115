/*
 * PillowServer: a small working stand-in for the smart-pillow app's server, which can't be had.
 * It answers the HTTP calls the app makes (WebConfig's paths) and runs the WebSocket message room
 * that NetHelper.connectServer joins. It keeps users, tokens with their expiry, the SMS codes it
 * "sends" and the captcha it last drew (both printed to System.out, as a person would get them),
 * uploaded and bound devices, and the nights uploaded per user. Every reply is computed from that state.
 * Start: java -cp ... stubs.PillowServer [httpPort [wsPort]], then run the app with
 * -Dsmartpillow.server=http://localhost:18080
 * -Dsmartpillow.websocket=ws://localhost:18081/api/bmsg/room?code=200002&username=D:%1$s
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class PillowServer implements HttpHandler {
    /** How long a login token stays valid, in seconds (the login reply's "expired"). */
    public static final int TOKEN_SECONDS = 7 * 24 * 3600;
    private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final Pattern DEVICE = Pattern.compile("/api/device/([^/]+)/(bindMe|unbindMe)");
    private static final Pattern RAW_DATA = Pattern.compile("/api/user/(\\d+)/detail/raw_data(?:/(\\d+))?");

    static class User {
        long id;
        String name, email, phone, password;
    }

    private final Random random = new Random();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokenUser = new HashMap<>();
    private final Map<String, Long> tokenExpiry = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();      // phone -> code last sent
    private final Map<String, JsonObject> devices = new HashMap<>();   // sn -> uploaded device
    private final Map<Long, List<String>> binds = new HashMap<>();     // user id -> bound sns, last is active
    private final Map<Long, TreeMap<Long, byte[]>> nights = new HashMap<>(); // user id -> start ms -> record
    private final Map<String, Set<WebSocket>> rooms = new HashMap<>();
    private String captcha;
    private HttpServer http;
    private ExecutorService executor;
    private WebSocketServer ws;

    public static void main(String[] args) throws Exception {
        int httpPort = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("smartpillow.port", "18080"));
        int wsPort = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("smartpillow.wsport", "18081"));
        start(httpPort, wsPort);
    }

    public static PillowServer start(int httpPort, int wsPort) throws Exception {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        System.setProperty("sun.net.httpserver.nodelay", "true"); // else each small reply waits on the delayed ACK
        final PillowServer s = new PillowServer();
        s.executor = Executors.newCachedThreadPool();
        s.http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        s.http.createContext("/", s);
        s.http.setExecutor(s.executor);
        s.http.start();
        final CountDownLatch started = new CountDownLatch(1);
        s.ws = new WebSocketServer(new InetSocketAddress(wsPort)) {
            public void onStart() { started.countDown(); }
            public void onOpen(WebSocket conn, ClientHandshake hs) { s.join(conn, hs.getResourceDescriptor()); }
            public void onMessage(WebSocket conn, String msg) { s.relay(conn, msg); }
            public void onClose(WebSocket conn, int code, String reason, boolean remote) { s.leave(conn); }
            public void onError(WebSocket conn, Exception e) { log("ws error: " + e); started.countDown(); }
        };
        s.ws.setReuseAddr(true);
        s.ws.start();
        started.await(5, TimeUnit.SECONDS);
        log("started: http port " + httpPort + ", websocket port " + wsPort);
        return s;
    }

    public void stop() throws Exception {
        http.stop(0);
        executor.shutdownNow();
        ws.stop(1000);
        log("stopped");
    }

    /** The SMS code last "sent" to this phone, or null. */
    public synchronized String lastSmsCode(String phone) { return smsCodes.get(phone); }

    /** The text of the captcha last drawn, or null. */
    public synchronized String lastCaptcha() { return captcha; }

    /** Lets every token issued so far run out now (as time would). */
    public synchronized void expireTokens() {
        for (String t : tokenExpiry.keySet()) tokenExpiry.put(t, 0L);
    }

    /** Members now in the room of that username (e.g. "D:SN"). */
    public synchronized int roomSize(String username) {
        Set<WebSocket> room = rooms.get(username);
        return room == null ? 0 : room.size();
    }

    /** Sends a message to every member of the room, as the server's side of the room. */
    public synchronized void sendToRoom(String username, String msg) {
        Set<WebSocket> room = rooms.get(username);
        if (room != null) for (WebSocket c : room) c.send(msg);
    }

    static void log(String s) { System.out.println("[PillowServer] " + s); }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            Object reply;
            synchronized (this) {
                reply = route(method, path, ex.getRequestHeaders().getFirst("Authorization"), body, query);
            }
            if (reply == null) {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (reply instanceof byte[]) {
                send(ex, 200, "image/png", (byte[]) reply);
            } else {
                String s = reply.toString();
                send(ex, 200, s.startsWith("{") || s.startsWith("[") ? "application/json; charset=utf-8"
                        : "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            log("error: " + e);
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Returns the reply (String, JsonElement or PNG bytes), "" for an empty body, null for an unknown call. */
    private Object route(String method, String path, String token, byte[] body, Map<String, String> query) throws IOException {
        String call = method + " " + path;
        if (call.equals("GET /login/captcha")) return drawCaptcha();
        JsonObject args = json(body);
        if (call.equals("POST /login")) return login(args);
        if (call.equals("POST /api/user/register/verification")) return sendSms(args, false);
        if (call.equals("POST /api/user/me/forgetPwdVerifyPhone")) return sendSms(args, true);
        if (call.equals("POST /api/user/register")) return register(args);
        if (call.equals("POST /api/user/me/forgetPassword")) return forgetPassword(args);
        Matcher dev = DEVICE.matcher(path);
        Matcher raw = RAW_DATA.matcher(path);
        boolean known = call.equals("GET /api/user/me") || call.equals("GET /api/user/me/bind/devices")
                || call.equals("POST /api/user/me/password") || call.equals("POST /api/device/upload")
                || (method.equals("POST") && dev.matches()) || (method.equals("PUT") && raw.matches() && raw.group(2) != null)
                || (method.equals("GET") && raw.matches() && raw.group(2) == null);
        if (!known) return null;
        User user = userOf(token);
        if (user == null) return "";  // no or expired token: empty body
        if (call.equals("GET /api/user/me")) {
            JsonObject o = new JsonObject();
            o.addProperty("id", user.id);
            o.addProperty("account", user.phone);
            o.addProperty("phone", user.phone);
            return o;
        }
        if (call.equals("GET /api/user/me/bind/devices")) {
            JsonArray arr = new JsonArray();
            List<String> sns = bound(user);
            for (int i = 0; i < sns.size(); i++) {
                JsonObject o = new JsonObject();
                o.addProperty("active", i == sns.size() - 1);
                o.addProperty("sn", sns.get(i));
                o.addProperty("mac", str(devices.get(sns.get(i)), "mac"));
                arr.add(o);
            }
            return arr;
        }
        if (call.equals("POST /api/user/me/password")) {
            if (!user.phone.equals(str(args, "phone"))) return "手机号不符";
            if (!user.password.equals(str(args, "oldPassword"))) return "原密码错误";
            user.password = str(args, "newPassword");
            log("password changed for " + user.phone);
            return "success";
        }
        if (call.equals("POST /api/device/upload")) {
            devices.put(str(args, "sn"), args);
            log("device uploaded: " + args);
            return args;
        }
        if (dev.matches()) {
            String sn = dev.group(1);
            List<String> sns = bound(user);
            if (dev.group(2).equals("unbindMe")) {
                if (!sns.remove(sn)) return "设备未绑定";
                log("unbound " + sn + " from user " + user.id);
                return "ok";
            }
            if (!devices.containsKey(sn)) return "设备不存在";
            for (Map.Entry<Long, List<String>> e : binds.entrySet()) {
                if (e.getKey() != user.id && e.getValue().contains(sn)) return "设备已被其他用户绑定";
            }
            sns.remove(sn);
            sns.add(sn);
            log("bound " + sn + " to user " + user.id);
            return "ok";
        }
        // raw_data: only the token's own user
        long uid = Long.parseLong(raw.group(1));
        if (uid != user.id) return "";
        TreeMap<Long, byte[]> mine = nights.get(uid);
        if (mine == null) nights.put(uid, mine = new TreeMap<>());
        if (method.equals("PUT")) {
            mine.put(Long.parseLong(raw.group(2)), body);
            log("night uploaded: user " + uid + ", start " + raw.group(2) + ", mac " + query.get("mac") + ", " + body.length + " bytes");
            return "ok";
        }
        JsonArray arr = new JsonArray();
        long from = Long.parseLong(query.get("initOffset")), to = Long.parseLong(query.get("termOffset"));
        for (Map.Entry<Long, byte[]> e : mine.subMap(from, true, to, false).entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("i", e.getKey());
            o.addProperty("d", Base64.getEncoder().encodeToString(e.getValue()));
            arr.add(o);
        }
        return arr;
    }

    private byte[] drawCaptcha() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) sb.append(CAPTCHA_CHARS.charAt(random.nextInt(CAPTCHA_CHARS.length())));
        captcha = sb.toString();
        log("captcha: " + captcha);
        BufferedImage img = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF0F4F8));
        g.fillRect(0, 0, 120, 40);
        g.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < 5; i++) {
            g.setColor(new Color(random.nextInt(0xFFFFFF)));
            g.drawLine(random.nextInt(120), random.nextInt(40), random.nextInt(120), random.nextInt(40));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        for (int i = 0; i < 4; i++) {
            g.setColor(new Color(random.nextInt(0x80), random.nextInt(0x80), random.nextInt(0x80)));
            g.drawString(String.valueOf(captcha.charAt(i)), 10 + i * 26, 29 + random.nextInt(7) - 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private Object login(JsonObject args) {
        String given = str(args, "captcha");
        if (captcha == null || !captcha.equalsIgnoreCase(given)) return "验证码错误";
        String name = str(args, "nameOrEmailOrPhone");
        User user = null;
        for (User u : users) {
            if (!name.isEmpty() && (name.equals(u.phone) || name.equals(u.name) || name.equals(u.email))) user = u;
        }
        if (user == null || !user.password.equals(str(args, "password"))) return "用户名或密码错误";
        captcha = null; // used up
        String token = UUID.randomUUID().toString().replace("-", "");
        tokenUser.put(token, user);
        tokenExpiry.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000L);
        log("login " + user.phone + " token " + token);
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        o.addProperty("accountId", user.id);
        o.addProperty("expired", TOKEN_SECONDS);
        return o;
    }

    /** Register: only a new phone gets a code; forgotten password: only a known one. "" = not sent. */
    private Object sendSms(JsonObject args, boolean forExisting) {
        String phone = str(args, "phone");
        if (phone.isEmpty() || (userByPhone(phone) != null) != forExisting) return "";
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(phone, code);
        log("SMS to " + phone + ": code " + code);
        return "success";
    }

    private Object register(JsonObject args) {
        String phone = str(args, "phone");
        JsonObject err = new JsonObject();
        if (phone.isEmpty() || str(args, "password").isEmpty()) {
            err.addProperty("message", "手机号和密码不能为空");
        } else if (userByPhone(phone) != null) {
            err.addProperty("message", "该手机号已注册");
        } else if (!str(args, "verifyCode").equals(smsCodes.get(phone))) {
            err.addProperty("message", "验证码错误");
        } else {
            User u = new User();
            u.id = users.size() + 1;
            u.phone = phone;
            u.name = str(args, "name");
            u.email = str(args, "email");
            u.password = str(args, "password");
            users.add(u);
            smsCodes.remove(phone);
            log("registered " + phone + " as user " + u.id);
            return "success";
        }
        return err;
    }

    private Object forgetPassword(JsonObject args) {
        String phone = str(args, "phone");
        User u = userByPhone(phone);
        if (u == null) return "用户不存在";
        if (!str(args, "verificationcode").equals(smsCodes.get(phone))) return "验证码错误";
        if (str(args, "newpassword").isEmpty()) return "密码不能为空";
        u.password = str(args, "newpassword");
        smsCodes.remove(phone);
        log("password reset for " + phone);
        return "success";
    }

    private User userOf(String token) {
        Long exp = token == null ? null : tokenExpiry.get(token);
        return exp != null && exp > System.currentTimeMillis() ? tokenUser.get(token) : null;
    }

    private User userByPhone(String phone) {
        for (User u : users) if (u.phone.equals(phone)) return u;
        return null;
    }

    private List<String> bound(User u) {
        List<String> l = binds.get(u.id);
        if (l == null) binds.put(u.id, l = new ArrayList<>());
        return l;
    }

    // ---- WebSocket room ----

    private synchronized void join(WebSocket conn, String resource) {
        Map<String, String> q = parseQuery(resource.contains("?") ? resource.substring(resource.indexOf('?') + 1) : null);
        String room = q.get("username");
        if (!resource.startsWith("/api/bmsg/room?") || room == null || room.isEmpty()) {
            conn.close(1008, "no room");
            return;
        }
        conn.setAttachment(room);
        Set<WebSocket> members = rooms.get(room);
        if (members == null) rooms.put(room, members = new HashSet<>());
        members.add(conn);
        log("room " + room + " (code " + q.get("code") + "): joined, " + members.size() + " member(s)");
    }

    private synchronized void relay(WebSocket conn, String msg) {
        String room = conn.getAttachment();
        log("room " + room + " message: " + msg);
        Set<WebSocket> members = rooms.get(room);
        if (members != null) for (WebSocket c : members) c.send(msg);
    }

    private synchronized void leave(WebSocket conn) {
        String room = conn.getAttachment();
        Set<WebSocket> members = room == null ? null : rooms.get(room);
        if (members != null && members.remove(conn)) log("room " + room + ": left, " + members.size() + " member(s)");
    }

    // ---- helpers ----

    private static JsonObject json(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        if (!s.startsWith("{")) return new JsonObject();
        JsonElement e = JsonParser.parseString(s);
        return e.getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        try {
            for (String p : raw.split("&")) {
                int i = p.indexOf('=');
                if (i > 0) m.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }
}
