/*
 * The start: runs the app under Robolectric as a device would. It starts the stand-in web server
 * on 127.0.0.1, points the app at it, then lets StartScreen create EJApp and the launcher
 * activity and print what the screen shows (and, where the machine's graphics allow, screen.png).
 */
package com.midador.stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Start {
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        StandInServer server = new StandInServer().start();
        System.out.println("Stand-in server: " + server.url());
        Result result = JUnitCore.runClasses(StartScreen.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        if (result.wasSuccessful() && "amd64".equals(System.getProperty("os.arch"))) {
            Result shot = JUnitCore.runClasses(StartScreenshot.class);
            System.out.println(shot.wasSuccessful() ? "Wrote screen.png" : "No screenshot on this machine");
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
