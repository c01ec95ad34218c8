// Stand-in for Apple's Core Audio Java API (com.apple.audio.toolbox.AUNode): one unit in an AUGraph.
package com.apple.audio.toolbox;

import com.apple.audio.CAException;
import com.apple.audio.units.AudioUnit;

public class AUNode {
    final AUGraph graph;
    final AudioUnit unit;

    AUNode(AUGraph graph, AudioUnit unit) {
        this.graph = graph;
        this.unit = unit;
    }

    public void dispose() throws CAException {
        graph.nodes.remove(this);
    }
}
