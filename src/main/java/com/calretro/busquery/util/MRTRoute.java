/*
 * Decides whether a route id, or a stop's route id, starts with one of the listed codes. The two
 * public lists can be changed at run time.
 */
package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
  * 本類別為用來確認是否為捷運路線之call</br>
 */
public class MRTRoute {
    /**
     * Stops also accept "lot", which the route list lacks. Matching is case-sensitive, so "TMR1"
     * matches no code.
     */
    public static ArrayList<String> mrtCodeListForStop = new ArrayList<String>(Arrays.asList("tmr","kmr","tam","lot","smr"));
    public static ArrayList<String> mrtCodeListForRoute = new ArrayList<String>(Arrays.asList("tmr","kmr","tam","smr"));

    /**
     * A null routeId throws NullPointerException.
     */
    public static boolean isMRTRoute(String routeId){
        for (String path : mrtCodeListForRoute) {
            if (routeId.startsWith(path)){
                return true;
            }
        }

        return false;
    }

    public static boolean isMRTStop(StopInfo stopInfo){
        for (String path : mrtCodeListForStop) {
            if (stopInfo.routeId.startsWith(path)){
                return true;
            }
        }

        return false;
    }
}
