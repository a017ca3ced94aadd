/*
 * Chooses the EGL config for a GLSurfaceView. It asks EGL for every ES 2 capable config with at
 * least 4 bits per colour channel and skips those whose depth or stencil size is below the asked
 * one. It returns the first remaining config whose red, green, blue and alpha sizes equal the
 * asked ones. Failing that, it returns the first remaining config, and failing that the first
 * config listed.
 */
package com.norroren;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an ES 2 EGL config with at least the asked depth and stencil sizes, preferring the one whose
 * colour and alpha sizes match the asked ones exactly.
 */
public class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
    /**
     * Value of the ES 2 bit in the EGL_RENDERABLE_TYPE mask; the EGL10 interface does not define
     * it.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final int mRedSize;
    private final int mGreenSize;
    private final int mBlueSize;
    private final int mAlphaSize;
    private final int mDepthSize;
    private final int mStencilSize;

    public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
        mRedSize = r;
        mGreenSize = g;
        mBlueSize = b;
        mAlphaSize = a;
        mDepthSize = depth;
        mStencilSize = stencil;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] attribs = {
                EGL10.EGL_RED_SIZE, 4,
                EGL10.EGL_GREEN_SIZE, 4,
                EGL10.EGL_BLUE_SIZE, 4,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        int[] count = new int[1];
        // The first call passes a null array only to learn how many configs match; the second call
        // fills an array of exactly that size.
        egl.eglChooseConfig(display, attribs, null, 0, count);
        if (count[0] <= 0) {
            throw new IllegalArgumentException("No EGL configs match the ES 2 attributes");
        }
        EGLConfig[] configs = new EGLConfig[count[0]];
        egl.eglChooseConfig(display, attribs, configs, count[0], count);

        EGLConfig fallback = null;
        for (EGLConfig config : configs) {
            // A failed attribute query counts as 0. For example, with (8,8,8,8,16,0) asked, a
            // 5-6-5 config with depth 16 becomes the fallback, while an 8-8-8-8 config with depth
            // 24 is returned at once.
            if (value(egl, display, config, EGL10.EGL_DEPTH_SIZE) < mDepthSize
                    || value(egl, display, config, EGL10.EGL_STENCIL_SIZE) < mStencilSize) {
                continue;
            }
            if (value(egl, display, config, EGL10.EGL_RED_SIZE) == mRedSize
                    && value(egl, display, config, EGL10.EGL_GREEN_SIZE) == mGreenSize
                    && value(egl, display, config, EGL10.EGL_BLUE_SIZE) == mBlueSize
                    && value(egl, display, config, EGL10.EGL_ALPHA_SIZE) == mAlphaSize) {
                return config;
            }
            if (fallback == null) {
                fallback = config;
            }
        }
        // configs[0] is reached only when every config failed the depth or stencil test.
        return fallback != null ? fallback : configs[0];
    }

    private static int value(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
        int[] value = new int[1];
        return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
    }
}
