/*
 * Holds process-wide objects that onCreate builds once and hands them out through static getters.
 * The getters return null if they are called before the application object has been created.
 * Storage is resolved on every call from the bucket URL in the community preferences, so a changed
 * URL applies from the next call. getDatabaseHelper, getDatabase and getTimeStampDao all return
 * the same database object.
 */
package cc.eduven.com.chefchili.application;

import android.app.Application;
import android.content.Context;

import cc.eduven.com.chefchili.database.CommunityDatabase;
import cc.eduven.com.chefchili.utils.CommunityPrefs;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app object: its context, the device type, the storage root, the local database with the one
 * thread that writes to it off the main thread, and the community preferences.
 */
public class GlobalApplication extends Application {
    /**
     * A single thread runs submitted database work one task at a time, in the order submitted, so
     * writes never overlap.
     */
    private static final Executor DATABASE_EXECUTOR = Executors.newSingleThreadExecutor();
    private static GlobalApplication instance;
    private static CommunityDatabase database;
    private static CommunityPrefs communityPrefs;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        database = new CommunityDatabase(this);
        communityPrefs = new CommunityPrefs(this);
    }

    public static GlobalApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * "tablet" on screens at least 600dp wide at their narrowest, else "phone".
     */
    public static String getDeviceType(Context context) {
        // Example: a tablet whose narrowest side is 720dp gives tablet, and a phone at 411dp gives
        // phone.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
    }

    public static FirebaseStorage getFirebaseStorage() {
        return FirebaseStorage.getInstance(communityPrefs.getStorageUrl());
    }

    public StorageReference getStorageReference() {
        return getFirebaseStorage().getReference();
    }

    public static CommunityDatabase getDatabaseHelper() {
        return database;
    }

    public static CommunityDatabase getDatabase() {
        return database;
    }

    public static CommunityDatabase getTimeStampDao() {
        return database;
    }

    public static Executor getDatabaseExecutor() {
        return DATABASE_EXECUTOR;
    }

    public static CommunityPrefs getCommunityPrefs() {
        return communityPrefs;
    }
}
