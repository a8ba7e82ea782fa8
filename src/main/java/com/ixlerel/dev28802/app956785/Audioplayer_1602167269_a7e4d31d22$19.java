package com.ixlerel.dev28802.app956785;

import android.widget.Toast;

/* Synthetic class */
final class Audioplayer_1602167269_a7e4d31d22$19
        implements Runnable
{

    Audioplayer_1602167269_a7e4d31d22$19(final Audioplayer_1602167269_a7e4d31d22 activity) {
        owner = activity;
    }

    @Override
    public final void run()
    {
        // Only dialog 3 is removed here; the track info fields and dialog 2 are left untouched.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1602167269_a7e4d31d22 owner;
}
