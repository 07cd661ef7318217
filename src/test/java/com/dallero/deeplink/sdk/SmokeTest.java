package com.dallero.deeplink.sdk;

import static org.junit.Assert.*;

import com.dallero.deeplink.sdk.demo.MainActivity;
import com.dallero.deeplink.sdk.demo.MyApp;
import com.dallero.deeplink.sdk.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.category_1));
    }
}
