package com.zalleria.powwow.android.ui;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.artifex.mupdf.AsyncTask;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zalleria.android.wenote.client.WenoteApiAsyncTask;
import com.zalleria.android.wenote.client.WenoteService;
import com.zalleria.android.wenote.client.model.ServerInfo;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.adapters.RoomUserListAdapter;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.ui.widget.AlphaImageButton;
import com.zalleria.powwow.android.util.ActionRecorder;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.powwow.android.voice.BarLevelDrawable;
import com.zalleria.powwow.android.voice.VoiceCommunicationManager;
import com.zalleria.powwow.android.voice.VoiceOptionsPresenter;
import com.zalleria.powwow.android.voice.VoiceStream;
import java.util.TimerTask;

public class ViewerActivity extends FileViewerActivity implements RoomUserListAdapter.Callbacks, DialogResultListener, PDFReaderView.EventsListener,
        RoomInfoDialogFragment.RoomInfoDialogListener,
        UserListFragment.Callbacks, VoiceStream.MicrophoneInputListener {
    private static ViewerActivity instance = null;
    ServerInfo serverInfo;
    private TimerTask timerTask = null;
    private boolean isVoiceOn = false;
    private boolean isStopped = false;
    private boolean isAudioStopped = false;
    private boolean isPaused = false;
    private boolean bottomLightShown = false;
    private boolean bottomExtraShown = false;
    private ImageButton voiceButton;
    private ImageButton speakerButton;
    MenuItem filesMenuItem;
    MenuItem membersMenuItem;
    MenuItem requestMasterMenuItem;
    private ImageButton memberButton;
    private ImageButton autoReplayButton;
    private ImageButton chatButton;
    private ImageButton extraButton;

    private ChatPresenter chatPresenter = null;
    protected VoiceOptionsPresenter mVoiceOptionsPresenter = null;

    private GlobalApps globalApps;
    MenuItem roomInfoMenuItem;
    private ProgressDialog downloadDialog;
    private AlphaImageButton nextAlphaButton = null;
    private AlphaImageButton micButton = null;

    private ImageView onlineIconView = null;
    private ActionRecorder actionRecorder;
    private Animation fadeAnimation;
    private Vibrator vibrator;

    private TextView messageText;
    private TextView timeText;
    private ImageView pageImageView;

    private AsyncTask<Void, Void, Void> backgroundTask = null;

    private boolean drawingMenuShown = false;

    /**
     * Gates every mic, listener and voice-bar change until voice has been enabled for this room.
     */
    private boolean isInitialized = false;
    private VoiceCommunicationManager voiceManager = new VoiceCommunicationManager(this);

    private void showVoiceDialog(View anchorView) {
        final String title;
        final String message;
        if (voiceManager.isOn()) {
            title = Utils.getString(R.string.meeting_without_voice);
            message = Utils.getString(R.string.proceed_meeting_without_voice);
        } else {
            title = Utils.getString(R.string.meeting_with_voice);
            message = Utils.getString(R.string.proceed_meeting_with_voice);
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setMessage(message).setCancelable(true)
                .setTitle(title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The room info is pushed after the toggle, so it carries the new on
                        // state.
                        toggleVoice(!voiceManager.isOn());
                        mDocManager.updateRoomInfo(mDataTask.task_title,
                                globalApps.conferencePass, mDataTask.chatOpt,
                                mDataTask.dCodeOpt, mDataTask.task_secure,
                                voiceManager.isOn(), mDataTask.avAttendeeMic);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
        updateTimeLastShowMenubar();

        if( Utils.mApps.debuggable)
        {
            mVoiceOptionsPresenter.show(anchorView, mDataTask.avVoice, mDataTask.avAttendeeMic, mDataTask.isSpeakerOn , mDataTask.useNoiseCancelling);
        } else {
            mVoiceOptionsPresenter.show(anchorView, mDataTask.avVoice, mDataTask.avAttendeeMic, mDataTask.isSpeakerOn, mDataTask.useNoiseCancelling);
        }
    }

    @Override
    public void onStream(String outputLine) {
        double b = Math.random() * 2000;    // random decimal in range 0-2000
        // Exponential smoothing keeps 80% of the previous level and takes 20% of the new sample,
        // so 1000 then 0 gives 800.
        smoothedLevel = smoothedLevel * smoothingFactor + b * (1 - smoothingFactor);
        // Once NaN gets in, every later smoothed value would stay NaN, so it is reset to 0.
        if (Double.isNaN(smoothedLevel)) {
            smoothedLevel = 0;
        }
        // amplitudeScale is 2500 / 10^4.5, about 0.079, so a smoothed level near 12.65 maps to 0
        // dB and 1000 maps to about 38 dB. A smoothed level of 0 gives negative infinity.
        double level = 20 * Math.log10(amplitudeScale * smoothedLevel); // dB level

        this.updateMicLevelBar(level);
    }

    BarLevelDrawable inputLevelDrawable;

    double amplitudeScale = 2500 / Math.pow(10, 4.5);
    double smoothedLevel = 0d;
    double smoothingFactor = 0.8;
    /**
     * An empty string means no current speaker.
     */
    String currentSpeakerId = "";

    boolean onlineIconBlink = false;

    /**
     * Each call switches to the other drawable, so calls on a timer make the icon blink.
     */
    private void toggleOnlineIcon() {
        if (onlineIconBlink) {
            this.onlineIconView.setImageResource(R.drawable.online_green_alpha1);
        } else {
            this.onlineIconView.setImageResource(R.drawable.online_green);
        }
        onlineIconBlink = !onlineIconBlink;
    }

    @Override
    public void onUpdateRoomInfo(String title, String pass, String chatOption, String dCodeOpt, boolean secure, boolean voice, boolean avAttendeeMic, boolean coWork){
        if (mDataTask != null) {
            mDataTask.task_title = title;
            globalApps.conferencePass = pass;
            mDataTask.chatOpt = chatOption;
            mDataTask.dCodeOpt = dCodeOpt;
            mDataTask.task_secure = secure ? 1 : 0;
            mDataTask.task_secret = pass.equals("") ? 0 : 1;
            mDataTask.avAttendeeMic = avAttendeeMic;
            mDocManager.updateRoomInfo(title, pass, chatOption, dCodeOpt, mDataTask.task_secure, mDataTask.avVoice, avAttendeeMic);
            chatPresenter.setEnable(mDataTask.avChat());
            updateVoiceButtons();
            if(coWork){
                if(mDocManager.mAuthType != 2)
                    ShowMessage(R.string.alert_creator_changed_authtype_2);
                mDocManager.sendChangeAuthType(2);
            } else{
                if(mDocManager.mAuthType != 0)
                    ShowMessage(R.string.alert_creator_changed_authtype_0);
                mDocManager.sendChangeAuthType(0);
                // When co-work ends and this user lacks authority, the local list marks the user
                // as master before the change is broadcast and the authority tools are turned on.
                if( mDocManager.isAuthority() == false){
                    mDocManager.currentRoomUsers.get(Utils.mApps.getUserNo()).master = 1;
                    sendMasterChange(Utils.mApps.getUserId_2());
                    onAuthorityToolOnoff(true);
                }
            }
        }
    }
    @Override
    public void onUpdateRoomInfo(String title, String pass, String chatOption, String dCodeOpt, int secure, boolean voice, boolean avAttendeeMic) {
        if (mDataTask != null) {
            if( Utils.mApps.useVoice() && mDataTask.isTypeConferNow()){
                if( mDataTask.avVoice != voice){ // 음성 채팅 토글 했을경우
                    if(voice)
                        ShowMessage(Utils.getString(R.string.use_voice));
                    else
                        ShowMessage(Utils.getString(R.string.do_not_use_voice));

                    toggleVoice(voice); // true 면 음성서버접속이 false 면 해제함(stopVoice 호출하기 때문)
                    mDataTask.avVoice = voice;
                    mDataTask.avAttendeeMic = avAttendeeMic;
                    isInitialized = voice;
                }
                // 음성 채팅 토글과 관련없는 다른 정보가 변경되어 왔을때도 될수있기 때문에 위에 if문과 상관없이 Data 업데이트 해줘야한다.
                mDataTask.avVoice = voice;

            } else {
                // For other room types, or when voice is not in use, only the local voice state is
                // toggled and no voice server is contacted.
                voiceManager.toggle(voice);
            }
            // Once the attendee-mic permission is withdrawn, a user without authority has an open
            // mic closed.
            if( avAttendeeMic == false && mDocManager.isAuthority() == false) {
                if( voiceManager.isMicOn() == true){
                    toggleMic( false );
                }
            }
            mDataTask.avAttendeeMic = avAttendeeMic;
            mDataTask.task_title = title;
            globalApps.conferencePass = pass;
            mDataTask.chatOpt = chatOption;
            mDataTask.dCodeOpt = dCodeOpt;
            mDataTask.task_secure = secure;
            mDataTask.task_secret = pass.equals("") ? 0 : 1;
            chatPresenter.setEnable(mDataTask.avChat());
            updateVoiceButtons();
        }
    }

    /**
     * Retries until a response arrives, with no limit on attempts. The caller uses 20000 ms, which
     * is 20 seconds.
     */
    private void retryVoiceServerLater(int delayInMillis) {
        postDelayedTask(new Runnable() {
            @Override
            public void run() {
                requestVoiceServer();
            }
        }, delayInMillis);
    }

    private void requestVoiceServer() {
        Wenote.getVoiceServer(mDocManager.roomId, "", new WenoteApiAsyncTask.Callback() {
            @Override
            public void onResponse(WenoteService.BasicResultWrapper result) {
                // The wait indicator is hidden on failure as well, because a retry is scheduled
                // instead.
                Utils.HideWait();
                if (result != null) {
                    // A non-null result is assumed to be a ServerInfoWrapper.
                    serverInfo = ((WenoteService.ServerInfoWrapper) result).map;

                    startVoice();
                } else {
                    retryVoiceServerLater(20000);
                }
            }
        });
    }

    /**
     * Acts only when server info, the doc manager and the room's voice flag are all present.
     * mIsVoiceOn is set before restoreVoiceState, which returns without doing anything unless that
     * flag is true.
     */
    private void startVoice() {
        if (serverInfo != null && mDocManager != null && mDataTask.avVoice) {
            stopVoice(); // 기존 정보 있으면 대체
            mDocManager.mAvVoice = true;

            if (voiceManager != null) {
                voiceManager.start(serverInfo, Utils.mApps.getUserId_2(), mDocManager.roomId);
                voiceManager.toggle(true);
                mDocManager.mIsVoiceOn = true;
                restoreVoiceState();
            }
        }
    }

    /**
     * Listening and the mic are stopped before voiceManager.stop(), because both helpers check the
     * manager's speaker and mic state. mAvVoice is cleared even if the manager was already off.
     */
    private void stopVoice() {
        if (mDocManager != null && mDataTask.avVoice) {
            if (voiceManager != null && voiceManager.isOn()) {
                stopListening();
                stopMic();
                voiceManager.stop();
                voiceManager.toggle(false);
            }
            mDocManager.mAvVoice = false;
        }
    }

    /**
     * Does nothing unless voice was initialized. The doc manager is reattached first. Server info
     * is requested only when none is cached.
     */
    private void resumeVoice() {
        if (isInitialized) {
            voiceManager.setDocManager(mDocManager);
            if (serverInfo == null) {
                requestVoiceServer();
            } else {
                startVoice();
            }

        }
    }

    public void toggleSound(View v) {
        if (mDocManager.mAvVoice) {
            if (mDocManager.mIsSoundOn == false) {
                startListening();
                mDocManager.mIsSoundOn = true;
            } else {
                stopListening();
                mDocManager.mIsSoundOn = false;
            }
            updateVoiceButtons();
        }
        updateTimeLastShowMenubar();
    }

    /**
     * Only users without authority go through this path, and for them the menubar timer is
     * refreshed. An active recording blocks turning the mic on.
     */
    private void toggleMic(boolean toggle) {
        Log.e("ViewerActivity", "toggleMic : " + toggle + ", MIC : " + mDocManager.mIsMicOn);
        if (!mDocManager.isAuthority()) {
            if (mDocManager.mAvVoice) {
                if (toggle) {
                    if (actionRecorder.isRecording()) {
                        ShowMessage(Utils.getString(R.string.cannot_use_mic_while_recording));
                        return;
                    }
                    startMic();
                    mDocManager.mIsMicOn = true;
                }
                else {
                    stopMic();
                    mDocManager.mIsMicOn = false;
                }
                updateVoiceButtons();
            }
            updateTimeLastShowMenubar();
        }
    }

    public void toggleMic() {
        if (canControlVoice() && mDocManager.mAvVoice) {
            if (!voiceManager.isMicOn()) {
                if (actionRecorder.isRecording()) {
                    ShowMessage(Utils.getString(R.string.cannot_use_mic_while_recording));
                    return;
                }
                startMic();
                mDocManager.mIsMicOn = true;
            } else {
                stopMic();
                mDocManager.mIsMicOn = false;
            }
            updateVoiceButtons();
        }
        updateTimeLastShowMenubar();
    }

    public void toggleMic(View v) {
    }

    public void toggleVoice(View v) {
        showVoiceDialog(v);
    }

    /**
     * Nothing changes until server info is known. avVoice and isInitialized are set before
     * startVoice because startVoice requires avVoice, and the mic and listener helpers require
     * isInitialized.
     */
    public void toggleVoice(boolean toggle) {
        if (voiceManager != null) {
            if (serverInfo != null) {
                if (toggle) {
                    if (!voiceManager.isOn()) {
                        mDataTask.avVoice = true;
                        isInitialized = true;
                        startVoice();
                    }
                    showVoiceBar();
                } else {
                    stopVoice();
                    hideVoiceBar();
                }
                updateVoiceButtons();
            }
            updateTimeLastShowMenubar();
        }
    }

    /**
     * This is true whenever the device reports a line number or a phone type other than 0
     * (PHONE_TYPE_NONE).
     */
    private boolean isPhoneInCall() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm.getLine1Number() != null || tm.getPhoneType() != 0);
    }

    /**
     * With multi-user voice, anyone may control voice in a room of at most two online users.
     * Otherwise only a user with authority may.
     */
    private boolean canControlVoice() {
        if( Utils.mApps.useVoiceMultiUser() )
            return mDocManager.isAuthority() || mDocManager.currentRoomUsers.getOnlineUserCount() <= 2;
        else {
            return mDocManager.isAuthority();
        }
    }

    /**
     * Set and cleared only for users other than this one and the master.
     */
    boolean otherUserSpeaking = false;
    boolean voiceBarSuppressed = false;
    /**
     * Rules are checked in order. Without authority or attendee-mic permission this is always
     * false. If the current speaker is the master, the answer is true. With multi-user voice in a
     * room of at most two online users, it is true.
     */
    private boolean canSpeak() {
        if (mDocManager.isAuthority() || mDataTask.avAttendeeMic) {

            if (mDocManager.currentRoomUsers.isMaster(currentSpeakerId)) {
                return true;
            }

            if( Utils.mApps.useVoiceMultiUser() && mDocManager.currentRoomUsers.getOnlineUserCount() <= 2)
                return true;

            // If this device is already transmitting, a stale other-speaker flag is cleared so
            // this user keeps the floor.
            if( voiceManager.avMic() == true) otherUserSpeaking = false;
            if (mDocManager.isAuthority()) {
                // An empty speaker id, a null one, or the literal "null" all mean nobody holds the
                // floor.
                if( currentSpeakerId == null || currentSpeakerId.equals("") || currentSpeakerId.equals("null") ) {
                    return true;
                }

                if( mDocManager.mIsMicOn)
                    return !otherUserSpeaking && voiceManager.avMic();
                else
                    return !otherUserSpeaking;
            } else {
                // A user without authority may speak when nobody else is speaking, or when already
                // transmitting.
                return !otherUserSpeaking || voiceManager.avMic();
            }
        } else {
            return false;
        }
    }

    /**
     * For a user without authority, the muted mic button is enabled only when canSpeak allows it.
     * The speaker state is shown on nextAlphaButton, and speakerButton stays hidden.
     */
    private void updateVoiceButtons() {     // 음성 버튼들 상태값 재설정
        if (voiceManager != null) {
            if (voiceManager.isOn()) {
                if (voiceManager.isMicOn()) {
                    if( mDocManager.isAuthority()) {
                        setButtonEnabledState(micButton, true, R.drawable.ic_action_qbar_mic_talking);
                    } else {
                        setButtonEnabledState(micButton, true, R.drawable.ic_action_qbar_mic_talking);
                    }
                }
                else {
                    if( mDocManager.isAuthority()) {
                        setButtonEnabledState(micButton, true, R.drawable.ic_action_qbar_mic_mute);
                    } else {
                        setButtonEnabledState(micButton, canSpeak(), R.drawable.ic_action_qbar_mic_mute);
                    }
                }

                if (voiceManager.isSpakerOn()) {
                    setButtonEnabledState(speakerButton, true, R.drawable.icon_speaker);
                    setButtonEnabledState(nextAlphaButton, true, R.drawable.ic_action_qbar_spk);
                } else {
                    setButtonEnabledState(speakerButton, true, R.drawable.icon_speaker_mute);
                    setButtonEnabledState(nextAlphaButton, true, R.drawable.ic_action_qbar_spk_mute);
                }

                if (voiceManager.isOn()) {
                    setButtonEnabledState(voiceButton, true, R.drawable.ic_action_qbar_mic);
                }

                micButton.setVisibility(View.VISIBLE);
                speakerButton.setVisibility(View.GONE);
                nextAlphaButton.setVisibility(View.VISIBLE);

                showVoiceBar();
            } else {
                hideVoiceBar();

                setButtonEnabledState(voiceButton, true, R.drawable.ic_action_qbar_mic_mute);
            }

            // The voice button is shown only for conference-now rooms with voice enabled, and this
            // method never hides it.
            if (mDataTask.isTypeConferNow() && Utils.mApps.useVoice() ) {
                voiceButton.setVisibility(View.VISIBLE);
            }
        } else {
            hideVoiceBar();
        }
    }

    @Override
    protected void showVoiceBar() {
        // The bar is shown only when voice is on, has been initialized and is not suppressed.
        if (voiceManager.isOn() && isInitialized && voiceBarSuppressed == false) {
            mVoiceBar.setVisibility(View.VISIBLE);

            inputLevelDrawable.setVisibility(View.VISIBLE);
            layoutChanage();
        }
    }

    private void hideVoiceBar() {
        inputLevelDrawable.setVisibility(View.GONE);
        mVoiceBar.setVisibility(View.GONE);
        layoutChanage();
    }

    private void startMic() {
        if (isInitialized) {
            if (voiceManager == null)
                return;

            if (actionRecorder.isRecording()) {
                ShowMessage(Utils.getString(R.string.cannot_use_mic_while_recording));
                return;
            }

            if (!voiceManager.isMicOn()) {
                // In single-user voice mode, listening is stopped before transmitting, so the
                // device never sends and receives at once.
                if( Utils.mApps.useVoiceMultiUser() == false && voiceManager.isSpakerOn())
                    voiceManager.stopListener();
                if (voiceManager.isJoind()) {
                    voiceManager.startSpeakerNew(isPhoneInCall());
                    mDocManager.sendSetSpeaker(true);
                    // Status 3 marks this user as talking.
                    mDocManager.sendSetMyStatus(3);
                }
            }
        }
    }

    private void stopMic() {
        if (isInitialized && voiceManager.isMicOn()) {
            voiceManager.stopSpeakerNew();
            mDocManager.sendSetSpeaker(false);
            updateMyStatus();
        }
    }

    /**
     * Status 3 means the mic is on, 1 means offline and 0 covers every other case.
     */
    private void updateMyStatus() {
        if (isInitialized && voiceManager.isMicOn()) {
            mDocManager.sendSetMyStatus(3);
        } else if (mDocManager.isOffline()) {
            mDocManager.sendSetMyStatus(1);
        } else {
            mDocManager.sendSetMyStatus(0);
        }
    }

    private void startListening() {
        if (isInitialized) {
            // Single-user mode closes the mic before listening. The listener is stopped first so
            // it restarts with the current phone state.
            if( Utils.mApps.useVoiceMultiUser() == false)
                stopMic();

            if (voiceManager.isJoind()) {
                stopListening();
                voiceManager.startListener(isPhoneInCall());
            }
        }
    }

    private void stopListening() {
        if (isInitialized && voiceManager.isSpakerOn()) {
            voiceManager.stopListener();
        }
    }

    /**
     * After voice starts, a user with authority gets the mic back if it was on. Other users get
     * listening back if sound was on.
     */
    private void restoreVoiceState() {
        if (voiceManager != null && isInitialized) {
            if (mDocManager.mIsVoiceOn) {
                if (mDocManager.isAuthority()) {
                    if (mDocManager.mIsMicOn) {

                        if (actionRecorder.isRecording()) {
                            ShowMessage(Utils.getString(R.string.cannot_use_mic_while_recording));
                            return;
                        }

                        startMic();
                    }
                } else {
                    if (mDocManager.mIsSoundOn) {
                        startListening();
                    }
                }
                updateVoiceButtons();
            }
        }
    }

    private void onOtherUserSpeaking(String id) {   // 다른 유저가 발화 상태일 때의 처리
        // This user's own id and the master's id never count as another speaker.
        if (!Utils.mApps.getUserId_2().equals(id) && !mDocManager.currentRoomUsers.isMaster(id)) {
            otherUserSpeaking = true;
            // In rooms of more than two online users, a user without authority gives up the
            // speaker slot while someone else talks.
            if( mDocManager.isAuthority() == false && mDocManager.currentRoomUsers.getOnlineUserCount() > 2 )
                mDocManager.sendSetSpeaker(false);
            if( voiceManager.isMicOn() && mDocManager.isAuthority() == false && mDocManager.currentRoomUsers.getOnlineUserCount() > 2 ) {    // 마이크활성화 + 권한없을 때
                voiceManager.stopSpeakerNew();  // 송출 끊기
                mDocManager.mIsMicOn = false;   // 마이크 상태 톡버튼 비활성화상태로 설정
            }
        }
    }

    private void onOtherUserQuiet(String id) {  // 다른 유저의 발화가 모두 끝났을 때의 처리
        if (!Utils.mApps.getUserId_2().equals(id) && !mDocManager.currentRoomUsers.isMaster(id)) {
            otherUserSpeaking = false;
            if (voiceManager != null)
                voiceManager.updateLastStreamTime();
        }
    }

    public void onEventMainThread(VoiceOptionsPresenter.VoiceOptionsChangeEvent event) {
        voiceManager.changeConfig(event.bitrate, event.streamType, event.inputType, event.sampleRate );
        // The mic and the listener are restarted so the new bitrate, stream and input settings
        // take effect.
        if( voiceManager.isMicOn()) {
            voiceManager.stopSpeakerNew();
            voiceManager.startSpeakerNew(isPhoneInCall());
        }

        if( voiceManager.isSpakerOn()) {
            voiceManager.stopListener();
            voiceManager.startListener(isPhoneInCall());
        }
        Log.e("Main", String.format("Bitrate : %d, StreamType : %d, InputType %d", event.bitrate, event.streamType, event.inputType));
    }

    public void onEventMainThread(VoiceOptionsPresenter.UseVoiceOptionChangedEvent event) {
        toggleVoice(event.useVoice);
        // Only the room creator pushes the new voice setting to the room.
        if (mDocManager.isMYCreate) {
            mDocManager.updateRoomInfo(mDataTask.task_title, globalApps.conferencePass, mDataTask.chatOpt, mDataTask.dCodeOpt, mDataTask.task_secure, event.useVoice, mDataTask.avAttendeeMic);
        }
    }

    public void onEventMainThread(VoiceOptionsPresenter.AvAttendeeMicOptionChangedEvent event) {
        if (mDataTask != null) {
            mDataTask.avAttendeeMic = event.avAttendeeMic;

            // The voice flag sent is the manager's current on state.
            mDocManager.updateRoomInfo(mDataTask.task_title, globalApps.conferencePass, mDataTask.chatOpt, mDataTask.dCodeOpt, mDataTask.task_secure, voiceManager.isOn(), mDataTask.avAttendeeMic);
            updateVoiceButtons();
        }
    }

    public void onEventMainThread(VoiceOptionsPresenter.SpeakerOnOffOptionChangedEvent event) {

        if (event.isOn == false && isPhoneInCall()) {
            voiceManager.changeConfig(0);
        } else {
            voiceManager.changeConfig(3);
        }

        // The listener is restarted so the new output config is applied.
        if (voiceManager.isSpakerOn()) {
            voiceManager.stopListener();
            voiceManager.startListener(isPhoneInCall());
        }

        mDataTask.isSpeakerOn = event.isOn;

    }

    public void onEventMainThread(VoiceOptionsPresenter.UseNoiseCancellingChangedEvent event) {
        if (event.useOption) {
            voiceManager.changeConfigAudioSource(7);
        } else {
            voiceManager.changeConfigAudioSource(1);
        }

        if (voiceManager.isMicOn()) {
            voiceManager.startSpeakerNew(isPhoneInCall());
        }

        mDataTask.useNoiseCancelling = event.useOption;

    }

    private void onRoomInfoClicked() {
        updateTimeLastShowMenubar();
        if (Utils.mApps.isGuestLogin) {
            ShowMessage(R.string.alert_after_logging_in_you_can_use_conf_ing);
        } else {
            showRoomInfo();
        }
    }

    private void onQuickBarClick(View view) {
        updateTimeLastShowMenubar();
        toggleFileSelectPresenter(view);
    }


    private void requestAuthority() {
        confirmReqAuthority(R.string.confirm_request_authority);
    }

    private SlidingMenu slidingMenu = null;

    private void toggleMenu() {
        updateTimeLastShowMenubar();
        if (slidingMenu != null) {
            if (slidingMenu.isMenuShowing()) {
                slidingMenu.showContent();
            } else {
                slidingMenu.showMenu(true);
            }
        }
    }

    /**
     * A hidden item is left alone. A disabled item gets a light-gray copy of the icon.
     */
    private void updateRequestMasterIcon() {
        if (requestMasterMenuItem.isVisible() == false) {
            return;
        }

        Drawable drawableIcon = this.getResources().getDrawable(R.drawable.ic_action_duplex);
        if (requestMasterMenuItem.isEnabled()) {
            requestMasterMenuItem.setIcon(drawableIcon);
        } else {
            requestMasterMenuItem.setIcon(Utils.convertDrawableToGrayScale(drawableIcon, Color.LTGRAY));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu items are looked up only on the first call. The members and request-master items
        // start hidden.
        if (Utils.mApps.useNewUI()) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getSupportMenuInflater().inflate(R.menu.viewer, menu);

            if (filesMenuItem == null) {
                filesMenuItem = menu.findItem(R.id.menu_files);
            }

            if (membersMenuItem == null) {
                membersMenuItem = menu.findItem(R.id.menu_members);
                setMenuItemVisible(membersMenuItem, false);
            }

            if (requestMasterMenuItem == null) {
                requestMasterMenuItem = menu.findItem(R.id.menu_request_master);

                setMenuItemVisible(requestMasterMenuItem, false);
            }

            if (roomInfoMenuItem == null) {
                roomInfoMenuItem = menu.findItem(R.id.menu_roominfo);

            }
            // Control visibility is updated only once the quick bar exists.
            if (mQuickBar != null)
                updateControlVisibility();

        }
        return super.onCreateOptionsMenu(menu);
    }
}
