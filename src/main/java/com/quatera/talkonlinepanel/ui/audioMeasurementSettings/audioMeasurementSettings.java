/*
 * Lets the user switch the tracker's audio measurement on or off and watch the measurement SDK's
 * status through MWSdkHandler. onCreate reads the tracker from LoginActivity, sets the switch from
 * the stored choice, and fills the last transfer time and the pending-file list once. While the
 * activity is resumed, a Timer fires every five seconds and posts a refresh of transfer time,
 * pending files, device ID, SDK state and SDK version to the main thread; onPause cancels it.
 * Turning the switch off asks for confirmation first. Tapping the manual-send row forces an
 * upload, rate-limited per activity instance.
 */
package com.quatera.talkonlinepanel.ui.audioMeasurementSettings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quatera.pokey.Tracker;
import com.quatera.pokey.mwsdk.MWSdkHandler;
import com.quatera.pokey.util.Debug;
import com.quatera.talkonlinepanel.R;
import com.quatera.talkonlinepanel.ui.login.LoginActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class audioMeasurementSettings extends AppCompatActivity implements View.OnClickListener{
    private Tracker m_tracker;
    /**
     * Non-null only between onResume and onPause; startTimer replaces it and stopTimer clears it.
     */
    private Timer m_updateUITimer;
    private TextView m_dateTimeText;
    private TextView m_fingerprintTextView;
    private TextView m_mwsdkState;
    private TextView m_mwsdkVersion;
    private TextView m_deviceID_hex;
    private TextView m_deviceID_dec;
    /**
     * Epoch milliseconds of the last accepted forced upload; zero means none yet in this activity
     * instance.
     */
    private long m_lastSendManuallyClicked = 0;
    /**
     * Bound to the main looper so timer callbacks, which run on the Timer's own thread, can update
     * views.
     */
    final Handler m_handler = new Handler(Looper.getMainLooper());
    private Switch m_switchButton;

    /**
     * Kept in a field so the No handler can detach it and reattach it around a programmatic
     * setChecked.
     */
    private CompoundButton.OnCheckedChangeListener m_switchButtonListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // Switching off takes effect only once the user confirms, while switching on applies
            // at once with no dialog.
            if(!isChecked){
                Debug.log("MWSdkHandler " +audioMeasurementSettings.class.getSimpleName()+ " tracking disabled by user");
                AlertDialog.Builder builder = new AlertDialog.Builder(button.getContext());

                // Not cancelable, so back presses and outside taps do not close the dialog; the
                // user must choose Yes or No.
                builder.setTitle(R.string.confirm)
                        .setMessage(R.string.disable_audio_measurement)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        m_tracker.setAudioMeasurementEnabledByUser(false);
                                        m_tracker.stopAudioMeasurement();
                                    }
                                });
                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The listener is removed first so that restoring the checked
                                // state does not re-enter onCheckedChanged and start measurement
                                // again. The tracker was never changed, so only the switch needs
                                // restoring.
                                m_switchButton.setOnCheckedChangeListener(null);
                                m_switchButton.setChecked(true);
                                m_switchButton.setOnCheckedChangeListener(m_switchButtonListener);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }else{
                Debug.log("MWSdkHandler " +audioMeasurementSettings.class.getSimpleName()+ " tracking enabled by the user");
                m_tracker.setAudioMeasurementEnabledByUser(true);
                m_tracker.startAudioMeasurement();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        m_tracker = LoginActivity.getTracker();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_measurement_settings);
        m_switchButton = findViewById(R.id.turnOnandOffAudioMeasurement);
        // Setting the state before attaching the listener keeps the initial value from triggering
        // a start or stop.
        m_switchButton.setChecked(m_tracker.isAudioMeasurementEnabledByUser());
        m_switchButton.setOnCheckedChangeListener(m_switchButtonListener);

        m_dateTimeText = findViewById(R.id.timestamp_media);
        // Shows the cached text first; fillLastDataTransfer below replaces it when a transfer time
        // exists.
        m_dateTimeText.setText(MWSdkHandler.getLastUploaded());

        m_fingerprintTextView = findViewById(R.id.files_pending_text);
        RelativeLayout manuallySend = findViewById(R.id.manuallystart);
        manuallySend.setOnClickListener(this);


        m_mwsdkState = findViewById(R.id.mwsdk_state_text);
        m_mwsdkVersion = findViewById(R.id.mwsdk_version_id);

        m_deviceID_hex = findViewById(R.id.device_id_hex_text);
        m_deviceID_dec = findViewById(R.id.device_id_dec_text);

        // Device ID, SDK state and version are not filled here; they appear on the first timer
        // tick, which runs as soon as onResume starts the timer.
        fillLastDataTransfer();
        fillPendingFingerprints();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar Up arrow behaves like Back, returning to whichever screen opened this
        // one.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        startTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTimer();
    }

    private void startTimer() {
        m_updateUITimer = new Timer();
        // A delay of 0 and a period of 5000 ms, so the first refresh runs as soon as the activity
        // resumes.
        m_updateUITimer.schedule(new TimerTask() {
            @Override
            public void run() {
                m_handler.post(() -> {
                    fillLastDataTransfer();
                    fillPendingFingerprints();
                    setUniqueID();
                    setFingerprintingState();
                    fillSDKVersion();
                });
            }
        }, 0, 5000);
    }

    public void stopTimer() {
        // The null guard makes a second call harmless. A cancelled Timer cannot take new tasks, so
        // startTimer always builds a fresh one.
        if (m_updateUITimer != null) {
            m_updateUITimer.cancel();
            m_updateUITimer = null;
        }
    }



    private void setUniqueID(){
        // The ID is read as hexadecimal text; for example "1f" shows as HEX: 1f and DEC: 31. A
        // null or empty ID leaves the previous text in place.
        String deviceID=  MWSdkHandler.getDeviceUniqueId();
        if(deviceID != null && !deviceID.isEmpty()){
            long deviceIdDecimal = Long.parseLong(deviceID,16);
            m_deviceID_hex.setText("HEX: "+ deviceID);
            m_deviceID_dec.setText("DEC: "+ String.valueOf(deviceIdDecimal));
        }
    }

    private void setFingerprintingState(){
        m_mwsdkState.setText(MWSdkHandler.getSDKState());

    }

    private void  fillLastDataTransfer(){
        String ts = MWSdkHandler.getLastDataTransfer();
        // A non-empty timestamp is shown and also cached through setLastUploaded, which onCreate
        // reads to show a value at once on the next launch.
        if(ts != null && !ts.isEmpty()){
            String formattedDate = dateFormatter(ts);
            m_dateTimeText.setText(formattedDate+" (UTC)");
            MWSdkHandler.setLastUploaded(formattedDate);
        }else if (!m_dateTimeText.getText().toString().contains("UTC")) {
            m_dateTimeText.setText(getString(R.string.audio_tracking_no_data_sent));
        }
    }

    private String dateFormatter(String ts) {

        String formattedDate = ts;

        // On API levels below 26 the raw string is returned unchanged. Otherwise input shaped like
        // yyyy-MM-ddTHH:mm:ss.SSSZ is reordered to dd/MM/yyyy HH:mm:ss, dropping the milliseconds
        // and the Z. A string in any other shape makes parse throw DateTimeParseException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocalDateTime dateTime = LocalDateTime.parse(ts, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            formattedDate = dateTime.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
        }

        return formattedDate;
    }

    private void fillPendingFingerprints() {
        m_fingerprintTextView.setText("");
        // listFiles returns null when the upload folder is missing or unreadable, and that case is
        // reported as no pending fingerprints.
        String uploadPath = getFilesDir().getAbsolutePath() + "/upload/";
        File f = new File(uploadPath);

        File[] files = f.listFiles();
        if (files != null && files.length > 1) {
            // Sorted newest first by modification time, so the cap below keeps the most recent
            // files.
            Arrays.sort(files, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
        }

        StringBuilder fingerprintsText = new StringBuilder();

        if (files != null) {
            // The cap of 30 counts every file, not only .met ones, so fewer than 30 lines can
            // appear.
            for (int i = 0; i < Math.min(30, files.length); i++) {
                File currentFile = files[i];
                if (currentFile.getPath().endsWith(".met")) {
                    String fileName = currentFile.getName();
                    String[] nameParts = fileName.split("_");
                    // A name with exactly nine underscore-separated parts is shown as parts 0, 1
                    // and 4 joined by underscores.
                    String formattedFileName = currentFile.getName().substring(0, 32); // Fallback to default

                    if (nameParts.length == 9) {
                        formattedFileName = nameParts[0] + "_" + nameParts[1] + "_" + nameParts[4];
                    }
                    
                    Date lastModifiedDate = new Date(currentFile.lastModified());
                    // Formats in the device's default time zone, unlike the UTC label used for the
                    // last transfer time.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
                    String formattedDate = dateFormat.format(lastModifiedDate);
                    Debug.log("MWSDK fillPendingFingerprints: formattedDate: " + formattedDate);

                    // The newline goes before every entry except the one at index 0 of the sorted
                    // array.
                    if (i != 0) {
                        fingerprintsText.append("\n");
                    }
                    fingerprintsText.append(formattedDate + ": " + formattedFileName);
                }
            }
            // A readable folder with no .met files among the first 30 entries shows the same
            // message as a missing folder.
            if(fingerprintsText.length() == 0){
                m_fingerprintTextView.setText(R.string.fingerprints_pending_no_fingerprints);
            }else{
                m_fingerprintTextView.setText(fingerprintsText.toString());
            }
        }else{
            m_fingerprintTextView.setText(R.string.fingerprints_pending_no_fingerprints);
        }

    }

    private void fillSDKVersion(){
        // Keeps only the first whitespace-separated token containing mwsdk; for example "lib
        // mwsdk-x build" shows mwsdk-x. If no token matches, the view keeps its previous text.
        String mwsdkVersion =  MWSdkHandler.getSDKVersion();
        mwsdkVersion= extractSDKVersion(mwsdkVersion);
        if(mwsdkVersion != ""){
            m_mwsdkVersion.setText(mwsdkVersion);
        }
    }
    private String extractSDKVersion(String input) {
        String[] parts = input.split("\\s+");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].contains("mwsdk")) {
                return parts[i];
            }
        }
        return "";
    }
    @Override
    public void onClick(View v) {
        Debug.log("MWSdkHandler " +audioMeasurementSettings.class.getSimpleName()+ " force upload clicked");
        // Forced uploads are allowed at most once every 15 seconds
        if(v.getId() == R.id.manuallystart){
            // Only accepted clicks update the stamp, so tapping repeatedly does not extend the
            // wait; a click passes once more than 15000 ms have elapsed since the last accepted
            // one.
            if(m_lastSendManuallyClicked == 0 || (System.currentTimeMillis() - 15*1000) > m_lastSendManuallyClicked ){
                MWSdkHandler.forceDataTransfer();
                // Updates the transfer time straight away; the timer tick also re-reads it every
                // five seconds while the activity is resumed.
                fillLastDataTransfer();
                m_lastSendManuallyClicked = System.currentTimeMillis();
            }
        }
    }
}
