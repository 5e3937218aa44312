/*
 * Shows a train ticketing flow in a WebView, with the mode chosen by intent extras: ordering,
 * booking-code lookup, seat checking, cancelling, or a facility image. For TRA orders an AsyncTask
 * first fetches a TrainTicketInfo, which supplies the order or query URL, a Referer and a station
 * list, and only then is the page loaded. The shared WebViewClient reacts to each finished page.
 * On the start URL it fills form fields by injected JavaScript; on later pages it restyles the
 * page or scrapes booking codes. Two JavaScript bridges, HtmlViewer and ExtractBookingNo, let that
 * injected script call back into Java, either to prompt the user for a verification number or to
 * record booking rows.
 */
package com.calretro.busquerysystem.traininfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.prepareData.GtfsStopScheduleLookup;
import com.calretro.busquery.train.GetTRAOrderInfo;
import com.calretro.busquery.train.TrainTicketInfo;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class TrainMapActivity extends Activity {

	/**
	 * Route type from the "TRAILtype" extra. "TRA" selects the fetch-then-load path and the TRA
	 * form-filling scripts, and any other value takes the other branches. It must not be null,
	 * since it is compared with equals.
	 */
	String mTrailType;
	/**
	 * Language code from the extra. Exact "Zh_tw" picks Chinese titles and is the only value for
	 * which non-TRA forms are filled, while chooseLangText picks English whenever the code
	 * contains "en".
	 */
	String mLanguage;
	String mFromStationId;
	String mToStationId;
	String mFromStation;
	String mToStation;
	String mDate;
	String mTrainNo;
	String mPersonalId;
	/**
	 * "" or "1" means ordering and "2" means booking-code lookup. onCreate replaces a missing
	 * extra with "", so later equals calls never see null.
	 */
	String mURLType;
	WebView web;
	ProgressDialog barProgressDialog;
	/**
	 * Start URL of the WebView. For TRA it is overwritten in ProcessTrainHtmlTask, and
	 * onPageFinished compares each loaded URL with it to tell the first page (fill the form) from
	 * later ones.
	 */
	String mOrderURL;
	String mFacilityURL;
	/**
	 * Set in onPostExecute. Its stationList is what getValue searches when filling TRA station
	 * fields, so TRA filling is skipped while it is null.
	 */
	TrainTicketInfo mTrainTicketInfo = null;
	private Context mContext;
	String mCheckSeatURL;
	String mCancelOrderURL;
	/**
	 * True when a cancelorderticket extra exists. loadingTrainHtml then hands that URL to an
	 * external browser and closes this screen.
	 */
	boolean bCancelOrder = false;
	/**
	 * Referer header used by startWebView, taken from the fetched TrainTicketInfo. It stays null
	 * for non-TRA flows, so no header is sent there.
	 */
	String mRefer;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_map);
		
		getActionBar().setBackgroundDrawable(
		       new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(
			       new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		web = (WebView)findViewById(R.id.wvTrainMap);
		TextView tvHint = (TextView)findViewById(R.id.tVTrainMapHint);
		tvHint.setVisibility(View.GONE);
		mContext = this;
		
		Intent intent = getIntent();
		
		mTrailType = intent.getStringExtra("TRAILtype");		
		mLanguage = intent.getStringExtra("Language");
		mCheckSeatURL = intent.getStringExtra("checkseat");
		mPersonalId = intent.getStringExtra("PERSONALID");
		
		// The personal ID is pasted into injected scripts, so a missing extra becomes "" rather
		// than the concatenated text "null".
		if(mPersonalId == null)
			mPersonalId = "";
		mURLType = intent.getStringExtra("URLTYPE");
		
		if(mURLType == null)
			mURLType = "";
		
		mCancelOrderURL = intent.getStringExtra("cancelorderticket");
		// A cancel extra wins over every other mode. The other extras are not read then, so
		// mOrderURL and the station fields stay null.
		if(mCancelOrderURL != null){
			bCancelOrder = true;
			
			if(mLanguage.equals("Zh_tw"))
				getActionBar().setTitle("取消訂票");
			else
				getActionBar().setTitle("Cancel Order");
		}
		else{
			mFromStation = intent.getStringExtra("fromstation");
			mToStation = intent.getStringExtra("tostation");
			mDate = intent.getStringExtra("scheduledate");
			mTrainNo = intent.getStringExtra("trainno");
			mOrderURL = intent.getStringExtra("orderticket");
			
			mFacilityURL = intent.getStringExtra("facility");		
			
			if(mFacilityURL != null)	
			{		
				tvHint.setVisibility(View.VISIBLE);
				tvHint.setTextColor(Color.parseColor("#0000ff"));
				tvHint.setText("資料來源:"+ "\n1.交通部台灣鐵路管理局(https://ods.railway.gov.tw/tra-ods-web/ods)" + "\n2.交通部PTX平台");
				getActionBar().setTitle(mFromStation);
			}
			else if(mCheckSeatURL != null)
			{
				if(mLanguage.equals("Zh_tw"))
					getActionBar().setTitle("查詢剩餘座位");
				else
					getActionBar().setTitle("Available Seats");
			}
			else if(mURLType.equals("2"))
			{			
				getActionBar().setTitle(chooseLangText(mLanguage, "查詢訂位代號", "Inquiry Booking Code"));		
			}			
			else
			{
				if(mLanguage.equals("Zh_tw"))
				{
					if(mTrailType.equals("TRA"))
						getActionBar().setTitle("台鐵訂票");
					else
						getActionBar().setTitle("高鐵訂票");
				}
				else
					getActionBar().setTitle("Order Ticket");
			}
		}
		
		// Ads are set up before loading, because loadingTrainHtml may finish the activity right
		// away in cancel mode.
		showADS();
		loadingTrainHtml();	
	}
	
	
	/**
	 * Finds the station key whose name contains val, ignoring case, and prefers the name whose
	 * length is closest to val's. Example: with {"A":"Taipei Main","B":"Taipei"} and val "taipei",
	 * "Taipei Main" gives 5 and "Taipei" gives 0, so "B" is returned. Ties keep the first key in
	 * HashMap order, no match returns "", and a null val or map value throws.
	 */
	public String getValue(HashMap<String, String> stations, String val){
		String s = "";
		// Sentinel so the first matching name wins. A name more than 100000 characters longer than
		// val would never be picked.
		int len = 100000;
		val = val.toLowerCase();
		for(String key : stations.keySet()){
			String s2 = stations.get(key);
			if(s2.toLowerCase().contains(val)){
				int l = s2.length() - val.length();
				if(l < 0)
					l = -l;
				
				if(l < len){
					s = key;
					len = l;				
				}
			}
		}
		
		return s;
	}
	
	/**
	 * Shows a single image by wrapping the URL in an img tag; htmlEncode keeps quotes in the URL
	 * from closing the src attribute. The URL is also echoed into edTrainMapUrl. Any exception is
	 * swallowed, leaving the view as it was.
	 */
	private void startWebViewImage(String url) {
		try{
			WebView webview = web;
			webview.getSettings().setBuiltInZoomControls(true);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setDisplayZoomControls(false);
			
			String imgSrcHtml="<html><img src='" + TextUtils.htmlEncode(url) + "' /></html>"; 	
			
			EditText edTrainMapUrl = (EditText)findViewById(R.id.edTrainMapUrl);
			edTrainMapUrl.setText(url);
			
			webview.loadData(imgSrcHtml, "text/html", "UTF-8"); 
		}catch(Exception e){
		}
	}
	
	/**
	 * Configures the shared WebView and loads url. Both JavaScript bridges are registered here
	 * under the names that the scripts in wvClient call. A desktop browser user agent is sent, and
	 * when mRefer is set the request carries it as Referer.
	 */
	@SuppressLint("NewApi")
	private void startWebView(String url) {
		web.getSettings().setJavaScriptEnabled(true);
        
		web.getSettings().setBuiltInZoomControls(true);
		web.getSettings().setDisplayZoomControls(false);
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setUseWideViewPort(true);
		web.getSettings().setDomStorageEnabled(true);
		
		// Caching is off, so each load goes to the network instead of reusing a stored form or
		// image.
		web.getSettings().setAppCacheEnabled(false);	
		web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		web.setWebChromeClient(new WebChromeClient());
		web.addJavascriptInterface(new MyJavaScriptInterface(this, TrainMapActivity.this), "HtmlViewer");
		web.addJavascriptInterface(new MyJavaScriptInterfaceExtractBookinNo(), "ExtractBookingNo");
		
		// Remote debugging of page content is turned on only for debuggable builds on KitKat or
		// later, where this static method exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
	         WebView.setWebContentsDebuggingEnabled(true);
	    }
		web.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/62.0.3202.94 Safari/537.36"); 
				
		// wvClient is a field initialised when the activity object is constructed, before
		// onCreate, so it is already set here and is in place before the first loadUrl.
		web.setWebViewClient(wvClient);
		if(mRefer != null){
			Map<String, String> extraHeaders = new HashMap<String, String>();
			extraHeaders.put("Referer", mRefer);
			web.loadUrl(url, extraHeaders);	
		}
		else
			web.loadUrl(url);		
	}
	
	/**
	 * Picks the loading path. TRA orders, lookups and seat checks wait for ProcessTrainHtmlTask to
	 * supply URLs. Cancel mode closes this screen and opens the cancel URL in an external browser.
	 * Otherwise a seat-check URL, a facility image or the intent's order URL is loaded directly,
	 * in that order of priority.
	 */
	public void loadingTrainHtml() {
		if (this.mTrailType.equals("TRA") && !bCancelOrder && mFacilityURL == null) {
			final ProcessTrainHtmlTask psTask = new ProcessTrainHtmlTask();
			psTask.execute("");
		} else {	
			if(bCancelOrder){				
				finish();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
							    Uri.parse(mCancelOrderURL));
				startActivity(browserIntent);
			}
			else{
				if(mCheckSeatURL != null){
					startWebView(mCheckSeatURL);
				}				
				else if(mFacilityURL != null){
					startWebViewImage(mFacilityURL);
				}					
				else
					startWebView(mOrderURL);
			}
		}
	}
	
	public void showADS()
	{
		// Ads load only when the showads resource is "1" and Config.SHOWADS is also true;
		// otherwise the ad view is removed from the layout.
		if(getResources().getString(R.string.showads).equals("1") && Config.SHOWADS){
			AdView mAdView = (AdView) findViewById(R.id.adView);
			
			AdRequest adRequest = new AdRequest.Builder()
					.build();  
			
			// start loading ads here...
			mAdView.loadAd(adRequest);
		}
		else{
			AdView mAdView = (AdView) findViewById(R.id.adView);
			mAdView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns strEN only when the locale contains "en" in any case, so "Zh_tw" gives strTW and
	 * "En" gives strEN. A null locale throws.
	 */
	public String chooseLangText(String locale, String strTW, String strEN){
		if(locale.toLowerCase().contains("en") == false)
			return strTW;
		return strEN;
	}
	
	/**
	 * Fetches TrainTicketInfo off the UI thread, then loads the page on the UI thread. Fields
	 * written in doInBackground are read in onPostExecute, which AsyncTask runs after it.
	 */
	private class ProcessTrainHtmlTask extends AsyncTask<String, Void, TrainTicketInfo> {					
		
		@Override
		protected void onPreExecute() {				
			// Indeterminate spinner with a transparent window and a custom layout. It is dismissed
			// in onPostExecute whatever the result.
			barProgressDialog = ProgressDialog.show(TrainMapActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected TrainTicketInfo doInBackground(String... prefix_name) {	
						
			// The JSON path is built from the server address and the language code, so the fetched
			// file depends on mLanguage.
			TrainTicketInfo mTrainInfo = GetTRAOrderInfo.getTrainTicketInfo(GtfsStopScheduleLookup.dec(GtfsStopScheduleLookup.getSvr() + "train/traorderinfo" + mLanguage + ".json"));
			
			if(mTrainInfo != null)
			{
				// Empty or "1" uses the order URL and "2" the query URL. Any other value keeps the
				// intent's orderticket URL.
				if(mURLType == null || mURLType.isEmpty() || mURLType.equals("1")){
					mOrderURL = mTrainInfo.orderTicketUrl;
				}
				else{
					if(mURLType.equals("2"))
					{
						mOrderURL = mTrainInfo.queryTicketUrl;
					}
				}
				// The Referer is read by startWebView, which onPostExecute calls after this method
				// returns.
				mRefer = mTrainInfo.referUrl;
			}

			return mTrainInfo;
		}

		@Override
		protected void onPostExecute(final TrainTicketInfo traInfo) {
			if (barProgressDialog != null && barProgressDialog.isShowing())
				barProgressDialog.dismiss();			
							
			mTrainTicketInfo = traInfo;
			// A TRA seat check does not use the WebView. After the fetch, the activity closes and
			// the seat URL opens in an external browser.
			if(mCheckSeatURL != null){
				finish();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
			    Uri.parse(mCheckSeatURL));
				startActivity(browserIntent);
			}
			else{
				try{
					// If the fetch returned null, nothing is loaded and the WebView stays empty.
					if(mTrainTicketInfo != null){
						if(mURLType.equals("2"))
						{
							startWebView(mOrderURL);
						}
						else
							startWebView(mOrderURL);
					}
				}					
				catch(Exception exe){
					
				}
			}									
		}
	}

	/** For getting html code from webpage start **/
	class MyJavaScriptInterface
	{
		public View dialogView;
		private Context ctx;
		private Activity activity;
		EditText edNumber;
		/**
		 * Text typed in the verification dialog. showHTML clears it, clickBack fills it, and
		 * showHTML returns it to the page script.
		 */
		String number;
		Dialog dialog;
		MyJavaScriptInterface(Context ctx, Activity a) {
			this.ctx = ctx;
			activity = a;
		}

		/**
		 * Called by the page script through the HtmlViewer bridge with the whole page HTML. It
		 * finds the verification image's src, prefixes the host, and shows the input dialog, which
		 * blocks until the user confirms; the typed digits go back to the script. Without a
		 * matching image it returns "" at once. The other four arguments are only printed.
		 */
		@JavascriptInterface
		public String showHTML(final String html,String left, String h3, String title, String address) {
			System.out.println(html);
		    System.out.println(left + " " + h3 + " " + title + " " + address);
		    
		    number = "";
			// The lazy group 1 stops at the first closing quote, so it captures just the src
			// value. The id and alt text must match exactly, or no dialog appears.
			Pattern p = Pattern.compile("<img id=\"idRandomPic\" src=\"(.*?)\" alt=\"Verification Code\">");
		    Matcher m = p.matcher(html);
		    
		    if (m.find()) {
		    	String  group0 = m.group(1);
		    	inputImageText("http://railway.hinet.net" + group0);
		    }
		    
		    return number;
		}
		
		/**
		 * Builds and shows the verification dialog, then runs a message loop on the calling
		 * thread, so the method does not return until clickBack throws out of it.
		 */
		public void inputImageText(String src){
			try{
				// Cases 8 to 19 fall through to default, so every SDK level takes the same path.
				switch (Build.VERSION.SDK_INT){
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				
				default:
					AlertDialog.Builder builderSingle = new AlertDialog.Builder(ctx); 
	                LayoutInflater inflater = activity.getLayoutInflater();     	        
	             
		            dialogView = inflater.inflate(R.layout.adaptor_trainorderrandomnumber, null);
		            builderSingle.setView(dialogView);
		            
		            Button btn2 = (Button)dialogView.findViewById(R.id.btnAdaptorRandomNoBack);
		            btn2.setText("確認");
		            btn2.setOnClickListener(clickBack);
		            
		            edNumber = (EditText)dialogView.findViewById(R.id.edAdaptorRandomNoText);
		            
		            ImageView imgRandomNo = (ImageView)dialogView.findViewById(R.id.imeAdaptorRandomNo);
		    		// The image downloads in the background and appears in the dialog once
		    		// decoded.
		    		new DownLoadImageTaskTrain(imgRandomNo).execute(src);
		                        
			        View customTitle = getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
			        		
			        LinearLayout linearLayout = (LinearLayout)customTitle.findViewById(R.id.layoutCustomDialogTitle);
			        linearLayout.setBackgroundColor(Color.parseColor("#55aabb"));
			        TextView tv = (TextView)customTitle.findViewById(R.id.tvCustomTitle);
			        tv.setText("請輸入圖片中的數字"); 
				    builderSingle.setCustomTitle(customTitle);
				    
				    // dialog is kept in a field so that clickBack can dismiss it.
				    dialog = builderSingle.show();
				    
				    // Block here until the dialog's button throws to leave the loop
				    try{
						Looper.getMainLooper();
						// Looper.loop() processes the calling thread's message queue. The caught
						// exception ends it, and break lets showHTML go on to return number.
						Looper.loop();
					  }catch(java.lang.RuntimeException ex){   					            	
					  }				    
				    break;
				
			    }
			}catch(Exception ex){
					
			}
		}
		
		/**
		 * number is read before the throw, because the throw ends the nested loop and showHTML
		 * returns straight after. Dismissing first keeps the dialog from staying open.
		 */
		View.OnClickListener clickBack = new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {                
	            number = edNumber.getText().toString();
	            dialog.dismiss();
	            throw new java.lang.RuntimeException();
	            }
		};
		
		
		/**
		 * Downloads one image URL and puts the decoded bitmap into the given ImageView.
		 */
		private class DownLoadImageTaskTrain extends AsyncTask<String,Void,Bitmap>{
		    ImageView imageView;

		    public DownLoadImageTaskTrain(ImageView imageView){
		        this.imageView = imageView;
		    }
		    
		    @Override
		    protected void onPreExecute() { 
		    	
		    }
		    
		    /*
		        doInBackground(Params... params)
		            Override this method to perform a computation on a background thread. 
		     */
		    protected Bitmap doInBackground(String...urls){
		        String urlOfImage = urls[0];
		        // On any download or decode failure logo stays null, so onPostExecute sets a null
		        // bitmap and the ImageView shows nothing.
		        Bitmap logo = null;
		        InputStream is = null;
		        try{
		            is = new URL(urlOfImage).openStream();
		            /*
		                decodeStream(InputStream is)
		                    Decode an input stream into a bitmap. 
		             */
		            logo = BitmapFactory.decodeStream(is);
		        }catch(Exception e){ // Catch the download exception
		            e.printStackTrace();
		        }finally{
		            // The stream is closed in every case, and a failure while closing is ignored.
		            if(is != null){
		                try{
		                    is.close();
		                }catch(Exception e){
		                }
		            }
		        }
		        return logo;
		    }
		    
		    /*
		        onPostExecute(Result result)
		            Runs on the UI thread after doInBackground(Params...). 
		     */
		    protected void onPostExecute(Bitmap result){
		        imageView.setImageBitmap(result);
		    }
		}
		
}
	
	
/**
 * Bridge named ExtractBookingNo, called by wvClient on cfind.jsp pages. It pairs each goquery link
 * text with the following cell's text and passes both, with the activity's mDate, to
 * WriteOrderLog.updateRecord. It always returns "".
 */
class MyJavaScriptInterfaceExtractBookinNo
{
	@JavascriptInterface
	public String extractBookingNo(String html) {
		String number = "";
		
		// Newlines are removed because the pattern's dot does not match line breaks, so a row
		// split across lines would otherwise not match.
		html = html.replace("\n", "");
		
		// Group 1 is the link text inside the first cell. Group 2 is the text of the next td after
		// it, matched lazily so it stops at that cell's end.
		Pattern p = Pattern.compile("<td.*?><a onclick=\"goquery.*?>(.*?)<\\/a><\\/td>.*?<td.*?>(.*?)<\\/td>");
	    Matcher m = p.matcher(html);
	    
	    while(m.find()){
	    	String  group0 = m.group(1);
	    	String  group1 = m.group(2);
	    	
	    	System.out.println(group0 + " " + group1);
	    	
	    	// The second cell's text is passed before the link text.
	    	WriteOrderLog.updateRecord(mDate, group1, group0);	    	
	    }
	    
	    return number;
	}
}

/** For getting html code from webpage end **/

WebViewClient wvClient = new WebViewClient(){
	// Any load error replaces the page with about:blank, so the WebView's own error page is not
	// left showing.
	@Override
	public void onReceivedError(android.webkit.WebView view, int errorCode, java.lang.String description, java.lang.String failingUrl) {
		web.loadUrl("about:blank");
	}
	
	@Override
	public void onLoadResource(WebView view, String url) {
	}
	
	// Runs after every page load and shows the URL in edTrainMapUrl. The start URL gets its form
	// prefilled. Later pages either have booking codes scraped (type "2" on cfind.jsp) or, for
	// other TRA pages, are restyled and the verification prompt is opened.
	@Override
	public void onPageFinished(WebView view, final String url) {
		super.onPageFinished(view, url);

		EditText editText = (EditText)findViewById(R.id.edTrainMapUrl);             
		editText.setText(url);
		
		if(url.equals(mOrderURL) == false){
			if(mURLType.equals("2")){
				if((url.contains("cfind.jsp")))
				{
					// The script's result is unused; the bridge call records the rows as a side
					// effect.
					view.loadUrl("javascript:var number=ExtractBookingNo.extractBookingNo(document.getElementsByTagName('html')[0].innerHTML);");
				}
			}
			else if(mTrailType.equals("TRA")){								
				// Anchors are removed with i=i-1 because getElementsByTagName returns a live list
				// that shrinks on each removal. The final call blocks in HtmlViewer.showHTML until
				// the user confirms, and its result is alerted and written into randInput.
				view.loadUrl("javascript:document.body.style.backgroundImage='none';"
						+ "var div=document.getElementsByTagName('div')[0];div.parentNode.removeChild(div);"				   
						
						+"var a=document.getElementsByTagName('a');for (var i=0;i<a.length;++i) {a[i].style.visibility = 'hidden';a[i].parentNode.removeChild(a[i]);i=i-1;}"
				   		
						+"a=document.getElementsByTagName('font');for (var i=0;i<a.length;++i) {a[i].style.color = '#55aabb';}"
						
						+"a=document.getElementsByTagName('div');for (var i=0;i<a.length;++i) {a[i].setAttribute('align', 'left');}"
						
						+"a=document.getElementsByTagName('table');for (var i=0;i<a.length;++i) {a[i].style.border='0';a[i].style.cellpadding='0';a[i].style.cellspacing='0';}"
						
						+ "var h3=document.getElementsByTagName('h3')[0];h3.textContent='" + chooseLangText(mLanguage, "請輸入圖形中的數字", "Input Number") + "';h3.style.color='#55aabb';"
						
						+ "h3=document.getElementsByTagName('label')[0];h3.textContent='';"
						
						+ "var sbutton=document.getElementById('sbutton');sbutton.style.color='#ffffff';sbutton.style.backgroundcolor='#55aabb';sbutton.value='" + chooseLangText(mLanguage, "送出驗證", "Send") + "';sbutton.focus();"
						+ "var sbutton2=document.getElementsByTagName('button')[0];sbutton2.textContent='" + chooseLangText(mLanguage, "重新產生驗證碼", "Re-Generate") + "';"						
						+ "var number=HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>','','','','');alert(number);var x4=document.getElementById('randInput').value = number;");
			}		
		}
		else{
			// A Java exception while building these scripts, such as from a null mDate, is
			// swallowed, and the page just stays unfilled.
			try{
				if(bCancelOrder){
					
				}
					
				else if(mTrailType.equals("TRA")){
					if(mTrainTicketInfo != null)
					{
						// Station names from the intent become the page's station keys. No match
						// yields "", which is written as an empty value.
						String orginalFromstation = getValue(mTrainTicketInfo.stationList, mFromStation);
						String orginalTostation = getValue(mTrainTicketInfo.stationList, mToStation);
						// Hyphens become slashes, e.g. 1-2-3 becomes 1/2/3, before the value is
						// written into the date fields.
						String date = mDate.replaceAll("-", "/");
						
						// Booking-code lookup fills stations, ID and date, checks option2 and
						// unchecks option1, then calls the page's showDiv('TRN_INFO').
						if(mURLType.equals("2")){
						    view.loadUrl("javascript:var x2=document.getElementById('startStation').value = '" 
						    + orginalFromstation + "';var x3=document.getElementById('endStation').value = '" + orginalTostation
						    + "';var x5=document.getElementById('pid').value = '"
						    + mPersonalId + "';var x7=document.getElementById('calendar1').value = '"
						    + date + "';var x8=document.getElementById('option1').checked = false;var x9=document.getElementById('option2').checked = true;showDiv('TRN_INFO');");
						}
						else if((mURLType != null && mURLType.isEmpty() == false)){
							// A non-empty type other than "2" is the order form. A seat check
							// fills only stations and date, while ordering also fills the train
							// number and ID and then hides the whole page.
							if(mCheckSeatURL != null){
								view.loadUrl("javascript:var x2=document.getElementById('from_station').value = '" 
						    		    + orginalFromstation + "';var x3=document.getElementById('to_station').value = '" + orginalTostation
						    		    + "';var x4=document.getElementById('getin_date').value = '" + date + "';");
							}
							else{
							view.loadUrl("javascript:var x=document.getElementById('train_no').value = '" + mTrainNo + "';var x2=document.getElementById('from_station').value = '" 
					    		    + orginalFromstation + "';var x3=document.getElementById('to_station').value = '" + orginalTostation
					    		    + "';var x5=document.getElementById('person_id').value = '"
					    		    + mPersonalId + "';var x4=document.getElementById('getin_date').value = '" + date + "';"
					    		    + "document.getElementsByTagName('html')[0].style.visibility = 'hidden';"
					    		    );
							}							
						}
						else{
						    // An empty type fills a form whose ids differ: startStation,
						    // endStation, pid, rideDate1 and trainNoList1.
						    view.loadUrl("javascript:var x2=document.getElementById('startStation').value = '" 
						    + orginalFromstation + "';var x3=document.getElementById('endStation').value = '" + orginalTostation
						    + "';var x5=document.getElementById('pid').value = '"
						    + mPersonalId + "';var x4=document.getElementById('rideDate1').value = '"
						    + date + "';var x6=document.getElementById('trainNoList1').value = '" + mTrainNo + "';");
						}
					}	
				}
				else{
					// Non-TRA forms are filled only for "Zh_tw". Station names are used as given,
					// without a getValue lookup.
					if(mLanguage.equals("Zh_tw")){
						if(mURLType.equals("2")){
							
							// The personal ID is written to both the PNR-view ID field and the
							// plain rocId field.
							view.loadUrl("javascript:var x=document.getElementsByName('SelectPNRView:toTrainIDInputField')[0].value = '" + mTrainNo + "';"
						    		+ "var x2=document.getElementsByName('SelectPNRView:selectStartStation')[0].value = '" + mFromStation + "';"
						    		+ "var x3=document.getElementsByName('SelectPNRView:selectDestinationStation')[0].value = '" + mToStation + "';"
						    		+ "var x4=document.getElementsByName('SelectPNRView:toTimeInputField')[0].value = '" + mDate.replaceAll("-", "/") + "';"
						    		
						    		+ "var x5=document.getElementsByName('SelectPNRView:idPnrInputRadio:rocPnrId')[0].value = '" + mPersonalId + "';"
						    		+ "var x6=document.getElementsByName('idInputRadio:rocId')[0].value = '" + mPersonalId + "';");
						}
						else{
							   // Ordering checks bookingMethod2 and unchecks bookingMethod1.
							   view.loadUrl("javascript:var x=document.getElementsByName('toTrainIDInputField')[0].value = '" + mTrainNo + "';"
							    		+ "var x2=document.getElementsByName('selectStartStation')[0].value = '" + mFromStation + "';"
							    		+ "var x3=document.getElementsByName('selectDestinationStation')[0].value = '" + mToStation + "';"
							    		+ "var x4=document.getElementsByName('toTimeInputField')[0].value = '" + mDate.replaceAll("-", "/") + "';"
							    		+ "var x5=document.getElementById('bookingMethod2').checked = true;var x6=document.getElementById('bookingMethod1').checked = false;");
						}
					}
				}
			}
			catch(Exception exe){
				
			}
		}
	}
};	
	
}
