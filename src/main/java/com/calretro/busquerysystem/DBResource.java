/*
 * Prepares the bus-query kernel at app start. It loads the bundled config, picks a server and
 * checks whether the bundled data is newer than the installed data. When it is, it unpacks the raw
 * zip databases and side files. It then points the route database, the per-city user files and the
 * arrival-time downloader at their paths. The static flag bNewVersion links the two phases, so
 * readConfigAndNewVersion must run before initialKernel; initialAll runs them in that order and
 * then polls until the database and the event loader report ready. Most failures are printed or
 * swallowed rather than thrown, so startup goes on from whatever state was reached.
 */
package com.calretro.busquerysystem;

import android.content.Context;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.recentinfo.BusArrivalTimeStop;
import com.calretro.busquerysystem.recentinfo.CarTracking;
import com.calretro.busquerysystem.recentinfo.FavoriteStop;
import com.calretro.busquerysystem.recentinfo.MaskedRouteId;
import com.calretro.busquerysystem.recentinfo.NewMenuItem;
import com.calretro.busquerysystem.recentinfo.NextServer;
import com.calretro.busquerysystem.recentinfo.RecentLanguage;
import com.calretro.busquerysystem.recentinfo.RecentMode;
import com.calretro.busquerysystem.recentinfo.RecentXiaoMiServiceAlert;
import com.calretro.busquerysystem.service.SpeedCameraDetection;
import com.calretro.busquerysystemtch.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DBResource {

	/**
	 * Set by readConfigAndNewVersion and read by installResource; while it is false, the raw zips
	 * and side files are not extracted again.
	 */
	static public boolean bNewVersion = false;


	/**
	 * Returns true when the installed data must be replaced. A numeric testing server wins;
	 * otherwise the saved next server is used, or a random one when none is saved.
	 */
	public static boolean readConfigAndNewVersion(Context context){
		readConfig(context, true);
		boolean bTestingServer = false;
		// a testing server, if set, overrides the normal server selection
		try {
			String TestSrv = RecentMode.getTestingServer();
			if (TestSrv != null){
				// A non-numeric value throws here, so bTestingServer stays false and the
				// next-server path runs instead.
				int svr = Integer.parseInt(TestSrv);
				Cc.setSvr(svr);
				bTestingServer = true;
			}
		} catch (Exception e) {

		}
		if (!bTestingServer) {
			String NextSrv = NextServer.read();
			if (NextSrv == null) {
				Cc.setSvr(Cc.getRandomSvr());
			} else {
				try {
					// A non-numeric saved value throws before setSvr, so no server is set on this
					// path.
					int svr = Integer.parseInt(NextSrv);
					Cc.setSvr(svr);
				} catch (Exception e) {

				}
			}
		}
		bNewVersion = isNewVersion(context);

		return bNewVersion;
	}

	/**
	 * Resolves the raw resource whose name is held in the config_file string at runtime and hands
	 * it to Config.readConfig, passing bCheckSN through; an IOException is only printed.
	 */
	static public void readConfig(Context context, boolean bCheckSN) {

		try {
			String configFile = context.getResources().getString(R.string.config_file);
			InputStream cs = context.getResources().openRawResource(context.getResources().getIdentifier(
					configFile, "raw", context.getPackageName()));

			Config.readConfig(context, cs, bCheckSN);
			cs.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares the installed version file with the bundled raw "version" resource as Big5 text. A
	 * missing file or any difference gives true, for example installed "1.4" against bundled
	 * "1.5"; only an exact match gives false.
	 */
	static private boolean isNewVersion(Context context) {
		boolean bRet = true;
		// Writing this file marks an install as complete, so this comparison drives whether the
		// next start reinstalls.
		File f = new File(Config.versionFile);
		if (!f.exists()) {
			bRet = true;
		} else {
			String oldVersion = FileUtil.readBig5File(Config.versionFile);

			InputStream versionStream = context.getResources().openRawResource(context.getResources().getIdentifier(
					"version", "raw", context.getPackageName()));
			String newVersion = FileUtil.readBig5Stream(versionStream);
			if (!oldVersion.equals(newVersion)) {
				bRet = true;
			} else {
				bRet = false;
			}
		}

		return bRet;
	}

	/**
	 * Any exception stops the remaining steps and is only printed. Each user file name is a base
	 * path plus the first city id, so every city keeps its own favorites, alerts and tracking
	 * files.
	 */
	public static void initialKernel(Context context, String mLanguage) {
		installResource(context);
		try {

			ReadBusInfoDB.enableLog = Config.bDEBUG;
			ReadBusInfoDB.logFolder = Config.externalStorageRootPath;
			ArrayList<String> folderList = new ArrayList<String>();
			for (String folder : Config.sqlDBFile) {
				// Database folders whose path contains "/any" are left out of the list passed to
				// ReadBusInfoDB.
				if (!folder.contains("/any"))
					folderList.add(folder);
			}

			// add masked routeId
			ArrayList<String> maskedRouteId = MaskedRouteId.readFile();
			// An empty list becomes null, so initialize gets null rather than an empty list when
			// no routes are masked.
			if (maskedRouteId == null || maskedRouteId.size() == 0)
				maskedRouteId = null;

			// When the city list has an element equal to "wil", today's masked routes from
			// GetWillingtonBusData replace whatever the file gave.
			if (Config.cityId.contains("wil")){
				maskedRouteId = GetWillingtonBusData.getMaskedRouteIdToday();

			}


			// Both readers are cleared first, so a repeated call does not mix old and new data.
			ReadBusInfoDB.clear();
			ReadStopInfo.clear();

			ReadBusInfoDB.initialize(folderList, mLanguage, maskedRouteId);

			FavoriteStop.setfile(Config.favoriteStopFile + Config.cityId.get(0));

			try {
				// Runs after setfile, so an old favorites file is moved to the path FavoriteStop
				// now uses; any failure is ignored.
				importOldConfigFile(Config.favoriteStopFileOld + Config.cityId.get(0), Config.favoriteStopFile + Config.cityId.get(0));
			} catch (Exception e) {}

			BusArrivalTimeStop.setfile(Config.busArrivalAlertFile + Config.cityId.get(0));
			CarTracking.setfile(Config.carTackeringFile + Config.cityId.get(0));
			RecentXiaoMiServiceAlert.setfile(Config.recentXiaoMiServiceAlertFile + Config.cityId.get(0));

			SpeedCameraDetection.cityCode = Config.cityId.get(0);

			// The arrival folder is deleted and recreated empty on every start, so downloaded
			// estimates do not survive a restart. The download is then scheduled into its
			// "estimate" subfolder with the first city's refresh time.
			String folder = Config.busArrivalZipFile.get(0);
			File f = new File (folder);
			if (f.exists())
				FileUtil.delete(folder, true);
			f = null;

			f = new File (folder);
			f.mkdirs();
			f = null;

			Config.downloadEstimateTime.scheduleDownloadArrivalInfo(Config.busArrivalZipFile.get(0) + "/estimate", Config.RefreshTimeCity.get(0));

			Config.getDBOldStatus();

		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * Low-floor bus data is loaded on every start, and its failures are ignored. The rest runs
	 * only when bNewVersion is true.
	 */
	static private void installResource(Context context) {
		//////////////////////////////////////////////////////////////////////////////////////////////////
		//  Step 1: Load low floor bus data
		//////////////////////////////////////////////////////////////////////////////////////////////////

		try {
			InputStream lowFloorIs = context.getResources().openRawResource(context.getResources().getIdentifier(
					"lowfloorbus", "raw", context.getPackageName()));
			LowFloorBus.readLowFloorBus(lowFloorIs);
			lowFloorIs.close();
		} catch (Exception e) {
		}

		if (bNewVersion) {

			//////////////////////////////////////////////////////////////////////////////////////////////////
			//  Step 2: Install Resource
			//////////////////////////////////////////////////////////////////////////////////////////////////

			try {

				// The whole root folder is wiped first, so no files from the previous install stay
				// next to the new ones.
				File fRoot = new File(Config.rootBusPath);
				if (fRoot.exists())
					FileUtil.delete(Config.rootBusPath, true);

				fRoot = new File(Config.rootBusPath);
				fRoot.mkdirs();

				// The canonical form is passed on because extractZipFile compares each entry's
				// canonical path against it with startsWith; a non-canonical root could reject
				// valid entries.
				String conPath = fRoot.getCanonicalPath();

				for (int i=0;i< Config.dbMainFile.size(); i++) {
					extractZipFile(context, Config.dbMainFile.get(i), conPath);
				}


				File file = new File(Config.versionFile);
				FileOutputStream fVer = new FileOutputStream(file);
				InputStream  versionStream = context.getResources().openRawResource(context.getResources().getIdentifier(
						"version", "raw", context.getPackageName()));

				copyStream(versionStream, fVer);

				fVer.close();
				versionStream.close();




				file = new File(Config.introFile);
				fVer = new FileOutputStream(file);
				versionStream = context.getResources().openRawResource(context.getResources().getIdentifier(
						Config.introMainFile, "raw", context.getPackageName()));

				copyStream(versionStream, fVer);

				fVer.close();
				versionStream.close();



				file = new File(Config.newmenuitemfile);
				fVer = new FileOutputStream(file);
				versionStream = context.getResources().openRawResource(context.getResources().getIdentifier(
						Config.newmenuitemMainFile, "raw", context.getPackageName()));
				copyStream(versionStream, fVer);
				fVer.close();
				versionStream.close();

				// NewMenuItem is pointed at the freshly copied file, and only on a new install.
				NewMenuItem.setfile(Config.newmenuitemfile);

				Config.writeTimeTag();

				Config.clearDBStatus();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Copies until end of stream in 1024-byte chunks. Neither stream is closed here, and errors
	 * are logged and thrown on, so callers know the copy is partial.
	 */
	private static void copyStream(InputStream inputStream, OutputStream outputStream)
			throws IOException {
		try {
			byte[] bytes = new byte[1024];
			int read;
			while ((read = inputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Unpacks a raw zip resource into rootPath. A missing resource is skipped, and any error stops
	 * extraction and is thrown on, so the version file is not written and the next start installs
	 * again.
	 */
	static private void extractZipFile(Context context, String zipFile, String rootPath) throws IOException {

		// getIdentifier returns 0 for an unknown name, so id > 0 means the resource exists.
		int id = -1;
		try {
			id = context.getResources().getIdentifier(zipFile, "raw", context.getPackageName());
		} catch (Exception e) {

		}
		if (id > 0) {
			InputStream istr = context.getResources().openRawResource(id);

			if (istr != null) {
				try {
					ZipInputStream jin = new ZipInputStream(istr);
					ZipEntry entry = null;
					// Each copyStream call on jin stops at the end of the current entry, because
					// ZipInputStream.read returns -1 there; getNextEntry then moves on to the next
					// entry.
					while ((entry = jin.getNextEntry()) != null) {
						String name = entry.getName();
						File file = new File(rootPath, name);
						String canonicalPath = file.getCanonicalPath();

						// skip entries that would be written outside the root folder
						if (!canonicalPath.startsWith(rootPath)) {
							System.out.println("Not Correct Path");
							continue;
						}

						if (entry.isDirectory()) {
							if (!file.exists())
								file.mkdirs();
						} else {

							// Parent folders are created because an archive may list a file before
							// its directory entry, or with no directory entry at all.
							File dir = new File(file.getParent());
							if (!dir.exists()) {
								dir.mkdirs();

							}
							FileOutputStream fout = new FileOutputStream(file);
							copyStream(jin, fout);
							fout.close();
						}
					}
					jin.close();
				} catch (Exception e) {
					// Any exception, unchecked ones included, is wrapped, so callers only have to
					// handle IOException.
					throw new IOException(e);
				}
			}
		}
	}




	/**
	 * Runs full startup in the required order. The database wait polls every 20 ms and gives up
	 * after 1000 tries, about 20 seconds; the event wait gives up after 100 tries, about 2
	 * seconds. A return after a timeout does not mean initialization finished.
	 */
	static public void initialAll(Context context, String mLanguage) {

		readConfigAndNewVersion(context);

		initialKernel(context, mLanguage);

		ShowEventAndMotcSourceType showEventAndSourceType = new ShowEventAndMotcSourceType();
		showEventAndSourceType.showEventAndSetDownloadSourceType(context,null,0, mLanguage);

		int count = 0;
		while (!ReadBusInfoDB.isInitialized()) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {

			}
			count ++;
			if (count>=1000)
				break;
		}

		count = 0;
		while (!ShowEventAndMotcSourceType.bInitialized) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {

			}
			count ++;
			if (count>=100)
				break;
		}

	}


	/**
	 * Uses the saved language, else the language string resource. The dictionary named by the
	 * translation string is loaded, with "translationglobal" as fallback when that name is empty
	 * or readDict returns false. Exceptions are swallowed and the value reached so far is
	 * returned, which is "Zh_tw" only if reading the saved language failed.
	 */
	static public String getLanguageAndSetTranslationEncoding(Context context) {


		String mLanguage = "Zh_tw";

		try {
			mLanguage = RecentLanguage.readRecentLanguage();
			if (mLanguage == null) {
				mLanguage = context.getResources().getString(R.string.language);
			}

			String translationFile = context.getResources().getString(R.string.translation);
			boolean bRet = false;
			if (translationFile != null && !translationFile.isEmpty())
			{
				bRet = Translation.readDict(context, translationFile);
			}

			if (!bRet)
				Translation.readDict(context, "translationglobal");

			Translation.setLanguage(mLanguage);

			String mChineseEncoding = context.getResources().getString(R.string.chineseencoding);

			if (mChineseEncoding != null && !mChineseEncoding.isEmpty()) {
				Translation.setEncoding(mChineseEncoding);
			}

		} catch (Exception e) {

		}

		return mLanguage;

	}

	/**
	 * Only the exact value "En" gets the English title; every other value, "en" included, gets the
	 * Chinese one.
	 */
	static public String getAppName(Context context, String mLanguage) {
		String mAppName = null;

		if (mLanguage.equals("En")) {
			mAppName = context.getResources().getString(R.string.languagetitleen);
		} else
			mAppName = context.getResources().getString(R.string.languagetitlezh);
		return mAppName;
	}

	// moves the old config file to the new name if the new one does not exist yet
	static public void importOldConfigFile(String oldFileName, String newFileName) {
		try {
			File fFileOld = new File(oldFileName);
			File fFileNew = new File(newFileName);

			// An existing new file is never overwritten, and the old file is deleted only after a
			// completed copy.
			if (fFileNew.exists() || !fFileOld.exists())
				return;

			FileInputStream is = new FileInputStream(fFileOld);
			FileOutputStream os = new FileOutputStream(fFileNew);
			copyStream(is, os);
			is.close();
			os.close();
			fFileOld.delete();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
