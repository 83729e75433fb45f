package com.talmerel.medan.nextgenapi.example;

import com.talmerel.medan.nextgenapi.ItsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example app under Robolectric, with Android's and the browser's part played by
 * ItsHost: mvn test -Dtest=ExampleRun -Dits.user=ITS_ID -Dits.password=PASSWORD
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        ItsHost.prepare(RuntimeEnvironment.getApplication());
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class)
                .setup();
        ItsHost.answerLogin(app.get(), System.getProperty("its.user"),
                System.getProperty("its.password"));
        ItsHost.await(() -> app.get().mShown != null);
    }
}
