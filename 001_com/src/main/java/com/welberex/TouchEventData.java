/*
 * Mutable holder pairing a MotionEvent action code with X and Y coordinates.
 */
package com.welberex;

import android.view.MotionEvent;

public class TouchEventData
{
	public int ActionCode = MotionEvent.ACTION_MOVE;
	public float X = -1000;
	public float Y = -1000;

	/**
	 * Keeps the defaults: ACTION_MOVE at (-1000, -1000).
	 */
	public TouchEventData()
	{
	}

	public TouchEventData(int actionCode, float x, float y)
	{
		this.ActionCode = actionCode;
		this.X = x;
		this.Y = y;
	}
}
