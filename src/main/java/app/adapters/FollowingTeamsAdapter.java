/*
 * Renders a list in two sections: a 'Managing' header with the managed team rows, then a
 * 'Following' header with the followed team rows, each header present only when its list is
 * non-empty. getCount, getRowType and getTeamIndex share one position scheme that maps every list
 * position to a header or to an index in managedTeams or followingTeams. getView inflates a header
 * layout or a team layout, chosen by marker id. For a team row it fills the logo, the follower
 * line, the live or upcoming status with a clock built from the match timers, and up to five
 * recent results. Taps on a followed row's button are reported through FollowingActionListener
 * with both the list position and the team's index.
 */
package app.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.daimajia.swipe.SwipeLayout;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.model.Match;
import app.model.Team;
import me.grantland.widget.AutofitTextView;
import app.util2.CircleTransform;
import app.util2.GameResults;
import bradazo.live.scoring.app.R;

public class FollowingTeamsAdapter extends BaseAdapter {
	/**
	 * Receives Delete taps and is checked for null at tap time, so it can be set after binding.
	 */
	FollowingActionListener actionListener;
	ArrayList followingTeams;
	ArrayList managedTeams;
	LayoutInflater inflater;
	Context context;


	// Interface that needs to be implemented
	public interface FollowingActionListener {
		/**
		 * position is the list row, teamIndex is the index inside that section's list, and rowType
		 * is 2 or 3 as returned by getRowType.
		 */
		public void onTeamAction(int position, Team team, int teamIndex, int rowType);
	}

	/**
	 * Both lists are kept by reference, and counts and indexes are recomputed from their current
	 * sizes on every call, so the lists should change only together with notifyDataSetChanged.
	 */
	public FollowingTeamsAdapter(Context context, ArrayList viewManagedTeamsArr, ArrayList followingTeamsArr) {
		 this.context = context;
		 inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 this.managedTeams = viewManagedTeamsArr;
		 this.followingTeams = followingTeamsArr;
	}

	/**
	 * Wraps every occurrence of text in the view's current text in red bold italic markup, then
	 * parses the whole string as HTML, so any markup already in the rest of the text is
	 * interpreted too.
	 */
	private void highlightText(TextView tv, String text) {
		Spanned highlighted = null;
		String modded = tv.getText().toString().replace(text,"<font color=\"red\"><b><i>"+text+"</i></b></font>");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			highlighted = Html.fromHtml(modded,Html.FROM_HTML_MODE_LEGACY);
		} else {
			highlighted = Html.fromHtml(modded);
        }
		tv.setText(highlighted);
	}

	/**
	 * Clock text for quarter-based matches: 'Q' plus the current period and the minutes elapsed
	 * since getStartedTime, or empty when the period is 0 or the game is over. With the timer on,
	 * time past getTimePerHalf shows as added time capped at +5. For example, with 20-minute
	 * periods in Q2, 23 minutes gives Q2 20'+3 and 31 minutes gives Q2 20'+5; zero minutes shows
	 * as 1'. With the timer off, the raw elapsed minutes are shown.
	 */
	private String getQuarterTimeText(Match objMatch) {
        String gameDuration = "";
        if (objMatch.getCurrentPeriod().intValue()>0 && !objMatch.getIsGameOver()) {
            Long timerMillis = new Date().getTime() - objMatch.getStartedTime().getTime();
            // toMinutes truncates, so 59 seconds count as 0 minutes.
            int quarterMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(timerMillis);

            int quarters = objMatch.getCurrentPeriod().intValue();
            gameDuration = "Q"+quarters;
			if (objMatch.getUseTimer()) {
				if (quarterMinutes > objMatch.getTimePerHalf().intValue()) {
					int minsBetweenQuartersAndPlays = quarterMinutes - objMatch.getTimePerHalf().intValue();
					gameDuration += " "+objMatch.getTimePerHalf()+"'+"+(minsBetweenQuartersAndPlays>5?5:minsBetweenQuartersAndPlays);
				} else {
					gameDuration += " "+(quarterMinutes==0?1:quarterMinutes)+"'";
				}
			} else {
				gameDuration += " "+quarterMinutes+"'";
			}
        }

		return gameDuration;
	}

	/**
	 * Clock text for matches played in halves, shown as a running match minute. In periods 1 and 2
	 * the earlier half is added: with 45-minute halves in period 2, 30 minutes gives 75' and 48
	 * minutes gives 90'+3, capped at +5. From period 3 on, the extra periods of getExtraTimePeriod
	 * minutes follow the two halves: with 15-minute extra periods in period 3, 10 minutes gives
	 * 100' and 17 minutes gives 105'+2, capped at +2. With the timer off, only the elapsed minutes
	 * are shown.
	 */
	private String getFootballTimeText(Match objMatch) {
        String gameDuration = "";
        if (objMatch.getCurrentPeriod()>0 && !objMatch.getIsGameOver()) {
            Long timerMillis = new Date().getTime() - objMatch.getStartedTime().getTime();
            int gameMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(timerMillis);
			int currPeriod = objMatch.getCurrentPeriod().intValue();
			int minutes = objMatch.getTimePerHalf().intValue();
            if (objMatch.getUseTimer()) {
				if (currPeriod<=2) {
					int minsSpentBeforeThisPeriod = (currPeriod-1)*minutes;
					if (gameMinutes > minutes) {
						int minsBetwHalfAndPlays = gameMinutes - minutes;
						gameDuration = currPeriod*minutes+"'+"+(minsBetwHalfAndPlays>5?5:minsBetwHalfAndPlays);
					} else {
						gameDuration = gameMinutes+minsSpentBeforeThisPeriod+"'";
					}
				} else {
					int minsPerExtraPeriod = objMatch.getExtraTimePeriod().intValue();
					int minsSpentBeforeThisPeriod = 2 * minutes + (currPeriod-3)*minsPerExtraPeriod;
					if (gameMinutes > minsPerExtraPeriod) {
						int minsBetwHalfAndPlays = gameMinutes - minsPerExtraPeriod;
						gameDuration = (2*minutes)+(minsPerExtraPeriod*(currPeriod-2))+"'+"+(minsBetwHalfAndPlays>2?2:minsBetwHalfAndPlays);
					} else {
						gameDuration = gameMinutes+minsSpentBeforeThisPeriod+"'";
					}
				}
            } else {
                gameDuration = gameMinutes+"'";
            }
		}
		
		return gameDuration;
	}	
	
	// Gets the actual position of team in managedTeams/followingTeams array
	public int getTeamIndex(int position) {
		// Example with 2 managed and 3 followed teams: positions 1 and 2 map to managed indexes 0
		// and 1, position 3 is the Following header, and positions 4 to 6 map to followed indexes
		// 0 to 2. With no managed teams, position 1 is followed index 0. Header positions give no
		// usable index (position 0 gives -1), so call this only for row types 2 and 3.
		int oldPosition = 0;
		if (managedTeams.size()>0 && position > managedTeams.size()+1) {
			oldPosition = (position - (managedTeams.size()+2));
		} else {
			oldPosition = position-1;
		}
		return oldPosition;
	}
		
	/**
	 * With no managed teams, position 0 is the Following header and every later position is a
	 * followed row.
	 */
	public int getRowType(int position) {
		int rowType = 0;  // Managing section header
		if (position==0) {
			if (managedTeams.size()>0) {
				rowType = 0;  // Managing section header
			} else {
				rowType = 1;   // Following section header
			}			
		} else {
			if (managedTeams.size()>0 && position <= managedTeams.size()) {
				rowType = 2;  // Managed team row
			} else {
				if (managedTeams.size()>0 && position == (managedTeams.size()+1)) { // Following header comes right after the managed rows
					rowType = 1;
				} else {
					rowType = 3;  // Followed team row
				}
			}
		}
		
		return rowType;
	}	
	
    /**
     * getItemViewType always reports type 0, so a recycled row can have either layout; getView
     * checks marker ids before reusing it.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }	
	
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		// Example: 2 managed and 3 followed teams give 5 rows plus 2 headers, 7 in all; both lists
		// empty give 0.
		int rowCount = 0;
		
		if (managedTeams.size()>0) { rowCount++; }  // Extra row for managed teams section header
		if (followingTeams.size()>0) { rowCount++; }  // Extra row for followed teams section header
		
		return managedTeams.size()+followingTeams.size() + rowCount;
	}

	/**
	 * Rows carry no item object; the listener receives the Team through onTeamAction instead.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final Team objTeam;

		View rowView = view;
    	
		final int rowType = getRowType(position);
		
		// headerCount marks the header layout and teamImageView marks the team layout; a recycled
		// row of the other kind is replaced.
		if (rowType==0 || rowType==1) {
			if (rowView == null || rowView.findViewById(R.id.headerCount) == null) {
				rowView = inflater.inflate(R.layout.following_listview_header, parent, false);
			}
		} else {
			if (rowView == null || rowView.findViewById(R.id.teamImageView) == null) {
				rowView = inflater.inflate(R.layout.following_listview_item, parent, false);
			}
		}

		if (rowType==0 || rowType ==1) {
			String header = "Following :";
			String countText;
			// The count reads 'team' for 0 or 1 and 'teams' only above 1, for example '3 teams'.
			if (rowType==1) {
				countText = followingTeams.size()+" team"+(followingTeams.size()>1?"s":"");								
			} else {
				header = "Managing :";
				countText = managedTeams.size()+" team"+(managedTeams.size()>1?"s":"");		
			}

	        ((TextView) rowView.findViewById(R.id.headerTitle)).setText(header);
	        ((TextView) rowView.findViewById(R.id.headerCount)).setText(countText);			

		} else {

	        int actualPosition = getTeamIndex(position);
	        if (rowType==2) { // Managed team row
	        	objTeam = (Team) managedTeams.get(actualPosition);
	        } else {
	        	objTeam = (Team) followingTeams.get(actualPosition);
	        }
	        
	        ImageView image = (ImageView) rowView.findViewById(R.id.teamImageView);
	       	        	
			if (objTeam.getImageUrl() != null && !objTeam.getImageUrl().trim().equals("")) { 
				// The logo is loaded at 100 by 100 and passed through CircleTransform, with the
				// default logo shown while loading and on error.
				Picasso.get()
				.load(objTeam.getImageUrl())
				.placeholder(R.drawable.logohead)
				.error(R.drawable.logohead)
				.resize(100, 100)				
				.transform(new CircleTransform())
				.into(image);
			} else {
				// Cancelling the pending load on this reused ImageView first stops an image
				// requested for an earlier row from replacing the default logo.
				Picasso.get().cancelRequest(image);
				image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logohead));
			}
			
			TextView teamName = (TextView) rowView.findViewById(R.id.teamName);
			teamName.setText(objTeam.getTeamName());
			
			TextView teamMembers = rowView.findViewById(R.id.teamMembers);
			// One member id is subtracted from the count, so 3 ids show '2 followers' and 2 ids
			// show '1 follower'.
			int followers = objTeam.getMemberIds().size() - 1;
			String viewerStr = followers+" follower"+(followers>1?"s":"");
			
			// Inactive teams show the status instead of a location, with the word highlighted.
			// Active teams show '| country', plus ', state' when the state is non-blank.
			if (objTeam.getTeamStatus() != null && objTeam.getTeamStatus().equals("Inactive")) {	
				viewerStr = viewerStr + " - Inactive";
				teamMembers.setText(viewerStr);
				highlightText(teamMembers, "Inactive"); 	
			} else {			
				viewerStr = viewerStr + " | " +objTeam.getCountry();
				
				if (objTeam.getState() != null && !objTeam.getState().trim().equals("")) {
					viewerStr = viewerStr + ", " + objTeam.getState();
				}				
	            teamMembers.setText(viewerStr);
	            GameResults.highlight(teamMembers, "|", "#999999");					
			}
			
			ImageView verifyIcon = (ImageView) rowView.findViewById(R.id.verifyIcon);
			TextView liveMark = (TextView) rowView.findViewById(R.id.liveMark);
			TextView upcomingMark = (TextView) rowView.findViewById(R.id.upcomingMark);
		    TextView gameIndicator = (TextView) rowView.findViewById(R.id.gameIndicator);
		    
			// Every status view is reset on each bind, because the row may be recycled from a team
			// with a different status.
			verifyIcon.setVisibility(View.GONE);
			liveMark.setVisibility(View.GONE);
			upcomingMark.setVisibility(View.GONE);
			gameIndicator.setVisibility(View.INVISIBLE);
			gameIndicator.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));	
			
			if (objTeam.getLastGame() != null) { // Team has displayable record
				gameIndicator.setVisibility(View.VISIBLE);
				boolean manualStarted = objTeam.getLastGame().getHasStarted();	
				boolean gameEnded = objTeam.getLastGame().getHasEnded();
				boolean gameOver = objTeam.getLastGame().getIsGameOver();
				boolean upcomingGame = false;
				
				// A last game that has not started, has not ended and is not over counts as
				// upcoming.
				if (!manualStarted && !gameEnded && !gameOver) { // Upcoming game
					upcomingGame = true;
				}
				
				if (upcomingGame) {
					Date startDate = objTeam.getLastGame().getKickoffTime();						
					Date today = new Date();   
					boolean gameStarted = true;
					// The UPCOMING label stays hidden once kickoff is more than 60 whole hours in
					// the past, for example 61 hours. A null kickoff shows UPCOMING with no time,
					// and the indicator turns yellow in every case.
					if(startDate!=null && startDate.before(today)) {
						long diffMillis = today.getTime() - startDate.getTime();
						int hourDiff = (int) TimeUnit.MILLISECONDS.toHours(diffMillis);
						
						if (hourDiff > 60) {  // Kickoff was more than 60 hours ago
							gameStarted = false;
						}
					}

					if (gameStarted) {  
						SimpleDateFormat spf = new SimpleDateFormat("dd MMM HH:mm");							
						String startTime = "UPCOMING" +(startDate!=null?System.getProperty("line.separator")+spf.format(startDate):"");
						upcomingMark.setText(startTime);
						upcomingMark.setVisibility(View.VISIBLE);	
					}

					gameIndicator.setBackgroundColor(ContextCompat.getColor(context, R.color.yellowBreak));
					
				} else {
					if (!upcomingGame && !gameOver) {
						liveMark.setVisibility(View.VISIBLE);	
						String gameDuration = "";
						// A running clock is shown only while the game has started and not ended;
						// 'Football' uses the halves clock and every other sport uses the quarter
						// clock.
						if (manualStarted && !gameEnded) {
							if (objTeam.getSport().equals("Football")) {
								gameDuration = getFootballTimeText(objTeam.getLastGame());
							} else {
								gameDuration = getQuarterTimeText(objTeam.getLastGame());
							}										
						} else {
							// Reached when hasEnded is set but isGameOver is not. AFL shows Q1 to
							// Q3 for periods 1 to 3 and Q4 for any other value; other sports show
							// HT, FT or ET for periods 1, 2 or 3 and nothing otherwise.
							int period = objTeam.getLastGame().getCurrentPeriod().intValue();
							if (objTeam.getSport().equals("AFL")) {
								gameDuration = (period==1?"Q1":period==2?"Q2":period==3?"Q3":"Q4");
							} else {
								gameDuration = (period==1?"HT":period==2?"FT":period==3?"ET":"");
							}
						}
						liveMark.setText(gameDuration);							
						liveMark.setTextColor(ContextCompat.getColor(context, R.color.greenLive));	
						gameIndicator.setBackgroundColor(ContextCompat.getColor(context, R.color.greenLive));
					}
					
					// A finished game hides the live mark, turns the indicator red and shows the
					// verified tick for verified teams.
					if (gameOver) {
						if (objTeam.isVerified()) {
							verifyIcon.setVisibility(View.VISIBLE);
						}
						liveMark.setVisibility(View.GONE);	
						gameIndicator.setBackgroundColor(ContextCompat.getColor(context, R.color.redOver));
					}
				}
			} else {
				// If team is verified, display verification tick
				if (objTeam.isVerified()) {
		  			verifyIcon.setVisibility(View.VISIBLE);
		  		}			
			}	
			
			// Last 5 games results
			LinearLayout last5GamesView = (LinearLayout) rowView.findViewById(R.id.last5GamesView);
			last5GamesView.setVisibility(View.GONE);				
			if (objTeam.getGamesResults().size()>0) {
				last5GamesView.setVisibility(View.VISIBLE);	
				AutofitTextView game1 = (AutofitTextView) rowView.findViewById(R.id.game1);
				AutofitTextView game2 = (AutofitTextView) rowView.findViewById(R.id.game2);
				AutofitTextView game3 = (AutofitTextView) rowView.findViewById(R.id.game3);
				AutofitTextView game4 = (AutofitTextView) rowView.findViewById(R.id.game4);
				AutofitTextView game5 = (AutofitTextView) rowView.findViewById(R.id.game5);
				AutofitTextView[] gameViews = new AutofitTextView[]{game1,game2,game3,game4,game5};
				
				for (int i=0; i<5; i++) {
					gameViews[i].setVisibility(View.GONE);	
				}
				
				// Reads results from index 4 down to 0 and fills the slots from the left, so only
				// the first five entries are used, in reverse order: results W, L, D fill the
				// slots as D, L, W. An entry other than W, D or L still uses up a slot, but that
				// slot stays GONE.
				int j=0;
				for (int i=4; i>=0; i--){
					if (objTeam.getGamesResults().size()>i) {
						gameViews[j].setVisibility(View.VISIBLE);	
						String result = (String) objTeam.getGamesResults().get(i);
						gameViews[j].setText(result);
						if (result.equals("W")) {
							gameViews[j].setBackgroundColor(ContextCompat.getColor(context, R.color.greenLive));
						} else if (result.equals("D")) {
							gameViews[j].setBackgroundColor(ContextCompat.getColor(context, R.color.bradazo_blue));
						} else if (result.equals("L")) {
							gameViews[j].setBackgroundColor(ContextCompat.getColor(context, R.color.redOver));
						} else {
							gameViews[j].setVisibility(View.GONE);	
						}
						j++;
					}
				}
			}		
			
			final SwipeLayout swipeLayout = (SwipeLayout) rowView.findViewById(R.id.swipeLayout);
			
	        Button unfollowBtn = (Button) rowView.findViewById(R.id.unfollowBtn);
	        unfollowBtn.setText("Delete");
	        
	        // The listener is rebuilt on each bind so it reports this row's position, team and
	        // index; the swipe layout is closed before the callback runs.
	        unfollowBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	swipeLayout.close();
	                if (actionListener != null) {
	                	actionListener.onTeamAction(position, objTeam, actualPosition, rowType);
	                }	
	            }
	        });
					        
	        // Managed rows hide the Delete button, so callbacks come only from followed rows.
	        if (rowType==2) {
	        	unfollowBtn.setVisibility(View.GONE);
	        } else {
	        	unfollowBtn.setVisibility(View.VISIBLE);
	        }
		}
				
		return rowView;
	}
	
	// Assign the listener that will receive the events
    public void setActionListener(FollowingActionListener listener) {
        // Replaces any earlier listener; null stops callbacks, because the tap handler checks for
        // it.
        this.actionListener = listener;
    }  
}
