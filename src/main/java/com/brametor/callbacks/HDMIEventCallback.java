/*
 * Notifies a listener when an HDMI connection is made or lost.
 */
package com.brametor.callbacks;

public interface HDMIEventCallback {

    void connected();
    void disconnected();

}
