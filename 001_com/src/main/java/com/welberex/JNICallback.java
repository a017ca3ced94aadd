/*
 * Holds a native address given at construction; InvokeMe passes it with a Bundle to the static
 * native Invoke.
 */
package com.welberex;

import android.os.Bundle;

public class JNICallback {
	public JNICallback(long native_pointer) {
		this.native_pointer = native_pointer;
	}
	
	private long native_pointer;

	public void InvokeMe(Bundle parameters) {
		Invoke(native_pointer, parameters);
	}
	
	public static native void Invoke(long native_address, Bundle parameters);
}
