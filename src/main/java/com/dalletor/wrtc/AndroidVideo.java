/*
 * Asks WebRTC's Camera2Enumerator, on the application context, for the device's cameras and logs
 * their count, then each one's name and facing.
 */
package com.dalletor.wrtc;

import org.webrtc.Camera2Enumerator;
import org.webrtc.ContextUtils;

/**
 * Logs what video capture the device offers to WebRTC.
 */
class AndroidVideo {
  static void printDebugInfo() {
    Camera2Enumerator enumerator = new Camera2Enumerator(ContextUtils.getApplicationContext());
    String[] names = enumerator.getDeviceNames();
    WrtcAndroid.logInfo("Video capture devices: " + names.length);
    for (String name : names) {
      WrtcAndroid.logInfo("Camera " + name + (enumerator.isFrontFacing(name) ? " faces front" : " faces back"));
    }
  }
}
