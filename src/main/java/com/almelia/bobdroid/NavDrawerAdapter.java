/*
 * Builds navigation drawer rows from NavDrawerItem objects, picking a layout by the item's flags:
 * space, divider, text-only button, or a regular item with icon and text. A regular item shows its
 * selected icon and the action bar color when its position is the drawer list's checked position.
 */
package com.almelia.bobdroid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class NavDrawerAdapter extends ArrayAdapter<NavDrawerItem> {

	Context context;
	int layoutResId; //ID of layout
	List<NavDrawerItem> drawerItemList; //list of nav drawer items
	/**
	 * Held only to read which position is checked.
	 */
	ListView drawerList;

	//constructor
	public NavDrawerAdapter(Context context, int resource, List<NavDrawerItem> objects, ListView drawerList) {
		super(context, resource, objects);
		this.context = context;
		this.layoutResId = resource;
		this.drawerItemList = objects;
		this.drawerList = drawerList;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		NavDrawerItem item = drawerItemList.get(position);
		LayoutInflater li = LayoutInflater.from(context);
		// Flags are tested in the order space, divider, button, so an item marked both space and
		// divider renders as a space. A new view is inflated on every call; convertView is not
		// reused.
		if(item.isSpace())
			v = li.inflate(R.layout.nav_drawer_space, null);
		else if(item.isDivider())
			v = li.inflate(R.layout.nav_drawer_divider, null);
		else if(item.isButton())
		{
			v = li.inflate(R.layout.nav_drawer_button, null);
			TextView name = (TextView) v.findViewById(R.id.nav_drawer_item_text);
			name.setText(item.getName());
		}
		else
		{
			v = li.inflate(R.layout.nav_drawer_item, null);
			TextView name = (TextView) v.findViewById(R.id.nav_drawer_item_text);
			ImageView icon = (ImageView) v.findViewById(R.id.nav_drawer_item_icon);
			name.setText(item.getName());

			// With nothing checked this returns -1, so every item shows its normal icon and text
			// color.
			if(drawerList.getCheckedItemPosition() == position)
			{
				icon.setImageResource(item.getSelectedImg());
				name.setTextColor(context.getResources().getColor(R.color.actionbar));
			}
			else
			{
				icon.setImageResource(item.getImg());
				name.setTextColor(context.getResources().getColor(R.color.nav_drawer_text_color));
			}
		}
		
		return v;
	}

}
