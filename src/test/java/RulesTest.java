/*
 * Checks, one rule per test and in any order, the behaviour that the job tests rest on, all
 * against the one running game. Each test first waits for the scene's frames. Tests that change
 * battle state pause the game loop with hideNotify and resume it with '*'. The server tests go
 * through request, which waits for the menu, clears old messages and then polls
 * ServerConnector.result. Any shared table that a test changes is restored before the test ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kxml2.wap.WbxmlSerializer;
import org.kxml2.wap.wml.Wml;

/**
 * The rules and error paths that the jobs rest on, grouped by part.
 */
@RunWith(MidletRunner.class)
public class RulesTest {

    @Before
    public void awaitScene() throws Exception {
        Game.awaitScene();
    }

    @Test
    public void recordsArePaddedSoThatRecordNIsIdNPlusOne() {
        // Writing id 2 into an empty store pads it, so the ids below it read as null, and reading
        // past the last id also gives null.
        MainCanvas.writeRecord("pad", 2, new byte[] {7});
        assertNull(MainCanvas.readRecord("pad", 0));
        assertArrayEquals(new byte[] {7}, MainCanvas.readRecord("pad", 2));
        assertNull(MainCanvas.readRecord("pad", 3));
        // A padded slot can be written later without disturbing id 2.
        MainCanvas.writeRecord("pad", 1, new byte[] {5});
        assertArrayEquals(new byte[] {5}, MainCanvas.readRecord("pad", 1));
    }

    @Test
    public void textsPastTheTableAndWrapping() {
        // An index past the table gives a marker naming that index instead of throwing.
        assertEquals("?: " + TextResources.strings.length, TextResources.getString(TextResources.strings.length));
        int width = MainCanvas.plainFont.stringWidth("abcd");
        // A word wider than the line is cut into pieces no wider than width, with no characters
        // lost or added.
        String[] cut = TextResources.wrapText("abcdefghijkl", width, MainCanvas.plainFont);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < cut.length; i++) {
            assertTrue(cut[i], MainCanvas.plainFont.stringWidth(cut[i]) <= width);
            joined.append(cut[i]);
        }
        assertEquals("abcdefghijkl", joined.toString());
        String[] wide = TextResources.wrapText("中文字符串测试", MainCanvas.plainFont.stringWidth("中文字"), MainCanvas.plainFont);
        // Text without spaces breaks by width: three wide characters fill a line, so seven
        // characters make lines of 3, 3 and 1.
        assertArrayEquals(new String[] {"中文字", "符串测", "试"}, wide);
    }

    @Test
    public void glyphTextSkipsCharactersOutOfRange() {
        // A character outside the glyph set is skipped without advancing, so 1A1 draws exactly
        // like 11; a comma changes the picture.
        assertArrayEquals(glyphs("11"), glyphs("1A1"));
        assertFalse(java.util.Arrays.equals(glyphs("11"), glyphs("1,1")));
    }

    private static int[] glyphs(String text) {
        Image image = Image.createImage(60, 10);
        Graphics g = image.getGraphics();
        // Drawing on black makes any glyph pixel differ from the background.
        g.setColor(0);
        g.fillRect(0, 0, 60, 10);
        MainCanvas.drawGlyphText(g, text, 0, 0, 0, 0);
        int[] rgb = new int[600];
        image.getRGB(rgb, 0, 60, 0, 0, 60, 10);
        return rgb;
    }

    @Test
    public void randomRangeIncludesBothBounds() {
        boolean low = false;
        boolean high = false;
        for (int i = 0; i < 2000; i++) {
            // Both bounds are inclusive; with seven possible values, 2000 draws almost surely hit
            // both ends.
            int r = MainCanvas.randomRange(-3, 3);
            assertTrue(r >= -3 && r <= 3);
            low |= r == -3;
            high |= r == 3;
        }
        assertTrue(low && high);
        boolean last = false;
        for (int i = 0; i < 2000; i++) {
            // randomIndex(5) stays within 0..4 and must reach 4.
            int r = MainCanvas.randomIndex(5);
            assertTrue(r >= 0 && r < 5);
            last |= r == 4;
        }
        assertTrue(last);
    }

    @Test
    public void sineAndCosineAtTheQuarters() {
        TextResources.initSinTable();
        int[] angles = {0, 90, 180, 270};
        // Results are scaled by 1024, so the sine of 90 is 1024 and the cosine of 0 is 1024.
        int[] sines = {0, 1024, 0, -1024};
        for (int i = 0; i < 4; i++) {
            assertEquals(sines[i], TextResources.sin(angles[i]));
            assertEquals(sines[(i + 1) % 4], TextResources.cos(angles[i]));
            // Negative angles down to -360 map onto the same table entries.
            assertEquals(sines[i], TextResources.sin(angles[i] - 360));
            assertEquals(sines[(i + 1) % 4], TextResources.cos(angles[i] - 360));
        }
    }

    @Test
    public void valueBarDrawsAPartialTile() throws Exception {
        Game.awaitMenu();
        // Puts 25 points on the player's bar, draws it at 4, 0, and counts only pixels of exactly
        // 0x3cdc3c: (19 + 20 + 9) × 6 = 288.
        Game.set(BattleScreen.leftSide, "currentValue", Byte.valueOf((byte) 25));
        Image image = Image.createImage(TextResources.canvas.getWidth(), TextResources.canvas.getHeight());
        BattleScreen.leftSide.drawHpBar(image.getGraphics(), 4, 0);
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int full = 0;
        for (int i = 0; i < rgb.length; i++) {
            full += (rgb[i] & 0xffffff) == 0x3cdc3c ? 1 : 0;
        }
        // 25 points are 50 px: a first tile less its left column, a whole tile, then 10 px on the
        // second row less its left column; the tiles are 6 px high.
        assertEquals((19 + 20 + 9) * 6, full);
    }

    @Test
    public void criticalMissAndGainActions() throws Exception {
        Game.awaitMenu();
        // The game loop is paused so that only play drives the scene's frames.
        TextResources.canvas.hideNotify();
        BattleUnit player = BattleScreen.leftSide;
        BattleUnit enemy = BattleScreen.rightSide;
        Game.set(player, "currentValue", Byte.valueOf((byte) 30));
        Game.set(enemy, "currentValue", Byte.valueOf((byte) 30));
        // Each action has the seven-byte layout that startNextAction reads. The first action must
        // leave the player at 30, the second takes the enemy from 30 to 25, and the third takes it
        // from 25 to 22 while the player rises from 30 to 34.
        play(new byte[] {1, 1, 1, 0, 0, 9, 0});
        assertEquals(30, value(player));
        play(new byte[] {0, 0, 0, 0, 0, 5, 0});
        assertEquals(25, value(enemy));
        play(new byte[] {0, 0, 1, 0, 0, 3, 4});
        assertEquals(22, value(enemy));
        assertEquals(34, value(player));
        // '*' ends the pause so the game loop runs again for later tests.
        TextResources.canvas.keyPressed('*');
    }

    @Test
    public void everyAttackStartsAgainAtItsFirstStep() throws Exception {
        // Stage 3 has a kind-10 unit, 4 kinds 11 and 12, 5 a piece unit; each of them attacks twice.
        for (int stage = 3; stage <= 5; stage++) {
            Game.awaitMenu();
            long deadline = Game.deadline(10);
            // Any request left from an earlier test must finish before the menu is used.
            while (ServerConnector.requestActive && Game.waiting(deadline)) {
            }
            // Clears any message box and sets stage one below the wanted stage, so that confirming
            // item 0 starts exactly that stage.
            Game.scene().messageLines = null;
            Game.scene().stage = (byte) (stage - 1);
            Game.set(Game.scene(), "menuIndex", Integer.valueOf(0));
            TextResources.canvas.keyPressed('5');
            assertEquals(stage, Game.scene().stage);
            Game.awaitMenu();
            // Both step counters are back at 0 after every unit has attacked twice, which shows
            // that each attack starts again at its first step.
            assertEquals(0, Game.get(BattleScreen.leftSide, "stepCounter"));
            assertEquals(0, Game.get(BattleScreen.rightSide, "stepCounter"));
        }
    }

    @Test
    public void piecesLeaveTheSharedIdRowsAlone() throws Exception {
        Game.awaitMenu();
        TextResources.canvas.hideNotify();
        // Row 1 of the shared sprite tables must come through unchanged, since the pieces go into
        // each unit's own partIds.
        byte[] row = ((byte[][]) Game.get(BattleUnit.class, "spriteTables"))[1];
        byte[] type = Unit.typeGrid[12];
        // typeGrid row 12 is changed in place and then restored in finally, because every later
        // test reads it.
        byte[] saved = (byte[]) type.clone();
        try {
            // A player unit of sprite group 2 whose pose swaps a piece, with alternate sprites and without.
            for (int alt = 1; alt >= 0; alt--) {
                type[3] = 2;
                type[4] = (byte) alt;
                Unit unit = new Unit(12);
                unit.category = 4;
                unit.pose = 26;
                unit.rank = 0;
                BattleUnit built = new BattleUnit(Game.scene(), unit, null, false);
                // The built sprite is removed so that it does not stay in the running scene.
                Game.scene().removeSprite((Sprite2) Game.get(built, "mainSprite"));
                assertArrayEquals(new byte[] {4, 4, 4, 17, 4, 4, 4}, row);
                // Bytes 2 and 3 of partIds must be 4 without alternate sprites and 5 with them.
                assertArrayEquals(new byte[] {(byte) (4 + alt), (byte) (4 + alt)}, java.util.Arrays.copyOfRange((byte[]) Game.get(built, "partIds"), 2, 4));
            }
        } finally {
            System.arraycopy(saved, 0, type, 0, saved.length);
            TextResources.canvas.keyPressed('*');
        }
    }

    /** Plays one action through the scene's frames while the game's own loop is paused. */
    private static void play(byte[] action) throws Exception {
        // Empties the queue so that this action comes next; an actionIndex of 1 afterwards shows
        // that exactly this action ran.
        BattleUnit.resetQueue();
        BattleScreen.actionQueue.addElement(action);
        BattleUnit.startNextAction();
        // fighting is set by hand, and update is then called directly until the action clears
        // fighting, for at most 20 seconds.
        Game.set(Game.scene(), "fighting", Boolean.TRUE);
        long deadline = Game.deadline(20);
        while (((Boolean) Game.get(Game.scene(), "fighting")).booleanValue() && Game.waiting(deadline)) {
            Game.scene().update();
        }
        assertEquals(1, BattleScreen.actionIndex);
    }

    private static int value(BattleUnit unit) throws Exception {
        return ((Byte) Game.get(unit, "currentValue")).intValue();
    }

    @Test
    public void eachReplyKindThroughStartRequest() throws Exception {
        // The stub server picks its reply by password. Each call waits for the given result code,
        // here 'm', 56 or 49, before lastMessage or bodyData is read.
        assertEquals("Upload received", request(2, "", 'm'));
        request(2, "msg", 56);
        long deadline = Game.deadline(5);
        while (Game.scene().messageLines == null && Game.waiting(deadline)) {
        }
        assertEquals("Server says: msg", Game.scene().messageLines[0]);
        // Key 16 dismisses the server's message so that the next request can show its own.
        Game.scene().keyPressed(16);
        assertEquals("Upload received", request(2, "go", 'm'));
        assertEquals("WML link followed", request(2, "wml", 'm'));
        assertEquals("WML link followed", request(2, "wbxml", 'm'));
        assertEquals("Upload received", request(2, "retry", 'm'));
        request(3, "", 49);
        assertEquals("CAFE01", new String(ServerConnector.bodyData));
        request(3, "go", 49);
        assertArrayEquals(new byte[] {(byte) 0xCA, (byte) 0xFE, 1}, ServerConnector.bodyData);
        // Request types 6 and 4 bring back raw bytes and a number, stored in bodyData and
        // serverValue.
        request(6, "", 49);
        assertArrayEquals(new byte[] {1, 2, 3}, ServerConnector.bodyData);
        request(4, "", 49);
        assertEquals(42, ServerConnector.serverValue);
    }

    @Test
    public void confirmBoxGoesOnWithTheFollowUp() throws Exception {
        request(2, "ask", 56);
        long deadline = Game.deadline(5);
        while (Game.scene().messageLines == null && Game.waiting(deadline)) {
        }
        // The confirm box sets rightAction to 1. Key 16 accepts it, and the follow-up request must
        // end with result 'm'.
        assertEquals(1, TextResources.canvas.rightAction);
        Game.scene().keyPressed(16);
        assertEquals('m', Game.awaitResult('m'));
        assertEquals("Upload received", ServerConnector.lastMessage);
    }

    @Test
    public void aCancelledRequestLeavesTheResultAlone() throws Exception {
        Game.awaitMenu();
        Game.scene().messageLines = null;
        ServerConnector.lastMessage = "";
        ServerConnector.requestType = 2;
        // The slow password keeps the stub from answering at once, so the cancel key -7 can end
        // the request first.
        ServerConnector.playerPassword = "slow";
        ServerConnector.startRequest((byte) 1);
        TextResources.canvas.keyPressed(-7);
        assertFalse(ServerConnector.requestActive);
        Thread.sleep(1500);
        // After 1.5 s the late reply has still not been applied: result keeps 999 and lastMessage
        // stays empty.
        assertEquals(999, ServerConnector.result);
        assertEquals("", ServerConnector.lastMessage);
    }

    @Test
    public void aServerThatIsDownGivesMinusOne() throws Exception {
        // The stub listens on port 9080, not 9081, so this request fails with result -1 and string
        // 133 is shown.
        Game.set(ServerConnector.class, "url", "http://wap.portal.example:9081/gs/gameserver.do");
        request(2, "", -1);
        long deadline = Game.deadline(5);
        while (Game.scene().messageLines == null && Game.waiting(deadline)) {
        }
        assertEquals(TextResources.getString(133), Game.scene().messageLines[0]);
    }

    /** Sends a request of requestType with the password; returns lastMessage once result is expected. */
    private static String request(int requestType, String password, int expected) throws Exception {
        Game.awaitMenu();
        // Clearing the scene's message and lastMessage keeps old values from satisfying the
        // checks.
        Game.scene().messageLines = null;
        ServerConnector.lastMessage = "";
        ServerConnector.requestType = requestType;
        ServerConnector.playerName = "5";
        ServerConnector.playerPassword = password;
        ServerConnector.startRequest((byte) 1);
        assertEquals(expected, Game.awaitResult(expected));
        return ServerConnector.lastMessage;
    }

    @Test
    public void splitPayloadReadsTheExportedState() throws Exception {
        Game.awaitMenu();
        // exportState(true) is split into headerData and bodyData. The header must hold the stage
        // and 1, and scoreValue must equal the first two body bytes read as hundreds and units:
        // for example, 3 and 42 give 342.
        BattleScreen.prepareState();
        ServerConnector.bodyData = Game.scene().exportState(true);
        ServerConnector.splitPayload();
        assertArrayEquals(new byte[] {Game.scene().stage, 1}, ServerConnector.headerData);
        assertEquals(ServerConnector.scoreValue, ServerConnector.bodyData[0] * 100 + ServerConnector.bodyData[1]);
    }

    @Test
    public void wbxmlPageAndItsMiscULink() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Builds a two-link WML page in WBXML with kxml2, so that decodeWbxml can be checked
        // against a known page.
        WbxmlSerializer s = Wml.createSerializer();
        s.setOutput(out, null);
        s.startDocument(null, null);
        s.startTag(null, "wml").startTag(null, "a").attribute(null, "href", "http://a.example/").endTag(null, "a");
        s.startTag(null, "a").attribute(null, "href", "http://b.example/x?MISC_U=http://c.example/").endTag(null, "a");
        s.endTag(null, "wml");
        s.endDocument();
        String wml = HttpClient.decodeWbxml(out.toByteArray());
        assertTrue(wml, wml.startsWith("<wml><a href=\"http://a.example/\">"));
        HttpClient client = new HttpClient(null, false, (byte) 0, null, (byte) 0);
        // Index 1 picks the second anchor, whose URL carries MISC_U; there is no link at index 2,
        // so createRequest gives null.
        assertEquals("http://b.example/x?MISC_U=http://c.example/", client.createRequest(wml, 1).getUrl());
        assertNull(client.createRequest(wml, 2));
        // A single byte is not a WBXML document, so decoding it yields null.
        assertNull(HttpClient.decodeWbxml(new byte[] {1}));
    }
}
