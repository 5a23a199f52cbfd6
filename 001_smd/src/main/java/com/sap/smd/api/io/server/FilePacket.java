package com.sap.smd.api.io.server;

import com.sap.smd.api.io.IFilePacket;

import java.rmi.RemoteException;

/**
 * <b>FilePacket</b> is a data packet implementation providing the read
 * bytes of this remote data package.
 */
public class FilePacket implements IFilePacket {
    /**
     * The amount read stays 0 until setAmountRead is called.
     */
    private int mm_buffSize;
    private int mm_amoutRead;
    private byte[] mm_buffer;

    /**
     * Constructs a data packet instance for reading.
     *
     * @param bufferSize The initial size of the internal data array.
     */
    public FilePacket(int bufferSize) {
        mm_buffSize = bufferSize;
        mm_buffer = new byte[bufferSize];
    }

    /**
     * @see com.sap.smd.api.io.IFilePacket#getAmountRead
     */
    public int getAmountRead() throws RemoteException {
        return this.mm_amoutRead;
    }

    /**
     * @see com.sap.smd.api.io.IFilePacket#getBytes
     */
    public byte[] getBytes() throws RemoteException {
        // Hands out the internal array itself, so RemoteFile.read fills it in place; only the
        // first getAmountRead bytes hold data.
        return this.mm_buffer;
    }

    /**
     * Fills the file packet with read data from the file stream.
     *
     * @param amountRead The amount of read bytes.
     */
    public void setAmountRead(int amountRead) {
        // RemoteFile.read stores -1 here at end of stream.
        mm_amoutRead = amountRead;
    }

    /**
     * Getter for the intended internal buffer size.
     *
     * @return The buffer size as initial set.
     */
    public int getBufferSize() {
        return mm_buffSize;
    }
}
