// Stand-in for the coach service: the generic store that keeps what is posted, per signed-in user.
package coachstub;

import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Documents and lists by owner and name, kept as JSON text so that no caller shares a live object. */
public final class Store {
    private static final Map<String, String> data = new HashMap<>();
    private static final AtomicLong ids = new AtomicLong(1000);

    private Store() { }

    static String key(long owner, String name) {
        return owner + ":" + name;
    }

    public static long nextId() {
        return ids.incrementAndGet();
    }

    public static String now() {
        return Instant.now().toString();
    }

    /** The document, or {} when none is stored. */
    public static synchronized JSONObject doc(long owner, String name) throws JSONException {
        String text = data.get(key(owner, name));
        return text == null ? new JSONObject() : new JSONObject(text);
    }

    public static synchronized boolean hasDoc(long owner, String name) {
        return data.containsKey(key(owner, name));
    }

    public static synchronized JSONObject putDoc(long owner, String name, JSONObject doc) throws JSONException {
        data.put(key(owner, name), doc.toString());
        return new JSONObject(doc.toString());
    }

    /** Puts each key of patch into the document (a JSON null removes the key) and gives the result. */
    public static synchronized JSONObject mergeDoc(long owner, String name, JSONObject patch) throws JSONException {
        JSONObject doc = doc(owner, name);
        merge(doc, patch);
        return putDoc(owner, name, doc);
    }

    static void merge(JSONObject into, JSONObject patch) throws JSONException {
        for (Iterator<String> it = patch.keys(); it.hasNext(); ) {
            String k = it.next();
            if (patch.isNull(k)) into.remove(k);
            else into.put(k, patch.get(k));
        }
    }

    public static synchronized JSONArray list(long owner, String name) throws JSONException {
        String text = data.get(key(owner, name) + "[]");
        return text == null ? new JSONArray() : new JSONArray(text);
    }

    public static synchronized void putList(long owner, String name, JSONArray list) {
        data.put(key(owner, name) + "[]", list.toString());
    }

    /** Appends item, giving it an "id" and "created_at" when it has none, and gives it back. */
    public static synchronized JSONObject add(long owner, String name, JSONObject item) throws JSONException {
        JSONObject copy = new JSONObject(item.toString());
        if (!copy.has("id")) copy.put("id", nextId());
        if (!copy.has("created_at")) copy.put("created_at", now());
        JSONArray list = list(owner, name);
        list.put(copy);
        putList(owner, name, list);
        return copy;
    }

    public static synchronized JSONObject find(long owner, String name, String id) throws JSONException {
        JSONArray list = list(owner, name);
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            if (String.valueOf(item.opt("id")).equals(id)) return item;
        }
        return null;
    }

    /** Replaces (or with merge, patches) the item with that id; null when there is none. */
    public static synchronized JSONObject update(long owner, String name, String id, JSONObject body, boolean merge)
            throws JSONException {
        JSONArray list = list(owner, name);
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            if (!String.valueOf(item.opt("id")).equals(id)) continue;
            JSONObject next = merge ? item : new JSONObject(body.toString());
            if (merge) merge(next, body);
            next.put("id", item.get("id"));
            list.put(i, next);
            putList(owner, name, list);
            return next;
        }
        return null;
    }

    public static synchronized JSONObject remove(long owner, String name, String id) throws JSONException {
        JSONArray list = list(owner, name);
        JSONArray kept = new JSONArray();
        JSONObject removed = null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            if (removed == null && String.valueOf(item.opt("id")).equals(id)) removed = item;
            else kept.put(item);
        }
        putList(owner, name, kept);
        return removed;
    }
}
