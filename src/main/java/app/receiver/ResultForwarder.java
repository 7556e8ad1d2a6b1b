/*
 * Forwards each result sent to this ResultReceiver to a replaceable listener; results that arrive
 * while no listener is set are dropped.
 */
package app.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class ResultForwarder extends ResultReceiver{

    public interface ResultListener {
        void onResult(int resultCode, Bundle resultData);
    }

    public ResultListener listener;

    public ResultForwarder(Handler handler) {
        super(handler);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Reads the field once, so a reassignment to null between the check and the call cannot
        // cause a null dereference.
        ResultListener listener = this.listener;
        if (listener != null){
            listener.onResult(resultCode, resultData);
        }
    }
}
