package com.ixlerel.dev28802.app956785;

/* Synthetic class */
final class Audioplayer_1602167269_a7e4d31d22$18
        implements Runnable
{

    final Audioplayer_1602167269_a7e4d31d22 owner;
    final AudioItem val$item;

    Audioplayer_1602167269_a7e4d31d22$18(final Audioplayer_1602167269_a7e4d31d22 activity, AudioItem audioItem) {
        owner = activity;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1602167269_a7e4d31d22.access$5300(owner);
        Audioplayer_1602167269_a7e4d31d22.access$5500(owner);

        // Every track info field is reset, so nothing from an earlier track is carried into dialog
        // 2.
        owner.trackInfoTitle = val$item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        Audioplayer_1602167269_a7e4d31d22.access$5100(owner);
        // The flag is set before showDialog(2), as in the info callback.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
