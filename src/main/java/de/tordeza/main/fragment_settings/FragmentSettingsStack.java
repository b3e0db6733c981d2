package de.tordeza.main.fragment_settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.tordeza.main.activity.ActivityFavorites;
import de.tordeza.main.fragment.FragmentQuickActions;
import de.tordeza.mobile.R;

/**
 * One page of the settings tabs, holding its own child back stack like FragmentStack does for the
 * main tabs. Its children drive the settings dialog's action bar, since their parent is not a
 * FragmentStack.
 */
public class FragmentSettingsStack extends Fragment {

    /**
     * Read only when the child is first added; it is not saved, and after a restore it is not
     * read.
     */
    public int tabPageNumber;

    View stackView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once and kept, so later calls return the same view with the child stack still
        // inside it.
        if (stackView == null)
            stackView = inflater.inflate(R.layout.fragment_stack, container, false);
        return stackView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without the container in the layout, no child is added.
        if (stackView.findViewById(R.id.fragment_stack) != null) {

            // After a restore, or when only the view was recreated, the child fragment manager
            // already holds the child.
            if (savedInstanceState != null || getChildFragmentManager().findFragmentById(R.id.fragment_stack) != null) {
                return;
            }

            // Tab page 1 manages the quick actions; any other number shows the server list, which
            // FragmentSettingsConfigurators finds again by its tag.
            if (tabPageNumber == 1) {
                getChildFragmentManager().beginTransaction().add(R.id.fragment_stack, new FragmentSettingsQuickActions()).commit();
            } else {
                getChildFragmentManager().beginTransaction().add(R.id.fragment_stack, new FragmentSettingsConnections(), "SettingsConnections").commit();
            }
        }
    }

    /**
     * The quick actions as the quick actions tab lists them; the edit icon opens ActivityFavorites
     * to reorder, remove and save them, and the list is read again on return.
     */
    public static class FragmentSettingsQuickActions extends FragmentQuickActions {

        @Override
        public void onResume() {
            super.onResume();
            // Set on every resume, since the dialog's action bar is shared and another page may
            // have changed it.
            actionBarHelper.setTitle(getString(R.string.configurations_quickactions));
            actionBarHelper.setIcon(R.drawable._edit);
        }

        @Override
        public void ActionBarClickListener(View v) {
            startActivity(new Intent(getActivity(), ActivityFavorites.class));
        }
    }
}
