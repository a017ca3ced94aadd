/*
 * Finds and opens the app's game data packs. It builds folders on external storage, decides which
 * remote pack files still need downloading, and resolves a pack name to an AssetFileDescriptor by
 * searching several places in a fixed order: bundled APK assets, the versioned data folder, the
 * updatable-resources folder, an expansion zip, and the assets "Files" directory. Init must run
 * first, because it stores the Context and builds the main/patch expansion collection that the
 * path and OBB-name methods read. The GL extension string given at startup picks the texture
 * compression code and its name. The class also names OBB files, writes a filtered logcat dump,
 * and gets the resource size from native code through setVideoSize.
 */
package com.norroren;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.pelrovia.zge.AssetsFileDescriptorData;
import com.bosphere.filelogger.FL;
import com.norroren.obb.XAPKFile;
import com.norroren.obb.XAPKFileColl;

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

public class PackFilesManager
{
	private static final String LOG_TAG = "Pack Files Manager";
	/**
	 * getTextureCompressionType returns 0 when no listed extension is found, and TEXTURE_NAME is
	 * indexed by one of these codes minus one.
	 */
	private static final int ETC_TEXTURE = 1;
	private static final int PVRTC_TEXTURE = 2;
	private static final int ATC_TEXTURE = 3;
	private static final int DXT_TEXTURE = 4;
	/**
	 * Maps a GL extension name to a compression code; the static block below fills it.
	 */
	private static final Map<String, Integer> textureCompressionTypes = new HashMap<String, Integer>();
	/**
	 * Set by Init; getExpansionFileName reads the main or patch entry from it.
	 */
	private XAPKFileColl m_xAPKS;
	
	private static final boolean mEnableObb = false;
	/**
	 * When non-null, it is checked after both disk folders and before the bundled "Files" assets.
	 */
	private ZipResourceFile mExpansionFile = null;
	private Context mContext = null;
	/**
	 * Cached by getDataFolder on its first successful call and never rebuilt, so later changes to
	 * mResolution do not move the data folder.
	 */
	private String mDataFolder = null;
	private String mUpdatableResourcesDataFolder = null;
	private String mResolution = null; // It can be 320x240, 640x480, 1024x600, etc.
	private String mUrlResolution = null; // Remote content resolution, null if no remote content
	private String mTexturesName = null;
	/**
	 * Keeps ETC_TEXTURE until setUpGLExtensionsString runs, which may also store 0.
	 */
	private int mTexturesType = ETC_TEXTURE;
	/**
	 * Codes 0 and 1 both map to "uni"; codes 2 to 4 map to "pvr", "atc" and "dxt".
	 */
	private static String[] TEXTURE_NAME = {"uni", "pvr", "atc", "dxt"};
	private Point [] mResSize = null;
	private String mDisplayResolution = null; // 320x240, 640x480, etc.
	/**
	 * Descriptor cache filled by getAssetFileDescriptorByName. Null results are stored too, but
	 * get() then returns null, so those names are looked up again on every call.
	 */
	private Map<String, AssetFileDescriptor> mAssetsFileDescriptors = new HashMap<String, AssetFileDescriptor>();
	/**
	 * Null until a lookup first falls through to the bundled assets. After that it is cached for
	 * the object's life.
	 */
	public Boolean mIsRawDataIncluded = null;
	/**
	 * Written only by setVideoSize; getPlatformResourceSize reads it.
	 */
	private Point mResourcesSize = null;
	private static String LOG_FILENAME = "log.txt";

	/**
	 * Builds the main and patch descriptors. Each version comes from meta-data or falls back to
	 * the app versionCode, and each size falls back to -1. If the package lookup fails, the
	 * fallback version is 0.
	 */
	static XAPKFile[] getXApkFiles(Context c)
    {
        int versionCode = 0; // Detect versionCode
         try
         {
             versionCode = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
         }
         catch (PackageManager.NameNotFoundException e)
         {
             FL.e(LOG_TAG, "Failed to get PackageInfo");
             e.printStackTrace();
         }
         
         Bundle appMetaData = MainActivity.GetAppMetadata(c);
         if (appMetaData == null)
         {
             FL.e(LOG_TAG, "Failed to get PackageInfo: Metadata is null");
             // An empty Bundle makes every getInt below return its default.
             appMetaData = new Bundle();
         }
         XAPKFile[] ret = new XAPKFile[] {
        		 new XAPKFile(true, appMetaData.getInt("EXPANSION_VERSION_CODE_MAIN", versionCode), appMetaData.getInt("EXPANSION_SIZE_MAIN", -1)),
        		 new XAPKFile(false, appMetaData.getInt("EXPANSION_VERSION_CODE_PATCH", versionCode), appMetaData.getInt("EXPANSION_SIZE_PATCH", -1))
        		 };
         
         return ret;
    }
	
	public void Init(Context context)
	{
		mContext = context;
		// Always built: the OBB names are asked for at startup (permission flow, engine) in every mode.
		m_xAPKS = new XAPKFileColl(getXApkFiles(context));
	}
	
	public String getResolution()
	{
		return mResolution;
	}
	
	/*
	 * (For APK Expansion files and downloaded packs only)
	 * For ICS and later: /storage/emulated/0/Android/data/<package name>/
	 * Older: /mnt/sdcard/Android/data/<package name>/
	 */
	private String getAppDataSDFolder()
	{
		// The package name is lowercased. The data folder, the cleanup scan and the
		// updatable-resources folder all share this root.
		return Environment.getExternalStorageDirectory().getPath() + "/android/data/" + mContext.getPackageName().toLowerCase();
	}
	
	/*
	 * For ICS and later: /storage/emulated/0/Android/data/<package name>/updatable_resources/
	 * Older: /mnt/sdcard/Android/data/<package name>/updatable_resources/
	 */
	public String getDataSDFolderForUpdatableResources()
	{
		// Built lazily and always ends in "/", so file names can be appended directly.
		if (mUpdatableResourcesDataFolder == null)
		{
			mUpdatableResourcesDataFolder = getAppDataSDFolder() + "/updatable_resources/";
		}
		return mUpdatableResourcesDataFolder;
	}
	
	public String getTextureName()
	{
		return mTexturesName;
	}
	
	public String getDataFolder()
	{
		FL.v("qqq", "DataFolder " +mDataFolder);
		if(mDataFolder != null)
		{
			return mDataFolder;
		}

		// First successful call: root/versionName/app_name/data/resolution/. For example, "1.2",
		// "Game" and "640x480" give ".../1.2/Game/data/640x480/". If the package lookup fails,
		// null is returned and the next call tries again.
		Resources res = mContext.getResources();

		PackageInfo pInfo;
		try
		{
			pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			String versionName = pInfo.versionName;
			mDataFolder = getAppDataSDFolder() + "/" + versionName + "/" + res.getString(R.string.app_name) + "/data/" + mResolution + "/";
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		FL.v("qqq", "DataFolder " +mDataFolder);
		return mDataFolder;
	}

	private void initDataDirectory()
	{
		String sdcardPath = getDataFolder();
		FL.w("PackFilesManager", "sdcardpath : " + sdcardPath);

		File f = new File(sdcardPath);

		// mkdirs also returns false when the folder already exists, so the exists() check below
		// decides whether to log an error.
		f.mkdirs(); // Create all non-existent subdirectories

		if(!f.exists())
		{
			FL.w("PackFilesManager", "ERROR : Resources directory not created!");
		}
	}
	
	/* Creating a folder to store updateable resources.
	 * For ICS and later: /storage/emulated/0/Android/data/<package name>/updatable_resources/
	 * Older: /mnt/sdcard/Android/data/<package name>/updatable_resources/
	 */
	private void initDataDirectoryForUpdatableResources()
	{
		String sdcardPath = getDataSDFolderForUpdatableResources();
		FL.w("PackFilesManager", "sdcardpath for updatable resources: " + sdcardPath);

		File f = new File(sdcardPath);

		f.mkdirs(); // Create all non-existent subdirectories
	}
	
	/**
	 * True only for names made of exactly two canonical integers joined by a dot. "1.2" rebuilds
	 * to "1.2" and passes. "01.2" rebuilds to "1.2" and fails. "a.b" throws, stays "0.0" and
	 * fails. ".5" becomes "0.5" and fails.
	 */
	private boolean validateVersionPair(String version)
	{
		// split drops trailing empty strings, so "1." yields one part and is rejected here.
		String[] vers = version.split("\\.");
		if (vers.length != 2)
		{
			return false;
		}

		String majorPart = "", minorPart = "";
		int major = 0;
		int minor = 0;
		try
		{
			majorPart = vers[0];
			if (majorPart != null && !majorPart.isEmpty()) major  = Integer.parseInt(vers[0]);
			minorPart = vers[1];
			if (minorPart!= null && !minorPart.isEmpty()) minor  = Integer.parseInt(vers[1]);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		majorPart = String.valueOf(major);
		minorPart = String.valueOf(minor);

		String validVersion = majorPart + "." + minorPart;
		return version.equals(validVersion);
	}
	
	/**
	 * Deletes children first, because File.delete removes a directory only when it is empty.
	 */
	private void deleteDirectoryRecursive(File fileOrDirectory)
	{
		FL.v("engine", "Clearing directories" + fileOrDirectory.getAbsolutePath());
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteDirectoryRecursive(child);

	    fileOrDirectory.delete();
	}
	
	/**
	 * Removes only version-named folders, the kind getDataFolder creates, under the app root.
	 * "updatable_resources" and other names fail validateVersionPair and are kept.
	 */
	public void cleanUpDataDirectory()
	{
		 File f = new File(getAppDataSDFolder());
		 if (f.exists() && f.listFiles() != null && f.listFiles().length > 0)
	    {
			 for (File entry : f.listFiles()) 
			 {	 
				 if (validateVersionPair(entry.getName()) == true)
				 {
					 deleteDirectoryRecursive(entry);
				 }
			 }
	    }
	}
	
	public void PrepareDataDirectory()
	{
		// Without APK expansions, packs are downloaded into the versioned folder, so it is
		// created. With expansions, old version folders are removed instead.
		if(!SupportedFeaturesHelper.isApkExpansionsSupported())
		{
			initDataDirectory();
		}
		else
		{
			cleanUpDataDirectory();
		}
		
		if (SupportedFeaturesHelper.isResourcesUpdatable() == true)
		{
			initDataDirectoryForUpdatableResources();
		}
	}
	
	/**
	 * Stops at the first file that needs downloading. An empty array returns false.
	 */
	public boolean checkIfNeedToDownloadAnyPackFile(String[] files)
	{
		boolean bNeedToDownload = false;

		for(int i = 0; i < files.length; ++i)
		{
			bNeedToDownload = isNeedFile(files[i]);
			
			if(bNeedToDownload)
				break;
		}

		return bNeedToDownload;
	}	

	public String getDestinationFileName(String file)
	{
		// Relies on getDataFolder ending in "/".
		return getDataFolder() + file;
	}
	
	public String getDestinationFilePathForUpdatableResources(String file)
	{
		return getDataSDFolderForUpdatableResources() + file;
	}
	
	/**
	 * Returns "" when there is no dot, when the dot is the first character, or when the dot is the
	 * last character. "a.b.afgpack" gives "a.b"; ".hidden" and "name." give "".
	 */
	public String getFileNameWithoutExtension(String filename) 
	{
        int lastDot = filename.lastIndexOf('.');
        if (lastDot > 0 && lastDot <= filename.length()-2)
        {
            return filename.substring(0, lastDot);
        }
        else
        {
        	return "";
        }
    }

	/**
	 * Uses the last dot: "x.tar.gz" gives "gz", "name." gives "", and a name with no dot gives "".
	 */
	public final String getFileExtension(String filename)
    {
		int lastDot = filename.lastIndexOf('.');
		
		if (lastDot >= 0)
		{
			return filename.substring(lastDot+1);
		}
		else
		{
			return ""; 
		}
		
    }
	
	public String getDataResolution()
	{
		// A remote resolution, when known, wins over the local one.
		if (mUrlResolution != null)
			return mUrlResolution;

		return mResolution;
	}
	
	public String getTexturesName()
	{
		return mTexturesName;
	}
	
    static {
    	// Each key must match a whole token of the space-separated GL_EXTENSIONS string.
    	textureCompressionTypes.put("GL_OES_compressed_ETC1_RGB8_texture", ETC_TEXTURE);
        textureCompressionTypes.put("GL_IMG_texture_compression_pvrtc", PVRTC_TEXTURE);
        textureCompressionTypes.put("GL_AMD_compressed_ATC_texture", ATC_TEXTURE);
        textureCompressionTypes.put("GL_EXT_texture_compression_s3tc", DXT_TEXTURE);
    }

	public void setUpGLExtensionsString(String glExtensionsString) {
		int tcType = getTextureCompressionType(glExtensionsString);
		mTexturesType = tcType;
		// For example, code 3 gives TEXTURE_NAME[2] = "atc", while 0 and 1 both give "uni".
		mTexturesName = tcType <= ETC_TEXTURE ? TEXTURE_NAME[0] : TEXTURE_NAME[tcType - 1];
		FL.w("PackFilesManager", "--------- setup textures for activity tcType:" + mTexturesType + " tcName:" + mTexturesName);
	}

	/**
	 * The first non-ETC match ends the scan, so it wins over any later token. ETC is returned only
	 * if no other listed extension appears, and 0 if none appears. "ETC1 ATC PVRTC", in that
	 * order, returns 3.
	 */
	public int getTextureCompressionType(String glExtensionsString) {
		int result = 0;
		String[] extensions = glExtensionsString.split(" ");
		for (int i = 0; i < extensions.length; i++) {
			FL.w("GL", "................GL_EXTENSION: <" + extensions[i] + ">");
			Integer c = textureCompressionTypes.get(extensions[i]);
			if (c != null)
			{
				result = c;
				if(result > ETC_TEXTURE)
					break;
			}
		}
		
		FL.w("GL", "................TEXTURE COMPRESSION: " + result);
		return result;
	}
	
    public boolean setUpAndCheckResolutions(Activity activity)
	{
		return true;
	}
	
	/**
	 * A file needs downloading when its URL is for the current resolution or is an audio URL, its
	 * local copy under the data folder is missing, and it is not another language's localization
	 * pack. Any exception counts as no download.
	 */
	public boolean isNeedFile(String fileurl)
	{
		try {
			String lang = getSupportedLanguage();
			// Side effect: mResolution is overwritten with the remote resolution, which isNeedFile
			// and getResolution then use.
			if (mUrlResolution != null)
				mResolution = mUrlResolution;

			if (!fileurl.contains("/" + mResolution + "/") && !fileurl.contains("dataAudio"))
				return false;
		
			// Only the last URL segment is kept, so every pack lands flat in the data folder.
			String fileName_full = fileurl.substring(fileurl.lastIndexOf('/') + 1);
			String outFileName = getDestinationFileName(fileName_full);		
			File file = new File(outFileName);	

			boolean notExist = !file.exists();
		
			if(notExist)
			{
				String fileName = file.getName();
				// With lang "fr", "localization.de.afgpack" gives "localization.de", which has a
				// dot, ends in afgpack and not in "fr", so it is skipped. "data.afgpack" gives
				// "data", which has no dot, so it is downloaded.
				String fileName_no_ext = getFileNameWithoutExtension(fileName);
				// Localization packs for other languages are skipped
				if (fileName_no_ext.lastIndexOf(".") != -1
						&& getFileExtension(fileName).compareToIgnoreCase("afgpack") == 0
						&& !fileName_no_ext.endsWith(lang))
				{
					return false;
				}
				FL.v("engine", "Need to download file " + outFileName);
				return true;
			}
		} catch(Exception err) {
		}

		return false;
	}	

	/**
	 * Tries language plus country, such as "ptbr" for pt_BR, then the language alone ("pt"), then
	 * "en".
	 */
	public String getSupportedLanguage()
	{
		Locale locale = mContext.getResources().getConfiguration().locale;
		String country = locale.getCountry().toLowerCase(locale);
		String language = locale.getLanguage().toLowerCase(locale);
		String sLocale = language + country;
		if (isLanguageSupported(sLocale))
			return sLocale;

		if(isLanguageSupported(language))
			return language;

		return "en";
	}

	public boolean isLanguageSupported(String lang)
	{
		// In expansion or OBB mode, a language counts as supported if its localization pack opens
		// through the normal lookup chain. Otherwise "en" always counts, and any other language
		// needs a URL containing ".<lang>.afgpack".
		if(SupportedFeaturesHelper.isApkExpansionsSupported()
			|| SupportedFeaturesHelper.isOBBPacksSupported()
			)
		{
			AssetFileDescriptor afd = null;
			try {
				afd = getAssetFileDescriptor("localization." + lang + ".afgpack", null);
				if (afd != null)
				{
					// Only existence matters, and this descriptor is not cached, so it is closed
					// right away.
					afd.close();
					return true;
				}
			} catch (IOException e) {
				return false;
			}
			
		}
		else
		{
			if(lang.compareToIgnoreCase("en") == 0)
			 	return true;

			String [] urls = ResValuesManager.getUrls(mContext, this);
			String packSuffix = null;
			try{
				packSuffix = "." + lang + ".afgpack";
			}catch(Throwable e){ FL.e(LOG_TAG, e.getMessage());e.printStackTrace();}

			if( packSuffix != null )
				for(int i=0; i < urls.length;++i )
				{
					if(urls[i].indexOf(packSuffix) != -1)
						return true;
				}
		}
		
		return false;
	}

	/**
	 * Returns the bare language code without country, or "en" when the locale has no language.
	 */
	public String getActualLanguage()
	{
		Locale locale = mContext.getResources().getConfiguration().locale;
		String language = locale.getLanguage();

		if(language.length() > 0)
			return language;

		return "en";
	}

	public boolean isDataReady()
	{
		try {
			String [] filesList = mContext.getAssets().list("Files");
			GameResourcesHasher.isRawDataIncludedInProject(filesList).booleanValue();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}

    private final ParcelFileDescriptor getParcelFilDescriptor(File f, int mode) throws IOException
    {
		return ParcelFileDescriptor.open(f,mode);
   	}
	
	/**
	 * Lookup order: the three fixed pack names come straight from APK assets. Other names try the
	 * data folder, then updatable resources, then the expansion zip, then assets "Files". Null
	 * means none of them had it.
	 */
	public final AssetFileDescriptor getAssetFileDescriptor(String filename, String oldmodelsFullPath) throws IOException
	{	
		if (filename.equals("data.afgpack") || filename.equals("data_android.afgpack") || filename.equals("data_ipad.afgpack"))
		{
			return mContext.getAssets().openFd(filename);
		}
		else
		{
			String fullFileName = getDestinationFileName(filename);		
			File f = new File(fullFileName);

			if (f.exists() && f.canRead())
			{
				// The descriptor covers the whole file from offset 0, and it owns the read-only
				// ParcelFileDescriptor it wraps.
				return new AssetFileDescriptor(getParcelFilDescriptor(f,ParcelFileDescriptor.MODE_READ_ONLY), 0 , f.length());
			}

			if (SupportedFeaturesHelper.isResourcesUpdatable() == true)
			{
				fullFileName = getDestinationFilePathForUpdatableResources(filename);
				f = new File(fullFileName);

				if (f.exists() && f.canRead())
				{
					return new AssetFileDescriptor(getParcelFilDescriptor(f,ParcelFileDescriptor.MODE_READ_ONLY), 0 , f.length());
				}
			}

			if(mExpansionFile != null)
			{
				FL.w("qqq", "mExpansionFile " + filename);
		        AssetFileDescriptor afd = mExpansionFile.getAssetFileDescriptor(filename);
		        if (afd != null)
					return afd; 
			}
			String dir = "Files";
			// For example, "models" gives "Files/models/<filename>".
			if(oldmodelsFullPath != null)
				dir = dir + "/" + oldmodelsFullPath;
			
			// Computed once from the listing of whichever directory first reaches this point.
			// Later calls with other subdirectories reuse that answer.
			if( mIsRawDataIncluded == null)
				mIsRawDataIncluded = GameResourcesHasher.isRawDataIncludedInProject(mContext.getAssets().list(dir));
            
			if (mIsRawDataIncluded)
			{
				FL.w("qqq", "Assets dir " + dir + "/" + filename);
				// openFd throws IOException when the asset is absent; callers treat that as not
				// found.
				return mContext.getAssets().openFd(dir + "/" + filename);
			}
			
			return null;
		}
	}
	
	
	/**
	 * The returned descriptor is shared through the cache, so closing it would affect later
	 * callers; getAssetFileDescriptorForClose serves callers that close. useDisplayResolution only
	 * controls whether an IOException is logged.
	 */
	public final AssetFileDescriptor getAssetFileDescriptorByName(String filename, boolean useDisplayResolution)
	{
		AssetFileDescriptor afd = mAssetsFileDescriptors.get(filename);
		if (afd != null)
		{
			return afd;
		}
		try
		{
			afd = getAssetFileDescriptor(filename, null);
			mAssetsFileDescriptors.put(filename, afd);

		} catch(IOException e)
		{
			if(useDisplayResolution)
			{
				FL.w(LOG_TAG, "GetAssetFileDescriptor exception---------------------- " + filename);
		    	e.printStackTrace();
			}
		}
	    catch (NullPointerException e1)
		{
				FL.e(LOG_TAG, "NullPointerException at GetAssetFileDescriptorByName " + filename + " : " + e1.getMessage());
				e1.printStackTrace();
		}
		return afd;
	}

	/**
	 * Always does a fresh lookup. The caller closes the descriptor, so it is not cached.
	 */
	public final AssetFileDescriptor getAssetFileDescriptorForClose(String filename)
	{
		AssetFileDescriptor afd = null;
		try
		{
			afd = getAssetFileDescriptor(filename, null);

		} catch(IOException e) 
		{
			FL.w("gameview", "GetAssetFileDescriptor exception---------------------- " + filename);
			e.printStackTrace();
		}

		return afd;	
	}
	
	/**
	 * Copies the descriptor, offset and length for the engine. The cached AssetFileDescriptor
	 * keeps that descriptor open.
	 */
	public AssetsFileDescriptorData getAssetsFileDescriptorData(String filename)
	{
		AssetFileDescriptor assetFileDescriptor = getAssetFileDescriptorByName(filename, true);
		
		if (assetFileDescriptor != null)
		{
			AssetsFileDescriptorData assetFileDescriptorData = new AssetsFileDescriptorData();
			assetFileDescriptorData.FD = assetFileDescriptor.getFileDescriptor();
			assetFileDescriptorData.Offset = assetFileDescriptor.getStartOffset();
			assetFileDescriptorData.Length = assetFileDescriptor.getLength();
			return assetFileDescriptorData;
		}
		
		return null;
	}
	
	/**
	 * Linear scan; true if any entry equals the given resolution.
	 */
	boolean isPlatformResourcesAvaible(int [] resArray, int resolution)
	{
		for(int i= 0; i < resArray.length;++i)
		{
			if(resArray[i] == resolution)
				return true;
		}
		return false;
	}
	
	String getDisplayResolutionString()
	{
		return mDisplayResolution;
	}
	
	public File getExpansinFileDir()
	{
		// A main OBB found in the user folder takes priority over the system OBB directory.
		if(obbDownloadedInUserDir())
			return new File(getUserDataDir());
		else {
			return mContext.getObbDir();
		}
	}
	
	public boolean obbDownloadedInUserDir()
	{
		File xpansionFile = new File(getUserDataDir() + File.separator + getExpansionFileName(true));
		return xpansionFile.exists();
	}
	
	public void removeObbFromUserDir()
	{
		File obbFile = new File(getUserDataDir() + File.separator + getExpansionFileName(true));
		if(obbFile.exists())
			obbFile.delete();
	}
	
	/**
	 * Builds "<external files>/<app name>/user" and replaces every space in the whole path with
	 * '_'. For example, "My Game" gives ".../files/My_Game/user" with no trailing slash. Returns
	 * "" when external storage is unavailable.
	 */
	public String getUserDataDir()
	{
		
		String filesDir = "";

		File externalFilesDirFileObj = mContext.getExternalFilesDir(null);
		if (externalFilesDirFileObj == null)
		{
		    FL.e("GameView", "Can't getFilesDir(), maybe SD Card problem");
		    return filesDir;
		}

		filesDir = filesDir + externalFilesDirFileObj.getPath();
		filesDir = filesDir + "/";

		filesDir = (filesDir + mContext.getResources().getString(R.string.app_name)).replace(' ','_');

		String mkdirUserDir = filesDir + "/user";
		File userDataDirFileObj = new File(mkdirUserDir, "");

		// mkdirs on the user folder also creates its parent, so the second mkdirs normally returns
		// false and logs.
		if (!userDataDirFileObj.mkdirs())
		{
		    FL.e(LOG_TAG, mkdirUserDir + " not created");
		}

		File filesDirFileObj = new File(filesDir, "");
		if (!filesDirFileObj.mkdirs())
		{
			FL.e(LOG_TAG, filesDirFileObj.toString() + " not created");
		}

		FL.e("GameView", "getExternalFilesDir userDataDir " + mkdirUserDir);

		return mkdirUserDir;
	}

    // Helper functions:
    //
    public String getExpansionFileName(boolean mainFile)
    {
    	// Needs m_xAPKS, which Init sets. Example:
    	// "main.12.com.example.game.obb". Any ".flexion" in the package name is removed.
    	String packageName = mContext.getPackageName().replace(".flexion", "");
    	return (mainFile ? "main." : "patch.") + m_xAPKS.GetXApk(mainFile).mFileVersion + "." + packageName + ".obb";
    }
	
    private final void initExpansionFile() throws IOException
    {
    }
    
    public int getTexturesType()
    {
    	return mTexturesType;
    }

    public String generateLogcatFile() throws IOException
    {
		// Any previous dump is removed first, so a failed run cannot return stale content.
		File logcatOutFile = new File(mContext.getExternalCacheDir(), LOG_FILENAME);
		if (logcatOutFile.exists())
		{
			logcatOutFile.delete();
		}

		Process process = null;

		int pid = android.os.Process.myPid();
		ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> apps = manager.getRunningAppProcesses();
		StringBuilder processesIdsList = new StringBuilder();
		for (ActivityManager.RunningAppProcessInfo app : apps)
		{
			// Joins every PID of this app with "|", for example "123|456", to fill the regex
			// alternation.
			if (processesIdsList.length() != 0) processesIdsList.append("|");
			processesIdsList.append(app.pid);
		}
		// With "-v process" each line starts with a priority letter and the PID in parentheses,
		// padded with spaces. The alternation "123|456" accepts lines from any running process of
		// this app, and only a whole PID matches.
		final Pattern pidRegex = Pattern.compile("^[A-Z]\\(\\s*(" + processesIdsList + ")\\).*$");
		// "-d" dumps the current buffer and exits, so the read loop below ends.
		process = Runtime.getRuntime().exec("logcat -d -v process");
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logcatOutFile)));
        String line = null;
        boolean hasContent = false;
        try {
            while ((line = in.readLine()) != null) {
                if (pidRegex.matcher(line).matches()) {
                    out.write(line);
                    out.write("\n");
                    hasContent = true;
                }
            }
        } finally {
            // Runs even if reading fails, releasing the file, the pipe and the logcat process.
            out.close();
            in.close();
            process.destroy();
        }

        // Null when no line matched, even though an empty file exists.
        if (logcatOutFile.exists() && hasContent)
		{
			return logcatOutFile.getAbsolutePath();
		}
		else
		{
			return null;
		}
    }

	/**
	 * Returns null if nativeGetVideoSize leaves the field unset, and then asks native code again
	 * on the next call.
	 */
	public Point getPlatformResourceSize()
	{
		if (mResourcesSize == null)
		{
			nativeGetVideoSize();
		}
		return mResourcesSize;
	}
    
    /**
     * Fills the size that getPlatformResourceSize returns.
     */
    public void setVideoSize(int width, int height)
	{
		mResourcesSize = new Point(width, height);
	}

	private native void nativeGetVideoSize();
}
