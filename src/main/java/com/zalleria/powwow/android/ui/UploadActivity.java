/*
 * Stages the files in the shared file list as a new meeting room or note, then hands off to the
 * viewer. After the content area is measured, background tasks run in a fixed order: cloud files
 * are downloaded, files whose type is not 2 are converted, and then the upload chain and the local
 * copy start together. For meetings, the upload chain registers each file with the server one at a
 * time and then creates the room. A handler message then records the task, and the viewer opens
 * once both that message and the copy result have arrived, tracked by two flags on the main
 * thread. Notes skip room creation and uploads and are saved and opened when the copy finishes,
 * while progress reaches the circular bar through bus events and handler messages.
 */
package com.zalleria.powwow.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalleria.android.wenote.client.DropboxDownloadFileSync;
import com.zalleria.android.wenote.client.WenoteApiAsyncTask;
import com.zalleria.android.wenote.client.WenoteService;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.WenoteConverter;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.events.ProgressChangedEvent;
import com.zalleria.powwow.android.models.DataTask;
import com.zalleria.powwow.android.poll.HoloCircularProgressBar;
import com.zalleria.powwow.android.provider.DataManager;
import com.zalleria.powwow.android.util.FileHash;
import com.zalleria.powwow.android.util.ImageProviderForMuPdf;
import com.zalleria.powwow.android.util.ProgressListener;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.powwow.android.util.WenoteFileSystem;
import com.zalleria.powwow.android.util.WenoteUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * 전체 프로세스를 감시하는 컴포넌트 
 * 
 * 1. 회의 생성 프로세스. 다중 파일 관리  
 *   1.1 파일 변환
 *   1.2 파일 내부 저장 (폴더구성 필요)
 *   1.3 파일 업로드 
 *   1.4 변환 이력 저장   
 * 
 * 로딩 후 즉시 프로세스 진행 
 */
public class UploadActivity extends BaseActivity implements RoomManager.RoomManagerCallbacks {
	/**
	 * Read back through getType; an intent without a "type" extra yields 0, so the meeting flow is
	 * the default.
	 */
	public static int TYPE_MEETING = 0;
	public static int TYPE_NOTE    = 1;
	
	/**
	 * Application object cast from mApp in onCreate; holds the file list, conference settings and
	 * task map this screen reads and writes.
	 */
	GlobalApps app;
	/**
	 * Index of the next file for uploadNextFile; it is incremented before the server call, so
	 * callbacks find the file being processed at fileIndex - 1.
	 */
	int fileIndex = 0;
	String pendingText = "";
	/**
	 * Server file numbers joined with "|" as each file is added, e.g. "12|34".
	 */
	String fileNos = "";
	/**
	 * Member ids joined with "|" when the upload chain reaches its end; appended to and never
	 * reset.
	 */
	String memberIds = "";
	/* canvas */
	LinearLayout rootView = null;
	/**
	 * Both flags are written only on the main thread, by message 300 and by the copy task's
	 * onPostExecute, so whichever arrives second sees the other's flag.
	 */
	private boolean roomCreated = false;
	private boolean filesCopied = false;
	TextView statusText;
	// 로딩 원형 Progress
	private HoloCircularProgressBar progressBar;
	// 로딩 Progress % 표시
	private TextView progressText;
	// Task 생성 시간
	private long startTime;
	private int activityType;
	private String currentFileName = "";
	/**
	 * One id per screen instance, passed to every file registration, upload, room creation,
	 * conversion and the stored task.
	 */
	private String uploadId = UUID.randomUUID().toString();
	private Point rootViewSize = null;
	/**
	 * Last file-registration or upload request started; exit cancels it.
	 */
	private WenoteApiAsyncTask currentTask = null;
	

	// 300: room created, 500: show current file name
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// The Handler is created with the activity, so messages from the network callback
			// (300) and the background tasks (500) update views on the main thread.
			switch (msg.what) {
			case 500:
				// currentFileName is written by the background tasks just before they send 500.
				statusText.setText(currentFileName);
				break;
			case 300: {
				String room_name = app.conferenceName;
				String file_names = "";
				
				// Example: files "a.pdf" and "b.pptx" give "a.pdf|b.pptx".
				for (int i = 0; i < app.fileList.size(); i++) {
					if (i > 0) {
						file_names += "|";
					}
					file_names += app.fileList.get(i).name;
				}
				
				Date date = new Date(startTime);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				String dateText = dateFormat.format(date);
				String member_name = null;
					
				if(app.isLogin){ 
					member_name = app.getUserName();
				} else {
					member_name = Utils.getString(R.string.no_name);
				}
				
				
				String roomId = app.roomid;
				int conf_secret = 1;
				// conf_secret for the stored DataTask follows conferenceSecret: "0" gives 0, any
				// other value gives 1.
				if ( Utils.mApps.conferenceSecret.equals("0")) {	// 공개회의
					conf_secret = 0;
				} else {										// 비공개 회의
					conf_secret = 1;
				}
				// The record is keyed by startTime, which openViewer later uses as the selected
				// task index.
				DataManager.insertTask(startTime, room_name, member_name, file_names, dateText, 3L, 1, 1, roomId, false, Utils.mApps.myOptions.chat_option, Utils.mApps.myOptions.direct_code_option, Utils.mApps.getGroupNo());
				Utils.mApps.putTask(startTime, new DataTask(startTime, room_name, member_name, 0, file_names, dateText, 3L, uploadId, "", 0, Utils.mApps.myOptions.chat_option, Utils.mApps.myOptions.direct_code_option, conf_secret, Utils.mApps.getGroupNo()));
				
				// task_secret is then set from the password instead: an empty password gives 0,
				// any other gives 1, regardless of conferenceSecret.
				if ( app.conferencePass.length()==0) { // 공개 회의
					app.getTask(startTime).task_secret = 0;	
				} else {							   // 비공개 회의
					app.getTask(startTime).task_secret = 1;
				}
				
				statusText.setText(R.string.now_connecting);
				// Set once the task exists, so a copy that finishes afterwards opens the viewer
				// itself, and one whose result was queued ahead of this message waits for it.
				roomCreated = true;
				if (filesCopied) {
					openViewer();
				}
			}
				break;
			}
		}
	};
	
	private void uploadNextFile() {
		// Note screens stop here, so for notes only the copy task runs and no room is created.
		if( !isTypeMeeting() || app == null ) {
			return;
		}
		
		// After the last file the room is created with the member ids; join entries "u1" and "u2"
		// give "u1|u2".
		if ( fileIndex>=app.fileList.size() ) {
			for (int i = 0; i < app.joinlists.size(); i++) {
				if (i > 0) {
					memberIds += "|"; 
				}
				memberIds += app.joinlists.get(i).mId;
			}
			createRoom(uploadId, app.conferenceName, app.conferencePass, app.conferenceSecret, memberIds, Utils.mApps.myOptions.chat_option, Utils.mApps.myOptions.direct_code_option);
			return;
		}
		FileInfoN fileInfo = app.fileList.get(fileIndex);

		ImageProviderForMuPdf.getInstance(Utils.mApps).loadImage(null, fileInfo.absoluteFile, null);
		statusText.setText(fileInfo.name);
		
		// Incremented before the request, so a callback that calls uploadNextFile again moves to
		// the following file.
		fileIndex++;
		// No per-file bar is passed, so the callback's null check skips it and only the circular
		// bar is filled.
		createRoomFile(uploadId, fileInfo.absoluteFile, fileInfo.fileHash, (ProgressBar)null);
	}
	
	private void createRoomFile(final String id, final String filePath, final String fileHash, final ProgressBar progress) {
		currentTask = Wenote.createRoomFile(id, filePath, fileHash, progress, new WenoteApiAsyncTask.Callback() {
			@Override
			public void onResponse(WenoteService.BasicResultWrapper result) {
				// A null result stops the chain with a message; neither the room nor the remaining
				// files are sent.
				if( result != null ) {
					WenoteService.UploadFileWrapper wrapper = (WenoteService.UploadFileWrapper)result;
					if( progress != null )
						progress.setProgress(100);
					progressBar.setProgress(((float) 100 / 100));
					// A file number of 0 means the server has no file with this hash, so the file
					// itself is uploaded and that upload's callback continues the chain.
					if( wrapper.map.fileno == 0 ) {
						// file not on the server yet, upload it
						uploadFile(id, filePath, fileHash, progressBar);
					} else {
						// file added to room
						if( fileNos.length() > 0) {
							fileNos += "|";
						}
						fileNos += wrapper.map.fileno;
						// fileIndex was already advanced, so fileIndex - 1 is the file just
						// registered.
						Utils.mApps.fileList.get(fileIndex-1).fileNo = wrapper.map.fileno;
						uploadNextFile();
					}
				} else {
					Utils.ShowMessage(app, R.string.error_room_create_fail);
				}
			}
		});
	}
	
	
	private void createRoom(String id, String name, String password, String secret, String memberIds, String chatOption, String directCodeOption) {
		Wenote.createRoom(id, name, password, secret, memberIds, chatOption, directCodeOption, "0", "", new WenoteApiAsyncTask.Callback() {
			@Override
			public void onResponse(WenoteService.BasicResultWrapper result) {
				if( result != null ) {
					WenoteService.RoomSvrInfoWrapper wrapper = (WenoteService.RoomSvrInfoWrapper)result;
					app.roomid = wrapper.map.roomid;
					// The port arrives as a string and is parsed to int before being stored with
					// the address and protocol.
					Utils.mApps.setRoomServerInfo(wrapper.map.svrip, Integer.parseInt(wrapper.map.portno), wrapper.map.protocol);
					// Recording the task happens in the handler, which also decides whether the
					// viewer can open yet.
					messageHandler.sendEmptyMessage(300);
					Utils.mApps.sendEventHitForAnalytics("Top Menu View", "미팅/강의 개설-미팅/강의 개설 request", "방 개설 횟수");
				} else {
					Utils.ShowMessage(app, R.string.error_room_create_fail);
				}
			}
		});
	}
	
	private void uploadFile(final String id, final String filePath, final String fileHash, final HoloCircularProgressBar progressBar) {
		currentTask = Wenote.uploadFile(id, filePath, fileHash, progressBar, new WenoteApiAsyncTask.Callback() {
			@Override
			public void onResponse(WenoteService.BasicResultWrapper result) {
				if( result != null ) {
					WenoteService.UploadFileWrapper wrapper = (WenoteService.UploadFileWrapper)result;
					progressBar.setProgress(((float) 100 / 100));
					if( fileNos.length() > 0) {
						fileNos += "|";
					}
					fileNos += wrapper.map.fileno;
					Utils.mApps.fileList.get(fileIndex-1).fileNo = wrapper.map.fileno;
					uploadNextFile();
				} else {
					Utils.ShowMessage(app, R.string.error_room_create_fail);
				}
			}
		});
	}

	private void openViewer() {
		// startTime keys the task saved by message 300; a zero value falls back to the cancel
		// prompt.
		Utils.mApps.selectTaskIdx = startTime;
		if (Utils.mApps.selectTaskIdx == 0) {
			onBackPressed();
			return;
		}
		
		Utils.mApps.initVal(true);
		// open viewer
		Intent intent = new Intent(UploadActivity.this, ViewerActivity.class);
		// The viewer gets the task key, the viewer-mode flag and the file list, which now carries
		// the server file numbers.
		ViewerActivity.setArguments(intent, Utils.mApps.selectTaskIdx, Utils.mApps.isViwerMode, Utils.mApps.fileList);
		Utils.mApps.isRequreRefresh = true;
		startActivity(intent);
		// Finishing removes this screen from the back stack, so leaving the viewer does not return
		// here.
		finish();
	}
	private boolean needsConversion() {
		boolean needsConversion = false;
		// True as soon as any file's type differs from 2, so one such file sends the list through
		// ConvertTask, which itself skips type-2 files.
		for( int i = 0; i < app.fileList.size(); i++ ) {
			if( Utils.mApps.fileList.get(i).fileType != 2) {
				needsConversion = true;
				break;
			}
		}

		return needsConversion;
	}
	
	private boolean hasDropboxFiles() {
		boolean hasDropboxFiles = false;
		// Any cloud-stored file makes the download task run first.
		for( int i = 0; i < app.fileList.size(); i++ ) {
			if( app.fileList.get(i).getStoreType() == FileInfoN.STORE_TYPE_CLOUD_DROPBOX) {
				hasDropboxFiles = true;
				break;
			}
		}

		return hasDropboxFiles;
	}

	/**
	 * Puts the index under "SelectTopMenu"; nothing in this screen reads it.
	 */
	public static void setSelectTopMenu(Intent target, int index) {
		target.putExtra("SelectTopMenu", index);
	}

	// >>>>>>>> lifecycle interface
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		// dimAmount 0.3 takes effect with FLAG_DIM_BEHIND, dimming what lies behind this window.
		params.dimAmount = 0.3f;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// requestWindowFeature has to come before setContentView, as it does here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.downpage);
		// 로딩 시작시간
		startTime = System.currentTimeMillis();
		// startTime, set just above, names the local folder HOME_PATH/startTime and keys the
		// stored task.
		app = (GlobalApps) mApp;
		rootView = (LinearLayout) findViewById(R.id.rootView);
		statusText = (TextView) findViewById(R.id.txt_filename);
		progressBar = (HoloCircularProgressBar) findViewById(R.id.circleProgressBar);
		progressBar.setProgressBackgroundColor(0x88FFFFFF);
		progressBar.setProgressColor(0xFF00B446);
		progressBar.setProgress(0.3f);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		progressText = (TextView) findViewById(R.id.txtProgress);
		
		// With no file list the screen closes before the bus registration, and no task starts.
		if( app.fileList == null ) {
			finish();
		} else {
			activityType = getType(getIntent());
			WenoteUtils.post(new Runnable() {

				@Override
				public void run() {
				    Rect r = new Rect();
				    Window w = getWindow();
					//r will be populated with the coordinates of your view that area still visible.
					w.getDecorView().getWindowVisibleDisplayFrame(r);
					
					View parent = w.findViewById(android.R.id.content);
					// Size of the content view from its edges, e.g. left 0 and right 1080 give
					// width 1080; stored in the global rootViewSize.
					rootViewSize = new Point((parent.getRight() - parent.getLeft()), (parent.getBottom() - parent.getTop())); 
					Utils.mApps.rootViewSize = rootViewSize;
					
					// Order is downloads, conversion, then upload and copy; each earlier task
					// starts the later stages from its onPostExecute.
					if( hasDropboxFiles() ) {
						new DropboxDownloadTask().execute("");
					} else if( needsConversion() ) {
						new ConvertTask().execute("");
					} else {
						fileIndex = 0;
						// Upload chain and copy task run at the same time; for meetings the viewer
						// waits for both.
						uploadNextFile();
						new CopyFilesTask().execute("");
					}
				}
				
			});
			// Receives the ProgressChangedEvent posted by the conversion and download listeners.
			EventBus.getDefault().register(this);

		}
		
		
	}

	@Override
	public void clickBtn(View v) {
		v.getId();
	}

	@Override
	public void CloseDlg(Dialog dialog, int keycode, long rdata1, long rdata2) {
		// Only an rdata1 value of 9999 leads to the cancel prompt; other values are ignored.
		if (rdata1 == 9999) {
			onBackPressed();
		}

	}

	@Override
	public void onDestroy() {
		Log.d("onDestroy", "UploadActivity");
		
		// Drawables under rootView are released before the activity goes away.
		Utils.unbindDrawables(findViewById(R.id.rootView));
		System.gc();
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onBackPressed() {
		// Back never leaves directly; it asks for confirmation, and only the positive button calls
		// exit.
		confirmExit( Utils.getString(R.string.confirm_cancel_room_open));
	}
	
	public void exit() {
		if( currentTask != null ) {
			currentTask.cancel(true);
		}
		
		// Calls the superclass because this class's onBackPressed only shows the prompt.
		super.onBackPressed();
	}

	public void confirmExit(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Cancelable, so dismissing it acts like the negative button and the process keeps
		// running.
		builder.setMessage(message).setCancelable(true)
				.setTitle(R.string.ok)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Utils.mApps.sendEventHitForAnalytics("Top Menu View","미팅/강의 개설-취소 버튼 클릭", "방을 개설하지 않고 닫기");	
								exit();
							}
						})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		builder.show();
	}

	
	/****************************************************************************
	 * File
	 ***************************************************************************/
	public int IsFileExist(File fp) {
		// Returns the length cast to int for a regular file and 0 otherwise, so an empty file also
		// returns 0.
		int ret = 0;
		do {
			if (fp.isFile()) {
				ret = (int) fp.length();
			}
		} while (false);
		return ret;
	}

	
	public void onEventMainThread(ProgressChangedEvent event) {

		// Values above 100 are dropped; the bar gets (progress + 1) / 100, so 49 shows as 0.5
		// while the text shows "49".
		if( event.progress <= 100 ) {
			progressBar.setProgress( (float)(event.progress + 1)/ 100);
			progressText.setText("" + event.progress);
		}
		
	}
	
	/****************************************************************************
	 * Copy thread
	 ***************************************************************************/
	private class CopyFilesTask extends AsyncTask<String, Integer, Boolean> {
		
		private String errorMessage = "";
	    @Override
	    protected void onPreExecute() {
	    }

		@Override
		protected Boolean doInBackground(String... paramss) {
			return copyFiles(paramss);
		}
		
	    protected Boolean copyFiles(String... paramss) {
			// Files are copied into HOME_PATH/<startTime>/ under their display names; ConvertTask
			// and DropboxDownloadTask create the same folder, and mkdir leaves an existing one as
			// it is.
			String targetPath = app.HOME_PATH + "/" + startTime + "/";
			File targetDir = new File(targetPath);
			targetDir.mkdir();

			try {
				for (int i = 0;i < app.fileList.size(); i++) {
					FileInfoN f = app.fileList.get(i);
					currentFileName = f.name;
					messageHandler.sendEmptyMessage(500);
					// Progress stages: 0 at start, 10 before the copy, 30 after it, 40 after
					// hashing, 60 after file system registration, 100 done.
					publishProgress( new Integer[] {0});
					String name = f.name;
					String dstfname = targetPath + name;
					
					publishProgress( new Integer[] {10});
					Utils.copyFileCh(app.fileList.get(i).absoluteFile, dstfname);
					publishProgress( new Integer[] {30});
					File file = new File(dstfname);
					// The copy's hash goes to the global lastFileHash and is read back through app
					// into the file's hashValue.
					Utils.mApps.lastFileHash = FileHash.getHashHexString(file);
					f.hashValue = app.lastFileHash;
					publishProgress( new Integer[] {40});
					WenoteFileSystem.putFile(file);
					publishProgress( new Integer[] {60});
					
					publishProgress( new Integer[] {100});

					
				}

			} catch (Exception e) {
				e.printStackTrace();
				errorMessage = e.getMessage();
				return false;
			}
				
			return true;
	    }

	    protected void onCopyProgress(Integer... values) {
	    	// Before the room exists, copy progress is not shown; after it, value v sets the bar
	    	// to (v + 1) / 100, so 100 gives 1.01.
	    	if( roomCreated ) {
				progressBar.setProgress(((float) (values[0] + 1) / 100));
	    	}
	    }
	    
	    protected void onCopyResult(Boolean result) {
	    	if( result ) {
				filesCopied = true;
				// Notes save and open without a room, other non-meeting types open at once, and
				// meetings open here only if message 300 already ran.
				if( isTypeNote() ) {
					Utils.mApps.sendEventHitForAnalytics("Top Menu View", "노트 개설", "노트 개설 횟수");
					saveNoteAndOpen();
				} else if( roomCreated || !isTypeMeeting() ) {
					openViewer();
				} else {
					// files copied, wait for room creation before opening the viewer
				}
	    	} 
	    	else {
				// On failure filesCopied stays false, so message 300 does not open the viewer
				// either.
				Utils.ShowMessage(errorMessage);
			}
	    }
	    
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	    	onCopyProgress(values);
	    }
	    
	    @Override
	    protected void onPostExecute(Boolean result) {
	    	onCopyResult(result);
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	if( roomCreated )
	    		progressBar.setProgress(0);
	    }
	}


	/****************************************************************************
	 * Convert thread
	 ***************************************************************************/
	private class ConvertTask extends AsyncTask<String, Integer, com.zalleria.powwow.android.models.Result> {
		/**
		 * The conversion listener reports cancellation only when this is 2.
		 */
		public int state = 0;

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected com.zalleria.powwow.android.models.Result doInBackground(String... paramss) {
			return convertFiles(paramss);
		}
		
	    protected com.zalleria.powwow.android.models.Result convertFiles(String... paramss) {
			com.zalleria.powwow.android.models.Result result = new com.zalleria.powwow.android.models.Result(0, "");
			String target =  Utils.mApps.getConvDownloadServer();
			target += Utils.mApps.getConvServer() + "/xlation/convert_pdf";
			String hashserver = Utils.mApps.getConvServer() + "/xlation/check_hash_existance";
			File patternDir = new File(app.HOME_PATH + "/" + startTime);
			patternDir.mkdir(); // create files folder for this pattern
			for (int i = 0;i < app.fileList.size(); i++) {
				FileInfoN f = app.fileList.get(i);

				if( f.fileType == 2 ) {
					// ignore pdf files
					continue;
				}
				
				// A new converter per file, working under startTime, with a progress listener that
				// forwards updates to the bus.
				WenoteConverter converter = new WenoteConverter(startTime, new ProgressListener() {
					private long lastUpdate;
					
					@Override
					public boolean isCancelled() {
						return ConvertTask.this.state == 2;
					}

					@Override
					public void onUpdate(long progress) {
						long currentTime = System.currentTimeMillis();
						// Posts on the first call, when more than 500 ms have passed, or at 99 and
						// above so the end is shown; calls at 0, 200 and 600 ms post at 0 and 600.
						if( lastUpdate == 0L || lastUpdate < currentTime - 500L || progress >= 99L  )
						{
							lastUpdate = currentTime;
							EventBus.getDefault().post(
									new ProgressChangedEvent(0, progress));
						}
					}
				});
				
				currentFileName = f.name;
				messageHandler.sendEmptyMessage(500);
				// On success the entry is updated by replaceExtension with the PDF's hash; on
				// failure the loop stops with an error and later files are left unconverted.
				if (converter.convertFileToPdf(UploadActivity.this, f.absoluteFile, uploadId)) {
					converter.replaceExtension(f, converter.mHashOfPdf);
				} else {
					result = new com.zalleria.powwow.android.models.Result(-1, R.string.error_occurred_while_converting_the_document);
					break;
				}
			}
			
			if( result == null )
				result = new com.zalleria.powwow.android.models.Result(0, "");
			return result;
	    }
	    
	    protected void onConvertResult(com.zalleria.powwow.android.models.Result result) {
	    	if( result.isSuccess() ) {
				// 1 fills the bar completely, matching the "100" text.
				progressBar.setProgress(1);
				progressText.setText("100");
				fileIndex = 0;
				uploadNextFile();
				new CopyFilesTask().execute("");
	    	} else {
	    		Utils.ShowMessage(Utils.mApps, result.getErrorMsg());
	    		// A failed conversion closes the screen without creating a room.
	    		UploadActivity.this.finish();
	    	}
	    }
	    
	    @Override
	    protected void onPostExecute(com.zalleria.powwow.android.models.Result result) {
	    	onConvertResult(result);
	    }
	    
	    @Override
	    protected void onCancelled() {
		   progressBar.setProgress(0);
	    }
	}
	
	private class DropboxDownloadTask extends AsyncTask<String, Void, com.zalleria.powwow.android.models.Result> {

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected com.zalleria.powwow.android.models.Result doInBackground(String... paramss) {
			return downloadFiles(paramss);
		}
		    
	    protected com.zalleria.powwow.android.models.Result downloadFiles(String... paramss) {
			com.zalleria.powwow.android.models.Result result = new com.zalleria.powwow.android.models.Result(0, "");
			String target =  Utils.mApps.getConvDownloadServer();
			target += Utils.mApps.getConvServer() + "/xlation/convert_pdf";
			String hashserver = Utils.mApps.getConvServer() + "/xlation/check_hash_existance";
			File patternDir = new File(app.HOME_PATH + "/" + startTime);
			patternDir.mkdir(); // create files folder for this pattern
			DropboxDownloadFileSync downloadSync = new DropboxDownloadFileSync(Utils.mApps);
			for (int i = 0;i < app.fileList.size(); i++) {
				FileInfoN f = app.fileList.get(i);

				if( !f.isStoreTypeDropbox() ) {
					// only dropbox files are downloaded
					continue;
				}
				
				currentFileName = f.getName();
				messageHandler.sendEmptyMessage(500);
				boolean downloaded = downloadSync.download(f.getAbsolutePath(), new com.dropbox.client2.ProgressListener() {
					private long lastUpdate;

					@Override
					public void onProgress(long transferred, long total) {
						// Percentage of bytes transferred, e.g. 512 of 2048 gives 25.
						long progress = ((int) (((float) transferred / total) * 100));
						long currentTime = System.currentTimeMillis();
						if( lastUpdate == 0L || lastUpdate < currentTime - 500L || progress >= 99L  )
						{
							lastUpdate = currentTime;
							EventBus.getDefault().post(
									new ProgressChangedEvent(0, progress));
						}
					}
				});
				if( downloaded ) {
					File file = downloadSync.getFile();
					Date lastModified = new Date(file.lastModified());

					// The entry now points to the downloaded local file with its date and size, so
					// later stages treat it like a device file.
					f.absoluteFile = file.getAbsolutePath();
					f.setFormatedDateTime(lastModified);
					f.setLength(file.length());
				} else {
					// Failed downloads are dropped from the list; i-- keeps the entry that shifted
					// into slot i from being skipped.
					app.fileList.remove(i);
					i--;
				}
			}
			
			// Failed downloads do not change the result; the one created at the start is returned.
			return result;
	    }
	    
	    protected void onDownloadResult(com.zalleria.powwow.android.models.Result result) {
	    	if( result.isSuccess() ) {
				progressBar.setProgress(1);
				progressText.setText("100");
				fileIndex = 0;
				// After downloading, the same choice as onCreate: conversion if needed, otherwise
				// upload and copy.
				if( needsConversion() ) {
					new ConvertTask().execute("");
				} else {
					fileIndex = 0;
					uploadNextFile();
					new CopyFilesTask().execute("");
				}
	    	} else {
	    		Utils.ShowMessage(Utils.mApps, result.getErrorMsg());
	    		UploadActivity.this.finish();
	    	}
	    }
	    
	    @Override
	    protected void onPostExecute(com.zalleria.powwow.android.models.Result result) {
	    	onDownloadResult(result);
	    }
	    
	    @Override
	    protected void onCancelled() {
		   progressBar.setProgress(0);
	    }
	}
	
	public static int getType(Intent target) {
		// Missing extra gives 0, which equals TYPE_MEETING.
		return target.getIntExtra("type", 0);
	}
	
	public static void setType(Intent target, int index) {
		target.putExtra("type", index);
	}
	
	public boolean isTypeMeeting() {
		return activityType == TYPE_MEETING;
	}
	
	public boolean isTypeNote() {
		return activityType == TYPE_NOTE;
	}

	@Override
	public void onResponseRoomInfo() { }

	@Override
	public void onResponseRoomInfoByConnectCode() {	}
	
	private void saveNoteAndOpen() {
		String room_name = Utils.mApps.conferenceName;
		String roomId = "";
		String file_names = "";
		
		// File names are joined with "|" as in message 300.
		for (int i = 0; i < Utils.mApps.fileList.size(); i++) {
			if (i > 0) {
				file_names += "|";
			}
			file_names += Utils.mApps.fileList.get(i).name;
		}
		
		Date date = new Date(startTime);
		SimpleDateFormat df = Utils.createSimpleDateFormat();
		String dateText = df.format(date);
		String member_name = null;
		if(Utils.mApps.isLogin){ 
			member_name = Utils.mApps.getUserName();
		} else {
			member_name = Utils.getString(R.string.no_name);
		}
		
		// Stored with an empty room id, since notes create no server room.
		DataManager.insertTask(startTime, room_name, member_name, file_names, dateText, 101L, 2, 0, roomId, true, "1", "1", "0");
		
		Utils.mApps.selectTaskIdx = startTime;
		Utils.mApps.isRequreRefresh = true;
		Utils.mApps.initVal(false);
		
		// This activity is passed as the RoomManager callback target; its two callback methods are
		// empty here.
		RoomManager roomManager = new RoomManager(this, this, Utils.mApps.tasklist);
		roomManager.GoPDFViewer(false);
		finish();
	}
}
