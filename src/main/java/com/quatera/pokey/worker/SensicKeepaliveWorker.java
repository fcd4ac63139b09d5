/*
 * Keeps the Sensic side alive from a background job. Whenever the backend has Sensic enabled, it
 * asks the tracker service to start with the code logged as the keepalive reason, 213. Then, if
 * the device is online, it posts a keepalive that carries the stored Sensic identifiers.
 */
package com.quatera.pokey.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quatera.pokey.TrackerService;
import com.quatera.pokey.configuration.Settings;
import com.quatera.pokey.discover.ConnectionChecker;
import com.quatera.pokey.request.RequestDispatcher;
import com.quatera.pokey.util.Debug;

public class SensicKeepaliveWorker extends Worker {

    public SensicKeepaliveWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        Settings settings = new Settings(getApplicationContext());

        // This runs before the connectivity check, so the service start is attempted on every run,
        // including runs that end in retry.
        if (settings.isSensicEnabledFromBackend()) {
            Debug.log("About to send REASON_SENSIC_KEEPALIVE 213");
            TrackerService.start(getApplicationContext(), 213);
        }

        if (ConnectionChecker.isConnected(getApplicationContext())) {
            Debug.log("About to send Sensic keepalive request - worker");
            // All four conditions must hold. A null or empty P parameter, a backend switch that is
            // off, or a temporary pause skips the post, yet the run still returns success.
            if (settings.getSensicPParam() != null && !settings.getSensicPParam().isEmpty() &&
            settings.isSensicEnabledFromBackend() && !settings.isPauseTemporary()) {

                Debug.log("Sending Sensic keepalive request - worker");
                RequestDispatcher requestDispatcher = new RequestDispatcher(getApplicationContext(),
                        null);
                requestDispatcher.postSensicKeepAlive(settings.getSensicPParam(),
                        settings.getSensicPid(), settings.getSensicPaneluserid(),
                        settings.getSensicHhid(), settings.getSensicUid(), settings.getSensicOrigin(),
                        getApplicationContext());

            }
            return Result.success();
        } else {
            // Offline runs return retry, so WorkManager reschedules this work under its backoff
            // policy.
            return Result.retry();
        }
    }
}
