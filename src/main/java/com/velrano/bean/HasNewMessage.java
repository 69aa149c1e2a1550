/*
 * Carries a single new-message count, which the no-argument constructor leaves at 0.
 */
package com.velrano.bean;

public class HasNewMessage {

    int count;

    public int getCount() {
        return count;
    }

    public HasNewMessage(int count) {
        this.count = count;

    }

    public HasNewMessage() {
    }

}
