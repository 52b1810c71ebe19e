/*
 * Screen that asks HotspotManager to create a room for the local user as soon as it opens, with a
 * spinning loader shown meanwhile. Hotspot state callbacks are passed on as messages to a handler
 * built from this activity. The integer state field decides what the button and back key do: -1
 * retries creation, 0 stops the hotspot and closes, and 1 makes back do nothing.
 */
package net.dx.lx.home;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import net.dx.lx.R;
import net.dx.lx.base.BaseActivity;
import net.dx.lx.hotspot.HotspotController.ApStateListener;
import net.dx.lx.hotspot.HotspotManager;
import net.dx.lx.hotspot.RoomManager;
import net.dx.utils.LogUtil;
import net.dx.utils.ZWifiApUtil;

public class CreateHomeActivity extends BaseActivity implements View.OnClickListener,
    ApStateListener {

  private Animation rotateAnimation;
  private HotspotManager hotspotManager;
  Button createButton;
  TextView progressText;
  private ImageView rotateImage;
  boolean createMode;

  /**
   * Starts at 0, so until it changes, a click or back press stops the hotspot and leaves.
   */
  int state = 0;
  @SuppressLint("HandlerLeak")
  Handler handler = new CreateHomeHandler(this);
  private ViewFlipper tipsFlipper;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Defaults to false when the intent carries no MODE extra.
    createMode = getIntent().getBooleanExtra("MODE", false);
    setContentView(R.layout.activity_home_create);
    setupTopBar(0, R.string.home_create_share, 0, false);
    createButton = (Button) findViewById(R.id.create_btn);
    rotateImage = (ImageView) findViewById(R.id.create_rotate);
    progressText = (TextView) findViewById(R.id.create_progress);
    tipsFlipper = (ViewFlipper) findViewById(R.id.flipper_tips_home_create);
    tipsFlipper.startFlipping();
    tipsFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
    tipsFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
    rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
    // 设置匀速旋转
    rotateAnimation.setInterpolator(new LinearInterpolator());
    createButton.setOnClickListener(this);
    hotspotManager = HotspotManager.getInstance();
    // The spinner is started before the create request so it is visible while the hotspot comes
    // up.
    setLoading(true);
    hotspotManager.createRoom(RoomManager.getInstance().getLocalUser(), this);
  }


  @Override
  public void onClick(View v) {
    // Any state other than -1 or 0 makes the click do nothing.
    if (state == -1) {
      hotspotManager.createRoom(RoomManager.getInstance().getLocalUser(), this);
    } else if (state == 0) {
      hotspotManager.stopHotspot();
      finish();
    }
  }

  /**
   * True swaps the button to the outline background and spins the overlay image; false hides that
   * image and clears its animation so it stops running.
   */
  public void setLoading(boolean loading) {
    if (loading) {
      rotateImage.setVisibility(View.VISIBLE);
      createButton.setBackgroundResource(R.drawable.circle_btn);
      rotateImage.startAnimation(rotateAnimation);
    } else {
      rotateImage.setVisibility(View.GONE);
      createButton.setBackgroundResource(R.drawable.circle_fill_bg);
      rotateImage.clearAnimation();
    }

  }

  @Override
  public void onWifiApStateChanged(ZWifiApUtil.WIFI_AP_STATE state) {
    LogUtil.debug(className, "" + state);
    // Only the enum ordinal travels in the Bundle, under WIFI_AP_STATE; the receiver must map it
    // back by position, so reordering the enum changes its meaning.
    Message message = handler.obtainMessage(0);
    Bundle data = new Bundle();
    data.putInt("WIFI_AP_STATE", state.ordinal());
    message.setData(data);
    handler.sendMessage(message);
  }

  public void onStateReset() {
  }

  @Override
  public void onBackPressed() {
    // While state is 1 the back press is swallowed entirely, with no hotspot stop and no
    // transition.
    if (state != 1) {
      hotspotManager.stopHotspot();
      super.onBackPressed();
      overridePendingTransition(R.anim.alpha_action_in, R.anim.scale_action_out);
    }
  }

}
