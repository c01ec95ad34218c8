import com.apple.audio.toolbox.AUGraph;
import com.apple.audio.toolbox.MusicPlayer;
import com.apple.cocoa.foundation.NSNotificationCenter;

/**
 * Stupid timer to avoid using a native timer in separate thread ( and waiting
 * for ever for data )
 * 
 */

public class DisplayThread implements Runnable
{
    private Thread runner = null; // Thread handle

    private MyDocument caller = null;

    private MusicPlayer myMusicPlayer = null;

    private AUGraph myAUGraph = null;

    private BufferThread bth = null;

    private boolean wasClipped = false;
    
    private double songLength = 0.0;
    
    private double abortPoint = 0.0;
    
    private int lastDisplayedTime = -1;

    public DisplayThread(AUGraph graph, MyDocument doc, BufferThread bthread)
    {
        myAUGraph = graph;
        caller = doc;
        bth = bthread;
    }

    public void start()
    {
        if (runner == null)
        {
            runner = new Thread(this);
            runner.start();
        }
    }

    // Polls CPU load, play time and clipping every 200 ms
    public void run()
    {
        runner.setPriority(Thread.MIN_PRIORITY);

        try
        {
            while(true)
            {
            runner.sleep(200);

            // Converts the load to a whole percentage, e.g. 0.374 becomes 37. A zero reading is
            // not posted.
            int load = (int) (myAUGraph.getCPULoad() * 100.0F);
            if (load != 0)
                NSNotificationCenter.defaultCenter().postNotification("cpuCall", new Integer(load));
            if (myMusicPlayer != null)
            {
                double beatTime = myMusicPlayer.getTime();

                // Readings above a million beats are shown and tested as zero.
                if (beatTime > 1000000)
                    beatTime = 0;

                int tm = (int)beatTime;
                        
                // Don't re-update time if time has not changed
                if(tm != lastDisplayedTime)
                {
	                NSNotificationCenter.defaultCenter().postNotification("timeCall",
	                        new Integer(tm));
	                
	                lastDisplayedTime = tm;
                }
                
                // Both stop checks run on every poll while play is past the limit. When abortPoint
                // equals songLength, both fire on the same poll.
                if (beatTime > songLength)
                {
                    // End of song. Stop the song automatically
                    caller.stopPlay(0);
                }
                
                if(beatTime > abortPoint) {
                    // Stop play but continue saving mixer events if any
                    caller.stopPlay(1);
                }
            }

            boolean isClipped = bth.isClipped();
            // A clip notification is posted only when the state changes, not on every poll.
            if (isClipped != wasClipped)
                NSNotificationCenter.defaultCenter().postNotification("clipCall",
                        new Boolean(isClipped));
            wasClipped = isClipped;
            }
        }
        catch (Exception e)
        {
            Utils.fatalAlert("DisplayThread:" + e);
        }
    }

    public void setMusicPlayer(MusicPlayer musicPlayer)
    {
        myMusicPlayer = musicPlayer;
    }

    /**
     * Resets abortPoint to the full length, so setAbortPoint must be called after this to take
     * effect.
     */
    public void setSongLength(double len)
    {
        songLength = len;
        abortPoint = len;
    }
    
    // Set a different "song end" to stop play in middle of song
    public void setAbortPoint(double len) {
        abortPoint = len;
    }
}
