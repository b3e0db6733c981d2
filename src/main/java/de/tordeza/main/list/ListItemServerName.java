/*
 * Renders a server name as a single non-clickable row, trimming the name once when the item is
 * built.
 */
package de.tordeza.main.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.tordeza.mobile.R;

/**
 * ListItem for Server Name
 */
public class ListItemServerName extends ListItem
{
    private String title;

    public ListItemServerName(String title)
    {
        // A null name stays null instead of being trimmed, so getTitle can show "-" in its place.
        this.title = title != null ? title.trim() : null;
    }

    public String getTitle()
    {
        if (this.title != null)
        {
            return this.title;
        } else
        {
            return "-";
        }
    }

    @Override
    public View renderItem(LayoutInflater inflater, Activity activity)
    {
        // A fresh view is inflated with no parent for each call, and click and long-click handling
        // are switched off.
        View convertView = inflater.inflate(R.layout.activity_snapshot_cell_instance,null);
        convertView.setOnLongClickListener(null);
        convertView.setLongClickable(false);
        convertView.setClickable(false);

        TextView nameView = (TextView) convertView.findViewById(R.id.object_name);
        nameView.setText(this.getTitle());

        return convertView;
    }
}
