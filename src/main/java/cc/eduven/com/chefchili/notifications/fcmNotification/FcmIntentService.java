/*
 * Builds push requests and posts them to the push endpoint on one background thread, so callers
 * never wait on the network and requests go out in the order they were made. Topics are "/topics/"
 * followed by community_ or user_ and then the id, and getUserToken returns the same string as
 * getTopic. Send errors are only logged, so callers never learn that a push failed.
 */
package cc.eduven.com.chefchili.notifications.fcmNotification;

import android.content.Context;
import android.util.Log;

import cc.eduven.com.chefchili.application.GlobalApplication;
import cc.eduven.com.chefchili.utils.CommunityApi;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Push messages through FCM, at the push endpoint of the community preferences. Each user's devices
 * and each community's members are subscribed to a topic of their own.
 */
public final class FcmIntentService {
    /**
     * Static and never shut down; its one thread serves every post made in the process.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private FcmIntentService() {
    }

    public static String getTopic(String id, boolean isCommunity) {
        // Example: id 42 gives /topics/community_42 for a community and /topics/user_42 for a
        // user.
        return "/topics/" + (isCommunity ? "community_" : "user_") + id;
    }

    public static String getUserToken(String userId, boolean isCommunity) {
        return getTopic(userId, isCommunity);
    }

    public static void sendNotification(Context context, String type, String senderName, String memberType,
                                        String communityName, String communityId, String image, String message, String to) {
        post("send", CommunityApi.body("to", to, "data", CommunityApi.body("type", type, "sender_name", senderName,
                "member_type", memberType, "community_name", communityName, "community_id", communityId,
                "image", image, "message", message)));
    }

    /**
     * Subscribes the signed-in user's devices to the community's topic, and out of oldCommunityId's
     * topic when one is given.
     */
    public static void updateCommunityTopic(String communityId, String oldCommunityId) {
        post("subscribe", CommunityApi.body("user", CommunityApi.getUserId(), "subscribe", getTopic(communityId, true),
                "unsubscribe", oldCommunityId == null || oldCommunityId.isEmpty() ? null : getTopic(oldCommunityId, true)));
    }

    private static void post(String path, JSONObject body) {
        // The URL is read on the caller's thread, so a change to the preferences after the call
        // does not affect this request.
        String url = GlobalApplication.getCommunityPrefs().getPushUrl() + path;
        EXECUTOR.execute(() -> {
            try {
                CommunityApi.send("POST", url, body);
            } catch (IOException e) {
                Log.w("FcmIntentService", "push not sent", e);
            }
        });
    }
}
