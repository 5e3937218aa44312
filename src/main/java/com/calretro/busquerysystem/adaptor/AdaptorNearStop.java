/*
 * Feeds an Android list with rows for bus stops near the user, or with the routes at one stop. It
 * flattens the input into one ordered row list that getView renders. The map form of setData sorts
 * stops by distance from a given position and emits a header row per stop, followed by either one
 * summary row or the stop's route rows; it records header indexes in directionPosition. The list
 * form filters routes by direction and sorts them by name, by arrival time, or by transfer group.
 * getView picks each row's layout from those indexes, the mode flags and the routeId prefix, and
 * wires the favourite button. Favourites are cached in favoriteStop, which is edited directly on
 * removal and re-read from FavoriteStop when the add dialog closes.
 */
package com.calretro.busquerysystem.adaptor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.CityGroups;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystem.ArrivalTimeColor;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.FontFace;
import com.calretro.busquerysystem.SelectFavoriteStopFolder;
import com.calretro.busquerysystem.ShowDetailInfo;
import com.calretro.busquerysystem.ToastCompat;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.recentinfo.FavoriteStop;
import com.calretro.busquerysystem.recentinfo.RecentFontSize;
import com.calretro.busquerysystem.recentinfo.RecentShowNextBus;
import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class AdaptorNearStop extends BaseAdapter {

	/**
	 * Indexes in stopInfoList that are stop header rows. Only the map form of setData fills it, so
	 * after the list form it is empty and every row renders as a route or message row.
	 */
	public ArrayList<Integer> directionPosition;
	/**
	 * Flat row list that getView renders. Each setData call rebuilds it from scratch, discarding
	 * earlier rows.
	 */
	public ArrayList<StopInfo> stopInfoList;
	/**
	 * True only for adapters made with the map constructor. In that mode each stop shows one
	 * summary row of route names instead of individual routes with arrival times.
	 */
	boolean bDisplayRouteOnly;
	/**
	 * When non-null, rows use the transfer layout: tighter margins, the linked-line image, the
	 * transferPlatform index text, and sorting grouped by transferPlatform.
	 */
	public String mShowTransferRoute;
	/**
	 * Position that getView measures header distances from. The list constructor never sets these,
	 * so they stay 0.0 on such an adapter.
	 */
	double mLat, mLog;
	int defaultTextWidth = -1;
	/**
	 * Font style index read from RecentFontSize at construction and refreshed only by setFontSize.
	 * getView derives every size, style and colour choice from it.
	 */
	public int mRecentFontIndex = 0;
	/**
	 * Snapshot of RecentShowNextBus taken at construction. When false, next-bus lines are hidden
	 * except for sin routes and routes where CityGroups.isLOSGroupCity is true.
	 */
	boolean mShowNextBusFlag = false;
	Context mContext;
	Activity activity;
	public String mLanguage;
	/**
	 * The map given to the map constructor, keyed by stop name. The favourite click handler looks
	 * the clicked stop up here to list its route names, and sorts that list in place.
	 */
	HashMap<String, ArrayList<StopInfo>> mNearStop;
	/**
	 * Local copy of the persisted favourites. Keys are "STOPNAME:<stop name>:<language>" for whole
	 * stops and "<stopId>:<routeId>" for single routes.
	 */
	public HashMap<String, String> favoriteStop;
	/**
	 * Builds a near-stop list in route-only mode. nearStop maps a stop name to its StopInfo
	 * entries, and the first entry supplies the stop's coordinates. mLanguage is assigned before
	 * setData because setNoNearStop translates its message with it.
	 */
	@SuppressLint("NewApi") public AdaptorNearStop(Activity activity, Context context, double myLat, double myLog, HashMap<String, ArrayList<StopInfo>> nearStop, boolean sortByTime, String language) {
		mLanguage = language;
		mRecentFontIndex = RecentFontSize.getFontIndex();
		mShowNextBusFlag = RecentShowNextBus.bShowNextBus();
		mLat = myLat;
		mLog = myLog;
		mNearStop = nearStop;		
		this.activity = activity;
		mContext = context;
		bDisplayRouteOnly = true;
		mShowTransferRoute = null;
		favoriteStop = FavoriteStop.readFavoriteStop();
		setData(myLat, myLog, nearStop, sortByTime);
	}
	/**
	 * Builds a route list for one stop. stopDirection 0 keeps every route, 1 keeps goBack "0", and
	 * 2 keeps goBack "1". mShowTransferRoute is set before setData because the list sort reads it.
	 */
	public AdaptorNearStop(Activity activity, Context context, ArrayList<StopInfo> stopInfoListin, boolean sortByTime, int stopDirection, String language, String showTransferRoute) {
		mLanguage = language;
		mRecentFontIndex = RecentFontSize.getFontIndex();
		mShowNextBusFlag = RecentShowNextBus.bShowNextBus();
		this.activity = activity;
		mContext = context;
		bDisplayRouteOnly = false;
		mShowTransferRoute = showTransferRoute;
		favoriteStop = FavoriteStop.readFavoriteStop();
		setData(stopInfoListin, sortByTime, stopDirection);
	}
	/**
	 * Rebuilds both row lists from nearStop. A null map yields no rows, and an empty map yields
	 * the single no-stop message row. position tracks the index the next row will take, so headers
	 * land correctly in directionPosition. Example: two stops in route-only mode give header,
	 * summary, header, summary at indexes 0 to 3, with directionPosition [0, 2].
	 */
	public void setData(double myLat, double myLog, HashMap<String, ArrayList<StopInfo>> nearStop, boolean sortByTime) {
		directionPosition = new ArrayList<Integer>();
		stopInfoList = new ArrayList<StopInfo>();
		int position = 0;
		if (nearStop != null && nearStop.size() != 0) {
			ArrayList<StopDistance> stopDistanceList = new ArrayList<StopDistance>(); 
			for (String stop : nearStop.keySet()) {
				ArrayList<StopInfo> stopInfoList = nearStop.get(stop);
				// Stops without entries get a huge distance so they sort last. The second loop
				// then skips them, so they never produce rows.
				double distance = 999999999;
				if (stopInfoList.size() > 0)
					distance = GPSDistance.GetDistance(myLat, myLog, stopInfoList.get(0).lat(), stopInfoList.get(0).log());
				stopDistanceList.add(new StopDistance(stopInfoList.size() > 0 ? stopInfoList.get(0) : null, stop, distance));
			}
			// Ascending by distance. Equal distances compare as 0, and Collections.sort is stable,
			// so ties keep the map's key iteration order.
			Collections.sort(stopDistanceList, new Comparator<StopDistance>() {
				@Override
				public int compare(StopDistance arg0, StopDistance arg1) {
					return (arg0.distance > arg1.distance )? 1 : (arg0.distance < arg1.distance )? -1 : 0;
				}
			});
	
			// Walks stops nearest first; each one contributes a header plus either a summary row
			// or its route rows.
			for (int n = 0; n < stopDistanceList.size(); n++) {
				String stop = stopDistanceList.get(n).stop;
				// Looks the list up again by key because StopDistance keeps only the first entry.
				ArrayList<StopInfo> stopInfoList = nearStop.get(stop);
				if (stopInfoList != null && stopInfoList.size() > 0) {
	
					StopInfo stopInfo = stopInfoList.get(0);
					// The header reuses the stop's first entry, so that entry's name and
					// coordinates stand for the whole stop.
					directionPosition.add(position++);
	
					this.stopInfoList.add(stopInfo);
					ArrayList<StopInfo> subStopInfoList = new ArrayList<StopInfo>();
					for (int i = 0; i < stopInfoList.size(); i++) {
						StopInfo siLocTemp = stopInfoList.get(i);
						boolean bAddFlag = true;
						// Only wil routes are deduplicated, using
						// ShowDetailInfo.checkExistStopInfo against the entries kept so far. Other
						// prefixes keep every entry.
						if (siLocTemp.routeId.startsWith("wil")) {
							if (ShowDetailInfo.checkExistStopInfo(subStopInfoList, siLocTemp)) 
								bAddFlag = false;
						}
						if (bAddFlag)
							subStopInfoList.add(siLocTemp);
					}	
	
					if (bDisplayRouteOnly) {
						// Sorts by routeName with a plain String compare, so "10" precedes "2A".
						// Null names compare as equal rather than throwing.
						Collections.sort(subStopInfoList, new Comparator<StopInfo>() {
							@Override
							public int compare(StopInfo arg0, StopInfo arg1) {
								if (arg0 == null || arg1 == null || arg0.routeName() == null || arg1.routeName() == null)
									return 0;
								return arg0.routeName().compareTo(arg1.routeName());
							}
						});
						ArrayList<String> routeIdList = new ArrayList<String>();
						ArrayList<String> routeNameList = new ArrayList<String>();
						StringBuilder sb = new StringBuilder();
						StopInfo siTemp;
						String locationId = "";
						for (int j = 0; j < subStopInfoList.size(); j++) {
							siTemp = subStopInfoList.get(j);
							// A route joins the summary only when neither its id nor its name is
							// already listed, so two ids sharing a name appear once. Example:
							// sorted names 10, 10, 2A give "10, 2A". locationId ends up as the
							// stopLocationId of the last route added.
							if (!routeIdList.contains(siTemp.routeId) && !routeNameList.contains(siTemp.routeName())) {
								routeIdList.add(siTemp.routeId);
								routeNameList.add(siTemp.routeName());
								if (!sb.toString().isEmpty())
									sb.append(", ");
								sb.append(siTemp.routeName());
								locationId = siTemp.stopLocationId;
							}
						}
						// The summary is a synthetic StopInfo with zero coordinates. It is not in
						// directionPosition, so getView draws it with the plain route-only row
						// style.
						siTemp = new StopInfo("", sb.toString(), locationId, "0", 0, 0, null, null);
						this.stopInfoList.add(siTemp);
						position ++;
					} else {
						if (sortByTime) {
							Date now = new Date();
							// Current time as zero-padded HH:mm; 9:05 becomes "09:05". This is the
							// form passed to ShowDetailInfo.diffHHMM together with each entry's
							// platform.
							final String curTime = String.format("%02d", now.getHours()) + ":" + String.format("%02d", now.getMinutes());
	
							// Remaps codes so they sort after real times: -98 becomes 99999, and
							// any other negative n becomes n + 999999 (-3 becomes 999996). This
							// edits the StopInfo objects themselves, so the loop after the sort
							// must restore them.
							for (StopInfo s : subStopInfoList) { 
								if (s.estimateTime == -98)
									s.estimateTime = 99999;
								else if (s.estimateTime < 0) {
									s.estimateTime += 999999;
								}
							}
							Collections.sort(subStopInfoList, new Comparator<StopInfo>() {
								@Override
								public int compare(StopInfo arg0, StopInfo arg1) {
									int et0 = arg0.estimateTime;
									int et1 = arg1.estimateTime;
									// Entries coded 99999 with a non-empty platform are ordered by
									// diffHHMM(curTime, platform) instead. This lets scheduled
									// times interleave with live estimates.
									if (et0 == 99999 && arg0.platform != null && !arg0.platform.isEmpty()) {
										et0 = ShowDetailInfo.diffHHMM(curTime, arg0.platform);
									}
									if (et1 == 99999 && arg1.platform != null && !arg1.platform.isEmpty()) {
										et1 = ShowDetailInfo.diffHHMM(curTime, arg1.platform);
									}
									return (et0 > et1)? 1 : (et0 < et1)? -1 : 0;
								}
							});
							// Undoes the remap: 99999 goes back to -98, and anything above 900000
							// has 999999 subtracted, so 999996 becomes -3 again.
							for (StopInfo s : subStopInfoList) { 
								if (s.estimateTime == 99999)
									s.estimateTime = -98;
								else if (s.estimateTime > 900000)
									s.estimateTime -= 999999;
							}
							
						} else 
							Collections.sort(subStopInfoList, new Comparator<StopInfo>() {
								@Override
								public int compare(StopInfo arg0, StopInfo arg1) {
									return arg0.routeName().compareTo(arg1.routeName());
								}
							});
						// Route rows follow their header directly, and position advances by their
						// count so the next header index is right. Example: a header at 0 with
						// three routes puts the next header at 4.
						this.stopInfoList.addAll(subStopInfoList);
						position += subStopInfoList.size();
					}
				}
			}
		} else if (nearStop != null) {
			// nearStop is non-null but empty here, so the list gets only the message row.
			setNoNearStop();
		}
	}
	/**
	 * Rebuilds the rows from a flat route list. directionPosition stays empty, so there are no
	 * header rows. A null list leaves no rows, and an empty list gives the no-stop message row.
	 * With sortByTime the method returns right after the time sort; otherwise it sorts by name,
	 * grouped first by transferPlatform when mShowTransferRoute is set.
	 */
	public void setData(ArrayList<StopInfo> stopInfoListin, boolean sortByTime, int stopDirection) {
		directionPosition = new ArrayList<Integer>();
		stopInfoList = new ArrayList<StopInfo>();
		if (stopInfoListin != null) {
			if (stopInfoListin.size() == 0)
				setNoNearStop();
			else {
				if (stopInfoListin != null) {
					for (int i = 0; i < stopInfoListin.size(); i++) {
						StopInfo siTemp = stopInfoListin.get(i);
						// Null entries are skipped, and the catch also drops any entry whose
						// goBack comparison throws, such as one with a null goBack. A
						// stopDirection other than 0, 1 or 2 keeps nothing.
						if (siTemp != null) {
							try { 
								if (stopDirection == 0)
									stopInfoList.add(siTemp);
								else if (stopDirection == 1 && siTemp.goBack.equals("0"))
									stopInfoList.add(siTemp);
								else if (stopDirection == 2 && siTemp.goBack.equals("1"))
									stopInfoList.add(siTemp);
							} catch (Exception e) {};
						}
					}
				}
	
				if (sortByTime) {
					// Same sentinel remap as in the map form: -98 becomes 99999, and other
					// negatives shift by 999999 so they sort after every real or scheduled time.
					// The remap is undone after the sort.
					for (StopInfo s : stopInfoList) { 
						if (s.estimateTime == -98)
							s.estimateTime = 99999;
						else if (s.estimateTime < 0) {
							s.estimateTime += 999999;
						}
					}
					
					Date now = new Date();
					final String curTime = String.format("%02d", now.getHours()) + ":" + String.format("%02d", now.getMinutes());

					if (mShowTransferRoute != null) {
						try {
							// Orders by transferPlatform first, then by arrival time within each
							// group. An exception from the comparator, such as one caused by a
							// null transferPlatform, is swallowed and rendering proceeds with the
							// list as it is.
							Collections.sort(stopInfoList, new Comparator<StopInfo>() {
								@Override
								public int compare(StopInfo arg0, StopInfo arg1) {
									if (arg0.transferPlatform.equals(arg1.transferPlatform)) {								
										int et0 = arg0.estimateTime;
										int et1 = arg1.estimateTime;
										if (et0 == 99999 && arg0.platform != null && !arg0.platform.isEmpty() ) {
											et0 = ShowDetailInfo.diffHHMM(curTime, arg0.platform);
										}
										if (et1 == 99999 && arg1.platform != null && !arg1.platform.isEmpty() ) {
											et1 = ShowDetailInfo.diffHHMM(curTime, arg1.platform);
										}
										return (et0 > et1)? 1 : (et0 < et1)? -1 : 0;
									} else
										return arg0.transferPlatform.compareTo(arg1.transferPlatform);
								}
							});
						} catch (Exception e) {};
					} else {	
						Collections.sort(stopInfoList, new Comparator<StopInfo>() {
							@Override
							public int compare(StopInfo arg0, StopInfo arg1) {
								int et0 = arg0.estimateTime;
								int et1 = arg1.estimateTime;
								if (et0 == 99999 && arg0.platform != null && !arg0.platform.isEmpty() ) {
									et0 = ShowDetailInfo.diffHHMM(curTime, arg0.platform);
								}
								if (et1 == 99999 && arg1.platform != null && !arg1.platform.isEmpty() ) {
									et1 = ShowDetailInfo.diffHHMM(curTime, arg1.platform);
								}
								return (et0 > et1)? 1 : (et0 < et1)? -1 : 0;
							}
						});
					}
						
					// Restores the original codes before returning so getView and the colour
					// helpers see -98 and the real negatives again. The early return skips the
					// name sorts below.
					for (StopInfo s : stopInfoList) { 
						if (s.estimateTime == 99999)
							s.estimateTime = -98;
						else if (s.estimateTime > 900000)
							s.estimateTime -= 999999;
					}
					return;
				}
				if (mShowTransferRoute != null) {
					try {
						// Groups by transferPlatform, then by routeName inside each group.
						// Failures are swallowed as in the timed variant.
						Collections.sort(stopInfoList, new Comparator<StopInfo>() {
							@Override
							public int compare(StopInfo arg0, StopInfo arg1) {
								if (arg0.transferPlatform.equals(arg1.transferPlatform)) {
									return arg0.routeName().compareTo(arg1.routeName());
								} else
									return arg0.transferPlatform.compareTo(arg1.transferPlatform);
							}
						});
					} catch (Exception e) {};			
				} else {
					Collections.sort(stopInfoList, new Comparator<StopInfo>() {
						@Override
						public int compare(StopInfo arg0, StopInfo arg1) {
							return arg0.routeName().compareTo(arg1.routeName());
						}
					});
				}
			}
		}
	}
	/**
	 * Returns the live list itself, so changes a caller makes alter the rows the adapter shows.
	 */
	public ArrayList<StopInfo> getStopInfoList() {
		return stopInfoList;
	}
	
	/**
	 * Refreshes the font index. Rows already drawn keep their old size until getView runs for them
	 * again.
	 */
	public void setFontSize() {
		this.mRecentFontIndex = RecentFontSize.getFontIndex();
	}
	/**
	 * Appends the single message row, whose stopId carries the translated message. In route-only
	 * mode getView shows that stopId as the text of a plain row.
	 */
	public void setNoNearStop() {
		StopInfo siTemp;
		siTemp = new StopInfo("NOSTOP", "", "", "0", 0, 0, null, null);
		siTemp.stopId = Translation.translation(mLanguage,
				"\u627e\u4e0d\u5230\u9644\u8fd1\u7684\u7ad9\u724c,\u53ef\u7528\u653e\u5927\u93e1\u64f4\u5927\u641c\u5c0b\u7bc4\u570d\u518d\u8a66\u8a66",
				"Can't find nearby stops. Try to enlarge the searching scope.");
		stopInfoList.add(siTemp);
	}
	
	@Override
	public int getCount() {
		return stopInfoList.size();
	}
	@Override
	public Object getItem(int position) {
		return stopInfoList.get(position);
	}
	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they change whenever setData reorders the rows.
		return position;
	}
	
	/**
	 * Converts dp to pixels with the display density, truncating the result; 6 dp at density 1.5
	 * gives 9. If reading the resources throws, the unscaled dp value is returned.
	 */
	public int toPixel(int dp) {
		try {
			final float scale = mContext.getResources().getDisplayMetrics().density;
			dp = (int) (dp * scale);
		} catch (Exception e) {}
		return dp;	
	}
	
	/**
	 * Caches a row's child views in the convertView tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView mRouteName;
		TextView mArrivalTime;
		ImageView mArrivalTimeImgTriangleSrc;
		TextView mAdditionalMsg;
		ImageButton mImgBtnFavorite;
		TextView mPlatform;
		ImageView mIvExpand;
		TextView mRouteNameHead;
		LinearLayout mllNearStopAll;
		LinearLayout mllNearStopStopName;
		LinearLayout mllLinkedLine;
		ImageView mImgLinkedLine;
		TextView mTvRouteTransferIndex;
		RelativeLayout mllArrivalTime;
		LinearLayout mLlNextBusInfo;
		TextView mTvNextBusInfo1, mTvNextBusInfo2;
		RelativeLayout mArrivalTimeTvLine;
		LinearLayout mAdaptor;
		TextView mArrivalTimeTvLineMain, mArrivalTimeTvLineSub;
		ImageView mArrivalTimeVerticalLine;
	}
	/**
	 * Binds one row. Style values come from mRecentFontIndex on every call, and a new view with a
	 * ViewHolder is inflated only when no recycled view is offered. Because views are recycled,
	 * the method first resets listeners, margins and visibilities, then shows only what the row
	 * needs. The row kind is decided by directionPosition first, then bDisplayRouteOnly, then the
	 * routeId prefix.
	 */
	@SuppressLint("NewApi") @SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewHolder holder;
		int mFontSize = RecentFontSize.getFontSize(mRecentFontIndex);
		boolean mExtraStyle = RecentFontSize.isExtraStyle(mRecentFontIndex);
		boolean mIsBubbleType = RecentFontSize.isBubbleType(mRecentFontIndex);
		int mCircleDigitFontSize = RecentFontSize.getCircleDigitFontSize(mRecentFontIndex);
		String[] arrivalTimeText = RecentFontSize.getArrivalTimeText(mLanguage, mRecentFontIndex);
		Integer[] triangleType = RecentFontSize.getTrianglePointerType(mRecentFontIndex);
		if(convertView==null){
			convertView = inflater.inflate(R.layout.adaptor_nearstop, null);
			holder = new ViewHolder();
			holder.mRouteName = (TextView) convertView.findViewById(R.id.tvAdaptorNearStopRouteNameDestinationName);																						
			holder.mArrivalTime = (TextView) convertView.findViewById(R.id.tvAdaptorNearStopArrivalTime);									
			holder.mArrivalTimeImgTriangleSrc = (ImageView) convertView.findViewById(R.id.ivAdaptorNearStopArrivalTimeTriangleSrc);												
			holder.mArrivalTimeTvLine = (RelativeLayout) convertView.findViewById(R.id.tvAdaptorNearStopArrivalTimeVerticalLine);												
			holder.mArrivalTimeTvLineMain = (TextView) convertView.findViewById(R.id.tvAdaptorNearStopArrivalTimeVerticalLineMain);												
			holder.mArrivalTimeTvLineSub = (TextView) convertView.findViewById(R.id.tvAdaptorNearStopArrivalTimeVerticalLineSub);												
			holder.mArrivalTimeVerticalLine = (ImageView) convertView.findViewById(R.id.ivAdaptorNearStopArrivalTimeVerticalLine);
			holder.mPlatform = (TextView) convertView.findViewById(R.id.tvAdaptorNearStopPlatform);	
			holder.mLlNextBusInfo = (LinearLayout) convertView.findViewById(R.id.llAdaptorNearStopNextBusInfo);	
			holder.mTvNextBusInfo1 = (TextView) convertView.findViewById(R.id.tvAdaptorNearStopNextBusInfo1);	
			holder.mTvNextBusInfo2 = (TextView) convertView.findViewById(R.id.tvAdaptorNearStopNextBusInfo2);	
			holder.mAdditionalMsg = (TextView) convertView.findViewById(R.id.tvAdaptorNearStopAdditionalMsg);
			holder.mImgBtnFavorite = (ImageButton) convertView.findViewById(R.id.imgBtnFavorite);
			holder.mIvExpand = (ImageView) convertView.findViewById(R.id.ivAdaptorNearStopExpand);
			holder.mllArrivalTime = (RelativeLayout) convertView.findViewById(R.id.llNearStopArrivalTime);
			holder.mRouteNameHead = (TextView) convertView.findViewById(R.id.tvAdaptorNearStopRouteNameHead);
			holder.mAdaptor = (LinearLayout) convertView.findViewById(R.id.LinearLayoutNearStop);
			holder.mllNearStopAll = (LinearLayout) convertView.findViewById(R.id.LinearLayoutNearStopAll);
			holder.mllLinkedLine = (LinearLayout) convertView.findViewById(R.id.llLinkLine);
			holder.mImgLinkedLine = (ImageView) convertView.findViewById(R.id.imgLinkLine);
			holder.mTvRouteTransferIndex = (TextView) convertView.findViewById(R.id.tvAdaptorNearStopRouteIndex);
			holder.mllNearStopStopName = (LinearLayout) convertView.findViewById(R.id.LinearLayoutNearStopStopName);
			// Fonts are applied once per inflated view, not on every bind.
			FontFace.setFont(mLanguage, mContext, holder.mRouteNameHead);
			FontFace.setFont(mLanguage, mContext, holder.mRouteName);
			FontFace.setFont(mLanguage, mContext, holder.mArrivalTime);
			FontFace.setFont(mLanguage, mContext, holder.mAdditionalMsg);
			FontFace.setFont(mLanguage, mContext, holder.mPlatform);
			convertView.setTag(holder);						
		}else{ 									
			holder = (ViewHolder) convertView.getTag(); 
		}
		StopInfo item = stopInfoList.get(position);

		// Process Favorite Stop
		try {
			// Clears any listener left from the row this view showed before, so rows that get no
			// listener below do not react to old clicks.
			holder.mImgBtnFavorite.setOnClickListener(null);
			// In route-only mode, header rows favourite the whole stop under
			// "STOPNAME:<name>:<language>". Other rows in that mode get no listener.
			if (directionPosition.contains(position) && bDisplayRouteOnly) {
				holder.mImgBtnFavorite.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								// Stored so a dismiss listener can repaint this button after the
								// folder dialog closes. The StopInfo comes from the button tag set
								// at the end of getView, so it matches the row currently shown.
								mClickedFavoriteStopView = v;
								final StopInfo stopInfo = (StopInfo) v.getTag();
								if (stopInfo != null) {
									ImageButton img = (ImageButton) v;
									String key = "STOPNAME:"+stopInfo.name()+":"+mLanguage;
									// Removal updates the local cache and the persisted store at
									// once and shows the empty icon. Adding is handed to
									// SelectFavoriteStopFolder, and
									// onAddFavoriteStopNameDismissListener refreshes the icon
									// afterwards.
									if (favoriteStop.keySet().contains(key)) {
										favoriteStop.remove(key);
										FavoriteStop.remove(key);
										Drawable d = activity.getResources().getDrawable(
												R.drawable.favoriteempty48);
										img.setImageDrawable(d);
										ToastCompat.makeText(mContext,
												Translation.translation("\u79fb\u9664\u5e38\u7528\u7ad9\u724c"),
												Toast.LENGTH_SHORT).show();
									} else {
										SelectFavoriteStopFolder sfs = new SelectFavoriteStopFolder();
										final StringBuilder sb = new StringBuilder();
										try {
										if (mNearStop != null) {
											ArrayList<StopInfo> siList = mNearStop.get(stopInfo.name());
											if (siList != null && siList.size() > 0) {
												// Sorts this stop's entries in place, inside the
												// map's own list, by the route name from
												// ReadBusInfoDB. Pairs with an unknown route compare
												// as equal.
												Collections.sort(siList, new Comparator<StopInfo>() {
													@Override
													public int compare(StopInfo o1, StopInfo o2) {
														RouteInfo r1 = ReadBusInfoDB.getRouteInfo(o1.routeId);
														RouteInfo r2 = ReadBusInfoDB.getRouteInfo(o2.routeId);
														if (r1 != null && r2 != null)
															return r1.name.compareTo(r2.name);
														return 0;
													}
												});
												HashSet<String> existRoutes = new HashSet<String>();
												// Joins distinct route names with "^^"; names 10,
												// 10, 2A give "10^^2A". An exception here keeps
												// whatever was built so far.
												for (int i = 0; i < siList.size(); i++) {
													RouteInfo ri = ReadBusInfoDB.getRouteInfo(siList.get(i).routeId);
													if (ri != null && !existRoutes.contains(ri.name)) {
														if (!sb.toString().isEmpty())
															sb.append("^^");
														sb.append(ri.name);
														existRoutes.add(ri.name);
													}
												}
											}
										}
										} catch (Exception e) {};
										final String detailRoutes = sb.toString();
										// The saved value packs location id, latitude, longitude
										// and route names separated by "@@", as in
										// "<locationId>@@<lat>@@<log>@@10^^2A".
										sfs.showFavoriteStopFolder(activity, mContext, mLanguage, key, stopInfo.stopLocationId + "@@" + stopInfo.lat()+"@@"+ stopInfo.log() + "@@" + detailRoutes, onAddFavoriteStopNameDismissListener);
									}
								}
							}
						}
					);
			} else if (!bDisplayRouteOnly) {
				// Route rows favourite a single route at this stop under "<stopId>:<routeId>", and
				// use onAddFavoriteStopDismissListener for the refresh.
				holder.mImgBtnFavorite.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								mClickedFavoriteStopView = v;
								final StopInfo stopInfo = (StopInfo) v.getTag();
								if (stopInfo != null) {
									ImageButton img = (ImageButton) v;
		
									if (favoriteStop.keySet().contains(stopInfo.stopId + ":" + stopInfo.routeId)) {
										favoriteStop.remove(stopInfo.stopId + ":" + stopInfo.routeId);
										FavoriteStop.remove(stopInfo.stopId + ":"  + stopInfo.routeId);
										Drawable d = activity.getResources().getDrawable(
												R.drawable.favoriteempty48);
										img.setImageDrawable(d);
										ToastCompat.makeText(mContext,
												Translation.translation("\u79fb\u9664\u5e38\u7528\u7ad9\u724c"), 
												Toast.LENGTH_SHORT).show();
									} else {
										SelectFavoriteStopFolder sfs = new SelectFavoriteStopFolder();
										sfs.showFavoriteStopFolder(activity, mContext, mLanguage, stopInfo.stopId + ":"  + stopInfo.routeId, 
												stopInfo.stopLocationId, onAddFavoriteStopDismissListener);
									}
								}
							}
						}
					);
			}
		} catch (Exception e) {};

		try {
			// Hidden by default and shown again only in transfer mode, so recycled views do not
			// carry the link line into ordinary lists.
			holder.mllLinkedLine.setVisibility(View.GONE);
			if (mShowTransferRoute != null) {
				{
					LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
					llLayoutParams.setMargins(0, 0, 0, 0);
					holder.mllNearStopAll.setLayoutParams(llLayoutParams);
				}
				{
					// Margins are dp converted by hand: at density 2.0, 5 dp is 10 px and 3 dp is
					// 6 px. Bubble style drops the right margin.
					RelativeLayout.LayoutParams llLayoutParams = new RelativeLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
					final float scale = mContext.getResources().getDisplayMetrics().density;
					int paddingPixel = (int) (5 * scale);
					int paddingPixelh = (int) (3 * scale);
					if (mIsBubbleType) {
						llLayoutParams.setMargins(paddingPixelh, paddingPixel, 0, paddingPixel);
					} else {
						llLayoutParams.setMargins(paddingPixelh, paddingPixel, paddingPixelh, paddingPixel);
					}
					holder.mArrivalTime.setLayoutParams(llLayoutParams);
					holder.mArrivalTime.setEms(0);
				}
				{
					LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
					final float scale = mContext.getResources().getDisplayMetrics().density;
					int paddingPixel = (int) (8 * scale);
					int paddingPixelh = (int) (4 * scale);
					llLayoutParams.setMargins(0, paddingPixel, paddingPixelh, paddingPixel);
					holder.mllNearStopStopName.setLayoutParams(llLayoutParams);
				}
				{
					LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
					llLayoutParams.setMargins(0, 0, 0, 0);
					holder.mAdaptor.setPadding(0, 0, 0, 0);				
				}

				holder.mllLinkedLine.setVisibility(View.VISIBLE);
				holder.mImgLinkedLine.setImageDrawable(activity.getResources().getDrawable(R.drawable.linkred));
			}
		} catch (Exception e) {}		
		// When the first configured city id is "hkb", route rows in list mode hide the whole
		// arrival-time panel. Route-only lists and other cities always show it.
		if (Config.cityId != null 
				&& Config.cityId.size() > 0 
				&& Config.cityId.get(0).equals("hkb")
				&& !bDisplayRouteOnly) {
			holder.mllArrivalTime.setVisibility(View.GONE);
		} else
			holder.mllArrivalTime.setVisibility(View.VISIBLE);

		// Baseline state for every bind, since a recycled view may come from any kind of row. The
		// route name is visible without an icon and the arrival time is shown. Favourite,
		// platform, extra message, expand icon, route-name head and the extra-style line block are
		// hidden.
		holder.mArrivalTime.setVisibility(View.VISIBLE);
		holder.mArrivalTimeImgTriangleSrc.setVisibility(View.VISIBLE);
		holder.mRouteName.setVisibility(View.VISIBLE);
		holder.mRouteName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		if (mShowTransferRoute != null) {
			holder.mRouteName.setSingleLine(false);
		} else {
			holder.mRouteName.setSingleLine(true);
		}
		holder.mImgBtnFavorite.setVisibility(View.GONE);
		holder.mPlatform.setVisibility(View.GONE);
		holder.mAdditionalMsg.setVisibility(View.GONE);
		holder.mIvExpand.setVisibility(View.GONE);
		holder.mRouteNameHead.setVisibility(View.GONE);
		holder.mArrivalTimeTvLine.setVisibility(View.GONE);
		
		// rom, sin and ptl routes may wrap their name onto several lines.
		if (item.routeId.startsWith("rom") || item.routeId.startsWith("sin") || item.routeId.startsWith("ptl")) {
			holder.mRouteName.setSingleLine(false);
		}
		// Header rows: a stop name with its distance from mLat and mLog.
		if (directionPosition.contains(position)) {
			holder.mRouteName.setEllipsize(TextUtils.TruncateAt.END);				
			if (bDisplayRouteOnly) {
				convertView.setBackgroundColor(Color.parseColor("#4499aa"));
				double distance = GPSDistance.GetDistance(mLat, mLog, item.lat(), item.log());
				
				// For these prefixes and groups, the stop's location id follows the name.
				// substring(3) drops the first three characters of stopLocationId, so it must be
				// at least three long. The text set first is replaced below for ire, wil, bar and
				// the OCT group.
				if (item.routeId.startsWith("rom") || item.routeId.startsWith("ptl") || item.routeId.startsWith("sin") 
						|| DownloadEstimateTime.isCTAGroupCity(item.routeId) 
						|| DownloadEstimateTime.isOCTGroupCity(item.routeId)
						|| item.routeId.startsWith("bar") 
						|| item.routeId.startsWith("wil")
						|| item.routeId.startsWith("ire")) {
					holder.mRouteName.setText(
							item.name()+" #"+item.stopLocationId.substring(3).replace("MTA_", "")+"("+ShowDetailInfo.resolveDisplayUnit(mLanguage, distance) +")"
							);
					
					if (item.routeId.startsWith("ire") || item.routeId.startsWith("wil")) {
						holder.mRouteName.setText(item.stopLocationId.substring(3) + " "+item.name() + "("+ShowDetailInfo.resolveDisplayUnit(mLanguage, distance) +")");
					} else if (item.routeId.startsWith("bar")) {
						// For bar, only the part after the first dot is kept: "xyz1.2345" becomes
						// "1.2345" and then "2345". Without a dot the whole remainder is used.
						String locId = item.stopLocationId.substring(3);
						String[] temp2 = locId.split("\\.");
						if (temp2.length >= 2) {
							locId = temp2[1];
						}
						holder.mRouteName.setText(item.name()+" #"+locId+"("+ShowDetailInfo.resolveDisplayUnit(mLanguage, distance) +")");
					} else if (DownloadEstimateTime.isOCTGroupCity(item.routeId)) {						
						String locId = item.stopLocationId.substring(3);
						// OCT-group ids are mapped through ReadBusInfoDB.londonLaptIdStopId when a
						// match exists. The id goes on its own line only when
						// Config.bShowLocationId is set, so wrapping and ellipsizing are turned
						// off.
						String locId2 = (String) ReadBusInfoDB.londonLaptIdStopId.get(locId);
						if (locId2 != null)
							locId = locId2;
						String locIdText = "\n#"+locId;
						if (!Config.bShowLocationId)
							locIdText = "";
						holder.mRouteName.setText(item.name()+locIdText+"("+ShowDetailInfo.resolveDisplayUnit(mLanguage, distance) +")");
						holder.mRouteName.setSingleLine(false);
						holder.mRouteName.setEllipsize(null);
					}
				} else {
					// Other prefixes show just the name, with any "MTA_" text removed, followed by
					// the distance.
					holder.mRouteName.setText(item.name().replace("MTA_", "")+"("+ShowDetailInfo.resolveDisplayUnit(mLanguage, distance) +")");
				}
				holder.mRouteName.setTextColor(Color.parseColor("#ffffff"));
				holder.mRouteName.setBackgroundColor(Color.parseColor("#4499aa"));
				
				holder.mRouteName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.busstop, 0, 0, 0);
				
				holder.mArrivalTime.setVisibility(View.GONE);
				holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
				holder.mImgBtnFavorite.setVisibility(View.VISIBLE);
				// The icon reflects the cached favourites, and this key must match the one the
				// click listener uses.
				String key = "STOPNAME:"+item.name()+":"+mLanguage;
				if (favoriteStop.keySet().contains(key)) {
					Drawable d = activity.getResources().getDrawable(
							R.drawable.favorite48);
					holder.mImgBtnFavorite.setImageDrawable(d);
				} else {
					Drawable d = activity.getResources().getDrawable(
							R.drawable.favoriteempty48);
					holder.mImgBtnFavorite.setImageDrawable(d);
				}
			} else {			
				// In list mode, headers put the stop name and distance in the arrival-time view,
				// 800 px wide with a bus-stop and a map icon. The route name is left empty.
				convertView.setBackgroundColor(Color.parseColor("#66aecc"));
				holder.mRouteName.setBackgroundColor(Color.parseColor("#66aecc"));
				holder.mRouteName.setTextColor(Color.parseColor("#ffffff"));
				holder.mRouteName.setText("");
				double distance = GPSDistance.GetDistance(mLat, mLog, item.lat(), item.log());
				holder.mArrivalTime.setText(item.name()+"("+ShowDetailInfo.resolveDisplayUnit(mLanguage, distance) +")");
				holder.mArrivalTime.setTextColor(Color.parseColor("#ffffff"));
				Drawable d = activity.getResources().getDrawable(
						R.drawable.selectorbusdirection);
				holder.mArrivalTime.setBackground(d);
				holder.mArrivalTime.setWidth(800);
				holder.mArrivalTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.busstop, 0, R.drawable.map32, 0);
				
				holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
			}
			holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(mFontSize));
			holder.mRouteNameHead.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(mFontSize));
		} else {
			// Non-header rows in route-only mode are the summary or the no-stop message. Both show
			// item.stopId as wrapping black text with no arrival time.
			if (bDisplayRouteOnly) { 
				holder.mRouteName.setTextColor(Color.BLACK);
				convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
				holder.mRouteName.setBackgroundColor(Color.parseColor("#FFFFFF"));
				holder.mRouteName.setText(item.stopId);
				holder.mRouteName.setSingleLine(false);
				holder.mRouteName.setEllipsize(null);				
				holder.mArrivalTime.setVisibility(View.GONE);
				holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
				holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(mFontSize));
				holder.mRouteNameHead.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(mFontSize));
			} else {
				// Plain style: no pointer image, and the arrival time gets 3 dp and 6 dp side
				// margins, plus 3 dp vertical margins in transfer mode.
				if (!mIsBubbleType && !mExtraStyle) {
					holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
					RelativeLayout.LayoutParams llLayoutParamsArrivalTime = new RelativeLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
					if (mShowTransferRoute != null) {	
						llLayoutParamsArrivalTime.setMargins(toPixel(3), toPixel(3), toPixel(6), toPixel(3));
					} else
						llLayoutParamsArrivalTime.setMargins(toPixel(3), 0, toPixel(6), 0);
					holder.mArrivalTime.setLayoutParams(llLayoutParamsArrivalTime);				
				}	
				// Resizes the bubble pointer to 24 raw pixels on Android 5.0 (API 21) and older.
				if (mIsBubbleType && Build.VERSION.SDK_INT <= 21) {
					holder.mArrivalTimeImgTriangleSrc.getLayoutParams().height = 24;
					holder.mArrivalTimeImgTriangleSrc.getLayoutParams().width = 24;
				}
				// Route rows always show the favourite button, with its icon chosen by the
				// "<stopId>:<routeId>" key.
				holder.mImgBtnFavorite.setVisibility(View.VISIBLE);
				if (favoriteStop.keySet().contains(item.stopId+":"+item.routeId)) {
					Drawable d = activity.getResources().getDrawable(
							R.drawable.favorite48);
					holder.mImgBtnFavorite.setImageDrawable(d);
				} else {
					Drawable d = activity.getResources().getDrawable(
							R.drawable.favoriteempty48);
					holder.mImgBtnFavorite.setImageDrawable(d);
				}			
				holder.mRouteName.setSingleLine(false);
				holder.mRouteName.setEllipsize(TextUtils.TruncateAt.END);				
				holder.mRouteName.setTextColor(Color.BLACK);
				convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
				holder.mRouteName.setBackgroundColor(Color.parseColor("#FFFFFF"));

				// The route-name text follows the first matching case: coloured route head, lon,
				// sin or ptl, transfer head, and finally "name - destination".
				if (Config.bShowRouteColor(item.routeId)) {
					holder.mRouteName.setSingleLine(true);
					holder.mRouteNameHead.setVisibility(View.VISIBLE);
					String hasSpace = "";
					// The boolean from formatRouteColor decides whether a leading space pads the
					// head text.
					if (ShowDetailInfo.formatRouteColor(holder.mRouteNameHead, item.routeId)) {
						hasSpace = " ";
					}
					holder.mRouteNameHead.setTypeface(holder.mRouteNameHead.getTypeface(), Typeface.BOLD);
					holder.mRouteNameHead.setText(hasSpace + item.routeName() + " ");
					holder.mRouteName.setText(ShowDetailInfo.getRouteDestinationFinal(item));
				} else if (item.routeId.startsWith("lon")) {
					holder.mRouteName.setSingleLine(false);
					holder.mRouteName.setText(Html.fromHtml("<font color=\"#55aabb\"><b>"+item.routeName()+"</b></font>"));
					holder.mAdditionalMsg.setVisibility(View.VISIBLE);
					holder.mAdditionalMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
					holder.mAdditionalMsg.setText(Html.fromHtml("<font color=\"#555555\">"+ShowDetailInfo.getRouteDestinationFinal(item)));
				} else if (item.routeId.startsWith("sin") || item.routeId.startsWith("ptl")) {
					holder.mRouteName.setSingleLine(false);
					holder.mRouteName.setText(Html.fromHtml("<font color=\"#55aabb\"><b>"+item.routeName()+"<br>"+ShowDetailInfo.getRouteDestinationFinal(item)+"</b></font>"));
				} else {
					if (mShowTransferRoute != null) {
						holder.mRouteName.setSingleLine(true);
						holder.mRouteNameHead.setVisibility(View.VISIBLE);
						String hasSpace = "";
						if (ShowDetailInfo.formatRouteColor(holder.mRouteNameHead, item.routeId)) {
							hasSpace = " ";
						}
						holder.mRouteNameHead.setTypeface(holder.mRouteNameHead.getTypeface(), Typeface.BOLD);
						holder.mRouteNameHead.setText(hasSpace + item.routeName() + " ");
						holder.mRouteName.setText(ShowDetailInfo.getRouteDestinationFinal(item));
					} else {
						holder.mRouteName.setSingleLine(true);
						holder.mRouteName.setText(item.routeName() +" - "+ ShowDetailInfo.getRouteDestinationFinal(item));
					}
				}			
			
				// The background set is chosen by mRecentFontIndex / 3 with integer division, so
				// index 7 uses set 2. The text colour comes from the font settings, falling back
				// to a colour derived from estimateTime when those give null.
				Drawable backgroundDrawable = ArrivalTimeColor.getArrivalTimeBackgroundDrawable(activity, item.estimateTime, RecentFontSize.getBackgroundDrawableNearestArrivalAndNearestStop(mRecentFontIndex / 3));
				Integer color = RecentFontSize.getArrivalTimeColorNearestArrivalAndNearestStop(mRecentFontIndex);
				if (color == null) {
					color = ArrivalTimeColor.getArrivalTimeBackgroundColor(item.estimateTime);
				}
				// Extra style draws the time in the vertical-line block and hides the usual time
				// and pointer. The other styles colour mArrivalTime instead.
				if (mExtraStyle) {
					holder.mArrivalTime.setVisibility(View.GONE);
					holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
					holder.mArrivalTimeTvLine.setVisibility(View.VISIBLE);
					holder.mArrivalTimeTvLineSub.setVisibility(View.GONE);
					holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
							mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
					holder.mArrivalTimeTvLineMain.setTextColor(color);
					holder.mArrivalTimeTvLineSub.setTextColor(color);
					holder.mArrivalTimeVerticalLine.setBackgroundDrawable(
							activity.getResources().getDrawable(R.drawable.linklineverticallong));
				} else 
					holder.mArrivalTime.setTextColor(color);
				
				if (mExtraStyle) {
					holder.mArrivalTimeTvLine.setBackground(backgroundDrawable);
					holder.mArrivalTimeTvLineMain.setTextColor(color);
					holder.mArrivalTimeTvLineSub.setTextColor(color);
				} else {
					holder.mArrivalTime.setBackground(backgroundDrawable);
					// Bubble style adds a pointer matching the estimate. If no drawable fits, the
					// pointer becomes INVISIBLE rather than GONE, so it still takes up its space.
					if (mIsBubbleType) {
						Drawable d = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, item.estimateTime, triangleType);
						if (d == null) {
							holder.mArrivalTimeImgTriangleSrc.setVisibility(View.INVISIBLE);
						} else {
							holder.mArrivalTimeImgTriangleSrc.setImageDrawable(d);
						}
					}
				}
				// The time text takes the first matching case, so the order matters. For these
				// groups, a CTA- or OCT-group row coded -98 with a platform shows the first five
				// characters of the first "@@" piece, so "08:15@@x" shows "08:15"; that piece must
				// be at least five characters long. Otherwise the estimate is formatted with the
				// download queue id.
				if (CityGroups.isLOSGroupCity(item.routeId) || item.routeId.startsWith("sin")
						|| CityGroups.isNYCGroupCity(item.routeId) || item.routeId.startsWith("bru")
						|| DownloadEstimateTime.isCTAGroupCity(item.routeId) 
						|| DownloadEstimateTime.isOCTGroupCity(item.routeId)
						|| item.routeId.startsWith("bar")
						|| item.routeId.startsWith("lot") ) {
					if (item.estimateTime == -98 && item.platform != null && !item.platform.isEmpty()
						&& (DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId))) {
						if (mExtraStyle)
							holder.mArrivalTimeTvLineMain.setText(item.platform.split("@@")[0].substring(0, 5));
						else
							holder.mArrivalTime.setText(item.platform.split("@@")[0].substring(0, 5));
					} else if (mExtraStyle) {
							ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, 
								holder.mArrivalTimeTvLineSub, item.estimateTime,
								DownloadEstimateTime.downloadQueueId(item), mCircleDigitFontSize, arrivalTimeText);
					} else
						holder.mArrivalTime.setText(
							ShowDetailInfo.convertEstimateTime(item.estimateTime, 
							DownloadEstimateTime.downloadQueueId(item)));
				} else if ((item.routeId.startsWith("ire") 
						|| item.routeId.startsWith("wil")) 
						&& item.platform != null && !item.platform.isEmpty()) {
					// ire and wil rows with a platform show its second "@@" piece, so the platform
					// must contain "@@" at least once.
					if (mExtraStyle)
						holder.mArrivalTimeTvLineMain.setText(item.platform.split("@@")[1]);
					else
						holder.mArrivalTime.setText(item.platform.split("@@")[1]);
				} else if (item.estimateTime == -98 
						&& item.platform != null && DownloadEstimateTime.isSupportedGFTSCity(item.routeId) ) {
					// A -98 row passing DownloadEstimateTime.isSupportedGFTSCity shows the first
					// "@@" piece of platform. A null platform falls through to the next case.
					if (mExtraStyle)
						holder.mArrivalTimeTvLineMain.setText(item.platform.split("@@")[0]);
					else
						holder.mArrivalTime.setText(item.platform.split("@@")[0]);
				} else if (item.estimateTime == -98) {
					// Any other -98 row shows the platform text as it is.
					if (mExtraStyle)
						holder.mArrivalTimeTvLineMain.setText(item.platform);
					else
						holder.mArrivalTime.setText(item.platform);
				} else if (item.routeId.startsWith("ptl")) {
					// ptl formats the estimate with the download queue id, while the final case
					// formats it with the routeId.
					if (mExtraStyle)
						ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, 
							holder.mArrivalTimeTvLineSub, item.estimateTime,
							DownloadEstimateTime.downloadQueueId(item), mCircleDigitFontSize, arrivalTimeText); 
					else
						holder.mArrivalTime.setText(
							ShowDetailInfo.convertEstimateTime(item.estimateTime, 
							DownloadEstimateTime.downloadQueueId(item)));
				} else {
					if (mExtraStyle)
						ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, 
							holder.mArrivalTimeTvLineSub, item.estimateTime, item.routeId, mCircleDigitFontSize, arrivalTimeText); 
					else			
						holder.mArrivalTime.setText(
							ShowDetailInfo.convertEstimateTime(item.estimateTime, 
							item.routeId));
				}
				// Width is in raw pixels, not dp, so its physical size varies with screen density.
				holder.mArrivalTime.setWidth(235);
				holder.mArrivalTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				// The separate platform line appears only for prefixes and groups outside this
				// list, and only when platform is non-empty.
				if (!item.routeId.startsWith("kee") 
						&& !item.routeId.startsWith("htp") 
						&& !item.routeId.startsWith("tmr") 
						&& !item.routeId.startsWith("tam")
						&& !item.routeId.startsWith("kmr")
						&& !item.routeId.startsWith("hkb") 
						&& !item.routeId.startsWith("hkg") 
						&& !item.routeId.startsWith("hkt")
						&& !item.routeId.startsWith("hkf") 
						&& !item.routeId.startsWith("wil") 
						&& !item.routeId.startsWith("ire") 
						&& !item.routeId.startsWith("tpe") 
						&& !item.routeId.startsWith("ntp")
						&& !item.routeId.startsWith("tao") 
						&& !item.routeId.startsWith("tai") 
						&& !item.routeId.startsWith("hua")
						&& !item.routeId.startsWith("yil") 
						&& !item.routeId.startsWith("nan")
						&& !item.routeId.startsWith("chc") 
						&& !item.routeId.startsWith("cyc")
						&& !item.routeId.startsWith("cyi") 
						&& !item.routeId.startsWith("yun") 
						&& !item.routeId.startsWith("mia")
						&& !item.routeId.startsWith("hsn")
						&& !item.routeId.startsWith("hsc") 
						&& !item.routeId.startsWith("pin") 
						&& !item.routeId.startsWith("pen")
						&& !item.routeId.startsWith("tch") 
						&& !item.routeId.startsWith("ksn")
						&& !item.routeId.startsWith("tan") 
						&& !item.routeId.startsWith("kin") 
						&& !item.routeId.startsWith("int")
						&& !CityGroups.isLOSGroupCity(item.routeId)
						&& !item.routeId.startsWith("lot")
						&& !CityGroups.isNYCGroupCity(item.routeId)
						&& !item.routeId.startsWith("ptl")
						&& !item.routeId.startsWith("sin")
						&& !item.routeId.startsWith("bru")
						&& !DownloadEstimateTime.isCTAGroupCity(item.routeId)
						&& !DownloadEstimateTime.isOCTGroupCity(item.routeId)
						&& !item.routeId.startsWith("bar")
						&& item.platform != null && !item.platform.isEmpty()) {
					holder.mPlatform.setVisibility(View.VISIBLE);
					holder.mPlatform.setText(item.platform);
				}
				// Routes passing isSupportedGFTSCity never show the platform line, even if the
				// check above showed it.
				if (DownloadEstimateTime.isSupportedGFTSCity(item.routeId)) {
					holder.mPlatform.setVisibility(View.GONE);
				}
				// The small-font setting shrinks the route name except for ptl, sin and lon.
				// Otherwise both name views use the style's size.
				if (Config.bDisplaySmallFont && !item.routeId.startsWith("ptl") && !item.routeId.startsWith("sin") && !item.routeId.startsWith("lon") ) {
					holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
				} else  {
					holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(mFontSize));
					holder.mRouteNameHead.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(mFontSize));				
				}
			}
			// bru, rom and sin rows also show platform, rendered as HTML, in the extra message
			// line.
			if ((item.routeId.startsWith("bru") || item.routeId.startsWith("rom") || item.routeId.startsWith("sin"))
					&& item.platform != null && !item.platform.isEmpty()) {
				holder.mAdditionalMsg.setVisibility(View.VISIBLE);
				holder.mAdditionalMsg.setText(Html.fromHtml(item.platform));
			}
			
			if (item.routeId.startsWith("sin") && item.plateNum != null && !item.plateNum.isEmpty()) {
				int estimateTime = item.estimateTime;
			}
			// Cleared when absent so a recycled view does not keep another row's index.
			if (mShowTransferRoute != null && item.transferPlatform != null) {
				holder.mTvRouteTransferIndex.setText(item.transferPlatform);
			} else if (mShowTransferRoute != null) {
				holder.mTvRouteTransferIndex.setText("");
			}
		}
			
		// Next-bus lines apply only to route rows outside route-only mode, and are hidden first
		// because views are recycled.
		holder.mLlNextBusInfo.setVisibility(View.GONE);		
		if (!bDisplayRouteOnly) {
			// AdaptorBusStop.getNextBusInfo returns a two-slot array; slot 1 holds the pieces
			// parsed below.
			String plateNumAll[] = AdaptorBusStop.getNextBusInfo(item.plateNum);
			String plateNumAllText = plateNumAll[0];
			String plateInfo = plateNumAll[1];
			// Hidden when Config.showNextBus is "0" or the snapshot flag is off, except for sin
			// routes and routes where CityGroups.isLOSGroupCity is true.
			if (Config.showNextBus.equals("0") || !mShowNextBusFlag) {
				if (!item.routeId.startsWith("sin") &&
						!CityGroups.isLOSGroupCity(item.routeId))
					plateInfo = null;
			}
			if (plateInfo != null && !plateInfo.isEmpty()) {
				// Reads at most two buses from "@@"-separated pieces of the form "a@b". For
				// example, "5@A@@12@B" calls formatNextBusString with ("5", "A") and then ("12",
				// "B"). A piece without "@" leaves its line empty.
				String platTemp[] = plateInfo.split("@@");
				String nextBus = "", next2Bus = "";
				for(int pi = 0; pi < 2 && pi < platTemp.length; pi++) {
					String p[] = platTemp[pi].split("@");
					if (p.length >= 2)
						if (pi == 0)
							nextBus = AdaptorBusStop.formatNextBusString(mLanguage, p[0], p[1]);
						else
							next2Bus = AdaptorBusStop.formatNextBusString(mLanguage, p[0], p[1]);
				}
				holder.mLlNextBusInfo.setVisibility(View.VISIBLE);
				holder.mTvNextBusInfo1.setText(Html.fromHtml(nextBus));
				holder.mTvNextBusInfo2.setText(Html.fromHtml(next2Bus));
			}
		}
		// The click listeners read the row's StopInfo from this tag at click time, so it must be
		// set on every bind.
		holder.mImgBtnFavorite.setTag(item);
		
		return convertView;
	}

	/**
	 * Runs when the stop-folder dialog closes. It reloads favourites from FavoriteStop and
	 * repaints the last clicked button from the reloaded "STOPNAME" key. If no button was clicked
	 * yet, the resulting exception is swallowed.
	 */
	DialogInterface.OnDismissListener onAddFavoriteStopNameDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			try {
			favoriteStop = FavoriteStop.readFavoriteStop();
			View v = mClickedFavoriteStopView;
			StopInfo stopInfo = (StopInfo) v.getTag();
			Drawable d;					
			String key = "STOPNAME:"+stopInfo.name()+":"+mLanguage;
			if (favoriteStop.keySet().contains(key)) {
				d = activity.getResources().getDrawable(
						R.drawable.favorite48);
			} else {				
				d = activity.getResources().getDrawable(
						R.drawable.favoriteempty48);
			}
			ImageButton img = (ImageButton) v;;
			img.setImageDrawable(d);
			} catch (Exception e) {};
		}
	};
	/**
	 * Last favourite button clicked. Both dismiss listeners share it, so only the most recent
	 * click is repainted.
	 */
	View mClickedFavoriteStopView;
	/**
	 * Same refresh for single-route favourites, using the "<stopId>:<routeId>" key.
	 */
	DialogInterface.OnDismissListener onAddFavoriteStopDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			
			try {
			favoriteStop = FavoriteStop.readFavoriteStop();
			View v = mClickedFavoriteStopView;
			StopInfo stopInfo = (StopInfo) v.getTag();
			Drawable d;					
			if (favoriteStop.keySet().contains(stopInfo.stopId+":"+stopInfo.routeId)) {
				d = activity.getResources().getDrawable(
						R.drawable.favorite48);
			} else {				
				d = activity.getResources().getDrawable(
						R.drawable.favoriteempty48);
			}
			ImageButton img = (ImageButton) v;;
			img.setImageDrawable(d);
			} catch (Exception e) {};
		}		
	};
	/**
	 * Pairs a stop key with its first entry and distance for the nearest-first sort in setData.
	 */
	public class StopDistance {
		StopInfo stopInfo;
		double distance;
		String stop;
		public StopDistance(StopInfo stopInfo, String stop, double distance) {
			this.stopInfo = stopInfo;
			this.distance = distance;
			this.stop = stop;
		}
	} 
}
