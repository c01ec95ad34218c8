// Stand-in for Apple's Core Audio Java API (com.apple.audio.units.AUParameterInfo).
package com.apple.audio.units;

public class AUParameterInfo {
    final String name;
    final float min, max, def;
    final int unit;

    AUParameterInfo(String name, float min, float max, float def, int unit) {
        this.name = name;
        this.min = min;
        this.max = max;
        this.def = def;
        this.unit = unit;
    }

    public String getName() { return name; }
    public float getMinValue() { return min; }
    public float getMaxValue() { return max; }
    public int getUnit() { return unit; }
}
