package com.prinovia.trekken.business.tasks.gui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import app.tasks.list.BlockedTasksFragment;
import app.tasks.list.DoneTasksFragment;
import app.tasks.list.TodoTasksFragment;

import com.prinovia.trekken.R;

/**
 * The business driver's task list: three action bar tabs with the to-do, done and blocked
 * tasks. The optional extra "tab_selection" holds the String "class <FQN>" of the tab fragment
 * to open first (for example BlockedTasksFragment.class.toString()); without it the to-do tab
 * is shown.
 */
public class TasksActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setup action bar
		ActionBar bar = getActionBar();
		bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.c_blue)));
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ActionBar.Tab todo = addTab(bar, R.string.tasks_tab_todo, TodoTasksFragment.class);
		ActionBar.Tab done = addTab(bar, R.string.tasks_tab_done, DoneTasksFragment.class);
		ActionBar.Tab blocked = addTab(bar, R.string.tasks_tab_blocked, BlockedTasksFragment.class);

		String selection = getIntent().getStringExtra("tab_selection");
		if (DoneTasksFragment.class.toString().equals(selection)) {
			bar.selectTab(done);
		} else if (BlockedTasksFragment.class.toString().equals(selection)) {
			bar.selectTab(blocked);
		} else {
			bar.selectTab(todo);
		}
	}

	/**
	 * Adds the tab without selecting it. A fragment of this tab that the FragmentManager
	 * restored after a configuration change is detached here; the listener attaches it again
	 * when its tab is selected.
	 */
	public final ActionBar.Tab addTab(ActionBar bar, int titleRes, Class<? extends Fragment> fragmentClass) {
		TabListener listener = new TabListener(this, fragmentClass);
		listener.fragment = getFragmentManager().findFragmentByTag(fragmentClass.getName());
		if (listener.fragment != null && !listener.fragment.isDetached()) {
			getFragmentManager().beginTransaction().detach(listener.fragment).commit();
		}
		ActionBar.Tab tab = bar.newTab()
				.setText(titleRes)
				.setTabListener(listener);
		bar.addTab(tab, false);
		return tab;
	}

	/**
	 * Creates its tab's fragment on first selection and then attaches and detaches it, so each
	 * list keeps its fragment while another tab is shown.
	 */
	public static class TabListener implements ActionBar.TabListener {

		public final Activity activity;
		public final Class<? extends Fragment> fragmentClass;
		public Fragment fragment;

		public TabListener(Activity activity, Class<? extends Fragment> fragmentClass) {
			this.activity = activity;
			this.fragmentClass = fragmentClass;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (fragment == null) {
				fragment = Fragment.instantiate(activity, fragmentClass.getName());
				ft.add(android.R.id.content, fragment, fragmentClass.getName());
			} else {
				ft.attach(fragment);
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (fragment != null) {
				ft.detach(fragment);
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
