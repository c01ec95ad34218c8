import com.apple.audio.util.CAMemoryObject;

import java.util.LinkedList;
import java.util.Vector;

/**
 * Buffer allocation manager for AIFF writing. Uses LinkedList FIFO
 * with allocate/free buffer pool so buffers are reused instead of being
 * allocated from the heap for every block. If only AudioBuffer was a fixed
 * size then add() wouldn't have to copy between allocate/free.
 * 
 */

public class BufferThread implements Runnable
{
    private Thread runner = null;

    /**
     * Blocks go in with addFirst and come out with removeLast, so they leave in arrival order.
     */
    LinkedList fifo = new LinkedList(); // Master stack

    /**
     * bufPool and bufUse are parallel. The flag at index i says whether bufPool[i] is in use. The
     * pool only grows and never shrinks.
     */
    Vector bufPool = new Vector(32, 16); // The allocate/free memory manager

    Vector bufUse = new Vector(32, 16); // Indicates which bufs in bufPool are in
                                        // use
    int clippedCount = 0;

    static final Boolean False = new Boolean(false);

    static final Boolean True = new Boolean(true);

    public void start()
    {
        if (runner == null)
        {
            runner = new Thread(this);

            runner.start();
        }
    }

    /**
     * The thread ends as soon as its priority is set. Buffering runs on the callers' threads under
     * the fifo lock.
     */
    public void run()
    {
        runner.setPriority(Thread.NORM_PRIORITY + 3);
    }

    public void addToBuffer(CAMemoryObject buf)
    {
        synchronized (fifo)
        {
            // A pooled buffer is reused only if it is free. Its size was set by the block that
            // created it, and the copy below copies buf.getSize() bytes into it.
            int i = bufUse.indexOf(False);

            if (i >= 0)
            {
                bufUse.setElementAt(True, i); // Get unused buffer, mark it as
                // used

                CAMemoryObject outBuf = (CAMemoryObject) bufPool.elementAt(i);

                CAMemoryObject.copyFromTo(buf, 0, outBuf, 0, buf.getSize());

                fifo.addFirst(outBuf);

                return;
            }

            // No buffer is free, so a new one is made at this block's size and joins the pool
            // already marked in use.
            CAMemoryObject outBuf = new CAMemoryObject(buf.getSize(), false);

            CAMemoryObject.copyFromTo(buf, 0, outBuf, 0, buf.getSize());

            bufPool.addElement(outBuf);

            bufUse.addElement(True);

            fifo.addFirst(outBuf);

            return;
        }
    } // addToBuffer()

    /**
     * freedBuffer is the block returned by the previous call. It goes back to the pool before the
     * next block is taken. The fifo must not be empty, because removeLast throws on an empty list,
     * so callers check size() first.
     */
    public CAMemoryObject getFromBuffer(CAMemoryObject freedBuffer, boolean isClipped)
    {
        setClipped(isClipped);

        CAMemoryObject data = null;

        synchronized (fifo)
        {
            if (freedBuffer != null)
            {
                freeBuffer(freedBuffer);
            }

            data = (CAMemoryObject) fifo.removeLast();
        }

        return data;
    }

    /**
     * A buffer that did not come from the pool is only reported. The pool is left as it was.
     */
    public void freeBuffer(CAMemoryObject data)
    {
        int index = bufPool.indexOf(data);

        if (index >= 0)
        {
            // Buffer was found!
            bufUse.setElementAt(False, index);
        }
        else
        {
            System.out.println("Bugger!");
        }
    }

    // Should not need this function but it's a safety net
    public void clear()
    {
        synchronized (fifo)
        {
            fifo.clear();
        }
    }

    /**
     * A clip keeps the indicator on for the next 29 isClipped() calls. Polled every 200 ms, that
     * is about 5.8 s, and each new clip restarts the count.
     */
    public void setClipped(boolean clipped)
    {
        if (clipped)
            clippedCount = 30;
    }

    /**
     * Each call uses up one tick of the clip countdown, so it should be polled from a single
     * place.
     */
    public boolean isClipped()
    {
        if (clippedCount > 0)
            clippedCount--;

        if (clippedCount > 0)
            return true;
        else
            return false;
    }

    public int size()
    {
        int sz = 0;

        synchronized (fifo)
        {
            sz = fifo.size();
        }
        
        return sz;
    }

}
