/*
 * Declares the base activity that a game subclass completes. Its abstract methods cover progress
 * and download screens, skinning, in-app purchase, NetBill socket calls, and text input boxes
 * addressed by integer ids. Sound, data, user-defined, interface, statistics, event and purchase
 * helpers are taken from their getInstance methods when the activity object is built. The public
 * static flags are shared by every instance, and per-box text input state sits in fixed arrays of
 * 32 slots.
 */
package com.daldavel.wrapper;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.daldavel.wrapper.module.Notice;

/**
 * Being abstract, only a subclass can run, and it must implement every abstract method below.
 */
public abstract class WrapperActivity extends Activity {

	/**
	 * Static, so the values are shared across all activities; this class never changes them from
	 * false.
	 */
	public static boolean isGoingtostartActivity = false;
	public static boolean FOCUS_CHANGED = false;
	public static boolean GXG_CHECK_FLAG = false;
	public static boolean DSP_CHECK_FLAG = false;
	public static boolean GXG_STARTED = false;
	
	protected WrapperRenderer wrapperRenderer;
	/**
	 * Static, so a message stored by one activity is still there for the next.
	 */
	protected static String resMsg = null;
	
	
	protected GLSurfaceView wrapperView;
	protected SensorManager sensorManager                     = null;
	protected Sensor accelerometer_sensor                     = null;
	/**
	 * Returns null until a subclass creates gyroManager.
	 */
	public    GyroManager getGyroManager(){
		return gyroManager;
	}
	protected GyroManager gyroManager = null;
	/**
	 * Field initializers run when the activity object is constructed, so every helper is fetched
	 * before onCreate.
	 */
	protected SoundManager soundManager                       = SoundManager.getInstance();
	protected WrapperData wrapperData                         = WrapperData.getInstance();
	protected WrapperUserDefined wrapperUserDefined           = WrapperUserDefined.getInstance();
	protected WrapperJinterface wrapperJinterface             = WrapperJinterface.getInstance();
	protected WrapperStatistics wrapperStatistics             = WrapperStatistics.getInstance();
	protected AudioManager audioManager                       = null;
	protected int previousMediaVolInGame                      = 0;
	protected int previousMediaVolOutOfGame                   = 0;
	
	// event handler
	protected WrapperEventHandler wrapperEventHandler         = WrapperEventHandler.getInstance();
	
	// InApp Purchasing
	protected WrapperInAppPurchase wrapperInAppPurchase       = WrapperInAppPurchase.getInstance();
	
	//for Edittext resource
    protected final int MAX_NUM_OF_EDITTEXT                 = 32;             
    protected EditText g_focusededitText                    = null;
    /**
     * Every array is sized MAX_NUM_OF_EDITTEXT, so an index of 32 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    protected EditText[] g_editText                         = new EditText[MAX_NUM_OF_EDITTEXT];
    protected TextWatcher[] g_TextWatcher                   = new TextWatcher[MAX_NUM_OF_EDITTEXT];
    protected String[] g_Text                               = new String[MAX_NUM_OF_EDITTEXT];
    protected FrameLayout[] g_frameLayout                   = new FrameLayout[MAX_NUM_OF_EDITTEXT];
    protected boolean[] g_checkflag                         = new boolean[MAX_NUM_OF_EDITTEXT];
    /**
     * Each inner frame array starts null and must be assigned before it is read.
     */
    protected int[][] g_frameData                           = new int[MAX_NUM_OF_EDITTEXT][];
    /**
     * The int arrays start at 0 and the boolean flags at false until a subclass sets them.
     */
    protected int[] g_BackColor                             = new int[MAX_NUM_OF_EDITTEXT];
    protected int[] g_TextColor                             = new int[MAX_NUM_OF_EDITTEXT];
    protected int[] g_keyboardType                          = new int[MAX_NUM_OF_EDITTEXT];
    protected int[] g_userInputCB                          = new int[MAX_NUM_OF_EDITTEXT];
    protected boolean g_justSecureChanged                   = false;
    protected boolean g_justkeyboardChanged                 = false;

    //Dialog types
    public static final char Dialog_type_License            = 0x10;
    /**
     * The high nibble groups the codes: 0x1 for the license, storage, wifi and download dialogs,
     * 0x2 for the three ARM errors, and 0x3 for licensing.
     */
    public static final char Dialog_type_sdcard_notice      = 0x11;
    public static final char Dialog_type_sdcard_error       = 0x12;
    public static final char Dialog_type_wifi_notice        = 0x13;
    public static final char Dialog_type_wifi_not_active    = 0x14;
    public static final char Dialog_type_wifi_re_check      = 0x15;
    public static final char Dialog_type_download_error     = 0x16;

    public static final char Dialog_type_SKT_ARM_ERROR      = 0x22;
    public static final char Dialog_type_KT_ARM_ERROR       = 0x21;
    public static final char Dialog_type_LGU_ARM_ERROR      = 0x20;
    public static final char Dialog_Google_Licensing_Error  = 0x30;
    /**
     * Null until a subclass creates it.
     */
    protected Notice wrapperNotice 						    = null;    
    		 
    
    abstract public void InitializeProgressStatus(String message);
    abstract public void ProgressBarStatus(int current, int max);
	
    abstract public void dismissBackgroundImage();
	abstract public void initializeBackgroundImage();
	abstract public void setBackgroundImageProperty(int phase);
	abstract public void initializeDownloadView();
	abstract public void showDownloadView( boolean show );
	abstract public void showInputControls( boolean show );
    abstract public void setEditTextInputType( int inputType );
    abstract public void setSkinProperty( int property );
	    
    abstract public void InitializeExitButton();
    
	//inapp purchase
    abstract public void runInAppPurchase(int type, String productID, int count);
	
	//netbill
    abstract public void NetBillConnect(int process);
	abstract public void NetBillClose(int process);
	abstract public void NetBillSocketClose(int process);
	abstract public void NetBillSocketWrite(byte[] data, int process, int length);
	abstract public void NetBillSocketRead(byte[] data, int process, int size);
	/**
	 * Only the connect call carries a host, port and SSL choice; the other socket calls take the
	 * process value, and read and write also take a buffer with a size or length.
	 */
	abstract public void NetBillSocketConnect(String url, int port, boolean needSSL, int process);
	
    //ui
	abstract public int UicCreateTextInput(int x,int y,int width,int height,int backColor,int textColor);
	abstract public int UicDestroyTextInput(int tid);
	
	/**
	 * Each settable property has a matching getter, and TEXT_LENGTH can only be read.
	 */
	abstract public int UicSetTextInputProperty_TEXT(int id, String value);	
	/**
	 * FRAME is set and read as an int array, and its element layout is left to the subclass.
	 */
	abstract public int UicSetTextInputProperty_FRAME(int id, int[] value);
	abstract public int UicSetTextInputProperty_BACK_COLOR(int id, int value); 
	abstract public int UicSetTextInputProperty_TEXT_COLOR(int id, int value);
	/**
	 * FOCUS and SECURE are set as booleans but read back as ints by their getters.
	 */
	abstract public int UicSetTextInputProperty_FOCUS(int id, boolean focused);
	abstract public int UicSetTextInputProperty_SECURE(int id, boolean value); 
	abstract public int UicSetTextInputProperty_KEYBOARD_TYPE(int id, int value); 
	abstract public int UicSetTextInputProperty_TEXT_ALIGNMENT_HORIZONTAL(int id, int value); 
	abstract public int UicSetTextInputProperty_TEXT_ALIGNMENT_VERTICAL(int id, int value);
	abstract public int UicSetTextInputProperty_TEXT_SIZE(int id, int value);
	
	abstract public int[] UicGetTextInputProperty_FRAME(int id);
	/**
	 * TEXT comes back as Object, so callers have to cast it.
	 */
	abstract public Object UicGetTextInputProperty_TEXT(int id);
	abstract public int UicGetTextInputProperty_BACK_COLOR(int id);
	abstract public int UicGetTextInputProperty_TEXT_COLOR(int id);
	abstract public int UicGetTextInputProperty_FOCUS(int id);
	abstract public int UicGetTextInputProperty_SECURE(int id); 
	abstract public int UicGetTextInputProperty_KEYBOARD_TYPE(int id);
	abstract public int UicGetTextInputProperty_TEXT_ALIGNMENT_HORIZONTAL(int id);
	abstract public int UicGetTextInputProperty_TEXT_ALIGNMENT_VERTICAL(int id);
	abstract public int UicGetTextInputProperty_TEXT_SIZE(int id);
	abstract public int UicGetTextInputProperty_TEXT_LENGTH(int id);
	
	/**
	 * Both ids start null until a subclass assigns them.
	 */
	protected String AppID = null;     //app ID
	protected String ArmID = null;	   //arm ID
	
	//text encoding
	public String TextEncodingType = "UTF-8";   
	
	/**
	 * Starts false, and only a subclass decides what it changes.
	 */
	public boolean isExitAppIfCracked = false;
	
		
}
