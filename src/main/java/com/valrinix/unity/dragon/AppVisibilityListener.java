/*
 * Callback pair for an app moving into the foreground or background.
 */
package com.valrinix.unity.dragon;

public interface AppVisibilityListener {
    void onForegrounded();
    void onBackgrounded();
}
