/*
 * Holds one drawer row: a name, a normal and a selected icon resource id, and the flags
 * NavDrawerAdapter tests to pick a layout. Each constructor sets up one kind of row; fields it
 * skips keep their defaults, so a space or divider has an empty name and icon ids of 0.
 */
package com.almelia.bobdroid;

public class NavDrawerItem {

	private int imgResId;
	private int selectedImgResId;
	private String name = "";
	private boolean isButton = false;
	private boolean isSpace = false;
	private boolean isDivider = false;
	
	public NavDrawerItem(String name, int imgResId, int selectedImgResId) {
		this.name = name;
		this.imgResId = imgResId;
		this.selectedImgResId = selectedImgResId;
	}
	
	/**
	 * Passing false gives a regular row whose icon ids stay 0.
	 */
	public NavDrawerItem(String name, boolean isButton) {
		this.name = name;
		this.isButton = isButton;
	}	
	/**
	 * Both flags may be set; the adapter then treats the row as a space.
	 */
	public NavDrawerItem(boolean isSpace,boolean isDivider) {
		this.isSpace = isSpace;
		this.isDivider = isDivider;
	}	
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getName(){
		return name;
	}
	
	public void setImg(int imgResId){
		this.imgResId = imgResId;
	}
	
	public int getImg(){
		return imgResId;
	}
	
	public void setSelectedImg(int selectedImgResId){
		this.selectedImgResId = selectedImgResId;
	}
	
	public int getSelectedImg(){
		return selectedImgResId;
	}

	public void setIsButton(boolean isButton){
		this.isButton = isButton;
	}
	
	public boolean isButton(){
		return isButton;
	}

	public boolean isSpace(){
		return isSpace;
	}

	public boolean isDivider(){
		return isDivider;
	}

}
