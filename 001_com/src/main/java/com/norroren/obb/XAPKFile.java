package com.norroren.obb;

/**
 * One expansion file: main or patch, the version code in its name
 * (main.<mFileVersion>.<package>.obb) and its expected size in bytes (-1 when unknown).
 */
public class XAPKFile
{
	public final boolean mIsMain;
	public final int mFileVersion;
	public final long mFileSize;

	public XAPKFile(boolean isMain, int fileVersion, long fileSize)
	{
		mIsMain = isMain;
		mFileVersion = fileVersion;
		mFileSize = fileSize;
	}
}
