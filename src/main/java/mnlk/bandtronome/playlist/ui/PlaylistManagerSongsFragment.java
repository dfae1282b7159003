/*
 * Shows the playlist manager's songs as an expandable list and lets the user edit them in place.
 * Each song is a group whose children are its repeated song parts, followed by one "add part"
 * child; one extra "add song" group ends the list. The adapter works on a copy of the song list,
 * which onSongsChanged replaces, while most edits change Song objects directly and then refresh
 * the adapter. Part choosing, part editing and repetition counts use dialog fragments tagged by
 * class name. onSaveInstanceState and onStart together re-show those dialogs after the fragment is
 * recreated.
 */
package mnlk.bandtronome.playlist.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.playlist.Playlist;
import mnlk.bandtronome.playlist.PlaylistManager;
import mnlk.bandtronome.playlist.Repeatable;
import mnlk.bandtronome.playlist.Song;
import mnlk.bandtronome.playlist.SongPart;
import mnlk.bandtronome.ui.ChooseNumberDialogFragment;
import mnlk.bandtronome.util.Callback;
import mnlk.bandtronome.util.Utils;

public class PlaylistManagerSongsFragment extends Fragment implements ChooseSongPartDialogFragment.SongPartsDialogListener, EditSongPartDialogFragment.EditSongPartListener, PlaylistManager.PlaylistManagerChangeListener {
	private static final String TAG=PlaylistManagerSongsFragment.class.getName();
	ExpandableListView expandableListView;
	PlaylistManagerFragment managerFragment;
	/**
	 * Created on the first onCreateView and kept across later views, since the instance is
	 * retained; onSongsChanged ignores updates while it is still null.
	 */
	ExpandableListAdapter expandableListAdapter;
	/**
	 * Static, so it is shared by every instance of this fragment: onSaveInstanceState sets it and
	 * the next onStart clears it after restoring dialogs.
	 */
	private static boolean isRecreating=false;

	public static PlaylistManagerSongsFragment newInstance(PlaylistManagerFragment managerFragment) {
		Log.d(TAG, "newInstance");
		PlaylistManagerSongsFragment f=new PlaylistManagerSongsFragment();
		// Registration happens here, once per instance, so the fragment hears onSongsChanged even
		// while it has no view.
		ContextSingletons.getInstance().playlistManager().registerListener(f);
		f.managerFragment=managerFragment;
		// Keeping the same instance across configuration changes is what lets the adapter and the
		// listener registration survive recreation.
		f.setRetainInstance(true);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.fragment_playlist_songs, container, false);
		expandableListView=view.findViewById(R.id.playlist_list_songs);

		// The adapter keeps its own copy of the song list. onSongsChanged replaces that copy
		// instead of changing it. Each new view gives it the current activity.
		if(expandableListAdapter==null)expandableListAdapter=new ExpandableListAdapter(ContextSingletons.getInstance().activity(), new ArrayList<>(ContextSingletons.getInstance().playlistManager().songs));
		// After recreation the activity may be a new object, so the kept adapter gets the current
		// one before it inflates any rows.
		expandableListAdapter.context=ContextSingletons.getInstance().activity();
		expandableListView.setAdapter(expandableListAdapter);
		expandableListView.setOnChildClickListener((listView, v, groupPosition, childPosition, id)->{
			// The song is looked up by position in the manager's list, not in the adapter's copy.
			Song song=ContextSingletons.getInstance().playlistManager().songs.get(groupPosition);
			// Only the trailing child reacts: a song with 2 parts has 3 children, and child 2 is
			// the add row.
			if(childPosition==expandableListAdapter.getChildrenCount(groupPosition)-1) //Add new songpart
				if(song.songParts.isEmpty()){
					Repeatable<SongPart> r=song.addPart(getString(R.string.playlist_title_songpart));
					showEditSongPartDialog(r.playable);
				}else{
					showSongPartsDialog(song);
				}
			// Returning false leaves the default click handling of the list in place.
			return false;
		});
		expandableListView.setOnGroupClickListener((listView, v, groupPosition, id)->{
			// The last group index equals the song count, so with 3 songs, group 3 opens the
			// new-song dialog.
			if(groupPosition==expandableListAdapter.getGroupCount()-1)showNewSongDialog();
			return false;
		});
		return view;
	}

	@Override
	public void onStart(){
		super.onStart();
		Log.d(TAG, "onStart");
		// Dialogs are restored only after a save-state cycle, not on every start.
		if(isRecreating) {
			restoreDialogs();
			isRecreating=false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		Log.d(TAG, "onSaveInstanceState");
		isRecreating=true;
		super.onSaveInstanceState(outState);
	}

	/**
	 * Any earlier chooser is removed in the same transaction, so at most one is shown. The
	 * SongPart list keeps the order of song.songParts, and onSelect relies on that order to map
	 * the chosen position back.
	 */
	private void showSongPartsDialog(Song song) {
		FragmentTransaction ft=getFragmentManager().beginTransaction();
		Fragment prev=getFragmentManager().findFragmentByTag(ChooseSongPartDialogFragment.class.getCanonicalName());
		if(prev!=null)ft.remove(prev);
		ArrayList<SongPart> songParts=new ArrayList<>();
		for(Repeatable<SongPart>r : song.songParts) songParts.add(r.playable);
		DialogFragment sp=ChooseSongPartDialogFragment.newInstance(this, song, songParts);
		sp.show(ft, ChooseSongPartDialogFragment.class.getCanonicalName());
	}

	/**
	 * Uses the same remove-then-show pattern as the chooser, keyed by the editor's class name.
	 */
	private void showEditSongPartDialog(SongPart songPart) {
		FragmentTransaction ft=getFragmentManager().beginTransaction();
		Fragment prev=getFragmentManager().findFragmentByTag(EditSongPartDialogFragment.class.getCanonicalName());
		if(prev!=null)ft.remove(prev);
		DialogFragment esp=EditSongPartDialogFragment.newInstance(songPart, this);
		esp.show(ft, EditSongPartDialogFragment.class.getCanonicalName());
	}

	private class ExpandableListAdapter extends BaseExpandableListAdapter {
		private Context context;
		/**
		 * A copy that onSongsChanged replaces wholesale; positions in it are assumed to match the
		 * manager's list.
		 */
		private List<Song> listData;

		ExpandableListAdapter(Context context, List<Song> listData) {
			this.context=context;
			this.listData=listData;
		}

		@Override
		public int getGroupCount() {
			// The extra group is the "add song" row, so an empty list still has one group.
			return listData.size()+1;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// The "add song" group has no children.
			if(groupPosition==listData.size())return 0;
			return listData.get(groupPosition).songParts.size()+1;
		}

		@Override
		public Song getGroup(int groupPosition) {
			return listData.get(groupPosition);
		}

		@Override
		public Repeatable<SongPart> getChild(int groupPosition, int childPosition) {
			// The trailing child is the add row and has no Repeatable, so callers must check for
			// null or for isLastChild.
			if(childPosition==getChildrenCount(groupPosition)-1)return null;
			return listData.get(groupPosition).songParts.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions, and they change when songs are removed or parts move;
			// hasStableIds returns false to match.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// Rows are recycled across positions, so every visibility, text, listener and
			// clickable flag below is set on each call.
			if(convertView==null){
				LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView=inflater.inflate(R.layout.playlist_list_item_songpart, null);
			}
			TextView tv_times=convertView.findViewById(R.id.list_item_times);
			TextView tv_songpart_name=convertView.findViewById(R.id.list_item_songpart_name);
			String childName="";
			if(isLastChild) {
				tv_times.setVisibility(View.INVISIBLE);
				tv_songpart_name.setOnClickListener(null);
				tv_songpart_name.setClickable(false);
			} else {
				final Repeatable<SongPart> repeatable=getChild(groupPosition, childPosition);
				childName=repeatable.playable.name;
				tv_times.setVisibility(View.VISIBLE);
				// For example, times 3 is shown as "3 x".
				tv_times.setText(repeatable.times+" x");
				tv_songpart_name.setClickable(true);
				// Tapping the count opens a picker from 1 to 999; the callback writes the new
				// count and rebinds the rows.
				tv_times.setOnClickListener(view->showTimesDialog(repeatable, (i)->{
					repeatable.times=i;
					notifyDataSetChanged();
				}));
				tv_songpart_name.setOnClickListener(view->showEditSongPartDialog(repeatable.playable));
				// This check runs every time the row is bound, so the toast can appear again on
				// each scroll or refresh.
				if(repeatable.getSize()>10000){
					Toast.makeText(context, String.format(getString(R.string.playlist_size_warning), childName), Toast.LENGTH_LONG).show();
				}
			}
			ImageView iv_up=convertView.findViewById(R.id.indicator_up);
			ImageView iv_down=convertView.findViewById(R.id.indicator_down);
			ImageView iv_remove=convertView.findViewById(R.id.indicator_remove);
			ImageView iv_add=convertView.findViewById(R.id.indicator_add);
			Utils.tintImageViews(iv_up, iv_down);
			// Everything is made visible first because a recycled view may carry the hidden state
			// of another row.
			iv_up.setVisibility(View.VISIBLE);
			iv_down.setVisibility(View.VISIBLE);
			iv_remove.setVisibility(View.VISIBLE);
			iv_add.setVisibility(View.VISIBLE);
			if(isLastChild) {
				iv_up.setVisibility(View.INVISIBLE);
				iv_down.setVisibility(View.INVISIBLE);
				iv_remove.setVisibility(View.INVISIBLE);
			}else {
				iv_add.setVisibility(View.INVISIBLE);
			}
			// The first part cannot move up. Index count-2 is the last real part, so with 3 parts
			// (count 4) index 2 hides the down arrow, and a single part hides both arrows.
			if(childPosition==0)iv_up.setVisibility(View.INVISIBLE);
			if(childPosition==getChildrenCount(groupPosition)-2)iv_down.setVisibility(View.INVISIBLE);
			// The lambdas capture positions at bind time; notifyDataSetChanged rebinds the rows so
			// the captured positions stay current after a move.
			iv_up.setOnClickListener(view->{
				listData.get(groupPosition).moveUp(childPosition);
				notifyDataSetChanged();
			});
			iv_down.setOnClickListener(view->{
				listData.get(groupPosition).moveDown(childPosition);
				notifyDataSetChanged();
			});
			iv_remove.setOnClickListener(view->{
				// When removeSongPart returns false, a toast is shown and nothing is removed, but
				// the list is refreshed either way.
				if(!listData.get(groupPosition).removeSongPart(childPosition))
					Toast.makeText(ContextSingletons.getInstance(), ContextSingletons.getInstance().getString(R.string.playlist_song_not_empty), Toast.LENGTH_SHORT).show();
				notifyDataSetChanged();
			});
			tv_songpart_name.setText(childName);
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children of the "add song" group are not selectable; that group has no children
			// anyway.
			return groupPosition!=listData.size();
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if(convertView==null){
				LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView=inflater.inflate(R.layout.playlist_list_group, null);
			}

			TextView lblListHeader=convertView.findViewById(R.id.lblListHeader);
			// The hint is visible only when the text is empty, which here means the "add song"
			// row.
			lblListHeader.setHint(R.string.playlist_new_song);
			ImageView iv_indicator=convertView.findViewById(R.id.indicator);
			ImageView iv_add=convertView.findViewById(R.id.indicator_add);
			ImageView iv_remove=convertView.findViewById(R.id.indicator_remove);
			Utils.tintImageViews(iv_indicator);
			String songName="";
			// The add row gets plain text, no rename click and an add icon, and its remove icon is
			// GONE rather than invisible.
			if(groupPosition==listData.size()) { //Add new
				lblListHeader.setTypeface(null, android.graphics.Typeface.NORMAL);
				lblListHeader.setOnClickListener(null);
				lblListHeader.setClickable(false);
				iv_indicator.setVisibility(View.INVISIBLE);
				iv_add.setVisibility(View.VISIBLE);
				iv_remove.setVisibility(View.GONE);
			}else {
				Song group=getGroup(groupPosition);
				songName=group.name;
				lblListHeader.setTypeface(null, android.graphics.Typeface.BOLD);
				lblListHeader.setClickable(true);
				lblListHeader.setOnClickListener(view->showRenameSongDialog(group));
				iv_indicator.setVisibility(View.VISIBLE);
				iv_add.setVisibility(View.GONE);
				iv_remove.setVisibility(View.VISIBLE);
				// The arrow rotates 90 degrees when the group is expanded.
				iv_indicator.setRotation(isExpanded ? 90 : 0);
			}
			lblListHeader.setText(songName);
			String finalSongName=songName; // effectively final copy for the lambda
			// The remove listener is attached to every group, including the add row, where the
			// icon is GONE and so cannot be tapped.
			iv_remove.setOnClickListener(view->
				ContextSingletons.getInstance().activity().showDialog(new AlertDialog.Builder(context)
					.setTitle(context.getString(R.string.playlist_delete_song, finalSongName))
					.setPositiveButton(R.string.misc_delete, (di, which)->{
						// Removal goes through the manager by position, then the rows are
						// refreshed from the adapter's current copy.
						ContextSingletons.getInstance().playlistManager().removeSong(groupPosition);
						di.dismiss();
						notifyDataSetChanged();
					}).setNegativeButton(R.string.misc_cancel, (dialog, which)->dialog.cancel())
					.create()
			));
			return convertView;
		}
	}

	private void showNewSongDialog() {
		AlertDialog.Builder alert=new AlertDialog.Builder(ContextSingletons.getInstance().activity());
		alert.setTitle(ContextSingletons.getInstance().getString(R.string.playlist_new_song));
		final EditText input=new EditText(ContextSingletons.getInstance().activity());
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setHint(ContextSingletons.getInstance().getString(R.string.playlist_enter_songname));
		alert.setView(input);
		// The null listener here is replaced in onShow, so an empty name keeps the dialog open
		// instead of letting AlertDialog dismiss it.
		alert.setPositiveButton(ContextSingletons.getInstance().getString(R.string.misc_ok), null);
		alert.setNegativeButton(ContextSingletons.getInstance().getString(R.string.misc_cancel), (dialog, which)->dialog.cancel());
		AlertDialog dialog=alert.create();
		dialog.setOnShowListener((d)->
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener((view)->{
				String value=input.getText().toString();
				// Only an exactly empty string is rejected; a name made only of spaces is
				// accepted.
				if("".equals(value)) {
					Toast.makeText(ContextSingletons.getInstance(), getString(R.string.playlist_enter_songname), Toast.LENGTH_SHORT).show();
				}else {
					// The new song is created with one default-named part, and the adapter is not
					// refreshed here; onSongsChanged replaces its copy.
					ContextSingletons.getInstance().playlistManager().addSong(value, getString(R.string.playlist_title_songpart));
					dialog.dismiss();
				}
			})
		);
		Window w=dialog.getWindow();
		// getWindow can return null; the resize mode keeps the input visible above the soft
		// keyboard.
		if(w!=null)w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		ContextSingletons.getInstance().activity().showDialog(dialog);
	}

	@Override
	public void onSelect(Song song, int position) {
		// The position indexes song.songParts directly, matching the list built in
		// showSongPartsDialog; the chosen part's SongPart is appended again through addPart.
		song.addPart(song.songParts.get(position).playable);
		expandableListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onNew(Song song) {
		// Creates a default-named part and opens it in the editor right away.
		Repeatable<SongPart> r=song.addPart(getString(R.string.playlist_title_songpart));
		showEditSongPartDialog(r.playable);
		expandableListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDismiss() {
		// The edit dialog changes the SongPart in place, so a refresh is enough to show the
		// result.
		expandableListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSongsChanged(List<Song> songs) {
		// This replaces the adapter's copy. onCreateView reads the manager's list directly, so
		// both must stay in the same order. Without a view yet there is nothing to update.
		if(expandableListAdapter==null)return;
		expandableListAdapter.listData=new ArrayList<>(songs);
		expandableListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPlaylistsChanged(List<Playlist> playlist) { }

	/**
	 * Uses the same remove-then-show pattern; min, max and chosen are passed straight to the
	 * picker so restoreDialogs can rebuild it from those fields.
	 */
	private void showNumberPickerDialog(Callback<Integer> callback, int min, int max, int chosen) {
		FragmentTransaction ft=getFragmentManager().beginTransaction();
		Fragment prev=getFragmentManager().findFragmentByTag(ChooseNumberDialogFragment.class.getCanonicalName());
		if(prev!=null)ft.remove(prev);
		DialogFragment cn=ChooseNumberDialogFragment.newInstance(callback, min, max, chosen);
		cn.show(ft, ChooseNumberDialogFragment.class.getCanonicalName());
	}

	private void showTimesDialog(Repeatable<SongPart> repeatable, Callback<Integer> callback) {
		// The range is 1 to 999, starting at the part's current count.
		showNumberPickerDialog(callback, 1, 999, repeatable.times);
	}

	/**
	 * Follows the same rules as the new-song dialog but is prefilled with the current name, and it
	 * writes song.name directly instead of going through the manager.
	 */
	private void showRenameSongDialog(Song song) {
		AlertDialog.Builder alert=new AlertDialog.Builder(ContextSingletons.getInstance().activity());
		alert.setTitle(ContextSingletons.getInstance().getString(R.string.playlist_enter_songname));
		final EditText input=new EditText(ContextSingletons.getInstance().activity());
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setHint(ContextSingletons.getInstance().getString(R.string.playlist_enter_songname));
		input.setText(song.name);
		alert.setView(input);
		alert.setPositiveButton(ContextSingletons.getInstance().getString(R.string.misc_ok), null);
		alert.setNegativeButton(ContextSingletons.getInstance().getString(R.string.misc_cancel),(dialog, which)-> dialog.cancel());
		AlertDialog dialog=alert.create();
		dialog.setOnShowListener((d)->
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener((view)->{
				String value=input.getText().toString();
				if("".equals(value)) {
					Toast.makeText(ContextSingletons.getInstance(), ContextSingletons.getInstance().getString(R.string.playlist_enter_name), Toast.LENGTH_SHORT).show();
				}else {
					song.name=value;
					expandableListAdapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			})
		);
		Window w=dialog.getWindow();
		if(w!=null)w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		ContextSingletons.getInstance().activity().showDialog(dialog);
	}

	//The dialog-fragments are persisted by the fragment manager, so after the fragment is recreated
	//they have to be shown again explicitly
	private void restoreDialogs(){
		Log.d(TAG, "restoreDialogs");
		// Each show call below removes the tagged instance it finds before adding a new one.
		FragmentManager fm=getFragmentManager();
		ChooseNumberDialogFragment cn=(ChooseNumberDialogFragment)fm.findFragmentByTag(ChooseNumberDialogFragment.class.getCanonicalName());
		ChooseSongPartDialogFragment sps=(ChooseSongPartDialogFragment)fm.findFragmentByTag(ChooseSongPartDialogFragment.class.getCanonicalName());
		if(sps!=null)
			showSongPartsDialog(sps.song);
		EditSongPartDialogFragment esps=(EditSongPartDialogFragment)fm.findFragmentByTag(EditSongPartDialogFragment.class.getCanonicalName());
		if(esps!=null)
			showEditSongPartDialog(esps.songPart);
		// The number picker is re-shown only when neither a part chooser nor a part editor was
		// found, and it reuses the old picker's callback and values.
		if(sps==null && esps==null && cn!=null)
			showNumberPickerDialog(cn.callback, cn.min, cn.max, cn.chosen);
	}


}
