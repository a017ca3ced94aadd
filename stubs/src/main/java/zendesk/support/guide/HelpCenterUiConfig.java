// Stand-in for the Zendesk Support SDK (com.zendesk:support, not available here): starts the help center screen
// (HelpCenterActivity) with the given screen settings in the Intent extra "zendesk.ui_configs" (an ArrayList of
// UiConfig).
package zendesk.support.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import zendesk.support.UiConfig;

public final class HelpCenterUiConfig {
    private HelpCenterUiConfig() {
    }

    public static class Builder {
        Builder() {
        }

        public void show(Context context, UiConfig... configs) {
            Intent intent = new Intent(context, HelpCenterActivity.class);
            intent.putExtra(HelpCenterActivity.EXTRA_UI_CONFIGS, new ArrayList<>(Arrays.asList(configs)));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            Log.i("ZendeskStandIn", "show help center " + Arrays.toString(configs));
            context.startActivity(intent);
        }
    }
}
