package com.synetro.android.testing;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/** A test class run against the backend replacement: started once for the class, the app pointed at it before each test. */
public abstract class WithBackend {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    @Before
    public void pointApp() {
        Backend.pointApp();
    }
}
