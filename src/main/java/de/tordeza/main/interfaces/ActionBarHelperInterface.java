/*
 * Declares the calls a host offers for changing the action bar's text, icon, title and navigation
 * icon, and for reaching its animation drawable.
 */
package de.tordeza.main.interfaces;

import android.graphics.drawable.AnimationDrawable;

public interface ActionBarHelperInterface
{
    public void setActionBarText(String text);

    public void setActionBarIcon(int resourceId);

    public void setActionBarTitle(String title);

    public void setActionBarNavIcon(int resourceId);

    public AnimationDrawable getActionBarAnimationDrawable();
}
