/*
 * Starts the purchase flow named by the _INAPP_ID extra through GenericActivity's navigate helper.
 * A result under either request code is treated alike: RESULT_OK shows a thank-you toast, and any
 * other result is only logged. An unknown id is logged and the inapp layout stays shown.
 */
package com.renrabex.diabete.act;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.renrabex.diabete.R;
import com.renrabex.diabete.billing.helpers.GenericActivity;

public class InAppActivity extends GenericActivity {
	private static final String LOG_TAG = "InAppActivity";
  
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.inapp);
		 Bundle extras = getIntent().getExtras();
		 if (extras!= null)
		 {
			 if (extras.containsKey("_INAPP_ID"))
			 {
				 String inapp_id = extras.getString("_INAPP_ID");
				 // Exact string comparison; any other value falls through to the log line.
				 if (inapp_id.equals("com.renrabex.diabete.noads"))
				 {
					 navigate().toPurchaseNoAdsActivityForResult();
				 }
				 else if (inapp_id.equals("com.renrabex.diabete.premium"))
				 {
					 navigate().toPurchasePremiumActivityForResult();
				 }
				 else
					 Log.i(LOG_TAG,"Error : UNKNOW INAPP");
			 }
		 }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) { 
		Log.i("InAppActivity", "onActivityResult");
	  super.onActivityResult(requestCode, resultCode, returnIntent);
	  // Both codes are handled the same way; a result under any other code only reaches the
	  // superclass.
	  if (2012 == requestCode) 
	  { 
	    if (RESULT_OK == resultCode)
	    {
	      dealWithSuccessfulPurchase();
	    }    		    
	    else
	    {
	      dealWithFailedPurchase();
	    }
	  }
	  if (2013 == requestCode) 
	  { 
	    if (RESULT_OK == resultCode)
	    {
	      dealWithSuccessfulPurchase();
	    }    		    
	    else
	    {
	      dealWithFailedPurchase();
	    }
	  }
	} 

	private void dealWithSuccessfulPurchase()
	{
	  Log.i(LOG_TAG,"inapp purchased");
	  // popToast comes from GenericActivity.
	  popToast(getString(R.string.thankyou_inapp));
	}
	 
	private void dealWithFailedPurchase()
	{
	  Log.i(LOG_TAG,"inapp purchase failed");
	}
	
}
