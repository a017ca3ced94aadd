/*
 * Robolectric tests of the engine's text edit box: settings from GameView, the soft keyboard,
 * Enter and Back, multiline limits, and placement from the engine's rect. Each test starts a fresh
 * GameHost and takes the activity's mTextEdit. It clears Engine's record after the start, so only
 * calls caused by the test's own typing and keys are counted.
 */
package com.norroren.godsandglory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.norroren.GameView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The engine's edit box, its settings, and the typed text back to the engine. */
@RunWith(RobolectricTestRunner.class)
public class TextEntryTest {

    private GameHost host;
    private GameView view;
    private EditText edit;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        view = host.gameView();
        // The activity's own edit box, which GameView configures and shows.
        edit = host.activity.mTextEdit;
        Engine.clear();
    }

    /**
     * One append per character, so edit listeners see each keystroke as typing would produce it.
     */
    private void type(String keys) {
        for (char c : keys.toCharArray()) {
            edit.append(String.valueOf(c));
        }
    }

    @Test
    public void theEditBoxTakesTheEnginesSettingsAndTypedTextReachesTheEngine() {
        // All settings go in before showEditText: a 5-character cap, whitespace not typed.
        view.setEditTextMaxLength(5);
        view.setWhiteSpaceTyped(false);
        view.setEditTextColor(Color.RED);
        // Alignment -1 is expected to give right horizontal gravity.
        view.setAligment(-1);
        // Font size 20 is expected to come out as a text size of 16.
        view.setFontSize(20);
        view.setMultilining(false);
        view.setEditText("");
        view.showEditText("basic");
        host.idle();
        InputMethodManager ime = (InputMethodManager) host.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertTrue(edit.hasFocus());
        assertTrue(shadowOf(ime).isSoftInputVisible());
        assertEquals(Color.RED, edit.getCurrentTextColor());
        assertEquals(Gravity.RIGHT, edit.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(16f, edit.getTextSize(), 0.01f);
        view.setAutoCorrection(true); // switched while the box is shown: it stays a text box
        host.idle();
        assertEquals(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_AUTO_CORRECT, edit.getInputType());

        // The space is dropped because whitespace is not typed, and the cap keeps "abcde"; after
        // one frame the engine gets a single call with that text.
        type("ab cdefg");
        host.frames(1);
        assertEquals(Collections.singletonList("[engine] GameView.nativeOnTextEdited(\"abcde\", 1)"),
                Engine.received("GameView.nativeOnTextEdited("));

        // setEditText replaces the text and puts the cursor at its end, position 3.
        view.setEditText("xyz");
        host.idle();
        assertEquals("xyz", edit.getText().toString());
        assertEquals(3, edit.getSelectionStart());
    }

    @Test
    public void enterOrBackHidesTheBoxAndTellsTheEngine() {
        view.setMultilining(false);
        view.showEditText("basic");
        host.idle();
        // In a single-line box Enter hides the box and tells the engine once.
        edit.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        host.idle();
        assertEquals(1, Engine.received("GameView.nativeOnKeyBoardHide()").size());
        assertEquals(View.INVISIBLE, edit.getVisibility());

        view.showEditText("digits");
        host.idle();
        // The low four bits are the input type's class, so "digits" gives the number class.
        assertTrue((edit.getInputType() & 0xf) == android.text.InputType.TYPE_CLASS_NUMBER);
        // Back before the IME also hides the box, bringing the hide count to 2.
        edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.idle();
        assertEquals(2, Engine.received("GameView.nativeOnKeyBoardHide()").size());
        assertEquals(View.INVISIBLE, edit.getVisibility());
    }

    @Test
    public void enterInAMultilineBoxAddsLinesUpToItsLimit() {
        view.setMultilining(true);
        // Multiline with at most 2 lines.
        view.setEditMaxlines(2);
        view.setEditText("one");
        view.showEditText("basic");
        host.idle();
        assertTrue((edit.getInputType() & android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        pressEnter();
        assertEquals("one\n", edit.getText().toString());
        type("two");
        // A second Enter would make a third line, so the new line is removed and the text stays
        // "one\ntwo"; the box stays up and no hide is sent.
        pressEnter();
        assertEquals("one\ntwo", edit.getText().toString());
        assertTrue(Engine.received("GameView.nativeOnKeyBoardHide()").isEmpty());
        assertEquals(View.VISIBLE, edit.getVisibility());
    }

    /** A keyboard's Enter: the new line goes in on key down, then the key comes up. */
    private void pressEnter() {
        edit.append("\n");
        edit.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void theRectPlacesTheBoxOnceTheKeyboardIsUp() {
        view.showEditText("basic");
        host.idle();
        // With no keyboard height known, the box is placed at x -100.
        view.setEditTextRect(10, 100, 200, 40, 0, 0, 12);
        host.idle();
        assertEquals(-100f, edit.getX(), 0.01f);

        // A keyboard height of 300 makes showEditText report a keyboard size change once.
        ReflectionHelpers.setField(view, "mKeyboardHeight", 300);
        view.showEditText("basic");
        assertEquals(1, Engine.received("GameView.nativeOnChangeKeyboardSize()").size());
        view.setEditTextRect(10, 100, 200, 40, 0, 0, 12);
        int screenWidth = host.activity.getResources().getDisplayMetrics().widthPixels;
        // The x offset is added to half the screen width, the width becomes the minimum width, and
        // y centres the box on 100 using its minimum height.
        assertEquals(10 + screenWidth / 2f, edit.getX(), 0.01f);
        assertEquals(200, edit.getMinWidth());
        assertTrue(edit.getMinHeight() >= 40);
        assertEquals(100 - edit.getMinHeight() / 2f, edit.getY(), 0.01f);

        // Hiding the soft keyboard must leave the input method reporting it hidden.
        view.showSoftKeyboard(false);
        assertFalse(shadowOf((InputMethodManager) host.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }
}
