/*
 * Handles pincode login for the tracker SDK, plus an automatic login built from data migrated out
 * of older preferences. onCreate builds the static Tracker and sets up the Firebase and
 * Crashlytics handlers, then sends the user to a killed screen if the tracker reports itself
 * killed. Otherwise it copies the "mediaStatePrefs" entries into the tracker preferences and, when
 * a household id and user id are present, derives an external id and registers without a pincode.
 * The Tracker answers through the TrackerEventListener methods: registeredDevices picks a usage
 * type and calls register, the two registered callbacks sync tags and open MainActivity, and error
 * re-enables the form and shows a dialog. onResume wires the pincode field and logs in at once
 * when a pincode is already stored.
 */
package com.quatera.talkonlinepanel.ui.login;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.quatera.pokey.Tracker;
import com.quatera.pokey.TrackerEventListener;
import com.quatera.pokey.Version;
import com.quatera.pokey.discover.ConnectionChecker;
import com.quatera.pokey.sync.TimeServerSync;
import com.quatera.pokey.util.CrashlyticsHandler;
import com.quatera.pokey.util.Debug;
import com.quatera.pokey.util.FirebaseHandler;
import com.quatera.pokey.util.PokeyUtils;
import com.quatera.talkonlinepanel.BuildConfig;
import com.quatera.talkonlinepanel.BuildSettings;
import com.quatera.talkonlinepanel.R;
import com.quatera.talkonlinepanel.UiUtils;
import com.quatera.talkonlinepanel.ui.getpin.HowToGetPinActivity;
import com.quatera.talkonlinepanel.ui.killswitch.KilledActivity;
import com.quatera.talkonlinepanel.ui.main.MainActivity;

import java.util.Map;

public class LoginActivity extends Activity implements TrackerEventListener {
  /**
   * Request code passed to checkPermission; onRequestPermissionsResult reacts only to results
   * carrying this same code.
   */
  private final int POST_NOTIFICATION_PERMISSION_CODE = 82653;
  /**
   * Tracker preferences file: migrated entries, the copied launch flags and the tag lookups all
   * read or write here.
   */
  private static final String PREFS_TRACKER_NAME = "POKEYPREFS";
  /**
   * Source file of the migration in onCreate and of the tag check in shouldMigrateLeotraceTags.
   */
  private static final String MEDIA_PREFS = "mediaStatePrefs";
  /**
   * Only read for the "paused" flag in resumeTrackerAndOpenMainUI.
   */
  private static final String PREFS_NAME = "pokeyprefs_cli";

  private AlertDialog alertDialog = null;
  /**
   * Static so other classes can reach it through getTracker; it is null until the first onCreate
   * runs and is replaced on every later onCreate.
   */
  private static Tracker tracker;

  /**
   * Device type sent on registration; it stays SMARTPHONE unless loginFromLEO is told the migrated
   * device was a tablet.
   */
  Tracker.DeviceTypes type = Tracker.DeviceTypes.SMARTPHONE;
  /**
   * Built from the migrated household ids in onCreate and sanitized in loginFromLEO before
   * register or checkRegisteredDevices uses it.
   */
  String externalId="";

  public static Tracker getTracker() {
    return tracker;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Debug.initialize(getApplicationContext());
    Debug.log("-------------------STARTING NEW APP----------------");
    Debug.log(buildVersionString());
    if (Version.debug) {
      Debug.log("WARNING: SDK is build in debug mode");
    }

    if (BuildSettings.debugUI) {
      Debug.log("WARNING: CLIENT debug UI is enabled");
    }

    setContentView(R.layout.login_activity);
    Drawable clientLogo = ContextCompat.getDrawable(this, R.drawable.ic_client_logo);
    ImageView imageView = findViewById(R.id.appIcon);
    imageView.setImageDrawable(clientLogo);

    Typeface pptelegrafRegular =
        ResourcesCompat.getFont(LoginActivity.this, R.font.pptelegraf);
    TextView loginDescriptionTitleTextView = findViewById(R.id.loginDescriptionTitle);
    loginDescriptionTitleTextView.setTypeface(pptelegrafRegular, Typeface.BOLD);

    String loginDescriptionString = getResources().getString(R.string.ui_tracker_login_text_description);
    TextView loginDescriptionTextView = findViewById(R.id.loginDescriptionText);
    loginDescriptionTextView.setText(HtmlCompat.fromHtml(loginDescriptionString, HtmlCompat.FROM_HTML_MODE_LEGACY));
    loginDescriptionTextView.setTypeface(pptelegrafRegular);

    String howToGetPinString = getResources().getString(R.string.ui_tracker_login_howtogetpin_text);
    TextView howToGetPinTextView = findViewById(R.id.howToGetPinText);
    howToGetPinTextView.setText(HtmlCompat.fromHtml(howToGetPinString, HtmlCompat.FROM_HTML_MODE_LEGACY));
    howToGetPinTextView.setTypeface(pptelegrafRegular);

    howToGetPinTextView.setOnClickListener(view -> {
      Intent intent = new Intent(LoginActivity.this, HowToGetPinActivity.class);
      startActivity(intent);
      overridePendingTransition(R.anim.bottom_up, R.anim.nothing);
    });

    // The tracker is created before the handlers below because their ids are built from its
    // participant id.
    tracker = new Tracker(this, getApplicationContext(), BuildSettings.region, "YOUR_PANEL_ID", "YOUR_API_KEY");
    tracker.setClientVersion(BuildSettings.version);
    tracker.allowPollLog(false);

    FirebaseHandler.initialize(
            getApplicationContext(),
            FirebaseHandler.createFirebaseId(getTracker().getParticipantId(), getAndroidId()));
    CrashlyticsHandler.initialize(
            CrashlyticsHandler.createFirebaseId(getTracker().getParticipantId(), getAndroidId()));
    CrashlyticsHandler.setCustomId(
            getTracker().getParticipantId(),
            getAndroidId(),
            getTracker().getDeviceId());
    // The killed check comes before migration, so a killed tracker never starts a registration.
    if (tracker.isKilled()) {
      Debug.log("In LoginActivity:onCreate, Tracker is killed ...");
      openKilled();
      return;
    }

    // Leotrace per questo migra i dati in SharedPreferences
    SharedPreferences mediaStatePrefs = getSharedPreferences(MEDIA_PREFS, Context.MODE_PRIVATE);
    // Stays null when the migration file yields nothing, and then the whole migration block is
    // skipped.
    Map<String, ?> migratedData = null;
    if (mediaStatePrefs != null) {
      migratedData = mediaStatePrefs.getAll();
    }
    if (migratedData != null && migratedData.size() > 0) {
      String house_id = null;
      String house_userid = null;
      boolean is_tablet = false;
      String device_id = null;
      SharedPreferences POKEYPREFS =
          getSharedPreferences(PREFS_TRACKER_NAME, Context.MODE_PRIVATE);
      final SharedPreferences.Editor pokeyEditor = POKEYPREFS.edit();
      for (Map.Entry<String, ?> entry : migratedData.entrySet()) {
        // Every entry is copied as a string under a "leotrace_" prefix, so a stored boolean true
        // becomes "true"; retrieveOrUpdateParticipantTags later reads the tags back from this
        // copy.
        pokeyEditor.putString("leotrace_" + entry.getKey(), entry.getValue().toString());
        if (entry.getKey().equals("household_id_shared_prefs")) {
          house_id = entry.getValue().toString();
        } else if (entry.getKey().equals("household_userid_shared_prefs")) {
          house_userid = entry.getValue().toString();
        } else if (entry.getKey().equals("is_tablet_shared_prefs")) {
          // Any value other than "true" (case ignored) leaves is_tablet false.
          is_tablet = Boolean.parseBoolean(entry.getValue().toString());
        } else if (entry.getKey().equals("device_id_shared_prefs")) {
          device_id = entry.getValue().toString();
          Debug.log("ITALY In LoginActivity:onCreate, device_id = " + device_id);
        }
      }
      // The edits are applied once, after the loop, whether or not automatic login follows.
      pokeyEditor.apply();
      // Automatic login needs both ids non-empty; with either one missing the user falls back to
      // the pincode form.
      if (house_id != null && !house_id.isEmpty() && house_userid != null && !house_userid.isEmpty()) {
        saveLEOExtraPrefs("hasOpenedSettingsPageAtStartupProblem");
        saveLEOExtraPrefs("hasOpenedSettingsPageAtServiceProblem");

        // For the problematic Italian person id, look up the replacement person id by device_id
        if (house_userid.equals(UiUtils.ITALY_PROBLEMATIC_PERSON_ID) && device_id != null && !device_id.isEmpty()) {
          Debug.log("ITALY In LoginActivity:onCreate, person_id = 98, device_id = " + device_id);
          // A device id missing from the map leaves the person id unchanged.
          if (UiUtils.italyDeviceIdMap.containsKey(device_id)) {
            Debug.log("ITALY In LoginActivity:onCreate, changed person_id from " + house_userid + " to " + UiUtils.italyDeviceIdMap.get(device_id));
            house_userid = UiUtils.italyDeviceIdMap.get(device_id);
          }
        }

        // A user id of one character gets a leading "0", so house "A12" with user "5" gives
        // "A1205", while user "15" gives "A1215".
        externalId = house_id + ((house_userid.length() > 1) ? "" : "0") + house_userid;
        // onCreate keeps running after this call, so the login button listener below is still
        // installed, but loginFromLEO has already hidden the button.
        loginFromLEO(is_tablet);
      }
    }

    final Button loginButton = findViewById(R.id.loginButton);
    // The button stays disabled until the TextWatcher added in onResume sees at least eight
    // characters.
    loginButton.setEnabled(false);
    loginButton.setOnClickListener(view -> login());

    String currentPincode = tracker.getPincode();

    // The notification permission is asked for only on API 33 and above, and only while no pincode
    // is stored, so a user who has already logged in is not prompted here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (currentPincode == null || currentPincode.trim().equals("")) {
        checkPermission(Manifest.permission.POST_NOTIFICATIONS, POST_NOTIFICATION_PERMISSION_CODE);
      }
    }
  }

  /**
   * Requests the permission only when it is currently denied; when it is already granted, no
   * dialog appears and no result callback follows.
   */
  public void checkPermission(String permission, int requestCode) {
    if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
      // Requesting the permission
      ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
    }
  }

  @Override
  public void onRequestPermissionsResult(
          int requestCode,
          @NonNull String[] permissions,
          @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == POST_NOTIFICATION_PERMISSION_CODE) {
      Debug.log("Notifications - ONREQUEST PERMISSIONS LOGINACTIVITY");
      // An empty result array, which can come from an interrupted request, counts as denied and
      // shows the toast.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        Debug.log("Notifications - NOTIFICATION PERMISSIONS GRANTED LOGINACTIVITY");
      } else {
        // The message resource is a format string that gets the app label from getApplicationName.
        Toast.makeText(
            getApplicationContext(),
            String.format(getString(R.string.notifications_permission_disabled_informative_message), getApplicationName()),
            Toast.LENGTH_LONG).show();
        Debug.log("Notifications - NOTIFICATION PERMISSIONS DENIED LOGINACTIVITY");
      }
    }
  }

  public String getApplicationName() {
    return getApplicationInfo().loadLabel(getPackageManager()).toString();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The extra must be present and true; only then is the tracker started with code 270, and that
    // happens before the killed check below.
    Intent thisintent = getIntent();
    if (thisintent.hasExtra("from_tracker_notification") &&
            thisintent.getBooleanExtra("from_tracker_notification", false)) {
      Debug.log("In LoginActivity:onResume, from_tracker_notification true, sending REASON_NOTIFICATION_CLICKED");
      tracker.start(270);
    }
    
    if (tracker.isKilled()) {
      Debug.log("In LoginActivity:onResume, Tracker is killed ...");
      openKilled();
      return;
    }

    final EditText pincodeEditText = findViewById(R.id.pincodeEditText);
    final String storedPincode = tracker.getPincode();
    // A stored pincode that is non-blank fills the field and logs in straight away on every
    // resume, without waiting for a button press.
    if (storedPincode != null && !storedPincode.trim().equals("")) {
      pincodeEditText.setText(storedPincode);
      login();
    }

    final Button loginButton = findViewById(R.id.loginButton);
    // A new watcher is attached on every resume, and each one toggles the same button.
    pincodeEditText.addTextChangedListener(
        new TextWatcher() {

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            int minLength = 8;
            // Only the trimmed length counts, so "1234567 " trims to seven characters and keeps
            // the button disabled.
            if (s.toString().trim().length() < minLength) {
              loginButton.setEnabled(false);
            } else {
              loginButton.setEnabled(true);
            }
          }

          @Override
          public void beforeTextChanged(
              CharSequence s, int start, int count, int after) {}

          @Override
          public void afterTextChanged(Editable s) {}
        });

    // Moves the cursor to the end of any text filled in above.
    pincodeEditText.setSelection(pincodeEditText.getText().length());
    pincodeEditText.setOnKeyListener(
        new View.OnKeyListener() {
          @Override
          public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-down Enter event is consumed, so the matching key-up and every other
            // key still reach the field.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_ENTER) {
              login();
              return true;
            }
            return false;
          }
        });
  }

  @Override
  public void onPause() {
    super.onPause();

    EditText pincodeEditText = findViewById(R.id.pincodeEditText);
    if (pincodeEditText != null) {
      // Hides the soft keyboard so it does not stay open once the activity leaves the foreground.
      InputMethodManager imm =
          (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(pincodeEditText.getWindowToken(), 0);
    }
  }

  @Override
  public void registeredByPincode(String participantId, Tracker.DeviceTypes deviceType, Tracker.UsageTypes usageType) {
    Debug.log("Registered ... : " + participantId);
    // Tags are handled before the killed check, so they are synced even when the killed screen
    // opens next.
    retrieveOrUpdateParticipantTags();
    if (tracker.isKilled()) {
      Debug.log("In LoginActivity:registeredByPincode, Tracker is killed ...");
      openKilled();
      return;
    }

    // Runs the same steps as registered: initialiseSensicParams with empty values, then the
    // start-and-open sequence.
    tracker.initialiseSensicParams("", "", null, null, null, null, false);
    resumeTrackerAndOpenMainUI();
  }

  private void retrieveOrUpdateParticipantTags() {
    SharedPreferences preferences = getSharedPreferences(PREFS_TRACKER_NAME, Context.MODE_PRIVATE);
    // Migrates the tags once: when the migration file has tags and the tracker preferences have no
    // "onemeter_" tag entry, it sends the copied "leotrace_" tags; otherwise it asks the tracker
    // for the stored tags.
    if (shouldMigrateLeotraceTags()) {
      String leotraceTagsWithSlashes =
              preferences.getString("leotrace_household_tags_shared_prefs", "");
      String convertedTagsCommaSeparated =
              PokeyUtils.Factory.replaceSlashByCommaInTagString(leotraceTagsWithSlashes);
      // A null result from the conversion helper skips the update, and the tracker is not asked to
      // retrieve tags either.
      if (convertedTagsCommaSeparated != null) {
        tracker.updateParticipantTagsAndMarkAsMigratedAndNoInApp(convertedTagsCommaSeparated, true);
      }
    } else {
      tracker.retrieveParticipantTags();
    }
  }

  private boolean shouldMigrateLeotraceTags() {
    SharedPreferences mediaMigrationData =
            getSharedPreferences(MEDIA_PREFS, Context.MODE_PRIVATE);
    String tagsInMediaPreferences =
            mediaMigrationData.getString("household_tags_shared_prefs", null);

    SharedPreferences preferences = getSharedPreferences(PREFS_TRACKER_NAME, Context.MODE_PRIVATE);
    String tagsInPokeyPreferences =
            preferences.getString("onemeter_household_tags_shared_prefs", null);

    // Both conditions are needed: tags must exist in the migration file and be absent from the
    // tracker preferences, so after the tracker stores its own tag entry this returns false.
    return tagsInMediaPreferences != null && tagsInPokeyPreferences == null;
  }

  private String getAndroidId() {
    return Settings.Secure.getString(
        this.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  @Override
  public void registered(String participantId) {
    Debug.log("Registered participant: " + participantId);
    Debug.log("Device: " + tracker.getDeviceType().toString() + " -- Usage: " + tracker.getUsageType().toString());
    retrieveOrUpdateParticipantTags();
    if (tracker.isKilled()) {
      Debug.log("In LoginActivity:registered, Tracker is killed ...");
      openKilled();
      return;
    }

    tracker.initialiseSensicParams("", "", null, null, null, null, false);
    resumeTrackerAndOpenMainUI();
  }

  /**
   * The "paused" flag from PREFS_NAME decides whether the tracker is started; MainActivity opens
   * either way and this activity finishes.
   */
  private void resumeTrackerAndOpenMainUI() {
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    boolean paused = settings.getBoolean("paused", false);

    // These two checks only log the tracker's state and do not change the flow.
    if (tracker.isRunning()) {
      Debug.log(">>> tracker was enabled");
    }
    if (tracker.isPauseTemporary()) {
      Debug.log(">>> tracker was paused temporarily");
    }

    Debug.log("Will start the tracker because tracking is enabled!");
    Debug.log("ParticipantId: " + tracker.getParticipantId());
    Debug.log("DeviceId: " + tracker.getDeviceId());
    if (!paused) {
      tracker.start(202);
    }
    openMain();
  }

  @Override
  public void registeredDevices(boolean smartphoneHome, boolean smartphoneWork, boolean tabletHome, boolean tabletWork) {
    // Called by the tracker after checkRegisteredDevices from loginFromLEO, with the device kinds
    // already registered for the external id.
    Tracker.UsageTypes usageType = Tracker.UsageTypes.HOME;
    // Usage becomes WORK only when the current device type has a home registration and no work
    // one. Both, or neither, fall back to HOME.
    if (type == Tracker.DeviceTypes.SMARTPHONE) {
      if (smartphoneHome && !smartphoneWork) {
        usageType = Tracker.UsageTypes.WORK;
      }
    } else if (type == Tracker.DeviceTypes.TABLET) {
      if (tabletHome && !tabletWork) {
        usageType = Tracker.UsageTypes.WORK;
      }
    }
    if (tracker != null) {
      Debug.log("In registeredDevices:calling register, externalId = " + externalId + ", type = " + type + ", usageType = " + usageType);
      // Registers with the externalId built during migration and the type set by loginFromLEO.
      tracker.register(externalId, usageType, type, BuildConfig.CLIENT_COUNTRY);
    }
  }

  @Override
  public void error(String code, String message) {
    Debug.log("[ REGISTER DEVICE ERROR ][ " + code + " ]: " + message);

    // The form is re-enabled first so the user can retry after closing the dialog; on the
    // migration path the controls stay hidden because only their enabled state changes.
    enableUI(true);

    if (code.contains("request.DeviceFromPincode")
        && (ConnectionChecker.getNetworkType(getApplicationContext())
            != ConnectionChecker.NETWORK_NONE)) {
      // Incorrect pincode error is only shown if there is internet, not to
      // confuse user, in others we show please connect to the internet
      showInvalidPincodePopup();
    } else if (code.contains("request.RegisterDevice")) {
      // A register failure uses the dialog variant that finishes this activity once OK is pressed.
      showNoNetworkPopup(true);
    } else {
      showNoNetworkPopup();
    }
  }

  @Override
  public void acceptedUserAgreement() {

  }

  @Override
  public void hasAccepted(boolean accepted) {

  }

  /**
   * Disables the form until the tracker answers through registeredByPincode or error, which
   * prevents a second submit of the same pincode.
   */
  public void login() {
    enableUI(false);
    EditText pincodeEditText = findViewById(R.id.pincodeEditText);
    String userPincode = pincodeEditText.getText().toString();
    Debug.log("Will login with pincode");
    getTracker().registerByPincode(userPincode);
  }

  public void loginFromLEO(boolean is_tablet) {
    // Hides the pincode form because this path registers without user input.
    enableLoginFromLeotraceUI();
    if (is_tablet) {
      type = Tracker.DeviceTypes.TABLET;
    }
    // Keeps only letters, digits, "-" and "_", so "A1 2/05" becomes "A1205".
    externalId = externalId.replaceAll("[^a-zA-Z0-9\\-_]", "");
    // An id of one character or less after sanitizing skips registration, leaving the form hidden
    // and no request sent.
    if (externalId.length() > 1) {
      // Ids longer than 64 characters are cut to their first 64.
      if (externalId.length() > 64) {
        externalId = externalId.substring(0, 64);
      }

      // if getParticipantId() is set, register is called directly, else checkRegisteredDevices() is called
      String currentPID = getTracker().getParticipantId();
      if (currentPID != null && currentPID.length() != 0) {
        Debug.log("In loginFromLEO:calling register, externalId = " + externalId + ", type = " + type + ", usageType = " + getTracker().getUsageType());
        getTracker().register(externalId, getTracker().getUsageType(), type, BuildConfig.CLIENT_COUNTRY);
      } else {
        Debug.log("In loginFromLEO:calling checkRegisteredDevices, externalId = " + externalId);
        getTracker().checkRegisteredDevices(externalId);
      }
    }
  }

  /**
   * Copies one boolean launch flag from the launch-fix preferences file into the tracker
   * preferences, but only if the tracker preferences lack the key and the source has it, so an
   * existing value is never overwritten.
   */
  private void saveLEOExtraPrefs(String key) {
    SharedPreferences WKPprefs = getSharedPreferences(PREFS_TRACKER_NAME, Context.MODE_PRIVATE);
    Debug.log("saveLEOExtraPrefs", key + " 1. WKP contains = " + WKPprefs.contains(key) + ", WKP val=" + WKPprefs.getBoolean(key, false));
    if (!WKPprefs.contains(key)) {
      SharedPreferences Leoprefs = getSharedPreferences("com.nurago.mobilemonitor.Prefs_Launch_Fix", Context.MODE_PRIVATE);
      boolean launchFixPrefsAvailable = false;
      boolean hasOpenedSystemSettings = false;

      launchFixPrefsAvailable = Leoprefs.contains(key);
      Debug.log("saveLEOExtraPrefs", key + " 2. LEO contains = " + launchFixPrefsAvailable);
      if (launchFixPrefsAvailable) {
        hasOpenedSystemSettings = Leoprefs.getBoolean(key, false);
        Debug.log("saveLEOExtraPrefs", key + " 3. LEO val = " + hasOpenedSystemSettings);
        final SharedPreferences.Editor WKPeditor = WKPprefs.edit();
        WKPeditor.putBoolean(key, hasOpenedSystemSettings);

        // For the startup flag the current time, corrected by the TimeServerSync offset, is stored
        // too, under the key name with "Time" appended.
        if (key == "hasOpenedSettingsPageAtStartupProblem") {
          // save the current (server-corrected) time along with the flag
          long hasOpenedSettingsPageAtStartupProblemTime = System.currentTimeMillis() + TimeServerSync.getTimeDifference(this);
          Debug.log("saveLEOExtraPrefs", key + " 4. WKP set time = " + hasOpenedSettingsPageAtStartupProblemTime);
          WKPeditor.putLong("hasOpenedSettingsPageAtStartupProblemTime", hasOpenedSettingsPageAtStartupProblemTime);
        }

        WKPeditor.apply();
      }
    }
    // Logs the final value, which reads false when neither file held the key.
    Debug.log("saveLEOExtraPrefs", key + " F. WKP val = " + WKPprefs.getBoolean(key, false));
  }

  /**
   * Toggles the enabled state of both the button and the field, but not their visibility.
   */
  public void enableUI(Boolean enabled) {
    final Button loginButton = findViewById(R.id.loginButton);
    EditText pincodeEditText = findViewById(R.id.pincodeEditText);

    loginButton.setEnabled(enabled);
    pincodeEditText.setEnabled(enabled);
  }

  public void enableLoginFromLeotraceUI() {
    final Button loginButton = findViewById(R.id.loginButton);
    TextInputLayout pincodeInputLayout = findViewById(R.id.pincodeInputLayout);
    loginButton.setVisibility(View.GONE);
    pincodeInputLayout.setVisibility(View.GONE);
  }

  private void openMain() {
    Intent openDashboard = new Intent(this, MainActivity.class);
    // The flag is passed as the string "true", not as a boolean extra.
    openDashboard.putExtra("openDashboard", "true");
    startActivity(openDashboard);
    // Finishing removes the login screen from the back stack.
    finish();
  }

  private void openKilled() {
    // Stops the tracker with code 104 before showing the killed screen; finishing prevents a
    // return to login.
    tracker.stop(104);
    startActivity(new Intent(this, KilledActivity.class));
    finish();
  }

  private void showInvalidPincodePopup() {
    showPopup(R.string.incorrect_pincode_title, R.string.incorrect_pincode);
  }

  private void showNoNetworkPopup() {
    showNoNetworkPopup(false);
  }

  private void showNoNetworkPopup(boolean finishLoginAfterDone) {
    Debug.log("No Internet connection during login");
    showPopup(R.string.no_internet, R.string.please_connect_internet, finishLoginAfterDone);
  }

  private void showPopup(int title, int message) {
    showPopup(title, message, false);
  }

  /**
   * Shows one OK-only dialog that cannot be dismissed any other way; with finishLoginAfterDone
   * set, pressing OK also finishes this activity.
   */
  private void showPopup(int title, int message, final boolean finishLoginAfterDone) {
    // Skips the dialog entirely while the activity is finishing, as the log line below notes.
    if (isFinishing()) {
      Debug.log("ERROR: login activity is finishing, so don't try to display dialog or it may crash!!");
      return;
    }
    // Any earlier dialog is dismissed first, so alertDialog only ever refers to the newest one.
    if (alertDialog != null) {
      alertDialog.dismiss();
    }
    AlertDialog.Builder popupBuilder = new AlertDialog.Builder(
        LoginActivity.this);
    popupBuilder.setTitle(title);
    popupBuilder.setMessage(message);
    popupBuilder.setCancelable(false);
    popupBuilder.setPositiveButton(R.string.ok,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            if (finishLoginAfterDone) {
              LoginActivity.this.finish();
            }
          }
        });
    alertDialog = popupBuilder.create();
    alertDialog.show();
  }

  /**
   * Returns a fixed string that onCreate logs at startup.
   */
  public static String buildVersionString() {
    return "SDK: SDK-3.1.5 -> 6d74fdeee9c55c05691ae51869f6ac92d6ce84a5 build on: 2024-04-30 15:17:59 UTC";
  }
}
