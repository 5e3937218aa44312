/*
 * Turns one route's fare data into rows and draws them in a list. setData reads the "header" entry
 * to get a column count. It loads the route's stops and splits each stop's underscore-separated
 * fare strings into MRTFareInfo rows. It keeps one path for ordinary routes and another for
 * intercity routes, then orders rows by sequence where the path sorts. getView chooses a row
 * layout from that column count, the intercity check and the "hkb" route prefix, then fills a
 * cached ViewHolder. The constructor calls setData, so itemInfo exists before the list first asks
 * for getCount or getView.
 */
package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

@SuppressWarnings("unused")
public class AdaptorFareInfoList extends BaseAdapter {
    Context mContext;
    String mLanguage;
    Activity activity;
    /**
     * Rows shown by the list, rebuilt as a new list on every setData call; the adapter does not
     * call notifyDataSetChanged itself after a rebuild.
     */
    public ArrayList<MRTFareInfo> itemInfo;
    public String mRouteId;
    /**
     * Number of entries under the "header" key, or 0 when that key is missing or empty; values 2,
     * 3 and 4 each select their own layout and binding branch.
     */
    int nHeaderColumn;
    /**
     * Set only by the non-intercity path when at least one fare string carries a real travel time;
     * the default layout uses it to show or hide the travel time block.
     */
    boolean bHasTravelTime;

    /**
     * Builds the rows at once through setData, so the adapter is ready as soon as it is
     * constructed.
     */
    public AdaptorFareInfoList(Activity activity, Context context, String routeId, HashMap<String, ArrayList<String>> fareInfoList, String lang) {
        this.activity = activity;
        mContext = context;
        mLanguage = lang;
        setData(routeId, fareInfoList);
    }

    /**
     * Linear scan that returns the first stop whose id equals stopId, or null when the list is
     * null or nothing matches.
     */
    public StopInfo findStopInfoByStopId(ArrayList<StopInfo> siList, String stopId) {
        if (siList != null) {
            for (StopInfo si : siList) {
                if (si.stopId.equals(stopId))
                    return si;
            }
        }
        return null;
    }

    @SuppressWarnings("Convert2Lambda")
    public void setData(String routeId, HashMap<String, ArrayList<String>> fareInfoList) {
        try {
            bHasTravelTime = false;
            nHeaderColumn = 0;
            mRouteId = routeId;
            ArrayList<String> headerInfo = fareInfoList.get("header");
            if (headerInfo != null && headerInfo.size() > 0) {
                nHeaderColumn = headerInfo.size();
            }

            ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);

            itemInfo = new ArrayList<MRTFareInfo>();
            // Ordinary routes walk the route's stop list in its own order; intercity routes walk
            // the keys of the fare map instead.
            if (!Config.isIntercityFareCity(mRouteId)) {
                boolean bFullStopList = false;
                // Routes with the "hkb" prefix keep stops of both directions, keep stops with no
                // fare data and show the full stop name.
                if (routeId.startsWith("hkb")) bFullStopList = true;

                // Sentinels: after the scan maxD0Base holds the highest outbound ("0") sequence
                // and minD1Base the lowest return ("1") sequence.
                int maxD0Base = -10000;
                int minD1Base = 10000;

                for (StopInfo si : siList) {
                    if (si.goBack.equals("1")) {
                        if (si.sequenceNo < minD1Base) {
                            minD1Base = si.sequenceNo;
                        }
                    }
                    if (si.goBack.equals("0")) {
                        if (si.sequenceNo > maxD0Base) {
                            maxD0Base = si.sequenceNo;
                        }
                    }
                }


                for (StopInfo si : siList) {
                    if (bFullStopList || si.goBack.equals("0")) {
                        String stopName = "";
                        // Outside the full list the source name is used, and a name with exactly
                        // one space keeps only its second part; "A B" becomes "B", while "A B C"
                        // stays whole.
                        if (!bFullStopList) {
                            stopName = si.nameSrc();
                            String[] temp2 = stopName.split(" ");
                            if (temp2.length == 2) {
                                stopName = temp2[1];
                            }
                        } else {
                            stopName = si.name();
                        }
                        int seq = si.sequenceNo;
                        // Only reachable on full-list routes. Return stops are renumbered to
                        // follow the outbound ones, e.g. outbound 1..10 gives maxD0Base 10, return
                        // starts at 1, and return stop 3 becomes (3 - 1) + 1 + 10 = 13.
                        if (si.goBack.equals("1")) {
                            seq = (seq - minD1Base) + 1 + maxD0Base;
                        }
                        // A stop can have several fare strings, and each becomes its own row with
                        // the same sequence and name.
                        ArrayList<String> fareInfoArr = fareInfoList.get(si.stopId);
                        if (fareInfoArr != null) {

                            for (String fareInfo : fareInfoArr) {
                                String f1 = "-", f2 = "-", f3 = "-";
                                String travelTime = "";
                                if (fareInfo != null) {
                                    // Expected form is "f1_f2_f3_time", where "@" in the last
                                    // field means no time; any other field count keeps "-" for the
                                    // fares and an empty time, and a null entry still adds a "-"
                                    // row.
                                    String[] temp = fareInfo.split("_");
                                    if (temp.length == 4) {
                                        f1 = temp[0];
                                        f2 = temp[1];
                                        f3 = temp[2];
                                        travelTime = temp[3];
                                        if (travelTime.equals("@")) {
                                            travelTime = "";
                                        }
                                    }
                                    if (!travelTime.isEmpty()) {
                                        bHasTravelTime = true;
                                    }
                                }

                                itemInfo.add(new MRTFareInfo(seq, stopName, f1, f2, f3, travelTime));
                            }


                        } else if (bFullStopList) {
                            // full stop list keeps stops that have no fare info
                            itemInfo.add(new MRTFareInfo(seq, stopName, "", "", "", ""));
                        }
                    }
                }
                // Sorting puts the renumbered return stops after the outbound ones;
                // Collections.sort is stable, so rows of one stop keep their fare-string order.
                if (bFullStopList) {
                    try {
                        Collections.sort(itemInfo, new Comparator<MRTFareInfo>() {
                            @Override
                            public int compare(MRTFareInfo first, MRTFareInfo second) {
                                int seq0 = first.sequence;
                                int seq1 = second.sequence;
                                return seq0 > seq1 ? 1 : (seq0 < seq1 ? -1 : 0);
                            }
                        });
                    } catch (Exception exx) {

                    }
                }
            } else {

                try {
                    // An empty map gives one placeholder row; a map holding only "header" is not
                    // empty and yields no placeholder.
                    if (fareInfoList.size() == 0) {
                        itemInfo.add(new MRTFareInfo(1, Translation.translation(mLanguage, "尚無票價資料", "No Fare Info"), "", "", "", ""));
                    }
                    for (String stopId : fareInfoList.keySet()) {
                        ArrayList<String> fareInfoArr = fareInfoList.get(stopId);

                        // The "FARESEC" entry becomes a heading row from the text before the first
                        // underscore of its first string, with the first three characters dropped
                        // when it is longer than three.
                        if (stopId.equals("FARESEC")) {

                            String fareName = fareInfoArr.get(0).split("_")[0];
                            if (fareName.length() > 3) {
                                fareName = fareName.substring(3);
                            }
                            itemInfo.add(new MRTFareInfo(1, fareName, "", "", "", ""));

                        } else {
                            // Keys with no matching stop on the route, "header" included unless a
                            // stop has that id, add no rows.
                            StopInfo si = findStopInfoByStopId(siList, stopId);
                            if (si != null) {
                                for (String fareInfo : fareInfoArr) {
                                    String f1 = "-", f2 = "-", f3 = "-";
                                    String travelTime = "";
                                    if (fareInfo != null) {
                                        String[] temp = fareInfo.split("_");
                                        if (temp.length == 4) {
                                            f1 = temp[0];
                                            f2 = temp[1];
                                            f3 = temp[2];
                                            travelTime = temp[3];
                                            if (travelTime.equals("@")) {
                                                travelTime = "";
                                            }
                                        }
                                    }
                                    // This path never sets bHasTravelTime, so hasTravelTime stays
                                    // false for intercity routes.
                                    itemInfo.add(new MRTFareInfo(si.sequenceNo, si.name(), f1, f2, f3, travelTime));
                                }
                            }
                        }
                    }
                    // HashMap key order is unspecified, so rows are sorted by stop sequence;
                    // heading and placeholder rows use sequence 1 and keep their insertion order
                    // among rows with the same sequence.
                    Collections.sort(itemInfo, new Comparator<MRTFareInfo>() {
                        @Override
                        public int compare(MRTFareInfo first, MRTFareInfo second) {
                            int seq0 = first.sequence;
                            int seq1 = second.sequence;
                            return seq0 > seq1 ? 1 : (seq0 < seq1 ? -1 : 0);
                        }
                    });

                } catch (Exception exx) {

                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only after setData found a travel time on a non-intercity route.
     */
    public boolean hasTravelTime() {
        return bHasTravelTime;
    }

    @Override
    public int getCount() {
        return itemInfo.size();
    }

    @Override
    public Object getItem(int position) {
        return itemInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        ViewHolder holder = null;
        if (convertView == null) {
            // The layout is picked only when a new row is inflated; recycled rows keep the views
            // found here, so binding must match the same branch.
            int layoutId = R.layout.adaptor_fareinfolistview;

            // Header count is tested before the intercity and "hkb" checks, while the binding
            // below tests the "hkb" prefix before the header count.
            if (nHeaderColumn == 4) {
                layoutId = R.layout.adaptor_fareinfolistviewf1f2f3f4;
            } else if (nHeaderColumn == 3) {
                layoutId = R.layout.adaptor_fareinfolistview;
            } else if (nHeaderColumn == 2) {
                layoutId = R.layout.adaptor_fareinfolistviewf1f2;
            } else if (Config.isIntercityFareCity(mRouteId)) {
                layoutId = R.layout.adaptor_fareinfolistviewf1f2;
            } else if (mRouteId.startsWith("hkb")) {
                layoutId = R.layout.adaptor_fareinfolistviewsinglefare;
            } else {
                layoutId = R.layout.adaptor_fareinfolistview;
            }
            convertView = inflater.inflate(layoutId, null);
            holder = new ViewHolder();

            // Only the views used by the chosen branch are looked up; the other holder fields stay
            // null.
            holder.mStation = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListStation);
            if (nHeaderColumn == 4) {
                holder.mF1 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF1);
                holder.mF2 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF2);
                holder.mF3 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF3);
                holder.mF4 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF4);

                holder.mLL = (LinearLayout) convertView.findViewById(R.id.llAdaptorFareInfoListTravelTime);

            } else if (nHeaderColumn == 3) {
                holder.mF1 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF1);
                holder.mF2 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF2);
                holder.mF3 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF3);

                holder.mLL = (LinearLayout) convertView.findViewById(R.id.llAdaptorFareInfoListTravelTime);

            } else if (nHeaderColumn == 2) {
                holder.mF1 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF1);
                holder.mF2 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF2);

                holder.mLL = (LinearLayout) convertView.findViewById(R.id.llAdaptorFareInfoListTravelTime);

            } else if (Config.isIntercityFareCity(mRouteId)) {
                holder.mF1 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF1);
                holder.mF2 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF2);
                holder.mTravelTime = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListTravelTime);
                holder.mLL = (LinearLayout) convertView.findViewById(R.id.llAdaptorFareInfoListTravelTime);

                holder.mLLF1 = (LinearLayout) convertView.findViewById(R.id.llAdaptorFareInfoListF1);
                holder.mLLF2 = (LinearLayout) convertView.findViewById(R.id.llAdaptorFareInfoListF2);
            } else {
                // The single-fare "hkb" layout gets no F1 or F2 views.
                if (!mRouteId.startsWith("hkb")) {
                    holder.mF1 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF1);
                    holder.mF2 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF2);

                }
                holder.mF3 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF3);
                holder.mTravelTime = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListTravelTime);
                holder.mLL = (LinearLayout) convertView.findViewById(R.id.llAdaptorFareInfoListTravelTime);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Any exception while binding is swallowed, so the row is still returned with whatever was
        // set before the failure.
        try {
            MRTFareInfo item = itemInfo.get(position);

            holder.mStation.setText(item.stop);

            // "hkb" rows show f1 in the F3 slot with a dollar sign, e.g. "12" shows "$12", and a
            // stop kept without fare data shows "-"; the travel time view shows the sequence
            // number.
            if (mRouteId.startsWith("hkb")) {

                if (item.f1.isEmpty()) {
                    holder.mF3.setText("-");
                } else {
                    holder.mF3.setText("$" + item.f1);
                }

                holder.mTravelTime.setText(item.sequence + "");


            } else if (nHeaderColumn == 4) {// 4 Fares
                // An f1 shorter than three characters is shown as it is.
                holder.mF1.setText(item.f1.length() >= 3 ? item.f1.substring(3) : item.f1);
                holder.mF2.setText(item.f2);
                holder.mF3.setText(item.f3);
                // In four-column mode the fourth underscore field is shown as the fourth fare
                // column, not as minutes.
                holder.mF4.setText(item.travelTime);

                holder.mStation.setSingleLine(true);


                holder.mLL.setVisibility(View.GONE);


            } else if (nHeaderColumn == 3) {
                // The first three characters of f1 are dropped, so an f1 of exactly three
                // characters shows as empty text.
                holder.mF1.setText(item.f1.length() >= 3 ? item.f1.substring(3) : item.f1);
                holder.mF2.setText(item.f2);
                holder.mF3.setText(item.f3);


                holder.mStation.setSingleLine(true);


                holder.mLL.setVisibility(View.GONE);

            } else if (nHeaderColumn == 2) {
                holder.mF1.setText(item.f1.length() >= 3 ? item.f1.substring(3) : item.f1);
                holder.mF2.setText(item.f2);


                holder.mStation.setSingleLine(true);


                holder.mLL.setVisibility(View.GONE);

            } else if (Config.isIntercityFareCity(mRouteId)) {

                // Rows with an f1 longer than three characters show their fares; heading and
                // placeholder rows have an empty f1, so their fare columns are hidden and the name
                // may wrap.
                if (item.f1 != null && item.f1.length() > 3) {
                    holder.mF1.setText(item.f1.substring(3));
                    holder.mF2.setText("$" + item.f2);
                    holder.mLLF1.setVisibility(View.VISIBLE);
                    holder.mLLF2.setVisibility(View.VISIBLE);


                    holder.mStation.setSingleLine(true);
                } else {
                    holder.mLLF1.setVisibility(View.GONE);
                    holder.mLLF2.setVisibility(View.GONE);

                    holder.mStation.setSingleLine(false);
                }

                holder.mLL.setVisibility(View.GONE);

            } else {

                // Fares are shown as stored, and the minute unit is appended even when a row's
                // travel time is empty.
                holder.mF1.setText(item.f1);
                holder.mF2.setText(item.f2);

                holder.mF3.setText(item.f3);

                holder.mTravelTime.setText(item.travelTime + Translation.translation(mLanguage, "分", "m"));

                // Visibility is reset on each bind because the row view may be recycled; the block
                // is shown when any row of the route has a travel time.
                holder.mLL.setVisibility(View.GONE);
                if (bHasTravelTime) {

                    holder.mLL.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {

        }

        return convertView;
    }

    /**
     * Caches a row's child views in the row's tag, so findViewById runs only once per inflated
     * row.
     */
    private class ViewHolder {
        TextView mStation, mF1, mF2, mF3, mF4;
        LinearLayout mLL, mLLF1, mLLF2;
        TextView mTravelTime;

    }

    /**
     * One list row, with sequence as the sort key, stop as the display name, and f1 to f3 plus
     * travelTime as the four underscore fields of a fare string.
     */
    public class MRTFareInfo {
        public int sequence;
        public String stop;
        public String f1;
        public String f2;
        public String f3;
        public String travelTime;

        /**
         * The sequence comes first in the argument order but is assigned last; all fields are
         * public and read directly by getView.
         */
        public MRTFareInfo(int seq, String stop, String f1, String f2, String f3, String travelTime) {
            this.stop = stop;
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            this.travelTime = travelTime;
            this.sequence = seq;
        }
    }


}
