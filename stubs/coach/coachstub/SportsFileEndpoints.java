// Stand-in for the coach service's activity-file import: a FIT file posted as multipart form data is
// read (header, CRC, definition and data messages), previewed from its session and record messages,
// and on import kept once per file as a run of the account; and the sports platforms the account
// can authorise, each connected once the vendor sends the browser back with the state it was given.
package coachstub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SportsFileEndpoints implements CoachStub.Endpoints {
    static final String FILES = "/integrations/sports/files";
    /** Seconds from the Unix epoch to the FIT epoch, 1989-12-31T00:00:00Z. */
    static final long FIT_EPOCH = 631065600L;

    static final String SPORTS = "/integrations/sports";
    /** The account's connected platforms, one item each (id = the platform). */
    static final String CONNECTIONS = SPORTS + "/connections";
    /** The platforms whose authorization pages the app opens: id, name, page (COROS: one host per region). */
    static final String[][] PROVIDERS = {
        {"xiaomi", "小米运动健康", "https://account.xiaomi.com/oauth2/authorize"},
        {"polar", "Polar Flow", "https://flow.polar.com/oauth2/authorization"},
        {"coros", "COROS", "https://mcp%s.coros.com/oauth2/authorize"},
        {"suunto", "Suunto", "https://cloudapi-oauth.suunto.com/oauth/authorize"},
    };
    /** Authorization state handed out -> {owner, provider}, until the vendor sends it back. */
    static final Map<String, Object[]> pending = new HashMap<>();

    @Override
    public void register(Routes r) {
        r.post(FILES + "/preview", c -> preview(c.owner(), form(c)));
        r.post(FILES + "/import", c -> importFile(c.owner(), form(c)));
        r.get(SPORTS + "/providers", c -> providers(c.owner()));
        r.post(SPORTS + "/{provider}/authorize", c -> authorize(c, c.owner(), c.param("provider"), c.json()));
        r.get(SPORTS + "/{provider}/callback", c -> callback(c.param("provider"), c.query));
        r.delete(SPORTS + "/{provider}/connection", c -> Store.remove(c.owner(), CONNECTIONS, c.param("provider")) == null
                ? Reply.error(404, code("not_connected")) : new JSONObject().put("provider", c.param("provider")).put("connected", false));
    }

    private static JSONObject code(String code) throws Exception {
        return new JSONObject().put("code", code);
    }

    /** An error detail as the app reads it: the code it maps to a message, and the reason. */
    private static JSONObject code(String code, String message) {
        try {
            return code(code).put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject providers(long uid) throws Exception {
        JSONArray list = new JSONArray();
        for (String[] p : PROVIDERS) {
            list.put(new JSONObject().put("id", p[0]).put("name", p[1])
                    .put("connected", Store.find(uid, CONNECTIONS, p[0]) != null)
                    .put("authorization_ready", true).put("configuration_status", "ready")
                    .put("file_import", true).put("cloud_import_implemented", false)
                    .put("last_synced_at", JSONObject.NULL));
        }
        return new JSONObject().put("providers", list);
    }

    /** The vendor page to send the user to, with a fresh state and this service's callback as redirect. */
    static Object authorize(Call c, long uid, String provider, JSONObject body) throws Exception {
        String page = null;
        for (String[] p : PROVIDERS) if (p[0].equals(provider)) page = p[2];
        if (page == null) return Reply.error(404, code("adapter_not_implemented"));
        String region = body.optString("region", "");
        if ("coros".equals(provider)) {
            if (!region.matches("cn|eu|us")) return Reply.error(400, code("region_required"));
            page = String.format(page, region);
        } else if ("suunto".equals(provider) && !"global".equals(region)) {
            return Reply.error(400, code("suunto_region_contract_required"));
        }
        String state = UUID.randomUUID().toString();
        synchronized (pending) {
            pending.put(state, new Object[]{uid, provider});
        }
        String redirect = "https://" + c.host + "/api/coach-svc" + SPORTS + "/" + provider + "/callback";
        return new JSONObject().put("status", "authorizing").put("provider", provider)
                .put("authorization_url", page + "?response_type=code&client_id=coach-svc&state=" + state
                        + "&redirect_uri=" + URLEncoder.encode(redirect, "UTF-8"));
    }

    /** Where the vendor sends the browser back: a code for a state handed out connects that platform. */
    static Object callback(String provider, Map<String, String> query) throws Exception {
        Object[] request;
        synchronized (pending) {
            request = pending.remove(String.valueOf(query.get("state")));
        }
        if (request == null || !provider.equals(request[1]) || query.get("code") == null) {
            return Reply.error(400, code("invalid_state"));
        }
        Store.remove((Long) request[0], CONNECTIONS, provider);
        Store.add((Long) request[0], CONNECTIONS, new JSONObject().put("id", provider).put("connected_at", Store.now()));
        return new JSONObject().put("provider", provider).put("connected", true);
    }

    /** One multipart form part: its field name, file name (or null) and bytes. */
    static final class Part {
        String name;
        String fileName;
        byte[] data;
    }

    static Map<String, Part> form(Call c) {
        String type = c.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) throw Reply.fail(400, "multipart body required");
        String boundary = type.substring(at + 9).replace("\"", "").trim();
        byte[] body = c.body;
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int start = indexOf(body, marker, 0);
        while (start >= 0) {
            int headerStart = start + marker.length;
            // "--" after the marker ends the body.
            if (headerStart + 1 < body.length && body[headerStart] == '-' && body[headerStart + 1] == '-') break;
            headerStart += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, marker, headerStart);
            if (headerEnd < 0 || next < 0) throw Reply.fail(400, "malformed multipart body");
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            Part part = new Part();
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase().startsWith("content-disposition:")) continue;
                part.name = attribute(line, "name");
                part.fileName = attribute(line, "filename");
            }
            int dataStart = headerEnd + 4;
            int dataEnd = next - 2; // the CRLF before the next marker
            part.data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
            if (part.name != null) parts.put(part.name, part);
            start = next;
        }
        return parts;
    }

    private static String attribute(String line, String key) {
        // An attribute is found only in the exact form semicolon, space, key, equals, double
        // quote. Unquoted values and other spacing, which Content-Disposition parameter syntax
        // allows, give null here.
        int at = line.indexOf("; " + key + "=\"");
        if (at < 0) return null;
        int from = at + key.length() + 4;
        int to = line.indexOf('"', from);
        return to < 0 ? null : line.substring(from, to);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String text(Map<String, Part> form, String name) {
        Part part = form.get(name);
        return part == null ? null : new String(part.data, StandardCharsets.UTF_8).trim();
    }

    /** What a FIT file says about the activity in it. */
    static final class FitSummary {
        String sport;
        Long startTime;
        Double elapsedSeconds;
        Double timerSeconds;
        Double distanceMeters;
        Integer avgHr;
        Integer maxHr;
        int points;
        double gpsMeters;
        Double lastLat;
        Double lastLon;
    }

    /** CRC-16 of the FIT protocol over data[0, length). */
    static int fitCrc(byte[] data, int length) {
        int[] table = {0x0000, 0xCC01, 0xD801, 0x1400, 0xF001, 0x3C00, 0x2800, 0xE401,
                0xA001, 0x6C00, 0x7800, 0xB401, 0x5000, 0x9C01, 0x8801, 0x4400};
        int crc = 0;
        for (int i = 0; i < length; i++) {
            int b = data[i] & 0xFF;
            int tmp = table[crc & 0xF];
            crc = (crc >> 4) & 0x0FFF;
            crc = crc ^ tmp ^ table[b & 0xF];
            tmp = table[crc & 0xF];
            crc = (crc >> 4) & 0x0FFF;
            crc = crc ^ tmp ^ table[(b >> 4) & 0xF];
        }
        return crc;
    }

    static FitSummary readFit(byte[] file) {
        if (file.length < 14) throw Reply.fail(422, code("invalid_fit", "not a FIT file"));
        int headerSize = file[0] & 0xFF;
        if ((headerSize != 12 && headerSize != 14) || file[8] != '.' || file[9] != 'F' || file[10] != 'I' || file[11] != 'T') {
            throw Reply.fail(422, code("invalid_fit", "not a FIT file"));
        }
        long dataSize = (file[4] & 0xFFL) | (file[5] & 0xFFL) << 8 | (file[6] & 0xFFL) << 16 | (file[7] & 0xFFL) << 24;
        if (headerSize + dataSize + 2 != file.length) throw Reply.fail(422, code("invalid_fit", "FIT size mismatch"));
        int crc = (file[file.length - 2] & 0xFF) | (file[file.length - 1] & 0xFF) << 8;
        if (crc != fitCrc(file, file.length - 2)) throw Reply.fail(422, code("invalid_fit", "FIT checksum mismatch"));

        FitSummary summary = new FitSummary();
        int[][][] definitions = new int[16][][];   // local type -> {{global, bigEndian}, {field, size}...}
        int[] devBytes = new int[16];
        int pos = headerSize;
        int end = (int) (headerSize + dataSize);
        while (pos < end) {
            int header = file[pos++] & 0xFF;
            int local;
            boolean definition;
            boolean developer = false;
            if ((header & 0x80) != 0) {
                // In FIT, the low five bits of a compressed timestamp header are a time offset.
                // This reader takes only the local type from such a header and applies no offset
                // to any timestamp.
                local = (header >> 5) & 0x3;     // compressed timestamp header: a data message
                definition = false;
            } else {
                local = header & 0x0F;
                definition = (header & 0x40) != 0;
                developer = (header & 0x20) != 0;
            }
            if (definition) {
                boolean big = file[pos + 1] == 1;
                int global = big ? ((file[pos + 2] & 0xFF) << 8 | (file[pos + 3] & 0xFF))
                        : ((file[pos + 2] & 0xFF) | (file[pos + 3] & 0xFF) << 8);
                int count = file[pos + 4] & 0xFF;
                pos += 5;
                int[][] def = new int[count + 1][];
                def[0] = new int[]{global, big ? 1 : 0};
                for (int i = 0; i < count; i++, pos += 3) def[i + 1] = new int[]{file[pos] & 0xFF, file[pos + 1] & 0xFF};
                int extra = 0;
                if (developer) {
                    int devCount = file[pos++] & 0xFF;
                    for (int i = 0; i < devCount; i++, pos += 3) extra += file[pos + 1] & 0xFF;
                }
                definitions[local] = def;
                devBytes[local] = extra;
            } else {
                int[][] def = definitions[local];
                if (def == null) throw Reply.fail(422, code("invalid_fit", "FIT data before its definition"));
                Map<Integer, Long> values = new HashMap<>();
                for (int i = 1; i < def.length; i++) {
                    int size = def[i][1];
                    // Only fields of 1, 2 or 4 bytes are decoded. Other FIT field sizes, such as
                    // strings, byte arrays and 8-byte values, are stepped over unread.
                    if (size == 1 || size == 2 || size == 4) {
                        long value = 0;
                        for (int b = 0; b < size; b++) {
                            long octet = file[pos + b] & 0xFFL;
                            value = def[0][1] == 1 ? (value << 8) | octet : value | octet << (8 * b);
                        }
                        long invalid = size == 1 ? 0xFFL : size == 2 ? 0xFFFFL : 0xFFFFFFFFL;
                        if (value != invalid) values.put(def[i][0], value);
                    }
                    pos += size;
                }
                pos += devBytes[local];
                take(summary, def[0][0], values);
            }
        }
        return summary;
    }

    private static void take(FitSummary s, int global, Map<Integer, Long> v) {
        if (global == 18) {                       // session
            if (v.containsKey(2)) s.startTime = v.get(2) + FIT_EPOCH;
            if (v.containsKey(5)) s.sport = sportName(v.get(5));
            if (v.containsKey(7)) s.elapsedSeconds = v.get(7) / 1000.0;
            if (v.containsKey(8)) s.timerSeconds = v.get(8) / 1000.0;
            if (v.containsKey(9)) s.distanceMeters = v.get(9) / 100.0;
            if (v.containsKey(16)) s.avgHr = v.get(16).intValue();
            if (v.containsKey(17)) s.maxHr = v.get(17).intValue();
        } else if (global == 12 && s.sport == null && v.containsKey(0)) {   // sport
            s.sport = sportName(v.get(0));
        } else if (global == 20 && v.containsKey(0) && v.containsKey(1)) {  // record with a position
            double lat = (int) (long) v.get(0) * (180.0 / 2147483648.0);
            double lon = (int) (long) v.get(1) * (180.0 / 2147483648.0);
            if (s.lastLat != null) s.gpsMeters += haversine(s.lastLat, s.lastLon, lat, lon);
            s.lastLat = lat;
            s.lastLon = lon;
            s.points++;
        }
    }

    private static String sportName(long code) {
        // Only FIT sport codes 1 (running) and 2 (cycling) give a name. Any other sport the FIT
        // profile defines gives null here, so such a file counts as naming no sport.
        return code == 1 ? "running" : code == 2 ? "cycling" : null;
    }

    private static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The activity as the preview shows it; a sport named in the form wins over the file's. */
    static JSONObject activity(FitSummary s, String formSport) throws Exception {
        String sport = formSport != null && !formSport.isEmpty() ? formSport : s.sport;
        if (sport == null) throw Reply.fail(422, code("sport_required", "the file names no running or cycling session"));
        if (s.startTime == null) throw Reply.fail(422, code("missing_start_time", "FIT file has no session start"));
        boolean reportedDistance = s.distanceMeters != null;
        return new JSONObject()
                .put("sport", sport)
                .put("started_at", Instant.ofEpochSecond(s.startTime).toString())
                .put("distance_m", reportedDistance ? s.distanceMeters : s.points > 1 ? Math.round(s.gpsMeters * 10) / 10.0 : JSONObject.NULL)
                .put("distance_basis", reportedDistance ? "reported" : "gps_computed")
                .put("duration_s", s.timerSeconds != null ? s.timerSeconds : JSONObject.NULL)
                .put("elapsed_duration_s", s.elapsedSeconds != null ? s.elapsedSeconds : JSONObject.NULL)
                .put("duration_basis", s.timerSeconds != null ? "timer" : "elapsed")
                .put("avg_hr", s.avgHr != null ? s.avgHr : JSONObject.NULL)
                .put("max_hr", s.maxHr != null ? s.maxHr : JSONObject.NULL);
    }

    static FitSummary checkedFile(Map<String, Part> form) {
        Part file = form.get("file");
        String provider = text(form, "provider");
        if (file == null || file.fileName == null || provider == null || !provider.matches("[a-z][a-z0-9_]{0,31}")) {
            throw Reply.fail(400, "file and provider required");
        }
        if (!file.fileName.toLowerCase().endsWith(".fit")) throw Reply.fail(415, code("fit_required", "only FIT files are read"));
        return readFit(file.data);
    }

    static Object preview(long uid, Map<String, Part> form) throws Exception {
        FitSummary s = checkedFile(form);
        return new JSONObject()
                .put("activity", activity(s, text(form, "sport")))
                .put("requires_elapsed_confirmation", s.timerSeconds == null)
                .put("point_count", s.points)
                .put("provider", text(form, "provider"));
    }

    static Object importFile(long uid, Map<String, Part> form) throws Exception {
        FitSummary s = checkedFile(form);
        String mode = text(form, "duration_mode");
        if (!"reported".equals(mode) && !"elapsed".equals(mode)) return Reply.error(422, code("duration_confirmation_required", "duration_mode must be reported or elapsed"));
        if ("reported".equals(mode) && s.timerSeconds == null) return Reply.error(422, code("duration_confirmation_required", "no reported duration"));
        JSONObject activity = activity(s, text(form, "sport"));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(form.get("file").data);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 8; i++) hex.append(String.format("%02x", digest[i]));
        String clientRunId = "import-" + hex;
        JSONArray runs = Store.list(uid, RunEndpoints.RUNS);
        for (int i = 0; i < runs.length(); i++) {
            JSONObject run = runs.getJSONObject(i);
            if (clientRunId.equals(run.optString("client_run_id"))) {
                return new JSONObject().put("imported", false).put("duplicate", true)
                        .put("run_id", run.get("id")).put("sport", run.optString("sport_type"));
            }
        }
        double seconds = "reported".equals(mode) ? s.timerSeconds : s.elapsedSeconds != null ? s.elapsedSeconds : 0.0;
        if (seconds <= 0) return Reply.error(422, code("duration_confirmation_required", "no usable duration"));
        Instant started = Instant.ofEpochSecond(s.startTime);
        long elapsed = Math.round(s.elapsedSeconds != null ? s.elapsedSeconds : seconds);
        JSONObject run = Store.add(uid, RunEndpoints.RUNS, new JSONObject()
                .put("client_run_id", clientRunId)
                .put("sport_type", activity.getString("sport"))
                .put("started_at", started.toString())
                .put("ended_at", started.plusSeconds(elapsed).toString())
                .put("duration_s", Math.round(seconds))
                .put("duration_mode", mode)
                .put("distance_m", activity.get("distance_m"))
                .put("avg_hr", activity.get("avg_hr"))
                .put("max_hr", activity.get("max_hr"))
                .put("source", "import")
                .put("provider", text(form, "provider")));
        return new JSONObject().put("imported", true).put("duplicate", false)
                .put("run_id", run.get("id")).put("sport", activity.getString("sport"));
    }
}
