// Stand-in for the coach service: the route table, and the generic owner-scoped documents and lists
// that keep what is posted and give it back.
package coachstub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class Routes {
    /** A handler gives a Reply, a JSON object or array (200), or null (204). */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = pattern.split("/");
            this.handler = handler;
        }

        /** Matches the path, filling the call's params; "{name}" is one segment, a last "**" the rest. */
        boolean matches(Call call, String[] path) {
            call.params.clear();
            for (int i = 0; i < segments.length; i++) {
                String s = segments[i];
                if (s.equals("**")) {
                    call.params.put("rest", String.join("/", java.util.Arrays.copyOfRange(path, i, path.length)));
                    return true;
                }
                if (i >= path.length) return false;
                if (s.startsWith("{") && s.endsWith("}")) call.params.put(s.substring(1, s.length() - 1), path[i]);
                else if (!s.equals(path[i])) return false;
            }
            return segments.length == path.length;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    boolean isEmpty() {
        return routes.isEmpty();
    }

    public Routes on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
        return this;
    }

    public Routes get(String pattern, Handler h) { return on("GET", pattern, h); }
    public Routes post(String pattern, Handler h) { return on("POST", pattern, h); }
    public Routes put(String pattern, Handler h) { return on("PUT", pattern, h); }
    public Routes patch(String pattern, Handler h) { return on("PATCH", pattern, h); }
    public Routes delete(String pattern, Handler h) { return on("DELETE", pattern, h); }

    /**
     * One JSON document per signed-in user at path: GET gives it ({} before anything is stored),
     * PUT and POST replace it, PATCH merges the posted keys into it.
     */
    public Routes document(String path) {
        String name = path;
        get(path, c -> Store.doc(c.owner(), name));
        put(path, c -> Store.putDoc(c.owner(), name, c.json()));
        post(path, c -> Store.putDoc(c.owner(), name, c.json()));
        patch(path, c -> Store.mergeDoc(c.owner(), name, c.json()));
        return this;
    }

    /**
     * A list per signed-in user at path: GET gives {listKey: [...]} (or the bare array when listKey
     * is null), POST adds the posted object
     * (given an "id" and "created_at" when it has none) and gives it back; path/{id} answers GET,
     * PUT (replace), PATCH (merge) and DELETE.
     */
    public Routes collection(String path, String listKey) {
        String name = path;
        get(path, c -> listKey == null ? Store.list(c.owner(), name) : new JSONObject().put(listKey, Store.list(c.owner(), name)));
        post(path, c -> Store.add(c.owner(), name, c.json()));
        get(path + "/{id}", c -> found(Store.find(c.owner(), name, c.param("id"))));
        put(path + "/{id}", c -> found(Store.update(c.owner(), name, c.param("id"), c.json(), false)));
        patch(path + "/{id}", c -> found(Store.update(c.owner(), name, c.param("id"), c.json(), true)));
        delete(path + "/{id}", c -> {
            found(Store.remove(c.owner(), name, c.param("id")));
            return null;
        });
        return this;
    }

    static JSONObject found(JSONObject item) {
        if (item == null) throw Reply.fail(404, "Not Found");
        return item;
    }

    Reply dispatch(Call call) throws Exception {
        String[] path = call.path.split("/");
        boolean pathKnown = false;
        for (Route r : routes) {
            if (!r.matches(call, path)) continue;
            pathKnown = true;
            if (r.method.equals(call.method)) {
                try {
                    return CoachStub.toReply(r.handler.handle(call));
                } catch (Reply.Failure f) {
                    return f.reply;
                }
            }
        }
        if (!pathKnown) CoachStub.log("no endpoint for " + call.method + " " + call.path);
        return pathKnown ? Reply.error(405, "Method Not Allowed") : Reply.error(404, "Not Found");
    }
}
