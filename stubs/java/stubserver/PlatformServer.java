/*
 * Stand-in for the tracking platform's web service (getaiopenapi.asmx), which the app reaches at
 * http://api.example:8090 and http://service.example:8090. The real platform commands tracker devices; this one only
 * lets the app run: it keeps accounts, devices, alarms, geofences and settings in memory, seeded from
 * stubdata/platform.json (stubs/data on the class path), and answers each method the app calls from that state and
 * the request's form fields, in the reply shape its caller reads.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PlatformServer {
    private static final String PATH = "/getaiopenapi.asmx/";
    /** The reply of a lookup that found nothing. */
    private static final String NONE = "{\"state\":2002}";
    private static final String MEDIA_URL = "http://api.example:8090/media/";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** The commands that change a stored setting, and the GetDeviceSetInfo field each one sets. */
    private static final Map<String, String> SETTINGS = new HashMap<>();

    static {
        for (String type : new String[] {"SENSITIVITY", "WTWDYCKGJ", "WTWDYY", "TNGYY", "WTWDZNDWMS", "WTWDYJXM", "TNGDSKG",
                "TNGWORK"}) {
            SETTINGS.put(type, type);
        }
        String[][] renamed = {{"UPLOAD", "uploadTime"}, {"D1", "uploadTime"}, {"WORKMODEL", "workModel"}, {"PEDO", "pedo"},
                {"WALKTIME", "jbqTime"}, {"PHB", "dhb"}, {"REMIND", "clock"}, {"DRINKREMIND", "drinkremind"},
                {"SPOF0", "spof0"}, {"SPOF1", "spof1"}};
        for (String[] pair : renamed) {
            SETTINGS.put(pair[0], pair[1]);
        }
    }

    private static PlatformServer running;

    private JSONObject data;

    /** Starts the server once per JVM on the address api.example resolves to, port 8090. */
    public static synchronized PlatformServer start() {
        if (running == null) {
            running = new PlatformServer();
            running.load();
            // Another class loader of the same JVM (a second Robolectric sandbox) takes over the bound server.
            HttpServer http = (HttpServer) System.getProperties().get(PlatformServer.class.getName());
            try {
                if (http == null) {
                    http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), 8090), 0);
                    Thread starter = new Thread(http::start); // its dispatcher thread inherits the daemon flag
                    starter.setDaemon(true);
                    starter.start();
                    starter.join();
                    System.getProperties().put(PlatformServer.class.getName(), http);
                } else {
                    http.removeContext(PATH);
                    http.removeContext("/media/");
                }
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
            http.createContext(PATH, running::handle);
            http.createContext("/media/", running::media);
        }
        return running;
    }

    /** Puts the seed state back. */
    public static synchronized void reset() {
        start().load();
    }

    /** The live state (accounts, devices, ...), for tests that check what a call changed. */
    public static synchronized JSONObject data() {
        return start().data;
    }

    private void load() {
        try (InputStream in = PlatformServer.class.getResourceAsStream("/stubdata/platform.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try (InputStream in = exchange.getRequestBody()) {
            Map<String, String> form = parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String method = exchange.getRequestURI().getPath().substring(PATH.length());
            synchronized (PlatformServer.class) {
                reply = answer(method, form);
            }
        } catch (JSONException | RuntimeException e) {
            reply = "";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The files of the voice and picture messages, at the paths GetVoiceImgList gives. */
    private void media(HttpExchange exchange) throws IOException {
        byte[] body = new byte[0];
        synchronized (PlatformServer.class) {
            try {
                String id = exchange.getRequestURI().getPath().substring("/media/".length());
                for (JSONObject device : list("devices")) {
                    JSONObject item = find(array(device, "media"), "id", id);
                    body = item == null ? body : Base64.getDecoder().decode(item.getString("data"));
                }
            } catch (JSONException | RuntimeException e) {
                body = new byte[0];
            }
        }
        exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private String answer(String method, Map<String, String> f) throws JSONException {
        // the device of the request (DelVoiceImg's caller spells the field DevieID) and the account
        JSONObject device = find("devices", "id", f.getOrDefault("DeviceID", f.get("DevieID")));
        JSONObject user = find("accounts", "userID", f.get("UserID"));
        switch (method) {
            // accounts
            case "LoginByAndroid":
                return login(f);
            case "GetUserInfo":
                return user == null ? NONE : state(0).put("name", user.getString("name"))
                        .put("loginName", user.getString("loginName")).put("contact", user.getString("contact"))
                        .put("phone", user.getString("phone")).put("email", user.getString("email"))
                        .put("address", user.getString("address")).toString();
            case "UpdateUserInfo":
                if (user == null) {
                    return "0";
                }
                user.put("contact", f.get("FirstName")).put("phone", f.get("CellPhone")).put("email", f.get("Email"))
                        .put("address", f.get("Address"));
                return "2005";
            case "ChangePassword":
                JSONObject holder = "0".equals(f.get("TypeID")) ? find("accounts", "userID", f.get("ID"))
                        : find("devices", "id", f.get("ID"));
                if (holder == null || !holder.getString("password").equals(f.get("OldPass"))) {
                    return state(1).toString();
                }
                holder.put("password", f.get("NewPass"));
                return state(0).toString();
            case "SetWarn":
                JSONObject owner = "0".equals(f.get("TypeID")) ? find("accounts", "userID", f.get("ID"))
                        : find("devices", "id", f.get("ID"));
                if (owner == null) {
                    return NONE;
                }
                owner.put("warnStr", f.get("WarnStr"));
                return state(0).toString();

            // devices
            case "GetDeviceList":
                return deviceList(f);
            case "AddDevice":
                JSONObject added = find("devices", "sn", f.get("SN"));
                int code = added == null ? 2001 : added.getString("userID").equals(f.get("UserID")) ? 1002
                        : added.getInt("userID") != 0 ? 1001 : 0;
                if (code == 0) {
                    added.put("userID", Integer.parseInt(f.get("UserID")));
                }
                return state(code).toString();
            case "DelDevice":
                code = device == null ? 2001 : !device.getString("userID").equals(f.get("UserID")) ? 1001 : 0;
                if (code == 0) {
                    device.put("userID", 0);
                }
                return state(code).toString();
            case "GetDeviceStatus":
                if (device == null) {
                    return NONE;
                }
                JSONObject warn = alarms("1", device.getString("id")).stream().findFirst().orElse(new JSONObject());
                return state(0).put("status", status(device)).put("warnTxt", warn.optString("warn"))
                        .put("warnTime", warn.optString("createDate")).toString();
            case "GetMonitorByUserID":
                JSONArray devices = new JSONArray();
                for (JSONObject d : list("devices")) {
                    if (d.getString("userID").equals(f.get("UserID"))) {
                        devices.put(position(d, new JSONObject()));
                    }
                }
                return state(0).put("devices", devices).toString();
            case "GetTracking":
                return device == null ? NONE : position(device, state(0)).toString();
            case "GetDevicesHistory": // the track points from StartTime to EndTime, both "yyyy-MM-dd HH:mm:ss"
                JSONArray track = new JSONArray();
                for (int i = 0; device != null && device.has("track") && i < device.getJSONArray("track").length(); i++) {
                    JSONObject point = device.getJSONArray("track").getJSONObject(i);
                    String time = point.getString("pt");
                    if (time.compareTo(f.getOrDefault("StartTime", "")) >= 0
                            && time.compareTo(f.getOrDefault("EndTime", "~")) <= 0) {
                        track.put(point);
                    }
                }
                return device == null ? NONE : state(0).put("devices", track).toString();
            case "GetAddressByLatlng":
                return address(Double.parseDouble(f.get("Lat")), Double.parseDouble(f.get("Lng")));
            case "GetDeviceURL":
                return state(0).put("url", data.getString("helpUrl")).toString();
            case "GetDeviceDetail":
                if (device == null) {
                    return NONE;
                }
                JSONObject detail = state(0).put("Icon", device.getInt("icon"));
                for (String key : new String[] {"name", "sn", "hireExpireTime", "type", "phone", "userName", "cellPhone",
                        "carNum", "iccid", "glLbs", "glWifi"}) {
                    detail.put(key, device.getString(key));
                }
                return detail.toString();
            case "UpdateDevice5":
                if (device == null) {
                    return NONE;
                }
                if (LocalDate.parse(device.getString("hireExpireTime")).isBefore(LocalDate.now())) {
                    return state(2003).toString();
                }
                device.put("name", f.get("DeviceName")).put("carNum", f.get("CarNum")).put("phone", f.get("PhoneNumbe"))
                        .put("userName", f.get("CarUserName")).put("cellPhone", f.get("CellPhone"))
                        .put("glLbs", f.get("GlLBS")).put("glWifi", f.get("GlWIFI"))
                        .put("icon", Integer.parseInt(f.get("Icon")));
                return state(2005).toString();

            // alarm messages
            case "GetWarnList":
                java.util.List<JSONObject> found = alarms(f.get("TypeID"), f.get("ID"));
                int size = Integer.parseInt(f.get("PageCount")), from = (Integer.parseInt(f.get("PageNo")) - 1) * size;
                JSONArray page = new JSONArray();
                for (JSONObject alarm : found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()))) {
                    JSONObject of = find("devices", "id", alarm.getString("deviceID"));
                    page.put(new JSONObject().put("id", alarm.getInt("id")).put("name", of.getString("name"))
                            .put("warn", alarm.getString("warn")).put("createDate", alarm.getString("createDate"))
                            .put("deviceDate", alarm.getString("createDate")));
                }
                return found.isEmpty() ? NONE
                        : state(0).put("resSize", found.size()).put("arr", page).toString();
            case "ClearExceptionMessageForJND":
                return remove(data.getJSONArray("alarms"), alarms(f.get("TypeID"), f.get("ID")));
            case "DeleteExceptionMessage":
                java.util.List<String> ids = java.util.Arrays.asList(f.getOrDefault("IDs", "").split(","));
                java.util.List<JSONObject> ticked = new java.util.ArrayList<>();
                for (JSONObject alarm : alarms(f.get("TypeID"), f.get("ID"))) {
                    if (ids.contains(alarm.getString("id"))) {
                        ticked.add(alarm);
                    }
                }
                return remove(data.getJSONArray("alarms"), ticked);
            case "ClearExceptionMessageByID":
                java.util.List<JSONObject> one = new java.util.ArrayList<>();
                for (JSONObject alarm : alarms(f.get("TypeID"), f.get("ID"))) {
                    if (alarm.getString("id").equals(f.get("ExceptionID"))) {
                        one.add(alarm);
                    }
                }
                return remove(data.getJSONArray("alarms"), one);

            // geofences
            case "GetGeofence":
                JSONArray fences = new JSONArray();
                for (JSONObject fence : list("geofences")) {
                    if (device != null && fence.getString("deviceID").equals(device.getString("id"))) {
                        JSONArray points = fence.optJSONArray("points");
                        double lat = fence.optDouble("lat", 0), lng = fence.optDouble("lng", 0);
                        for (int i = 0; points != null && i < points.length(); i++) { // a polygon's centre
                            lat += points.getJSONObject(i).getDouble("lat") / points.length();
                            lng += points.getJSONObject(i).getDouble("lng") / points.length();
                        }
                        fences.put(new JSONObject().put("geofenceID", fence.getInt("geofenceID"))
                                .put("fenceType", fence.getString("fenceType")).put("fenceName", fence.getString("fenceName"))
                                .put("lat", lat).put("lng", lng).put("radius", fence.optString("radius", "0"))
                                .put("address", points == null ? address(lat, lng) : "")
                                .put("isAlarm", fence.getString("isAlarm")).put("createTime", fence.getString("createTime"))
                                .put("points", points == null ? new JSONArray() : points));
                    }
                }
                return fences.length() == 0 ? NONE : state(0).put("geofences", fences).toString();
            case "SaveGeofence2":
                return saveFence(device, f.get("GeofenceID"), new JSONObject().put("fenceType", "0")
                        .put("fenceName", f.get("GeofenceName")).put("lat", Double.parseDouble(f.get("Lat")))
                        .put("lng", Double.parseDouble(f.get("Lng"))).put("radius", f.get("Radius"))
                        .put("isAlarm", f.get("isAlarm")));
            case "SavePolygon":
                JSONArray points = new JSONArray();
                for (String point : f.getOrDefault("LatLngs", "").split("\\|")) {
                    String[] latLng = point.split(",");
                    if (latLng.length == 2) {
                        points.put(new JSONObject().put("lat", Double.parseDouble(latLng[0]))
                                .put("lng", Double.parseDouble(latLng[1])));
                    }
                }
                return points.length() < 3 ? "0" : saveFence(device, f.get("ZoneID"), new JSONObject()
                        .put("fenceType", "1").put("fenceName", f.get("Name")).put("points", points)
                        .put("isAlarm", f.get("isAlarm")));
            case "DelGeofence":
                JSONObject fence = find("geofences", "geofenceID", f.get("GeofenceID"));
                return fence == null || !fence.getString("deviceID").equals(f.get("DeviceID")) ? "0"
                        : remove(data.getJSONArray("geofences"), java.util.Collections.singletonList(fence));

            // settings and commands
            case "GetDeviceSetInfo":
                return device == null ? NONE
                        : new JSONObject(device.getJSONObject("settings").toString()).put("state", 0).toString();
            case "SendCommandByAPP":
                return command(device, f.getOrDefault("CommandType", ""), f.getOrDefault("Paramter", ""));
            case "GetResponse": // a device marked "asleep" never answers its commands
                JSONObject command = find("commands", "id", f.get("CommandID"));
                // isResponse comes from the stored asleep flag alone: no device is asked, so every
                // device not marked asleep counts as having answered at once.
                return command == null ? NONE : state(0).put("isResponse",
                        find("devices", "id", command.get("deviceID")).optBoolean("asleep") ? 0 : 1).toString();
            case "SendSMS":
                return device == null || device.getString("phone").isEmpty() ? "0" : "1";
            case "UpdateStep":
                if (device == null) {
                    return NONE;
                }
                device.getJSONObject("settings").put("tizhong", f.get("Tizhong")).put("buju", f.get("Buju"));
                return state(0).toString();
            case "GetSteps":
                return String.valueOf(device == null || !device.has("steps") ? 0 : device.getJSONArray("steps").getInt(0));
            case "GetSteps2":
                if (device == null) {
                    return NONE;
                }
                long daysAgo = ChronoUnit.DAYS.between(LocalDate.parse(f.get("SearchTime").replace('/', '-')), LocalDate.now());
                JSONArray steps = device.optJSONArray("steps");
                int count = steps != null && daysAgo >= 0 && daysAgo < steps.length() ? steps.getInt((int) daysAgo) : 0;
                double km = count * 0.7 / 1000, kg = device.getJSONObject("settings").optDouble("tizhong", 60);
                return state(0).put("step", String.valueOf(count)).put("distance", String.format(Locale.US, "%.2f", km))
                        .put("ka", String.valueOf(Math.round(kg * km * 1.036))).toString();

            // SIM and billing
            case "GetSIMStatus":
                return device == null || !device.has("sim") ? new JSONObject().put("code", 404).toString()
                        : new JSONObject().put("code", 200).put("data", device.getJSONObject("sim").toString()).toString();
            case "WxPay": // a billing stand-in: no prepay order is made and nothing is bought
                return new JSONObject().put("Code", 1).put("Message", "Payment is not available").toString();

            // voice and pictures
            case "GetVoiceImgList":
                JSONArray media = new JSONArray();
                for (JSONObject item : device == null ? new java.util.ArrayList<JSONObject>() : items(array(device, "media"))) {
                    JSONObject row = new JSONObject(item.toString()).put("id", item.getString("id"))
                            .put("path", MEDIA_URL + item.getString("id"));
                    row.remove("data");
                    media.put(row);
                }
                return media.length() == 0 ? NONE : state(0).put("arr", media).toString();
            case "SendVoice":
                if (device == null || f.getOrDefault("Voice", "").isEmpty()) {
                    return "0";
                }
                // The voice is only stored with the device's media, where GetVoiceImgList lists it
                // and /media/ serves it back; no device plays it.
                array(device, "media").put(new JSONObject().put("id", nextId()).put("status", "1").put("isSent", true)
                        .put("title", LocalDateTime.now().format(TIME)).put("detail", "").put("data", f.get("Voice")));
                return "1";
            case "DelVoiceImg": // ImgID 0: every picture of the device
                java.util.List<JSONObject> gone = new java.util.ArrayList<>();
                for (JSONObject item : device == null ? gone : items(array(device, "media"))) {
                    if ("0".equals(f.get("ImgID")) ? !"1".equals(item.getString("status"))
                            : item.getString("id").equals(f.get("ImgID"))) {
                        gone.add(item);
                    }
                }
                return device == null ? "0" : remove(array(device, "media"), gone);
            default:
                return "";
        }
    }

    private String login(Map<String, String> f) throws JSONException {
        String name = f.getOrDefault("Name", ""), pass = f.getOrDefault("Pass", "");
        if ("1".equals(f.get("LoginType"))) { // a device logs in with its number and password
            JSONObject device = find("devices", "sn", name);
            if (device == null || !pass.equals(device.getString("password"))) {
                return state(1).toString();
            }
            JSONObject owner = find("accounts", "userID", device.getString("userID"));
            return state(0).put("deviceInfo", new JSONObject().put("deviceID", device.getInt("id"))
                    .put("sn", device.getString("sn")).put("deviceName", device.getString("name"))
                    .put("model", device.getInt("model")).put("icon", device.getInt("icon"))
                    .put("showDw", device.getString("showDw")).put("warnStr", device.getString("warnStr"))
                    .put("timeZone", owner == null ? "China Standard Time" : owner.getString("timeZone"))).toString();
        }
        JSONObject account = find("accounts", "loginName", name);
        if (account == null || !pass.equals(account.getString("password"))) {
            return state(1).toString();
        }
        return state(0).put("userInfo", new JSONObject().put("userID", account.getInt("userID"))
                .put("loginName", account.getString("loginName")).put("timeZone", account.getString("timeZone"))
                .put("warnStr", account.getString("warnStr"))).toString();
    }

    private String deviceList(Map<String, String> f) throws JSONException {
        JSONArray arr = new JSONArray();
        for (JSONObject d : list("devices")) {
            if (d.getString("userID").equals(f.get("ID"))) {
                arr.put(new JSONObject().put("id", d.getInt("id")).put("sn", d.getString("sn"))
                        .put("name", d.getString("name")).put("model", d.getInt("model")).put("icon", d.getInt("icon"))
                        .put("sendCommand", d.getString("sendCommand")).put("showDw", d.getString("showDw"))
                        .put("status", status(d)));
            }
        }
        return arr.length() == 0 ? NONE : state(0).put("arr", arr).toString();
    }

    /** The status code (0 offline, 1 moving, 2 stopped) and the time of the last position, as "code-HH:mm". */
    private static String status(JSONObject device) throws JSONException {
        return device.getInt("status") + "-" + device.getString("positionTime").substring(11, 16);
    }

    /**
     * Position and status come straight from the stored device and never advance over time; only a
     * locate command touches them, and only positionTime.
     */
    private static JSONObject position(JSONObject device, JSONObject into) throws JSONException {
        return into.put("id", device.getInt("id")).put("name", device.getString("name")).put("sn", device.getString("sn"))
                .put("model", device.getInt("model")).put("icon", device.getInt("icon")).put("status", status(device))
                .put("positionTime", device.getString("positionTime")).put("lat", device.getString("lat"))
                .put("lng", device.getString("lng")).put("course", device.getString("course"))
                .put("speed", device.getString("speed")).put("isGPS", device.getInt("isGPS"))
                .put("isStop", device.getInt("status") == 2 ? 1 : 0).put("stm", device.getString("stm"))
                .put("battery", device.getString("battery"));
    }

    /** An address as the platform's geocoder would give it: here, the coordinates spelt out. */
    private static String address(double lat, double lng) {
        return String.format(Locale.US, "%.5f%s, %.5f%s", Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lng),
                lng < 0 ? "W" : "E");
    }

    /** The alarms of an account (TypeID 0, ID = user) or of a device (TypeID 1, ID = device), newest first. */
    private java.util.List<JSONObject> alarms(String typeId, String id) throws JSONException {
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        for (JSONObject alarm : list("alarms")) {
            JSONObject device = find("devices", "id", alarm.getString("deviceID"));
            if (id != null && id.equals("0".equals(typeId) ? device.getString("userID") : device.getString("id"))) {
                found.add(alarm);
            }
        }
        return found;
    }

    private String saveFence(JSONObject device, String id, JSONObject values) throws JSONException {
        if (device == null || values.optString("fenceName").isEmpty()) {
            return "0";
        }
        JSONObject fence = find("geofences", "geofenceID", id);
        if (fence == null || !fence.getString("deviceID").equals(device.getString("id"))) {
            fence = new JSONObject().put("geofenceID", nextId()).put("deviceID", device.getInt("id"))
                    .put("createTime", LocalDateTime.now().format(TIME));
            data.getJSONArray("geofences").put(fence);
        }
        for (java.util.Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            fence.put(key, values.get(key));
        }
        return fence.getString("geofenceID");
    }

    /** Records a command: a setting command changes the setting it names, a locate command the fix time. */
    private String command(JSONObject device, String type, String parameter) throws JSONException {
        if (type.isEmpty()) {
            return "-1";
        }
        if (device == null) {
            return "-2";
        }
        if (device.getInt("status") == 0) {
            return "-5";
        }
        // No command reaches a device. A setting command only writes its parameter into the stored
        // settings under the field SETTINGS names. A locate command (a type ending in LJDW, or CR)
        // stamps positionTime with now while lat and lng stay as they are. Every command is then
        // just appended to commands.
        if (SETTINGS.containsKey(type)) {
            device.getJSONObject("settings").put(SETTINGS.get(type), parameter);
        } else if (type.endsWith("LJDW") || type.equals("CR")) {
            device.put("positionTime", LocalDateTime.now().format(TIME));
        }
        JSONObject command = new JSONObject().put("id", nextId()).put("deviceID", device.getInt("id"))
                .put("commandType", type).put("paramter", parameter);
        array(data, "commands").put(command);
        return command.getString("id");
    }

    // ---- helpers

    private static JSONObject state(int state) throws JSONException {
        return new JSONObject().put("state", state);
    }

    private int nextId() throws JSONException {
        int id = data.getInt("nextId");
        data.put("nextId", id + 1);
        return id;
    }

    private static JSONArray array(JSONObject in, String key) throws JSONException {
        if (!in.has(key)) {
            in.put(key, new JSONArray());
        }
        return in.getJSONArray(key);
    }

    private java.util.List<JSONObject> list(String name) throws JSONException {
        return items(array(data, name));
    }

    private static java.util.List<JSONObject> items(JSONArray arr) throws JSONException {
        java.util.List<JSONObject> items = new java.util.ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            items.add(arr.getJSONObject(i));
        }
        return items;
    }

    private JSONObject find(String list, String key, Object value) throws JSONException {
        return find(array(data, list), key, value);
    }

    private static JSONObject find(JSONArray arr, String key, Object value) throws JSONException {
        for (JSONObject item : items(arr)) {
            if (String.valueOf(value).equals(item.optString(key))) {
                return item;
            }
        }
        return null;
    }

    /** Removes the items from the array: "1" when there were any, else "0". */
    private static String remove(JSONArray from, java.util.List<JSONObject> items) {
        for (int i = from.length() - 1; i >= 0; i--) {
            if (items.contains(from.opt(i))) {
                from.remove(i);
            }
        }
        return items.isEmpty() ? "0" : "1";
    }
}
