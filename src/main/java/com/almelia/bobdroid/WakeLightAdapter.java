/*
 * ArrayAdapter that draws each WakeLightItem as a card and writes the user's edits straight back
 * into that item. getView reuses or inflates a card, attaches listeners for the colour button, the
 * seven day toggles, the on switch and the repeat checkbox, and then fills the views from the
 * item: the time in 24-hour or 12-hour form, the button colour, the switch, the repeat box and the
 * days. Because the listeners are attached before the values are set, any state change during
 * filling goes through a listener that writes the same value back to the item.
 */
package com.almelia.bobdroid;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

/**
 * Wake light card view adapter
 */
public class WakeLightAdapter
		extends ArrayAdapter<WakeLightItem> {

	/**
	 * Set only by the three-argument constructor; getView reads both.
	 */
	private ArrayList<WakeLightItem> items;
	private Context cont;

	public WakeLightAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	public WakeLightAdapter(Context context, int resource, ArrayList<WakeLightItem> items) {
		super(context, resource, items);
		cont = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// A recycled card keeps its old listeners until they are replaced below, so each one is
		// set again and bound to the item at this position.
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.wake_light_cards, null);
		}
		final WakeLightItem p = items.get(position);
		final Button color1 = (Button) v.findViewById(R.id.wake_light_color);
		final TextView time = (TextView) v.findViewById(R.id.wake_light_time);
		final CheckBox repeat = (CheckBox) v.findViewById(R.id.repeat);
		final LinearLayout days = (LinearLayout) v.findViewById(R.id.days);
		final Switch wake_switch = (Switch) v.findViewById(R.id.wake_light_switch);
		final ToggleButton mo = (ToggleButton) v.findViewById(R.id.monday);
		final ToggleButton tu = (ToggleButton) v.findViewById(R.id.tuesday);
		final ToggleButton we = (ToggleButton) v.findViewById(R.id.wednesday);
		final ToggleButton th = (ToggleButton) v.findViewById(R.id.thursday);
		final ToggleButton fr = (ToggleButton) v.findViewById(R.id.friday);
		final ToggleButton sa = (ToggleButton) v.findViewById(R.id.saturday);
		final ToggleButton su = (ToggleButton) v.findViewById(R.id.sunday);

		color1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog opens at the item's current colour, and a pick is stored in the item
				// before the button is repainted.
				ColorPickerDialog colorDialog = new ColorPickerDialog(cont, p.getColor());
				colorDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
					public void onColorChanged(int color) {
						p.setColor(color);
						GradientDrawable shape;
						// The button background is a LayerDrawable whose round-button layer is a
						// GradientDrawable; only that layer's fill changes.
						LayerDrawable layers = (LayerDrawable) color1.getBackground();
						shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
						shape.setColor(p.getColor());
					}
				});
				// With the alpha slider shown, a picked colour can carry transparency.
				colorDialog.setAlphaSliderVisible(true);
				colorDialog.show();
			}
		});

		mo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				p.setMonday(isChecked);
			}
		});

		tu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				p.setTuesday(isChecked);
			}
		});

		we.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				p.setWednesday(isChecked);
			}
		});

		th.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				p.setThursday(isChecked);
			}
		});

		fr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				p.setFriday(isChecked);
			}
		});

		sa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				p.setSaturday(isChecked);
			}
		});

		su.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				p.setSunday(isChecked);
			}
		});

		wake_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				p.setSwitch(isChecked);
				// The on state uses the darker grey 0xff626262 and the off state the lighter
				// 0xff999999.
				if (isChecked)
					time.setTextColor(0xff626262);
				else
					time.setTextColor(0xff999999);
			}
		});

		repeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				p.setRepeat(isChecked);
				// The day toggles are shown only while repeat is checked.
				if (isChecked)
					days.setVisibility(View.VISIBLE);
				else
					days.setVisibility(View.GONE);
			}
		});


		if (p != null) {
			// In 24-hour form both parts are zero-padded, e.g. 7 and 5 give 07:05.
			if (DateFormat.is24HourFormat(cont)) {
				String hours;
				if (p.getHours() < 10)
					hours = "0" + p.getHours();
				else
					hours = "" + p.getHours();

				String minutes;
				if (p.getMinutes() < 10)
					minutes = "0" + p.getMinutes();
				else
					minutes = "" + p.getMinutes();

				time.setText(hours + ":" + minutes);
			} else {
				String hours;
				if (p.getHours() < 10)
					hours = "0" + p.getHours();
				else
					hours = "" + p.getHours();

				String minutes;
				if (p.getMinutes() < 10)
					minutes = "0" + p.getMinutes();
				else
					minutes = "" + p.getMinutes();

				// Hours below 12 keep the zero padding (07:05 AM), except hour 0, which shows as
				// 12:05 AM. Hour 12 stays 12:05 PM, and later hours drop 12 without padding, so
				// 13:05 shows 1:05 PM.
				if (p.getHours() < 12) {
					time.setText((p.getHours() == 0 ? "12" : hours) + ":" + minutes + " AM");
				} else if (p.getHours() == 12) {
					time.setText(p.getHours() + ":" + minutes + " PM");
				} else {
					time.setText((p.getHours() - 12) + ":" + minutes + " PM");
				}
			}

			GradientDrawable shape;
			// mutate() gives this button its own fill, not one shared by every button from this
			// drawable.
			LayerDrawable layers = (LayerDrawable) color1.getBackground().mutate();
			shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
			shape.setColor(p.getColor());

			// setChecked fires the listener only when the state changes, so the switch's text
			// colour is also set directly below.
			repeat.setChecked(p.getRepeat());
			wake_switch.setChecked(p.getSwitch());
			if (wake_switch.isChecked())
				time.setTextColor(0xff626262);
			else
				time.setTextColor(0xff999999);

			// Each toggle that changes state also passes through its listener, which stores the
			// same value back into the item.
			mo.setChecked(p.getMonday());
			tu.setChecked(p.getTuesday());
			we.setChecked(p.getWednesday());
			th.setChecked(p.getThursday());
			fr.setChecked(p.getFriday());
			sa.setChecked(p.getSaturday());
			su.setChecked(p.getSunday());
		}
		return v;
	}

}
