/*
 * Renders mood color rows, each with a name and three round color buttons, over a list of
 * MoodColorItem. getView reuses recycled row views, attaches color picker listeners to the buttons
 * and repaints their fills from the item. Choosing a color in the dialog writes it back into that
 * same item object and repaints only that button, so the caller's list holds the edited colors.
 */
package com.almelia.bobdroid;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

public class MoodColorAdapter extends ArrayAdapter<MoodColorItem>
{	
	/**
	 * The same list reference given to the three-argument constructor, which is why edits made
	 * through the picker show up in the caller's list.
	 */
	private ArrayList<MoodColorItem> items;
	/**
	 * Used as the dialog's context; only the three-argument constructor sets it.
	 */
	private Context cont;

	
	public MoodColorAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
	public MoodColorAdapter(Context context, int resource, ArrayList<MoodColorItem> items) {
		super(context, resource, items);
		cont = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            // Inflated with no parent, so the row's layout parameters come from the list rather
            // than from the XML root.
            v = vi.inflate(R.layout.mood_light_cards, null);

        }

        // Resolved again on every bind, so a recycled view always works on the item at its current
        // position.
        final MoodColorItem p = items.get(position);

        final Button color1 = (Button) v.findViewById(R.id.mood_color1);
        final Button color2 = (Button) v.findViewById(R.id.mood_color2);
        final Button color3 = (Button) v.findViewById(R.id.mood_color3);
        TextView text = (TextView) v.findViewById(R.id.mood_color_name); 
        
 
        // Rows named "random", in any letter case, get no pick listeners, and lose those a
        // recycled view brings from another row.
        if(!p.getColorName().toLowerCase().equals("random"))
        {
	        color1.setOnClickListener(new View.OnClickListener(){
				
	
				@Override
				public void onClick(View view) {
					ColorPickerDialog colorDialog;
	
					// The dialog opens at the item's current color, and the alpha slider is turned
					// on, so the picked int keeps its alpha channel.
					colorDialog = new ColorPickerDialog(cont,p.getColor1());
	
					
					colorDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
						
						@Override
						public void onColorChanged(int color) {
							// The item is updated before the button is repainted, and the repaint
							// reads the color back from the item, so the button and the data
							// cannot drift apart.
							p.setColor1(color);
							GradientDrawable shape;
							LayerDrawable layers;
							
							// The background was mutated during bind, so painting its round layer
							// here changes only this button.
							layers = (LayerDrawable)color1.getBackground();
		       	    	   	shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);  
							shape.setColor(p.getColor1());			
						}


					});
					
					colorDialog.setAlphaSliderVisible(true);
					colorDialog.show();
					
				}
			});
	        
	        // Same pattern as color1, bound to the item's second color.
	        color2.setOnClickListener(new View.OnClickListener(){
				
				
	
				@Override
				public void onClick(View view) {
					ColorPickerDialog colorDialog;
	
					colorDialog = new ColorPickerDialog(cont,p.getColor2());
	
					
					colorDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
						
						@Override
						public void onColorChanged(int color) {
							p.setColor2(color);
							GradientDrawable shape;
							LayerDrawable layers;
							
							layers = (LayerDrawable)color2.getBackground();
		       	    	   	shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);  
							shape.setColor(p.getColor2());			
						}


					});
					
					colorDialog.setAlphaSliderVisible(true);
					colorDialog.show();
					
				}
			});
	        
	        // Same pattern as color1, bound to the item's third color.
	        color3.setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View view) {
					ColorPickerDialog colorDialog;
	
					colorDialog = new ColorPickerDialog(cont,p.getColor3());
	
					
					colorDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
						
						@Override
						public void onColorChanged(int color) {
							p.setColor3(color);
							GradientDrawable shape;
							LayerDrawable layers;
							
							layers = (LayerDrawable)color3.getBackground();
		       	    	   	shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);  
							shape.setColor(p.getColor3());			
						}


					});
					
					colorDialog.setAlphaSliderVisible(true);
					colorDialog.show();
					
				}
			});
        } else {
	        color1.setOnClickListener(null);
	        color2.setOnClickListener(null);
	        color3.setOnClickListener(null);
        }

  
        if (p != null) {
        	// Only the name text and the fills are rebound; the listeners were set above.
        	text.setText(p.getColorName());

        	LayerDrawable layers;
        	GradientDrawable shape;
        	
        	// All three buttons are repainted on every bind so recycled views do not keep the
        	// previous row's colors. mutate() gives each button its own fill, not one shared by
        	// every button from this drawable.
        	layers = (LayerDrawable)color1.getBackground().mutate();
        	shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);       
            shape.setColor(p.getColor1());

        	layers = (LayerDrawable)color2.getBackground().mutate();
        	shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);       
            shape.setColor(p.getColor2());
            
        	layers = (LayerDrawable)color3.getBackground().mutate();
        	shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.selectable_round_button);       
            shape.setColor(p.getColor3());
        }
        return v;
	}
}
