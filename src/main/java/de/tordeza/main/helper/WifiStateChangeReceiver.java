/*
 * Watches Wi-Fi state broadcasts and reports them to one listener. A state other than enabled is
 * reported at once as false. An enabled state is reported only after a background thread has
 * waited for an active connection or given up. register and unregister keep a flag so the receiver
 * is attached at most once, and the flag also decides whether the delayed result is delivered.
 */
package de.tordeza.main.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

public class WifiStateChangeReceiver extends BroadcastReceiver
{
	private OnWifiStateChangeListener wifiStateChangeListener;
	boolean isRegistered;

	public void setWifiStateChangeListener(OnWifiStateChangeListener wifiStateChangeListener)
	{
		this.wifiStateChangeListener = wifiStateChangeListener;
	}

	public OnWifiStateChangeListener getWifiStateChangeListener()
	{
		return wifiStateChangeListener;
	}

	public void register(Context context)
	{
		if (isRegistered)
		{
			context.unregisterReceiver(this);
		}
		// Unregistering first lets register be called repeatedly without stacking registrations.
		context.registerReceiver(this, new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));
		isRegistered = true;
	}

	public void unregister(Context context)
	{
		if (isRegistered)
		{
			context.unregisterReceiver(this);
			isRegistered = false;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A missing extra counts as unknown, which takes the else branch and is reported as
		// disabled.
		int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

		if (state == WifiManager.WIFI_STATE_ENABLED)
		{
			final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final Handler handler = new Handler(Looper.getMainLooper());
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Wait up to 20 seconds for the network to become connected, off the main thread
					int countdown = 40;
					// Polls 40 times at 500 ms intervals; an interrupted sleep just ends that wait
					// early.
					while (countdown-- > 0 && (connectivityManager.getActiveNetworkInfo() == null || connectivityManager.getActiveNetworkInfo().getState() != NetworkInfo.State.CONNECTED))
					{
						try
						{
							Thread.sleep(500);
						}
						catch (InterruptedException ignored) {}
					}
					// Posted to the main looper so the listener runs on the UI thread. It reports
					// true even if the wait ran out without a connection.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// A listener must be set before any broadcast arrives; a null listener throws here.
							// It is told only while the receiver is still registered.
							if (isRegistered)
								wifiStateChangeListener.onWifiStateChange(true);
						}
					});
				}
			}).start();
		}
		else
			wifiStateChangeListener.onWifiStateChange(false);
	}

	public interface OnWifiStateChangeListener
	{
		void onWifiStateChange(boolean isEnabled);
	}
}
