/*
 * Holds a mutable set of public numeric fields, an int color and seven floats, with clone
 * returning a field-by-field copy.
 */
package com.hc.intelli_easy.flutter_boot;

public class Ball implements Cloneable {
    public int color;
    public float r;
    public float x;
    public float y;
    public float vX;
    public float vY;
    public float aX;
    public float aY;

    @Override
    public Ball clone() {
        // Ball implements Cloneable, so super.clone does not throw here and the copy is returned
        // rather than null; every field is primitive, so the copy shares no state with the
        // original.
        Ball o = null;
        try {
            o = (Ball) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}
