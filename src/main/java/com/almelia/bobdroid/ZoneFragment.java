/*
 * Shows four zone panels, top, bottom, left and right, coloured from stored preference values, and
 * keeps each one in step with the activity. A long press on a panel opens a colour picker with an
 * alpha slider. The chosen colour is committed to preferences, painted on the panel, and passed to
 * the activity along with a changed flag. The rainbow button either turns rainbow on or, if it is
 * already on, just raises the changed flag. A background thread waits for the activity's service
 * binding, then sets the activity's mode and sends all four stored colours.
 */
package com.almelia.bobdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

public class ZoneFragment extends Fragment {
	
	public static final String PREFS_NAME = "com.almelia.bobdroid";
	
	private SharedPreferences settings;
	private SharedPreferences system_settings;

	/**
	 * Each panel's background shows the colour stored under its matching "zone_" key.
	 */
	private View top, bottom, left, right;

	private Button rainbow;
	private MainActivity main;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	       
	    ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_zone,null);

	    settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    system_settings=PreferenceManager.getDefaultSharedPreferences(getActivity());
	    
	    main = (MainActivity)getActivity();
		
	    top = root.findViewById(R.id.top);
	    bottom = root.findViewById(R.id.bottom);
	    left = root.findViewById(R.id.left);
	    right = root.findViewById(R.id.right);

	    rainbow = (Button)root.findViewById(R.id.button_rainbow);

	    // A zone with no stored value shows 0xFFFFFFFF, which is opaque white in ARGB.
	    top.setBackgroundColor(settings.getInt("zone_top", 0xFFFFFFFF));
	    bottom.setBackgroundColor(settings.getInt("zone_bottom", 0xFFFFFFFF));
	    left.setBackgroundColor(settings.getInt("zone_left", 0xFFFFFFFF));
	    right.setBackgroundColor(settings.getInt("zone_right", 0xFFFFFFFF));

	    top.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
		        // The picker starts from the stored colour, not from the panel's current
		        // background.
		        ColorPickerDialog colorDialog=new ColorPickerDialog(getActivity(),settings.getInt("zone_top", 0xFFFFFFFF));
		        colorDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
					
					@Override
					public void onColorChanged(int color) {
						// The colour is stored before the activity is told, so the background
						// thread and later views read the same value.
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("zone_top", color);
						editor.commit();
						top.setBackgroundColor(color);
						main.setColorZoneTop(color);
						// The same order repeats for each panel: set the zone colour on the
						// activity first, then raise the changed flag.
						main.setColorChanged(true);
					}
				});
		        colorDialog.setAlphaSliderVisible(true);
		        colorDialog.show();
				// Returning false reports the long press as not consumed.
				return false;
			}
		});

	    bottom.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
		        ColorPickerDialog colorDialog=new ColorPickerDialog(getActivity(),settings.getInt("zone_bottom", 0xFFFFFFFF));
		        colorDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
					
					@Override
					public void onColorChanged(int color) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("zone_bottom", color);
						editor.commit();
						bottom.setBackgroundColor(color);
						main.setColorZoneBottom(color);
						main.setColorChanged(true);
					}
				});
		        colorDialog.setAlphaSliderVisible(true);
		        colorDialog.show();
				return false;
			}
		});
	    
	    left.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
		        ColorPickerDialog colorDialog=new ColorPickerDialog(getActivity(),settings.getInt("zone_left", 0xFFFFFFFF));
		        colorDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
					
					@Override
					public void onColorChanged(int color) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("zone_left", color);
						editor.commit();
						left.setBackgroundColor(color);
						main.setColorZoneLeft(color);
						main.setColorChanged(true);
					}
				});
		        colorDialog.setAlphaSliderVisible(true);
		        colorDialog.show();
				return false;
			}
		});
	    
	    right.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
		        ColorPickerDialog colorDialog=new ColorPickerDialog(getActivity(),settings.getInt("zone_right", 0xFFFFFFFF));
		        colorDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
					
					@Override
					public void onColorChanged(int color) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("zone_right", color);
						editor.commit();
						right.setBackgroundColor(color);
						main.setColorZoneRight(color);
						main.setColorChanged(true);
					}
				});
		        colorDialog.setAlphaSliderVisible(true);
		        colorDialog.show();
				return false;
			}
		});
	    
	    
	    rainbow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
				// If rainbow is already on, only the changed flag is raised; otherwise rainbow is
				// switched on and the flag is left alone.
				if(main.getZoneRainbow()){
					main.setColorChanged(true);
				}else{
					main.setZoneRainbow(true);
				}
				
			}
		});
	    	    
	    // The loop spins without sleeping until main.isBound becomes true. Only then are the mode
	    // and colours sent, so they are sent after the binding exists.
	    new Thread(){
	    	@Override
	    	public void run() {
	    		
	    		// wait until the activity is bound to its service
	    		while(!main.isBound){
	    			
	    		}
				
				// The mode is set before the four colours, and the changed flag is raised last,
				// once all four are in place.
				main.setMode(2);

				main.setColorZoneTop(settings.getInt("zone_top", 0xFFFFFFFF));
				main.setColorZoneBottom(settings.getInt("zone_bottom", 0xFFFFFFFF));
				main.setColorZoneLeft(settings.getInt("zone_left", 0xFFFFFFFF));
				main.setColorZoneRight(settings.getInt("zone_right", 0xFFFFFFFF));
				main.setColorChanged(true);
	    	}
	    }.start();
	    
		return root;
		
	}

}
