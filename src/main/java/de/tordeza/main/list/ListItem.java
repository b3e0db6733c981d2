package de.tordeza.main.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Abstract ListItem object to render custom items for the main list
 */
public abstract class ListItem
{
    /**
     * Builds a fresh view for this entry; the inflater and activity come from the caller.
     */
    public abstract View renderItem(LayoutInflater inflater, Activity activity);
}
