/*
 * Static helpers shared across the app, most of which read the application object through mApps,
 * so setGloblaApps must run before nearly any other call. Files are copied into per-task folders
 * under HOME_PATH (HOME_PATH/<idx>/name), hashed into mApps.lastFileHash and rendered through
 * PDFConverter; the cache path helpers later build folder names from that hash. File handling is
 * routed by extension through the DOCS_TYPE code table, with pdf handled unconditionally and other
 * types gated by flags on mApps. UI state that outlives a call is kept in static fields: one wait
 * dialog, one alert dialog, the lazily created handler and the screen density read at setup. JSON
 * goes through one shared Gson instance.
 */
package com.zalleria.powwow.android.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.CursorLoader;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalleria.powwow.android.DEFINE;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.ui.widget.ProgressDialogsWait;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Utils {
	
	/**
	 * Shared by fromJson and toJson; java.util.Date fields are written and parsed with the pattern
	 * yyyy-MM-dd, so any time of day is not kept in the JSON.
	 */
	final static public Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
	
	public final static int IO_BUFFER_SIZE = 8 * 1024; 
	/**
	 * Read buffer size for copy(): up to 8192 bytes per read call.
	 */
	private final static int DEFAULT_BUFFER_SIZE = 1024 * 8;
	
	/**
	 * Created lazily by RunOnUIThread under lock; a Handler built with no Looper argument binds to
	 * the looper of the thread that creates it, so the first caller's thread decides where every
	 * later posted runnable runs.
	 */
	public static Handler applicationHandler = null;
	
	/**
	 * Each version check compares the running API level with a release constant and is true on
	 * that release and every later one.
	 */
	public static boolean isICSOrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
	
	public static boolean isHoneycombOrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	public static boolean isGingerbreadOrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}
	
	public static boolean isFroyoOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean isExtStorageAvailable(){
        // True only for the exact MEDIA_MOUNTED state; a read-only mount reports
        // MEDIA_MOUNTED_READ_ONLY and gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * From Honeycomb on, plain execute() runs tasks one after another on a single background
     * thread, so executeOnExecutor with THREAD_POOL_EXECUTOR is used there to let several tasks
     * run in parallel; older releases keep execute().
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB) 
    public static <T> void executeAsyncTask(AsyncTask<T,?,?> asyncTask, T ...params) {
        if (isHoneycombOrHigher())
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        else
            asyncTask.execute(params);
        
    }
	
	
	/**
	 * Filled in by setGloblaApps; until then it is 0, so scalePX(40) yields (int)(0 + 0.5) = 0.
	 */
	private static float screen_density = 0.0f;
	
	/**
	 * Must be called once at startup before the other helpers; mApps is assigned before getContext
	 * is used on the next line because getContext reads mApps.
	 */
	public static void setGloblaApps(GlobalApps apps) {
		mApps = apps;
		screen_density = getContext().getResources().getDisplayMetrics().density;
	}
 
    /**
     * Requires setGloblaApps to have run, since mApps is read with no null check.
     */
    public static Context getContext() {
        return mApps.getApplicationContext();
    }
	
	/**
	 * A regex character class matching any single one of | ? * < " : > + [ ] / and the single
	 * quote.
	 */
	public final static String ReservedChars = "[|?*<\":>+\\[\\]/']";

	public static GlobalApps mApps = null;
	
	private static final SecureRandom PASS_RANDOM = new SecureRandom();
	
	/**
	 * With create false the result is empty; otherwise two independent draws in 0..999, each
	 * zero-padded to three digits and joined by a space, e.g. 7 and 42 give "007 042", for
	 * 1,000,000 possible values.
	 */
	public static String MakePass(boolean create) {
		if (create == false)
			return "";
		else {
			int i = PASS_RANDOM.nextInt(1000);
			int j = PASS_RANDOM.nextInt(1000);
			
			return String.format("%03d %03d", i, j);
		}
	}
	
	/**
	 * Tries counters 1 through 99999 in order, formatting the localized template with the user
	 * name and the counter, and returns the first title that matches no task_title in
	 * mApps.tasklist; "" if all are taken. If titles ending in 1 and 2 exist, the one for 3 is
	 * returned.
	 */
	public static String MakeDefaultTitle() {
		for (int i = 1; i < 100000; i++) {
			String refTitle = String.format(
					getString(R.string.default_conference_title),
					mApps.getUserName(), i);

			boolean bFind = false;
			for (Iterator<Long> i2 = mApps.tasklist.keySet().iterator(); i2
					.hasNext();) {
				long idx = i2.next();

				// Exact, case-sensitive comparison; every candidate rescans the whole task list.
				if (mApps.tasklist.get(idx).task_title.equals(refTitle)) {
					bFind = true;
					break;
				}
			}

			if (bFind == false) {
				return refTitle;
			}
		}

		return "";
	}
	
	/**
	 * Same search as MakeDefaultTitle with the note template, checked against the same tasklist
	 * titles.
	 */
	public static String MakeDefaultNoteTitle() {
		for (int i = 1; i < 100000; i++) {
			String refTitle = String.format(
					getString(R.string.default_note_title),
					mApps.getUserName(), i);

			boolean bFind = false;
			for (Iterator<Long> i2 = mApps.tasklist.keySet().iterator(); i2
					.hasNext();) {
				long idx = i2.next();

				if (mApps.tasklist.get(idx).task_title.equals(refTitle)) {
					bFind = true;
					break;
				}
			}

			if (bFind == false) {
				return refTitle;
			}
		}

		return "";
	}
	
	/**
	 * Returns a new instance on each call, as SimpleDateFormat holds parse state and is not
	 * thread-safe; it uses the default locale.
	 */
	public static SimpleDateFormat createSimpleDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	
	/**
	 * Falls back to 1 when the package lookup fails.
	 */
	public static int getAppVersionInt(Context context){
		int versionCode = 1;

		try{
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}catch(PackageManager.NameNotFoundException e){}
		return versionCode;
	}
	
	/**
	 * The single wait dialog in use; ShowWait replaces it and HideWait clears it.
	 */
	private static ProgressDialogsWait progressDialog = null;
	
	
	/**
	 * Shared formatter for 12-hour times such as "9:05 PM", fixed to the US locale so the AM/PM
	 * marker does not depend on the device language.
	 */
	public static final SimpleDateFormat thetvdbTimeFormatAMPM = new SimpleDateFormat("h:mm aa",Locale.US);
	
	public static DispatchQueue fileUploadQueue = new DispatchQueue("fileUploadQueue");
	public static DispatchQueue fileDownloadQueue = new DispatchQueue("fileDownloadQueue");
	
	/**
	 * Keys are lower-case extensions without the dot; callers lowercase before lookup. getFileType
	 * returns these codes as they are and getFileTypeIdx adds 10, so pdf (2) becomes 12. The
	 * anonymous HashMap subclass fills itself in an instance initializer and declares
	 * serialVersionUID because HashMap is Serializable.
	 */
	static final Map<String, Integer> DOCS_TYPE = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 1L;

		{
			put("txt", 1);
			put("pdf", 2);
			put("hwp", 3);
			put("ppt", 4);
			put("pptx", 5);
			put("doc", 6);
			put("docx", 7);
			put("xls", 8);
			put("xlsx", 9);
			put("xlsb", 10);
			put("rtf", 11);
			put("html", 12);
			put("htm", 13);
			put("xml", 14);
			put("odt", 15);
			put("ods", 16);
			put("odp", 17);
			put("wps", 18);
			put("wpd", 19);
			put("hml", 20);
		}
	};
	
	
	
	
	
	/**
	 * Walks the tree depth-first and detaches each background Drawable's callback so the Drawable
	 * no longer points back at its view. Children are visited before removeAllViews empties their
	 * parent. AdapterView is excluded because its removeAllViews throws
	 * UnsupportedOperationException.
	 */
	public static void unbindDrawables(View view) {
		if (view == null)
			return;
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
	
	/**
	 * Copies path into HOME_PATH/<idx>/filename, then hashes the copy into mApps.lastFileHash
	 * (which getHashPath reads), then renders it through PDFConverter and records isImageLand.
	 * Copy errors are only printed, so the hash and render steps still run. mkdir creates only the
	 * last folder level, so HOME_PATH must already exist.
	 */
	public static void fileCopyForTaskOne(long idx, String path, String filename) {
		new File(mApps.HOME_PATH + "/" + idx).mkdir();

		FileInputStream inputStream = null;
		FileOutputStream outStream = null;
		try {
			inputStream = new FileInputStream(path);
			outStream = new FileOutputStream(
					mApps.HOME_PATH + "/" + idx + "/" + filename);
			
			copy(inputStream, outStream);
			
			// These explicit closes let a flush or close failure reach the catch; the finally
			// block covers early exits, and a second close on these streams has no effect.
			inputStream.close();
			outStream.flush();
			outStream.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(inputStream);
			closeQuietly(outStream);
		}
		
		File file = new File(mApps.HOME_PATH + "/" + idx + "/" + filename);
		
		try {
			mApps.lastFileHash = FileHash.getHashHexString(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		PDFConverter pc = new PDFConverter(
				0, 1);

		pc.toBitmapEx(file, idx);
		mApps.isImageLand = pc.isImageLand();
	}
	
	/**
	 * Repeats the copy, hash and render steps for every entry of mApps.fileList, copying
	 * absoluteFile to HOME_PATH/<idx>/name. lastFileHash and isImageLand are overwritten on each
	 * pass, so after the loop they describe the last file in the list.
	 */
	public static void fileCopyForTask(long idx, String path) {
		new File(mApps.HOME_PATH + "/" + idx).mkdir();
		
		for (int i = 0; i < mApps.fileList.size(); i++) {
			String src = mApps.fileList.get(i).absoluteFile;
			String dest = mApps.fileList.get(i).name;

			FileInputStream inputStream = null;
			FileOutputStream outStream = null;
			try {
				inputStream = new FileInputStream(src);
				outStream = new FileOutputStream(
						mApps.HOME_PATH + "/" + idx + "/" + dest);

				copy(inputStream, outStream);

				inputStream.close();
				outStream.flush();
				outStream.close();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeQuietly(inputStream);
				closeQuietly(outStream);
			}
			
			File file = new File(mApps.HOME_PATH + "/" + idx + "/" + dest);
			
			try {
				mApps.lastFileHash = FileHash.getHashHexString(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			PDFConverter pc = new PDFConverter(
					0, 1);

			pc.toBitmapEx(file, idx);
			mApps.isImageLand = pc.isImageLand();
		}
	}
	
	/**
	 * Uses the application object as the dialog context.
	 */
	public static void ShowWait(int resId) {
		ShowWait(mApps, resId);
	}

	/**
	 * Any dialog already held is dismissed first, so at most one wait dialog is tracked. A null
	 * context leaves progressDialog null. Exceptions from show() are printed and swallowed, and
	 * the field then still refers to the dialog that failed to show.
	 */
	public static void ShowWait(Context context, String msg) {
		try {
			if (progressDialog != null) {
				HideWait();
			}
	
			if (context != null) {
				progressDialog = new ProgressDialogsWait(context);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(msg);
				progressDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void ShowWait(Context context, int resId) {
		ShowWait(context, mApps.getResources().getString(resId));
	}

	public static String getString(int resId) {
		return mApps.getResources().getString(resId);
	}

	/**
	 * hide() and then dismiss(); the field is cleared even when these throw, so the next ShowWait
	 * starts fresh.
	 */
	public static void HideWait() {
		try {
			if (progressDialog != null) {
				progressDialog.hide();
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		progressDialog = null;
	}
	
	public static int oldCount = 0;
	
	public static void ShowMessage(int resId) {
		Toast.makeText(mApps, mApps.getResources().getString(resId), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * With up set, the toast is pinned to the top, 50dp down; on a 320 dpi screen that is 50 * 2 =
	 * 100 px.
	 */
	public static void ShowMessage(int resId, boolean up) {
		Toast toast = Toast.makeText(mApps, mApps.getResources().getString(resId), Toast.LENGTH_SHORT);
		if (up) 
			toast.setGravity(Gravity.TOP, 0, (int)convertDpToPixel(50, mApps));
		toast.show();
	}
	
	public static void ShowMessage(String msg, boolean up) {
		Toast toast = Toast.makeText(mApps, msg, Toast.LENGTH_SHORT);
		if (up) 
			toast.setGravity(Gravity.TOP, 0, (int)convertDpToPixel(70, mApps));
		toast.show();
	}
	
	public static void ShowMessage(String msg) {
		Toast.makeText(mApps, msg, Toast.LENGTH_SHORT).show();
	}
	
	public static void ShowMessageLong(String msg) {
		Toast.makeText(mApps, msg, Toast.LENGTH_LONG).show();
	}

	public static void ShowMessage(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void ShowMessage(Context context, int resId) {
		Toast.makeText(context, mApps.getResources().getString(resId), Toast.LENGTH_SHORT).show();
	}

	public static void HideKeyBoard(EditText v) {
		// Uses the view's window token, so the keyboard is hidden for whatever window currently
		// holds that view.
		InputMethodManager imm = (InputMethodManager) mApps
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	/**
	 * Sets the window's soft-input mode instead of calling the input method manager, so it governs
	 * the keyboard whenever the window gains focus; a null activity is ignored.
	 */
	public static void HideKeyBoard(Activity v) {
		if (v != null) {
			v.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		}
	}

	/**
	 * Makes two requests, first for the view and then with the application window token;
	 * SHOW_FORCED keeps the keyboard up until it is explicitly hidden.
	 */
	public static void ShowKeyBoard(EditText v) {
		InputMethodManager imm = (InputMethodManager) mApps
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
		imm.showSoftInputFromInputMethod(v.getApplicationWindowToken(),
				InputMethodManager.SHOW_FORCED);

	}

	/**
	 * False before setGloblaApps has run; otherwise mirrors mApps.isStarted.
	 */
	public static boolean isRunningProcess() {
		if (mApps == null) {
			return false;
		}

		return (mApps.isStarted);
	}

	/**
	 * Returns the versionName, or "" when the package lookup fails.
	 */
	public static String getAppVersion() {
		String currentVersion = "";

		try {
			PackageInfo pInfo = mApps.getPackageManager().getPackageInfo(mApps.getPackageName(), 0);
			currentVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}

		return currentVersion;
	}

	/**
	 * The result of delete() is ignored, so a missing file or a failed delete gives no signal.
	 */
	public static void deleteFile(String fname) {
		try {
			File file = new File(fname);
			file.delete();
		} catch (Exception e) {

		}
	}
	

	/**
	 * Depth-first: contents go before their folder, since File.delete only removes empty
	 * directories. If path is a plain file or missing, listFiles returns null, the loop throws and
	 * the catch ends the call before f.delete, so nothing is removed. Any other exception also
	 * stops the walk silently and can leave part of the tree behind.
	 */
	public static void deleteDir(String path) {
		try {
			File f = new File(path);
			
			File[] children = f.listFiles();
			
			for (File child : children) {
				if (child.isDirectory()){
					Log.d("1234", "dir:"+child.getName());
					deleteDir(child.getAbsolutePath());
				}else{
					Log.d("1234", "file:"+child.getName());
					child.delete();			
				}
			}
			f.delete();
		} catch (Exception e) {

		}
	}

	public static void makeHomePath() {
		File file = new File(getHomePath());

		if (file.exists() == false) {
			// mkdirs also creates any missing parent folders.
			file.mkdirs();
		}
	}

	/**
	 * The path builders end with "/" and read HOME_PATH or CACHE_PATH at call time, e.g.
	 * getDataPath(7) gives HOME_PATH + "/7/".
	 */
	public static String getHomePath() {
		return mApps.HOME_PATH + "/";
	}
	
	public static String getDataPath(long idx) {
		return mApps.HOME_PATH + "/" + idx + "/";
	}

	public static File makePath(String filename, long idx) {
		return new File(mApps.HOME_PATH + "/" + idx + "/"
				+ filename);
	}
	
	public static String getCachePath() {
		return mApps.CACHE_PATH + "/";
	}
	
	/**
	 * Reads lastFileHash at call time, so the folder follows the most recent fileCopyForTask or
	 * fileCopyForTaskOne.
	 */
	public static String getHashPath() {
		return getCachePath() + mApps.lastFileHash + "/";
	}
	
	public static File makeHashPath(String filename) {
		return new File(getHashPath() + filename);
	}

	/**
	 * Form encoding: spaces become '+' and reserved characters become %XX, e.g. "a b&c" gives
	 * "a+b%26c". If the charset were unsupported the input would come back unchanged.
	 */
	public static String urlEncode(String str) {
		try {
			return URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return str;
	}
	
	/**
	 * Reverses urlEncode: '+' becomes a space. A malformed % sequence raises
	 * IllegalArgumentException, which is not caught here.
	 */
	public static String urlDecode(String str) {
		try {
			return URLDecoder.decode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	}
	
	
    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null.
     */
    public static boolean equals(String a, String b)
    {
        return a == null ? b==null : a.equals(b);
    }
    
    /**
     * Exact lower-case matches only, so "PPT" gives false unless the caller lowercases first.
     */
    public static boolean ppts(String ext) {
    	return equals(ext, "ppt") || equals(ext, "pptx");
    }
    
    public static boolean docs(String ext) {
    	return equals(ext, "doc") || equals(ext, "docx");
    }
    
    public static boolean xls(String ext) {
    	return equals(ext, "xls") || equals(ext, "xlsx");
    }
    
    /**
     * exp picks the prefix: for 1536 bytes with si false, unit 1024 and exp = floor(ln 1536 / ln
     * 1024) = 1, giving "1.5 KiB"; 1500 with si true gives "1.5 kB". Values below the unit print
     * as plain bytes, e.g. "999 B". %.1f follows the default locale, so the decimal mark may be a
     * comma.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
    
    /**
     * Same scaling, but the value is truncated to an integer and the "i" is left out even in
     * binary mode: 1536 with si false gives "1KB".
     */
    public static String humanReadableByteCountShort(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = ((si ? "kMGTPE" : "KMGTPE").charAt(exp-1)) + "";
        return String.format("%d%sB", (int)(bytes / Math.pow(unit, exp)), pre);
    }
    
    
    /**
     * pdf always maps to its code plus 10 (12); other known types map to their code plus 10 only
     * when useOtherDocs is on, e.g. "a.DOCX" gives 17 or 0. Unknown extensions give 0.
     */
    public static int getFileTypeIdx(String filename) {
    	String ext = Utils.getExtension(filename).toLowerCase();

    	if (DOCS_TYPE.get(ext) != null) {
    		if (Utils.equals(ext, "pdf")) {
    			return DOCS_TYPE.get(ext) + 10;
    		}
    		else {
	    		if (mApps.useOtherDocs()) {
	    			return DOCS_TYPE.get(ext) + 10;
	    		}
    		}
    	}
    	
    	return 0;
    }
    
    /**
     * Returns the text after the last '.'. Without a dot, lastIndexOf gives -1 and the whole name
     * comes back ("README"). A trailing dot gives "", and a dot only in a folder name gives e.g.
     * "v/file" for "dir.v/file".
     */
    public static String getExtension(String filename) {
    	return filename.substring(filename.lastIndexOf(".")+1, filename.length());
    }
    
	/**
	 * Writes the bundled raw resource to a fixed name directly under HOME_PATH and replaces any
	 * earlier copy.
	 */
	public static void CopyDefaultFile() {
		InputStream in = null;
		FileOutputStream out = null;

		try {
			in = mApps.getResources().openRawResource(R.raw.wenote_conference_horizontal);
			out = new FileOutputStream(mApps.HOME_PATH
					+ "/wenote_conference_horizontal.pdf");

			Utils.copy(in, out);

			in.close();
			out.flush();
			out.close();
		} catch (Exception e) {
			Log.e("tag", e.getMessage());
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}
	
	/**
	 * Logs and then rethrows the IOException so the caller sees the failure; an existing dest file
	 * is truncated and overwritten.
	 */
	public static void copyFile(String src, String dest) throws IOException {
		InputStream in = null;
		FileOutputStream out = null;

		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);

			Utils.copy(in, out);

			in.close();
			out.flush();
			out.close();
		} catch (IOException e) {
			Log.e("tag", e.getMessage());
			throw e;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}
	
	/**
	 * Reads until end of stream and returns the number of bytes written. Neither stream is closed;
	 * the caller owns both.
	 */
	public static int copy(InputStream input, OutputStream output) throws IOException {   
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int count = 0;
        int n = 0;

        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
	
	/**
	 * Ignores null and swallows IOException; runtime exceptions from close still propagate.
	 */
	public static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Copies through a channel transfer. The first exception from opening or transferring is kept
	 * and rethrown only after all four closes have been tried.
	 */
	public static void copyFileCh(String src, String dest) throws Exception {
		File inputFile = new File(src);
		File outputFile = new File(dest);
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel fcin = null;
		FileChannel fcout = null;
		Exception exception_result = null;
		
		try {
			fis = new FileInputStream(inputFile);
			fos = new FileOutputStream(outputFile);
			fcin = fis.getChannel();
			fcout = fos.getChannel();
			fcin.transferTo(0, fcin.size(), fcout);
		} catch (Exception e) {
			exception_result = e;
			e.printStackTrace();
		} finally {
			// Closed in reverse order of opening, each in its own try, so one failure, or a null
			// left by an earlier failure, does not skip the rest.
			try {fcout.close();} catch (Exception e) {}
			try {fcin.close();} catch (Exception e) {}
			try {fos.close();} catch (Exception e) {}
			try {fis.close();} catch (Exception e) {}
			if (exception_result != null) {
				throw exception_result;
			}
		}
	}
	
	/**
	 * Takes ownership of both streams and closes them. Failures are only printed; nothing reaches
	 * the caller.
	 */
	public static void copyFile(InputStream in, OutputStream out) {
		try {
			Utils.copy(in, out);
			// Both streams are closed whether or not the copy succeeds.
			in.close();
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}
	
	/**
	 * default_files and default_files_raw are read as parallel arrays, index i naming the target
	 * file and its raw resource, so both must have the same length and order. Existing files are
	 * kept and only missing ones are copied.
	 */
	public static void copyDefaultFiles() {
		try {
			String[] files = mApps.getResources().getStringArray(R.array.default_files);
			TypedArray raws = mApps.getResources().obtainTypedArray(R.array.default_files_raw);
			
			for (int i=0; i<files.length; i++) {
				// The name is appended to HOME_PATH with no separator added, so each entry must
				// carry its own leading slash.
				File file = new File(mApps.HOME_PATH + files[i]);

				if (file.exists() == false) {
					InputStream in = mApps.getResources().openRawResource(raws.getResourceId(i, -1));
					OutputStream out = new FileOutputStream(mApps.HOME_PATH + files[i]);
					Utils.copyFile(in, out);
				}
			}
			
			raws.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false only for "hwp" while useHwpDoc is off. pdf, every other known type and any
	 * extension missing from DOCS_TYPE give true.
	 */
	public static boolean canHandleDoc(String filename) {
		String ext = Utils.getExtension(filename).toLowerCase();
		if (DOCS_TYPE.get(ext) != null) {
			if (Utils.equals(ext, "pdf")) {
				return true;
			}
			
			if (!Utils.equals(ext, "hwp") || mApps.useHwpDoc()) {
				return true;
			}
		}
		else {
			return true;
		}
		
		return false;
	}
	
	/**
	 * True only for the pdf extension, in any letter case.
	 */
	public static boolean avView(String filename) {
		String ext = Utils.getExtension(filename).toLowerCase();
		if (DOCS_TYPE.get(ext) != null && Utils.equals(ext, "pdf")) {
			return true;
		}
		
		return false;
	}
	
    /**
     * Unknown extensions give type 0 and therefore true.
     */
    public static boolean needConvert(String filename) {
    	// 2 is the "pdf" entry of DOCS_TYPE
    	if (getFileType(filename) == 2) {
    		return false;
    	}

    	return true;
    }
	
	/**
	 * Same gating as getFileTypeIdx without the +10 offset: pdf gives 2, other known types give
	 * their code only with useOtherDocs on, and anything else gives 0.
	 */
	public static int getFileType(String filename) {
		String ext = Utils.getExtension(filename).toLowerCase();
		if (DOCS_TYPE.get(ext) != null) {
			if (Utils.equals(ext, "pdf")) {
				return DOCS_TYPE.get(ext);
			}
			
			if (mApps.useOtherDocs()) {
				return DOCS_TYPE.get(ext);
			}
		}

		return 0;
	}
	
	
	/**
	 * Returns what follows the last '/'; a path ending in '/' gives "".
	 */
	public static String getFolderName(String path) {
		return path.substring(path.lastIndexOf("/")+1, path.length());
	}
	
	/**
	 * Checks only the mobile and Wi-Fi network types; a connection of any other type counts as no
	 * network here.
	 */
	public static boolean availableNetwork(Context context) {
		ConnectivityManager cm =
		        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		 
		boolean isMobeil = (mobile != null && mobile.isConnected());
		boolean isWifi = (wifi != null && wifi.isConnected());
		
		if (isMobeil == false && isWifi == false) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * True only when mobile is connected and Wi-Fi is not.
	 */
	public static boolean onlyAvailableMobileNetwork(Context context) {
		ConnectivityManager cm =
		        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		 
		boolean isMobeil = (mobile != null && mobile.isConnected());
		boolean isWifi = (wifi != null && wifi.isConnected());
		
		if (isMobeil && isWifi == false) {
			return true;
		}
		
		return false;
	}
	
	public static <V> V fromJson(String json, Class<V> v) {
		return GSON.fromJson(json, v);
	}
	
	public final static String toJson(Object v) {
		return GSON.toJson(v);
	}
	
	/**
	 * Null gives 0. On the newer path getByteCount is used; otherwise the same size is computed as
	 * row bytes times height.
	 */
	public static long getSizeInBytes(Bitmap bitmap) {
		if (bitmap == null)
			return 0;

	    if (AndroidVersion.isHoneycombMr2OrHigher())
	        return bitmap.getByteCount();
	    else
	    	return bitmap.getRowBytes() * bitmap.getHeight();
	}


	/**
	 * The whole sequence must match Patterns.EMAIL_ADDRESS; null gives false.
	 */
	public final static boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
	
	// MD5 of the combined device identifiers, as upper-case hex
	public static String getDeviceID() {
		// "35" followed by 13 digits, each the length mod 10 of one Build field, in the order
		// listed; a BRAND 12 characters long contributes '2'. The string is 15 characters long.
		String m_szDevIDShort = "35" + (Build.BOARD.length() % 10)
				+ (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
				+ (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10)
				+ (Build.HOST.length() % 10) + (Build.ID.length() % 10)
				+ (Build.MANUFACTURER.length() % 10)
				+ (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)
				+ (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
				+ (Build.USER.length() % 10);

		TelephonyManager telephonyManager = (TelephonyManager)mApps.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		String szImei = "";
		if (telephonyManager != null) {
			szImei = telephonyManager.getDeviceId();
		}

		String m_szAndroidID = "";

		m_szAndroidID = Settings.Secure.getString(
				mApps.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);

		WifiManager wm = (WifiManager) mApps.getSystemService(Context.WIFI_SERVICE);  
		String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();

		// String concatenation and String.valueOf turn any null identifier into the text "null"
		// instead of failing.
		String m_szLongID = String.valueOf(szImei) + m_szDevIDShort
				+ m_szAndroidID + m_szWLANMAC;

		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
		byte p_md5Data[] = m.digest();

		String m_szUniqueID = new String();
		// Each digest byte becomes two hex digits, with a leading zero added for values up to 0xF:
		// byte 0x0A gives "0a", later uppercased to "0A". The 16 MD5 bytes make 32 characters.
		for (int i = 0; i < p_md5Data.length; i++) {
			int b = (0xFF & p_md5Data[i]);
			if (b <= 0xF)
				m_szUniqueID += "0";
			m_szUniqueID += Integer.toHexString(b);
		}

		m_szUniqueID = m_szUniqueID.toUpperCase();
		
		return m_szUniqueID;
		
	}

	
	/**
	 * Returns 10 for every attendCount.
	 */
	public static long maxFileCount(int attendCount) {
		return 10;
	}
	
	/**
	 * Recursive copy. Each target folder is made with mkdir, so its parent must already exist.
	 * Plain files are copied only when their name contains a '.': "notes.txt" is copied, "README"
	 * is skipped.
	 */
	public static void copyDirectory(File sourceLocation , File targetLocation) throws IOException {
		
	    if (sourceLocation.isDirectory()) {
	        if (!targetLocation.exists()) {
	            targetLocation.mkdir();
	        }
	        
	        String[] children = sourceLocation.list();
	        if (children == null) {
	            throw new IOException("Cannot list " + sourceLocation);
	        }
	        for (int i=0; i<children.length; i++) {
	            copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
	        }
	    } else {
	    	if (sourceLocation.getName().lastIndexOf(".") != -1) {
		        InputStream in = new FileInputStream(sourceLocation);
		        OutputStream out = null;
		        try {
		        out = new FileOutputStream(targetLocation);
		
		        // Copy the bits from input stream to output stream
		        byte[] buf = new byte[1024];
		        int len;
		        while ((len = in.read(buf)) > 0) {
		            out.write(buf, 0, len);
		        }
		        in.close();
		        out.close();
		        } finally {
		            closeQuietly(in);
		            closeQuietly(out);
		        }
	    	}
		}
	}

	public static void deleteFiles(String path, final String suffix) {
		deleteFiles(new File(path), suffix);
	}
	
	/**
	 * Not recursive; the suffix test is case-sensitive. A null listing (dir missing or not a
	 * folder) returns early. Matching subfolders are also passed to delete, which removes them
	 * only when empty.
	 */
	public static void deleteFiles(File dir, final String suffix) {
		File[] files = dir.listFiles(new FilenameFilter() {
            public boolean accept(File directory, String fileName) {
                return fileName.endsWith(suffix);
            }
        });            
        if (files == null) return;
        for (File file : files ) {    
        	if (file.exists()) {
        		file.delete();
        	}
        }            
    }
	

	/**
	 * loadInBackground is called directly, so the query runs synchronously on the calling thread.
	 * Returns "" when there is no cursor or no row.
	 */
	public static String getRealPathFromURI(Uri contentUri) {
		 String[] proj = { MediaStore.Images.Media.DATA };
		 
		    CursorLoader loader =
		            new CursorLoader(
		            		mApps, contentUri,
		                         proj, null, null,
		                         null);
		    
		    Cursor cursor = loader.loadInBackground();
		    String yourRealPath = "";
		    if(cursor!=null){
		        try {
		        int column_data =
		        		cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		        if (cursor.moveToFirst())
		            yourRealPath  = cursor.getString(column_data);
		        } finally {
		            cursor.close();
		        }
		    }
		    
		    return yourRealPath;
	}
	
	/**
	 * content URIs give the last segment of the DATA column, file URIs their own last segment, and
	 * any other scheme "unknown_" plus the last segment. A content query with no row leaves
	 * "unknown".
	 */
	public static String getFileNameByUri(Uri uri) {
		String fileNae = "unknown";

		if (uri.getScheme().toString().compareTo("content") == 0) {
			Cursor cursor = mApps.getContentResolver().query(uri, null, null, null, null);

			if (cursor != null) {
			try {
			if (cursor.moveToFirst()) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
				Uri filePathUri = Uri.parse(cursor.getString(column_index));
				fileNae = filePathUri.getLastPathSegment().toString();
			}
			} finally {
				cursor.close();
			}
			}
		} else if (uri.getScheme().compareTo("file") == 0) {
			fileNae = uri.getLastPathSegment().toString();
		} else {
			fileNae = fileNae + "_" + uri.getLastPathSegment();
		}
		return fileNae;
	}

	public static String getLocale(Context context) {
		// Locale.toString gives language and country joined by an underscore, e.g. "en_US".
		return context.getResources().getConfiguration().locale.toString();
	}
	
	
	public static String makeUploadPublicNoteMenu() {
		return String.format(getString(R.string.upload_public_note), mApps.getGroupName());
	}
	
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();

		DisplayMetrics metrics = resources.getDisplayMetrics();

		// The factor is densityDpi / 160: at 480 dpi, 50dp becomes 150 px.
		return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}
	
	public static float convertPixelsToDp(float px, Context context){
		Resources resources = context.getResources();

		DisplayMetrics metrics = resources.getDisplayMetrics();

		return px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}

	
	/**
	 * Rounds half up for positive input: 33 px at density 1.5 gives 49.5 + 0.5 = 50.
	 */
	public static int scalePX(int px) {
		return (int) (px * screen_density + 0.5f);
	}
	
	public static void showAlert(int resId, Context context) {
		showAlert(getContext().getResources().getString(resId), context);
	}

	/**
	 * The one alert tracked at a time; showAlert replaces it and dismissAlertDialog clears it.
	 */
	static public AlertDialog alertDialog = null;
	
	static public void dismissAlertDialog() {
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		
		alertDialog = null;
	}
	
	/**
	 * Any earlier alert is dismissed before the new one is shown. A Timer closes the new alert
	 * after 30000 ms (30 s), and the dismiss listener cancels that timer when the alert is closed
	 * sooner. The empty OK handler relies on AlertDialog buttons dismissing the dialog by
	 * themselves.
	 */
	static public void showAlert(final String message, final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setMessage(message).setCancelable(true)
				.setTitle(R.string.confirm_title)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		dismissAlertDialog();
		alertDialog = builder.show();
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				dismissAlertDialog();
				timer.cancel();
			}
		}, 30000);
		
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				timer.cancel();
			}
			
		});
	}

	public static Drawable convertDrawableToGrayScale(Drawable drawable) {
		return convertDrawableToGrayScale(drawable, Color.GRAY);
	}
	
	/**
	 * mutate() gives this Drawable its own state, so the filter does not tint other Drawables
	 * loaded from the same resource. SRC_IN keeps the icon's alpha shape and fills it with
	 * colorScale, so the result is a flat single-color silhouette.
	 */
	public static Drawable convertDrawableToGrayScale(Drawable drawable, int colorScale) {
		Drawable res = drawable;
		
		if (drawable == null) {
			res = null;
		} else {
			res = drawable.mutate();
			res.setColorFilter(colorScale, PorterDuff.Mode.SRC_IN);
		}
		return res;
	}

	/**
	 * Loads a fresh Drawable each time and shows it gray-tinted when disabled.
	 */
	public static void setImageButtonEnabled(Context ctx, boolean isEnabled, ImageButton item, int icon) {
		item.setEnabled(isEnabled);
		Drawable originalIcon = ctx.getResources().getDrawable(icon);
		Drawable drawable = (isEnabled ? originalIcon : convertDrawableToGrayScale(originalIcon));
		item.setImageDrawable(drawable);
	}

	public static void setCheckBoxEnabled(Context ctx, boolean isEnabled, CheckBox item, int icon) {
		item.setEnabled(isEnabled);
		Drawable originalIcon = ctx.getResources().getDrawable(icon);
		Drawable drawable = (isEnabled ? originalIcon : convertDrawableToGrayScale(originalIcon));
		item.setButtonDrawable(drawable);
	}
	
	public static void setToggleButtonEnabled(Context ctx, boolean isEnabled, ToggleButton item, int icon) {
		item.setEnabled(isEnabled);
		Drawable originalIcon = ctx.getResources().getDrawable(icon);
		Drawable drawable = (isEnabled ? originalIcon : convertDrawableToGrayScale(originalIcon));
		item.setButtonDrawable(drawable);
	}
	
	/**
	 * Uses iconid1 when enabled and a gray-tinted iconid2 when disabled.
	 */
	public static void setToggleButtonEnabled(Context ctx, boolean isEnabled, ToggleButton item, int iconid1, int iconid2) {
		item.setEnabled(isEnabled);
		Drawable originalIcon = ctx.getResources().getDrawable(isEnabled ? iconid1 : iconid2);
		Drawable drawable = (isEnabled ? originalIcon : convertDrawableToGrayScale(originalIcon));
		item.setButtonDrawable(drawable);
	}
	
	
	/**
	 * The resource string must take exactly the one argument msg.
	 */
	public static String format(int resId, String msg) {
		return String.format(getString(resId), msg);
	}
	
	@SuppressWarnings("deprecation")
	public static void copyToClipboard(String msg, String label) {
		// The older clipboard has no label, so label is used only from Honeycomb on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	        android.text.ClipboardManager clipboard =
	        		(android.text.ClipboardManager)mApps.getSystemService(Context.CLIPBOARD_SERVICE);
	        clipboard.setText(msg);
	    } else {
	        android.content.ClipboardManager clipboard = 
	        		(android.content.ClipboardManager)mApps.getSystemService(Context.CLIPBOARD_SERVICE); 
	        android.content.ClipData clip =
	        		android.content.ClipData.newPlainText(label, msg);
	        clipboard.setPrimaryClip(clip);
	    }
	}
	
	public static void showPrivacy(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://www.meeting-app.example/api/privacy/view.do?locale="+getLocale(mApps)));
		activity.startActivity(intent);
	}
	
	public static void showTerms(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://www.meeting-app.example/api/terms/view.do?locale="+getLocale(mApps)));
		activity.startActivity(intent);
	}
	
	/**
	 * Guards the lazy creation of applicationHandler so two threads cannot both create one.
	 */
	private static final Integer lock = 1;
	
	/**
	 * delay is in milliseconds. The runnable runs on the UI thread only if the first call, which
	 * created the handler, came from the main thread; a thread with no Looper cannot create it.
	 */
	public static void RunOnUIThread(Runnable runnable, int delay) {
		synchronized(lock) {
			if (applicationHandler == null) {
				applicationHandler = new Handler();
			}
			applicationHandler.postDelayed(runnable, delay);
		}
	}
	
	public static String getRoomFilePath(String filename) {
		// Same HOME_PATH/<idx>/ layout as getDataPath, using the currently selected task.
		return Utils.getHomePath() + mApps.selectTaskIdx + "/" + filename;
	}
	
	/**
	 * Only the exact strings "0", "1" and "2" are recognised; anything else, such as " 1", gives
	 * -1.
	 */
	public static int getTaskType(String str) {
		if (str.equals("0")) {
			return DEFINE.TASKTYPE_CONFNOW;
		} else if (str.equals("1")) {
			return DEFINE.TASKTYPE_RECORDNOW;
		} else if (str.equals("2")) {
			return DEFINE.TASKTYPE_RECORDNOW_TOGETHER;
		}

		return -1;
	}
	
	
	public static boolean isXlargeTabletDevice(Context context) {
		  boolean xlarge = false;
		  // The context must be an Activity because of the cast below, and only the listed
		  // densities count.
		  // DENSITY_DEFAULT and DENSITY_MEDIUM are both 160.
		  if((context.getResources().getConfiguration().screenLayout
				  & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			DisplayMetrics metrics = new DisplayMetrics(); 
			WindowManager wm = ((Activity) context).getWindowManager();
			wm.getDefaultDisplay().getMetrics(metrics);
			
			// Listed densities are 160, 240, 213 and 320; a 120 dpi (LOW) or 480 dpi (XXHIGH)
			// screen gives false.
			if((metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT) 
		     ||(metrics.densityDpi == DisplayMetrics.DENSITY_HIGH)
		     ||(metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) 
		     ||(metrics.densityDpi == DisplayMetrics.DENSITY_TV) 
		     ||(metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)) {
				xlarge = true;
		     }
		  }
		  return xlarge;
	}
	
	public static boolean isTabletDevice(Context context) {
		  boolean large = false;

		  // The result is also stored in mApps on every call.
		  if((context.getResources().getConfiguration().screenLayout
				  & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			  DisplayMetrics metrics = new DisplayMetrics(); 
			  WindowManager wm = ((Activity) context).getWindowManager();
			  wm.getDefaultDisplay().getMetrics(metrics);

			  if((metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT) 
					  ||(metrics.densityDpi == DisplayMetrics.DENSITY_HIGH)
					  ||(metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) 
					  ||(metrics.densityDpi == DisplayMetrics.DENSITY_TV) 
					  ||(metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)) {
				  large = true;
			  }
		  }

		  mApps.setIsTabletDevice(large);

		  return large;
	}
	

	public static String getAvataUrl(String baseUrl, String userNo) {
		// baseUrl becomes part of the format pattern, so it must end with '/' before
		// "picture.json" and must not contain '%'. userNo is inserted without URL encoding.
		return String.format(baseUrl+"picture.json?userno=%s&code=01&redirect=true", userNo);	
	}
	
	
	public static Drawable convertDrawableToColorScale(Drawable drawable, int colorScale) {
		Drawable res = drawable;
		
		if (drawable == null) {
			res = null;
		} else {
			res = drawable.mutate();
			res.setColorFilter(colorScale, PorterDuff.Mode.SRC_IN);
		}
		return res;
	}

	/**
	 * Changes only the image, not the enabled state.
	 */
	public static void setButtonColor(Context ctx, ImageButton item, int icon, int colorScale) {
		Drawable originalIcon = ctx.getResources().getDrawable(icon);
		Drawable drawable = convertDrawableToColorScale(originalIcon, colorScale);
		item.setImageDrawable(drawable);
	}

	/**
	 * The app icon must be a BitmapDrawable because of the cast. It is scaled to scalePX(40) on
	 * each side, e.g. 80x80 at density 2.0, with filtering off.
	 */
	public static Drawable resizeHomeIcon() {
		Bitmap bitmap = ((BitmapDrawable)mApps.getResources().getDrawable(mApps.getApplicationInfo().icon)).getBitmap();
		int width = Utils.scalePX(40);
		int height = Utils.scalePX(40);

		Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, width, height, false);
		return new BitmapDrawable(mApps.getResources(), bitmapResized);
	}
 
	public static void openBannerUrl(Activity activity) {
		// A null activity is ignored.
		if (activity != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://www.meeting-app.example/main.do"));
			activity.startActivity(intent);
		}
	}
}
