package com.ixlerel.dev28802.app956785;

final class Audioplayer_1602167269_c7b6709392$17 implements InfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog 3 is removed before the info dialog 2 is shown.
        owner.removeDialog(3);
        Audioplayer_1602167269_c7b6709392.access$5300(owner);

        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist =
                    trackInfo.artist;
            owner.trackInfoAlbum =
                    trackInfo.album;
            owner.trackInfoYear =
                    trackInfo.year;
        } else {
            // Without track info, these are cleared so the previous track's values do not show.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, because this path never has a value for it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription =
                item.description;

        Audioplayer_1602167269_c7b6709392.access$5100(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1602167269_c7b6709392.access$5500(owner);
        owner.showDialog(2);
    }

    Audioplayer_1602167269_c7b6709392$17(Audioplayer_1602167269_c7b6709392 audioplayer_1602167269_c7b6709392localActivity, AudioItem audioItem) {
        owner = audioplayer_1602167269_c7b6709392localActivity;
        item = audioItem;
    }

    final Audioplayer_1602167269_c7b6709392 owner;
    final AudioItem item;
}
