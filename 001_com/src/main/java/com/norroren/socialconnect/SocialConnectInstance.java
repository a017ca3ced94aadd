/*
 * Base class for a social-network connector: it gives subclasses the application, activity and
 * native caller held by the SocialConnectMng singleton, and declares the Android lifecycle hooks
 * each connector must implement.
 */
package com.norroren.socialconnect;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.norroren.GameView;

abstract class SocialConnectInstance {

	protected Application GetApplication() {
		return SocialConnectMng.instance().GetApplication();
	}
	
	protected Activity GetActivity() {
		return SocialConnectMng.instance().GetActivity();
	}
	
	protected GameView GetNativeCaller() {
		return SocialConnectMng.instance().GetNativeCaller();
	}
	
	/**
	 * Receives the Application before any activity exists; OdnoklassnikiSC creates its SDK
	 * instance here.
	 */
	public abstract void onCreateApplication(Application app);
	public abstract void onCreate(Bundle savedInstanceState);
	public abstract void onStart();
	public abstract void onPause();
	public abstract void onStop();
	public abstract void onDestroy();
	public abstract void onSetActivity(Activity mainActivity);
	public abstract void onResume();
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	public abstract void onSaveInstanceState(Bundle outState);
}
