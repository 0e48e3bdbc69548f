/*
 * Holds the data for one championship entry in the challenge list and turns it into a view, using
 * one of three layouts chosen by kind: a section header, a three-driver row, or a row with the
 * player's own standing followed by ten more slots. A caller builds the item, sets kind and the
 * name, points, picture and rank fields, and adds it to ChallengeListAdapter, which later calls
 * getViewType and getView. The header's collapse button calls the ChampionshipListener, stores a
 * disabled flag in AppPreferences and shows a confirmation dialog. The ten-slot row also reads the
 * player's own position and points from RankingPrefs and the avatar id from AppPreferences.
 */
package app.challenge.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinovia.trekken.R;

import app.badge.AppPreferences;
import app.challenge.list.ChallengeListAdapter.RowType;
import app.contacts.db.RankingPrefs;
import app.score.TripScore;

/**
 * Implements RowItem so the adapter can ask it for a view type and a view. All fields are public
 * and mutable, so setting them directly has the same effect as calling the setters.
 */
public class ChampionshipItem implements RowItem {
    
	/**
	 * Chooses which layout getView inflates and fills, and which RowType ordinal getViewType
	 * reports. Each kind maps to its own ordinal, so the ListView never hands a recycled view of
	 * one layout to another kind.
	 */
	public enum RowKind 
	{
		CHAMPIONSHIP_HEADER,
		CHAMPIONSHIP_ITEM,
		CHAMPIONSHIP_ITEM_10
	}	
	
	/**
	 * Callbacks fired by the header's collapse button, close first and then refresh.
	 */
	public interface ChampionshipListener 
	{
		void refresh();
		
		void close();
	}
	
	/**
	 * Set only by the four-argument constructor or by direct assignment; a header item needs it,
	 * because the collapse click calls it without a null check.
	 */
	public ChampionshipListener listener;
	/**
	 * Has no default value. It must be set through setKind before the adapter calls getViewType or
	 * getView, since both switch on it and switching on a null enum throws NullPointerException.
	 */
	public RowKind kind;

    public Activity activity;
    public Context context;
    public String name1 = "";
    public String name2 = "";
    public String name3 = "";
    /**
     * Used only by the header. It is joined into the title between the section string and the
     * odometer unit, and it is compared with the stored token to decide whether the company name
     * replaces it.
     */
    public String distance = "50";
    /**
     * Points are shown with "%.0f", which rounds half up, so 1520.5 appears as "1521" and 12.4 as
     * "12".
     */
    public float points1 = 0;   
    public float points2 = 0;  
    public float points3 = 0;
    /**
     * Picture ids start at 1 and go to TripScore.getCarDrawable with the extra arguments 10 and 1
     * when they come from these fields.
     */
    public int picId1 = 1;
    public int picId2 = 1;
    public int picId3 = 1;     
    /**
     * Shown in the first slot of the three-driver row. In the ten-slot row it is overwritten by
     * RankingPrefs.getMyPosition before the view is returned.
     */
    public int playerRank = 0; 
    /**
     * Shown in the trophy field, and also used as the rank text of the second slot in both item
     * layouts.
     */
    public int trophies = 0;
    /**
     * Rank text for the third slot, and the default rank for slots four to eleven of the ten-slot
     * row.
     */
    public int lastRank = 0;
	/**
	 * Each entry is a "name,rank,points,picId" string, and entry k fills slot k+2 of the ten-slot
	 * row. A null array, a shorter array or a null entry leaves that slot with its field-based
	 * defaults. An entry with fewer than four parts, non-numeric points or a non-integer picId
	 * makes getView throw.
	 */
	public String[] rowEntries = null;
    
	/**
	 * Leaves listener null and distance at "50". This suits item rows, which read neither of them.
	 */
	public ChampionshipItem(Activity act, Context ctx) {
		this.activity = act; 
		this.context = ctx;                	
	}
	
	/**
	 * Used for header items, which need the distance for the title and the listener for the
	 * collapse button.
	 */
	public ChampionshipItem(Activity act, Context ctx, String distance, ChampionshipListener listener) {
		this.activity = act; 
		this.context = ctx;
		this.listener = listener;
		this.distance = distance;
	}	

	public void setKind(RowKind kind) {
        this.kind = kind;
    }
	
	public void setName1(String name1) {
        this.name1 = name1;
    }
	
	public void setName2(String name2) {
        this.name2 = name2;
    }
	
	public void setName3(String name3) {
        this.name3 = name3;
    }	
	
	public void setPlayerRank(int rank) {
        this.playerRank = rank;
    }
	
	public void setTrophies(int rank) {
        this.trophies = rank;
    }	
	
	public void setLastRank(int rank) {
        this.lastRank = rank;
    }	
	
	public void setPoints1(float points) {
        this.points1 = points;
    }
	
	public void setPoints2(float points) {
        this.points2 = points;
    }	
	
	public void setPoints3(float points) {
        this.points3 = points;
    }

	public void setPicId1(int picId1) {
        this.picId1 = picId1;
    }
	
	public void setPicId2(int picId2) {
        this.picId2 = picId2;
    }	
	
	public void setPicId3(int picId3) {
        this.picId3 = picId3;
    }
	
	public void setRowEntries(String[] rowEntries) {
        this.rowEntries = rowEntries;
    }
	
    @Override
    public int getViewType() {
        // Each case returns a different RowType ordinal, which keeps recycled views apart by
        // layout; a null kind throws here.
        switch (kind) {
            case CHAMPIONSHIP_HEADER:
                return RowType.HEADER_CHAMPIONSHIP.ordinal();
            case CHAMPIONSHIP_ITEM:
                return RowType.LIST_ITEM_CHAMPIONSHIP.ordinal();
            case CHAMPIONSHIP_ITEM_10:
                return RowType.LIST_ITEM_CHAMPIONSHIP_10.ordinal();
            // All three RowKind constants have their own case, so this branch runs only if RowKind
            // gains another constant.
            default:
                return RowType.LIST_ITEM_CHAMPIONSHIP.ordinal();
        }
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        // A new view is inflated only when the ListView has none to recycle. Passing null as the
        // parent means the layout's root layout_* attributes are not turned into LayoutParams.
        if (convertView == null) {
            switch (kind) {
                case CHAMPIONSHIP_HEADER:
                    view = inflater.inflate(R.layout.row_challenge_list_section_championship, null);
                    break;
                case CHAMPIONSHIP_ITEM:
                    view = inflater.inflate(R.layout.row_challenge_list_championship, null);                
                    break;                
                case CHAMPIONSHIP_ITEM_10:
                    view = inflater.inflate(R.layout.row_challenge_list_championship_10, null);                
                    break;                    
                default:
                	// Reached only by a kind with no case of its own; it falls back to the
                	// ten-slot layout, while getViewType falls back to the three-driver ordinal.
                	view = inflater.inflate(R.layout.row_challenge_list_championship_10, null); 
                    break;                
            }
        }
        else {
            // A recycled view still shows the previous item's text, images and visibility, so
            // every case below rewrites each widget it uses.
            view = convertView;
        }

		// Created on every call. The header reads the token and company name from it, and the
		// ten-slot row reads the avatar id.
		AppPreferences mPrefs = new AppPreferences(context);         
        
        switch (kind) {
            case CHAMPIONSHIP_HEADER:
            {
            	// The typeface is loaded from assets again on every getView call, in each of the
            	// three cases.
            	Typeface bold = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/Montserrat_Regular.ttf");
        		// With distance "50", the title is the section string, a space, "50", a space and
        		// the unit string.
        		String selectedCategory = activity.getString(R.string.challenge_list_section_championship) + " " + distance + " " + activity.getString(R.string.odometer_unit);
        		// When the stored token equals this item's distance, the title becomes the section
        		// string followed by the company name, and the distance and unit are dropped.
        		if (mPrefs.getCipaToken().equals(distance)) {
        			selectedCategory = activity.getString(R.string.challenge_list_section_championship) + " " + mPrefs.getCipaCompanyName();
        		}    	            	
            	TextView txtChampionshipTitle = (TextView) view.findViewById(R.id.challenge_championship_section_title_grandprix);
            	txtChampionshipTitle.setTypeface(bold);
            	txtChampionshipTitle.setText(selectedCategory);
            	
                ImageView btnCollapse =  (ImageView) view.findViewById(R.id.challenge_championship_button_collapse);               
                
                btnCollapse.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						// Both callbacks run before the preference below is written, so anything
						// they read from AppPreferences still sees the flag unchanged.
						listener.close();
						listener.refresh();
						// A fresh AppPreferences is built on the application context, because the
						// outer mPrefs local is not used inside this click handler.
						AppPreferences mPrefs = new AppPreferences(activity.getApplicationContext());
						// ensureEditor must run first, because the editor field is used directly
						// on the next two lines.
						mPrefs.ensureEditor();
				        mPrefs.editor.putBoolean("pref_challenge_championship_enabled", false);	
				        // commit writes synchronously, so the false flag is stored before the
				        // dialog appears.
				        mPrefs.editor.commit();
				        
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				        builder.setMessage(R.string.challenge_championship_settings);
				        // The dialog cannot be cancelled by back or an outside touch; only the OK
				        // button, which dismisses it, closes it.
				        builder.setCancelable(false);
				        builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {				            	   
				                   dialog.dismiss();
				               }
				        });	
				        builder.create();		        
				        builder.show();				
					}
				});
                break;
            }
            case CHAMPIONSHIP_ITEM:
            {
            	// In the three-driver layout, slots one to three take the name, rank, picture and
            	// points from the matching field sets, except that slot two shows trophies as its
            	// rank.
            	Typeface bold = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/Montserrat_Regular.ttf");        	
            	
            	//Trofeus
                TextView championshipRowTrophies =  (TextView) view.findViewById(R.id.challenge_championship_row_value_ranking_trophy);
                championshipRowTrophies.setTypeface(bold);
                championshipRowTrophies.setText(String.valueOf(this.trophies));
            	
                //Primero 
                TextView championshipRowName =  (TextView) view.findViewById(R.id.challenge_championship_row_name);
                championshipRowName.setTypeface(bold);
                championshipRowName.setText(this.name1);
                
                TextView championshipRowRanking =  (TextView) view.findViewById(R.id.challenge_championship_row_value_ranking);
                championshipRowRanking.setTypeface(bold);
                championshipRowRanking.setText(String.valueOf(this.playerRank));
                
                ImageView championshipRowProfile =	(ImageView) view.findViewById(R.id.challenge_championship_row_list_pic_profile);
                championshipRowProfile.setImageResource(TripScore.getCarDrawable(this.picId1, 10, 1));
                
                TextView championshipRowPoints =  (TextView) view.findViewById(R.id.challenge_championship_row_points);
                championshipRowPoints.setTypeface(bold);
                championshipRowPoints.setText(String.format("%.0f", points1));
            	
                //Segundo 
                TextView championshipRowName2 =  (TextView) view.findViewById(R.id.challenge_championship_row_name2);
                championshipRowName2.setTypeface(bold);
                championshipRowName2.setText(this.name2);
                
                TextView championshipRowRanking2 =  (TextView) view.findViewById(R.id.challenge_championship_row_value_ranking2);
                championshipRowRanking2.setTypeface(bold);
                championshipRowRanking2.setText(String.valueOf(this.trophies));
                
                ImageView championshipRowProfile2 =	(ImageView) view.findViewById(R.id.challenge_championship_row_list_pic_profile2);
                championshipRowProfile2.setImageResource(TripScore.getCarDrawable(this.picId2, 10, 1));
                
                TextView championshipRowPoints2 =  (TextView) view.findViewById(R.id.challenge_championship_row_points2);
                championshipRowPoints2.setTypeface(bold);
                championshipRowPoints2.setText(String.format("%.0f", points2));
                
                //Ultimo
                TextView championshipRowName3 =  (TextView) view.findViewById(R.id.challenge_championship_row_name3);
                championshipRowName3.setTypeface(bold);
                championshipRowName3.setText(this.name3);
                
                TextView championshipRowRanking3 =  (TextView) view.findViewById(R.id.challenge_championship_row_value_ranking3);
                championshipRowRanking3.setTypeface(bold);
                championshipRowRanking3.setText(String.valueOf(this.lastRank));
                
                ImageView championshipRowProfile3 =	(ImageView) view.findViewById(R.id.challenge_championship_row_list_pic_profile3);
                championshipRowProfile3.setImageResource(TripScore.getCarDrawable(this.picId3, 10, 1));
                
                TextView championshipRowPoints3 =  (TextView) view.findViewById(R.id.challenge_championship_row_points3);
                championshipRowPoints3.setTypeface(bold);
                championshipRowPoints3.setText(String.format("%.0f", points3));
                
                LinearLayout ll_row = (LinearLayout) view.findViewById(R.id.challenge_championship_row);
                
                // An empty name3 is treated as a championship with only two drivers. With names
                // "A", "B" and "", slot three shows B with trophies, picId2 and points2, slot two
                // shows A with playerRank, picId1 and points1, and slot one's widgets are hidden.
                if (name3.equals("")) {//Solo hay 2 en el campeonato
                	//1. Cambiamos a 2
                	championshipRowName3.setText(this.name2);
                    //ranking                
                	championshipRowRanking3.setText(String.valueOf(this.trophies));
                    //pic
                	championshipRowProfile3.setImageResource(TripScore.getCarDrawable(this.picId2, 10, 1));
                    //puntuacion
                	championshipRowPoints3.setText(String.format("%.0f", points2));	
                	
                	//2. Cambiamos 1 a 2
                	championshipRowName2.setText(this.name1);
                    //ranking                
                	championshipRowRanking2.setText(String.valueOf(this.playerRank));
                    //pic
                	championshipRowProfile2.setImageResource(TripScore.getCarDrawable(this.picId1, 10, 1));
                    //puntuacion
                	championshipRowPoints2.setText(String.format("%.0f", points1));
                	
                	//3. Hacemos invisible el 1
            		championshipRowName.setVisibility(View.GONE);
            		championshipRowRanking.setVisibility(View.GONE);
            		championshipRowProfile.setVisibility(View.GONE);
            		championshipRowPoints.setVisibility(View.GONE);
                } else {
                	championshipRowName.setVisibility(View.VISIBLE);
                	championshipRowRanking.setVisibility(View.VISIBLE);
                	championshipRowProfile.setVisibility(View.VISIBLE);
                	championshipRowPoints.setVisibility(View.VISIBLE);
                }
                break;
            }
            case CHAMPIONSHIP_ITEM_10:
            {
            	// In the ten-slot layout, slot one holds the player's own standing, and slots two
            	// to eleven start from the fields and are then overridden by rowEntries.
            	Typeface bold = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/Montserrat_Regular.ttf");        	
            	
            	//Posicion
                TextView championshipRowPositionDescription =  (TextView) view.findViewById(R.id.challenge_championship_list_position_description);
                championshipRowPositionDescription.setTypeface(bold);
                
                TextView championshipRowRanking =  (TextView) view.findViewById(R.id.challenge_championship_row_value_ranking);
                championshipRowRanking.setTypeface(bold);
                // These values are placeholders: the rank, points and picture set here are
                // replaced a few lines below with data from RankingPrefs and AppPreferences.
                championshipRowRanking.setText(String.valueOf(this.playerRank));
                
                ImageView championshipRowProfile =	(ImageView) view.findViewById(R.id.challenge_championship_row_list_pic_profile);
                championshipRowProfile.setImageResource(TripScore.getCarDrawable(this.picId1, 10, 1));
                
                TextView championshipRowPoints =  (TextView) view.findViewById(R.id.challenge_championship_row_points);
                championshipRowPoints.setTypeface(bold);
                championshipRowPoints.setText(String.format("%.0f", points1));
                
                // Constructed on each call to read the player's stored position and points.
                RankingPrefs rankingPrefs = new RankingPrefs(context);  
                
                championshipRowPositionDescription.setText(R.string.challenge_list_ranking_position_description);
                championshipRowRanking.setText(Integer.toString(rankingPrefs.getMyPosition()));
                // ensurePreferences must run before the preferences field is read directly. A
                // missing points value falls back to 0.0 and shows as "0".
                rankingPrefs.ensurePreferences();
                championshipRowPoints.setText(String.format("%.0f", rankingPrefs.preferences.getFloat("pref_key_ranking_my_points", 0.0F)));
                // The player's own picture uses the stored avatar id with the arguments 10 and 10,
                // instead of the 10 and 1 used for field-based pictures.
                championshipRowProfile.setImageResource(TripScore.getCarDrawable(mPrefs.getAvatarId(), 10, 10));
            	
                //Primero
                TextView championshipRowName2 =  (TextView) view.findViewById(R.id.challenge_championship_row_name2);
                championshipRowName2.setTypeface(bold);
                // Slot two starts from name2, trophies, picId2 and points2.
                championshipRowName2.setText(this.name2);
                
                TextView championshipRowRanking2 =  (TextView) view.findViewById(R.id.challenge_championship_row_value_ranking2);
                championshipRowRanking2.setTypeface(bold);
                championshipRowRanking2.setText(String.valueOf(this.trophies));
                
                ImageView championshipRowProfile2 =	(ImageView) view.findViewById(R.id.challenge_championship_row_list_pic_profile2);
                championshipRowProfile2.setImageResource(TripScore.getCarDrawable(this.picId2, 10, 1));
                
                TextView championshipRowPoints2 =  (TextView) view.findViewById(R.id.challenge_championship_row_points2);
                championshipRowPoints2.setTypeface(bold);
                championshipRowPoints2.setText(String.format("%.0f", this.points2));
                
                // Entry 0, for example "Driver,3,1520.4,7", turns slot two into name "Driver",
                // rank "3", points "1520" and the drawable for picture id 7. The rank is shown as
                // raw text and is not parsed.
                if (this.rowEntries != null && this.rowEntries.length > 0 && this.rowEntries[0] != null) {
                	String[] row = this.rowEntries[0].split(",");
                	championshipRowName2.setText(row[0]);
                	championshipRowRanking2.setText(row[1]);
                	championshipRowPoints2.setText(String.format("%.0f", Float.parseFloat(row[2])));
                	championshipRowProfile2.setImageResource(TripScore.getCarDrawable(Integer.parseInt(row[3]), 10, 10));
                }
               
                //Segundo 
                TextView championshipRowName3 =  (TextView) view.findViewById(R.id.challenge_championship_row_name3);
                championshipRowName3.setTypeface(bold);
                // Slot three starts from name3, lastRank, picId3 and points3.
                championshipRowName3.setText(this.name3);
                
                TextView championshipRowRanking3 =  (TextView) view.findViewById(R.id.challenge_championship_row_value_ranking3);
                championshipRowRanking3.setTypeface(bold);
                championshipRowRanking3.setText(String.valueOf(this.lastRank));
                
                ImageView championshipRowProfile3 =	(ImageView) view.findViewById(R.id.challenge_championship_row_list_pic_profile3);
                championshipRowProfile3.setImageResource(TripScore.getCarDrawable(this.picId3, 10, 1));
                
                TextView championshipRowPoints3 =  (TextView) view.findViewById(R.id.challenge_championship_row_points3);
                championshipRowPoints3.setTypeface(bold);
                championshipRowPoints3.setText(String.format("%.0f", points3));
                
                // Entry 1 overrides slot three in the same four-part format.
                if (this.rowEntries != null && this.rowEntries.length > 1 && this.rowEntries[1] != null) {
                	String[] row = this.rowEntries[1].split(",");
                	championshipRowName3.setText(row[0]);
                	championshipRowRanking3.setText(row[1]);
                	championshipRowPoints3.setText(String.format("%.0f", Float.parseFloat(row[2])));
                	championshipRowProfile3.setImageResource(TripScore.getCarDrawable(Integer.parseInt(row[3]), 10, 10));
                }
                //Tercero
                TextView championshipRowName4 =  (TextView) view.findViewById(R.id.challenge_championship_row_name4);
                championshipRowName4.setTypeface(bold);
                // Slots four to eleven all start from the same name3, lastRank, picId3 and points3
                // as slot three. With only two entries in rowEntries, slots three to eleven all
                // show identical values.
                championshipRowName4.setText(this.name3);
                
                TextView championshipRowRanking4 =  (TextView) view.findViewById(R.id.challenge_championship_row_value_ranking4);
                championshipRowRanking4.setTypeface(bold);
                championshipRowRanking4.setText(String.valueOf(this.lastRank));
                
                ImageView championshipRowProfile4 =	(ImageView) view.findViewById(R.id.challenge_championship_row_list_pic_profile4);
                championshipRowProfile4.setImageResource(TripScore.getCarDrawable(this.picId3, 10, 1));
                
                TextView championshipRowPoints4 =  (TextView) view.findViewById(R.id.challenge_championship_row_points4);
                championshipRowPoints4.setTypeface(bold);
                championshipRowPoints4.setText(String.format("%.0f", points3));
                
                // Entry 2 overrides slot four.
                if (this.rowEntries != null && this.rowEntries.length > 2 && this.rowEntries[2] != null) {
                	String[] row = this.rowEntries[2].split(",");
                	championshipRowName4.setText(row[0]);
                	championshipRowRanking4.setText(row[1]);
                	championshipRowPoints4.setText(String.format("%.0f", Float.parseFloat(row[2])));
                	championshipRowProfile4.setImageResource(TripScore.getCarDrawable(Integer.parseInt(row[3]), 10, 10));
                }		
                //Cuarto
                TextView championshipRowName5 =  (TextView) view.findViewById(R.id.challenge_championship_row_name5);
                championshipRowName5.setTypeface(bold);
                championshipRowName5.setText(this.name3);
                
                TextView championshipRowRanking5 =  (TextView) view.findViewById(R.id.challenge_championship_row_value_ranking5);
                championshipRowRanking5.setTypeface(bold);
                championshipRowRanking5.setText(String.valueOf(this.lastRank));
                
                ImageView championshipRowProfile5 =	(ImageView) view.findViewById(R.id.challenge_championship_row_list_pic_profile5);
                championshipRowProfile5.setImageResource(TripScore.getCarDrawable(this.picId3, 10, 1));
                
                TextView championshipRowPoints5 =  (TextView) view.findViewById(R.id.challenge_championship_row_points5);
                championshipRowPoints5.setTypeface(bold);
                championshipRowPoints5.setText(String.format("%.0f", points3));
                
                // Entry 3 overrides slot five.
                if (this.rowEntries != null && this.rowEntries.length > 3 && this.rowEntries[3] != null) {
                	String[] row = this.rowEntries[3].split(",");
                	championshipRowName5.setText(row[0]);
                	championshipRowRanking5.setText(row[1]);
                	championshipRowPoints5.setText(String.format("%.0f", Float.parseFloat(row[2])));
                	championshipRowProfile5.setImageResource(TripScore.getCarDrawable(Integer.parseInt(row[3]), 10, 10));
                }		
                //Quinto
                TextView championshipRowName6 =  (TextView) view.findViewById(R.id.challenge_championship_row_name6);
                championshipRowName6.setTypeface(bold);
                championshipRowName6.setText(this.name3);
                
                TextView championshipRowRanking6 =  (TextView) view.findViewById(R.id.challenge_championship_row_value_ranking6);
                championshipRowRanking6.setTypeface(bold);
                championshipRowRanking6.setText(String.valueOf(this.lastRank));
                
                ImageView championshipRowProfile6 =	(ImageView) view.findViewById(R.id.challenge_championship_row_list_pic_profile6);
                championshipRowProfile6.setImageResource(TripScore.getCarDrawable(this.picId3, 10, 1));
                
                TextView championshipRowPoints6 =  (TextView) view.findViewById(R.id.challenge_championship_row_points6);
                championshipRowPoints6.setTypeface(bold);
                championshipRowPoints6.setText(String.format("%.0f", points3));
                
                // Entry 4 overrides slot six.
                if (this.rowEntries != null && this.rowEntries.length > 4 && this.rowEntries[4] != null) {
                	String[] row = this.rowEntries[4].split(",");
                	championshipRowName6.setText(row[0]);
                	championshipRowRanking6.setText(row[1]);
                	championshipRowPoints6.setText(String.format("%.0f", Float.parseFloat(row[2])));
                	championshipRowProfile6.setImageResource(TripScore.getCarDrawable(Integer.parseInt(row[3]), 10, 10));
                }		
                //Sexto
                TextView championshipRowName7 =  (TextView) view.findViewById(R.id.challenge_championship_row_name7);
                championshipRowName7.setTypeface(bold);
                championshipRowName7.setText(this.name3);
                
                TextView championshipRowRanking7 =  (TextView) view.findViewById(R.id.challenge_championship_row_value_ranking7);
                championshipRowRanking7.setTypeface(bold);
                championshipRowRanking7.setText(String.valueOf(this.lastRank));
                
                ImageView championshipRowProfile7 =	(ImageView) view.findViewById(R.id.challenge_championship_row_list_pic_profile7);
                championshipRowProfile7.setImageResource(TripScore.getCarDrawable(this.picId3, 10, 1));
                
                TextView championshipRowPoints7 =  (TextView) view.findViewById(R.id.challenge_championship_row_points7);
                championshipRowPoints7.setTypeface(bold);
                championshipRowPoints7.setText(String.format("%.0f", points3));
                
                // Entry 5 overrides slot seven.
                if (this.rowEntries != null && this.rowEntries.length > 5 && this.rowEntries[5] != null) {
                	String[] row = this.rowEntries[5].split(",");
                	championshipRowName7.setText(row[0]);
                	championshipRowRanking7.setText(row[1]);
                	championshipRowPoints7.setText(String.format("%.0f", Float.parseFloat(row[2])));
                	championshipRowProfile7.setImageResource(TripScore.getCarDrawable(Integer.parseInt(row[3]), 10, 10));
                }		
                //Septimo
                TextView championshipRowName8 =  (TextView) view.findViewById(R.id.challenge_championship_row_name8);
                championshipRowName8.setTypeface(bold);
                championshipRowName8.setText(this.name3);
                
                TextView championshipRowRanking8 =  (TextView) view.findViewById(R.id.challenge_championship_row_value_ranking8);
                championshipRowRanking8.setTypeface(bold);
                championshipRowRanking8.setText(String.valueOf(this.lastRank));
                
                ImageView championshipRowProfile8 =	(ImageView) view.findViewById(R.id.challenge_championship_row_list_pic_profile8);
                championshipRowProfile8.setImageResource(TripScore.getCarDrawable(this.picId3, 10, 1));
                
                TextView championshipRowPoints8 =  (TextView) view.findViewById(R.id.challenge_championship_row_points8);
                championshipRowPoints8.setTypeface(bold);
                championshipRowPoints8.setText(String.format("%.0f", points3));
                
                // Entry 6 overrides slot eight.
                if (this.rowEntries != null && this.rowEntries.length > 6 && this.rowEntries[6] != null) {
                	String[] row = this.rowEntries[6].split(",");
                	championshipRowName8.setText(row[0]);
                	championshipRowRanking8.setText(row[1]);
                	championshipRowPoints8.setText(String.format("%.0f", Float.parseFloat(row[2])));
                	championshipRowProfile8.setImageResource(TripScore.getCarDrawable(Integer.parseInt(row[3]), 10, 10));
                }		
                //Octavo
                TextView championshipRowName9 =  (TextView) view.findViewById(R.id.challenge_championship_row_name9);
                championshipRowName9.setTypeface(bold);
                championshipRowName9.setText(this.name3);
                
                TextView championshipRowRanking9 =  (TextView) view.findViewById(R.id.challenge_championship_row_value_ranking9);
                championshipRowRanking9.setTypeface(bold);
                championshipRowRanking9.setText(String.valueOf(this.lastRank));
                
                ImageView championshipRowProfile9 =	(ImageView) view.findViewById(R.id.challenge_championship_row_list_pic_profile9);
                championshipRowProfile9.setImageResource(TripScore.getCarDrawable(this.picId3, 10, 1));
                
                TextView championshipRowPoints9 =  (TextView) view.findViewById(R.id.challenge_championship_row_points9);
                championshipRowPoints9.setTypeface(bold);
                championshipRowPoints9.setText(String.format("%.0f", points3));
                
                // Entry 7 overrides slot nine.
                if (this.rowEntries != null && this.rowEntries.length > 7 && this.rowEntries[7] != null) {
                	String[] row = this.rowEntries[7].split(",");
                	championshipRowName9.setText(row[0]);
                	championshipRowRanking9.setText(row[1]);
                	championshipRowPoints9.setText(String.format("%.0f", Float.parseFloat(row[2])));
                	championshipRowProfile9.setImageResource(TripScore.getCarDrawable(Integer.parseInt(row[3]), 10, 10));
                }	
                
                //Noveno
                TextView championshipRowName10 =  (TextView) view.findViewById(R.id.challenge_championship_row_name10);
                championshipRowName10.setTypeface(bold);
                championshipRowName10.setText(this.name3);
                
                TextView championshipRowRanking10 =  (TextView) view.findViewById(R.id.challenge_championship_row_value_ranking10);
                championshipRowRanking10.setTypeface(bold);
                championshipRowRanking10.setText(String.valueOf(this.lastRank));
                
                ImageView championshipRowProfile10 =	(ImageView) view.findViewById(R.id.challenge_championship_row_list_pic_profile10);
                championshipRowProfile10.setImageResource(TripScore.getCarDrawable(this.picId3, 10, 1));
                
                TextView championshipRowPoints10 =  (TextView) view.findViewById(R.id.challenge_championship_row_points10);
                championshipRowPoints10.setTypeface(bold);
                championshipRowPoints10.setText(String.format("%.0f", points3));
                
                // Entry 8 overrides slot ten.
                if (this.rowEntries != null && this.rowEntries.length > 8 && this.rowEntries[8] != null) {
                	String[] row = this.rowEntries[8].split(",");
                	championshipRowName10.setText(row[0]);
                	championshipRowRanking10.setText(row[1]);
                	championshipRowPoints10.setText(String.format("%.0f", Float.parseFloat(row[2])));
                	championshipRowProfile10.setImageResource(TripScore.getCarDrawable(Integer.parseInt(row[3]), 10, 10));
                }	
                //Decimo
                TextView championshipRowName11 =  (TextView) view.findViewById(R.id.challenge_championship_row_name11);
                championshipRowName11.setTypeface(bold);
                championshipRowName11.setText(this.name3);
                
                TextView championshipRowRanking11 =  (TextView) view.findViewById(R.id.challenge_championship_row_value_ranking11);
                championshipRowRanking11.setTypeface(bold);
                championshipRowRanking11.setText(String.valueOf(this.lastRank));
                
                ImageView championshipRowProfile11 =	(ImageView) view.findViewById(R.id.challenge_championship_row_list_pic_profile11);
                championshipRowProfile11.setImageResource(TripScore.getCarDrawable(this.picId3, 10, 1));
                
                TextView championshipRowPoints11 =  (TextView) view.findViewById(R.id.challenge_championship_row_points11);
                championshipRowPoints11.setTypeface(bold);
                championshipRowPoints11.setText(String.format("%.0f", points3));
                
                // Entry 9 overrides slot eleven, the last slot; any entries past index 9 are never
                // shown.
                if (this.rowEntries != null && this.rowEntries.length > 9 && this.rowEntries[9] != null) {
                	String[] row = this.rowEntries[9].split(",");
                	championshipRowName11.setText(row[0]);
                	championshipRowRanking11.setText(row[1]);
                	championshipRowPoints11.setText(String.format("%.0f", Float.parseFloat(row[2])));
                	championshipRowProfile11.setImageResource(TripScore.getCarDrawable(Integer.parseInt(row[3]), 10, 10));
                }					
                
                LinearLayout ll_row = (LinearLayout) view.findViewById(R.id.challenge_championship_row);
                
                // Only the typeface of this heading is set here; its text comes from the layout.
                TextView txtChampionshipTitle =  (TextView) view.findViewById(R.id.challenge_championship_section_best_drivers);
    			txtChampionshipTitle.setTypeface(bold);
                
                break;
            }
        }
        
        // When the ListView supplied convertView, this is the same view, now refilled for this
        // item's kind.
        return view;
    }
}
