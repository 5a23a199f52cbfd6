/*
 * Adapts a remote file to an InputStream by pulling bulk packets from IRemoteFile and handing out
 * their bytes in pieces. Every read goes through updatePacket, which fetches a new packet only
 * once the current one is used up and signals end of data with -1; read then copies from the local
 * buffer and advances index. Transfer time and byte totals accumulate across fetches and feed
 * debug throughput lines during reads and on close.
 */
package com.sap.smd.api.io;

import com.sap.smd.log.SMDLogger;

import java.io.InputStream;

public class RemoteInputStream extends InputStream
{

    private int rlength = 0;
    private int duration = 0;
    private IRemoteFile rfile = null;
    private byte[] data = null;
    private int index = 0;

    public RemoteInputStream(IRemoteFile ofile)
    {
        rfile = ofile;
        duration = 0;
        rlength = 0;
    }


    public int read() throws java.io.IOException
    {
        byte[] aByte = new byte[1];
        int ret = read(aByte, 0, 1);
        // Masking with 0xFF keeps byte values above 127 in 128..255, so they are not taken for the
        // -1 end marker.
        return (ret > 0) ? (aByte[0] & 0xFF) : -1;
    }

    public void close() throws java.io.IOException
    {

        if (duration > 0)
        {
            if (SMDLogger.canLog(100))
            {
                // Bytes per millisecond is reported as kilobytes per second: 50000 bytes over 100
                // ms gives 500.
                double rate = 1000.0 * (rlength/duration);
                rate = (rate / 1000);
                SMDLogger.debug("[RemoteFile KPI " + rfile.getName() + ", length: " + rlength + " duration: " + duration +  "]  transfer rate : " + Math.round(rate) + " KB/s.");
            }
        }
        else
        {
            if (SMDLogger.canLog(100))
                SMDLogger.debug("[RemoteFile KPI " + rfile.getName() + ", length: " + rlength +  "] transfer rate : n.a. KB/s.");
        }

        if (rfile != null)
            rfile.close();
    }

    private int updatePacket() throws java.rmi.RemoteException
    {
        // Fetches only when no packet has been loaded yet or index has reached the end of the
        // current one.
        if (data == null || data.length <= index)
        {
            try
            {
                long start = System.currentTimeMillis();
                BulkPacket packet = rfile.bulkRead();

                if (packet == null)
                    return -1;

                int length = packet.amountRead;

                if (length == -1)
                    return -1;

                // Only round trips that returned data count toward duration and rlength.
                duration = (int) (duration + (System.currentTimeMillis()-start));
                rlength = rlength + length;
                data = new byte[length];
                System.arraycopy(packet.bytes, 0, data, 0, length);
                index = 0;
            }
            finally
            {
                if (duration > 0)
                {

                    if (SMDLogger.canLog(100))
                    {
                        double rate = 1000.0 * (rlength/duration);
                        rate = (rate / 1000);
                        SMDLogger.debug("[RemoteFile KPI " + rfile.getName() + ", length: " + rlength +  "  duration: " + duration + "]  transfer rate : " + Math.round(rate) + " KB/s.");
                    }
                }

            }
        }
        else
            return 0;
	return 0;
    }


    public int read(byte[] b, int off, int len) throws java.io.IOException
    {
        if ( updatePacket () == -1)
            return -1;
        else
        {
            int absl = 0;
            // Copies at most what remains in the current packet, so one call never spans two
            // packets: with 10 bytes left and len 64 it returns 10.
            absl = (len > (data.length - index)) ? data.length - index : len;
            System.arraycopy(data, index, b, off, absl);
            index = index + absl;

            return absl;
        }
    }


    public int read(byte[] b) throws java.io.IOException
    {
        return read(b, 0, b.length);
    }

    public int available() throws java.io.IOException
    {
        return rfile.available();
    }
}
