/*
 * Keeps a time-sorted list of wake-light alarms, shows it in a list, and persists it to the app's
 * shared preferences under indexed keys. Each time the view is created, the in-memory list is
 * cleared and rebuilt from the stored "wake_light_count" and the per-index fields. Adding goes
 * through a time picker, which appends an item, re-sorts, refreshes the adapter and saves.
 * Deleting goes through the list's multi-select action mode. Every change, and every pause,
 * rewrites the whole list to preferences.
 */
package com.almelia.bobdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

public class WakeLightFragment extends Fragment {

	public static final String PREFS_NAME = "com.almelia.bobdroid";

	private WakeLightAdapter wakeLightAdapter;
	/**
	 * The single list backing the adapter; sortItems keeps it in time-of-day order, and saveItems
	 * writes it out index by index, so list positions and stored indexes always match.
	 */
	private ArrayList<WakeLightItem> listItems=new ArrayList<WakeLightItem>();
	public SharedPreferences settings;
	private ListView list;
	private MainActivity main;
		
	public WakeLightFragment() {
		// Empty constructor required for fragment subclasses
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_wake_light, null);	    
	    
	    main = (MainActivity)getActivity();
	    
		ImageButton add=(ImageButton)rootView.findViewById(R.id.add_card);
		
		list=(ListView) rootView.findViewById(R.id.mood_color_list);

		
		settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
							    
		// The adapter holds a reference to listItems, so later edits to that list only show up
		// after notifyDataSetChanged.
		wakeLightAdapter=new WakeLightAdapter(getActivity(),R.layout.mood_light_cards,listItems);
		list.setAdapter(wakeLightAdapter);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		list.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position,
					long id, boolean checked) {
				// The count comes from the list's checked state, so checking three rows shows "3
				// selected".
				mode.setTitle(list.getCheckedItemCount()+" selected");				
			}
			
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				
				boolean clicked=false;
				
				// Only the delete entry is handled; any other menu item returns false and leaves
				// the action mode open.
				if(item.getItemId()==R.id.deleteColor){
					deleteSelectedItems();
					mode.finish();
					clicked=true;
				}
				return clicked;
			}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater=mode.getMenuInflater();
				inflater.inflate(R.menu.context_menu, menu);
				return true;
			}
			
			@Override
			public void onDestroyActionMode(ActionMode mode) {

			}
			
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false tells the framework the menu was not changed here.
				return false;
			}
		});
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int pos, long id) {
				// Marks the pressed row as checked; returning false reports the long press as not
				// consumed.
				list.setItemChecked(pos, true);
				return false;
			}
		});
		
		// One dialog instance is created per view and reused for every press of the add button.
		TimePickerDialog timePickerDialog=new TimePickerDialog();
		TimePickerDialog.OnTimeSetListener timeSet=new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
				
				// The id joins the chosen time with a random UUID, so two alarms at the same time
				// still get distinct ids; minutes are not zero-padded, so 7:05 starts the id with
				// "7:5". New alarms start grey, switched on, non-repeating and with all seven days
				// set.
				WakeLightItem item=new WakeLightItem("LABEL",hourOfDay+":"+minute+UUID.randomUUID().toString(),0xFF999999,hourOfDay,minute,true,false,true,true,true,true,true,true,true);
				listItems.add(item);
				sortItems();
				wakeLightAdapter.notifyDataSetChanged();
				saveItems();
			}
		};
		
		// The picker opens at 0:00 and uses a 24-hour clock only when the device's format setting
		// says so.
		timePickerDialog.initialize(timeSet, 0, 0, DateFormat.is24HourFormat(getActivity()), true);
		
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				timePickerDialog.show(getFragmentManager(), "");
				
			}
		});
		
		// Clearing first stops a second onCreateView from appending a duplicate copy of the stored
		// items to the same list.
		listItems.clear();
		
		// A missing count gives zero items. Any missing per-item key falls back to the same
		// defaults a new alarm gets, with an empty id.
		int count=settings.getInt("wake_light_count", 0);
		for (int i=0;i<count;i++){
					
			listItems.add(new WakeLightItem("LABEL",
					settings.getString("wake_light_item"+i+"_id", ""),
					settings.getInt("wake_light_item"+i+"_color", 0xFF999999),
					settings.getInt("wake_light_item"+i+"_hours", 0),
					settings.getInt("wake_light_item"+i+"_minutes", 0),
					settings.getBoolean("wake_light_item"+i+"_switch", true),
					settings.getBoolean("wake_light_item"+i+"_repeat", false),
					settings.getBoolean("wake_light_item"+i+"_monday", true),
					settings.getBoolean("wake_light_item"+i+"_tuesday", true),
					settings.getBoolean("wake_light_item"+i+"_wednesday", true),
					settings.getBoolean("wake_light_item"+i+"_thursday", true),
					settings.getBoolean("wake_light_item"+i+"_friday", true),
					settings.getBoolean("wake_light_item"+i+"_saturday", true),
					settings.getBoolean("wake_light_item"+i+"_sunday", true)));
		}	
		
		return rootView;
	}

	public void deleteSelectedItems() {

		// The list's count equals listItems' size, because the adapter is built over that list.
		int itemcount=list.getCount();
		SparseBooleanArray checkedMap=list.getCheckedItemPositions();

		//Note: for loops must start at the end of the list items!
		//	Otherwise loop count will differ and indexes will be incorrect
		for(int i=itemcount-1;i>=0;i--)
		{
			if (checkedMap.get(i))
			{
				listItems.remove(i);				
			}
		}
		
	    wakeLightAdapter.notifyDataSetChanged();
		saveItems();
	}

	public void sortItems(){
		// Compares minutes since midnight: 6:45 gives 405 and 7:30 gives 450, so 405 - 450 is
		// negative and 6:45 sorts first. Equal times compare as 0.
		Comparator sort = new Comparator<WakeLightItem>() {
			@Override
			public int compare(WakeLightItem lhs, WakeLightItem rhs) {

				// compare by time of day in minutes
				return (lhs.getHours()*60+lhs.getMinutes())-(rhs.getHours()*60+rhs.getMinutes());
			}
		};
		Collections.sort(listItems, sort);
	}
	
	public void saveItems(){
		
		SharedPreferences.Editor editor = settings.edit();

		// Only indexes below this count are ever read back. Keys left from a longer earlier list
		// stay in the file but are ignored after a delete.
		editor.putInt("wake_light_count", listItems.size());
		for (int i=0;i<listItems.size();i++){
			editor.putInt("wake_light_item"+i+"_hours",listItems.get(i).getHours());
			editor.putInt("wake_light_item"+i+"_minutes",listItems.get(i).getMinutes());
			editor.putInt("wake_light_item"+i+"_color",listItems.get(i).getColor());
			editor.putString("wake_light_item"+i+"_id",listItems.get(i).getID());
			editor.putBoolean("wake_light_item"+i+"_switch",listItems.get(i).getSwitch());
			editor.putBoolean("wake_light_item"+i+"_repeat",listItems.get(i).getRepeat());
			editor.putBoolean("wake_light_item"+i+"_monday",listItems.get(i).getMonday());
			editor.putBoolean("wake_light_item"+i+"_tuesday",listItems.get(i).getTuesday());
			editor.putBoolean("wake_light_item"+i+"_wednesday",listItems.get(i).getWednesday());
			editor.putBoolean("wake_light_item"+i+"_thursday",listItems.get(i).getThursday());
			editor.putBoolean("wake_light_item"+i+"_friday",listItems.get(i).getFriday());
			editor.putBoolean("wake_light_item"+i+"_saturday",listItems.get(i).getSaturday());
			editor.putBoolean("wake_light_item"+i+"_sunday",listItems.get(i).getSunday());
		}

		// commit writes synchronously before returning, so the stored list matches listItems once
		// this call ends.
		editor.commit();
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Saving on pause keeps the stored list current even when no add or delete triggered a
		// save.
		saveItems();
	}
}
