package com.cyvinex.mwsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import unnamed.DeviceInfo;
import unnamed.Settings2;

/**
 * Decides whether a transfer may start and reports the reason through transfer callbacks.
 */
public class FileTransferManager extends MWSdkComponent {

    public MWSdkCore batteryMonitor;
    public Settings2 settings;
    public DeviceInfo fileStore;
    public TransferSession transferSession;

    public String lastNetworkMessage = "";
    public boolean forceTransfer = false;

    public FileTransferManager( MWSdkCore batteryMonitor, Settings2 settings, DeviceInfo fileStore, TransferSession transferSession ){

        this.batteryMonitor = batteryMonitor;
        this.settings = settings;
        this.fileStore = fileStore;
        this.transferSession = transferSession;
    }

    /**
     * Returns false when there is no active network, and in that case sends no callback. Otherwise
     * each callback is sent only when the message differs from the last one, so repeated checks on
     * an unchanged network stay silent.
     */
    public final boolean isNetworkAvailable() {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean available = false;

        if (info != null && info.isConnectedOrConnecting()) {

            int networkType = info.getType();

            // Wi-Fi counts only when it is enabled in settings. Mobile counts when either the GSM
            // or the force-over-GSM setting is on, and roaming then cancels it unless roaming is
            // allowed.
            if (settings.getUseWifi() && networkType == ConnectivityManager.TYPE_WIFI) {
                logInfo("Connected to WIFI");
                available = true;

                if( lastNetworkMessage.compareTo("FileTransfer: WIFI network available") != 0 ) {
                    lastNetworkMessage = "FileTransfer: WIFI network available";
                    notifyTransferCallback(lastNetworkMessage);
                }
            }
            else if (networkType == ConnectivityManager.TYPE_MOBILE &&
                    (settings.getForceTransferOverGsm() || settings.getUseGsm())) {
                logInfo("Connected to MOBILE network");
                available = true;
                if( info.isRoaming() && !settings.getUseRoaming() )
                {
                    logInfo("Roaming disabled!");
                    available = false;
                }
                if( available && lastNetworkMessage.compareTo("FileTransfer: GSM network is available") != 0 ) {
                    lastNetworkMessage = "FileTransfer: GSM network is available";
                    notifyTransferCallback(lastNetworkMessage);
                }
            }
            if( !available )
            {
                logInfo("NO connection available");
                if( lastNetworkMessage.compareTo("FileTransfer: NO network connection available") != 0 ) {
                    lastNetworkMessage = "FileTransfer: NO network connection available";
                    notifyTransferCallback(lastNetworkMessage);
                }
            }
        }
        return  available;
    }

    public final void notifyTransferCallback( String message ) {
        notifyCallback( MWSdkCallback.eType.TRANSFER_CB, message, true, false );
    }

    public void forceDataTransfer()
    {
        log("Force Data Transfer!");
        forceTransfer = true;
        performFileTransfer();
    }

    /**
     * The checks run in this order. The early returns for authentication, empty folder and missing
     * config leave forceTransfer set, so a forced request stays pending until a later call gets
     * past them.
     */
    public void performFileTransfer() {

        log("performFileTransfer");

        if( !settings.isUserAuthenticated() )
            return;

        fileStore.moveEventFilesForUpload();
        fileStore.moveMetFilesForUpload();

        if( !fileStore.hasFilesIn( fileStore.getUploadDirPath(), settings.getCurrentUser() ) ) {
            logInfo("run - Transfer folder is empty");
            sendCallback(MWSdkCallback.eType.TRANSFER_CB, "No file to transfer", false, false);
            return; // No data to transfer
        }

        if (settings.getLastConfigDownloadDateTime().isEmpty()) {
            logInfo("Waiting for config to be downloaded");
            sendCallback(MWSdkCallback.eType.TRANSFER_CB, "Waiting for config to be downloaded", false, false);
            return;
        }

        // Check whether the token must be renegotiated
        if( transferSession.isRenegotiationNeeded() ) {
            forceTransfer = false;
            logInfo ( "Should renegotiate token");

            transferSession.renegotiate( false, true );
            return;
        }

        // Calculate difference between now and the last uploaded file
        boolean maxNoTransferDurationExceeded = System.currentTimeMillis() -
                fileStore.parseTimestamp(settings.getLastDataTransferDateTime() ) > (settings.getMaxNoTransferDuration() * 3600 * 1000);

        // Check we should transfer only when charging
        if ( !forceTransfer &&
                !maxNoTransferDurationExceeded &&
                settings.getTransferOnlyWhenCharging() &&
                (!batteryMonitor.isCharging() || !batteryMonitor.isPlugged() )) {
            logInfo ( "Should transfer only when charging");
            forceTransfer = false;
            sendCallback(MWSdkCallback.eType.TRANSFER_CB, "Should transfer only when charging", false, false);
            return;
        }

        // A forced transfer skips the network check and starts regardless of connectivity.
        if ( !forceTransfer && !isNetworkAvailable() ) {
            log("No connection available");
            forceTransfer = false;
            sendCallback(MWSdkCallback.eType.TRANSFER_CB, "No connection available", false, false);
            return;
        }
        forceTransfer = false;
        logInfo("run - Initiate file transfer");
        transferSession.startTransfer();
    }

    /**
     * The handler is set on the calling thread only, so errors on the host's other threads still
     * reach the process-wide handler.
     */
    public void initTransferThread(){

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        Thread.currentThread().setUncaughtExceptionHandler(new TransferExceptionHandler());
    }

    public class TransferExceptionHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread thread, Throwable error){
            // The error is printed, not rethrown; the thread name reaches the callback.
            error.printStackTrace();
            sendCallback(MWSdkCallback.eType.TRANSFER_CB, "Received exception from thread " + thread.getName(),
                    false, false );
        }
    }
}
