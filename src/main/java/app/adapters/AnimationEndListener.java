/*
 * Relays the end of a row animation to the adapter's handler by sending code 3 with the stored
 * bundle.
 */
package app.adapters;

import android.os.Bundle;
import android.view.animation.Animation;

/**
 * Listener, který po skončení animace zprávy odešle zprávu přes handler adaptéru
 */

public class AnimationEndListener implements Animation.AnimationListener {
    public final RssMessageAdapter adapter;
    public final Bundle bundle;

    public AnimationEndListener(RssMessageAdapter _adapter, Bundle _bundle) {
        this.adapter = _adapter;
        this.bundle = _bundle;
    }

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        // The bundle holds "posun" (the row height) only when animateRow ran in mode 1; otherwise
        // it is empty.
        adapter.handler.send(3,bundle);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}
}
