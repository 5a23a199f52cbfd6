package com.sap.smd.api.util;

/**
 * Growable char buffer. While m_shared is set, reset and any reallocation throw
 * IllegalStateException; appends that fit the current array still write into it.
 */
public class SmartBuffer {	
	private int    CAPACITY_THRESHOLD = 30 * 1024; // 30 Kb 
	private float  CAPACITY_FACTOR    = 1.2f;      // 20%
	public boolean m_shared; //indicates that the buffer it is used as readonly buffer
	
	private static final int INIT_SIZE = 32; 
	
	/**
	 * Buffer for storing the characters
	 */
	protected char     [] m_buff   = null;
	/**
	 * Number of meaningful characters in the buffer
	 */
	protected int m_length = 0;
	
	/**
	 * Constructor with initial size of the buffer 32
	 */
	public SmartBuffer() {			
		m_buff   = new char[INIT_SIZE];
		m_length = 0;	
		m_shared = false;
	}

	/**
	 * Constructor with a given initial size
	 * @param initialSize
	 */
	public SmartBuffer(int initialSize){
		m_buff   = new char[initialSize];
		m_length = 0;
		m_shared = false;
	}

	/**
	 * Append a char to the buffer
	 * 
	 * @param ch the char to be appended.
	 */
	public final SmartBuffer append(char ch) {
		if(m_length == m_buff.length) {
			ensureCapacity(m_length +1 );
		}
		m_buff[m_length] = ch;
		m_length ++;
		return this;
	}

	/**
	 * Append an integer. It is converted to the string. 
	 * @param i
	 */
	public final SmartBuffer append(int i) {
		return append(String.valueOf(i));
	}

	/**
	 * This method re-allocates the buffer: up to the threshold the size is doubled,
	 * above it the size grows by the capacity factor.
	 * If the provided capacity is bigger than the newly allocated buffer,
	 * a new buffer with the minimum size needed to contain the data is allocated.
	 * 
	 * @param    minimumCapacity minimum new allocated buffer size.
	 */
	public final void ensureCapacity(int minimumCapacity) {
		if (minimumCapacity <= m_buff.length) {
			// The CurrentBuffer is ok.
			return;
		}
		ensureNotShared();

		int newCapacity = m_buff.length; 
		
		if (newCapacity > CAPACITY_THRESHOLD) {
			newCapacity = (int) (m_buff.length * CAPACITY_FACTOR);
		} else {
			// Up to the threshold the size becomes (n+1)*2, for example 32 -> 66 -> 134. Above 30
			// Kb it grows by 20%, for example 40000 -> 48000. The test uses the current length, so
			// exactly 30720 still doubles.
			newCapacity = ((m_buff.length+1) << 1);
		}
		
		// Only the shift can go negative; the float cast saturates instead. A negative size is
		// capped at Integer.MAX_VALUE without consulting minimumCapacity.
		if (newCapacity < 0) {
			newCapacity = Integer.MAX_VALUE;
		}
		else if (minimumCapacity > newCapacity) {
			newCapacity = minimumCapacity;
		}

		char newValue[] = new char[newCapacity];
		System.arraycopy(m_buff, 0, newValue, 0, m_length);
		m_buff = newValue;
		m_shared = false;   // the reallocated buffer is used only by this operation
	}
	
	/**
	 * Append a char array to the buffer.
	 * 
	 * @param str the char[] to be appended
	 * @param offset offset of the begining
	 * @param len expected length of the copy.
	 */
	public SmartBuffer append(char str[], int offset, int len) {
		int newcount = m_length + len;
		// If offset or len is out of range, System.arraycopy throws IndexOutOfBoundsException
		// before m_length changes.
		if(newcount > m_buff.length) {
			ensureCapacity(newcount);
		}
		System.arraycopy(str, offset, m_buff, m_length, len);
		m_length = newcount;
	 	return this;
	}
	
	/**
	 * Append a char array to the buffer.
	 * 
	 * @param str the char[] to be appended
	 */
	public SmartBuffer append(char str[]){
		return this.append ( str , 0, str.length);
	}
	
	/**
	 * Append a String to the buffer. If the string is null the text "null" is appended.
	 * 
	 * @param str the string to append.
	 */
	public SmartBuffer append(String str) {
	    if (str == null) str = String.valueOf(str);
	    int len = str.length();
	    int newcount = m_length + len;
	    if (newcount > m_buff.length)
	        ensureCapacity(newcount);
	    str.getChars(0, len, m_buff, m_length);
	    m_length = newcount;
	    return this;
	}

	/**
	 * Returns the char at the <code>index</code> position.
	 * @param index
	 */
	public char charAt(int index) {
		// The index is checked against the array capacity only, not m_length, so positions past
		// the length return leftover or zero chars.
		return m_buff[index];
	}
	
	/**
	 * Set a new char at the <code>index</code> position.
	 * @param index
	 * @param ch
	 */
	public void setCharAt(int index, char ch) {
		m_buff[index] = ch;
	}
	
	/**
	 * Append a double. It is converted to the string. 
	 * @param d
	 */
	public SmartBuffer append (double d){
		return this.append(String.valueOf(d));
	}
	
	/**
	 * Return the string.
	 */
	public String toString() {
		return new String(m_buff, 0, m_length);
	}
	
	/**
	 * Returns the length of the buffer
	 */
	public final int length() {
		return m_length;
	}

	/**
	 * Returns the capacity of the buffer
	 */
	public final int capacity() {
		return m_buff.length;
	}
	
	/**
	 * Reset the size of the buffer to 0. It doesn't reallocate the buffer.
	 */
	public final void reset() {
		// Only the length is cleared. The old characters stay in the array until later appends
		// overwrite them.
		ensureNotShared();
		m_length = 0;
	}
	
	/**
	 * If the buffer is shared it throws an exception
	 */
   private void ensureNotShared() {
       if (m_shared) {
           throw new IllegalStateException();
       }
   }
}
