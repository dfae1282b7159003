/*
 * Runs the left navigation drawer: a ListView of six section titles whose positions match the
 * POSITION_ constants, an ActionBarDrawerToggle that ties the drawer to the toolbar, and a
 * selection reported to the activity's listeners. The callbacks are taken in onAttach, the
 * selection is restored in onCreate and the list is inflated in onCreateView. After that the
 * activity must call setUp with the drawer container id and the DrawerLayout before the drawer
 * methods work. The selected position survives recreation through the saved Bundle, and a flag in
 * default shared preferences records whether the user has opened the drawer before.
 */
package mnlk.bandtronome.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;

public class NavigationDrawerFragment extends Fragment {
    private static final String TAG = NavigationDrawerFragment.class.getName();

    /**
     * These values index the title array built in setUp, so the constants and the array must stay
     * in the same order.
     */
    public static final int POSITION_METRONOME = 0;

    public static final int POSITION_SERVER = 1;

    public static final int POSITION_CLIENT = 2;

    public static final int POSITION_PLAYLISTS = 3;

    public static final int POSITION_SUPPORT = 4;

    public static final int POSITION_ABOUT = 5;

    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    private NavigationDrawerCallbacks callbacks;

    private ActionBarDrawerToggle drawerToggle;

    private DrawerLayout drawerLayout;

    private ListView drawerListView;

    private View fragmentContainerView;

    private int currentSelectedPosition = POSITION_METRONOME;

    private boolean userLearnedDrawer;

    /**
     * True when onCreate received saved state; setUp then skips the first-run open-and-close
     * demonstration.
     */
    private boolean fromSavedInstanceState;

    public NavigationDrawerFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ContextSingletons.getInstance());
        userLearnedDrawer = preferences.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            currentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            fromSavedInstanceState = true;
        }

        // This runs before onCreateView, so the list and drawer are still null and only the
        // position and the callback are used. The activity is told which section to show, for
        // example POSITION_METRONOME on a first launch.
        selectItem(currentSelectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Joining the options menu lets onCreateOptionsMenu below clear the menu and set the title
        // while the drawer is open.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drawerListView = (ListView)inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        return drawerListView;
    }

    public boolean isDrawerOpen() {
        // Returns false until setUp has stored the DrawerLayout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(fragmentContainerView);
    }

    /**
     * Must run after onCreateView, because it uses the inflated list. The activity's toolbar and
     * support action bar must already exist, since the adapter's themed context and the toggle
     * come from them.
     */
    public void setUp(int fragment_id, DrawerLayout drawer_layout) {
        Log.d(TAG, "setUp");

        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        drawerListView.setAdapter(new ArrayAdapter<>(
                getActionBar().getThemedContext(),
                android.R.layout.simple_list_item_activated_1,
                android.R.id.text1,
                new String[] {
                        getString(R.string.title_section_metronome),
                        getString(R.string.title_section_server_control),
                        getString(R.string.title_section_client_control),
                        getString(R.string.title_section_playlists),
                        getString(R.string.title_section_support),
                        getString(R.string.title_section_about)
                }
        ));

        // Re-checks the current position, which may have been restored, now that the list has
        // items.
        drawerListView.setItemChecked(currentSelectedPosition, true);

        fragmentContainerView = ContextSingletons.getInstance().activity().findViewById(fragment_id);

        drawerLayout = drawer_layout;
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        drawerToggle = new ActionBarDrawerToggle(
                ContextSingletons.getInstance().activity(),
                drawerLayout,
                ContextSingletons.getInstance().activity().getToolbar(),
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                // Drawer events can arrive after the fragment has been removed, and this guard
                // keeps the calls below from running for a detached fragment.
                if (!isAdded()) {
                    return;
                }

                ContextSingletons.getInstance().activity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (!isAdded()) {
                    return;
                }

                // The first real open sets the learned flag, both in the field and in preferences,
                // so later launches skip the automatic reveal.
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ContextSingletons.getInstance());
                    preferences.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                ContextSingletons.getInstance().activity().supportInvalidateOptionsMenu();
            }
        };

        // On a first-ever launch that is not a recreation, the drawer opens to show that it exists
        // and closes again 2000 ms later.
        if (!userLearnedDrawer && !fromSavedInstanceState) {
            drawerLayout.openDrawer(fragmentContainerView);

            drawerLayout.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            drawerLayout.closeDrawer(Gravity.LEFT);
                        }
                    },
                    2000
            );
        }

        // syncState is posted so it runs after the current layout pass, once the DrawerLayout
        // knows whether it is open, which lets the toggle icon match.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        drawerLayout.addDrawerListener(drawerToggle);
    }

    public void selectItem(int position) {
        // Each step is null-guarded, so the method works from onCreate before any views exist as
        // well as after setUp; callbacks is null after onDetach.
        currentSelectedPosition = position;

        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }

        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }

        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A ClassCastException while fetching the listeners is rethrown with a message naming the
        // required interface.
        try {
            callbacks = ContextSingletons.getInstance().listeners();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The position is stored here and read back in onCreate, so the chosen section survives
        // recreation.
        outState.putInt(STATE_SELECTED_POSITION, currentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first; while the drawer is open, only the app title is shown in the
        // action bar.
        menu.clear();

        if (drawerLayout != null && isDrawerOpen()) {
            showGlobalContextActionBar();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home button, opening or closing the drawer; other items
        // fall through to the default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.app_name);
    }

    private ActionBar getActionBar() {
        return ContextSingletons.getInstance().activity().getSupportActionBar();
    }

    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
