/*
 * Holds ad unit ids, screen and game resolutions and banner pixel sizes in static fields, and
 * passes ad creation, positioning, visibility, lifecycle and destroy calls to one shared
 * MopubManager. A constructor must run first: it sets the static activity and view, may start the
 * native side, and creates the manager that most static methods use without a null check. Screen
 * size is read lazily from the GL view, or from the default display when there is no view. Banner
 * sizes are derived once from display density. setAdProperty combines both to turn an anchor point
 * and an alignment code into left, top, right and bottom margins in device pixels.
 */
package com.daldavel.ad.mopub;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

public class ADManager implements ADType
{
	// static variables
	private static String smallAdId = null;
	/**
	 * Together with smallAdId, these hold one ad unit id per size. Keeping them here lets the
	 * single-size setMopubID overload resend all four ids at once. Null means the id was never
	 * set, and adCreate only logs a warning for it.
	 */
	private static String mediumAdId = null;
	private static String largeAdId = null;
	private static String fullAdId = null;	
	/**
	 * Static, so every ADManager instance shares the activity and view set by the most recent
	 * constructor.
	 */
	private static Activity activity = null;
	private static GLSurfaceView glView = null;
	private static Display defaultDisplay;
	/**
	 * Stays true once setBannerSize has run, so density is read only once per process.
	 */
	private static boolean bannerSizeSet = false;
	private static float density;
	
	/**
	 * Banner sizes in device pixels: the dp size times density, truncated. For density 2.0 the
	 * small banner is 640x100.
	 */
	private static int smallBannerWidth, smallBannerHeight, mediumBannerWidth, mediumBannerHeight, largeBannerWidth, largeBannerHeight;
	private static DisplayMetrics displayMetrics;
	
	/**
	 * Coordinate space used when screenType is 0. The default is 320x480 until setGameResolution
	 * is called.
	 */
	private static int gameWidth = 320;
	private static int gameHeight = 480;
	/**
	 * Zero means not read yet. setDisplaySize keeps retrying while either value is 0.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private static boolean logEnabled = false;
	
	private static MopubManager mopubManager = null;
	private static boolean useNative 		= false;
	
	public static final int AD_MOPUB = 0;
	
	/**
	 * Always requests native init and passes true to MopubManager. With a GL view, queueEvent runs
	 * mopubInitialize later on the GL thread, possibly after this constructor has assigned
	 * mopubManager. A null activity leaves the previous manager in place.
	 */
	public ADManager(Activity _activity, GLSurfaceView _view) {
		activity = _activity;
		glView = _view;
		useNative = true;
		if ( activity != null ) {
			if ( glView != null ) {
				glView.queueEvent( new Runnable() {
					@Override
					public void run() {
						mopubInitialize();
					}
				});
			} else
				mopubInitialize();
			// The field is static, so this replaces the manager used by the static methods.
			mopubManager = new MopubManager(activity, glView, true);
		}
	}
	
    /**
     * Same as the other constructor, but native init is skipped when _useNative is false, and the
     * flag is also passed on to MopubManager.
     */
    public ADManager(Activity _activity, GLSurfaceView _view, boolean _useNative) {
    	useNative = _useNative;
		activity = _activity;
		glView = _view;
		if ( activity != null ) {
			if ( useNative ) {
				if ( glView != null ) {
					glView.queueEvent( new Runnable() {
						@Override
						public void run() {
							mopubInitialize();
						}
					});
				} else
					mopubInitialize();
			}
			mopubManager = new MopubManager(activity, glView, useNative);
		}
    }
	
	/**
	 * JNI entry point: its native library must already be loaded, or the call throws
	 * UnsatisfiedLinkError.
	 */
	public static native void mopubInitialize();

	public void setNotifier(MopubManagerNotifier mopubManagerNotifier) {
		if(mopubManager != null)
			mopubManager.setNotifier(mopubManagerNotifier);
		else
			LogI("Failed setNotifier! adCreate() is null");
	}
	
	/**
	 * A missing id only logs a warning; creation is still requested with zero coordinates, and
	 * placement comes later from setAdProperty. An ADSize outside the four cases does nothing.
	 */
	public static void adCreate(int ADType, int ADSize)
	{
		switch(ADSize)
		{
			case SIZE_320X50:
				if(smallAdId == null)
					Log.w("ADManager","Mopub id(320X50) is null");
				mopubManager.create(SIZE_320X50, 0, 0, 0, 0);
				break;
			case SIZE_300X250:
				if(mediumAdId == null)
					Log.w("ADManager","Mopub id(300X250) is null");
				mopubManager.create(SIZE_300X250, 0, 0, 0, 0);
				break;
			case SIZE_728X90:
				if(largeAdId == null)
					Log.w("ADManager","Mopub id(728X90) is null");
				mopubManager.create(SIZE_728X90, 0, 0, 0, 0);
				break;
			case SIZE_FULL:
				if(fullAdId == null)
					Log.w("ADManager","Mopub id(FULL) is null");
				mopubManager.create(SIZE_FULL, 0, 0, 0, 0);
				break;
		}
	}
	
	/**
	 * Calls a static MopubManager method, but only once a manager instance exists.
	 */
	public static void reportAppDownload()
	{
		if(mopubManager != null)
			MopubManager.reportAppDownload();
	}

	public static int getVersion()
	{
		return MopubManager.getVersion();
	}
	
	/**
	 * dimension 0 returns width, 1 height, anything else 0. Screen size is read lazily on first
	 * use.
	 */
	public static int getScreenSize(int dimension)
	{
		int resSize = 0;
		if(screenWidth == 0 || screenHeight == 0)
				setDisplaySize();
		switch(dimension)
		{
			case 0: 	resSize = screenWidth; break;	// width
			case 1:		resSize = screenHeight; break;	// height
		}
		return resSize;
	}
	
	/**
	 * Dimension 0 scales a width and 1 scales a height; any other value returns 0.
	 */
	public static int getSizeAsGameResolution(int dimension, int size) {
		int resSize = 0;
		switch(dimension)
		{
		case 0: 	resSize = getWidthAsGameResolution(size); break;	// width
		case 1:		resSize = getHeightAsGameResolution(size); break;	// height
		}
		return resSize;
	}
	/**
	 * Maps a device-pixel length to game pixels, rounded. Example: game 320, screen 640, adSize
	 * 100 gives 50. The screen size is read first if it is not known yet.
	 */
	public static int getWidthAsGameResolution(int adSize)
	{
		setDisplaySize();
		return (int)((float)(gameWidth * adSize) / screenWidth + 0.5f);
	}
	
	/**
	 * Height version of the width mapping. Example: game 480, screen 800, adSize 50 gives
	 * 24000/800 + 0.5 = 30.5, truncated to 30.
	 */
	public static int getHeightAsGameResolution(int adSize)
	{
		setDisplaySize();
		return (int)((float)(gameHeight * adSize) / screenHeight + 0.5f);
	}
	
	/**
	 * Returns the banner width or height for ADSize 0..2 (0 for full or unknown). screenType 0
	 * converts to game pixels, 1 keeps device pixels, other values return 0.
	 */
	public static int getAdSize(int ADSize, int screenType, int dimension)
	{
		// setBannerSize must run first, because the banner fields stay 0 until it computes them.
		// SIZE_FULL matches no branch here, so it yields 0.
		int resAdSize = 0;
		setBannerSize();
		if(ADSize == SIZE_320X50)
		{
			switch(dimension)
			{
				case 0:	resAdSize = smallBannerWidth; break;
				case 1:	resAdSize = smallBannerHeight; break;
			}
		}
		else if(ADSize == SIZE_300X250)
		{
			switch(dimension)
			{				
				case 0:	resAdSize = mediumBannerWidth; break;
				case 1:	resAdSize = mediumBannerHeight; break;
			}
		}
		else if(ADSize == SIZE_728X90)
		{
			switch(dimension)
			{			
				case 0:	resAdSize = largeBannerWidth; break;
				case 1:	resAdSize = largeBannerHeight; break;
			}	
		}
		
		// Example for screenType 0: density 2, small width 640, screen width 1280, game width 320
		// gives 320*640/1280 = 160.
		switch(screenType) {
			case 0: 	// game screen
				resAdSize = getSizeAsGameResolution(dimension, resAdSize);
				break;
			case 1: 	// device screen
				break;
			default:
				resAdSize = 0;
				break;
		}
		
		return resAdSize;
	}
	
	/**
	 * The local flag changes even without a manager, so LogI output follows it either way.
	 */
	public static void setLog(boolean isEnable)
	{
		logEnabled = isEnable;
		if(mopubManager != null)
			MopubManager.setLog(isEnable);
		else
			LogI("MopubManager is null");
	}
	
	/**
	 * setAdProperty with screenType 0 divides by these values, so both should be positive.
	 */
	public static void setGameResolution(int original_width, int original_height)
	{
		gameWidth = original_width;
		gameHeight = original_height;
	}
	
	/**
	 * Replaces one slot and then resends all four ids, so ids set earlier are kept. An unknown
	 * ADSize changes nothing but still resends the current ids.
	 */
	public static void setMopubID(int ADSize, String id)
	{
		LogI("setMopubID(ADSize, id) : "+ADSize+", "+id);
		switch(ADSize)
		{
			case SIZE_320X50:	smallAdId = id;		break;
			case SIZE_300X250:	mediumAdId = id;	break;
			case SIZE_728X90:	largeAdId = id;		break;
			case SIZE_FULL:	fullAdId = id;		break;
		}
		mopubManager.setMopubID(smallAdId, mediumAdId, largeAdId, fullAdId);
	}

	/**
	 * Overwrites all four ids, nulls included.
	 */
	public static void setMopubID(String smallId, String mediumId, String largeId, String fullId)
	{
		smallAdId = smallId;
		mediumAdId = mediumId;
		largeAdId = largeId;
		fullAdId = fullId;
		mopubManager.setMopubID(smallId, mediumId, largeId, fullId);
	}
	
	/**
	 * Prefers the GL view's size. A view that has not been laid out yet reports 0, and the next
	 * call retries. Without a view, the activity must be set.
	 */
	private static void setDisplaySize()
	{
		if (screenWidth == 0 || screenHeight == 0)
		{
			if(glView != null)
			{
				screenWidth = glView.getWidth();
				screenHeight = glView.getHeight();
				Log.v("ADManager", "setDisplaySize() glView size. Width : "+screenWidth+", Height : "+screenHeight);
			}
			else
			{
				defaultDisplay = activity.getWindowManager().getDefaultDisplay();	
				screenWidth = defaultDisplay.getWidth();
				screenHeight = defaultDisplay.getHeight();
				Log.v("ADManager", "Device Width : "+screenWidth+", Height : "+screenHeight);				
			}
		}
	}
	
	/**
	 * The result is cached, so later density changes are never seen.
	 */
	private static void setBannerSize()
	{
		if(!bannerSizeSet)
		{
			displayMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			density = displayMetrics.density;
			smallBannerWidth 	= (int) (320 * density);
			smallBannerHeight 	= (int) (50 * density);

			mediumBannerWidth 	= (int) (300 * density);
			mediumBannerHeight 	= (int) (250 * density);

			largeBannerWidth 	= (int) (728 * density);
			largeBannerHeight 	= (int) (90 * density);
			
			bannerSizeSet = true;
		}
	}
	
	/**
	 * Takes an anchor (x, y), moves it to device pixels when screenType is 0, and offsets it by
	 * the ad size according to align. It then sends the margins to the manager.
	 */
	public static void setAdProperty(int ADType, int ADSize, int screenType, int x, int y, int align, int orientationType)
	{
		LogI("setAdProperty() - ADSize : "+ADSize+", screenType : "+screenType+", x : "+x+", y : "+y+", align : "+align+", orientationType : "+orientationType);
		setDisplaySize();
		setBannerSize();
		
		int mLeft = 0;
		int mTop = 0;
		int mWidth = 0;
		int mHeight = 0;

		// Only screenType 0 is scaled; any other value is taken as device pixels. Example: game
		// 320x480 on a 720x1280 screen maps (160, 480) to (360, 1280).
		switch (screenType) {
			case 0:		// game screen: scale position to device screen
				LogI("setAdProperty() - SCREEN_GAME - original width : "+gameWidth+", original height : "+gameHeight);
				x = (int)((float)(screenWidth * x) / gameWidth + 0.5f);
				y = (int)((float)(screenHeight * y) / gameHeight + 0.5f);
				break;
		}
		
		// SIZE_FULL takes the whole screen; an unknown size leaves the ad 0x0.
		switch (ADSize) {
			case SIZE_320X50:
				mWidth = smallBannerWidth;
				mHeight = smallBannerHeight;
				break;
			case SIZE_300X250:
				mWidth = mediumBannerWidth;
				mHeight = mediumBannerHeight;	
				break;
			case SIZE_728X90:
				mWidth = largeBannerWidth;
				mHeight = largeBannerHeight;
				break;
			case SIZE_FULL:
				mWidth = screenWidth;
				mHeight = screenHeight;
				break;
		}
		
		// Codes 0-2 anchor the top edge, 3-5 the vertical middle and 6-8 the bottom, each as left,
		// center and right. mWidth / 2 is integer division. Example: bottom center, anchor (360,
		// 1280), ad 640x100 gives left 40 and top 1180. An unknown code leaves both at 0.
		switch (align) {
			case 0:		// top left
				mLeft = x;
				mTop = y;
				break;
			case 1:		// top center
				mLeft = (int)((float)x - mWidth / 2 + 0.5f);
				mTop = y;
				break;
			case 2:		// top right
				mLeft = x - mWidth;
				mTop = y;
				break;
			case 3:		// middle left
				mLeft = x;
				mTop = (int)((float)y - mHeight / 2 + 0.5f);
				break;
			case 4:		// middle center
				mLeft = (int)((float)x - mWidth / 2 + 0.5f);
				mTop = (int)((float)y - mHeight / 2 + 0.5f);
				break;
			case 5:		// middle right
				mLeft = x - mWidth;
				mTop = (int)((float)y - mHeight / 2 + 0.5f);
				break;
			case 6:		// bottom left
				mLeft = x;
				mTop = y - mHeight;
				break;
			case 7:		// bottom center
				mLeft = (int)((float)x - mWidth / 2 + 0.5f);
				mTop = y - mHeight;
				break;
			case 8:		// bottom right
				mLeft = x - mWidth;
				mTop = y - mHeight;
				break;
		}

		// The opposite margins; they go negative when the ad extends past the screen. With the
		// example above, right is 720 - 680 = 40 and bottom is 1280 - 1280 = 0.
		int mRight = screenWidth - (mLeft + mWidth);
		int mBottom = screenHeight - (mTop + mHeight);
		
		mopubManager.setADViewPosition(ADSize, mLeft, mTop, mRight, mBottom);
	}
	
	public static void refreshAdBanner(int ADSize)
	{
		mopubManager.refreshAdBanner(ADSize);
	}

	/**
	 * Each visibility setter goes to its own manager method (banner, rect, pad, full), so the kind
	 * is chosen by the method called.
	 */
	public static void setVisibleAdBanner(int ADType, int visible)
	{
		LogI("setVisibleAdBanner()");
		mopubManager.setVisibleAdBanner(visible);
	}

	public static void setVisibleAdRect(int ADType, int visible)
	{
		LogI("setVisibleAdRect()");
		mopubManager.setVisibleAdRect(visible);
	}
	
	public static void setVisibleAdPad(int ADType, int visible)
	{
		LogI("setVisibleAdPad()");
		mopubManager.setVisibleAdPad(visible);
	}
	
	public static void setVisibleAdFull(int ADType, int visible)
	{
		LogI("setVisibleAdFull()");
		mopubManager.setVisibleAdFull(visible);
	}
	
	/**
	 * Instance methods, but they drive the static manager shared by every instance.
	 */
	public void start()
	{
		LogI("start");
		mopubManager.start();
	}
	
	public void stop()
	{
		LogI("stop()");
		mopubManager.stop();
	}
	
	public void resume()
	{	
		LogI("resume()");
		mopubManager.resume();
	}
	
	public void pause()
	{		
		LogI("pause()");
		mopubManager.pause();
	}
	
	/**
	 * Only the four known sizes are passed on; any other value is just logged.
	 */
	public static void destroy(int ADSize)
	{
		LogI("Ad destroy(" + ADSize + ")");
		switch(ADSize) {
			case SIZE_320X50:
				mopubManager.destroy(SIZE_320X50);
				break;
			case SIZE_300X250:
				mopubManager.destroy(SIZE_300X250);
				break;
			case SIZE_728X90:
				mopubManager.destroy(SIZE_728X90);
				break;
			case SIZE_FULL:
				mopubManager.destroy(SIZE_FULL);
				break;
		}
	}
	
	// log print
	private static void LogI(String msg)
	{
		if(logEnabled)
			Log.i("ADManager", msg);
	}	
}
