/*
 * Declares the Application and Activity lifecycle hooks that each social network connector must
 * implement. Subclasses get the shared Application, current Activity and native caller by reading
 * them from SocialConnectMng.instance() on each call instead of storing them.
 */
package com.welberex.socialconnect;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.welberex.GameView;

abstract class SocialConnectInstance {
	// Application function pass
	public abstract void onCreateApplication(Application application);

	protected Application GetApplication() {
		return SocialConnectMng.instance().GetApplication();
	}

	// Activity function pass
	public abstract void onSetActivity(Activity activity);

	public abstract void onCreate(Bundle aSavedInstanceState);

	public abstract void onDestroy();

	public abstract void onPause();

	public abstract void onResume();

	public abstract void onStart();

	public abstract void onStop();

	public abstract void onSaveInstanceState(Bundle out);

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	protected Activity GetActivity() {
		return SocialConnectMng.instance().GetActivity();
	}

	protected GameView GetNativeCaller() {
		return SocialConnectMng.instance().GetNativeCaller();
	}
}
