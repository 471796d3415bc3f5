/*
 * Connects the Tapjoy SDK to the game. Static methods forward connect, offer, featured-app and
 * point requests to the TapjoyConnect instance, and this class receives each SDK callback itself.
 * Each callback turns its outcome into a TapjoyManagerNotifier result code and passes it, with the
 * point total, to tapjoyCallback. That method either queues native tapjoyResult calls on the GL
 * thread or posts the result to a Java notifier through a Handler. Most state is static, so SDK
 * results reach the instance that last ran setNotifier, and tapjoyConnect needs a constructor and
 * setConnectInfo to have run first.
 */
package com.daldavel.tapjoy;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;

import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyFeaturedAppNotifier;
import com.tapjoy.TapjoyFeaturedAppObject;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

/**
 * Implements every SDK notifier interface so one object can be handed to the SDK for all of them;
 * its own onTapjoyResultInUi does nothing.
 */
public class TapjoyManager implements TapjoyManagerNotifier, TapjoyAwardPointsNotifier, TapjoyEarnedPointsNotifier, 
	TapjoyFeaturedAppNotifier, TapjoyNotifier, TapjoySpendPointsNotifier
{
	//////////////////////////////////////////////////////////////////////////////////////////
	
	public static final int VERSION = 210;
	
	/**
	 * Read on every LogI call, but TapjoyLog gets it only once, inside tapjoyConnect.
	 */
	private static boolean logEnabled = false;
	
	////////////////////////////////// have to set value ////////////////////////////////////////
	
	private static Activity activity = null;
	/**
	 * Static, so a setNotifier call on any instance replaces the receiver for all of them.
	 */
	private static TapjoyManagerNotifier managerNotifier;
	
	/**
	 * These stay empty until setConnectInfo runs; tapjoyConnect sends whatever is stored at that
	 * moment.
	 */
	private static String appId = "";
	private static String secretKey = "";
	private static String actionId = "";
	
	////////////////////////////////// auto set value  ///////////////////////////////////////
	
	private GLSurfaceView glView = null;
	/**
	 * Passed from tapjoyCallBackForJava to updateResultsTask and read only when the task runs, so
	 * a later result can replace it before an earlier post runs.
	 */
	private int resultMsg = 0;
	/**
	 * Last balance reported by the SDK, plus points earned since; failure callbacks resend this
	 * stale value.
	 */
	private int pointTotal = 0;
	private boolean hasEarnedPoints = false;
	
	// if not set, use NativeCallback
	private boolean useNativeCallback = true;
	
	/**
	 * The static request methods pass these to the SDK; they stay null until some instance runs
	 * setNotifier.
	 */
	private static TapjoyNotifier pointsNotifier;
	private static TapjoySpendPointsNotifier spendPointsNotifier;
	private static TapjoyAwardPointsNotifier awardPointsNotifier;
	private static TapjoyFeaturedAppNotifier featuredAppNotifier;
	private static TapjoyEarnedPointsNotifier earnedPointsNotifier;
	
	/**
	 * Bound to the Looper of the constructing thread, so updateResultsTask runs there, and
	 * constructing on a thread without a Looper throws.
	 */
	private Handler handler = new Handler();
	
	//////////////////////////////////////////////////////////////////////////////////////////
	
	
	//////////////////////////////////////////////   Constructor   //////////////////////////////////////////////////////
	public TapjoyManager(Activity _activity, GLSurfaceView _glView)
	{
		// Replaces the shared activity that tapjoyConnect reads.
		activity = _activity;
		glView = _glView;
		useNativeCallback = true;
		
		// With no GL view, tapjoyInitialize is never queued, and native results are dropped later
		// as well.
		if (glView != null)
		{
			// queueEvent makes the native initialization run on the rendering thread rather than
			// the caller's.
			glView.queueEvent(new Runnable() {
				public void run() {
					tapjoyInitialize();
				}});
		}
		// Null selects the native callback path and points the SDK notifier fields at this
		// instance.
		setNotifier(null);
		
		LogI("TapjoyManager Version : v" + getVersion());
	}
	
	public TapjoyManager(Activity _activity, GLSurfaceView _glView, TapjoyManagerNotifier _tapjoyManagerNotifier)
	{
		activity = _activity;
		glView = _glView;
		managerNotifier = _tapjoyManagerNotifier;
		
		// setNotifier below computes the same flag again, so this branch mainly adds the log line.
		if (managerNotifier == null)
		{
			useNativeCallback = true;
			LogI("tapjoyManagerNotifier null");
		}
		else
		{
			useNativeCallback = false;
		}
		
		if (glView != null)
		{
			glView.queueEvent(new Runnable() {
				public void run() {
					tapjoyInitialize();
				}});
		}
		// Must run before any static request method can report back to this instance.
		setNotifier(managerNotifier);
		
		LogI("TapjoyManager Version : v" + getVersion());
	}
	//////////////////////////////////////////  End of Constructor //////////////////////////////////////////////////


	//////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////// Public Functions ///////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * LogCat setting
	 * default = Off 
	 */
	public static void setLog(boolean state)
	{
		logEnabled = state;
		if (logEnabled)
		{
			LogI("Enable log");
		}
		else
		{
			// Never printed, because LogI checks the flag that was just cleared.
			LogI("Disable log");
		}
	}
	
	/**
	 * set Interface Notifications
	 */
	public void setNotifier(TapjoyManagerNotifier _tapjoyManagerNotifier)
	{
		LogI("SetNotifier() - notifier(spend, award, featured, earned)");

		managerNotifier = _tapjoyManagerNotifier;
		// A notifier takes results on the Java path, null sends them back to native code.
		useNativeCallback = (managerNotifier == null);
		// All five fields point at this object whatever notifier is passed, so SDK results always
		// pass through this class first.
		pointsNotifier = this;
		spendPointsNotifier = this;
		awardPointsNotifier = this;
		featuredAppNotifier = this;
		earnedPointsNotifier = this;
	}
	
	public static void setUserID(String userID)
	{
		LogI("setUserID : " + userID);
		// Goes straight to the SDK and is not stored here.
		TapjoyConnect.getTapjoyConnectInstance().setUserID(userID);
	}

	public static void setActionID(String _actionID)
	{
		LogI("setActionID : " + _actionID);
		actionId = _actionID;
	}
	
	/**
	 * Manager Version
	 */
	public static int getVersion()
	{
		return TapjoyManager.VERSION;
	}

	public static void setConnectInfo(String _appID, String _secretKey)
	{
		LogI("setConnectInfo()");
		appId = _appID;
		secretKey = _secretKey;
	}
	
	public static void tapjoyConnect()
	{		
		// Applies the current logEnabled value; later setLog calls don't reach TapjoyLog.
		TapjoyLog.enableLogging(logEnabled);
		
		LogI("Tapjoy version : v" + getVersion());
		
		// If no constructor has run, activity is null and this throws a NullPointerException.
		TapjoyConnect.requestTapjoyConnect(activity.getApplicationContext(), appId, secretKey);		
	}
	
	public static void enablePaidApp()
	{
		LogI("enablePaidApp");
		
		// Sends the stored actionId, so setActionID has to come first.
		TapjoyConnect.getTapjoyConnectInstance().enablePaidAppWithActionID(actionId);		
	}
	
	/**
	 * Display TapjoyConnect  offer container
	 */
	public static void showOffers()
	{
		LogI("showOffers()");
		TapjoyConnect.getTapjoyConnectInstance().showOffers();
	}

	/**
	 * Display TapjoyConnect offer container
	 * true : setting currency
	 * false : not setting currency
	 */
	public static void showOffersWithCurrencyID(String currencyID, boolean enableCurrencySelector)
	{
		LogI("showOffersWithCurrencyID() - currencyID : " + currencyID + ", enableCurrencySelector : " + enableCurrencySelector);
		TapjoyConnect.getTapjoyConnectInstance().showOffersWithCurrencyID(currencyID, enableCurrencySelector);
	}

	/**
	 * Get Featured APP
	 */	
	public static void getFeaturedApp()
	{
		LogI("getFeaturedApp()");
		// The answer arrives in getFeaturedAppResponse or getFeaturedAppResponseFailed on the
		// instance bound by setNotifier.
		TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp(featuredAppNotifier);
	}
	
	/**
	 * get Update Points
	 */
	public static void getPoints()
	{
		LogI("getPoints()");
		// The balance comes back through getUpdatePoints or getUpdatePointsFailed.
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(pointsNotifier);
	}

	/**
	 * spend points
	 */
	public static void spendPoints(int pnt)
	{
		LogI("spendPoints()");
		// A success reports the new balance through getSpendPointsResponse; a failure resends the
		// old pointTotal.
		TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(pnt, spendPointsNotifier);
	}
	
	/**
	 * award points
	 */
	public static void awardPoints(int pnt)
	{
		LogI("awardPoints()");
		// A success reports the new balance through getAwardPointsResponse; a failure resends the
		// old pointTotal.
		TapjoyConnect.getTapjoyConnectInstance().awardTapPoints(pnt, awardPointsNotifier);
	}

	/**
	 * Earned points observer
	 */
	public void setEarnedPointsNotifier()
	{
		LogI("setEarnedPointsNotifier()");
		// Uses the static field, so it registers the instance that last ran setNotifier, not
		// necessarily this one.
		TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(earnedPointsNotifier);
	}
	//////////////////////////////////////   End of Public Functions  /////////////////////////////////////////////

	
	//////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////  Private Functions   ////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////
	
	// Callback Result Msg
	private void tapjoyCallback(int callbackMsg, int pointTotal)
	{
		// Success codes are positive and failure codes negative, and the native branch relies on
		// that sign.
		if (useNativeCallback)
		{
			tapjoyCallBackForC(callbackMsg);
			// After a success, native code gets a second call with the total times 100. For
			// example, code 1 with 25 points queues tapjoyResult(1) and then tapjoyResult(2500);
			// failures send only the code.
			if(callbackMsg > 0)
				tapjoyCallBackForC(pointTotal * 100);
		}
		else 
		{
			// The task reads the pointTotal field when it runs rather than this argument.
			tapjoyCallBackForJava(callbackMsg, pointTotal); 
		}
	}
	
	private void tapjoyCallBackForJava(int callbackMsg, int pointTotal)
	{
		LogI("tapjoyCallBackForJava()");
		resultMsg = callbackMsg;
		// Posting moves delivery from the SDK callback thread to the Handler's Looper thread.
		handler.post(updateResultsTask);
	}
	
	private Runnable updateResultsTask = new Runnable()
	{ 
		public void run() 
		{
			LogI("mUpdateResults() : " + pointTotal);
			// A null notifier only occurs for a task posted before setNotifier(null) at runtime.
			if(managerNotifier != null)
				managerNotifier.onTapjoyResultInUi(resultMsg, pointTotal);
			else 
				LogI("tapjoyManagerNotifier != null");
		}
	};		
	
	// Native Callback
	private void tapjoyCallBackForC(final int callbackType)
	{
		// With no GL view the result is discarded.
		if (glView != null)
		{
			// The queue keeps order, so the code and the scaled total from tapjoyCallback arrive
			// on the GL thread one after the other.
			glView.queueEvent(new Runnable() {
				public void run() {
					tapjoyResult(callbackType);
				}});
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////  Tapjoy Actionlistener /////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onTapjoyResultInUi(int callbackMsg, int point) {}

	/**
	* TAPJOY_GETPOINTS
	*/
	@Override
	public void getUpdatePoints(String currencyName, int pointsTotal) 
	{
		LogI("getUpdatePoints - currencyName: " + currencyName + ", pointTotal : " + pointsTotal);
		// The SDK balance replaces the local total, discarding any amounts earnedTapPoints added.
		pointTotal = pointsTotal;
		if(hasEarnedPoints == true)
		    hasEarnedPoints = false;
		
		tapjoyCallback(TAPJOY_GETPOINTS, pointTotal);
	}
	
	@Override
	public void getUpdatePointsFailed(String error) 
	{
		LogI("getTapPoints error: " + error);
		// For example, after a balance of 40 the native path receives only -1, while the Java path
		// receives -1 and 40.
		tapjoyCallback(TAPJOY_GETPOINTS_FAILED, pointTotal);
	}
	
	/**
	* TAPJOY_SPENDPOINTS
	*/
	@Override
	public void getSpendPointsResponse(String currencyName, int pointTotal) 
	{
		LogI("getSpendPointsResponse - currencyName: " + currencyName + ", pointTotal : " + pointTotal);
		// The parameter hides the field, so the field is set through this.
		this.pointTotal = pointTotal;
		tapjoyCallback(TAPJOY_SPENDPOINTS, pointTotal);
	}
	
	@Override
	public void getSpendPointsResponseFailed(String error) 
	{
		LogI("spendTapPoints error: " + error);
		tapjoyCallback(TAPJOY_SPENDPOINTS_FAILED, pointTotal);
	}
	
	/**
	* TAPJOY_AWARDPOINTS
	*/
	@Override
	public void getAwardPointsResponse(String currencyName, int pointTotal) {
		LogI("getAwardPointsResponse - currencyName: " + currencyName + ", pointTotal : " + pointTotal);
		this.pointTotal = pointTotal;
		tapjoyCallback(TAPJOY_AWARDPOINTS, pointTotal);
	}
	
	@Override
	public void getAwardPointsResponseFailed(String error) {
		LogI("getAwardPointsResponseFailed error: " + error);
		tapjoyCallback(TAPJOY_AWARDPOINTS_FAILED, pointTotal);
	}
	
	/**
	* Earned Points
	*/
	@Override
	public void earnedTapPoints(int amount) {
		// The earned points are added to the last balance, which is reported as a points result.
		LogI("earnedTapPoints : " + amount);
		hasEarnedPoints = true;
		pointTotal += amount;
		tapjoyCallback(TAPJOY_GETPOINTS, pointTotal);
	}
	
	/**
	* Featured App
	*/
	@Override
	public void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredAppObject) {
		LogI("Displaying Featured App..");
		// The ad is shown before the result is reported, and the result carries the unchanged
		// pointTotal.
		TapjoyConnect.getTapjoyConnectInstance().showFeaturedAppFullScreenAd();
		tapjoyCallback(TAPJOY_FEATUREDAPP, pointTotal);
	}
	
	@Override
	public void getFeaturedAppResponseFailed(String error) {
		LogI("No Featured App to display: " + error);
		tapjoyCallback(TAPJOY_FEATUREDAPP_FAILED, pointTotal);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	
	private static void LogI(String msg)
	{
		// Every message is tagged TapjoyManager and dropped unless setLog(true) was called.
		if (logEnabled) Log.i("TapjoyManager", msg);
	}
	
	///////////////////////////////////// native function ////////////////////////////////////////
	public static native void tapjoyInitialize();
	/**
	 * Implemented natively; it receives result codes and, after successes, the total times 100.
	 */
	public static native void tapjoyResult(int resultType);
}
