/*
 * Plays one side of a two-unit battle scene. It lays out the shared screen bands, builds the
 * unit's body, head and part sprites over a strip of background tiles, and animates each queued
 * attack as a timed state machine. startNextAction takes a byte record from
 * BattleScreen.actionQueue, picks the attacker from BattleScreen.leftSide or rightSide, sets HP
 * targets on both units and puts the attacker in STATE_ATTACK_SETUP. Repeated update calls then
 * walk the attacker through setup, charge, release and cooldown, spawning short-lived Sprite2
 * effects through the BattleScreen, and at impact call finishAction on the defender so that later
 * update calls drain its HP toward the target. The static layout and flash fields are shared by
 * both units and each constructor recomputes the layout, while opponent must be linked before
 * measureGap or update runs.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleUnit {

    /**
     * Owning screen: supplies view size, anchorLeft, elapsedTime, the shared effect sprites and
     * the addSprite and removeSprite calls that every spawn helper goes through.
     */
    private BattleScreen battle;
    /**
     * The other side of the fight. It comes from the constructor argument and is public;
     * measureGap, update and finishAction read it without a null check, so it has to be set before
     * they run.
     */
    public BattleUnit opponent;
    /**
     * Source record; its category, side, pose, rank, typeId, col and row steer almost every branch
     * in this class.
     */
    private Unit unitData;
    /**
     * Current step of the attack state machine, one of the STATE_ constants; in STATE_IDLE update
     * only counts the flash down and moves HP.
     */
    private byte state = STATE_IDLE;
    /**
     * Ticks spent in the current timed state. Every exit from a timed state resets it to 0, and
     * the attack timelines compare it with fixed step numbers to schedule their effects.
     */
    private int stepCounter;
    /**
     * HP bar tiles taken from battle.hpTiles: drawHpBar repeats tiles[1] to show the maximum and
     * draws tiles[0] over it for the current value.
     */
    private Sprite[] tiles = new Sprite[2];
    public Sprite backdrop;
    /**
     * Horizontal shift used by drawFrames. It stays 0 except on the mirrored side when the strip
     * is cut to anchorLeft, where it is negative so the partial tile falls at the outer edge.
     */
    private int offset = 0;
    /**
     * Pixel width of the background strip: frameCount times frameWidth, or anchorLeft when that
     * product would be wider.
     */
    private int totalWidth;
    /**
     * Height of the battle band between the two panels. Like the other static layout fields it is
     * shared by both sides and rewritten by each constructor.
     */
    public static int stripHeight;
    private static int marginY;
    private static int lineHeight;
    private static int headerHeight;
    /**
     * Top of the battle band; drawMarker, drawName, drawHpBar and drawFrames all measure from it.
     */
    public static int baseY;
    /**
     * Home left edge of mainSprite; attack moves offset the body from it and placeSprite returns
     * it there.
     */
    private int anchorX;
    /**
     * Ground line, 6 px above the bottom of the band; bodies and most effects are placed with
     * their bottom on it.
     */
    private int anchorY;
    /**
     * Horizontal middle of the unit's body, taken from half the width of mainSprite part 0;
     * effects aimed at this unit are centred on it.
     */
    private int centerX;
    /**
     * Half the height of part 0 above anchorY; hit effects aimed at the body use it as their
     * vertical centre.
     */
    private int labelY;
    /**
     * Horizontal distance from this unit's striking point to the opponent, set by measureGap. On
     * the mirrored side source and target swap direction, so adding it to anchorX moves the body
     * toward the opponent.
     */
    private int gapX;
    /**
     * Same as gapX except for unitType 0, where it reaches the opponent's middle from part 8;
     * critical melee steps use it instead of gapX.
     */
    private int gapY;
    /**
     * 26 for unitType 0 or 5, otherwise 0. When set, hit effects on the opponent go at
     * opponent.anchorY minus this value instead of at opponent.labelY.
     */
    private int yOffset;
    /**
     * HP bookkeeping in bytes. startNextAction sets startValue and targetValue, update moves
     * currentValue toward targetValue a few points per tick, and maxValue only sizes the bar.
     */
    private byte startValue;
    private byte targetValue;
    /**
     * The action[5] amount that startNextAction subtracts from currentValue to get targetValue.
     */
    private byte damage;
    private byte currentValue;
    private byte maxValue;
    /**
     * Set on the defender by finishAction; while it is true and currentValue is above targetValue,
     * update drains HP each tick.
     */
    private boolean hitPending = false;
    /**
     * Set on the attacker by finishAction when its current value is below its target; update then
     * raises it by 4 per tick.
     */
    private boolean healPending = false;
    /**
     * From action[1] == 0. When true the attacker's own update calls opponent.finishAction at
     * impact, which is what starts the HP change; when false that branch only plays
     * opponent.playHurt.
     */
    private boolean playerControlled;
    /**
     * From action[2] == 0; selects the heavier effect branches, the longer timelines and the
     * showTurnMarker icon.
     */
    private boolean critical;
    /**
     * Attack kind from Unit.kindOf. Kinds 0 and 1 take the melee switch in update and every other
     * value the ranged switch, where kinds 3 to 8 and 10 to 12 have their own timelines; kinds 3
     * to 8 also get a weaponSprite.
     */
    private byte kind;
    /**
     * Screen flash colour, its duration in update calls and an on flag, all shared by both units.
     * setFlash writes them; update counts flashTimer down and restores the default colour when it
     * reaches 0.
     */
    public static int flashColor;
    public static boolean flashActive;
    public static int flashTimer;
    /**
     * 1 for SIDE_ENEMY, else 0. The mirrored side has transformed body frames, x offsets measured
     * from the right edge, a strip that starts at anchorLeft and a panel below the band.
     */
    private byte mirrored;
    /**
     * elapsedTime stamp: SETUP waits 100 or 200 ms from it and COOLDOWN 500 or 150 ms. The
     * defender's HP drain keeps pushing the attacker's stamp forward.
     */
    private long lastTime;
    /**
     * Terrain under the unit from battle.getTileType, used as an index into backgroundIndex; a
     * unit built later also compares it with its own background choice.
     */
    private int tileType;
    /**
     * Background pieces: drawFrames uses index 0 at the first tile, 2 at the last and 1 in
     * between, so at least three are needed.
     */
    private Sprite[] frames;
    /**
     * Number of background tiles drawn, cut down when the strip would be wider than anchorLeft.
     */
    private int frameCount;
    private int frameWidth;
    private int frameHeight;
    /**
     * Maps tileType to an index into backgroundNames; only 1 and 2 occur here, and 0 is picked
     * only by flag 49 or useDefaultBackground.
     */
    private static byte[] backgroundIndex;
    /**
     * Sprite names for the background strip; entry 0 is also passed as the second name on every
     * strip load.
     */
    private static String[] backgroundNames;
    /**
     * Copy of unit.category; picks the head table, idle frame, movement rules and effects.
     */
    private byte unitType;
    /**
     * Body sprite, added to the battle in the constructor and moved or re-animated by each attack
     * step.
     */
    private Sprite2 mainSprite;
    /**
     * Projectile template built from the battle's arrow, magic or bomb parts for kinds 3 to 8;
     * null for other kinds.
     */
    private Sprite2 weaponSprite;
    /**
     * Extra effect: the bone sprite for typeId 35, or, during a kind 10 attack, the procedural
     * sprite created on step 6.
     */
    private Sprite2 effectSprite;
    /**
     * Live copies of weaponSprite for the current ranged attack; projectiles[0] decides when the
     * attack ends.
     */
    private Sprite2[] projectiles;
    /**
     * Orbit angle in degrees for each shot of kinds 4 and 8, read through TextResources.cos and
     * sin.
     */
    private int[] angles;
    /**
     * Centre of the projectile orbit or base of a projectile stack, set on step 1 from the
     * opponent's position.
     */
    private int originX;
    private int originY;
    /**
     * Head overlay: one copy of the head image per body frame, attached as mainSprite.headChild;
     * null when headIndex is -1.
     */
    private Sprite2 headSprite;
    /**
     * Part overlay built by buildPartSprites for unitTypes 0, 2, 4 and 6 and attached as
     * mainSprite.pieceChild; hasPieces needs it.
     */
    private Sprite2 pieceSprite;
    /**
     * One-frame sprite cut from pieceSprite part 5 at the start of a pieces attack.
     */
    private Sprite2 bubbleSprite;
    /**
     * Template for the rows of hit marks made by spawnRow and the critical kind 6 burst; loaded as
     * w17, or w18 on the mirrored side.
     */
    private Sprite2 hitSprite;
    /**
     * Shared by both units: cleared by startNextAction and resetQueue, set when the attacker
     * leaves COOLDOWN, so the caller can tell when to start the next queued action.
     */
    public static boolean actionDone;
    /**
     * Text rows printed by drawName; nothing in this class fills them.
     */
    String[] labels;
    /**
     * Tile index that drawFrames draws with the middle piece instead of an end piece: 0 on the
     * mirrored side, otherwise the last tile, so the end touching anchorLeft stays plain.
     */
    private int focusIndex = -1;
    /**
     * Head positions per unitType as x,y pairs, one pair per body frame, with y measured upward
     * from the frame's bottom. The body must not have more frames than its row has pairs.
     */
    private static byte[][] attackOffsets;
    /**
     * Used instead of attackOffsets when category is below 6 and pose % 4 is 2 or 3.
     */
    private static byte[][] altAttackOffsets;
    /**
     * Which heads_ image to load; -1 means no head, as for unitType 0, unitType 7 and above,
     * unitType 2 in pose % 4 of 2 or 3, and rank 0.
     */
    private byte headIndex = -1;
    /**
     * Passed as the second argument when the head sprite is loaded.
     */
    private byte headType = 1;
    /**
     * Part id rows; each id becomes a w<id> sprite, one per body frame. For sprite groups 1, 2 and
     * 4, rows 0 to 2 serve standard player units, 3 to 5 other player units, 6 to 8 standard
     * enemies and 9 to 11 other enemies.
     */
    private static byte[][] spriteTables;
    /**
     * x,y pairs placing each part on its body frame, chosen in buildPartSprites by sprite group,
     * unitType and pose; y counts up from the frame's bottom as in attackOffsets.
     */
    private static byte[][] offsetTables;
    private byte[] partIds;
    private byte[] partOffsets;
    /**
     * typeIds that isStandardType rejects, so they take the non-standard part rows and skip
     * upgradeFrameIds.
     */
    private static byte[] excludedTypeIds;

    static {
        // This is the default flash colour, which update also restores whenever a flash runs out.
        flashColor = 8968191;
        flashActive = false;
        flashTimer = 0;
        backgroundIndex = new byte[]{1, 2, 2, 2, 2, 1, 1, 2, 1, 1, 2};
        backgroundNames = new String[]{"grass_bg", "hill_bg", "load_bg"};
        attackOffsets = new byte[][]{
                new byte[1],
                new byte[]{14, 31, 25, 31, 26, 31, 19, 30},
                new byte[]{20, 30, 13, 29, 23, 28, 27, 27, 16, 29, 23, 28, 27, 27, 27, 27},
                new byte[]{8, 31, 13, 30, 17, 31, 16, 23},
                new byte[]{8, 35, 11, 35, 11, 38, 15, 38, 9, 42, 11, 35, 11, 38, 15, 38},
                new byte[]{10, 28, 7, 26, 9, 26, 12, 26},
                new byte[]{20, 30, 13, 29, 23, 28, 27, 27, 16, 29, 23, 28, 27, 27, 27, 27}
        };
        altAttackOffsets = new byte[][]{
                new byte[1],
                new byte[]{11, 31, 27, 31, 27, 31, 14, 32},
                new byte[1],
                new byte[]{12, 31, 18, 30, 13, 31, 14, 24},
                new byte[]{37, 55, 37, 55, 31, 55, 43, 44, 37, 55, 37, 55, 31, 55, 43, 44},
                new byte[]{13, 38, 15, 37, 14, 39, 22, 39}
        };
        spriteTables = new byte[][]{
                new byte[]{1, 1, 1, 17, 1, 15}, new byte[]{4, 4, 4, 17, 4, 4, 4},
                new byte[]{7, 7, 7, 17, 7, 15}, new byte[]{0, 0, 0, 17, 0, 15},
                new byte[]{3, 3, 3, 17, 3, 3, 3}, new byte[]{6, 6, 6, 17, 6, 15},
                new byte[]{10, 10, 10, 18, 10, 16}, new byte[]{12, 12, 12, 18, 12, 12, 12},
                new byte[]{14, 14, 14, 18, 14, 16}, new byte[]{9, 9, 9, 18, 9, 16},
                new byte[]{11, 11, 11, 18, 11, 11, 11}, new byte[]{13, 13, 13, 18, 13, 16},
                new byte[]{2, 2, 2, 17, 2, 15}, new byte[]{5, 5, 5, 17, 5, 5, 5},
                new byte[]{8, 8, 8, 17, 8, 15}
        };
        offsetTables = new byte[][]{
                new byte[]{-23, 18, -22, 24, -26, 22, 48, 19, -21, 15, -27, 12},
                new byte[]{-19, 13, -22, 18, -22, 17, 48, 19, -17, 11, -27, 12},
                new byte[]{-20, 17, -25, 17, -19, 29, 14, 14, -21, 14, -21, 21},
                new byte[]{-16, 15, -20, 14, -13, 24, 14, 14, -15, 13, -21, 21},
                new byte[]{-23, 16, -24, 25, -25, 36, 7, 23, -27, 31, -27, 16},
                new byte[]{-14, 8, -15, 19, -17, 29, 7, 23, -17, 26, -15, 19, 16, 16},
                new byte[]{-19, 13, -18, 22, -23, 33, 7, 23, -22, 25, -27, 16},
                new byte[]{14, 44, 14, 44, 8, 44, 38, 24, -17, 26, 14, 44, 20, 26},
                new byte[]{-11, 13, -18, 12, -9, 23, 14, 14, -11, 11, -9, 23, 16, 16},
                new byte[]{-24, 24, -29, 27, -16, 32, 42, 23, -13, 50, -30, 20},
                new byte[]{-19, 20, -22, 26, -12, 29, 48, 19, -10, 47, -30, 20}
        };
        excludedTypeIds = new byte[]{1, 2, 17, 21, 25, 27, 40};
    }

    /**
     * Builds one side of the battle. When opponent is given, its frames and tileType are read,
     * so that unit must already be built.
     */
    public BattleUnit(BattleScreen battle, Unit unit, BattleUnit opponent, boolean useDefaultBackground) {
        this.battle = battle;
        this.unitData = unit;
        this.unitType = unit.category;
        this.opponent = opponent;
        this.maxValue = unit.maxHp;
        this.startValue = unit.hp;
        this.currentValue = this.startValue;
        // The kind decides which attack timeline update runs and which projectile template is
        // built at the end of this constructor.
        this.kind = Unit.kindOf(this.unitData.typeId);
        // Head selection. Example: rank 5 gives headIndex 4, rank 12 gives 2, rank 50 gives 14 and
        // rank 85 gives 85 - 80 + 9 = 14; ranks above 94 give 14 for the enemy and 2 otherwise.
        // unitType 0, unitType 7 and above, and unitType 2 in pose % 4 of 2 or 3 get no head.
        if (this.unitType != 0) {
            if (this.unitType != 2 || this.unitData.pose % 4 < 2) {
                if (this.unitType < 7) {
                    if (this.unitData.rank < 10) {
                        this.headIndex = (byte) (this.unitData.rank - 1);
                    } else if (this.unitData.rank >= 20) {
                        if (this.unitData.rank < 80) {
                            this.headIndex = 14;
                        } else if (this.unitData.rank <= 94) {
                            this.headIndex = (byte) (this.unitData.rank - 80 + 9);
                        } else if (this.unitData.side == SIDE_ENEMY) {
                            this.headIndex = 14;
                        } else {
                            this.headIndex = 2;
                        }
                    } else {
                        this.headIndex = 2;
                    }
                }
            }
        }
        // The vertical stack, top to bottom, is marginY, the player's panel (headerHeight +
        // lineHeight), the battle strip (stripHeight), the enemy's panel, then marginY again. spare
        // is what viewHeight leaves over once every part is at its minimum size.
        headerHeight = (MainCanvas.glyphHeight((byte) 0) << 1) + 5;
        lineHeight = 13;
        stripHeight = 60;
        int spare = battle.viewHeight - stripHeight - (headerHeight << 1) - (lineHeight << 1);
        // Room beyond 60 px is split five ways, because headerHeight and lineHeight each appear
        // twice in the stack and stripHeight once. The extra is capped at 10. Example: spare 80
        // gives fillExtra 4, so the three sizes each grow by 4 and marginY is (80 - 20) / 2 = 30,
        // and the stack still fills viewHeight exactly.
        if (spare > 60) {
            int fillExtra = (spare - 60) / 5;
            if (fillExtra > 10) {
                fillExtra = 10;
            }
            headerHeight += fillExtra;
            lineHeight += fillExtra;
            stripHeight += fillExtra;
            marginY = (spare - fillExtra * 5) / 2;
        } else if (spare >= 0) {
            marginY = spare / 2;
        } else {
            // With too little room the margins collapse to 0 and headerHeight is fixed at 18, so
            // the stack can run past viewHeight.
            headerHeight = 18;
            marginY = 0;
        }
        // baseY is where the player's panel ends and the battle band begins; every draw method and
        // anchorY are measured from it.
        baseY = marginY + lineHeight + headerHeight;
        if (this.unitData.side == SIDE_ENEMY) {
            this.mirrored = 1;
        } else {
            this.mirrored = 0;
        }
        // The terrain under the unit's cell picks its background; the value must be a valid index
        // into backgroundIndex, which has 11 entries.
        this.tileType = battle.getTileType(this.unitData.col, this.unitData.row);
        byte backgroundId = backgroundIndex[this.tileType];
        // Flag 49 or the default request both force background 0.
        if (this.battle.isFlagSet(49) || useDefaultBackground) {
            backgroundId = 0;
        }
        // When the opponent already loaded the same background, its pieces and tile size are
        // reused; arraycopy copies only references, so both sides draw the same Sprite objects.
        // The opponent's id is looked up from its tileType without the flag 49 override.
        if (this.opponent != null && backgroundId == backgroundIndex[this.opponent.tileType]) {
            this.frames = new Sprite[this.opponent.frames.length];
            System.arraycopy(this.opponent.frames, 0, this.frames, 0, this.frames.length);
            this.frameWidth = this.opponent.frameWidth;
            this.frameHeight = this.opponent.frameHeight;
        } else {
            // Otherwise the strip is loaded fresh and its pieces are the parts of this Sprite2.
            Sprite2 s = new Sprite2(backgroundNames[backgroundId], backgroundNames[0], (byte) 1);
            this.frameWidth = s.width;
            this.frameHeight = s.height;
            this.frames = s.parts;
        }
        this.frameCount = this.frames.length;
        // The default background uses 10 tiles whatever the number of pieces.
        if (useDefaultBackground) {
            this.frameCount = 10;
        }
        this.totalWidth = this.frameCount * this.frameWidth;
        // A strip wider than anchorLeft is trimmed to whole tiles, rounding up. Example:
        // frameWidth 16, anchorLeft 88 and 10 tiles: 88 / 16 is 5 remainder 8, so 6 tiles are
        // drawn, the mirrored side gets offset 88 - 96 = -8, and totalWidth becomes 88.
        if (this.frameWidth * this.frameCount > battle.anchorLeft) {
            this.frameCount = battle.anchorLeft / this.frameWidth;
            if (battle.anchorLeft % this.frameWidth != 0) {
                this.frameCount++;
            }
            if (this.mirrored == 1) {
                this.offset = battle.anchorLeft - (this.frameWidth * this.frameCount);
                this.focusIndex = 0;
            } else {
                this.focusIndex = 2;
            }
            this.totalWidth = battle.anchorLeft;
        }
        // The tile next to anchorLeft gets the middle piece: index 0 on the mirrored side, the
        // last index on the other side.
        if (this.mirrored == 1) {
            this.focusIndex = 0;
        } else {
            this.focusIndex = this.frameCount - 1;
        }
        // Second argument to the body Sprite2: 0 for SIDE_PLAYER, 1 for any other side.
        byte side = 1;
        if (this.unitData.side == SIDE_PLAYER) {
            side = 0;
        }
        // Poses come in pairs or fours that share one sprite sheet, and the switch maps each to
        // its sheet number. Example: pose 7 loads pf5 or ef5, pose 26 loads sheet 8 and pose 30
        // sheet 28; poses above 43 are used unchanged.
        byte pose = this.unitData.pose;
        switch (this.unitData.pose) {
            case 0:
            case 1:
                pose = 0;
                break;
            case 2:
            case 3:
                pose = 1;
                break;
            case 4:
            case 5:
                pose = 4;
                break;
            case 6:
            case 7:
                pose = 5;
                break;
            case 8:
            case 9:
                pose = 8;
                break;
            case 10:
            case 11:
                pose = 9;
                break;
            case 12:
            case 13:
                pose = 12;
                break;
            case 14:
            case 15:
                pose = 13;
                break;
            case 16:
            case 17:
                pose = 16;
                break;
            case 18:
            case 19:
                pose = 17;
                break;
            case 20:
            case 21:
                pose = 20;
                break;
            case 22:
            case 23:
                pose = 21;
                break;
            case 24:
            case 25:
            case 26:
            case 27:
                pose = 8;
                break;
            case 28:
            case 29:
            case 30:
            case 31:
                pose = 28;
                break;
            case 32:
            case 33:
            case 34:
            case 35:
                pose = 32;
                break;
            case 36:
            case 37:
            case 38:
            case 39:
                pose = 36;
                break;
            case 40:
            case 41:
            case 42:
            case 43:
                pose = 40;
                break;
            default:
                break;
        }
        String spriteName;
        if (this.unitData.side == SIDE_ENEMY) {
            spriteName = "ef" + pose;
        } else {
            spriteName = "pf" + pose;
        }
        // Idle frame set: unitType times 4, with 8 for unitType 6, while the listed pose ranges of
        // types 0, 1, 3 and 4 take the set just above. Example: unitType 3 in pose 15 uses f13, in
        // pose 12 it uses f12.
        int idleIndex = this.unitType << 2;
        if (this.unitType == 6) {
            idleIndex = 8;
        }
        if (this.unitType == 0 && this.unitData.pose >= 2) {
            idleIndex = 1;
        }
        if (this.unitType == 1 && this.unitData.pose >= 6) {
            idleIndex = 5;
        }
        if (this.unitType == 3 && this.unitData.pose >= 14) {
            idleIndex = 13;
        }
        if (this.unitType == 4 && this.unitData.pose >= 18) {
            idleIndex = 17;
        }
        this.mainSprite = new Sprite2(spriteName, "f" + idleIndex, side);
        // On the mirrored side each body frame is wrapped in a new Sprite and given transform 36
        // over the whole sprite size; later x offsets are mirrored by hand to match.
        if (this.mirrored == 1) {
            for (int i = 0; i < this.mainSprite.parts.length; i++) {
                this.mainSprite.parts[i] = new Sprite(this.mainSprite.parts[i], 1);
                this.mainSprite.parts[i].setTransform(36, this.mainSprite.width, this.mainSprite.height);
            }
        }
        this.anchorY = baseY + stripHeight - 6;
        // positionX is the inset of the body from the outer end of the strip: 12 px, or -10 for
        // unitType 4 in pose % 4 of 2 or 3. Example: anchorLeft 88 and totalWidth 88 put the
        // player's body at anchorX 12.
        int positionX = 12;
        if (this.unitType == 4 && this.unitData.pose % 4 >= 2) {
            positionX = -10;
        }
        this.anchorX = (battle.anchorLeft - (this.totalWidth - positionX));
        this.centerX = this.anchorX + (this.mainSprite.parts[0].width >> 1);
        // The mirrored side is placed symmetrically, its right edge positionX in from the strip's
        // far end at anchorLeft + totalWidth, except unitType 11, which is pinned to the right
        // edge of the view. centerX is then half of part 0 in from the right edge.
        if (this.mirrored == 1) {
            if (this.unitType == 11) {
                this.anchorX = (battle.viewWidth - this.mainSprite.width);
            } else {
                this.anchorX = (battle.anchorLeft + (this.totalWidth - positionX) - this.mainSprite.width);
            }
            this.centerX = this.anchorX + this.mainSprite.width - (this.mainSprite.parts[0].width >> 1);
        }
        this.labelY = this.anchorY - (this.mainSprite.parts[0].height >> 1);
        // The body joins the battle's sprite list here; placeSprite repeats this placement after
        // each attack.
        battle.addSprite(this.mainSprite);
        this.mainSprite.setPosition(this.anchorX, this.anchorY - this.mainSprite.height);
        // unitType 11 stands 6 px lower, on the bottom of the band.
        if (this.unitType == 11) {
            this.mainSprite.setPosition(this.anchorX, this.anchorY + 6 - this.mainSprite.height);
        }
        this.mainSprite.frozen = false;
        this.mainSprite.anim = 0;
        if (this.unitType == 5 || this.unitType == 0) {
            this.yOffset = 26;
        }
        // Each body frame gets its own copy of the head so each copy can sit at its own offset;
        // indexes below 10 get a leading zero, as in heads_04.
        if (this.headIndex != -1) {
            String prefix = this.headIndex >= 10 ? "heads_" : "heads_0";
            Sprite head = new Sprite(prefix + this.headIndex, this.headType);
            Sprite[] parts = new Sprite[this.mainSprite.parts.length];
            int i;
            for (i = 0; i < this.mainSprite.parts.length; i++) {
                parts[i] = new Sprite(head, 0);
            }
            this.headSprite = new Sprite2(parts);
            // Each head copy is placed from its frame's offset pair. Example: frame height 40,
            // head height 10 and y 31 give 40 - 10 - 31 = -1 plus the frame's offsetY; on the
            // mirrored side x becomes frame width minus x minus head width.
            for (i = 0; i < this.mainSprite.parts.length; i++) {
                int newX = attackOffsets[this.unitType][i << 1];
                byte offY = attackOffsets[this.unitType][(i << 1) + 1];
                if (unitData.category < 6 &&
                        (unitData.pose % 4) >= 2) {
                    newX = altAttackOffsets[unitType][i << 1];
                    offY = altAttackOffsets[unitType][(i << 1) + 1];
                }
                if (this.mirrored == 1) {
                    newX = this.mainSprite.parts[i].width - newX - this.headSprite.width;
                }
                this.headSprite.parts[i].setPosition(newX + this.mainSprite.parts[i].offsetX,
                        (this.mainSprite.parts[i].height - this.headSprite.height - offY) + this.mainSprite.parts[i].offsetY);
            }
            this.mainSprite.headChild = this.headSprite;
        }
        // Hit-mark template: w17 for the player side, w18 for the mirrored side.
        Sprite[] wp = new Sprite[1];
        int weaponFrame = 17;
        if (this.mirrored == 1) {
            weaponFrame = 18;
        }
        wp[0] = new Sprite("w" + weaponFrame, true);
        this.hitSprite = new Sprite2(wp);
        // Reads mainSprite and mirrored, so it has to run after both are set.
        this.buildPartSprites();
        // Bar tiles and backdrop come from the battle and are shared, not loaded per unit.
        this.tiles[0] = battle.hpTiles[0];
        this.tiles[1] = battle.hpTiles[1];
        this.backdrop = battle.backdrop;
        if (this.unitData.typeId == 35) {
            this.effectSprite = new Sprite2("bone");
        }
        // Projectile template by kind: 3 and 4 arrows, 5 and 6 magic, 7 and 8 bombs. The ranged
        // timelines for these kinds use weaponSprite directly, so it has to be built here.
        if (this.kind == 3 || this.kind == 4) {
            this.weaponSprite = new Sprite2(battle.arrowParts);
        } else if (this.kind == 5 || this.kind == 6) {
            this.weaponSprite = new Sprite2(battle.magicParts);
        } else if (this.kind == 7 || this.kind == 8) {
            this.weaponSprite = new Sprite2(battle.bombParts);
        }
    }

    /**
     * Sets gapX and gapY from both units' frame widths, so it must run once both sides exist and
     * opponent is linked. Without mirroring it measures from part 3's width right of anchorX to 5
     * px inside the far edge of the opponent's part 0. Example: anchorX 12, part 3 width 30,
     * opponent anchorX 120, width 40 and part 0 width 40 give srcX 42, dstX 125 and gapX 83. Needs
     * at least 4 body frames, and 9 for unitType 0.
     */
    public final void measureGap() {
        int srcX = this.anchorX + this.mainSprite.parts[3].width;
        int dstX = this.opponent.anchorX + this.opponent.mainSprite.width - this.opponent.mainSprite.parts[0].width + 5;
        if (this.mirrored == 1) {
            srcX = this.anchorX + this.mainSprite.width - this.mainSprite.parts[3].width;
            dstX = this.opponent.anchorX + this.opponent.mainSprite.parts[0].width - 5;
        }
        this.gapX = dstX - srcX;
        // gapY starts equal to gapX; only unitType 0 measures its own reach below.
        this.gapY = this.gapX;
        if (this.unitType == 0) {
            if (this.mirrored == 1) {
                srcX = this.anchorX + this.mainSprite.width - this.mainSprite.parts[8].width;
                dstX = this.opponent.anchorX + (this.opponent.mainSprite.parts[0].width >> 1);
            } else {
                srcX = this.anchorX + this.mainSprite.parts[8].width;
                dstX = this.opponent.anchorX + this.opponent.mainSprite.width - (this.opponent.mainSprite.parts[0].width >> 1);
            }
            this.gapY = dstX - srcX;
        }
    }

    /**
     * Starts a screen flash of the given colour lasting duration update calls; each update call on
     * either unit counts it down by one, and immediate is stored as flashActive.
     */
    private static void setFlash(int color, int duration, boolean immediate) {
        flashActive = immediate;
        flashTimer = duration;
        flashColor = color;
    }

    /**
     * Returns the body to its home spot with its bottom on anchorY, or 6 px lower for unitType 11,
     * as the constructor does.
     */
    private void placeSprite() {
        this.mainSprite.setPosition(this.anchorX, this.anchorY - this.mainSprite.height);
        if (this.unitType == 11) {
            this.mainSprite.setPosition(this.anchorX, this.anchorY + 6 - this.mainSprite.height);
        }
    }

    /**
     * Fills a 2 px bar across row `row` of a grid starting at baseY, on the row's top edge or
     * centred in it. Example: lineHeight 13, row 1, not top: y = baseY + 13 + 6 - 1 = baseY + 18.
     * The lineHeight parameter hides the static field of the same name.
     */
    public static void drawMarker(Graphics g, int x, int width, int row, int lineHeight, boolean top) {
        if (top) {
            g.fillRect(x, baseY + lineHeight * row, width, 2);
            return;
        }
        g.fillRect(x, baseY + lineHeight * row + (lineHeight >> 1) - 1, width, 2);
    }

    /**
     * Adds a dust cloud with its top-left at x,y; visible decides whether it shows from the start.
     */
    private void spawnHitEffect(int x, int y, boolean visible) {
        Sprite2 sprite = Sprite2.create(this.battle.dust, 0, 0, -1, 1, 200, (byte) 0);
        sprite.setPosition(x, y);
        sprite.visible = visible;
        this.battle.addSprite(sprite);
    }

    /**
     * Adds a burst centred on x with its bottom on y, always shown.
     */
    private void spawnBurst(int x, int y, boolean visible) {
        Sprite2 sprite = Sprite2.create(this.battle.burst, 0, 0, 0, 3, 100, (byte) 0);
        sprite.setPosition(x - (this.battle.burst.width >> 1), y - this.battle.burst.height);
        sprite.visible = true;
        this.battle.addSprite(sprite);
    }

    /**
     * Same placement as spawnBurst with the impact image, centred by the new sprite's own width.
     */
    private void spawnImpact(int x, int y, boolean visible) {
        Sprite2 sprite = Sprite2.create(this.battle.impact, 0, 0, 0, 3, 100, (byte) 0);
        sprite.setPosition(x - (sprite.width >> 1), y - sprite.height);
        sprite.visible = true;
        this.battle.addSprite(sprite);
    }

    /**
     * Shorthand for a 24 px procedural sprite of style 3.
     */
    private Sprite2 spawnSprite(int x, int y, int duration) {
        return this.spawnSpriteAt(x, y, duration, (byte) 3, 24);
    }

    /**
     * Adds an imageless Sprite2 of the given style, forced to size by size, with its left edge at
     * x and centred vertically on y. Example: y 100 and size 60 put its top at 70. It is returned
     * so a caller can keep moving it, as the kind 10 timeline does.
     */
    private Sprite2 spawnSpriteAt(int x, int y, int duration, byte style, int size) {
        Sprite2 sprite = Sprite2.create(null, 0, 1, 0, 1, duration, style);
        sprite.setPosition(x, y - size / 2);
        sprite.height = size;
        sprite.width = size;
        sprite.visible = true;
        this.battle.addSprite(sprite);
        return sprite;
    }

    /**
     * Adds an imageless style 6 sprite with its top-left at x,y that lasts duration; it is always
     * shown.
     */
    private void spawnMarker(int x, int y, int duration, boolean visible) {
        Sprite2 sprite = Sprite2.create(null, 3, 0, 0, 0, duration, (byte) 6);
        sprite.setPosition(x, y);
        sprite.visible = true;
        this.battle.addSprite(sprite);
    }

    /**
     * Adds an explosion centred on x and y; visible decides whether it shows from the start.
     */
    private void spawnStatus(int x, int y, boolean visible) {
        Sprite2 sprite = Sprite2.create(this.battle.explosion, 0, 0, 0, 1, 100, (byte) 0);
        int posY = (y) - (sprite.height >> 1);
        if (this.yOffset != 0 && this.opponent.unitData.category != 11) {
            posY = (y) - (sprite.height >> 1);
        }
        sprite.setPosition(x - (sprite.width >> 1), posY);
        sprite.visible = visible;
        this.battle.addSprite(sprite);
    }

    /**
     * Adds an imageless sprite of the given style at x,y with duration 400.
     */
    private void spawnTag(byte style, int x, int y) {
        Sprite2 sprite = Sprite2.create(null, 0, 0, 0, 1, 400, style);
        sprite.setPosition(x, y);
        sprite.visible = true;
        this.battle.addSprite(sprite);
    }

    /**
     * Adds count copies of hitSprite fanned out at startX and centred on centerY; subIndex and
     * duration pass through to Sprite2.create. Copy 0 sits at startX, with its right edge there on
     * the mirrored side; copies 1 and 2 sit 10 px back toward the attacker, half a sprite higher
     * and lower, with offsets 2 and -2. Copies past 2 sit 10 px back at copy 0's height.
     */
    private void spawnRow(int count, int startX, int centerY, int subIndex, int duration) {
        for (int i = 0; i < count; i++) {
            int posX = this.mirrored == 1 ? startX - this.hitSprite.width : startX;
            int offY = 0;
            int posY = centerY - (this.hitSprite.height >> 1);
            if (i != 0) {
                posX += this.mirrored == 1 ? 10 : -10;
            }
            if (i == 1) {
                offY = 2;
                posY -= this.hitSprite.height >> 1;
            }
            if (i == 2) {
                offY = -2;
                posY += this.hitSprite.height >> 1;
            }
            Sprite2 s = Sprite2.create(this.hitSprite, subIndex, offY, 0, 1, duration, (byte) 0);
            s.setPosition(posX, posY);
            s.visible = true;
            this.battle.addSprite(s);
        }
    }

    /**
     * Advances this unit one tick: counts down the shared flash, drains or raises HP toward
     * targetValue, then steps the attack state machine. Kinds 0 and 1 use the melee switch at the
     * end; other kinds use the ranged switch and return before reaching it.
     */
    public final void update() {
        // A timer already at 0 leaves the flash state alone.
        if (flashTimer > 0 && --flashTimer == 0) {
            flashActive = false;
            flashColor = 8968191;
        }
        // HP drain step: 99 per tick against an opponent of kind 11, 8 against category 11,
        // otherwise 4, clamped at targetValue. Example: 20 toward 7 at 4 per tick goes 20, 16, 12,
        // 8, then 7 and stops.
        if (this.hitPending && this.currentValue > this.targetValue) {
            if (this.opponent.kind == 11) {
                this.currentValue -= 99;
            } else if (this.opponent.unitData.category == 11) {
                this.currentValue -= 8;
            } else {
                this.currentValue -= 4;
            }
            if (this.currentValue <= this.targetValue) {
                this.currentValue = this.targetValue;
                this.hitPending = false;
                if (this.targetValue <= 0) {
                    // the unit is defeated
                    this.battle.removeSprite(this.mainSprite);
                    // The body is removed and an explosion and a dust cloud take its place,
                    // centred on centerX with their bottoms on anchorY.
                    Sprite2 sprite = Sprite2.create(this.battle.explosion, 0, 0, 0, 1, 100, (byte) 0);
                    sprite.setPosition(this.centerX - (sprite.width >> 1), this.anchorY - sprite.height);
                    this.battle.addSprite(sprite);
                    Sprite2 sprite2 = Sprite2.create(this.battle.dust, 0, 0, -1, 1, 200, (byte) 0);
                    sprite2.setPosition(this.centerX - (sprite2.width >> 1), this.anchorY - sprite2.height);
                    this.battle.addSprite(sprite2);
                }
            }
            // Each drain tick restamps the attacker's lastTime, so its COOLDOWN wait only starts
            // counting once the drain has finished.
            this.opponent.lastTime = this.battle.elapsedTime;
        }
        // Heal step: 4 per tick up to targetValue, also keeping this unit's own cooldown stamp
        // fresh.
        if (this.healPending) {
            this.currentValue += 4;
            if (this.currentValue >= this.targetValue) {
                this.currentValue = this.targetValue;
                this.healPending = false;
            }
            lastTime = this.battle.elapsedTime;
        }
        if (this.kind != 0 && this.kind != 1) {
            // ranged and magic attacks
            switch (this.state) {
                // Ranged setup: after 100 ms the charge animation starts on frame 1.
                case STATE_ATTACK_SETUP:
                    if (battle.elapsedTime - lastTime >= 100L) {
                        mainSprite.setAnim(1, false);
                        state = STATE_ATTACK_CHARGE;
                        mainSprite.animFrame = 1;
                        return;
                    }
                    break;
                case STATE_ATTACK_CHARGE: {
                    boolean delay = false;
                    // mainSprite.timer counts charge ticks. At 0 the one-off effects fire: a glow
                    // unless critical or unitType 11, an impact under the caster for kind 6 or
                    // under the opponent for kind 5, and the critical marker.
                    if (mainSprite.timer == 0) {
                        if (!this.critical && this.unitType != 11) {
                            this.spawnSprite(this.centerX, this.anchorY - this.mainSprite.parts[2].height, 100);
                        }
                        if (this.kind == 6) {
                            this.spawnImpact(this.centerX, this.anchorY, true);
                        }
                        if (this.kind == 5) {
                            this.spawnImpact(this.opponent.centerX, this.anchorY, true);
                        }
                        this.showTurnMarker();
                    }
                    // Ten charge ticks, then animation 2 and the release.
                    mainSprite.timer++;
                    if (mainSprite.timer >= 10) {
                        delay = true;
                    }
                    if (delay) {
                        mainSprite.timer = 0;
                        mainSprite.setAnim(2, false);
                        mainSprite.animFrame = 1;
                        state = STATE_ATTACK_RELEASE;
                        return;
                    }
                    break;
                }
                case STATE_ATTACK_RELEASE: {
                    // Shots are centred on the opponent. spread is half the opponent's part 0
                    // width less 5 and sets the side positions of multi-shot kinds.
                    int targetX = this.opponent.centerX;
                    if (this.weaponSprite != null) {
                        targetX = this.opponent.centerX - (this.weaponSprite.width >> 1);
                    }
                    int spread = (this.opponent.mainSprite.parts[0].width >> 1) - 5;
                    int count = 1;
                    // Kind 10 runs a fixed timeline over steps 0 to 36: flash and glow at 0, the
                    // hit at 6, a shake from 7 to 15, the effect pulled back toward the caster on
                    // 16 and 17, removed on 18, a tag on 19, and the exit to COOLDOWN on 36.
                    if (this.kind == 10) {
                        if (this.stepCounter == 0) {
                            setFlash(14417960, 2, false);
                            this.spawnSpriteAt(this.opponent.centerX, this.opponent.anchorY, 100, (byte) 7, 60);
                        }
                        if (this.stepCounter == 6) {
                            if (this.playerControlled) {
                                this.spawnBurst(this.opponent.centerX, this.anchorY, true);
                                this.spawnHitEffect(this.opponent.centerX, this.opponent.anchorY - this.battle.dust.height, true);
                                this.spawnStatus(this.opponent.centerX, this.opponent.labelY, true);
                                this.battle.shakeView(200, true);
                                this.opponent.setPriority(4);
                                this.opponent.finishAction();
                            } else {
                                this.opponent.playHurt();
                            }
                            this.effectSprite = this.spawnSpriteAt(this.opponent.centerX, this.opponent.anchorY, 100, (byte) 7, 60);
                            this.effectSprite.animFrame = 0;
                        }
                        if (this.stepCounter > 6 && stepCounter <= 15) {
                            // shake the effect from side to side
                            int sign = (this.stepCounter & 1) == 0 ? 1 : -1;
                            this.effectSprite.velocityX = sign * 2;
                        }
                        if (this.stepCounter == 16) {
                            // Moves the effect half of gapX back toward the caster; gapX is only
                            // valid once measureGap has run.
                            this.effectSprite.setPosition(this.effectSprite.posX - (this.gapX >> 1), this.effectSprite.posY);
                        }
                        if (this.stepCounter == 17) {
                            this.effectSprite.setPosition(this.anchorX + 17, this.labelY - 5);
                            this.mainSprite.setAnim(3, false);
                        }
                        if (this.stepCounter == 18) {
                            this.effectSprite.active = false;
                        }
                        if (this.stepCounter == 19) {
                            if (this.unitType == 11) {
                                this.mainSprite.setAnim(4, false);
                            }
                            this.spawnTag((byte) 4, this.anchorX + 23, this.labelY + 3);
                            if (this.playerControlled) {
                                this.battle.shakeView(200, false);
                            }
                        }
                        if (this.stepCounter == 36) {
                            this.stepCounter = 0;
                            this.mainSprite.setAnim(0, false);
                            this.state = STATE_COOLDOWN;
                            this.lastTime = this.battle.elapsedTime;
                            return;
                        }
                        ++this.stepCounter;
                        return;
                    }
                    // Kinds 11 and 12 share a timeline ending on step 20. Kind 12 bursts at the
                    // halfway, three-quarter and full distance between the two centres. Example:
                    // centres 40 and 120 give amount 80, n2 20, and bursts at 80 on step 5, 100 on
                    // step 7 and 120 on step 10.
                    if (this.kind == 11 || this.kind == 12) {
                        int amount = this.opponent.centerX - this.centerX;
                        int n2 = amount / 4;
                        int startX = this.centerX + amount / 2;
                        if (this.kind == 11) {
                            // Kind 11 scatters glows within 20 px horizontally and 15 px
                            // vertically of the opponent on steps 0 to 10, with its hit reaction
                            // on step 1.
                            if (this.stepCounter <= 10) {
                                this.spawnSprite(this.opponent.centerX + MainCanvas.randomRange(-20, 20),
                                        this.opponent.labelY + MainCanvas.randomRange(-15, 15), 50);
                                if (this.stepCounter == 1) {
                                    if (this.playerControlled) {
                                        if (this.critical) {
                                            setFlash(0, 18, true);
                                        }
                                        this.battle.shakeView(500, false);
                                        this.opponent.setPriority(8);
                                    } else {
                                        this.opponent.playHurt();
                                    }
                                }
                            }
                        } else if (this.kind == 12 && (this.stepCounter == 5 || this.stepCounter == 7 || this.stepCounter == 10)) {
                            if (this.stepCounter == 7) {
                                startX += n2;
                            }
                            if (this.stepCounter == 10) {
                                startX += n2 << 1;
                            }
                            this.spawnBurst(startX, this.anchorY, true);
                            this.spawnMarker(startX, this.anchorY, 200, false);
                            this.battle.shakeView(100, true);
                            if (this.critical && this.stepCounter == 5) {
                                setFlash(0, 18, true);
                            }
                        }
                        // Step 14 applies the hit for a player-controlled attacker; only kind 12
                        // adds the explosion and shake.
                        if (this.stepCounter == 14) {
                            if (this.playerControlled) {
                                if (this.kind == 12) {
                                    this.spawnStatus(this.opponent.centerX, this.opponent.labelY, true);
                                    this.battle.shakeView(200, false);
                                    this.opponent.setPriority(4);
                                }
                                this.opponent.finishAction();
                            } else if (this.kind == 12) {
                                this.opponent.playHurt();
                            }
                        }
                        if (this.stepCounter == 20) {
                            this.stepCounter = 0;
                            this.mainSprite.setAnim(0, false);
                            this.state = STATE_COOLDOWN;
                            this.lastTime = this.battle.elapsedTime;
                            return;
                        }
                        ++this.stepCounter;
                        return;
                    }
                    if (this.kind == 5 || this.kind == 6) {
                        // Kinds 5 and 6: shots travel for delay ticks, 1 for kind 5 and 2 for kind
                        // 6, and then hover on the target. Kind 6 starts at the caster and moves
                        // im = amount / delay per tick, so it covers the whole gap in two ticks;
                        // kind 5 appears on the target at once.
                        int increment = 2;
                        int amount = this.critical ? this.gapY : this.gapX;
                        int delay = 2;
                        if (this.kind == 5) {
                            delay = 1;
                        }
                        int im = 0;
                        if (delay != 0) {
                            im = amount / delay;
                        }
                        int startX = (this.mirrored == 1) ? (this.centerX - this.weaponSprite.width) : this.centerX;
                        if (this.kind == 5) {
                            startX = targetX;
                        }
                        // Step 1 builds the stack: kind 5 gets 2 shots, or 3 when critical; kind 6
                        // gets 3, or 6 when critical. Each sits height - 1 above the last, and
                        // after the third the column restarts at originY half a width back toward
                        // the caster.
                        if (this.stepCounter == 1) {
                            this.originX = targetX;
                            this.originY = this.opponent.anchorY - this.weaponSprite.height;
                            if (this.kind == 6) {
                                increment = 3;
                                if (this.critical) {
                                    increment = 6;
                                }
                            } else if (this.critical) {
                                increment = 3;
                            }
                            this.projectiles = new Sprite2[increment];
                            int startY = this.originY;
                            for (int i = 0; i < this.projectiles.length; ++i) {
                                this.projectiles[i] = Sprite2.create(this.weaponSprite, 0, 0, 0, -1, 100, (byte) 0);
                                this.projectiles[i].setPosition(startX, startY);
                                this.projectiles[i].frozen = false;
                                this.projectiles[i].visible = true;
                                this.battle.addSprite(this.projectiles[i]);
                                startY -= this.weaponSprite.height - 1;
                                if (i == 2) {
                                    // the second column starts at the bottom again
                                    startY = this.originY;
                                    startX += ((this.mirrored == 1) ? (this.weaponSprite.width >> 1) : (-(this.weaponSprite.width >> 1)));
                                }
                            }
                        }
                        // From step 2 each shot's timer counts ticks since it was made. Landed
                        // shots jitter around a random x within up to 15 px of the target; shots 0
                        // and 3 sit exactly on their column's base and the others up to 5 px off,
                        // and shot 3 draws a new random base.
                        if (this.stepCounter > 1 && this.projectiles != null) {
                            int range = this.opponent.mainSprite.parts[0].width >> 1;
                            if (range > 15) {
                                range = 15;
                            }
                            startX = targetX + MainCanvas.randomRange(-range, range);
                            for (int i = 0; i < this.projectiles.length; ++i) {
                                if (i == 3) {
                                    startX = targetX + MainCanvas.randomRange(-range, range);
                                }
                                ++this.projectiles[i].timer;
                                int n2 = 0;
                                if (i != 0 && i != 3) {
                                    n2 = MainCanvas.randomRange(-5, 5);
                                }
                                if (this.projectiles[i].timer > delay) {
                                    // Critical kind 6: 18 ticks after landing the first column
                                    // flies up and the second down at 8 px per tick, and shot 0
                                    // adds a flash and three hit marks on the opponent; after that
                                    // tick the shots are no longer moved here.
                                    if (this.critical && this.kind == 6) {
                                        if (this.projectiles[i].timer > delay + 18) {
                                            continue;
                                        }
                                        if (this.projectiles[i].timer == delay + 18) {
                                            if (i >= 3) {
                                                this.projectiles[i].velocityY = 8;
                                            } else {
                                                this.projectiles[i].velocityY = -8;
                                            }
                                            if (i == 0) {
                                                setFlash(16777215, 9, true);
                                                for (int j = 0; j < 3; ++j) {
                                                    int sx = this.opponent.centerX - (this.hitSprite.width >> 1);
                                                    int sy = this.opponent.anchorY - this.projectiles[0].height - (this.projectiles[0].height >> 1);
                                                    int offY = 0;
                                                    if (j == 1) {
                                                        offY = 6;
                                                    }
                                                    if (j == 2) {
                                                        offY = -6;
                                                    }
                                                    Sprite2 sprite3 = Sprite2.create(this.hitSprite, 0, offY, 0, 2, 100, (byte) 0);
                                                    sprite3.setPosition(sx, sy);
                                                    sprite3.visible = true;
                                                    this.battle.addSprite(sprite3);
                                                }
                                            }
                                        }
                                    }
                                    this.projectiles[i].setPosition(startX + n2, this.projectiles[i].posY);
                                    // Critical kind 5 knocks back an opponent not of category 11:
                                    // shot 0 subtracts its ticks since landing from the opponent's
                                    // velocityX while it is above -12. Example: -1, -3, -6, -10,
                                    // -15, then it stops.
                                    if (i == 0 && this.critical && this.kind == 5 && this.opponent.unitData.category != 11 && this.opponent.mainSprite.velocityX > -12) {
                                        this.opponent.mainSprite.velocityX -= this.projectiles[i].timer - delay;
                                    }
                                } else {
                                    if (this.kind == 6) {
                                        this.projectiles[i].setPosition(this.projectiles[i].posX + im, this.projectiles[i].posY);
                                        if (i == 0) {
                                            this.spawnHitEffect(this.projectiles[i].posX,
                                                    this.projectiles[i].posY + this.projectiles[i].height - this.battle.dust.height, false);
                                        }
                                    }
                                    // Landing tick: the shot freezes on frame 3, or 6 when
                                    // critical, and shot 0 drives the opponent's reaction.
                                    if (this.projectiles[i].timer == delay) {
                                        this.projectiles[i].frozen = true;
                                        this.projectiles[i].animFrame = 3;
                                        if (this.critical) {
                                            this.projectiles[i].animFrame += 3;
                                        }
                                        if (i == 0) {
                                            if (this.playerControlled) {
                                                this.opponent.setPriority(8);
                                            } else {
                                                this.opponent.playHurt();
                                            }
                                            if (this.critical) {
                                                this.opponent.setPriority(20);
                                                this.battle.shakeView(300, false);
                                            }
                                        }
                                    }
                                }
                            }
                            // The attack ends once projectiles[0] goes inactive; a
                            // player-controlled attacker stops any knockback, adds dust and an
                            // explosion and calls finishAction on the opponent.
                            if (!this.projectiles[0].active) {
                                if (this.playerControlled) {
                                    if (this.opponent.mainSprite.velocityX != 0) {
                                        this.opponent.mainSprite.velocityX = 0;
                                        this.battle.shakeView(200, false);
                                    }
                                    this.spawnHitEffect(this.opponent.centerX - (this.battle.dust.width >> 1),
                                            this.opponent.anchorY - this.battle.dust.height, false);
                                    this.spawnStatus(this.opponent.centerX, this.opponent.labelY, false);
                                    this.opponent.finishAction();
                                }
                                this.stepCounter = 0;
                                this.mainSprite.setAnim(0, false);
                                this.state = STATE_COOLDOWN;
                                this.lastTime = this.battle.elapsedTime;
                                return;
                            }
                        }
                        ++this.stepCounter;
                        return;
                    }
                    if (this.kind != 3 && this.kind != 4 && this.kind != 7 && this.kind != 8) {
                        break;
                    }
                    // Orbit radius: spread, but at least 20.
                    int amount = spread < 20 ? 20 : spread;
                    // Step 1 builds the shots: one, or three for kinds 4 and 8 and for critical
                    // kind 3, which also gets radius 0. Angles start at 0, 120 and 240;
                    // non-critical kind 4 turns them by 210 to 210, 330 and 90.
                    if (this.stepCounter == 1) {
                        int startX = targetX;
                        this.originX = targetX;
                        this.originY = this.opponent.anchorY - this.weaponSprite.height;
                        if (this.kind == 4 || this.kind == 8) {
                            count = 3;
                            this.originY -= 5;
                        }
                        if (this.critical && this.kind == 3) {
                            count = 3;
                            amount = 0;
                        }
                        this.projectiles = new Sprite2[count];
                        this.angles = new int[count];
                        for (int i = 0; i < this.projectiles.length; ++i) {
                            if (amount != 0) {
                                this.angles[i] = i * 120;
                            }
                            if (!this.critical && this.kind == 4) {
                                this.angles[i] = (this.angles[i] + 210) % 360;
                            }
                            this.projectiles[i] = Sprite2.create(this.weaponSprite, 0, 0, 0, 3, 100, (byte) 0);
                            // Kinds 3 and 7 line up on targetX, targetX + spread and targetX -
                            // spread. When critical they start one gapX back toward the caster
                            // with velocityY gapX / 4 and frame -1 until step 5 puts them in
                            // place.
                            if (this.kind != 8 && this.kind != 4) {
                                if (this.critical) {
                                    this.projectiles[i].setPosition(startX - this.gapX, this.opponent.anchorY - this.projectiles[i].height);
                                    this.projectiles[i].velocityY = this.gapX / 4;
                                    this.projectiles[i].animFrame = -1;
                                } else {
                                    this.projectiles[i].setPosition(startX, this.opponent.anchorY - this.projectiles[i].height);
                                }
                                startX = i == 0 ? targetX + spread : targetX - spread;
                            } else {
                                // orbit around the target
                                this.projectiles[i].setPosition(this.originX + (amount * TextResources.cos(this.angles[i]) >> 10),
                                        this.originY + (amount * TextResources.sin(this.angles[i]) / 3 >> 10));
                            }
                            this.projectiles[i].visible = true;
                            this.battle.addSprite(this.projectiles[i]);
                        }
                        // On step 1 a computer-controlled attacker only plays the opponent's hurt
                        // pose; a player-controlled, non-critical kind 7 flashes instead.
                        if (!this.playerControlled) {
                            this.opponent.playHurt();
                        } else if (!this.critical && this.kind == 7) {
                            setFlash(0, 18, true);
                        }
                    }
                    // Critical kinds 3 and 7 land on step 5: the same three x positions, on the
                    // ground, stopped, on frame 2.
                    if (this.critical && (this.kind == 7 || this.kind == 3) && this.stepCounter == 5) {
                        int startX = targetX;
                        for (int i = 0; i < this.projectiles.length; ++i) {
                            this.projectiles[i].setPosition(startX, this.opponent.anchorY - this.projectiles[i].height);
                            startX = i == 0 ? targetX + spread : targetX - spread;
                            this.projectiles[i].velocityY = 0;
                            this.projectiles[i].animFrame = 2;
                        }
                    }
                    if (this.stepCounter > 1 && this.projectiles != null) {
                        // Critical kind 7 opens with shake, flash and priority 10 on step 2, then
                        // jumps shot 0 to a random x within half the opponent's part 0 width every
                        // tick, with dust on even steps.
                        if (this.critical && this.kind == 7) {
                            if (this.stepCounter == 2) {
                                this.projectiles[0].animFrame = 4;
                                this.battle.shakeView(600, false);
                                setFlash(0, 22, true);
                                this.opponent.setPriority(10);
                            }
                            int range = this.opponent.mainSprite.parts[0].width >> 1;
                            int startX = targetX + MainCanvas.randomRange(-range, range);
                            this.projectiles[0].setPosition(startX, this.projectiles[0].posY);
                            if ((this.stepCounter & 1) == 0) {
                                Sprite2 sprite = Sprite2.create(this.battle.dust, 0, 0, -1, 1, 200, (byte) 0);
                                sprite.setPosition(startX, this.opponent.anchorY - sprite.height);
                                sprite.visible = true;
                                this.battle.addSprite(sprite);
                            }
                        }
                        // Kinds 4 and 8 switch to frame 3, or 6 when critical, on step 2. Every
                        // tick places each shot on the ellipse; kind 8 and critical kind 4 advance
                        // 30 degrees, a full circle every 12 ticks, and kind 8 drops dust under
                        // each shot every 6 steps.
                        if (this.kind == 4 || this.kind == 8) {
                            if (this.stepCounter == 2) {
                                for (int i = 0; i < this.projectiles.length; ++i) {
                                    if (this.critical) {
                                        this.projectiles[i].animFrame = 6;
                                    } else {
                                        this.projectiles[i].animFrame = 3;
                                    }
                                }
                                if (this.critical && this.kind == 8) {
                                    this.battle.shakeView(900, false);
                                    this.opponent.setPriority(16);
                                    setFlash(0, 34, true);
                                }
                            }
                            if (this.critical && this.kind == 4) {
                                if (this.stepCounter == 2) {
                                    setFlash(0, 34, true);
                                }
                                if (this.stepCounter == 22) {
                                    this.battle.shakeView(500, false);
                                    this.opponent.setPriority(8);
                                    this.spawnMarker(this.opponent.centerX, this.opponent.anchorY, 500, false);
                                }
                            }
                            for (int i = 0; i < this.projectiles.length; ++i) {
                                this.projectiles[i].setPosition(this.originX + (amount * TextResources.cos(this.angles[i]) >> 10),
                                        this.originY + (amount * TextResources.sin(this.angles[i]) / 3 >> 10));
                                if (this.kind == 8 || this.critical && this.kind == 4) {
                                    this.angles[i] = (this.angles[i] + 30) % 360;
                                }
                                if (this.kind == 8 && this.stepCounter % 6 == 0) {
                                    Sprite2 sprite2 = Sprite2.create(this.battle.dust, 0, 0, -1, 1, 200, (byte) 0);
                                    sprite2.setPosition(this.projectiles[i].posX, this.projectiles[i].posY + this.projectiles[i].height - sprite2.height);
                                    this.battle.addSprite(sprite2);
                                }
                            }
                        }
                        // The end comes when projectiles[0] goes inactive: a player-controlled
                        // attacker shows the hit and calls finishAction on the opponent, and
                        // critical kind 3 adds a bigger shake and overlay 3.
                        if (!this.projectiles[0].active) {
                            if (this.playerControlled) {
                                if (this.kind == 3 || this.kind == 4) {
                                    this.spawnStatus(this.opponent.centerX, this.opponent.labelY, true);
                                }
                                this.battle.shakeView(100, false);
                                this.opponent.setPriority(2);
                                if (this.critical && this.kind == 3) {
                                    this.battle.shakeView(200, false);
                                    this.opponent.setPriority(4);
                                    this.battle.showOverlay(3, 0);
                                }
                                this.spawnHitEffect(this.opponent.centerX, this.opponent.anchorY - this.battle.dust.height, true);
                                this.opponent.finishAction();
                            }
                            this.stepCounter = 0;
                            this.mainSprite.setAnim(0, false);
                            this.state = STATE_COOLDOWN;
                            this.lastTime = this.battle.elapsedTime;
                            return;
                        }
                    }
                    ++this.stepCounter;
                    return;
                }
                case STATE_COOLDOWN:
                    // Once the wait is over the action counts as done; a computer-controlled
                    // attacker also takes the opponent out of its hurt pose.
                    if (this.battle.elapsedTime - lastTime >= 500L) {
                        actionDone = true;
                        state = STATE_IDLE;
                        if (!playerControlled) {
                            this.opponent.playIdle();
                        }
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // melee attacks
        switch (this.state) {
            // Melee setup: after 200 ms a unit with pieces plays animation 4, unitTypes 2, 6 and 7
            // go to the special approach, and the rest play animation 1; all but the special path
            // move to CHARGE.
            case STATE_ATTACK_SETUP:
                if (battle.elapsedTime - lastTime >= 200L) {
                    if (hasPieces()) {
                        mainSprite.setAnim(4, false);
                        state = STATE_ATTACK_CHARGE;
                        return;
                    }
                    if (this.unitType != 2 && this.unitType != 6 && this.unitType != 7) {
                        mainSprite.setAnim(1, false);
                        state = STATE_ATTACK_CHARGE;
                        return;
                    }
                    state = STATE_SPECIAL_SETUP;
                    return;
                }
                break;
            case STATE_ATTACK_CHARGE: {
                boolean delay = false;
                // First charge tick: unitType 8 starts on frame 3 and drifts 1 px per tick, up on
                // the player side and down on the mirrored side; other types start on frame 1.
                if (mainSprite.timer == 0) {
                    if (this.unitType == 8) {
                        this.spawnImpact(this.centerX, this.anchorY, true);
                        this.mainSprite.animFrame = 3;
                        this.mainSprite.velocityY = (this.mirrored == 1) ? 1 : (-1);
                    } else {
                        this.mainSprite.animFrame = 1;
                    }
                    this.showTurnMarker();
                }
                if (!this.critical && this.unitType == 0 && this.unitData.pose >= 2 && this.mainSprite.variant == 2) {
                    this.battle.shakeView(600, true);
                }
                // The charge lasts until Sprite2 brings animFrame to 0 or below; unitType 0 shakes
                // the view as it ends and unitType 8 stops drifting.
                if (this.mainSprite.animFrame <= 0) {
                    delay = true;
                }
                mainSprite.timer++;
                if (delay) {
                    if (this.unitType == 0) {
                        this.battle.shakeView(200, false);
                    }
                    if (this.unitType == 8) {
                        mainSprite.velocityY = 0;
                    }
                    mainSprite.timer = 0;
                    state = STATE_ATTACK_RELEASE;
                    return;
                }
                break;
            }
            case STATE_ATTACK_RELEASE: {
                boolean abort = false;
                boolean flag = false;
                // Critical steps use gapY, which differs from gapX only for unitType 0. end is the
                // step on which the normal exit fires, 10 unless a branch below changes it.
                int segment = critical ? gapY : gapX;
                int end = 10;
                // Pieces timeline for typeId 21 or 27: bubble on step 0, hit on step 1, a second
                // bubble on step 5 except for typeId 21, animation 5 or 6 on step 7, then straight
                // to RECOVER on step 16. The exit further down skips units with pieces, so end
                // does not apply here.
                if (hasPieces()) {
                    if (stepCounter == 0) {
                        Sprite[] bubbleParts = new Sprite[1];
                        bubbleParts[0] = new Sprite(this.pieceSprite.parts[5], 0);
                        bubbleParts[0].offsetX = 0;
                        bubbleParts[0].offsetY = 0;
                        bubbleSprite = new Sprite2(bubbleParts);
                    }
                    if (this.stepCounter == 0) {
                        Sprite2 bubble = Sprite2.create(this.bubbleSprite, 0, 0, 0, 1, 50, (byte) 0);
                        // The bubble sits 38 px to the attacker's side of the opponent's centre
                        // and 35 px above its labelY; typeId 21 uses 30 px, centres it on labelY
                        // and shows frame 6.
                        int bubbleX = (this.mirrored == 1) ? 38 - this.bubbleSprite.width : -38;
                        bubble.setPosition(this.opponent.centerX + bubbleX, this.opponent.labelY - 35);
                        if (this.isSpecialType()) {
                            int specialX = (this.mirrored == 1) ? 30 - this.bubbleSprite.width : -30;
                            bubble.setPosition(this.opponent.centerX + specialX, this.opponent.labelY - (this.bubbleSprite.height >> 1));
                            bubble.animFrame = 6;
                        }
                        this.battle.addSprite(bubble);
                    }
                    if (this.stepCounter == 1) {
                        flag = true;
                        if (playerControlled && !this.isSpecialType()) {
                            int offsetY = this.yOffset != 0 ? this.opponent.anchorY - this.yOffset : this.opponent.labelY;
                            this.spawnRow(1, this.centerX + this.gapX, offsetY, 0, 100);
                        }
                    }
                    if (this.stepCounter == 5 && !isSpecialType()) {
                        Sprite2 bubble = Sprite2.create(this.bubbleSprite, 0, 0, 0, 1, 50, (byte) 0);
                        bubble.setPosition(this.opponent.centerX - (this.bubbleSprite.width >> 1), this.opponent.labelY - 12);
                        this.battle.addSprite(bubble);
                    }
                    if (this.stepCounter == 7) {
                        if (isSpecialType()) {
                            mainSprite.setAnim(6, false);
                        } else {
                            mainSprite.setAnim(5, false);
                        }
                        mainSprite.animFrame = 1;
                    }
                    if (this.stepCounter == 16) {
                        this.stepCounter = 0;
                        this.state = STATE_RECOVER;
                        return;
                    }
                } else if (this.critical && this.unitType == 0) {
                    end = 22;
                    boolean dashAttack = this.unitData.pose >= 2;
                    int x = (dashAttack ? 3 : 0);
                    int y = dashAttack ? 10 : 20;
                    if (this.stepCounter == 0) {
                        mainSprite.setAnim(7, false);
                        if (dashAttack) {
                            mainSprite.animFrame = 1;
                        }
                        mainSprite.setPosition(this.anchorX + (segment >> 1), mainSprite.posY - y);
                    }
                    if (this.stepCounter == x + 2) {
                        mainSprite.setAnim(8, false);
                        mainSprite.setPosition(this.anchorX + segment, mainSprite.posY + y);
                        this.spawnStatus(this.opponent.centerX, this.opponent.labelY, false);
                        this.spawnBurst(this.opponent.centerX, this.anchorY, true);
                        this.battle.shakeView(200, false);
                        this.opponent.setPriority(4);
                    }
                    if (this.stepCounter == x + 10) {
                        mainSprite.setAnim(6, false);
                    }
                    if (this.stepCounter == x + 14) {
                        int autoX = mainSprite.posX +
                                (this.mirrored == 1 ? 10 : mainSprite.parts[3].width - 10);
                        mainSprite.setAnim(2, false);
                        this.spawnRow(3, autoX, this.anchorY - this.yOffset, 0, 150);
                        flag = true;
                    }
                } else if (this.critical && this.unitType == 4 && unitData.pose < 18) {
                    end = 20;
                    if (this.stepCounter == 1) {
                        this.spawnHitEffect(this.centerX - (this.battle.dust.width >> 1), this.anchorY - this.battle.dust.height, false);
                        this.spawnStatus(this.opponent.centerX, this.opponent.labelY, false);
                        mainSprite.setAnim(2, false);
                        mainSprite.setPosition(this.anchorX + segment, mainSprite.posY);
                        this.battle.shakeView(200, false);
                        this.opponent.setPriority(4);
                    }
                    if (this.stepCounter == 9) {
                        mainSprite.setAnim(3, false);
                    }
                    if (this.stepCounter == 11) {
                        mainSprite.setAnim(7, false);
                        this.spawnBurst(this.opponent.centerX, this.anchorY, true);
                        flag = true;
                    }
                } else if (this.stepCounter == 0) {
                    mainSprite.setAnim(2, false);
                    if (this.unitType == 5) {
                        if (this.critical) {
                            this.spawnBurst(this.centerX, this.anchorY, true);
                        }
                        this.spawnRow(this.critical ? 3 : 1, this.centerX, this.anchorY - this.yOffset, this.gapX, 300);
                    }
                    if (this.critical && (this.unitType == 8 || this.unitType == 4)) {
                        if (this.unitData.pose != 18 && this.unitData.pose != 19) {
                            this.spawnBurst(this.centerX, this.anchorY, true);
                            this.spawnRow(3, this.centerX, this.opponent.labelY, this.gapX, 300);
                        } else {
                            this.spawnBurst(this.opponent.centerX, this.anchorY, true);
                        }
                    }
                    if (this.unitType == 0) {
                        this.spawnHitEffect(this.centerX - (this.battle.dust.width >> 1), this.anchorY - this.battle.dust.height, false);
                        mainSprite.setPosition(this.anchorX + segment / 2, mainSprite.posY);
                    } else if (this.unitType != 2 && this.unitType != 6) {
                        if (this.unitType == 7) {
                            mainSprite.setPosition(this.anchorX + segment, this.anchorY - this.mainSprite.height);
                            if (playerControlled) {
                                this.spawnBurst(this.opponent.centerX, this.anchorY, true);
                            }
                        } else if (this.unitType != 5 && this.unitType != 10 && this.unitType != 11) {
                            mainSprite.setPosition(this.anchorX + segment, mainSprite.posY);
                        }
                    } else {
                        mainSprite.setPosition(this.anchorX + (this.gapX << 1) / 3, mainSprite.posY);
                    }
                    if (this.unitData.typeId != 35) {
                        flag = true;
                    }
                }
                // typeId 35 throws copies of the bone drawn with layers 1 to 3 of five: one on
                // step 0, and for unitType 11 a second half a width further on step 1. Its hit
                // lands on step 2.
                if (this.unitData.typeId == 35) {
                    if ((this.stepCounter == 0 || (this.stepCounter == 1 && this.unitType == 11))
                            && this.effectSprite != null) {
                        byte[] layers = new byte[5];
                        layers[1] = 1;
                        layers[2] = 1;
                        layers[3] = 1;
                        this.effectSprite.setLayers(layers);
                        Sprite2 bubble = Sprite2.create(this.effectSprite, 0, 0, 0, 1, 100, (byte) 0);
                        bubble.setPosition(
                                this.opponent.centerX + (this.stepCounter * (this.effectSprite.width >> 1)) - (this.effectSprite.width >> 1), this.anchorY - this.effectSprite.height);
                        bubble.visible = true;
                        this.battle.addSprite(bubble);
                    }
                    if (this.stepCounter == 2) {
                        flag = true;
                    }
                }
                // With end 10 the check trips when stepCounter is 10, so steps 0 to 10 play and
                // the exit happens on the 11th tick.
                if (this.stepCounter >= end) {
                    abort = true;
                }
                // Impact: a player-controlled attacker shows the hit and calls
                // opponent.finishAction, which starts the HP drain; otherwise only the hurt pose
                // plays.
                if (flag) {
                    if (this.playerControlled) {
                        this.battle.shakeView(100, false);
                        int labelY = (this.yOffset != 0) ? (this.opponent.anchorY - this.yOffset) : (this.opponent.labelY);
                        this.spawnStatus(this.opponent.centerX, labelY, false);
                        if ((this.unitType == 2 || this.unitType == 6) && !this.hasPieces()) {
                            this.spawnBurst(this.opponent.centerX, this.anchorY, true);
                        }
                        if (this.critical) {
                            this.battle.shakeView(200, false);
                            this.battle.showOverlay(3, 0);
                            this.spawnTag((byte) 2, this.opponent.centerX, this.opponent.labelY);
                        }
                        this.opponent.finishAction();
                        this.opponent.setPriority(2);
                    } else {
                        this.opponent.playHurt();
                    }
                }
                ++this.stepCounter;
                // unitType 4 in pose % 4 of 2 or 3 keeps its current animation. unitTypes 2, 6 and
                // 7 go on to SPECIAL_IDLE to walk back; the others go to RECOVER.
                if (abort && !this.hasPieces()) {
                    this.stepCounter = 0;
                    if (this.unitType != 4 || this.unitData.pose % 4 < 2) {
                        this.mainSprite.setAnim(3, false);
                    }
                    this.state = STATE_RECOVER;
                    if (this.unitType != 2 && this.unitType != 6 && this.unitType != 7) {
                        break;
                    }
                    this.state = STATE_SPECIAL_IDLE;
                    return;
                }
                break;
            }
            // Snaps the body home, switches to the idle animation and stamps lastTime for the 150
            // ms cooldown.
            case STATE_RECOVER:
                this.placeSprite();
                this.state = STATE_COOLDOWN;
                this.mainSprite.setAnim(0, false);
                this.lastTime = this.battle.elapsedTime;
                if (!this.playerControlled) {
                    this.opponent.playIdle();
                    return;
                }
                break;
            case STATE_COOLDOWN:
                // Melee cooldown is 150 ms and ranged cooldown is 500 ms. actionDone is set when
                // the action has fully played out, and startNextAction clears it.
                if (this.battle.elapsedTime - lastTime >= 150L) {
                    actionDone = true;
                    state = STATE_IDLE;
                }
                break;
            // Special path for unitTypes 2, 6 and 7 runs SPECIAL_SETUP, SPECIAL_CAST,
            // ATTACK_RELEASE, SPECIAL_IDLE, SPECIAL_POST, RECOVER. This case is the first approach
            // step and the last step back; strong holds only in a critical SETUP, which lasts 10
            // ticks instead of 4, while unitType 7 always uses 4.
            case STATE_SPECIAL_SETUP:
            case STATE_SPECIAL_POST: {
                boolean strong = this.critical && this.state == STATE_SPECIAL_SETUP;
                int end = strong ? 10 : 4;
                if (this.unitType == 7) {
                    end = 4;
                }
                if (this.stepCounter == 0) {
                    if (this.state == STATE_SPECIAL_SETUP) {
                        this.showTurnMarker();
                    }
                    // On the first tick unitType 7 starts from home, a strong setup bursts in
                    // place, and otherwise the body moves a third of gapX out, which in POST is a
                    // step back from the two-thirds position.
                    if (this.unitType == 7) {
                        mainSprite.setAnim(1, false);
                        this.placeSprite();
                    } else if (strong) {
                        mainSprite.setAnim(7, false);
                        this.spawnBurst(this.centerX, this.anchorY, true);
                    } else {
                        mainSprite.setAnim(1, false);
                        this.battle.shakeView(100, true);
                        mainSprite.setPosition(this.anchorX + this.gapX / 3, mainSprite.posY);
                    }
                }
                ++this.stepCounter;
                if (this.stepCounter == end) {
                    this.stepCounter = 0;
                    if (this.state == STATE_SPECIAL_SETUP) {
                        this.state = STATE_SPECIAL_CAST;
                        return;
                    }
                    this.state = STATE_RECOVER;
                    return;
                }
                break;
            }
            case STATE_SPECIAL_CAST:
            case STATE_SPECIAL_IDLE: {
                // Second approach step and first step back: 4 ticks, or 2 for unitType 7. unitType
                // 7 hops half of gapX out and 16 px up, a critical cast stays put with dust, and
                // otherwise the body moves to two thirds of gapX.
                int end = this.unitType == 7 ? 2 : 4;
                if (this.stepCounter == 0) {
                    // On the way back a computer-controlled attacker returns the opponent to idle.
                    if (!playerControlled && this.state == STATE_SPECIAL_IDLE) {
                        this.opponent.playIdle();
                    }
                    mainSprite.setAnim(3, false);
                    if (this.unitType == 7) {
                        mainSprite.setPosition(this.anchorX + (this.gapX >> 1), mainSprite.posY - 16);
                    } else if (this.critical && this.state == STATE_SPECIAL_CAST) {
                        this.spawnHitEffect(this.centerX - (this.battle.dust.width >> 1), this.anchorY - this.battle.dust.height, false);
                    } else {
                        this.battle.shakeView(100, true);
                        mainSprite.setPosition(this.anchorX + (this.gapX << 1) / 3, mainSprite.posY);
                    }
                }
                ++this.stepCounter;
                if (this.stepCounter == end) {
                    this.stepCounter = 0;
                    if (this.state == STATE_SPECIAL_CAST) {
                        this.state = STATE_ATTACK_RELEASE;
                        return;
                    }
                    this.state = STATE_SPECIAL_POST;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Starts the queued action at actionIndex and returns false once the queue is used up; actionIndex
     * is not advanced here. The record is read as: [0] 0 picks leftSide, anything else
     * rightSide; [1] 0 means playerControlled; [2] 0 means critical. [5] is taken off the
     * opponent and [6] added to the attacker.
     */
    public static boolean startNextAction() {
        if (BattleScreen.actionIndex >= BattleScreen.actionQueue.size()) {
            return false;
        }
        byte[] action = (byte[]) BattleScreen.actionQueue.elementAt(BattleScreen.actionIndex);
        BattleUnit attacker = action[0] == 0 ? BattleScreen.leftSide : BattleScreen.rightSide;
        attacker.playerControlled = action[1] == 0;
        attacker.critical = action[2] == 0;
        // Example: a defender at 30 with action[5] of 12 gets targetValue 18; the byte cast wraps
        // any result outside -128 to 127.
        attacker.opponent.damage = action[5];
        attacker.opponent.startValue = attacker.opponent.currentValue;
        attacker.opponent.targetValue = (byte) (attacker.opponent.currentValue - attacker.opponent.damage);
        // The attacker's target is raised by action[6]; finishAction starts a heal only when that
        // leaves it above currentValue.
        attacker.startValue = attacker.currentValue;
        attacker.targetValue = (byte) (attacker.currentValue + action[6]);
        // Stays false until this attacker's COOLDOWN ends.
        actionDone = false;
        attacker.state = STATE_ATTACK_SETUP;
        attacker.lastTime = attacker.battle.elapsedTime;
        // The attacker's body is shown and the opponent's hidden as the action starts.
        attacker.mainSprite.visible = true;
        if (attacker.opponent != null) {
            attacker.opponent.mainSprite.visible = false;
        }
        return true;
    }

    /**
     * Empties the shared queue and rewinds actionIndex, so startNextAction returns false until new
     * records are added.
     */
    public static void resetQueue() {
        BattleUnit.actionDone = false;
        BattleScreen.actionQueue.removeAllElements();
        BattleScreen.actionIndex = 0;
    }

    /**
     * Sets the body's drawing priority; the attack timelines use values from 2 to 20.
     */
    private void setPriority(int priority) {
        this.mainSprite.priority = priority;
    }

    /**
     * Called on the defender by the attacker at impact: starts this unit's HP drain and, if the
     * attacker's own target is above its current value, the attacker's heal.
     */
    private void finishAction() {
        hitPending = true;
        if (this.opponent.currentValue < this.opponent.targetValue) {
            this.opponent.healPending = true;
        }
    }

    /**
     * Critical only: puts an explosion above the body, measured from part 1's height, and flashes
     * colour -1 for 12 ticks with flashActive left false.
     */
    private void showTurnMarker() {
        if (!critical) {
            return;
        }
        Sprite2 icon = Sprite2.create(battle.explosion, 0, 0, 0, 1, 100, (byte) 0);
        icon.setPosition(
                centerX - (icon.width >> 1),
                anchorY - mainSprite.parts[1].height - icon.height);
        icon.visible = true;
        battle.addSprite(icon);
        setFlash(-1, 12, false);
    }

    /**
     * Hurt pose: animation 3, or 1 for unitType 7, on frame 1, pushed 4 px from home away from the
     * attacker and 6 px above its current height; playIdle puts it back.
     */
    private void playHurt() {
        mainSprite.setAnim(3, false);
        if (unitType == 7) {
            mainSprite.setAnim(1, false);
        }
        mainSprite.animFrame = 1;
        int offset = (mirrored == 1) ? 4 : -4;
        mainSprite.setPosition(anchorX + offset, mainSprite.posY - 6);
    }

    /**
     * Idle animation at the home spot; attackers call it on the opponent to end a hurt pose.
     */
    private void playIdle() {
        mainSprite.setAnim(0, false);
        placeSprite();
    }

    /**
     * Draws labels in this side's panel text row: the player's starts at marginY, the enemy's
     * below its header at baseY + stripHeight + headerHeight. Rows are centred in any height
     * lineHeight gained beyond 13; example: lineHeight 17 moves them down 2 px.
     */
    public final void drawName(Graphics g, int x, int y) {
        int lineY = marginY + y;
        int pos = lineHeight - 13;
        int yOffset = pos >> 1;
        if (this.mirrored == 1) {
            lineY = baseY + stripHeight + headerHeight + y;
        }
        g.setClip(0, 0, battle.viewWidth, battle.viewHeight);
        battle.drawTextRows(g, labels, x, lineY + yOffset);
    }

    /**
     * Draws this side's panel, the current value in glyph text, and a tiled bar in which each
     * pixel of tile width stands for half a point.
     */
    public final void drawHpBar(Graphics g, int x, int y) {
        int lineY = baseY - headerHeight;
        if (this.mirrored == 1) {
            lineY = baseY + stripHeight;
        }
        // The player's panel sits above the strip, from marginY down to baseY. The enemy's panel
        // sits below it, starting at baseY + stripHeight. The enemy side also uses different panel
        // colours and corner piece 14.
        int rectY = baseY - (headerHeight + lineHeight);
        int t0 = 3890583;
        int t1 = 6061751;
        int cornerPos = 13;
        if (this.mirrored == 1) {
            rectY = baseY + stripHeight;
            t0 = 4195840;
            t1 = 11157567;
            cornerPos = 14;
        }
        Dialog.drawPanel(g, 0, rectY, battle.viewWidth, headerHeight + lineHeight, cornerPos, t1, t0, 0, 5, 1, 12, 15);
        g.setClip(0, 0, battle.viewWidth, battle.viewHeight);
        int i0 = x;
        int j0 = y + lineY;
        if (this.mirrored == 1) {
            j0 += 5;
        }
        MainCanvas.drawGlyphText(g, String.valueOf(this.currentValue), i0, j0 + 6, 0, Graphics.LEFT | Graphics.VCENTER);
        // The bar starts two glyph widths plus spacing to the right of the text, leaving room for
        // two digits.
        int i1 = i0 + (((MainCanvas.glyphSets[0].width + 1) << 1) + 2);
        int j1 = j0 + (headerHeight - 5 >> 2) - (tiles[0].height >> 1);
        int x0 = i1;
        int y0 = j1;
        int x1 = x0;
        int y1 = y0;
        int bw = tiles[0].width;
        int bh = tiles[0].height;
        // Example: tile width 10, current 23 and maximum 30 give nhp 4 with rhp 6 and nmax 6 with
        // rmax 0. Two tiles go on the top row and the rest on the second, and the current value
        // adds a 6 px sliver after its fourth tile.
        byte nhp = (byte) ((currentValue << 1) / bw);
        byte rhp = (byte) ((currentValue << 1) % bw);
        byte nmax = (byte) ((maxValue << 1) / bw);
        byte rmax = (byte) ((maxValue << 1) % bw);
        // the bar wraps to a second row after two tiles
        for (int i = 0; i <= nmax; i++) {
            if (i == 2) {
                // The current-value row wraps only if it has reached the third tile; otherwise its
                // remainder stays on the first row.
                if (i <= nhp) {
                    x0 = i1;
                    y0 += bh + 2;
                }
                x1 = i1;
                y1 += bh + 2;
            }
            if (i < nmax) {
                // The first tile of each row is drawn with its leftmost pixel clipped off.
                if (x1 == i1) {
                    g.setClip(x1 + 1, y1, bw - 1, bh);
                }
                tiles[1].draw(g, x1, y1);
                if (x1 == i1) {
                    g.setClip(0, 0, battle.viewWidth, battle.viewHeight);
                }
                x1 += bw;
            }
            if (i < nhp) {
                if (x0 == i1) {
                    g.setClip(x0 + 1, y0, bw - 1, bh);
                }
                tiles[0].draw(g, x0, y0);
                if (x0 == i1) {
                    g.setClip(0, 0, battle.viewWidth, battle.viewHeight);
                }
                x0 += bw;
            }
        }
        // Remainders are drawn by clipping a full tile to rmax or rhp pixels, again losing one
        // pixel at a row start.
        if (rmax != 0) {
            if (x1 == i1) {
                g.setClip(x1 + 1, y1, rmax - 1, bh);
            } else {
                g.setClip(x1, y1, rmax, bh);
            }
            tiles[1].draw(g, x1, y1);
        }
        if (rhp != 0) {
            if (x0 == i1) {
                g.setClip(x0 + 1, y0, rhp - 1, bh);
            } else {
                g.setClip(x0, y0, rhp, bh);
            }
            tiles[0].draw(g, x0, y0);
        }
    }

    /**
     * Draws the background strip on the band's bottom edge: the player's strip ends at anchorLeft
     * and the enemy's starts there, and the clip keeps it within anchorLeft pixels. Tiles use
     * piece 0 first, piece 2 last and piece 1 elsewhere and at focusIndex.
     */
    public final void drawFrames(Graphics g, int x, int y) {
        int i0 = x + battle.anchorLeft - totalWidth;
        int j0 = baseY + stripHeight - frames[0].height + y;
        if (mirrored == 1) {
            i0 = x + battle.anchorLeft;
        }
        g.setClip(i0, j0, battle.anchorLeft, frames[0].height);
        i0 += offset;
        for (int i = 0; i < frameCount; i++) {
            Sprite sprite;
            if (i != focusIndex) {
                if (i == frameCount - 1) {
                    sprite = frames[2];
                } else if (i == 0) {
                    sprite = frames[0];
                } else {
                    sprite = frames[1];
                }
            } else {
                sprite = frames[1];
            }
            sprite.draw(g, i0, j0);
            i0 += frameWidth;
        }
    }

    /**
     * Builds the part overlay for unitTypes 0, 2, 4 and 6: typeId's sprite group and the side pick
     * an id row, unitType and pose pick an offset row, and each part is placed on its body frame
     * as the head is in the constructor. Other groups leave partIds null and build nothing.
     */
    private void buildPartSprites() {
        if (this.unitType != 0 && this.unitType != 2 &&
                this.unitType != 6 && this.unitType != 4) {
            return;
        }
        switch (Unit.spriteGroupOf(this.unitData.typeId)) {
            case 1:
                if (this.unitData.side == SIDE_ENEMY) {
                    if (this.isStandardType()) {
                        this.partIds = spriteTables[6];
                    } else {
                        this.partIds = spriteTables[9];
                    }
                } else if (this.isStandardType()) {
                    this.partIds = spriteTables[0];
                    this.upgradeFrameIds();
                } else {
                    this.partIds = spriteTables[3];
                }
                if (this.unitType == 4) {
                    this.partOffsets = offsetTables[4];
                } else {
                    if (this.unitType == 0) {
                        if (this.unitData.pose % 4 < 2) {
                            this.partOffsets = offsetTables[0];
                        } else {
                            this.partOffsets = offsetTables[9];
                        }
                    } else if (this.unitType == 2 || this.unitType == 6) {
                        this.partOffsets = offsetTables[2];
                    }
                }
                break;
            case 2:
                if (this.unitData.side == SIDE_ENEMY) {
                    if (this.isStandardType()) {
                        this.partIds = spriteTables[7];
                    } else {
                        this.partIds = spriteTables[10];
                    }
                } else if (this.isStandardType()) {
                    this.partIds = spriteTables[1];
                    this.upgradeFrameIds();
                } else {
                    this.partIds = spriteTables[4];
                }
                if (this.unitType == 4) {
                    if (this.unitData.pose % 4 < 2) {
                        this.partOffsets = offsetTables[5];
                    } else {
                        this.partOffsets = offsetTables[7];
                        // The shared row is copied before part 3 is made to match part 0, so other
                        // units keep the original table.
                        byte[] ids = new byte[this.partIds.length];
                        System.arraycopy(this.partIds, 0, ids, 0, ids.length);
                        this.partIds = ids;
                        this.partIds[3] = this.partIds[0];
                    }
                } else if (this.unitType == 2) {
                    this.partOffsets = offsetTables[8];
                }
                break;
            case 4:
                if (this.unitData.side == SIDE_ENEMY) {
                    if (this.isStandardType()) {
                        this.partIds = spriteTables[8];
                    } else {
                        this.partIds = spriteTables[11];
                    }
                } else if (this.isStandardType()) {
                    this.partIds = spriteTables[2];
                    this.upgradeFrameIds();
                } else {
                    this.partIds = spriteTables[5];
                }
                if (this.unitType == 4) {
                    this.partOffsets = offsetTables[6];
                } else if (this.unitType == 0) {
                    if (this.unitData.pose % 4 < 2) {
                        this.partOffsets = offsetTables[1];
                    } else {
                        this.partOffsets = offsetTables[10];
                    }
                } else if (this.unitType == 2 || this.unitType == 6) {
                    this.partOffsets = offsetTables[3];
                }
                break;

            default:
                this.partIds = null;
                break;
        }
        if (this.partIds == null) {
            return;
        }
        Sprite[] parts = new Sprite[this.partIds.length];
        for (int i = 0; i < this.partIds.length; i++) {
            parts[i] = new Sprite("w" + this.partIds[i], true);
        }
        this.pieceSprite = new Sprite2(parts);
        for (int i = 0; i < parts.length; i++) {
            int newX = partOffsets[i << 1];
            byte newY = partOffsets[(i << 1) + 1];
            if (this.mirrored == 1) {
                newX = this.mainSprite.parts[i].width - newX - this.pieceSprite.parts[i].width;
            }
            this.pieceSprite.parts[i].setPosition(newX + this.mainSprite.parts[i].offsetX,
                    (this.mainSprite.parts[i].height - this.pieceSprite.parts[i].height - newY) + this.mainSprite.parts[i].offsetY);
        }
        mainSprite.pieceChild = pieceSprite;
    }

    /**
     * False for any typeId listed in excludedTypeIds.
     */
    private boolean isStandardType() {
        for (int i = 0; i < excludedTypeIds.length; i++) {
            if (unitData.typeId == excludedTypeIds[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only for typeId 21 or 27 with a part overlay built; these take the bubble timeline in
     * melee.
     */
    private boolean hasPieces() {
        if (pieceSprite == null) {
            return false;
        }
        if (unitData.typeId == 27 || unitData.typeId == 21) {
            return true;
        }
        return false;
    }

    /**
     * typeId 21 gets the alternative bubble placement, no second bubble and animation 6.
     */
    private boolean isSpecialType() {
        if (this.unitData.typeId == 21) {
            return true;
        }
        return false;
    }

    /**
     * For typeIds with alternative sprites, ids 1, 4 and 7 become 2, 5 and 8. The row is copied
     * first so the shared static table is left as it was.
     */
    private void upgradeFrameIds() {
        if (!Unit.hasAltSprites(this.unitData.typeId)) {
            return;
        }
        byte[] ids = new byte[this.partIds.length];
        System.arraycopy(this.partIds, 0, ids, 0, ids.length);
        this.partIds = ids;
        for (int i = 0; i < this.partIds.length; i++) {
            if (this.partIds[i] == 1) {
                this.partIds[i] = 2;
            } else if (this.partIds[i] == 4) {
                this.partIds[i] = 5;
            } else if (this.partIds[i] == 7) {
                this.partIds[i] = 8;
            }
        }
    }

    /**
     * Ranged kinds go SETUP, CHARGE, RELEASE, COOLDOWN, IDLE; melee adds RECOVER before COOLDOWN,
     * and unitTypes 2, 6 and 7 pass through the four SPECIAL states around RELEASE.
     */
    private static final byte STATE_IDLE = 0;
    private static final byte STATE_ATTACK_SETUP = 1;
    private static final byte STATE_ATTACK_CHARGE = 2;
    private static final byte STATE_ATTACK_RELEASE = 3;
    private static final byte STATE_RECOVER = 4;
    private static final byte STATE_COOLDOWN = 5;
    private static final byte STATE_SPECIAL_SETUP = 7;
    private static final byte STATE_SPECIAL_CAST = 8;
    private static final byte STATE_SPECIAL_POST = 9;
    private static final byte STATE_SPECIAL_IDLE = 10;

    /**
     * Values of Unit.side; any side other than SIDE_ENEMY is drawn unmirrored and loads pf sheets.
     */
    private static final byte SIDE_PLAYER = 1;
    private static final byte SIDE_ENEMY = 2;
}
