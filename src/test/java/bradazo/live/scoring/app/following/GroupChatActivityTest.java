/*
 * Robolectric tests of GroupChatActivity, the chat of a team's live game. setUp saves a team with
 * live chat enabled and a started football game. chat() saves messages with extra fields given as
 * key/value pairs, and open() launches activities and records their controllers so tearDown can
 * destroy them. The tests cover message order and layouts, masking of sent text, the photo
 * pick-crop-upload flow, the unread badge shared with ViewLiveFeedActivity through the
 * badgeCount-<gameId> preference, and where back navigation leads.
 */
package bradazo.live.scoring.app.following;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.model.Match;
import app.model.Team;
import bradazo.live.scoring.app.Backend;
import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.utilities.PhotoViewActivity;

@RunWith(RobolectricTestRunner.class)
public class GroupChatActivityTest {

    private ParseUser ann;
    private ParseUser user;
    private ParseObject team;
    private ParseObject game;
    /**
     * Every controller started through open() is listed here, so tearDown can pause, stop and
     * destroy each activity before the next test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws ParseException {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class); // a merged manifest would start it
        ann = Backend.signUp("Ann Other");
        user = Backend.signUp("Gus Chat");
        // The team belongs to user, and ann's object id is passed with it.
        team = Backend.team(user, Backend.unique("United "), false, ann.getObjectId());
        // Live chat is switched on for the team before any screen opens.
        team.put("enable_live_chat", true);
        team.save();
        // The field/value pairs mark the game as started in period 1, with a start time of now.
        game = Backend.footballGame(team, "Rovers FC", ann.getObjectId(),
                "has_started", true, "current_period", 1, "started_time", new Date());
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        ParseUser.logOut();
    }

    /**
     * fields alternate between key and value. An odd count would make fields[i + 1] run past the
     * end. A null message leaves the field unset, as for a photo-only chat.
     */
    private ParseObject chat(ParseUser from, String message, Object... fields) throws ParseException {
        ParseObject chat = new ParseObject("Chat");
        chat.put("live_game_object", game);
        chat.put("user_object", from);
        if (message != null) chat.put("message", message);
        for (int i = 0; i < fields.length; i += 2) {
            chat.put((String) fields[i], fields[i + 1]);
        }
        return Backend.save(chat);
    }

    /**
     * Wraps the saved team and game in the Team and Match models the activity reads from its
     * extras.
     */
    private Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), GroupChatActivity.class)
                .putExtra("currentTeam", new Team(team)).putExtra("currentLiveGame", new Match(game));
    }

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Waits until the list adapter exists and holds count rows, then returns it.
     */
    private static ListAdapter awaitRows(Activity activity, int count) {
        ListView list = activity.findViewById(R.id.listView);
        Backend.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list.getAdapter();
    }

    /**
     * Sorted by creation time, so the index follows the order of sending.
     */
    private List<ParseObject> chats() throws ParseException {
        return ParseQuery.getQuery("Chat").whereEqualTo("live_game_object", game).addAscendingOrder("createdAt").find();
    }

    @Test
    public void messagesInOrderAndSendMasksBadWords() throws ParseException {
        chat(ann, "First");
        chat(ann, "Second");
        chat(user, "Mine");
        GroupChatActivity activity = open(GroupChatActivity.class, intent());
        ListAdapter rows = awaitRows(activity, 3);
        ListView list = activity.findViewById(R.id.listView);
        // ann's message is drawn with the others layout, and row 2, user's own message, with the
        // mine layout.
        View first = rows.getView(0, null, list);
        assertNotNull(first.findViewById(R.id.others));
        assertEquals("First", ((TextView) first.findViewById(R.id.chatMessage)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.username)).getText().toString().startsWith("ann_other "));
        assertNotNull(rows.getView(2, null, list).findViewById(R.id.mine));
        // The badge count stored for this game equals the three messages loaded.
        assertEquals(3, activity.getSharedPreferences("sample.user.bradazo", 0)
                .getInt("badgeCount-" + game.getObjectId(), 0));

        EditText input = activity.findViewById(R.id.messageText);
        // A blank message is not sent, so the row count only goes from 3 to 4 with the next send.
        input.setText("   ");
        activity.btnSendClicked(null);
        input.setText("Oh Shit, a goal");
        activity.btnSendClicked(null);
        Backend.await(() -> rows.getCount() == 4);
        List<ParseObject> saved = chats();
        assertEquals(4, saved.size());
        // The swear word is masked before saving, with one asterisk per letter.
        assertEquals("Oh ****, a goal", saved.get(3).getString("message"));
        assertEquals(user.getObjectId(), saved.get(3).getParseUser("user_object").getObjectId());
        // The input is cleared after a successful send.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void photoIsPickedCroppedAndUploaded() throws Exception {
        chat(ann, "Smile");
        GroupChatActivity activity = open(GroupChatActivity.class, intent());
        awaitRows(activity, 1);
        activity.uploadImageTapped(null);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // The message on this assertion explains why the picker must open.
        assertNotNull("the picker opens without the storage permission Android 13+ never grants", picker);
        // A real 40x30 PNG is written, so the crop view has an actual image to load.
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cropView).getVisibility());
        // Cancel hides the crop view and brings back the main view. Nothing is uploaded.
        activity.btnCancelClicked(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainView).getVisibility());

        // The same picker intent is reused to deliver a second result.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        activity.btnCropClicked(null);
        ListAdapter rows = awaitRows(activity, 2);
        ParseObject saved = chats().get(1);
        // The upload is saved as a file whose name ends in photo.jpg, attached to a new chat from
        // user.
        assertTrue(saved.getParseFile("attachment_file").getName().endsWith("photo.jpg"));
        assertEquals(user.getObjectId(), saved.getParseUser("user_object").getObjectId());
        View row = rows.getView(1, null, activity.findViewById(R.id.listView));
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageLayout).getVisibility());
        // Two messages are loaded now, so the stored badge count is 2.
        assertEquals(2, activity.getSharedPreferences("sample.user.bradazo", 0)
                .getInt("badgeCount-" + game.getObjectId(), 0));
    }

    @Test
    public void noPhotoIsPostedWhileTheTeamIsNotLoaded() throws ParseException {
        chat(ann, "Hi");
        // opened from a notification of a team that is gone: the game and its messages load, the team does not
        GroupChatActivity activity = open(GroupChatActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                GroupChatActivity.class).putExtra("teamID", "noSuchTeam").putExtra("liveGameID", game.getObjectId()));
        // The message still loads even though the team does not.
        awaitRows(activity, 1);
        activity.uploadImageTapped(null);
        // Without a team, tapping upload starts no picker.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aMessageSentAfterAFailedLoadIsShown() throws ParseException {
        GroupChatActivity activity;
        // The Printed block ends after the wait, once the failed load has printed an invalid
        // session token error.
        try (Backend.Printed printed = new Backend.Printed()) {
            Backend.expireSession();
            activity = open(GroupChatActivity.class, intent());
            Backend.await(() -> printed.toString().contains("Invalid session token"));
        }
        // Logs back in, so the send below can succeed where the load failed.
        ParseUser.logIn(user.getUsername(), "secret");
        ((EditText) activity.findViewById(R.id.messageText)).setText("Back online");
        activity.btnSendClicked(null);
        // The list appears once the message is sent, even though the first load failed.
        awaitRows(activity, 1);
        assertEquals("Back online", chats().get(0).getString("message"));
    }

    @Test
    public void tappingAChatPhotoOpensIt() throws Exception {
        // A three-byte file is saved so that it has a URL, and is attached to a chat with no text.
        ParseFile photo = new ParseFile("photo.jpg", new byte[]{1, 2, 3});
        photo.save();
        chat(ann, null, "attachment_file", photo);
        GroupChatActivity activity = open(GroupChatActivity.class, intent());
        View row = awaitRows(activity, 1).getView(0, null, activity.findViewById(R.id.listView));
        row.findViewById(R.id.imageBtn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), started.getComponent().getClassName());
        // The photo viewer gets the file's URL under imageURL.
        assertEquals(photo.getUrl(), started.getStringExtra("imageURL"));
    }

    @Test
    public void readingTheChatClearsTheFeedBadgeAndBackOpensTheTeamsFeed() throws ParseException {
        chat(ann, "One");
        chat(ann, "Two");
        Intent feedIntent = new Intent(RuntimeEnvironment.getApplication(), ViewLiveFeedActivity.class)
                .putExtra("currentTeam", new Team(team)).putExtra("currentLiveGame", new Match(game));
        ViewLiveFeedActivity feed = open(ViewLiveFeedActivity.class, feedIntent);
        // ann's two messages are unread, so the feed's badge shows 2.
        Backend.await(() -> feed.findViewById(R.id.badgeView).getVisibility() == View.VISIBLE);
        assertEquals("2", ((TextView) feed.findViewById(R.id.badgeCount)).getText().toString());

        feed.groupChatClicked(null);
        // The chat is opened with the intent the feed started, as a tap would open it.
        GroupChatActivity chat = open(GroupChatActivity.class, shadowOf(feed).getNextStartedActivity());
        ListAdapter rows = awaitRows(chat, 2);
        // the user's own message is no unread one
        ((EditText) chat.findViewById(R.id.messageText)).setText("Three");
        chat.btnSendClicked(null);
        Backend.await(() -> rows.getCount() == 3);
        // The chat is not the task root, so back just finishes it and returns to the feed, which
        // hides its badge.
        shadowOf(chat).setIsTaskRoot(false);
        chat.btnBackClicked(null);
        Backend.await(() -> feed.findViewById(R.id.badgeView).getVisibility() == View.GONE);
        assertTrue(chat.isFinishing());
        // After user's own message, one new message from ann gives a badge of 1. The own message
        // is not counted as unread.
        chat(ann, "Four");
        ViewLiveFeedActivity again = open(ViewLiveFeedActivity.class, feedIntent);
        Backend.await(() -> again.findViewById(R.id.badgeView).getVisibility() == View.VISIBLE
                && "1".equals(((TextView) again.findViewById(R.id.badgeCount)).getText().toString()));

        // opened on its own (task root): back starts the feed screen of the team's sport
        GroupChatActivity alone = open(GroupChatActivity.class, intent());
        // As the task root, back starts the team's feed screen instead of only finishing.
        shadowOf(alone).setIsTaskRoot(true);
        alone.btnBackClicked(null);
        assertEquals(ViewLiveFeedActivity.class.getName(),
                shadowOf(alone).getNextStartedActivity().getComponent().getClassName());
        // Changing the sport to AFL switches the screen that back starts. The intent keeps the
        // same game as currentLiveGame.
        team.put("sport", "AFL");
        team.save();
        GroupChatActivity afl = open(GroupChatActivity.class, intent());
        shadowOf(afl).setIsTaskRoot(true);
        afl.btnBackClicked(null);
        Intent back = shadowOf(afl).getNextStartedActivity();
        assertEquals(ViewAFLLiveFeedActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(game.getObjectId(), ((Match) back.getSerializableExtra("currentLiveGame")).getObjectId());
    }
}
