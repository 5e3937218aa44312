/*
 * Shows a map of bus stops around a location passed in by intent, with a near-stop list, a
 * similar-stop list and four tab buttons that open other queries. onCreate reads the language and
 * coordinates, labels the tabs and calls showNearbyStop, whose first call only requests the map
 * asynchronously. onMapReady stores the map and calls showNearbyStop again, which then builds a
 * MainNearStop and a ShowNearbyTransferRouteMap to draw the stops. onPause stops the near-stop
 * download and pauses and clears the shared Config.downloadEstimateTime downloader, and every
 * onResume after the first restarts them. Spoken stop names are matched to stops: the map moves to
 * the first match, and the similar-stop list shows all matches when there are several.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.adaptor.AdaptorSimilarStop;
import com.calretro.busquerysystem.nearby.NearbyActivity;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;

public class MainNearStopActivity extends FragmentActivity  implements OnMapReadyCallback {
    /**
     * Center of the map search. It is read from the extras (default 0) and replaced when a similar
     * stop or a spoken stop is chosen.
     */
    double latitude;
    double longitude;

    String mAddress;
    String mLanguage;
    Context context;
    Activity activity;
    /**
     * Request code that speechRecognition passes to startActivityForResult and that
     * onActivityResult checks.
     */
    final int RESULT_SPEECH = 99;

    LinearLayout llSimilarStop;
    /**
     * Stays null until the map is ready and showNearbyStop builds it; while it is null,
     * doResumeAction and onPause do nothing.
     */
    MainNearStop mainNearStop = null;

    GoogleMap mMap = null;
    /**
     * Set after the async map request is made, so that later showNearbyStop calls draw the stops
     * instead of requesting the map again.
     */
    boolean bMapInitialized = false;

    /**
     * Lets the onResume that directly follows onCreate skip the restart that later resumes
     * perform.
     */
    boolean onCreateFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_near_stop);

        getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        getActionBar().setDisplayHomeAsUpEnabled(true);

        onCreateFlag = true;

        Intent intent = getIntent();
        mLanguage = intent.getStringExtra("Language");

        // Falls back to "Zh_tw" when no language extra was given, so the toLowerCase call in
        // onCreateOptionsMenu never meets null.
        if (mLanguage == null)
            mLanguage = "Zh_tw";
        activity = this;
        context = this;
        // The extra keys are spelled "lagitude" and "logitude"; senders, nearbySight and
        // doClickJob use the same spelling, so the spelling must stay the same everywhere.
        latitude = intent.getDoubleExtra("lagitude", 0);
        longitude = intent.getDoubleExtra("logitude", 0);

        mAddress = intent.getStringExtra("address");

        llSimilarStop = (LinearLayout) findViewById(R.id.llMainScreenSimilarStop);

        getActionBar().setTitle(Translation.translation(mLanguage, "公車站牌地圖搜尋", "Bus Stop Map Search"));

        showMainScreen();
        // At this point the map is not ready, so this call only starts the async request; the
        // stops are drawn when onMapReady calls it again.
        showNearbyStop(true);
    }

    public void doResumeAction()
    {
        try {
            if (mainNearStop != null) {
                // Clears the old near-stop state before restarting downloads at the current
                // center, which a similar-stop or speech choice may have moved while the screen
                // was away.
                mainNearStop.resetNearStop(null);

                Config.downloadEstimateTime.resumeDownload();
                mainNearStop.startDownloadNearStop(latitude, longitude);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume follows onCreate, before the map has built mainNearStop, so there is
        // nothing to restart yet.
        if (onCreateFlag) {
            onCreateFlag = false;
        }
        else
        {
            try {
                doResumeAction();
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (mainNearStop != null) {
                // Stops the near-stop download, pauses the shared estimate-time downloader and
                // empties its queue, so no downloads run while the screen is hidden;
                // doResumeAction restarts them.
                mainNearStop.stopDownloadNearStop();

                Config.downloadEstimateTime.pauseDownload();
                Config.downloadEstimateTime.clearDownloadQueue();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow enabled in onCreate closes this screen.
                finish();
                break;
            case R.id.mapsearchmenu_speechrecognition:
                speechRecognition();
                break;
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mapsearchmenu, menu);

        MenuItem mi = menu.findItem(R.id.mapsearchmenu_speechrecognition);
        // Hides voice search when the language contains "en", because recognition is fixed to
        // zh-tw; for the default "Zh_tw" it stays visible.
        if (mi != null)
            if (mLanguage.toLowerCase().contains("en"))
                mi.setVisible(false);

        return true;
    }

    public void showMainScreen() {
        // When the first city id is "hkb", the same four buttons get route query, near stop, route
        // planning and near shop; otherwise they get next bus, near stop, route query and near
        // shop.
        if (Config.cityId != null && Config.cityId.size()>0 && Config.cityId.get(0).equals("hkb"))
        {
            Button btn = (Button) findViewById(R.id.btnMainSubTabArrivalBus);
            btn.setText(Translation.translation(mLanguage, "路線查詢", "Bus Route"));
            btn.setOnClickListener(clickRouteInput);

            btn = (Button) findViewById(R.id.btnMainSubTabNearStop);
            btn.setText(Translation.translation(mLanguage, "附近站牌", "Near Stop"));
            btn.setOnClickListener(clickNearStop);

            btn = (Button) findViewById(R.id.btnMainSubTabBusRoute);
            btn.setText(Translation.translation(mLanguage, "路線規劃", "RoutePlan"));
            btn.setOnClickListener(clickLocationRouteReal);

            btn = (Button) findViewById(R.id.btnMainSubTabStore);
            btn.setText(Translation.translation(mLanguage, "附近商店", "Near Shop"));
            btn.setOnClickListener(clickLocationRoute);

        }
        else {

        /* Near Bus */
            Button btn = (Button) findViewById(R.id.btnMainSubTabArrivalBus);
            btn.setText(Translation.translation(mLanguage, "最近班車", "Next  Bus"));
            btn.setOnClickListener(clickNearBus);

        /* Near Stop */
            btn = (Button) findViewById(R.id.btnMainSubTabNearStop);
            btn.setText(Translation.translation(mLanguage, "附近站牌", "Near Stop"));
            btn.setOnClickListener(clickNearStop);

        /* Bus Route */
            btn = (Button) findViewById(R.id.btnMainSubTabBusRoute);
            btn.setText(Translation.translation(mLanguage, "路線查詢", "Bus Route"));
            btn.setOnClickListener(clickRouteInput);

        /* Near Shop */
            btn = (Button) findViewById(R.id.btnMainSubTabStore);
            btn.setText(Translation.translation(mLanguage, "附近商店", "Near Shop"));
            btn.setOnClickListener(clickLocationRoute);

        }
    }

    /**
     * Opens NearbyActivity at the current center. defaultTabName is sent as "query" only when it
     * is non-null; clickLocationRoute passes null and a radius of 1000.
     */
    public void nearbySight(String defaultTabName, int radius) {
        Intent intent = new Intent(context,
                NearbyActivity.class);
        intent.putExtra("lagitude", latitude);
        intent.putExtra("logitude", longitude);
        intent.putExtra("Language", mLanguage);
        if (defaultTabName != null)
            intent.putExtra("query", defaultTabName);
        intent.putExtra("RADIUS", radius);
        context.startActivity(intent);
    }

    /**
     * Action codes: 0 and 1 run a QueryTask with the default nearest-bus or near-stop intention, 2
     * opens RouteInputActivity with the center and language, and any other value does nothing.
     */
    public void doClickJob(int name) {
                /* 最近班车 */
        if (name == 0) {
            ArrayList<String> queryList = DefaultIntention.getDefautIntention("最近一班公車何時來", "NearestBus");
            performQuery(queryList, 1);
        } else if (name == 1) {
            ArrayList<String> queryList = DefaultIntention.getDefautIntention("附近有什麼公車站牌", "NearStop");
            performQuery(queryList, 1);
        } else if (name == 2) {
            Intent intent = new Intent(context, RouteInputActivity.class);
            intent.putExtra("lagitude", latitude);
            intent.putExtra("logitude", longitude);
            intent.putExtra("Language", mLanguage);
            startActivity(intent);
        }
    }

    public void performQuery(ArrayList<String> query, int name) {
        QueryTask queryTask = new QueryTask();
        // The list is flattened with toString, giving text such as "[a, b]", before it goes to
        // QueryTask.
        queryTask.doQuery(context, activity, name, query.toString(), latitude, longitude, mLanguage);
    }

    public void showADS() {
        try {
            // Ads load only when the showads string resource is "1" and Config.SHOWADS is true;
            // otherwise the ad view is hidden.
            if (getResources().getString(R.string.showads).equals("1") && Config.SHOWADS){
                AdView mAdView = (AdView) findViewById(R.id.adView);
                mAdView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
            else
            {
                AdView mAdView = (AdView) findViewById(R.id.adView);
                mAdView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
        }
    }

    public void showNearbyStop(boolean bShowCenter) {
        try {
            // The first call requests the map and returns early, and onMapReady calls back in. If
            // the fragment lookup throws, the flag stays false and the code falls through to the
            // mMap check.
            if (!bMapInitialized) {
                // Try to obtain the map from the SupportMapFragment.
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.mapmainnearstop);
                mapFragment.getMapAsync(this);
                bMapInitialized = true;
                return;
            }
        } catch (Exception ex)
        {
        }

        try {
            // mMap is null until onMapReady, so before then this block does nothing.
            if (mMap != null) {
                TextView tvSimilarStopHint = (TextView) findViewById(R.id.tvMainScreenSimilarStopStopName);
                tvSimilarStopHint.setText(Translation.translation(mLanguage, "相似站牌", "Similar Stop"));

        /* Map */
                RelativeLayout mLayoutMap = (RelativeLayout) findViewById(R.id.llMainMap);
                TextView tvHint = (TextView) findViewById(R.id.tvMainMapHint);
                tvHint.setText(Translation.translation(mLanguage, "移動地圖搜尋站牌或直接點站牌看到站時間", "Move map to search or click stop to show arrival time"));

                Button btnSearchArea = (Button) findViewById(R.id.btnMainMapSearchArea);
                btnSearchArea.setText(Translation.translation(mLanguage, "點一下地圖可顯示附近站牌", "Click map to search nearby bus stops"));

                TextView tvRadius = (TextView) findViewById(R.id.tvMainRadius);

                LinearLayout llNearStop = (LinearLayout) activity.findViewById(R.id.llMainScreenNearStop);
                ListView lvNearStop = (ListView) activity.findViewById(R.id.lvMainScreenNearStop);
                TextView tvNearStopName = (TextView) activity.findViewById(R.id.tvMainScreenNearStopStopName);
                TextView tvNearStopNameHead = (TextView) activity.findViewById(R.id.tvMainScreenNearStopStopNameHead);

                // A new MainNearStop replaces the previous one on each redraw, so onPause and
                // doResumeAction act on the latest one.
                mainNearStop = new MainNearStop(context, activity, mLanguage, mLayoutMap, lvNearStop, llNearStop, tvNearStopName, tvNearStopNameHead, llSimilarStop);

                ShowNearbyTransferRouteMap st = new ShowNearbyTransferRouteMap(context, mLanguage, latitude, longitude, tvRadius, btnSearchArea, mainNearStop);
                // bShowCenter is true from onCreate and onMapReady, and false when the center
                // moves to a chosen similar or spoken stop.
                st.showNearStopMapByGroup(mMap, true, bShowCenter);

                showADS();
            }
        } catch (Exception ex)
        {
        }
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Storing the map first lets the next showNearbyStop call pass its mMap null check and
        // draw the stops.
        mMap = googleMap;

        showNearbyStop(true);
    }

    public void speechRecognition() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

            // Recognition asks for zh-tw no matter what mLanguage is, which is why
            // onCreateOptionsMenu hides this action for English.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-tw");

            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            // Up to three candidates may come back, but onActivityResult uses only the first.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);

            // Display an hint to the user about what he should say.

            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, Translation.translation(mLanguage, "請說出公車站名", "Say bus stop name to search"));

            startActivityForResult(intent, RESULT_SPEECH);

        } catch (ActivityNotFoundException a) {
            // Thrown when no app on the device handles the speech recognition intent.
            ToastCompat.makeText(getApplicationContext(), "Recognizer not present", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    OnClickListener clickNearBus = new OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickJob(0);
        }
    };

    OnClickListener clickNearStop = new OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickJob(1);
        }
    };
    OnClickListener clickRouteInput = new OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickJob(2);
        }
    };

    OnClickListener clickLocationRoute = new OnClickListener() {
        @Override
        public void onClick(View v) {
            nearbySight(null, 1000);
        }
    };

    OnClickListener clickLocationRouteReal = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ShowDetailInfo.showLocationRoute(context, mLanguage, mAddress, latitude, longitude, null, null);
        }
    };

    OnItemClickListener clickSimilarStop = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            StopLocation sl = (StopLocation) parent.getItemAtPosition(position);
            // Moves the center to the tapped stop and redraws around it, keeping the similar-stop
            // list as it is.
            latitude = sl.lat;
            longitude = sl.lon;
            showNearbyStop(false);
        }

    };

    public void showHideSimilarStop(boolean bShow, ArrayList<StopLocation> slList) {
        try {
            // Hiding leaves the old adapter in place; showing builds a new adapter from slList and
            // attaches the tap handler that recenters the map.
            if (bShow == false)
                llSimilarStop.setVisibility(View.GONE);
            else {
                llSimilarStop.setVisibility(View.VISIBLE);

                ListView lv = (ListView) findViewById(R.id.lvMainScreenSimilarStop);
                AdaptorSimilarStop adapter = new AdaptorSimilarStop(activity, context, mLanguage, slList);
                lv.setAdapter(adapter);
                lv.setOnItemClickListener(clickSimilarStop);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Handle the results from the voice recognition activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores other request codes and cancelled recognitions.
        if (requestCode == RESULT_SPEECH && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches == null || matches.size() == 0) {
                return;
            }
            String top1 = matches.get(0);

            // The toast always shows the spoken text, with "no stop found" appended when the match
            // list is empty.
            ArrayList<StopLocation> slList = Util.matchStopName(top1);
            if (slList.size() > 0) {
                ToastCompat.makeText(context, top1, Toast.LENGTH_SHORT).show();
            }
            else {
                ToastCompat.makeText(context, top1 + " - " + Translation.translation(mLanguage, "查無站牌", "no stop found!"), Toast.LENGTH_SHORT).show();
            }

            // Move to the first matching stop only
            for(StopLocation sl: slList)
            {
                latitude = sl.lat;
                longitude = sl.lon;
                showNearbyStop(false);
                break;
            }

            // Lists similar stops only when there are two or more matches: with three, the map
            // moves to the first stop and all three are listed; with one or none, the list is
            // hidden.
            if (slList.size() > 1) {
                showHideSimilarStop(true, slList);
            }
            else {
                showHideSimilarStop(false, null);
            }

        }
    }
}
