package com.sap.smd.api.io;

import com.sap.smd.log.SMDLogger;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

/**
 * <b>RemoteInputStream</b> maps a remote file to an input stream as wrapper.
 */
public class RemoteInputStream extends InputStream {
    /**
     * Total bytes fetched and total milliseconds spent fetching, kept only for the transfer-rate
     * log.
     */
    private int rlength = 0;
    private int duration = 0;
    private IRemoteFile rfile = null;
    /**
     * Current packet and read position in it; a new packet is fetched only once index reaches
     * data.length.
     */
    private byte[] data = null;
    private int index = 0;

    /**
     * Constructor.
     *
     * @param file The interface wrapper for a remote file.
     */
    public RemoteInputStream(IRemoteFile file) {
        super();
        rfile = file;
        rlength = duration = 0;
    }

    /**
     * Reads a byte from remote file pointer.
     *
     * @return The actual value or <b>-1</b> if the file stream ends.
     * @throws IOException Any IO exception.
     */
    public int read() throws IOException {
        byte[] buffer = new byte[1];
        // A zero-length read is reported as end of stream.
        return (read(buffer, 0, 1) > 0) ? (buffer[0] & 0xff) : -1;
    }

    /**
     * Closes the input stream and remote middle ware pointer.
     *
     * @throws IOException Any IO exception.
     */
    public void close() throws IOException {
        // Guards the rate division; very fast transfers can total 0 ms.
        if (duration > 0) {
            if (
                SMDLogger.canLog(100)
            ) {
                // Bytes per millisecond times 1000 gives bytes per second, then /1000 gives KB/s.
                // Example: 2,000,000 bytes in 500 ms gives 4,000 KB/s.
                double rate = 1000.0D * rlength / duration;
                rate /= 1000.0D; //KB
                SMDLogger.debug("[RemoteFile KPI " + rfile.getName() + ", length: " + rlength + " duration: " + duration + "]  transfer rate : " + Math.round(rate) + " KB/s.");
            }
        } else {
            if (
                SMDLogger.canLog(100)
            ) {
                SMDLogger.debug("[RemoteFile KPI " + rfile.getName() + ", length: " + rlength + "] transfer rate : n.a. KB/s.");
            }
        }
        if (rfile != null) {
            rfile.close();
        }
    }

    /**
     * Updates a buffered data section if the last data section was consumed.
     *
     * @return <B>-1</B> if the end of stream was reached, <B>0</B> if the
     *         packet was updated successful.
     * @throws RemoteException Any remote exception.
     */
    private int updatePacket() throws RemoteException {
        // Nothing is fetched while unread bytes remain, so a read never mixes two packets.
        if (data == null || data.length <= index) {
            try {
                long start = System.currentTimeMillis();
                BulkPacket packet = rfile.bulkRead();
                if (packet == null) {
                    return -1;
                } else {
                    int length = packet.amountRead;
                    if (length == -1) {
                        return -1;
                    } else {
                        // Only packets that carry data are timed; the final end-of-stream call
                        // adds no time.
                        duration += (int) (System.currentTimeMillis() - start);
                        rlength += length;
                        data = new byte[length];
                        System.arraycopy(packet.bytes, 0, data, 0, length);
                        index = 0;
                    }
                }
            } finally {
                // Logs the running rate after every fetch attempt, including end of stream and
                // failures.
                if (duration > 0) {
                    if (
                        SMDLogger.canLog(100)
                    ) {
                        double rate = 1000.0D * rlength / duration;
                        rate /= 1000.0D; //KB
                        SMDLogger.debug("[RemoteFile KPI " + rfile.getName() + ", length: " + rlength + "  duration: " + duration + "]  transfer rate : " + Math.round(rate) + " KB/s.");
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Reads from the remote input stream a byte array.
     *
     * @param b   The destination target array.
     * @param off The offset where to start.
     * @param len The maximal available soft defined length.
     * @return The read length depending from the size of the data sections.
     *         Only in the case of an end of remote file it returns <b>-1</b>.
     * @throws IOException Any IO exception.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (updatePacket() == -1) {
            return -1;
        }
        // Copies at most what is left of the current packet, so the result can be shorter than len
        // even before end of stream.
        int absl = (len > (data.length - index)) ? (data.length - index) : len;
        System.arraycopy(data, index, b, off, absl);
        index += absl;
        return absl;
    }

    /**
     * Reads from remote file the complete data section.
     *
     * @param b The target buffer.
     * @return The read length as <b>-1</b> to announce the end of stream.
     * @throws IOException Any IO exception.
     */
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Provides the availability of data.
     *
     * @return The available size.
     * @throws IOException Any IO exception.
     */
    public int available() throws IOException {
        // Asks the remote file each time; this is its figure, not what remains in the local
        // packet.
        return rfile.available();
    }
}
