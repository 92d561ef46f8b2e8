/*
 * Holds two jobs in one object: run() does the blocking network work and accept() applies a result
 * to CloudRouteLibraryActivity, with kind choosing the branch. run() first checks the server's
 * capability document and then fetches the route list at offset 0. accept() writes into the
 * activity's shared state (routes, nextOffset, totalCount, hasMore, the selection fields and
 * statusView) and then re-renders, reloads or shows a dialog. The type of value depends on kind:
 * PagedList for 1 and 2, CloudRoute for 3, unused for 4 to 7, and PendingUpload for every other
 * kind.
 */
package com.example.relay_apk.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


import app.ui.dialog.DialogBuilder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.DialogActionListener;
import app.journey.TextJoiner;
import app.session.CloudRoute;
import app.session.CloudRouteClient;
import app.session.PagedList;

public final class CloudRouteLibraryTask implements IoCallable2, ResultCallback4 {
    public final int kind;
    public final CloudRouteLibraryActivity activity;

    public CloudRouteLibraryTask(CloudRouteLibraryActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void accept(Object value) {
        // The cast on value must match kind; a wrong pairing throws ClassCastException before the
        // activity is touched.
        switch (kind) {
            case 1: { // Next page: append routes not listed yet
                PagedList partial = (PagedList) value;
                CloudRouteLibraryActivity p = activity;
                // The set is seeded with the ids already listed, so HashSet.add drops both repeats
                // of existing routes and repeats inside the new page. For example, listed {a, b}
                // plus a page of {b, c, c} appends only c, once.
                HashSet<Object> ids = new HashSet<>();
                ArrayList<CloudRoute> routes = p.routes;
                for (CloudRoute route : routes) {
                    ids.add(route.id);
                }
                for (CloudRoute route : (List<CloudRoute>) partial.items) {
                    if (ids.add(route.id)) {
                        routes.add(route);
                    }
                }
                // The paging fields are overwritten from the response as they stand, and
                // renderRoutes runs only after the list and all three fields are updated.
                p.nextOffset = partial.page;
                p.totalCount = partial.pageSize;
                p.hasMore = partial.hasMore;
                p.renderRoutes();
                return;
            }
            case 2: { // First page: replace the list
                PagedList partial = (PagedList) value;
                CloudRouteLibraryActivity p = activity;
                p.loaded = true;
                ArrayList<CloudRoute> routes = p.routes;
                // Unlike kind 1, the first page is copied in as is, with no id check, so
                // duplicates inside that page stay.
                routes.clear();
                routes.addAll(partial.items);
                p.nextOffset = partial.page;
                p.totalCount = partial.pageSize;
                p.hasMore = partial.hasMore;
                p.renderRoutes();
                return;
            }
            case 3: { // Upload confirmed
                CloudRouteLibraryActivity p = activity;
                CloudRoute route = (CloudRoute) value;
                // All five selection and upload fields are reset together before the status text
                // is set and the list reloads from the first page.
                p.selectionKind = null;
                p.selectionValue = null;
                p.selectionOwner = null;
                p.selectionTokenHash = null;
                p.uploadId = null;
                p.statusView.setText(LanguageStrings.localize(LanguageText.app, "云端已确认保存「") + route.name + "」");
                p.loadInitialRoutes();
                return;
            }
            // Kinds 4 to 7 all have the same effect: value is ignored and the list reloads from
            // the first page.
            case 4:
                activity.loadInitialRoutes();
                return;
            case 5:
                activity.loadInitialRoutes();
                return;
            case 6:
                activity.loadInitialRoutes();
                return;
            case 7:
                activity.loadInitialRoutes();
                return;
            // Any kind outside 1 to 7, including 0 and negative values, reaches this branch.
            default: { // Ask before uploading a checked local file
                CloudRouteLibraryActivity p = activity;
                PendingUpload upload = (PendingUpload) value;
                // The status text changes before the dialog appears, so it stays in place if the
                // dialog is dismissed.
                p.statusView.setText(LanguageStrings.localize(LanguageText.app, "路线文件已在本机检查，可确认上传。尚未发送文件。"));
                DialogBuilder dialog = new DialogBuilder(p);
                ((androidx.appcompat.app.e_2) dialog.params).d =
                        LanguageStrings.localize(LanguageText.app, "\u4e0a\u4f20\u5230\u6211\u7684\u4e91\u7aef\uff1f");
                // The size is shown in MiB with two decimals under the default locale. For
                // example, 3,145,728 bytes / 1048576.0 = 3.00, shown as "3.00 MiB" or with a comma
                // where the locale uses one.
                StringBuilder details = new StringBuilder().append(upload.fileName).append("\n").append(upload.partCount)
                        .append(LanguageStrings.localize(LanguageText.app, " \u4e2a\u70b9 \u00b7 "))
                        .append(String.format(Locale.getDefault(), "%.2f MiB", upload.data.length / 1048576.0));
                ((androidx.appcompat.app.e_2) dialog.params).f = TextJoiner.join(LanguageText.app,
                        "\n\u6b64\u64cd\u4f5c\u4f1a\u53d1\u9001\u6587\u4ef6\u4e2d\u7684\u7cbe\u786e\u5750\u6807\u3001\u6d77\u62d4\u3001\u65f6\u95f4\u548c\u5730\u70b9\u540d\u3002\u9ed8\u8ba4\u4ec5\u5f53\u524d\u8d26\u53f7\u53ef\u89c1\uff1b\u5982\u9700\u516c\u5f00\uff0c\u4e0a\u4f20\u540e\u518d\u5355\u72ec\u7533\u8bf7\u5e76\u7ecf\u540e\u53f0\u5ba1\u6838\u3002\u672c\u5730\u6587\u4ef6\u4fdd\u7559\u3002",
                        details);
                // A null listener means this button only dismisses the dialog.
                dialog.setNegativeButton(LanguageStrings.localize(LanguageText.app, "\u6682\u4e0d\u4e0a\u4f20"), null);
                // Only this button passes the pending upload onward, through DialogActionListener
                // kind 2.
                dialog.setPositiveButton(LanguageStrings.localize(LanguageText.app, "\u786e\u8ba4\u4e0a\u4f20"),
                        new DialogActionListener(p, 2, upload));
                // The shown dialog replaces whatever p.dialog held before.
                p.dialog = dialog.show();
                return;
            }
        }
    }

    @Override
    public Object run() throws IOException {
        CloudRouteLibraryActivity a = activity;
        CloudRouteClient client = a.cloudRouteClient;
        // Both client flags are cleared first, so a failed check leaves them at 0 and false; they
        // are set again only after every check passes.
        client.lastRefreshNanos = 0L;
        client.publicRequired = false;
        JSONObject capabilities = client.fetchJson(client.buildRequest("library/routes/capabilities").build(), 65536);
        try {
            // A missing key or a wrong type makes getJSONArray, getString, getInt or getBoolean
            // throw JSONException, which is rethrown below as the same IOException as a failed
            // check.
            JSONArray operationsJson = capabilities.getJSONArray("operations");
            ArrayList<String> operations = new ArrayList<>();
            for (int i = 0; i < operationsJson.length(); i++) {
                operations.add(operationsJson.getString(i));
            }
            JSONArray fieldsJson = capabilities.getJSONArray("preserved_gpx_fields");
            ArrayList<String> fields = new ArrayList<>();
            for (int i = 0; i < fieldsJson.length(); i++) {
                fields.add(fieldsJson.getString(i));
            }
            // The server must support full segmented GPX management with uploads of at least 5 MiB
            if (capabilities.getInt("schema_version") != 1
                    || !capabilities.getBoolean("cloud_route_management")
                    || !capabilities.getBoolean("full_segmented")
                    || capabilities.getInt("max_upload_bytes") < 5242880
                    || !"client_route_id".equals(capabilities.getString("idempotency_form_field"))
                    || !fields.containsAll(Arrays.asList("segment", "ele", "time", "name"))
                    || !operations.containsAll(Arrays.asList("list", "upload", "detail", "rename", "delete",
                    "download"))) {
                // containsAll ignores order and allows extra entries, so the server may list more
                // operations or fields than required.
                throw new IOException("\u670d\u52a1\u5668\u5f85\u5347\u7ea7\uff0c\u5f53\u524d\u65e0\u6cd5\u7ba1\u7406\u4e91\u7aef GPX\uff1b\u672c\u5730\u8def\u7ebf\u4e0d\u53d7\u5f71\u54cd");
            }
            // The login step runs only against a server that has passed every capability check.
            client.ensureLoggedIn();
            // Set to true only when both publication operations are listed; either one alone
            // leaves it false.
            client.publicRequired = operations.contains("request_publication")
                    && operations.contains("revoke_publication");
            // The timestamp is written last, so a nonzero value marks a completed check.
            client.lastRefreshNanos = System.nanoTime();
        } catch (JSONException e) {
            throw new IOException("\u670d\u52a1\u5668\u5f85\u5347\u7ea7\uff0c\u5f53\u524d\u65e0\u6cd5\u7ba1\u7406\u4e91\u7aef GPX\uff1b\u672c\u5730\u8def\u7ebf\u4e0d\u53d7\u5f71\u54cd",
                    e);
        }
        return a.cloudRouteClient.listRoutes(0);
    }
}
