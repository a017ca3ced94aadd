/*
 * Calls the GameView and NativeCallsReciever methods the engine uses for screen-level services,
 * and checks each visible effect through Robolectric shadows. The effects covered are clipboard
 * contents, PNG bytes rendered from text, rating and alert dialogs, activities started for store,
 * browser and mail, toasts, and the quit flow. Dialog answers are checked through the
 * nativeOnRated, nativeOnReportCallback and nativeOnDestroy lines in the Engine log, which setUp
 * clears after start-up. latestDialog idles the main looper first because dialogs are shown from
 * posted work. nextStarted removes one started intent from the queue on each call.
 */
package com.norroren.godsandglory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.norroren.GameView;
import com.norroren.NativeCallsReciever;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Clipboard, text images, rate dialog and links, alerts and toasts, mail. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCallsTest {

    /**
     * The store page that the rating request, the update alert and getRateUrl are all expected to
     * lead to.
     */
    private static final String STORE_PAGE = "market://details?id=com.norroren.godsandglory";

    private GameHost host;
    private GameView view;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        view = host.gameView();
        // The static NativeCallsReciever calls read sm_activity, so it is pointed at this host's
        // activity.
        ReflectionHelpers.setStaticField(NativeCallsReciever.class, "sm_activity", host.activity);
        Engine.clear();
    }

    private Intent nextStarted() {
        return shadowOf(host.activity).getNextStartedActivity();
    }

    private AlertDialog latestDialog() {
        host.idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void copiedTextGoesToTheClipboardAndEmptyTextLeavesIt() {
        view.setCopyText("GIFT-2024");
        // The empty copy comes after the real one, and the clipboard must still hold the first
        // text.
        view.setCopyText("");
        host.idle();
        ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("GIFT-2024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    private static Bitmap png(byte[] bytes) {
        // A PNG starts with the byte 0x89 followed by the letters "PNG"; checking this proves the
        // bytes are PNG and not some other image format.
        assertEquals((byte) 0x89, bytes[0]);
        assertEquals("PNG", new String(bytes, 1, 3));
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void textBecomesAPngInTheAskedSizeAndColour() {
        // A font name that is not found must still render. At size 40 with a 300 by 100 limit, the
        // image height must fall between 40 and 80.
        Bitmap image = png(view.getImageFromText("Glory", "no_such_font", 40, 0, true, 300, 100, "#FF0000"));
        assertTrue(image.getHeight() >= 40 && image.getHeight() < 80);
        int red = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int pixel = image.getPixel(x, y);
                // Every pixel is either fully transparent or has no green or blue, and more than
                // 50 opaque pure-red pixels show the text was drawn in the asked colour.
                assertTrue(Color.alpha(pixel) == 0 || Color.green(pixel) == 0 && Color.blue(pixel) == 0);
                red += Color.alpha(pixel) == 255 && Color.red(pixel) == 255 ? 1 : 0;
            }
        }
        assertTrue(red > 50);

        // Empty text still yields an image of non-zero width, and an over-long line is held within
        // the 120-pixel limit.
        assertTrue(png(view.getImageFromText("", "no_such_font", 20, 0, true, 300, 100, "#FFFFFF")).getWidth() > 0);
        String longText = "Gods and Glory, a long line of text that does not fit";
        assertTrue(png(view.getImageFromText(longText, "no_such_font", 20, 0, true, 120, 100, "#FFFFFF")).getWidth() <= 120);
    }

    @Test
    public void aFontFromTheAssetsIsUsedByName() {
        int narrow = png(view.getImageFromText("iiii", "DejaVuSansMono", 30, 0, true, 300, 100, "#FFFFFF")).getWidth();
        int wide = png(view.getImageFromText("MMMM", "DejaVuSansMono", 30, 0, true, 300, 100, "#FFFFFF")).getWidth();
        // The monospace asset font gives "iiii" and "MMMM" the same width, while the fallback font
        // gives a narrower "iiii", which shows the asset font was used.
        assertEquals(wide, narrow);
        assertTrue(png(view.getImageFromText("iiii", "no_such_font", 30, 0, true, 300, 100, "#FFFFFF")).getWidth() < narrow);
    }

    @Test
    public void rateDialogAnswersReachTheEngineAndYesOpensTheStorePage() {
        // Answers traced to the log: positive reports 0 and opens the store, neutral reports 1,
        // negative reports 2, and Back cancels the dialog and also reports 2.
        view.showToRatingRequest(true);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(STORE_PAGE, nextStarted().getDataString());
        view.showToRatingRequest(true);
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        view.showToRatingRequest(true);
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        view.showToRatingRequest(true);
        latestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.idle();
        assertEquals(java.util.Arrays.asList("[engine] GameView.nativeOnRated(0)", "[engine] GameView.nativeOnRated(1)",
                "[engine] GameView.nativeOnRated(2)", "[engine] GameView.nativeOnRated(2)"), Engine.received("GameView.nativeOnRated("));
        // The store intent was already taken by nextStarted above, so this checks that no other
        // answer started an activity.
        assertNull(nextStarted());
    }

    @Test
    public void storeAndBrowserLinksOpenAsGiven() {
        // With false, no dialog is shown and the store page opens directly.
        view.showToRatingRequest(false);
        assertEquals(STORE_PAGE, nextStarted().getDataString());
        view.showBrowser(0);
        assertEquals("market://search?q=examplegames", nextStarted().getDataString());
        view.showBrowser("https://example.org/news", 1);
        assertEquals("https://example.org/news", nextStarted().getDataString());
        NativeCallsReciever.ShowBrowser("example.org/forum");
        Intent forum = nextStarted();
        assertEquals(Intent.ACTION_VIEW, forum.getAction());
        assertEquals("http://example.org/forum", forum.getDataString());
        assertEquals(STORE_PAGE, view.getRateUrl());
    }

    @Test
    public void updateAlertLeadsToTheStoreAndMailAlertShowsItsText() {
        view.showVersionAlert("A new version is out", "Update");
        AlertDialog update = latestDialog();
        assertTrue(update.isShowing());
        // isShowVersionAlert stays true while the alert is up and turns false after the positive
        // click, which also opens the store.
        assertTrue(view.isShowVersionAlert());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertFalse(view.isShowVersionAlert());
        assertEquals(STORE_PAGE, nextStarted().getDataString());

        view.showEmailAlert("No mail app", "Please install one");
        assertEquals("Please install one", shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void anExceptionIsLoggedUnderItsCallersTagAndShownInAMessageAlert() {
        // The caller name becomes the log tag, and the message dialog shows the exception's class
        // name and message.
        host.activity.processException("getDownloadProgressBar", new IllegalStateException("no bar"));
        assertTrue(shadowOf(latestDialog()).getMessage().toString().contains("IllegalStateException: no bar"));
        assertFalse(ShadowLog.getLogsForTag("getDownloadProgressBar").isEmpty());
    }

    @Test
    public void quitAskedByTheEngineEndsTheGameOnlyOnYes() {
        host.activity.terminateGame();
        // The negative answer keeps the game running; only the positive answer finishes it and
        // logs exactly one nativeOnDestroy.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertFalse(host.activity.isFinishing());
        host.activity.terminateGame();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(host.activity.isFinishing());
        assertEquals(1, Engine.received("GameView.nativeOnDestroy()").size());
    }

    @Test
    public void toastStaysForItsTimeUntilHidden() {
        // A 6-second toast is shown repeatedly while its time lasts, so after 5 s of looper time
        // three shows are counted.
        NativeCallsReciever.ToastShow("Saved", 6, Gravity.TOP);
        host.idle();
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Saved", ((TextView) toast.getView()).getText().toString());
        assertEquals(Gravity.TOP, toast.getGravity());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(3, ShadowToast.shownToastCount());

        // A 10-second toast hidden at once adds only two shows in 10 s, which shows that ToastHide
        // stops the repeats.
        NativeCallsReciever.ToastShow("Saved", 10, Gravity.TOP);
        host.idle();
        NativeCallsReciever.ToastHide();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(5, ShadowToast.shownToastCount());
    }

    private Intent mailIn(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent arrives wrapped in a chooser as EXTRA_INTENT; the helper unwraps it and
        // checks that it is a SENDTO intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        return mail;
    }

    @Test
    public void mailAndReportMailGoToAMailApp() {
        assertTrue(view.canSendEmail());
        // Only the recipient, passed on as a mailto URI, and the body, taken from the text
        // argument, are checked for this call.
        view.sendEmail("support@example.org", "No mail", "Install a mail app", "u1", "s1", "eu-1", "My castle is gone", true);
        Intent mail = mailIn(nextStarted());
        assertEquals("mailto:support@example.org", mail.getDataString());
        assertEquals("My castle is gone", mail.getStringExtra(Intent.EXTRA_TEXT));

        view.sendReportEmail("report@example.org", "Report", "Player 42 cheats", "No mail", "Install a mail app");
        Intent report = mailIn(nextStarted());
        assertEquals("mailto:report@example.org", report.getDataString());
        assertEquals("Report", report.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Player 42 cheats", report.getStringExtra(Intent.EXTRA_TEXT));
        // Sending the report must log exactly one nativeOnReportCallback(true).
        assertEquals(1, Engine.received("GameView.nativeOnReportCallback(true)").size());
    }
}
