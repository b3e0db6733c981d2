/*
 * Hosts three settings tabs in a ViewPager2 whose pages come from ViewPagerAdapter in SETTINGS
 * mode, with a TabLayout bound through TabLayoutMediator for icons and labels. When a tab is left,
 * the top fragment of that page's child stack saves its state into a per-tab Bundle. When a tab is
 * chosen again, that same Bundle is handed back to the top fragment's onViewStateRestored.
 * Action-bar clicks are forwarded to the top fragment of the visible page. Tab bar height and
 * label placement follow screen orientation, both on view creation and on configuration change.
 */
package de.tordeza.main.fragment_settings;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import de.tordeza.main.fragment.FragmentExt;
import de.tordeza.main.helper.ViewPagerAdapter;
import de.tordeza.main.interfaces.FragmentActionBarInterface;
import de.tordeza.mobile.R;

import java.util.List;

public class FragmentSettings extends FragmentExt {
	
	private Activity contextActivity;
	private FragmentSettings contextFragment;
	
	private TabLayout tabLayout;
	private ViewPager2 viewPager;
	private SparseArray<Bundle> aBundles;
	
	@Override
	public void ActionBarClickListener(@SuppressWarnings("unused") View view) {
		//get last fragment
		Fragment lastFragment = getLastFragment(getVisibleFragmentStack());
		
		// getLastFragment yields null only when no page is visible; otherwise the top fragment is
		// cast, so every fragment pushed onto a page stack must implement
		// FragmentActionBarInterface or the cast throws ClassCastException.
		if(lastFragment != null) {
			((FragmentActionBarInterface)lastFragment).ActionBarClickListener(view);
		}
	}
	
	public FragmentSettings() {
		//Required empty public constructor
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_settings, container, false);
	}
	
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		//tablayout
		tabLayout = view.findViewById(R.id.tab_layout);
		// Must run after tabLayout is assigned, because it reads and replaces the tab bar's layout
		// params.
		updateTabBarHeight();
		
		//bundles
		aBundles = new SparseArray<>();
		// One Bundle per tab position 0 to 2, matching the three cases in configureTab; the
		// listeners look bundles up by tab position, so a position without an entry would pass
		// null.
		aBundles.append(0, new Bundle());
		aBundles.append(1, new Bundle());
		aBundles.append(2, new Bundle());
		
		//tabbar handler
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(@NonNull TabLayout.Tab tab) {
				int fragmentCount = getChildFragmentManager().getFragments().size();
				// The child list index is treated as the tab position; the guard skips positions
				// with no child yet, e.g. position 2 while only two children exist.
				if(fragmentCount > tab.getPosition()) {
					//selected tab
					List<Fragment> fragmentStack = getChildFragmentManager().getFragments().get(tab.getPosition()).getChildFragmentManager().getFragments();
					// The last entry of the page's own child stack is the active fragment; an
					// empty stack gives index -1 and throws.
					Fragment activeFragment = fragmentStack.get(fragmentStack.size() - 1);
					// Returns the state saved on unselect, so for example
					// FragmentSettingsConfigurators reads its "connection" back from this bundle.
					activeFragment.onViewStateRestored(aBundles.get(tab.getPosition()));
				}
			}
			
			@Override
			public void onTabUnselected(@NonNull TabLayout.Tab tab) {
				int fragmentCount = getChildFragmentManager().getFragments().size();
				if(fragmentCount > tab.getPosition()) {
					//active tab
					List<Fragment> fragmentStack = getChildFragmentManager().getFragments().get(tab.getPosition()).getChildFragmentManager().getFragments();
					Fragment activeFragment = fragmentStack.get(fragmentStack.size() - 1);
					// The same Bundle object is reused for each save on this tab, so a later save
					// overwrites keys of the same name.
					activeFragment.onSaveInstanceState(aBundles.get(tab.getPosition()));
				}
			}
			
			@Override
			public void onTabReselected(@NonNull TabLayout.Tab tab) { }
		});
		
		//viewpager
		viewPager = view.findViewById(R.id.view_pager);
		viewPager.setAdapter(createPagerAdapter());
		// Swiping is off, so pages change only through tab selection.
		viewPager.setUserInputEnabled(false);
		
		// The mediator creates one tab per adapter item and calls configureTab for each; it needs
		// the adapter set above before attach().
		new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
			@Override
			public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
				//and configure
				configureTab(tab, position);
			}
		}).attach();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.contextActivity = getActivity();
		this.contextFragment = this;
	}
	
	private void configureTab(@NonNull TabLayout.Tab tab, int position) {
		// Positions outside 0 to 2 leave the tab with no icon and no text.
		switch (position) {
			case 0:
				tab.setIcon(R.drawable._database);
				tab.setText(R.string.configurations_serverlist);
				break;
			case 1:
				tab.setIcon(R.drawable._favorite);
				tab.setText(R.string.configurations_quickactions);
				break;
			case 2:
				tab.setIcon(R.drawable._paintbrush);
				tab.setText(R.string.configurations_skins);
				break;
		}
	}
	
	private ViewPagerAdapter createPagerAdapter() {
		return new ViewPagerAdapter(this, ViewPagerAdapter.ViewPagerType.SETTINGS);
	}
	
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		updateTabBarHeight();
	}
	
	private void updateTabBarHeight() {
		//orientation
		boolean landscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		
		//update height
		ViewGroup.LayoutParams layoutParams = tabLayout.getLayoutParams();
		// 35 dp in landscape, 50 dp otherwise, converted to pixels; at a display density of 2.0,
		// 50 dp becomes 100 px.
		layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (landscape ? 35 : 50), getResources().getDisplayMetrics());
		tabLayout.setLayoutParams(layoutParams);
		
		//inline labels in landscape
		tabLayout.setInlineLabel(landscape);
	}
	
	/**
	 * Get current visible fragment stack.
	 *
	 * @return Fragment: visible fragment
	 */
	public Fragment getVisibleFragmentStack() {
		// Returns the first visible child page, or null when none is visible.
		for(Fragment fragment : getChildFragmentManager().getFragments()) {
			if(fragment.isVisible()) return fragment;
		}
		return null;
	}
	
	/**
	 * Get last fragment from parent fragment.
	 *
	 * @param fragment is fragment by containing childs
	 * @return Fragment: active fragment
	 */
	public Fragment getLastFragment(Fragment fragment) {
		if(fragment != null) {
			List<Fragment> fragmentStack = fragment.getChildFragmentManager().getFragments();
			// The top of the stack is the last list entry; an empty child list throws
			// IndexOutOfBoundsException.
			return fragmentStack.get(fragmentStack.size() - 1);
		}
		else return null;
	}
	
}
