/*
 * A serializable record of one scheduled local push, holding the display fields that mirror the
 * push extras, its noticeID, and the alarm time. C2DMResourceHandler keys these by noticeID and
 * writes them as one serialized map, so changing the fields can stop an earlier saved file from
 * loading.
 */
package com.daldavel.module.c2dm;

import java.io.Serializable;

class C2DMResource implements Serializable {

	public C2DMResource(String pushID
			, String title
			, String msg
			, String ticker
			, String noticeID
			, String type
			, String icon
			, String sound
			, String active
			, String packageName
			, long triggerAtTime) {
		C2DMConfig.LogI("[C2DMResource]" + pushID);
		this.pushID = pushID;
		this.title = title;
		this.msg = msg;
		this.ticker = ticker;
		this.noticeID = noticeID;
		this.type = type;
		this.icon = icon;
		this.sound = sound;
		this.active = active;
		this.packageName = packageName;
		this.triggerAtTime = triggerAtTime;
	}

	/**
	 * Used only in log output of the handler's map.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("[pushID=").append(pushID)
		.append(",title=").append(title)
		.append(",msg=").append(msg)
		.append(",ticker=").append(ticker)
		.append(",noticeID=").append(noticeID)
		.append(",type=").append(type)
		.append(",icon=").append(icon)
		.append(",sound=").append(sound)
		.append(",active=").append(active)
		.append(",packageName=").append(packageName)
		.append(",triggerAtTime=").append(triggerAtTime);
		return buf.toString();
	}

	String pushID;
	String title;
	String msg;
	String ticker;
	String noticeID;
	String type;
	String icon;
	String sound;
	String active;
	String packageName;
	/**
	 * Wall-clock milliseconds, handed to AlarmManager with RTC_WAKEUP at boot.
	 */
	long triggerAtTime;
}
