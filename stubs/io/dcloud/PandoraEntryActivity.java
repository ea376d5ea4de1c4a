// Stand-in for the uni-app runtime's entry activity (DCloud), which hosts the app's pages.
package io.dcloud;

import android.app.Activity;

public class PandoraEntryActivity extends Activity {
}
