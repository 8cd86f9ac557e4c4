package com.zalleria.powwow.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.actionbarsherlock.view.MenuItem;
import com.artifex.mupdf.AsyncTask;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zalleria.android.wenote.client.model.ChatMessage;
import com.zalleria.android.wenote.client.model.RoomUser;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.UploadCategory;
import com.zalleria.powwow.android.adapters.RoomUserListAdapter;
import com.zalleria.powwow.android.pdf.PDFManager;
import com.zalleria.powwow.android.ui.widget.AlphaImageButton;
import com.zalleria.powwow.android.ui.widget.AlphaImageView;
import com.zalleria.powwow.android.ui.widget.MarqueeTextView;
import com.zalleria.powwow.android.util.ActionRecorder;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.powwow.android.util.player.PlayList;
import com.zalleria.powwow.android.voice.VoiceCommunicationManager;
import com.zalleria.powwow.android.voice.VoiceStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ViewerActivity extends FileViewerActivity implements
		RoomUserListAdapter.Callbacks, DialogResultListener,
		PDFReaderView.EventsListener, RoomInfoDialogFragment.RoomInfoDialogListener, UserListFragment.Callbacks,
        VoiceStream.MicrophoneInputListener {

	private Timer hideTimer = null;
	private TimerTask hideTimerTask = null;

	
	private UploadCategory uploadCategory = null;
	private String uploadTitle = "";

	private String pendingSubject = "";

	
	private boolean isUploadPending = false;


	
	
	
	private TelephonyManager telephonyManager = null;
	private PhoneStateListener phoneStateListener = null;


	private boolean isClosing = false;

	
	
	private View bottomToolbarView = null;
	private View chatContainerView = null;
	private View keyboardBarView = null;
	private View menuView = null;
	
	private SlidingMenu fileSlidingMenu = null;
	private SlidingMenu slidingMenu = null;
	
	private ImageButton leftMenuButton = null;
	private ImageButton pagePrevButton = null;
	private ImageButton cameraButton = null;
	private ImageButton btnRecord = null;
	
	private ImageButton eraseButton = null;
	private ImageButton pauseButton = null;
	private ImageButton addMaterButton = null;
	
	private ImageView onlineIconView = null;
   ImageButton actionButton;

	private View chatView = null;
	private ActionRecorder actionRecorder;

	private AlphaImageButton micButton = null;
	private AlphaImageButton nextAlphaButton = null;

	private MarqueeTextView marqueeTitleView = null;
	private TextView timeText;

	private UserListFragment userListFragment = null;
	private PlayList playList = null;
	private RecordingPresenter recordingPresenter = null;
	private ChatPresenter chatPresenter = null;

	 boolean isPendingSnapshot = false;

	boolean isPendingUpdate = false;
    private AsyncTask<Void, Void, Void> backgroundTask = null;
	boolean isLoadingFlag = false;
	boolean drawingFlag = false;
    private boolean isAudioStopped = false;
	
	private boolean drawingMenuShown = false;
	private boolean recordingBarEnabled = false;
	
	private boolean bottomLightShown = false;
	private boolean bottomExtraShown = false;
	/**
	 * This start value is far below the current epoch time, so sendDiff in checkMasterRequestState
	 * stays large until recordMenuShowTime stores a real time.
	 */
	private long lastPacketTime = (long) (1024 * 1024 * 512 - 1);
	
	AlphaImageView alphaImageView;


	boolean fileOpened = false;
	
	
	private RoomUserListAdapter roomUserAdapter = null;

	
	double smoothedLevel = 0.0;
	/**
	 * This start value is far below the current epoch time, so the first onCheck already sees a
	 * gap of at least 1000 ms and zeroes the mic level bar.
	 */
	private long lastMicLevelChangeTime = (long) (1024 * 1024 * 512 - 1);
	
	
	private boolean isInitialized = false;
    private VoiceCommunicationManager voiceManager = new VoiceCommunicationManager(this);
	
	
	boolean isVoicePending = false;
    private AsyncTask<Integer, Void, Boolean> seekTask;
    private ImageView pageImageView;
    private ImageButton chatButton;
    private ImageButton btnVoiceToggle;
    private ImageButton memberButton;
    private ImageButton autoReplayButton;
	
	private void stopPlaybackOrRecording() {
		if (isMediaTask()) {
			// A playlist state of 0 means there is nothing to stop. Stopping also clears all page
			// drawings and resets the time label to 0.
			if (playList != null && playList.state != 0) {
				playList.stop();
				mDocView.EraseAllPage(true);
				updateRecordingButtons();
				syncSliderProgress();
				timeText.setText(playList.getTimeText(0));
                isAudioStopped = true;
			}
		} else if (voiceManager.isMicOn()) {
			ShowMessage(Utils.getString(R.string.cannot_record_if_mic_is_busy));
		} else if (actionRecorder.isRecording() || actionRecorder.isPaused()) {
			recordingPresenter.stopRecording(selectTaskIdx, false,
					mDataTask.task_title);
			timeText.setText(recordingPresenter.getTimeText());
			updateRecordingButtons();
		}
	}

	private void eraseAllOrCurrent(boolean erase_all) {
		if (erase_all) {
			mDocView.EraseAllPage(true);
			eraseAllPages();
		} else {
			mDocView.EraseCurrentPage();
			eraseCurrentPage();
		}
		// Every erase returns the menu to state 0 and resets the drawing state.
		mDocManager.setMenuState(0, isOffline());
		resetState();
	}

	private void resetMenuState(boolean to_pen) {
		mDocManager.setMenuState(0, isOffline());
		resetState();
		setFlingLocked(false);
		setLinksEnabled(true);
		if (to_pen)	{
			mDocManager.PenState(false, isOffline());
		}
	}


	@Override
	public void clickBtn(View view) {
		updateTimeLastShowMenubar();
		switch (view.getId()) {
		case R.id.btn_playpause:
			togglePlayback();
			break;
		case R.id.btn_playstop:
			stopPlaybackOrRecording();
			break;
		default:
			break;
		}

	}

	private void eraseCurrentPage() {
		// The recorder always logs the erase locally. It is broadcast only when this client holds
		// authority (eraser mode 2 = current page, 1 = all pages, as sent here).
		actionRecorder.EraseCurrPage(mDocView.currentpage);
		if (mDocManager.isAuthority()) {
			mDocManager.sendEraserMode(2, mDocView.currentpage);
		}
	}

	private void eraseAllPages() {
		actionRecorder.EraseAllPage(mDocView.currentpage);
		if (mDocManager.isAuthority()) {
			mDocManager.sendEraserMode(1, mDocView.currentpage);
		}
	}

	private void undoAction() {
		// Undo is always applied locally and only broadcast by the authority. redoAction follows
		// the same rule.
		actionRecorder.Undo();
		if (mDocManager.isAuthority()) {
			mDocManager.sendUndo();
		}
	}

	private void redoAction() {
		actionRecorder.Redo();
		if (mDocManager.isAuthority()) {
			mDocManager.sendRedo();
		}
	}

	

	private void hideBottomToolbar() {
		if (!isBottomBarLocked()) {
			changeBottomBar(actionButton, View.INVISIBLE);
			bottomToolbarView.setVisibility(View.GONE);
		} else {
			bottomToolbarView.setVisibility(View.GONE);

		}
	}
	

	private void updateBottomToolbar() {
		if (!isBottomBarLocked()) {
			bottomToolbarView.setVisibility(View.GONE);
			changeBottomBar(actionButton, View.INVISIBLE);
		} else {
			bottomToolbarView.setVisibility(View.GONE);
			changeBottomBar(actionButton, View.VISIBLE);
			changeBottomBar(actionButton, View.GONE);
		}
	}

	private void slideOutBottomMenu() {
		// The bar stays visible during the 200 ms slide by its own height and is set GONE only
		// when the animation ends.
		if (mBottomMenuBar.isShown()) {
			hidePageNavi();
			Animation outToBottom = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float) mBottomMenuBar.getHeight());
			outToBottom.setDuration(200);
			outToBottom.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					changeBottomBar(mBottomMenuBar, View.GONE);
				}
			});

			mBottomMenuBar.startAnimation(outToBottom);
		}
	}


	private void resetBottomBars() {
	}
	

	private void recordMenuShowTime() {
		lastPacketTime = new Date().getTime();
	}

	
	@Override
	protected void toggleMenuBar() {
		updateTimeLastShowMenubar();
		if (avTopBar()) {

			// With the top bar hidden and the keyboard up, a tap only hides the keyboard. The
			// return also skips the quick bar and page slider toggles.
			if (!isShowingTopBar() && isShowingKeybord(mLayout)) {
				chatPresenter.HideKeyBoard();
				return;
			}
			if (isShowingBottomBar()) {
				slideOutBottomMenu();

				hideBottomToolbar();

				hideRecordingBar();

			} else {
			
				// Opening the bars is refused while the keyboard is visible.
				if (isShowingKeybord(mLayout)) return;
			
				updateBottomToolbar();

				resetBottomBars();
			
				showRecordingBar();
			}

			if (mQuickBar != null) {
				if (mQuickBar.isShown()) {
					hideQuickBar();
				} else {
					showActionBarAndQuickBar();
				}
			}
		}

		togglePageSlider();

	}
	
	private void hideRecordingBar() {
		if(mRecordingBar!=null)  {
			changeBottomBar(mRecordingBar, View.GONE);
		}
	}

	private void showRecordingBar() {
		if (isRecordingMode() && mRecordingBar != null){
			// only the room's authority may use these controls in a shared recording
			if (mDataTask.isTypeRecordNowTogether() && !mDocManager.isAuthority()) {
				btnVoiceToggle.setEnabled(false);
				memberButton.setEnabled(false);
				autoReplayButton.setEnabled(false);
			} else {
				btnVoiceToggle.setEnabled(true);
				memberButton.setEnabled(true);
				autoReplayButton.setEnabled(true);
			}
			changeBottomBar(mRecordingBar, View.VISIBLE);
		}
	}
	
	private boolean isNaviBarVisible() {
		return avPageNaviBar  || Utils.mApps.isOfflineMode();
	}
	
	private boolean isRecordingMode() {
		return  recordingBarEnabled;
	}

	private boolean isBottomBarLocked() {
		return false;
	}

	@Override
	protected void initOptions() {
		applyDataTaskOptions();
	}

	private void applyDataTaskOptions() {
		// Voice initialisation starts false for every task type and is set only in the live
		// conference branch.
		isInitialized = false;
		if (mDataTask.isConfNow()) {
			if (mDocManager.isAuthority()) {
				avPageSlider = true;
				drawingMenuShown = true;
				avPageNaviBar = true;
			} else {
				if (Utils.mApps.currentmode == 0) {
					avPageSlider = true;
					drawingMenuShown = true;
					avPageNaviBar = true;
				} else {
					avPageSlider = true;
					drawingMenuShown = true;
					avPageNaviBar = true;
				}
			}
			bottomLightShown = true;
			bottomExtraShown = true;
			isInitialized = Utils.mApps.useVoice();
		} else if (mDataTask.isRecording()) {
			if (Utils.mApps.currentmode == 0) {
				avPageSlider = false;
				drawingMenuShown = false;
				avPageNaviBar = false;
			} else {
				avPageSlider = true;
				drawingMenuShown = true;
				avPageNaviBar = true;
			}
			recordingBarEnabled = true;
		} else if (mDataTask.isFile()) {
			avPageSlider = true;
			drawingMenuShown = false;
			avPageNaviBar = true;
		} else {
			avPageSlider = true;
			drawingMenuShown = true;
			avPageNaviBar = true;
		}
		
		// Runs after the branches above, so a shared recording always ends with the navi bar off
		// and the slider on, whatever the base type chose.
		if (mDataTask.isTypeRecordNowTogether()) {
			avPageNaviBar = false;
			
			if (mDocManager.isAuthority()) {
				avPageSlider = true;
			} else {
				if (Utils.mApps.currentmode == 0) {
					avPageSlider = true;
				} else {
					avPageSlider = true;
					drawingMenuShown = true;
				}
			}
			bottomLightShown = true;
			bottomExtraShown = true;
		}

	}
	
	private void updateSliderMax() {
		
		if (isMediaTask()) {
			if (playList.player != null) {
				int max = playList.player.getDuration();
				if (mPageSlider != null) {
					if (mPageSlider.getMax() != max)
						mPageSlider.setMax(max);
				}
			}
		} else {
				int countPages = Math.max(getPageCount() - 1, 1);
			// Rounds 10 / countPages up, then doubles it. For 4 pages countPages is 3, so (10 + 2)
			// / 3 * 2 = 8. For 1 page it is 20, and for 21 pages (29 / 20) * 2 = 2. Fewer pages
			// give more slider steps per page.
			mPageSliderRes = (10 + countPages - 1) / countPages * 2;
		}
	}

	private void syncSliderProgress() {
		
		if (isMediaTask()) {
			// Progress is left untouched while drawingFlag is set.
			if (!drawingFlag) {
				if (playList.player != null) {
					// Compares whole seconds only, so progress is rewritten only when the playback
					// second changes, not on every millisecond of drift.
					if (playList.player.getCurrentPosition()/1000 != mPageSlider
							.getProgress()/1000) {
						mPageSlider.setProgress(playList.player
								.getCurrentPosition());
					}
				} else {
					mPageSlider.setProgress(0);
				}
			}
		}
		mBottomBar.requestLayout();
		
	}

	private int getCorePageCount() {
		return core != null ? core.countPages() : 0;
	}

	@Override
	protected void setPageSlider(int progress) {

		if (!drawingFlag) {
			if (isMediaTask()) {
				
				if (playList != null) { 
					MediaPlayer player = playList.player;
				}
				
			} else {
				// The slider spans (pages - 1) * mPageSliderRes, and each page sits at a multiple
				// of mPageSliderRes. With 4 pages and a step of 8, the max is 24 and page 2 sits
				// at 16.
				mPageSlider.setMax((getCorePageCount() - 1) * mPageSliderRes);
				mPageSlider.setProgress(mPageSliderRes * (progress));
			}
		}
		mBottomBar.requestLayout();

	}
	
	
	@Override
	void refreshBarVisibility() {
		
		
		int pageNo = mDocView.getDisplayedViewIndex();

		this.setPageSlider(pageNo);


		if(isRecordingMode()) {
			showRecordingBar();
		} else {
			hideRecordingBar();
		}


		if(isNaviBarVisible()) {
			mNaviMenuBar.setVisibility(View.VISIBLE);	
		}
		else {
			mNaviMenuBar.setVisibility(View.GONE);
		}

		mBottomMenuBar.setVisibility(View.GONE);
		
	}
	
	@Override
	protected void onCheck() {
   		// Once closing starts, nothing below runs, including super.onCheck().
   		if (isClosing) {
       		Log.e("ViewerActivity", "onCheck : " + isClosing);
   			return;
   		}
   		
		super.onCheck();

		hideMessageNoticeBar();
		hideStatusIfIdle();

		resendFailedMessages();
		checkMasterRequestState();
		
		// Opens the document only once the recording's audio is loaded and playing, and only if
		// the document view has not loaded yet.
		if (mDataTask.isRecording() && !mDocView.isLoaded() && playList != null && playList.isLoaded() && isAudioPlaying()) {
			openFile(Utils.mApps.getFileNo());
			loadFile(true, false);

			if (needsPassword()) {
				HideWait(false);
				// If the password prompt does not proceed, playback is paused so audio does not
				// run past an unopened document.
				if (!requestPassword(true)) {
					if (mDataTask.isRecording() && isAudioPlaying()) 
					{ 
						togglePlayback();
					}
				}
			}
		}
		

		if (mDocManager.isAuthority()) {
			if (voiceManager != null && mDocManager.mAvVoice) {
				// The mic is started only when voice is allowed, initialised and switched on,
				// canSpeak() holds, the mic is not already on, and no action recording is running.
				if (isInitialized && mDocManager.mIsVoiceOn && mDocManager.mIsMicOn) {
					if (!canSpeak() || voiceManager.isMicOn()) {
						updateVoiceButtons();
					}
					else if (actionRecorder.isRecording()) {
						return;
					}
					else {
						mDocManager.mIsMicOn =  true;
						startMic();
					}
				}
				else {
					updateVoiceButtons();
				}
			}
		}
		else {
			updateVoiceButtons();
		}
		
		if (mDataTask.isTypeOnline()) {
			if(mDocManager.isLiveConnection()) {
				onlineIconView.setImageResource(R.drawable.online_green_alpha1);
			}
			else {
				onlineIconView.setImageResource(R.drawable.online_red);
			}
		}
		// isInitialized is only set true for live conferences with voice. The level bar drops to
		// zero when no level change has arrived within the last second.
		if (isInitialized) {
			long curTime = new Date().getTime();
			if (curTime - lastMicLevelChangeTime >= 1000) {
				updateMicLevelBar(0.0);
			}
		}
	
		
		// Brings the voice session back in line with the room flags: the mic and speaker are
		// restarted if the flags say on but the stream is off.
		if (voiceManager != null && voiceManager.isJoind()) {
			if (mDocManager.mIsMicOn && !voiceManager.isMicOn()) {
				startMic();
			}
			if (mDocManager.mIsSoundOn && !voiceManager.isSpakerOn() ) {
				startListening();
			}
		}
		
		
	}
	
	
	private void checkMasterRequestState() {
		// The request-master control is only managed for non-authority users when mAuthType is 2.
		// It is enabled once the configured wait time has passed since lastPacketTime.
		if (!mDocManager.isAuthority() && mDocManager.mAuthType == 2) {
			long sendDiff = System.currentTimeMillis() - lastPacketTime;
			if (sendDiff >=  Utils.mApps.getWaitTimeRequestMaster()) {
				addMaterButton.setEnabled(true);
				setAddMaterEnabled(true);
				setMenuItemEnabled(requestMasterMenuItem, true);
			} else {
				addMaterButton.setEnabled(false);
				setAddMaterEnabled(false);
				setMenuItemEnabled(requestMasterMenuItem, false);
			}
		}
	}
	
	
	private void hideMessageNoticeBar() {
			chatPresenter.hideMessageNotiBar();
	}
	

	private void resendFailedMessages() {
		chatPresenter.reSendFaildMessages();
	}

	MenuItem membersMenuItem;
	MenuItem requestMasterMenuItem;

	@Override
	public void onUserInvitationComplete() {
        slidingMenu.showContent();
    }

	@Override
	public void onJoinUser(String user_id) {
		// When the joining id is our own, a snapshot is sent instead of refreshing the list. If
		// the fragment is null, our own join falls through to the else branch.
		if (user_id.equals(Utils.mApps.getUserId_2()) && userListFragment != null) {
			mDocManager.sendSnapshot();
			userListFragment.refresh();
		} else {
			refreshUserList();
            // A non-authority speaker gives up the mic once more than two users are online, but
            // not while loading.
            if (!mDocManager.isAuthority()
                    && voiceManager.isMicOn()
                    && !isLoadingFlag
                    && mDocManager.currentRoomUsers.getOnlineUserCount() > 2) {
                mDocManager.sendSetSpeaker(false);
                voiceManager.stopSpeakerNew();
                mDocManager.mIsMicOn = false;
            }
		}
	}

	@Override
	public void onLeaveUser(String user_id) {	
		refreshUserList();
	}

	private void refreshUserList() {
		if (userListFragment != null) {
			userListFragment.onUpdateUserList();
		}
	}

	@Override
	public void inviteSingleUser() {
		InviteRoomDialogFragment.show(this, 15);
	}

	@Override
	public boolean isAuthority() {
		return mDocManager.isAuthority();
	}

	@Override
	public void sendMasterChange(String userNo) {
		mDocManager.sendMasterChange(userNo);
	}

	@Override
	public void sendMasterWithDraw(boolean isWithDraw) {
		mDocManager.sendMasterWithDraw(isWithDraw);
	}

	@Override
	public boolean isMYCreate() {
		return isMYCreate;
	}

	@Override
	public void setIsMYCreate(boolean isMine) {
		isMYCreate = isMine;
		mDocManager.isMYCreate = isMine;
	}

	@Override
	public String getRoomId() {
		return mRoomId;
	}

	@Override
	public String getGroupNo() {
		return mGroupNo;
	}

	@Override
	public PDFManager getPDFManager() {
		return mDocManager;
	}

	@Override
	public void onChatMessage(ChatMessage message) {
		chatPresenter.addNewMessage(message);
	}

	
	public void sendMessage(View v) {
		  // Guests get a notice instead of sending.
		  if(Utils.mApps.isGuestLogin)
		         ShowMessage(R.string.alert_after_logging_in_you_can_use_conf_ing);
		        else 
		          chatPresenter.sendMessage();

	}

	private void updateChatToggle() {
		
		// While chat is open, the action button and page label are hidden. Closing chat restores
		// them through updateBottomToolbar.
		if (chatPresenter.isShowing()) {
			actionButton.setVisibility(View.GONE);
			current_page.setVisibility(View.GONE);
		} else {
			updateBottomToolbar();
			current_page.setVisibility(View.VISIBLE);
		}
	}

	public void showChatBar(View v) {
		updateTimeLastShowMenubar();
		chatPresenter.showChatBar(mDataTask.avChat());
		updateChatToggle();
		layoutChanage();
	}

	public void closeChatBar(View v) {
		chatPresenter.closeChatBar();
		updateChatToggle();
		layoutChanage();
	}

	protected void layoutChanage() {

	}


	@Override
	protected void initChatBar(View v) {
		
		inflateMessageNotiBar();
		
		chatPresenter = new ChatPresenter(mLayout, mDocManager, chatContainerView, alphaImageView,new IChatView() {
			
			@Override
			public void onClickChatMsgList(View v) {
				if (isShowingKeybord(mLayout)) {
					chatPresenter.HideKeyBoard();
				} else {
					toggleMenuBar();
				}	
			}
		});
		chatPresenter.initChatBar(this, v);
		

		chatPresenter.setEnable(mDataTask.avChat());
		
	}

	public void onReSend(View v) {
		showRecordedFileDialog();
	}
	
	public void resend() {
	}

	

	private String getLeaveMenuTitle() {
		
		return mDataTask.isTypeRecordNowTogether() 
				? Utils.getString(R.string.end_public_notes_together)
				: Utils.getString(R.string.end_metting);
	}


	private void showLeaveRoomDialog() {
		final CharSequence[] items = { Utils.getString(R.string.while_away),
				getLeaveMenuTitle(), Utils.getString(R.string.cancel) };

		View view = View.inflate(this, R.layout.dlg_meeting_room_exit_menu, null);
		
		final CheckBox cb = (CheckBox) view.findViewById(R.id.checkEmail);
		// fileOpened starts from the checkbox's layout state and follows it afterwards. Outside
		// live conferences the checkbox is never shown, so the layout state stands.
		fileOpened = cb.isChecked();

		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                	fileOpened = isChecked;

                }

        });

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		if (mDataTask.isTypeRecordNowTogether()) {
			builder.setTitle(String.format(Utils.getString(R.string.confirm_leave_public_notes_together), mDataTask.task_title));
		}
		else {
			builder.setTitle(String.format(Utils.getString(R.string.confirm_leave_room), mDataTask.task_title));
		}

		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				
				// Item 0 leaves for a while (endSession(false)), item 1 ends the session
				// (endSession(true)), and item 2 cancels.
				if (item == 0) {
					endSession(false);
				}

				if (item == 1) {
					endSession(true);
				}

				if (item == 2) {
					dialog.cancel();
				}
			}
		});
		
		// the e-mail checkbox is only offered in live conferences
		if(mDataTask.isConfNow()) {
			builder.setView(view);
		}
		
		final AlertDialog alert = builder.create();
		alert.show();
	}


	private void showRecordedFileDialog() {
		final CharSequence[] items = { Utils.getString(R.string.view_recorded_file), Utils.getString(R.string.delete), Utils.getString(R.string.cancel) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(Utils.getString(R.string.recorded_file));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {

				if (item == 3) {
					dialog.cancel();
				}
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	

	@Override
	public void changeAuthType() {
		int msgId = R.string.confirm_change_authtype_2;
		int titleId = R.string.confirm_change_authtype_title_2;
		if (mDocManager.mAuthType == 2) {
			msgId = R.string.confirm_change_authtype_0;
			titleId = R.string.confirm_change_authtype_title_0;

		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msgId)
				.setCancelable(true)
				.setTitle(titleId)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Only mAuthType 0 switches to 2. Any other value switches to 0,
								// matching the message chosen above from mAuthType == 2.
								if (mDocManager.mAuthType == 0) {
								mDocManager.sendChangeAuthType(2);
									ShowMessage(R.string.alert_creator_changed_authtype_2);
								} else {
									mDocManager.sendChangeAuthType(0);
									
									// Switching to type 0 as a non-authority user makes this user
									// master, both locally and by broadcast, before the tools are
									// enabled.
									if (!mDocManager.isAuthority()) {
										mDocManager.currentRoomUsers.get(Utils.mApps.getUserNo()).master = 1;
										sendMasterChange(Utils.mApps.getUserId_2());
										onAuthorityToolOnoff(true);
									}
									ShowMessage(R.string.alert_creator_changed_authtype_0);
								}

							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}
					).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
					});
			;
					
		AlertDialog alert = builder.create();
		alert.show();
		
	}

	public void reqAuthority() {
		// Does nothing when the local user is not in currentRoomUsers. Otherwise it sets master
		// locally, broadcasts the change and enables the authority tools.
		RoomUser localUser = mDocManager.currentRoomUsers.get(Utils.mApps.getUserNo());
		if (localUser != null) {
			localUser.master = 1;
			sendMasterChange(Utils.mApps.getUserId_2());
			onAuthorityToolOnoff(true);
		}
	}

	public void confirmReqAuthority(int msgId) {

		String msg = Utils.getString(msgId);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg).setCancelable(true).setTitle(R.string.ok)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						reqAuthority();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
		;

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void showAlert(final int msgId, final Context context) {
		// The alert is posted through postTask rather than shown immediately from the caller's
		// thread.
		postTask(new Runnable() {
			@Override
			public void run() {
				Utils.showAlert(msgId, context);
			}
		});
	}


}
