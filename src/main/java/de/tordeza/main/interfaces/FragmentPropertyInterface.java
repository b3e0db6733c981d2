/*
 * Declares setters through which a fragment receives its title, scroll position, object, JSON
 * result, server configurator, proxy, callback and extra data.
 */
package de.tordeza.main.interfaces;

import android.os.Bundle;

import de.tordeza.library.http.IPSProxy;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.server.ServerConfiguratorItem;

public interface FragmentPropertyInterface
{
    public void setTitle(String title);

    public void setScrollTo(int scrollTo);

    public void setObject(IPSObject object);

    public void setResult(String jsonResult);

    public void setConfigurator(ServerConfiguratorItem configurator);

    public void setProxy(IPSProxy proxy);

    /**
     * The callback set here is the route for sending results back as a Bundle through
     * onFragmentCallback.
     */
    public void setCallback(FragmentCallbackInterface callback);

    public void setExtraData(Bundle extraData);
}
