// The stand-in server's state and its WFC_* logic: the object tree read from objects.json, the
// variable logs, the generated media files and the queue of change messages the app polls.
// Callers hold the lock (synchronized on this object) for each call and for serialising results.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * Reads the data file once into JSON objects that every later call reads and edits in place, and
 * nothing here writes them back to that file. The constructor then builds a made-up history for
 * each logged variable, computes nextRun for each event and makes bytes for image, sound and
 * document media. Each variable set or event edit appends a message numbered from sequence, and
 * changes() returns the messages whose number is past the app's cursor.
 */
final class ObjectTree {

    /** An error that goes back to the app as a JSON-RPC error with this message. */
    static final class RpcError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        RpcError(String message) { super(message); }
    }

    /** One logged value: unix seconds and the value as stored on the variable. */
    record LogEntry(long time, Object value) { }

    // Message IDs the app handles (IPSProxy.processSnapshotChange / IPSEvent.processMessage).
    static final int VM_UPDATE = 10603;
    static final int EM_UPDATE = 10803, EM_CHANGEACTIVE = 10804, EM_CHANGELIMIT = 10805, EM_CHANGECYCLIC = 10810,
            EM_CHANGECYCLICDATEFROM = 10811, EM_CHANGECYCLICDATETO = 10812,
            EM_CHANGECYCLICTIMEFROM = 10813, EM_CHANGECYCLICTIMETO = 10814,
            EM_ADDSCHEDULEACTION = 10815, EM_REMOVESCHEDULEACTION = 10816,
            EM_ADDSCHEDULEGROUP = 10818, EM_REMOVESCHEDULEGROUP = 10819, EM_ADDSCHEDULEGROUPPOINT = 10821;

    private static final String[] CYCLIC_INTS = {"cyclicDateType", "cyclicDateValue", "cyclicDateDay",
            "cyclicDateDayValue", "cyclicTimeType", "cyclicTimeValue"};
    private static final String[] DATE_KEYS = {"day", "month", "year"};
    private static final String[] TIME_KEYS = {"hour", "minute", "second"};
    private static final String[] CHART_COLORS = {"#157CD6", "#D11111", "#2CA02C"};

    final String serverName;
    final ZoneId zone;
    private final String timezone;
    private final JSONArray configurators;
    private final JSONObject profiles;
    private final JSONObject objects;
    private final JSONObject archive;
    private final Map<Integer, List<LogEntry>> logs = new HashMap<>();
    private final Map<Integer, byte[]> mediaFiles = new HashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private int sequence = 1;

    /** Wall-clock unix seconds (Instant, not System.currentTimeMillis, which Robolectric fakes). */
    static long now() {
        return Instant.now().getEpochSecond();
    }

    ObjectTree(Path dataFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        serverName = data.getString("server");
        timezone = data.getString("timezone");
        zone = ZoneId.of(timezone);
        configurators = data.getJSONArray("configurators");
        profiles = data.getJSONObject("profiles");
        objects = data.getJSONObject("objects");
        archive = data.getJSONObject("archive");
        long now = now();
        for (int id : ids()) {
            JSONObject object = object(id);
            switch (object.getInt("type")) {
                case 2 -> { if (isLogged(id)) seedLog(id, object, now); }
                case 4 -> object.getJSONObject("data").put("nextRun", EventClock.nextRun(object.getJSONObject("data"), zone, now));
                case 5 -> makeMediaFile(id, object.getJSONObject("data"), now);
                default -> { }
            }
        }
    }

    // ---------------------------------------------------------------- lookups

    List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        for (Iterator<String> i = objects.keys(); i.hasNext(); )
            ids.add(Integer.parseInt(i.next().substring(2)));
        return ids;
    }

    JSONObject object(int id) {
        return objects.optJSONObject("ID" + id);
    }

    private JSONObject existing(int id) {
        JSONObject object = object(id);
        if (object == null)
            throw new RpcError("Object #" + id + " does not exist");
        return object;
    }

    /** Follows a link to its target; other objects are returned as they are. */
    private int resolve(int id) throws JSONException {
        JSONObject object = existing(id);
        return object.getInt("type") == 6 ? object.getJSONObject("data").getInt("targetID") : id;
    }

    boolean isLogged(int id) {
        JSONObject entry = archive.optJSONObject("ID" + id);
        return entry != null && entry.optBoolean("visible");
    }

    JSONObject configurator(int id) throws JSONException {
        for (int i = 0; i < configurators.length(); i++)
            if (configurators.getJSONObject(i).getInt("id") == id)
                return configurators.getJSONObject(i);
        throw new RpcError("WebFront #" + id + " does not exist");
    }

    /** A configurator without password takes any; an unknown one is left to the method (JSON-RPC error). */
    boolean authorized(int configuratorID, String user, String password) throws JSONException {
        for (int i = 0; i < configurators.length(); i++) {
            JSONObject c = configurators.getJSONObject(i);
            if (c.getInt("id") == configuratorID)
                return c.getString("password").isEmpty()
                        || ("webfront".equals(user) && c.getString("password").equals(password));
        }
        return true;
    }

    // ---------------------------------------------------------------- snapshots and changes

    JSONArray configuratorList() throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < configurators.length(); i++) {
            JSONObject c = configurators.getJSONObject(i);
            list.put(new JSONObject().put("id", c.getInt("id")).put("title", c.getString("title"))
                    .put("icon", c.getString("icon")).put("position", c.getInt("position"))
                    .put("mobile", c.getBoolean("mobile")));
        }
        return list;
    }

    /** WFC_GetSnapshotEx: 65535 means the configurator's root; any other ID is used as the root. */
    JSONObject snapshot(int configuratorID, int startID) throws JSONException {
        int root = startID == 65535 ? configurator(configuratorID).getInt("root") : startID;
        existing(root);
        Set<Integer> ids = new LinkedHashSet<>();
        Map<Integer, List<Integer>> children = childrenMap();
        collect(root, children, ids);
        return snapshotOf(root, ids);
    }

    /** WFC_GetSnapshot: the whole tree, rooted at 0. */
    JSONObject fullSnapshot(int configuratorID) throws JSONException {
        configurator(configuratorID);
        return snapshotOf(0, new LinkedHashSet<>(ids()));
    }

    private JSONObject snapshotOf(int root, Set<Integer> ids) throws JSONException {
        long now = now();
        JSONObject list = new JSONObject();
        JSONObject arch = new JSONObject();
        for (int id : ids) {
            JSONObject object = object(id);
            if (object.getInt("type") == 4)
                object.getJSONObject("data").put("nextRun", EventClock.nextRun(object.getJSONObject("data"), zone, now));
            list.put("ID" + id, object);
            if (archive.has("ID" + id))
                arch.put("ID" + id, archive.getJSONObject("ID" + id));
        }
        return new JSONObject().put("id", root).put("timestamp", sequence - 1)
                .put("compatibility", new JSONObject().put("version", "6.3").put("date", 0))
                .put("timezone", timezone).put("profiles", profiles).put("objects", list).put("archive", arch);
    }

    private Map<Integer, List<Integer>> childrenMap() throws JSONException {
        Map<Integer, List<Integer>> children = new TreeMap<>();
        for (int id : ids()) {
            int parent = object(id).getInt("parentID");
            if (parent != id)
                children.computeIfAbsent(parent, k -> new ArrayList<>()).add(id);
        }
        return children;
    }

    /** The object, its subtree, and each link target found there (with the target's subtree). */
    private void collect(int id, Map<Integer, List<Integer>> children, Set<Integer> out) throws JSONException {
        JSONObject object = object(id);
        if (object == null || !out.add(id))
            return;
        for (int child : children.getOrDefault(id, List.of()))
            collect(child, children, out);
        if (object.getInt("type") == 6)
            collect(object.getJSONObject("data").getInt("targetID"), children, out);
    }

    /** WFC_GetSnapshotChangesEx: the messages after the cursor; a cursor from the future forces a reload. */
    JSONArray changes(int configuratorID, int rootID, int cursor) throws JSONException {
        configurator(configuratorID);
        if (cursor >= sequence)
            throw new RpcError("Unknown timestamp " + cursor + ", please reload");
        JSONArray list = new JSONArray();
        for (JSONObject message : messages)
            if (message.getInt("TimeStamp") > cursor)
                list.put(message);
        return list;
    }

    void queue(int message, int sender, Object... data) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object o : data)
            array.put(o);
        messages.add(new JSONObject().put("Message", message).put("SenderID", sender)
                .put("TimeStamp", sequence++).put("Data", array));
    }

    // ---------------------------------------------------------------- WFC_Execute

    Object execute(int configuratorID, int actionID, int targetID, Object value) throws JSONException {
        configurator(configuratorID);
        int id = resolve(targetID);
        JSONObject object = existing(id);
        JSONObject data = object.optJSONObject("data");
        switch (object.getInt("type")) {
            case 2: {
                int action = data.getInt("customAction") != 0 ? data.getInt("customAction") : data.getInt("action");
                if (action < 10000)
                    throw new RpcError("Variable #" + id + " has no action");
                Object newValue = setVariable(id, value);
                JSONObject handler = object(action);
                if (handler != null && handler.getInt("type") == 3)
                    return runScript(action, object.getString("name") + " (#" + id + ") set to " + newValue);
                return "";
            }
            case 3:
                return runScript(id, null);
            case 4: {
                JSONObject changes;
                try {
                    changes = value instanceof JSONObject ? (JSONObject) value : new JSONObject(String.valueOf(value));
                } catch (JSONException e) {
                    throw new RpcError("Event #" + id + ": the value must be a JSON object");
                }
                applyEventChanges(id, data, changes);
                return "";
            }
            case 5:
                switch (data.getInt("type")) {
                    case 1: case 2: case 5:
                        return Base64.getEncoder().encodeToString(mediaFiles.get(id));
                    case 4:
                        return Base64.getEncoder().encodeToString(chartMetaData().toString().getBytes(StandardCharsets.UTF_8));
                    case 3:
                        throw new RpcError("Media #" + id + " is a stream: GET /wfc/" + configuratorID + "/proxy/" + id);
                    default:
                        throw new RpcError("Media #" + id + " cannot be shown");
                }
            default:
                throw new RpcError("Object #" + id + " cannot be executed");
        }
    }

    /** Sets a variable as its action would: value, lastUpdate, lastChange (only on change), VM_UPDATE, log. */
    Object setVariable(int id, Object value) throws JSONException {
        JSONObject object = existing(id);
        if (object.getInt("type") != 2)
            throw new RpcError("Object #" + id + " is not a variable");
        JSONObject data = object.getJSONObject("data");
        Object newValue = coerce(data.getInt("type"), value);
        Object oldValue = data.get("value");
        boolean changed = !sameValue(oldValue, newValue);
        long now = now();
        data.put("value", newValue);
        data.put("lastUpdate", now);
        if (changed)
            data.put("lastChange", now);
        queue(VM_UPDATE, id, newValue, changed, oldValue, now);
        if (isLogged(id))
            logs.computeIfAbsent(id, k -> new ArrayList<>()).add(new LogEntry(now, newValue));
        return newValue;
    }

    private static Object coerce(int type, Object value) {
        try {
            switch (type) {
                case 0:
                    if (value instanceof Boolean) return value;
                    if (value instanceof Number) return ((Number) value).doubleValue() > 0;
                    return Boolean.parseBoolean(String.valueOf(value)) || "1".equals(String.valueOf(value));
                case 1:
                    if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
                    if (value instanceof Number) return (int) Math.round(((Number) value).doubleValue());
                    return (int) Math.round(Double.parseDouble(String.valueOf(value).trim()));
                case 2:
                    if (value instanceof Boolean) return (Boolean) value ? 1.0 : 0.0;
                    if (value instanceof Number) return ((Number) value).doubleValue();
                    return Double.parseDouble(String.valueOf(value).trim().replace(',', '.'));
                default:
                    return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
            }
        } catch (NumberFormatException e) {
            throw new RpcError("Invalid value: " + value);
        }
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return a.equals(b);
    }

    /** The "script": its output names the script and the time, plus what it was run for. */
    private String runScript(int id, String input) throws JSONException {
        // Unlike the real server, which runs a script's code, this stub only sets lastExecute to
        // the current time and returns a line of text, so nothing a script would do, such as
        // setting variables or queueing messages, happens here.
        JSONObject script = existing(id);
        long now = now();
        script.getJSONObject("data").put("lastExecute", now);
        String time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.ofEpochSecond(now).atZone(zone));
        return "Script " + script.getString("name") + " (#" + id + ") ran at " + time
                + (input == null ? "" : ": " + input);
    }

    /** Applies the JSON the event editors send (snapshot data keys, plus "eventActive"), queueing EM_* messages. */
    private void applyEventChanges(int id, JSONObject data, JSONObject changes) throws JSONException {
        if (changes.has("eventActive") || changes.has("active")) {
            boolean active = changes.has("eventActive") ? changes.getBoolean("eventActive") : changes.getBoolean("active");
            data.put("active", active);
            queue(EM_CHANGEACTIVE, id, active);
        }
        if (changes.has("limit")) {
            data.put("limit", changes.getInt("limit"));
            queue(EM_CHANGELIMIT, id, data.getInt("limit"));
        }
        boolean cyclic = false;
        for (String key : CYCLIC_INTS)
            if (changes.has(key)) {
                data.put(key, changes.getInt(key));
                cyclic = true;
            }
        if (cyclic)
            queue(EM_CHANGECYCLIC, id, data.optInt("cyclicDateType"), data.optInt("cyclicDateValue"), data.optInt("cyclicDateDay"),
                    data.optInt("cyclicDateDayValue"), data.optInt("cyclicTimeType"), data.optInt("cyclicTimeValue"));
        mergePart(id, data, changes, "cyclicDateFrom", DATE_KEYS, EM_CHANGECYCLICDATEFROM);
        mergePart(id, data, changes, "cyclicDateTo", DATE_KEYS, EM_CHANGECYCLICDATETO);
        mergePart(id, data, changes, "cyclicTimeFrom", TIME_KEYS, EM_CHANGECYCLICTIMEFROM);
        mergePart(id, data, changes, "cyclicTimeTo", TIME_KEYS, EM_CHANGECYCLICTIMETO);
        if (changes.has("scheduleActions")) {
            JSONArray old = data.getJSONArray("scheduleActions");
            for (int i = 0; i < old.length(); i++)
                queue(EM_REMOVESCHEDULEACTION, id, old.getJSONObject(i).getInt("id"));
            JSONArray actions = new JSONArray();
            JSONArray given = changes.getJSONArray("scheduleActions");
            for (int i = 0; i < given.length(); i++) {
                JSONObject a = given.getJSONObject(i);
                actions.put(new JSONObject().put("id", a.getInt("id")).put("name", a.getString("name")).put("color", a.getInt("color")));
                queue(EM_ADDSCHEDULEACTION, id, a.getInt("id"), a.getString("name"), a.getInt("color"));
            }
            data.put("scheduleActions", actions);
        }
        if (changes.has("scheduleGroups")) {
            JSONArray old = data.getJSONArray("scheduleGroups");
            for (int i = 0; i < old.length(); i++)
                queue(EM_REMOVESCHEDULEGROUP, id, old.getJSONObject(i).getInt("id"));
            JSONArray groups = new JSONArray();
            JSONArray given = changes.getJSONArray("scheduleGroups");
            for (int i = 0; i < given.length(); i++) {
                JSONObject g = given.getJSONObject(i);
                JSONArray points = new JSONArray();
                queue(EM_ADDSCHEDULEGROUP, id, g.getInt("id"), g.getInt("days"));
                JSONArray givenPoints = g.getJSONArray("points");
                for (int j = 0; j < givenPoints.length(); j++) {
                    JSONObject p = givenPoints.getJSONObject(j);
                    JSONObject start = p.getJSONObject("start");
                    JSONObject time = new JSONObject().put("hour", start.getInt("hour"))
                            .put("minute", start.getInt("minute")).put("second", start.optInt("second"));
                    points.put(new JSONObject().put("id", p.getInt("id")).put("start", time).put("actionID", p.getInt("actionID")));
                    queue(EM_ADDSCHEDULEGROUPPOINT, id, g.getInt("id"), p.getInt("id"), time.getInt("hour"),
                            time.getInt("minute"), time.getInt("second"), p.getInt("actionID"));
                }
                groups.put(new JSONObject().put("id", g.getInt("id")).put("days", g.getInt("days")).put("points", points));
            }
            data.put("scheduleGroups", groups);
        }
        long nextRun = EventClock.nextRun(data, zone, now());
        if (nextRun != data.optLong("nextRun")) {
            data.put("nextRun", nextRun);
            queue(EM_UPDATE, id, data.getInt("lastRun"), (int) nextRun);
        }
    }

    private void mergePart(int id, JSONObject data, JSONObject changes, String key, String[] fields, int message) throws JSONException {
        if (!changes.has(key))
            return;
        JSONObject current = data.getJSONObject(key);
        JSONObject given = changes.getJSONObject(key);
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            if (given.has(fields[i]))
                current.put(fields[i], given.getInt(fields[i]));
            values[i] = current.optInt(fields[i]);
        }
        queue(message, id, values);
    }

    // ---------------------------------------------------------------- logs and charts

    /** WFC_GetLoggedValues(cfg, id, start, end, limit): newest first; 0 means no bound. */
    JSONArray loggedValues(int configuratorID, int variableID, long start, long end, int limit) throws JSONException {
        configurator(configuratorID);
        int id = resolve(variableID);
        if (!isLogged(id))
            throw new RpcError("Variable #" + id + " is not logged");
        List<LogEntry> log = logs.getOrDefault(id, List.of());
        JSONArray list = new JSONArray();
        for (int i = log.size() - 1; i >= 0 && (limit <= 0 || list.length() < limit); i--) {
            LogEntry e = log.get(i);
            if ((start == 0 || e.time() >= start) && (end == 0 || e.time() <= end))
                list.put(new JSONObject().put("TimeStamp", (int) e.time()).put("Value", e.value()));
        }
        return list;
    }

    /** WFC_RenderChart for a logged variable or a chart media (its datasets). */
    String renderChart(int configuratorID, int objectID, long start, int timeSpan, int density, boolean extrema,
                       boolean dynamic, int width, int height) throws JSONException {
        configurator(configuratorID);
        int id = resolve(objectID);
        JSONObject object = existing(id);
        List<Integer> variables = new ArrayList<>();
        if (object.getInt("type") == 5 && object.getJSONObject("data").getInt("type") == 4) {
            JSONArray datasets = chartMetaData().getJSONArray("datasets");
            for (int i = 0; i < datasets.length(); i++)
                variables.add(datasets.getJSONObject(i).getInt("variableID"));
        } else if (object.getInt("type") == 2 && isLogged(id) && object.getJSONObject("data").getInt("type") != 3) {
            variables.add(id);
        } else {
            throw new RpcError("Object #" + id + " has no chart");
        }
        List<ChartSvg.Series> series = new ArrayList<>();
        for (int v : variables) {
            JSONObject data = object(v).getJSONObject("data");
            JSONObject profile = profiles.optJSONObject(data.getString("customProfile").isEmpty() ? data.getString("profile") : data.getString("customProfile"));
            String kind = data.getInt("type") == 0 ? "bool" : new String[]{"line", "bar", "bool"}[archive.getJSONObject("ID" + v).getInt("type")];
            series.add(new ChartSvg.Series(kind, logs.getOrDefault(v, List.of()),
                    profile == null ? 0 : profile.getDouble("minValue"), profile == null ? 0 : profile.getDouble("maxValue"),
                    profile == null ? 2 : profile.getInt("digits"), profile == null ? "" : profile.getString("suffix")));
        }
        return ChartSvg.render(series, start, timeSpan, density, extrema && variables.size() == 1, dynamic,
                width, height, zone, now(), variables.size() > 1);
    }

    /** The content of a chart media: one dataset per logged, non-string variable. */
    private JSONObject chartMetaData() throws JSONException {
        JSONArray datasets = new JSONArray();
        List<Integer> ids = ids();
        ids.sort(null);
        for (int id : ids) {
            JSONObject object = object(id);
            if (object.getInt("type") == 2 && object.getJSONObject("data").getInt("type") != 3 && isLogged(id)) {
                String color = CHART_COLORS[datasets.length() % CHART_COLORS.length];
                datasets.put(new JSONObject().put("variableID", id)
                        .put("fillColor", datasets.length() == 0 ? color : "clear").put("strokeColor", color));
            }
        }
        return new JSONObject().put("type", "line").put("datasets", datasets);
    }

    /**
     * History for a logged variable, ending with its current value now: numbers follow a daily and a
     * yearly wave (every 5 minutes for two days, hourly for 400 days before), kept only where the
     * value (rounded to the profile's step or digits) changes; strings get a few entries an hour apart.
     */
    private void seedLog(int id, JSONObject variable, long now) throws JSONException {
        JSONObject data = variable.getJSONObject("data");
        List<LogEntry> log = new ArrayList<>();
        Object current = data.get("value");
        int type = data.getInt("type");
        if (type == 3) {
            for (int k = 5; k >= 1; k--)
                log.add(new LogEntry(now - k * 3600L, variable.getString("name") + " report " + (6 - k)));
        } else if (type == 0) {
            for (long t = now - 400 * 86400L; t < now; t += 43200)
                log.add(new LogEntry(t, (t / 43200) % 2 == 0));
        } else {
            JSONObject profile = profiles.optJSONObject(data.getString("profile"));
            double min = profile == null ? 0 : profile.getDouble("minValue");
            double max = profile == null ? 100 : profile.getDouble("maxValue");
            double step = profile == null ? 0 : profile.getDouble("stepSize");
            int digits = profile == null ? 0 : profile.getInt("digits");
            double range = max > min ? max - min : 100;
            double base = ((Number) current).doubleValue() - wave(now, range);
            Object last = null;
            for (long t = now - 400 * 86400L; t < now; t += t < now - 2 * 86400L ? 3600 : 300) {
                double v = Math.max(max > min ? min : -Double.MAX_VALUE, Math.min(max > min ? max : Double.MAX_VALUE, base + wave(t, range)));
                v = step > 0 ? Math.round(v / step) * step : Math.round(v * Math.pow(10, digits)) / Math.pow(10, digits);
                Object value = type == 1 ? (Object) (int) Math.round(v) : (Object) v;
                if (!value.equals(last))
                    log.add(new LogEntry(t, value));
                last = value;
            }
        }
        log.add(new LogEntry(now, current));
        logs.put(id, log);
        data.put("lastUpdate", now);
        data.put("lastChange", now);
    }

    private static double wave(long t, double range) {
        return range / 20 * Math.sin(2 * Math.PI * ((t % 86400) / 86400.0 - 0.375))
                + range / 10 * Math.sin(2 * Math.PI * ((t % 31557600) / 31557600.0 - 0.3));
    }

    // ---------------------------------------------------------------- media

    /** Makes the content of an image, sound or document media from its file extension; sets size and crc. */
    private void makeMediaFile(int id, JSONObject data, long now) throws JSONException {
        String file = data.getString("file").toLowerCase();
        String name = object(id).getString("name");
        byte[] content = switch (data.getInt("type")) {
            case 1 -> file.endsWith(".gif") ? MediaMaker.gif(name) : MediaMaker.image(name, id, file.endsWith(".jpg") ? "jpg" : "png");
            case 2 -> MediaMaker.wav();
            case 5 -> file.endsWith(".txt") ? MediaMaker.text(name, id) : MediaMaker.pdf(name, id);
            default -> null;
        };
        if (content == null)
            return;
        mediaFiles.put(id, content);
        CRC32 crc = new CRC32();
        crc.update(content);
        data.put("size", content.length);
        data.put("crc", String.format("%08X", crc.getValue()));
        data.put("lastUpdate", now / 86400.0 + 25569);
    }

    /** Whether the object is a stream media (for GET /wfc/<cfg>/proxy/<id>). */
    boolean isStream(int id) {
        JSONObject object = object(id);
        return object != null && object.optInt("type") == 5 && object.optJSONObject("data").optInt("type") == 3;
    }

    String name(int id) {
        JSONObject object = object(id);
        return object == null ? "" : object.optString("name");
    }
}
