/*
 * Shows a settings list read from a raw text resource picked by language, and sends each tapped
 * row, by its position, to a handler that rebuilds or downloads the route database, wipes personal
 * settings, or toggles a display preference stored by a recentinfo class. Downloads run through
 * DownloadDraviNia (interactive or silent) or downloadDBSync; each fetches every city flagged in
 * Config.bHasNewDB into a temp folder and then copies it into Config.rootBusPath. The static flags
 * downloadDBComplete and bDownloadingDB are shared by the silent task and checkAndCopyDBData.
 * Toggles write the new value and then call adapter.notifyDataSetChanged, so showSetting must have
 * created the adapter first.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.calretro.busquery.prepareData.GtfsStopScheduleLookup;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.adaptor.AdaptorSetting;
import com.calretro.busquerysystem.recentinfo.FavoriteStop;
import com.calretro.busquerysystem.recentinfo.FavoriteTrain;
import com.calretro.busquerysystem.recentinfo.MaskedRouteId;
import com.calretro.busquerysystem.recentinfo.NewMenuItem;
import com.calretro.busquerysystem.recentinfo.RecentArrivalServiceAlert;
import com.calretro.busquerysystem.recentinfo.RecentAutoHorizontal;
import com.calretro.busquerysystem.recentinfo.RecentDisplayUnit;
import com.calretro.busquerysystem.recentinfo.RecentFavoriteStopServiceAlert;
import com.calretro.busquerysystem.recentinfo.RecentFont;
import com.calretro.busquerysystem.recentinfo.RecentFontSize;
import com.calretro.busquerysystem.recentinfo.RecentLanguage;
import com.calretro.busquerysystem.recentinfo.RecentLocation;
import com.calretro.busquerysystem.recentinfo.RecentQuery;
import com.calretro.busquerysystem.recentinfo.RecentRoute;
import com.calretro.busquerysystem.recentinfo.RecentRouteColor;
import com.calretro.busquerysystem.recentinfo.RecentShowEstimateTimeType;
import com.calretro.busquerysystem.recentinfo.RecentShowFavoriteStopHint;
import com.calretro.busquerysystem.recentinfo.RecentShowFavoriteStopOnMain;
import com.calretro.busquerysystem.recentinfo.RecentShowHorizontalHint;
import com.calretro.busquerysystem.recentinfo.RecentShowNextBus;
import com.calretro.busquerysystem.recentinfo.RecentShowNextBusHint;
import com.calretro.busquerysystem.recentinfo.RecentShowPredictLastDepart;
import com.calretro.busquerysystem.recentinfo.RecentShowScheduleHint;
import com.calretro.busquerysystem.recentinfo.RecentShowTrainLogAlert;
import com.calretro.busquerysystem.recentinfo.RecentShowTravelTimeHint;
import com.calretro.busquerysystem.recentinfo.RecentXiaoMiServiceAlert;
import com.calretro.busquerysystemtch.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class SettingActivity extends Activity {
	/**
	 * Temp download folder under Config.rootPath; each download path clears it before fetching and
	 * again after the download loop, unless an exception cuts the run short.
	 */
	static String downloadDBtmpFolder = Config.rootPath + "/downloadtmp";

	/**
	 * Set true just before checkAndCopyDBData, which does nothing unless it is true and resets it
	 * to false when done.
	 */
	public static boolean downloadDBComplete = false;
	/**
	 * While true, downloadDraviNiaInSilentMode refuses to start another silent task.
	 */
	public static boolean bDownloadingDB = false;

	AdaptorSetting adapter;
	ArrayList<String> recentQuery;
	ArrayList<Integer> recentQueryIndex;
	ListView lvDetailInfo;
	Context mContext;
	int mClickIntroCount;
	String mCopyRight, mDMResponse;
	String mLanguage;
	String mCityName = "";
	ProgressDialog barProgressDialog;

	/**
	 * The position is the row index in the list built from the raw setting file; rows 0 to 8 each
	 * have a handler, and taps on any later row do nothing.
	 */
	AdapterView.OnItemClickListener lvclickSetting = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View v, int position, long rowid) {
			if (position == 0) {
				clearDB();
			} else if (position == 1) {
				downloadDB();
			} else if (position == 2) {
				clearSettings();
			} else if (position == 3) {
				setFontSize();
			} else if (position == 4) {
				setDisplayUnit();
			} else if (position == 5) {
				setDisplayFont();
			} else if (position == 6) {
				setRouteColor();
			} else if (position == 7) {
				setShowFavoriteStopOnMain();
			} else if (position == 8) {
				setAutoHorizontal();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduction);
		
		// Title bar color comes from Config, and the icon is replaced by a transparent drawable so
		// only the title and up arrow show.
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mContext = this;

		lvDetailInfo = (ListView) findViewById(R.id.lvIntroductionDetailInfo);
		// With no "Language" extra the code falls back to "Zh_tw", which also makes showSetting
		// load the Chinese setting file.
		mLanguage = getIntent().getStringExtra("Language");
		if (mLanguage == null) {
			mLanguage = "Zh_tw";
		}
		showSetting();
	}

	/**
	 * Collects every non-empty line, so "a\n\nb" yields [a, b]; an IOException is swallowed and
	 * the lines read so far are returned.
	 */
	public ArrayList<String> readFile(InputStream is) {
		ArrayList<String> retList = new ArrayList<String>();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String strLine;
			while ((strLine = br.readLine()) != null) {
				if (!strLine.isEmpty()) {
					retList.add(strLine);
				}
			}
			br.close();
			is.close();
		} catch (IOException e) {

		}
		return retList;
	}

	public void showSetting() {
		getActionBar().setTitle(Translation.translation("設定"));
		InputStream is = null;
		// Language "Zh_tw" loads raw resource "setting"; any other value loads "settingen".
		if (mLanguage.equals("Zh_tw")) {
			is = getResources().openRawResource(getResources().getIdentifier("setting", "raw", getPackageName()));
		} else {
			is = getResources().openRawResource(getResources().getIdentifier("settingen", "raw", getPackageName()));
		}
		String[] settingList = FileUtil.readLine(is);
		// If FileUtil.readLine returns null, neither adapter nor click listener is set, so the
		// list stays empty and toggle handlers are never reached.
		if (settingList != null) {
			ArrayList<String> alSetting = new ArrayList<String>(Arrays.asList(settingList));
			adapter = new AdaptorSetting(this, this, alSetting, mLanguage);
			lvDetailInfo.setAdapter(adapter);
			lvDetailInfo.setOnItemClickListener(lvclickSetting);
		}
	}

	/**
	 * For each flagged city, appends its name plus route and stop-location counts read from its
	 * folder under Config.rootBusPath, with a blank line between cities, e.g. "A\n路線: 10\n站牌:
	 * 50\n\nB\n…"; mCityName is left holding the last flagged city's name.
	 */
	public String countBusInfo() {
		StringBuilder sRet = new StringBuilder();
		for (int i = 0; i < Config.bHasNewDB.size(); i++) {
			if (Config.bHasNewDB.get(i) == true) {
				String cityID = Config.cityId.get(i);
				String dbName = Config.dbMainFile.get(i);
				this.mCityName = Config.cityName.get(i);

				
				if (!sRet.toString().isEmpty()) {
					sRet.append("\n");
				}
				sRet.append(this.mCityName + "\n");
				String[] routeList = FileUtil.readLine(Config.rootBusPath + "/" + dbName + "/route");
				sRet.append(Translation.translation("路線") + ": " + routeList.length + "\n");

				String[] stopLocList = FileUtil.readLine(Config.rootBusPath + "/" + dbName + "/stoplocation");
				sRet.append(Translation.translation("站牌") + ": " + stopLocList.length + "\n");				
			}
		}
		return sRet.toString();
	}

	/**
	 * Interactive mode shows a progress dialog, copies downloads straight into the bus folder and
	 * reports counts before and after; silent mode shows nothing while running, copies only after
	 * isValidDownloadedDB passes, and announces through scrolling text.
	 */
	public class DownloadDraviNia extends AsyncTask<Void, Void, String> {
		private boolean mSilentMode = false;

		public DownloadDraviNia(boolean isSilentMode) {
			mSilentMode = isSilentMode;
		}

		@Override
		protected void onPreExecute() {
			if (!this.mSilentMode) {
				// Indeterminate spinner with a transparent window background and the custom
				// progress_bar layout instead of the stock dialog content.
				barProgressDialog = ProgressDialog.show(SettingActivity.this , null , null,true);
				barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				barProgressDialog.setContentView(R.layout.progress_bar);
			}			
		}

		@Override
		protected String doInBackground(Void... params) {
			Boolean iRet = true;
			StringBuilder sb = new StringBuilder();
			try {
				// Cleared first so leftovers from an earlier run cannot be copied along with this
				// download.
				FileUtil.delete(downloadDBtmpFolder, true);
				File f = new File(downloadDBtmpFolder);				
				if (!f.exists()) {
					f.mkdirs();
				}

				sb.append("=== " + Translation.translation("更新前") + " ===\n");
				// Counted before anything is copied, so this block shows the data currently
				// installed.
				sb.append(countBusInfo());

				int nCount = 0;
				
				for (int i = 0; i < Config.bHasNewDB.size(); i++) {
					if (Config.bHasNewDB.get(i) == true) {
						String cityID = Config.cityId.get(i);
						String dbName = Config.dbMainFile.get(i);

						// The first city that fails to download stops the loop, and the task then
						// returns an empty string.
						if (!GtfsStopScheduleLookup.downloadDraviNia(dbName, downloadDBtmpFolder)) {
							iRet = false;
							break;
						}
						nCount++;
					}
				}
				if (iRet) {
					if (!this.mSilentMode) {
						// nCount is zero only when no city was flagged; the returned up-to-date
						// message is non-empty, so onPostExecute treats it as a success.
						if (nCount == 0) {
							return Translation.translation("已是最新路線");
						}
						// Files are overwritten one by one inside rootBusPath, so the second count
						// reflects the new data.
						copyDirectory(new File(downloadDBtmpFolder), new File(Config.rootBusPath));
						sb.append("=== " + Translation.translation("更新後") + " ===\n");
						sb.append(countBusInfo());
					} else {
						// The flag must be set before the call, because checkAndCopyDBData returns
						// at once while it is false.
						downloadDBComplete = true;
						checkAndCopyDBData();
					}
				}
				FileUtil.delete(downloadDBtmpFolder, true);
			} catch (Exception e) {
				iRet = false;
				
			}

			// An empty string is the failure signal onPostExecute tests for.
			if (iRet) {				
				return sb.toString();
			} else {
				return "";
			}
		}

		@Override
		protected void onPostExecute(String sRet) {
			// Any exception while updating the UI here is swallowed.
			try {
				if (!this.mSilentMode) {
					if (barProgressDialog != null && barProgressDialog.isShowing()) {
						barProgressDialog.dismiss();
					}
					
					// A non-empty result shows the completion dialog, clears the per-city new-data
					// flags through Config.clearDBStatus and refreshes the main menu icon.
					if (!sRet.isEmpty()) {					
						restartApp(sRet + "\n" + Translation.translation("下載完成"));
						Config.clearDBStatus();
						MainActivity.changeMenuIcon();
					} else {
						showMsg(Translation.translation("更新失敗!"));
					}
				} else {
					// In silent mode this message is shown whatever sRet holds.
					ShowEventAndMotcSourceType.startScrollText(Translation.translation(mLanguage, "<font color=#ffff00>有新版本路線資料，重新開啟APP後即可使用</font>",
							"<font color=#ffff00>Bus data has been updated, please restart this App to use the new bus data!</font>"));
				}

			} catch (Exception e) {

			}
		}
	}

	public void downloadRouteDB() {
		new DownloadDraviNia(false).execute();
	}

	/**
	 * Same steps as the silent task, but run on the caller's thread; the result reports only
	 * whether every flagged city downloaded, not whether checkAndCopyDBData accepted and copied
	 * the data.
	 */
	public static boolean downloadDBSync() {
		Boolean iRet = true;
		try {
			FileUtil.delete(downloadDBtmpFolder, true);
			File f = new File(downloadDBtmpFolder);
			if (!f.exists()) {
				f.mkdirs();
			}

			int nCount = 0;
			for (int i = 0; i < Config.bHasNewDB.size(); i++) {
				if (Config.bHasNewDB.get(i) == true) {
					String cityID = Config.cityId.get(i);
					String dbName = Config.dbMainFile.get(i);

					if (!GtfsStopScheduleLookup.downloadDraviNia(dbName, downloadDBtmpFolder)) {
						iRet = false;
						break;
					}
					nCount++;
				}
			}
			if (iRet) {
				downloadDBComplete = true;
				checkAndCopyDBData();
			}
			FileUtil.delete(downloadDBtmpFolder, true);
		} catch (Exception e) {
			e.printStackTrace();
			iRet = false;
		}
		return iRet;
	}

	/**
	 * Non-cancelable confirmation; only the OK button starts the interactive download task.
	 */
	public void downloadDB() {
		AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
		ab.setCancelable(false);
		ab.setTitle(Translation.translation("下載資料庫"));
		ab.setMessage(Translation.translation("請按確定後開始下載"));
		ab.setPositiveButton(Translation.translation("確定"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				downloadRouteDB();
				dialog.cancel();
			}
		});

		ab.setNegativeButton(Translation.translation("取消"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		ab.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alert11 = ab.create();
		alert11.show();
	}

	/**
	 * Deleting Config.versionFile is the whole rebuild step here; the dialog says it takes effect
	 * on the next launch.
	 */
	public void clearDB() {
		AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
		ab.setCancelable(false);
		ab.setTitle(Translation.translation("重整路線資料庫"));
		ab.setMessage(Translation.translation("請按確定後開始重整路線資料庫"));
		ab.setPositiveButton(Translation.translation("確定"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				File f = new File(Config.versionFile);
				if (f.exists()) {
					f.delete();
				}
				dialog.cancel();
				restartApp(Translation.translation("重整完成"));
			}
		});

		ab.setNegativeButton(Translation.translation("取消"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		ab.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alert11 = ab.create();
		alert11.show();
	}

	/**
	 * Only shows a non-cancelable dialog with sMsg plus a note that changes apply on the next
	 * launch; nothing here restarts the process.
	 */
	public void restartApp(String sMsg) {
		AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
		ab.setCancelable(false);
		ab.setTitle(Translation.translation("完成"));
		ab.setMessage(sMsg + "\n" + Translation.translation("下次再重啟APP時,新的設定才會生效"));

		ab.setPositiveButton(Translation.translation("確定"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		ab.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alert11 = ab.create();
		alert11.show();		
	}

	public void showMsg(String sMsg) {
		AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
		ab.setCancelable(false);
		ab.setTitle(Translation.translation("注意"));
		ab.setMessage(sMsg);
		ab.setPositiveButton(Translation.translation("確定"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		ab.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alert11 = ab.create();
		alert11.show();
	}

	/**
	 * Recurses depth-first, so each parent directory is made before its children; mkdir creates
	 * one level only, and existing target files are overwritten through a 1 KB buffer.
	 */
	public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}

			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
			}
		} else {
			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out = new FileOutputStream(targetLocation);

			// Copy the bits from instream to outstream
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
	}

	/**
	 * Deletes each preference file kept by the recentinfo classes; FavoriteTrain's file depends on
	 * the current language. The list is not refreshed here.
	 */
	public void clearSettings() {
		FavoriteStop.deleteSettingFile();
		FavoriteTrain.deleteSettingFile(mLanguage);
		RecentLanguage.deleteSettingFile();
		RecentLocation.deleteSettingFile();
		RecentQuery.deleteSettingFile();
		RecentRoute.deleteSettingFile();
		RecentFontSize.deleteSettingFile();
		RecentFont.deleteSettingFile();
		RecentRouteColor.deleteSettingFile();
		RecentDisplayUnit.deleteSettingFile();

		RecentShowScheduleHint.deleteSettingFile();
		RecentShowPredictLastDepart.deleteSettingFile();
		RecentShowFavoriteStopHint.deleteSettingFile();
		RecentFavoriteStopServiceAlert.deleteSettingFile();
		RecentArrivalServiceAlert.deleteSettingFile();
		RecentXiaoMiServiceAlert.deleteSettingFile();
		RecentShowEstimateTimeType.deleteSettingFile();

		MaskedRouteId.deleteSettingFile();
		RecentShowFavoriteStopOnMain.deleteSettingFile();
		RecentShowNextBus.deleteSettingFile();
		RecentShowHorizontalHint.deleteSettingFile();
		RecentShowNextBusHint.deleteSettingFile();
		RecentShowTravelTimeHint.deleteSettingFile();
		RecentAutoHorizontal.deleteSettingFile();
		RecentShowTrainLogAlert.deleteSettingFile();
		showMsg(Translation.translation("個人設定已清除"));
	}

	/**
	 * Resets the completion flag and marks a download as running before the silent task starts.
	 */
	public void downloadDraviNiaInSilentMode() {
		if (!bDownloadingDB) {
			downloadDBComplete = false;
			bDownloadingDB = true;
			new DownloadDraviNia(true).execute();
		}
	}

	/**
	 * Acts only after a finished download: validates the temp data, copies it, deletes the temp
	 * folder and writes a time tag for each flagged city. The flag and Config.clearDBStatus are
	 * reset even when validation fails or the copy throws.
	 */
	private static void checkAndCopyDBData() {
		if (downloadDBComplete) {
			try {
				if (isValidDownloadedDB(downloadDBtmpFolder)) {
					copyDirectory(new File(downloadDBtmpFolder), new File(Config.rootBusPath));
					FileUtil.delete(downloadDBtmpFolder, true);
					for (int i = 0; i < Config.bHasNewDB.size(); i++) {
						if (Config.bHasNewDB.get(i) == true) {
							String dbName = Config.dbMainFile.get(i);
							Config.writeTimeTag(Config.rootBusPath + "/" + dbName); // 寫下路線更新日期
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			downloadDBComplete = false;
			Config.clearDBStatus();
		}
	}

	/**
	 * Returns "routes-stopLocations-stops", e.g. "120-3400-5600"; a read failure leaves that count
	 * and any later ones at 0, so a missing stop file gives "120-3400-0".
	 */
	public static String countDBInfo(String cityFolder) {
		StringBuilder sRet = new StringBuilder();

		int nRoute = 0;
		int nStopLocation = 0;
		int nStop = 0;

		try {
			String[] routeList = FileUtil.readLine(cityFolder + "/route");
			nRoute = routeList.length;
			String[] stopLocList = FileUtil.readLine(cityFolder + "/stoplocation");
			nStopLocation = stopLocList.length;
			String[] stopList = FileUtil.readLine(cityFolder + "/stop");
			nStop = stopList.length;
		} catch (Exception e) {
			e.printStackTrace();
		}
		sRet.append(nRoute).append("-").append(nStopLocation).append("-").append(nStop);

		return sRet.toString();
	}

	/**
	 * Each flagged city's routecount.txt must match its countDBInfo string exactly, e.g.
	 * "120-3400-5600"; an unreadable file leaves sRouteCount empty and fails the check. With no
	 * flagged city the result is true.
	 */
	public static boolean isValidDownloadedDB(String tmpFolder) {
		for (int i = 0; i < Config.bHasNewDB.size(); i++) {
			if (Config.bHasNewDB.get(i) == true) {
				String dbName = Config.dbMainFile.get(i);
				String cityFolder = tmpFolder + "/" + dbName;
				String sNewCount = SettingActivity.countDBInfo(cityFolder);
				String sRouteCount = "";
				try {
					sRouteCount = FileUtil.read(cityFolder + "/routecount.txt", "UTF-8");
				} catch (Exception e) {
				}

				if (sRouteCount.isEmpty() || sNewCount.isEmpty()) {
					return false;
				} else {
					if (!sRouteCount.equals(sNewCount)) {
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Font size is chosen in the demo dialog, and onDismissListener redraws the list when that
	 * dialog closes.
	 */
	public void setFontSize() {
		showRouteDemo();
	}

	/**
	 * Any stored value other than "meter" becomes "meter"; "meter" or a missing value becomes
	 * "mile". So null gives "mile", "mile" gives "meter" and "meter" gives "mile".
	 */
	public void setDisplayUnit() {
		String displayUnit = RecentDisplayUnit.readRecentLanguage();
		if (displayUnit != null && displayUnit.equals("meter") == false) {
			displayUnit = "meter";
		} else {
			displayUnit = "mile";
		}
		RecentDisplayUnit.writeRecentLanguage(displayUnit);

		adapter.notifyDataSetChanged();
	}

	/**
	 * Flips between "colorful" and "blackandwhite", with null giving "blackandwhite"; Config is
	 * updated too, so the in-memory setting changes before the file is read again.
	 */
	public void setRouteColor() {
		String displayRouteColor = RecentRouteColor.readRecentLanguage();
		if (displayRouteColor != null && displayRouteColor.equals("colorful") == false) {
			displayRouteColor = "colorful";
		} else {
			displayRouteColor = "blackandwhite";
		}
		Config.setRouteColorSetting(displayRouteColor);
		RecentRouteColor.writeRecentLanguage(displayRouteColor);

		adapter.notifyDataSetChanged();
	}

	/**
	 * Removes the new-item marker for the font entry, then advances to the next font for the
	 * current language.
	 */
	public void setDisplayFont() {
		NewMenuItem.remove(NewMenuItem.DISPLAYFONT);

		FontFace.getNextFont(mLanguage);
		adapter.notifyDataSetChanged();
	}

	/**
	 * "0" or null becomes "1", and anything else becomes "0"; the toast warns that the change
	 * applies only after a restart.
	 */
	public void setShowFavoriteStopOnMain() {
		String displayRouteColor = RecentShowFavoriteStopOnMain.readRecentLanguage();
		if (displayRouteColor != null && displayRouteColor.equals("0") == false) {
			displayRouteColor = "0";
		} else {
			displayRouteColor = "1";
		}
		RecentShowFavoriteStopOnMain.writeRecentLanguage(displayRouteColor);
		ToastCompat.makeText(this, Translation.translation(mLanguage, "請注意,重啟APP後才會生效!", "Take effect after restart the APP!"), Toast.LENGTH_SHORT).show();

		adapter.notifyDataSetChanged();
	}

	/**
	 * "1" or null becomes "0", and anything else becomes "1".
	 */
	public void setAutoHorizontal() {
		String status = RecentAutoHorizontal.readRecentMode();
		if (status != null && status.equals("1") == false) {
			status = "1";
		} else {
			status = "0";
		}
		RecentAutoHorizontal.writeRecentMode(status);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only updates the field; the setting list already shown is not reloaded.
	 */
	public void SetLanguage(String language) {
		this.mLanguage = language;
	}

	/**
	 * Redraws the list after the demo dialog closes, so a changed font size shows in the settings
	 * rows.
	 */
	android.content.DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {

		public void onDismiss(DialogInterface dialog) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Any exception thrown while building or showing the demo dialog is swallowed.
	 */
	public void showRouteDemo() {
		try {
			ShowRouteStopExample showRSE = new ShowRouteStopExample();
			showRSE.showRouteDemo(this, mContext, mLanguage, onDismissListener);
		} catch (Exception e) {

		}
	}

}
