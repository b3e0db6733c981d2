/*
 * Styles a plain activity and, while it is in the foreground, turns local broadcasts into alert
 * dialogs. onCreate applies the theme skin, colours the action bar and sets its elevation, then
 * stores the activity and the LocalBroadcastManager that the later lifecycle calls need. The
 * receiver is registered in onResume and unregistered in onPause and onDestroy. A broadcast
 * carrying "BroadcastingAlert" shows its title and message with an OK button. Any other broadcast
 * shows its title and body and asks whether to open it. Answering yes hands all of the broadcast's
 * extras to ActivityNotificationProcessor.
 */
package de.tordeza.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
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
public class BroadcastActivity extends Activity {

    /**
     * Set in onCreate; onResume, onPause and onDestroy depend on it being non-null.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Holds this activity so the anonymous receiver can build dialogs, because inside it "this" is
     * the receiver.
     */
    Activity activity;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        //check if skin was changed and sets layout according to it
        Theme.applyThemeSkin(this);
        // The skin is applied before super.onCreate, which is the last point at which a theme set
        // on an activity still shapes its window.
        super.onCreate(savedInstanceState);

        //sets background color of actionbar
        int backgroundColor = Theme.getColor(this, R.attr.actionbar_background);
        // A result of 0 counts as no colour, and the default action bar background is kept.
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
        // Listening only while resumed means dialogs appear only over a visible activity. The
        // action string must match the one the senders use.
        localBroadcastManager.registerReceiver(receiver, new IntentFilter("ipsLocalBroadcastReceiver"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        localBroadcastManager.unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(receiver);
    }

    /**
     * The listener is a field rather than a local, so that the same instance is passed to both
     * register and unregister.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if(intent != null)
            {
                // Only the presence of the extra matters, not its value. This branch reads
                // "message", while the other branch reads "body".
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
                    // A missing or empty title stays "".
                    if(intent.hasExtra("title") && !intent.getStringExtra("title").equals("")) {
                        title = intent.getStringExtra("title");
                    }
                    if(intent.hasExtra("body") && !intent.getStringExtra("body").equals("")) {
                        body = intent.getStringExtra("body");
                    }
                    // With title "Door" and body "Open" the result is "Door: Open". With only body
                    // "Open" it is "Open". With both empty it is "".
                    String message = !title.equals("") && !body.equals("") ? String.format("%s: %s", title, body) : String.format("%s%s", title, body);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.notification_open))
                            .setMessage(message)
                            .setPositiveButton(activity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The context parameter is final so the click listener can use
                                    // it. putExtras copies every extra of the broadcast, not only
                                    // title and body.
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
