/*
 * Declares two no-argument callbacks, onDiagnoseMessage and onDiagnoseFinish, for implementers.
 */
package com.ralmezo.platform;

public interface IDiagnoseResult {
    public void onDiagnoseMessage();
    public void onDiagnoseFinish();
}
