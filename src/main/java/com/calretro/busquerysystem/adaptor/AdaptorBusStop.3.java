package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquerysystem.ArrivalTimeColor;
import com.calretro.busquerysystem.LowFloorBus;
import com.calretro.busquerysystem.RouteStopActivity;
import com.calretro.busquerysystem.ShowDetailInfo;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.recentinfo.FavoriteStop;
import com.calretro.busquerysystem.recentinfo.RecentAutoHorizontal;
import com.calretro.busquerysystem.recentinfo.RecentFontSize;
import com.calretro.busquerysystem.recentinfo.RecentShowNextBus;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
	public ArrayList<StopInfo> stopInfoList;
	public ArrayList<String> nearStopLocationId;
    public HashMap<String, HashSet<String>> mBusNearStopInfo; // key stopId or stopLocationId, value set of plate nums
    public HashMap<String, String> favoriteStop;

    public ArrayList<String> mNextBusTime = null;
    int mShowType = 0;
	int mRecentFontIndex=0;
	
	String mGoBack=null;
    String mHkSchedule = null;
    HashMap<String,ArrayList<String>> mAllSchedule = null;    // setAllSchedule
    HashMap<String,String> mDirHasArrivalTime = null; // setAllSchedule
    HashMap<String,String> mHasStopSchedule = null;
    HashMap<String,String> mHasCarInfo = null;
    EstimatedDepart mEstimatedDepart = null;
    boolean bShowEstimatedDepart = false;
    RouteStopActivity parentRouteStopActivity = null;
	Activity activity;
	Context mContext;
	boolean mShowHorizontal = false;
    int selectedStop = -1;
    boolean mShowNextBusFlag = false;
    boolean bShowTravelTime = false;
    HashMap<String, Integer> mStopTravelTime = null;

    String mLanguage;

    public AdaptorBusStop(RouteStopActivity parent, Context context, Activity activity,  ArrayList<StopInfo> stopInfoList,
                          ArrayList<String> nearStopLocationId,
                          String goBack,
                          HashMap<String, HashSet<String>> busNearStopInfo,
                          ArrayList<RouteStopActivity.RouteFareBuffer> routeFareBuffer,
                          int showType,
						  String language,
						  String strEstimatedDepart
                          )
    {
		mRecentFontIndex = RecentFontSize.getFontIndex();
		mShowHorizontal = RecentFontSize.getHorizontalFlag();

        // Any exception here leaves the font index and horizontal flag as they were read above.
        try {
			String bAutoHorizontal = RecentAutoHorizontal.readRecentMode();
            int orientation = context.getResources().getConfiguration().orientation;
            boolean bLandScape = (orientation == Configuration.ORIENTATION_LANDSCAPE);

            if (stopInfoList.size() > 0) {
                String mRouteId = stopInfoList.get(0).routeId;
                boolean isSupportedHorizontalRouteId = RecentFontSize.isSupportedRouteId(mRecentFontIndex, mRouteId);
                if (mShowHorizontal && isSupportedHorizontalRouteId == false) {
                	mShowHorizontal = false;
                }
				// Landscape turns on horizontal display only when the auto mode has never been
				// saved (null) or is saved as "1".
				if (bLandScape && RecentFontSize.isSupportedHorizontalRouteId(mRouteId) && (bAutoHorizontal == null || bAutoHorizontal.equals("1"))) {
					mShowHorizontal = true;
					// Keeps the size step within its group of three while moving to the horizontal
					// styles; a stored index of 4 gives 4 % 3 = 1, so horizontalStyleIndex + 1.
					mRecentFontIndex = RecentFontSize.horizontalStyleIndex + (mRecentFontIndex % 3);
				}
            }
        } catch (Exception e) {}

        mShowNextBusFlag = RecentShowNextBus.bShowNextBus();

        if (stopInfoList != null && stopInfoList.size() > 0) {
            try {
                // Checked again because the landscape step may have changed both the flag and the
                // index; an unsupported style falls back to a supported index for the route.
                boolean bIsSupportedHorizontalRouteId = RecentFontSize.isSupportedRouteId(mRecentFontIndex, stopInfoList.get(0).routeId);
                if (mShowHorizontal && bIsSupportedHorizontalRouteId == false) {
                    mShowHorizontal = false;
                    mRecentFontIndex = RecentFontSize.getSupportedRouteStyleIndex(mRecentFontIndex, stopInfoList.get(0).routeId);
                }
            } catch (Exception e) {}
        }

        mLanguage = language;
        this.activity = activity;
        mContext = context;
        mShowType = showType;
        mGoBack = goBack;
        parentRouteStopActivity = parent;

	    favoriteStop = FavoriteStop.readFavoriteStop();
	    setData(stopInfoList, nearStopLocationId, goBack, busNearStopInfo, routeFareBuffer, strEstimatedDepart);
    }

    public void setData(ArrayList<StopInfo> stopInfoListIn,
    					ArrayList<String> nearStopLocationId,
                        String goBack,
                        HashMap<String, HashSet<String>> busNearStopInfo,
                        ArrayList<RouteStopActivity.RouteFareBuffer> routeFareBuffer,
						String strEstimatedDepart 
                        )
    {
        this.nearStopLocationId = nearStopLocationId;
        mBusNearStopInfo = null;
        mRouteFareBuffer =	routeFareBuffer;
        if (busNearStopInfo != null) {
            // HashMap.clone is shallow: the outer map is copied, but the HashSet values are still
            // shared with the caller.
            mBusNearStopInfo = (HashMap) busNearStopInfo.clone();
        }
        stopInfoList = new ArrayList<>();

        int index = 0;
        for (int i = 0; i < stopInfoListIn.size(); i++) {
            StopInfo stopInfo = stopInfoListIn.get(i);
            // An empty goBack keeps every direction; goBack must not be null.
            if (goBack.isEmpty() || stopInfo.goBack.equals(goBack)) {
                stopInfoList.add(stopInfo);
            }
            index ++;
            String goBack1 = stopInfo.goBack;
        }

        // For NYC group routes, a plateNum made of exactly two "@" parts is cut to its first part.
        // If the same plate follows on consecutive stops, only the first stop keeps it, so each
        // bus shows once. For example "A1@3", "A1@4", "B2@5" become "A1", null, "B2".
        String prePlateNum = "";
        for (StopInfo si : stopInfoList) {
            // Values without exactly two parts stay as they are, and prePlateNum carries past
            // them.
            if (Pd.isNYCGroupCity(si.routeId) && si.plateNum != null) {
                String temp[] = si.plateNum.split("@");
                if (temp.length == 2) {
                    if (temp[0].equals(prePlateNum)) {
                        si.plateNum = null;
                    } else {
                        si.plateNum = temp[0];
                        prePlateNum = temp[0];
                    }
                }
            }
        }
		// Must run after stopInfoList is rebuilt, because setEstimatedDepart reads the filtered
		// list and mBusNearStopInfo.
		mNextBusTime = null;
		setEstimatedDepart(strEstimatedDepart);
    }

    /**
     * Stores the caller's map itself, unlike setData, which clones it.
     */
    public void setBusNearStopInfo(HashMap<String, HashSet<String>> busNearStopInfo) {
        mBusNearStopInfo = busNearStopInfo;
    }

    public void setShowTravelime(boolean showTravelTime) {
        bShowTravelTime = showTravelTime;
    }

    public void setStopTravelTime(HashMap<String, Integer> stopTravelTime) {
        mStopTravelTime = stopTravelTime;
    }

	public void setNextBusTime(ArrayList<String> nextBusTime) {
		// Copies the list so later changes by the caller do not show here; a null argument throws.
		mNextBusTime = (ArrayList) nextBusTime.clone();
	}

    public void setAllSchedule( HashMap<String,ArrayList<String>> allSchedule,
                                HashMap<String,String> hasArrivalTime,
                                String hkSchedule,
                                HashMap<String,String> hasStopSchedule,
                                HashMap<String,String> hasCarInfo,
								HashMap<String, Integer> stopTravelTime
                                ) {
        mAllSchedule = allSchedule;
        mDirHasArrivalTime = hasArrivalTime;
        mHkSchedule = hkSchedule;
        mHasStopSchedule = hasStopSchedule;
        mHasCarInfo = hasCarInfo;
		mStopTravelTime = stopTravelTime;
    }

	public void setEstimatedDepart(String strEstimatedDepart) {
        mEstimatedDepart = new EstimatedDepart(strEstimatedDepart);
        // Departure times are only computed while bShowEstimatedDepart is set; otherwise the
        // object is just built from the string.
        if (bShowEstimatedDepart)
        	mEstimatedDepart.setEstimatedDepartTime(mLanguage, mGoBack, stopInfoList, mBusNearStopInfo);
	}

    public ArrayList<StopInfo> getStopInfoList() {
        return stopInfoList;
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
        return position;
    }
    
	ArrayList<RouteStopActivity.RouteFareBuffer> mRouteFareBuffer;
	/**
	 * A stop is in a buffer when the direction matches and the sequence lies in the inclusive
	 * range; with start 5 and end 8, stops 5 to 8 match. The first matching buffer wins.
	 */
	public boolean isInFareBuffer(StopInfo si) {
		boolean bInFareBuffer = false;
		if (mRouteFareBuffer != null) {
			for (RouteStopActivity.RouteFareBuffer rf : mRouteFareBuffer) {
				if (rf.goBack.equals(si.goBack) 
						&& si.sequenceNo >= rf.start 
						&& si.sequenceNo <= rf.end) {
					bInFareBuffer = true;
					break;
				}
			}
		}
		
		return bInFareBuffer;
	}
	
	public boolean isInFareBufferEnd(StopInfo si) {
		boolean bInFareBufferEnd = false;
		if (mRouteFareBuffer != null) {
			for (RouteStopActivity.RouteFareBuffer rf : mRouteFareBuffer) {
				if (rf.goBack.equals(si.goBack) 
						&& si.sequenceNo == rf.end) {
					bInFareBufferEnd = true;
					break;
				}
			}
		}
		return bInFareBufferEnd;
	}

    public int toPixel(Context context, int paddingDp) {
        int paddingPixel = 0;
        float density = context.getResources().getDisplayMetrics().density;
        // Truncates toward zero; 10 dp at density 2.625 gives 26 px.
        paddingPixel = (int) (paddingDp * density);
        return paddingPixel;
    }

    public void setSelected(final int position) {
        selectedStop = position;
    }

    // splits "plateNum<>rest" into {plateNum, rest}
    public static String[] getNextBusInfo(String plateNum) {
        // "AB12<>5" gives {"AB12", "5"}, and "null<>5" gives {null, "5"}. Input without "<>", or
        // starting with it, comes back whole with null rest.
        java.lang.String[] nextBusInfo = {plateNum, null};
        try {
            if (plateNum!=null && plateNum.contains("<>")) {
                int index = plateNum.indexOf("<>");
                if (index > 0) {
                    nextBusInfo[1] = plateNum.substring(index + "<>".length());
                    nextBusInfo[0] = plateNum.substring(0, index);
                    if (nextBusInfo[0].equals("null")) {
                        nextBusInfo[0] = null;
                    }
                }
            }
        } catch (Exception e) {

        }

        return nextBusInfo;
    }

    public View getViewRouteStopHorizontal(int position, View inView, ViewGroup parent) {
        View view = inView;
        ViewHolder holder;

        LayoutInflater inflater = activity.getLayoutInflater();

        // Recycled rows keep the previous stop's text, listeners, colours and visibility, so every
        // field below is set or reset on each call.
        if (inView == null) {
            view = inflater.inflate(R.layout.adaptor_routestophorizontal, null);

            holder = new ViewHolder();
            holder.mAdaptor = (LinearLayout) view.findViewById(R.id.LinearLayoutBusStop);
            holder.mStopName = (TextView) view.findViewById(R.id.tvAdaptorRouteStopHorizontalStopName);
            holder.mArrivalTime = (TextView) view.findViewById(R.id.tvAdaptorRouteStopHorizontalArrivalTime);
            holder.mPlateNum = (TextView) view.findViewById(R.id.tvAdaptorRouteStopHorizontalCircle);
            holder.mRouteStopFareSection = (TextView) view.findViewById(R.id.tvAdaptorRouteStopHorizontalFareSection);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        String arrivalTimeText[] =  RecentFontSize.getArrivalTimeText(mLanguage, mRecentFontIndex);
		RecentFontSize.getFontSize(mRecentFontIndex);

        Drawable drawCircle = null;

        StopInfo item = stopInfoList.get(position);
        String[] nextBusInfo = getNextBusInfo(item.plateNum);
        String plateNumSrc = nextBusInfo[0];
        holder.item = item;


        // Hidden by default and shown again only for the last stop of a fare buffer.
        holder.mRouteStopFareSection.setVisibility(View.GONE);
        holder.mStopName.setText(item.name());

		// Travel-time mode replaces the arrival text; a stop without an entry shows "-".
		if(bShowTravelTime) {
			String travelTime = "-";
			try {
				if(mStopTravelTime != null ) {
					Integer iTravelTime = mStopTravelTime.get(item.stopId);
					if (iTravelTime != null) {
						travelTime =  iTravelTime + Translation.translation(mLanguage,"分","m");
					}
				}
			} catch (java.lang.Exception e){}

			holder.mArrivalTime.setText(travelTime);
		} else if (item.estimateTime == -98 && item.platform  != null &&
                (DownloadEstimateTime.isSupportedGFTSCity(item.routeId)
                        || DownloadEstimateTime.isCTAGroupCity(item.routeId)
                        || DownloadEstimateTime.isOCTGroupCity(item.routeId)
                )) {

            String msg2[];
            msg2 = item.platform.split("@@");
            holder.mArrivalTime.setText(msg2[0].substring(0, 5));
        } else if (item.estimateTime == -98 && item.platform != null) {
            String msg2[];
            msg2 = item.platform.split("@@");
            holder.mArrivalTime.setText(msg2[0]);
        } else if (item.routeId.startsWith("ptl")) {
            holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, DownloadEstimateTime.downloadQueueId(item)));
        } else {
            holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTimeCircle(item.estimateTime, item.routeId, arrivalTimeText));
        }


        // Cleared first so a recycled row does not keep the plate or click handler of another
        // stop.
        holder.mPlateNum.setOnClickListener(null);
        holder.mPlateNum.setText("");
        drawCircle = activity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty);
        if (position == selectedStop) {
            drawCircle = activity.getResources().getDrawable(R.drawable.circlebackgroundplatformemptygreen);
        }

        if ( ( item.routeId.startsWith("htp") ||
                item.routeId.startsWith("rom") ||
                item.routeId.startsWith("tao") ||
                item.routeId.startsWith("tai") ||
                item.routeId.startsWith("hua") ||
                item.routeId.startsWith("yil") ||
                item.routeId.startsWith("nan") ||
                item.routeId.startsWith("chc") ||
                item.routeId.startsWith("cyc") ||
                item.routeId.startsWith("cyi") ||
                item.routeId.startsWith("yun") ||
                item.routeId.startsWith("mia") ||
                item.routeId.startsWith("hsn") ||
                item.routeId.startsWith("hsc") ||
                item.routeId.startsWith("pin") ||
                item.routeId.startsWith("pen") ||
                item.routeId.startsWith("tch") ||
				item.routeId.startsWith("ksn") ||
				item.routeId.startsWith("tan") ||
				item.routeId.startsWith("kin") ||
                item.routeId.startsWith("int") ||
                item.routeId.startsWith("ntp") ||
                item.routeId.startsWith("kee") ||
                item.routeId.startsWith("lon") ||
                Pd.isLOSGroupCity(item.routeId) ||
                (item.routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 1 || DownloadEstimateTime.downloadSourceTypeTpe == 11) )||
				(item.routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp == 1 || DownloadEstimateTime.downloadSourceTypeNtp == 11) )
        ) && plateNumSrc != null && !plateNumSrc.isEmpty()) {
			String plateNum = plateNumSrc;

			// replace removes every "@@" in the plate, not just a leading one.
			if (plateNum.startsWith("@@")) {
				plateNum = plateNum.replace("@@", "");
			}
			LowFloorBus.isLowFloorBus(plateNum);
			holder.mPlateNum.setText(plateNum);
			drawCircle = activity.getResources().getDrawable(R.drawable.car56right3);
			holder.mPlateNum.setOnClickListener(clickPlateNum);
			holder.mPlateNum.setTag(item);
        }


        // No near-stop plates are shown for these route prefixes.
        if (mBusNearStopInfo == null
                || item.routeId.startsWith("lon")
                || Pd.isLOSGroupCity(item.routeId)
                || item.routeId.startsWith("sin")
                || item.routeId.startsWith("lot")) {

        } else {
            HashSet<String> plateNums = null;
            // "nyc" routes look up the map by stopLocationId; all others use stopId.
            if ( item.routeId.startsWith("nyc")  ) {
                plateNums = mBusNearStopInfo.get(item.stopLocationId);
            } else {
                plateNums = mBusNearStopInfo.get(item.stopId);
            }
            if (plateNums != null) {
                StringBuilder sb = new StringBuilder();
                // HashSet order is not fixed, so plates joined one per line may come in any order.
                for (String plateNum : plateNums) {
                    if (!sb.toString().isEmpty()) {
                        sb.append("\n");
                    }
                    if (plateNum.startsWith("@@")) {
                        plateNum = plateNum.replace("@@", "");
                    }
                    LowFloorBus.isLowFloorBus(plateNum);
                    sb.append(plateNum);
                }
                boolean show = true;

                // show is true, so this block runs whenever plates were found for the stop.
                if (show
                        || item.routeId.startsWith("ptl")
                        || Pd.isNYCGroupCity(item.routeId)
                        || DownloadEstimateTime.isCTAGroupCity(item.routeId)
                        || DownloadEstimateTime.isOCTGroupCity(item.routeId)
                        || item.routeId.startsWith("bar")
                        || item.routeId.startsWith("wil")
                        || item.routeId.startsWith("ire")
                        ) {
                    // Replaces any plate text set by the route-prefix block above.
                    holder.mPlateNum.setText(sb.toString());
                    drawCircle = activity.getResources().getDrawable(R.drawable.car56right3);
                    holder.mPlateNum.setOnClickListener(clickPlateNum);
                    holder.mPlateNum.setTag(item);
                }
            }
        }

        boolean bFareBuffer=false;
        bFareBuffer = isInFareBuffer(item);
        // The background is set in both branches because rows are reused.
        if (bFareBuffer) {
            holder.mAdaptor.setBackgroundColor(Color.parseColor("#eeeeff"));
            if (isInFareBufferEnd(item)) {
                holder.mRouteStopFareSection.setVisibility(View.VISIBLE);
                holder.mRouteStopFareSection.setText(Translation.translation(mLanguage,"分段區間","FareSec."));
            }
        } else {
            holder.mAdaptor.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        // The drawable applied is the last one chosen: empty circle, green when selected, and the
        // car icon when a plate is shown.
        holder.mPlateNum.setBackground(drawCircle);

        if(bShowTravelTime) {
            holder.mArrivalTime.setTextColor(Color.parseColor("#000000"));
        } else {
			int color = ArrivalTimeColor.getArrivalTimeBackgroundColor(item.estimateTime);
			holder.mArrivalTime.setTextColor(color);
        }

  		// Any language code containing "en" gets the smaller stop-name size.
  		if (mLanguage.toLowerCase().contains("en")) {
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
 		} else {
			holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
		}
		holder.mArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));

        return view;
    }

	}
