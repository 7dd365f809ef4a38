/*
 * Runs a background job that starts a five-minute device scan through the application's
 * DeviceManager and keeps the job open until that time is up. onStopJob stops the scan early when
 * the system ends the job, and its true return asks the system to reschedule the job.
 */
package tw.com.telnotor.smartwatch;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import tw.com.telnotor.smartwatch.devices.DeviceManager;

public class BleScannerJobService extends JobService {
    public WusaApplication getApp() {
        return (WusaApplication)super.getApplicationContext();
    }

    @Override
    public Context getApplicationContext() {
        return getApp();
    }

    @Override
    public boolean onStartJob(JobParameters jobParams) {
        // Only id 0x41 is handled, which is the job KeepRunningService schedules; any other id is
        // finished at once without a retry.
        if(jobParams.getJobId() != 0x41) {
            jobFinished(jobParams, false);
            return false;
        }

        DeviceManager devices = getApp().getDeviceManager();
        devices.startScanFor(this, 5 * 60 * 1000L);
        // The job runs as long as the scan and is finished when the scan's delayed stop is due.
        new Handler(Looper.getMainLooper()).postDelayed(() -> jobFinished(jobParams, false), 5 * 60 * 1000L);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParams) {
        DeviceManager devices = getApp().getDeviceManager();
        devices.stopScan(this);
        return true;
    }
}
