package com.quatera.pokey.discover;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.BatteryManager;

import com.quatera.pokey.model.PhoneInfo;

/**
 * Device facts for the phone-status records.
 */
public class PhoneInfoDiscovery {

    /**
     * The audio output in use as one of PhoneInfo's HEADPHONE_* values. A wired headphone wins
     * over bluetooth, since Android routes the audio to it when both are there.
     */
    public static int getAudioType(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return PhoneInfo.HEADPHONE_STATUS_NONE;
        }
        int audioType = PhoneInfo.HEADPHONE_STATUS_NONE;
        // Every output device is looked at, so the result does not depend on the order the devices
        // come in.
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    // Returns at once, since no later device can outrank a wired one.
                    return PhoneInfo.HEADPHONE_STATUS_WIRED;
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                case AudioDeviceInfo.TYPE_BLE_HEADSET:
                    // Overwrites a bluetooth speaker found earlier: bluetooth headphones outrank
                    // it.
                    audioType = PhoneInfo.HEADPHONE_STATUS_BLUETOOTH;
                    break;
                case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                    // A speaker counts only while nothing else was found; speaker then A2DP and
                    // A2DP then speaker both give BLUETOOTH.
                    if (audioType == PhoneInfo.HEADPHONE_STATUS_NONE) {
                        audioType = PhoneInfo.HEADPHONE_STATUS_BLUETOOTH_SPEAKER;
                    }
                    break;
                default:
                    break;
            }
        }
        return audioType;
    }

    public static boolean isBatteryCharging(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // No battery service reads as not charging.
        return batteryManager != null && batteryManager.isCharging();
    }
}
