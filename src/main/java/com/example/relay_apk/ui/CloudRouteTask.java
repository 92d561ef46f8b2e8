/*
 * Runs one of three cloud-route calls chosen by kind: deleting a route from the cloud library,
 * withdrawing its publication request, or submitting one. Each branch refreshes the client and
 * validates the route id before it builds the request. It then parses the JSON reply and throws an
 * IOException unless the reply confirms the intended result.
 */
package com.example.relay_apk.ui;

import java.io.IOException;

import app.session.CloudRoute;
import app.session.CloudRouteClient;

import org.json.JSONObject;

public final class CloudRouteTask implements IoCallable2 {
    public final int kind;
    public final CloudRouteLibraryActivity activity;
    public final CloudRoute route;

    public CloudRouteTask(CloudRouteLibraryActivity activity, CloudRoute route, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.route = route;
    }

    @Override
    public final Object run() throws IOException {
        // Kind 1 deletes the route, kind 0 withdraws the publication request, and any other value
        // submits one.
        switch (this.kind) {
            case 1: {
                CloudRouteClient client = this.activity.cloudRouteClient;
                CloudRoute route = this.route;
                // The refresh runs before the request is built, and in kinds 0 and default it also
                // runs before publicRequired is read.
                client.ensureRecentRefresh();
                long id = route.id;
                CloudRouteClient.requireRouteId(id);
                okhttp3.Request.Builder request = client.buildRequest("library/routes/" + id);
                request.delete();
                JSONObject json = client.fetchJson(request.build(), 0x10000);
                // Deletion counts as confirmed only when ok is true and the echoed id equals the
                // requested id. A reply without an id reads as -1L, so it fails this check for any
                // other route id.
                if (!json.optBoolean("ok", false) || json.optLong("id", -1L) != id) {
                    throw new IOException("服务器未确认删除，请刷新列表检查");
                }
                return true;
            }
            case 0: {
                CloudRouteClient client = this.activity.cloudRouteClient;
                long id = this.route.id;
                client.ensureRecentRefresh();
                // A server without publication support is rejected before any request is sent.
                if (!client.publicRequired) {
                    throw new IOException("服务器尚未支持路线公开申请；云端私有路线不受影响");
                }
                CloudRouteClient.requireRouteId(id);
                okhttp3.Request.Builder request = client.buildRequest("library/me/routes/" + id + "/publication-request");
                request.delete();
                CloudRoute updated = client.parseRoute(
                        client.fetchJson(request.build(), 0x1000000));
                // A withdrawal is accepted only for the same route, still owned by the user, with
                // no pending request and not public.
                if (updated.id != id || !updated.ownedByMe || updated.pendingRequest != null || updated.isPublic) {
                    throw new IOException("服务器未确认停止公开，请刷新路线状态");
                }
                return updated;
            }
            default: {
                CloudRouteClient client = this.activity.cloudRouteClient;
                long id = this.route.id;
                client.ensureRecentRefresh();
                if (!client.publicRequired) {
                    throw new IOException("服务器尚未支持路线公开申请；云端私有路线不受影响");
                }
                CloudRouteClient.requireRouteId(id);
                okhttp3.Request.Builder request = client.buildRequest("library/me/routes/" + id + "/publication-request");
                // Empty POST body
                byte[] body = new byte[0];
                long length = 0;
                // The POST has an empty body and a null media type, so the endpoint path alone
                // identifies the action.
                request.post(okhttp3.RequestBody.create(body, (okhttp3.MediaType) null));
                CloudRoute updated = client.parseRoute(
                        client.fetchJson(request.build(), 0x1000000));
                // Unlike a withdrawal, a submission must leave a pending request in place while
                // the route is still not public.
                if (updated.id != id || !updated.ownedByMe || updated.pendingRequest == null || updated.isPublic) {
                    throw new IOException("服务器未确认公开申请，请刷新路线状态");
                }
                return updated;
            }
        }
    }
}
