/*
 * Shows a styled toast for a chosen number of seconds. makeToast, setDuration and setGravity store
 * the text, context, duration and position in static fields, so the newest values apply to every
 * instance. show builds a fresh short toast around a dark, bold monospace text view, and a
 * countdown shows it again on its ticks while time remains. hide cancels the base toast, the last
 * shown toast and the countdown.
 */
package com.norroren;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * All fields except mShowing, timer and shownToast are static, so every instance shares the text, context,
 * duration and position set by the most recent makeToast, setDuration or setGravity call.
 */
public class CustomToast extends Toast 
{	
	static float mDuration;
	static CharSequence mText;
	static Context mContext;
	static int mGravity;
	static int mxOffset;
	static int myOffset;
	boolean mShowing;
	CountDownTimer timer;
	Toast shownToast;
	
	
	public CustomToast(Context context) 
	{
		super(context);
		
		super.setGravity(Gravity.TOP,0,0);
		mGravity = Gravity.BOTTOM;
		mxOffset = 0;
		myOffset = 0;
		mShowing = false;
		}

	
	public static CustomToast makeToast(Context context, CharSequence text, float duration) {

		mText = text;
		mContext = context;
		// Durations below 2 are raised to 2. show takes off the first 2 seconds for the countdown,
		// so a value of 2 means a single short toast.
		mDuration = duration<2 ? 2: duration;
		Log.d("CustomToast", "makeToast duration:" + Float.toString(mDuration));
		return new CustomToast(mContext);
	}

	public void setDuration(int duration)
	{	
		// The base length is fixed to short, because the real duration is kept in mDuration and
		// played out by the countdown in show.
		super.setDuration(Toast.LENGTH_SHORT);
		mDuration = duration<2 ? 2: duration;
	}

	public void setGravity (int gravity, int xOffset, int yOffset)
	{		
		mGravity = gravity;
		mxOffset = xOffset;
		myOffset = yOffset;
	}

	public void show()
	{
		// A new Toast is shown each time rather than this instance, so the gravity set on the base
		// toast in the constructor does not affect what appears.
		Toast toast = Toast.makeText(mContext, mText, Toast.LENGTH_SHORT);
		toast.setGravity(mGravity, mxOffset, myOffset);

		TextView tvBuf = new TextView(mContext);
		tvBuf.setBackgroundColor(Color.DKGRAY);
		tvBuf.setTextColor(Color.WHITE);
		tvBuf.setTextSize(21);
		tvBuf.setGravity(Gravity.CENTER);
		tvBuf.setTypeface(Typeface.create("monospace", Typeface.BOLD));		
		tvBuf.setPadding(10, 10, 10, 10);
		tvBuf.setText(mText);

		toast.setView(tvBuf);
		toast.show();
		shownToast = toast;
		
		if (mShowing)
			return;
		
		mShowing = true;

		final CustomToast thisToast = this;
		// The countdown covers the time beyond the first 2 seconds and ticks every second. For
		// example, a duration of 5 gives a 3000 ms countdown.
		timer = new CountDownTimer((long)((mDuration-2)*1000), 1000) 
		{
			public void onTick(long millisUntilFinished) 
			{
				// Each tick while more than 2 seconds remain takes 2 off and shows the toast
				// again. Since mShowing is already true, that nested show only displays a new
				// toast and starts no second timer.
				if (mDuration > 2)
				{
					Log.w("CountDown", "ToastShow");
					mDuration-=2;
					thisToast.show();
				}
			}

			public void onFinish() 
			{
				Log.d("CountDown", "ToastHide" + Float.toString(mDuration));
				Log.w("CountDown", "ToastHide");
				// Clearing the flag lets the next show start a new countdown.
				mShowing = false;
			}

		}.start();

	}
	
	public void hide()
	{
		Log.w("CustomToast", "HideToast");
		mShowing = false;
		// Zeroing the duration makes any later tick fail the greater-than-2 check, so nothing is
		// shown again.
		mDuration = 0;
		super.cancel();
		shownToast.cancel();
		timer.cancel();
	}
	


}
