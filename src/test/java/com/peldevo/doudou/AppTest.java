/*
 * Base for the app tests: a ContentServer runs before a class's first test, is restarted fresh on
 * the same port after each test, and stops once the class ends.
 */
package com.peldevo.doudou;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test meets a fresh server stand-in, already running when the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@BeforeClass
	public static void startServer() throws Exception {
		AppDriver.startServer(0);
	}

	@After
	public void freshServer() throws Exception {
		AppDriver.startServer(0);
	}

	@AfterClass
	public static void stopServer() {
		AppDriver.stopServer();
	}
}
