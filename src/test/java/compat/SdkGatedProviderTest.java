package compat;

import static org.junit.Assert.assertTrue;

import localrandom.ThreadLocalRandomEngine;
import platform.PlatformProvider;
import random.RandomEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkGatedProviderTest {
    private static void drawsInRange(RandomEngine engine) {
        // 200 draws from nextInt(10) must each fall in [0, 10).
        for (int i = 0; i < 200; i++) {
            int n = engine.nextInt(10);
            assertTrue(n >= 0 && n < 10);
        }
    }

    @Test
    public void sdk35GetsTheThreadLocalEngine() {
        // Under this runner's SDK level the provider must hand out the ThreadLocal engine.
        RandomEngine engine = new SdkGatedProvider().createEngine();
        assertTrue(engine instanceof ThreadLocalRandomEngine);
        drawsInRange(engine);
        // The platform engine is held to the same bound.
        drawsInRange(new PlatformProvider().createEngine());
    }
}
