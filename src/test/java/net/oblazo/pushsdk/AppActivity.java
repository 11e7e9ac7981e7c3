package net.oblazo.pushsdk;

import android.app.Activity;

/** The app's main activity, opened by "OpenApp" pushes. */
public class AppActivity extends Activity {
}
