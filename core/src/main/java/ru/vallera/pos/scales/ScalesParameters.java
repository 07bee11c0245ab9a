/*
 * A mutable description of a scales device whose setters all return this, so a driver can build
 * one in a single chained expression; the default getParameters in ScalesPlugin does this with
 * only the name. Nothing reads the fields back except toString, so in practice the object is a
 * printable report. Weights, discreteness and versions are kept as plain strings, with no parsing
 * or unit check, so they print exactly as the driver set them.
 */
package ru.vallera.pos.scales;

public class ScalesParameters {

    /**
     * Stays 0 unless setScalesId is called, since nothing else assigns it.
     */
    private int scalesId;
    private String scalesName;
    /**
     * Kept as text, so a value such as "15 kg" or "15000" is stored and printed as given; no
     * conversion to grams takes place here.
     */
    private String maxWeight;
    private String minWeight;
    private String discreteness;
    private String maxTareWeight;
    private String alignmentCode;
    private String version;
    private String versionCrc;
    /**
     * Both flags start as false and change only through their setters.
     */
    private boolean fixWeight;
    private boolean hasMetrologicData;

    public ScalesParameters setScalesId(int scalesId) {
        this.scalesId = scalesId;
        return this;
    }

    public ScalesParameters setScalesName(String scalesName) {
        this.scalesName = scalesName;
        return this;
    }

    public ScalesParameters setMaxWeight(String maxWeight) {
        this.maxWeight = maxWeight;
        return this;
    }

    public ScalesParameters setMinWeight(String minWeight) {
        this.minWeight = minWeight;
        return this;
    }

    public ScalesParameters setDiscreteness(String discreteness) {
        this.discreteness = discreteness;
        return this;
    }

    public ScalesParameters setMaxTareWeight(String maxTareWeight) {
        this.maxTareWeight = maxTareWeight;
        return this;
    }

    public ScalesParameters setAlignmentCode(String alignmentCode) {
        this.alignmentCode = alignmentCode;
        return this;
    }

    public ScalesParameters setVersion(String version) {
        this.version = version;
        return this;
    }

    public ScalesParameters setVersionCrc(String versionCrc) {
        this.versionCrc = versionCrc;
        return this;
    }

    public ScalesParameters setFixWeight(boolean fixWeight) {
        this.fixWeight = fixWeight;
        return this;
    }

    public ScalesParameters setHasMetrologicData(boolean hasMetrologicData) {
        this.hasMetrologicData = hasMetrologicData;
        return this;
    }

    /**
     * Unset strings print as null, e.g. the default getParameters result prints
     * scalesName=<readable name>, maxWeight=null and scalesId=0; the emulator test relies on the
     * scalesName= part of this format.
     */
    @Override
    public String toString() {
        return "ScalesParameters{scalesId=" + scalesId + ", scalesName=" + scalesName + ", maxWeight=" + maxWeight
                + ", minWeight=" + minWeight + ", discreteness=" + discreteness + ", maxTareWeight=" + maxTareWeight
                + ", alignmentCode=" + alignmentCode + ", version=" + version + ", versionCrc=" + versionCrc
                + ", fixWeight=" + fixWeight + ", hasMetrologicData=" + hasMetrologicData + '}';
    }
}
