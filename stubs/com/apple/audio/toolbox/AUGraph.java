// Stand-in for Apple's Core Audio Java API (com.apple.audio.toolbox.AUGraph): units, connections and a real-time output thread.
package com.apple.audio.toolbox;

import com.apple.audio.CAException;
import com.apple.audio.units.AUComponent;
import com.apple.audio.units.AudioUnit;
import com.apple.audio.units.MusicDevice;
import com.apple.audio.util.AudioBuffer;
import com.apple.audio.util.AudioTimeStamp;
import com.apple.audio.util.CAMemoryObject;
import com.apple.component.ComponentDescription;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import javax.sound.sampled.*;

public class AUGraph {
    /**
     * Every slice is a fixed 512 frames at 44100 Hz in this stub, whereas a Core Audio graph takes
     * its rate and slice size from the output device.
     */
    static final int FRAMES = 512;
    static final float RATE = 44100;
    final List<AUNode> nodes = new CopyOnWriteArrayList<>();
    private AUNode output;
    private volatile Thread thread;
    private volatile float load;

    public AUNode newNode(ComponentDescription cd) throws CAException {
        AUComponent c = AUComponent.findAU(cd);
        if (c == null) throw new CAException("kAUGraphErr_NodeNotFound: no such component");
        AUNode n;
        try {
            n = new AUNode(this, c.open());
        } catch (RuntimeException e) {
            throw new CAException("unable to open " + c.getInfo().getName() + ": " + e);
        }
        if (c.getInfo().getSubType() == 0x6f757420) output = n; // 'out '
        nodes.add(n);
        return n;
    }

    /**
     * Does nothing in this stub, since newNode already opens each unit; Core Audio opens the
     * nodes' units when the graph is opened.
     */
    public void open() throws CAException {
    }

    /**
     * Does nothing in this stub; Core Audio initializes the graph's units here, before they can
     * render.
     */
    public void initialize() throws CAException {
    }

    public AudioUnit getNodeInfo_AudioUnit(AUNode node) throws CAException {
        if (node == null || node.graph != this) throw new CAException("kAUGraphErr_InvalidNode");
        return node.unit;
    }

    /**
     * sourceOut is ignored, so a source's whole output feeds the input bus; Core Audio connects
     * the named output bus of the source.
     */
    public void connectNodeInput(AUNode source, int sourceOut, AUNode dest, int destIn) throws CAException {
        dest.unit.connectInput(destIn, source.unit);
    }

    public void disconnectNodeInput(AUNode dest, int destIn) throws CAException {
        dest.unit.connectInput(destIn, null);
    }

    public float getCPULoad() throws CAException {
        return thread == null ? 0 : load;
    }

    synchronized void start(MusicPlayer player) throws CAException {
        if (output == null) throw new CAException("kAUGraphErr_OutputNodeErr: no output unit");
        if (thread != null) return;
        Thread t = new Thread(() -> play(player), "AUGraph output");
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    synchronized void stop() {
        Thread t = thread;
        thread = null;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        load = 0;
        for (AUNode n : nodes) {
            if (n.unit instanceof MusicDevice) {
                try {
                    n.unit.reset(0, 0);
                } catch (CAException e) {
                    System.err.println("AUGraph.stop: " + e);
                }
            }
        }
    }

    private void play(MusicPlayer player) {
        SourceDataLine line = null;
        AudioFormat fmt = new AudioFormat(RATE, 16, 2, true, true);
        try {
            line = AudioSystem.getSourceDataLine(fmt);
            line.open(fmt, FRAMES * 16);
            line.start();
        } catch (Exception e) {
            line = null; // no sound output: keep the pace alone
        }
        AudioBuffer buf = new AudioBuffer(FRAMES);
        CAMemoryObject data = buf.getData();
        byte[] pcm = new byte[FRAMES * 4];
        long sliceNanos = (long) (FRAMES * 1e9 / RATE), next = System.nanoTime();
        for (long sample = 0; thread == Thread.currentThread(); sample += FRAMES) {
            long t0 = System.nanoTime();
            try {
                player.slice(FRAMES, RATE);
                output.unit.renderSlice(0, new AudioTimeStamp(sample), 0, buf);
            } catch (CAException | RuntimeException e) {
                System.err.println("AUGraph: render failed: " + e);
                break;
            }
            load = (System.nanoTime() - t0) / (float) sliceNanos;
            if (line != null) {
                for (int i = 0; i < FRAMES * 2; i++) {
                    int s = (int) (Math.max(-1f, Math.min(1f, data.getFloatAt(i * 4))) * 32767);
                    pcm[2 * i] = (byte) (s >> 8);
                    pcm[2 * i + 1] = (byte) s;
                }
                line.write(pcm, 0, pcm.length);
            } else {
                next += sliceNanos;
                long wait = next - System.nanoTime();
                if (wait > 0) LockSupport.parkNanos(wait);
                else if (wait < -200_000_000L) next = System.nanoTime();
            }
        }
        if (thread == Thread.currentThread()) thread = null;
        if (line != null) {
            line.stop();
            line.flush();
            line.close();
        }
    }
}
