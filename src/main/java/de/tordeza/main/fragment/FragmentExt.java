/*
 * Base fragment that keeps the state its host hands over through setters, and builds a fresh
 * ActionBarHelper on each resume. Only configurator, result, title and scrollTo are written to the
 * saved state and read back, so proxy, object, callback and extraData must be set again after the
 * fragment is recreated. When the parent is not a FragmentStack, the activity must be an
 * ActivityFragmentController, because its dialogInstance is used then.
 */
package de.tordeza.main.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.tordeza.library.http.IPSProxy;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.helper.ActionBarHelper;
import de.tordeza.main.interfaces.FragmentActionBarInterface;
import de.tordeza.main.interfaces.FragmentCallbackInterface;
import de.tordeza.main.interfaces.FragmentPropertyInterface;

abstract public class FragmentExt extends Fragment implements FragmentActionBarInterface, FragmentPropertyInterface {

    /**
     * Rebuilt in onResume, so subclasses can use it only after calling super.onResume().
     */
    protected ActionBarHelper actionBarHelper;

    protected IPSProxy proxy;
    protected IPSObject object;
    protected FragmentCallbackInterface callback;
    protected ServerConfiguratorItem configurator;
    protected String result;
    protected int scrollTo;
    protected String title;
    protected Bundle extraData;

    @Override
    public void setProxy(IPSProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public void setObject(IPSObject object) {
        this.object = object;
    }

    @Override
    public void setCallback(FragmentCallbackInterface callback) {
        this.callback = callback;
    }

    @Override
    public void setConfigurator(ServerConfiguratorItem configurator) {
        this.configurator = configurator;
    }

    @Override
    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setScrollTo(int scrollTo) {
        this.scrollTo = scrollTo;
    }

    @Override
    public void setExtraData(Bundle extraData) {
        this.extraData = extraData;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.getParentFragment() instanceof FragmentStack) {
            actionBarHelper = new ActionBarHelper(getActivity());
        } else {
            // used for dialog fragments, the ActionBarHelper works on the dialog instance
            actionBarHelper = new ActionBarHelper(((ActivityFragmentController) getActivity()).dialogInstance);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onViewStateRestored; configurator is stored as a
        // Parcelable.
        outState.putParcelable("configurator", configurator);
        outState.putString("result", result);
        outState.putString("title", title);
        outState.putInt("scrollTo", scrollTo);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // The bundle is null on first creation, leaving the values set through the setters
        // unchanged.
        if (savedInstanceState != null) {
            configurator = savedInstanceState.getParcelable("configurator");
            result = savedInstanceState.getString("result");
            title = savedInstanceState.getString("title");
            scrollTo = savedInstanceState.getInt("scrollTo");
        }

        super.onViewStateRestored(savedInstanceState);
    }

}
