/*
 * Settings screen for music mode: a microphone level seek bar, switches for random flash, random
 * background and rainbow background, and two buttons that open a color picker for the flash and
 * background colors. Each control stores its value in shared preferences as soon as it changes and
 * sends it to MainActivity. fragmentBecameVisible switches the activity to mode 7 and pushes every
 * stored music setting. The random and rainbow background switches turn each other off.
 */
package com.almelia.bobdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

public class MusicFragment extends Fragment implements MainActivity.FragmentVisibleInterface {
	public static final String PREFS_NAME = "com.almelia.bobdroid";
	private MainActivity main;
	private SharedPreferences settings;

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_music, null);		
			
			main = (MainActivity) getActivity();
			settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

			final SeekBar master = (SeekBar)  root.findViewById(R.id.music_master);
			final Switch flash_random =  (Switch) root.findViewById(R.id.music_random_flash);
			final Switch bg_random =  (Switch) root.findViewById(R.id.music_random_bg);
			final Switch bg_rainbow =  (Switch) root.findViewById(R.id.music_rainbow_bg);
			final Button flash =  (Button) root.findViewById(R.id.music_flash_color1);
			final Button back =  (Button) root.findViewById(R.id.music_bg_color1);
			
			// Values are restored before any listener is attached, so these setProgress and
			// setChecked calls neither write preferences nor reach MainActivity; 10000 is the
			// volume used when none is saved.
			master.setProgress(settings.getInt("music_mic_vol", 10000));
			
			flash_random.setChecked(settings.getBoolean("music_flash_random", false));
			bg_random.setChecked(settings.getBoolean("music_bg_random", false));
			bg_rainbow.setChecked(settings.getBoolean("music_bg_rainbow", false));

			GradientDrawable shape;
			// The button background must be a LayerDrawable containing a GradientDrawable with
			// this layer id, or the casts throw. The fill shows the stored color; mutate() gives
			// each button its own fill, not one shared by every button from this drawable.
			shape = (GradientDrawable) ((LayerDrawable) flash.getBackground().mutate()).findDrawableByLayerId(R.id.selectable_round_button);
			shape.setColor(settings.getInt("music_flash_color", 0xff999999));  

			shape = (GradientDrawable) ((LayerDrawable) back.getBackground().mutate()).findDrawableByLayerId(R.id.selectable_round_button);
			shape.setColor(settings.getInt("music_bg_color", 0xff999999));

			flash.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					//CREATE DIALOG TO PICK THE COLOR
					ColorPickerDialog colorDialog = new ColorPickerDialog (new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog),settings.getInt("music_flash_color", 0xff999999) );
			    	colorDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
						@Override	
						public void onColorChanged(int color) {
							// Each pick is saved, painted onto the button, sent to MainActivity
							// and flagged as a color change, in that order.
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt("music_flash_color", color);
						    editor.commit();

							GradientDrawable shape;
					    	// The background was mutated when the view was built, so repainting it
					    	// changes only this button.
					    	shape = (GradientDrawable) ((LayerDrawable) flash.getBackground()).findDrawableByLayerId(R.id.selectable_round_button);
					    	shape.setColor(color);   

							main.setMusicFlashColor(color);	
							main.setColorChanged(true);	
						}
			       		    });	    
			    	// With the alpha slider shown, a picked color may have alpha below 255.
			    	colorDialog.setAlphaSliderVisible(true);
			    	colorDialog.show();				
				}
				
			});

			back.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					
					ColorPickerDialog colorDialog = new ColorPickerDialog (new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog),settings.getInt("music_bg_color", 0xff999999) );
			    	colorDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
						@Override
						public void onColorChanged(int color) {
							
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt("music_bg_color", color);
						    editor.commit();

							GradientDrawable shape;
					    	shape = (GradientDrawable) ((LayerDrawable) back.getBackground()).findDrawableByLayerId(R.id.selectable_round_button);
					    	shape.setColor(color);   

							main.setMusicBackColor(color);
							main.setColorChanged(true);
						}
			    	});
			    	colorDialog.setAlphaSliderVisible(true);
			    	colorDialog.show();
					
				}
				
			});

			flash_random.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					main.setMusicFlashRandom(isChecked);

					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("music_flash_random", isChecked);
				    	editor.commit();				
				}
				
			});

			bg_random.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// Turning random on clears rainbow; that setChecked runs the rainbow listener
					// with false, which saves false and tells MainActivity before this listener
					// goes on.
					if(isChecked && bg_rainbow.isChecked())
						bg_rainbow.setChecked(false);

					main.setMusicBackRandom(isChecked);

					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("music_bg_random", isChecked);
						editor.commit();		
					
					main.setColorChanged(true);
				}
				
			});
			
			bg_rainbow.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// Mirror of the random switch: turning rainbow on clears random through the
					// random listener.
					if(isChecked && bg_random.isChecked())
						bg_random.setChecked(false);

					main.setMusicBackRainbow(isChecked);

					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("music_bg_rainbow", isChecked);
						editor.commit();		

					main.setColorChanged(true);
				}
				
			});
			
			master.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

	            @Override
	            public void onStopTrackingTouch(SeekBar seekBar) {

	                // Volume is sent and saved only when the drag ends; intermediate progress
	                // changes are ignored.
	                main.setMicVol(master.getProgress());
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("music_mic_vol", master.getProgress());
					editor.commit();					
	            }

	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar) {
	            }

	            @Override
	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	            }
	        });
	        
	        return root;
	    }

	@Override
	public void fragmentBecameVisible() {
		// Pushes every music setting from preferences, using the same defaults as the controls
		// above.
		main.setMode(7);
		main.setMusicFlashRandom(settings.getBoolean("music_flash_random", false));
		main.setMusicBackRandom(settings.getBoolean("music_bg_random", false));
		main.setMusicBackRainbow(settings.getBoolean("music_bg_rainbow", false));	
		// No control on this screen writes the mood keys, so false and gray apply while they are
		// absent.
		main.setMusicMoodRandom(settings.getBoolean("music_mood_random", false));	
		main.setMicVol(settings.getInt("music_mic_vol", 10000));
		main.setMusicFlashColor(settings.getInt("music_flash_color", 0xff999999));
		main.setMusicBackColor(settings.getInt("music_bg_color", 0xff999999));
		main.setMusicMoodColor1(settings.getInt("music_mood_color1", 0xff999999));	
		main.setMusicMoodColor2(settings.getInt("music_mood_color2", 0xff999999));	
		main.setMusicMoodColor3(settings.getInt("music_mood_color3", 0xff999999));	
		main.setColorChanged(true);
	}
}
