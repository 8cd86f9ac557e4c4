/*
 * Shows a popover of four voice-option toggles and publishes each change on the default EventBus.
 * init must run before show, because show builds the popover from the stored activity. show waits
 * 50 ms, then looks up the toggles, sets their starting states and attaches click listeners that
 * post one event per toggle. Closing the popover posts a VoiceOptionsChangeEvent built from the
 * speaker and noise-cancelling toggles.
 */
package com.zalleria.powwow.android.voice;

import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.pdf.PDFManager;
import com.zalleria.powwow.android.ui.widget.PopoverViewGray;
import com.zalleria.powwow.android.util.Utils;

import de.greenrobot.event.EventBus;

public class VoiceOptionsPresenter
{
    private FrameLayout container = null;
    private PopoverViewGray popover;
    private FragmentActivity activity;
    public GlobalApps mApps;
    protected PDFManager mDocManager;
    LayoutInflater layoutInflater;

    private ToggleButton useVoiceToggle;
    private ToggleButton attendeeMicToggle;
    private ToggleButton speakerToggle;
    private ToggleButton noiseCancellingToggle;

    /**
     * Leaves the activity unset; init supplies it.
     */
    public VoiceOptionsPresenter(FrameLayout container, PDFManager docManager)
    {
        this.container = container;
        this.mDocManager = docManager;
    }

    /**
     * These event types carry the new checked state of the matching toggle to EventBus
     * subscribers.
     */
    public class UseVoiceOptionChangedEvent {
        public boolean useVoice = false;

        public UseVoiceOptionChangedEvent(boolean useVoice) {
            this.useVoice = useVoice;
        }
    }

    public class AvAttendeeMicOptionChangedEvent {
        public boolean avAttendeeMic = false;

        public AvAttendeeMicOptionChangedEvent(boolean avAttendeeMic) {
            this.avAttendeeMic = avAttendeeMic;
        }
    }

    public class UseNoiseCancellingChangedEvent {
        public boolean useOption = false;

        public UseNoiseCancellingChangedEvent(boolean useOption) {
            this.useOption = useOption;
        }
    }

    public class SpeakerOnOffOptionChangedEvent {
        public boolean isOn = false;

        public SpeakerOnOffOptionChangedEvent(boolean isOn) {
            this.isOn = isOn;
        }
    }

    /**
     * The constructor overwrites every field default. Posted when the popover closes, with the
     * speaker (output stream) and noise-cancelling (input source) choices.
     */
    public class VoiceOptionsChangeEvent {

        public int bitrate = 64001;
        public int streamType = AudioManager.STREAM_MUSIC;
        public int inputType = MediaRecorder.AudioSource.VOICE_RECOGNITION;
        public int sampleRate = 44100;

        public VoiceOptionsChangeEvent(int bitrate, int streamType, int inputType, int sampleRate) {

            this.bitrate = bitrate;
            this.streamType = streamType;
            this.inputType = inputType;
            this.sampleRate = sampleRate;
        }
    }

    /**
     * The three dependent toggles are enabled exactly when the use-voice toggle is checked. This
     * runs after the wiring and on each use-voice click.
     */
    private void updateToggleStates() {
        if (useVoiceToggle.isChecked()) {
            attendeeMicToggle.setEnabled(true);
            speakerToggle.setEnabled(true);
            noiseCancellingToggle.setEnabled(true);
        }
        else {

            attendeeMicToggle.setEnabled(false);
            speakerToggle.setEnabled(false);
            noiseCancellingToggle.setEnabled(false);
        }

    }

    public void show(View view, boolean useVoice, boolean avAttendeeMic, boolean isSpeakerOn, boolean noiseCancellingOn)
    {
        // Uses the activity stored by init.
        popover = new PopoverViewGray(activity, R.layout.viewer_voice_options);

        popover.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(250, activity), (int)Utils.convertDpToPixel(250, activity)));

        popover.setDelegate(new PopoverViewGray.PopoverViewGrayDelegate() {
            @Override
            public void popoverViewWillShow(PopoverViewGray view) {
            }

            @Override
            public void popoverViewDidShow(PopoverViewGray view) {
            }

            @Override
            public void popoverViewWillDismiss(PopoverViewGray view) {
            }

            @Override
            public void popoverViewDidDismiss(PopoverViewGray view) {
                // The toggles stay null until the delayed runnable runs, so closing the popover
                // before then posts nothing.
                if (speakerToggle != null && noiseCancellingToggle != null) {
                    // Example: speaker checked gives STREAM_MUSIC, otherwise STREAM_VOICE_CALL.
                    // Noise-cancelling checked gives VOICE_COMMUNICATION, otherwise MIC. A default
                    // bitrate of 64000 is sent as 64001.
                    EventBus.getDefault().post(new VoiceOptionsChangeEvent(Utils.mApps.getDefaultsBitrate() == 64000 ? 64001 : Utils.mApps.getDefaultsBitrate(),
                            speakerToggle.isChecked() ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL,
                            noiseCancellingToggle.isChecked() ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC,
                            Utils.mApps.getDefaultSamplingRate()));
                }
            }
        });

        // The views are looked up 50 ms after the popover is created, and the fields are
        // reassigned on every show.
        popover.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {

                useVoiceToggle = (ToggleButton)popover.findViewById(R.id.chkUseVoice);
                attendeeMicToggle = (ToggleButton)popover.findViewById(R.id.chkAvAttendeeMic);
                speakerToggle = (ToggleButton) popover.findViewById(R.id.chkSpeaker);
                noiseCancellingToggle = (ToggleButton) popover.findViewById(R.id.chkUseNoiseCancelling);

                useVoiceToggle.setChecked(useVoice);
                attendeeMicToggle.setChecked(avAttendeeMic);
                speakerToggle.setChecked(isSpeakerOn);
                noiseCancellingToggle.setChecked(noiseCancellingOn);

                useVoiceToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The event is posted before the dependent toggles are enabled or
                        // disabled.
                        EventBus.getDefault().post(new UseVoiceOptionChangedEvent(useVoiceToggle.isChecked()));
                        updateToggleStates();
                    }
                });

                attendeeMicToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        EventBus.getDefault().post(new AvAttendeeMicOptionChangedEvent(attendeeMicToggle.isChecked()));
                    }
                });

                speakerToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        EventBus.getDefault().post(new SpeakerOnOffOptionChangedEvent(speakerToggle.isChecked()));
                    }
                });

                noiseCancellingToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new UseNoiseCancellingChangedEvent(noiseCancellingToggle.isChecked()));
                    }
                });

                popover.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 50);

                updateToggleStates();

                // 서버가 아닐 때 toggle 들을 disable 해준다.
                if (!mDocManager.isMYCreate) {
                    useVoiceToggle.setEnabled(false);
                    attendeeMicToggle.setEnabled(false);
                }
            }
        }, 50);

        popover.showPopoverFromRectInViewGroup(container, PopoverViewGray.getFrameForView(view), PopoverViewGray.PopoverArrowDirectionDown, true);
    }

    public void init(FragmentActivity activity)
    {
        this.activity = activity;

        layoutInflater = this.activity.getLayoutInflater();
    }

    public boolean isShown()
    {
        // False before the first show and after the popover is dismissed.
        if(popover != null && popover.isShown())
            return true;
        else
            return false;
    }

    public void destroy(){

    }

    public void hide()
    {
        if(popover != null && popover.isShown())
            popover.dissmissPopover(false);
    }
}
