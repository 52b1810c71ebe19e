/*
 * Watches connectivity broadcasts and compares the active network type with the last type kept in
 * CrashApplication.networkType. Some changes show the user a warning toast. Every broadcast then
 * stores the new type and passes it to an optional listener. register() and unregister() must be
 * called on the same context. The system service is fetched once, in the constructor. Throughout,
 * -1 stands for no active network.
 */
package net.dx.lx.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import net.dx.lx.CrashApplication;
import net.dx.lx.R;
import net.dx.utils.LogUtil;

public class NetworkReceiver extends BroadcastReceiver
{
    static final String TAG = NetworkReceiver.class.getSimpleName();

    private ConnectivityManager connectivityManager;

    /**
     * Optional. While it is null, broadcasts still update the stored type but nobody is told.
     */
    private NetworkChangeListener listener;

    public NetworkReceiver(Context context)
    {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void register(Context context)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, filter);
    }

    public void unregister(Context context)
    {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // When there is no active network, -1 takes its place, so that state is compared with the
        // stored type like any other value.
        int type = (netInfo == null) ? -1 : netInfo.getType();
        // Toasts appear only on a real change. A repeated broadcast with the same type shows
        // nothing. Three changes warn: to no network, Wi-Fi to mobile, and none to mobile. Mobile
        // to Wi-Fi, for example, stays silent.
        if (CrashApplication.networkType != type)
        {
            if (type == -1)
            {
                LogUtil.e(TAG, "network is have change null");
                Toast.makeText(context, context.getString(R.string.network_null_msg), Toast.LENGTH_LONG).show();
            }
            else if (CrashApplication.networkType == ConnectivityManager.TYPE_WIFI && type == ConnectivityManager.TYPE_MOBILE)
            {
                LogUtil.e(TAG, "network is wifi change mobile");
                Toast.makeText(context, context.getString(R.string.network_mobile_msg), Toast.LENGTH_LONG).show();
            }
            else if (CrashApplication.networkType == -1 && type == ConnectivityManager.TYPE_MOBILE)
            {
                LogUtil.e(TAG, "network is null change mobile");
                Toast.makeText(context, context.getString(R.string.network_mobile_msg), Toast.LENGTH_LONG).show();
            }
        }

        // Stored after the checks so the next broadcast compares against this one. The listener
        // hears every broadcast, including those where the type did not change.
        CrashApplication.networkType = type;
        if (listener != null)
        {
            listener.onNetworkChanged(type);
        }
    }

    public void setListener(NetworkChangeListener listener)
    {
        this.listener = listener;
    }

    public interface NetworkChangeListener
    {
        public void onNetworkChanged(int type);
    }
}
