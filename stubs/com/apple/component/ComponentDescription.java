// Stand-in for Apple's Java API (com.apple.component.ComponentDescription): a component's four-char codes.
package com.apple.component;

public class ComponentDescription {
    private int type, subType, manufacturer;

    public ComponentDescription(int type, int subType, int manufacturer, int flags, int mask) {
        this.type = type;
        this.subType = subType;
        this.manufacturer = manufacturer;
    }

    public void setType(int t) { type = t; }
    public void setSubType(int t) { subType = t; }
    public void setManufacturer(int m) { manufacturer = m; }
    public int getType() { return type; }
    public int getSubType() { return subType; }
    public int getManufacturer() { return manufacturer; }

    public String getName() {
        switch (manufacturer) {
            case 0x736d7872: return "Stereo Mixer";     // 'smxr'
            case 0x64656620: return "Default Output";   // 'def '
            case 0x646c7320: return "DLS Music Device"; // 'dls '
            case 0x6d726576: return "Matrix Reverb";    // 'mrev'
            case 0x6c6d7472: return "Peak Limiter";     // 'lmtr'
            default: return null;
        }
    }
}
