/*
 * A bound service whose public fields hold the shared light state: colors, mode, mood, rainbow,
 * music and zone settings. Clients read and write these fields directly after binding. connect,
 * resume and disconnect have empty bodies here, marked as places for overriding. onBind returns a
 * MyLocalBinder whose getService hands back this same instance, which only works for clients in
 * the same process.
 */
package com.almelia.bobdroid;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class NetworkService extends Service {

	public int red = 0;
	public int green = 0;
	public int blue = 0;

	public String flag;

	public String ip;
	public String port;

	// sending data to activity
	public static final String BROADCAST_ACTION = "com.almelia.bobdroid.sendtoactivity";
	Intent intent;

	public int mood_delay;
 	public int mood_position;
    public int rainbow_color;
    public float rainbow_val;
    public float rainbow_sat;	
	public int rainbow_delay;

    public int red2 = 0;
    public int green2 = 0;
    public int blue2 = 0;

    public int music_mic_vol;
    public int music_flash_color;
    public int music_bg_color;
    public boolean music_flash_random = false;
    public boolean music_bg_random = false;
    public boolean music_bg_rainbow = false;
    public boolean music_mood_random = false;
    public int music_mood_color1;
    public int music_mood_color2;
    public int music_mood_color3;

 
    public boolean rainbow_counterclock = true;
    
    public int color;
    public int color2;
    public int color3;

    /**
     * Starts at 1; volatile so that a write from one thread is seen by threads that poll it.
     */
    public volatile int mode = 1;

    public int zone_top_color;
    public int zone_bottom_color;
    public int zone_left_color;
    public int zone_right_color;
    	
    public boolean zone_rainbow = false;	
    public boolean zone_rainbow_on = false;
    
    public String priority;
	// volatile: the workers poll these in busy loops, which would never see a plain field change.
	public volatile boolean isConnected = false;
	public volatile boolean colorChanged = false;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Empty body here; calling it on this class has no effect.
	 */
	public void connect() {
		//OVERLOAD
	}

	
	public void resume() {
		//OVERLOAD
	}
	
	public void disconnect(){
		//OVERLOAD
	}

	// Class for clients to access.
	public class MyLocalBinder extends Binder {
		/**
		 * Returns the running service itself, so clients get direct access to its fields.
		 */
		NetworkService getService() {
			return NetworkService.this;
		}
	}

	// BELOW CODE HAS TO DO WITH BINDING/COMMUNICATING WITH COMPONENTS

	// Binder given to clients
	private final IBinder myBinder = new MyLocalBinder();

	@Override
	public IBinder onBind(Intent arg0) {
		return myBinder;
	}

	private float[] hsv = new float[3];
}
