/*
 * Keeps community state on the device in four SQLite tables keyed by community id or message id,
 * created on first open at version 1. Each method gets the database from the helper and runs one
 * statement. Single-value reads go through firstValue, which returns the first column of the first
 * matching row, or null.
 */
package cc.eduven.com.chefchili.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import model.DownloadRequest;
import model.LastViewedTimeStamp;
import model.MessageLike;

/**
 * The app's local community database: the communities the user has joined (flagged once they are
 * found deleted), the time each community's chat was last viewed, the user's likes of messages and the
 * messages whose media the user downloaded.
 */
public class CommunityDatabase extends SQLiteOpenHelper {

    public CommunityDatabase(Context context) {
        super(context, "community.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // deleted defaults to 0, so an inserted community counts as present until its flag is set
        // to 1.
        db.execSQL("CREATE TABLE communities (community_id TEXT PRIMARY KEY, deleted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE last_viewed (community_id TEXT PRIMARY KEY, time_stamp TEXT)");
        db.execSQL("CREATE TABLE message_likes (message_id TEXT PRIMARY KEY, community_id TEXT)");
        db.execSQL("CREATE TABLE downloads (message_id TEXT PRIMARY KEY, community_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertCommunity(String communityId) {
        ContentValues values = new ContentValues();
        values.put("community_id", communityId);
        // CONFLICT_IGNORE keeps the existing row, including its deleted flag, when the same id is
        // inserted again.
        getWritableDatabase().insertWithOnConflict("communities", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public boolean containsCommunity(String communityId) {
        // A row flagged as deleted counts as absent. The id match is exact, unlike the
        // case-insensitive AppUtils.containsCommunity.
        return firstValue("SELECT community_id FROM communities WHERE community_id = ? AND deleted = 0", communityId) != null;
    }

    public ArrayList<String> getDeletedCommunities() {
        ArrayList<String> ids = new ArrayList<>();
        // try-with-resources closes the cursor even if reading throws.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT community_id FROM communities WHERE deleted = 1", null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    /**
     * Purges a community from the local database.
     */
    public void removeCommunity(String communityId) {
        // Also drops the last-viewed time; message likes and downloads for the community stay in
        // their tables.
        getWritableDatabase().delete("communities", "community_id = ?", new String[]{communityId});
        getWritableDatabase().delete("last_viewed", "community_id = ?", new String[]{communityId});
    }

    public String getLastViewedTimeStamp(String communityId) {
        return firstValue("SELECT time_stamp FROM last_viewed WHERE community_id = ?", communityId);
    }

    public void insertLastViewedTimeStamp(LastViewedTimeStamp lastViewedTimeStamp) {
        ContentValues values = new ContentValues();
        values.put("community_id", lastViewedTimeStamp.getCommunityId());
        values.put("time_stamp", lastViewedTimeStamp.getTimeStamp());
        // A plain insert, so it returns -1 and changes nothing if the community already has a row,
        // since community_id is the key; later times go through updateLastViewedTimeStamp.
        getWritableDatabase().insert("last_viewed", null, values);
    }

    public void updateLastViewedTimeStamp(String communityId, String timeStamp) {
        ContentValues values = new ContentValues();
        values.put("time_stamp", timeStamp);
        // Changes no row when the community has no last-viewed row yet, so the first time must go
        // through insertLastViewedTimeStamp.
        getWritableDatabase().update("last_viewed", values, "community_id = ?", new String[]{communityId});
    }

    public void insertMessageLike(MessageLike messageLike) {
        ContentValues values = new ContentValues();
        values.put("message_id", messageLike.getMessageId());
        values.put("community_id", messageLike.getCommunityId());
        // CONFLICT_REPLACE overwrites an earlier like of the same message, keeping one row per
        // message.
        getWritableDatabase().insertWithOnConflict("message_likes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteMessageLike(String messageId) {
        getWritableDatabase().delete("message_likes", "message_id = ?", new String[]{messageId});
    }

    public void insertDownload(DownloadRequest downloadRequest) {
        ContentValues values = new ContentValues();
        values.put("message_id", downloadRequest.getMessageId());
        values.put("community_id", downloadRequest.getCommunityId());
        getWritableDatabase().insertWithOnConflict("downloads", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private String firstValue(String sql, String arg) {
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{arg})) {
            // Returns null both when no row matches and when the first column of the first row is
            // null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
