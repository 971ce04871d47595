/*
 * Tests the create and edit team form through Robolectric against the backend. Before each test
 * Backend.online runs; type sets a field's text and then fires its focus-lost listener, as a user
 * leaving the field would. The create test fills every field, answers the image chooser with a
 * picked bitmap, crops it, submits, and checks both the dashboard intent and the saved Team and
 * Followers rows. The edit test opens with a Team extra, checks the form comes filled, and checks
 * that the returned team keeps its member, manager and creator data. The last test follows when
 * the next button enables and how a country change clears sport and state.
 */
package bradazo.live.scoring.app.setup;

import static bradazo.live.scoring.app.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import app.model.Team;
import bradazo.live.scoring.app.Backend;
import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.following.NewTeamActivity;
import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CreateTeamActivityTest {

    @Before
    public void online() {
        Backend.online();
    }

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    private static CreateTeamActivity open(Intent intent) {
        // setup drives the activity through create, start and resume with the given intent as its
        // starting intent.
        return Robolectric.buildActivity(CreateTeamActivity.class, intent).setup().get();
    }

    /** Types into a field and leaves it, as the user does. */
    private static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.setText(text);
        // The listener is called directly because setText does not move focus; the form reads a
        // field's value when the field loses focus.
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    @Test
    public void createTeamSavesItAndOpensItsDashboard() throws Exception {
        ParseUser owner = Backend.signUp("Ann Owner");
        // hideBackBtn set to true hides the back button.
        CreateTeamActivity activity = open(new Intent().putExtra("hideBackBtn", true));
        assertEquals(View.GONE, activity.findViewById(R.id.btnBack).getVisibility());
        String name = Backend.unique("lions");
        type(activity, R.id.teamName, name);
        type(activity, R.id.teamNameAbbreviation, "LIO");
        type(activity, R.id.teamLeague, "VFL");
        type(activity, R.id.teamEmail, "lions@example.com");
        activity.selectCountryClicked(null);
        Backend.choose("Australia");
        activity.selectSportClicked(null);
        // Australia offers AFL and Football, while France offers only Football, as the third test
        // checks.
        assertEquals(Arrays.asList("AFL", "Football"), Backend.choose("AFL").getItems());
        // After a choice, no sport dialog may be left showing.
        assertTrue("no second sport dialog stays open", ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        activity.selectStatesClicked(null);
        Backend.choose("Victoria");
        ((Switch) activity.findViewById(R.id.privateTeamSwitch)).setChecked(true);
        // Every required field is set, so next is enabled.
        assertTrue(activity.findViewById(R.id.nextBtn).isEnabled());

        activity.uploadImageTapped(null);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The image pick goes out as a chooser intent with request code 234, the code the activity
        // result has to answer.
        assertEquals(234, pick.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 60 by 60 bitmap compressed to PNG bytes stands in as the picked image, served through
        // the content resolver for the registered uri.
        Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/picked/1");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Clearing the recorded starts means the later peek can only see the activity that submit
        // starts.
        shadowOf(activity).clearNextStartedActivities();
        // Picking an image shows the crop view, and the crop button hides it again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cropView).getVisibility());
        activity.btnCropClicked(null);
        assertEquals(View.GONE, activity.findViewById(R.id.cropView).getVisibility());

        activity.submitClicked(null);
        // Saving runs in the background, so the test waits until some activity has been started.
        Backend.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewTeamActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("justCreated", false));
        Team team = (Team) next.getSerializableExtra("currentTeam");
        // Expected name is the typed name with only its first character upper-cased.
        String capitalised = name.substring(0, 1).toUpperCase() + name.substring(1);
        assertEquals(capitalised, team.getTeamName());

        ParseObject row = ParseQuery.getQuery("Team").get(team.getObjectId());
        // The creator becomes the sole member, the sole manager and created_by.
        assertEquals(Arrays.asList(owner.getObjectId()), row.getList("members_array"));
        assertEquals(Arrays.asList(owner.getObjectId()), row.getList("managers_array"));
        assertEquals(owner.getObjectId(), row.getParseUser("created_by").getObjectId());
        assertEquals("AFL", row.getString("sport"));
        assertEquals("Victoria", row.getString("state"));
        assertTrue(row.getBoolean("is_private_team"));
        // The stored image file name ends in image.jpg although the picked bytes were PNG.
        assertTrue(row.getParseFile("image_file").getName().endsWith("image.jpg"));
        ParseQuery<ParseObject> follower = ParseQuery.getQuery("Followers")
                .whereEqualTo("team_object_id", team.getObjectId())
                .whereEqualTo("user_object_id", owner.getObjectId());
        // The Followers row for the creator can appear after the dashboard opens, so it is polled;
        // a failing count counts as not there yet.
        Backend.await(() -> {
            try {
                return follower.count() == 1;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void editComesFilledAndTheWholeSavedTeamComesBack() throws Exception {
        ParseUser owner = Backend.signUp("Ed Owner");
        // The saved row holds the owner plus a second member id, follower1, which must survive the
        // edit.
        ParseObject row = Backend.team(owner, Backend.unique("Hawks"), false, "follower1");
        row.put("sport", "AFL");
        row.put("state", "Victoria");
        Backend.save(row);
        CreateTeamActivity activity = open(new Intent().putExtra("currentTeam", new Team(row)));
        assertEquals("Edit Team", text(activity, R.id.title));
        assertEquals(row.getString("team_name"), text(activity, R.id.teamName));
        assertEquals("Australia", text(activity, R.id.teamCountry));
        assertEquals("Victoria", text(activity, R.id.teamState));
        assertTrue(activity.findViewById(R.id.nextBtn).isEnabled());
        // the team's own country keeps AFL on offer, and choosing it again keeps sport and state
        activity.selectCountryClicked(null);
        Backend.choose("Australia");
        assertEquals("AFL", text(activity, R.id.teamSport));
        assertEquals("Victoria", text(activity, R.id.teamState));
        activity.selectSportClicked(null);
        assertEquals(Arrays.asList("AFL", "Football"), Backend.choose("AFL").getItems());

        type(activity, R.id.teamLeague, "AFL Victoria");
        activity.submitClicked(null);
        // Editing finishes the activity with a result instead of starting the dashboard.
        Backend.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Team back = (Team) shadowOf(activity).getResultIntent().getSerializableExtra("currentTeam");
        assertEquals("AFL Victoria", back.getLeagueName());
        // Member, manager and creator data come back as stored, not reset to the editing user.
        assertEquals(Arrays.asList(owner.getObjectId(), "follower1"), back.getMemberIds());
        assertEquals(Arrays.asList(owner.getObjectId()), back.getManagerIds());
        assertEquals(owner.getObjectId(), back.getCreatedById());
        assertEquals("AFL Victoria", ParseQuery.getQuery("Team").get(row.getObjectId()).getString("league_name"));
    }

    @Test
    public void nextNeedsTheWholeFormAndACountryChangeResetsSportAndState() throws Exception {
        Backend.signUp("Fay Form");
        CreateTeamActivity activity = open(new Intent());
        Button next = activity.findViewById(R.id.nextBtn);
        assertFalse(next.isEnabled());
        type(activity, R.id.teamName, "Rovers");
        // Submitting with only a name shows an error alert and starts nothing; dismissing it
        // leaves later alert checks free of it.
        activity.submitClicked(null);
        assertTrue(Backend.alertShown(SweetAlertDialog.ERROR_TYPE));
        assertNull(shadowOf(activity).getNextStartedActivity());
        Backend.latestAlert().dismiss();

        type(activity, R.id.teamNameAbbreviation, "ROV");
        type(activity, R.id.teamLeague, "Ligue");
        type(activity, R.id.teamEmail, "rovers@example.com");
        activity.selectCountryClicked(null);
        Backend.choose("France");
        // Still disabled, because no sport is chosen yet.
        assertFalse(next.isEnabled());
        activity.selectSportClicked(null);
        assertEquals(Arrays.asList("Football"), Backend.choose("Football").getItems());
        assertTrue(next.isEnabled());

        activity.selectCountryClicked(null);
        // Switching from France to Australia puts sport and state back to their placeholders and
        // disables next.
        Backend.choose("Australia");
        assertEquals("Select Sport", text(activity, R.id.teamSport));
        assertEquals("Select State", text(activity, R.id.teamState));
        assertFalse(next.isEnabled());
        activity.selectSportClicked(null);
        Backend.choose("Football");
        // Choosing Football alone re-enables next here, without a state being picked.
        assertTrue(next.isEnabled());
        // A name of spaces alone disables next again.
        type(activity, R.id.teamName, "  ");
        assertFalse(next.isEnabled());
    }
}
