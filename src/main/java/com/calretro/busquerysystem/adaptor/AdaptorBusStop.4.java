package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.ArrivalTimeColor;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.FontFace;
import com.calretro.busquerysystem.LowFloorBus;
import com.calretro.busquerysystem.RouteStopActivity;
import com.calretro.busquerysystem.SelectFavoriteStopFolder;
import com.calretro.busquerysystem.ShowDetailInfo;
import com.calretro.busquerysystem.ToastCompat;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.recentinfo.FavoriteStop;
import com.calretro.busquerysystem.recentinfo.RecentFontSize;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * List adapter that draws one StopInfo per row with its arrival time, plate numbers and favorite
 * state. Row look depends on mRecentFontIndex and on the route id prefix.
 */
public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {

    /**
     * Plate numbers near each stop. The key is stopLocationId for "nyc" routes and stopId for
     * others.
     */
    public HashMap<String, HashSet<String>> mBusNearStopInfo;
    View mClickedFavoriteStopView;
    public ArrayList<String> nearStopLocationId;
    /**
     * Indexed by row position, and read only when a row has no estimate (-1 or -99).
     */
    public ArrayList<String> mNextBusTime = null;
    /**
     * 0 lists stops with stop names, 1 lists routes with their heading.
     */
    int mShowType = 0;
    String mGoBack = null;
    HashMap<String, ArrayList<String>> mAllSchedule = null;
    HashMap<String, String> mDirHasArrivalTime = null;
    HashMap<String, String> mHasStopSchedule = null;
    EstimatedDepart mEstimatedDepart = null;
    HashMap<String, String> fullStopSchedule = new HashMap<>();
    Context mContext;
    /**
     * Keys have the form "stopId:routeId".
     */
    public HashMap<String, String> favoriteStop;

    Activity activity;
    boolean mShowNextBusFlag = false;
    public ArrayList<StopInfo> stopInfoList;
    int mRecentFontIndex = 0;
    String mLanguage;
    boolean mShowHorizontal = false;
    public Integer mPlateNumHeight = null;

    public static String noEnRoute = "No current prediction";
    public static String noOtherRoute = "No other prediction";
    boolean bShowEstimatedDepart = false;


    /**
     * Binds one row, resetting a recycled view before applying the style, the route-specific text
     * and the click handlers.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        int mFontSize = RecentFontSize.getFontSize(mRecentFontIndex);
        boolean mExtraStyle = RecentFontSize.isExtraStyle(mRecentFontIndex);
        boolean mIsBubbleType = RecentFontSize.isBubbleType(mRecentFontIndex);
        boolean mIsMiddleType = RecentFontSize.isMiddleType(mRecentFontIndex);
        boolean mIsImgLineVisible = RecentFontSize.isImgLineVisible(mRecentFontIndex);
        int mCircleDigitFontSize = RecentFontSize.getCircleDigitFontSize(mRecentFontIndex);
        String[] arrivalTimeText = RecentFontSize.getArrivalTimeText(mLanguage, mRecentFontIndex);
        Integer[] triangleType = RecentFontSize.getTrianglePointerType(mRecentFontIndex);
        Integer mVerticalImgLine = RecentFontSize.getVerticalImgLine(mRecentFontIndex);
        Integer mBorderBackground = RecentFontSize.getBorderBackground(mRecentFontIndex);
        Integer mStopNameColor = RecentFontSize.getStopNameColor(mRecentFontIndex);

        // Horizontal mode uses its own row layout and skips the ViewHolder binding below.
        if (mShowHorizontal) {
            return getViewRouteStopHorizontal(position, convertView, parent);
        }

        ViewHolder holder;
        // Fonts are applied only when a row is inflated. Recycled rows keep theirs, and the holder
        // is reused through the view tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adaptor_busstop, null);
            holder = new ViewHolder();
            holder.mStopName = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopStopName);
            FontFace.setFont(mLanguage, mContext, holder.mStopName);
            holder.mArrivalTime = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopArrivalTime);
            holder.mArrivalTimeImgTriangleSrc = (ImageView) convertView.findViewById(R.id.ivAdaptorBusStopArrivalTimeTriangleSrc);
            FontFace.setFont(mLanguage, mContext, holder.mArrivalTime);
            holder.mPlateNum = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopPlateNum);
            FontFace.setFont(mLanguage, mContext, holder.mPlateNum);
            holder.mPlatform = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopPlatform);
            FontFace.setFont(mLanguage, mContext, holder.mPlatform);
            holder.mAdditionalMsg = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopAdditionalMsg);
            FontFace.setFont(mLanguage, mContext, holder.mAdditionalMsg);
            holder.mArrivalTimePb = (ProgressBar) convertView.findViewById(R.id.tvAdaptorBusStopArrivalTimeProgress);
            holder.mArrivalTimeImg = (ImageView) convertView.findViewById(R.id.ivAdaptorBusStopArrivalTime);
            holder.mArrivalTimeImgLine = (ImageView) convertView.findViewById(R.id.ivAdaptorBusStopArrivalTimeVerticalLine);
            holder.mArrivalTimeTvLine = (RelativeLayout) convertView.findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLine);
            holder.mArrivalTimeTvLineMain = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLineMain);
            holder.mArrivalTimeTvLineSub = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLineSub);
            holder.mArrivalTimeImgTriangle = (ImageView) convertView.findViewById(R.id.ivAdaptorBusStopArrivalTimeTriangle);
            holder.mFavorite = (ImageButton) convertView.findViewById(R.id.imgBtnAdaptorBusStopFavorite);
            holder.mStopNameHead = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopStopNameHead);
            FontFace.setFont(mLanguage, mContext, holder.mStopNameHead);
            holder.mStopNo = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopStopNo);
            holder.mAdaptor = (LinearLayout) convertView.findViewById(R.id.LinearLayoutBusStop);
            holder.mllArrivalTime = (RelativeLayout) convertView.findViewById(R.id.llBusStopArrivalTime);
            holder.mllParentArrivalTime = (LinearLayout) convertView.findViewById(R.id.LinearLayoutParentBusStopArrivalTime);
            holder.mllLinkedLine = (RelativeLayout) convertView.findViewById(R.id.llLinkLine);

            holder.mLlNextBusInfo = (LinearLayout) convertView.findViewById(R.id.llAdaptorBusStopNextBusInfo);
            holder.mTvNextBusInfo1 = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopNextBusInfo1);
            holder.mTvNextBusInfo2 = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopNextBusInfo2);

            holder.mRefresh = (ImageButton) convertView.findViewById(R.id.imgBtnAdaptorBusStopRefresh);
            holder.mShowSchedule = (ImageButton) convertView.findViewById(R.id.imgBtnAdaptorBusStopShowSchedule);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        // A recycled row keeps every visibility its previous item left behind, so each view is
        // first put back to a default here. The branches below only switch views on or off from
        // this baseline. Dropping a reset line lets one item's state leak into the next row.
        holder.mllLinkedLine.setVisibility(View.GONE);
        holder.mPlateNum.setVisibility(View.VISIBLE);
        holder.mPlatform.setVisibility(View.GONE);

        holder.mAdditionalMsg.setVisibility(View.GONE);
        holder.mArrivalTime.setVisibility(View.VISIBLE);
        holder.mArrivalTimeImgTriangleSrc.setVisibility(View.VISIBLE);
        holder.mArrivalTimePb.setVisibility(View.GONE);
        holder.mArrivalTimeImg.setVisibility(View.GONE);
        holder.mArrivalTimeImgLine.setVisibility(View.GONE);
        holder.mArrivalTimeTvLine.setVisibility(View.GONE);
        holder.mArrivalTimeTvLineSub.setVisibility(View.GONE);
        holder.mArrivalTimeImgTriangle.setVisibility(View.GONE);

        holder.mStopNameHead.setVisibility(View.GONE);
        holder.mLlNextBusInfo.setVisibility(View.GONE);
        holder.mRefresh.setVisibility(View.GONE);
        holder.mShowSchedule.setVisibility(View.GONE);

        holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
        if (mExtraStyle) {
            holder.mArrivalTimeTvLineMain.setTextColor(Color.parseColor("#000000"));
        }
        // Measures the plate number once, using sample text, with unspecified size constraints.
        // The height is kept in the public mPlateNumHeight, and later rows reuse it without
        // measuring again. Any failure here is swallowed so that the row still renders.
        try {
            // Measure the plate number height once and cache it
            if (mPlateNumHeight == null) {
                holder.mPlateNum.setText("ONE");
                holder.mPlateNum.measure(0, 0);
                mPlateNumHeight = holder.mPlateNum.getMeasuredHeight();
            }
            // The "Predicting" state near the end starts an infinite alpha animation on
            // mAdditionalMsg. Rebinding must stop that animation and restore full alpha, or a
            // recycled row keeps blinking for an unrelated stop.
            holder.mAdditionalMsg.setAlpha(1);
            holder.mAdditionalMsg.clearAnimation();
        } catch (Exception e) {

        }


        StopInfo item = stopInfoList.get(position);

        // In mShowType 0 the favorite button is hidden. Otherwise it shows filled or empty
        // depending on the "stopId:routeId" key in favoriteStop.
        if (mShowType == 0) {
            holder.mFavorite.setVisibility(View.GONE);
            Drawable favoriteList = activity.getResources().getDrawable(R.drawable.menu48);
            holder.mFavorite.setImageDrawable(favoriteList);
        } else {
            holder.mFavorite.setVisibility(View.VISIBLE);
            if (favoriteStop.keySet().contains(item.stopId + ":" + item.routeId)) {
                Drawable favorite = activity.getResources().getDrawable(R.drawable.favorite48);
                holder.mFavorite.setImageDrawable(favorite);
            } else {
                Drawable favoriteEmpty = activity.getResources().getDrawable(R.drawable.favoriteempty48);
                holder.mFavorite.setImageDrawable(favoriteEmpty);
            }
        }
        holder.item = item;
        // Element 0 is the plate source used for badges and element 1 is the next-bus text. The
        // next-bus text is dropped when the global setting is "0" or mShowNextBusFlag is off.
        String[] nextBusInfos = getNextBusInfo(item.plateNum);
        String plateNumSrc = nextBusInfos[0];
        String nextBusInfo = nextBusInfos[1];
        if (Config.showNextBus.equals("0")) {
            nextBusInfo = null;
        }
        if (!mShowNextBusFlag) {
            nextBusInfo = null;
        }

        try {
            if (RouteStopActivity.bUsedLinkedLineArrival(item.routeId) || mExtraStyle || mIsMiddleType) {

                LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                llLayoutParams.setMargins(0, 0, 0, 0);
                holder.mllParentArrivalTime.setLayoutParams(llLayoutParams);
                RelativeLayout.LayoutParams llLayoutParamsArrivalTime = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // Converts 5 dp to pixels. For example, density 3.0 gives 15 px.
                int paddingDp = 5;
                float density = mContext.getResources().getDisplayMetrics().density;
                int paddingPixel = (int) (paddingDp * density);
                llLayoutParamsArrivalTime.setMargins(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
                holder.mArrivalTime.setLayoutParams(llLayoutParamsArrivalTime);
                holder.mAdaptor.setPadding(0, 0, 0, 0);
                // Middle type without a linked line and without extra style uses mllLinkedLine.
                // The other combinations draw the vertical line and pointer.
                if (!RouteStopActivity.bUsedLinkedLineArrival(item.routeId) && !mExtraStyle) {
                    holder.mllLinkedLine.setVisibility(View.VISIBLE);
                } else {
                    if (mIsImgLineVisible || RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                        holder.mArrivalTimeImgLine.setVisibility(View.VISIBLE);
                    } else {
                        holder.mArrivalTimeImgLine.setVisibility(View.INVISIBLE);
                    }
                    holder.mArrivalTimeTvLine.setVisibility(View.VISIBLE);
                    holder.mArrivalTimeImgTriangle.setVisibility(View.VISIBLE);
                    Drawable bg;
                    if (mBorderBackground != null) {
                        bg = activity.getResources().getDrawable(mBorderBackground.intValue());
                    } else {
                        bg = activity.getResources().getDrawable(R.drawable.border_rectangle);
                    }
                    holder.mllParentArrivalTime.setBackground(bg);
                    LinearLayout.LayoutParams llLayoutParamsArrivalTime2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    if (!mExtraStyle) {
                        llLayoutParamsArrivalTime2.setMargins(toPixel(mContext, 5), 0, toPixel(mContext, 10), 0);
                    }
                    holder.mllArrivalTime.setLayoutParams(llLayoutParamsArrivalTime2);
                }
                if (mExtraStyle && !RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                    holder.mArrivalTime.setVisibility(View.GONE);
                    holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
                    holder.mArrivalTimeImgLine.setImageDrawable(activity.getResources().getDrawable(mVerticalImgLine));
                }
                if (mIsMiddleType) {
                    holder.mArrivalTime.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    holder.mArrivalTimeImgTriangleSrc.setVisibility(View.VISIBLE);
                }
                // Routes starting with "lot", "wdc" or "wdt" hide all linked-line decorations,
                // even in the styles that would show them.
                if (item.routeId.startsWith("lot") || item.routeId.startsWith("wdc") || item.routeId.startsWith("wdt")) {
                    holder.mArrivalTimeTvLine.setVisibility(View.GONE);
                    holder.mArrivalTimeImgTriangle.setVisibility(View.GONE);
                    holder.mArrivalTimeImgLine.setVisibility(View.GONE);
                    holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
                    holder.mllLinkedLine.setVisibility(View.GONE);
                }
            }
            // Plain style, or a linked line, drops the source pointer and uses 3/6 dp side
            // margins.
            if ((!mIsBubbleType && !mExtraStyle && !mIsMiddleType) || RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
                RelativeLayout.LayoutParams llLayoutParamsArrivalTime = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                llLayoutParamsArrivalTime.setMargins(toPixel(mContext, 3), 0, toPixel(mContext, 6), 0);
                holder.mArrivalTime.setLayoutParams(llLayoutParamsArrivalTime);
            }
            // Bubble style on releases whose version string compares at or below "5.0" shrinks the
            // pointer image to 24 raw pixels. The comparison is on strings, not numbers.
            if (mIsBubbleType) {
                String osVersion = android.os.Build.VERSION.RELEASE;
                if (osVersion.compareTo("5.0") <= 0) {
                    holder.mArrivalTimeImgTriangleSrc.getLayoutParams().height = 24;
                    holder.mArrivalTimeImgTriangleSrc.getLayoutParams().width = 24;

                }
            }
        } catch (Exception e) {

        }
        holder.mStopName.setSingleLine(false);


        if(DownloadEstimateTime.isOCTGroupCity(item.routeId)) {
            holder.mRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Climbs at most 10 parents to reach the view whose tag is the ViewHolder.
                    // That tag is set on mAdaptor further down.
                    View holder = (View) v.getParent();
                    int count = 0;
                    while(holder.getTag() == null && count < 10) {
                        holder = (View)holder.getParent();
                        ++count;
                    }
                    if(holder != null) {
                        ViewHolder viewHolder = (ViewHolder)holder.getTag();
                        // The integer picks the action: 2 comes from the refresh button, 1 from
                        // the schedule button, and 0 from taps on the arrival time.
                        enableDownloadLondonBusStatus(viewHolder, 2);
                    }
                }
            });
            holder.mShowSchedule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View holder = (View) v.getParent();
                    int count = 0;
                    while(holder.getTag() == null && count < 10) {
                        holder = (View)holder.getParent();
                        ++count;
                    }
                    if(holder != null) {
                        ViewHolder viewHolder = (ViewHolder)holder.getTag();
                        enableDownloadLondonBusStatus(viewHolder, 1);
                    }
                }
            });
        }
        // Favorite
        if (DownloadEstimateTime.isSupportedGFTSCity(item.routeId) || item.routeId.startsWith("bru") || item.routeId.startsWith("wil") || item.routeId.startsWith("ire") || Pd.isNYCGroupCity(item.routeId) || DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId) || item.routeId.startsWith("bar") || item.routeId.startsWith("lot") || Pd.isLOSGroupCity(item.routeId)) {
            // The favorite button's tag is the StopInfo of the bound item, set further down. It is
            // read when the button is clicked, so a recycled row acts on its current stop. A null
            // tag makes the click do nothing.
            holder.mFavorite.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    StopInfo stopInfo = (StopInfo) v.getTag();
                    mClickedFavoriteStopView = v;
                    if (stopInfo == null) {
                        return;
                    }

                    // In list mode (mShowType 0) the button opens the stop itself. In the other
                    // mode it toggles the favorite.
                    if (mShowType == 0) {
                        View holder = (View) v.getParent();
                        int count = 0;
                        while(holder.getTag() == null && count < 10) {
                            holder = (View)holder.getParent();
                            ++count;
                        }
                        clickStop(holder, stopInfo);
                    } else {
                        ImageButton img = (ImageButton) v;
                        if (favoriteStop.keySet().contains(stopInfo.stopId + ":" + stopInfo.routeId)) {
                            // Removal updates both the in-memory map and the stored FavoriteStop
                            // list under the same "stopId:routeId" key. Adding goes through the
                            // folder picker instead, which reports back through
                            // onAddFavoriteStopDismissListener.
                            favoriteStop.remove(stopInfo.stopId + ":" + stopInfo.routeId);
                            FavoriteStop.remove(stopInfo.stopId + ":" + stopInfo.routeId);
                            Drawable favoriteList = activity.getResources().getDrawable(R.drawable.favoriteempty48);
                            img.setImageDrawable(favoriteList);
                            ToastCompat.makeText(mContext, Translation.translation("移除常用站牌"), Toast.LENGTH_SHORT).show();

                        } else {
                            SelectFavoriteStopFolder sfs = new SelectFavoriteStopFolder();
                            sfs.showFavoriteStopFolder(activity, mContext, mLanguage, stopInfo.stopId + ":" + stopInfo.routeId, stopInfo.stopLocationId, onAddFavoriteStopDismissListener);

                        }
                    }
                }
            });
        }


        if (item.routeId.startsWith("bru") || item.routeId.startsWith("wil") || item.routeId.startsWith("ire") || Pd.isNYCGroupCity(item.routeId) || DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId) || item.routeId.startsWith("bar") || item.routeId.startsWith("lot")) {
            holder.mArrivalTime.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    // The listener reads the holder from the view tag when the tap happens, not
                    // from the item that was bound when the listener was set. The row may have
                    // been recycled for another route since then, so the route test is repeated
                    // before downloading.
                    if (holder.item.routeId.startsWith("bru") || holder.item.routeId.startsWith("wil") || holder.item.routeId.startsWith("ire") || Pd.isNYCGroupCity(holder.item.routeId) || DownloadEstimateTime.isCTAGroupCity(holder.item.routeId) || DownloadEstimateTime.isOCTGroupCity(holder.item.routeId) || holder.item.routeId.startsWith("bar") || holder.item.routeId.startsWith("lot")) {
                        enableDownloadNYCBusStatus(holder);
                    }
                }
            });
            if (mExtraStyle) {
                holder.mArrivalTimeTvLine.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        if (holder.item.routeId.startsWith("bru") || holder.item.routeId.startsWith("wil") || holder.item.routeId.startsWith("ire") || Pd.isNYCGroupCity(holder.item.routeId) || DownloadEstimateTime.isCTAGroupCity(holder.item.routeId) || DownloadEstimateTime.isOCTGroupCity(holder.item.routeId) || holder.item.routeId.startsWith("bar") || holder.item.routeId.startsWith("lot")) {
                            enableDownloadNYCBusStatus(holder);
                        }
                    }
                });

            }
            holder.mArrivalTimeImg.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    if (holder.item.routeId.startsWith("bru") || holder.item.routeId.startsWith("wil") || holder.item.routeId.startsWith("ire") || Pd.isNYCGroupCity(holder.item.routeId) || DownloadEstimateTime.isCTAGroupCity(holder.item.routeId) || DownloadEstimateTime.isOCTGroupCity(holder.item.routeId) || holder.item.routeId.startsWith("bar") || holder.item.routeId.startsWith("lot")) {
                        enableDownloadNYCBusStatus(holder);
                    }
                }
            });
        }
        if (mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack) || DownloadEstimateTime.isSupportedGFTSCity(item.routeId) || item.routeId.startsWith("lon")) {
            // setOnClickListener replaces the previous listener. When both route tests match, this
            // branch wins over the one above, and the "tmr" and fare-info branches below win over
            // this one.
            holder.mArrivalTime.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    enableDownloadLondonBusStatus(holder, 0);
                }
            });
            if (mExtraStyle) {
                holder.mArrivalTimeTvLine.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        enableDownloadLondonBusStatus(holder, 0);
                    }
                });
            }
            holder.mArrivalTimeImg.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    enableDownloadLondonBusStatus(holder, 0);
                }
            });
        }
        if (item.routeId.startsWith("tmr")) {
            holder.mArrivalTime.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    StopInfo si = holder.item;
                    if (si != null) {
                        // The last three characters of stopLocationId pick the document to open.
                        // For example, "tmr0107" gives "107". Ids of three characters or fewer do
                        // nothing.
                        if (si.stopLocationId.length() > 3) {
                            String stationId = si.stopLocationId.substring(si.stopLocationId.length() - 3);
                            String url = "http://web.metro.taipei/img/ALL/TTPDF/" + stationId + ".pdf";
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            mContext.startActivity(browserIntent);
                        }
                    }
                }
            });

            if (mExtraStyle) {
                holder.mArrivalTimeTvLine.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        StopInfo si = holder.item;
                        if (si != null) {
                            if (si.stopLocationId.length() > 3) {
                                String stationId = si.stopLocationId.substring(si.stopLocationId.length() - 3);
                                String url = "http://web.metro.taipei/img/ALL/TTPDF/" + stationId + ".pdf";
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                mContext.startActivity(browserIntent);
                            }
                        }
                    }
                });

            }

        }

        convertView.setBackgroundColor(Color.parseColor("#ffffff"));
        boolean inFareBuffer = isInFareBuffer(item);
        // A nearby stop is highlighted with fixed colours, overriding the style's stop name
        // colour. Other rows lose any earlier highlight background.
        if (nearStopLocationId.contains(item.stopLocationId)) {
            holder.mStopName.setTextColor(Color.parseColor("#8b0f04"));
            holder.mStopName.setBackgroundColor(Color.parseColor("#f0cc16"));
        } else {
            if (mStopNameColor != null) {
                holder.mStopName.setTextColor(mStopNameColor.intValue());
            } else {
                holder.mStopName.setTextColor(Color.BLACK);
            }
            holder.mStopName.setBackground(null);
        }

        if (mShowType == 0) {

            String stopNoHead = "";
            if (Pd.isLOSGroupCity(item.routeId) || Pd.isNYCGroupCity(item.routeId)) {
                String stopName = item.name();
                stopName = stopName.replace("MTA_", "");
                String stopNo = "";
                try {
                    // Splits the stop name at the '#' that is followed only by digits up to the
                    // end. For example, "Main St#1234" gives "Main St" and "1234". For "wdt"
                    // routes the number may start with other characters. If there is no match, the
                    // whole name shows and the number stays empty.
                    String reg = "(.*?)#(\\d+$)";
                    if (item.routeId.startsWith("wdt")) {
                        reg = "(.*?)#(.*?\\d+$)";
                    }
                    Pattern pat = Pattern.compile(reg);
                    Matcher matcher = pat.matcher(stopName);
                    if (matcher.find()) {

                        stopName = matcher.group(1);
                        stopNo = matcher.group(2);
                    }
                } catch (Exception ex) {

                }

                holder.mStopNo.setVisibility(View.VISIBLE);
                holder.mStopName.setText(stopName);
                holder.mStopNo.setText(stopNoHead + stopNo);
            } else if (item.routeId.startsWith("rom") || item.routeId.startsWith("wil") || item.routeId.startsWith("ire") || item.routeId.startsWith("ptl") || item.routeId.startsWith("sin") || DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId) || item.routeId.startsWith("bar")) {
                holder.mStopNo.setVisibility(View.VISIBLE);
                String stopName = item.name();
                // The displayed number is stopLocationId without its three-character route prefix.
                // "bar" routes keep the second dot-separated piece. OCT group routes map it
                // through londonLaptIdStopId, and keep it unchanged when there is no entry.
                String stopNo = item.stopLocationId.substring(3);
                if (item.routeId.startsWith("bar")) {
                    stopNo = item.stopLocationId.substring(3);
                    String[] temp2 = stopNo.split("\\.");
                    if (temp2.length >= 2) {
                        stopNo = temp2[1];
                    }

                } else if (DownloadEstimateTime.isOCTGroupCity(item.routeId)) {
                    stopNo = item.stopLocationId.substring(3);
                    String temp2 = (String) ReadBusInfoDB.londonLaptIdStopId.get(stopNo);
                    if (temp2 != null) {
                        stopNo = temp2;
                    }
                }
                holder.mStopName.setText(stopName);
                holder.mStopNo.setText(stopNoHead + stopNo);
                if (!Config.bShowLocationId) {
                    holder.mStopNo.setVisibility(View.GONE);
                }
            } else {
                holder.mStopName.setText(item.name());
            }
        } else if (mShowType == 1) {
            String showText = "";
            RouteInfo ri = ReadBusInfoDB.getRouteInfo(item.routeId);
            if (ri != null) {
                // goBack "0" labels the row with the route's destination. Any other value uses the
                // departure.
                if (item.goBack.equals("0")) {
                    showText += Translation.translation("to") + " " + ri.destination;
                } else {
                    showText += Translation.translation("to") + " " + ri.departure;
                }
            }

            holder.mStopName.setTypeface(holder.mStopName.getTypeface(), Typeface.BOLD);

            holder.mStopName.setTextColor(Color.parseColor("#55aabb"));
            if (DownloadEstimateTime.isLOSGroupCity(item.routeId) || DownloadEstimateTime.isSupportedGFTSCity(item.routeId) || item.routeId.startsWith("nyc") || item.routeId.startsWith("bru") || DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId) || item.routeId.startsWith("bar")) {
                holder.mStopNameHead.setVisibility(View.VISIBLE);
                String hasSpace = "";
                // Adds a leading space when formatRouteColor reports that it styled the route
                // head.
                if (ShowDetailInfo.formatRouteColor(holder.mStopNameHead, item.routeId)) {
                    hasSpace = " ";
                }

                holder.mStopNameHead.setTypeface(holder.mStopNameHead.getTypeface(), Typeface.BOLD);


                holder.mStopNameHead.setText(hasSpace + item.routeName() + " ");
                holder.mStopName.setText(showText);


            } else {
                holder.mStopName.setText(item.routeName() + " " + showText);
            }
        }

        item.routeId.startsWith("sin");

        // A colour fixed by the chosen style overrides the colour derived from the estimate.
        Integer color = RecentFontSize.getArrivalTimeColorBusStop(mRecentFontIndex);
        if (color == null) {
            color = ArrivalTimeColor.getArrivalTimeBackgroundColor(item.estimateTime);
        }

        holder.mArrivalTime.setTextColor(color.intValue());
        holder.mArrivalTimeTvLineMain.setTextColor(color.intValue());
        holder.mArrivalTimeTvLineSub.setTextColor(color.intValue());
        // The background set has one index per group of three style indexes. For example,
        // mRecentFontIndex 0–2 maps to 0 and 3–5 maps to 1.
        Drawable backgroundDrawable = ArrivalTimeColor.getArrivalTimeBackgroundDrawable(activity, item.estimateTime, RecentFontSize.getBackgroundDrawableBusStop(mRecentFontIndex / 3));
        holder.mArrivalTime.setBackground(backgroundDrawable);
        if (mIsBubbleType || mIsMiddleType) {
            holder.mArrivalTimeImgTriangleSrc.setImageDrawable(ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, item.estimateTime, triangleType));

        }
        // The holder is stored on each clickable view so that listeners can find the bound item
        // when tapped.
        holder.mArrivalTime.setTag(holder);
        if (mExtraStyle && !RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {

            holder.mArrivalTimeTvLine.setBackground(backgroundDrawable);
            Drawable pointerDrawable = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, item.estimateTime, triangleType);
            if (pointerDrawable == null) {
                holder.mArrivalTimeImgTriangle.setVisibility(View.INVISIBLE);

            } else {
                holder.mArrivalTimeImgTriangle.setBackground(pointerDrawable);
            }
        }
        holder.mArrivalTimeTvLine.setTag(holder);
        holder.mArrivalTimeImg.setTag(holder);
        holder.mAdaptor.setTag(holder);
        holder.mFavorite.setTag(item);
        // The arrival time block takes the stop name's layout height by default. The schedule and
        // fare branches below override it with 135 or 115 raw pixels.
        holder.mArrivalTime.getLayoutParams().height = holder.mStopName.getLayoutParams().height;
        holder.bHasMRTFareInfo = false;


        // Schedule type "4" for the current direction marks rows that show fare info.
        if (mDirHasArrivalTime != null && mDirHasArrivalTime.containsKey(mGoBack)) {
            String schType = mDirHasArrivalTime.get(mGoBack);
            if (schType.equals("4")) {
                holder.bHasMRTFareInfo = true;
            }
        }


        if (holder.bHasMRTFareInfo) {
            if ((mAllSchedule != null && mAllSchedule.size() > 0 || mDirHasArrivalTime != null && mDirHasArrivalTime.containsKey(mGoBack))) {
                ArrayList<String> allSchedule = mAllSchedule != null ? mAllSchedule.get(mGoBack) : null;
                if ((allSchedule != null && allSchedule.size() > 0) || (mDirHasArrivalTime != null && mDirHasArrivalTime.containsKey(mGoBack))) {
                    Drawable drawable = activity.getResources().getDrawable(R.drawable.expand);
                    if (!mIsMiddleType) {
                        holder.mArrivalTime.getLayoutParams().height = 135;
                    }
                    holder.mArrivalTimeImg.setBackground(drawable);

                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                    holder.mArrivalTimeImg.getLayoutParams().height = 25;
                    holder.mArrivalTimeImg.getLayoutParams().width = 25;
                    // This listener replaces any arrival-time listener set above. Taps on rows
                    // whose direction carries schedule type "4" always open the fare info,
                    // whatever the route prefix.
                    holder.mArrivalTime.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            ViewHolder holder = (ViewHolder) v.getTag();
                            showMRTFareInfo(holder.item, "");
                        }
                    });
                    if (mExtraStyle) {
                        holder.mArrivalTimeTvLine.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                ViewHolder holder = (ViewHolder) v.getTag();
                                showMRTFareInfo(holder.item, "");
                            }
                        });
                    }
                    holder.mArrivalTimeImg.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            ViewHolder holder = (ViewHolder) v.getTag();
                            showMRTFareInfo(holder.item, "");
                        }
                    });

                }
            }
        }


        // For these routes nameEng works as a row state flag. "0" shows the schedule icon and
        // hides the time. "2" shows the realtime message with the close icon. "1" shows the
        // progress bar while data loads.
        if (item.routeId.startsWith("bru") || item.routeId.startsWith("wil") || item.routeId.startsWith("ire") || Pd.isNYCGroupCity(item.routeId) || DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId) || item.routeId.startsWith("bar") || item.routeId.startsWith("lot")) {
            String timeTable = "";
            if (fullStopSchedule.containsKey(item.stopId)) {
                timeTable = fullStopSchedule.get(item.stopId);
            }
            holder.mStopName.setEllipsize(null);
            holder.mStopName.setSingleLine(false);
            holder.mArrivalTime.setEms(2);
            holder.mAdditionalMsg.setTextColor(Color.parseColor("#555555"));
            if (mShowType == 0) {
                holder.mStopName.setTextColor(Color.BLACK);
            }


            if (item.nameEng.equals("0")) {
                Drawable drawable = activity.getResources().getDrawable(R.drawable.schedule);
                holder.mArrivalTimeImg.setBackground(drawable);

                if (!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }
                holder.mArrivalTime.setVisibility(View.GONE);
                holder.mPlateNum.setVisibility(View.VISIBLE);
            } else if (item.nameEng.equals("2")) {
                holder.mPlateNum.setVisibility(View.GONE);
                holder.mAdditionalMsg.setVisibility(View.VISIBLE);
                if (item.routeId.startsWith("bru") || item.routeId.startsWith("wil") || item.routeId.startsWith("ire") || DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId) || item.routeId.startsWith("bar") || Pd.isLOSGroupCity(item.routeId) || Pd.isNYCGroupCity(item.routeId)) {
                    String eng = "<font color=#ff0000><u><b>Realtime</b></u></font><br>";
                    if (item.routeId.startsWith("bar")) {
                        eng = "<font color=#ff0000><u><b>Next Arrival</b></u></font><br>";
                    }
                    if (item.platform != null && !item.platform.isEmpty()) {
                        if (item.routeId.startsWith("wil") || item.routeId.startsWith("ire")) {
                            // Here platform holds parts separated by "@@". "wil" and "ire" routes
                            // show the first part. For estimate -98 on CTA or OCT group routes,
                            // the second part is shown, which needs at least one "@@" in the text.
                            holder.mAdditionalMsg.setText(Html.fromHtml(eng + item.platform.split("@@")[0] + timeTable));
                        } else if (item.estimateTime == -98 && item.platform != null && (DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId))) {
                            holder.mAdditionalMsg.setText(Html.fromHtml(eng + item.platform.split("@@")[1] + timeTable));
                        } else {
                            holder.mAdditionalMsg.setText(Html.fromHtml(eng + item.platform + timeTable));
                        }
                    } else {
                        holder.mAdditionalMsg.setText(Html.fromHtml(eng + noEnRoute + timeTable));
                    }
                } else if (item.routeId.startsWith("lot") || item.routeId.startsWith("ctaL")) {
                    if (item.platform != null && !item.platform.isEmpty()) {
                        holder.mAdditionalMsg.setText(Html.fromHtml(item.platform));
                    } else {
                        holder.mAdditionalMsg.setText(noEnRoute);
                    }
                } else if (item.platform != null && !item.platform.isEmpty()) {
                    // Drops the three-character route prefix and any "MTA_", then splits on dots.
                    // The second piece is shown if there is one, otherwise the last. For example,
                    // "barA.1234" gives "1234".
                    String[] temp = item.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
                    if (temp.length >= 2) {
                        holder.mAdditionalMsg.setText(temp[1] + "\n" + item.platform);

                    } else if (temp.length > 0) {
                        holder.mAdditionalMsg.setText(temp[temp.length - 1] + "\n" + item.platform);
                    }
                } else {
                    String[] temp = item.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
                    if (temp.length >= 2) {
                        holder.mAdditionalMsg.setText(temp[1] + "\n" + noEnRoute);
                    } else if (temp.length > 0) {
                        holder.mAdditionalMsg.setText(temp[temp.length - 1] + "\n" + noEnRoute);
                    }
                }
                Drawable drawable = activity.getResources().getDrawable(R.drawable.scheduleclose);
                holder.mArrivalTimeImg.setBackground(drawable);
                if (!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }
                holder.mArrivalTime.setVisibility(View.GONE);
                holder.mFavorite.setVisibility(View.VISIBLE);
                if(DownloadEstimateTime.isOCTGroupCity(item.stopId) ) {
                    holder.mShowSchedule.setVisibility(View.VISIBLE);
                }

            } else if (item.nameEng.equals("1")) {
                holder.mArrivalTime.setText("");
                holder.mArrivalTimePb.setVisibility(View.VISIBLE);
                if (!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
                }
                holder.mArrivalTime.setVisibility(View.GONE);
            }

        } else if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("hkb")) {
            // Shows a 1-based position relative to the first row instead of a time. For example,
            // sequenceNo 15 with a first row of 12 gives 4. The colour comes from a fixed estimate
            // of 600 rather than the item's estimate.
            int seq = stopInfoList.get(position).sequenceNo - stopInfoList.get(0).sequenceNo + 1;


            Drawable drawable = ArrivalTimeColor.getArrivalTimeBackgroundDrawable(activity, 600, RecentFontSize.getBackgroundDrawableBusStop(mRecentFontIndex / 3));
            if (mExtraStyle) {
                holder.mArrivalTimeTvLine.setBackground(drawable);
                holder.mArrivalTimeTvLineMain.setText(seq + "");
                Drawable pointerDrawable = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, 600, triangleType);
                if (pointerDrawable == null) {
                    holder.mArrivalTimeImgTriangle.setVisibility(View.INVISIBLE);

                } else {
                    holder.mArrivalTimeImgTriangle.setBackground(pointerDrawable);
                }

            } else {
                holder.mArrivalTime.setBackground(drawable);
                if (mIsBubbleType) {
                    holder.mArrivalTimeImgTriangleSrc.setImageDrawable(ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, 600, triangleType));

                }
                holder.mArrivalTime.setText(seq + "");
            }


        } else if (mNextBusTime != null && position < mNextBusTime.size() && (item.estimateTime == -1 || item.estimateTime == -99) && !mNextBusTime.get(position).isEmpty()) {


            if (mExtraStyle) {
                holder.mArrivalTimeTvLineMain.setText(mNextBusTime.get(position));
            } else {
                holder.mArrivalTime.setText(mNextBusTime.get(position));
            }

        } else if (item.routeId.startsWith("sin")) {

                if(mExtraStyle) {
                    ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, item.estimateTime, DownloadEstimateTime.downloadQueueId(item), mCircleDigitFontSize, arrivalTimeText);
                } else {
                    holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, DownloadEstimateTime.downloadQueueId(item)));
                }

        } else if ((item.routeId.startsWith("kmr") || item.routeId.startsWith("tmr") || item.routeId.startsWith("tam")) && position == 0) {

                if(mExtraStyle) {
                    holder.mArrivalTimeTvLineMain.setText(Translation.translation("捷運\n預計\n行車\n時間"));
                } else {
                    holder.mArrivalTime.setText(Translation.translation("捷運預計行車時間"));
                }

        } else if (item.estimateTime == -98 && item.platform != null && (DownloadEstimateTime.isSupportedGFTSCity(item.routeId) || DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId))) {
            String msg = item.platform;
            String[] msg2 = msg.split("@@");

                if(mExtraStyle)
                {
                    holder.mArrivalTimeTvLineMain.setText(msg2[0].substring(0, 5));
                } else {
                    holder.mArrivalTime.setText(msg2[0].substring(0, 5));
                }


        } else if (item.estimateTime == -98 && item.platform != null) {
            String msg = item.platform;
            String[] msg2 = msg.split("@@");
                if(mExtraStyle)
                {
                    holder.mArrivalTimeTvLineMain.setText(msg2[0]);
                } else {
                    holder.mArrivalTime.setText(msg2[0]);
                }

            if (msg2.length > 1) {
                holder.mAdditionalMsg.setVisibility(View.VISIBLE);
                holder.mAdditionalMsg.setText(Html.fromHtml(msg2[1]));
            }
        } else if (item.routeId.startsWith("ptl")) {
                if(mExtraStyle)
                {
                    ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, item.estimateTime, DownloadEstimateTime.downloadQueueId(item), mCircleDigitFontSize, arrivalTimeText);

                } else {
                    holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, DownloadEstimateTime.downloadQueueId(item)));
                }
        } else {
                if(mExtraStyle)
                {
                    ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, item.estimateTime, item.routeId, mCircleDigitFontSize, arrivalTimeText);
                } else {
                    holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, item.routeId));
                }

        }


        // Schedule rows use nameEng the same way as above: "0" is collapsed with the expand icon,
        // a value starting with "2" is expanded with a message, and "1" is loading.
        if (((mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)) && !item.routeId.startsWith("sin") && !Pd.isLOSGroupCity(item.routeId)) || (DownloadEstimateTime.isSupportedGFTSCity(item.routeId)) || item.routeId.startsWith("lon")) {

            holder.mAdditionalMsg.setTextColor(Color.parseColor("#555555"));


            if (item.nameEng != null && item.nameEng.equals("0")) {
                if ((mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)) || DownloadEstimateTime.isSupportedGFTSCity(item.routeId) || item.routeId.startsWith("sin") || Pd.isLOSGroupCity(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }
                Drawable drawable = activity.getResources().getDrawable(R.drawable.expand);
                holder.mArrivalTimeImg.setBackground(drawable);
                holder.mArrivalTimeImg.getLayoutParams().height = 25;
                holder.mArrivalTimeImg.getLayoutParams().width = 25;
                if (!mIsMiddleType && DownloadEstimateTime.isSupportedGFTSCity(item.routeId)) {
                    holder.mArrivalTime.getLayoutParams().height = 115;
                }
                if (!mIsMiddleType && mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)) {
                    holder.mArrivalTime.getLayoutParams().height = 115;
                }
                holder.mPlateNum.setVisibility(View.VISIBLE);

            } else if (item.nameEng != null && (item.nameEng.startsWith("2"))) {

                holder.mPlateNum.setVisibility(View.GONE);
                holder.mAdditionalMsg.setVisibility(View.VISIBLE);
                if ((mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)) || DownloadEstimateTime.isSupportedGFTSCity(item.routeId) || item.routeId.startsWith("lon")) {
                    if (item.nameEng.length() < 2) {
                        holder.mAdditionalMsg.setText(noOtherRoute);
                    } else {
                        // In this state nameEng starts with "2" and the rest is the HTML message.
                        // For example, "2<b>Late</b>" shows "Late" in bold. A bare "2" falls back
                        // to noOtherRoute.
                        holder.mAdditionalMsg.setText(Html.fromHtml(item.nameEng.substring(1)));
                    }
                } else {
                    if (item.platform != null && !item.platform.isEmpty()) {
                        holder.mAdditionalMsg.setText(Html.fromHtml(item.platform));
                    } else {
                        holder.mAdditionalMsg.setText(noOtherRoute);
                    }
                }
                Drawable drawable = activity.getResources().getDrawable(R.drawable.collapse);
                holder.mArrivalTimeImg.setBackground(drawable);
                holder.mArrivalTimeImg.getLayoutParams().height = 25;
                holder.mArrivalTimeImg.getLayoutParams().width = 25;
                if ((mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)) || DownloadEstimateTime.isSupportedGFTSCity(item.routeId) || item.routeId.startsWith("sin") || Pd.isLOSGroupCity(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }
            } else if (item.nameEng != null && item.nameEng.equals("1")) {


                holder.mArrivalTimePb.setVisibility(View.VISIBLE);
                if (!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
                }
            }
        }

        if (item.routeId.startsWith("tmr") && !holder.bHasMRTFareInfo) {
            holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
            Drawable drawable = activity.getResources().getDrawable(R.drawable.expand);
            holder.mArrivalTimeImg.setBackground(drawable);

            holder.mArrivalTimeImg.getLayoutParams().height = 25;
            holder.mArrivalTimeImg.getLayoutParams().width = 25;
        }

        // The plate badge text, icon and background are reset here. Every plate display below
        // starts from an empty red badge.
        holder.mPlateNum.setText("");
        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonred));


        holder.mPlatform.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        // The platform badge appears only for routes outside all the listed prefixes and city
        // groups. "lon" routes take their own circle background.
        if (!(item.routeId.startsWith("tmr") || item.routeId.startsWith("tam") || item.routeId.startsWith("kmr") || item.routeId.startsWith("htp") || item.routeId.startsWith("kee") || item.routeId.startsWith("hkb") || item.routeId.startsWith("hkg") || item.routeId.startsWith("hkt") || item.routeId.startsWith("hkf") || item.routeId.startsWith("wil") || item.routeId.startsWith("ire") || item.routeId.startsWith("tpe") || item.routeId.startsWith("ntp") || item.routeId.startsWith("tao") || item.routeId.startsWith("tai") || item.routeId.startsWith("hua") || item.routeId.startsWith("yil") || item.routeId.startsWith("nan") || item.routeId.startsWith("chc") || item.routeId.startsWith("cyc") || item.routeId.startsWith("cyi") || item.routeId.startsWith("yun") || item.routeId.startsWith("mia") || item.routeId.startsWith("hsn") || item.routeId.startsWith("hsc") || item.routeId.startsWith("pin") || item.routeId.startsWith("pen") || item.routeId.startsWith("tch") || item.routeId.startsWith("ksn") || item.routeId.startsWith("tan") || item.routeId.startsWith("kin") || item.routeId.startsWith("int")) && !Pd.isLOSGroupCity(item.routeId) && !Pd.isNYCGroupCity(item.routeId) && !item.routeId.startsWith("ptl") && !item.routeId.startsWith("sin") && !item.routeId.startsWith("bru") && !DownloadEstimateTime.isCTAGroupCity(item.routeId) && !DownloadEstimateTime.isOCTGroupCity(item.routeId) && !item.routeId.startsWith("bar")
                && !item.routeId.startsWith("lot")) {

            if (item.platform != null && !item.platform.isEmpty()) {
                if (item.routeId.startsWith("lon")) {
                    holder.mPlatform.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatform));

                } else {
                    holder.mPlatform.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundblue));

                }
                holder.mPlatform.setVisibility(View.VISIBLE);
                holder.mPlatform.setText(item.platform);
            }
        }

        if(DownloadEstimateTime.isSupportedGFTSCity(item.routeId)) {
            holder.mPlatform.setVisibility(View.GONE);
        }
        // The fare-buffer label replaces any platform text set above and uses a fixed 22 px size.
        if (inFareBuffer) {
            holder.mPlatform.setVisibility(View.VISIBLE);
            holder.mPlatform.setText(Translation.translation("分段區間"));
            holder.mPlatform.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22);

        }
        if (Pd.isLOSGroupCity(item.routeId) || item.routeId.startsWith("lon")) {
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));

            holder.mStopName.setSingleLine(false);
        } else if (DownloadEstimateTime.isOCTGroupCity(item.routeId) || DownloadEstimateTime.isCTAGroupCity(item.routeId)) {
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            holder.mAdditionalMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        } else if (item.routeId.startsWith("bru") || item.routeId.startsWith("wil") || item.routeId.startsWith("ire") || Pd.isNYCGroupCity(item.routeId) || item.routeId.startsWith("bar") || item.routeId.startsWith("lot")) {
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            holder.mAdditionalMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        } else if (Config.bDisplaySmallFont && !Pd.isLOSGroupCity(item.routeId) && !Pd.isNYCGroupCity(item.routeId) && !item.routeId.startsWith("ptl") && !item.routeId.startsWith("sin") && !item.routeId.startsWith("bru") && !DownloadEstimateTime.isCTAGroupCity(item.routeId) && !DownloadEstimateTime.isOCTGroupCity(item.routeId) && !item.routeId.startsWith("bar") && !item.routeId.startsWith("ire") && !item.routeId.startsWith("wil") && !item.routeId.startsWith("lot")) {
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        }



        // The font-size setting is applied after the per-route sizes above, so it decides the stop
        // name size. Only the "smr" branch below sets the stop name size again after this.
        holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(mFontSize));

        // The first character of plateNumSrc picks the badge colour: "0" is green, "1" is orange,
        // anything else is red. A trailing "1" adds the wheelchair icon. For example, "01" gives
        // green with the wheelchair icon. This applies only when the estimate is not negative.
        if (item.routeId.startsWith("sin") && plateNumSrc != null && !plateNumSrc.isEmpty() && item.estimateTime >= 0) {
            holder.mPlateNum.setText("");
            if (plateNumSrc.startsWith("0")) {
                holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundgreen));

            } else if (plateNumSrc.startsWith("1")) {
                holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundorange));

            } else {
                holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundred));

            }
            if (plateNumSrc.endsWith("1")) {
                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchair, 0, 0, 0);
            } else {
                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.empty, 0, 0, 0);
            }
        } else if (item.routeId.startsWith("smr")) {
            holder.mArrivalTime.setVisibility(View.GONE);
            holder.mArrivalTimeTvLine.setVisibility(View.GONE);
            holder.mArrivalTimeImgTriangle.setVisibility(View.GONE);
            holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
            holder.mArrivalTimeImgLine.setVisibility(View.GONE);
            holder.mArrivalTimePb.setVisibility(View.GONE);
            holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
            holder.mllLinkedLine.setVisibility(View.GONE);
            Drawable drawable = activity.getResources().getDrawable(R.drawable.schedule);
            holder.mArrivalTimeImg.setBackground(drawable);
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
        }

        if (mIsMiddleType) {
            holder.mStopName.setSingleLine(false);
        }
        if (RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
            holder.mStopName.setSingleLine(false);
        }


        if ((item.routeId.startsWith("htp") || item.routeId.startsWith("rom") || item.routeId.startsWith("tao") || item.routeId.startsWith("tai") || item.routeId.startsWith("hua") || item.routeId.startsWith("yil") || item.routeId.startsWith("nan") || item.routeId.startsWith("chc") || item.routeId.startsWith("cyc") || item.routeId.startsWith("cyi") || item.routeId.startsWith("yun") || item.routeId.startsWith("mia") || item.routeId.startsWith("hsn") || item.routeId.startsWith("hsc") || item.routeId.startsWith("pin") || item.routeId.startsWith("pen") || item.routeId.startsWith("tch") || item.routeId.startsWith("ksn") || item.routeId.startsWith("tan") || item.routeId.startsWith("kin") || item.routeId.startsWith("int") || item.routeId.startsWith("ntp") || item.routeId.startsWith("kee") || item.routeId.startsWith("lon") || Pd.isLOSGroupCity(item.routeId) || (item.routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 1 || DownloadEstimateTime.downloadSourceTypeTpe == 11)) || (item.routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp == 1 || DownloadEstimateTime.downloadSourceTypeNtp == 11))) && plateNumSrc != null && !plateNumSrc.isEmpty()) {
            boolean bLowFloor = false;
            String plateNum = plateNumSrc;
            // A leading "@@" marks a low-floor bus and is removed before display. The LowFloorBus
            // lookup can also set the flag. A stop name containing ">r<" takes the ferry icon
            // before the low-floor check.
            if (plateNum.startsWith("@@")) {
                bLowFloor = true;
                plateNum = plateNum.replace("@@", "");
            }
            if (LowFloorBus.isLowFloorBus(plateNum)) {
                bLowFloor = true;
            }
            holder.mPlateNum.setText(plateNum);
            if (item.name().contains(">r<")) {
                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ferrywhite32, 0, 0, 0);
            } else if (bLowFloor) {
                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchairwhite, 0, 0, 0);
            } else {
                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buswhite32, 0, 0, 0);
            }
            holder.mPlateNum.setOnClickListener(clickPlateNum);
            holder.mPlateNum.setTag(item);
            if (!item.routeId.startsWith("lon")) {
                showCarInfoHint();
            }
        }
        if (nextBusInfo != null && !nextBusInfo.isEmpty()) {
            // Entries are separated by "@@" and each has the form "a@b". Only the first two are
            // used. For example, "x@5@@y@12" formats ("x","5") and ("y","12"). An entry with fewer
            // than two fields leaves its line empty.
            String[] temp = nextBusInfo.split("@@");
            String nextBus = "";
            String next2Bus = "";
            for (int i = 0; i < 2 && i < temp.length; i++) {
                String[] temp2 = temp[i].split("@");
                if (temp2.length >= 2) {
                    if (i == 0) {
                        nextBus = formatNextBusString(mLanguage, temp2[0], temp2[1]);
                    } else {
                        next2Bus = formatNextBusString(mLanguage, temp2[0], temp2[1]);
                    }
                }
            }
            holder.mLlNextBusInfo.setVisibility(View.VISIBLE);
            holder.mTvNextBusInfo1.setText(Html.fromHtml(nextBus));
            holder.mTvNextBusInfo2.setText(Html.fromHtml(next2Bus));
        }


        // Plates near the stop are keyed by stopLocationId for "nyc" routes and by stopId for all
        // others. They are joined with newlines. If any plate is low-floor, the whole badge takes
        // the wheelchair icon. HashSet order is not fixed, so the plate order may vary.
        if (mBusNearStopInfo != null && !(item.routeId.startsWith("lon") || Pd.isLOSGroupCity(item.routeId) || item.routeId.startsWith("sin") || item.routeId.startsWith("lot"))) {
            HashSet<String> plateNums;
            if (item.routeId.startsWith("nyc")) {
                plateNums = mBusNearStopInfo.get(item.stopLocationId);
            } else {
                plateNums = mBusNearStopInfo.get(item.stopId);
            }
            if (plateNums != null) {
                boolean bLowFloor = false;
                StringBuilder sb = new StringBuilder();
                for (String plateNum : plateNums) {
                    if (!sb.toString().isEmpty()) {
                        sb.append("\n");
                    }
                    if (plateNum.startsWith("@@")) {
                        bLowFloor = true;
                        plateNum = plateNum.replace("@@", "");
                    }
                    if (LowFloorBus.isLowFloorBus(plateNum)) {
                        bLowFloor = true;
                    }
                    sb.append(plateNum);
                }
                boolean show = true;
                if (show || item.routeId.startsWith("ptl") || Pd.isNYCGroupCity(item.routeId) || DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId) || item.routeId.startsWith("bar") || item.routeId.startsWith("wil") || item.routeId.startsWith("ire")) {
                    holder.mPlateNum.setText(sb.toString());
                    if (bLowFloor) {
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchairwhite, 0, 0, 0);
                    } else {
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buswhite32, 0, 0, 0);
                    }
                    holder.mPlateNum.setOnClickListener(clickPlateNum);
                    holder.mPlateNum.setTag(item);
                    showCarInfoHint();
                }
            }
        }

        // Applies only to the first row, and only when its estimate is -1 or -99. The first tap
        // turns prediction on, refreshes times, recomputes departures and redraws the list. After
        // that, rows without platform text show the blinking "Predicting" message instead of the
        // button.
        if (mEstimatedDepart != null && mEstimatedDepart.hasEstimatedDepart && (item.estimateTime == -99 || item.estimateTime == -1) && position == 0) {
            if (!bShowEstimatedDepart) {

                holder.mPlateNum.setVisibility(View.VISIBLE);
                holder.mPlateNum.setText(Translation.translation(mLanguage, "預測發車", "Predict"));

                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.predictdepart32, 0, 0, 0);

                holder.mPlateNum.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        try {
                            bShowEstimatedDepart = true;
                            Util.refreshArrivalTime(stopInfoList);
                            mEstimatedDepart.setEstimatedDepartTime(mLanguage, mGoBack, stopInfoList, mBusNearStopInfo);
                            notifyDataSetChanged();
                            ToastCompat.makeText(mContext, Translation.translation(mLanguage, "啟動下一班車發車時間預測功能", "Active predicting next bus depart time"), Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {

                        }

                    }
                });
            } else {
                if (item.platform == null || item.platform.isEmpty()) {
                    try {
                        holder.mAdditionalMsg.setVisibility(View.VISIBLE);
                        holder.mAdditionalMsg.setTextColor(Color.parseColor("#55aabb"));
                        holder.mAdditionalMsg.setText(Translation.translation(mLanguage, "預測發車中", "Predicting"));
                        // A 300 ms fade that reverses forever. It runs until the row is rebound
                        // and clearAnimation above stops it.
                        Animation anim = new AlphaAnimation(0.0f, 1.0f);
                        anim.setDuration(300); //You can manage the blinking time with this parameter
                        anim.setStartOffset(20);
                        anim.setRepeatMode(Animation.REVERSE);
                        anim.setRepeatCount(Animation.INFINITE);
                        holder.mAdditionalMsg.startAnimation(anim);
                    } catch (Exception ex) {

                    }
                }
            }
        }

        // Runs last, so for routes starting with "hk" that have platform text, the fare replaces
        // any plate number set above. The text is prefixed with "$".
        if (item.routeId.startsWith("hk") && item.platform != null && !item.platform.isEmpty()) {
            holder.mPlateNum.setVisibility(View.VISIBLE);
            holder.mPlateNum.setText("$" + item.platform);
            holder.mPlateNum.setTextColor(Color.parseColor("#000000"));
            holder.mPlateNum.setBackgroundColor(Color.parseColor("#ffffff"));

        }

        return convertView;
    }

}
