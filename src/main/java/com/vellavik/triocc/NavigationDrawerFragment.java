package com.vellavik.triocc;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

/**
 * The drawer with the six pages of MainActivity: 0 activity, 1 search, 2 agents/queues, 3 history,
 * 4 duty, 5 settings. A selection closes the drawer and is passed to the activity's callback.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Implemented by the activity that holds the drawer.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mCallbacks = (NavigationDrawerCallbacks) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		// Same order as the pager pages in MainActivity.
		String[] titles = new String[] {
				getString(R.string.title_section_activity),
				getString(R.string.title_section_search),
				getString(R.string.title_section_status),
				getString(R.string.title_section_history),
				getString(R.string.title_section_duty),
				getString(R.string.action_settings)
		};
		mDrawerListView.setAdapter(new ArrayAdapter<String>(inflater.getContext(),
				android.R.layout.simple_list_item_activated_1, android.R.id.text1, titles));
		mDrawerListView.setItemChecked(MainActivity.lastPosition, true);
		return mDrawerListView;
	}

	/**
	 * Called by the activity once its layout is set. fragmentId is the id of this fragment's view
	 * in the DrawerLayout.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		// The activity's menu and title bar depend on isDrawerOpen.
		mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				getActivity().invalidateOptionsMenu();
				MainActivity.updateActionTitles();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				getActivity().invalidateOptionsMenu();
				MainActivity.updateActionTitles();
			}
		});
	}

	public void selectItem(int position) {
		mDrawerListView.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mFragmentContainerView);
		mCallbacks.onNavigationDrawerItemSelected(position);
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}
}
