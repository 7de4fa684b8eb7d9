package com.galrovio.openmobileapi.service.terminals.pluginterminal;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
