/*
 * Opens the chefchili.zip asset under a folder named in the intent extras and hands the stream and
 * extras to UnzipTask. SplitCompat is installed in attachBaseContext, ahead of onCreate, so this
 * activity's AssetManager can reach assets shipped in this module.
 */
package com.ev.languagegerman;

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
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		// Runs after super.attachBaseContext so the activity already has a base context for
		// SplitCompat to extend.
		SplitCompat.installActivity(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String path;
		InputStream is = null;
		AssetManager manager = this.getAssets();
		Bundle extras = getIntent().getExtras();
		path = extras.getString("sp_selected_app_language_path_part", "");
		// If the open throws, only the stack trace is printed and is stays null, yet UnzipTask
		// still receives it.
		try {
			is = manager.open(path + "/chefchili.zip");
		} catch (IOException e) {
			e.printStackTrace();
		}
		new UnzipTask(this, is, extras, null).execute();
	}

}
