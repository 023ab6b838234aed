/*
 * Registers itself with the application's LocalBroadcastManager for the given actions when built,
 * appends every matching intent to received, and answers lookups by scanning that list from the
 * end, so the newest intent with an action wins.
 */
package com.prineRo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Records the app's local broadcasts with the given actions, in the order they arrive. */
final class LocalBroadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    LocalBroadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // Intents with no category still match; adding DEFAULT also lets through intents that
        // carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    boolean has(String action) {
        return last(action) != null;
    }

    Intent last(String action) {
        // Walks back from the newest entry so a repeated action gives its latest intent; null when
        // none has arrived.
        for (int i = received.size() - 1; i >= 0; i--)
            if (action.equals(received.get(i).getAction()))
                return received.get(i);
        return null;
    }
}
