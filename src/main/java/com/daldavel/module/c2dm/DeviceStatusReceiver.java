/*
 * Carries scheduled local pushes across reboots. At boot it loads the saved map and sets one
 * RTC_WAKEUP alarm per entry, each of which broadcasts the entry's extras to LocalPushReceiver. At
 * shutdown it saves the map so those entries can be restored. Alarms are cleared by a reboot, so
 * they have to be set again here.
 */
package com.daldavel.module.c2dm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;

public class DeviceStatusReceiver extends BroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent aIntent) {
		C2DMConfig.LogI("Intent ACTION: " + aIntent.getAction());
        //부팅후 동작, 셧다운
        if(aIntent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
        	C2DMResourceHandler.load(context);
        	
        	LinkedHashMap<String, C2DMResource> resources = C2DMResourceHandler.map();
        	for(C2DMResource r : resources.values()) {
        		Intent intent = new Intent(context, LocalPushReceiver.class);
        		
        		C2DMResourceHandler.putIntentExtra(intent, r.noticeID);
        		
        		// noticeID (3000000 + pushID) is the request code registerLocalpush / unRegisterLocalpush use.
        		PendingIntent pintent = PendingIntent.getBroadcast(context, Integer.parseInt(r.noticeID), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        		AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        		// An entry whose trigger time has already passed fires right away.
        		manager.set(AlarmManager.RTC_WAKEUP, r.triggerAtTime, pintent);
        	}
        } else if(aIntent.getAction().equals("android.intent.action.ACTION_SHUTDOWN")) {
        	C2DMResourceHandler.save(context);
        }
    }
}
