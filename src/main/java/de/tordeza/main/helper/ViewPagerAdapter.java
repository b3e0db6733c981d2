/*
 * Supplies ViewPager2 pages: each page is a new fragment stack of the main or the settings kind,
 * told its page index. The page count is fixed per kind.
 */
package de.tordeza.main.helper;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.fragment.FragmentStack;
import de.tordeza.main.fragment_settings.FragmentSettingsStack;
import de.tordeza.mobile.R;

public class ViewPagerAdapter extends FragmentStateAdapter
{
	ViewPagerType viewPagerType;
	boolean showSkins;

	public ViewPagerAdapter(ActivityFragmentController fragmentActivity, ViewPagerType viewPagerType)
	{
		super(fragmentActivity);
		// Decided once at construction: the skins page is offered only when more than one skin
		// name is defined.
		this.showSkins = fragmentActivity.getResources().getStringArray(R.array.skins_name).length > 1;
		this.viewPagerType = viewPagerType;
	}

	public ViewPagerAdapter(Fragment fragment, ViewPagerType viewPagerType)
	{
		super(fragment);
		this.showSkins = fragment.getResources().getStringArray(R.array.skins_name).length > 1;
		this.viewPagerType = viewPagerType;
	}

	@Override
	public Fragment createFragment(int tabPageNumber) {
		Fragment fragment;
		// Each new fragment learns its page index through its tabPageNumber field.
		if (viewPagerType == ViewPagerType.MAIN) {
			fragment = new FragmentStack();
			((FragmentStack) fragment).tabPageNumber = tabPageNumber;
		}
		else
		{
			fragment = new FragmentSettingsStack();
			((FragmentSettingsStack) fragment).tabPageNumber = tabPageNumber;
		}
		return fragment;
	}

	@Override
	public int getItemCount() {
		// The main pager has 4 pages; the settings pager has 3 when skins are shown, otherwise 2.
		return viewPagerType == ViewPagerType.MAIN ? 4 : (showSkins ? 3 : 2);
	}

	public enum ViewPagerType
	{
		MAIN,
		SETTINGS
	}
}
