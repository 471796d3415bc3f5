/*
 * Keeps one process-wide wake lock that brightens and turns on the screen when a push arrives
 * while the device is locked.
 */
package com.daldavel.module.c2dm;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

class PushWakeLock {
    private static PowerManager.WakeLock wakeLock;
  
    static void acquireCpuWakeLock(Context context) {
      // A lock still held from an earlier push is kept, so pushes arriving within its timeout do
      // not create extra locks.
      if (wakeLock != null && wakeLock.isHeld()) {
        return;
      }
      Log.d("PushWakeLock", "Acquiring cpu wake lock");
      PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      wakeLock =
    		  pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
    				  | PowerManager.ON_AFTER_RELEASE, "PushWakeLock");

      // acquire the lock for 10 seconds
      wakeLock.acquire(10000);
    }
  }
