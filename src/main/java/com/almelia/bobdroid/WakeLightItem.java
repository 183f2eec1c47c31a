/*
 * Holds one wake light entry as plain mutable state: a label, an id, a colour, an hour and minute,
 * an on switch, a repeat flag and one flag per weekday. The label, id, hours and minutes are set
 * only by the constructor, while the colour, the switch, repeat and each day flag have setters so
 * they can change after the entry is built.
 */
package com.almelia.bobdroid;

/**
 * One wake light entry: its time, colour, on switch, repeat flag and the seven days it repeats on.
 */
public class WakeLightItem {

	private String label;
	private String id;
	private int color;
	private int hours;
	private int minutes;
	private boolean on;
	private boolean repeat;
	/**
	 * Each day flag is stored on its own, apart from repeat; nothing here clears the days when
	 * repeat is turned off.
	 */
	private boolean monday, tuesday, wednesday, thursday, friday, saturday, sunday;

	/**
	 * Takes the days in Monday-to-Sunday order, so a swapped argument silently moves a day. Hours
	 * and minutes are stored with no range check: a caller passing 25 and 61 keeps exactly those
	 * values.
	 */
	public WakeLightItem(String label, String id, int color, int hours, int minutes, boolean on, boolean repeat,
			boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday,
			boolean saturday, boolean sunday) {
		this.label = label;
		this.id = id;
		this.color = color;
		this.hours = hours;
		this.minutes = minutes;
		this.on = on;
		this.repeat = repeat;
		this.monday = monday;
		this.tuesday = tuesday;
		this.wednesday = wednesday;
		this.thursday = thursday;
		this.friday = friday;
		this.saturday = saturday;
		this.sunday = sunday;
	}

	public String getID() {
		return id;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getHours() {
		return hours;
	}

	public int getMinutes() {
		return minutes;
	}

	public boolean getSwitch() {
		return on;
	}

	public void setSwitch(boolean on) {
		this.on = on;
	}

	public boolean getRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public boolean getMonday() {
		return monday;
	}

	public void setMonday(boolean monday) {
		this.monday = monday;
	}

	public boolean getTuesday() {
		return tuesday;
	}

	public void setTuesday(boolean tuesday) {
		this.tuesday = tuesday;
	}

	public boolean getWednesday() {
		return wednesday;
	}

	public void setWednesday(boolean wednesday) {
		this.wednesday = wednesday;
	}

	public boolean getThursday() {
		return thursday;
	}

	public void setThursday(boolean thursday) {
		this.thursday = thursday;
	}

	public boolean getFriday() {
		return friday;
	}

	public void setFriday(boolean friday) {
		this.friday = friday;
	}

	public boolean getSaturday() {
		return saturday;
	}

	public void setSaturday(boolean saturday) {
		this.saturday = saturday;
	}

	public boolean getSunday() {
		return sunday;
	}

	public void setSunday(boolean sunday) {
		this.sunday = sunday;
	}
}
