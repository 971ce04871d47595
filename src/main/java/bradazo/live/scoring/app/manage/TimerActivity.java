/*
 * Runs the live match screen for the scorer. It takes a Team and a Match from the launching
 * intent, shows both sides with their scores and clock, and turns taps into LiveGame updates,
 * LiveFeed rows and push requests on the Parse backend. The stored home_team_score always belongs
 * to the user's team and away_team_score to the opponent, and every display swaps them when
 * getPlayAsHome() is false. Action handlers set pendingEventType, pendingMessage, selectedPlayer
 * and isOpposition, then open the comment dialog, whose submit path reads them in postFeed. Save
 * callbacks update the shared currentLiveGame in place, and local broadcasts replace it.
 */
package bradazo.live.scoring.app.manage;

import android.Manifest;
import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.theartofdev.edmodo.cropper.CropImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.joda.time.DateTime;
import org.joda.time.Days;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.grantland.widget.AutofitTextView;

import app.adapters.FeedAdapter;
import app.adapters.TimerAdapter;
import app.adapters.TimerTutorialPagerAdapter;

import app.model.FeedItem;
import app.model.Match;
import app.model.SquadMember;
import app.model.Team;

import app.util2.CircleTransform;
import app.util2.GameResults;
import app.util2.ImagePicker;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.following.FollowingActivity;
import bradazo.live.scoring.app.following.GroupChatActivity;
import bradazo.live.scoring.app.following.ViewLiveFeedActivity;

/**
 * Helpers such as showProgress, showErrorAlert, loadImage, getInitials, isNotBlank,
 * getMatchClockText, getUserId2 and filterBadWords are inherited, not defined in this class.
 */
public class TimerActivity extends BaseActivity {

	/**
	 * The crop view and the main view are shown one at a time; btnCropClicked and btnCancelClicked
	 * both hide the crop layout and bring the main layout back.
	 */
	private CropImageView cropImage;
	private LinearLayout cropLayout;
	private LinearLayout mainLayout;
	/**
	 * Tutorial overlay, made visible by the second player-load callback and faded out by
	 * hideTutorial; tutorialVisible tracks whether it is up.
	 */
	private LinearLayout tutorialLayout;
	private ViewPager tutorialPager;
	private TimerTutorialPagerAdapter tutorialAdapter;
	
	private ListView playerList;

	/**
	 * Copied into each LiveFeed row's is_opposition by postFeed; true when the event belongs to
	 * the opponent, whichever side of the screen it was tapped on.
	 */
	private boolean isOpposition;
	/**
	 * Number of Chat rows for this match as last returned by loadChatCount, at most 1000 because
	 * of the query limit; refreshBadge subtracts the read count from it.
	 */
	private int chatCount;
	/**
	 * Counts calls of the player query callback since loadPlayers reset it to zero; the second
	 * call triggers the card load and the tutorial.
	 */
	int pendingLoads;
	/**
	 * Computed by updateExtraTimeFlags from the period, the extra-time setting and the score, not
	 * read from the stored is_game_over; endGame writes it, and updateStartStopButton and
	 * postHighlight branch on it.
	 */
	private boolean isGameOver = false;
	/**
	 * Set by updateExtraTimeFlags when the second half is reached level in a match that has extra
	 * time enabled.
	 */
	private boolean isPenaltyShootout = false;

	private ImageView homeImage;
	private ImageView awayImage;
	
	private AutofitTextView homeName;
	private AutofitTextView homeNameSecondary;
	private AutofitTextView homeInitial;
	private AutofitTextView awayName;
	private AutofitTextView awayNameSecondary;
	private AutofitTextView awayInitial;
	
	private TextView homeScore;
	private TextView awayScore;

	private TextView gameIndicator;
	private TextView gameTime;
	private Button startStopButton;
	private Button summaryButton;
	private LinearLayout lineUpLayout;
	private LinearLayout motmLayout;
	private Button subButton;
	private RelativeLayout badgeLayout;
	private AutofitTextView badgeCountText;

	private RoundedImageView teamImage;
	private AutofitTextView titleView;
	
	/**
	 * Timer for the 30-second clock refresh. startGame starts it, and so does refreshGameStatus
	 * when the match is already running. endGame and onDestroy cancel it.
	 */
	private Timer refreshTimer;

	/**
	 * Phrases offered by the two team statement pickers; each is appended to a team name.
	 */
	private String[] questionOptions;

	private Team currentTeam;
	/**
	 * The match being scored. The two match broadcast receivers and startGame's fetch replace it
	 * wholesale, and save callbacks change it in place, so a read after an asynchronous call may
	 * see a newer instance.
	 */
	private Match currentLiveGame;
	private TimerAdapter playerAdapter;
	private FeedAdapter feedAdapter;
	/**
	 * Squad in name order, filled by loadPlayers; its indexes line up with playerNames and with
	 * the TimerAdapter rows, which is how the pickers and the row listener map a position back to
	 * a SquadMember.
	 */
	private ArrayList<SquadMember> players;

	/**
	 * Circular team badge for the share cards, loaded once by refreshTeams; the bundled logo is
	 * decoded instead when the download fails.
	 */
	private Bitmap teamLogo;
	
	private EditText commentInput;
	private MaterialDialog commentDialog;

	/**
	 * State for the post being composed: the action handlers set it before showCommentDialog, and
	 * commentSubmitListener and postFeed read it on submit. A null selectedPlayer marks a
	 * team-level event with no player pointer.
	 */
	private String pendingMessage;
	private String pendingEventType;
	private SquadMember selectedPlayer;

	/**
	 * Display names parallel to players, used as items in the substitution and player-of-the-match
	 * pickers.
	 */
	private String[] playerNames;
	private SquadMember selectedPlayerOn;
	private SquadMember selectedPlayerOff;
	private MaterialDialog substitutionDialog;
	private MaterialDialog playerOnDialog;
	private MaterialDialog playerOffDialog;

	private SimpleDateFormat shortDateFormat;

	/**
	 * Player object ids already booked or sent off in this match; only the keys matter. Both
	 * tables stay null until loadYellowAndRedCards succeeds, and the row handler refuses events
	 * until then. postFeed adds to them after each successful card post.
	 */
	private Hashtable<String, Boolean> yellowCardedPlayers;
	private Hashtable<String, Boolean> sentOffPlayers;	
	private Button playerInButton;
	private Button playerOutButton;
	/**
	 * Clock text captured by postFeed when it builds a feed row, reused on the goal share cards.
	 */
	private String minuteText;
	private TextView headerGameIndicator;
	private AutofitTextView headerGameTime;
	private ImageView headerHomeImage;
	private AutofitTextView headerHomeName;
	private AutofitTextView headerHomeInitial;
	private TextView headerHomeScore;
	private ImageView headerAwayImage;
	private AutofitTextView headerAwayInitial;
	private AutofitTextView headerAwayName;
	private TextView headerAwayScore;
	private TextView headerLeague;
	private TextView headerKickOffDate;
	private AutofitTextView headerFollowers;
	/**
	 * Header inflated into summaryList; it holds the header* views and is the first slice of the
	 * captured summary image.
	 */
	private View feedHeaderView;
	
	private LinearLayout goalShareLayout;
	private AutofitTextView goalShareHomeName;
	private AutofitTextView goalShareScore;
	private AutofitTextView goalShareAwayName;
	private ImageView goalShareTeamImage;
	private TextView goalSharePlayerName;
	
	private LinearLayout matchShareLayout;
	private AutofitTextView matchShareTitle;
	private AutofitTextView matchShareHomeName;
	private AutofitTextView matchShareScore;
	private AutofitTextView matchShareAwayTeamName;
	private ImageView matchShareTeamImage;
	
	private ListView summaryList;
	/**
	 * Footer added to summaryList and drawn as the last slice of the summary image.
	 */
	private View footerView;
	private SquadMember motmPlayer;
	private LinearLayout motmShareLayout;
	private AutofitTextView motmPlayerName;
	
	/**
	 * Image shown in the share dialog and written out by btnYesClicked; each prepareShareImage or
	 * btnSummaryClicked call replaces it.
	 */
	private Bitmap shareBitmap;
	private ImageView shareImage;
	private MaterialDialog shareDialog;
	private SimpleDateFormat dateFormat;
	/**
	 * Next period number worked out by startGame before saving, kept in a field so the save
	 * callback can apply it to the local match.
	 */
	private Number currentPeriod;
	private MaterialDialog penaltyDialog;
	private AutofitTextView penaltyHomeName;
	private EditText penaltyHomeScore;
	private AutofitTextView penaltyAwayName;
	private EditText penaltyAwayScore;
	private MaterialDialog updateScoreDialog;
	private AutofitTextView updateHomeName;
	private EditText updateHomeScore;
	private AutofitTextView updateAwayName;
	private EditText updateAwayScoreInput;

	private MaterialDialog confirmDialog;

	/**
	 * Takes the match sent with a LiveGameHadEdited broadcast, which this activity also sends
	 * itself after starting or ending a period, and redraws teams, scores and status from it.
	 */
	private BroadcastReceiver liveGameEditedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			currentLiveGame = (Match) intent.getSerializableExtra("currentLiveGame");
			refreshTeams();
		}
	};
	
	/**
	 * Recomputes the unread badge when a ChatHadRead broadcast arrives; the read count is read
	 * from preferences at that moment.
	 */
	private BroadcastReceiver chatReadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshBadge();
		}
	};
	
	/**
	 * Adopts the match from a GameInfoDidChanged broadcast without redrawing; the senders in this
	 * class refresh the scores before they broadcast.
	 */
	private BroadcastReceiver gameInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			currentLiveGame = (Match) intent.getSerializableExtra("currentLiveGame");
		}
	};

	/**
	 * Handles the G, ? and B actions on a squad row. Each opens the comment dialog or a card
	 * picker, but only once the match has started and the card tables have loaded. Any action
	 * first dismisses the tutorial overlay.
	 */
	private TimerAdapter.TimerActionListener playerSelectListener = new TimerAdapter.TimerActionListener() {		
		@Override
		public void onItemAction(int position, final SquadMember player, String actionText) {

			if (tutorialVisible) {
				hideTutorial();
			}

			// has_started is false between periods too, because endGame clears it, so row events
			// are refused at half time with the not-started message.
			if (currentLiveGame.getHasStarted()
			&& yellowCardedPlayers != null && sentOffPlayers != null) {
				
				// The player is looked up by row position in the activity's own list, so players
				// must still match the adapter's rows.
				selectedPlayer = players.get(position);
				// A player in sentOffPlayers took a red card or a second yellow earlier in this
				// match and gets no further events.
				if (sentOffPlayers.containsKey(selectedPlayer.getObjectId())) {
					showErrorAlert("Player is out", "The Player had already got a Red Card/two Yellow Cards (Out of the Game)");
				}
				else {
					
					pendingEventType = actionText;
					isOpposition = false;
					// Reset so a message from an earlier event never reaches the dialog; an action
					// other than the three known ones opens the dialog empty.
					pendingMessage = "";
					
					if (actionText.equals("G")) {
						pendingMessage = "GOAL! " + selectedPlayer.getName() + " scores!";
					}
					else if (actionText.equals("?")) {
						// A statement about the player: the name and a trailing space, for the
						// scorer to finish typing. pendingEventType stays ?, so postFeed files it
						// as info.
						pendingMessage = selectedPlayer.getName() + " ";
					}
					else if (actionText.equals("B")) {
						
						// A player already on a yellow is offered Yellow/Red Card instead of
						// Yellow Card, so a second booking is recorded as a sending-off.
						String[] items = { "Yellow Card", "Red Card" };
						if (yellowCardedPlayers.containsKey(selectedPlayer.getObjectId()))
							items = new String[] { "Yellow/Red Card", "Red Card" };

						new MaterialDialog.Builder(TimerActivity.this)
								.title(selectedPlayer.getName() + " got a")
								.items(items)
								.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
									@Override
									public boolean onSelection(MaterialDialog dialog, View itemView,
																  int which, CharSequence itemString) {

										if (itemString != null && !itemString.toString().trim().equals("")) {
											
											pendingMessage =
													selectedPlayer.getName() + " got a " + itemString;
											
											// The label picks the event type; anything other than
											// the two plain labels, here Yellow/Red Card, becomes
											// a second yellow with its own message.
											if (itemString.toString().equalsIgnoreCase("Yellow Card"))
												pendingEventType = "yellow card";
											else if (itemString.toString().equalsIgnoreCase("Red Card"))
												pendingEventType = "red card";
											else {
												pendingMessage =
														selectedPlayer.getName() + " got a second Yellow Card";
												pendingEventType = "second yellow card";
											}
											
											showCommentDialog(pendingMessage);
										}
										
										return true; // selection accepted
									}
								})
								.positiveText("Choose")
								.negativeText("Cancel")
								.show();
						
						// The card path opens the comment dialog from the picker callback, so the
						// shared call below must not run.
						return;
					}
					
					showCommentDialog(pendingMessage);
				}
			}
			else if (currentLiveGame.getIsGameOver() != null
			&& currentLiveGame.getIsGameOver()) {
				showErrorAlert("The Game has ended", "Please start a new game");
			}
			else if (yellowCardedPlayers != null && sentOffPlayers != null) {
				showErrorAlert("The Game hasn't started yet", "Please start the game first");
			}
			else {
				// Reached whenever the card tables are still null, whether or not the match has
				// started.
				showWarningAlert("Please wait a moment", "The app is still downloading the neccessary informations");
			}
		}
	};

	/**
	 * Paints the top bar's status colour and clock text, and enables the substitution button only
	 * while the match is live or between periods. It reads three states: not started (all three
	 * flags false), live or between periods (started or ended but not over), and over.
	 */
	private void refreshGameStatus() {

		boolean not_started = false;
		boolean has_started = currentLiveGame.getHasStarted();
		boolean has_ended = currentLiveGame.getHasEnded();
		boolean is_game_over = currentLiveGame.getIsGameOver();
		
		if (!has_started && !has_ended && !is_game_over)
			not_started = true;

		// Disabled by default; only the live branch turns it back on.
		subButton.setEnabled(false);
		subButton.setAlpha(0.5f);

		if (not_started) {

			gameIndicator.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.yellowBreak));

			// Whole calendar days from today to kickoff. A kickoff tomorrow gives 1 and shows
			// Tomorrow, and one four days ahead shows 4 days. A kickoff date already past gives a
			// negative count and shows the date as dd MMM.
			DateTime toDate = new DateTime(System.currentTimeMillis());
			DateTime fromDate = new DateTime(currentLiveGame.getKickoffTime());

			int days = Days.daysBetween(toDate.toLocalDate(), fromDate.toLocalDate()).getDays();
			
			if (days < 0)
				gameTime.setText(dateFormat.format(currentLiveGame.getKickoffTime()));
			else if (days == 0)
				gameTime.setText("Today");
			else if (days == 1)
				gameTime.setText("Tomorrow");
			else
				gameTime.setText(days + " days");
		}
		else if (!not_started && !is_game_over) {
			
			gameIndicator.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.greenLive));
			
			// Covers reopening the screen during a running period: the clock timer is started here
			// only if none has been created yet.
			if (has_started && refreshTimer == null)
				startMinuteTimer();

			subButton.setEnabled(true);
			subButton.setAlpha(1.0f);
			
			// Between periods the clock is replaced by a label: ended period 1 shows HT, 2 shows
			// FT and 3 shows ET. An ended period 4 that is not over keeps whatever text was there.
			if (!has_ended)
				gameTime.setText(getMatchClockText(currentLiveGame));
			else  {
				if (currentLiveGame.getCurrentPeriod().intValue() == 1)
					gameTime.setText("HT");
				else if (currentLiveGame.getCurrentPeriod().intValue() == 2)
					gameTime.setText("FT");
				else if (currentLiveGame.getCurrentPeriod().intValue() == 3)
					gameTime.setText("ET");
			}
		}
		
		// An over match skips both branches above and gets FT on red, and the lineup and summary
		// buttons give way to the player-of-the-match button.
		if (is_game_over) {

			gameIndicator.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.redOver));
			gameTime.setText("FT");

			motmLayout.setVisibility(View.VISIBLE);
			lineUpLayout.setVisibility(View.GONE);
			summaryButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills both team slots of the top bar. The user's team sits away when getPlayAsHome() is
	 * false and home otherwise. Only the user's team can have a remote image, so the opponent
	 * always gets the white circle with initials. The method then loads the share-card logo once
	 * and ends with refreshScores and refreshGameStatus.
	 */
	private void refreshTeams() {
		
		if (!currentLiveGame.getPlayAsHome()) {

			homeName.setText(currentLiveGame.getTeamName());
			homeNameSecondary.setText(currentLiveGame.getTeamName());
			awayName.setText(currentTeam.getTeamName());
			awayNameSecondary.setText(currentTeam.getTeamName());
			
			if (isNotBlank(currentTeam.getImageUrl())) {
				loadImage(currentTeam.getImageUrl(), awayImage, true);
				// Initials are cleared when the image is used, so they do not draw over it.
				awayInitial.setText("");
			}
			else {
				awayImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_circle));
				awayInitial.setText(getInitials(currentTeam.getTeamName()));
			}
			
			homeImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_circle));
			homeInitial.setText(getInitials(currentLiveGame.getTeamName()));
		}
		else {

			homeName.setText(currentTeam.getTeamName());
			homeNameSecondary.setText(currentTeam.getTeamName());
			awayName.setText(currentLiveGame.getTeamName());
			awayNameSecondary.setText(currentLiveGame.getTeamName());
			
			if (isNotBlank(currentTeam.getImageUrl())) {
				loadImage(currentTeam.getImageUrl(), homeImage, true);
				homeInitial.setText("");
			}
			else {
				homeImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_circle));
				homeInitial.setText(getInitials(currentTeam.getTeamName()));
			}

			awayImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_circle));
			awayInitial.setText(getInitials(currentLiveGame.getTeamName()));
		}

		// The logo is loaded only once per activity; later calls, such as from the edit broadcast,
		// reuse it.
		if (teamLogo == null) {
			
			if (isNotBlank(currentTeam.getImageUrl())) {
				
				Picasso
						.get()
						.load(currentTeam.getImageUrl())
						.transform(new CircleTransform())
						.into(new Target() {
							@Override
							public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
								// The circular bitmap goes to both the goal and the match share
								// cards.
								teamLogo = bitmap;
								goalShareTeamImage.setImageBitmap(teamLogo);
								matchShareTeamImage.setImageBitmap(teamLogo);
							}

							@Override
							public void onBitmapFailed(Exception e, Drawable errorDrawable) {
								// On failure the bundled logo is decoded, so
								// refreshGoalShareWithPlayer still has a bitmap to use.
								teamLogo = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
								goalShareTeamImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.logo));
								matchShareTeamImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.logo));
							}

							@Override
							public void onPrepareLoad(Drawable placeHolderDrawable) {
								// do nothing
							}
						});
			}
			else {
				goalShareTeamImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.logo));
				matchShareTeamImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.logo));
			}
		}
		
		refreshScores();
		refreshGameStatus();
	}
	
	/**
	 * Decides whether ending the current period ends the match. Period 2 without extra time ends
	 * it, and so does any period from 4 on. Period 2 with extra time ends it only when the stored
	 * scores differ; otherwise isPenaltyShootout is set. For example, period 2 with extra time on
	 * and 1-1 gives isGameOver false, so the button moves on to extra time. Periods 0, 1 and 3
	 * clear both flags.
	 */
	private void updateExtraTimeFlags() {
		
		isGameOver = false;
		isPenaltyShootout = false;
		
		if (currentLiveGame.getCurrentPeriod().intValue() == 2) {
			
			if (currentLiveGame.getHasExtraTime() != null
					&& currentLiveGame.getHasExtraTime()) {
				
				if (currentLiveGame.getHomeScore().intValue() != currentLiveGame.getAwayScore().intValue())
					isGameOver = true;
				else
					isPenaltyShootout = true;
			}
			else {
				isGameOver = true;
			}
		}
		else if (currentLiveGame.getCurrentPeriod().intValue() >= 4) {
			isGameOver = true;
		}
	}

	/**
	 * Rebuilds the summary list: the header with league, followers, kickoff date, names and
	 * status, plus one FeedItem describing the fixture. captureSummary later draws this same list
	 * into the shareable summary image.
	 */
	private void refreshSummary() {
		
		// Every member but one counts as a follower: 4 member ids show 3 followers, and the plural
		// s is added only above one.
		int followers = currentTeam.getMemberIds().size() - 1;

		headerFollowers.setText(followers + " follower" + (followers > 1 ? "s" : ""));
		headerLeague.setText(currentTeam.getLeagueName());
		headerKickOffDate.setText(shortDateFormat.format(currentLiveGame.getKickoffTime()));

		if (!currentLiveGame.getPlayAsHome()) {

			headerHomeName.setText(currentLiveGame.getTeamName());
			headerAwayName.setText(currentTeam.getTeamName());

			if (isNotBlank(currentTeam.getImageUrl())) {
				headerAwayInitial.setText("");
				loadImage(currentTeam.getImageUrl(), headerAwayImage, true);
			}
			else {
				headerAwayImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_circle));
				headerAwayInitial.setText(getInitials(currentTeam.getTeamName()));
			}

			headerHomeImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_circle));
			headerHomeInitial.setText(getInitials(currentLiveGame.getTeamName()));
		}
		else {

			headerAwayName.setText(currentLiveGame.getTeamName());
			headerHomeName.setText(currentTeam.getTeamName());

			if (isNotBlank(currentTeam.getImageUrl())) {
				headerHomeInitial.setText("");
				loadImage(currentTeam.getImageUrl(), headerHomeImage, true);
			}
			else {
				headerHomeImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_circle));
				headerHomeInitial.setText(getInitials(currentTeam.getTeamName()));
			}

			headerAwayImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_circle));
			headerAwayInitial.setText(getInitials(currentLiveGame.getTeamName()));
		}

		boolean not_started = false;
		boolean has_started = currentLiveGame.getHasStarted();
		boolean has_ended = currentLiveGame.getHasEnded();
		boolean is_game_over = currentLiveGame.getIsGameOver();
		
		if (!has_started && !has_ended && !is_game_over) {
			not_started = true;
		}
		
		int period = currentLiveGame.getCurrentPeriod().intValue();
		
		if (not_started) {
			
			headerGameIndicator.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
					R.color.yellowBreak));
			
			// Same day count as refreshGameStatus; past kickoffs show the date in shortDateFormat.
			DateTime toDate = new DateTime(System.currentTimeMillis());
			DateTime fromDate = new DateTime(currentLiveGame.getKickoffTime());
			int days = Days.daysBetween(toDate.toLocalDate(), fromDate.toLocalDate()).getDays();
			
			if (days < 0)
				headerGameTime.setText(shortDateFormat.format(currentLiveGame.getKickoffTime()));
			else if (days == 0)
				headerGameTime.setText("Today");
			else if (days == 1)
				headerGameTime.setText("Tomorrow");
			else
				headerGameTime.setText(days + " days");
		}
		else if (!not_started && !is_game_over) {
			
			headerGameIndicator.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
					R.color.greenLive));
			
			// The clock text is set first. When the period has ended, HT, FT or ET replaces it for
			// periods 1 to 3, and an ended period 4 keeps the clock text.
			headerGameTime.setText(getMatchClockText(currentLiveGame));
			
			if (has_started && !has_ended)
				headerGameTime.setText(getMatchClockText(currentLiveGame));
			else if (period == 1) // end of half
				headerGameTime.setText("HT");
			else if (period == 2)
				headerGameTime.setText("FT");
			else if (period == 3)
				headerGameTime.setText("ET");
		}
		else if (is_game_over) {
			
			headerGameIndicator.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
					R.color.redOver));
			
			// A match over after period 4 shows AET; any other over match shows FT.
			if (period == 4)
				headerGameTime.setText("AET");
			else
				headerGameTime.setText("FT");
		}

		FeedItem summary = new FeedItem();
		summary.setCreatedAt(currentLiveGame.getCreatedAt());

		// The doubled single quote prints one apostrophe after the two-digit year; hh and a give a
		// 12-hour time with AM or PM.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM yy'' @ hh:mm a");

		// The message is HTML with the kickoff time in bold. The team named first is the home
		// side, so the text is rebuilt below with the names swapped when the user's team plays
		// away. The trailing part is the extra information, or empty.
		String summaryText =
				String.format("%s V %s Kicks Off <b>%s</b> from %s. %s",
						currentTeam.getTeamName(),
						currentLiveGame.getTeamName(),
						sdf.format(currentLiveGame.getKickoffTime()),
						currentLiveGame.getMatchLocation(),
						(isNotBlank(currentLiveGame.getOtherInformation()) ? currentLiveGame.getOtherInformation() : ""));

		if (currentLiveGame.getPlayAsHome())
			summary.setMessage(summaryText);
		else {
			
			summaryText =
					String.format("%s V %s Kicks Off <b>%s</b> from %s. %s",
							currentLiveGame.getTeamName(),
							currentTeam.getTeamName(),
							sdf.format(currentLiveGame.getKickoffTime()),
							currentLiveGame.getMatchLocation(),
							(isNotBlank(currentLiveGame.getOtherInformation()) ? currentLiveGame.getOtherInformation() : ""));
			
			summary.setMessage(summaryText);
		}

		// The list's scroll state is saved before the adapter is replaced and restored after, so a
		// rebuild keeps the position.
		ArrayList<FeedItem> summaryItems = new ArrayList<>();
		summaryItems.add(summary);

		// Save state
		Parcelable state = summaryList.onSaveInstanceState();

		feedAdapter = new FeedAdapter(this, summaryItems);
		summaryList.setAdapter(feedAdapter);

		// Restore state
		summaryList.onRestoreInstanceState(state);
	}
	
	/**
	 * Builds the share card for an opponent goal with the bundled logo, the names and score in
	 * venue order, and the opponent's name with the minute, then opens the share dialog.
	 */
	private void refreshGoalShare() {

		goalShareTeamImage.setImageResource(R.drawable.logo);
		
		if (!currentLiveGame.getPlayAsHome()) {
			
			goalShareHomeName.setText(currentLiveGame.getTeamName());
			goalShareAwayName.setText(currentTeam.getTeamName());
			
			// Scores are stored by team, with home_team_score for the user's team, so playing away
			// puts the away score first. Stored 1 and 2 while playing away shows 2 - 1, with the
			// opponent on the left.
			String text = String.format("%s - %s", Integer.valueOf(currentLiveGame.getAwayScore().intValue()), Integer.valueOf(currentLiveGame.getHomeScore().intValue()));
			goalShareScore.setText(text);
		}
		else {

			goalShareHomeName.setText(currentTeam.getTeamName());
			goalShareAwayName.setText(currentLiveGame.getTeamName());
			
			String text = String.format("%s - %s", Integer.valueOf(currentLiveGame.getHomeScore().intValue()), Integer.valueOf(currentLiveGame.getAwayScore().intValue()));
			goalShareScore.setText(text);
		}

		// minuteText was set by postFeed just before this card is built.
		goalSharePlayerName.setText(currentLiveGame.getTeamName() + " " + minuteText);
		
		prepareShareImage(goalShareLayout);
	}

	/**
	 * Builds the share card for a goal by the user's team, naming the scorer when a player row was
	 * used and the team otherwise.
	 */
	private void refreshGoalShareWithPlayer() {

		// While the logo download is still pending, the image is left as it was.
		if (teamLogo != null)
			goalShareTeamImage.setImageBitmap(teamLogo);
		
		if (!currentLiveGame.getPlayAsHome()) {
			
			goalShareHomeName.setText(currentLiveGame.getTeamName());
			goalShareAwayName.setText(currentTeam.getTeamName());

			String text = String.format("%s - %s", Integer.valueOf(currentLiveGame.getAwayScore().intValue()), Integer.valueOf(currentLiveGame.getHomeScore().intValue()));
			goalShareScore.setText(text);
		}
		else {

			goalShareHomeName.setText(currentTeam.getTeamName());
			goalShareAwayName.setText(currentLiveGame.getTeamName());

			String text = String.format("%s - %s", Integer.valueOf(currentLiveGame.getHomeScore().intValue()), Integer.valueOf(currentLiveGame.getAwayScore().intValue()));
			goalShareScore.setText(text);
		}

		if (selectedPlayer != null)
			goalSharePlayerName.setText(selectedPlayer.getName() + " " + minuteText);
		else
			goalSharePlayerName.setText(currentTeam.getTeamName() + " " + minuteText);

		prepareShareImage(goalShareLayout);
	}
	
	/**
	 * Fills the player-of-the-match card with motmPlayer, chosen in btnMOTMClicked, and opens the
	 * share dialog.
	 */
	private void refreshMotmShare() {

		motmPlayerName.setText(motmPlayer.getName());
		
		prepareShareImage(motmShareLayout);
	}
	
	/**
	 * Builds the period-result card with scores in venue order and a title from the period number
	 * 1 to 4; any other period leaves the previous title.
	 */
	private void refreshMatchShare() {

		if (!currentLiveGame.getPlayAsHome()) {
			
			matchShareHomeName.setText(currentLiveGame.getTeamName());
			matchShareAwayTeamName.setText(currentTeam.getTeamName());
			matchShareScore.setText(currentLiveGame.getAwayScore().intValue() + " - " + currentLiveGame.getHomeScore().intValue());
		}
		else {

			matchShareHomeName.setText(currentTeam.getTeamName());
			matchShareAwayTeamName.setText(currentLiveGame.getTeamName());
			matchShareScore.setText(currentLiveGame.getHomeScore().intValue() + " - " + currentLiveGame.getAwayScore().intValue());
		}
		
		if (currentLiveGame.getCurrentPeriod().intValue() == 1) {
			matchShareTitle.setText("HALF TIME!");
		}
		else if (currentLiveGame.getCurrentPeriod().intValue() == 2) {
			matchShareTitle.setText("FULL TIME!");
		}
		else if (currentLiveGame.getCurrentPeriod().intValue() == 3) {
			matchShareTitle.setText("1st EXTRA TIME!");
		}
		else if (currentLiveGame.getCurrentPeriod().intValue() == 4) {
			matchShareTitle.setText("AFTER EXTRA TIME!");
		}

		prepareShareImage(matchShareLayout);
	}

	/**
	 * Shows the unread chat count: chatCount minus the count stored under badgeCount- plus the
	 * match id. With 12 messages and 9 recorded as read, the badge shows 3. Zero or a negative
	 * difference hides the badge, and with no stored value every message counts as unread.
	 */
	private void refreshBadge() {
		
		String pref_key = "badgeCount-" + currentLiveGame.getObjectId();
		int messageCount = getAppPrefs().getInt(pref_key, 0);
		int badgeCount = chatCount - messageCount;
		
		if (badgeCount > 0) {
			badgeLayout.setVisibility(View.VISIBLE);
			badgeCountText.setText("" + badgeCount);
		}
		else {
			badgeLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Refreshes the main clock now and then every 30000 ms, that is every 30 seconds.
	 * java.util.Timer runs its task on its own thread, so the view update is posted to the UI
	 * thread. Only gameTime is updated, not the summary header clock.
	 */
	private void startMinuteTimer() {
		
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						gameTime.setText(getMatchClockText(currentLiveGame));
					}
				});
			}
		}, 0, 30000);
	}

	/**
	 * Closes the score correction dialog without saving.
	 */
	private View.OnClickListener updateCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (updateScoreDialog != null && updateScoreDialog.isShowing()) {
				updateScoreDialog.dismiss();
			}
		}
	};
	
	/**
	 * Saves a corrected score. The left field is the home side on screen, so it goes to
	 * home_team_score only when the user's team plays at home, and to away_team_score otherwise.
	 * The result key from GameResults is taken before saving so that a change of result can be
	 * detected afterwards.
	 */
	private View.OnClickListener updateSubmitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// The dialog closes before validation, so an empty field ends with the error alert and
			// a closed dialog.
			if (updateScoreDialog.isShowing()) {
				updateScoreDialog.dismiss();
			}
			
			if (updateHomeScore.getText().toString().trim().equals("")) {
				showErrorAlert("Field Required", "All scores must be filled");
				return;
			}
			
			if (updateAwayScoreInput.getText().toString().trim().equals("")) {
				showErrorAlert("Field Required", "All scores must be filled");
				return;
			}

			showProgress("Updating score...");
			
			// Taken from the match before the new scores are applied to it.
			final String resultsKey = GameResults.getMatchResult(currentLiveGame);
			
			// Create a pointer to an object of class LiveGame
			final ParseObject liveGame = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());

			// Playing away, the left field holds the opponent and goes to away_team_score, while
			// the right field holds the user's team and goes to home_team_score.
			if (currentLiveGame.getPlayAsHome() != null
			&& currentLiveGame.getPlayAsHome()) {
				
				liveGame.put("home_team_score",
						Integer.parseInt(updateHomeScore.getText().toString()));
				
				liveGame.put("away_team_score",
						Integer.parseInt(updateAwayScoreInput.getText().toString()));
			}
			else {
				
				liveGame.put("away_team_score",
						Integer.parseInt(updateHomeScore.getText().toString()));
				
				liveGame.put("home_team_score",
						Integer.parseInt(updateAwayScoreInput.getText().toString()));
			}
			
			liveGame.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					if (e == null) {

						// Both fields were put on the pointer above, so both are copied back into
						// the local match.
						if (liveGame.has("home_team_score"))
							currentLiveGame.setHomeScore(liveGame.getNumber("home_team_score"));
						
						if (liveGame.has("away_team_score"))
							currentLiveGame.setAwayScore(liveGame.getNumber("away_team_score"));
						
						// For a match that is over, a changed result key means the team's results
						// array must be recomputed. That runs on a worker thread because
						// team.save() blocks.
						if (currentLiveGame.getIsGameOver() != null
								&& currentLiveGame.getIsGameOver()) {
							
							String newKey = GameResults.getMatchResult(currentLiveGame);
							if (!newKey.equals(resultsKey)) {

								new Thread(this::saveTeamResults).start();
							}
							else {
								
								refreshScoresAndNotify();
							}
						}
						else {
							
							refreshScoresAndNotify();
						}
					}
					else {

						// On failure the dialog reopens, refilled from the local match, which
						// still holds the old scores.
						dismissProgressDialog();
						showUpdateScoreDialog();
					}
				}
				
				// Runs on the worker thread. It recomputes the team's results array and saves it
				// with the blocking save, falling back to saveEventually when that throws. It then
				// returns to the UI thread to refresh and notify.
				private void saveTeamResults() {

					ArrayList<?> results = GameResults.getTeamResults(currentTeam.getObjectId());

					// Create a pointer to an object of class Team
					ParseObject team = ParseObject.createWithoutData("Team", currentTeam.getObjectId());
					
					team.put("games_result_array", results);
					
					try {
						team.save();
					}
					catch (ParseException e) {
						e.printStackTrace();
						team.saveEventually();
					}
					
					runOnUiThread(this::refreshAfterSave);
				}
				
				private void refreshAfterSave() {
					refreshScoresAndNotify();
				}
			});
		}
	};
	
	/**
	 * Last step of a successful score change: redraws the scores, broadcasts GameInfoDidChanged
	 * with the match, which this activity's own gameInfoReceiver also receives, then closes the
	 * progress dialog and reports success.
	 */
	private void refreshScoresAndNotify() {
		
		refreshScores();

		// notify other screens of the score change
		Intent gameEditIntent = new Intent("GameInfoDidChanged");
		gameEditIntent.putExtra("currentLiveGame", currentLiveGame);
		LocalBroadcastManager.getInstance(TimerActivity.this).sendBroadcast(gameEditIntent);

		dismissProgressDialog();

		showSuccessAlert("Update Score", "Success");
	}
	
	/**
	 * Opens the score correction dialog, built on first use and reused after. Names and scores are
	 * filled in venue order, with the user's team on the left only when playing at home, and the
	 * button listeners are bound again on every call.
	 */
	private void showUpdateScoreDialog() {

		if (updateScoreDialog == null) {
			updateScoreDialog = new MaterialDialog
					.Builder(TimerActivity.this)
					.customView(R.layout.update_score_dialog, false)
					.show();
		}
		else {
			updateScoreDialog.show();
		}

		View view = updateScoreDialog.getCustomView();
		
		// look up the fields once, when the dialog is first built
		if (updateHomeName == null
				|| updateHomeScore == null
				|| updateAwayName == null
				|| updateAwayScoreInput == null) {
			
			updateHomeName = (AutofitTextView) view.findViewById(R.id.homeTeamName);
			updateHomeScore = (EditText) view.findViewById(R.id.homeTeamScore);
			
			updateAwayName = (AutofitTextView) view.findViewById(R.id.awayTeamName);
			updateAwayScoreInput = (EditText) view.findViewById(R.id.awayTeamScore);
		}

		updateHomeScore.requestFocus();
		
		if (currentLiveGame.getPlayAsHome() != null
				&& currentLiveGame.getPlayAsHome()) {

			updateAwayName.setText(currentLiveGame.getTeamName());
			updateHomeName.setText(currentTeam.getTeamName());

			updateAwayScoreInput.setText(currentLiveGame.getAwayScore().toString());
			updateHomeScore.setText(currentLiveGame.getHomeScore().toString());
		}
		else {

			updateHomeName.setText(currentLiveGame.getTeamName());
			updateAwayName.setText(currentTeam.getTeamName());

			updateHomeScore.setText(currentLiveGame.getAwayScore().toString());
			updateAwayScoreInput.setText(currentLiveGame.getHomeScore().toString());
		}

		Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(updateCancelListener);

		Button btnUpdate = (Button) view.findViewById(R.id.btnUpdate);
		btnUpdate.setOnClickListener(updateSubmitListener);
	}

	/**
	 * Closes the shootout dialog without saving; showPenaltyDialog can open it again.
	 */
	private View.OnClickListener penaltyCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (penaltyDialog != null && penaltyDialog.isShowing()) {
				penaltyDialog.dismiss();
			}
		}
	};
	
	/**
	 * Checks the shootout score before asking for confirmation: both fields must be filled and
	 * must differ, since a shootout needs a winner, so 4 and 4 is refused with Invalid Score.
	 */
	private View.OnClickListener penaltySaveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			String homes = penaltyHomeScore.getText().toString().trim();
			String aways = penaltyAwayScore.getText().toString().trim();
			
			if (homes.equals("") || aways.equals("")) {
				showErrorAlert("Field Required", "All scores must be filled");
				return;
			}
			
			if (Integer.valueOf(homes).intValue() == Integer.valueOf(aways).intValue()) {
				showErrorAlert("Invalid Score", "Score can not be equal.");
				return;
			}

			confirmDialog = new MaterialDialog.Builder(TimerActivity.this)
					.title("Save Penalty Score")
					.content("Are you sure?")
					.positiveText("Yes")
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							savePenaltyScore();
						}
					})
					.negativeText("No")
					.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							dialog.dismiss();
						}
					})
					.build();
			
			confirmDialog.show();
		}
	};

	/**
	 * Writes the shootout result and posts a summary line to the feed. As with the regular scores,
	 * home_penalty_score belongs to the user's team, so the fields are swapped when playing away.
	 */
	private void savePenaltyScore() {
		
		if (penaltyDialog != null && penaltyDialog.isShowing()) {
			penaltyDialog.dismiss();
		}
		
		showProgress("Saving Penalty Score...");
		
		final Integer home = Integer.valueOf(penaltyHomeScore.getText().toString().trim());
		final Integer away = Integer.valueOf(penaltyAwayScore.getText().toString().trim());

		ParseObject object = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());
		// Playing away with 3 on the left (the opponent) and 5 on the right gives
		// home_penalty_score 5 and away_penalty_score 3.
		object.put("home_penalty_score", currentLiveGame.getPlayAsHome() ? home : away);
		object.put("away_penalty_score", currentLiveGame.getPlayAsHome() ? away : home);
		object.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				
				dismissProgressDialog();
				
				if (e != null) {
					// On failure the dialog reopens so the scorer can try again.
					showPenaltyDialog();
					showErrorAlert("Failed to save Penalty Shootout Score", "Please try again later");
				}
				else {
					showSuccessAlert("Save Penalty Shootout Score", "Saved");
					
					// The left field's team wins when its number is higher: the user's team at
					// home, the opponent when playing away. Away with left 4 and right 3 makes the
					// opponent the winner, 4-3 on penalties.
					String teamName = home.intValue() > away.intValue() ? currentTeam.getTeamName() : currentLiveGame.getTeamName();
					if (!currentLiveGame.getPlayAsHome())
						teamName = home.intValue() > away.intValue() ? currentLiveGame.getTeamName() : currentTeam.getTeamName();

					// The draw score comes from the stored regular scores, which are level when
					// this dialog is reached from endGame.
					String msg = teamName + " won the match " + home.intValue() + "-" + away.intValue() + " on penalties,"
							+ " after a " + currentLiveGame.getHomeScore().intValue() + "-" + currentLiveGame.getAwayScore().intValue()
							+ " draw following extra time.";

					// post comment
					final ParseObject comment = ParseObject.create("LiveFeed");
					comment.put("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
					comment.put("message", msg);
					comment.put("feed_type", "info");
					comment.put("updated_date", new Date());
					comment.saveEventually(); // not waiting here
				}
			}
		});
	}
	
	/**
	 * True from when the tutorial is shown until its fade-out ends; every action handler checks it
	 * to dismiss the overlay first.
	 */
	private boolean tutorialVisible = false;
	
	/**
	 * Posts the composed message; blank text does nothing and leaves the dialog open. For a goal,
	 * the LiveGame score is first raised with an increment, home_team_score for G and
	 * away_team_score for awayG. The feed row is posted only after that save succeeds.
	 */
	private View.OnClickListener commentSubmitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (isNotBlank(commentInput.getText().toString().trim())) {
				
				showProgress("Posting your message...");
				
				// The filtered text is what gets posted and pushed.
				final String msg = filterBadWords(commentInput.getText().toString().trim());
				
				if (pendingEventType.equals("G")
				|| pendingEventType.equals("awayG")) {

					final ParseObject liveGame = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());
					
					if (pendingEventType.equals("G"))
						liveGame.increment("home_team_score", new Integer(1));
					else
						liveGame.increment("away_team_score", new Integer(1));
					
					liveGame.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							if (e == null) {
								// Only the incremented field was put on the pointer, so at most
								// one of these two branches applies, the one for the side that
								// scored.
								if (liveGame.has("home_team_score")
										&& liveGame.get("home_team_score") != null) {
									currentLiveGame.setHomeScore(liveGame.getNumber("home_team_score"));
								}
								else if (liveGame.has("away_team_score")
										&& liveGame.get("away_team_score") != null) {
									currentLiveGame.setAwayScore(liveGame.getNumber("away_team_score"));
								}

								refreshScores();
								
								// notify other screens of the score change
								Intent gameEditIntent = new Intent("GameInfoDidChanged");
								gameEditIntent.putExtra("currentLiveGame", currentLiveGame);
								LocalBroadcastManager.getInstance(TimerActivity.this).sendBroadcast(gameEditIntent);

								postFeed(msg);
							}
							else {

								dismissProgressDialog();
								
								// When the score update fails, no feed row is posted.
								showErrorAlert("Oopps!", "There is an error while updating score.\nPlease try again later.");
							}
						}
					});
				}
				else {
					
					// Events other than goals change no score and go straight to the feed.
					postFeed(msg);
				}
			}
		}
	};
	
	/**
	 * Hides the keyboard and drops focus before dismissing, since showCommentDialog forced the
	 * keyboard open.
	 */
	private View.OnClickListener commentCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (commentDialog.isShowing()) {
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
				commentInput.clearFocus();
				commentDialog.dismiss();
			}
		}
	};

	/**
	 * Opens the comment dialog with msg prefilled and the keyboard forced up. The dialog is built
	 * once. The input is looked up again on each call, and the buttons are rebound to the shared
	 * listeners that read the pending fields.
	 */
	private void showCommentDialog(String msg) {

		if (commentDialog == null) {
			commentDialog = new MaterialDialog
					.Builder(TimerActivity.this)
					.customView(R.layout.makecomment_dialog, false)
					.show();
		}
		else {
			commentDialog.show();
		}

		View view = commentDialog.getCustomView();
		commentInput = (EditText) view.findViewById(R.id.comment);
		commentInput.setText(msg);
		commentInput.requestFocus();

		InputMethodManager imm = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE);

		// show the keyboard for input
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		
		Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(commentCancelListener);

		Button btnOK = (Button) view.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(commentSubmitListener);
	}

	/**
	 * Fades the tutorial out over 300 ms. tutorialVisible is cleared and the layout removed only
	 * when the animation ends, so the flag stays true during the fade.
	 */
	private void hideTutorial() {

		tutorialLayout.animate().alpha(0.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animator) {
				tutorialVisible = false;
				tutorialLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}

			@Override
			public void onAnimationStart(Animator animator) {
			}
		});
	}

	/**
	 * Period 0 means the match has not kicked off, so the full match editor opens; after that only
	 * the score can be corrected here. Nothing happens before the team and match are set.
	 */
	public void btnEditClicked(View v) {
		
		if (currentLiveGame == null || currentTeam == null) {
			return;
		}

		if (currentLiveGame.getCurrentPeriod().intValue() == 0) {

			openCreateLiveGame();
		}
		else {

			showUpdateScoreDialog();
		}
	}

	/**
	 * Records a team goal for whichever team sits on the away side. When the user's team plays at
	 * home, the away side is the opponent, so the event is awayG with isOpposition true. When it
	 * plays away, the away side is the user's team, so the event is G.
	 */
	public void awayGoalClicked(View view) {

		if (tutorialVisible) {
			hideTutorial();
		}

		if (currentLiveGame.getHasStarted()) {
			
			selectedPlayer = null; // no player for a team goal
			String msg;
			
			if (currentLiveGame.getPlayAsHome()) {

				pendingEventType = "awayG";
				isOpposition = true;
				
				msg = "GOAL! " + currentLiveGame.getTeamName() + " score!";
			}
			else {

				pendingEventType = "G";
				isOpposition = false;
				
				msg = "GOAL! " + currentTeam.getAbbreviation() + " score!";
			}
			
			showCommentDialog(msg);
		}
		else if (currentLiveGame.getIsGameOver() != null
		&& currentLiveGame.getIsGameOver()) {
			showErrorAlert("The Game has ended", "Please start a new game");
		}
		else {
			showErrorAlert("The Game hasn't started yet", "Please start the game first");
		}
	}

	/**
	 * Mirror of awayGoalClicked for the home side: G for the user's team at home, awayG for the
	 * opponent when playing away.
	 */
	public void homeGoalClicked(View view) {

		if (tutorialVisible) {
			hideTutorial();
		}

		if (currentLiveGame.getHasStarted()) {
			
			selectedPlayer = null; // no player for a team goal
			String msg;
			
			if (currentLiveGame.getPlayAsHome()) {

				pendingEventType = "G";
				isOpposition = false;
				
				msg = "GOAL! " + currentTeam.getAbbreviation() + " score!";
			}
			else {

				pendingEventType = "awayG";
				isOpposition = true;

				msg = "GOAL! " + currentLiveGame.getTeamName() + " score!";
			}
			
			showCommentDialog(msg);
		}
		else if (currentLiveGame.getIsGameOver() != null
		&& currentLiveGame.getIsGameOver()) {
			showErrorAlert("The Game has ended", "Please start a new game");
		}
		else {
			showErrorAlert("The Game hasn't started yet", "Please start the game first");
		}
	}

	/**
	 * Offers a statement for the home-side team. The picked phrase is appended to the team name,
	 * and General Statement gives just the name and a space to type after. The info event type
	 * makes postFeed file it as info.
	 */
	public void homeQuestionClicked(View view) {

		if (tutorialVisible) {
			hideTutorial();
		}

		if (currentLiveGame.getHasStarted()) {
			
			selectedPlayer = null; // no player for a team statement
			pendingEventType = "info";

			new MaterialDialog.Builder(TimerActivity.this)
					.title(null)
					.items(questionOptions)
					.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
						@Override
						public boolean onSelection(MaterialDialog dialog, View itemView,
													  int which, CharSequence itemString) {

							String msg;
							
							if (itemString != null && !itemString.toString().trim().equals("")) {
								
								// The home side is the user's team at home; otherwise it is the
								// opponent, with isOpposition set.
								String homeName = currentTeam.getAbbreviation();
								isOpposition = false;
								
								if (!currentLiveGame.getPlayAsHome()) {
									homeName = currentLiveGame.getTeamName();
									isOpposition = true;
								}
								
								msg = homeName + " " + itemString;
								
								if (itemString.toString().equals("General Statement"))
									msg = homeName + " ";
								
								showCommentDialog(msg);
							}
							
							return true;
						}
					})
					.positiveText("Choose")
					.negativeText("Cancel")
					.show();
		}
		else if (currentLiveGame.getIsGameOver() != null
		&& currentLiveGame.getIsGameOver()) {
			showErrorAlert("The Game has ended", "Please start a new game");
		}
		else {
			showErrorAlert("The Game hasn't started yet", "Please start the game first");
		}
	}

	/**
	 * Same as homeQuestionClicked for the away side, with the team roles reversed.
	 */
	public void awayQuestionClicked(View view) {

		if (tutorialVisible) {
			hideTutorial();
		}

		if (currentLiveGame.getHasStarted()) {
			
			selectedPlayer = null; // no player for a team statement
			pendingEventType = "info";
			
			new MaterialDialog.Builder(TimerActivity.this)
					.title(null)
					.items(questionOptions)
					.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
						@Override
						public boolean onSelection(MaterialDialog dialog, View itemView,
													  int which, CharSequence itemString) {
							String msg;
							
							if (itemString != null && !itemString.toString().trim().equals("")) {
								
								String awayName = currentLiveGame.getTeamName();
								isOpposition = true;
								
								if (!currentLiveGame.getPlayAsHome()) {
									awayName = currentTeam.getAbbreviation();
									isOpposition = false;
								}
								
								msg = awayName + " " + itemString;

								if (itemString.toString().equals("General Statement"))
									msg = awayName + " ";

								showCommentDialog(msg);
							}
							
							return true;
						}
					})
					.positiveText("Choose")
					.negativeText("Cancel")
					.show();
		}
		else if (currentLiveGame.getIsGameOver() != null
		&& currentLiveGame.getIsGameOver()) {
			showErrorAlert("The Game has ended", "Please start a new game");
		}
		else {
			showErrorAlert("The Game hasn't started yet", "Please start the game first");
		}
	}

	/**
	 * Records a card for the away-side team with no player, so postFeed adds no player pointer and
	 * the card tables stay unchanged. Yellow/Red Card falls to the else branch and is filed as a
	 * second yellow.
	 */
	public void awayBookedClicked(View view) {

		if (tutorialVisible) {
			hideTutorial();
		}

		if (currentLiveGame.getHasStarted()) {
			
			String[] items = { "Yellow Card", "Yellow/Red Card", "Red Card" };
			
			new MaterialDialog.Builder(TimerActivity.this)
					.title(null)
					.items(items)
					.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
						@Override
						public boolean onSelection(MaterialDialog dialog, View itemView,
													  int which, CharSequence itemString) {
							
							if (itemString != null && !itemString.toString().trim().equals("")) {
								
								selectedPlayer = null;
								
								String playerName;
								if (currentLiveGame.getPlayAsHome()) {

									isOpposition = true;
									playerName = currentLiveGame.getTeamName();
								}
								else {
									isOpposition = false;
									playerName = currentTeam.getAbbreviation();
								}
								
								pendingMessage =
										playerName + " got a " + itemString;
								
								if (itemString.toString().equalsIgnoreCase("Yellow Card"))
									pendingEventType = "yellow card";
								else if (itemString.toString().equalsIgnoreCase("Red Card"))
									pendingEventType = "red card";
								else {
									pendingMessage =
											playerName + " got a second Yellow Card";
									pendingEventType = "second yellow card";
								}
								
								showCommentDialog(pendingMessage);
							}
							
							return true;
						}
					})
					.positiveText("Choose")
					.negativeText("Cancel")
					.show();
		}
		else if (currentLiveGame.getIsGameOver() != null
		&& currentLiveGame.getIsGameOver()) {
			showErrorAlert("The Game has ended", "Please start a new game");
		}
		else {
			showErrorAlert("The Game hasn't started yet", "Please start the game first");
		}
	}

	/**
	 * Same as awayBookedClicked for the home side: the user's team when playing at home, otherwise
	 * the opponent.
	 */
	public void homeBookedClicked(View view) {

		if (tutorialVisible) {
			hideTutorial();
		}

		if (currentLiveGame.getHasStarted()) {
			
			String[] items = { "Yellow Card", "Yellow/Red Card", "Red Card" };
			
			new MaterialDialog.Builder(TimerActivity.this)
					.title(null)
					.items(items)
					.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
						@Override
						public boolean onSelection(MaterialDialog dialog, View itemView,
													  int which, CharSequence itemString) {
							
							if (itemString != null && !itemString.toString().trim().equals("")) {
								
								selectedPlayer = null;
								
								String playerName;
								if (currentLiveGame.getPlayAsHome()) {

									isOpposition = false;
									playerName = currentTeam.getAbbreviation();
								}
								else {
									isOpposition = true;
									playerName = currentLiveGame.getTeamName();
								}

								pendingMessage =
										playerName + " got a " + itemString;
								
								if (itemString.toString().equalsIgnoreCase("Yellow Card"))
									pendingEventType = "yellow card";
								else if (itemString.toString().equalsIgnoreCase("Red Card"))
									pendingEventType = "red card";
								else {
									pendingMessage =
											playerName + " got a second Yellow Card";
									pendingEventType = "second yellow card";
								}
								
								showCommentDialog(pendingMessage);
							}
							
							return true;
						}
					})
					.positiveText("Choose")
					.negativeText("Cancel")
					.show();
		}
		else if (currentLiveGame.getIsGameOver() != null
		&& currentLiveGame.getIsGameOver()) {
			showErrorAlert("The Game has ended", "Please start a new game");
		}
		else {
			showErrorAlert("The Game hasn't started yet", "Please start the game first");
		}
	}

	/**
	 * Opens the substitution dialog, built on first use. Each player button opens a picker over
	 * playerNames, whose index maps straight into players. The update button posts a substitution
	 * feed row and a push once two different players are chosen.
	 */
	public void btnSubClicked(View view) {
		
		if (substitutionDialog == null) {
			substitutionDialog = new MaterialDialog
					.Builder(TimerActivity.this)
					.customView(R.layout.substitution_dialog, false)
					.show();
		}
		else {
			substitutionDialog.show();
		}

		View dialogView = substitutionDialog.getCustomView();
		
		// look up the buttons once, when the dialog is first built
		if (playerInButton == null || playerOutButton == null) {
			playerInButton = (Button) dialogView.findViewById(R.id.btnPlayerIn);
			playerOutButton = (Button) dialogView.findViewById(R.id.btnPlayerOut);		
		}

		playerInButton.setText("");
		playerInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (playerOnDialog == null) {
					playerOnDialog = new MaterialDialog
							.Builder(TimerActivity.this)
							.title("Select Player On")
							.items(playerNames)
							.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
								@Override
								public boolean onSelection(MaterialDialog dialog, View itemView,
										int which, CharSequence itemString) {

									// which is -1 when nothing was picked, and then the current
									// choice is kept.
									if (which != -1) {
										selectedPlayerOn = players.get(which);
										playerInButton.setText(selectedPlayerOn.getName());
									}
									
									return false;
								}
							})
							.positiveText("Choose")
							.negativeText("Cancel")
							.show();
				}
				else {
					playerOnDialog.show();
				}
			}
		});

		playerOutButton.setText("");
		playerOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (playerOffDialog == null) {
					playerOffDialog = new MaterialDialog
							.Builder(TimerActivity.this)
							.title("Select Player Off")
							.items(playerNames)
							.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
								@Override
								public boolean onSelection(MaterialDialog dialog, View itemView,
										int which, CharSequence itemString) {

									if (which != -1) {
										selectedPlayerOff = players.get(which);
										playerOutButton.setText(selectedPlayerOff.getName());
									}
									
									return false;
								}
							})
							.positiveText("Choose")
							.negativeText("Cancel")
							.show();
				}
				else {
					playerOffDialog.show();
				}
			}
		});
		
		Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (substitutionDialog.isShowing()) {
					substitutionDialog.dismiss();
				}
			}
		});
		
		Button btnUpdate = (Button) dialogView.findViewById(R.id.btnUpdate);
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// With either player missing, the tap is ignored and the dialog stays open.
				if (selectedPlayerOn == null || selectedPlayerOff == null) {
					
					// do nothing
				}
				else if (selectedPlayerOn.getObjectId().equals(selectedPlayerOff.getObjectId())) {
					
					showErrorAlert("Invalid", "Player on and player off can't be the same player");
				}
				else {
					
					final String msg = "Substitution: " + selectedPlayerOn.getName() + " On, " + selectedPlayerOff.getName() + " Off.";
					
					// post to live feed
					final ParseObject feed = ParseObject.create("LiveFeed");
					feed.put("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
					feed.put("message", msg);
					feed.put("feed_type", "substitution");
					feed.put("is_opposition", new Boolean(false));

					// additional information
					String minutes = getMatchClockText(currentLiveGame);
					// Unlike postFeed, this stores the whole clock text, without cutting it at a
					// plus sign.
					if (isNotBlank(minutes))
						feed.put("minutes", minutes);
					
					feed.put("updated_date", new Date());
					feed.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {

							// The dialog closes on both outcomes. On success the choices and both
							// pickers are reset, so the next substitution starts empty.
							substitutionDialog.dismiss();
							
							if (e == null) {
								
								selectedPlayerOn = null;
								selectedPlayerOff = null;
								playerOnDialog.setSelectedIndex(-1);
								playerOffDialog.setSelectedIndex(-1);
								
								showSuccessAlert("Substitution", "Success");
								sendPushNotification(msg, "feed_notification");
							}
							else {
								showErrorAlert("Oopps!", "There is a problem while posting your feed.\nPlease try again later.");
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Builds the full summary image, header through footer, and offers it for sharing.
	 */
	public void btnSummaryClicked(View view) {

		shareBitmap = captureSummary();
		
		showShareDialog();
	}

	/**
	 * Opens the read-only live feed for the same team and match.
	 */
	public void btnLiveFeedClicked(View view) {

		Intent intent = new Intent(TimerActivity.this, ViewLiveFeedActivity.class);
		intent.putExtra("currentTeam", currentTeam);
		intent.putExtra("currentLiveGame", currentLiveGame);
		startActivity(intent);
		overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
	}

	/**
	 * The button's label carries the state. Text starting with Start confirms and runs startGame;
	 * anything else recomputes the end-of-match flags and confirms endGame. For example, after an
	 * ended period 2 with extra time on and a level score, the label reads Start 1st Extra Time,
	 * so the next tap starts period 3.
	 */
	public void startStopClicked(View view) {

		if (((Button) view).getText().toString().startsWith("Start")) {
			
			String title = "Start the Game";
			if (currentLiveGame.getCurrentPeriod().intValue() == 1)
				title = "Start the 2nd half";
			
			confirmDialog = new MaterialDialog.Builder(TimerActivity.this)
					.title(title)
					.content("Are you sure?")
					.positiveText("Yes")
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							startGame();
						}
					})
					.negativeText("No")
					.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							dialog.dismiss();
						}
					})
					.build();
			
			confirmDialog.show();
		}
		else {

			// Recomputed here so that the score at the moment of ending decides whether the match
			// is over.
			updateExtraTimeFlags();
			
			String title = "End the game";
			if (currentLiveGame.getCurrentPeriod().intValue() == 1)
				title = "End the 1st half";
			else if (currentLiveGame.getCurrentPeriod().intValue() == 2)
				title = "End the 2nd half";
			else if (currentLiveGame.getCurrentPeriod().intValue() == 3)
				title = "End the 1st Half of Extra Time";

			confirmDialog = new MaterialDialog.Builder(TimerActivity.this)
					.title(title)
					.content("Are you sure?")
					.positiveText("Yes")
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							endGame();
						}
					})
					.negativeText("No")
					.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							dialog.dismiss();
						}
					})
					.build();
			
			confirmDialog.show();
		} 
	}

	/**
	 * Ends the current period on the server by setting has_started false, has_ended true, the end
	 * time, and is_game_over from the flags. The local match changes only after the save succeeds,
	 * and it must change before postHighlight and updateStartStopButton, which read has_ended.
	 */
	private void endGame() {
	
		String progressMessage;

		if (!isGameOver) {
			if (currentLiveGame.getCurrentPeriod().intValue() == 1)
				progressMessage = "Ending 1st Half...";
			else if (currentLiveGame.getCurrentPeriod().intValue() == 2)
				progressMessage = "Ending 2nd Half...";
			else if (currentLiveGame.getCurrentPeriod().intValue() == 3)
				progressMessage = "Ending 1nd Half of Extra Time...";
			else
				progressMessage = "Ending Game...";
		}
		else {
			progressMessage = "Ending Game...";
		}
		
		showProgress(progressMessage);

		// Save the current date and time into "ended_time" field
		final Date endedTime = new Date();

		// Create a pointer to an object of class LiveGame
		ParseObject liveGame = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());
		liveGame.put("has_started", new Boolean(false));
		liveGame.put("has_ended", new Boolean(true));
		liveGame.put("ended_time", endedTime);
		liveGame.put("is_game_over", new Boolean(isGameOver));
		liveGame.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {

					currentLiveGame.setHasEnded(new Boolean(true));
					currentLiveGame.setHasStarted(new Boolean(false));
					currentLiveGame.setEndedTime(endedTime);
					currentLiveGame.setIsGameOver(isGameOver);
					
					// post highlight to feed
					postHighlight();

					// stop minute timer
					if (refreshTimer != null) {
						refreshTimer.cancel();
					}

					updateStartStopButton();
					
					// The team status save blocks, so it runs on a worker thread and the screen
					// goes on without waiting for it.
					if (isGameOver)
						new Thread(this::saveTeamStatus).start();
					
					refreshGameStatus();

					dismissProgressDialog();

					// notify live game changes
					Intent liveGameEditIntent = new Intent("LiveGameHadEdited");
					liveGameEditIntent.putExtra("currentLiveGame", currentLiveGame);
					// This activity's own liveGameEditedReceiver also receives this and redraws
					// from the match.
					LocalBroadcastManager.getInstance(TimerActivity.this).sendBroadcast(liveGameEditIntent);
					
					// A match still level after period 4 needs a shootout score; otherwise the
					// period result card is offered when sharing is on.
					if (currentLiveGame.getCurrentPeriod().intValue() == 4
							&& currentLiveGame.getHomeScore().intValue() == currentLiveGame.getAwayScore().intValue()) {
						
						showPenaltyDialog();
					}
					else {
						if (currentTeam.isSharingEnabled())
							refreshMatchShare();
					}
				}
				else {

					e.printStackTrace();
					
					dismissProgressDialog();

					showErrorAlert("Oopps!", "Failed to end the game.\nPlease try again later.");
				}
			}
			
			// Marks the team as not live and stores its recomputed results array; the blocking
			// save falls back to saveEventually when it throws.
			private void saveTeamStatus() {
				ArrayList<?> results = GameResults.getTeamResults(currentTeam.getObjectId());

				// mark this team is not live
				ParseObject team = ParseObject.createWithoutData("Team", currentTeam.getObjectId());
				team.put("is_live", new Boolean(false));
				team.put("game_status", "ended");
				team.put("team_status", "Active");
				team.put("games_result_array", results);
				try {
					team.save();
				}
				catch (ParseException e) {
					e.printStackTrace();
					team.saveEventually();
				}
			}
		});
	}

	/**
	 * Opens the shootout dialog, built once, with the names in venue order and both fields
	 * prefilled from the regular scores.
	 */
	private void showPenaltyDialog() {

		if (penaltyDialog == null) {
			penaltyDialog = new MaterialDialog
					.Builder(TimerActivity.this)
					.customView(R.layout.penalty_shootout_dialog, false)
					.show();
		}
		else {
			penaltyDialog.show();
		}

		View view = penaltyDialog.getCustomView();
		
		// look up the fields once, when the dialog is first built
		if (penaltyHomeName == null
				|| penaltyHomeScore == null
				|| penaltyAwayName == null
				|| penaltyAwayScore == null) {
			
			penaltyHomeName = (AutofitTextView) view.findViewById(R.id.homeTeamName);
			penaltyHomeScore = (EditText) view.findViewById(R.id.homeTeamScore);
			
			penaltyAwayName = (AutofitTextView) view.findViewById(R.id.awayTeamName);
			penaltyAwayScore = (EditText) view.findViewById(R.id.awayTeamScore);
		}

		penaltyHomeScore.requestFocus();
		
		if (currentLiveGame.getPlayAsHome() != null
				&& currentLiveGame.getPlayAsHome()) {

			penaltyHomeName.setText(currentTeam.getTeamName());
			penaltyAwayName.setText(currentLiveGame.getTeamName());

			penaltyAwayScore.setText(currentLiveGame.getAwayScore().toString());
			penaltyHomeScore.setText(currentLiveGame.getHomeScore().toString());
		}
		else {

			penaltyHomeName.setText(currentLiveGame.getTeamName());
			penaltyAwayName.setText(currentTeam.getTeamName());

			penaltyHomeScore.setText(currentLiveGame.getAwayScore().toString());
			penaltyAwayScore.setText(currentLiveGame.getHomeScore().toString());
		}

		Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(penaltyCancelListener);

		Button btnUpdate = (Button) view.findViewById(R.id.btnUpdate);
		btnUpdate.setOnClickListener(penaltySaveListener);
	}

	/**
	 * Asks the SendNotification cloud function to notify the team's members; the outcome is only
	 * logged. The title puts the opponent first when getPlayAsHome() is true and the user's team
	 * first otherwise.
	 */
	private void sendPushNotification(String message, String notificationType) {
		
		String title = currentTeam.getTeamName() + " v " + currentLiveGame.getTeamName();
		if (currentLiveGame.getPlayAsHome() != null
				&& currentLiveGame.getPlayAsHome()) {
			
			title = currentLiveGame.getTeamName() + " v " + currentTeam.getTeamName();
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("message", message);
		params.put("teamId", currentTeam.getObjectId());
		params.put("liveGameId", currentLiveGame.getObjectId());
		params.put("pushType", "live_feed"); // for live feed
		params.put("notificationType", notificationType);
		params.put("membersArray", currentTeam.getMemberIds());
		params.put("liveGameTitle", title);
		params.put("sport", currentTeam.getSport());

		// ask the cloud function to send the notification
		ParseCloud.callFunctionInBackground("SendNotification", params, new FunctionCallback<String>() {
			@Override
			public void done(String result, ParseException e) {
				if (e == null) {
					Log.i("PUSH_NOTIFICATION", "Push Notification is sent successfully");
				}
				else {
					Log.e("PUSH_NOTIFICATION", e.getMessage());
				}
			}
		});
	}

	/**
	 * Writes the period milestone. Only an ended period saves a LiveFeed highlight row with its
	 * period label and score; a started period is only pushed. The push always uses the
	 * goal_notification type, and period 0 does nothing.
	 */
	private void postHighlight() {

		if (currentLiveGame.getCurrentPeriod().intValue() > 0) {
			
			final ParseObject liveFeed = new ParseObject("LiveFeed");
			liveFeed.put("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
			liveFeed.put("feed_type", "highlight");
			
			boolean doResult = false;
			
			String msg = "";
			// Score in venue order: stored 2 for the user's team and 1 for the opponent while
			// playing away gives [ 1 - 2 ].
			String scoreSummary = String.format("[ %d - %d ]", currentLiveGame.getHomeScore().intValue(), currentLiveGame.getAwayScore().intValue());
			
			if (!currentLiveGame.getPlayAsHome()) {
				scoreSummary = String.format("[ %d - %d ]", Integer.valueOf(currentLiveGame.getAwayScore().intValue()), Integer.valueOf(currentLiveGame.getHomeScore().intValue()));
			}
			
			switch (currentLiveGame.getCurrentPeriod().intValue()) {
				case 1:
					if (!currentLiveGame.getHasEnded()) {
						msg = String.format("%s V %s 1st Half just started", currentTeam.getTeamName(), currentLiveGame.getTeamName());
					}
					else {
						doResult = true;
						msg = String.format("%s V %s 1st Half just ended", currentTeam.getTeamName(), currentLiveGame.getTeamName());
						liveFeed.put("period", "Half Time :");
						liveFeed.put("score", scoreSummary);
					}
					break;

				case 2:
					if (!currentLiveGame.getHasEnded()) {
						msg = String.format("%s V %s 2nd Half just started", currentTeam.getTeamName(), currentLiveGame.getTeamName());
					}
					else {
						doResult = true;
						// Both outcomes use the Full Time label; only the message depends on
						// isGameOver.
						if (isGameOver) {
							msg = String.format("%s V %s Match just ended", currentTeam.getTeamName(), currentLiveGame.getTeamName());
							liveFeed.put("period", "Full Time :");
						}
						else {
							msg = String.format("%s V %s 2nd Half just ended", currentTeam.getTeamName(), currentLiveGame.getTeamName());
							liveFeed.put("period", "Full Time :");
						}
						liveFeed.put("score", scoreSummary);
					}
					break;

				case 3:
					if (!currentLiveGame.getHasEnded()) {
						msg = String.format("%s V %s 1st Extra Time just started", currentTeam.getTeamName(), currentLiveGame.getTeamName());
					}
					else {
						doResult = true;
						msg = String.format("%s V %s 1st Extra Time just ended", currentTeam.getTeamName(), currentLiveGame.getTeamName());
						liveFeed.put("period", "1st Extra Time :");
						liveFeed.put("score", scoreSummary);
					}
					break;

				case 4:
					if (!currentLiveGame.getHasEnded()) {
						msg = String.format("%s V %s 2nd Extra Time just started", currentTeam.getTeamName(), currentLiveGame.getTeamName());
					}
					else {
						doResult = true;
						msg = String.format("%s V %s 2nd Extra Time just ended", currentTeam.getTeamName(), currentLiveGame.getTeamName());
						liveFeed.put("period", "After Extra Time :");
						liveFeed.put("score", scoreSummary);
					}
					break;
			}
			
			if (doResult) {
				
				liveFeed.put("updated_date", new Date());
				liveFeed.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						if (e != null) {
							e.printStackTrace();
							// send it once the network is back, instead of trying again at once
							liveFeed.saveEventually();
						}
					}
				});
			}
			
			sendPushNotification(msg, "goal_notification");
		}
	}

	/**
	 * Shows the stored scores in venue order on the main bar and the summary header;
	 * home_team_score belongs to the user's team, so it moves to the away slots when playing away.
	 */
	private void refreshScores() {

		if (!currentLiveGame.getPlayAsHome()) {
			homeScore.setText("" + currentLiveGame.getAwayScore().intValue());
			headerHomeScore.setText("" + currentLiveGame.getAwayScore().intValue());
			awayScore.setText("" + currentLiveGame.getHomeScore().intValue());
			headerAwayScore.setText("" + currentLiveGame.getHomeScore().intValue());
		}
		else {
			homeScore.setText("" + currentLiveGame.getHomeScore().intValue());
			headerHomeScore.setText("" + currentLiveGame.getHomeScore().intValue());
			awayScore.setText("" + currentLiveGame.getAwayScore().intValue());
			headerAwayScore.setText("" + currentLiveGame.getAwayScore().intValue());
		}
	}
	
	/**
	 * Sets the start/stop label, colours and enabled state from the period and has_ended; labels
	 * beginning with Start are what startStopClicked treats as a start. Period 0 leaves the button
	 * as laid out. An ended period 2 with isGameOver, or any ended period from 4 on, disables the
	 * button at End Game.
	 */
	private void updateStartStopButton() {
		
		if (currentLiveGame.getCurrentPeriod().intValue() > 0) {
		
			boolean has_ended = currentLiveGame.getHasEnded();
			
			if (currentLiveGame.getCurrentPeriod().intValue() == 1) {
				
				if (has_ended) {
					startStopButton.setText("Start 2nd Half");
					startStopButton.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
					startStopButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.green_button));
				}
				else {
					startStopButton.setText("End 1st Half");
					startStopButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.redOver));
					startStopButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.timer_gradient));
				}
			}
			else if (currentLiveGame.getCurrentPeriod().intValue() == 2) {
				
				if (has_ended) {
	
					if (isGameOver) {

						startStopButton.setText("End Game");
						startStopButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.redOver));
						startStopButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.timer_gradient));

						startStopButton.setAlpha(0.5f);
						startStopButton.setEnabled(false);
					}
					else {
						startStopButton.setText("Start 1st Extra Time");
						startStopButton.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
						startStopButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.green_button));
					}
				}
				else {
					startStopButton.setText("End 2nd Half");
					startStopButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.redOver));
					startStopButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.timer_gradient));
				}
			}
			else if (currentLiveGame.getCurrentPeriod().intValue() == 3) {
				
				if (has_ended) {
					startStopButton.setText("Start 2nd Extra Time");
					startStopButton.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
					startStopButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.green_button));
				}
				else {
					startStopButton.setText("End 1st Extra Time");
					startStopButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.redOver));
					startStopButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.timer_gradient));
				}
			}
			else {
				
				if (has_ended) {
					startStopButton.setText("End Game");
					startStopButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.redOver));
					startStopButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.timer_gradient));

					startStopButton.setAlpha(0.5f);
					startStopButton.setEnabled(false);
				}
				else {
					startStopButton.setText("End 2nd Extra Time");
					startStopButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.redOver));
					startStopButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.timer_gradient));
				}
			}
		}
	}
	
	/**
	 * Starts the next period. A user other than the match creator first refetches the match and
	 * must still be its scorer. The period then advances and the start is saved; on success the
	 * team is marked live, and the local match, clock, button, status and feed are updated.
	 */
	private void startGame() {

		String progressMessage = "Starting Game...";
		if (currentLiveGame.getCurrentPeriod().intValue() == 1)
			progressMessage = "Starting 2nd Half...";
		else if (currentLiveGame.getCurrentPeriod().intValue() == 2)
			progressMessage = "Starting 1st Extra Time...";
		else if (currentLiveGame.getCurrentPeriod().intValue() == 3)
			progressMessage = "Starting 2nd Extra Time...";

		showProgress(progressMessage);

		// fetch() runs synchronously on the calling thread and replaces the local match with the
		// server copy before the scorer check.
		if (!getUserId2().equals(currentLiveGame.getCreatedBy())) {

			final ParseObject liveGame = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());

			try {
				ParseObject fetchedGame = liveGame.fetch();
				currentLiveGame = new Match(fetchedGame);

				if (currentLiveGame.getScorerId() == null
				|| !currentLiveGame.getScorerId().equals(getUserId2())) {

					dismissProgressDialog();
					
					// This user is no longer the scorer. After the alert and a 2000 ms delay, the
					// app opens FollowingActivity with the activities above it cleared, and this
					// screen finishes.
					showErrorAlert("Access is revoked", "You had been discharged from scoring.");

					// revoked. back
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(TimerActivity.this, FollowingActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							finish();
						}
					}, 2000);

					return;
				}
			}
			catch (ParseException e) {
				e.printStackTrace();
				dismissProgressDialog();
				showErrorAlert("Oopps!", "Failed to start the game.\nPlease try again later.");
				return;
			}
		}

		// Save the current date and time into "started_time" field
		final Date startedTime = new Date();

		// Update Current Period
		currentPeriod = 1;
		// Period mapping: 1 goes to 2, 2 to 3, 3 to 4, and 0 or any other value to 1.
		if (currentLiveGame.getCurrentPeriod().intValue() == 1)
			currentPeriod = 2;
		else if (currentLiveGame.getCurrentPeriod().intValue() == 2)
			currentPeriod = 3;
		else if (currentLiveGame.getCurrentPeriod().intValue() == 3)
			currentPeriod = 4;

		// Create a pointer to an object of class LiveGame
		final ParseObject liveGame = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());
		liveGame.put("has_started", new Boolean(true));
		liveGame.put("has_ended", new Boolean(false));
		liveGame.put("started_time", startedTime);
		liveGame.put("current_period", currentPeriod);
		liveGame.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					
					// Create a pointer to an object of class Team
					ParseObject team = ParseObject.createWithoutData("Team", currentTeam.getObjectId());
					team.put("is_live", new Boolean(true));
					team.put("game_status", "live");
					team.put("team_status", "Active");
					// The team update is not awaited, and a failure there is not reported.
					team.saveInBackground();

					currentLiveGame.setHasStarted(new Boolean(true));
					currentLiveGame.setStartedTime(startedTime);
					currentLiveGame.setHasEnded(new Boolean(false));
					currentLiveGame.setCurrentPeriod(currentPeriod);
					
					// start minute timer
					startMinuteTimer();
					
					updateStartStopButton();
					
					refreshGameStatus();
					
					postHighlight();

					// After setCurrentPeriod this is the new period, so KICK OFF is posted only
					// when the first half starts.
					if (currentLiveGame.getCurrentPeriod().intValue() == 1) {
	
						// post a KICK OFF! to live feed
						ParseObject feed = ParseObject.create("LiveFeed");
						feed.put("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
						feed.put("updated_date", new Date());
						feed.put("message", "KICK OFF!");
						feed.put("feed_type", "info");
						feed.saveInBackground();
					}
					
					dismissProgressDialog();

					// notify live game changes
					Intent liveGameEditIntent = new Intent("LiveGameHadEdited");
					liveGameEditIntent.putExtra("currentLiveGame", currentLiveGame);
					LocalBroadcastManager.getInstance(TimerActivity.this).sendBroadcast(liveGameEditIntent);
				}
				else {

					e.printStackTrace();
					dismissProgressDialog();
					showErrorAlert("Oopps!", "Failed to start the game.\nPlease try again later.");
				}
			}
		});
	}

	/**
	 * Saves the composed message as a LiveFeed row with its type, player pointer, opposition flag
	 * and minute. On success it closes the dialog, updates the card tables, sends a push, and
	 * opens a goal share card or a success alert. For a goal it runs after the score save, so the
	 * row carries the new score.
	 */
	private void postFeed(final String msg) {
		
		final ParseObject feed = new ParseObject("LiveFeed");
		feed.put("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
		feed.put("message", msg);
		if (selectedPlayer != null)
			feed.put("player_object", ParseObject.createWithoutData("Player", selectedPlayer.getObjectId()));
		
		// score
		if (pendingEventType.equals("G")
		|| pendingEventType.equals("awayG")) {
			
			// Score in venue order, as shown on screen.
			String score = currentLiveGame.getHomeScore().intValue() + " - " + currentLiveGame.getAwayScore().intValue();
			if (!currentLiveGame.getPlayAsHome())
				score = currentLiveGame.getAwayScore().intValue() + " - " + currentLiveGame.getHomeScore().intValue();
			
			feed.put("score", score);
			feed.put("feed_type", "scored");
		}
		else if (pendingEventType.equals("yellow card")
				|| pendingEventType.equals("red card")
				|| pendingEventType.equals("second yellow card")) {
			
			// Card events keep their own type; everything else, including the ? and info events,
			// is stored as info.
			feed.put("feed_type", pendingEventType);
		}
		else {
			feed.put("feed_type", "info");
		}
		
		// additional information
		feed.put("is_opposition", new Boolean(isOpposition));
		
		minuteText = getMatchClockText(currentLiveGame);
		if (isNotBlank(minuteText)) {
			// Only the part before a plus sign is kept, so a clock text such as 45+2 is stored as
			// 45.
			feed.put("minutes", minuteText.split("\\+")[0]);
		}
		
		feed.put("updated_date", new Date());
		feed.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {

				dismissProgressDialog();
				
				if (e == null) {
					commentInput.setText("");
					if (commentDialog.isShowing()) {

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
						commentInput.clearFocus();
						commentDialog.dismiss();
					}
					
					// remember booked and sent-off players
					if (selectedPlayer != null) {
						// Only player events reach the tables, since team-level cards have a null
						// selectedPlayer. A second yellow or a red puts the player in
						// sentOffPlayers, which blocks further events for them.
						if (pendingEventType.equals("yellow card"))
							yellowCardedPlayers.put(selectedPlayer.getObjectId(), new Boolean(true));
						else if (pendingEventType.equals("second yellow card")
								|| pendingEventType.equals("red card")) {
							sentOffPlayers.put(selectedPlayer.getObjectId(), new Boolean(true));
						}
					}
					
					if (pendingEventType.equals("G")
							|| pendingEventType.equals("awayG"))
						sendPushNotification(msg, "goal_notification");
					else
						sendPushNotification(msg, "feed_notification");
					
					// With sharing on, a goal opens a share card instead of the success alert: G
					// names the user's scorer, and awayG uses the opponent card.
					if (currentTeam.isSharingEnabled()
							&& pendingEventType.equals("G")) {
						
						refreshGoalShareWithPlayer();
					}
					else if (currentTeam.isSharingEnabled()
					&& pendingEventType.equals("awayG")) {
						
						refreshGoalShare();
					}
					else {
						showSuccessAlert("Post Feed", "Success");
					}
				}
				else {
					e.printStackTrace();
					
					// For a goal, the score was already raised before this save, so the user is
					// told to correct the score by hand.
					if (pendingEventType.equals("G")
							|| pendingEventType.equals("awayG")) {
						
						showErrorAlert("Oopps!", "Failed to post Goal feed.\nPlease UPDATE the score or contact the administrator for update it.");
					}
					else {
						showErrorAlert("Oopps!", "Failed to post feed\nPlease try again later.");
					}
				}
			}
		});
	}

	/**
	 * Opens the match editor with the current team and match.
	 */
	private void openCreateLiveGame() {

		Intent intent = new Intent(TimerActivity.this, CreateLiveGameActivity.class);
		intent.putExtra("currentTeam", currentTeam);
		intent.putExtra("currentLiveGame", currentLiveGame);
		startActivity(intent);
		overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
	}

	public void btnLineUpClicked(View v) {

		if (currentLiveGame == null || currentTeam == null) {
			return;
		}

		Intent intent = new Intent(TimerActivity.this, FormationListActivity.class);
		intent.putExtra("currentTeam", currentTeam);
		intent.putExtra("currentLiveGame", currentLiveGame);
		startActivity(intent);
		overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
	}

	public void btnGroupChatClicked(View v) {
		
		if (currentLiveGame == null || currentTeam == null) {
			return;
		}

		Intent intent = new Intent(TimerActivity.this, GroupChatActivity.class);
		intent.putExtra("currentTeam", currentTeam);
		intent.putExtra("currentLiveGame", currentLiveGame);
		startActivity(intent);
		overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
	}
	
	/**
	 * Counts this match's chat messages when live chat is on, capped by the 1000-row limit. The
	 * cache-then-network policy can call back twice, and each successful call updates the count
	 * and the badge.
	 */
	private void loadChatCount() {
		
		if (currentTeam.isEnableLiveChat()) {

			final ParseQuery<ParseObject> chatMessagesQuery = ParseQuery.getQuery("Chat");
			chatMessagesQuery.whereEqualTo("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
			chatMessagesQuery.setLimit(1000);
			chatMessagesQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
			chatMessagesQuery.findInBackground(new FindCallback<ParseObject>() {
				@Override
				public void done(List<ParseObject> messages, ParseException e) {
					if (e == null) {
						chatCount = messages.size();
						refreshBadge();
					}
					else {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Picks a player of the match from playerNames, asks for confirmation, and posts a MOTM feed
	 * row. With sharing on, success opens the share card instead of an alert. motmPlayer is set on
	 * selection, before the confirmation.
	 */
	public void btnMOTMClicked(View view) {

		new MaterialDialog.Builder(TimerActivity.this)
				.title("Player of the Match")
				.items(playerNames)
				.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
					@Override
					public boolean onSelection(MaterialDialog dialog, View itemView,
							int which, CharSequence itemString) {

						if (which != -1) {
							motmPlayer = players.get(which);
							new MaterialDialog.Builder(TimerActivity.this)
									.title("Player of the Match")
									.content("Do you want to award " + motmPlayer.getName() + " as Player of the Match?")
									.positiveText("Yes")
									.onPositive(new MaterialDialog.SingleButtonCallback() {
										
										@Override
										public void onClick(MaterialDialog confirm, DialogAction action) {
											
											confirm.dismiss();

											showLoading();
											
											final String msg = "Player of the Match: " + motmPlayer.getName();
											
											// post to live feed
											final ParseObject liveFeed = ParseObject.create("LiveFeed");
											liveFeed.put("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
											liveFeed.put("message", msg);
											liveFeed.put("updated_date", new Date());
											liveFeed.put("feed_type", "MOTM");
											liveFeed.saveInBackground(new SaveCallback() {
												@Override
												public void done(ParseException e) {
													dismissProgressDialog();
													if (e == null) {
														if (currentTeam.isSharingEnabled()) {

															refreshMotmShare();
														}
														else {
															showSuccessAlert("Player of the Match", "Posted");
														}
													}
													else {
														e.printStackTrace();
														showErrorAlert("Oopps!", "There is a problem while posting your feed.\nPlease try again later.");
													}
												}
											});
										}
									})
									.negativeText("No")
									.build()
									.show();
						}
						
						return false;
					}
				})
				.positiveText("Choose")
				.negativeText("Cancel")
				.show();
	}

	/**
	 * Writes shareBitmap to share.png in the cache images folder and shares it through a
	 * FileProvider content URI, granting read permission to the receiving app. This path must
	 * match the one saveShareImage writes.
	 */
	public void btnYesClicked(View v) {

		if (shareDialog != null) {
			shareDialog.dismiss();
		}
		
		saveShareImage(getApplicationContext(), shareBitmap);
		File imagePath = new File(getApplicationContext().getCacheDir(), "images");
		File newFile = new File(imagePath, "share.png");
		Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "bradazo.live.scoring.app.fileprovider", newFile);

		if (contentUri != null) {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
			shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
			startActivity(Intent.createChooser(shareIntent, "Share Image"));
		}
	}

	/**
	 * Unlike the other dialogs, a new share dialog is built on every call to show the current
	 * shareBitmap.
	 */
	private void showShareDialog() {

		shareDialog = new MaterialDialog
				.Builder(TimerActivity.this)
				.customView(R.layout.share_dialog, false)
				.show();

		View view = shareDialog.getCustomView();
		shareImage = (ImageView) view.findViewById(R.id.shareImageView);
		shareImage.setImageBitmap(shareBitmap);
	}
	
	public void btnNoClicked(View v) {

		if (shareDialog != null) {
			shareDialog.dismiss();
		}
	}
	
	/**
	 * Captures the given card layout through its drawing cache and opens it for sharing.
	 */
	private void prepareShareImage(View view) {

		shareBitmap = captureView(view);

		showShareDialog();
	}
	
	/**
	 * Loads the team's players by name into players, playerNames and the row adapter. The
	 * cache-then-network policy can call back twice, and pendingLoads counts the calls. Only the
	 * second call loads the card tables and shows the tutorial, with the page set chosen by
	 * whether any players exist.
	 */
	private void loadPlayers() {

		pendingLoads = 0;
		
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Player");
		query.whereEqualTo("team_object", ParseObject.createWithoutData("Team", currentTeam.getObjectId()));
		query.orderByAscending("name");
		query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> players, ParseException e) {

				pendingLoads++;
				
				if (e == null) {

					// The callback parameter shadows the field, so the field is reached through
					// TimerActivity.this.
					TimerActivity.this.players = new ArrayList<>();
					playerNames = new String[players.size()];

					for (int i = 0; i < players.size(); i++) {

						ParseObject playerObject = players.get(i);
						SquadMember player = new SquadMember(playerObject);

						TimerActivity.this.players.add(player);
						TimerActivity.this.playerNames[i] = player.getName();
					}
					
					playerAdapter = new TimerAdapter(getApplicationContext(), TimerActivity.this.players);
					playerAdapter.setActionListener(playerSelectListener);
					playerList.setAdapter(playerAdapter);
				}
				else {
					e.printStackTrace();
				}

				if (pendingLoads == 2) {
					
					loadYellowAndRedCards();
					
					if (TimerActivity.this.players != null
					&& TimerActivity.this.players.size() > 0) {
						tutorialAdapter = new TimerTutorialPagerAdapter(TimerActivity.this, 1);
					}
					else {
						tutorialAdapter = new TimerTutorialPagerAdapter(TimerActivity.this, 0);
					}
					
					tutorialPager.setAdapter(tutorialAdapter);
					tutorialLayout.setVisibility(View.VISIBLE);
					tutorialVisible = true;
				}
			}
		});
	}

	/**
	 * Rebuilds the card tables from this match's LiveFeed rows that have a player and one of the
	 * three card types. A yellow card row goes to yellowCardedPlayers, and a second yellow or red
	 * goes to sentOffPlayers. On failure the same query is issued again from the callback.
	 */
	private void loadYellowAndRedCards() {
		
		final ParseQuery<ParseObject> yellowCardQuery = ParseQuery.getQuery("LiveFeed");
		yellowCardQuery.whereEqualTo("feed_type", "yellow card");
		yellowCardQuery.whereExists("player_object");
		
		final ParseQuery<ParseObject> twoYellowCardQuery = ParseQuery.getQuery("LiveFeed");
		twoYellowCardQuery.whereExists("player_object");
		twoYellowCardQuery.whereEqualTo("feed_type", "second yellow card");

		final ParseQuery<ParseObject> redCardQuery = ParseQuery.getQuery("LiveFeed");
		redCardQuery.whereExists("player_object");
		redCardQuery.whereEqualTo("feed_type", "red card");

		List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
		queries.add(yellowCardQuery);
		queries.add(twoYellowCardQuery);
		queries.add(redCardQuery);

		// The three type queries are combined with or, and the match constraint is added to the
		// combined query so that it applies to all three.
		ParseQuery<ParseObject> cardQuery = ParseQuery.or(queries);
		cardQuery.whereEqualTo("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
		cardQuery.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> feeds, ParseException e) {
				if (e == null) {

					// booked and sent-off players
					yellowCardedPlayers = new Hashtable<String, Boolean>();
					sentOffPlayers = new Hashtable<String, Boolean>();

					for (int i = 0; i < feeds.size(); i++) {
						ParseObject feed = feeds.get(i);
						ParseObject playerObject = feed.getParseObject("player_object");
						if (playerObject != null) {
							if (isNotBlank(feed.getString("feed_type"))) {
								if (feed.getString("feed_type").equals("yellow card")) {
									yellowCardedPlayers.put(playerObject.getObjectId(), new Boolean(true));
								}
								else {
									sentOffPlayers.put(playerObject.getObjectId(), new Boolean(true));
								}
							}
						}
					}
				}
				else {
					loadYellowAndRedCards(); // retry
				}
			}
		});
	}

	/**
	 * Builds and returns the view's drawing cache as the view is currently laid out.
	 */
	private Bitmap captureView(View view) {
		
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		return view.getDrawingCache();
	}
	
	/**
	 * Stitches the summary header, every adapter row and the footer into one tall bitmap as wide
	 * as the list. Rows are inflated fresh, measured to the list width with free height, laid out
	 * and cached, so rows off screen are included too.
	 */
	private Bitmap captureSummary() {

		feedHeaderView.setDrawingCacheEnabled(true);
		feedHeaderView.buildDrawingCache();
		
		int itemCount = feedAdapter.getCount();
		
		List<Bitmap> summaryBitmaps = new ArrayList<>();
		
		// Get header view as Bitmap
		Bitmap headerBitmap = Bitmap.createBitmap(feedHeaderView.getDrawingCache(true));
		summaryBitmaps.add(headerBitmap);
		
		// The slice heights add up to the canvas height. A 200 px header, two rows of 120 and 80,
		// and a 60 px footer give 460 px, with slices drawn at tops 0, 200, 320 and 400.
		int summaryHeight = 0 + feedHeaderView.getMeasuredHeight();

		// Get summary list as Bitmap
		for (int i = 0; i < itemCount; i++) {
			
			View itemView = feedAdapter.getView(i, null, summaryList);

			itemView.measure(
					View.MeasureSpec.makeMeasureSpec(summaryList.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

			itemView.layout(0, 0, itemView.getMeasuredWidth(), itemView.getMeasuredHeight());
			itemView.setDrawingCacheEnabled(true);
			itemView.buildDrawingCache();
			
			Bitmap itemBitmap = Bitmap.createBitmap(itemView.getDrawingCache(true));
			summaryBitmaps.add(itemBitmap);
			
			summaryHeight += itemView.getMeasuredHeight();
		}

		// Get footer view as Bitmap
		footerView.setDrawingCacheEnabled(true);
		footerView.buildDrawingCache();
		
		Bitmap footerBitmap = Bitmap.createBitmap(footerView.getDrawingCache(true));
		summaryBitmaps.add(footerBitmap);
		
		summaryHeight += footerView.getMeasuredHeight();
		
		// Bitmap of Summary
		Bitmap summaryBitmap;
		summaryBitmap = Bitmap.createBitmap(summaryList.getMeasuredWidth(), summaryHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(summaryBitmap);
		Paint paint = new Paint();
		int top = 0;
		
		for (int i = 0; i < summaryBitmaps.size(); i++) {

			Bitmap bitmap = summaryBitmaps.get(i);
			canvas.drawBitmap(bitmap, 0, top, paint);
			top += bitmap.getHeight();
			
			// Each slice is recycled once drawn, since only the combined bitmap is returned.
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		
		return summaryBitmap;
	}
	
	/**
	 * Writes the bitmap as a PNG to share.png in the cache images folder, creating the folder if
	 * needed. PNG is lossless, so the quality value has no effect. Errors are only logged.
	 */
	private void saveShareImage(Context context, Bitmap finalBitmap) {
		
		try {
			
			File file = new File(context.getCacheDir(), "images");
			file.mkdirs(); // create directory
			
			String shareImagePath = file + "/share.png";
			FileOutputStream out = new FileOutputStream(shareImagePath);
			
			finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Photo picked through ImagePicker, shown in the upload dialog and compressed by
	 * uploadSubmitListener.
	 */
	private Bitmap uploadedPhoto;
	/**
	 * Request code for the storage permission prompt, checked in onRequestPermissionsResult.
	 */
	private final int uploadRequestCode = 1;
	/**
	 * File being uploaded, kept in a field so the save callback can attach it to the feed row.
	 */
	private ParseFile uploadedFile;

	private MaterialDialog uploadPictureDialog;
	private EditText uploadDescriptionInput;

	private View.OnClickListener uploadCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (uploadPictureDialog.isShowing()) {
				uploadPictureDialog.dismiss();
			}
		}
	};
	
	/**
	 * Uploads the picked photo as a JPEG at quality 100, then posts a picture feed row with the
	 * file and the description text. The row is created only after the file save succeeds, since
	 * it points at the file.
	 */
	private View.OnClickListener uploadSubmitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (uploadPictureDialog.isShowing()) {
				uploadPictureDialog.dismiss();
			}
			
			showProgress("Uploading Photo...");
			
			uploadedFile = null;
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			// compress the image before uploading
			uploadedPhoto.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] image = stream.toByteArray();

			// save the image
			uploadedFile = new ParseFile("photo.jpg", image);
			uploadedFile.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					if (e != null) {
						dismissProgressDialog();
						e.printStackTrace();
						showErrorAlert("Oopps!", "There is a problem while uploading photo.\nPlease try again later");
					}
					else {

						final ParseObject feed = new ParseObject("LiveFeed");
						feed.put("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
						feed.put("feed_file", uploadedFile);
						feed.put("feed_type", "picture");
						feed.put("updated_date", new Date());
						feed.put("message", uploadDescriptionInput.getText().toString());
						feed.saveInBackground(new SaveCallback() {
							@Override
							public void done(ParseException e) {
								
								dismissProgressDialog();
								
								if (e != null) {
									e.printStackTrace();
									showErrorAlert("Oopps!", "There is a problem while uploading photo.\nPlease try again later");
								}
								else {
									showSuccessAlert("Upload Photo", "Succeeded");
								}
							}
						});
					}
				}
			});
		}
	};

	/**
	 * Uploads the cropped image the same way, without a description, then offers to connect it to
	 * the latest other post of the match.
	 */
	public void btnCropClicked(View v) {
		
		cropLayout.setVisibility(View.GONE);
		mainLayout.setVisibility(View.VISIBLE);
		
		Bitmap croppedImage = cropImage.getCroppedImage();
		
		showProgress("Uploading Photo...");
		
		uploadedFile = null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		// compress the image before uploading
		croppedImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] image = stream.toByteArray();

		// save the image
		uploadedFile = new ParseFile("photo.jpg", image);
		uploadedFile.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e != null) {
					dismissProgressDialog();
					e.printStackTrace();
					showErrorAlert("Oopps!", "There is a problem while uploading photo.\nPlease try again later");
				}
				else {

					final ParseObject feed = new ParseObject("LiveFeed");
					feed.put("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
					feed.put("feed_file", uploadedFile);
					feed.put("feed_type", "picture");
					feed.put("updated_date", new Date());
					feed.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e2) {
							
							dismissProgressDialog();
							
							if (e2 != null) {
								e2.printStackTrace();
								showErrorAlert("Oopps!", "There is a problem while uploading photo.\nPlease try again later");
							}
							else {
								
								confirmDialog = new MaterialDialog.Builder(TimerActivity.this)
										.title("Photo is uploaded successfully")
										.content("Do you want to connect this picture with the latest post?")
										.positiveText("Yes")
										.onPositive(new MaterialDialog.SingleButtonCallback() {
											@Override
											public void onClick(MaterialDialog dialog, DialogAction which) {
												
												dialog.dismiss();
												
												showProgress("Loading...");
												
												// the latest post of this game other than the picture
												ParseQuery<ParseObject> query = ParseQuery.getQuery("LiveFeed");
												query.whereEqualTo("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
												query.orderByDescending("createdAt");
												// The picture's own row is excluded, so the newest
												// earlier post is found and marked hide_separator.
												query.whereNotEqualTo("objectId", feed.getObjectId());
												query.getFirstInBackground(new GetCallback<ParseObject>() {
													@Override
													public void done(ParseObject latestFeed, ParseException e3) {
														if (e3 == null) {
															
															latestFeed.put("hide_separator", new Boolean(true));
															latestFeed.put("updated_date", new Date());
															latestFeed.saveInBackground(new SaveCallback() {
																@Override
																public void done(ParseException e4) {
																	
																	dismissProgressDialog();
																	
																	if (e4 == null) {
																		showSuccessAlert("Connect Post", "Done");
																	}
																	else {
																		e4.printStackTrace();
																		showErrorAlert("Connect Post", "A problem occurred.\nPlease try again later.");
																	}
																}
															});
														}
														else {
															e3.printStackTrace();
															dismissProgressDialog();
															// When there is no earlier post,
															// getFirstInBackground returns an error, which is
															// reported as nothing to connect.
															showErrorAlert("Connect Post", "No post can be connected with the picture");
														}
													}
												});
											}
										})
										.negativeText("No")
										.onNegative(new MaterialDialog.SingleButtonCallback() {
											@Override
											public void onClick(MaterialDialog dialog, DialogAction which) {
												dialog.dismiss();
												showSuccessAlert("Upload Photo", "Succeeded");
											}
										})
										.build();
								
								confirmDialog.show();
							}
						}
					});
				}
			}
		});
	}
	
	/**
	 * Leaves the crop view without uploading.
	 */
	public void btnCancelClicked(View v) {
		
		cropLayout.setVisibility(View.GONE);
		mainLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Moves one page forward, stopping at page index 6.
	 */
	public void tutorialNextClicked(View v) {
		
		if (tutorialPager.getCurrentItem() < 6)
			tutorialPager.setCurrentItem(tutorialPager.getCurrentItem() + 1, true);
	}
	
	public void tutorialBackClicked(View v) {

		if (tutorialPager.getCurrentItem() > 0)
			tutorialPager.setCurrentItem(tutorialPager.getCurrentItem() - 1, true);
	}
	
	public void closeTutorClicked(View v) {
		hideTutorial();
	}
	
	/**
	 * Tutorial shortcut for a goal by the first player in the list, with the same checks as the
	 * row listener's G action; it needs a non-empty players list.
	 */
	public void tutorialGClicked(View v) {

		hideTutorial();
		if (currentLiveGame.getHasStarted()
		&& yellowCardedPlayers != null && sentOffPlayers != null) {

			// the tutorial uses the first player
			selectedPlayer = players.get(0);
			
			if (sentOffPlayers.containsKey(selectedPlayer.getObjectId())) {
				showErrorAlert("Player is out", "The Player had already got a Red Card/two Yellow Cards (Out of the Game)");
			}
			else {

				pendingEventType = "G";
				isOpposition = false;
				pendingMessage = "GOAL! " + selectedPlayer.getName() + " scores!";
				showCommentDialog(pendingMessage);
			}
		}
		else if (currentLiveGame.getIsGameOver() != null
		&& currentLiveGame.getIsGameOver()) {
			showErrorAlert("The Game has ended", "Please start a new game");
		}
		else {
			showErrorAlert("The Game hasn't started yet", "Please start the game first");
		}
	}
	
	/**
	 * Tutorial shortcut for the ? statement on the first player, filed as info by postFeed.
	 */
	public void tutorialQuestionClicked(View v) {

		hideTutorial();
		if (currentLiveGame.getHasStarted()
		&& yellowCardedPlayers != null && sentOffPlayers != null) {
			
			// the tutorial uses the first player
			selectedPlayer = players.get(0);
			
			if (sentOffPlayers.containsKey(selectedPlayer.getObjectId())) {
				showErrorAlert("Player is out", "The Player had already got a Red Card/two Yellow Cards (Out of the Game)");
			}
			else {

				pendingEventType = "?";
				isOpposition = false;
				pendingMessage = selectedPlayer.getName() + " ";
				showCommentDialog(pendingMessage);
			}
		}
		else if (currentLiveGame.getIsGameOver() != null
		&& currentLiveGame.getIsGameOver()) {
			showErrorAlert("The Game has ended", "Please start a new game");
		}
		else {
			showErrorAlert("The Game hasn't started yet", "Please start the game first");
		}
	}
	
	/**
	 * Tutorial shortcut for the card action on the first player, offering Yellow/Red Card when
	 * that player is already booked.
	 */
	public void tutorialBClicked(View v) {

		hideTutorial();
		if (currentLiveGame.getHasStarted()
		&& yellowCardedPlayers != null && sentOffPlayers != null) {
			
			// the tutorial uses the first player
			selectedPlayer = players.get(0);
			
			if (sentOffPlayers.containsKey(selectedPlayer.getObjectId())) {
				showErrorAlert("Player is out", "The Player had already got a Red Card/two Yellow Cards (Out of the Game)");
			}
			else {
				
				pendingEventType = "B";
				isOpposition = false;
				
				String[] items = { "Yellow Card", "Red Card" };
				if (yellowCardedPlayers.containsKey(selectedPlayer.getObjectId()))
					items = new String[] { "Yellow/Red Card", "Red Card" };

				new MaterialDialog.Builder(TimerActivity.this)
						.title(selectedPlayer.getName() + " got a")
						.items(items)
						.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
							@Override
							public boolean onSelection(MaterialDialog dialog, View itemView,
														  int which, CharSequence itemString) {

								if (itemString != null && !itemString.toString().trim().equals("")) {
									
									pendingMessage =
											selectedPlayer.getName() + " got a " + itemString;
									
									if (itemString.toString().equalsIgnoreCase("Yellow Card"))
										pendingEventType = "yellow card";
									else if (itemString.toString().equalsIgnoreCase("Red Card"))
										pendingEventType = "red card";
									else {
										pendingMessage =
												selectedPlayer.getName() + " got a second Yellow Card";
										pendingEventType = "second yellow card";
									}
									
									showCommentDialog(pendingMessage);
								}
								
								return true; // selection accepted
							}
						})
						.positiveText("Choose")
						.negativeText("Cancel")
						.show();
			}
		}
		else if (currentLiveGame.getIsGameOver() != null
		&& currentLiveGame.getIsGameOver()) {
			showErrorAlert("The Game has ended", "Please start a new game");
		}
		else {
			showErrorAlert("The Game hasn't started yet", "Please start the game first");
		}
	}

	/**
	 * Below Android 13, reading images needs the storage permission, so it is requested first and
	 * onRequestPermissionsResult opens the picker once granted. On 13 and above the picker opens
	 * at once.
	 */
	public void uploadImageTapped(View v) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(getApplicationContext(),
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, uploadRequestCode);
		}
		else {
			ImagePicker.pickImage(this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// Results for other request codes are left to the superclass call above.
		if (requestCode != uploadRequestCode) {
			return;
		}
		
		// A denial leaves the screen as it is.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			ImagePicker.pickImage(this);
		}
	}

	/**
	 * Handles only the ImagePicker result, and a cancelled pick does nothing. The upload dialog is
	 * built once, and each time it shows the new photo with an empty description.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode != ImagePicker.REQUEST_CODE) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		else if (resultCode == RESULT_OK) {
			
			uploadedPhoto = ImagePicker.getPickedBitmap(this, requestCode, resultCode, data);
			
			if (uploadPictureDialog == null) {
				uploadPictureDialog = new MaterialDialog
						.Builder(TimerActivity.this)
						.customView(R.layout.upload_picture_dialog, false)
						.show();
			}
			else {
				uploadPictureDialog.show();
			}
			
			View view = uploadPictureDialog.getCustomView();
			
			ImageView imageUpload = (ImageView) view.findViewById(R.id.imageUpload);
			imageUpload.setImageBitmap(uploadedPhoto);
			
			uploadDescriptionInput = (EditText) view.findViewById(R.id.imageDesc);
			uploadDescriptionInput.setText("");
			
			Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(uploadCancelListener);

			Button btnUpdate = (Button) view.findViewById(R.id.btnUpdate);
			btnUpdate.setOnClickListener(uploadSubmitListener);
		}
	}
	
	/**
	 * Otherwise the Timer thread would keep posting clock updates after the screen is gone, so it
	 * is cancelled, and the three receivers registered in onCreate are removed.
	 */
	@Override
	protected void onDestroy() {
		
		// stop minute timer
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		
		// stop listening broadcasts
		LocalBroadcastManager.getInstance(TimerActivity.this).unregisterReceiver(liveGameEditedReceiver);
		LocalBroadcastManager.getInstance(TimerActivity.this).unregisterReceiver(chatReadReceiver);
		LocalBroadcastManager.getInstance(TimerActivity.this).unregisterReceiver(gameInfoReceiver);
		
		super.onDestroy();
	}
	
	/**
	 * Order matters here. Views are bound first, receivers registered, and the team and match read
	 * from the intent before any refresh uses them. updateExtraTimeFlags must run before
	 * updateStartStopButton, which reads isGameOver. Players and the chat count load last,
	 * asynchronously.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer);

		cropImage = (CropImageView) findViewById(R.id.cropImageView);
		cropLayout = (LinearLayout) findViewById(R.id.cropView);
		mainLayout = (LinearLayout) findViewById(R.id.mainView);
		tutorialLayout = (LinearLayout) findViewById(R.id.tutorialView);
		tutorialPager = (ViewPager) findViewById(R.id.viewpager);
		
		homeImage = (ImageView) findViewById(R.id.homeTeamImage);
		awayImage = (ImageView) findViewById(R.id.awayTeamImage);
		
		homeName = (AutofitTextView) findViewById(R.id.homeTeamName);
		homeInitial = (AutofitTextView) findViewById(R.id.homeTeamInitial);
		homeNameSecondary = (AutofitTextView) findViewById(R.id.homeTeamName2);
		awayName = (AutofitTextView) findViewById(R.id.awayTeamName);
		awayInitial = (AutofitTextView) findViewById(R.id.awayTeamInitial);
		awayNameSecondary = (AutofitTextView) findViewById(R.id.awayTeamName2);
		
		homeScore = (TextView) findViewById(R.id.homeTeamScore);
		awayScore = (TextView) findViewById(R.id.awayTeamScore);

		startStopButton = (Button) findViewById(R.id.startStopBtn);
		gameIndicator = (TextView) findViewById(R.id.gameIndicator);
		gameTime = (TextView) findViewById(R.id.gameTime);

		badgeLayout = (RelativeLayout) findViewById(R.id.badgeView);
		badgeCountText = (AutofitTextView) findViewById(R.id.badgeCount);
		
		lineUpLayout = (LinearLayout) findViewById(R.id.btnLineUp);
		summaryButton = (Button) findViewById(R.id.btnSummary);
		motmLayout = (LinearLayout) findViewById(R.id.btnMOTM);
		subButton = (Button) findViewById(R.id.btnSub);
		
		motmShareLayout = (LinearLayout) findViewById(R.id.motmShareLayout);
		motmPlayerName = (AutofitTextView) findViewById(R.id.motmPlayerName);
		
		goalShareLayout = (LinearLayout) findViewById(R.id.goalShareLayout);
		goalShareHomeName = (AutofitTextView) findViewById(R.id.goalShareHomeTeamName);
		goalShareScore = (AutofitTextView) findViewById(R.id.goalShareScore);
		goalShareAwayName = (AutofitTextView) findViewById(R.id.goalShareAwayTeamName);
		goalShareTeamImage = (ImageView) findViewById(R.id.goalShareTeamImage);
		goalSharePlayerName = (TextView) findViewById(R.id.goalSharePlayerName);
		
		matchShareLayout = (LinearLayout) findViewById(R.id.matchShareLayout);
		matchShareTitle = (AutofitTextView) findViewById(R.id.matchShareTitle);
		matchShareHomeName = (AutofitTextView) findViewById(R.id.matchShareHomeTeamName);
		matchShareScore = (AutofitTextView) findViewById(R.id.matchShareScore);
		matchShareAwayTeamName = (AutofitTextView) findViewById(R.id.matchShareAwayTeamName);
		matchShareTeamImage = (ImageView) findViewById(R.id.matchShareTeamImage);
		
		playerList = (ListView) findViewById(R.id.listView);

		summaryList = (ListView) findViewById(R.id.summaryListView);
		feedHeaderView = getLayoutInflater().inflate(R.layout.livefeed_header, null);
		// Header and footer are added before summaryList gets its adapter in refreshSummary.
		summaryList.addHeaderView(feedHeaderView);
		footerView = getLayoutInflater().inflate(R.layout.powered_by_bradazo, null);
		summaryList.addFooterView(footerView);
		
		headerGameIndicator = (TextView) feedHeaderView.findViewById(R.id.gameIndicator);
		headerGameTime = (AutofitTextView) feedHeaderView.findViewById(R.id.gameTime);
		
		headerHomeImage = (ImageView) feedHeaderView.findViewById(R.id.homeTeamImage);
		headerHomeName = (AutofitTextView) feedHeaderView.findViewById(R.id.homeTeamName);
		headerHomeInitial = (AutofitTextView) feedHeaderView.findViewById(R.id.homeTeamInitial);
		headerHomeScore = (TextView) feedHeaderView.findViewById(R.id.homeTeamScore);
		
		headerAwayImage = (ImageView) feedHeaderView.findViewById(R.id.awayTeamImage);
		headerAwayInitial = (AutofitTextView) feedHeaderView.findViewById(R.id.awayTeamInitial);
		headerAwayName = (AutofitTextView) feedHeaderView.findViewById(R.id.awayTeamName);
		headerAwayScore = (TextView) feedHeaderView.findViewById(R.id.awayTeamScore);
		
		headerLeague = (TextView) feedHeaderView.findViewById(R.id.teamLeague);
		headerKickOffDate = (TextView) feedHeaderView.findViewById(R.id.kickOffDate);
		headerFollowers = (AutofitTextView) feedHeaderView.findViewById(R.id.teamFollowers);
		
		// Used for the summary header date and for past kickoffs in the header clock; dateFormat
		// below has the same pattern and serves the main clock.
		shortDateFormat = new SimpleDateFormat("dd MMM");
		
		LocalBroadcastManager.getInstance(TimerActivity.this).registerReceiver(liveGameEditedReceiver, new IntentFilter("LiveGameHadEdited"));
		LocalBroadcastManager.getInstance(TimerActivity.this).registerReceiver(chatReadReceiver, new IntentFilter("ChatHadRead"));
		LocalBroadcastManager.getInstance(TimerActivity.this).registerReceiver(gameInfoReceiver, new IntentFilter("GameInfoDidChanged"));

		// The first entry must stay General Statement, since the statement pickers compare against
		// that exact text to drop the phrase.
		questionOptions = new String[] {
				"General Statement",
				"attacking corner",
				"free kick in a attacking position ",
				"attacking throw ",
				"penalty. Referee points to the spot ",
				"should have scored ",
				"lucky not to have conceded ",
				"keeper collects ",
				"play ball into box but intercepted and cleared ",
				"have lots of possession and playing well ",
				"defending corner ",
				"through on goal but keeper saves ",
				"shot on target, keeper saves "
		};

		dateFormat = new SimpleDateFormat("dd MMM");

		// get data from intent
		currentTeam = (Team) getIntent().getSerializableExtra("currentTeam");
		currentLiveGame = (Match) getIntent().getSerializableExtra("currentLiveGame");

		teamImage = (RoundedImageView) findViewById(R.id.teamImageView);
		loadImage(currentTeam.getImageUrl(), teamImage, false);
		
		titleView = (AutofitTextView) findViewById(R.id.title);
		titleView.setText(currentTeam.getAbbreviation() + " - " + currentTeam.getLeagueName());

		updateExtraTimeFlags();
		
		refreshTeams();
		
		refreshSummary();
		
		updateStartStopButton();

		loadPlayers();

		loadChatCount();
	}

	public void btnBackClicked(View v) {
	
		onBackPressed();
	}
}
