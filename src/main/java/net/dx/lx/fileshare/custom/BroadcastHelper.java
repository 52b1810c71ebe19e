/*
 * Fans out broadcasts: register subscribes the helper with the kept context, and onReceive passes
 * each intent to every ActionReceiver in turn. unregister uses the same context, so each register
 * is paired with one unregister.
 */
package net.dx.lx.fileshare.custom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * A broadcast receiver that registers itself on a Context and hands each intent it gets to the
 * ActionReceivers added to it, in the order they were added.
 */
public class BroadcastHelper extends BroadcastReceiver {

    /**
     * Gets every intent that reaches the helper.
     */
    public interface ActionReceiver {
        void onAction(Context context, Intent intent);
    }

    private Context context;
    private List<ActionReceiver> receivers = new ArrayList<ActionReceiver>();

    public BroadcastHelper(Context context) {
        this.context = context;
    }

    /**
     * The app's own broadcasts are the only ones wanted, so on Android 13 and later the receiver
     * is registered as not exported.
     */
    public void register(IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregister() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        context.unregisterReceiver(this);
    }

    public void addActionReceiver(ActionReceiver receiver) {
        // Adding the same receiver twice makes it get each intent twice.
        receivers.add(receiver);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (ActionReceiver receiver : receivers) {
            // Runs on the main thread, since register passes no handler; a receiver that throws
            // stops the ones after it.
            receiver.onAction(context, intent);
        }
    }
}
