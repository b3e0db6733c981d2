/*
 * Turns each incoming Firebase data message into one local notification. Payload fields become
 * extras on an intent that opens ActivityNotificationProcessor, and the title falls back to a
 * string resource. On Android 8 and later, a default channel "IPS" and one channel per bundled
 * sound name are created on every message before the notification is posted. The "sound" field
 * chooses both the sound URI and the channel, because from Android 8 a notification's sound comes
 * from its channel. Token refreshes are only logged.
 */
package de.tordeza.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.tordeza.main.activity.ActivityNotificationProcessor;
import de.tordeza.mobile.R;

import java.util.Arrays;
import java.util.Map;

public class FcmMessagingService extends FirebaseMessagingService {

	/**
	 * Upper-cases only the first character, so "siren" gives "Siren" and the channel id
	 * "IPSSiren". An empty string is returned unchanged, because charAt(0) would throw on it.
	 */
	private String capitalize(String string) {
		if (string.isEmpty())
			return string;
		return Character.toUpperCase(string.charAt(0)) + string.substring(1);
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);

		Log.d("FCM_TOKEN", token);
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		// Each name is used both as a raw resource name for the channel sound and as a channel id
		// suffix. "fallback" gives the channel "IPSFallback", which is used for sounds not on this
		// list.
		String[] channelIDs = new String[] {
				"alarm",   "bell",    "boom",     "buzzer",
				"connected",  "dark",    "digital",  "drums",
				"duck",       "full",    "happy",    "horn",
				"inception",  "kazoo",   "roll",     "siren",
				"space",      "trickling", "turn",   "fallback"
		};
		// Timings are in milliseconds: wait 0, vibrate 100, pause 300, vibrate 400.
		long[] vibrate = new long[] { 0, 100, 300, 400 };

		Map<String, String> dataMessage = message.getData();
		// The id is the same for every message, so a new notification replaces the one still shown
		// rather than stacking.
		String notificationId = "1";

		Intent targetActivity = new Intent(this, ActivityNotificationProcessor.class); // Activity you want to display on notification tap
		// Only keys present in the payload become extras, so the activity finds a missing key
		// absent rather than empty.
		if (dataMessage.containsKey("token")) { targetActivity.putExtra("token", dataMessage.get("token")); }
		if (dataMessage.containsKey("configuratorID")) { targetActivity.putExtra("configuratorID", dataMessage.get("configuratorID")); }
		if (dataMessage.containsKey("categoryID")) { targetActivity.putExtra("categoryID", dataMessage.get("categoryID")); }
		if (dataMessage.containsKey("targetID")) { targetActivity.putExtra("targetID", dataMessage.get("targetID")); }
		targetActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent contentIntent;
		// FLAG_IMMUTABLE exists only from API 23. With request code 0 and FLAG_UPDATE_CURRENT, the
		// single pending intent carries the extras of the latest message.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			contentIntent = PendingIntent.getActivity(this, 0, targetActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			contentIntent = PendingIntent.getActivity(this, 0, targetActivity, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		String title = getString(R.string.gcm_intent_service_title);
		// An empty title also falls back to the resource string; body stays null when the payload
		// has none.
		if (dataMessage.containsKey("title") && !dataMessage.get("title").equals("")) { title = dataMessage.get("title"); }
		String body = dataMessage.get("body");
		String channelId = "IPS";

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the Android channel
			NotificationChannel channel = new NotificationChannel("IPS", "Default", NotificationManager.IMPORTANCE_HIGH);
			channel.enableLights(true);
			channel.setLightColor(Color.RED);
			channel.setVibrationPattern(vibrate);
			channel.enableVibration(true);
			nManager.createNotificationChannel(channel);

			for (String channelID : channelIDs) {
				NotificationChannel channelSound = new NotificationChannel("IPS"+capitalize(channelID), capitalize(channelID), NotificationManager.IMPORTANCE_HIGH);
				channelSound.enableLights(true);
				channelSound.setLightColor(Color.RED);
				channelSound.setVibrationPattern(vibrate);
				channelSound.enableVibration(true);
				channelSound.setDescription("Notification for "+channelID);

				// getIdentifier returns 0 when no raw resource has that name, and the channel then
				// gets the default notification sound.
				int fileID = getResources().getIdentifier(channelID, "raw", getPackageName());

				Uri sound = null;
				if (fileID != 0) { sound = Uri.parse("android.resource://" + getPackageName() + "/" + fileID); }
				if (sound == null) { sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); }
				channelSound.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());

				nManager.createNotificationChannel(channelSound);
			}
		}

		// This sound is set on the builder, which only takes effect on versions before Android 8,
		// where channels don't carry sounds.
		Uri sound = null;
		if (dataMessage.containsKey("sound") && !dataMessage.get("sound").equals("")) {
			int fileID = getResources().getIdentifier(dataMessage.get("sound"), "raw", getPackageName());
			if (fileID != 0) { sound = Uri.parse("android.resource://" + getPackageName() + "/" + fileID); }
		}
		if (sound == null) { sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); }

		// With no sound or an empty one, channelId stays "IPS". For example, "kazoo" gives
		// "IPSKazoo", while an unlisted name gives "IPSFallback", even if a raw resource of that
		// name set the builder sound above.
		if (dataMessage.containsKey("sound") && !dataMessage.get("sound").equals("")) {
			// If the sound is on the list of allowed names (and therefore is one of the bundled sounds), set that to be the channelId
			// Otherwise, set a fallback channelId
			if (Arrays.asList(channelIDs).contains(dataMessage.get("sound"))) {
				channelId = "IPS"+capitalize(dataMessage.get("sound"));
			} else { channelId = "IPS"+"Fallback"; }
		}

		// Here is the custom local notification
		NotificationCompat.Builder noti = new NotificationCompat.Builder(this, channelId)
				.setSmallIcon(R.drawable.icon_material)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setSound(sound)
				.setVibrate(vibrate)
				.setTicker(title)
				.setContentTitle(title)
				.setContentText(body)
				.setContentIntent(contentIntent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			noti.setShowWhen(true);
		}

		// Parses "1" to the integer id 1 used by notify.
		nManager.notify(Integer.parseInt(notificationId), noti.build());
	}
}
