// Replacement for the app's backend (http://api.travel.example/), which can't be had here: a small
// HTTP server keeping users, routes and schedule items in memory. It reads items out of message
// texts (a type from keywords, times from "yyyy-MM-dd HH:mm", other fields from the label word
// before each value, as LABELS lists them), keeps routes and their photos, and
// serves mailboxes, restaurants and the config from the files beside it. The app reaches it
// through the JVM's proxy setting (http.proxyHost/http.proxyPort).
// Run alone: java stubs/server/TripServer.java [port]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TripServer {

    static final String OK = "10086", DUPLICATE = "12345", NOT_SUPPORTED = "10001", ERROR = "12306";
    static final String[] PATTERNS = {"FLIGHT", "HOTEL", "JINGDIAN", "TRAIN", "TAXI"};
    static final String[][] KEYWORDS = {
        {"航班", "机票", "起飞", "flight"},
        {"酒店", "入住", "hotel"},
        {"景点", "景区", "门票", "sight"},
        {"火车", "列车", "车次", "train"},
        {"租车", "取车", "car rental"}};
    static final String[] START_FIELDS = {"take_off_time", "latest_time", "play_time", "go_off_time", "getTime"};
    static final String[] END_FIELDS = {"land_time", "checkout_time", null, "arrival_time", "returnTime"};
    static final Pattern TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}");
    /** The fields that cards and details read, each with the word that stands before its value. */
    static final String[][] LABELS = {
        {"flight_number", "航班号"}, {"airlines", "航空公司"}, {"from_city", "出发城市"}, {"to_city", "到达城市"},
        {"from_airport", "出发机场"}, {"to_airport", "到达机场"}, {"from_airport_address", "出发机场地址"},
        {"to_airport_address", "到达机场地址"}, {"from_airport_phone", "出发机场电话"},
        {"to_airport_phone", "到达机场电话"}, {"name", "姓名"}, {"hotel_name", "酒店"}, {"room_number", "房号"},
        {"sight_name", "景点"}, {"grade", "等级"}, {"address", "地址"}, {"phone", "电话"},
        {"train_number", "车次"}, {"seat", "座位"}, {"from_trainstation", "出发站"}, {"to_trainstation", "到达站"},
        {"company", "租车公司"}, {"carType", "车型"}, {"shopName", "取车门店"}, {"shopAddr", "取车地址"},
        {"runTime", "取车营业时间"}, {"returnShop", "还车门店"}, {"returnShopAddr", "还车地址"},
        {"returnShopPhone", "还车电话"}, {"returnShopRuntime", "还车营业时间"}};

    static class Item {
        String userId, text;
        Map<String, Object> fields = new LinkedHashMap<>();
    }

    private final Path dir;
    private final HttpServer http;
    private int lastId = 100000;
    private final Map<String, String[]> accounts = new LinkedHashMap<>(); // name -> password, user id
    private final List<Item> items = new ArrayList<>();
    private final Map<String, Map<String, Object>> routes = new LinkedHashMap<>();
    private final Map<String, String> routeOwners = new LinkedHashMap<>();
    private final Map<String, byte[]> photos = new LinkedHashMap<>();
    /** The access log: each request's method and URL, as a server's log keeps them. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public TripServer(Path dir, int port) throws IOException {
        this.dir = dir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TripServer server = new TripServer(Path.of("stubs", "server"), args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("TripServer listening on 127.0.0.1:" + server.port());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String api = exchange.getRequestURI().getPath().substring(1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (api.startsWith("photo/") && photos.containsKey(api.substring(6))) {
            reply(exchange, "image/jpeg", photos.get(api.substring(6)));
            return;
        }
        Map<String, String> p = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                p.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        // A JSON body (credentials come so) is a flat object of strings.
        if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/json")) {
            Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                    .matcher(new String(body, StandardCharsets.UTF_8));
            while (m.find()) {
                p.put(unescape(m.group(1)), unescape(m.group(2)));
            }
        }
        Map<String, Object> r;
        try {
            r = answer(api, p, exchange, body);
        } catch (RuntimeException e) {
            r = error(String.valueOf(e));
        }
        reply(exchange, "application/json; charset=utf-8", json(r).getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> answer(String api, Map<String, String> p, HttpExchange exchange, byte[] body)
            throws IOException {
        String user = p.getOrDefault("user_id", "");
        switch (api) {
            case "createuserid":
                return ok("user_id", newId());
            case "config": {
                Properties config = new Properties();
                try (Reader in = Files.newBufferedReader(dir.resolve("config.properties"))) {
                    config.load(in);
                }
                Map<String, Object> r = ok(null, null);
                for (String key : config.stringPropertyNames()) {
                    r.put(key, config.getProperty(key));
                }
                return r;
            }
            case "signin":
                if (accounts.containsKey(p.get("username"))) {
                    return error("该用户名已被注册");
                }
                accounts.put(p.get("username"), new String[] {p.get("password"), user});
                return ok("user_id", user);
            case "login": {
                String[] account = accounts.get(p.get("username"));
                if (account == null || !account[0].equals(p.get("password"))) {
                    return error("用户名或密码错误");
                }
                return ok("user_id", account[1]);
            }
            case "logout":
                return ok(null, null);
            case "scanmessage":
                return addItem(user, p.get("content"), typeOf(p.get("content")), "sms");
            case "appointparttern":
                return addItem(user, p.get("content"),
                        TIME.matcher(p.get("content")).find() ? List.of(PATTERNS).indexOf(p.get("parttern")) + 1 : 0, "manual");
            case "autoemail":
                return importMailbox(user, p.get("email"));
            case "query":
                return ok("return", itemsOf(user, "", "~"));
            case "routefoothold": {
                Map<String, Object> route = routes.get(p.get("route_id"));
                if (route == null || !user.equals(routeOwners.get(p.get("route_id")))) {
                    return error("没有这个行程");
                }
                return ok("return", itemsOf(user, (String) route.get("start_time"), route.get("end_time") + " 99"));
            }
            case "delschedule":
                items.removeIf(i -> i.userId.equals(user) && i.fields.get("source_id").equals(p.get("source_id")));
                return ok(null, null);
            case "querysource":
                for (Item i : items) {
                    if (i.fields.get("source_id").equals(p.get("source_id"))) {
                        return ok("return", i.text);
                    }
                }
                return error("没有这条来源");
            case "addroute": {
                Map<String, Object> route = new LinkedHashMap<>();
                String routeId = newId();
                route.put("route_id", routeId);
                route.put("route_name", p.get("route_name"));
                route.put("start_time", p.get("start_time"));
                route.put("end_time", p.get("end_time"));
                route.put("image_url", "");
                routes.put(routeId, route);
                routeOwners.put(routeId, user);
                return ok("route_id", routeId);
            }
            case "queryroute": {
                List<Object> list = new ArrayList<>();
                routes.forEach((id, route) -> {
                    if (user.equals(routeOwners.get(id))) {
                        list.add(route);
                    }
                });
                return ok("return", list);
            }
            case "delroute":
                if (user.equals(routeOwners.get(p.get("route_id")))) {
                    routes.remove(p.get("route_id"));
                    routeOwners.remove(p.get("route_id"));
                }
                return ok(null, null);
            case "upload":
                return upload(exchange, body);
            case "tuanlist":
                return restaurants(p.get("key_word"), Integer.parseInt(p.getOrDefault("page_index", "1")));
            default:
                return error("unknown api " + api);
        }
    }

    static int typeOf(String content) {
        String text = content == null ? "" : content.toLowerCase();
        for (int type = 0; type < KEYWORDS.length; type++) {
            for (String word : KEYWORDS[type]) {
                if (text.contains(word)) {
                    return type + 1;
                }
            }
        }
        return 0;
    }

    private Map<String, Object> addItem(String user, String content, int type, String sourceType) {
        if (type == 0) {
            return error(NOT_SUPPORTED, "无法识别的行程类型");
        }
        for (Item i : items) {
            if (i.userId.equals(user) && i.text.equals(content)) {
                return error(DUPLICATE, "该行程已导入过");
            }
        }
        Item item = new Item();
        item.userId = user;
        item.text = content;
        item.fields.put("type", String.valueOf(type));
        item.fields.put("source_id", newId());
        item.fields.put("source_type", sourceType);
        item.fields.put("lat", "0");
        item.fields.put("lon", "0");
        for (String[] label : LABELS) {
            // The label stands alone (no letter before it) and is followed by ":" or a space.
            Matcher v = Pattern.compile("(?<![\\p{L}\\p{N}])" + label[1] + "[:：\\s]+([^\\s，。；,;]+)").matcher(content);
            item.fields.put(label[0], v.find() ? v.group(1) : "");
        }
        Matcher m = TIME.matcher(content);
        if (m.find()) {
            item.fields.put(START_FIELDS[type - 1], m.group() + ":00");
            if (END_FIELDS[type - 1] != null && m.find()) {
                item.fields.put(END_FIELDS[type - 1], type == 2 ? m.group().substring(0, 10) : m.group() + ":00");
            }
        }
        items.add(item);
        return ok("source_id", item.fields.get("source_id"));
    }

    /** The user's items whose start time lies between from and to (as strings), by start time. */
    private List<Object> itemsOf(String user, String from, String to) {
        List<Item> found = new ArrayList<>();
        for (Item i : items) {
            String start = start(i);
            if (i.userId.equals(user) && start.compareTo(from) >= 0 && start.compareTo(to) <= 0) {
                found.add(i);
            }
        }
        found.sort(Comparator.comparing(TripServer::start));
        List<Object> list = new ArrayList<>();
        found.forEach(i -> list.add(i.fields));
        return list;
    }

    private static String start(Item i) {
        return (String) i.fields.getOrDefault(START_FIELDS[Integer.parseInt((String) i.fields.get("type")) - 1], "");
    }

    private Map<String, Object> importMailbox(String user, String email) throws IOException {
        Path box = dir.resolve("mail").resolve(email == null ? "" : email);
        if (email == null || email.isEmpty() || !Files.isDirectory(box)) {
            return error(NOT_SUPPORTED, "暂不支持该邮箱");
        }
        int added = 0;
        try (var files = Files.list(box)) {
            for (Path file : files.sorted().toList()) {
                String text = Files.readString(file).trim();
                if (addItem(user, text, typeOf(text), "email").get("retcode").equals(OK)) {
                    added++;
                }
            }
        }
        return ok("context", String.valueOf(added));
    }

    private Map<String, Object> upload(HttpExchange exchange, byte[] body) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String routeId = null;
        byte[] photo = null;
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            if (head.contains("name=\"route_id\"")) {
                routeId = content;
            } else if (head.contains("name=\"photo\"")) {
                photo = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        Map<String, Object> route = routes.get(routeId);
        if (route == null || photo == null) {
            return error("上传失败");
        }
        photos.put(routeId, photo);
        route.put("image_url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/photo/" + routeId);
        return ok("image_url", route.get("image_url"));
    }

    private Map<String, Object> restaurants(String city, int page) throws IOException {
        List<Object> list = new ArrayList<>();
        int index = 0;
        for (String line : Files.readAllLines(dir.resolve("restaurants.tsv"))) {
            String[] f = line.split("\t");
            if (f[0].equals(city) && index++ / 10 == page - 1) {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("food_name", f[1]);
                r.put("price", f[2]);
                r.put("descriptions", f[3]);
                list.add(r);
            }
        }
        return ok("return", list);
    }

    private String newId() {
        return String.valueOf(++lastId);
    }

    private static Map<String, Object> ok(String key, Object value) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("retcode", OK);
        if (key != null) {
            r.put(key, value);
        }
        return r;
    }

    private static Map<String, Object> error(String tip) {
        return error(ERROR, tip);
    }

    private static Map<String, Object> error(String retcode, String tip) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("retcode", retcode);
        r.put("tip_message", tip);
        return r;
    }

    /** A JSON string's content with its backslash escapes undone. */
    private static String unescape(String s) {
        Matcher m = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            int plain = "bfnrt".indexOf(e.charAt(0));
            char c = e.length() == 5 ? (char) Integer.parseInt(e.substring(1), 16) : plain >= 0 ? "\b\f\n\r\t".charAt(plain) : e.charAt(0);
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(c)));
        }
        return m.appendTail(sb).toString();
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            ((Map<?, ?>) value).forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(json(k)).append(':').append(json(v)));
            return sb.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            ((List<?>) value).forEach(v -> sb.append(sb.length() > 1 ? "," : "").append(json(v)));
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
