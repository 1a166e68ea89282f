/*
 * Reports whether a command was sent, with a reason on failure.
 */
package com.smart.electric.callback;

public interface CommandCallback {

    void onSendSucceed();

    void onSendFailed(String reason);
}
