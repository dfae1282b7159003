/*
 * Shows the playlists as an expandable list in which each group is a playlist and its children are
 * the songs, plus one trailing "new playlist" group and one trailing "add song" child per
 * playlist. The fragment registers with the shared playlist manager when created, and the
 * manager's change callbacks swap the adapter's copy of the playlist list or just redraw it.
 * Dialogs create, rename and delete playlists. A song-picker dialog fragment calls back onSelect
 * to append a song, or onManage to switch the parent fragment to song management. A static flag
 * set in onSaveInstanceState and cleared in onStart reopens that picker after the activity is
 * recreated.
 */
package mnlk.bandtronome.playlist.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.playlist.Playlist;
import mnlk.bandtronome.playlist.PlaylistManager;
import mnlk.bandtronome.playlist.Song;
import mnlk.bandtronome.util.Utils;

public class PlaylistManagerListsFragment extends Fragment implements ChooseSongDialogFragment.SongsDialogListener, PlaylistManager.PlaylistManagerChangeListener {
    private static final String TAG = PlaylistManagerListsFragment.class.getCanonicalName();
    /**
     * Static, so one flag serves every instance. It is set when state is saved and cleared in
     * onStart once the dialogs have been restored.
     */
    private static boolean isRecreating = false;

    /**
     * Assigned only in newInstance and used only by onManage to switch the parent's view.
     */
    PlaylistManagerFragment managerFragment;

    @Nullable
    ExpandableListView expandableListView;
    @Nullable
    ExpandableListAdapter expandableListAdapter;


    /**
     * Registers the new instance with the manager before the view exists, which is why the change
     * callbacks must tolerate a null adapter. setRetainInstance(true) keeps this object, and so
     * its adapter, across configuration changes.
     */
    public static PlaylistManagerListsFragment newInstance(PlaylistManagerFragment managerFragment) {
        Log.d(TAG, "newInstance");
        final PlaylistManagerListsFragment instance = new PlaylistManagerListsFragment();
        ContextSingletons.getInstance().playlistManager().registerListener(instance);
        instance.managerFragment = managerFragment;
        instance.setRetainInstance(true);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_playlist_lists, container, false);
        expandableListView = v.findViewById(R.id.playlist_list_playlists);

        // The adapter is built only once per instance. It holds its own copy of the playlist list,
        // which onPlaylistsChanged replaces, and takes the current activity on each new view.
        if (expandableListAdapter == null) {
            expandableListAdapter = new ExpandableListAdapter(ContextSingletons.getInstance().activity(), new ArrayList<>(ContextSingletons.getInstance().playlistManager().playlists));
        }
        expandableListAdapter.context = ContextSingletons.getInstance().activity();
        expandableListView.setAdapter(expandableListAdapter);

        // the last child of each playlist is the "add song" row
        expandableListView.setOnChildClickListener((parent, childView, groupPosition, childPosition, id) -> {
            // A playlist with 3 songs has 4 children, so only index 3 opens the song picker.
            // Returning false leaves the default click handling in place.
            if (childPosition == expandableListAdapter.getChildrenCount(groupPosition) - 1) {
                // groupPosition indexes the manager's list, not the adapter's copy, so both lists
                // are assumed to be in the same order.
                showSongsDialog(ContextSingletons.getInstance().playlistManager().playlists.get(groupPosition));
            }
            return false;
        });

        // the last group is the "new playlist" row
        expandableListView.setOnGroupClickListener((parent, groupView, groupPosition, id) -> {
            // With 2 playlists getGroupCount() is 3, so group 2 opens the dialog; that group has
            // no children, so the default expand does nothing visible.
            if (groupPosition == expandableListAdapter.getGroupCount() - 1) {
                showNewPlaylistDialog();
            }
            return false;
        });
        return v;
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // The flag is only true if onSaveInstanceState ran first, i.e. this start follows a
        // recreation.
        if (isRecreating) {
            restoreDialogs();
            isRecreating = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        isRecreating = true;
        super.onSaveInstanceState(outState);
    }

    private void showNewPlaylistDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ContextSingletons.getInstance().activity());
        builder.setTitle(ContextSingletons.getInstance().getString(R.string.playlist_new_playlist));
        final EditText editText = new EditText(ContextSingletons.getInstance().activity());
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setHint(ContextSingletons.getInstance().getString(R.string.playlist_enter_name));
        builder.setView(editText);
        // The positive button gets no builder listener; its real listener is attached in the show
        // listener, because a builder listener would dismiss the dialog even when the name is
        // empty.
        builder.setPositiveButton(ContextSingletons.getInstance().getString(R.string.misc_ok), null);
        builder.setNegativeButton(ContextSingletons.getInstance().getString(R.string.misc_cancel),
                (dialog, which) -> dialog.cancel());
        final AlertDialog alertDialog = builder.create();

        alertDialog.setOnShowListener(dialogInterface -> {
            final Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(view -> {
                String newPlaylistName = editText.getText().toString();
                // Only the exact empty string is rejected, so a name made only of spaces is
                // accepted. On rejection the dialog stays open and the hint text is toasted.
                if ("".equals(newPlaylistName)) {
                    Toast.makeText(ContextSingletons.getInstance(), ContextSingletons.getInstance().getString(R.string.playlist_enter_name), Toast.LENGTH_SHORT).show();
                } else {
                    // The new playlist reaches the adapter only through the manager's
                    // onPlaylistsChanged callback, since the adapter holds its own copy.
                    ContextSingletons.getInstance().playlistManager().createPlaylist(newPlaylistName);
                    expandableListAdapter.notifyDataSetChanged();
                    alertDialog.dismiss();
                }
            });
        });

        // getWindow() can return null. Adjust-resize lets the dialog shrink instead of being
        // covered by the soft keyboard.
        final Window alertWindow = alertDialog.getWindow();
        if (alertWindow != null) {
            alertWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        ContextSingletons.getInstance().activity().showDialog(alertDialog);
    }

    /**
     * Renames in place: the adapter's copy holds the same Playlist objects as the manager, so
     * changing name and redrawing is enough.
     */
    private void showRenamePlaylistDialog(Playlist playlist) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ContextSingletons.getInstance().activity());
        builder.setTitle(ContextSingletons.getInstance().getString(R.string.playlist_enter_name));
        final EditText editText = new EditText(ContextSingletons.getInstance().activity());
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setHint(ContextSingletons.getInstance().getString(R.string.playlist_enter_name));
        editText.setText(playlist.name);
        builder.setView(editText);
        builder.setPositiveButton(ContextSingletons.getInstance().getString(R.string.misc_ok), null);
        builder.setNegativeButton(ContextSingletons.getInstance().getString(R.string.misc_cancel),
                (dialog, which) -> dialog.cancel());
        final AlertDialog alertDialog = builder.create();

        alertDialog.setOnShowListener(dialogInterface -> {
            final Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(view -> {
                String newPlaylistName = editText.getText().toString();
                if ("".equals(newPlaylistName)) {
                    Toast.makeText(ContextSingletons.getInstance(), ContextSingletons.getInstance().getString(R.string.playlist_enter_name), Toast.LENGTH_SHORT).show();
                } else {
                    playlist.name = newPlaylistName;
                    expandableListAdapter.notifyDataSetChanged();
                    alertDialog.dismiss();
                }
            });
        });

        final Window alertWindow = alertDialog.getWindow();
        if (alertWindow != null) {
            alertWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        ContextSingletons.getInstance().activity().showDialog(alertDialog);
    }

    /**
     * Any picker already registered under the class-name tag is removed in the same transaction
     * that show() commits, so a new picker replaces it instead of stacking on it.
     */
    private void showSongsDialog(Playlist playlist) {
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(ChooseSongDialogFragment.class.getCanonicalName());
        if (prev != null) {
            ft.remove(prev);
        }
        final ChooseSongDialogFragment dialogFragment = ChooseSongDialogFragment.newInstance(this, playlist, ContextSingletons.getInstance().playlistManager().songs);
        dialogFragment.show(ft, ChooseSongDialogFragment.class.getCanonicalName());
    }

    @Override
    public void onSelect(Playlist playlist, int whichSong) {
        // whichSong is an index into the manager's song list. The same Song can be appended more
        // than once, since nothing checks for duplicates.
        playlist.songs.add(ContextSingletons.getInstance().playlistManager().songs.get(whichSong));
        expandableListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onManage() {
        managerFragment.showSongs();
    }

    @Override
    public void onPlaylistsChanged(List<Playlist> newPlaylists) {
        // Without a view yet there is nothing to update; onCreateView reads the manager's list.
        if (expandableListAdapter == null) return;
        // A fresh copy is taken so later changes to the manager's list do not reach the adapter
        // until the next callback.
        expandableListAdapter.listData = new ArrayList<>(newPlaylists);
        expandableListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSongsChanged(List<Song> newSongs) {
        // Only redraws; the adapter's playlist list is left as it is.
        if (expandableListAdapter == null) return;
        expandableListAdapter.notifyDataSetChanged();
    }

    private void restoreDialogs() {
        Log.d(TAG, "restoreDialogs");
        // A picker still held by the fragment manager after recreation is replaced by a new one
        // for the same playlist, built with this fragment as its listener.
        ChooseSongDialogFragment songDialogFragment = (ChooseSongDialogFragment) getFragmentManager().findFragmentByTag(ChooseSongDialogFragment.class.getCanonicalName());
        if (songDialogFragment != null) {
            showSongsDialog(songDialogFragment.playlist);
        }
    }

    /**
     * Group positions run from 0 to listData.size(), the last being the "new playlist" row; child
     * positions run from 0 to songs.size(), the last being the "add song" row.
     */
    public class ExpandableListAdapter extends BaseExpandableListAdapter {

        private Context context;
        private List<Playlist> listData;

        ExpandableListAdapter(Context context, List<Playlist> listData) {
            this.context = context;
            this.listData = listData;
        }

        @Override
        public Song getChild(int groupPosition, final int childPosition) {
            // Returns null for the "add song" row. getChildView never asks for it, because for
            // that row isLastChild is true.
            if (childPosition == this.getChildrenCount(groupPosition) - 1) return null;
            return listData.get(groupPosition).songs.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, which is why hasStableIds returns false.
            return childPosition;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, ViewGroup parent) {

            // The int addition runs first: childPosition 0 with a song named "Intro" gives "1.
            // Intro".
            final String childText = isLastChild ? "" : childPosition + 1 + ". " + getChild(groupPosition, childPosition).name;

            // Rows are recycled, so every indicator's visibility and click listener below is set
            // again on each call instead of being left from the previous row.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.playlist_list_item_song, null);
            }

            final TextView txtListChild = convertView
                    .findViewById(R.id.list_item_text);

            final ImageView moveUpIndicator = convertView.findViewById(R.id.indicator_up);
            final ImageView moveDownIndicator = convertView.findViewById(R.id.indicator_down);
            final ImageView removeIndicator = convertView.findViewById(R.id.indicator_remove);
            final ImageView addIndicator = convertView.findViewById(R.id.indicator_add);

            Utils.tintImageViews(moveUpIndicator, moveDownIndicator);
            // All indicators are made visible first and then hidden case by case. With 3 songs,
            // child 0 hides "up", child 2 hides "down", and child 3 (the add row) shows only
            // "add". With 1 song, child 0 hides both arrows.
            moveUpIndicator.setVisibility(View.VISIBLE);
            moveDownIndicator.setVisibility(View.VISIBLE);
            removeIndicator.setVisibility(View.VISIBLE);
            addIndicator.setVisibility(View.VISIBLE);
            if (isLastChild) {
                moveUpIndicator.setVisibility(View.INVISIBLE);
                moveDownIndicator.setVisibility(View.INVISIBLE);
                removeIndicator.setVisibility(View.INVISIBLE);
            } else {
                addIndicator.setVisibility(View.INVISIBLE);
            }
            if (childPosition == 0) {
                moveUpIndicator.setVisibility(View.INVISIBLE);
            }
            if (childPosition == this.getChildrenCount(groupPosition) - 2) {
                moveDownIndicator.setVisibility(View.INVISIBLE);
            }

            // The listeners capture the positions at bind time; notifyDataSetChanged rebinds every
            // row, so those positions are refreshed after each move or removal.
            moveUpIndicator.setOnClickListener(view -> {
                listData.get(groupPosition).moveUp(childPosition);
                this.notifyDataSetChanged();
            });

            moveDownIndicator.setOnClickListener(view -> {
                listData.get(groupPosition).moveDown(childPosition);
                this.notifyDataSetChanged();
            });

            removeIndicator.setOnClickListener(view -> {
                // remove(int) removes by index, not by object.
                listData.get(groupPosition).songs.remove(childPosition);
                this.notifyDataSetChanged();
            });

            txtListChild.setText(childText);
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The "new playlist" group has no children; without this check listData.get would go
            // out of range.
            if (groupPosition == listData.size()) return 0;
            // For example, a playlist with 3 songs reports 4 children.
            return listData.get(groupPosition).songs.size() + 1; //plus one for adding
        }

        @Override
        public Playlist getGroup(int groupPosition) {
            return listData.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            // The extra group is the "new playlist" row.
            return listData.size() + 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {

            String headerTitle;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.playlist_list_group, null);
            }

            TextView lblListHeader = convertView
                    .findViewById(R.id.lblListHeader);
            // The hint is visible only while the text is empty, which happens only for the last
            // group.
            lblListHeader.setHint(R.string.playlist_new_playlist);

            final ImageView indicator = convertView.findViewById(R.id.indicator);
            final ImageView addIndicator = convertView.findViewById(R.id.indicator_add);
            final ImageView removeIndicator = convertView.findViewById(R.id.indicator_remove);
            Utils.tintImageViews(indicator);

            if (groupPosition == listData.size()) {
                headerTitle = "";
                lblListHeader.setTypeface(null, Typeface.NORMAL);
                // setOnClickListener makes a view clickable even when given null, so
                // setClickable(false) must come after it to turn clicks off.
                lblListHeader.setOnClickListener(null);
                lblListHeader.setClickable(false);
                indicator.setVisibility(View.INVISIBLE);
                addIndicator.setVisibility(View.VISIBLE);
                removeIndicator.setVisibility(View.INVISIBLE);
            } else {
                final Playlist groupPlaylist = getGroup(groupPosition);
                headerTitle = groupPlaylist.name;
                lblListHeader.setTypeface(null, Typeface.BOLD);
                lblListHeader.setClickable(true);
                // A tap on the title label of a real playlist opens the rename dialog for the
                // Playlist captured here.
                lblListHeader.setOnClickListener(view -> {
                    showRenamePlaylistDialog(groupPlaylist);
                });
                indicator.setVisibility(View.VISIBLE);
                addIndicator.setVisibility(View.INVISIBLE);
                removeIndicator.setVisibility(View.VISIBLE);
                // The arrow points down (90 degrees) while the group is expanded and right while
                // collapsed.
                indicator.setRotation(isExpanded ? 90 : 0);
            }

            lblListHeader.setText(headerTitle);

            // Set for every group, but the icon is invisible on the "new playlist" row, and
            // invisible views receive no clicks. The confirmation title formats the header text
            // into the string resource.
            removeIndicator.setOnClickListener(view -> {
                ContextSingletons.getInstance().activity().showDialog((new AlertDialog.Builder(context))
                        .setTitle(context.getString(R.string.playlist_delete_playlist, headerTitle))
                        .setPositiveButton(R.string.misc_delete, (dialog, which) -> {
                            // Removal is by position in the manager's list; the adapter's copy
                            // changes only when the manager calls onPlaylistsChanged.
                            ContextSingletons.getInstance().playlistManager().removePlaylist(groupPosition);
                            dialog.dismiss();
                            this.notifyDataSetChanged();
                        })
                        .setNegativeButton(R.string.misc_cancel, (dialog, which) -> {
                            dialog.cancel();
                        })
                        .create());

            });

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, and moving or removing a song shifts them.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Real playlist groups stay selectable so the child click listener fires for their
            // "add song" row.
            return groupPosition != listData.size();
        }

    }
}
