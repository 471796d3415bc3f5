/*
 * Keeps an app's push, sound and vibration settings in static state, saves them through
 * C2DMConfig.PropertyUtil, and talks to the device's push registration service and to a backend
 * over HTTP. The constructor must run first. It stores the activity, opens the property file,
 * records the test-server flag and loads the saved states. It then starts a thread that asks the
 * backend for the sender account and applies the saved push state, which registers or unregisters
 * the device. States 0 and 1 are defaults that a later default call can change, while 2 and 3 are
 * user choices that are saved and that default calls leave alone.
 */
package com.daldavel.module.c2dm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class C2DM {
	/**
	 * The push, sound and vibration states share these four values. Any value above DEFAULT_TRUE
	 * counts as a user choice and wins over later default calls.
	 */
	public static final int DEFAULT_FALSE	= 0x00; // 알림을 처음 끌때
	public static final int DEFAULT_TRUE	= 0x01; // 알림을 처음 켤때 등록
	public static final int USER_FALSE		= 0x02; // 사용자가 안드로이드 핸드폰 디폴트 설정 에서 알림 끌때 
	public static final int USER_TRUE		= 0x03; // 사용자가 안드로이드 핸드폰 디폴트 설정 에서 알림 켤때
	
	// Server request types for sendToServer
	public static final int register		= 1;
	/**
	 * Mode values for sendToServer(int). In sender mode the backend returns the account name used
	 * for registration; register and unregister report this device to the backend.
	 */
	public static final int sender			= 0;
	public static final int unregister		= 2;
	
	// C2DM Module Global Value
	private static Activity activity					= null;
	/**
	 * Shared by every static method. It stays null until a constructor has run, so setPush,
	 * setSound, setVib and the local push methods need an instance to be built first.
	 */
	private static C2DMConfig.PropertyUtil propertyUtil	= null;	
	/**
	 * These start as DEFAULT_TRUE, but loadConfig overwrites them with the saved values, or with
	 * DEFAULT_TRUE when no value is saved.
	 */
	private static int pushState						= DEFAULT_TRUE;
	private static int soundState						= DEFAULT_TRUE;
	private static int vibState							= DEFAULT_TRUE;
	/**
	 * Sent as the sender extra when registering. It is replaced by the value the backend returns
	 * in sender mode, which the constructor's thread requests before it calls setPush.
	 */
	private static String senderAccount					= "pushsender@mail.example";	
	private static Thread pushThread					= null;
	
	/**
	 * Same as the three-argument constructor with cLibrary set to true, so the native initializer
	 * runs.
	 */
	public C2DM(Activity _activity, boolean isTest) {
		this(_activity, isTest, true);
	}
	
	/**
	 * The order of steps matters. propertyUtil must exist before setUseTestServer and loadConfig
	 * use it, and loadConfig must finish before the thread reads pushState. Because all state is
	 * static, a second instance replaces the activity and property file that every static call
	 * uses.
	 */
	public C2DM(Activity _activity, boolean isTest, boolean cLibrary) {
		activity = _activity;	
		if(cLibrary) {
			c2dmInitialize();
		}
		propertyUtil = new C2DMConfig.PropertyUtil(activity);
		setUseTestServer(isTest);
		C2DMConfig.LogI("C2DM Module Version : v" + getVersion());
		
		loadConfig();
		try {
			pushThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Fetches the sender account first, so that registrationAccount, reached
					// through setPush, sends the account returned by the backend.
					sendToServer(sender);
					// Re-applies the loaded state. A default of 0 or 1 triggers unregister or
					// register, and a saved user value of 2 or 3 saves isPush again and calls the
					// matching service.
					setPush(pushState);
				}		
			});
			
			pushThread.start();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Native method. If no matching native implementation is loaded when the constructor calls it
	 * with cLibrary true, the call throws UnsatisfiedLinkError.
	 */
	public static native void c2dmInitialize();
	
	public int getVersion() {
		return C2DMConfig.VERSION;
	}
	
	/**
	 * The same flag turns on debug logging through C2DMConfig.LOG and selects the dev URLs. It is
	 * also saved as isUseTestServer in the property file.
	 */
	private void setUseTestServer(boolean _isUseTestServer) {
		C2DMConfig.isUseTestServer = C2DMConfig.LOG = _isUseTestServer;
		propertyUtil.setProperty("isUseTestServer", _isUseTestServer ? "true" : "false");
		propertyUtil.storeProperty(null);
	}
	
	/**
	 * Values 0 and 1 act only while the current state is a default. For example, if the user has
	 * saved pushState 3, setPush(DEFAULT_FALSE) leaves it at 3 and does nothing. Values 2 and 3
	 * save isPush and call the service every time. Any other value is ignored.
	 */
	public static void setPush(int isPush) {	
		switch(isPush) {
		case DEFAULT_FALSE:
			// The helper's return value becomes the new state, so a default call moves pushState
			// to 0 or 1 after unregistering or registering.
			pushState = (pushState > DEFAULT_TRUE) ? pushState : unRegistrationAccount();
			break;	
		case DEFAULT_TRUE:
			pushState = (pushState > DEFAULT_TRUE) ? pushState : registrationAccount();
			break;
		case USER_FALSE:
			// The user choice is saved to the file before the service is called.
			pushState = isPush;
			propertyUtil.setProperty("isPush", Integer.toString(pushState));
			propertyUtil.storeProperty(null);
			unRegistrationAccount();
			break;
		case USER_TRUE:
			pushState = isPush;
			propertyUtil.setProperty("isPush", Integer.toString(pushState));
			propertyUtil.storeProperty(null);
			registrationAccount();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Values above DEFAULT_TRUE are user choices and are saved as isSound. A default value of 0 or
	 * 1 changes only the state in memory, and only when no user choice is held. For example, with
	 * soundState 2, setSound(1) leaves it at 2.
	 */
	public static void setSound(int isSound) {
		if(isSound > DEFAULT_TRUE) {
			soundState = isSound;
			propertyUtil.setProperty("isSound", Integer.toString(soundState));
			propertyUtil.storeProperty(null);
		} else
			soundState = (soundState > DEFAULT_TRUE) ? soundState : isSound;
	}
	
	/**
	 * Follows the same rules as setSound, saved under isVib.
	 */
	public static void setVib(int isVib) {
		if(isVib > DEFAULT_TRUE) {
			vibState = isVib;
			propertyUtil.setProperty("isVib", Integer.toString(vibState));
			propertyUtil.storeProperty(null);
		} else
			vibState = (vibState > DEFAULT_TRUE) ? vibState : isVib;
	}
	
	public static int getPush() {
		return pushState;
	}
	
	public static int getSound() {
		return soundState;
	}
	
	public static int getVib() {
		return vibState;
	}
	
	/**
	 * Schedules a one-shot alarm `after` seconds from now; for example, an after of 60 fires at
	 * the current time plus 60000 ms. Nothing is scheduled while push is off, whether by default
	 * or by the user. The message data is stored with C2DMResourceHandler under the key
	 * 3000000+pushID, and the same key is put into the intent extras.
	 */
	public static void registerLocalpush(int pushID, String title, String msg, String ticker, 
			String type, String icon, String sound, String active, long after) {
		C2DMConfig.LogI("registerLocalpush start : " + pushID);
		
		if(pushState == DEFAULT_FALSE || pushState == USER_FALSE)
			return;
		
		// local push request codes are offset by 3000000
		Intent registerIntent = new Intent(activity.getApplicationContext(), LocalPushReceiver.class);
		// Because after is a long, 1000 * after is computed in long arithmetic rather than int.
		long alarm_time = System.currentTimeMillis() + (1000 * after);
		C2DMResourceHandler.add(String.valueOf(pushID), title, msg, ticker, String.valueOf(3000000+pushID), type, icon, sound, active, activity.getPackageName(), alarm_time);
        C2DMResourceHandler.putIntentExtra(registerIntent, String.valueOf(3000000+pushID));
        // The request code is 3000000+pushID. With FLAG_UPDATE_CURRENT, the same code and receiver
        // yield the same PendingIntent, so scheduling an id again replaces its earlier alarm.
        PendingIntent sender = PendingIntent.getBroadcast(activity.getApplicationContext(), 3000000+pushID, registerIntent, PendingIntent.FLAG_UPDATE_CURRENT);		
        AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, alarm_time, sender);
	}
	
	/**
	 * Takes the plain id, not the offset one. It rebuilds a PendingIntent with the same receiver
	 * and request code as registerLocalpush so that AlarmManager.cancel matches the scheduled
	 * alarm. It also removes the stored message data under the same key.
	 */
	public static void unRegisterLocalpush(int unregisterID) {
		C2DMConfig.LogI("unRegisterLocalpush start");
		
		Intent unRegiPushIntent = new Intent(activity.getApplicationContext(), LocalPushReceiver.class);
       	PendingIntent sender = PendingIntent.getBroadcast(activity.getApplicationContext(), unregisterID+3000000, unRegiPushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        C2DMResourceHandler.remove(String.valueOf(unregisterID+3000000));
        am.cancel(sender);
	}	

	/**
	 * Sends a registration request to the device's push service, with a PendingIntent that
	 * identifies this app and the current senderAccount. The returned DEFAULT_TRUE only means the
	 * request was started.
	 */
	private static int registrationAccount() {
		C2DMConfig.LogI("registrationAccount");
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.setPackage("com.google.android.gsf");
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(activity, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", senderAccount);
		activity.startService(registrationIntent);
		C2DMConfig.LogI("registration senderAccount : " + senderAccount);
		return DEFAULT_TRUE;
	}
	
	/**
	 * Starts unregistration with the push service, then calls sendToServer(unregister) on the
	 * caller's thread so the backend drops this device.
	 */
	private static int unRegistrationAccount() {
		Intent unreg = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		unreg.setPackage("com.google.android.gsf");
		unreg.putExtra("app", PendingIntent.getBroadcast(activity, 0, new Intent(), 0));
		activity.startService(unreg);
		try {
			// The result is ignored. This catch covers anything that sendToServer does not catch
			// itself.
			sendToServer(unregister);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return DEFAULT_FALSE;
	}
	
	private void loadConfig() {
		// A missing key means DEFAULT_TRUE. A present value is parsed with Integer.parseInt, so a
		// non-numeric entry throws NumberFormatException out of the constructor.
		pushState	= (propertyUtil.getProperty("isPush") == null)  ? DEFAULT_TRUE : Integer.parseInt(propertyUtil.getProperty("isPush"));
		soundState	= (propertyUtil.getProperty("isSound") == null) ? DEFAULT_TRUE :Integer.parseInt(propertyUtil.getProperty("isSound"));
		vibState	= (propertyUtil.getProperty("isVib") == null)   ? DEFAULT_TRUE : Integer.parseInt(propertyUtil.getProperty("isVib"));
		C2DMConfig.LogI("isPush + isSound + isVib : " + pushState + " " +  soundState + " " + vibState);
	}
		
	/**
	 * Posts a JSON body to the dev or live endpoint for the given mode. The body holds appid in
	 * every mode, adds udid for register and unregister, and adds the registration id from
	 * C2DMReceiver for register. Only a register or unregister reply starting with "OK" returns
	 * DEFAULT_FALSE, so 0 here means success. Every other outcome returns DEFAULT_TRUE, including
	 * sender mode, no network, JSON errors and HTTP errors.
	 */
	public static int sendToServer(int mode) {
		int res = DEFAULT_TRUE;
		String verifyString = "";
		String responseStr = "";
        String URL = "";
        
		JSONObject json = new JSONObject(); 
		ConnectivityManager conn = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		 
		NetworkInfo activeNetInfo = conn.getActiveNetworkInfo();
		// Without an active network nothing is sent, and senderAccount keeps its current value.
		if(activeNetInfo == null) {
			C2DMConfig.LogI("Network Inactive");
			return DEFAULT_TRUE;
		} else
			C2DMConfig.LogI("Network Active");
		
        // An unknown mode matches no case here, so URL and the request body stay empty strings.
        switch(mode) {
        case sender: //---------- sender -----------//
        	try {
        		if(C2DMConfig.isUseTestServer) {
	        		URL = "http://dev.push-service.example/common/c2dm/sender.c2s";
	                json.put("appid", activity.getPackageName());
        		} else {
        			URL = "https://push-service.example/common/c2dm/sender.c2s";
        			json.put("appid", activity.getPackageName());
        		}
	            verifyString = json.toString();
	            C2DMConfig.LogI("sender verifyString : " + verifyString);
            } catch(Exception e) {
            	e.printStackTrace();            	
            	C2DMConfig.LogI("sender create json data Failed"); 
            	return DEFAULT_TRUE;
            }
            break;
        case register : //---------- register -----------//
            try {
        		if(C2DMConfig.isUseTestServer) {
	                URL = "http://dev.push-service.example/common/c2dm/register.c2s";
	                json.put("appid", activity.getPackageName());
        		} else {
        			URL = "https://push-service.example/common/c2dm/register.c2s";
        			json.put("appid", activity.getPackageName());
        		}
                json.put("udid", C2DMConfig.getUDID(activity));
                json.put("registration_id", C2DMReceiver.registrationId);
                verifyString = json.toString();
                C2DMConfig.LogI("register verifyString : " + verifyString);
            } catch(Exception e) {
                e.printStackTrace();
                C2DMConfig.LogI("register create json data Failed"); 
                return DEFAULT_TRUE;
            }
            break;
        case unregister :  //---------- unregister -----------//
            try {
        		if(C2DMConfig.isUseTestServer) {
	                URL = "http://dev.push-service.example/common/c2dm/unregister.c2s";
	                json.put("appid", activity.getPackageName());
        		} else {
        			URL = "https://push-service.example/common/c2dm/unregister.c2s";
        			json.put("appid", activity.getPackageName());
        		}
        		json.put("udid", C2DMConfig.getUDID(activity));
                verifyString = json.toString();
                C2DMConfig.LogI("unregister verifyString : " + verifyString);
            } catch(Exception e) {
                e.printStackTrace();
                C2DMConfig.LogI("unregister create json data Failed");  
                return DEFAULT_TRUE;
            }
            break;
        }
        
        try{
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(URL);    
            StringEntity se = new StringEntity(verifyString, "UTF-8");
            httppost.setHeader("Content-type", "text/html");
            httppost.setEntity(se);
            
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            responseStr = EntityUtils.toString(entity);
            
            switch(mode) {
            case sender: //---------- sender -----------//                
                JSONObject senderJson = new JSONObject(responseStr);
                // getString throws when the field is missing. The outer catch handles that, and
                // senderAccount stays unchanged.
                senderAccount = (senderJson.getString("sender") != null) ? senderJson.getString("sender") : senderAccount;
                C2DMConfig.LogI("senderAccount : " + senderAccount);
                break;
            case register : //---------- register -----------//                
            case unregister : //---------- unregister -----------// 
            	// Only the first two characters are compared, so a reply like "OK:saved" counts as
            	// success. A reply shorter than two characters throws, is caught, and leaves res
            	// at DEFAULT_TRUE.
            	if (responseStr.substring(0, 2).equals("OK")) {
            		res = DEFAULT_FALSE;
            		C2DMConfig.LogI(mode + " Send To Server OK : " + responseStr);
                } else {
                	C2DMConfig.LogI(mode + " Send To Failed : " + responseStr);	
                	res = DEFAULT_TRUE;
                }
            	break;
            }
        } catch(Exception e){
            e.printStackTrace();
            C2DMConfig.LogI(mode + " Send To Failed");           
        }     
        C2DMConfig.LogI("responseStr : " + responseStr);        
		return res;
	}
}
