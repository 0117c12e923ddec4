/*
 * Plays one battle at a time and the menu that follows it. loadAssets loads fonts, music, level
 * data and effect images, reads the saved stage from the record store and calls startBattle.
 * startBattle builds the two units from the stage's rows and queues the stage's script actions. It
 * also settles the winner and the points ahead of time from the script's totals. Each update
 * advances game time, the units and the effect sprites, and starts the next queued action once
 * BattleUnit reports the current one done; when none is left it opens the menu. The static
 * actionQueue, actionIndex, leftSide and rightSide are shared with BattleUnit, and ServerConnector
 * reaches this screen through gameState.
 */
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game's scene: a battle between two units played from the action script of its stage, then a
 * menu of the next battle, the upload of the result to the game server, and exit.
 */
public final class BattleScreen extends TextResources {
    /** The record store that keeps the stage. */
    private static final String RECORD = "battle";
    private static final int WHITE = 0xffffff;
    /** The label of each soft-key action code of MainCanvas.commandCode. */
    private static final int[] SOFT_KEY_STRINGS = {6, 9, 8};

    /** The queued actions (byte[] records as startNextAction reads them). */
    public static Vector actionQueue = new Vector();
    /** The index of the action playing. */
    public static byte actionIndex;
    /** The player's unit. */
    public static BattleUnit leftSide;
    /** The enemy's unit. */
    public static BattleUnit rightSide;
    /** While paused, the time the pause began; on resume, how long it lasted. */
    public static long pauseTime;

    /**
     * The view spans the whole screen width.
     */
    public int viewWidth = screenWidth;
    /** The view's height above the soft-key row. */
    public int viewHeight = screenHeight - MainCanvas.plainLineHeight;
    /** Where the two terrain strips meet. */
    public int anchorLeft = screenWidth >> 1;
    /** The full and the empty value-bar tile. */
    public Sprite[] hpTiles = new Sprite[2];
    public Sprite backdrop;
    /** The parts of the arrow, magic and bomb projectiles. */
    public Sprite[] arrowParts;
    public Sprite[] magicParts;
    public Sprite[] bombParts;
    /** The dust, burst, impact and explosion effects. */
    public Sprite2 dust;
    public Sprite2 burst;
    public Sprite2 impact;
    public Sprite2 explosion;
    /** Milliseconds of game time, the pauses left out. */
    public long elapsedTime;
    /** When the running server request started. */
    public long requestStartTime;
    /** The battle shown. */
    public byte stage;
    public ServerConnector connector;
    /** The lines of the message box shown, or null. */
    public String[] messageLines;

    /**
     * The wall-clock base that elapsedTime is measured from; resume moves it later by the pause
     * length so paused time never counts.
     */
    private long startTime;
    /**
     * The effect sprites playing, reordered by ascending priority on every update and dropped once
     * they are no longer active.
     */
    private Vector sprites = new Vector();
    /**
     * True while script actions are still playing; it turns false when startNextAction finds no
     * action left.
     */
    private boolean fighting;
    /**
     * Decided in startBattle from the script's totals before any action plays, so the ending music
     * and menu title never depend on the animation.
     */
    private boolean won;
    /**
     * The player's final value, never below 0; prepareState sends it as the score.
     */
    private int points;
    /** The menu item chosen after a battle; -1 while there is no menu. */
    private int menuIndex = -1;
    /**
     * Set by createMessageBox; when true, OK on the open box starts request type 2.
     */
    private boolean confirmBox;
    /**
     * The game time, in elapsedTime units, at which the shake stops.
     */
    private long shakeUntil;
    private boolean shakeVertical;
    /**
     * Frames left for the colour overlay; each update counts it down by one.
     */
    private int overlayFrames;
    private int overlayColor;

    /**
     * Assets load first, then the saved stage, then the battle starts; paint draws nothing until
     * startBattle has built both units.
     */
    public void loadAssets() {
        TextResources.initSinTable();
        MainCanvas.loadGlyphs();
        MainCanvas.loadPack(true);
        MainCanvas.initMusic();
        for (int i = 0; i < MainCanvas.musicNames.length; i++) {
            MainCanvas.loadMusic(i);
        }
        // d.bin holds, in this order, the terrain (levelGrid), the string index of each unit
        // type's name (nameIndices), the unit types (typeGrid), the units of each battle
        // (unitGrid) and the action script (actionGrid); see Unit.
        MainCanvas.loadLevelData("/d.bin");
        this.hpTiles[0] = new Sprite("hpfull");
        this.hpTiles[1] = new Sprite("hpempty");
        this.backdrop = new Sprite("backdrop");
        this.arrowParts = new Sprite2("w19").parts;
        this.magicParts = new Sprite2("w20").parts;
        this.bombParts = new Sprite2("w21").parts;
        this.dust = new Sprite2("dust");
        this.burst = new Sprite2("burst");
        this.impact = new Sprite2("impact");
        this.explosion = new Sprite2("boom");
        // prepareState reads the points through gameState, so this screen must be registered
        // before any server request runs.
        ServerConnector.gameState = this;
        // The first byte of record 0 holds the stage; with no record, stage stays 0.
        byte[] saved = MainCanvas.readRecord(RECORD, 0);
        if (saved != null) {
            this.stage = saved[0];
        }
        // Set after loading, so elapsedTime starts near 0 and loading time is not counted.
        this.startTime = System.currentTimeMillis();
        this.startBattle();
    }

    /** Builds the two units of the stage, queues its actions and starts the first. */
    private void startBattle() {
        BattleUnit.resetQueue();
        // Effects left from the previous battle are dropped.
        this.sprites.removeAllElements();
        // Each battle uses two unit rows: the player's at stage*2 and the enemy's at stage*2+1, so
        // stage 3 uses rows 6 and 7.
        Unit player = new Unit(this.stage << 1);
        Unit enemy = new Unit((this.stage << 1) + 1);
        leftSide = new BattleUnit(this, player, null, false);
        // rightSide gets leftSide as its opponent when it is built; leftSide is linked afterwards,
        // since rightSide did not exist yet.
        rightSide = new BattleUnit(this, enemy, leftSide, false);
        leftSide.opponent = rightSide;
        // measureGap runs only once both units are linked to each other.
        leftSide.measureGap();
        rightSide.measureGap();
        leftSide.labels = new String[] {getString(Unit.nameIndices[player.typeId])};
        rightSide.labels = new String[] {getString(Unit.nameIndices[enemy.typeId])};
        // Each side starts at its unit's hp; the loop below applies every hit in the stage's
        // script. For example, player 50 and enemy 40 with one player hit of damage 30 and gain 5
        // end at 55 and 10, a win.
        int playerValue = player.hp;
        int enemyValue = enemy.hp;
        for (int i = 0; i < Unit.actionGrid.length; i++) {
            byte[] action = Unit.actionGrid[i];
            // Byte 7 of an action names the stage it belongs to; actions of other stages are
            // skipped.
            if (action[7] != this.stage) {
                continue;
            }
            actionQueue.addElement(action);
            // Only a hit (action[1] == 0) takes value off the defender and gives the gain.
            if (action[1] == 0 && action[0] == 0) {
                enemyValue -= action[5];
                playerValue += action[6];
            } else if (action[1] == 0) {
                playerValue -= action[5];
                enemyValue += action[6];
            }
        }
        // A tie counts as a win.
        this.won = enemyValue <= playerValue;
        this.points = Math.max(playerValue, 0);
        this.menuIndex = -1;
        // No soft keys show while the fight plays.
        canvas.clearCommands();
        this.fighting = true;
        MainCanvas.playMusic(4, 0);
        BattleUnit.startNextAction();
    }

    /**
     * pauseTime holds the pause length by now, so shifting startTime by it makes elapsedTime
     * continue from where it stopped.
     */
    public void resume() {
        this.startTime += pauseTime;
    }

    public void update() {
        long now = System.currentTimeMillis() - this.startTime;
        // delta is the game milliseconds since the last update; sprites and units advance by it.
        int delta = (int) (now - this.elapsedTime);
        this.elapsedTime = now;
        leftSide.update();
        rightSide.update();
        // The loop runs backwards so that removing an element does not skip the next one.
        for (int i = this.sprites.size() - 1; i >= 0; i--) {
            Sprite2 s = (Sprite2) this.sprites.elementAt(i);
            s.update(delta);
            if (!s.active) {
                this.sprites.removeElementAt(i);
            }
        }
        // Sprites are drawn in priority order, the lowest first.
        for (int i = 1; i < this.sprites.size(); i++) {
            Sprite2 s = (Sprite2) this.sprites.elementAt(i);
            int j = i;
            while (j > 0 && ((Sprite2) this.sprites.elementAt(j - 1)).priority > s.priority) {
                j--;
            }
            if (j != i) {
                this.sprites.removeElementAt(i);
                this.sprites.insertElementAt(s, j);
            }
        }
        if (this.overlayFrames > 0) {
            this.overlayFrames--;
        }
        // When BattleUnit marks the current action done, the next one starts. When startNextAction
        // returns false the fight ends: the win or lose music plays, the menu opens on its first
        // item and OK is offered.
        if (this.fighting && BattleUnit.actionDone) {
            actionIndex++;
            if (!BattleUnit.startNextAction()) {
                this.fighting = false;
                MainCanvas.playMusic(this.won ? 6 : 7, 1);
                this.menuIndex = 0;
                canvas.setCommands(getString(6), null);
            }
        }
        // The outcome of a server request that has ended. Connect and transparent replies go on
        // in ServerConnector itself, which also sets the soft keys for them.
        int result = ServerConnector.result;
        // A result of 999 means the request is still running; paint shows the waiting panel for
        // it.
        if (ServerConnector.requestActive && result != 999) {
            ServerConnector.requestActive = false;
            // Results -1 and 99 both show the same failure text; a file response shows its own
            // text; any other result shows the server's message.
            if (result == -1 || result == 99) {
                this.messageLines = this.createMessageBox(getString(133), true, false);
            } else if (result == ServerConnector.RT_FILE_RESPONSE) {
                this.messageLines = this.createMessageBox(getString(135), true, false);
            } else if (result != ServerConnector.RT_CONN_RESPONSE && result != ServerConnector.RT_TRANSPARENT_RESPONSE) {
                this.messageLines = this.createMessageBox(ServerConnector.lastMessage, true, false);
            }
        }
    }

    public void keyPressed(int key) {
        // OK is the key flag 16, or the left soft key when it carries action 0. Cancel is only the
        // right soft key carrying action 1.
        boolean ok = key == 16 || (key == 1024 && canvas.hasLeftCommand && canvas.leftAction == 0);
        boolean cancel = key == 2048 && canvas.hasRightCommand && canvas.rightAction == 1;
        // An open message box takes every key; only OK or Cancel close it.
        if (this.messageLines != null) {
            if (ok || cancel) {
                this.messageLines = null;
                canvas.setCommands(getString(6), null);
                if (ok && this.confirmBox) {
                    ServerConnector.startRequest((byte) 2);
                }
            }
            return;
        }
        // While a request runs, only Cancel acts, stopping the request and restoring the OK key.
        if (ServerConnector.requestActive) {
            if (cancel) {
                ServerConnector.cancelRequest();
                canvas.setCommands(getString(6), null);
            }
            return;
        }
        if (this.menuIndex < 0) {
            return;
        }
        // Up (1) and Down (2) wrap around the menu labels. With 3 labels, Up from item 0 gives (0
        // + 3 - 1) % 3 = 2.
        int count = MainCanvas.labels.length;
        if (key == 1) {
            this.menuIndex = (this.menuIndex + count - 1) % count;
        } else if (key == 2) {
            this.menuIndex = (this.menuIndex + 1) % count;
        } else if (ok && this.menuIndex == 0) {
            // The next stage wraps at the number of battles, unitGrid rows / 2. With 10 rows,
            // stage 4 goes back to 0. It is saved before the battle starts, so a restart resumes
            // at it.
            this.stage = (byte) ((this.stage + 1) % (Unit.unitGrid.length >> 1));
            MainCanvas.writeRecord(RECORD, 0, new byte[] {this.stage});
            this.startBattle();
        } else if (ok && this.menuIndex == MainCanvas.lastLabel) {
            canvas.stopGame(true);
        } else if (ok) {
            // Any other item opens the form for request type 2.
            ServerConnector.requestType = 2;
            ServerConnector.createForm(getString(131), true, false, true);
        }
    }

    public void paint(Graphics g) {
        // The device may paint before startBattle has built both units and their labels.
        if (leftSide == null || rightSide == null || leftSide.labels == null || rightSide.labels == null) {
            return;
        }
        // While shaking, the offset flips between +2 and -2 every 65 ms of game time: at 130 ms,
        // 130/65 = 2 is even, giving +2; at 195 ms it gives -2.
        int shake = this.elapsedTime < this.shakeUntil ? ((this.elapsedTime / 65 & 1) == 0 ? 2 : -2) : 0;
        int dx = this.shakeVertical ? 0 : shake;
        int dy = this.shakeVertical ? shake : 0;
        // The background and the units' frames may use the full screen height; the effect sprites
        // are clipped above the soft-key row.
        g.setClip(0, 0, this.viewWidth, screenHeight);
        g.setColor(BattleUnit.flashColor);
        g.fillRect(0, 0, this.viewWidth, this.viewHeight);
        leftSide.drawFrames(g, dx, dy);
        rightSide.drawFrames(g, dx, dy);
        g.setClip(0, 0, this.viewWidth, this.viewHeight);
        for (int i = 0; i < this.sprites.size(); i++) {
            ((Sprite2) this.sprites.elementAt(i)).draw(g, dx, dy);
        }
        leftSide.drawHpBar(g, 4, 0);
        g.setClip(0, 0, this.viewWidth, this.viewHeight);
        rightSide.drawHpBar(g, 4, 0);
        leftSide.drawName(g, 4, 0);
        rightSide.drawName(g, 4, 0);
        g.setClip(0, 0, this.viewWidth, screenHeight);
        // The flash and the overlay are drawn after the units, effects, bars and names, so they
        // cover all of them.
        if (BattleUnit.flashActive) {
            g.setColor(BattleUnit.flashColor);
            g.fillRect(0, 0, this.viewWidth, this.viewHeight);
        }
        if (this.overlayFrames > 0) {
            g.setColor(this.overlayColor);
            g.fillRect(0, 0, this.viewWidth, this.viewHeight);
        }
        g.setFont(MainCanvas.plainFont);
        // The menu shows only when no message box is open. Row 0 is the win or lose title, and the
        // cursor icon sits beside row menuIndex + 1.
        if (this.menuIndex >= 0 && this.messageLines == null) {
            String[] rows = new String[MainCanvas.labels.length + 1];
            rows[0] = getString(this.won ? 136 : 137);
            System.arraycopy(MainCanvas.labels, 0, rows, 1, MainCanvas.labels.length);
            int h = rows.length * MainCanvas.plainLineHeight + 10;
            int y = (this.viewHeight - h) >> 1;
            Dialog.drawPanel(g, 20, y, this.viewWidth - 40, h, 8, 0x202040, WHITE, 2, 0, 1, 0, 0);
            this.drawTextRows(g, rows, 40, y + 5);
            canvas.fireIcon.draw(g, 28, y + 5 + (this.menuIndex + 1) * MainCanvas.plainLineHeight + 2);
            String[] hint = wrapText(getFormattedString(134, true), this.viewWidth - 8, MainCanvas.plainFont);
            this.drawTextRows(g, hint, 4, this.viewHeight - hint.length * MainCanvas.plainLineHeight);
        }
        // An open message box is shown in place of the waiting panel.
        if (this.messageLines != null) {
            int h = this.messageLines.length * MainCanvas.plainLineHeight + 10;
            int y = (this.viewHeight - h) >> 1;
            Dialog.drawPanel(g, 4, y, this.viewWidth - 8, h, 8, 0x204020, WHITE, 2, 0, 1, 0, 0);
            this.drawTextRows(g, this.messageLines, 8, y + 5);
        } else if (ServerConnector.requestActive && ServerConnector.result == 999) {
            // The dots grow by one every 300 ms since the request started and wrap after three; at
            // 700 ms, 700/300 % 4 = 2 dots.
            String text = getString(132) + "....".substring(0, (int) ((this.elapsedTime - this.requestStartTime) / 300 % 4));
            int y = (this.viewHeight - MainCanvas.plainLineHeight) >> 1;
            Dialog.drawPanel(g, 20, y - 5, this.viewWidth - 40, MainCanvas.plainLineHeight + 10, 8, 0x202020, WHITE, 2, 0, 1, 0, 0);
            this.drawTextRows(g, new String[] {text}, 28, y);
        }
        // The soft-key row is cleared to black; each label is the string that SOFT_KEY_STRINGS
        // gives for the key's action code.
        g.setColor(0);
        g.fillRect(0, this.viewHeight, this.viewWidth, screenHeight - this.viewHeight);
        g.setColor(WHITE);
        if (canvas.hasLeftCommand) {
            g.drawString(getString(SOFT_KEY_STRINGS[canvas.leftAction]), 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (canvas.hasRightCommand) {
            g.drawString(getString(SOFT_KEY_STRINGS[canvas.rightAction]), this.viewWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /** The scene's flags; this game sets none (49 would force the default terrain). */
    public boolean isFlagSet(int n) {
        return false;
    }

    /** The terrain type (0..10) under a unit. */
    public int getTileType(int col, int row) {
        return Unit.levelGrid[row][col];
    }

    /** Shakes the whole view for ms, up and down when vertical, else side to side. */
    public void shakeView(int ms, boolean vertical) {
        // The end time is in game time, so a pause does not use up the shake.
        this.shakeUntil = this.elapsedTime + ms;
        this.shakeVertical = vertical;
    }

    /** Covers the whole view in color for frames frames. */
    public void showOverlay(int frames, int color) {
        this.overlayFrames = frames;
        this.overlayColor = color;
    }

    /** Draws text rows one under the other from x, y. */
    public void drawTextRows(Graphics g, String[] rows, int x, int y) {
        g.setFont(MainCanvas.plainFont);
        g.setColor(WHITE);
        for (int i = 0; i < rows.length; i++) {
            g.drawString(rows[i], x, y + i * MainCanvas.plainLineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void addSprite(Sprite2 sprite) {
        this.sprites.addElement(sprite);
    }

    public void removeSprite(Sprite2 sprite) {
        this.sprites.removeElement(sprite);
    }

    /** Puts the points of the battle into ServerConnector's score. */
    public static void prepareState() {
        ServerConnector.resetFlags();
        // The points are narrowed to a short.
        ServerConnector.scoreValue = (short) ServerConnector.gameState.points;
    }

    /**
     * The state for the server: two blocks, each led by its length in two base-100 bytes; the
     * first holds the stage and whether it was won, the second the score when withScore is set.
     */
    public byte[] exportState(boolean withScore) {
        // Stage 2, won, with score 1234 gives 0,2,2,1, then 0,2,12,34. Without the score the
        // second block is 0,0 and nothing follows it.
        byte[] header = {this.stage, (byte) (this.won ? 1 : 0)};
        byte[] body = withScore ? new byte[] {(byte) (ServerConnector.scoreValue / 100), (byte) (ServerConnector.scoreValue % 100)} : new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.length / 100);
        out.write(header.length % 100);
        out.write(header, 0, header.length);
        out.write(body.length / 100);
        out.write(body.length % 100);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /**
     * A message box of msg: OK closes it (withOk), and a confirm box also has Cancel, its OK going
     * on with the follow-up connection. Returns the box's lines, which messageLines holds.
     */
    public String[] createMessageBox(String msg, boolean withOk, boolean confirm) {
        this.confirmBox = confirm;
        // The left key gets OK (string 6) only with withOk, and the right key gets string 9 only
        // for a confirm box. The wrap width of viewWidth - 16 matches the box paint draws at x 4,
        // width viewWidth - 8, with text at x 8.
        canvas.setCommands(withOk ? getString(6) : null, confirm ? getString(9) : null);
        return wrapText(msg, this.viewWidth - 16, MainCanvas.plainFont);
    }
}
