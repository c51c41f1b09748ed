/*
 * Shows the grocery screen: installs its toolbar as the action bar, links it to the activity's
 * navigation drawer, and on start reports the screen name and adds a WebFragment for the grocery
 * address once.
 */
package app.grocery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.main.MainActivity;
import com.lornebex.couponsherpa.main.WebFragment;

public class GroceryFragment extends Fragment {

  private Toolbar toolbar;
  private DrawerLayout drawerLayout;
  private ActionBarDrawerToggle drawerToggle;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.cs__grocery__grocery_fragment, container, false);
    // The host must be MainActivity, since both the cast and getDrawerLayout depend on it.
    final MainActivity activity = (MainActivity) getActivity();
    toolbar = (Toolbar) view.findViewById(R.id.toolbar);
    activity.setSupportActionBar(toolbar);
    drawerLayout = activity.getDrawerLayout();

    drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.cs__main__nav__open, R.string.cs__main__nav__close);
    drawerLayout.addDrawerListener(drawerToggle);
    // Syncing after adding the listener makes the toolbar's drawer icon match the drawer's current
    // state.
    drawerToggle.syncState();
    setHasOptionsMenu(false);
    return view;
  }

  @Override
  public void onDestroyView() {
    // The drawer layout belongs to the activity and outlives this view, so the toggle is removed
    // to stop it receiving drawer events.
    if (drawerLayout != null && drawerToggle != null) {
      drawerLayout.removeDrawerListener(drawerToggle);
    }
    drawerToggle = null;
    drawerLayout = null;
    super.onDestroyView();
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    if (hidden) {
      return;
    }
    // On becoming visible again, the menu is emptied and the grocery title restored.
    toolbar.getMenu().clear();

    toolbar.setTitle(getString(R.string.cs__main__grocery));
  }

  @Override
  public void onStart() {
    super.onStart();
    final CouponSherpaApp app = (CouponSherpaApp) getActivity().getApplication();
    app.sendScreenName("Grocery");

    // Add the web fragment only once.
    if (getFragmentManager().findFragmentByTag("Grocery") != null) {
      return;
    }
    // Uses the tag the check above looks up, so a restart doesn't add a second web fragment.
    final WebFragment fragment = WebFragment.newInstance(this.getString(R.string.cs__grocery__url));
    getFragmentManager().beginTransaction().add(R.id.frame, fragment, "Grocery").commit();
  }
}
