package com.sap.smd.server.exec.asio;

import static org.junit.Assert.assertSame;

import org.junit.Test;

/** A call through an Asio proxy runs on the execution manager's pool and ends as if made directly. */
public class AsioFactoryTest {

	@Test
	public void errorOfTheTargetReachesTheCaller() {
		final Error boom = new Error("boom");
		Runnable proxy = (Runnable) AsioFactory.createAsioProxy(new Runnable() {
			public void run() {
				throw boom;
			}
		}, new Class[] { Runnable.class }, 2000);
		Throwable thrown = null;
		try {
			proxy.run();
		} catch (Throwable t) {
			thrown = t;
		}
		assertSame(boom, thrown);
	}
}
