/*
 * Makes each test class run inside the emulated game. midletLoader starts the stub server on port
 * 9080 once. Unless GameMIDlet is already current, it starts the game in a headless emulator
 * thread and waits up to 10 s (200 × 50 ms) for it. It then hands back the MIDlet's class loader,
 * and the constructor loads the test class again through that loader.
 */
import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside the game: starts the game-server stand-in (once) and the game in
 * MicroEmulator's headless device (again after a test ended it), then loads the test class through
 * the MIDlet class loader, so that it shares the game's classes, fonts, RecordStore and resources.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
    private static boolean serverStarted;

    public MidletRunner(Class<?> test) throws Exception {
        // The test class must come from the MIDlet's loader; otherwise it would see separate
        // copies of the game's classes.
        super(midletLoader().loadClass(test.getName()));
    }

    private static synchronized ClassLoader midletLoader() throws Exception {
        if (!serverStarted) {
            GameServerStub.start(9080);
            serverStarted = true;
        }
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        if (before == null || !before.getClass().getName().equals("GameMIDlet")) {
            // The app class path is the main and test class output plus the jar holding kxml2's
            // WbxmlParser.
            final String path = "target/classes" + File.pathSeparator + "target/test-classes" + File.pathSeparator
                    + new File(org.kxml2.wap.WbxmlParser.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            new Thread() {
                public void run() {
                    Headless.main(new String[] {"--appclasspath", path, "GameMIDlet"});
                }
            }.start();
            // Comparing with before lets a newly current MIDlet end the wait; after 200 tries the
            // method goes on regardless.
            for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == before; i++) {
                Thread.sleep(50);
            }
        }
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // JUnit's annotations must be the runner's own, so the MIDlet class loader hands them on.
        String[] shared = {"org.junit.Test", "org.junit.Before", "org.junit.FixMethodOrder", "org.junit.runners.MethodSorters",
            "org.junit.runner.RunWith"};
        for (int i = 0; i < shared.length; i++) {
            ((MIDletClassLoader) loader).disableClassPreporcessing(shared[i]);
        }
        // Every test class gets this same loader, so they all share one running game.
        return loader;
    }
}
