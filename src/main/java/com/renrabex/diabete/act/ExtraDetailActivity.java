/*
 * Shows an HTML page passed in the intent extras in a WebView and lets the user email measure
 * tables to a stored contact. Unless Constants reports either purchase, an extra HTML fragment is
 * placed before the closing body tag, except for the asset type, whose html extra is loaded as a
 * URL. A progress dialog opened in onCreate is dismissed by the WebViewClient when the page
 * finishes, and the orientation stays fixed until then. Sending first writes the HTML to a file
 * under Constants.SDCARD/TEMP, then lists contacts as buttons; a tap starts an email chooser with
 * that file attached.
 */
package com.renrabex.diabete.act;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrabex.IsaMobileAds.IsaMobileAds;
import com.renrabex.diabete.Constants;
import com.renrabex.diabete.R;
import com.renrabex.diabete.dal.DiabeteDAL;
import com.renrabex.diabete.models.Contact;
import com.renrabex.lib.DGUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ExtraDetailActivity extends Activity{
	private final String LOG_TAG = this.getClass().getSimpleName();
	/**
	 * The same string is displayed, saved to file and attached, including any appended fragment.
	 */
	String html;
	String isaLink;
	WebView mWebView;
	IsaMobileAds ima;
	Context mCtx; // context
	/**
	 * Stays null until ProgressDialog.show returns; onPageFinished checks for null.
	 */
	ProgressDialog pd=null;
	/**
	 * Shared by saveHtmlToFile and the contact buttons, so the attached file is the one just
	 * written.
	 */
	String htmlFilename;
	/**
	 * Day-level stamp, so the file name changes once a day and a second save on the same day
	 * overwrites the earlier file.
	 */
	final SimpleDateFormat timestamp = new SimpleDateFormat("yyyyMMdd",Locale.FRENCH);
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.extradetail);
        // Orientation is locked until onPageFinished switches it back to SENSOR.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        html = getIntent().getExtras().getString("html");
        isaLink = getIntent().getExtras().getString("renrabex_add");
        int type = getIntent().getExtras().getInt("type");
        
        if(!(Constants.isInAppNoAdsPurchased() || Constants.isInAppPremiumPurchased()))
        {
        	Log.i(LOG_TAG, "In-App no ads - NOT PURCHASED");
        	if (type != Constants.DISPLAY_HTML_ASSET)
        	{
	        	// Removes every closing body tag, then appends the fragment and one closing tag;
	        	// HTML without such a tag still gets the fragment at its end.
	        	html = html.replace("</body>", "");
	        	html += isaLink;
	        	html += "</body>";
        	}
    	}
        
    	String timestampForFilename = "_" + timestamp.format(new Date());
        htmlFilename = "glycemie" + timestampForFilename + ".html";
        // For the asset type, initWebView first loads the html string as page data and loadUrl
        // below then replaces it.
        initWebView();
        LinearLayout l = (LinearLayout)findViewById(R.id.llSendMeasures);
        mCtx = this; 
        
        ima = new IsaMobileAds(this,mCtx,"com.renrabex.diabete");	
        
        // Only the measure tables offer sending.
        if (type == Constants.MEASURE_TABLE || type == Constants.MEASURE_TABLE_DETAIL)
        	l.setVisibility(View.VISIBLE);
        else
	       l.setVisibility(View.GONE);

        pd = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
	   	if (type == Constants.DISPLAY_HTML_ASSET)
		{
	       l.setVisibility(View.GONE);
		   mWebView.loadUrl(html);
		}
	}
	
	
	/**
	 * Order matters: the file must exist before a contact is chosen, because the email attaches it
	 * by name.
	 */
	public void clickSendMeasures(View v){
		// generer la page HTML dans un fichier puis choisir le destinataire
		saveHtmlToFile();
		showEmailDialog();
	}
	
	public void initWebView(){
		mWebView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        mWebView.requestFocusFromTouch();
       
        mWebView.setWebChromeClient(new WebChromeClient()); 
        mWebView.setWebViewClient(new WebViewClient(){
        	 
            @Override
            public void onPageFinished(WebView view, String url) {
                if(pd!=null){
                    pd.dismiss();
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        });
        // Relative links in the page resolve against the app's files directory.
        mWebView.loadDataWithBaseURL("file:///data/data/com.renrabex.diabete/files/",
        		html, "text/html", "utf-8", null);
	}
	
	
	/**
	 * Adds one button per stored contact, in the order DiabeteDAL returns them, plus a Cancel
	 * button that is always present; the heading text differs when there are no contacts.
	 */
	public void showEmailDialog()
	{
		final List<Contact> myContacts = DiabeteDAL.getContacts();
		final int contactCount = myContacts.size();
	
		final Dialog dialog = new Dialog(mCtx);
		dialog.setTitle(getString(R.string.extra_send_measures));
		LinearLayout dialogLayout = new LinearLayout(mCtx);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) mCtx.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		final int screenWidth = metrics.widthPixels;
		
		TextView details = new TextView(mCtx);
		if (contactCount > 0)
			details.setText(getString(R.string.extra_contact_choice));
		else
			details.setText(getString(R.string.extra_contact_nochoice));
		details.setTextColor(Color.WHITE);
		// The heading is set to the full screen width in pixels.
		details.setWidth(screenWidth);
		details.setPadding(4, 0, 4, 10);
		dialogLayout.addView(details);   
		
		
		for (int i=0; i<contactCount ; i++){
			final Contact c = myContacts.get(i); 
			
			Button contactBtn = new Button(mCtx);
			
			// A multiply filter tints the button's default background.
			contactBtn.getBackground().setColorFilter(0xFFBF3030, PorterDuff.Mode.MULTIPLY);
			contactBtn.setTextColor(Color.WHITE);
			contactBtn.setText(c.getName());
			
			contactBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends to the contact's stored email, which may be empty, and closes the
					// dialog.
					sendMeasuresEmail(c.getEmail(),htmlFilename);
					dialog.dismiss();
				}
			});
			dialogLayout.addView(contactBtn);
		}		
		Button cancelDialogBtn = new Button(mCtx);
		cancelDialogBtn.setText(getString(R.string.button_cancel));
		
		cancelDialogBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialogLayout.addView(cancelDialogBtn);
		dialog.setContentView(dialogLayout);
		dialog.show();
	}
	

	/**
	 * Writes html with the platform default charset, then reads the file back line by line and
	 * logs it without line breaks; failures are only logged, so the send flow continues even when
	 * the write failed.
	 */
	void saveHtmlToFile(){

		File directory = new File(Constants.SDCARD,"/TEMP/");
		directory.mkdirs(); //create this directory if not already created
		
		File file = new File(directory,htmlFilename);
        try 
    	{
        	OutputStream fOut = new FileOutputStream(file);
            fOut.write(html.getBytes());
            fOut.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.i(LOG_TAG,"saveHtmlToFile EXCEPTION 1");
		}
		
		
		try 
    	{
    	
		
			InputStream fOutIs = new FileInputStream(file);
			
	        BufferedReader bfr = new BufferedReader(new InputStreamReader(fOutIs));
	        StringBuilder sbStringBuilder = new StringBuilder();
	        String line = null;
	        while((line = bfr.readLine()) != null)
	        {
	          sbStringBuilder.append(line);
	        }
	     
	        bfr.close();     
	        fOutIs.close();
	        Log.d("File", "File contents: " + sbStringBuilder);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.i(LOG_TAG,"saveHtmlToFile EXCEPTION 2");
		}

	}
	
	/**
	 * Only when DGUtil reports a connection is a share intent built, with the file as a file URI,
	 * the app name as subject and the signature as body; otherwise a toast is shown and nothing is
	 * sent.
	 */
	void sendMeasuresEmail(String to,String filename){
		String salutation = getString(R.string.extra_email_signature);
		
		if (DGUtil.isInternetAvailable(mCtx)){
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setData(Uri.parse("mailto:"));
			emailIntent.setType("message/rfc822");
			
			File directory = new File(Constants.SDCARD,"/TEMP/");
			File file = new File(directory,filename);

			Log.i(LOG_TAG,"Email attachment File exists ?" + file.exists());
			
			emailIntent.putExtra( Intent.EXTRA_STREAM, Uri.fromFile(file));		
	        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
	        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
	        emailIntent.putExtra(Intent.EXTRA_TEXT, salutation);
		        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email_with)));
		}
		else
		{
			DGUtil.toastBottom(mCtx, getString(R.string.offline_Message));
		}			
	}
	
}
