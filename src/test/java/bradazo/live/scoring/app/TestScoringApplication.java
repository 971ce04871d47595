package bradazo.live.scoring.app;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app under Robolectric (robolectric.properties): every test gets a new Application, so the
 * libraries' singletons that keep the one of an earlier test (its broadcast receivers, its cache
 * folder) are dropped first, and Picasso's provider is started as on a device.
 */
public class TestScoringApplication extends ScoringApplication {

    @Override
    public void onCreate() {
        try {
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        // the manifest's Picasso provider, which Robolectric does not start: Picasso.get() takes its context from it
        new com.squareup.picasso.PicassoProvider().attachInfo(this, null);
    }
}
