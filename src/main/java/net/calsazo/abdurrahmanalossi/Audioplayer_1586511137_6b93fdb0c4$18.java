package net.calsazo.abdurrahmanalossi;

final class Audioplayer_1586511137_6b93fdb0c4$18 implements Runnable {

    final Audioplayer_1586511137_6b93fdb0c4 owner;

    final AudioItem item;

    Audioplayer_1586511137_6b93fdb0c4$18(Audioplayer_1586511137_6b93fdb0c4 audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }

    /**
     * Same result as a null TrackInfo in the track-info callback: title and path come from the
     * item, and every other field is empty.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearInfoTask();
        owner.clearPendingInfoItem();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.scrollTrackInfoToTop();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }

}
