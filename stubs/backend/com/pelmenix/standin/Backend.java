// Backend stand-in for local runs and tests: NOT the real backend. It keeps its state in memory and
// computes every answer from what the app sends. This file: start-up, shared state, socket.io rooms.
// HTTP answers are in Web.java.
package com.pelmenix.standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {
    static final Object LOCK = new Object();
    static final ObjectMapper JSON = new ObjectMapper().configure(JsonParser.Feature.ALLOW_COMMENTS, true);
    static final SecureRandom RANDOM = new SecureRandom();

    static final class Account { String id, password, nick; }

    static final class Room {
        final String name;
        final Map<String, Object> video = new LinkedHashMap<>();
        final Map<String, Object> users = new LinkedHashMap<>();   // socket session id -> user object
        final List<Object> history = new ArrayList<>();
        Room(String name, String type, String isPublic, String title, String image) {
            this.name = name;
            video.putAll(map("type", type, "isroom", "room", "public", isPublic, "image", image, "title", title));
        }
    }

    // All state, guarded by LOCK. Rooms and bans are keyed by the upper-cased room id.
    static final Map<String, Account> ACCOUNTS = new HashMap<>();    // e-mail (lower case) -> account
    static final Map<String, Account> TOKENS = new HashMap<>();
    static final Map<String, Room> ROOMS = new LinkedHashMap<>();
    static final Map<String, Set<String>> BANS = new HashMap<>();    // room -> banned user ids
    static final Map<UUID, String> WHERE = new HashMap<>();          // socket session -> room
    /** Public channels: room id, title, description. */
    static final String[][] CHANNELS = {{"e2", "Public chat", "Talk with everybody"}, {"CINEMA", "Cinema", "Films to watch together"}};

    private static boolean started;

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Backend stand-in: https on 127.0.0.1:443, socket.io on 127.0.0.1:2053");
        new CountDownLatch(1).await();
    }

    /** Starts the HTTPS server and the socket.io server once; returns when both listen. */
    public static synchronized void start() {
        if (started) return;
        HttpsServer http = null;
        try {
            char[] password = System.getProperty("standin.password", "standin").toCharArray();
            String keyStore = System.getProperty("standin.keystore", "target/standin.p12");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) { ks.load(in, password); }
            // The JDK's own provider: under Robolectric another one may come first.
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
            http.setHttpsConfigurator(new HttpsConfigurator(ssl));
            http.createContext("/", new Web());
            http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin-http"); t.setDaemon(true); return t; }));
            http.start();

            Configuration config = new Configuration();
            config.setHostname("127.0.0.1");
            config.setPort(2053);
            config.setKeyStoreFormat("PKCS12");
            config.setKeyStore(new FileInputStream(keyStore));
            config.setKeyStorePassword(new String(password));
            config.getSocketConfig().setReuseAddress(true);
            // Long-polling only: netty-socketio answers the client's websocket probe with one noop on
            // the polling channel; when the client has already sent its next poll, its upgrade waits
            // on that poll until the next ping, and all it sends meanwhile waits with it.
            config.setTransports(Transport.POLLING);
            SocketIOServer io = new SocketIOServer(config);
            listen(io);
            io.start();
            HttpsServer h = http;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> { io.stop(); h.stop(0); }));
            started = true;
        } catch (Exception e) {
            if (http != null) http.stop(0);   // so that a later call can try again
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    private static void listen(SocketIOServer io) {
        io.addEventListener("joinserver", Object.class, (client, user, ack) -> {
            if (user instanceof Map) client.set("user", user);
        });
        io.addMultiTypeEventListener("joinRoom", (client, args, ack) -> {
            Object room = args.get(0), user = args.size() > 1 ? args.get(1) : null;
            join(io, client, String.valueOf(room), user instanceof Map ? user : client.get("user"));
        }, String.class, Object.class);
        io.addEventListener("getroomsmobile", Object.class, (client, data, ack) -> client.sendEvent("listofroomsmobile", roomList()));
        io.addEventListener("send", Map.class, (client, data, ack) -> send(io, client, data));
        io.addDisconnectListener(client -> leave(io, client));
    }

    private static void join(SocketIOServer io, SocketIOClient client, String name, Object user) {
        synchronized (LOCK) {
            leave(io, client);
            Room room = room(name);
            String key = key(name);
            client.joinRoom(key);
            WHERE.put(client.getSessionId(), key);
            // Only a user object is listed and announced; the public screen joins with "".
            if (user instanceof Map) room.users.put(client.getSessionId().toString(), user);
            client.sendEvent("usersInRoom", new LinkedHashMap<>(room.users));
            client.sendEvent("history", new ArrayList<>(room.history));
            if (user instanceof Map) io.getRoomOperations(key).sendEvent("userConnected", client, user);
        }
    }

    private static void leave(SocketIOServer io, SocketIOClient client) {
        synchronized (LOCK) {
            String key = WHERE.remove(client.getSessionId());
            if (key == null) return;
            client.leaveRoom(key);
            Object user = ROOMS.get(key).users.remove(client.getSessionId().toString());
            if (user != null) io.getRoomOperations(key).sendEvent("userDisconnected", client, user);
        }
    }

    @SuppressWarnings("unchecked")
    private static void send(SocketIOServer io, SocketIOClient client, Map<String, Object> data) {
        synchronized (LOCK) {
            String key = WHERE.get(client.getSessionId());
            if (key == null) return;
            Room room = ROOMS.get(key);
            Map<String, Object> message = new LinkedHashMap<>(data);
            message.put("msTime", System.currentTimeMillis());
            String type = String.valueOf(message.get("type"));
            Object body = message.get("message");
            if (type.equals("chat") || type.equals("sticker") || type.equals("myroom")) {
                room.history.add(message);
                if (room.history.size() > 100) room.history.remove(0);
            } else if ((type.equals("setMasterVideo") || type.equals("setVideo")) && body instanceof Map
                    && ((Map<String, Object>) body).get("type") != null) {
                room.video.put("type", String.valueOf(((Map<String, Object>) body).get("type")));
            } else if (type.equals("ban") && body != null) {
                BANS.computeIfAbsent(key, k -> new HashSet<>()).add(String.valueOf(body));
            }
            io.getRoomOperations(key).sendEvent("chat", client, message);
        }
    }

    /** listofroomsmobile: copies, since the events are written out after the lock is let go. */
    private static List<Object> roomList() {
        synchronized (LOCK) {
            List<Object> list = new ArrayList<>();
            for (Room r : ROOMS.values())
                list.add(map("name", r.name, "video", new LinkedHashMap<>(r.video), "users", new LinkedHashMap<>(r.users)));
            return list;
        }
    }

    static String key(String room) { return room.toUpperCase(Locale.ROOT); }

    /** The room of that id, made (private, no video) when first joined. Call under LOCK. */
    static Room room(String name) {
        return ROOMS.computeIfAbsent(key(name), k -> new Room(name, "none", "false", "", ""));
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static String randomString(String alphabet, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return s.toString();
    }

    static {
        for (String[] c : CHANNELS) room(c[0]);
    }
}
