/*
 * Hosts one list fragment for a tab in its own child fragment manager, choosing the fragment type
 * from tabPageNumber once the activity is created. The inflated view is kept and returned again by
 * later onCreateView calls.
 */
package de.tordeza.main.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.tordeza.mobile.R;

public class FragmentStack extends Fragment {

    /**
     * Must be set before the fragment is attached. Values 1, 2 and 3 pick quick actions, charts
     * and notifications; any other value shows the snapshot.
     */
    public int tabPageNumber;

    View stackView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the first inflated view, so a later onCreateView returns that same view.
        if (stackView == null)
            stackView = inflater.inflate(R.layout.fragment_stack, container, false);
        return stackView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (stackView.findViewById(R.id.fragment_stack) != null) {

            // After a restore, or when only the view was recreated, the child fragment manager
            // already holds the child. Adding another one would duplicate it.
            if (savedInstanceState != null || getChildFragmentManager().findFragmentById(R.id.fragment_stack) != null) {
                return;
            }

            ListFragmentExt fragment;

            switch (tabPageNumber) {
                case 1:
                    fragment = new FragmentQuickActions();
                    break;
                case 2:
                    fragment = new FragmentCharts();
                    break;
                case 3:
                    fragment = new FragmentNotifications();
                    break;
                default:
                    fragment = new FragmentSnapshot();
                    break;
            }

            getChildFragmentManager().beginTransaction().add(R.id.fragment_stack, fragment).commit();
        }
    }
}
