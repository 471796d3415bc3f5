/*
 * Shared helpers for the push module: logging and test-server flags, device id lookup, a JSON
 * report posted to a confirm endpoint, resource lookup, checks on which activity is on top, and a
 * properties file store. C2DM's constructor sets both flags, so until then LogI is silent and the
 * live URL is used. PropertyUtil keeps its file, Properties and context in static fields, so every
 * instance reads and writes the same c2dmConfig.properties in the app's files directory.
 */
package com.daldavel.module.c2dm;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class C2DMConfig {
	protected static final String LOG_TAG		= "C2DM";
	protected static final int VERSION 			= 123;
	
	/**
	 * LOG gates LogI. Both flags are set together by C2DM.setUseTestServer.
	 */
	protected static boolean LOG				= false;
	protected static boolean isUseTestServer	= false;
	protected static String TestAppID			= "com.example.mi.test";
	
	//==========================================================================================
    // getUDID
    //==========================================================================================

	/**
	 * UDID 값을 string으로 받기 위한 함수
	 * Return - string(UDIDString)
	 */
    public static Object getUDID(Activity activity) {
		// Returns the telephony device id, or "NULLERROR" when there is none, so callers always
		// get a non-null String despite the Object return type.
		TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		String UDID = telephonyManager.getDeviceId();
		
		if(UDID == null)
			UDID = "NULLERROR";
		
		return UDID;
	}
    
	/**
	 * Builds the body for sendToServer(String) from the bundle keys bulk_id, packageName and udid,
	 * with packageName sent as appid. With org.json, putting a null value drops the key, so
	 * missing bundle keys are left out of the body. A failing put is printed, and the JSON built
	 * so far is returned.
	 */
	protected static String strPostDataBuilder(Bundle data) {
		JSONObject jsonObjectPostData = new JSONObject();
		try {
			jsonObjectPostData.put("bulk_id",	     data.getString("bulk_id"));
			jsonObjectPostData.put("appid", 		 data.getString("packageName"));
			jsonObjectPostData.put("udid",			 data.getString("udid"));
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		C2DMConfig.LogI("jsonObjectPostData : " + jsonObjectPostData.toString());		
		return jsonObjectPostData.toString();
	}
	
	/**
	 * Posts the string to the confirm endpoint with 20 s connect and read timeouts and returns the
	 * response body. Failures never throw. An empty entity returns "Wrong Return Value" and any
	 * exception returns "Send to Server Failed", so callers can tell these cases apart only by the
	 * returned text.
	 */
	protected static String sendToServer(String strPostData) {
		C2DMConfig.LogI("Send To Log");
		try{
			HttpParams httpParameters = new BasicHttpParams();
		    HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
		    HttpConnectionParams.setSoTimeout(httpParameters, 20000);
		    
		    HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httppost = new HttpPost(isUseTestServer ? "http://dev.push-service.example/common/c2dm/confirm.c2s/" : "https://push-service.example/common/c2dm/confirm.c2s/");	
			
			StringEntity se = new StringEntity(strPostData, "UTF-8");
			httppost.setHeader("Content-type", "text/html");
			httppost.setEntity(se);
		    			
			HttpResponse response = httpclient.execute(httppost);
			String responseStr;					
			HttpEntity entity = response.getEntity();
			if (entity != null) {
		    	responseStr = EntityUtils.toString(entity);		    	
		    	C2DMConfig.LogI("sendToPost RESPONSE : " + responseStr);
		    } else {
		    	responseStr = "Wrong Return Value";
		    }
			
		    return responseStr;
		} catch(Exception e){
			e.printStackTrace(); 
			return "Send to Server Failed";
		}
	}
	
	/**
	 * Looks up a resource id by name at run time, for example ("icon", "drawable", pkg).
	 * getIdentifier returns 0 when nothing matches.
	 */
	protected static int ResourceID(Context context, String idName, String type_id, String packageName) {
		return context.getResources().getIdentifier(idName, type_id, packageName);
	}
	
	/**
	 * 정상적으로 백그라운드에 태스크를 돌리고 있는지 등 상황을 판단하는 함수
	 * Return - 2 (ShowMsgActivity on top), 1 (this package on top), 0 (otherwise)
	 */
	protected static int isRunningThisActivity(Context context) {
		// Only the top task is requested, so the loop runs at most once. A result of 0 means
		// another package is in front or no task was returned.
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> info = null;
		
		info = am.getRunningTasks(1);
	    for (Iterator<ActivityManager.RunningTaskInfo> iterator = info.iterator(); iterator.hasNext();) {
	    	ActivityManager.RunningTaskInfo runningTaskInfo = iterator.next();
	    	C2DMConfig.LogI("isRunning Context getClassName : " + runningTaskInfo.topActivity.getClassName());
	    	C2DMConfig.LogI("isRunning Context getPackageName : " + runningTaskInfo.topActivity.getPackageName());
	    	C2DMConfig.LogI("isMy Context getPackageName : " + context.getPackageName());
	    	if(runningTaskInfo.topActivity.getPackageName().equals(context.getPackageName())) {
	    		return runningTaskInfo.topActivity.getClassName().equals("com.daldavel.module.c2dm.ShowMsgActivity") ? 2 : 1;
	    	}    	
		}
		
		return 0;
	}
	/**
	 * Returns the launcher class name for a package.
	 * @param context
	 * @return full name of the main activity in the package.
	 */
	protected static String getLauncherClassName(Context context) {
		// Lists every launcher activity on the device and returns the first one, in
		// PackageManager's order, whose package equals this context's package, ignoring case.
		// Returns null when the app has no launcher activity.
		PackageManager pm = context.getPackageManager();

		// Create the base intent with no data and no package to get everything
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null );
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> resolveinfoList = pm.queryIntentActivities(mainIntent, 0);
		int iend = resolveinfoList.size();
		for (int i = 0 ; i < iend ; i++) {
			ResolveInfo ri = resolveinfoList.get(i);
			String pkgName = ri.activityInfo.applicationInfo.packageName;
			C2DMConfig.LogI("pkgName : " + pkgName);
			String className = ri.activityInfo.name;
			C2DMConfig.LogI("className : " + className);
			if(pkgName.equalsIgnoreCase(context.getPackageName())) {
				C2DMConfig.LogI("return className ok : " + className);
				return className;				
			}
		}
		return null;
	}
	
	/**
	 * Messages are dropped unless LOG is on, and are written at debug level under the tag C2DM.
	 */
	protected static void LogI(String message) {
		if(LOG)
			Log.d(LOG_TAG, message);
	}
	
	public static class PropertyUtil {

		private static InputStream inputStream				= null;
		private static File profileFile 					= null;
		private static FileInputStream fileInputStream 		= null;
		private static FileOutputStream fileOutputStream	= null;
		private static Properties properties				= null;

		private static PropertyUtil instance				= null;
		private static Context context						= null;
		
		/**
		 * Creates the files directory and an empty file if they are missing, then loads the file.
		 * Load errors are logged and leave the Properties empty. Each construction reloads the
		 * shared static Properties from disk, which replaces any unsaved changes made through
		 * earlier instances.
		 */
		public PropertyUtil(Context _context) {
			context = _context;
			profileFile = new File(context.getFilesDir().getPath() + "/c2dmConfig.properties");
			C2DMConfig.LogI("m_profile Path : " + context.getFilesDir().getPath() + "/c2dmConfig.properties");
			properties = new Properties();
			try {
				if(!profileFile.getParentFile().exists())
					profileFile.getParentFile().mkdir();
				if(!profileFile.exists())
					profileFile.createNewFile();
				
				fileInputStream = new FileInputStream(profileFile);
				
				properties.load(fileInputStream);			
				fileInputStream.close();
			} catch (Exception e) {
				e.printStackTrace();		
				C2DMConfig.LogI("Property File Load Failed -> " + e.getMessage());
			}
		}

		/**
		 * Returns a cached instance built from the last context passed to a constructor, so a
		 * constructor must have run first to set that context.
		 */
		public static synchronized PropertyUtil getInstance() {
			if (instance == null)
				instance = new PropertyUtil(context);

			return instance;
		}

		/**
		 * getProperty and setProperty work in memory only. storeProperty must follow a change for
		 * it to persist, as C2DM does after each setProperty.
		 */
		public String getProperty(String name) {
			return properties.getProperty(name);
		}

		public void setProperty(String name, String value) {
			properties.setProperty(name, value);
		}

		public void clearProperty() {
			properties.clear();
		}

		public Enumeration<Object> keysProperty() {
			return properties.keys();
		}

		/**
		 * Rewrites the whole file from the current Properties, using the given header comment or
		 * none when it is null. Write errors are printed and not rethrown.
		 */
		public void storeProperty(String comments) {
			try {
				fileOutputStream = new FileOutputStream(profileFile);
				properties.store(fileOutputStream, comments);
				fileOutputStream.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Removes only the file. The loaded Properties stay in memory, and the next storeProperty
		 * writes the file again.
		 */
		public void deleteFile() {
			profileFile.delete();
		}
	}
}
