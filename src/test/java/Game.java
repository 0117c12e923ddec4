/*
 * Helpers the tests share to reach the running game. scene() casts the canvas's current scene, and
 * the await methods poll in 50 ms steps through waiting until a condition holds or a deadline from
 * deadline passes; they return silently on timeout, so callers assert afterwards. get, set and
 * field read and write private fields by reflection, of an instance or, given a Class, a static
 * one.
 */
import java.lang.reflect.Field;

/**
 * Test helpers: the running scene, waiting for the game, and the game's private state.
 */
final class Game {

    /**
     * Throws ClassCastException if the current scene is not a BattleScreen, so callers first wait
     * with awaitScene.
     */
    static BattleScreen scene() {
        return (BattleScreen) TextResources.canvas.currentScene;
    }

    /** The time a wait of seconds ends. */
    static long deadline(int seconds) {
        // Multiplying by 1000L keeps the product a long, so large second counts cannot overflow an
        // int.
        return System.currentTimeMillis() + seconds * 1000L;
    }

    /** Waits a moment; false once the deadline has passed. */
    static boolean waiting(long deadline) throws InterruptedException {
        Thread.sleep(50);
        return System.currentTimeMillis() < deadline;
    }

    /** Waits for the scene to run its frames (after the logo and loadAssets). */
    static void awaitScene() throws Exception {
        long deadline = deadline(20);
        // The canvas is checked for null first because it may not be set yet when the game starts;
        // the loop body is empty because waiting does the sleeping.
        while (!(TextResources.canvas != null && TextResources.canvas.currentScene instanceof BattleScreen && scene().elapsedTime > 500)
                && waiting(deadline)) {
        }
    }

    /** Waits for the scene to run and its battle to end in the menu. */
    static void awaitMenu() throws Exception {
        long deadline = deadline(90);
        // A negative menuIndex means the menu is not open; the field is private to the scene, so
        // it is read by reflection.
        while ((!(TextResources.canvas.currentScene instanceof BattleScreen) || ((Integer) get(scene(), "menuIndex")).intValue() < 0)
                && waiting(deadline)) {
        }
    }

    /**
     * Waits until the device has handled the events queued so far, and those they queue in turn:
     * a form shown queues the canvas's hideNotify, and a form answered before that has run leaves
     * the game paused.
     */
    static void awaitEvents() throws InterruptedException {
        // Nesting two callSerially calls sets the flag only after the events that the first run's
        // turn leaves queued, such as a form's hideNotify, have been handled too.
        final boolean[] handled = {false};
        MainCanvas.display.callSerially(new Runnable() {
            public void run() {
                MainCanvas.display.callSerially(new Runnable() {
                    public void run() {
                        synchronized (handled) {
                            handled[0] = true;
                        }
                    }
                });
            }
        });
        // Gives up silently after 5 seconds, so a stalled event queue does not hang the test.
        long deadline = deadline(5);
        while (waiting(deadline)) {
            synchronized (handled) {
                if (handled[0]) {
                    return;
                }
            }
        }
    }

    /** Waits for ServerConnector's result to become expected. */
    static int awaitResult(int expected) throws InterruptedException {
        long deadline = deadline(10);
        while (ServerConnector.result != expected && waiting(deadline)) {
        }
        // Returns the last value even on timeout, so the caller can assert that it equals
        // expected.
        return ServerConnector.result;
    }

    /** The field name of target (a Class for a static field). */
    static Object get(Object target, String name) throws Exception {
        // A null receiver is what Field.get needs for a static field.
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones;
        // setAccessible opens private fields.
        Field f = (target instanceof Class ? (Class) target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
