// Stand-in for the Zendesk Support SDK (com.zendesk:support, not available here): the help center screen. No help
// center articles are fetched; the screen shows the settings it was started with (Intent extra
// "zendesk.ui_configs"), or that Zendesk is not initialized.
package zendesk.support.guide;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

import zendesk.core.Zendesk;

public class HelpCenterActivity extends Activity {
    static final String EXTRA_UI_CONFIGS = "zendesk.ui_configs";

    public static HelpCenterUiConfig.Builder builder() {
        return new HelpCenterUiConfig.Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder("Help Center\n\n");
        if (!Zendesk.INSTANCE.isInitialized()) {
            text.append("Zendesk is not initialized.");
        } else {
            Serializable configs = getIntent().getSerializableExtra(EXTRA_UI_CONFIGS);
            if (configs instanceof List) {
                for (Object config : (List<?>) configs) {
                    text.append(config).append("\n\n");
                }
            }
        }
        TextView view = new TextView(this);
        view.setText(text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(view);
        setContentView(scroll);
    }
}
