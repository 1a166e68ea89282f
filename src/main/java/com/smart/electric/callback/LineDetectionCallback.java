/*
 * Delivers a line detection result on success, or a failure reason.
 */
package com.smart.electric.callback;

import com.smart.electric.model.DetectionResult;

public interface LineDetectionCallback {

    void onSucceed(DetectionResult result);

    void onFailed(String reason);
}
