/*
 * Plays sounds from byte ranges of one packed audio asset on a dedicated worker thread. Callers on
 * any thread post events into a shared blocking queue, and run() takes them one at a time and
 * applies them to a pool of MediaPlayer instances. Active sounds sit in a list keyed by their file
 * offset. The worker, the completion callback and the direct query and loop calls share that list
 * and the free pool under one lock. init() must run first to fill the pool and start the thread,
 * and nothing is played until a PackFilesManager has been set.
 */
package com.pelrovia.zge;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.bosphere.filelogger.FL;
import com.norroren.PackFilesManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public class AudioSystem extends Thread implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public static final String LOG_TAG = "AudioSystem";

	/**
	 * Active sounds, each pairing a player with the offset it was started from; several entries
	 * may share one offset.
	 */
	private static Vector<AudioEventStruct> mAudioEvents = new Vector<AudioEventStruct>();
	
	/**
	 * Serves as both the event queue and the monitor the worker waits on, so every post does put
	 * plus notify inside a synchronized block.
	 */
	private static LinkedBlockingQueue<AudioSystemEvent> mEvents = new LinkedBlockingQueue<AudioSystemEvent>();
	
	/**
	 * Guards mAudioEvents and mFreePlayersQueue, which the worker, onCompletion, IsSoundPlaying
	 * and SetSoundLoop all touch.
	 */
	private static ReentrantLock mPlayersMapLock = new ReentrantLock();
	private static int mLastSoundID = 0;

	/**
	 * Cap on players in use plus players idle; it is also the capacity of the free pool.
	 */
	private static int max_sounds_count = 20;
	
	
	//list of free players, ready to be used
	private static Queue<MediaPlayer> mFreePlayersQueue = 
			new ArrayBlockingQueue<MediaPlayer>( max_sounds_count );
	
	
	
	private PackFilesManager mPackFilesManager;
	
	private boolean mIsRunning = false;
	/**
	 * Set by pause-all and cleared only by resume-all.
	 */
	boolean audio_system_paused = false;
	
	/**
	 * Last volume from a set-volume event, applied to every sound started afterwards.
	 */
	private float sound_value = 1.0f;
	
	private class AudioEventStruct
	{
		public MediaPlayer mplayer;
		public Integer file_offset; 
		public Boolean is_looped;
		
		public AudioEventStruct( MediaPlayer player, Integer offset )
		{
			mplayer = player;
			file_offset = offset;
			is_looped = false;
		}
		
		
	}

	/**
	 * The context is ignored; all setup happens in init().
	 */
	public AudioSystem(Context context)
	{
	}
	
	/**
	 * Returns at once while already running; otherwise it pre-creates half the cap (10 players),
	 * leaving FreeOneOfBusyPlayers to create the rest on demand.
	 */
	public boolean init() 
	{
		if( mIsRunning )
		{
			return true;
		}

		mIsRunning = true;
		mFreePlayersQueue.clear();
		
		for(int i=0; i<max_sounds_count/2; i++)
		{
			mFreePlayersQueue.add(new MediaPlayer());
		}
		
		start();
		return true;
	}

	public void SetPackFilesManager(PackFilesManager packFilesManager) {
		mPackFilesManager = packFilesManager;
	}
	
	/**
	 * The loop sees this flag only after its current wait ends, which means after the next posted
	 * event. The worker then releases every player.
	 */
	public void shutdown() 
	{
		mIsRunning = false;
	}

	
	/**
	 * Sends fixed offset and size values rather than caller data; the name argument is not used.
	 */
	public final static int postPlayEvent(int type, String name) 
	{
		int soundId = mLastSoundID++;
		AudioSystemEvent event = new AudioSystemEvent(type, soundId, 973, 2312);
		
		try {
			synchronized (mEvents) 
			{
				mEvents.put(event);
				mEvents.notify();
			}
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		
		return soundId;
	}
	
	
	/**
	 * Type 0 plays once and type 1 loops; offset and size select the sound's bytes in the pack.
	 * Later calls find the sound by that offset, not by the returned id.
	 */
	public final int postPlayEventNew(int type, int offset, int size) 
	{
		int soundId = mLastSoundID++;
		AudioSystemEvent event = new AudioSystemEvent(type, soundId, offset, size);
		
		try {
			synchronized (mEvents) 
			{
				mEvents.put(event);
				mEvents.notify();
			}
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		return soundId;
	}
	
	/**
	 * Linear scan that returns the first entry for the offset, or null; callers hold
	 * mPlayersMapLock. Comparing the Integer field with an int unboxes it, so values are compared.
	 */
	final AudioEventStruct GetEventStructByOffset( int offset )
	{
		for (Enumeration<AudioEventStruct> e = mAudioEvents.elements(); e.hasMoreElements();) 
		{
			AudioEventStruct aes = e.nextElement(); 
			if( aes.file_offset == offset )
			{
				return aes;
			}
		}
    	
		return null;
	}
			

	/**
	 * Stays true for a paused sound, since pausing keeps the entry listed.
	 */
	public final boolean IsSoundPlaying( int offset )
	{
		boolean result = false;
		mPlayersMapLock.lock();
		
		if( GetEventStructByOffset( offset ) != null )
		{
			result = true;
		}
		
		mPlayersMapLock.unlock();
	
		return result;
	}


	/**
	 * soundID travels in the event's offset field, so the worker matches it against file offsets.
	 */
	public final int postSetVolumeEvent(int soundID, double value)
	{
		int id = mLastSoundID++;
		// 9: set volume
		AudioSystemEvent event = new AudioSystemEvent(9, id, soundID, 0);		
		event.mValue = value;
		
		try {
			synchronized (mEvents) 
			{
				mEvents.put(event);
				mEvents.notify();
			}
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		
		return id;
		
	}


	/**
	 * Runs on the caller's thread under the lock instead of through the queue, and affects only
	 * the first entry for the offset.
	 */
	public final void SetSoundLoop( int offset, Boolean val )
	{
		mPlayersMapLock.lock();
		AudioEventStruct aes = GetEventStructByOffset(offset);
		
		if( aes != null )
		{
			aes.is_looped = val;
			// a player set looping never reaches onCompletion, so the flag alone cannot end it
			aes.mplayer.setLooping(val);
		}
		
		mPlayersMapLock.unlock();
		
			
		
	}


	/**
	 * Carries only a command and an argument, as used for pause-all (5) and resume-all (6).
	 */
	public final static void postCommandEvent(int type, int argument)
	{
		AudioSystemEvent event = new AudioSystemEvent(type, argument, null);		
		
			try {
				synchronized (mEvents) 
				{
					mEvents.put(event);
					mEvents.notify();
				}
			} catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		
	}

	/**
	 * Called only when the free pool is empty. Example: 8 active sounds give 8 + 0 < 20, so a new
	 * player is created. With 20 active sounds whose first two loop, the third is stopped and
	 * recycled. If every sound loops, the last one is taken.
	 */
	private final void FreeOneOfBusyPlayers()
	{
		if(mAudioEvents.size() + mFreePlayersQueue.size() < max_sounds_count)
		{
			mFreePlayersQueue.add(new MediaPlayer());						
		}
		else
		{
			// free the first busy player found
			for (Enumeration<AudioEventStruct> e = mAudioEvents.elements(); e.hasMoreElements();) 
        	{
				//skip looped sounds unless it is the last element
				
				AudioEventStruct aes = e.nextElement(); 
				if(aes.is_looped  && aes != mAudioEvents.lastElement())
				{
					continue;
				}
				
        		aes.mplayer.stop();
        		aes.mplayer.reset();
        		
        		// Breaking right after the removal keeps the enumeration from being used on the
        		// changed Vector.
        		mAudioEvents.remove(aes);
				mFreePlayersQueue.add(aes.mplayer);
				break;
        	}	
		}
	}
	
		
	@Override
	public void run() 
	{
		
		boolean isEmpty=true;
	
		while (mIsRunning) 
		{
			synchronized (mEvents) 
			{
				isEmpty = mEvents.isEmpty(); 
				// The worker also waits while there is no PackFilesManager. A wake-up from notify,
				// an interrupt or a spurious return is followed by a fresh emptiness check before
				// the outer loop repeats.
				if (isEmpty || mPackFilesManager == null) 
				{
					try {
						mEvents.wait();
					} catch (InterruptedException e) {
					}
					isEmpty = mEvents.isEmpty(); 
				}
			}
		
			// Drains the queue without waiting between events.
			while (!isEmpty && mPackFilesManager != null) 
			{
				try 
				{
					AudioSystemEvent event; 
					synchronized (mEvents) 
					{
						// take() does not block here: the queue was seen non-empty and this loop
						// is its only consumer.
						event = mEvents.take(); 
						isEmpty = mEvents.isEmpty(); 
					}
			
					// while paused, drop every event except resume all
					if( audio_system_paused && event.mType != 6 )
					{
						// Dropped events are lost, not deferred: a play posted while paused never
						// sounds.
						continue;
					}
					
					switch (event.mType) 
					{
					// Restarts every listed player, including ones paused one at a time with event
					// 3.
					case 6: // resume all
						audio_system_paused = false;
						mPlayersMapLock.lock();
						
						try
						{
							for (Enumeration<AudioEventStruct> e = mAudioEvents.elements(); e.hasMoreElements();) 
	                    	{
	                    		e.nextElement().mplayer.start();
	                    	}
						}
						finally
						{
							mPlayersMapLock.unlock();
						}
						
						break;
						
					case 5: // pause all
						
						audio_system_paused = true;
						mPlayersMapLock.lock();
						
						try
						{
							for (Enumeration<AudioEventStruct> e = mAudioEvents.elements(); e.hasMoreElements();) 
	                    	{
	                    		e.nextElement().mplayer.pause();
	                    	}
						}
						finally
						{
							mPlayersMapLock.unlock();
						}
						
						break;
						
					// Only the first entry for the offset is paused.
					case 3: // pause
						
						
						mPlayersMapLock.lock();
						
						try 
						{
							AudioEventStruct event_struct = GetEventStructByOffset(event.mOffset);
							
							if (event_struct != null) 
							{
								event_struct.mplayer.pause();	
							}
						} 
						finally
						{
							mPlayersMapLock.unlock();
						}
					

						break;
						
					case 4: // resume
						
						mPlayersMapLock.lock();
					
						try 
						{
							AudioEventStruct event_struct = GetEventStructByOffset(event.mOffset);
							
							if (event_struct != null) 
							{
								event_struct.mplayer.start();	
							}
						} 
						finally
						{
							mPlayersMapLock.unlock();
						}
						
						break;
						
					case 2: // stop
					
						mPlayersMapLock.lock();
					
						try 
						{
							AudioEventStruct event_struct = GetEventStructByOffset(event.mOffset);

							// Loops so every entry sharing the offset is stopped, reset and
							// returned to the pool.
							while( event_struct != null )
							{
								event_struct.mplayer.stop();
								event_struct.mplayer.reset();
								
								mAudioEvents.remove(event_struct);
								mFreePlayersQueue.add(event_struct.mplayer);
								
								event_struct = GetEventStructByOffset(event.mOffset); 
							}
						} 
						finally
						{
							mPlayersMapLock.unlock();
						}

						break;
					case 9: // set volume
						
						mPlayersMapLock.lock();
						
						// Stored even when no sound matches, so later sounds start at this volume.
						sound_value = (float)event.mValue;
						AudioEventStruct event_struct = GetEventStructByOffset(event.mOffset);
						if (event_struct != null) 
						{
							event_struct.mplayer.setVolume((float)event.mValue, (float)event.mValue);
						}
						
						mPlayersMapLock.unlock();
						
						break;
						
					case 0: // play once
					case 1: // play looped
						
						// asp is cleared after a successful add. If setup fails, finally resets
						// the player and gives it back to the free pool.
						AudioEventStruct asp = null; //out of using lock
						mPlayersMapLock.lock();
						
						try 
						{
							//create AudioPlayer
							if(mFreePlayersQueue.isEmpty())
							{
								// Afterwards the pool holds at least one player: an empty pool
								// with an empty active list totals 0 < 20, so a new player is
								// made.
								FreeOneOfBusyPlayers();
							}
							
							MediaPlayer player = mFreePlayersQueue.poll();
							asp = new AudioEventStruct( player, event.mOffset ); 
								
							AssetFileDescriptor fd;
							try 
							{
								
								// A descriptor is opened for each play and closed in the finally
								// block once setDataSource has run.
								fd = mPackFilesManager.getAssetFileDescriptorForClose("dataAudio.afgpack");
								
								try 
								{
									
									// Puts the player back into the idle state that setDataSource
									// requires.
									player.reset();
									
									// The offset is relative to the start of the "dataAudio.afgpack"
									// asset: asset start 1000 plus mOffset 256 reads mSize bytes
									// from byte 1256.
									player.setDataSource(
											fd.getFileDescriptor(), 
											(fd.getStartOffset() + event.mOffset),
											event.mSize);
								}
								catch (IllegalStateException e)					  
								{
									// retry once after resetting the player
									e.printStackTrace();
									player.reset();
									player.setDataSource(
											fd.getFileDescriptor(), 
											(fd.getStartOffset() + event.mOffset),
											event.mSize);
								}
								finally
								{
									fd.close(); 
								}
								
								player.setOnCompletionListener(this);
								// Synchronous prepare, so the worker handles no other event until
								// the data is ready.
								player.prepare();
								// The looping flag on the player and the one in the entry are kept
								// equal, which onCompletion relies on.
								player.setLooping(event.mType == 1);
								asp.is_looped = (event.mType == 1);
								asp.mplayer.setVolume(sound_value, sound_value);
								
								player.start();

								// The entry is listed only once start succeeds. Nulling asp keeps
								// the finally block from recycling a player that is now in use.
								mAudioEvents.add(asp);
								asp = null;
							} 
							catch (IOException e) 
							{
								// The IOException may come from opening the asset, from
								// setDataSource or from prepare. The sound is skipped and the
								// finally block returns the player to the pool.
								FL.w(LOG_TAG, "Audio Not Found");
								e.printStackTrace();
							}
							
							
						} 
						finally
						{
							if( asp != null )
							{
								asp.mplayer.reset();
								mFreePlayersQueue.add(asp.mplayer);
							}
							
							mPlayersMapLock.unlock();
						}
						
						break;
											
					default:
						break;
					}
					
				} catch (InterruptedException e1) 
				{
					e1.printStackTrace();
				}
				
			}
		}
		
		// shut down: the players are released here, on the thread that drives them
		mPlayersMapLock.lock();
		for (AudioEventStruct aes : mAudioEvents)
			aes.mplayer.release();
		for (MediaPlayer player : mFreePlayersQueue)
			player.release();
		// Both collections are emptied so no released player can be handed out again.
		mAudioEvents.clear();
		mFreePlayersQueue.clear();
		mPlayersMapLock.unlock();
	}


	/**
	 * MediaPlayer invokes this callback, possibly off the worker thread, hence the lock.
	 */
	@Override
	public void onCompletion(MediaPlayer player) 
	{
		mPlayersMapLock.lock();
	
		try 
		{
			AudioEventStruct event_struct = null;
			// Stays true when the player is no longer listed, for example after a stop event
			// recycled it; nothing is done then.
			boolean can_timeout = true;
			//find the entry of the finished player
			for (Enumeration<AudioEventStruct> e = mAudioEvents.elements(); e.hasMoreElements();) 
        	{
				event_struct = e.nextElement(); 
				if(event_struct.mplayer == player)
				{
					can_timeout = false;
					break;
				}
        	}
			
			if(!can_timeout)
			{
				// A looped entry is restarted instead of recycled.
				if(event_struct.is_looped)
				{
					player.start();
					player.setLooping(true);
				}
				else
				{
					// A finished one-shot sound goes back to the pool, so IsSoundPlaying for its
					// offset turns false.
					event_struct.mplayer.stop();
					event_struct.mplayer.reset();
					
	
					mAudioEvents.remove(event_struct);
					mFreePlayersQueue.add(event_struct.mplayer);
				}
			}
		}
		finally
		{
			mPlayersMapLock.unlock();	
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) 
	{
		FL.w(LOG_TAG, "AUDIO ERROR LISTENER");
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}


	
	


}
