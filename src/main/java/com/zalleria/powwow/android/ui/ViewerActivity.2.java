package com.zalleria.powwow.android.ui;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.actionbarsherlock.view.MenuItem;
import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.MuPDFPageAdapter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zalleria.android.wenote.client.WenoteApiAsyncTask;
import com.zalleria.android.wenote.client.WenoteService;
import com.zalleria.android.wenote.client.model.RoomUser;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.UploadCategory;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.WenoteCallbacks;
import com.zalleria.powwow.android.adapters.RoomUserListAdapter;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.poll.PollMakeDialog;
import com.zalleria.powwow.android.ui.widget.MarqueeTextView;
import com.zalleria.powwow.android.ui.widget.PopoverView;
import com.zalleria.powwow.android.util.ActionRecorder;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.powwow.android.util.player.PlayList;
import com.zalleria.powwow.android.voice.VoiceCommunicationManager;
import com.zalleria.powwow.android.voice.VoiceStream;
import java.util.List;
import java.util.TimerTask;

public class ViewerActivity extends FileViewerActivity
		implements RoomUserListAdapter.Callbacks, DialogResultListener,
				PDFReaderView.EventsListener, RoomInfoDialogFragment.RoomInfoDialogListener, UserListFragment.Callbacks,
				VoiceStream.MicrophoneInputListener {
	private ImageView pageImageView;
	private ProgressDialog downloadDialog;
	private ImageButton leftMenuButton = null;
	private ImageButton pagePrevButton = null;
	private ImageButton cameraButton = null;
	private ImageButton btnRecord = null;
	private ImageButton eraseButton = null;
	private ImageButton pauseButton = null;
	private ImageButton addMaterButton = null;

	private MarqueeTextView marqueeTitleView = null;
	private CountDownTimer countDownTimer = null;
	private PlayList playList = null;

	private TimerTask timerTask = null;
	private UploadCategory uploadCategory = null;
	private String uploadTitle = "";
	private String pendingSubject = "";
	private boolean uploadRecFlag = false;
	@SuppressWarnings("deprecation")
	private PhoneStateListener phoneStateListener = null;
	private View auxiliaryView = null;
	private SlidingMenu fileSlidingMenu = null;
	private SlidingMenu slidingMenu = null;
	private View secondaryView = null;
	private RecordingPresenter recordingPresenter=null;
	private ChatPresenter chatPresenter=null;
	boolean isPendingSnapshot = false;
	boolean pendingExitAsMaster = false;
	boolean isSyncFlag = false;
	boolean autoReplayEnabled = false;
	boolean isLoadingFlag = false;
	boolean confActive = false;
	private boolean isAudioStopped = false;
	private boolean bottomExtraShown = false;
	boolean fileOpened = false;
	// microphone level values
	double micGain = 2500.0 / Math.pow(10.0, 4.5);
	double micRms = 0.0;
	double micRmsSmoothed = 0.0;
	double micAlpha = 0.8;
	boolean micMonitoring = false;
	String micLevelText = "";

	/**
	 * Ends the session in a fixed order. An active recording is stopped first, then the page is
	 * saved, peers are notified, and the viewer closes. Returns at once when no task is loaded.
	 */
	private void endSession(boolean isMaster) {
		if(mDataTask==null)
		{
			return;
		}
		// For a recording-type task, all page ink is erased without an undo entry, and the exit
		// goes on in this same call.
		if(mDataTask.isRecording()){
			mDocView.EraseAllPage(false);
		}
		else if(actionRecorder!=null&&recordingPresenter!=null&& (actionRecorder.isRecording()||actionRecorder.isPaused()))
		{
			timeText.setText(recordingPresenter.getTimeText());
			isSyncFlag = true;
			pendingExitAsMaster = isMaster;
			recordingPresenter.stopRecording(selectTaskIdx,false,mDataTask.task_title);
			return;
		}
		if(this.mDocView!=null){
			this.mDocView.SavePage();
		}
		// Shared stroke lists are cleared before leaving, so the next document starts with no
		// strokes.
		Utils.mApps.linelists.clear();
		// Peers are told only in a live conference or a record-together room, and only while
		// connected. Master-done is sent only when this user created the room and is leaving as
		// master.
		if((mDataTask.isConfNow()||mDataTask.isTypeRecordNowTogether())
				&&mDocManager.isConnect()){
			if(isMYCreate&&isMaster){
				this.mDocManager.sendMasterDone();
			}
			else{
				this.mDocManager.sendDone();
			}
			leaveRoom();
		}
		if(!mDataTask.isConfNow()&&!mDataTask.isTypeRecordNowTogether()){
			exitViewer();
		}
		else{
			// Only the room creator leaving as master deletes the room. Other members of a secure
			// room also delete the local files and hash files of that room.
			Utils.ShowWait(this, R.string.now_shutting_down);
			if(isMYCreate&&isMaster)
				deleteRoomAndExit(mRoomId);
			else{
				if(this.mDataTask.isSecure()&&!isMYCreate){
					Utils.deleteDir(this.mDataTask.getPath());
					Utils.deleteDir(this.mDataTask.getHashPath());
				}
				hideWaitAndRefresh();
			}
		}

	}

	/**
	 * Sets the refresh flag before the delete call so the list reloads after exit. The delete
	 * response is not inspected, and the minutes step runs either way.
	 */
	private void deleteRoomAndExit(String roomId)
	{
		if (Utils.mApps != null)
			Utils.mApps.isRequreRefresh = true;
		Wenote.deleteRoom(roomId, new WenoteApiAsyncTask.Callback() {
			@Override
			public void onResponse(WenoteService.BasicResultWrapper wrapper) {
				sendMinutesThenExit();
			}
		});
	}

	/**
	 * Minutes are sent only when a file was opened. Success and error both end in
	 * hideWaitAndRefresh, so the wait dialog always closes.
	 */
	private void sendMinutesThenExit()
	{
		if (!fileOpened)
		{
			hideWaitAndRefresh();
		}
		else
			Wenote.sendMinutes(mRoomId, new WenoteCallbacks() {
				@Override
				public void onSuccess(final String msg) {
					hideWaitAndRefresh();
				}

				@Override
				public void onError(final String msg) {
					hideWaitAndRefresh();
				}
			});
	}

	@Override
	public void onBackPressed() {
		// A visible download dialog is closed without using up the press, and the checks below
		// still run.
		if (downloadDialog != null && downloadDialog.isShowing()) {
			downloadDialog.hide();
			downloadDialog = null;
		}
		// Open side menus and the chat panel close one step at a time, so only a press with none
		// of them open reaches an exit prompt.
		if(slidingMenu!=null&&slidingMenu.isMenuShowing()){
			slidingMenu.showContent();
		}
		else if(fileSlidingMenu!=null && fileSlidingMenu.isMenuShowing()){
			fileSlidingMenu.showContent();
		}
		else {
			if(chatPresenter!=null&&chatPresenter.isShowingKeybord())
				chatPresenter.HideKeyBoard();
			if(chatPresenter!=null&&chatPresenter.isShowing())
			{
				chatPresenter.HideKeyBoard();
				showChatBar(chatButton2);
			}else{
				// Outside a conference or record-together room, a plain exit prompt is shown. The
				// creator gets the leave-room dialog, and others get text that depends on the room
				// type.
				if(!mDataTask.isConfNow()&&!mDataTask.isTypeRecordNowTogether())
					showExitConfirm(String.format(Utils
							.getString(R.string.confirm_exit_x),
							mDataTask.task_title));
				else{
					if(isMYCreate)
						showLeaveRoomDialog();
					else{
						if(mDataTask.isTypeRecordNowTogether())
							showExitConfirm(String.format(Utils
									.getString(R.string.confirm_leave_public_notes_together),
									mDataTask.task_title));
						else
							showExitConfirm(String.format(Utils
									.getString(R.string.confirm_leave_room),
									mDataTask.task_title));
					}
				}
			}

		}
	}

	private void showExitConfirm(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
				.setCancelable(true)
				.setTitle(R.string.exit)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Always passes false here, so this prompt never sends master-done
								// and never deletes the room.
								endSession(false);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
		AlertDialog exitConfirm = builder.create();
		exitConfirm.show();
	}


	private void switchToFile(int toFileNo) {
		FileInfoN info = mFileList.get(toFileNo);
		// The current name is set before ChangeFile reads it back through getCurrentPDFName.
		Utils.mApps.setCurrentPDFName(info.name);
		if(actionRecorder!=null&&mDocManager!=null){
			actionRecorder.ChangeFile(info.index,
					Utils.mApps.getCurrentPDFName(),info.fileNo);
			// Only the authority holder broadcasts the file change. Other users only record it
			// locally.
			if(mDocManager.isAuthority())
				mDocManager.sendFileChange(toFileNo,
						Utils.mApps.getCurrentPDFName());
		}

	}

	@Override
	protected void ChangePage(int page){
		// Recorded before delegating, so the recording holds the page change ahead of its drawing.
		// actionRecorder must be non-null here.
		actionRecorder.ChangePage(page);
		super.ChangePage(page);
	}

	private void refreshPageAdapter() {
		updateSliderMax();
		if (slidingMenu != null && slidingMenu.isMenuShowing())
			slidingMenu.showContent();

		if (fileSlidingMenu != null && fileSlidingMenu.isMenuShowing())
			fileSlidingMenu.showContent();

		// A new adapter resets the shown page, so the current page index is put back and the view
		// refreshed.
		MuPDFPageAdapter muPDFPageAdapter = new MuPDFPageAdapter(this, this,
				getPdfCore(), this.mDocManager);
		this.mDocView.setAdapter(muPDFPageAdapter);
		this.mDocView.setDisplayedViewIndex(this.mDocView.currentpage);
		this.mDocView.refresh(false);
	}

	@Override
	protected MuPDFCore getPdfCore() {
		return core;
	}

	protected int getPageCount() {
		// Returns 0 while no document core is open.
		if (core != null)
			return this.core.countPages();
		else
			return 0;
	}

	private void showDownloadProgress(FileInfoN info) {
		// A null info shows an empty name. The same dialog is reused across downloads.
		String name = info == null ? "" : info.name;
		if (downloadDialog == null)
			downloadDialog = new ProgressDialog(this);
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadDialog.setMessage(String.format("Downloading ...\n%s", name));
		downloadDialog.setCancelable(true);
		downloadDialog.show();
	}

	private FileInfoN getFileInfo(int fileNo) {
		return mFileList.get(fileNo);
	}

	// opens the file once it is downloaded, otherwise waits for its download
	private void changePdfFile(final int fileNo, final long delay) {
		postDelayedTask(new Runnable() {

			@Override
			public void run() {
				// The wait marker is cleared first and set again below only if the file is still
				// not downloaded.
				mDocManager.setWaitFileNo(-1);
				FileInfoN info = getFileInfo(fileNo);
				if (info != null && info.isFinished()) {
					// When the requested file is already open, the switch only clears the wait and
					// finishes.
					if (Utils.mApps.getFileNo() == fileNo && core != null) {
						HideWait(false);
						mDocView.setFinishWork("ChangePDFFile : " + fileNo);
					} else {
						// The current page is saved only while a core is open, before the file is
						// replaced.
						if (core != null)
							mDocView.SavePage();
						mDocManager.setFileNo(fileNo);
						switchToFile(Utils.mApps.getFileNo());
						openFile(Utils.mApps.getFileNo());
						loadFile(true, false);
						// For a locked file, a recording task that can record starts recording
						// only when requestPassword returns false.
						if (needsPassword()) {
							HideWait(false);
							if (!requestPassword(true)
									&& mDataTask.isRecording() && canRecord())
								toggleRecording();
						} else
							clearAlert();
						finishFileChangeDelayed(fileNo, delay);
					}
				} else {
					// The file is not ready yet: it is marked as awaited, its info is fetched if
					// unknown, and a download starts. The work is then marked finished so the
					// caller is not blocked.
					mDocManager.setWaitFileNo(fileNo);
					if (info == null)
						mDocManager.getRoomFileInfo(fileNo);
					if (mFileSelectPresenter != null)
						mFileSelectPresenter.downloadFile(mDocManager.getWaitFileNo());
					mDocView.setFinishWork("ChangePDFFile : " + fileNo);
				}
			}
		}, 10L);
	}

	private void finishFileChangeDelayed(final int fileNo, long delay) {
		postDelayedTask(new Runnable() {

			@Override
			public void run() {
				mDocView.setFinishWork("ChangePDFFile : " + fileNo);
			}
		}, delay);
	}

	private void applyAuthority(boolean authority) {
		if (authority) {

			ShowMessage(R.string.alert_have_got_authority);
			// Gaining authority leaves offline mode, because it passes !true, which is false.
			if (Utils.mApps.isOfflineMode())
				mDocManager.setOfflineMode(!Utils.mApps.isOfflineMode());
			mDocManager.setStampKindNew();
			// A snapshot is sent right after the stamp kind is reset so other users match this
			// screen.
			mDocManager.sendSnapshot();
			refreshAuthControls();
			if (bottomExtraShown) {
				authorityExtraButton.setVisibility(View.VISIBLE);
			}
			if(menuButton != null)
				menuButton.setVisibility(View.VISIBLE);
			authorityGranted = true;
		} else {
			refreshAuthControls();
			authorityExtraButton.setVisibility(View.GONE);
			// Losing authority closes any open poll-making dialog.
			PollMakeDialog.hide(activity);
			if(!isLoadingFlag){
				// While not loading, with the mic on and more than two users online, the speaker
				// is stopped. The mic flag is cleared only if authority is still not held.
				if (voiceManager.isMicOn()
						&& mDocManager.currentRoomUsers
						.getOnlineUserCount() > 2) {
					voiceManager.stopSpeakerNew();
					if (!mDocManager.isAuthority())
						mDocManager.mIsMicOn = false;
				}
			}

			if(menuButton !=null)
				menuButton.setVisibility(View.GONE);
			authorityGranted = false;
		}
		// These refreshes run after authorityGranted is updated so every control reads the new
		// state.
		initOptions();
		refreshBarVisibility();
		showTopBar();
		updateBottomToolbar();
		resetBottomBars();
		updateFlingLock();
		refreshUserList();
		updateControlVisibility();
		refreshExtraControls();
		updateRecordingButtons();
	}

	@SuppressWarnings("deprecation")
	private void initTopBar() {
		mTopBar = this.getLayoutInflater().inflate(
				R.layout.viewer_top_menu_bar, null);
		// The top bar starts hidden.
		mTopBar.setVisibility(View.GONE);
		pagePrevButton = (ImageButton) mTopBar
				.findViewById(R.id.rightMenuButton);
		pagePrevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				updateTimeLastShowMenubar();
				// Both branches open the sliding menu, so this button always shows it.
				if (slidingMenu.isMenuShowing())
					slidingMenu.showMenu(true);
				else
					slidingMenu.showMenu(true);
			}
		});
		leftMenuButton = (ImageButton) mTopBar
				.findViewById(R.id.leftMenuButton);
		leftMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				updateTimeLastShowMenubar();
				onBackPressed();
			}
		});
		cameraButton = (ImageButton) mTopBar.findViewById(R.id.infoButton);
		cameraButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateTimeLastShowMenubar();
				if(Utils.mApps.isGuestLogin)
					ShowMessage(R.string.alert_after_logging_in_you_can_use_conf_ing);
				else{
					showRoomInfo();
				}
			}
		});
		btnRecord = (ImageButton) mTopBar.findViewById(R.id.recButton);
		btnRecord.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRecordButtonClick();
			}
		});
		eraseButton = (ImageButton) mTopBar
				.findViewById(R.id.fileChangeButton);
		eraseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateTimeLastShowMenubar();
				toggleFileSelectPresenter(v);
			}
		});
		pauseButton = (ImageButton) mTopBar
				.findViewById(R.id.upload_rec_file);
		pauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateTimeLastShowMenubar();
				// Playback is paused and the buttons updated before the upload dialog opens.
				if (playList != null && playList.isPlaying()) {
					playList.pause();
					updateRecordingButtons();
				}

				UploadRecDialogFragment.show(ViewerActivity.this,
						12,
						ViewerActivity.this, uploadTitle, pendingSubject, uploadRecFlag);
			}
		});

		marqueeTitleView = (MarqueeTextView) mTopBar
				.findViewById(R.id.txtTitle);
		addMaterButton = (ImageButton) mTopBar
				.findViewById(R.id.btnReqMaster);
		addMaterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmReqAuthority(R.string.confirm_request_authority);
			}
		});

		// Note, conference and record-together tasks align the top bar to the right.
		if (mDataTask.isNote() || mDataTask.isConf()|| mDataTask.isTypeRecordNowTogether()) {
			LinearLayout topBar = (LinearLayout) mTopBar
					.findViewById(R.id.topBar);
			topBar.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		}
		updateControlVisibility();
	}

	@SuppressWarnings("deprecation")
	private void setMenuItemVisible(MenuItem item, boolean visible) {
		if (item != null)
			item.setVisible(visible);
	}
	@SuppressWarnings("deprecation")
	private void setMenuItemEnabled(MenuItem item, boolean enable) {
		// A null item is skipped, and the request-master icon is refreshed only when an item
		// exists.
		if (item != null) {
			item.setEnabled(enable);
			updateRequestMasterIcon();
		}
	}

	private void updateRecordingButtons() {
		// In a record-together room, the start controls are disabled for users without authority.
		boolean startEnable = true;
		if (mDataTask.isTypeRecordNowTogether()
				&& !this.mDocManager.isAuthority())
			startEnable = false;

		// The rotation indicator is reset on every call. Only the recording state or playlist
		// state 1 starts it again below.
		fadeAnimation.cancel();
		pageImageView.clearAnimation();
		pageImageView.setVisibility(View.GONE);

		if(actionRecorder.isRecording()||actionRecorder.isPaused()){
			if(actionRecorder.isRecording()){
				btnVoiceToggle.setImageResource(R.anim.btn_rec_ing);
				AnimationDrawable frameAnimation =
						(AnimationDrawable) btnVoiceToggle.getDrawable();
				frameAnimation.start();
				memberButton.setImageResource(R.drawable.button_player_pause);
				autoReplayButton.setImageResource(R.drawable.button_player_stop);
				pageImageView.setVisibility(View.VISIBLE);
				pageImageView.startAnimation(fadeAnimation);
			}
			if(actionRecorder.isPaused()){
				btnVoiceToggle.setImageResource(R.drawable.btn_pause_c);
				btnVoiceToggle.setImageResource(R.drawable.btn_rec);
			}
		}else{
			setButtonEnabledState(chatButton, startEnable,
					R.drawable.button_player_play);
			setButtonEnabledState(btnVoiceToggle, startEnable,
					R.drawable.button_player_play);
			setButtonEnabledState(memberButton, startEnable,
					R.drawable.button_player_stop);
			// Playlist state 1 is the only state that shows the pause icon and the rotating
			// indicator.
			if (playList == null || playList.state == 0)
				setButtonEnabledState(memberButton, startEnable,
						R.drawable.button_player_stop);
			else if (playList != null&&playList.state == 2) {
				setButtonEnabledState(btnVoiceToggle, startEnable,
						R.drawable.button_player_play);

			} else if (playList != null && playList.state == 1) {
				setButtonEnabledState(btnVoiceToggle, startEnable,
						R.drawable.button_player_pause);
				pageImageView.setVisibility(View.VISIBLE);
				pageImageView.startAnimation(fadeAnimation);
			}

			if (autoReplayEnabled)
				setButtonEnabledState(autoReplayButton, startEnable,
						R.drawable.btn_infinite_repeat_c);
			else
				setButtonEnabledState(autoReplayButton, startEnable,
						R.drawable.button_player_repeat);
		}

	}

	@Override
	protected void initRecordingBar(View view) {
		// A null view leaves every recording-bar field unset.
		if(view!=null){
			timeText = (TextView) view.findViewById(R.id.playtime);
			chatButton = (ImageButton) view.findViewById(R.id.btn_play);
			btnVoiceToggle = (ImageButton) view.findViewById(R.id.btn_playpause);
			memberButton = (ImageButton) view.findViewById(R.id.btn_playstop);
			autoReplayButton = (ImageButton) view
					.findViewById(R.id.btnAutoReplay);
			autoReplayButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					updateTimeLastShowMenubar();
					if(actionRecorder.isRecording()||actionRecorder.isPaused())
						stopPlaybackOrRecording();
					else{
						autoReplayEnabled = !autoReplayEnabled;
						updateRecordingButtons();
					}
				}
			});
			chatButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateTimeLastShowMenubar();
					toggleRecording();
				}
			});
			btnVoiceToggle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					updateTimeLastShowMenubar();
					toggleRecording();
				}
			});
			memberButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					updateTimeLastShowMenubar();
					// While recording, this button toggles the recorder. While paused, it does
					// nothing. Otherwise it stops playback.
					if(actionRecorder.isRecording()||actionRecorder.isPaused()){
						if(actionRecorder.isRecording())
							toggleRecording();
					}else
						stopPlaybackOrRecording();
				}
			});

			pageImageView = (ImageView) view.findViewById(R.id.imgRotate);
			fadeAnimation = AnimationUtils.loadAnimation(this,
					R.anim.clockwise_rotation);
			// The animation repeats until updateRecordingButtons cancels it.
			fadeAnimation.setRepeatCount(Animation.INFINITE);
			updateRecordingButtons();
		}
	}

	private void initNaviMenuBar() {
		mNaviMenuBar = this.mDrawingMenuBarContainer
				.findViewById(R.id.navi_menu_bar);
		naviMenuButtonPrevPage = (ImageButton) this.mDrawingMenuBarContainer
				.findViewById(R.id.btnNaviLeft);
		naviMenuButtonNextPage = (ImageButton) this.mDrawingMenuBarContainer
				.findViewById(R.id.btnNaviRight);

		naviMenuButtonPrevPage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Moves are blocked during a page animation and at the first and last page,
				// because pages run from 0 to maxpage - 1.
				if (mDocView.currentpage > 0 && !globalApps.isAnimationState) {
					autoEnterOfflineMode();
					mDocView.moveToPrevious();
				}

			}
		});

		naviMenuButtonNextPage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDocView.currentpage < maxpage - 1
						&& !globalApps.isAnimationState) {
					autoEnterOfflineMode();
					mDocView.moveToNext();
				}

			}

		});
		if (isNaviBarVisible())
			mNaviMenuBar.setVisibility(View.VISIBLE);
		else
			mNaviMenuBar.setVisibility(View.GONE);
	}

	@Override
	public void onChangePDFFile(final int index, final int fileNo) {
		this.mDocManager.isWaitFileDownload();
		// A positive fileNo is used directly except for recording tasks. Otherwise the index is
		// mapped to a file number, and an out-of-range index only finishes the work.
		if (fileNo > 0 && (!mDataTask.isTypeRecording())) {
			changePdfFile(fileNo, 1000L);
		} else {
			if (mFileList.size() > index) {
				changePdfFile(mFileList.getFileNoByIndex(index), 1000L);
			} else {
				mDocView.setFinishWork("ChangePDFFile : " + fileNo);
			}
		}
	}



	@Override
	public void onCloseMaster() {
		// Marks the list for refresh before showing the end-of-meeting prompt.
		Utils.mApps.isRequreRefresh = true;
		if (mDataTask.isTypeRecordNowTogether())
			confirmExit(Utils
					.getString(R.string.alert_docucat_together_has_ended));
		else
			confirmExit(Utils
					.getString(R.string.alert_meeting_has_ended));
	}

	@Override
	public void onAuthorityToolOnoff(final boolean authority) {
		// Authority is stored at once. The UI update runs 10 ms later as a posted task.
		this.mDocManager.setAuthority(authority);
		postDelayedTask(new Runnable() {

			@Override
			public void run() {
				applyAuthority(authority);
			}
		}, 10L);
	}
	boolean authorityGranted = false;
	private GlobalApps globalApps;
	private ImageButton chatButton;
	private ImageButton btnVoiceToggle;
	private ImageButton memberButton;
	private ImageButton autoReplayButton;
	private ImageButton menuButton;
	private ImageButton authorityExtraButton;
	private ImageButton chatButton2;
	private ActionRecorder actionRecorder;
	private TextView timeText;
	private Animation fadeAnimation;
	private PopoverView popoverView;
	List<RoomUser> roomUsers= null;
	private FragmentActivity activity = this;
	/**
	 * Built during field initialisation with this activity, before any lifecycle callback runs.
	 */
	private VoiceCommunicationManager voiceManager = new VoiceCommunicationManager(
			this);
}
