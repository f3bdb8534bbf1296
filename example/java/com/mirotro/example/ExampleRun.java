/*
 * Drives the whole example as one Robolectric test. The game activity is built and brought up to
 * resumed with setup(), and each step's run gets that same activity in a fixed order. The activity
 * is then taken through pause, stop and destroy, so its forwarded lifecycle calls run too.
 */
package com.mirotro.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example under Robolectric: the system starts the game's activity, then each part of the
 * SDK plays its step. Run it with `mvn -B -Pexample test`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        System.out.println("[system] starts GameActivity");
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        SystemSide.idle();

        UserCenterExample.run(game.get());
        PayExample.run(game.get());
        UnityExample.run(game.get());
        ResourceExample.run(game.get());
        CommunityExample.run(game.get());

        System.out.println("[system] closes GameActivity");
        game.pause().stop().destroy();
        SystemSide.idle();
    }
}
