/*
 * Collects a team's name, abbreviation, sport, country, optional state, league, email and three
 * switches, then creates or updates a Parse "Team" object from them. When the launching intent
 * carries a "currentTeam" extra, the form is pre-filled and saving updates that team by object id;
 * otherwise a new team is built with the current user as creator, and a "Followers" record is
 * added once it saves. A picked image goes through a crop panel that swaps visibility with the
 * main layout, and the confirmed crop is uploaded as a ParseFile before the team is saved.
 * Floating-label visuals and the Next button's enabled state are driven by numeric view tags.
 */
package bradazo.live.scoring.app.setup;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import app.model.Country;
import app.model.Team;
import utils.DatabaseHelper;
import app.util2.ImagePicker;

import com.afollestad.materialdialogs.MaterialDialog;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.following.NewTeamActivity;

public class CreateTeamActivity extends BaseActivity {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; being a
     * final field with a constant initializer lets it serve as a switch case label.
     */
    private final int permissionRequestCode = 1;
    /**
     * Rebuilt on every submit and read inside the upload callback, which attaches it to the team
     * only after the upload succeeds.
     */
    private ParseFile imageFile;
    /**
     * Choices for the sport dialog; set to AFL plus Football whenever Australia is the country,
     * and back to Football alone for any other country.
     */
    private String[] sportOptions = new String[]{"Football"};

	private EditText teamNameInput;
	private EditText abbreviationInput;
    private EditText leagueInput;
	private EditText emailInput;
    private Button sportButton;
    private Button countryButton;
    private Button stateButton;
    private Switch privateSwitch;
    private Switch liveChatSwitch;
    private Switch sharingSwitch;

    /**
     * Country rows from the local database in query order; countryNames is built in the same
     * order, so a dialog index is also an index into this list.
     */
    private ArrayList countries;
    private String[] countryNames;

    private Button nextButton;

    /**
     * Object being saved: a new Team for creation, or an id-only reference to the existing team
     * when editing.
     */
    private ParseObject teamObject;
    private Team currentTeam;

    private RoundedImageView teamImageView;
    private LinearLayout contentLayout;
    private Button uploadButton;
    /**
     * -1 means nothing selected; passed to the country dialog as the preselected row and compared
     * with a new pick to decide whether sport and state must be reset.
     */
    private int selectedCountryIndex = -1;
    private int selectedStateIndex = -1;

    private ImageButton backButton;

    private CropImageView cropImageView;
    private LinearLayout mainLayout;
    private LinearLayout cropLayout;
    /**
     * Null until a crop is confirmed; when non-null, submit uploads it as the team image.
     */
    private Bitmap croppedBitmap;
    private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_team);

        titleView = findViewById(R.id.title);

		teamNameInput = findViewById(R.id.teamName);
		abbreviationInput = findViewById(R.id.teamNameAbbreviation);
        sportButton = findViewById(R.id.teamSport);
        countryButton = findViewById(R.id.teamCountry);
        leagueInput = findViewById(R.id.teamLeague);
        emailInput = findViewById(R.id.teamEmail);
        stateButton = findViewById(R.id.teamState);
        uploadButton = findViewById(R.id.uploadBtn);
        teamImageView = findViewById(R.id.teamImageView);
        contentLayout = findViewById(R.id.myContentView);
        nextButton = findViewById(R.id.nextBtn);
        privateSwitch = findViewById(R.id.privateTeamSwitch);
        liveChatSwitch = findViewById(R.id.liveChatSwitch);
        sharingSwitch = findViewById(R.id.sharingEnabledSwitch);

        backButton = findViewById(R.id.btnBack);

        cropLayout = findViewById(R.id.cropView);
        mainLayout = findViewById(R.id.mainView);
        cropImageView = findViewById(R.id.cropImageView);
        //set initial crop type to oval
        cropImageView.setCropShape(CropImageView.CropShape.OVAL);
        //set fixed aspect ratio
        cropImageView.setFixedAspectRatio(true);
        //set aspect ratio to 1:1
        cropImageView.setAspectRatio(1, 1);

        // The four text fields share one listener, so each focus change runs togglePlaceholder for
        // that field.
        teamNameInput.setOnFocusChangeListener(focusListener);
		abbreviationInput.setOnFocusChangeListener(focusListener);
		leagueInput.setOnFocusChangeListener(focusListener);
		emailInput.setOnFocusChangeListener(focusListener);

        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the Done action hides the keyboard, but returning true consumes every
                // editor action on this field.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    clearFocusAndHideKeyboard();
                }
                return true;
            }
        });

		// Loaded before populateFields, which searches this list to set selectedCountryIndex.
		countries = loadCountries();

        // A serialized Team extra switches the screen into edit mode.
        if(getIntent().getSerializableExtra("currentTeam") != null){
            currentTeam = (Team) getIntent().getSerializableExtra("currentTeam");
            titleView.setText("Edit Team");
            populateFields();
        }

        if(getIntent().getBooleanExtra("hideBackBtn", false)){
	        backButton.setVisibility(View.GONE);
        }

        setupHideKeyboardOnTouch(mainLayout);
	}

    /**
     * Casts without checking, so it must only be attached to EditText views.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener(){
		public void onFocusChange(View v, boolean hasFocus){
			EditText et = (EditText)v;
			togglePlaceholder(et, hasFocus);
		}
	};

	/**
	 * Fills the form from currentTeam and sets button text to black so prefilled choices look
	 * selected rather than like grey placeholders.
	 */
	private void populateFields(){
        teamNameInput.setText(currentTeam.getTeamName());
        abbreviationInput.setText(currentTeam.getAbbreviation());
        sportButton.setText(currentTeam.getSport());
        sportButton.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
        countryButton.setText(currentTeam.getCountry());
        countryButton.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
        stateButton.setText(currentTeam.getState());
        stateButton.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
        leagueInput.setText(currentTeam.getLeagueName());
        emailInput.setText(currentTeam.getLinkedEmail());
        privateSwitch.setChecked(currentTeam.isPrivateTeam());
        liveChatSwitch.setChecked(currentTeam.isEnableLiveChat());
        sharingSwitch.setChecked(currentTeam.isSharingEnabled());
        // Linear scan by country name; the last match wins, and the index stays -1 when the name
        // is not in the list.
        for(int i = 0; i < countries.size(); i += 1){
            if(((Country) countries.get(i)).getName().equals(currentTeam.getCountry())) selectedCountryIndex = i;
        }
        // Keeps the sport choices consistent with a prefilled Australian team, matching what the
        // country dialog would set.
        if("Australia".equals(currentTeam.getCountry())) sportOptions = new String[]{"AFL", "Football"};

        if(isNotBlank(currentTeam.getImageUrl())){
	        loadImage(currentTeam.getImageUrl(), teamImageView, false);
	        uploadButton.setBackground(null);
        }

        // Tags "1" to "4" mark the four text fields; toggling focus on then off runs the unfocused
        // branch for the prefilled text, showing the labels and recomputing the Next button.
        for(int i = 1; i <=4; i += 1){
	        EditText et = (EditText) findViewByTag(contentLayout, "" + i);
	        togglePlaceholder(et, true);
	        togglePlaceholder(et, false);
        }
	}

	/**
	 * Enables Next only when all four label views tagged 301 to 304 are visible (each text field
	 * holds non-blank text) and sport and country are no longer placeholders; state is not
	 * required.
	 */
	private void updateNextButton(){
		boolean enable = true;
		for(int i = 301; i <= 304; i += 1){
			if(findViewByTag(contentLayout, "" + i).getVisibility() != View.VISIBLE){
				enable = false;
				break;
			}
		}

		if(enable){
			if(sportButton.getText().toString().equalsIgnoreCase("Select Sport")){
				enable = false;
			}
		}

		if(enable){
			if(countryButton.getText().toString().equalsIgnoreCase("Select Country")){
				enable = false;
			}
		}

		if(enable){
			nextButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btn_yellow_rad5));
			nextButton.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
			nextButton.setEnabled(true);
		}else{
			nextButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btn_white_rad5));
			nextButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grey_204));
			nextButton.setEnabled(false);
		}
	}

	/**
	 * Tag scheme: a field tagged n owns a placeholder tagged n+100, an underline tagged n+200 and
	 * a label tagged n+300; for example field 2 uses 102, 202 and 302. If any of the three is
	 * missing, nothing changes.
	 */
	private void togglePlaceholder(EditText editText, boolean hasFocus){
		int eTag = Integer.valueOf(editText.getTag().toString());
		Log.e("Toggle Placeholder", "EditText Tag =" + eTag + ", hasFocus:" + hasFocus);
		View placeHolder = findViewByTag(contentLayout, "" + (eTag + 100));
		View dropLine = findViewByTag(contentLayout, "" + (eTag + 200));
		View selectedText = findViewByTag(contentLayout, "" + (eTag + 300));

		if(placeHolder != null && dropLine != null && selectedText != null) {
			// Gaining focus hides the placeholder and shows the underline; only losing focus
			// recomputes the Next button.
			if (hasFocus){
				placeHolder.setVisibility(View.INVISIBLE);
				dropLine.setVisibility(View.VISIBLE);
			}else{
				// Whitespace-only text counts as empty and is cleared, so the placeholder shows
				// again.
				if(editText.getText().toString().trim().equals("")){
					editText.setText("");
					placeHolder.setVisibility(View.VISIBLE);
					dropLine.setVisibility(View.INVISIBLE);
					selectedText.setVisibility(View.INVISIBLE);
				}else{
					dropLine.setVisibility(View.VISIBLE);
					selectedText.setVisibility(View.VISIBLE);
				}
				updateNextButton();
			}
		}
	}

	/**
	 * Leaves croppedBitmap unchanged, so an earlier confirmed crop is still the one uploaded.
	 */
	public void btnCancelClicked(View v){
        cropLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Takes the crop, shows it as a circular drawable, keeps the drawable's bitmap for upload,
     * then returns to the main layout.
     */
    public void btnCropClicked(View v){
        Bitmap cropped = cropImageView.getCroppedImage();

        RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), cropped);
        roundedDrawable.setCircular(true);
        croppedBitmap = roundedDrawable.getBitmap();
        teamImageView.setImageDrawable(roundedDrawable);
        // Removes the upload button's background so it no longer covers the chosen picture.
        uploadButton.setBackground(null);

        cropLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
    }

	public void btnBackClicked(View v){
        finish();
        overridePendingTransition(R.anim.push_to_right_in, R.anim.push_to_right_out);
    }

	/**
	 * Validates every required field first and joins all the messages into one alert; for example,
	 * a blank name and a blank email give two lines, and the method returns before any upload or
	 * save.
	 */
	public void submitClicked(View v){
		String errorMessage = "";

        //validation
        if (isBlank(teamNameInput.getText().toString().trim())) {
            errorMessage += "Team Name is required\n";
        }
		if (isBlank(abbreviationInput.getText().toString().trim())) {
			errorMessage += "Team Name Abbreviation is required\n";
		}
		if (sportButton.getText().toString().equalsIgnoreCase("Select Sport") || sportButton.getText().toString().trim().equals("")) {
			errorMessage += "Sport is required\n";
		}
		if (countryButton.getText().toString().equalsIgnoreCase("Select Country") || countryButton.getText().toString().trim().equals("")) {
            errorMessage += "Country is required\n";
        }
        if (isBlank(leagueInput.getText().toString().trim())) {
            errorMessage += "Team League is required\n";
        }
        if (isBlank(emailInput.getText().toString().trim())) {
            errorMessage += "Email Address is required\n";
        }
		if (isNotBlank(errorMessage)) {
			showErrorAlert("Field Required", errorMessage);
			return;
		}
		// Reset so a file from an earlier submit is never reused.
		imageFile = null;

        if(croppedBitmap != null){
	        ByteArrayOutputStream stream = new ByteArrayOutputStream();
	        // JPEG at quality 100, held in memory and wrapped as "image.jpg".
	        croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
	        byte[] image = stream.toByteArray();

	        imageFile = new ParseFile("image.jpg", image);
        }

        teamObject = null;
        // A new team records the creator and gets a list holding the current user's id for both
        // members_array and managers_array.
        if(currentTeam == null){
	        showProgress("Creating a new team...");
            teamObject = new ParseObject("Team");
            teamObject.put("created_by", getCurrentParseUser());

            ArrayList managers = new ArrayList<String>();
            managers.add(getUserId2());
            teamObject.put("members_array", managers);

            ArrayList members = new ArrayList<String>();
            members.add(getUserId2());
            teamObject.put("managers_array", managers);
        }else{
	        showProgress("Updating...");
	        teamObject = ParseObject.createWithoutData("Team", currentTeam.getObjectId());
        }

		// The image upload runs first and saveTeam is chained in its callback, so image_file
		// refers to an uploaded file; if the upload fails, the progress dialog is closed and the
		// team is not saved.
		if(imageFile != null) {
			imageFile.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					if (e != null) {
						dismissProgressDialog();
						e.printStackTrace();
						showErrorAlert("Oopps!", "There is a problem while uploading picture\nPlease try again later.");
					} else {
						teamObject.put("image_file", imageFile);
						saveTeam();
					}
				}
			});
		}else{
			saveTeam();
		}
	}

    /**
     * Moving focus to the main layout takes it from any text field, which triggers that field's
     * focus-loss handling before the keyboard hides.
     */
    private void clearFocusAndHideKeyboard(){
		mainLayout.requestFocus();
		hideKeyboard(this);
    }

    /**
     * Copies the form into teamObject and saves it; teamObject must already be set up by
     * submitClicked.
     */
    private void saveTeam(){
        String teamName = teamNameInput.getText().toString().trim();
        // Capitalizes the first character only; validation guarantees a non-empty trimmed name,
        // e.g. "rovers fc" becomes "Rovers fc".
        teamName = teamName.substring(0,1).toUpperCase() + teamName.substring(1);
        teamObject.put("team_name", teamName);
        teamObject.put("sport", sportButton.getText().toString());
        teamObject.put("abbreviation", abbreviationInput.getText().toString().trim());
        teamObject.put("country", countryButton.getText().toString());
        teamObject.put("league_name", leagueInput.getText().toString().trim());
        teamObject.put("linked_email_address", emailInput.getText().toString().trim());
        teamObject.put("team_status", "Active");
        teamObject.put("is_private_team", new Boolean(privateSwitch.isChecked()));
        teamObject.put("enable_live_chat", new Boolean(liveChatSwitch.isChecked()));
        teamObject.put("sharing_enabled", new Boolean(sharingSwitch.isChecked()));

        // The state is written only when one was chosen, so neither the placeholder nor an empty
        // value is stored.
        if(!stateButton.getText().toString().trim().equals("") && !stateButton.getText().toString().equalsIgnoreCase("Select State")){
            teamObject.put("state", stateButton.getText().toString().trim());
        }

        teamObject.put("is_unpublished", new Boolean(false));

        teamObject.saveInBackground(new SaveCallback(){

            @Override
            public void done(ParseException e) {
	            dismissProgressDialog();
                if(e == null){
                    // currentTeam is still null only in create mode, so this picks between the
                    // creation and update flows.
                    if(currentTeam == null){
                        currentTeam = new Team(teamObject);
                        //Make myself as a follower
                        ParseObject follow = new ParseObject("Followers");
                        follow.put("user_object", getCurrentParseUser());
                        follow.put("user_object_id", getUserId2());
                        follow.put("team_object", ParseObject.createWithoutData("Team", currentTeam.getObjectId()));
                        follow.put("team_object_id", currentTeam.getObjectId());
                        // saveEventually queues the follow record without waiting on it; the
                        // success flow continues regardless.
                        follow.saveEventually();

                        showSuccessAlert("Create Team", "Succeeded");
                        // Waits 1500 ms so the success alert is visible before navigating; the
                        // timer cancels itself in its single run.
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                Intent newTeamIntent = new Intent(CreateTeamActivity.this, NewTeamActivity.class);
                                newTeamIntent.putExtra("currentTeam", currentTeam);
                                newTeamIntent.putExtra("justCreated", true);

                                // Opens the new team's screen, clearing activities above it if it
                                // is already in the stack.
                                newTeamIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(newTeamIntent);
                                overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
                            }
                        }, 1500);
                    }else{
                        showSuccessAlert("Update Team", "Succeeded");
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                try {
                                    // Re-fetches the team with last_game_object included, blocking
                                    // the timer thread; on failure teamObject stays the saved
                                    // reference and is still returned.
                                    teamObject = ParseQuery.getQuery("Team").include("last_game_object").get(teamObject.getObjectId());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                currentTeam = new Team(teamObject);

                                // Hands the updated team back to the screen that started this one
                                // for editing.
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("currentTeam", currentTeam);
                                setResult(Activity.RESULT_OK, returnIntent);
                                finish();
                                overridePendingTransition(R.anim.push_to_right_in, R.anim.push_to_right_out);
                            }
                        }, 1500);
                    }

                }else{
                    e.printStackTrace();
                    showErrorAlert("Oopps!", "There is a problem while saving team\nPlease try again later.");
                }
            }

        });
    }

    /**
     * Storage permission is requested only below API 33 and only when not yet granted; otherwise
     * the picker opens at once.
     */
    public void uploadImageTapped(View v){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
        }else{
            ImagePicker.pickImage(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode:

                // Opens the picker only when the first result is a grant; a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ImagePicker.pickImage(this);
                }
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case ImagePicker.REQUEST_CODE:
                if(resultCode == RESULT_OK){
                    Bitmap bitmap = ImagePicker.getPickedBitmap(this, requestCode, resultCode, data);
                    cropImageView.setImageBitmap(bitmap);
                    //set aspect ratio to 1:1
                    cropImageView.setAspectRatio(1, 1);
                    //set fixed aspect ratio
                    cropImageView.setFixedAspectRatio(true);

                    cropLayout.setVisibility(View.VISIBLE);
                    mainLayout.setVisibility(View.GONE);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
	}

	/**
	 * Reads every country ordered by country_order, then name; returns an empty list if there are
	 * no rows or no cursor.
	 */
	private ArrayList loadCountries(){
		ArrayList countries = new ArrayList();

        SQLiteDatabase db = DatabaseHelper.getInstance(this).getReadableDatabase();
        String sql = "SELECT * FROM countries ORDER BY country_order, name ASC";
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
	                Country countryItem = new Country();
	                countryItem.setNumber(cursor.getInt(cursor.getColumnIndex("country_id") ));
	                countryItem.setName(cursor.getString(cursor.getColumnIndex("name")));
                    countries.add(countryItem);

                } while(cursor.moveToNext());
            }
            cursor.close();
        }

        return countries;
	}

	/**
	 * The subquery maps the country name to its id; the name is bound as a parameter, and an
	 * unknown name yields an empty list.
	 */
	private ArrayList loadStates(String countryName){
		ArrayList states = new ArrayList();

		SQLiteDatabase db = DatabaseHelper.getInstance(this).getReadableDatabase();
		String sql = "SELECT * FROM zone WHERE country_id = (SELECT country_id FROM countries WHERE name = ?) ORDER BY name ASC";
		Cursor cursor = db.rawQuery(sql, new String[]{countryName});

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					states.add(cursor.getString(cursor.getColumnIndex("name")));
				} while(cursor.moveToNext());
			}
			cursor.close();
		}

		return states;
	}

    public void selectSportClicked(View v){
        clearFocusAndHideKeyboard();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Sport");
        builder.setSingleChoiceItems(sportOptions, -1, null);

        builder.setPositiveButton("Choose", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(which != -1){
                    sportButton.setText(sportOptions[which]);
	                sportButton.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
	                updateNextButton();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });


		// Sport picker with nothing preselected; a selection sets the sport button text and
		// recomputes Next.
		new MaterialDialog.Builder(this)
				.title("Select Sport")
				.items(sportOptions)
				.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
					@Override
					public boolean onSelection(MaterialDialog materialDialog, View v, int i, CharSequence charSequence) {
						if(i != -1){
							sportButton.setText(charSequence);
							sportButton.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
							updateNextButton();
						}
						return true;
					}
				})
				.positiveText("Choose")
				.negativeText("Cancel")
				.show();
    }

    public void selectCountryClicked(View v){
		if(countries == null) return;

        clearFocusAndHideKeyboard();

		// Rebuilt on each open from countries, keeping list order so the dialog index matches
		// selectedCountryIndex.
		countryNames = new String[countries.size()];
		int index = 0;

		for (int i = 0; i < countries.size(); i += 1) {
			Country countryItem = (Country) countries.get(i);
			countryNames[index] = countryItem.getName();
			index += 1;
		}

		new MaterialDialog.Builder(this)
				.title("Select Country")
				.items(countryNames)
				.itemsCallbackSingleChoice(selectedCountryIndex, new MaterialDialog.ListCallbackSingleChoice() {
					@Override
					public boolean onSelection(MaterialDialog materialDialog, View v, int i, CharSequence charSequence) {

						if(i != -1){
							// Australia offers AFL and Football; any other country offers Football
							// only.
							if(charSequence != null && charSequence.toString().equals("Australia")){
								sportOptions = new String[]{"AFL", "Football"};
							}else{
								sportOptions = new String[]{"Football"};
							}
							countryButton.setText(charSequence);
							countryButton.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));

							// A different country resets sport and state to their placeholders,
							// because the sport options and state list depend on the country;
							// picking the same country again keeps them.
							if(selectedCountryIndex != i){
								sportButton.setText("Select Sport");
								sportButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grey_153));
								stateButton.setText("Select State");
								stateButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grey_153));
								selectedStateIndex = -1;
								selectedCountryIndex = i;
							}

							updateNextButton();
						}
						return true;
					}
				})
				.positiveText("Choose")
				.negativeText("Cancel")
				.show();
	}

	/**
	 * Loads states for the country text shown and opens a single-choice list preselected at
	 * selectedStateIndex.
	 */
	public void selectStatesClicked(View v){
		if(countryButton.getText().toString().trim().equals("")) return;

		final ArrayList states = loadStates(countryButton.getText().toString().trim());

		new MaterialDialog.Builder(this)
				.title("Select State")
				.items(states)
				.itemsCallbackSingleChoice(selectedStateIndex, new MaterialDialog.ListCallbackSingleChoice() {
					@Override
					public boolean onSelection(MaterialDialog materialDialog, View v, int i, CharSequence charSequence) {

						if(i != -1){
							stateButton.setText(charSequence);
							stateButton.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
							// Remembered for preselection next time; reset to -1 whenever the
							// country changes.
							selectedStateIndex = i;
						}
						return true;
					}
				})
				.positiveText("Choose")
				.negativeText("Cancel")
				.show();


	}

}
