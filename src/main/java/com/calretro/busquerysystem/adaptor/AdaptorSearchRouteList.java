/*
 * Fills one list with search results that mix bus routes, stops, points of interest, MRT lines and
 * routes with no service today. The constructor copies the given routes and then appends
 * placeholder RouteInfo rows for no-service route names and for stop names. getView reads each
 * row's routeId, either one of the marker values "STOPID", "MRTLINE", "POI", "POIDESC" and
 * "NOSERVICE" or a real route id, to pick colors, text and the city label. Favorite state is held
 * in the favoriteStop map. A removal updates both the map and the FavoriteStop store at once. An
 * addition goes through a folder dialog, and that dialog's dismiss listener rereads the store and
 * repaints the icon of the button last clicked.
 */
package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.CityGroups;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.FontFace;
import com.calretro.busquerysystem.SelectFavoriteStopFolder;
import com.calretro.busquerysystem.ShowDetailInfo;
import com.calretro.busquerysystem.ToastCompat;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.recentinfo.FavoriteStop;
import com.calretro.busquerysystem.recentinfo.RecentFontSize;
import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;


public class AdaptorSearchRouteList extends BaseAdapter   {
	
	/**
	 * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	private class ViewHolder {
		LinearLayout mAdaptor;
		TextView mRouteName;
		TextView mDestination;
		TextView mCityName;
		ImageButton mImgBtnFavorite;
		
	}
	/**
	 * Set in the constructor and again only by setFontSize, so rows keep using this index until
	 * setFontSize is called.
	 */
	int mRecentFontIndex = 0;
	Context mContext;
	String mLanguage;
   	/**
   	 * Row order is the caller's routes first, then the no-service markers, then the stop markers
   	 * in sorted order.
   	 */
   	public  ArrayList<RouteInfo> routeNameList;
   	/**
   	 * Favorites keyed as "ROUTENAME:" plus the routeId. The dismiss listener replaces this map
   	 * from FavoriteStop after the folder dialog closes.
   	 */
   	HashMap<String, String>favoriteStop;
   	Activity activity;
   	
   	/**
   	 * The caller's routes are copied into a new list, so later changes to that list do not change
   	 * the rows. stopNameList and noServiceRouteName must be non-null, because size() is called on
   	 * both.
   	 */
   	public AdaptorSearchRouteList(Context context, Activity activity, ArrayList<RouteInfo> routeNameListIn, HashSet<String> stopNameList,  HashSet<String> noServiceRouteName, String language){ 		// 建構式, context為Activity的context, 在此之後可以直接叫用context來讀取Resource
   		mRecentFontIndex = RecentFontSize.getFontIndex();	
   		this.mLanguage = language;
   	   	this.activity = activity;
   		this.mContext = context;		
        favoriteStop = FavoriteStop.readFavoriteStop();
        routeNameList = new ArrayList<RouteInfo>();
        routeNameList.addAll(routeNameListIn);
        if(noServiceRouteName.size()>0) {
        	Iterator<String>ier = noServiceRouteName.iterator();
        	while(ier.hasNext()) {
        		String str = ier.next();
        		// "NOSERVICE" goes in the routeId slot as a marker, and the route name goes in
        		// name. getView branches on the marker.
        		RouteInfo ri = new RouteInfo("NOSERVICE", str, "", "", "", "", "", null, null);
        		routeNameList.add(ri);
        	}
        }
	   		
		// A HashSet has no order, so the names are copied into a list and sorted before rows are
		// added.
		if(stopNameList.size()>0) {
			ArrayList<String>aStopNameList = new ArrayList<String>();
			aStopNameList.addAll(stopNameList);			
			Collections.sort(aStopNameList, new Comparator<String>(){
				@Override
				public int compare(String arg0, String arg1) {
					// Compares lowercased copies. For example, "avenue" sorts before "Bank" even
					// though uppercase 'B' sorts before lowercase 'a' in a plain compare.
					return arg0.toLowerCase().compareTo(arg1.toLowerCase());  
				}
				
			});
			Iterator<String>ies = aStopNameList.iterator();
			while(ies.hasNext()) {
				String str = ies.next();
				// Marks the row as a stop. The stop text is kept in name and parsed later in
				// getView.
				RouteInfo ri = new RouteInfo("STOPID", str, "", "", "", "", "", null, null);
				routeNameList.add(ri);
			}
		}
		
   	}
   	
   	/**
   	 * Rereads the font index. Rows already on screen keep their old size until getView binds them
   	 * again.
   	 */
   	public void setFontSize() {
		mRecentFontIndex = RecentFontSize.getFontIndex();	
	}

	@Override
	public int getCount() {
		return routeNameList.size();
	}

	@Override
	public Object getItem(int position) {
		return routeNameList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewHolder holder = null;
		
		// Turns the index into a dimension resource id. getDimension resolves it to pixels for
		// both the route name and the destination text.
		int mFontSize = RecentFontSize.getFontSize(mRecentFontIndex);
		RecentFontSize.isExtraStyle(mRecentFontIndex);
		
		// Inflates a row only when there is no recycled view, and stores the new holder in the
		// view's tag for later reuse.
		if (convertView == null) {

			// Get the layout of the view
			convertView = inflater.inflate(R.layout.adaptor_routelist, null);
			holder = new ViewHolder();

			// 指定holder裡面的view

			holder.mAdaptor = (LinearLayout) convertView.findViewById(R.id.llAdaptorRouteList);			
			holder.mRouteName = (TextView) convertView.findViewById(R.id.tvAdaptorRouteListRouteName);
			holder.mDestination = (TextView) convertView.findViewById(R.id.tvAdaptorRouteListDestination);
			holder.mCityName = (TextView) convertView.findViewById(R.id.tvAdaptorRouteListCity);
			holder.mImgBtnFavorite = (ImageButton) convertView.findViewById(R.id.imgAdaptorRouteListFavorite);					
			FontFace.setFont(mLanguage, mContext, holder.mRouteName);
			FontFace.setFont(mLanguage, mContext, holder.mDestination);
			FontFace.setFont(mLanguage, mContext, holder.mCityName);
			
			        	
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// 指定holder裡面view的值
		final RouteInfo item = routeNameList.get(position);
		// Recycled rows may carry a hidden destination from a POIDESC row or a visible favorite
		// button, so both are reset before each bind.
		holder.mDestination.setVisibility(View.VISIBLE);
		holder.mImgBtnFavorite.setVisibility(View.GONE);
		
		// Routes with a color string get white text on that color. If parseColor throws, the
		// exception is swallowed and the row keeps whatever colors the recycled view already had.
		if(item.color != null) {
			try {
				holder.mAdaptor.setBackgroundColor(Color.parseColor(item.color));
				holder.mDestination.setTextColor(Color.WHITE);
				holder.mRouteName.setTextColor(Color.WHITE);			
				holder.mDestination.setBackgroundColor(Color.parseColor(item.color));
				holder.mRouteName.setBackgroundColor(Color.parseColor(item.color));			
			}
			catch(Exception ex) {
				
			}
		}
		else {
			holder.mAdaptor.setBackgroundColor(Color.WHITE);
			holder.mDestination.setTextColor(Color.BLACK);
			holder.mRouteName.setTextColor(Color.parseColor("#55aabb"));			
			holder.mDestination.setBackgroundColor(Color.WHITE);
			holder.mRouteName.setBackgroundColor(Color.WHITE);	
		}
		holder.mRouteName.setTypeface(holder.mRouteName.getTypeface(), Typeface.BOLD);  
	
		holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(mFontSize));
				
		// A non-empty extra string is prefixed with a space. A null or empty one becomes "", so it
		// adds nothing to the label.
		String extraRouteInfo = item.getExtraRouteInfo();
		
		if(extraRouteInfo!= null && !extraRouteInfo.isEmpty()) 
			extraRouteInfo = " " +extraRouteInfo;
		else
			extraRouteInfo = "";
		
		// For these cities the row is reset to white, and formatRouteColor styles the route name.
		// When it returns true, the text gains a leading space. For example, name "12" with extra
		// "X" becomes " 12 X ".
		if(DownloadEstimateTime.isLOSGroupCity(item.routeId) || DownloadEstimateTime.isSupportedGFTSCity(item.routeId) || item.routeId.startsWith("lon") || item.routeId.startsWith("bru") ||    DownloadEstimateTime.isCTAGroupCity(item.routeId)|| DownloadEstimateTime.isOCTGroupCity(item.routeId) || item.routeId.startsWith("bar") || Config.bShowRouteColor(item.routeId)) {
			holder.mAdaptor.setBackgroundColor(Color.WHITE);
			holder.mDestination.setTextColor(Color.BLACK);
			holder.mDestination.setBackgroundColor(Color.WHITE);
			holder.mRouteName.setTextColor(Color.parseColor("#55aabb"));	
			holder.mRouteName.setBackgroundColor(Color.WHITE);	
			
			//反白		
			String hasSpace = "";
			if(ShowDetailInfo.formatRouteColor(holder.mRouteName, item.routeId)) {
				hasSpace = " ";
			}
			
			holder.mRouteName.setText(hasSpace+item.name+extraRouteInfo+" ");
			
			
		}
		else {
			holder.mRouteName.setText(item.name +extraRouteInfo);
		}
		// The marker branches below run after the styling above, so their colors and text override
		// it.
		if(item.routeId.equals("STOPID")) {
			holder.mAdaptor.setBackgroundColor(Color.WHITE);
			holder.mDestination.setTextColor(Color.BLACK);
			holder.mDestination.setBackgroundColor(Color.WHITE);
			holder.mRouteName.setBackgroundColor(Color.WHITE);
			holder.mRouteName.setTextColor(Color.parseColor("#55aabb"));
			
			holder.mRouteName.setText(Translation.translation("站牌"));
			
			String showText = item.name; 
			
			// Drops everything from the first "@@" on, and drops any "MTA_". For example, "Main
			// St@@123" becomes "Main St".
			showText = showText.replaceAll("@@.*", "").replace("MTA_", "");
			
			// For these first-configured cities the name has the form "stop#locationId". For
			// example, "Main St # 45" shows as "Main St" followed by a grey " #45".
			if(Config.cityId != null && Config.cityId.size()>0 && (Config.cityId.get(0).equals("ire") ||Config.cityId.get(0).equals("wil") || DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) || DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) ||Config.cityId.get(0).equals("bar"))  ) {
				String temp[] = showText.split("#");
				if(temp.length == 2) {
					String stopName = temp[0].trim();
					String stopLocationId = temp[1].trim();
					
					if(Config.cityId.get(0).equals("bar")) {
							// For "bar" only the second dot-separated part is kept: "x.45" becomes
							// "45". The dot is escaped because split takes a regex.
							String temp2[] = stopLocationId.split("\\.");
							
							if(temp2.length>=2) stopLocationId = temp2[1]; 	
					}
					else if ( DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0))) {
						// Maps the location id through londonLaptIdStopId. An id with no entry is
						// shown unchanged.
						String locId2 = (String) ReadBusInfoDB.londonLaptIdStopId.get(stopLocationId);
						if(locId2 != null) stopLocationId = locId2;
					}
					showText =  stopName + "<font color=\"#777777\"> #"+stopLocationId +"</font>";					
				}
				holder.mDestination.setText(Html.fromHtml(showText));
			}
			else {
				holder.mDestination.setText(showText);
			}
				
			holder.mCityName.setText(""); 
		}
		else if(item.routeId.equals("MRTLINE")) {
			// MRT rows use the fixed teal scheme and show the item's destination field directly.
			try {
				holder.mAdaptor.setBackgroundColor(Color.parseColor("#55aabb"));
				holder.mDestination.setTextColor(Color.WHITE);
				holder.mDestination.setBackgroundColor(Color.parseColor("#55aabb"));
				holder.mRouteName.setBackgroundColor(Color.parseColor("#55aabb"));
				holder.mRouteName.setTextColor(Color.parseColor("#ffffff"));
				
				holder.mRouteName.setText(item.name);
				holder.mDestination.setText(item.destination);
					
				holder.mCityName.setText(""); 
			}
			catch(Exception ex) {
				
			}
		}
		else if(item.routeId.equals("POI")) {
			try {
				holder.mAdaptor.setBackgroundColor(Color.WHITE);
				holder.mDestination.setTextColor(Color.WHITE);
				holder.mDestination.setBackgroundColor(Color.RED);
				holder.mRouteName.setBackgroundColor(Color.WHITE);
				holder.mRouteName.setTextColor(Color.parseColor("#55aabb"));			
				
				holder.mRouteName.setText(Translation.translation(mLanguage, "景點", "Point of Interest"));
					
				// Keeps the text after the first '#', then the part before '!', then the part
				// before '@'. For example, "a#Tower!x@y" becomes "Tower".
				String showText = item.name;				
				String temp2[] = showText.split("#");
				if(temp2.length >1) showText = temp2[1];
				temp2 = showText.split("!");
				if(temp2.length>1) showText = temp2[0];	
				temp2 = showText.split("@");
				if(temp2.length>1) showText = temp2[0];	
				
				holder.mDestination.setText(" "+showText+" ");
									
				holder.mCityName.setText(""); 
			}
			catch(Exception ex) {
				
			}
		}
		else if(item.routeId.equals("POIDESC")) {
			try {
				holder.mAdaptor.setBackgroundColor(Color.WHITE);
				holder.mDestination.setTextColor(Color.WHITE);
				holder.mDestination.setBackgroundColor(Color.RED);
				// Hides the destination and puts the whole description in the route name on red.
				// The reset at the top of getView restores the destination for other rows.
				holder.mDestination.setVisibility(View.GONE);
				holder.mRouteName.setBackgroundColor(Color.RED);
				holder.mRouteName.setTextColor(Color.WHITE);
				String showText = item.name;				
				String temp2[] = showText.split("#");
				if(temp2.length >1) showText = temp2[1];
				
				temp2 = showText.split("@");
				if(temp2.length>1) showText = temp2[0];	
				
				showText = " "+showText+" ";
				showText = Translation.translation(mLanguage, "公車路線經過:", "Routes pass location:") +showText;
				holder.mRouteName.setText(showText);
									
				holder.mCityName.setText(""); 
			}
			catch(Exception ex) {
				
			}
		}
		else if(item.routeId.equals("NOSERVICE")) {
			
			// With no long name, the text is set to "" so a recycled row's old text is not left
			// showing.
			String longName = ReadBusInfoDB.getNoServiceRouteNameLongName(item.name);		
			if(longName != null)
				holder.mDestination.setText(longName);
			else
				holder.mDestination.setText("");
			holder.mCityName.setText("");
			
			String noService = Translation.translation(mLanguage, "今日不提供服務", "No service on today!");
			
			// Uses HTML so the route name shows in teal and the no-service notice in red within
			// one TextView.
			holder.mRouteName.setText(Html.fromHtml("<font color=\"#55aabb\">"+item.name+"</font>  <font color=\"#ff0000\">"+noService+"</font>"));
							
		}
		else {
			
			// Only ordinary routes show the favorite button. Its tag holds this row's item, so the
			// click reads the route bound last, even after the view is recycled.
			holder.mImgBtnFavorite.setVisibility(View.VISIBLE);
			holder.mImgBtnFavorite.setTag(item);
			holder.mImgBtnFavorite.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saved for the dismiss listener, which has no other way to know which button
					// opened the dialog.
					mClickedFavoriteRouteView = v;
					try {
						RouteInfo routeInfo = (RouteInfo)v.getTag();
						if(routeInfo != null) {
							
							ImageButton img = (ImageButton)v;
							String key = "ROUTENAME:"+routeInfo.routeId;
							// An existing favorite is removed from both the local map and the
							// store at once. Otherwise the folder dialog opens, and the icon
							// changes only in the dismiss listener.
							if(favoriteStop.keySet().contains(key)==true)
							{
								favoriteStop.remove(key);
								FavoriteStop.remove(key);
								Drawable d2 = activity.getResources().getDrawable(R.drawable.favoriteemptygray48);	
								img.setImageDrawable (d2);
								ToastCompat.makeText(mContext, Translation.translation(mLanguage, "移除常用路線", "Remove favorite route"), Toast.LENGTH_SHORT).show();
							}
							else {
								SelectFavoriteStopFolder sfs = new SelectFavoriteStopFolder();
								sfs.showFavoriteStopFolder(activity, mContext, mLanguage, key, routeInfo.name, onAddFavoriteRouteDismissListener);													
						
							}										
						
						}
					} catch (Exception e) {
						
					}
					
				}
				
			});
			
			// The icon reflects the favoriteStop map as it stands when the row is bound.
			String key = "ROUTENAME:"+item.routeId;
			if(favoriteStop.keySet().contains(key)==true)
			{
				Drawable d2 = activity.getResources().getDrawable(R.drawable.favorite48);	
				holder.mImgBtnFavorite.setImageDrawable (d2);		
			}
			else
			{
				Drawable d2 = activity.getResources().getDrawable(R.drawable.favoriteemptygray48);	
				holder.mImgBtnFavorite.setImageDrawable (d2);	
			}
			
			// A stored longName takes priority. Otherwise the destination comes from
			// ShowDetailInfo.
			if(item.longName != null) {
				holder.mDestination.setText(item.longName);
			}
			else {
				holder.mDestination.setText(ShowDetailInfo.getRouteDestination(item.routeId));
			}
			holder.mCityName.setText("");
			// The city label depends on the first configured city id first, and only then on the
			// route id prefix.
			if(Config.cityId != null && Config.cityId.size()>0 && Config.cityId.get(0).equals("hkb")) {
				RouteInfo ri = ReadBusInfoDB.getRouteInfo(item.routeId);				
				holder.mCityName.setText(ri.getCompanyName()); 
			}
			
			else if(Config.cityId != null && Config.cityId.size()>0 && Config.cityId.get(0).equals("bru")) {
				try {
					RouteInfo ri = ReadBusInfoDB.getRouteInfo(item.routeId);	
					holder.mCityName.setTextColor(Color.parseColor("#000000"));
					holder.mCityName.setBackgroundColor(Color.parseColor("#ffffff"));
					// Shows only the part before '#'. Any exception is swallowed, leaving the ""
					// set above.
					String companyNameInfo[] = ri.getCompanyName().split("#");
					holder.mCityName.setText(companyNameInfo[0]);
				}
				catch(Exception ex) {
					
				}								
			}
			else if(Config.cityId != null && Config.cityId.size()>0 && (DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("syd"))) {
				RouteInfo ri = ReadBusInfoDB.getRouteInfo(item.routeId);	
				holder.mCityName.setTextColor(Color.parseColor("#000000"));
				holder.mCityName.setBackgroundColor(Color.parseColor("#ffffff"));
				// "Name#RRGGBB" shows white text on that color, with "ffffff" swapped for 55aabb.
				// For example, "Metro#FF0000" shows "Metro" on red. Any other form shows the full
				// string in black on white.
				String companyNameInfo[] = ri.getCompanyName().split("#");
				if(companyNameInfo.length == 2 ) {
					holder.mCityName.setTextColor(Color.parseColor("#ffffff"));
					String backGround = companyNameInfo[1];
					if(backGround.toLowerCase().equals("ffffff")) backGround = "55aabb";
					holder.mCityName.setBackgroundColor(Color.parseColor("#"+backGround));
					holder.mCityName.setText(companyNameInfo[0]);
				}					
				else {
					holder.mCityName.setText(ri.getCompanyName()); 
				}
			}
			
			else if(item.routeId.startsWith("ire")) {
				// Drops the three-letter prefix and keeps the part before '@'. For example,
				// "ireDublin@5" gives "Dublin".
				String cityText = item.routeId.substring(3).split("@")[0];
				
				holder.mCityName.setText(cityText); 
			}
			else if(item.routeId.startsWith("wil")) {
				// Passes characters 4 and 5 of the route id. A null result leaves the "" set
				// earlier.
				String cityText = GetWillingtonBusData.getBusTypeDesc(item.routeId.substring(4,6) );
				
				if(cityText != null) {
					holder.mCityName.setText(cityText); 					
				}
			}	
			else if( (item.routeId.length()>3) && (!(item.routeId.startsWith("ttc") || item.routeId.startsWith("smr")  ||item.routeId.startsWith("lon") || item.routeId.startsWith("lot") || item.routeId.startsWith("ptl") || item.routeId.startsWith("sin") || CityGroups.isNYCGroupCity(item.routeId) || DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId) || item.routeId.startsWith("bar"))) ) {
				String cityId = item.routeId.substring(0,3); 
				int index = Config.cityId.indexOf(cityId);
				if(index>=0) { 
					if(mLanguage.equals("En")) { 
						holder.mCityName.setText(cityId); 
					}
					else {
						// Config.cityName is read at the index found in Config.cityId, so the two
						// lists are used as parallel lists.
						holder.mCityName.setText( Config.cityName.get(index));
					}
				}
				else {
					holder.mCityName.setText("");
				} 
			} 
		}
		
		// Applied after all branches, so every row kind gets the current font size for its
		// destination.
		holder.mDestination.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(mFontSize));
		return convertView;
	}
	
	/**
	 * Shared by the click handler and the dismiss listener. Only the most recently clicked button
	 * is repainted.
	 */
	View mClickedFavoriteRouteView;
	/**
	 * Rereads the whole favorites store, because the folder dialog may have saved the route. The
	 * clicked button's icon is then set from the result.
	 */
	OnDismissListener onAddFavoriteRouteDismissListener = new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				try {
					
					favoriteStop = FavoriteStop.readFavoriteStop();
					
					View v = mClickedFavoriteRouteView;
					RouteInfo routeInfo = (RouteInfo)v.getTag();
					String key = "ROUTENAME:"+routeInfo.routeId;		
				
					Drawable d2;
					if(favoriteStop.keySet().contains(key) == true)					
						d2 = activity.getResources().getDrawable(R.drawable.favorite48);
					else
						d2 = activity.getResources().getDrawable(R.drawable.favoriteemptygray48);
				
					ImageButton img = (ImageButton)v;
					img.setImageDrawable (d2);			
					
				} catch (Exception e) {
					
				}
				
			}
		};	
}
