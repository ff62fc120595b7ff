package cc.eduven.com.chefchili.notifications.fcmNotification;

import android.content.Context;
import android.util.Log;

import cc.eduven.com.chefchili.application.GlobalApplication;
import cc.eduven.com.chefchili.utils.CommunityApi;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Push messages through FCM, at the push endpoint of the community preferences. Each user's devices
 * and each community's members are subscribed to a topic of their own.
 */
public final class FcmIntentService {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private FcmIntentService() {
    }

    public static String getTopic(String id, boolean isCommunity) {
        return "/topics/" + (isCommunity ? "community_" : "user_") + id;
    }

    public static String getUserToken(String userId, boolean isCommunity) {
        return getTopic(userId, isCommunity);
    }

    public static void sendNotification(Context context, String type, String senderName, String memberType,
                                        String communityName, String communityId, String image, String message, String to) {
        try {
            JSONObject data = new JSONObject().put("type", type).put("sender_name", senderName)
                    .put("member_type", memberType).put("community_name", communityName)
                    .put("community_id", communityId).put("image", image).put("message", message);
            post("send", new JSONObject().put("to", to).put("data", data));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Subscribes the signed-in user's devices to the community's topic, and out of oldCommunityId's
     * topic when one is given.
     */
    public static void updateCommunityTopic(String communityId, String oldCommunityId) {
        try {
            JSONObject body = new JSONObject().put("user", CommunityApi.getUserId()).put("subscribe", getTopic(communityId, true));
            if (oldCommunityId != null && !oldCommunityId.isEmpty()) {
                body.put("unsubscribe", getTopic(oldCommunityId, true));
            }
            post("subscribe", body);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void post(String path, JSONObject body) {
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
