/*
 * Broadcast receiver that logs each control-board message and asks for system data through
 * AppUtils.requestSystemData. handleMessage is static, so other code can pass a message in
 * directly.
 */
package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Control-board messages relayed by the panel's service (broadcast
 * com.renrilin.advantage.MESSAGE_FROM_CB, text in the extra "message"). A message means the
 * system's state changed at the board, so the hub is asked for fresh system data.
 */
public class ReceiverDataUartOld extends BroadcastReceiver {

    private static final String TAG = "ReceiverDataUartOld";

    public ReceiverDataUartOld() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleMessage(context, intent.getStringExtra("message"));
    }

    public static void handleMessage(Context context, String message) {
        // The text is only logged; any message, even a missing one logged as null, triggers the
        // same request.
        Log.d(TAG, "message from control board: " + message);
        AppUtils.requestSystemData(context);
    }
}
