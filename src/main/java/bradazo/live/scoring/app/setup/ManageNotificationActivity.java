/*
 * Shows and edits three notification flags kept on the current Parse installation. onCreate loads
 * the goal, chat and feed flags into switches and asks Firebase Messaging for the device token
 * asynchronously. saveClicked writes the switches and, if the token has arrived, the token, then
 * saves the installation in the background. An invalid-session error during that save logs the
 * user out and opens the login screen.
 */
package bradazo.live.scoring.app.setup;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Switch;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.LoginActivity;
import bradazo.live.scoring.app.R;

public class ManageNotificationActivity extends BaseActivity
{

    private Switch chatSwitch;
    private Switch goalSwitch;
    private Switch liveFeedSwitch;
    /**
     * Null until the token request succeeds; saving before then leaves the installation's stored
     * token as it was.
     */
    private String deviceToken;

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_notification);

        goalSwitch = findViewById(R.id.goalSwitch);
        chatSwitch = findViewById(R.id.chatSwitch);
        liveFeedSwitch = findViewById(R.id.liveFeedSwitch);

        // ParseObject.getBoolean returns false for a missing key, so unset flags show as off.
        boolean goalNotification = ParseInstallation.getCurrentInstallation().getBoolean("goal_notification");
        goalSwitch.setChecked(goalNotification);

        boolean chatNotification = ParseInstallation.getCurrentInstallation().getBoolean("chat_notification");
        chatSwitch.setChecked(chatNotification);

        boolean feedNotification = ParseInstallation.getCurrentInstallation().getBoolean("feed_notification");
        liveFeedSwitch.setChecked(feedNotification);

        // The token arrives asynchronously; a failure is only logged and deviceToken stays null.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("FCM", "getInstanceId failed", task.getException());
                    return;
                }

                deviceToken = task.getResult();
            }
        });
	}

    /**
     * Puts the switch values on the installation as Boolean values and saves them; the progress
     * dialog is closed in the callback before the result is handled.
     */
    public void saveClicked(View v){
        showProgress("Saving updates...");
        if(deviceToken != null){
            ParseInstallation.getCurrentInstallation().setDeviceToken(deviceToken);
        }
        ParseInstallation.getCurrentInstallation().put("goal_notification", new Boolean(goalSwitch.isChecked()));
        ParseInstallation.getCurrentInstallation().put("chat_notification", new Boolean(chatSwitch.isChecked()));
        ParseInstallation.getCurrentInstallation().put("feed_notification", new Boolean(liveFeedSwitch.isChecked()));
        ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
            dismissProgressDialog();

                if(e==null){
                    showSuccessAlert("Update Configuration", "Success");

                }else{

                    // An invalid session token cannot be recovered here, so the user is logged out
                    // and sent back to login.
                    if(e.getCode() == ParseException.INVALID_SESSION_TOKEN){
                        showProgress("Logging out...");
                        ParseUser.logOutInBackground(new LogOutCallback() {
                            @Override
                            public void done(ParseException e) {
                                dismissProgressDialog();

                                // A logout that itself fails with an invalid session token is
                                // treated as logged out too.
                                if(e==null || e.getCode() == ParseException.INVALID_SESSION_TOKEN){
                                    Intent loginIntent = new Intent(ManageNotificationActivity.this, LoginActivity.class);
                                    startActivity(loginIntent);
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    finish();
                                }else{
                                    showErrorAlert("Oopps...", "There is a problem while logging you out.\nPlease try again");
                                }
                            }
                        });
                    }else{
                        showErrorAlert("Failed to update settings", "Please try again later");
                    }
                }
            }
        });
    }

    public void btnBackClicked(View v){
        // Delegates to the normal back handling, so the back button and the system back behave the
        // same.
        onBackPressed();
    }
}
