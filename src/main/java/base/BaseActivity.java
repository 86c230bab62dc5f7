package base;

import android.app.Activity;

/**
 * Common superclass of the app's screens. It sets no content, because the subclasses request
 * their window features before they set their own.
 */
public class BaseActivity extends Activity {
}
