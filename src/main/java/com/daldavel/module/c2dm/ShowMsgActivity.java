/*
 * Shows a pushed message as a dialog over the lock screen, launched by LocalPushReceiver with the
 * push extras plus package, launcher class, icon id and log flag. onCreate reads those values,
 * sets window flags that wake the screen and show over the keyguard, and builds the dialog.
 * onNewIntent dismisses any dialog still showing and rebuilds it for the newer push. The dialog is
 * either the app's own c2dm_dialog layout or a stock AlertDialog. In both, accepting clears the
 * matching notification, reports back when bulk_id is set, opens the target named by "active", and
 * finishes the activity.
 */
package com.daldavel.module.c2dm;

import static com.daldavel.module.c2dm.C2DMConfig.LOG;
import static com.daldavel.module.c2dm.C2DMConfig.LogI;
import static com.daldavel.module.c2dm.C2DMConfig.ResourceID;
import static com.daldavel.module.c2dm.C2DMConfig.sendToServer;
import static com.daldavel.module.c2dm.C2DMConfig.strPostDataBuilder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class ShowMsgActivity extends Activity {
	
	/**
	 * Set by onCreate through setDialog; onNewIntent reads it to dismiss the previous dialog.
	 */
	private Dialog dialog = null;
	/**
	 * Used for the custom layout lookups; only onCreate sets it, and onNewIntent does not refresh
	 * it.
	 */
	private String packageName = "";
	private int iconResId = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageName = getIntent().getStringExtra("packageName");
		iconResId = getIntent().getIntExtra("iconResID", android.R.drawable.ic_input_add);
		// Sets the statically imported LOG switch from the sender's flag, so LogI calls here
		// follow the receiver's setting.
		LOG = getIntent().getBooleanExtra("log", false);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        // These flags let the window appear above the lock screen, turn the screen on, keep it on
        // while shown, and dismiss the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED   
                             | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                             | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON  
                             | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);  
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
        		             WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
			                 WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        
		setDialog(this, getIntent());
	}
	
	@Override
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);		
		LogI("onNewIntent-------");
		// The old dialog is dismissed before the field is replaced; otherwise it would stay on
		// screen with no reference left to close it.
		if( dialog.isShowing() ) {
			try {
				dialog.dismiss();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}		
		setIntent(intent);
		// Re-read because createDialog takes the icon from the field rather than from the intent.
		iconResId = intent.getIntExtra("iconResID", android.R.drawable.ic_input_add);
		setDialog(this, intent);
	}
	
	/**
	 * Builds the dialog first and then shows it through runOnUiThread, which runs at once when
	 * called on the UI thread.
	 */
	private void setDialog(final Context context, final Intent intent) {
		dialog = createDialog(context, intent);
		
		final ShowMsgActivity activity = this;
		runOnUiThread(new Runnable(){
			public void run() {
				activity.dialog.show();
			}});
	}
	
	private Dialog createDialog(final Context context, final Intent intent) {
		Dialog dialog = null;
		
		// A nonzero id means the app supplies its own c2dm_dialog layout. That layout has no
		// buttons; taps are handled in c2dmDialog.onTouchEvent instead.
		if( ResourceID(context, "c2dm_dialog", "layout", packageName) != 0) {
        	dialog = new c2dmDialog(context, intent);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(ResourceID(context, "c2dm_dialog", "layout", packageName));
			TextView title = (TextView)dialog.findViewById(ResourceID(context, "c2dmdialog_title", "id", packageName));
			title.setText(intent.getExtras().getString("title"));
			
			ImageView icon = (ImageView)dialog.findViewById(ResourceID(context, "c2dmdialog_icon", "id", packageName));
			icon.setImageResource(iconResId);
			
			TextView msg = (TextView)dialog.findViewById(ResourceID(context, "c2dmdialog_msg", "id", packageName));
			msg.setText(intent.getExtras().getString("msg"));
        } else {
        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        	builder.setIcon(iconResId);
        	builder.setTitle(intent.getExtras().getString("title"));
        	builder.setMessage(intent.getExtras().getString("msg"));
        	builder.setInverseBackgroundForced(true);
        	
        	builder.setCancelable(true);
        	
        	final Activity activity = this;
        	builder.setPositiveButton("Show", new AlertDialog.OnClickListener(){
        		public void onClick(DialogInterface dialog, int which) {

        			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Cancels with the same null tag and noticeID used when posting, so choosing
                    // Show removes the status bar entry.
                    nm.cancel(null, Integer.parseInt(intent.getExtras().getString("noticeID")));
                    
                    // Reports only when bulk_id is present and non-empty; the post data is built
                    // from all the extras.
                    if( !(intent.getExtras().getString("bulk_id") == null) && !"".equalsIgnoreCase(intent.getExtras().getString("bulk_id")) ) {                    	
                    	sendToServer(strPostDataBuilder(intent.getExtras()));
                    }
        			
        			String active = intent.getExtras().getString("active");
                	if ( active != null ) {
	                    if ( active.subSequence(0, 3).equals("web") ) {
	                    	if ( active.substring(4, 8).equals("http") ) {
	                    		active = active.substring(4);
	                    	} else {
	                    		active = "http://" + active.substring(4);
	                    	}
	                    	Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse(active) );
	                    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    	activity.startActivity(i);
	                    } else if ( active.subSequence(0, 3).equals("app") ){
	                    	String packageName = intent.getExtras().getString("packageName");
	                    	String className = intent.getExtras().getString("className");
               
	                    	ComponentName componentName = new ComponentName(packageName,className);        
	                        Intent i = new Intent(Intent.ACTION_MAIN); 
	                        i.addCategory(Intent.CATEGORY_LAUNCHER);
	                        i.setComponent(componentName);
	                        activity.startActivity(i);
	                    }
                	}
        			
        			dialog.dismiss();
        			activity.finish();
        		}});
        	// Close only dismisses and finishes; it neither cancels the notification nor reports
        	// back.
        	builder.setNeutralButton("Close", new AlertDialog.OnClickListener(){
        		@Override
                public void onClick(DialogInterface dialog, int which) {                         	
        			dialog.dismiss();
        			activity.finish();
         		}	
        	});        	
        	builder.setOnCancelListener(new AlertDialog.OnCancelListener(){
        		@Override
                public void onCancel(DialogInterface dialog) {        			
        			dialog.dismiss();
         			activity.finish();
         		}	
        	});
        	dialog = builder.create();
        }
		// Applies to both kinds of dialog: a cancel, such as a back press, dismisses the dialog
		// and finishes the activity, so no empty blurred window is left behind.
		dialog.setCancelable(true);
		final Activity activity = this;
		dialog.setOnCancelListener(new Dialog.OnCancelListener(){
    		@Override
            	public void onCancel(DialogInterface dialog) {        			
	    			dialog.dismiss();
	     			activity.finish();
     			}
    		});		
	return dialog;
	}
	
	/**
	 * Every touch event, starting with the first one, ends the dialog. A touch inside the root
	 * view acts like Show, and a touch outside it only closes.
	 */
	private class c2dmDialog extends Dialog {
		
		private Intent intent;
		private Activity activity = ShowMsgActivity.this;
		private Context context;
		
		public c2dmDialog(Context context, Intent intent) {
			super(context);
			this.context = context;
			this.intent = intent;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			super.onTouchEvent(ev);
			
	        // The bounds come from the view with id c2dmdialog_root in the app's layout.
	        View decorView = findViewById(ResourceID(context, "c2dmdialog_root", "id", packageName));
	        if (!isOutOfBounds(context, decorView, ev)) {

    			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(null, Integer.parseInt(intent.getExtras().getString("noticeID")));
                
                if( !(intent.getExtras().getString("bulk_id") == null) && !"".equalsIgnoreCase(intent.getExtras().getString("bulk_id")) ) {               	
                	sendToServer(strPostDataBuilder(intent.getExtras()));
                }
    			
    			String active = intent.getExtras().getString("active");
            	if ( active != null ) {
	                if ( active.subSequence(0, 3).equals("web") ) {
	                	if ( active.substring(4, 8).equals("http") ) {
	                		active = active.substring(4);
	                	} else {
	                		active = "http://" + active.substring(4);
	                	}
	                	Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse(active) );
	                	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                	activity.startActivity(i);
                    } else if ( active.subSequence(0, 3).equals("app") ) {
                    	String packageName = intent.getExtras().getString("packageName");
                    	String className = intent.getExtras().getString("className");
              
                        ComponentName componentName = new ComponentName(packageName,className);        
                        Intent i = new Intent(Intent.ACTION_MAIN); 
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        i.setComponent(componentName);
                        activity.startActivity(i);
                    }
            	}
                
    			dismiss();
    			activity.finish();
	        } else {
	            dismiss();
	            activity.finish();
	        }
			return true;
		}
	}
	
	
    /**
     * The touch point is compared with the view's size padded by the window touch slop. For
     * example, with a slop of 16 and a width of 300, x=310 counts as inside and x=317 as outside.
     */
    private boolean isOutOfBounds(Context context, View v, MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        return (x < -slop) || (y < -slop)
                || (x > (v.getWidth()+slop))
                || (y > (v.getHeight()+slop));
    }
}
