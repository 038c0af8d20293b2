/*
 * The text view is looked up once when the layout is inflated and filled on every resume. The
 * message therefore follows the activation status each time the screen returns to the front, and
 * the expired message carries the dealer phone number from the shared app state.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrilin.advantage.aircon.AirconUtils;
import com.renrilin.advantage.model.Aircon;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * Shows the activation state (tag "FragmentActivation", shown by ActivityMain when the activation
 * has expired). It only informs: nothing here changes or passes the activation.
 */
public class ActivationFragment extends BaseFragment {

    private TextView text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_activation, container, false);
        text = rootView.findViewById(R.id.scr_text);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AirconUtils.getActivationStatus() == Aircon.CodeStatus.expired) {
            String phone;
            // AppState data is read under its class lock, which the other readers of AppState in
            // this code also take.
            synchronized (AppState.class) {
                phone = AppState.getInstance().data.system.myPlaceDealerPhoneNumber;
            }
            // A missing dealer phone number is passed as empty text, so the format argument is
            // never null.
            text.setText(getString(R.string.scr_activation_expired, phone != null ? phone : ""));
        } else {
            text.setText(R.string.scr_activation_not_expired);
        }
    }
}
