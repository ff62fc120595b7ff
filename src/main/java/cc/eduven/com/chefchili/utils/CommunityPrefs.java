/*
 * Wraps one private SharedPreferences file. The three URL getters fall back to string resources
 * when nothing is stored, so a stored value overrides the built-in endpoints. getString returns an
 * empty string for any other key that is missing. CommunityApi reads the API URL and the user keys
 * through this class.
 */
package cc.eduven.com.chefchili.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.eduven.cc.ketogenic.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The community preferences: the signed-in user and their access token (written by sign-in, a service
 * outside this code), the communities they are blocked from, and the settings that point the app at its community back end, push endpoint and storage bucket.
 */
public class CommunityPrefs {
    public static final String NAME = "community_prefs";
    public static final String KEY_API_URL = "community_api_url";
    public static final String KEY_PUSH_URL = "push_url";
    public static final String KEY_STORAGE_URL = "storage_url";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_NAME = "user_name";
    public static final String KEY_USER_IMAGE = "user_image";
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_BLOCKED_COMMUNITY_IDS = "blocked_community_ids";

    /**
     * Kept for the resource lookups, so each fallback is read at the time of the call.
     */
    private final Context context;
    private final SharedPreferences prefs;

    public CommunityPrefs(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getApiUrl() {
        // A stored empty string is returned as it is; only a key that is absent uses the resource.
        return prefs.getString(KEY_API_URL, context.getString(R.string.community_api_url));
    }

    public String getPushUrl() {
        return prefs.getString(KEY_PUSH_URL, context.getString(R.string.push_url));
    }

    public String getStorageUrl() {
        return prefs.getString(KEY_STORAGE_URL, context.getString(R.string.storage_url));
    }

    /**
     * The communities whose chats the user is blocked from.
     */
    public ArrayList<String> getBlockedCommunityIds() {
        // Copied into a new list because the set from getStringSet must not be modified. Order
        // follows the HashSet, not insertion, and a missing key gives an empty list.
        return new ArrayList<>(prefs.getStringSet(KEY_BLOCKED_COMMUNITY_IDS, new HashSet<>()));
    }

    public String getString(String key) {
        // A missing key gives "" rather than null.
        return prefs.getString(key, "");
    }
}
