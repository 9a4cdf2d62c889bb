/*
 * Tests ShrinkingPool sizing: bad minimum and maximum values are refused, the minimum is created
 * at construction, getObject blocks at the maximum until a release, and a refresh interval
 * destroys idle objects above the minimum. The factory in pool counts creations and destructions
 * in the test's fields. JUnit makes a new instance for each test, so the counts start at zero.
 */
package com.melnotec.util.pool;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

public class ShrinkingPoolTest {

	private int made, destroyed;

	private ShrinkingPool pool(String min, String max, String refresh) throws InstantiationException {
		Properties p = new Properties();
		p.setProperty("MIN_SIZE", min);
		p.setProperty("MAX_SIZE", max);
		p.setProperty("REFRESH_INTERVAL", refresh);
		return new ShrinkingPool("test", new ObjectFactory() {
			public Object create() {
				// Each object is a new Integer numbered in creation order, so the objects are
				// distinct and made counts them.
				return new Integer(++made);
			}

			public void destroyObject(Object o) {
				destroyed++;
			}
		}, p);
	}

	@Test
	public void invalidSizesAreRefused() {
		// The cases are a non-number, a minimum above the maximum, a zero maximum and a negative
		// minimum.
		String[][] bad = { { "x", "2" }, { "3", "2" }, { "0", "0" }, { "-1", "2" } };
		for (int i = 0; i < bad.length; i++) {
			try {
				pool(bad[i][0], bad[i][1], "0");
				fail("accepted " + bad[i][0] + "/" + bad[i][1]);
			} catch (InstantiationException e) {
			}
		}
	}

	@Test
	public void minimumMadeAtStartAndMaximumWaits() throws Exception {
		final ShrinkingPool pool = pool("2", "3", "0");
		assertEquals(2, made);
		assertEquals(2, pool.freeSize());
		Object a = pool.getObject();
		// The third get goes past the two pre-made objects, so the pool creates one more and
		// reaches its maximum of 3.
		pool.getObject();
		pool.getObject();
		assertEquals(3, pool.inUseSize());
		final Object[] got = new Object[1];
		Thread waiter = new Thread() {
			public void run() {
				try {
					got[0] = pool.getObject();
				} catch (Exception e) {
				}
			}
		};
		waiter.start();
		waiter.join(300);
		assertTrue("getObject must wait at the maximum", waiter.isAlive());
		pool.release(a);
		waiter.join(2000);
		// The released object goes straight to the waiting thread, and no fourth object is made.
		assertSame(a, got[0]);
		assertEquals(3, made);
	}

	@Test
	public void idleObjectsAboveMinimumAreDestroyed() throws Exception {
		ShrinkingPool pool = pool("1", "3", "1");
		Object a = pool.getObject(), b = pool.getObject(), c = pool.getObject();
		pool.release(a);
		pool.release(b);
		Thread.sleep(1500);
		// Size still counts c, which is in use; a and b were idle above the minimum of 1, so both
		// were destroyed.
		assertEquals(1, pool.size());
		assertEquals(2, pool.getCumulativeDestroyedObjects());
		pool.release(c);
		Thread.sleep(1200);
		assertEquals("the minimum stays", 1, pool.size());
		pool.close();
	}
}
