package com.obvora.spider.ads;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs a launcher under Robolectric as its host, prints what is on
 * screen and saves screenshots of the window and of each open dialog under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void phone() throws Exception {
        show(Host.start(Launcher.class), "phone");
    }

    @Test
    public void tv() throws Exception {
        show(Host.start(LauncherTV.class), "tv");
    }

    /**
     * Prints the state, table and texts, then saves one PNG of the window and one per open dialog,
     * numbered from 1 in Host.dialogs() order.
     */
    private static void show(Host host, String name) throws Exception {
        System.out.println("== " + name + " start: " + host.activity.getClass().getSimpleName()
                + ", game state " + host.view.game.getState() + ", table " + host.view.getWidth() + "x" + host.view.getHeight());
        System.out.println("Table:\n" + host.table());
        System.out.println("Window:\n" + Host.texts(host.activity.getWindow().getDecorView()));
        Host.photograph(host.activity.getWindow().getDecorView(), "target/start-" + name + ".png");
        int n = 0;
        for (Dialog d : Host.dialogs()) {
            System.out.println("Dialog " + (++n) + " (" + d.getClass().getName() + "):\n" + Host.texts(d.getWindow().getDecorView()));
            Host.photograph(d.getWindow().getDecorView(), "target/start-" + name + "-dialog" + n + ".png");
        }
    }
}
