package com.valsaza.webrtc.utils;

import org.webrtc.EglBase;

/** Holds the one root EGL context that capture and recording share. */
public final class EglUtils {
  private static EglBase rootEglBase;

  private EglUtils() {}

  public static synchronized EglBase.Context getRootEglBaseContext() {
    if (rootEglBase == null) rootEglBase = EglBase.create(null, EglBase.CONFIG_PLAIN);
    return rootEglBase.getEglBaseContext();
  }
}
