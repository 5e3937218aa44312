/*
 * Holds the app's settings as shared static fields. readConfig fills most of them from a config
 * stream in which each line's position picks the setting, then rebuilds every file path under the
 * app's internal files directory. Code that builds paths or indexes the city lists relies on
 * readConfig having run first, since readConfig replaces rootBusPath, dbMainFile, cityId and the
 * lists built from them. Database update checks compare two parallel lists index by index:
 * dbOldStatus, read from each folder's routecount.txt, and dbNewStatus, supplied as a JSON array;
 * bHasNewDB keeps the result. Download status queries go to one shared DownloadEstimateTime
 * instance.
 */
package com.calretro.busquerysystem;

import android.content.Context;
import android.os.Environment;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googledirection.QueryDirection;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.StreetViewAPI;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.CityGroups;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.recentinfo.FavoriteStop;
import com.calretro.busquerysystem.recentinfo.RecentRouteColor;
import com.calretro.busquerysystemtch.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;

public class Config {

    /**
     * Polling interval; readConfig overwrites it with the smallest of the per-city values on the
     * config's fourth line.
     */
    public static int RefreshTime = 20;
    /**
     * Per-city refresh values in config order; stays null until readConfig parses that fourth
     * line.
     */
    public static ArrayList<Integer> RefreshTimeCity;
    /**
     * Single shared instance that every getDownloadComplete overload and clearDownloadQueue call
     * on.
     */
    public static DownloadEstimateTime downloadEstimateTime = new DownloadEstimateTime();
    public static String externalStorageRootPath = "";
    /**
     * Values used until readConfig runs; it then sets rootPath to the internal files directory and
     * rootBusPath to that path plus "/" and the config's first line.
     */
    public static String rootPath = "/BusQueryKS";
    public static String rootBusPath = "/BusQueryKS";
    /**
     * These file paths start out relative to the initial rootPath; readConfig rebuilds the
     * favorite-stop, alert and tracking paths under the internal files directory and the intro,
     * version and menu-item paths under rootBusPath.
     */
    public static String favoriteStopFile = rootPath + "/favoriteStop";
    public static String favoriteStopFileOld = "";
    public static String busArrivalAlertFile = rootPath + "/busarrivalalert";
    public static String carTackeringFile = rootPath + "/cartracking";
    public static String recentXiaoMiServiceAlertFile = rootPath + "/xiaomiservicealert";
    /**
     * One zip path per database, built from the config's third line and kept in the same order as
     * sqlDBFile.
     */
    public static ArrayList<String> busArrivalZipFile = new ArrayList<String>();
    public static String introFile = rootPath + "/intro.txt";
    public static String versionFile = rootPath + "/version.txt";
    public static String newmenuitemfile = rootPath + "/newmenuitem.txt";
    public static String mSerialNo;

    /**
     * The per-city lists below are parallel: index i in dbMainFile, cityName, dbOldStatus,
     * dbNewStatus and bHasNewDB refers to the same database.
     */
    public static ArrayList<String> sqlDBFile = new ArrayList<String>();
    public static ArrayList<String> cityId = new ArrayList<String>();
    public static ArrayList<String> cityName = new ArrayList<String>();
    public static ArrayList<String> dbMainFile = new ArrayList<String>();
    public static ArrayList<String> dbOldStatus = new ArrayList<String>();
    public static ArrayList<String> dbNewStatus = new ArrayList<String>();
    public static ArrayList<Boolean> bHasNewDB = new ArrayList<Boolean>();
    public static ArrayList<String> showRouteColor = new ArrayList<String>();
    public static String routeColorSetting = "colorful";

    public static String introMainFile = "intro";
    public static String newmenuitemMainFile = "newmenuitem";

    public static boolean enableAPIFlag = true;
    public static int googleMapType = 1;
    public static int googleDirectionType = 1;
    public static int googleStreetViewType = 1;

    public static boolean forceUpdateDBSync = false;

    public static boolean bDisplaySmallFont = false;

    public static boolean SHOWADS = true;
    public static boolean bDEBUG = false;
    public static int nShowedHint = 0;
    public static int nShowedCarInfoHint = 0;
    public static int nShowDrivingLogHint = 0;
    public static String configString = "";

    public static String sn = "";
    public static String aName = "";
    public static String pName = "asd";

    public static String showNextBus = "1";
    public static String smartGuessNextBus = "1";
    public static String showHorizontalHint = "1";
    public static int nextBusMinGap = 40;
    public static String enableIntercitySmartGuessNextBus = "1";
    public static String showStaticSchedule = "1";
    /**
     * Route-id prefixes for which isShowStaticScheduleRoute can return true;
     * setShowStaticScheduleRoute replaces the whole array.
     */
    public static String[] showStaticScheduleRoutes = {"htp"};
    public static boolean bShowLocationId = true;

    public static boolean bFullScreenDialog = true;

    public static boolean bUseAddressInGoogleMap = false;

    /**
     * Route-id prefixes matched with startsWith by isIntercityFareCity; setFareRoutes replaces
     * them from a comma-separated string.
     */
    public static String[] fareRoutes = {"tai", "hua", "yil", "nan", "chc", "cyc", "cyi",
                                "yun", "mia", "hsn", "hsc", "pin", "int"};

    static {
        // Seeds index 0 in these lists so that reads such as cityId.get(0) find an entry before
        // readConfig replaces the lists.
        cityId.add("xxx");
        cityName.add("xxx");
        dbMainFile.add("xxx");
    }

    /**
     * A null stream returns at once and leaves every default in place. Config lines past the ninth
     * are read but ignored. Path derivation happens only after the loop, because rootBusPath needs
     * the first line. bCheckSN decides whether the serial number is loaded or created.
     */
    public static void readConfig(Context context, InputStream cs, boolean bCheckSN) {
        if (cs == null)
            return;

        try {
            InputStreamReader is = new InputStreamReader(cs);
            BufferedReader br = new BufferedReader(new InputStreamReader(cs));
            String read;
            String rootFolder = "";

            ArrayList<String> arrivalTimeFile = null;
            int count = 0;
            // each line of the config stream holds one setting, identified by its position
            while ((read = br.readLine()) != null) {
                if (count == 0)
                    rootFolder = read;
                else if (count == 1)
                    dbMainFile = new ArrayList<String>(Arrays.asList(read.split(" ")));
                else if (count == 2)
                    arrivalTimeFile = new ArrayList<String>(Arrays.asList(read.split(" ")));
                else if (count == 3) {
                    // Every token must parse as an int, or NumberFormatException leaves
                    // readConfig. Example: "30 20 60" gives RefreshTimeCity [30, 20, 60] and
                    // RefreshTime 20.
                    String[] temp2 = read.split(" ");
                    int[] iTemp = new int[temp2.length];
                    for (int i = 0; i < temp2.length; i++)
                        iTemp[i] = Integer.parseInt(temp2[i]);
                    RefreshTimeCity = new ArrayList<Integer>();
                    int minTime = 9999;
                    for (int i = 0; i < iTemp.length; i++) {
                        if (iTemp[i] < minTime)
                            minTime = iTemp[i];
                        RefreshTimeCity.add(iTemp[i]);
                    }
                    RefreshTime = minTime;
                } else if (count == 4)
                    cityId = new ArrayList<String>(Arrays.asList(read.split(" ")));
                else if (count == 5) {
                    // A first token of "1" turns bDEBUG on; nothing here turns it off. A second
                    // token, when present, sets bShowLocationId to true only if it is "1".
                    String[] tmp = read.split(" ");
                    if (tmp[0].equals("1"))
                        bDEBUG = true;
                    if (tmp.length > 1) {
                        bShowLocationId = tmp[1].equals("1");
                    }
                } else if (count == 6)
                    introMainFile = read;
                else if (count == 7)
                    cityName = new ArrayList<String>(Arrays.asList(read.split(" ")));
                else if (count == 8)
                    showRouteColor = new ArrayList<String>(Arrays.asList(read.split(" ")));

                count++;
            }

            // Runs after the whole stream is read, so rootFolder holds the first config line when
            // rootBusPath is built.
            rootPath = context.getFilesDir().getAbsolutePath();
            rootBusPath = rootPath + "/" + rootFolder;
            favoriteStopFile = rootPath + "/favoriteStop";
            try {
                // Each external storage lookup has its own catch, so a failure keeps the earlier
                // value ("" by default) and the remaining paths are still set.
                externalStorageRootPath = Environment.getExternalStorageDirectory().toString();
            } catch (Exception ignore) {

            }
            try {
                favoriteStopFileOld = Environment.getExternalStorageDirectory() + "/favoriteStop";
            } catch (Exception ignore) {

            }
            busArrivalAlertFile = rootPath + "/busarrivalalert";
            carTackeringFile = rootPath + "/cartracking";
            recentXiaoMiServiceAlertFile = rootPath + "/xiaomiservicealert";

            try {
                // The favorite-stop file name gets the first city id as a suffix, e.g.
                // ".../favoriteStop" + "tai".
                FavoriteStop.setfile(favoriteStopFile + cityId.get(0));
            } catch (Exception ignore) {

            }

            // Cleared before rebuilding so that repeated readConfig calls don't append duplicates;
            // dbNewStatus is cleared too, so an earlier server status is not compared with the new
            // folders.
            sqlDBFile.clear();
            busArrivalZipFile.clear();
            dbNewStatus.clear();
            // Driven by dbMainFile's size, so the arrival-time line needs at least as many tokens
            // as the database line.
            for (int i=0; i<dbMainFile.size(); i++) {
                String dbMainFilePath = rootBusPath + "/" + dbMainFile.get(i);
                sqlDBFile.add(dbMainFilePath);
                busArrivalZipFile.add(rootBusPath + "/" + arrivalTimeFile.get(i));
            }

            // Must run after rootBusPath and dbMainFile are set, since it reads routecount.txt
            // from each database folder.
            getDBOldStatus();

            introFile = rootBusPath + "/" + introMainFile + ".txt";
            versionFile = rootBusPath + "/version.txt";
            newmenuitemfile = rootBusPath + "/" + newmenuitemMainFile + ".txt";

            // Small font is chosen only from the first city id, by group checks or a direct id
            // match.
            if ( CityGroups.isLOSGroupCity(cityId.get(0)) ||
                    cityId.get(0).equals("lon") ||
                    cityId.get(0).equals("ptl") ||
                    cityId.get(0).equals("sin") ||
                    CityGroups.isNYCGroupCity(cityId.get(0)) ||
                    cityId.get(0).equals("bru") ||
                    DownloadEstimateTime.isCTAGroupCity(cityId.get(0)) ||
                    DownloadEstimateTime.isOCTGroupCity(cityId.get(0)) ||
                    cityId.get(0).equals("ire") ||
                    cityId.get(0).equals("wil")
            ) {
                bDisplaySmallFont = true;
            }

            br.close();
            is.close();

            // These lookups share one catch, so an exception in any of them skips those after it;
            // for example, a failed route-color read leaves mSerialNo, sn and aName unchanged.
            try {
                routeColorSetting = RecentRouteColor.readRecentLanguage();

                if (bCheckSN) {
                    // Reuses the stored serial number for the first city, and creates one only
                    // when SN.getSN returns null.
                    mSerialNo = SN.getSN(cityId.get(0));
                    if (mSerialNo == null) {
                        mSerialNo = SN.generateSNFile(cityId.get(0));
                    }
                }

                sn = context.getResources().getString(R.string.banner_ad_unit_id);
                aName = context.getResources().getString(R.string.app_name);
            } catch (Exception ignore) {

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a fresh snapshot of each folder's routecount.txt into dbOldStatus and resets every
     * bHasNewDB entry to false. A missing file is stored as "", which updateDBStatus never flags
     * as an update.
     */
    public static void getDBOldStatus() {
        try {
            dbOldStatus.clear();
            bHasNewDB.clear();

            for (int i = 0; i < dbMainFile.size(); i++) {
                String dbMainFilePath = rootBusPath + "/" + dbMainFile.get(i);
                String dbInfo = "";
                try {
                    dbInfo = FileUtil.read(dbMainFilePath + "/routecount.txt", "UTF-8");
                } catch (Exception ignore) {

                }

                // update original db status
                dbOldStatus.add(dbInfo);

                bHasNewDB.add(false);
            }

        } catch (Exception ignore) {

        }
    }

    /**
     * Same as the three-argument form with the serial-number step enabled.
     */
    public static void readConfig(Context context, InputStream cs) {
        readConfig(context, cs, true);
    }

    static public boolean getDownloadComplete(String routeId) {
        return downloadEstimateTime.getDownloadStatus(routeId);
    }

    static public boolean getDownloadComplete() {
        return downloadEstimateTime.getDownloadStatus();
    }

    /**
     * A null or empty stop list counts as fully downloaded without asking the downloader.
     */
    public static boolean getDownloadComplete(ArrayList<StopInfo> stList) {
        if ( stList == null || stList.isEmpty() ) {
            return true;
        }

        return downloadEstimateTime.getDownloadStatus(stList);
    }

    static public void clearDownloadQueue() {
        downloadEstimateTime.clearDownloadQueue();
    }

    /**
     * Replaces dbNewStatus with the array's entries in order, storing null or empty entries as "",
     * then recomputes the flags. A JSON error stops the fill partway and skips the recompute.
     */
    public static void updateDBStatus(JSONArray jsonArray) {
        try {
            dbNewStatus.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                String dbNewInfo = jsonArray.getString(i);
                if ( dbNewInfo == null || dbNewInfo.isEmpty() ) {
                    dbNewStatus.add("");
                } else {
                    dbNewStatus.add(dbNewInfo);
                }
            }

            updateDBStatus();

        } catch (Exception ignore) {

        }
    }

    /**
     * Only sets flags, never clears them. Index i becomes true when both statuses are non-empty
     * and differ: old "120", new "125" flags it; an old "" never does. If dbNewStatus has more
     * entries than dbOldStatus, get throws and the catch ends the loop quietly.
     */
    public static void updateDBStatus() {
        try {
            for (int i = 0; i < dbNewStatus.size(); i++) {
                String dbNewInfo = dbNewStatus.get(i);

                String dbOldInfo = dbOldStatus.get(i);

                if ( dbNewInfo != null && !dbNewInfo.isEmpty() && dbOldInfo != null &&
                        !dbOldInfo.isEmpty() && !dbNewInfo.equals(dbOldInfo) ) {
                    // has new db to update
                    bHasNewDB.set(i, true);
                }
            }

        } catch (Exception ignore) {
        }
    }

    /**
     * Recomputes the flags first, so a status delivered after the last check is taken into
     * account.
     */
    public static boolean getDBStatus() {
        updateDBStatus();
        for (boolean hasNewDB : bHasNewDB) {
            if (hasNewDB)
                return true;
        }

        return false;
    }

    /**
     * Blanking dbOldStatus means later updateDBStatus calls can't flag these indices again until
     * getDBOldStatus reloads them from disk.
     */
    public static void clearDBStatus() {
        for (int i = 0; i < bHasNewDB.size(); i++) {
            //update original db status
            dbOldStatus.set(i, "");
            //set has no new db to update
            bHasNewDB.set(i, false);
        }
    }

    /**
     * Writes a tag into every database folder; writeTimeTag(String) catches its own errors, so one
     * failing folder does not stop the others.
     */
    public static void writeTimeTag() {
        try {
            for (int i = 0; i < dbMainFile.size(); i++)
                writeTimeTag(rootBusPath + "/" + dbMainFile.get(i));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeTimeTag(String dbFolder) {
        try {
            // Overwrites the folder's timetag.txt with the current local time in year/month/day
            // hour:minute:second form.
            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            String timeTag = dateFormat.format(cal.getTime());
            String fileName = dbFolder + "/timetag.txt";
            FileUtil.writeFile(fileName, timeTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one entry per database in the form "<cityName> <routecount>-<timetag>", with an
     * unreadable file giving an empty part. If cityName has fewer entries than dbMainFile, the
     * catch returns the entries built so far.
     */
    public static ArrayList<String> getDBInfo() {
        ArrayList<String> timeTagList = new ArrayList<String>();
        try {
            for (int i = 0; i < dbMainFile.size(); i++) {
                String countInfo = "";
                try {
                    countInfo = FileUtil.read(rootBusPath + "/" + dbMainFile.get(i) + "/routecount.txt", "UTF-8");
                } catch (Exception ignore) {

                }
                String timeTag = "";
                try {
                    timeTag = FileUtil.read(rootBusPath + "/" + dbMainFile.get(i) + "/timetag.txt", "UTF-8");
                } catch (Exception ignore) {

                }
                timeTagList.add(cityName.get(i) + " " + countInfo + "-" + timeTag);
            }
            return timeTagList;

        } catch (Exception ignore) {

        }

        return timeTagList;
    }

    /**
     * A null or empty string keeps the current list; "tai,hua" becomes ["tai", "hua"].
     */
    public static void setFareRoutes(String routes) {
        if (routes == null || routes.isEmpty()) {
            return;
        }

        fareRoutes = routes.split(",");
    }

    /**
     * Prefix match: "tai123" matches "tai". A null route id throws, since there is no null check
     * here.
     */
    public static boolean isIntercityFareCity(String mRouteId) {
        for ( int i = 0; i < fareRoutes.length; i++) {
            if ( mRouteId.startsWith(fareRoutes[i]) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the current date as a fixed-width yyyyMMdd string, so comparing it as text follows
     * date order. After the fixed cutoff the flag is always false whatever flagIn is; a null
     * flagIn keeps the current value. The result is then passed to the direction, nearby and
     * street-view wrappers, even if an exception occurred.
     */
    public static void enableAPI(Boolean flagIn) {
        try {
            Date now = new Date();
            String date = String.format("%04d",now.getYear()+1900) +
                    String.format("%02d",now.getMonth()+1) +
                    String.format("%02d",now.getDate());

            if (date.compareTo("20180609") > 0) {
                enableAPIFlag = false;
            } else if (flagIn != null) {
                enableAPIFlag = flagIn;
            }
        } catch (Exception ignore) {

        }

        QueryDirection.enableAPI(enableAPIFlag);
        NearbyAPI.enableAPI(enableAPIFlag);
        StreetViewAPI.enableAPI(enableAPIFlag);
    }

    public static void setGoogleMapType(int type) {
        googleMapType = type;
    }

    public static void setGoogleDirectionType(int type) {
        googleDirectionType = type;
    }

    public static void setGoogleStreetViewType(int type) {
        googleStreetViewType = type;
    }

    public static void setRouteColorSetting( String routeColorSettingIn ) {
        routeColorSetting = routeColorSettingIn;
    }

    /**
     * Colors are shown only while the setting is null or "colorful". The first three characters of
     * the route id are looked up in cityId, and the showRouteColor entry at that index must be
     * "1". A route id shorter than three characters throws and gives false.
     */
    public static boolean bShowRouteColor(String routeId) {
        try {
            if (routeColorSetting == null || routeColorSetting.equals("colorful")) {
                String cityCode = routeId.substring(0, 3);
                int index = cityId.indexOf(cityCode);
                if (index >= 0 && showRouteColor!=null && showRouteColor.size()>=index
                            && showRouteColor.get(index).equals("1")) {
                    return true;
                }
            }
        } catch (Exception ignore) {

        }

        return false;
    }

    /**
     * Returns 0 when the title bar color can't be read.
     */
    public static int getTitleColor(Context context) {
        int color = 0;
        try {
            color = context.getResources().getColor(R.color.titlebar);
        } catch (Exception ignore) {

        }

        return color;
    }

    /**
     * A null argument throws inside the try and leaves the current prefixes unchanged.
     */
    public static void setShowStaticScheduleRoute(String routes) {
        try {
            showStaticScheduleRoutes = routes.split(",");
        } catch (Exception ignore) {

        }
    }

    /**
     * Needs both the global showStaticSchedule switch set to "1" and a prefix match; a null route
     * id gives false through the catch.
     */
    public static boolean isShowStaticScheduleRoute(String routeId) {
        try {
            if ( showStaticSchedule.equals("1") ) {
                for ( int i = 0; i < showStaticScheduleRoutes.length; i++) {
                    if (routeId.startsWith(showStaticScheduleRoutes[i])) {
                        return true;
                    }
                }
            }
        } catch (Exception ignore) {

        }

        return false;
    }
}
