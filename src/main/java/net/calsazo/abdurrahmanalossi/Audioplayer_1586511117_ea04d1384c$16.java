package net.calsazo.abdurrahmanalossi;

final class Audioplayer_1586511117_ea04d1384c$16
  implements RemoteInfoTask.Listener
{

    Audioplayer_1586511117_ea04d1384c$16(Audioplayer_1586511117_ea04d1384c audioplayer_1586511117_ea04d1384c, AudioItem audioitem)
    {
        activity = audioplayer_1586511117_ea04d1384c;
        val$item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message. Every other code is ignored.
        if (i == -3 || i == -1)
            activity.streamErrorMessage = s;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        // The captured item is passed along with the stream info.
        activity.showTrackInfo(val$item, streaminfo);
    }

    final Audioplayer_1586511117_ea04d1384c activity;
    final AudioItem val$item;
}
