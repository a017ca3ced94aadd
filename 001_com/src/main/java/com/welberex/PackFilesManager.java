/*
 * Finds the game's resource files and opens them as AssetFileDescriptors. The search order is a
 * versioned data folder on external storage, then an updatable-resources folder, then an expansion
 * zip archive, then the APK assets under "Files". Init must run first: it stores the context,
 * builds the main and patch expansion entries, and tries to open the archive, deleting both
 * expansion files if that throws. The class also picks a texture folder name from the GL extension
 * string and decides which pack URLs still need downloading for the current resolution and locale.
 * It removes old version folders, writes this app's logcat lines to a file, and returns a resource
 * size that is obtained through a native call and stored by setVideoSize.
 */
package com.welberex;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.welberex.obb.XAPKFile;
import com.welberex.obb.XAPKFileColl;
import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.pelrovia.zge.AssetsFileDescriptorData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class PackFilesManager {
    private static final String LOG_TAG = "Pack Files Manager";

    /**
     * Texture kinds: the value minus one indexes TEXTURE_NAME, and any value at or below
     * ETC_TEXTURE, including 0 for "none found", maps to index 0.
     */
    private static final int ETC_TEXTURE = 1;
    private static final int PVRTC_TEXTURE = 2;
    private static final int ATC_TEXTURE = 3;
    private static final int DXT_TEXTURE = 4;

    private ZipResourceFile mExpansionFile = null;
    private Context mContext = null;
    private String mDataFolder = null;
    private String mUpdatableResourcesDataFolder = null;

    private String mResolution = null;
    private String mUrlResolution = null;
    private String mTexturesName = null;
    /**
     * Stays ETC_TEXTURE until SetUpGLExtensionsString replaces it with the detected type.
     */
    private int mTexturesType = ETC_TEXTURE;

    /**
     * Set only by Init; getExpansionFileName and InitExpansionFile dereference it, so calling them
     * before Init throws a NullPointerException.
     */
    private XAPKFileColl m_xAPKS;

    private Point[] mResSize = null;
    private String mDisplayResolution = null;

    /**
     * Cache used by GetAssetFileDescriptorByName, so repeated requests for one name return the
     * same open descriptor; a stored null counts as a miss and is looked up again.
     */
    private Map<String, AssetFileDescriptor> mAssetsFileDescriptors = new HashMap<String, AssetFileDescriptor>();

    /**
     * Null until GetAssetFileDescriptor first falls back to the APK assets; it is computed once
     * from the listing of the folder asked for on that call and then reused for every subdir.
     */
    public Boolean mIsRawDataIncluded = null;

    /**
     * Filled only by setVideoSize; GetPlatformResourceSize calls the native method while it is
     * still null and then returns whatever has been set.
     */
    private Point mResourcesSize = null;

    /**
     * Maps GL extension names, as found in the space-separated extension string, to the texture
     * kinds above.
     */
    private static final Map<String, Integer> textureCompressionTypes = new HashMap<String, Integer>();

    static {
        textureCompressionTypes.put("GL_OES_compressed_ETC1_RGB8_texture", ETC_TEXTURE);
        textureCompressionTypes.put("GL_IMG_texture_compression_pvrtc", PVRTC_TEXTURE);
        textureCompressionTypes.put("GL_AMD_compressed_ATC_texture", ATC_TEXTURE);
        textureCompressionTypes.put("GL_EXT_texture_compression_s3tc", DXT_TEXTURE);
    }

    private static String TEXTURE_NAME[] = new String[] {
        "uni",
        "pvr",
        "atc",
        "dxt"
    };

    /**
     * Returns two entries, main first and patch second, built with true and false respectively.
     * Version codes come from the EXPANSION_VERSION_CODE_* metadata keys and fall back to the
     * app's versionCode, which stays 0 if the package lookup fails; sizes default to -1.
     */
    static XAPKFile[] GetXApkFiles(Context context) {

        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            android.util.Log.e(LOG_TAG, "Failed to get PackageInfo");
            e.printStackTrace();
        }
        Bundle bundle = Test.GetAppMetadata(context);
        // An empty bundle makes every getInt below return its default instead of dereferencing
        // null.
        if (bundle == null) {
            android.util.Log.e(LOG_TAG, "Failed to get PackageInfo: Metadata is null");
            bundle = new Bundle();
        }
        final XAPKFile[] xAPKS = {
            new XAPKFile(true, bundle.getInt("EXPANSION_VERSION_CODE_MAIN", versionCode), bundle.getInt("EXPANSION_SIZE_MAIN", -1)),
            new XAPKFile(false, bundle.getInt("EXPANSION_VERSION_CODE_PATCH", versionCode), bundle.getInt("EXPANSION_SIZE_PATCH", -1))
        };
        return xAPKS;
    }

    public void Init(Context context) {
        mContext = context;
        // getExpansionFileName needs m_xAPKS, which is set only here, in every mode: the cleanup
        // below asks for the names in OBB packs mode too.
        m_xAPKS = new XAPKFileColl(GetXApkFiles(mContext));
        try {
            InitExpansionFile();
        } catch (IOException e) {
        	// delete the expansion files that could not be opened
        	String patchedFilesSubDir = getExpansinFileDir().toString();
            String filePath = patchedFilesSubDir + File.separator + getExpansionFileName(true);
            File file = new File(filePath);
            file.delete();
            filePath = patchedFilesSubDir + File.separator + getExpansionFileName(false);
            file = new File(filePath);
            file.delete();
        }

    }

    public String GetResolution() {
        return mResolution;
    }

    /**
     * Rebuilt on each call from the external storage root and the lowercased package name.
     */
    private String GetAppDataSDFolder() {
        return Environment.getExternalStorageDirectory().getPath() +
               "/android/data/" + mContext.getPackageName().toLowerCase();
    }

    public String GetDataSDFolderForUpdatableResources() {
        // Computed on first use and kept, so the external storage path is read only once.
        if (mUpdatableResourcesDataFolder == null) {
            mUpdatableResourcesDataFolder = GetAppDataSDFolder() + "/updatable_resources/";
        }
        return mUpdatableResourcesDataFolder;
    }

    public String GetTextureName() {
    	return mTexturesName;
    }

    /**
     * The path is cached after the first successful build, so it keeps the mResolution of that
     * moment; for example, versionName "1.4" and resolution R give ".../1.4/<app name>/data/R/".
     * If the version lookup fails, the field stays null and the next call tries again.
     */
    public String GetDataFolder() {
        Log.v("qqq", "DataFolder " + mDataFolder);

        if (mDataFolder != null) {
            return mDataFolder;
        }

        Resources resources = mContext.getResources();

        try {
            android.content.pm.PackageInfo  packageInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(),
                    0
            );

            final String versionName = packageInfo.versionName;
            mDataFolder = GetAppDataSDFolder() + "/" + versionName + "/" + resources.getString(R.string.app_name) + "/data/" + mResolution + "/";
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Log.v("qqq", "DataFolder " + mDataFolder);
        return mDataFolder;
    }

    /**
     * Creates the folder with mkdirs; failure is only logged, so later file writes are what
     * actually fail.
     */
    private void InitDataDirectory() {
        String sdcardpath = GetDataFolder();
        Log.w("Test", "sdcardpath : " + sdcardpath);
        File tmpdir = new File(sdcardpath);
        tmpdir.mkdirs();
        if (!tmpdir.exists()) {
            Log.w("Test", "ERROR : Resources directory not created!");
        }
    }

    private void InitDataDirectoryForUpdatableResources() {
        String sdcardpath = GetDataSDFolderForUpdatableResources();
        Log.w("Test", "sdcardpath for updatable resources: " + sdcardpath);
        File tmpdir = new File(sdcardpath);
        tmpdir.mkdirs();
    }

    /**
     * Accepts only names of exactly two dot-separated integers that round-trip unchanged. For
     * example, "1.4" passes; "1.04" parses to 1 and 4 and rebuilds as "1.4", so it fails; "1.x"
     * keeps minor 0 after the parse error and fails; "1." splits into one part and fails.
     */
    private boolean ValidateVersionPair(final String version) {
        final String []parts = version.split("\\.");

        if (parts.length != 2) {
            return false;
        }
        int major = 0;
        int minor = 0;

        try {
            if (parts[0] != null && parts[0].isEmpty() == false) {
                major = Integer.parseInt(parts[0]);
            }
            if (parts[1] != null && parts[1].isEmpty() == false) {
                minor = Integer.parseInt(parts[1]);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return version.equals(major + "." + minor);
    }

    /**
     * Children are deleted first because File.delete does not remove a non-empty directory.
     */
    private void DeleteDirectoryRecursive(File f) {
        Log.v("engine", "Clearing directories" +f.getAbsolutePath());
        if (f.isDirectory()) {
            for (File c : f.listFiles()) {
                DeleteDirectoryRecursive(c);
            }
        }
        f.delete();
    }
    /**
     * Removes every direct child of the app data folder whose name looks like a versionName pair
     * such as "1.4", which are the per-version folders built by GetDataFolder.
     */
    public void CleanUpDataDirectory() {
        File fl = new File(GetAppDataSDFolder());

        if (fl.exists()) {
            File[] files = fl.listFiles();
            if ((files != null) && (files.length > 0)) {
                for (File f : fl.listFiles()) {
                    if (ValidateVersionPair(f.getName())) {
                        DeleteDirectoryRecursive(f);
                    }
                }
            }
        }
    }

    /**
     * In APK expansion mode the per-version data folders are removed instead of created.
     */
    public void PrepareDataDirectory() {
        if (!SupportedFeaturesHelper.isApkExpansionsSupported()) {
            InitDataDirectory();
        } else {
            CleanUpDataDirectory();
        }

        if (SupportedFeaturesHelper.isResourcesUpdatable()) {
            InitDataDirectoryForUpdatableResources();
        }
    }

    /**
     * Returns at the first URL that still needs downloading; an empty array gives false.
     */
    public boolean CheckIfNeedToDownloadAnyPackFile(String[] packFilesUrls) {
        int i = 0;
        boolean ans = false;
        for (i = 0; i < packFilesUrls.length; i++) {
            ans = IsNeedFile(packFilesUrls[i]);
            if (ans) {
                break;
            }
        }
        return ans;
    }

    public String GetDestinationFileName(String packFileName) {
        return GetDataFolder() + packFileName;
    }

    public String GetDestinationFilePathForUpdatableResources(String packFileName) {
        return GetDataSDFolderForUpdatableResources() + packFileName;
    }

    /**
     * Returns "" when there is no dot, the dot is the first character, or it is the last one. For
     * example, "localization.enus.afgpack" gives "localization.enus", ".pack" gives "", and "a."
     * gives "" because index 1 exceeds length-2 = 0.
     */
    public String GetFileNameWithoutExtension(String str) {
        int indexOfLastPoint = str.lastIndexOf('.');
        String ans = "";
        if (indexOfLastPoint > 0 && indexOfLastPoint <= str.length() - 2 ) {
            ans = str.substring(0, indexOfLastPoint);
        }
        return ans;
    }

    /**
     * Text after the last dot, "" for "a." or for a name with no dot; unlike
     * GetFileNameWithoutExtension, a leading dot still counts.
     */
    public final String GetFileExtension(String str) {
        int indexOfLastPoint = str.lastIndexOf('.');
        String ans = "";
        if (indexOfLastPoint >= 0) {
            ans = str.substring(indexOfLastPoint + 1);
        }
        return ans;
    }

    public String GetDataResolution() {
        // A resolution taken from the URLs wins over the device one.
        return null != mUrlResolution ? mUrlResolution : mResolution;
    }

    public String GetTexturesName() {
        return mTexturesName;
    }

    /**
     * For example, ATC (3) selects TEXTURE_NAME[2] "atc", while ETC (1) and no match (0) both
     * select "uni".
     */
    public void SetUpGLExtensionsString(String s) {
        // setup texture directory
        mTexturesType = GetTextureCompressionType(s);
        mTexturesName = (mTexturesType <= ETC_TEXTURE ? TEXTURE_NAME[0] : TEXTURE_NAME[mTexturesType - 1]);
        Log.w("Test", "--------- setup textures for activity " + "tcType:" + mTexturesType + " tcName:" + mTexturesName);
    }

    /**
     * Scans extensions in string order. An ETC match is recorded but scanning goes on, so "ETC1
     * ATC PVRTC" yields 3 and PVRTC is never reached; with no known extension the result is 0.
     */
    public int GetTextureCompressionType(String exts) {
        String []exten = exts.split(" ");
        int tcType = 0;
        for (int i = 0; i < exten.length; ++i) {
            Log.w("GL", "................GL_EXTENSION: <" + exten[i] + ">");
            Integer newTcType = textureCompressionTypes.get(exten[i]);
            if (newTcType == null) {
                continue;
            }

            tcType = newTcType.intValue();

            // stop at the first compression better than ETC
            if (tcType > ETC_TEXTURE) {
                break;
            }
        }
        Log.w("GL", "................TEXTURE COMPRESSION: " + tcType);
        return tcType;
    }

    /**
     * Has a side effect: a URL resolution, when set, overwrites mResolution. A URL is considered
     * only if it contains "/<resolution>/" or "dataAudio". It is needed only if the last URL
     * segment is missing from the data folder and it is not a localization pack for another
     * language. Any exception counts as not needed.
     */
    public boolean IsNeedFile(String url) {
        try {
            String suitableLanguage = GetSupportedLanguage();
            if (mUrlResolution != null) {
                mResolution = mUrlResolution;
            }
            if (url.contains("/" + mResolution + "/") || url.contains("dataAudio")) {

                int indexOfLastSlash = url.lastIndexOf('/');
                String fileNameLastPart = url.substring(indexOfLastSlash + 1);
                String filePath = GetDestinationFileName(fileNameLastPart);
                File destinationFile = new File(filePath);

                if (destinationFile.exists() == false) {
                    String fileName = destinationFile.getName();
                    String localizationLangName = GetFileNameWithoutExtension(fileName);
                    // A missing ".afgpack" whose base still holds a dot is a localization pack.
                    // With language "enus", ".../localization.de.afgpack" has base
                    // "localization.de", which does not end in "enus", so it is skipped.
                    if (localizationLangName.lastIndexOf(".") != -1 && GetFileExtension(fileName).compareToIgnoreCase("afgpack") == 0 && !localizationLangName.endsWith(suitableLanguage)) {
                        return false;
                    }
                    Log.v("engine", "Need to download file " + filePath);
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tries language plus country first, then language alone, then "en". For example, locale en_US
     * checks "enus", then "en".
     */
    public String GetSupportedLanguage() {
        Locale locale = mContext.getResources().getConfiguration().locale;
        String countryCode = locale.getCountry().toLowerCase(locale);
        String languageCode = locale.getLanguage().toLowerCase(locale);

        // first full - 'enus'
        if (IsLanguageSupported(languageCode + countryCode)) {
            return (languageCode + countryCode);
        // second short - just 'en'
        } else if (IsLanguageSupported(languageCode)) {
            return languageCode;
        // default English
        } else {
            return "en";
        }
    }

    /**
     * In expansion or OBB modes, a language counts when "localization.<code>.afgpack" opens from
     * any source GetAssetFileDescriptor searches; the probe descriptor is closed at once.
     * Otherwise "en" always counts, and any other code counts when some pack URL contains
     * ".<code>.afgpack", e.g. ".de.afgpack" for "de".
     */
    public boolean IsLanguageSupported(String localization) {
        if (SupportedFeaturesHelper.isApkExpansionsSupported() || SupportedFeaturesHelper.isOBBPacksSupported()) {
            try {
                AssetFileDescriptor afd = GetAssetFileDescriptor("localization." + localization + ".afgpack", null);
                if (afd != null) {
                    afd.close();
                    return true;
                }
            } catch (IOException e) {
                /*NOP*/
            }
        } else {
            // always supported
            if (localization.compareToIgnoreCase("en") == 0) {
                return true;
            }

            // check whether any pack url contains the given localization
            String[] urls = ResValuesManager.getUrls(mContext, this);
            String paramToFind = null;
            try {
                paramToFind = '.' + localization + ".afgpack";
            } catch (Throwable e) {
                Log.e(LOG_TAG, e.getMessage());
                e.printStackTrace();
            }

            if (paramToFind != null) {
                for (int i = 0; i < urls.length; ++i) {
                    int pos = urls[i].indexOf(paramToFind);
                    if (pos != -1) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the locale's language code as given, not lowercased as in GetSupportedLanguage, and
     * "en" when it is empty.
     */
    public String GetActualLanguage() {
        Locale locale = mContext.getResources().getConfiguration().locale;
        String languageCode = locale.getLanguage();

        if (languageCode.length() > 0) {
            return languageCode;
        }

        return "en";
    }

    /**
     * Returns true for any activity without reading it.
     */
    public boolean SetUpAndCheckResolutions(Activity mActivity) {
        return true;
    }

    /**
     * The result is true on every path, whatever the asset listing returns or throws.
     */
    public boolean IsDataReady() {
        boolean ans = true;
        boolean hasData = false;
        try {
            String[] files = mContext.getAssets().list("Files");
            hasData = GameResourcesHasher.IsRawDataIncludedInProject(files).booleanValue();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (hasData) {
            return ans;
        }
        return ans;
    }

    private final ParcelFileDescriptor GetParcelFilDescriptor(File file, int mode) throws IOException {
        return ParcelFileDescriptor.open(file, mode);
    }

    /**
     * Does nothing once an archive is open, so a successful open is kept for the object's life,
     * while a null result is retried on each call. Expansion mode opens main and patch by their
     * versions from m_xAPKS in getExpansinFileDir. OBB packs mode opens "main.obb" in the data
     * folder. In any other mode the field stays null.
     */
    private final void InitExpansionFile() throws IOException {
        if (mExpansionFile == null) {
            if (SupportedFeaturesHelper.isApkExpansionsSupported()) {
                File patchedFilesSubDir = getExpansinFileDir();
                // Built only for the log line below; the archive itself is opened from the
                // versions and the directory.
                final String fileName = patchedFilesSubDir + File.separator + "main." + m_xAPKS.GetXApk(true).mFileVersion + "." + mContext.getPackageName() + ".obb";
                mExpansionFile = APKExpansionSupport.getAPKExpansionZipFile(mContext, m_xAPKS.GetXApk(true).mFileVersion, m_xAPKS.GetXApk(false).mFileVersion, patchedFilesSubDir);

                Log.w("qqq", "mExpansionFile " + fileName);
            } else if (SupportedFeaturesHelper.isOBBPacksSupported()) {
                mExpansionFile = APKExpansionSupport.getResourceZipFile(new String[] { GetDestinationFileName("main.obb") });
            }
        }
    }

    /**
     * Search order: a loose file in the data folder, then the updatable-resources folder if
     * enabled, then the expansion archive entry, then APK assets under "Files" or "Files/<subdir>"
     * if raw data is included. Loose files are opened read-only with offset 0 and their full
     * length. The descriptor is returned open, null when nothing matches, and IOExceptions
     * propagate.
     */
    public final AssetFileDescriptor GetAssetFileDescriptor(String pathInArchive, String subdir) throws IOException {

        AssetFileDescriptor afd = null;
        String fileName = GetDestinationFileName(pathInArchive);
        File f = new File(fileName);

        if (f.exists() && f.canRead()) {
            afd = new AssetFileDescriptor(GetParcelFilDescriptor(f, ParcelFileDescriptor.MODE_READ_ONLY), 0, f.length());
        } else if (SupportedFeaturesHelper.isResourcesUpdatable()) {
            // try the updatable resources folder on the sdcard
            String filePathNew = GetDestinationFilePathForUpdatableResources(pathInArchive);
            File fNew = new File(filePathNew);

            if (fNew.exists() && fNew.canRead()) {
                afd = new AssetFileDescriptor(GetParcelFilDescriptor(fNew, ParcelFileDescriptor.MODE_READ_ONLY), 0, fNew.length());
            }
        }

        if (afd == null) {
            InitExpansionFile();
            if (mExpansionFile != null) {
                Log.w("qqq", "mExpansionFile " + pathInArchive);
                afd = mExpansionFile.getAssetFileDescriptor(pathInArchive);
            }
            if (afd == null) {
                // For example, subdir "audio" and path "a.ogg" open "Files/audio/a.ogg"; a null
                // subdir opens "Files/a.ogg".
                String assetNameFolder = (subdir != null) ? ("Files/" + subdir) : "Files";
                if (mIsRawDataIncluded == null) {
                    final String[] files = mContext.getAssets().list(assetNameFolder);
                    mIsRawDataIncluded = GameResourcesHasher.IsRawDataIncludedInProject(files);
                }
                if (mIsRawDataIncluded.booleanValue()) {
                    Log.w("qqq", "Assets dir " + assetNameFolder + "/" + pathInArchive);
                    afd = mContext.getAssets().openFd(assetNameFolder + "/" + pathInArchive);
                }
            }
        }

        return afd;
    }

    /**
     * Returns the cached descriptor when one exists, otherwise opens and caches it. The isPrint
     * flag only controls logging of IOExceptions; a NullPointerException, such as one from calling
     * before Init, is always logged. Both failures return null.
     */
    public final AssetFileDescriptor GetAssetFileDescriptorByName(String fileName, boolean isPrint) {
        try {
            AssetFileDescriptor afd = mAssetsFileDescriptors.get(fileName);

            if (afd != null) {
                return afd;
            }

            afd = GetAssetFileDescriptor(fileName, null);
            mAssetsFileDescriptors.put(fileName, afd);
            return afd;
        } catch (IOException e) {
            if (isPrint) {
                android.util.Log.w(LOG_TAG, "GetAssetFileDescriptor exception---------------------- " + fileName);
                e.printStackTrace();
            }
        } catch (NullPointerException e) {
            android.util.Log.e(LOG_TAG, "NullPointerException at GetAssetFileDescriptorByName " + fileName + " : " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Always opens afresh, bypassing the cache, and stores the new descriptor over any cached one,
     * so a later GetAssetFileDescriptorByName returns this descriptor.
     */
    public final AssetFileDescriptor GetAssetFileDescriptorForClose(String fileName) {
        try {
            AssetFileDescriptor afd = GetAssetFileDescriptor(fileName, null);
            mAssetsFileDescriptors.put(fileName, afd);
            return afd;
        } catch (IOException e) {
            android.util.Log.w("gameview", "GetAssetFileDescriptor exception---------------------- " + fileName);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the raw descriptor, start offset and length, so a reader can take the right byte
     * range: 0 to file length for a loose file, or the entry's range inside an archive.
     */
    public AssetsFileDescriptorData GetAssetsFileDescriptorData(String fileName)
    {
        AssetsFileDescriptorData ret = null;
        AssetFileDescriptor afd = GetAssetFileDescriptorByName(fileName, true);

        if (afd != null) {
            ret = new AssetsFileDescriptorData();
            ret.FD = afd.getFileDescriptor();
            ret.Offset = afd.getStartOffset();
            ret.Length = afd.getLength();
        }

        return ret;
    }

    /**
     * True when index appears anywhere in the array; an empty array gives false.
     */
    boolean IsPlatformResourcesAvaible(int[] resolution, int index) {
        for(int i = 0; i < resolution.length; i++) {
            if(resolution[i] == index) {
                return true;
            }
        }
        return false;
    }

    String GetDisplayResolutionString() {
        return mDisplayResolution;
    }

    /**
     * Uses the user data folder when the main OBB is already there, or before KitKat when
     * READ_EXTERNAL_STORAGE is not granted; otherwise it uses the system OBB folder.
     */
    public File getExpansinFileDir() {
        File patchedFilesSubDir = null;
        if (obbDownloadedInUserDir() || ((ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)) {
            patchedFilesSubDir = new File(getUserDataDir());
        } else {
            patchedFilesSubDir = mContext.getObbDir();
        }
        return patchedFilesSubDir;
    }

    /**
     * Checks only the main expansion file, not the patch.
     */
    public boolean obbDownloadedInUserDir() {
        return new File(getUserDataDir() + File.separator + getExpansionFileName(true)).exists();
    }

    public void removeObbFromUserDir() {
        final File f = new File(getUserDataDir() + File.separator + getExpansionFileName(true));
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Uses external files storage, falling back to internal storage only before KitKat, and
     * returns "" when neither is available. Otherwise it builds "<files>/<app name>/user" with
     * every space in the whole path turned into "_", e.g. "My Game" becomes "My_Game". mkdirs
     * returns false for an existing folder, so the error logs also appear on later calls.
     */
    public String getUserDataDir() {
        File f = mContext.getExternalFilesDir(null);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && f == null) {
           f = mContext.getFilesDir();
        }

        if (f == null) {
           android.util.Log.e("GameView", "Can't getFilesDir(), maybe SD Card problem");
           return "";
        }

        String userDataDir = f.getPath() + "/";

        final String subdir = "user";
        String patchedFilesSubDirExternal = (userDataDir + mContext.getResources().getString(R.string.app_name)).replace(" ", "_");
        userDataDir = patchedFilesSubDirExternal + "/" + subdir;
        File tmpdir = new File(userDataDir, "");
        if (!tmpdir.mkdirs()) {
            android.util.Log.e("Pack Files Manager", tmpdir.toString() + " not created");
        }

        tmpdir = new File(patchedFilesSubDirExternal, "");
        if (!tmpdir.mkdirs()) {
            android.util.Log.e("Pack Files Manager", tmpdir.toString() + " not created");
        }
        android.util.Log.e("GameView", "getExternalFilesDir userDataDir " + userDataDir);

        return userDataDir;
    }

    /**
     * Tries to open the archive once if none is open; any throwable is swallowed and the answer is
     * simply whether an archive is now open.
     */
    public boolean isExpansionFileValid() {
        try {
            if (mExpansionFile == null) {
                InitExpansionFile();
            }
        } catch (Throwable e) {
            return mExpansionFile != null;
        }

        return mExpansionFile != null;
    }

    /**
     * For example, main version 12 gives "main.12.<package>.obb", and the patch entry gives
     * "patch.<version>.<package>.obb".
     */
    public String getExpansionFileName(final boolean isMain) {
        return (isMain ? "main." : "patch.") + m_xAPKS.GetXApk(isMain).mFileVersion + "." + mContext.getPackageName() + ".obb";
    }

    public int GetTexturesType() {
        return mTexturesType;
    }

    /**
     * Same mapping as SetUpGLExtensionsString, computed from the current type on each call instead
     * of read from mTexturesName.
     */
    public String getTexturesName() {
        return mTexturesType <= ETC_TEXTURE ? TEXTURE_NAME[0] : TEXTURE_NAME[mTexturesType - 1];
    }

    private static String LOG_FILENAME = "log.txt";

    /**
     * Replaces log.txt in the external cache folder. It dumps the log once with "-d", so the
     * process ends by itself, and keeps lines whose process id belongs to a running process of
     * this app. It returns the path only if at least one line was written; otherwise it returns
     * null even though an empty file may exist.
     */
    public String generateLogcatFile() throws IOException {
        File dumpLogFile = new File(mContext.getExternalCacheDir(), LOG_FILENAME);

        if (dumpLogFile.exists()) {
            dumpLogFile.delete();
        }

        String cmd = "logcat -d -v process";
        ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> procs = activityManager.getRunningAppProcesses();
        StringBuilder pids = new StringBuilder();

        // Joins the ids as regex alternatives, e.g. 123 and 456 give "123|456", so "D(  123) text"
        // matches but "D( 1234) text" does not.
        for (ActivityManager.RunningAppProcessInfo info : procs) {
           if (pids.length() != 0) {
                pids.append("|");
            }

            pids.append(info.pid);
        }

        // keep only the lines of this app's processes: a whole PID, padded with spaces
        final String filterPattern = "^[A-Z]\\(\\s*(" + pids + ")\\).*$";
        Pattern pidPattern = Pattern.compile(filterPattern);
        // Output is read to end of stream; the finally block closes both streams and destroys the
        // process even if writing fails.
        Process process = Runtime.getRuntime().exec(cmd);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        BufferedWriter output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dumpLogFile)));
        boolean printCheck = false;
        String line;

        try {
            while ((line = bufferedReader.readLine()) != null) {
                if (pidPattern.matcher(line).matches()) {
                    output.write(line);
                    output.write('\n');
                    printCheck = true;
                }
            }
        } finally {
            output.close();
            bufferedReader.close();
            process.destroy();
        }

        if (dumpLogFile.exists() && printCheck) {
            return dumpLogFile.getAbsolutePath();
        }

        return null;
    }

    /**
     * The native call is made only while no size is stored; once setVideoSize has run, the stored
     * point is returned without calling it.
     */
    public Point GetPlatformResourceSize() {
        if (mResourcesSize == null) {
            nativeGetVideoSize();
        }

        return mResourcesSize;
    }

    /**
     * Replaces any stored size, so later GetPlatformResourceSize calls return the new point.
     */
    public void setVideoSize(int width, int height) {
        mResourcesSize = new Point(width, height);
    }

    private native void nativeGetVideoSize();
}
