package net.calsazo.abdurrahmanalossi;

final class Audioplayer_1586511137_6b93fdb0c4$16 implements RemoteInfoTask.Listener {

    final Audioplayer_1586511137_6b93fdb0c4 owner;

    final AudioItem item;

    Audioplayer_1586511137_6b93fdb0c4$16(Audioplayer_1586511137_6b93fdb0c4 audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message as the owner's stream error; other status codes
        // are ignored.
        if (code == -3 || code == -1) {
            owner.streamErrorMessage = message;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        owner.showTrackInfo(item, streaminfo);
    }

}
