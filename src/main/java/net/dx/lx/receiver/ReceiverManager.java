/*
 * Bundles one broadcast receiver with a set of actions and routes each incoming broadcast to the
 * matching typed listener. Callers build the filters first, with the constructor, addActions() or
 * setActions() and addDataScheme(). They then set listeners and call register(). A holder count
 * lets several users share one registration: register() and release() adjust it, and unregister()
 * drops it at once. ActionReceiver reads the listener fields of the outer object at delivery time,
 * so a listener can be set or swapped after registration.
 */
package net.dx.lx.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

public class ReceiverManager
{
    public static final String DX_SCAN_RESULTS_ACTION = "net.dx.net.wifi.SCAN_RESULTS";

    public static final String WIFI_AP_STATE_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";


    public static final String HOMEMANAGE_CHANGED_ACTION = "net.dx.HOMEMANAGE_CHANGED";

    public static final String USER_CHANGED_ACTION = "net.dx.USER_CHANGED";

    public static final String WIFI_AP_STA_STATUS_ACTION = "android.net.wifi.WIFI_AP_STA_STATUS_CHANGED";

    public static final String TAG = ReceiverManager.class.getSimpleName();

    private Context context;
    /**
     * filter always exists and collects actions from the constructor and addActions(). extraFilter
     * exists only after setActions(), and each call to setActions() replaces it with a fresh
     * filter.
     */
    private IntentFilter filter;
    private IntentFilter extraFilter;

    private ActionReceiver actionReceiver;
    /**
     * Number of callers holding the registration. Only the step from 0 to 1 registers, and only
     * the step from 1 to 0 in release() unregisters.
     */
    private int holders;

    private ScanResultListener scanListener;
    private ConnectivityListener connectivityListener;
    private SystemDialogListener systemDialogListener;
    private WifiApStaListener wifiApStaListener;
    private HomeManageListener homeManageListener;
    private UserChangedListener userListener;

    /**
     * Kept private, so every instance comes from a constructor that sets the context, the filter
     * and the receiver.
     */
    private ReceiverManager()
    {
    }

    public ReceiverManager(Context context)
    {
        this.context = context;
        this.filter = new IntentFilter();
        this.actionReceiver = new ActionReceiver();
    }

    public ReceiverManager(Context context, String action)
    {
        this.context = context;
        // Starts the filter with a single action; addActions() can add more to the same filter.
        this.filter = new IntentFilter(action);
        this.actionReceiver = new ActionReceiver();
    }

    public void addActions(String... actions)
    {
        for (int i = 0; i < actions.length; i++)
        {
            filter.addAction(actions[i]);
        }
    }

    /**
     * Builds a second, separate filter, so a data scheme added to it does not restrict the actions
     * in the main filter.
     */
    public void setActions(String... actions)
    {
        extraFilter = new IntentFilter();
        for (int i = 0; i < actions.length; i++)
        {
            extraFilter.addAction(actions[i]);
        }
    }

    /**
     * Needs setActions() to have run first, because the scheme goes into the extra filter that
     * setActions() creates.
     */
    public void addDataScheme(String scheme)
    {
        extraFilter.addDataScheme(scheme);
    }

    /**
     * The same receiver is registered for both filters, so both deliver to the same onReceive().
     * Only the first holder registers it; each later call adds a holder (see release()).
     */
    public void register()
    {
        // An IllegalArgumentException from registration is swallowed, and by then holders has
        // already been counted.
        try
        {
            // holders++ == 0 is true only on the first call. The first call takes holders from 0
            // to 1 and registers, while a second call takes it from 1 to 2 and registers nothing.
            if (actionReceiver != null && holders++ == 0)
            {
                context.registerReceiver(actionReceiver, filter);
                if (extraFilter != null)
                    context.registerReceiver(actionReceiver, extraFilter);
            }
        }
        catch (IllegalArgumentException ignored)
        {

        }
    }

    /**
     * One holder lets go; the receiver is unregistered once no holder is left.
     */
    public void release()
    {
        // The holders > 0 check keeps the count from going negative on extra calls. After two
        // register() calls, the second release() is the one that unregisters.
        if (holders > 0 && --holders == 0)
            unregister();
    }

    public void unregister()
    {
        // Clears all holders at once, whatever the count was, so the next register() registers
        // again.
        holders = 0;
        try
        {
            if (actionReceiver != null)
            {
                // One call removes the receiver for both filters. The ignored
                // IllegalArgumentException covers a receiver that is not currently registered.
                context.unregisterReceiver(actionReceiver);
            }
        }
        catch (IllegalArgumentException ignored)
        {

        }
    }

    public void setScanListener(ScanResultListener scanListener)
    {
        this.scanListener = scanListener;
    }

    public void setConnectivityListener(ConnectivityListener connectivityListener)
    {
        this.connectivityListener = connectivityListener;
    }

    public void setWifiApStaListener(WifiApStaListener wifiApStaListener)
    {
        this.wifiApStaListener = wifiApStaListener;
    }

    public void setSystemDialogListener(SystemDialogListener systemDialogListener)
    {
        this.systemDialogListener = systemDialogListener;
    }

    public void setHomeManageListener(HomeManageListener homeManageListener)
    {
        this.homeManageListener = homeManageListener;
    }

    public void setUserListener(UserChangedListener userListener)
    {
        this.userListener = userListener;
    }

    /**
     * Sends each broadcast, by its action, to at most one listener. An action with a null
     * listener, or one not listed here, is ignored.
     */
    class ActionReceiver extends BroadcastReceiver
    {
        /**
         * reasonKey names the extra read from close-system-dialogs broadcasts, and the other three
         * are reason values compared with it.
         */
        final String reasonKey = "reason";
        final String globalActionsKey = "globalactions";
        final String recentAppsKey = "recentapps";
        final String homeKey = "homekey";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            {
                String reason = intent.getStringExtra(reasonKey);
                // Only homekey and recentapps reach the listener. globalactions and any other
                // reason are dropped.
                if (reason != null && systemDialogListener != null)
                {
                    if (reason.equals(homeKey))
                    {
                        systemDialogListener.onHomeKeyPressed();
                    }
                    else if (reason.equals(recentAppsKey))
                    {
                        systemDialogListener.onRecentAppsPressed();
                    }
                }
            }
            else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) || action.equals(DX_SCAN_RESULTS_ACTION))
            {
                if (scanListener != null)
                    scanListener.onScanResult(intent);
            }
            else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                    || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    || action.equals(WIFI_AP_STATE_ACTION)
                    )
            {
                if (connectivityListener != null)
                    connectivityListener.onConnectivityChanged(intent);
            }
            else if (action.equals(HOMEMANAGE_CHANGED_ACTION))
            {
                if (homeManageListener != null)
                    homeManageListener.onHomeManageChanged(intent);
            }
            else if (action.equals(USER_CHANGED_ACTION))
            {
                if (userListener != null)
                {
                    userListener.onUserChanged(intent);
                }
            }
            else if (action.equals(WIFI_AP_STA_STATUS_ACTION))
            {
                if (wifiApStaListener != null)
                {
                    wifiApStaListener.onWifiApStaStatusChanged(intent);
                }
            }
        }
    }


    /**
     * The callbacks that take an Intent receive the broadcast unchanged, so any extras are read by
     * the listener itself.
     */
    public interface ScanResultListener
    {
        public void onScanResult(Intent intent);
    }

    public interface ConnectivityListener
    {
        public void onConnectivityChanged(Intent intent);
    }

    public interface WifiApStaListener
    {
        public void onWifiApStaStatusChanged(Intent intent);
    }

    public interface SystemDialogListener
    {
        public void onHomeKeyPressed();

        public void onRecentAppsPressed();
    }

    public interface HomeManageListener
    {
        public void onHomeManageChanged(Intent intent);
    }

    public interface UserChangedListener
    {
        public void onUserChanged(Intent intent);
    }
}
