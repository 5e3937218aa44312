/*
 * Android list adapter that turns a list of StopInfo arrival records into list rows. The
 * constructor reads the user's style and next-bus settings, then setData keeps only the records
 * for the requested direction. getView uses one of three layouts, chosen by mShowType, and caches
 * each row's widgets in a ViewHolder so recycled views are not looked up again. It then sets
 * texts, colours and visibility from the record's routeId prefix or special routeId value. In the
 * full layout, each row's expanded or collapsed state is kept in the record's nameEng field as "0"
 * or "2". Tapping the expand area flips that value and runs showExpandContent again.
 */
package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.CityGroups;
import com.calretro.busquerysystem.ArrivalTimeColor;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.FontFace;
import com.calretro.busquerysystem.ShowDetailInfo;
import com.calretro.busquerysystem.ShowStopWalkPath;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.recentinfo.RecentFontSize;
import com.calretro.busquerysystem.recentinfo.RecentShowNextBus;
import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;

public class AdaptorArrivalBus extends BaseAdapter {
	
	/**
	 * Text put in the expanded message area when a row has no platform text, or when its -98
	 * platform string has no second "@@" segment; it is public and non-final, so other code can
	 * replace it.
	 */
	public static String noService = "No Current Prediction";
	public static String noEnRoute = "No Current Prediction";
	
	/**
	 * Context used for resources, fonts and the walk-path call; mLat and mLog hold the user's
	 * position, which is passed with the stop's position when a stop name is tapped.
	 */
	Context mContext = null;
	double mLat;
	double mLog;
	String mLanguage;
	/**
	 * Picks the row layout: 3 uses the near-stop panel, 2 the favourite-stop panel, and any other
	 * value the full arrival layout; 0 also switches the full layout into its stop-name mode.
	 */
	int mShowType;
		
	/**
	 * Rebuilt by every setData call; getCount and getItem read it directly.
	 */
	public ArrayList<StopInfo> stopInfoList;
	Activity activity;
	/**
	 * Not used for display here; it is only forwarded to ShowStopWalkPath.processWalkPath when a
	 * stop name is tapped.
	 */
	boolean bShowingFavoriteStop;
	
	/**
	 * Read once in the constructor, so a change to the next-bus preference only shows in adapters
	 * created after it.
	 */
	boolean mShowNextBusFlag = false;
	/**
	 * Style index captured when the adapter is created; getView turns it into font size, bubble
	 * and extra-style flags on every call, so all rows share one style for the adapter's life.
	 */
	int mRecentFontIndex = RecentFontSize.getFontIndex();
	
	/**
	 * Stores the caller's context, position, language and layout type, then filters the incoming
	 * records through setData; direction is not kept, so a later setData call must pass it again.
	 */
	public AdaptorArrivalBus(Context context, Activity activity, double Lat, double Log, ArrayList<StopInfo> stopinfoIn, 
			String Language, int showtype, int direction, boolean bShowingFavoriteStop)
	{
		mShowNextBusFlag = RecentShowNextBus.bShowNextBus();
		
		this.mContext = context;
		this.activity = activity;
		this.mLat = Lat;
		this.mLog = Log;
		this.mLanguage = Language;
		this.mShowType = showtype;
		this.bShowingFavoriteStop = bShowingFavoriteStop;
		
		
		setData(stopinfoIn, direction);
	}
	
	/**
	 * Replaces the list with a new one and keeps each non-null record that matches direction: 0
	 * keeps all, 1 keeps goBack "0", 2 keeps goBack "1", and any other value keeps none. For
	 * example, with direction 1 and goBack values "0", "1", "0", two rows remain. setData itself
	 * does not call notifyDataSetChanged.
	 */
	public void setData(ArrayList<StopInfo> stopinfoIn, int direction)
	{
		stopInfoList = new ArrayList<StopInfo>();
		
		if (stopinfoIn!=null)
		{
			for (StopInfo si : stopinfoIn)
			{
				if (si!=null)
				{
					try {			
						// For "wil" routes, the duplicate check runs before the direction filter
						// and compares only against records already kept, so the first matching
						// record wins.
						if (si.routeId.startsWith("wil"))
						{					
							if (ShowDetailInfo.checkExistStopInfo(stopInfoList, si))
							{
								continue;
							}
						}
						
						if (direction==0)
						{
							stopInfoList.add(si);
						}
						else if (direction==1 && si.goBack.equals("0"))
						{
							stopInfoList.add(si);
						}
						else if (direction==2 && si.goBack.equals("1"))
						{
							stopInfoList.add(si);
						}
					} catch (Exception ex) {
						
					} 
				}
			}
		}
	}
	
	@Override
	public int getCount() {
		return stopInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return stopInfoList.get(position);
	}

	/**
	 * The id is only the position, so it changes whenever setData reorders or filters the list.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Converts dp to pixels by multiplying by the screen density and truncating; for example,
	 * density 2.75 and p 3 give 8.25, which becomes 8. If reading resources throws, the raw value
	 * p is returned unchanged.
	 */
	public int toPixel(int p)
	{
		int ret = p;
		try {
			float scale = mContext.getResources().getDisplayMetrics().density;
			ret =  (int) ((p) * scale);
		} catch (Exception ex) {
			
		}
		return ret;
	}	

	/**
	 * Builds or recycles one row. Style values are computed first, then the layout is inflated and
	 * its widgets cached only when convertView is null, and finally every visible property is set
	 * from the record at position. Recycled views are reused as-is, so the adapter relies on one
	 * mShowType for all of its rows.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = activity.getLayoutInflater();
			
			// Everything derived from mRecentFontIndex is final so the anonymous listeners and
			// later branches see the same style values.
			final int mFontSize = RecentFontSize.getFontSize(mRecentFontIndex);
			final boolean mExtraStyle = RecentFontSize.isExtraStyle(mRecentFontIndex);
			final boolean mIsBubbleType = RecentFontSize.isBubbleType(mRecentFontIndex);
			final int mCircleDigitFontSize = RecentFontSize.getCircleDigitFontSize(mRecentFontIndex);
			final String[] arrivalTimeText = RecentFontSize.getArrivalTimeText(mLanguage, mRecentFontIndex);
			final Integer[] triangleType = RecentFontSize.getTrianglePointerType(mRecentFontIndex);
					
		
			final ViewHolder holder;
			if (convertView==null)
			{
				// Near-stop panel: it has no stop name, stop line or expand widgets, so those
				// holder fields stay null for this layout.
				if (mShowType == 3)
				{
					convertView = inflater.inflate(R.layout.adaptor_nearstopanel, null);
					holder = new ViewHolder();
					
					holder.mRouteName = (TextView) convertView.findViewById(R.id.tvAdaptorMainNearStopRouteName);
					holder.mDestination = (TextView) convertView.findViewById(R.id.tvAdaptorMainNearStopDestination);
					holder.mArrivalTime = (TextView) convertView.findViewById(R.id.tvAdaptorMainNearStopArrivalTime);				
					
					FontFace.setFontAller(mLanguage, mContext, holder.mRouteName);
					FontFace.setFontAller(mLanguage, mContext, holder.mDestination);
					FontFace.setFontAller(mLanguage, mContext, holder.mArrivalTime);
				}
				else if (mShowType == 2)
				{
					convertView = inflater.inflate(R.layout.adaptor_favoritestopanel, null);
					holder = new ViewHolder();
					
					holder.mRouteName = (TextView) convertView.findViewById(R.id.tvAdaptorFavoriteStopRouteName);
					holder.mStopName = (TextView) convertView.findViewById(R.id.tvAdaptorFavoriteStopStopName);
					holder.mDestination = (TextView) convertView.findViewById(R.id.tvAdaptorFavoriteStopDestination);
					holder.mArrivalTime = (TextView) convertView.findViewById(R.id.tvAdaptorFavoriteStopArrivalTime);
				
					FontFace.setFontAller(mLanguage, mContext, holder.mStopName);
					FontFace.setFontAller(mLanguage, mContext, holder.mRouteName);
					FontFace.setFontAller(mLanguage, mContext, holder.mDestination);
					FontFace.setFontAller(mLanguage, mContext, holder.mArrivalTime);
				}
				else
				{
					convertView = inflater.inflate(R.layout.adaptor_arrivalbus, null);
					holder = new ViewHolder();
					
					holder.mRouteNameColorHead = (TextView) convertView.findViewById(R.id.tvAdaptorArrivalBusRouteNameColorHead);
					holder.mRouteNameHead = (TextView) convertView.findViewById(R.id.tvAdaptorArrivalBusRouteName);
					holder.mRouteName = (TextView) convertView.findViewById(R.id.tvAdaptorArrivalBusRouteNameDestinationName);
					holder.mStopName = (TextView) convertView.findViewById(R.id.tvAdaptorArrivalBusStopName);
					holder.mStopNameMiddle = (TextView) convertView.findViewById(R.id.tvAdaptorArrivalBusStopNameMiddle);
					holder.mArrivalTime = (TextView) convertView.findViewById(R.id.tvAdaptorArrivalBusArrivalTime);
					holder.mArrivalTimeImgTriangleSrc = (ImageView) convertView.findViewById(R.id.ivAdaptorArrivalBusArrivalTimeTriangleSrc);
					holder.mPlatform = (TextView) convertView.findViewById(R.id.tvAdaptorArrivalBusPlatform);
					holder.mLlStopName = (LinearLayout) convertView.findViewById(R.id.llAdaptorArrivalBusStopName);
					holder.mLlExpand = (RelativeLayout) convertView.findViewById(R.id.llAdaptorArrivalBusExpand);
					holder.mLlNextBusInfo = (LinearLayout) convertView.findViewById(R.id.llAdaptorArrivalBusNextBusInfo);
					holder.mTvNextBusInfo1 = (TextView) convertView.findViewById(R.id.tvAdaptorArrivalBusNextBusInfo1);
					holder.mTvNextBusInfo2 = (TextView) convertView.findViewById(R.id.tvAdaptorArrivalBusNextBusInfo2);
					holder.mAdditionalMsg = (TextView) convertView.findViewById(R.id.tvAdaptorArrivalBusAdditionalMsg);
					holder.mIvExpand = (ImageView) convertView.findViewById(R.id.ivAdaptorArrivalBusExpand);
					holder.mArrivalTimeImgLine = (ImageView) convertView.findViewById(R.id.ivAdaptorArrivalArrivalTimeVerticalLine);
					holder.mArrivalTimeTvLine = (RelativeLayout) convertView.findViewById(R.id.tvAdaptorArrivalArrivalTimeVerticalLine);
					holder.mArrivalTimeTvLineMain = (TextView) convertView.findViewById(R.id.tvAdaptorArrivalArrivalTimeVerticalLineMain);
					holder.mArrivalTimeTvLineSub = (TextView) convertView.findViewById(R.id.tvAdaptorArrivalArrivalTimeVerticalLineSub);
					
					FontFace.setFont(mLanguage, mContext, holder.mRouteNameColorHead);
					FontFace.setFont(mLanguage, mContext, holder.mRouteName);
					FontFace.setFont(mLanguage, mContext, holder.mRouteNameHead);
					FontFace.setFont(mLanguage, mContext, holder.mStopName);
					FontFace.setFont(mLanguage, mContext, holder.mStopNameMiddle);
					FontFace.setFont(mLanguage, mContext, holder.mArrivalTime);
					FontFace.setFont(mLanguage, mContext, holder.mAdditionalMsg);
					FontFace.setFont(mLanguage, mContext, holder.mPlatform);
					
					
					// The listener is attached once per inflated view but reads its StopInfo from
					// the view tag, which every bind resets further down, so a recycled row opens
					// the walk path for the record it currently shows.
					holder.mStopName.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							StopInfo stopInfo = (StopInfo)v.getTag();
							
							ShowStopWalkPath st = new ShowStopWalkPath();
							st.processWalkPath(mContext, activity, stopInfo.name(), mLat, mLog,
									stopInfo.lat(), stopInfo.log(), mLanguage, bShowingFavoriteStop);
						}
					});
				}
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
		
		// Guards against a stale position after the list has shrunk; the view is then returned
		// without being rebound.
		if (position < stopInfoList.size())
		{
			StopInfo item = stopInfoList.get(position);
			holder.item = item;
			
			// Full arrival layout; the branch further below handles the two compact panels.
			if (mShowType != 2 && mShowType != 3) {
			
				// Applies the style flags to the arrival-time widgets; any exception here is
				// ignored and binding continues.
				try {				
					// Extra style shows the arrival time in the vertical-line container (main text
					// only) and hides the plain arrival text and bubble pointer.
					if (mExtraStyle) {
						holder.mArrivalTimeTvLine.setVisibility(View.VISIBLE);
						holder.mArrivalTimeTvLineSub.setVisibility(View.GONE);
						holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
									
						holder.mArrivalTime.setVisibility(View.GONE);
						holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
		
						holder.mArrivalTimeImgLine.setImageDrawable(activity.getResources().getDrawable(R.drawable.linklineverticallong));
						holder.mArrivalTimeImgLine.setVisibility(View.INVISIBLE);
					}
					
					// Plain style with no bubble: the pointer is hidden and the arrival text gets
					// 3 dp on the left and 6 dp on the right, converted through toPixel.
					if (!mIsBubbleType && !mExtraStyle)
					{
						holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
		
						RelativeLayout.LayoutParams llLayoutParamsArrivalTime = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			            llLayoutParamsArrivalTime.setMargins(toPixel(3), 0, toPixel(6), 0);
			            holder.mArrivalTime.setLayoutParams(llLayoutParamsArrivalTime);
					}
					
					// On API level 21 or lower, the bubble pointer is forced to 24 by 24 raw
					// pixels rather than dp.
					if (mIsBubbleType && Build.VERSION.SDK_INT <= 21)
					{
						holder.mArrivalTimeImgTriangleSrc.getLayoutParams().height = 24;
						holder.mArrivalTimeImgTriangleSrc.getLayoutParams().width = 24;
					}
				} catch (Exception ex) {
					
				}
				
				// Resets the fields that the branches below may change, because a recycled row
				// keeps whatever its previous record set.
				holder.mRouteName.setTextColor(android.graphics.Color.BLACK);
				holder.mAdditionalMsg.setVisibility(View.GONE);
				holder.mRouteNameColorHead.setVisibility(View.GONE);
				holder.mIvExpand.setVisibility(View.INVISIBLE);
		
				holder.mRouteName.setVisibility(View.VISIBLE);
				
				
				
				// The style index divided by three (integer division, so 7 gives 2) picks the
				// drawable set, and estimateTime picks the drawable within it; in plain style the
				// same drawable is used again further down.
				final Drawable backgroundDrawable = ArrivalTimeColor.getArrivalTimeBackgroundDrawable(activity, 
						item.estimateTime, RecentFontSize.getBackgroundDrawableNearestArrivalAndNearestStop(mRecentFontIndex/3));
				if (mExtraStyle) {
					holder.mArrivalTimeTvLine.setBackground(backgroundDrawable);
					holder.mArrivalTimeTvLine.setTag(holder);
				}
				
				// Stop-name mode covers layout type 0 and the special rows STOPNAME, ROUTENAME,
				// TRA and THSR. These rows reuse stopId as their label and goBack as their second
				// line.
				if (mShowType==0 || item.routeId.equals("STOPNAME") || item.routeId.equals("ROUTENAME")
						|| item.routeId.equals("TRA") || item.routeId.equals("THSR"))
				{	
					holder.mRouteNameHead.setVisibility(View.GONE);
		
					holder.mAdditionalMsg.setVisibility(View.GONE);
					holder.mIvExpand.setVisibility(View.INVISIBLE);
					
					holder.mLlStopName.setVisibility(View.VISIBLE);
					holder.mStopName.setVisibility(View.VISIBLE);
					holder.mStopNameMiddle.setVisibility(View.GONE);
					
					// STOPNAME row: stopId goes in the coloured header and goBack, which holds the
					// text of the routes, goes in the route line.
					if (item.routeId.equals("STOPNAME")) 
					{
						try {					
							holder.mRouteNameColorHead.setTypeface(holder.mRouteName.getTypeface(), Typeface.BOLD);
							holder.mRouteNameColorHead.setVisibility(View.VISIBLE);
							holder.mRouteNameColorHead.setBackgroundColor(Color.parseColor("#55aabb"));
							holder.mRouteNameColorHead.setTextColor(Color.parseColor("#ffffff"));
							holder.mRouteNameColorHead.setText(item.stopId);
							
							String routes = item.goBack;
							holder.mRouteName.setText(routes);
						} catch (Exception ex) {
							
						}					
					}
					else if (item.routeId.equals("ROUTENAME"))
					{
						// ROUTENAME row: stopId carries a route id that is looked up in the
						// database. The destination is the route's longName when it has one,
						// otherwise the helper's destination. If the lookup returns null, the row
						// keeps its reset texts.
						try {						
							String routeId = item.stopId;
							RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
							if (ri!=null)
							{
								String dest = "";	
								if (ri.longName!=null)
								{
									dest = ri.longName;
								}
								else
								{
									dest = ShowDetailInfo.getRouteDestination(ri.routeId);
								}
													
								if (Config.bShowRouteColor(ri.routeId))
								{
									holder.mRouteNameColorHead.setVisibility(View.VISIBLE);
									String css1 = "";
									// When formatRouteColor returns true, the header text gets a
									// leading space; otherwise it starts right at the route name.
									if (ShowDetailInfo.formatRouteColor(holder.mRouteNameColorHead, ri.routeId))
									{
										css1 = " ";
									}
									holder.mRouteNameColorHead.setTypeface(holder.mRouteNameColorHead.getTypeface(), Typeface.BOLD);				
									holder.mRouteNameColorHead.setText(css1+ri.name+" ");
									
									holder.mRouteName.setText(dest);
								}
								else
								{
									holder.mRouteName.setText(ri.name+" - "+dest);
								}					
							}
						} catch (Exception ex) {
							
						}					
					}
					else if (item.routeId.equals("TRA") || item.routeId.equals("THSR"))
					{
						try {
							holder.mRouteNameColorHead.setTypeface(holder.mRouteName.getTypeface(), Typeface.BOLD);
							holder.mRouteNameColorHead.setVisibility(View.VISIBLE);
							holder.mRouteNameColorHead.setBackgroundColor(Color.parseColor("#ffffff"));
							holder.mRouteNameColorHead.setTextColor(Color.parseColor("#55aabb"));
							holder.mRouteNameColorHead.setText(item.stopId);
							
							String type = item.goBack;
							holder.mRouteName.setText(type);
							if (type.isEmpty())
							{
								holder.mRouteName.setVisibility(View.GONE);
							}
						} catch (Exception ex) {
							
						}
					}
					else
					{
						if (Config.bShowRouteColor(item.routeId))
						{
							holder.mRouteNameColorHead.setVisibility(View.VISIBLE);
							
							String css1 = "";
							if (ShowDetailInfo.formatRouteColor(holder.mRouteNameColorHead, item.routeId))
							{
								css1 = " ";
							}
							holder.mRouteNameColorHead.setTypeface(holder.mRouteNameColorHead.getTypeface(), Typeface.BOLD);				
							holder.mRouteNameColorHead.setText(css1+item.routeName()+" ");
							
							holder.mRouteName.setText(ShowDetailInfo.getRouteDestinationFinal(item));
						}
						else
						{
							holder.mRouteName.setText(item.routeName()+" - "+ShowDetailInfo.getRouteDestinationFinal(item));
						}
					}  
					
				} 
				else
				{
					holder.mRouteNameHead.setVisibility(View.GONE);
					if (!item.routeId.startsWith("lon") && !item.routeId.startsWith("ptl"))
						holder.mIvExpand.setVisibility(View.VISIBLE);
					
					holder.mArrivalTime.setEms(4);
					
					holder.mLlStopName.setVisibility(View.GONE);
					holder.mStopName.setVisibility(View.GONE);
					holder.mStopNameMiddle.setVisibility(View.VISIBLE);
					
					holder.mRouteName.setTextColor(Color.parseColor("#55aabb"));
					holder.mRouteName.setTypeface(holder.mRouteName.getTypeface(), Typeface.BOLD);
					holder.mRouteName.setSingleLine(false);
					
					// Route colour comes first. Next, the listed city groups put the name in a
					// separate head view, padded on both sides when formatRouteColor returns true.
					// "lot" routes show only the name, and all others show name and destination on
					// one line.
					if (Config.bShowRouteColor(item.routeId))
					{
						holder.mRouteNameColorHead.setVisibility(View.VISIBLE);
						
						String css1 = "";
						if (ShowDetailInfo.formatRouteColor(holder.mRouteNameColorHead, item.routeId))
						{
							css1 = " ";
						}
						holder.mRouteNameColorHead.setTypeface(holder.mRouteNameColorHead.getTypeface(), Typeface.BOLD);				
						holder.mRouteNameColorHead.setText(css1+item.routeName()+" ");
						
						holder.mRouteName.setText(ShowDetailInfo.getRouteDestinationFinal(item));
					}
					else if (DownloadEstimateTime.isLOSGroupCity(item.routeId) || DownloadEstimateTime.isSupportedGFTSCity(item.routeId)
							|| item.routeId.startsWith("bru") || DownloadEstimateTime.isCTAGroupCity(item.routeId)
							|| DownloadEstimateTime.isOCTGroupCity(item.routeId) || item.routeId.startsWith("bar"))
					{
						holder.mRouteNameHead.setVisibility(View.VISIBLE);
						
						String css1 = "";
						if (ShowDetailInfo.formatRouteColor(holder.mRouteNameHead, item.routeId))
						{
							css1 = " ";
						}
						holder.mRouteNameHead.setTypeface(holder.mRouteNameHead.getTypeface(), Typeface.BOLD);				
						holder.mRouteNameHead.setText(css1+item.routeName()+css1+" ");
						
						holder.mRouteName.setText(ShowDetailInfo.getRouteDestinationFinal(item));
					}
					else if (item.routeId.startsWith("lot"))
					{
						holder.mRouteName.setText(item.routeName());
					}
					else
					{
						holder.mRouteName.setText(item.routeName()+" "+ShowDetailInfo.getRouteDestinationFinal(item));
					}
					
					// For these prefixes the stop line adds a location id. It is stopLocationId
					// with its first three characters dropped and "MTA_" removed, so "abcMTA_400"
					// becomes "400". The branches below then overwrite the plain text for some
					// prefixes.
					if (item.routeId.startsWith("rom") || item.routeId.startsWith("ptl") || item.routeId.startsWith("wil")
							|| item.routeId.startsWith("ire") || item.routeId.startsWith("sin") || DownloadEstimateTime.isCTAGroupCity(item.routeId)
							|| DownloadEstimateTime.isOCTGroupCity(item.routeId) || item.routeId.startsWith("bar"))
					{
						holder.mStopNameMiddle.setText(item.name()+" #"+item.stopLocationId.substring(3).replace("MTA_", ""));
						if (item.routeId.startsWith("rom") || item.routeId.startsWith("wil") || item.routeId.startsWith("ire"))
						{
							holder.mStopNameMiddle.setText(Html.fromHtml("<font color=\"#55aabb\">"+item.stopLocationId.substring(3).replace("MTA_", "")+"</font> <font color=\"#000000\">"+item.name()+"</font>"));
						}
						else if (item.routeId.startsWith("bar"))
						{
							// "bar" ids keep only the part after the first dot when there is one,
							// so "abc12.345" shows "#345"; an id with no dot is shown whole.
							String locationId = item.stopLocationId.substring(3);
							String[] temp = locationId.split("\\.");
							if (temp.length>=2)
							{
								locationId = temp[1];
							}
							holder.mStopNameMiddle.setText(Html.fromHtml(item.name()+"<br><font color=\"#666666\"> #"+locationId+"</font>"));						
						}
						else if (DownloadEstimateTime.isOCTGroupCity(item.routeId))
						{
							// For this group, the id is swapped for its entry in
							// londonLaptIdStopId when one exists, and the "#id" suffix is left out
							// when Config.bShowLocationId is false.
							String locationId = item.stopLocationId.substring(3);
							String locationId1 = (String) ReadBusInfoDB.londonLaptIdStopId.get(locationId);
							if (locationId1!=null)
							{
								locationId = locationId1;
							}
							locationId = "#"+locationId;
							if (!Config.bShowLocationId)
							{
								locationId = "";
							}
							
							holder.mStopNameMiddle.setText(Html.fromHtml(item.name()+"<br><font color=\"#666666\"> "+locationId+"</font>"));
						}
					}
					else
					{
						holder.mStopNameMiddle.setText(item.name().replace("MTA_", ""));
					}
					
					// Route mode uses fixed medium and small sizes, which are not tied to the
					// style index.
					holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
					holder.mStopNameMiddle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
		
					showExpandContent(holder, item);
				}        
				
				// The expand click listener reads the holder from this tag, so it must be set
				// before any tap; the click always comes after binding.
				holder.mLlExpand.setTag(holder);
				
				
				// The platform line starts hidden; it is shown only by the prefix check further
				// down.
				holder.mPlatform.setVisibility(View.GONE);
				holder.mStopName.setTextColor(0xffffffff);
				holder.mStopName.setText(item.name());	
				// The tag gives the stop-name click listener the current record.
				holder.mStopName.setTag(item);
		
				final Drawable d2 = activity.getResources().getDrawable(R.drawable.selectorbusdirection);
				holder.mStopName.setBackground(d2);
		
				// A colour fixed by the style wins; only when the style gives null is the colour
				// derived from estimateTime.
				Integer color = RecentFontSize.getArrivalTimeColorNearestArrivalAndNearestStop(mRecentFontIndex);
				if (color==null)
				{
					color = ArrivalTimeColor.getArrivalTimeBackgroundColor(item.estimateTime);
				}
				holder.mArrivalTime.setTextColor(color);
				if (mExtraStyle)
				{
					holder.mArrivalTimeTvLineMain.setTextColor(color);
					holder.mArrivalTimeTvLineSub.setTextColor(color);
				}
				else
				{
					holder.mArrivalTime.setBackground(backgroundDrawable);
				}
				
				// Bubble style: a null pointer drawable hides the pointer but keeps its space, and
				// in extra style the pointer stays hidden even when a drawable exists.
				if (mIsBubbleType)
				{
					Drawable d = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, 
							item.estimateTime, triangleType);
					if (d == null)
					{
						holder.mArrivalTimeImgTriangleSrc.setVisibility(View.INVISIBLE);
					} else {
						holder.mArrivalTimeImgTriangleSrc.setImageDrawable(d);
						if (!mExtraStyle)
						{
							holder.mArrivalTimeImgTriangleSrc.setVisibility(View.VISIBLE);
						}
					}
				}
				
				// Picks the arrival text, and the first matching case wins. "lot" shows a fixed
				// label. An estimateTime of -98 with a platform string shows the first five
				// characters before "@@", so "04:18:00@@Platform 2" shows "04:18". All other cases
				// format estimateTime, using downloadQueueId in place of routeId for some groups.
				if (item.routeId.startsWith("lot"))
				{
					if (mExtraStyle)
					{
						holder.mArrivalTimeTvLineMain.setText("TUBE");
					}
					else
					{
						holder.mArrivalTime.setText("TUBE");
					}					
				}
				else if (item.routeId.startsWith("sin") || CityGroups.isNYCGroupCity(item.routeId)
						|| item.routeId.startsWith("bru") || DownloadEstimateTime.isCTAGroupCity(item.routeId)
						|| DownloadEstimateTime.isOCTGroupCity(item.routeId) || item.routeId.startsWith("bar"))
				{
					if (item.estimateTime==-98 && item.platform!=null)
					{
						if (mExtraStyle)
						{
							holder.mArrivalTimeTvLineMain.setText((item.platform.split("@@")[0]).substring(0, 5));
						}
						else
						{
							holder.mArrivalTime.setText((item.platform.split("@@")[0]).substring(0, 5)); 	//show 04:18
						}						
					}
					else
					{
						if (mExtraStyle)
						{
							ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, item.estimateTime, DownloadEstimateTime.downloadQueueId(item), mCircleDigitFontSize, arrivalTimeText);
						}
						else
						{
							holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, DownloadEstimateTime.downloadQueueId(item)));
						}						
					}
				}
				else if (CityGroups.isLOSGroupCity(item.routeId))
				{
					if (mExtraStyle)
					{
						ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, item.estimateTime, item.routeId, mCircleDigitFontSize,
								arrivalTimeText);
					}
					else
					{
						holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, item.routeId));
					}		
				}
				else if ((item.routeId.startsWith("ire") && item.platform!=null && !item.platform.isEmpty()))
				{
					if (mExtraStyle)
					{
						holder.mArrivalTimeTvLineMain.setText(item.platform.split("@@")[1]);
					}
					else
					{
						holder.mArrivalTime.setText(item.platform.split("@@")[1]);
					}		
				}
				else if ((DownloadEstimateTime.isSupportedGFTSCity(item.routeId) || DownloadEstimateTime.isCTAGroupCity(item.routeId)
						|| DownloadEstimateTime.isOCTGroupCity(item.routeId)) 
						&& item.estimateTime==-98 && item.platform!=null)
				{	
					if (mExtraStyle)
					{
						holder.mArrivalTimeTvLineMain.setText((item.platform.split("@@")[0]).substring(0, 5));
					}
					else
					{
						holder.mArrivalTime.setText((item.platform.split("@@")[0]).substring(0, 5));	//show 04:18
					}		
				}
				else if (item.estimateTime==-98)
				{
					if (mExtraStyle)
					{
						holder.mArrivalTimeTvLineMain.setText(item.platform);
					}
					else
					{
						holder.mArrivalTime.setText(item.platform);
					}		
				}
				else
				{
					if (item.routeId.startsWith("ptl"))
					{
						if (mExtraStyle)
						{
							ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, item.estimateTime, DownloadEstimateTime.downloadQueueId(item), mCircleDigitFontSize,
									arrivalTimeText);
						}
						else
						{
							holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, DownloadEstimateTime.downloadQueueId(item)));
						}
					}
					else
					{
						if (mExtraStyle)
						{
							ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, item.estimateTime, item.routeId, mCircleDigitFontSize,
									arrivalTimeText);
						}
						else
						{
							holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, item.routeId));
						}	
					}
				}
				
				// When the first configured city is "hkb", the arrival time views are hidden in
				// both styles.
				if (Config.cityId!=null && Config.cityId.size()>0 && Config.cityId.get(0).equals("hkb"))
				{
					holder.mArrivalTime.setVisibility(View.GONE);
					holder.mArrivalTimeTvLine.setVisibility(View.GONE);
				}
		
				
				// The listed prefixes and groups never show the platform line. Any other record
				// shows it when the platform is non-empty, and the two checks below can hide it
				// again.
				if (item.routeId.startsWith("kee") || item.routeId.startsWith("htp") || item.routeId.startsWith("wil")|| item.routeId.startsWith("ire") || item.routeId.startsWith("tpe") || item.routeId.startsWith("ntp")
						|| item.routeId.startsWith("tao") || item.routeId.startsWith("tai") || item.routeId.startsWith("hua") || item.routeId.startsWith("yil")
						|| item.routeId.startsWith("nan") || item.routeId.startsWith("chc") || item.routeId.startsWith("cyc") || item.routeId.startsWith("cyi")
						|| item.routeId.startsWith("yun") || item.routeId.startsWith("mia") || item.routeId.startsWith("hsn") || item.routeId.startsWith("hsc")
						|| item.routeId.startsWith("pin") || item.routeId.startsWith("pen") || item.routeId.startsWith("tch") || item.routeId.startsWith("ksn")
						|| item.routeId.startsWith("tan") || item.routeId.startsWith("kin") || item.routeId.startsWith("int") || item.routeId.startsWith("lot")
						|| CityGroups.isNYCGroupCity(item.routeId) || item.routeId.startsWith("ptl") || item.routeId.startsWith("sin")|| item.routeId.startsWith("bru") || DownloadEstimateTime.isCTAGroupCity(item.routeId)
						|| DownloadEstimateTime.isOCTGroupCity(item.routeId) || item.routeId.startsWith("bar") || CityGroups.isLOSGroupCity(item.routeId))
				{
				
				}
				else if (item.platform!=null && !item.platform.isEmpty())
				{
					holder.mPlatform.setVisibility(View.VISIBLE);
					holder.mPlatform.setText(item.platform);
				}
				
				if (DownloadEstimateTime.isSupportedGFTSCity(item.routeId))
				{
					holder.mPlatform.setVisibility(View.GONE);
				}
				
				if (Config.cityId!=null && Config.cityId.size()>0 && Config.cityId.get(0).equals("hkb"))
				{
					holder.mPlatform.setVisibility(View.GONE);
				}
				
				// Layout type 0 takes its font sizes from the style index, except the STOPNAME
				// route line, which stays at the medium size.
				if (mShowType==0)
				{
					if (item.routeId.equals("STOPNAME"))
					{
						holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
					}
					else
					{
						holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(mFontSize));
					}
					
					holder.mRouteNameColorHead.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(mFontSize));
				}
				
				if ((item.routeId.startsWith("sin") || item.routeId.startsWith("ptl"))
						&& item.plateNum!=null && !item.plateNum.isEmpty())
				{
					int estimateTime = item.estimateTime;
				}
				
				// Special rows replace the arrival time with a translated label, set on both the
				// plain and the line text so either style shows it, and hide the stop pill and
				// platform.
				if (item.routeId.equals("TRA") || item.routeId.equals("THSR"))
				{
					holder.mPlatform.setVisibility(View.GONE);
					
					// a train that is running (sequenceNo 0) is labelled as a train, otherwise as a station
					String stopNameSign = Translation.translation(mLanguage, "車站", "Station");
					boolean b = item.sequenceNo==0;
					if (b)
					{
						stopNameSign = Translation.translation(mLanguage, "車班", "Train");
					}
					
					holder.mArrivalTime.setText(stopNameSign);
					holder.mArrivalTimeTvLineMain.setText(stopNameSign);
					
					holder.mLlStopName.setVisibility(View.GONE);
					holder.mRouteName.setSingleLine(false);
					holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
				}
				
				if (item.routeId.equals("STOPNAME"))
				{
					holder.mPlatform.setVisibility(View.GONE);
					holder.mLlStopName.setVisibility(View.GONE);
					
					String stopNameSign = Translation.translation(mLanguage, "站牌", "STOP");
					
					holder.mArrivalTime.setText(stopNameSign);
					holder.mArrivalTimeTvLineMain.setText(stopNameSign);
								
					holder.mRouteName.setSingleLine(false);			
				}
				if (item.routeId.equals("ROUTENAME"))
				{
					holder.mPlatform.setVisibility(View.GONE);
					
					holder.mLlStopName.setVisibility(View.GONE);
					
					String stopNameSign = Translation.translation(mLanguage, "路線", "ROUTE");
					
					holder.mArrivalTime.setText(stopNameSign);
					holder.mArrivalTimeTvLineMain.setText(stopNameSign);
								
					holder.mRouteName.setSingleLine(false);			
				}
															
				// Next-bus info is hidden by default. It is dropped when the global setting is "0"
				// or the user flag is off, except for "sin" routes and the LOS group, which keep
				// it either way.
				holder.mLlNextBusInfo.setVisibility(View.GONE);
				String[] temp0 = AdaptorBusStop.getNextBusInfo(item.plateNum);
				String nextPlateNumber = temp0[0];
				String nextBusInfo = temp0[1];
				if (Config.showNextBus.equals("0") || !mShowNextBusFlag)
				{
					if (!item.routeId.startsWith("sin") && !CityGroups.isLOSGroupCity(item.routeId))
					{
						nextBusInfo = null;
					}
				}
						
				if (nextBusInfo!=null && !nextBusInfo.isEmpty())
				{
					//nextBusInfo: bus@arrivaltime@@bus2@arrivaltime2
					String[] temp = nextBusInfo.split("@@");
					String nextBusInfo1 = "";
					String nextBusInfo2 = "";
					// Only the first two "@@" entries are used, and an entry with fewer than two
					// "@" parts leaves its line empty; so "A1@3@@B2@12@@C3@20" fills two lines and
					// ignores C3.
					for (int i1=0; i1<2; i1++)
					{
						if (i1<temp.length)
						{
							String[] temp2 = temp[i1].split("@");
							if (temp2.length>=2)
							{							
								if (i1==0)
								{
									nextBusInfo1 = AdaptorBusStop.formatNextBusString(mLanguage, temp2[0], temp2[1]);
								}
								else
								{
									nextBusInfo2 = AdaptorBusStop.formatNextBusString(mLanguage, temp2[0], temp2[1]);
								}
							}
						}
					}
					
					holder.mLlNextBusInfo.setVisibility(View.VISIBLE);
					holder.mTvNextBusInfo1.setText(Html.fromHtml(nextBusInfo1));
					holder.mTvNextBusInfo2.setText(Html.fromHtml(nextBusInfo2));
				}
			}
			else
			{
				// Compact panels: any exception leaves the row with whatever text had been set up
				// to that point.
				try {			
					if (item.routeId.startsWith("ptl"))
					{
						// For "ptl" routes, only the route name's first space-separated word is
						// shown.
						holder.mRouteName.setText(item.routeName().split(" ")[0]);
					}
					else
					{
						holder.mRouteName.setText(item.routeName());
					}
					
					//for favorite stop
					if (mShowType==2)
					{				
						holder.mStopName.setText(item.name().replace("MTA_", ""));
						
						// For these prefixes, the favourite stop name is preceded by the location
						// id, with its first three characters dropped, in yellow.
						if (item.routeId.startsWith("rom") || item.routeId.startsWith("ire")  || item.routeId.startsWith("wil") || item.routeId.startsWith("ptl"))
						{
							holder.mStopName.setText(Html.fromHtml("<font color=\"#ffff00\">"+item.stopLocationId.substring(3)+"</font> "+item.name()));
						}	
					}
					
					holder.mDestination.setText(ShowDetailInfo.getRouteDestinationFinal(item, false));
					
					// The default text shortens "min" to "m" and "sec" to "s". The overrides below
					// replace it, in order, for "lot", "ire" with platform, the -98 group case,
					// other -98 rows with a platform, and "ptl", and they are not shortened.
					String arrivalTime = ShowDetailInfo.convertEstimateTime(item.estimateTime, item.routeId).replace("min", "m").replace("sec", "s");
					if (item.routeId.startsWith("lot"))
					{
						arrivalTime = "TUBE";			
					}
					else if (item.routeId.startsWith("ire") && item.platform!=null && !item.platform.isEmpty())
					{
						arrivalTime = item.platform.split("@@")[1];
					}
					else if ((DownloadEstimateTime.isSupportedGFTSCity(item.routeId) || DownloadEstimateTime.isCTAGroupCity(item.routeId)
							|| DownloadEstimateTime.isOCTGroupCity(item.routeId)) 
							&& item.estimateTime==-98 && item.platform!=null)
					{
						arrivalTime = item.platform.split("@@")[0].substring(0, 5); //04:30
					}
					else if (item.estimateTime==-98 && item.platform!=null)
					{
						arrivalTime = item.platform;
					}
					else if (item.routeId.startsWith("ptl"))
					{
						arrivalTime = ShowDetailInfo.convertEstimateTime(item.estimateTime, DownloadEstimateTime.downloadQueueId(item));
					}
					holder.mArrivalTime.setText(arrivalTime);				
			
					if (Config.cityId!=null && Config.cityId.size()>0 && Config.cityId.get(0).equals("hkb"))
					{
						holder.mArrivalTime.setVisibility(View.GONE);
					}
				} catch (Exception ex) {
					
				}
			}
		}

		return convertView;
	}	
	
	/**
	 * Sets the extra message and expand icon from the record. For "bru", "rom" and "sin" there is
	 * no toggle, and the platform text is shown as HTML whenever it is non-empty. Other routes
	 * follow nameEng: "0" collapses and "2" expands. With any other value, neither branch runs and
	 * the views keep their previous state.
	 */
	public void showExpandContent(final ViewHolder holder, final StopInfo item)
	{
		if (item.routeId.startsWith("bru") || item.routeId.startsWith("rom") || item.routeId.startsWith("sin"))
		{
			holder.mIvExpand.setVisibility(View.GONE);
			if (item.platform!=null && !item.platform.isEmpty())
			{
				holder.mAdditionalMsg.setVisibility(View.VISIBLE);
				holder.mAdditionalMsg.setText(Html.fromHtml(item.platform));
			}
			else
			{
				holder.mAdditionalMsg.setVisibility(View.GONE);
			}						
		}
		else
		{
			{
				// Setting the listener on every bind replaces the previous one. The listener takes
				// holder and item from the tag, not from this call's parameters, so it acts on the
				// record bound at the time of the tap.
				holder.mLlExpand.setOnClickListener(new View.OnClickListener() {						
					@Override
					public void onClick(View v) {
						// toggle between collapsed ("0") and expanded ("2")
						ViewHolder holder = (ViewHolder)v.getTag();
						StopInfo item = holder.item;
						// Toggling writes into the shared StopInfo, so the expanded state follows
						// the record, not the row view, and survives recycling.
						if (item.nameEng!=null && item.nameEng.equals("0"))
						{
							item.nameEng = "2";
							showExpandContent(holder, item);
						}
						else if (item.nameEng!=null && item.nameEng.equals("2"))
						{
							item.nameEng = "0";
							showExpandContent(holder, item);
						}
					}
				});
				
				if (item.nameEng!=null && item.nameEng.equals("0"))
				{
					holder.mAdditionalMsg.setVisibility(View.GONE);
					Drawable d2 = activity.getResources().getDrawable(R.drawable.expand);
					holder.mIvExpand.setBackground(d2);		
				}
				else  if (item.nameEng!=null && item.nameEng.equals("2"))
				{
					holder.mAdditionalMsg.setVisibility(View.VISIBLE);
					if ((item.platform!=null && !item.platform.isEmpty()))
					{
						// "wil" and "ire" show only the first "@@" segment, the same string whose
						// second segment gives their arrival text.
						if (item.routeId.startsWith("wil") || item.routeId.startsWith("ire"))
						{
							holder.mAdditionalMsg.setText(Html.fromHtml(item.platform.split("@@")[0]));
						}
						else if ((DownloadEstimateTime.isSupportedGFTSCity(item.routeId) || DownloadEstimateTime.isCTAGroupCity(item.routeId)
								|| DownloadEstimateTime.isOCTGroupCity(item.routeId)) 
								&& item.platform != null && item.estimateTime == -98)
						{
							// For -98 records in these groups, the second segment is the message.
							// CTA and OCT group rows also reset the plain arrival text to the
							// first five characters of the first segment. With no second segment,
							// noService is shown.
							String[] temp = item.platform.split("@@");
							if (temp.length>1)
							{
								holder.mAdditionalMsg.setText(Html.fromHtml((temp[1])));
								
								if (DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId))
								{
									holder.mArrivalTime.setText((temp[0]).substring(0, 5)); //show 04:18
								}
							}
							else
							{
								holder.mAdditionalMsg.setText(noService);
							}
						}
						else if (DownloadEstimateTime.isSupportedGFTSCity(item.routeId) || item.routeId.startsWith("bru") || DownloadEstimateTime.isCTAGroupCity(item.routeId)
								|| DownloadEstimateTime.isOCTGroupCity(item.routeId) || item.routeId.startsWith("bar") || item.routeId.startsWith("lot") || CityGroups.isLOSGroupCity(item.routeId)
								|| CityGroups.isNYCGroupCity(item.routeId))
						{
							holder.mAdditionalMsg.setText(Html.fromHtml(item.platform));
						}
						else
						{
							holder.mAdditionalMsg.setText((item.platform));
						}						
					}
					else
					{
						holder.mAdditionalMsg.setText(noService);
					}
					
					Drawable d2 = activity.getResources().getDrawable(R.drawable.collapse);
					holder.mIvExpand.setBackground(d2);
				}
			}
		}
	}


	/**
	 * Widget cache for one row. Which fields are filled depends on the layout: the near-stop panel
	 * sets route name, destination and arrival time, the favourite panel adds the stop name, and
	 * the full layout sets everything except destination. item is the record currently bound, read
	 * by the expand listener.
	 */
	private class ViewHolder{
		TextView mRouteName;
		TextView mStopName;
		TextView mDestination;
		TextView mArrivalTime;
		TextView mPlatform;
		TextView mRouteNameHead;
		TextView mRouteNameColorHead;
		TextView mStopNameMiddle; 
		ImageView mArrivalTimeImgTriangleSrc;
		
		LinearLayout mLlStopName;
		RelativeLayout mLlExpand;
		LinearLayout mLlNextBusInfo;
		TextView mTvNextBusInfo1;
		TextView mTvNextBusInfo2;
		TextView mAdditionalMsg;
		ImageView mIvExpand;
				
		ImageView mArrivalTimeImgLine;
		RelativeLayout mArrivalTimeTvLine;	
		TextView mArrivalTimeTvLineMain;
		TextView mArrivalTimeTvLineSub;
		
		StopInfo item;
	}
	
}
