package com.ixlerel.dev28802.app956785;

/**
 * Bound to one owner activity and one item. Results are passed on with that item.
 */
final class Audioplayer_1602167269_c7b6709392$16 implements StreamInfoTask.PlaylistListener {

    @Override
    public final void onResult(PlaylistResult playlistResult) {
        Audioplayer_1602167269_c7b6709392.access$3300(owner, item, playlistResult);
    }

    @Override
    public final void onError(String html, int first) {
        // Only these error codes keep the returned html.
        switch (first) {
            // Other error codes leave the previously stored html untouched.
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }

    Audioplayer_1602167269_c7b6709392$16(Audioplayer_1602167269_c7b6709392 audioplayer_1602167269_c7b6709392localActivity, AudioItem audioItem) {
        owner = audioplayer_1602167269_c7b6709392localActivity;
        item = audioItem;
    }

    final Audioplayer_1602167269_c7b6709392 owner;
    final AudioItem item;
}
