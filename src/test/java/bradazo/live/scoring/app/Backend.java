package bradazo.live.scoring.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** Test helpers: waits for the local Parse backend (scripts/start-backend.sh) while the main looper runs. */
public final class Backend {

    private Backend() {
    }

    public static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for the backend");
    }

    /** Signs up a new user with the _User fields the app reads, and leaves it signed in. */
    public static ParseUser signUp(String name) throws ParseException {
        ParseUser user = new ParseUser();
        String email = unique("user") + "@example.com";
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("secret");
        user.put("name", name);
        user.put("user_name", name.toLowerCase().replace(' ', '_'));
        user.signUp();
        return user;
    }

    /** Ends the signed-in user's sessions on the server; the app keeps the token, so its requests fail until a new log-in. */
    public static void expireSession() throws ParseException {
        for (ParseObject session : com.parse.ParseQuery.getQuery("_Session").find()) {
            session.delete();
        }
    }

    /** What the app prints to System.err (Parse's failures) from its creation until it is closed. */
    public static final class Printed extends java.io.ByteArrayOutputStream implements AutoCloseable {
        private final java.io.PrintStream stderr = System.err;

        public Printed() {
            System.setErr(new java.io.PrintStream(this, true));
        }

        @Override
        public void close() {
            System.setErr(stderr);
        }
    }

    /** The text of the activity's TextView (or Button, EditText) with the given id. */
    public static String text(android.app.Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    public static ParseObject save(ParseObject object) throws ParseException {
        object.save();
        return object;
    }

    /** Saves a Team row as CreateTeamActivity writes it: created by owner, members owner plus the other ids. */
    public static ParseObject team(ParseUser owner, String name, boolean privateTeam, String... otherMemberIds)
            throws ParseException {
        java.util.List<String> members = new java.util.ArrayList<>(java.util.Arrays.asList(otherMemberIds));
        members.add(0, owner.getObjectId());
        ParseObject team = new ParseObject("Team");
        team.put("created_by", owner);
        team.put("members_array", members);
        team.put("managers_array", java.util.Collections.singletonList(owner.getObjectId()));
        team.put("team_name", name);
        team.put("sport", "Football");
        team.put("abbreviation", "ABC");
        team.put("country", "Australia");
        team.put("league_name", "League");
        team.put("linked_email_address", "team@example.com");
        team.put("team_status", "Active");
        team.put("is_private_team", privateTeam);
        team.put("is_unpublished", false);
        return save(team);
    }

    /** Saves a LiveGame row of the team against "Rivals", kicked off the given hours ago. */
    public static ParseObject liveGame(ParseObject team, String createdBy, String scorerId, boolean over,
            int teamScore, int opponentScore, int hoursAgo) throws ParseException {
        ParseObject game = new ParseObject("LiveGame");
        game.put("team_object", team);
        game.put("created_by", createdBy);
        game.put("scorer_id", scorerId);
        game.put("is_game_over", over);
        game.put("has_started", over);
        game.put("has_ended", over);
        game.put("team_name", "Rivals");
        game.put("match_location", "Home Ground");
        game.put("play_as_home", true);
        game.put("home_team_score", teamScore);
        game.put("away_team_score", opponentScore);
        game.put("kickoff_time", new java.util.Date(System.currentTimeMillis() - hoursAgo * 3600000L));
        return save(game);
    }

    /** Saves a football LiveGame row as CreateLiveGameActivity writes it, not started yet, then field/value pairs. */
    public static ParseObject footballGame(ParseObject team, String opponent, String createdBy, Object... fields)
            throws ParseException {
        ParseObject game = new ParseObject("LiveGame");
        game.put("team_object", team);
        game.put("team_name", opponent);
        game.put("kickoff_time", new java.util.Date());
        game.put("match_location", "Park");
        game.put("home_team_score", 0);
        game.put("away_team_score", 0);
        game.put("has_started", false);
        game.put("has_ended", false);
        game.put("is_game_over", false);
        game.put("current_period", 0);
        game.put("use_timer", true);
        game.put("play_as_home", true);
        game.put("time_per_half", 45);
        game.put("has_extra_time", false);
        game.put("extra_time_period", 15);
        game.put("created_by", createdBy);
        game.put("scorer_id", "");
        for (int i = 0; i < fields.length; i += 2) {
            game.put((String) fields[i], fields[i + 1]);
        }
        return save(game);
    }

    /** Picks an item of the single-choice MaterialDialog shown last and presses its positive button. */
    public static com.afollestad.materialdialogs.MaterialDialog choose(String item) {
        com.afollestad.materialdialogs.MaterialDialog dialog =
                (com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.setSelectedIndex(dialog.getItems().indexOf(item));
        dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        return dialog;
    }

    /**
     * Lets saveEventually send: grants ACCESS_NETWORK_STATE, and drops Parse's command cache (one per process)
     * if it was built without that permission (it then never runs), so that the next saveEventually builds it again.
     */
    public static void online() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        try {
            java.lang.reflect.Field field = com.parse.Parse.class.getDeclaredField("eventuallyQueue");
            field.setAccessible(true);
            Object queue = field.get(null);
            if (queue != null) {
                java.lang.reflect.Field running = queue.getClass().getDeclaredField("running");
                running.setAccessible(true);
                if (!running.getBoolean(queue)) {
                    field.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The newest SweetAlert dialog that is showing, or null. */
    public static SweetAlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof SweetAlertDialog && dialog.isShowing() ? (SweetAlertDialog) dialog : null;
    }

    public static boolean alertShown(int type) {
        SweetAlertDialog alert = latestAlert();
        return alert != null && alert.getAlerType() == type;
    }
}
