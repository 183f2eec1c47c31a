/*
 * Stand-in for the colour picker dialog of the net.margaritov.preference.colorpicker library,
 * which no package registry serves. It has only the members BobDroid calls and hands the
 * picking to HoloColorPicker's ColorPicker wheel and OpacityBar.
 */
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;

public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private final ColorPicker picker;
	private final OpacityBar opacity;
	private OnColorChangedListener listener;

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		picker = new ColorPicker(context);
		opacity = new OpacityBar(context);
		opacity.setVisibility(View.GONE);
		picker.addOpacityBar(opacity);
		picker.setColor(initialColor);
		picker.setOldCenterColor(initialColor);
		// In this stub an OK button confirms the picked colour, unlike the library's dialog, where
		// tapping the new-colour panel reports the colour to the listener and dismisses.
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onColorChanged(picker.getColor());
				}
				dismiss();
			}
		});
		layout.addView(picker);
		layout.addView(opacity);
		layout.addView(ok);
		setContentView(layout);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public void setAlphaSliderVisible(boolean visible) {
		opacity.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
