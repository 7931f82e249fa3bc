package com.zensadex.velbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.zensadex.velbevo.core.MSException;
import com.zensadex.velbevo.interfaces.MSSyncListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VelbevoSyncTest {

    @After
    public void tearDown() {
        System.clearProperty("velbevo.server");
    }

    @Test
    public void unreachableServerWithNoStoredDataFailsWithCode12() throws Exception {
        Application app = SdkTestEnv.device();
        System.setProperty("velbevo.server", "http://127.0.0.1:1");
        final List<MSException> failures = new ArrayList<>();
        Velbevo velbevo = Velbevo.initialize(app, "token", 12L, new MSSyncListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(MSException error) {
                failures.add(error);
            }
        });
        assertNotNull(velbevo);
        SdkTestEnv.await(() -> failures.size() == 2, 20000);
        assertEquals(12, failures.get(0).getErrorCode());
        assertEquals(12, failures.get(1).getErrorCode());
    }
}
