/*
 * Turns speed-camera detection on or off for a city code. Disabling stops the SpeedCameraDetection
 * service, shows a toast and, if a speaker already exists, speaks a notice. Notices are in English
 * for nyc, lon and cta and in Chinese for every other code. Enabling runs a background task: it
 * shows a spinner, speaks the enable notice, loads a bundled raw CSV of camera rows into the
 * static tmpDownloadFolder for supported cities, and queries NearbyAPI with it. On completion it
 * dismisses the spinner, shows a toast for a usable result and starts the service; tts lives on
 * between calls until shutdown releases it.
 */
package com.calretro.busquerysystem.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.widget.Toast;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.ToastCompat;
import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;

public class SpeedCameraDetectionAPI {

    /**
     * Static, so all instances share it. It starts as a folder path, but for supported city codes
     * the task overwrites it with the newline-joined CSV text. That value then stays for later
     * queries, including queries for other city codes.
     */
    public static String tmpDownloadFolder = Config.rootPath + "/tmpDownload";
    /**
     * Created lazily on the first enable and then reused, so disabling before any enable speaks
     * nothing.
     */
    TTS tts;
    Context mContext;
    Activity mActivity;
    ProgressDialog barProgressDialog;
    String mCityCode = "";

    /**
     * The task reads these fields rather than copies, so each call overwrites what a running task
     * sees.
     */
    public void performEnableSpeedCamera(Activity activityIn, Context contextIn, boolean enableSpeedCamera, String cityCode) {
        mContext = contextIn;
        mActivity = activityIn;
        mCityCode = cityCode;

        if(!enableSpeedCamera) {
            Intent intent = new Intent(mContext, SpeedCameraDetection.class);
            mContext.stopService(intent);

            if (mCityCode != null && (mCityCode.equals("nyc") || mCityCode.equals("lon") || cityCode.equals("cta")))
                ToastCompat.makeText(mContext, "Speed camera detection is disabled", Toast.LENGTH_SHORT).show();
            else
                ToastCompat.makeText(mContext, "測速照相機偵測功能已關閉", Toast.LENGTH_SHORT).show();

            //utter "close speed camera"
            if(tts != null) {
                if(mCityCode != null && (mCityCode.equals("nyc") || mCityCode.equals("lon") || mCityCode.equals("cta")))
                    tts.speak("turn off speed camera detection");
                else
                    tts.speak("關閉測速照像機偵測");
            }
        } else {
            // doInBackground runs off the UI thread, while onPreExecute and onPostExecute run on
            // the UI thread around it.
            ProcessEnableSpeechCameraTask psTask = new ProcessEnableSpeechCameraTask();
            ArrayList<String> param = new ArrayList<String>();
            psTask.execute(param);
        }
    }

    /**
     * Does nothing when no enable has yet created a speaker.
     */
    public void shutdown() {
        if(tts != null)
            tts.shutDown();
    }

    private class ProcessEnableSpeechCameraTask extends
            AsyncTask<ArrayList<String>, Void, NearbyQueryInfo> {

        protected void onPreExecute() {
            // An untitled, indeterminate dialog whose window is made transparent and whose content
            // is replaced by the progress_bar layout, so only the custom spinner shows.
            barProgressDialog = ProgressDialog.show(mContext, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);

        }

        @Override
        protected NearbyQueryInfo doInBackground(ArrayList<String>... arrayLists) {
            //utter "turn on speed camera"
            String speechText = "開啟測速照像機偵測";
            if (mCityCode != null && (mCityCode.equals("nyc") || mCityCode.equals("lon") || mCityCode.equals("cta")))
                speechText = "Turn on speed camera detection";

            // The first enable builds the speaker with the text, and later enables reuse it and
            // call speak directly.
            if (tts == null)
                tts = new TTS(mActivity, speechText, mCityCode);     //construct TTS object
            else
                tts.speak(speechText);

            ArrayList<String> param = arrayLists[0];

            NearbyAPI nearbyAPI = new NearbyAPI("Zh_tw", mCityCode);

            StringBuilder sbTmpDownloadFolder = new StringBuilder();

            // Only these codes have a bundled camera list. For any other code, cta included,
            // tmpDownloadFolder keeps whatever value it already holds.
            if (mCityCode != null
                    && (mCityCode.equals("lon") || mCityCode.equals("nyc") || mCityCode.equals("kee")
                    || mCityCode.equals("tpe") || mCityCode.equals("tao")
                    || mCityCode.equals("hsn") || mCityCode.equals("tch") || mCityCode.equals("tan")
                    || mCityCode.equals("ksn") || mCityCode.equals("yil") || mCityCode.equals("int")
                    || mCityCode.equals("any") || mCityCode.equals("twn") || mCityCode.equals("kin"))) {
                try {
                    String resourceKeyName = "";
                    // nyc and lon each have their own raw file, while all the listed Taiwan codes
                    // share one.
                    if (mCityCode != null && mCityCode.equals("lon"))
                        resourceKeyName = "londonspeedcamera";
                    else if (mCityCode != null && mCityCode.equals("nyc"))
                        resourceKeyName = "newyorkspeedcamera";
                    else if (mCityCode.equals("kee") || mCityCode.equals("tpe") || mCityCode.equals("tao")
                            || mCityCode.equals("hsn") || mCityCode.equals("tch") || mCityCode.equals("tan")
                            || mCityCode.equals("ksn") || mCityCode.equals("yil") || mCityCode.equals("int")
                            || mCityCode.equals("any") || mCityCode.equals("twn") || mCityCode.equals("kin"))
                        resourceKeyName = "speedcameratw";

                    //read csv
                    String[] speedCamArray = FileUtil.readLine(mContext.getResources().openRawResource(mContext.getResources().getIdentifier(resourceKeyName, "raw", mContext.getPackageName())));

                    // Joins lines with newline separators and no trailing newline, so rows A and B
                    // become "A\nB".
                    for (int i = 0; i < speedCamArray.length; i++) {
                        if (i > 0)
                            sbTmpDownloadFolder.append("\n");
                        sbTmpDownloadFolder.append(speedCamArray[i]);
                    }
                } catch (Exception e) {
                }

                // Runs even when reading threw, storing whatever rows were appended before the
                // failure, possibly none.
                tmpDownloadFolder = sbTmpDownloadFolder.toString();
            }

            NearbyQueryInfo nearbyInfoList = nearbyAPI.queryNearbyInfo(0, 0, "speedcamera",
                    2000, null, 0, tmpDownloadFolder);

            return nearbyInfoList;
        }

        /**
         * The success toast needs a non-null result with a non-null list, but the service is
         * started either way.
         */
        protected void onPostExecute(NearbyQueryInfo nearbyInfoListIn) {
            if (barProgressDialog != null && barProgressDialog.isShowing())
                barProgressDialog.dismiss();

            if (nearbyInfoListIn != null && nearbyInfoListIn.nearbyInfoList != null) {
                if (mCityCode != null && (mCityCode.equals("nyc") || mCityCode.equals("lon") || mCityCode.equals("cta")))
                    ToastCompat.makeText(mContext, "Speed camera detection is turned on.\nNotification message will be shown when nearby speed camera is detected.", Toast.LENGTH_LONG).show();
                else
                    ToastCompat.makeText(mContext, "測速照相機偵測功能已啟動\n若周圍有測速照相機 將會主動通知您\n若要關閉使用 請取消勾選偵測功能以節省電力消耗", Toast.LENGTH_LONG).show();
            }

            Intent intent = new Intent(mContext, SpeedCameraDetection.class);
            mContext.startService(intent);
        }
    }
}
