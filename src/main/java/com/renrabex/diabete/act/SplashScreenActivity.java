/*
 * Shows the launch screen for five seconds, then opens MainActivity, unless an ad takes over the
 * screen first. onCreate configures the ads SDK, raises the DiabeteApp splash flag and starts
 * billing setup; once setup succeeds, the inventory query sets the purchase flags in Constants,
 * and checkInAppNoAds then starts an ad only when neither product is owned. Showing an ad cancels
 * the timer, so the move on then comes from the ad's close button, the ad-closed callback or
 * onResume. moveToAppActivity can be reached from several of these paths but acts only once.
 */
package com.renrabex.diabete.act;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.renrabex.IsaMobileAds.IsaMobileAds;
import com.renrabex.ads.AdsUtil;
import com.renrabex.diabete.Constants;
import com.renrabex.diabete.DiabeteApp;
import com.renrabex.diabete.MainActivity;
import com.renrabex.diabete.R;
import com.renrabex.diabete.billing.util.IabHelper;
import com.renrabex.diabete.billing.util.IabResult;
import com.renrabex.diabete.billing.util.Inventory;
import com.renrabex.lib.Connectivity;
import com.renrabex.lib.DGUtil;

public class SplashScreenActivity extends Activity {
	private final String LOG_TAG = getClass().getSimpleName();

	/**
	 * Application context, used for inflation, toasts and billing so these do not hold the
	 * activity.
	 */
	Context 			mCtx;
	RelativeLayout 		mainLayout;
	private final Handler 	myHandler = new Handler();
	/**
	 * Kept apart from myHandler so that removeCallbacks on it cancels only the pending move to the
	 * app.
	 */
	private final Handler 	myTimerHandler = new Handler();

	InterstitialAd interstitial;
	IsaMobileAds ima;
	/**
	 * True from splashScreenMethod until an ad cancels the timer; onResume reads it to decide
	 * whether to leave at once.
	 */
	boolean isTimerRunning	= false;
	
	/** Listener and Broadcast and Runnable */

	// Create runnable for displaying splash banner add
	final Runnable updateRunnableSplash = new Runnable() {
		public void run() {
			// Draws only when the IsaMobileAds button was generated; otherwise the timer still
			// moves on.
			if (mainLayout != null && IsaMobileAds.isaSplashBtn!=null){
				 
				 View view = LayoutInflater.from(mCtx).inflate(R.layout.splash, null);
				 // Index 0 puts the inflated splash under the layout's existing children.
				 mainLayout.addView(view,0);
				 RelativeLayout content = (RelativeLayout)view.findViewById(R.id.content);
				 if (content!=null) {
					 
					 View.OnClickListener listenerClose = new View.OnClickListener() {
					   @Override
					   public void onClick(View v) {
						   // The close button is the only way out once the timer is cancelled
						   // below.
						   mainLayout.removeView(view);
						   moveToAppActivity();
					   }
					 };
					 View container = IsaMobileAds.createSplashView(mCtx, R.drawable.btn_close, listenerClose,0);
					 content.addView(container);
					 // Stops the five-second timer so the house ad stays until the user closes it.
					 cancelMoveToAppActivity();
				 }
			}
		}
	};
	
	
	// Create runnable for moving on to the app when the splash delay ends
	final Runnable timerRunnableSplash = new Runnable() {
		public void run() {
			moveToAppActivity();
			return;
		}
	};
	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(LOG_TAG, "Query inventory finished.");

            // On failure the purchase flags keep their current values and no ad is started from
            // here.
            if (result.isFailure()) {
            	DGUtil.toastBottom(mCtx, "Error: Failed to query inventory: " + result);
                return;
            }

            Log.d(LOG_TAG, "Query inventory was successful.");
            Log.d(LOG_TAG, "DGA query OK");
            // Both flags are overwritten from the store's answer, so a product missing from the
            // inventory reads as not bought.
            Constants.setInAppPremiumPurchased(inventory.hasPurchase("com.renrabex.diabete.premium"));
            Constants.setInAppNoAdsPurchased(inventory.hasPurchase("com.renrabex.diabete.noads"));

            Log.d(LOG_TAG, "Query inventory : in-app SKU_NOADS bought? "
            	+ (Constants.isInAppNoAdsPurchased() ? "YES" : "NO"));
            Log.d(LOG_TAG, "Query inventory : in-app SKU_PREMIUM bought? "
                    + (Constants.isInAppPremiumPurchased() ? "YES" : "NO"));
            
            checkInAppNoAds();

            Log.d(LOG_TAG, "Initial inventory query finished; enabling main UI.");
        }
    };	 
	
	private IabHelper billingHelper;
	
	/** Methods */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		mCtx = 	this.getApplicationContext();
		
		setContentView(R.layout.activity_splash_screen);
		
		mainLayout = (RelativeLayout) this.findViewById(R.id.splashcreen);
		
		// Apply the app's ad request configuration
		MobileAds.setRequestConfiguration(AdsUtil.getMyRequestConfiguration());
		
		// Initialize the Google Mobile Ads SDK.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
	        @Override
	        public void onInitializationComplete(InitializationStatus initializationStatus) {}
	    });

		//splashScreen activity Started, set the global var to true 
		{
			// Read back in checkInAppNoAds, which starts ads only while this is true; the AdMob
			// branch clears it.
			DiabeteApp.setDisplaySplash(true);
		}
		
		// Billing runs asynchronously, so the inventory answer and any ad can arrive while the
		// timer below is already counting.
		enableInAppBilling();
		splashScreenMethod();
	}

	
	
	void splashScreenMethod() {
		// Set before the first onResume, so that resume does not skip the splash.
		isTimerRunning	= true;
        // dismiss the splash screen after some time
		myTimerHandler.postDelayed(timerRunnableSplash, 5000);	
	}
	
	private void initIntersticial() {
		
		// Chooses between the IsaMobileAds house splash (when this returns true) and an AdMob
		// interstitial.
		if (AdsUtil.random1ChanceOverTotal(20)) {

			ima = new IsaMobileAds(this, mCtx, "com.renrabex.diabete");
			 
			// The house ad is skipped on a slow connection or when no-ads is owned; the timer then
			// moves on unchanged.
			if (Connectivity.isConnectedFast(mCtx) && !Constants.isInAppNoAdsPurchased())
		    { 
				runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	if (ima!=null) {
		            		Log.d(LOG_TAG, "DGA initIntersticial ima");
		    				ima.connect();
							ima.generateIsaMobileAdSplashBtn();
							myHandler.post(updateRunnableSplash);
		            	}
		            }
		        });
			}
			
		} else {
			createSplashAdmob();
			Log.d(LOG_TAG, "DGA initIntersticial admob");
			DiabeteApp.setDisplaySplash(false);
		}
		
	}
	
	/**
	 * Move to App Activity
	 * 
	 */
	private void moveToAppActivity() {
		
		Log.i(LOG_TAG,"MOVE TO APP");
		// The resume and the ad-closed callback may both get here: only the first one moves on.
		if (isFinishing()) return;
		/** Use new activity */
		Intent appActivityIntent;
		appActivityIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
		
		// Start App Activity
		startActivity(appActivityIntent);
		
		// Finishing removes the splash from the back stack and makes later calls here return
		// early.
		finish();
	}
	
	private void cancelMoveToAppActivity() {
		Log.i(LOG_TAG,"DGA annule timer ");
		// Only removes a pending run; after the timer has fired this does nothing.
		myTimerHandler.removeCallbacks(timerRunnableSplash);
		isTimerRunning = false;
	}
	
	//Called when we the activity will start interacting with the user. At this point our activity is at the top of the activity stack and has input focus.
	public void onResume() {
		super.onResume();
		Log.i(LOG_TAG,"DGA ON RESUME running?"+isTimerRunning);
		// After an ad has cancelled the timer, coming back to this activity, for example after the
		// full-screen interstitial is dismissed, moves on at once.
		if (!isTimerRunning) {
			moveToAppActivity();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// Keeps the delayed runnable from starting MainActivity after this activity is gone.
		myTimerHandler.removeCallbacks(timerRunnableSplash);
		super.onDestroy();
	}
	
	private void createSplashAdmob() {
		interstitial = AdsUtil.createMyInterstitialAdAndLoadIt(this, Constants.getAdmobIntersticialId());
		
		// Listen to interstitial Ad Events
		interstitial.setAdListener(new AdListener() {
		    @Override
		    public void onAdLoaded() {
		    	// ads must not be shown once they have been purchased
		    	if (!Constants.isInAppNoAdsPurchased()) {
					// isFinishing guards the case where the timer already moved on before the ad
					// loaded.
					if (interstitial.isLoaded() && !isFinishing()) {
				    	interstitial.show();
				    	// The timer is cancelled only when the ad is actually shown; otherwise the
				    	// five-second exit still applies.
				    	cancelMoveToAppActivity();
					}
		    	}
		    	
		    }

		    @Override
		    public void onAdClosed() {
		    	//DGA when the user finish to close the ADs we can move to the app
		    	moveToAppActivity();
		    }

		    @Override
		    public void onAdFailedToLoad(LoadAdError errorCode) {
		    	errorCode.getDomain();
		    	errorCode.getCode();
				String errorMessage = errorCode.getMessage();
		    	errorCode.getResponseInfo();
				errorCode.getCause();
		    	Log.d("Ads", errorCode.toString());

		        String errorReason = "";
		        
		        errorReason = errorMessage;
		        
		        Log.d(LOG_TAG, String.format("onAdFailedToLoad (%s)", errorReason));
		    }
		});
	}
	
	
	/**
	 * Ads are considered only when neither no-ads nor premium is owned, and only while the splash
	 * flag is set.
	 */
	void checkInAppNoAds() {
		
		if (!Constants.isInAppNoAdsPurchased() && !Constants.isInAppPremiumPurchased()) {
			Log.i(LOG_TAG, "DGA In-App no ads - NOT PURCHASED");
			if (DiabeteApp.getDisplaySplash()) {
				initIntersticial();
			}
		}
		else {
			Log.i(LOG_TAG, "DGA In-App no ads - PURCHASED");
		}
	}
	

	//********************************* In App Billing ********************************//	
	void enableInAppBilling() {
		
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		
		// compute your public key and store it in base64EncodedPublicKey
		billingHelper = new IabHelper(mCtx, base64EncodedPublicKey);
		billingHelper.enableDebugLogging(true);
		
		Log.d(LOG_TAG, "Starting setup.");
		// Setup completes through a callback; only on success is the inventory queried, and that
		// query's listener carries the flow on to the ads decision.
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(LOG_TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					DGUtil.toastBottom(mCtx, "Problem setting up in-app billing: " + result);
					return;
				}

				Log.d(LOG_TAG, "Setup successful. Querying inventory.");
				billingHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
		
	}
	
	
	
}
