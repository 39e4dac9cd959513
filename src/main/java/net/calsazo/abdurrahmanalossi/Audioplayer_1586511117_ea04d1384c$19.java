package net.calsazo.abdurrahmanalossi;

import android.widget.Toast;

final class Audioplayer_1586511117_ea04d1384c$19
    implements Runnable
{

    Audioplayer_1586511117_ea04d1384c$19(Audioplayer_1586511117_ea04d1384c audioplayer_1586511117_ea04d1384c)
    {
        activity = audioplayer_1586511117_ea04d1384c;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed before the message is shown. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1586511117_ea04d1384c activity;
}
