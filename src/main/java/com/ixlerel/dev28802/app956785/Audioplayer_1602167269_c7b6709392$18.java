package com.ixlerel.dev28802.app956785;

/**
 * The fallback when no track info is available. Only the item's title and description are shown,
 * and every other field is cleared.
 */
final class Audioplayer_1602167269_c7b6709392$18 implements Runnable {

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1602167269_c7b6709392.access$5300(owner);
        Audioplayer_1602167269_c7b6709392.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription =
                item.description;

        Audioplayer_1602167269_c7b6709392.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audioplayer_1602167269_c7b6709392$18(Audioplayer_1602167269_c7b6709392 audioplayer_1602167269_c7b6709392localActivity, AudioItem audioItem) {
        owner = audioplayer_1602167269_c7b6709392localActivity;
        item = audioItem;
    }

    final Audioplayer_1602167269_c7b6709392 owner;
    final AudioItem item;
}
