/*
 * Abstract base activity that hosts the native game and bridges it to the platform and the bundled
 * services. Start-up runs in a fixed order. onCreate sets up file logging, crash reporting, the
 * pack files manager, and the social, support and ad services. The permission step then reaches
 * DownloadData, whose probe GL surface yields the extension string that leads through the pack
 * file checks to LoadGame, initControlVariables and StartGame, which builds the GameView. View
 * work requested through the public methods goes to mViewCommandHandler messages, mHandler posts
 * or runOnUiThread, so it runs on the UI thread. Purchases follow one billing path chosen from
 * getBillingTypeString; Flexion purchases wait in a queue until product details are ready, and
 * each Flexion service carries a generation number.
 */
package com.norroren;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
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

import com.appsflyer.AppsFlyerLib;
import com.pelrovia.zge.AssetsFileDescriptorData;
import com.pelrovia.zge.AudioFocusHelper;
import com.pelrovia.zge.IOProxy;
import com.bosphere.filelogger.FL;
import com.bosphere.filelogger.FLConfig;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.applinks.AppLinkData;
import com.norroren.Billing.BillingService;
import com.norroren.Billing.FlexionBillingService;
import com.norroren.socialconnect.GooglePlusSC;
import com.norroren.socialconnect.SocialConnectMng;
import com.solsalor.fdk.FLX;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zendesk.logger.Logger;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Queue;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Zendesk;
import zendesk.support.CustomField;
import zendesk.support.RequestProvider;
import zendesk.support.RequestUpdates;
import zendesk.support.Support;
import zendesk.support.UiConfig;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.request.RequestActivity;
import zendesk.support.request.RequestUiConfig;

/**
 * Implements TextWatcher so it can register itself on mTextEdit and forward each text change to
 * the game while the edit box is visible.
 */
abstract public class MainActivity extends FragmentActivity implements TextWatcher, ActivityCompat.OnRequestPermissionsResultCallback {

    protected static final String LOG_TAG = "test";

    /**
     * Types accepted by showBrowser(int): one opens the store search, the other the rate page from
     * GetRateUrl.
     */
    protected static final int URL_MORE_GAMES = 0;
    protected static final int URL_RATE_ME = 2;

    /**
     * Message codes for mViewCommandHandler. Only EDIT_SHOW, EDIT_HIDE, ALERT_SHOW,
     * LOADING_SCREEN_SHOW, RATE_SHOW, SUBSCRIBER_SHOW, REQUEST_PURCHASE_FORTUMO and
     * GAME_SCREEN_SHOW have cases there.
     */
    protected static final int EDIT_SHOW = 0;
    protected static final int EDIT_HIDE = 1;
    protected static final int SPLASH_SHOW = 2;
    protected static final int SPLASH_HIDE = 3;
    protected static final int RATE_SHOW = 4;
    protected static final int SUBSCRIBER_SHOW = 5;
    protected static final int OTHER = 6;
    protected static final int REQUEST_PURCHASE_FORTUMO = 11;
    protected static final int ALERT_SHOW = 20;
    /**
     * Result code BillingDisconnected passes to nativeOnPurchase to report that no purchase could
     * be made.
     */
    protected static final int ERR_BILLING_RESPONSE = -1;

    protected static final int GAME_SCREEN_SHOW = 32;

    /**
     * Subclasses name the billing channel here; getBillingType maps null or unknown names to
     * ANDROID.
     */
    abstract protected String getBillingTypeString();

    abstract protected String getScoreLoopSecret();

    protected static final int LOADING_SCREEN_SHOW = 6;
    static final int BUFFER_SIZE = 8192;
    /**
     * Keys inside the UserDetails preferences file; onStart clears the first-run flag on the first
     * start.
     */
    private static final String FIRST_RUN_PREFRENCES_VALUE_ID = "FirstRun";
    private static final String REFERRER_PREFRENCES_VALUE_ID = "ReferrerValue";
    private static final String USER_DETAILS_PREFRENCES_ID = "UserDetails";
    /**
     * Set in onCreate from getRequestedOrientation, after setupOrientationForActivity has run.
     */
    public static int mOrintation;
    /**
     * Filled from the adMobModule and adMobModuleId string arrays only when ad support is enabled.
     */
    private static String[] madMobModule;
    private static String[] madMobModuleId;

    /**
     * Native callback with the number of updated support tickets; checkZendeskTickets passes 0
     * when there are none or the query fails.
     */
    public native void nativeOnCheckZendeskTickets(int count);

    /**
     * Chosen in enableInAppPurchases. requestPurchase and restorePurchase branch on it, and
     * destroyGame disposes the billing service only for ANDROID.
     */
    private enum BillingType {
        ANDROID,
        FLEXION,
        FORTUMO,
        AMAZON,
        NONE
    }

    /**
     * Tracks screen on and off broadcasts registered in onCreate. ACTION_USER_PRESENT is also
     * delivered but leaves the flag unchanged.
     */
    public class ScreenReceiver extends BroadcastReceiver {

        private boolean wasScreenOn;

        public ScreenReceiver() {
            wasScreenOn = true;
        }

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

        public void setWasScreenOn(boolean isScreenOn) {
            this.wasScreenOn = isScreenOn;
        }

    }

    /**
     * Holds the probe surface while graphics are detected; it is cleared when the renderer reports
     * the extensions.
     */
    GLSurfaceView mGLView;
    @SuppressLint("HandlerLeak")
    private Handler mViewCommandHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            try {

                switch (msg.what) {
                    case EDIT_SHOW: {
                        // The edit box exists only after initControlVariables; show and hide
                        // requests before that are ignored.
                        if (mTextEdit == null) return;
                        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        mTextEdit.setVisibility(View.VISIBLE);
                        mTextEdit.requestFocus();
                        // The box starts off-screen; setEditTextRect moves it over the game's
                        // field once a keyboard height is known.
                        mTextEdit.setX(-100);
                        mTextEdit.setY(-100);

                        // Clearing one input class before setting the other leaves exactly one
                        // class set. For example, a text field switched to "digits" ends with
                        // TYPE_CLASS_NUMBER and without TYPE_CLASS_TEXT.
                        if (mKeyboardType.equals("digits")) {
                            int inputType = mTextEdit.getInputType();
                            inputType &= ~InputType.TYPE_CLASS_TEXT;
                            mTextEdit.setInputType(inputType);
                            inputType = mTextEdit.getInputType();
                            inputType |= InputType.TYPE_CLASS_NUMBER;
                            mTextEdit.setInputType(inputType);
                        } else {
                            int inputType = mTextEdit.getInputType();
                            inputType &= ~InputType.TYPE_CLASS_NUMBER;
                            mTextEdit.setInputType(inputType);
                            inputType = mTextEdit.getInputType();
                            inputType |= InputType.TYPE_CLASS_TEXT;
                            mTextEdit.setInputType(inputType);
                            // The multi-line flag is added only after the text class is set, so it
                            // is not lost when the class changes.
                            if (m_multilining)
                                mTextEdit.setInputType(mTextEdit.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        }
                        mTextEdit.setSelection(mTextEdit.getText().length());
                        manager.showSoftInput(mTextEdit, InputMethodManager.SHOW_IMPLICIT);
                        if (mGameView != null)
                            mGameView.setKeyboardShowed(true);
                    }
                    break;

                    case EDIT_HIDE:
                        if (mTextEdit == null) return;
                        InputMethodManager ime = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        ime.hideSoftInputFromWindow(mTextEdit.getWindowToken(), 0);
                        // SOFT_INPUT_STATE_ALWAYS_HIDDEN stops the keyboard from reopening when
                        // focus moves to the game layout on the next line.
                        MainActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        mGameLayout.requestFocus();
                        mTextEdit.setVisibility(View.INVISIBLE);
                        mTextEdit.setX(-100);
                        mTextEdit.setY(-100);
                        // Removing the multi-line flag makes the next EDIT_SHOW rebuild the input
                        // type from the current m_multilining value.
                        if (m_multilining) {
                            mTextEdit.setInputType(mTextEdit.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        }
                        if (mGameView != null) {
                            mGameView.setKeyboardShowed(false);
                            mGameView.enableImmersiveMode();
                        }
                        break;
                    case ALERT_SHOW: {
                        // When both bundle strings are empty, the fields set earlier are shown.
                        // restorePurchaseAndroid and restorePurchaseAmazon rely on this: they set
                        // mMessageTitle and mMessage, then send an empty ALERT_SHOW.
                        String title = msg.getData().getString("Title", "");
                        String message = msg.getData().getString("Message", "");
                        if (title.length() != 0 || message.length() != 0) {
                            mMessageTitle = title;
                            mMessage = message;
                        }
                        showAlert(mMessageTitle, mMessage);
                    }
                    break;
                    case LOADING_SCREEN_SHOW:
                        launchLoadingScreen();
                        break;
                    case RATE_SHOW:
                        createRateMyApp();
                        break;
                    case SUBSCRIBER_SHOW:
                        launchSubscriberActivity();
                        break;
                    case REQUEST_PURCHASE_FORTUMO:
                        RequestPurchaseFortumoHandler();
                        break;
                    case GAME_SCREEN_SHOW:
                        showGameLayout();
                        break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };
    Bundle msavedInstanceState = null;
    public EditText mTextEdit = null;
    /**
     * When false, the space filter installed in initControlVariables drops typed spaces.
     */
    public boolean mWhiteSpace = true;
    private ViewGroup mGameLayout = null; // This layout includes the graphic
    // view.
    private ViewGroup mLogoLoading = null;

    private ViewGroup mBlackBackground = null;
    private ProgressBar mProgressBar = null;
    private View mProgessView = null;
    private GameView mGameView = null;

    /**
     * Set by showEditText before EDIT_SHOW is sent; "digits" gives a number keyboard, and any
     * other value gives text.
     */
    private String mKeyboardType = "basic";
    private boolean m_multilining = false;
    /**
     * Line limit enforced by the edit box's Enter handler and its text listener; the default is 1.
     */
    private int m_maxLines = 1;

    /**
     * Created in onCreate on the main thread; methods that post to it run their work there.
     */
    private Handler mHandler = null;

    protected int mResLogoFridays = 0;
    /**
     * Drawable used as the loading screen background; localizePictures sets it.
     */
    private int mResLoadingScreen = 0;
    private String mMessageTitle = null;
    private String mMessage = null;
    private BillingService mBillingService;
    @SuppressWarnings("unused")
    private String mPayloadContents = null;
    /**
     * enableInAppPurchases sets it false for NONE. The restore methods then show the not-supported
     * alert and return false.
     */
    private boolean supportedBilling = true;

    /**
     * Drawables shown one after another by AnimateBackground; StartLogos creates it empty.
     */
    private Queue<Integer> m_logoResQueue;
    private ScreenReceiver mReceiver = null;
    /**
     * StartGame and destroyGame synchronize on this object, so building the game view and tearing
     * it down do not overlap. StartGame builds the view only while the value is false.
     */
    private Boolean m_bCloseApp = false;
    private PackFilesManager mPackFilesManager = null;
    private AudioFocusHelper mAudioFocusHelper = null;
    private NativeCallsReciever m_nativeReciever = null;
    /**
     * GL extension string from the probe renderer; StartGame passes it to GameView.
     */
    private String m_glExtensionString;
    private GooglePlusSC m_googlePlus = null;
    private InterstitialAd mInterstitialAd = null;
    AdRequest mAdRequest;
    private AdListener mAdListener;
    private BillingType billingType;

    private CustomToast toast = null;
    /**
     * Loaded on a background thread in onCreate from the downloaded admob.xml. It stays null until
     * that thread finishes, and stays null if the file cannot be opened.
     */
    Properties mAdmobProp = null;

    PushManager mPushManager = null;

    GooglePlayManager mGooglePlayManager = null;

    UnityAdsManager mUnityAdsManager = null;
    // mCheckPermissions becomes true when user navigate to settings in show permission alert
    boolean mCheckPermissions = false;
    /**
     * Guards DownloadData so the probe and game load run once. The permission result, the
     * explanation dialog and onActivityResult can all reach it again.
     */
    boolean mDownloadDataCalled = false;

    public MainActivity() {
        super();
    }

    /**
     * Reports a failed purchase and a billing error to native code; mGameView must already exist.
     */
    public void BillingDisconnected() {
        FL.e("Test", "Billing service disconnected!");
        mGameView.nativeOnPurchase(ERR_BILLING_RESPONSE, "", 0, "");
        mGameView.nativeOnPurchaseError("NO_ID", "Billing is unavailable", false);
    }

    /**
     * Replaces an existing length filter in place or appends a new one, keeping the other filters
     * in order. For example, filters [space filter, LengthFilter(10)] with 20 become [space
     * filter, LengthFilter(20)].
     */
    public void setEditTextMaxLength(final int maxSymbols) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                InputFilter[] fArray = mTextEdit.getFilters();
                ArrayList<InputFilter> filters = new ArrayList<InputFilter>();
                boolean isSet = false;
                for (InputFilter f : fArray) {
                    if (!(f instanceof InputFilter.LengthFilter)) {
                        filters.add(f);
                    } else {
                        filters.add(new InputFilter.LengthFilter(maxSymbols));
                        isSet = true;
                    }
                }
                if (!isSet) {
                    filters.add(new InputFilter.LengthFilter(maxSymbols));
                }
                mTextEdit.setFilters(filters.toArray(
                        new InputFilter[filters.size()]));

            }
        });
    }

    /**
     * Only stores the limit; the edit box listeners read it on each key or text change.
     */
    public void setEditMaxlines(int maxLine) {
        m_maxLines = maxLine;
    }


    public void setWhiteSpaceTyped(boolean isTyped) {
        mWhiteSpace = isTyped;
    }

    public void setEditTextFontSize(final int fontSize) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The game's size is scaled to 80 percent in sp; for example, 20 gives 16 sp.
                mTextEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.8f * fontSize);
            }
        });
    }

    public void setEditTextMultilining(final boolean isMultiline) {
        // Stored at once so that EDIT_SHOW and the Enter handler see the new mode even before the
        // posted setSingleLine runs.
        m_multilining = isMultiline;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    mTextEdit.setSingleLine(!isMultiline);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    /**
     * The handler runs RequestPurchaseFortumoHandler on the UI thread.
     */
    private void RequestPurchaseFortumo() {
        mViewCommandHandler.sendEmptyMessage(REQUEST_PURCHASE_FORTUMO);
        FL.w("Test", "......................RequestPurchaseFortumo");
    }

    private void RequestPurchaseFortumoHandler() {
    }

    private String getFortumoDisplayingText() {
        return this.getString(R.string.fortumo_displaying_text);
    }

    /**
     * Names match ignoring case; for example, "Flexion_SDK" gives FLEXION, while "flexion" or any
     * other unknown name gives ANDROID.
     */
    private BillingType getBillingType() {
        String billingTypeString = getBillingTypeString();

        if (billingTypeString == null) {
            return BillingType.ANDROID;
        }

        if (billingTypeString.compareToIgnoreCase("fortumo") == 0) {
            return BillingType.FORTUMO;
        } else if (billingTypeString.compareToIgnoreCase("android") == 0) {
            return BillingType.ANDROID;
        } else if (billingTypeString.compareToIgnoreCase("amazon") == 0) {
            return BillingType.AMAZON;
        } else if (billingTypeString.compareToIgnoreCase("none") == 0) {
            return BillingType.NONE;
        } else if (billingTypeString.compareToIgnoreCase("flexion_sdk") == 0) {
            return BillingType.FLEXION;
        }

        return BillingType.ANDROID;
    }

    /**
     * Routed through mViewCommandHandler so showGameLayout runs on the UI thread.
     */
    public void requestShowGameView() {
        mViewCommandHandler.sendEmptyMessage(GAME_SCREEN_SHOW);
    }

    public void processException(Exception e) {
        processException(null, e);
    }

    /**
     * Prints into a StringWriter so the whole trace, including causes, becomes one string.
     */
    public static final String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    /**
     * Logs the trace with the message as tag, or "error" when it is null, then shows the same
     * trace in a dialog. The dialog is built directly, so the call belongs on the UI thread.
     */
    public void processException(String message, Exception e) {
        FL.e(message == null ? "error" : message, getStackTrace(e));
        showMessage(getStackTrace(e));
    }

    /**
     * findViewById returns null when the current layout has no such view, so callers must handle
     * null as well as the error path.
     */
    public ProgressBar getDownloadProgressBar() {
        try {
            return (ProgressBar) findViewById(R.id.progressBar1);
        } catch (Exception e) {
            processException("getDownloadProgressBar", e);
            return null;
        }
    }

    public TextView getDownloadProgressTxt() {
        try {
            return (TextView) findViewById(R.id.progressTxt);
        } catch (Exception e) {
            FL.e(LOG_TAG, "error in getDownloadProgressTxt");
            processException("getDownloadProgressBar", e);
            return null;
        }
    }

    public String getDownloadTxt(String url) {
        return getString(R.string.downloading) + " " + url;
    }

    /**
     * OK and cancel both end the activity. The dialog uses the version-specific theme from
     * getThemeContext.
     */
    public void showMessageAndQuit(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(getThemeContext()).create();
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                MainActivity.this.finish();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                MainActivity.this.finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Unlike showMessageAndQuit, this dialog only closes and uses the activity's own theme.
     */
    public void showMessage(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private static final int MY_PERMISSON_REQUEST = 3311;

    /**
     * Handles only request code 100, the one checkPermissions uses. If storage read needs a
     * rationale, the explanation dialog reappears. Otherwise DownloadData runs when every asked
     * permission was granted. Any denial opens the app's settings and sets mCheckPermissions, so
     * onActivityResult shows the dialog again on return; for example, 2 of 3 granted opens
     * settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 100: {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showPermissionsAlert();
                } else {

                    FL.i(LOG_TAG, Arrays.toString(permissions));
                    FL.i(LOG_TAG, Arrays.toString(grantResults));
                    int grantedPermissionsCount = 0;
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            grantedPermissionsCount++;
                        }
                    }

                    if (grantedPermissionsCount == permissions.length) {
                        DownloadData();
                    } else {
                        try {
                            Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            appSettingsIntent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                            startActivityForResult(appSettingsIntent, 0);
                            mCheckPermissions = true;
                        } catch (ActivityNotFoundException e) {
                            // Used when the device has no app details screen: the general
                            // applications settings list opens instead, with the same re-check on
                            // return.
                            Intent appSettingsIntent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            startActivityForResult(appSettingsIntent, 0);
                            mCheckPermissions = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects every manifest permission not yet granted, drops storage read when the expansion
     * file is already in the user dir, then asks the system for what remains or goes straight to
     * DownloadData. Any exception, including a manifest with no permissions, is only printed.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void checkPermissions() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);

            List<String> permissions = new ArrayList<>();

            String permision[] = pi.requestedPermissions;
            for (String aPermision : permision) {
                if (ActivityCompat.checkSelfPermission(this, aPermision)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(aPermision);
                }
            }

            // Storage read is absent from the missing list, meaning it is granted or never
            // requested, so the copy in the user dir is removed.
            if (!permissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                mPackFilesManager.removeObbFromUserDir();
            }

            if (mPackFilesManager.obbDownloadedInUserDir()) {
                // if READ_EXTERNAL_STORAGE permission is needed but granted for user
                // and obb file already downloaded in user dir it is needed to remove
                // READ_EXTERNAL_STORAGE permission from list of permissions and avoid permission alert

                permissions.remove(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            // For example, with [READ_EXTERNAL_STORAGE, CAMERA] missing and the file already in
            // the user dir, only CAMERA is requested.
            if (!permissions.isEmpty()) {
                ActivityCompat.requestPermissions(this,
                        permissions.toArray(new String[permissions.size()]),
                        100);
            } else {
                DownloadData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes the missing permissions the same way as checkPermissions but shows an explanation
     * first. OK or back calls checkPermissions, which asks the system. With nothing missing it
     * goes straight to DownloadData.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void showPermissionsAlert() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);

            List<String> permissions = new ArrayList<>();

            String permision[] = pi.requestedPermissions;
            for (String aPermision : permision) {
                FL.d(LOG_TAG, "requestedPermission " + aPermision);
                if (ActivityCompat.checkSelfPermission(this, aPermision)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(aPermision);
                }
            }

            if (!permissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                mPackFilesManager.removeObbFromUserDir();
            }

            if (mPackFilesManager.obbDownloadedInUserDir()) {
                // if READ_EXTERNAL_STORAGE permission is needed but granted for user
                // and obb file already downloaded in user dir it is needed to remove
                // READ_EXTERNAL_STORAGE permission from list of permissions and avoid permission alert

                permissions.remove(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (!permissions.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getThemeContext());

                // Not cancelable, so the dialog can only be left through OK or the back key
                // handled below; both lead to the system request.
                builder.setMessage(getString(R.string.permission_message))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkPermissions();
                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                                 KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK
                                        && event.getAction() == KeyEvent.ACTION_UP) {
                                    dialog.cancel();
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
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(final Bundle aSavedInstanceState) {
        FL.d(LOG_TAG, "qqq: onCreate");
        super.onCreate(aSavedInstanceState);
        // The static flag makes the Flexion start-up flow run once per process, even when the
        // activity is recreated.
        if (IS_FLEXION_CHANNEL() && !sm_flexionStartupFlowStarted) {
            sm_flexionStartupFlowStarted = true;
            FLX.initStartupFlow(this, result -> FL.i(LOG_TAG, result.getMessage()),
                    error -> FL.e(LOG_TAG, "Flexion startup flow: " + error.getResponseCode() + " " + error.getMessage()));
        }

        // Logs go to a logs folder under getAppDataSDFolder. minLevel 0 keeps every level, with at
        // most 7 files of 5 * 1024 * 1024 = 5242880 bytes each. showZendeskHelpCenter zips this
        // folder.
        FL.init(new FLConfig.Builder(this)
                .logger(new ConsoleLogger())
                .defaultTag("FileLogger")
                .minLevel(0)
                .logToFile(true)
                .dir(new File(getAppDataSDFolder(), "logs"))
                .retentionPolicy(4)
                .maxFileCount(7)
                .maxSizeToFile(5 * 1024 * 1024)
                .build());
        FL.setEnabled(true);
        msavedInstanceState = aSavedInstanceState;

        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        AppsFlyerLib.getInstance().sendDeepLinkData(this);

        // Bound to the main thread here; DownloadData, terminateGame, the alert methods and
        // progress updates post to it.
        mHandler = new Handler();

        FL.w("Test", "kkk onCreate");

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        m_nativeReciever = NativeCallsReciever.Instance(this);

        SupportedFeaturesHelper.Init(this);

        setupOrientationForActivity(this);

        mOrintation = getRequestedOrientation();

        if (SupportedFeaturesHelper.isStrictModeEnabled()) {
            enableStrictMode();
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mReceiver = new ScreenReceiver();
        registerReceiver(mReceiver, filter);

        // The pack files manager must exist before the permission step below, because
        // checkPermissions and showPermissionsAlert query it.
        mPackFilesManager = new PackFilesManager();
        mPackFilesManager.Init(this);
        IOProxy.setContext(getApplicationContext());
        mAudioFocusHelper = new AudioFocusHelper(this);

        SocialConnectMng.instance().SetActivity(this);
        SocialConnectMng.instance().onCreate(aSavedInstanceState);

        mGooglePlayManager = new GooglePlayManager(this);
        mGooglePlayManager.onCreate(aSavedInstanceState);

        // From API 23, runtime permissions go through the explanation dialog first; older versions
        // have install-time permissions and load at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showPermissionsAlert();
        } else {
            DownloadData();
        }

        if ((SupportedFeaturesHelper.isAdMob() == true)) {

            // onAdLoaded shows the interstitial as soon as it arrives, and onAdClosed drops the
            // reference.
            mAdListener = new AdListener() {

                @Override
                public void onAdClosed() {
                    mInterstitialAd = null;
                }

                @Override
                public void onAdFailedToLoad(int error) {
                    final String message = String.format("onAdFailedToLoad (%s)", getErrorReason(error));
                    FL.d(LOG_TAG, message);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onAdLoaded() {
                    FL.d("Ads", "onAdLoaded");
                    mInterstitialAd.show();
                }
            };

            // The arrays are looked up by name, so both must exist in the build's resources
            // whenever ad support is on.
            int adMobModuleResource = getResources().getIdentifier("adMobModule", "array", getPackageName());
            madMobModule = getResources().getStringArray(adMobModuleResource);

            int adMobModuleIdResource = getResources().getIdentifier("adMobModuleId", "array", getPackageName());
            madMobModuleId = getResources().getStringArray(adMobModuleIdResource);

            // A file from an earlier run is deleted first. If the download then fails, no file
            // exists and mAdmobProp stays null.
            String fullExtPath = new File(getFilesDir(), "admob.xml").getPath();
            File checkXMLFile = new File(fullExtPath);
            if (checkXMLFile.exists()) {
                FL.v("Ads", "Delete file " + checkXMLFile.getName());
                checkXMLFile.delete();
            }

            // Network and file work run on a separate thread. The URL is the urlsPrefix string
            // followed by /admob.xml.
            new Thread() { public void run() {
            try {

                int resId = getResources().getIdentifier("urlsPrefix", "string", getPackageName());
                String url = getResources().getString(resId);

                url = url + "/admob.xml";

                LoadXMLFromHTTP(url, fullExtPath);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                FileInputStream fis = new FileInputStream(fullExtPath);
                mAdmobProp = new Properties();
                mAdmobProp.loadFromXML(fis);
            } catch (IOException e) {
                e.printStackTrace();
            }
            } }.start();
        }

        if (SupportedFeaturesHelper.isAppsFlyerSupported()) {

        }

        if (SupportedFeaturesHelper.isGooglePlusSupported()) {
            m_googlePlus = new GooglePlusSC(this);
            m_googlePlus.onCreate(aSavedInstanceState);
        }

        // The scheme saved by onDestroy is restored into GameApp only when GameApp does not
        // already hold one.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String deeplinkScheme = sp.getString("deeplinkscheme", "");
        FL.d(this.getClass().getSimpleName(), "deeplinkscheme11 " + deeplinkScheme);

        GameApp app = getApp();
        if (null != app && TextUtils.isEmpty(app.getDeeplinkScheme())) {
            app.setDeeplinkScheme(deeplinkScheme);
        }

        int resIdFacebookEnabled = getApplicationContext().getResources().getIdentifier("facebook_enabled", "bool", getApplicationContext().getPackageName());
        if (resIdFacebookEnabled != 0) {
            if (getApplicationContext().getResources().getBoolean(resIdFacebookEnabled)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        AppLinkData.fetchDeferredAppLinkData(getApplicationContext(),
                                new AppLinkData.CompletionHandler() {
                                    @Override
                                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                                        //process applink data
                                        if (appLinkData != null) {
                                            FL.i(LOG_TAG, "AppLinkData " + appLinkData.toString());
                                            String deepLink = appLinkData.getTargetUri().toString();
                                            FL.i(LOG_TAG, "scheme " + deepLink);
                                            // The scheme is the text between the first "//" and
                                            // the first "?", or to the end of the link when there
                                            // is no "?".
                                            if (deepLink.indexOf("?") != -1) {
                                                MarketingManager.instance().setDeepLinkScheme(deepLink.substring(deepLink.indexOf("//") + 2, deepLink.indexOf("?")));
                                            } else {
                                                MarketingManager.instance().setDeepLinkScheme(deepLink.substring(deepLink.indexOf("//") + 2));
                                            }
                                            FL.i(LOG_TAG, "onDeferredAppLinkDataFetched deeplink " + MarketingManager.instance().getDeepLinkScheme());
                                        }
                                    }
                                });
                    }
                });
            }
        }

        Context context = getApplicationContext();
        Resources resources = context.getResources();
        // Each optional resource is looked up by name, and a missing one leaves an empty string,
        // or false for is_production. The support SDK starts only when all three strings are
        // present.
        int resId = resources.getIdentifier("zendesk_app_id", "string", context.getPackageName());
        String zendeskAppId = "";
        if (resId != 0) {
            zendeskAppId = context.getResources().getString(resId);
        }
        resId = resources.getIdentifier("zendesk_client_id", "string", context.getPackageName());
        String zendeskClientId = "";
        if (resId != 0) {
            zendeskClientId = context.getResources().getString(resId);
        }
        resId = resources.getIdentifier("zendesk_url", "string", context.getPackageName());
        String zendeskUrl = "";
        if (resId != 0) {
            zendeskUrl = context.getResources().getString(resId);
        }
        resId = resources.getIdentifier("is_production", "bool", context.getPackageName());
        boolean isProduction = false;
        if (resId != 0) {
            isProduction = context.getResources().getBoolean(resId);
        }

        if (!zendeskAppId.isEmpty() && !zendeskClientId.isEmpty() && !zendeskUrl.isEmpty()) {
            Zendesk.INSTANCE.init(this, zendeskUrl, zendeskAppId, zendeskClientId);
            Logger.setLoggable(isProduction);
            FL.e("Test", "Init zendesk");
        }

        // Notification channels exist from API 26. This one has high importance, lights,
        // vibration, public lock screen visibility and the default notification sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "my_channel";
            CharSequence name = "Default";

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            mChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        resId = resources.getIdentifier("unityId", "string", context.getPackageName());
        String unityId = "";
        if (resId != 0) {
            unityId = context.getResources().getString(resId);
        }

        // Without a unityId, mUnityAdsManager stays null and showAd does nothing.
        if (!unityId.isEmpty()) {
            mUnityAdsManager = new UnityAdsManager(this, this, unityId, isProduction);
        }
        FL.d(this.getClass().getSimpleName(), "onCreate end");

    }

    /**
     * Only checks that both manifest values are present and logs an error when either is missing.
     */
    private void initChartBoost() {
        String chartboostID = getValueFromAppMetadata("CHARTBOOST_APP_ID");
        String chartboostSignature = getValueFromAppMetadata("CHARTBOOST_APP_SIGNATURE");
        if (chartboostID == null || chartboostSignature == null) {
            FL.e(LOG_TAG, "Failed to recieve CHARTBOOST_APP_ID or CHARTBOOST_APP_SIGNATURE from manifest");
        }
    }

    /**
     * Shows a bare GLSurfaceView whose renderer reads the GL extensions when its surface is
     * created. WHEN_DIRTY means frames are drawn only on request.
     */
    void DetectGraphicsType(GraphicChooserRenderer.GraphicChooserRendererCB cb) {

        mGLView = new GLSurfaceView(this);
        mGLView.setRenderer(new GraphicChooserRenderer(cb));
        mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        setContentView(mGLView);
    }

    /**
     * The callback runs on the GL thread, so the rest of start-up is posted to mHandler and
     * continues on the main thread.
     */
    private void DownloadData() {
        if (mDownloadDataCalled) {
            return;
        }

        mDownloadDataCalled = true;
        DetectGraphicsType(new GraphicChooserRenderer.GraphicChooserRendererCB() {
            public void launchGraphics(final String glExtensionString) {
                mGLView = null;
                mHandler.post(new Runnable() {
                    public void run() {
                        DownloadData(glExtensionString);
                    }
                });
            }
        });
    }

    /**
     * Stores the extension string for StartGame and gives it to the pack files manager before the
     * resolution check. When setUpAndCheckResolutions returns false, the game is not loaded.
     */
    private void DownloadData(String glExtenionsString) {
        m_glExtensionString = glExtenionsString;
        mPackFilesManager.setUpGLExtensionsString(glExtenionsString);

        if (!mPackFilesManager.setUpAndCheckResolutions(this)) {
            return;
        }

        // The data directory is prepared before LoadGame builds the layout and the game view.
        mPackFilesManager.PrepareDataDirectory();
        LoadGame();
    }

    /**
     * Returns the platform's ANDROID_ID setting for this device and app signing key.
     */
    public String getUDID() {
        return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getIMEI() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return tm.getDeviceId();
    }

    public void EnableScoreLoop() {
        try {
            FL.w("Test", "init ScoreLoop");

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Needs initControlVariables to have run. It adds the GameView to mGameLayout, adds mTextEdit
     * as extra content and clears mBlackBackground. It then makes the view the native caller for
     * SocialConnectMng and keeps the screen on.
     */
    private void StartGame() {
        synchronized (this.m_bCloseApp) {
            if (!this.m_bCloseApp) {
                mGameView = new GameView(this, m_glExtensionString);
                mGameView.setId(R.id.game_view_id);
                mGameView.setFocusable(true);
                mGameView.setFocusableInTouchMode(true);

                mGameView.setTextureCompressionType(mPackFilesManager.getTexturesType());
                mGameLayout.addView(mGameView);
                this.addContentView(mTextEdit, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                mBlackBackground.removeAllViews();

                SocialConnectMng.instance().SetNativeCaller(mGameView);

                if (mGameView == null) {
                    FL.e("test", "xxx: mGameView == null");
                }

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                GetABSegmentIdx();
            }
        }
    }

    /**
     * fPercents is a 0 to 1 fraction; for example, 0.42 sets 42. A bar still at 0 marks the first
     * call, which hides the logo and background and brings the progress view forward. At 100,
     * progress_hide requests a frame when it starts, then hides the view and resets the bar to 0
     * so a later run starts over.
     */
    public void ShowProgressView(float fPercents) {
        final int iProgress = (int) (fPercents * 100);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressViewProgressBar);
        if (progressBar.getProgress() == 0) {
            FL.d(LOG_TAG, "qqq: ShowProgressView null == mProgessView");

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
            FL.d(LOG_TAG, "qqq: ShowProgressView iProgress >= 100");
            Animation progress_hide = AnimationUtils.loadAnimation(this,
                    R.anim.progress_hide);
            progress_hide.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    mGameView.requestRender();
                }

                public void onAnimationEnd(Animation animation) {
                    mProgessView.setVisibility(View.GONE);
                    progressBar.setProgress(0);
                }
            });

            mProgessView.startAnimation(progress_hide);
        }
    }

    /**
     * % keeps the sign of a negative hash, so abs is taken afterwards; for example, a hash of -7
     * gives -7 % 2 = -1, then 1. The result is 0 or 1 and stays the same for an install, because
     * the UUID is stored.
     */
    public int GetABSegmentIdx() {
        return Math.abs(GetUniqueIdHash() % 2);
    }

    public String GetUniqueId() {
        // DeviceUuidFactory returns the UUID stored in preferences, so the id survives restarts.
        DeviceUuidFactory deviceUdid = new DeviceUuidFactory(getApplicationContext());
        UUID udid = deviceUdid.getDeviceUuid();
        return udid.toString();
    }

    public int GetUniqueIdHash() {
        return GetUniqueId().hashCode();
    }

    /**
     * The queue is created empty, so no logos are shown and afterLogos runs immediately.
     */
    private void StartLogos() {
        m_logoResQueue = new LinkedList<Integer>();
        mGameView.afterLogos();
    }

    /**
     * Resets the cycle to state 0, so the next call starts the next logo's fade-in, or calls
     * afterLogos when the queue is empty.
     */
    private void SkipLogo() {
        m_logoFadeState = 0;
        AnimateBackground();
    }

    private int m_logoFadeState = 0;

    /**
     * Cycles through three 1000 ms steps: state 0 fades in the next drawable, state 1 holds full
     * alpha, state 2 fades out. Each step's end starts the next. The chain ends only in state 0
     * with an empty queue; for example, two queued logos take six steps, 6 s, before afterLogos.
     */
    private void AnimateBackground() {
        if (m_logoFadeState == 0 && m_logoResQueue.isEmpty()) {
            mGameView.afterLogos();
            return;
        }

        Animation anim = null;
        if (m_logoFadeState == 0) {
            mLogoLoading.setBackgroundResource(m_logoResQueue.poll());

            anim = new AlphaAnimation(0.0f, 1.0f);

            anim.setDuration(1000);
            m_logoFadeState = 1;
        } else if (m_logoFadeState == 1) {
            anim = new AlphaAnimation(1.0f, 1.0f);

            anim.setDuration(1000);
            m_logoFadeState = 2;
        } else {
            anim = new AlphaAnimation(1.0f, 0.0f);

            anim.setDuration(1000);
            m_logoFadeState = 0;
        }

        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                AnimateBackground();
            }
        });
        mLogoLoading.startAnimation(anim);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The loading screen drawable is picked again, and a hardware keyboard that becomes hidden
        // closes the edit box.
        localizePictures();

        int keyboardState = newConfig.hardKeyboardHidden;
        if (keyboardState == Configuration.HARDKEYBOARDHIDDEN_YES) {
            hideEditText();
        }
    }

    private void localizePictures() {
        mResLoadingScreen = R.drawable.load_game;
    }

    /**
     * Replaces the probe surface with the engine layout. initControlVariables must run before
     * StartGame, which uses mGameLayout, mTextEdit and mBlackBackground.
     */
    private void LoadGame() {
        setContentView(R.layout.engine);
        initControlVariables();

        if (SupportedFeaturesHelper.isGooglePlusSupported()) {
            m_googlePlus.setGameStart(true);
        }
        StartGame();
    }

    @Override
    protected void onRestart() {
        FL.d(LOG_TAG, "qqq: onRestart");
        super.onRestart();

    }

    @Override
    protected void onStart() {
        FL.d(LOG_TAG, "qqq: onStart");

        super.onStart();

        SharedPreferences settings = getSharedPreferences(USER_DETAILS_PREFRENCES_ID, MODE_PRIVATE);
        boolean firstRun = settings.getBoolean(FIRST_RUN_PREFRENCES_VALUE_ID, true);

        if (firstRun) {
            // commit writes at once, so only the very first start sees true.
            settings.edit().putBoolean(FIRST_RUN_PREFRENCES_VALUE_ID, false).commit();

        }

        // mGameView is null until StartGame, so lifecycle calls before that skip it.
        if(mGameView!=null) {
            mGameView.onStart();
        }

        SocialConnectMng.instance().onStart();

        if (mGooglePlayManager != null) {
            mGooglePlayManager.onStart();
        }

        if (SupportedFeaturesHelper.isGooglePlusSupported()) {
            m_googlePlus.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        FL.d(LOG_TAG, "qqq: onResume");
        if (mPushManager != null) {
            mPushManager.clear();
        }
        if (mGameView != null) {
            mGameView.onResume();
        }

        SocialConnectMng.instance().onResume();
        MarketingManager.instance().onResume();

        if (mGooglePlayManager != null) {
            mGooglePlayManager.onResume();
        }

        if (SupportedFeaturesHelper.isGooglePlusSupported()) {
            m_googlePlus.onStart();
        }

        // Any open edit box is closed on every resume.
        hideEditText();
    }

    @Override
    protected void onPause() {
        super.onPause();

        FL.d(LOG_TAG, "qqq: OnPause");

        if (mGameView != null) {
            mGameView.onPause();
        }
        SocialConnectMng.instance().onPause();
        MarketingManager.instance().onPause();

        if (SupportedFeaturesHelper.isGooglePlusSupported()) {
            boolean isSignedIn = m_googlePlus.isSignedIn();

        }
    }

    @Override
    protected void onStop() {
        FL.d(LOG_TAG, "qqq: OnStop");

        // Stops the toast and its repeat timer before the activity stops.
        ToastHide();

        super.onStop();

        if (mGameView != null) {
            mGameView.setKeyboardShowed(false);
            mGameView.onStop();
        }
        SocialConnectMng.instance().onStop();

        if (mGooglePlayManager != null) {
            mGooglePlayManager.onStop();
        }
        if (SupportedFeaturesHelper.isGooglePlusSupported()) {
            m_googlePlus.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        // The deep link scheme is saved synchronously so the next onCreate can restore it.
        // destroyGame comes last because it ends the process.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("deeplinkscheme", MarketingManager.instance().getDeepLinkScheme());
        ed.commit();
        SocialConnectMng.instance().onDestroy();

        MarketingManager.instance().onDestroy();
        super.onDestroy();
        FL.w(LOG_TAG, "qqq: OnDestroy");
        this.destroyGame();
    }

    public void onLowMemory() {
        FL.w(LOG_TAG, "qqq: onLowMemory");
    }

    public void onTrimMemory(int level) {
        FL.w(LOG_TAG, String.format("qqq: onTrimMemory level=%d", level));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        FL.d(LOG_TAG, "qqq: onSaveInstanceState");
        super.onSaveInstanceState(outState);
        SocialConnectMng.instance().onSaveInstanceState(outState);
        if (mGooglePlayManager != null) {
            mGooglePlayManager.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        FL.d(LOG_TAG, "qqq: onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        FL.d(LOG_TAG, "qqq: onWindowFocusChanged hasFocus: " + hasFocus);
        if (mGameView == null) {
            return;
        }

        // Music and audio focus follow window focus: gaining focus resumes music and requests
        // focus, losing it pauses music and abandons focus.
        if (hasFocus) {
            FL.d(LOG_TAG, "qqq: before nativeOnResumeMusic");
            mGameView.nativeOnResumeMusic();
            FL.d(LOG_TAG, "qqq: after nativeOnResumeMusic");
            mAudioFocusHelper.requestFocus();
        } else {
            mGameView.nativeOnPauseMusic();
            mAudioFocusHelper.abandonFocus();
        }

        mGameView.onFocusChanged(hasFocus);
        if (hasFocus) {
            mGameView.enableImmersiveMode();
        }
    }

    /**
     * Posted to mHandler so the confirmation dialog is built on the main thread whatever thread
     * calls this.
     */
    public void terminateGame() {
        mHandler.post(new Runnable() {
            public void run() {
                showMessageAndQuit();
            }
        });
    }

    public void showAlertMessage(final String title, final String button) {
        mHandler.post(new Runnable() {
            public void run() {
                showVersionAlert(title, button);
            }
        });
    }

    public void showMailAlert(final String title, final String body) {
        mHandler.post(new Runnable() {
            public void run() {
                showEmailAlert(title, body);
            }
        });
    }

    /**
     * Disposes and stops the Android billing service first. Native teardown and killProcess run
     * under the m_bCloseApp lock, so they cannot overlap StartGame. killProcess ends the whole
     * process, so nothing after a call to this runs.
     */
    public void destroyGame() {
        if (billingType == BillingType.ANDROID) {
            if (mBillingService != null) {
                mBillingService.dispose();
                mBillingService = null;
            }
            stopService(new Intent(this, BillingService.class));
        }

        synchronized (m_bCloseApp) {
            if (mGameView != null) {
                mGameView.nativeOnDestroy();
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public synchronized BillingService getBillingService() {
        return mBillingService;
    }

    /**
     * The cursor is placed after the new text; text must be non-null.
     */
    public void setEditText(final String text) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mTextEdit.setText(text);
                mTextEdit.setSelection(text.length());
            }
        });
    }

    /**
     * Returns 0 before initControlVariables has created the box.
     */
    public int getEditTextLines() {
        return mTextEdit != null ? mTextEdit.getLineCount() : 0;
    }

    /**
     * Acts only once a keyboard height is known. Game units are scaled by screen size over
     * platform resource size. x is measured from xMin and shifted by half the screen width; y is
     * the box centre, moved up by half the height. The height is at least three times the measured
     * height of "Ajy". For example, with resource width 1024 on a 2048 px screen, width 300 gives
     * 600 px and x - xMin = 100 gives 200 + 1024 = 1224 px.
     */
    public void setEditTextRect(final float x, final float y, final float width, final float height, final float xMin, final float xMax, final float fontSize) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGameView.getKeyboardHeight() != 0) {
                    Display display = getWindowManager().getDefaultDisplay();
                    Point bounds = mGameView.getPackFilesManager().getPlatformResourceSize();
                    float xScale = bounds.x;
                    float yScale = bounds.y;

                    DisplayMetrics screenSizes = new DisplayMetrics();
                    display.getMetrics(screenSizes);
                    int hScreen = mGameView.getScreenHeight();
                    int wScreen = screenSizes.widthPixels;

                    Paint measurePaint = new Paint();
                    Rect textBounds = new Rect();
                    measurePaint.setTypeface(mTextEdit.getTypeface());
                    measurePaint.setTextSize(mTextEdit.getTextSize());
                    String text = mTextEdit.getText().toString();
                    measurePaint.getTextBounds("Ajy", 0, 3, textBounds);

                    int w = Math.round(width * ((float) wScreen / xScale));
                    int h = Math.round(height * ((float) hScreen / yScale));
                    int minHeight = Math.max(3 * textBounds.height(), h);
                    float leftX = (x - xMin) * ((float) wScreen / xScale) + wScreen / 2.0f;
                    float topY = (y * ((float) hScreen / yScale)) - minHeight / 2.0f;
                    mTextEdit.setX(leftX);
                    mTextEdit.setY(topY);
                    mTextEdit.setVisibility(View.VISIBLE);
                    mTextEdit.setMinHeight(minHeight);
                    mTextEdit.setMaxHeight(minHeight);
                    mTextEdit.setWidth(w);
                }
            }
        });

    }

    public void setEditTextColor(int color) {
        mTextEdit.setTextColor(color);
    }

    /**
     * 0 centres the text, -1 right-aligns it, and any other value leaves the default placement.
     */
    public void setAligment(int alignment) {
        if (alignment == 0) {
            mTextEdit.setGravity(Gravity.CENTER_HORIZONTAL);
        } else if (alignment == -1) {
            mTextEdit.setGravity(Gravity.RIGHT);
        } else {
            mTextEdit.setGravity(Gravity.NO_GRAVITY);
        }
    }

    /**
     * Changes reach the game only while the box is visible, so text set on a hidden box is not
     * sent back.
     */
    public void afterTextChanged(Editable s) {
        if (mTextEdit.getVisibility() == View.VISIBLE) {
            mGameView.OnEditTextChanged(s.toString());
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The keyboard type is stored before the message is sent, so the handler reads the new value.
     */
    public void showEditText(String pKind) {
        mKeyboardType = pKind;
        mViewCommandHandler.sendEmptyMessage(EDIT_SHOW);
    }

    public void hideEditText() {
        mViewCommandHandler.sendEmptyMessage(EDIT_HIDE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys move STREAM_MUSIC one step and show the system volume UI; for example, index
        // 5 with volume down becomes 4. The game never sees these keys.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            int extVolume = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? -1 : 1;
            AudioManager audio = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            int volumeIndex = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, volumeIndex + extVolume, AudioManager.FLAG_SHOW_UI);

            return true;
        }

        // Other keys go to native code only while the window has focus. Without a game view or
        // focus, back finishes the activity. Every key is reported as consumed.
        if ((mGameView != null) && (hasWindowFocus())) {
            mGameView.nativeOnKeyEvent(event.getAction(), event.getKeyCode(), event.getUnicodeChar());
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }

        // Key-up events go to native code the same way. Without a game view or focus, back opens
        // the quit confirmation.
        if ((mGameView != null) && (hasWindowFocus())) {
            mGameView.nativeOnKeyEvent(event.getAction(), event.getKeyCode(), event.getUnicodeChar());
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            showMessageAndQuit();
        }

        return true;
    }

    public void showNewsSubscriber() {
        mViewCommandHandler.sendEmptyMessage(SUBSCRIBER_SHOW);
    }

    /**
     * True shows the rating dialog through the handler; false opens the rate page directly.
     */
    public void showRateMyApp(boolean showDialog) {
        if (showDialog) {
            mViewCommandHandler.sendEmptyMessage(RATE_SHOW);
        } else {
            showBrowser(URL_RATE_ME);
        }

    }

    /**
     * Yes reports 0 and opens the rate page, No reports 1, and Later reports 2; back also reports
     * 2. The key listener consumes every key, so only the buttons and back close the dialog.
     * Button heights are set after show because getButton returns buttons only once the dialog is
     * built.
     */
    public void createRateMyApp() {
        AlertDialog alertDialog = new AlertDialog.Builder(getThemeContext()).create();

        Context ctx = getApplicationContext();

        alertDialog.setTitle(ctx.getString(R.string.rate_me_title));
        if (this.IsAmazonVersion()) {
            alertDialog.setMessage(ctx.getString(R.string.rate_me_text_amazon_store));
        } else {
            alertDialog.setMessage(ctx.getString(R.string.rate_me_text_google_play));
        }

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getString(R.string.rate_me_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mGameView.nativeOnRated(0);
                dialog.dismiss();
                showBrowser(URL_RATE_ME);
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, ctx.getString(R.string.rate_me_later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mGameView.nativeOnRated(2);
                dialog.dismiss();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, ctx.getString(R.string.rate_me_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mGameView.nativeOnRated(1);
                dialog.dismiss();
            }
        });

        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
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

        // Setting the custom button size We needed this behavior because we use
        // standard classes for displying the dialog
        alertDialog.getButton(AlertDialog.BUTTON1).setHeight(200);
        alertDialog.getButton(AlertDialog.BUTTON2).setHeight(200);
        alertDialog.getButton(AlertDialog.BUTTON3).setHeight(200);
    }

    public void showAlert(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public void unlockAchievement(String mID) {
        if (mGooglePlayManager != null) {
            mGooglePlayManager.unlockAchievement(mID);
        }
    }

    public void showAchievement() {
        if (mGooglePlayManager != null) {
            mGooglePlayManager.showAchievements();
        }
    }

    /**
     * Returns the language's name in that language with only its first letter upper case; for
     * example, "de" gives "Deutsch". An empty display name makes substring throw.
     */
    public String getLocaleName(String locale) {
        Locale loc = new Locale(locale);

        String name = loc.getDisplayName(loc);

        name = name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();

        return name;
    }

    /**
     * Needs mGameView; returns an empty array when the assets "Files" folder cannot be listed.
     */
    public String[] getListOfAssetFiles() {
        String[] list;
        try {
            list = mGameView.getContext().getAssets().list("Files");
        } catch (IOException e) {
            e.printStackTrace();
            list = new String[0];
        }
        return list;
    }

    public void showBrowser(String strUrl, int type) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(strUrl));
        startActivity(i);
    }

    /**
     * A string without "://" gets the http scheme added. When no app can open the link, the error
     * is only printed.
     */
    public void showBrowser(String strUrl) {
        FL.v("Test", "strUrl = " + strUrl);
        try {
            if (!strUrl.contains("://")) {
                strUrl = "http://" + strUrl;
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(strUrl));
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Types other than URL_MORE_GAMES and URL_RATE_ME leave strUrl null and open nothing.
     */
    public void showBrowser(int type) {
        String strUrl = null;
        switch (type) {
            case URL_MORE_GAMES:
                if (IsAmazonVersion()) {
                    strUrl = "http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName().toLowerCase() + "&showAll=1";
                } else {
                    strUrl = "market://search?q=examplegames";
                }

                break;
            case URL_RATE_ME:
                strUrl = GetRateUrl();
                break;

        }
        if (strUrl != null) {
            showBrowser(strUrl);
        }
    }

    /**
     * Uses the lower-cased package name; IsAmazonVersion decides which store page is built.
     */
    private String GetRateUrl() {
        if (IsAmazonVersion()) {
            return "http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName().toLowerCase();
        } else {
            return "market://details?id=" + getPackageName().toLowerCase();
        }
    }

    /**
     * Runs on the UI thread and starts only the service for the chosen type. For ANDROID,
     * restoreTransactions is requested right after startSetup. NONE marks billing unsupported.
     * Failures are printed and leave billingType as already set.
     */
    public void enableInAppPurchases() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    billingType = getBillingType();
                    if (billingType == BillingType.FORTUMO) {
                        supportedBilling = true;
                    } else if (billingType == BillingType.ANDROID) {
                        mBillingService = new BillingService(
                                MainActivity.this.getBaseContext(), MainActivity.this);
                        mBillingService.enableDebugLogging(true);

                        FL.d("qqq", "Starting setup.");
                        mBillingService.startSetup();
                        restorePurchaseAndroid();
                    } else if (billingType == BillingType.AMAZON) {
                        restorePurchaseAmazon();
                    } else if (billingType == BillingType.FLEXION) {
                        startFlexionBillingService();
                    } else {
                        supportedBilling = false;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    /**
     * Always reports true once the flow is launched; results arrive through BillingService.
     */
    private boolean requestPurchaseAndroid(String productCode) {
        mBillingService.launchPurchaseFlow(this, productCode);
        return true;

    }

    private boolean requestPurchaseAmazon(String productCode) {
        return true;
    }

    // Flexion channel: one FlexionBillingService at a time. Each new service gets a new
    // generation, so callbacks of a disposed one are recognised and ignored.
    private FlexionBillingService mFlexionBillingService = null;
    private int mFlexionServiceGeneration = 0;
    /**
     * True while a purchase flow of the current service is open. A second purchase is refused
     * until onPurchaseFlowFinished with the current generation clears it.
     */
    private boolean mFlexionPurchaseInFlow = false;
    /**
     * Set by processPendingFlexionTasks; until then purchases are queued. Both flags reset
     * whenever a new service starts.
     */
    private boolean mFlexionProductsReady = false;
    /**
     * Guarded by its own lock; GetProductIds returns a copy, so readers never see a half-replaced
     * list.
     */
    private final List<String> mProductIds = new ArrayList<>();
    private final Queue<Runnable> mPendingFlexionTasks = new LinkedList<>();
    /**
     * Read from the manifest by readChannel when the application starts, and static so that
     * start-up code can check it before any activity exists.
     */
    private static String sm_channel = null;
    private static boolean sm_flexionStartupFlowStarted = false;

    /**
     * The channel comes from the manifest meta-data CHANNEL ("flexion" for the Flexion build),
     * read by GameApp when the process starts.
     */
    public static boolean IS_FLEXION_CHANNEL() {
        return "flexion".equalsIgnoreCase(sm_channel);
    }

    static void readChannel(Context context) {
        Bundle metaData = GetAppMetadata(context);
        // Null when the manifest has no meta-data or no CHANNEL entry, so IS_FLEXION_CHANNEL is
        // false.
        sm_channel = metaData != null ? metaData.getString("CHANNEL") : null;
    }

    public boolean isGoogleServiceDisable() {
        // True on the Flexion channel without asking Play services, otherwise whenever Play
        // services report anything other than SUCCESS.
        return IS_FLEXION_CHANNEL() || GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS;
    }

    public GameView GetGameView() {
        return mGameView;
    }

    /**
     * Replaces the whole id list. If the Flexion service was waiting for ids, its product query
     * runs again on the UI thread.
     */
    public void SetProductIds(String[] productIds) {
        synchronized (mProductIds) {
            mProductIds.clear();
            mProductIds.addAll(Arrays.asList(productIds));
        }
        runOnUiThread(new Runnable() {
            public void run() {
                if (mFlexionBillingService != null && mFlexionBillingService.isProductQueryPending()) {
                    mFlexionBillingService.QueryProductDetails();
                }
            }
        });
    }

    public Collection<String> GetProductIds() {
        synchronized (mProductIds) {
            return new ArrayList<>(mProductIds);
        }
    }

    public void queryFlexionProductDetails() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mFlexionBillingService != null) {
                    mFlexionBillingService.QueryProductDetails();
                }
            }
        });
    }

    public int getFlexionServiceGeneration() {
        return mFlexionServiceGeneration;
    }

    /**
     * Disposes any previous service and increments the generation, so callbacks carrying the old
     * number are ignored. It then clears both flags and starts setup. For example, a timeout moves
     * generation 1 to 2, and a late finish for 1 no longer clears mFlexionPurchaseInFlow. Queued
     * purchases stay queued for the new service.
     */
    private void startFlexionBillingService() {
        if (mFlexionBillingService != null) {
            mFlexionBillingService.dispose();
        }
        mFlexionServiceGeneration++;
        mFlexionPurchaseInFlow = false;
        mFlexionProductsReady = false;
        mFlexionBillingService = new FlexionBillingService(getApplicationContext(), this, mFlexionServiceGeneration);
        mFlexionBillingService.enableDebugLogging(true);
        mFlexionBillingService.startSetup();
    }

    public void onBillingServiceReadyTimeout() {
        FL.w(LOG_TAG, "Flexion billing service not ready, starting a new one");
        startFlexionBillingService();
    }

    /**
     * Only the current service's finish clears the flag; finishes from disposed services are
     * ignored.
     */
    public void onPurchaseFlowFinished(int generation) {
        if (generation == mFlexionServiceGeneration) {
            mFlexionPurchaseInFlow = false;
        }
    }

    /**
     * Purchases asked for before the product details arrived wait here.
     */
    public void processPendingFlexionTasks() {
        // Sets the ready flag, then drains the queue under its lock. Each task re-enters
        // requestPurchaseFlexion, which now passes the ready check. Once one task launches a flow,
        // later tasks are refused, and each refusal is reported to native code.
        synchronized (mPendingFlexionTasks) {
            mFlexionProductsReady = true;
            while (!mPendingFlexionTasks.isEmpty()) {
                mPendingFlexionTasks.poll().run();
            }
        }
    }

    /**
     * Returns false without a service. Before products are ready, the request is queued and true
     * is returned; the queued task reports its own refusal, since no caller is left to read its
     * result. After that, an open flow refuses the request, otherwise the flag takes
     * launchPurchaseFlow's result.
     */
    private boolean requestPurchaseFlexion(final String productCode) {
        if (mFlexionBillingService == null) {
            return false;
        }
        synchronized (mPendingFlexionTasks) {
            if (!mFlexionProductsReady) {
                mPendingFlexionTasks.add(new Runnable() {
                    public void run() {
                        if (!requestPurchaseFlexion(productCode)) {
                            BillingService.nativeOnProductError("purchase of " + productCode + " refused", false);
                            BillingService.nativeOnProductRestored("", 0);
                        }
                    }
                });
                return true;
            }
        }
        if (mFlexionPurchaseInFlow) {
            FL.w(LOG_TAG, "Flexion purchase flow already running, " + productCode + " refused");
            return false;
        }
        mFlexionPurchaseInFlow = mFlexionBillingService.launchPurchaseFlow(productCode);
        return mFlexionPurchaseInFlow;
    }

    /**
     * JSONObject.put with a null value removes the key, so null arguments are left out of the
     * event. The current service generation is added to every event.
     */
    public void SendFlexionBIEvent(String eventType, String eventName, String eventStatus, int status,
                                   String errorMessage, String productId, String transactionId, String flxMethod) {
        try {
            JSONObject data = new JSONObject();
            data.put("event_name", eventName);
            data.put("event_status", eventStatus);
            data.put("status", status);
            data.put("error_message", errorMessage);
            data.put("product_id", productId);
            data.put("transaction_id", transactionId);
            data.put("flx_method", flxMethod);
            data.put("service_generation", mFlexionServiceGeneration);
            MarketingManager.instance().sendCustomBIEventJson(eventType, data);
        } catch (JSONException e) {
            FL.e(LOG_TAG, e);
        }
    }

    /**
     * FORTUMO, NONE and unset types return false, as does any exception.
     */
    public boolean requestPurchase(final String productCode) {
        try {
            boolean result = false;
            if (billingType == BillingType.ANDROID) {
                result = requestPurchaseAndroid(productCode);
            } else if (billingType == BillingType.AMAZON) {
                result = requestPurchaseAmazon(productCode);
            } else if (billingType == BillingType.FLEXION) {
                result = requestPurchaseFlexion(productCode);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Flexion restore needs a running service; without one the result stays false.
     */
    public boolean restorePurchase() {
        try {
            boolean result = false;
            if (billingType == BillingType.ANDROID) {
                FL.w("Test", "RestorePurchase1111");
                result = restorePurchaseAndroid();
            } else if (billingType == BillingType.AMAZON) {
                result = restorePurchaseAmazon();
            } else if (billingType == BillingType.FLEXION && mFlexionBillingService != null) {
                mFlexionBillingService.restoreTransactions();
                result = true;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    private boolean RestorePurchaseFortumo(boolean showDialog) {
        return true;
    }

    /**
     * When billing is unsupported, the alert text goes into the fields and an empty ALERT_SHOW
     * message makes the handler show them.
     */
    private boolean restorePurchaseAndroid() {
	    if(!supportedBilling){
		    mMessageTitle = getResources().getString(R.string.billing_not_supported_title);
		    mMessage = getResources().getString(R.string.billing_not_supported_message);
		    mViewCommandHandler.sendEmptyMessage(ALERT_SHOW);
		    FL.v("Test", "RestorePurchaseAndroid return false");
		    return false;
	    }
		
		/* starts the restoring transaction thread */
	    mBillingService.restoreTransactions();
		FL.v("Test", "RestorePurchaseAndroid return true");
	    return true;
    }

    /**
     * Checks only the supported flag; the log text is the same as the Android path.
     */
    private boolean restorePurchaseAmazon() {

        if (!supportedBilling) {
            mMessageTitle = getResources().getString(R.string.billing_not_supported_title);
            mMessage = getResources().getString(R.string.billing_not_supported_message);
            mViewCommandHandler.sendEmptyMessage(ALERT_SHOW);
            FL.v("Test", "RestorePurchaseAndroid return false");
            return false;
        }

        FL.v("Test", "RestorePurchaseAndroid return true");

        return true;
    }

    /**
     * The MIME type comes from the file extension. FLAG_ACTIVITY_NEW_TASK lets a context that is
     * not an activity start the viewer.
     */
    public void InstallExternalApk(Context context, File strApkPath) {
        FL.d("Test", "xxx: begin InstallExternalApk, strApkPath = " + strApkPath.getAbsolutePath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(strApkPath).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        intent.setDataAndType(Uri.fromFile(strApkPath), mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        FL.w("Test", "xxx: end InstallExternalApk");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FL.d("test", "xxx: onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the settings screen opened after a denial shows the permission dialog
        // again. The flag is cleared so later results do not trigger it.
        if (mCheckPermissions) {
            showPermissionsAlert();
            mCheckPermissions = false;
        }

        SocialConnectMng.instance().onActivityResult(requestCode, resultCode, data);

        if (mGooglePlayManager != null) {
            mGooglePlayManager.onActivityResult(requestCode, resultCode, data);
        }

        if (m_googlePlus != null) {
            m_googlePlus.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    public boolean IsAmazonVersion() {
        return SupportedFeaturesHelper.isAmazonVersion();
    }

    public void openSendMessageWindow(String message, String subject) {
        try {
            Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
            sendEmailIntent.setType("text/plain");
            sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendEmailIntent.putExtra(Intent.EXTRA_TEXT, message + "\n" + GetRateUrl());
            startActivity(Intent.createChooser(sendEmailIntent, "Email:"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call builds a new CustomToast and replaces the reference, so ToastHide reaches only the
     * latest one. waitTime is in seconds and CustomToast raises it to at least 2.
     */
    @SuppressLint("ShowToast")
    public void toastNotification(final String message, final float waitTime, final int alignment) {
        runOnUiThread(new Runnable() {
            public void run() {
                toast = CustomToast.makeToast(getApplicationContext(), message, waitTime);
                toast.setGravity(alignment, 0, 0);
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

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is set, checked, then replaced with an empty one, so later getIntent
        // calls do not see it again.
        setIntent(intent);
        checkMessage(intent);
        setIntent(new Intent());
    }

    private void checkMessage(Intent intent) {

    }

    private void showMessageToast(String message) {
        FL.d("test", "xxx: message recieved: " + message);
    }

    /**
     * API 21 to 22 use the V21 AppCompat light theme, API 23 the V23 one, API 24 and later the V7
     * one, and older versions the platform light theme without a title bar.
     */
    private ContextThemeWrapper getThemeContext() {
        final ContextThemeWrapper alertThemeContext;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            alertThemeContext = new ContextThemeWrapper(this, R.style.Base_V21_Theme_AppCompat_Light);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            alertThemeContext = new ContextThemeWrapper(this, R.style.Base_V23_Theme_AppCompat_Light);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            alertThemeContext = new ContextThemeWrapper(this, R.style.Base_V7_Theme_AppCompat_Light);
        } else {
            alertThemeContext = new ContextThemeWrapper(this, android.R.style.Theme_Light_NoTitleBar);
        }
        return alertThemeContext;
    }

    /**
     * Static, so it stays true across activity instances. It is true from showVersionAlert until
     * the button is pressed or back is released; isShowAlertMessage reports it.
     */
    static boolean isVersionAlertShow;

    /**
     * The title is shown as the message. The button opens the store page for the package name as
     * is, without the lower-casing GetRateUrl applies. A BadTokenException when the window is gone
     * is logged.
     */
    public void showVersionAlert(String title, String button) {
        isVersionAlertShow = true;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getThemeContext());

            builder.setMessage(title)
                    .setCancelable(false)
                    .setPositiveButton(button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            isVersionAlertShow = false;
                            String strRate = "market://details?id=";
                            if (IsAmazonVersion()) {
                                strRate = "http://www.amazon.com/gp/mas/dl/android?p=";
                            }
                            strRate += getPackageName();
                            showBrowser(strRate, 0);
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                isVersionAlertShow = false;
                                return true;
                            }
                            return false;
                        }
                    });
            AlertDialog alert = builder.create();
            alert.setIcon(R.drawable.icon);
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        } catch (android.view.WindowManager.BadTokenException exc) {
            FL.e(LOG_TAG, "Get BadExeptionException " + exc.getLocalizedMessage());
        }
    }

    /**
     * AlertDialog buttons dismiss the dialog on their own, so the empty OK handler still closes
     * it; back on key-up also dismisses.
     */
    public void showEmailAlert(String header, String body) {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(getThemeContext());

            builder.setTitle(header).setMessage(body)
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                dialog.dismiss();
                                return true;
                            }
                            return false;
                        }
                    });
            AlertDialog alert = builder.create();
            alert.setIcon(R.drawable.icon);
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        } catch (android.view.WindowManager.BadTokenException exc) {
            FL.e(LOG_TAG, "Get BadExeptionException " + exc.getLocalizedMessage());
        }
    }

    public boolean isShowAlertMessage() {
        return isVersionAlertShow;
    }

    /**
     * Yes calls onStop directly, finishes the activity, then destroyGame ends the process. No and
     * back only cancel the dialog.
     */
    public void showMessageAndQuit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getThemeContext());

        builder.setMessage(getString(R.string.confirm_message))
                .setCancelable(false)
                .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.onStop();
                        MainActivity.this.finish();
                        destroyGame();
                    }
                })
                .setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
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
     * Null when the package lookup fails; metaData itself is null when the manifest declares none.
     */
    public static Bundle GetAppMetadata(Context context) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            FL.e(LOG_TAG, "NameNotFoundException: " + e.getMessage());
            return null;
        }
        return appInfo.metaData;
    }

    /**
     * toString makes non-string values come back as text; for example, an integer 3 gives "3".
     * Returns null when the key or meta-data is missing.
     */
    public String getValueFromAppMetadata(String key) {
        Bundle bundle = GetAppMetadata(this);
        if (bundle == null) {
            return null;
        }
        Object result = bundle.get(key);

        String str = null;
        if (result != null) {
            str = result.toString();
        }
        return str;
    }

    public static void setupOrientationForActivity(Activity act) {
        if (!SupportedFeaturesHelper.isAutorotateSupported()) {
        }
    }

    /**
     * Looks up the layout views and builds the edit box with its key handling, line limits and
     * space filter. It leaves the logo layer on top. Needs the engine layout to be set, because
     * the views are looked up by id.
     */
    @SuppressLint("NewApi")
    private void initControlVariables() {
        mProgessView = findViewById(R.id.progress_view_id);

        mLogoLoading = (ViewGroup) findViewById(R.id.LogoLayoutInMain);
        // Hidding the navigation panel for all kind of devices only for kitkat
        // and above
        if (mLogoLoading != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            mLogoLoading.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            // Hide status bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            // Hide navigation bar
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            // Set the content to appear under the system
                            // bars so that the content doesn't resize when
                            // the system bars are hidden and then shown.
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    );
        }

        mProgressBar = (ProgressBar) findViewById(R.id.LogoProgressBarInMain);

        mGameLayout = (ViewGroup) findViewById(R.id.GameLayout);
        mGameLayout.setEnabled(false);

        mTextEdit = new EditText(this) {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                // To handle back button
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    mGameView.nativeOnKeyBoardHide();
                    mGameView.hideEditText();
                    return true;
                }
                return super.onKeyPreIme(keyCode, event);
            }

            @Override
            public boolean onKeyUp(int keyCode, KeyEvent event) {
                // In single-line mode Enter ends editing rather than inserting a line.
                if (!m_multilining && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    mGameView.nativeOnKeyBoardHide();
                    mGameView.hideEditText();
                    return true;
                }
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String text = mTextEdit.getText().toString();

                    // A limit of -1 keeps trailing empty parts, so a final newline counts as a
                    // line. For example, with a maximum of 2, "a\nb\n" splits into 3 parts and is
                    // cut at the last newline to "a\nb".
                    if (text.split("\\n", -1).length > m_maxLines) {
                        text = text.substring(0, text.lastIndexOf("\n"));
                        // Clearing and then appending leaves the cursor at the end of the text.
                        mTextEdit.setText("");
                        mTextEdit.append(text);
                    }
                }
                return super.onKeyUp(keyCode, event);
            }
        };

        mTextEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Drops the last character while the visual line count is over the limit. setText
                // and append fire this listener again, so it repeats until the text fits.
                if (mTextEdit.getLineCount() > m_maxLines) {

                    String text = mTextEdit.getText().toString();
                    text = text.substring(0, (text.length() - 1));
                    mTextEdit.setText("");
                    mTextEdit.append(text);
                }
            }
        });

        mTextEdit.setTypeface(Typeface.SANS_SERIF);
        mTextEdit.setX(0);
        mTextEdit.setY(0);
        mTextEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        mTextEdit.setVisibility(View.GONE);
        mTextEdit.addTextChangedListener(this);
        mTextEdit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTextEdit.setBackgroundColor(Color.TRANSPARENT);
        // Only the left padding is cleared, so text starts at the box's left edge.
        mTextEdit.setPadding(0, mTextEdit.getPaddingTop(), mTextEdit.getPaddingRight(), mTextEdit.getPaddingBottom());
        // This method runs on the UI thread, where runOnUiThread runs the task at once, so the
        // filter is installed before the method returns.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {


                final InputFilter[] currentFilters = mTextEdit.getFilters();
                ArrayList<InputFilter> filters = new ArrayList<InputFilter>();
                for (InputFilter f : currentFilters) {
                    filters.add(f);
                }
                InputFilter filterSpace = new InputFilter() {

                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                        // True for a single space and for an empty source. When spaces are
                        // disallowed, returning "" drops the input, while null keeps it. Pasted
                        // text that mixes spaces with other characters passes unchanged.
                        if (source != null && " ".contains("" + source)) {
                            if (!mWhiteSpace)
                                return "";
                        }
                        return null;
                    }
                };
                filters.add(filterSpace);

                mTextEdit.setFilters(filters.toArray(new InputFilter[filters.size()]));
            }
        });

        mProgessView.setVisibility(View.INVISIBLE);
        mBlackBackground = (ViewGroup) findViewById(R.id.BlackBackground);

        // All three layers are made visible, then the logo layer is brought to the front to cover
        // the others.
        showAllLayoutElements();
        mLogoLoading.bringToFront();
    }

    /**
     * A touch down on the logo layer skips the current logo.
     */
    private void setupLogoSplashes() {
        mLogoLoading.setOnTouchListener(new View.OnTouchListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.FROYO)
            public boolean onTouch(View v, MotionEvent evt) {
                if (evt.getAction() == MotionEvent.ACTION_DOWN) {
                    SkipLogo();
                    return true;
                } else {
                    return false;
                }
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
     * Brings the game layout to the front and hides the loading background and logo layers.
     */
    public void showGameLayout() {
        FL.w("test", "showGameLayout");
        mGameLayout.setVisibility(View.VISIBLE);
        mGameLayout.bringToFront();
        mBlackBackground.setVisibility(View.GONE);
        mLogoLoading.setVisibility(View.GONE);
    }

    public boolean isGameViewShown() {
        return mGameLayout.isShown();
    }

    public void showLogoLoading() {
        mBlackBackground.setVisibility(View.GONE);
        mGameLayout.setVisibility(View.GONE);
        mLogoLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the loading picture and progress bar over the game layout while the native side is
     * initialised and StopLogos has not set mStopAnim; otherwise the game is shown directly.
     */
    public void launchLoadingScreen() {
        if (!mStopAnim && mGameView.isNativeInited()) {
            FL.w("Test", "launchLoadingScreen");
            mGameLayout.setVisibility(View.VISIBLE);
            mBlackBackground.setVisibility(View.VISIBLE);
            mBlackBackground.setBackgroundResource(mResLoadingScreen);
            mBlackBackground.bringToFront();
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            showGameLayout();
        }
    }

    public void setProgressValue(double aProgress) {
        // The fraction becomes a percent; for example, 0.5 gives 50. Updates are ignored while the
        // loading background is not shown.
        final int pos = (int) (aProgress * 100);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mBlackBackground.isShown()) {
                    return;
                }
                mProgressBar.setProgress(pos);
            }
        });
    }

    private boolean mStopAnim = false;

    /**
     * If the loading background is visible, the game layout replaces it now. Otherwise mStopAnim
     * makes a later launchLoadingScreen go straight to the game.
     */
    public void StopLogos(final boolean bCloseApp) {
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

    public PackFilesManager GetPackFilesManager() {
        return mPackFilesManager;
    }

    public String GetAppVersion() {
        String version = "";
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pInfo.versionName != null) {
                version = pInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;

    }

    public String GetAppVersionCode() {
        String versionCode = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns an empty string while the pack manager has not been created yet.
     */
    public String GetDeviceUpdatableResourcesFolder() {
        return mPackFilesManager != null ? mPackFilesManager.getDataSDFolderForUpdatableResources() : "";
    }

    /**
     * False for a missing, empty or "0" EXPANSION_VERSION_CODE_PATCH value.
     */
    public boolean HasExpansionPatch() {
        String strValue = getValueFromAppMetadata("EXPANSION_VERSION_CODE_PATCH");
        return strValue != null && strValue.length() != 0 && !strValue.equals("0");
    }

    /**
     * Returns the first Google account name, or an empty string if there is none.
     */
    public String GoogleUsername() {
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : "";
    }

    /**
     * Returns an empty string when reading the referrer is disabled.
     */
    public String MarketReferrer() {
        String result = "";
        if (SupportedFeaturesHelper.isGettingReferrerEnabled()) {
            result = ReferralReceiver.Referrer(getApplicationContext());
        }
        return result;
    }

    /**
     * Synchronized on the activity, so lookups from several threads reach the pack files manager
     * one at a time.
     */
    public AssetsFileDescriptorData getAssetsFileDescriptorData(String fileName) {
        synchronized (this) {
            return mPackFilesManager.getAssetsFileDescriptorData(fileName);
        }
    }

    /**
     * Uses the SIM country first and falls back to the network country when the SIM gives none;
     * returns an empty string without telephony.
     */
    public String countryIsoCode() {
        String countryCode = "";
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            String simCountryCode = tm.getSimCountryIso();
            if (simCountryCode == null || simCountryCode.length() == 0)
                countryCode = tm.getNetworkCountryIso();
            else
                countryCode = simCountryCode;
        }
        return countryCode;
    }

    public String actualLanguage() {
        return mPackFilesManager.getActualLanguage();
    }

    /**
     * Only the Wi-Fi network's availability and CONNECTED state decide the result.
     */
    public boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isWfiConnected = false;

        if (null != connManager) {
            NetworkInfo wifiNetworkInfo = connManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            NetworkInfo ethernetNetworkInfo = connManager
                    .getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

            if (wifiNetworkInfo != null && wifiNetworkInfo.isAvailable()
                    && wifiNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                isWfiConnected = true;
            }
        }

        return isWfiConnected;
    }

    /**
     * True when either the mobile or the Wi-Fi network is in the CONNECTED state.
     */
    public boolean IsInternet() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return /*mob. Internet*/(mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)
                || /*wifi*/(wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED);
    }

    /**
     * Returns the configured properties followed by the app version and a texture compression
     * name, or null when either resource array is missing. texturesType counts from 1; for
     * example, type 2 with a three-name array picks the second name, while types past the array's
     * end keep "pvr".
     */
    public String[] downloadManagerProperties() {
        //Get default configuration properties
        int propIdfromArray = getResources().getIdentifier("downloadable_resources_properties", "array", getPackageName());
        int texCompArray = getResources().getIdentifier("texture_compression_types", "array", getPackageName());

        if ((0 == propIdfromArray) || (0 == texCompArray)) {
            return null;
        }

        String[] properties = getResources().getStringArray(propIdfromArray);
        List<String> lstProp = new ArrayList<String>(Arrays.asList(properties));

        lstProp.add(GetAppVersion());

        int texturesType = mPackFilesManager.getTexturesType();
        String[] strArrayTexType = getResources().getStringArray(texCompArray);

        String strTexCompType = "pvr";
        if (texturesType <= strArrayTexType.length) {
            strTexCompType = strArrayTexType[texturesType - 1];
        }

        lstProp.add(strTexCompType);

        return lstProp.toArray(new String[lstProp.size()]);
    }

    public GooglePlusSC GetGooglePlusSC() {
        return m_googlePlus;
    }

    /**
     * Looks in <files dir>/<app_name>/user/Friday's games/ and appends the name of each
     * subdirectory found there to the path; with one subdirectory d, the file is taken from that
     * folder's d. The file is copied to <app_name>_wallpapers on external storage, announced to
     * the media scanner, and then deleted from its source.
     */
    public void SetWallPaper(String fileName) {
        File rootDir = this.getFilesDir();
        if (rootDir == null) {
            FL.e("GameView", "Can't getFilesDir(), maybe SD Card problem");
        }
        String strRootDir = rootDir.getPath();
        String pathName = new String(new StringBuilder(strRootDir).append("/"));

        pathName = new String(new StringBuilder(pathName).append(getResources().getString(R.string.app_name)));
        String userDir = new String(new StringBuilder(pathName).append("/user/Friday's games"));
        pathName = new String(new StringBuilder(pathName).append("/user/Friday's games/"));
        File file = new File(userDir);

        File[] contents = file.listFiles();

        for (int i = 0; i < contents.length; i++) {
            if (contents[i].isDirectory()) {
                pathName += contents[i].getName();
            }
        }

        File wallfile = new File(pathName, fileName);
        if (wallfile.exists()) {
            try {
                String strRootFolder = getResources().getString(R.string.app_name);

                File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/" + strRootFolder + "_wallpapers");
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                InputStream is = new FileInputStream(wallfile);
                OutputStream os = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/" + strRootFolder + "_wallpapers/" + fileName);
                byte[] buff = new byte[1024];
                int length;
                try {
                    while ((length = is.read(buff)) != -1) {
                        os.write(buff, 0, length);
                    }
                    is.close();
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

                Uri contentUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/" + strRootFolder + "_wallpapers/" + fileName));
                mediaScanIntent.setData(contentUri);
                this.sendBroadcast(mediaScanIntent);

                wallfile.delete();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Finds the file the same way as SetWallPaper, copies it to the external Music folder,
     * announces it to the media scanner and deletes the source.
     */
    public void SaveMusic(String p_FileName) {
        File rootDir = this.getFilesDir();
        if (rootDir == null) {
            FL.e("GameView", "Can't getFilesDir(), maybe SD Card problem");
        }
        String strRootDir = rootDir.getPath();
        String pathName = new String(new StringBuilder(strRootDir).append("/"));

        pathName = new String(new StringBuilder(pathName).append(getResources().getString(R.string.app_name)));
        String userDir = new String(new StringBuilder(pathName).append("/user/Friday's games"));
        pathName = new String(new StringBuilder(pathName).append("/user/Friday's games/"));
        File file = new File(userDir);

        File[] contents = file.listFiles();

        for (int i = 0; i < contents.length; i++) {
            if (contents[i].isDirectory()) {
                pathName += contents[i].getName();
            }
        }

        File wallfile = new File(pathName, p_FileName);
        if (wallfile.exists()) {
            try {
                String strRootFolder = getResources().getString(R.string.app_name);

                File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/Music/");
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                InputStream is = new FileInputStream(wallfile);
                OutputStream os = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/Music/" + p_FileName);
                byte[] buff = new byte[1024];
                int length;
                try {
                    while ((length = is.read(buff)) != -1) {
                        os.write(buff, 0, length);
                    }
                    is.close();
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

                Uri contentUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/Music/" + p_FileName));
                mediaScanIntent.setData(contentUri);
                this.sendBroadcast(mediaScanIntent);

                wallfile.delete();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Opens the URL before touching the old file, then rewrites the document line by line using
     * the platform line separator. Any network or file error is thrown to the caller.
     */
    private void LoadXMLFromHTTP(String url, String fileName) throws Exception {
        URL u = new URL(url);
        BufferedReader br = new BufferedReader(new InputStreamReader(u.openStream()));
        FL.v("Ads", "fileName " + fileName);
        File checkXMLFile = new File(fileName);
        if (checkXMLFile.exists()) {
            FL.v("Ads", "Delete file " + checkXMLFile.getName());
            checkXMLFile.delete();
        }
        PrintWriter writer = new PrintWriter(fileName);
        String line;
        while ((line = br.readLine()) != null) {
            writer.println(line);
        }
        writer.close();
        br.close();
    }

    /**
     * Returns null when the application object is not a GameApp, since the failed cast is caught
     * and logged.
     */
    public GameApp getApp() {
        Application app = null;
        GameApp try_app = null;
        try {
            app = getApplication();
            try_app = (GameApp) app;
            app = try_app;
        } catch (Exception ex) {
            if (null != app)
                FL.e(LOG_TAG, "getApp Exception: application class: " + app.getClass().getName());
            else
                FL.e(LOG_TAG, "getApp Exception: application object is null");
            app = null;
        }


        return (GameApp) app;
    }


    /**
     * For example, at density 2.0, 100 px is 50 dp and 50 dp is 100 px.
     */
    public float dpFromPx(float px) {

        return px / this.getResources().getDisplayMetrics().density;
    }

    public float pxFromDp(float dp) {
        return dp * this.getResources().getDisplayMetrics().density;
    }

    public PushManager getPushManager() {
        return mPushManager;
    }

    public GooglePlayManager GetGooglePlayManager() {
        return mGooglePlayManager;
    }

    public void initPushManager(Activity activity)
    {
        initPushManager(activity, "");
    }

    /**
     * Replaces any earlier push manager; onResume clears the current one.
     */
    public void initPushManager(Activity activity, String moduleTpe) {
        mPushManager = new PushManager(activity, moduleTpe);
    }

    /**
     * Builds a details text from user, device and client data as a custom field. Tags are taken
     * from purchaseCategory after its last "&", or the whole string when it has none; for example,
     * "shop&gems" gives "gems". The identity is anonymous, named after uid when one is given. With
     * includeLogs, every file in the logs folder is zipped into logs.zip and attached before the
     * help center opens.
     */
    public void showZendeskHelpCenter(String uid, String socialId, String serverName, String purchaseCategory, boolean includeLogs, String text, String selectedTags, String selectedCategory) {
        String strUserDetails = "UserId: " + uid;
        strUserDetails += "\nSocialId: " + socialId;
        strUserDetails += "\nServer Name: " + serverName;
        strUserDetails += "\nDebug-infos:";
        strUserDetails += "\nOS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
        strUserDetails += "\nOS API Level: " + android.os.Build.VERSION.SDK_INT;
        strUserDetails += "\nDevice: " + android.os.Build.DEVICE;
        strUserDetails += "\nModel (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
        strUserDetails += "\nPurchase category: " + purchaseCategory;
        strUserDetails += "\nClient version: " + GetAppVersion();

        String optionalTags = purchaseCategory.substring(purchaseCategory.lastIndexOf("&") + 1);

        AnonymousIdentity.Builder builder = new AnonymousIdentity.Builder();

        if (!uid.isEmpty()) {
            builder.withNameIdentifier("User " + uid);
        }

        FL.v("test", builder.toString());

        Zendesk.INSTANCE.setIdentity(builder.build());

        Support.INSTANCE.init(Zendesk.INSTANCE);

        FL.v("gameview", strUserDetails);
        List<CustomField> customFields = new ArrayList<>();
        customFields.add(new CustomField(360008125160L, strUserDetails));

        RequestUiConfig.Builder requestBuilder = RequestActivity.builder()
                .withRequestSubject("Gods&Glory Ticket User id: " + uid + " Server name: " + serverName)
                .withTags(optionalTags)
                .withCustomFields(customFields);

        if (includeLogs) {
            byte[] buffer = new byte[1024];

            try {
                FileOutputStream fout = new FileOutputStream(getAppDataSDFolder() + "/logs.zip");
                ZipOutputStream zout = new ZipOutputStream(fout);

                File logsDir = new File(getAppDataSDFolder() + "/logs");
                File[] logs = logsDir.listFiles();

                for (int i = 0; i < logs.length; i++) {

                    FL.d(LOG_TAG, "Adding file: " + logs[i].getName());

                    // A file that cannot be read is skipped and the rest are still added.
                    try {
                        FileInputStream fin = new FileInputStream(logs[i]);

                        zout.putNextEntry(new ZipEntry(logs[i].getName()));

                        int length;

                        while ((length = fin.read(buffer)) > 0) {
                            zout.write(buffer, 0, length);
                        }

                        zout.closeEntry();

                        fin.close();

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                zout.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            File f = new File(getAppDataSDFolder() + "/logs.zip");

            requestBuilder.withFiles(f);
        }

        final UiConfig uiConfig = requestBuilder.config();
        HelpCenterActivity.builder().show(this, uiConfig);
    }

    /**
     * Queries only when the support SDK is initialised and an identity is set. The answer arrives
     * later through the callback, which reports the update count or 0 to native code.
     */
    void checkZendeskTickets() {
        try {
            if (Zendesk.INSTANCE.isInitialized() && Zendesk.INSTANCE.getIdentity() != null) {
                Support.INSTANCE.init(Zendesk.INSTANCE);

                RequestProvider zdkRequiestProvider = null;
                if (Support.INSTANCE.provider() != null) {
                    zdkRequiestProvider = Support.INSTANCE.provider().requestProvider();
                }
                if (zdkRequiestProvider != null) {
                    zdkRequiestProvider.getUpdatesForDevice(new ZendeskCallback<RequestUpdates>() {
                        @Override
                        public void onSuccess(final RequestUpdates requestUpdates) {
                            FL.i("Zendesk", "Success result " + requestUpdates.hasUpdatedRequests() + " count " + requestUpdates.totalUpdates());
                            if (requestUpdates.hasUpdatedRequests()) {
                                nativeOnCheckZendeskTickets(requestUpdates.totalUpdates());
                            } else {
                                nativeOnCheckZendeskTickets(0);
                            }
                        }

                        @Override
                        public void onError(final ErrorResponse errorResponse) {
                            FL.e(LOG_TAG, "zdkRequiestProvider error " + errorResponse.toString());
                            nativeOnCheckZendeskTickets(0);
                        }
                    });
                }
            }
        } catch (NullPointerException e) {
            FL.e(LOG_TAG, e.toString());
        }
    }

    public boolean isOnline() {
        boolean connected = false;
        FL.d(LOG_TAG, "isOnline");
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network getActiveNetworkInfo returns null; the exception is caught,
            // so the result is false.
            connected = connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (Exception e) {
            FL.e(LOG_TAG, "isOnline Exception: " + e.getMessage());
            e.printStackTrace();
        }
        return connected;
    }

    private String getAppDataSDFolder() {
        // The package name is lower-cased, so log and zip paths share this exact folder.
        return Environment.getExternalStorageDirectory().getPath() + "/android/data/" + getPackageName().toLowerCase();
    }

    public void showAd() {
        if (mUnityAdsManager != null) mUnityAdsManager.DisplayRewardedAd();
    }

    /**
     * Re-encodes any image BitmapFactory can decode as PNG at full quality. Returns null when
     * decoding fails.
     */
    byte[] convertJPGtoPNG(byte[] jpgByte) {
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpgByte, 0, jpgByte.length);

            ByteArrayOutputStream pngStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, pngStream);

            return pngStream.toByteArray();
        } catch (Exception e) {
            FL.e(LOG_TAG, "Failed to execute ConertJPGtoPNG");
            e.printStackTrace();
        }

        return null;
    }

    private void ShowBillingAlert(boolean dismissOnOk, boolean dismissOnKey, String message) {

    }

    /**
     * Codes other than the four listed give an empty reason.
     */
    private String getErrorReason(int error) {
        String errorReason = "";
        switch (error) {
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
        }
        return errorReason;
    }


    public void ShowOfferWall(final String p_Location, String p_Category, String p_CustomParameter, int p_Type) {

    }

    private void launchSubscriberActivity() {

    }

    protected int getProgressBarVisibility() {
        return View.VISIBLE;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void enableStrictMode() {

    }

    public boolean IsSupportedGles2() {
        return false;
    }

}
