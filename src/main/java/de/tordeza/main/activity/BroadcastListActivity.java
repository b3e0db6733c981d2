/*
 * Gives a ListActivity the app's theme skin, action bar styling and in-app broadcast alerts.
 * onCreate applies the skin before the base setup, then colours the action bar and sets its
 * elevation from theme attributes. It also keeps a reference to the activity and the
 * LocalBroadcastManager. The receiver listens only between onResume and onPause, and onDestroy
 * unregisters it as well. A broadcast flagged with "BroadcastingAlert" shows its title and
 * message. Any other broadcast offers to open the notification, and confirming starts
 * ActivityNotificationProcessor with the broadcast's extras.
 */
package de.tordeza.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.tordeza.main.helper.Theme;
import de.tordeza.mobile.R;

/**
 * This Activity can be used to simply enable general BroadCasts only.
 */
public class BroadcastListActivity extends ListActivity {

    /**
     * Assigned in onCreate; register and unregister calls assume it is set.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * The receiver uses this to build dialogs, since the receiver's own "this" is not an activity.
     */
    Activity activity;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        //check if skin was changed and sets layout according to it
        Theme.applyThemeSkin(this);
        // Applying the skin first lets it take effect before the base class builds the window.
        super.onCreate(savedInstanceState);

        //sets background color of actionbar
        int backgroundColor = Theme.getColor(this, R.attr.actionbar_background);
        // A colour value of 0 means the attribute gave no colour, so the default background stays.
        if (backgroundColor != 0) {
            final ColorDrawable colorDrawable = new ColorDrawable(backgroundColor);
            getActionBar().setBackgroundDrawable(colorDrawable);
        }

        //sets elevation of actionbar
        getActionBar().setElevation(Theme.getDimension(this, R.attr.actionbar_elevation));

        activity = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered in onResume so alerts are shown only while the list is in
        // front.
        localBroadcastManager.registerReceiver(receiver, new IntentFilter("ipsLocalBroadcastReceiver"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This call is the counterpart of the registration in onResume.
        localBroadcastManager.unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(receiver);
    }

    /**
     * A field instance, so that the same object is registered and unregistered.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if(intent != null)
            {
                // A flagged broadcast shows "title" and "message" as given, with only an OK
                // button.
                if(intent.hasExtra("BroadcastingAlert"))
                {
                    new AlertDialog.Builder(activity)
                            .setTitle(intent.getStringExtra("title"))
                            .setMessage(intent.getStringExtra("message"))
                            .setNeutralButton(activity.getString(R.string.ok), null)
                            .show();
                }
                else
                {
                    String title = "";
                    String body = "";
                    // A missing or empty "title" leaves title as "".
                    if(intent.hasExtra("title") && !intent.getStringExtra("title").equals("")) {
                        title = intent.getStringExtra("title");
                    }
                    if(intent.hasExtra("body") && !intent.getStringExtra("body").equals("")) {
                        body = intent.getStringExtra("body");
                    }
                    // For example, title "Window" and body "Tilted" give "Window: Tilted". Title
                    // "Window" alone gives "Window".
                    String message = !title.equals("") && !body.equals("") ? String.format("%s: %s", title, body) : String.format("%s%s", title, body);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.notification_open))
                            .setMessage(message)
                            .setPositiveButton(activity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // All extras of the broadcast are forwarded, so the processor
                                    // sees exactly what was sent.
                                    Intent mIntent = new Intent(context, ActivityNotificationProcessor.class);
                                    mIntent.putExtras(intent);
                                    startActivity(mIntent);
                                }
                            })
                            .setNegativeButton(android.R.string.no, null);
                    builder.show();
                }
            }
        }
    };
}
