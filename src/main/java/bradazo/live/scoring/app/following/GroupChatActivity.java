/*
 * Shows and posts chat messages for one live game and notifies the team's members through a cloud
 * function after each post. The team and game come from intent extras, or are fetched by ID in
 * loadTeamAndGame when either is missing. loadMessages then rebuilds the shared messages list from
 * the server and binds it to the list view. Posting appends to the same list locally with the same
 * sender-grouping rule instead of reloading. A photo post runs from uploadImageTapped through the
 * permission result and picker result into the crop panel, then btnCropClicked uploads it; a
 * "ReloadChat" local broadcast forces a network reload.
 */
package bradazo.live.scoring.app.following;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import app.adapters.ChatAdapter;

import app.model.GameComment;
import app.model.Match;
import app.model.Team;

import app.util2.ImageCompressor;
import app.util2.ImagePicker;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.utilities.PhotoViewActivity;

public class GroupChatActivity extends BaseActivity {
    private EditText messageInput;
    private ImageButton attachmentButton;
    private ImageButton sendButton;
    private LinearLayout mainView;
    private LinearLayout cropView;
    private ListView chatList;
    private CropImageView cropImageView;
    private Team currentTeam;
    private Match currentLiveGame;
    /**
     * Holds GameComment items; loadMessages clears and refills this same instance instead of
     * assigning a new list, then notifies the adapter that was built with it.
     */
    private ArrayList messages;
    private ChatAdapter chatAdapter;
    /**
     * Last state reported by the list's scroll listener; a reload jumps to the newest message only
     * while this is idle, so a user scrolling through older messages is not moved.
     */
    private int scrollState;
    private String teamId;
    private ParseFile uploadedPhoto;
    private Timer refreshTimer;
    /**
     * Counts sender changes seen so far, and each message's index is the count at that message;
     * for senders A, A, B, A the second A gets 0, B gets 1 and the last A gets 2.
     */
    private int senderGroupCount = 0;
    /**
     * Size of the list after the last successful load or send, written to preferences as the game's badge count.
     */
    int messageCount = 0;
    /**
     * Opens the photo viewer for a tapped chat image, passing its URL under "imageURL".
     */
    private ChatAdapter.ChatImageListener imageClickListener = new ChatAdapter.ChatImageListener() {
        @Override
        public void onImageClick(String url) {
            Intent intent = new Intent(GroupChatActivity.this, PhotoViewActivity.class);
            intent.putExtra("imageURL", url);
            startActivity(intent);
            overridePendingTransition(R.anim.push_to_top_in, R.anim.push_to_top_out);
        }
    };

    /**
     * With CACHE_THEN_NETWORK the callback can run twice, once from the cache and once from the
     * network, so every run rebuilds the list and the group counter from scratch rather than
     * appending.
     */
    private void loadMessages(ParseQuery.CachePolicy cachePolicy) {
        // A pointer built from the objectId alone is enough for the equality constraint, so the
        // game is not fetched.
        ParseObject game = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Chat");
        query.whereEqualTo("live_game_object", game);
        // Oldest first, so each message is grouped against the one sent just before it.
        query.addAscendingOrder("createdAt");
        // Loads each sender's user object with the message rather than as a separate fetch.
        query.include("user_object");
        query.setCachePolicy(cachePolicy);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    messageCount = objects.size();
                    // The key is "badgeCount-" plus the game's objectId, so each game keeps its
                    // own stored count.
                    String badgeCountKey = "badgeCount" + "-" + currentLiveGame.getObjectId();
                    SharedPreferences.Editor editor = getAppPrefs().edit();
                    editor.putInt(badgeCountKey, messageCount);
                    editor.apply();
                    messages.clear();
                    // Reset together with the list; without this, a second callback would keep
                    // counting from the first run's total.
                    senderGroupCount = 0;
                    for (int i = 0; i < objects.size(); i++) {
                        ParseObject message = objects.get(i);
                        GameComment gameComment = new GameComment(message);
                        // The first message always starts a group; later messages are pinned only
                        // when their sender differs from the previous message's sender.
                        gameComment.setPinned(true);
                        if (i > 0) {
                            // Index i - 1 is the previous message because the list was cleared
                            // above and exactly one item is added per loop step.
                            GameComment previousComment = (GameComment) messages.get(i - 1);
                            if (previousComment.getUserId().equals(gameComment.getUserId())) {
                                gameComment.setPinned(false);
                            } else {
                                gameComment.setPinned(true);
                                senderGroupCount++;
                            }
                            // The first message gets no index here, so it keeps whatever
                            // GameComment sets by default.
                            gameComment.setIndex(senderGroupCount);
                        }
                        messages.add(gameComment);
                    }
                    // The scroll position is saved before the data changes and restored
                    // afterwards, so a refresh does not reset where the user was reading.
                    Parcelable state = chatList.onSaveInstanceState();
                    if (chatAdapter == null) {
                        chatAdapter = new ChatAdapter(GroupChatActivity.this, messages, getUserId2());
                        chatAdapter.setImageClickListener(imageClickListener);
                        chatList.setAdapter(chatAdapter);
                    } else {
                        chatAdapter.notifyDataSetChanged();
                    }
                    chatList.onRestoreInstanceState(state);
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        int count = messages.size() - 1;
                        // On an empty list count is -1, which is clamped to 0.
                        chatList.setSelection(count >= 0 ? count : 0);
                    }
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs the team and game queries in parallel; only the game callback starts loadMessages, so
     * messages can appear before currentTeam is set, and btnSendClicked and uploadImageTapped refuse
     * to post until both are set.
     */
    private void loadTeamAndGame() {
        teamId = getIntent().getStringExtra("teamID");
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Team");
        query.whereEqualTo("objectId", teamId);
        // The team is read from cache first, while the game below prefers the network and falls
        // back to the cache.
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.include("last_game_object");
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    currentTeam = new Team(object);
                } else {
                    e.printStackTrace();
                }
            }
        });

        String liveGameId = getIntent().getStringExtra("liveGameID");

        ParseQuery<ParseObject> liveGameQuery = ParseQuery.getQuery("LiveGame");
        liveGameQuery.whereEqualTo("objectId", liveGameId);
        liveGameQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

        liveGameQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {

                if (e == null) {
                    currentLiveGame = new Match(object);
                    loadMessages(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
                } else
                    e.printStackTrace();
            }
        });
    }

    /**
     * Sends a local "ChatHadRead" broadcast before leaving. When this activity is the task root
     * there is no screen beneath it, so a live feed screen is started with whatever team, game and
     * team ID are already loaded, each added only when non-null.
     */
    public void btnBackClicked(View view) {

        Intent intent = new Intent("ChatHadRead");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if (isTaskRoot()) {
            // AFL teams have their own feed screen, as at every other entry point.
            Intent intentBack = new Intent(this, currentTeam != null && "AFL".equals(currentTeam.getSport())
                    ? ViewAFLLiveFeedActivity.class : ViewLiveFeedActivity.class);
            if (currentTeam != null)
                intentBack.putExtra("currentTeam", currentTeam);
            if (currentLiveGame != null)
                intentBack.putExtra("currentLiveGame", currentLiveGame);
            if (teamId != null) {
                intentBack.putExtra("teamID", teamId);
            }
            // NEW_TASK with CLEAR_TOP starts the live feed in a task and clears any activities
            // above an existing instance of it.
            intentBack.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentBack);
            overridePendingTransition(R.anim.push_to_right_in, R.anim.push_to_right_out);
            finish();
        } else {
            onBackPressed();
        }
    }

    /**
     * Discards the crop and returns to the chat panel without uploading.
     */
    public void btnCancelClicked(View view) {
        cropView.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs in two stages: the compressed image file is saved first, and only then is a Chat row
     * created that points to it. A failure in either stage dismisses the progress dialog and shows
     * the same alert, and nothing is added to the list.
     */
    public void btnCropClicked(View view) {
        cropView.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);

        Bitmap croppedImage = cropImageView.getCroppedImage();

        showProgress("Uploading Photo...");

        // The file is kept in a field so the nested save callback can attach the same uploaded
        // file to the chat row.
        uploadedPhoto = null;
        byte[] bytes = ImageCompressor.compress(croppedImage, 400);
        uploadedPhoto = new ParseFile("photo.jpg", bytes);

        uploadedPhoto.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    dismissProgressDialog();
                    e.printStackTrace();
                    showErrorAlert("Oopps!", "There is a problem while uploading photo.\nPlease try again later");
                } else {
                    final ParseObject chat = new ParseObject("Chat");

                    ParseObject game = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());
                    chat.put("live_game_object", game);
                    chat.put("attachment_file", uploadedPhoto);
                    chat.put("user_object", getCurrentParseUser());

                    chat.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            dismissProgressDialog();
                            if (e != null) {
                                e.printStackTrace();
                                showErrorAlert("Oopps!", "There is a problem while uploading photo.\nPlease try again later");
                            } else {
                                // The sender's name is taken from the current session because the
                                // saved chat holds only a reference to the user.
                                GameComment gameComment = new GameComment(chat);
                                gameComment.setUserName(getUserName());

                                if (messages == null)
                                    messages = new ArrayList<GameComment>();
                                // Grouping uses the same rule as loadMessages but compares against
                                // the last message in the list; unlike loadMessages, the index is
                                // set even for the very first message.
                                gameComment.setPinned(true);
                                if (messages.size() > 0) {
                                    GameComment previousComment = (GameComment) messages.get(messages.size() - 1);
                                    if (previousComment.getUserId().equals(gameComment.getUserId())) {
                                        gameComment.setPinned(false);
                                    } else {
                                        gameComment.setPinned(true);
                                        senderGroupCount++;
                                    }
                                }
                                gameComment.setIndex(senderGroupCount);

                                messages.add(gameComment);
                                chatAdapter.notifyDataSetChanged();
                                storeOwnMessagesAsRead();

                                int count = messages.size() - 1;
                                // After the user's own post the list always moves to the bottom,
                                // whatever the scroll state.
                                chatList.setSelection(count >= 0 ? count : 0);

                                //Send push notification to the group for Image message
                                String message = getUserName() + " sent an image";
                                HashMap<String, Object> args = new HashMap<String, Object>();
                                args.put("message", message);
                                args.put("teamId", currentTeam.getObjectId());
                                args.put("liveGameId", currentLiveGame.getObjectId());
                                args.put("pushType", "chat");
                                args.put("notificationType", "chat_notification");
                                args.put("membersArray", currentTeam.getMemberIds());

                                ParseCloud.callFunctionInBackground("SendNotification", args, new FunctionCallback<String>() {
                                    @Override
                                    public void done(String object, ParseException e) {
                                        if (e == null)
                                            Log.i("PUSH_NOTIFICATION", "Push Notification is sent successfully");
                                        else
                                            Log.e("PUSH_NOTIFICATION", e.getMessage());
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The user's own message counts as read, as the load counts what it shows: stores the list's
     * size as the game's badge count.
     */
    private void storeOwnMessagesAsRead() {
        messageCount = messages.size();
        getAppPrefs().edit().putInt("badgeCount" + "-" + currentLiveGame.getObjectId(), messageCount).apply();
    }

    /**
     * Returns without posting when the trimmed text is blank or the team or game has not loaded
     * yet. The send button is disabled during the save so repeated taps cannot create duplicate
     * rows, and the callback enables it again whatever the outcome.
     */
    public void btnSendClicked(View view) {

        if (!isNotBlank(messageInput.getText().toString().trim()))
            return;

        if (currentLiveGame == null || currentTeam == null)
            return;

        sendButton.setEnabled(false);

        // Filtering runs on the trimmed text, and the filtered result is both saved and used in
        // the notification.
        final String message = filterBadWords(messageInput.getText().toString().trim());

        final ParseObject chat = new ParseObject("Chat");

        ParseObject game = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());
        chat.put("live_game_object", game);
        chat.put("message", message);
        chat.put("user_object", getCurrentParseUser());

        chat.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                sendButton.setEnabled(true);

                if (e == null) {
                    GameComment gameComment = new GameComment(chat);
                    gameComment.setUserName(getUserName());

                    if (messages == null)
                        messages = new ArrayList<GameComment>();
                    // Same grouping step as in the photo path, applied to the new text message.
                    gameComment.setPinned(true);
                    if (messages.size() > 0) {
                        GameComment previousComment = (GameComment) messages.get(messages.size() - 1);
                        if (previousComment.getUserId().equals(gameComment.getUserId())) {
                            gameComment.setPinned(false);
                        } else {
                            gameComment.setPinned(true);
                            senderGroupCount++;
                        }
                    }
                    gameComment.setIndex(senderGroupCount);

                    messages.add(gameComment);
                    chatAdapter.notifyDataSetChanged();
                    storeOwnMessagesAsRead();

                    int count = messages.size() - 1;
                    chatList.setSelection(count >= 0 ? count : 0);

                    //Send push notification to the group
                    String pushMessage = getUserName() + ": " + message;
                    HashMap<String, Object> args = new HashMap<String, Object>();
                    args.put("message", pushMessage);
                    args.put("teamId", currentTeam.getObjectId());
                    args.put("liveGameId", currentLiveGame.getObjectId());
                    args.put("pushType", "chat");
                    args.put("notificationType", "chat_notification");
                    args.put("membersArray", currentTeam.getMemberIds());

                    ParseCloud.callFunctionInBackground("SendNotification", args, new FunctionCallback<String>() {
                        @Override
                        public void done(String object, ParseException e) {
                            if (e == null)
                                Log.i("PUSH_NOTIFICATION", "Push Notification is sent successfully");
                            else
                                Log.e("PUSH_NOTIFICATION", e.getMessage());
                        }
                    });

                    // The input is cleared and the keyboard hidden only on success, so a message
                    // that failed to save stays in the field for another try.
                    messageInput.setText("");

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                    messageInput.clearFocus();

                } else {
                    e.printStackTrace();
                    showErrorAlert("Oopps!", "There is a problem while sending message.\nPlease try again later");
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 234 with RESULT_OK is handled: the picked bitmap goes into the
        // cropper, locked to a 1:1 ratio, and the crop panel replaces the chat panel. A cancelled
        // 234 does nothing, and other codes go to the base class.
        if (requestCode == ImagePicker.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Bitmap pickedBitmap = ImagePicker.getPickedBitmap(this, requestCode, resultCode, data);
                cropImageView.setImageBitmap(pickedBitmap);
                cropImageView.setAspectRatio(1, 1);
                cropImageView.setFixedAspectRatio(true);
                cropView.setVisibility(View.VISIBLE);
                mainView.setVisibility(View.GONE);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Ignored until the game has loaded, because loadMessages needs its objectId. NETWORK_ONLY
     * makes the reload skip the cache.
     */
    private BroadcastReceiver chatReloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (currentLiveGame != null)
                loadMessages(ParseQuery.CachePolicy.NETWORK_ONLY);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_chat);

        messageInput = (EditText) findViewById(R.id.messageText);
        attachmentButton = (ImageButton) findViewById(R.id.btnAttachment);
        sendButton = (ImageButton) findViewById(R.id.btnSend);
        mainView = (LinearLayout) findViewById(R.id.mainView);
        cropView = (LinearLayout) findViewById(R.id.cropView);
        chatList = (ListView) findViewById(R.id.listView);
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);

        currentTeam = (Team) getIntent().getSerializableExtra("currentTeam");
        currentLiveGame = (Match) getIntent().getSerializableExtra("currentLiveGame");

        // Starting as idle makes the first load jump to the newest message.
        scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        chatList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                GroupChatActivity.this.scrollState = scrollState;
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Created before any query starts, so the load callbacks always find a list to fill, and a
        // post finds an adapter to notify even when no load has succeeded.
        messages = new ArrayList<Object>();
        chatAdapter = new ChatAdapter(GroupChatActivity.this, messages, getUserId2());
        chatAdapter.setImageClickListener(imageClickListener);
        chatList.setAdapter(chatAdapter);
        // Register chat reload broadcast receiver
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(chatReloadReceiver, new IntentFilter("ReloadChat"));

        setupHideKeyboardOnTouch(mainView);
        // Extras passed in let the activity skip the team and game lookups and go straight to the
        // messages.
        if (currentLiveGame == null || currentTeam == null)
            loadTeamAndGame();
        else
            loadMessages(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
    }

    @Override
    protected void onDestroy() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        // Unregisters the receiver registered in onCreate so reload broadcasts stop reaching a
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReloadReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case permissionRequestCode: {
                // The picker opens only if the first requested permission was granted; a denial
                // does nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ImagePicker.pickImage(this);
                }
                break;
            }
        }
    }

    /**
     * Declared final with a constant initializer, which lets it serve as the switch case label
     * above.
     */
    private final int permissionRequestCode = 1;

    /**
     * Does nothing until the team and game have loaded, as a photo post needs both. Opens the picker
     * right away when storage read permission is already granted, or not needed
     * (Android 13 on, where it is never granted); otherwise it asks first, and
     * onRequestPermissionsResult opens the picker after a grant.
     */
    public void uploadImageTapped(View view) {
        if (currentLiveGame == null || currentTeam == null)
            return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    permissionRequestCode);
        } else {

            ImagePicker.pickImage(this);
        }
    }
}
