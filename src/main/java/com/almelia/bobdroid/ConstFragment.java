/*
 * Lets the user pick one constant color on a wheel with saturation and value bars, and forwards
 * every change to the host MainActivity as setColor followed by setColorChanged(true). The color
 * is restored from "const_color" in the shared preference file when the view is built and saved
 * back on each pause. A background thread waits for the activity's isBound flag, then sends the
 * restored color and calls setMode(1).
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

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

public class ConstFragment extends Fragment {
	/**
	 * Same file name as BoardFragment uses, so "const_color" sits beside the board_color keys.
	 */
	public static final String PREFS_NAME = "com.almelia.bobdroid";

	private ColorPicker const_picker;
	private SharedPreferences settings;
	private SharedPreferences system_settings;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_const, null);	
		final MainActivity main = (MainActivity) getActivity();
		ValueBar value_bar = (ValueBar) root.findViewById(R.id.value_bar);
		SaturationBar sat_bar = (SaturationBar) root.findViewById(R.id.sat_bar);
		settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		system_settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		

		//pickers
		const_picker = (ColorPicker) root.findViewById(R.id.const_picker);
		const_picker.addValueBar(value_bar);
		const_picker.addSaturationBar(sat_bar);
		// When nothing is saved, the wheel starts from 0x00FF00.
		const_picker.setColor(settings.getInt("const_color", 0x00FF00));
		const_picker.setShowOldCenterColor(false);
		const_picker.setOnColorSelectedListener(new ColorPicker.OnColorSelectedListener() {
			public void onColorSelected(int color) {
				main.setColor(color);
				main.setColorChanged(true);
			}
		});
		// The wheel and both bars report through identical handlers, so moving any of them sends
		// the same setColor, then setColorChanged(true), pair.
		value_bar.setOnValueChangedListener(new ValueBar.OnValueChangedListener() {
			public void onValueChanged(int color) {
				main.setColor(color);
				main.setColorChanged(true);
			}
		});
		sat_bar.setOnSaturationChangedListener(new SaturationBar.OnSaturationChangedListener() {
			public void onSaturationChanged(int color) {
				main.setColor(color);
				main.setColorChanged(true);
			}
		});

		//wait until the activity is bound before sending the color and mode
		Thread waitforactivity = new Thread() {
			@Override
			public void run() {
				while (!main.isBound) {};
				// Without this send, the restored color would reach the activity only after the
				// user moves a control.
				main.setColor(const_picker.getColor());
				main.setMode(1);
			}
		};
		waitforactivity.start();
		return root;
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("const_color", const_picker.getColor());
		editor.commit();
	}

}
