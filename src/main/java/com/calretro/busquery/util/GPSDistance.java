/*
 * Computes geographic midpoints and great-circle distances for latitude/longitude pairs given in
 * degrees, treating the earth as a sphere of earthRadius kilometres. GetCentralGeoCoordinate
 * averages the points as 3D unit vectors. GetDistance applies the haversine formula and returns
 * metres, and main prints a sample of both.
 */
package com.calretro.busquery.util;

import java.util.ArrayList;

/**
  * 本類別為取得distance之類別<br>
 */
public class GPSDistance {

    /**
     * Equatorial radius in kilometres; GetDistance multiplies by 1000 to give metres.
     */
    private static double earthRadius = 6378.137;

    /**
     * 本method用來由staDataList來找出中心位置</br>
     * @param staDataList 位置列表
     * @return 平均後的位置
     */
    public static LocationInfo GetCentralGeoCoordinate(ArrayList<LocationInfo> staDataList) {
        double x = 0;
        double y = 0;
        double z = 0;

        // A single point comes back as a new copy. An empty list divides zero by zero and gives
        // NaN coordinates.
        if(staDataList.size() == 1){
            return new LocationInfo(staDataList.get(0).latitude, staDataList.get(0).longitude);
        } else {
            ArrayList<LocationInfo> s = staDataList;

            for(LocationInfo info : s) {
                double lat = Math.PI * info.latitude / 180;
                double lon = Math.PI * info.longitude / 180;

                x += Math.cos(lat) * Math.cos(lon);
                y += Math.cos(lat) * Math.sin(lon);
                z += Math.sin(lat);
            }

            // Example: (0,0) and (0,90) give x=0.5, y=0.5 and z=0, so the longitude is
            // atan2(0.5,0.5)=45 and the latitude is 0.
            int total = staDataList.size();

            x /= total;
            y /= total;
            z /= total;

            double centralLongitude = Math.atan2(y, x);
            double centralSquareRoot = Math.sqrt(x * x + y * y);
            double centralLatitude = Math.atan2(z, centralSquareRoot);

            return new LocationInfo(180 * centralLatitude / Math.PI, 180 * centralLongitude / Math.PI);
        }
    }

    /**
     * 本method用來取得2點GPS距離</br>
     * @param lat1 b1Lat
     * @param lng1 b1Long
     * @param lat2 b2Lat
     * @param lng2 b2Long
     * @return 回傳距離
     */
    public static double GetDistance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = toRadians(lat1);
        double radLat2 = toRadians(lat2);
        double a = toRadians(lng1) - toRadians(lng2);
        double b = radLat1 - radLat2;

        // Haversine: a is the longitude gap and b the latitude gap, both in radians. The result is
        // the central angle between the points.
        double distance = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(b/2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(a/2), 2)));
        // The angle times the radius gives kilometres, times 1000 gives metres, and rounding with
        // 10000 keeps four decimals. The sample points in main come out near 195 m.
        return Math.round(distance * earthRadius * 1000 * 10000) / 10000.0;
    }

    private static double toRadians(double d){

        return Math.PI*d/180.0;
    }

    public static void main(String[] args) {
        double distance = GPSDistance.GetDistance(25.0386562347412, 121.514495849609, 25.0378074645996, 121.512809753418);

        System.out.println(distance);

        LocationInfo l1 = new LocationInfo(25.0386562347412, 121.514495849609);
        LocationInfo l2 = new LocationInfo(25.0378074645996, 121.512809753418);

        ArrayList<LocationInfo> staDataList = new ArrayList<LocationInfo>();
        staDataList.add(l1);
        staDataList.add(l2);

        LocationInfo l3 = GetCentralGeoCoordinate(staDataList);

        System.out.println(l3.latitude+" "+l3.longitude);
    }
}
