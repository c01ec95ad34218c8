import com.apple.audio.util.CAMemoryObject;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * File save thread
 * 
 */

public class FileSaveThread implements Runnable
{
    private Thread runner = null; // Thread handle

    FileOutputStream fileOut; // AIFF file writing

    BufferedOutputStream bufOut;

    DataOutputStream dataOut1;

    RandomAccessFile dataOut2;

    int fileSize;

    int numChannels = 2;

    int numSampleFrames;

    int sampleSize;

    int sampleRate;

    int dataLen;

    boolean openStatus;

    String statusMessage;

    int dataWrote;

    long savePos;

    boolean isClipped = false; // Capture a clipped file!
     
    boolean isWriting = false;
    
    boolean fileOpen = false;

    BufferThread sBuf = null;

    CAMemoryObject data = null;

    String filePath; // Hold file name

    public FileSaveThread(BufferThread buffer)
    {
        sBuf = buffer;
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
      try
      {
        runner.setPriority(Thread.NORM_PRIORITY - 2);
        
        while (true)
        {
            // Converts one queued block at a time. When the queue is empty it polls every 3 ms.
            if(isWriting)
            {
            if(sBuf.size() > 0)
            {
                // Hands back the previous block for reuse. Passes on the clip flag from that
                // block, then clears it for this one.
                data = sBuf.getFromBuffer(data, isClipped);
                isClipped = false;
                
                // The block holds 4-byte floats. Each is clipped to [-1, 1] and scaled to 16 bits,
                // e.g. 0.5 becomes 16383 and -1.0 becomes -32767.
                for (int i = 0; i < data.getSize() / 4; i++)
                {
                    float sample = data.getFloatAt(i * 4);
                    
                    if(sample > 1.0f)
                    {
                        isClipped = true;
                        sample = 1.0f;
                    }
                    if(sample < -1.0f) {
                        isClipped = true;
                        sample = -1.0f;
                    }
                    
                    int sampleInt = (int)(sample * 32767.0f);
                    
                    // writeChar writes the low 16 bits big-endian, so negative samples come out as
                    // two's complement.
                    dataOut1.writeChar((sampleInt));
                    dataWrote++;
               }
            }
            else
            {
                runner.sleep(3);
            }
            }
            else
            {
                // closeFile only clears isWriting. The close and the header patch happen here, on
                // this thread.
                while(!isWriting)
                {
                    if(fileOpen) {
                        closeOpenFile();
                        fileOpen = false;
                    }
                    
                    // Free processor
                    runner.sleep(10);
                }
            }
        }
       
      }
      catch (Exception e)
      {
            Utils.fatalAlert("FileSaveThread:run" + e);
      }
    }

    /**
     * Create a new file to save the audio data into
     */
    public void createFile(String fileName)
    {
        // Create file to save data
        filePath = fileName;

        try
        {
            // Delete it if it already exists
            File f = new File(filePath);
            if (f.exists())
                f.delete();
            f = null;

            // The buffered stream keeps the 8000-byte buffer writes off the file. The header
            // fields left as 0 are patched by updateAIFF.
            fileOut = new FileOutputStream(filePath);
            bufOut = new BufferedOutputStream(fileOut, 8000);
            dataOut1 = new DataOutputStream(bufOut);

            // Write AIFF file header

            // Writing "FORM"
            byte[] formBytes =
            { 70, 79, 82, 77 };

            dataOut1.write(formBytes);

            // File size in bytes not known yet, so write 0
            dataOut1.writeInt(0);

            // Writing "AIFF"
            byte[] aiffBytes =
            { 65, 73, 70, 70 };

            dataOut1.write(aiffBytes);

            // Start writing "COMM" chunk section
            // Writing "COMM"
            byte[] commBytes =
            { 67, 79, 77, 77 };

            dataOut1.write(commBytes);

            // size of "COMM" chunk (18 bytes)
            dataOut1.writeInt(18);

            // numChannels (2 bytes)
            dataOut1.writeChar(numChannels);

            // Num of sample frames (4 bytes), add data length after collected
            // We'll come back and update this after all data has been written
            dataOut1.writeInt(0);

            // Size of each sample (16 bits)
            dataOut1.writeChar(16);

            // Sample frame rate (80 bit IEEE extended floating point)
            dataOut1.write(intToExtended(44100));

            // Write "SSND"
            byte[] ssndBytes =
            { 83, 83, 78, 68 };

            dataOut1.write(ssndBytes);
            // Size of data chunk
            dataOut1.writeInt(0);
            // Offset into data to find sample (zero from start of data)
            dataOut1.writeInt(0);
            // Block size
            dataOut1.writeInt(0);

            dataWrote = 0;
            // Set after the streams and header exist, so run() does not write samples before
            // dataOut1 is ready.
            isWriting = true;
            fileOpen = true;

        }
        catch (IOException e)
        {
            // A failed open leaves isWriting unchanged, so no samples are written for this file.
            openStatus = false;
            statusMessage = "Error opening output file";
            e.printStackTrace();
        }
    }

    public void closeFile()
    {
        isWriting = false;
    }
    
    public void closeOpenFile() {
       try
       {
           // TODO Check general accuracy
        // Add data to AIFF file and close
        dataOut1.close();
        bufOut.close();
        fileOut.close();
        updateAIFF();
      }
      catch (IOException e)
      {
         Utils.warningAlert("FileSaveThread:closeOpenFile():" + e);
      }

    }

    // Converts an int to 80bit IEEE extended float (as used in AIFF)
    byte[] intToExtended(int rate)
    {
        // For 44100 the loop ends at exp 16398 (2^15), leaving a fraction of about 1.346. Bit 0
        // then holds the explicit integer 1.
        byte[] extended = new byte[10]; // 80bits = 10 bytes
        double fraction;
        int exp = 16383; // exponent bias

        fraction = Double.MAX_VALUE;

        while (fraction > 2)
        {
            exp++;
            fraction = rate / Math.pow(2, exp - 16383);
        }

        long bits = 0L;

        for (int i = 0; i < 64; i++)
        {
            if (fraction >= Math.pow(2, -i))
            {
                fraction -= Math.pow(2, -i);
                bits = setBit(i, bits);
            }
        }
        try
        {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream(10);
            DataOutputStream out = new DataOutputStream(bOut);

            out.writeShort(exp);
            out.writeLong(bits);

            extended = bOut.toByteArray();

            out.close();
            bOut.close();
        }
        catch (Exception e)
        {
            System.out.println("Error in intToExtended");
            e.printStackTrace();
        }
        return extended;
    }

    // Sets bits in the fraction part of 80bit IEEE extended float
    // (as used in AIFF)
    long setBit(int which, long bits)
    {
        long mask = 0x0L;
        if (which == 0)
        {
            // Math.pow(2, 63) is beyond long range, and its cast would give Long.MAX_VALUE, so the
            // top bit is set directly.
            mask = 0x8000000000000000L;
        }
        else
        {
            mask = (long) Math.pow(2, 63 - which);
        }
        bits = (bits | mask);
        return bits;
    }

    void updateAIFF()
    {
        // Update data length values and close the file
        try
        {
            dataOut2 = new RandomAccessFile(filePath, "rw");

            // Go to position of file size field (offset 4 bytes)
            dataOut2.seek(4);
            // Write the 4 byte value and update file size
            fileSize = dataWrote*2 + 54 - 8;
            dataOut2.writeInt(fileSize);

            // Go to position of sample frame size field (offset 22 bytes)
            dataOut2.seek(22);
            // dataWrote counts 16-bit samples across both channels, so frames are half of it.
            numSampleFrames = dataWrote / numChannels;
            dataOut2.writeInt(numSampleFrames);

            // Go to position of data size field (offset 42 bytes)
            dataOut2.seek(42);
            // The SSND size covers the sample bytes plus the 8 bytes of the offset and block size
            // fields.
            dataOut2.writeInt(dataWrote*2 + 8);

            dataOut2.close();
        }
        catch (IOException e)
        {
            System.out.println("Error updating AIFF");
            e.printStackTrace();
        }

    }

}
