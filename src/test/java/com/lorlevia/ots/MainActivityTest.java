package com.lorlevia.ots;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void startsWithWebAuthRegistered() {
        assertTrue(activity.getBridge().getPlugin("WebAuth").getInstance() instanceof WebAuthPlugin);
    }
}
