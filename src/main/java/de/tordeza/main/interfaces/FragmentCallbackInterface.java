/*
 * Declares one callback through which a fragment hands a Bundle of data back.
 */
package de.tordeza.main.interfaces;

import android.os.Bundle;

public interface FragmentCallbackInterface
{
    public void onFragmentCallback(Bundle data);
}
