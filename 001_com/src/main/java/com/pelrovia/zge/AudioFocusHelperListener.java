package com.pelrovia.zge;

import android.media.AudioManager;

/**
 * What AudioFocusHelper hands to the AudioManager when it asks for or gives up audio focus.
 */
public interface AudioFocusHelperListener extends AudioManager.OnAudioFocusChangeListener
{
}
