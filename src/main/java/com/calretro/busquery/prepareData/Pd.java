package com.calretro.busquery.prepareData;

/**
 * The second name of CityGroups: the same members, so that the calls by this name resolve.
 */
public class Pd extends CityGroups {
}
