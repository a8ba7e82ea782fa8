package com.ixlerel.dev28802.app956785;

final class Audioplayer_1602167269_a668bdb44c$17 implements InfoCallback {
    final Audioplayer_1602167269_a668bdb44c this$0;

    final AudioItem val$item;

    Audioplayer_1602167269_a668bdb44c$17(Audioplayer_1602167269_a668bdb44c audioplayer_1602167269_a668bdb44c, AudioItem item) {
        this$0 = audioplayer_1602167269_a668bdb44c;
        val$item = item;
    }

    @Override
    public final void onInfo(TrackInfo infoData) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1602167269_a668bdb44c.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title; // set item title regardless, not from response
        if (infoData != null) {
            this$0.trackInfoArtist = infoData.artist;
            this$0.trackInfoAlbum = infoData.album;
            this$0.trackInfoYear = infoData.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audioplayer_1602167269_a668bdb44c.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audioplayer_1602167269_a668bdb44c.access$5500(this$0);
        this$0.showDialog(2);
    }
}
