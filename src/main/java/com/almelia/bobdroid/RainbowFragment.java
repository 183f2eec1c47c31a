/*
 * Fragment whose three seek bars and spinner drive MainActivity's rainbow mode. Saved values are
 * restored into the controls when the view is created, every change is passed straight to
 * MainActivity, and the seek-bar values are saved on pause while the spinner position is saved on
 * each selection. When the fragment becomes visible, fragmentBecameVisible switches MainActivity
 * to mode 6 and resends all current values. The slow_device setting in the default preferences
 * hides the saturation and value controls.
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
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Fragment for controlling the rainbow effect
 */
public class RainbowFragment
		extends Fragment
		implements MainActivity.FragmentVisibleInterface {

	private SeekBar speed;
	private SeekBar sat;
	private SeekBar val;
	private Spinner clock;

	private MainActivity main;
	/**
	 * A private preferences file for this fragment's values, separate from the default preferences
	 * read into system_settings.
	 */
	public static final String PREFS_NAME = "com.almelia.bobdroid";
	private SharedPreferences settings;

	private SharedPreferences system_settings;

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {

		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_rainbow, null);

		// The cast needs the host activity to be a MainActivity.
		main = (MainActivity) getActivity();
		settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		system_settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		sat = (SeekBar) root.findViewById(R.id.rainbow_sat);
		val = (SeekBar) root.findViewById(R.id.rainbow_val);
		speed = (SeekBar) root.findViewById(R.id.rainbow_speed);
		clock = (Spinner) root.findViewById(R.id.rainbow_clock);

		TextView sat_text = (TextView) root.findViewById(R.id.sat_text);
		TextView val_text = (TextView) root.findViewById(R.id.val_text);
		RelativeLayout sat_card = (RelativeLayout) root.findViewById(R.id.sat_layout);
		RelativeLayout val_card = (RelativeLayout) root.findViewById(R.id.val_layout);

		// Defaults are 100, 255 and 400; the progress is set before the listeners are attached, so
		// restoring does not call MainActivity.
		sat.setProgress(settings.getInt("rainbow_sat", 100));
		val.setProgress(settings.getInt("rainbow_val", 255));
		speed.setProgress(settings.getInt("rainbow_speed", 400));
		clock.setSelection(settings.getInt("rainbow_clock", 0));

		// The fromUser flag is ignored, so changes made by code are forwarded the same as user
		// drags.
		sat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				main.setRainbowSat(progress);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		val.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				main.setRainbowVal(progress);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				main.setRainbowDelay(progress);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		clock.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
									   int position, long arg3) {
				// Position 0 turns the clock option off; any other position turns it on.
				if (position == 0)
					main.setRainbowClock(false);
				else
					main.setRainbowClock(true);

				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("rainbow_clock", position);
				// commit writes synchronously, so the position is stored before the callback
				// returns.
				editor.commit();
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		// The default is true, so these controls stay hidden unless slow_device is stored as
		// false; the hidden bars still hold values that fragmentBecameVisible sends.
		if (system_settings.getBoolean("slow_device", true)) {
			sat_text.setVisibility(View.GONE);
			val_text.setVisibility(View.GONE);
			sat_card.setVisibility(View.GONE);
			val_card.setVisibility(View.GONE);
		}

		return root;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Only the three seek bars are saved here; the spinner position was already saved when it
		// was selected.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("rainbow_speed", speed.getProgress());
		editor.putInt("rainbow_val", val.getProgress());
		editor.putInt("rainbow_sat", sat.getProgress());
		editor.commit();
	}

	@Override
	public void fragmentBecameVisible() {
		// Reads the controls, so it needs onCreateView to have run first. The mode is set first,
		// and the changed flag only after every value is in place.
		main.setMode(6);
		main.setRainbowDelay(speed.getProgress());
		main.setRainbowSat(sat.getProgress());
		main.setRainbowVal(val.getProgress());
		if (clock.getSelectedItemPosition() == 0)
			main.setRainbowClock(false);
		else
			main.setRainbowClock(true);
		main.setColorChanged(true);
	}
}
