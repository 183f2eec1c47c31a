/*
 * Shows a list of mood color presets. The user adds presets through a dialog, deletes checked ones
 * through a contextual action bar, and applies one by tapping it. A tap sends three colors to
 * MainActivity and switches it to mode 3. A preset named "random" (any case) gets three fresh
 * random colors on every tap, and these are written back into the item. The preset list and the
 * delay seek bar are saved in shared preferences under indexed keys by saveItems, and read back
 * near the end of onCreateView. The host activity is cast to MainActivity, so it must be one.
 */
package com.almelia.bobdroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Random;

public class MoodFragment extends Fragment implements MainActivity.FragmentVisibleInterface {
	
	private FrameLayout frameView;
	private ListView list;
	private EditText preset_name;
	private RadioButton rainbow;
	private RadioButton random;
	private MoodColorAdapter moodColorAdapter;
	private AlertDialog addPresetDialog;
	private LayoutInflater dialog_inflater;
	/**
	 * Backing list of the adapter; each edit below is followed by notifyDataSetChanged and
	 * saveItems so the rows and the stored copy stay in step.
	 */
	private ArrayList<MoodColorItem> listItems = new ArrayList<MoodColorItem>();
	public static final String PREFS_NAME = "com.almelia.bobdroid";
	public SharedPreferences settings;
	private MainActivity main;
	public SeekBar delay;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_mood, null);
		
		main = (MainActivity) getActivity();
		
		ImageButton add = (ImageButton) root.findViewById(R.id.add_card);
		
		list = (ListView) root.findViewById(R.id.mood_color_list);
		
		settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		delay = (SeekBar) root.findViewById(R.id.mood_delay);
		
		//CREATE ADAPTER FOR COLOR LIST
		moodColorAdapter = new MoodColorAdapter(getActivity(), R.layout.mood_light_cards, listItems);
		list.setAdapter(moodColorAdapter);
		// In this mode a long press starts an action mode in which taps toggle row checks; the
		// listener below builds and handles that mode.
		list.setChoiceMode(list.CHOICE_MODE_MULTIPLE_MODAL);
		list.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
					
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
						// With two rows checked the title reads "2 selected".
						mode.setTitle(list.getCheckedItemCount()+" selected");
			}
					
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				boolean clicked = false;
				if(item.getItemId()==R.id.deleteColor)
				{
					deleteSelectedItems();
					mode.finish();
					clicked=true;
				}
				// Only the delete item is handled; any other item id returns false.
				return clicked;
			}
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		        MenuInflater inflater = mode.getMenuInflater();
		        inflater.inflate(R.menu.context_menu, menu);
		        
				return true;
			}
					
			@Override
			public void onDestroyActionMode(ActionMode arg0) {
				
			}
					
			@Override
			public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
				// False reports that the menu was not changed.
				return false;
			}
		});
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				
				// The name is lowercased before comparing, so a custom preset typed as "RANDOM"
				// also takes the random branch.
				if(!listItems.get(index).getColorName().toLowerCase().equals("random")) 
				{
					main.setColor(listItems.get(index).getColor1());
					main.setColor2(listItems.get(index).getColor2());
					main.setColor3(listItems.get(index).getColor3());
				}
				else
				{	
					Random rnd = new Random();
					
					// Each channel is drawn from 0 to 255 and alpha is fixed at 255, so every
					// random color is fully opaque.
					int color1 = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
					int color2 = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
					int color3 = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));

					main.setColor(color1);
					main.setColor2(color2);
					main.setColor3(color3);
					
					// Storing the drawn colors repaints the card and lets saveItems keep the last
					// random colors across restarts.
					listItems.get(index).setColor1(color1);
					listItems.get(index).setColor2(color2);
					listItems.get(index).setColor3(color3);
					moodColorAdapter.notifyDataSetChanged();
				}
				// Runs for both branches, after the three colors are already set.
				main.setColorChanged(true);
				main.setMoodPosition(1);
				main.setMode(3);

				saveItems();
			}

		});
		
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				list.setItemChecked(index, true);
				// Marks the pressed row checked; returning false leaves the long press unconsumed.
				return false;
			}
		});
		// The dialog content; the preset layout is inflated into it only after create(), and the
		// click handler below relies on the views looked up from it.
		frameView = new FrameLayout(getActivity());

		//CREATE DIALOG TO ADD PRESET
		addPresetDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.add_preset).setView(frameView)
			.setPositiveButton(getString(R.string.add_preset), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String name;
					// Rainbow wins over random, and typed text counts only when neither is
					// checked. With nothing chosen and empty text, no item is added, but the
					// radios and text are still reset and the list is saved.
					if(rainbow.isChecked())
					{
						name="Rainbow";

						listItems.add(new MoodColorItem(name, Color.RED, Color.GREEN, Color.BLUE));
					}	
					else if(random.isChecked())
					{
						name="Random";

						// Starts gray; the first tap replaces these with random colors.
						listItems.add(new MoodColorItem(name, 0xff999999, 0xff999999, 0xff999999));
					}
					else if (!preset_name.getText().toString().equals(""))
					{
						name = preset_name.getText().toString();

						listItems.add(new MoodColorItem(name, 0xff999999, 0xff999999, 0xff999999));
					}
		    		rainbow.setChecked(false);
		    		random.setChecked(false);
					
					moodColorAdapter.notifyDataSetChanged();
					saveItems();

			    	preset_name.setText("");
				}
			}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).create();
		
		// Uses the created dialog's inflater, which is why this inflation comes after create().
		dialog_inflater = addPresetDialog.getLayoutInflater();
		dialog_inflater.inflate(R.layout.add_preset_dialog, frameView);

		//GET VIEWS FROM ALERT DIALOG
		preset_name =(EditText) frameView.findViewById(R.id.preset_name_edit);
		
		rainbow = (RadioButton) frameView.findViewById(R.id.radio_rainbow);
		random = (RadioButton) frameView.findViewById(R.id.radio_random);

		//ACTION LISTENER FOR PLUS BUTTON (ADD PRESET)
		add.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				addPresetDialog.show();
				
			}
			
		});	
		
		delay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Also fires for the restored setProgress below, so the saved delay reaches
				// MainActivity on startup.
				main.setMoodDelay(progress);
			}
		});
		
		//RESTORE INFO
		delay.setProgress(settings.getInt("mood_delay",250));
		
		// listItems is a field that outlives the view, so clearing prevents duplicates when the
		// view is rebuilt.
		listItems.clear();
		int count = settings.getInt("mood_count", 0);
		for(int i=0; i < count;i++)
		{
			// Item 0 reads "mood_item0_name" and "mood_item0_color1" through "mood_item0_color3",
			// falling back to gray or "failed to restore" when a key is missing.
			listItems.add(  new MoodColorItem(
								settings.getString("mood_item"+i+"_name", "failed to restore"), 
								settings.getInt("mood_item"+i+"_color1", 0xff999999), 
								settings.getInt("mood_item"+i+"_color2", 0xff999999), 
								settings.getInt("mood_item"+i+"_color3", 0xff999999)));
		}	

		// WAIT UNTIL THE SERVICE IS BOUND, THEN SWITCH TO MOOD MODE
		new Thread()
		{
			public void run()
			{
				// Spins on this background thread until main.isBound is true, then applies mode 3
				// and the current delay.
				while(main.isBound==false)
				{

				}
				main.setMode(3);
				main.setMoodDelay(delay.getProgress());	
			}
		}.start();
		
		return root;
	}

	//DELETES SELECTED ITEMS FROM LIST (ONLY CALLED IN CONTEXT MENU)
	public void deleteSelectedItems()
	{
		// get(i) on the checked array returns false for positions it holds no entry for.
		int itemcount = list.getCount();
		SparseBooleanArray checked = list.getCheckedItemPositions();
		
		// USE REVERSED LOOP SO REMOVALS DON'T SHIFT THE REMAINING INDICES
		for(int i=itemcount-1; i>=0; i--)
		{
			// Example: with rows 1 and 3 of five checked, removing 3 first leaves row 1 still at
			// index 1.
			if(checked.get(i))
			{
				listItems.remove(i);
			}
		}
		moodColorAdapter.notifyDataSetChanged();
		saveItems();
	}
	//SAVES ITEMS TO SHARED PREFERENCES
	public void saveItems()
	{
		// Rewrites the count and every current item. Keys left over from a longer earlier list
		// stay in the file but are ignored, since restore reads only mood_count entries.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("mood_delay",delay.getProgress());
	    editor.putInt("mood_count", listItems.size());
	    for(int i=0; i < listItems.size();i++)
	    {
	        editor.putString("mood_item"+i+"_name", listItems.get(i).getColorName()); 
			editor.putInt("mood_item"+i+"_color1", listItems.get(i).getColor1()); 
			editor.putInt("mood_item"+i+"_color2", listItems.get(i).getColor2()); 
			editor.putInt("mood_item"+i+"_color3", listItems.get(i).getColor3()); 
	    }
	    editor.commit(); 

	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Saving here keeps the delay and the presets even if no edit triggered a save.
		saveItems();
	}
	@Override
	public void fragmentBecameVisible() {
		// Reapplies mode 3 and the delay each time this page is shown.
		main.setMode(3);
		main.setMoodDelay(delay.getProgress());		
	}

}
