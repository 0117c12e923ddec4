/*
 * Runs the game end to end in one shared emulator, ordered by method name so that each job starts
 * from the state the previous one left. job01 waits for the battle scene, job02 lets stage 0 play
 * out, and job03 takes the next stage from the menu. The middle jobs check music, pausing, the
 * data pack, saved progress, key names and the upload. job10 picks the last menu item, which ends
 * the MIDlet. Renaming or reordering a job changes the state the next one sees.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * One test a job, each through the game as it runs from GameMIDlet's start, in order: the first
 * battle (stage 0) plays, its menu takes the next one, and the last test ends the game.
 */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    @Test
    public void job01Start() throws Exception {
        // The last label is the menu's final item, and it must be string 46 of the text table.
        Game.awaitScene();
        assertTrue("the scene runs frames after the logo", Game.scene().elapsedTime > 500);
        assertSame(TextResources.canvas, MainCanvas.display.getCurrent());
        assertEquals(TextResources.getString(46), MainCanvas.labels[MainCanvas.lastLabel]);
        assertEquals("退出", MainCanvas.labels[MainCanvas.lastLabel]);
    }

    @Test
    public void job02BattlePlaysToTheEnd() throws Exception {
        // Stage 0's script has five actions, so an actionIndex of 5 means that all of them were
        // played.
        Game.awaitMenu();
        assertEquals(5, BattleScreen.actionIndex);
        // Stage 0: the enemy (30) takes 8, 12 and 10 and falls; the player (40) takes 6 and gains 5.
        assertEquals(0, ((Byte) Game.get(BattleScreen.rightSide, "currentValue")).intValue());
        // The player ends at 40 - 6 + 5 = 39, and the enemy at 30 - 8 - 12 - 10 = 0.
        assertEquals(39, ((Byte) Game.get(BattleScreen.leftSide, "currentValue")).intValue());
    }

    @Test
    public void job03Keys() throws Exception {
        MainCanvas canvas = TextResources.canvas;
        // Key '8' moves the selection down from 0 to 1, and UP brings it back to 0.
        canvas.keyPressed('8');
        assertEquals(1, Game.get(Game.scene(), "menuIndex"));
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        assertEquals(0, Game.get(Game.scene(), "menuIndex"));
        assertTrue(canvas.hasLeftCommand);
        assertEquals(0, canvas.leftAction);
        // Key code -6 triggers the left command; with leftAction 0 it advances stage to 1 and
        // closes the menu, leaving menuIndex at -1.
        canvas.keyPressed(-6);
        assertEquals(1, Game.scene().stage);
        assertEquals(-1, Game.get(Game.scene(), "menuIndex"));
    }

    @Test
    public void job04Music() throws Exception {
        // The music stream must come from memory; the test then polls for up to 10 seconds for a
        // player to start.
        assertTrue(MainCanvas.openMusicStream("battle.mid") instanceof ByteArrayInputStream);
        long deadline = Game.deadline(10);
        while (Game.get(MainCanvas.class, "currentPlayer") == null && Game.waiting(deadline)) {
        }
        Player player = (Player) Game.get(MainCanvas.class, "currentPlayer");
        // The current player must be entry 4 of players, and it must already be STARTED.
        assertSame(((Player[]) Game.get(MainCanvas.class, "players"))[4], player);
        assertEquals(Player.STARTED, player.getState());
    }

    @Test
    public void job05PauseAndResume() throws Exception {
        MainCanvas canvas = TextResources.canvas;
        long before = Game.scene().elapsedTime;
        // hideNotify pauses the game. While it is paused, '2' leaves it paused and only '*'
        // resumes it.
        canvas.hideNotify();
        Thread.sleep(1000);
        canvas.keyPressed('2');
        assertTrue((Boolean) Game.get(MainCanvas.class, "paused"));
        canvas.keyPressed('*');
        assertFalse((Boolean) Game.get(MainCanvas.class, "paused"));
        Thread.sleep(200);
        long played = Game.scene().elapsedTime - before;
        // The scene's clock must not count the 1 s pause: 200 ms after resuming, less than 700 ms
        // of play has passed since before.
        assertTrue("the clock leaves out the pause: " + played, played < 700);
    }

    @Test
    public void job06PackAndLevelData() throws Exception {
        // Pack entries are raw file bytes, and a MIDI file starts with MThd.
        assertEquals("MThd", new String(MainCanvas.getPackEntry("title.mid"), 0, 4));
        // The loaded level data has 4 rows of 8 cells, 14 unit rows (seven battles of two units
        // each), and action rows of seven bytes plus the battle number.
        assertEquals(4, Unit.levelGrid.length);
        assertEquals(8, Unit.levelGrid[0].length);
        assertEquals(3, Unit.kindOf(3));
        assertEquals(14, Unit.unitGrid.length);
        assertEquals(8, Unit.actionGrid[0].length);
        assertEquals("弓手", TextResources.getString(Unit.nameIndices[3]));
    }

    @Test
    public void job07SavedProgressAfterRestart() throws Exception {
        MainCanvas canvas = TextResources.canvas;
        canvas.hideNotify();
        // A new BattleScreen must read stage 1 back from saved progress in loadAssets; it then
        // replaces the running scene, and '*' ends the hideNotify pause.
        BattleScreen restarted = new BattleScreen();
        restarted.loadAssets();
        assertEquals(1, restarted.stage);
        canvas.currentScene = restarted;
        canvas.keyPressed('*');
    }

    @Test
    public void job08KeyNamesAndWrapping() throws Exception {
        // The %K in string 134 must be replaced by a key name, here the name of key code 16.
        String hint = TextResources.getFormattedString(134, true);
        assertFalse(hint, hint.indexOf("%K") >= 0);
        assertTrue(hint, hint.indexOf(TextResources.canvas.keyName(16)) >= 0);
        // Each wrapped line must fit within 40 pixels of plainFont.
        String[] lines = TextResources.wrapText("one two three four five six", 40, MainCanvas.plainFont);
        assertTrue(lines.length > 1);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], MainCanvas.plainFont.stringWidth(lines[i]) <= 40);
        }
    }

    @Test
    public void job09UploadToTheServer() throws Exception {
        // Waits for stage 1 to end in its menu; '8' then '5' select and confirm item 1, which must
        // show the upload form.
        Game.awaitMenu();
        MainCanvas canvas = TextResources.canvas;
        canvas.keyPressed('8');
        canvas.keyPressed('5');
        long deadline = Game.deadline(5);
        while (!(MainCanvas.display.getCurrent() instanceof Form) && Game.waiting(deadline)) {
        }
        Form form = (Form) MainCanvas.display.getCurrent();
        // Lets the form's hideNotify run before the form is answered; otherwise the game would
        // stay paused.
        Game.awaitEvents();
        ServerConnector.nameField.setString("77");
        ServerConnector.passField.setString("");
        // OK sends the upload under the name 77. The stub server keeps each upload by name, and
        // the game's 8 bytes must arrive.
        GameMIDlet.instance.commandAction(GameMIDlet.instance.okCommand, form);
        deadline = Game.deadline(10);
        while (Game.scene().messageLines == null && Game.waiting(deadline)) {
        }
        assertEquals("Upload received", Game.scene().messageLines[0]);
        Object uploads = ClassLoader.getSystemClassLoader().loadClass("GameServerStub").getField("uploads").get(null);
        assertEquals(8, ((byte[]) ((java.util.Hashtable) uploads).get("77")).length);
        // '5' closes the message box, which clears messageLines.
        canvas.keyPressed('5');
        assertEquals(null, Game.scene().messageLines);
        // A form for the code alone, with no OK: the code field and Back.
        Form code = ServerConnector.createForm("", false, true, false);
        assertEquals(TextResources.getString(138), code.get(1).getLabel());
        // getCommands is reached by reflection on Displayable, and it must hold only a BACK
        // command.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector list = (Vector) commands.invoke(code);
        assertEquals(1, list.size());
        assertEquals(Command.BACK, ((Command) list.elementAt(0)).getCommandType());
        // Back is answered only after the form's own events have run, as with OK above.
        Game.awaitEvents();
        GameMIDlet.instance.commandAction(GameMIDlet.instance.backCommand, code);
    }

    @Test
    public void job10LastItemEndsTheGame() throws Exception {
        MainCanvas canvas = TextResources.canvas;
        // After '8' the selection sits on the last label, whose item must destroy the MIDlet and
        // stop the canvas loop.
        canvas.keyPressed('8');
        assertEquals((int) MainCanvas.lastLabel, Game.get(Game.scene(), "menuIndex"));
        canvas.keyPressed('5');
        // MIDletBridge is loaded by name from the system class loader because this test class
        // lives in the MIDlet's loader.
        Class bridge = ClassLoader.getSystemClassLoader().loadClass("org.microemu.MIDletBridge");
        long deadline = Game.deadline(10);
        while (bridge.getMethod("getCurrentMIDlet").invoke(null) == GameMIDlet.instance && Game.waiting(deadline)) {
        }
        assertFalse(bridge.getMethod("getCurrentMIDlet").invoke(null) == GameMIDlet.instance);
        assertFalse((Boolean) Game.get(canvas, "running"));
    }
}
