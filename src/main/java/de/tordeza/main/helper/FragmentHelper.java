/*
 * Moves between fragments. The long replaceFragment overload pushes the given values into the new
 * fragment through FragmentPropertyInterface, then the two-argument overload swaps it into
 * R.id.fragment_stack and adds the change to the back stack. Inside a DialogFragmentController,
 * the dialog's child manager is used and the new fragment gets a callback that dismisses the
 * dialog. Elsewhere, the caller's parent manager is used with slide animations. Every new fragment
 * passed in must implement FragmentPropertyInterface.
 */
package de.tordeza.main.helper;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.tordeza.library.http.IPSProxy;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.main.interfaces.FragmentCallbackInterface;
import de.tordeza.main.interfaces.FragmentPropertyInterface;
import de.tordeza.mobile.R;

public class FragmentHelper {
    /**
     * The short overloads pass null for the values they omit and 0 for the scroll position.
     */
    public static void replaceFragment(Fragment fragment, Fragment newFragment, ServerConfiguratorItem item, String result, String title){
        replaceFragment(fragment, newFragment, null, null, null, item, result, title, 0, null);
    }
    public static void replaceFragment(Fragment fragment, Fragment newFragment, IPSObject object, String result, String title){
        replaceFragment(fragment, newFragment, null,null, object, null, result, title,0,null);
    }
    public static void replaceFragment(Fragment fragment, Fragment newFragment, IPSObject object, String title){
        replaceFragment(fragment, newFragment, null,null, object, null, null, title,0,null);
    }
    public static void replaceFragment(Fragment fragment, Fragment newFragment, IPSObject object, Bundle data,String title){
        replaceFragment(fragment, newFragment, null,null, object, null, null, title,0,data);
    }
    public static void replaceFragment(Fragment fragment, Fragment newFragment, Bundle data,String title){
        replaceFragment(fragment, newFragment, null,null, null, null, null, title,0,data);
    }
    /**
     * Every setter is called, so any value not supplied is reset to null or 0 on the new fragment.
     */
    public static void replaceFragment(Fragment fragment, Fragment newFragment, FragmentCallbackInterface callback, IPSProxy proxy, IPSObject object, ServerConfiguratorItem configuratorItem, String result, String title, int location, Bundle intentData){
        FragmentPropertyInterface fpi = (FragmentPropertyInterface) newFragment;
        fpi.setProxy(proxy);
        fpi.setObject(object);
        fpi.setCallback(callback);
        fpi.setConfigurator(configuratorItem);
        fpi.setResult(result);
        fpi.setTitle(title);
        fpi.setScrollTo(location);
        fpi.setExtraData(intentData);
        replaceFragment(fragment, newFragment);
    }
    public static void replaceFragment(Fragment fragment, Fragment newFragment){
        FragmentTransaction tr;
        // In a dialog, the callback set by the longer overload is replaced by one that dismisses
        // the dialog when the fragment reports back.
        if(fragment instanceof DialogFragmentController){
            FragmentCallbackInterface dismissCallback = new FragmentCallbackInterface() {
                @Override
                public void onFragmentCallback(Bundle intentData) {
                    ((DialogFragmentController)fragment).dismiss();
                }
            };
            ((FragmentPropertyInterface)newFragment).setCallback(dismissCallback);
            tr = fragment.getChildFragmentManager().beginTransaction();
        }else{
            // Uses the caller's own manager, so the new fragment replaces the caller in the same
            // container. The animations are enter, exit, pop enter and pop exit, so popping slides
            // the other way.
            tr = fragment.getParentFragmentManager().beginTransaction();
            tr.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,R.anim.slide_in_left, R.anim.slide_out_right);
        }
        tr.replace(R.id.fragment_stack,newFragment);
        // The unnamed back stack entry lets a back press or popBackStack restore the previous
        // fragment.
        tr.addToBackStack(null);
        tr.commit();
    }
}
