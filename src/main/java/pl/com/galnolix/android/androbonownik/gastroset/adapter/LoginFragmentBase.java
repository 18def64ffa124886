/*
 * Shared base for the login fragments. It sets the login toolbar title whenever one resumes, and
 * provides completeLogin, which subclasses call after storing the chosen operator as current.
 * completeLogin loads the operator's profile on a BackgroundTask. Its result lets only Cashier and
 * Supervisor profiles through, stops operators whose shift is closed, opens ReceiptListFragment on
 * the back stack and fills the navigation drawer header. The title and drawer steps cast the host
 * to BaseActivity or look up its nav_view, so the fragment must sit in such an activity.
 */
package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.util.logging.Level;

import app.data.DataException;
import app.gastro.set.Operator;
import app.gastro.set.OperatorProfile;
import app.dialog.BaseApplication;

import pl.com.galnolix.android.androbonownik.BackgroundTask;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.application.AndroBaseApp;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;

abstract class LoginFragmentBase extends Fragment {

    @Override
    public void onResume() {
        super.onResume();

        //Provide title
        if(getActivity() != null) {
            ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.fragment_title_login));
        }
        // Called even when getActivity() is null, so it receives whatever the fragment is attached
        // to at that moment.
        TAppAndroBiller.openBaseActivityIfNotReady(getActivity());
    }

    /**
     * Callers must call setCurrentCatalog first, because the drawer header reads the current
     * operator rather than this parameter. The method returns as soon as the task starts; the role
     * check, shift check and navigation all happen later in onResult.
     */
    void completeLogin(final Operator operator) {

        // Background task for getting operators profile
        BackgroundTask<OperatorProfile> operatorProfileTask =
                new BackgroundTask<>(
                        getActivity(),
                        new BackgroundTask.Callback2<OperatorProfile>() {
                            @Override
                            public OperatorProfile compute() throws DataException {
                                // Runs inside the background task; a DataException is logged here
                                // and then rethrown to the task.
                                try {
                                    return TAppAndroBiller
                                            .getInstance()
                                            .getDatabase()
                                            .loadOperatorProfiles().findById(operator.getProfileId());
                                } catch (DataException ex) {
                                    BaseApplication.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                                    throw ex;
                                }
                            }

                            // A null profile returns before any navigation, warning or drawer
                            // change, so the tap appears to do nothing.
                            @Override
                            public void onResult(OperatorProfile operatorProfile) {
                                //Operator profile can be null
                                if (operatorProfile == null)
                                    return;

                                //Is that cashier?
                                if (operatorProfile.getType() == OperatorProfile.OperatorRole.Cashier ||
                                        operatorProfile.getType() == OperatorProfile.OperatorRole.Supervisor) {

                                    //Has the operator closed the shift?
                                    try {
                                        // Only Cashier and Supervisor reach this check. When the
                                        // shift is closed, the warning and return skip both the
                                        // navigation and the drawer update below.
                                        if (TAppAndroBiller.getInstance().getDatabase().hasNoOpenShift(operator.getOperatorId())) {
                                            AndroBaseApp.getProvider().showWarning(getActivity(), R.string.fragment_login_operatorClosedShift);
                                            return;
                                        }
                                    } catch (DataException e) {
                                        // A failed shift query is only logged, and the login
                                        // continues as if the shift were open.
                                        BaseApplication.getLogger().log(Level.SEVERE, e.getMessage(), e);
                                    }

                                    // Run next fragment
                                    if (getActivity() != null) {
                                        // The four animations cover enter, exit, pop-enter and
                                        // pop-exit. The class name is used both as the tag and as
                                        // the back-stack entry name, so Back pops the receipt list
                                        // and returns to the login fragment.
                                        getActivity()
                                                .getSupportFragmentManager()
                                                .beginTransaction()
                                                .setCustomAnimations(
                                                        R.anim.slidein_up, R.anim.slideout_up, R.anim.slidein_up, R.anim.slideout_up)
                                                .replace(R.id.content_frame, new ReceiptListFragment(), ReceiptListFragment.class.getName())
                                                .addToBackStack(ReceiptListFragment.class.getName())
                                                .commit();
                                    }
                                } else {
                                    //Only cashier or supervisor can pass
                                    AndroBaseApp.getProvider().showWarning(getActivity(), R.string.fragment_login_operatorIsNotSalesman);
                                }

                                // Reached by allowed roles and also after the not-a-salesman
                                // warning; only the null-profile and closed-shift returns skip it.
                                if (getActivity() != null) {

                                    //Show logout menu item
                                    NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
                                    // The activity layout must contain nav_view with a
                                    // menu_log_out item, otherwise these lookups return null.
                                    MenuItem logoutItem = navigationView.getMenu().findItem(R.id.menu_log_out);
                                    logoutItem.setVisible(true);

                                    View headerView = navigationView.getHeaderView(0);
                                    TextView loggedOperatorName = (TextView) headerView.findViewById(R.id.loggedUser);
                                    TextView loggedOperatorRole = (TextView) headerView.findViewById(R.id.userRole);

                                    //Set logged operator info on navBar
                                    Operator logged = TAppAndroBiller.getInstance().getCurrentCatalog();
                                    // Uses the operator stored by setCurrentCatalog before
                                    // completeLogin was called; if none is set, the header keeps
                                    // its previous text.
                                    if (logged != null) {
                                        loggedOperatorName.setText(logged.getFullName());
                                        loggedOperatorRole.setText(logged.getType().getLabelRes());
                                    }
                                }
                            }
                        },
                        R.string.fragment_login_receipts_loading);
        // Everything in the callback above happens after completeLogin has returned to its caller.
        operatorProfileTask.startTask();
    }
}
