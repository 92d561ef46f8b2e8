/*
 * Assembles a fixed heads-up display view tree as nested JSON nodes and returns it as one JSON
 * string. createNode wraps a type, a props object (into which the node's id is written) and
 * optional children. attributesToJson fills those props from ordered key-value pairs, and
 * metricItem and buildSpacer are preset node shapes built on both. buildLayout builds the inner
 * pieces first, nests each finished node into its parent, and uses its one flag to choose between
 * image nodes and text or spacer fallbacks for the logo and route map. Sizes are hard-coded dp
 * strings whose child widths and heights add up to each parent's box.
 */
package app.device

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

// Build complex HUD layout JSON via JSONObject API.
internal object HudLayoutBuilder {

    @JvmStatic
    fun createNode(type: String, id: String, props: JSONObject, children: List<JSONObject?> = emptyList()): JSONObject {
        return JSONObject()
            .put("type", type)
            .put("props", props.put("id", id))
            .apply { if (children.isNotEmpty()) put("children", JSONArray(children)) }
    }

    /**
     * Keys are put in argument order, so a repeated key keeps its last value, and with Android's
     * org.json a null value removes the key rather than storing a JSON null. Every value passed in
     * this file is a String, so sizes and colours reach the output as text such as "16dp".
     */
    @JvmStatic
    fun attributesToJson(vararg attributes: Pair<String, Any?>): JSONObject {
        return JSONObject().apply {
            attributes.forEach { put(it.first, it.second) }
        }
    }

    /**
     * Root holds hudCanvas, which stacks hudGuide, hudTop, a 2dp gap, hudMetrics and an 8dp bottom
     * spacer. With hasLogo true the status row starts with an ImageView and the guide holds a
     * route ImageView. With false these become a text glyph and a spacer of the same height, so
     * every other node keeps its position.
     */
    fun buildLayout(hasLogo: Boolean): String {
        // Both branches are 16dp square, so the status row's width is the same whichever node is
        // picked.
        val logoNode = if (hasLogo) createNode(
            type = "ImageView",
            id = "sportIcon",
            props = attributesToJson(
                Pair("name", "aix_smartrun_logo"),
                Pair("layout_width", "16dp"),
                Pair("layout_height", "16dp"),
                Pair("scaleType", "fit_center")
            )
        ) else createNode(
            type = "TextView",
            id = "sportIconText",
            props = attributesToJson(
                Pair("layout_width", "16dp"),
                Pair("layout_height", "16dp"),
                Pair("text", "跑"),
                Pair("textColor", "#FF40FF5E"),
                Pair("textSize", "10sp"),
                Pair("gravity", "center")
            )
        )
        
        // Widths add up to the row: 16 (icon) + 4 (status margin) + 90 + 140 + 49 = 299dp,
        // matching hudTop's own 299dp width.
        val hudTopNode = createNode(
            type = "LinearLayout",
            id = "hudTop",
            props = attributesToJson(
                Pair("layout_width", "299dp"),
                Pair("layout_height", "18dp"),
                Pair("layout_gravity", "center_horizontal"),
                Pair("orientation", "horizontal"),
                Pair("gravity", "center_vertical")
            ),
            children = listOf(
                logoNode,
                createNode(
                    type = "TextView",
                    id = "tvTopStatus",
                    props = attributesToJson(
                        Pair("layout_width", "90dp"),
                        Pair("layout_height", "18dp"),
                        Pair("text", "跑步 · --:--"),
                        Pair("textColor", "#B840FF5E"),
                        Pair("textSize", "9sp"),
                        Pair("gravity", "center_vertical"),
                        Pair("marginStart", "4dp")
                    )
                ),
                createNode(
                    type = "TextView",
                    id = "tvSourceChip",
                    props = attributesToJson(
                        Pair("layout_width", "140dp"),
                        Pair("layout_height", "18dp"),
                        Pair("text", "等待运动数据"),
                        Pair("textColor", "#B840FF5E"),
                        Pair("textSize", "9sp"),
                        Pair("gravity", "center_vertical")
                    )
                ),
                createNode(
                    type = "TextView",
                    id = "tvBattery",
                    props = attributesToJson(
                        Pair("layout_width", "49dp"),
                        Pair("layout_height", "18dp"),
                        Pair("text", "电量 --"),
                        Pair("textColor", "#B840FF5E"),
                        Pair("textSize", "9sp"),
                        Pair("gravity", "end")
                    )
                )
            )
        )

        // Glyph 24dp plus its 6dp end margin plus the 156dp navCopy column gives 186dp, and inside
        // the column the 22dp title and 14dp detail fill the 36dp height exactly.
        val hudNavNode = createNode(
            type = "LinearLayout",
            id = "hudNav",
            props = attributesToJson(
                Pair("layout_width", "186dp"),
                Pair("layout_height", "36dp"),
                Pair("orientation", "horizontal"),
                Pair("gravity", "center_vertical")
            ),
            children = listOf(
                createNode(
                    type = "TextView",
                    id = "tvNavGlyph",
                    props = attributesToJson(
                        Pair("layout_width", "24dp"),
                        Pair("layout_height", "36dp"),
                        Pair("text", ""),
                        Pair("textColor", "#FF40FF5E"),
                        Pair("textSize", "15sp"),
                        Pair("gravity", "center"),
                        Pair("marginEnd", "6dp")
                    )
                ),
                createNode(
                    type = "LinearLayout",
                    id = "navCopy",
                    props = attributesToJson(
                        Pair("layout_width", "156dp"),
                        Pair("layout_height", "36dp"),
                        Pair("orientation", "vertical"),
                        Pair("gravity", "center_vertical")
                    ),
                    children = listOf(
                        createNode(
                            type = "TextView",
                            id = "tvNavTitle",
                            props = attributesToJson(
                                Pair("layout_width", "match_parent"),
                                Pair("layout_height", "22dp"),
                                Pair("text", ""),
                                Pair("textColor", "#FF40FF5E"),
                                Pair("textSize", "14sp"),
                                Pair("gravity", "center_vertical")
                            )
                        ),
                        createNode(
                            type = "TextView",
                            id = "tvNavDetail",
                            props = attributesToJson(
                                Pair("layout_width", "match_parent"),
                                Pair("layout_height", "14dp"),
                                Pair("text", ""),
                                Pair("textColor", "#B840FF5E"),
                                Pair("textSize", "9sp"),
                                Pair("gravity", "center_vertical")
                            )
                        )
                    )
                )
            )
        )

        // The three children add up to 40 + 70 + 76 = 186dp, the same width as hudNav, so the two
        // rows line up.
        val hudUtilityNode = createNode(
            type = "LinearLayout",
            id = "hudUtility",
            props = attributesToJson(
                Pair("layout_width", "186dp"),
                Pair("layout_height", "14dp"),
                Pair("orientation", "horizontal"),
                Pair("gravity", "center_vertical")
            ),
            children = listOf(
                createNode(
                    type = "TextView",
                    id = "capRemaining",
                    props = attributesToJson(
                        Pair("layout_width", "40dp"),
                        Pair("layout_height", "14dp"),
                        Pair("text", ""),
                        Pair("textColor", "#7A40FF5E"),
                        Pair("textSize", "9sp"),
                        Pair("gravity", "center_vertical")
                    )
                ),
                createNode(
                    type = "TextView",
                    id = "tvRemaining",
                    props = attributesToJson(
                        Pair("layout_width", "70dp"),
                        Pair("layout_height", "14dp"),
                        Pair("text", ""),
                        Pair("textColor", "#FF40FF5E"),
                        Pair("textSize", "9sp"),
                        Pair("gravity", "center_vertical")
                    )
                ),
                createNode(
                    type = "TextView",
                    id = "tvHeroUnit",
                    props = attributesToJson(
                        Pair("layout_width", "76dp"),
                        Pair("layout_height", "14dp"),
                        Pair("text", ""),
                        Pair("textColor", "#7A40FF5E"),
                        Pair("textSize", "9sp"),
                        Pair("gravity", "center_vertical")
                    )
                )
            )
        )

        // Child heights sum to the 156dp box: 8 + 148 − 78 (the map's negative bottom margin) + 14
        // + 36 + 14 + 14 + 0 = 156. The negative margin pulls the signal, nav, coach and utility
        // rows up over the lower part of the map instead of placing them below it.
        val hudGuideNode = createNode(
            type = "LinearLayout",
            id = "hudGuide",
            props = attributesToJson(
                Pair("layout_width", "299dp"),
                Pair("layout_height", "156dp"),
                Pair("layout_gravity", "center_horizontal"),
                Pair("orientation", "vertical"),
                Pair("gravity", "bottom")
            ),
            children = listOf(
                buildSpacer(8, "guideTopSafe"),
                if (hasLogo) {
                    createNode(
                        type = "ImageView",
                        id = "routeMap",
                        props = attributesToJson(
                            Pair("name", "route_blank"),
                            Pair("layout_width", "299dp"),
                            Pair("layout_height", "148dp"),
                            Pair("marginBottom", "-78dp"),
                            Pair("scaleType", "fit_center")
                        )
                    )
                } else {
                    // A 148dp spacer keeps the map's height, and it gets the same −78dp margin
                    // after creation because buildSpacer takes no extra props.
                    buildSpacer(148, "routeMapFallback").apply {
                        // getJSONObject returns the props object held inside the node, so this put
                        // changes the node itself.
                        getJSONObject("props").put("marginBottom", "-78dp")
                    }
                },
                createNode(
                    type = "TextView",
                    id = "tvPhoneSignal",
                    props = attributesToJson(
                        Pair("layout_width", "186dp"),
                        Pair("layout_height", "14dp"),
                        Pair("text", ""),
                        Pair("textColor", "#7A40FF5E"),
                        Pair("textSize", "9sp"),
                        Pair("gravity", "start")
                    )
                ),
                hudNavNode,
                createNode(
                    type = "TextView",
                    id = "tvCoach",
                    props = attributesToJson(
                        Pair("layout_width", "186dp"),
                        Pair("layout_height", "14dp"),
                        Pair("text", ""),
                        Pair("textColor", "#FF40FF5E"),
                        Pair("textSize", "9sp"),
                        Pair("gravity", "center_vertical")
                    )
                ),
                hudUtilityNode,
                buildSpacer(0, "guideGap")
            )
        )

        // metrics row
        val bottomWidths = listOf(10, 45, 40, 53, 62, 74)
        // Read pairwise with bottomWidths by the six metricItem calls below, so both lists need
        // six entries or the indexing throws IndexOutOfBoundsException. Widths 10+45+40+53+62+74 =
        // 284 plus margins 0+3×5 = 15 gives 299dp, the row's width.
        val bottomMargins = listOf(0, 3, 3, 3, 3, 3)
        // The last metricItem argument is a base value size scaled down inside metricItem, and the
        // zone and heart items pass smaller bases (14, 28) than the other four (34).
        val hudMetricsNode = createNode(
            type = "LinearLayout",
            id = "hudMetrics",
            props = attributesToJson(
                Pair("layout_width", "299dp"),
                Pair("layout_height", "51dp"),
                Pair("layout_gravity", "center_horizontal"),
                Pair("orientation", "horizontal"),
                Pair("gravity", "center_vertical")
            ),
            children = listOf(
                metricItem("zoneMetric", "tvZone", "capZone", "", bottomWidths[0], bottomMargins[0], 14),
                metricItem("heartMetric", "tvHeartRate", "capHeartRate", "", bottomWidths[1], bottomMargins[1], 28),
                metricItem("cadenceMetric", "tvCadence", "capCadence", "步频", bottomWidths[2], bottomMargins[2], 34),
                metricItem("distanceMetric", "tvDistance", "capDistance", "距离 km", bottomWidths[3], bottomMargins[3], 34),
                metricItem("elapsedMetric", "tvElapsed", "capElapsed", "时间", bottomWidths[4], bottomMargins[4], 34),
                metricItem("paceMetric", "tvPace", "capPace", "配速", bottomWidths[5], bottomMargins[5], 34)
            )
        )

        // Heights add up to 235dp: 156 guide + 18 top row + 2 gap + 51 metrics + 8 bottom.
        // Children are stacked top to bottom in list order, so the guide sits above the status
        // row.
        val hudContentNode = createNode(
            type = "LinearLayout",
            id = "hudCanvas",
            props = attributesToJson(
                Pair("layout_width", "320dp"),
                Pair("layout_height", "235dp"),
                Pair("layout_gravity", "center_horizontal"),
                Pair("orientation", "vertical"),
                Pair("gravity", "bottom")
            ),
            children = listOf(
                hudGuideNode,
                hudTopNode,
                buildSpacer(2, "statusGap"),
                hudMetricsNode,
                buildSpacer(8, "canvasBottom")
            )
        )

        // Fills its parent, paints it black and bottom-aligns the 320dp-wide canvas.
        val rootNode = createNode(
            type = "LinearLayout",
            id = "root",
            props = attributesToJson(
                Pair("layout_width", "match_parent"),
                Pair("layout_height", "match_parent"),
                Pair("orientation", "vertical"),
                Pair("backgroundColor", "#FF000000"),
                Pair("gravity", "bottom")
            ),
            children = listOf(hudContentNode)
        )

        // Returns the whole tree as one compact JSON string without indentation.
        return rootNode.toString()
    }

    // Lazily creates the shared manager bound to the application context (double-checked locking).
    fun getManager(context: Context): HudSessionManager {
        // HudSessionManager.getInstance checks twice around its lock, so two threads racing here
        // still create only one manager. The application context keeps the shared manager from
        // holding on to a short-lived caller context.
        return HudSessionManager.getInstance(context.applicationContext)
    }

    /**
     * Stacks a 32dp value TextView over a 16dp caption TextView, 48dp in total, centred in the
     * 51dp column. The value text size is valueSize divided by 1.5 and rounded: 14 → 9sp, 28 →
     * 18.67 → 19sp, 34 → 22.67 → 23sp. width and marginStart are turned into dp strings with no
     * range check.
     */
    fun metricItem(container: String, value: String, caption: String, captionText: String, width: Int, marginStart: Int, valueSize: Int): JSONObject {
        return createNode(
            type = "LinearLayout",
            id = container,
            props = attributesToJson(
                Pair("layout_width", "${width}dp"),
                Pair("layout_height", "51dp"),
                Pair("marginStart", "${marginStart}dp"),
                Pair("orientation", "vertical"),
                Pair("gravity", "center")
            ),
            children = listOf(
                createNode(
                    type = "TextView",
                    id = value,
                    props = attributesToJson(
                        Pair("layout_width", "match_parent"),
                        Pair("layout_height", "32dp"),
                        Pair("text", ""),
                        Pair("textColor", "#FF40FF5E"),
                        Pair("textSize", "${(valueSize / 1.5).roundToInt()}sp"),
                        Pair("gravity", "center")
                    )
                ),
                createNode(
                    type = "TextView",
                    id = caption,
                    props = attributesToJson(
                        Pair("layout_width", "match_parent"),
                        Pair("layout_height", "16dp"),
                        Pair("text", captionText),
                        Pair("textColor", "#7A40FF5E"),
                        Pair("textSize", "10sp"),
                        Pair("gravity", "center")
                    )
                )
            )
        )
    }

    // Helper to produce vertical spacer nodes
    fun buildSpacer(height: Int, id: String): JSONObject {
        // A full-width LinearLayout with no children that only adds height. A height of 0 still
        // yields a node, so guideGap keeps its id in the tree.
        return createNode(
            type = "LinearLayout",
            id = id,
            props = attributesToJson(
                Pair("layout_width", "match_parent"),
                Pair("layout_height", "${height}dp"),
                Pair("orientation", "vertical")
            )
        )
    }
}
