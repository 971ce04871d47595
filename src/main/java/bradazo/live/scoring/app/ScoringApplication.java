/*
 * Configures the Parse client once per process, before any activity runs, from the app id, client
 * key and server URL held in string resources.
 */
package bradazo.live.scoring.app;

import android.app.Application;

import com.parse.Parse;

public class ScoringApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
