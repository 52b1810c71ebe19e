/*
 * Home page of the main pager, with a rotating hint text and two buttons. The create button opens
 * CreateHomeActivity with a scale-in transition, and the join button opens ScanHomeActivity. The
 * hint view is started when the view is built and again on resume, and it is stopped on pause.
 * Analytics page tracking is bracketed by onResume and onPause. Long presses on both buttons are
 * swallowed, and the remaining lifecycle callbacks only log.
 */
package net.dx.lx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import net.dx.lx.home.CreateHomeActivity;
import net.dx.lx.home.ScanHomeActivity;
import net.dx.utils.LogUtil;
import net.dx.views.MagicTextView;

public class HomeFragment extends Fragment
		implements View.OnClickListener, View.OnLongClickListener {

    public static final String TAG = HomeFragment.class.getSimpleName();

	/**
	 * Set in onAttach and used by onClick to build intents, so clicks depend on the fragment being
	 * attached.
	 */
	Activity activity;
    View rootView = null;
	MagicTextView hintView;
	Button createButton, joinButton;

	LinearLayout container;
    /**
     * These three lines are handed to the hint view in onCreateView.
     */
    String[] hintTexts = {"一人发起共享，其他人加入共享","电影、图片、音乐、应用高速传输","不消耗手机2G/3G/4G流量"};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogUtil.verbose(TAG, "onAttach()");
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.verbose(TAG, "onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_home, container, false);
		createButton = (Button)rootView.findViewById(R.id.ft_home_btn_create);
		joinButton = (Button)rootView.findViewById(R.id.ft_home_btn_join);
		hintView = (MagicTextView)rootView.findViewById(R.id.ft_home_tv_hint);
        // start() runs here and again in onResume, so on first display it is called twice in a
        // row.
        hintView.setTexts(hintTexts);
        hintView.start();

		createButton.setOnClickListener(this);
		// The create button takes initial focus, so key navigation begins on it.
		createButton.requestFocus();
        joinButton.setOnClickListener(this);
        createButton.setOnLongClickListener(this);
        joinButton.setOnLongClickListener(this);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtil.verbose(TAG, "onActivityCreated()");
	}

	@Override
	public void onStart() {
		super.onStart();
		LogUtil.verbose(TAG, "onStart()");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// This is paired with stop() in onPause, so the hint only animates while the page is
		// resumed.
		hintView.start();
		LogUtil.verbose(TAG, "onResume()");
		// This must be matched by onPageEnd in onPause with the same TAG.
		MobclickAgent.onPageStart(TAG);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		hintView.stop();
		LogUtil.verbose(TAG, "onPause()");
		MobclickAgent.onPageEnd(TAG);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		LogUtil.verbose(TAG, "onStop()");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtil.verbose(TAG, "onDestroyView()");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.verbose(TAG, "onDestroy()");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		LogUtil.verbose(TAG, "onDetach()");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ft_home_btn_create:
            startActivity(new Intent(activity, CreateHomeActivity.class));
			// Overrides the default activity transition, and only for the create path; the join
			// path keeps the default.
			activity.overridePendingTransition(R.anim.scale_action_in, R.anim.alpha_action_out);
			break;
		case R.id.ft_home_btn_join:
            LogUtil.info(TAG, "扫描Wifi");
            startActivity(new Intent(activity, ScanHomeActivity.class));
			break;
		}
	}

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so releasing the button afterwards fires no
        // click and a long press does nothing.
        return true;
    }

}
