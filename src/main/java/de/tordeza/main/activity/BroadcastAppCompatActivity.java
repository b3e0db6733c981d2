/*
 * Receives local broadcasts in an AppCompatActivity and shows them as alert dialogs. It applies
 * the theme skin but leaves the action bar unstyled. onCreate stores the activity and the
 * LocalBroadcastManager. The receiver is registered in onResume and unregistered in onPause and
 * onDestroy. Intents with a "BroadcastingAlert" extra get a plain title and message dialog. Other
 * intents get a yes/no prompt, and yes forwards their extras to ActivityNotificationProcessor.
 */
package de.tordeza.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.tordeza.main.helper.Theme;
import de.tordeza.mobile.R;

/**
 * This Activity can be used to simply enable general BroadCasts only.
 */
public class BroadcastAppCompatActivity extends AppCompatActivity {

    /**
     * Obtained in onCreate and needed by every later lifecycle callback.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Lets the anonymous receiver reach the activity for dialogs and string lookups.
     */
    Activity activity;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        //check if skin was changed and sets layout according to it
        Theme.applyThemeSkin(this);
        // The skin goes on before super.onCreate, while a theme change can still affect the
        // window.
        super.onCreate(savedInstanceState);

        activity = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only between resume and pause. The filter action must match
        // the senders' action string.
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
     * Kept as a single field instance so that registerReceiver and unregisterReceiver refer to the
     * same object.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if(intent != null)
            {
                // Presence alone selects this branch, and its text comes from the "title" and
                // "message" extras.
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
                    // The title is replaced only when the extra exists and is not empty, so
                    // otherwise it remains "".
                    if(intent.hasExtra("title") && !intent.getStringExtra("title").equals("")) {
                        title = intent.getStringExtra("title");
                    }
                    if(intent.hasExtra("body") && !intent.getStringExtra("body").equals("")) {
                        body = intent.getStringExtra("body");
                    }
                    // Both parts non-empty are joined with ": ", for example "Alarm: Triggered".
                    // Otherwise the two are simply concatenated, which yields the one non-empty
                    // part or "".
                    String message = !title.equals("") && !body.equals("") ? String.format("%s: %s", title, body) : String.format("%s%s", title, body);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.notification_open))
                            .setMessage(message)
                            .setPositiveButton(activity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The new intent carries over all extras of the received
                                    // broadcast, built from the receiver's context.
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
