/*
 * Hosts a native game inside an Android activity. Startup first probes OpenGL extensions on a
 * temporary GLSurfaceView, then prepares pack data through PackFilesManager, then inflates the
 * engine layout, adds a GameView and plays a fading logo sequence before the game layout is shown.
 * Game-side calls that touch views, such as the edit box, alerts, the rating dialog, score
 * submission and the loading screen, become message codes posted to mViewCommandHandler, with
 * their arguments parked in fields just before sending. Lifecycle callbacks are forwarded to
 * SocialConnectMng, GooglePlayManager, the optional GooglePlusSC and the GameView. Purchases
 * follow the BillingType that EnableInAppPurchases derives from getBillingTypeString(), and
 * interstitial ads are gated by a downloaded properties file keyed by location.
 */
package com.welberex;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welberex.Billing.BillingService;
import com.welberex.socialconnect.GooglePlusSC;
import com.welberex.socialconnect.SocialConnectMng;
import com.appsflyer.AppsFlyerLib;
import com.pelrovia.zge.AssetsFileDescriptorData;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Properties;
import java.util.Queue;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class Test extends FragmentActivity implements TextWatcher, ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Sent to nativeOnPurchase as the response code when BillingDisconnected reports that the
	 * billing service went away.
	 */
	protected static final int ERR_BILLING_RESPONSE = -1;
	static final int BUFFER_SIZE = 8 * 1024;
	/**
	 * Message.what codes read by the switch in mViewCommandHandler. URL_MORE_GAMES and URL_RATE_ME
	 * are instead read by ShowBrowser(int), so values shared with message codes, such as 0 or 2,
	 * go to different switches and do not clash.
	 */
	protected static final int LOADING_SCREEN_SHOW = 6;
	protected static final int URL_MORE_GAMES = 0;
	protected static final int RATE_SHOW = 4;
	protected static final int URL_RATE_ME = 2;
	protected static final int REQUEST_PURCHASE_FORTUMO = 11;
	protected static final int SUBSCRIBER_SHOW = 5;
	private static final int MY_PERMISSON_REQUEST = 3311;
	/**
	 * SharedPreferences file name and key for the first-run flag; onStart reads the flag with a
	 * default of true and then writes false.
	 */
	private static final String USER_DETAILS_PREFRENCES_ID = "UserDetails";
	private static final String FIRST_RUN_PREFRENCES_VALUE_ID = "FirstRun";
	private static final String REFERRER_PREFRENCES_VALUE_ID = "ReferrerValue";
	protected static final int OTHER = 6;
	protected static final String LOG_TAG = "test";
	protected static final int GAME_FEED_HIDE = 7;
	protected static final int GAME_FEED_SHOW = 8;
	protected static final int ENABLE_OPEN_FEINT = 9;
	protected static final int EDIT_SHOW = 0;
	protected static final int EDIT_HIDE = 1;
	protected static final int SPLASH_SHOW = 2;
	protected static final int SPLASH_HIDE = 3;
	protected static final int ALERT_SHOW = 20;
	protected static final int SUBMIT_HIGH_SCORE = 30;

	protected static final int RETRIEVE_SCORE = 31;
	protected static final int GAME_SCREEN_SHOW = 32;
	/**
	 * Ad unit id chosen by the latest location match in showInterstitial; it is static and keeps
	 * its value across calls.
	 */
	static String adId;
	/**
	 * Orientation requested by the activity, read in onCreate right after
	 * setupOrientationForActivity has had its chance to change it.
	 */
	public static int mOrintation = 0;

	/**
	 * Compared case-insensitively in getBillingType against fortumo, android, amazon and none;
	 * null or any other text selects ANDROID.
	 */
	protected abstract String getBillingTypeString();

	/**
	 * A null or empty key makes FlurryAPIKeyValid false, so FlurryStart creates no reward API and
	 * RequestRewards does nothing.
	 */
	protected abstract String getFlurryAPIKey();

	protected abstract String getScoreLoopSecret();

	private ViewGroup mGameLayout = null;
	private ViewGroup mLogoLoading = null;
	private ViewGroup mBlackBackground = null;
	private ProgressBar mProgressBar = null;
	private View mProgessView = null;
	/**
	 * Null until StartGame builds it, so lifecycle, focus and key callbacks check it before
	 * forwarding.
	 */
	private GameView mGameView = null;
	/**
	 * Built in initControlVariables and added over the engine layout by StartGame; while hidden it
	 * is parked at (-100, -100), and setEditTextRect moves it on screen.
	 */
	public EditText mTextEdit = null;
	public boolean mWhiteSpace = true;
	/**
	 * Only the exact value "digits" selects numeric input in EDIT_SHOW; any other value selects
	 * text input.
	 */
	private String mKeyboardType = "basic";
	/**
	 * Read by EDIT_SHOW and EDIT_HIDE to add or strip the multi-line input flag, and by the edit
	 * box's Enter handling to decide whether Enter closes the box.
	 */
	private boolean m_multilining = false;
	/**
	 * Line limit enforced both by the Enter handler in onKeyUp and by the text watcher that trims
	 * characters when the laid-out line count grows past it.
	 */
	private int m_maxLines = 1;
	/**
	 * Created in onCreate on the main thread; other threads post work through it to touch views,
	 * for example terminateGame, StopLogos and SetProgressValue.
	 */
	private Handler mHandler = null;
	/**
	 * Drawable id of the single logo queued by StartLogos.
	 */
	protected int mResLogoFridays = 0;
	/**
	 * Background image for the loading screen, set by localizePictures and applied in
	 * launchLoadingScreen.
	 */
	private int mResLoadingScreen = 0;

	/**
	 * Probe surface used only until GraphicChooserRenderer reports the extension string; the
	 * callback then drops this reference, and LoadGame replaces the content view.
	 */
	private GLSurfaceView mGLView;
	/**
	 * Arguments parked by SubmitHighscore and read when the SUBMIT_HIGH_SCORE message is handled.
	 * If two calls come before delivery, only the later values are submitted.
	 */
	private String mLeaderboard;
	private int mSubmitScoreValue;
	/**
	 * Extension string from the GL probe, handed to the GameView constructor in StartGame.
	 */
	private String m_glExtensionString;

	/**
	 * Last alert text. ALERT_SHOW falls back to these when the message carries neither a title nor
	 * a message, which is how the billing restore paths show their alert.
	 */
	private String mMessageTitle = null;
	private String mMessage = null;
	private String mPayloadContents = null;

	private enum BillingType {
		ANDROID, FORTUMO, AMAZON, NONE;
	}

	/**
	 * Null until the Runnable posted by EnableInAppPurchases runs on the UI thread; onStart,
	 * onStop and destroyGame compare it against ANDROID.
	 */
	private BillingType billingType;
	/**
	 * Starts true and only the NONE billing type sets it false; the restore paths then show the
	 * "billing not supported" alert instead of restoring.
	 */
	private boolean supportedBilling = true;

	/**
	 * Tracks the last screen-on or screen-off broadcast. ACTION_USER_PRESENT is also registered in
	 * onCreate but leaves the flag unchanged.
	 */
	public class ScreenReceiver extends BroadcastReceiver {

		private boolean wasScreenOn = true;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				setWasScreenOn(false);
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				setWasScreenOn(true);
			}

		}

		public boolean wasScreenOn() {
			return wasScreenOn;
		}

		public void setWasScreenOn(boolean wasScreenOn) {
			this.wasScreenOn = wasScreenOn;
		}
	}

	private ScreenReceiver mReceiver = null;
	/**
	 * Monitor object for StartGame and destroyGame. It is never reassigned in this class, so both
	 * blocks lock the same object and view creation cannot interleave with the native destroy and
	 * process kill.
	 */
	private Boolean m_bCloseApp = false;
	private PackFilesManager mPackFilesManager = null;
	/**
	 * Singleton obtained in onCreate with this activity passed in.
	 */
	private NativeCallsReciever m_nativeReciever = null;
	/**
	 * Created only when SupportedFeaturesHelper.isGooglePlusSupported() is true; the lifecycle
	 * forwards test the same flag, and onActivityResult tests for null.
	 */
	private GooglePlusSC m_googlePlus = null;
	/**
	 * Replaced on each qualifying showInterstitial call and cleared when the shown ad is closed.
	 */
	private InterstitialAd mInterstitialAd = null;
	AdRequest mAdRequest;
	/**
	 * True from showVersionAlert until its button is pressed or Back is released;
	 * isShowAlertMessage reports it.
	 */
	static boolean isVersionAlertShow = false;
	private AdListener mAdListener;
	private CustomToast toast = null;
	/**
	 * Properties parsed from the downloaded admob XML. showInterstitial reads the value for a
	 * location name, and a missing key or "disabled" in any case blocks the ad.
	 */
	Properties mAdmobProp = null;
	PushManager mPushManager = null;
	GooglePlayManager mGooglePlayManager = null;
	/**
	 * Parallel arrays from resources: madMobModule[i] is a location name and madMobModuleId[i] is
	 * the ad unit id at the same index.
	 */
	private static String[] madMobModuleId = null;
	private static String[] madMobModule = null;
	private static boolean mIsRestore = false;
	private boolean mAskForCellularDialogIsVisible = false;

	/**
	 * Created while the activity is constructed, so the Handler binds to the main looper and every
	 * command below runs on the UI thread. A Throwable from any command is printed and swallowed,
	 * so one failing command does not end the app.
	 */
	private Handler mViewCommandHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				// The box is made visible and focused but placed off-screen at (-100, -100); only
				// setEditTextRect, once the keyboard height is known, moves it where the user can
				// see it.
				case EDIT_SHOW: {
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mTextEdit.setVisibility(View.VISIBLE);
					mTextEdit.requestFocus();
					mTextEdit.setX(-100);
					mTextEdit.setY(-100);

					if (mKeyboardType.equals("digits")) {
						// mask the edittext to support only digits input
						mTextEdit.setInputType(mTextEdit.getInputType()
								& ~InputType.TYPE_CLASS_TEXT);
						mTextEdit.setInputType(mTextEdit.getInputType()
								| InputType.TYPE_CLASS_NUMBER);
						
					} else {
						// unmask masked edittext to support
						// numbers/alpha/multilining input
						mTextEdit.setInputType(mTextEdit.getInputType()
								& ~InputType.TYPE_CLASS_NUMBER);
						mTextEdit.setInputType(mTextEdit.getInputType()
								| InputType.TYPE_CLASS_TEXT);
						if (m_multilining) {
							mTextEdit
									.setInputType(mTextEdit.getInputType()
											| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
						}
					}
					// Puts the cursor after the existing text, so new input appends to it.
					mTextEdit.setSelection(mTextEdit.getText().length());
					mgr.showSoftInput(mTextEdit,
							InputMethodManager.SHOW_IMPLICIT);
					// Lets GameView know the soft keyboard is up; EDIT_HIDE and onStop clear this
					// again.
					if (mGameView != null)
						mGameView.setKeyboardShowed(true);
					break;
				}
				// Hides the keyboard, forces the hidden soft-input state and moves focus back to
				// the game layout, so the box stops taking keys. Stripping the multi-line flag
				// means the next EDIT_SHOW starts from the base input type.
				case EDIT_HIDE: {
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(mTextEdit.getWindowToken(), 0);
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					mGameLayout.requestFocus();
					mTextEdit.setVisibility(View.INVISIBLE);
					mTextEdit.setX(-100);
					mTextEdit.setY(-100);

					if (m_multilining) {
						mTextEdit
								.setInputType(mTextEdit.getInputType()
										& ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					}
					if (mGameView != null) {
						mGameView.setKeyboardShowed(false);
						mGameView.enableImmersiveMode();
					}
					break;
				}
				case RATE_SHOW: {
					createRateMyApp();
					break;
				}
				case SUBSCRIBER_SHOW:
					launchSubscriberActivity();
					break;
				case LOADING_SCREEN_SHOW:
					launchLoadingScreen();
					break;
				case GAME_FEED_HIDE:
					if (!IsAmazonVersion()) {
					}
					break;
				case GAME_FEED_SHOW:
					if (!IsAmazonVersion()) {
					}
					break;
				case ENABLE_OPEN_FEINT:
					if (!IsAmazonVersion()) {
					}
					break;
				// Reads the fields set by SubmitHighscore at delivery time, not the values current
				// when the message was sent.
				case SUBMIT_HIGH_SCORE: {
					SubmitHighscoreHandle(mSubmitScoreValue, mLeaderboard);
					break;
				}
				case REQUEST_PURCHASE_FORTUMO:
					RequestPurchaseFortumoHandler();
					break;
				case ALERT_SHOW:
					// A missing "Title" or "Message" reads as empty. When both are empty, the
					// previously stored mMessageTitle and mMessage are shown instead.
					String strMessageTitle = msg.getData().getString("Title", "");
					String strMessage = msg.getData().getString("Message", "");
					if (strMessageTitle.length() != 0
							|| strMessage.length() != 0) {
						mMessageTitle = strMessageTitle;
						mMessage = strMessage;
					}
					showAlert(mMessageTitle, mMessage);
					break;
				case GAME_SCREEN_SHOW:
					showGameLayout();
					break;
				// Reads mRange and mLeaderBoardId, stored by retrieveScore just before it sent
				// this message.
				case RETRIEVE_SCORE: {
					RetrieveScoreHandle(mRange, mLeaderBoardId);
					break;
				}
				default:
					break;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Arguments parked by retrieveScore for the RETRIEVE_SCORE message.
	 */
	private int mRange;
	private int mLeaderBoardId;

	/**
	 * Reports the failure to native code twice: first as a purchase result with
	 * ERR_BILLING_RESPONSE and empty ids, then as a purchase error for "NO_ID". It needs mGameView
	 * to exist.
	 */
	public void BillingDisconnected() {
		Log.e("Test", "Billing service disconnected!");
		mGameView
				.nativeOnPurchase(ERR_BILLING_RESPONSE, "", 0, "");
		mGameView.nativeOnPurchaseError("NO_ID",
				"Billing is unavailable");
	}

	/**
	 * Rebuilds the filter array on the UI thread, replacing each existing LengthFilter with one of
	 * the new length and keeping the other filters in order. With filters [whitespace] and length
	 * 10 the result is [whitespace, LengthFilter(10)].
	 */
	public void setEditTextMaxLength(final int length) {
		runOnUiThread(new Runnable() {
			public void run() {
				InputFilter[] FilterArray = mTextEdit.getFilters();
				ArrayList<InputFilter> filters = new ArrayList<InputFilter>();
				boolean found = false;
				for (InputFilter f : FilterArray) {
					if (f instanceof InputFilter.LengthFilter) {
						filters.add(new InputFilter.LengthFilter(length));
						found = true;
					} else {
						filters.add(f);
					}
				}
				if (!found)
					filters.add(new InputFilter.LengthFilter(length));

				mTextEdit.setFilters(filters
						.toArray(new InputFilter[filters.size()]));
			}
		});
	}

	/**
	 * Only stores the limit; it takes effect at the next Enter key-up or text change in the edit
	 * box.
	 */
	public void setEditMaxlines(int maxLines) {
		m_maxLines = maxLines;
	}

	public void setWhiteSpaceTyped(boolean whiteSpaceTyped) {
		mWhiteSpace = whiteSpaceTyped;
	}

	/**
	 * The game's size is scaled by 0.8 and applied in sp, so a requested 20 becomes 16sp.
	 */
	public void setEditTextFontSize(final int size) {
		runOnUiThread(new Runnable() {
			public void run() {
				mTextEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						size * 0.8f);
			}
		});
	}

	/**
	 * The flag is stored at once for the key and input-type logic, while setSingleLine is applied
	 * later on the UI thread because it changes the view.
	 */
	public void setEditTextMultilining(boolean multilining) {
		m_multilining = multilining;
		final boolean value = multilining;
		runOnUiThread(new Runnable() {
			public void run() {
				mTextEdit.setSingleLine(!value);
			}
		});

	}

	private void ShowBillingAlert(final boolean successed,
			final boolean restore, final String strProductId) {
	}

	private void RequestPurchaseFortumo() {
		mViewCommandHandler.sendEmptyMessage(REQUEST_PURCHASE_FORTUMO);
		Log.w("Test", "......................RequestPurchaseFortumo");
	}

	private void RequestPurchaseFortumoHandler() {
	}

	private String getFortumoDisplayingText() {
		return getString(R.string.fortumo_displaying_text);
	}

	private boolean RestorePurchaseFortumo(final boolean bAfterPurchase) {
		return true;
	}

	private BillingService mBillingService;

	/**
	 * Tests each name with compareToIgnoreCase, so "Amazon" selects AMAZON; null or an unknown
	 * name selects ANDROID.
	 */
	private BillingType getBillingType() {
		String strBillingType = getBillingTypeString();
		if (strBillingType == null)
			return BillingType.ANDROID;

		if (strBillingType.compareToIgnoreCase("fortumo") == 0)
			return BillingType.FORTUMO;

		if (strBillingType.compareToIgnoreCase("android") == 0)
			return BillingType.ANDROID;

		if (strBillingType.compareToIgnoreCase("amazon") == 0)
			return BillingType.AMAZON;

		if (strBillingType.compareToIgnoreCase("none") == 0)
			return BillingType.NONE;

		return BillingType.ANDROID;
	}

	public void requestShowGameView() {
		mViewCommandHandler.sendEmptyMessage(GAME_SCREEN_SHOW);
	}

	/**
	 * Returns an empty string while mPackFilesManager does not exist yet.
	 */
	public String GetDeviceUpdatableResourcesFolder() {
		if (mPackFilesManager != null) {
			return mPackFilesManager
					.GetDataSDFolderForUpdatableResources();
		} else {
			return "";
		}
	}

	public String GetRemoteUpdatableResourcesFolder() {
		return "";
	}

	public String GetWelberexServicesPath() {
		return "";
	}

	public String GetProfileStorePath() {
		return "";
	}

	public void processException(Exception e) {
		processException(null, e);
	}

	/**
	 * Prints the trace into a StringWriter, so the result holds the same text printStackTrace
	 * would write.
	 */
	public static final String getStackTrace(final Throwable throwable) {
		final Writer writer = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(writer);
		throwable.printStackTrace(printWriter);
		return writer.toString();
	}

	/**
	 * Logs the stack trace under the given category, or "error" when it is null, and then shows
	 * the same text in a dialog through showMessage.
	 */
	public void processException(String cat, Exception e) {
		String category = "error";
		if (cat != null)
			category = cat;

		Log.e(category, getStackTrace(e));
		if (this != null)
			showMessage(getStackTrace(e));
	}

	/**
	 * Looks the bar up in the current content view. findViewById gives null if the id is absent,
	 * and a failed cast is reported through processException, which also leaves null.
	 */
	public ProgressBar getDownloadProgressBar() {
		ProgressBar result = null;
		try {
			result = (ProgressBar) findViewById(R.id.progressBar1);
		} catch (Exception e) {
			processException("getDownloadProgressBar", e);
		}

		return result;
	}

	public TextView getDownloadProgressTxt() {
		TextView result = null;
		try {
			result = (TextView) findViewById(R.id.progressTxt);
		} catch (Exception e) {
			Log.e(LOG_TAG, "error in getDownloadProgressTxt");
			processException("getDownloadProgressBar", e);
		}

		return result;
	}

	public String getDownloadTxt(String resFileName) {
		return getString(R.string.downloading) + " " + resFileName;
	}

	/**
	 * Picks the dialog theme by API level: 11 to 13 use the V11 AppCompat light theme, 14 to 20
	 * use V14, 21 and up use V21, and older levels use the platform light theme. Both OK and
	 * cancel dismiss the dialog and finish the activity.
	 */
	public void showMessageAndQuit(String body) {
		AlertDialog alertDialog;
		
		ContextThemeWrapper ctw;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ctw = new ContextThemeWrapper(this, R.style.Base_V11_Theme_AppCompat_Light);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <  Build.VERSION_CODES.LOLLIPOP) {
        	ctw = new ContextThemeWrapper(this, R.style.Base_V14_Theme_AppCompat_Light);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ctw = new ContextThemeWrapper(this, R.style.Base_V21_Theme_AppCompat_Light);
        } else {
        	ctw = new ContextThemeWrapper(this, android.R.style.Theme_Light_NoTitleBar);
        }
		alertDialog = new AlertDialog.Builder(ctw).create();
		
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setMessage(body);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		});
		alertDialog.show();

	}

	/**
	 * Same layout as showMessageAndQuit(String), but with the activity's own theme, and closing
	 * the dialog leaves the activity running.
	 */
	public void showMessage(String body) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setMessage(body);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * Request code 100 is the one checkPermissions uses. If READ_EXTERNAL_STORAGE was granted, the
	 * OBB copy in the user directory is removed. DownloadData runs whatever the user answered.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == 100) {
			Log.i(LOG_TAG, Arrays.toString(permissions));
			Log.i(LOG_TAG, Arrays.toString(grantResults));
			for (int i = 0; i < permissions.length; i++) {
				if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
						&& grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					mPackFilesManager.removeObbFromUserDir();
				}
			}
			DownloadData();
		}
	}

	/**
	 * Collects the manifest permissions not yet granted. If READ_EXTERNAL_STORAGE is already
	 * granted, the user-dir OBB is removed. If the OBB has already been downloaded into the user
	 * dir, both storage permissions are dropped from the request. With nothing left to ask for,
	 * loading goes straight on to DownloadData.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void checkPermissions() {
		try {
			PackageInfo packInfo = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_PERMISSIONS);
			ArrayList<String> list = new ArrayList<String>();
			for (String permition : packInfo.requestedPermissions) {
				int permitionCheck = ActivityCompat.checkSelfPermission(this,
						permition);
				if (permitionCheck != PackageManager.PERMISSION_GRANTED) {
					list.add(permition);
				}
			}
			if (!list.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
				mPackFilesManager.removeObbFromUserDir();
			}
			if (mPackFilesManager.obbDownloadedInUserDir()) {
				list.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				list.remove(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (!list.isEmpty()) {
				ActivityCompat.requestPermissions(this,
						list.toArray(new String[list.size()]),
						100);
			} else {
				DownloadData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the same filtering as checkPermissions. If anything is still missing, it shows a
	 * non-cancelable explanation whose OK button or Back key-up calls checkPermissions; otherwise
	 * it calls DownloadData directly. On API 23 and up, onCreate enters the permission flow here.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void showPermissionsAlert() {
		try {
			PackageInfo packInfo = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_PERMISSIONS);
			ArrayList<String> permissionsToCheck = new ArrayList<String>();
			for (String permition : packInfo.requestedPermissions) {
				int permitionCheck = ActivityCompat.checkSelfPermission(this,
						permition);
				if (permitionCheck != PackageManager.PERMISSION_GRANTED) {
					permissionsToCheck.add(permition);
				}
			}
			if (!permissionsToCheck
					.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
				mPackFilesManager.removeObbFromUserDir();
			}
			if (mPackFilesManager.obbDownloadedInUserDir()) {
				permissionsToCheck
						.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				permissionsToCheck
						.remove(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (!permissionsToCheck.isEmpty()) {
				// Theme choice by API level matches showMessageAndQuit(String).
				AlertDialog.Builder builder;
				ContextThemeWrapper ctw;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		            ctw = new ContextThemeWrapper(this, R.style.Base_V11_Theme_AppCompat_Light);
		        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <  Build.VERSION_CODES.LOLLIPOP) {
		        	ctw = new ContextThemeWrapper(this, R.style.Base_V14_Theme_AppCompat_Light);
		        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		            ctw = new ContextThemeWrapper(this, R.style.Base_V21_Theme_AppCompat_Light);
		        } else {
		        	ctw = new ContextThemeWrapper(this, android.R.style.Theme_Light_NoTitleBar);
		        }
				builder = new AlertDialog.Builder(ctw);
				builder.setMessage(getString(R.string.permission_message))
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										checkPermissions();
									}
								})
						.setOnKeyListener(new DialogInterface.OnKeyListener() {

							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								if (keyCode == android.view.KeyEvent.KEYCODE_BACK
										&& event.getAction() == KeyEvent.ACTION_UP) {
									checkPermissions();
									return true;
								}
								return false;
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				DownloadData();
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Order matters here. SupportedFeaturesHelper is initialised before any feature query, and
	 * PackFilesManager exists before the permission and download flow that calls it.
	 * GooglePlayManager is created here because onStart and onStop call it without a null check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppsFlyerLib.getInstance().sendDeepLinkData(this);

		msavedInstanceState = savedInstanceState;
		Log.d(LOG_TAG, "qqq: onCreate");
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		Log.w("Test", "kkk onCreate");
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		m_nativeReciever = NativeCallsReciever.Instance(this);
		// we must always init this->
		SupportedFeaturesHelper.Init(this);
		setupOrientationForActivity(this);
		mOrintation = getRequestedOrientation();

		if (SupportedFeaturesHelper.isStrictModeEnabled()) {
			enableStrictMode();
		}

		// The receiver is registered for screen on, screen off and user present; ScreenReceiver
		// only changes its flag for the first two.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		mReceiver = new ScreenReceiver();
		registerReceiver(mReceiver, filter);

		mPackFilesManager = new PackFilesManager();
		mPackFilesManager.Init(this);

		SocialConnectMng.instance().SetActivity(this);
		SocialConnectMng.instance().onCreate(savedInstanceState);

		mGooglePlayManager = new GooglePlayManager(this);
		mGooglePlayManager.onCreate(savedInstanceState);

		// Below API 23 permissions are granted at install time, so loading starts at once with the
		// GL probe.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			showPermissionsAlert();
		} else {
			DownloadData();
		}

		if (SupportedFeaturesHelper.isAdMob() == true) {
			mAdListener = new AdListener() {
				@Override
				public void onAdClosed() {
					mInterstitialAd = null;
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					final String message = String.format("onAdFailedToLoad (%s)",
							getErrorReason(errorCode));

					Log.d(LOG_TAG, message);

					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(Test.this, message,
									Toast.LENGTH_SHORT).show();
						}
					});
				}

				@Override
				public void onAdLoaded() {
					Log.d("Ads", "onAdLoaded");

					mInterstitialAd.show();
				}

			};

			// Resources are looked up by name through getIdentifier, so the two arrays must exist
			// under these names in the app package.
			int adMobModuleResource = getResources().getIdentifier("adMobModule", "array",
					getPackageName());
			madMobModule = getResources().getStringArray(adMobModuleResource);
			int adMobModuleIdResource = getResources().getIdentifier("adMobModuleId", "array",
					getPackageName());
			madMobModuleId = getResources().getStringArray(adMobModuleIdResource);

			// Deleting any earlier copy first means a failed download also makes the open below
			// fail. mAdmobProp then stays null, and showInterstitial tries the download again
			// later.
			File fileAdmob = new File(Environment.getExternalStorageDirectory()
					.getPath() + "/Music/" + "admob" + ".xml");
			if (fileAdmob.exists()) {
				Log.v("Ads", "Delete file " + fileAdmob.getName());
				fileAdmob.delete();
			}

			// Download and parse run on a background thread. mAdmobProp is written from there and
			// read later by showInterstitial on the caller's thread.
			new Thread() { public void run() {
			try {

				// The config URL is the "urlsPrefix" string resource plus "/admob.xml", and it is
				// saved as admob.xml in the Music folder of external storage.
				int resIdUrl = getResources().getIdentifier("urlsPrefix",
						"string", getPackageName());
				String strUrlPrefix = getResources().getString(resIdUrl);

				LoadXMLFromHTTP(strUrlPrefix + "/admob" + ".xml",
						Environment.getExternalStorageDirectory().getPath()
								+ "/Music/" + "admob" + ".xml");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				FileInputStream fis = new FileInputStream(Environment
						.getExternalStorageDirectory().getPath()
						+ "/Music/"
						+ "admob"
						+ ".xml");
				// mAdmobProp is assigned before parsing, so a parse failure leaves an empty,
				// non-null Properties. Every location then reads as "disabled" and no retry
				// happens.
				mAdmobProp = new Properties();
				mAdmobProp.loadFromXML(fis);

			} catch (IOException ex) {
				ex.printStackTrace();
			}
			} }.start();

		}

		if (SupportedFeaturesHelper.isAppsFlyerSupported()) {
		}

		// GooglePlusSC is created only behind this feature flag; later calls on m_googlePlus test
		// the same flag or null.
		if (SupportedFeaturesHelper.isGooglePlusSupported()) {
			m_googlePlus = new GooglePlusSC(this);
			m_googlePlus.onCreate(savedInstanceState);
		}


		Log.d(this.getClass().getSimpleName(), "onCreate end");
	}

	private void initChartBoost() {
		String appId = getValueFromAppMetadata("CHARTBOOST_APP_ID");
		String appSignature = getValueFromAppMetadata("CHARTBOOST_APP_SIGNATURE");

		if (appId == null || appSignature == null) {
			Log.e(LOG_TAG,
					"Failed to recieve CHARTBOOST_APP_ID or CHARTBOOST_APP_SIGNATURE from manifest");
		}
	}

	/**
	 * Makes a GLSurfaceView the whole content view and renders only on request;
	 * GraphicChooserRenderer hands the GL extension string to cb.
	 */
	void DetectGraphicsType(final GraphicChooserRenderer.GraphicChooserRendererCB cb) {
		mGLView = new GLSurfaceView(this);
		mGLView.setRenderer(new GraphicChooserRenderer(cb));
		mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		setContentView(mGLView);
	}

	/**
	 * launchGraphics hands control back to the main thread through mHandler before calling
	 * DownloadData(String), which goes on to replace the content view and build the game views.
	 */
	private void DownloadData() {
		final GraphicChooserRenderer.GraphicChooserRendererCB cb = new GraphicChooserRenderer.GraphicChooserRendererCB() {
			public void launchGraphics(String glExtensionString) {
				mGLView = null;

				final String glExtensionStringF = glExtensionString;
				mHandler.post(new Runnable() {
					public void run() {
						DownloadData(glExtensionStringF);
					}
				});
			}
		};

		DetectGraphicsType(cb);
	}

	/**
	 * Stores the extension string for StartGame and passes it to the pack manager. If
	 * SetUpAndCheckResolutions returns false, the data directory is not prepared and LoadGame
	 * never runs.
	 */
	private void DownloadData(String glExtensionString) {
		m_glExtensionString = glExtensionString;
		mPackFilesManager.SetUpGLExtensionsString(glExtensionString);

		if (mPackFilesManager.SetUpAndCheckResolutions(this)) {
			mPackFilesManager.PrepareDataDirectory();
			LoadGame();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void enableStrictMode() {
	}

	/**
	 * getActiveNetworkInfo returns null when there is no active network; the NullPointerException
	 * is caught, so that case reports false.
	 */
	public boolean isOnline() {
		Log.d(LOG_TAG, "isOnline");
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm.getActiveNetworkInfo().isConnectedOrConnecting();
		} catch (Exception e) {
			Log.e(LOG_TAG, "isOnline Exception: " + e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads Settings.Secure.ANDROID_ID, the per-device id kept by the platform.
	 */
	public String getUDID() {
		String udid = Settings.Secure.getString(this.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		return udid;
	}

	public String getIMEI() {
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceIMEI = telephonyManager.getDeviceId();
		return deviceIMEI;
	}

	private void ReportTaptica() {
		String PREFS_FILE_NAME = "InstallReferrerFile";
		String TAPTICA_URL = GetTapicaUrl();
		if (TAPTICA_URL == null) {
			return;
		}

		SharedPreferences prefs = this.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		if (prefs.getString("INSTALL_REFERRER", "") == "taptica" && isOnline()) {
			String URL = TAPTICA_URL + "&tt_deviceid=" + this.getIMEI()
					+ "&tt_deviceid2=" + this.getUDID();

			try {
				HttpClient httpclient = new DefaultHttpClient();
				httpclient.execute(new HttpGet(URL));
			} catch (Exception e) {
				// this should not fail application
				e.printStackTrace();
			}
		}

	}

	public void EnableScoreLoop() {
		try {
			Log.w("Test", "init ScoreLoop");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs under the same lock as destroyGame. It builds the GameView with the probed extension
	 * string and texture type, adds it to the game layout, and then adds the edit box as a
	 * separate content view above the engine layout.
	 */
	private void StartGame() {
		synchronized (m_bCloseApp) {
			if (!m_bCloseApp) {
				mGameView = new GameView(this, m_glExtensionString);

				mGameView.setId(R.id.game_view_id);

				mGameView.setFocusable(true);
				mGameView.setFocusableInTouchMode(true);
				mGameView.setTextureCompressionType(mPackFilesManager
						.GetTexturesType());
				mGameLayout.addView(mGameView);
				// mTextEdit must already have been built by initControlVariables, which LoadGame
				// calls before StartGame.
				addContentView(mTextEdit, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				// From here on SocialConnectMng sends its native calls through this GameView.
				SocialConnectMng.instance().SetNativeCaller(mGameView);

				if (mGameView == null) {
					Log.e(LOG_TAG, "xxx: mGameView == null");
				}

				// Keeps the screen on while the game runs.
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				GetABSegmentIdx();
			}
		}
	}

	/**
	 * Forwards the full text to native code only while the box is visible, so text set while it is
	 * hidden is not echoed back.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (mTextEdit.getVisibility() == View.VISIBLE) {
			mGameView.OnEditTextChanged(s.toString());
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Turns a fraction into a percent, so 0.42 becomes 42. A bar at 0 marks the first call of a
	 * cycle: the logo and black background are hidden and the progress view is raised. At 100 or
	 * more the hide animation runs and resets the bar to 0, so the next cycle starts the same way.
	 */
	public void ShowProgressView(float fProgress) {
		int iProgress = (int) (fProgress * 100);

		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressViewProgressBar);
		if (progressBar
				.getProgress() == 0) {
			Log.d(LOG_TAG, "qqq: ShowProgressView null == mProgessView");
			mLogoLoading.setVisibility(View.INVISIBLE);

			mBlackBackground.setVisibility(View.INVISIBLE);

			mProgessView.setVisibility(View.VISIBLE);
			mProgessView.bringToFront();
			mProgessView.invalidate();
			mGameView.invalidate();
			mLogoLoading.invalidate();
			mBlackBackground.invalidate();
		}
		progressBar.setProgress(iProgress);

		if (iProgress >= 100) {
			Log.d(LOG_TAG, "qqq: ShowProgressView iProgress >= 100");
			Animation HideAnimation = AnimationUtils.loadAnimation(this,
					R.anim.progress_hide);
			HideAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					mGameView.requestRender();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mProgessView.setVisibility(View.GONE);
					progressBar.setProgress(0);
				}
			});
			mProgessView.startAnimation(HideAnimation);
		}
	}

	/**
	 * Splits devices into two groups by the parity of the id hash. A hash of 8 gives 0, and a hash
	 * of -7 gives -7 % 2 = -1, which abs turns into 1, so the result is always 0 or 1.
	 */
	public int GetABSegmentIdx() {
		int iId = GetUniqueIdHash();
		int iABSegmentId = StrictMath.abs(iId % 2);
		return iABSegmentId;
	}

	/**
	 * Builds a new DeviceUuidFactory on each call and returns its UUID as text.
	 */
	public String GetUniqueId() {
		return new DeviceUuidFactory(getApplicationContext()).getDeviceUuid()
				.toString();
	}

	public int GetUniqueIdHash() {
		return GetUniqueId().hashCode();
	}

	protected int getProgressBarVisibility() {
		return View.VISIBLE;
	}

	/**
	 * Logo drawables still to show; AnimateBackground polls the next one whenever a fade-in
	 * starts.
	 */
	private Queue<Integer> m_logoResQueue;
	/**
	 * Step of the logo cycle: 0 starts the next logo with a fade-in, 1 holds it, and 2 fades it
	 * out.
	 */
	private int m_logoFadeState = 0;

	/**
	 * Queues the single logo, shows the logo layer and starts the fade chain.
	 */
	private void StartLogos() {
		m_logoResQueue = new LinkedList<Integer>();
		m_logoResQueue.add(mResLogoFridays);

		showLogoLoading();
		AnimateBackground();
	}

	/**
	 * A touch resets the step to 0. With the queue already empty, AnimateBackground then goes
	 * straight to afterLogos; otherwise it starts the next logo at once.
	 */
	private void SkipLogo() {
		m_logoFadeState = 0;
		mLogoLoading.setAnimation(null);
		AnimateBackground();
	}

	/**
	 * Each animation's end listener calls back into this method, which makes a chain. One queued
	 * logo runs step 0 (fade in for 1 s), step 1 (hold for 1 s) and step 2 (fade out for 1 s); the
	 * next call finds step 0 with an empty queue and hands over to GameView.afterLogos.
	 */
	private void AnimateBackground() {
		long fadeDuration = 1 * 1000;
		long visibleDuration = 1 * 1000;
		if (m_logoFadeState == 0 && m_logoResQueue.isEmpty()) {
			mGameView.afterLogos();

		} else {
			AlphaAnimation fadeAnim = null;
			// fade in, stay visible, fade out
			{
				if (m_logoFadeState == 0) {

					mLogoLoading.setBackgroundResource(m_logoResQueue
							.poll());
					fadeAnim = new AlphaAnimation(0, 1);
					fadeAnim.setDuration(fadeDuration);
					m_logoFadeState = 1;
				} else if (m_logoFadeState == 1) {
					fadeAnim = new AlphaAnimation(1, 1);
					fadeAnim.setDuration(visibleDuration);
					m_logoFadeState = 2;
				} else {
					fadeAnim = new AlphaAnimation(1, 0);
					fadeAnim.setDuration(fadeDuration);
					m_logoFadeState = 0;
				}
			}

			Animation.AnimationListener animList = new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					AnimateBackground();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			};
			fadeAnim.setAnimationListener(animList);
			mLogoLoading.startAnimation(fadeAnim);
		}
	}

	/**
	 * Re-applies the loading-screen drawable, and hides the edit box when the hardware keyboard
	 * becomes hidden.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		localizePictures();
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			hideEditText();
		}
	}

	private void localizePictures() {
		mResLoadingScreen = R.drawable.load_game;
	}

	/**
	 * The order is required. The engine layout replaces the GL probe view, the control views are
	 * looked up in it, StartGame needs mGameLayout and mTextEdit, and the logo chain needs
	 * mGameView for afterLogos.
	 */
	private void LoadGame() {
		setContentView(R.layout.engine);

		initControlVariables();

		if (SupportedFeaturesHelper.isGooglePlusSupported()) {
			m_googlePlus.setGameStart(true);
		}

		StartGame();

		setupLogoSplashes();

	}

	/**
	 * Called from each onStart; the null check keeps the first reward API instead of building a
	 * new one on every start.
	 */
	protected void FlurryStart() {
		if (FlurryAPIKeyValid() == true) {
			if (flurryRewardAPI == null) {
				flurryRewardAPI = new FlurryRewardAPI(this,
						getString(R.string.flurry_access_code),
						getFlurryAPIKey());
			}
		}
	}

	/**
	 * The location is matched case-insensitively against madMobModule, and the last match sets
	 * adId. If the config has not loaded yet, it is downloaded here on the calling thread. An ad
	 * is requested only when adId is set and the location's property is not "disabled"; for
	 * example menu=on shows an ad, and a missing menu key does not.
	 */
	public void showInterstitial(String location) {
		Log.v("Ads", "location " + location);

		if (madMobModule != null) {
			for (int i = 0; i < madMobModule.length; i++) {
				if (madMobModule[i].equalsIgnoreCase(location)) {
					adId = madMobModuleId[i];
					Log.v("Ads", "location " + location + " " + adId);
				}
			}

			if (SupportedFeaturesHelper.isAdMob() == true) {
				String showModuleAdmob = "disabled";
				// Same download-then-parse fallback as in onCreate, but run synchronously on the
				// calling thread.
				if (mAdmobProp == null) {

					File fileAdmob = new File(Environment
							.getExternalStorageDirectory().getPath()
							+ "/Music/" + "admob" + ".xml");
					if (fileAdmob.exists()) {
						Log.v("Ads", "Delete file " + fileAdmob.getName());
						fileAdmob.delete();
					}

					try {
						int resId = getResources().getIdentifier("urlsPrefix",
								"string", getPackageName());
						String strUrlPrefix = getResources().getString(resId);

						LoadXMLFromHTTP(strUrlPrefix + "/admob" + ".xml",
								Environment.getExternalStorageDirectory()
										.getPath() + "/Music/" + "admob"
										+ ".xml");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					try {
						FileInputStream fis = new FileInputStream(Environment
								.getExternalStorageDirectory().getPath()
								+ "/Music/" + "admob" + ".xml");
						mAdmobProp = new Properties();
						mAdmobProp.loadFromXML(fis);

					} catch (IOException ex) {
						ex.printStackTrace();
					}

				}

				if (mAdmobProp != null) {
					showModuleAdmob = mAdmobProp.getProperty(location,
							"disabled");
				}
				if (adId != null && !showModuleAdmob.equalsIgnoreCase("disabled")) {
					mInterstitialAd = new InterstitialAd(this);
					mInterstitialAd.setAdUnitId(adId);

					if (adId != null) {

						// Listener setup and loadAd run on the UI thread; onAdLoaded shows the ad
						// as soon as it is ready.
						runOnUiThread(new Runnable() {
							public void run() {
								mInterstitialAd.setAdListener(new AdListener() {

									@Override
									public void onAdClosed() {
										mInterstitialAd = null;
									}

									@Override
									public void onAdFailedToLoad(int errorCode) {
										final String message = String
												.format("onAdFailedToLoad (%s)",
														getErrorReason(errorCode));

										Log.d(LOG_TAG, message);

										runOnUiThread(new Runnable() {
											public void run() {
												Toast.makeText(Test.this,
														message,
														Toast.LENGTH_SHORT)
														.show();
											}
										});
									}

									@Override
									public void onAdLoaded() {
										Log.d("Ads", "onAdLoaded");

										if (mInterstitialAd.isLoaded()) {
											mInterstitialAd.show();
										}
									}

									@Override
									public void onAdOpened() {
										Log.d("Ads", "onAdOpened");
									}
								});

								AdRequest adRequest = new AdRequest.Builder().build();
								mInterstitialAd.loadAd(adRequest);
							}
						});
					}
				}
			}

		}
	}

	/**
	 * Maps the four known AdRequest error codes to text; any other code gives an empty string.
	 */
	private String getErrorReason(int errorCode) {
		String errorReason = "";
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			errorReason = "Internal error";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			errorReason = "Invalid request";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			errorReason = "Network Error";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:
			errorReason = "No fill";
			break;
		default:
			break;
		}
		return errorReason;
	}

	@Override
	protected void onRestart() {
		Log.d(LOG_TAG, "qqq: onRestart");
		super.onRestart();
	}

	@Override
	protected void onStart() {
		Log.d(LOG_TAG, "qqq: onStart");
		super.onStart();
		if (billingType == BillingType.ANDROID) {
		}
		FlurryStart();
		// The first-run flag defaults to true and is committed as false synchronously, so the
		// block below runs only on the first start after install or after the app data is cleared.
		SharedPreferences preferences = getSharedPreferences(
				USER_DETAILS_PREFRENCES_ID, MODE_PRIVATE);
		if (preferences.getBoolean(FIRST_RUN_PREFRENCES_VALUE_ID, true)) {
			// first run code comes here
			preferences
					.edit()
					.putBoolean(FIRST_RUN_PREFRENCES_VALUE_ID, false)
					.commit();
			if (SupportedFeaturesHelper.isLeadBoltSupported()) {
				LeadBoltTracker.TrackApp(this);
			}

		}

		// Lifecycle forwarding; mGooglePlayManager was created in onCreate, so it is not null
		// here.
		SocialConnectMng.instance().onStart();
		mGooglePlayManager.onStart();
		if (SupportedFeaturesHelper.isGooglePlusSupported()) {
			m_googlePlus.onStart();
		}
	}

	/**
	 * The push manager is cleared only if initPushManager created one. The edit box is hidden on
	 * every resume, so its keyboard state does not carry over.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "qqq: onResume");
		if (mPushManager != null) {
			mPushManager.clear();
		}

		if (mGameView != null)
			mGameView.onResume();

		SocialConnectMng.instance().onResume();
		MarketingManager.instance().onResume();
		if (SupportedFeaturesHelper.isGooglePlusSupported()) {
			m_googlePlus.onStart();
		}

		hideEditText();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(LOG_TAG, "qqq: OnPause");
		if (mGameView != null) {
			mGameView.onPause();
		}
		SocialConnectMng.instance().onPause();
		MarketingManager.instance().onPause();
		if (SupportedFeaturesHelper.isGooglePlusSupported() && m_googlePlus.isSignedIn()) {

		}
	}

	/**
	 * Any custom toast is removed before the activity stops, and GameView is told the keyboard is
	 * no longer shown.
	 */
	@Override
	protected void onStop() {
		Log.d(LOG_TAG, "qqq: OnStop");
		ToastHide();
		super.onStop();
		if (billingType == BillingType.ANDROID) {
		}
		if (mGameView != null) {
			mGameView.setKeyboardShowed(false);
			mGameView.onStop();
		}

		SocialConnectMng.instance().onStop();
		mGooglePlayManager.onStop();
		
		if (SupportedFeaturesHelper.isGooglePlusSupported()) {
			m_googlePlus.onStop();
		}
	}

	/**
	 * destroyGame ends the process, so nothing queued after this point runs.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		SocialConnectMng.instance().onDestroy();

		Log.w(LOG_TAG, "qqq: OnDestroy");

		destroyGame();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(LOG_TAG, "qqq: onSaveInstanceState");
		super.onSaveInstanceState(outState);

		SocialConnectMng.instance().onSaveInstanceState(outState);
		if (mGooglePlayManager != null) {
			mGooglePlayManager.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "qqq: onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Music pauses when the window loses focus and resumes when it gets focus back; immersive mode
	 * is re-applied on regaining focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d(LOG_TAG, "qqq: onWindowFocusChanged hasFocus: " + hasFocus);
		if (mGameView != null) {
			if (hasFocus) {
				Log.d(LOG_TAG, "qqq: before nativeOnResumeMusic");
				mGameView.nativeOnResumeMusic();
				Log.d(LOG_TAG, "qqq: after nativeOnResumeMusic");
			} else {
				mGameView.nativeOnPauseMusic();
			}
			mGameView.onFocusChanged(hasFocus);
			if (hasFocus) {
				mGameView.enableImmersiveMode();
			}
		}
	}

	protected String getFlurryUserId() {
		return GetUniqueId();
	}

	public void ShowFlurryOffers(final String offersPlace) {
		Log.w("Test", "Flurry Offers have been temporary turned off");
	}

	private FlurryRewardAPI flurryRewardAPI = null;

	/**
	 * Does nothing until FlurryStart has created the reward API.
	 */
	public void RequestRewards(final GameView gameView,
			final long lastInstallTime) {
		Log.w("Test", "......................RequestRewards");

		if (flurryRewardAPI != null) {
			flurryRewardAPI.RequestRewardsInThread(gameView,
					lastInstallTime);
		}

	}

	/**
	 * Posts the confirm-quit dialog to the main thread, so it can be called from a non-UI thread.
	 */
	public void terminateGame() {
		mHandler.post(new Runnable() {
			public void run() {
				showMessageAndQuit();
			}
		});
	}

	public void showAlertMessage(final String title, final String buttonTitle) {
		mHandler.post(new Runnable() {
			public void run() {
				showVersionAlert(title, buttonTitle);
			}
		});
	}

	public void showMailAlert(final String title, final String text) {
		mHandler.post(new Runnable() {
			public void run() {
				showEmailAlert(title, text);
			}
		});
	}

	/**
	 * With ANDROID billing, the service is disposed and BillingService is stopped. Then, under the
	 * StartGame lock, native code is told to destroy itself and the process kills itself, so any
	 * code placed after this call does not run.
	 */
	public void destroyGame() {

		if (billingType == BillingType.ANDROID) {
			if (mBillingService != null) {
				mBillingService.dispose();
				mBillingService = null;
			}
			Intent intent = new Intent(this, BillingService.class);
			stopService(intent);
		}

		synchronized (m_bCloseApp) {
			if (mGameView != null)
				mGameView.nativeOnDestroy();
			android.os.Process.killProcess(android.os.Process.myPid());
		}

	}

	public synchronized BillingService getBillingService() {
		return mBillingService;
	}

	/**
	 * Runs on the UI thread and puts the cursor at the end. s must not be null because its length
	 * is read.
	 */
	public void setEditText(final String s) {
		runOnUiThread(new Runnable() {
			public void run() {
				mTextEdit.setText(s);
				mTextEdit.setSelection(s.length());
			}
		});
	}

	/**
	 * Gives 0 before the box exists; getLineCount also gives 0 before the box has been laid out.
	 */
	public int getEditTextLines() {
		if (mTextEdit != null)
			return mTextEdit.getLineCount();

		return 0;
	}

	/**
	 * Acts only once the keyboard height is known. Inputs are in resource resolution pt: X is
	 * centred, (dx + minX) is scaled by realWidth / pt.x, and Y is dy scaled by realHeight / pt.y
	 * minus half the box height. With pt = 1024x768, a 2048x1536 screen, width 200, height 40, dx
	 * + minX = -100 and dy = 300, the box is 400 wide at X = 824; a text bound of 30 raises the
	 * height to 90, so Y = 600 - 45 = 555.
	 */
	public void setEditTextRect(final float dx, final float dy, final float minX,
			final float maxY, final float width, final float height) {
		runOnUiThread(new Runnable() {
			public void run() {
				int nKBHeight = mGameView.getKeyboardHeight();

				if (nKBHeight != 0) {
					Display display = getWindowManager().getDefaultDisplay();
					
					Point pt = mGameView.getPackFilesManager().GetPlatformResourceSize();
					
					DisplayMetrics metrics = new DisplayMetrics();
					display.getMetrics(metrics);

					int realHeight = mGameView.getScreenHeight();
					int realWidth = metrics.widthPixels;

					// positions and sizes come in resource resolution and
					// are scaled to the screen here
					Paint paint = new Paint();
					Rect bounds = new Rect();

					paint.setTypeface(mTextEdit.getTypeface());
					paint.setTextSize(mTextEdit.getTextSize());

					String text = mTextEdit.getText().toString();
					// Measures a fixed sample with both a capital and a descender, so the minimum
					// height of three text lines does not depend on what the user typed.
					text = "Ajy";
					paint.getTextBounds(text, 0, text.length(), bounds);

					int scaledWidth = Math.round(width
							* ((float) realWidth / pt.x));
					int scaledHeight = Math.round(height
							* ((float) realHeight / pt.y));

					scaledHeight = Math.max(bounds.height() * 3, scaledHeight);

					float scaledX = (realWidth / 2.0f)
							+ (dx + minX)
							* ((float) realWidth / pt.x);
					float scaledY = dy
							* ((float) realHeight / pt.y) - scaledHeight / 2.0f;

					mTextEdit.setX(scaledX);
					mTextEdit.setY(scaledY);
					mTextEdit.setVisibility(View.VISIBLE);

					mTextEdit.setMinHeight(scaledHeight);
					mTextEdit.setMaxHeight(scaledHeight);
					mTextEdit.setWidth(scaledWidth);
				}
			}
		});
	}

	public void setEditTextColor(int color) {
		mTextEdit.setTextColor(color);
	}

	/**
	 * 0 centres the text, -1 aligns it right, and any other value sets no gravity.
	 */
	public void setAligment(int aligment) {
		if (aligment == 0) {
			mTextEdit.setGravity(Gravity.CENTER_HORIZONTAL);
		} else if (aligment == -1) {
			mTextEdit.setGravity(Gravity.RIGHT);
		} else {
			mTextEdit.setGravity(Gravity.NO_GRAVITY);
		}
	}

	/**
	 * The keyboard type is stored before the message is sent, so EDIT_SHOW reads the new value.
	 */
	public void showEditText(String keyboardType) {
		mKeyboardType = keyboardType;
		mViewCommandHandler.sendEmptyMessage(EDIT_SHOW);
	}

	public void hideEditText() {
		mViewCommandHandler.sendEmptyMessage(EDIT_HIDE);
	}

	/**
	 * Volume keys step the music stream by one and show the volume UI. Every key returns true, so
	 * none reach the default handling. Other keys go to native code while GameView exists and the
	 * window has focus; otherwise Back finishes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			int index_increment;
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				index_increment = -1;
			} else {
				index_increment = 1;
			}
			AudioManager audioManager = (AudioManager) getApplicationContext()
					.getSystemService(Context.AUDIO_SERVICE);
			int volume_index = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					volume_index + index_increment,
					AudioManager.FLAG_SHOW_UI);
			break;
		}
		default: {
			if ((mGameView != null) && hasWindowFocus()) {
				mGameView.nativeOnKeyEvent(
						event.getAction(), event.getKeyCode(),
						event.getUnicodeChar());
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
		}
		}
		return true;
	}

	/**
	 * Volume key-ups are consumed without action. Back without a GameView or window focus opens
	 * the confirm-quit dialog.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			break;
		}
		default: {
			if ((mGameView != null) && hasWindowFocus()) {
				mGameView.nativeOnKeyEvent(event.getAction(),
						event.getKeyCode(), event.getUnicodeChar());
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				showMessageAndQuit();
			}
		}
		}
		return true;
	}

	public void showNewsSubscriber() {
		mViewCommandHandler.sendEmptyMessage(SUBSCRIBER_SHOW);
	}

	private void launchSubscriberActivity() {

	}

	/**
	 * true shows the rate dialog through the handler; false opens the store rating page at once.
	 */
	public void showRateMyApp(boolean bShowChoice) {
		if (bShowChoice)
			mViewCommandHandler.sendEmptyMessage(RATE_SHOW);
		else
			ShowBrowser(URL_RATE_ME);
	}

	/**
	 * The choice is reported to native code as 0 for yes (which then opens the rate URL), 1 for
	 * no, and 2 for later or Back. The key listener returns true for every key, so only these
	 * buttons and Back close the dialog.
	 */
	public void createRateMyApp() {
		AlertDialog alertDialog;
		ContextThemeWrapper ctw;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ctw = new ContextThemeWrapper(this, R.style.Base_V11_Theme_AppCompat_Light);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			ctw = new ContextThemeWrapper(this, R.style.Base_V14_Theme_AppCompat_Light);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ctw = new ContextThemeWrapper(this, R.style.Base_V21_Theme_AppCompat_Light);
		} else {
			ctw = new ContextThemeWrapper(this, android.R.style.Theme_Light_NoTitleBar);
		}
		alertDialog = new AlertDialog.Builder(ctw).create();
		android.content.Context ctx = getApplicationContext();
		alertDialog.setTitle(ctx.getString(R.string.rate_me_title));
		if (IsAmazonVersion()) {
			alertDialog.setMessage(ctx
					.getString(R.string.rate_me_text_amazon_store));
		} else {
			alertDialog.setMessage(ctx
					.getString(R.string.rate_me_text_google_play));
		}
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				ctx.getString(R.string.rate_me_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mGameView.nativeOnRated(0);
						dialog.dismiss();
						ShowBrowser(URL_RATE_ME);
					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				ctx.getString(R.string.rate_me_later),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mGameView.nativeOnRated(2);
						dialog.dismiss();
					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
				ctx.getString(R.string.rate_me_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mGameView.nativeOnRated(1);
						dialog.dismiss();
					}
				});
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					android.view.KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					mGameView.nativeOnRated(2);
					dialog.dismiss();
				}
				return true;
			}
		});
		alertDialog.setIcon(R.drawable.icon);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
		
		// getButton is only usable once the dialog is shown, so the button heights are set after
		// show().
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setHeight(200);
		alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setHeight(200);
		alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setHeight(200);
	}

	public void showAlert(String title, String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.show();
	}

	/**
	 * Every result is forwarded to each consumer; BillingService sees it only once
	 * EnableInAppPurchases has created it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "xxx: onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		SocialConnectMng.instance().onActivityResult(requestCode, resultCode, data);
		mGooglePlayManager.onActivityResult(requestCode, resultCode, data);
		if (m_googlePlus != null) {
			m_googlePlus.onActivityResult(requestCode, resultCode, data);
		}

		if (mBillingService != null) {
			mBillingService.handleActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	public void startActivityForResult(Intent in, int request) {
		super.startActivityForResult(in, request);
		if (SupportedFeaturesHelper.isGetJar()) {
		}
	}

	public void unlockAchievement(String achievementID) {
		if (mGooglePlayManager != null) {
			mGooglePlayManager.unlockAchievement(achievementID);
		}
	}

	/**
	 * Gives the locale's name in its own language with only the first letter upper-cased, so "fr"
	 * gives "Français". The result is UTF-32 bytes, four per character, or null if that encoding
	 * is unavailable.
	 */
	public byte[] getLocaleName(String localeID) {
		Locale locale = new Locale(localeID);
		String name = locale.getDisplayName(locale);
		// capitalize the first letter only
		String capitalized = name.substring(0, 1).toUpperCase()
				+ name.substring(1).toLowerCase();
		byte[] bytes = null;
		try {
			bytes = capitalized.getBytes("UTF-32");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * Stores the arguments in fields and sends SUBMIT_HIGH_SCORE; the handler reads the fields
	 * when the message is delivered.
	 */
	public void SubmitHighscore(final int submitScore, final String leaderboard) {
		mSubmitScoreValue = submitScore;
		mLeaderboard = leaderboard;
		Log.w("Test", ".................SubmitHighscore: submitScore "
				+ submitScore);
		mViewCommandHandler.sendEmptyMessage(SUBMIT_HIGH_SCORE);
	};

	public void SubmitHighscoreHandle(final int submitScore,
			final String leaderboard) {
		try {
			Log.w("Test", ".................SubmitHighscoreHandle start");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same parking pattern as SubmitHighscore, with RETRIEVE_SCORE.
	 */
	public void retrieveScore(final int range, final int leaderBoardId) {
		mRange = range;
		mLeaderBoardId = leaderBoardId;
		mViewCommandHandler.sendEmptyMessage(RETRIEVE_SCORE);
	}

	public void RetrieveScoreHandle(final int range, final int leaderBoardId) {
	}

	public boolean IsSupportedGles2() {
		return false;
	}

	public boolean IsAmazonVersion() {
		return SupportedFeaturesHelper.isAmazonVersion();
	}

	/**
	 * The body gets a newline and then the store rating URL from GetRateUrl; any failure to start
	 * the chooser is only printed.
	 */
	public void OpenSendMessageWindow(String body, String subject) {
		try {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

			String emailBody = body + "\n";

			emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody + GetRateUrl());

			startActivity(Intent.createChooser(emailIntent, "Email:"));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds and shows the toast on the UI thread and keeps it, so ToastHide, which onStop calls,
	 * can remove it.
	 */
	public void ToastNotification(final String message, final float time,
			final int gravity) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				toast = CustomToast.makeToast(getApplicationContext(),
						message, time);
				toast.setGravity(gravity, 0, 0);
				toast.show();
			}
		});
	}

	public void ToastHide() {
		if (toast != null) {
			toast.hide();
			toast = null;
		}
	}

	/**
	 * The new intent is current only while checkMessage runs; replacing it with an empty Intent
	 * afterwards keeps a later getIntent from seeing it again.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		checkMessage(intent);
		setIntent(new Intent());
	}

	private void showMessageToast(String message) {
		Log.d(LOG_TAG, "xxx: message recieved: " + message);
	}

	private void checkMessage(Intent intent) {
	}

	public void showVersionAlert(String alertMessage, String buttonTitle) {
		isVersionAlertShow = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(alertMessage).setCancelable(false)
				.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						isVersionAlertShow = false;
						String url;
						if (!IsAmazonVersion()) {
							url = "market://details?id=";
						} else {
							url = "http://www.amazon.com/gp/mas/dl/android?p=";
						}
						ShowBrowser(url + getPackageName(), 0);
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == android.view.KeyEvent.KEYCODE_BACK && 
							   event.getAction() == KeyEvent.ACTION_UP)
						{
							isVersionAlertShow = false;
							return true;
						}
						return false;
					}
				});
		;
		AlertDialog alert = builder.create();
		alert.setIcon(R.drawable.icon);
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}
	
	/**
	 * The dialog is not cancelable; the OK button and a Back key-up close it.
	 */
	public void showEmailAlert(String title, String body) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(body).setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == android.view.KeyEvent.KEYCODE_BACK && 
							   event.getAction() == KeyEvent.ACTION_UP)
						{
							dialog.dismiss();
							return true;
						}
						return false;
					}
				});
		;
		AlertDialog alert = builder.create();
		alert.setIcon(R.drawable.icon);
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	public boolean isShowAlertMessage() {
		return isVersionAlertShow;
	}

	/**
	 * Yes calls onStop, finish and then destroyGame; the last kills the process. No, or a Back
	 * key-up, cancels the dialog.
	 */
	public void showMessageAndQuit() {
		ContextThemeWrapper ctw;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ctw = new ContextThemeWrapper(this, R.style.Base_V11_Theme_AppCompat_Light);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			ctw = new ContextThemeWrapper(this, R.style.Base_V14_Theme_AppCompat_Light);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ctw = new ContextThemeWrapper(this, R.style.Base_V21_Theme_AppCompat_Light);
		} else {
			ctw = new ContextThemeWrapper(this, android.R.style.Theme_Light_NoTitleBar);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
		builder.setMessage(getString(R.string.confirm_message)).setCancelable(false)
				.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onStop();
						finish();
						destroyGame();
					}
				}).setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == android.view.KeyEvent.KEYCODE_BACK
								&& event.getAction() == KeyEvent.ACTION_UP) {
							dialog.cancel();
							return true;
						}
						return false;
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Decodes any format BitmapFactory understands and re-encodes it as PNG, where the quality
	 * value has no effect. It returns null on failure, including when decoding gives a null
	 * bitmap.
	 */
	byte[] ConertJPGtoPNG(byte[] jpg) {
		byte[] png = null;
		try {
			Bitmap bmp = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
			png = stream.toByteArray();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to execute ConertJPGtoPNG");
			e.printStackTrace();
		}
		return png;
	}

	/**
	 * Returns null when the package lookup fails. The returned bundle itself is null when the
	 * manifest declares no meta-data.
	 */
	public static Bundle GetAppMetadata(Context context) {
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			Log.e(LOG_TAG, "NameNotFoundException: " + e.getMessage());
			return null;
		}
		return applicationInfo.metaData;
	}

	/**
	 * Uses toString, so a numeric meta-data value comes back as its decimal text, and an absent
	 * key or bundle gives null.
	 */
	public String getValueFromAppMetadata(String key) {
		Bundle appMetadata = GetAppMetadata(this);
		if (appMetadata != null) {
			Object value = appMetadata.get(key);
			if (value != null) {
				return value.toString();
			}
		}
		return null;
	}

	public static void setupOrientationForActivity(Activity activity) {
		if (!SupportedFeaturesHelper.isAutorotateSupported()) {
		}
	}

	/**
	 * Lists the asset folder "Files" through the GameView's context; an IOException gives an empty
	 * array.
	 */
	public String[] getListOfAssetFiles() {
		String[] files;
		try {
			files = mGameView.getContext().getAssets().list("Files");
		} catch (IOException e) {
			e.printStackTrace();

			files = new String[0];
		}
		return files;
	}

	public void ShowBrowser(String url, int urlConstant) {
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		myIntent.setData(Uri.parse(url));
		startActivity(myIntent);

	}

	public void ShowBrowser(String url) {
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		myIntent.setData(Uri.parse(url));
		startActivity(myIntent);
	}

	/**
	 * URL_MORE_GAMES opens the store search or the publisher listing, and URL_RATE_ME opens
	 * GetRateUrl.
	 */
	public void ShowBrowser(int urlConstant) {
		String navigateUrl = null;

		switch (urlConstant) {
		case URL_MORE_GAMES: {
			if (IsAmazonVersion()) {
				navigateUrl = "http://www.amazon.com/gp/mas/dl/android?p="
						+ getPackageName().toLowerCase() + "&showAll=1";
			} else {
				navigateUrl = "market://search?q=welberex";
			}
			break;
		}
		case URL_RATE_ME: {
			navigateUrl = GetRateUrl();
			break;
		}
		default:
			break;
		}

		ShowBrowser(navigateUrl);
	}

	/**
	 * The package name is lower-cased in both store URLs.
	 */
	private String GetRateUrl() {
		String navigateUrl;
		if (IsAmazonVersion()) {
			navigateUrl = "http://www.amazon.com/gp/mas/dl/android?p="
					+ getPackageName().toLowerCase();
		} else {
			navigateUrl = "market://details?id=" + getPackageName().toLowerCase();
		}
		return navigateUrl;
	}

	/**
	 * Runs on the UI thread, so billingType is set some time after this returns. ANDROID creates
	 * the service with the extracted public key, starts setup and then restores purchases straight
	 * away; NONE marks billing unsupported.
	 */
	public void EnableInAppPurchases() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					billingType = getBillingType();

					if (billingType == BillingType.ANDROID) {
						mBillingService = new BillingService(getBaseContext(),
								PublicKeyExtractor
										.getPublicKey(getApplicationContext()));
						mBillingService.enableDebugLogging(true);
						Log.d("qqq", "Starting setup.");
						mBillingService.startSetup();

						RestorePurchaseAndroid();
					} else if (billingType == BillingType.FORTUMO) {
						supportedBilling = true;
					} else if (billingType == BillingType.AMAZON) {
						RestorePurchaseAmazon();
					} else {
						supportedBilling = false;
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});

	}

	private boolean RequestPurchaseAndroid(final String strPurchaseId) {
		mBillingService.launchPurchaseFlow(this, strPurchaseId);
		return true;
	}

	private boolean RequestPurchaseAmazon(final String strPurchaseId) {
		return true;
	}

	/**
	 * Only ANDROID and AMAZON can return true; FORTUMO and NONE return false without doing
	 * anything.
	 */
	public boolean RequestPurchase(final String strPurchaseId) {
		boolean bRes = false;

		try {
			switch (billingType) {
			case ANDROID:
				bRes = RequestPurchaseAndroid(strPurchaseId);
				break;
			case AMAZON:
				bRes = RequestPurchaseAmazon(strPurchaseId);
				break;
			case NONE:
			case FORTUMO:
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bRes;
	}

	public boolean RestorePurchase() {
		boolean bRes = false;

		try {
			switch (billingType) {
			case ANDROID:
				Log.w("Test", "RestorePurchase1111");
				bRes = RestorePurchaseAndroid();
				break;
			case AMAZON:
				bRes = RestorePurchaseAmazon();
				break;
			case NONE:
			case FORTUMO:
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bRes;
	}

	/**
	 * When billing is unsupported, it stores the alert text in mMessageTitle and mMessage and
	 * sends ALERT_SHOW without data. The handler's empty-message fallback then shows this text.
	 */
	private boolean RestorePurchaseAndroid() {
		boolean bRes = false;
		if (supportedBilling == false) {

			mMessageTitle = getResources().getString(
					R.string.billing_not_supported_title);
			mMessage = getResources().getString(
					R.string.billing_not_supported_message);
			mViewCommandHandler.sendEmptyMessage(ALERT_SHOW);
			Log.v("Test", "RestorePurchaseAndroid return false");
		} else {
			mBillingService.restoreTransactions();
			Log.v("Test", "RestorePurchaseAndroid return true");
			bRes = true;
		}
		return bRes;
	}

	/**
	 * Uses the same unsupported-billing alert path as RestorePurchaseAndroid; otherwise it reports
	 * success without further work.
	 */
	private boolean RestorePurchaseAmazon() {
		boolean bRes = false;
		if (supportedBilling == false) {

			mMessageTitle = getResources().getString(
					R.string.billing_not_supported_title);
			mMessage = getResources().getString(
					R.string.billing_not_supported_message);
			mViewCommandHandler.sendEmptyMessage(ALERT_SHOW);
			Log.v("Test", "RestorePurchaseAndroid return false");
		} else {
			Log.v("Test", "RestorePurchaseAndroid return true");
			bRes = true;
		}
		return bRes;
	}

	public void GameFeedHide() {
		Log.w("Test", "..................GameFeedHide");
		mViewCommandHandler.sendEmptyMessage(GAME_FEED_HIDE);
	}

	public void GameFeedShow() {
		Log.w("Test", "..................GameFeedShow");
		mViewCommandHandler.sendEmptyMessage(GAME_FEED_SHOW);
	}

	public void EnableOpenFeint() {
		Log.w("Test", "..................EnableOpenFeint");
		mViewCommandHandler.sendEmptyMessage(ENABLE_OPEN_FEINT);
	}

	/**
	 * The MIME type comes from the file extension through MimeTypeMap. FLAG_ACTIVITY_NEW_TASK
	 * allows the given context to be something other than an activity.
	 */
	public void InstallExternalApk(Context context, File file) {
		Log.d("Test", "xxx: begin InstallExternalApk, strApkPath = "
				+ file.getAbsolutePath());

		Intent intent = new Intent(Intent.ACTION_VIEW);
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(
				file).toString());
		String mimetype = MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(extension);
		intent.setDataAndType(Uri.fromFile(file), mimetype);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

		Log.w("Test", "xxx: end InstallExternalApk");
	}

	/**
	 * Looper.prepare throws if this thread already has a looper, which lands in the catch.
	 * Otherwise Looper.loop blocks this thread until its looper quits.
	 */
	protected void ShowInterstitial() {
		try {
			Looper.prepare();
			Log.d(LOG_TAG, "xxx: before loadShowInterstitial");
			Log.d(LOG_TAG, "xxx: after loadShowInterstitial");
			Looper.loop();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected abstract String GetTapicaUrl();

	Bundle msavedInstanceState = null;

	/**
	 * On the main thread: if the loading screen is showing, the game layout is shown at once;
	 * otherwise mStopAnim is set, so a later launchLoadingScreen skips straight to the game
	 * layout.
	 */
	public void StopLogos(final boolean hideLogo) {
		mHandler.post(new Runnable() {
			public void run() {

				if (mBlackBackground.isShown()) {
					showGameLayout();
				} else {
					mStopAnim = true;
				}
			}
		});
	}

	/**
	 * Converts a fraction to a percent by truncation, so 0.375 gives 37, and updates the bar only
	 * while the loading screen is visible.
	 */
	public void SetProgressValue(double val) {
		final int pos = (int) (100 * val);
		mHandler.post(new Runnable() {
			public void run() {
				if (mBlackBackground.isShown()) {
					mProgressBar.setProgress(pos);
				}
			}
		});
	}

	public PackFilesManager GetPackFilesManager() {
		return mPackFilesManager;
	}

	/**
	 * Locks on the activity, so concurrent lookups into the pack manager run one at a time.
	 */
	public AssetsFileDescriptorData GetAssetsFileDescriptorData(String name) {
		synchronized (this) {
			return mPackFilesManager.GetAssetsFileDescriptorData(name);
		}
	}

	public void SetFlurryAPIKey(String flurryAPIKey, String flurryID) {
	}

	private boolean FlurryAPIKeyValid() {
		String apiKey = getFlurryAPIKey();
		return apiKey != null && !apiKey.equals("");
	}

	/**
	 * True when the meta-data value is non-empty and not "0"; a value of 5 reads as "5" and gives
	 * true.
	 */
	public boolean HasExpansionPatch() {
		String strValue = getValueFromAppMetadata("EXPANSION_VERSION_CODE_PATCH");
		return strValue != null && strValue.length() != 0 && !strValue.equals("0");
	}

	public GooglePlusSC GetGooglePlusSC() {
		return m_googlePlus;
	}

	public void ShowOfferWall(String productID, String productName, String productDesc, int price) {
	}

	/**
	 * Returns the name of the first account of type com.google, or an empty string when there is
	 * none.
	 */
	public String GoogleUsername() {
		AccountManager manager = AccountManager
				.get(this);
		Account[] accounts = manager
				.getAccountsByType("com.google");

		String usernameString = "";
		if (accounts.length > 0) {
			usernameString = accounts[0].name;
		}

		return usernameString;
	}

	/**
	 * Uses the SIM country first and falls back to the network country; it stays empty without a
	 * telephony service.
	 */
	public String CountryIsoCode() {
		String countryIsoCode = "";
		TelephonyManager teleMgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (teleMgr != null) {
			countryIsoCode = teleMgr.getSimCountryIso();
			if (countryIsoCode == null || countryIsoCode.length() == 0) {
				countryIsoCode = teleMgr.getNetworkCountryIso();
			}
		}
		return countryIsoCode;
	}

	public String MarketReferrer() {
		String result = "";
		if (SupportedFeaturesHelper.isGettingReferrerEnabled()) {
			result = ReferralReceiver.Referrer(getApplicationContext());
		}

		return result;
	}

	public String ActualLanguage() {
		return mPackFilesManager.GetActualLanguage();
	}

	/**
	 * True only when Wi-Fi info exists, is available and its detailed state is CONNECTED.
	 */
	public boolean IsWifiConnected() {
		boolean isConected = false;
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager != null) {
			NetworkInfo wifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

			isConected = wifi != null && wifi.isAvailable() && wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED;
		}

		return isConected;
	}

	/**
	 * True when either the mobile or the Wi-Fi network reports CONNECTED.
	 */
	public boolean IsInternet() {
		ConnectivityManager conMgr;

		conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)
				|| (wifi != null && wifi.getState()
						== NetworkInfo.State.CONNECTED)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null if either array resource is missing. Otherwise it returns the property list
	 * followed by the app version and a texture type name. The texture type is 1-based, so type 2
	 * picks texturesTypeList[1], and a type past the list length keeps "pvr".
	 */
	public String[] DownloadManagerProperties() {
		final int propListId = getResources().getIdentifier(
				"downloadable_resources_properties", "array", getPackageName());
		final int textureTypesListId = getResources().getIdentifier(
				"texture_compression_types", "array", getPackageName());
		if (propListId == 0 || textureTypesListId == 0) {
			return null;
		} else {
			String[] prop = getResources().getStringArray(propListId);

			ArrayList<String> propList = new ArrayList<String>(
					Arrays.asList(prop));

			propList.add(GetAppVersion());

			String[] texturesTypeList = getResources().getStringArray(
					textureTypesListId);
			int texturesType = mPackFilesManager
					.GetTexturesType();

			String textureType = "pvr";

			if (texturesType <= texturesTypeList.length) {
				textureType = texturesTypeList[texturesType - 1];
			}

			propList.add(textureType);

			prop = propList.toArray(new String[propList.size()]);

			return prop;
		}
	}

	public String GetAppVersion() {
		String versionName = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	public String GetAppVersionCode() {
		String versionCode = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionCode = String.valueOf(pInfo.versionCode);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionCode;
	}

	/**
	 * Implemented in the app's native library.
	 */
	public native boolean nativeCheckFileCRC(String path);

	public String GetGivenBalanceGroupId() {
		return "";
	}

	/**
	 * Looks in a fixed user folder under files/<app_name> and appends each subdirectory name found
	 * there to the path; with a single subdirectory "p1" the file is read from <folder>/p1. It
	 * copies the file to <app_name>_wallpapers on external storage, triggers a media scan and
	 * deletes the source, so the file is moved.
	 */
	public void SetWallPaper(String fileName) {
		File filesDir = getFilesDir();
		if (filesDir == null) {
			Log.e("GameView", "Can't getFilesDir(), maybe SD Card problem");
		}
		String dataDir = filesDir.getPath();
		String dataDirPrefix = new String(new StringBuilder(dataDir).append("/"));
		String appDataDir = new String(new StringBuilder(dataDirPrefix).append(getResources().getString(R.string.app_name)));
		String userDataDir = new String(new StringBuilder(appDataDir).append("/user/Friday's games/"));
		File[] userDirs = new File(new String(new StringBuilder(appDataDir).append("/user/Friday's games"))).listFiles();
		for (int i = 0; i < userDirs.length; i++) {
			if (userDirs[i].isDirectory()) {
				userDataDir = userDataDir + userDirs[i].getName();
			}
		}
		File image = new File(userDataDir, fileName);
		if (image.exists()) {
			try {
				String gameName = getResources().getString(R.string.app_name);
				String targetDir = Environment.getExternalStorageDirectory().getPath()
						+ "/" + gameName + "_wallpapers";
				File dir = new File(targetDir);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				InputStream inStream = new FileInputStream(image);
				FileOutputStream outStream = new FileOutputStream(targetDir + "/" + fileName);
				byte[] buffer = new byte[1024];
				try {
					int read;
					while ((read = inStream.read(buffer)) != -1) {
						outStream.write(buffer, 0, read);
					}
					inStream.close();
					outStream.flush();
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri fileContentUri = Uri.fromFile(new File(targetDir + "/" + fileName));
				mediaScannerIntent.setData(fileContentUri);
				sendBroadcast(mediaScannerIntent);
				image.delete();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same lookup and move as SetWallPaper, but the target is the Music folder on external
	 * storage.
	 */
	public void SaveMusic(String fileName) {
		File filesDir = getFilesDir();
		if (filesDir == null) {
			Log.e("GameView", "Can't getFilesDir(), maybe SD Card problem");
		}
		String dataDir = filesDir.getPath();
		String dataDirPrefix = new String(new StringBuilder(dataDir).append("/"));
		String appDataDir = new String(new StringBuilder(dataDirPrefix).append(getResources().getString(R.string.app_name)));
		String userDataDir = new String(new StringBuilder(appDataDir).append("/user/Friday's games/"));
		File[] userDirs = new File(new String(new StringBuilder(appDataDir).append("/user/Friday's games"))).listFiles();
		for (int i = 0; i < userDirs.length; i++) {
			if (userDirs[i].isDirectory()) {
				userDataDir = userDataDir + userDirs[i].getName();
			}
		}
		File image = new File(userDataDir, fileName);
		if (image.exists()) {
			try {
				getResources().getString(R.string.app_name);
				File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/Music/");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				InputStream inStream = new FileInputStream(image);
				FileOutputStream outStream = new FileOutputStream(
						Environment.getExternalStorageDirectory().getPath() + "/Music/" + fileName);
				byte[] buffer = new byte[1024];
				try {
					int read;
					while ((read = inStream.read(buffer)) != -1) {
						outStream.write(buffer, 0, read);
					}
					inStream.close();
					outStream.flush();
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri fileContentUri = Uri.fromFile(new File(
						Environment.getExternalStorageDirectory().getPath() + "/Music/" + fileName));
				mediaScannerIntent.setData(fileContentUri);
				sendBroadcast(mediaScannerIntent);
				image.delete();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the remote text line by line into fileName, replacing any existing file; line endings
	 * become those of println. Network and file errors go to the caller, and the work runs on the
	 * calling thread.
	 */
	private void LoadXMLFromHTTP(String http, String fileName) throws Exception {
		URL url = new URL(http);
		BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
		Log.v("Ads", "fileName " + fileName);
		File file = new File(fileName);
		if (file.exists()) {
			Log.v("Ads", "Delete file " + file.getName());
			file.delete();
		}
		PrintWriter out = new PrintWriter(fileName);
		String inputLine;
		while ((inputLine = in.readLine()) != null) {
			out.println(inputLine);
		}
		out.close();
		in.close();
	}

	/**
	 * Divides by display density, so 100 px at density 2.0 is 50 dp; pxFromDp does the reverse.
	 */
	public float dpFromPx(float px) {
		return px / getResources().getDisplayMetrics().density;
	}

	public float pxFromDp(float dp) {
		return dp * getResources().getDisplayMetrics().density;
	}

	/**
	 * Every view looked up here comes from the engine layout, so this must run after
	 * setContentView in LoadGame. On KitKat and up the logo layer asks for sticky immersive full
	 * screen.
	 */
	@SuppressLint("NewApi")
	private void initControlVariables() {
		mProgessView = findViewById(R.id.progress_view_id);
		mLogoLoading = (ViewGroup) findViewById(R.id.LogoLayoutInMain);

		if (mLogoLoading != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mLogoLoading
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
		mProgressBar = (ProgressBar) findViewById(R.id.LogoProgressBarInMain);

		mGameLayout = (ViewGroup) findViewById(R.id.GameLayout);
		mGameLayout.setEnabled(false);
		mTextEdit = new EditText(this) {
			@Override
			public boolean onKeyPreIme(int keyCode, KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {

					// Hide Keyboard
					mGameView.nativeOnKeyBoardHide();
					mGameView.hideEditText();
					return true;
				}
				return super.onKeyPreIme(keyCode, event);
			}

			// Enter closes the edit box unless multiline input is on
			@Override
			public boolean onKeyUp(int keyCode, KeyEvent event) {
				if ( !m_multilining 
					&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					
					// Hide Keyboard
					mGameView.nativeOnKeyBoardHide();
					mGameView.hideEditText();
					return true;
				}
				// With multi-line input, the newline is already in the text at key-up. Rows are
				// counted by splitting on newlines, which drops trailing empty parts. With
				// m_maxLines 2 and text "ab\ncd\n", that gives 2 rows, so the text is cut at the
				// last newline back to "ab\ncd".
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					String txt = mTextEdit.getText().toString();
					int row_count = txt.split("\\n").length;
					if (row_count >= m_maxLines) {
						int pos = txt.lastIndexOf("\n");
						txt = txt.substring(0, pos);
						mTextEdit.setText("");
						mTextEdit.append(txt);
					}
				}
				
				return super.onKeyUp(keyCode, event);
			}

		};

		mTextEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}	
			
			// Uses the laid-out line count, so wrapped lines count too. Over the limit, the final
			// character is dropped and the text re-appended; this fires the watcher again until
			// the count fits, and each pass also reaches the activity's afterTextChanged.
			@Override
			public void afterTextChanged(Editable s) {
				int lineCount = mTextEdit.getLineCount();
				if( lineCount > m_maxLines ) {
					String txt = mTextEdit.getText().toString();
					txt = txt.substring(0, txt.length() - 1);
					mTextEdit.setText("");
					mTextEdit.append(txt);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		});

		mTextEdit.setTypeface(Typeface.SANS_SERIF);

		mTextEdit.setX(0);
		mTextEdit.setY(0);
		mTextEdit.setTextSize(
				TypedValue.COMPLEX_UNIT_DIP,
				16);

		// Kept GONE until EDIT_SHOW makes it visible.
		mTextEdit.setVisibility(View.GONE);

		// The activity is a second watcher; its afterTextChanged forwards the text to native code.
		mTextEdit.addTextChangedListener(this);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
		mTextEdit.setLayoutParams(params);
		// Transparent background and zero left padding keep the text starting exactly at the X set
		// by setEditTextRect.
		mTextEdit.setBackgroundColor(Color.TRANSPARENT);
		mTextEdit.setPadding(0, mTextEdit.getPaddingTop(), mTextEdit.getPaddingRight(),
				mTextEdit.getPaddingBottom());

		// Adds a filter after the existing ones on the UI thread. While mWhiteSpace is false,
		// input that is just a single space (or empty) is replaced by nothing; longer input such
		// as a pasted "a b" is kept, since returning null accepts the source as it is.
		runOnUiThread(new Runnable() {
			public void run() {
				InputFilter[] FilterArray = mTextEdit.getFilters();
				ArrayList<InputFilter> filters = new ArrayList<InputFilter>();
				for (InputFilter f : FilterArray) {
					filters.add(f);
				}

				// drops typed spaces when whitespace input is disabled
				InputFilter filterWhiteSpaces = new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start,
							int end, Spanned dest, int dstart, int dend) {
						if (source != null
								&& " ".contains("" + source)
								&& !mWhiteSpace) {
							return "";
						}
						return null;
					}
				};
				filters.add(filterWhiteSpaces);

				mTextEdit.setFilters(filters
						.toArray(new InputFilter[filters.size()]));
			}
		});

		// Stays invisible until the first ShowProgressView call.
		mProgessView.setVisibility(View.INVISIBLE);

		mBlackBackground = (ViewGroup) findViewById(R.id.BlackBackground);

		// All three layers start visible, with the logo layer brought to the front.
		showAllLayoutElements();

		mLogoLoading.bringToFront();
	}

	/**
	 * A touch-down on the logo layer skips the current logo through SkipLogo.
	 */
	private void setupLogoSplashes() {
		mLogoLoading.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@TargetApi(Build.VERSION_CODES.FROYO)
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					SkipLogo();
					return true;
				}
				return false;
			}
		});

		localizePictures();
		StartLogos();

	}

	public void showAllLayoutElements() {
		mLogoLoading.setVisibility(View.VISIBLE);
		mGameLayout.setVisibility(View.VISIBLE);
		mBlackBackground.setVisibility(View.VISIBLE);
	}

	/**
	 * The game layout is brought to the front, and the loading and logo layers are removed from
	 * layout.
	 */
	public void showGameLayout() {
		Log.w("test", "showGameLayout");
		mGameLayout.setVisibility(View.VISIBLE);
		mGameLayout.bringToFront();
		mBlackBackground.setVisibility(View.GONE);
		mLogoLoading.setVisibility(View.GONE);
	}

	public boolean isGameViewShown() {
		return mGameLayout.isShown();
	}

	/**
	 * Shows only the logo layer; the game and loading layers are GONE while logos play.
	 */
	public void showLogoLoading() {
		mBlackBackground.setVisibility(View.GONE);
		mGameLayout.setVisibility(View.GONE);
		mLogoLoading.setVisibility(View.VISIBLE);
	}

	/**
	 * Set by StopLogos when the loading screen is not yet visible, so launchLoadingScreen goes
	 * straight to the game layout.
	 */
	private boolean mStopAnim = false;

	/**
	 * Skips the loading screen when StopLogos asked for it or native code is not initialised yet.
	 */
	public void launchLoadingScreen() {
		// Otherwise the black background layer is reused as the loading screen, with
		// mResLoadingScreen as its image and the progress bar that SetProgressValue updates;
		// StopLogos later switches to the game layout.
		if (mStopAnim || !mGameView.IsNativeInited()) {
			showGameLayout();
		} else {
			Log.w("Test", "launchLoadingScreen");
			mGameLayout.setVisibility(View.VISIBLE);
			mBlackBackground.setVisibility(View.VISIBLE);

			mBlackBackground.setBackgroundResource(mResLoadingScreen);

			mBlackBackground.bringToFront();

			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	public PushManager getPushManager() {
		return mPushManager;
	}

	public GooglePlayManager GetGooglePlayManager() {
		return mGooglePlayManager;
	}

	/**
	 * Until this is called mPushManager stays null, and onResume skips clearing it.
	 */
	public void initPushManager(Activity activity) {
		mPushManager = new PushManager(activity);
	}
	
}
