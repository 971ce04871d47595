/*
 * Runs the settings menu: its public click handlers open the other setup screens with a slide
 * transition, pass contact and invite messages to a share chooser, and log the user out through
 * Parse. onCreate shows the installed version name with a fixed build timestamp, and reveals the
 * administrator row only for an admin user.
 */
package bradazo.live.scoring.app.setup;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.model.AppUser;

import bradazo.live.scoring.app.LoginActivity;
import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.BaseActivity;

public class SettingsActivity extends BaseActivity {

    /**
     * Made visible in onCreate only when AppUser reports the current user as an admin; otherwise
     * it keeps the visibility set by the layout.
     */
    private RelativeLayout adminOnlyLayout;
    private TextView versionInfoText;

    /**
     * Each screen-opening handler follows startActivity with the same push_to_left animation pair,
     * so all screens enter the same way.
     */
    public void adminOnlyClicked(View v) {

        Intent intent = new Intent(this, AdministratorOnlyActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
    }

    public void contactUsClicked(View v) {
        // EXTRA_EMAIL takes an array of recipient addresses, and the chooser lets the user pick
        // which app sends the message.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@scorely.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Scorely App");
        emailIntent.setType("text/html");
        startActivity(Intent.createChooser(emailIntent, "Send mail"));
    }

    public void createTeamClicked(View v) {
        Intent intent = new Intent(this, CreateTeamActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
    }

    public void inviteFriendsClicked(View v) {

        // Plain-text share of an invitation with the store links, offered through a chooser titled
        // for invitations.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Update your score with Scorely!\nFor iOS:\nhttps://itunes.apple.com/us/app/scorely/id0000000000?ls=1&mt=8\n\nFor Android:\nhttps://play.google.com/store/apps/details?id=example.scorely.app");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Invite Friends via"));
    }

    /**
     * A progress dialog stays up while Parse logs out. On success the login screen opens and this
     * activity finishes, so Back does not return to settings for a signed-out user.
     */
    public void logoutClicked(View v) {

        showLoading();

        ParseUser.logOutInBackground(new LogOutCallback() {
            @Override
            public void done(ParseException e) {

                dismissProgressDialog();

                if(e == null)
                {
                    //Lucky you! you can log out
                    Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                    finish();
                }
                else{
                    showErrorAlert("Oopps...","There is a problem while logging you out.\nPlease try again");
                }
            }
        });
    }

    public void manageNotificationClicked(View v) {
        Intent intent = new Intent(this, ManageNotificationActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        adminOnlyLayout = findViewById(R.id.adminOnly);
        versionInfoText = findViewById(R.id.appVersionInfo);

        try {
            // Looks up this app's own package to read versionName; if the lookup throws, the stack
            // trace is printed and the version text is not set.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;

            // The build timestamp is a fixed millisecond value in the code, not read from the
            // package, and SimpleDateFormat renders it as month/day/year in the device's default
            // time zone.
            Date buildDate = new Date(1692264743035L);
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
            String formattedDate = df.format(buildDate);
            versionInfoText.setText("Scorely version : " + version + System.getProperty("line.separator") + "Last build : " + formattedDate);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // show admin only if user is admin
        if(ParseUser.getCurrentUser() != null && new AppUser(ParseUser.getCurrentUser()).isAdmin())
            adminOnlyLayout.setVisibility(View.VISIBLE);
    }

    public void personalSettingsClicked(View v) {
        Intent intent = new Intent(this, PersonalSettingsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
    }

    public void premiumUserClicked(View v) {
        Intent intent = new Intent(this, PremiumUserActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
    }
}
