package com.velleto.gs.m4399;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyAppActivityTest {
    @Test
    public void startsTheGameWithTheSdkAndClosesIt() {
        ActivityController<MyAppActivity> controller = Robolectric.buildActivity(MyAppActivity.class).setup();
        MyAppActivity activity = controller.get();

        assertTrue(ShadowLog.getLogsForTag(MyAppActivity.TAG).stream().anyMatch(log -> log.msg.equals("init over")));
        assertEquals(View.GONE, activity.layout.getVisibility());
        assertEquals("com.velleto.gs.m4399", activity.getPackageName());
        assertEquals(activity, MyAppActivity.getSingletonInstance());

        controller.pause().stop().destroy();
        assertNull(activity.mOpeCenter);
    }
}
