/*
 * Holds the reading as raw characters and text. The flags only compare the status or sign
 * character, so a status other than 'S' reads as unstable and one other than 'F' as not
 * overloaded.
 */
package ru.vallera.pos.scales.cas.ad;

/**
 * One reading of a CAS ER/AD scale, as the scale sends it.
 */
public class WeightData {

    /**
     * Package-private, so only code in this package, such as Parser, fills them.
     */
    char status;
    char sign;
    String weight;
    String unit;

    /**
     * Weight as the scale prints it, e.g. "01.250".
     */
    public String getWeight() {
        return weight;
    }

    public boolean isStable() {
        return status == 'S';
    }

    public boolean isOverload() {
        return status == 'F';
    }

    public boolean isNegativeWeight() {
        return sign == '-';
    }

    public String getUnit() {
        return unit;
    }

    @Override
    public String toString() {
        return "WeightData{status=" + status + ", sign=" + sign + ", weight=" + weight + ", unit=" + unit + '}';
    }
}
