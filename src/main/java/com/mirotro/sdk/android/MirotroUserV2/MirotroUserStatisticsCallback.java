/*
 * Reports one statistics event as three strings: its type, view and name.
 */
package com.mirotro.sdk.android.MirotroUserV2;

public interface MirotroUserStatisticsCallback {
  void Event(String eventType, String viewName, String eventName);
}
