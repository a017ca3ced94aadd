package com.norroren;

import android.app.Application;

import com.bosphere.filelogger.FL;
import com.norroren.socialconnect.SocialConnectMng;
import com.solsalor.fdk.FLX;

/**
 * The application (named in the manifest). It creates the social providers and the marketing setup
 * before any activity runs, and keeps the deep link scheme that MainActivity restores from its
 * preferences and MarketingManager falls back to.
 */
public class GameApp extends Application {

    private String mDeeplinkScheme = "";

    @Override
    public void onCreate() {
        super.onCreate();
        readChannel();
        SocialConnectMng.instance().onCreateApplication(this);
        MarketingManager.instance().onApplicationCreate(this);
    }

    /** Reads the channel from the manifest; the Flexion channel starts the kit's application init. */
    void readChannel() {
        MainActivity.readChannel(this);
        if (MainActivity.IS_FLEXION_CHANNEL()) {
            FLX.initApplication(this, result -> FL.i("GameApp", result.getMessage()),
                    error -> FL.e("GameApp", error.getMessage()));
        }
    }

    public String getDeeplinkScheme() {
        return mDeeplinkScheme;
    }

    public void setDeeplinkScheme(String scheme) {
        mDeeplinkScheme = scheme;
    }
}
