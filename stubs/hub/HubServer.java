/*
 * STAND-IN for the hub device (the box that drives the aircons, lights and things) and for the
 * cloud service the app also reaches (at the path /cloud/...). It is not the hub: it keeps one
 * JSON document of system data in memory (loaded from system.json), answers the app's reads with
 * it and applies the app's set-commands to it, so that what the app sends it reads back next
 * time. Every request is logged to stdout. JDK only.
 *
 *   java stubs/hub/HubServer.java [port] [system.json]      (default 2025, stubs/hub/system.json)
 *
 * Reads:  GET /getSystemData               the whole document
 *         GET /get<Part>                   one top-level part, e.g. getSystem, getAircons,
 *                                          getMyLights, getMyThings, getMyMonitors, getAppsStatus
 * Sets:   setAircon?json={uid:{info:{..},zones:{..}}}   merged into aircons
 *         setLight?json={id,..}  setThing?json={id,..}  setSensor?json={id,..}  merged into the item
 *         setSystem?json={..}                           merged into system
 *         setMonitor?json={id,..}                       stores the monitor; a blank name deletes it
 *         setScene?json={id,..}                         blank name deletes; runNow, or only id and
 *                                                       name, runs it; otherwise stores it; the undo
 *                                                       scene s0 puts back what the last run changed
 *         setNewGroupThingName?id=&name=                creates or renames a things group
 *         setThingToGroupThing?id=&groupId=&position=   moves a thing into a group
 *         setLightsAlarm?json={time,lights}             kept as myLightsAlarm
 *         setAllZoneSensorData                          the panel pushes its sensor data: no change
 * Cloud:  /cloud/<any read or set above> relays to the hub's document; /cloud/setMonitors?json=
 *         keeps the uploaded monitors, /cloud/getMonitors returns them.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HubServer {
    private final Map<String, Object> doc;
    private Object cloudMonitors;
    /** The parts a scene run changes, as they were before the last run (for the undo scene s0). */
    private Map<String, Object> beforeLastRun;

    HubServer(Map<String, Object> doc) {
        this.doc = doc;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2025;
        String file = args.length > 1 ? args[1] : "stubs/hub/system.json";
        String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        HubServer hub = new HubServer(asMap(Json.parse(text)));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", hub::handle);
        server.start();
        System.out.println("Hub stand-in on 127.0.0.1:" + port + " with " + file);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        System.out.println(LocalTime.now() + " " + exchange.getRequestMethod() + " " + path
                + (params.isEmpty() ? "" : " " + params));
        System.out.flush();
        int code = 200;
        String reply;
        try {
            boolean cloud = path.startsWith("/cloud/");
            String command = path.substring(cloud ? 7 : 1);
            synchronized (this) {
                reply = cloud ? cloud(command, params) : command(command, params);
            }
            if (reply == null) {
                code = 404;
                reply = "{\"error\":\"unknown command or item: " + command + "\"}";
            }
        } catch (RuntimeException e) {
            code = 400;
            reply = "{\"error\":" + Json.write(String.valueOf(e.getMessage())) + "}";
        }
        if (code != 200) {
            System.out.println("  -> " + code + " " + reply);
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String cloud(String command, Map<String, String> params) {
        switch (command) {
            case "setMonitors":
                cloudMonitors = Json.parse(required(params, "json"));
                return ok();
            case "getMonitors":
                return Json.write(cloudMonitors);
            default:
                return command(command, params);
        }
    }

    /** Applies one command to the document; null for an unknown command or item. */
    private String command(String command, Map<String, String> params) {
        if (command.equals("getSystemData")) {
            return Json.write(doc);
        }
        if (command.startsWith("get") && command.length() > 3) {
            String part = Character.toLowerCase(command.charAt(3)) + command.substring(4);
            return doc.containsKey(part) ? Json.write(doc.get(part)) : null;
        }
        switch (command) {
            case "setAircon": {
                Map<String, Object> aircons = part("aircons");
                for (Map.Entry<String, Object> e : asMap(Json.parse(required(params, "json"))).entrySet()) {
                    if (!aircons.containsKey(e.getKey())) {
                        return null;
                    }
                    merge(asMap(aircons.get(e.getKey())), asMap(e.getValue()));
                }
                return ok();
            }
            case "setLight":
                return mergeItem(part(part("myLights"), "lights"), params);
            case "setThing":
                return mergeItem(part(part("myThings"), "things"), params);
            case "setSensor":
                return mergeItem(part(part("mySensors"), "sensors"), params);
            case "setSystem":
                merge(part("system"), asMap(Json.parse(required(params, "json"))));
                return ok();
            case "setMonitor":
                return setMonitor(asMap(Json.parse(required(params, "json"))));
            case "setScene":
                return setScene(asMap(Json.parse(required(params, "json"))));
            case "setNewGroupThingName":
                return setGroupName(required(params, "id"), required(params, "name"));
            case "setThingToGroupThing":
                return moveThing(required(params, "id"), required(params, "groupId"),
                        Integer.parseInt(required(params, "position")));
            case "setLightsAlarm":
                doc.put("myLightsAlarm", asMap(Json.parse(required(params, "json"))));
                return ok();
            case "setAllZoneSensorData":
                return ok();
            default:
                return null;
        }
    }

    private String mergeItem(Map<String, Object> items, Map<String, String> params) {
        Map<String, Object> update = asMap(Json.parse(required(params, "json")));
        Object item = items.get(String.valueOf(update.get("id")));
        if (item == null) {
            return null;
        }
        merge(asMap(item), update);
        return ok();
    }

    private String setMonitor(Map<String, Object> monitor) {
        Map<String, Object> monitors = part(part("myMonitors"), "monitors");
        Object id = monitor.get("id");
        if ("".equals(monitor.get("name"))) {
            return monitors.remove(String.valueOf(id)) == null ? null : ok();
        }
        if (id == null) {
            id = newId(monitors, "e");
            monitor.put("id", id);
        }
        monitors.put(String.valueOf(id), monitor);
        return ok();
    }

    private String setScene(Map<String, Object> scene) {
        Map<String, Object> scenes = part(part("myScenes"), "scenes");
        String id = String.valueOf(scene.get("id"));
        if ("".equals(scene.get("name"))) {
            return scenes.remove(id) == null ? null : ok();
        }
        boolean onlyIdAndName = scene.keySet().stream().allMatch(k -> k.equals("id") || k.equals("name"));
        if (Boolean.TRUE.equals(scene.remove("runNow")) || onlyIdAndName) {
            if (id.equals("s0")) {
                return undoLastRun();
            }
            Map<String, Object> run = new LinkedHashMap<>();
            if (scenes.containsKey(id)) {
                run.putAll(asMap(scenes.get(id)));
            } else if (onlyIdAndName) {
                return null;
            }
            run.putAll(scene);
            runScene(run);
            return ok();
        }
        if (scenes.containsKey(id)) {
            asMap(scenes.get(id)).putAll(scene);
        } else {
            scenes.put(id, scene);
        }
        return ok();
    }

    /** Sets every aircon, light, thing and monitor the scene holds to the scene's settings. */
    private void runScene(Map<String, Object> scene) {
        beforeLastRun = new LinkedHashMap<>();
        for (String part : new String[]{"aircons", "myLights", "myThings", "myMonitors"}) {
            if (doc.containsKey(part)) {
                beforeLastRun.put(part, Json.parse(Json.write(doc.get(part))));
            }
        }
        mergeEach(part("aircons"), scene.get("aircons"));
        mergeEach(part(part("myLights"), "lights"), scene.get("lights"));
        mergeEach(part(part("myThings"), "things"), scene.get("things"));
        mergeEach(part(part("myMonitors"), "monitors"), scene.get("monitors"));
    }

    private String undoLastRun() {
        if (beforeLastRun == null) {
            return null;
        }
        doc.putAll(beforeLastRun);
        beforeLastRun = null;
        return ok();
    }

    private static void mergeEach(Map<String, Object> items, Object updates) {
        if (updates instanceof Map) {
            for (Map.Entry<String, Object> e : asMap(updates).entrySet()) {
                if (items.get(e.getKey()) instanceof Map && e.getValue() instanceof Map) {
                    Map<String, Object> update = new LinkedHashMap<>(asMap(e.getValue()));
                    update.remove("name");
                    merge(asMap(items.get(e.getKey())), update);
                }
            }
        }
    }

    private String setGroupName(String id, String name) {
        Map<String, Object> things = part("myThings");
        Map<String, Object> groups = part(things, "groups");
        Map<String, Object> group = groups.containsKey(id) ? asMap(groups.get(id)) : null;
        if (group == null) {
            group = new LinkedHashMap<>();
            group.put("id", id);
            group.put("itemsOrder", new ArrayList<>());
            groups.put(id, group);
            list(things, "groupsOrder").add(id);
        }
        group.put("name", name);
        return ok();
    }

    private String moveThing(String id, String groupId, int position) {
        Map<String, Object> things = part("myThings");
        Object thing = part(things, "things").get(id);
        Map<String, Object> groups = part(things, "groups");
        if (!(thing instanceof Map) || !groups.containsKey(groupId)) {
            return null;
        }
        for (Object group : groups.values()) {
            list(asMap(group), "itemsOrder").remove(id);
        }
        List<Object> order = list(asMap(groups.get(groupId)), "itemsOrder");
        order.add(Math.max(0, Math.min(position, order.size())), id);
        asMap(thing).put("groupId", groupId);
        return ok();
    }

    // ---- document helpers ----

    private Map<String, Object> part(String key) {
        return part(doc, key);
    }

    private static Map<String, Object> part(Map<String, Object> parent, String key) {
        if (!(parent.get(key) instanceof Map)) {
            parent.put(key, new LinkedHashMap<String, Object>());
        }
        return asMap(parent.get(key));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> parent, String key) {
        if (!(parent.get(key) instanceof List)) {
            parent.put(key, new ArrayList<>());
        }
        return (List<Object>) parent.get(key);
    }

    /** Copies every value of src into target, going into objects both hold. */
    private static void merge(Map<String, Object> target, Map<String, Object> src) {
        for (Map.Entry<String, Object> e : src.entrySet()) {
            if (target.get(e.getKey()) instanceof Map && e.getValue() instanceof Map) {
                merge(asMap(target.get(e.getKey())), asMap(e.getValue()));
            } else {
                target.put(e.getKey(), e.getValue());
            }
        }
    }

    private static String newId(Map<String, Object> items, String prefix) {
        int n = 1;
        while (items.containsKey(prefix + n)) {
            n++;
        }
        return prefix + n;
    }

    private static String required(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null) {
            throw new IllegalArgumentException("missing " + name);
        }
        return value;
    }

    private static String ok() {
        return "{\"ack\":true}";
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        if (!(o instanceof Map)) {
            throw new IllegalArgumentException("expected a JSON object");
        }
        return (Map<String, Object>) o;
    }

    /** A small JSON reader and writer: objects are LinkedHashMaps, arrays ArrayLists. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object value = p.value();
            p.space();
            if (p.i != p.s.length()) {
                throw p.error("trailing text");
            }
            return value;
        }

        private Object value() {
            space();
            if (i >= s.length()) {
                throw error("unexpected end");
            }
            char c = s.charAt(i);
            switch (c) {
                case '{': {
                    i++;
                    Map<String, Object> map = new LinkedHashMap<>();
                    space();
                    if (peek('}')) {
                        return map;
                    }
                    do {
                        space();
                        String key = string();
                        space();
                        expect(':');
                        map.put(key, value());
                        space();
                    } while (peek(','));
                    expect('}');
                    return map;
                }
                case '[': {
                    i++;
                    List<Object> list = new ArrayList<>();
                    space();
                    if (peek(']')) {
                        return list;
                    }
                    do {
                        list.add(value());
                        space();
                    } while (peek(','));
                    expect(']');
                    return list;
                }
                case '"':
                    return string();
                default:
                    if (s.startsWith("true", i)) {
                        i += 4;
                        return Boolean.TRUE;
                    }
                    if (s.startsWith("false", i)) {
                        i += 5;
                        return Boolean.FALSE;
                    }
                    if (s.startsWith("null", i)) {
                        i += 4;
                        return null;
                    }
                    return number();
            }
        }

        private Object number() {
            int start = i;
            // Any run of these characters is taken as the number, so +5, 01, .5 and 1. are
            // accepted here, unlike standard JSON, which rejects them; a run such as 1-2 reaches
            // Long.parseLong and throws a NumberFormatException.
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            if (n.isEmpty()) {
                throw error("unexpected character");
            }
            if (n.contains(".") || n.contains("e") || n.contains("E")) {
                return Double.parseDouble(n);
            }
            return Long.parseLong(n);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (i < s.length() && s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        // An unknown escape letter such as \q is kept as the bare letter here,
                        // whereas standard JSON rejects it. The escapes \", \\ and \/ also land in
                        // this branch and give the character itself, as JSON requires.
                        default: sb.append(e);
                    }
                } else {
                    // Raw control characters such as a literal tab are taken into the string as
                    // they are, whereas standard JSON requires them to be escaped.
                    sb.append(c);
                }
            }
            expect('"');
            return sb.toString();
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw error("expected '" + c + "'");
            }
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("bad JSON at " + i + ": " + what);
        }

        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(sb, o);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object o) {
            if (o instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (o instanceof List) {
                sb.append('[');
                for (int k = 0; k < ((List<?>) o).size(); k++) {
                    if (k > 0) {
                        sb.append(',');
                    }
                    write(sb, ((List<?>) o).get(k));
                }
                sb.append(']');
            } else if (o instanceof String) {
                sb.append('"');
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                sb.append('"');
            } else {
                sb.append(o);
            }
        }
    }
}
