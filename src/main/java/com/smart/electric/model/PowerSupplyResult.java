/*
 * Holds one power supply test: the supply readings (voltage, frequency, resistances, cable area),
 * leakage protection and covered-pen checks as flags, and two switch tests. Each switch test is
 * stored as a status string plus current and time values. It is a plain mutable holder; nothing
 * here checks, converts or relates the values.
 */
package com.smart.electric.model;

/**
 * @Description: 电源检测结果实体
 */
public class PowerSupplyResult {


    /**
     * 检测时间
     */
    private long detectionTime;

    /**
     * 线缆截面积
     */
    private float sectionalArea;

    /**
     * 零火电压
     */
    private int zeroFireVoltage;

    /**
     * 电源频率
     */
    private float frequency;

    /**
     * 地火电阻
     */
    private float earthFireOhm;

    /**
     * 零火电阻
     */
    private float zeroFireOhm;

    /**
     * 漏电保护结果
     */
    private boolean rcdResult;

    /**
     * 未覆盖好压电笔部位检测结果
     */
    private boolean notCoveredResult;

    /**
     * 开关灵敏度检测结果
     */
    private String switchSensitivityStatus;

    /**
     * 开关灵敏度检测结果 mA
     */
    private float switchSensitivityElectric;

    /**
     * 开关灵敏度检测结果 ms
     */
    private float switchSensitivityTime;

    /**
     * 开关断电检测结果
     */
    private String switchOffStatus;

    /**
     * 开关断电检测结果 mA
     */
    private float switchOffElectric;

    /**
     * 开关断电检测结果 ms
     */
    private float switchOffTime;


    /**
     * Leaves the numbers at 0, the flags false and both status strings null until they are set.
     */
    public PowerSupplyResult() {
    }

    /**
     * Parameters are positional and follow neither the field order nor the getters. The order is:
     * time, earthFireOhm, frequency, sectionalArea, zeroFireOhm, the int zeroFireVoltage,
     * rcdResult, the sensitivity triple as mA, ms and status, the switch-off triple in the same
     * order, and notCoveredResult last. Runs of float parameters sit side by side, so a swapped
     * argument still compiles; match each caller to this order by name.
     */
    public PowerSupplyResult(long detectionTime, float earthFireOhm, float frequency
            , float sectionalArea, float zeroFireOhm, int zeroFireVoltage, boolean rcdResult
            , float switchSensitivityElectric, float switchSensitivityTime, String switchSensitivityStatus
            , float switchOffElectric, float switchOffTime, String switchOffStatus, boolean notCoveredResult)
    {
        this.detectionTime = detectionTime;
        this.sectionalArea = sectionalArea;
        // Voltage is the only whole-number reading, so a fractional value must be rounded or cast
        // by the caller before it reaches here.
        this.zeroFireVoltage = zeroFireVoltage;
        this.frequency = frequency;
        this.earthFireOhm = earthFireOhm;
        this.zeroFireOhm = zeroFireOhm;
        // Each switch test keeps three values that belong together, current, time and status, and
        // they are stored as a group here.
        this.switchSensitivityElectric = switchSensitivityElectric;
        this.switchSensitivityTime = switchSensitivityTime;
        this.switchSensitivityStatus = switchSensitivityStatus;
        this.switchOffElectric = switchOffElectric;
        this.switchOffTime = switchOffTime;
        this.switchOffStatus = switchOffStatus;
        this.notCoveredResult = notCoveredResult;
        this.rcdResult = rcdResult;
    }

    public boolean isRcdResult() {
        return rcdResult;
    }

    public void setRcdResult(boolean rcdResult) {
        this.rcdResult = rcdResult;
    }

    /**
     * Returns the flag exactly as it was supplied; nothing here ties it to the other readings.
     */
    public boolean isNotCoveredResult() {
        return notCoveredResult;
    }

    public void setNotCoveredResult(boolean notCoveredResult) {
        this.notCoveredResult = notCoveredResult;
    }

    public long getDetectionTime() {
        return detectionTime;
    }

    public void setDetectionTime(long detectionTime) {
        this.detectionTime = detectionTime;
    }

    public float getSectionalArea() {
        return sectionalArea;
    }

    public void setSectionalArea(float sectionalArea) {
        this.sectionalArea = sectionalArea;
    }

    /**
     * Returns an int, unlike the other readings, which are floats.
     */
    public int getZeroFireVoltage() {
        return zeroFireVoltage;
    }

    public void setZeroFireVoltage(int zeroFireVoltage) {
        this.zeroFireVoltage = zeroFireVoltage;
    }

    public float getFrequency() {
        return frequency;
    }

    public void setFrequency(float frequency) {
        this.frequency = frequency;
    }

    public float getEarthFireOhm() {
        return earthFireOhm;
    }

    public void setEarthFireOhm(float earthFireOhm) {
        this.earthFireOhm = earthFireOhm;
    }

    public float getZeroFireOhm() {
        return zeroFireOhm;
    }

    public void setZeroFireOhm(float zeroFireOhm) {
        this.zeroFireOhm = zeroFireOhm;
    }

    private static final long serialVersionUID = 1L;

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public float getSwitchSensitivityElectric() {
        return switchSensitivityElectric;
    }

    public void setSwitchSensitivityElectric(float switchSensitivityElectric) {
        this.switchSensitivityElectric = switchSensitivityElectric;
    }

    public float getSwitchSensitivityTime() {
        return switchSensitivityTime;
    }

    public void setSwitchSensitivityTime(float switchSensitivityTime) {
        this.switchSensitivityTime = switchSensitivityTime;
    }

    /**
     * Free text with no fixed set of values checked here; it is null when built with the
     * no-argument constructor and never set.
     */
    public String getSwitchSensitivityStatus() {
        return switchSensitivityStatus;
    }

    public void setSwitchSensitivityStatus(String switchSensitivityStatus) {
        this.switchSensitivityStatus = switchSensitivityStatus;
    }

    /**
     * Belongs with getSwitchOffTime and getSwitchOffStatus. Setters change one value at a time, so
     * a partly updated result can mix readings from different tests.
     */
    public float getSwitchOffElectric() {
        return switchOffElectric;
    }

    public void setSwitchOffElectric(float switchOffElectric) {
        this.switchOffElectric = switchOffElectric;
    }

    public float getSwitchOffTime() {
        return switchOffTime;
    }

    public void setSwitchOffTime(float switchOffTime) {
        this.switchOffTime = switchOffTime;
    }

    /**
     * Like the sensitivity status, this is unchecked text and stays null until set.
     */
    public String getSwitchOffStatus() {
        return switchOffStatus;
    }

    public void setSwitchOffStatus(String switchOffStatus) {
        this.switchOffStatus = switchOffStatus;
    }
}
