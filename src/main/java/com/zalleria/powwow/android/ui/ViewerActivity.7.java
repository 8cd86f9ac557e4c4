package com.zalleria.powwow.android.ui;
import android.graphics.drawable.AnimationDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import com.actionbarsherlock.view.MenuItem;
import com.artifex.mupdf.AsyncTask;
import com.zalleria.android.wenote.client.model.RoomUser;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.adapters.RoomUserListAdapter;
import com.zalleria.powwow.android.poll.Poll;
import com.zalleria.powwow.android.ui.widget.AutoRepeatImageButton;
import com.zalleria.powwow.android.ui.widget.PopoverView;
import com.zalleria.powwow.android.util.ActionRecorder;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.powwow.android.voice.VoiceCommunicationManager;
import com.zalleria.powwow.android.voice.VoiceOptionsPresenter;
import com.zalleria.powwow.android.voice.VoiceStream;
import java.util.Timer;
import java.util.TimerTask;

public class ViewerActivity extends FileViewerActivity implements RoomUserListAdapter.Callbacks, DialogResultListener, PDFReaderView.EventsListener,
        RoomInfoDialogFragment.RoomInfoDialogListener, UserListFragment.Callbacks, VoiceStream.MicrophoneInputListener {

    private VoiceCommunicationManager voiceManager = new VoiceCommunicationManager(this);

    String currentSpeakerId = "";

    /**
     * The quick bar auto-hides after this delay: 4000 ms, or 4 s.
     */
    private static int defaultTimeoutMs = 4000;

    private RoomUserListAdapter roomUserAdapter = null;
    private Poll currentPoll;
    private ActionRecorder actionRecorder;
    private ImageButton btnVoiceToggle;
    private HorizontalScrollView quickBarScroll;
    private ImageButton handButton, penButton, pointerButton, eraserButton, undoButton, redoButton, quickRecordButton, pollButton, chatButton,
            micButton, speakerButton, holdButton, pageSliderButton;
    private AutoRepeatImageButton scrollLeftButton, scrollRightButton;
    private PenOptionsPresenter penOptionsPresenter;
    private PointerOptionsPresenter pointerOptionsPresenter;
    private EraserOptionsPresenter eraserOptionsPresenter;
    private PopoverView popoverView;
    private ListView userListView;

    private AsyncTask<Integer, Void, Boolean> seekTask;
    private Timer hideTimer = null;
    private TimerTask hideTimerTask = null;

    private ImageButton btnRecord = null;
    private View overlayView = null;
    private RecordingPresenter recordingPresenter = null;
    protected VoiceOptionsPresenter mVoiceOptionsPresenter = null;
    private boolean isStopped = false;
    boolean showVoiceToggle = false;
    boolean confActive = false;
    boolean handButtonEnabled = false;
    private boolean roomInfoRequested = false;
    private boolean masterRequested = false;
    private boolean membersRequested = false;
    private boolean pollEnabled = false;
    private long allUsersMask = 536870911L;
    boolean voiceBarSuspended = false;
    boolean recordingBarSuspended = false;
    boolean togetherPageSliderEnabled = false;

    @Override
 public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The view found for the item id is used only as the anchor for the file list.
        View btnView = findViewById(item.getItemId());

        // Under the new UI four menu items are handled here. Everything else, and every item under
        // the old UI, goes to the superclass.
        if (Utils.mApps.useNewUI()) {
            switch (item.getItemId()) {
            case R.id.menu_files:
                showFileList(btnView);
                handled = true;
                break;
            case R.id.menu_request_master:
                requestAuthority();
                handled = true;
                break;
            case R.id.menu_roominfo:
                onRoomInfoClicked();
                handled = true;
                break;
            case R.id.menu_members:
                showMembers();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
    
    /**
     * A flag is recorded only for a bar that is actually visible. restoreBars therefore reopens
     * exactly what this closed, and calling it when nothing was suspended does nothing. The voice
     * bar goes through toggleVoiceBar, so its flag must stay in step with its real visibility.
     */
    private void suspendBars() {
        if(mVoiceBar.isShown()) {
           voiceBarSuspended = true;
            toggleVoiceBar();
        }
        if(mRecordingBar.isShown()) {
           recordingBarSuspended = true;
            mRecordingBar.setVisibility(View.GONE);
        }
    }
    
    /**
     * This is called from the option select events, so the bars come back once a tool option has
     * been chosen.
     */
    private void restoreBars() {
        if(voiceBarSuspended) {
           voiceBarSuspended = false;
            toggleVoiceBar();
        }
        if(recordingBarSuspended) {
           recordingBarSuspended = false;
            mRecordingBar.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected void initQuickBar(View quickBar) {
        mQuickBar = quickBar;

        quickBarScroll = (HorizontalScrollView) quickBar.findViewById(R.id.svQuickBar);
        // Returning false lets the scroll view still handle the touch. This listener only restarts
        // the hide countdown.
        quickBarScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                resetQuickBarTimer();
                return false;
            }
        });

        // Scroll arrows
        scrollLeftButton = (AutoRepeatImageButton) quickBar.findViewById(R.id.btnLeft);
        scrollLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetQuickBarTimer();
                // The step is 40 dp converted to pixels, for example 80 px at a density of 2.0.
                // smoothScrollTo keeps the target within the scrollable range, so repeated taps at
                // an edge do not scroll past it.
                int scrollDx = (int) Utils.convertDpToPixel(40f, Utils.mApps);
                int x = quickBarScroll.getScrollX() - scrollDx;
                int y = quickBarScroll.getScrollY();
                quickBarScroll.smoothScrollTo(x, y);
                updateTimeLastShowMenubar();
            }
        });
        scrollRightButton = (AutoRepeatImageButton) quickBar.findViewById(R.id.btnRight);
        scrollRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetQuickBarTimer();
                int scrollDx = (int) Utils.convertDpToPixel(40f, Utils.mApps);
                int x = quickBarScroll.getScrollX() + scrollDx;
                int y = quickBarScroll.getScrollY();
                quickBarScroll.smoothScrollTo(x, y);
                updateTimeLastShowMenubar();
            }
        });

        handButton = (ImageButton) quickBar.findViewById(R.id.btnHand);
        handButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetQuickBarTimer();
                autoEnterOfflineMode();
                resetMenuState(true);

                updateToolSelection(handButton);
                setButtonSelected(handButton, true, R.drawable.ic_action_qbar_hand);
            }
        });

        penButton = (ImageButton) quickBar.findViewById(R.id.btnPen);

        penButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetQuickBarTimer();
                autoEnterOfflineMode();

                // A second tap on the pen closes its popover. The pen stays selected either way.
                if (penOptionsPresenter.isShown()) {
                    penOptionsPresenter.hide();
                } else {
                    suspendBars();
                    penOptionsPresenter.show(view, mDocManager.getPenColor(isOffline()), mDocManager.getPenSize(isOffline()));
                }

                updateToolSelection(penButton);
                setButtonSelected(penButton, true, R.drawable.ic_action_qbar_pen);
            }
        });

        pointerButton = (ImageButton) quickBar.findViewById(R.id.btnPointer);
        pointerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetQuickBarTimer();
                autoEnterOfflineMode();

                if (pointerOptionsPresenter.isShown()) {
                    pointerOptionsPresenter.hide();
                } else {
                    suspendBars();
                    pointerOptionsPresenter.show(view, mDocManager.laserKindNew, mDocManager.laserColorNew,mDocManager.laserColor);
                }

                updateToolSelection(pointerButton);
                setButtonSelected(pointerButton, true, R.drawable.ic_action_qbar_pointer);
            }
        });

        eraserButton = (ImageButton) quickBar.findViewById(R.id.btnEraser);
        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetQuickBarTimer();
                autoEnterOfflineMode();

                if (eraserOptionsPresenter.isShown()) {
                    eraserOptionsPresenter.hide();
                } else {
                    suspendBars();
                    eraserOptionsPresenter.show(view, mDocManager.getEraserSize(isOffline()));
                }

                updateToolSelection(eraserButton);
                setButtonSelected(eraserButton, true, R.drawable.ic_action_qbar_eraser);
            }
        });

        undoButton = (ImageButton) quickBar.findViewById(R.id.btnUndo);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetQuickBarTimer();
                autoEnterOfflineMode();
                // Undo runs only when mDocView.Left() returns true.
                if (mDocView.Left()) {
                    undoAction();
                }
                updateTimeLastShowMenubar();
            }
        });

        redoButton = (ImageButton) quickBar.findViewById(R.id.btnRedo);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetQuickBarTimer();
                autoEnterOfflineMode();
                // Redo runs only when mDocView.Right() returns true.
                if (mDocView.Right()) {
                    redoAction();
                }
                updateTimeLastShowMenubar();
            }
        });

        quickRecordButton = (ImageButton) quickBar.findViewById(R.id.btnRec);
        quickRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetQuickBarTimer();
                toggleRecording();
            }
        });

        pollButton = (ImageButton) quickBar.findViewById(R.id.btnPoll);
        pollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
                resetQuickBarTimer();
                makePoll(v);
                
               
            }
        });

        // Poll visibility is applied once here. A later change to pollEnabled needs to update
        // pollButton as well.
        if (pollEnabled) {
            pollButton.setVisibility(View.VISIBLE);
        } else {
            pollButton.setVisibility(View.GONE);
        }

        chatButton = (ImageButton) quickBar.findViewById(R.id.btnChat);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetQuickBarTimer();
                showChatBar(v);
                
            }
        });
        micButton = (ImageButton) quickBar.findViewById(R.id.btnVoiceChatMic);
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetQuickBarTimer();
                toggleVoice(v);
                
            }
        });

        speakerButton = (ImageButton) quickBar.findViewById(R.id.btnVoiceChatSpeaker);
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetQuickBarTimer();
            }
        });

        holdButton = (ImageButton) quickBar.findViewById(R.id.btnHold);
        holdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips before the timer reset, so turning hold on cancels the pending
                // hide and does not post a new one.
                holdEnabled =  !holdEnabled;
                resetQuickBarTimer();
                setButtonSelected(holdButton,  holdEnabled, R.drawable.ic_action_qbar_hold);
            }
        });

       

        
        pageSliderButton = (ImageButton) quickBar.findViewById(R.id.btnPageSlider);
        pageSliderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             resetQuickBarTimer();
                togglePageSlider(true);
            }
        });

        // Without an active conference the bar is hidden at once instead of starting the
        // countdown.
        if (confActive) {
            resetQuickBarTimer();
        } else {
            hideQuickBar();
        }
        // Extra large tablets get no scroll arrows.
        if (Utils.isXlargeTabletDevice(this)) {
            scrollLeftButton.setVisibility(View.GONE);
            scrollRightButton.setVisibility(View.GONE);
        }

    }

    @Override
    protected void showExtraButtons() {
    }
   private boolean recordingToggled = false;
    private void toggleRecording() {
        updateTimeLastShowMenubar();
        // The guards run before the button image is touched, so a refused request leaves the
        // record button as it was. The order is: mic busy, guest login, then offline mode.
        if(voiceManager.isMicOn()) {
            
            ShowMessage(Utils.getString(R.string.cannot_record_if_mic_is_busy));
            return;
        }
        if(Utils.mApps.isGuestLogin) {
         ShowMessage(R.string.alert_after_logging_in_you_can_use_conf_ing);
         return;
      } 
        if (Utils.mApps.isOfflineMode()) {
            ShowMessage(R.string.alert_not_available_recording_offline_mode);
            return;
        }
          // The animated drawable must be set before the cast below. The resource is expected to
          // be an animation-list, or the cast to AnimationDrawable fails.
          btnRecord.setImageResource(R.anim.menu_rec);
          AnimationDrawable drawable = (AnimationDrawable)  btnRecord.getDrawable();
        // There are three recorder states. Stopped starts a new recording and paused resumes it.
        // Anything else counts as recording and is stopped. The animation is started only when the
        // presenter reports success.
        if (actionRecorder.isStoped()) {
            if (recordingPresenter.startRecording(mDocView.currentpage, selectTaskIdx, Utils.mApps.getCurrentPDFName())) {
                drawable.start();
              
            }         
        } else if (actionRecorder.isPaused()) {
            if (recordingPresenter.resumeRecording(mDocView.currentpage)) {
                drawable.start();
            }
         } else {	
            drawable.stop();
            // The static image replaces the animation before stopping, so the button no longer
            // looks active.
            btnRecord.setImageResource(R.drawable.rec_ing);
            recordingPresenter.stopRecording(selectTaskIdx, false, mDataTask.task_title);
        }
        updateControlVisibility();
    }

    private int resolveColor(int colorResId) {
        return getResources().getColor(colorResId);
    }

    /**
     * The image is only swapped when the selected state actually changes, so repeated calls do not
     * tint the button again. The selected flag is always written.
     */
    private void setButtonSelected(ImageButton btn, boolean isSelected, int defaultImageId) {
        if (btn.isSelected() != isSelected) {
            if (isSelected) {
                Utils.setButtonColor(this, btn, defaultImageId, resolveColor(R.color.wenote_green_button_background));
            } else {
                btn.setImageResource(defaultImageId);
            }
        }
        btn.setSelected(isSelected);
    }

    /**
     * This clears all four tool buttons. Callers select the chosen button right after, so exactly
     * one tool ends up selected.
     */
    private void updateToolSelection(ImageButton btnToSelect) {
        updateTimeLastShowMenubar();

        setButtonSelected(handButton, false, R.drawable.ic_action_qbar_hand);
        setButtonSelected(penButton, false, R.drawable.ic_action_qbar_pen);
        setButtonSelected(pointerButton, false, R.drawable.ic_action_qbar_pointer);
        setButtonSelected(eraserButton, false, R.drawable.ic_action_qbar_eraser);
    }

    /**
     * The select events pass 4 for the pen, 5 for the eraser and 6 for the pointer. The menu state
     * is stored and resetState runs before any color or size is applied. For state 5, color is
     * ignored; the eraser event passes 0.
     */
    private void applyPenMenuState(int state, int color, int thickness) {
        mDocManager.setMenuState(state, isOffline());
        resetState();

        if (state == 4) {
            mDocManager.setPenColor(color, isOffline());

            setFlingLocked(true);
            setLinksEnabled(false);
        } else if (state == 3) {
            mDocManager.setPenColor(color, isOffline());

            setFlingLocked(true);
            setLinksEnabled(false);
        } else if (state == 6) {
        	// In state 6 the color goes into laserColor and the stamp kind instead of the pen
        	// color.
        	mDocManager.laserColor=color;
        	mDocManager.setStampKind(mDocManager.laserKind,color);        		
            setFlingLocked(true);
            setLinksEnabled(false);
        }
        
        mDocManager.isLaserMode(isOffline());

        if (state == 4) {
            mDocManager.setPenSize(thickness, isOffline());
        } else if (state == 3) {
            mDocManager.setPenSize(thickness, isOffline());
        } else if (state == 5) {
            mDocManager.setEraserSize(thickness, isOffline());
        }

        mDocManager.PenState(false, isOffline());
    }

    /**
     * laserKind is kept one above the type sent out. For example, type 0 is stored as laserKind 1.
     * laserColor receives the color index, while the color value itself goes to the stamp and to
     * sendLaserPointer.
     */
    private void applyPointerMenuState(int state, int type, int color, int colorIdx) {
        mDocManager.setMenuState(state, isOffline());
        resetState();

        mDocManager.laserColor = colorIdx;
        mDocManager.laserKind = type + 1;
        mDocManager.setStampKindNew(type, color);
        mDocManager.PenState(false, isOffline());
        mDocManager.sendLaserPointer(type, color);

        setFlingLocked(true);
        setLinksEnabled(false);
    }

    // For EventBus
    public void onEventMainThread(EraserOptionsPresenter.SetEraserMenuSelectEvent event) {
        // Bars are restored only when the eraser tool itself is chosen. The two delete choices
        // open a confirmation instead. Value 1 passes false for the current page and value 2
        // passes true for all pages.
        if (event.value == 0) { //Eraser
            applyPenMenuState(5, 0, event.size);
            restoreBars();
        } else if (event.value == 1) {      //delete current page
            confirmDelete(Utils.getString(R.string.confirm_delete_anotations_current_page), false);
        } else if (event.value == 2) {      //delete all page
            confirmDelete(Utils.getString(R.string.confirm_delete_anotations_all), true);
        }

        resetQuickBarTimer();
    }

    public void onEventMainThread(PenOptionsPresenter.SetPenMenuSelectEvent event) {
        applyPenMenuState(4, event.penColor, event.penSize);
        restoreBars();
        resetQuickBarTimer();
    }

    public void onEventMainThread(PointerOptionsPresenter.SetPointerMenuSelectEvent event) {
        applyPointerMenuState(6, event.type, event.color, event.colorIdx);
        restoreBars();
        resetQuickBarTimer();
    }
    
    
    public void slideToRight(final View view, final int visible) {
        // setFillAfter keeps the view at its translated position after the animation ends. The
        // listener is attached after startAnimation, but the animation starts on the next frame,
        // so its start and end callbacks still fire.
        TranslateAnimation animate = new TranslateAnimation(0, view.getWidth(), 0, 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(visible);

        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The view stays visible while sliding, even when the target visibility is GONE.
                // The target visibility is applied at the end.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(visible);
            }
        });
    }

    /**
     * Unlike slideToRight, visibility is set only by the listener, so the view keeps its current
     * state until the animation starts.
     */
    public void slideToLeft(final View view, final int visible) {
        TranslateAnimation animate = new TranslateAnimation(0, -view.getWidth(), 0, 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);

        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(visible);
            }
        });
    }

    /**
     * Visibility is set to GONE right away, with no listener.
     */
    public void slideToBottom(View view) {
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, view.getHeight());
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
    }

    public void slideToTop(View view) {
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, -view.getHeight());
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
    }
    
    
    
    private void showActionBarAndQuickBar() {
        mBtnToggleQuickBar.setVisibility(View.GONE);
        mLayShowHideActionBar.setVisibility(View.VISIBLE);
        
        if (confActive) {
            mQuickBar.setVisibility(View.VISIBLE);
        }
        resetQuickBarTimer();
        
    }

    /**
     * When no conference is active, the bars and the toggle button are hidden first. If an options
     * popover is still open, the bar is not hidden yet: the countdown restarts and the method
     * returns. Otherwise, unless held, only the toggle button stays visible to bring the bar back.
     */
    protected void hideQuickBar() {
        if (!confActive) {
            mLayShowHideActionBar.setVisibility(View.GONE);
            mQuickBar.setVisibility(View.GONE);

            mBtnToggleQuickBar.setVisibility(View.GONE);
        }

        if (!avHideQuickBar()) {
            resetQuickBarTimer();
            return;
        }
        if(!holdEnabled) {
        mBtnToggleQuickBar.setVisibility(View.VISIBLE);
        mLayShowHideActionBar.setVisibility(View.GONE);
        mQuickBar.setVisibility(View.GONE);
        }
    }

    private boolean holdEnabled =  false;
    private Runnable hideQuickBarRunnable = new Runnable() {
        @Override
        public void run() {
            hideQuickBar();
        }
    };

    // Restarts the auto-hide countdown of the quick bar unless it is held open
    private void resetQuickBarTimer() {
        // Removing the callback first keeps at most one hide pending, so the delay always counts
        // from the latest interaction.
        if (mQuickBar != null) {
            mQuickBar.removeCallbacks(hideQuickBarRunnable);
            if (!holdEnabled) {
                mQuickBar.postDelayed(hideQuickBarRunnable, defaultTimeoutMs);
            }
        }
    }

    @Override
    protected boolean avTogglePageSlider() {
        // The page slider is available when isTypeRecording0() holds. For together recordings it
        // is available only while togetherPageSliderEnabled is set.
        return mDataTask.isTypeRecording0() || (mDataTask.isTypeRecordNowTogether() && togetherPageSliderEnabled);
    }

    /**
     * A presenter that is still null counts as not shown. The quick bar may be hidden only while
     * none of the four option popovers is open.
     */
    protected boolean avHideQuickBar() {
        return ((pointerOptionsPresenter == null || !pointerOptionsPresenter.isShown())
                && (penOptionsPresenter == null || !penOptionsPresenter.isShown())
                && (eraserOptionsPresenter == null || !eraserOptionsPresenter.isShown())
                && (mVoiceOptionsPresenter == null || !mVoiceOptionsPresenter.isShown())
                );
    }

    @Override
    public void onSetUserStatus(String uid, int status) {
        if (mDocManager != null) {
            // An unknown uid, or a missing mDocManager, is ignored. The list refreshes only when a
            // user's status was actually changed.
            RoomUser user = mDocManager.currentRoomUsers.get(uid);
            if (user != null) {
                user.status = status;
                refreshUserList();
            }
        }
    }
    public class onStartView implements Runnable { 
        @Override
        public void run() {
         syncAndReload();
            
        }
    }
    
    public class OnStopAction implements Runnable {
        @Override
        public void run() {
            // Voice is turned off only if the stop flag was set. The flag is always cleared, so
            // one stop leads to at most one voice toggle.
            if(ViewerActivity.this.isStopped) {
             toggleVoice(false);
            }
            ViewerActivity.this.isStopped = false;
        }
    }
}
