/*
 * Base for the app's list fragments. It holds the server configurator, proxy, object, callback,
 * title, cached result text and scroll target that callers pass in through the setters. Only
 * configurator, result, title and scrollTo survive state saving: they are written in
 * onSaveInstanceState and read back in onViewStateRestored. Subclasses have an actionBarHelper
 * only after onResume has run.
 */
package de.tordeza.main.fragment;

import android.os.Bundle;

import androidx.fragment.app.ListFragment;

import de.tordeza.library.http.IPSProxy;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.helper.ActionBarHelper;
import de.tordeza.main.interfaces.FragmentActionBarInterface;
import de.tordeza.main.interfaces.FragmentCallbackInterface;
import de.tordeza.main.interfaces.FragmentPropertyInterface;

public abstract class ListFragmentExt extends ListFragment implements FragmentActionBarInterface, FragmentPropertyInterface {

    protected ServerConfiguratorItem configurator;

    protected IPSProxy proxy;
    protected IPSObject object;
    protected FragmentCallbackInterface callback;

    protected ActionBarHelper actionBarHelper;

    protected String title;
    /**
     * Raw response text kept so subclasses can rebuild content after a restore; FragmentSnapshot
     * parses it into its proxy.
     */
    protected String result;
    /**
     * An object ID to scroll to; FragmentSnapshot skips scrolling when it is 0.
     */
    protected int scrollTo;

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

    /**
     * Inside a FragmentStack tab, the helper targets the activity. In any other parent, it targets
     * the activity's dialogInstance instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getParentFragment() instanceof FragmentStack) {
            actionBarHelper = new ActionBarHelper(getActivity());
        } else {
            actionBarHelper = new ActionBarHelper(((ActivityFragmentController) getActivity()).dialogInstance);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The configurator is stored as a Parcelable; proxy, object, callback and extraData are
        // not saved.
        savedInstanceState.putParcelable("configurator", configurator);
        savedInstanceState.putString("result", result);
        savedInstanceState.putString("title", title);
        savedInstanceState.putInt("scrollTo", scrollTo);
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // A null bundle means a fresh start, so the values set through the setters are kept.
        if (savedInstanceState != null) {
            configurator = savedInstanceState.getParcelable("configurator");
            result = savedInstanceState.getString("result");
            title = savedInstanceState.getString("title");
            scrollTo = savedInstanceState.getInt("scrollTo");
        }
        super.onViewStateRestored(savedInstanceState);
    }
}
