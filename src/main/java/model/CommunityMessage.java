/*
 * The constructor parses one message object, requiring id, userId and timestamp and giving every
 * other field a default; getters then expose it. Content, media and deletion state are fixed after
 * parsing. likeCount and liked have setters for later changes, and playing is local state that is
 * never read from JSON.
 */
package model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A message of a community chat, as the community back end sends it. The timestamp (epoch
 * milliseconds as a string) identifies it; each media list holds storage names, and fileNames the
 * names the files were shared under.
 */
public class CommunityMessage {
    private final String id;
    private final String userId;
    private final String userName;
    private final String userImage;
    private final String text;
    private final String timestamp;
    private final ArrayList<String> images;
    private final ArrayList<String> audios;
    private final ArrayList<String> videos;
    private final ArrayList<String> documents;
    private final ArrayList<String> fileNames;
    private final int deleted;
    private final int uploadStatus;
    private int likeCount;
    private boolean liked;
    /**
     * Not part of the JSON; starts false on every new instance.
     */
    private boolean playing;

    /**
     * getString throws JSONException for a missing id, userId or timestamp, which fails the whole
     * list in CommunityApi.getList. Missing optional text becomes an empty string, counts become 0
     * and liked becomes false.
     */
    public CommunityMessage(JSONObject json) throws JSONException {
        id = json.getString("id");
        userId = json.getString("userId");
        userName = json.optString("userName");
        userImage = json.optString("userImage");
        text = json.optString("text");
        timestamp = json.getString("timestamp");
        images = strings(json.optJSONArray("images"));
        audios = strings(json.optJSONArray("audios"));
        videos = strings(json.optJSONArray("videos"));
        documents = strings(json.optJSONArray("documents"));
        fileNames = strings(json.optJSONArray("fileNames"));
        likeCount = json.optInt("likeCount");
        liked = json.optBoolean("liked");
        deleted = json.optInt("deleted");
        // uploadStatus alone defaults to 1, not 0, when absent.
        uploadStatus = json.optInt("uploadStatus", 1);
    }

    /**
     * A null array, from an absent key, gives an empty list, so the media getters never return
     * null.
     */
    private static ArrayList<String> strings(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserImage() {
        return userImage;
    }

    public String getText() {
        return text;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the held list itself, so changes to it show in this message.
     */
    public ArrayList<String> getImages() {
        return images;
    }

    public ArrayList<String> getAudios() {
        return audios;
    }

    public ArrayList<String> getVideos() {
        return videos;
    }

    public ArrayList<String> getDocuments() {
        return documents;
    }

    public ArrayList<String> getFileNames() {
        return fileNames;
    }

    public int getDeleted() {
        return deleted;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
