package com.alneFen.game;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Each test plays a fresh start of the game on the host, stopped after the test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTestBase {
    protected Host host;

    @After
    public void stopGame() {
        if (host != null) {
            host.stop();
        }
        // The billing stub goes back to answering unpaid, so a test that set it to paid cannot
        // change the next one.
        mm.purchasesdk.b.b.answerPaid(false);
    }
}
