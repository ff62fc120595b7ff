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
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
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
                .putString(CommunityPrefs.KEY_ACCESS_TOKEN, user.getString("token"))
                .commit();
    }

    public synchronized List<JSONObject> pushes() {
        return new ArrayList<>(pushes);
    }

    public synchronized Map<String, TreeSet<String>> subscriptions() {
        return new TreeMap<>(subscribers);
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

    /**
     * The stored message of the community at timestamp, with its likes and reports.
     */
    public synchronized JSONObject message(String communityId, String timestamp) throws JSONException {
        return find(communities.getJSONObject(communityId).getJSONArray("messages"), "timestamp", timestamp);
    }

    public synchronized boolean hasObject(String path) {
        return storage.containsKey(path);
    }

    /**
     * No request header is read, so a push is never checked for an FCM server key; FCM refuses
     * such requests with 401.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Object reply;
        try {
            JSONObject json = body.length == 0 ? null : new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (json == null) {
                json = new JSONObject();
                String query = exchange.getRequestURI().getQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    json.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
            }
            reply = path[0].equals("storage") ? storageObject(method, String.join("/", Arrays.copyOfRange(path, 1, path.length)))
                    : path[0].equals("fcm") ? push(path[1], json) : api(method, path, json);
        } catch (JSONException e) {
            reply = null;
        }
        byte[] bytes = reply instanceof byte[] ? (byte[]) reply : reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        // Every failure, including a body that is not valid JSON, comes back as 404 with no body;
        // FCM answers unparsable JSON with 400.
        exchange.sendResponseHeaders(reply == null ? 404 : 200, method.equals("HEAD") || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!method.equals("HEAD")) {
                out.write(bytes);
            }
        }
    }

    /**
     * Unlike a Firebase Storage bucket, the stub takes no uploads: every method except DELETE
     * reads, so a PUT or POST returns the stored bytes (or a 404) and changes nothing.
     */
    private Object storageObject(String method, String key) {
        return method.equals("DELETE") ? (storage.remove(key) == null ? null : new JSONObject()) : storage.get(key);
    }

    private Object push(String action, JSONObject body) throws JSONException {
        if (action.equals("send")) {
            // The pushed message is only recorded for pushes(); unlike FCM, nothing is delivered
            // to devices or topic subscribers, and any JSON body is accepted.
            pushes.add(body);
            // The message_id here is the running count of recorded pushes (1 for the first push, 2
            // for the second), unlike the opaque identifier FCM returns.
            return new JSONObject().put("message_id", pushes.size());
        }
        subscribers.computeIfAbsent(body.getString("subscribe"), topic -> new TreeSet<>()).add(body.getString("user"));
        if (body.has("unsubscribe")) {
            subscribers.getOrDefault(body.getString("unsubscribe"), new TreeSet<>()).remove(body.getString("user"));
        }
        return new JSONObject();
    }

    /**
     * The community back end: null (HTTP 404) where the community, request or message does not exist,
     * or the caller may not do what it asks (a like or report from a non-member, a delete of another
     * user's message, a wrong access token).
     */
    private Object api(String method, String[] path, JSONObject body) throws JSONException {
        String route = method + " " + path[1] + (path.length > 3 ? "/" + path[3] : "") + (path.length > 5 ? "/" + path[5] : "");
        JSONObject community = communities.optJSONObject(path[2]);
        JSONObject message = community == null || path.length < 5 ? null : find(community.getJSONArray("messages"), "timestamp", path[4]);
        JSONObject user = users.optJSONObject(body.optString("userId"));
        boolean authorized = user != null && user.getString("token").equals(body.optString("accessToken"));
        switch (route) {
            case "GET communities/members":
                JSONArray members = new JSONArray();
                for (int i = 0; community != null && i < community.getJSONArray("members").length(); i++) {
                    members.put(withUser(new JSONObject().put("userId", community.getJSONArray("members").getString(i))));
                }
                return community == null ? null : new JSONObject().put("members", members);
            case "GET communities/messages":
                if (community == null) {
                    return null;
                }
                List<JSONObject> chat = new ArrayList<>();
                for (int i = 0; i < community.getJSONArray("messages").length(); i++) {
                    JSONObject stored = community.getJSONArray("messages").getJSONObject(i);
                    JSONArray likes = stored.optJSONArray("likes");
                    JSONObject copy = withUser(new JSONObject(stored.toString())).put("likeCount", likes == null ? 0 : likes.length())
                            .put("liked", likes != null && find(likes, null, body.optString("userId")) != null);
                    copy.remove("likes");
                    copy.remove("reports");
                    chat.add(copy);
                }
                chat.sort((a, b) -> Long.compare(a.optLong("timestamp"), b.optLong("timestamp")));
                return new JSONObject().put("messages", new JSONArray(chat));
            case "POST communities/messages/likes":
            case "POST communities/messages/reports":
                if (message == null || !authorized || find(community.getJSONArray("members"), null, body.getString("userId")) == null) {
                    return null;
                }
                String field = path[5];
                if (!message.has(field)) {
                    message.put(field, new JSONArray());
                }
                JSONArray who = message.getJSONArray(field);
                JSONObject mine = find(who, null, body.getString("userId"));
                if (mine == null && (field.equals("reports") || body.getBoolean("liked"))) {
                    who.put(body.getString("userId"));
                } else if (mine != null && field.equals("likes") && !body.getBoolean("liked")) {
                    who.remove(mine.getInt("index"));
                }
                return new JSONObject().put("likeCount", message.optJSONArray("likes") == null ? 0 : message.getJSONArray("likes").length());
            case "DELETE communities/messages":
            case "DELETE communities/messages/media":
                if (message == null || !authorized || !message.getString("userId").equals(body.getString("userId"))) {
                    return null;
                }
                if (route.endsWith("media")) {
                    for (String media : new String[]{"images", "audios", "videos", "documents", "fileNames"}) {
                        message.remove(media);
                    }
                } else {
                    message.put("deleted", 1);
                }
                return new JSONObject();
            case "GET communities":
                return community == null ? null : new JSONObject().put("memberCount", community.getJSONArray("members").length());
            case "POST communities/members":
                if (community == null) {
                    return null;
                }
                String userId = body.getString("userId");
                if (find(community.getJSONArray("members"), null, userId) == null) {
                    community.getJSONArray("members").put(userId);
                }
                users.getJSONObject(userId).put("name", body.getString("userName")).put("image", body.optString("userImage"));
                return new JSONObject().put("memberCount", community.getJSONArray("members").length());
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

    /**
     * The item of the array whose key (or, with a null key, the item itself) equals value, with its
     * index added, or null.
     */
    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            Object item = key == null ? array.get(i) : array.getJSONObject(i).get(key);
            if (String.valueOf(item).equals(value)) {
                return key == null ? new JSONObject().put("index", i) : array.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject withUser(JSONObject item) throws JSONException {
        JSONObject user = users.getJSONObject(item.getString("userId"));
        return item.put("userName", user.getString("name")).put("userImage", user.getString("image"));
    }
}
