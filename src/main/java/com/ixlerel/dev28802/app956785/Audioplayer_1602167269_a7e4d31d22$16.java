package com.ixlerel.dev28802.app956785;

/* Synthetic class */
final class Audioplayer_1602167269_a7e4d31d22$16
        implements StreamInfoTask.PlaylistListener
{

    /**
     * Holds the activity and the item so the callback can act on them after the request completes.
     */
    final Audioplayer_1602167269_a7e4d31d22 owner;
    final AudioItem val$item;

    Audioplayer_1602167269_a7e4d31d22$16(final Audioplayer_1602167269_a7e4d31d22 activity, AudioItem audioItem) {
        owner = activity;
        val$item = audioItem;
    }

    @Override
    public final void onPlaylistResult(PlaylistResult result) {
        Audioplayer_1602167269_a7e4d31d22.access$3300(owner, val$item, result);
    }

    @Override
    public final void onError(String compareString, int errorCode)
    {
        // Only error codes -3 and -1 keep compareString as lastBadHtml; all other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            owner.lastBadHtml = compareString;
        }
    }
}
