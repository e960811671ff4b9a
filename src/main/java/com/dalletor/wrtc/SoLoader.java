package com.dalletor.wrtc;

import org.webrtc.NativeLibraryLoader;

/**
 * Loads WebRTC's native library with System.loadLibrary and remembers whether it did.
 */
class SoLoader implements NativeLibraryLoader {
  /**
   * Stays false until load runs, and holds the result of the latest call only.
   */
  private boolean successful;

  @Override
  public boolean load(String name) {
    try {
      System.loadLibrary(name);
      successful = true;
    } catch (UnsatisfiedLinkError ex) {
      WrtcAndroid.logError("Failed to load " + name + ": " + ex.getMessage());
      successful = false;
    }
    return successful;
  }

  /**
   * Whether this loader loaded the library; false when WebRTC never asked it.
   */
  public boolean WasSuccessful() {
    return successful;
  }
}
