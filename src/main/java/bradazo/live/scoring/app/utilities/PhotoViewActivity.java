/*
 * The image is loaded once in onCreate, and the close button finishes the activity with a
 * slide-down transition.
 */
package bradazo.live.scoring.app.utilities;

import android.os.Bundle;
import android.view.View;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.R;

// Full-screen view of the image at the "imageURL" extra.
public class PhotoViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);

        loadImage(getIntent().getStringExtra("imageURL"), findViewById(R.id.imageView), false);
    }

    public void btnCloseClicked(View v) {
        finish();
        // Set right after finish so this transition replaces the default one when the screen
        // closes.
        overridePendingTransition(R.anim.push_to_bottom_in, R.anim.push_to_bottom_out);
    }
}
