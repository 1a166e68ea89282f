/*
 * Holds one line detection reading: voltages, resistance, the phase sequence text, a pass flag, a
 * timestamp and a file name. Values are read and written through plain getters and setters, with
 * no checks or conversions.
 */
package com.smart.electric.model;

/**
 * @Description: 线路检测的结果实体
 */
public class DetectionResult {

    /**
     * 零地电压
     */
    private float zeroEarthVoltage;
    /**
     * 相序测试结果
     */
    private String sequenceTestResult;
    /**
     * 火线电阻
     */
    private float fireOhm;
    /**
     * 电压降
     */
    private float voltagedrop;
    /**
     * 检测时间
     */
    private long detectionTime;

    /**
     * 检测结果
     */
    private boolean result;

    /**
     * 文件名字
     */
    private String name;

    /**
     * Leaves every field at its default: 0 for the numbers, false for result, and null for both
     * strings, so callers must set the values before use.
     */
    public DetectionResult(){}

    /**
     * Arguments come in a different order from the fields: time comes first, and fireOhm comes
     * before zeroEarthVoltage. Two floats sit side by side, so swapping them still compiles. The
     * name comes last.
     */
    public DetectionResult(long detectionTime, float fireOhm, float zeroEarthVoltage,
                           String sequenceTestResult, float voltagedrop,
                           boolean result, String name)
    {
        this.zeroEarthVoltage = zeroEarthVoltage;
        this.sequenceTestResult = sequenceTestResult;
        this.fireOhm = fireOhm;
        this.voltagedrop = voltagedrop;
        this.detectionTime = detectionTime;
        this.result = result;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getZeroEarthVoltage() {
        return zeroEarthVoltage;
    }

    public void setZeroEarthVoltage(float zeroEarthVoltage) {
        this.zeroEarthVoltage = zeroEarthVoltage;
    }

    public String getSequenceTestResult() {
        return sequenceTestResult;
    }

    public void setSequenceTestResult(String sequenceTestResult) {
        this.sequenceTestResult = sequenceTestResult;
    }

    public float getFireOhm() {
        return fireOhm;
    }

    public void setFireOhm(float fireOhm) {
        this.fireOhm = fireOhm;
    }

    public float getVoltagedrop() {
        return voltagedrop;
    }

    public void setVoltagedrop(float voltagedrop) {
        this.voltagedrop = voltagedrop;
    }

    public long getDetectionTime() {
        return detectionTime;
    }

    public void setDetectionTime(long detectionTime) {
        this.detectionTime = detectionTime;
    }

    /**
     * Returns the pass flag exactly as it was given; this class never works it out from the
     * readings.
     */
    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }
}
