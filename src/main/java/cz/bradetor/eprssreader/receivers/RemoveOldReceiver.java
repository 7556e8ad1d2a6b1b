/*
 * Handles the daily alarm by starting BackgroundJobsService with "action.REMOVE_OLD"; the removal
 * itself runs in that service.
 */
package cz.bradetor.eprssreader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cz.bradetor.eprssreader.services.BackgroundJobsService;

public class RemoveOldReceiver extends BroadcastReceiver {
    public RemoveOldReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BackgroundJobsService.startAction(context, "action.REMOVE_OLD");
        Log.d("Android","Spusten alarm - odstra\u0148uji star\u00e9");
    }
}
