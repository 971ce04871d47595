package wrapper;

import android.content.Context;

/**
 * Base context for the activities (BaseActivity.attachBaseContext); the app sets no locale or
 * font of its own, so the context is used as it is.
 */
public class ContextHelper {

    public static Context wrap(Context base) {
        return base;
    }
}
