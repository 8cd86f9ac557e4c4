package com.zalleria.powwow.android.ui;
import android.app.ProgressDialog;
import android.graphics.Point;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import com.actionbarsherlock.view.MenuItem;
import com.artifex.mupdf.AsyncTask;
import com.zalleria.android.wenote.client.model.RoomUser;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.UploadCategory;
import com.zalleria.powwow.android.adapters.RoomUserListAdapter;
import com.zalleria.powwow.android.poll.Poll;
import com.zalleria.powwow.android.poll.PollAnswerDialog;
import com.zalleria.powwow.android.poll.PollClient;
import com.zalleria.powwow.android.poll.PollMakeDialog;
import com.zalleria.powwow.android.poll.PollResultDialog;
import com.zalleria.powwow.android.poll.PollStatusDialog;
import com.zalleria.powwow.android.provider.DataManager;
import com.zalleria.powwow.android.ui.widget.PopoverView;
import com.zalleria.powwow.android.util.ActionRecorder;
import com.zalleria.powwow.android.util.FileDownloadOperation;
import com.zalleria.powwow.android.util.FileUploadOperation;
import com.zalleria.powwow.android.util.FileUploader;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.powwow.android.util.player.PlayList;
import com.zalleria.powwow.android.voice.BarLevelDrawable;
import com.zalleria.powwow.android.voice.VoiceClient;
import com.zalleria.powwow.android.voice.VoiceCommunicationManager;
import com.zalleria.powwow.android.voice.VoiceOptionsPresenter;
import com.zalleria.powwow.android.voice.VoiceStream;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ViewerActivity 
	extends FileViewerActivity 
	implements RoomUserListAdapter.Callbacks, DialogResultListener, PDFReaderView.EventsListener, RoomInfoDialogFragment.RoomInfoDialogListener, UserListFragment.Callbacks,
			VoiceStream.MicrophoneInputListener
	{
	MenuItem requestMasterMenuItem;

	

	private Timer hideTimer = null;
	
	private TimerTask hideTimerTask = null;
	
	private CountDownTimer countDownTimer = null;

	private UploadCategory uploadCategory = null;
	
	
	private ProgressDialog downloadDialog = null;

	private View keyboardBarView = null;
	
	private ImageButton addMaterButton = null;
	
	private ImageButton chatButton = null;
	
	private TextView messageText = null;
	
	private PlayList playList = null;
	
	private RecordingPresenter recordingPresenter = null;
	
	private AsyncTask<Integer, Void, Boolean> seekTask;
	
	private ChatPresenter chatPresenter = null;
	
	protected VoiceOptionsPresenter mVoiceOptionsPresenter = null;
	
	private ActionRecorder actionRecorder;
	
	BarLevelDrawable inputLevelDrawable;
	
	private Poll currentPoll;
	
	private AsyncTask<Void, Void, Void> loadTask = null;
	
	boolean isPendingSnapshot = false;
	

	boolean isConnectFlag = false;

	boolean isBitmapCreated = false;
	boolean autoReplayEnabled = false;
	
	boolean isLoadingFlag = false;
	
	boolean isInitial = true;
	
	int currentIndex = 0;
	
	boolean isDocSynced = false;
	
	boolean isHandled = false;

	/**
	 * Alerts appear only for users who did not create the room, and only on a switch between auth
	 * types 0 and 2 in either direction.
	 */
	@Override
	public void onAuthType(int mAuthType) {
		Log.e("ViewerActivity", "onAuthType =============================");
		
		if (!mDocManager.isMYCreate)
		{
			if (mAuthType == 2 && mDocManager.mAuthType == 0)
				showAlert(R.string.alert_user_changed_authtype_2, this);
			else if (mDocManager.mAuthType == 2 && mAuthType == 0)
				showAlert(R.string.alert_user_changed_authtype_0, this);
		}
		
		// Store the new type before refreshing, because refreshAuthControls reads
		// mDocManager.mAuthType.
		mDocManager.mAuthType = mAuthType;
		refreshAuthControls();
	}

	private void setAddMaterEnabled(boolean enabled) {
		
		if (addMaterButton != null) 
		{
			addMaterButton.setEnabled(enabled);
			Utils.setImageButtonEnabled(Utils.mApps, enabled, addMaterButton, R.drawable.btn_addmater);
		}
	}
	
	private void refreshAuthControls() 
	{		
		// Outside a live conference the controls are left as they are.
		if(mDataTask == null || !mDataTask.isConfNow()) 
			return;
		
		if  (  (mDocManager.mAuthType == 2)
				&& !mDocManager.isAuthority() 
				&& mDataTask.isConfNow()
				)
		{
			// The menu item's visibility is changed only when the button exists, so the two stay
			// in step.
			if (addMaterButton != null)				
			{
				addMaterButton.setVisibility(View.VISIBLE);
				setMenuItemVisible(requestMasterMenuItem, true);
			}
			
			// This method only ever disables them while a wait time remains; it never re-enables
			// them.
			if(Utils.mApps.getWaitTimeRequestMaster() > 0)
			{ 
				setAddMaterEnabled(false);
				setMenuItemEnabled(requestMasterMenuItem, false);
			}

		} 
		else
		{
			if (addMaterButton != null)
			{
				addMaterButton.setVisibility(View.GONE);
				setMenuItemVisible(requestMasterMenuItem, false);
			}
		}	
	}
	
	public void showOnlineUserList(View view)
	{
		
		
		popoverView = new PopoverView(this, R.layout.viewer_select_user_for_chat);
		popoverView.setContentSizeForViewInPopover(new Point((int)Utils.convertDpToPixel(200, this), (int)Utils.convertDpToPixel(200,this)));
		popoverView.setDelegate(new PopoverView.PopoverViewDelegate() 
		{
			@Override
			public void popoverViewWillShow(PopoverView view) 
			{
				// Do nothing
			}
			
			@Override
			public void popoverViewDidShow(PopoverView view) 
			{ 	
				chatPresenter.setHint(Utils.getString(R.string.whisper_to_other), true);
			}
			
			@Override
			public void popoverViewWillDismiss(PopoverView view) 
			{ 
				//Do nothing
			}
			
			@Override
			public void popoverViewDidDismiss(PopoverView view) 
			{ 
				chatPresenter.setHint(Utils.getString(R.string.write_msg), true);
			}
		});
		
		
		// userListView is looked up inside the popover's content and must be assigned before
		// getRoomUserList, which uses it.
		popoverView.showPopoverFromRectInViewGroup(mLayout, PopoverView.getFrameForView(view), 2, true);
		userListView = (ListView) popoverView.findViewById(R.id.userlist);
		getRoomUserList();
	}
	
	private ListView userListView = null;
	
	private RoomUserListAdapter roomUserAdapter = null;
	private PopoverView popoverView;


	public void getRoomUserList()
	{
		// One adapter over currentRoomUsers is created once and reused. It is set again on each
		// call because every popover brings a new ListView.
		if(roomUserAdapter == null)
		{
			roomUserAdapter = new RoomUserListAdapter(getLayoutInflater(), mDocManager.currentRoomUsers, this);
		}
		else
			roomUserAdapter.notifyDataSetChanged();
		
		userListView.setItemsCanFocus(false);
		userListView.setAdapter(roomUserAdapter);
		userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
					popoverView.dissmissPopover(false);
					onRoomUserPicked((RoomUser) roomUserAdapter.getItem(position));
			}});
	}
	
	private FragmentActivity activity = this;

	private void onRoomUserPicked(RoomUser user)
	{
		chatPresenter.selectRoomUser(user);
	}

	@Override
	public void onEnterRoom(String roomNo, String userNo, String info,
			String userName) {
		
		// No notice in presentation mode or for this device's own user.
		if (!mDocManager.isPresentationMode() && !userNo.equals(Utils.mApps.getUserNo()))
		{
			ShowMessage(String.format(Utils.getString(R.string.alert_user_attended_room), userName));
		}
	}
	
	@Override
	public void onLeaveRoom(String roomNo, String userNo, String info,
			String userName) {
		if (!mDocManager.isPresentationMode() && !userNo.equals(Utils.mApps.getUserNo()))
		{
			ShowMessage(String.format(Utils.getString(R.string.alert_user_left_room), userName));
		}
	}
	
	public void onEventMainThread(FileSelectPresenter.FileChangedEvent event) 
	{
		// Offline mode may need to be entered before loading, and the page is reset so the new
		// file opens at its first page.
		autoEnterOfflineMode();

		mDocView.currentpage = 0;
		
		changePdfFile(event.fileNo, 100);
				
	}

	@Override
	protected boolean avHideMenuBar()
	{
		// True only when none of the three overlays is showing; a presenter that was never created
		// counts as hidden.
		return (mFileSelectPresenter == null || !mFileSelectPresenter.isShown())
				&& (popoverView == null || !popoverView.isShown())
				&& (mVoiceOptionsPresenter == null || !mVoiceOptionsPresenter.isShown());
	}


	public void onEventMainThread(FileUploader.ProgressChangedEvent event) 
	{
		@SuppressWarnings("unused")
		int index = mDocManager.getWaitFileNo();
		FileInfoN fileInfo = mDocManager.fileList.getByIndex(event.fileIdx);
		
		// The dialog is opened lazily, and only while a file is being waited for (-1 means none).
		if (downloadDialog == null)
		{
			
			if (mDocManager.getWaitFileNo() != -1) 
			{
				showDownloadDialog(fileInfo);
			}
		}
		
		if (downloadDialog != null)
		{

			downloadDialog.setMessage(String.format("Downloading ...\n%s", fileInfo.name));
			downloadDialog.setProgress((int)fileInfo.progress);
			// Clearing the field lets the next progress event open a fresh dialog.
			if (fileInfo.progress == 100 || mDocManager.getWaitFileNo() == -1)
			{
				downloadDialog.hide();
				downloadDialog = null;
			}
			
		}		
	}
	
	public void onEventMainThread(FileUploadOperation.FinishEvent event) 
	{
		FileInfoN fileInfo = mDocManager.fileList.getByIndex(event.fileIdx);
		
		saveFileListToTask();
		pdffilelist.put((long)event.fileIdx, new File(fileInfo.absoluteFile));				
	}
	
	public void onEventMainThread(FileDownloadOperation.FinishEvent event) 
	{
		FileInfoN fileInfo = mDocManager.fileList.getByIndex(event.fileIdx);
		
		// Close the dialog if this is the awaited file or if nothing is awaited any more.
		if (downloadDialog != null && (mDocManager.getWaitFileNo() == fileInfo.fileNo || mDocManager.getWaitFileNo() == -1) ) {
			
			downloadDialog.hide();
			downloadDialog = null;
		}
		
		if (mDocManager.getWaitFileNo() == fileInfo.fileNo)
		{
			// The current page is saved, only when a document is loaded, and queued line saves are
			// allowed to finish before the file is switched.
			if (core != null)
				mDocView.SavePage();
			
			Utils.mApps.saveDrawLineTaskQueue.waitFinished();
			
			changePdfFile(mDocManager.getWaitFileNo(), 100);
			
			mDocManager.sendInfoRequest();
		}
		
		saveFileListToTask();
		pdffilelist.put((long)event.fileIdx, new File(fileInfo.absoluteFile));	
		
	}

	
	private void saveFileListToTask() 
	{
		// The file list is persisted only when task_secure is 0. Names are joined with "|", e.g.
		// "a.pdf|b.pdf"; an empty list gives "".
		if (mDataTask.task_secure == 0) 
		{		
			String files = "";
			for (int i = 0 ; i < mFileList.size() ; i++)
			{
				if (i > 0) files += "|";
				files += mFileList.getByIndex(i).name;
			}
			
			DataManager.updateFileListTask(mDataTask.task_idx, files);
			mDataTask.task_file  = files;
		}
	}

	
	@Override
	public void onAddFile(String fileName, String name, String filePath,
			long length, String date, int fileNo) {
		
		// The presenter is created on first use.
		if (mFileSelectPresenter == null)
		{
			mFileSelectPresenter = new FileSelectPresenter(mLayout, mDocManager);
			mFileSelectPresenter.init(this);
		}
		
		mFileSelectPresenter.downloadFile(fileName, name, filePath, length, date, fileNo);
		
		// If the added file is the one being waited for, its download starts right away.
		if (mDocManager.getWaitFileNo() == fileNo) {
			mFileSelectPresenter.downloadFile(fileNo);
		}
		
	}

	private void autoEnterOfflineMode()
	{
		// Applies only to users without authority during a live conference or a record-together
		// task. The offline check keeps a second call from switching back online.
		if ((mDataTask.isConfNow() || mDataTask.isTypeRecordNowTogether())
				&& !mDocManager.isAuthority()
				&& !Utils.mApps.isOfflineMode())
		{
			toggleOfflineMode();
		}
	}
	
	public void toggleOfflineMode(View view) {
		toggleOfflineMode();
	}

	
	private void toggleOfflineMode()
	{
		updateTimeLastShowMenubar();
		
		if(!checkOfflineModeAllowed()) return;											// 오프라인 모드 허용이 허용되지 않은 상태이면 return.
		
		// Flip the mode first, because the branch below reads the new state.
		mDocManager.setOfflineMode(!Utils.mApps.isOfflineMode());						// service App.singleton으로 부터 false 값을 받으면 true를 넘겨줌.
		updateFlingLock();
		
		// Status 0 is sent only when connected and now online; every other case sends 1.
		if (mDocManager.isConnect() && !Utils.mApps.isOfflineMode())
		{
			mDocView.refresh(false);
			mDocManager.sendInfoRequest();
			mDocManager.sendSetMyStatus(0);
		}
		else
		{
			mDocManager.sendSetMyStatus(1);
		}

		updateControlVisibility();

		mDocManager.setMenuState(0, isOffline());
		resetState();
		
		refreshBarVisibility();

	}
	
	public void onEventMainThread(PollAnswerDialog.SendAnswerEvent event)
	{
		mDocManager.sendPollAnswer(Utils.mApps.getUserNo(),  event.pollNo);
	}
	
	public void onEventMainThread(PollMakeDialog.SendMakePollEvent event)
	{
		Log.d("Poll_debugging", "ViewerActivity에서 SendMakePollEvent 받음");
		mDocManager.sendPollAdd(Utils.mApps.getUserNo(),  event.pollNo);
		Log.d("Poll_debugging", "getPoll 직전");
		PollClient.getPoll(event.pollNo, new PollClient.Callbacks() {
			
			@Override
			public void onSuccess(PollClient.BasicResult result) 
			{
				Log.d("Poll_debugging", "sendPoll 받음");
				currentPoll = ((PollClient.GetPollResult)result).map;
				currentPoll.sort();
				// The total is one less than the online count, e.g. 5 online gives 4. On error
				// nothing is shown and currentPoll keeps its value.
				currentPoll.totalUserCount = mDocManager.currentRoomUsers.getOnlineUserCount() - 1;
				PollStatusDialog.show(activity, currentPoll);

			}
			
			@Override
			public void onError(String errorMessage) 
			{ 
			}
		});
	}
	
	public void onEventMainThread(PollStatusDialog.SendPollEndEvent event)
	{
		mDocManager.sendPollEnd(Utils.mApps.getUserNo(),  event.pollNo);
		
		PollClient.getPoll(event.pollNo, new PollClient.Callbacks() {
			
			@Override
			public void onSuccess(PollClient.BasicResult result) 
			{
				currentPoll = ((PollClient.GetPollResult)result).map;
				currentPoll.sort();
				currentPoll.totalUserCount = mDocManager.currentRoomUsers.getOnlineUserCount() - 1;
				PollResultDialog.show(activity, currentPoll, true);
				
				mDocManager.endPoll();

			}
			
			@Override
			public void onError(String errorMessage) 
			{ 
			}
		});
	}
	
	public void onEventMainThread(PollResultDialog.SendPollResultEvent event)
	{
		if(mDocManager.isAuthority())
			mDocManager.sendPollShowResult(Utils.mApps.getUserNo(), event.pollNo);
	}
	
	// A poll has been added by other user.

	@Override
	public void onAddPoll(String roomKey, final String pollNo)
	{
		// The same poll number as the current poll is skipped, which covers a poll this user just
		// created.
		if (currentPoll != null && currentPoll.pollno.equals(pollNo))
			return;	// Already handled.
		
		
		// All poll dialogs are closed before the authority check, so users with authority lose any
		// open one too.
		PollMakeDialog.hide(activity);
		PollAnswerDialog.hide(activity);
		PollStatusDialog.hide(activity);
		PollResultDialog.hide(activity);
		
		if (mDocManager.isAuthority())
			return;			// Don't do anything
		
		PollClient.getActiveList(mDocManager.roomId, Utils.mApps.getUserNo(), new PollClient.Callbacks() {
			
			@Override
			public void onSuccess(PollClient.BasicResult result) 
			{				
				// If the poll number is not in the active list, no dialog is shown.
				for (Poll poll : ((PollClient.GetActivePollListResult)result).list)
				{
					if (!poll.pollno.equals(pollNo))
						continue;

					currentPoll = poll;
					
					currentPoll.sort();
					currentPoll.pollkey = mDocManager.roomId;
					
					currentPoll.userkey = Utils.mApps.getUserNo();
					currentPoll.guesttype = Utils.mApps.isGuestLogin ? "1" : "0";
					currentPoll.usernm = Utils.mApps.getUserName();
					
					PollAnswerDialog.show(activity, currentPoll);					
					break;
				}
			}
			
			@Override
			public void onError(String errorMessage) 
			{ 
			}
		});
		
		
	}
	

	// A user has answered to a poll.
	@Override
	public void onAnswerPoll(String roomId, String pollNo) 
	{
		// Only users with authority refresh the status dialog.
		if (!mDocManager.isAuthority())
			return;	// Do nothing
		
		PollClient.getPoll(pollNo, new PollClient.Callbacks() {
			
			@Override
			public void onSuccess(PollClient.BasicResult result) 
			{
				currentPoll = ((PollClient.GetPollResult)result).map;
				currentPoll.sort();
				currentPoll.totalUserCount = mDocManager.currentRoomUsers.getOnlineUserCount() - 1;

				PollStatusDialog.reloadStatus(activity, currentPoll);
				
			}
			
			@Override
			public void onError(String errorMessage) {}
		});		
	}
	
	@Override
	public void onEndPoll(String roomId, String pollNo) 
	{
		PollAnswerDialog.hide(activity);
		// Clearing the poll lets a later onAddPoll with the same number be shown.
		currentPoll = null;
		
		mDocManager.endPoll();
	}

	@Override
	public void onShowPollResult(String roomId, String pollNo) 
	{
		if(mDocManager.isAuthority())
			return;	// Do nothing
		
		PollClient.getPoll(pollNo, new PollClient.Callbacks() {
			
			@Override
			public void onSuccess(PollClient.BasicResult result) {
				currentPoll = ((PollClient.GetPollResult)result).map;
				currentPoll.sort();
				currentPoll.totalUserCount = mDocManager.currentRoomUsers.getOnlineUserCount() - 1;
							
				PollResultDialog.show(activity, currentPoll, false);
											
			}
			
			@Override
			public void onError(String errorMessage) {
			}
		});		
	}
	
	// Show the PollMakeDialog for the poll creator.
	
	public void makePoll(View view)
	{
		currentPoll = mDocManager.makePoll();
		PollMakeDialog.show(this, currentPoll);
	}

	private void resumeSyncedPlayback(int index) {

		if (!isMediaTask()) // if not a media task, ignore
			return;

		seekToPosition(index, true);
	}
	
	@Override
	public void onSyncPlay(int status, int index) 
	{
		// Users with authority drive playback themselves and ignore sync messages.
		if(mDocManager.isAuthority())
			return;
		
		// Status 0 stops, 1 plays and 2 pauses.
		if (status == 0) 
		{
			stopPlaybackOrRecording();
		} 
		else if (status == 1) 
		{ 
			// Resume in place only when the index is unchanged and playback is paused. Otherwise
			// seek, but only while idle and with no seek pending.
			if (index == currentIndex && playList.isPause() ) 
			{
				
				playList.start();
			} else 
			{
				if(playList != null && !playList.isPlaying() && seekTask == null)
					resumeSyncedPlayback(index);
			}
			updateRecordingButtons();
		} 
		else if (status == 2) 
		{ 
			if (!playList.isPause() ) 
			{
				// Cancelling and clearing the pending seek lets a later play start a new one.
				if (seekTask != null) 
				{
					seekTask.cancel(true);
					seekTask = null;
				}
				playList.pause();
				updateRecordingButtons();
			}
			
		}
		// Updated last so that the status 1 comparison sees the previous index.
		currentIndex = index;
	}
	
	
	double minDecibel = -20;
	double amplitudeScale = 2500 / Math.pow(10, 4.5);
	double smoothedLevel = 0;
	double smoothingFactor = 0.8;
	
	/**
	 * Root mean square of one frame. Each squared sample fits in an int (at most 32768² =
	 * 1073741824). An empty frame gives 0/0, which is NaN.
	 */
	double computeFrameRms(short[] frameData) 
	{		
		double sum = 0;
		for (int i = 0; i < frameData.length; i++) 
		{
			sum += frameData[i]*frameData[i];
		}		
		return Math.sqrt(sum / frameData.length);
	}
	
	protected void updateTimeLastChangeLevelMic() {
		lastMicLevelChangeTime = new Date().getTime();
	}
	
	private long lastMicLevelChangeTime = 0x1FFFFFFF;	
	
	private void showMicLevel(final double decibel) {
		
		// While the meter is hidden no UI update is posted; only the change time is recorded.
		if(!inputLevelDrawable.isShown()){
			updateTimeLastChangeLevelMic();
			isDocSynced = isDocSynced?false:true;
		}else if( !isVoiceStopping){
			
			updateTimeLastChangeLevelMic();
			
			// The flag keeps at most one level update queued on the drawable's thread, so frames
			// that arrive while one is pending are skipped. It is volatile because this method and
			// the posted runnable both write it.
			isVoiceStopping = true;
			inputLevelDrawable.post(new Runnable() {
				
				@Override
				public void run() {
					// With minDecibel -20, 38 dB gives a level of (-20 + 38) / 60 = 0.3.
					inputLevelDrawable.setLevel((minDecibel + decibel)/60d);
					isVoiceStopping = false;
				}
			});
		}
	}
	
	@Override
	public double processAudioFrame(short[] frameData) {
		
		double micLevelNew = computeFrameRms(frameData);
		// Exponential smoothing that keeps 80% of the old value and takes 20% of the new one. For
		// example, 100 and a new 600 give 80 + 120 = 200.
		smoothedLevel = smoothedLevel * smoothingFactor + micLevelNew * (1 - smoothingFactor);
		
		// Once NaN, every later smoothed value would stay NaN, so it is reset to 0.
		if (Double.isNaN(smoothedLevel))
			smoothedLevel = 0;
		
		// amplitudeScale is 2500 / 10^4.5, about 0.079. For example, a smoothed level of 1000
		// gives 20 * log10(79), about 38.
		final double decibel = 20 * Math.log10(amplitudeScale * smoothedLevel);
				
		showMicLevel(decibel);
		
		return decibel;
	}

	private volatile boolean isVoiceStopping = false;
	
	private long lastStatusShowTime = 0x1FFFFFFF;
	
	private void markStatusShown() {
		lastStatusShowTime = new Date().getTime();
	}
	
	// Hides the status bar after 3 seconds, or after 30 seconds while loading.
	private void hideStatusIfExpired() {
		if (keyboardBarView.getVisibility() == View.VISIBLE)
		{
			long elapsed = System.currentTimeMillis() - lastStatusShowTime;
			if (elapsed > 3000 && (!isLoadingFlag || elapsed > 30000))
				keyboardBarView.setVisibility(View.GONE);
		}
	}
	
	private void showStatusMessage(String message) {
		messageText.setText(message);
		keyboardBarView.setVisibility(View.VISIBLE);
		markStatusShown();
	}
	
	@Override
	public void onShowMessage(String message) {
		ShowMessage(message);
	}
	
	private VoiceCommunicationManager voiceManager = new VoiceCommunicationManager(this);
	
	private void startSpeakerAudio(boolean bPhoneOff) 
	{
		// The microphone is refused while actions are being recorded.
		if (actionRecorder.isRecording()) ShowMessage(Utils.getString(R.string.cannot_use_mic_while_recording));
		else voiceManager.startSpeakerNew(isPhoneInCall());		
	}
	
	
	private String currentSpeakerId = "";
	
    public void onEventMainThread(VoiceClient.OnSpeakerEvent e)
    {
    	// Ignored unless voice is on. Any event counts as stream activity.
    	if(voiceManager == null || !voiceManager.isOn()) return;
    	voiceManager.updateLastStreamTime();
    					
		if (e.ids.containsKey(Utils.mApps.getUserId_2()))
		{
			// 만약 발언권을 획득했다면
			if (mDocManager.mAvVoice && voiceManager.isJoind() && mDocManager.mIsMicOn && !voiceManager.isMicOn() && !voiceManager.isSpakerOn()  ) 
			{
				// Only users with authority start speaking automatically when their own id is in
				// the speaker map.
				if (mDocManager.isAuthority()) startSpeakerAudio(isPhoneInCall());
			}
		}
		else		// 다른 사람이 스피커를 가지고 갔다면 중단처리해야 함.
		{
			if (isLoadingFlag == true) vibrateDevice(50);
			
			if (voiceManager.isMicOn() )
			{
				// 의장이 아닌데 speaker가 추가되었고 총원이 3명이상일때에는 Speaker를 중단함.
				if (!mDocManager.isAuthority() && mDocManager.currentRoomUsers.getOnlineUserCount() > 2) {

					voiceManager.stopSpeakerNew();
					if (!mDocManager.isAuthority()) mDocManager.mIsMicOn = false;
				}
				else
				{
					// Otherwise this user keeps the microphone and re-announces it as speaker.
					mDocManager.sendSetSpeaker(true);
				}
			}

			// 사운드를 켜고 있지 않다면 플레이하기...
			if (mDocManager.mIsSoundOn && !voiceManager.isSpakerOn()) 
			{
 				startListening();
			}
		}
		
		// The status line is refreshed while loading or when the shown speaker is no longer in the
		// map. If several users qualify, the last one in the map is shown.
		if (isLoadingFlag || currentSpeakerId == null || !e.ids.containsKey(currentSpeakerId))
		{
			Object[] ids = e.ids.values().toArray();
			
			for(int i=0, l=ids.length; i < l; i++)
			{
			    String id =  (String)ids[i];
			
			    // 스피커 실제 사용자 정보 화면에 삽입.	   
			    RoomUser user = mDocManager.currentRoomUsers.getByUserId(id);
			    
			    if (user!= null && !user.isMasetr()) {
			    	String statusString = String.format(Utils.getString(R.string.someone_is_using_mic), user.usernm);
			    	 
			    	showStatusMessage(statusString);
			    	currentSpeakerId = id;
			    }
			}
		}
		
		updateVoiceButtons();
    }

}
