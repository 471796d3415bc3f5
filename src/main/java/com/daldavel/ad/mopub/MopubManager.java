/*
 * Runs ad slots over an Android activity: three banner-style slots (320x50, 300x250, 728x90), each
 * a MoPubView stacked over a local fallback image, plus one full-screen interstitial. Setup,
 * through the three-argument constructor or initialize, reads the ADIMAGE list from an asset
 * properties file and builds one fallback image list per slot size, each image paired with a click
 * URL. It then makes this instance the listener for every ad callback. create builds a slot on the
 * UI thread and starts loading it, the setVisibleAd* methods switch between the ad view and the
 * fallback, and destroy tears a slot down. Ad events and fallback clicks go through mopubCallback,
 * which sends an integer code to native code or to a Java notifier, chosen by useNative.
 * Listeners, banner views, containers and ids are static and shared by every instance, so setup
 * and setMopubID must run before create.
 */
package com.daldavel.ad.mopub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mopub.mobileads.MoPubConversionTracker;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implements every MoPub listener interface itself, so one instance receives callbacks for all
 * slots and tells them apart by comparing the reporting view against its own fields.
 */
public class MopubManager implements ADType, MopubManagerNotifier, MoPubInterstitial.MoPubInterstitialListener, MoPubView.OnAdClickedListener, MoPubView.OnAdClosedListener, MoPubView.OnAdFailedListener, MoPubView.OnAdLoadedListener, MoPubView.OnAdWillLoadListener
{
	/**
	 * Set to this instance by setListener and handed to each MoPubView in create, so views built
	 * later report to whichever instance ran setup last.
	 */
	private static MoPubView.OnAdWillLoadListener			adWillLoadListener;
	private static MoPubView.OnAdLoadedListener			adLoadedListener;
	private static MoPubView.OnAdFailedListener			adFailedListener;
	private static MoPubView.OnAdClosedListener			adClosedListener;
	private static MoPubView.OnAdClickedListener			adClickedListener;
	
	/**
	 * Given to the interstitial in create; set together with the banner listeners.
	 */
	private static MoPubInterstitial.MoPubInterstitialListener		interstitialListener;

	/**
	 * Logged at setup through getVersion.
	 */
	public static final int VERSION		= 320;
	
	/**
	 * Static, so the activity and GL view from the latest setup are used by every instance,
	 * including the static reportAppDownload.
	 */
	private static Activity						activity		= null;
	private static GLSurfaceView					glSurfaceView	= null;
	
	/**
	 * Read only when create builds a slot, so a later setMopubID call does not change views that
	 * already exist.
	 */
	private static String						smallAdUnitId	= null;
	private static String						mediumAdUnitId	= null;
	private static String						largeAdUnitId	= null;
	private static String						fullAdUnitId	= null;
	
	private static MoPubView					bannerView		= null;
	private static DefaultAdView				bannerDefaultView        = null;
	/**
	 * Each of these four holds the last value passed to its setVisibleAd* method: 0, 1 or 2.
	 */
	private static int						bannerVisible	= 0;
	private static int						rectVisible		= 0;
	private static int						padVisible		= 0;
	private static int						fullVisible		= 0;

	/**
	 * One full-screen FrameLayout per slot, added over the activity content; padding set through
	 * setADViewPosition positions the ad inside it.
	 */
	static FrameLayout					bannerContainer	= null;
	static FrameLayout					rectContainer 	= null;
	static FrameLayout					padContainer 	= null;
    	static FrameLayout					fullContainer	= null;

	private static boolean						logEnabled		= false;

	/**
	 * Receives callback codes on the UI thread when useNative is false.
	 */
	private static MopubManagerNotifier		notifier		= null;

  	private MoPubView					rectView	= null;
	private MoPubView					padView		= null;
	private MoPubInterstitial				interstitial	= null;
	private DefaultAdView                         	rectDefaultView;
	private DefaultAdView			      	padDefaultView;
	/**
	 * interstitialLoaded marks a loaded, unshown interstitial; showInterstitialWhenLoaded marks a
	 * show request waiting for the next load to finish.
	 */
	private boolean						interstitialLoaded			= false;
	private boolean						showInterstitialWhenLoaded	= false;
	
	/**
	 * Entry i of each list comes from the same ADIMAGE pair, so all three share URL i and differ
	 * only in image size.
	 */
	private ImageList smallImages = new ImageList();
	private ImageList largeImages  = new ImageList();
	private ImageList xlImages  = new ImageList();
	/**
	 * True sends codes to native clickAdWidget; setNotifier switches it to the Java notifier.
	 */
	private boolean useNative = true;
	
	static class RandomInt {
		private static Random random = new Random();
		/**
		 * Returns an index from 0 to listSize - 1; Random.nextInt throws IllegalArgumentException
		 * for a size of zero, so the image list must not be empty.
		 */
		public static int nextIndex(int listSize) {
			return random.nextInt(listSize);
		}
	}

	/**
	 * Raw Vector of Data entries, each pairing a fallback drawable with the URL opened on click.
	 */
	class ImageList extends Vector {

		private class Data {
			Drawable drawable;
			String url;
			public Data(Drawable res, String url) {
				this.drawable = res;
				this.url = url;
			}
		}

		/**
		 * Casts the stored entry back to Data; an index out of range makes Vector.get throw.
		 */
		public Drawable getDrawable(int i) {
			Data data = (Data) get(i);
			return data.drawable;
		}

		public String getUrl(int i) {
			Data data = (Data) get(i);
			return data.url;
		}

		/**
		 * Appends, so entries keep the order of the ADIMAGE pairs.
		 */
		public void addImage(Drawable res, String url) {
			add(new Data(res, url));
		}
	}

	/**
	 * Fallback image for one slot. It shows a random entry from its list, and a click reports
	 * viewId and opens that entry's URL.
	 */
	class DefaultAdView extends ImageView implements View.OnClickListener {
		private int viewId = 0;
		private ImageList  images;
		private int	imageIndex = 0;
		private MopubManager owner;

		@Override
		public void onClick(View v) {
			// The slot code is reported before the browser intent starts.
			owner.OnViewClick(viewId);
			
			// Opens the URL paired with the image on screen, since imageIndex is only changed by
			// showRandomImage.
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(images.getUrl(imageIndex)));		
			activity.startActivity(intent);
		}

		/**
		 * The image is chosen before the click listener is attached, so the view has a drawable
		 * before create adds it to a container.
		 */
		public DefaultAdView(Context context, ImageList	images, int viewId) {
			super(context);
			owner = MopubManager.this;
			this.images = images;
			this.viewId = viewId;
			showRandomImage(); 
			setOnClickListener(this);
		}

		/**
		 * Tries up to ten random draws to get an index different from the current one. If all ten
		 * repeat it, the index steps to the next one, wrapping. Example: with 3 images at index 1
		 * and ten draws of 1, the index becomes 2. With 1 image, every draw is 0 and (0 + 1) % 1
		 * keeps it at 0.
		 */
		private void setRandom() {
			for (int i = 0; i < 10; i++) {
				int old = imageIndex;
				int crt = RandomInt.nextIndex(images.size());
				if (old != crt) {
					imageIndex = crt;
					break;
				}
				// consecutive showing up of the same image... :(/>_<)
				if (i== 9 ) {
					imageIndex++;
					imageIndex %= images.size();
				}
			}
		}

		/**
		 * FIT_XY stretches the image to the view bounds, whatever its aspect ratio.
		 */
		public void showRandomImage() {
			setRandom();
			super.setImageDrawable(images.getDrawable(imageIndex));
			super.setScaleType(ScaleType.FIT_XY);
		}
	}

	/**
	 * Builds nothing; initialize must run before any other call that needs the activity or the
	 * image lists.
	 */
	public MopubManager() {
	}

	/**
	 * Same setup as the three-argument constructor, for an instance built with the no-argument
	 * one; calling it twice appends the images again.
	 */
	public void initialize(Activity _activity, GLSurfaceView _view, boolean _useNative) {
		useNative = _useNative;
		activity = _activity;
		glSurfaceView = _view;

		// ADIMAGE is a comma list of alternating asset name and URL. Example: "alpha,u1,beta,u2"
		// loads alpha_s, alpha_l and alpha_xl paired with u1, then the same for beta with u2. A
		// missing key gives null, which the StringTokenizer constructor rejects with a
		// NullPointerException, and an odd token count makes the second nextToken throw
		// NoSuchElementException.
		String config = loadProperties().getProperty("ADIMAGE");
		StringTokenizer st = new StringTokenizer(config, ",");  
		while(st.hasMoreElements())  
		{  
		    String app = st.nextToken();
		    String url = st.nextToken();
		    smallImages.addImage(setUpDefaultAdImage(app + "_s"), url);
		    largeImages.addImage(setUpDefaultAdImage(app + "_l"), url);
		    xlImages.addImage(setUpDefaultAdImage(app + "_xl"), url);
		}

		// Runs after the image lists are built and points every static listener at this instance.
		setListener();
		
		LogI("MoPub Module Version : v" + getVersion());
	}

	/**
	 * Same steps as initialize, run at construction.
	 */
	public MopubManager(Activity _activity, GLSurfaceView _view, boolean _useNative) {
		useNative = _useNative;
		activity = _activity;
		glSurfaceView = _view;

		String config = loadProperties().getProperty("ADIMAGE");	
		
		StringTokenizer st = new StringTokenizer(config, ",");  
		while(st.hasMoreElements())  
		{  
		     String app = st.nextToken();
		     String url = st.nextToken();
		     smallImages.addImage(setUpDefaultAdImage(app + "_s"), url);
		     largeImages.addImage(setUpDefaultAdImage(app + "_l"), url);
		     xlImages.addImage(setUpDefaultAdImage(app + "_xl"), url);
		}

		setListener();
		
		LogI("MoPub Module Version : v" + getVersion());
	}
	
	public static int getVersion() {
		return VERSION;
	}
	
	/**
	 * Stores one ad unit id per slot; create reads them, so set them first.
	 */
	public void setMopubID(String smallId, String mediumId, String largeId, String fullId)
    { 	
	    smallAdUnitId = smallId;
	    mediumAdUnitId = mediumId;
	    largeAdUnitId = largeId;
	    fullAdUnitId = fullId;
    } 
	
	/**
	 * A non-null notifier switches callbacks to the Java path; passing null switches back to
	 * native clickAdWidget.
	 */
	public void setNotifier(MopubManagerNotifier _mopubManagerNotifier)
	{
		if(_mopubManagerNotifier != null)
		{
			useNative = false;
		}
		else
		{
			useNative = true;
		}
		notifier = _mopubManagerNotifier;
	}

	/**
	 * Static switch for LogI; logging is off until this is called with true.
	 */
	public static void setLog(boolean isEnable) 
    {
            logEnabled = isEnable;
    }
	
	/**
	 * Every field assigned here is static, so the latest instance to run setup replaces any
	 * earlier one as listener.
	 */
	private void setListener() 
    {
    	adWillLoadListener = this;
    	adLoadedListener = this;
    	adFailedListener = this;
    	adClosedListener = this;
    	adClickedListener = this;
    	interstitialListener = this;
    }
	
	/**
	 * Uses the static activity, so it needs a prior setup.
	 */
	public static void reportAppDownload()     
	{
	    MoPubConversionTracker mopubTracker = new MoPubConversionTracker();
	    mopubTracker.reportAppOpen(activity);
	}
	
	/**
	 * On an IOException the returned Properties is empty, so getProperty gives null for every key.
	 */
	private Properties loadProperties() {
		// Read from property file
		InputStream is = null;
		Properties pro = new Properties();
		try {
			is = activity.getAssets().open("Advertisement/config.properties");
			pro.load(is);
		} catch (IOException ex) {
			System.err.println("Failed to open microlog property file");
			ex.printStackTrace();
		}
		finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return pro;
	}

	/**
	 * Loads Advertisement/<fileName>.png from the assets as a Drawable.
	 */
	public Drawable setUpDefaultAdImage(String fileName)
	{
		InputStream iStream = null;
		Drawable dr = null;

		try {
			// Assets are looked up as Advertisement/<name>.png; a missing one gives no drawable.
			iStream = activity.getAssets().open("Advertisement/" + fileName +".png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			// If this throws, the fallback decodes a Bitmap from the same stream and marks it as
			// low density before wrapping it.
			dr = Drawable.createFromResourceStream(activity.getResources(),
								new TypedValue(), iStream, null);
		} catch (Exception e) {
			Bitmap b = BitmapFactory.decodeStream(iStream);
			b.setDensity(DisplayMetrics.DENSITY_LOW);
			dr = new BitmapDrawable(b);
		}
		
		try {
			// The stream is closed on every path, including after the decode fallback.
			if (iStream != null)
				iStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return dr;
	}

	/**
	 * Padding on the full-screen container works as the ad's offsets from each edge. It is a no-op
	 * before create has built the slot, and sizes other than the three banners are ignored.
	 */
	public void setADViewPosition(final int ADSize, final int left, final int top, final int right, final int bottom)
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				switch (ADSize) {
				case SIZE_320X50:
					if (bannerContainer != null)
						bannerContainer.setPadding(left, top, right, bottom);
					break;
                		case SIZE_300X250:
                    			if (rectContainer != null)
                    				rectContainer.setPadding(left, top, right, bottom);
                    			break;
                		case SIZE_728X90:
                    			if (padContainer != null)
                    				padContainer.setPadding(left, top, right, bottom);
                    			break;     
				}
			}
		});
	}

	/**
	 * Runs on the UI thread and builds each slot only while its container is null, so repeated
	 * calls do nothing until destroy clears it.
	 */
	public void create(final int ADSize, final int left, final int top, final int right, final int bottom)
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {

				switch (ADSize) {
				case SIZE_320X50:
					if (bannerContainer == null)
					{
						// The fallback view is added before the MoPubView, so in the FrameLayout
						// the ad is drawn on top of it. Both start GONE until setVisibleAdBanner.
						bannerDefaultView = new DefaultAdView(activity,smallImages,AD_DEFAULT_BANNER_ID);
						bannerContainer = new FrameLayout(activity);
						activity.addContentView(bannerContainer, new FrameLayout.LayoutParams(
								android.view.ViewGroup.LayoutParams.FILL_PARENT,
								android.view.ViewGroup.LayoutParams.FILL_PARENT));
						bannerContainer.setPadding(left, top, right, bottom);	
						bannerContainer.addView(bannerDefaultView);
						bannerDefaultView.setVisibility(View.GONE);

						if (bannerView == null)
						{
						     bannerView = new MoPubView(activity);
						     bannerView.setAdUnitId(smallAdUnitId);
						     bannerView.setOnAdWillLoadListener(adWillLoadListener);
						     bannerView.setOnAdLoadedListener(adLoadedListener);
						     bannerView.setOnAdFailedListener(adFailedListener);
						     bannerView.setOnAdClosedListener(adClosedListener);
						     bannerView.setOnAdClickedListener(adClickedListener);
						     // Loading starts while the view is still hidden, so an ad can be
						     // ready by the time it is made visible.
						     bannerView.loadAd();			
						     bannerContainer.addView(bannerView);
						     bannerView.setVisibility(View.GONE);
						}
					}
				    break;
				case SIZE_300X250:
				    if (rectContainer == null) {
					// Same build as the banner, using the large images and the medium ad unit id.
					rectDefaultView = new DefaultAdView(activity, largeImages, AD_DEFAULT_RECT_ID);
			                rectContainer = new FrameLayout(activity);
			                activity.addContentView(rectContainer, new FrameLayout.LayoutParams(
				        android.view.ViewGroup.LayoutParams.FILL_PARENT,
				        android.view.ViewGroup.LayoutParams.FILL_PARENT));
			                rectContainer.setPadding(left, top, right, bottom);
			                rectContainer.addView(rectDefaultView);
			                rectDefaultView.setVisibility(View.GONE);

			                if (rectView == null) {
				            LogI("new MoPubView for rect.");
				            rectView = new MoPubView(activity);
				            rectView.setAdUnitId(mediumAdUnitId);
				            rectView.setOnAdWillLoadListener(adWillLoadListener);
				            rectView.setOnAdLoadedListener(adLoadedListener);
				            rectView.setOnAdFailedListener(adFailedListener);
				            rectView.setOnAdClosedListener(adClosedListener);
				            rectView.setOnAdClickedListener(adClickedListener);
				            rectView.loadAd();
				            rectContainer.addView(rectView);
				            rectView.setVisibility(View.GONE);
			                }
				     }
                                    break;
                                case SIZE_728X90:
                                    if (padContainer == null) {
                                        // Same build again, using the extra-large images and the
                                        // large ad unit id.
                                        padDefaultView = new DefaultAdView(activity, xlImages, AD_DEFAULT_PAD_ID);
                                        padContainer = new FrameLayout(activity);
                                        activity.addContentView(padContainer, new FrameLayout.LayoutParams(
                                                android.view.ViewGroup.LayoutParams.FILL_PARENT,
                                                android.view.ViewGroup.LayoutParams.FILL_PARENT));
                                        padContainer.setPadding(left, top, right, bottom);
                                        padContainer.addView(padDefaultView);
                                        padDefaultView.setVisibility(View.GONE);

                                        if (padView == null) {
                                            padView = new MoPubView(activity);
                                            padView.setAdUnitId(largeAdUnitId);
                                            padView.setOnAdWillLoadListener(adWillLoadListener);
                                            padView.setOnAdLoadedListener(adLoadedListener);
                                            padView.setOnAdFailedListener(adFailedListener);
                                            padView.setOnAdClosedListener(adClosedListener);
                                            padView.setOnAdClickedListener(adClickedListener);
                                            padView.loadAd();
                                            padContainer.addView(padView);
                                            padView.setVisibility(View.GONE);
                                        }
                                    }
                                    break;
                                // The full slot gets a container but no view is added to it; the
                                // interstitial shows itself through show().
                                case SIZE_FULL:
                                    if (fullContainer == null) {
                                        fullContainer = new FrameLayout(activity);
                                        activity.addContentView(fullContainer, new FrameLayout.LayoutParams(
                                                android.view.ViewGroup.LayoutParams.FILL_PARENT,
                                                android.view.ViewGroup.LayoutParams.FILL_PARENT));

                                        if (interstitial == null) {
                                        		// A new interstitial starts unloaded with no pending
                                        		// show, so stale flags from a destroyed one cannot
                                        		// trigger a show.
                                        		interstitialLoaded = false;
                                        		showInterstitialWhenLoaded = false;
						interstitial = new MoPubInterstitial(activity,fullAdUnitId);
						interstitial.load();
                                        		interstitial.setListener(interstitialListener);
                                        	}
                                    }
                                    break;
                            }
				
			}});
	}

	/**
	 * Unlike the other slot methods, it calls loadAd directly on the calling thread instead of
	 * posting to the UI thread.
	 */
	public void refreshAdBanner(int ADSize)
	{
		switch (ADSize)
		{
		case SIZE_320X50:
			if (bannerView != null)
			{
				bannerView.loadAd();
			}
			break;
            	case SIZE_300X250:
                	if (rectView != null) {
                    		rectView.loadAd();
                	}
                	break;
            	case SIZE_728X90:
                	if (padView != null) {
                    		padView.loadAd();
                	}
                	break;
            	case SIZE_FULL:
			LogI("refreshAdBanner(SIZE_FULL) is not supported!");
			break;   
		}
	}

	/**
	 * Values: 1 shows the fallback with a fresh random image and the ad view with autorefresh on,
	 * 2 hides the ad view and shows only the fallback, 0 hides both. Any other value changes no
	 * view. OnAdLoaded hides the fallback again once an ad arrives.
	 */
	public void setVisibleAdBanner(final int visible)
	{
		LogI("<Request Task> Banner visible(" + visible +")");
		// Recorded on the calling thread, before the UI work runs.
		if (bannerVisible != visible)
		{
			bannerVisible = visible;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
		                     switch (visible)
		                    {
		                        case 1:
		                            // Checked inside the posted task, but runOnUiThread above
		                            // already needed a non-null activity.
		                            if(activity == null)
		                            {
		                                LogI("mainActivity null");
		                                break;
		                            }

		                            if (bannerDefaultView != null) {
		                                bannerDefaultView.setVisibility(View.VISIBLE);
		                                bannerDefaultView.showRandomImage();
		                            }
		                            if (bannerView != null) {
		                                bannerView.setVisibility(View.VISIBLE);
		                                // Autorefresh is turned on only when the slot is shown and
		                                // turned off in cases 2 and 0, so hidden slots do not keep
		                                // requesting ads.
		                                bannerView.setAutorefreshEnabled(true);
		                            }

		                            LogI("[setVisibleAdBanner]visible=true <Execute Task>");
		                            break;
		                        case 2:
		                            if (bannerView != null) {
		                                bannerView.setAutorefreshEnabled(false);
		                                bannerView.setVisibility(View.GONE);
		                            }
		                            if (bannerDefaultView != null) {
		                                bannerDefaultView.setVisibility(View.VISIBLE);
		                            }
		                            LogI("[setVisibleAdBanner]visible=false <Execute Task>");
		                            break;
					case 0:
		                            if (bannerView != null) {
		                                bannerView.setAutorefreshEnabled(false);
		                                bannerView.setVisibility(View.GONE);
		                            }
		                            if (bannerDefaultView != null) {
		                                bannerDefaultView.setVisibility(View.GONE);
		                            }
		                            LogI("[setVisibleAdBanner]visible=false <Execute Task>");
		                            break;						
		                    }
				
			}});
	}

	/**
	 * Same three-state behaviour as setVisibleAdBanner, for the 300x250 slot.
	 */
	public void setVisibleAdRect(final int visible)
	{
		LogI("<Request Task> Rect visible(" + visible +")");
		if (rectVisible != visible) {
		    rectVisible = visible;
		}
		activity.runOnUiThread(new Runnable() {
		    public void run() {
		        switch (visible)
		        {
		        case 1:
		            if (rectDefaultView != null) {
		                rectDefaultView.setVisibility(View.VISIBLE);
		                rectDefaultView.showRandomImage();
		            }
		            if (rectView != null) {
		                rectView.setVisibility(View.VISIBLE);
		                rectView.setAutorefreshEnabled(true);
		            }
		            LogI("[setVisibleAdRect]visible=true <Execute Task>");
		            break;
		        case 2:
		            if (rectView != null) {
		                rectView.setAutorefreshEnabled(false);
		                rectView.setVisibility(View.GONE);
		            }
		            if (rectDefaultView != null) {
		                rectDefaultView.setVisibility(View.VISIBLE);
		            }
		            LogI("[setVisibleAdRect]visible=false <Execute Task>");
		            break;
		        case 0:
		            if (rectView != null) {
		                rectView.setAutorefreshEnabled(false);
		                rectView.setVisibility(View.GONE);
		            }
		            if (rectDefaultView != null) {
		                rectDefaultView.setVisibility(View.GONE);
		            }
			    LogI("[setVisibleAdRect]visible=false <Execute Task>");
		            break;
		        }
		    }
		});
	}
	
	/**
	 * Same three-state behaviour as setVisibleAdBanner, for the 728x90 slot.
	 */
	public void setVisibleAdPad(final int visible)
	{
		LogI("<Request Task> Pad visible(" + visible +")");
		if (padVisible != visible) {
		    padVisible = visible;
		}
		activity.runOnUiThread(new Runnable() {
		    public void run() {
		        switch (visible)
		        {
		        case 1:
		            if (padDefaultView != null) {
		                padDefaultView.setVisibility(View.VISIBLE);
		                padDefaultView.showRandomImage();
		            }
		            if (padView != null) {
		                padView.setVisibility(View.VISIBLE);
		                padView.setAutorefreshEnabled(true);
		            }
		            LogI("[setVisibleadPad]visible=true <Execute Task>");
		            break;
		        case 2:
		            if (padView != null) {
		                padView.setAutorefreshEnabled(false);
		                padView.setVisibility(View.GONE);
		            }
		            if (padDefaultView != null) {
		                padDefaultView.setVisibility(View.VISIBLE);
		            }
		            LogI("[setVisibleadPad]visible=false <Execute Task>");
		            break;
		        case 0:
		            if (padView != null) {
		                padView.setAutorefreshEnabled(false);
		                padView.setVisibility(View.GONE);
		            }
		            if (padDefaultView != null) {
		                padDefaultView.setVisibility(View.GONE);
		            }
			    LogI("[setVisibleadPad]visible=false <Execute Task>");
			    break;
		        }
		    }
		});
	}
	
	/**
	 * Values 1 and 2 both request a show and 0 only logs. The interstitial field is read inside
	 * the UI task, so a create posted earlier has already run by then.
	 */
	public void setVisibleAdFull(final int visible)
	{
		LogI("<Request Task> Full visible(" + visible +")");
		if (fullVisible != visible) {
		    fullVisible = visible;
		}
		activity.runOnUiThread(new Runnable() {
		    public void run() {
			switch (visible)
			{
			case 1:
			case 2:
			    LogI("[setVisibleAdFull]visible=true <Execute Task>");
			    // Without a created full slot there is nothing to show.
			    if (interstitial == null)
			    	break;
			    // A loaded interstitial is shown at once, after AD_FULL_LOADED is sent, and is spent:
			    // the next request loads a new one. Otherwise the show is deferred: the flag makes
			    // the next loaded callback show it.
			    if(interstitialLoaded)
			    {
			    	mopubCallback(AD_FULL_LOADED);
			    	interstitial.show();
			    	interstitialLoaded = false;
			    }
			    else
			    {
				// The pending flag is set before load, so OnInterstitialLoaded sees it when the
				// load completes.
				showInterstitialWhenLoaded = true;
				interstitial.load();
			    }
			    break;
			case 0:
			    LogI("[setVisibleAdFull]visible=false <Execute Task>");
			}
			}
		});
	}
	
	/**
	 * Posted to the UI thread like create, so a destroy issued after create runs after it. Each
	 * MoPubView is destroyed and loses its listeners. The fallback view is only dereferenced, and
	 * the container's removeAllViews then detaches it.
	 */
	public void destroy(final int ADSize)
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				switch (ADSize) {
				case SIZE_320X50:
					if (bannerView != null)
		            {
		                bannerView.destroy();
		                bannerView.setOnAdWillLoadListener(null);
		                bannerView.setOnAdLoadedListener(null);
		                bannerView.setOnAdFailedListener(null);
		                bannerView.setOnAdClosedListener(null);
		                bannerView.setOnAdClickedListener(null);
		                
		                bannerView.removeAllViews();
		                bannerView = null;
		           	}
		           	if (bannerDefaultView != null)
				{
							bannerDefaultView = null;
				}
		           	if (bannerContainer != null)
		           	{
		           		bannerContainer.removeAllViews();
		           		((ViewGroup) bannerContainer.getParent()).removeView(bannerContainer);
		           		bannerContainer = null;
		           	}

		           	// Each branch above leaves its field null, so this check logs success after a
		           	// full teardown.
		           	if(bannerView == null &&
		           		bannerDefaultView == null &&
		           		bannerContainer == null)
		            {
		           		LogI("Destroy(SIZE_320X50) success!");
		            }
		           	else
		            {
		           		LogI("Destroy(SIZE_320X50) error!");
		            }
				    break;
                		case SIZE_300X250:
                    			if (rectView != null) {
                        			rectView.destroy();
                        			rectView.setOnAdWillLoadListener(null);
                        			rectView.setOnAdLoadedListener(null);
                        			rectView.setOnAdFailedListener(null);
                        			rectView.setOnAdClosedListener(null);
                        			rectView.setOnAdClickedListener(null);

                        			rectView.removeAllViews();
                        			rectView = null;
                    			}
                    			if (rectDefaultView != null) {
                        			rectDefaultView = null;
                    			}
                    			if (rectContainer != null) {
                        			rectContainer.removeAllViews();
                        			((ViewGroup) rectContainer.getParent()).removeView(rectContainer);
                        			rectContainer = null;
                    			}

                    			if (rectView == null &&
                        			rectDefaultView == null &&
                        			rectContainer == null) {
                        			LogI("Destroy(SIZE_300X250) success!");
                    			} else {
                        			LogI("Destroy(SIZE_300X250) error!");
					}
                    			break;
                		case SIZE_728X90:
                    			if (padView != null) {
                        			padView.destroy();
                        			padView.setOnAdWillLoadListener(null);
                        			padView.setOnAdLoadedListener(null);
                        			padView.setOnAdFailedListener(null);
                        			padView.setOnAdClosedListener(null);
                        			padView.setOnAdClickedListener(null);

                        			padView.removeAllViews();
                        			padView = null;
                    			}
                    			if (padDefaultView != null) {
                        			padDefaultView = null;
                    			}
                    			if (padContainer != null) {
                        			padContainer.removeAllViews();
                        			((ViewGroup) padContainer.getParent()).removeView(padContainer);
                        			padContainer = null;
                    			}

                    			if (padView == null &&
                        			padDefaultView == null &&
                        			padContainer == null) {
                        			LogI("Destroy(SIZE_728X90) success!");
                    			} else {
                        			LogI("Destroy(SIZE_300X250) error!");
                    			}
				    break;               		
		                // The interstitial flags are left as they are here; create resets them
		                // when it builds the next interstitial.
		                case SIZE_FULL:
		                    if (interstitial != null) {
		                        interstitial.destroy();
		                        interstitial.setListener(null);
		                        interstitial = null;
		                    }

		                    if (fullContainer != null) {
		                        fullContainer.removeAllViews();
		                        ((ViewGroup) fullContainer.getParent()).removeView(fullContainer);
		                        fullContainer = null;
		                    }

		                    if (interstitial == null &&
		                            fullContainer == null) {
		                        LogI("Destroy(SIZE_FULL) success!");
		                    } else {
		                        LogI("Destroy(SIZE_FULL) error!");
		                    }
				    break;
				}
			}
		});
	}
	
	/*Use this to send log as logcat*/
	public static void LogI(String msg) {
		// Messages go to logcat under the tag MoPubManager, only while setLog(true) is in effect.
		if(logEnabled) {
			Log.i("MoPubManager",msg);
		}
	}
	
    /**
     * start, stop and pause are empty lifecycle hooks.
     */
    public void start() 
	{

	}
	
	public void stop() 
	{
		
	}
	
	/**
	 * Logs, then posts an empty task to the UI thread.
	 */
	public void resume() 
	{
		LogI("resume");	
		activity.runOnUiThread(new Runnable() {
		    public void run() {
		    }
	    });
	}
	
	public void pause() 
	{
		
	}
	
	/**
	 * With useNative, the code goes to native clickAdWidget: on the GL thread through queueEvent
	 * if a GLSurfaceView was given, or directly on the calling thread if not. Otherwise it goes to
	 * the notifier on the UI thread, and is only logged if no notifier is set.
	 */
	public void mopubCallback(final int callback_msg)
	{
		if(useNative)
		{
			if (glSurfaceView != null)
			{
				glSurfaceView.queueEvent(new Runnable() {
					public void run() {
						// use a JNI function as an event listener
						clickAdWidget(callback_msg);
					}
				});
			}
			else
			{
				clickAdWidget(callback_msg);
			}
		}
		else
		{
	        activity.runOnUiThread(new Runnable() {
	            public void run() {
	                if(notifier != null)
	                {
	                	notifier.onMopubResultInUi(callback_msg);
	                }
	                else
	                {
	                    LogI("mopubManagerNotifier != null");
	                }
	            }
	        });
		}
    }
	
	/**
	 * Empty implementation of the notifier interface; this instance gets codes here only if it is
	 * passed to setNotifier.
	 */
	public void onMopubResultInUi(int callback_msg)
	{
		
	}
	
	/**
	 * Fallback-view clicks end here. With no active network, the id maps to its slot's disconnect
	 * code, e.g. AD_DEFAULT_RECT_ID gives AD_NETWORK_DISCONNECT_RECT. An id matching no slot sends
	 * 0. The browser intent in onClick is started either way.
	 */
	private void OnViewClick(int vId)
	{
        LogI("OnViewClick : " + vId);
        
        int sendMsg = 0;
        ConnectivityManager conman = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = conman.getActiveNetworkInfo();
        
        if (network == null ) {
            if(vId == AD_BANNER_ID || vId == AD_DEFAULT_BANNER_ID) {
                sendMsg = AD_NETWORK_DISCONNECT_BANNER;
            }else if(vId == AD_RECT_ID || vId == AD_DEFAULT_RECT_ID) {
                sendMsg = AD_NETWORK_DISCONNECT_RECT;
            }else if(vId == AD_PAD_ID || vId == AD_DEFAULT_PAD_ID) {
                sendMsg = AD_NETWORK_DISCONNECT_PAD;
            }else if(vId == AD_FULL_ID || vId == AD_DEFAULT_FULL_ID) {
                sendMsg = AD_NETWORK_DISCONNECT_FULL;
            }

            mopubCallback(sendMsg);
            return;
        }

        // with a network the view id itself is reported
        sendMsg = vId;

        mopubCallback(sendMsg);
    }
	
	/**
	 * Each check uses m.equals on a slot field, so a null slot field only fails the match.
	 * Failures are only logged and leave the fallback visible.
	 */
	public void OnAdFailed (MoPubView m)
	{
		if (m.equals(bannerView)) {
			LogI("MoPub, Banner Log : OnAdFailed");            
		}
		
		if (m.equals(rectView)) {
			LogI("MoPub, Rect Log : OnAdFailed");
		}
		
		if (m.equals(padView)) {
			LogI("MoPub, Pad Log : OnAdFailed");
		}
	}
	
	/**
	 * Hides the slot's fallback once its ad has content. The fallback exists whenever the ad view
	 * does, because create and destroy set and clear both together.
	 */
	public void OnAdLoaded(MoPubView m)
	{
		if (m.equals(bannerView)) {
			bannerDefaultView.setVisibility(View.GONE);
			LogI("MoPub, Banner Log : OnAdLoaded");
		}
		
		if (m.equals(rectView)) {
			rectDefaultView.setVisibility(View.GONE);
			LogI("MoPub, Rect Log : OnAdLoaded");
		}
		
		if (m.equals(padView)) {
			padDefaultView.setVisibility(View.GONE);
			LogI("MoPub, adPad Log : OnAdLoaded");
		}
	}
	
	/**
	 * Callbacks before a load are only logged.
	 */
	public void OnAdWillLoad(MoPubView m, String urlString)
	{
		if (m.equals(bannerView)) {
			LogI("MoPub, Banner Log : OnAdWillLoad");    
		}
		
		if (m.equals(rectView)) {
			LogI("MoPub, Rect Log : OnAdWillLoad");
		}
		
		if (m.equals(padView)) {
			LogI("MoPub, adPad Log : OnAdWillLoad");
		}
	}
	
	/**
	 * Sends the slot's MoPub id (AD_BANNER_ID and the like), which differs from the AD_DEFAULT_*
	 * ids sent for fallback clicks.
	 */
	public void OnAdClicked(MoPubView m)
	{
		if (m.equals(bannerView)) {
			LogI("MoPub, Banner Log : OnAdClicked");
			mopubCallback(AD_BANNER_ID);
		}
		
		if (m.equals(rectView)) {
			LogI("MoPub, Rect Log : OnAdClicked");
			mopubCallback(AD_RECT_ID);
		}
		
		if (m.equals(padView)) {
			LogI("MoPub, Pad Log : OnAdClicked");
			mopubCallback(AD_PAD_ID);
		}
	}
	
	public void OnAdClosed(MoPubView m)
	{
		if (m.equals(bannerView)) {
			LogI("MoPub, Banner Log : OnAdClosed");
		}
		
		if (m.equals(rectView)) {
			LogI("MoPub, Rect Log : OnAdClosed");
		}
		
		if (m.equals(padView)) {
			LogI("MoPub, Pad Log : OnAdClosed");
		}
		
		// Compares the closed MoPubView with the interstitial; on a match the interstitial is
		// counted as no longer loaded.
		if(m.equals(interstitial))
		{
	        LogI("MoPub, Interstitial Log : OnAdClosed");
			interstitialLoaded = false;
		}			
	}

	/**
	 * A pending show request is served here: the interstitial is shown, the request is cleared,
	 * and a new load starts at once for the next show.
	 */
	@Override
	public void OnInterstitialLoaded()
    {
		// AD_FULL_LOADED is sent before the show decision, so the receiver hears of every loaded
		// interstitial, whether or not one is shown.
		mopubCallback(AD_FULL_LOADED);
    	LogI("MoPub, Interstitial Loaded");
    	interstitialLoaded = true;
    	if (showInterstitialWhenLoaded) {
			interstitial.show();
			showInterstitialWhenLoaded = false;
    	    interstitial.load();
    	}
    }

	/**
	 * Reports AD_FULL_FAILED and leaves showInterstitialWhenLoaded as it was, so a pending show
	 * still runs after a later successful load.
	 */
	@Override
	public void OnInterstitialFailed()
    {
		mopubCallback(AD_FULL_FAILED);
    	LogI("MoPub, Interstitial Failed");
    }
	
	/**
	 * Declared native, so its body comes from a loaded native library. mopubCallback calls it only
	 * while useNative is true.
	 */
	public static native void clickAdWidget(int action);
}
