/*
 * Wraps android.util.Log so each level can be switched on or off through a public static flag,
 * read on every call so a change takes effect at once.
 */
package com.vellenia.ikey.activity.util;

import android.util.Log;

public class LogUtils
{
  public static boolean DEBUG = true;
  public static boolean INFO = true;
  public static boolean WARN = true;
  /**
   * Starts false, so both error overloads log nothing until it is set true.
   */
  public static boolean ERROR = false;

  public static void debug(String tag, String msg)
  {
    if (DEBUG)
      Log.d(tag, msg);
  }

  public static void info(String tag, String msg)
  {
    if (INFO)
      Log.i(tag, msg);
  }

  public static void warn(String tag, String msg, Throwable tr)
  {
    if (WARN)
      Log.w(tag, msg, tr);
  }

  public static void error(String tag, String msg, Throwable tr)
  {
    if (ERROR)
      Log.e(tag, msg, tr);
  }

  public static void debug(Class tag, String msg)
  {
    // getName gives the fully qualified class name, for example
    // com.vellenia.ikey.activity.util.PhoneMode.
    if (DEBUG)
      Log.d(tag.getName(), msg);
  }

  public static void info(Class tag, String msg)
  {
    if (INFO)
      Log.i(tag.getName(), msg);
  }

  public static void warn(Class tag, String msg, Throwable tr)
  {
    if (WARN)
      Log.w(tag.getName(), msg, tr);
  }

  public static void error(Class tag, String msg, Throwable tr)
  {
    if (ERROR)
      Log.e(tag.getName(), msg, tr);
  }
}
