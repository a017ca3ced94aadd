/*
 * Connects the game to Google Play services for sign-in, achievements, cloud saves and sharing,
 * passing each call on to a GooglePlusHelper. The activity constructor creates a helper, and
 * onCreate replaces it with a new one that it sets up with this class as the sign-in listener.
 * onStart and user-started sign-in do nothing until setGameStart(true). Sign-in results, and
 * sign-out, are reported to native code so the game can update its Google buttons.
 */
package com.norroren.socialconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusShare;

public class GooglePlusSC implements GooglePlusHelper.GameHelperListener {
    
    private static final String LOG_TAG = "GooglePlusSC";

    @SuppressWarnings("unused")
    public static final int CLIENT_GAMES = 1;
    @SuppressWarnings("unused")
    public static final int CLIENT_PLUS = 2;
    @SuppressWarnings("unused")
    public static final int CLIENT_APPSTATE = 4;
    // requests all clients (default)
    public static final int CLIENT_ALL = CLIENT_GAMES | CLIENT_APPSTATE | CLIENT_PLUS; 

    protected GooglePlusHelper mHelper;
    protected int mRequestedClients = CLIENT_ALL;
    protected String mDebugTag = LOG_TAG;
    protected boolean mDebugLog = false;
    
    /** Additional OAuth2 scopes the user might want to request. */
    private String[] mAdditionalScopes;
    
    /** our parent activity */
    private Activity mActivity;
    
    private boolean mGameStart = false;

    /**
     * This constructor sets neither the activity nor the helper, which is why some methods check
     * the helper for null.
     */
    protected GooglePlusSC(int clientsToUse) {
        setRequestedClients(clientsToUse);
    }
    
    public GooglePlusSC(Activity activity) {
        mActivity = activity;
        mHelper = new GooglePlusHelper(activity);
        setRequestedClients(CLIENT_ALL);
    }
    
    /**
     * Specifies which Google Play services clients will be used.
     *
     * @param clientsToUse Which client(s) to use in your Activity. Use a bitwise
     *         combination of the clients. For example, {@link #CLIENT_GAMES}
     *         {@code |} {@link #CLIENT_PLUS}.
     */
    protected void setRequestedClients(int clientsToUse, String... additionalScopes) {
        mRequestedClients = clientsToUse;
        mAdditionalScopes = additionalScopes;
    }
    
	 //called on create
    public void onCreate(Bundle savedInstanceState) {
        // A new helper replaces the one made in the constructor. Debug logging must be enabled on
        // it before setup, so the order of the next calls matters.
        mHelper = new GooglePlusHelper(mActivity);
        if (mDebugLog) {
            // Should be called before setup()
            mHelper.enableDebugLog(mDebugLog, mDebugTag);
        }
        mHelper.setup(this, mRequestedClients, mAdditionalScopes);
        // Debug logging is switched on after setup whatever mDebugLog says.
        mHelper.enableDebugLog(true, LOG_TAG);
    }
    
	 //called on start
    public void onStart() {
        // only start the helper once the game has started
        if(!mGameStart)
            return;
        
        // Reached only after setGameStart(true), so the helper does not connect before the game
        // has started.
        mHelper.onStart(mActivity);
        return;
    }

   //called on stop
    public void onStop() {
        mHelper.onStop();
        return;
    }

    public void onActivityResult(int request, int response, Intent data) {
        mHelper.onActivityResult(request, response, data);
    }

    //----------- UTILS

    public boolean isSignedIn() {
        return mHelper.isSignedIn();
    }

    public void beginUserInitiatedSignIn() {
        // Sign-in started by the user is ignored until the game has started, the same rule as
        // onStart.
        if(!mGameStart)
            return;
        
        mHelper.beginUserInitiatedSignIn();
    }

    public void signOut() {
        mHelper.signOut();
        // Native code is told about the sign-out at once; there is no listener callback for it.
        nativeUpdateGoogleButtons(false);
    }
    
	protected void showAlert(String title, String message) {
	    mHelper.showAlert(title, message);
	}
	
	protected void showAlert(String message) {
	    mHelper.showAlert(message);
	}

    protected void enableDebugLog(boolean enabled, String tag) {
        mDebugLog = enabled;
        mDebugTag = tag;
        if (mHelper != null) {
            mHelper.enableDebugLog(enabled, tag);
        }
    }
    
    protected String getInvitationId() {
        return mHelper.getInvitationId();
    }
    
    protected void reconnectClients(int whichClients) {
        mHelper.reconnectClients(whichClients);
    }
    
    protected String getScopes() {
        return mHelper.getScopes();
    }
    
    protected String[] getScopesArray() {
        return mHelper.getScopesArray();
    }
    
    protected boolean hasSignInError() {
        return mHelper.hasSignInError();
    }
    
    protected GooglePlusHelper.SignInFailureReason getSignInError() {
        return mHelper.getSignInError();
    }
    
    //----------- INTERFACE GameHelperListener

    @Override
    public void onSignInFailed() {
        // Sign-in failed, so we update the google button.
        nativeUpdateGoogleButtons(false);
    }

    @Override
    public void onSignInSucceeded() {
        // Sign-in succeeded, so we update the google button.
		Log.d(LOG_TAG, "onSignInSucceeded");
        nativeUpdateGoogleButtons(true);
    }

    /**
     * Implemented in native code; true means signed in, and the game updates its Google buttons to
     * match.
     */
    public native void nativeUpdateGoogleButtons(boolean connected);

    //---------------------------------------- sharing
    public void Sharing(String message) {
            
        Intent shareIntent = new PlusShare.Builder(mActivity)
            .setType("text/plain")
            .setText(message)
            .getIntent();

       // The share screen opens only when Play services report SUCCESS; any other status just logs
       // and returns.
       int playServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
       Log.d(LOG_TAG, "isGooglePlayServicesAvailable returned " + playServices);
       if (playServices == ConnectionResult.SUCCESS) 
        {
            // Request code 0 is used, and onActivityResult forwards the result to the helper with
            // it.
            mActivity.startActivityForResult(shareIntent, 0);
       }else {
            Log.d(LOG_TAG, "Google Play services not available. Show error dialog.");
            return;

       }
    }

	public void SaveToCloud ( String dataToSave ) {
        if ( mHelper != null ) {
			mHelper.SaveToCloud( dataToSave );
		}

	}
    public void setGameStart(boolean gameStart) {
        mGameStart = gameStart;
        // Calling onStart here connects the helper as soon as the game starts, instead of waiting
        // for the activity's next onStart. With false, onStart returns at once.
        this.onStart();
    }
    
    public void ShowAchievements() {
        if ( mHelper != null ) {
			mHelper.ShowAchievements();
		}    
    }
    
    public void UnlockAchievement(String id) {
        if ( mHelper != null ) {
			mHelper.UnlockAchievement(id);
		}        
    }
}
