package json

import org.json.JSONObject

/** Request bodies built on the previous body of the same screen. */
object JsonRequests {
    /** The previous body with the new fields put over it. */
    @JvmStatic fun append(previous: JSONObject?, body: JSONObject): JSONObject {
        val merged = if (previous == null) JSONObject() else JSONObject(previous.toString())
        for (key in body.keys()) merged.put(key, body.get(key))
        return merged
    }

    /** The same request object when the body did not change, so a retry sends identical content. */
    @JvmStatic fun stabilize(previous: JSONObject?, body: JSONObject): JSONObject =
        if (previous != null && previous.toString() == body.toString()) previous else body
}
