/*
 * Hosts the app's bottom-navigation screens and handles the notification permission and any launch
 * that asks for the dashboard. onCreate inflates the layout, connects the bottom bar to the
 * navigation host, hides the action bar and, on newer Android versions, asks for the notification
 * permission. onRequestPermissionsResult answers that request, showing a toast with the app's
 * label when it is refused. Each onResume checks the launching intent and may switch to the
 * dashboard and start an animation that depends on state in DashboardViewModel.
 */
package com.quatera.talkonlinepanel.ui.main;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quatera.pokey.util.Debug;
import com.quatera.talkonlinepanel.R;
import com.quatera.talkonlinepanel.databinding.ActivityMainBinding;
import com.quatera.talkonlinepanel.ui.dashboard.DashboardViewModel;

public class MainActivity extends AppCompatActivity {


    /**
     * Tags the notification permission request so that onRequestPermissionsResult can tell its own
     * answer apart from other requests.
     */
    private final int POST_NOTIFICATION_PERMISSION_CODE = 87295;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        ActivityMainBinding binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_help, R.id.navigation_dashboard, R.id.navigation_about)
                .build();
        // When no navigation host fragment is found, the bottom bar is still shown but never wired
        // to a NavController.
        NavHostFragment fragment = (NavHostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_activity_main);
        if (fragment != null) {

            NavController navController = fragment.getNavController();
            NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
            NavigationUI.setupWithNavController(binding.navView, navController);
        }


        // Hidden only after the navigation wiring. The null check covers themes that supply no
        // action bar.
        if (getSupportActionBar() != null) {

            getSupportActionBar().hide();
        }

        // POST_NOTIFICATIONS became a runtime permission at API 33 (Tiramisu), so older versions
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            checkPermission(Manifest.permission.POST_NOTIFICATIONS, POST_NOTIFICATION_PERMISSION_CODE);
        }


    }


    public void checkPermission(String permission, int requestCode) {

        // Requests only while the permission is denied, so an already granted permission brings
        // neither a dialog nor a callback.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {


            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // checking post notification permission result
        if (requestCode == POST_NOTIFICATION_PERMISSION_CODE) {
            Debug.log("Notifications - ONREQUEST PERMISSIONS MAINACTIVITY");

            // An empty grantResults array, which comes from an interrupted request, is handled
            // like a refusal and also shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Debug.log("Notifications - NOTIFICATION PERMISSIONS GRANTED MAINACTIVITY");

            } else {
                // The string resource is a format template whose placeholder receives the
                // application label.
                Toast.makeText(getApplicationContext(),
                        String.format(getString(R.string.notifications_permission_disabled_informative_message), getApplicationName()),
                        Toast.LENGTH_LONG).show();

                Debug.log("Notifications - NOTIFICATION PERMISSIONS DENIED MAINACTIVITY");
            }

        }
    }

    public String getApplicationName() {
        // loadLabel returns the app's label from its manifest and falls back to the package name
        // when no label is set.
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Extras are null when the activity starts without any, for example from the launcher. The
        // extra is never removed, so every later resume with the same intent repeats this block.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Debug.log("Notifications - MAINACTIVITY - getIntent() - " + getIntent().getExtras().toString());
            // Only a String extra equal to "true" matches. getStringExtra returns null for a
            // boolean extra, so a boolean extra is ignored.
            if (getIntent().getStringExtra("openDashboard") != null && getIntent().getStringExtra("openDashboard").equals("true")) {
                Debug.log("Notifications - MAINACTIVITY - getIntent() - openDashboard");
                BottomNavigationView bottomNavigationView = findViewById(R.id.nav_view);
                // Selecting the item makes the bottom bar navigate to the dashboard through the
                // listener installed by setupWithNavController.
                bottomNavigationView.setSelectedItemId(R.id.navigation_dashboard);
                // The provider is scoped to this activity, so it returns the existing
                // DashboardViewModel instance if one was already created here.
                DashboardViewModel dashboardViewModel = new ViewModelProvider(this).get(DashboardViewModel.class);
                if (dashboardViewModel.isUserActionNeeded()) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
                    // start animation
                    ImageView imageView = findViewById(R.id.resumePauseButton);
                    // findViewById on the activity searches the whole view hierarchy, including
                    // the views of the hosted fragments.
                    imageView.startAnimation(animation);


                }
            }


        }


    }
}
