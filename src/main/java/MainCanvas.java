/*
 * Runs a MIDP game on a full-screen canvas. The constructor loads the string table and starts a
 * thread. That thread shows a logo, builds the battle scene, then loops about every 65 ms, calling
 * the current scene's update and repainting it synchronously. Key events become bit flags in
 * keysDown and keysPressed, which scenes poll through consumeKey, isKeyDown and isKeyHeld. One
 * music player is built per track from a resource pack or from plain resources, and hideNotify
 * stores an endless track so the loop can restart it after '*' resumes. Static helpers also draw
 * text from glyph sprites, parse level tables, and read and write numbered records in a record
 * store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Central game canvas: main loop, key input, glyph text drawing,
 * music playback, resource pack loading and record store access.
 */
public final class MainCanvas extends FullCanvas implements Runnable, CommandListener {
    /**
     * Loop flag for run; it is set true after the logo and cleared by stopGame or commandAction to
     * end the loop.
     */
    private boolean running;
    /**
     * Read after the loop ends; when true, ServerConnector.openWebsite is called before the MIDlet
     * is destroyed.
     */
    private boolean openOnExit;
    /**
     * Scene that receives update, paint and keyPressed; run sets it and setScreen replaces it.
     */
    public TextResources currentScene;
    public static Display display;
    private static int screenWidth;
    public static int screenHeight;
    public static String[] labels;
    /**
     * Index of the final entry in labels; run sets it to labels.length - 1, which is 2 for the
     * three strings loaded there.
     */
    public static byte lastLabel = 2;

    /**
     * Only index 1 is read here: playMusic returns at once when it is false, and hideNotify needs
     * it to store music for resume.
     */
    public static boolean[] musicFlags;

	
    public static final Font italicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
    public static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Baseline positions and row pitches of {@link #italicFont} and {@link #plainFont}. */
    private static int italicBaseline;
    /**
     * The assignment inside this initializer also sets italicBaseline. Static initializers run in
     * textual order, so italicFont above must already be set. The row pitch is the baseline plus 6
     * pixels.
     */
    public static final int italicLineHeight = (italicBaseline = italicFont.getBaselinePosition()) + 6;
    public static final int plainBaseline = plainFont.getBaselinePosition();
    public static final int plainLineHeight = plainBaseline + 6;

    public static final int[] hues = {1960598, 3862775, 16246586, 16293473};
    public Command leftCommand;
    public Command rightCommand;
    private static Random random;
    /**
     * Glyph sprites indexed by set number; drawGlyphText indexes glyphStart, glyphEnd and
     * glyphIndex with the same number, and loadGlyphs fills slot 0.
     */
    public static Sprite2[] glyphSets;
    /**
     * Per set, the lowest char code that has a table entry; glyphEnd holds the highest, inclusive.
     */
    private static short[] glyphStart;
    private static short[] glyphEnd;
    /**
     * Per set, maps the char code minus glyphStart to a frame number, or to -1 when the sprite has
     * no frame for that char.
     */
    private static byte[][] glyphIndex;
    /**
     * Track waiting to start once unpaused, or -1 for none; pendingLoop holds its loop count and
     * resumeDelay counts the frames to wait.
     */
    private static int pendingMusic;
    private static int pendingLoop;
    private static int resumeDelay;

    public static final String[] musicNames;
    private static byte[] musicAvailable;
    /**
     * One Player per musicNames entry, created by loadMusic after initMusic sizes the arrays.
     */
    private static Player[] players;
    private static Player currentPlayer;
	
    private static boolean[] playerLoaded;
    /**
     * Index of the track started by playMusic, or -1 after stopMusic; playMusic ignores a request
     * for the index already playing.
     */
    private static int playingIndex;
    private static int lastPlayed;
    /**
     * Loop count of the last started track; -1 means endless, which hideNotify checks before
     * storing the track for resume.
     */
    private static int lastLoops;
    private boolean menuActive;
    /**
     * Set together with menuActive by activateMenu; while it is true, hideNotify does not pause
     * the game.
     */
    private boolean inputLocked = false;
    /**
     * Entry contents, parallel to packNames; loadPack fills both once.
     */
    private static byte[][] packData;
    private static String[] packNames;
    public boolean hasLeftCommand;
    public boolean hasRightCommand;
    private Sprite logoImage;
    public Sprite fireIcon;
    /**
     * Selects what paint draws: 2 shows the logo, and -1 hands painting to the current scene.
     */
    private byte stage = -1;
    /**
     * Bit flags of keys currently held, as produced by mapKey; keysPressed holds presses not yet
     * consumed, and lastKey with lastKeyTime track the latest press for isKeyHeld.
     */
    private int keysDown = 0;
    private int lastKey = 0;
    private int keysPressed;
    private long lastKeyTime;
    /**
     * Codes from commandCode for the labels given to setCommands, or -1 when a label is not
     * recognised.
     */
    public byte leftAction = 0;
    public byte rightAction = 0;

    /**
     * Construct the canvas, load the string table and start the game thread.
     */
    public MainCanvas(GameMIDlet owner) {
        // An exception anywhere here is swallowed, so every step after the failing one, up to
        // starting the thread, is skipped.
        try {
            TextResources.canvas = this;
			TextResources.loadStrings("/t.bin");
			
            // Cached once here for paint; getScreenWidth and getScreenHeight read the live size
            // instead.
            screenWidth = getWidth();
            screenHeight = getHeight();
			
            display = Display.getDisplay(owner);
            display.setCurrent(this);
            new Thread(this).start();
        }
        catch(Exception exception) {
            return;
        }
    }
	
    /** Full-canvas width, read live each call. */
    public int getScreenWidth() {
        return getWidth();
    }

    /** Full-canvas height, read live (see {@link #getScreenWidth()}). */
    public int getScreenHeight() {
        return getHeight();
    }

    /**
     * Clears key state so presses made while hidden do not count.
     */
    public final void showNotify() {
        clearKeys();
    }
	
    /** Pauses the game, remembers looping music for resume and stops playback. */
    public final void hideNotify() {
        clearKeys();
        if (currentScene != null) {
            // Pauses only once; the start time goes into BattleScreen.pauseTime, and keyPressed
            // turns it into the paused span on resume.
            if (!inputLocked && !paused) {
                paused = true;
                BattleScreen.pauseTime = System.currentTimeMillis();
                // Only an endless track (loop count -1) is stored for resume, and only when player
                // 0 is loaded and music is enabled. stopMusic then resets lastPlayed, so the copy
                // must come first.
                if (currentPlayer != null && playerLoaded[0]
                    && musicFlags[1] && lastLoops == -1) {
                    pendingMusic = lastPlayed;
                    pendingLoop = lastLoops;
                }
                stopMusic();
            }
			
            // With no menu open, inputLocked is cleared here; with a menu open it stays as
            // activateMenu set it.
            if (!menuActive) {
                inputLocked = false;
                return;
            }
        } else {
            // Before any scene exists the game still pauses, so run skips update and paint shows
            // the pause screen.
            paused = true;
            BattleScreen.pauseTime = System.currentTimeMillis();
            return;
        }
    }
    
    private static boolean loading = true;
    private static boolean paused = false;


    /**
     * glyphSets must be filled here before drawGlyphText, glyphStringWidth, spacedWidth or
     * glyphHeight use set 0.
     */
    public static void loadGlyphs()
    {
        glyphSets[0] = new Sprite2("lchars");
    }
	
    /**
     * Startup runs in order: labels, the battle scene, the logo for 1.5 s, then assets and the
     * frame loop. Any exception ends the thread and replaces the canvas with an error form.
     */
    public final void run() {
        try {
            // paint returns at once while loading is true, so this repaint draws nothing.
            flushScreen();
            labels = new String[]{TextResources.getString(11), TextResources.getString(12), TextResources.getString(46) };

            lastLabel = (byte)(labels.length - 1);
            BattleScreen battle = new BattleScreen();
            currentScene = battle;

			
            // Clearing loading lets paint draw; stage 2 then shows the logo on white.
            loading = false;
            logoImage = new Sprite("logo");
            stage = 2;
			flushScreen();
			flushScreen();
            try {
                // A missing fire icon is ignored and leaves fireIcon null.
                this.fireIcon = new Sprite("fireicon");
            } catch (Exception exception) {}
            try
            {
                Thread.sleep(1500L);
            }
            catch(Exception exception)
            {
            }
            // Stage -1 makes paint delegate to the current scene, and the logo is released before
            // assets load.
            stage = -1;
            logoImage = null;
            System.gc();
			

            running = true;
            battle.loadAssets();
            

            while(running) {
                long frameStart = System.currentTimeMillis();
                if(!paused) {
                    // Resumed music waits resumeDelay frames after unpausing, which is about 3.9 s
                    // for 60 frames at 65 ms. It is retried every frame until the player reports
                    // STARTED.
                    if(pendingMusic >= 0) {
                        if(--resumeDelay <= 0) {
                            playMusic(pendingMusic, pendingLoop);
                            if(currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
									// pendingMusic is cleared only once the player reports
									// STARTED, so a start that playMusic refuses is retried each
									// frame with resumeDelay already at or below 0.
									pendingMusic = -1;
								}
						}
					}
                    
                    currentScene.update();
                    flushScreen();
                }

                // Frames aim at 65 ms by subtracting the time spent, with a floor of 10 ms sleep:
                // a 40 ms frame sleeps 25 ms, and a 70 ms frame sleeps 10 ms.
                int frameSleep = 65 - (int)(System.currentTimeMillis() - frameStart);
                if(frameSleep < 10) {
                    frameSleep = 10;
				}
                
				if(frameSleep > 0) {
                    try {
                        Thread.sleep(frameSleep);
					}
                    catch(Exception exception) {}
				}
			}
            // After the loop, music stops, the website opens if requested, and the MIDlet is
            // destroyed when its instance is set.
            stopMusic();
            if(openOnExit) {
                ServerConnector.openWebsite();
			}
			
            if (GameMIDlet.instance == null)
				return;
			
			GameMIDlet.instance.destroyApp(true);
        }
        catch(Exception exception) {
            // The form shows the exception text and string 724, and it replaces this canvas.
            Form form = new Form("错误");
            form.append("Game error: " + exception.toString());
            form.append(TextResources.getString(724));
            // The form's commands go to the MIDlet, not to this canvas.
            form.addCommand(new Command("退出", Command.EXIT, 1));
            form.setCommandListener(GameMIDlet.instance);
            display.setCurrent(form);
        }
    }

    /**
     * Only requests the stop; run finishes its current frame before stopping music and destroying
     * the MIDlet.
     */
    public final void stopGame(boolean openOnExit) {
        running = false;
        this.openOnExit = openOnExit;
	}
	
    /**
     * Returns 0 to n - 1 inclusive through randomRange; n = 6 gives 0 to 5.
     */
    public static int randomIndex(int n)
    {
        return randomRange(0, n - 1);
	}
	
    /**
     * Folds a random int into min..max inclusive by taking its absolute value modulo the span. For
     * min 3 and max 7 the span is 5, so r = 12 gives 12 % 5 + 3 = 5.
     */
    public static int randomRange(int min, int max)
    {
        int r = random.nextInt() ;
        if (r < 0)
			r = -r;
        return (r % (max - min + 1) + min) ; // 包含最大值
	}
    public static int nextRandom()
    {
        return random.nextInt() ;
	}
    /**
     * Returns 0 to n - 1 by the same absolute-value modulo; n must not be 0.
     */
    public static int randomBelow(int n)
    {
        int r = random.nextInt() ;
        if (r < 0)
			r = -r ;
        return r % n ;
	}
	
	
    /**
     * Counts one cell per char, each the frame width plus 1 pixel of spacing, so 7-pixel frames
     * and a 5-char string give 8 * 5 = 40. Fallback chars drawn with the font can differ from this
     * width.
     */
    public static int glyphStringWidth(byte set, String s)
    {
        return ((glyphSets[set].frameWidth + 1) * s.length());
    }
    
	
    /**
     * Width of n cells of set 0 with 1-pixel gaps; the sets argument does not change the result.
     */
    public static int spacedWidth(byte sets, int n)
    {
        return ((glyphSets[0].frameWidth + 1) * n);
    }
	
    public static int glyphHeight(byte set)
    {
        return glyphSets[set].frameHeight;
    }
    public static void applyColor(Graphics g, int c)
    {
        g.setColor(c);
    }

	
    /**
     * Anchor bits follow the Graphics constants: RIGHT, HCENTER, BOTTOM and VCENTER. Any other
     * combination draws from the top left corner.
     */
    public static void drawGlyphText(Graphics g, String s, int x, int y, int set, int anchor)
    {
        // Anchoring uses glyphStringWidth, so with HCENTER a 40-pixel string at x 100 starts at
        // 80.
        if ((anchor & Graphics.RIGHT) != 0)
            x -= glyphStringWidth((byte)set, s) ;
        else if ((anchor & Graphics.HCENTER) != 0)
            x -= glyphStringWidth((byte)set, s) / 2 ;
        if ((anchor & Graphics.BOTTOM) != 0)
			y -= glyphHeight((byte)set);
        else if ((anchor & Graphics.VCENTER) != 0)
			y -= glyphHeight((byte)set) / 2;
        // Chars outside glyphStart..glyphEnd of the set are skipped without moving x; inside the
        // range, the table gives a frame number or -1.
        short sa = glyphStart[set];
        short sb = glyphEnd[set];
        byte[] ba = glyphIndex[set];
        Sprite2 sp = glyphSets[set];
        for(int i = 0, len = s.length(); i < len; i++) {
            char c;
            if((c = s.charAt(i)) >= sa && c <= sb) {
                byte b1;
                if((b1 = ba[c - sa]) != -1) {
                    sp.setFrame(b1);
                    sp.draw(g, x, y) ;
                    x += sp.frameWidth + 1;
                }
				else
				{
					// the character glyph not found, use the char to draw
					byte tempc[] = {(byte)c};
					// The fallback string is built from the char's low byte, and x advances by its
					// width in the current Graphics font.
					String sWord = new String(tempc);
					g.drawString(sWord, x, y, Graphics.TOP | Graphics.LEFT);
					x += g.getFont().stringWidth(sWord);
					
				}

            }
        }
	
	}
    /**
     * Draws with the standard Graphics anchor, unlike the manual anchor offsets in drawGlyphText.
     */
    public static void drawText(Graphics g, String s, int x, int y, int anchor)
    {

		g.drawString(s, x, y, anchor);
        return ;
	}
    public final void setScreen(TextResources nextScene)
    {
        // Keys are cleared first so a press from the old screen does not leak into the new one.
        // resume runs before the switch and onShow after it.
        clearKeys();
        nextScene.resume();
        currentScene = nextScene;
        nextScene.onShow();
	}
	
    /**
     * While a menu is active, hideNotify neither pauses nor clears inputLocked; deactivateMenu
     * resets both flags.
     */
    public final void activateMenu()
    {
        menuActive = true;
        inputLocked = true;
	}
    public final void deactivateMenu()
    {
        menuActive = false;
        inputLocked = false;
	}
    
    /**
     * Frame table for glyph set 0, read from glyphStart[0] to glyphEnd[0]; its 17 entries match
     * that inclusive range, and -1 marks a char with no frame.
     */
    private static final byte[] glyphIndex_data0 = {
				14,
				11,
				-1,
				12,
				13,
				10,
				0,
				1,
				2,
				3,
				4,
				5,
				6,
				7,
				8,
				9,
				15	};
    /**
     * Frame table for set 1; its 13 entries match glyphStart[1] to glyphEnd[1] inclusive.
     */
    private static final byte[] glyphIndex_data1 = {
				10,
				11,
				-1,
				0,
				1,
				2,
				3,
				4,
				5,
				6,
				7,
				8,
				9	};
    static {
        // The range and table arrays must line up index by index with glyph sets, and pendingMusic
        // starts at -1 so run does not try to resume a track.
        random = new Random();
        glyphStart = new short[]{ 42 ,45 };
        glyphEnd = new short[]{ 58 ,57 };
        glyphIndex = new byte[][]{   glyphIndex_data0   ,
            glyphIndex_data1         };

        pendingMusic = -1;
        glyphSets = new Sprite2[1];
        // Track names; loadMusic appends .mid to find each file.
        musicNames = (new String[] {"title", "battle2", "p", "e", "battle", "world", "win", "over", "add"});
		
        musicAvailable = (new byte[] {
            1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1
		});
        playingIndex = -1;

        musicFlags = new boolean[] { true, true, true };
    }
    /**
     * Must run before loadMusic or playMusic, which index these arrays.
     */
    public static void initMusic()
    {
        players = new Player[musicNames.length];
        playerLoaded = new boolean[musicNames.length];
    }
    /**
     * Builds and prefetches one MIDI player. playerLoaded is cleared first, so any failure leaves
     * it false and playMusic ignores the track.
     */
    public static void loadMusic(int idx)
    {
        try {
            playerLoaded[idx] = false;
            String name = musicNames[idx];
            InputStream in = openMusicStream(name + ".mid");
            players[idx] = Manager.createPlayer(in, "audio/midi");
            players[idx].realize();
            players[idx].prefetch();
            playerLoaded[idx] = true;
        } catch (Exception e) {
        }
    }
    /**
     * Rewinds and releases the current track and resets playingIndex and lastPlayed, so the same
     * track can be started again; with no current player nothing changes.
     */
    public static void stopMusic()
    {
        try {
            if(currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer.setMediaTime(0L);
                currentPlayer = null;
                playingIndex = -1;
                lastPlayed = -1;
                return;
            }
        }
        catch(Exception exception) {
            return;
        }
    }
    /**
     * Guards run in order: music off, the same track already playing, the track not marked
     * available, then the player not loaded. A loop of 0 becomes -1, so playMusic(4, 0) loops
     * track 4 endlessly.
     */
    public static void playMusic(int idx, int loop)
    {
        if (!musicFlags[1])
            return;

        if (playingIndex == idx)
            return;

        if (musicAvailable[idx] != 1)
            return;
        if (!playerLoaded[idx])
            return;
        try {
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer.setMediaTime(0L);
            }
            if (loop == 0)
                loop = -1;
            // While paused, the current player is still stopped but the request is only stored,
            // and the main loop starts it after resume.
            if (paused) {
                pendingMusic = idx;
                pendingLoop = loop;
                return;
            }
            currentPlayer = players[idx];
            currentPlayer.setLoopCount(loop);//循环方式
            currentPlayer.start();
            //记录正在播放的歌曲
            playingIndex = idx;
            lastPlayed = idx;
            lastLoops = loop;
        } catch (Exception e) {
        }
    }

    /**
     * Parse a data resource into the static {@link Unit} tables.
     */
    public static void loadLevelData(String resource) {
        try {
            // Each grid is stored as a rows byte, a columns byte, then its rows one after another.
            // nameIndices is a count byte followed by big-endian shorts. Counts are signed
            // bytes, so values above 127 come out negative.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(resource));
			
            // Dimensions are read left to right, so the first byte is the row count; a negative
            // count makes array creation throw.
            Unit.levelGrid = new byte[in.readByte()][in.readByte()];
            for(int i = 0; i < Unit.levelGrid.length; i++) {
                in.read(Unit.levelGrid[i]);
			}
            Unit.nameIndices = new short[in.readByte()];
            for(int i = 0; i < Unit.nameIndices.length; i++) {
                Unit.nameIndices[i] = in.readShort();
			}
            Unit.typeGrid = new byte[in.readByte()][in.readByte()];
            for(int i = 0; i < Unit.typeGrid.length; i++) {
                in.read(Unit.typeGrid[i]);
			}
            Unit.unitGrid = new byte[in.readByte()][in.readByte()];
            for(int i = 0; i < Unit.unitGrid.length; i++) {
                in.read(Unit.unitGrid[i]);
 			}
            Unit.actionGrid = new byte[in.readByte()][in.readByte()];
            for(int i = 0; i < Unit.actionGrid.length; i++) {
                in.read(Unit.actionGrid[i]);
			}
			
			in.close();
		} catch (Throwable ex) {
            // Any error, including a missing resource, reaches the caller unchecked.
            throw sneakyThrow(ex);
		}
    }


    //载入pak压缩包
    public static void loadPack(boolean flag)
    {
        try {

            // The pack is parsed only once; later calls return at once.
            if(packNames == null) {
                packNames = null;
                DataInputStream datainputstream = null;
                datainputstream = new DataInputStream(GameMIDlet.instance.getClass().getResourceAsStream("/1.pak"));
                // Layout: a short count, then count pairs of a UTF name and a short length, then
                // every entry body in the same order.
                short count = datainputstream.readShort();
                packNames = new String[count];
                int as[] = new int[count];
                for(int i = 0; i < count; i++) {
                    packNames[i] = datainputstream.readUTF();
                    as[i] = datainputstream.readShort();
                }

                // Load the pack entries
				
                packData = null;
                // The bodies follow the whole index, so they are read in index order into
                // packData.
                packData = new byte[packNames.length][];
                for(int i = 0; i < count; i++) {
                    packData[i] = new byte[as[i]];
                    datainputstream.readFully(packData[i]);
                }
                datainputstream.close();
            }
            return;
        } catch(Throwable throwable) {
            throw sneakyThrow(throwable);
		}
    }
    //在资源包中查找指定条目
    public static byte[] getPackEntry(String name)
    {
        // Linear search by exact name; it returns null when the pack is not loaded or the name is
        // absent, and with duplicate names the first match wins.
        if (packNames == null)
			return null;
        int i = packNames.length;
        for (int j = 0; j < i; j++)
            if (name.equals(packNames[j]))
				return packData[j];

        return null;
	}
	
    /**
     * A pack entry takes precedence; otherwise the file is read from the resource root, which may
     * yield null.
     */
    public static InputStream openMusicStream(String name)
    {
        byte[] music;
        if ((music = getPackEntry(name)) == null)
            return GameMIDlet.instance.getClass().getResourceAsStream("/" + name);
        else
            return new ByteArrayInputStream(music);
	}
	
    /**
     * Reads the whole resource into memory in 4000-byte chunks.
     */
    private static byte[] readResource(String resource) throws IOException
    {
        DataInputStream in = new DataInputStream(GameMIDlet.instance.getClass().getResourceAsStream("/" + resource));
		
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4000];
        int len;
        while ((len = in.read(buf)) != -1)
            bo.write(buf, 0, len);
        in.close();
        return bo.toByteArray();
	}
	
	
    /**
     * Any read failure, including a missing file, returns null.
     */
    public static byte[] loadImageBytes(String name)
    {
        byte bytes[] = null;
        try {
            bytes = readResource(name + ".png") ;
            if (bytes == null)
                return null ;
            return bytes ;
        } catch(Exception e) {
            return null ;
		}
	}
    /**
     * record is 0-based, while record store IDs start at 1, hence record + 1. Opening creates the
     * store if needed, and an index at or past the count returns null.
     */
    public static byte[] readRecord(String name, int record)
    {
        try {
            RecordStore recordstore = RecordStore.openRecordStore(name, true);
            int count = recordstore.getNumRecords();
            if(count == 0 || record >= count) {
                recordstore.closeRecordStore();
                return null;
            }
            byte data[] = recordstore.getRecord(record + 1);
            recordstore.closeRecordStore();
            return data;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
	}
    /**
     * Pads with empty records up to the target so IDs stay contiguous: writing record 3 to an
     * empty store adds three empty records, then stores the data as ID 4.
     */
    public static void writeRecord(String name, int record, byte bytes[])
    {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            int recordCount = store.getNumRecords();
            if(recordCount <= record) {
                while(recordCount < record) {
                    store.addRecord(null, 0, 0);
                    recordCount++;
                }
                store.addRecord(bytes, 0, bytes.length);
            }
		
            else {
                store.setRecord(record + 1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
	}
	
	
	
    /**
     * serviceRepaints blocks until paint has run, so each frame is drawn before the loop sleeps.
     */
    public final void flushScreen()
    {
        repaint();
        serviceRepaints();
	}
	
	
	
    public final void paint(Graphics g) {
        if(loading)
            return;
        // The pause screen takes priority over every stage: string 16 in white on black.
        if (paused) {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            // Centred 10 pixels above the middle.
            g.drawString(TextResources.getString(16), screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (stage == 1) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
			((Sprite) null).draw(g, screenWidth >> 1, screenHeight >> 1, 3);
            return;
        }
		
		
        if(stage == 2) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (logoImage != null)
                logoImage.draw(g, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        else {
            currentScene.paint(g);
            return;
        }
	}
	
    
    /**
     * Turns a key bit back into a keypad constant and asks the platform for its name; an unknown
     * bit gives key code 0.
     */
    public final String keyName(int code)
    {
        int keycode = 0;
        switch (code) {
        case 1:
            keycode = KEY_NUM2;
            break;

        case 2:
            keycode = KEY_NUM8;
            break;

        case 4:
            keycode = KEY_NUM4;
            break;

        case 8:
            keycode = KEY_NUM6;
            break;

        case 16:
            keycode = KEY_NUM5;
            break;

        case 32:
            keycode = KEY_NUM0;
            break;

        case 64:
            keycode = KEY_NUM1;
            break;

        case 128:
            keycode = KEY_NUM3;
            break;

        case 256:
            keycode = KEY_NUM7;
            break;

        case 512:
            keycode = KEY_NUM9;
            break;

        default:
            break;
        }
        return getKeyName(keycode);
    }
    /**
     * Soft keys -6 and -7 map to 1024 and 2048, the same bits commandAction presses. Digits are
     * checked first, and other codes fall back to getGameAction, where UP, DOWN, LEFT, RIGHT and
     * FIRE reuse the bits of 2, 8, 4, 6 and 5. Anything else maps to 0.
     */
    private  int mapKey(int keyCode)
    {
        switch(keyCode)
        {
        case -7: // '\uFFF9'
            return 2048;

        case -6: // '\uFFFA'
            return 1024;

        case KEY_POUND:
            return 524288;

        case KEY_STAR:
            return 262144;

        case KEY_NUM0:
            return 32;

        case KEY_NUM1:
            return 64;

        case KEY_NUM2:
            return 1;

        case KEY_NUM3:
            return 128;

        case KEY_NUM4:
            return 4;

        case KEY_NUM5:
            return 16;

        case KEY_NUM6:
            return 8;

        case KEY_NUM7:
            return 256;

        case KEY_NUM8:
            return 2;

        case KEY_NUM9:
            return 512;
        }
        switch(getGameAction(keyCode))
        {
        default:
            return 0;

        case UP:
            return 1;

        case DOWN:
            return 2;

        case LEFT:
            return 4;

        case RIGHT:
            return 8;

        case FIRE:
            return 16;
        }
    }
    public final void keyPressed(int keyCode)
    {
        if(paused) {
            // While paused only '*' resumes. Every other key is dropped without reaching the
            // scene.
            if (keyCode == KEY_STAR) {
                paused = false;
                resumeDelay = 60;
                // pauseTime changes meaning here, from the moment the pause began to the pause's
                // length in milliseconds.
                BattleScreen.pauseTime = System.currentTimeMillis() - BattleScreen.pauseTime;
                if (currentScene != null) {
                    currentScene.resume();
				}
			}
            return;
		}
        
		
        // Unmapped keys still reach the scene as code 0.
        int k = mapKey(keyCode);
        pressKey(k);
        if(currentScene != null)
            currentScene.keyPressed(k);
	}
	
    /**
     * Presses accumulate: keysDown loses the bit on release, while keysPressed keeps it until
     * consumeKey or clearKeys.
     */
    public final void pressKey(int k) {
        lastKey = k;
        lastKeyTime = System.currentTimeMillis();
        
		keysDown |= k;
        keysPressed |= k;
		
    }
	
    public final boolean hasKeyDown()
    {
        if (keysDown == 0)
			return false;
        return true;
	}
    public final void clearKeys()
    {
        keysDown = keysPressed = 0;
        lastKey = 0;
	}
	
    /**
     * Reports and clears the pressed bits, so each press is seen once; k may hold several bits,
     * and any one set returns true while all of them are cleared.
     */
    public final boolean consumeKey(int k)
    {
        boolean isPressed = (keysPressed & k) != 0;
        keysPressed &= ~k;
        return isPressed;
	}
	
    /**
     * True only for the most recent key after it has been held 300 ms; a newer press or its
     * release changes lastKey.
     */
    public final boolean isKeyHeld(int k)
    {
        if (lastKey == k && System.currentTimeMillis() - lastKeyTime >= 300L)
			return true;
        return false;
	}
	
    public final boolean isKeyDown(int k)
    {
        if ((keysDown & k) != 0)
			return true;
        return false;
	}
	
    public final void keyReleased(int keyCode)
    {
        int k = mapKey(keyCode);
        releaseKey(k);
	}
	
    /**
     * Releasing an older key leaves lastKey on the newer one.
     */
    public final void releaseKey(int k)
    {
        if (k == lastKey)
			lastKey = 0;
        keysDown &= ~k;
	}
	
    /**
     * Maps a label to an action code by comparing it with strings 6 or 28 (0), 9 (1) and 8 (2);
     * any other label gives -1.
     */
    private static byte commandCode(String s)
    {
        if (s.equals(TextResources.strings[6]) || s.equals(TextResources.strings[28]))
			return 0;
        if (s.equals(TextResources.strings[9]))
			return 1;
        if (s.equals(TextResources.strings[8]))
			return 2;
        else
			return -1;
	}
    public final void clearCommands() {
        if (leftCommand != null){
            removeCommand(leftCommand);
			leftCommand = null;
		}
	
        if (rightCommand != null) {
            removeCommand(rightCommand);
            rightCommand = null;
		}
	
        hasLeftCommand = false;
        hasRightCommand = false;
	}
	
    /**
     * Only records which soft keys exist and their codes; no Command objects are created here, so
     * leftCommand and rightCommand stay null after clearCommands.
     */
    public final void setCommands(String leftLabel, String rightLabel) {
        clearCommands();
        if (leftLabel != null) {
            hasLeftCommand = true;
            leftAction = commandCode(leftLabel);
		}
		
        if (rightLabel != null) {
            hasRightCommand = true;
            rightAction = commandCode(rightLabel);
		}
	}
	
    /**
     * The left and right commands become presses of bits 1024 and 2048, matching mapKey's soft
     * keys; any other command ends the game loop and shows this canvas again.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == leftCommand) {
            pressKey(1024);
            return;
		}
		
        if (command == rightCommand) {
            pressKey(2048);
            return;
		}
		
        running = false;
        display.setCurrent(this);
	}

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the throwable leaves unchanged, and the RuntimeException return type
        // only lets callers write throw.
        throw (T) thrown;
    }
}
