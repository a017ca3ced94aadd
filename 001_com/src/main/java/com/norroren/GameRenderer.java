/*
 * Forwards GLSurfaceView's renderer callbacks, which run on the GL thread, to the GameView and
 * logs surface creation and size changes.
 */
package com.norroren;

import android.opengl.GLSurfaceView;

import com.bosphere.filelogger.FL;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {
    private static final String LOG_TAG = "GameRenderer";
    private GameView mGameView;

    public GameRenderer(GameView gameView) {
        mGameView = gameView;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Called once per frame on the GL thread; all drawing is left to GameView.
        mGameView.renderGame();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        FL.d(LOG_TAG, "onSurfaceChanged");
        mGameView.resizeGame(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        FL.d(LOG_TAG, "onSurfaceCreated");
        mGameView.glSurfaceCreated(gl, config);
    }
}
