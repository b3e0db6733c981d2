/*
 * Declares one callback that receives the view clicked in an action bar.
 */
package de.tordeza.main.interfaces;

import android.view.View;

public interface FragmentActionBarInterface
{
    public void ActionBarClickListener(View view);
}
