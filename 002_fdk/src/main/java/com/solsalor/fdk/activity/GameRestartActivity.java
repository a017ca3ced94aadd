package com.solsalor.fdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Restarts the app: declared in its own process, it kills the app's main process, starts the given
 * intents (which bring up a fresh main process) and then ends its own process.
 */
public class GameRestartActivity extends Activity {

  private static final String KEY_RESTART_INTENTS = "restartIntents";
  private static final String KEY_MAIN_PROCESS_PID = "mainProcessPid";

  /**
   * Called in the main process. The given intents are started once the main process is gone.
   */
  public static void triggerRebirth(Context context, Intent... nextIntents) {
    Intent intent = new Intent(context, GameRestartActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putParcelableArrayListExtra(KEY_RESTART_INTENTS,
                                       new ArrayList<>(Arrays.asList(nextIntents)));
    intent.putExtra(KEY_MAIN_PROCESS_PID, Process.myPid());
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without a process of its own (no android:process in the manifest) the main process is this
    // one, and it ends below, after the intents are started.
    int mainPid = getIntent().getIntExtra(KEY_MAIN_PROCESS_PID, -1);
    if (mainPid > 0 && mainPid != Process.myPid()) {
      Process.killProcess(mainPid);
    }

    ArrayList<Intent> intents = getIntent().getParcelableArrayListExtra(KEY_RESTART_INTENTS);
    if (intents != null && !intents.isEmpty()) {
      startActivities(intents.toArray(new Intent[0]));
    }
    finish();
    Process.killProcess(Process.myPid());
  }
}
