package com.quatera.talkonlinepanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quatera.pokey.configuration.Settings;
import com.quatera.talkonlinepanel.databinding.ActivityMainBinding;
import com.quatera.talkonlinepanel.databinding.AudioMeasurementSettingsBinding;
import com.quatera.talkonlinepanel.databinding.FragmentAboutBinding;
import com.quatera.talkonlinepanel.databinding.FragmentDashboardBinding;
import com.quatera.talkonlinepanel.databinding.FragmentHelpBinding;
import com.quatera.talkonlinepanel.databinding.HowtogetpinActivityBinding;
import com.quatera.talkonlinepanel.databinding.KilledActivityBinding;
import com.quatera.talkonlinepanel.databinding.LayoutLoadingDialogBinding;
import com.quatera.talkonlinepanel.databinding.LoginActivityBinding;
import com.quatera.talkonlinepanel.ui.about.AboutViewModel;
import com.quatera.talkonlinepanel.ui.getpin.HowToGetPinActivity;
import com.quatera.talkonlinepanel.ui.killswitch.KilledActivity;
import com.quatera.talkonlinepanel.ui.login.LoginActivity;
import com.quatera.talkonlinepanel.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * The main screen with some of its string resources replaced, so the help screen can be shown
     * with the support settings a build may ship (no e-mail, a custom help text, a contact).
     */
    public static class ConfiguredMainActivity extends MainActivity {
        /**
         * Static, so the values outlive an activity and reach the instance Robolectric builds. A
         * test clears it before and after use so other tests see the real strings.
         */
        static final Map<Integer, String> strings = new HashMap<>();
        private Resources resources;

        @Override
        public Resources getResources() {
            // Built once per activity. Only getString(int) is replaced; text read through any
            // other accessor keeps the shipped value.
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // containsKey rather than a null check, so an empty string stored here
                        // overrides the resource instead of falling back.
                        return strings.containsKey(id) ? strings.get(id) : super.getString(id);
                    }
                };
            }
            return resources;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** LoginActivity creates the tracker the screens read; a null one is what they see before. */
    private static void setTracker(boolean present) throws Exception {
        if (present) {
            Robolectric.buildActivity(LoginActivity.class).setup();
        } else {
            Field field = LoginActivity.class.getDeclaredField("tracker");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static <T extends MainActivity> T openTab(Class<T> type, int tab) {
        // setup drives the activity to resumed; idling lets the tab's fragment transaction
        // complete before views are read.
        T main = Robolectric.buildActivity(type).setup().get();
        BottomNavigationView navView = main.findViewById(R.id.nav_view);
        navView.setSelectedItemId(tab);
        idle();
        return main;
    }

    private void drainStartedActivities() {
        // Discards activities started while building, so the next read returns what the click
        // started.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // Only what the click below starts is of interest.
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void addMailApp(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Compose";
        // Registers an app for a mailto: ACTION_SENDTO intent, which is what the contact button
        // looks for.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), info);
    }

    @Test
    public void howToGetPinOpensFromLoginAndClosesByOkOrBack() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        drainStartedActivities();
        login.findViewById(R.id.howToGetPinText).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(HowToGetPinActivity.class.getName(), opened.getComponent().getClassName());

        // Built from the intent the click started, so any extras it carries reach the screen.
        HowToGetPinActivity pin = Robolectric.buildActivity(HowToGetPinActivity.class, opened).setup().get();
        assertTrue(text(pin, R.id.howtogetpinDescription).contains("Surf Buddy Austria"));
        pin.findViewById(R.id.okButton).performClick();
        assertTrue(pin.isFinishing());

        pin = Robolectric.buildActivity(HowToGetPinActivity.class, opened).setup().get();
        // Back goes through the dispatcher, the same path as the system back gesture.
        pin.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(pin.isFinishing());
    }

    @Test
    public void helpContactUsOffersMailAppsWithoutPaypal() throws Exception {
        setTracker(true);
        addMailApp("org.example.mail");
        // The second package is expected to be left out of the chooser, which leaves one target.
        addMailApp("com.paypal.android.p2pmobile");
        MainActivity main = openTab(MainActivity.class, R.id.navigation_help);
        assertEquals(main.getString(R.string.ui_tracker_help_text), text(main, R.id.helpText));
        assertEquals(View.VISIBLE, main.findViewById(R.id.contactUsButton).getVisibility());

        drainStartedActivities();
        main.findViewById(R.id.contactUsButton).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Parcelable[] targets = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, targets.length);
        Intent mail = (Intent) targets[0];
        assertEquals("org.example.mail", mail.getPackage());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body carries the app version in the form "AppVersion: <version>".
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("AppVersion: 3.1.5"));

        // Without any app to take the chooser the user is told so.
        shadowOf(app).checkActivities(true);
        main.findViewById(R.id.contactUsButton).performClick();
        assertEquals(main.getString(R.string.ui_no_email_clients_installed_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpTextFollowsSupportEmailAndCustomText() throws Exception {
        setTracker(true);
        Map<Integer, String> strings = ConfiguredMainActivity.strings;

        // No support e-mail: the fallback text, no contact button, and a toast if it is reached.
        strings.clear();
        // An empty support address, not a missing key, is what hides the contact button.
        strings.put(R.string.support_email, "");
        MainActivity main = openTab(ConfiguredMainActivity.class, R.id.navigation_help);
        assertEquals(main.getString(R.string.ui_tracker_no_support_email_help_text), text(main, R.id.helpText));
        assertEquals(View.GONE, main.findViewById(R.id.contactUsButton).getVisibility());
        // The button is GONE but still has its click handler, which must show a toast instead of
        // failing.
        main.findViewById(R.id.contactUsButton).performClick();
        assertEquals(main.getString(R.string.ui_no_support_email_defined_toast), ShadowToast.getTextOfLatestToast());

        // A custom text without a placeholder replaces the help text as it is.
        strings.clear();
        // The value is a string resource name, looked up and shown as its text.
        strings.put(R.string.custom_help_text_key, "title_about");
        main = openTab(ConfiguredMainActivity.class, R.id.navigation_help);
        assertEquals(main.getString(R.string.title_about), text(main, R.id.helpText));

        // A custom text with a placeholder takes the contact, and keeps the default without one.
        strings.put(R.string.custom_help_text_key, "killed_uninstall_text");
        strings.put(R.string.custom_help_contact, "the panel office");
        main = openTab(ConfiguredMainActivity.class, R.id.navigation_help);
        assertEquals(String.format(main.getString(R.string.killed_uninstall_text), "the panel office"), text(main, R.id.helpText));
        strings.put(R.string.custom_help_contact, "");
        main = openTab(ConfiguredMainActivity.class, R.id.navigation_help);
        assertEquals(main.getString(R.string.ui_tracker_help_text), text(main, R.id.helpText));
        strings.clear();
    }

    @Test
    public void aboutShowsVersionsAndMemberId() throws Exception {
        // Stored before LoginActivity creates the tracker, which then reports this id.
        new Settings(app).setParticipantId("123407");
        setTracker(true);
        MainActivity main = openTab(MainActivity.class, R.id.navigation_about);
        assertEquals("3.1.5", text(main, R.id.appVersionValue));
        assertEquals("123407", text(main, R.id.extMemberIdValue));
        assertEquals(Build.VERSION.RELEASE, text(main, R.id.androidVersionValue));
        assertTrue(text(main, R.id.deviceModelValue).contains(Build.MODEL));

        // Before any login there is no tracker, and the member id reads "unknown".
        setTracker(false);
        // The view model is built after the tracker is cleared, so it sees none.
        assertEquals("unknown", new AboutViewModel(app).getExtMemberIdText().getValue());
    }

    @Test
    public void privacyPolicyButtonOnlyForValidUrl() throws Exception {
        setTracker(true);
        Settings settings = new Settings(app);
        // Null, empty, unparseable and non-http(s) values must all hide the button. The value is
        // passed as the assertion message to show which one failed.
        for (String bad : new String[] {null, "", "not a url", "ftp://example.org/privacy", "javascript:alert(1)"}) {
            settings.setPrivacyPolicyUrl(bad);
            MainActivity main = openTab(MainActivity.class, R.id.navigation_about);
            assertEquals(bad, View.GONE, main.findViewById(R.id.privacyPolicyButton).getVisibility());
        }

        settings.setPrivacyPolicyUrl("https://example.org/privacy");
        MainActivity main = openTab(MainActivity.class, R.id.navigation_about);
        View button = main.findViewById(R.id.privacyPolicyButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        drainStartedActivities();
        button.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/privacy", opened.getDataString());

        // Without a tracker the URL comes from the settings.
        setTracker(false);
        // Called on the view model directly, because no screen is built without a tracker here.
        new AboutViewModel(app).onPrivacyPolicyButtonClicked(button);
        assertEquals("https://example.org/privacy", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void killedScreenNamesTheApp() {
        KilledActivity killed = Robolectric.buildActivity(KilledActivity.class).setup().get();
        String shown = text(killed, R.id.uninstallTextView);
        assertTrue(shown, shown.contains("Surf Buddy Austria"));
        // The placeholder must be filled, not shown as is.
        assertFalse(shown, shown.contains("%s"));
    }

    @Test
    public void everyLayoutInflatesAndBindsAllViews() throws Exception {
        setTracker(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.view.LayoutInflater inflater = main.getLayoutInflater();
        // Bound to the activity's existing container, not inflated anew like the other layouts.
        assertNotNull(ActivityMainBinding.bind(main.findViewById(R.id.container)).navView);
        assertNotNull(LoginActivityBinding.inflate(inflater).pincodeInputLayout);
        assertNotNull(HowtogetpinActivityBinding.inflate(inflater).okButton);
        assertNotNull(KilledActivityBinding.inflate(inflater).uninstallTextView);
        assertNotNull(FragmentDashboardBinding.inflate(inflater).resumePauseButton);
        assertNotNull(FragmentHelpBinding.inflate(inflater).contactUsButton);
        assertNotNull(FragmentAboutBinding.inflate(inflater).privacyPolicyButton);
        assertNotNull(AudioMeasurementSettingsBinding.inflate(inflater).turnOnandOffAudioMeasurement);
        assertNotNull(LayoutLoadingDialogBinding.inflate(inflater).getRoot());
    }
}
