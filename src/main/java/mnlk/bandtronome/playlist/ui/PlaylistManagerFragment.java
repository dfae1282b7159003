/*
 * Hosts the playlist manager screen as a ViewPager filled by PlaylistManagerPagerAdapter, where
 * showPlaylists and showSongs jump to page 0 and page 1. Attaching stops a running playlist
 * metronome and reports this section to the activity. The options menu replaces the activity's
 * items with export and import, both handled by the shared playlist manager. viewPager is assigned
 * in onCreateView, so the show methods work only after the view has been created.
 */
package mnlk.bandtronome.playlist.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import mnlk.bandtronome.BandtronomeActivity;
import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.util.PlaylistManagerPagerAdapter;

public class PlaylistManagerFragment extends Fragment {

    private static final String TAG = PlaylistManagerFragment.class.getCanonicalName();
    private ViewPager viewPager;

    public static PlaylistManagerFragment newInstance() {
        Log.d(TAG, "newInstance");
        PlaylistManagerFragment f = new PlaylistManagerFragment();
        // Retained across configuration changes, so viewPager and the fragment itself survive
        // rotation.
        f.setRetainInstance(true);
        return f;
    }

    public PlaylistManagerFragment() { }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        // Opening the manager stops playback of a running playlist metronome and tells the user
        // with a toast.
        if(ContextSingletons.getInstance().playlistMetronome().running) {
            ContextSingletons.getInstance().playlistMetronome().stop();
            Toast.makeText(c, R.string.playlist_playback_stopped, Toast.LENGTH_SHORT).show();
        }

        ((BandtronomeActivity)c).onSectionAttached(4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_playlist_manager, container, false);

        // The pager adapter uses the child fragment manager, since its pages live inside this
        // fragment.
        PlaylistManagerPagerAdapter pagerAdapter = new PlaylistManagerPagerAdapter(getChildFragmentManager(), this);

        viewPager = rootView.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The options menu is only turned on from API 19; on older versions export and import are
        // not offered here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setHasOptionsMenu(true);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu");
        // Clearing first drops any items already in the menu, so only the playlist menu remains.
        menu.clear();

        inflater.inflate(R.menu.menu_playlist, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_playlist_export:
                // Export and import return true as handled; any other item goes to the superclass.
                ContextSingletons.getInstance().playlistManager().exportToFile();
                return true;
            case R.id.menu_playlist_import:
                ContextSingletons.getInstance().playlistManager().importFromFile();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void showPlaylists() {
        // Page 0 holds the playlists and page 1 the songs; both switches scroll smoothly.
        viewPager.setCurrentItem(0, true);
    }

    public void showSongs() {
        viewPager.setCurrentItem(1, true);
    }
}
