package com.ixlerel.dev28802.app956785;

import android.widget.Toast;

final class Audioplayer_1602167269_a668bdb44c$19 implements Runnable {
    final Audioplayer_1602167269_a668bdb44c this$0;

    Audioplayer_1602167269_a668bdb44c$19(Audioplayer_1602167269_a668bdb44c audioplayer_1602167269_a668bdb44c) {
        this$0 = audioplayer_1602167269_a668bdb44c;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, so a failure leaves only the toast.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
