/*
 * Sets up WebRTC's PeerConnectionFactory with a custom native library loader and reports whether
 * initialization is usable, plus small logging helpers. A static flag remembers a successful load
 * across calls.
 */
package com.dalletor.wrtc;

import android.content.Context;
import android.util.Log;

import org.webrtc.PeerConnectionFactory;

public class WrtcAndroid {
  private static final String TAG = "WrtcAndroid";
  /**
   * Set only after a successful load and never cleared, so later calls can treat a failed load as
   * already loaded.
   */
  private static boolean sNativeLibraryLoaded;

  public static boolean init(Context context) {
    boolean isInitialized = false;
    try {
      PeerConnectionFactory.InitializationOptions.Builder initializationOptions =
          PeerConnectionFactory.InitializationOptions.builder(context);

      // The loader is handed to WebRTC and queried afterwards, because initialize itself does not
      // report whether loading succeeded.
      SoLoader nativeLibraryLoader = new SoLoader();
      initializationOptions.setNativeLibraryLoader(nativeLibraryLoader);
      PeerConnectionFactory.initialize(initializationOptions.createInitializationOptions());

      if (nativeLibraryLoader.WasSuccessful()) {
        //Native library loaded
        sNativeLibraryLoaded = true;
        isInitialized = true;
      } else {
        //Did we load the native library already?
        if (!sNativeLibraryLoaded) {
          logError("Failed to load native library");
        } else {
          logInfo("Failed to load the native library. Likely already loaded");
          // A repeat call after an earlier success still counts as initialized.
          isInitialized = true;
        }
      }

      // Runs only if nothing above threw.
      AndroidVideo.printDebugInfo();
    } catch (Exception ex) {
      // Any exception leaves isInitialized false.
      logError("Exception during WebRTC initialization", ex);
    }

    return isInitialized;
  }

  public static void logInfo(String inInfo) {
    // Logs at verbose level.
    Log.v(TAG, inInfo);
  }

  public static void logError(String inError) {
    Log.e(TAG, inError);
  }

  public static void logError(String inError, Exception inException) {
    Log.e(TAG, inError, inException);
  }
}
