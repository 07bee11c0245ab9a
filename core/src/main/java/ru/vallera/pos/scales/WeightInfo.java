/*
 * Immutable reading; the two-argument constructor sets zero only for weight exactly 0, with no
 * tare and status 0.
 */
package ru.vallera.pos.scales;

/**
 * A reading in grams.
 */
public record WeightInfo(int weight, boolean stable, boolean zero, boolean tare, int status) {

    public WeightInfo(int weight, boolean stable) {
        this(weight, stable, weight == 0, false, 0);
    }
}
