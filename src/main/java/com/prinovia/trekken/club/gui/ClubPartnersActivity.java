/*
 * Shows the club partners as a list with their show flag. The list is reloaded from PartnerDao on
 * every onResume into a fresh ClubPartnerAdapter. On creation the screen also reports a screen
 * view through the application's analytics Tracker. Back and the back menu item both go through
 * checkSelection, which counts the partners whose show flag is set. If there are any, the activity
 * finishes; if there are none, it stays and shows a warning dialog. Each database use opens the
 * DAO and closes the database and the DAO in a finally block.
 */
package com.prinovia.trekken.club.gui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.club.card.ClubPartner;
import app.club.card.ClubPartnerAdapter;
import app.club.db.PartnerDao;
import app.dialogs.VoucherDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.prinovia.trekken.R;
import com.prinovia.trekken.all.App;

import java.sql.SQLException;
import java.util.ArrayList;

public class ClubPartnersActivity extends Activity {
	
	public ListView listView = null;
	public Tracker tracker;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_club_partners);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.c_blue)));
        
        Typeface typefaceRegular = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Montserrat_Regular.ttf");

        final TextView title = (TextView)findViewById(R.id.club_partners_title);
        title.setTypeface(typefaceRegular);
        
        listView = (ListView)findViewById(R.id.club_partners_list_view);
        
        final TextView emptyText = (TextView)findViewById(R.id.club_partners_tv_empty);
        emptyText.setTypeface(typefaceRegular);
        
        // The list shows this layout whenever it has no adapter or an empty one. The adapter is
        // attached only when the query returns rows, so on a first visit with no partners the
        // empty layout appears.
        listView.setEmptyView(findViewById(R.id.club_partners_linear_empty));
        
        // Obtain the shared Tracker instance.
		App application = (App) getApplication();
		// The tracker comes from the App instance, so every activity that reads it there shares
		// it.
		tracker = application.getTracker();

		// Set screen name.
		tracker.setScreenName("Image/Partners");
		// Send a screen view.
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    
    @Override
    public void onResume() {
		super.onResume();
		
		// Club partners
    	Context context = getApplicationContext();
		ArrayList<ClubPartner> clubPartners = new ArrayList<ClubPartner>();
		// A new adapter is built on every resume. The list therefore reflects the current table
		// instead of adding rows to the previous contents.
		ArrayAdapter<ClubPartner> clubPartnerAdapter = new ClubPartnerAdapter(context,this);
		
		PartnerDao partnerDao = new PartnerDao(getApplicationContext());
        partnerDao.openReadableDatabase();
		
		try {
			// Collect all the partners
			Cursor cursor = partnerDao.getAllPartners();
			// moveToFirst returns false for an empty result, which skips both the loop and
			// setAdapter.
			if (cursor.moveToFirst()) {
				
				// Column indexes are looked up once, before the loop. getColumnIndexOrThrow throws
				// IllegalArgumentException for a missing column, and the SQLException catch below
				// does not handle that.
				int get_ptlogo_file_path = cursor.getColumnIndexOrThrow("ptlogo_file_path");
				int get_ptshow = cursor.getColumnIndexOrThrow("ptshow");
				int get_ptname = cursor.getColumnIndexOrThrow("ptname");
				int get_id = cursor.getColumnIndexOrThrow("_id");
				
				do {
					ClubPartner clubPartner = new ClubPartner();
					// Only a stored 1 counts as checked; 0 and any other value show as unchecked.
					clubPartner.setChecked(cursor.getInt(get_ptshow)==1);
					clubPartner.logoFileName = cursor.getString(get_ptlogo_file_path);
					clubPartner.id = cursor.getLong(get_id);
					clubPartner.name = cursor.getString(get_ptname);
					clubPartnerAdapter.add(clubPartner);
				} while (cursor.moveToNext());
				
				listView.setAdapter(clubPartnerAdapter);
			}
			cursor.close();
				
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Runs after success and after an SQLException alike, so the database is closed before
			// the DAO itself in both cases.
			partnerDao.database.close();
	        partnerDao.close();
		}
		
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.club, menu);
        return super.onCreateOptionsMenu(menu);
    };
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()){
			case R.id.action_back:
                // The back item is routed through checkSelection, so it cannot leave the screen
                // while no partner is shown.
                checkSelection();
                return true;
            default:
		    	return super.onOptionsItemSelected(item);
		}
		
    }
    
    @Override
    public void onBackPressed() {
		// super.onBackPressed is not called, so back closes the screen only through
		// checkSelection's finish.
		checkSelection();
    }
    
    /**
	 * Check if any partner was selected. In case of no selection
	 * a dialog is shown to the user, otherwise the activity finishes.
	 */
	public final void checkSelection() {
		
		// Default is not empty
        boolean isEmpty = false;
        
        // Count the selected partners
        PartnerDao partnerDao = new PartnerDao(getApplicationContext());
        partnerDao.openReadableDatabase();
        try {
			Cursor cursor = partnerDao.queryShownPartners();
			// A count of 0 means no partner is marked to show. If the query throws SQLException,
			// isEmpty stays false and the activity finishes.
			isEmpty = (cursor.getCount() == 0);
			cursor.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			partnerDao.database.close();
			partnerDao.close();
		}
		
		// Do we have any selection?
		if (isEmpty) {
			
			String message = getString(R.string.club_card_dialog_message_all_unchecked);
			VoucherDialog.showVoucher(
					this, 
					getString(R.string.txt_attention), 
					message,
					true).show();
			
		} else {
			
			finish();
			
		}
	}

}
