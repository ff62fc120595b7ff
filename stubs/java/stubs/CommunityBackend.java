package stubs;

import android.content.Context;

import cc.eduven.com.chefchili.utils.CommunityPrefs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stand-in for the services this code talks to, which are not rebuilt here: the community back end,
 * FCM's push endpoint and the Firebase Storage bucket. A small HTTP server on 127.0.0.1, in memory,
 * seeded from stubs/data/seed.json:
 * <ul>
 * <li>/api/... the community back end that CommunityApi calls;</li>
 * <li>/fcm/send and /fcm/subscribe, the push endpoint: what it receives is kept (pushes(), subscriptions());</li>
 * <li>/storage/&lt;path&gt;, the bucket's objects.</li>
 * </ul>
 * signIn stands in for sign-in: it points the app at this server and stores a seed user as the signed-in one.
 */
public final class CommunityBackend {
    private final JSONObject users;
    private final JSONObject communities;
    private final List<JSONObject> joinRequests = new ArrayList<>();
    private final Map<String, byte[]> storage = new HashMap<>();
    private final List<JSONObject> pushes = new ArrayList<>();
    private final Map<String, TreeSet<String>> subscribers = new HashMap<>();
    private final HttpServer server;

    public CommunityBackend(File seed) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        users = data.getJSONObject("users");
        communities = data.getJSONObject("communities");
        JSONArray requests = data.getJSONArray("joinRequests");
        for (int i = 0; i < requests.length(); i++) {
            joinRequests.add(requests.getJSONObject(i));
        }
        JSONObject objects = data.getJSONObject("storage");
        for (Iterator<String> keys = objects.keys(); keys.hasNext(); ) {
            String key = keys.next();
            storage.put(key, Base64.getDecoder().decode(objects.getString(key)));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Points the app's community preferences at this server and signs in the seed user userId.
     */
    public void signIn(Context context, String userId) throws JSONException {
        JSONObject user = users.getJSONObject(userId);
        context.getSharedPreferences(CommunityPrefs.NAME, Context.MODE_PRIVATE).edit()
                .putString(CommunityPrefs.KEY_API_URL, url() + "api/")
                .putString(CommunityPrefs.KEY_PUSH_URL, url() + "fcm/")
                .putString(CommunityPrefs.KEY_STORAGE_URL, url() + "storage/")
                .putString(CommunityPrefs.KEY_USER_ID, userId)
                .putString(CommunityPrefs.KEY_USER_NAME, user.getString("name"))
                .putString(CommunityPrefs.KEY_USER_IMAGE, user.getString("image"))
                .commit();
    }

    public synchronized List<JSONObject> pushes() {
        return new ArrayList<>(pushes);
    }

    public synchronized Map<String, TreeSet<String>> subscriptions() {
        return new java.util.TreeMap<>(subscribers);
    }

    public synchronized List<String> joinRequestsOf(String userId) throws JSONException {
        List<String> communityIds = new ArrayList<>();
        for (JSONObject request : joinRequests) {
            if (request.getString("userId").equals(userId)) {
                communityIds.add(request.getString("communityId"));
            }
        }
        return communityIds;
    }

    public synchronized JSONArray members(String communityId) throws JSONException {
        return communities.getJSONObject(communityId).getJSONArray("members");
    }

    public synchronized boolean hasObject(String path) {
        return storage.containsKey(path);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Object reply;
        try {
            JSONObject json = body.length == 0 ? null : new JSONObject(new String(body, StandardCharsets.UTF_8));
            reply = path[0].equals("storage") ? storageObject(method, String.join("/", java.util.Arrays.copyOfRange(path, 1, path.length)))
                    : path[0].equals("fcm") ? push(path[1], json) : api(method, path, json);
        } catch (JSONException e) {
            reply = null;
        }
        byte[] bytes = reply instanceof byte[] ? (byte[]) reply : reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, method.equals("HEAD") || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!method.equals("HEAD")) {
                out.write(bytes);
            }
        }
    }

    private Object storageObject(String method, String key) {
        return method.equals("DELETE") ? (storage.remove(key) == null ? null : new JSONObject()) : storage.get(key);
    }

    private Object push(String action, JSONObject body) throws JSONException {
        if (action.equals("send")) {
            pushes.add(body);
            return new JSONObject().put("message_id", pushes.size());
        }
        subscribers.computeIfAbsent(body.getString("subscribe"), topic -> new TreeSet<>()).add(body.getString("user"));
        if (body.has("unsubscribe")) {
            subscribers.getOrDefault(body.getString("unsubscribe"), new TreeSet<>()).remove(body.getString("user"));
        }
        return new JSONObject();
    }

    /**
     * The community back end: null (HTTP 404) where the community or request does not exist.
     */
    private Object api(String method, String[] path, JSONObject body) throws JSONException {
        String route = method + " " + path[1] + (path.length > 3 ? "/" + path[3] : "");
        JSONObject community = communities.optJSONObject(path[2]);
        switch (route) {
            case "GET communities":
                return community == null ? null : new JSONObject().put("memberCount", community.getJSONArray("members").length());
            case "POST communities/members":
                if (community == null) {
                    return null;
                }
                JSONArray members = community.getJSONArray("members");
                String userId = body.getString("userId");
                if (!members.toString().contains("\"" + userId + "\"")) {
                    members.put(userId);
                }
                users.put(userId, new JSONObject().put("name", body.getString("userName")).put("image", body.optString("userImage")));
                return new JSONObject().put("memberCount", members.length());
            case "GET users/join-requests":
                JSONArray list = new JSONArray();
                for (JSONObject request : joinRequests) {
                    if (request.getString("userId").equals(path[2])) {
                        JSONObject inviter = users.getJSONObject(request.getString("invitedBy"));
                        list.put(new JSONObject(request.toString()).put("userId", request.getString("invitedBy"))
                                .put("userName", inviter.getString("name")).put("userImage", inviter.getString("image")));
                    }
                }
                return new JSONObject().put("requests", list);
            case "DELETE users/join-requests":
                for (JSONObject request : joinRequests) {
                    if (request.getString("userId").equals(path[2]) && request.getString("communityId").equals(path[4])) {
                        joinRequests.remove(request);
                        return new JSONObject();
                    }
                }
                return null;
            default:
                return null;
        }
    }
}
