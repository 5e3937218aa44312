/*
 * Feeds a list of nearby places to a list view, each row showing a name, address, distance from
 * the stored position, a five-star mark and a thumbnail. setData appends query results and passes
 * them to downloadItemImage, whose thread fetches every uncached thumbnail through a pool of five
 * MyDownloadThread tasks into imageQueue. getView shows a cached bitmap directly or starts a
 * ShowImageTask that polls imageQueue, and for Singapore traffic cameras starts one
 * ShowAddressTask per place to fill geoAddressQueue. A non-null nextToken adds a trailing Show
 * More row.
 */
package com.calretro.busquerysystem.nearby;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.googleplace.StreetViewAPI;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.ShowDetailInfo;
import com.calretro.busquerysystemtch.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AdaptorNearby extends BaseAdapter {
	Activity activity;
	Context context;
	/**
	 * Maps placeId to thumbnail; a key holding null means the download finished without an image,
	 * which getView treats like a missing key while ShowImageTask stops at it.
	 */
	HashMap<String, Bitmap> imageQueue = null;
	/**
	 * Maps placeId to geocoded address: no key means never requested, an empty string means the
	 * lookup is still running or found nothing.
	 */
	HashMap<String, String> geoAddressQueue = new HashMap<String, String>();
	int mCurrentPhotoIndex = 0;
	NearbyInfo ndi = null;
	/**
	 * True while no download batch is running; waitDownloadComplete loops until it is.
	 */
	boolean bDownloadComplete = true;
	/**
	 * syncKey guards imageQueue and geoAddressQueue, and waitObject guards bDownloadComplete.
	 * Reads and writes of each must hold the matching lock.
	 */
	Object syncKey = new Object();
	Object waitObject = new Object();
	public ArrayList<NearbyInfo> itemInfo = new ArrayList<NearbyInfo>();
	/**
	 * Paging state from the latest setData; a null nextToken means no further page and no Show
	 * More row.
	 */
	public int iType;
	public String nextToken;
	double lat;
	double log;
	String mLanguage;
	
	View dialogView;

	
	public AdaptorNearby(Activity activity, Context context,NearbyQueryInfo nearbyInfoList,double lat,double log,String language) {
		imageQueue = new HashMap<String, Bitmap>();
		this.activity = activity;
		this.context = context;
		this.lat=lat;
		this.log=log;
		this.mLanguage=language;
		setData(nearbyInfoList);
	}
	/**
	 * Appends rather than replaces, so successive pages accumulate; null input only clears
	 * nextToken.
	 */
	public void setData(NearbyQueryInfo nearbyQueryInfo){
		
		if(nearbyQueryInfo!=null){
			this.itemInfo.addAll(nearbyQueryInfo.nearbyInfoList);	
			this.nextToken=nearbyQueryInfo.nextToken;
			this.iType=nearbyQueryInfo.iType;
		}else{
			this.nextToken=null;
		}
		
		// With nothing to show, the list becomes a single message entry whose empty placeId makes
		// getView hide its address, image and distance and drop the rating; no download starts.
		// mLanguage must be non-null here and in getView, since equals is called on it.
		if(this.itemInfo.size() == 0){
			itemInfo=new ArrayList<NearbyInfo>();
			String msg=null;
			if(mLanguage.equals("En")){
				msg="Not Found! Try to enlarge the searching radius or use map search by using the magnifier tool icon";
			}else{
				msg="找不到相關的資料 可用放大鏡放大搜尋範圍或用地圖搜尋試試";
			}
			NearbyInfo ni=new NearbyInfo(0.0,0.0,msg,"","",0.0,"");
			itemInfo.add(ni);
		}else{
			// Start download image
			downloadItemImage(itemInfo);
		}
	}
	
	@Override
	public int getCount() {
		// Example: 20 places with a token give 21 rows, position 20 being Show More.
		if(nextToken!=null){
			return (itemInfo.size()+1);//Add an extra item for "Show More .."
		}else{
			return (itemInfo.size());
		}
	}

	@Override
	public Object getItem(int position) {
		if(position==this.itemInfo.size()){
			// The Show More row yields a built NearbyInfo carrying iType, as text, and nextToken
			// for fetching the next page.
			return new NearbyInfo(0.0,0.0,"","" + iType,nextToken,0.0,"");
		}else{
			return itemInfo.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		LayoutInflater inflater = this.activity.getLayoutInflater();

		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.adaptor_nearby, null);
			holder = new ViewHolder();
			holder.mImage = (ImageView) convertView.findViewById(R.id.ivNearby);
			holder.mName = (TextView) convertView
					.findViewById(R.id.tvNearbyName);
			holder.m5Star = (ImageView) convertView
					.findViewById(R.id.ivfivestar);
			holder.mAddress = (TextView) convertView
					.findViewById(R.id.tvNearbyAddress);
			holder.mDistance = (TextView) convertView
					.findViewById(R.id.tvAdaptorNearbyDistance);
			holder.mLayoutImage=(LinearLayout) convertView
					.findViewById(R.id.layoutAdaptorNearbyImage);
			holder.mPb=(ProgressBar) convertView
					.findViewById(R.id.ivNearbyImgProgress);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Recycled rows keep earlier visibility and tags, so the star and every view's visibility
		// are set again on each bind.
		holder.m5Star.setVisibility(View.INVISIBLE);

		if (position == itemInfo.size()) {
			
			if(mLanguage.equals("En")){
				holder.mName.setText("Show More...");
			}else{
				holder.mName.setText("顯示更多...");
			}

			holder.mName.setBackgroundResource(R.drawable.roundcornerformoreitem);
			holder.mAddress.setVisibility(View.GONE);
			holder.mImage.setVisibility(View.GONE);
			holder.mDistance.setVisibility(View.GONE);
			holder.mLayoutImage.setVisibility(View.GONE);
			
			// A null tag detaches the row from any place, so pending tasks for its previous item
			// leave it alone.
			holder.mImage.setTag(null);
		} else {
			holder.mName.setBackgroundResource(R.drawable.roundcornerfornearbyitem);
			holder.mAddress.setVisibility(View.VISIBLE);
			holder.mDistance.setVisibility(View.VISIBLE);
			holder.mImage.setVisibility(View.VISIBLE);
			holder.mLayoutImage.setVisibility(View.VISIBLE);
			
			NearbyInfo item = itemInfo.get(position);
			// The item object is the row identity that ShowImageTask and ShowAddressTask compare
			// before writing, so it is set before either task is created.
			holder.mImage.setTag(item);
			
			if(item.placeId.isEmpty()){
				holder.mName.setBackgroundResource(R.drawable.roundcornerformoreitem);
				holder.mAddress.setVisibility(View.GONE);
				holder.mImage.setVisibility(View.GONE);
				holder.mDistance.setVisibility(View.GONE);
				holder.mLayoutImage.setVisibility(View.GONE);
			}
			double distance= GPSDistance.GetDistance(lat, log, item.lat, item.log);
			
			//For Singapore traffic camera, show the geocoded address as name
			String address=null;
			if(item.placeId.startsWith("trafficcamera")
					&& Config.cityId!=null
					&& Config.cityId.size()>0
					&& Config.cityId.get(0).startsWith("sin")){
				// The lookup blocks, so it runs once per place off the UI thread; the row shows the
				// name until the address is back.
				String geoAddress;
				// Checking and inserting the empty marker in one locked step means only the first
				// bind of a place starts a lookup; later binds see the empty string and show the
				// name until the task stores a result.
				synchronized (syncKey) {
					geoAddress=geoAddressQueue.get(item.placeId);
					if(geoAddress==null) geoAddressQueue.put(item.placeId, "");
				}
				if(geoAddress==null){
					new ShowAddressTask(holder.mName, holder.mImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
				}else if(!geoAddress.isEmpty()){
					address=geoAddress;
				}
			}
			
			if(address!=null){
				holder.mName.setText(address);
			}else{
				holder.mName.setText(item.name);
			}
			
			if(!item.placeId.isEmpty()){
				holder.mDistance.setText(ShowDetailInfo.resolveDisplayUnit(this.mLanguage,distance));
				holder.mName.setSingleLine(true);
			}else{
				holder.mDistance.setText("");
				holder.mName.setSingleLine(false);
			}
			// Math.round sends 4.5 to 5, which shows the star, and 4.49 to 4.
			int iLevel = (int)Math.round(item.rating);
			if(item.placeId.isEmpty()){
				iLevel=0;
			}
			
			// Show 5 star icon
			if (iLevel == 5) {
				holder.m5Star.setVisibility(View.VISIBLE);
			}

			// Display address
			String[] temp2 = item.address.split("@@@");
			// Only an address with exactly five @@@-separated parts is cut to its first part:
			// "a@@@b@@@c@@@d@@@e" shows "a", while "a@@@b" shows unchanged.
			String sAddress = item.address;
			if (temp2.length == 5)
				sAddress = temp2[0];
			
			String showAddress=sAddress;
			
			if(item.placeId.startsWith("trafficcamera") 
					|| item.placeId.startsWith("highwaycamera")
					){
				showAddress= sAddress + "\n" + item.name;
			}
			
			
			holder.mAddress.setText(showAddress);
			
			// Speed cameras, toilets and parking lots get an image even without a photo reference,
			// because getImageUrl builds a StreetViewAPI URL from their coordinates.
			if (item.photoReference.isEmpty()==false
					|| item.placeId.startsWith("speedcamera")
					|| item.placeId.startsWith("toilet")
					|| item.placeId.startsWith("parkinglot")
					) {
				
				Bitmap bmp = null;
				synchronized (syncKey) {
					bmp = this.imageQueue.get(item.placeId);
				}
				
				if (bmp != null) {
					holder.mPb.setVisibility(View.GONE);
					holder.mImage.setImageBitmap(bmp);
					
				} else {
					// The busy picture covers the recycled bitmap until the poll ends; a cached
					// null also lands here, and the task returns it after one 20 ms pause.
					holder.mImage.setImageResource(R.drawable.busy);
					new ShowImageTask(holder.mImage,holder.mPb).execute(item.placeId);
				}
			} else {
				//No photo available, so display no image
				holder.mLayoutImage.setVisibility(View.GONE);	//If no image, then don't show it....
				holder.mPb.setVisibility(View.GONE);
				holder.mImage.setImageResource(R.drawable.noimage256);
			}

		}
		return convertView;
	}

	private class ViewHolder {
		ImageView mImage;
		TextView mName;
		ImageView m5Star;
		TextView mAddress;
		TextView mDistance;
		LinearLayout mLayoutImage;
		ProgressBar mPb;
	}

	/**
	 * Branch order matters: traffic cameras in cities whose first id starts with tpe, ksn, tch or
	 * tan, and highway, speed, toilet and parking-lot entries, get a 128 by 128 StreetViewAPI
	 * image at the item's coordinates; other traffic cameras use photoReference itself as the URL;
	 * all else uses the item's own 128 by 128 photo URL.
	 */
	public static String getImageUrl(NearbyInfo item){
		
		String url=null;
		
		if (item.placeId.startsWith("trafficcamera")
			&& Config.cityId!=null 
			&& Config.cityId.size()>0
			&& (
					Config.cityId.get(0).startsWith("tpe")
					|| Config.cityId.get(0).startsWith("ksn")
					|| Config.cityId.get(0).startsWith("tch")
					|| Config.cityId.get(0).startsWith("tan")		
			)	
		) {
			url=StreetViewAPI.getPhotoUrl(128, 128, item.lat, item.log, 0, 0);
		} else if (item.placeId.startsWith("highwaycamera")) {
			url=StreetViewAPI.getPhotoUrl(128, 128, item.lat, item.log, 0, 0);
		} else if (item.placeId.startsWith("speedcamera") 
				|| item.placeId.startsWith("toilet")
				|| item.placeId.startsWith("parkinglot")
				) {
			url=StreetViewAPI.getPhotoUrl(128, 128, item.lat, item.log, 0, 0);
		} else if(item.placeId.startsWith("trafficcamera")){
			url=item.photoReference;
		} else {
			url=item.getPhotoUrl(128, 128);
		}
		
		return url;
	}
	/**
	 * Entries already holding a bitmap are skipped, while null entries from failed downloads are
	 * fetched again; keying by placeId folds repeated places into one download.
	 */
	public void downloadItemImage(ArrayList<NearbyInfo> nearbyInfoList) {
		HashMap<String,String> placeIdUrlMap=new HashMap<String,String>();
		for (NearbyInfo item : nearbyInfoList) {
			Bitmap bmp = null;
			synchronized (syncKey) {
				bmp = this.imageQueue.get(item.placeId);
			}
			// Skip images already cached
			if(bmp!=null){
				continue;
			}
			
			String url=getImageUrl(item);
			

			placeIdUrlMap.put(item.placeId,url);

		}

		// Cleared before the thread starts, so waitDownloadComplete cannot see the true left by a
		// previous batch.
		synchronized(waitObject){
			bDownloadComplete = false;
		}
		DownloadNearbyImageThread dni=new DownloadNearbyImageThread(placeIdUrlMap);
		//Run it concurrently
		dni.start();
	}
	public class DownloadNearbyImageThread extends Thread{
		
		HashMap<String,String> placeIdUrlMap;
		
		public DownloadNearbyImageThread(HashMap<String,String> placeIdUrlMap){
			this.placeIdUrlMap=placeIdUrlMap;
		}
		
		@Override
		public void run() {
			multiThreadDownloadImage(placeIdUrlMap);
		}
	}
	
	/**
	 * Runs on DownloadNearbyImageThread and blocks until every future has been awaited. The result
	 * is the AND of all task results, so one missing image makes it false; an empty map yields
	 * true, and futures that throw are only logged. The completion flag is set afterwards even
	 * when the pool work throws.
	 */
	public boolean multiThreadDownloadImage(HashMap<String,String> placeIdUrlMap){

		boolean finalResult=true;
		try{
			ExecutorService executor = Executors.newFixedThreadPool(5);

			ArrayList<Future<Boolean>> taskList=new ArrayList<Future<Boolean>>();
			
			for (String placeId : placeIdUrlMap.keySet()){
				String url=placeIdUrlMap.get(placeId);
				Callable<Boolean> worker = new MyDownloadThread(placeId,url);
				Future<Boolean> submit = executor.submit(worker);      
				taskList.add(submit);
			}
			
			for(Future<Boolean> future:taskList){
				try {
					Boolean result=future.get();
					finalResult&=result;
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
			executor.shutdown();
			
		}catch(Exception e){
			e.printStackTrace();
		}catch(Throwable e){
			e.printStackTrace();
		}
		synchronized(waitObject){
			bDownloadComplete = true;
		}
		return finalResult;

	}
	
	/**
	 * Returns only once the flag is true, with no time limit. waitCount grows by 20 per pass and
	 * sleeping starts once it passes 5000, so the first 250 passes check without pausing.
	 */
	public void waitDownloadComplete(){
		//#1.Check download complete
		boolean bComplete=false;
		int waitCount=0;
		int checkPeriod=20;
		
		while(true){
			
			synchronized(waitObject){
				bComplete=bDownloadComplete;
			}
			if(bComplete){
				System.out.println("*******Download complete...............");
				break;
			}
			
			waitCount+=checkPeriod;
			if(waitCount>5000){
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			
		}
		
	}

	/**
	 * Stores an entry even when it is null, whether from no URL, an undecodable stream or a failed
	 * download. Pollers stop at a null entry and show the no-image picture.
	 */
	public class MyDownloadThread implements Callable<Boolean>{
		
		String placeId;
		String url;
		
		public MyDownloadThread(String placeId,String url){
			this.placeId=placeId;
			this.url=url;
		}
		@Override
		public Boolean call() throws Exception {
			Bitmap logo=null;
			try {
				if (url == null || url.isEmpty()) {
					// No URL, cache an empty entry
				}else{
					//#1.Open a stream to get image
					InputStream is = new URL(url).openStream();
				
					// Read as a Android bitmap
					try {
						logo = BitmapFactory.decodeStream(is);
					} finally {
						is.close();
					}
				}
				
				synchronized(syncKey){
					if(imageQueue != null){
						imageQueue.put(placeId, logo);
					}
				}

			}catch (Throwable e) {
				e.printStackTrace();
				synchronized(syncKey){
					if(imageQueue != null){
						imageQueue.put(placeId, null);
					}
				}
			}
			
			// True only when a bitmap was decoded, which feeds multiThreadDownloadImage's combined
			// result.
			if(logo!=null){
				return true;
			}else{
				return false;
			}
			
			
		}
		
	}
	/**
	 * Polls the cache every 20 ms for at most 5000 ms, about 250 checks. It stops at once when
	 * Config.enableAPIFlag is false or the cache holds the place, even as null, and shows the
	 * no-image picture on a null result.
	 */
	private class ShowImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView imageView;
		ProgressBar pb;
		Object tag;
		public ShowImageTask(ImageView imageView,ProgressBar pb) {
			this.imageView = imageView;
			this.pb=pb;
			// Captures the row's item tag at creation; getView sets it before starting the task.
			this.tag = imageView.getTag();
		}
		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			String placeId = urls[0];
			Bitmap logo = null;
			synchronized (syncKey) {
				logo = imageQueue.get(placeId);
			}
			
			int timeCount=0;
			try {	
				// Poll the cache until the image is downloaded or the wait times out
				while (logo == null) {
					
					if(Config.enableAPIFlag==false){
						break;
					}
					// timeCount reaches 5000 on the 250th pass and breaks before sleeping, so the
					// task sleeps at most 249 times, about 4980 ms.
					timeCount+=20;
					if(timeCount>=5000){
						break;
					}
					Thread.sleep(20);	//Should not be too long, because when there is no image, the scrolling is not smooth
					synchronized (syncKey) {
						logo = imageQueue.get(placeId);
						// a stored null is a finished download with no image
						if (imageQueue.containsKey(placeId)) break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return logo;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			// the row was bound to another item meanwhile, and that item's own task fills it
			if (imageView.getTag() != tag) return;
			pb.setVisibility(View.GONE);
			if (result != null) {
				imageView.setImageBitmap(result);
			} else {
				imageView.setImageResource(R.drawable.noimage256);
			}
		}
	}
	
		
	/**
	 * Keeps a traffic camera's geocoded address in geoAddressQueue, and shows it on the row when
	 * the row still holds that place.
	 */
	private class ShowAddressTask extends AsyncTask<NearbyInfo, Void, String> {
		TextView nameView;
		ImageView tagView;
		NearbyInfo item;
		public ShowAddressTask(TextView nameView, ImageView tagView) {
			this.nameView = nameView;
			this.tagView = tagView;
		}
		@Override
		protected String doInBackground(NearbyInfo... items) {
			// Kept in a field because onPostExecute needs it to check the row still holds this
			// place.
			item = items[0];
			String geoAddress = getAddress(item.lat, item.log);
			synchronized (syncKey) {
				// Storing the result, even an empty one, replaces the empty marker, so a place
				// whose lookup found nothing is not looked up again and keeps showing its name.
				geoAddressQueue.put(item.placeId, geoAddress);
			}
			return geoAddress;
		}
		@Override
		protected void onPostExecute(String geoAddress) {
			if (tagView.getTag() == item && !geoAddress.isEmpty()) nameView.setText(geoAddress);
		}
	}

	/**
	 * Asks Geocoder, in English or Traditional Chinese by mLanguage, for one result at the point
	 * and returns its first address line, or an empty string when nothing is found or the call
	 * throws. It blocks, so it runs in ShowAddressTask's background step.
	 */
	public String getAddress(double latitude,double longitude){
		Geocoder gc = null;

		List<Address> lstAddress = null;
		String returnAddress = "";
		try {
			if (mLanguage.equals("En")) {
				gc = new Geocoder(this.context, Locale.ENGLISH);
			} else {
				gc = new Geocoder(this.context, Locale.TRADITIONAL_CHINESE);
			}
			lstAddress = gc.getFromLocation(latitude, longitude, 1);
			if (lstAddress != null && lstAddress.size() > 0) {
				returnAddress = lstAddress.get(0).getAddressLine(0);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnAddress;
	}
}
