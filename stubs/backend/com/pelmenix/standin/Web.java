// Backend stand-in for local runs and tests: NOT the real backend. This file answers every HTTPS
// request (one server for all hosts; the Host header decides where paths clash): the app's API,
// pictures, a tiny video, and small pages in the shape of the video hosts the app reads.
package com.pelmenix.standin;

import static com.pelmenix.standin.Backend.ACCOUNTS;
import static com.pelmenix.standin.Backend.BANS;
import static com.pelmenix.standin.Backend.CHANNELS;
import static com.pelmenix.standin.Backend.LOCK;
import static com.pelmenix.standin.Backend.ROOMS;
import static com.pelmenix.standin.Backend.TOKENS;
import static com.pelmenix.standin.Backend.map;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Answers the app's API and stands in for the video and picture hosts it reads, keeping accounts,
 * tokens, rooms and bans in the shared Backend maps under LOCK; unlike the real hosts it serves no
 * actual footage or pictures, only placeholder files and minimal pages.
 */
final class Web implements HttpHandler {
    static final String MEDIA = "https://videohub.example/media/";
    static final String IMG = "https://videohub.example/img/";
    static final String[] COLORS = {"e53935", "8e24aa", "1e88e5", "43a047", "fb8c00", "00897b"};
    /** A minimal MP4: an "ftyp" box and an empty "mdat" box. */
    static final byte[] MP4 = ByteBuffer.allocate(32).putInt(24).put("ftypisom".getBytes(UTF_8)).putInt(512)
            .put("isommp41".getBytes(UTF_8)).putInt(8).put("mdat".getBytes(UTF_8)).array();
    private static Map<String, List<Map<String, Object>>> catalog;

    @Override
    public void handle(HttpExchange x) throws IOException {
        try {
            route(x);
        } catch (Exception e) {
            e.printStackTrace();
            reply(x, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        } finally {
            x.close();
        }
    }

    private void route(HttpExchange x) throws Exception {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = x.getRequestURI().getPath();
        String raw = x.getRequestURI().getRawQuery();
        Map<String, String> q = query(raw);
        if (host.equals("ok.ru") && path.startsWith("/videoembed/")) {
            page(x, okPage(safe(path.substring(12))));
        } else if (host.equals("video.sibnet.ru") && path.equals("/shell.php")) {
            page(x, sibnetPage(safe(q.get("videoid"))));
        } else if (host.equals("video.sibnet.ru") && path.startsWith("/v/")) {
            redirect(x, "//video.sibnet.ru/media/sibnet/" + path.substring(path.lastIndexOf('/') + 1));
        } else if (host.equals("vk.com")) {
            String id = q.containsKey("oid") && q.containsKey("id") ? q.get("oid") + "_" + q.get("id") : path;
            page(x, vkPage(safe(id)));
        } else if (host.equals("files.example")) {
            redirect(x, MEDIA + "direct/" + safe(path) + ".mp4");
        } else if (path.startsWith("/api/")) {
            json(x, api(path.substring(5), q, raw));
        } else if (path.equals("/utils/phforandroid.php")) {
            json(x, map("video", MEDIA + "ph/" + safe(q.get("q")) + ".mp4"));
        } else if (path.endsWith(".mp4")) {
            // Every path ending in .mp4, whatever its host, gets the same 32-byte file (an ftyp
            // box and an empty mdat box), so a player receives no frames, unlike a real media
            // host.
            reply(x, 200, "video/mp4", MP4);
        } else if (path.matches("/(img|assets|stickers)/.+")) {
            image(x, path);
        } else {
            reply(x, 404, "text/plain", "not found".getBytes(UTF_8));
        }
    }

    private Object api(String name, Map<String, String> q, String raw) throws IOException {
        synchronized (LOCK) {
            String email = q.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
            String password = q.getOrDefault("password", "");
            Backend.Account account = TOKENS.get(q.getOrDefault("token", ""));
            switch (name) {
                case "signup": {
                    String nick = q.getOrDefault("nick", "").trim();
                    if (ACCOUNTS.containsKey(email))
                        return map("success", "false", "message", "This e-mail is already registered");
                    Backend.Account a = new Backend.Account();
                    a.id = String.valueOf(ACCOUNTS.size() + 1);
                    a.password = password;
                    a.nick = nick;
                    ACCOUNTS.put(email, a);
                    return map("success", "true", "message", token(a));
                }
                case "login": {
                    Backend.Account a = ACCOUNTS.get(email);
                    if (a == null || !a.password.equals(password))
                        return map("success", "false", "message", "Wrong e-mail or password");
                    return map("success", "true", "message", token(a));
                }
                case "profile":
                    if (account == null) return map("success", "false", "message", "Unknown token");
                    return map("success", "true", "nick", account.nick, "avatar", IMG + "avatar/" + account.id + ".png",
                            "color", COLORS[Integer.parseInt(account.id) % COLORS.length], "id", account.id,
                            "birthday", "01.01.2000", "sex", 0, "social_link", "", "user_description", "");
                case "checkban": {
                    String room = Backend.key(q.getOrDefault("room", ""));
                    return map("ban", account != null && BANS.getOrDefault(room, Collections.emptySet()).contains(account.id));
                }
                case "searchvideo":
                    // Only youtube, rutube and sound look anything up, and only in titles from the
                    // bundled catalog.json (a missing resource gives no results); vk, ok, sibnet
                    // and direct just echo one result built from the typed text.
                    return search(searchParam(raw), q.getOrDefault("type", ""));
                case "createsessionmobile": {
                    String id;
                    do { id = Backend.randomString("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6); } while (ROOMS.containsKey(id));
                    // Stored the way the app's room list reads them: Base64 image, Base64 of the URL-encoded title.
                    ROOMS.put(id, new Backend.Room(id, q.getOrDefault("type", ""), "true",
                            b64(URLEncoder.encode(q.getOrDefault("title", ""), "UTF-8")), b64(q.getOrDefault("image", ""))));
                    return map("room", id);
                }
                case "publicchannel": {
                    List<Object> list = new ArrayList<>();
                    for (String[] c : CHANNELS)
                        list.add(map("avatar", IMG + "channel/" + c[0] + ".png", "title", c[1], "description", c[2],
                                "count", Backend.room(c[0]).users.size()));
                    return list;
                }
                default:
                    return map("success", "false", "message", "No such API: " + name);
            }
        }
    }

    private static String token(Backend.Account a) {
        String token = Backend.randomString("abcdefghijklmnopqrstuvwxyz0123456789", 32);
        TOKENS.put(token, a);
        return token;
    }

    /** The app puts the search text into the query unencoded: take all between "param=" and the last "&type=". */
    private static String searchParam(String raw) throws UnsupportedEncodingException {
        String s = raw == null ? "" : raw;
        int from = s.indexOf("param="), to = s.lastIndexOf("&type=");
        if (from < 0) return "";
        s = s.substring(from + 6, to > from ? to : s.length());
        try { return URLDecoder.decode(s, "UTF-8"); } catch (IllegalArgumentException e) { return s; }
    }

    private static List<Object> search(String param, String type) throws IOException {
        List<Object> results = new ArrayList<>();
        String p = param.trim();
        switch (type) {
            case "youtube": case "rutube": case "sound":
                for (Map<String, Object> e : catalog().getOrDefault(type, Collections.emptyList()))
                    if (String.valueOf(e.get("title")).toLowerCase(Locale.ROOT).contains(p.toLowerCase(Locale.ROOT)))
                        results.add(map("image", e.get("image"), "title", e.get("title"), "type", type, "source", e.get("source")));
                break;
            case "vk": {
                Matcher m = Pattern.compile("(-?\\d+)_(\\d+)").matcher(p);
                String page = p.startsWith("http") ? p : m.find() ? "https://vk.com/video_ext.php?oid=" + m.group(1) + "&id=" + m.group(2)
                        : "https://vk.com/video/" + URLEncoder.encode(p, "UTF-8");
                results.add(map("image", IMG + "vk.png", "title", "vk.com video " + p, "type", type, "source", b64(page)));
                break;
            }
            case "ok": case "sibnet": {
                Matcher m = Pattern.compile("\\d+").matcher(p.replaceFirst("^https?://[^/]*", ""));
                String id = m.find() ? m.group() : safe(p);
                results.add(map("image", IMG + type + ".png", "title", type + " video " + id, "type", type, "source", id));
                break;
            }
            case "direct": {
                String name = p.replaceAll("[?#].*$", "").replaceAll("/+$", "");
                results.add(map("image", IMG + "direct.png", "title", name.substring(name.lastIndexOf('/') + 1), "type", type, "source", b64(p)));
                break;
            }
            default:
        }
        return results;
    }

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, List<Map<String, Object>>> catalog() throws IOException {
        if (catalog == null) {
            try (InputStream in = Web.class.getResourceAsStream("/catalog.json")) {
                catalog = in == null ? new HashMap<>() : Backend.JSON.readValue(in, Map.class);
            }
        }
        return catalog;
    }

    // ---- pages in the shape of the video hosts ----

    /** ok.ru embed: div.vid-card_cnt whose data-options JSON holds flashvars.metadata, itself JSON with videos[].url (best last). */
    private static String okPage(String id) throws IOException {
        List<Object> videos = new ArrayList<>();
        for (String quality : new String[]{"144", "360", "720"})
            videos.add(map("name", quality, "url", MEDIA + "ok/" + id + "/" + quality + ".mp4"));
        String metadata = Backend.JSON.writeValueAsString(map("movie", map("id", id), "videos", videos));
        String options = Backend.JSON.writeValueAsString(map("flashvars", map("metadata", metadata)));
        // The page holds only the one div the app reads, whose three quality URLs all point back
        // at this server's placeholder .mp4.
        return "<html><body><div class=\"vid-card_cnt\" data-options=\"" + attr(options) + "\"></div></body></html>";
    }

    /** Sibnet shell: the player's relative "/v/…/ID.mp4" address, which redirects. */
    private static String sibnetPage(String id) {
        return "<html><body><video id=\"player\"></video><script>player.src([{src: \"/v/"
                + Integer.toHexString(id.hashCode()) + "/" + id + ".mp4\", type: \"video/mp4\"}]);</script></body></html>";
    }

    private static String vkPage(String id) {
        StringBuilder s = new StringBuilder("<html><body><video>");
        for (String quality : new String[]{"240", "360", "480", "720"})
            s.append("<source src=\"").append(MEDIA).append("vk/").append(id).append('.').append(quality).append(".mp4\" type=\"video/mp4\">");
        return s.append("</video></body></html>").toString();
    }

    // ---- helpers ----

    /** The one Base64 form of the app: URL-safe alphabet, no padding, UTF-8. */
    static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(UTF_8));
    }

    private static String safe(String s) {
        String clean = s == null ? "" : s.replaceAll("[^A-Za-z0-9_-]", "");
        return clean.isEmpty() ? "video" : clean;
    }

    private static String attr(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try { q.putIfAbsent(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8")); }
            catch (IllegalArgumentException e) { q.putIfAbsent(k, v); }
        }
        return q;
    }

    /** A small picture of one colour, picked from the path; JPEG or GIF where the name asks for it, else PNG. */
    private static void image(HttpExchange x, String path) throws IOException {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT).replace("jpeg", "jpg");
        String format = ext.matches("jpg|gif") ? ext : "png";
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        // Each picture is a 48×48 square of one colour taken from path.hashCode(), so a given path
        // always yields the same square, never the real image at that address.
        for (int i = 0; i < 48 * 48; i++) img.setRGB(i % 48, i / 48, path.hashCode() & 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        reply(x, 200, "image/" + (format.equals("jpg") ? "jpeg" : format), out.toByteArray());
    }

    private static void json(HttpExchange x, Object body) throws IOException {
        reply(x, 200, "application/json; charset=utf-8", Backend.JSON.writeValueAsBytes(body));
    }

    private static void page(HttpExchange x, String html) throws IOException {
        reply(x, 200, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    private static void redirect(HttpExchange x, String location) throws IOException {
        x.getResponseHeaders().set("Location", location);
        reply(x, 302, "text/plain", new byte[0]);
    }

    private static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
    }
}
