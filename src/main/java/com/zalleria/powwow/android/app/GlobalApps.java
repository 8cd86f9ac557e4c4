/*
 * Holds app-wide state: login credentials and results, group and server options, current room and
 * file selections, task and folder maps, and server base URLs. onCreate sets up crash reporting,
 * push registration, StrictMode, the result-code message table and the storage paths. init then
 * restores saved login settings and cookies, and loadData prepares local storage and loads tasks.
 * Getters over myOptions and myGroup return fixed defaults while those objects are null.
 * GetLoginParam and GetChangePassParam build encrypted request strings from the stored
 * credentials, and login uses the cookie path when saved cookies exist and requireCookieAuth is
 * below 1.
 */
package com.zalleria.powwow.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.PersistentCookieStore;
import com.zalleria.android.common.Preference;
import com.zalleria.android.common.utils.TaskQueue;
import com.zalleria.android.wenote.client.WenoteService;
import com.zalleria.android.wenote.client.model.Category;
import com.zalleria.android.wenote.client.model.FileInfo;
import com.zalleria.android.wenote.client.model.LoginResult;
import com.zalleria.android.wenote.client.model.MyGroup;
import com.zalleria.android.wenote.client.model.MyOptions;
import com.zalleria.android.wenote.client.model.PacketData;
import com.zalleria.android.wenote.client.model.Permissions;
import com.zalleria.android.wenote.client.model.RoomInfo;
import com.zalleria.android.wenote.client.model.ServerInfos;
import com.zalleria.android.wenote.client.model.User;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.models.DataFolder;
import com.zalleria.powwow.android.models.DataTask;
import com.zalleria.powwow.android.models.ItemPopup;
import com.zalleria.powwow.android.provider.DataManager;
import com.zalleria.powwow.android.ui.FileInfoN;
import com.zalleria.powwow.android.ui.Main;
import com.zalleria.powwow.android.util.AESCrypto;
import com.zalleria.powwow.android.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Configures ACRA crash reporting, which onCreate starts through ACRA.init only when useACRA() is
 * true.
 */
@ReportsCrashes(formKey = "", formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_BUGSENSE_API_KEY")
public class GlobalApps extends GlobalApp {

	/**
	 * True for SDK levels above FROYO (8), so 9 and up; enableStrictMode returns without doing
	 * anything below that.
	 */
	public static final boolean SUPPORT_STRICT_MODE = Build.VERSION_CODES.FROYO < Build.VERSION.SDK_INT;
	/**
	 * Restored from saved JSON by loadData; while it is null, isIndividual returns true,
	 * getGroupNo returns "0" and getGroupName returns the localized individual label.
	 */
	public MyGroup myGroup;
	public int myGroupCount;
	//Left Side Menu
	public static final String CategoryLeftSideMenu = "Left Side Menu View";

	public GlobalApps() {
	}

	public final String apiConvertToPdf = "/xlation/convert_pdf";
	public final String apiCheckConvertToPdf = "/xlation/check_hash_existance";

	public boolean isRequreRefresh = false;
	
	private boolean offlineMode = false;
	public boolean isGuestLogin = false;
	public final int INPUT_MODE_NOTHING = 0;

	/**
	 * Read once at construction; HOME_PATH and CACHE_PATH start under it, but onCreate replaces
	 * both with paths under Android/data/<package name>.
	 */
	public final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	public String HOME_PATH = SD_PATH + "/workdata";
	public String CACHE_PATH = SD_PATH + "/cache";

	public String lastFileHash = "";

	// AES key and IV used for login and password-change parameters
	private final String aesKey = "YOUR_AES_KEY_16B";
	private final String aesIv = "YOUR_AES_IV_16B_";

	public MediaRecorder recorder = null;
	public File record_file = null;
	public List<RoomInfo> resultRoomList = null;
	public Permissions permissions = null;
	public MyOptions myOptions = null;

	public LinkedHashMap<Long, Boolean> linelists = new LinkedHashMap<Long, Boolean>();
	public String conferenceName = "";
	public String conferencePass = "";
	public String conferenceSecret = "";
	public Vector<ItemPopup> joinlists = new Vector<ItemPopup>();
	public ArrayList<FileInfo> roomFileList = null;
	public ArrayList<FileInfoN> fileList = null;
	public Vector<FileInfoN> filelist_in = new Vector<FileInfoN>();
	public String roomid = "";

	private String roomServerAddr = "";
	private int roomServerPort = 0;
	private String roomServerProtocol = "https";

	public boolean isAuthority = false;
	public int selno = 0;
	public Bitmap LoadPic = null;
	public TaskQueue saveDrawLineTaskQueue = new TaskQueue();

	/**
	 * Values are stored as given; the port is only reduced when read through getRoomServerPort.
	 */
	public void setRoomServerInfo(String server, int port, String protocol){
		this.roomServerAddr = server;
		this.roomServerPort = port;
		this.roomServerProtocol = protocol;
	}
	
	public String getRoomServerAddr() {
		return this.roomServerAddr;
	}

	public int getRoomServerPort() {
		// Keeps the last four decimal digits of the stored port, e.g. 18002 % 10000 = 8002, while
		// 443 stays 443.
		return this.roomServerPort % 10000;
	}
	
	public String getRoomServerProtocol() {
		return this.roomServerProtocol;
	}

	public String getLocalUpdateUrl(){
		return "http://a.sampleapp.example/app_android_version.txt";
	}
	
	public String getLocalUpdateApkUrl(){
		return "http://a.sampleapp.example/app_android_latest.apk";
	}

	public boolean isOfflineMode() {
		return offlineMode;
	}

	public void setOfflineMode(boolean offlineMode) {
		this.offlineMode = offlineMode;
	}

	public String getDropboxAppKey() {
		return "YOUR_DROPBOX_APP_KEY";
	}

	public String getDropboxAppSecret() {
		return "YOUR_DROPBOX_APP_SECRET";
	}

	private boolean tabletDevice = false;
	public boolean isTabletDevice() {
		return tabletDevice;
	}

	public void setIsTabletDevice(boolean value) {
		tabletDevice = value;
	}

	public int getChatOptions() {
		// Returns the same value as getDefaultRoomAuthType, 2 when no options are loaded.
		return myOptions == null ? 2 : myOptions.getDefaultRoomAuthType();
	}

	public int getDefaultRoomAuthType() {
		return myOptions == null ? 2 : myOptions.getDefaultRoomAuthType();
	}

	public int getMaxRoomFiles() {
		return myOptions == null ? 15 : myOptions.getMaxRoomFiles();
	}

	public int maxImageFileCount() {
		return myOptions == null ? 10 : myOptions.maxImageFileCount();
	}

	public int getMaxFileSize(final int fileType) {
		// Only fileType 2 selects the PDF limit; any other value uses the limit for other files,
		// by default 52,428,800 versus 10,485,760 bytes.
		return fileType == 2 ? getMaxRoomFileSizePDF() : getMaxRoomFileSizeOthers();
	}

	public int getMaxRoomFileSizePDF() {
		return myOptions == null ? (1024 * 1024 * 50) : myOptions.getMaxRoomFileSizePDF();
	}

	public int getMaxRoomFileSizeOthers() {
		return myOptions == null ? (1024 * 1024 * 10) : myOptions.getMaxRoomFileSizeOthers();
	}

	public boolean isVoiceAvailableVersion() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public boolean useVoice() {
		// Needs options to be loaded, their voice flag set and SDK 16 or later; false until
		// myOptions is assigned.
		return myOptions != null ? myOptions.useVoice() && isVoiceAvailableVersion() : false;
	}

	public boolean getDefaultVoiceUse() {
		return myOptions == null ? false : myOptions.getDefaultVoiceUse();
	}

	public boolean getDefaultVoiceAttendeeMic() {
		return myOptions == null ? false : myOptions.getDefaultVoiceAttendeeMic();
	}

	public int getDefaultSamplingRate() {
		return myOptions == null ? 44100: myOptions.getDefaultSamplingRate();
	}

	public int getDefaultsBitrate() {
		return myOptions == null ? 64000 : myOptions.getDefaultsBitrate();
	}

	private int fileNo = 0;
	public int getFileNo() {
		return fileNo;
	}

	public void setFileNo(final int no) {
		this.fileNo = no;
	}

	public int getWaitTimeRequestMaster() {
		return myOptions == null ? 3000 : myOptions.getWaitTimeRequestMaster();
	}

	public String getConvServer() {
		// useInitServerInfo returns false in this class, so both converter getters return the
		// fixed converter host rather than the file server.
		if(useInitServerInfo())
			return getFileServer();
		return "http://converter.sampleapp.example";
	}

	public String getConvDownloadServer() {
		if(useInitServerInfo())
			return getFileServer();
		return "http://converter.sampleapp.example";
	}

	// 로그인을 앱을 시작하면서 부터 할 것인가? 아니면 로그인을 별도로 할 것인가?
	public boolean useStartLogin() {
		return true;
	}


	public String selectedFile = "";
	public ArrayList<String> selectedFiles = new ArrayList<String>();

	private String currentPdfName = "";
	public String getCurrentPDFName() {
		return currentPdfName;
	}

	public void setCurrentPDFName(final String name) {
		this.currentPdfName = name;
	}
	
	public boolean isIndividual() {
		// A null group counts as individual; otherwise only group number "0" does.
		return myGroup == null ? true : myGroup.groupno.equals("0");
	}
	
	public String getGroupNo() {
		return myGroup == null ? "0" : myGroup.groupno;
	}

	public String getGroupName() {
		return myGroup == null ? Utils.getString(R.string.individual) : myGroup.groupnm;
	}

	private String loginId = "";
	public String getLoginId() {
		return loginId;
	}
	public String getEffectiveUserId() {
		// Guests are identified by the device ID for both user ID and user number, and named by
		// guestName; signed-in users read loginId and the loginres fields that setLoginResult
		// fills.
		return isGuestLogin ? Utils.getDeviceID() : loginId;
	}
	public String getUserName() {
		return isGuestLogin ? guestName : loginres.username;
	}
	public void setUserName(String userName) {
		loginres.username = userName;
	}
	public String getUserNo() {
		return isGuestLogin ? Utils.getDeviceID() : loginres.userno;
	}
	
	public void setUserId(final String id) {
		loginId = id;

		// The "userid" custom field is removed and then put again, so crash reports carry the
		// current ID; nothing changes when useACRA() is false.
		if (useACRA()) {
			ACRA.getErrorReporter().removeCustomData("userid");
			ACRA.getErrorReporter().putCustomData("userid", id);
		}
	}
	private String password = "";
	public String getPassword() {
		return password;
	}
	public void setPassword(String userPass) {
		password = userPass;
	}
	private String company = "example";
	public String getCompany() {
		return company;
	}
	public void setCompany(String companyName) {
		company = companyName;
	}
	public boolean isAutoLogin = false;
	public int viewno = 0;
	public int currentmode = 0;//INPUT_MODE_NOTHING
	public String filenoToken = "";
	public String guestName = "Guest";
	public int requireCookieAuth = 0;
	/**
	 * True only when stored cookies exist and requireCookieAuth is below 1, e.g. two cookies with
	 * requireCookieAuth 0 gives true, while requireCookieAuth 1 gives false and login sends
	 * encrypted credentials.
	 */
	public boolean isRequireCookieAuth() {
		return (WenoteService.cookies != null && WenoteService.cookies.size() > 0 && requireCookieAuth < 1);
	}

	/**
	 * Evaluated once while the object is constructed; with getApiPrefix returning "" here, apiAuth
	 * is "auth.json" and apiSetMyPasswd is "setMyPasswd.json".
	 */
	public final String apiAuth = getApiPrefix() + "auth.json";
	public final String apiSetMyPasswd = getApiPrefix() + "setMyPasswd.json";

	// GCM
	public String RegistID = "";
	/**
	 * Registered in initGcm for the display-message action; shows the "message" extra of each
	 * matching broadcast through Utils.ShowMessage.
	 */
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Utils.ShowMessage(intent.getExtras().getString("message"));
		}
	};

	/**
	 * GCMRegistrar's checks throw when the device or manifest does not fit; onCreate catches only
	 * UnsupportedOperationException. An empty stored ID triggers a registration request with the
	 * sender ID, an existing one is just logged, and getDeviceToken reads the same stored ID, so
	 * it stays empty until registration has been stored.
	 */
	private void initGcm() {
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(this);
		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(this);
		registerReceiver(messageReceiver, new IntentFilter("com.google.android.gcm.demo.app.DISPLAY_MESSAGE"));
		final String regId = GCMRegistrar.getRegistrationId(this);
		if ("".equals(regId)) {
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} else {
			Log.d("==============", regId);
		}
	}

	public String getDeviceToken() {
		return GCMRegistrar.getRegistrationId(this);
	}

	public Point rootViewSize = null;

	public enum TrackerName { APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER }
	protected int mTrackerSettingXml = R.xml.app_tracker;
	HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();
	/**
	 * Creates a tracker lazily per name; synchronized so two first calls for one name cannot both
	 * create one. Every name is built from the same mTrackerSettingXml, with advertising ID
	 * collection turned on.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!trackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = analytics.newTracker(mTrackerSettingXml);
			t.enableAdvertisingIdCollection(true);
			trackers.put(trackerId, t);
		}

		return trackers.get(trackerId);
	}

	// Tracker - Screen
	public void sendScreenHitForAnalytics(final String screenName) {
		// The screen name is set on the shared APP_TRACKER, so later hits sent through it keep
		// this name until another call changes it.
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		t.setScreenName(screenName);
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	// Tracker - Event
	public void sendEventHitForAnalytics(final String eventCategory, final String eventAction, final String eventLabel) {
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		// Event hits go through the same APP_TRACKER as screen hits and carry whatever screen name
		// was last set on it.
		t.send(new HitBuilders.EventBuilder()
				.setCategory(eventCategory)
				.setAction(eventAction)
				.setLabel(eventLabel)
				.build()
		);
	}

	/***
	 * Enables the default StrictMode settings on supported SDK levels.
	 */
	public void enableStrictMode() {
		if (!SUPPORT_STRICT_MODE)
			return;

		StrictMode.enableDefaults();
	}


	@Override
	public void onCreate() {
		// Set from the manifest's debuggable flag as the first start-up step.
		debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

		// ACRA is started before super.onCreate and the rest of start-up, and only when useACRA()
		// is true.
		if (useACRA()) ACRA.init(this);

		super.onCreate();

		// A device without GCM support gets a short toast and start-up goes on.
		try {
			initGcm();
		} catch (UnsupportedOperationException e) {
			Toast.makeText(this, "GCM not supported!", Toast.LENGTH_SHORT).show();
		}

		enableStrictMode();
		// This instance is registered with Utils before the resultCode table is filled through
		// Utils.getString.
		Utils.setGloblaApps(this);

		// Maps negative server result codes to localized messages, e.g. -8001 to error_code_8001;
		// a code not put here gives null from get.
		resultCode.put(-8001, Utils.getString(R.string.error_code_8001));
		resultCode.put(-8011, Utils.getString(R.string.error_code_8011));
		resultCode.put(-8012, Utils.getString(R.string.error_code_8012));
		resultCode.put(-8013, Utils.getString(R.string.error_code_8013));
		resultCode.put(-8014, Utils.getString(R.string.error_code_8014));
		resultCode.put(-8015, Utils.getString(R.string.error_code_8015));
		resultCode.put(-8080, Utils.getString(R.string.error_code_8080));
		resultCode.put(-101, Utils.getString(R.string.error_code_101));
		resultCode.put(-102, Utils.getString(R.string.error_code_102));
		resultCode.put(-103, Utils.getString(R.string.error_code_103));
		resultCode.put(-201, Utils.getString(R.string.error_code_201));
		resultCode.put(-202, Utils.getString(R.string.error_code_202));
		resultCode.put(-901, Utils.getString(R.string.error_code_901));
		resultCode.put(-2, Utils.getString(R.string.error_code_2));
		resultCode.put(-3, Utils.getString(R.string.error_code_3));
		resultCode.put(-4, Utils.getString(R.string.error_code_4));
		resultCode.put(-6, Utils.getString(R.string.error_code_6));
		resultCode.put(-7, Utils.getString(R.string.error_code_7));
		resultCode.put(-8, Utils.getString(R.string.error_code_8));
		resultCode.put(-9, Utils.getString(R.string.error_code_9));
		resultCode.put(-10, Utils.getString(R.string.error_code_10));
		resultCode.put(-13, Utils.getString(R.string.error_code_13));
		resultCode.put(-14, Utils.getString(R.string.error_code_14));
		resultCode.put(-5001, Utils.getString(R.string.error_code_5001));

		// For example, the home path ends in /Android/data/<package name>/workdata and the cache
		// path in /Android/data/<package name>/cache.
		HOME_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName() + "/workdata";
		CACHE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName() + "/cache";
		// init ui handler(thread)
		Utils.applicationHandler = new Handler(getMainLooper());
	}

	public boolean isMYCreate = false;
	public boolean isStarted = false;
	public boolean isViwerMode =false;
	public boolean isEditTaskList = false;
	public boolean isAnimationState = false;
	public boolean isImageLand = false;

	public int selectFolderState = 0;
	public int selectFolderIdx = 0;
	public long selectTaskIdx = 0;
	public long selectContectIdx = 0;
	public int selectTopMenu = 1;
	public Main main = null;
	/**
	 * Resets per-session view and selection state; flag sets both isMYCreate and isAuthority,
	 * fileNo and viewno return to 0 and the mode to INPUT_MODE_NOTHING.
	 */
	public void initVal(boolean flag) {
		isMYCreate = flag;
		this.isAuthority = flag;
		viewno = 0;
		fileNo = 0;
		currentmode = INPUT_MODE_NOTHING;
		isViwerMode = false;
		selectedFile = "";
	}

	/**
	 * Builds the auth request path: credentials and a timestamp are encrypted with AES, display
	 * and build details are URL-encoded into deviceinfo, then device token, app type, version
	 * code, device ID and locale are appended.
	 */
	public String GetLoginParam() {
		AESCrypto aesCrypto = new AESCrypto(aesKey, aesIv);
		String param = "";
		SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyyMMddHHmmss");
		// The timestamp is 14 digits in yyyyMMddHHmmss order in the device's default time zone,
		// since no TimeZone is set on the format.
		String original = "userid=" + loginId + "&passwd=" + password + "&ts=" + dateFormatGmt.format(new Date(System.currentTimeMillis()));
		String deviceinfo = "|%.2f,dpi(%d),%.2f,(%dx%d),(%.2fx%.2f)|";
		// With density 2.0, dpi 320, scaled density 2.0, a 1080x1920 screen and xdpi and ydpi
		// 440.5, this gives "|2.00,dpi(320),2.00,(1080x1920),(440.50x440.50)|".
		deviceinfo = String.format(deviceinfo,
				getResources().getDisplayMetrics().density,
				getResources().getDisplayMetrics().densityDpi,
				getResources().getDisplayMetrics().scaledDensity,
				getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels,
				getResources().getDisplayMetrics().xdpi, getResources().getDisplayMetrics().ydpi);
		// The platform name and SDK level go before that block and model, device and product after
		// it, and the whole string is URL-encoded once.
		deviceinfo = Utils.urlEncode("android" + "|" + android.os.Build.VERSION.SDK_INT + deviceinfo + android.os.Build.MODEL + "," + android.os.Build.DEVICE + "," + android.os.Build.PRODUCT);
		Log.i("GetLoginParam", "CODENAME : " + Build.VERSION.CODENAME);
		Log.i("GetLoginParam", "SDK : " + Build.VERSION.SDK_INT);
		Log.i("GetLoginParam", "RELEASE : " + Build.VERSION.RELEASE);
		Log.i("GetLoginParam", "INCREMENTAL : " + Build.VERSION.INCREMENTAL);
		Log.i("GetLoginParam", "BRAND : " + Build.BRAND);
		Log.i("GetLoginParam", "DISPLAY : " + Build.DISPLAY);
		String apptype = Utils.mApps.getAppType();
		PackageInfo pInfo = null;
		try {
			pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The version code as a decimal string, or "1" when package info could not be read.
		String myver = (pInfo != null ? Integer.toString(pInfo.versionCode) : "1");
		Log.d("1234", "myver:" + myver);

		// The cookie path leaves out the encrypted auth value; otherwise it comes first after the
		// endpoint.
		if (Utils.mApps.isRequireCookieAuth()) {
			param = Utils.mApps.apiAuth + "?deviceinfo=" + deviceinfo + "&devicetoken=" + Utils.urlEncode(getDeviceToken()) + "&apptype=" + apptype + "&appversion=" + myver + "&deviceid=" + Utils.getDeviceID();
		} else {
			param = Utils.mApps.apiAuth + "?auth=" + aesCrypto.Encrypt(original) + "&deviceinfo=" + deviceinfo + "&devicetoken=" + Utils.urlEncode(getDeviceToken()) + "&apptype=" + apptype + "&appversion=" + myver + "&deviceid=" + Utils.getDeviceID();
		}
		// The locale is appended on both paths.
		param += "&locale=" + Utils.getLocale(Utils.mApps);

		return param;
	}

	/**
	 * Builds a query string of device facts, e.g.
	 * "...&os=android&osversion=30&osversionname=11&dpi=320&screenx=1080&screeny=1920&appversion=5&cpuabi=arm64-v8a";
	 * only the device ID and model are URL-encoded.
	 */
	public String getDeviceInfoParam() {
		String param = "";
		PackageInfo pInfo = null;
		try {
			pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		DisplayMetrics metric = getResources().getDisplayMetrics();

		param = String.format("deviceid=%s&model=%s&os=%s&osversion=%s&osversionname=%s&dpi=%d&screenx=%d&screeny=%d&appversion=%d&cpuabi=%s",
			Utils.urlEncode(Utils.getDeviceID()),
			Utils.urlEncode(android.os.Build.MODEL),
			"android",
			android.os.Build.VERSION.SDK_INT,
			android.os.Build.VERSION.RELEASE,
			metric.densityDpi,
			metric.widthPixels,
			metric.heightPixels,
			pInfo.versionCode,
			android.os.Build.CPU_ABI
		);

		return param;
	}


	public String GetChangePassParam(String oldPass, String newPass) {
		AESCrypto aesCrypto = new AESCrypto(aesKey, aesIv);
		String param = "";
		// Each password is URL-encoded on its own so an & or = inside it cannot split the fields,
		// then both are encrypted together.
		String original = "curpasswd=" + Utils.urlEncode(oldPass) + "&newpasswd=" + Utils.urlEncode(newPass);
		param = Utils.mApps.apiSetMyPasswd + "?pwd=" + aesCrypto.Encrypt(original);

		return param;
	}

	/**
	 * Restores saved state in order: auto-login credentials only when "autologin" is true, then
	 * the registration ID, auth token and cookie-auth counter in every case, and finally the
	 * stored cookies.
	 */
	public void init() {
		isStarted = true;

		SharedPreferences preference = getSharedPreferences("wenote", 0);
		isAutoLogin = preference.getBoolean("autologin", false);
		if(isAutoLogin) {
			setUserId(preference.getString("userid", ""));
			setPassword(preference.getString("userpass", ""));
			setCompany(preference.getString("usercompany", ""));
		}
		RegistID = preference.getString("registid", "");
		authToken = preference.getString("authtoken", "");

		requireCookieAuth = preference.getInt("requireCookieAuth", 0);

		// 쿠키 저장된 값을 미리 가져와서 인증한다.
		PersistentCookieStore myCookieStore = new PersistentCookieStore(Utils.mApps);
		// From here on isRequireCookieAuth can see these cookies, so init must run before
		// GetLoginParam for the cookie path to be chosen.
		WenoteService.cookies = myCookieStore.getCookies();
	}


	/**
	 * Prepares storage before reading it: the home path, the folder table and default files come
	 * first, then the saved group, then the task list.
	 */
	public void loadData() {
		Utils.makeHomePath();
		DataManager.createTable(this, folderlist);
		Utils.copyDefaultFiles();

		Preference pref = new Preference(Utils.mApps, "MyGroup", Context.MODE_PRIVATE);
		String myGroupJson = pref.getPrefrenceData("MyGroup", "");
		// The group is read from the "MyGroup" preference as JSON, empty by default.
		Utils.mApps.myGroup = Utils.fromJson(myGroupJson, MyGroup.class);

		DataManager.loadTaskList();
	}


	//사용자 정보
	public LoginResult loginres = new LoginResult();

	/**
	 * Copies the login fields from the server user into loginres, keeps the User itself and marks
	 * the session as logged in.
	 */
	public void setLoginResult(User res) {
		user = res;
		loginres.username = res.usernm;
		loginres.userno = res.userno;
		loginres.ip = res.ip;
		loginres.email = res.email;
		loginres.avpersonal = res.avpersonal;
		loginres.wmc = res.wmc;
		loginres.wcs = res.wcs;
		isLogin = true;
	}

	public boolean avPersonal() {
		// Requires both the login result's personal flag and useIndividual().
		return loginres.avPersonal() && useIndividual();
	}

	public User user = null;
	public String authToken = "";

	public Vector<PacketData> packetlist = new Vector<PacketData>();
	public Vector<Long> updn_task_list = new Vector<Long>();
	public Vector<Long> delete_task_list = new Vector<Long>();
	public LinkedHashMap<Long, DataTask> webfile = new LinkedHashMap<Long, DataTask>();
	/**
	 * A concurrent map keyed by task ID; get and remove return null for an unknown ID, and putTask
	 * returns the task it replaced or null.
	 */
	public ConcurrentHashMap<Long, DataTask> tasklist = new ConcurrentHashMap<>();
	public DataTask getTask(long taskid) {
		return tasklist.get(taskid);
	}
	public DataTask putTask(long taskid, DataTask task) {
		return tasklist.put(taskid, task);
	}
	public DataTask removeTask(long taskid) {
		return tasklist.remove(taskid);
	}
	public List<Category> categoryList = new ArrayList<Category>();
	
	public LinkedHashMap<Long, DataFolder> folderlist = new LinkedHashMap<Long, DataFolder>();
	public boolean isLogin = false;
	public boolean finsishNoti = false;
	public boolean useNewUI() {
		return true;
	}

	/**
	 * Returns false here, so every server getter below returns its fixed default and getRoomServer
	 * returns "".
	 */
	public boolean useInitServerInfo() {
		return false;
	}

	public void setServerInfo(ServerInfos serverInfo) {
		mServerInfo = serverInfo;
	}

	public String getApiPrefix() {
		return "";
	}

	public String getAvataUrl() {
		// The user number fills %s, e.g. userno 123 gives "<api
		// server>picture.json?userno=123&code=01&redirect=true".
		return String.format(getApiServer() + "picture.json?userno=%s&code=01&redirect=true", getUserNo());
	}

	public String getInitServer() {
		String server = "https://api.sampleapp.example/v1/";
		if(useInitServerInfo()) {
			if(mServerInfo.server_api_main_protocol == null) {
				server = new StringBuilder(String.valueOf(mServerInfo.server_api_init_protocol)).append("://")
						.append(mServerInfo.server_api_init_addr).append(":")
						.append(mServerInfo.server_api_init_port).append(mServerInfo.server_api_init_baseurl).append("/").toString();
			} else {
				server = new StringBuilder(String.valueOf(mServerInfo.server_api_init_protocol)).append("://")
						.append(mServerInfo.server_api_init_addr).append(":")
						.append(mServerInfo.server_api_init_port).append(mServerInfo.server_api_init_baseurl).append("/").toString();
			}
		}
		return server;
	}
	public String getApiServer() {
		String server = "https://api.sampleapp.example/v1/";
		if(useInitServerInfo()) {
			if(mServerInfo.server_api_main_protocol == null) {
				server = new StringBuilder(String.valueOf(mServerInfo.server_api_init_protocol)).append("://")
						.append(mServerInfo.server_api_init_addr).append(":")
						.append(mServerInfo.server_api_init_port).append(mServerInfo.server_api_init_baseurl).append("/").toString();
			} else {
				server = new StringBuilder(String.valueOf(mServerInfo.server_api_main_protocol)).append("://")
						.append(mServerInfo.server_api_main_addr).append(":")
						.append(mServerInfo.server_api_main_port).append(mServerInfo.server_api_main_baseurl).append("/").toString();
			}
		}
		return server;
	}
	public String getFileServer() {
		// Follows the same pattern as getApiServer, but with the file-server fields when a main
		// protocol is present.
		String server = "https://betafile.sampleapp.example/v1/";
		if(useInitServerInfo()) {
			if(mServerInfo.server_api_main_protocol == null) {
				server = new StringBuilder(String.valueOf(mServerInfo.server_api_init_protocol)).append("://")
						.append(mServerInfo.server_api_init_addr).append(":")
						.append(mServerInfo.server_api_init_port).append(mServerInfo.server_api_init_baseurl).append("/").toString();
			} else {
				server = new StringBuilder(String.valueOf(mServerInfo.server_file_protocol)).append("://")
						.append(mServerInfo.server_file_addr).append(":")
						.append(mServerInfo.server_file_port).append(mServerInfo.server_file_baseurl).append("/").toString();
			}
		}
		return server;
	}
	public String getApiExtraServer() {
		String server = "https://www.sampleapp.example/api/";
		if(useInitServerInfo()) {
			if(mServerInfo.server_api_main_protocol == null) {
				server = new StringBuilder(String.valueOf(mServerInfo.server_api_init_protocol)).append("://")
						.append(mServerInfo.server_api_init_addr).append(":")
						.append(mServerInfo.server_api_init_port).append(mServerInfo.server_api_init_baseurl).append("/").toString();
			} else {
				server = new StringBuilder(String.valueOf(mServerInfo.server_api_extra_protocol)).append("://")
						.append(mServerInfo.server_api_extra_addr).append(":")
						.append(mServerInfo.server_api_extra_port).append(mServerInfo.server_api_extra_baseurl).append("/").toString();
			}
		}
		return server;
	}
	public String getApiPollServer() {
		String server = "https://www.sampleapp.example/";
		if(useInitServerInfo()) {
			if(mServerInfo.server_api_main_protocol == null) {
				server = new StringBuilder(String.valueOf(mServerInfo.server_api_init_protocol)).append("://")
						.append(mServerInfo.server_api_init_addr).append(":")
						.append(mServerInfo.server_api_init_port).append(mServerInfo.server_api_init_baseurl).append("/").toString();
			} else {
				server = new StringBuilder(String.valueOf(mServerInfo.server_api_poll_protocol)).append("://")
						.append(mServerInfo.server_api_poll_addr).append(":")
						.append(mServerInfo.server_api_poll_port).append(mServerInfo.server_api_poll_baseurl).append("/").toString();
			}
		}
		return server;
	}

	/**
	 * Unlike the other getters, the room URL uses the fixed port 8002 and no base URL, and is
	 * empty when server info is not in use.
	 */
	public String getRoomServer() {
		String server = "";
		if(useInitServerInfo()) {
			if(mServerInfo.server_api_main_protocol == null) {
				server = new StringBuilder(String.valueOf(mServerInfo.server_api_init_protocol)).append("://")
						.append(mServerInfo.server_api_init_addr).append(":")
						.append(mServerInfo.server_api_init_port).append(mServerInfo.server_api_init_baseurl).append("/").toString();
			} else {
				server = new StringBuilder(String.valueOf(mServerInfo.server_room_protocol)).append("://")
						.append(mServerInfo.server_room_addr).append(":")
						.append(8002).toString();
			}
		}

		return server;
	}

	public HashMap<String, String> resultMap = new HashMap<String, String>();
	/**
	 * Filled in onCreate and read by result-code lookups; keys are negative codes.
	 */
	public HashMap<Integer, String> resultCode = new HashMap<Integer, String>(); // error code

	public interface TaskListLoopCallback
	{
		public boolean act(DataTask task);
	}
}
