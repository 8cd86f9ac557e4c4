package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.InputType;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.MuPDFPageAdapter;
import com.zalleria.android.wenote.client.model.PacketData;
import com.zalleria.android.wenote.client.model.RoomUser;
import com.zalleria.powwow.android.DEFINE;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.models.DataTask;
import com.zalleria.powwow.android.models.RoomFileList;
import com.zalleria.powwow.android.pdf.PDFManager;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.powwow.android.util.player.PlayList;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Document viewer. Started directly it shows one local PDF (viewer mode); as the base of
 * ViewerActivity it reads the task, builds the document manager, the document view and the bars,
 * connects the room of an online task and dispatches the room and playback messages that arrive
 * on messageHandler. Subclasses fill in the bars through the init*Bar hooks.
 */
public class FileViewerActivity extends SherlockFragmentActivity {

	private static final String ARG_TASK_IDX = "FileViewerActivity.taskIdx";
	private static final String ARG_VIEWER_MODE = "FileViewerActivity.isViwerMode";
	private static final String ARG_FILE_LIST = "FileViewerActivity.fileList";

	/**
	 * The menu bars hide after this long without use.
	 */
	private static final long MENU_BAR_SHOW_TIME = 5000;

	/**
	 * True from onCreate until the viewer is destroyed.
	 */
	public static boolean isRunning = false;

	private static FileViewerActivity lastInstance = null;

	protected PDFReaderView mDocView;
	protected PDFManager mDocManager;
	protected DataTask mDataTask;
	protected MuPDFCore core;
	protected int maxpage = 0;

	protected FrameLayout mLayout;
	protected View mMainView;
	protected View mTopBar;
	protected View mBottomBar;
	protected View mBottomMenuBar;
	protected View mDrawingMenuBarContainer;
	protected View mNaviMenuBar;
	protected ImageButton naviMenuButtonPrevPage;
	protected ImageButton naviMenuButtonNextPage;
	protected View mQuickBar;
	protected View mRecordingBar;
	protected View mVoiceBar;
	protected View mBtnToggleQuickBar;
	protected View mLayShowHideActionBar;
	protected SeekBar mPageSlider;
	protected int mPageSliderRes = 10;
	protected View mLayoutPageThumnail;
	protected ImageView mImgPageThumbnail;
	protected TextView current_page;
	protected boolean avPageSlider = true;
	protected boolean avPageNaviBar = true;

	protected String mSelectedFile = "";
	protected String mFileName = null;
	protected int restorePage = 0;
	protected long selectTaskIdx;
	protected String mRoomId = "";
	protected String mGroupNo = "0";
	protected boolean isMYCreate = false;
	protected boolean isViwerMode = false;

	protected LinkedHashMap<Long, File> pdffilelist = new LinkedHashMap<Long, File>();
	protected RoomFileList mFileList = new RoomFileList();
	protected FileSelectPresenter mFileSelectPresenter = null;

	protected Timer checkTimer = null;
	protected TimerTask checkTimerTask = null;

	protected Handler messageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			onViewerMessage(msg);
		}
	};

	private long lastShowMenubarTime = 0;
	private int actionBarLayoutVisibility = -1;
	private AlertDialog passwordDialog = null;

	private final Runnable hidePageSliderRunnable = new Runnable() {
		@Override
		public void run() {
			if (mPageSlider != null && !mPageSlider.isPressed())
				mPageSlider.setVisibility(View.GONE);
		}
	};

	/**
	 * Puts what the viewer needs to start into the intent: the task to show, whether it is plain
	 * viewer mode (a local file, Utils.mApps.selectedFile) and the task's files (may be null or
	 * empty: the task's own files are used then).
	 */
	public static void setArguments(Intent intent, long taskIdx, boolean isViwerMode, ArrayList<FileInfoN> fileList) {
		intent.putExtra(ARG_TASK_IDX, taskIdx);
		intent.putExtra(ARG_VIEWER_MODE, isViwerMode);
		if (fileList != null)
			intent.putExtra(ARG_FILE_LIST, new ArrayList<FileInfoN>(fileList));
	}

	public static FileViewerActivity getLastInstance() {
		return lastInstance;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lastInstance = this;
		isRunning = true;

		Intent intent = getIntent();
		selectTaskIdx = intent.getLongExtra(ARG_TASK_IDX, Utils.mApps.selectTaskIdx);
		isViwerMode = intent.getBooleanExtra(ARG_VIEWER_MODE, Utils.mApps.isViwerMode);
		ArrayList<FileInfoN> files = (ArrayList<FileInfoN>) intent.getSerializableExtra(ARG_FILE_LIST);
		mSelectedFile = Utils.mApps.selectedFile;

		mDataTask = Utils.mApps.tasklist.get(selectTaskIdx);
		if (isViwerMode && (mDataTask == null || !mDataTask.isFile())) {
			// A file opened from storage or another app: a plain type 9 task for it alone.
			File file = new File(mSelectedFile);
			mDataTask = new DataTask(selectTaskIdx, file.getName(), "", 9, mSelectedFile, "", 0, "", "", 0, "1", "0", 0, "0");
		}
		if (mDataTask == null) {
			Utils.ShowMessage(R.string.alert_deleted_or_invalid);
			isRunning = false;
			finish();
			return;
		}

		isMYCreate = Utils.mApps.isMYCreate;
		mRoomId = mDataTask.getRoomId();
		if (mRoomId == null || mRoomId.equals(""))
			mRoomId = Utils.mApps.roomid;
		mGroupNo = mDataTask.groupno;

		if (files == null || files.isEmpty())
			files = taskFiles();
		mFileList.setFileList(new ArrayList<FileInfoN>(files));
		for (int i = 0; i < mFileList.size(); i++) {
			pdffilelist.put((long) i, new File(mFileList.getByIndex(i).absoluteFile));
		}

		if (savedInstanceState != null) {
			Utils.mApps.setFileNo(savedInstanceState.getInt("fileno", Utils.mApps.getFileNo()));
			restorePage = savedInstanceState.getInt("currentpage", 0);
		} else if (isViwerMode) {
			restorePage = getPreferences(Context.MODE_PRIVATE).getInt("page" + new File(mSelectedFile).getName(), 0);
		}

		String serverIp = mDataTask.svrIp != null && !mDataTask.svrIp.equals("") ? mDataTask.svrIp : Utils.mApps.getRoomServerAddr();
		int serverPort = mDataTask.portNo != 0 ? mDataTask.portNo : Utils.mApps.getRoomServerPort();
		mDocManager = new PDFManager(mDataTask, Utils.mApps.isAuthority, isMYCreate, selectTaskIdx, mFileList,
				serverIp, serverPort, mRoomId, Utils.mApps.getRoomServerProtocol());

		initViewer();

		// Only a live room (a conference now, or a recording played together) has a room socket.
		if (!isFinishing() && !isViwerMode && mDataTask.isTypeOnline()) {
			Utils.mApps.packetlist.clear();
			mDocManager.connect(messageHandler);
		}
	}

	/**
	 * The files of a task that has no list of its own: task_file names the files ("a.pdf|b.pdf")
	 * in the task folder; in viewer mode it is the selected file.
	 */
	private ArrayList<FileInfoN> taskFiles() {
		ArrayList<FileInfoN> files = new ArrayList<FileInfoN>();
		String[] names;
		if (isViwerMode)
			names = new String[] { mSelectedFile };
		else
			names = mDataTask.task_file == null ? new String[0] : mDataTask.task_file.split("\\|");
		for (String name : names) {
			if (name.equals(""))
				continue;
			File file = name.contains("/") ? new File(name) : new File(mDataTask.getPath(), name);
			files.add(new FileInfoN(Utils.getFileType(file.getName()), file.getName(), file.length(),
					file.getAbsolutePath(), new Date(file.lastModified())));
		}
		return files;
	}

	/**
	 * Builds the screen. Here: the plain viewer for the selected file.
	 */
	protected void initViewer() {
		core = openFile(new File(mSelectedFile).getAbsolutePath());
		if (core == null) {
			ShowMessage(R.string.alert_deleted_or_invalid);
			exit();
			return;
		}
		if (!needsPassword())
			maxpage = core.countPages();
		mLayout = new FrameLayout(this);
		newDocView();
		mDocView.setDocManager(mDocManager);
		mDocManager.setDocView(mDocView);
		initMainView();
		mLayout.addView(mDocView);
		mLayout.addView(mMainView);
		setContentView(mLayout);
		if (needsPassword()) {
			mDocView.currentpage = restorePage;
			requestPassword(true);
		} else {
			mDocView.setAdapter(new MuPDFPageAdapter(this, this, core, mDocManager));
			if (restorePage > 0)
				mDocView.setDisplayedViewIndex(restorePage);
			ChangePage(mDocView.getDisplayedViewIndex());
		}
		initCheckTimer();
		updateTimeLastShowMenubar();
	}

	// ---- messages from the room socket and the play list ----

	/**
	 * The mic messages carry the speaker's user number in obj. CLEAR_ALLPAGE is sent when
	 * playback starts.
	 */
	protected void onViewerMessage(Message msg) {
		switch (msg.what) {
		case DEFINE.MESSAGE_LOOP:
			parseRoomPackets();
			break;
		case DEFINE.MESSAGE_ROOM_SERVER_ONCONNECT:
			if (mDocManager != null) {
				mDocManager.sendInfoRequest();
				mDocManager.sendSetMyStatus(isOffline() ? 1 : 0);
				resumeVoice();
			}
			break;
		case DEFINE.MESSAGE_ROOM_SERVER_NEWUSER:
			onJoinUser(String.valueOf(msg.obj));
			break;
		case DEFINE.MESSAGE_ROOM_SERVER_LEAVEUSER:
			onLeaveUser(String.valueOf(msg.obj));
			break;
		case DEFINE.MESSAGE_ROOM_MIC_ON:
		case DEFINE.MESSAGE_ROOM_MIC_OFF:
			if (mDocManager != null) {
				// The room names the speaker by user number; the voice state works with user ids.
				String userNo = String.valueOf(msg.obj);
				RoomUser user = mDocManager.currentRoomUsers.get(userNo);
				String userId = user != null ? user.userid : userNo;
				if (msg.what == DEFINE.MESSAGE_ROOM_MIC_ON)
					onOtherUserSpeaking(userId);
				else
					onOtherUserQuiet(userId);
			}
			break;
		case DEFINE.PLAYTIME_LOOP:
			syncSliderProgress();
			break;
		case DEFINE.RECORD_LOOP:
			parsePlayListPackets();
			break;
		case DEFINE.CLEAR_ALLPAGE:
			if (mDocView != null)
				mDocView.invalidateAll();
			break;
		default:
			break;
		}
	}

	/**
	 * Applies the queued room packets in order. A packet the view cannot take yet stays at the
	 * head and is offered again shortly.
	 */
	private void parseRoomPackets() {
		if (mDocView == null)
			return;
		Vector<PacketData> packets = Utils.mApps.packetlist;
		while (!packets.isEmpty()) {
			PacketData packet = packets.get(0);
			if (!mDocView.ParsePacket(packet, null, 0)) {
				Handler handler = messageHandler;
				if (handler != null) {
					handler.removeMessages(DEFINE.MESSAGE_LOOP);
					handler.sendEmptyMessageDelayed(DEFINE.MESSAGE_LOOP, 100);
				}
				return;
			}
			if (!packets.isEmpty() && packets.get(0) == packet)
				packets.remove(0);
		}
	}

	/**
	 * Replays every recorded packet whose time has come.
	 */
	private void parsePlayListPackets() {
		PlayList playList = mDocManager != null ? mDocManager.getPlayList() : null;
		if (playList == null || mDocView == null)
			return;
		PacketData packet = playList.getPacket();
		while (packet != null && mDocView.ParsePacket(packet, null, 1)) {
			playList.RemoveOnePacket();
			packet = playList.getPacket();
		}
	}

	public void onJoinUser(String user_id) {
	}

	public void onLeaveUser(String user_id) {
	}

	protected void onOtherUserSpeaking(String id) {
	}

	protected void onOtherUserQuiet(String id) {
	}

	protected void resumeVoice() {
	}

	protected void syncSliderProgress() {
	}

	// ---- document ----

	protected MuPDFCore openFile(String path) {
		mFileName = new File(path).getName();
		try {
			return new MuPDFCore(this, path);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Opens the room file fileNo (0 is the first file) in place of the open one.
	 */
	protected void openFile(int fileNo) {
		if (mFileList.size() == 0)
			return;
		FileInfoN info = mFileList.get(fileNo);
		if (info == null)
			return;
		MuPDFCore newCore = openFile(info.absoluteFile);
		if (newCore == null) {
			ShowMessage(R.string.alert_deleted_or_invalid);
			return;
		}
		MuPDFCore oldCore = core;
		core = newCore;
		maxpage = core.countPages();
		Utils.mApps.setCurrentPDFName(info.name);
		if (oldCore != null) {
			if (mDocView != null)
				mDocView.clearAll();
			oldCore.onDestroy();
		}
		updatePageNumView(mDocView != null ? mDocView.currentpage : 0);
	}

	protected MuPDFCore getPdfCore() {
		return core;
	}

	protected void loadFile(boolean resetPage, boolean forceLoad) {
		if (mDocView == null || core == null)
			return;
		if (resetPage)
			mDocView.currentpage = 0;
		mDocView.setAdapter(new MuPDFPageAdapter(this, this, core, mDocManager));
		mDocView.setDisplayedViewIndex(mDocView.currentpage);
		mDocView.refresh(false);
	}

	protected boolean needsPassword() {
		return core != null && core.needsPassword();
	}

	/**
	 * Asks for the document's password. Returns whether the document is open now; while the
	 * dialog is up it is not, and the document loads once the right password is given.
	 */
	protected boolean requestPassword(final boolean firstTry) {
		if (core == null)
			return false;
		if (!core.needsPassword())
			return true;
		clearAlert();
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.password)
				.setView(input)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (core != null && core.authenticatePassword(input.getText().toString())) {
							maxpage = core.countPages();
							loadFile(false, true);
							if (mDocView != null)
								ChangePage(mDocView.getDisplayedViewIndex());
						} else {
							requestPassword(false);
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		if (!firstTry)
			builder.setMessage(R.string.error_invalid_parameters);
		passwordDialog = builder.show();
		return false;
	}

	protected void clearAlert() {
		if (passwordDialog != null) {
			passwordDialog.dismiss();
			passwordDialog = null;
		}
	}

	protected boolean isOffline() {
		return false;
	}

	/**
	 * Recording can start for a "record now" task while the recorder is stopped.
	 */
	protected boolean canRecord() {
		return !isViwerMode && !Utils.mApps.isGuestLogin && mDataTask.isTypeRecordNow()
				&& mDocManager.getActionRecorder().isStoped();
	}

	/**
	 * Called whenever the shown page changes. The writer of a live room tells the others.
	 */
	protected void ChangePage(int page) {
		if (mDocView == null)
			return;
		mDocView.currentpage = page;
		updatePageNumView(page);
		setPageSlider(page);
		changePrevNextButtonState();
		if (mDocManager.isAuthority() && !isOffline())
			mDocManager.sendChageCurrentPage(page + 1);
	}

	// ---- views ----

	protected void newDocView() {
		mDocView = new PDFReaderView(this, mDataTask) {
			@Override
			protected void onTapMainDocArea() {
				toggleMenuBar();
			}

			@Override
			protected void onMoveToChild(int i) {
				super.onMoveToChild(i);
				ChangePage(i);
			}
		};
	}

	/**
	 * The layer over the document (viewer_main_view): the quick bar, page number and slider, the
	 * recording, voice and chat bars. The bars are handed to the init*Bar hooks. The action bar
	 * shows and hides with mLayShowHideActionBar.
	 */
	protected void initMainView() {
		initOptions();
		mMainView = getLayoutInflater().inflate(R.layout.viewer_main_view, null);
		mLayShowHideActionBar = mMainView.findViewById(R.id.layShowHideActionBar);
		mBtnToggleQuickBar = mMainView.findViewById(R.id.btnToggleQuickBar);
		mPageSlider = (SeekBar) mMainView.findViewById(R.id.pageSlider);
		current_page = (TextView) mMainView.findViewById(R.id.current_page);
		mRecordingBar = mMainView.findViewById(R.id.recordingBar);
		mVoiceBar = mMainView.findViewById(R.id.voiceBar);
		View chatBar = mMainView.findViewById(R.id.chatBar);
		View quickBar = mMainView.findViewById(R.id.quickBar);

		mBtnToggleQuickBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenuBar();
			}
		});
		mMainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				syncActionBar();
			}
		});

		initQuickBar(quickBar);
		if (mQuickBar == null) {
			// Nothing uses the quick bar here.
			quickBar.setVisibility(View.GONE);
			mBtnToggleQuickBar.setVisibility(View.GONE);
		}
		initRecordingBar(mRecordingBar);
		initVoiceBar(mVoiceBar);
		initChatBar(chatBar);

		setPageSlider();
		syncActionBar();
	}

	/**
	 * Shows or hides the action bar when mLayShowHideActionBar was shown or hidden since the last
	 * call.
	 */
	private void syncActionBar() {
		if (mLayShowHideActionBar == null)
			return;
		int visibility = mLayShowHideActionBar.getVisibility();
		if (visibility == actionBarLayoutVisibility)
			return;
		actionBarLayoutVisibility = visibility;
		if (visibility == View.VISIBLE)
			showTopBar();
		else
			hideTopBar();
	}

	protected void initQuickBar(View quickBar) {
	}

	protected void initRecordingBar(View view) {
	}

	protected void initVoiceBar(View v) {
	}

	protected void initChatBar(View v) {
	}

	/**
	 * Sets the per-task choices (which bars are available) before the bars are built.
	 */
	protected void initOptions() {
	}

	protected void showExtraButtons() {
	}

	/**
	 * The slider moves through the pages, mPageSliderRes steps a page.
	 */
	protected void setPageSlider() {
		mPageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				updateTimeLastShowMenubar();
				hidePageSliderDelayed();
				hideThumbnailView();
				mDocView.setDisplayedViewIndex((seekBar.getProgress() + mPageSliderRes / 2) / mPageSliderRes);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				updateTimeLastShowMenubar();
				hidePageSliderDelayed();
				showThumbnailView();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateTimeLastShowMenubar();
				int pageno = (progress + mPageSliderRes / 2) / mPageSliderRes;
				updatePageNumView(pageno);
				onUpdateThubmnail(pageno);
			}
		});
	}

	protected void setPageSlider(int progress) {
		if (mPageSlider == null)
			return;
		mPageSlider.setMax(Math.max(maxpage - 1, 0) * mPageSliderRes);
		mPageSlider.setProgress(mPageSliderRes * progress);
	}

	void refreshBarVisibility() {
		if (mDocView != null)
			setPageSlider(mDocView.getDisplayedViewIndex());
	}

	protected void updatePageNumView(int index) {
		if (current_page == null)
			return;
		int count = core != null ? core.countPages() : maxpage;
		current_page.setText(String.format("%d / %d", index + 1, count));
	}

	protected void changePrevNextButtonState() {
		if (mDocView == null)
			return;
		if (naviMenuButtonPrevPage != null)
			naviMenuButtonPrevPage.setEnabled(mDocView.currentpage > 0);
		if (naviMenuButtonNextPage != null)
			naviMenuButtonNextPage.setEnabled(mDocView.currentpage < maxpage - 1);
	}

	protected void showThumbnailView() {
		if (mLayoutPageThumnail != null)
			mLayoutPageThumnail.setVisibility(View.VISIBLE);
	}

	protected void hideThumbnailView() {
		if (mLayoutPageThumnail != null)
			mLayoutPageThumnail.setVisibility(View.GONE);
	}

	/**
	 * Draws a small picture of page into the thumbnail view.
	 */
	protected void onUpdateThubmnail(int page) {
		if (core == null || mImgPageThumbnail == null || page < 0 || page >= core.countPages())
			return;
		PointF size = core.getPageSize(page);
		int w = (int) (120 * getResources().getDisplayMetrics().density);
		int h = size.x > 0 ? (int) (w * size.y / size.x) : w;
		Bitmap bitmap = core.drawPage(page, w, h, 0, 0, w, h);
		if (bitmap != null)
			mImgPageThumbnail.setImageBitmap(bitmap);
	}

	protected void changeBottomBar(View view, int visibility) {
		if (view != null)
			view.setVisibility(visibility);
	}

	protected void setButtonEnabledState(ImageButton button, boolean enabled, int resId) {
		if (button != null)
			Utils.setImageButtonEnabled(this, enabled, button, resId);
	}

	protected void setLinksEnabled(boolean enabled) {
		if (mDocView != null)
			mDocView.setLinksEnabled(enabled);
	}

	// ---- menu bars ----

	protected void updateTimeLastShowMenubar() {
		lastShowMenubarTime = System.currentTimeMillis();
	}

	protected boolean avTopBar() {
		return true;
	}

	protected boolean isShowingTopBar() {
		if (Utils.mApps.useNewUI()) {
			ActionBar actionBar = getSupportActionBar();
			return actionBar != null && actionBar.isShowing();
		}
		return mTopBar != null && mTopBar.isShown();
	}

	protected void showTopBar() {
		updateTimeLastShowMenubar();
		if (Utils.mApps.useNewUI()) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
				actionBar.show();
		} else if (mTopBar != null) {
			mTopBar.setVisibility(View.VISIBLE);
		}
	}

	private void hideTopBar() {
		if (Utils.mApps.useNewUI()) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
				actionBar.hide();
		} else if (mTopBar != null) {
			mTopBar.setVisibility(View.GONE);
		}
	}

	protected boolean isShowingBottomBar() {
		return (mRecordingBar != null && mRecordingBar.isShown())
				|| (mBottomMenuBar != null && mBottomMenuBar.isShown());
	}

	/**
	 * A tap on the document shows or hides the menu bars.
	 */
	protected void toggleMenuBar() {
		updateTimeLastShowMenubar();
		if (mLayShowHideActionBar != null) {
			mLayShowHideActionBar.setVisibility(isShowingTopBar() ? View.GONE : View.VISIBLE);
			syncActionBar();
		}
		togglePageSlider();
	}

	/**
	 * False while a popup over the document needs the bars to stay.
	 */
	protected boolean avHideMenuBar() {
		return true;
	}

	protected boolean avTogglePageSlider() {
		return true;
	}

	protected void togglePageSlider() {
		togglePageSlider(false);
	}

	/**
	 * byUser: asked for with the slider button, so it is not limited by avTogglePageSlider.
	 */
	protected void togglePageSlider(boolean byUser) {
		if (!avPageSlider || mPageSlider == null)
			return;
		if (!byUser && !avTogglePageSlider())
			return;
		if (mPageSlider.getVisibility() == View.VISIBLE) {
			mPageSlider.setVisibility(View.GONE);
			hideThumbnailView();
		} else {
			showPageSlider();
		}
	}

	protected void showPageSlider() {
		if (!avPageSlider || mPageSlider == null)
			return;
		mPageSlider.setVisibility(View.VISIBLE);
		hidePageSliderDelayed();
	}

	protected void hidePageSliderDelayed() {
		Handler handler = messageHandler;
		if (handler != null) {
			handler.removeCallbacks(hidePageSliderRunnable);
			handler.postDelayed(hidePageSliderRunnable, MENU_BAR_SHOW_TIME);
		}
	}

	protected void hidePageNavi() {
		if (mNaviMenuBar != null)
			mNaviMenuBar.setVisibility(View.GONE);
	}

	protected void showVoiceBar() {
		if (mVoiceBar != null)
			mVoiceBar.setVisibility(View.VISIBLE);
	}

	protected void toggleVoiceBar() {
		if (mVoiceBar == null)
			return;
		if (mVoiceBar.getVisibility() == View.VISIBLE)
			mVoiceBar.setVisibility(View.GONE);
		else
			showVoiceBar();
	}

	/**
	 * Shows or hides the room's file list next to anchor.
	 */
	protected void showFileList(View anchor) {
		updateTimeLastShowMenubar();
		if (mFileSelectPresenter == null)
			return;
		if (mFileSelectPresenter.isShown())
			mFileSelectPresenter.hide();
		else
			mFileSelectPresenter.show(anchor != null ? anchor : mLayout);
	}

	public boolean isShowingKeybord(View view) {
		if (view == null)
			return false;
		return view.getRootView().getHeight() - view.getHeight() > 300;
	}

	public void showInputMethod(Activity activity, EditText editText) {
		((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * android:onClick target of the recording bar's buttons.
	 */
	public void clickBtn(View view) {
	}

	// ---- periodic check ----

	protected void initCheckTimer() {
		if (checkTimer != null)
			return;
		checkTimer = new Timer();
		checkTimerTask = new TimerTask() {
			@Override
			public void run() {
				Handler handler = messageHandler;
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!isFinishing() && messageHandler != null)
								onCheck();
						}
					});
				}
			}
		};
		checkTimer.schedule(checkTimerTask, 1000, 1000);
	}

	/**
	 * Runs every second. Here: the plain viewer's bars hide after a while without use.
	 */
	protected void onCheck() {
		if (mQuickBar == null && avHideMenuBar() && isShowingTopBar() && mLayShowHideActionBar != null
				&& System.currentTimeMillis() - lastShowMenubarTime > MENU_BAR_SHOW_TIME) {
			mLayShowHideActionBar.setVisibility(View.GONE);
			syncActionBar();
		}
	}

	// ---- helpers ----

	protected void ShowMessage(int resId) {
		Utils.ShowMessage(resId);
	}

	protected void ShowMessage(String msg) {
		Utils.ShowMessage(msg);
	}

	protected void HideWait(boolean isError) {
		Utils.HideWait();
	}

	protected void postTask(Runnable task) {
		Handler handler = messageHandler;
		if (handler != null)
			handler.post(task);
	}

	protected void postDelayedTask(Runnable task, long delayMillis) {
		Handler handler = messageHandler;
		if (handler != null)
			handler.postDelayed(task, delayMillis);
	}

	protected void vibrateDevice(long milliseconds) {
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null)
			vibrator.vibrate(milliseconds);
	}

	protected void leaveRoom() {
		if (mDocManager != null)
			mDocManager.disConnect();
	}

	protected void exit() {
		finish();
	}

	/**
	 * Closes the wait dialog and leaves; the list the user returns to reloads.
	 */
	protected void hideWaitAndRefresh() {
		Utils.HideWait();
		Utils.mApps.isRequreRefresh = true;
		exit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isViwerMode && mFileName != null && mDocView != null) {
			SharedPreferences.Editor edit = getPreferences(Context.MODE_PRIVATE).edit();
			edit.putInt("page" + mFileName, mDocView.getDisplayedViewIndex());
			edit.commit();
		}
	}

	/**
	 * Releases what the viewer holds; runs from onDestroy.
	 */
	public void destroy() {
		isRunning = false;
		if (checkTimerTask != null) {
			checkTimerTask.cancel();
			checkTimerTask = null;
		}
		if (checkTimer != null) {
			checkTimer.cancel();
			checkTimer = null;
		}
		clearAlert();
		if (mDocManager != null)
			mDocManager.destory();
		if (messageHandler != null)
			messageHandler.removeCallbacksAndMessages(null);
		if (mDocView != null) {
			mDocView.SavePage();
			mDocView.destroy();
			mDocView = null;
		}
		if (core != null) {
			core.onDestroy();
			core = null;
		}
	}

	@Override
	protected void onDestroy() {
		if (mDataTask != null)
			destroy();
		if (lastInstance == this)
			lastInstance = null;
		super.onDestroy();
	}
}
