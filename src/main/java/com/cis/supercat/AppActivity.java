package com.cis.supercat;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.belretor.VeeCommon.VeeCommon;
import com.belsanex.ganga.usercenter.FloatWindow;
import com.brisato.lib.utils.NetworkCore;

/**
 * The game's activity: loads the game's native library and sets the bundled parts going.
 */
public class AppActivity extends Activity {

	static {
		System.loadLibrary("game");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VeeCommon.setContext(this);
		NetworkCore networkCore = NetworkCore.create(new Handler(Looper.getMainLooper()), this);
		networkCore.checkInstall(this);
		new FloatWindow(this).show();
	}
}
