/*
 * Loads the push messages of every configured server and shows them as one list grouped by server.
 * refreshNotifications reads the saved connections and fills two maps with each server's title and
 * time zone, keyed by device token, or by server ID when the token is blank. It then shows a
 * progress dialog and starts NetworkTask, which fetches JSON over HTTPS off the main thread.
 * onPostExecute hands the body to processNotifications, which builds header, message and
 * placeholder items, closes the dialog and sets the adapter. While the fragment is resumed, a
 * broadcast receiver recreates the activity when a new notification arrives.
 */
package de.tordeza.main.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.tordeza.library.server.ServerConnectionItem;
import de.tordeza.main.helper.Helper;
import de.tordeza.main.list.ListItem;
import de.tordeza.main.list.ListItemNotification;
import de.tordeza.main.list.ListItemServerName;
import de.tordeza.mobile.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FragmentNotifications extends ListFragmentExt {
    private Activity contextActivity;

    private ArrayList<ListItem> notifications = new ArrayList<>();
    /**
     * Both maps share the same keys and carry state from the request to its response:
     * refreshNotifications fills them and processNotifications removes each server the response
     * answers.
     */
    private Map<String, String> deviceTokenServerMap = new HashMap<>();
    private Map<String, String> timeZoneServerMap = new HashMap<>();
    private NewNotificationReceiver newNotificationReceiver;
    //APIInformation
    static String GET_NOTIFICATIONS_SERVER = "notifications.example";
    static String GET_NOTIFICATIONS_PATH = "pns/messages";

    @Override
    public void ActionBarClickListener(View v) {
            // The action bar button reloads the whole list, the same as when the view is created.
            refreshNotifications();
    }

    /**
     * Created anew by each refreshNotifications call and cancelled at the end of
     * processNotifications.
     */
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notifications,
                container, false);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //remove divider lines
        getListView().setDivider(null);
        getListView().setDividerHeight(0);

        // Only created here; it is registered in onResume, which runs after view creation.
        newNotificationReceiver = new NewNotificationReceiver();

        refreshNotifications();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as the Context used later by the task callbacks, the adapter and the receiver.
        contextActivity = getActivity();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so the receiver only listens while the fragment
        // is resumed.
        contextActivity.unregisterReceiver(newNotificationReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Only broadcasts with the action "newIPSNotification" reach the receiver.
        contextActivity.registerReceiver(newNotificationReceiver, new IntentFilter("newIPSNotification"));
        super.onResume();
        actionBarHelper.setTitle(getString(R.string.notifications));
        actionBarHelper.setIcon(android.R.drawable.ic_popup_sync);
    }

    public void refreshNotifications() {
        //get all server device tokens
        JSONArray allServerDeviceToken = new JSONArray();
        // Blank tokens are not sent in the query but are still put into both maps, under the
        // server's ID. processNotifications removes only the tokens the response names, so whatever
        // stays in deviceTokenServerMap afterwards becomes the "no device token" warnings. The maps
        // are filled afresh, so servers of an earlier refresh do not stay.
        deviceTokenServerMap.clear();
        timeZoneServerMap.clear();
        JSONArray allConnections = ServerConnectionItem.serializeConnections(Helper.getConnectionsFromContext(contextActivity));
        for (int i=0; i < allConnections.length(); i++) {
            // A JSONException stops work on a connection at its first missing field, so fields
            // read after it are not stored; a connection without serverTitle may still have its
            // token queried but gets no map entry.
            try {
                JSONObject connection = allConnections.getJSONObject(i);
                // Example: connections with tokens "a" and "" (server ID "7") give the query array
                // ["a"] and map keys "a" and "7".
                String key = connection.getString("serverDeviceToken");

                if(!connection.getString("serverDeviceToken").equals("")) {
                    allServerDeviceToken.put(connection.getString("serverDeviceToken"));
                } else {
                    key = connection.getString("serverID");
                }

                deviceTokenServerMap.put(key, connection.getString("serverTitle"));
                timeZoneServerMap.put(key, connection.getString("serverTimeZone"));

            } catch (JSONException ignored) {

            }
        }

        // Show loading screen
        progressDialog = new ProgressDialog(contextActivity);
        progressDialog.setMessage(getString(R.string.notifications_loading));
        // Not cancelable, so the dialog stays until processNotifications closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        try {
            // The token array goes as JSON text URL-encoded into one tokens parameter, e.g. ["a"]
            // becomes tokens=%5B%22a%22%5D.
            Uri uri = new Uri.Builder()
                    .scheme("https")
                    .authority(GET_NOTIFICATIONS_SERVER)
                    .path(GET_NOTIFICATIONS_PATH)
                    .encodedQuery("tokens=" + URLEncoder.encode(allServerDeviceToken.toString(), "UTF-8"))
                    .build();

            // Runs asynchronously; the list is filled later through onPostExecute.
            new NetworkTask().execute(uri.toString());
        } catch (UnsupportedEncodingException ignored) {

        }

    }

    public void processNotifications(String jsonString) {
        String receiveString = jsonString;

        // The list is cleared before parsing, so a failed parse shows only the warnings and not
        // the items of an earlier refresh again.
        notifications.clear();

        //parsing Listdata
        try {

            JSONTokener tokener = new JSONTokener(receiveString);
            // A body that is not a JSON array, such as the empty text after a failed request,
            // throws here and the broad catch below swallows it.
            JSONArray listArray = (JSONArray) tokener.nextValue();

            // An exception part way through keeps the items added so far; servers not yet reached
            // stay in the map and appear as warnings below.
            for (int i = 0; listArray.length() > i; i++){
                JSONObject serverEntry = listArray.getJSONObject(i);
                JSONArray serverMessages = serverEntry.getJSONArray("messages");

                // Each entry carries "server", the device token, and "messages". A token not found
                // in the map gives a null title and no time zone. Removing the entry marks the
                // server as answered, so it drops out of the warnings.
                String serverName = deviceTokenServerMap.get(serverEntry.getString("server"));
                String timezone = timeZoneServerMap.get(serverEntry.getString("server"));
                deviceTokenServerMap.remove(serverEntry.getString("server"));
                timeZoneServerMap.remove(serverEntry.getString("server"));

                Boolean emptyServer = true;

                // add Server Name
                notifications.add(new ListItemServerName(serverName));

                //All Messages for a server
                for (int j = 0; serverMessages.length() > j; j++){
                    emptyServer = false;
                    JSONObject message = serverMessages.getJSONObject(j);
                    Calendar cal = GregorianCalendar.getInstance();
                    // dateline is in seconds since the epoch, so it is multiplied by 1000 for
                    // milliseconds, e.g. 1700000000 becomes 1700000000000. The cast to long comes
                    // first so the product does not overflow int.
                    cal.setTimeInMillis((long)message.getInt("dateline") * 1000);

                    // The formats follow the device's locale and date and time settings, and they
                    // are created anew for each message.
                    DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(contextActivity.getApplicationContext());
                    DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(contextActivity.getApplicationContext());

                    // An empty timezone, or none for a token not present in the map, keeps the
                    // device's default zone.
                    if(timezone != null && !timezone.equals("")) {
                        dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
                    }
                    if(timezone != null && !timezone.equals("")) {
                        timeFormat.setTimeZone(TimeZone.getTimeZone(timezone));
                    }

                    String dateString = dateFormat.format(cal.getTime());
                    String timeString = timeFormat.format(cal.getTime());

                    // The date and time are joined with a space, and the status is passed to the
                    // item unchanged.
                    notifications.add(new ListItemNotification(message.getString("message"), dateString + " " + timeString, message.getInt("status")));
                }

                //display empty Server Message
                if(emptyServer) {
                    // A server whose messages array is empty gets its header followed by a "none"
                    // placeholder.
                    notifications.add(new ServerEmptyItem(R.string.notifications_none));
                }
            }
        } catch (Exception ignored) {

        }

        //display Warning
        for (String name : deviceTokenServerMap.values()) {
            // Each server left in the map, whether its token was blank or the response did not
            // name it, gets its title followed by a "no device token" placeholder.
            notifications.add(new ListItemServerName(name));
            notifications.add(new ServerEmptyItem(R.string.notifications_no_server_device_token));
        }

        // The adapter is replaced rather than updated, so the whole list is rebuilt on each
        // refresh.
        progressDialog.cancel();

        setListAdapter(new NotificationsEntryAdapter(contextActivity, notifications));
    }

    /**
     * A list item that shows one string resource as a row that can't be clicked or long-clicked.
     */
    public class ServerEmptyItem extends ListItem {

        int message;

        public ServerEmptyItem(int message) {
            this.message = message;
        }

        @Override
        public View renderItem(LayoutInflater inflater, Activity act) {

            View v = inflater.inflate(R.layout.activity_notifications_noitem, null);
            v.setOnLongClickListener(null);
            v.setLongClickable(false);
            v.setClickable(false);

            TextView t = (TextView) v.findViewById(R.id.notification_noitem);
            t.setText(act.getResources().getString(message));

            return v;
        }
    }

    private class NetworkTask extends AsyncTask<String, Void, Object> {

        /**
         * Set in doInBackground on the worker thread and read in onPostExecute on the main thread.
         */
        Exception exception = null;

        protected Object doInBackground(String... url) {
            String receiveString = "";

            try {
                URL urlObj = new URL(url[0]);

                HttpURLConnection connection = (HttpURLConnection)urlObj.openConnection();

                // Waits 5 seconds to connect and 10 seconds for each read before timing out.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);

                //Cancel Request from Main Thread
                if (isCancelled()) return null;

                // Handle Errors
                switch(connection.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK: break;
                    // A 404 becomes a SocketException carrying localized text, which the error
                    // dialog shows. Any other code besides 200 reports the numeric code.
                    case HttpURLConnection.HTTP_NOT_FOUND: throw new SocketException(getString(R.string.notifications_errormessage_404));
                    default: throw new IOException("Response Code: " + connection.getResponseCode());
                }

                // Read the answer
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                //read the InputStream
                String line;
                while ((line = in.readLine()) != null) {
                    // Lines are joined without separators, which does not matter for JSON.
                    receiveString += line;
                }

                //Cancel Request from Main Thread
                if (isCancelled()) return null;

            } catch (MalformedURLException e) {
                exception = e;
            } catch(Exception e) {
                exception = e;
            }
            // After an error the partial or empty text is still returned, so onPostExecute shows
            // the error dialog and then still processes that text.
            return receiveString;
        }

        protected void onPostExecute(Object result) {
            if(exception != null) {

                AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(contextActivity);
                errorDialogBuilder.setTitle(R.string.notifications_exception);
                errorDialogBuilder.setMessage(exception.getMessage());
                errorDialogBuilder.setPositiveButton(android.R.string.ok, null);
                errorDialogBuilder.show();
            }


            // Any String is processed, including the empty one after an error, so the progress
            // dialog is always closed and the warnings are shown.
            if (result instanceof String)
                processNotifications((String) result);
        }
    }

    /**
     * Builds each row anew from the item's renderItem and ignores convertView.
     */
    public class NotificationsEntryAdapter extends ArrayAdapter<ListItem> {

        private ArrayList<ListItem> items;
        private LayoutInflater vi;

        public NotificationsEntryAdapter(Context context,ArrayList<ListItem> items) {
            super(context,0, items);
            this.items = items;
            vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            v = items.get(position).renderItem(vi, contextActivity);

            // remove inset separator if next item is ListItemServerName
            int posNextItem = position + 1;
            // The separator loses its inset on the last row and on a row just before a server
            // header. Example: for [header, msg, msg, header], row 2 gets a full-width line
            // between the groups.
            if (posNextItem >= getCount() || (posNextItem < getCount() && getItem(posNextItem) instanceof ListItemServerName)) {
                ViewGroup.MarginLayoutParams separatorLayout = (ViewGroup.MarginLayoutParams) v.findViewById(R.id.cell_divider).getLayoutParams();
                separatorLayout.setMargins(0, 0, 0, 0);
            }

            return v;
        }
    }

    private class NewNotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Recreating the activity rebuilds this fragment, and its onViewCreated starts a fresh
            // refresh.
            FragmentNotifications.this.contextActivity.recreate();
        }
    }
}
