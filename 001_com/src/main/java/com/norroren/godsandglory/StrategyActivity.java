/*
 * Game activity that loads its native libraries when the class loads and picks a theme by API
 * level before the base onCreate. It then registers push handling with an action string built from
 * the running package name. It reapplies the base class orientation setup on creation and on every
 * configuration change.
 */
package com.norroren.godsandglory;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.norroren.MainActivity;

public class StrategyActivity extends MainActivity {

	// Load the native libraries on class load
	static {
		// Failures loading the shared runtime or audio library propagate; only the game library's
		// load error is caught and printed, so the class still loads without it.
		System.loadLibrary("c++_shared");
		System.loadLibrary("openal");
		try{
			System.loadLibrary("Strategy");
		} catch (UnsatisfiedLinkError | Exception e) {
			e.printStackTrace();
		}
	}

	public static final String STRATEGY_ACTIVITY = ".StrategyActivity";
	/**
	 * This default is built from a fixed package string, and onCreate replaces it with the running
	 * package name before push setup uses it.
	 */
	public static String PUSH_NOTIFICATION_ACTION = "com.norroren.godsandglory" + STRATEGY_ACTIVITY;

    @Override
    protected String getScoreLoopSecret() {
        return "";
    }

    @Override
    protected String getBillingTypeString() {
        String billingTypeString = "";
        if (IS_FLEXION_CHANNEL() ) {
            billingTypeString = "flexion_sdk";
        }
	    return  billingTypeString;
    }


    @Override
	public void onCreate(Bundle savedInstanceState) {
	    // The theme is chosen before super.onCreate runs; Android P (API 28) and later use the
	    // Samsung variant.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
	        setTheme(R.style.AppTheme);
	    } else {
	        setTheme(R.style.AppTheme_Samsung);
	    }

	    super.onCreate(savedInstanceState);

        PUSH_NOTIFICATION_ACTION = getApplicationContext().getPackageName() + STRATEGY_ACTIVITY;
        this.initPushManager(this, PUSH_NOTIFICATION_ACTION);

         setupOrientationForActivity(this);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupOrientationForActivity(this);
    }
}
