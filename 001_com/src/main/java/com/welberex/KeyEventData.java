/*
 * Mutable holder of three public int fields describing a key event; the no-argument constructor
 * sets each to zero.
 */
package com.welberex;

public class KeyEventData {
    public int ActionCode;
    public int KeyCode;
    public int UniChar;

    public KeyEventData() {
        ActionCode = 0;
        KeyCode = 0;
        UniChar = 0;
    }

    public KeyEventData(int actionCode, int keyCode, int uniChar) {
        ActionCode = actionCode;
        KeyCode = keyCode;
        UniChar = uniChar;
    }

}
