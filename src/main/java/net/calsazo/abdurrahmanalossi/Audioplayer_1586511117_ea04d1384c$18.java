package net.calsazo.abdurrahmanalossi;

final class Audioplayer_1586511117_ea04d1384c$18
    implements Runnable
{

    Audioplayer_1586511117_ea04d1384c$18(Audioplayer_1586511117_ea04d1384c audioplayer_1586511117_ea04d1384c, AudioItem audioitem)
    {
        activity = audioplayer_1586511117_ea04d1384c;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearInfoTask();
        // Unlike $17, clearPendingInfoItem runs here before the fields are filled in.
        activity.clearPendingInfoItem();
        activity.trackInfoTitle = val$item.title;
        // There is no track info, so these fields are cleared instead of keeping an earlier item's
        // values.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        activity.trackInfoPath = val$item.path;
        activity.scrollTrackInfoToTop();
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }

    final Audioplayer_1586511117_ea04d1384c activity;
    final AudioItem val$item;
}
