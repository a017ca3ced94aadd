/*
 * Opens asset files through a statically stored Context; setContext must precede openFile, which
 * returns null on any failure.
 */
package com.pelrovia.zge;

import android.content.Context;

import java.io.InputStream;

public class IOProxy {

	private static Context mContext = null;

	public static void setContext(Context context) {
		mContext = context;
	}
	
	public static InputStream openFile(String fileName) {
		
		try {
			return mContext.getAssets().open(fileName);
		} catch (Exception e) {
			
		}
		return null;
	}
}
