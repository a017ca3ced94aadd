/*
 * Hosts a native game engine in a GLSurfaceView, creating an OpenGL ES 3 context with an ES 2
 * fallback. Lifecycle and render hooks call JNI methods under mRendererLock, while touch and key
 * events call them directly. mGLInited and mNativeInited gate the native calls: the first
 * renderGame call runs initOpenGL and replays the size stored by resizeGame. Later calls run one
 * queued GL task, deliver pending edit text, then update. Many public methods forward to
 * MainActivity, billing, marketing or email intents. Price queries send one async request per
 * product and report to native code once every answer arrives.
 */
package com.norroren;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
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
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.bosphere.filelogger.FL;
import com.norroren.mediaplayer.MoviePlayerActivity;
import com.norroren.mediaplayer.MoviesSubtitleItem;
import com.norroren.socialconnect.GooglePlusSC;
import com.norroren.socialconnect.SocialConnectMng;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class GameView  extends GLSurfaceView
{	
	/**
	 * Attribute key paired with a version number in the eglCreateContext attribute lists below;
	 * each list ends with EGL10.EGL_NONE.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final String LOG_TAG = "GameView";
	private MainActivity mActivity = null;
	private PackFilesManager mPackFilesManager = null;	
	/**
	 * Serialises native engine calls made by renderGame, resizeGame, initialisation and lifecycle
	 * callbacks. Because it is a ReentrantLock, renderGame can call CheckNativeUpdateMode, which
	 * takes it again; every lock() needs an unlock() on the same thread.
	 */
	private final ReentrantLock mRendererLock = new ReentrantLock();
	/**
	 * Set only by initOpenGL after nativeInitGL. While false, renderGame initialises instead of
	 * drawing, resizeGame only records the size, glSurfaceCreated records the config, and
	 * afterLogos asks the activity to show the game view.
	 */
	private final AtomicBoolean mGLInited = new AtomicBoolean(false);
	/**
	 * Set at the end of initNativePart; onPause and onResume skip their native calls until then.
	 */
	private final AtomicBoolean mNativeInited = new AtomicBoolean(false);
	/**
	 * Config captured by glSurfaceCreated before GL initialisation; setCurrentContext uses it to
	 * build the texture loading context and its pbuffer.
	 */
	private EGLConfig mGLConfig = null;

	/**
	 * Size recorded by resizeGame before GL is initialised. Right after initOpenGL, renderGame
	 * passes it to resizeGame again so the first nativeResize is not lost.
	 */
	private int		mWidth = 0;
	private int		mHeight = 0;
	/**
	 * Estimated soft keyboard height in pixels, 0 when no keyboard is detected. It is written by
	 * the layout listener in the constructor and by the fallback check at the end of renderGame.
	 */
	private int  mKeyboardHeight = 0;
	/**
	 * Raised by the keyboard estimates whenever the height changes, and cleared by renderGame
	 * after it calls nativeOnChangeKeyboardSize, so native code is told once per change. It is
	 * volatile because the writers and the reader can run on different threads.
	 */
	private volatile boolean mIsKeyboardSizeChanged = false;
	/**
	 * Set through setKeyboardShowed. It decides whether this view acts as a text editor for the
	 * input method. It also decides whether a vanishing keyboard makes the estimates call
	 * nativeOnKeyBoardHide and hideEditText.
	 */
	private boolean m_keyboardShowed = false;
	/**
	 * Largest screen height seen so far. It only grows, taking the larger of getScreenHeight and
	 * the visible frame bottom, so a shrinking visible frame shows up as keyboard height.
	 */
	private int mScreenHeight = 0;

	/**
	 * Indexed by textureCompressionType minus one in getDataPackName; type 0 or any value above
	 * the array length uses no suffix.
	 */
	private static final String[] dataPackSuffix = { "etc", "pvrtc", "atc", "dxt" };
	/**
	 * Set by setTextureCompressionType and passed unchanged to nativeInit, so it has to be set
	 * before initNativePart runs for native code to see it.
	 */
	private int                    textureCompressionType = 0;

	/**
	 * Extension string given to the constructor and passed on to nativeInit.
	 */
	private String m_glExtensionsString = null;
	
	/**
	 * Latest text from OnEditTextChanged, guarded by mEditLock. renderGame hands it to
	 * nativeOnTextEdited and resets it to null, so several edits between two frames arrive as the
	 * last one only.
	 */
	private String mEditString = null;
	private final ReentrantLock mEditLock = new ReentrantLock();	
	
	/**
	 * Render context, EGL instance and display recorded by ContextFactory.createContext.
	 * setCurrentContext needs all three to create a context that shares objects with the render
	 * context.
	 */
	EGLContext mRenderContext = null;
	EGL10 mEgl = null;
	EGLDisplay mEglDisplay = null;
	
	/**
	 * Id of the thread that owns the texture loading context, or -1 when none exists.
	 * createContext resets it so the next setCurrentContext call builds a new one.
	 */
	Long mTextureLoadingThreadId = -1L;
	EGLContext mTextureLoadingContext = null;
	/**
	 * The texture loading context is made current on this one by one pixel pbuffer, as it has no
	 * window surface of its own.
	 */
	EGLSurface mBufferSurface = null;

	private final boolean _isClientKnowsKeyboardSize = false;

	public PackFilesManager getPackFilesManager() {
		return mPackFilesManager;
	}

	/**
	 * Logs the pending EGL error, if any, with the given prompt. eglGetError also resets the error
	 * to EGL_SUCCESS, so the Before check clears older errors and the After check reports only
	 * errors raised since then.
	 */
	private static void checkEglError(String prompt, EGL10 egl) {
		int error = egl.eglGetError();
		if (error != EGL10.EGL_SUCCESS) {
			FL.e("gameview", String.format("%s: EGL error: 0x%x", prompt, error));
		}
	}

	/**
	 * Draws text into a PNG using a temporary TextView. fontSize is in pixels, and fontColor goes
	 * through Color.parseColor, for example #FFFFFF. The font comes from
	 * assets/fonts/<fontName>.ttf when present, else the default typeface. The bitmap takes the
	 * measured size of the view, so it can be smaller than width and height.
	 */
	public byte[] getImageFromText(String text, String fontName, int fontSize, int textStyle, boolean isSingleLine, int width, int height, String fontColor){
		// Empty text becomes one space so the measured size is not zero, as Bitmap.createBitmap
		// rejects a zero width or height.
		if (text.isEmpty()) {
			text = " ";
		}
		MainActivity activity = mActivity;
		TextView tx = new TextView(activity);
		tx.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		tx.setTextColor(Color.parseColor(fontColor));
		tx.setBackgroundColor(Color.TRANSPARENT);

		boolean isFontExists = false;
		try {
			// Looks the font up in the asset folder listing; an IOException leaves isFontExists
			// false and the default typeface in place.
			isFontExists = Arrays.asList(activity.getAssets().list("fonts")).contains(fontName + ".ttf");
		} catch (IOException error) {}

		if (isFontExists){
			Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/" + fontName + ".ttf");
			com.bosphere.filelogger.FL.v("image text", "typeface created: " + fontName);
			tx.setTypeface(font, Typeface.NORMAL);
		} else {
			com.bosphere.filelogger.FL.v("image text", "typeface not created: " + fontName);
		}

		CharSequence txt = text.subSequence(0,text.length());
		tx.setText(txt);

		// Caps the width at width pixels; longer text wraps onto more lines unless isSingleLine is
		// set.
		tx.setMaxWidth(width);

		if (isSingleLine){
			// Single line mode keeps one line and ends text that does not fit with an ellipsis.
			tx.setSingleLine();
			tx.setEllipsize(TextUtils.TruncateAt.END);
		}

		// width and height are passed as raw MeasureSpec values. A plain pixel count such as 300
		// has zero mode bits, which is MeasureSpec.UNSPECIFIED, so the view sizes itself to its
		// text, bounded by setMaxWidth.
		tx.measure(width, height);
		int measuredWidth = tx.getMeasuredWidth();
		int measuredHeight = tx.getMeasuredHeight();
	
		Bitmap b = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);

		// A view draws within the bounds set by layout, so it is laid out at its measured size
		// before draw.
		tx.layout(0, 0, measuredWidth, measuredHeight);
		tx.draw(c);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect here.
		b.compress(Bitmap.CompressFormat.PNG, 100, bos);
		return bos.toByteArray(); 
	}

	/**
	 * Creates the render context for GLSurfaceView, asking for ES 3 first and ES 2 if that fails.
	 * It records the context and display so setCurrentContext can later create a second context
	 * sharing its objects.
	 */
	private class ContextFactory implements GLSurfaceView.EGLContextFactory {
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {			
			com.bosphere.filelogger.FL.w("gameview", "creating OpenGL ES (version >= 3.0) context");
			checkEglError("Before eglCreateContext", egl);
			int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 3, EGL10.EGL_NONE };
			EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
			// eglCreateContext returns EGL_NO_CONTEXT when the requested client version cannot be
			// created, which triggers the ES 2 attempt.
			if (context == EGL10.EGL_NO_CONTEXT){
				com.bosphere.filelogger.FL.w("gameview", "creating OpenGL ES (version >= 2.0) context");
				int[] attrib_listEs2 = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
				context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_listEs2);
			}			
			checkEglError("After eglCreateContext", egl);
			mRenderContext = context;
			mEgl = egl;
			mEglDisplay = display;
			// Any texture loading context belongs to an earlier render context, so both fields are
			// cleared and the next setCurrentContext call builds a fresh shared one.
			mTextureLoadingContext = null;
			mTextureLoadingThreadId = -1L;
			
			// Asks GLSurfaceView to keep this context across onPause so GL objects survive; the
			// constructor sets the same flag.
			setPreserveEGLContextOnPause(true);
			return context;
		}
		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
		{
			egl.eglDestroyContext(display, context);
		}
	}

	/**
	 * Creates a context whose third eglCreateContext argument is the render context, so textures
	 * uploaded on the loading thread are visible to rendering. It tries ES 3 and then ES 2, like
	 * ContextFactory.
	 */
	private void createTextureLoadingContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig, EGLContext context)
	{
		int surfaceAttribs[] = {
                EGL10.EGL_WIDTH, 1,
                EGL10.EGL_HEIGHT, 1,
                EGL10.EGL_NONE
        };

		mBufferSurface = egl.eglCreatePbufferSurface(display, eglConfig, surfaceAttribs);

		checkEglError("Before eglCreateContext (texture loading context)", egl);
		int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 3, EGL10.EGL_NONE };
		EGLContext tempContext = egl.eglCreateContext(mEglDisplay, eglConfig, context, attrib_list);
		if (tempContext == EGL10.EGL_NO_CONTEXT){
			int[] attrib_listEs2 = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
			tempContext = egl.eglCreateContext(mEglDisplay, eglConfig, context, attrib_listEs2);
		}			
		checkEglError("After eglCreateContext (texture loading context)", egl);
		mTextureLoadingContext = tempContext;
	}

	public void lock()
	{
		// lock and unlock let outside code hold mRendererLock around work that must not overlap a
		// frame or a native lifecycle call. Each lock has to be matched by unlock on the same
		// thread.
		mRendererLock.lock();
	}
	
	public void unlock()
	{
		mRendererLock.unlock();
	}	

	public boolean isNativeInited() { return (mNativeInited.get()); }    
        
	public void stopLogos(boolean immediately) {
		mActivity.StopLogos(immediately);
	}
		
	public void setProgressValue(double value) {
		mActivity.setProgressValue(value);
	}
	
	public void openEmailApp() {
				// Errors thrown by the activity are printed and not passed back to the caller;
				// showBrowser and showToRatingRequest do the same.
				try {
					mActivity.showNewsSubscriber();
				} catch (Throwable e) {
					e.printStackTrace();
				}
	}
	
	public void showBrowser(String address, final int openType){	
		try {
			mActivity.showBrowser(address, openType);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void showBrowser(int openType){
		try {
			mActivity.showBrowser(openType);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void enableInAppPurchases() {
		mActivity.enableInAppPurchases();
	}

	public boolean requestPurchase(final String itemName) {
		com.bosphere.filelogger.FL.d("Purchase", "RequestPurchase:" + itemName);
		return mActivity.requestPurchase(itemName);
	}

	public boolean restorePurchase() {
		com.bosphere.filelogger.FL.d("Purchase", "RestorePurchase:");
		return mActivity.restorePurchase();
	}

	public void onStart() {
		// Runs nativeOnStart under mRendererLock so it cannot overlap a frame. Unlike onPause and
		// onResume it does not check mNativeInited, and the constructor calls it before
		// initNativePart has run.
		mRendererLock.lock();
		nativeOnStart();	
		mRendererLock.unlock();
	}

	public void onStop() {		
		mRendererLock.lock();
		nativeOnStop();		
		mRendererLock.unlock();
	}

	@Override
	public void onPause() {
		// super.onPause pauses the GL rendering thread first; native pause runs only once
		// initNativePart has finished.
		super.onPause();

		if (!(mNativeInited.get()))
			return;

		mRendererLock.lock();
		nativeOnPause();
		mRendererLock.unlock();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Clears the flag set by PlayMovieFromPack, so isMoviePlaying reports false once this view
		// resumes, whether or not native code is ready.
		mPlayingMovie = false;

		if (!mNativeInited.get()) {
			return;
		}

		// Native resume and the renewed subscription query start under the lock.
		// getRenewedSubscriptions only starts a thread, so the lock is not held while that thread
		// waits for billing.
		mRendererLock.lock();
		nativeOnResume();	
		getRenewedSubscriptions();
		mRendererLock.unlock();	
		// Raises this view above its siblings in the parent layout again.
		this.getParent().bringChildToFront(this);
	}

	public void onFocusChanged(boolean flag)
	{
		// Forwards focus changes; a Throwable from native code is printed so the unlock below
		// still runs.
		mRendererLock.lock();
		try {
			nativeOnFocusChanged(flag);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		mRendererLock.unlock();
	}

	/**
	 * Types 1 to 4 add a suffix. For example, type 2 turns "data" into "data_pvrtc"; any
	 * other type returns the name unchanged.
	 */
	public String getDataPackName(String originalName) {
		String fullName = originalName;
		
		if (textureCompressionType <= dataPackSuffix.length && textureCompressionType > 0) {
			fullName += "_" + dataPackSuffix[textureCompressionType - 1];
		}
		return fullName;
	}

	public void setTextureCompressionType(int type) {
		// getDataPackName reads the current value on each call, but nativeInit sees only the value
		// set before initNativePart.
		textureCompressionType = type;
	}

	public GameView(Context context, AttributeSet attrs) {
		// Layout inflation constructor. It leaves mActivity null and sets no renderer, context
		// factory or config chooser, so only the MainActivity constructor yields a working game
		// view.
		super(context, attrs);
		FL.v("gameview", "contructor");
	}

	public GameView(MainActivity activity, final String glExtensionsString) {		
		// Builds the working view. The context factory and config chooser are set before
		// setRenderer, as GLSurfaceView requires. The keyboard layout listener, immersive mode,
		// nativeOnStart and the first server list download follow.
		super(activity);
		mActivity = activity;	

		m_glExtensionsString = glExtensionsString;
		// Crash reporter instance used by sendCrashValue and startMarketingSDKs.
		mCrashlytics = FirebaseCrashlytics.getInstance();

		mPackFilesManager = activity.GetPackFilesManager();

		setEGLContextFactory(new ContextFactory());
		setEGLConfigChooser(new ConfigChooser(8, 8, 8, 0, 16, 0));		
		
		setRenderer(new GameRenderer(this));
		// Frames are drawn back to back. SetNativeUpdateMode switches to RENDERMODE_WHEN_DIRTY for
		// NUM_SILENT, and CheckNativeUpdateMode does so after a NUM_ONCE frame.
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		setPreserveEGLContextOnPause(true);

		final GameView self = this;

		// Estimates keyboard height on each layout pass. Example: mScreenHeight 2400 and a visible
		// frame from 0 to 1500 give diff 900. A status bar of 80 leaves 820, which is above 100,
		// so mKeyboardHeight becomes 820 and the edit box moves up by 820 minus the old height.
		getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						self.getWindowVisibleDisplayFrame(r);
						int diff = 0;
						int screenHeight = self.getScreenHeight();
						// mScreenHeight only grows, so it holds the full height even while the
						// keyboard shrinks the visible frame.
						if(mScreenHeight < screenHeight){
							mScreenHeight = screenHeight;
						}
						if(mScreenHeight < r.bottom){
							mScreenHeight = r.bottom;
						}
						diff = mScreenHeight - (r.bottom - r.top);
						// Status bar height is looked up by name in the platform resources; if it
						// is missing, resourceId is 0 and nothing is subtracted.
						int resourceId = self.getResources().getIdentifier("status_bar_height",
								"dimen", "android");
						if (resourceId > 0) {
							diff -= self.getResources().getDimensionPixelSize(resourceId);
						}

						int oldSize = mKeyboardHeight;

						// A difference of 100 pixels or less is taken to mean no keyboard is
						// shown.
						if (diff > 100){
							mKeyboardHeight = diff;
							MainActivity activity = mActivity;
							// Shifts the edit box by the change only, so a keyboard growing from
							// 820 to 900 moves it 80 more pixels up. The else branch does not move
							// it back.
							activity.mTextEdit.setY((activity.mTextEdit.getY()) - ((diff - oldSize)));
							// Native code is notified only when the height changed, not on every
							// layout pass.
							if (oldSize != diff){
								mIsKeyboardSizeChanged = true;
							}
						} else {
							mKeyboardHeight = 0;
							// Only a change from a keyboard to none triggers the hide. While
							// m_keyboardShowed is false, native code and the edit box are left
							// alone.
							if (oldSize != 0){
								mIsKeyboardSizeChanged = true;
								if (m_keyboardShowed) {
									nativeOnKeyBoardHide();
									hideEditText();
								}
							}
						}
					}
				});

		enableImmersiveMode();

		// Starts the native side as soon as the view exists, before initNativePart; see onStart.
		onStart();

		// The download runs on a new thread because a blocking network call on the main thread
		// throws NetworkOnMainThreadException; runOnUiThread only decides where that thread is
		// started.
		mActivity.runOnUiThread(() -> {
			new Thread(this::downloadTestServerListJson).start();
		});

		this.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				com.bosphere.filelogger.FL.i(LOG_TAG, visibility + "");
			}
		});
	}

	/**
	 * Collects device data and calls nativeInit under mRendererLock, then sets mNativeInited. The
	 * advertising id is fetched on its own thread and reaches native code through nativeSetAdId,
	 * possibly before or after nativeInit, which itself gets an empty advert_id. An unavailable id
	 * is sent as an empty string.
	 */
	private void initNativePart() {
		DisplayMetrics outMetrics = new DisplayMetrics();
		com.bosphere.filelogger.FL.e(LOG_TAG, "initNativePart1");
		// getRealMetrics reports the full physical display, including system bar areas, unlike
		// getScreenHeight below.
		mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
		com.bosphere.filelogger.FL.e(LOG_TAG, "initNativePart2 width=" + getWidth() + "height " + getHeight());
		new Thread(new Runnable() {
			@Override
			public void run() {
				AdvertisingIdClient.Info adInfo = null;
				try {
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
				}
				catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				}
				if (adInfo != null)
				{
					try {
						// A NullPointerException from this call is printed and no id is sent.
						nativeSetAdId(adInfo.getId());
					} catch (NullPointerException e) { e.printStackTrace(); }
				}
				else
					nativeSetAdId("");
			}
		}).start();
		com.bosphere.filelogger.FL.e(LOG_TAG, "initNativePart4");	
		mRendererLock.lock();

		Locale current = getResources().getConfiguration().locale;
		String[] assetFiles = getListOfAssetFiles();
		List<String> lozalizationPaths = new ArrayList<String>();
		// Every asset path containing localization is passed to nativeInit as a localization file.
		for(String fileName : assetFiles) {
			if (fileName.contains("localization")) {
				lozalizationPaths.add(fileName);
			}
		}
		String script = "";

		// Chinese locales also get a script: zh-CN gives hans, and any other zh country, such as
		// zh-TW, gives hant. Other languages pass an empty script.
		if (current.getLanguage().equalsIgnoreCase("zh")) {
			if (current.getCountry().equalsIgnoreCase("CN")) {
				script = "hans";
			} else {
				script = "hant";
			}
		}

		// Country is lowercased, so US becomes us; the time zone is an id such as Europe/Berlin.
		nativeInit(current.getLanguage(), current.getCountry().toLowerCase(),
			Calendar.getInstance().getTimeZone().getID(), mPackFilesManager.getDataFolder(),
				mPackFilesManager.getUserDataDir(), textureCompressionType, m_glExtensionsString, mActivity.GetUniqueId(), "", SupportedFeaturesHelper.getSupportedFeatures(),
				outMetrics.widthPixels, outMetrics.heightPixels, outMetrics.densityDpi, script, lozalizationPaths.toArray(new String[lozalizationPaths.size()]), isRetina());
		mRendererLock.unlock();
		com.bosphere.filelogger.FL.e(LOG_TAG, "initNativePart5");
		// Set after the lock is released, so onPause and onResume begin calling native code only
		// once nativeInit has returned.
		mNativeInited.set(true);
	}

	public void afterLogos(){
		// When GL is not ready yet, asks the activity to show the game view, which initOpenGL also
		// does when it finishes; otherwise the loading screen starts at once.
		if (mGLInited.get() == false) {
			mActivity.requestShowGameView();
		}
		else {
			mActivity.launchLoadingScreen();
		}
	}

	public void initOpenGL(EGLConfig glConfig){
		// Runs native initialisation first, then nativeInitGL under the lock. It sets mGLInited so
		// the next renderGame draws, and finally asks the activity to show the game view.
		initNativePart();
		mRendererLock.lock();
		com.bosphere.filelogger.FL.w(LOG_TAG, "EGL INIT");
		nativeInitGL();		
		mGLInited.set(true);		
		mRendererLock.unlock();
		mActivity.requestShowGameView();
	}

	public void showGameLayout(){
		// Layout changes have to happen on the UI thread, so the call is posted there.
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mActivity.showGameLayout();
			}
		}
		);
	}

	public void renderGame()
	{
		// The first call initialises and returns without drawing. Later calls run one queued GL
		// task. Then, under the lock, they apply NUM_ONCE, deliver pending edit text, update or
		// stand by, and report a keyboard size change. After unlocking, if a keyboard is flagged
		// as shown but none was measured, the layout estimate is repeated here.
		if (mGLInited.get() == false)
		{
			com.bosphere.filelogger.FL.e(LOG_TAG, "renderGame gl not init");
			initOpenGL(mGLConfig);
			// Replays the size that resizeGame stored while GL was not ready.
			resizeGame(mWidth, mHeight);
			return;
		}

		// At most one queued task runs per frame, before the lock is taken.
		ExecuteGlThreadTask();

		mRendererLock.lock();
		// Takes mRendererLock again on the same thread, which ReentrantLock allows.
		CheckNativeUpdateMode();

		mEditLock.lock();
		if (mEditString != null){
			// Line count is 0 when there is no activity.
			nativeOnTextEdited(mEditString, mActivity != null ? mActivity.getEditTextLines() : 0);
			mEditString = null;
		}
		mEditLock.unlock();
			// Without window focus the engine gets nativeStandBy instead of nativeUpdate.
			if (!mActivity.hasWindowFocus()) {
				nativeStandBy();
		}else {
			try {
				// A Throwable from the update is printed so the frame continues and the lock is
				// released.
				nativeUpdate();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		if(mIsKeyboardSizeChanged)
		{
			nativeOnChangeKeyboardSize();
			mIsKeyboardSizeChanged = false;
		}

		mRendererLock.unlock();

		// Fallback for when the layout listener has not measured a keyboard yet; it repeats the
		// same estimate and thresholds.
		if (m_keyboardShowed && mKeyboardHeight <= 0) {
			Rect r = new Rect();
			getWindowVisibleDisplayFrame(r);
			int diff = 0;
			int screenHeight = getScreenHeight();
			if (mScreenHeight < screenHeight) {
				mScreenHeight = screenHeight;
			}
			if (mScreenHeight < r.bottom) {
				mScreenHeight = r.bottom;
			}
			diff = mScreenHeight - (r.bottom - r.top);

			int resourceId = getResources().getIdentifier("status_bar_height",
					"dimen", "android");
			if (resourceId > 0) {
				diff -= getResources().getDimensionPixelSize(resourceId);
			}

			int oldSize = mKeyboardHeight;

			if (diff > 100) {
				mKeyboardHeight = diff;
				final int newSize = diff;
				// View changes belong on the UI thread, so the edit box move is posted there.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mActivity.mTextEdit.setY((mActivity.mTextEdit.getY())
								- ((newSize - oldSize)));
					}
				});
				if (oldSize != diff) {
					mIsKeyboardSizeChanged = true;
				}
			} else {
				mKeyboardHeight = 0;
				if (oldSize != 0) {
					mIsKeyboardSizeChanged = true;
					if (m_keyboardShowed) {
						nativeOnKeyBoardHide();
						hideEditText();
					}
				}
			}
		}
	}	

	/**
	 * Work queued for the thread that calls renderGame. ExecuteGlThreadTask runs one task per
	 * frame, and GTT_NONE means the queue was empty.
	 */
	enum GlThreadTasks { GTT_NONE,
						 GTT_ResumeMusic,
						 GTT_PauseMusic,
						 GTT_OnContextRestored }

	/**
	 * SetNativeUpdateMode pushes NUM_ONCE and NUM_SILENT on m_aStateStack, and NUM_REGULAR pops
	 * the top one.
	 */
	enum NativeUpdateMode { NUM_REGULAR,
							NUM_ONCE,
							NUM_SILENT }

	/**
	 * The top entry decides the render mode; an empty stack counts as NUM_REGULAR.
	 */
	private final Stack<NativeUpdateMode>   m_aStateStack = new Stack<NativeUpdateMode>();
	boolean bDestroyed = false;
	/**
	 * Queue of pending GL tasks. CopyOnWriteArrayList lets other threads add while renderGame
	 * reads, at the cost of copying the array on each write.
	 */
	List<GlThreadTasks> m_aGlThreadTasks = new CopyOnWriteArrayList<GlThreadTasks>();

	public void SetNativeUpdateMode(NativeUpdateMode mode)
	{
		// Every NUM_REGULAR call is expected to match an earlier NUM_ONCE or NUM_SILENT call.
		// Example: pushing NUM_SILENT gives RENDERMODE_WHEN_DIRTY. Pushing NUM_ONCE gives
		// RENDERMODE_CONTINUOUSLY until the next frame's CheckNativeUpdateMode. NUM_REGULAR then
		// pops back to NUM_SILENT, and another pops to an empty stack and continuous rendering.
		com.bosphere.filelogger.FL.d(LOG_TAG, "qqq: SetNativeUpdateMode: " + mode);
		mRendererLock.lock();
		switch(mode){
			case NUM_REGULAR:
				m_aStateStack.pop();
				break;

			default:
			case NUM_ONCE:
			case NUM_SILENT:
				m_aStateStack.add(mode);
				break;
		}

		NativeUpdateMode currentState = NativeUpdateMode.NUM_REGULAR;
		try {
			currentState = m_aStateStack.peek();
		}
		catch(EmptyStackException ex){
		}
		switch (currentState){
			default:
			case NUM_REGULAR:
			case NUM_ONCE:
				setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
				break;

			case NUM_SILENT:
				setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
				break;
		}
		mRendererLock.unlock();
	}

	private void CheckNativeUpdateMode(){
		// When NUM_ONCE is on top, switches to RENDERMODE_WHEN_DIRTY during the frame. Rendering
		// then stops after this frame until requestRender is called or the mode changes again.
		mRendererLock.lock();
		NativeUpdateMode currentState = NativeUpdateMode.NUM_REGULAR;
		try {
			currentState = m_aStateStack.peek();
		}
		catch(EmptyStackException ex){
		}
		if (NativeUpdateMode.NUM_ONCE == currentState){
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
		mRendererLock.unlock();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		com.bosphere.filelogger.FL.d(LOG_TAG, "qqq: surfaceChanged begin");
		super.surfaceChanged(holder, format, w, h);
		com.bosphere.filelogger.FL.d(LOG_TAG, "qqq: surfaceChanged end");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		com.bosphere.filelogger.FL.d(LOG_TAG, "qqq: surfaceCreated begin");
		super.surfaceCreated(holder);
		com.bosphere.filelogger.FL.d(LOG_TAG, "qqq: surfaceCreated end");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		com.bosphere.filelogger.FL.d(LOG_TAG, "qqq: surfaceDestroyed begin");
		super.surfaceDestroyed(holder);
		com.bosphere.filelogger.FL.d(LOG_TAG, "qqq: surfaceDestroyed end");

		bDestroyed = true;
	}

	public void glSurfaceCreated(GL10 gl, EGLConfig glConfig) {
		// On the first surface the config is kept for initialisation. When a surface is created
		// after GL is initialised, a context restore task goes to the front of the queue and a
		// frame is requested, so renderGame calls nativeContextLost next.
		if (mGLInited.get() == true) {
			AddGlThreadTask(GlThreadTasks.GTT_OnContextRestored, true);
			requestRender();
		}
		else {
			mGLConfig = glConfig;
		}
	}
	
	public void onContextLost(){
		nativeContextLost();	
	}
	
	public void resizeGame(int w, int h) {	
		// Before GL is initialised the size is only stored, and renderGame replays it; afterwards
		// nativeResize runs under the lock.
		if (mGLInited.get() == false) { 
			mWidth = w;
			mHeight = h;
			return;
		}

		mRendererLock.lock();
		com.bosphere.filelogger.FL.w(LOG_TAG, "EGL RESIZE " + w + ":" + h);
		nativeResize(w, h);
		mRendererLock.unlock();
	}

	void AddGlThreadTask(GlThreadTasks task)
	{
		AddGlThreadTask(task, false);
	}

	void AddGlThreadTask(GlThreadTasks task, boolean first)
	{
		com.bosphere.filelogger.FL.d(LOG_TAG, "qqq: AddGlThreadTask " + task);
		// first puts the task at the head, so it runs on the next frame ahead of older tasks.
		if (first){
			m_aGlThreadTasks.add(0, task);
		}
		else{
			m_aGlThreadTasks.add(task);
		}
	  }

	  GlThreadTasks GetGlThreadTask(){
	  	// Takes the head task and drops every later copy of it, so a queue of PauseMusic,
	  	// ResumeMusic, PauseMusic yields PauseMusic and leaves only ResumeMusic. An empty queue
	  	// yields GTT_NONE.
	  	GlThreadTasks res = GlThreadTasks.GTT_NONE;
		if (!m_aGlThreadTasks.isEmpty()) {
	  		res = m_aGlThreadTasks.get(0);
	  		m_aGlThreadTasks.remove(0);
			com.bosphere.filelogger.FL.d(LOG_TAG, "qqq: GetGlThreadTask " + res);
			// Remove duplicates
			while( m_aGlThreadTasks.remove(res));
		}
		return res;
	  }

	void ExecuteGlThreadTask() {
		GlThreadTasks task = GetGlThreadTask();
		switch(task){
			case GTT_ResumeMusic:
				nativeOnResumeMusic();
			return;

			case GTT_PauseMusic:
				nativeOnPauseMusic();
				return;

			case GTT_OnContextRestored:
				// A restored context is reported to native code through onContextLost, which calls
				// nativeContextLost.
				onContextLost();
				return;

			default:
				return;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{	
		// HOME is consumed without action. BACK goes to native code only while this view has
		// focus, hides the edit box when a keyboard height is known, and is always consumed. Other
		// keys use the default handling.
		switch(keyCode) {	
		// HOME key
		case KeyEvent.KEYCODE_HOME:
			return true;

		// BACK key
		case KeyEvent.KEYCODE_BACK: {
			if(this.hasFocus()) { 				
				nativeOnKeyEvent(event.getAction(), event.getKeyCode(), event.getUnicodeChar());
			}
			if (mKeyboardHeight != 0.0f) {
				hideEditText();
			}
			return true;
		}
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{	
		switch(keyCode)
		{			
			// Only the BACK release is forwarded, and it is consumed even when the view lacks
			// focus.
			case KeyEvent.KEYCODE_BACK:
			{
				if(this.hasFocus()) 
					nativeOnKeyEvent(event.getAction(), event.getKeyCode(), event.getUnicodeChar());
			}
			return true;

			default:
				return super.onKeyUp(keyCode, event); 
		}
	}

	/**
	 * Touches below the top of the keyboard are dropped: with mScreenHeight 2400 and an 820 pixel
	 * keyboard, any y above 1580 is swallowed. Native event types are 0 for down, 1 for up and 2
	 * for move.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{			
		// ACTION_MASK strips the pointer index bits, so a second finger going down compares equal
		// to ACTION_POINTER_DOWN.
		int action = (event.getAction() & MotionEvent.ACTION_MASK);
		
		// Touches over the soft keyboard area are swallowed
		if(getKeyboardHeight() > 0 && event.getY() > mScreenHeight - getKeyboardHeight())
			return true;
	    
	    switch(action) 
	    {
	    	case MotionEvent.ACTION_DOWN:
	    		nativeOnTouchEvent(0, event.getX(), event.getY(), event.getPointerId(0));
	    		break;
	    		
	    	case MotionEvent.ACTION_UP:
	    		nativeOnTouchEvent(1, event.getX(), event.getY(), event.getPointerId(0));
	    		// ACTION_UP ends the last pointer, so native touch tracking is cleared after the
	    		// up event.
	    		nativeClearTouchTracks();
	    		break;
	    		
	    	case MotionEvent.ACTION_POINTER_DOWN:
	    		// The index sits in the bits above the action: a second finger down gives
	    		// getAction 0x0105, and 0x0100 shifted right by 8 is index 1.
	    		final int downPointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;	    		
	    		nativeOnTouchEvent(0, event.getX(downPointerIndex), event.getY(downPointerIndex), event.getPointerId(downPointerIndex));				
	    		break;
	    		
	    	case MotionEvent.ACTION_POINTER_UP: 
	    		final int upPointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	    		nativeOnTouchEvent(1, event.getX(upPointerIndex), event.getY(upPointerIndex), event.getPointerId(upPointerIndex));
	    		break;
	    		
	    	case MotionEvent.ACTION_MOVE:
	    		// A move event carries all active pointers, so each one is reported with its own
	    		// id.
	    		for (int i = 0; i < event.getPointerCount(); i++) 
					nativeOnTouchEvent(2, event.getX(i), event.getY(i), event.getPointerId(i));
	    		
	    		break;

	    	case MotionEvent.ACTION_CANCEL:
	    		{
	    			// A cancel is reported as an up of the first pointer and clears tracking, like
	    			// ACTION_UP.
	    			nativeOnTouchEvent(1, event.getX(), event.getY(), event.getPointerId(0));
	    			nativeClearTouchTracks();
	    			break;
	    		}
	    		
	    	default:
	    		// Other actions are not consumed, so the default view handling sees them.
	    		return false;
	    }
	    
	    return true;
	}

	public void showEditText(final String text) {
		mActivity.showEditText(text);
		// If the keyboard height is already known, native code is told right away, since the
		// layout listener sees no change while the keyboard stays open.
		if (mKeyboardHeight != 0) {
			nativeOnChangeKeyboardSize();
		}
	}

	public void hideEditText() {
		mActivity.hideEditText();
	}

	public void showToRatingRequest(boolean isTaptoRate){
		try {
			mActivity.showRateMyApp(isTaptoRate);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void OnEditTextChanged(String str) {
		// May be called from any thread; renderGame delivers the text on its next frame.
		mEditLock.lock();
		mEditString = str;
		mEditLock.unlock();
	}
	
	public void setEditText(final String str) {
		mActivity.setEditText(str);		
	}
	
	public void setEditTextRect(final float xPosition, final float yPosition, final float width, final float height, final float textXPosition,
						final float textYPosition, final float fontSize) {
		mActivity.setEditTextRect(xPosition, yPosition, width, height, textXPosition, textYPosition, fontSize);
	}
	
	public void setEditTextColor(final int color) {
		mActivity.setEditTextColor(color);
	}
	
	public void setAutoCorrection(final boolean autoCorrectionEnabled) {
		// The input type is changed on the UI thread; a null edit box is logged and skipped.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final EditText mTextEdit = mActivity.mTextEdit;
				if (autoCorrectionEnabled)
					try {
						// setInputType replaces the whole input type with the text class and this flag.
						mTextEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
					} catch (NullPointerException e) { com.bosphere.filelogger.FL.e("GameView", e.toString()); }
				else
					try {
						mTextEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					} catch (NullPointerException e) { com.bosphere.filelogger.FL.e("GameView", e.toString()); }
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
	
	public void setWhiteSpaceTyped(boolean typed) {
		mActivity.setWhiteSpaceTyped(typed);
	}
	
	public void setAligment(int alignment) {
		mActivity.setAligment(alignment);
	}
	
	public void setMultilining(boolean multilining) {
		mActivity.setEditTextMultilining(multilining);
	}
	
	public void setCopyText(final String text) {
		// Empty text leaves the clipboard unchanged; otherwise the clipboard is written on the UI
		// thread as plain text.
		if(!text.isEmpty()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						ClipboardManager clipboardManager=(ClipboardManager)mActivity.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("gods", text);
						clipboardManager.setPrimaryClip(clip);
					}
					catch(ClassCastException e){
						com.bosphere.filelogger.FL.e(LOG_TAG, "error cast", e);
			        }
				}
			});	
		}
	}
	
	public void InstallExternalApk(File apk) {
		mActivity.InstallExternalApk(mActivity, apk);
	}
	
	public String GetPurchaseNameById(String id) {
		return nativeGetPurchaseNameById(id);
	}
	
	public void setCurrentContext(boolean isInMainThread) {
		
		// The first call, or the first after a new render context, makes the calling thread the
		// texture loading thread. It creates the shared context and makes it current on the
		// pbuffer. The context stays current on that thread, so later calls there do nothing;
		// calls from another thread are only logged.
		Long currentThreadId = Thread.currentThread().getId();
		
		if (mTextureLoadingThreadId == -1 || mTextureLoadingContext == null)
		{
			mTextureLoadingThreadId = currentThreadId;
			createTextureLoadingContext(mEgl, mEglDisplay, mGLConfig, mRenderContext);

			mEgl.eglMakeCurrent(mEglDisplay, mBufferSurface, mBufferSurface, mTextureLoadingContext);			
			checkEglError("make current context", mEgl);
		}
		
		if (!currentThreadId.equals(mTextureLoadingThreadId))
			com.bosphere.filelogger.FL.e(LOG_TAG, "set current context from another thread: "+  currentThreadId + ", texture loading thread: " +  mTextureLoadingThreadId);
	}

	public void enableImmersiveMode(){
		com.bosphere.filelogger.FL.e(LOG_TAG, "Test enableImmersiveMode");
		// Hides the status and navigation bars. The sticky flag lets a swipe show them briefly and
		// hides them again without notifying the app.
		this.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_FULLSCREEN |
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
	
	private boolean isRetina() {
		com.bosphere.filelogger.FL.e(LOG_TAG, "IsRetina %f", getContext().getResources().getDisplayMetrics().density);
		// True for a display density of 3.0 or more, so xxhdpi (3.0) counts and xhdpi (2.0) does
		// not.
		return (getContext().getResources().getDisplayMetrics().density >= 3.0);
	}

	public int getKeyboardHeight(){
		return (mKeyboardHeight == 0) ? 0 : mKeyboardHeight;
	}

	public int getScreenHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		// Uses getMetrics, which can leave out system bar areas, so the result can be smaller than
		// the getRealMetrics height passed to nativeInit.
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	public String extractValue(String name){
        Resources resources = getContext().getResources();
        // Looks up a string resource by name in this app's package; an unknown name gives id 0 and
        // an empty result.
        int id = resources.getIdentifier(name, "string", getContext().getPackageName());
        if (id != 0) {
	        return resources.getString(id);
        }
        return "";
    }

	public String getExpansionFileDir() {
		return mPackFilesManager.getExpansinFileDir().getPath();
	}

	public String getExpansionFileName(boolean isMainFile) {
		return mPackFilesManager.getExpansionFileName(isMainFile);
    }

	public static String getTexturesName()
	{
		return "uni";
	}

	// Returns 0 - no connection, 1 - wifi or other, 2 - mobile
	public int getInternetConnectionType() {
		// Ethernet counts as 1 like Wi-Fi. Any other network type counts as 1 only while
		// connecting or connected, else 0.
		ConnectivityManager conMgr =  (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo == null){
			return 0;			
		}
		if (netInfo.getType() == ConnectivityManager.TYPE_WIFI){
			return 1;		
		}
		else if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET){
			return 1;		
		}
		else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE){
			return 2;		
		}
		else if (netInfo.getState()==NetworkInfo.State.CONNECTING||netInfo.getState()==NetworkInfo.State.CONNECTED ) {
            return 1;		
        }
		return 0;
	}

	public boolean canSendEmail(){
		return true;
	}
	
	public void sendEmail(String emailaddress, String alertTitle, String alertMessage, String userId, String socialId, String serverName, String messageText, boolean debugInfo)
	{
		// Opens a mailto chooser. With debugInfo the body is messageText and the device summary is
		// only written to the log. A logcat file from PackFilesManager is attached as a file URI
		// when it can be generated. If no app can take the intent, the alert is shown.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:" + emailaddress));
		if (debugInfo){
			intent.putExtra(Intent.EXTRA_TEXT, messageText);
			com.bosphere.filelogger.FL.v("gameview",  messageText);
			String deviceInfo = "UserId: "+userId;
			deviceInfo += "\nSocialId: " + socialId;
			deviceInfo += "\nServer Name: " + serverName;
			deviceInfo += "\nDebug-infos:";
			deviceInfo += "\nOS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
			deviceInfo += "\nOS API Level: " + android.os.Build.VERSION.SDK_INT;
			deviceInfo += "\nDevice: " + android.os.Build.DEVICE;
			deviceInfo += "\nModel (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
			com.bosphere.filelogger.FL.v("gameview",  deviceInfo);
			try {
				String logcatPath = mPackFilesManager.generateLogcatFile();
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + logcatPath));			
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			getContext().startActivity(Intent.createChooser(intent, "Send email using..."));
		}
		catch (android.content.ActivityNotFoundException ex) {
			showEmailAlert(alertTitle, alertMessage);
		}
	}

	public void sendReportEmail(String emailaddress, String subject, String body, String alertTitle, String alertMessage)
	{
		// Opens a mailto chooser with subject and body. nativeOnReportCallback(true) is sent once
		// the chooser starts, not when mail is sent. With no handling app the alert is shown and
		// no callback is made.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:" + emailaddress));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);

		try {
			getContext().startActivity(Intent.createChooser(intent, "Send email using..."));
			nativeOnReportCallback(true);
		}
		catch (android.content.ActivityNotFoundException ex) {
			showEmailAlert(alertTitle, alertMessage);
		}
	}

	public void showEmailAlert(String alertTitle, String alertMessage){
		// Does nothing when there is no activity.
		if (mActivity != null){
			mActivity.showMailAlert(alertTitle, alertMessage);
		}
	}

	public native String    nativeGetPurchaseNameById(String id);
	public native void 		nativeOnFocusChanged(boolean flag);
	public native int		nativeOnGlobalTimestamp(long time);
	public native void		nativeOnChangeKeyboardSize();
	public native void		nativeOnKeyBoardHide();
	public native void 		nativeOnStart();
	public native void 		nativeOnStop();
	private native void 	nativeOnPause();
	public native void 		nativeOnPauseMusic();
	public native void 		nativeOnDestroy();

	public native void	    nativeOnRated(int decision);
	
	@SuppressWarnings("deprecation")
	public void checkZendeskTickets(){
		mActivity.checkZendeskTickets();
	}

	public void sendCrashValue(String cashKey, String crashValue){
		// Attaches a key and value to later crash reports.
		mCrashlytics.setCustomKey(cashKey, crashValue);
	}

	/**
	 * Static, so it is shared by all GameView instances. It is set by PlayMovieFromPack, cleared
	 * in onResume and read by isMoviePlaying.
	 */
	public static boolean mPlayingMovie = false;
	private static Intent mIntent = null;

	public void stopMovie(){
	}

	public void PlayMovieFromPack(String moviePackName, int position, int size, ArrayList<MoviesSubtitleItem> subtitleList, float volume)
	{
		// Starts the movie player activity without a transition animation. The pack name, offset,
		// size, volume and subtitle list go in as extras, and the start is posted to the UI
		// thread.
		mPlayingMovie = true;
		Bundle extras = new Bundle();
		extras.putString("packName", moviePackName);
		extras.putInt("offset", position);
		extras.putInt("size", size);
		extras.putFloat("volume", volume);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.setClassName(getContext(), MoviePlayerActivity.class.getName());
		intent.putExtras(extras).putParcelableArrayListExtra("subtitles", subtitleList);

		mIntent = intent;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getContext().startActivity(intent);
			}
		});
	}

	public static boolean isMoviePlaying()
	{
		return mPlayingMovie;
	}

	public static boolean isSamsungDeviceID()
	{
		// True only on API 28 or later when Build.BRAND contains the lowercase text checked, since
		// contains is case sensitive.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
				&& Build.BRAND.contains("samsung"));
	}

	public void scheduleNotification(String notificationString, int hours, String notificationId){
		// Hours become seconds, so 2 hours schedules at 7200. Nothing is scheduled when the
		// activity has no push manager.
		PushManager pushManager = mActivity.getPushManager();
		if (pushManager != null) {
			pushManager.scheduleNotification(notificationString, "", hours * 3600);
		}
	}

	public String getPushToken(){
		return PushManager.getPushToken();
	}
	
	public String getRateUrl()
	{
		boolean isAmazon = mActivity.IsAmazonVersion();
		String address = "";
		if (isAmazon == false){
			address += "market://details?id=";
		}
		else{
			address += "http://www.amazon.com/gp/mas/dl/android?p=";
		}
		address += getPackageName();

		return address;
	}

	public String getBundleShort()
	{
		// An app version of null becomes an empty string.
		String version = mActivity.GetAppVersion();
		if (version != null)
		{
			return version;
		}
		return "";
	}

	public String getPackageName()
	{
		return mActivity.getPackageName();
	}

	public void unlockAchievement(String achievementId){
		mActivity.unlockAchievement(achievementId);
	}
	public void showAchievement() { mActivity.showAchievement(); }

	public void startMarketingSDKs(String uid){
		MarketingManager.instance().initMarketingSDKs(uid);
		// Also tags crash reports with the same user id.
		mCrashlytics.setUserId(uid);
	}

	public void logTotalPurchase(float value){
		SocialConnectMng.instance().logTotalPurchase(value);
	}

	public void sendCustomFirebaseStatistics(String event_name, String[] event_params){
		MarketingManager.instance().sendCustomFirebaseStatistics(event_name, event_params);
	}

	public void sendMarketingStatistics(String event_name, String event_settings){
		MarketingManager.instance().sendMarketingStatistics(event_name, event_settings);
	}

	public void sendMarketingTimeStatistics(String event_name, String timer_name, int microseconds, int startEndTime){
		MarketingManager.instance().sendMarketingTimeStatistics(event_name, timer_name, microseconds, startEndTime);
	}

	public void setIsServerProduction(boolean isServerProduction){
		MarketingManager.instance().setIsServerProduction(isServerProduction);
	}

	public void setKeepScreen(boolean keepScreen){
		if (keepScreen)
		{
			// FLAG_KEEP_SCREEN_ON keeps the display awake while this window is visible; clearing
			// it restores the normal timeout.
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		}
		
	}

	// It makes your own keyboard appear
	@Override
	public boolean onCheckIsTextEditor()
	{
		// Reports this view as a text editor only while m_keyboardShowed is set, so the input
		// method connects only then.
		return m_keyboardShowed;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
   		// No input connection is given when the keyboard is not meant to be shown.
   		if ( !m_keyboardShowed ) {
   			return null;
   		}
		outAttrs.actionLabel = "";
		outAttrs.hintText = "";
		outAttrs.initialCapsMode = 0;
		outAttrs.initialSelStart=  -1;
		outAttrs.initialSelEnd = -1;
		outAttrs.label = "";
		// No fullscreen extract editor, and a Done action key.
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI |
				 EditorInfo.IME_ACTION_DONE;
		// TYPE_NULL asks the input method for raw key events rather than composed text, and false
		// makes BaseInputConnection a non-editor connection.
		outAttrs.inputType = InputType.TYPE_NULL;

	   	return new BaseInputConnection(this,false);
	}
	
	private native void 	nativeOnResume();
	public native void 		nativeOnResumeMusic();

	// Native part interface
	private native void nativeOnTextEdited(String text, int linesCount);
	private native void nativeInitGL();
	private native void nativeInit(String language, String country, String timeZone, String dataFolder, String userDataDir, int textureCompressionType, String gl_extensions,
									 String device_id, String advert_id, String[] supported_features, int width, int height, int densityDPI, String language_script, String[] localization_files, boolean is_retina);
	/**
	 * type is 0 for down, 1 for up and 2 for move, as sent by onTouchEvent; id is the pointer id.
	 */
	private native void nativeOnTouchEvent(int type, float x, float y, int id);
	public native void nativeOnKeyEvent(int type, int code, int unicode);
	public native void nativeOnPurchase(int time, String order_id, int purchase_state, String name);
	public native void nativeOnPurchaseError(String itemName, String error, boolean invalidItem);
	public native void nativeOnPurchaseInfoRecieved(String[] item_names, String[] itemsPrices, String[] itemsAmount, String[] itemsCurrency, String[] invalidIds);
	private native void nativeOnReportCallback(boolean isSent);
	public native void nativeOnPendingPurchasesReceived(String[] purchases);
	public native void nativeOnRenewedSubscriptionsReceived(String[] purchaseProductIds,
															String []  purchaseData, String [] purchaseSignatures, String []  purchaseOrderIds);
	private native void nativeClearTouchTracks();
	private native void nativeResize(int width, int height);
	private native void nativeUpdate();
	private native void nativeStandBy();
	private native void nativeContextLost();
	private native void nativeSetAdId(String id);

	public GooglePlusSC GetGooglePlusSC() {
		return mActivity.GetGooglePlusSC();
	}

	public String getChannel(){
		// The CHANNEL metadata value wins. When it is absent or empty the install channel is used,
		// and the result is never null.
		String channel=mActivity.getValueFromAppMetadata("CHANNEL");
		if(channel==null || channel.isEmpty())
			channel=getInstallChannelName(mActivity);
		if(channel != null) {
			return channel;
		} else {
			return "";
		}
	}

	public boolean isGoogleServiceDisable() { return mActivity.isGoogleServiceDisable(); };
	
	public static String getDeviceBrand() {
		return (Build.BRAND != null ) ? Build.BRAND : ""; 
	}

	public static boolean IsFlexionSDK(){
		return MainActivity.IS_FLEXION_CHANNEL();
	}

	public void sendCustomBIEvent(String BIEvent, String BIData){
		MarketingManager.instance().sendCustomBIEvent(BIEvent, BIData);
	}
	public void sendCustomBIEventJson(String BIEvent, JSONObject jsonData) {
		MarketingManager.instance().sendCustomBIEventJson(BIEvent, jsonData);
	}
	public String getInstallChannelName(Context context) {
		// Returns googleplay unless IsFlexionSDK is true. In that case the installer package is
		// read, through getInstallSourceInfo from API 30, lowercased and mapped by substring to a
		// short store name; for example com.android.vending becomes googleplay. Other installers
		// keep their lowercased package name, and a missing installer gives an empty string.
		String installChannel = "";
		if (IsFlexionSDK() == false)
		{
			installChannel = "googleplay";
		} else {
			PackageManager packageManager = context.getPackageManager();
			try {
				if(android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.R)
					installChannel = packageManager.getInstallerPackageName(context.getPackageName());
				else
					installChannel = packageManager.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();

			} catch (PackageManager.NameNotFoundException e) {
				com.bosphere.filelogger.FL.e(LOG_TAG, "GetInstallChannelName ERROR: " + e.getMessage());
			}

			if (installChannel != null && !installChannel.isEmpty()) {
				installChannel = installChannel.toLowerCase(Locale.ROOT);
				if (installChannel.contains("com.android.vending")) {
					installChannel = "googleplay";
				} else if (installChannel.contains("xiaomi") || installChannel.contains("miui")) {
					installChannel = "xiaomi";
				} else if (installChannel.contains("huawei") || installChannel.contains("appgallery")) {
					installChannel = "huaweiappgallery";
				} else if (installChannel.contains("samsung")) {
					installChannel = "samsung";
				} else if (installChannel.contains("amazon")) {
					installChannel = "amazon";
				}
			}
		}

		if (installChannel != null) {
			return installChannel;
		} else {
			return "";
		}
	}

	public boolean getIsDeviceSimulator(){
		return MarketingManager.instance().getIsDeviceSimulatorShushu();
	}

	public void simulateAndroidCrash() {
		// Always throws a RuntimeException on the calling thread, after logging.
		com.bosphere.filelogger.FL.d("simulateAndroidCrash java");
		throw new RuntimeException("Test Firebase Crashlytics and Shushu BI Crash ");
	}
	public void startMarketingSDKsShushu(String uid){
		MarketingManager.instance().loginMarketingSDKsShushu(uid);
	}

	public void sendShushuBIData(String jsonData){
		MarketingManager.instance().sendDataShushu(jsonData);
	}

	private FirebaseCrashlytics mCrashlytics;

	public void SetProductIds(final String[] ids) {
		mActivity.SetProductIds(ids);
	}
	
	public void UpdatePriceToCpp(final String[] ids, final String[] formattedPrices, final String[] amounts, final String[] currencyCodes, final String[] invalidIds){
		nativeOnPurchaseInfoRecieved(ids, formattedPrices, amounts, currencyCodes, invalidIds);
	}

	/**
	 * Purchase query state, rebuilt by each getPurchasesPrice run and filled by the billing
	 * callbacks. It holds the product details found, the ids with no details, the number of items
	 * asked for, and the responses counted so far.
	 */
	List<ProductDetails> skuDetailsList;
	ArrayList<String> invalidIds;
	int purchasesTotal;
	int purchasesCounter;
	Thread getPurchasableThread;
	/**
	 * Map from server name to URL, replaced by downloadTestServerListJson and copied by
	 * StartTestConnect.
	 */
	HashMap<String, String> m_testServerList = new HashMap<>();
	private final OkHttpClient download_testServerListClient = new OkHttpClient();

	private synchronized void updatePurchasesInfoReceived()
	{
		// Counts one answered product and reports once all are in. Example with items a, b, c: a
		// is found as in-app, giving counter 1. b is empty as in-app, retried as a subscription
		// and found, giving 2. c is empty both ways and becomes invalid, giving 3. That matches 2
		// details plus 1 invalid id, so native code receives the prices and the counter resets.
		if(IsFlexionSDK())
			return;
		purchasesCounter++;
		int totalPurchasesReceived=skuDetailsList.size()+invalidIds.size();
		if(purchasesCounter>=purchasesTotal && purchasesCounter>=totalPurchasesReceived)
		{
			purchasesCounter=0;
			try 
			{
				// Waits for the query thread to finish sending its requests before the lists are
				// read.
				getPurchasableThread.join();
			}
			catch (InterruptedException e) {
				com.bosphere.filelogger.FL.e(LOG_TAG, "GameView::updatePurchasesInfoReceived() Thread join error");
			}  
			
			List<String> itemsIds = new ArrayList<String>();
			List<String> itemsPrices  = new ArrayList<String>();
			List<String> itemsOnlyAmount = new ArrayList<String>();
			List<String> itemsCurrency = new ArrayList<>();
			for(ProductDetails sku : skuDetailsList)
			{
				// In-app items use the one-time offer. Prices in micros divide exactly by one
				// million, so 1990000 becomes 1.99.
				if(sku.getProductType().equalsIgnoreCase(BillingClient.ProductType.INAPP)) {
					itemsIds.add(sku.getProductId());
					itemsPrices.add(sku.getOneTimePurchaseOfferDetails().getFormattedPrice());
					itemsCurrency.add(sku.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
					BigDecimal priceInMicros = new BigDecimal(sku.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
					BigDecimal microsToUnit = BigDecimal.valueOf(1000000L);
					String priceInUnits = priceInMicros.divide(microsToUnit).toString();
					itemsOnlyAmount.add(priceInUnits);
				}else if(sku.getProductType().equalsIgnoreCase(BillingClient.ProductType.SUBS)){
					itemsIds.add(sku.getProductId());
					itemsPrices.add(sku.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
					itemsCurrency.add(sku.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode());
					BigDecimal priceInMicros = new BigDecimal(sku.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros());
					BigDecimal microsToUnit = BigDecimal.valueOf(1000000L);
					String priceInUnits = priceInMicros.divide(microsToUnit).toString();
					itemsOnlyAmount.add(priceInUnits);
				}
			}
			
			// Logging errors are caught so they cannot stop the native report below.
			try {
				com.bosphere.filelogger.FL.i(LOG_TAG, "onPurchaseInfoReceived: items=" + itemsIds.size() + ", invalid=" + invalidIds.size());
				
				for (int i = 0; i < itemsIds.size(); i++) {
					com.bosphere.filelogger.FL.i(LOG_TAG, "price item: id=" + itemsIds.get(i) + ", price=" + itemsPrices.get(i) + ", amount=" + itemsOnlyAmount.get(i)+
							", currency=" + itemsCurrency.get(i));
				}

				if (invalidIds.isEmpty() == false)
				{
					com.bosphere.filelogger.FL.w(LOG_TAG, "invalid ids: " + Arrays.toString(invalidIds.toArray(new String[invalidIds.size()])));
				}
			} catch (Throwable e) {
                com.bosphere.filelogger.FL.e(LOG_TAG,e);
			}
			
		    nativeOnPurchaseInfoRecieved(itemsIds.toArray(new String[itemsIds.size()]), itemsPrices.toArray(new String[itemsPrices.size()]), itemsOnlyAmount.toArray(new String[itemsOnlyAmount.size()]),itemsCurrency.toArray(new String[itemsCurrency.size()]), invalidIds.toArray(new String[invalidIds.size()]));
		}
	}
	private synchronized void OnSubscriptionProductDetailsResponseHandler(String purchaseId, List<ProductDetails> productDetailsList) {
		// An empty subscription answer marks the id invalid; either way the answer is counted.
		if(IsFlexionSDK())
			return;
		if (productDetailsList.isEmpty()) {
			invalidIds.add(purchaseId);
		} else {
			skuDetailsList.addAll(productDetailsList);
		}

		updatePurchasesInfoReceived();
	}
	private synchronized void OnInAppProductDetailsResponseHandler(String purchaseId, ArrayList<String> onePurchasesList, List<ProductDetails> productDetailsList) {
		// An empty in-app answer is retried as a subscription query, and counting waits for that
		// answer. Details that are found are stored and counted at once.
		if(IsFlexionSDK())
			return;
		if (productDetailsList.isEmpty()) {
			try {
				ArrayList<String> sameList = new ArrayList<>();
				sameList.add(purchaseId);
				mActivity.getBillingService().queryProductDetailsAsync(
					BillingClient.ProductType.SUBS,
					sameList,
					(billingResult, response) -> {
						OnSubscriptionProductDetailsResponseHandler(purchaseId, response.getProductDetailsList());
					});
			}
			catch(NullPointerException e){ com.bosphere.filelogger.FL.e(LOG_TAG, e.toString());}
		} else {
			skuDetailsList.addAll(productDetailsList);
			updatePurchasesInfoReceived();
		}
	}

	public void getPurchasesPrice(final String [] items, final boolean block){
		// When IsFlexionSDK is true the activity runs its own price query. Otherwise, with block
		// set, the view is disabled until the query thread ends. The thread waits for the billing
		// client, resets the shared lists and counters, and sends one in-app query per item. The
		// answers arrive in the handlers above.
		if (IsFlexionSDK()) {
			com.bosphere.filelogger.FL.d(LOG_TAG, "getPurchasesPrice called for Flexion channel. Triggering price query manually.");
			mActivity.queryFlexionProductDetails();
			return;
		}

		if(block)
			setEnabled(false);
		getPurchasableThread=new Thread()
		{		
			@Override
			public void run()
			{
				try
				{	
					while(mActivity.getBillingService() == null ||! mActivity.getBillingService().isReady()) {}
					
					skuDetailsList = new ArrayList<>();
					ArrayList<String> onePurchasesList= new ArrayList<>();
					invalidIds= new ArrayList<>();
					purchasesTotal=items.length;
					purchasesCounter=0;
					for (String item: items) {

						onePurchasesList.clear();
						onePurchasesList.add(item);

						try{
							mActivity.getBillingService().queryProductDetailsAsync(
									BillingClient.ProductType.INAPP,
									onePurchasesList,
									(billingResult, response) -> {
										OnInAppProductDetailsResponseHandler(item, onePurchasesList, response.getProductDetailsList());
									});
						}
						catch(NullPointerException e){com.bosphere.filelogger.FL.e(LOG_TAG, e.toString());
						}
					}
				} 
				catch (Exception err) {
					com.bosphere.filelogger.FL.e(LOG_TAG, err);
					// Any failure while sending queries reports empty price arrays to native code.
					nativeOnPurchaseInfoRecieved(new String[0], new String[0], new String[0], new String[0], new String[0]);
				}
				finally
				{
					// The view is enabled again whether or not the queries were sent.
					if(block)
						setEnabled(true);
				}
			}
		};
		getPurchasableThread.start();		
	}
	
	public void getPendingPurchases()
	{	
		// Always reports an empty list of pending purchases, from a new thread.
		Thread pendingPurchasesThread=new Thread()
		{		
			@Override
			public void run()
			{
				try
				{	
					nativeOnPendingPurchasesReceived(new String[0]);
				} 
				catch (Exception err) 
				{
					com.bosphere.filelogger.FL.e(LOG_TAG, err);
				}
			}
		};
		pendingPurchasesThread.start();
	}
	
	public void cancelPendingPurchases()
	{
		// Waits for billing to be ready, then consumes every purchase returned when the response
		// code is 0, which is BillingResponseCode.OK, with a price of 0.
		if(IsFlexionSDK())
			return;
		Thread removePendingPurchasesThread=new Thread()
		{		
			@Override
			public void run()
			{
				try
				{
					while(mActivity.getBillingService() == null ||! mActivity.getBillingService().isReady()) {}

					mActivity.getBillingService().queryPurchases(new PurchasesResponseListener() {
						@Override
						public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
							if (billingResult.getResponseCode() == 0) {
								for (Purchase purchase : list) {
									mActivity.getBillingService().consumePurchase(purchase.getOrderId(),0f);
								}
							}
						}
					});
				}
				catch (Exception err) 
				{
					com.bosphere.filelogger.FL.e(LOG_TAG, err);
				}
			}
		};
		removePendingPurchasesThread.start();
	}
	
	public void closePurchaseTransaction(final String purchaseId, final float purchasePrice)
	{
		// Consumes the purchase on a new thread; skipped when IsFlexionSDK is true.
		if(IsFlexionSDK())
			return;
		Thread closePurchaseTransactionThread=new Thread()
		{		
			@Override
			public void run()
			{
				mActivity.getBillingService().consumePurchase(purchaseId,purchasePrice);
			}
		};
		closePurchaseTransactionThread.start();
	}

	public void getRenewedSubscriptions()
	{
		// Polls every 100 ms until billing is ready, then lists purchased subscriptions. Each
		// acknowledged, auto-renewing one is appended, and the lists so far go to native code. So
		// two such purchases give one call with one entry and a second with two; other
		// subscriptions are only logged.
		if(IsFlexionSDK())
			return;
		Thread getRenewedSubscriptionsThread=new Thread()
		{		
			@Override
			public void run()
			{
				try
				{					
					while(mActivity.getBillingService() == null ||! mActivity.getBillingService().isReady()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}

					final List<String> purchaseProductIds = new ArrayList<>();
					final List<String> purchaseData = new ArrayList<>();
					final List<String> purchaseSignatures = new ArrayList<>();
					final List<String> purchaseOrderIds = new ArrayList<>();

					mActivity.getBillingService().queryPurchasedSubscriptionsAsync(new PurchasesResponseListener() {
						@Override
						public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
							for(Purchase purchase : list) {
								if(purchase.isAcknowledged() && purchase.isAutoRenewing()) {
									purchaseProductIds.add(purchase.getProducts().get(0));
									purchaseData.add(purchase.getOriginalJson());
									purchaseSignatures.add(purchase.getSignature());
									purchaseOrderIds.add(purchase.getOrderId());
									GameView.this.nativeOnRenewedSubscriptionsReceived(
											purchaseProductIds.toArray(new String[purchaseProductIds.size()]),
											purchaseData.toArray(new String[purchaseData.size()]),
											purchaseSignatures.toArray(new String[purchaseSignatures.size()]),
											purchaseOrderIds.toArray(new String[purchaseOrderIds.size()]));
								} else {
									com.bosphere.filelogger.FL.d(LOG_TAG, "subscription receipt:" + purchase.getOriginalJson());
								}
							}
						}
					});
				}
				catch (Exception err)
				{
					com.bosphere.filelogger.FL.e(LOG_TAG, "subscription error: " + err);
				}
			}
		};
		getRenewedSubscriptionsThread.start();
	}

		public String getLocaleName(String identifier) {
		return mActivity.getLocaleName(identifier);
	}
    public String[] getListOfAssetFiles() {
        return  mActivity.getListOfAssetFiles();
	}
	public void terminateGame() {
		mActivity.terminateGame();
	}

	public void showVersionAlert(String message, String type)
	{
		mActivity.showAlertMessage(message, type);
	}
	public boolean isShowVersionAlert()
	{
		return mActivity.isShowAlertMessage();
	}
	public void setKeyboardShowed(boolean value)
	{
		this.m_keyboardShowed = value;
	}

	/**
	 * true forces the soft keyboard to show through toggleSoftInput; false hides it for this
	 * view's window.
	 */
	public void showSoftKeyboard(boolean value) {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (value)
        {
            imm.toggleSoftInput(android.view.inputmethod.InputMethodManager.SHOW_FORCED, 0);
        }
        else
        {
            imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        }
	}
	public void showZendeskHelpCenter(String applicationId, String userId, String userEmail, String userName, 
		boolean enableEditTags, String customSubject, String selectedTags, String selectedCategory)
	{
		mActivity.showZendeskHelpCenter(applicationId, userId, userEmail, userName, enableEditTags, customSubject, selectedTags, selectedCategory);
	}

	public void showAd() {
		mActivity.showAd();
	}

	private static final long PROBE_COOLDOWN_MS = 180_000L; // 3 minutes
	private final AtomicBoolean mProbeRunning = new AtomicBoolean(false);
	/**
	 * Starts at 0, so the first probe always passes the cooldown check; it is written when a probe
	 * finishes.
	 */
	private volatile long mLastProbeFinishTime = 0L;

	/**
	 * Runs one connectivity probe at a time, at most once per cooldown. The server that failed is
	 * added to a copy of the downloaded list. Every result is sent as a CONNECTION_TEST event with
	 * the error details, and the server list is downloaded again afterwards. Example: a probe
	 * finishing at time t blocks calls until t plus 180000 ms.
	 */
	public void StartTestConnect(String errorCode, String errorStr, String additionalErrorMsg, String extraInfo, String errorServerName, String errorServerUrl) {
		// Dedup: don't start if previous probe is still running
		if (mProbeRunning.get()) {
			com.bosphere.filelogger.FL.d("ConnTest", "startProbe: previous probe still running, skip this call");
			return;
		}

		// Cooldown: don't start if last probe finished less than PROBE_COOLDOWN_MS ago
		long now = System.currentTimeMillis();
		if (now - mLastProbeFinishTime < PROBE_COOLDOWN_MS) {
			com.bosphere.filelogger.FL.d("ConnTest",
				"startProbe: last probe finished " + (now - mLastProbeFinishTime) + "ms ago (< "
				+ PROBE_COOLDOWN_MS + "ms), skip");
			return;
		}

		mProbeRunning.set(true);

		// Copy the current server list for this probe run
		HashMap<String, String> serverList = new HashMap<>(m_testServerList);

		// With no downloaded servers nothing runs and no finish time is stored, so the next call
		// can try again at once.
		if (serverList.isEmpty()) {
			mProbeRunning.set(false);
			return;
		}

		// Adds or replaces the failing server's entry under its own name.
		serverList.put(errorServerName, errorServerUrl);

		ConnectivityTester tester = new ConnectivityTester(serverList);
		tester.runTests(results -> {
			for (Map.Entry<String, ConnectivityTester.TestResult> entry : results.entrySet()) {
				String serverName = entry.getKey();
				ConnectivityTester.TestResult r = entry.getValue();
                JSONObject payload = new JSONObject();
                try {
                    payload.put("server_name", serverName);
                    payload.put("server_url", r.url);
                    payload.put("ws_success_count", r.wsStats.successCount);
                    payload.put("tcp_success_count", r.tcpStats.successCount);
                    payload.put("ws_delay", r.wsStats.getAverage());
                    payload.put("tcp_delay", r.tcpStats.getAverage());
                    payload.put("error_code", errorCode);
                    payload.put("error_str", errorStr);
                    payload.put("additional_error_msg", additionalErrorMsg);
                    payload.put("error_server_name", errorServerName);
                    payload.put("error_server_url", errorServerUrl);

                    // Send BI event
                    String jsonData = payload.toString();
                    MarketingManager.instance().sendCustomBIEvent("CONNECTION_TEST", jsonData);
                } catch (Exception e) {
                    com.bosphere.filelogger.FL.e("error ", e.toString());
					// A failed payload clears the running flag early; the loop still goes on to
					// the next server.
					mProbeRunning.set(false);
                }
			}
			// Mark probe as done and record finish time for cooldown
			mLastProbeFinishTime = System.currentTimeMillis();
			mProbeRunning.set(false);
			mActivity.runOnUiThread(() -> {
				new Thread(this::downloadTestServerListJson).start();
			});
			return;
		});
	}

	/**
	 * Blocking GET through OkHttp, so it runs on its own thread. It expects an object whose
	 * testserverlist member maps names to URLs, and entries with an empty name or URL are dropped.
	 * A non-2xx status, network error or JSON error is printed and leaves the old list in place.
	 */
	private void downloadTestServerListJson() {
		try {
			Request request = new Request.Builder()
					.url("https://cdn.example/test/testserverlist.json")
					.build();

			Response response = download_testServerListClient.newCall(request).execute();

			if (!response.isSuccessful()) {
				response.close();
				throw new IOException("HTTP " + response.code());
			}

			String jsonString = response.body().string();
			JSONObject root = new JSONObject(jsonString);

			if (root.has("testserverlist")) {
				JSONObject testList = root.getJSONObject("testserverlist");
				HashMap<String, String> newTestServerList = new HashMap<>();

				Iterator<String> keys = testList.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = testList.getString(key);
					if (!key.isEmpty() && !value.isEmpty()) {
						newTestServerList.put(key, value);
					}
				}

				// The old map is emptied and the field then points to the new one; a probe copies
				// whatever map the field holds when it starts.
				m_testServerList.clear();
				m_testServerList = newTestServerList;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
