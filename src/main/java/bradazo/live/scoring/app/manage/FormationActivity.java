/*
 * Lets a user fill one football formation of a live game with players, shows them on a pitch
 * layout, and stores them as LineUp rows on a Parse backend. The line-up lives in
 * lineUpByPosition, keyed by position tag strings. Field spots have labels tagged 100 higher (101
 * to 111) and photos tagged 200 higher (201 to 211), and bench spots use tags 41 to 50. Edits from
 * playerTapped and the bench dialog change only that map and queue server row ids in
 * removedLineUpIds. The Save path, saveLineUps then persistLineUps then fetchLineUps, writes the
 * map to the server and reloads it with fresh ids. Saving, publishing and unpublishing also write
 * fields on the LiveGame row and broadcast the updated match, and the pitch can be shared as an
 * image or posted to the live feed.
 */
package bradazo.live.scoring.app.manage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import app.adapters.FollowerPickerAdapter;

import app.model.LineupPlayer;
import app.model.Match;
import app.model.SquadMember;
import app.model.Team;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.R;

/**
 * Screen state is held in the fields below. The four collections (lineUpByPosition,
 * originalLineUps, removedLineUpIds, benchSelected) are created in onCreate and are later only
 * replaced or cleared, never set to null, so methods read them without null checks.
 */
public class FormationActivity extends BaseActivity {

    /**
     * Whole screen content; showShareDialog captures it as the image offered for sharing.
     */
    private LinearLayout contentLayout;
    /**
     * Container that onCreate empties and then fills with the layout chosen by formationTag.
     */
    private RelativeLayout fieldLayout;

    /**
     * Shows the spaced title from formatTitle; publishClicked reuses its text as the dialog title.
     */
    private TextView titleView;
    /**
     * Digit string such as "442"; it selects the pitch layout and is compared with the match's
     * formation to tell whether this formation is in use.
     */
    private String formationTag;
    /**
     * Stays null when formationTag matches no layout; fetchLineUps, setLineUps and clearLabels
     * then do nothing.
     */
    private View formationView;

    private Team currentTeam;
    private Match currentLiveGame;

    /**
     * Holds the bench labels, found by the tags 41 to 50.
     */
    private LinearLayout benchLayout;
    private TextView infoLabel;

    /**
     * Position tag to LineupPlayer; an entry with a null or empty objectId has no server row yet,
     * and btnBackClicked treats it as an unsaved change.
     */
    private Hashtable lineUpByPosition;
    /**
     * Snapshot of the map taken by the last fetchLineUps; persistLineUps deletes its bench rows
     * before the bench is written again.
     */
    private Hashtable originalLineUps;
    /**
     * LineUp row ids to delete on the next persistLineUps; they are cleared only after that delete
     * succeeds.
     */
    private ArrayList removedLineUpIds;

    /**
     * Tag of the spot opened in playerTapped, read later by that dialog's selection callback.
     */
    private String selectedTag;
    /**
     * players stays null until fetchPlayers succeeds; playerLabels is rebuilt in the same order as
     * players on every tap.
     */
    private ArrayList players, playerLabels;
    /**
     * Numeric form of selectedTag, used to find the field label at 100 plus this value.
     */
    private int selectedPosition;

    /**
     * Set by saveLineUps: true when the match already uses this formation, false when
     * saveFormation must run after the line-ups are stored.
     */
    private boolean formationSaved;

    private Button publishButton;
    /**
     * Mirror of the match's publish flag, computed in updatePublishButton; publishClicked uses it
     * to choose publish or unpublish.
     */
    private boolean published;

    /**
     * Share dialog, built on first use and shown again on later saves.
     */
    private MaterialDialog formationDialog;

    private ImageView shareImageView;
    /**
     * Drawing cache of contentLayout, written to the share file by btnYesClicked.
     */
    private Bitmap shareBitmap;

    // followers interchange
    private MaterialDialog substitutionDialog;
    /**
     * Player ids ticked for the bench. refreshLabels rebuilds it from the map, bench row clicks
     * change it, and the bench adapter is given this same list.
     */
    private ArrayList benchSelected;

    private ListView benchListView;
    /**
     * Rebuilt whenever line-ups reload or the bench dialog opens, each time over the current map.
     */
    private FollowerPickerAdapter benchAdapter;

    /**
     * Renumbers the bench so its players sit on consecutive tags from 41, keeping their old order.
     * For example, bench players on 41, 43 and 47 end up on 41, 42 and 43. Only the tag inside
     * each LineupPlayer changes. persistLineUps deletes and re-creates every bench row, so the new
     * tags reach the server on the next save.
     */
    private void compactBench() {
        ArrayList reserves = new ArrayList();
        for (int i = 41; i <= 50; i++) {
            String positionTag = i + "";
            LineupPlayer reserve = (LineupPlayer) lineUpByPosition.get(positionTag);
            if (reserve != null) {
                reserves.add(reserve);
                // All bench entries are taken out before any is put back, so a renumbered player
                // cannot overwrite one that has not moved yet.
                lineUpByPosition.remove(positionTag);
            }
        }

        // Insertion follows the list order, which is the ascending old-tag order from the first
        // loop.
        for (int i = 0; i < reserves.size(); i++) {
            LineupPlayer reserve = (LineupPlayer) reserves.get(i);
            String positionTag = (i+41) + "";
            reserve.setTagPosition(positionTag);
            lineUpByPosition.put(positionTag, reserve);
        }

        // Labels are cleared first because refreshLabels writes only tags that hold a player, so a
        // freed bench slot would otherwise keep its old name.
        clearLabels();
        refreshLabels();
    }

    /**
     * Blanks field labels 101 to 111 and bench labels 41 to 50 without touching the map. Tags
     * missing from the layout are skipped, so formations with fewer spots work. Does nothing when
     * no pitch layout was inflated.
     */
    private void clearLabels() {
        if (formationView != null) {
            for (int i = 1; i <= 11; i++) {
                String viewTag = (100 + i) + "";
                if (formationView.findViewWithTag(viewTag) != null) {
                    AutofitTextView label = (AutofitTextView) formationView.findViewWithTag(viewTag);
                    label.setText("");
                }
            }

            for (int i = 41; i <= 50; i++) {
                String viewTag = i + "";
                if (benchLayout.findViewWithTag(viewTag) != null) {
                    AutofitTextView label = (AutofitTextView) benchLayout.findViewWithTag(viewTag);
                    label.setText("");
                }
            }
        }
    }

    /**
     * Writes formationTag as the match's formation on its LiveGame row, which marks this formation
     * as the one in use. Only after the server accepts it are the publish button enabled, the
     * local match updated and GameInfoDidChanged broadcast with the whole match. With finish the
     * screen closes; otherwise the share dialog opens when the team allows sharing, else a Saved
     * alert. It closes the progress dialog on success and failure alike.
     */
    final void saveFormation(final boolean finish) {
        ParseObject game = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());
        game.put("formation", formationTag);
        game.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                dismissProgressDialog();
                if (e == null) {
                    publishButton.setEnabled(true);
                    publishButton.setAlpha(1.0f);
                    updatePublishButton();
                    // The local copy changes only after the server save, so a failed save leaves
                    // the screen treating the formation as not in use.
                    currentLiveGame.setFormation(formationTag);
                    Intent broadcastIntent = new Intent("GameInfoDidChanged");
                    broadcastIntent.putExtra("currentLiveGame", currentLiveGame);
                    LocalBroadcastManager.getInstance(FormationActivity.this).sendBroadcast(broadcastIntent);
                    if (finish) {
                        onBackPressed();
                    } else {
                        if (currentTeam.isSharingEnabled()) {
                            showShareDialog();
                        } else {
                            showSuccessAlert("Formation", "Saved");
                        }
                    }
                } else {
                    e.printStackTrace();
                    showErrorAlert("Oopps!", "There is a problem while saving formation.\nPlease try again later.");
                }
            }
        });
    }

    /**
     * Replaces the map with the LineUp rows passed in and redraws the labels; a row whose
     * conversion throws is skipped and the others are kept. Unlike fetchLineUps, it does not check
     * player_object and leaves originalLineUps as it was. Does nothing without a pitch layout.
     */
    final void setLineUps(List results) {
        if (formationView != null) {
            lineUpByPosition = new Hashtable();

            for (int i = 0; i < results.size(); i++) {
                try {
                    ParseObject object = (ParseObject) results.get(i);
                    LineupPlayer lineupPlayer = new LineupPlayer(object);
                    lineUpByPosition.put(lineupPlayer.getTagPosition(), lineupPlayer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A fresh adapter is built because the old one was given the Hashtable that was just
            // replaced.
            benchAdapter = new FollowerPickerAdapter(FormationActivity.this, players, lineUpByPosition, benchSelected);
            clearLabels();
            refreshLabels();
        }
    }

    /**
     * Sets publish_formation true on the match's LiveGame row. On success it updates the local
     * flag and the button and broadcasts the match. With finish the screen then closes; otherwise
     * the share dialog or a Published alert follows.
     */
    private void publishFormation(final boolean finish) {
        showProgress("Publishing...");
        ParseObject game = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());
        game.put("publish_formation", new Boolean(true));

        game.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                dismissProgressDialog();
                if (e == null) {
                    currentLiveGame.setPublishFormation(Boolean.TRUE);
                    updatePublishButton();
                    Intent broadcastIntent = new Intent("GameInfoDidChanged");
                    broadcastIntent.putExtra("currentLiveGame", currentLiveGame);
                    LocalBroadcastManager.getInstance(FormationActivity.this).sendBroadcast(broadcastIntent);
                    if (finish) {
                        onBackPressed();
                    } else {
                        if (currentTeam.isSharingEnabled()) {
                            showShareDialog();
                        } else {
                            showSuccessAlert("Publish Formation", "Published");
                        }
                    }
                } else {
                    e.printStackTrace();
                    showErrorAlert("Oopps!", "There is a problem while publishing the formation.\nPlease try again later.");
                }
            }
        });
    }

    /**
     * Save button path: loads the match's current LineUp rows, runs persistLineUps, and then runs
     * saveFormation if the match used another formation. Example: the match is on "433" with 11
     * stored rows and this screen is "442". formationSaved is false, so all 11 rows are deleted,
     * the map is saved as new rows, and "442" is written to the match. If the match already uses
     * "442", nothing is deleted here and only the queued changes are applied.
     */
    private void saveLineUps() {
        showProgress("Saving");
        ParseQuery<ParseObject> query = ParseQuery.getQuery("LineUp");
        query.include("player_object");
        ParseObject game = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());
        query.whereEqualTo("live_game_object", game);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> results, ParseException e) {
                if (e == null) {
                    formationSaved = true;
                    // A null formation counts as a different one, so the first save of any
                    // formation also writes it to the match.
                    if (currentLiveGame.getFormation() == null || !currentLiveGame.getFormation().equals(formationTag)) {
                        formationSaved = false;
                    }
                    // after the line-ups: the formation too when it changed, else the end of the save
                    final Runnable saved = new Runnable() {
                        @Override
                        public void run() {
                            // saveFormation closes the progress dialog itself and shows the share
                            // dialog or alert.
                            if (!formationSaved) {
                                saveFormation(false);
                            } else {
                                dismissProgressDialog();
                                showSuccessAlert("Formation", "Saved");
                            }
                        }
                    };
                    // Rows of the previous formation are deleted only when some exist; an empty
                    // result goes straight to persistLineUps.
                    if (results != null && results.size() > 0 && !formationSaved) {
                        ParseObject.deleteAllInBackground(results, new DeleteCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    persistLineUps(saved);
                                } else {
                                    e.printStackTrace();
                                    // A failed delete stops the save here; the progress dialog
                                    // closes and no alert is shown.
                                    dismissProgressDialog();
                                }
                            }
                        });
                    } else {
                        persistLineUps(saved);
                    }
                } else {
                    e.printStackTrace();
                    dismissProgressDialog();
                    showErrorAlert("Oopps!", "There is a problem while saving the formation.\nPlease try again later.");
                }
            }
        });
    }

    /** Deletes the removed and the old bench rows, then saves the new rows; runs saved only when both went through. */
    final void persistLineUps(final Runnable saved) {
        // createWithoutData builds row references from ids alone, so nothing is fetched before
        // deleting.
        ArrayList deleteList = new ArrayList();
        for (String lineUpId : (ArrayList<String>) removedLineUpIds) {
            ParseObject lineUp = ParseObject.createWithoutData("LineUp", lineUpId);
            deleteList.add(lineUp);
        }

        // Every bench row of the last loaded state is deleted because every bench entry is saved
        // again as a new row below. For example, a player moved from 43 to 42 by compactBench gets
        // a fresh row at 42.
        Iterator keys = originalLineUps.keySet().iterator();
        while (keys.hasNext()) {
            String positionTag = (String) keys.next();
            LineupPlayer lineupPlayer = (LineupPlayer) originalLineUps.get(positionTag);
            int position = Integer.parseInt(positionTag);
            if (position >= 41 && position <= 50) {
                ParseObject lineupObject = ParseObject.createWithoutData("LineUp", lineupPlayer.getObjectId());
                deleteList.add(lineupObject);
            }
        }

        ParseObject.deleteAllInBackground(deleteList, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                // On failure both queues stay filled, so a later save tries to delete the same
                // rows again.
                if (e != null) {
                    e.printStackTrace();
                    dismissProgressDialog();
                    showErrorAlert("Oopps!", "There is a problem while saving the formation.\nPlease try again later.");
                    return;
                }
                // those rows are gone: a later save must not delete them again
                removedLineUpIds.clear();
                originalLineUps.clear();

                ArrayList saveList = new ArrayList();
                Iterator keys = lineUpByPosition.keySet().iterator();
                while (keys.hasNext()) {
                    String positionTag = (String) keys.next();
                    LineupPlayer lineupPlayer = (LineupPlayer) lineUpByPosition.get(positionTag);
                    int position = Integer.parseInt(positionTag);
                    // New rows are made for entries with a null or empty objectId, which were
                    // assigned since the last load, and for every bench entry. Field entries that
                    // still carry an id already have a row and are not written.
                    if (lineupPlayer.getObjectId() == null || lineupPlayer.getObjectId().equals("") || (position >= 41 && position <= 50)) {
                        ParseObject lineupObject = new ParseObject("LineUp");
                        lineupObject.put("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
                        lineupObject.put("tag_position", lineupPlayer.getTagPosition());
                        lineupObject.put("player_object", ParseObject.createWithoutData("Player", lineupPlayer.getPlayerId()));
                        saveList.add(lineupObject);
                    }
                }

                ParseObject.saveAllInBackground(saveList, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            e.printStackTrace();
                            dismissProgressDialog();
                            showErrorAlert("Oopps!", "There is a problem while saving the formation.\nPlease try again later.");
                            return;
                        }

                        // Reloading from the network gives the new rows their ids and refreshes
                        // originalLineUps. saved runs as soon as the reload has started, not after
                        // it finishes.
                        fetchLineUps(ParseQuery.CachePolicy.NETWORK_ONLY);
                        saved.run();
                    }
                });
            }
        });
    }

    /**
     * Sets publish_formation false on the match's LiveGame row. On success it updates the local
     * flag and the button and broadcasts the match. Unlike publishing, it never closes the screen
     * or shows a success alert.
     */
    private void unpublishFormation() {
        showProgress("Unpublishing...");
        ParseObject game = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());
        game.put("publish_formation", new Boolean(false));
        game.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                dismissProgressDialog();
                if (e == null) {
                    currentLiveGame.setPublishFormation(Boolean.FALSE);
                    updatePublishButton();
                    Intent broadcastIntent = new Intent("GameInfoDidChanged");
                    broadcastIntent.putExtra("currentLiveGame", currentLiveGame);
                    LocalBroadcastManager.getInstance(FormationActivity.this).sendBroadcast(broadcastIntent);
                } else {
                    e.printStackTrace();
                    showErrorAlert("Oopps!", "There is a problem while unpublishing the formation.\nPlease try again later.");
                }
            }
        });
    }

    /**
     * Loads this match's LineUp rows with their players. The result goes to
     * ExistingLineUpsCallback together with this activity and the finish flag, which decides what
     * happens next.
     */
    private void applyFormation(final boolean finish) {
        showLoading();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("LineUp");
        query.include("player_object");
        ParseObject game = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());
        query.whereEqualTo("live_game_object", game);
        query.findInBackground(new ExistingLineUpsCallback(this, finish));
    }

    /**
     * Loads the team's players, sorted by name, into players. With CACHE_THEN_NETWORK the callback
     * can run twice, first with cached and then with network results, and each run replaces the
     * list. Until the first success players is null, which makes playerTapped and
     * substitutionClicked do nothing; an error leaves the list as it was.
     */
    private void fetchPlayers() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Player");
        query.orderByAscending("name");
        ParseObject team = ParseObject.createWithoutData("Team", currentTeam.getObjectId());
        query.whereEqualTo("team_object", team);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> results, ParseException e) {
                if (e == null) {
                    players = new ArrayList();
                    for (int i = 0; i < results.size(); i++) {
                        ParseObject object = results.get(i);
                        SquadMember player = new SquadMember(object);
                        players.add(player);
                    }
                }
            }
        });
    }

    /**
     * Spaces out the formation digits for display: "442" goes " 4", then " 4 - 4", then " 4 - 4 -
     * 2", with a leading space. "41212" gives " 4 - 1 - 2 - 1 - 2".
     */
    private String formatTitle() {
        String title = "";
        for (int i = 0; i < formationTag.length(); i++) {
            if (i != 0) title += " -";
            title += " " + formationTag.charAt(i);
        }
        return title;
    }

    /**
     * Drops leading words until the rest fits in 12 characters. For example, "Aaa Bbbbbbb
     * Ccccccccc" (21 characters) becomes "Bbbbbbb Ccccccccc" (17) and then "Ccccccccc" (9), which
     * is returned. If even the last word is longer than 12, it is returned whole because the loop
     * ends when start passes the last word. Null or blank input gives "".
     */
    private String shortenName(String source) {
        if (source != null && !source.trim().equals("")) {
            String name = "";
            String words[] = source.split(" ");
            boolean complete = false;
            int start = 0;
            while (!complete && start < words.length) {
                String part = "";
                for (int i = start; i < words.length; i++) {
                    // Runs of spaces give empty words here; they add only spaces, which the trim
                    // below removes.
                    part += (" " + words[i]);
                }
                name = part.trim();
                start++;
                if (name.length() <= 12) {
                    complete = true;
                }
            }
            return name;
        }
        return "";
    }

    /**
     * Reloads the match's LineUp rows with their players and rebuilds the map, skipping rows whose
     * player_object is missing. originalLineUps becomes a copy of the new map, so persistLineUps
     * later knows which bench rows exist on the server. Does nothing without a pitch layout; on
     * error the old map stays. With CACHE_THEN_NETWORK, as in onCreate, the callback can run
     * twice.
     */
    private void fetchLineUps(ParseQuery.CachePolicy cachePolicy) {
        if (formationView != null) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("LineUp");
            query.include("player_object");
            ParseObject game = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());
            query.whereEqualTo("live_game_object", game);
            query.setCachePolicy(cachePolicy);
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> results, ParseException e) {
                    if (e == null) {
                        lineUpByPosition = new Hashtable();
                        for (int i = 0; i < results.size(); i++) {
                            ParseObject object = results.get(i);
                            ParseObject lineup = object.getParseObject("player_object");
                            if (lineup != null) {
                                LineupPlayer lineupPlayer = new LineupPlayer(object);
                                lineUpByPosition.put(lineupPlayer.getTagPosition(), lineupPlayer);
                            }
                        }

                        // The copy holds the same LineupPlayer objects but has its own key set, so
                        // later removals from lineUpByPosition do not remove them here.
                        originalLineUps = new Hashtable(lineUpByPosition);

                        clearLabels();
                        refreshLabels();

                        // players may still be null when this runs during onCreate;
                        // substitutionClicked builds a new adapter when the dialog opens.
                        benchAdapter = new FollowerPickerAdapter(FormationActivity.this, players, lineUpByPosition, benchSelected);
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Writes the bitmap as a PNG to images/share.png under the app cache, the same path
     * btnYesClicked passes to FileProvider. The quality value has no effect for PNG. Failures are
     * only printed.
     */
    private void saveShareImage(Context context, Bitmap bitmap) {
        try {
            File cachePath = new File(context.getCacheDir(), "images");
            // mkdirs does nothing when the folder already exists.
            cachePath.mkdirs();
            FileOutputStream stream = new FileOutputStream(cachePath + "/share.png");

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the team has an image URL, loads that one image into every photo view tagged 201 to
     * 211, so each spot shows the team picture. Nothing happens when the URL is blank or no pitch
     * layout exists.
     */
    private void loadPlayerPhotos() {
        if (currentTeam.getImageUrl() != null && !currentTeam.getImageUrl().trim().equals("")) {
            if (formationView != null) {
                for (int i = 1; i <= 11; i++) {
                    String viewTag = (200 + i) + "";
                    if (formationView.findViewWithTag(viewTag) != null) {
                        ImageView photoImage = (ImageView) formationView.findViewWithTag(viewTag);
                        loadImage(currentTeam.getImageUrl(), photoImage, true);
                    }
                }
            }
        }
    }

    /**
     * Writes a name for each map entry and rebuilds benchSelected from the bench entries, so the
     * bench dialog opens with exactly the players on the bench ticked. Bench labels show "number.
     * name", for example number 7 gives a "7. " prefix, unless the number is null or "999". Field
     * labels show shortenName of the name. It never blanks labels, so callers run clearLabels
     * first.
     */
    private void refreshLabels() {
        benchSelected.clear();
        Iterator keys = lineUpByPosition.keySet().iterator();
        while (keys.hasNext()) {
            String positionTag = (String) keys.next();
            LineupPlayer lineupPlayer = (LineupPlayer) lineUpByPosition.get(positionTag);
            // The spot comes from the entry's own tag rather than the map key; a field tag 4 maps
            // to label "104".
            int position = Integer.valueOf(lineupPlayer.getTagPosition());
            String viewTag = (100 + position) + "";
            if (position >= 41 && position <= 50) {
                benchSelected.add(lineupPlayer.getPlayerId());
                String benchTag = position + "";
                AutofitTextView label = (AutofitTextView) benchLayout.findViewWithTag(benchTag);
                if (label != null) {
                    String name = lineupPlayer.getPlayerName();
                    if (lineupPlayer.getPlayerNumber() != null && !lineupPlayer.getPlayerNumber().equals("999")) {
                        name = lineupPlayer.getPlayerNumber() + ". " + name;
                    }
                    label.setText(name);
                }
            } else {
                AutofitTextView label = (AutofitTextView) formationView.findViewWithTag(viewTag);
                if (label != null) {
                    label.setText(shortenName(lineupPlayer.getPlayerName()));
                }
            }
        }
    }

    /**
     * Shows the share dialog, building it only the first time, and puts a snapshot of the whole
     * content layout in it. The same Bitmap is kept in shareBitmap for btnYesClicked to write out.
     */
    private void showShareDialog() {
        if (formationDialog == null) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            formationDialog = builder.customView(R.layout.share_formation_dialog, false).show();
            shareImageView = (ImageView) formationDialog.getCustomView().findViewById(R.id.shareImageView);
        } else {
            formationDialog.show();
        }
        contentLayout.setDrawingCacheEnabled(true);
        contentLayout.buildDrawingCache();
        shareBitmap = contentLayout.getDrawingCache();
        shareImageView.setImageBitmap(shareBitmap);
    }

    /**
     * Counts a null publish flag as published. Published shows "Unpublish Line Up" in greys;
     * otherwise the button shows "Publish Line Up" in yellow with white text.
     */
    private void updatePublishButton() {
        if (currentLiveGame.getPublishFormation() == null || (currentLiveGame.getPublishFormation() != null && currentLiveGame.getPublishFormation())) {
            published = true;
        } else {
            published = false;
        }

        if (published) {
            publishButton.setText("Unpublish Line Up");
            publishButton.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_238));
            publishButton.setTextColor(ContextCompat.getColor(this, R.color.grey_153));
        } else {
            publishButton.setText("Publish Line Up");
            publishButton.setBackgroundColor(ContextCompat.getColor(this, R.color.bradazo_yellow));
            publishButton.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        }
    }

    /**
     * Chooses what leaving the screen asks, and only map entries with no objectId count as
     * changes. Changed and in use: offer to save through persistLineUps, then leave. Changed while
     * another formation is in use: offer applyFormation(true). Unchanged, in use, with the publish
     * flag explicitly false: offer publishFormation(true). Any other case leaves at once, and
     * every "No" leaves without saving.
     */
    public void btnBackClicked(View view) {
        boolean changed = false;
        Iterator keys = lineUpByPosition.keySet().iterator();
        while (keys.hasNext()) {
            String positionTag = (String) keys.next();
            LineupPlayer lineupPlayer = (LineupPlayer) lineUpByPosition.get(positionTag);
            if (lineupPlayer.getObjectId() == null || lineupPlayer.getObjectId().equals("")) {
                changed = true;
                break;
            }
        }

        boolean inUse = false;
        if (currentLiveGame.getFormation() != null && currentLiveGame.getFormation().equals(formationTag)) {
            inUse = true;
        }

        if (changed) {
            if (inUse) {
                new MaterialDialog.Builder(this)
                        .title("Save Changes")
                        .content("You have made change(s), do you want to save the change(s)?")
                        .positiveText("Yes")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                showProgress("Saving...");
                                // persistLineUps starts 100 ms after the progress dialog is shown.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // saveFormation is not needed here because this branch
                                        // runs only when the formation is already in use.
                                        persistLineUps(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissProgressDialog();
                                                onBackPressed();
                                            }
                                        });
                                    }
                                }, 100);
                            }
                        })
                        .negativeText("No")
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                onBackPressed();
                            }
                        })
                        .build().show();
            } else {
                new MaterialDialog.Builder(this)
                        .title("Use Formation")
                        .content("You have made change(s), but you're not using this formation, do you want to use this formation and save changes?")
                        .positiveText("Yes")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                applyFormation(true);
                            }
                        })
                        .negativeText("No")
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                onBackPressed();
                            }
                        })
                        .build().show();
            }
        } else {
            // A null publish flag counts as published, as in updatePublishButton, so no publish
            // prompt appears.
            if (inUse && currentLiveGame.getPublishFormation() != null && !currentLiveGame.getPublishFormation()) {
                new MaterialDialog.Builder(this)
                        .title("Publish Formation")
                        .content("You haven't publish this formation yet.\nDo you want to publish it on the Live Feed?")
                        .positiveText("Yes")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                publishFormation(true);
                            }
                        })
                        .negativeText("No")
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                onBackPressed();
                            }
                        })
                        .build().show();
            } else {
                onBackPressed();
            }
        }
    }

    /**
     * Share dialog Yes: writes shareBitmap to the cache file, then offers it to other apps through
     * a chooser as an ACTION_SEND stream with a content URI. The authority string must match the
     * FileProvider declared for the app, and the provider must serve the cache images folder.
     */
    public void btnYesClicked(View view) {
        if (formationDialog != null) {
            formationDialog.dismiss();
        }
        saveShareImage(getApplicationContext(), shareBitmap);

        File imagePath = new File(getApplicationContext().getCacheDir(), "images");
        File newFile = new File(imagePath, "share.png");
        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "bradazo.live.scoring.app.fileprovider", newFile);

        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
            // FileProvider derives the MIME type from the .png extension.
            shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, "Share Image"));
        }
    }

    /**
     * Reads formationTag, currentTeam and currentLiveGame from the intent, inflates the matching
     * pitch layout and starts loading the players. Line-ups are loaded, and the publish button
     * enabled, only when the match already uses this formation. Otherwise the button stays
     * disabled at half alpha until saveFormation succeeds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_formation);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        contentLayout = (LinearLayout) findViewById(R.id.content);
        fieldLayout = (RelativeLayout) findViewById(R.id.fieldLayout);
        titleView = (TextView) findViewById(R.id.title);
        benchLayout = (LinearLayout) findViewById(R.id.benchLayout);
        infoLabel = (TextView) findViewById(R.id.infoLabel);
        publishButton = (Button) findViewById(R.id.btnPublish);

        // Created before any load or click can run, since the callbacks and handlers use them
        // directly.
        lineUpByPosition = new Hashtable();
        originalLineUps = new Hashtable();
        removedLineUpIds = new ArrayList();
        benchSelected = new ArrayList();

        Intent intent = getIntent();
        formationTag = intent.getStringExtra("formationTag");
        titleView.setText(formatTitle());

        // A tag not listed below inflates nothing and leaves formationView null.
        fieldLayout.removeAllViews();
        if (formationTag.equals("442")) {
            formationView = layoutInflater.inflate(R.layout.formation_442, fieldLayout, true);
        } else if (formationTag.equals("424")) {
            formationView = layoutInflater.inflate(R.layout.formation_424, fieldLayout, true);
        } else if (formationTag.equals("433")) {
            formationView = layoutInflater.inflate(R.layout.formation_433, fieldLayout, true);
        } else if (formationTag.equals("3223")) {
            formationView = layoutInflater.inflate(R.layout.formation_3223, fieldLayout, true);
        } else if (formationTag.equals("41212")) {
            formationView = layoutInflater.inflate(R.layout.formation_41212, fieldLayout, true);
        } else if (formationTag.equals("343")) {
            formationView = layoutInflater.inflate(R.layout.formation_343, fieldLayout, true);
        } else if (formationTag.equals("4231")) {
            formationView = layoutInflater.inflate(R.layout.formation_4231, fieldLayout, true);
        } else if (formationTag.equals("41221")) {
            formationView = layoutInflater.inflate(R.layout.formation_41221, fieldLayout, true);
        } else if (formationTag.equals("3313")) {
            formationView = layoutInflater.inflate(R.layout.formation_3313, fieldLayout, true);
        } else if (formationTag.equals("352")) {
            formationView = layoutInflater.inflate(R.layout.formation_352, fieldLayout, true);
        } else if (formationTag.equals("1321")) {
            formationView = layoutInflater.inflate(R.layout.formation_1321, fieldLayout, true);
        } else if (formationTag.equals("122")) {
            formationView = layoutInflater.inflate(R.layout.formation_122, fieldLayout, true);
        } else if (formationTag.equals("431")) {
            formationView = layoutInflater.inflate(R.layout.formation_431, fieldLayout, true);
        } else if (formationTag.equals("3131")) {
            formationView = layoutInflater.inflate(R.layout.formation_3131, fieldLayout, true);
        }

        // Both must be set before fetchLineUps, which queries by the match id, and before
        // loadPlayerPhotos, which reads the team image.
        currentTeam = (Team) intent.getSerializableExtra("currentTeam");
        currentLiveGame = (Match) intent.getSerializableExtra("currentLiveGame");

        publishButton.setEnabled(false);
        publishButton.setAlpha(0.5f);
        if (currentLiveGame.getFormation() != null && currentLiveGame.getFormation().equals(formationTag)) {
            fetchLineUps(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
            publishButton.setEnabled(true);
            publishButton.setAlpha(1.0f);
            updatePublishButton();
        }

        // Players load alongside the line-ups, in no fixed order relative to them.
        fetchPlayers();
        loadPlayerPhotos();
    }

    /**
     * Opens a single-choice player list for the tapped spot, whose view tag is its position tag.
     * Players already anywhere in the line-up are marked "(selected)", and the spot's current
     * player is preselected. Picking someone puts them on this spot and takes them off any other
     * spot, so each player holds one spot. The rows of both the replaced player and the moved
     * player are queued for deletion, and nothing is saved until persistLineUps runs.
     */
    public void playerTapped(View view) {
        if (players != null) {
            selectedTag = view.getTag().toString();
            selectedPosition = Integer.parseInt(selectedTag);
            LineupPlayer lineupPlayer = (LineupPlayer) lineUpByPosition.get(selectedTag);
            playerLabels = new ArrayList();
            // Stays -1 when the spot is empty or its player is not in players, so no item starts
            // selected.
            int previousChoice = -1;
            for (int i = 0; i < players.size(); i++) {
                boolean inLineUp = false;
                SquadMember player = (SquadMember) players.get(i);
                if (lineupPlayer != null && lineupPlayer.getPlayerId().equals(player.getObjectId())) {
                    previousChoice = i;
                }

                Iterator keys = lineUpByPosition.keySet().iterator();
                while (keys.hasNext()) {
                    String positionTag = (String) keys.next();
                    LineupPlayer sourcePlayer = (LineupPlayer) lineUpByPosition.get(positionTag);
                    if (sourcePlayer != null && sourcePlayer.getPlayerId().equals(player.getObjectId())) {
                        inLineUp = true;
                        break;
                    }
                }
                if (inLineUp) {
                    playerLabels.add(player.getName() + " (selected)");
                } else {
                    playerLabels.add(player.getName());
                }
            }

            new MaterialDialog.Builder(this)
                    .title("Choose Player")
                    .items(playerLabels)
                    .itemsCallbackSingleChoice(previousChoice, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog materialDialog, View view, int which, CharSequence text) {
                            // which indexes players directly because playerLabels was built in the
                            // same order.
                            if (which != -1) {
                                if (text != null && !text.toString().trim().equals("")) {
                                    SquadMember player = (SquadMember) players.get(which);
                                    boolean differentPlayer = true;
                                    LineupPlayer lineupPlayer = (LineupPlayer) lineUpByPosition.get(selectedTag);
                                    if (lineupPlayer != null && lineupPlayer.getPlayerId() != null && lineupPlayer.getPlayerId().equals(player.getObjectId())) {
                                        differentPlayer = false;
                                    }
                                    // The old row is queued only when a different player takes the
                                    // spot and that row exists on the server.
                                    if (lineupPlayer != null && lineupPlayer.getPlayerId() != null && !lineupPlayer.getPlayerId().equals(player.getObjectId()) && lineupPlayer.getObjectId() != null) {
                                        // keep track the removal of the old player
                                        removedLineUpIds.add(lineupPlayer.getObjectId());
                                    }

                                    if (lineUpByPosition != null) {
                                        Iterator keys = lineUpByPosition.keySet().iterator();
                                        while (keys.hasNext()) {
                                            String positionTag = (String) keys.next();
                                            LineupPlayer sourcePlayer = (LineupPlayer) lineUpByPosition.get(positionTag);
                                            // The tapped spot itself is skipped, so choosing its
                                            // current player again removes nothing.
                                            if (sourcePlayer.getPlayerId().equals(player.getObjectId()) && !positionTag.equals(selectedTag)) {
                                                int position = Integer.parseInt(positionTag);
                                                if (position >= 41 && position <= 50) {
                                                    String benchTag = position + "";
                                                    if (benchLayout.findViewWithTag(benchTag) != null) {
                                                        AutofitTextView label = (AutofitTextView) benchLayout.findViewWithTag(benchTag);
                                                        label.setText("");
                                                    }
                                                    // Moving a bench player onto the field also unticks
                                                    // them and closes the gap they leave on the bench.
                                                    lineUpByPosition.remove(positionTag);
                                                    benchSelected.remove(player.getObjectId());
                                                    benchAdapter.notifyDataSetChanged();
                                                    compactBench();
                                                } else {
                                                    String viewTag = (100 + position) + "";
                                                    if (formationView.findViewWithTag(viewTag) != null) {
                                                        AutofitTextView label = (AutofitTextView) formationView.findViewWithTag(viewTag);
                                                        label.setText("");
                                                    }
                                                    lineUpByPosition.remove(positionTag);
                                                }

                                                // keep track the removal of the old player
                                                if (sourcePlayer.getObjectId() != null && !sourcePlayer.getObjectId().trim().equals("")) {
                                                    removedLineUpIds.add(sourcePlayer.getObjectId());
                                                }
                                                // The loop must stop here: the map has just changed,
                                                // and the Hashtable key iterator would throw on its
                                                // next use.
                                                break;
                                            }
                                        }
                                    }

                                    // When the same player is chosen again, the existing entry
                                    // keeps its objectId, so persistLineUps does not write it
                                    // again.
                                    if (differentPlayer) {
                                        LineupPlayer newLineUp = new LineupPlayer();
                                        newLineUp.setTagPosition(selectedTag);
                                        newLineUp.setPlayerId(player.getObjectId());
                                        newLineUp.setPlayerName(player.getName());
                                        newLineUp.setPlayerNumber(player.getPlayerNumber());
                                        lineUpByPosition.put(selectedTag, newLineUp);
                                    }

                                    // The field label sits at 100 plus the spot tag; spot 9 maps
                                    // to "109".
                                    int position = 100 + selectedPosition;
                                    String viewTag = position + "";
                                    AutofitTextView label = (AutofitTextView) formationView.findViewWithTag(viewTag);
                                    label.setText(shortenName(player.getName()));
                                }
                            }
                            return true;
                        }
                    })
                    .positiveText("Choose")
                    .negativeText("Cancel")
                    .show();
        }
    }

    /**
     * After confirmation, snapshots only the pitch view as a JPEG and uploads it as a Parse file.
     * It then creates a LiveFeed row of type "picture" that points at the match and that file. The
     * feed row is created only after the upload succeeds, and a failure at either step shows the
     * same error. A null snapshot just closes the progress dialog.
     */
    public void postClicked(View view) {
        new MaterialDialog.Builder(this)
                .title("Post Formation")
                .content("Do you want to post the starting line up to Live Feed?")
                .positiveText("Yes")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        showLoading();
                        formationView.setDrawingCacheEnabled(true);
                        formationView.buildDrawingCache();
                        Bitmap bm = formationView.getDrawingCache();
                        if (bm != null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            byte[] data = stream.toByteArray();
                            final ParseFile imageFile = new ParseFile("image.jpg", data);
                            imageFile.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        ParseObject object = ParseObject.create("LiveFeed");
                                        object.put("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
                                        object.put("feed_file", imageFile);
                                        object.put("feed_type", "picture");
                                        object.put("updated_date", new Date());
                                        object.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                dismissProgressDialog();
                                                if (e == null) {
                                                    showSuccessAlert("Post Formation", "Posted");
                                                } else {
                                                    e.printStackTrace();
                                                    showErrorAlert("Opps!", "Failed to post formation.\nPlease try again later.");
                                                }
                                            }
                                        });
                                    } else {
                                        e.printStackTrace();
                                        dismissProgressDialog();
                                        showErrorAlert("Opps!", "Failed to post formation.\nPlease try again later.");
                                    }
                                }
                            });
                        } else {
                            dismissProgressDialog();
                        }
                    }
                })
                .negativeText("No")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build().show();
    }

    /**
     * Asks to publish or unpublish depending on published, then calls the matching method without
     * finishing the screen.
     */
    public void publishClicked(View view) {
        String message = "";
        if (!published) {
            message = "Do you want to PUBLISH this formation to the Live Feed page?";
        } else {
            message = "Do you want to UNPUBLISH this formation to the Live Feed page?";
        }
        new MaterialDialog.Builder(this)
                .title(titleView.getText().toString())
                .content(message)
                .positiveText("Yes")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        if (!published) {
                            publishFormation(false);
                        } else {
                            unpublishFormation();
                        }
                    }
                })
                .negativeText("No")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build().show();
    }

    /**
     * Confirms, then starts the full save path in saveLineUps.
     */
    public void saveClicked(View view) {
        new MaterialDialog.Builder(this)
                .title("Save Formation")
                .content("Do you want to save the starting line up?")
                .positiveText("Yes")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        saveLineUps();
                    }
                })
                .negativeText("No")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build().show();
    }

    /**
     * Opens the bench dialog once the match, the team and the players are loaded. The dialog is
     * built once and reused, but each opening binds a new adapter over players, lineUpByPosition
     * and benchSelected and attaches the listeners again, so it reflects the current map.
     */
    public void substitutionClicked(View view) {
        if (currentLiveGame != null && currentTeam != null && players != null) {
            if (substitutionDialog == null) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.customView(R.layout.followers_interchange_dialog, false);
                substitutionDialog = builder.show();
            } else {
                substitutionDialog.show();
            }

            View dialogView = substitutionDialog.getCustomView();
            benchListView = (ListView) dialogView.findViewById(R.id.listView);
            benchAdapter = new FollowerPickerAdapter(FormationActivity.this, players, lineUpByPosition, benchSelected);
            benchListView.setAdapter(benchAdapter);
            benchListView.setOnItemClickListener(benchItemListener);

            TextView titleLabel = (TextView) dialogView.findViewById(R.id.title);
            titleLabel.setText("Bench Players");

            Button cancelButton = (Button) dialogView.findViewById(R.id.btnCancel);
            cancelButton.setOnClickListener(cancelListener);

            Button okButton = (Button) dialogView.findViewById(R.id.btnOK);
            okButton.setOnClickListener(okListener);
        }
    }

    /**
     * Applies the ticked bench choice to the map. Unticked bench players leave, ticked players not
     * yet on the bench are added at the first free bench tag, and the bench is then renumbered.
     * Their server rows change only on the next persistLineUps.
     */
    private View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (lineUpByPosition == null) {
                lineUpByPosition = new Hashtable();
            }

            ArrayList benchSelectedCopy = new ArrayList(benchSelected);

            // handle the removal of bench player that is no longer in the chosen list
            for (int i = 41; i <= 50; i++) {
                String positionTag = i + "";
                LineupPlayer lineupPlayer = (LineupPlayer) lineUpByPosition.get(positionTag);
                if (lineupPlayer != null && !benchSelectedCopy.contains(lineupPlayer.getPlayerId())) {
                    // Only rows that exist on the server are queued; unsaved entries are simply
                    // dropped.
                    if (lineupPlayer.getObjectId() != null) {
                        removedLineUpIds.add(lineupPlayer.getObjectId());
                    }
                    lineUpByPosition.remove(positionTag);
                }
            }

            // move chosen players to the bench unless they already hold a bench position; a chosen field player leaves the field
            for (int i = 0; i < benchSelectedCopy.size(); i++) {
                boolean toBeReplaced = true;
                String selectedPlayerId = (String) benchSelectedCopy.get(i);
                Iterator keys = lineUpByPosition.keySet().iterator();
                while (keys.hasNext()) {
                    String positionTag = (String) keys.next();
                    LineupPlayer lineupPlayer = (LineupPlayer) lineUpByPosition.get(positionTag);
                    if (lineupPlayer.getPlayerId().equals(selectedPlayerId)) {
                        int position = Integer.valueOf(positionTag);
                        // Already on the bench: the player keeps their tag and row.
                        if (position >= 41 && position <= 50) {
                            toBeReplaced = false;
                            break;
                        }
                        // A field player ticked for the bench gives up their field spot, which
                        // stays empty, and that row is queued for deletion.
                        if (lineupPlayer.getObjectId() != null) {
                            removedLineUpIds.add(lineupPlayer.getObjectId());
                        }
                        lineUpByPosition.remove(positionTag);
                        break;
                    }
                }

                if (toBeReplaced) {
                    SquadMember reserve = null;
                    for (int j = 0; j < players.size(); j++) {
                        SquadMember tempPlayer = (SquadMember) players.get(j);
                        if (selectedPlayerId.equals(tempPlayer.getObjectId())) {
                            reserve = tempPlayer;
                            break;
                        }
                    }

                    // First free bench tag from 41; with 41 and 42 taken, the player goes to 43.
                    // benchItemListener allows at most 10 ticks, so this stays within 41 to 50.
                    int newPosition = 41;
                    while (lineUpByPosition.containsKey(newPosition + "")) newPosition++;
                    String positionTag = newPosition + "";
                    // An id with no match in players adds nothing.
                    if (reserve != null) {
                        LineupPlayer newDesignatedReserve = new LineupPlayer();
                        newDesignatedReserve.setTagPosition(positionTag);
                        newDesignatedReserve.setPlayerId(reserve.getObjectId());
                        newDesignatedReserve.setPlayerName(reserve.getName());
                        newDesignatedReserve.setPlayerNumber(reserve.getPlayerNumber());
                        lineUpByPosition.put(positionTag, newDesignatedReserve);
                    }
                }
            }

            // Closes gaps left by removed bench players, redraws all labels and rebuilds
            // benchSelected from the map.
            compactBench();

            if (substitutionDialog.isShowing()) {
                substitutionDialog.dismiss();
            }
        }
    };

    /**
     * Discards ticks made in the dialog: refreshLabels rebuilds benchSelected from the bench
     * entries in the map, which the dialog never changed.
     */
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            clearLabels();
            refreshLabels();
            if (substitutionDialog.isShowing()) {
                substitutionDialog.dismiss();
            }
        }
    };

    /**
     * Toggles the tapped player's id in benchSelected, using the row's check icon as the current
     * state. Adding stops at 10, the number of bench tags from 41 to 50. position indexes players,
     * the list the adapter was built over. Nothing reaches the map until OK is pressed.
     */
    private AdapterView.OnItemClickListener benchItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
            SquadMember player = (SquadMember) players.get(position);
            ImageView icon = (ImageView) view.findViewById(R.id.checkIcon);
            if (icon.getVisibility() == View.VISIBLE) {
                benchSelected.remove(player.getObjectId());
            } else if (benchSelected.size() < 10) {
                benchSelected.add(player.getObjectId());
            }

            benchAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Only when the match uses a different or no formation, asks to switch to this one and calls
     * applyFormation without finishing; when this formation is already in use the click does
     * nothing.
     */
    public void useClicked(View view) {
        if (currentLiveGame.getFormation() == null || !currentLiveGame.getFormation().equals(formationTag)) {
            new MaterialDialog.Builder(this)
                    .title(formatTitle())
                    .content("Do you want to use this formation?")
                    .positiveText("Yes")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            applyFormation(false);
                        }
                    })
                    .negativeText("No")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .build().show();
        }
    }

    /**
     * Closes the share dialog without writing or sending the image.
     */
    public void btnNoClicked(View view) {
        if (formationDialog != null) {
            formationDialog.dismiss();
        }
    }
}
