package net.calsazo.abdurrahmanalossi;

import android.widget.Toast;

final class Audioplayer_1586511137_6b93fdb0c4$19 implements Runnable {

    final Audioplayer_1586511137_6b93fdb0c4 owner;

    Audioplayer_1586511137_6b93fdb0c4$19(Audioplayer_1586511137_6b93fdb0c4 audioplayer) {
        owner = audioplayer;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before the toast says the track info could not be fetched.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
