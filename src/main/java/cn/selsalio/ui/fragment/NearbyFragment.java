/*
 * Shows the Nearby tab's layout, and when init runs it puts one SeekTeamFragment into that
 * layout's nearby_vp container.
 */
package cn.selsalio.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.selsalio.R;

/**
 * The Nearby tab: holds the nearby team list (SeekTeamFragment) in its nearby_vp container.
 */
public class NearbyFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false leaves attaching to the fragment framework, which adds the returned view
		// to container itself.
		return inflater.inflate(R.layout.layout_nearby, container, false);
	}

	@Override
	public void init() {
		// The support library in use has no child fragment manager, so the team list is added
		// through the activity's manager into this fragment's container, once.
		FragmentManager fm = fa.getSupportFragmentManager();
		// The lookup keeps a second init, or a manager that already restored the list after
		// recreation, from stacking another list on top.
		if (fm.findFragmentById(R.id.nearby_vp) == null) {
			fm.beginTransaction().add(R.id.nearby_vp, new SeekTeamFragment()).commit();
		}
	}
}
