/*
 * Keeps a process-wide, insertion-ordered map from noticeID to C2DMResource. Synchronized static
 * methods add, remove, look up and persist it to the private file c2dm.dat through Java
 * serialization. load replaces the whole map with the file's contents, so entries added before a
 * load are dropped, and save overwrites the file with the current map. map() returns the live map
 * itself, so callers iterate it outside the lock.
 */
package com.daldavel.module.c2dm;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;

public abstract class C2DMResourceHandler {

	private static LinkedHashMap<String, C2DMResource> resources = new LinkedHashMap<String, C2DMResource>();

	/**
	 * Abstract with a private constructor, so the class is only used through its static methods.
	 */
	private C2DMResourceHandler(){}

	public synchronized static void remove(String noticeID) {
		resources.remove(noticeID);
		C2DMConfig.LogI("[C2DMResourceHandler]remove: " + resources.toString());
	}

	public synchronized static void add(String pushID, String title, String msg, String ticker, 
			String noticeID, String type, String icon,  String sound, String active, String packageName,
			long triggerAtTime) {
		C2DMConfig.LogI("[C2DMResourceHandler]" + "pushID : "+ pushID);
		// Removing first moves a re-added noticeID to the end of the insertion order; a plain put
		// would keep its old position.
		if(resources.containsKey(noticeID)) {
			resources.remove(noticeID);
		}

		resources.put(noticeID, new C2DMResource(pushID, title, msg, ticker, noticeID, 
				type, icon, sound, active, packageName, triggerAtTime));
		C2DMConfig.LogI("[C2DMResourceHandler]add: " + resources.toString());
	}

	public synchronized static void save(Context context) {
		ObjectOutputStream output = null;
		try {
			output = new ObjectOutputStream(new BufferedOutputStream(
					context.openFileOutput("c2dm.dat", Context.MODE_PRIVATE)));
			output.writeObject(resources);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(output != null) output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		C2DMConfig.LogI("[C2DMResourceHandler]save: " + resources.toString());
	}

	@SuppressWarnings("unchecked")
	public synchronized static void load(Context context) {
		ObjectInputStream input = null;
		try {
			input = new ObjectInputStream(new BufferedInputStream(
					context.openFileInput("c2dm.dat")));
			// On any failure, including a missing file before the first save, the previous map
			// stays in place.
			resources = (LinkedHashMap<String, C2DMResource>)input.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(input != null) input.close();
			} catch (Exception e2) {
			}
		}
		C2DMConfig.LogI("[C2DMResourceHandler]load: " + resources.toString());
	}

	public synchronized static LinkedHashMap<String, C2DMResource> map() {
		return resources;
	}

	public synchronized static void putIntentExtra(Intent aIntent, String aNoticeID) {
		// aNoticeID must be present, because a missing key gives a null r and the next line then
		// throws.
		C2DMResource r = resources.get(aNoticeID);
		aIntent.putExtra("title", r.title);
		aIntent.putExtra("msg", r.msg);
		aIntent.putExtra("ticker", r.ticker);
		aIntent.putExtra("noticeID", r.noticeID);
		aIntent.putExtra("type", r.type);
		aIntent.putExtra("icon", r.icon);
		aIntent.putExtra("sound", r.sound);
		aIntent.putExtra("active", r.active);
		// pushID and triggerAtTime are not copied into the intent.
		aIntent.putExtra("packageName", r.packageName);
	}
}
