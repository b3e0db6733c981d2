/*
 * Renders one notification row, splitting the stored message into a title and a body and showing
 * the title with a marker for unsent or failed entries.
 */
package de.tordeza.main.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.tordeza.mobile.R;

/**
 * ListItem for Notification Entry
 */
public class ListItemNotification extends ListItem
{

    private String title;
    private String message;
    private String datetime;
    private int status;

    public ListItemNotification(String message, String datetime, int status)
    {
        // The split limit of 2 cuts only at the first colon, so "Door: opened: now" gives title
        // "Door" and message "opened: now"; with no colon the title stays null and the whole text
        // becomes the message.
        String[] array = message.split(":",2);
        if (array.length == 2 && array[1] != null)
        {
            this.title = array[0].trim();
            this.message = array[1].trim();
        } else
        {
            this.message = message.trim();
        }
        this.datetime = datetime;
        this.status = status;
    }

    /**
     * Falls back to the notification_title string when the constructor found no colon.
     */
    public String getTitle(Activity activity)
    {
        String _title = activity.getString(R.string.notification_title);

        if (this.title != null)
        {
            _title = this.title;
        }
        return _title;
    }

    public String getMessage()
    {
        return this.message;
    }


    public String getDateTime()
    {
        return this.datetime;
    }

    public int getStatus(){return this.status ;}

    @Override
    public View renderItem(LayoutInflater inflater, Activity activity)
    {
        // A new view is inflated with no parent on every call, and click and long-click handling
        // are switched off so the row is display only.
        View convertView = inflater.inflate(R.layout.activity_notifications_cell_item,null);
        convertView.setOnLongClickListener(null);
        convertView.setLongClickable(false);
        convertView.setClickable(false);

        TextView nameView = (TextView) convertView.findViewById(R.id.notification_name);
        // Status 0 adds the unsent marker, 1 shows the bare title and 2 adds the error marker; any
        // other value leaves the layout's own text in the name view.
        switch (status){
            case 0: nameView.setText(getTitle(activity) + " ("+ activity.getString(R.string.notifications_unsent)+")");
                break;
            case 1: nameView.setText(getTitle(activity));
                break;
            case 2: nameView.setText(getTitle(activity) + " ("+ activity.getString(R.string.notifications_error)+")");
                break;
        }

        TextView dateTimeView = (TextView) convertView.findViewById(R.id.notification_date);
        dateTimeView.setText(getDateTime());

        TextView messageView = (TextView) convertView.findViewById(R.id.notification_message);
        messageView.setText(getMessage());

        return convertView;
    }

    public String getStatusString(){
        return "not implemented";
    }

}
