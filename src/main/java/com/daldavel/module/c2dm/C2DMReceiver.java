/*
 * Handles two broadcast actions: a registration result and an incoming push message. For a
 * registration result, the ID is kept in the static registrationId and reported to the server on a
 * background thread. For a push, onReceive first reloads the test-server flag and logging switch
 * from the stored properties, then resolves the icon resource and notes whether the keyguard is
 * locked. setPushType then turns the message into a status-bar notification, a toast or a dialog
 * activity, according to the comma-separated type extra. The display methods read iconResId,
 * inKeyguard and the static propertyUtil, so onReceive must set them before dispatching.
 */
package com.daldavel.module.c2dm;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.StringTokenizer;

/**
 * @brief Receiver for C2DM registration results and push messages
 */
public class C2DMReceiver extends BroadcastReceiver {
	
	/**
	 * Created anew for every push message; setNotification reads the user's sound and vibration
	 * settings from it, so it only holds current values after the RECEIVE branch has run.
	 */
	private static C2DMConfig.PropertyUtil propertyUtil= null; 	

	/** Registration ID received from C2DM. */
	static String registrationId = null;
	/**
	 * Drawable used by the notification, toast and dialog. It is resolved per push from the icon
	 * extra and falls back to a platform drawable when the lookup returns 0.
	 */
	private int iconResId = 0;
	/**
	 * True when the keyguard was locked as the push arrived; it decides both the wake lock and how
	 * a popup is shown.
	 */
	private boolean inKeyguard = false;

	/**
	 * Routes by action and ignores any other action; equals is called on getAction(), so the
	 * action must not be null.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		//Check message is a registration result
		if(intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			C2DMConfig.LogI("REGISTRATION Receive");
			handleRegistration(context, intent);
		}
		//Check message is Push Message
		else if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			
			//////////////////////////////////////////////////////////////////////////////
			// Check TestServerMode or LiveServerMode & if TestServerMode is Tested			
			propertyUtil = new C2DMConfig.PropertyUtil(context);
			// Any value other than exactly "true" selects live mode and turns logging off; equals
			// is called on the result, so a null property throws here.
			if(propertyUtil.getProperty("isUseTestServer").equals("true") ) {
				C2DMConfig.isUseTestServer = true;
				C2DMConfig.LOG = true;
			}
			else{
				C2DMConfig.isUseTestServer = false;
				C2DMConfig.LOG = false;
			}			
			//////////////////////////////////////////////////////////////////////////////
			
			C2DMConfig.LogI("RECEIVE Receive");
			// The launcher class name is added to the incoming intent so that setNotification and
			// startDialogActivity can read it back from the same extras.
			intent.putExtra("className", C2DMConfig.getLauncherClassName(context));
			C2DMConfig.LogI("ReceiveData title : "+intent.getExtras().getString("title"));
			C2DMConfig.LogI("ReceiveData msg : "+intent.getExtras().getString("msg"));
			C2DMConfig.LogI("ReceiveData ticker : "+intent.getExtras().getString("ticker"));
			C2DMConfig.LogI("ReceiveData noticeID : "+intent.getExtras().getString("noticeID"));
			C2DMConfig.LogI("ReceiveData type : "+intent.getExtras().getString("type"));
			C2DMConfig.LogI("ReceiveData icon : "+intent.getExtras().getString("icon"));
			C2DMConfig.LogI("ReceiveData sound : "+intent.getExtras().getString("sound"));
			C2DMConfig.LogI("ReceiveData vib : "+intent.getExtras().getString("vib"));
			C2DMConfig.LogI("ReceiveData active : "+intent.getExtras().getString("active"));
			C2DMConfig.LogI("ReceiveData bulk_id : "+intent.getExtras().getString("bulk_id"));
			C2DMConfig.LogI("ReceiveData packageName : "+context.getPackageName());
			C2DMConfig.LogI("ReceiveData className : "+intent.getExtras().getString("className"));

			KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
			// Read once here; the wake lock step and setPushType both use this snapshot.
			inKeyguard = km.inKeyguardRestrictedInputMode();

			// A missing icon extra is passed as an empty name so the lookup always gets a non-null
			// string.
			iconResId = C2DMConfig.ResourceID(context, 
					!(intent.getExtras().getString("icon")==null)?intent.getExtras().getString("icon"):"", 
							"drawable", 
							context.getPackageName());

			if(iconResId == 0)
				iconResId = android.R.drawable.ic_input_add;

			// A CPU wake lock is taken only while the device is locked, so that it stays awake to
			// show the message.
			if(inKeyguard)
				PushWakeLock.acquireCpuWakeLock(context);

			setPushType(context, intent);
		}
	}

	/**
	 * Splits the type extra on commas and acts once per token, so "bar,toast" gives both a
	 * notification and a toast. Unknown tokens are skipped, a repeated token acts twice, and an
	 * empty string yields no tokens and shows nothing. With no type extra at all, the message
	 * becomes a notification.
	 */
	private void setPushType(Context context, Intent intent){

		if(!(intent.getExtras().getString("type") == null)) {
			StringTokenizer	typeToken = new StringTokenizer(intent.getExtras().getString("type"),",");
			while(typeToken.hasMoreElements()) {
				String type = typeToken.nextToken();
				if("bar".equals(type)) {
					setNotification(context, intent);
				}
				else if("popup".equals(type)) {
					// Cases 0 and 1 behave the same: a dialog when locked, a toast otherwise. Case
					// 2 always opens the dialog, and any other value shows nothing.
					switch(C2DMConfig.isRunningThisActivity(context)) {
					case 0:
						if(inKeyguard) //inKeyguard
							startDialogActivity(context, intent);
						else{
							setToast(context, intent); //!inKeyguard
						}
						break;
					case 1:
						if(inKeyguard) //inKeyguard
							startDialogActivity(context, intent);
						else{
							setToast(context, intent); //!inKeyguard
						}
						break;
					case 2:
						startDialogActivity(context, intent);
						break;
					default: break;
					}
				}
				else if("toast".equals(type)) {
					setToast(context, intent);
				}
			}
		}
		// no type given => push type is bar
		else {
			setNotification(context, intent);
		}

	}


	/**
	 * Copies every push extra into an intent for ShowMsgActivity and adds the resolved icon and
	 * the logging flag. NEW_TASK is needed because a receiver context has no task to start into,
	 * and EXCLUDE_FROM_RECENTS keeps the popup out of the recent-apps list.
	 */
	private void startDialogActivity(Context context, Intent intent){
		Intent in = new Intent(context, ShowMsgActivity.class);

		in.putExtras(intent.getExtras());
		in.putExtra("packageName", context.getPackageName());
		in.putExtra("iconResID", iconResId);
		in.putExtra("log", C2DMConfig.LOG);
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(in);
	}

	/**
	 * Posts a status-bar notification whose tap opens NotificationMessage. noticeID must parse as
	 * an int, since it serves as both the PendingIntent request code and the notification id, so a
	 * later push with the same noticeID replaces the earlier one.
	 */
	@SuppressWarnings("deprecation")
	private void setNotification(Context context, Intent intent){
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notiIntent;		

		// get activity to launch
		notiIntent = new Intent(context, NotificationMessage.class);		
		// A missing active extra defaults to "app"; any other value also keeps the launched screen
		// out of recents.
		notiIntent.putExtra("active", intent.getExtras().getString("active")==null?"app":intent.getExtras().getString("active"));
		notiIntent.putExtra("packageName", context.getPackageName());			
		notiIntent.putExtra("className", intent.getExtras().getString("className"));
		if(!notiIntent.getExtras().getString("active").equals("app")) {
			notiIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		}

		// FLAG_CANCEL_CURRENT drops an earlier PendingIntent with the same request code, so the
		// new extras take effect.
		PendingIntent pendingIntent = PendingIntent.getActivity(context
				, Integer.parseInt(intent.getExtras().getString("noticeID"))
				, notiIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification(iconResId,intent.getExtras().getString("ticker"),System.currentTimeMillis());
		notification.tickerText = intent.getExtras().getString("ticker");

		notification.setLatestEventInfo(context, intent.getExtras().getString("title"), intent.getExtras().getString("msg"), pendingIntent);

		// Tapping the notification also dismisses it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		int isSound = 1;

		// The stored isSound setting wins, and only C2DM.USER_FALSE silences; a missing value
		// counts as 1. When sound is allowed, a non-empty sound extra names a raw resource of this
		// package; otherwise the default sound is used.
		if( propertyUtil.getProperty("isSound")==null){
			isSound = 1;
		}
		else{
			isSound = Integer.parseInt(propertyUtil.getProperty("isSound"));
		}
		if(isSound != C2DM.USER_FALSE){

			if(intent.getExtras().getString("sound")!= null
					&& !"".equalsIgnoreCase(intent.getExtras().getString("sound"))){

				// if used sound
				notification.audioStreamType = AudioManager.STREAM_NOTIFICATION;

				// The URI names this app's package; when the raw resource is not found the id part
				// becomes -1.
				String sound = "android.resource://"+context.getPackageName()+"/"+findSoundId(context.getPackageName(), intent.getExtras().getString("sound"));
				Uri soundUri = Uri.parse(sound);
				notification.sound = soundUri;

			}else{

				notification.defaults |= Notification.DEFAULT_SOUND;

			}


		}
		int isVib = 1;

		// Unlike isSound, an empty stored value also counts as 1. Vibration is added only when the
		// user setting allows it and the vib extra parses to exactly 1, so with vib "0" or absent
		// it stays off.
		if (propertyUtil.getProperty("isVib")== null || "".equals(propertyUtil.getProperty("isVib"))){
			isVib = 1;
		}
		else{
			isVib = Integer.parseInt(propertyUtil.getProperty("isVib"));
		}


		if(isVib != C2DM.USER_FALSE){
			if(intent.getExtras().getString("vib") != null){
				notification.defaults |= (Integer.parseInt(intent.getExtras().getString("vib")) == 1)? Notification.DEFAULT_VIBRATE : 0;
			}
		}

		// The tag is null, so the numeric id alone identifies the notification.
		nm.notify(null, Integer.parseInt(intent.getExtras().getString("noticeID")),notification);
	}

	/**
	 * Shows the msg extra as a short toast. If the app defines a layout named c2dm_toast, that
	 * view replaces the default look and is expected to contain the title, icon and message ids
	 * looked up here.
	 */
	private void setToast(Context context, Intent intent){
		Toast t = Toast.makeText(context, intent.getExtras().getString("msg"), Toast.LENGTH_SHORT);

		if(C2DMConfig.ResourceID(context, "c2dm_toast", "layout", context.getPackageName()) != 0){
			View v = View.inflate(context, C2DMConfig.ResourceID(context, "c2dm_toast", "layout", context.getPackageName()), null);

			TextView title = (TextView)v.findViewById(C2DMConfig.ResourceID(context, "c2dmtoast_title", "id", context.getPackageName()));
			title.setText(intent.getExtras().getString("title"));

			ImageView icon = (ImageView)v.findViewById(C2DMConfig.ResourceID(context, "c2dmtoast_icon", "id", context.getPackageName()));
			icon.setImageResource(iconResId);

			TextView msg = (TextView)v.findViewById(C2DMConfig.ResourceID(context, "c2dmtoast_msg", "id", context.getPackageName()));
			msg.setText(intent.getExtras().getString("msg"));
			t.setView(v);
		}

		t.show();
	}



	/**
	 * Reads the int field named by sound from the package's generated R$raw class by reflection;
	 * any failure, such as a missing class or field, leaves -1.
	 */
	private static int findSoundId(String pkgName, String sound) {
		int resId = -1;

		try {
			String rClassName = pkgName + ".R$raw";
			Class<?> clazz = Class.forName(rClassName);
			Field field = clazz.getField(sound);
			// The field is static, so the object passed to getInt is ignored.
			resId = field.getInt(clazz);

		} catch (Exception e) {

		}
		return resId;
	}

	/**
	 * Stores the registration ID and sends it to the server once registration succeeded.
	 */
	private void handleRegistration(Context context, Intent intent) {
		// Stored before the checks, so on error or unregistration the field holds whatever
		// registration_id the intent carried, possibly null.
		registrationId = intent.getStringExtra("registration_id");
		C2DMConfig.LogI("Registration_id : " + registrationId);
		if(intent.getStringExtra("error") != null) {
			// Registration failed, should try again later.
			C2DMConfig.LogI("Registration failed, should try again later.");
		} else if(intent.getStringExtra("unregistered") != null) {
			// unregistration done, new messages from the authorized sender will be rejected
			C2DMConfig.LogI("unregistration done, new messages from the authorized sender will be rejected");
		} else if(registrationId != null) {			
			// The send runs on its own thread to keep network work off the thread that runs
			// onReceive; failures are only printed.
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						C2DM.sendToServer(C2DM.register);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			t.start();
			C2DMConfig.LogI("registration_id complete!!");
		}
	}
}
