package com.ixlerel.dev28802.app956785;

final class Audioplayer_1602167269_a668bdb44c$18 implements Runnable {
    final Audioplayer_1602167269_a668bdb44c this$0;

    final AudioItem val$item;

    Audioplayer_1602167269_a668bdb44c$18(Audioplayer_1602167269_a668bdb44c audioplayer_1602167269_a668bdb44c, AudioItem item) {
        this$0 = audioplayer_1602167269_a668bdb44c;
        val$item = item;
    }

    @Override
    public final void run() {
        // Fills the same fields as the InfoCallback with blank info. Here access$5500 runs before
        // the fields are set, not after.
        this$0.removeDialog(3);
        Audioplayer_1602167269_a668bdb44c.access$5300(this$0);
        Audioplayer_1602167269_a668bdb44c.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audioplayer_1602167269_a668bdb44c.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
