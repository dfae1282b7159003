/*
 * Supplies the two tabs of the playlist manager screen to a view pager: position 0 shows playlists
 * and position 1 shows songs, with titles taken from string resources. The constructor first looks
 * among the playlist manager's change listeners for existing list and song fragments and reuses
 * them, creating new ones through newInstance only when none is found. getItem then returns those
 * same two instances on every call.
 */
package mnlk.bandtronome.util;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.playlist.PlaylistManager;
import mnlk.bandtronome.playlist.ui.PlaylistManagerFragment;
import mnlk.bandtronome.playlist.ui.PlaylistManagerListsFragment;
import mnlk.bandtronome.playlist.ui.PlaylistManagerSongsFragment;

public class PlaylistManagerPagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = PlaylistManagerPagerAdapter.class.getName();
    /**
     * Passed to newInstance for whichever tab fragment has to be created.
     */
    private final PlaylistManagerFragment managerFragment;
    private final PlaylistManagerListsFragment playlistManagerListsFragment;
    private final PlaylistManagerSongsFragment playlistManagerSongsFragment;

    public PlaylistManagerPagerAdapter(FragmentManager fragmentManager, @NonNull PlaylistManagerFragment managerFragment) {
        super(fragmentManager);

        this.managerFragment = managerFragment;

        // Reuse tab fragments that are still registered as listeners
        PlaylistManagerListsFragment tempLists = null;
        PlaylistManagerSongsFragment tempSongs = null;
        // If several listeners of one type are registered, the loop keeps the last one it meets.
        for (PlaylistManager.PlaylistManagerChangeListener l : ContextSingletons.getInstance().playlistManager().listeners) {
            if (l instanceof PlaylistManagerListsFragment) {
                tempLists = (PlaylistManagerListsFragment) l;
            } else if (l instanceof PlaylistManagerSongsFragment) {
                tempSongs = (PlaylistManagerSongsFragment) l;
            }
        }

        playlistManagerListsFragment = (tempLists == null) ? PlaylistManagerListsFragment.newInstance(managerFragment) : tempLists;
        playlistManagerSongsFragment = (tempSongs == null) ? PlaylistManagerSongsFragment.newInstance(managerFragment) : tempSongs;
    }

    @Override
    public Fragment getItem(int position) {
        Log.d(TAG, "getItem " + position);
        switch (position) {
            case 0: return playlistManagerListsFragment;
            case 1: return playlistManagerSongsFragment;
            // Positions other than 0 and 1 throw, so getCount must stay in step with both switch
            // statements.
            default: throw new IllegalStateException("Tab fragment not found");
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0: return ContextSingletons.getInstance().getString(R.string.playlist_title_playlists);
            case 1: return ContextSingletons.getInstance().getString(R.string.playlist_title_songs);
            default: throw new IllegalStateException("Tab fragment title not found");
        }
    }
}
