package com.calretro.busquery.prepareData;

/**
 * Bus positions and route maps under a second name: the same class as MrtNearestStationLookup.
 */
public class Gr extends MrtNearestStationLookup {
}
