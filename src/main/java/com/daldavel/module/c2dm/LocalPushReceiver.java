/*
 * Turns a broadcast carrying push message extras into a status bar notification, a toast, a dialog
 * activity, or a mix of these. onReceive first reloads the test-server and logging switches from
 * stored properties and adds the launcher class name to the intent. It then records whether the
 * screen is locked, resolves the icon, and hands off to setPushType, which routes on the
 * comma-separated "type" extra. The icon id and lock state are kept in instance fields, so the
 * later helpers read them without taking them as arguments. A locked screen also gets a short wake
 * lock before routing.
 */
package com.daldavel.module.c2dm;

import static com.daldavel.module.c2dm.C2DMConfig.LOG;
import static com.daldavel.module.c2dm.C2DMConfig.LogI;
import static com.daldavel.module.c2dm.C2DMConfig.ResourceID;
import static com.daldavel.module.c2dm.C2DMConfig.getLauncherClassName;
import static com.daldavel.module.c2dm.C2DMConfig.isRunningThisActivity;
import static com.daldavel.module.c2dm.C2DMConfig.isUseTestServer;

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

import com.daldavel.module.c2dm.C2DMConfig.PropertyUtil;

import java.lang.reflect.Field;
import java.util.StringTokenizer;

public class LocalPushReceiver extends BroadcastReceiver {
	
	/**
	 * Replaced on every broadcast, and read again by setNotification for the sound and vibration
	 * settings.
	 */
	private static PropertyUtil propertyUtil = null;
	/**
	 * Set in onReceive before any helper runs; the notification, the toast and the dialog activity
	 * all show this icon.
	 */
	private int iconResId = 0;
	/**
	 * True when the keyguard restricts input; decides the wake lock and the popup branch.
	 */
	private boolean keyguardRestricted = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		propertyUtil = new PropertyUtil(context);
		// Any stored value other than "true" turns both the isUseTestServer and LOG flags off; the
		// two flags always move together here.
		if( propertyUtil.getProperty("isUseTestServer").equals("true") ) {
			isUseTestServer = true;
			LOG = true;
		} else {
			isUseTestServer = false;
			LOG = false;
		}
		
		C2DMResourceHandler.remove(intent.getExtras().getString("noticeID"));
		
		LogI("RECEIVE Receive");
		// Stored in the incoming intent so that setNotification can read it back from the extras
		// and startDialogActivity copies it with all the other extras.
		intent.putExtra("className", getLauncherClassName(context));
		LogI("ReceiveData title : "+intent.getExtras().getString("title"));
		LogI("ReceiveData msg : "+intent.getExtras().getString("msg"));
		LogI("ReceiveData ticker : "+intent.getExtras().getString("ticker"));
		LogI("ReceiveData noticeID : "+intent.getExtras().getString("noticeID"));
		LogI("ReceiveData type : "+intent.getExtras().getString("type"));		
		LogI("ReceiveData icon : "+intent.getExtras().getString("icon"));
		LogI("ReceiveData sound : "+intent.getExtras().getString("sound"));
		LogI("ReceiveData vib : "+intent.getExtras().getString("vib"));
		LogI("ReceiveData active : "+intent.getExtras().getString("active"));
		LogI("ReceiveData bulk_id : "+intent.getExtras().getString("bulk_id"));
		LogI("ReceiveData packageName : "+context.getPackageName());
		LogI("ReceiveData className : "+intent.getExtras().getString("className"));
	
		KeyguardManager kgManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		keyguardRestricted = kgManager.inKeyguardRestrictedInputMode(); 
		
		// A missing icon extra is looked up as an empty name rather than null, among this app's
		// drawable resources.
		iconResId = ResourceID(context, 
                               ( (intent.getExtras().getString("icon") == null) ? "" : intent.getExtras().getString("icon") ), 
                               "drawable", context.getPackageName());
		
		// A result of 0 is treated as not found, so every display path gets a nonzero icon.
		if( iconResId == 0 ) {
			iconResId = android.R.drawable.ic_input_add;
		}
		
		// Only a locked screen is woken; an unlocked device shows the message without a wake lock.
		if(keyguardRestricted) {
			PushWakeLock.acquireCpuWakeLock(context);
		}
		
		setPushType(context, intent);		
	}

	/**
	 * Each token acts on its own, in order. For example, "bar,toast" posts a notification and then
	 * shows a toast, and unknown tokens are skipped. A null type falls back to a notification
	 * alone, while an empty type has no tokens and shows nothing.
	 */
	private void setPushType(Context context, Intent intent) {
		if( (intent.getExtras().getString("type")) != null ) {
			StringTokenizer st = new StringTokenizer(intent.getExtras().getString("type"), ",");
			while( st.hasMoreElements() ){				
				String type = st.nextToken();
				if( "bar".equals(type) ){
					setNotification(context, intent);
				} else if( "popup".equals(type) ) {
					// Results 0 and 1 are handled the same way: a dialog when locked and a toast
					// otherwise. Result 2 always opens the dialog, and any other value shows
					// nothing for this token.
					switch( isRunningThisActivity(context) ){
					case 0:
						if( keyguardRestricted == true ) {
							startDialogActivity(context, intent);
						} else { // if keyguardRestricted == false
							setToast(context, intent);
						}	
					break;
					
					case 1:
						if( keyguardRestricted == true ) {
							startDialogActivity(context, intent);
						} else { // if keyguardRestricted == false
							setToast(context, intent);
						}
					break;
						
					case 2:
						startDialogActivity(context, intent);
					break;
					}
				} else if( "toast".equals(type) ) {
					setToast(context, intent);
				}
			}
		} else {
			setNotification(context, intent);
		}
	}
	
	/**
	 * Copies every incoming extra and then adds the package, launcher class, icon id and LOG flag
	 * for ShowMsgActivity. NEW_TASK is required because a receiver context has no activity task to
	 * start into.
	 */
	private void startDialogActivity(Context context, Intent intent) {
		Intent i = new Intent(context, ShowMsgActivity.class);
		i.putExtras(intent.getExtras());
		i.putExtra("packageName", context.getPackageName());
		i.putExtra("className", getLauncherClassName(context));
		i.putExtra("iconResID", iconResId);
		i.putExtra("log", LOG);	
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(i);
	}

	private void setNotification(Context context, Intent intent) {		
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intentNotification = new Intent(context, NotificationMessage.class);
		// A missing active extra defaults to "app" for the tap target.
		intentNotification.putExtra("active", ((intent.getExtras().getString("active") == null) ? "app" : intent.getExtras().getString("active")));
		intentNotification.putExtra("packageName", context.getPackageName());
		intentNotification.putExtra("className", intent.getExtras().getString("className"));
		// Any target other than "app" keeps the NotificationMessage activity out of the recents
		// list.
		if( !intentNotification.getExtras().getString("active").equals("app") ){
			intentNotification.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		}
				
		// noticeID must parse as an int, or NumberFormatException is thrown. It serves as both the
		// request code and the notification id, so a repeat of the same noticeID replaces the
		// earlier entry, and FLAG_CANCEL_CURRENT drops the old pending intent's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 
				Integer.parseInt(intent.getExtras().getString("noticeID")), 
				intentNotification, 
				PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification(iconResId, 
													 intent.getExtras().getString("ticker"), 
													 System.currentTimeMillis());						          
		notification.tickerText = intent.getExtras().getString("ticker");
		notification.setLatestEventInfo(context, 
										intent.getExtras().getString("title"), 
				                    	intent.getExtras().getString("msg"), 
				                    	contentIntent);
		// Removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		int isSound = 0;
		// A missing isSound property counts as 1; sound is skipped only when the value equals
		// C2DM.USER_FALSE.
		if( propertyUtil.getProperty("isSound") == null ) {
			isSound = 1;
		} else {
			isSound = Integer.parseInt(propertyUtil.getProperty("isSound"));	
		}
		
		if( isSound != C2DM.USER_FALSE ) {
			// A named sound is resolved through findSoundId. The URI uses the "packageName" extra
			// from the incoming intent, not context.getPackageName(). If the field is not found,
			// the id part of the URI is -1.
			if( !(intent.getExtras().getString("sound") == null) && !"".equalsIgnoreCase(intent.getExtras().getString("sound")) ) {
				notification.audioStreamType = AudioManager.STREAM_NOTIFICATION;
				notification.sound = Uri.parse("android.resource://"+intent.getExtras().getString("packageName")+"/" + findSoundId(intent.getExtras().getString("packageName"), intent.getExtras().getString("sound")));
			} else {
				notification.defaults |= Notification.DEFAULT_SOUND;	
			}
		}
		
		int isVib = 0;
		// Unlike isSound, an empty string also counts as enabled here.
		if( propertyUtil.getProperty("isVib") == null || "".equals(propertyUtil.getProperty("isVib")) ) {
			isVib = 1;
		} else {
			isVib = Integer.parseInt(propertyUtil.getProperty("isVib"));
		}
		
		// Vibration is added only when the vib extra parses to exactly 1. Any other number adds
		// nothing, and a missing vib extra means no vibration.
		if( isVib != C2DM.USER_FALSE
		   && !(intent.getExtras().getString("vib") == null) ) {
			notification.defaults |= (Integer.parseInt(intent.getExtras().getString("vib")) == 1 ? Notification.DEFAULT_VIBRATE : 0);
		}
		
	    // Posts with a null tag and the noticeID, the same pair ShowMsgActivity cancels when the
	    // message is accepted.
	    nm.notify(null, Integer.parseInt(intent.getExtras().getString("noticeID")), notification);
		
	}
	
	/**
	 * Starts as a plain long text toast. If this app has a c2dm_toast layout (nonzero id), that
	 * layout replaces the view and its c2dmtoast_title, c2dmtoast_icon and c2dmtoast_msg views are
	 * filled in.
	 */
	private void setToast(Context context, Intent intent) {
		Toast toast = Toast.makeText(context, 
									 intent.getExtras().getString("msg"), 
									 Toast.LENGTH_LONG);
		
		if( ResourceID(context, "c2dm_toast", "layout", context.getPackageName()) != 0) {
			View layout = View.inflate(context, ResourceID(context, "c2dm_toast", "layout", context.getPackageName()), null);
			TextView title = (TextView)layout.findViewById(ResourceID(context, "c2dmtoast_title", "id", context.getPackageName()));
			title.setText(intent.getExtras().getString("title"));
			
			ImageView icon = (ImageView)layout.findViewById(ResourceID(context, "c2dmtoast_icon", "id", context.getPackageName()));
			icon.setImageResource(iconResId);
			
			TextView msg = (TextView)layout.findViewById(ResourceID(context, "c2dmtoast_msg", "id", context.getPackageName()));
			msg.setText(intent.getExtras().getString("msg"));
			toast.setView(layout);
		}
		
		toast.show();			
	}
	
	/**
	 * Reflects on the generated packageName + ".R$raw" class and reads the static int field named
	 * after the sound. Any failure, such as a missing class or field, is swallowed and returns -1.
	 */
	private static int findSoundId(String packageName, String soundName) {
		int retval = -1;
		try {
			String raw = packageName + ".R$raw";
			Class<?> soundClass = Class.forName(raw);
			Field soundField = soundClass.getField(soundName);  
			retval = soundField.getInt(soundClass);
		} catch (Exception e) {}
		return retval;
	}

}
