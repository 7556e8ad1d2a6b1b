/*
 * Handles the sync alarm by starting BackgroundJobsService with "action.GET_ALL_RSS", so all feeds
 * are fetched in the background.
 */
package cz.bradetor.eprssreader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cz.bradetor.eprssreader.services.BackgroundJobsService;

public class SyncReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //metodu spustí alarm synchronizace
        Log.d("Android","Spusten alarm - synchronizace na pozadí");
        BackgroundJobsService.startAction(context, "action.GET_ALL_RSS");
    }
}
