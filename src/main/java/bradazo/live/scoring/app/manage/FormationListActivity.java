/*
 * Shows a list of formation buttons for one game, highlights the one stored on the game, and opens
 * FormationActivity for a tapped formation. The game comes from the intent, and a
 * GameInfoDidChanged broadcast replaces it and redraws the highlight, so the choice stays current
 * while this screen sits behind others.
 */
package bradazo.live.scoring.app.manage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.model.Match;
import app.model.Team;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.R;

public class FormationListActivity extends BaseActivity {
    private LinearLayout formationLayout;
    private Match currentGame;
    private Team team;

    private BroadcastReceiver gameChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast must carry the updated game under currentLiveGame; it replaces the one
            // taken from the intent.
            currentGame = (Match)intent.getSerializableExtra("currentLiveGame");
            refreshSelection();

        }
    };

    /**
     * Only direct children of formationLayout with a non-empty tag are reset to the transparent
     * background. The child whose tag equals the game's formation is then coloured, and a
     * formation with no matching tag leaves nothing highlighted.
     */
    private void refreshSelection() {
        for (int i = 0; i < formationLayout.getChildCount(); i ++) {
            View v = formationLayout.getChildAt(i);
            if (v.getTag() != null && !v.getTag().toString().equals("")) {
                v.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btn_transparent));
            }
        }

        if (currentGame.getFormation() != null && !currentGame.getFormation().equals("")) {
            if (formationLayout.findViewWithTag(currentGame.getFormation()) != null) {
                // The tagged view is cast to RelativeLayout, so formation rows must be
                // RelativeLayouts.
                RelativeLayout v = (RelativeLayout)formationLayout.findViewWithTag(currentGame.getFormation());
                v.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blueSelected));
            }
        }
    }

    public void formationTapped(View v) {
        // The tapped view's tag is the formation name handed on as formationTag.
        String formation = v.getTag().toString();
        Intent intent = new Intent(this, FormationActivity.class);
        intent.putExtra("currentTeam", team);
        intent.putExtra("currentLiveGame", currentGame);
        intent.putExtra("formationTag", formation);
        startActivity(intent);
        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_formation_list);

        formationLayout = (LinearLayout)findViewById(R.id.mainView);

        team = (Team)getIntent().getSerializableExtra("currentTeam");
        currentGame = (Match)getIntent().getSerializableExtra("currentLiveGame");



        // Registered before the first refresh, and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(gameChangeReceiver, new IntentFilter("GameInfoDidChanged"));

        refreshSelection();


    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gameChangeReceiver);
        super.onDestroy();
    }

    public void btnBackClicked(View view) {
        onBackPressed();
    }

}
