/*
 * Runs the right-hand drawer that lists saved playlists and songs from the shared PlaylistManager,
 * each group under a disabled header row. updateList flattens both lists into one list of strings
 * and records in songsOffset where the songs header sits. selectItem and the adapter both use that
 * offset to tell headers from entries and to turn a row into a playlist or song index for the
 * activity's listeners. onAttach must run before setUp or refresh, because the manager comes from
 * there, and setUp must come after onCreateView.
 */
package mnlk.bandtronome.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.playlist.PlaylistManager;

public class PlaylistDrawerFragment extends Fragment {
    private static final String TAG = PlaylistDrawerFragment.class.getName();

    private static final String PREF_USER_LEARNED_DRAWER = "playlist_drawer_learned";

    private PlaylistDrawerCallbacks callbacks;

    private PlaylistManager playlistManager;

    public DrawerLayout drawerLayout;

    private ListView playlistListView;

    private View fragmentContainerView;

    private boolean userLearnedDrawer;

    private boolean fromSavedInstanceState;

    /**
     * The row index of the songs header, for example 3 with two playlists. It is 0 when there are
     * no playlists, because the songs header then takes the first row.
     */
    int songsOffset = 0;

    public PlaylistDrawerFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate - " + this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ContextSingletons.getInstance());
        userLearnedDrawer = preferences.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            // Only the fact of recreation is kept; this drawer restores no selection.
            fromSavedInstanceState = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        playlistListView = (ListView)inflater.inflate(R.layout.fragment_playlist_drawer, container, false);

        return playlistListView;
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(fragmentContainerView);
    }

    public void lockDrawer() {
        // Affects only a drawer on the right edge.
        drawerLayout.setDrawerLockMode(
            DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
            Gravity.RIGHT
        );
    }

    public void unlockDrawer() {
        drawerLayout.setDrawerLockMode(
            DrawerLayout.LOCK_MODE_UNLOCKED,
            Gravity.RIGHT
        );
    }

    public void refresh() {
        updateList();
    }

    public void setUp(int fragment_id, DrawerLayout drawer_layout) {
        Log.d(TAG, "setUp");

        playlistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        updateList();

        fragmentContainerView = ContextSingletons.getInstance().activity().findViewById(fragment_id);

        drawerLayout = drawer_layout;
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.END);

        // On a first-ever launch the drawer opens and closes again after 1000 ms. The learned flag
        // is saved at once, so this reveal happens only once even if the user never opens the
        // drawer.
        if (!userLearnedDrawer && !fromSavedInstanceState) {
            drawerLayout.openDrawer(fragmentContainerView);

            drawerLayout.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.closeDrawer(Gravity.RIGHT);
                    }
                },
                1000
            );

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ContextSingletons.getInstance());
            preferences.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
        }
    }

    private void updateList() {
        List<String> textValues = new ArrayList<>();

        // Example: two playlists and three songs give [Playlists header, P0, P1, Songs header, S0,
        // S1, S2] with songsOffset 3. With no playlists, the songs header moves to row 0 and
        // songsOffset becomes 0.
        if (!playlistManager.playlists.isEmpty()) {
            textValues.add(ContextSingletons.getInstance().getString(R.string.playlist_title_playlists));
            for (int i = 0; i < playlistManager.playlists.size(); ++i) {
                textValues.add(playlistManager.playlists.get(i).name);
            }

            songsOffset = playlistManager.playlists.size() + 1;
        } else {
            songsOffset = 0;
        }

        if (!playlistManager.songs.isEmpty()) {
            textValues.add(ContextSingletons.getInstance().getString(R.string.playlist_title_songs));
            for (int i = 0; i < playlistManager.songs.size(); ++i) {
                textValues.add(playlistManager.songs.get(i).name);
            }
        }

        // With both lists empty, the only row is the none-found notice at row 0, which the adapter
        // disables like a header.
        if (playlistManager.playlists.isEmpty() && playlistManager.songs.isEmpty()) {
            textValues.add(ContextSingletons.getInstance().getString(R.string.playlist_none_found));
        }

        playlistListView.setAdapter(new PlaylistDrawerAdapter<>(
            getActionBar().getThemedContext(),
            android.R.layout.simple_list_item_activated_1,
            android.R.id.text1,
            textValues
        ));
    }

    public void deselectAll() {
        // Unchecks each row currently in the adapter, so it needs the adapter that updateList
        // sets.
        for (int i = 0; i < playlistListView.getAdapter().getCount(); ++i) {
            playlistListView.setItemChecked(i, false);
        }
    }

    public void selectItem(int position) {
        // Header rows are unchecked and ignored, which leaves the drawer open and the listeners
        // uncalled.
        if (position == 0 || position == songsOffset) {
            playlistListView.setItemChecked(position, false);
            return;
        }

        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }

        if (callbacks != null) {
            // Rows between the two headers map to playlist index position - 1. Rows after the
            // songs header map to position - songsOffset - 1, so row 5 with songsOffset 3 gives
            // song 1, and row 1 with songsOffset 0 gives song 0.
            if (position < songsOffset && position != 0) {
                callbacks.onPlaylistSelected(position - 1);
            } else if (position != songsOffset) {
                callbacks.onSongSelected(position - songsOffset - 1);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            playlistManager = ContextSingletons.getInstance().playlistManager();
            callbacks = ContextSingletons.getInstance().listeners();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement PlaylistDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the callbacks are dropped here; the manager reference stays until destroy.
        callbacks = null;
    }

    private ActionBar getActionBar() {
        return ContextSingletons.getInstance().activity().getSupportActionBar();
    }

    public void destroy() {
        // Drops every view and manager reference, so this must be the last call. A later refresh
        // or deselectAll would then dereference null.
        drawerLayout = null;
        fragmentContainerView = null;
        callbacks = null;
        playlistListView = null;
        playlistManager = null;
    }

    private class PlaylistDrawerAdapter<T> extends ArrayAdapter<T> {
        PlaylistDrawerAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            // Row 0 and the songsOffset row are disabled so they render as inactive headers. Every
            // other row is enabled explicitly, because recycled views may come back disabled.
            if (position != 0 && position != songsOffset) {
                view.setEnabled(true);
            } else {
                view.setEnabled(false);
            }

            return view;
        }
    }

    public static interface PlaylistDrawerCallbacks {
        void onPlaylistSelected(int index);

        void onSongSelected(int index);
    }
}
