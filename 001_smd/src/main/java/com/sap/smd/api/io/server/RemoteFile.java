package com.sap.smd.api.io.server;

import com.sap.smd.api.io.BulkPacket;
import com.sap.smd.api.io.IFilePacket;
import com.sap.smd.api.io.IRemoteFile;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

/**
 * <b>RemoteFile</b> provides a simple interface to map it to a input stream.
 * <p>This implementation is based on blocking file reads or bulk reads (SMD packet processing).
 * This implementation is used by the server proxy implementations.</p>
 * @see com.sap.smd.api.io.IRemoteFile
 */
public class RemoteFile implements IRemoteFile {
    private InputStream mm_inputStream;
    /**
     * Stays -1 only if the constructor fails; otherwise it holds in.available() from construction
     * and is never updated by reads.
     */
    private int mm_available = -1;
    private String mm_name;
    private int mm_bufferSize;
    /**
     * Both the default and the upper limit for packet size.
     */
    private static final int DEFAULT_BUFFER_SIZE = 200000;

    /**
     * Constructs a remote file proxy based on a local input stream and an associated name for this remote entity.
     * @param in InputStream The input stream to receive data.
     * @param name String The entity name for debugging and representation purpose.
     */
    public RemoteFile(InputStream in, String name) throws RemoteException {
        mm_name = name;
        mm_inputStream = in;
        try {
            mm_available = in.available();
            // The packet size follows the stream size, clamped to 1..200,000. Example: 50,000
            // available gives 50,000; 0 or 1,000,000 gives 200,000.
            mm_bufferSize = mm_available;
            if (mm_bufferSize > DEFAULT_BUFFER_SIZE || mm_bufferSize <= 0) {
                mm_bufferSize = DEFAULT_BUFFER_SIZE;
            }
        } catch (IOException e) {
            throw new RemoteException("Failed to retrieve information from: " + name, e);
        }
    }

    /**
     * @see com.sap.smd.api.io.IRemoteFile#available
     */
    public int available() throws RemoteException {
        return this.mm_available;
    }

    /**
     * @see com.sap.smd.api.io.IRemoteFile#getName
     */
    public String getName() throws RemoteException {
        return mm_name;
    }

    /**
     * @see com.sap.smd.api.io.IRemoteFile#close
     */
    public void close() throws RemoteException {
        try {
            mm_inputStream.close();
        } catch (IOException e) {
            throw new RemoteException("Failed to close: " + mm_name, e);
        }
    }

    /**
     * @see com.sap.smd.api.io.IRemoteFile#setBufferSize
     */
    public void setBufferSize(int buffSize) throws RemoteException {
        // Same clamp as the constructor: out-of-range values fall back to 200,000 rather than
        // being cut to the limit.
        if (buffSize > DEFAULT_BUFFER_SIZE || buffSize <= 0) {
            buffSize = DEFAULT_BUFFER_SIZE;
        }
        mm_bufferSize = buffSize;
    }

    /**
     * @see com.sap.smd.api.io.IRemoteFile#read
     */
    public IFilePacket read() throws RemoteException {
        FilePacket packet = new FilePacket(mm_bufferSize);
        int amountRead = -1;
        try {
            // One read call may fill less than the buffer; -1 means end of stream.
            amountRead = mm_inputStream.read(packet.getBytes());
      } catch(RemoteException e) {
         throw e;
        } catch (IOException e) {
            throw new RemoteException("Failed to read data from: " + mm_name, e);
        }
        packet.setAmountRead(amountRead);
        return packet;
    }

    /**
     * Executes a single read call to the buffered input stream and fills the bulk packet.
     *
     * @return The bulk data package.
     * @throws RemoteException Any remote exception or IO exception to explain any broken file table operation.
     */
    public BulkPacket bulkRead() throws RemoteException {
        BulkPacket blkpacket = new BulkPacket();
        // A new array per call keeps packets already returned from being overwritten by the next
        // read.
        blkpacket.bytes = new byte[mm_bufferSize];
        int amountRead = -1;
        try {
            // As in read(), a short fill is returned as is; callers must use amountRead, not the
            // array length.
            amountRead = mm_inputStream.read(blkpacket.bytes);
      } catch(RemoteException e) {
         throw e;
        } catch (IOException e) {
            throw new RemoteException("Failed to read data from: " + mm_name, e);
        }
        blkpacket.amountRead = amountRead;
        return blkpacket;
    }

    /**
     * @see com.sap.smd.api.io.IRemoteFile#bulkReadSupport
     */
    public boolean bulkReadSupport() throws RemoteException {
        return true;
    }

}
