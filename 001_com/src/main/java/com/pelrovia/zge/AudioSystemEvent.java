package com.pelrovia.zge;

/**
 * One request for the AudioSystem worker. mType is the event code (0 play once, 1 play looped,
 * 2 stop, 3 pause, 4 resume, 5 pause all, 6 resume all, 9 set volume). mOffset and mSize locate the
 * sound inside the audio pack; commands keep their argument in mOffset.
 */
public class AudioSystemEvent
{
	public int mType;
	public int mID;
	public int mOffset;
	public int mSize;
	public double mValue;
	public String mName;

	public AudioSystemEvent(int type, int id, int offset, int size)
	{
		mType = type;
		mID = id;
		mOffset = offset;
		mSize = size;
	}

	public AudioSystemEvent(int type, int argument, String name)
	{
		mType = type;
		mOffset = argument;
		mName = name;
	}
}
