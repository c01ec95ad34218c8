// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSSliderCell): a slider over the range
// last set on it; its value is a Float, its answer a Double.
package com.apple.cocoa.application;

public class NSSliderCell extends NSCell {
    volatile double min = 0, max = 1;
    int ticks;

    public void setNumberOfTickMarks(int n) { ticks = n; }

    public void setMinValue(double v) { min = v; }

    public void setMaxValue(double v) { max = v; }
}
