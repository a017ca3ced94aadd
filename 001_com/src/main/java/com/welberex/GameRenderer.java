/*
 * Forwards GLSurfaceView renderer callbacks from the GL thread to GameView: surface creation goes
 * to glSurfaceCreated, size changes to resizeGame, and each frame to renderGame.
 */
package com.welberex;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements	GLSurfaceView.Renderer 
{
	private static final String  LOG_TAG = "GameRenderer";
	private GameView mGameView = null;
	
	public GameRenderer(GameView gameView) 
	{						
		mGameView = gameView;
		
	}
	
	@Override
	public void onDrawFrame(GL10 gl) 
	{
		// GLSurfaceView's render thread calls this once per frame, and all drawing happens in
		// GameView.
		mGameView.renderGame();											
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl,  int width, int height) 
	{
		Log.d( LOG_TAG, "onSurfaceChanged" );		
		mGameView.resizeGame( width, height );
    }

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
		Log.d( LOG_TAG, "onSurfaceCreated" );
		mGameView.glSurfaceCreated(gl, config);
	}

}
