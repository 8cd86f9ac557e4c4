/*
 * Static entry point the app uses to reach its backend: initialize records the application id,
 * client key and application context, and wipes the private "Wenote" directory whenever the stored
 * id differs from the new one. Many methods wrap one WenoteService call in an anonymous
 * WenoteApiAsyncTask, start it and return it. The account, invite, profile and billing methods
 * instead post form parameters with loopj and turn the server's BasicResult code into a message
 * for a WenoteCallbacks. Static state links calls: syncTime sets the offset getNow applies,
 * checUpdate sets the flags update(Context) acts on, and setServerInfo saves what getServerInfo()
 * reads back.
 */
package com.zalleria.powwow.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalleria.android.common.Preference;
import com.zalleria.android.wenote.client.WenoteApiAsyncTask;
import com.zalleria.android.wenote.client.WenoteService;
import com.zalleria.android.wenote.client.model.MyGroup;
import com.zalleria.powwow.android.poll.HoloCircularProgressBar;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.powwow.android.util.iap.Purchase;
import com.zalleria.powwow.android.util.updater.UpdateChecker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.concurrent.Executor;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Wenote
{
	/**
	 * Tag for the Log calls in the HTTP handlers and in logDebug; it is the fully qualified class
	 * name.
	 */
	private static final String logTag = Wenote.class.getName();

	/**
	 * Gates logDebug output. It starts false and is independent of logLevel, so setLogLevel does
	 * not turn debug messages on.
	 */
	private static boolean debugEnabled = false;
	/**
	 * The level values line up with android.util.Log's priority constants (VERBOSE 2 through ERROR
	 * 6), and NONE at Integer.MAX_VALUE ranks above all of them.
	 */
	public final static int LOG_LEVEL_DEBUG = 3;
	public final static int LOG_LEVEL_ERROR = 6;
	public final static int LOG_LEVEL_INFO = 4;
	public static final int LOG_LEVEL_NONE = Integer.MAX_VALUE;
	public final static int LOG_LEVEL_VERBOSE = 2;
	public final static int LOG_LEVEL_WARNING = 5;
	/**
	 * Holds whatever setLogLevel stored; it starts at ERROR.
	 */
	private static int logLevel = LOG_LEVEL_ERROR;

	/**
	 * Set only when initialize gets a non-null context. While it is null, checkInitialized throws,
	 * which blocks getWenoteDir and storeApplicationId.
	 */
	static Context appContext;
	static String applicationId;
	static String clientKey;

	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes.
	 */
	static int maxFileSize = 10 * 1024 * 1024; // 10 mb
	/**
	 * 2 * 1024 * 1024 = 2,097,152 bytes, a fifth of maxFileSize.
	 */
	static int bufferSize = 2 * 1024 * 1024; // 2mb;
	static int pollInterval = 1000;

	
	/**
	 * Shared Gson used for every reply parse and by toJson and parseJson. Date fields are written
	 * and read as year-month-day only, so the time of day is lost on a round trip.
	 */
	public static final Gson GSON = new GsonBuilder()
        .setDateFormat("yyyy-MM-dd")
        .create();
	
	private static final DateFormat isoDateFormat;
	static {
	    // Built in a static block so the final field is assigned only after the formatter's time
	    // zone has been set.
	    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.KOREA);
	    dateFormat.setTimeZone(new SimpleTimeZone(9, "GMT"));
	    isoDateFormat = dateFormat;
	}
	
	/**
	 * Reply shape parsed by the handlers here; Gson fills result and msg by name. When a body has
	 * no result field, result keeps its default 0, the success code used throughout this class.
	 */
	public static class BasicResult {
		public int result;
		public String msg;
	}
	
	
	
	/**
	 * Posts each runnable through a new Handler on the main Looper. execute therefore returns at
	 * once, and the runnable runs later on the main thread, even when execute itself is called
	 * from the main thread.
	 */
	static Executor mainThreadExecutor = new Executor() {
	
	    @Override
	    public void execute(Runnable runnable) {
	        // Post the command to the main thread
	        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	        mainThreadHandler.post(runnable);
	    }
	};


	/**
	 * Blocks instantiation; throwing AssertionError also stops reflective construction, so every
	 * member is reached statically.
	 */
	private Wenote() {
		throw new AssertionError();
	}

	/**
	 * The ids are stored even when context is null, but then appContext keeps its prior value and
	 * no directory work happens. With a context, appContext is assigned before storeApplicationId
	 * because that method reaches getWenoteDir, which throws while appContext is null.
	 */
	public static void initialize(Context context, String applicationId, String clientKey) {
		Wenote.applicationId = applicationId;
		Wenote.clientKey = clientKey;

		if (context != null) {
			// The application context is held rather than the caller's context, so the static
			// field does not keep an Activity alive.
			appContext = context.getApplicationContext();

			// Method to verify if a new appId being used
			storeApplicationId();

			// The command cache thread currently does no work
			Thread loadCommandCache = new Thread("Wenote.initialize Starting Command Cache") {

				@Override
				public void run() {
				}

			};

			loadCommandCache.start();
		}
	}

	/**
	 * Only stores the level; the Log calls in this class do not consult it.
	 */
	public static void setLogLevel(int level) {
		logLevel = level;
	}

	public static int getLogLevel() {
		return logLevel;
	}

	/**
	 * Shares the class lock with deleteRecursively and storeApplicationId. Context.getDir creates
	 * the directory when it is missing, so the directory exists again right after
	 * storeApplicationId wipes it.
	 */
	static synchronized File getWenoteDir() {
		checkInitialized();
		return appContext.getDir("Wenote", Context.MODE_PRIVATE);
	}

	// Deletes the given file, or the directory with all of its contents
	static synchronized void deleteRecursively(File root) {
		// Children are removed first because File.delete fails on a non-empty directory. For
		// example, dir/a/b.txt is deleted as b.txt, then a, then dir. Failed deletes are ignored.
		if (root.isDirectory()) {
			File[] files = root.listFiles();
			for (File file : files) {
				deleteRecursively(file);
			}
		}
		root.delete();
	}

	// When initialized with another appId, all local data is deleted
	// and the new appId is stored
	static synchronized void storeApplicationId() {
		// With a null applicationId nothing is compared or written.
		if (applicationId != null) {
			File appTagFile = new File(getWenoteDir(), "applicationId");
			if (appTagFile.exists()) {
				// success stays false when reading throws, so an unreadable tag file counts as a
				// mismatch and leads to a wipe.
				boolean success = false;
				try {
					// Reads the whole file into an array sized from its length, then decodes it as
					// UTF-8 for an exact comparison with the new id.
					RandomAccessFile raf = new RandomAccessFile(appTagFile, "r");
					byte[] bytes = new byte[(int) raf.length()];
					raf.readFully(bytes);
					raf.close();
					String storedAppId = new String(bytes, "UTF-8");
					success = storedAppId.equals(applicationId);
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
				// Example: a stored id "abc" and a new id "abd" differ, so the whole directory,
				// tag file included, is deleted, and the write below records "abd".
				if (!success) {
					// The current appId is different from the stored appId.
					deleteRecursively(getWenoteDir());
				}
			}
			// The tag is rewritten on every initialization, whether the ids matched or not. Write
			// errors are swallowed and leave no tag, so the next run finds no file and skips the
			// comparison.
			File newAppTagfile = new File(getWenoteDir(), "applicationId");
			try {
				FileOutputStream fos2 = new FileOutputStream(newAppTagfile);
				fos2.write(applicationId.getBytes("UTF-8"));
				fos2.close();
			} catch (FileNotFoundException e) {
			} catch (UnsupportedEncodingException e2) {
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Precondition for getWenoteDir: initialize must have run with a non-null context.
	 */
	static void checkInitialized() {
		if (appContext == null) {
			throw new RuntimeException("applicationContext is null. " + "You must call Parse.initialize(context, applicationId, clientKey) " + "before using the Parse library.");
		}
	}
	
	
	/**
	 * The task factories share one pattern. Each wraps a single WenoteService call in an anonymous
	 * WenoteApiAsyncTask bound to callback, uses a fresh WenoteService for the call, starts the
	 * task with execute() and returns the running task. Arguments are final so the anonymous class
	 * can capture them.
	 */
	public static WenoteApiAsyncTask install(final String deviceToken, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().install(deviceToken);
			}
		};
	
		task.execute();
		return task;
	}
	
	
	public static WenoteApiAsyncTask connect(final String connectCode, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().auth();
			}
		};
	
		task.execute();
		return task;
	}
	
	
	public static WenoteApiAsyncTask auth(WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().auth();
			}
		};
	
		task.execute();
		return task;
	}
	
	public static WenoteApiAsyncTask login(WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().login();
			}
		};
	
		task.execute();
		return task;
	}
	
	public static WenoteApiAsyncTask logout(WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().logout();
			}
		};
	
		task.execute();
		return task;
	}
	
	public static WenoteApiAsyncTask setMyRoomStatus(final String roomId, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().setMyRoomStatus(roomId);
			}
		};
	
		task.execute();
		return task;
	}
	
	
	public static WenoteApiAsyncTask getRoomServerPort(final String roomId, final String password, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().getRoomServerPort(roomId, password);
			}
		};
	
		task.execute();
		return task;
	}
		
	
	public static WenoteApiAsyncTask getVoiceServer(final String roomId, final String password, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback)
		{
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().getVoiceServer(roomId, password);
			}
		};
	
		task.execute();
		return task;
	}
	
	public static WenoteApiAsyncTask getRoomFileList(final String roomId, final String password, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().getRoomFileList(roomId, password);
			}
		};
	
		task.execute();
		return task;
	}
	
	
	public static WenoteApiAsyncTask getRoomList(final String category, final int type, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			
			
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				WenoteService service = new WenoteService();
				// A null category asks for the unfiltered list, and type is then ignored.
				if (category == null) {
					return service.getRoomList();
				} else {
					return service.getRoomList(category, type);
				}
				
			}
		};
	
		task.execute();
		return task;
	}
	
	public static WenoteApiAsyncTask getRoomInfoByConnectCode(final String connectCode, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().getRoomInfoByConnectCode(connectCode);
			}
		};
	
		task.execute();
		return task;
	}
	
	public static WenoteApiAsyncTask deleteRoom(final String roomId, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().deleteRoom(roomId);
			}
		};
	
		task.execute();
		return task;
	}
	
	
	public static WenoteApiAsyncTask inviteUser(final String roomId, final String userNoList, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().inviteUser(roomId, userNoList);
			}
		};
	
		task.execute();
		return task;
	}
	
	/**
	 * Form of setMyRoomStatus that sends the given status, while the earlier overload sends the room id alone with status 1.
	 */
	public static WenoteApiAsyncTask setMyRoomStatus(final String roomId, final String status, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().setMyRoomStatus(roomId, status);
			}
		};
	
		task.execute();
		return task;
	}
	
	
	/**
	 * Ten-argument form carrying chatOpt and directCodeOpt; every value goes to
	 * WenoteService.createRoom unchanged and in the same order.
	 */
	public static WenoteApiAsyncTask createRoom(final String roomId, final String title, final String password, final String secretFile, final String userNoList, final String chatOpt, final String directCodeOpt, final String type, final String category,WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().createRoom(roomId, title, password, secretFile, userNoList, chatOpt, directCodeOpt, type, category);
			}
		};
	
		task.execute();
		return task;
	}
	
	/**
	 * Same as the overload above, but with fileNoList in place of chatOpt and directCodeOpt.
	 */
	public static WenoteApiAsyncTask createRoom(final String roomId, final String title, final String password, final String secretFile, final String userNoList, final String fileNoList, final String type, final String category, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().createRoom(roomId, title, password, secretFile, userNoList, fileNoList, type, category);
			}
		};
	
		task.execute();
		return task;
	}
	
	/**
	 * Upload with up to five attempts. The service is created in onPreExecute, so doTask and
	 * transferred rely on that step having run first. prgBar is set before delegating to
	 * super.onPreExecute.
	 */
	public static WenoteApiAsyncTask createRoomFile(final String roomId, final String filePath, final String fileHash, final ProgressBar progressBar, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			// Attempt cap; the first try counts toward the five.
			private final int maxRetries = 5;
			WenoteService service = null;
			@Override
			protected void onPreExecute() {
				prgBar = progressBar;
				service = new WenoteService();
	
				super.onPreExecute();
			}
			
			
			// Any Throwable from createRoomFile is printed and turned into null. A thrown error
			// therefore counts as a failed attempt and is retried rather than ending doTask.
			private WenoteService.BasicResultWrapper attemptUpload() {
				WenoteService.BasicResultWrapper wrapper = null;
				try
				{
					wrapper = service.createRoomFile(filePath, fileHash, roomId);
				}
				catch (Throwable e1) {
					e1.printStackTrace();
				}
				return wrapper;
			}
			
			
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				
				
				WenoteService.BasicResultWrapper wrapper  = null;
				// retryCnt runs from 0 to 4, and each null result logs "Upload retry : n" before
				// the next try. After five nulls, null is what the task returns.
				for (int retryCnt = 0; retryCnt < maxRetries; retryCnt++) {
					
					wrapper = attemptUpload();
					if (wrapper != null)
						break;
					
					Log.w("UploadFile", "Upload retry : " + retryCnt);
				}
				return wrapper;
			}
			
			@Override
			public void transferred(long num) { 
				// Percentage of bytes sent: num 512 of a 2,048-byte file gives 0.25 * 100 = 25.
				// The division is done in float so that small ratios are not truncated to 0 before
				// scaling.
				publishProgress((int) ((num / (float) service.getFileSize()) * 100));
			}
			
		};
	
		task.execute();
		return task;
	}	
	
	
	
	
	/**
	 * Same five-attempt loop as createRoomFile, but it goes through UploadFile with this task
	 * handed to the service.
	 */
	public static WenoteApiAsyncTask uploadFile(final String roomId, final String filePath, final String fileHash, final ProgressBar progressBar, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
	
			private final int maxRetries = 5;
			
			WenoteService service = null;
			@Override
			protected void onPreExecute() {
				prgBar = progressBar;
				service = new WenoteService();
	
				super.onPreExecute();
			}
			
			
			// Unlike createRoomFile, a Throwable here is not caught, so it leaves doTask on that
			// attempt with no retry. Only a null return triggers another try.
			private WenoteService.BasicResultWrapper attemptUpload() {
				return service.UploadFile(filePath, fileHash, roomId, this);
			}
			
			
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				
				
				WenoteService.BasicResultWrapper wrapper  = null;
				for (int retryCnt = 0; retryCnt < maxRetries; retryCnt++) {
					
					wrapper = attemptUpload();
					if (wrapper != null)
						break;
					
					Log.w("UploadFile", "Upload retry : " + retryCnt);
				}
				return wrapper;
			}
			
			
			@Override
			public void transferred(long num) { 
				publishProgress((int) ((num / (float) service.getFileSize()) * 100));
			}
			
		};
	
		task.execute();
		return task;
	}
	
	
	
	
	/**
	 * Variant for HoloCircularProgressBar. It keeps its own progressBar field and overrides
	 * onProgressUpdate rather than using prgBar.
	 */
	public static WenoteApiAsyncTask uploadFile(final String roomId, final String filePath, final String fileHash, final HoloCircularProgressBar progressBarCircle, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
	
			private final int maxRetries = 5;
			
			WenoteService service = null;
			HoloCircularProgressBar progressBar = null;
			@Override
			protected void onPreExecute() {
				progressBar = progressBarCircle;
				service = new WenoteService();
	
				super.onPreExecute();
			}
			
			
			private WenoteService.BasicResultWrapper attemptUpload() {
				return service.UploadFile(filePath, fileHash, roomId, this);
			}
			
			
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				
				
				WenoteService.BasicResultWrapper wrapper  = null;
				for (int retryCnt = 0; retryCnt < maxRetries; retryCnt++) {
					
					wrapper = attemptUpload();
					if (wrapper != null)
						break;
					
					Log.w("UploadFile", "Upload retry : " + retryCnt);
				}
				return wrapper;
			}
			
			
			@Override
			public void transferred(long num) { 
				publishProgress((int) ((num / (float) service.getFileSize()) * 100));
			}
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				if (progressBar != null) {
					// Percent becomes a fraction with one added: 49 gives (49 + 1) / 100 = 0.5 and
					// 99 gives 1.0. super is not called, so only the circular bar changes.
					progressBar.setProgress( (values[0] + 1) / 100.0f );
				}
			}
			
			
		};
	
		task.execute();
		return task;
	}
	
	
	
	
	

	public static WenoteApiAsyncTask loadData(WenoteApiAsyncTask.Callback callback) {
		// Delegates with a 0 ms delay, meaning no sleep after a failed fetch.
		return Wenote.loadData(0, callback);
	}
	
	public static WenoteApiAsyncTask loadData(final long delayMs, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
	
			
			
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				WenoteService service = new WenoteService();
				
				// Utils.mApps is reset and reloaded before the categories are fetched, on every
				// call, whether or not the fetch later succeeds.
				Utils.mApps.init();
				Utils.mApps.loadData();
				
				
				
				Utils.mApps.categoryList = service.getCategoryList();				
				
				WenoteService.BasicResultWrapper result = null;
				
				// A non-null category list is the success test, and a new wrapper with result "0"
				// is returned. Otherwise the result stays null.
				if (Utils.mApps.categoryList != null) {
					result = new WenoteService.BasicResultWrapper();
					result.result = "0";
				} else {
					// The sleep only delays the null result; delayMs 3000 holds the task about
					// three seconds before it finishes. An interrupt cuts the wait short and is
					// printed.
					if (delayMs > 0) {
						try {
							Thread.sleep(delayMs);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}					
	
				return result;
			}
		};
	
		task.execute();
		return task;
	}	

	
	
	
	
	/**
	 * Posts roomid with the fixed email value "all" to roomlog/send.json through loopj; the reply
	 * arrives as a string in onSuccess.
	 */
	public static void sendMinutes(String roomId, final WenoteCallbacks callback) {
		RequestParams params = new RequestParams();
		params.put("roomid", roomId);
		params.put("email", "all");
		
		WenoteService.postNew("roomlog/send.json", params, new AsyncHttpResponseHandler(){
	
			@Override
			public void onSuccess(String body) {
				String msg = "";
				
				// Each known result code picks a fixed message, and unknown codes take the
				// server's msg.
				BasicResult response = GSON.fromJson(body, BasicResult.class);
				if (response.result == 0) {
					msg = "미팅리포트 발송 완료";
				} else if (response.result == -100) {
					msg = "logRoom정보나 logRoomUser정보를 못찾은경우 DB오류";
				} else if (response.result == -102) {
					msg = "회원이 아닌 이메일";
				} else if (response.result == -103) {
					msg =  "메일 발송 실패 ※ 주의: ** 메일 1개라도 성공시 성공코드가 내려갑니다.";
				} else if (response.result == -131) {
					msg =  "validation에 모두 실패한 경우 -131 에러코드";
				} else {
					msg = response.msg;
				}
				
				// The server's msg replaces the message chosen above. onError therefore gets the
				// server text for every failure except -131, which sends an empty string.
				msg = response.msg;
				if (callback != null) {
					if (response.result == 0) {
						callback.onSuccess(body);
					} else {
						if (response.result == -131) {
							callback.onError("");
						} else {
							callback.onError(msg);
						}
					}
				}
	
			}
			
			
			@Override
			public void onFailure(Throwable arg0) {
				Log.e(logTag, "OnFailure!", arg0);
				
				if (callback != null) {
					callback.onError(arg0.getMessage());
				}
			}
			
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				Log.d(logTag, "onFailure\n" + arg1);
				if (callback != null) {
					callback.onError(arg0.getMessage());
				}				
			}
		});
	}	
	
	
	
	 
	/**
	 * Invites by email with a personal message. Inside onSuccess the local msg shadows the msg
	 * parameter, so ShowMessage displays the result text, not the message that was sent.
	 */
	public static void inviteUser(String email, final String msg, String userId, String userName, final WenoteCallbacks callback) {
		RequestParams rp = new RequestParams();
		rp.put("email", email);
		rp.put("msg", msg);
		rp.put("userid", userId);
		rp.put("usernm", userName);
		rp.put("cb", "-");
		// Uses WenoteService.post with a leading-slash path, unlike the postNew calls elsewhere;
		// cb is sent as the fixed value "-".
		WenoteService.post("/api/user/invite.json", rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String body) {
				String msg = "";
				BasicResult response = GSON.fromJson(body, BasicResult.class);
				if (response.result == 0) {
					msg = "초대메일이 발송되었습니다.";
				} else if (response.result == -101) {
					msg = "이메일 & 메시지를 입력해 주세요.";
				} else if (response.result == -108) {
					msg = "이미 가입된 유저입니다. 다른 친구를 초대해 주세요.";
				} else if (response.result == -112) {
					msg = "이메일 형식이 올바르지 않습니다.";
				} else if (response.result == -113) {
					msg = "초대장을 모두 사용하셨습니다.";
				} else{
					msg = response.msg;
				}
				
				if (callback != null) {
					if (response.result == 0) {
						callback.onSuccess(body);
					} else {
						callback.onError(msg);
					}
				}				
				// Shown after the callback for every result code, success or not.
				Utils.ShowMessage(msg);
			}
	
			@Override
			public void onFailure(Throwable arg0) {
				Log.e(logTag, "OnFailure!", arg0);
				if (callback != null) {
					callback.onError(arg0.getMessage());
				}
			}
			
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				Log.d(logTag, "onFailure\n" + arg1);				
				if (callback != null) {
					callback.onError(arg0.getMessage());
				}
			}
		});
	}
	
	
	
	
	
	public static WenoteApiAsyncTask getMyGroupList(WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().getMyGroupList();
			}
		};
	
		task.execute();
		return task;
	}
	
	
	
	public static WenoteApiAsyncTask getUserList(final String groupNo, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback)
		{
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().getUserList(groupNo);
			}
		};
	
		task.execute();
		return task;
	}
	
	
	
	
	
	
	
	public static WenoteApiAsyncTask getRoomUserList(final String roomId, final String userId, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback)
		{
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().getRoomUserList(roomId, userId);
				
			}
		};
	
		task.execute();
		return task;
	}	
	
	
	
	
	
	
	
	
	
	
	public static WenoteApiAsyncTask inviteUserToRoom(final String roomId, final String userNoList, final String email, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback)
		{
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().inviteUserToRoom(roomId, userNoList, email);
			}
		};
	
		task.execute();
		return task;
	}	
	
	
	
	
	
	
	
	/**
	 * Requests sign-up by email alone. Both failure overloads report an empty string instead of
	 * the throwable's message, and the result text is shown with ShowMessage after the callback.
	 */
	public static void inviteUser(String email, final WenoteCallbacks callback) {
		RequestParams rp = new RequestParams();
		rp.put("email", email);
		WenoteService.post("/api/invite.json", rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String body) {
				String msg = "";
				BasicResult response = GSON.fromJson(body, BasicResult.class);
				if (response.result == 0) {
					msg = "회원가입 신청이 완료되었습니다. 이메일을 확인해주세요.";
				} else if (response.result == -101) {
					msg = " 서비스 신청할 이메일을 입력해 주세요.";
				} else if (response.result == -102) {
					msg = "이미 가입된 유저입니다. 다른 친구를 초대해 주세요.";
				} else if (response.result == -112) {
					msg = "이메일 형식이 아닙니다. 다시 입력해 주세요.";
				} else {
					msg = response.msg;
				}
				if (callback != null) {
					if (response.result == 0) {
						callback.onSuccess(body);
					} else {
						callback.onError(msg);
					}
				}				
				Utils.ShowMessage(msg);
			}
	
			@Override
			public void onFailure(Throwable arg0) {
				Log.e(logTag, "OnFailure!", arg0);
				if (callback != null) {
					callback.onError("");
				}
			}
			
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				Log.d(logTag, "onFailure\n" + arg1);				
				if (callback != null) {
					callback.onError("");
				}
			}
		});
	}	
	
	
	/**
	 * Nothing is parsed here: the caller's handler gets the raw reply from pwd/update.json.
	 */
	public static void changePassword(String userNo, String curPassword, String newPassword, AsyncHttpResponseHandler callback ) {
		RequestParams rp = new RequestParams();
		rp.put("userno", userNo);
		rp.put("passwd", curPassword);
		rp.put("newpasswd", newPassword);
		
		WenoteService.postNew("pwd/update.json", rp, callback);
	}
	
	
	

	/**
	 * Returns false only for a non-null item whose enddate parses as a number below today's
	 * yyyyMMdd value. A null item or an unparsable enddate returns true.
	 */
	public static boolean checkEndDate(MyGroup item) {
		if (item != null) {
			Date now = new Date();
			SimpleDateFormat dataFormat = new SimpleDateFormat ( "yyyyMMdd");
			// yyyyMMdd read as an int sorts in calendar order, because year, month and day hold
			// fixed digit positions from most to least significant.
			int today = Integer.parseInt(dataFormat.format(now));
			
			try {
				if ( Integer.parseInt(item.enddate) < today) {
					// The group name fills the expiry message before false is returned.
					Utils.ShowMessage(String.format(Utils.getString(R.string.expired_and_can_not_be_used), item.groupnm));
					return false;
				}
			} catch (Exception e) {
				// A parse failure is printed and treated as not expired.
				e.printStackTrace();
			}	
		}
		return true;
	}
	
	
	
	
	
	
	
	
	
	public static WenoteApiAsyncTask getPermissions(WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().getPermissions();
			}
		};
	
		task.execute();
		return task;
	}
	
	
	public static WenoteApiAsyncTask getInvitedList(WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().getInviteList();
			}
		};
	
		task.execute();
		return task;
	}
	
	
	
	
	public static WenoteApiAsyncTask getMyOptions(final String groupNo, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().getMyOptions(groupNo);
			}
		};
	
		task.execute();
		return task;
	}	

	
	/**
	 * When getCategoryList is true, the category list on Utils.mApps is refreshed before the
	 * options are fetched, in the same task run.
	 */
	public static WenoteApiAsyncTask getMyOptions(final String groupNo, final boolean getCategoryList, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				WenoteService service = new WenoteService();
				if (getCategoryList) {
			
					
					Utils.mApps.categoryList = service.getCategoryList();								
				}					
				return service.getMyOptions(groupNo);
			}
		};
	
		task.execute();
		return task;
	}
	
	
	
	
	public static WenoteApiAsyncTask getInvitedCount(WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().getInvitedCount();
			}
		};
	
		task.execute();
		return task;
	}
	
	public static WenoteApiAsyncTask deleteInvitedMessage(final String inviteNoList, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().deleteInvitedMessage(inviteNoList);
			}
		};
	
		task.execute();
		return task;
	}
	
	
	
	
	
	/**
	 * Sign-up. Unlike sendMinutes, success passes the localized message to onSuccess instead of
	 * the raw body.
	 */
	public static void signup(String userId, String userNm, String passwd, final WenoteCallbacks callback) {
		RequestParams rp = new RequestParams();
		rp.put("userid", userId);
		rp.put("usernm", userNm);
		rp.put("passwd", passwd);
		WenoteService.postNew("signup.json", rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String body) {
				String msg = "";
				BasicResult response = GSON.fromJson(body, BasicResult.class);
				if (response.result == 0) {
					msg = Utils.getString(R.string.thanks_for_signup);
				} else if (response.result == -101) {
					msg = Utils.getString(R.string.error_invalid_parameters);
				} else if (response.result == -100) {
					msg = Utils.getString(R.string.error_database_problem);
				} else if (response.result == -103) {
					msg = Utils.getString(R.string.error_failed_to_send_confirm_email);
				} else {
					msg = response.msg;
				}
				
				if (callback != null) {
					if (response.result == 0) {
						callback.onSuccess(msg);
					} else {
						callback.onError(msg);
					}
				}				
			}
	
			@Override
			public void onFailure(Throwable arg0) {
				Log.e(logTag, "OnFailure!", arg0);
				if (callback != null) {
					callback.onError(arg0.getMessage());
				}
			}
			
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				Log.d(logTag, "onFailure\n" + arg1);
				if (callback != null) {
					callback.onError(arg0.getMessage());
				}
			}
		});		
	}	
	
	
	/**
	 * Checks whether an email can serve as a user id. The -112 case is split by the server's msg
	 * text, and every unrecognized code maps to the same not-available message.
	 */
	public static void verifyEmail(String email, final WenoteCallbacks callback) {
		RequestParams rp = new RequestParams();
		rp.put("userid", email);
		WenoteService.postNew("signup/check.json", rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String body) {
				String msg = "";
				BasicResult response = GSON.fromJson(body, BasicResult.class);
				if (response.result == 0) {
					msg = Utils.getString(R.string.verified_as_valid_email);
				} else if (response.result == -101) {
					msg = Utils.getString(R.string.alert_input_valid_email);
				} else if (response.result == -105) {
					msg = Utils.getString(R.string.alert_email_already_in_use);
				} else if (response.result == -112) {
					if (response.msg.equals("not email format")) {
						msg = Utils.getString(R.string.alert_input_valid_email);
					} else {
						msg = Utils.getString(R.string.alert_email_not_available_to_send);
					}					
				} else {
					msg = Utils.getString(R.string.alert_email_not_available_to_send);
				}
				
				if (callback != null) {
					if (response.result == 0) {
						callback.onSuccess(msg);
					} else {
						callback.onError(msg);
					}
				}				
				
			}
	
			@Override
			public void onFailure(Throwable arg0) {
				Log.e(logTag, "OnFailure!", arg0);
				if (callback != null) {
					callback.onError(Utils.getString(R.string.invalid_email_adddress));
				}	
			}
			
			// This overload reports error_code_8080 followed by "SSL", while the one-argument
			// overload reports invalid_email_adddress.
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				Log.d(logTag, "onFailure\n" + arg1);
				if (callback != null) {
					Log.e("Wenote", "verifyEmail() failed : " + arg0.getMessage());
					callback.onError(Utils.getString(R.string.error_code_8080) + "SSL");
				}				
			}
		});		
	}
	
	
	
	
	
	/**
	 * Set by checUpdate's task and read by update(Context). It stays false until a check reports a
	 * newer version.
	 */
	public static boolean update = false ;
	public static String newVersionName = "";
	
	
	/**
	 * Acts only when local update is enabled and an earlier checUpdate has set update. It then
	 * downloads from getLocalUpdateApkUrl with the stored newVersionName; otherwise it only logs
	 * the flag.
	 */
	public static void update(Context context) {
		
		if (Utils.mApps.useLocalUpdate()) {
			UpdateChecker checker = new UpdateChecker(context);
			
			Log.d(logTag, String.valueOf(update));
			
			if (update)
				checker.downloadAndInstall(Utils.mApps.getLocalUpdateApkUrl(), newVersionName);	
		}
	}
	
	
	/**
	 * Downloads and installs from the given URL without consulting update or useLocalUpdate.
	 */
	public static void update(Context context, String url, String newVersionName) {
		UpdateChecker checker = new UpdateChecker(context);
		
		checker.downloadAndInstall(url, newVersionName);	
	}
	
	
	
	
	/**
	 * Returns null when local update is disabled, and the callback is then never called, so
	 * callers must check for null. Otherwise the task compares version codes at getLocalUpdateUrl
	 * and stores the outcome in update and newVersionName for update(Context).
	 */
	public static WenoteApiAsyncTask checUpdate(final Context context, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = null;
		if (Utils.mApps.useLocalUpdate()) {
			task = new WenoteApiAsyncTask(callback) {
				@Override
				public WenoteService.BasicResultWrapper doTask() throws Throwable {
					UpdateChecker checker = new UpdateChecker(context);
					checker.checkForUpdateByVersionCode(Utils.mApps.getLocalUpdateUrl());
					
					newVersionName = checker.newVersionName;				
					update = checker.isUpdateAvailable();
				
					Log.d(logTag, String.valueOf(update));
					
					// The returned wrapper is empty; callers read update and newVersionName
					// instead.
					return new WenoteService.BasicResultWrapper();
					
				}
			};
		
			task.execute();
		}
		return task;
	}
	

	
	
	
	/**
	 * Local clock minus server clock, in milliseconds, set by syncTime. It is 0 until a sync
	 * finishes, so getNow returns plain local time before then.
	 */
	private static long timeDiffMillis = 0;
	public static long getDiffMilliseconds() {
	
		// Logged at error level on every call, including the calls made by getDiffSeconds and
		// getNow.
		Log.e(logTag, "diffMilliseconds -> " + timeDiffMillis);
		
		return timeDiffMillis;
	}		
	
	public static long getDiffSeconds() {
		// Integer division truncates toward zero: 10,999 ms gives 10 s and -1,500 ms gives -1 s.
		return getDiffMilliseconds()/1000;
	}	

	
	public static Date getNow() {
		
		Date now = new Date();
		// Subtracting the offset moves local time toward server time: local 1,005,000 ms with an
		// offset of 10,000 ms gives 995,000 ms.
		long ms = now.getTime() -  Wenote.getDiffMilliseconds();
		now.setTime(ms);
		
		return now;
	}

	
	public static void syncTime() {
		// Starts a sync with no callback; the offset changes once the task completes.
		syncTime(null);
	}
	
	public static WenoteApiAsyncTask syncTime(WenoteApiAsyncTask.Callback cb) {
		
		
		// Captured when syncTime is called, before the request runs, so any delay until the server
		// reads its clock is folded into the offset.
		final long requestTime = new Date().getTime();
		
		
		final WenoteApiAsyncTask task =  new WenoteApiAsyncTask(cb) {
			
			
			
			
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				
				
				WenoteService.GetServerTimeWrapper wrapper = new WenoteService().getServerTime();
				// The server timestamp is in seconds, and multiplying by 1000L keeps the product
				// in long. Example: requestTime 1,000,000 ms and timestamp 990 give 990,000 ms, so
				// the offset is 10,000 ms.
				long serverTimeMillis = wrapper.map.timestamp * 1000L;
				
				timeDiffMillis = requestTime - serverTimeMillis;	
				
				return wrapper;
			}
		};
		
		task.execute();
		
		return task;		
	}	
	
	
	

	/**
	 * Sends a password recovery mail. Success passes the localized message, not the body, to
	 * onSuccess.
	 */
	public static void findPassword(String email, final WenoteCallbacks callback) {
		RequestParams rp = new RequestParams();
		rp.put("email", email);
		WenoteService.postNew("passwd/send.json", rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String body) {
				String msg = "";
				BasicResult response = GSON.fromJson(body, BasicResult.class);
				if (response.result == 0) {
					msg = Utils.getString(R.string.sent_pw_recovery_email);		
				} else if (response.result == -100) {
					msg = Utils.getString(R.string.error_database_problem);
				} else if (response.result == -102) {
					msg = Utils.getString(R.string.not_member_email_address);
				} else if (response.result == -103) {
					msg = Utils.getString(R.string.error_failed_to_send_email);
				} else {
					msg = response.msg;
				}
				
				if (callback != null) {
					if (response.result == 0) {
						callback.onSuccess(msg);
					} else {
						callback.onError(msg);
					}
				}
			}
	
			@Override
			public void onFailure(Throwable arg0) {
				Log.e(logTag, "OnFailure!", arg0);
				if (callback != null) {
					callback.onError(arg0.getMessage());
				}
			}
			
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				Log.d(logTag, "onFailure\n" + arg1);
				
				if (callback != null) {
					callback.onError(arg0.getMessage());
				}
			}
		});		
	}
	
	/**
	 * True only when WenoteService.cookies exists and holds at least one entry.
	 */
	public static boolean existCookie() {
		return (WenoteService.cookies != null && WenoteService.cookies.size() > 0 );
	}
	
	
	/**
	 * Same reply handling as sendMinutes: once a message is chosen, the server's msg replaces it
	 * before the callback.
	 */
	public static void removeProfile(String userNo, final WenoteCallbacks callback) {
		RequestParams rp = new RequestParams();
		rp.put("userno", userNo);
		WenoteService.postNew("profile/remove.json", rp, new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String body) {
			String msg = "";
			BasicResult response = GSON.fromJson(body, BasicResult.class);
			if (response.result == 0) {
				msg = Utils.getString(R.string.removed_profile_pic);			
			} else if (response.result == -100) {
				msg = Utils.getString(R.string.error_database_problem);
			} else if (response.result == -101) {
				msg = Utils.getString(R.string.error_invalid_parameters);
			} else {
				msg = response.msg;
			}				
			
			msg = response.msg;
			if (callback != null) {
				if (response.result == 0) {
					callback.onSuccess(body);
				} else {
					if (response.result == -131) {
						callback.onError("");
					} else {
						callback.onError(msg);
					}

				}
			}				
		}

		@Override
		public void onFailure(Throwable arg0) {
			Log.e(logTag, "OnFailure!", arg0);
			if (callback != null) {
				callback.onError(arg0.getMessage());
			}
		}
		
		@Override
		public void onFailure(Throwable arg0, String arg1) {
			Log.d(logTag, "onFailure\n" + arg1);
			if (callback != null) {
				callback.onError(arg0.getMessage());
			}
		}
	});	
	} 
	
	
	
	public static void uploadProfile(String userNo, File file, final WenoteCallbacks callback) {
		RequestParams rp = new RequestParams();
		rp.put("userno", userNo);
		try {
			// If the file is missing, the exception is swallowed and the request still goes out
			// with userno alone.
			rp.put("file", file);
		} catch (FileNotFoundException e) {			
		}
		
		WenoteService.postNew("profile/update.json", rp, new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String body) {
			String msg = "";
			BasicResult response = GSON.fromJson(body, BasicResult.class);
			if (response.result == 0) {
				msg = Utils.getString(R.string.uploaded_profile_pic);			
			} else if (response.result == -100) {
				msg = Utils.getString(R.string.error_database_problem);
			} else if (response.result == -101) {
				msg = Utils.getString(R.string.error_invalid_parameters);
			} else if (response.result == -303) {
				msg = Utils.getString(R.string.error_not_supported_file_ext);
			} else if (response.result == -304) {
				msg = Utils.getString(R.string.error_exceeded_filesize_limit);
			} else if (response.result == -308) {
				msg = Utils.getString(R.string.error_too_small_image);
			} else {
				msg = response.msg;
			}			
			
			if (callback != null) {
				if (response.result == 0) {
					callback.onSuccess(body);
				} else {
					// Result -131 reports an empty error message, and other failures pass the
					// message picked above.
					if (response.result == -131) {
						callback.onError("");
					} else {
						callback.onError(msg);
					}					
				}
			}				
		}

		@Override
		public void onFailure(Throwable arg0) {
			Log.e(logTag, "OnFailure!", arg0);
			if (callback != null) {
				callback.onError(arg0.getMessage());
			}
		}
		
		@Override
		public void onFailure(Throwable arg0, String arg1) {
			Log.d(logTag, "onFailure\n" + arg1);
			if (callback != null) {
				callback.onError(arg0.getMessage());
			}
		}
	});
		
	}
	
	
	
	/**
	 * Asks whether a profile picture exists. As in removeProfile, the server's msg is what reaches
	 * onError.
	 */
	public static void checkProfile(String userNo, final WenoteCallbacks callback) {
		RequestParams rp = new RequestParams();
		rp.put("userno", userNo);
		
		WenoteService.postNew("profile/check.json", rp, new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String body) {
			String msg = "";
			BasicResult response = GSON.fromJson(body, BasicResult.class);
			if (response.result == 0) {
				msg = Utils.getString(R.string.error_no_profile_image);			
			} else if (response.result == -100) {
				msg = Utils.getString(R.string.error_database_problem);
			} else if (response.result == -101) {
				msg = Utils.getString(R.string.error_invalid_parameters);
			} else if (response.result == -102) {
				msg = Utils.getString(R.string.error_wrong_user_number);
			} else if (response.result == -105) {
				msg = Utils.getString(R.string.error_profile_already_exists);
			} else {
				msg = response.msg;
			}			
			
			msg = response.msg;
			
			if (callback != null) {
				if (response.result == 0) {
					
					callback.onSuccess(body);
				} else {
					if (response.result == -131) {
						callback.onError("");
					} else {
						callback.onError(msg);
					}						
				}
			}				
		}

		@Override
		public void onFailure(Throwable arg0) {
			Log.e(logTag, "OnFailure!", arg0);
			if (callback != null) {
				callback.onError(arg0.getMessage());
			}
		}
		
		@Override
		public void onFailure(Throwable arg0, String arg1) {
			Log.d(logTag, "onFailure\n" + arg1);
			if (callback != null) {
				callback.onError(arg0.getMessage());
			}
		}
	});
		
	}
	
	

	
	
	/**
	 * Fetches server info over the network; the no-argument getServerInfo reads the saved copy
	 * instead.
	 */
	public static WenoteApiAsyncTask getServerInfo(WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().getServerInfo();
			}
		};
		
		task.execute();
		
		return task;
	}
	
	/**
	 * Goes through GSON, so the yyyy-MM-dd date format also applies to what setServerInfo saves.
	 */
	public static final String toJson(Object obj){
  		return GSON.toJson(obj);
	}
	
	private static <V> V parseJson(String json, Class<V> type) {
		return GSON.fromJson(json, type);
	}

	
	/**
	 * The wrapper is saved as JSON in the "init" preferences only when map is non-null.
	 * Utils.mApps receives map whenever serverInfo is non-null, even when map is null.
	 */
	public static void setServerInfo(WenoteService.GetServerInfoWrapper serverInfo) {
		if ((serverInfo != null) && (serverInfo.map != null)) {
			Preference localPreferencedata = new Preference(Utils.mApps, "init", 0);
			String localObject = toJson(serverInfo);
			localPreferencedata.putPrefrenceData("serverInfo", localObject);
		}
		if (serverInfo != null)
			Utils.mApps.setServerInfo(serverInfo.map);
	}

	/**
	 * Reads back what setServerInfo saved. With nothing stored, the default "" parses to null, so
	 * callers get null before the first save.
	 */
	public static WenoteService.GetServerInfoWrapper getServerInfo() {
		Preference localPreferencedata = new Preference(Utils.mApps, "init", 0);
		String str =  localPreferencedata.getPrefrenceData("serverInfo", "");
		return parseJson(str, WenoteService.GetServerInfoWrapper.class);
	}

	
	
	public static WenoteApiAsyncTask updateUserName(final String userName, WenoteApiAsyncTask.Callback callback) {
		WenoteApiAsyncTask task = new WenoteApiAsyncTask(callback) {
			@Override
			public WenoteService.BasicResultWrapper doTask() throws Throwable {
				return new WenoteService().updateUserName(userName);
			}
		};
	
		task.execute();
		return task;
	}	
	
	
	
	
	
	
	
	/**
	 * Fetches a key for userNo. These billing handlers use loopj's status, headers and body
	 * callbacks and call callback without a null check, so callback must be non-null.
	 */
	public static void requestGetAuthInfo(final String userNo, final WenoteCallbacks callback) {
		logDebug("-requestGetAuthInfo method-");
		
		RequestParams rp = new RequestParams();
		rp.put("userno", userNo);		
		
		WenoteService.postNew("bill/pk/get.json", rp, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				logDebug("-requestGetAuthInfo onFailure()-");	
				logDebug("network error during 'requestGetAuthInfo' : " + error.getMessage() + "(" + statusCode +")");
				callback.onError(statusCode, "Please try again: " + error.getMessage() + "(" + statusCode +")");				
				super.onFailure(statusCode, headers, responseBody, error);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				logDebug("-requestGetAuthInfo onSuccess()-");
				// Decoded with the platform default charset, which is UTF-8 on Android.
				String responseBodyStr = new String(responseBody);
				// A success callback with a status other than 200, such as 204, sends that status
				// and the raw body to onError.
				if(statusCode == 200) {
					BasicResult parsedResponse = GSON.fromJson(responseBodyStr, BasicResult.class);
					int responseCode = parsedResponse.result;
					if (responseCode == 0) {
						String authKey = "";						
						try {
							// The body is parsed a second time with org.json because BasicResult
							// has no field for key.
							JSONObject authObj = new JSONObject(responseBodyStr);							
							authKey = authObj.getString("key");
							callback.setTag(authKey);
							
						} catch (JSONException e) {
							callback.onError(-900, "Parsing error [GAI0003]");	
						}
						callback.onSuccess(responseCode, "succeed");				
					} else if (responseCode == -101) {
						callback.onError(responseCode, "User number does not exists. [GAI0001]");
					} else if (responseCode == -1) {
						callback.onError(responseCode, "Error [GAI0002]");						
					} else {
						callback.onError(responseCode, "Unknown error [GAI0500]");
					}
				}else {
					callback.onError(statusCode, responseBodyStr);
				}	
				
				// Passed on to the parent handler after the caller has been notified.
				super.onSuccess(statusCode, headers, responseBody);
			}	
				
		});
	}
	
	
	/**
	 * Checks whether a group id is taken. Both 0 and -104 go to onSuccess, so callers must tell
	 * them apart by the code, and -401 and -402 share one policy message.
	 */
	public static void requestCheckExistenceOfGroup(final String groupId, final WenoteCallbacks callback) {
		logDebug("-requestCheckExistenceOfGroup method-");
		
		RequestParams rp = new RequestParams();
		rp.put("groupid", groupId);	
		
		WenoteService.postNew("bill/groupid/check.json", rp, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				logDebug("-requestCheckExistenceOfGroup onFailure()-");	
				logDebug("network error during 'requestCheckExistenceOfGroup' : " + error.getMessage() + "(" + statusCode +")");
				callback.onError(statusCode, "Please try again later. [CEG1000]");				
				super.onFailure(statusCode, headers, responseBody, error);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				logDebug("-requestCheckExistenceOfGroup onSuccess()-");
				String msg = "";
				String responseBodyStr = new String(responseBody);
				if(statusCode == 200) {
					BasicResult response = GSON.fromJson(responseBodyStr, BasicResult.class);
					int responseCode = response.result;
					if (responseCode == 0) {
						callback.onSuccess(response.result, "Succeed");					
					} else if (responseCode == -104) {
						callback.onSuccess(response.result, "The given group ID already exists. [CEG0001]");						
					} else if (responseCode == -401) {
						msg = Utils.getString(R.string.alert_write_group_id_by_policy);
						callback.onError(response.result, msg);				
					}else if (responseCode == -402) {
						msg = Utils.getString(R.string.alert_write_group_id_by_policy);
						callback.onError(response.result, msg);		
					}else if (responseCode == -101) {
						callback.onError(response.result, "Please try again later : [CEG0100]");			
					}else {
						callback.onError(response.result, "Unknown error : [CEG0500]");
					}
				} else {
					callback.onError(statusCode, responseBodyStr);
				}
				super.onSuccess(statusCode, headers, responseBody);
			}		
		});
	}
	
	
	/**
	 * The caller builds params. On result 0 the token from the body is stored on the callback, and
	 * success is reported only for a non-empty token; an empty token yields onError with -901.
	 */
	public static void requestWillPayForItem(RequestParams params, final WenoteCallbacks callback) {
		logDebug("-requestWillPayForItem method-");
		WenoteService.postNew("bill/log/add.json", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				logDebug("-requestWillPayForItem onFailure()-");	
				logDebug("network error during 'requestWillPayForItem' : " + error.getMessage() + "(" + statusCode +")");
				callback.onError(statusCode, "Please try again later. [WPI1000]");				
				super.onFailure(statusCode, headers, responseBody, error);
			}
			

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				logDebug("-requestWillPayForItem onSuccess()-");			
				String responseBodyStr = new String(responseBody);
				if(statusCode == 200) {
					BasicResult response = GSON.fromJson(responseBodyStr, BasicResult.class);
					int responseCode = response.result;
					if (responseCode == 0) {
						String token = "";

						try {
							JSONObject authObj = new JSONObject(responseBodyStr);
							token = authObj.getString("token");
						} catch (JSONException e) {

							logDebug(e.toString());
							callback.onError(-900, "Please try again later. [WPI0200]");	
						}	
						if (!callback.setTag(1, token)) callback.addTag(token); // slot 1 holds this request's token
						if (token != null && token.length() > 0) {
							callback.onSuccess(response.result, "Pre-purchase step finishes successfully.");	
						}else {
							callback.onError(-901, "Please try again later. [WPI0200]");
						}
						
					}else if (responseCode == -101) {
						callback.onError(response.result, "Please try again later. [WPI0001]");						
					}else if (responseCode == -100){
						callback.onError(response.result, "Please try again later. [WPI0002]");	
					}
				}else {
					callback.onError(statusCode, responseBodyStr);
				}
				super.onSuccess(statusCode, headers, responseBody);
				
			}
		});
	}
	
	
	/**
	 * Confirms a purchase at bill/add.json. The signature field comes from
	 * purchase.getSignature(), so purchase must be non-null, and password is sent as an empty
	 * value.
	 */
	public static void requestConfirmPurchase(String token, String bizType, String receiptData, String signature, String platform, Purchase purchase,  final WenoteCallbacks callback) {
		logDebug("-requestConfirmPurchase method-");
		
		RequestParams params = new RequestParams();		
		params.put("token", token);
		params.put("biztype", bizType);		
		params.put("receiptdata", receiptData);		
		params.put("password", "");		
		params.put("platform", platform);	
		params.put("signature", purchase.getSignature());	
		
		WenoteService.postNew("bill/add.json", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				logDebug("-requestConfirmPurchase onFailure()-");	
				logDebug("network error during 'requestConfirmPurchase' : " + error.getMessage() + "(" + statusCode +")");
				callback.onError(statusCode, "Please try again later. [CEG1000]");				
				super.onFailure(statusCode, headers, responseBody, error);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				logDebug("-requestConfirmPurchase onSuccess()-");
				String responseBodyStr = new String(responseBody);
				if(statusCode == 200) {
					BasicResult response = GSON.fromJson(responseBodyStr, BasicResult.class);
					int responseCode = response.result;
					if (responseCode == 0) {
						callback.onSuccess(response.result, "Purchase confirmed.");		
					} else if (responseCode == -100) {
						callback.onError(response.result, "Please try again later [CPI0001]");
					} else if (responseCode == -101) {
						callback.onError(response.result, "Please try again later [CPI0002]");						
					} else if (responseCode == -203) {
						// -203 goes through onSuccess with its message, so callers must check the
						// code.
						callback.onSuccess(response.result, "Please try again later [CPI0003]");
					} else if (responseCode == 21002) {
						// 21002 is the one positive code handled here; it goes to onError.
						callback.onError(response.result, "Please try again later : [CPI0004]");	
					} else if (responseCode == -506) {
						callback.onError(response.result, "Invalid access : [CPI0005]");	
					} else if (responseCode == -504) {
						callback.onError(response.result, "Invalid access : [CPI0006]");	
					} else {
						callback.onError(response.result, "Unknown error : [CPI0500]");
						// For unknown codes the full body is logged as well, when debugEnabled is
						// on.
						logDebug("Error :  responseCode=" + responseCode + ", body=" + responseBodyStr);
					} 
				} else {
					callback.onError(statusCode, responseBodyStr);
				}
				super.onSuccess(statusCode, headers, responseBody);
			}		
		});
	}
	
	
	/**
	 * Writes at debug level only when debugEnabled is true; logLevel is not consulted.
	 */
	private static void logDebug(String log) {
		if(debugEnabled) {
			Log.d(logTag, log);
		}
	}

}
