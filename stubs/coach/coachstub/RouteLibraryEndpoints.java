// Stand-in for the coach service's cloud route library (cloud.example .../library/...): GPX files
// uploaded by a user are kept per user, one per client_route_id, with name, length, points and
// segments read from the GPX itself; listed, shown, renamed, downloaded and deleted.
package coachstub;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class RouteLibraryEndpoints implements CoachStub.Endpoints {
    static final String ROUTES = "/library/routes";
    private static final Pattern SEGMENT = Pattern.compile("<(trkseg|rte)\\b.*?</\\1>", Pattern.DOTALL);
    private static final Pattern POINT = Pattern.compile("<(?:trkpt|rtept)\\b[^>]*?lat=\"([-0-9.]+)\"[^>]*?lon=\"([-0-9.]+)\"");
    private static final Pattern NAME = Pattern.compile("<name>([^<]{1,80})</name>");

    @Override
    public void register(Routes r) {
        r.get("/library/routes/capabilities", c -> new JSONObject().put("schema_version", 1)
                .put("cloud_route_management", true).put("full_segmented", true).put("max_upload_bytes", 5242880)
                .put("idempotency_form_field", "client_route_id")
                .put("preserved_gpx_fields", new JSONArray().put("segment").put("ele").put("time").put("name"))
                .put("operations", new JSONArray().put("list").put("upload").put("detail").put("rename").put("delete").put("download")));
        r.post("/library/routes/import", c -> upload(c));
        r.get("/library/me/routes", c -> page(c.owner(), c.query.get("limit"), c.query.get("offset")));
        r.get("/library/routes/{id}", c -> detailOrGpx(c.owner(), c.param("id")));
        r.patch("/library/routes/{id}", c -> Routes.found(Store.update(c.owner(), ROUTES, c.param("id"),
                new JSONObject().put("name", c.json().getString("name")), true)));
        r.delete("/library/routes/{id}", c -> {
            Routes.found(Store.remove(c.owner(), ROUTES, c.param("id")));
            return null;
        });
    }

    /** A multipart form with client_route_id and file (the GPX); a repeated client_route_id gives the route it made. */
    static Object upload(Call c) throws Exception {
        long uid = c.owner();
        String type = c.header("Content-Type");
        if (type == null || !type.contains("boundary=")) return Reply.error(422, "multipart form expected");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String clientId = null;
        String gpx = null;
        for (String part : new String(c.body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4).replaceAll("\r\n$", "");
            if (headers.contains("name=\"client_route_id\"")) clientId = content.trim();
            if (headers.contains("name=\"file\"")) gpx = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }
        if (clientId == null || !clientId.matches("[A-Za-z0-9._:-]{8,80}")) return Reply.error(422, "client_route_id");
        if (gpx == null || !gpx.contains("<gpx")) return Reply.error(422, "file");
        JSONArray all = Store.list(uid, ROUTES);
        for (int i = 0; i < all.length(); i++) {
            if (clientId.equals(all.getJSONObject(i).optString("client_route_id"))) return all.getJSONObject(i);
        }
        int points = 0;
        int segments = 0;
        double meters = 0;
        Matcher segment = SEGMENT.matcher(gpx);
        while (segment.find()) {
            Matcher point = POINT.matcher(segment.group());
            double[] last = null;
            int before = points;
            while (point.find()) {
                double[] p = {Double.parseDouble(point.group(1)), Double.parseDouble(point.group(2))};
                if (last != null) meters += distance(last, p);
                last = p;
                points++;
            }
            if (points > before) segments++;
        }
        if (points < 2) return Reply.error(422, "a route needs two points");
        Matcher name = NAME.matcher(gpx);
        return Store.add(uid, ROUTES, new JSONObject().put("client_route_id", clientId)
                .put("name", name.find() ? name.group(1).trim() : "GPX 路线").put("created_by_user_id", uid)
                .put("distance_km", Math.round(meters) / 1000.0).put("point_count", points).put("segment_count", segments)
                .put("geometry_semantics", "full_segmented").put("status", "private").put("gpx", gpx));
    }

    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000.0 * Math.asin(Math.sqrt(h));
    }

    static JSONObject withoutGpx(JSONObject route) throws Exception {
        JSONObject copy = new JSONObject(route.toString());
        copy.remove("gpx");
        return copy;
    }

    /** The route's fields, or its GPX file for "{id}.gpx". */
    static Object detailOrGpx(long uid, String id) throws Exception {
        boolean file = id.endsWith(".gpx");
        JSONObject route = Routes.found(Store.find(uid, ROUTES, file ? id.substring(0, id.length() - 4) : id));
        if (file) return Reply.bytes(200, "application/gpx+xml", route.getString("gpx").getBytes(StandardCharsets.UTF_8));
        return withoutGpx(route);
    }

    /** The user's routes, newest first, limit (at most 50) from offset. */
    static JSONObject page(long uid, String limit, String offset) throws Exception {
        JSONArray all = Store.list(uid, ROUTES);
        int from = offset == null ? 0 : Math.max(0, Integer.parseInt(offset));
        int count = limit == null ? 20 : Math.max(1, Math.min(50, Integer.parseInt(limit)));
        JSONArray items = new JSONArray();
        for (int i = all.length() - 1 - from; i >= 0 && items.length() < count; i--) items.put(withoutGpx(all.getJSONObject(i)));
        return new JSONObject().put("items", items).put("offset", from).put("limit", count).put("total", all.length())
                .put("has_more", from + items.length() < all.length());
    }
}
