/*
 * Checks that a Guid built from two longs reads back equal, with an equal hash, from both its
 * 32-character hex form and its byte form, and that two Guids from the no-argument constructor
 * differ.
 */
package com.sap.smd.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class GuidTest {

	@Test
	public void hexAndBytesReadBackEqual() {
		Guid guid = new Guid(0x0123456789ABCDEFL, 0xFEDCBA9876543210L);
		String hex = guid.toHexString();
		assertEquals(32, hex.length());
		assertEquals(guid, Guid.parseHexString(hex));
		assertEquals(guid, Guid.readGuidFromBytes(guid.toBytes(), 0));
		assertEquals(guid.hashCode(), Guid.parseHexString(hex).hashCode());
	}

	@Test
	public void newGuidsDiffer() {
		assertFalse(new Guid().equals(new Guid()));
	}
}
