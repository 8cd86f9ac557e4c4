/*
 * Wraps the notes server's JSON API. Blocking calls build a URL from the API server base, a fixed
 * endpoint name and a query string, send it through this instance's Apache HttpClient, and let
 * Gson map the body onto small wrapper types that carry result and resulttype plus a map object or
 * a list. Static helpers send asynchronous requests through one shared AsyncHttpClient instead.
 * The static cookies list holds the session: auth and authByCookie capture it from the blocking
 * client after the login request, and getData and the static get copy it into a fresh cookie store
 * before sending. Category lists and user info are cached as JSON in preferences and read back
 * when the server gives nothing usable, or when the app asks for the saved user.
 */
package com.zalleria.android.wenote.client;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.zalleria.android.common.Preference;
import com.zalleria.android.common.utils.UrlUtils;
import com.zalleria.android.wenote.client.model.Category;
import com.zalleria.android.wenote.client.model.FileInfo;
import com.zalleria.android.wenote.client.model.FileNo;
import com.zalleria.android.wenote.client.model.GroupUser;
import com.zalleria.android.wenote.client.model.InvitedCount;
import com.zalleria.android.wenote.client.model.InvitedData;
import com.zalleria.android.wenote.client.model.LoginResult;
import com.zalleria.android.wenote.client.model.MyGroup;
import com.zalleria.android.wenote.client.model.MyOptions;
import com.zalleria.android.wenote.client.model.Permissions;
import com.zalleria.android.wenote.client.model.RoomInfo;
import com.zalleria.android.wenote.client.model.RoomSvrInfo;
import com.zalleria.android.wenote.client.model.RoomUser;
import com.zalleria.android.wenote.client.model.ServerInfo;
import com.zalleria.android.wenote.client.model.ServerInfos;
import com.zalleria.android.wenote.client.model.User;
import com.zalleria.powwow.android.util.CountingMultiPartEntity;
import com.zalleria.powwow.android.util.MD5;
import com.zalleria.powwow.android.util.UploadProgressListener;
import com.zalleria.powwow.android.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class WenoteService {

	/**
	 * Common shape of the API replies parsed here. Fields missing from the JSON keep their initial
	 * values, so a reply without a result field reads as result "0". Subclasses add either a
	 * single map object or a list.
	 */
	public static class BasicResultWrapper {
		public String result = "0";
		public String resulttype = "resultonly";
	}

	public static class GetServerInfoWrapper extends BasicResultWrapper {
		public ServerInfos map;
	}

	/**
	 * Built directly with its values rather than parsed; it has no no-argument constructor.
	 */
	public static class LogoutWrapper extends BasicResultWrapper {
		public LogoutWrapper(String result, String resulttype) {
			this.result = result;
			this.resulttype = resulttype;
		}
	}

	public static class UserListWrapper extends BasicResultWrapper {
		public List<GroupUser> list;
	}

	public static class ServerInfoWrapper extends BasicResultWrapper {
		public ServerInfo map;
	}

	public static class FileListWrapper extends BasicResultWrapper {
		public ArrayList<FileInfo> list;
	}

	public static class CategoryListWrapper extends BasicResultWrapper {
		public List<Category> list;
	}

	public static class RoomUserListWrapper extends BasicResultWrapper {
		public List<RoomUser> list;
	}

	public static class MyGroupListWrapper extends BasicResultWrapper {
		public List<MyGroup> list;
	}

	public static class UsersWrapper extends BasicResultWrapper {
		public User map;
	}

	public static class RoomSvrInfoWrapper extends BasicResultWrapper {
		public RoomSvrInfo map;
	}

	public static class RoomListWrapper extends BasicResultWrapper {
		public List<RoomInfo> list;
	}

	public static class UploadFileWrapper extends BasicResultWrapper {
		public FileNo map;
	}

	public static class PermissionsWrapper extends BasicResultWrapper {
		public Permissions map;
	}

	public static class InvitedCountWrapper extends BasicResultWrapper {
		public InvitedCount map;
	}

	public static class GetServerTimeWrapper extends BasicResultWrapper {
		public ServerTime map;

		public class ServerTime {
			public long timestamp;
		}
	}

	public static class MyOptionsWrapper extends BasicResultWrapper {
		public MyOptions map;
	}

	public static class InvitedListWrapper extends BasicResultWrapper {
		public List<InvitedData> list;
	}

	/**
	 * Reply shape of the invite endpoint used by inviteUser(email). Here result is numeric, and
	 * inviteUser converts it to the string form that BasicResultWrapper carries.
	 */
	public static class BasicResult {
		public int result;
		public String msg;
	}

	/**
	 * Shared by every static get/post helper. A cookie store that get installs stays on this
	 * client, so later post and postNew calls send it too.
	 */
	private static AsyncHttpClient asyncClient = new AsyncHttpClient();
	/**
	 * Shared parser and serializer for replies and for the preference caches; dates are read and
	 * written as year-month-day with no time part.
	 */
	public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

	/**
	 * Each instance owns a blocking client with 10-second connect and socket timeouts, so getData
	 * raises an IOException instead of waiting forever on a dead host or a silent connection. The
	 * persistent cookie store is bound to the app context and receives cookies only in
	 * saveCookies.
	 */
	public WenoteService() {
		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		Log.d("TEST", "PowwowService");
		httpClient = new DefaultHttpClient(httpParameters);
		cookieStore = new PersistentCookieStore(Utils.mApps);
	}

	/**
	 * Used by getData. After a login, auth reads cookies back from this client's store.
	 */
	DefaultHttpClient httpClient = null;
	PersistentCookieStore cookieStore;

	public String getInitServer() {
		return Utils.mApps.getInitServer();

	}

	public String getApiServer() {
		return Utils.mApps.getApiServer();

	}

	/**
	 * Session cookies shared by all instances and by the static helpers. Null until auth or
	 * authByCookie run; logout resets it to the cleared persistent store's list.
	 */
	public static List<Cookie> cookies = null;

	/**
	 * With init-server info in use, the path is resolved against the extra API host. The leading
	 * slash makes URI.resolve replace the base's whole path, so a base whose path is /x/ and url
	 * "api/a.json" give that host with path /api/a.json. Otherwise url is appended to the fixed
	 * hosted API base.
	 */
	private static String buildApiUrl(String url) {
		if (Utils.mApps.useInitServerInfo()) // appliance: the host getServerInfo names as server_api_extra_*
			return java.net.URI.create(Utils.mApps.getApiExtraServer()).resolve(url.startsWith("/") ? url : "/" + url).toString();
		return "https://api.notes.example/" + url;
	}

	/**
	 * Unlike buildApiUrl this concatenates plainly, so any path on the extra server is kept and no
	 * slash is inserted before url.
	 */
	private static String buildWwwApiUrl(String url) {
		if (Utils.mApps.useInitServerInfo())
			return Utils.mApps.getApiExtraServer() + url;
		return "https://www.notes.example/api/" + url;
	}

	/**
	 * Copies the current session cookies into a fresh store before each request. When cookies is
	 * null, the shared client keeps whatever store it had.
	 */
	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		if (cookies != null) {
			BasicCookieStore cs = new BasicCookieStore();
			for (int i = 0; i < cookies.size(); i++)
				cs.addCookie(cookies.get(i));
			asyncClient.setCookieStore(cs);
		}
		asyncClient.get(buildApiUrl(url), params, responseHandler);
	}

	/**
	 * Sets no cookies itself, so it relies on the store that get last installed on the shared
	 * client.
	 */
	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		asyncClient.post(buildApiUrl(url), params, responseHandler);
	}

	/**
	 * Same as post, but built with buildWwwApiUrl.
	 */
	public static void postNew(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		asyncClient.post(buildWwwApiUrl(url), params, responseHandler);
	}

	public static void postNew2(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		asyncClient.post("http://192.168.0.195/api/" + url, params, responseHandler);
	}

	/**
	 * Replaces the blocking client's store with a copy of the shared cookies, so a session
	 * captured by another instance is used here. When cookies is null it does nothing and the
	 * client keeps its own store.
	 */
	private void applyCookies() {
		if (cookies != null) {
			BasicCookieStore cs = new BasicCookieStore();
			for (int i = 0; i < cookies.size(); i++)
				cs.addCookie(cookies.get(i));
			httpClient.setCookieStore(cs);
		}
	}

	/**
	 * Persists the session so it outlives the process. The requireCookieAuth flag is set to 1
	 * whether or not any cookie was added.
	 */
	private void saveCookies() {
		if (cookies != null)
			for (int i = 0; i < cookies.size(); i++)
				cookieStore.addCookie(cookies.get(i));

		Preference f = new Preference(Utils.mApps, "wenote", 0);
		f.putPrefrenceData("requireCookieAuth", 1);

	}

	/**
	 * Streams the body as UTF-8 straight into Gson. Malformed JSON is rethrown as
	 * JsonParseIOException, so callers only ever see IOException. The reader is closed in every
	 * case, and a failure to close is only printed.
	 */
	private <V> V parseResponse(HttpResponse response, Class<V> classz) throws IOException {
		Reader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		try {
			return GSON.fromJson(r, classz);
		} catch (JsonParseException e) {
			throw new JsonParseIOException(e);
		} finally {
			try {
				r.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike parseResponse, parse errors here surface as Gson's unchecked JsonParseException.
	 */
	private <V> V parseJson(String json, Class<V> classz) {
		return GSON.fromJson(json, classz);
	}

	public static final String toJson(Object o) {
		return GSON.toJson(o);
	}

	/**
	 * Blocking GET on an absolute URL: the shared cookies are installed first, then the body is
	 * parsed into classz whatever the HTTP status.
	 */
	public <V> V getData(String url, Class<V> classz) throws ClientProtocolException, IOException {
		applyCookies();

		HttpGet httpGet = new HttpGet(url);
		return parseResponse(httpClient.execute(httpGet), classz);
	}

	/**
	 * Joins the API server base, the endpoint and the encoded parameters. For example, count 1000
	 * and groupno 5 give the base, then "getUserList.json?", then the encoded pairs. The '?' is
	 * added even when the map is empty.
	 */
	private <V> V getApiDataWithParams(String path, Class<V> classz, Map<String, Object> params) throws ClientProtocolException, IOException {
		String qs = UrlUtils.encodeParams(params);
		String url = String.format("%s%s?%s", getApiServer(), path, qs);
		return getData(url, classz);
	}

	/**
	 * Same as getApiDataWithParams, with no '?' and no query string.
	 */
	private <V> V getApiData(String path, Class<V> classz) throws ClientProtocolException, IOException {
		String url = String.format("%s%s", getApiServer(), path);
		return getData(url, classz);
	}

	/**
	 * Called from the field initializers below, which run before the constructor body; an override
	 * in a subclass would run before that subclass's own fields are set.
	 */
	public String getApiPrefix() {

		return "";
	}

	/**
	 * Endpoint names, relative to the API server base that getApiData, getApiDataWithParams or the
	 * hand-built URLs put in front.
	 */
	public final String apiGetCategoryList = getApiPrefix() + "getCategoryList.json";
	public final String apiAuth = getApiPrefix() + "auth.json";
	public final String apiLogin = getApiPrefix() + "login.json";
	public final String apiLogout = getApiPrefix() + "logout.json";
	public final String apiInstall = getApiPrefix() + "install.json";
	public final String apiSetMyPasswd = getApiPrefix() + "setMyPasswd.json";
	public final String apiGetMyGroupList = getApiPrefix() + "getMyGroupList.json";
	public final String apiGetRoomServerPort = getApiPrefix() + "getRoomServerPort.json";
	public final String apiGetVoiceServer = getApiPrefix() + "getVoiceServer.json";
	public final String apiGetRoomFileList = getApiPrefix() + "getRoomFileList.json";
	public final String apiGetRoomList = getApiPrefix() + "getRoomList.json";
	public final String apiGetPermissions = getApiPrefix() + "getPermissions.json";
	public final String apiGetMyOptions = getApiPrefix() + "getMyOptions.json";
	public final String apiGetInvitedCount = getApiPrefix() + "getInvitedCount.json";
	public final String apiGetServerTime = getApiPrefix() + "getServerTime.json";
	public final String apiDeleteInvitedMessage = getApiPrefix() + "deleteInvitedMessage.json";
	public final String apiSetMyRoomStatus = getApiPrefix() + "setMyRoomStatus.json";
	public final String apiDeleteRoom = getApiPrefix() + "deleteRoom.json";
	public final String apiUploadFile = getApiPrefix() + "uploadFile.json";
	public final String apiCreateRoom = getApiPrefix() + "createRoom.json";
	public final String apiCreateRoomFile = getApiPrefix() + "createRoomFile.json";
	public final String apiUploadFile4Conv = getApiPrefix() + "uploadFile4Conv.json";
	public final String apiInviteUser = getApiPrefix() + "inviteUser.json";
	public final String apiGetUserList = getApiPrefix() + "getUserList.json";
	public final String apiGetRoomUserList = getApiPrefix() + "getRoomUserList.json";
	public final String apiInviteUserToRoom = getApiPrefix() + "inviteUserToRoom.json";
	public final String apiGetRoomInfoByConnectCode = getApiPrefix() + "getRoomInfoByConnectCode.json";
	public final String apiGetInvitedList = getApiPrefix() + "getInvitedList.json";
	public final String apiUpdateRoomInfo = getApiPrefix() + "updateRoomInfo.json";
	public final String apiUpdateUserName = getApiPrefix() + "updateUserName.json";
	public final String apiGetServerInfo = getApiPrefix() + "getServerInfo.json";

	/**
	 * Fetches categories for the current locale, use type and group. A reply with a list is cached
	 * and returned; a null reply or one without a list falls back to the last cached copy. Network
	 * and parse failures throw instead of falling back.
	 */
	public List<Category> getCategoryList() throws Throwable {
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("locale", Utils.getLocale(Utils.mApps));
		params.put("usetype", Utils.mApps.getUseType());
		params.put("groupno", Utils.mApps.getGroupNo());

		CategoryListWrapper tx = getApiDataWithParams(apiGetCategoryList, CategoryListWrapper.class, params);
		if (tx != null && tx.list != null) {

			return cacheCategories(tx);
		}
		return getCachedCategories();

	}

	/**
	 * Reads back the JSON that cacheCategories wrote. The whole wrapper is stored, so its result
	 * fields come back as well.
	 */
	private List<Category> getCachedCategories() {
		CategoryListWrapper infos = null;
		Preference prefer = new Preference(Utils.mApps, "categorys", 0);
		String str = prefer.getPrefrenceData("categorys", "");
		infos = parseJson(str, CategoryListWrapper.class);

		return infos.list;
	}

	/**
	 * Stores the full wrapper as JSON under the categorys key, overwriting the earlier copy, and
	 * returns its list.
	 */
	private List<Category> cacheCategories(CategoryListWrapper infos) {
		Preference prefer = new Preference(Utils.mApps, "categorys", 0);
		prefer.putPrefrenceData("categorys", toJson(infos));
		return infos.list;
	}

	/**
	 * Runs the login request built from the app's login parameters. The blocking client's cookies
	 * then become the shared session and are persisted, and the app's cached group is cleared.
	 * User info is cached only when the reply carries a map.
	 */
	public UsersWrapper authByCookie() throws Throwable {
		UsersWrapper info = getData(getApiServer() + Utils.mApps.GetLoginParam(), UsersWrapper.class);
		// Reads this client's own store, which applyCookies may have replaced with a copy of the
		// earlier shared cookies, so those cookies carry into the new list.
		cookies = httpClient.getCookieStore().getCookies();
		saveCookies();
		Utils.mApps.myGroup = null;

		return cacheUserInfo(info);

	}

	public BasicResultWrapper inviteUserToRoom(String roomId, String userNoList, String email) throws Throwable {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("roomid", roomId);
		params.put("usernolist", userNoList);
		params.put("email", email);
		return getApiDataWithParams(apiInviteUserToRoom, BasicResultWrapper.class, params);
	}

	/**
	 * Requests one page of up to 1000 entries from offset 0; no further pages are fetched.
	 */
	public UserListWrapper getUserList(String groupNo) throws Throwable {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("count", 1000);
		params.put("offset", 0);
		params.put("groupno", groupNo);
		return getApiDataWithParams(apiGetUserList, UserListWrapper.class, params);
	}

	/**
	 * Same single page of 1000 from offset 0, for one room's users.
	 */
	public RoomUserListWrapper getRoomUserList(String id, String password) throws Throwable {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("count", 1000);
		params.put("offset", 0);
		params.put("roomid", id);
		return getApiDataWithParams(apiGetRoomUserList, RoomUserListWrapper.class, params);
	}

	public MyGroupListWrapper getMyGroupList() throws Throwable {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("count", 1000);
		params.put("offset", 0);
		return getApiDataWithParams(apiGetMyGroupList, MyGroupListWrapper.class, params);
	}

	public FileListWrapper getRoomFileList(String roomId, String password) throws Throwable {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("roomid", roomId);
		return getApiDataWithParams(apiGetRoomFileList, FileListWrapper.class, params);
	}

	public RoomListWrapper getRoomList() throws Throwable {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("count", 1000);
		params.put("offset", 0);
		params.put("groupno", Utils.mApps.getGroupNo());
		return getApiDataWithParams(apiGetRoomList, RoomListWrapper.class, params);
	}

	/**
	 * Adds type and category filters to the same paged request. Both overloads scope the request
	 * to the app's current group.
	 */
	public RoomListWrapper getRoomList(String category, int type) throws Throwable {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("count", 1000);
		params.put("offset", 0);
		params.put("type", type);
		params.put("category", category);
		params.put("groupno", Utils.mApps.getGroupNo());
		return getApiDataWithParams(apiGetRoomList, RoomListWrapper.class, params);
	}

	/**
	 * When the app reports that cookie auth is required, it hands off to authByCookie, which
	 * repeats the same steps. Otherwise it fetches the login URL, captures and persists the
	 * cookies, and caches the user.
	 */
	public UsersWrapper auth() throws Throwable {
		if (Utils.mApps.isRequireCookieAuth())
			return authByCookie();
		UsersWrapper info = getData(getApiServer() + Utils.mApps.GetLoginParam(), UsersWrapper.class);
		cookies = httpClient.getCookieStore().getCookies();
		saveCookies(); // save auth info
		Utils.mApps.myGroup = null;

		return cacheUserInfo(info);
	}

	/**
	 * Sends this device's id, app build, app type and locale. The reply is cached like auth's, and
	 * a null reply is passed back unchanged.
	 */
	public BasicResultWrapper login() throws Throwable {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("deviceid", Utils.getDeviceID());
		params.put("appversion", Utils.getAppVersionInt(Utils.mApps));
		params.put("apptype", Utils.mApps.getAppType());
		params.put("locale", Utils.getLocale(Utils.mApps));

		UsersWrapper users = getApiDataWithParams(apiLogin, UsersWrapper.class, params);
		return cacheUserInfo(users);
	}

	/**
	 * The server logout runs first. If that request throws, none of the local state below is
	 * cleared. If it returns, its result is passed back, but the local session is wiped whatever
	 * it says.
	 */
	public BasicResultWrapper logout() throws Throwable {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("deviceid", Utils.getDeviceID());
		params.put("appversion", Utils.getAppVersionInt(Utils.mApps));
		BasicResultWrapper ret = getApiDataWithParams(apiLogout, BasicResultWrapper.class, params);
		cookies = null;
		Utils.mApps.isLogin = false;
		Utils.mApps.myGroup = null;

		Utils.mApps.loginres = new LoginResult();
		// A second store over the same app context as the cookieStore field. Clearing it empties
		// the persisted cookies, and cookies becomes its empty list rather than null, so get and
		// applyCookies then install an empty store.
		PersistentCookieStore cookieStore = new PersistentCookieStore(Utils.mApps);
		cookieStore.clear();
		cookies = cookieStore.getCookies();

		Preference f = new Preference(Utils.mApps, "auth", 0);
		f.putPrefrenceData("userinfo", "");

		Preference g = new Preference(Utils.mApps, "MyGroup", 0);
		g.putPrefrenceData("MyGroup", "");

		return ret;
	}

	/**
	 * Built by hand: the device info parameters arrive preformatted, and only the push token is
	 * URL-encoded here.
	 */
	public BasicResultWrapper install(String token) throws Throwable {
		String url = String.format("%s%s?%s&devicetoken=%s", getApiServer(), apiInstall, Utils.mApps.getDeviceInfoParam(), Utils.urlEncode(token));
		return getData(url, BasicResultWrapper.class);
	}

	/**
	 * Returns the user that cacheUserInfo stored, with no network call; logout overwrites that
	 * entry.
	 */
	public UsersWrapper getUserInfo() {
		Preference myInfo = new Preference(Utils.mApps, "auth", 0);
		String str = myInfo.getPrefrenceData("userinfo", "");
		return parseJson(str, UsersWrapper.class);
	}

	/**
	 * Only replies carrying a map overwrite the cache, so a failed login keeps the previous user.
	 * The reply is returned either way, null included.
	 */
	private UsersWrapper cacheUserInfo(UsersWrapper info) {
		if (info != null && info.map != null) {
			Preference f = new Preference(Utils.mApps, "auth", 0);
			f.putPrefrenceData("userinfo", toJson(info));
		}

		return info;
	}

	/**
	 * Lets parse failures pass through signatures that declare only IOException, while keeping the
	 * Gson exception as the cause.
	 */
	private static class JsonParseIOException extends IOException {
		private static final long serialVersionUID = 3774706606129390273L;

		public JsonParseIOException(JsonParseException e) {
			super(e.getMessage());
			initCause(e);
		}
	}

	/**
	 * Size in bytes of the file most recently given to createRoomFile or UploadFile, exposed by
	 * getFileSize. It is shared by all calls on this instance, so overlapping uploads overwrite
	 * it.
	 */
	private long fileSize;

	public long getFileSize() {
		return fileSize;
	}

	/**
	 * Registers a file with the room by name and MD5 hash, and parses the reply as
	 * UploadFileWrapper. Hashing reads the whole file on the calling thread.
	 */
	public UploadFileWrapper createRoomFile(String path, String roomid) throws Throwable {
		File f = new File(path);
		fileSize = f.length();
		String digest = MD5.getHashString(f);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("roomid", roomid);
		params.put("filename", f.getName());
		params.put("hash", digest);
		return getApiDataWithParams(apiCreateRoomFile, UploadFileWrapper.class, params);
	}

	/**
	 * Reuses a digest the caller has already computed; an empty digest means the file is hashed
	 * here.
	 */
	public UploadFileWrapper createRoomFile(String path, String digest, String roomid) throws Throwable {
		File f = new File(path);
		fileSize = f.length();
		if (digest.equals(""))
			digest = MD5.getHashString(f);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("roomid", roomid);
		params.put("filename", f.getName());
		params.put("hash", digest);
		return getApiDataWithParams(apiCreateRoomFile, UploadFileWrapper.class, params);
	}

	/**
	 * Multipart POST of roomid, the file and its hash on a client built for this call, so it sends
	 * none of the shared session cookies. CountingMultiPartEntity reports progress to the listener
	 * as the body is written. Any failure is logged and returns null, and the connection manager
	 * is shut down in every case.
	 */
	public UploadFileWrapper UploadFile(String path, String digest, String roomid, UploadProgressListener listener) {
		String sUrl = Utils.mApps.getApiServer() + apiUploadFile;
		UploadFileWrapper ret = null;
		HttpClient httpclient = new DefaultHttpClient();
		try {
			File fTgt = new File(path);
			HttpPost httppost = new HttpPost(sUrl);

			if (digest.equals(""))
				digest = MD5.getHashString(fTgt);

			MultipartEntity reqEntity = new CountingMultiPartEntity(listener);

			fileSize = fTgt.length();
			StringBody s1 = new StringBody(roomid);
			FileBody file = new FileBody(fTgt);
			StringBody s2 = new StringBody(digest);
			reqEntity.addPart("roomid", s1);
			reqEntity.addPart("file", file);

			reqEntity.addPart("hash", s2);

			Log.d("FileSend", reqEntity.toString());
			httppost.setEntity(reqEntity);

			HttpResponse resp = httpclient.execute(httppost);
			ret = parseResponse(resp, UploadFileWrapper.class);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("PowwowService", e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return ret;
	}

	/**
	 * Hashes the file first. If hashing fails, the digest stays empty and the four-argument
	 * UploadFile tries the hash again.
	 */
	public UploadFileWrapper UploadFile(String path, String roomid, UploadProgressListener listener) {
		
		// get files digest
		String digest = "";
		File myfile = new File(path);
		try {
			digest = MD5.getHashString(myfile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return UploadFile(path, digest, roomid, listener);
	}

	public BasicResultWrapper setMyRoomStatus(String roomId) throws Throwable {
		String url = getApiServer() + apiSetMyRoomStatus + "?status=1&roomid=" + roomId;
		return getData(url, BasicResultWrapper.class);
	}

	/**
	 * Spaces are stripped from the password before encoding, the same stripping createRoom
	 * applies. roomid and deviceid are appended without encoding.
	 */
	public ServerInfoWrapper getRoomServerPort(String roomid, String password) throws Throwable {
		String url = getApiServer() + apiGetRoomServerPort + "?roomid=" + roomid + "&passwd=" + Utils.urlEncode(password.replace(" ", "")) + "&deviceid=" + Utils.getDeviceID() + "&usesecure=true";
		return getData(url, ServerInfoWrapper.class);
	}

	/**
	 * Same query as getRoomServerPort, sent to the voice endpoint.
	 */
	public ServerInfoWrapper getVoiceServer(String roomid, String password) throws Throwable {
		String url = getApiServer() + apiGetVoiceServer + "?roomid=" + roomid + "&passwd=" + Utils.urlEncode(password.replace(" ", "")) + "&deviceid=" + Utils.getDeviceID() + "&usesecure=true";
		return getData(url, ServerInfoWrapper.class);

	}

	public RoomListWrapper getRoomInfoByConnectCode(String connectCode) throws Throwable {
		String url = getApiServer() + apiGetRoomInfoByConnectCode + "?connectCode=" + Utils.urlEncode(connectCode) + "&usesecure=true";
		return getData(url, RoomListWrapper.class);
	}

	public BasicResultWrapper deleteRoom(String roomid) throws Throwable {
		String url = getApiServer() + apiDeleteRoom + "?roomid=" + roomid;
		return getData(url, BasicResultWrapper.class);
	}

	/**
	 * userlist goes into the URL without encoding, so it must already be URL-safe.
	 */
	public BasicResultWrapper inviteUser(String roomid, String userlist) throws Throwable {
		String url = getApiServer() + apiInviteUser + "?roomid=" + roomid + "&usernolist=" + userlist;
		return getData(url, BasicResultWrapper.class);

	}

	/**
	 * Unlike the one-argument overload, which fixes status to 1, this sends the given status
	 * through the parameter encoder.
	 */
	public BasicResultWrapper setMyRoomStatus(String roomId, String status) throws Throwable {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("roomid", roomId);
		params.put("status", status);

		return getApiDataWithParams(apiSetMyRoomStatus, BasicResultWrapper.class, params);

	}

	/**
	 * The reply is parsed as RoomSvrInfoWrapper but returned as the base type, so callers cast to
	 * reach its map. The password has spaces removed, as in getRoomServerPort.
	 */
	public BasicResultWrapper createRoom(String roomid, String title, String password, String secretfile, String userlist, String chatopt, String directCodeOpt, String type, String category) throws Throwable {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("title", title);
		params.put("passwd", password.replace(" ", ""));
		params.put("secretfile", secretfile);
		params.put("usernolist", userlist);
		params.put("roomid", roomid);
		params.put("groupno", Utils.mApps.getGroupNo());
		params.put("deviceid", Utils.getDeviceID());
		params.put("usesecure", "true");
		params.put("chatopt", chatopt);
		params.put("dcodeopt", directCodeOpt);
		params.put("type", type);
		params.put("category", category);

		return getApiDataWithParams(apiCreateRoom, RoomSvrInfoWrapper.class, params);
	}

	/**
	 * Variant that attaches existing files through filenolist; it sends no deviceid, chatopt or
	 * dcodeopt.
	 */
	public BasicResultWrapper createRoom(String roomid, String title, String password, String secretfile, String userlist, String filenolist, String type, String category) throws Throwable {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("title", title);
		params.put("passwd", password.replace(" ", ""));
		params.put("secretfile", secretfile);
		params.put("usernolist", userlist);
		params.put("roomid", roomid);
		params.put("filenolist", filenolist);
		params.put("type", type);
		params.put("category", category);
		params.put("groupno", Utils.mApps.getGroupNo());
		params.put("usesecure", "true");
		return getApiDataWithParams(apiCreateRoom, RoomSvrInfoWrapper.class, params);
	}

	/**
	 * Form-encoded POST on a client built for this call, so it sends none of the shared cookies.
	 * The integer result becomes the string result of a new wrapper (1 becomes "1"), and msg is
	 * dropped. A missing body or any exception returns null.
	 */
	public BasicResultWrapper inviteUser(String email) {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(buildApiUrl("api/invite.json"));

			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("email", email));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			HttpResponse response = client.execute(post);

			HttpEntity entity = response.getEntity();

			if (entity != null) {

				BasicResult r = GSON.fromJson(EntityUtils.toString(entity), BasicResult.class);
				BasicResultWrapper ret = new BasicResultWrapper();
				ret.result = Integer.toString(r.result);
				return ret;
			}

		} catch (Exception e) {

			e.printStackTrace();

		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	public PermissionsWrapper getPermissions() throws Throwable {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupno", Utils.mApps.getGroupNo());
		return getApiDataWithParams(apiGetPermissions, PermissionsWrapper.class, params);
	}

	public InvitedListWrapper getInviteList() throws Throwable {
		return getApiData(apiGetInvitedList, InvitedListWrapper.class);
	}

	public MyOptionsWrapper getMyOptions(String groupno) throws Throwable {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupno", groupno);
		return getApiDataWithParams(apiGetMyOptions, MyOptionsWrapper.class, params);

	}

	public GetServerTimeWrapper getServerTime() throws Throwable {
		return getApiData(apiGetServerTime, GetServerTimeWrapper.class);
	}

	public InvitedCountWrapper getInvitedCount() throws Throwable {
		return getApiData(apiGetInvitedCount, InvitedCountWrapper.class);
	}

	public BasicResultWrapper deleteInvitedMessage(String inviteNoList) throws Throwable {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("invitenolist", inviteNoList);
		return getApiDataWithParams(apiDeleteInvitedMessage, BasicResultWrapper.class, params);
	}

	/**
	 * Parsed as GetServerInfoWrapper but returned as the base type, so callers cast to read its
	 * map.
	 */
	public BasicResultWrapper getServerInfo() throws Throwable {
		return getApiData(apiGetServerInfo, GetServerInfoWrapper.class);
	}

	public BasicResultWrapper updateUserName(String displayName) throws Throwable {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("usernm", displayName);
		return getApiDataWithParams(apiUpdateUserName, BasicResultWrapper.class, params);
	}

}
