package com.ixlerel.dev28802.app956785;

import android.widget.Toast;

final class Audioplayer_1602167269_c7b6709392$19 implements Runnable {

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Passing 1 equals Toast.LENGTH_LONG. The progress dialog is closed first so it does not
        // stay open.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1602167269_c7b6709392$19(Audioplayer_1602167269_c7b6709392 audioplayer_1602167269_c7b6709392localActivity) {
        owner = audioplayer_1602167269_c7b6709392localActivity;
    }

    final Audioplayer_1602167269_c7b6709392 owner;
}
