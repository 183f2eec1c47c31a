/*
 * Hosts the app's main screen: a navigation drawer whose rows either swap a content fragment or
 * launch a separate activity, plus a toolbar switch that connects or disconnects a background
 * network service. onCreate starts the service, fills the drawer and shows the first screen, and
 * onResume binds to the service. Once the bind succeeds, the fragments push colors, modes and
 * flags into it through the public setters, each of which does nothing until isBound is true. The
 * service reports its link state back through a broadcast that moves the switch, and the switch's
 * listener calls connect or disconnect on the service.
 */
package com.almelia.bobdroid;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ActionBarActivity {


	/**
	 * Name of the private preference file opened first in onCreate.
	 */
	public static final String PREFS_NAME = "com.almelia.bobdroid";
	/**
	 * Drawer state kept by the drawer listener and first read from the layout in onPostCreate; the
	 * toolbar navigation click reads it to decide whether to open or close.
	 */
	private boolean isDrawerOpened;
	
	private Toolbar toolbar; 
	private CharSequence title;
	
	private SwitchCompat connect;
	
	private Intent service_intent;
	/**
	 * Null until onServiceConnected runs, which is why every setter below checks isBound before it
	 * touches this field.
	 */
	private NetworkService myService; 	
	// volatile: the fragments wait for it on their own threads, which would never see a plain field change.
	public volatile boolean isBound = false;

	private SharedPreferences settings;
	private SharedPreferences system_settings;

	private DrawerLayout drawerLayout;	
	private ScrimInsetsFrameLayout scrimFrameLayout;
	private ListView drawerList;
	private NavDrawerAdapter drawerAdapter;
	private List<NavDrawerItem> dataList;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Index shared by dataList and drawerList, so the same number picks both the title and the
	 * checked row; positions 6 to 8 never get stored here, because those cases return early.
	 */
	private int selectedItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		dataList = new ArrayList<NavDrawerItem>();
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
				
		//────────────────────────────────────────────────────────────────────────────
		//setup hamburger
		toolbar.setNavigationOnClickListener(new View.OnClickListener(){
			  @Override
			  public void onClick(View v) {
				// Toggles against the tracked flag rather than asking the layout, so it relies on
				// the drawer listener keeping isDrawerOpened current.
				if (isDrawerOpened){		
					  drawerLayout.closeDrawer(scrimFrameLayout);
				}else{
					  drawerLayout.openDrawer(scrimFrameLayout);
				}
			  }
			});
		//────────────────────────────────────────────────────────────────────────────
		


		
		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        system_settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        // The "hyperion" preference picks the service class here. onServiceConnected casts by the
        // binder it is handed, so a later change of the key does not break the binding.
        if(system_settings.getBoolean("hyperion", false) == true)
        {
        	service_intent = new Intent(this, HyperionNetworkService.class);
        	Log.w("BobDroid", "HYPERION SERVICE");
        }
        else
        {
        	service_intent = new Intent(this, BoblightNetworkService.class);
        	Log.w("BobDroid", "BOBLIGHT SERVICE");        	
        }
        
        scrimFrameLayout = (ScrimInsetsFrameLayout) findViewById(R.id.scrimInsetsFrameLayout);

		// Starting the service here keeps it running apart from any binding; onResume binds with
		// flags 0, which does not create a service, so the bind only connects if this start came
		// first.
		startService(service_intent);
		
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		drawerList = (ListView) findViewById(R.id.nav_drawer);
		
		//────────────────────────────────────────────────────────────────────────────
		//  FILL DATALIST WITH DATA
		dataList.add(new NavDrawerItem(true, false)); // adding list header
		// Row order is part of selectItem's contract: 0 header, 1 to 4 fragment screens, 5
		// divider, and 6 to 8 separate activities. Inserting a row shifts every case number there.
		dataList.add(new NavDrawerItem(getString(R.string.const_light), R.drawable.ic_light_bulb, R.drawable.ic_light_bulb_selected));
		dataList.add(new NavDrawerItem(getString(R.string.light_board), R.drawable.ic_light_bulb, R.drawable.ic_light_bulb_selected));
		dataList.add(new NavDrawerItem(getString(R.string.zone_light), R.drawable.ic_light_bulb, R.drawable.ic_light_bulb_selected));
		dataList.add(new NavDrawerItem(getString(R.string.light_effects), R.drawable.ic_light_bulb, R.drawable.ic_light_bulb_selected));
		dataList.add(new NavDrawerItem(false, true)); // adding a divider
		dataList.add(new NavDrawerItem(getString(R.string.settings), true));
		dataList.add(new NavDrawerItem(getString(R.string.about), true));
		dataList.add(new NavDrawerItem(getString(R.string.feedback), true));
		//────────────────────────────────────────────────────────────────────────────

		drawerAdapter = new NavDrawerAdapter(this, R.layout.nav_drawer_item, dataList, drawerList);
		drawerList.setAdapter(drawerAdapter);
		
		//────────────────────────────────────────────────────────────────────────────
		// ACTION BAR TOGGLE
		
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close){
		};
		
		//────────────────────────────────────────────────────────────────────────────
			
		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            float mPreviousOffset = 0f;

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // While the drawer is open the bar shows the app name; onSaveInstanceState reads
                // the bar, so a state saved in that moment stores the app name as the title.
                setTitle(getResources().getString(R.string.app_name));
                isDrawerOpened = true;
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Restores the current screen's name, looked up by selectedItem in the same list
                // the drawer shows.
                setTitle(dataList.get(selectedItem).getName());
                isDrawerOpened = false;
                supportInvalidateOptionsMenu();
            }

        }); 
		
		drawerLayout.setStatusBarBackground(R.color.statusbar);

		drawerList.setOnItemClickListener(new DrawerItemClickListener());
		
		// selectItem commits a fresh fragment for the saved position, then the saved title
		// overrides the one selectItem just set.
		if (savedInstanceState != null) {
			  selectedItem = savedInstanceState.getInt("selected_item");
			  selectItem(selectedItem);			  
			  setTitle(savedInstanceState.getString("title"));
		}else{
			 // First launch opens position 1, the first fragment screen after the header.
			 selectItem(1); 
			 selectedItem = 1;
		}

			
	}

	
	
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
        	// The adapter position is passed through unchanged, so it must line up with dataList's
        	// indices.
        	selectItem(position);
        }
    }
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
        // After a restore the drawer may already be open, so the flag is read from the layout
        // instead of assumed false.
        isDrawerOpened = drawerLayout.isDrawerOpen(GravityCompat.START);
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs again on each supportInvalidateOptionsMenu from the drawer listener, so the switch
		// reference and its listener are fetched and set anew each time.
		connect = (SwitchCompat) menu.findItem(R.id.menu_switch).getActionView().findViewById(R.id.ab_switch);
		// The connected test depends on the service type: the Boblight service is judged by
		// whether its worker thread is alive, any other by its isConnected field. The switch is
		// only ever turned on here, never off.
		if(isBound)if(myService instanceof BoblightNetworkService ? ((BoblightNetworkService) myService).thread.isAlive() : myService.isConnected)connect.setChecked(true);
		
		
		// CompoundButton fires this only when the checked state really changes, and that includes
		// changes made by updateUI from a broadcast, so a broadcast can also drive connect or
		// disconnect.
		connect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					myService.connect();
					
					
				}else{
					myService.disconnect();
				}
				
			}
		});
		return super.onPrepareOptionsMenu(menu);
	}
	



	
	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("selected_item",selectedItem);
		// Reads the title back from the action bar rather than the title field; both are set
		// together in setTitle.
		outState.putString("title", getSupportActionBar().getTitle().toString());
		
	}
	
	
	
	/**
	 * Positions 1 to 4 replace the content fragment and become the selection; 6 to 8 open an
	 * activity and leave the selection and title as they were. For example, position 7 closes the
	 * drawer, re-checks the old row, starts the about screen and returns.
	 */
	private void selectItem(int position) {
        String tag = "";
		// Positions with no case, such as the header at 0 and the divider at 5, keep this blank
		// Fragment.
		Fragment fragment = new Fragment();
		switch (position) {
		case 1:fragment = new ConstFragment();
			   break;
			   
		case 2:fragment = new BoardFragment();
		       break;
		   
		case 3:fragment = new ZoneFragment();
		       break;

		case 4:fragment = new LightEffectsFragment();
		       break;

		case 6:drawerLayout.closeDrawer(scrimFrameLayout);
			   // Re-checks the row of the screen still on show, since the tap on the activity row
			   // would otherwise leave that row highlighted.
			   drawerList.setItemChecked(selectedItem, true);		
			   Intent settings = new Intent(MainActivity.this, SettingsActivity.class);			   
			   startActivity(settings);
		       return;

		case 7:drawerLayout.closeDrawer(scrimFrameLayout);
			   drawerList.setItemChecked(selectedItem, true);		
			   Intent about = new Intent(MainActivity.this, AboutActivity.class);			   
			   startActivity(about);
		       return;

		case 8:drawerLayout.closeDrawer(scrimFrameLayout);
			   drawerList.setItemChecked(selectedItem, true);		
			   Intent feedback = new Intent(MainActivity.this, FeedbackActivity.class);			   
			   startActivity(feedback);
		       return;

		  

		    
		default:
			break;
		}
	
		
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The empty tag means fragments cannot be told apart by tag later; replace drops whatever
        // fragment the container held.
        fragmentManager.beginTransaction().replace(R.id.container, fragment, tag).commit();
        

        // Done after the commit so the highlight, selectedItem and title all move to the new
        // position together.
        drawerList.setItemChecked(position, true);


        selectedItem = position;
         
        // Set action bar title
        setTitle(dataList.get(position).getName());
        // Close drawer
        drawerLayout.closeDrawer(scrimFrameLayout);
		
		
		 
	}
	
	@Override
	public void setTitle(CharSequence title) {
	    // Keeps the title in a field as well as on the support action bar, which is the one
	    // onSaveInstanceState reads.
	    this.title = title;
	    getSupportActionBar().setTitle(title);
	}
	

	public interface FragmentVisibleInterface {
		public void fragmentBecameVisible();
	}
	
	

	
	/**
	 * This uses the "switch" extra and treats a missing extra as false. It needs connect, which is
	 * set only once the options menu has been prepared; before that the broadcast is dropped.
	 */
	private void updateUI(Intent intent) {
		if (connect != null) connect.setChecked(intent.getBooleanExtra("switch", false));
	}
	
	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts sent while the activity is
	 * paused never reach the switch.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  
		        updateUI(intent);
		    }
		};
	
	// Picks the binder type matching the bound service
	public ServiceConnection myConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
		IBinder service) {
			// The binder's class tells which service was bound; any binder that is not the
			// Hyperion one is cast as the Boblight one.
			if(service instanceof HyperionNetworkService.MyLocalBinder)
			{
				HyperionNetworkService.MyLocalBinder binder = (HyperionNetworkService.MyLocalBinder)service;
				myService = binder.getService();
				isBound = true;		
			}else{
				BoblightNetworkService.MyLocalBinder binder = (BoblightNetworkService.MyLocalBinder)service;
				myService = binder.getService();
				isBound = true;		
			}

		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Called only when the service connection is lost, not after unbindService; the
			// setters then stop writing to myService.
			isBound = false;
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Binding happens on every resume and is undone in onPause, so myService holds a valid
		// value only while the activity is in front.
		bindService(service_intent, myConnection, 0);
		if(system_settings.getBoolean("hyperion", false) == true)
		{
			registerReceiver(broadcastReceiver, new IntentFilter("com.almelia.bobdroid.sendtoactivity"));	
		}else{
			registerReceiver(broadcastReceiver, new IntentFilter("com.almelia.bobdroid.sendtoactivity"));	
		}
		


	}

	@Override
	public void onPause() {
	    super.onPause();
		// Undoes the registration from onResume; the two must stay paired, because unregistering a
		// receiver that is not registered throws.
		unregisterReceiver(broadcastReceiver);
		if (isBound) {
			unbindService(myConnection);			
		}
	}
	

	
	/**
	 * Like every setter below, this writes straight into a field of the bound service; while
	 * unbound the value is dropped, not kept for later.
	 */
	public void setColor(int color) {
		if (isBound)
		{
			myService.color = color;
		}
	}
	
	public void setColor2(int color) {
		if (isBound)
		{
			myService.color2 = color;
		}
	}	
	
	public void setColor3(int color) {
		if (isBound)
		{
			myService.color3 = color;
		}
	}	
	
	public void setColorZoneTop(int color) {
		if (isBound)
		{
			myService.zone_top_color = color;
		}
	}		

	public void setColorZoneBottom(int color) {
		if (isBound)
		{
			myService.zone_bottom_color = color;
		}
	}	

	public void setColorZoneLeft(int color) {
		if (isBound)
		{
			myService.zone_left_color = color;
		}
	}		

	public void setColorZoneRight(int color) {
		if (isBound)
		{
			myService.zone_right_color = color;
		}
	}	
	
	/**
	 * Unlike the plain setters, this one and setColorChanged also call resume() so that the
	 * service acts on the change.
	 */
	public void setZoneRainbow(boolean rainbow) {
		if (isBound)
		{
			myService.zone_rainbow = rainbow;
			myService.resume();	
		}
	}	
	
	/**
	 * Reads zone_rainbow_on, a different field from the one setZoneRainbow writes, and answers
	 * false while unbound.
	 */
	public boolean getZoneRainbow() {
		if(isBound){
			return myService.zone_rainbow_on;
		}else{
			return false;
		}
	}
	
	public void setColorChanged(boolean changed) {
		if (isBound)
		{
			myService.colorChanged = changed;
			myService.resume();	
		}
	}	

	public void setMode(int md) {
		if (isBound)
		{
			myService.mode = md;
		}
	}

	public void setMoodPosition(int mood_position) {
		if (isBound)
		{
			myService.mood_position = mood_position;
		}
	}	
	
	public void setMoodDelay(int mood_delay) {
		if (isBound)
		{
			myService.mood_delay = mood_delay;
		}
	}	
	
	public void setRainbowDelay(int rainbow_delay) {
		if (isBound)
		{
			myService.rainbow_delay = rainbow_delay;
		}
	}	
	
	public void setRainbowSat(int rainbow_sat) {
		if (isBound)
		{
			myService.rainbow_sat = rainbow_sat;
		}
	}

	public void setRainbowVal(int rainbow_val) {
		if (isBound)
		{
			myService.rainbow_val = rainbow_val;
		}
	}	
	
	public void setRainbowClock(boolean clock) {
		if (isBound)
		{
			myService.rainbow_counterclock = clock;
		}
	}
	
	public void setMicVol(int mic_vol) {
		if (isBound)
		{
			myService.music_mic_vol = mic_vol;
		}
	}	
	
	public void setMusicFlashRandom(boolean rnd) {
		if (isBound)
		{
			myService.music_flash_random = rnd;
		}
	}	
	
	public void setMusicBackRandom(boolean rnd) {
		if (isBound)
		{
			myService.music_bg_random = rnd;
		}
	}	

	public void setMusicBackRainbow(boolean rainbow) {
		if (isBound)
		{
			myService.music_bg_rainbow = rainbow;
		}
	}	
	
	public void setMusicMoodRandom(boolean rnd) {
		if (isBound)
		{
			myService.music_mood_random = rnd;
		}
	}

	public void setMusicFlashColor(int color) {
		if (isBound)
		{
			myService.music_flash_color = color;
		}
	}	
	
	public void setMusicBackColor(int color) {
		if (isBound)
		{
			myService.music_bg_color = color;
		}
	}		
	
	public void setMusicMoodColor1(int color) {
		if (isBound)
		{
			myService.music_mood_color1 = color;
		}
	}	

	public void setMusicMoodColor2(int color) {
		if (isBound)
		{
			myService.music_mood_color2 = color;
		}
	}	

	public void setMusicMoodColor3(int color) {
		if (isBound)
		{
			myService.music_mood_color3 = color;
		}
	}	

	public void setFlag(String flag) {
		if (isBound)
		{
			myService.flag = flag;
		}
	}


}
