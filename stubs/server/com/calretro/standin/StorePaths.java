/*
 * Part of the stand-in server (see StandInServer): stands in for the app store's page of an app,
 * /store/apps/details?id=..., that ShowEventAndMotcSourceType.checkNewPackage reads for the newest
 * version. The code names the host outright (https), so the request reaches this path through the
 * stand-in's https proxy. The page's rows (Current Version first) are the sample's, data/store.txt.
 */
package com.calretro.standin;

import java.util.Map;

class StorePaths implements StandInServer.Paths {

	@Override
	public byte[] answer(String method, String path, Map<String, String> query, String body) throws Exception {
		if (!path.equals("/store/apps/details"))
			return null;
		StringBuilder sb = new StringBuilder("<html><head><title>" + query.get("id") + "</title></head><body>\n");
		for (String[] row : SampleData.data("store.txt"))
			sb.append("<div class=\"row\"><div class=\"label\">").append(row[0]).append("</div><span class=\"value\">")
					.append(row[1]).append("</span></div>\n");
		return StandInServer.utf8(sb.append("</body></html>\n").toString());
	}
}
