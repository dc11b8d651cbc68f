/*
 * EventBus message pairing a string tag with an optional integer such as a download percent; the
 * one-argument constructor leaves aInt at 0.
 */
package com.torranix.tsgd.eventbus;

public class MsgEvent {
    private String message;
    private int aInt;

    public MsgEvent(String message) {
        this.message = message;
    }

    public MsgEvent(String message, int aInt) {
        this.message = message;
        this.aInt = aInt;
    }

    public String getMessage() {
        return message;
    }

    public int getaInt() {
        return aInt;
    }
}
