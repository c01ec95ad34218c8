// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSSlider), on Swing.
package com.apple.cocoa.application;

import javax.swing.JSlider;

public class NSSlider extends NSControl {
    private static final double STEPS = 100; // Swing's slider holds whole numbers: it counts hundredths

    NSSlider(double min, double max, double value) {
        super(new JSlider((int) Math.round(min * STEPS), (int) Math.round(max * STEPS), (int) Math.round(value * STEPS)));
        s().addChangeListener(e -> send());
    }

    private JSlider s() { return (JSlider) c; }

    public float floatValue() { return (float) (s().getValue() / STEPS); }

    public void setFloatValue(float v) { set(() -> s().setValue((int) Math.round(v * STEPS))); }

    public int intValue() { return Math.round(floatValue()); }

    public void setIntValue(int v) { setFloatValue(v); }
}
