package com.norroren.obb;

/**
 * The expansion files of the app, as PackFilesManager.getXApkFiles builds them (main, then patch).
 */
public class XAPKFileColl
{
	private final XAPKFile[] mFiles;

	public XAPKFileColl(XAPKFile[] files)
	{
		mFiles = files;
	}

	/**
	 * The first main (or patch) file of the collection, null if there is none.
	 */
	public XAPKFile GetXApk(boolean isMain)
	{
		for (XAPKFile f : mFiles)
		{
			if (f != null && f.mIsMain == isMain)
				return f;
		}
		return null;
	}
}
