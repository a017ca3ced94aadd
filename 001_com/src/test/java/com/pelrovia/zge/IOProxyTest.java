/*
 * Checks that after GameHost.start, IOProxy.openFile returns a readable stream for a packaged
 * asset and null for an absent name.
 */
package com.pelrovia.zge;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norroren.godsandglory.GameHost;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Raw asset streams for the engine, once the program has given IOProxy its context. */
@RunWith(RobolectricTestRunner.class)
public class IOProxyTest {

	@Test
	public void opensAnAssetForTheEngineAndNullForAMissingOne() throws Exception {
		// Clears the context first, so the asset can open only if GameHost.start supplies it.
		ReflectionHelpers.setStaticField(IOProxy.class, "mContext", null);
		GameHost.start();
		try (InputStream in = IOProxy.openFile("data.afgpack")) {
			assertNotNull(in);
			assertTrue(new String(in.readAllBytes(), "UTF-8").startsWith("AFGPACK"));
		}
		// A missing asset yields null rather than an exception.
		assertNull(IOProxy.openFile("no_such_file.afgpack"));
	}
}
