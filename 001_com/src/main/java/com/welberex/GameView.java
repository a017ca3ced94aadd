/*
 * Connects an OpenGL ES 2 surface and the Test activity to a native game engine through the native
 * methods declared here. The constructor installs an ES 2 context factory, a config chooser and a
 * GameRenderer, then calls nativeOnStart. GL initialization waits: glSurfaceCreated and resizeGame
 * store the config and size until renderGame first runs initOpenGL, which calls nativeInit and
 * then nativeInitGL. Each later renderGame call runs one queued GL-thread task, delivers pending
 * edit text, updates or idles the engine and reports keyboard size changes. mRendererLock keeps
 * lifecycle, resize, init and update calls from overlapping across threads, and most other public
 * methods forward requests to the activity, billing, marketing and system services.
 */
package com.welberex;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.welberex.Billing.SkuDetails;
import com.welberex.mediaplayer.MoviePlayerActivity;
import com.welberex.mediaplayer.MoviesSubtitleItem;
import com.welberex.pack.ResFileReader;
import com.welberex.socialconnect.GooglePlusSC;
import com.welberex.socialconnect.SocialConnectMng;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;

@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
public class GameView extends GLSurfaceView {
	private static final String LOG_TAG = "GameView";
	/**
	 * Suffix table indexed by textureCompressionType minus one in getDataPackName: type 0 adds
	 * nothing, and type 2 turns "data" into "data_pvrtc".
	 */
	private static String[] dataPackSuffix = { "etc", "pvrtc", "atc", "dxt" };
	/**
	 * EGL attribute key paired with the value 2 in both context attribute lists, so both contexts
	 * created here request OpenGL ES client version 2.
	 */
	private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	/**
	 * Keeps the intent last built by PlayMovieFromPack.
	 */
	private static Intent mIntent = null;
	/**
	 * Static flag. PlayMovieFromPack raises it before the player activity is started, and onResume
	 * clears it at its start, so IsMoviePlaying reports true from the request until this view
	 * resumes again.
	 */
	public static boolean mPlayingMovie = false;
	/**
	 * Activity that most UI, text-edit, billing and alert calls are forwarded to; it stays null
	 * when the view is built by the AttributeSet constructor.
	 */
	private Test mActivity = null;
	private PackFilesManager mPackFilesManager = null;

	/**
	 * Serializes native lifecycle, init, resize and update calls between the UI thread and the
	 * render thread. The lock is reentrant, so CheckNativeUpdateMode can lock again while
	 * renderGame already holds it, and Lock and Unlock let other code take it as well.
	 */
	private ReentrantLock mRendererLock = new ReentrantLock();
	/**
	 * Set only after nativeInitGL has run. Until then renderGame initializes instead of drawing,
	 * resizeGame stores the size, glSurfaceCreated stores the config, and afterLogos asks the
	 * activity to show the game view.
	 */
	private AtomicBoolean mGLInited = new AtomicBoolean(false);
	/**
	 * Set at the end of initNativePart after nativeInit returns; onPause and onResume skip their
	 * native calls until it is true.
	 */
	private AtomicBoolean mNativeInited = new AtomicBoolean(false);

	/**
	 * Config captured by glSurfaceCreated before GL initialization; setCurrentContext also uses it
	 * for the texture-loading pbuffer and context.
	 */
	private EGLConfig mGLConfig = null;

	/**
	 * Surface size held by resizeGame while GL is not initialized, then replayed by renderGame
	 * right after initOpenGL.
	 */
	private int mWidth = 0;
	private int mHeight = 0;

	/**
	 * Estimated soft-keyboard height in pixels, written by the layout listener and by renderGame;
	 * 0 means the keyboard is treated as hidden.
	 */
	private int mKeyboardHeight = 0;
	/**
	 * Volatile because the UI-thread layout listener sets it and the render thread reads and
	 * clears it. Each change leads to one nativeOnChangeKeyboardSize call.
	 */
	private volatile boolean mIsKeyboardSizeChanged = false;
	/**
	 * Whether the game considers its keyboard open, set through setKeyboardShowed. It gates the
	 * input connection, onCheckIsTextEditor, the re-measure in renderGame and the hide
	 * notification.
	 */
	private boolean m_keyboardShowed = false;
	/**
	 * Largest full height seen so far from getScreenHeight or a visible-frame bottom. It only
	 * grows, and keyboard height is measured against it.
	 */
	private int mScreenHeight = 0;
	private boolean _isClientKnowsKeyboardSize = false;

	private FlurryRewardAPI flurryRewardAPI;

	/**
	 * 0 means no data-pack suffix, and 1 to 4 select an entry of dataPackSuffix; the same value
	 * goes to nativeInit as texturePathSuffixIndex.
	 */
	private int textureCompressionType = 0;
	private String m_glExtensionsString = null;

	/**
	 * Latest text from OnEditTextChanged waiting for the next frame, guarded by mEditLock. If
	 * several edits arrive between frames, only the newest reaches nativeOnTextEdited.
	 */
	private String mEditString = null;
	private ReentrantLock mEditLock = new ReentrantLock();

	EGLContext mRenderContext = null; // Context which rendered current scene
	/**
	 * EGL instance and display recorded by ContextFactory.createContext, so setCurrentContext can
	 * build and bind the texture-loading context later.
	 */
	EGL10 mEgl = null;
	EGLDisplay mEglDisplay = null;
	/**
	 * Id of the thread that owns the texture-loading context. A value of -1, or a null
	 * mTextureLoadingContext, means the context has not been built for the current render context;
	 * createContext resets both.
	 */
	Long mTextureLoadingThreadId = -1L;
	EGLContext mTextureLoadingContext = null;
	/**
	 * 1x1 pbuffer surface the texture-loading context is made current on, since that context has
	 * no window surface of its own.
	 */
	EGLSurface mBufferSurface = null;

	/**
	 * Update modes stacked by SetNativeUpdateMode: NUM_REGULAR pops the stack, the others are
	 * pushed, and the top entry picks the render mode.
	 */
	enum NativeUpdateMode {
		NUM_REGULAR, NUM_ONCE, NUM_SILENT
	};

	private Stack<NativeUpdateMode> m_aStateStack = new Stack<NativeUpdateMode>();

	/**
	 * Layout-inflation constructor; it only calls super, so no renderer, activity or pack manager
	 * is set up.
	 */
	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.v("gameview", "contructor");
	}

	/**
	 * Order matters here: the context factory and config chooser have to be set before
	 * setRenderer, which starts the GL thread, because GLSurfaceView rejects them afterwards. The
	 * view then renders continuously, keeps its EGL context on pause where the API allows,
	 * estimates the keyboard height on each global layout, enables immersive mode and calls
	 * nativeOnStart before any GL work.
	 */
	@SuppressLint("NewApi")
	public GameView(Test activity, String glExtensionsString) {
		super(activity);

		mActivity = activity;
		m_glExtensionsString = glExtensionsString;
		mPackFilesManager = activity.GetPackFilesManager();

		setEGLContextFactory(new ContextFactory());
		setEGLConfigChooser(new ConfigChooser(8, 8, 8, 0, 16, 0));

		setRenderer(new GameRenderer(this));
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// On API 11 and above the EGL context may survive onPause. When a new surface still
			// arrives, glSurfaceCreated queues a context-restore task.
			setPreserveEGLContextOnPause(true);
		}

		final GameView self = this;
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			public void onGlobalLayout() {
				Rect r = new Rect();
				// r will be populated with the coordinates of your view that
				// area still visible.
				self.getWindowVisibleDisplayFrame(r);

				// The baseline keeps the largest of the stored height, the current screen height
				// and the frame bottom, so a shrinking visible frame never lowers it.
				final int screenHeight = getScreenHeight();

				if (mScreenHeight < screenHeight) {
					mScreenHeight = screenHeight;
				}

				if (mScreenHeight < r.bottom) {
					mScreenHeight = r.bottom;
				}

				// Height hidden from the window, minus the status bar. Example: a baseline of
				// 1920, a visible frame from 0 to 1100 and a 63-pixel status bar give 1920 - 1100
				// - 63 = 757.
				int heightDifference = mScreenHeight - (r.bottom - r.top);
				int resourceId = getResources().getIdentifier(
						"status_bar_height", "dimen", "android");
				if (resourceId > 0) {
					heightDifference -= getResources().getDimensionPixelSize(
							resourceId);
				}

				int old = mKeyboardHeight;
				// Differences of 100 pixels or less are treated as no keyboard, so small insets do
				// not count as one.
				if (heightDifference > 100) {
					mKeyboardHeight = heightDifference;
					// Moves the edit field up by the change in keyboard height: going from 0 to
					// 757 moves it 757 pixels up, and going from 757 to 800 moves it another 43.
					mActivity.mTextEdit.setY(mActivity.mTextEdit.getY()
							- (mKeyboardHeight - old));
					if (old != mKeyboardHeight) {
						mIsKeyboardSizeChanged = true;
					}
				} else {
					// A keyboard that was measured before and is now gone is reported once. If the
					// game still thinks it is open, native code is told and the edit field is
					// hidden.
					mKeyboardHeight = 0;
					if (old != 0) {
						mIsKeyboardSizeChanged = true;
						if (m_keyboardShowed) {
							GameView.this.nativeOnKeyBoardHide();
							hideEditText();
						}
					}
				}
			}
		});

		enableImmersiveMode();
		
		// nativeOnStart runs here under the renderer lock, before nativeInit has been called.
		onStart();
		
		// The listener only logs the new visibility flags.
		this.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				Log.i(LOG_TAG, "" + visibility);
			}
		});
	}

	public PackFilesManager getPackFilesManager() {
		return mPackFilesManager;
	}

	/**
	 * Reads the pending EGL error, which eglGetError also resets, and logs it in hex. It never
	 * throws, so callers go on after a failure.
	 */
	private static void checkEglError(String prompt, EGL10 egl) {
		int error = egl.eglGetError();
		if (error != EGL10.EGL_SUCCESS) {
			Log.e("gameview", String.format("%s: EGL error: 0x%x", prompt, error));
		}
	}

	/**
	 * Renders text to a PNG by laying out an off-screen TextView. Size, color and an optional
	 * asset font are applied; the view is measured within maxWidth and maxHeight, laid out at its
	 * measured size and drawn into an ARGB bitmap. Empty text becomes a single space so the
	 * measured size is not zero, which Bitmap.createBitmap would reject. textColor goes through
	 * Color.parseColor, so "#FF0000" works and an unparsable string throws
	 * IllegalArgumentException.
	 */
	public byte[] GetImageFromText(String text, String fontName,
			int textSize/* fontSize */, int alignment, boolean singleLine,
			int maxWidth, int maxHeight, String textColor) {
		if (text.equals("")) {
			text = " ";
		}

		Test activity = mActivity;
		TextView view = new TextView(activity);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		view.setTextColor(Color.parseColor(textColor)); // fontColor
		view.setBackgroundColor(Color.TRANSPARENT);

		boolean fontNameExists = false;
		try {
			// The font is used only if assets/fonts holds a file named fontName plus ".ttf"; a
			// listing error leaves the default typeface.
			fontNameExists = Arrays.asList(mActivity.getAssets().list("fonts"))
					.contains(fontName + ".ttf");
		} catch (IOException e) {
		}

		if (fontNameExists) {
			Typeface font = Typeface.createFromAsset(mActivity.getAssets(),
					"fonts/" + fontName + ".ttf");
			Log.v("image text", "typeface created: " + fontName);
			view.setTypeface(font, Typeface.NORMAL); // fontName
		} else {
			Log.v("image text", "typeface not created: " + fontName);
		}
		CharSequence cText = text.subSequence(0, text.length());

		view.setText(cText);
		view.setMaxWidth(maxWidth);
		// Single-line mode cuts overflowing text with an ellipsis at the end instead of wrapping
		// it.
		if (singleLine) {
			view.setSingleLine();
			view.setEllipsize(TextUtils.TruncateAt.END);
		}

		view.measure(maxWidth, maxHeight);

		int rWidth = view.getMeasuredWidth();
		int rHeight = view.getMeasuredHeight();
		Bitmap bitmap = Bitmap.createBitmap(rWidth, rHeight,
				Bitmap.Config.ARGB_8888);

		Canvas bCanvas = new Canvas(bitmap);
		// Layout must come before draw so the TextView draws within the measured bounds.
		view.layout(0, 0, rWidth, rHeight);
		view.draw(bCanvas);
		ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
		// return the rendered text as a PNG image (keeps the alpha channel)
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOS);
		return byteArrayOS.toByteArray();

	}

	/**
	 * Creates each context GLSurfaceView asks for as an ES 2 context and records it with its EGL
	 * and display. Clearing the texture-loading fields makes the next setCurrentContext build a
	 * fresh loading context that shares with this new render context.
	 */
	private class ContextFactory implements EGLContextFactory {
		public EGLContext createContext(EGL10 egl, EGLDisplay display,
				EGLConfig eglConfig) {
			Log.w("gameview", "creating OpenGL ES 2.0 context");
			checkEglError("Before eglCreateContext", egl);
			int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
			EGLContext newContext = egl.eglCreateContext(display, eglConfig,
					EGL10.EGL_NO_CONTEXT, attrib_list);
			checkEglError("After eglCreateContext", egl);
			mRenderContext = newContext;
			mEgl = egl;
			mEglDisplay = display;
			mTextureLoadingContext = null;
			mTextureLoadingThreadId = -1L;

			return newContext;
		}

		public void destroyContext(EGL10 egl, EGLDisplay display,
				EGLContext context) {
			egl.eglDestroyContext(display, context);
		}

	}

	/**
	 * Builds a 1x1 pbuffer and a second ES 2 context whose share context is currentContext.
	 * Textures loaded through it on another thread therefore live in the same share group as the
	 * render context. Each EGL error is only logged.
	 */
	private void createTextureLoadingContext(EGL10 egl, EGLDisplay display,
			EGLConfig eglConfig, EGLContext currentContext) {
		checkEglError("Before eglCreateContext (texture loading context)", egl);
		int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

		int surfaceAttribs[] = { // Pbuffer surface attributes that allow
									// specifying the size of the allocated
									// surface
		EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE };

		mBufferSurface = egl.eglCreatePbufferSurface(display, eglConfig,
				surfaceAttribs);
		checkEglError(
				"After eglCreateContext (texture loading context)",
				egl);
		mTextureLoadingContext = egl.eglCreateContext(mEglDisplay, eglConfig,
				currentContext, attrib_list);
		checkEglError(
				"After eglCreateContext (texture loading context)",
				egl);
	}

	/**
	 * Lock and Unlock must be paired on the same thread; ReentrantLock throws
	 * IllegalMonitorStateException when a thread that does not hold it calls unlock.
	 */
	public void Lock() {
		mRendererLock.lock();
	}

	public void Unlock() {
		mRendererLock.unlock();
	}

	public boolean IsNativeInited() {
		return mNativeInited.get();
	}

	public void StopLogos(boolean showSCReel) {
		mActivity.StopLogos(showSCReel);
	}

	public void SetProgressValue(double value) {
		mActivity.SetProgressValue(value);
	}

	/**
	 * Exceptions from the activity are printed and swallowed here, as in the other try-wrapped
	 * forwards, so a failing UI request does not propagate to the caller.
	 */
	public void OpenEmailApp() {
		try {
			mActivity.showNewsSubscriber();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void ShowBrowser(String url, int browserType) {
		try {
			mActivity.ShowBrowser(url, browserType);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void ShowBrowser(int browserType) {
		try {
			mActivity.ShowBrowser(browserType);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void EnableInAppPurchases() {
		mActivity.EnableInAppPurchases();
	}

	public boolean RequestPurchase(String productId) {
		Log.d("Purchase", "RequestPurchase:" + productId);
		return mActivity.RequestPurchase(productId);
	}

	public boolean RestorePurchase() {
		Log.d("Purchase", "RestorePurchase:");
		return mActivity.RestorePurchase();
	}

	public void onStart() {
		// Taken so nativeOnStart does not run while a frame is inside native code.
		mRendererLock.lock();

		nativeOnStart();

		mRendererLock.unlock();
	}

	public void onStop() {
		mRendererLock.lock();

		nativeOnStop();

		mRendererLock.unlock();
	}

	/**
	 * super.onPause pauses the GL thread first; the native pause is skipped until initNativePart
	 * has completed.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (!mNativeInited.get()) {
			return;
		}

		mRendererLock.lock();

		nativeOnPause();

		mRendererLock.unlock();
	}

	/**
	 * Returning to this view ends any movie started by PlayMovieFromPack, so the flag is cleared
	 * even before native init. After nativeOnResume, the view is brought in front of its siblings.
	 */
	@Override
	public void onResume() {
		super.onResume();

		mPlayingMovie = false;
		if (!mNativeInited.get()) {
			return;
		}

		mRendererLock.lock();

		nativeOnResume();

		mRendererLock.unlock();
		// bring the OpenGL view on top of the other views
		getParent().bringChildToFront(this);

		if (!mPlayingMovie) {
			return;
		}
	}

	// is called when focus status changed for activity which created it
	public void onFocusChanged(boolean hasFocus) {
		// Unlike onPause and onResume, this calls native code without checking mNativeInited.
		mRendererLock.lock();

		nativeOnFocusChanged(hasFocus);

		mRendererLock.unlock();
	}

	/**
	 * Appends the suffix for the current compression type. Examples: "data" with type 0 stays
	 * "data", and with type 3 it becomes "data_atc". With type 5 or a negative type it stays
	 * unchanged, because both bounds checks fail.
	 */
	public String getDataPackName(String src) {
		if (textureCompressionType > dataPackSuffix.length) {
			return src;
		}
		if (textureCompressionType > 0) {
			src = src + "_" + dataPackSuffix[textureCompressionType - 1];
		}

		return src;
	}

	public void setTextureCompressionType(int textureCompression) {
		textureCompressionType = textureCompression;
	}

	/**
	 * Collects everything nativeInit needs: display metrics (real metrics including system bars on
	 * API 19 and later, plain metrics before), the advertising id, the locale, the time zone id,
	 * the data folders, the asset files whose names contain "localization" and a script tag. The
	 * advertising-id lookup is a blocking call and happens before the lock is taken; any failure
	 * leaves the id as an empty string.
	 */
	private void initNativePart() {
		DisplayMetrics dm = new DisplayMetrics();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		} else {
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		}

		AdvertisingIdClient.Info adInfo = null;
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		}

		String advertisingId = "";

		if (adInfo != null) {
			try {
				advertisingId = adInfo.getId();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		mRendererLock.lock();

		Locale current = getResources().getConfiguration().locale;

		String[] fileList = getListOfAssetFiles();

		List<String> localizationPaths = new ArrayList<String>(0);
		for (String file : fileList) {
			if (file.contains("localization")) {
				localizationPaths.add(file);
			}
		}

		// Script tag for Chinese: language zh with country CN gives "hans", zh with any other
		// country gives "hant", and other languages pass an empty string.
		String script = "";
		if (current.getLanguage().equalsIgnoreCase("zh")) {
			script = (current.getCountry().equalsIgnoreCase("CN")) ? "hans"
					: "hant";
		}

		// The country is passed lower-cased, so "US" becomes "us", and the script tag goes in the
		// parameter named lang.
		nativeInit(current.getLanguage(), current.getCountry().toLowerCase(),
				Calendar.getInstance().getTimeZone().getID(),
				mPackFilesManager.GetDataFolder(),
				mPackFilesManager.getUserDataDir(), textureCompressionType,
				m_glExtensionsString, mActivity.GetUniqueId(), advertisingId,
				SupportedFeaturesHelper.getSupportedFeatures(), dm.widthPixels,
				dm.heightPixels, dm.densityDpi, script,
				localizationPaths.toArray(new String[localizationPaths.size()]));

		mRendererLock.unlock();
		// Set after the lock is released, so onPause and onResume only reach native code once
		// nativeInit has returned.
		mNativeInited.set(true);
	}

	/**
	 * If GL is not initialized yet, the activity is asked to show the game view; otherwise it
	 * launches the loading screen.
	 */
	public void afterLogos() {
		if (!mGLInited.get()) {
			mActivity.requestShowGameView();
		} else {
			mActivity.launchLoadingScreen();
		}

	}

	/**
	 * Runs the native init before nativeInitGL and sets mGLInited only after both, so code
	 * checking the flag does not see a half-initialized engine. The activity is then asked to show
	 * the game view.
	 */
	public void initOpenGL(EGLConfig config) {
		initNativePart();

		mRendererLock.lock();

		Log.w(LOG_TAG, "EGL INIT");
		nativeInitGL();
		mGLInited.set(true);

		mRendererLock.unlock();

		mActivity.requestShowGameView();
	}

	public void showGameLayout() {
		// runOnUiThread runs the call at once when already on the UI thread and posts it from any
		// other thread.
		mActivity.runOnUiThread(new Runnable() {

			public void run() {
				mActivity.showGameLayout();
			}

		});
	}

	/**
	 * Per-frame entry. The first call initializes the engine with the stored config, replays the
	 * stored size and returns without updating. Later calls run at most one queued GL-thread task,
	 * apply the update-mode stack and pass any pending edit text. They then call nativeStandBy
	 * while the activity has no window focus and nativeUpdate otherwise, and report a keyboard
	 * size change once.
	 */
	public void renderGame() {
		if (!mGLInited.get()) {
			initOpenGL(mGLConfig);
			resizeGame(mWidth, mHeight);
			return;
		}

		ExecuteGlThreadTask();

		mRendererLock.lock();

		CheckNativeUpdateMode();

		mEditLock.lock();
		if (mEditString != null) {
			try {
				// Text goes to native code as UTF-32, four bytes per character, so "hi" becomes 8
				// bytes. The activity's current line count goes with it, or 0 without an activity.
				nativeOnTextEdited(mEditString.getBytes("UTF-32"),
						(mActivity != null) ? mActivity.getEditTextLines() : 0);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Clearing the field under the lock means each stored edit is delivered once.
			mEditString = null;
		}

		mEditLock.unlock();

		if (!mActivity.hasWindowFocus()) {
			// TODO: do not check window focus here
			nativeStandBy();
		} else {
			nativeUpdate();
		}

		if (mIsKeyboardSizeChanged) {

			nativeOnChangeKeyboardSize();
			mIsKeyboardSizeChanged = false;
		}

		mRendererLock.unlock();

		// There seems to be no reliable way to get the virtual keyboard height,
		// and immersive mode makes it more complicated,
		// so it is re-checked here.
		if (m_keyboardShowed && mKeyboardHeight <= 0) {
			// Repeats the layout listener's estimate on the render thread, only while the keyboard
			// is marked shown but no height is known. The edit field is moved through
			// runOnUiThread because views must be changed on the UI thread. A flagged change
			// reaches native code on the next frame.
			Rect r = new Rect();
			// r will be populated with the coordinates of your view that
			// area still visible.
			getWindowVisibleDisplayFrame(r);

			final int screenHeight = getScreenHeight();

			if (mScreenHeight < screenHeight) {
				mScreenHeight = screenHeight;
			}

			if (mScreenHeight < r.bottom) {
				mScreenHeight = r.bottom;
			}

			int heightDifference = mScreenHeight - (r.bottom - r.top);
			int resourceId = getResources().getIdentifier(
					"status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				heightDifference -= getResources().getDimensionPixelSize(
						resourceId);
			}

			final int old = mKeyboardHeight;
			if (heightDifference > 100) {
				mKeyboardHeight = heightDifference;
				final int newSize = mKeyboardHeight;
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						mActivity.mTextEdit.setY(mActivity.mTextEdit.getY()
								- (newSize - old));
					}
				});
				if (old != mKeyboardHeight) {
					mIsKeyboardSizeChanged = true;
				}
			} else {
				mKeyboardHeight = 0;
				if (old != 0) {
					mIsKeyboardSizeChanged = true;
					if (m_keyboardShowed) {
						GameView.this.nativeOnKeyBoardHide();
						hideEditText();
					}
				}
			}
		}
	}

	/**
	 * Pushes NUM_ONCE or NUM_SILENT and pops on NUM_REGULAR, then sets the render mode from the
	 * new top, or from NUM_REGULAR when the stack is empty. Example: SILENT gives when-dirty; ONCE
	 * then gives continuous; REGULAR pops back to SILENT and when-dirty; a second REGULAR empties
	 * the stack and restores continuous rendering. Each REGULAR must match an earlier push, since
	 * popping an empty Stack throws EmptyStackException.
	 */
	public void SetNativeUpdateMode(NativeUpdateMode mode) {
		Log.d(LOG_TAG, "qqq: SetNativeUpdateMode: " + mode);

		mRendererLock.lock();
		if (NativeUpdateMode.NUM_REGULAR == mode) {
			m_aStateStack.pop();
		} else {
			m_aStateStack.add(mode);
		}

		NativeUpdateMode currentMode = NativeUpdateMode.NUM_REGULAR;
		try {
			currentMode = m_aStateStack.peek();
		} catch (EmptyStackException e) {
		}

		switch (currentMode) {
		case NUM_REGULAR:
		case NUM_ONCE:
			setRenderMode(RENDERMODE_CONTINUOUSLY);
			break;
		case NUM_SILENT:
			setRenderMode(RENDERMODE_WHEN_DIRTY);
			break;
		}
		mRendererLock.unlock();
	}

	/**
	 * Called each frame while renderGame already holds the lock, which the reentrant lock allows.
	 * A NUM_ONCE top switches to when-dirty rendering, so after one more frame, new frames come
	 * only from requestRender. The entry stays on the stack until a NUM_REGULAR call pops it.
	 */
	private void CheckNativeUpdateMode() {
		mRendererLock.lock();
		NativeUpdateMode currentMode = NativeUpdateMode.NUM_REGULAR;
		try {
			currentMode = m_aStateStack.peek();
		} catch (EmptyStackException e) {
		}

		if (NativeUpdateMode.NUM_ONCE == currentMode) {
			setRenderMode(RENDERMODE_WHEN_DIRTY);
		}
		mRendererLock.unlock();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.d(LOG_TAG, "qqq: surfaceChanged begin");
		super.surfaceChanged(holder, format, w, h);
		Log.d(LOG_TAG, "qqq: surfaceChanged end");
	}

	boolean bDestroyed = false;

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(LOG_TAG, "qqq: surfaceCreated begin");
		super.surfaceCreated(holder);
		Log.d(LOG_TAG, "qqq: surfaceCreated end");

		if (bDestroyed) {
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(LOG_TAG, "qqq: surfaceDestroyed begin");
		super.surfaceDestroyed(holder);
		Log.d(LOG_TAG, "qqq: surfaceDestroyed end");

		bDestroyed = true;
	}

	/**
	 * On the first surface only the config is stored, and GL init waits for renderGame. After
	 * init, a new surface means the context may have been recreated. A context-restore task is
	 * therefore put at the front of the queue, and a frame is requested so the task runs even in
	 * when-dirty mode.
	 */
	public void glSurfaceCreated(GL10 gl, EGLConfig config) {
		if (mGLInited.get()) {
			AddGlThreadTask(GlThreadTasks.GTT_OnContextRestored, true);
			requestRender();
		} else {
			mGLConfig = config;
		}
	}

	/**
	 * Should be called from renderer thread
	 */
	public void onContextLost() {
		// Runs on the render thread as the GTT_OnContextRestored task.
		nativeContextLost();
	}

	/**
	 * Before GL init the size is only stored for renderGame to replay; afterwards it goes straight
	 * to nativeResize with zero offsets.
	 */
	public void resizeGame(int w, int h) {
		if (!mGLInited.get()) {
			mWidth = w;
			mHeight = h;
			return;
		}

		mRendererLock.lock();

		Log.w(LOG_TAG, "EGL RESIZE " + w + ":" + h);
		nativeResize(w, h, 0, 0);

		mRendererLock.unlock();
	}

	enum GlThreadTasks {
		GTT_NONE, GTT_ResumeMusic, GTT_PauseMusic, GTT_OnContextRestored
	}

	/**
	 * CopyOnWriteArrayList lets the UI thread add tasks while the render thread reads and removes
	 * them without a lock. Each change copies the backing array.
	 */
	List<GlThreadTasks> m_aGlThreadTasks = new CopyOnWriteArrayList<GlThreadTasks>();

	void AddGlThreadTask(GlThreadTasks taskId) {
		AddGlThreadTask(taskId, false);
	}

	/**
	 * Priority tasks go to the head, so they run before anything already queued.
	 */
	void AddGlThreadTask(GlThreadTasks taskId, boolean priority) {
		Log.d(LOG_TAG, "qqq: AddGlThreadTask " + taskId);
		if (priority) {
			m_aGlThreadTasks.add(0, taskId);
		} else {
			m_aGlThreadTasks.add(taskId);
		}
	}

	/**
	 * Takes the head task and removes all later copies of it. A queue of [PauseMusic, ResumeMusic,
	 * PauseMusic] yields PauseMusic and leaves [ResumeMusic]; an empty queue yields GTT_NONE.
	 */
	GlThreadTasks GetGlThreadTask() {
		GlThreadTasks taskId = GlThreadTasks.GTT_NONE;
		if (!m_aGlThreadTasks.isEmpty()) {
			taskId = m_aGlThreadTasks.get(0);
			m_aGlThreadTasks.remove(0);
			Log.d(LOG_TAG, "qqq: GetGlThreadTask " + taskId);
			// also remove duplicate(s)
			while (true == m_aGlThreadTasks.remove(taskId)) {
			}
		}
		return taskId;
	}

	/**
	 * Runs at most one task per frame; GTT_NONE falls through the switch with no effect, and
	 * GTT_OnContextRestored is handled by onContextLost.
	 */
	void ExecuteGlThreadTask() {
		GlThreadTasks taskId = GetGlThreadTask();
		switch (taskId) {
		case GTT_ResumeMusic:
			nativeOnResumeMusic();
			break;
		case GTT_PauseMusic:
			nativeOnPauseMusic();
			break;
			
		case GTT_OnContextRestored:
			onContextLost();
			break;
		}
	}

	/**
	 * Home is consumed without action. Back is passed to native code only while this view has
	 * focus, and it hides the edit field when a keyboard height is known. Back is always consumed,
	 * so the activity's default back handling does not run.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			return true;
		case KeyEvent.KEYCODE_BACK:

			if (hasFocus()) {
				nativeOnKeyEvent(event.getAction(), event.getKeyCode(),
						event.getUnicodeChar());
			}
			if (this.mKeyboardHeight != 0f) {
				hideEditText();
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Only Back key-ups are forwarded and consumed; other keys go to the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			if (hasFocus()) {
				nativeOnKeyEvent(event.getAction(), event.getKeyCode(),
						event.getUnicodeChar());
			}
			return true;

		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Maps pointer events to begin, move and end calls for the native side, keyed by pointer id.
	 * For ACTION_POINTER_DOWN and ACTION_POINTER_UP the index comes from the action bits: action
	 * 0x0105 masks to ACTION_POINTER_DOWN with index (0x0105 & 0xff00) >> 8 = 1. Unhandled actions
	 * return false, so the event is not consumed.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		// touch phases passed to native code: 0 - begin, 1 - end, 2 - move
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			// ACTION_UP and ACTION_CANCEL end only the pointer at index 0; nativeClearTouchTracks
			// then drops all remaining tracks.
			nativeOnTouchEvent(1,
					event.getX(0),event.getY(0),event.getPointerId(0));
			this.nativeClearTouchTracks();
		}
		break;
		case MotionEvent.ACTION_DOWN: {
			nativeOnTouchEvent(0, 
					event.getX(0), event.getY(0), event.getPointerId(0));
		}
		break;
		case MotionEvent.ACTION_POINTER_DOWN: {
			int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			nativeOnTouchEvent(0, 
					event.getX(pointerIndex), event.getY(pointerIndex), event.getPointerId(pointerIndex));
		}
		break;
		case MotionEvent.ACTION_POINTER_UP: {
			int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			nativeOnTouchEvent(1, 
					event.getX(pointerIndex), event.getY(pointerIndex),event.getPointerId(pointerIndex));
		}
		break;
		case MotionEvent.ACTION_MOVE: {
			// ACTION_MOVE carries every active pointer, so each one gets a move call.
			for (int pos = 0; pos < event.getPointerCount(); pos ++) {
				nativeOnTouchEvent(2, event.getX(pos),
						event.getY(pos), event.getPointerId(pos));
			}
		}
		break;
		default: {
			return false;
		}

		}
		return true;
	}

	/**
	 * If a keyboard height is already known, the native side is told now. The listener and
	 * renderGame flag only height changes, so an unchanged height would not otherwise be reported.
	 */
	public void showEditText(String defaultText) {
		mActivity.showEditText(defaultText);

		if (mKeyboardHeight != 0) {
			nativeOnChangeKeyboardSize();
		}
	}

	public void hideEditText() {
		mActivity.hideEditText();
	}

	public boolean isGameViewShown() {
		return mActivity.isGameViewShown();
	}

	public int getScreenDPI() {
		return mActivity.getResources().getDisplayMetrics().densityDpi;
	}

	public void ShowToRatingRequest(boolean allowReview) {
		try {
			mActivity.showRateMyApp(allowReview);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void GameFeedHide() {
		try {
			mActivity.GameFeedHide();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void GameFeedShow() {
		try {
			mActivity.GameFeedShow();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void EnableGameCenterAPI(int socialId) {
		try {
			if (mActivity.IsAmazonVersion()) {
				// do not enable GameCenter API for AmazonVersion
			} else {

				switch (socialId) {
				case 0:
					mActivity.EnableOpenFeint();
					break;
				case 1:
					mActivity.EnableOpenFeint();
					break;

				}

			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void ShowDashboard(int socialId, int leadboardId) {
		try {
			if (mActivity.IsAmazonVersion()) {
				// do not show Dashboard API for AmazonVersion
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void SubmitAchievement(int achievGlobalId, String achievId) {
		try {
			if (mActivity.IsAmazonVersion()) {
				// nothing is submitted for AmazonVersion
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void SubmitHighscore(int socialId, int boardId, String hiscore) {
		try {
			if (mActivity.IsAmazonVersion()) {
				// nothing is submitted for AmazonVersion
			} else {
				
				switch (socialId) {
				default:
					break;
				}
				
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stores each new edit-field text under mEditLock; renderGame hands it to native code on the
	 * next frame.
	 */
	public void OnEditTextChanged(String text) {
		mEditLock.lock();
		mEditString = text;
		mEditLock.unlock();
	}

	public void setEditText(byte[] mData) {
		try {
			// Native text arrives as UTF-32 bytes, four per character.
			String uString = new String(mData, "UTF-32");
			mActivity.setEditText(uString);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	public void setEditTextRect(float x, float y, float width, float height,
			float maxWidth, float maxHeight) {
		mActivity.setEditTextRect(x, y, width, height, maxWidth, maxHeight);
	}

	public void setEditTextColor(int color) {
		mActivity.setEditTextColor(color);
	}

	/**
	 * The input type is changed inside runOnUiThread, since the edit field must be touched on the
	 * UI thread. On selects autocorrection, and off disables suggestions.
	 */
	public void setAutoCorrection(final boolean on) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (on) {

					mActivity.mTextEdit
							.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
				} else {
					mActivity.mTextEdit
							.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				}
			}
		});
	}

	public void setEditTextMaxLength(int length) {
		mActivity.setEditTextMaxLength(length);
	}

	public void setFontSize(int size) {
		mActivity.setEditTextFontSize(size);
	}

	public void setEditMaxlines(int lines) {
		mActivity.setEditMaxlines(lines);
	}

	public void setWhiteSpaceTyped(boolean val) {
		mActivity.setWhiteSpaceTyped(val);
	}

	public void setAligment(int align) {
		mActivity.setAligment(align);

	}

	public void setMultilining(boolean val) {
		mActivity.setEditTextMultilining(val);
	}

	public void setCopyText(final String copyText) {
		// Empty text leaves the clipboard untouched; otherwise the text is placed on the primary
		// clip on the UI thread with the label "gods".
		if (!copyText.isEmpty()) {

			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						ClipboardManager clipboard = (ClipboardManager) mActivity
								.getApplication().getSystemService(
										Context.CLIPBOARD_SERVICE);

						ClipData clip = ClipData.newPlainText("gods",
								copyText);

						clipboard.setPrimaryClip(clip);
					} catch (ClassCastException e) {
						Log.e("GameView", "error cast", e);
					}
				}
			});
		}

	}

	public void ShowFlurryOffers(String placement) {
		try {
			mActivity.ShowFlurryOffers(placement);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void RequestFlurryRewards(long time) {
		try {
			mActivity.RequestRewards(this, time);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void InstallExternalApk(File f) {
		mActivity.InstallExternalApk(mActivity, f);
	}

	public String GetPurchaseNameById(String productId) {
		return nativeGetPurchaseNameById(productId);
	}

	/**
	 * Opens the dataWallpapers.afgpack asset and extracts the resource named wallpaperName into
	 * the data folder as wallpaperName plus ".apk", so "snow" becomes snow.apk there. The file is
	 * then handed to InstallExternalApk. Any failure to open the pack returns before extraction,
	 * and the readability and writability checks only log. The file is marked for deletion when
	 * the VM exits.
	 */
	public void UnpackAndInstallWallpaper(String wallpaperName) {
		String userDataDir = mPackFilesManager.GetDataFolder();

		AssetFileDescriptor wallpapersFd;
		try {
			wallpapersFd = mPackFilesManager
					.GetAssetFileDescriptor("dataWallpapers.afgpack", null);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		if (wallpapersFd == null) {
			Log.e("GameView", "xxx: can not load wallpapers!");
			return;
		}

		ResFileReader wallpaperResources;
		try {
			wallpaperResources = new ResFileReader(
					wallpapersFd.createInputStream());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		File outFile = new File(userDataDir, wallpaperName + ".apk");

		wallpaperResources.ExtructResource(wallpaperName, outFile);
		wallpaperResources.Close();

		if (outFile.isFile() && outFile.canRead()) {
			Log.d("GameView", "xxx: outFile.isFile true");
		} else {
			Log.d("GameView", "xxx: outFile.isFile false");
		}

		if (outFile.canWrite()) {
			Log.d("GameView", "xxx: can write it!");

		} else {
			Log.e("GameView", "xxx: can not write it!!!!!!");
		}

		InstallExternalApk(outFile);

		outFile.deleteOnExit();
	}

	/**
	 * Builds the texture-loading context lazily, on the first call or the first call after a new
	 * render context, and binds it with its pbuffer to the calling thread, which becomes the
	 * owner. Later calls from any other thread only log an error; this method does not rebind the
	 * context, and an EGL context is current on one thread at a time.
	 */
	public void setCurrentContext(boolean isRenderContexCurrent) {
		final Long currentThreadId = Thread.currentThread().getId();
		if (mTextureLoadingThreadId == -1L || mTextureLoadingContext == null) {
			mTextureLoadingThreadId = currentThreadId;

			createTextureLoadingContext(mEgl, mEglDisplay, mGLConfig,
					mRenderContext);
			mEgl.eglMakeCurrent(mEglDisplay, mBufferSurface, mBufferSurface,
					mTextureLoadingContext);
			checkEglError("make current context", mEgl);

		}

		// equals compares the boxed ids by value, whereas == on two Long objects would compare
		// references.
		if (!currentThreadId.equals(mTextureLoadingThreadId)) {
			Log.e("GameView",
					"set current context from another thread: "
							+ currentThreadId + ", texture loading thread: "
							+ mTextureLoadingThreadId);
		}

	}
	
	
	
	/**
	 * On API 19 and later, hides the status and navigation bars in sticky immersive mode, where a
	 * swipe shows them briefly; older versions are left unchanged.
	 */
	public void enableImmersiveMode(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			
			this.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	private native void nativeInitGL();

	/**
	 * resizeGame passes zero for both offsets.
	 */
	private native int nativeResize(int width, int height, int offsetWidth,
			int offsetHeight);

	public native int nativeOnDestroy();

	/**
	 * Parameter names differ from what is passed: initNativePart sends the lower-cased country as
	 * current, GetUniqueId as familyName, the supported-features list as gamePlatform, the Chinese
	 * script tag as lang and the localization asset paths as lpaths.
	 */
	private native void nativeInit(String language, String current,
			String timezoneName, String dataFolder, String writablePath,
			int texturePathSuffixIndex, String glExtensions, String familyName,
			String advertisingId, String[] gamePlatform, int screenWidth,
			int screenHeight, int screenDPI, String lang, String[] lpaths);

	private native void nativeUpdate();

	private native void nativeStandBy();

	private native void nativeContextLost();

	private native int nativeOnResume();

	private native int nativeOnPause();

	public native int nativeOnFocusChanged(boolean hasFocus);

	private native void nativeOnTouchEvent(int action, float x, float y,
			int pointerId);

	private native void nativeClearTouchTracks();

	/**
	 * renderGame passes text encoded as UTF-32.
	 */
	private native void nativeOnTextEdited(byte[] text, int lines);

	public native void nativeOnKeyEvent(int action, int keyCode, int unicodeChar);

	public native void nativeOnPurchase(int resultCode, String productId,
			int quantity, String token);

	public native void nativeOnPurchaseInfoRecieved(
			String[] productIds, String[] prices, String[] numericPrices,
			String[] currencyCodes, String[] wrongProductIds);

	public native void nativeOnPurchaseError(String token, String reason);

	public native String nativeGetPurchaseNameById(String productId);

	public native int nativeOnRetrieveScore(double[] output);

	public native void nativeOnMoreGamesDataReceived();

	public native void nativeOnRestoreTransactionResponse(int responseCode);

	public native void nativeOnRated(int result);

	public native int nativeOnGlobalTimestamp(long seconds);

	public native void nativeOnReward(long token);

	public native void nativeOnChangeKeyboardSize();

	public native void nativeOnKeyBoardHide();

	public native void nativeOnStart();

	public native void nativeOnStop();

	public native void nativeOnPauseMusic();

	public native void nativeOnResumeMusic();

	public native void nativeOnRewardComplete();

	public native String nativeGetProfileName();

	public native void nativeOnSubmitHighscore(int boardLocalId,
			String boardName, boolean success);

	public native void nativeOnSubmitAchievement(String achievementName,
			boolean success);

	public native void nativeOnSponsorpayOffers(int errorCode, String info);

	public native void nativeOnSponsorpayCurrency(int deltaOfCoins,
			String latestTransactionID, double currencyAmount,
			String currencyName);

	public native void nativeOnSponsorpayFeatures(int errorCode,
			String[] features);
	
	private native void nativeOnReportCallback(boolean success);

	public void RequestGlobalTimestamp(String url) {
	}

	public void EnableFlurryRewardAPI() {
	}

	public void HeyZapChekin(String checkinId) {

	}

	public void ReportToAppsFlyerAPI(String eventName, String eventValue) {

	}

	public void RequestAarkiRewards(int time) {

	}

	public void ShowAarkiOffers(int autoFetch) {

	}

	public void StopMovie() {

	}

	public void RetrieveScore(int prevcount, int parent, int scoreCount) {

	}

	public int Sposorpay_RequestRewards(String appid, String uid,
			String securityToken, String deviceId, String categories) {
		Log.d("GameView", "Sposorpay_RequestRewards");
		return 0;
	}

	public int Sposorpay_RequestCurrency(String appid, String uid,
			String securityToken) {
		Log.d("GameView", "Sposorpay_RequestCurrency");
		return 0;
	}

	public int Sposorpay_RequestFeatures(String appid, String uid,
			String securityToken) {
		Log.d("GameView", "Sposorpay_RequestFeatures");
		return 0;
	}

	public void Sposorpay_ShowSponsorPayFeatureUnlockWall(String appid,
			String uid, String securityToken, String feature, String securityString, String test) {
		Log.d("GameView", "Sposorpay_ShowSponsorPayFeatureUnlockWall");

	}

	public void Sposorpay_ShowOfferwall(String appid, String uid,
			String securityToken, String featureId) {
		Log.d("GameView", "Sposorpay_ShowOfferwall");

	}

	/**
	 * Forwards the event to MarketingManager and also logs its name as a custom event through
	 * SocialConnectMng.
	 */
	public void SubmitEventToAppsFlyer(String eventName, String eventValue,
			String customerUserID, boolean mTraking, boolean deltaDNA) {
		Log.d("GameView", "SubmitEventToAppsFlyer " + eventName);
		MarketingManager.instance().submitEventToAppsFlyer(eventName,
				eventValue, customerUserID, mTraking, deltaDNA);
		SocialConnectMng.instance().logCustomEvent(eventName);
	}

	/**
	 * Starts MoviePlayerActivity explicitly, with the pack path, offset, size and volume in a
	 * bundle and the subtitles as a parcelable list, without a transition animation. mPlayingMovie
	 * is set before the start is posted to the UI thread, so IsMoviePlaying is true right away.
	 */
	public void PlayMovieFromPack(String moviePackPath, int moviePackOffset,
			int movieSize, ArrayList<MoviesSubtitleItem> subtitlesList,
			float prevVolume) {

		mPlayingMovie = true;

		Bundle bundle = new Bundle();
		bundle.putString("packName", moviePackPath);
		bundle.putInt("offset", moviePackOffset);
		bundle.putInt("size", movieSize);
		bundle.putFloat("volume", prevVolume);

		final Intent aIntent = new Intent(Intent.ACTION_VIEW);

		aIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		aIntent.setClassName(getContext(), MoviePlayerActivity.class.getName());
		aIntent.putExtras(bundle);
		aIntent.putParcelableArrayListExtra("subtitles", subtitlesList);
		mIntent = aIntent;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getContext().startActivity(aIntent);
			}
		});
		
	}

	public boolean IsMoviePlaying() {
		return mPlayingMovie;
	}

	public void startMoreGamesModule() {

	}

	public long GetCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Before API 19, returns the display height from metrics; from API 19 on, it returns this
	 * view's own height, which is 0 before the first layout.
	 */
	public int getScreenHeight() {
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int h = metrics.heightPixels;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			h = getHeight();
		}

		return h;
	}

	public void showInterstitial() {
		showInterstitial(null);
	}

	/**
	 * Looks up a string resource by name in the app's package and returns its value, or an empty
	 * string when no such resource exists.
	 */
	public String extractValue(String resourceName) {
		Context ctx = this.getContext();
		// load specified value from strings
		String resourceValue = "";
		int resourceId = ctx.getResources().getIdentifier(resourceName,
				"string", ctx.getPackageName());
		if (resourceId != 0) {
			resourceValue = ctx.getResources().getString(resourceId);
		}

		return resourceValue;
	}

	public void OpenSendMessageWindow(String emailTo, String body) {
		try {
			mActivity.OpenSendMessageWindow(emailTo, body);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public String getTexturesName() {
		return "uni";
	}

	public void terminateGame() {
		mActivity.terminateGame();
	}

	public void showVersionAlert(String title, String message) {
		mActivity.showAlertMessage(title, message);
	}

	public boolean isShowVersionAlert() {
		return mActivity.isShowAlertMessage();
	}

	public void showInterstitial(String point) {
		mActivity.showInterstitial(point);
	}

	public void setKeyboardShowed(boolean value) {
		m_keyboardShowed = value;
	}

	public int getKeyboardHeight() {
		if (mKeyboardHeight != 0) {
			return mKeyboardHeight;
		}

		return 0;
	}

	/**
	 * Showing uses toggleSoftInput with SHOW_FORCED; hiding targets this view's window token.
	 */
	public void ShowSoftKeyboard(boolean show) {
		InputMethodManager imm = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} else {
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	public String getExpansionFileDir() {
		return mPackFilesManager.getExpansinFileDir().getPath();
	}

	public String getExpansionFileName(boolean mainFile) {
		return mPackFilesManager.getExpansionFileName(mainFile);
	}

	public boolean isExpansionFileValid() {
		return mPackFilesManager.isExpansionFileValid();
	}

	// returns 0 - no connection, 1 - wifi or other, 2 - cellular
	public int getInternetConnectionType() {
		// Checked in order: Wi-Fi and Ethernet give 1, and mobile gives 2. Any other network type
		// gives 1 while connecting or connected and 0 otherwise, so a connected Bluetooth network
		// returns 1.
		ConnectivityManager cm = (ConnectivityManager) mActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork == null) { // no active network
			return 0;
		}
		if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
			return 1;
		}
		if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
			return 2;
		}

		if (activeNetwork.getState() == NetworkInfo.State.CONNECTING) {
			return 1;
		}
		if (activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
			return 1;
		}

		return 0;
	}

	public boolean canSendEmail() {
		return true;
	}

	/**
	 * Opens an email chooser addressed through a mailto: URI. With isDebug, the body is debugInfo
	 * and a logcat file from the pack manager is attached as a file: stream, while the device
	 * summary in text goes to the log. subject and failDesc are used only for the alert shown when
	 * no activity can take the chooser.
	 */
	public void sendEmail(String email, String subject, String failDesc,
			String userID, String socialID, String serverName,
			String debugInfo, boolean isDebug) {

		Intent intEmail = new Intent(Intent.ACTION_SENDTO);
		intEmail.setData(Uri.parse("mailto:" + email));
		if (isDebug) {

			intEmail.putExtra(Intent.EXTRA_TEXT, debugInfo);

			Log.v("gameview", debugInfo); // to check if values exist

			String text = "UserId: " + userID;
			text += "\nSocialId: " + socialID;
			text += "\nServer Name: " + serverName;
			text += "\nDebug-infos:";

			// Operating system
			text += "\nOS Version: " + System.getProperty("os.version") + "("
					+ android.os.Build.VERSION.INCREMENTAL + ")";

			// Operating system version
			text += "\nOS API Level: " + android.os.Build.VERSION.SDK_INT;

			// Device
			text += "\nDevice: " + android.os.Build.DEVICE;

			// Model (and Product)
			text += "\nModel (and Product): " + android.os.Build.MODEL + " ("
					+ android.os.Build.PRODUCT + ")";

			Log.v("gameview", text); // for checking if text is correct

			// A failure to write the logcat file only drops the attachment; the chooser still
			// opens.
			try {
				String logcatPath = mPackFilesManager.generateLogcatFile();
				intEmail.putExtra(Intent.EXTRA_STREAM,
						Uri.parse("file://" + logcatPath));
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		final Intent emailIntent = Intent.createChooser(intEmail,
				"Send email using...");
		try{
			getContext().startActivity(emailIntent);
		} catch (android.content.ActivityNotFoundException ex) {

			showEmailAlert(subject,failDesc);
			
		}
	}

	/**
	 * Unlike sendEmail, subject and body are always set. nativeOnReportCallback(true) follows a
	 * successful start; when no activity is found, the alert is shown and native code gets no
	 * callback.
	 */
	public void sendReportEmail(String email, String subject, String body,
			String failTitle, String failDesc) {

		Intent intEmail = new Intent(Intent.ACTION_SENDTO);
		intEmail.setData(Uri.parse("mailto:" + email));
		intEmail.putExtra(Intent.EXTRA_SUBJECT, subject);
		intEmail.putExtra(Intent.EXTRA_TEXT, body);

		final Intent emailIntent = Intent.createChooser(intEmail,
				"Send email using...");
		try{
			getContext().startActivity(emailIntent);
			nativeOnReportCallback(true);
			
		} catch (android.content.ActivityNotFoundException ex) {

			showEmailAlert(failTitle, failDesc);
			
		}
		
	}
	
	public void showEmailAlert(final String title, final String message){
		
		// Nothing is shown when there is no activity.
		if(mActivity != null){
			mActivity.showMailAlert(title, message);
		}

	}


	/**
	 * Fetches store prices on a new thread and reports them through nativeOnPurchaseInfoRecieved.
	 * The view is disabled while showDialog is set and re-enabled in finally. The worker loops
	 * until the billing service and its helper are set up and ready, then queries each SKU on its
	 * own so unknown ones can be listed separately.
	 */
	public void getPurchasesPrice(final ArrayList<String> skus,
			final boolean showDialog) {
		if (showDialog) {
			this.setEnabled(false);
		}

		Thread thr = new Thread() {
			public void run() {
				try {

					while (true) {
						if (mActivity.getBillingService() != null
								&& mActivity.getBillingService().getIapHelper() != null
								&& mActivity.getBillingService().getIapHelper()
										.isSetupDone()
								&& mActivity.getBillingService().getIapHelper()
										.isServiceReady()) {
							break;
						}
					}

					List<SkuDetails> combinedSkuDetails = new ArrayList<SkuDetails>();
					ArrayList<String> singleSkuContainer = new ArrayList<String>();
					List<String> invalidProducts = new ArrayList<String>();
					for (String sku : skus) {
						singleSkuContainer.clear();
						singleSkuContainer.add(sku);
						ArrayList<SkuDetails> skuDetails = new ArrayList<SkuDetails>();
						mActivity
								.getBillingService()
								.getIapHelper()
								.querySkuDetails("inapp",
										singleSkuContainer, skuDetails);

						// An empty answer marks the SKU invalid: skus [a, b] with no details for b
						// give productIds [a] and wrongProductIds [b].
						if (skuDetails.isEmpty()) {
							invalidProducts.add(sku);
						} else {
							combinedSkuDetails.addAll(skuDetails);
						}
					}

			
					List<String> productIds = new ArrayList<String>();
					List<String> prices = new ArrayList<String>();
					List<String> numericPrices = new ArrayList<String>();
					List<String> currencyCodes = new ArrayList<String>();

					// The four lists are filled together, so index i in each refers to the same
					// product.
					for (SkuDetails skuDetail : combinedSkuDetails) {
						productIds.add(skuDetail.getSku());
						prices.add(skuDetail.getPrice());
						currencyCodes.add(skuDetail.getCurrencyCode());
						numericPrices.add(skuDetail.getPriceAmountByString());
					}

					nativeOnPurchaseInfoRecieved(
							productIds.toArray(new String[productIds.size()]),
							prices.toArray(new String[prices.size()]),
							numericPrices.toArray(new String[numericPrices.size()]),
							currencyCodes.toArray(new String[currencyCodes.size()]),
							invalidProducts.toArray(new String[invalidProducts
									.size()]));
				} catch (RemoteException | JSONException e) {
					// On these exceptions no result reaches native code; the finally block still
					// re-enables the view.
					e.printStackTrace();
				} finally {
					if (showDialog) {
						setEnabled(true);
					}
				}
			}
		};

		thr.start();
	}

	/**
	 * Consumption runs on a new thread, so the billing call does not block the caller.
	 */
	public void closePurchaseTransaction(final String token, final float price) {
		Thread thr = new Thread() {
			public void run() {
				mActivity.getBillingService().consumePurchase(token, price);
			}
		};

		thr.start();
	}

	public void logTotalPurchase(float amount) {
		SocialConnectMng.instance().logTotalPurchase(amount);
	}

	public void sendMarketingStatistics(String key, String data){
		MarketingManager.instance().sendMarketingStatistics(key, data);
	}

	public void sendMarketingTimeStatistics(String key, String data, int firstLaunchTimestamp, int lastLaunchTimestamp)
	{
		MarketingManager.instance().sendMarketingTimeStatistics(key, data, firstLaunchTimestamp, lastLaunchTimestamp);
	}

	public void setIsServerProduction(boolean isServerProduction){
		MarketingManager.instance().setIsServerProduction(isServerProduction);
	}

	public void setKeepScreen(boolean keepScreen){
		if(keepScreen){
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}else{
			mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	// Package name
public String getPackageName(){
	return mActivity.getPackageName();
}

/**
 * Offers an input connection only while the game keyboard is marked shown; returning null
 * otherwise leaves the IME nothing to attach to. TYPE_NULL with a non-editor BaseInputConnection
 * makes committed text arrive as key events. IME_FLAG_NO_EXTRACT_UI keeps the IME from covering
 * the screen with its own text field.
 */
@Override
public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
	if (!m_keyboardShowed) {
		return null;
	}
	outAttrs.actionLabel = "";
	outAttrs.hintText = "";
	outAttrs.initialCapsMode = 0x0;
	outAttrs.initialSelStart = -1;
	outAttrs.initialSelEnd = -1;
	outAttrs.label = "";
	outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
			| EditorInfo.IME_ACTION_DONE;
	outAttrs.inputType = InputType.TYPE_NULL;

	return new BaseInputConnection(this, false);
}

/**
 * Reports the view as a text editor exactly while the keyboard is marked shown, matching
 * onCreateInputConnection.
 */
@Override
public boolean onCheckIsTextEditor() {
	return m_keyboardShowed;
}

public GooglePlusSC GetGooglePlusSC(){
	return mActivity.GetGooglePlusSC();
}

/**
 * The title arrives as UTF-32 bytes and is decoded before scheduling; nothing is scheduled without
 * a push manager. The decoded title goes first and notification second to
 * PushManager.scheduleNotification.
 */
public void scheduleNotification(String notification, int time, byte[] title) {
	PushManager pushManager = mActivity.getPushManager();
	if (pushManager != null) {
		try {
			String notifMsg = new String(title, "UTF-32");
			pushManager.scheduleNotification(notifMsg, notification, time);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}

	public String getPushToken() {
		return PushManager.getPushToken();
	}
	
	/**
	 * Builds a store link from the package name: a market: scheme details URI normally, or an http
	 * store page when IsAmazonVersion is true.
	 */
	public String getRateUrl(){
		
		String reviewUrl = ( !mActivity.IsAmazonVersion() ) ?
	    "market://details?id=" :
        "http://www.amazon.com/gp/mas/dl/android?p=";
	    
	    return reviewUrl + getPackageName(); 
		
	}

	/**
	 * A null app version becomes an empty string.
	 */
	public String getBundleShort(){
	    String appVersion = mActivity.GetAppVersion();
	    String bundleShort = "";
	    
		if(appVersion != null){
			bundleShort = appVersion;
		}
        
        return bundleShort;
    }

	public void unlockAchievement(String achievementId){
	    mActivity.unlockAchievement(achievementId);
    }

    public void showAchievement(){
	    mActivity.showAchievement();
    }

    public byte[] getLocaleName(String lang){
	    return mActivity.getLocaleName(lang);
    }
    
    public String[] getListOfAssetFiles(){
    	return mActivity.getListOfAssetFiles();
    }
    
    public String getDDNASessionId(){
    	return MarketingManager.instance().getDDNASessionId();
    }

	public String getDDNAUserId(){
		return MarketingManager.instance().getDDNAUserid();
	}
	
	/**
	 * MarketingManager is re-initialized only when userId differs from its current id, ignoring
	 * case; the crash-report user id is set on every call.
	 */
	public void StartDDNA(String userId, String sessionId){
		if(!MarketingManager.instance().getDDNAUserid().equalsIgnoreCase(userId)){
			MarketingManager.instance().initDeltaDNA(userId, sessionId);
		}
		Crashlytics.setUserIdentifier(userId);
	}

	/*
	* Returns the CHANNEL value from the application meta-data,
	* or an empty string if it is not found.
	* */
	public String getChannel(){
		String channel = mActivity.getValueFromAppMetadata("CHANNEL");
		if(channel == null){
			channel = "";
		}
		return channel;
	}
	
	/*
	* Returns brand of phone
	*/
	public String getDeviceBrand(){
	    String brandName = Build.BRAND;
	    
		if(brandName == null){
			brandName = "";
		}
		return brandName;
	}

	public void showZendeskHelpCenter(String title, String zendeskUrl,
									  String appId, String clientId,
									  boolean showContactus, String append) {
		mActivity.showZendeskHelpCenter(title, zendeskUrl,
				appId, clientId,
				showContactus, append);
	}

	public void showAd(){
		mActivity.showAd();
	}

	public void checkZendeskTickets(){
		mActivity.checkZendeskTickets();
	}

	/**
	 * Stores the name as a crash-report value under the key "Update emitter name".
	 */
	public void sendEmitterCrashName(String name){
		Crashlytics.setString("Update emitter name", name);
	}
	
}
