/*
 * Hosts the main screen: four tab pages in a ViewPager2 linked to a TabLayout, where each page
 * fragment holds its own stack of child fragments. The toolbar's icon and text buttons forward
 * clicks to the top child fragment of the visible page. The back key pops that page's child stack
 * before leaving. When tabs switch, the top child's state is saved into, and later restored from,
 * a per-tab Bundle in aBundles. Incoming intents are passed to ActivityIntentHelper both on create
 * and on onNewIntent, and each onCreate checks whether the app is exempt from battery
 * optimization.
 */
package de.tordeza.main.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toolbar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import de.tordeza.library.http.CustomTrustManager;
import de.tordeza.library.server.ServerConnectionItem;
import de.tordeza.main.fragment.FragmentNotifications;
import de.tordeza.main.helper.ActivityIntentHelper;
import de.tordeza.main.helper.DialogFragmentController;
import de.tordeza.main.helper.ViewPagerAdapter;
import de.tordeza.main.interfaces.ActionBarHelperInterface;
import de.tordeza.main.interfaces.FragmentActionBarInterface;
import de.tordeza.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityFragmentController extends BroadcastAppCompatActivity implements ActionBarHelperInterface {

    private ActivityFragmentController context;
    Toolbar toolbar;
    ImageButton toolbarIcon;
    Button toolbarText;
    private SparseArray<Bundle> aBundles;
    protected ArrayList<ServerConnectionItem> connections = new ArrayList<>();
    /**
     * Written to the saved state and read back in onCreate, so the flag survives the activity
     * being recreated.
     */
    public boolean recreateInProgress;
    public DialogFragmentController dialogInstance;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean("recreateInProgress", recreateInProgress);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restored before super.onCreate, so the flag is already set while the superclass restores
        // the fragments.
        if (savedInstanceState != null) {
            recreateInProgress = savedInstanceState.getBoolean("recreateInProgress", false);
        }
        super.onCreate(savedInstanceState);
        CustomTrustManager.checkForInit(this);

        context = this;
        setContentView(R.layout.activity_fragment_controller);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarIcon = (ImageButton) findViewById(R.id.toolbar_icon);
        toolbarText = (Button) findViewById(R.id.toolbar_text);

        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the top child fragment of the visible page gets the click; any fragment
                // there other than a DialogFragmentController must implement
                // FragmentActionBarInterface for the cast to succeed.
                Fragment fragment = getLastFragment(getVisibleFragmentStack());
                if (fragment != null && !(fragment instanceof DialogFragmentController)) {
                    FragmentActionBarInterface fragmentInterface = (FragmentActionBarInterface) fragment;
                    fragmentInterface.ActionBarClickListener(v);
                }
            }
        });

        toolbarText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = getLastFragment(getVisibleFragmentStack());
                if (fragment != null && !(fragment instanceof DialogFragmentController)) {
                    FragmentActionBarInterface fragmentInterface = (FragmentActionBarInterface) fragment;
                    fragmentInterface.ActionBarClickListener(v);
                }
            }
        });

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        // One Bundle per tab position 0–3, each reused for that tab's lifetime: onTabUnselected
        // writes into it and onTabSelected hands the same object back.
        aBundles = new SparseArray<>();
        aBundles.append(0, new Bundle());
        aBundles.append(1, new Bundle());
        aBundles.append(2, new Bundle());
        aBundles.append(3, new Bundle());

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tab's fragment is found by the tag ViewPager2 gives it, "f" and the tab
                // position, as tabs may be opened in any order; the check skips tabs whose
                // fragment does not exist yet.
                if (getSupportFragmentManager().findFragmentByTag("f" + tab.getPosition()) != null) {
                    List<Fragment> backstack = getSupportFragmentManager().findFragmentByTag("f" + tab.getPosition()).getChildFragmentManager().getFragments();
                    // The last fragment in the child list is treated as the top of the page's
                    // stack, so this expects the page to hold at least one child.
                    backstack.get(backstack.size() - 1).onViewStateRestored(aBundles.get(tab.getPosition()));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (getSupportFragmentManager().findFragmentByTag("f" + tab.getPosition()) != null) {
                    List<Fragment> backstack = getSupportFragmentManager().findFragmentByTag("f" + tab.getPosition()).getChildFragmentManager().getFragments();
                    // Saves the leaving tab's top child state into its Bundle before the pager
                    // switches away.
                    backstack.get(backstack.size() - 1).onSaveInstanceState(aBundles.get(tab.getPosition()));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // to jump back to root view, pop all stack with tag 'null'
                if (tab.getPosition() == 0) {
                    // Reselecting the home tab pops its whole child back stack, bringing that page
                    // back to its root fragment; other tabs ignore reselection.
                    getSupportFragmentManager().getFragments().get(tab.getPosition()).getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        });

        viewPager = (ViewPager2) findViewById(R.id.view_pager);
        viewPager.setAdapter(createPagerAdapter());
        // Swiping between pages is off, so pages change only when a tab is tapped or selected in
        // code.
        viewPager.setUserInputEnabled(false);

        TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                configureTab(tab, position);
            }
        });
        // attach() needs the pager's adapter already set, which is why the adapter is set first;
        // it then calls configureTab once for each position.
        mediator.attach();

        // The trust-manager dialogs are registered before the launching intent is processed, so
        // any connection that intent starts can already show them.
        CustomTrustManager.setInvalidListenerDialog(context);
        CustomTrustManager.setMismatchListenerDialog(context);
        ActivityIntentHelper.processIntent(this, getIntent());
        BatteryOptimization(this);
    }

    /**
     * Positions outside 0–3 get neither an icon nor a text.
     */
    private void configureTab(@NonNull TabLayout.Tab tab, int position) {
        switch (position) {
            case 0:
                tab.setIcon(R.drawable._ips);
                tab.setText("Home");
                break;
            case 1:
                tab.setIcon(R.drawable._favorite);
                tab.setText(R.string.quickaction);
                break;
            case 2:
                tab.setIcon(R.drawable._graph);
                tab.setText(R.string.charts);
                break;
            case 3:
                tab.setIcon(R.drawable._mail);
                tab.setText(R.string.notifications);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides both the tab bar and its separator, and portrait shows them again.
        findViewById(R.id.tab_bar_separator).setVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
        tabLayout.setVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setActionBarTitle(String title) {
        toolbar.setTitle(title);
    }

    @Override
    public void setActionBarIcon(int icon) {
        toolbarText.setVisibility(View.GONE);
        // An icon of 0 hides the button but keeps its space; the text button is removed entirely,
        // since the icon and text buttons are shown one at a time.
        toolbarIcon.setVisibility((icon != 0) ? View.VISIBLE : View.INVISIBLE);
        toolbarIcon.setImageResource(icon);
    }

    @Override
    public void setActionBarNavIcon(int icon) {
    }

    @Override
    public void setActionBarText(String text) {
        toolbarIcon.setVisibility(View.GONE);
        toolbarText.setVisibility(View.VISIBLE);
        toolbarText.setText(text);
    }

    @Override
    public AnimationDrawable getActionBarAnimationDrawable() {
        // The cast expects the icon set last to be an AnimationDrawable.
        return (AnimationDrawable) toolbarIcon.getDrawable();
    }

    @Override
    public void onBackPressed() {
        // If no page fragment is visible, the press does nothing; otherwise the page's own back
        // stack is popped before the activity handles back.
        Fragment visibleFragment = getVisibleFragmentStack();
        if (visibleFragment != null) {
            FragmentManager childFragmentManager = visibleFragment.getChildFragmentManager();
            if (childFragmentManager.getBackStackEntryCount() > 0) {
                childFragmentManager.popBackStack();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Returns the first visible top-level fragment, that is, the ViewPager2 page currently on
     * screen, or null if none is visible.
     */
    private Fragment getVisibleFragmentStack() {
        List<Fragment> fragmentStack = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentStack) {
            if (fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    private Fragment getLastFragment(Fragment fragmentStack) {
        Fragment fragment = null;
        if (fragmentStack != null) {
            List<Fragment> backstack = fragmentStack.getChildFragmentManager().getFragments();
            fragment = backstack.get(backstack.size() - 1);
        }
        return fragment;
    }

    /**
     * Compares exact classes, so a subclass of clazz does not match.
     */
    public Fragment getLastFragmentOfClass(Class<?> clazz) {
        Fragment fragment = null;
        Fragment fragmentStack = getVisibleFragmentStack();
        if (fragmentStack != null) {
            List<Fragment> backstack = fragmentStack.getChildFragmentManager().getFragments();
            fragment = backstack.get(backstack.size() - 1);
            int i = 1;
            // Walks down from the top of the stack; null if no fragment matches the class.
            while (fragment != null && fragment.getClass() != clazz) {
                // Trace for children [A, B, C] looking for A: C fails, i=2 gives B, i=3 gives A
                // and stops; if nothing matches, i=4 exceeds the size 3 and the result is null.
                fragment = (++i <= backstack.size()) ? backstack.get(backstack.size() - i) : null;
            }
        }
        return fragment;
    }

    private ViewPagerAdapter createPagerAdapter() {
        return new ViewPagerAdapter(this, ViewPagerAdapter.ViewPagerType.MAIN);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sets a 32-bit RGBA pixel format for the window once it is attached.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to the running activity is handled the same way as the one it was
        // created with.
        ActivityIntentHelper.processIntent(this, intent);
    }

    public void openTabNotifications() {
        if (tabLayout.getSelectedTabPosition() != 3) {
            tabLayout.getTabAt(3).select();
        }
        // The refresh runs only once all four page fragments exist, and it expects the first child
        // of page "f3" to be a FragmentNotifications.
        if (getSupportFragmentManager().getFragments().size() == 4)
            ((FragmentNotifications) getSupportFragmentManager().findFragmentByTag("f3").getChildFragmentManager().getFragments().get(0)).refreshNotifications();
    }

    public static void BatteryOptimization(Context context) {
        // The exemption check exists from API 23 on; when the app is not yet exempt, the system
        // request screen opens on every onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = context.getPackageName();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                intent.setData(Uri.parse("package:de.tordeza.mobile"));
                context.startActivity(intent);
            }
        }
    }
}
