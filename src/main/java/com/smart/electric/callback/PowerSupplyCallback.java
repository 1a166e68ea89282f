/*
 * Delivers a power supply test result on success, or a failure reason.
 */
package com.smart.electric.callback;

import com.smart.electric.model.PowerSupplyResult;

public interface PowerSupplyCallback {

    void onSucceed(PowerSupplyResult result);

    void onFailed(String reason);
}
