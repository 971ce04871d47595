/*
 * Lets the signed-in user edit name, username, email and password on a form whose six inputs carry
 * the numeric tags 1 to 6. Each input has helper views found by tag arithmetic: tag+100 is a field
 * label, tag+200 a caption, tag+400 an error view and, for some fields, tag+500 holds the error
 * text. A shared focus listener and a start-up pass both drive updateFieldState, which shows or
 * hides those helpers based on focus and content. saveClicked checks the inputs and re-verifies
 * the old password by logging in again through Parse. It then writes the changes to the current
 * ParseUser and saves them, and puts the email, username and password back on the local user if
 * the save fails.
 */
package bradazo.live.scoring.app.setup;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseSession;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Timer;
import java.util.TimerTask;

import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.BaseActivity;

public class PersonalSettingsActivity extends BaseActivity {

    // Outlets

    private EditText fullNameInput,usernameInput,emailInput,oldPasswordInput,newPasswordInput,confirmNewPasswordInput;
    /**
     * Root layout that every findViewByTag call in this class searches for the helper views.
     */
    private LinearLayout mainView;

    /**
     * The caller passes the tag separately so the focus listener and updateFieldStateByTag can
     * share this code. On focus the field label hides and the caption shows. On blur, a blank
     * field shows only its field label, while a filled field shows either its caption or its
     * error.
     */
    private void updateFieldState(View view, boolean isInFocus, String tag) {
        final EditText editText = (EditText)view;
        // Integer.valueOf throws NumberFormatException for a tag that is not a whole number, so
        // every view routed here needs a numeric tag.
        final int _tag = Integer.valueOf(tag);
        // Addition runs left to right, so the numbers are summed before the empty string turns the
        // result into text: tag 3 gives "103", "203" and "403".
        final View lbl_field = findViewByTag(mainView, _tag + 100 + "");
        final View lbl_caption = findViewByTag(mainView, _tag + 200 + "");
        final View lbl_error = findViewByTag(mainView, _tag + 400 + "");

        // If any of the three helpers is missing for this tag, nothing is changed.
        if (lbl_field != null && lbl_caption != null && lbl_error != null) {
            if (isInFocus) {
                // {tag: 100 [label Field], tag: 200 [label Caption], tag: 400[label Error]}
                lbl_field.setVisibility(View.INVISIBLE);

                // An error already on screen stays the only message while the field is edited; the
                // caption appears only when no error is visible.
                if (lbl_error.getVisibility() == View.INVISIBLE) {
                    lbl_caption.setVisibility(View.VISIBLE);
                }
            } else {
                boolean isValid = true;
                if (editText.getText().toString().trim().equals("")) {
                    // Whitespace-only text is cleared, so "   " ends in the same empty state as
                    // "".
                    editText.setText("");

                    lbl_field.setVisibility(View.VISIBLE);
                    lbl_caption.setVisibility(View.INVISIBLE);
                    lbl_error.setVisibility(View.INVISIBLE);
                } else {

                    // Only tag 3, the field whose errors saveClicked ties to emailInput, is
                    // format-checked; any other non-blank value counts as valid.
                    if (_tag == 3) {
                        isValid = isValidEmail(editText.getText().toString());
                    }
                    if(isValid) {
                        lbl_caption.setVisibility(View.VISIBLE);
                        lbl_error.setVisibility(View.INVISIBLE);
                    }
                    else {
                        if (_tag == 3){
                            // The email error text is rewritten here because saveClicked puts a
                            // different message in the view tagged 503 when an address is taken.
                            TextView tv = ((TextView)findViewByTag(mainView,"503"));
                            tv.setText("Please enter a valid email address.");
                        }
                        lbl_caption.setVisibility(View.INVISIBLE);
                        lbl_error.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * One listener instance serves all six inputs and passes each view's own tag through, so each
     * input must carry its numeric tag.
     */
    private View.OnFocusChangeListener focusChangeListener =  new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            String tag = view.getTag().toString();
            updateFieldState(view, hasFocus, tag);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_settings);


        fullNameInput = findViewById(R.id.fullName);
        usernameInput = findViewById(R.id.username);
        emailInput = findViewById(R.id.email);
        oldPasswordInput = findViewById(R.id.oldPassword);
        newPasswordInput = findViewById(R.id.newPassword);
        confirmNewPasswordInput = findViewById(R.id.confirmNewPassword);
        mainView = findViewById(R.id.mainView);


        fullNameInput.setOnFocusChangeListener(focusChangeListener);
        usernameInput.setOnFocusChangeListener(focusChangeListener);
        emailInput.setOnFocusChangeListener(focusChangeListener);
        oldPasswordInput.setOnFocusChangeListener(focusChangeListener);
        newPasswordInput.setOnFocusChangeListener(focusChangeListener);
        confirmNewPasswordInput.setOnFocusChangeListener(focusChangeListener);

        // The fields are filled before the loop below so that the loop sees the stored values.
        fullNameInput.setText(this.getName());
        usernameInput.setText(this.getUserName());
        emailInput.setText(this.getEmail2());

        int length = 6;
        // A focus pass followed by a blur pass for tags 1 to 6 puts every field in its resting
        // state. A filled field such as the name ends with its field label hidden by the focus
        // pass and its caption shown by the blur pass. The empty password fields end with only
        // their field label visible.
        for (int i = 1; i <= length; i++) {
            updateFieldStateByTag(true, String.valueOf(i));
            updateFieldStateByTag(false, String.valueOf(i));
        }


    }

    /**
     * Checks run in order and stop at the first failure. Parse work starts only after both checks
     * pass, behind a progress dialog that both later branches dismiss.
     */
    public void saveClicked(View v) {

        // Only the old password is trimmed; the new and confirm values are compared exactly as
        // typed, so a trailing space makes them differ.
        String oldPassword = oldPasswordInput.getText().toString().trim();
        String newPassword = newPasswordInput.getText().toString();
        String confrimNewPasword = confirmNewPasswordInput.getText().toString();

        // An empty old password hides the other helpers of field 4 and shows its error with the
        // required-field text, then focuses that input.
        if (oldPassword.equals("")) {
            findViewByTag(mainView,"304").setVisibility(View.INVISIBLE);
            findViewByTag(mainView, "204").setVisibility(View.INVISIBLE);
            findViewByTag(mainView,"104").setVisibility(View.INVISIBLE);

            TextView tv = ((TextView)findViewByTag(mainView,"504"));
            tv.setText("This field is required");

            findViewByTag(mainView, "404").setVisibility(View.VISIBLE);
            oldPasswordInput.requestFocus();
            return;
        }

        // The match check applies only when a new password was typed: new "" with confirm "abc"
        // passes, while new "abc" with confirm "abd" shows the error of field 6.
        if (!newPassword.equals("") && !newPassword.equals(confrimNewPasword)) {
            findViewByTag(mainView,"306").setVisibility(View.INVISIBLE);
            findViewByTag(mainView, "206").setVisibility(View.INVISIBLE);
            findViewByTag(mainView,"106").setVisibility(View.INVISIBLE);
            findViewByTag(mainView, "406").setVisibility(View.VISIBLE);
            confirmNewPasswordInput.requestFocus();
            return;
        }

        showProgress("Loading...");

        // Logging in again, with the stored email as username and the typed old password, is how
        // the old password is verified before any change is written.
        ParseUser.logInInBackground(getEmail2(), oldPassword, new LogInCallback() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                if (e != null) {
                    // Any login error is reported as an invalid password, shown from inside the
                    // session callback after the progress dialog is dismissed.
                    ParseSession.getCurrentSessionInBackground(new GetCallback<ParseSession>() {
                        @Override
                        public void done(ParseSession session, ParseException e) {
                            dismissProgressDialog();

                            findViewByTag(mainView,"304").setVisibility(View.INVISIBLE);
                            findViewByTag(mainView, "204").setVisibility(View.INVISIBLE);
                            findViewByTag(mainView,"104").setVisibility(View.INVISIBLE);

                            TextView tv = ((TextView)findViewByTag(mainView,"504"));
                            tv.setText("Invalid Password");

                            findViewByTag(mainView, "404").setVisibility(View.VISIBLE);
                            oldPasswordInput.requestFocus();
                        }
                    });
                    return;

                } else {

                    // Captured before the edits below so the failure branch can restore the email
                    // and username on the local user.
                    final String originalEmail = ParseUser.getCurrentUser().getEmail();

                    // save parse object
                    String name = fullNameInput.getText().toString().trim();
                    if(isNotBlank(name))
                        ParseUser.getCurrentUser().put("name", fullNameInput.getText().toString().trim());

                    String userName = usernameInput.getText().toString().trim();
                    if(isNotBlank(userName))
                        ParseUser.getCurrentUser().put("user_name", usernameInput.getText().toString().trim());

                    String email = emailInput.getText().toString().trim();
                    // The email is written as both email and username, which is why a duplicate
                    // address comes back from the save as USERNAME_TAKEN.
                    if(isNotBlank(email)) {
                        ParseUser.getCurrentUser().setEmail(emailInput.getText().toString().trim());
                        ParseUser.getCurrentUser().setUsername(emailInput.getText().toString().trim());
                    }
                    if(isNotBlank(newPasswordInput.getText().toString()))
                        ParseUser.getCurrentUser().setPassword(newPasswordInput.getText().toString());

                    // Nothing reaches the server until this save; the puts and setters above only
                    // change the local current user.
                    ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            dismissProgressDialog();

                            if (e == null) {

                                // The same focus-then-blur pass as in onCreate resets each field's
                                // helpers to match the saved values.
                                int length = 6;
                                for (int i = 1; i <= length; i++) {
                                    updateFieldStateByTag(true, String.valueOf(i));
                                    updateFieldStateByTag(false, String.valueOf(i));
                                }

                                showSuccessAlert("Update Personal Settings", "Success");
                                //use timer to go back after x seconds.
                                final Timer timer = new Timer();
                                // The task runs once on the Timer's background thread, 1500 ms
                                // after the success alert, so the screen closes shortly after the
                                // user has seen it.
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Cancelling inside the task ends the timer's thread after
                                        // its single run.
                                        timer.cancel();
                                        // onBackPressed works on the activity's views, so it is
                                        // posted to the main thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                onBackPressed();
                                            }
                                        });
                                    }
                                }, 1500);

                            }
                            else
                            {
                                e.printStackTrace();

                                // Because the username equals the email, this code means the new
                                // address belongs to another account, so the message appears under
                                // the email field instead of in an alert.
                                if(e.getCode() == ParseException.USERNAME_TAKEN) {
                                    //That e-mail address has already taken.
                                    findViewByTag(mainView,"303").setVisibility(View.INVISIBLE);
                                    findViewByTag(mainView, "203").setVisibility(View.INVISIBLE);
                                    findViewByTag(mainView,"103").setVisibility(View.INVISIBLE);

                                    TextView tv = ((TextView)findViewByTag(mainView,"503"));
                                    tv.setText("This email address is already registered.");

                                    findViewByTag(mainView, "403").setVisibility(View.VISIBLE);
                                    emailInput.requestFocus();
                                }
                                else {
                                    showErrorAlert("Opps", e.getLocalizedMessage().toUpperCase());
                                }

                                ParseSession.getCurrentSessionInBackground();

                                // After the failed save the local user still holds the edited
                                // values. These lines put back the original email as both email
                                // and username, and the old password that the login just accepted.
                                ParseUser.getCurrentUser().setEmail(originalEmail);
                                ParseUser.getCurrentUser().setUsername(originalEmail);
                                ParseUser.getCurrentUser().setPassword(oldPassword);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The view carrying the bare numeric tag must be an EditText, because updateFieldState casts
     * it.
     */
    private void updateFieldStateByTag(boolean isInFocus, String tag) {

        View view = findViewByTag(mainView, tag);
        updateFieldState(view, isInFocus, tag);
    }

    public void btnBackClicked(View v) { onBackPressed(); }

}
