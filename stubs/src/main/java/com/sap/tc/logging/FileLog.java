// Stand-in for the engine's logging library: a log that writes to a file, rotated by size over a number of files.
package com.sap.tc.logging;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * The newest records are always in the file named by the pattern (opened on the first record,
 * appended to, its folders created). When a record would take it over the limit in bytes, it
 * becomes pattern.1, the older ones move up to pattern.(count-1) and the oldest is deleted; with
 * count 1 the file just starts again. A limit of 0 or less never rotates. Write failures are
 * reported once on standard error and the records dropped, until a write succeeds again.
 */
public class FileLog extends Log {

	private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

	private final File mm_file;
	private final int mm_limit;
	private final int mm_count;
	private OutputStream mm_out;
	private long mm_size;
	private boolean mm_failed;

	public FileLog(String pattern, String encoding, int limit, int count, Formatter formatter)
			throws UnsupportedEncodingException {
		super(formatter);
		if (pattern == null || pattern.length() == 0)
			throw new IllegalArgumentException("FileLog needs a file pattern");
		if (encoding != null && !isSupported(encoding))
			throw new UnsupportedEncodingException(encoding);
		setEncoding(encoding);
		mm_file = new File(pattern);
		mm_limit = limit;
		mm_count = Math.max(count, 1);
	}

	protected void writeText(String text) {
		byte[] bytes = text.getBytes(getCharset(DEFAULT_CHARSET));
		try {
			if (mm_out == null)
				open(true);
			if (mm_limit > 0 && mm_size > 0 && mm_size + bytes.length > mm_limit)
				rotate();
			mm_out.write(bytes);
			mm_size += bytes.length;
			if (isAutoFlush())
				mm_out.flush();
			mm_failed = false;
		} catch (IOException e) {
			close();
			if (!mm_failed)
				System.err.println("FileLog " + mm_file + ": cannot write (" + e + "); records are dropped");
			mm_failed = true;
		}
	}

	private void open(boolean append) throws IOException {
		File dir = mm_file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
			throw new IOException("cannot create folder " + dir);
		mm_out = new BufferedOutputStream(new FileOutputStream(mm_file, append));
		mm_size = append ? mm_file.length() : 0;
	}

	private void rotate() throws IOException {
		close();
		if (mm_count > 1) {
			rotated(mm_count - 1).delete();
			for (int i = mm_count - 2; i >= 1; i--) {
				File f = rotated(i);
				if (f.exists() && !f.renameTo(rotated(i + 1)))
					throw new IOException("cannot rename " + f);
			}
			if (!mm_file.renameTo(rotated(1)))
				throw new IOException("cannot rename " + mm_file);
		}
		open(false);
	}

	private File rotated(int i) {
		return new File(mm_file.getPath() + "." + i);
	}

	private void close() {
		if (mm_out != null) {
			try {
				mm_out.close();
			} catch (IOException e) {
				// nothing more to write to
			}
			mm_out = null;
		}
	}
}
