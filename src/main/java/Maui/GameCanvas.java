/*
 * Runs one level of a side-scrolling platform game on a 128 x 128 Nokia full-screen canvas, along
 * with its level-complete, continue, high-score, game-over and ending screens. The constructor
 * reads save data, builds the player and bullet, loads the shared images and starts run on its own
 * thread. After a short intro, run loads the level resource, then each tick moves items, enemies,
 * the player and the view, and has paint draw the screen chosen by gameOver and screenState.
 * Record stores keep the game state (b), per-world high scores (a) and three ring levels (c).
 * restartGame ends run by setting gameOver to -1 and builds a fresh canvas.
 */
package Maui;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * gameOver splits run into two loops. 0 drives the intro and play, 1 drives the end screens, and
 * -1, set by restartGame, ends both so this canvas stops while its replacement runs. run and the
 * key callbacks both write shared fields such as option, answered, paused and screenState.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * restartGame shows the replacement canvas on this display and then drops the reference.
     */
    private Display display;
    /**
     * restartGame stores the replacement canvas in midlet.canvas and clears midlet.controller.
     */
    private Maui_2 midlet;
    /**
     * Both threads are created in the constructor. refreshThread is started only in run's intro
     * branch, once the level has loaded.
     */
    private Thread gameThread;
    private Thread refreshThread;

    /**
     * Level clock in milliseconds; 300000 prints as 05:00 through formatTime. lowerTimeLeft
     * reduces it. Each whole second left is worth 10 points, so 125000 ms gives 125 * 10 = 1250.
     */
    private long timeLeft = 300000;
    /**
     * levelScore is set when the end sequence finishes. totalScore adds up each level's score and
     * is cleared by nextLevel after a world's third level.
     */
    private int levelScore;
    private int totalScore;
    /**
     * Read from store a after a world's third level, just before the new-record check.
     */
    private int highScore;

    /**
     * ARGB colours for the white flash of endPhase 1, indexed by endTimer 0 to 6. Alpha rises
     * 0x00, 0x66, 0xAA, 0xFF and falls back, so the first and last steps draw nothing. Step 3,
     * solid white, is also when run hides the goal.
     */
    private int[] flashColors = new int[] {0xFFFFFF, 0x66FFFFFF, 0xAAFFFFFF, 0xFFFFFFFF, 0xAAFFFFFF, 0x66FFFFFF, 0xFFFFFF};
    /**
     * Read buffer size in bytes for each level resource. Like levelCodes it is indexed by
     * levelIndex, and it is passed to loadLevel.
     */
    private short[] fileSizes = new short[] {0x03B9, 0x03B4, 0x03A4, 0x03B4, 0x03B8, 0x03AC, 0x03BD, 0x03B5, 0x03AF, 0x03B1, 0x03B0, 0x03C5, 0x03B1, 0x03A7, 0x03B3};

    /**
     * Screen y at which the player counts as having fallen out of the level. The constructor
     * replaces this start value with 124 for worlds 1 and 2 and with 200 for the others.
     */
    private short floorY = 124;
    /**
     * Image drawn at each tutorial checkpoint. run updates checkpoints only once it has loaded.
     */
    private short[] flagPixels;

    /**
     * Tutorial flags, created only for level 11 at fixed screen positions. A flag's state is 1
     * while the player stands still over it, and that state picks the message paint shows.
     */
    private AnimatedSprite[] checkpoints;
    /**
     * Four lines of glyph indices for the current tutorial message, filled by paint.
     */
    private byte[][] messageLines;
    /**
     * Two-digit level code equal to world * 10 + level, so 32 is level 2 of world 3. loadSaveState
     * can replace it from record 1.
     */
    private byte levelId;
    private byte worldNum;
    private byte levelNum;
    /**
     * 1 while paused. Either soft key flips it in keyPressed. While it is 1, run skips the play
     * tick and paint covers the screen with PAUSE.
     */
    private byte paused;
    /**
     * Continues left. One is spent each time lives reach 0 and the continue screen opens.
     */
    private byte continues = 3;
    /**
     * During play this is the vertical state: -1 rising, 1 falling, 0 on the ground. On the
     * continue screen it holds the countdown, which starts at 10 and is reached through
     * getContinueCount and countDownContinue.
     */
    private byte jump;
    /**
     * During play it is 1 while the down key is held, and moveWorld reads it. On the continue
     * screen 2 means NO and 3 means YES; paint also tests 2 and 3 on the initials screen.
     */
    private byte option;

    /**
     * Set to 1 once the player has fallen out of the level. paint then draws only the splash, and
     * bone contact no longer hurts. Nothing here sets it back to 0; a replacement canvas starts
     * from 0.
     */
    private byte hidden;    
    /**
     * Counts the ticks of the death animation. While it is non-zero, paint draws death frames in
     * place of the player. Past 20 the level restarts, or the continue or game-over screen opens.
     */
    private byte deathTimer;
    /**
     * Milliseconds run sleeps each tick: 80 during the intro, 1 once loaded, 50 during the goal
     * flash, 10 and then 20 toward the complete screen, and 1 or 5 after an answer.
     */
    private byte sleepMs = 80;
    /**
     * Set to 1 by the first answer on the complete or continue screen, so later presses are
     * ignored. run's end-screen loop then counts endTimer up until it acts.
     */
    private byte answered;
    /**
     * Scales the wobble of screen labels. It stays 0, which holds the labels still, until a key on
     * an end screen sets it to 1.
     */
    private byte bounce;
    /**
     * Vertical offset of +1 or -1 for each glyph, recomputed by paint for every label.
     */
    private byte wobble;
    /**
     * Becomes 1 once every gem of the level is collected, or when restored from save. It triggers
     * loading of the goal image and lets the goal be drawn and touched.
     */
    private byte exitOpen;
    private byte[] exitLabel;
    /**
     * During play it is 1 within the last 128 px of the world, which hides the EXIT hint. On the
     * complete screen the PRESS -5- KEY prompt shows only while timer is greater than it, so 2
     * delays the prompt and -1 shows it at once.
     */
    private byte promptStart;
    /**
     * Shared tick counter used for the intro wait, the 32-tick EXIT hint cycle, and the blink and
     * wobble phase of the end screens.
     */
    private byte timer;
    /**
     * When 0, loadLevel restores the collected-item flags from save record 2. Any other value
     * makes loadLevel overwrite that record with the new, uncollected flags.
     */
    private byte resume;
    /**
     * Position 0 to 14 in levelCodes. It also indexes fileSizes and the start pairs in
     * startPositions.
     */
    private byte levelIndex;
    /**
     * Which screen runs and is drawn: -2 intro, -1 playing, 0 level complete, 1 new high score, 2
     * continue, 3 game over, and 4 and 5 the two endings.
     */
    protected byte screenState = -2;
    protected byte gameOver;
    /**
     * Level codes in play order. initRecordStore also uses them to pick the ring levels and then
     * sets this field to null; nextLevel keeps its own copy.
     */
    private byte[] levelCodes = new byte[] {11, 12, 13, 21, 22, 23, 31, 32, 33, 41, 42, 43, 51, 52, 53};
    
    /**
     * Only one tone player exists at a time. playSound releases the old one before making a new
     * one, and restartGame releases it as well.
     */
    private Sound sound;
    private byte[] soundData;    
    /**
     * 128 x 128 backdrop in 4444 format, drawn with scanlength 128. The ending screen without all
     * gems swaps in a different image.
     */
    private short[] backgroundPixels;
    /**
     * Start offset in tilePixels of each of the 22 tiles. A map value v draws tile tileCoords[|v|
     * - 1].
     */
    private short[] tileCoords;
    private short[] tilePixels;
    /**
     * Level size in pixels, 16 per map cell; a 50-column map gives worldWidth 800.
     */
    private short worldWidth;
    private short worldHeight;
    /**
     * Sub-cell scroll of the view in px, kept between -16 and 16. When it reaches either limit it
     * resets to 0 and mapCol or mapRow moves by one cell.
     */
    private short scrollX;
    private short scrollY;
    /**
     * Level cells as [row][column], with row 0 at the top. 0 is empty and a negative value draws
     * the same tile mirrored. drawLevel swaps values 1 and 2 to animate them.
     */
    private byte[][] tileMap;    
    private byte mapWidth;
    private byte mapHeight;
    /**
     * Bottom row of the visible window. drawLevel draws it and the nine rows above it, so it stays
     * between 9 and mapHeight - 1. It starts at the bottom of the map.
     */
    private byte mapRow;
    /**
     * Leftmost visible column. drawLevel draws ten columns from it, so it stays between 0 and
     * mapWidth - 10.
     */
    private byte mapCol;
    /**
     * Counts 0 to 7; drawLevel swaps the animated tiles when it is 5.
     */
    private byte animTick;
    /**
     * 1 while the bullet's wall-impact spin plays at the bullet's last position.
     */
    private byte shooting;
    /**
     * Horizontal direction: 1 right, -1 left, and 0 once the player is frozen at the goal or after
     * falling out.
     */
    private byte moveDir;
    /**
     * 1 moves the player down the screen (falling) and -1 moves it up (rising). run sets it from
     * jump each tick.
     */
    private byte vertDir;
    /**
     * Speeds in px per tick, 4 or 0. Wall checks zero moveSpeed for one tick; landing, falling out
     * and reaching the goal zero both.
     */
    private byte moveSpeed;
    private byte vertSpeed;
    /**
     * Player state: 0 standing, 1 walking, 2 rising in a jump, -1 falling.
     */
    private byte actionState;
    /**
     * Class of each tile, indexed by |map value| - 1. Class 2 stops walking and bullets. Class 1
     * ends a fall, and while falling it also stops sideways movement.
     */
    private byte[] tileTypes = new byte[] {0x03, 0x03, 0x02, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x01, 0x00, 0x02, 0x01, 0x01, 0x00, 0x02, 0x02 };
    /**
     * Glyph n of the large font starts at offset n * 8 of fontPixels (scanlength 321, 8 x 9
     * glyphs). Glyph n of the small font starts at offset n * 7 of smallFontPixels (scanlength
     * 287, 7 x 7 glyphs).
     */
    private short[] fontPixels;
    private short[] smallFontPixels;
    /**
     * x and y are the screen position of the sprite's bottom centre; paint draws the image at x -
     * width / 2, y - height.
     */
    protected AnimatedSprite player;
    private short[] characterPixels;
    private short[] deathPixels;
    /**
     * World position in px. y counts up from the bottom of the map, so the starting screen y is
     * 128 - playerWorldY.
     */
    private short playerWorldX;
    private short playerWorldY;
    /**
     * Cell found by the last computeTileForPlayer call, used to index tileMap.
     */
    private short playerTileRow;
    private short playerTileCol;
    /**
     * Source x of each column of the character sheet; playerFrameIndex maps animation frames onto
     * these.
     */
    private short[] playerFrameX = new short[] {0x0000, 0x001D, 0x0039, 0x0057, 0x0074, 0x0091, 0x00AE};
    /**
     * Start pair (x, world y) for each levelIndex. Index 1 reads entries 2 and 3, x 32 and world y
     * 64, which the constructor places at screen y 128 - 64 = 64.
     */
    private short[] startPositions = new short[] {0x0020, 0x0030, 0x0020, 0x0040, 0x0030, 0x0030, 0x0040, 0x0020, 0x0020,
                                                    0x0020, 0x0020, 0x0030, 0x0020, 0x0030, 0x0020, 0x0030, 0x0020,
                                                    0x0020, 0x0020, 0x0030, 0x0020, 0x0020, 0x0020, 0x0010, 0x0020,
                                                    0x0020, 0x0020, 0x0030, 0x0020, 0x0020};
    /**
     * pulse is 1 while the kick pose shows, and pulseCount ends the pose after 6 ticks. On the end
     * screens run reuses pulse as a 1-to-3 offset that moves the initials arrows.
     */
    private byte pulse;
    private byte pulseCount;
    /**
     * 1 from take-off or the start of a fall until the player stands again. It blocks new jumps
     * and the walking keys.
     */
    private byte airborne;
    /**
     * actionCount counts the ticks of a rise. When it equals actionLimit, the rise turns into a
     * fall.
     */
    private byte actionCount;
    private byte actionLimit;    
    /**
     * Maps the player's animation frames 0 to 17 onto playerFrameX: 0 stand, 1 to 10 walk, 11 to
     * 16 kick, 17 jump or fall.
     */
    private byte[] playerFrameIndex = new byte[] {0x00, 0x03, 0x03, 0x01, 0x01, 0x01, 0x02, 0x02, 0x01, 0x01, 0x01, 0x04, 0x04, 0x04, 0x05, 0x05, 0x05, 0x06};
    private AnimatedSprite bullet;
    /**
     * Draw transform for each of the four bullet frames. Together with bulletSrcIndex it
     * alternates two images and their rotations to spin the ball.
     */
    private short[] bulletRotation = new short[] {0, 0, 90, 90};
    private short[] bulletSrcX = new short[] {0, 9};
    /**
     * The bullet's cell from computeTileForBullet, and its world position, which moves with its
     * screen position while it flies.
     */
    private short bulletTileRow;
    private short bulletTileCol;
    private short bulletWorldX;
    private short bulletWorldY;
    /**
     * Ticks the bullet has been in flight; at 30 it disappears. A hit on an enemy or a wall also
     * resets it.
     */
    private byte bulletTimer;
    private byte bulletAnimTimer;
    private byte[] bulletSrcIndex = new byte[] {0, 1, 0, 1};
    /**
     * Enemies that rise and fall along a path, built by loadLevel; null when the level lists none.
     */
    private AnimatedSprite[] bones;
    private short[] enemyPixels;
    /**
     * Source x of the two bone frames; boneFrameIndex holds each one for 2 of the 4 frames.
     */
    private byte[] boneSrcX = new byte[] {0x3F, 0x4F};
    private byte[] boneFrameIndex = new byte[] {0x00, 0x00, 0x01, 0x01};
    /**
     * Enemies that patrol sideways and change size with their frame, built by loadLevel.
     */
    private AnimatedSprite[] spikes;
    /**
     * Source x of the two spike frames. spikeFrameIndex holds each for 4 of the 8 frames, and
     * spikeSize gives each one's size.
     */
    private byte[] spikeSrcX = new byte[] {0, 28};
    private byte[] spikeFrameIndex = new byte[] {0, 0, 0, 0, 1, 1, 1, 1};
    /**
     * (width, height) of each spike frame: frame index 0 is 28 x 15 and index 1 is 35 x 15.
     */
    private byte[] spikeSize = new byte[] {28, 15, 35, 15};
    private AnimatedSprite[] walkers;
    /**
     * Source x of the three walker frames; walkerFrameIndex holds each for 4 of the 12 frames.
     */
    private short[] walkerSrcX = new short[] {0x0591, 0x05A3, 0x05B5};
    private byte[] walkerFrameIndex = new byte[] {0x00, 0x00, 0x00, 0x00, 0x02, 0x02, 0x02, 0x02, 0x01, 0x01, 0x01, 0x01};
    /**
     * Source x of the two bat frames. batTimer moves and animates the bats every 4 ticks.
     */
    private short[] batSrcX = new short[] {0x02C2, 0x02CC};
    private byte batTimer;
    private byte[] batFrameIndex = new byte[] {0x00, 0x01};    
    /**
     * Collectibles counted by gemCount; taking all of them opens the exit.
     */
    private AnimatedSprite[] gems;
    /**
     * Optional pickup that adds a life when touched.
     */
    private AnimatedSprite flyer;
    /**
     * Stationary hazards that only hurt on contact.
     */
    private AnimatedSprite[] crystals;
    /**
     * Decorations, each drawn as a row of sparkCounts copies.
     */
    private AnimatedSprite[] sparks;
    private AnimatedSprite[] bats;
    /**
     * Ring placed only in a level listed in savedCodes. Taking it sets one of gem1 to gem3.
     */
    private AnimatedSprite ringItem;
    private short[] itemPixels;
    /**
     * Vertical bob of items, 1 to 3 px, stepped every 8 ticks by updateGems. Starting from 0, the
     * formula ((b + 1) % 3) + 1 gives 2, then 1, 3, 2, 1, 3.
     */
    private byte bobOffset;
    private byte bobTimer;
    /**
     * The flyer's own bob, stepped every 8 ticks with the same 2, 1, 3 cycle.
     */
    private byte flyerBob;
    private byte flyerTimer;
    /**
     * Number of copies to draw for each spark, one entry per spark.
     */
    private byte[] sparkCounts;
    /**
     * -1 when the level holds no ring. Otherwise 1 to 3, the savedCodes slot that matches this
     * level plus one, which picks gem1, gem2 or gem3 and the ring image.
     */
    private byte ringType = -1;
    /**
     * Set to 1 once the ring of the matching slot is taken. Having all three after level 53
     * selects the better ending.
     */
    private byte gem2;
    private byte gem1;
    private byte gem3;    
    /**
     * The exit marker and its backdrop, both at the same position. They are animated and drawn
     * only once exitOpen is 1.
     */
    private AnimatedSprite goal;
    private AnimatedSprite goalShadow;
    private short[] spritePixels;
    private short[] sparkPixels;
    private short[] winPixels; 
    /**
     * Start offsets of the three 11-pixel spin frames shown when an enemy is hit or the bullet
     * strikes a wall; spinTick selects one through spinIndex.
     */
    private short[] spinFrameSrc = new short[] {0x0B00, 0x0B0B, 0x0B16};
    private short[] deathSrcX = new short[] {0, 0x00FF, 0x0293, 0x0083, 0};
    /**
     * Draw transform in degrees for each goal frame: 0, 90, 180, 270, repeated over the 12 frames.
     */
    private short[] rotations = new short[] {0x0000, 0x005A, 0x00B4, 0x010E, 0x0000, 0x005A, 0x00B4, 0x010E, 0x0000, 0x005A, 0x00B4, 0x010E};
    /**
     * Source x and width of the four backdrop frames of the goal, each held for 3 of the 12 frames
     * by goalFrameIndex.
     */
    private byte[] goalSrcX = new byte[] {0, 35, 51, 56};
    private byte[] goalFrameIndex = new byte[] {0x00, 0x00, 0x00, 0x01, 0x01, 0x01, 0x02, 0x02, 0x02, 0x03, 0x03, 0x03};
    private byte[] goalWidth = new byte[] {35, 16, 5, 16};
    /**
     * Source x of the two frames of the shared pickup burst; spriteIndex maps burst frames 0 to 4
     * onto them.
     */
    private byte[] spriteSrcX = new byte[] {0, 16};
    private byte[] spriteIndex = new byte[] {0, 0, 1, 1, 1};
    private byte[] spinIndex = new byte[] {0, 0, 1, 1, 2, 2};
    private byte[] goalSpriteIndex = new byte[] {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1};
    /**
     * (width, height) pairs for the death animation, indexed by deathIndex * 2. deathIndex
     * covers the 24 frames set in hurtPlayer.
     */
    private byte[] deathSize = new byte[] {21, 30, 14, 23, 7, 10, 23, 21, 4, 4};
    private byte[] deathIndex = new byte[] {0, 0, 1, 1, 2, 2, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
    /**
     * Index into spinIndex, 0 to 5. Wall impacts and every enemy under a hit step this same
     * counter.
     */
    private byte spinTick;
    /**
     * End sequence after touching the goal. Phase 1 steps endTimer 0 to 6 through flashColors.
     * Phase 2 starts endTimer at -30, waits until it reaches 0, then closes black bars until 14.
     */
    private byte endPhase;
    private byte endTimer;
    private short[] uiPixels;
    /**
     * Glyph indices of the HUD counters, re-encoded whenever a count changes.
     */
    private byte[] livesText;
    private byte[] bonesText;
    private byte[] gemsText;
    /**
     * Rewards from defeated bones, spikes and walkers all add to boneCount; gemCount counts gems.
     */
    private byte boneCount = 0;
    private byte gemCount = 0;
    /**
     * lives is shown in the HUD. hitPoints, 3 to 0, picks the health image, and a hit that finds
     * it at 1 kills the player.
     */
    protected byte lives = 3;
    protected byte hitPoints = 3;
    /**
     * One flag per object, set to 1 once it is collected. They are saved in record 2 so a
     * restarted level keeps those objects taken.
     */
    private byte[] gemCollected;
    private byte[] boneCollected;
    private byte[] spikeCollected;
    private byte[] walkerCollected;
    private byte flyerHit;
    private byte ringHit;
    /**
     * Object counts written to record 2 ahead of each flag list. These start values hold until
     * loadLevel sets the counts from the level resource.
     */
    private byte gemTotal = 10;
    private byte walkerTotal = 1;
    private byte spikeTotal = 2;
    private byte boneTotal = 2;
    /**
     * The letter under the cursor, 0 to 25 in alphabet.
     */
    private byte initialIndex;
    /**
     * The slot being entered, 1 to 3; it becomes 4 once all three are confirmed.
     */
    private byte initialPos = 1;
    private char[] alphabet = new char[] {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
                                            'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    /**
     * Confirmed letters for slots 1 to 3.
     */
    private char[] enteredInitials = new char[] {' ', ' ', ' '};
    /**
     * The initials as paint last built them; saveHighScore encodes this string.
     */
    private String initials = "AAA";
    /**
     * The three level codes read from record 1 of store c. A level whose code sits at slot n holds
     * ring type n + 1.
     */
    private byte[] savedCodes;


    /**
     * startFlag 0 takes levelIndex from save record 3 instead of the argument; restartGame passes
     * 1. resume is kept for loadLevel. The level code, the ring codes, the world's floor, the
     * player, the bullet and the shared images must all be ready before run starts at the end.
     */
    protected GameCanvas(Display display, Maui_2 midlet, byte levelIndex, byte startFlag, byte resume)
    {                                           
        this.display = display;
        this.midlet = midlet;                

        this.levelIndex = levelIndex;

        // Record 3 holds the saved levelIndex, so it must be read before levelId is looked up from
        // it.
        if (startFlag == 0)
            loadSaveState((byte) 3);

        levelId = this.levelCodes[this.levelIndex];
        this.resume = resume;
        savedCodes = new byte[3];

        // Opening store c without create throws when the store does not exist yet, and
        // initRecordStore then creates it with three random codes. savedCodes is allocated above
        // because initRecordStore fills it.
        try {
            RecordStore store = RecordStore.openRecordStore("c", false);
            store.closeRecordStore();
            System.gc();
        }
        catch (RecordStoreException e)
        {
            initRecordStore();
        }

        try
        {
            RecordStore store = RecordStore.openRecordStore("c", false);
            byte[] codes = new byte[3];            
            // Record 1 of store c holds the three codes, one byte each.
            store.getRecord(1, codes, 0);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(codes));

            try {
                savedCodes[0] = stream.readByte();
                savedCodes[1] = stream.readByte();
                savedCodes[2] = stream.readByte();
             }
             catch (IOException e) {}
          
            store.closeRecordStore();
            System.gc();            
        }
        catch (RecordStoreException e){}

        // levelId 32 gives world 3, level 2.
        worldNum = (byte) (levelId / 10);
        levelNum = (byte) (levelId % 10);
	     
        if (worldNum == 1 || worldNum == 2)
            floorY = 0x007C;
        else
            floorY = 0x00C8;

        if (player == null)
        {
            // The player starts at the start pair for this levelIndex, facing right with moveDir
            // 1.
            playerWorldX = startPositions[levelIndex << 1];
            playerWorldY = startPositions[(levelIndex << 1) + 1];
            player = new AnimatedSprite(playerWorldX, (short) (0x0080 - playerWorldY), (short) 0);
            moveDir = 1;
            // width and height hold the player's drawn size, 29 x 34.
            player.width = 0x001D;
            player.height = 0x0022;
        }

        if (bullet == null)
        {
            bulletWorldX = playerWorldX;
            bulletWorldY = playerWorldY;
            // The bullet starts inactive at the player's start; a kick moves it to the player.
            bullet = new AnimatedSprite(bulletWorldX, (short) (0x0080 - bulletWorldY), (short) 0);
            bullet.setFrameRange((byte) 0, (byte) 3);                        
            bullet.active = 0;
        }
       	  
        byte worldIndex;

        // Background image number per world: worlds 1 and 2 use b2, worlds 3 and 4 use b3, and
        // world 5 uses b5.
        worldIndex = worldNum;

        if (worldNum == 1)
            worldIndex = 2;

        if (worldNum == 4)
            worldIndex = 3;

        // Images every level shares load here; level-specific images load in run after the intro.
        // If a resource fails to load, its pixel array stays null.
        try
        {
        	fontPixels = toPixels(Image.createImage("/f"));
        	itemPixels = toPixels(Image.createImage("/it"));
        	enemyPixels = toPixels(Image.createImage("/e"));
        	backgroundPixels = toPixels(Image.createImage("/b" + worldIndex));
                flagPixels = toPixels(Image.createImage("/h"));
        }
        catch (IOException e) {}


        exitLabel = encodeText("EXIT");



       // Showing the canvas and starting run come last because run reads the fields set above.
       display.setCurrent(this);
       gameThread = new Thread(this);
       gameThread.start();//start the controller
       refreshThread = new RefreshThread(this);
       System.gc();
    }

    /**
     * Reads the level resource in this order: gems, flyer, sparks, spark counts, crystals, bats,
     * bones, spikes, walkers, ring positions, goal, then the map. Each list starts with a byte
     * that counts shorts rather than objects, followed by (x, y) pairs, or by four shorts per
     * spike and walker. A zero count skips the list and leaves its array null. Afterwards it makes
     * sure store b has its three records and restores the saved state into the objects it built.
     */
    private final void loadLevel(String levelFile, short fileSize) throws IOException//method to load the level
    {
        InputStream stream;

        DataInputStream dataInput = null;
        stream = getClass().getResourceAsStream(levelFile);
        // fileSize must be at least the resource length. The buffer is read until it is full or
        // the resource ends, and any bytes of the resource beyond it are not read.
        byte[] levelData = new byte[fileSize];
        int read = 0, count;
        while (read < fileSize && (count = stream.read(levelData, read, fileSize - read)) > 0)
            read += count;
        stream.close();

        dataInput = new DataInputStream(new ByteArrayInputStream(levelData));
        // A count of 6 shorts gives 3 gems.
        byte gemsLength = dataInput.readByte();

        if (gemsLength != 0)
        {
             short[] gemsData = new short[gemsLength];

             for (byte a = 0; a < gemsLength; a++)
             {
                 gemsData[a] = dataInput.readShort();
             }

             gems = new AnimatedSprite[gemsData.length / 2];
             gemCollected = new byte[gems.length];
             // gemTotal follows the level so that record 2 matches the array length.
             gemTotal = (byte) gems.length;

             for (byte b = 0; b < gems.length; b++)
             {
                 // A stored y becomes screen y as 0x80 - (0x100 - y), that is y - 128, so a stored
                 // 200 lands at screen y 72.
                 gems[b] = new AnimatedSprite(gemsData[b << 1], (short) (0x0080 - (0x0100 - gemsData[(b << 1) + 1])), (short) 0);
                 gemCollected[b] = 0;
             }
        }

        // A non-zero flag is followed by the flyer's x and y.
        byte flyerFlag = dataInput.readByte();

        if (flyerFlag != 0)
        {
            flyer = new AnimatedSprite(dataInput.readShort(), (short) (0x0080 - (0x0100 - dataInput.readShort())), (short) 0);
        }

        byte sparksLength = dataInput.readByte();

        if (sparksLength != 0)
        {
             short[] sparksData = new short[sparksLength];

             for (byte c = 0; c < sparksLength; c++)
             {
                sparksData[c] = dataInput.readShort();
             }

             sparks = new AnimatedSprite[sparksData.length / 2];

             for (byte e = 0; e < sparks.length; e++)
             {
                 sparks[e] = new AnimatedSprite(sparksData[e << 1], (short) (0x0080 - (0x0100 - sparksData[(e << 1) + 1])), (short) 0);                     
             }
        }

        byte sparkCountsLength = dataInput.readByte();

        if (sparkCountsLength != 0)
        {
             // One count per spark is expected, since paint reads sparkCounts[i] for every spark.
             sparkCounts = new byte[sparkCountsLength];

             for (byte f = 0; f < sparkCountsLength; f++)
             {
                sparkCounts[f] = dataInput.readByte();
             }
        }

        byte crystalsLength = dataInput.readByte();

        if (crystalsLength != 0)
        {
             short[] crystalsData = new short[crystalsLength];

             for (byte g = 0; g < crystalsLength; g++)
             {
                crystalsData[g] = dataInput.readShort();
             }

             crystals = new AnimatedSprite[crystalsData.length / 2];

             for (byte h = 0; h < crystals.length; h++)
             {
                 crystals[h] = new AnimatedSprite(crystalsData[h << 1], (short) (0x0080 - (0x0100 - crystalsData[(h << 1) + 1])), (short) 0);                     
             }
        }

        byte batsLength = dataInput.readByte();

        if (batsLength != 0)
        {
             short[] batsData = new short[batsLength];

             for (byte h = 0; h < batsLength; h++)
             {
                batsData[h] = dataInput.readShort();
             }

             bats = new AnimatedSprite[batsData.length / 2];

             for (byte i = 0; i < bats.length; i++)
             {
                 bats[i] = new AnimatedSprite(batsData[i << 1], (short) (0x0080 - (0x0100 - batsData[(i << 1) + 1])), (short) 0);
                 // Bats use only frames 0 and 1.
                 bats[i].setFrameRange((byte) 0, (byte) 1);
             }
        }


        byte bonesLength = dataInput.readByte();

        if (bonesLength != 0)
        {
             short[] bonesData = new short[bonesLength];

             for (byte j = 0; j < bonesLength; j++)
             {
                bonesData[j] = dataInput.readShort();
             }

             bones = new AnimatedSprite[bonesData.length / 2];
             boneCollected = new byte[bones.length];
             boneTotal = (byte) bones.length;

             for (byte k = 0; k < bones.length; k++)
             {
                 // Bone y is converted as 0x80 - y, without the 0x100 term used for the other
                 // lists, so a stored 40 lands at screen y 88.
                 bones[k] = new AnimatedSprite(bonesData[k << 1], (short) (0x0080 - bonesData[(k << 1) + 1]), (short) 0);
                 bones[k].setFrameRange((byte) 0, (byte) 3);

                 // Even bones move 2 px per tick and odd bones 4, so neighbouring bones move out
                 // of step.
                 if (k % 2 == 0)
                     bones[k].stepY = 2;
                 else
                     bones[k].stepY = 4;

                 // maxY (0x95) and minY (64) are the screen-y limits updateBones bounces
                 // between. moveWorld shifts both with vertical scrolling.
                 bones[k].maxY = 0x0095;
                 bones[k].minY = 64;
                 // extraHits counts the extra bullet hits an enemy takes before it dies; 0 means
                 // one hit kills.
                 bones[k].extraHits = 0;
                 boneCollected[k] = 0;
             }
        }

        byte spikesLength = dataInput.readByte();

        if (spikesLength != 0)
        {
             short[] spikesData = new short[spikesLength];

             for (byte l = 0; l < spikesLength; l++)
             {
                spikesData[l] = dataInput.readShort();
             }

             spikes = new AnimatedSprite[spikesData.length / 4];
             spikeCollected = new byte[spikes.length];
             spikeTotal = (byte) spikes.length;

             for (byte m = 0; m < spikes.length; m++)
             {
                 // Spikes read four shorts each: x, y, the far patrol x, and a second y.
                 spikes[m] = new AnimatedSprite(spikesData[m << 2], (short) (0x0080 - (0x0100 - spikesData[(m << 2) + 1])), (short) 0);
                 spikes[m].setFrameRange((byte) 0, (byte) 7);
                 // The start x is kept in minX and the third short in maxX; these are the two
                 // ends of the patrol. The fourth short is converted like y into minY.
                 spikes[m].minX = spikes[m].x;
                 spikes[m].maxY = spikes[m].y;
                 spikes[m].maxX = spikesData[(m << 2) + 2];
                 spikes[m].minY = (short) (0x0080 - (0x0100 - spikesData[(m << 2) + 3]));

                 // Starting left of the far limit makes the patrol begin moving right. transform
                 // 0x2000 is also the DirectGraphics horizontal flip used when drawing.
                 if (spikes[m].minX < spikes[m].maxX)
                     spikes[m].transform = DirectGraphics.FLIP_HORIZONTAL;

                 // stepX is the patrol step in px per tick, alternating 1 and 2. A bullet hit
                 // raises it to 4.
                 if (m % 2 == 0)
                     spikes[m].stepX = 1;
                 else
                     spikes[m].stepX = 2;

                 // extraHits 1 means a spike needs two bullet hits to die.
                 spikes[m].extraHits = 1;
                 spikeCollected[m] = 0;
             }
        }

        byte walkersLength = dataInput.readByte();

        if (walkersLength != 0)
        {
             short[] walkersData = new short[walkersLength];

             for (byte h = 0; h < walkersLength; h++)
             {
                walkersData[h] = dataInput.readShort();
             }

             walkers = new AnimatedSprite[walkersData.length / 4];
             walkerCollected = new byte[walkers.length];
             walkerTotal = (byte) walkers.length;

             for (byte i = 0; i < walkers.length; i++)
             {
                 walkers[i] = new AnimatedSprite(walkersData[i << 2], (short) (0x0080 - (0x0100 - walkersData[(i << 2) + 1])), (short) 0);
                 walkers[i].setFrameRange((byte) 0, (byte) 11);
                 walkers[i].minX = walkers[i].x;
                 walkers[i].maxY = walkers[i].y;
                 walkers[i].maxX = walkersData[(i << 2) + 2];
                 walkers[i].minY = (short) (0x0080 - (0x0100 - walkersData[(i << 2) + 3]));

                 if (walkers[i].minX < walkers[i].maxX)
                     walkers[i].transform = DirectGraphics.FLIP_HORIZONTAL;

                 if (i % 2 == 0)
                     walkers[i].stepX = 1;
                 else
                     walkers[i].stepX = 2;

                 // Walkers also take two hits.
                 walkers[i].extraHits = 1;
                 walkerCollected[i] = 0;
             }
        }

        byte ringLength = dataInput.readByte();

        if (ringLength != 0)
        {
             short[] ringData = new short[ringLength];

             for (byte j = 0; j < ringLength; j++)
             {
                ringData[j] = dataInput.readShort();
             }


             // The ring exists only if this level's code, built as the string of worldNum and
             // levelNum, matches one of savedCodes. Level 2-3 gives 23; if 23 sits in slot 1,
             // ringType becomes 2.
             for (byte n = 0; n < 3; n++)
             {
                 if (("" + worldNum + levelNum).compareTo(savedCodes[n] + "") == 0)
                 {
                     ringType = (byte) (n + 1);
                 }
             }

             if (ringType != -1)
             {
                 Random random = new Random();
                 // One of four stored positions is picked at random each time the level loads, so
                 // the ring list needs at least 8 shorts.
                 byte ringIndex = (byte) (Math.abs(random.nextInt()) % 4);
                 ringItem = new AnimatedSprite(ringData[ringIndex << 1], (short) (0x0080 - (0x0100 - ringData[(ringIndex << 1) + 1])), (short) 0);
             }
        }

        // A non-zero goal flag is followed by its x and y; the backdrop shares that position.
        byte goalFlag = dataInput.readByte();

        if (goalFlag != 0)
        {
            goal = new AnimatedSprite(dataInput.readShort(), (short) (0x0080 - (0x0100 - dataInput.readShort())), (short) 0);
            goalShadow = new AnimatedSprite(goal.x, goal.y, (short) 0);
            goalShadow.setFrameRange((byte) 0, (byte) 11);
            goal.setFrameRange((byte) 0, (byte) 11);
        }

        mapWidth = dataInput.readByte();
        mapHeight = dataInput.readByte();		

        // Map bytes follow row by row, top row first, after the width and height bytes.
        tileMap = new byte[mapHeight][mapWidth];

	    for(byte row = 0; row < mapHeight; row++)
        {
		for(byte col = 0; col < mapWidth; col++)
            {
			tileMap[row][col] = dataInput.readByte();
            }
        }

        // If store b is missing, three add calls create records 1, 2 and 3 in that order, since a
        // new store numbers its records from 1. saveRecord with type 1 later overwrites them by
        // ID.
        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore("b", false);
            store.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            saveRecord((byte) 0, (byte) 1);
            saveRecord((byte) 0, (byte) 2);
            saveRecord((byte) 0, (byte) 3);
        }

        store = null;
        System.gc();
        // Record 1 restores lives, scores, counts, continues, levelId, exitOpen and the ring
        // flags, overwriting the values set earlier.
        loadSaveState((byte) 1);
                
        // The collected flags go into the arrays just built, so this must follow the object lists.
        // A non-zero resume writes the fresh all-zero flags instead, clearing progress from an
        // earlier attempt.
        if (resume == 0)
        {
            loadSaveState((byte) 2);
        }
        else
        {
            saveRecord((byte) 1, (byte) 2);
        }

        // Six flags at fixed screen positions; moveWorld shifts them like every other object.
        if (levelId == 11)
        {
            checkpoints = new AnimatedSprite[6];
            checkpoints[0] = new AnimatedSprite((short) 45, (short) 74, (short) 0);
            checkpoints[1] = new AnimatedSprite((short) 109, (short) 74, (short) 0);
            checkpoints[2] = new AnimatedSprite((short) 205, (short) 74, (short) 0);
            checkpoints[3] = new AnimatedSprite((short) 321, (short) 41, (short) 0);
            checkpoints[4] = new AnimatedSprite((short) 401, (short) 74, (short) 0);
            checkpoints[5] = new AnimatedSprite((short) 510, (short) 90, (short) 0);
            messageLines = new byte[4][];
        }            
    }

    //method to lay out the source offsets of the tiles on the tileset
    private final void initTileCoords()
    {

        // The tileset is 176 px wide with two rows of eleven 16 x 16 tiles. Tile row i starts at
        // offset i * 16 * 176 = i * 2816 and column j adds j * 16. Map value 14 gives k 13, which
        // is row 1, column 2, at offset 2816 + 32.
        byte k = 0;
        tileCoords = new short[22];

        for (byte i = 0; i < 2; i++)
        {

            for (byte j = 0; j < 11; j++)
            {
                tileCoords[k] = (short) (i * 2816 + (j << 4));
                k++;
            }
        }
    }

    /**
     * Copies an image into a 4444 ARGB short array through Nokia DirectGraphics. The scratch image
     * starts fully transparent (ARGB 0), so transparent areas stay transparent.
     */
    static short[] toPixels(Image image)//method to convert image to pixels
    {
        // getPixels reads back row by row with scanlength equal to the image width, so pixel (x,
        // y) lands at index y * width + x. Every drawPixels offset in this class follows that
        // rule.
        Graphics g;
        short[] pixels = new short[image.getWidth() * image.getHeight()];     
        
        g = DirectUtils.createImage(image.getWidth(), image.getHeight(), 0).getGraphics();
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        
        dg.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
        
        dg.getPixels(pixels, 0, image.getWidth(), 0, 0,
                image.getWidth(), image.getHeight(), 4444);
        image = null;
        g = null;
        System.gc();
        
        return pixels;
    }

    /**
     * Draws a 10 x 10 window of cells: columns mapCol to mapCol + 9, and rows mapRow up to mapRow
     * - 9, drawn from the bottom row upward. Each cell goes at its grid position plus the scroll
     * offset minus 16, so partial cells slide in at the edges inside the 128 x 128 clip.
     */
    private final void drawLevel(Graphics g)//method to draw the level
    {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        short tileX = 0;
        short tileY = 0x0090;
        int flip = 0;
        byte nextRow = mapRow;
        int tileDraw = 0;
        g.setClip(0,0,0x0080,0x0080);

        for(; tileY >= 0; tileY -= 0x10)
    	{
    		byte nextCol = mapCol;

    		for(; tileX < 0x00A0; tileX += 0x10)
	        {
    			if(tileMap[(nextRow)][(nextCol)] != 0)
                   {
                        if (tileMap[(nextRow)][(nextCol)] < 0)
                            flip = DirectGraphics.FLIP_HORIZONTAL;

                        // The swap writes back into tileMap, so each visible animated cell flips
                        // between 1 and 2 whenever a paint runs while animTick is 5.
                        if (animTick == 5)
                            if (tileMap[(nextRow)][(nextCol)] == 2)
                            {
                                tileMap[(nextRow)][(nextCol)] = 1;
                            }                            
                            else if (tileMap[(nextRow)][(nextCol)] == 1)
                            {
                                tileMap[(nextRow)][(nextCol)] = 2;
                            }                           

                        dg.drawPixels(tilePixels, true, tileCoords[Math.abs(tileMap[(nextRow)][(nextCol)]) - 1], 176, tileX + scrollX - 16, tileY + scrollY - 16, 16, 16, flip, 4444);
                    }
                   // flip is reset after every cell, so only negative cells are mirrored.
                   flip = 0;
    			nextCol++;
	        }

    		nextRow--;
		    tileX = 0;
        }

    }

    //method to check if a rectangle is at least partly within the screen
    private static byte isOnScreen(short pointX, short pointY, byte sizeW, byte sizeH)
    {
        // Returns 0 when the box is at least partly on the 128 x 128 screen, otherwise -1. On each
        // axis the box counts if its start lies between 0 and 128, or if it starts at or before 0
        // and its far edge reaches 0. At x -10 with width 16 the far edge is at 6, so the box is
        // drawn.
        if ((pointX >= 0 && pointX <= 0x0080) || (0 >= pointX && 0 <= pointX + sizeW))
        {
            if ((pointY >= 0 && pointY <= 0x0080) || (0 >= pointY && 0 <= pointY + sizeH))
            {
                return 0;
            }
        }

        return -1;
    }

    /**
     * Returns 0 when the boxes overlap on both axes, otherwise -1. Edges are inclusive, so a box
     * at x 0 with width 10 and a box starting at x 10 count as touching.
     */
    private static byte rectsOverlap(short rectsX1, short rectsY1, byte sizeW1, byte sizeH1, short rectsX2, short rectsY2, byte sizeW2, byte sizeH2)//method to check if two rectangles cross
    {
        if ((rectsX1 >= rectsX2 && rectsX1 <= rectsX2 + sizeW2) || (rectsX2 >= rectsX1 && rectsX2 <= rectsX1 + sizeW1))
        if ((rectsY1 >= rectsY2 && rectsY1 <= rectsY2 + sizeH2) || (rectsY2 >= rectsY1 && rectsY2 <= rectsY1 + sizeH1))
        {
            return 0;
        }

        return -1;
    }

    /**
     * Releases matter only to the down flag and to walking, and they are ignored while paused or
     * dead.
     */
    protected final void keyReleased(int keyCode)//method that detects when key is released
    {
        if (paused == 0 && player.dead == 0)
        {
            handleKey(keyCode, (byte) 1);
        }
    }

    /**
     * released is 0 for a press and 1 for a release. Codes -1 to -4 are the FullCanvas up, down,
     * left and right arrows, handled like keys 2, 8, 4 and 6. Down and the walking keys respond to
     * both presses and releases; kick and the jumps respond to presses only.
     */
    private final void handleKey(int keyCode, byte released)//method that handles a pressed or released key
    {

        if(keyCode == KEY_NUM8 || keyCode == -2)
        {
            option = 0;

            if (released == 0)
            {
                option = 1;
            }
        }

        // Walking keys are ignored while airborne, so direction cannot change in mid-jump.
        if(keyCode == KEY_NUM6 || keyCode == -4)
        {
            if (airborne != 0)
                return;

            // transform is the draw transform: 0 faces right and 0x2000, the horizontal flip,
            // faces left. Pressing against the current facing only turns the player; the next
            // press walks.
            if (player.transform == 0x0000)
            {
                setMoving(released);
                moveDir = 1;
            }
            else
            {
                player.transform = 0x0000;
            }
        }
        else if(keyCode == KEY_NUM4 || keyCode == -3)
        {
            if (airborne != 0)
                return;

            if (player.transform == DirectGraphics.FLIP_HORIZONTAL)
            {
                setMoving(released);
                moveDir = -1;
            }
            else
            {
                player.transform = DirectGraphics.FLIP_HORIZONTAL;
            }
        }

        // Only presses go on to the kick and jump keys.
        if (released != 0)
            return;

        if(keyCode == KEY_NUM5)
        {

            // A kick needs no bullet in flight, no walking and no bullet effect. It shows kick
            // frames 11 to 16 and launches the bullet from the player at 4 px per tick in the
            // facing direction.
            if (bullet.active == 0 && actionState != 1 && bullet.effect == 0)
            {
                pulse = 1;
                player.setFrameRange((byte) 11, (byte) 16);
                bullet.x = player.x;
                bulletWorldX = playerWorldX;
                bullet.y = player.y;
                bulletWorldY = playerWorldY;
                bullet.stepX = 4;

                if (player.transform == 0x0000)
                {
                    bullet.horizontalDir = 1;
                }
                else
                {
                    bullet.horizontalDir = -1;
                }

                bullet.active = 1;
                return;
            }
        }
        else if (keyCode == KEY_NUM2 || keyCode == -1)
        {
            // airborne blocks a new jump until landing. The rise lasts actionLimit 9 ticks at 4
            // px, about 36 px, then run switches to falling.
            if (airborne == 0)
            {
                airborne = 1;
                vertSpeed = 4;
                actionState = 2;
                actionLimit = 9;
                jump = -1;
                player.setFrameRange((byte) 17, (byte) 17);
                return;
            }
        }
        else if(keyCode == KEY_NUM1)
        {
            if (airborne == 0)
            {
                airborne = 1;
                player.transform = DirectGraphics.FLIP_HORIZONTAL;
                jump = -1;
                moveDir = -1;
                actionState = 2;
                actionLimit = 9;
                vertSpeed = 4;
                moveSpeed = 4;
                player.setFrameRange((byte) 17, (byte) 17);
            }
        }

        else if(keyCode == KEY_NUM3)
        {
            if (airborne == 0)
            {
                moveDir = 1;
                airborne = 1;
                player.transform = 0x0000;
                jump = -1;
                actionState = 2;
                actionLimit = 9;
                vertSpeed = 4;
                moveSpeed = 4;
                player.setFrameRange((byte) 17, (byte) 17);
            }
        }
    }

    private final void setMoving(byte released)//sets player state to moving or back to standing
    {
        // A press starts walking only from standing, with speed 4 and walk frames 1 to 10, which
        // are skipped while airborne. A release goes back to the standing frame only when grounded
        // and walking.
        if (released == 0)
        {
            if (actionState == 0)
            {                
                actionState = 1;

                if (airborne == 0)
                    player.setFrameRange((byte) 1, (byte) 10);

                moveSpeed = 4;
                return;
            }
        }
        else if (airborne == 0 && released == 1 && actionState == 1)
        {
            actionState = 0;
            player.setFrameRange((byte) 0, (byte) 0);
        }
    }


    /**
     * Each character becomes its position in the table below: E is 4, X 23, I 8, T 19, digits
     * start at 26 and space is 37. A character not in the table stays 0 and prints as A. paint
     * multiplies the index by the glyph width.
     */
    private static byte[] encodeText(String text)//converts text to font glyph indices
    {
        final char[] alphabet = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', ' ', ':', '!', '='};
        final char[] chars = text.toCharArray();
        final byte[] nums = new byte[chars.length];

        for (byte i = 0; i < chars.length; i++)
        {

            for (byte j = 0; j < alphabet.length; j++)
            {

                if (chars[i] == alphabet[j])
                {
                    nums[i] = j;
                }
            }

        }

        return nums;
    }

    /**
     * Column c covers world x from 16(c - 1) + 1 to 16c. The first column whose right edge reaches
     * playerWorldX + extraX * moveDir is chosen, so x 40 with extraX 8 facing right tests 48 and
     * picks column 3. Only columns 1 to mapWidth - 2 are searched, and if none matches the column
     * stays 0.
     */
    private final void computeTileForPlayer(byte extraX, byte extraY)//find what tile the player is on
    {

        short countX = 0;
        short countY = 0x0080;
        playerTileCol = 0;
        playerTileRow = 0;

        for(byte col = 1; col <= (byte) (mapWidth - 2); col++)//find tile column
        {

            countX += 0x0010;

            if(countX >= (playerWorldX + extraX * moveDir))
            {

                playerTileCol = col;
                break;
            }
        }

        // Rows are searched from mapHeight - 2 upward against 128 - (playerWorldY + extraY). World
        // y 32 with extraY 1 gives 95, which skips the rows at 112 and 96 and stops two rows
        // higher, at 80. If no row matches, the row stays 0.
        for(byte row = (byte) (mapHeight - 2); row >= 1; row--)//find tile row
        {

            countY -= 0x0010;

            if(countY <= (0x0080 - (playerWorldY + extraY)))
            {

                playerTileRow = row;
                break;
            }
        }

    }

    /**
     * Runs the same search as computeTileForPlayer on the bullet's world position and flight
     * direction. The row test always uses bulletWorldY + 4.
     */
    private final void computeTileForBullet(byte extraX, byte extraY)
    {
        short countX = 0;
        short countY = 0x0080;
        bulletTileCol = 0;
        bulletTileRow = 0;

        for(byte col = 1; col <= (byte) (mapWidth - 2); col++)
        {
            countX += 0x0010;

            if(countX >= (bulletWorldX + extraX * bullet.horizontalDir))
            {
                bulletTileCol = col;
                break;
            }

        }

        for(byte row = (byte) (mapHeight - 2); row >= 1; row--)
        {
            countY -= 0x0010;

            if(countY <= (0x0080 - (bulletWorldY + 4)))
            {
                bulletTileRow = row;
                break;
            }

        }

    }

    

    /**
     * Keeps the view following the player. While the view can still scroll, walking moves the
     * world (scrollX and every object) rather than the sprite; at either map end the sprite moves
     * itself. While standing, the sprite slides 4 px per tick back to screen x 32 facing right, or
     * 96 facing left, and the world scrolls with it, so the player's world x ends unchanged once
     * run adds moveSpeed back. Vertical scrolling works the same way with scrollY and mapRow.
     */
    private final void moveWorld()//method to focus on the xy movements
    {
        
        // Standing example: a sprite at x 40 facing right moves to 36 and then 32, where the test
        // stops it.
        if (player.x > 32 && moveDir == 1 && actionState == 0)
        {            

            if (mapCol < (mapWidth - 10))
                moveSpeed = 4;
            
            player.x -= moveSpeed * moveDir;
            playerWorldX -= moveSpeed * moveDir;
        }
                
        if (player.x < 0x0060 && moveDir == -1 && actionState == 0)
        {            

            if (mapCol > 0 && moveDir == -1)
                moveSpeed = 4;
            
            player.x -= moveSpeed * moveDir;
            playerWorldX -= moveSpeed * moveDir;
        }
        
        // Scrolls when heading right while mapCol is below mapWidth - 10 and world x is at least
        // 32, or when heading left while mapCol is above 0 and before the last 64 px. Spike and
        // walker patrol limits shift as well, since they are screen coordinates.
        if ((mapCol < (mapWidth - 10) && moveDir == 1 && playerWorldX >= 32) || (mapCol > 0 && moveDir == -1 && playerWorldX <= (worldWidth - 64)))
        {
                        
                scrollX -= moveSpeed * moveDir;
                bullet.x -= moveSpeed * moveDir;

                for (byte i = 0; i < gems.length; i++)
                {
                    gems[i].x -= moveSpeed * moveDir;
                }

                if (flyer != null)
                    flyer.x -= moveSpeed * moveDir;

                goal.x -= moveSpeed * moveDir;

                if (ringItem != null && ringType != -1)
                    ringItem.x -= moveSpeed * moveDir;

                for (byte i = 0; i < sparks.length; i++)
                {
                    sparks[i].x -= moveSpeed * moveDir;
                }

                if (crystals != null)
                    for (byte i = 0; i < crystals.length; i++)
                    {
                        crystals[i].x -= moveSpeed * moveDir;
                    }

                for (byte i = 0; i < bats.length; i++)
                {
                    bats[i].x -= moveSpeed * moveDir;
                }

                if (bones != null)
                    for (byte i = 0; i < bones.length; i++)
                    {
                        bones[i].x -= moveSpeed * moveDir;
                    }

                if (checkpoints != null)
                    for (byte i = 0; i < checkpoints.length; i++)
                    {
                        checkpoints[i].x -= moveSpeed * moveDir;
                    }

                for (byte i = 0; i < spikes.length; i++)
                {
                    spikes[i].x -= moveSpeed * moveDir;
                    spikes[i].minX -= moveSpeed * moveDir;
                    spikes[i].maxX -= moveSpeed * moveDir;
                }

                for (byte i = 0; i < walkers.length; i++)
                {
                    walkers[i].x -= moveSpeed * moveDir;
                    walkers[i].minX -= moveSpeed * moveDir;
                    walkers[i].maxX -= moveSpeed * moveDir;
                }

                // Moving right at 4 px, scrollX goes 0, -4, -8, -12, -16, then resets to 0 and
                // mapCol rises by one, which is one cell every four ticks.
                if (scrollX <= -0x0010 || scrollX >= 0x0010)
                {
                    scrollX = 0;
                    mapCol += moveDir;

                    if (mapCol >= (mapWidth - 10))
                    {
                        mapCol =  (byte) (mapWidth - 10);

                    }

                    if (mapCol <= 0)
                    {
                        mapCol = 0;
                    }
                }

                // promptStart becomes 1 within 128 px of the world's right end; with worldWidth
                // 800 that is from x 672.
                if (playerWorldX >= (worldWidth - 0x0080))
                    promptStart = 1;
                else
                    promptStart = 0;
        }
        else if ((mapCol == 0 && moveDir == -1 && scrollX < 0) || (mapCol == (mapWidth - 10) && moveDir == 1 && scrollX > 0))
        {
            scrollX -= moveSpeed * moveDir;
            bullet.x -= moveSpeed * moveDir;

            for (byte i = 0; i < gems.length; i++)
            {
                gems[i].x -= moveSpeed * moveDir;
            }

            if (flyer != null)
                flyer.x -= moveSpeed * moveDir;

            goal.x -= moveSpeed * moveDir;

            if (ringItem != null && ringType != -1)
                ringItem.x -= moveSpeed * moveDir;

            for (byte i = 0; i < sparks.length; i++)
            {
                sparks[i].x -= moveSpeed * moveDir;
            }

            if (crystals != null)
                for (byte i = 0; i < crystals.length; i++)
                {
                    crystals[i].x -= moveSpeed * moveDir;
                }

            for (byte i = 0; i < bats.length; i++)
            {
                bats[i].x -= moveSpeed * moveDir;
            }

            if (bones != null)
                for (byte i = 0; i < bones.length; i++)
                {
                    bones[i].x -= moveSpeed * moveDir;
                }

            if (checkpoints != null)
                for (byte i = 0; i < checkpoints.length; i++)
                {
                    checkpoints[i].x -= moveSpeed * moveDir;
                }

            for (byte i = 0; i < spikes.length; i++)
            {
                spikes[i].x -= moveSpeed * moveDir;
                spikes[i].minX -= moveSpeed * moveDir;
                spikes[i].maxX -= moveSpeed * moveDir;
            }

            for (byte i = 0; i < walkers.length; i++)
            {
                walkers[i].x -= moveSpeed * moveDir;
                walkers[i].minX -= moveSpeed * moveDir;
                walkers[i].maxX -= moveSpeed * moveDir;
            }

            if (playerWorldX >= (worldWidth - 0x0080))
                promptStart = 1;
            else
                promptStart = 0;
        } 
        else
        {   
            // Fully scrolled, so the sprite itself moves.
            player.x += moveSpeed * moveDir;
            
            if (playerWorldX >= (worldWidth - 0x0080))
                promptStart = 1;

        }
        
        // While standing, the down flag sets the sprite's resting height. Released, it pulls
        // screen y toward 96; held, it raises y toward 32. Each step is 4 px and also sets vertDir
        // for the vertical scroll below.
        if (player.y < 96 && actionState == 0 && option == 0)
        {
            vertSpeed = 4;
            vertDir = -1;
            player.y -= vertSpeed * vertDir;
            playerWorldY += vertSpeed * vertDir;
        }
        else if (player.y > 32 && actionState == 0 && option == 1)
        {
            vertSpeed = 4;
            vertDir = 1;
            player.y -= vertSpeed * vertDir;
            playerWorldY += vertSpeed * vertDir;
        }
        
        // Vertical scroll while mapRow can still move: up while mapRow is above 9 and world y is
        // at least 32, down while below the last row and more than 64 px from the top. Bones also
        // shift their minY and maxY, which are screen values.
        if ((mapRow > 9 && vertDir == -1 && playerWorldY >= 32) || (mapRow < (mapHeight - 1) && vertDir == 1 && playerWorldY <= (worldHeight - 64)))
        {
                scrollY -= vertSpeed * vertDir;
                bullet.y -= vertSpeed * vertDir;

                for (byte i = 0; i < gems.length; i++)
                {
                    gems[i].y -= vertSpeed * vertDir;
                }

                goal.y -= vertSpeed * vertDir;

                if (flyer != null)
                    flyer.y -= vertSpeed * vertDir;

                if (ringItem != null && ringType != -1)
                    ringItem.y -= vertSpeed * vertDir;

                for (byte i = 0; i < sparks.length; i++)
                {
                    sparks[i].y -= vertSpeed * vertDir;
                }

                if (crystals != null)
                    for (byte i = 0; i < crystals.length; i++)
                    {
                        crystals[i].y -= vertSpeed * vertDir;
                    }

                for (byte i = 0; i < bats.length; i++)
                {
                    bats[i].y -= vertSpeed * vertDir;
                }

                if (checkpoints != null)
                    for (byte i = 0; i < checkpoints.length; i++)
                    {
                        checkpoints[i].y -= vertSpeed * vertDir;
                    }

                if (bones != null)
                    for (byte i = 0; i < bones.length; i++)
                    {
                        bones[i].y -= vertSpeed * vertDir;
                        bones[i].maxY -= vertSpeed * vertDir;
                        bones[i].minY -= vertSpeed * vertDir;
                    }

                for (byte i = 0; i < spikes.length; i++)
                {
                    spikes[i].y -= vertSpeed * vertDir;
                }

                for (byte i = 0; i < walkers.length; i++)
                {
                    walkers[i].y -= vertSpeed * vertDir;
                }
                        
        // At ±16 the offset resets and mapRow moves one row, clamped to 9 to mapHeight - 1.
        if (scrollY >= 0x0010 || scrollY <= -0x0010)
        {
                scrollY = 0;
                mapRow += vertDir;

                if (mapRow <= 9)
                {
                    mapRow = 9;
                }

                if (mapRow >= (mapHeight - 1))
                {                    
                    mapRow = (byte) (mapHeight - 1);
                }                
        }
        }
        else if ((mapRow == (mapHeight - 1) && vertDir == 1 && scrollY > 0) || (mapRow == 9 && vertDir == -1 && scrollY < 0))
        {
                scrollY -= vertSpeed * vertDir;
                bullet.y -= vertSpeed * vertDir;

                for (byte i = 0; i < gems.length; i++)
                {
                    gems[i].y -= vertSpeed * vertDir;
                }

                goal.y -= vertSpeed * vertDir;

                if (flyer != null)
                    flyer.y -= vertSpeed * vertDir;

                if (ringItem != null && ringType != -1)
                    ringItem.y -= vertSpeed * vertDir;

                for (byte i = 0; i < sparks.length; i++)
                {
                    sparks[i].y -= vertSpeed * vertDir;
                }

                if (crystals != null)
                    for (byte i = 0; i < crystals.length; i++)
                    {
                        crystals[i].y -= vertSpeed * vertDir;
                    }

                for (byte i = 0; i < bats.length; i++)
                {
                    bats[i].y -= vertSpeed * vertDir;
                }

                if (checkpoints != null)
                    for (byte i = 0; i < checkpoints.length; i++)
                    {
                        checkpoints[i].y -= vertSpeed * vertDir;
                    }

                if (bones != null)
                    for (byte i = 0; i < bones.length; i++)
                    {
                        bones[i].y -= vertSpeed * vertDir;
                        bones[i].maxY -= vertSpeed * vertDir;
                        bones[i].minY -= vertSpeed * vertDir;
                    }

                for (byte i = 0; i < spikes.length; i++)
                {
                    spikes[i].y -= vertSpeed * vertDir;
                }

                for (byte i = 0; i < walkers.length; i++)
                {
                    walkers[i].y -= vertSpeed * vertDir;
                }
        }
        else
        {
            // No vertical scroll is possible, so the sprite moves itself.
            player.y += vertSpeed * vertDir;
        }
    }


    /**
     * Game keys reach handleKey only while playing, unpaused, alive, not finished and not frozen
     * at the goal. The rest of this method serves the end screens: 5 on the complete screen,
     * letter entry on the new-record screen, and the answer on the continue screen.
     */
    protected final void keyPressed(int keyCode)//method that detects when key is pressed
    {
        if (paused == 0 && screenState == -1 && player.dead == 0 && gameOver == 0 && player.active == 1)
        {
           handleKey(keyCode, (byte) 0);           
        }

        // Either soft key flips paused, whatever the screenState.
        if (paused == 0)
        {
            if (keyCode == (-6) || keyCode == (-7))
            {
                paused = 1;
            }
            
        }
        else if (paused == 1)
        {
            if (keyCode == (-6) || keyCode == (-7))
            {
                paused = 0;
            }
        }


       if (gameOver == 1)
       {
           if (screenState == 0)
           {              
              // 5 confirms the complete screen. answered starts run's 20-tick countdown, sleepMs 1
              // shortens the ticks, and promptStart -1 keeps the prompt visible.
              if (keyCode == KEY_NUM5)
              {
                  bounce = 1;
                  answered = 1;
                  promptStart = -1;
                  sleepMs = 1;
                  playSound((byte) 12, (byte) 1);                
              }
           }
           else if (screenState == 1)
           {
              // Up or right moves to the next letter and wraps Z (25) to A: 25 becomes 26 and then
              // 0.
              if (keyCode == KEY_NUM2 || keyCode == -1 || keyCode == KEY_NUM6 || keyCode == -4)
              {
                 if (initialIndex < alphabet.length)
                 {
                    initialIndex++;
                 }

                 if (initialIndex == alphabet.length)
                 {
                    initialIndex = 0;
                 }
              }
              else if (keyCode == KEY_NUM8 || keyCode == -2 || keyCode == KEY_NUM4 || keyCode == -3)
              {
                 // Down or left moves back and wraps A to Z: 0 becomes -1 and then 25.
                 if (initialIndex >= 0)
                 {
                    initialIndex--;
                 }

                 if (initialIndex == -1)
                 {
                    initialIndex = (byte) (alphabet.length - 1);
                 }
              }

              // The right soft key confirms the shown letter into the current slot. After the
              // third letter, initialPos is 4 and the record is written under the world number.
              // The screen then moves on to the next level, or after level 53 to the ending chosen
              // by the three gem flags.
              if (keyCode == -7 && initialPos < 4)
              {
                  enteredInitials[initialPos - 1] = alphabet[initialIndex];
                  initialPos++;

                  if (initialPos == 4)
                  {
                      // saveHighScore encodes the initials string paint built on its last frame,
                      // which held the two confirmed letters and the cursor letter just confirmed.
                      saveHighScore(worldNum);

                      
                      if (levelId != 53)
                      {
                        bounce = 1;                        
                        screenState = -1;
                        nextLevel();
                      }
                      else if (gem3 == 1 && gem2 == 1 && gem1 == 1)
                      {
                        screenState = 5;
                        repaint(0,0, 0x0080, 0x0080);
                      }
                      else
                      {
                        screenState = 4;
                        repaint(0,0, 0x0080, 0x0080);
                      }
                  }
              }
              else if (keyCode == -6)
              {
                  // The left soft key steps back one slot and puts the cursor on that slot's
                  // confirmed letter.
                  if (initialPos > 1)
                  {
                      initialPos--;
                      char entered = (enteredInitials[initialPos - 1]);
                      initialIndex = -1;

                      for (byte a = 0; a < 26; a++)
                      {
                         if (entered == alphabet[a])
                         {
                            initialIndex = a;
                            break;
                         }
                      }
                  }
              }
              
           }
           else if (screenState == 2)
           {
              // Continue screen: the left soft key answers NO (option 2), the right one YES
              // (option 3). answered blocks a second answer, and sleepMs 5 shortens the 30-tick
              // wait in run.
              if (keyCode == -6 && answered != 1)
              {
                  bounce = 1;
                  answered = 1;
                  option = 2;
                  sleepMs = 5;
                  playSound((byte) 12, (byte) 1);
              }

              if (keyCode == -7 && answered != 1)
              {
                  bounce = 1;
                  answered = 1;
                  option = 3;
                  sleepMs = 5;
                  playSound((byte) 12, (byte) 1);
              }              
           }
       }
       
    }


    /**
     * Draws the frame for gameOver and screenState. During play that is either the intro title or
     * the level; afterwards it is the complete, new-record, continue, game-over or ending screen.
     * Every image is a 4444 pixel array drawn through DirectGraphics from an offset and
     * scanlength, clipped to the 128 x 128 screen.
     */
    public final void paint(Graphics g)//draws all game elements through repaint
    {       
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        byte[] temp;
        


        g.setClip(0, 0, 0x0080, 0x0080);

        if (gameOver == 0)
        {
            if (screenState == -2)
            {
                dg.drawPixels(backgroundPixels, true, 0, 0x0080, 0, 0, 0x0080, 0x0080, 0, 4444);
                g.setColor(0, 0, 0);
                // Black bands cover y 0 to 48 and 79 to 127, leaving a strip for the title at y
                // 59.
                g.fillRect(0, 0, 0x0080, 0x0031);
                g.fillRect(0, 0x004F, 0x0080, 0x0031);
                // Each glyph is copied from offset n * 8 of the font and placed every 8 px from x
                // 30.
                temp = encodeText("LEVEL " + worldNum + "-" + levelNum);

                for(byte i = 0; i < temp.length; i++)
                {
                    dg.drawPixels(fontPixels, true, temp[i] << 3, 321, 30 + (i << 3), 59, 8, 9, 0, 4444);
                }

            }
            else if (screenState == -1)
            {

            // Draw order during play: background, sparks, bones, tiles, wall impact, flags,
            // crystals, spikes, walkers, bullet and player, bats, gems, flyer, ring, exit and
            // goal, tutorial box, flash, HUD, closing bars, pause overlay. Later layers cover
            // earlier ones.
            dg.drawPixels(backgroundPixels, true, 0, 0x0080, 0, 0, 0x0080, 0x0080, 0, 4444);

            if (sparks != null)
            for (byte i = 0; i < sparks.length; i++)
            {
                // Each spark is drawn sparkCounts[i] times, 10 px apart, so sparkCounts needs one
                // entry per spark.
                for (byte j = 0; j < sparkCounts[i]; j++)
                {
                    // Copy j of spark i sits 10 px to the right of copy j - 1.
                    if (isOnScreen((short) (sparks[i].x + j * 10 - 6), (short) (sparks[i].y - 21), (byte) 12, (byte) 21) == 0)
                    {
                        dg.drawPixels(itemPixels, true, 32, 66, sparks[i].x + j * 10 - 6, sparks[i].y - 21, 12, 21, 0, 4444);
                    }
                }

            }

            if (bones != null)
            for (byte i = 0; i < bones.length; i++)
            {
                // Bones are drawn before the tiles, so the level covers them; other enemies are
                // drawn after. invisible toggles every tick while hit, which makes the sprite
                // blink.
                if (isOnScreen((short) (bones[i].x - 8), (short) (bones[i].y - 29), (byte) 16, (byte) 29) == 0 && bones[i].invisible == 0 && bones[i].active == 1
                        && boneCollected[i] == 0)
                {
                    dg.drawPixels(enemyPixels, true, boneSrcX[boneFrameIndex[bones[i].frame]], 95, bones[i].x - 8, bones[i].y - 29, 16, 29, bones[i].transform, 4444);
                }

                if (bones[i].hit == 1)
                {
                     dg.drawPixels(enemyPixels, true, spinFrameSrc[spinIndex[spinTick]], 95, bones[i].x - 6, bones[i].y - 14, 11, 10, 0, 4444);
                }
                else if (bones[i].state == 1)
                {                    
                    dg.drawPixels(spritePixels, true, spriteSrcX[spriteIndex[bones[i].frame]], 32, bones[i].x - 8, bones[i].y - 14, 16, 14, 0, 4444);
                }
                else if (bones[i].state == 2 && boneCollected[i] == 0)
                {
                    // A defeated enemy leaves a pickup. Even indices draw a 15 x 13 image and odd
                    // indices a 10 x 16 image, both centred on the enemy and bobbing by bobOffset.
                    int srcX = 22;
                    int w = 10;
                    int h = 16;

                    if (i % 2 == 0)
                    {
                        srcX = 1428;
                        w = 15;
                        h = 13;
                    }

                    dg.drawPixels(itemPixels, true, srcX, 66, bones[i].x - w / 2, bones[i].y - h - bobOffset, w, h, 0, 4444);
                }
                else if (bones[i].state == 3)
                {
                    dg.drawPixels(spritePixels, true, spriteSrcX[spriteIndex[bones[i].frame]], 32, bones[i].x - 8, bones[i].y - 14, 16, 14, 0, 4444);
                }

                // The splash is drawn at minY + 40 while updateBones sets effect 1, early in a
                // rise and partway down a fall.
                if (bones[i].effect == 1 && bones[i].active == 1)
                    dg.drawPixels(sparkPixels, true, 0, 23, bones[i].x - 12, bones[i].minY + 40, 23, 7, 0, 4444);
            }

            drawLevel(g);

            // The wall-impact spin is drawn at the bullet's position.
            if (shooting == 1)
            {
                dg.drawPixels(enemyPixels, true, spinFrameSrc[spinIndex[spinTick]], 95, bullet.x, bullet.y - 4, 10, 10, 0, 4444);
            }

            // Flags are drawn only in level 11, the one level whose checkpoints loadLevel builds.
            if (levelId == 11)
            {
                dg.drawPixels(flagPixels, true, 0, 25, checkpoints[0].x - 12, checkpoints[0].y - 22, 25, 27, 0, 4444);
                dg.drawPixels(flagPixels, true, 0, 25, checkpoints[1].x - 12, checkpoints[1].y - 22, 25, 27, 0, 4444);
                dg.drawPixels(flagPixels, true, 0, 25, checkpoints[2].x - 12, checkpoints[2].y - 22, 25, 27, 0, 4444);
                dg.drawPixels(flagPixels, true, 0, 25, checkpoints[3].x - 12, checkpoints[3].y - 22, 25, 27, 0, 4444);
                dg.drawPixels(flagPixels, true, 0, 25, checkpoints[4].x - 12, checkpoints[4].y - 22, 25, 27, 0, 4444);
                dg.drawPixels(flagPixels, true, 0, 25, checkpoints[5].x - 12, checkpoints[5].y - 22, 25, 27, 0, 4444);

            }

            if (crystals != null)
            for (byte i = 0; i < crystals.length; i++)
            {
                if (isOnScreen((short) (crystals[i].x - 9), (short) (crystals[i].y - 18), (byte) 19, (byte) 18) == 0)
                {
                    dg.drawPixels(itemPixels, true, 1062, 66, crystals[i].x - 9, crystals[i].y - 18, 19, 18, 0, 4444);
                }                

            }

            if (spikes != null)
            for (byte i = 0; i < spikes.length; i++)
            {
                // A spike's size changes with its frame. updateSpikes copies it into width and
                // height.
                if (isOnScreen((short) (spikes[i].x - spikes[i].width / 2), (short) (spikes[i].y - spikes[i].height), spikes[i].width, spikes[i].height) == 0
                        && spikes[i].invisible == 0 && spikes[i].active == 1 && spikeCollected[i] == 0)
                {
                    dg.drawPixels(enemyPixels, true, spikeSrcX[spikeFrameIndex[spikes[i].frame]], 95, spikes[i].x - spikes[i].width / 2, spikes[i].y - spikes[i].height,
                            spikes[i].width, spikes[i].height, spikes[i].transform, 4444);
                }

                if (spikes[i].hit == 1)
                {
                     dg.drawPixels(enemyPixels, true, spinFrameSrc[spinIndex[spinTick]], 95, spikes[i].x - 11, spikes[i].y - spikes[i].height, 11, 10, 0, 4444);
                }
                else if (spikes[i].state == 1)
                {                    
                    dg.drawPixels(spritePixels, true, spriteSrcX[spriteIndex[spikes[i].frame]], 32, spikes[i].x - 8, spikes[i].y - 14, 16, 14, 0, 4444);
                }
                else if (spikes[i].state == 2 && spikeCollected[i] == 0)
                {
                    int srcX = 22;
                    int w = 10;
                    int h = 16;

                    if (i % 2 == 0)
                    {
                        srcX = 1428;
                        w = 15;
                        h = 13;
                    }

                    dg.drawPixels(itemPixels, true, srcX, 66, spikes[i].x - w / 2, spikes[i].y - h - bobOffset, w, h, 0, 4444);
                }
                else if (spikes[i].state == 3)
                {
                    dg.drawPixels(spritePixels, true, spriteSrcX[spriteIndex[spikes[i].frame]], 32, spikes[i].x - 8, spikes[i].y - 14, 16, 14, 0, 4444);
                }
            }

            if (walkers != null)
            for (byte i = 0; i < walkers.length; i++)
            {
                if (isOnScreen((short) (walkers[i].x - 9), (short) (walkers[i].y - 24), (byte) 18, (byte) 24) == 0
                        && walkers[i].invisible == 0 && walkers[i].active == 1 && walkerCollected[i] == 0)
                {
                    dg.drawPixels(enemyPixels, true, walkerSrcX[walkerFrameIndex[walkers[i].frame]], 95, walkers[i].x - 9, walkers[i].y - 24, 18, 24, walkers[i].transform, 4444);
                }

                if (walkers[i].hit == 1)
                {
                     dg.drawPixels(enemyPixels, true, spinFrameSrc[spinIndex[spinTick]], 95, walkers[i].x - 4, walkers[i].y - 12, 11, 10, 0, 4444);
                }
                else if (walkers[i].state == 1)
                {                    
                    dg.drawPixels(spritePixels, true, spriteSrcX[spriteIndex[walkers[i].frame]], 32, walkers[i].x - 8, walkers[i].y - 14, 16, 14, 0, 4444);
                }
                else if (walkers[i].state == 2 && walkerCollected[i] == 0)
                {
                    int srcX = 22;
                    int w = 10;
                    int h = 16;

                    if (i % 2 == 0)
                    {
                        srcX = 1428;
                        w = 15;
                        h = 13;
                    }

                    dg.drawPixels(itemPixels, true, srcX, 66, walkers[i].x - w / 2, walkers[i].y - h - bobOffset, w, h, 0, 4444);
                }
                else if (walkers[i].state == 3)
                {
                    dg.drawPixels(spritePixels, true, spriteSrcX[spriteIndex[walkers[i].frame]], 32, walkers[i].x - 8, walkers[i].y - 14, 16, 14, 0, 4444);
                }
            }

            if (hidden == 0)
            {

                // The bullet is hidden on flight ticks 20 and 21. For 20 the right side is 20 + 0,
                // and for 21 it is 20 + 1, so both match.
                if (bullet.active == 1 && bulletTimer != (20 + ((bulletTimer % 2))))
                {
                    dg.drawPixels(itemPixels, true, bulletSrcX[bulletSrcIndex[bullet.frame]], 66, bullet.x, bullet.y - 9, 9, 9, bulletRotation[bullet.frame], 4444);
                }

                // The player is not drawn while invisible is 1 (hit blink), while fallen is 1
                // (after falling out) or while the death animation runs.
                if (player.invisible == 0 && player.fallen == 0 && deathTimer == 0 && player.active == 1)
                {
                    dg.drawPixels(characterPixels, true, playerFrameX[playerFrameIndex[player.frame]], 203, player.x - player.width / 2,
                                        player.y - player.height, player.width, player.height, player.transform, 4444);
                }

                // Draws the death animation while deathTimer is non-zero.
                if (deathTimer != 0)
                {
                // The death animation takes one of five (width, height) pairs from deathSize
                // through deathIndex; frames 0 and 1 use 21 x 30.
                dg.drawPixels(deathPixels, true, deathSrcX[deathIndex[player.frame]], 77, player.x - deathSize[deathIndex[player.frame] << 1] / 2,
                                        player.y - deathSize[(deathIndex[player.frame] << 1) + 1], deathSize[deathIndex[player.frame] << 1],
                                        deathSize[(deathIndex[player.frame] << 1) + 1], 0, 4444);
                }

            }
            else
            {
                // After falling out, only a splash at the player's position is drawn.
                if (player.fallen == 1)
                    dg.drawPixels(sparkPixels, true, 0, 23, player.x - 12, player.y - 20, 23, 7, 0, 4444);
            }

            if (bats != null)
            for (byte i = 0; i < bats.length; i++)
            {
                if (isOnScreen((short) (bats[i].x - 4), (short) (bats[i].y - 8), (byte) 9, (byte) 8) == 0)
                {
                    dg.drawPixels(itemPixels, true, batSrcX[batFrameIndex[bats[i].frame]], 66, bats[i].x - 5, bats[i].y - 10, 10, 10, 0, 4444);
                }
            }

            if (gems != null)
            for (byte i = 0; i < gems.length; i++)
            {
                // A collected gem plays the pickup burst while its effect is 1.
                if (isOnScreen((short) (gems[i].x - 8), (short) (gems[i].y - 13), (byte) 16, (byte) 13) == 0 && gems[i].active == 1
                        && gemCollected[i] == 0)
                {
                    dg.drawPixels(itemPixels, true, 1412, 66, gems[i].x - 8, gems[i].y - 13 - bobOffset, 16, 13, 0, 4444);
                }
                else if (gems[i].effect == 1)
                {
                    dg.drawPixels(spritePixels, true, spriteSrcX[spriteIndex[gems[i].frame]], 32, gems[i].x - 8, gems[i].y - 14, 16, 14, 0, 4444);
                }

            }

            if (flyer != null)
            {
               if (isOnScreen((short) (flyer.x - 9), (short) (flyer.y - 9), (byte) 19, (byte) 9) == 0 && flyer.active == 1
                        && flyerHit == 0)
               {
                    dg.drawPixels(itemPixels, true, 44, 66, flyer.x - 9, flyer.y - 9 + flyerBob, 19, 9, 0, 4444);
               }
               else if (flyer.effect == 1)
               {
                    dg.drawPixels(spritePixels, true, spriteSrcX[spriteIndex[flyer.frame]], 32, flyer.x - 9, flyer.y - 9, 16, 14, 0, 4444);
               }

            }

            if (ringItem != null && ringType != -1 && ringHit == 0)
            {

               // The ring image depends on ringType. A sparkle shows during ticks 9 to 15 of the
               // ring's 32-tick cycle.
               if (isOnScreen((short) (ringItem.x - 7), (short) (ringItem.y - 11), (byte) 14, (byte) 11) == 0 && ringItem.active == 1)
               {
                   int srcX = 0;

                   if (ringType == 1)
                   {
                       srcX = 69;
                   }
                   else if (ringType == 2)
                   {
                       srcX = 83;
                   }
                   else if (ringType == 3)
                   {
                       srcX = 97;
                   }
                   
                    dg.drawPixels(uiPixels, true, srcX, 120, ringItem.x - 7, ringItem.y - 11 - bobOffset, 14, 11, 0, 4444);

                    if (ringItem.ticks > 8 && ringItem.ticks < 16)
                        dg.drawPixels(uiPixels, true, 63, 120, ringItem.x - 8, ringItem.y - 11 - bobOffset, 6, 6, 0, 4444);

               }
               else if (ringItem.effect == 1)
               {
                   dg.drawPixels(spritePixels, true, spriteSrcX[spriteIndex[ringItem.frame]], 32, ringItem.x - 7, ringItem.y - 11, 16, 14, 0, 4444);
               }

            }

            
            if (exitOpen == 1 && winPixels != null)
            {

                  // The EXIT hint and the arrow at the right edge blink with timer, showing on
                  // ticks 5 to 19 of each 32. They are hidden near the world's end, where
                  // promptStart is 1.
                  if (promptStart == 0 && timer > 4 && timer < 20)
                  {
                      for (byte i = 0; i < exitLabel.length; i++)
                      {
                          dg.drawPixels(fontPixels, true, exitLabel[i] << 3, 321, 80 + (i << 3), 60, 8, 9, 0, 4444);
                      }

                      dg.drawPixels(itemPixels, true, 603, 66, 115, 59, 11, 7, DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_270, 4444);
                  }

                  // Goal frames 0 to 5 draw two pickup bursts one above the other; frames 6 to 11
                  // draw them 10 px left and right of centre. Both rotate through rotations.
                  if (goalShadow.active == 1)
                  {
                      dg.drawPixels(winPixels, true, goalSrcX[goalFrameIndex[goalShadow.frame]], 72, goal.x - goalWidth[goalFrameIndex[goalShadow.frame]] / 2, goal.y - 35,
                            goalWidth[goalFrameIndex[goalShadow.frame]], 35, 0, 4444);
                  }

                    if (goal.frame >= 0 && goal.frame <= 5 && goal.active == 1)
                    {
                        dg.drawPixels(spritePixels, true, spriteSrcX[goalSpriteIndex[goal.frame]], 32, goal.x - 8, goal.y - 38, 16, 14, rotations[goal.frame], 4444);
                        dg.drawPixels(spritePixels, true, spriteSrcX[goalSpriteIndex[goal.frame]], 32, goal.x - 8, goal.y - 14, 16, 14, rotations[goal.frame], 4444);

                    }

                    if (goal.frame >= 6 && goal.frame <= 11 && goal.active == 1)
                    {


                        dg.drawPixels(spritePixels, true, spriteSrcX[goalSpriteIndex[goal.frame]], 32, goal.x - 8 - 10, goal.y - 14 - 12, 16, 14, rotations[goal.frame], 4444);
                        dg.drawPixels(spritePixels, true, spriteSrcX[goalSpriteIndex[goal.frame]], 32, goal.x - 8 + 10, goal.y - 14 - 12, 16, 14, rotations[goal.frame], 4444);
                    }



                  }

                  if (levelId == 11)
                  {
                    // The first checkpoint whose state is 1 picks the message.
                    if (checkpoints[0].state == 1)
                    {
                       messageLines[0] = encodeText("WELCOME! MOVE");
                       messageLines[1] = encodeText("MAUI BY PRESSING");
                       messageLines[2] = encodeText("KEY 4:WALK LEFT OR");
                       messageLines[3] = encodeText("KEY 6:WALK RIGHT");
                    }
                    else if (checkpoints[1].state == 1)
                    {
                       messageLines[0] = encodeText("JUMP BY PRESSING");
                       messageLines[1] = encodeText("KEY 2:JUMP UP OR");
                       messageLines[2] = encodeText("KEY 1:JUMP LEFT OR");
                       messageLines[3] = encodeText("KEY 3:JUMP RIGHT");
                    }
                    else if (checkpoints[2].state == 1)
                    {
                       messageLines[0] = encodeText("LOTS OF FOES HERE");
                       messageLines[1] = encodeText("IN LHASA WORLD!");
                       messageLines[2] = encodeText("ATTACK THEM USING");
                       messageLines[3] = encodeText("KEY 5:KICK B-BALL");
                    }
                    else if (checkpoints[3].state == 1)
                    {
                       messageLines[0] = encodeText("COLLECT ALL TEN ");
                       messageLines[1] = encodeText("BONES AND FIND THE");
                       messageLines[2] = encodeText("RING TO FINISH THE");
                       messageLines[3] = encodeText("LEVEL! GOOD LUCK!");
                    }
                    else if (checkpoints[4].state == 1)
                    {
                       messageLines[0] = encodeText("MAUI LOVES FRUITS!");
                       messageLines[1] = encodeText("EAT THEM FOR");
                       messageLines[2] = encodeText("ADDITIONAL SCORES!");
                       messageLines[3] = encodeText(" ");
                    }
                    else if (checkpoints[5].state == 1)
                    {
                       messageLines[0] = encodeText("3 LEGENDARY GEMS ");
                       messageLines[1] = encodeText("ARE SCATTERED HERE");
                       messageLines[2] = encodeText("IN LHASA WORLD!");
                       messageLines[3] = encodeText("FIND THEM ALL!");
                    }
                    
                  // A translucent box shows the message in the small font, 5 px per glyph and 8 px
                  // per line.
                  if (checkpoints[0].state == 1 || checkpoints[1].state == 1 || checkpoints[2].state == 1 || checkpoints[3].state == 1 || checkpoints[4].state == 1 || checkpoints[5].state == 1)
                  {
                       dg.setARGBColor(0xaa000000);
                       g.fillRect(16, 26, 98, 40);
                       dg.setARGBColor(0xeeffffff);
                       g.drawRect(16, 26, 98, 40);
                       
                       for (byte i = 0; i < 4; i++)
                       {
                           for (byte j = 0; j < messageLines[i].length; j++)
                           {
                            dg.drawPixels(smallFontPixels, true, messageLines[i][j] * 7, 287, 20 + j * 5, 31 + (i << 3), 7, 7, 0, 4444);
                           }
                       }                        
                  }                     

                  }

            // The flash colour for this step of endPhase 1 covers the whole screen.
            if (endPhase == 1)
            {
                dg.setARGBColor(flashColors[endTimer]);
                g.fillRect(0, 0, 0x0080, 0x0080);
            }

            // HUD: a translucent 13 px bar with three empty gem slots that gem1 to gem3 fill, then
            // the gem, bone and life counters.
            dg.setARGBColor(0x99000000);
            g.fillRect(0, 0, 0x0080, 13);

            dg.drawPixels(uiPixels, true, 53, 120, 116, 3, 10, 7, 0, 4444);
            dg.drawPixels(uiPixels, true, 53, 120, 105, 3, 10, 7, 0, 4444);
            dg.drawPixels(uiPixels, true, 53, 120, 94, 3, 10, 7, 0, 4444);

            if (gem3 == 1)
                dg.drawPixels(uiPixels, true, 43, 120, 116, 3, 10, 7, 0, 4444);

            if (gem2 == 1)
                dg.drawPixels(uiPixels, true, 33, 120, 105, 3, 10, 7, 0, 4444);

            if (gem1 == 1)
                dg.drawPixels(uiPixels, true, 23, 120, 94, 3, 10, 7, 0, 4444);

            dg.drawPixels(uiPixels, true, 11, 120, 61, 2, 12, 10, 0, 4444);
                                    
                
            // Offset 161 is glyph 23 of the small font, the X drawn before each count.
            dg.drawPixels(smallFontPixels, true, 161, 287, 74, 3, 7, 7, 0, 4444);
            
            for (byte i = 0; i < gemsText.length; i++)
            {                
                dg.drawPixels(smallFontPixels, true, gemsText[i] * 7, 287, 80 + (i << 2), 3, 7, 7, 0, 4444);
            }

            dg.drawPixels(uiPixels, true, 0, 120, 30, 2, 11, 10, 0, 4444);

            dg.drawPixels(smallFontPixels, true, 161, 287, 43, 3, 7, 7, 0, 4444);

            for (byte i = 0; i < bonesText.length; i++)
            {
                dg.drawPixels(smallFontPixels, true, bonesText[i] * 7, 287, 49 + (i << 2), 3, 7, 7, 0, 4444);
            }

            dg.drawPixels(itemPixels, true, 1509, 66, 2, 3, 9, 8, 0, 4444);

            int ySrc = 0;
            int yDraw = 0;
            int h = 0;

            // The health image shrinks with hitPoints, and yDraw keeps its bottom at y 11: 3 + 8,
            // 6 + 5 and 8 + 3.
            if (hitPoints == 3)
            {
                ySrc = 594;
                h = 8;
                yDraw = 3;
            }
            else if (hitPoints == 2)
            {
                ySrc = 792;
                h = 5;
                yDraw = 6;
            }
            else if (hitPoints == 1)
            {
                ySrc = 924;
                h = 3;
                yDraw = 8;
            }

            if (hitPoints != 0)
            dg.drawPixels(itemPixels, true, ySrc, 66, 2, yDraw, 9, h, 0, 4444);

            dg.drawPixels(smallFontPixels, true, 161, 287, 12, 3, 7, 7, 0, 4444);

            for (byte i = 0; i < livesText.length; i++)
            {
                dg.drawPixels(smallFontPixels, true, livesText[i] * 7, 287, 18 + (i << 2), 3, 7, 7, 0, 4444);
            }

            // Closing bars: at endTimer t the black rectangle starts at y 62 - 5t with height 10t,
            // so t 14 covers y -8 to 132, the whole screen.
            if (endPhase == 2 && endTimer >= 0)
            {
                g.setColor(0, 0, 0);
                g.fillRect(0, 62 - endTimer * 5, 0x0080, 0x0000 + endTimer * 10);
            }

            if (paused == 1)
            {
                dg.setARGBColor(0xAA000000);
                g.fillRect(0, 0, 0x0080, 0x0080);

                temp = encodeText("PAUSE");

                for(byte i = 0; i < temp.length; i++)
                {
                    // Text is centred on x 64; PAUSE has 5 glyphs, so it starts at 64 - 20 = 44.
                    dg.drawPixels(fontPixels, true, temp[i] << 3, 321, 64 - (temp.length << 2) + (i << 3), 59, 8, 9, 0, 4444);
                }
            }

            }

        }

       // End screens, drawn while gameOver is 1.
       if (gameOver == 1)
       {
           if (screenState == 0)
           {
              dg.drawPixels(backgroundPixels, true, 0, 0x0080, 0, 0, 0x0080, 0x0080, 0, 4444);              


              temp = encodeText("LEVEL " + worldNum + "-" + levelNum);

              for(byte i = 0; i < temp.length; i++)
              {
                  dg.drawPixels(fontPixels, true, temp[i] << 3, 321, 30 + (i << 3), 3, 8, 9, 0, 4444);
              }

              temp = encodeText("COMPLETE!");

              for(byte i = 0; i < temp.length; i++)
              {
                  dg.drawPixels(fontPixels, true, temp[i] << 3, 321, 30 + (i << 3), 15, 8, 9, 0, 4444);
              }

              dg.setARGBColor(0xAA000000);
              g.fillRect(8, 26, 0x0070, 0x00058);

              dg.setARGBColor(0xeeffffff);
              g.drawRect(8, 26, 0x0070, 0x0058);

              dg.drawPixels(uiPixels, true, 111, 120, 13, 29, 9, 9, 0, 4444);
              // Time bonus line; 125000 ms reads 02:05 X 10  = 1250.
              temp = encodeText(formatTime(timeLeft) + " X 10  = " + ((timeLeft / 1000) * 10));

              for(byte i = 0; i < temp.length; i++)
              {
                 dg.drawPixels(smallFontPixels, true, temp[i] * 7, 287, 24 + i * 5, 30, 7, 7, 0, 4444);
              }

              dg.drawPixels(uiPixels, true, 11, 120, 12, 43, 12, 10, 0, 4444);

              
              // An extra space before single-digit counts keeps the columns aligned.
              if (gemCount < 10)
                 temp = encodeText(" X  " + gemCount + " X 150 = " + (gemCount * 150));
              else
                 temp = encodeText(" X " + gemCount + " X 150 = " + (gemCount * 150));

              for(byte i = 0; i < temp.length; i++)
              {
                 dg.drawPixels(smallFontPixels, true, temp[i] * 7, 287, 24 + i * 5, 44, 7, 7, 0, 4444);
              }

              dg.drawPixels(uiPixels, true, 0, 120, 12, 56, 11, 10, 0, 4444);

              if (boneCount < 10)
                temp = encodeText(" X  " + boneCount + " X 500 = " + (boneCount * 500));
              else
                temp = encodeText(" X " + boneCount + " X 500 = " + (boneCount * 500));

              for(byte i = 0; i < temp.length; i++)
              {
                 dg.drawPixels(smallFontPixels, true, temp[i] * 7, 287, 24 + i * 5, 58, 7, 7, 0, 4444);
              }

              dg.drawPixels(itemPixels, true, 594, 66, 13, 72, 9, 8, 0, 4444);

              if (lives < 10)
              temp = encodeText(" X  " + lives + " X 100 = " + (lives * 100));
              else
              temp = encodeText(" X " + lives + " X 100 = " + (lives * 100));

              for(byte i = 0; i < temp.length; i++)
              {
                 dg.drawPixels(smallFontPixels, true, temp[i] * 7, 287, 24 + i * 5, 72, 7, 7, 0, 4444);
              }

              temp = encodeText("--------------------");

              for(byte i = 0; i < temp.length; i++)
              {
                 dg.drawPixels(smallFontPixels, true, temp[i] * 7, 287, 13 + i * 5, 81, 7, 7, 0, 4444);
              }

              temp = encodeText("YOUR SCORE IS: " + levelScore);

              for(byte i = 0; i < temp.length; i++)
              {
                 dg.drawPixels(smallFontPixels, true, temp[i] * 7,287, 16 + i * 5, 91, 7, 7, 0, 4444);
              }

              temp = null;
              
              // Glyph 37 is a space. The gem icon and the message appear only in ring levels and
              // only on even timer values, so the line blinks.
              if (gem3 == 1 || gem2 == 1 || gem1 == 1)
              {
                  temp = encodeText("YOU GOT THE     GEM");
              }
              else
              {
                  temp = new byte[]{37};                  
              }

              if (timer % 2 == 0)
              {
                 
                 if (ringType == 3 && gem3 == 1)
                    dg.drawPixels(uiPixels, true, 43, 120, 79, 103, 10, 7, 0, 4444);

                 if (ringType == 2 && gem2 == 1)
                    dg.drawPixels(uiPixels, true, 33, 120, 79, 103, 10, 7, 0, 4444);

                 if (ringType == 1 && gem1 == 1)
                    dg.drawPixels(uiPixels, true, 23, 120, 79, 103, 10, 7, 0, 4444);

                 if (ringType != -1)
                 for(byte i = 0; i < temp.length; i++)
                 {
                   dg.drawPixels(smallFontPixels, true, temp[i] * 7, 287, 16 + i * 5, 103, 7, 7, 0, 4444);
                 }

              }

              temp = encodeText("PRESS -5- KEY");

              // The prompt appears once timer is greater than promptStart. Glyphs at positions 0,
              // 3, 6 and so on move opposite to the rest, and all directions flip when timer is a
              // multiple of 3. bounce stays 0 until 5 is pressed, so the text holds still until
              // then.
              if (timer > promptStart)
              for(byte i = 0; i < temp.length; i++)
              {
                 if (i % 3 == 0)
                 {
                     wobble = 1;
                 }
                 else
                 {
                     wobble = -1;
                 }

                 if (timer % 3 == 0)
                 {
                     wobble = (byte) -wobble;
                 }

                  dg.drawPixels(fontPixels, true, temp[i] << 3, 321, 12 + (i << 3), 0x0074 + wobble * bounce, 8, 9, 0, 4444);
              }              
           }
           else if (screenState == 1)
           {
              dg.drawPixels(backgroundPixels, true, 0, 0x0080, 0, 0, 0x0080, 0x0080, 0, 4444);

              dg.setARGBColor(0xAA000000);
              g.fillRect(8, 17, 0x0070, 0x00058);

              dg.setARGBColor(0xeeffffff);
              g.drawRect(8, 17, 0x0070, 0x0058);


              temp = encodeText("NEW RECORD!");

              if (timer > 3)
              for(byte i = 0; i < temp.length; i++)
              {
                  dg.drawPixels(fontPixels, true, temp[i] << 3, 321, 23 + (i << 3), 5, 8, 9, 0, 4444);

              }

              temp = encodeText("-LEVEL SCORE-");

              for(byte i = 0; i < temp.length; i++)
              {
                  dg.drawPixels(fontPixels, true, temp[i] << 3, 321, 13 + (i << 3), 22, 8, 9, 0, 4444);

              }

              temp = encodeText("" + totalScore);

              for(byte i = 0; i < temp.length; i++)
              {
                  dg.drawPixels(fontPixels, true, temp[i] << 3, 321, 45 + (i << 3), 40, 8, 9, 0, 4444);

              }

              temp = encodeText("-INITIALS-");

              for(byte i = 0; i < temp.length; i++)
              {
                  dg.drawPixels(fontPixels, true, temp[i] << 3, 321, 24 + (i << 3), 58, 8, 9, 0, 4444);

              }

              char init1 = ' ';
              char init2 = ' ';
              char init3 = ' ';
              
              if (initialPos == 1)
              {
                  init1 = alphabet[initialIndex];
              }
              else if (initialPos == 2)
              {
                  init2 = alphabet[initialIndex];
                  init1 = enteredInitials[0];
              }
              else if (initialPos == 3)
              {
                  init3 = alphabet[initialIndex];
                  init2 = enteredInitials[1];
                  init1 = enteredInitials[0];
              }

              // Rebuilt every frame from the confirmed letters plus the cursor letter for the
              // current slot; later slots stay blank.
              char[] initialsChar = new char[] {init1, init2, init3};

              for (byte i = 0; i < 3; i++)
              {
                  initials = new String(initialsChar);
              }
              
              temp = encodeText(initials);

              int draw = 0;

              // The arrows sit over the current slot. Glyphs start at x 51, 8 px apart, and each
              // arrow is placed 2 px left of its glyph.
              if (initialPos == 1)
              {
                   draw = 49;
              }
              else if (initialPos == 2)
              {
                   draw = 57;
              }
              else if (initialPos == 3)
              {
                   draw = 65;
              }

              // pulse moves the two arrows apart and back together.
              dg.drawPixels(itemPixels, true, 603, 66, draw, 93 + pulse, 11, 7, 0, 4444);
              dg.drawPixels(itemPixels, true, 603, 66, draw, 77 - pulse, 11, 7, DirectGraphics.ROTATE_180, 4444);

              for(byte i = 0; i < temp.length; i++)
              {
                  dg.drawPixels(fontPixels, true, temp[i] << 3, 321, 51 + (i << 3), 84, 8, 9, 0, 4444);
              }

              // BACK is offered once a letter is confirmed. On the third slot OK replaces NEXT,
              // and the method returns after drawing it.
              if (initialPos > 1)
              {
                  temp = encodeText("BACK");

                  for(byte i = 0; i < temp.length; i++)
                  {
                         if (i % 3 == 0)
                         {
                             wobble = 1;
                         }
                         else
                         {
                             wobble = -1;
                         }

                         if (timer % 3 == 0)
                         {
                             wobble = (byte) -wobble;
                         }

                         if (option == 2)
                            dg.drawPixels(fontPixels, true, temp[i] << 3, 321, 2 + (i << 3), 0x0075 + wobble * bounce, 8, 9, 0, 4444);
                         else
                            dg.drawPixels(fontPixels, true, temp[i] << 3, 321, 2 + (i << 3), 0x0075, 8, 9, 0, 4444);
                  }

              }

              if (initialPos == 3)
              {
                  temp = encodeText("OK");

                  for(byte i = 0; i < temp.length; i++)
                  {
                         if (i % 3 == 0)
                         {
                             wobble = 1;
                         }
                         else
                         {
                             wobble = -1;
                         }

                         if (timer % 3 == 0)
                         {
                             wobble = (byte) -wobble;
                         }

                         if (option == 3)
                            dg.drawPixels(fontPixels, true, temp[i] << 3, 321, 0x006E + (i << 3), 0x0075 + wobble * bounce, 8, 9, 0, 4444);
                         else
                            dg.drawPixels(fontPixels, true, temp[i] << 3, 321, 0x006E + (i << 3), 0x0075, 8, 9, 0, 4444);
                  }

                  return;
              }

              temp = encodeText("NEXT");

              for(byte i = 0; i < temp.length; i++)
              {
                         if (i % 3 == 0)
                         {
                             wobble = 1;
                         }
                         else
                         {
                             wobble = -1;
                         }

                         if (timer % 3 == 0)
                         {
                             wobble = (byte) -wobble;
                         }

                         if (option == 3)
                            dg.drawPixels(fontPixels, true, temp[i] << 3, 321, 0x005F + (i << 3), 0x0075 + wobble * bounce, 8, 9, 0, 4444);
                         else
                            dg.drawPixels(fontPixels, true, temp[i] << 3, 321, 0x005F + (i << 3), 0x0075, 8, 9, 0, 4444);
              }
           }
           else if (screenState == 2)
           {
              dg.drawPixels(backgroundPixels, true, 0, 0x0080, 0, 0, 0x0080, 0x0080, 0, 4444);

              temp = encodeText("CONTINUE:");

              for(byte i = 0; i < temp.length; i++)
              {
                  dg.drawPixels(fontPixels, true, temp[i] << 3, 321, 29 + (i << 3), 54, 8, 9, 0, 4444);
              }

              // The countdown always shows two digits, so 9 reads 09.
              if (jump < 10)
              temp = encodeText("0" + jump);
              else
              temp = encodeText(jump + "");

              for(byte i = 0; i < temp.length; i++)
              {
                  dg.drawPixels(fontPixels, true, temp[i] << 3, 321, 58 + (i << 3), 70, 8, 9, 0, 4444);
              }

              temp = encodeText("NO");

              for(byte i = 0; i < temp.length; i++)
              {

                     if (i % 3 == 0)
                     {
                         wobble = 1;
                     }
                     else
                     {
                         wobble = -1;
                     }

                     if (timer % 3 == 0)
                     {
                         wobble = (byte) -wobble;
                     }

                     // The chosen answer wobbles once bounce is 1.
                     if (option == 2)
                        dg.drawPixels(fontPixels, true, temp[i] << 3, 321, 2 + (i << 3), 0x0073 + wobble * bounce, 8, 9, 0, 4444);
                     else
                        dg.drawPixels(fontPixels, true, temp[i] << 3, 321, 2 + (i << 3), 0x0073, 8, 9, 0, 4444);

              }

              temp = encodeText("YES");

              for(byte i = 0; i < temp.length; i++)
              {
                     if (i % 3 == 0)
                     {
                         wobble = 1;
                     }
                     else
                     {
                         wobble = -1;
                     }

                     if (timer % 3 == 0)
                     {
                         wobble = (byte) -wobble;
                     }

                     if (option == 3)
                        dg.drawPixels(fontPixels, true, temp[i] << 3, 321, 102 + (i << 3), 0x0073 + wobble * bounce, 8, 9, 0, 4444);
                     else
                        dg.drawPixels(fontPixels, true, temp[i] << 3, 321, 102 + (i << 3), 0x0073, 8, 9, 0, 4444);
              }


           }
           else if (screenState == 3)
           {
               g.setColor(0, 0, 0);
               g.fillRect(0, 0, 0x0080, 0x0080);

               // Draws an 84 x 14 region of the image that run loads into itemPixels just before
               // switching to this screen.
               if (itemPixels != null)
               dg.drawPixels(itemPixels, true, 0, 84, 22, 57, 84, 14, 0, 4444);
           }
           else if (screenState == 4)
           {
               dg.drawPixels(backgroundPixels, true, 0, 0x0080, 0, 0, 0x0080, 0x0080, 0, 4444);
               dg.setARGBColor(0x88000000);
               g.fillRect(0, 0, 0x0080, 0x0080);

               // Ten centred lines, 11 px apart from y 8.
               byte[][] lines = new byte[10][0];

               lines[0] = encodeText("CONGRATS! YOU");
               lines[1] = encodeText("FINISHED THE");
               lines[2] = encodeText("GAME!");
               lines[3] = encodeText(" ");
               lines[4] = encodeText("BUT YOU DID NOT");
               lines[5] = encodeText("GET ALL THE");
               lines[6] = encodeText("GEMS!");
               lines[7] = encodeText(" ");
               lines[8] = encodeText("THANKS FOR");
               lines[9] = encodeText("PLAYING!");

               for (byte i = 0; i < 10; i++)
               {
                  for (byte j = 0; j < lines[i].length; j++)
                  {
                      dg.drawPixels(fontPixels, true, lines[i][j] << 3, 321, 64 - (lines[i].length << 2) + (j << 3), 8 + i * 11, 8, 9, 0, 4444);
                  }
               }
           }

           else if (screenState == 5)
           {
               dg.drawPixels(backgroundPixels, true, 0, 0x0080, 0, 0, 0x0080, 0x0080, 0, 4444);
               dg.setARGBColor(0x88000000);
               g.fillRect(0, 0, 0x0080, 0x0080);

               byte[][] lines = new byte[10][0];

               lines[0] = encodeText("CONGRATS! YOU");
               lines[1] = encodeText("FINISHED THE");
               lines[2] = encodeText("GAME!");
               lines[3] = encodeText(" ");
               lines[4] = encodeText("YOU GOT ALL");
               lines[5] = encodeText("THE GEMS! YOUR");
               lines[6] = encodeText("THE BEST!");
               lines[7] = encodeText(" ");
               lines[8] = encodeText("THANKS FOR");
               lines[9] = encodeText("PLAYING!");

               for (byte i = 0; i < 10; i++)
               {
                  for (byte j = 0; j < lines[i].length; j++)
                  {
                      dg.drawPixels(fontPixels, true, lines[i][j] << 3, 321, 64 - (lines[i].length << 2) + (j << 3), 8 + i * 11, 8, 9, 0, 4444);
                  }                  
               }
               
           }
       }
    }



    /**
     * Game loop. The first loop runs while gameOver is 0. The intro waits, loads the level and
     * switches to play. Each play tick then updates the ring, bullet, items, enemies, end
     * sequence, goal, player and death in that order, repaints and sleeps sleepMs. The second loop
     * runs the end screens while gameOver is 1. The -1 set by restartGame ends both loops and lets
     * this thread finish.
     */
    public final void run()//the main thread method that controls everything
    {      

        while(gameOver == 0)
        {            
            if (screenState == -2)
            {
                // At 80 ms per tick the intro holds for about 21 * 80 = 1680 ms before loading.
                if (++timer > 20)
                {

                    timer = 0;

                    try
                    {                        
                        // Level resources are named by world and level, such as /32.
                        loadLevel("/" + worldNum + levelNum, fileSizes[levelIndex]);
                        tilePixels = toPixels(Image.createImage("/t"));                        
                        characterPixels = toPixels(Image.createImage("/c"));
                        spritePixels = toPixels(Image.createImage("/ia"));
                        uiPixels = toPixels(Image.createImage("/ui"));                        
                        sparkPixels = toPixels(Image.createImage("/sp"));
                        smallFontPixels = toPixels(Image.createImage("/f2"));                        
                                              
                    }
                    catch (IOException e) {}

                    // A 50 x 20 map gives a world of 800 x 320 px.
                    worldWidth = (short) (mapWidth << 4);
                    worldHeight = (short) (mapHeight << 4);
                    mapRow = (byte) (mapHeight - 1);                    

                    initTileCoords();
                    livesText = encodeText("" + lives);
                    bonesText = encodeText("" + boneCount);
                    gemsText = encodeText("" + gemCount);                    
                    // Started once per canvas. This branch runs only once, because screenState
                    // leaves -2 at its end and nothing sets it back.
                    refreshThread.start(); //start refresh thread

                    sleepMs = 1;

                    // exitOpen can be restored from the save, in which case the exit image is
                    // needed at once.
                    if (exitOpen == 1)
                    {
                        try
                        {
                            winPixels = toPixels(Image.createImage("/r"));
                        }
                        catch (IOException e) {}

                    }
                    
                    screenState = -1;

                }

            }
            else if (screenState == -1 && paused == 0)
            {

                if (++animTick >= 8)//tile animation tick
                    animTick = 0;

                if (ringItem != null && ringType != -1)
                {
                    if (++ringItem.ticks >= 32)
                    {
                        ringItem.ticks = 0;
                    }

                    // The player's hitbox is 12 x 17 px. With width 29 and height 34 it spans x -
                    // 5 to x + 7 and y - 24 to y - 7, smaller than the drawn image. Every pickup
                    // and contact test uses this box.
                    if (rectsOverlap((short) (ringItem.x - 7), (short) (ringItem.y - 11 - bobOffset), (byte) 14, (byte) 11, (short) (player.x - player.width / 2 + 9), (short) (player.y - player.height + 10), (byte) 12, (byte) 17) == 0
                        && ringItem.active == 1 && ringHit == 0)
                    {
                        ringItem.active = 0;
                        ringItem.effect = 1;

                        // The ring sets the gem flag of its slot, and ringHit prevents a second
                        // pickup.
                        if (ringType == 1)
                            gem1 = 1;
                        else if (ringType == 2)
                            gem2 = 1;
                        else if (ringType == 3)
                            gem3 = 1;

                        ringHit = 1;
                        ringItem.setFrameRange((byte) 0, (byte) 4);
                        playSound((byte) 6, (byte) 1);

                    }

                    // effect 1 plays the pickup animation for about 12 ticks, once.
                    if (++ringItem.timer < 12 && ringItem.effect == 1)
                        ringItem.nextFrame();
                    else
                    {
                        ringItem.timer = 0;
                        ringItem.effect = 0;
                    }

                }

                
                        if (++bulletAnimTimer >= 4)//bullet rotation
                        {
                            bullet.nextFrame();
                            bulletAnimTimer = 0;
                        }

        
                        if (bullet.active == 1)
                        {
                            if (++bulletTimer >= 30)
                            {
                                bulletTimer = 0;
                                bullet.active = 0;
                            }
                        }
         
                        // The bullet's cell is looked up every tick, in flight or not. When the
                        // player faces left, a second lookup moves the probe by -12 times the
                        // bullet's direction and replaces the first.
                        computeTileForBullet((byte) 0, (byte) 4);

                        if (player.transform == DirectGraphics.FLIP_HORIZONTAL)
                        {
                            computeTileForBullet((byte) (-12), (byte) 4);
                        }

                        // Class 2 tiles stop the bullet and start the impact spin.
                        if (tileMap[bulletTileRow][bulletTileCol] != 0)
                        {
                                if (tileTypes[Math.abs(tileMap[bulletTileRow][bulletTileCol]) - 1] == 2 && bullet.active ==1)
                                {
                                    bulletTimer = 0;
                                    bullet.active = 0;
                                    shooting = 1;                                    
                                }
                        }

                        if (shooting == 1)
                        {
                            // spinTick counts 1 to 5 during the spin; the post-increment test
                            // resets it on the sixth tick.
                            if (spinTick++ >= 5)
                            {
                                shooting = 0;
                                spinTick = 0;
                            }
                        }                    
                    
                   if (bullet.active == 1)
                   {
                       // The bullet moves stepX px per tick, 4 after a kick; horizontalDir is +1 or
                       // -1 for direction.
                       bullet.x += bullet.stepX * bullet.horizontalDir;
                       bullet.y -= bullet.stepY * bullet.verticalDir;
                       bulletWorldX += bullet.stepX * bullet.horizontalDir;
                       bulletWorldY -= bullet.stepY * bullet.verticalDir;
                   }


                 if (bullet != null)
                 {
                     updateGems();
                 }

               

                 if (flyer != null)
                 {
                       // Touching the flyer adds a life and plays its burst for about 12 ticks.
                       if (++flyerTimer > 7)
                       {
                           flyerBob = (byte) (((flyerBob + 1) % 3) + 1);
                           flyerTimer = 0;
                       }

                       if (rectsOverlap((short) (flyer.x - 9), (short) (flyer.y - 9), (byte) 19, (byte) 9, (short) (player.x - player.width / 2 + 9), (short) (player.y - player.height + 10),
                               (byte) 12, (byte) 17) == 0 && flyer.active == 1 && flyerHit == 0)
                       {
                           flyerHit = 1;
                           flyer.active = 0;
                           flyer.effect = 1;
                           flyer.setFrameRange((byte) 0, (byte) 4);                           
                           lives++;
                           livesText = encodeText("" + lives);
                           playSound((byte) 9, (byte) 1);
                       }

                       if (++flyer.timer < 12 && flyer.effect == 1)
                           flyer.nextFrame();
                       else
                       {
                           flyer.timer = 0;
                           flyer.effect = 0;
                       }
                       
                 }

                 if (bats != null)
                 {
                     updateBats();
                 }

                 // Checkpoints update only in level 11, and only once their image has loaded.
                 if (levelId == 11 && flagPixels != null && gameOver == 0)
                 {
                    updateCheckpoints();
                 }

                 if (crystals != null && gameOver == 0)
                 {
                    updateCrystals();
                 }

                if (bones != null && gameOver == 0)
                {
                    updateBones();
                }

                if (spikes != null && gameOver == 0)
                {
                    updateSpikes();
                }

                if (walkers != null && gameOver == 0)
                {
                    updateWalkers();
                }

                // Phase 1 flashes for 7 ticks and hides the goal at the solid white step. Phase 2
                // waits 30 ticks at sleepMs 10, closes the bars over 14 more, and then finishes
                // the level.
                if (gameOver == 0)//end sequence
                {
                    if (endPhase == 1)
                    {
                        if (endTimer < 6)
                        {
                            endTimer++;

                            if (endTimer == 3)
                            {
                                goalShadow.active = 0;
                                goal.active = 0;
                            }
                           
                        }
                        else
                        {
                           endPhase = 2;
                           endTimer = -30;
                           sleepMs = 10;
                        }
                    }
                    else if (endPhase == 2)
                    {
                        if (endTimer < 14)
                        {
                          endTimer++;
                        }
                        else
                        {
                            // gameOver 1 ends the play loop. The complete screen starts with
                            // promptStart 2, so the prompt waits a few ticks.
                            gameOver++;
                            // Example: 10 gems, 5 bones, 3 lives and 125000 ms left give 1500 +
                            // 2500 + 300 + 1250 = 5550.
                            levelScore = (int) ((gemCount * 150) + (boneCount * 500) + (lives * 100) + ((timeLeft / 1000) * 10));
                            totalScore += levelScore;
                            endTimer = 0;
                            timer = 0;
                            screenState = 0;
                            sleepMs = 20;
                            promptStart = 2;
                        }
                    }
                    
                }

                //goal animation
                if (goalShadow != null && gameOver == 0)
                {
                    // The goal only counts after every gem is taken, which is what sets
                    // exitOpen.
                    if (exitOpen == 1 && player.dead == 0)
                    {
                        goal.nextFrame();
                        goalShadow.nextFrame();

                        if (++timer >= 32)
                        {
                            timer = 0;
                        }

                        // The goal's box is 32 x 8 at its base. Touching it freezes the player and
                        // starts phase 1.
                        if (rectsOverlap((short) (goal.x - 16), (short) (goal.y - 8), (byte) 32, (byte) 8, (short) (player.x - player.width / 2 + 9), (short) (player.y - player.height + 10), (byte) 12, (byte) 17) == 0
                                && player.active == 1)
                        {
                            player.active = 0;
                            vertDir = 0;
                            vertSpeed = 0;
                            jump = 0;
                            moveDir = 0;
                            moveSpeed = 0;
                            player.hit = 0;
                            endPhase = 1;
                            sleepMs = 50;
                            promptStart = 1;
                            playSound((byte) 4, (byte) 1);
                        }

                    }

                }

                if (gameOver == 0 && player.active == 1)
                {

                    if (player.hit == 1)
                    {

                        // After a hit the player blinks and is immune for 31 ticks; every hurt
                        // check requires hit 0.
                        if (++player.timer < 32)
                        {

                            if (player.timer % 2 == 0)
                            {
                                player.invisible = 1;
                            }
                            else
                            {
                                player.invisible = 0;
                            }


                        }
                        else
                        {
                            player.timer = 0;
                            player.hit = 0;
                        }

                    }

                    if (player.dead == 0)//horizontal movement and wall checks
                    {
                        // While walking or rising, the cell 8 px ahead (4 px when facing left) at
                        // the feet is checked, and class 2 stops sideways motion for this tick.
                        if (actionState == 1 || actionState == 2)
                        {
                            computeTileForPlayer((byte) 8, (byte) 1);

                            if (player.transform == DirectGraphics.FLIP_HORIZONTAL)
                                computeTileForPlayer((byte) 4, (byte) 1);

                            if (tileMap[playerTileRow][playerTileCol] != 0 && tileTypes[Math.abs(tileMap[playerTileRow][playerTileCol]) - 1] == 2)
                                moveSpeed = 0;
                        }

                        // While falling, the probe looks farther ahead, 15 px (7 px facing left),
                        // and both class 1 and class 2 stop sideways motion.
                        if (actionState == -1)
                        {
                            computeTileForPlayer((byte) 15, (byte) 1);

                            if (player.transform == DirectGraphics.FLIP_HORIZONTAL)
                                computeTileForPlayer((byte) 7, (byte) 1);

                            if (tileMap[playerTileRow][playerTileCol] != 0 && tileTypes[Math.abs(tileMap[playerTileRow][playerTileCol]) - 1] == 2)
                                moveSpeed = 0;

                            if (tileMap[playerTileRow][playerTileCol] != 0 && tileTypes[Math.abs(tileMap[playerTileRow][playerTileCol]) - 1] == 1)
                                moveSpeed = 0;
                        }

                        // The player cannot go within 8 px of the world's left edge or within 40
                        // px of its right edge.
                        if ((playerWorldX <= 8 && moveDir == -1) || (playerWorldX >= worldWidth - 40 && moveDir == 1))
                            moveSpeed = 0;

                        // moveWorld must run first because its standing slide subtracts from
                        // playerWorldX, and the next line adds that amount back.
                        moveWorld();
                        playerWorldX += moveSpeed * moveDir;
                        playerWorldY -= vertSpeed * vertDir;
                    }

                    player.nextFrame();

                    if (player.dead == 0)//jumping, falling and landing
                    {
                        // Landing needs a class 1 cell at the feet and playerWorldY on a 16 px
                        // boundary, which 4 px steps reach exactly.
                        if (jump == 1)
                        {
                            vertDir = 1;
                            computeTileForPlayer((byte) 0, (byte) 0);

                            if (tileMap[playerTileRow][playerTileCol] != 0 && tileTypes[Math.abs(tileMap[playerTileRow][playerTileCol]) - 1] == 1
                                    && playerWorldY % 16 == 0)
                            {
                                player.setFrameRange((byte) 0, (byte) 0);
                                jump = 0;
                                vertSpeed = 0;
                                moveSpeed = 0;
                                actionState = 0;
                            }
                        }
                        else if (jump == -1)
                        {
                            vertDir = -1;
                        }
                        else
                        {
                            vertDir = 0;
                            computeTileForPlayer((byte) 0, (byte) 0);

                            if (tileMap[playerTileRow][playerTileCol] == 0)
                            {
                                vertSpeed = 4;
                                jump = 1;
                                airborne = 1;
                                vertDir = 1;
                                actionState = -1;
                                player.setFrameRange((byte) 17, (byte) 17);
                            }
                        }

                        if (actionState == 0)
                        {
                            airborne = 0;
                            moveSpeed = 0;
                        }
                        else if (actionState == 2 && ++actionCount == actionLimit)
                        {
                            actionCount = 0;
                            jump = 1;
                            actionState = -1;
                        }

                        // The kick pose ends after 6 ticks and returns to the standing or jump
                        // frame.
                        if (pulse == 1 && ++pulseCount == 6)
                        {
                            pulseCount = 0;

                            if (actionState == 0)
                                player.setFrameRange((byte) 0, (byte) 0);
                            else if (actionState == 2 || actionState == -1)
                                player.setFrameRange((byte) 17, (byte) 17);

                            pulse = 0;
                        }
                    }

                    // Reaching floorY means the player fell out of the level. The player stays
                    // hidden there while player.ticks counts up, and dies once it reaches 5.
                    if (player.y == floorY && player.dead == 0)//fell to the bottom of the level
                    {
                        // The fall sound plays once, because hidden is set on the same tick.
                        if (hidden == 0)
                            playSound((byte) 8, (byte) 1);

                        if (++player.ticks < 5)
                        {
                            vertDir = 0;
                            vertSpeed = 0;
                            jump = 0;
                            moveDir = 0;
                            moveSpeed = 0;
                            player.hit = 0;
                            hidden = 1;
                            player.fallen = 1;
                            player.invisible = 1;
                        }
                        else
                        {
                            player.fallen = 0;

                            // Falling out costs a life directly, and hitPoints 0 removes the
                            // health image.
                            if (lives > 0)
                            {
                                player.dead = 1;//kill the player
                                lives--;
                                hitPoints = 0;
                            }
                        }
                    }

                }

                if (player.dead == 1)
                {
                    // After 20 death ticks, records 1 and 2 are saved so the next canvas keeps the
                    // lost life and the collected items; resume 0 makes that canvas reload them.
                    if (++deathTimer > 20)
                    {
                        deathTimer = 1;
                        hitPoints = 3;
                        saveRecord((byte) 1, (byte) 1);
                        saveRecord((byte) 1, (byte) 2);
                        resume = 0;

                        // With lives left the level restarts. Otherwise a continue is spent and
                        // the continue screen opens with a count of 10. With no continues either,
                        // progress resets and the game-over screen opens.
                        if (lives != 0)
                        {
                            restartGame();
                        }
                        else if (continues > 0)
                        {
                            jump = 10;
                            continues--;
                            gameOver++;
                            screenState = 2;
                            repaint(0, 0, 0x0080, 0x0080);
                        }
                        else
                        {
                            // Progress is reset only in memory, and the item sheet is replaced for
                            // the game-over screen.
                            lives = 0;
                            continues = 0;
                            resetProgress();
                            System.gc();

                            try
                            {
                                itemPixels = toPixels(Image.createImage("/go"));
                            }
                            catch (IOException e) {}

                            gameOver++;
                            screenState = 3;
                        }
                    }
                    else
                    {
                        repaint(2, 3, 40, 9);
                    }
                }


            }//end controller

            // serviceRepaints waits for paint to finish before the tick sleeps.
            repaint(0, 0, 0x0080, 0x0080);
            serviceRepaints();

            try
            {
                Thread.sleep(sleepMs);
            }
            catch (Exception e){}

        }


        while(gameOver == 1)
        {                         
            // On the three screens that take an answer, pulse cycles 2, 1, 3 every 6 ticks.
            if (screenState == 0 || screenState == 1 || screenState == 2)
            {
                if (++timer > 5)
                {
                    timer = 0;
                    pulse = (byte) (((pulse + 1) % 3) + 1);
                }
            }

            if (answered == 1 && screenState == 0)
            {
                // The screen moves on 20 ticks after 5 is pressed.
                if (++endTimer >= 20)
                {
                    // After a world's third level, the world's high score is read. Record number
                    // world of store a holds 3 initial bytes followed by an int.
                    if ((((levelId % 10) == 3)))
                    {
                        byte stageNum = (byte) (levelId / 10);

                        try
                        {
                            RecordStore store = RecordStore.openRecordStore("a", false);
                            byte[] scores = new byte[8];
                            store.getRecord(stageNum, scores, 0);
                            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(scores));

                            try
                            {
                                stream.skipBytes(3);
                                highScore = stream.readInt();
                            }
                            catch (IOException e) {}

                            store.closeRecordStore();
                            store = null;
                            System.gc();
                        }
                        catch (RecordStoreException e) {}


                        // A higher total opens initials entry. Otherwise play goes to the next
                        // level, or after level 53 to the ending chosen by the three gem flags.
                        if (totalScore > highScore)//new high score
                        {
                            screenState = 1;
                            jump = 0;
                        }
                        else if (levelId != 53)
                            nextLevel();
                        else if (gem3 == 1 && gem2 == 1 && gem1 == 1)
                        {
                            screenState = 5;
                        }
                        else
                        {
                            screenState = 4;

                            try
                            {
                                backgroundPixels = toPixels(Image.createImage("/s"));
                            }
                            catch (IOException e) {}
                        }


                    }
                    else
                    {                        
                        if (levelId != 53)
                            nextLevel();
                        else if (gem3 == 1 && gem2 == 1 && gem1 == 1)
                        {
                            screenState = 5;
                        }
                        else if (gem3 == 1 && gem2 == 1 && gem1 == 1)
                        {
                            screenState = 5;
                        }
                        else
                        {
                            screenState = 4;

                            try
                            {
                                backgroundPixels = toPixels(Image.createImage("/s"));
                            }
                            catch (IOException e) {}
                        }
                                                
                    }
                }

            }
            else if (answered == 1 && screenState == 2)
            {
                // The continue answer takes effect 30 ticks after it is given.
                if (++endTimer < 30)
                {
                    repaint(0, 0, 0x0080, 0x0080);
                }
                else
                {
                    // YES restores full lives and a fresh clock, keeps the continue already spent,
                    // and restarts with resume 1, so the new canvas clears the level's collected
                    // flags.
                    if (option == 3)
                    {
                        lives = 3;
                        hitPoints = 3;
                        timeLeft = 300000;
                        ringHit = 0;
                        flyerHit = 0;
                        boneCount = 0;
                        gemCount = 0;
                        exitOpen = 0;
                        saveRecord((byte) 1, (byte) 1);
                        saveRecord((byte) 1, (byte) 2);
                        resume = 1;

                        restartGame();
                    }
                    else if (option == 2)
                    {
                        // NO resets progress and shows the game-over screen.
                        try
                        {
                            itemPixels = toPixels(Image.createImage("/go"));
                        }
                        catch (IOException e) {}

                        resetProgress();
                        screenState = 3;
                    }
                }
            }

            repaint(0, 0, 0x0080, 0x0080);
            serviceRepaints();

            try
            {
                Thread.sleep(sleepMs);
            }
            catch (Exception e){}

        }

    }

    /**
     * A flag's state is 1 only while the player's hitbox overlaps its 25 x 27 box and the player
     * is standing; walking or jumping clears it.
     */
    private void updateCheckpoints()
    {
       for (byte b = 0; b < checkpoints.length; b++)
        {
            if (rectsOverlap((short) (checkpoints[b].x - 12), (short) (checkpoints[b].y - 27), (byte) 25, (byte) 27, (short) (player.x - player.width / 2 + 9), (short) (player.y - player.height + 10),
                   (byte) 12, (byte) 17) == 0 && actionState == 0)
           {
                                       
                checkpoints[b].state = 1;
           }
           else
           {
                checkpoints[b].state = 0;
           }

        }

    }

    /**
     * Puts the run back to a new game in memory only; nothing is written to the record stores.
     */
    private void resetProgress()
    {
        hitPoints = 3;
        lives = 3;
        continues = 3;
        timeLeft = 300000;
        totalScore = 0;
        levelScore = 0;
        boneCount = 0;
        gemCount = 0;
        ringHit = 0;
        flyerHit = 0;
        exitOpen = 0;
        gem1 = 0;
        gem2 = 0;
        gem3 = 0;
        levelId = 11;   
    }

    /**
     * Overwrites record worldNumber of store a with the initials and totalScore. If store a cannot
     * be opened or the record cannot be set, nothing is written.
     */
    private final void saveHighScore(byte worldNumber)// Write Record Score
    {
      try
      {
          RecordStore store = RecordStore.openRecordStore("a", false);          
          byte[] scores = encodeScore(encodeText(initials), totalScore);          
          store.setRecord(worldNumber, scores, 0, scores.length);
          store.closeRecordStore();
          System.gc();
      }
      catch (RecordStoreException e) {}
    }

    /**
     * Builds seven bytes: the three glyph indices of the initials, then the score as a big-endian
     * int. run reads this layout back by skipping three bytes.
     */
    private static byte[] encodeScore(byte[] initials, int score)// encodes a score record
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);

      try
      {          
          for (byte i = 0; i < 3; i++)
          {
              output.writeByte(initials[i]);
          }
          
          output.writeInt(score);
      }
      catch (IOException e) {}

      return bytes.toByteArray();
    }
 
    /**
     * Moves levelId and levelIndex one step along the level order; level 53, the fifteenth, has no
     * next and stays. Per-level counters reset. totalScore restarts after a world's third level,
     * because levelNum still holds the finished level, so finishing 2-3 clears it. All three save
     * records are written, and resume 1 starts the next canvas with nothing collected.
     */
    private final void nextLevel()
    {
        byte[] levelCodes = new byte[] {11, 12, 13, 21, 22, 23, 31, 32, 33, 41, 42, 43, 51, 52, 53};

        for (byte a = 0; a < levelCodes.length; a++)
        {
            if (levelCodes[a] == levelId && a != 14)
            {
                levelId = levelCodes[a + 1];
                levelIndex = (byte) (a + 1);
                break;
            }
        }
        
        ringHit = 0;
        flyerHit = 0;
        timeLeft = 300000;
        hitPoints = 3;
        boneCount = 0;
        gemCount = 0;
        exitOpen = 0;

        if (levelNum == 3)
            totalScore = 0;

        saveRecord((byte) 1, (byte) 1);
        saveRecord((byte) 1, (byte) 2);
        saveRecord((byte) 1, (byte) 3);
        resume = 1;

        restartGame();
    }

     /**
      * Sets gameOver to -1 so this canvas's run loop ends, and drops the sound and large arrays so
      * memory can be reclaimed before the replacement loads its images. It then builds the new
      * canvas with startFlag 1 for the current levelIndex and resume, and shows it.
      */
     private final void restartGame()
     {
        gameOver = -1;
        refreshThread = null;
        gameThread = null;
        flashColors = null;
        fileSizes = null;
        if (sound != null)
            sound.release();
        sound = null;
        soundData = null;       
        tilePixels = null;
        tileCoords = null;        
        backgroundPixels = null;
        tileMap = null;
        tileTypes = null;
        smallFontPixels = null;
        fontPixels = null;
        uiPixels = null;        
        characterPixels = null;
        playerFrameX = null;
        playerFrameIndex = null;
        bullet = null;
        bulletSrcX = null;
        bulletRotation = null;
        bulletSrcIndex = null;
        bones = null;
        enemyPixels = null;
        boneSrcX = null;
        boneFrameIndex = null;
        spikes = null;
        spikeSrcX = null;
        spikeFrameIndex = null;
        spikeSize = null;
        walkers = null;
        walkerSrcX = null;
        walkerFrameIndex = null;
        batSrcX = null;
        batFrameIndex = null;
        bats = null;
        sparks = null;
        crystals = null;
        gems = null;
        ringItem = null;
        flyer = null;
        itemPixels = null;
        sparkCounts = null;
        savedCodes = null;
        exitLabel = null;
        goalShadow = null;
        goal = null;
        winPixels = null;
        sparkPixels = null;
        spritePixels = null;
        rotations = null;
        deathSrcX = null;
        spinFrameSrc = null;
        goalWidth = null;
        goalFrameIndex = null;
        goalSrcX = null;
        spriteIndex = null;
        spriteSrcX = null;
        spinIndex = null;
        goalSpriteIndex = null;
        deathSize = null;
        deathIndex = null;
        deathPixels = null;
        livesText = null;
        bonesText = null;
        gemsText = null;
        gemCollected = null;
        spikeCollected = null;
        boneCollected = null;
        walkerCollected = null;
              
        System.gc();

        midlet.canvas = new GameCanvas(display, midlet, levelIndex, (byte) 1, resume);
        display.setCurrent(midlet.canvas);
        
        midlet.controller =  null;
        gameThread = null;
        refreshThread = null;
        display = null;
        System.gc();        
     }

    /**
     * Steps the shared bob, collects any gem the player touches, and plays each burst for up to 12
     * ticks. It opens the exit when gemCount equals the number of gems. gemCount comes from save
     * record 1, so a restored count can open the exit on the first tick.
     */
    private final void updateGems()//method that handles the item life cycle
    {
       
        if (++bobTimer > 7)
        {
            bobOffset = (byte) (((bobOffset + 1) % 3) + 1);
            bobTimer = 0;
        }

        for(byte i = 0; i < gems.length; i++)
        {
              if (rectsOverlap((short) (gems[i].x - 8), (short) (gems[i].y - 13 - bobOffset), (byte) 16, (byte) 13, (short) (player.x - player.width / 2 + 9), (short) (player.y - player.height + 10),
                  (byte) 12, (byte) 17) == 0 && gems[i].active == 1 && gemCollected[i] == 0)
              {
                    gemCollected[i] = 1;
                    gems[i].effect = 1;
                    gems[i].setFrameRange((byte) 0, (byte) 4);
                    gemCount++;                    
                    gemsText = encodeText("" + gemCount);
                   
                    playSound((byte) 3, (byte) 1);
              }

              if (++gems[i].timer < 12 && gems[i].effect == 1)
                    gems[i].nextFrame();
              else
              {
                    gems[i].timer = 0;
                    gems[i].effect = 0;
              }

        }
        
       // The goal image is loaded at this point, and promptStart 0 lets the EXIT hint show.
       if (gemCount == gems.length && exitOpen == 0)
       {
           exitOpen = 1;
           
           try
           {
                winPixels = toPixels(Image.createImage("/r"));
           }
           catch (IOException e){}

           promptStart = 0;
       }
        
    }

    /**
     * Crystals only hurt: contact while the player is not immune and not dead calls hurtPlayer.
     */
    private final void updateCrystals()
    {
        for (byte i = 0; i < crystals.length; i++)
        {
            if (rectsOverlap((short) (crystals[i].x - 9), (short) (crystals[i].y - 18), (byte) 19, (byte) 18, (short) (player.x - player.width / 2 + 9), (short) (player.y - player.height + 10),
                    (byte) 12, (byte) 17) == 0 && crystals[i].active == 1 && player.hit == 0 && player.dead == 0)
            {
                hurtPlayer();
            }

        }
        
    }

    /**
     * Every 4 ticks each bat steps a frame and jitters. nextInt() % 2 is -1, 0 or 1 because Java's
     * remainder keeps the sign, and the shift turns that into a move of -2, 0 or 2 px on each
     * axis.
     */
    private final void updateBats()
    {

        if (++batTimer >= 4)
        {

                        for (byte i = 0; i < bats.length; i++)
                        {
                            bats[i].nextFrame();

                            Random random = new Random();
                            bats[i].horizontalDir = (byte) (random.nextInt() % 2);
                            bats[i].verticalDir = (byte) (random.nextInt() % 2);
                            bats[i].x += bats[i].horizontalDir << 1;
                            bats[i].y -= bats[i].verticalDir << 1;
                        }

                        batTimer = 0;
        }

    }

    /**
     * Enemy states in state: 0 alive, 1 dying (12 ticks), 2 pickup waiting (with active 2), 3
     * pickup animation, 4 done. hit 1 marks the 15-tick hit blink.
     */
    private final void updateBones()
    {

                // nextFrame runs for every bone on every tick, whatever its state; only living
                // bones move.
                for (byte i = 0; i < bones.length; i++)
                {

                    bones[i].nextFrame();

                    if (bones[i].active == 1 && bones[i].state == 0 && boneCollected[i] == 0)
                    {

                         // transform serves as both direction and draw transform. While 0 the bone
                         // rises until y reaches minY. It then alternates 0x2000 and 180 while
                         // falling, drawn rotated 180 degrees, until y reaches maxY, and returns
                         // to 0. effect marks the ticks drawn with the splash.
                         if (bones[i].transform == 0x0000 && bones[i].y > bones[i].minY)
                         {
                             bones[i].verticalDir = 1;
                             bones[i].transform = 0;
                             if (++bones[i].timer < 5)
                             {
                                bones[i].effect = 1;
                             }
                             else
                             {
                                bones[i].effect = 0;
                             }
                         }
                         else
                         {
                             bones[i].transform = DirectGraphics.FLIP_HORIZONTAL;
                             bones[i].timer = 0;
                         }


                         if (bones[i].transform == DirectGraphics.FLIP_HORIZONTAL && bones[i].y < bones[i].maxY)
                         {
                             bones[i].verticalDir = -1;
                             bones[i].transform = DirectGraphics.ROTATE_180;

                             if ((bones[i].maxY - bones[i].y) < 40 && (bones[i].maxY - bones[i].y) > 30)
                                 bones[i].effect = 1;
                             else
                                 bones[i].effect = 0;
                             
                         }
                         else
                         {
                             bones[i].transform = 0;
                         }
                        

                        // verticalDir 1 lowers y, moving the bone up, by stepY px.
                        bones[i].y -= bones[i].stepY * bones[i].verticalDir;
                    }

                    // Contact hurts only while the bone is alive, the player is neither immune nor
                    // dead, and the player has not fallen out.
                    if (rectsOverlap((short) (bones[i].x - 8), (short) (bones[i].y - 29), (byte) 16, (byte) 29, (short) (player.x - player.width / 2 + 9), (short) (player.y - player.height + 10),
                               (byte) 12, (byte) 17) == 0 && bones[i].active == 1 && player.hit == 0
                               && player.dead == 0 && hidden == 0 && boneCollected[i] == 0)
                    {
                        hurtPlayer();
                    }

                    // A bullet hit uses the bullet's 9 x 9 box above bullet.y. It removes the
                    // bullet and starts the blink.
                    if (rectsOverlap((short) (bones[i].x - 8), (short) (bones[i].y - 29), (byte) 16, (byte) 29, bullet.x, (short) (bullet.y - 9), (byte) 9, (byte) 9) == 0 && bones[i].active == 1
                            && bones[i].hit == 0 && bullet.active == 1 && boneCollected[i] == 0)
                    {
                        bones[i].hit = 1;
                        bulletTimer = 0;
                        bullet.active = 0;
                        playSound((byte) 7, (byte) 1);
                    }

                    // The blink lasts 15 ticks, and each enemy under a hit also advances the
                    // shared spinTick.
                    if (bones[i].hit == 1)
                    {
                             if (++bones[i].ticks < 16)
                             {
                                if (bones[i].ticks % 2 == 0)
                                {
                                   bones[i].invisible = 1;
                                }
                                else
                                {
                                   bones[i].invisible = 0;
                                }

                                if (spinTick++ >= 5)
                                {
                                   spinTick = 0;
                                }

                             }
                             else
                             {
                                 bones[i].ticks = 0;
                                 bones[i].hit = 0;

                                 // Each extra hit left in extraHits costs one more blink cycle
                                 // before death.
                                 if (bones[i].extraHits > 0)
                                 {
                                     bones[i].extraHits--;
                                 }
                                 else
                                 {
                                    bones[i].active = 2;
                                    bones[i].state = 1;
                                    bones[i].setFrameRange((byte) 0, (byte) 4);
                                    bones[i].timer = 0;
                                 }
                             }
                    }

                    // Dying plays frames until timer reaches 12, then the reward waits in state 2.
                    if (bones[i].state == 1)
                    {
                        if (++bones[i].timer < 12)
                        {
                            bones[i].nextFrame();
                        }
                        else
                        {
                            bones[i].timer = 0;
                            bones[i].state = 2;
                            bones[i].setFrameRange((byte) 0, (byte) 0);
                        }
                    }
                    else if (bones[i].state == 2 && boneCollected[i] == 0)
                    {
                        // Touching the reward's 10 x 13 box adds it to boneCount and starts the
                        // burst.
                        if (rectsOverlap((short) (bones[i].x - 5), (short) (bones[i].y - 13 - bobOffset), (byte) 10, (byte) 13, (short) (player.x - player.width / 2 + 9), (short) (player.y - player.height + 10),
                       (byte) 12, (byte) 17) == 0 && bones[i].active == 2)
                        {
                            boneCollected[i] = 1;
                            bones[i].active = 0;
                            bones[i].effect = 2;
                            bones[i].state = 3;                            
                            bones[i].setFrameRange((byte) 0, (byte) 4);
                            boneCount++;                            
                            bonesText = encodeText("" + boneCount);                            
                            bones[i].timer = 0;
                            playSound((byte) 5, (byte) 1);
                        }
                    }
                    else if (bones[i].state == 3)
                    {
                        if (++bones[i].timer < 12 && bones[i].effect == 2)
                            bones[i].nextFrame();
                        else
                        {
                            bones[i].timer = 0;
                            bones[i].effect = 0;
                            bones[i].state++;
                        }
                    }

                }
            
    }

    /**
     * Follows the same life cycle as updateBones, but spikes patrol sideways between minX and maxX
     * at stepX, and their hitbox follows the frame size. Their reward also adds to boneCount.
     */
    private final void updateSpikes()
    {

        for (byte i = 0; i < spikes.length; i++)
        {
                    if (spikes[i].active == 1 && spikes[i].state == 0 && spikeCollected[i] == 0)
                    {
                             spikes[i].nextFrame();

                             //hitbox size follows the current frame
                             spikes[i].width = spikeSize[spikeFrameIndex[spikes[i].frame] << 1];
                             spikes[i].height = spikeSize[(spikeFrameIndex[spikes[i].frame] << 1) + 1];

                             // The spike moves right while flipped and left of maxX, then turns
                             // left until x reaches minX. transform stays the draw flip throughout.
                             if (spikes[i].transform == DirectGraphics.FLIP_HORIZONTAL && spikes[i].x < spikes[i].maxX)
                             {
                                   spikes[i].horizontalDir = 1;
                                   spikes[i].transform = DirectGraphics.FLIP_HORIZONTAL;
                             }
                             else
                             {
                                   spikes[i].transform = 0;
                             }

                             if (spikes[i].transform == 0x0000 && spikes[i].x > spikes[i].minX)
                             {
                                   spikes[i].horizontalDir = -1;
                                   spikes[i].transform = 0;
                             }
                             else
                             {
                                   spikes[i].transform = DirectGraphics.FLIP_HORIZONTAL;
                             }

                             spikes[i].x += spikes[i].stepX * spikes[i].horizontalDir;

                    }

                    if (rectsOverlap((short) (spikes[i].x - spikes[i].width / 2), (short) (spikes[i].y - spikes[i].height), spikes[i].width, spikes[i].height, (short) (player.x - player.width / 2 + 9), (short) (player.y - player.height + 10),
                               (byte) 12, (byte) 17) == 0 && spikes[i].active == 1 && player.hit == 0
                               && player.dead == 0 && spikeCollected[i] == 0)
                    {
                        hurtPlayer();
                    }

                    // The first hit raises the spike's speed to 4 px; extraHits 1 means a second
                    // hit is needed.
                    if (rectsOverlap((short) (spikes[i].x - spikes[i].width / 2), (short) (spikes[i].y - spikes[i].height), spikes[i].width, spikes[i].height, bullet.x, (short) (bullet.y - 9), (byte) 9, (byte) 9) == 0
                            && spikes[i].active == 1 && spikes[i].hit == 0 && bullet.active == 1 && spikeCollected[i] == 0)
                    {
                        spikes[i].hit = 1;
                        spikes[i].stepX = 4;
                        bulletTimer = 0;
                        bullet.active = 0;
                        playSound((byte) 7, (byte) 1);
                    }

                    if (spikes[i].hit == 1)
                    {
                             if (++spikes[i].ticks < 16)
                             {
                                if (spikes[i].ticks % 2 == 0)
                                {
                                   spikes[i].invisible = 1;
                                }
                                else
                                {
                                   spikes[i].invisible = 0;
                                }

                                if (spinTick++ >= 5)
                                {
                                   spinTick = 0;
                                }
                             }
                             else
                             {
                                 spikes[i].ticks = 0;
                                 spikes[i].hit = 0;

                                 if (spikes[i].extraHits > 0)
                                 {
                                     spikes[i].extraHits--;
                                 }
                                 else
                                 {
                                    spikes[i].active = 2;
                                    spikes[i].state = 1;
                                    spikes[i].setFrameRange((byte) 0, (byte) 4);
                                    spikes[i].timer = 0;
                                 }
                             }
                    }
                    else if (spikes[i].state == 1)
                    {
                        if (++spikes[i].timer < 12)
                        {
                            spikes[i].nextFrame();
                        }
                        else
                        {
                            spikes[i].timer = 0;
                            spikes[i].state = 2;
                            spikes[i].setFrameRange((byte) 0, (byte) 0);
                        }
                    }
                    else if (spikes[i].state == 2 && spikeCollected[i] == 0)
                    {
                        if (rectsOverlap((short) (spikes[i].x - 5), (short) (spikes[i].y - 13 - bobOffset), (byte) 10, (byte) 13, (short) (player.x - player.width / 2 + 9), (short) (player.y - player.height + 10),
                       (byte) 12, (byte) 17) == 0 && spikes[i].active == 2)
                        {
                            spikeCollected[i] = 1;
                            spikes[i].active = 0;
                            spikes[i].effect = 2;
                            spikes[i].state = 3;
                            spikes[i].setFrameRange((byte) 0, (byte) 4);
                            boneCount++;
                            bonesText = encodeText("" + boneCount);
                            spikes[i].timer = 0;
                            playSound((byte) 5, (byte) 1);
                        }
                    }
                    else if (spikes[i].state == 3)
                    {
                        if (++spikes[i].timer < 12 && spikes[i].effect == 2)
                            spikes[i].nextFrame();
                        else
                        {
                            spikes[i].timer = 0;
                            spikes[i].effect = 0;
                            spikes[i].state++;
                        }
                    }

        }
        

    }

    /**
     * Follows the same patrol and life cycle as updateSpikes, with a fixed 18 x 24 box. Walker
     * rewards also add to boneCount.
     */
    private final void updateWalkers()
    {

        for (byte i = 0; i < walkers.length; i++)
        {
                    if (walkers[i].active == 1 && walkers[i].state == 0 && walkerCollected[i] == 0)
                    {
                             walkers[i].nextFrame();

                             if (walkers[i].transform == DirectGraphics.FLIP_HORIZONTAL && walkers[i].x < walkers[i].maxX)
                             {
                                   walkers[i].horizontalDir = 1;
                                   walkers[i].transform = DirectGraphics.FLIP_HORIZONTAL;
                             }
                             else
                             {
                                   walkers[i].transform = 0;
                             }

                             if (walkers[i].transform == 0x0000 && walkers[i].x > walkers[i].minX)
                             {
                                   walkers[i].horizontalDir = -1;
                                   walkers[i].transform = 0;
                             }
                             else
                             {
                                   walkers[i].transform = DirectGraphics.FLIP_HORIZONTAL;
                             }

                             walkers[i].x += walkers[i].stepX * walkers[i].horizontalDir;

                    }


                    if (rectsOverlap((short) (walkers[i].x - 9), (short) (walkers[i].y - 24), (byte) 18, (byte) 24, (short) (player.x - player.width / 2 + 9), (short) (player.y - player.height + 10),
                               (byte) 12, (byte) 17) == 0 && walkers[i].active == 1 && player.hit == 0
                               && player.dead == 0 && walkerCollected[i] == 0)
                    {
                        hurtPlayer();
                    }

                    if (rectsOverlap((short) (walkers[i].x - 9), (short) (walkers[i].y - 24), (byte) 18, (byte) 24, bullet.x, (short) (bullet.y - 9), (byte) 9, (byte) 9) == 0
                            && walkers[i].active == 1 && walkers[i].hit == 0 && bullet.active == 1 && walkerCollected[i] == 0)
                    {
                        walkers[i].hit = 1;
                        walkers[i].stepX = 4;
                        bulletTimer = 0;
                        bullet.active = 0;
                        playSound((byte) 7, (byte) 1);
                    }

                    if (walkers[i].hit == 1)
                    {
                             if (++walkers[i].ticks < 16)
                             {
                                if (walkers[i].ticks % 2 == 0)
                                {
                                   walkers[i].invisible = 1;
                                }
                                else
                                {
                                   walkers[i].invisible = 0;
                                }

                                if (spinTick++ >= 5)
                                {
                                   spinTick = 0;
                                }
                             }
                             else
                             {
                                 walkers[i].ticks = 0;
                                 walkers[i].hit = 0;

                                 if (walkers[i].extraHits > 0)
                                 {
                                     walkers[i].extraHits--;
                                 }
                                 else
                                 {
                                    walkers[i].active = 2;
                                    walkers[i].state = 1;
                                    walkers[i].setFrameRange((byte) 0, (byte) 4);
                                    walkers[i].timer = 0;
                                 }
                             }
                    }
                    else if (walkers[i].state == 1)
                    {
                        if (++walkers[i].timer < 12)
                        {
                            walkers[i].nextFrame();
                        }
                        else
                        {
                            walkers[i].timer = 0;
                            walkers[i].state = 2;
                            walkers[i].setFrameRange((byte) 0, (byte) 0);
                        }
                    }
                    else if (walkers[i].state == 2 && walkerCollected[i] == 0)
                    {
                        if (rectsOverlap((short) (walkers[i].x - 5), (short) (walkers[i].y - 13 - bobOffset), (byte) 10, (byte) 13, (short) (player.x - player.width / 2 + 9), (short) (player.y - player.height + 10),
                       (byte) 12, (byte) 17) == 0 && walkers[i].active == 2)
                        {
                            walkerCollected[i] = 1;
                            walkers[i].active = 0;
                            walkers[i].effect = 2;
                            walkers[i].state = 3;
                            walkers[i].setFrameRange((byte) 0, (byte) 4);
                            boneCount++;
                            bonesText = encodeText("" + boneCount);
                            walkers[i].timer = 0;
                            playSound((byte) 5, (byte) 1);
                        }
                    }
                    else if (walkers[i].state == 3)
                    {
                        if (++walkers[i].timer < 12 && walkers[i].effect == 2)
                            walkers[i].nextFrame();
                        else
                        {
                            walkers[i].timer = 0;
                            walkers[i].effect = 0;
                            walkers[i].state++;
                        }
                    }

        }


    }

    /**
     * With more than 1 hit point, the player loses one and is immune for the blink; at 1 the hit
     * is fatal. Starting from 3, the first hit leaves 2, the second leaves 1, and the third starts
     * the 24-frame death animation and costs a life if any remain.
     */
    private final void hurtPlayer()
    {
        if (hitPoints > 1)
        {
            hitPoints--;
            player.hit = 1;

            playSound((byte) 1, (byte) 1);
            return;
        }

        player.setFrameRange((byte) 0, (byte) 23);

        try
        {
                deathPixels = toPixels(Image.createImage("/mm"));
        }
        catch (IOException e) {}

        if (lives > 0)
        {

            playSound((byte) 2, (byte) 1);
            hitPoints = 0;
            player.dead = 1;//kill the player
            lives--;
        }

    }

    public final void hideNotify()
    {
    }

    /**
     * Each index picks a fixed tone sequence passed to Nokia Sound.init with type 1, FORMAT_TONE.
     * A new Sound is made per call and played once; the one before it is released.
     */
    private final void playSound(byte soundIndex, byte loop)
    {

	if (soundIndex == 0)
        {
            soundData =  new byte[]{2, 74, 58, 85, -115, -55, -123, -51, -96, 4, 0, 31, 48, -53, 104, 57, 11, 4, 97, 104, -116, 45, -111, -127, 24, 22, -127, 0, 16, 0, 0};
        }
        else if (soundIndex == 1)
        {
             soundData =  new byte[]{2, 74, 58, 64, 4, 0, 17, 28, -53, -22, 37, 4, 25, -119, -104, -128, 0};
        }
        else if (soundIndex == 2)
        {
             soundData =  new byte[]{2, 74, 58, 81, -87, -43, -75, -64, 4, 0, 17, 38, -53, 102, -40, 66, -122, -98, 66, 6, 26, 0};
        }
        else if (soundIndex == 3)
        {
             soundData =  new byte[]{2, 74, 58, 77, -51, -91, -32, 4, 0, 17, 34, -59, 26, 98, -56, -59, 70, -104, 0};
        }
        else if (soundIndex == 4)
        {
             soundData =  new byte[]{2, 74, 58, 105, -47, -55, -123, -71, -51, -63, -67, -55, -47, -124, 4, 0, 59, 36, -53, 107, 35, 69, 26, -95, 122, 22, -95, 42, 17, -94, 77, 80, -75, 8, 17, 68, 96, 90, 6, -96, 82, 6, 32, 110, 5, -32, 106, 11, 35, 2, 4, 32, -62, 16, 0};
        }
        else if (soundIndex == 5)
        {
             soundData =  new byte[]{2, 74, 58, 101, -95, -91, -48, -52, -96, -56, -56, -64, -92, 4, 0, 24, -39, 36, -111, -127, 88, 24, -127, -88, 28, -126, -120, -63, 36, 96, 0};

        }
        else if (soundIndex == 6)
        {
             soundData =  new byte[]{2, 74, 58, 85, -23, -123, -63, -63, -64, 4, 0, 23, 30, -59, 19, -127, 88, 24, -127, 104, 21, -127, 104, 19, -127, 24, 0, 0};
        }
        else if (soundIndex == 7)
        {
             soundData =  new byte[]{2, 74, 58, 68, -60, 4, 0, 16, -39, 100, -106, -127, -88, 40, -84, 11, 48, 0};
        }
        else if (soundIndex == 8)
        {
             soundData =  new byte[]{2, 74, 58, 97, -99, -123, -75, -107, -67, -39, -107, -56, 4, 0, -59, 50, -53, 106, 36, -119, 41, 69, 19, -94, 73, -47, 68, -88, -110, 84, 81, 26, 36, -115, 14, 81, 6, 88, 66, -128, 0};
        }
        else if (soundIndex == 9)
        {
             soundData =  new byte[]{2, 74, 58, 113, -119, -67, -71, -43, -51, -67, -51, -47, -123, -79, -92, -60, 4, 0, 23, 36, -53, -27, 96, 106, 10, 37, 2, -80, 47, 3, 48, 53, 0, 0};
        }
        else if (soundIndex == 10)
        {
             soundData =  new byte[]{2, 74, 58, 85, -115, -55, -123, -51, -96, 4, 0, 31, 48, -53, 104, 57, 11, 4, 97, 104, -116, 45, -111, -127, 24, 22, -127, 0, 16, 0, 0};
        }
        else if (soundIndex == 11)
        {
             soundData =  new byte[]{2, 74, 58, 105, -119, -67, -71, -43, -51, -115, -107, -83, -91, -72, 8, 2, 15, 34, -53, -21, 43, 66, 16, 33, 64, 0, 17, 90, 16, 96, 0};
        }        
        else if (soundIndex == 12)
        {
             soundData =  new byte[]{2, 74, 58, 81, -63, -123, -51, -52, 4, 0, 55, 48, -53, 106, 49, 4, -104, -123, 69, 17, -127, 8, 87, 49, 4, -104, -126, -120, -64, -124, 42, 24, -126, 76, 65, 68, 96, 64, 4, 0, 64, -128, 0};
        }
        
        // Sound(0, 200L) is the Nokia constructor for a plain tone, which init then replaces with
        // the selected tone data. The data array is dropped once it has been passed on.
        if (sound != null)
            sound.release();
        sound = new Sound(0, 200L);
        sound.init(soundData, Sound.FORMAT_TONE);
        soundData = null;        
        sound.play(1);

    }

    /**
     * Splits milliseconds into hours, minutes and seconds, pads each to two digits, and returns
     * minutes:seconds, so 125000 gives 02:05. A time of an hour or more shows only the minutes
     * past the hour.
     */
    private static String formatTime(long timeLeft)
    {
        long hours = timeLeft / 3600000L;
        timeLeft = (timeLeft - (hours * 3600000L));
        long minutes = timeLeft / 60000L;
        timeLeft = (timeLeft - (minutes * 60000L));
        long seconds = timeLeft / 1000L;
        String hoursStr = Long.toString(hours);
        String minutesStr = Long.toString(minutes);
        String secondsStr = Long.toString(seconds);        

        if (hoursStr.length() == 1)
            hoursStr = "0" + hoursStr;

        if (minutesStr.length() == 1)
            minutesStr = "0" + minutesStr;

        if (secondsStr.length() == 1)
            secondsStr = "0" + secondsStr;

        return minutesStr + ":" + secondsStr;
    }    

    /**
     * Creates store c with one record of three different level codes picked at random. The first
     * loop draws until a code differs from slot 0; the second loop draws until a code differs from
     * both. Each loop exits on the draw that fills its slot.
     */
    private final void initRecordStore()
    {
      try
      {

                RecordStore store = RecordStore.openRecordStore("c", true);
                Random random = new Random();
                byte level1 = (byte) (Math.abs(random.nextInt()) % 15);
                savedCodes[0] = levelCodes[level1];

                while (savedCodes[0] == levelCodes[level1])
                {
                      level1 = (byte) (Math.abs(random.nextInt()) % 15);

                        if (savedCodes[0] != levelCodes[level1])
                      {
                            savedCodes[1] = levelCodes[level1];
                      }

                }
                while (savedCodes[1] == levelCodes[level1] || savedCodes[0] == levelCodes[level1])
                {
                    level1 = (byte) (Math.abs(random.nextInt()) % 15);

                    if (savedCodes[0] != levelCodes[level1])
                      {
                          if (savedCodes[1] != levelCodes[level1])
                            {
                              savedCodes[2] = levelCodes[level1];
                            }
                      }
                }

                store.addRecord(savedCodes, 0, savedCodes.length);
                store.closeRecordStore();
                // levelCodes is set to null here; nextLevel keeps its own copy of the table.
                levelCodes = null;
                System.gc();

            }
            catch(RecordStoreException e)
            {}

     }

      /**
       * type 0 appends a record and is used to create records 1 to 3; any other type overwrites
       * record storeRecordId. Record 1 holds the game state, record 2 the collected flags and
       * record 3 the levelIndex. Store b is created if it is missing.
       */
      protected final void saveRecord(byte type, byte storeRecordId)// writes a save record
      {
          byte[] record = null;

          try
          {
              RecordStore store = RecordStore.openRecordStore("b", true);

              if (storeRecordId == 1)
              {
                  record = encodeState(lives, hitPoints, timeLeft, levelScore, totalScore, boneCount, gemCount, continues, levelId, exitOpen,
                                            flyerHit, ringHit, gem2, gem3, gem1);
              }
              else if (storeRecordId == 2)
              {
                  record = encodeProgress(gemTotal, gemCollected, boneTotal, boneCollected, spikeTotal, spikeCollected, walkerTotal, walkerCollected);
              }
              else if (storeRecordId == 3)
              {
                  record = encodeByte(levelIndex);
              }

              if (type == 0)
              {
                  store.addRecord(record, 0, record.length);
              }
              else
              {
                  store.setRecord(storeRecordId, record, 0, record.length);
              }

              store.closeRecordStore();
              System.gc();

          }
          catch (RecordStoreException e){}

      }

      /**
       * Reads one record of store b into the matching fields. Record 1 is 28 bytes: two bytes, a
       * long, two ints and ten bytes. The field order must match encodeState and encodeProgress.
       * If the store or record cannot be opened, every field keeps its value.
       */
      private final void loadSaveState(byte recordNumber)
      {
          try
          {
              RecordStore store = RecordStore.openRecordStore("b", false);

              byte[] stateRecord = new byte[80];
              store.getRecord(recordNumber, stateRecord, 0);

              DataInputStream stream = new DataInputStream(new ByteArrayInputStream(stateRecord));

              try
              {
                  if (recordNumber == 1)
                  {
                       lives = stream.readByte();
                       hitPoints = stream.readByte();
                       timeLeft = stream.readLong();
                       levelScore = stream.readInt();
                       totalScore = stream.readInt();
                       boneCount = stream.readByte();
                       gemCount = stream.readByte();
                       continues = stream.readByte();
                       levelId = stream.readByte();
                       exitOpen = stream.readByte();
                       flyerHit = stream.readByte();
                       ringHit = stream.readByte();
                       gem2 = stream.readByte();
                       gem3 = stream.readByte();
                       gem1 = stream.readByte();
                  }
                  else if (recordNumber == 2)
                  {
                      // Each flag list is read with its stored count into the arrays of the level
                      // just built, so the stored counts must match the level's object counts.
                      gemTotal = stream.readByte();

                      for (byte i = 0; i < gemTotal; i++)
                      {
                          gemCollected[i] = stream.readByte();
                      }

                      boneTotal = stream.readByte();

                      for (byte i = 0; i < boneTotal; i++)
                      {
                          boneCollected[i] = stream.readByte();
                      }

                      spikeTotal = stream.readByte();

                      for (byte i = 0; i < spikeTotal; i++)
                      {
                          spikeCollected[i] = stream.readByte();
                      }

                      walkerTotal = stream.readByte();

                      for (byte i = 0; i < walkerTotal; i++)
                      {
                          walkerCollected[i] = stream.readByte();
                      }
                  }
                  else if (recordNumber == 3)
                  {
                       levelIndex = stream.readByte();
                  }

              }
              catch (IOException e) {}

              store.closeRecordStore();
              System.gc();
          }
          catch (RecordStoreException e) {}
      }

      /**
       * Writes the record 1 fields in exactly the order loadSaveState reads them, including the
       * gem order gem2, gem3, gem1.
       */
      private static byte[] encodeState(byte lives, byte hitPoints, long time, int levelScore, int totalScore, byte bonesCollected,
                                         byte gemsCollected, byte continues, byte currentLevel, byte exitOpen,
                                        byte flyerHit, byte ringHit, byte gem2, byte gem3, byte gem1 )// encodes the game state
      {

          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          DataOutputStream output = new DataOutputStream(bytes);

          try
          {

              output.writeByte(lives);
              output.writeByte(hitPoints);
              output.writeLong(time);
              output.writeInt(levelScore);
              output.writeInt(totalScore);
              output.writeByte(bonesCollected);
              output.writeByte(gemsCollected);
              output.writeByte(continues);
              output.writeByte(currentLevel);
              output.writeByte(exitOpen);
              output.writeByte(flyerHit);
              output.writeByte(ringHit);
              output.writeByte(gem2);
              output.writeByte(gem3);
              output.writeByte(gem1);

          }
          catch (IOException localIOException) {}

              System.gc();

              return bytes.toByteArray();
      }

      /**
       * Record 3: levelIndex as a single byte.
       */
      private static byte[] encodeByte(byte num1)
      {
              ByteArrayOutputStream bytes = new ByteArrayOutputStream();
              DataOutputStream output = new DataOutputStream(bytes);

              try
              {
                  output.writeByte(num1);

              }
              catch (IOException e) {}

              System.gc();

              return bytes.toByteArray();
      }

      /**
       * Writes each count byte followed by one flag per array entry. The number of flags comes
       * from the array length, which loadLevel keeps equal to the count.
       */
      private static byte[] encodeProgress(byte gemSize, byte[] gemSet, byte boneSize, byte[] boneSet, byte spikeSize, byte[] spikeSet, byte walkerSize, byte[] walkerSet)// encodes the collected item flags
      {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          DataOutputStream output = new DataOutputStream(bytes);

          try
          {
              output.writeByte(gemSize);

              for (byte b = 0; b < gemSet.length; b++)
              {
                  output.writeByte(gemSet[b]);
              }

              output.writeByte(boneSize);

              for (byte b = 0; b < boneSet.length; b++)
              {
                  output.writeByte(boneSet[b]);
              }

              output.writeByte(spikeSize);

              for (byte b = 0; b < spikeSet.length; b++)
              {
                  output.writeByte(spikeSet[b]);
              }

              output.writeByte(walkerSize);

              for (byte b = 0; b < walkerSet.length; b++)
              {
                  output.writeByte(walkerSet[b]);
              }

          }
          catch (IOException localIOException) {}

              System.gc();
          return bytes.toByteArray();
      }

      /**
       * Deletes store b, so the next loadLevel recreates records 1 to 3. A missing store is
       * ignored.
       */
      protected static void deleteSaveData()
      {
          try
          {
              RecordStore.deleteRecordStore("b");
          }
          catch (RecordStoreException e) {}
      }

      // RefreshThread reads and steps the level clock and the continue count through these.
      static byte getEndPhase(GameCanvas canvas)
      {
          return canvas.endPhase;
      }

      static byte getPaused(GameCanvas canvas)
      {
          return canvas.paused;
      }

      static long getTimeLeft(GameCanvas canvas)
      {
          return canvas.timeLeft;
      }

      /**
       * The level clock: lowers timeLeft by elapsed ms.
       */
      static void lowerTimeLeft(GameCanvas canvas, long elapsed)
      {
          canvas.timeLeft -= elapsed;
      }

      /**
       * On the continue screen the countdown is kept in jump.
       */
      static byte getContinueCount(GameCanvas canvas)
      {
          return canvas.jump;
      }

      /**
       * Returns the continue answer, 2 for NO and 3 for YES, or the down flag during play.
       */
      static byte getOption(GameCanvas canvas)
      {
          return canvas.option;
      }

      /**
       * Lowers the continue countdown by one.
       */
      static void countDownContinue(GameCanvas canvas)
      {
          canvas.jump--;
      }

      /**
       * Replaces the item sheet, which most item and HUD drawing and the game-over screen read.
       */
      static void setItemPixels(GameCanvas canvas, short[] pixels)
      {
          canvas.itemPixels = pixels;
      }


}//end GameCanvas class
