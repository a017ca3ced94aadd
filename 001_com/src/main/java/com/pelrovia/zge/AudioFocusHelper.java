/*
 * Ties Android audio focus to the audio worker thread. Gaining focus while the activity's window
 * has focus posts the resume-all command, and releasing focus posts pause-all. While the focus
 * listener is null, both calls count as successful without asking the AudioManager.
 */
package com.pelrovia.zge;

import android.content.Context;
import android.media.AudioManager;

import com.norroren.MainActivity;

public class AudioFocusHelper
{
	AudioManager mAudioManager = null;
	MainActivity m_activity;
	final boolean bEnableManipulationsOnExternal = false; 
	
	AudioFocusHelperListener m_focusListener = null;
	
	public AudioFocusHelper(MainActivity activity) 
	{
		m_activity = activity;
		mAudioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
	}
	
	public boolean requestFocus()
	{
		boolean bFocus = false;
		mAudioManager.isMusicActive();
		
		// Without window focus no request is made and false is returned, so nothing is resumed.
		if (m_activity.hasWindowFocus())
		{
			if (m_focusListener == null || AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(m_focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN))
				bFocus = true;
		}
		
		// 6: resume all sounds
		if (bFocus)
			AudioSystem.postCommandEvent(6, -1);

		return bFocus;
	}
	
	public boolean abandonFocus()
	{
		boolean bFocus = true;
		
		// A refused abandon returns false and leaves the sounds playing.
		if (m_focusListener != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED != mAudioManager.abandonAudioFocus(m_focusListener))
			bFocus = false;
		
		// 5: pause all sounds
		if (bFocus)
			AudioSystem.postCommandEvent(5, -1);
		
		return bFocus;
	}
	
}
