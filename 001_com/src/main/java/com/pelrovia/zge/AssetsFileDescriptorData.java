package com.pelrovia.zge;

import java.io.FileDescriptor;

/**
 * A game file as the engine reads it: the open descriptor FD, where the file starts inside it
 * (Offset) and how many bytes it has (Length). Native code reads the three fields through JNI.
 */
public class AssetsFileDescriptorData
{
	public FileDescriptor FD = null;
	public long Offset = 0;
	public long Length = 0;

	public AssetsFileDescriptorData()
	{
	}
}
