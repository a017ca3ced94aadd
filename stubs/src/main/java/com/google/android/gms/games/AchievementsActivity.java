// Stand-in for the Play Games achievements screen (not available here): lists the local player's unlocked
// achievements. If the player has signed out meanwhile it returns 10001 (reconnect required) at once.
// Manifest: <activity android:name="com.google.android.gms.games.AchievementsActivity" android:exported="false"/>
package com.google.android.gms.games;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.LocalPlayerStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AchievementsActivity extends Activity {
    static final int RESULT_RECONNECT_REQUIRED = 10001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!LocalPlayerStore.isSignedIn(this)) {
            setResult(RESULT_RECONNECT_REQUIRED);
            finish();
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Achievements of " + LocalPlayerStore.displayName());
        layout.addView(title);

        // Only unlocked achievements are listed, by id and sorted as strings. The Play Games
        // screen also shows locked achievements, with their names.
        List<String> unlocked = new ArrayList<>(LocalPlayerStore.unlockedAchievements(this));
        Collections.sort(unlocked);
        if (unlocked.isEmpty()) {
            TextView none = new TextView(this);
            none.setText("No achievement unlocked yet");
            layout.addView(none);
        }
        for (String id : unlocked) {
            TextView item = new TextView(this);
            item.setText(id);
            layout.addView(item);
        }

        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }
}
