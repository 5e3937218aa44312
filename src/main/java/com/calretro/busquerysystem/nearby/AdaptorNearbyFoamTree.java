/*
 * Provides a single list row holding a WebView that renders the given HTML, using the app's asset
 * folder as its base. getView enables JavaScript and exposes a FoamTreeType object under the name
 * "FoamTreeType". The page's script can then call back into NearbyActivity, using the location and
 * language passed to this constructor.
 */
package com.calretro.busquerysystem.nearby;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.BaseAdapter;

import com.calretro.busquerysystemtch.R;

public class AdaptorNearbyFoamTree extends BaseAdapter{
		
		Activity activity;
		Context mContext;
		public String html;
		public String mLanguage;
		double mLat, mLog;
		public static int countThreshold = 400;
		
		NearbyActivity mNearbyActivity;
		
		public AdaptorNearbyFoamTree(Context context, Activity activity, NearbyActivity nearbyActivity, String htmlSrc, String language, double lat, double log){
			mContext = context;
			this.activity = activity;
			this.mNearbyActivity = nearbyActivity;
			html = htmlSrc;
			mLanguage = language;
			mLat = lat;
			mLog = log;
		}
		

		@Override
		public int getCount() {
			// There is always exactly one row, and getItem returns the HTML whatever the position.
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return html;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		private class ViewHolder{
			WebView wv;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = activity.getLayoutInflater();
			ViewHolder holder;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.adaptor_nearby_foamtree, null);
				
				holder = new ViewHolder();
				holder.wv = (WebView)convertView.findViewById(R.id.wvFoamTree);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// These settings are applied on every getView call, recycled views included, so each
			// call registers a new FoamTreeType under the same name.
			holder.wv.setWebChromeClient(new WebChromeClient());
			holder.wv.getSettings().setJavaScriptEnabled(true);
			holder.wv.addJavascriptInterface(new FoamTreeType(mContext, activity, mNearbyActivity, mLat, mLog, mLanguage), 
					"FoamTreeType");
			holder.wv.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
			
			return convertView;
		}

	}
