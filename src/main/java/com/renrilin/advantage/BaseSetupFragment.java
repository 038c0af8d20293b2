/*
 * Shared wiring for setup pages. initViews finds the optional logo and dealer phone views and
 * makes this fragment their click listener, and onClick routes by view id to the PIN dialog or to
 * dialing. The PIN and phone are read from AppState's system data under the AppState lock each
 * time they are needed, so a changed value is picked up on the next tap.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * The base of the module setup pages. Wires the views every setup page may hold: the dealer's
 * logo (R.id.setup_logo), which opens advanced setup once the dealer's logo PIN is entered, and
 * the dealer's phone number (R.id.setup_dealer_phone), which dials the dealer.
 */
public abstract class BaseSetupFragment extends BaseFragment implements View.OnClickListener {

    /** The dealer's PIN that guards advanced setup; "" when none is set (then it stays closed). */
    protected String getLogoPin() {
        synchronized (AppState.class) {
            String pin = AppState.getInstance().data.system.myPlaceLogoPIN;
            // A null PIN is returned as "", so callers only need to test isEmpty.
            return pin != null ? pin : "";
        }
    }

    /** The dealer's phone number; "" when none is set. */
    protected String getDealerPhone() {
        synchronized (AppState.class) {
            String phone = AppState.getInstance().data.system.myPlaceDealerPhoneNumber;
            return phone != null ? phone : "";
        }
    }

    /** Sets the standard setup views found in rootView; a page may leave any of them out. */
    protected void initViews(View rootView) {
        View logo = rootView.findViewById(R.id.setup_logo);
        if (logo != null) {
            logo.setOnClickListener(this);
        }
        TextView dealerPhone = rootView.findViewById(R.id.setup_dealer_phone);
        if (dealerPhone != null) {
            // The phone is read once when the view is set up; the dial action reads it again on
            // each click.
            String phone = getDealerPhone();
            // With no number the view is hidden and gets no listener, so it cannot be tapped.
            if (phone.isEmpty()) {
                dealerPhone.setVisibility(View.GONE);
            } else {
                dealerPhone.setText(getString(R.string.shell_dealer_phone, phone));
                dealerPhone.setVisibility(View.VISIBLE);
                dealerPhone.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.setup_logo) {
            askLogoPin();
        } else if (id == R.id.setup_dealer_phone) {
            AppUtils.callPhoneNumber(getDealerPhone());
        }
    }

    private void askLogoPin() {
        // The PIN is captured before the dialog opens, and the entry is compared with this copy.
        final String pin = getLogoPin();
        Context context = getContext();
        // Without a context, or with no PIN set, no dialog appears and advanced setup cannot be
        // opened from the logo.
        if (context == null || pin.isEmpty()) {
            return;
        }
        final EditText input = new EditText(context);
        // Digits only, masked as they are typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(context)
                .setTitle(R.string.shell_enter_pin)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exact match with no trimming: a PIN of 1234 accepts only "1234", and
                        // anything else shows the wrong-PIN message.
                        if (pin.equals(input.getText().toString())) {
                            AppUtils.showFragment(getActivity(), "FragmentAdvancedSetup", 0);
                        } else {
                            AppUtils.showMessage(getActivity(), getString(R.string.shell_wrong_pin));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
