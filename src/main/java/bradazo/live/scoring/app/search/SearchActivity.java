/*
 * Lists teams the current user can follow, loaded 20 at a time from the Parse "Team" class, with a
 * name prefix search and sport, country and state filters chosen in dialogs. loadTeams builds the
 * query from the search text and the filter fields, and its callback fills teams and
 * filteredTeams, which back the adapter. Scrolling near the end raises page and loads the next
 * slice, while applyFilters starts again from page 0. A tapped team passes through
 * TeamClickListener and ConfirmListener into followTeam, which saves the follow and drops that row
 * from both lists.
 */
package bradazo.live.scoring.app.search;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQuery.CachePolicy;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

import app.adapters.SearchAdapter;
import app.model.Country;
import app.model.Team;

import utils.DatabaseHelper;
import utils.EndlessScrollListener;
import app.util2.GameResults;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.setup.PremiumUserActivity;

public class SearchActivity extends BaseActivity {

	private ListView listView;
	/**
	 * Holds the teams loaded so far across all pages; the adapter is built on this list, so rows
	 * change only when this list changes and the adapter is notified.
	 */
	private ArrayList teams;
	/**
	 * Filled in step with teams, entry for entry, so followTeam can remove the same position from
	 * both lists.
	 */
	private ArrayList filteredTeams;
	private ArrayList countries;
	private boolean filterActive;
	private View loadingFooter;
	private ImageView filterImage;
	private TextView filterResult;
	private EndlessScrollListener scrollListener;
	/**
	 * Set by each loadTeams call before its query runs, and read in its callback to decide whether
	 * to clear the lists and scroll back to the top.
	 */
	private boolean queryChanged;
	/**
	 * Key of the last loaded query, built by checkQueryChanged; it is null until the first load.
	 */
	private String lastQuery;
	private EditText searchText;
	private MaterialDialog filterDialog;

	private Button sportButton;
	private Button countryButton;
	private Button stateButton;

	/**
	 * Zero-based page of results; the query skips page * pageSize rows, so page 2 skips 40.
	 */
	int page = 0;
	private boolean hasMore = true;
	private int pageSize = 20;
	private boolean hasFilter = false;
	SearchAdapter adapter;

	/**
	 * Index of the chosen item in each picker dialog; -1 means no item is preselected.
	 */
	private int countryIndex = -1;
	/**
	 * Sports offered by the sport picker; the list is replaced whenever a country is chosen.
	 */
	private String[] sports = new String[] { "Football" };
	private int sportIndex = -1;
	private int stateIndex = -1;

	private String sport;
	private String country;
	private String state;

	/**
	 * Builds a key from the search text and the three filters and compares it with the last key; a
	 * change resets paging to page 0. Null filters join as the text "null", so "Uni" with only
	 * Australia chosen gives "UniAustralianullnull". The first call only stores the key and
	 * reports no change.
	 */
	private boolean checkQueryChanged() {
		String query = searchText.getText().toString() + this.country
				+ this.sport + this.state;
		if (this.lastQuery == null) {
			this.lastQuery = query;
		} else if (!this.lastQuery.equals(query)) {
			this.scrollListener.reset();
			this.page = 0;
			this.lastQuery = query;
			return true;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		// The footer is inflated once, and loadTeams adds or removes it depending on whether more
		// pages may exist.
		LayoutInflater li = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
		loadingFooter = li.inflate(R.layout.loading_footer, null, false);
		this.teams = new ArrayList();
		this.filteredTeams = new ArrayList();

		filterImage = findViewById(R.id.filterImage);
		filterResult = findViewById(R.id.filterResult);
		listView = findViewById(R.id.listView);
		searchText = findViewById(R.id.search_text);
		searchText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The keyboard's search action takes the same path as submitting the filter
				// dialog.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					applyFilters();
					return true;
				}
				return false;
			}
		});

		listView.setOnItemClickListener(new TeamClickListener(this));

		scrollListener = new EndlessScrollListener() {

			@Override
			public boolean onLoadMore(int page, int totalItemsCount) {
				// Load the next page unless a load is already running
				if (!scrollListener.isLoading() && hasMore) {
					// The load is marked as running before the request. On success the loadTeams
					// callback clears the mark; on failure it moves page back so the next scroll
					// asks for the same page again.
					scrollListener.setLoading(true);
					SearchActivity.this.page++;

					Log.d("Bradazo",
							"Current Page :" + page + ", Total Item Counts :"
									+ totalItemsCount
									+ ", Previous Total Item :"
									+ scrollListener.getPreviousTotal());
					loadTeams(CachePolicy.NETWORK_ONLY);
				}

				return hasMore;
			}
		};

		listView.setOnScrollListener(scrollListener);

		// The first load may use cached results. Under this policy Parse can call back twice, once
		// from the cache and once from the network; both calls see page 0, so each one clears the
		// lists before filling them.
		loadTeams(CachePolicy.CACHE_THEN_NETWORK);

		// Countries come from the local database and are read synchronously here, on the main
		// thread.
		countries = loadCountries();

	}

	/**
	 * Follows a team once the user has confirmed, then drops its row at position from both lists.
	 * A private team gets a "request" record in FollowersActivity, which loadTeams already leaves
	 * out; any other team gets the user id added to members_array. The caller shows loading first,
	 * and each save callback dismisses it whether the save succeeds or fails.
	 */
	final void followTeam(final Team team, final int position) {
		if (team.isPrivateTeam()) {
			final ParseObject followerRequest = new ParseObject(
					"FollowersActivity");
			followerRequest.put("user_object", getCurrentParseUser());
			ParseObject teamObject = ParseObject.createWithoutData("Team",
					team.getObjectId());
			followerRequest.put("team_object", teamObject);
			followerRequest.put("team_object_id", team.getObjectId());
			followerRequest.put("user_object_id", getUserId2());
			followerRequest.put("type", "request");
			followerRequest.saveInBackground(new SaveCallback() {

				@Override
				public void done(ParseException e) {
					dismissProgressDialog();
					if (e != null) {
						e.printStackTrace();
						showErrorAlert("Oops!",
								"There is a problem while following the club.\nPlease try again later.");
					} else {
						showSuccessAlert("Follow request is submitted", null);
						// The row is removed only after the save succeeds, so a failed follow
						// leaves it in place.
						teams.remove(position);
						filteredTeams.remove(position);
						adapter.notifyDataSetChanged();
					}
				}
			});
		} else {
			// Appends to the local team's list, then saves the whole array onto a pointer to the
			// stored team.
			team.getMemberIds().add(getUserId2());
			ParseObject teamObject = ParseObject.createWithoutData("Team",
					team.getObjectId());
			teamObject.put("members_array", team.getMemberIds());

			teamObject.saveInBackground(new SaveCallback() {

				@Override
				public void done(ParseException e) {
					dismissProgressDialog();
					if (e != null) {
						e.printStackTrace();
						showErrorAlert("Oops!",
								"There is a problem while following the club.\nPlease try again later.");
					} else {
						// The Followers record is queued with saveEventually, so the success alert
						// does not wait for it.
						ParseObject followers = new ParseObject("Followers");
						followers.put("user_object", getCurrentParseUser());
						followers.put("user_object_id", getUserId2());
						followers.put("team_object", ParseObject
								.createWithoutData("Team", team.getObjectId()));
						followers.put("team_object_id", team.getObjectId());
						followers.saveEventually();

						showSuccessAlert("Success", null);
						teams.remove(position);
						filteredTeams.remove(position);
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	/**
	 * Clears the labels and filter values but keeps the picker indexes; applyFilters resets the
	 * indexes when it finds all three values null.
	 */
	private void resetFilterLabels() {
		this.sportButton.setText("Select Sport");
		this.countryButton.setText("Select Country");
		this.stateButton.setText("Select State");
		this.sport = null;
		this.country = null;
		this.state = null;
	}

	/**
	 * Starts a fresh load from page 0 with the current search text and filters, and shows which
	 * filters are active above the list.
	 */
	private void applyFilters() {
		showLoading();
		// a submitted search or filter starts again from the first page
		this.page = 0;
		this.scrollListener.reset();

		if (this.sport == null && this.country == null && this.state == null) {
			// if cleared reset to default list
			this.countryIndex = -1;
			this.sportIndex = -1;
			this.stateIndex = -1;
			this.filterActive = false;
			// NETWORK_ONLY skips the cache, so results come only from the server.
			loadTeams(CachePolicy.NETWORK_ONLY);
			this.filterResult.setText("");
			filterResult.setVisibility(View.GONE);
		} else {
			// apply Filters
			String resultText = "";
			// For example, country Australia with sport AFL gives a label listing Country and then
			// Sport, each value in black.
			filterActive = true;
			loadTeams(CachePolicy.NETWORK_ONLY);
			if (this.country != null) {
				resultText += "Country: <font color=\"#000000\">"
						+ this.country + "</font>  ";
			}

			if (this.sport != null) {
				resultText += "Sport: <font color=\"#000000\">" + this.sport
						+ "</font>  ";
			}
			if (this.state != null) {
				resultText += "State: <font color=\"#000000\">" + this.state
						+ "</font>  ";
			}

			GameResults.setHtmlText(this.filterResult, resultText);
			filterResult.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the team query for the current page and filters, and in its callback merges the
	 * results into the lists and refreshes the list view. The query leaves out teams the user
	 * belongs to, has requested or is blocked from, as well as inactive and unpublished teams, and
	 * sorts the rest newest first.
	 */
	private void loadTeams(final CachePolicy policy) {
		ParseQuery<ParseObject> followerRequest = ParseQuery
				.getQuery("FollowersActivity");
		followerRequest.whereEqualTo("user_object_id", getUserId2());
		followerRequest.whereEqualTo("type", "request");

		ParseQuery<ParseObject> followerBlock = ParseQuery
				.getQuery("FollowersActivity");
		followerBlock.whereEqualTo("user_object_id", getUserId2());
		followerBlock.whereEqualTo("type", "block");

		List<ParseQuery<ParseObject>> queries = new ArrayList<>();
		queries.add(followerRequest);
		queries.add(followerBlock);
		// A record of either type, request or block, is enough to hide a team.
		ParseQuery<ParseObject> followerObject = ParseQuery.or(queries);

		// Now create the real request
		ParseQuery<ParseObject> teamQuery = ParseQuery.getQuery("Team");
		teamQuery.whereNotEqualTo("members_array", getUserId2());// Invert so
																// that we
																// don't include
																// the users own
																// teams and
																// they can't
																// accidently
																// follow it.
		// dont show teams already requested or blocked
		teamQuery.whereDoesNotMatchKeyInQuery("objectId", "team_object_id",
				followerObject);
		teamQuery.whereNotEqualTo("team_status", "Inactive");
		teamQuery.whereNotEqualTo("is_unpublished", new Boolean("true"));
		teamQuery.orderByDescending("createdAt");
		// These pointers are fetched with each team, so their data comes back in the same
		// response.
		teamQuery.include("created_by");
		teamQuery.include("last_game_object");
		teamQuery.setCachePolicy(policy);

		// filters
		this.hasFilter = false;
		if (this.sport != null) {
			teamQuery.whereEqualTo("sport", this.sport);
			this.hasFilter = true;
		}
		if (this.country != null) {
			teamQuery.whereEqualTo("country", this.country);
			this.hasFilter = true;
		}
		if (this.state != null) {
			teamQuery.whereEqualTo("state", this.state);
			this.hasFilter = true;
		}
		String text = searchText.getText().toString().trim();
		if (!text.equals("")) {
			// The prefix match uses the trimmed text with its first letter upper-cased, so "
			// united" becomes "United"; the trimmed text is then written back to the box.
			String capsText = text.substring(0, 1).toUpperCase() + text.substring(1);
			teamQuery.whereStartsWith("team_name", capsText);
			searchText.setText(text);
		}

		// Must run before setSkip: a changed key resets page to 0, so a new query starts from its
		// first page.
		this.queryChanged = checkQueryChanged();
		teamQuery.setLimit(pageSize);
		teamQuery.setSkip(page * pageSize);

		teamQuery.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> parseObjects, ParseException e) {
				if (e == null) {
					// A full page of 20 means more results may follow, so the footer stays; a page
					// of 7 marks the end and removes it.
					if (parseObjects.size() == pageSize) {
						// Add loading footer
						if (listView.getFooterViewsCount() == 0)
							listView.addFooterView(loadingFooter);
						hasMore = true;
					} else {
						// Remove loading footer
						listView.removeFooterView(loadingFooter);
						hasMore = false;
					}
					// A first page or a new query replaces the list; later pages of the same query
					// are added to the end.
					if ((page == 0) || (queryChanged)) {
						filteredTeams.clear();
						teams.clear();
					}

					if (parseObjects.size() > 0) {
						for (int i = 0; i < parseObjects.size(); i++) {

							ParseObject teamData = parseObjects.get(i);

							Team team = new Team(teamData);
							// Null names and countries become empty strings, so Team readers get
							// strings only.
							if (team.getTeamName() == null)
								team.setTeamName("");
							if (team.getCountry() == null)
								team.setCountry("");

							teams.add(team);
							filteredTeams.add(team);
						}
					}

					// update display even if theres no data
					dismissProgressDialog();
					Parcelable state = null;
					// Saving and restoring the list state around the refresh keeps the scroll
					// position when a page is added; a new query scrolls to the top instead.
					if (!queryChanged) {
						state = listView.onSaveInstanceState();// Save
																// scroll
																// position
					}

					// The adapter is created on the first successful load and reused after that,
					// always over teams.
					if (adapter == null) {
						adapter = new SearchAdapter(getApplicationContext(),
								teams);
						listView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}

					if (queryChanged) {
						listView.smoothScrollToPosition(0);
					} else {
						// Restore previous position
						listView.onRestoreInstanceState(state);
					}
					scrollListener.setLoading(false);
				} else {
					e.printStackTrace();
					dismissProgressDialog();
					if (scrollListener.isLoading()) {
						// the next page did not come: ask for it again on the next scroll
						page--;
						scrollListener.reset();
					}
				}

			}
		});

	}

	/**
	 * Retrieve list of countries
	 */
	private ArrayList loadCountries() {

		// Reads every country, ordered by country_order and then name, into Country items; an
		// empty table gives an empty list.
		ArrayList countries = new ArrayList();
		DatabaseHelper db = DatabaseHelper.getInstance(this);
		SQLiteDatabase database = db.getReadableDatabase();

		Cursor cursor = database
				.rawQuery(
						"SELECT * FROM countries ORDER BY country_order, name ASC",
						null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Country countryItem = new Country();
				countryItem.setNumber(cursor.getInt(cursor
						.getColumnIndex("country_id")));
				countryItem.setName(cursor.getString(cursor
						.getColumnIndex("name")));
				countries.add(countryItem);
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();

		return countries;

	}

	/**
	 * retrieve list of states
	 */
	private ArrayList loadStates(String country) {
		ArrayList states = new ArrayList();
		DatabaseHelper db = DatabaseHelper.getInstance(this);
		SQLiteDatabase database = db.getReadableDatabase();

		// The country name is bound as a parameter and matched to its id by the subquery; an
		// unknown name yields no states.
		Cursor cursor = database
				.rawQuery(
						"SELECT * FROM zone WHERE country_id = (SELECT country_id FROM countries WHERE name = ?) ORDER BY name ASC",
						new String[] { country });
		if (cursor != null && cursor.moveToFirst()) {
			do {
				states.add(cursor.getString(cursor.getColumnIndex("name")));

			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();

		return states;
	}

	/**
	 * Shown when a user who is not premium already follows three teams; Yes opens the premium
	 * screen and No just closes the dialog.
	 */
	final void showPremiumPrompt() {
		new MaterialDialog.Builder(this)
				.title("You cannot follow more than 3 teams")
				.content("Do you want to upgrade?").positiveText("Yes")
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog,
							DialogAction which) {
						dialog.dismiss();
						Intent intent = new Intent(SearchActivity.this,
								PremiumUserActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.push_to_left_in,
								R.anim.push_to_left_out);
					}
				}).negativeText("No")
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog,
							DialogAction which) {
						dialog.dismiss();
					}
				}).build().show();
	}

	/**
	 * Builds the filter dialog on first use and reopens the same dialog after that, so selections
	 * and button labels persist between openings. The filter buttons are looked up once from the
	 * dialog's view, and the picker handlers write their labels through these fields.
	 */
	public void btnFilterClicked(View view) {

		if (filterDialog == null) {
			filterDialog = new MaterialDialog.Builder(this).customView(
					R.layout.filter_dialog, false).show();
		} else {
			filterDialog.show();
		}

		View filterView = filterDialog.getCustomView();

		if ((sportButton == null) || (countryButton == null)
				|| (stateButton == null)) {

			sportButton = filterView.findViewById(R.id.btnSportFilter);
			countryButton = filterView
					.findViewById(R.id.btnCountryFilter);
			stateButton = filterView.findViewById(R.id.btnStateFilter);
		}

	}

	public void clearSearchClicked(View view) {
		String searchTextString = searchText.getText().toString();
		// Reloads only when there was text to clear.
		if (searchTextString != null && !searchTextString.trim().equals("")) {
			searchText.setText("");
			applyFilters();
		}
	}

	public void premiumClicked(View view) {
		Intent intent = new Intent(this, PremiumUserActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_to_left_in,
				R.anim.push_to_left_out);
	}

	/**
	 * Lists country names in the order loadCountries read them, with the current choice
	 * preselected.
	 */
	public void selectCountryClicked(View view) {
		if (countries != null) {
			final String[] countryarray = new String[countries.size()];
			for (int i = 0; i < countries.size(); i++) {
				Country countryItem = (Country) countries.get(i);
				countryarray[i] = countryItem.getName();
			}

			new MaterialDialog.Builder(this).title("Select Country")
					.items(countryarray)
					.itemsCallbackSingleChoice(countryIndex, new MaterialDialog.ListCallbackSingleChoice() {
						@Override
						public boolean onSelection(MaterialDialog dialog,
								View view, int which, CharSequence text) {
							if (which != -1) {
								// Choosing a different country clears state and sport. States
								// belong to a country, and the sport list may shrink: index 1 is
								// Football in Australia's two-item list but out of range in the
								// one-item list.
								if (countryIndex != which) {// reset if other
															// country is
															// chosen
									stateButton.setText("Select State");
									state = null;
									stateIndex = -1;

									sportButton.setText("Select Sport");
									sport = null;
									sportIndex = -1;
								}
								countryButton.setText(text);
								country = (String) text;
								countryIndex = which;
								if (country.equals("Australia")) {
									sports = new String[] { "AFL", "Football" };
								} else {
									sports = new String[] { "Football" };

								}
							}
							return true;
						}
					}).positiveText("Choose").negativeText("Cancel").show();

		}
	}

	/**
	 * Offers the sports for the chosen country; the list holds Football alone until Australia is
	 * picked.
	 */
	public void selectSportClicked(View view) {

		new MaterialDialog.Builder(this).title("Select Sport")
				.items(sports)
				.itemsCallbackSingleChoice(sportIndex, new MaterialDialog.ListCallbackSingleChoice() {
					@Override
					public boolean onSelection(MaterialDialog dialog, View view,
							int which, CharSequence text) {
						if (which != -1) {
							sportButton.setText(text);
							sport = (String) text;
							sportIndex = which;
						}
						return true;
					}
				}).positiveText("Choose").negativeText("Cancel").show();
	}

	/**
	 * States are loaded again for the chosen country on each tap; with no country chosen, the tap
	 * does nothing.
	 */
	public void selectStatesClicked(View view) {
		if (country != null) {
			ArrayList states = loadStates(country);

			new MaterialDialog.Builder(SearchActivity.this).title("Select State")
					.items(states).itemsCallbackSingleChoice(stateIndex, new MaterialDialog.ListCallbackSingleChoice() {
						@Override
						public boolean onSelection(MaterialDialog dialog,
								View view, int which, CharSequence text) {
							if (which != -1) {
								stateButton.setText(text);
								state = (String) text;
								stateIndex = which;
							}
							return true;
						}
					}).positiveText("Choose").negativeText("Cancel").show();

		}
	}

	/**
	 * Applies whatever the pickers hold and starts again from page 0.
	 */
	public void submitFilterClicked(View view) {
		filterDialog.dismiss();
		applyFilters();
	}

	/**
	 * Closing keeps the chosen values in the fields, so later loads, including the next page,
	 * still read them.
	 */
	public void filterCloseClicked(View view) {
		filterDialog.dismiss();
	}

	/**
	 * Clears the pickers only; the list reloads when the filters are next submitted.
	 */
	public void resetFilterClicked(View view) {
		resetFilterLabels();
	}

}
