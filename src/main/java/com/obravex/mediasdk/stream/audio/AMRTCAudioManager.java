/*
 * Holds Android's audio mode, speakerphone and focus for a call between start and stop, and
 * restores the saved mode and speakerphone on stop. updateAudioDeviceState is where the output is
 * decided. It runs on start, on each headset plug broadcast, and after each default or user
 * choice. Each time, it rebuilds the set of present outputs, picks one, sets the speakerphone, and
 * notifies listeners only if the choice or the set changed. Focus changes are passed on to an
 * optional listener.
 */
package com.obravex.mediasdk.stream.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.obravex.mediasdk.log.AMRTCLogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Routes call audio: while started it holds audio focus in communication mode and plays through one output, the one the
 * user selected if present, else a wired headset, else the default device. Listeners hear each change of the selected or
 * available outputs. Call on the main thread.
 */
public class AMRTCAudioManager {
    private static final String TAG = "AMRTCAudioManager";

    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context mContext;
    private final AudioManager mAudioManager;
    /**
     * Copy-on-write, so a listener that adds or removes listeners while being notified does not
     * disturb the loop.
     */
    private final CopyOnWriteArrayList<AudioManagerEvents> mEvents = new CopyOnWriteArrayList<>();
    private AudioManager.OnAudioFocusChangeListener mFocusChangeListener;
    private boolean mRunning;
    /**
     * Saved by start and restored by stop, so the app's audio mode and speaker state come back
     * after the call.
     */
    private int mSavedAudioMode;
    private boolean mSavedSpeakerphoneOn;
    private AudioDevice mDefaultAudioDevice = AudioDevice.SPEAKER_PHONE;
    private AudioDevice mUserSelectedAudioDevice = AudioDevice.NONE;
    private AudioDevice mSelectedAudioDevice = AudioDevice.NONE;
    private Set<AudioDevice> mAudioDevices = new HashSet<>();

    /**
     * One fixed listener is used, so abandonAudioFocus in stop matches the request made in start,
     * and the app's focus listener can be swapped without asking for focus again.
     */
    private final AudioManager.OnAudioFocusChangeListener mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            AMRTCLogger.info(TAG, "audio focus change " + focusChange);
            AudioManager.OnAudioFocusChangeListener listener = mFocusChangeListener;
            if (listener != null) {
                listener.onAudioFocusChange(focusChange);
            }
        }
    };

    private final BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAudioDeviceState();
        }
    };

    private AMRTCAudioManager(Context context) {
        // The application context is kept when there is one, so this object and its receiver do
        // not hold on to a shorter-lived context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AMRTCAudioManager create(Context context) {
        return new AMRTCAudioManager(context);
    }

    /**
     * @param enableProximity the earpiece/speaker switch by the proximity sensor; this device class has none, so it is
     *                        not used
     * @param events          also added to the listeners when not null
     */
    public void start(boolean enableProximity, AudioManagerEvents events) {
        // A second start does nothing, and it does not add its events argument either.
        if (mRunning) {
            return;
        }
        mRunning = true;
        if (events != null) {
            addAudioManagerEvents(events);
        }
        mSavedAudioMode = mAudioManager.getMode();
        mSavedSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
        mAudioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // The headset plug broadcast re-runs device selection. It is registered only while running
        // and is unregistered in stop.
        mContext.registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        updateAudioDeviceState();
    }

    public void stop() {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        mContext.unregisterReceiver(mHeadsetReceiver);
        mAudioManager.setSpeakerphoneOn(mSavedSpeakerphoneOn);
        mAudioManager.setMode(mSavedAudioMode);
        mAudioManager.abandonAudioFocus(mFocusListener);
        // With these cleared, the next start always notifies listeners, even if it picks the same
        // output; the default device and the listeners survive stop.
        mSelectedAudioDevice = AudioDevice.NONE;
        mUserSelectedAudioDevice = AudioDevice.NONE;
        mAudioDevices.clear();
    }

    /**
     * The earpiece only where the device has one; otherwise the speaker.
     */
    public void setDefaultAudioDevice(AudioDevice device) {
        // The earpiece counts only with the telephony feature; on a device without it, EARPIECE
        // becomes SPEAKER_PHONE.
        mDefaultAudioDevice = device == AudioDevice.EARPIECE && !hasEarpiece() ? AudioDevice.SPEAKER_PHONE : device;
        updateAudioDeviceState();
    }

    /**
     * null turns the speaker off (the device manager's enableSpeaker(false)): the earpiece, or a plugged-in headset.
     */
    public void selectAudioDevice(AudioDevice device) {
        // null maps to EARPIECE. When a headset is plugged the earpiece is not in the set, so the
        // headset is chosen instead.
        mUserSelectedAudioDevice = device == null ? AudioDevice.EARPIECE : device;
        updateAudioDeviceState();
    }

    public AudioDevice getSelectedAudioDevice() {
        return mSelectedAudioDevice;
    }

    public void addAudioManagerEvents(AudioManagerEvents events) {
        if (events != null && !mEvents.contains(events)) {
            mEvents.add(events);
        }
    }

    public void removeAudioManagerEvents(AudioManagerEvents events) {
        mEvents.remove(events);
    }

    public void setAudioFocusChangeListener(AudioManager.OnAudioFocusChangeListener listener) {
        mFocusChangeListener = listener;
    }

    private boolean hasEarpiece() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    private void updateAudioDeviceState() {
        // Before start or after stop a choice is only stored, and it takes effect on the next
        // start.
        if (!mRunning) {
            return;
        }
        Set<AudioDevice> devices = new LinkedHashSet<>();
        devices.add(AudioDevice.SPEAKER_PHONE);
        // Bluetooth counts only when SCO audio is already on; this class never turns it on.
        if (mAudioManager.isBluetoothScoOn()) {
            devices.add(AudioDevice.BLUETOOTH);
        }
        // A wired headset and the earpiece exclude each other, so with a headset plugged the
        // earpiece is left out.
        if (mAudioManager.isWiredHeadsetOn()) {
            devices.add(AudioDevice.WIRED_HEADSET);
        } else if (hasEarpiece()) {
            devices.add(AudioDevice.EARPIECE);
        }
        AudioDevice selected;
        // The order is: the user's choice if present, then a wired headset, then the default, then
        // the speaker, which is always present. E.g. if the user chose BLUETOOTH but SCO is off, a
        // plugged headset or else the default is used.
        if (devices.contains(mUserSelectedAudioDevice)) {
            selected = mUserSelectedAudioDevice;
        } else if (devices.contains(AudioDevice.WIRED_HEADSET)) {
            selected = AudioDevice.WIRED_HEADSET;
        } else if (devices.contains(mDefaultAudioDevice)) {
            selected = mDefaultAudioDevice;
        } else {
            selected = AudioDevice.SPEAKER_PHONE;
        }
        // The speakerphone is set on every pass, before the no-change check.
        mAudioManager.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
        // Set equality compares contents and ignores order, so only a real change in the choice or
        // in the present outputs notifies listeners.
        if (selected == mSelectedAudioDevice && devices.equals(mAudioDevices)) {
            return;
        }
        mSelectedAudioDevice = selected;
        mAudioDevices = devices;
        AMRTCLogger.info(TAG, "audio device " + selected + " of " + devices);
        for (AudioManagerEvents events : mEvents) {
            // Listeners get a read-only view of the new set, which this object keeps as
            // mAudioDevices.
            events.onAudioDeviceChanged(selected, Collections.unmodifiableSet(devices));
        }
    }
}
