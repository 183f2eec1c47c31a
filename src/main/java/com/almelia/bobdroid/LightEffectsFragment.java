package com.almelia.bobdroid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages through the light effects. Mood comes first and sets its own mode once bound; every page
 * selected later is told through fragmentBecameVisible().
 */
public class LightEffectsFragment extends Fragment {

	private static final int[] TITLES = {R.string.mood, R.string.flags, R.string.rainbow, R.string.music, R.string.wake_light};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ViewPager pager = (ViewPager) inflater.inflate(R.layout.fragment_light_effects, null);
		final FragmentPagerAdapter adapter = new FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0: return new MoodFragment();
				case 1: return new FlagsFragment();
				case 2: return new RainbowFragment();
				case 3: return new MusicFragment();
				default: return new WakeLightFragment();
				}
			}

			@Override
			public int getCount() {
				return TITLES.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(TITLES[position]);
			}
		};
		// Every page stays created, so a page coming back does not rerun its start-up (Mood's
		// own switch to mode 3) behind the page that is shown.
		pager.setOffscreenPageLimit(TITLES.length - 1);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				Object page = adapter.instantiateItem(pager, position);
				if (page instanceof MainActivity.FragmentVisibleInterface) {
					((MainActivity.FragmentVisibleInterface) page).fragmentBecameVisible();
				}
			}
		});
		return pager;
	}
}
