// Stand-in for Google Play services' share builder (not available here): it builds a plain ACTION_SEND intent of
// the given type and text, which the device's share targets answer.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;

public final class PlusShare {
    private PlusShare() {
    }

    public static class Builder {
        private final Intent mIntent = new Intent(Intent.ACTION_SEND);

        public Builder(Activity activity) {
        }

        public Builder setType(String type) {
            mIntent.setType(type);
            return this;
        }

        public Builder setText(CharSequence text) {
            mIntent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Intent getIntent() {
            return mIntent;
        }
    }
}
