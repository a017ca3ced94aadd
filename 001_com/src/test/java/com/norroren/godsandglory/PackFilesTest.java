/*
 * Checks how PackFilesManager and the static NativeCallsReciever entry points hand game files to
 * the engine as descriptor, offset and length triples, read back the way the engine reads them.
 * Files come from the bundled assets, from the download folder named by getDestinationFileName and
 * from the updatable-resources folder. Once a fresh manager is initialised, a download shadows the
 * bundled copy. Other tests cover the OBB expansion file names and folder, the language, a
 * resource size matching the first nativeResize, and the texture type chosen from the GL
 * extensions string. setUp points the static activity field at the host so that the static calls
 * resolve against it.
 */
package com.norroren.godsandglory;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;

import com.norroren.GameView;
import com.norroren.NativeCallsReciever;
import com.norroren.PackFilesManager;
import com.pelrovia.zge.AssetsFileDescriptorData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Game files, folders, texture type, OBB names and folders, language and resource size for the engine. */
@RunWith(RobolectricTestRunner.class)
public class PackFilesTest {

    private GameHost host;
    private PackFilesManager packs;

    @Before
    public void setUp() throws Exception {
        Engine.clear();
        host = GameHost.start();
        // The static NativeCallsReciever calls read sm_activity, so reflection sets it to this
        // host's activity.
        ReflectionHelpers.setStaticField(NativeCallsReciever.class, "sm_activity", host.activity);
        packs = host.gameView().getPackFilesManager();
    }

    @Test
    public void engineReadsGameFilesFromAssetsDataFolderUpdatableFolderAndFiles() throws Exception {
        assertTrue(read("data.afgpack").startsWith("AFGPACK placeholder: a stand-in for the game data pack"));
        assertTrue(read("dataAudio.afgpack").startsWith("AFGPACK placeholder: a stand-in for the audio pack"));
        // A file written into the destination folder is readable by name without re-initialising,
        // unlike the shadowing case below.
        write(packs.getDestinationFileName("levels.afgpack"), "downloaded levels");
        assertEquals("downloaded levels", read("levels.afgpack"));
        write(packs.getDestinationFilePathForUpdatableResources("news.afgpack"), "updated news");
        assertEquals("updated news", read("news.afgpack"));
        assertTrue(new File(NativeCallsReciever.GetDeviceUpdatableResourcesFolder()).isDirectory());
        // A name found in none of the places yields null.
        assertNull(NativeCallsReciever.GetAssetsFileDescriptorData("missing.afgpack"));

        // a download in the data folder comes before the bundled copy
        write(packs.getDestinationFileName("dataAudio.afgpack"), "downloaded audio");
        // A fresh manager is built and initialised so that it picks up the new download over the
        // bundled pack.
        packs = new PackFilesManager();
        packs.Init(host.activity);
        assertEquals("downloaded audio", read(packs.getAssetsFileDescriptorData("dataAudio.afgpack")));
        // what the audio worker opens and closes does not close what the engine was given
        packs.getAssetFileDescriptorForClose("dataAudio.afgpack").close();
        assertEquals("downloaded audio", read(packs.getAssetsFileDescriptorData("dataAudio.afgpack")));
        // The download is removed so the bundled audio pack is no longer shadowed afterwards.
        new File(packs.getDestinationFileName("dataAudio.afgpack")).delete();
    }

    @Test
    public void engineGetsObbNamesAndFoldersLanguageAndResourceSize() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard"); // the host's part: a device's shared storage, which holds the OBB folder
        GameView view = host.gameView();
        // Both names share the number 17790 and the package name, and differ only in the main or
        // patch prefix.
        assertEquals("main.17790.com.norroren.godsandglory.obb", view.getExpansionFileName(true));
        assertEquals("patch.17790.com.norroren.godsandglory.obb", view.getExpansionFileName(false));
        assertEquals(host.activity.getObbDir().getPath(), view.getExpansionFileDir());
        File obb = new File(packs.getUserDataDir(), view.getExpansionFileName(true));
        write(obb.getPath(), "obb");
        // Once the main OBB file exists in the user data folder, getExpansionFileDir reports that
        // folder instead of the app's OBB dir.
        assertEquals(packs.getUserDataDir(), view.getExpansionFileDir());
        obb.delete();

        assertEquals("en", NativeCallsReciever.ActualLanguage());

        // The first logged resize must carry the same width and height that
        // getPlatformResourceSize reports.
        String resize = Engine.received("GameView.nativeResize(").get(0);
        Point size = packs.getPlatformResourceSize();
        assertEquals(resize, "[engine] GameView.nativeResize(" + size.x + ", " + size.y + ")");

        // an app without meta-data: the OBB names take the app's version code
        shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo(host.activity.getPackageName()).applicationInfo.metaData = null;
        packs = new PackFilesManager();
        packs.Init(host.activity);
        // With the meta-data removed, the expected main name keeps the same number as before.
        assertEquals("main.17790.com.norroren.godsandglory.obb", packs.getExpansionFileName(true));
    }

    @Test
    public void textureTypeFollowsTheStrongestCompressionTheGpuNames() {
        String etc = "GL_OES_compressed_ETC1_RGB8_texture";
        // Each case is {extensions, expected type, expected name}. Empty gives 0 "uni", ETC1 alone
        // gives 1 "uni", and PVRTC with S3TC gives 2 "pvr". ATC gives 3 "atc" even when listed
        // before ETC1, and S3TC with ETC1 gives 4 "dxt".
        String[][] cases = {{"", "0", "uni"}, {etc, "1", "uni"},
                {etc + " GL_IMG_texture_compression_pvrtc GL_EXT_texture_compression_s3tc", "2", "pvr"},
                {"GL_AMD_compressed_ATC_texture " + etc, "3", "atc"}, {etc + " GL_EXT_texture_compression_s3tc", "4", "dxt"}};
        for (String[] c : cases) {
            packs.setUpGLExtensionsString(c[0]);
            // Type and name are joined into one assertion whose message is the extension string,
            // so a failure shows which case broke.
            assertEquals(c[0], c[1] + c[2], packs.getTexturesType() + packs.getTexturesName());
        }
    }

    @Test
    public void deviceWithDxtTexturesGetsTheDxtDataPack() throws Exception {
        // GameHost.glExtensions is static, so it is restored in finally to keep later hosts on the
        // default string.
        GameHost.glExtensions = GameHost.GL_EXTENSIONS + " GL_EXT_texture_compression_s3tc";
        try {
            Engine.clear();
            GameView view = GameHost.start().gameView();
            // Adding S3TC makes start-up pass type 4 to nativeInit, and the data pack name then
            // takes the _dxt suffix.
            assertTrue(Engine.received("GameView.nativeInit(").get(0).contains("textureCompressionType=4"));
            assertEquals("data_dxt", view.getDataPackName("data"));
        } finally {
            GameHost.glExtensions = GameHost.GL_EXTENSIONS;
        }
    }

    private static String read(String name) throws IOException {
        return read((AssetsFileDescriptorData) NativeCallsReciever.GetAssetsFileDescriptorData(name));
    }

    /** Reads the file as the engine does: Length bytes from Offset in FD (the descriptor stays open). */
    private static String read(AssetsFileDescriptorData data) throws IOException {
        // Length bytes are read at absolute position Offset, because a descriptor can point into a
        // larger file; the int cast limits a read to what fits an int.
        ByteBuffer bytes = ByteBuffer.allocate((int) data.Length);
        new FileInputStream(data.FD).getChannel().read(bytes, data.Offset);
        return new String(bytes.array(), UTF_8);
    }

    private static void write(String path, String text) throws IOException {
        // Parent folders are created first, so files can be written into folders that do not yet
        // exist.
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), text.getBytes(UTF_8));
    }
}
