package com.norroren;

import android.opengl.GLSurfaceView;

import com.bosphere.filelogger.FL;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Probe renderer shown before the game: when its surface is created it reads the GL extensions on
 * the GL thread and hands them, once, to the callback that goes on with the startup.
 */
public class GraphicChooserRenderer implements GLSurfaceView.Renderer {
    private static final String LOG_TAG = "GraphicChooserRenderer";

    public interface GraphicChooserRendererCB {
        void launchGraphics(String glExtensionString);
    }

    private final GraphicChooserRendererCB mCallback;
    private boolean mLaunched = false;

    public GraphicChooserRenderer(GraphicChooserRendererCB callback) {
        mCallback = callback;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (mLaunched) {
            return;
        }
        mLaunched = true;
        String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
        FL.d(LOG_TAG, "GL extensions: " + extensions);
        mCallback.launchGraphics(extensions != null ? extensions : "");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
