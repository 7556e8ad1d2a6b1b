/*
 * Packages a service and an intent as a Runnable, so delivering the intent can be deferred to
 * whichever thread runs it.
 */
package app.jobs;

import android.content.Intent;

import cz.bradetor.eprssreader.services.BackgroundJobsService;

public class BackgroundJobRunner implements Runnable{
    public final BackgroundJobsService service;
    public final Intent intent;
    public BackgroundJobRunner(BackgroundJobsService service, Intent intent){
        this.service = service;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Hands both stored fields, unchanged, to the static deliverer.
        BackgroundJobsService.deliverIntent(this.service, this.intent);
    }

}
