package com.ixlerel.dev28802.app956785;

/* Synthetic class */
final class Audioplayer_1602167269_a7e4d31d22$17
        implements InfoCallback
{

    final Audioplayer_1602167269_a7e4d31d22 owner;
    final AudioItem val$item;

    Audioplayer_1602167269_a7e4d31d22$17(final Audioplayer_1602167269_a7e4d31d22 activity, AudioItem audioItem) {
        owner = activity;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed first, so it is gone before dialog 2 is shown.
        owner.removeDialog(3);
        Audioplayer_1602167269_a7e4d31d22.access$5300(owner);

        owner.trackInfoTitle = val$item.title;

        if (info != null) {

            // Got the track info.
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            // With no info, the fields are cleared so values from an earlier track are not shown.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;

        Audioplayer_1602167269_a7e4d31d22.access$5100(owner);

        // The flag is set before showDialog(2), so the dialog sees it as true.
        owner.showingTrackInfo = true;
        Audioplayer_1602167269_a7e4d31d22.access$5500(owner);
        owner.showDialog(2);
    }
}
