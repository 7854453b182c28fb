/*
 * Single callback with no arguments or result, so a lambda can implement it.
 */
package com.brametor.callbacks;

public interface OnReleaseFocus {
    void onReleaseFocus();
}
