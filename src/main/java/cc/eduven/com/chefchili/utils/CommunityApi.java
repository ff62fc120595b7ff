/*
 * Public methods build a path under the community API URL and, for writes, a JSON body via body();
 * call() then runs send() on a shared thread pool, parses the reply as one JSON object and posts
 * either the Reply lambda or the Failure to the main looper. List reads go through getList(),
 * which maps each element of one named array with an Item parser. The user getters read the
 * community preferences directly. deleteCommunityMessage alone skips HTTP and deletes through the
 * app's storage reference.
 */
package cc.eduven.com.chefchili.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cc.eduven.com.chefchili.application.GlobalApplication;
import cc.eduven.com.chefchili.community.dto.CommunityUserTaggingDto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import callback.DeleteCallback;
import callback.LikeCallback;
import model.CommunityMessage;
import model.FollowRequest;

/**
 * Client of the community back end: JSON over HTTP at the base URL of the community preferences. Calls
 * run off the main thread; their callbacks run on it.
 */
public final class CommunityApi {
    /**
     * Shared by every call. A cached pool adds a thread whenever all are busy, so concurrent
     * requests never queue behind one another, and it reuses idle threads.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Result of getList. onSuccess gets the parsed items in reply order; onFailure gets whatever
     * failed in transport, status or parsing. Both run on the main thread.
     */
    public interface ListCallback<T> {
        void onSuccess(ArrayList<T> items);

        void onFailure(Exception e);
    }

    /**
     * Reads fields from a successful reply. A JSONException it throws goes to the matching Failure
     * instead of escaping.
     */
    private interface Reply {
        void onReply(JSONObject reply) throws JSONException;
    }

    private interface Failure {
        void onFailure(Exception e);
    }

    /**
     * Turns one array element into a model. One throw fails the whole list, not just that element.
     */
    private interface Item<T> {
        T parse(JSONObject item) throws JSONException;
    }

    private CommunityApi() {
    }

    /**
     * The signed-in user, as sign-in (a service outside this code) stored it in the community preferences.
     */
    public static String getUserId() {
        // Returns an empty string, never null, when no user is stored, because
        // CommunityPrefs.getString falls back to "".
        return GlobalApplication.getCommunityPrefs().getString(CommunityPrefs.KEY_USER_ID);
    }

    public static String getUserName(Context context) {
        // Empty string when no name is stored, like the id.
        return GlobalApplication.getCommunityPrefs().getString(CommunityPrefs.KEY_USER_NAME);
    }

    public static String getUserImage() {
        return GlobalApplication.getCommunityPrefs().getString(CommunityPrefs.KEY_USER_IMAGE);
    }

    /**
     * communityId, communityName, description, userId and userName are required, so a request
     * missing one fails the whole list. A missing imagePath becomes null, while a missing
     * userImage becomes an empty string.
     */
    public static void getJoinRequests(String userId, ListCallback<FollowRequest> callback) {
        getList("users/" + userId + "/join-requests", "requests", item -> new FollowRequest(item.getString("communityId"),
                item.getString("communityName"), item.getString("description"), item.optString("imagePath", null),
                item.getString("userId"), item.getString("userName"), item.optString("userImage")), callback);
    }

    /**
     * Succeeds with the community's member count; fails with a FileNotFoundException when the back end
     * does not know the community.
     */
    public static void checkCommunityExists(String communityId, LikeCallback callback) {
        // A reply without memberCount throws inside the Reply lambda and so reaches
        // callback.onFailure as a JSONException.
        call("GET", "communities/" + communityId, null, reply -> callback.onSuccess(reply.getInt("memberCount")), callback::onFailure);
    }

    /**
     * Joins the user into the community that requestUserName invited them to; succeeds with the member count.
     */
    public static void acceptJoinRequest(Context context, String requestUserName, String userName, String userImage,
                                         String communityId, String userId, String requestUserImage, LikeCallback callback) {
        // invitedBy and inviterImage carry the inviter's name and image. As in body(), a null
        // argument drops its key instead of sending a JSON null.
        JSONObject body = body("userId", userId, "userName", userName, "userImage", userImage,
                "invitedBy", requestUserName, "inviterImage", requestUserImage);
        call("POST", "communities/" + communityId + "/members", body, reply -> callback.onSuccess(reply.getInt("memberCount")), callback::onFailure);
    }

    public static void deleteJoinRequest(String userId, String communityId, DeleteCallback callback) {
        // The success reply is not read, but it must still parse as a JSON object in call(), or
        // onFailure runs instead of onSuccess.
        call("DELETE", "users/" + userId + "/join-requests/" + communityId, null, reply -> callback.onSuccess(), callback::onFailure);
    }

    /**
     * The community's messages, oldest first, each with whether userId likes it.
     */
    public static void getMessages(String communityId, String userId, ListCallback<CommunityMessage> callback) {
        // Each message goes through the CommunityMessage JSON constructor, so one message without
        // id, userId or timestamp fails the whole list.
        getList("communities/" + communityId + "/messages?userId=" + userId, "messages", CommunityMessage::new, callback);
    }

    public static void getCommunityMembers(String communityId, ListCallback<CommunityUserTaggingDto> callback) {
        // Only userId is required per member; a missing name or image becomes an empty string.
        getList("communities/" + communityId + "/members", "members", member -> new CommunityUserTaggingDto(
                member.getString("userId"), member.optString("userName"), member.optString("userImage")), callback);
    }

    /**
     * Likes (isLiked) or unlikes the message of authorId at timestamp; succeeds with its like count.
     */
    public static void likeMessage(boolean isMember, boolean isLiked, String communityId, String userId, String authorId,
                                   String timestamp, String accessToken, LikeCallback callback) {
        // isMember and liked go as JSON booleans. The callback receives the count from the reply,
        // not one computed here.
        JSONObject body = body("userId", userId, "authorId", authorId, "accessToken", accessToken, "isMember", isMember, "liked", isLiked);
        call("POST", "communities/" + communityId + "/messages/" + timestamp + "/likes", body,
                reply -> callback.onSuccess(reply.getInt("likeCount")), callback::onFailure);
    }

    public static void reportMessage(boolean isMember, String communityId, String reporterId, String authorId,
                                     String timestamp, String accessToken, DeleteCallback callback) {
        // Same body as likeMessage without liked; the reporter is sent under the userId key.
        JSONObject body = body("userId", reporterId, "authorId", authorId, "accessToken", accessToken, "isMember", isMember);
        call("POST", "communities/" + communityId + "/messages/" + timestamp + "/reports", body, reply -> callback.onSuccess(), callback::onFailure);
    }

    /**
     * Marks the message of userId at timestamp deleted.
     */
    public static void deleteMessage(String communityId, String timestamp, String userId, String accessToken, DeleteCallback callback) {
        // There is no body: the user and token travel as query parameters, appended as given.
        call("DELETE", "communities/" + communityId + "/messages/" + timestamp + "?userId=" + userId + "&accessToken=" + accessToken,
                null, reply -> callback.onSuccess(), callback::onFailure);
    }

    /**
     * Takes the media off the message of userId at timestamp; the objects themselves stay in storage.
     */
    public static void deleteMessageWithMedia(String communityId, String timestamp, String userId, String accessToken, DeleteCallback callback) {
        // Differs from deleteMessage only by the /media segment of the path.
        call("DELETE", "communities/" + communityId + "/messages/" + timestamp + "/media?userId=" + userId + "&accessToken=" + accessToken,
                null, reply -> callback.onSuccess(), callback::onFailure);
    }

    /**
     * Deletes the media object at mediaPath from storage.
     */
    public static void deleteCommunityMessage(Context context, String mediaPath, DeleteCallback callback) {
        // Bypasses call() and the HTTP back end. Both callbacks come from the storage task's own
        // listeners, and a failure passes on the task's exception.
        GlobalApplication.getInstance().getStorageReference().child(mediaPath).delete()
                .addOnSuccessListener(nothing -> callback.onSuccess())
                .addOnFailureListener(callback::onFailure);
    }

    /**
     * Walks the array in index order, so items keep the reply order. An empty array gives an empty
     * list, and a missing key throws from getJSONArray and reaches callback.onFailure.
     */
    private static <T> void getList(String path, String key, Item<T> item, ListCallback<T> callback) {
        call("GET", path, null, reply -> {
            JSONArray array = reply.getJSONArray(key);
            ArrayList<T> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                items.add(item.parse(array.getJSONObject(i)));
            }
            callback.onSuccess(items);
        }, callback::onFailure);
    }

    /**
     * A JSON object of the given name, value pairs; a null value leaves its name out.
     */
    public static JSONObject body(Object... pairs) {
        JSONObject body = new JSONObject();
        try {
            // Pairs are read two at a time, so each even-index item must be a String name. For
            // example, body("a", 1, "b", null) yields {"a":1}. An odd count throws
            // ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
            for (int i = 0; i < pairs.length; i += 2) {
                body.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // put rejects values such as NaN or infinite numbers. The exception is rethrown
            // unchecked so callers need no try block.
            throw new IllegalArgumentException(e);
        }
        return body;
    }

    private static void call(String method, String path, JSONObject body, Reply reply, Failure failure) {
        // The URL is read when each call starts, so a changed API URL affects only later calls.
        String url = GlobalApplication.getCommunityPrefs().getApiUrl() + path;
        // Bound to the main looper, not the caller's thread, so callbacks reach the UI thread even
        // when call() itself runs on a worker.
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try {
                // Network and JSON parsing both run on the pool thread. A body that is empty or
                // not one JSON object fails here with a JSONException.
                JSONObject result = new JSONObject(send(method, url, body));
                main.post(() -> {
                    try {
                        // The Reply lambda, and with it the caller's onSuccess, runs on the main
                        // thread. Only JSONException is caught and rerouted to failure.
                        reply.onReply(result);
                    } catch (JSONException e) {
                        failure.onFailure(e);
                    }
                });
            } catch (IOException | JSONException e) {
                // Transport errors, non-2xx statuses and unparsable bodies all arrive through this
                // one Failure.
                main.post(() -> failure.onFailure(e));
            }
        });
    }

    /**
     * Sends one request and returns the body of a 2xx reply; a 404 (no such community, request or
     * message) is a FileNotFoundException, any other status an IOException.
     */
    public static String send(String method, String url, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // openConnection does no I/O; the request goes out at getOutputStream or getResponseCode.
        connection.setRequestMethod(method);
        if (body != null) {
            // Must be set before getOutputStream, which otherwise throws. Only requests with a
            // body set it.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                // try-with-resources closes the stream, so the whole body is written before the
                // status is read.
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        int status = connection.getResponseCode();
        // Integer division keeps the hundreds digit: 204 / 100 = 2 passes, while 404 / 100 = 4 and
        // 500 / 100 = 5 throw.
        if (status / 100 != 2) {
            String message = method + " " + url + ": HTTP " + status;
            // FileNotFoundException extends IOException, so code catching IOException still gets
            // it, while an instanceof check singles out 404.
            throw status == HttpURLConnection.HTTP_NOT_FOUND ? new FileNotFoundException(message) : new IOException(message);
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop. Bytes are collected
            // whole before decoding, so a UTF-8 character split across two reads still decodes
            // correctly.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                text.write(buffer, 0, n);
            }
            return text.toString("UTF-8");
        }
    }
}
