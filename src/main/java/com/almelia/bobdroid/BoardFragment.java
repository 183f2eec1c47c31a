/*
 * Shows twelve color-slot buttons, each tied to an int stored under its own key, "board_color1" to
 * "board_color12", in a private preference file. A tap reads the slot's stored color and hands it
 * to the host MainActivity through setColor, then calls setColorChanged(true). A long press opens
 * a ColorPickerDialog seeded with that color; a chosen color is committed to the key and painted
 * into the button's round fill. onCreateView wires every handler, paints each fill from storage,
 * and starts a thread that waits for the activity's isBound flag before calling setMode(1). Every
 * read of a slot defaults to Color.WHITE when nothing is saved.
 */
package com.almelia.bobdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

public class BoardFragment extends Fragment {
	/**
	 * Same file name as ConstFragment.PREFS_NAME, so both fragments use one preference file; this
	 * fragment touches only the board_color keys in it.
	 */
	public static final String PREFS_NAME = "com.almelia.bobdroid";

	/**
	 * The fields are not in numeric order, but each colorN is paired below with id R.id.colorN and
	 * key "board_colorN"; keeping those three in step is what ties a button to its stored color.
	 */
	private Button color1;
	private Button color10;
	private Button color11;
	private Button color12;
	private Button color2;
	private Button color3;
	private Button color4;
	private Button color5;
	private Button color6;
	private Button color7;
	private Button color8;
	private Button color9;
	/**
	 * Set at the start of onCreateView, before any handler exists, so every handler can read it
	 * directly.
	 */
	private SharedPreferences settings;
	
	/**
	 * Runs in a fixed order: look up the twelve buttons, attach a tap handler and a long-press
	 * handler to each, paint each fill from storage, then start the wait-for-binding thread and
	 * return the inflated view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_board, null);	
		// The cast throws ClassCastException unless the host is a MainActivity; this final local
		// is what the anonymous handlers and the thread capture.
		final MainActivity main = (MainActivity) getActivity();
		settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		//widgets
		color1 = (Button) root.findViewById(R.id.color1);
		// Each id must resolve to a Button in fragment_board whose background is a LayerDrawable
		// with a GradientDrawable layer of id selectable_round_button, or the casts in the
		// handlers and in the painting block fail.
		color2 = (Button) root.findViewById(R.id.color2);
		color3 = (Button) root.findViewById(R.id.color3);
		color4 = (Button) root.findViewById(R.id.color4);
		color5 = (Button) root.findViewById(R.id.color5);
		color6 = (Button) root.findViewById(R.id.color6);
		color7 = (Button) root.findViewById(R.id.color7);
		color8 = (Button) root.findViewById(R.id.color8);
		color9 = (Button) root.findViewById(R.id.color9);
		color10 = (Button) root.findViewById(R.id.color10);
		color11 = (Button) root.findViewById(R.id.color11);
		color12 = (Button) root.findViewById(R.id.color12);
		
		//listeners
		color1.setOnClickListener(new View.OnClickListener() {
			// On every tap, the color is passed first and the changed flag is raised second, even
			// when the same slot is tapped twice in a row.
			public void onClick(View v) {
				// An unsaved slot sends Color.WHITE, the color the initial paint and the picker
				// use for the same key.
				main.setColor(settings.getInt("board_color1", Color.WHITE));
				main.setColorChanged(true);
			}
		});
		// A long press edits the slot instead of sending it: the dialog starts from the stored
		// color, and only a color the dialog reports is saved.
		color1.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// Seeded with the same key and default as the tap handler, so the picker opens on
				// exactly the color a tap would send.
				ColorPickerDialog colorDialog = new ColorPickerDialog(getActivity(), settings.getInt("board_color1", Color.WHITE));
				colorDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
					@Override
					public void onColorChanged(int color) {
						// commit() writes synchronously before the repaint, so a tap right after
						// the dialog already reads the new value; its boolean result is not
						// checked.
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("board_color1", color);
						editor.commit();

						// color1 is read when the callback fires, not when it was built; the
						// painting block below has already mutated this background, so setColor
						// here recolors this button alone.
						LayerDrawable layers = (LayerDrawable) color1.getBackground();
						GradientDrawable shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
						shape.setColor(color);
					}
				});
				// With the alpha slider shown, the chosen int can carry transparency in its top
				// byte, and that full int is what gets stored and later sent by a tap.
				colorDialog.setAlphaSliderVisible(true);
				colorDialog.show();
				// Consumed, so lifting the finger does not also send the slot as a tap.
				return true;
			}
		});
		// Slot 2 repeats slot 1 with key "board_color2"; a slot's tap, picker seed and save must
		// all name the same key, or a tap would send a color the picker never stored.
		color2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				main.setColor(settings.getInt("board_color2", Color.WHITE));
				main.setColorChanged(true);
			}
		});
		color2.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// Example: with "board_color2" never saved, the picker opens on Color.WHITE, and a
				// tap before any save also sends Color.WHITE.
				ColorPickerDialog colorDialog = new ColorPickerDialog(getActivity(), settings.getInt("board_color2", Color.WHITE));
				colorDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
					@Override
					public void onColorChanged(int color) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("board_color2", color);
						editor.commit();

						LayerDrawable layers = (LayerDrawable) color2.getBackground();
						GradientDrawable shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
						shape.setColor(color);
					}
				});
				colorDialog.setAlphaSliderVisible(true);
				colorDialog.show();
				return true;
			}
		});
		// Example: once slot 3's picker reports 0x80FF0000, "board_color3" holds that int, and
		// this tap calls main.setColor(0x80FF0000) and then main.setColorChanged(true).
		color3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				main.setColor(settings.getInt("board_color3", Color.WHITE));
				main.setColorChanged(true);
			}
		});
		color3.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				ColorPickerDialog colorDialog = new ColorPickerDialog(getActivity(), settings.getInt("board_color3", Color.WHITE));
				colorDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
					@Override
					public void onColorChanged(int color) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("board_color3", color);
						editor.commit();

						// Fetching the background again on each callback, instead of keeping the
						// shape from the painting block, repaints whatever drawable the button
						// holds at that moment.
						LayerDrawable layers = (LayerDrawable) color3.getBackground();
						GradientDrawable shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
						shape.setColor(color);
					}
				});
				colorDialog.setAlphaSliderVisible(true);
				colorDialog.show();
				return true;
			}
		});
		// Slots 4 to 12 follow the same tap and long-press pattern; only the field and the key
		// suffix change.
		color4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				main.setColor(settings.getInt("board_color4", Color.WHITE));
				main.setColorChanged(true);
			}
		});
		color4.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				ColorPickerDialog colorDialog = new ColorPickerDialog(getActivity(), settings.getInt("board_color4", Color.WHITE));
				colorDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
					@Override
					public void onColorChanged(int color) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("board_color4", color);
						editor.commit();

						LayerDrawable layers = (LayerDrawable) color4.getBackground();
						// findDrawableByLayerId returns null when no layer carries that id, and
						// shape.setColor would then throw.
						GradientDrawable shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
						shape.setColor(color);
					}
				});
				colorDialog.setAlphaSliderVisible(true);
				colorDialog.show();
				return true;
			}
		});
		color5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				main.setColor(settings.getInt("board_color5", Color.WHITE));
				main.setColorChanged(true);
			}
		});
		color5.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				ColorPickerDialog colorDialog = new ColorPickerDialog(getActivity(), settings.getInt("board_color5", Color.WHITE));
				colorDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
					@Override
					public void onColorChanged(int color) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("board_color5", color);
						// Each save overwrites the previous value under the key, so a slot keeps
						// one color, the most recent chosen.
						editor.commit();

						LayerDrawable layers = (LayerDrawable) color5.getBackground();
						GradientDrawable shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
						shape.setColor(color);
					}
				});
				colorDialog.setAlphaSliderVisible(true);
				colorDialog.show();
				return true;
			}
		});
		color6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				main.setColor(settings.getInt("board_color6", Color.WHITE));
				main.setColorChanged(true);
			}
		});
		color6.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				ColorPickerDialog colorDialog = new ColorPickerDialog(getActivity(), settings.getInt("board_color6", Color.WHITE));
				colorDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
					@Override
					public void onColorChanged(int color) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("board_color6", color);
						editor.commit();

						LayerDrawable layers = (LayerDrawable) color6.getBackground();
						GradientDrawable shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
						shape.setColor(color);
					}
				});
				colorDialog.setAlphaSliderVisible(true);
				colorDialog.show();
				return true;
			}
		});
		color7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				main.setColor(settings.getInt("board_color7", Color.WHITE));
				main.setColorChanged(true);
			}
		});
		color7.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				ColorPickerDialog colorDialog = new ColorPickerDialog(getActivity(), settings.getInt("board_color7", Color.WHITE));
				colorDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
					@Override
					public void onColorChanged(int color) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("board_color7", color);
						editor.commit();

						LayerDrawable layers = (LayerDrawable) color7.getBackground();
						GradientDrawable shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
						shape.setColor(color);
					}
				});
				colorDialog.setAlphaSliderVisible(true);
				colorDialog.show();
				return true;
			}
		});
		color8.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				main.setColor(settings.getInt("board_color8", Color.WHITE));
				main.setColorChanged(true);
			}
		});
		color8.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				ColorPickerDialog colorDialog = new ColorPickerDialog(getActivity(), settings.getInt("board_color8", Color.WHITE));
				colorDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
					@Override
					public void onColorChanged(int color) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("board_color8", color);
						editor.commit();

						LayerDrawable layers = (LayerDrawable) color8.getBackground();
						GradientDrawable shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
						shape.setColor(color);
					}
				});
				colorDialog.setAlphaSliderVisible(true);
				colorDialog.show();
				return true;
			}
		});
		color9.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				main.setColor(settings.getInt("board_color9", Color.WHITE));
				main.setColorChanged(true);
			}
		});
		color9.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// A new dialog is built on every long press, so nothing from an earlier dialog
				// carries over except the value committed to storage.
				ColorPickerDialog colorDialog = new ColorPickerDialog(getActivity(), settings.getInt("board_color9", Color.WHITE));
				colorDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
					@Override
					public void onColorChanged(int color) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("board_color9", color);
						editor.commit();

						LayerDrawable layers = (LayerDrawable) color9.getBackground();
						GradientDrawable shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
						shape.setColor(color);
					}
				});
				colorDialog.setAlphaSliderVisible(true);
				colorDialog.show();
				return true;
			}
		});
		// Slots 10 to 12 use two-digit keys; "board_color1" and "board_color10" are distinct
		// strings, so slot 1 never reads slot 10's value.
		color10.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				main.setColor(settings.getInt("board_color10", Color.WHITE));
				main.setColorChanged(true);
			}
		});
		color10.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				ColorPickerDialog colorDialog = new ColorPickerDialog(getActivity(), settings.getInt("board_color10", Color.WHITE));
				colorDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
					@Override
					public void onColorChanged(int color) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("board_color10", color);
						editor.commit();

						LayerDrawable layers = (LayerDrawable) color10.getBackground();
						GradientDrawable shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
						shape.setColor(color);
					}
				});
				colorDialog.setAlphaSliderVisible(true);
				colorDialog.show();
				return true;
			}
		});
		color11.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				main.setColor(settings.getInt("board_color11", Color.WHITE));
				main.setColorChanged(true);
			}
		});
		color11.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				ColorPickerDialog colorDialog = new ColorPickerDialog(getActivity(), settings.getInt("board_color11", Color.WHITE));
				colorDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
					@Override
					public void onColorChanged(int color) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("board_color11", color);
						editor.commit();

						LayerDrawable layers = (LayerDrawable) color11.getBackground();
						GradientDrawable shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
						shape.setColor(color);
					}
				});
				colorDialog.setAlphaSliderVisible(true);
				colorDialog.show();
				return true;
			}
		});
		color12.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Slot 12 is the last; all twelve taps end in the same two MainActivity calls and
				// differ only in the key they read.
				main.setColor(settings.getInt("board_color12", Color.WHITE));
				main.setColorChanged(true);
			}
		});
		color12.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				ColorPickerDialog colorDialog = new ColorPickerDialog(getActivity(), settings.getInt("board_color12", Color.WHITE));
				colorDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
					@Override
					public void onColorChanged(int color) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("board_color12", color);
						editor.commit();

						LayerDrawable layers = (LayerDrawable) color12.getBackground();
						GradientDrawable shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
						shape.setColor(color);
					}
				});
				colorDialog.setAlphaSliderVisible(true);
				colorDialog.show();
				return true;
			}
		});

		//initial colors of the buttons
		LayerDrawable layers = (LayerDrawable) color1.getBackground().mutate();
		// Defaults here are Color.WHITE, matching the picker's start color. Each button reads only
		// its own key. mutate() gives each button its own fill, not one shared by every button
		// from this drawable.
		GradientDrawable shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
		// With nothing saved this fill is white; once "board_color1" holds a value, the button
		// shows it each time the view is created.
		shape.setColor(settings.getInt("board_color1", Color.WHITE));
		// mutate() is done once per button here; the long-press callbacks skip it because they
		// fetch this same, already mutated background.
		layers = (LayerDrawable) color2.getBackground().mutate();
		shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
		shape.setColor(settings.getInt("board_color2", Color.WHITE));
		layers = (LayerDrawable) color3.getBackground().mutate();
		shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
		shape.setColor(settings.getInt("board_color3", Color.WHITE));
		layers = (LayerDrawable) color4.getBackground().mutate();
		shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
		shape.setColor(settings.getInt("board_color4", Color.WHITE));
		layers = (LayerDrawable) color5.getBackground().mutate();
		shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
		shape.setColor(settings.getInt("board_color5", Color.WHITE));
		layers = (LayerDrawable) color6.getBackground().mutate();
		shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
		shape.setColor(settings.getInt("board_color6", Color.WHITE));
		layers = (LayerDrawable) color7.getBackground().mutate();
		shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
		shape.setColor(settings.getInt("board_color7", Color.WHITE));
		layers = (LayerDrawable) color8.getBackground().mutate();
		shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
		shape.setColor(settings.getInt("board_color8", Color.WHITE));
		layers = (LayerDrawable) color9.getBackground().mutate();
		shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
		shape.setColor(settings.getInt("board_color9", Color.WHITE));
		layers = (LayerDrawable) color10.getBackground().mutate();
		shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
		shape.setColor(settings.getInt("board_color10", Color.WHITE));
		layers = (LayerDrawable) color11.getBackground().mutate();
		shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
		shape.setColor(settings.getInt("board_color11", Color.WHITE));
		layers = (LayerDrawable) color12.getBackground().mutate();
		shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);
		// After this line every fill matches storage, before the view is returned and so before
		// any handler can fire.
		shape.setColor(settings.getInt("board_color12", Color.WHITE));

		//wait until the activity is bound before switching the mode
		Thread waitforactivity = new Thread() {
			// run() spins on isBound without sleeping, so this thread stays busy until the
			// activity reports the binding.
			@Override
			public void run() {
				while (!main.isBound) {};
				// Reached only after the loop sees isBound true; setMode(1) is then called from
				// this background thread, not the main thread.
				main.setMode(1);
			}
		};
		// start() returns at once, so the view is returned before the binding exists; a new
		// waiting thread starts each time onCreateView runs.
		waitforactivity.start();
		
		return root;
	}
}
