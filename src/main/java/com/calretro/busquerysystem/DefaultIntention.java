/*
 * Builds a query list for a default intention: type, reply template with @@ placeholders, then the
 * sentence for the two known types, or only the sentence for any other type.
 */
package com.calretro.busquerysystem;

import java.util.ArrayList;

public class DefaultIntention {

    final static public String DefaultNearestBus = "NearestBus";
    final static public String DefaultNearStop = "NearStop";



    public static ArrayList<String> getDefautIntention(String sentence, final String intentionType)
    {
        ArrayList<String> query = new ArrayList<String>();
        if (intentionType.equals(DefaultNearestBus)){
            query.add(intentionType);
            query.add("最近一班到站公車是@@route約@@time後抵達@@station");

        }else if (intentionType.equals(DefaultNearStop)){
            query.add(intentionType);
            query.add("附近的公車站牌有@@station");
        }

        query.add(sentence);
        return query;
    }
}
