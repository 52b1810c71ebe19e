/*
 * Lets the user start a free-flow hotspot and shows its network name once it is up. A button tap
 * asks HotspotManager to create a hotspot named by a string resource, with this activity as the
 * state listener. Each state callback becomes message 0 for InviteHandler, which updates
 * createState and the button text on the main thread. On ENABLED the AP broadcast receiver is
 * registered, and message 1 one second later fills ssid and switches to the success view.
 */
package net.dx.lx.myself;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.dx.lx.R;
import net.dx.lx.base.BaseActivity;
import net.dx.lx.hotspot.HotspotController;
import net.dx.lx.hotspot.HotspotManager;
import net.dx.lx.receiver.ReceiverManager;
import net.dx.utils.ZWifiApUtil;

public class Invite4FreeflowActivity extends BaseActivity implements View.OnClickListener,
        HotspotController.ApStateListener, ReceiverManager.ConnectivityListener {

    private TextView hintText;
    private TextView ssidText;
    private Button optButton;
    private View initialView;
    private View succeedView;

    private InviteHandler handler;
    private Intent intent;
    private ReceiverManager wifiStateReceiver;
    /**
     * Null or empty shows the initial view; any other value shows the success view with this name.
     */
    private String ssid;
    /**
     * -1 allows a new attempt (initial, off or failed), 0 means enabling or disabling, 1 means
     * enabled.
     */
    private int createState = -1;
    /**
     * Read from the "isCloseWifiAP" extra; when true, back stops the hotspot.
     */
    private boolean closeWifiAp;

    private HotspotManager apManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_freeflow);

        setupTopBar(R.string.title_invite_free_flow, 0, 0, false);

        handler = new InviteHandler(this);
        apManager = HotspotManager.getInstance();

        // Only set up here for the AP state action; it is registered once the hotspot is enabled.
        wifiStateReceiver = new ReceiverManager(this);
        wifiStateReceiver.addActions(new String[]{ReceiverManager.WIFI_AP_STATE_ACTION});
        wifiStateReceiver.setConnectivityListener(this);

        hintText = (TextView) findViewById(R.id.ay_invite_freeflow_tv_hint);
        ssidText = (TextView) findViewById(R.id.ay_invite_freeflow_tv_ssid);
        optButton = (Button) findViewById(R.id.ay_invite_freeflow_btn_opt);
        optButton.setOnClickListener(this);

        initialView = findViewById(R.id.ay_invite_freeflow_view_initial);
        succeedView = findViewById(R.id.ay_invite_freeflow_view_succeed);

        intent = getIntent();
        ssid = intent.getStringExtra("SSID");
        closeWifiAp = intent.getBooleanExtra("isCloseWifiAP", false);
        // Chooses the view from the ssid extra, so a caller can open straight on the success view.
        refreshViews();
    }

    /**
     * The success hint is formatted from a string resource with ssid and parsed as HTML.
     */
    private void refreshViews(){
        if (TextUtils.isEmpty(ssid)){
            initialView.setVisibility(View.VISIBLE);
            succeedView.setVisibility(View.GONE);
        } else {
            hintText.setText(Html.fromHtml(getString(R.string.invite_free_flow_create_network_hint_result1, ssid)));
            ssidText.setText(ssid);
            initialView.setVisibility(View.GONE);
            succeedView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ay_invite_freeflow_btn_opt:
                // A new attempt starts only from -1, the initial, failed or off state. Taps while the
                // hotspot is enabling or enabled are ignored.
                if (createState == -1){
                    apManager.createHotspot(getString(R.string.invite_free_flow_create_network_hint_cy), this);
                }
                break;
        }
    }

    /**
     * Holds the activity weakly, so queued messages, including the delayed message 1, do not keep
     * a finished screen alive.
     */
    static class InviteHandler extends Handler{
        WeakReference<Invite4FreeflowActivity> activityRef;

        InviteHandler(Invite4FreeflowActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Invite4FreeflowActivity activity = activityRef.get();
            // A late message for a screen that is gone has nothing to show.
            if (activity == null) {
                return;
            }
            int stateIndex;
            switch (msg.what) {
                case 0:
                    stateIndex = msg.getData().getInt("WIFI_AP_STATE");
                    ZWifiApUtil.WIFI_AP_STATE state = ZWifiApUtil.WIFI_AP_STATE.values()[stateIndex];
                    // Every state message clears ssid, so the refresh below shows the initial view
                    // until message 1 restores the name.
                    activity.ssid = "";
                    switch (state) {
                        case WIFI_AP_STATE_DISABLED:
                            // The hotspot is off, so a new attempt may start.
                            activity.createState = -1;
                            activity.optButton.setText("创建免流量网络");
                            break;
                        // Sets 0 without changing the text, so taps are ignored until DISABLED
                        // arrives.
                        case WIFI_AP_STATE_DISABLING:
                            activity.createState = 0;
                            break;
                        case WIFI_AP_STATE_ENABLING:
                            activity.createState = 0;
                            activity.optButton.setText("正在创建，请等待...");
                            break;
                        case WIFI_AP_STATE_ENABLED:
                            activity.createState = 1;
                            activity.optButton.setText("创建成功，使用吧！");
                            // From now on, turning the hotspot off resets the screen through
                            // onConnectivityChanged.
                            activity.wifiStateReceiver.register();
                            sendEmptyMessageDelayed(1, 1000);
                            break;
                        case WIFI_AP_STATE_FAILED:
                            activity.createState = -1;
                            activity.optButton.setText("创建失败，请重试！");
                            break;
                    }
                    activity.refreshViews();
                    break;
                case 1:
                    // The displayed name is the same string resource passed to createHotspot.
                    activity.ssid = activity.getString(R.string.invite_free_flow_create_network_hint_cy);
                    activity.refreshViews();
                    break;
            }
            super.handleMessage(msg);
        }
    }

    @Override
    public void onWifiApStateChanged(ZWifiApUtil.WIFI_AP_STATE state) {
        // The state travels as its ordinal and is mapped back with values() in the handler, so UI
        // changes happen on the handler's thread.
        Message msg = handler.obtainMessage(0);
        Bundle data = new Bundle();
        data.putInt("WIFI_AP_STATE", state.ordinal());
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public void onBackPressed() {
        // For example, InviteClickListener passes true, so leaving from there turns the hotspot
        // off.
        if (closeWifiAp){
            apManager.stopHotspot();
        }
        wifiStateReceiver.unregister();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Also when the screen ends without the back key; unregistering twice is harmless.
        wifiStateReceiver.unregister();
        super.onDestroy();
    }

    @Override
    public void onConnectivityChanged(Intent intent) {
        // Only a move to DISABLED is handled: it clears ssid, allows a new attempt and shows the
        // initial view.
        if (ReceiverManager.WIFI_AP_STATE_ACTION.equals(intent.getAction())) {
            switch (apManager.getApState()) {
                case WIFI_AP_STATE_DISABLED:
                    ssid = "";
                    createState = -1;
                    optButton.setText("创建免流量网络");
                    refreshViews();
                    break;
            }
        }
}
}
