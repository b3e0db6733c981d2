/*
 * Shows the notifications a remote service holds for the user's servers, grouped by server.
 * onCreate reads each server's device token, title and time zone from the "connections" extra,
 * shows a blocking progress dialog and starts NetworkTask with the tokens in the request URL. The
 * task's result goes to processNotifications, which builds a flat row list and hands it to
 * NotificationsEntryAdapter. The two token maps are shared state: processNotifications removes
 * each server the response covers, so whatever is left is listed as having no entries. A
 * "newIPSNotification" broadcast while the screen is in front recreates the activity, which
 * fetches everything again.
 */
package de.tordeza.main.activity;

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

public class ActivityNotifications extends BroadcastListActivity {
	
	/**
	 * Rows in display order: for each server a header, then either its message rows or one
	 * placeholder row.
	 */
	private ArrayList<ListItem> notificationItems = new ArrayList<ListItem>();
	/**
	 * Maps a device token to a server title; entries still present after parsing are the servers
	 * the response did not include.
	 */
	private Map<String, String> tokenDescMap = new HashMap<String, String>();
	/**
	 * Maps a device token to a time zone ID; an empty ID means dates are formatted in the device's
	 * default zone.
	 */
	private Map<String, String> tokenTimezoneMap = new HashMap<String, String>();
	private NewNotificationReceiver notificationReceiver;
	/**
	 * An AsyncTask instance can be executed only once, which works here because each refresh
	 * recreates the activity and so creates a new task.
	 */
	private NetworkTask networkTask = new NetworkTask();
	ProgressDialog progressDialog;
	Context mContext;
	
	static String GET_NOTIFICATIONS_SERVER = "notify.example";
	static String GET_NOTIFICATIONS_PATH = "pns/messages";
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		
		View homeCustomActionBarView = getLayoutInflater().inflate(R.layout.activity_custom_actionbar, null);
		Helper.setActionBar(homeCustomActionBarView, getString(R.string.notifications), 0, 0, 0, null, null, null);
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setCustomView(homeCustomActionBarView);
		
		setContentView(R.layout.activity_notifications);
		
		getListView().setDivider(null);
		getListView().setDividerHeight(0);
		
		notificationReceiver = new NewNotificationReceiver();
		
		JSONArray tokens = new JSONArray();
		// Each serialized server object must carry serverDeviceToken, serverTitle and
		// serverTimeZone; a missing field throws, and the server is skipped from that field on.
		JSONArray servers = ServerConnectionItem.serializeConnections((ArrayList) getIntent().getExtras().get("connections"));
		for (int i = 0; i < servers.length(); i++) {
			JSONObject server;
			try {
				server = servers.getJSONObject(i);
				// Servers with an empty token are left out of the request but still mapped under
				// the key "", so they show up among the leftover servers. Servers sharing a token
				// collapse into one map entry, and the last one read wins.
				if (!server.getString("serverDeviceToken").equals("")) {
					tokens.put(server.getString("serverDeviceToken"));
				}
				
				tokenDescMap.put(server.getString("serverDeviceToken"), server.getString("serverTitle"));
				tokenTimezoneMap.put(server.getString("serverDeviceToken"), server.getString("serverTimeZone"));
			} catch (JSONException e) {}
		}
		
		progressDialog = new ProgressDialog(ActivityNotifications.this);
		progressDialog.setMessage(getString(R.string.notifications_loading));
		// The user cannot dismiss the dialog; it is closed by processNotifications or by
		// onDestroy.
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		Uri.Builder builder = new Uri.Builder();
		try {
			// The token list is sent as URL-encoded JSON, e.g. ["a","b"] becomes
			// tokens=%5B%22a%22%2C%22b%22%5D. encodedQuery keeps Uri.Builder from encoding it a
			// second time.
			builder.scheme("https").authority(GET_NOTIFICATIONS_SERVER).path(GET_NOTIFICATIONS_PATH).encodedQuery("tokens="+URLEncoder.encode(tokens.toString(), "UTF-8"));
			networkTask.execute(builder.build().toString());
		} catch (UnsupportedEncodingException e) {}
		
	}
	
	/**
	 * Does the HTTP fetch off the main thread and returns the body as one string. A failure is
	 * kept in e so that onPostExecute, on the main thread, can report it.
	 */
	private class NetworkTask extends AsyncTask<String, Void, Object> {
		Exception e;

		@Override
		protected Object doInBackground(String... params) {
			String url = params[0];
			URL urlObject;
			String result = "";
			try {
				urlObject = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) urlObject.openConnection();
				// Allows 5 seconds to connect and 10 seconds for each read.
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(10000);
				
				// A task cancelled by onDestroy stops before and after the blocking request. Its
				// null result never reaches onPostExecute, because a cancelled AsyncTask does not
				// call it.
				if (isCancelled()) return null;
				
				int response = conn.getResponseCode();
				// On 200 the lines are joined without line breaks, which JSON tolerates. 404
				// becomes a localized message, and any other code becomes a message that includes
				// the code. Both are shown in the error dialog.
				switch (response) {
				case HttpURLConnection.HTTP_OK:
					BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line;
					while ((line = in.readLine()) != null) {
						result += line;
					}
					break;
				case HttpURLConnection.HTTP_NOT_FOUND:
					throw new SocketException(getString(R.string.notifications_errormessage_404));
				default:
					throw new IOException("Response Code: "+conn.getResponseCode());
				}
				
				if (isCancelled()) return null;
				
			} catch (MalformedURLException e) {
				this.e = e;
			} catch (Exception e) {
				this.e = e;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if (e != null) {
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				alert.setTitle(R.string.notifications_exception);
				alert.setMessage(e.getMessage());
				alert.setPositiveButton(android.R.string.ok, null);
				alert.show();
			}
			if (result instanceof String) processNotifications((String) result);
		}
	}
	
	protected void onDestroy() {
		// A fetch still running when the screen is rebuilt or closed must not report to it, and
		// its loading dialog goes with it.
		networkTask.cancel(true);
		progressDialog.dismiss();
		super.onDestroy();
	}
	
	protected void onPause() {
		// The receiver is only registered between onResume and onPause, so broadcasts that arrive
		// while the screen is hidden are not seen.
		unregisterReceiver(notificationReceiver);
		super.onPause();
	}
	
	protected void onResume() {
		registerReceiver(notificationReceiver, new IntentFilter("newIPSNotification"));
		super.onResume();
	}
	
	private class NewNotificationReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// recreate runs onDestroy, which cancels the fetch, and then onCreate, which fetches
			// the full list again.
			recreate();
		}
	}
	
	/**
	 * Expects a JSON array of objects, each with a "server" token and a "messages" array whose
	 * entries have dateline, message and status.
	 */
	public void processNotifications(String notificationJson) {
		// Any parse error stops at that point but keeps the rows already added. The leftover loop
		// and the closing of the dialog below still run.
		try {
			JSONTokener jsonTokener = new JSONTokener(notificationJson);
			JSONArray notificationsGroups = (JSONArray) jsonTokener.nextValue();
			for (int i = 0; i < notificationsGroups.length(); i++) {
				JSONObject notificationGroup = notificationsGroups.getJSONObject(i);
				JSONArray notifications = notificationGroup.getJSONArray("messages");
				
				String description = tokenDescMap.get(notificationGroup.getString("server"));
				String timeZone = tokenTimezoneMap.get(notificationGroup.getString("server"));
				
				// Removing the token marks this server as answered, so it is not listed again as a
				// leftover.
				tokenDescMap.remove(notificationGroup.getString("server"));
				tokenTimezoneMap.remove(notificationGroup.getString("server"));
				
				Boolean noEntries = true;
				
				// Every answered server gets a header, even when its message array is empty.
				notificationItems.add(new ListItemServerName(description));

				
				for (int x = 0; x < notifications.length(); x++) {
					noEntries = false;
					JSONObject notification = notifications.getJSONObject(x);
				
					
					// The factor 1000L makes the product a long. For example, 1,700,000,000
					// seconds becomes 1,700,000,000,000 ms, which would overflow an int.
					Calendar cal = GregorianCalendar.getInstance();
					// dateline is given in seconds
					cal.setTimeInMillis(notification.getInt("dateline") * 1000L);
					
					// Date and time use the device's locale and 12/24-hour setting, shifted into
					// the server's time zone when one is known.
					DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
					DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
					
					if (!timeZone.equals("")) dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
					if (!timeZone.equals("")) timeFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
					
					String date = dateFormat.format(cal.getTime());
					String time = timeFormat.format(cal.getTime());
					
					// The second field is shown as "date time", joined by a single space.
					notificationItems.add(new ListItemNotification(notification.getString("message"), date+" "+time, notification.getInt("status")));
					
				}
				
				// A server whose message array was empty gets the placeholder instead of message
				// rows.
				if (noEntries) notificationItems.add(new ServerEmptyItem(R.string.notifications_none));
				
			}
		} catch (Exception e) {
			
		}
		
		// servers that were not part of the response
		for (String serverTitle : tokenDescMap.values()) {
			// Each leftover server gets a header and a no-device-token placeholder. The order
			// follows the HashMap and is not defined.
			notificationItems.add(new ListItemServerName(serverTitle));
			notificationItems.add(new ServerEmptyItem(R.string.notifications_no_server_device_token));
		}
		
		// This is the normal place the loading dialog closes, whether or not parsing succeeded.
		progressDialog.cancel();
		setListAdapter(new NotificationsEntryAdapter(ActivityNotifications.this, notificationItems));
	}

	
	/**
	 * Builds every row anew through the item's own renderItem and ignores convertView. Each
	 * rendered layout must contain R.id.cell_divider with margin layout params.
	 */
	public class NotificationsEntryAdapter extends ArrayAdapter<ListItem> {
		private ArrayList<ListItem> items;
		private ActivityNotifications context;
		private LayoutInflater mLayoutInflater;
		
		public NotificationsEntryAdapter(ActivityNotifications context, ArrayList<ListItem> objects) {
			super(context, 0, objects);
			this.context = context;
			this.items = objects;
			this.mLayoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ListItem item = items.get(position);
	        
	        View view = item.renderItem(mLayoutInflater, context);
	        
	        // The last row of a group (one followed by a header) and the last row of the list get
	        // a divider with zero margins. Every other row keeps the layout's margins.
	        if (position + 1 < getCount()) {
	        	ListItem followingItem = getItem(position + 1);
	        	if (followingItem instanceof ListItemServerName) {
	        		View divider = view.findViewById(R.id.cell_divider);
	            	ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) divider.getLayoutParams();
	            	params.setMargins(0, 0, 0, 0);
	        	}
	        } else {
	        	View divider = view.findViewById(R.id.cell_divider);
            	ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) divider.getLayoutParams();
            	params.setMargins(0, 0, 0, 0);
	        }
	        return view;
	    }
	}
	
	/**
	 * A row that shows one string resource as the message for a server with nothing to list.
	 */
	public class ServerEmptyItem extends ListItem {
		int messageId;
		
		public ServerEmptyItem(int messageId) {
			this.messageId = messageId;
		}
		
		@Override
		public View renderItem(LayoutInflater layoutInflater, Activity context) {
			View view = layoutInflater.inflate(R.layout.activity_notifications_noitem, null);
			// The row cannot be clicked or long-clicked, so it does not react like a notification.
			view.setOnLongClickListener(null);
			view.setLongClickable(false);
			view.setClickable(false);
	        TextView description = (TextView) view.findViewById(R.id.notification_noitem);
	        description.setText(context.getResources().getString(messageId));
			return view;
		}
	}
	
}
