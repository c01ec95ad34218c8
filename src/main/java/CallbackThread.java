/*
 * Render callback that pulls each audio slice through the limiter unit given to setUp and, while
 * saving to disk is on, passes the rendered data to the BufferThread for the file writer. setUp
 * must be called before the first callback, since execute uses limiterUnit directly. The thread
 * from start only raises its own priority and then ends.
 */
import com.apple.audio.CAException;
import com.apple.audio.units.AURenderCallback;
import com.apple.audio.units.AudioUnit;
import com.apple.audio.util.AudioBuffer;
import com.apple.audio.util.AudioTimeStamp;

/**
 * Callback processor
 * 
 */

public class CallbackThread implements Runnable, AURenderCallback
{
    private Thread runner = null; // Thread handle
    
    private AudioUnit limiterUnit = null;

    private BufferThread bth;

    /**
     * Read on every render call and switched from outside through setSaveToDisk.
     */
    private boolean saveToDiskRequired = false;

    public CallbackThread(BufferThread bufferThread)
    {
        bth = bufferThread;
    }

    public void setUp(AudioUnit limiter)
    {
        limiterUnit = limiter;
    }

    public void setSaveToDisk(boolean saveToDisk)
    {
        saveToDiskRequired = saveToDisk;
    }

    public void start()
    {
        if (runner == null)
        {
            runner = new Thread(this);
            runner.start();
        }
    }

    public void run()
    {
        // Must run faster that sound thread to prevent drop outs
        runner.setPriority(Thread.MAX_PRIORITY - 1);
    }

    public int execute(AudioUnit inUnit, int actionFlags, AudioTimeStamp timeStamp, int inBus, AudioBuffer inData)
    {
        try
        {
        limiterUnit.renderSlice(actionFlags,
               timeStamp,
               inBus,
               inData);
        
        if (saveToDiskRequired)
        {
            // addToBuffer copies the data into a pooled buffer, so inData can be reused by the
            // next render.
            bth.addToBuffer(inData.getData());
        }
        }
        catch (CAException cae)
        {
            Utils.fatalAlert("MidiMaster:exec:" + cae);
        }

        // Returns 0 even after an error has been reported.
        return 0;
    }
}
