package com.calretro.busquery.prepareData;

/**
 * The own-server client under its second name: the same class as GtfsStopScheduleLookup, one
 * state shared by both names.
 */
public class Cc extends GtfsStopScheduleLookup {
}
