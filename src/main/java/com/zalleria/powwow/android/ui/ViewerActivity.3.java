package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.actionbarsherlock.view.MenuItem;
import com.artifex.mupdf.AsyncTask;
import com.zalleria.android.wenote.client.model.ServerInfo;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.adapters.RoomUserListAdapter;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.ui.widget.AlphaImageButton;
import com.zalleria.powwow.android.ui.widget.AlphaImageView;
import com.zalleria.powwow.android.ui.widget.MarqueeTextView;
import com.zalleria.powwow.android.util.ActionRecorder;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.powwow.android.util.player.PlayList;
import com.zalleria.powwow.android.voice.BarLevelDrawable;
import com.zalleria.powwow.android.voice.VoiceCommunicationManager;
import com.zalleria.powwow.android.voice.VoiceStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ViewerActivity
 * 
 * 상세화면 액티비티 
 */
public class ViewerActivity extends FileViewerActivity 
			implements  RoomUserListAdapter.Callbacks, DialogResultListener,   // 이용자 리스트 아답타 콜백
						PDFReaderView.EventsListener, RoomInfoDialogFragment.RoomInfoDialogListener,
						UserListFragment.Callbacks, VoiceStream.MicrophoneInputListener {
	
	// - 멤버 변수 --------------------------

	private GlobalApps globalApps;
	
	private boolean flingDisabled = false;
	
	// - UI --------------------------
	
    private Timer hideTimer = null;
    private TimerTask hideTimerTask = null;
	
	private View bottomToolbarView = null;
	private View chatContainerView = null;
	private View keyboardBarView = null;
	private View menuView = null;
	
	private TextView timeText;
	private TextView messageText;
	
	MenuItem filesMenuItem; // 공유한 자료 메뉴
	MenuItem membersMenuItem; // 회의 이용자 메뉴
	MenuItem fullScreenMenuItem; // 전체화면 보기 / 일반보기 선택 메뉴
	MenuItem requestMasterMenuItem;
	
	private ImageButton pagePrevButton = null;
	private ImageButton cameraButton = null;
	private ImageButton btnRecord = null;
	private ImageButton eraseButton = null;
	private ImageButton pauseButton = null;
	private ImageButton closeButton;
	
	/**
	 * 온라인 아이콘 (방 입장상태 아이콘)
	 */
	private ImageView onlineIconView = null; 
	private View chatView = null;
	private AlphaImageButton micButton = null;
	private AlphaImageButton nextAlphaButton = null;
	private MarqueeTextView marqueeTitleView = null;
	
	AlphaImageView alphaImageView;
	
	private PlayList playList = null;
	private RecordingPresenter recordingPresenter = null;
	private ActionRecorder actionRecorder;
	
	boolean initialized = false;
	boolean autoReplayEnabled = false;
	private AsyncTask<Void, Void, Void> backgroundTask = null;
	private AsyncTask<Integer, Void, Boolean> seekTask;
	
	boolean isLoadingFlag = false;
	boolean isShareFlag = false;
	boolean confActive = false;
	boolean drawingFlag = false;
	private boolean isAudioStopped = false;
	
	private boolean drawingMenuShown = false;
	private boolean bottomLightShown = false;
	private boolean bottomExtraShown = false;
	
	private ImageButton handButton;
	private ImageButton pageDownButton;
	private ImageButton pointerButton;
	private ImageButton eraserButton;
	private ImageButton fitButton;
	private ImageButton quickBarExtraButton;
	private ImageButton bottomExtraButton;
	private ImageButton chatButton2;
	private ImageButton bottomOptionButton;
	private ImageButton bottomMoreButton;
	ImageButton actionButton;

	BarLevelDrawable inputLevelDrawable;
	BarLevelDrawable outputLevelDrawable;

	ServerInfo serverInfo;
	
	boolean fileOpened = false;
	
	private FragmentActivity activity = this;
	
	double smoothedLevel = 0;
	
	String currentSpeakerId = "";
	
	boolean speakerActive = false;
	
	private VoiceCommunicationManager voiceManager = new VoiceCommunicationManager(this);
	
	boolean pageSliderAllowed = false;
	boolean ownMicActive = false;
	boolean micLevelShown = false;
	boolean pageSyncPending = false;
	
	/**
	 * UI 표시 컨트롤
	 */
    private void updateControlVisibility() {
    	if(menuView!=null) {
    		if(Utils.mApps.isOfflineMode()) {
    			menuView.setVisibility(View.VISIBLE);
    		} else {
    			menuView.setVisibility(View.GONE);
    		}
    	}
    	
    	// The blocks below run in sequence and are not exclusive, so a later matching block
    	// overrides visibility set by an earlier one. confActive is only ever set to true here,
    	// never cleared.
    	if (mDataTask != null) {
    		hideQuickBar2();
		if(mDataTask.isConfNow()) {
			confActive = true;
			marqueeTitleView.setVisibility(View.GONE);
			marqueeTitleView.setText(buildTitle());
			btnRecord.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.VISIBLE);
			eraseButton.setVisibility(View.VISIBLE);
			setMenuItemVisible(filesMenuItem, true);
			cameraButton.setVisibility(View.VISIBLE);
			pagePrevButton.setVisibility(View.VISIBLE);
			setMenuItemVisible(membersMenuItem, true);
			cameraButton.setEnabled(true);
			setMenuItemVisible(fullScreenMenuItem, true);
			// For users without authority, offline mode hides record and close. This sits inside
			// the isConfNow block, so it overrides the VISIBLE set just above.
			if(!mDocManager.isAuthority()) {
				if(Utils.mApps.isOfflineMode()) {
					btnRecord.setVisibility(View.GONE);
					closeButton.setVisibility(View.GONE);
				} else {
					btnRecord.setVisibility(View.VISIBLE);
					closeButton.setVisibility(View.VISIBLE);
				}
			}
			// Runs after the authority check, so a secure task not created by this user always
			// ends with record and close hidden, whatever the authority or offline state.
			if(mDataTask.isSecure() && !isMYCreate) {
				btnRecord.setVisibility(View.GONE);
				closeButton.setVisibility(View.GONE);
			}
			showQuickBar();
		}
		if(mDataTask.isConf()) {
			confActive = true;
			btnRecord.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.VISIBLE);
			eraseButton.setVisibility(View.VISIBLE);
			setMenuItemVisible(filesMenuItem, true);
			marqueeTitleView.setVisibility(View.VISIBLE);
			marqueeTitleView.setText(buildTitle());
			cameraButton.setVisibility(View.GONE);
			pagePrevButton.setVisibility(View.GONE);
			setMenuItemVisible(membersMenuItem, false);
			setMenuItemVisible(fullScreenMenuItem, false);
			showQuickBar();
		}
		if(mDataTask.isRecording()) {
			cameraButton.setVisibility(View.GONE);
			btnRecord.setVisibility(View.GONE);
			closeButton.setVisibility(View.GONE);
			pagePrevButton.setVisibility(View.GONE);
			setMenuItemVisible(membersMenuItem, false);
			eraseButton.setVisibility(View.GONE);
			setMenuItemVisible(filesMenuItem, false);
			marqueeTitleView.setVisibility(View.VISIBLE);
			marqueeTitleView.setText(buildTitle());
			if(mDataTask.task_type == 5) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			setMenuItemVisible(fullScreenMenuItem, false);
		}
		if(mDataTask.isNote()) {
			confActive = true;
			cameraButton.setVisibility(View.GONE);
			pagePrevButton.setVisibility(View.GONE);
			setMenuItemVisible(membersMenuItem, false);
			eraseButton.setVisibility(View.VISIBLE);
			setMenuItemVisible(filesMenuItem, true);
			if(!Utils.mApps.isGuestLogin){
				btnRecord.setVisibility(View.VISIBLE);
				closeButton.setVisibility(View.VISIBLE);
			}  else{
				btnRecord.setVisibility(View.GONE);
				closeButton.setVisibility(View.GONE);
			}
			marqueeTitleView.setVisibility(View.VISIBLE);
			marqueeTitleView.setText(buildTitle());
			setMenuItemVisible(fullScreenMenuItem, false);
			showQuickBar();
		}
		if(isViwerMode) {
			cameraButton.setVisibility(View.GONE);
			btnRecord.setVisibility(View.GONE);
			closeButton.setVisibility(View.GONE);
 			pagePrevButton.setVisibility(View.GONE);
			setMenuItemVisible(membersMenuItem, false);
			eraseButton.setVisibility(View.GONE);
 			setMenuItemVisible(filesMenuItem, false);
			marqueeTitleView.setVisibility(View.VISIBLE);
			marqueeTitleView.setText(buildTitle());
			setMenuItemVisible(fullScreenMenuItem, false);
		}
		// Applies whatever earlier blocks did: the previous-page button and members menu stay
		// visible only while isConfNow() holds. The record-together block below can show them
		// again.
		if(!mDataTask.isConfNow()) {
			pagePrevButton.setVisibility(View.GONE);
			setMenuItemVisible(membersMenuItem, false);
		}
		if(mDataTask.isTypeRecordNowTogether()) {
		confActive = true;
		btnRecord.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);
		marqueeTitleView.setText(buildTitle());
		cameraButton.setVisibility(View.VISIBLE);
		pagePrevButton.setVisibility(View.VISIBLE);
		setMenuItemVisible(membersMenuItem, true);
		cameraButton.setEnabled(true);
		setMenuItemVisible(fullScreenMenuItem, true);
		}
		// Overrides every earlier setVisibility on the title. startMarquee decides after layout
		// whether it becomes visible.
		marqueeTitleView.setVisibility(View.INVISIBLE);
		startMarquee(marqueeTitleView);
	}
		}
	
	private void hideQuickBar2() {
		if(mQuickBar !=null) {
			pageDownButton.setVisibility(View.GONE);
			pointerButton.setVisibility(View.GONE);
			eraserButton.setVisibility(View.GONE);
			handButton.setVisibility(View.GONE);
			fitButton.setVisibility(View.GONE);
			quickBarExtraButton.setVisibility(View.GONE);
		}
	}
	
	private void showQuickBar() {
		pageDownButton.setVisibility(View.VISIBLE);
		pointerButton.setVisibility(View.VISIBLE);
		eraserButton.setVisibility(View.VISIBLE);
		handButton.setVisibility(View.VISIBLE);
		fitButton.setVisibility(View.VISIBLE);
		quickBarExtraButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 제목 팝업 표시 ( 긴 텍스트 스크롤 )
	 * @param marqueeTitleView
	 */
	public void startMarquee(final TextView marqueeTitleView){
		if(marqueeTitleView != null) {
			marqueeTitleView.postDelayed(new Runnable(){ public void run(){
		        // Width is read 300 ms later rather than now, because before layout it is 0. A
		        // title 150 dp wide or narrower stays INVISIBLE.
		        if(marqueeTitleView.getWidth()>(int)Utils.convertDpToPixel(150, activity)) { 
		        	marqueeTitleView.setVisibility(View.VISIBLE);
				}
				marqueeTitleView.setHorizontallyScrolling(true);
				marqueeTitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				marqueeTitleView.setSelected(true);
				marqueeTitleView.setSingleLine(true);
				// -1 repeats the marquee indefinitely. setSelected(true) above is what lets a
				// MARQUEE ellipsize actually scroll.
				marqueeTitleView.setMarqueeRepeatLimit(-1);
			}}, 300);
		}
	}

	/**
	 * 파일 선택 팝업을 표시하거나 숨김
	 * @param view
	 */
	private void toggleFileSelect(View view) {
		if(Utils.mApps.useNewUI()) {
			if(getSupportActionBar() != null && getSupportActionBar().isShowing()) {
				if(mFileSelectPresenter.isShown()) {
					mFileSelectPresenter.hide();
				} else {
					mFileSelectPresenter.show(view);
				}
			}
		} else if(mTopBar != null && mTopBar.isShown()) {
			mFileSelectPresenter.show(view);
		}
	}

	// 녹화 재생 / 필기 녹화 / 책 읽기 작업 여부
	private boolean isMediaTask() {
		return mDataTask != null
			&& (mDataTask.task_type == 4
				|| mDataTask.task_type == 5
				|| mDataTask.task_type == 10)
			;
	}

	private int currentPlayPosition() {
		// With no player the position is 0. Below 50, seekToPosition takes the full
		// clear-and-reload path.
		return (playList != null && playList.player != null) ? 
				playList.player.getCurrentPosition() : 0;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean retVal = super.dispatchTouchEvent(event);
		return retVal;
	}

	@Override
	public void showInputMethod(final Activity activity, final EditText editText) {
        // Each call creates its own Timer. The keyboard request runs 100 ms later on that timer's
        // thread.
        TimerTask inputTask = new TimerTask() {
            @Override
            public void run() {
                ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        };
       new Timer().schedule(inputTask, 100);
	}
	
	private void inflateMessageNotiBar() {
		LayoutInflater inflater = getLayoutInflater();
		chatContainerView = inflater.inflate(R.layout.viewer_message_noti_bar,	null);
		alphaImageView = (AlphaImageView) chatContainerView.findViewById(R.id.imgSender);
	}
	
	private void inflateVoiceStatusBar() {
		LayoutInflater inflater = getLayoutInflater();
		keyboardBarView = inflater.inflate(R.layout.viewer_voice_status_bar, null);
		messageText = (TextView)keyboardBarView.findViewById(R.id.message_text);
	}
	
	/**
	 * 회의 온라인 표시용 아이콘
	 */
	private void inflateOnlineView() {
		LayoutInflater inflater = getLayoutInflater();
		chatView = inflater.inflate(R.layout.viewer_online_view, null);
		onlineIconView = (AlphaImageView) chatView.findViewById(R.id.imgOnline);
		// The online icon is shown only for online tasks.
		if(!mDataTask.isTypeOnline()) {
			onlineIconView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 강의 화면 팝업 메뉴 
	 */
	private void inflatePopupMenuBar() {
		LayoutInflater inflater = getLayoutInflater();
		menuView = inflater.inflate(R.layout.viewer_popup_menu_bar, null);
		// Hidden unless the task is a current conference or a record-together task.
		// updateControlVisibility later sets it again from offline mode alone.
		if(!mDataTask.isConfNow() && !mDataTask.isTypeRecordNowTogether()) {
			menuView.setVisibility(View.GONE);
		}
	}
	
	private void inflateBottomBar() {
		LayoutInflater inflater = getLayoutInflater();
		mBottomBar = inflater.inflate(R.layout.viewer_bottom_menu_bar, null);
		mBottomBar.setVisibility(View.VISIBLE);
		
		mLayoutPageThumnail = mBottomBar.findViewById(R.id.lay_page_thumbnail);
		mImgPageThumbnail = (ImageView) mBottomBar.findViewById(R.id.img_page_thumbnail);
		mLayoutPageThumnail.setVisibility(View.GONE);
		
		mBottomMenuBar = mBottomBar.findViewById(R.id.bottomMenuBar);
		mBottomMenuBar.setVisibility(View.GONE);
		
		if(bottomLightShown) {
			chatButton2.setVisibility(View.VISIBLE);			
		} else {
			chatButton2.setVisibility(View.GONE);	
		}
		if(bottomExtraShown) {
			bottomExtraButton.setVisibility(View.VISIBLE);			
		}
		bottomOptionButton.setVisibility(View.GONE);
		bottomMoreButton.setVisibility(View.GONE);
		actionButton = (ImageButton) mBottomBar.findViewById(R.id.btnShowDrawingMenu);
		actionButton.setVisibility(View.GONE);
		if(drawingMenuShown) {
			changeBottomBar(actionButton, View.GONE);
		} else {
			changeBottomBar(actionButton, View.INVISIBLE);
		}
	}
	
	@Override
    protected void setPageSlider() {
		mPageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    		@Override
    		public void onStopTrackingTouch(SeekBar seekBar) {
    			// 시크바 컨트롤을 끝낼때 호출됩니다. 
				updateTimeLastShowMenubar();
				// Each slider callback refreshes the menubar time and re-arms the delayed hide, so
				// the slider stays up while it is being dragged.
				hidePageSliderDelayed();
				if (isMediaTask()) {
					// For media tasks the slider progress is a playback position in the units of
					// playList.getMax(), not a page.
					seekToPosition(seekBar.getProgress(), false);			
				} else {
					autoEnterOfflineMode();
					// Rounds to the nearest page. With mPageSliderRes 10, progress 14 gives
					// (14+5)/10 = 1 and progress 15 gives 2.
					mDocView.setDisplayedViewIndex((seekBar.getProgress() + mPageSliderRes / 2) / mPageSliderRes);
					hideThumbnailView();
					drawingFlag = false;
				}
    		}
    		 
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) {
    			// 시크바를 움직이기 시작하면 호출되는 메소드입니다.
				updateTimeLastShowMenubar();
				hidePageSliderDelayed();
				// drawingFlag stays true from the start of a drag until the page is set, or until
				// the seek task finishes or is cancelled.
				drawingFlag = true;
				if (isMediaTask()) {
					// Playback is paused during the drag. The seek on release resumes it through
					// playxx() in onPostExecute, even though seekPlay is false.
					if (playList != null) {
						if (playList.isPlaying())
							playList.pause();
						updateRecordingButtons();
					}
				} else {
					showThumbnailView();
				}
    		}
    		 
    		@Override
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    			// 시크바의 변화가 일어날때 호출됩니다. 
				updateTimeLastShowMenubar();
				hidePageSliderDelayed();
				if (isMediaTask()) {
					if(playList!=null) {
						// The slider max is resynced to the playlist first. The time text is
						// written only once both maxima match, so it never shows a position scaled
						// to a stale max.
						if(seekBar.getMax()!=playList.getMax()) 
							updateSliderMax();
						
						if (seekBar.getMax()==playList.getMax()) {
							timeText.setText(playList.getTimeText(seekBar.getProgress()));
						}
					}
				} else {
					int pageno = (progress + mPageSliderRes / 2) / mPageSliderRes;
					updatePageNumView(pageno);
					onUpdateThubmnail(pageno);
				}
    		}
    	});
	}
	
    @Override
    protected void initVoiceBar(View v) {
        micButton = (AlphaImageButton) v.findViewById(R.id.btnMicMini);
        nextAlphaButton = (AlphaImageButton) v.findViewById(R.id.btnSoundMini);

        inputLevelDrawable = (BarLevelDrawable) mMainView.findViewById(R.id.barLevelMic);
        inputLevelDrawable.setVisibility(View.GONE);

        outputLevelDrawable = (BarLevelDrawable) v.findViewById(R.id.barLevelSound);

        micButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Users who can control voice toggle the mic with a tap; if it was already on at
                // press, the release turns it off. Other users talk only while holding: on at
                // press, off at release.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                	
                	vibrateDevice(50); 
                	isShareFlag = false;
                	if (canControlVoice()) {
                		if (!voiceManager.isMicOn())	
                			toggleMic();
                		else 
                			isShareFlag = true;
                	} else {
                		toggleMic(true);
                	}
                	if (!canControlVoice()) {
						ShowMessage("\ucc38\uc5ec\uc790\ub294 \ub9c8\uc774\ud06c \ubc84\ud2bc\uc744 \ub204\ub978 \uc0c1\ud0dc\uc5d0\uc11c\ub9cc \uc74c\uc131\uc744 \ubcf4\ub0bc \uc218 \uc788\uc2b5\ub2c8\ub2e4.");
                	}
                	isLoadingFlag = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                	if (!canControlVoice()) {
                		toggleMic(false);
                	} else {
	                	if (isShareFlag) {
	                		toggleMic();	
	                	}
                	}
                	isLoadingFlag = false;
                }

                // Returning false leaves the event to the button's own touch handling.
                return false;
            }
        });
    }
    
	private long now() {
		return System.currentTimeMillis();
	}

	/**
	 * 시크바 위치로 재생 위치를 이동
	 * @param position
	 * @param seekPlay
	 */
	private void seekToPosition(final int position, final boolean seekPlay) {
		
		final long startTime = now();
		
		Log.e("ViewerActivity", "startTime = " + startTime);
		
		if (playList == null) {
			return;
		}
		final int currentPosition = currentPlayPosition();
		if (playList.isPlaying() || playList.isPause()) {
			playList.stopxx();
		}
		
		// Going backward from a stopped state, the pages are erased first, because strokes are
		// replayed only up to the target position.
		if (currentPosition > position && playList.isStopd()) {
			mDocView.EraseAllPage(true);
		}
		
		// While an earlier seek task is still referenced, this call only cancels it and starts
		// none. seekTask becomes null only in onPostExecute or onCancelled.
		if(seekTask != null) {
			seekTask.cancel(true);
		}
		
		if (seekTask == null) {
			seekTask = new AsyncTask<Integer, Void, Boolean>() {
				
				private int pendingPosition;
				
				@Override
                protected void onPreExecute() {
					Utils.ShowWait(ViewerActivity.this, R.string.now_loading);
                }

                @Override
                protected Boolean doInBackground(Integer... v) {
                	if(mDocView == null) return false;
                    pendingPosition = v[0];
                    
                    final int UNIT = 50;
                    
					// Moving forward from at least 50 replays packets on top of what is already
					// drawn. Any backward seek, or a start below 50, clears all content and
					// replays from a fresh Load(). Example: from 2000 to 5000 is incremental; from
					// 5000 to 2000, or from 30 to 5000, is a full reload.
					if(currentPosition >= UNIT && currentPosition <= pendingPosition) {
						playList.seekToPacket(pendingPosition, true, mDocView.currentpage);
					} else {
						mDocManager.clearAllContent();
						
						// Queued draw-line saves are finished before content is cleared and
						// reloaded. The queue is restarted only after the replay.
						Utils.mApps.saveDrawLineTaskQueue.waitFinished();
						
						playList.Load();
						
						playList.seekToPacket(pendingPosition, false, mDocView.currentpage);
						
						Utils.mApps.saveDrawLineTaskQueue.start();
					}
            		
                    if(seekPlay) {
						Log.e("ViewerActivity", "endTime"+" = "+now()+", "+(int)(now() - startTime));
                    	// When seekPlay is set, time spent loading is added so that playback lands
                    	// where it would have been. Example: a target of 30000 and a load of 1200
                    	// ms give 31200.
                    	pendingPosition = position + (int)(now() - startTime);
                    	playList.seekToPacket(pendingPosition, true, mDocView.currentpage);
                    }
					return true;
				}

				@Override
                protected void onPostExecute(Boolean result) {
					
					Log.e("ViewerActivity", "startTime2 = " + startTime);
					mDocView.invalidateAll();
					
					seekTask = null;
					// On cancel, or with no doc view, only the buttons, the wait dialog and
					// drawingFlag are restored. The player is neither moved nor restarted.
					if (isCancelled() || mDocView==null) {
						updateRecordingButtons();
						Utils.HideWait();
						drawingFlag = false;
						return;
					}
					
	                if(seekPlay) {
	                	final long i2StartTime = now();
	                	// Elapsed time is measured again here, so the background work is included.
	                	// The player and the packet replay are then moved to the same position.
	                	pendingPosition = position + (int)(now() - startTime);
	                	playList.player.seekTo(pendingPosition);
	                	playList.seekToPacket(pendingPosition, true, mDocView.currentpage);
						Log.e("ViewerActivity", "endTime2"+" = "+now()+", "+(int)(now() - i2StartTime));
	                } else {
	                	playList.player.seekTo(pendingPosition);
	                }
	                // Playback resumes after every completed seek. The sync message, slider and
	                // time text all use the final pendingPosition.
	                playList.playxx();
	                mDocManager.sendSyncPlay(pendingPosition);
					
					mPageSlider.setProgress(pendingPosition);
					timeText.setText(playList.getTimeText(pendingPosition));
					updateRecordingButtons();
					
	                // The packet loop starts only after the player has been positioned and
	                // started.
	                playList.startPacketLoop();
	                Utils.HideWait();
	                drawingFlag = false;
        		}
        		
				@Override
        		protected void onCancelled() {
        			seekTask = null;
        			Utils.HideWait();
        	        Log.e("ViewerActivity", "onCancelled");
        		}
			};
			seekTask.execute(new Integer[]{position});
		}
	}
	
	/**
	 * 메뉴바 (하단 터치 메뉴바)
	 */
	private void inflateDrawingMenuBar() {
		LayoutInflater inflater = getLayoutInflater();
		mDrawingMenuBarContainer = inflater.inflate(R.layout.viewer_drawing_menu_bar, null);
		bottomToolbarView = mDrawingMenuBarContainer.findViewById(R.id.drawingMenuBar);
		mDocManager.setMenuState(0, true);
		mDocManager.setMenuState(0, false);
		Utils.mApps.viewno = 0;
		resetState();
		
		if(mDataTask.task_type == 0) {
			if(globalApps.currentmode == 0) {
				bottomToolbarView.setVisibility(View.GONE);
			} else {
				bottomToolbarView.setVisibility(View.VISIBLE);
			}
			if( mDocManager.isAuthority() ) {
				bottomToolbarView.setVisibility(View.VISIBLE);
			}
			bottomToolbarView.setVisibility(View.GONE);
		} else if (mDataTask.task_type == 4 || mDataTask.task_type == 5 || mDataTask.task_type == 10) {
			if(globalApps.currentmode == 0) {
				bottomToolbarView.setVisibility(View.GONE);
			} else {
				bottomToolbarView.setVisibility(View.VISIBLE);
			}
			bottomToolbarView.setVisibility(View.GONE);
		}
		if(drawingMenuShown) {
			bottomToolbarView.setVisibility(View.VISIBLE);
		} else {
			bottomToolbarView.setVisibility(View.INVISIBLE);
		}
		bottomToolbarView.setVisibility(View.GONE);
	}
	
	private void resetState() {
		updateFlingLock();
	}

	private void playOrPause() {
		isAudioStopped = false;
		Log.e("ViewerActivity", "onPlayOrPause");
		if (isMediaTask()) {
			// A second tap while a play task is running is ignored. backgroundTask becomes null
			// again in onPostExecute.
			if (backgroundTask == null) {
				backgroundTask = new AsyncTask<Void, Void, Void>() {
					@Override
                    protected void onPreExecute() {
						Utils.ShowWait(ViewerActivity.this, R.string.now_loading);
                    }
                    
					@Override
					protected Void doInBackground(Void... params) {
						if (playList != null) {
							// play() runs off the UI thread behind the wait dialog. Buttons and
							// the slider are updated afterwards in onPostExecute.
							playList.play();
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void v) {
						Utils.HideWait();
						backgroundTask = null;
						if (playList != null) {
							updateRecordingButtons();
							if (playList.isPlaying() || playList.isPause()) {
								// In a record-together task, only a user with authority gets
								// avPageSlider. The slider itself is shown whenever playback is
								// running or paused.
								if (!mDataTask.isTypeRecordNowTogether() || mDocManager.isAuthority()) {
									avPageSlider = true;
								}
								showPageSlider();
								updateSliderMax();
							}
						}
					}
				};
				backgroundTask.execute(null, null, null);
			}
		} else if (voiceManager.isMicOn()) {
			ShowMessage(Utils.getString(R.string.cannot_record_if_mic_is_busy));
		} else if (actionRecorder.isRecording()) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				ShowMessage(R.string.alert_pause_function_only_supported_by_4_and_above);
			} else {
				recordingPresenter.pauseRecording(mDocView.currentpage);
				updateRecordingButtons();
			}
		} else if (actionRecorder.isPaused()) {
			recordingPresenter.resumeRecording(mDocView.currentpage);
			updateRecordingButtons();
		}
	}

}
