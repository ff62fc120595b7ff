/*
 * An activity that reads an asset folder name from the launching intent, opens that folder's
 * chefchili.zip and passes the stream, with the same extras, to UnzipTask. attachBaseContext
 * installs split support before onCreate runs, so getAssets there also sees this module's assets.
 */
package com.ev.languagefrench;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;

import cc.eduven.com.chefchili.tasks.UnzipTask;

import com.google.android.play.core.splitcompat.SplitCompat;

import java.io.IOException;
import java.io.InputStream;

public class ModuleLoader extends Activity {


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path;
        InputStream inputStream = null;

        Bundle bundle = getIntent().getExtras();
        // The intent must carry an extras bundle; a missing key falls back to "", so the asset
        // opened is "/chefchili.zip".
        path = bundle.getString("sp_selected_app_language_path_part", "");

        AssetManager assetManager = getAssets();

        try {
            inputStream = assetManager.open(path + "/chefchili.zip");
        } catch (IOException e) {
            e.printStackTrace();
        }

        new UnzipTask(this, inputStream, bundle, null).execute();
    }
}
