package com.calretro.busquery.prepareData;

/**
 * Washington bus (wdc), of the NYC group: written as NycDownloader writes New York.
 */
public class WdcDownloader extends NycDownloader {
}
