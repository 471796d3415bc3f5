/*
 * Runs in-app purchase and restore flows for the base billing class and checks each result with a
 * server. A buy or restore request stores its context in static fields and starts BillingService;
 * the registered handler reacts to the service's callbacks. When purchase data reaches
 * BillingDatabase, processPurchasedData runs on a worker thread. It posts each stored transaction
 * and its signature to a server and reports the outcome through resultPostInApp. In auto-logging
 * mode, verified buys move to a sended table, and their server confirm keys collect in the
 * comma-separated "confirmkey" property, which sendToConfirm later replays; until that is done,
 * new buys are held back.
 */
package com.daldavel.module.inapp.googleinapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.android.vending.billing.BillingDatabase;
import com.android.vending.billing.BillingHandler;
import com.android.vending.billing.BillingService;
import com.android.vending.billing.Utility;
import com.daldavel.module.inapp.DefaultBilling;

import java.util.StringTokenizer;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleInAppBilling extends DefaultBilling {

	private static final String RequestUrlforTest = "http://dev-billing.example/common/billing/bill";
	private static final String ConfirmUrlforTest = "http://dev-billing.example/common/billing/confirm";
	private static final String RequestRestoreUrlforTest = "http://dev-billing.example/common/billing/verify";

	private static final String RequestUrl = "https://billing.example/common/billing/bill";
	private static final String ConfirmUrl = "https://billing.example/common/billing/confirm";
	private static final String RequestRestoreUrl = "https://billing.example/common/billing/verify";
	
	/**
	 * Holds the most recently started worker thread; each new worker replaces it, and nothing in
	 * this class waits on it.
	 */
	private static Thread sendThread = null;
	/**
	 * Created on the UI thread at the start of processPurchasedData and dismissed by later UI
	 * runnables; it is shared across all runs because it is static.
	 */
	private static ProgressDialog progressDialog = null;
	
	/**
	 * pid, quantity, hubuid and orderKey hold the current request context; iapBuyItem and
	 * iapRestoreItem set them, processPurchasedData overwrites pid and orderKey per order, and the
	 * handler callbacks read them when reporting.
	 */
	private static String pid = "";
	private static int quantity = 0;
	private static String hubuid = "";
	private static String orderKey = "";
	/**
	 * True for a buy and false for a restore; onCheckBillingSupportedResponse uses it to choose
	 * which request intent to start.
	 */
	private static boolean googleIsPurchase = true;	
	/**
	 * In-flight flag: set by iapBuyItem, sendToConfirm and isBilling(); cleared by iapStoreEnd,
	 * onError and the end of processPurchasedData.
	 */
	private boolean isBilling = false;
	
	BillingService googleBillingService = null;
	BillingHandler googleInAppHandler = null;
	
	/**
	 * Registers the handler with BillingService statically, so service callbacks reach this
	 * instance until iapUninitialize unregisters it.
	 */
	public GoogleInAppBilling(Activity _activity) {
		super(_activity);
		googleBillingService = new BillingService();
		googleInAppHandler = new GoogleInAppHandler(activity);
		BillingService.registerHandler(googleInAppHandler);
	}
	
	/**
	 * Only stores the configuration fields the other methods read; it always returns 1.
	 */
	@Override
	protected int iapInitialize(String[] pids, String _appid, boolean _useAutoLogging,
			int cbRef) {
		
		appid = _appid;
		useAutoLogging = _useAutoLogging;
		CallBackRef = cbRef;
		
		return 1;
	}

	@Override
	protected void iapUninitialize() {
		
		CallBackRef = 0;
		appid = "";
		
		BillingService.unregisterHandler();
	}
		
	/**
	 * Resumes pending work, for example at store start or when iapBuyItem finds earlier work still
	 * in progress. The branches differ by mode: auto-logging replays confirm keys or drains the
	 * sended table, and otherwise stored purchase rows are drained.
	 */
	@Override
	protected void iapStoreStart() {
		LogI("StoreStart");
		
		// Check Network Status
		if( checkNetworkState() ) {
			
			BillingDatabase db = new BillingDatabase( activity.getApplicationContext() );
			
			// Check sending method(Immediate sending/Batch sending) and Sended data state
			if( useAutoLogging ) {
				
				String[][] sendedData = db.getSendedData();
				db.close();
				
				// A null sended table with a saved confirm key replays the keys; calling
				// isBilling() here also sets the isBilling field to true.
				if( sendedData == null && isBilling() ) {
					LogI("StoreStart, Send Log");
					Runnable runnable = new Runnable() {
				        public void run() {
				        	isBilling = sendToConfirm();
				        }
				    };
					new Thread(runnable).start();
					
				} else if( sendedData.length == 0 ) {
					LogI("StoreStart, Send Log");
					Runnable runnable = new Runnable() {
				        public void run() {
				        	isBilling = sendToConfirm();
				        }
				    };
					new Thread(runnable).start();
					
				} else {
					LogI("StoreStart, processPurchasedData");
					sendThread = new Thread() {
						public void run() {
							processPurchasedData();
						}
					};
					sendThread.start();
				}
				
			} else {
				
				String[][] purchasedData = db.getPurchaseData();
				db.close();
				
				// With no stored purchase rows in this mode there is nothing to resume.
				if( purchasedData == null || purchasedData.length == 0 ) {
					
				} else {
					LogI("StoreStart, processPurchasedData");
					sendThread = new Thread() {
						public void run() {
							processPurchasedData();
						}
					};
					sendThread.start();
				}
			}
			
			
		}
	}
	
	@Override
	protected void iapStoreEnd() {
		isBilling = false;
	}

	/**
	 * useRestoring blocks overlapping restores; the handler clears it on a restore response, on a
	 * failed support check, and after a processPurchasedData run started by onPurchaseStateChange.
	 */
	@Override
	protected void iapRestoreItem( String _hubuid ) {
		LogI("RestoreItem");
		
		// Check Network Status
		if( checkNetworkState() ) {
			// First processing
			if( useRestoring ) {
				activity.runOnUiThread( new Runnable() {
			        public void run() {
			        	Toast.makeText(activity, "Now being restored...", Toast.LENGTH_SHORT).show();
			            }
			       });
				
			} else {
				useRestoring = true;				
				// Marks the request as a restore, so the support-check callback starts a restore
				// intent instead of a purchase.
				googleIsPurchase = false;
				hubuid = _hubuid;
				googleInAppCheckBillSupport();
			}			
		}
	}

	/**
	 * A buy starts only when the isBilling field is false and no confirm key is saved; otherwise
	 * the user sees a toast and iapStoreStart drains the pending work first.
	 */
	@Override
	protected void iapBuyItem( String _pid, int _quantity, String _hubuid, String _orderKey) {
		LogI("BuyItem");
		
		// Check Network Status
		if( checkNetworkState() ) {
			
			// First processing
			if( !isBilling && !isBilling() ) {
				// Set before the asynchronous support check, so a second call made while that
				// check runs takes the "previous progress" branch.
				isBilling = true;
				
				googleIsPurchase = true;
				pid = _pid;
				quantity = _quantity;
				hubuid = _hubuid;
				orderKey = _orderKey;
				googleInAppCheckBillSupport();
				
			} else {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, "Found previous progress.", Toast.LENGTH_SHORT).show();
                    }
		       	});
				iapStoreStart();
			}
		}
	}
	
	/**
	 * Called after the app has handled a result. It drops the row that was just reported and moves
	 * to the next one.
	 */
	@Override
	protected void iapBuyFinish() {
		LogI("BuyFinish, Receive CB");
		
		BillingDatabase db;
	    db = new BillingDatabase( activity.getApplicationContext() );
		
		// Check sending method(Immediate sending/Batch sending)
		if( useAutoLogging ) {
			
			// In auto-logging mode, processPurchasedData reports only sendedData[0], so this
			// method deletes that same row.
			String[][] sendedData = db.getSendedData();
			
			// ErrorCheck
			if( sendedData == null ); // Do Nothing
			else if( sendedData.length == 0 ); // Do Nothing
			else {
				
				try {
					db.deleteSendedData( sendedData[0][0] );
					db.close();
					
					// When the deleted row was the last one, saved confirm keys are replayed;
					// otherwise the next row is reported. Example: with 3 rows, row 0 is deleted
					// and processPurchasedData reports the next of the remaining 2.
					if( sendedData.length == 1 ) {
						LogI("BuyFinish, Send Log");
						
						if( checkNetworkState() ) {
							// Send current Data via Batch sending
							sendThread = new Thread() {
								public void run() {
									isBilling = sendToConfirm();
								}
							};
							sendThread.start();
						}
						
					} else {
						// Process Next Data
						sendThread = new Thread() {
							public void run() {
								processPurchasedData();
							}
						};
						sendThread.start();
					}
					
				} catch( Exception e ) {
					e.printStackTrace();
				}
			}
			
		} else {
			
			// Without auto-logging, the first purchase row is deleted and another
			// processPurchasedData run starts; if that row was the only one, the new run finds
			// nothing and just dismisses its dialog.
			String[][] purchasedData = db.getPurchaseData();
			
			// ErrorCheck
			if( purchasedData == null ); // Do Nothing
			else if( purchasedData.length == 0 ) {
				
				try {
					db.deletePurchase( purchasedData[0][0] );
					db.close();
					
				} catch( Exception e ) {
					e.printStackTrace();
				}
				
			} else {
				
				try {
					db.deletePurchase( purchasedData[0][0] );
					db.close();
					
				} catch( Exception e ) {
					e.printStackTrace();
				}
				
				// Process Next Data
				sendThread = new Thread() {
					public void run() {
						processPurchasedData();
					}
				};
				sendThread.start();
			}
		}		
	}	
	
	/**
	 * Kept only as an alias that forwards to iapBuyFinish.
	 */
	@Override
	@Deprecated
	protected void iapSendLog() {
		iapBuyFinish();
	}
	
	@Override
	protected void pause() {
		LogI("pause");
	}
	
	@Override
	protected void resume() {
		LogI("resume");
	}
	
	
	/**
	 * Starts BillingService with an action built from Utility strings to ask whether billing is
	 * supported. The answer comes back through onCheckBillingSupportedResponse, which then starts
	 * the purchase or restore.
	 */
	private static void googleInAppCheckBillSupport() {		
		activity.runOnUiThread( new Runnable() {
			public void run() {
				Intent intentCheck = new Intent(Utility.getString(20) + Utility.getString(14));
	            intentCheck.setClass(activity.getBaseContext(), BillingService.class);
	            activity.startService(intentCheck);
            }
       });
	}
	
	/**
	 * Runs on a worker thread because it makes blocking database and network calls; UI work is
	 * posted with runOnUiThread. Each purchase row holds the signed transaction JSON in column 0
	 * and its signature in column 1.
	 */
	private void processPurchasedData() {
		// Show Progress Dialog bar
		activity.runOnUiThread( new Runnable() {
			public void run() {
				progressDialog = onCreateProgressDialog();
				progressDialog.show();
            }
       });
		
		// Get Saved Data
		BillingDatabase db = new BillingDatabase( activity.getApplicationContext() );		
		
		// Check sending method(Immediate sending/Batch sending)
		LogI("processPurchasedData(buy) - useAutoLogging : " + useAutoLogging);
		String[][] purchasedData = db.getPurchaseData();
		
		for( int y = 0; y < purchasedData.length; y++ ) {
			LogI("purchasedData[" + y + "][0] : " + purchasedData[y][0]);
			LogI("purchasedData[" + y + "][1] : " + purchasedData[y][1]);
			LogI("purchasedData[" + y + "][2] : " + purchasedData[y][2]);
		}
		
		// Auto-logging mode verifies every stored row with the server. The second phase at the end
		// reports the first row that was moved to the sended table.
		if( useAutoLogging ) {
			
			// Parse and Verify step
			for( int i = 0; i < purchasedData.length; i++ ) {
								
				try {
					JSONObject dataObject = new JSONObject( purchasedData[i][0] );
					// The order list sits under the key from Utility.getString(4); each order
					// gives the order key, product id and purchase state used below.
					JSONArray dataArray = dataObject.optJSONArray( Utility.getString(4) );
					
					// No orders in the data
					if( dataArray.length() == 0 ) {
						LogI("RESTORE_SUCCESS : Orders Nothing");
						resultPostInApp( 5, "", 0, "", "", "Orders Nothing" );
						db.deletePurchase( purchasedData[i][0] );
						isBilling = false;
					}
										
					for( int j = 0; j < dataArray.length(); j++ ) {
						JSONObject dataElement = dataArray.getJSONObject( j );
						// These writes replace the shared orderKey and pid, so later callbacks
						// carry the values of the last order processed.
						orderKey = dataElement.optString( Utility.getString(11), "" );
						pid = dataElement.getString( Utility.getString(8) );
						int purchaseState = dataElement.getInt( Utility.getString(9) );
						
						LogI("purchaseState : " + purchaseState);
						String responseStr = "";
						
						// Verify and send Data to Server
						switch( purchaseState ) {
							case 2: // Item Refunded
								LogI("Buy Failed : Error - Item Refunded");
								responseStr = sendToServer( strPostDataBuilder( purchasedData[i][0], purchasedData[i][1] ),
																								 		 	   isUseTestServer? RequestUrlforTest : RequestUrl );
								LogI("responseRefundedStr : " + responseStr);
								
								resultPostInApp( 3, pid, quantity, hubuid, orderKey, "Item Refunded" );
								// delete Data
								db.deletePurchase( purchasedData[i][0] );
								isBilling = false;
								break;
								
							case 1: // Market canceled
								LogI("Buy Failed : Error - Market canceled");
								responseStr = sendToServer( strPostDataBuilder( purchasedData[i][0], purchasedData[i][1] ),
																								 		 	   isUseTestServer? RequestUrlforTest : RequestUrl );
								LogI("responseCanceledStr : " + responseStr);
								
								resultPostInApp( 3, pid, quantity, hubuid, orderKey, "Market canceled" );
								// delete Data
								db.deletePurchase( purchasedData[i][0] );
								isBilling = false;
								break;
								
							case 0: // Valid Data
								int resultBill = -1;
								long confirmkey = -1;
								String errormsg = "";
								
								// Orders that contain the field named by Utility.getString(6)
								// count as buys and go to the bill endpoint; the rest count as
								// restores and go to the verify endpoint. The same test tells buys
								// from restores later on.
								if( dataElement.has( Utility.getString(6) ) ) {
									responseStr = sendToServer( strPostDataBuilder( purchasedData[i][0], purchasedData[i][1] ),
																		    isUseTestServer? RequestUrlforTest : RequestUrl );
									
								} else {
									// Restore Item
									responseStr = sendToServer( strPostDataBuilder( purchasedData[i][0], purchasedData[i][1] ),
																		    isUseTestServer? RequestRestoreUrlforTest : RequestRestoreUrl );										
								}
								LogI("responseStr : " + responseStr);
								
								// A reply that is not JSON, such as "Send to Server Failed" from
								// sendToServer, leaves resultBill at -1, so the default branch
								// deletes the row and reports an error.
								try {
									JSONObject toBeParsed = new JSONObject( responseStr );
									resultBill = toBeParsed.getInt("result");
									confirmkey = toBeParsed.optLong("confirmkey");
									errormsg = toBeParsed.optString("errormsg");
									
								} catch( JSONException e ) {
									e.printStackTrace();
									LogI("JSONObject Parse Failed" + responseStr);									
								}
								
								switch( resultBill ) {
									case 0: // Success
										
										// For buys only, the new key is appended to the saved
										// list: a saved "11,12" plus key 13 becomes "11,12,13",
										// and a null or empty value becomes "13".
										String strConfirmkey = propertyUtil.getProperty("confirmkey");		
										// Normal buy only
										if( dataElement.has( Utility.getString(6) ) ) {
											// Save Confirmkey
											// 1. Read Confirmkey Data saved in Property File
											// 2. Add new Confirmkey "," Prefix
											// 3. Save Confirmkey Data to Property File
											if( strConfirmkey != null ) {
												if( "".equals( strConfirmkey ) )
													strConfirmkey = String.valueOf( confirmkey );
												else
													strConfirmkey += "," + String.valueOf( confirmkey );
												
											} else
												strConfirmkey = String.valueOf( confirmkey );
										
											propertyUtil.setProperty( "confirmkey", strConfirmkey );
											propertyUtil.storeProperty( null );
										}
										
										// Change Data to SendedData
										try {						
											// Moving the row into the sended table, along with
											// pid, orderKey and state, is what lets the second
											// phase below report this purchase.
											db.updateSendedData( purchasedData[i][0], pid, orderKey, purchaseState );
											// delete PurchasedData
											db.deletePurchase( purchasedData[i][0] );
											
										} catch( Exception e ) {
											e.printStackTrace();
										}
										break;
										
									case 1: // Verification failed
										// delete Data
										db.deletePurchase( purchasedData[i][0] );
										
										LogI("Buy Failed : Verification failed - " + errormsg);
										resultPostInApp( 3, pid, quantity, hubuid, orderKey, "Verification failed - " + errormsg );
										
										activity.runOnUiThread( new Runnable() {
									        public void run() {
									        	Toast.makeText(activity, "Verification failed.", Toast.LENGTH_SHORT).show();
									            }
									       });
										break;
										
									// Unlike the other failures, this case keeps the purchase row,
									// so a later iapStoreStart verifies it again.
									case 2: // System is being checked
										LogI("Buy Failed : System is being checked - " + errormsg);
										resultPostInApp( 3, pid, quantity, hubuid, orderKey, "System is being checked - " + errormsg );
										
										activity.runOnUiThread( new Runnable() {
									        public void run() {
									        	Toast.makeText(activity, "System is being checked, Please use later.", Toast.LENGTH_SHORT).show();
									            }
									       });
										break;
										
									case 3: // Error
										// delete Data
										db.deletePurchase( purchasedData[i][0] );
										
										LogI("Buy Failed : Error - " + errormsg);
										resultPostInApp( 3, pid, quantity, hubuid, orderKey, "Error - " + errormsg );
										
										activity.runOnUiThread( new Runnable() {
									        public void run() {
									        	Toast.makeText(activity, "Error.", Toast.LENGTH_SHORT).show();
									            }
									       });
										break;
										
									// This also covers a response that failed to parse, where
									// resultBill is still -1.
									default: // Error
										LogI("Buy Failed : Error - default");
										// delete Data
										db.deletePurchase( purchasedData[i][0] );
										
										resultPostInApp( 3, pid, quantity, hubuid, orderKey, "Error - " + errormsg );
										break;
								}
								break;
								
							// A purchase state other than 0, 1 or 2 is reported as a failure and
							// the row is dropped.
							default:
								LogI("Buy Failed : purchaseState Nothing");
								resultPostInApp( 3, pid, quantity, hubuid, orderKey, "purchaseState Nothing" );
								// delete Data
								db.deletePurchase( purchasedData[i][0] );
								isBilling = false;
								break;
						}
					}
					
				} catch( Exception e ) {
					e.printStackTrace();
				}
			}
			
		} else {
			
			// Without auto-logging, only the first row is handled and no server call is made; the
			// message passed back is "transaction|signature". A buy row stays until iapBuyFinish
			// deletes it, while a restore row is deleted here.
			if( purchasedData.length != 0 ) {
				
				try {
					JSONObject dataObject = new JSONObject( purchasedData[0][0] );
					JSONArray dataArray = dataObject.optJSONArray( Utility.getString(4) );
					
					// No orders in the data
					if( dataArray.length() == 0 ) {
						LogI("RESTORE_SUCCESS : Orders Nothing");
						resultPostInApp( 5, "", 0, "", "", purchasedData[0][0] + "|" + purchasedData[0][1] );
						db.deletePurchase( purchasedData[0][0] );
						isBilling = false;
					}
					
					else {
						JSONObject dataElement = dataArray.getJSONObject( 0 );
						
						// Normal buy only
						if( dataElement.has( Utility.getString(6) ) ) {
							LogI("BUY_SUCCESS : " + purchasedData[0][0] + "|" + purchasedData[0][1]);
							
							// Dismiss Progress Dialog bar
							activity.runOnUiThread( new Runnable() {
								public void run() {
									progressDialog.dismiss();
									}
							});
							
							// resultCallBack
							resultPostInApp( 2, pid, quantity, hubuid, orderKey, purchasedData[0][0] + "|" + purchasedData[0][1] );
							
						} else {
							LogI("RESTORE_SUCCESS : " + purchasedData[0][0] + "|" + purchasedData[0][1]);
							
							// resultCallBack
							resultPostInApp( 5, pid, quantity, hubuid, orderKey, purchasedData[0][0] + "|" + purchasedData[0][1] );
							
							// delete PurchasedData
							db.deletePurchase( purchasedData[0][0] );
						}
						isBilling = false;
					}
					
				} catch( Exception e ) {
					e.printStackTrace();
				}
				
			} else; // Do nothing
		}
		
		
		// Send Current data Via Batch, Imediate sending mode
		if( useAutoLogging ) {
			
			String[][] sendedData = db.getSendedData();
			
			if( sendedData == null ); // Do Nothing
			else if( sendedData.length == 0 ); // Do Nothing
			else {
				LogI("sendedData");
				for( int y = 0; y < sendedData.length; y++ ) {
					LogI("sendedData[" + y + "][0] : " + sendedData[y][0]);
					LogI("sendedData[" + y + "][1] : " + sendedData[y][1]);
					LogI("sendedData[" + y + "][2] : " + sendedData[y][2]);
					LogI("sendedData[" + y + "][2] : " + sendedData[y][3]);
				}
				
				try {
					JSONObject dataObject = new JSONObject( sendedData[0][0] );
					JSONArray dataArray = dataObject.optJSONArray( Utility.getString(4) );
					JSONObject dataElement = dataArray.getJSONObject( 0 );
					
					// Normal buy only
					if( dataElement.has( Utility.getString(6) ) ) {
						LogI("BUY_SUCCESS : " + sendedData[0][0] + "|" + sendedData[0][1]);
						
						// Dismiss Progress Dialog bar
						activity.runOnUiThread( new Runnable() {
							public void run() {
								progressDialog.dismiss();
								}
						});
						
						// resultCallBack
						resultPostInApp( 2, sendedData[0][1] , quantity, hubuid, sendedData[0][2], "BUY_SUCCESS" );
						
					} else {
						LogI("RESTORE_SUCCESS : " + sendedData[0][0] + "|" + sendedData[0][1]);
						// resultCallBack
						resultPostInApp( 5, sendedData[0][1], quantity, hubuid, sendedData[0][2], "RESTORE_SUCCESS" );
						// delete SendedData
						db.deleteSendedData( sendedData[0][0] );
					}
					
				} catch( Exception e ) {
					e.printStackTrace();
				}
			}
			
			// Set Sending Status to No Sending if SendThread is in Sending
			isBilling = false;
		}
		
		// On every path the dialog is dismissed and the in-flight flag is cleared before the
		// worker ends.
		activity.runOnUiThread(new Runnable() {
   	        public void run() { progressDialog.dismiss(); }
   	    });
		
		db.close();
		isBilling = false;
	}
	
	/**
	 * Builds a cancelable spinner dialog; the caller creates it on the UI thread and shows it
	 * there.
	 */
	private ProgressDialog onCreateProgressDialog() {
		
		ProgressDialog pDialog = new ProgressDialog( activity );
		pDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
	    String loadingMsg = "Checking your billing information...";
	    pDialog.setMessage( loadingMsg );
	    pDialog.setCancelable( true );
	    
	    return pDialog;
	}

	// Return String that will be type at confirmkey
	private String strConfirmDataBuilder( long confirmkey ) {
		
		JSONObject jsonObjectConfirmData = new JSONObject();
		
		try {
			jsonObjectConfirmData.put( "market", "google" );
			jsonObjectConfirmData.put( "appid", activity.getPackageName() );
			jsonObjectConfirmData.put( "udid", GetUDID() );
			jsonObjectConfirmData.put( "confirmkey", confirmkey );
			
		} catch( Exception e ) {
			e.printStackTrace();
		}
		LogI("jsonObjectConfirmData : " + jsonObjectConfirmData.toString());
		
		return jsonObjectConfirmData.toString();
	}

	// Return String that will be type at Server
	private String strPostDataBuilder( String transaction, String signature ) {
		
		JSONObject jsonObjectPostData = new JSONObject();
		String appversion = "";
		 
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo( activity.getPackageName() ,0);
			appversion = packageInfo.versionName;
			
		} catch( PackageManager.NameNotFoundException e ) {
			e.printStackTrace();
		}

		TelephonyManager telManager = (TelephonyManager) activity.getSystemService( Context.TELEPHONY_SERVICE );
		String mdn = telManager.getLine1Number();					
		if( mdn == null )
			mdn = "";
		
		try {
			jsonObjectPostData.put( "market", "google" );
			jsonObjectPostData.put( "appid", activity.getPackageName() );
			jsonObjectPostData.put( "appversion", appversion );
			jsonObjectPostData.put( "device", Build.MODEL );
			jsonObjectPostData.put( "udid", GetUDID() );
			jsonObjectPostData.put( "uid", hubuid );
			jsonObjectPostData.put( "osversion", Build.VERSION.RELEASE );
			jsonObjectPostData.put( "country", activity.getResources().getConfiguration().locale.getCountry().toUpperCase() );
			jsonObjectPostData.put( "language", activity.getResources().getConfiguration().locale.getLanguage().toUpperCase() );
			jsonObjectPostData.put( "mdn", mdn );
			jsonObjectPostData.put( "transaction", transaction );
			jsonObjectPostData.put( "signature", signature );
	
		} catch( Exception e ) {
			e.printStackTrace();
		}
		LogI("jsonObjectPostData : " + jsonObjectPostData.toString());

		return jsonObjectPostData.toString();
	}
	
	// Method that Send Saved confirmkey at Server
	private boolean sendToConfirm() {
		
		// Get Confirmkey from PropertyFile
		String strConfirmkey = propertyUtil.getProperty( "confirmkey" );
		LogI("saved confirmkey : " + strConfirmkey);

		if( strConfirmkey == null || strConfirmkey.equalsIgnoreCase("") ) return false;
		
		LogI("sendToConfirm");
		// Marks work in flight while keys are sent, so iapBuyItem refuses a new buy during the
		// replay.
		isBilling = true;
		String responseStr = "";
		
		StringTokenizer tokens = new StringTokenizer( strConfirmkey, "," );
		
		// Reused to collect only the keys that must be retried.
		strConfirmkey = "";
		while( tokens.hasMoreElements() ) {
			
			try {
				// get confirmkey
				long confirmkey = Long.valueOf( tokens.nextToken() );
				
				responseStr = sendToServer( strConfirmDataBuilder( confirmkey ), isUseTestServer? ConfirmUrlforTest : ConfirmUrl);
				JSONObject toBeParsedConfirm = new JSONObject( responseStr );

				int resultConfirm = toBeParsedConfirm.getInt("result");
				String errormsgConfirm = toBeParsedConfirm.optString("errormsg");
				
				switch( resultConfirm ) {
					case 2: // Data Error
						LogI("Confirm : Data Error | errormsg : " + errormsgConfirm);
						resultPostInApp( 7, pid, quantity, hubuid, orderKey, errormsgConfirm );
						break;
						
					case 1: // Server Error
						if( "".equals( strConfirmkey ) )
							strConfirmkey = String.valueOf( confirmkey );
						else
							strConfirmkey += "," + String.valueOf( confirmkey );
						
						LogI("Confirm : Server Error | errormsg : " + errormsgConfirm);
						resultPostInApp( 7, pid, quantity, hubuid, orderKey, errormsgConfirm );
						break;
						
					case 0: // Success
						LogI("Confirm : Success");
						resultPostInApp( 6, pid, quantity, hubuid, orderKey, "SEND_LOG_SUCCESS" );
						break;
				}
				
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
		
		// Save All Confirmkey in PropertyFile
		propertyUtil.setProperty( "confirmkey", strConfirmkey );
		propertyUtil.storeProperty( null );
		
		// Returns true while any key remains to be retried, and the same value is kept in the
		// isBilling field.
		isBilling = "".equalsIgnoreCase( strConfirmkey ) ? false : true;		
		return isBilling;
	}
	
	// Send String to Given Url
	private String sendToServer( String strPostData, String postUrl ) {
		String strResponse;
		
		try {
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout( httpParameters, timeoutConnection );
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout( httpParameters, timeoutSocket );
			
			HttpClient client = new DefaultHttpClient( httpParameters );
			
			HttpPost httpPost = new HttpPost( postUrl );
			StringEntity entity = new StringEntity( strPostData, "UTF-8" );
			
			httpPost.setHeader("Content-type", "text/html");
			httpPost.setEntity(entity);
			
			HttpResponse response = client.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			if( resEntity != null ) {
				strResponse = EntityUtils.toString( resEntity );
				LogI("sendToPost RESPONSE : " + strResponse);

			} else {
				strResponse = "Wrong Return Value";
			}

		} catch( Exception e ) {
			e.printStackTrace();
			strResponse = "Send to Server Failed";
		}
		
		return strResponse;
	}
	
	// True if a saved confirmkey is still waiting to be sent
	private boolean isBilling() {
		
		boolean isBillingValue = false;
		String savedConfirmkey = propertyUtil.getProperty("confirmkey");
		
		if( savedConfirmkey == null ); // Do Nothing
		else if( savedConfirmkey.equals("") ); // Do Nothing
		else {
			LogI("isBilling : true");
			isBilling = true;
			isBillingValue = true;
		}
		
		return isBillingValue;
	}
	
	/**
	 * Receives BillingService callbacks and works from the shared static request context set by
	 * iapBuyItem and iapRestoreItem.
	 */
	private class GoogleInAppHandler extends BillingHandler {

		public GoogleInAppHandler(Activity activity) {
			super(activity);
		}

		@Override
		public void onCheckBillingSupportedResponse( int responseCode ) {
			
			switch( responseCode ) {
				case 0: {
					LogI("BillingSupported Response Code : result_ok");

					if( googleIsPurchase ) {
						activity.runOnUiThread( new Runnable() {
					        public void run() {
								Intent intent = new Intent(Utility.getString(20) + Utility.getString(15));
					        	intent.setClass(activity.getBaseContext(), BillingService.class);
					        	intent.putExtra(Utility.getString(28),pid );
					        	intent.putExtra(Utility.getString(29),orderKey );
					        	activity.startService(intent);
					            }
					       });
					} else {
						activity.runOnUiThread( new Runnable() {
					        public void run() {
								Intent intent = new Intent(Utility.getString(20) + Utility.getString(18));
					        	intent.setClass(activity.getBaseContext(), BillingService.class);
					        	activity.startService(intent);
					            }
					       });
					}
					
					break;					
				}
				case 1: {
					LogI("BillingSupported Response Code : result_user_canceled");
					
					resultPostInApp( 4, pid, quantity, hubuid, orderKey, "User canceled" );
					break;
				}
				case 2: {
					LogI("BillingSupported Response Code : network connection is down");
					
					resultPostInApp( 3, pid, quantity, hubuid, orderKey, "Network connection is down" );
					break;
				}
				case 3: {
					LogI("BillingSupported Response Code : billing is not available. because the API_VERSION");
					
					resultPostInApp( 3, pid, quantity, hubuid, orderKey, "billing is not available. because the API_VERSION" );
					break;
				}
				case 4: {
					LogI("BillingSupported Response Code : Android Market cannot find the requested item in the application's product list");
					
					resultPostInApp( 3, pid, quantity, hubuid, orderKey, "Cannot find the requested item" );
					break;
				}
				case 5: {
					LogI("BillingSupported Response Code : need billing permission");
					
					resultPostInApp( 3, pid, quantity, hubuid, orderKey, "Need billing permission" );
					break;
				}
				case 6: {
					LogI("BillingSupported Response Code : unexpected server error");
					
					resultPostInApp( 3, pid, quantity, hubuid, orderKey, "Server error" );
					break;
				}
				default: {					
					LogI("BillingSupported Response Code : " + responseCode);
					
					resultPostInApp( 3, pid, quantity, hubuid, orderKey, "BUY_FAILED" );
					break;
				}
			}
			// Any nonzero code clears useRestoring, so that iapRestoreItem can start a new restore
			// later.
			useRestoring = (responseCode == 0) ? useRestoring : false;
		}
		
		@Override
		public void onRestoreTransactionResponse( int responseCode ) {
			// reset Property
			useRestoring = false;
		}

		/**
		 * Clears the in-flight flag, resumes any pending stored work, and reports failure code 3
		 * with "value-code" as the message.
		 */
		@Override
		public void onError(int value, int code) {
			LogI("onError : " + value + "-" + code);
			
			isBilling = false;
			iapStoreStart();
			resultPostInApp( 3, pid, quantity, hubuid, orderKey, "ErrorCode : " + value + "-" + code );
		}
		
		/**
		 * Purchase data is handled on a worker thread because processPurchasedData blocks on
		 * database and network calls; useRestoring is cleared only after that run ends.
		 */
		@Override
		public void onPurchaseStateChange() {
			LogI("onPurchaseStateChange");
			
			// Process purchase data on a worker thread
			sendThread = new Thread() {
		        public void run() {
		        	processPurchasedData();
		        	useRestoring = false;
		        }
			};
		    sendThread.start();
		}
	}
}
