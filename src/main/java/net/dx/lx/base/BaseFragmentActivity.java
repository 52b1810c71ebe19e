/*
 * Base for activities that host support-library fragments. It registers with the application
 * singleton in onCreate and unregisters in onDestroy, and it reports resume and pause to
 * MobclickAgent. It also builds the shared top bar and offers reused toasts and page-launch
 * helpers. The top-bar buttons delegate to FragmentBackClickListener and
 * FragmentTransManagerClickListener, which call back into onBackPressed and startPage.
 */
package net.dx.lx.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import net.dx.lx.CrashApplication;
import net.dx.lx.R;
import net.dx.utils.ActivityHelper;

public class BaseFragmentActivity extends FragmentActivity {

    public CrashApplication app;
    public Activity activity;
    public ActivityHelper helper;
    public String className = getClass().getSimpleName();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = CrashApplication.getInstance();
        activity = this;
        helper = ActivityHelper.getInstance(activity);
        // Subclasses must call super.onCreate: app is only assigned here, and onDestroy calls
        // removeActivity on it.
        app.addActivity(activity);
    }

    protected void onResume() {
        super.onResume();
        // 友盟，页面统计开始
        MobclickAgent.onResume(this);
    }

    protected void onPause() {
        super.onPause();
        // 友盟，页面统计结束
        MobclickAgent.onPause(this);
    }

    protected void onDestroy() {
        super.onDestroy();
        app.removeActivity(this);
    }


    private Toast toast;

    //顶部控件引用
    public TextView titleView;
    public Button leftButton;
    public Button rightButton;
    public ImageView dividerLine;
    public ImageView dotImage;
    public ProgressBar progressDot;


    /**
     * Call after setContentView with a layout holding the comm_top views; otherwise findViewById
     * returns null and the first setVisibility throws. A 0 for any resource id hides that view,
     * and leftButtonText and titleStringId are string resource ids.
     */
    public void setupTopBar(int leftButtonText, int titleStringId, int rightButtonId, boolean haveDivider) {
        titleView = (TextView) this.findViewById(R.id.comm_top_tv_title);
        if (titleStringId == 0) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(titleStringId);
        }

        leftButton = (Button) this.findViewById(R.id.comm_top_btn_left);
        if (leftButtonText == 0) {
            leftButton.setVisibility(View.GONE);
        } else {
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setText(leftButtonText);
            leftButton.setOnClickListener(new FragmentBackClickListener(this));
        }

        rightButton = (Button) this.findViewById(R.id.comm_top_btn_right);
        if(rightButtonId == 0){
            // An absent right button is INVISIBLE rather than GONE, so it still takes up its space
            // in the layout.
            rightButton.setVisibility(View.INVISIBLE);
        }else{
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setBackgroundResource(rightButtonId);
            // right button 默认管理按钮
            if(rightButtonId == R.drawable.top_btn_manage){
                rightButton.setOnClickListener(new FragmentTransManagerClickListener(this));
            }
        }

        // The dot and progress views are only looked up; their visibility stays as the layout sets
        // it.
        dotImage = (ImageView) this.findViewById(R.id.comm_top_iv_dot);
        progressDot = (ProgressBar) this.findViewById(R.id.comm_top_pb_dot);
        dividerLine = (ImageView) this.findViewById(R.id.comm_top_iv_line);
        if(haveDivider){
            dividerLine.setVisibility(View.VISIBLE);
        }else{
            dividerLine.setVisibility(View.GONE);
        }
    }

    public void showToast(String msg) {
        // Null, empty or blank text is ignored, e.g. "  " trims to "" and shows nothing.
        if(msg == null || msg.trim().equals("")){
            return;
        }
        // The first call creates the Toast and later calls only swap its text, so a new message
        // replaces the one on screen instead of queueing behind it.
        if (toast == null) {
            toast = Toast.makeText(this, msg.trim(), Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    public void showToastResId(int resId) {
        // getString throws Resources.NotFoundException for an unknown id.
        String msg = this.getResources().getString(resId);
        this.showToast(msg);
    }

    public void showLongToast(String msg) {
        if(msg == null || msg.trim().equals("")){
            return;
        }
        if(toast == null){
            toast = Toast.makeText(this, msg.trim(), Toast.LENGTH_LONG);
        }else{
            toast.setText(msg);
        }
        toast.show();
    }

    public void showLongToastResId(int resId) {
        String msg = this.getResources().getString(resId);
        this.showLongToast(msg);
    }

    public void startPage(Intent intent) {
        startActivity(intent);
    }

    public void startPageForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }
}
