package com.sap.smd.api.io;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.util.zip.GZIPInputStream;

/**
 * <b>RemoteGZipInputStream</b> provides a GZipInputStream to decompress a remote GZIP archive.
 * <p>Only the compressed archive data is exchanged over the remote interface; every read request
 * fetches one bulk packet of compressed data from the remote file.</p>
 * @see IRemoteFile
 * @see RemoteInputStream
 */
public class RemoteGZipInputStream extends InputStream {
	/**
	 * Set only by the constructor; close() calls it without a null check.
	 */
	private IRemoteFile remoteFile = null;
	/**
	 * Starts as the remote file's available() at construction and drops by each packet length
	 * read, so it can go negative if more arrives than first reported.
	 */
	private int available = 0;
	/**
	 * Bytes of the last packet that did not fit the caller's buffer, served by the next reads.
	 */
	private byte[] pending = null;
	private int pendingOff = 0;
	private int pendingLen = 0;

	/**
	 * Constructs a buffered reader over the decompressed remote archive. The decompression buffer is a tenth
	 * of the available size, bounded between 256000 and 3000000 bytes.
	 * @param reader The interface reader object for the remote file.
	 * @return A buffered reader.
	 * @throws IOException Any IO exception.
	 * @throws RemoteException Any remote exception.
	 */
	public static BufferedReader getInputReader(IRemoteFile reader) throws IOException, RemoteException {
		// Example: 10,000,000 available gives 1,000,000; 50,000,000 gives 5,000,000, capped to
		// 3,000,000; 1,000,000 gives 100,000, raised to 256,000. The lower bound is applied last,
		// so it wins.
		int buffersize = (int) (reader.available() * 0.1);
		if (buffersize > 3000000) {
			buffersize = 3000000;
		}
		if (buffersize < 256000) {
			buffersize = 256000;
		}
		return new BufferedReader(new InputStreamReader(new GZIPInputStream(new RemoteGZipInputStream(reader), buffersize)));
	}

	/**
	 * Constructs a buffered input stream over the decompressed remote archive. The decompression buffer is a tenth
	 * of the available size, bounded between 256000 and 3000000 bytes.
	 * @param reader The interface reader object for the remote file.
	 * @return A buffered input stream.
	 * @throws IOException Any IO exception.
	 * @throws RemoteException Any remote exception.
	 */
	public static BufferedInputStream getInputStream(IRemoteFile reader) throws IOException, RemoteException {
		// Same sizing as getInputReader; keep the two in step.
		int buffersize = (int) (reader.available() * 0.1);
		if (buffersize > 3000000) {
			buffersize = 3000000;
		}
		if (buffersize < 256000) {
			buffersize = 256000;
		}
		return new BufferedInputStream(new GZIPInputStream(new RemoteGZipInputStream(reader), buffersize));
	}

	/**
	 * Constructs a zip input stream from a remote reader. At this point it is necessary that the corresponding
	 * remote input stream already exists to read out the data afterwards.
	 * @param remoteFile The interface reader object for the remote file.
	 * @throws RemoteException The remote exception, also if the remote file is null.
	 */
	public RemoteGZipInputStream(IRemoteFile remoteFile) throws RemoteException {
		super();
		if (remoteFile == null) {
			throw new RemoteException("cannot construct an InputStream from a null remote byte file reader");
		}
		this.remoteFile = remoteFile;
		// Snapshot taken once; later reads only subtract from it.
		available = remoteFile.available();
	}

	/**
	 * Provides availability information.
	 * @return The available size of the remote compressed archive.
	 */
	public int available() throws IOException {
		return available;
	}

	/**
	 * Closes the remote input stream.
	 */
	public void close() throws IOException {
		remoteFile.close();
	}

	/**
	 * Delegates a read request of bulk data remote to load the compressed data.
	 * @param b byte[] The result byte buffer.
	 * @param off int The offset inside the target buffer.
	 * @param len int The length of the read operation.
	 * @throws IOException Any IO exception (including remote).
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		// Each call first serves bytes left over from the last packet, else fetches one packet;
		// at most len bytes are returned and the rest is kept for the next call.
		if (pendingLen > 0) {
			int n = Math.min(pendingLen, len);
			System.arraycopy(pending, pendingOff, b, off, n);
			pendingOff += n;
			pendingLen -= n;
			return n;
		}
		BulkPacket packet = remoteFile.bulkRead();
		// A null packet, an amount of -1 or null bytes all end the stream with -1.
		if (packet == null) {
			return -1;
		} else {
			int length = packet.amountRead;
			if (length == -1) {
				return -1;
			} else {
				int n = Math.min(length, len);
				byte[] result = packet.bytes;
				if (result != null) {
					System.arraycopy(result, 0, b, off, n);
					pending = result;
					pendingOff = n;
					pendingLen = length - n;
					available -= length;
				} else {
					return -1;
				}
				return n;
			}
		}
	}

	/**
	 * Delegates a read request remote using bulk read calls.
	 * @param b byte[] The result buffer to take the compressed archive data.
	 * @throws IOException Any broken IO communication even to any remote middleware problems.
	 */
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/**
	 * Delegates the single remote byte read operation to the bulk read.
	 * @return The read byte or <b>-1</b> if nothing was read.
	 * @throws IOException Any broken IO communication even to any remote middleware problems.
	 */
	public int read() throws IOException {
		byte[] buffer = new byte[1];
		// A zero-length result counts as end of stream; the mask keeps a real byte in 0..255 so it
		// cannot be mistaken for -1.
		return ((read(buffer, 0, 1) <= 0) ? -1 : (buffer[0] & 0xff));
	}

	/**
	 * This call is not supported.
	 * @param n The number of bytes to skip (to read).
	 * @throws IOException Always.
	 */
	public long skip(long n) throws IOException {
		// Fails even for n of zero.
		throw new IOException("Not supported");
	}
}
