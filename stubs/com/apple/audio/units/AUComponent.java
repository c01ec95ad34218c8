// Stand-in for Apple's Core Audio Java API (com.apple.audio.units.AUComponent): a registry of five units.
package com.apple.audio.units;

import com.apple.component.ComponentDescription;

public class AUComponent {
    private static final int AUNT = 0x61756e74;
    private static final int[][] CODES = {
        {AUNT, 0x6d697872, 0x736d7872}, // 'mixr' 'smxr' mixer
        {AUNT, 0x6f757420, 0x64656620}, // 'out ' 'def ' output
        {AUNT, 0x6d757364, 0x646c7320}, // 'musd' 'dls ' synthesizer
        {AUNT, 0x65666374, 0x6d726576}, // 'efct' 'mrev' reverb
        {AUNT, 0x65666374, 0x6c6d7472}, // 'efct' 'lmtr' limiter
    };
    private final int index;

    private AUComponent(int index) { this.index = index; }

    public static AUComponent findAU(ComponentDescription cd) { return find(cd, 0); }

    public AUComponent findNextAU(ComponentDescription cd) { return find(cd, index + 1); }

    private static AUComponent find(ComponentDescription cd, int from) {
        for (int i = from; i < CODES.length; i++) {
            int[] c = CODES[i];
            if ((cd.getType() == 0 || cd.getType() == c[0]) && (cd.getSubType() == 0 || cd.getSubType() == c[1])
                    && (cd.getManufacturer() == 0 || cd.getManufacturer() == c[2])) return new AUComponent(i);
        }
        return null;
    }

    public ComponentDescription getInfo() {
        int[] c = CODES[index];
        return new ComponentDescription(c[0], c[1], c[2], 0, 0);
    }

    // Glue for AUGraph: a new unit of this component.
    public AudioUnit open() {
        return index == 2 ? new MusicDevice() : new AudioUnit(CODES[index][2]);
    }
}
