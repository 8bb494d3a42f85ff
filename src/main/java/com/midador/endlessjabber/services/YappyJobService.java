package com.midador.endlessjabber.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;

import com.midador.endlessjabber.library.NetworkPinger;
import com.midador.endlessjabber.library.SharedLibraryPreferences;
import com.midador.endlessjabber.library.YappyLogger;
import com.midador.endlessjabber.synchronizers.Synchronizer;

/**
 * JobScheduler job that runs the synchronizer, the optional network ping and the service check off
 * the main thread.
 */
public class YappyJobService extends JobService {
    static final String TAG = "YappyJobService";
    /**
     * An AsyncTask can execute only once, so each onStartJob call makes a new one.
     */
    private RunBackgroundActivitiesTask updateTask = new RunBackgroundActivitiesTask();

    @Override
    public boolean onStartJob(JobParameters params) {
        YappyLogger.d(TAG, "onStartJob");

        // The work that this service "does" is done in AsyncTask defined
        // below. We cannot do the "work" of the service on the main thread
        // since that would cause Android "Application Not Responding" errors
        // which may cause the system to terminate the application!!! Thus, we
        // do the work on a seperate thread and this callback method which is
        // running on the application's main thread should return really quick
        updateTask = new RunBackgroundActivitiesTask();
        updateTask.execute(params);

        // True means work continues after this returns. jobFinished is called from onPostExecute.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        YappyLogger.d(TAG, "onStopJob");

        // Always true, so a stopped job is rescheduled.
        return updateTask.stopJob(params);
    }

    /**
     * Runs the background work of the job.
     */
    private class RunBackgroundActivitiesTask extends AsyncTask<JobParameters, Void, JobParameters[]> {

        @Override
        protected JobParameters[] doInBackground(JobParameters... jobParameters) {

            // Run Synchronizer
            Synchronizer.ScheduleRun();

            // Execute the network test
            if (SharedLibraryPreferences.GetPingNetwork(YappyJobService.this.getApplicationContext())) {
                NetworkPinger.ExecuteIfNeeded(YappyJobService.this.getApplicationContext());
            }

            // Shutdown/start services as so for preferences
            ServiceManager.checkSynchronizationServices(YappyJobService.this.getApplicationContext(), false);

            // Returned so onPostExecute can finish each job.
            return jobParameters;
        }
        // onPostExecute runs on main thread
        protected void onPostExecute(JobParameters[] jobParameters) {
            // False means no reschedule after a normal finish.
            for(JobParameters p : jobParameters)
                jobFinished(p, false);
        }

        private boolean hasJobBeenStopped(JobParameters jobParameters) {
            // If your long running transaction overtime, you should
            // check if the job has been stopped frequently (Context: Often
            // this occurs if the device's idle maintenance window is ending.)
            // if so, you should terminate your work an return from this
            // method immediately
            return false;
        }

        /**
         * Called when the job is stopped; the returned value is handed back to the JobScheduler.
         */
        public boolean stopJob(JobParameters jobParameters) {
            // returning true asks the JobScheduler to reschedule the job
            return true;
        }
    }
}
