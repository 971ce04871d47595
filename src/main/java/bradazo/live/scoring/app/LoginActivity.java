/*
 * Signs a user in or up against the Parse backend, then replaces itself with the following screen.
 * A cached session skips the form entirely. Otherwise the two button handlers read the shared text
 * fields and check them locally. They then call Parse in the background; on success they store the
 * user and open home, and on failure they show an alert.
 */
package bradazo.live.scoring.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import bradazo.live.scoring.app.following.FollowingActivity;

public class LoginActivity extends BaseActivity {

    private EditText fullNameText;
    private EditText userNameText;
    private EditText emailText;
    private EditText passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When Parse still holds a session, the layout is never set, so the text fields stay null;
        // the handlers below can only run after the form has been shown.
        if (ParseUser.getCurrentUser() != null) {
            openHome();
            return;
        }

        setContentView(R.layout.activity_login);
        fullNameText = findViewById(R.id.fullName);
        userNameText = findViewById(R.id.username);
        emailText = findViewById(R.id.email);
        passwordText = findViewById(R.id.password);
    }

    public void loginClicked(View v) {
        String email = emailText.getText().toString().trim();
        // The password is kept as typed, unlike the other fields, so spaces at either end count as
        // part of it.
        String password = passwordText.getText().toString();

        if (isBlank(email) || isBlank(password)) {
            showErrorAlert("Oopps...", "Please enter your email and password.");
            return;
        }

        showLoading();
        ParseUser.logInInBackground(email, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                // The progress shown before the call is dismissed first on both outcomes, so an
                // error alert never sits behind it.
                dismissProgressDialog();
                if (e == null) {
                    saveUserToPrefs(user);
                    openHome();
                } else {
                    showErrorAlert("Oopps...", "Your email or password is not correct.");
                }
            }
        });
    }

    public void signUpClicked(View v) {
        String name = fullNameText.getText().toString().trim();
        String userName = userNameText.getText().toString().trim();
        String email = emailText.getText().toString().trim();
        String password = passwordText.getText().toString();

        if (isBlank(name) || isBlank(userName) || isBlank(email) || isBlank(password)) {
            showErrorAlert("Oopps...", "Please fill in your full name, user name, email and password.");
            return;
        }
        if (!isValidEmail(email)) {
            showErrorAlert("Oopps...", "Please enter a valid email.");
            return;
        }

        final ParseUser user = new ParseUser();
        // The email doubles as the Parse username, which is why login asks for an email; the
        // entered user name goes into the separate user_name field.
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(password);
        user.put("name", name);
        user.put("user_name", userName);

        showLoading();
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                dismissProgressDialog();
                if (e == null) {
                    saveUserToPrefs(user);
                    openHome();
                } else {
                    // The exception's message is shown as it is, since sign-up can fail for more
                    // than one reason.
                    showErrorAlert("Oopps...", e.getMessage());
                }
            }
        });
    }

    private void openHome() {
        startActivity(new Intent(this, FollowingActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes the login screen from the back stack, so pressing back from home
        // leaves the app instead of returning here.
        finish();
    }
}
