/*
 * Turns a newline-separated, tag-prefixed directions string into a list of DirectionItemInfo rows
 * and draws each row for a ListView. The constructor parses every line once. An [M] line opens a
 * new travel option and gives it fresh step lists. Each later WALK, DRIVING, SUBWAY, BUS,
 * HEAVY_RAIL or FERRY line that parses appends its two endpoints, its type and a route label to
 * those shared lists, until the next [M]. getView then reads itemInfo by position and picks icons,
 * colors and visibility from each row's type string, so those strings must match the labels set
 * here.
 */
package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class AdaptorDirection extends BaseAdapter{
	/**
	 * Compared with "En" to pick English labels and hint text; any other value selects the Chinese
	 * ones.
	 */
	public String mLanguage;
	Activity activity;
	Context mContext;
	public ArrayList<DirectionItemInfo> itemInfo;
	/**
	 * One list row. type is one of NULL, METHOD, STOP, ENDSTOP, WALK, DRIVING, SUBWAY, BUS, TRAIN
	 * or FERRY, or empty for a line with an unrecognized tag.
	 */
	public class DirectionItemInfo{
		public String type;
		public String title;
		public String step;
		public String step2;
		public String routeName; // only for SUBWAY, BUS, TRAIN & FERRY
		public ArrayList<LatLng> stepLocations;	// only for METHOD
		public double polyLine[]; // only for METHOD
		/**
		 * stepTypes and stepRoutes are non-null only on METHOD rows and get one entry per step
		 * line parsed after it, while stepLocations gets two points per such step.
		 */
		public ArrayList<String> stepTypes;
		public ArrayList<String> stepRoutes;
		/**
		 * Set only from a STOP line that carries coordinates; otherwise 0.
		 */
		public double lat;
		public double log;
		public DirectionItemInfo(String type, String title,String step,String step2, String routeName,
				ArrayList<LatLng> stepLocations,double polyLine[],ArrayList<String> stepTypes,ArrayList<String> stepRoutes, double lat, double log){
			this.type = type;
			this.title = title;
			this.step = step;
			this.step2 = step2;
			this.routeName = routeName;
			this.stepLocations = stepLocations;
			this.polyLine = polyLine;
			this.stepTypes = stepTypes;
			this.stepRoutes = stepRoutes;
			this.lat = lat;
			this.log = log;
		}
	}
	public AdaptorDirection(Context c, Activity activity,
			String dInfo,String language){
		this.activity = activity;
		mContext = c;
		mLanguage = language;
		// split drops trailing empty strings, so blank lines at the end add no rows, while blank
		// lines between entries become NULL separator rows.
		String[] temp = dInfo.split("\n");
		itemInfo = new ArrayList<AdaptorDirection.DirectionItemInfo>();
		// Splitting an empty string yields one empty element, which without this check would add a
		// lone NULL row.
		if (!dInfo.isEmpty()){
			// A malformed line (missing field, bad number, missing route marker) throws, and
			// that line is skipped with a warning. Parsing goes on with the next line, except after a
			// bad route marker line, where it stops.
			ArrayList<LatLng> stepLocations=new ArrayList<LatLng>();
			// Each [M] line replaces these lists, and step lines append to whichever set is
			// current, so the METHOD row built most recently collects their data.
			ArrayList<String> stepTypes=new ArrayList<String>();
			ArrayList<String> stepRoutes=new ArrayList<String>();
			for(int i = 0; i < temp.length ; i++){
				try{
				String line = temp[i];
				if(line.isEmpty())
					itemInfo.add(new DirectionItemInfo("NULL","","","","",null,null,null,null,0,0));
				else{
					String type="",title="",step="",step2="",routeName="";
					double lat = 0;
					double log = 0;
					double[] polyLine=null;
					ArrayList<LatLng> stepLocationsInStep=null;
					ArrayList<String> stepTypesInStep=null;
					ArrayList<String> stepRoutesInStep=null;
					if(line.startsWith("[M]")){
						type = "METHOD";
						// Format: [M]title##v1,v2,... with any @@@ removed first. Example:
						// "[M]Option A##1.5,2.5" gives title "Option A" and polyLine {1.5, 2.5}; a
						// missing ## part throws.
						String [] temp2 = line.replace("[M]", "").replace("@@@", "").split("##");
						title = temp2[0];
						String [] temp3= temp2[1].split(",");
						polyLine=new double[temp3.length];
						for(int j=0;j<temp3.length;j++){
							polyLine[j]=Double.parseDouble(temp3[j]);
						}
						// The lists are created only after the numbers parse, so a failing [M]
						// line leaves the previous option's lists current; the catch block then
						// stops parsing so later steps don't land there.
						stepLocationsInStep = stepLocations = new ArrayList<LatLng>();
						stepTypesInStep = stepTypes = new ArrayList<String>();
						stepRoutesInStep = stepRoutes = new ArrayList<String>();
					}else if(line.startsWith("[S]"))	{
						type = "STOP";
						// Format: [S]title@@@step##lat,lng, where the coordinates are optional;
						// without them lat and log stay 0.
						String [] temp2 = line.replace("[S]", "").split("@@@");
						title = temp2[0];
						String [] temp3= temp2[1].split("##");
						step=temp3[0]; 
						if(temp3.length>1){
							String [] temp4=temp3[1].split(",");
							lat=Double.parseDouble(temp4[0]);
							log=Double.parseDouble(temp4[1]);
						}
						// A stop titled with either destination label becomes ENDSTOP, which
						// getView marks with the nearby-search hint.
						if(title.equals("目的地") || title.equalsIgnoreCase("Destination"))
							type="ENDSTOP";
					}else if (line.startsWith("[WALK]")) {
						type = "WALK";
						String [] temp2 = line.replace("[WALK]", "").split("@@@");
						title = temp2[0];
						String [] temp3= temp2[1].split("##");
						step=temp3[0];
						// WALK and DRIVING need a third field of at least four numbers, or the
						// line is skipped.
						ArrayList<LatLng> latLng= parseLatLng(temp3[1]);
						// The shared lists grow only after parseLatLng succeeds, so a skipped line
						// adds nothing and each step keeps two points, one type and one route
						// label.
						stepLocations.addAll(latLng);
						stepTypes.add(type);
						if(mLanguage.equals("En"))
							stepRoutes.add("Walk");
						else
							stepRoutes.add("步行");
					}else if (line.startsWith("[DRIVING]")) {
						type = "DRIVING";
						String [] temp2 = line.replace("[DRIVING]", "").split("@@@");
						title = temp2[0];
						String [] temp3= temp2[1].split("##");
						step=temp3[0];
						ArrayList<LatLng> latLng= parseLatLng(temp3[1]);
						stepLocations.addAll(latLng);
						stepTypes.add(type);
						if(mLanguage.equals("En"))
							stepRoutes.add("Driving");
						else
							stepRoutes.add("開車");
					}else if(line.startsWith("[SUBWAY]")){
						type="SUBWAY";
						// Format: title containing [ROUTE]name[/ROUTE], then
						// @@@step##step2##lat1,lng1,lat2,lng2; BUS, HEAVY_RAIL and FERRY use the
						// same layout.
						String [] temp2 = line.replace("[SUBWAY]", "").split("@@@");
						int pos1 = temp2[0].indexOf("[ROUTE]");
						int pos2 = temp2[0].indexOf("[/ROUTE]");
						// 7 is the length of "[ROUTE]". Example: "Take [ROUTE]42[/ROUTE] here"
						// gives routeName "42" and title "Take 42 here"; without the markers pos1
						// is -1 and substring throws.
						routeName = temp2[0].substring(pos1+7,pos2);
						title = temp2[0].replace("[ROUTE]", "").replace("[/ROUTE]", "");
						String [] temp3= temp2[1].split("##");
						step=temp3[0];
						step2=temp3[1];
						ArrayList<LatLng> latLng= parseLatLng(temp3[2]);
						stepLocations.addAll(latLng);
						stepTypes.add(type);
						String destination="";
						int index;
						if(mLanguage.equals("En"))		
							index=step.indexOf("to ");
						else
							index=step.indexOf("到 ");
						// Example: step "Ride to City Hall" gives destination "toCityHall", so the
						// route label becomes "42toCityHall"; with no "to " the label is just the
						// route name.
						if(index>=0)
							destination=step.substring(index).replace(" ", "");
						stepRoutes.add(routeName+destination);
					}else if(line.startsWith("[BUS]")){
						type="BUS";
						String [] temp2 = line.replace("[BUS]", "").split("@@@");
						int pos1 = temp2[0].indexOf("[ROUTE]");
						int pos2 = temp2[0].indexOf("[/ROUTE]");
						routeName = temp2[0].substring(pos1+7,pos2);
						title = temp2[0].replace("[ROUTE]", "").replace("[/ROUTE]", "");
						String [] temp3= temp2[1].split("##");
						step=temp3[0];
						step2=temp3[1];
						ArrayList<LatLng> latLng= parseLatLng(temp3[2]);
						stepLocations.addAll(latLng);
						stepTypes.add(type);
						String destination="";
						int index;
						if(mLanguage.equals("En"))		
							index=step.indexOf("to ");
						else
							index=step.indexOf("到 ");
						if(index>=0)
							destination=step.substring(index).replace(" ", "");
						stepRoutes.add(routeName+destination);
					}else if(line.startsWith("[HEAVY_RAIL]")){
						// HEAVY_RAIL lines are stored as TRAIN, the type getView checks.
						type="TRAIN";
						String [] temp2 = line.replace("[HEAVY_RAIL]", "").split("@@@");
						int pos1 = temp2[0].indexOf("[ROUTE]");
						int pos2 = temp2[0].indexOf("[/ROUTE]");
						routeName = temp2[0].substring(pos1+7,pos2);
						title = temp2[0].replace("[ROUTE]", "").replace("[/ROUTE]", "");
						String [] temp3= temp2[1].split("##");
						step=temp3[0];
						step2=temp3[1];
						ArrayList<LatLng> latLng= parseLatLng(temp3[2]);
						stepLocations.addAll(latLng);
						stepTypes.add(type);
						String destination="";
						int index;
						if(mLanguage.equals("En"))		
							index=step.indexOf("to ");
						else
							index=step.indexOf("到 ");
						if(index>=0)
							destination=step.substring(index).replace(" ", "");
						stepRoutes.add(routeName+destination);
					}else if(line.startsWith("[FERRY]")){
						type="FERRY";
						String [] temp2 = line.replace("[FERRY]", "").split("@@@");
						int pos1 = temp2[0].indexOf("[ROUTE]");
						int pos2 = temp2[0].indexOf("[/ROUTE]");
						routeName = temp2[0].substring(pos1+7,pos2);
						title = temp2[0].replace("[ROUTE]", "").replace("[/ROUTE]", "");
						String [] temp3= temp2[1].split("##");
						step=temp3[0];
						step2=temp3[1];
						ArrayList<LatLng> latLng= parseLatLng(temp3[2]);
						stepLocations.addAll(latLng);
						stepTypes.add(type);
						String destination="";
						int index;
						if(mLanguage.equals("En"))		
							index=step.indexOf("to ");
						else
							index=step.indexOf("到 ");
						if(index>=0)
							destination=step.substring(index).replace(" ", "");
						stepRoutes.add(routeName+destination);
					}
					// A line that starts with none of the tags reaches this point with an empty
					// type and empty texts and is still added as a row.
					DirectionItemInfo dii = new DirectionItemInfo(type,
										title,step,step2,routeName,
										stepLocationsInStep,polyLine,stepTypesInStep,stepRoutesInStep,lat,log);
					itemInfo.add(dii);
				}
				}catch(Exception e)	{
					Log.w("AdaptorDirection", "Skipped malformed direction line " + i, e);
					// Only a failed [M] line ends parsing, for the reason given where its lists
					// are created.
					if(temp[i].startsWith("[M]"))
						break;
				}
			}
		}
	}
	/**
	 * Reads the first four comma-separated numbers as two points, start then end. Example:
	 * "22.3,114.1,22.4,114.2" gives (22.3,114.1) and (22.4,114.2); extra values are ignored and
	 * fewer than four throw.
	 */
	public ArrayList<LatLng> parseLatLng(String sll){
		String[] temp=sll.split(",");
		LatLng ll1=new LatLng(Double.parseDouble(temp[0]),Double.parseDouble(temp[1]));
		LatLng ll2=new LatLng(Double.parseDouble(temp[2]),Double.parseDouble(temp[3]));
		ArrayList<LatLng> ll=new ArrayList<LatLng>();
		ll.add(ll1);
		ll.add(ll2);
		return ll;
	}
    /**
     * Holds the row's child views in the recycled row's tag so getView does not look them up
     * again.
     */
    private class ViewHolder{
    	ImageView mType;
    	TextView mTitle;
    	TextView mHint;
    	TextView mStep;
    	TextView mStep2;
    	ImageView mBus;
    }
    
	@Override
	public int getCount() {
		return itemInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return itemInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		LayoutInflater inflater = activity.getLayoutInflater();
		if (convertView==null){
			convertView = inflater.inflate(R.layout.adaptor_direction, null);
			holder = new ViewHolder();
			holder.mType = (ImageView) convertView.findViewById(R.id.ivDirectionType);
			holder.mTitle = (TextView) convertView.findViewById(R.id.tvAdaptorDirectionStep);
			holder.mHint = (TextView) convertView.findViewById(R.id.tvAdaptorDirectionHint);
			holder.mStep = (TextView) convertView.findViewById(R.id.tvAdaptorDirectionStepDetail1);
			holder.mStep2 = (TextView) convertView.findViewById(R.id.tvAdaptorDirectionStepDetail2);
			holder.mBus = (ImageView) convertView.findViewById(R.id.ivDirectionBus);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		DirectionItemInfo item = itemInfo.get(position);
		Drawable d = null;
		
		
		// Rows are recycled across types, so each property a branch below may change is reset
		// first; otherwise a reused METHOD row would keep its red header or an ENDSTOP row its
		// hint.
		holder.mTitle.setBackgroundColor(Color.WHITE);
		holder.mTitle.setTextColor(Color.BLACK);
		holder.mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		holder.mHint.setVisibility(View.GONE);
		holder.mHint.setText("");
		Drawable d2 = null;
		holder.mStep.setVisibility(View.VISIBLE);
		holder.mStep2.setVisibility(View.VISIBLE);
		
		// d is the type icon for mType and d2 the side icon for mBus; when either stays null, that
		// view gets a plain white background instead.
		if (item.type.equals("WALK")) {
			d = activity.getResources().getDrawable(R.drawable.walk32);
			holder.mStep2.setVisibility(View.GONE);
		} else if (item.type.equals("DRIVING")) {
			d = activity.getResources().getDrawable(R.drawable.car32);
			holder.mStep2.setVisibility(View.GONE);
		}else if(item.type.equals("METHOD")){
			holder.mTitle.setBackgroundColor(Color.parseColor("#b22222"));
			holder.mTitle.setTextColor(Color.WHITE);
			// A non-empty title replaces the red color with the rounded drawable and adds the
			// departure icon; the white text stays.
			if(!item.title.isEmpty()){
				Drawable d3 = activity.getResources().getDrawable(R.drawable.roundcornerforbusdirection);
				holder.mTitle.setBackground(d3);
				holder.mTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.departuredestination,0,0,0);
			}
			holder.mStep.setVisibility(View.GONE);
			holder.mStep2.setVisibility(View.GONE);
			d2 = activity.getResources().getDrawable(R.drawable.map32);
		}else if(item.type.equals("STOP") ||
				item.type.equals("ENDSTOP")){
			d = activity.getResources().getDrawable(R.drawable.gps32);
			holder.mStep2.setVisibility(View.GONE);
			if(item.type.equals("ENDSTOP")){
				holder.mHint.setVisibility(View.VISIBLE);
				if(mLanguage.equals("En"))
					holder.mHint.setText("click here to search nearby POI");
				else
					holder.mHint.setText(Translation.translation("美食景點搜索按這裡"));
				Animation shownearbyhint = AnimationUtils.loadAnimation(mContext, R.anim.shownearbyhint);
				holder.mHint.startAnimation(shownearbyhint);
				d2 = activity.getResources().getDrawable(R.drawable.store64);
			}
		}else if(item.type.equals("BUS")){
			d = activity.getResources().getDrawable(R.drawable.bus32);
			d2 = activity.getResources().getDrawable(R.drawable.next32);
		}else if(item.type.equals("TRAIN"))
			d = activity.getResources().getDrawable(R.drawable.train32);
		else if(item.type.equals("SUBWAY"))
			d = activity.getResources().getDrawable(R.drawable.metro32);
		else if(item.type.equals("FERRY"))
			d = activity.getResources().getDrawable(R.drawable.ferry32);
		if(d!=null)
			holder.mType.setBackground(d);
		else
			holder.mType.setBackgroundColor(Color.parseColor("#ffffff"));
		if(d2!=null)
			holder.mBus.setBackground(d2);
		else
			holder.mBus.setBackgroundColor(Color.parseColor("#ffffff"));
		holder.mTitle.setText(item.title);
		// DRIVING steps are shown as HTML after translation; the other types show step and step2
		// as plain translated text.
		if (item.type.equals("DRIVING")){
			holder.mStep2.setText("");
			holder.mStep.setText(Html.fromHtml(Translation.translation(item.step)));
		}
		else{
			holder.mStep.setText(Translation.translation(item.step));
			holder.mStep2.setText(Translation.translation(item.step2));
		}

		return convertView;
	}

}
