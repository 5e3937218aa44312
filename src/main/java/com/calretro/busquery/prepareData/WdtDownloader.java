package com.calretro.busquery.prepareData;

/**
 * Washington Metrorail (wdt), of the NYC group: written as NycDownloader writes New York.
 */
public class WdtDownloader extends NycDownloader {
}
