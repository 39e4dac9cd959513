package net.calsazo.abdurrahmanalossi;

final class Audioplayer_1586511137_6b93fdb0c4$17 implements TrackInfoCallback {

    final Audioplayer_1586511137_6b93fdb0c4 owner;

    final AudioItem item;

    Audioplayer_1586511137_6b93fdb0c4$17(Audioplayer_1586511137_6b93fdb0c4 audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        final AudioItem item2 = item;
        final TrackInfo info = trackinfo;
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.clearInfoTask();
        owner.infoTitle = item2.title;
        // Without track info the fields are cleared so values from an earlier track are not shown.
        // The comment is always cleared.
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoGenre = info.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoPath = item2.path;
        owner.scrollTrackInfoToTop();
        owner.trackInfoShown = true;
        owner.clearPendingInfoItem();
        owner.showDialog(2);
    }

}
