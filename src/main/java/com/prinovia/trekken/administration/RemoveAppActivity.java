package com.prinovia.trekken.administration;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.badge.AppPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the installed apps whose package names are in the company's remove-app set
 * ("pref_authorized_remove_app_set"). Tapping one opens the system uninstall dialog for it. The
 * screen closes once none of them is installed.
 */
public class RemoveAppActivity extends ListActivity {

	public List<String> packages = new ArrayList<String>();

	@Override
	public void onResume() {
		super.onResume();
		loadApps();
	}

	/**
	 * Rebuilds the list on every resume, so an app the user has just removed disappears.
	 */
	public final void loadApps() {
		PackageManager packageManager = getPackageManager();
		AppPreferences pref = new AppPreferences(getApplicationContext());

		packages = new ArrayList<String>();
		List<CharSequence> labels = new ArrayList<CharSequence>();
		for (String packageName : pref.getAuthorizedRemoveAppSet()) {
			try {
				ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
				packages.add(packageName);
				labels.add(packageManager.getApplicationLabel(info));
			} catch (PackageManager.NameNotFoundException e) {
				// Not installed, nothing to remove
			}
		}

		if (packages.isEmpty()) {
			finish();
			return;
		}

		setListAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, labels));
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packages.get(position)));
		startActivity(intent);
	}
}
