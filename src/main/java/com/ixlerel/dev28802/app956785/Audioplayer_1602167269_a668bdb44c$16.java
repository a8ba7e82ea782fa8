package com.ixlerel.dev28802.app956785;

/**
 * Forwards a playlist result for the captured AudioItem to the outer object.
 */
final class Audioplayer_1602167269_a668bdb44c$16 implements StreamInfoTask.PlaylistListener {
    final Audioplayer_1602167269_a668bdb44c this$0;

    final AudioItem val$ai;

    Audioplayer_1602167269_a668bdb44c$16(Audioplayer_1602167269_a668bdb44c audioplayer_1602167269_a668bdb44c, AudioItem ai) {
        this$0 = audioplayer_1602167269_a668bdb44c;
        val$ai = ai;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        Audioplayer_1602167269_a668bdb44c.access$3300(this$0, val$ai, result);
    }

    @Override
    public final void onError(String html, int result) {
        // Only result codes -3 and -1 keep the html in lastBadHtml. Other errors are dropped.
        if (result == -3 || result == -1) {
            // save last bad html
            this$0.lastBadHtml = html;
        }
    }
}
