package net.calsazo.abdurrahmanalossi;

final class Audioplayer_1586511117_ea04d1384c$17
  implements TrackInfoCallback
{

    Audioplayer_1586511117_ea04d1384c$17(Audioplayer_1586511117_ea04d1384c audioplayer_1586511117_ea04d1384c, AudioItem audioitem)
    {
        activity = audioplayer_1586511117_ea04d1384c;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed so the next showDialog(3) creates it afresh.
        activity.removeDialog(3);
        activity.clearInfoTask();
        activity.trackInfoTitle = val$item.title;
        // A null trackinfo gives empty artist, album and genre instead of stale values from an
        // earlier item.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoGenre = trackinfo.genre;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        activity.trackInfoComment = "";
        activity.trackInfoPath = val$item.path;
        activity.scrollTrackInfoToTop();
        // The ready flag is set before showDialog(2), so the dialog sees complete fields.
        activity.trackInfoReady = true;
        activity.clearPendingInfoItem();
        activity.showDialog(2);
    }

    final Audioplayer_1586511117_ea04d1384c activity;
    final AudioItem val$item;
}
