/*
 * Local-files page of the main pager: a grid of file types that FileTypeGridHelper fills and
 * wires. The host activity is taken in onCreate, which runs before onCreateView, so the helper
 * receives it when the view is built. onResume and onPause bracket analytics page tracking. The
 * remaining lifecycle callbacks only log.
 */
package net.dx.lx;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.umeng.analytics.MobclickAgent;

import net.dx.lx.hotspot.FileTypeGridHelper;
import net.dx.utils.LogUtil;

public class LocalFragment extends Fragment {

	public static final String TAG = LocalFragment.class.getSimpleName();
    private Activity activity;
	private View rootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogUtil.verbose(TAG, "onAttach()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is read here rather than in onAttach, which does not store it; it must be set
        // before setup() at onCreateView.
        activity = getActivity();
        LogUtil.verbose(TAG, "onCreate()");
    }

    @Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		// Passing false lets the fragment manager attach the view itself.
		rootView = inflater.inflate(R.layout.fragment_local, container, false);
        GridView gridView = (GridView) rootView.findViewById(R.id.ft_local_gridview);
        // The helper is not kept in a field, so each rebuilt view gets a fresh helper and grid
        // setup.
        FileTypeGridHelper gridHelper = new FileTypeGridHelper();
        gridHelper.setup(activity, gridView);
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
        LogUtil.verbose(TAG, "onResume()");
        // Must be balanced by onPageEnd in onPause with the same TAG.
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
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

}
