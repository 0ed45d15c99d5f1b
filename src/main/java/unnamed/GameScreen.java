/*
 * Runs the in-level part of a tank game as one static state machine. `state` picks what `update`
 * and `paint` do: value 3 is live play, and the other values are screens such as the shop, tank
 * setup, kick list, results and help text. In live play, `update` moves bots, units, pickups,
 * projectiles, smoke and particles, then checks collisions and the win condition. In multiplayer,
 * `update` first passes at most one network message to `handleEvent`, which changes the same
 * `SceneLoader` tables that the host (role 1) relays to the other phones. `init` must run before a
 * level starts, because `update` uses `botDriver` and `drawHud` uses the sprites loaded by
 * `reloadLevel`.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class GameScreen
{

    /**
     * Campaign levels in play order. `levelIndex` indexes this array, and `levelIndex ==
     * levelFiles.length` is the test used everywhere for "campaign finished".
     */
    public static String[] levelFiles = { "a01_m00_p01.txt", "a01_m00_p02.txt",
    "a01_m00_p03.txt", "a01_m01_p01.txt", "a01_m01_p02.txt", "a01_m01_p03.txt",
    "a01_m02_p01.txt", "a01_m02_p02.txt", "a01_m03_p01.txt", "a01_m04_p01.txt",
    "a01_m05_p01.txt", "a01_m05_p02.txt", "a01_m06_p01.txt", "a02_m01_p01.txt",
    "a02_m01_p02.txt", "a02_m01_p03.txt", "a02_m02_p01.txt", "a02_m03_p01.txt",
    "a02_m03_p02.txt", "a02_m04_p01.txt", "a02_m05_p01.txt", "a02_m05_p02.txt",
    "a02_m06_p01.txt", "a02_m07_p01.txt", "a03_m01_p01.txt", "a03_m01_p02.txt",
    "a03_m01_p03.txt", "a03_m02_p01.txt", "a03_m03_p01.txt", "a03_m03_p02.txt",
    "a03_m04_p01.txt", "a03_m05_p01.txt", "a03_m06_p01.txt", "a03_m07_p01.txt",
    "a03_m08_p01.txt" };

    /**
     * Map names for game mode 0. Returned by `getTrackList(0)`, and checked by command 22 to tell
     * whether a map received over the network is built in.
     */
    public static String[] dmTracks;

    /**
     * Map names for every mode other than 0. Returned by `getTrackList(1)`, and checked the same
     * way by command 22.
     */
    public static String[] dtbFiles;

    /**
     * Network commands 7, 24, 25, 26 and 27 are ignored until this is true. Command 22 (level name
     * and tank class) is handled only while it is still false.
     */
    public static boolean mapLoaded;

    public static BotDriver botDriver;

    /**
     * Index of the current campaign level. It also selects the caption `Game.texts[256 +
     * levelIndex]`, and `onLevelClear` increments it.
     */
    public static short levelIndex;

    /**
     * Start of the current one-second tick of the level clock. Pausing for a menu or the shop
     * resets it, so the pause is not charged to `timeLeft`.
     */
    public static long lastTickTime;

    /**
     * Counts clock ticks rather than exact seconds. A joined phone in a trial leaves the game once
     * it passes 60.
     */
    public static int elapsedSeconds;

    /**
     * Frame time at which play was left for a menu or the shop. `shiftTimers` pushes the running
     * timers forward by the time since then.
     */
    public static long pausedAt;

    /**
     * Frame time at which `drawTimers` last took elapsed time off the local unit's boost
     * countdown.
     */
    public static long lastClockUpdate;

    /**
     * Level countdown in milliseconds. The host copies it from `SceneLoader.timeLimit`; joined
     * phones get it from command 7. It can go below zero, and `updateTimeLabel` then clamps the
     * display to "00:00".
     */
    public static long timeLeft;

    /**
     * The "mm:ss" text of `timeLeft`. It is rebuilt by `updateTimeLabel` at most once per tick,
     * not every frame.
     */
    public static Label timeLabel;

    /**
     * Seconds left on the local unit's speed or reload boost. It is set to null while neither
     * boost is active.
     */
    public static Label clockLabel;

    /**
     * Distance in pixels from the right screen edge at which the level timer is drawn. It equals
     * the width of "00:00" plus half a character, so the timer stays right-aligned.
     */
    public static int timeLabelOffset;

    /**
     * Start of the 30-second wait before the off-screen enemy arrows are refreshed. `beginLevel`
     * sets it, and `updateArrows` restarts it whenever the nearest enemy is already in view.
     */
    public static long idleSince;

    /**
     * These four flags are set by `updateArrows` and drawn by `drawHud` in single player only. At
     * most one of left/right and at most one of up/down is true at a time.
     */
    public static boolean showArrowUp;

    public static boolean showArrowDown;

    public static boolean showArrowLeft;

    public static boolean showArrowRight;

    /**
     * Map name received in command 22. It is matched against the built-in lists and the saved maps
     * before the level can be set up.
     */
    public static String currentLevelName;

    public static boolean multiplayer;

    /**
     * Chooses the route taken when the tank setup screen is confirmed on the host. It also counts
     * as a start condition in waiting state 4. `startGameLoop` clears it.
     */
    public static boolean showNumbers;

    /**
     * Frame time of the last win-condition check. `endCheckInterval` (1000) limits
     * `SceneLoader.checkWinCondition` to at most one call per second.
     */
    public static long lastEndCheckTime;

    public static long endCheckInterval;

    /**
     * Lives carried from one level to the next. `onLevelClear` copies it from the local unit,
     * `onLevelFail` lowers it by one, and `resetCarriedStats` sets it to 10.
     */
    public static int statValue;

    /**
     * The max values and the percentages carry the local unit's condition into the next level.
     * Each percentage is 100 * current / max; for example, health 75 of 150 is stored as 50.
     */
    public static int hpMax;

    public static int hpPercent;

    public static int armorMax;

    public static int armorPercent;

    /**
     * Pixels the selected weapon icon is pushed down in the weapon bar, so it sits inside the
     * marker frame.
     */
    public static byte markerOffset;

    /**
     * Nine ammo counts, one per item slot, carried between levels. This field and `slotUnlocked`
     * are null until a `GameScreen` is constructed, so `onLevelClear` and `resetCarriedStats` need
     * the constructor to have run first.
     */
    public static short[] slotCounts;

    public static boolean[] slotUnlocked;

    /**
     * Health and armour points chosen on the tank setup screen. They move in steps of 10 and are
     * clamped so each stays within `Entity.statPointsMin` and `statPointsTotal - statPointsMin`.
     */
    public static int chosenHealth;

    public static int chosenArmor;

    public static int bestScore;

    /**
     * Campaign score, the sum of every cleared level's unit score. `bestScore` keeps its highest
     * value, and achievement 3 is tested against `bestScore`.
     */
    public static int score;

    public static int combo;

    /**
     * Set to the frame time when level images load, then moved forward by every pause in
     * `shiftTimers`. It therefore works as a start time that excludes paused time.
     */
    public static long totalPlayTime;

    /**
     * The four bottom-bar labels, drawn at x 26, 46, 71 and 97. Index 0 is drawn only in single
     * player, index 3 holds the ammo count of the selected slot, and indexes 1 and 2 are set to
     * "0" when the local unit dies (command 37).
     */
    public static Label[] hudLabels;

    public static Sprite[] spriteCache;

    /**
     * The first six entries are filled by `loadImages` with one-frame icon sprites;
     * `freeResources` drops them.
     */
    public static Sprite[] iconSprites;

    /**
     * Multi-frame GUI sprite shared by several draw methods. Frame 0 is the end cap, frame 1 the
     * tick, frame 2 the selection marker, and frames 3 and up are weapon icons. `drawHudBars`
     * draws it with whatever frame was set last.
     */
    public static Sprite hudSprite;

    /**
     * Next free column in the weapon bar. Only unlocked slots take a column, so icons are packed
     * with no gaps.
     */
    private static short iconColumn;

    public static Image hudImage;

    /**
     * Baseline of the bottom-bar labels, 12 pixels above the screen bottom. Set once in `init`.
     */
    private static short hudY;

    /**
     * The weapon bar opens on `*` or `#` and closes when more than 1000 ms pass after the last
     * change, which `weaponBarShownAt` records.
     */
    private static boolean weaponBarVisible;

    private static long weaponBarShownAt;

    public static SceneLoader world;

    /**
     * The three factors of the level score formula in `onLevelClear`. Changing any of them changes
     * every level score and the best-score achievement.
     */
    public static int pointsPerKill;

    public static int accuracyFactor;

    public static int multiplier;

    /**
     * Selected row on the tank setup screen. Row 0 is class, row 1 is skin, row 2 is the armour
     * bar and row 3 is the health bar.
     */
    public static byte choiceRow;

    /**
     * Created lazily on the first paint of state 14 and released when that screen is left. Both
     * keys in state 14 set it to null after freeing its image.
     */
    public static Sprite tankSprite;

    public static int tankWidth;

    public static int tankHeight;

    public static Sprite arrowSprite;

    public static Sprite cursorSprite;

    public static int arrowWidth;

    public static int arrowHeight;

    /**
     * Pixels the setup tank is lifted above its quarter-height position when the sprite is first
     * placed.
     */
    public static int tankOffset;

    public static int tankX;

    public static int tankY;

    public static int barX;

    public static int armorBarY;

    public static int barWidth;

    public static int healthBarY;

    /**
     * Number of tank classes; `tankClass` is kept within 0 to `menuItems - 1`.
     */
    public static byte menuItems;

    public static byte tankClass;

    /**
     * The first skin frame of a class is `tankClass * skinsPerClass`; for example, class 2 starts
     * at frame 6.
     */
    public static int skinsPerClass;

    public static byte tankSkin;

    /**
     * Last message returned by `waitMessage`. It is null when no message arrived within
     * `pollTimeout`.
     */
    public Packet pendingEvent = new Packet();

    public static String playerName;

    /**
     * Text shown by state 11 after a network error or an unknown map.
     */
    private static Label messageLabel;

    /**
     * Current screen state, read by both `update` and `paint`. Value 3 runs the simulation; the
     * others show menus or screens, and `handleEvent` changes it directly.
     */
    public static byte state;

    public static byte subState;

    /**
     * Humans found and humans confirmed, counted again on every update in waiting state 4. The
     * host starts the level once the two are equal.
     */
    public int playerCount = 0;

    public int confirmedCount = 0;

    /**
     * Set when the host receives a tank choice (command 30). It is one of the conditions that lets
     * waiting state 4 start the level.
     */
    public boolean tankChoiceReceived = false;

    public static Menu kickMenu;

    /**
     * Time of the last move in the kick list, used to repeat a held left/right key every 300 ms
     * instead of every frame.
     */
    private static long lastInputTime;

    /**
     * Start times of the three network notices. `paint` shows each one for `noticeDuration` (3000)
     * ms after its time.
     */
    public static long hostNameShownAt;

    public static long playerLeftShownAt;

    public static long playerJoinedShownAt;

    private static short noticeDuration;

    private static Label hostNameLabel;

    private static Label playerLeftLabel;

    private static Label playerJoinedLabel;

    /**
     * Kill counts as labels, indexed by `toIndex`. Filled by command 35 and drawn on the
     * multiplayer results screen.
     */
    public static Label[] killLabels;

    /**
     * In non-team modes, teams 1 to `teamCount - 1` are possible human players and teams
     * `teamCount` to `teamCount + enemyCount - 1` are bots; `isBot` uses the same split.
     */
    public static byte teamCount;

    public static byte enemyCount;

    /**
     * Maps each kick menu row to the slot number that is sent with the kick control; -1 marks an
     * unused row.
     */
    public static byte[] kickSlots;

    /**
     * Together these size `dynamicUnits` at 40 entries.
     */
    public static int maxPlayers;

    public static int extraSlots;

    public static Vector bonusTiles;

    public static Vector smokeTiles;

    public static Vector craterTiles;

    /**
     * Pickups indexed by `arrayIndex`. The host sends that index in commands 11 and 33, so every
     * phone must keep the same index for the same pickup.
     */
    public static GameUnit[] dynamicUnits;

    public static byte bonusDropChance;

    /**
     * Only the first `staticUnitCount` entries of `staticUnits` are scanned. The slot index is
     * sent in command 10, so it must match on every phone.
     */
    public static byte staticUnitCount;

    public static GameUnit[] staticUnits;

    /**
     * Up to five effects that are animated and advanced each frame. An entry is removed when
     * `advance` returns 0.
     */
    public static GameUnit[] smokePuffs;

    public static long smokeInterval;

    public static long lastSmokeTime;

    /**
     * Shots fired and missed over the campaign. The accuracy achievement needs misses to be at
     * most 15% of shots.
     */
    public static int shotsFired;

    public static int shotsMissed;

    /**
     * Campaign counters that are tested against achievement thresholds when the last level is
     * cleared.
     */
    public static short livesLost;

    public static short objectsDestroyed;

    public static short countedTileHits;

    public static final int[] countedTiles;

    public static byte bonusesDropped;

    /**
     * Team followed on the spectator screen (state 12). Up/down cycle it through teams whose
     * `slotFlags` entry is 1.
     */
    private int watchedTeam = 0;

    /**
     * Set when a spectator tries to switch teams with no other phones connected. It shows a notice
     * until OK is pressed.
     */
    private boolean nothingToWatch = false;

    /**
     * Projectile slots. The slot index is the unit index in commands 12, 32 and 40, so host and
     * joined phones must place a shell in the same slot.
     */
    public static short maxProjectiles;

    public static GameUnit[] projectiles;

    /**
     * Slot numbers of the on-screen projectiles, packed at the front and rebuilt every update. The
     * rest of the array is -1 and `visibleProjectileCount` gives the used length.
     */
    public static short[] visibleProjectiles;

    public static short visibleProjectileCount;

    public static int lastSlot;

    /**
     * Player names per `toIndex` index. `nameLabels` feeds the kick menu, while `resultNames` is
     * drawn on the results screen.
     */
    public static Label[] nameLabels;

    public static Label[] resultNames;

    /**
     * Wait in `waitMessage` on each update, so multiplayer frames can be held up by up to this
     * much.
     */
    public int pollTimeout = 10;

    /**
     * Toggled by key 5. In multiplayer, play state draws the connection slot table over the world
     * while it is on.
     */
    private static boolean debugOverlay;

    /**
     * Match result from command 34. On the team-mode results screen, 0 and 1 pick the title text,
     * and any other value shows the general title.
     */
    public static byte outcome;

    /**
     * Camera lead in pixels, clamped to ±16. It grows at `lookAheadSpeed` pixels per 192 ms of
     * frame time.
     */
    private static byte lookAheadX;

    private static byte lookAheadY;

    private static byte lookAheadSpeed;

    private static long lastLookAheadTime;

    /**
     * Up to 75 particles stored as parallel arrays. Only the first `particleCount` entries are
     * live; `update` spawns them and `paint` moves, draws and recycles them.
     */
    private static short[] particleX;

    private static short[] particleY;

    private static byte[] particleShade;

    private static byte[] particleAge;

    private static short particleCount;

    /**
     * The 13 shop goods. Entry `i` is described by `Game.texts[shopTextBase + i]` and priced by
     * `GameData.costs[i]`, so all three lists must stay in the same order.
     */
    private static GameUnit[] shopItems;

    public static short shopTextBase;

    public static int shopIndex;

    public static int shopScroll;

    /**
     * Shop grid layout, computed by `openShop` from the screen width and then used by `drawShop`
     * and `handleShopInput`.
     */
    public static int shopCellSize;

    public static int shopVisibleCount;

    public static int shopLeft;

    public static int shopTop;

    public static int descriptionHeight;

    /**
     * Screen shake state. The range is 16 shifted right by the value given to `startShake`, and
     * the start time is the frame at which it began.
     */
    public static long shakeStartTime;

    public static short shakeRange;

    static
    {
        String[] tilesets = { "tileset01.png", "tileset02.png", "tileset03.png" };
        dmTracks = new String[] { "dm_leto_04.txt", "dm_winter_02.txt", "dm_leto_01.txt" };
        dtbFiles = new String[] { "dtb_01_t01.txt", "dtb_02_t02.txt" };
        mapLoaded = false;
        levelIndex = 0;
        lastTickTime = 0L;
        elapsedSeconds = 0;
        pausedAt = 0L;
        lastClockUpdate = 0L;
        timeLeft = 0L;
        timeLabel = null;
        clockLabel = null;
        timeLabelOffset = 0;
        idleSince = -1L;
        currentLevelName = null;
        multiplayer = false;
        showNumbers = false;
        // This is the frame time when the class loads. `beginLevel` sets it again, so the first
        // end check of a level waits a full interval.
        lastEndCheckTime = Midlet.frameStart;
        endCheckInterval = 1000L;
        hpMax = 100;
        hpPercent = 100;
        armorMax = 100;
        armorPercent = 100;
        markerOffset = 2;
        slotCounts = null;
        slotUnlocked = null;
        chosenHealth = 150;
        chosenArmor = 150;
        bestScore = 0;
        score = 0;
        combo = 0;
        totalPlayTime = 0L;
        hudLabels = new Label[4];
        spriteCache = new Sprite[10];
        iconSprites = new Sprite[10];
        hudSprite = null;
        iconColumn = 0;
        hudImage = null;
        hudY = 0;
        weaponBarVisible = false;
        weaponBarShownAt = 0L;
        world = null;
        pointsPerKill = 150;
        accuracyFactor = 4;
        multiplier = 5;
        choiceRow = 0;
        tankSprite = null;
        tankWidth = 0;
        tankHeight = 0;
        arrowSprite = null;
        cursorSprite = null;
        arrowWidth = 0;
        arrowHeight = 0;
        tankOffset = 0;
        tankX = 0;
        tankY = 0;
        barX = 0;
        armorBarY = 0;
        barWidth = 0;
        healthBarY = 0;
        menuItems = 3;
        tankClass = 0;
        skinsPerClass = 3;
        tankSkin = 0;
        playerName = "";
        state = 0;
        subState = 0;
        kickMenu = null;
        lastInputTime = 0L;
        hostNameShownAt = 0L;
        playerLeftShownAt = 0L;
        playerJoinedShownAt = 0L;
        noticeDuration = 3000;
        killLabels = new Label[10];
        teamCount = 7;
        enemyCount = 0;
        kickSlots = new byte[10];
        maxPlayers = 10;
        extraSlots = 30;
        bonusTiles = new Vector();
        smokeTiles = new Vector();
        craterTiles = new Vector();
        // 10 + 30 = 40 pickup slots.
        dynamicUnits = new GameUnit[maxPlayers + extraSlots];
        bonusDropChance = 15;
        staticUnits = new GameUnit[50];
        smokePuffs = new GameUnit[5];
        smokeInterval = 40000L;
        livesLost = 0;
        objectsDestroyed = 0;
        countedTileHits = 0;
        countedTiles = new int[] { 45 };
        bonusesDropped = 0;
        maxProjectiles = 140;
        // Projectile storage and the visible list share `maxProjectiles`, so both hold 140
        // entries.
        projectiles = new GameUnit[maxProjectiles];
        visibleProjectiles = new short[maxProjectiles];
        visibleProjectileCount = 0;
        // Highest valid projectile slot, 139.
        lastSlot = projectiles.length - 1;
        nameLabels = new Label[10];
        resultNames = new Label[10];
        debugOverlay = false;
        outcome = 0;
        lookAheadSpeed = 8;
        particleX = new short[75];
        particleY = new short[75];
        particleShade = new byte[75];
        particleAge = new byte[75];
        particleCount = 0;
        shopItems = null;
        shopTextBase = 127;
        shopIndex = 0;
        shopScroll = 0;
        descriptionHeight = 0;
    }

    /**
     * Creates the shared map view: 16-pixel tiles covering the whole screen except the 15-pixel
     * bottom bar. It also allocates the nine carried item slots. The view is stored in
     * `SceneLoader`, so each new `GameScreen` replaces it.
     */
    public GameScreen()
    {

        SceneLoader.mapView = new TileMap(16, 0, 0, Config.screenWidth,
                (short)(Config.screenHeight - 15), true);
        slotCounts = new short[9];
        slotUnlocked = new boolean[9];
    }

    /**
     * One-time setup: reads the sprite frame tables, creates the scene and the bot driver, and
     * wraps the texts used by later screens to the screen width. It must run before `update`,
     * which calls `botDriver.updateBots`.
     */
    public static void init()
    {

        loadObjects();
        world = new SceneLoader();
        botDriver = new BotDriver();
        // Texts 104 and 102 are wrapped inside the soft-key margins. Texts 109 and 110 get a
        // one-character margin on each side.
        Game.texts[104].layout(Config.screenWidth - Game.softKeyMargin * 2, 0);
        Game.texts[102].layout(Config.screenWidth - Game.softKeyMargin * 2, 0);
        Game.texts[109].layout(Config.screenWidth - (Label.charWidth << 1), 0);
        Game.texts[110].layout(Config.screenWidth - (Label.charWidth << 1), 0);
        hudY = (short)(Config.screenHeight - 12);
    }

    public static void resetCounters()
    {

        bestScore = 0;
        combo = 0;
    }

    /**
     * Starts the clock of a loaded level and switches to play state 3. In multiplayer the host
     * calls it from waiting state 4, and joined phones call it when command 7 arrives.
     */
    public static void beginLevel()
    {

        // Only the host takes the limit from the scene. A joined phone has already set `timeLeft`
        // from command 7 before calling this method.
        if (BluetoothController.role == 1)
        {
            timeLeft = SceneLoader.timeLimit;
        }
        lookAheadX = 0;
        lookAheadY = 0;
        // For example, if "00:00" is 30 pixels wide and a character is 6, the timer is drawn 33
        // pixels from the right edge.
        timeLabelOffset = new Label("00:00").width + (Label.charWidth >> 1);
        // Every timer restarts at the current frame, so time spent on setup screens is not counted
        // against the level.
        lastEndCheckTime = Midlet.frameStart;
        lastTickTime = Midlet.frameStart;
        elapsedSeconds = 0;
        idleSince = Midlet.frameStart;
        lastSmokeTime = Midlet.frameStart;
        // Builds the first timer text now, because the per-tick refresh in `update` runs only
        // after a full second.
        updateTimeLabel();
        if (Config.musicOn)
        {
            Game.soundPlayer.releaseAll();
        }
        state = 3;
        Game.needsRedraw = true;
    }

    /**
     * Reloads a level's images and scene from scratch. The images load first, then the map is
     * cleared and rebuilt, then the bots are set up.
     */
    public static void reloadLevel()
    {

        loadImages();
        SceneLoader.clearMap();
        SceneLoader.initScene();
        BotDriver.initialize();
        // Marks slot 0 as taken; `rebuildKickMenu` lists only flagged slots.
        BluetoothController.slotFlags[0] = 1;
        // Shells left from the previous level would otherwise keep flying and hitting in the new
        // one. Particles are dropped for the same reason.
        int slot = maxProjectiles;
        while (--slot >= 0)
        {
            projectiles[slot] = null;
        }
        particleCount = 0;
    }

    /**
     * Returns from a pause to play state 3 after moving the running timers past the paused time.
     */
    public static void resumeLevel()
    {

        shiftTimers();
        state = 3;
        Game.needsRedraw = true;
    }

    // Moves every running timer forward by the time spent paused.
    private static void shiftTimers()
    {

        // Example: paused at 10000 and resumed at 14000 adds 4000 here and to each running boost
        // start below, so the pause is not counted.
        totalPlayTime += Midlet.frameStart - pausedAt;
        Entity player;
        // Only the local unit's boost and stun timers are moved. A start of 0 means that timer is
        // not running, so it is left at 0.
        if ((player = SceneLoader.units[BluetoothController.localTeam][BluetoothController.localSlot]).reloadBoostStart != 0L)
        {
            player.reloadBoostStart += Midlet.frameStart - pausedAt;
        }
        if (player.speedBoostStart != 0L)
        {
            player.speedBoostStart += Midlet.frameStart - pausedAt;
        }
        if (player.slowdownStart != 0L)
        {
            player.slowdownStart += Midlet.frameStart - pausedAt;
        }
        if (player.stunStart != 0L)
        {
            player.stunStart += Midlet.frameStart - pausedAt;
        }
        // Both clocks restart now, so the HUD boost countdown and the level countdown do not
        // charge the pause as one large step.
        lastClockUpdate = Midlet.frameStart;
        lastTickTime = Midlet.frameStart;
        updateTimeLabel();
    }

    /**
     * Runs only if the local unit survived. It copies its lives, condition and items into the
     * carried fields, scores the level, moves to the next level, tests the achievements at
     * campaign end, saves, and shows results state 21.
     */
    public static void onLevelClear()
    {

        BattleUnit t;
        if (!(t = SceneLoader.units[BluetoothController.localTeam][BluetoothController.localSlot]).isDead)
        {
            Game.soundPlayer.play(1, 1);
            SceneLoader.resetRules();
            statValue = t.lives;
            hpMax = t.maxHealth;
            // Integer percent; for example, health 75 of max 150 gives 50.
            hpPercent = 100 * t.health / t.maxHealth;
            armorMax = t.maxArmor;
            armorPercent = 100 * t.armor / t.maxArmor;
            for (int i = 0; i < slotCounts.length; i++)
            {
                slotCounts[i] = t.itemCounts[i];
                slotUnlocked[i] = t.unlockedSlots[i];
            }
            // Example: kills 10, damage taken 200, shots 40 gives (1500 - 200) * (10*4*5/40) =
            // 1300 * 5 = 6500. The second factor uses integer division, so it is 0 whenever kills
            // * 20 < shots. With no shots, the unit keeps the score it already had.
            if (t.shots != 0)
            {
                t.score = (t.kills * pointsPerKill - t.damageTaken)
                        * (t.kills * accuracyFactor * multiplier / t.shots);
            }
            // A negative score (more damage taken than kill points) counts as 0 instead of
            // lowering the campaign total.
            if (t.score < 0)
            {
                t.score = 0;
            }
            score += t.score;
            shotsFired += t.shots;
            if (bestScore < score)
            {
                bestScore = score;
            }
            levelIndex++;
            // The achievements are tested only once the last level in `levelFiles` is cleared.
            if (levelFiles.length == levelIndex)
            {
                if (bestScore >= 1000000 && !Achievements.isUnlocked(3))
                {
                    Achievements.setUnlocked(3, true);
                }
                if (bonusesDropped >= 30 && !Achievements.isUnlocked(4))
                {
                    Achievements.setUnlocked(4, true);
                }
                if (livesLost <= 5 && !Achievements.isUnlocked(2))
                {
                    Achievements.setUnlocked(2, true);
                }
                // The accuracy test needs at least one shot. For example, 30 misses out of 200
                // shots is 15 and passes, while 31 out of 200 is still 15 by integer division and
                // also passes.
                if (shotsFired != 0 && shotsMissed * 100 / shotsFired <= 15
                        && !Achievements.isUnlocked(1))
                {
                    Achievements.setUnlocked(1, true);
                }
                if (!Achievements.isUnlocked(0) && objectsDestroyed >= 100)
                {
                    Achievements.setUnlocked(0, true);
                }
                if (!Achievements.isUnlocked(5) && countedTileHits >= 1000)
                {
                    Achievements.setUnlocked(5, true);
                }
                // In cheat mode all six achievements are unlocked, whatever the counters say.
                if (Config.cheatMode)
                {
                    Achievements.setUnlocked(2, true);
                    Achievements.setUnlocked(4, true);
                    Achievements.setUnlocked(1, true);
                    Achievements.setUnlocked(0, true);
                    Achievements.setUnlocked(3, true);
                    Achievements.setUnlocked(5, true);
                }
            }
            // Achievements are saved on every clear, not only at campaign end.
            Achievements.save(false);
            state = 21;
        }
    }

    /**
     * Plays the failure sound, resets the scene rules and shows fail state 22. It runs when the
     * local unit is missing or still alive. In single player it also lowers the carried lives by
     * one; for example, 3 lives become 2, and a missing unit gives -1.
     */
    public static void onLevelFail()
    {

        Entity t;
        if ((t = SceneLoader.units[BluetoothController.localTeam][BluetoothController.localSlot]) == null
                || !t.isDead)
        {
            Game.soundPlayer.play(2, 1);
            SceneLoader.resetRules();
            if (!multiplayer)
            {
                if (t == null)
                {
                    statValue = 0;
                }
                else
                {
                    statValue = t.lives;
                }
                statValue--;
                Achievements.save(false);
            }
            state = 22;
        }
    }

    /**
     * Tests every unit against pickups, static objects and shells on its tiles. Joined phones skip
     * the whole test and get the results from the host through commands 32, 33 and 10.
     */
    private void checkCollisions()
    {

        int row = SceneLoader.units.length;
        while (--row >= 0)
        {
            int col = SceneLoader.units[row].length;
            while (--col >= 0)
            {
                BattleUnit player;
                if ((player = SceneLoader.units[row][col]) != null
                        && BluetoothController.role != 2)
                {
                    // A pickup is taken when it lies on the unit's anchor tile, unless it is in
                    // state 4, which the respawn code in `update` treats as taken and waiting.
                    for (int i = 0; i < dynamicUnits.length; i++)
                    {
                        GameUnit pickup;
                        if ((pickup = dynamicUnits[i]) != null
                                && player.anchorX == pickup.posX
                                && player.anchorY == pickup.posY
                                && pickup.state != 4)
                        {
                            collectPickup(player, pickup);
                        }
                    }
                    // Static objects are triggered only in single player or on the host, so each
                    // object is activated on one phone only.
                    if (!multiplayer
                            || multiplayer && BluetoothController.role == 1)
                    {
                        int i = staticUnitCount;
                        while (--i >= 0)
                        {
                            GameUnit object;
                            if ((object = staticUnits[i]) != null
                                    && object.state != 2
                                    && player.anchorX == object.posX
                                    && player.anchorY == object.posY
                                    && object.state != 4
                                    && (object.actionType == 26 || object.actionType == 27
                                            || object.actionType == 28 || object.actionType == 29))
                            {
                                if ((object.actionType == 26 || object.actionType == 27
                                        || object.actionType == 28 || object.actionType == 29)
                                        && !multiplayer)
                                {
                                    objectsDestroyed++;
                                }
                                object.activate();
                                if (multiplayer
                                        && BluetoothController.role == 1)
                                {
                                    // Sends the object's slot and offsets as command 10. Joined
                                    // phones then switch that object to its explosion sprite and
                                    // state 2.
                                    BluetoothController.sendQuad(i,
                                            object.offsetX, object.offsetY, 0,
                                            (byte)10, BluetoothController.localTeam);
                                }
                            }
                        }
                    }
                    int slot = maxProjectiles;
                    while (--slot >= 0)
                    {
                        GameUnit shot;
                        // Shells in state 2 are skipped. A shell can hit the unit that fired it
                        // only after `update` has marked it armed.
                        if ((shot = projectiles[slot]) != null
                                && shot.state != 2
                                && (shot.armed || shot.team != player.team
                                        || shot.teamSlot != player.teamSlot)
                                && canHit(player, shot))
                        {
                            hitByShell(player, shot);
                        }
                    }
                }
            }
        }
    }

    /**
     * A unit covers its `posX/posY` tile and its anchor tile while it moves between them, and the
     * pixel offset shows how far it has gone. It is hit on the `pos` tile when it is less than 10
     * pixels off along one axis, and on the anchor tile when it is more than 10 pixels off. An
     * offset of exactly 10, or a nonzero offset on both axes, is never a hit.
     */
    private static boolean canHit(BattleUnit tank, GameUnit shell)
    {

        if (tank.posX == shell.posX && tank.posY == shell.posY
                || tank.anchorX == shell.posX && tank.anchorY == shell.posY)
        {
            if (tank.posX == shell.posX
                    && tank.posY == shell.posY
                    && (Math.abs(tank.pixelOffsetX) < 10
                            && tank.pixelOffsetY == 0 || Math
                            .abs(tank.pixelOffsetY) < 10
                            && tank.pixelOffsetX == 0))
            {
                return true;
            }
            if (tank.anchorX == shell.posX
                    && tank.anchorY == shell.posY
                    && (Math.abs(tank.pixelOffsetX) > 10
                            && tank.pixelOffsetY == 0 || Math
                            .abs(tank.pixelOffsetY) > 10
                            && tank.pixelOffsetX == 0))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies one shell to one unit: feedback, direction scaling, damage, the floating damage
     * number, the relay to other phones, kill credit, and finally the shell's own activation.
     */
    private static void hitByShell(BattleUnit tank, GameUnit shell)
    {

        // The phone vibrates only for the local unit or for a unit marked as a rule target.
        if (tank.teamSlot == BluetoothController.localSlot
                && tank.team == BluetoothController.localTeam
                || tank.isRuleTarget)
        {
            Midlet.vibrate(250);
        }
        // A head-on hit is weakened, a hit from behind is strengthened
        if (tank.facing == 4 && shell.flightDirection == 0
                || tank.facing == 0 && shell.flightDirection == 4
                || tank.facing == 8 && shell.flightDirection == -8
                || tank.facing == -8 && shell.flightDirection == 8)
        {
            // Example: a shell carrying 40 health damage deals 30 head-on, or 50 from behind (next
            // branch). Armour damage is scaled the same way.
            shell.healthPercent = shell.healthPercent * 75 / 100;
            shell.armorPercent = shell.armorPercent * 75 / 100;
        }
        else if (tank.facing == shell.flightDirection)
        {
            shell.healthPercent = shell.healthPercent * 125 / 100;
            shell.armorPercent = shell.armorPercent * 125 / 100;
        }
        // The values before the hit are kept so the change can be shown as a floating number.
        int prevHp = tank.health;
        int prevMp = tank.armor;
        tank.applyAction(shell);
        if (Config.damageNumbersOn
                && (tank.team != BluetoothController.localTeam || tank.team == BluetoothController.localTeam
                        && tank.teamSlot != BluetoothController.localSlot))
        {
            int change;
            // The combined change is scaled by 100/150. Example: losing 30 health and 15 armour
            // gives -45 * 100 / 150 = -30, shown as "-30". Numbers are shown only over units other
            // than the local player.
            if ((change = (tank.health - prevHp + (tank.armor - prevMp)) * 100 / 150) > 0)
            {
                tank.effects.addElement(new Effect("+" + String.valueOf(change),
                        (short)tank.posX, (short)tank.posY));
            }
            else if (change < 0)
            {
                tank.effects.addElement(new Effect(String.valueOf(change),
                        (short)tank.posX, (short)tank.posY));
            }
        }
        if (multiplayer && BluetoothController.role == 1)
        {
            // The host relays the hit as command 32. Joined phones then rebuild the shell and call
            // this method themselves, so damage is applied on every phone.
            BluetoothController.sendRecord((byte)tank.teamSlot,
                    shell.posX, shell.posY, shell.actionType,
                    shell.arrayIndex, shell.flightDirection, (byte)32,
                    (byte)tank.team);
        }
        // The shooter, found by the shell's team and slot, gets the kill only while the target is
        // not yet marked dead. Joined phones never count kills themselves; command 35 tells them.
        if (tank.health <= 0 && !tank.isDead
                && BluetoothController.role != 2)
        {
            SceneLoader.units[shell.team][shell.teamSlot].kills++;
        }
        else if (tank.isDead)
        {
            // A unit already marked dead has its death and effect timers cleared when hit again.
            tank.deathTime = 0L;
            tank.effectStartTime = 0L;
        }
        shell.activate();
    }

    /**
     * Applies a pickup to a unit with the same floating number and relay pattern as `hitByShell`,
     * using command 33. Pickups of action type 25 are not activated, so they stay on the map after
     * use.
     */
    private static void collectPickup(BattleUnit tank, GameUnit pickup)
    {

        if (pickup != null && pickup.state != 2)
        {
            int prevHp = tank.health;
            int prevMp = tank.armor;
            tank.applyAction(pickup);
            if (Config.damageNumbersOn
                    && (tank.team != BluetoothController.localTeam || tank.team == BluetoothController.localTeam
                            && tank.teamSlot != BluetoothController.localSlot))
            {
                int change;
                if ((change = (tank.health - prevHp + (tank.armor - prevMp)) * 100 / 150) > 0)
                {
                    tank.effects.addElement(new Effect("+" + String.valueOf(change),
                            (short)tank.posX, (short)tank.posY));
                }
                else if (change < 0)
                {
                    tank.effects.addElement(new Effect(String.valueOf(change),
                            (short)tank.posX, (short)tank.posY));
                }
            }
            if (multiplayer && BluetoothController.role == 1)
            {
                BluetoothController.sendRecord((byte)tank.teamSlot,
                        pickup.posX, pickup.posY, pickup.actionType,
                        pickup.arrayIndex, pickup.flightDirection, (byte)33,
                        (byte)tank.team);
            }
            if (pickup.actionType != 25)
            {
                pickup.activate();
            }
        }
    }

    /**
     * Example: with an interval of 1000, a check at frame time 5000 blocks the next one until
     * after 6000.
     */
    private static void checkLevelEnd()
    {

        if (Midlet.frameStart - lastEndCheckTime > endCheckInterval)
        {
            SceneLoader.checkWinCondition();
            lastEndCheckTime = Midlet.frameStart;
        }
    }

    private static void drawTimer(Graphics gc)
    {

        timeLabel.drawAt(gc, Config.screenWidth - timeLabelOffset, 0);
    }

    /**
     * Example: `timeLeft` 125400 gives minutes 2 and seconds 5, shown as "02:05". At -3000 both
     * parts come out as 0 or less and are clamped, so the label shows "00:00".
     */
    private static void updateTimeLabel()
    {

        long secs = timeLeft / 1000L % 60L;
        long mins;
        if ((mins = timeLeft / 1000L / 60L) < 0L)
        {
            mins = 0L;
        }
        if (secs < 0L)
        {
            secs = 0L;
        }
        timeLabel = new Label((mins < 10L ? "0" + mins : "" + mins)
                + (secs < 10L ? ":0" + secs : ":" + secs));
    }

    /**
     * Runs once per frame. In multiplayer it first handles one network message. Then each non-play
     * state handles its keys and returns, while play state 3 (and exit question 35) fall through
     * to the simulation step below the labelled block.
     */
    public final void update()
    {

        if (multiplayer)
        {
            handleEvent();
        }
        // A `break gameLoop` runs the simulation below; any other path reaches the `return` after
        // the switch and skips it.
        gameLoop:
        {
            switch (state)
            {
                case 3:
                    break gameLoop;
                // Waiting room. The slot table is recounted on every update to learn how many
                // humans there are and how many have confirmed, and the name labels are rebuilt.
                // Only the host can start the level from here.
                case 4:
                {
                    playerCount = 0;
                    confirmedCount = 0;
                    int number = 1;
                    // In team mode only teams 0 and 1 are scanned. Humans get their phone names,
                    // the last slot of each team gets text 325 if it is a bot, and the other bots
                    // get text 311 plus a number. The number runs across both teams, so bots are
                    // numbered 1, 2, 3 and so on.
                    if (BluetoothController.gameMode == 1)
                    {
                        for (int team = 0; team < SceneLoader.units.length; team++)
                        {
                            for (int slot = 0; slot < SceneLoader.units[team].length; slot++)
                            {
                                if (team < 2)
                                {
                                    byte index = toIndex((byte)team, (byte)slot);
                                    if (!isBot((byte)team, (byte)slot))
                                    {
                                        // Each human is counted in both totals and then taken off
                                        // the confirmed one if its slot is not yet checked. As a
                                        // result, `confirmedCount` counts checked humans only.
                                        confirmedCount++;
                                        playerCount++;
                                        if (!BluetoothController.slotChecked[index])
                                        {
                                            confirmedCount--;
                                        }
                                        if (team == BluetoothController.localTeam
                                                && slot == BluetoothController.localSlot)
                                        {
                                            resultNames[index] = new Label(playerName);
                                            nameLabels[index] = new Label(playerName);
                                        }
                                        else
                                        {
                                            resultNames[index] = new Label(
                                                    BluetoothController.slotNames[index]);
                                            nameLabels[index] = new Label(
                                                    BluetoothController.slotNames[index]);
                                        }
                                    }
                                    else if (slot == SceneLoader.units[team].length - 1)
                                    {
                                        resultNames[index] = new Label(Game.texts[325].text);
                                        nameLabels[index] = new Label(Game.texts[325].text);
                                    }
                                    else
                                    {
                                        resultNames[index] = new Label(Game.texts[311].text);
                                        resultNames[index].append(new Label(" " + number));
                                        nameLabels[index] = new Label(Game.texts[311].text);
                                        nameLabels[index].append(new Label(" " + number));
                                        // Named bots get order -2.
                                        SceneLoader.units[team][slot].order = -2;
                                        number++;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // In other modes each team has one unit in slot 0. Flagged teams below
                        // `teamCount` are humans, teams from `teamCount` on are bots, and the unit
                        // of any other team is taken off layer 1 and out of the table.
                        for (int team = 1; team < teamCount + enemyCount; team++)
                        {
                            BattleUnit player = SceneLoader.units[team][0];
                            if (team < teamCount
                                    && BluetoothController.slotFlags[team] == 1)
                            {
                                confirmedCount++;
                                playerCount++;
                                if (!BluetoothController.slotChecked[team])
                                {
                                    confirmedCount--;
                                }
                                resultNames[team] = new Label(
                                        BluetoothController.slotNames[team]);
                                nameLabels[team] = new Label(
                                        BluetoothController.slotNames[team]);
                            }
                            else if (team >= teamCount && team < teamCount + enemyCount)
                            {
                                player.order = -2;
                                resultNames[team] = new Label(Game.texts[311].text);
                                resultNames[team].append(new Label(" " + number));
                                nameLabels[team] = new Label(Game.texts[311].text);
                                nameLabels[team].append(new Label(" " + number));
                                number++;
                            }
                            else if (player != null)
                            {
                                SceneLoader.mapLayers[1][player.posX][player.posY] = null;
                                SceneLoader.units[team][0] = null;
                            }
                        }
                        // The local player's own name overrides whatever was stored for its team.
                        resultNames[BluetoothController.localTeam] = new Label(playerName);
                        nameLabels[BluetoothController.localTeam] = new Label(playerName);
                    }
                    // The host starts once every counted human has confirmed, and at least one of
                    // these holds: `showNumbers` is set, a tank choice has arrived, or no other
                    // phone is connected. With no humans at all, 0 equals 0, so the first
                    // condition passes.
                    if (playerCount == confirmedCount
                            && (showNumbers || tankChoiceReceived || BluetoothController.isAlone())
                            && BluetoothController.role == 1)
                    {
                        beginLevel();
                        // Sends the level time as command 7. Each joined phone then sets its timer
                        // and calls `beginLevel` itself.
                        BluetoothController.sendInt((int)timeLeft, (byte)7, (byte)0);
                        tankChoiceReceived = false;
                        confirmedCount = 0;
                        playerCount = 0;
                        if (!showNumbers)
                        {
                            processPending();
                        }
                    }
                    return;
                }
                // Kick list. Back, or finding no other phones left, returns to play through
                // `beginLevel`, which also restarts the level timers.
                case 5:
                    if (Input.backPressed)
                    {
                        Input.consume();
                        Input.backPressed = false;
                        beginLevel();
                    }
                    if (BluetoothController.isAlone())
                    {
                        beginLevel();
                    }
                    if (kickMenu.consumeChanged())
                    {
                        Game.needsRedraw = true;
                    }
                    if (Input.selectPressed)
                    {
                        Input.selectPressed = false;
                        Game.needsRedraw = true;
                        // The selected row is turned into a slot number through `kickSlots`, and
                        // control code 127 is sent to that slot.
                        byte slot = kickSlots[(byte)kickMenu.selected];
                        BluetoothController.sendControl(slot, (byte)127);
                        showPlayerLeft();
                        rebuildKickMenu();
                        if (BluetoothController.role == 2)
                        {
                            BluetoothController.resetState();
                            Game.setState((byte)8, Game.startMenu);
                        }
                    }
                    else
                    {
                        // Left and right move the list. A held key repeats only every 300 ms.
                        if (Input.rightPressed)
                        {
                            if (Midlet.frameStart - lastInputTime > 300L)
                            {
                                lastInputTime = Midlet.frameStart;
                                kickMenu.moveDown();
                                Game.needsRedraw = true;
                            }
                            return;
                        }
                        if (Input.leftPressed)
                        {
                            if (Midlet.frameStart - lastInputTime > 300L)
                            {
                                lastInputTime = Midlet.frameStart;
                                kickMenu.moveUp();
                                Game.needsRedraw = true;
                            }
                            return;
                        }
                    }
                    // Clearing the time when no direction key is held makes the next press act at
                    // once.
                    lastInputTime = 0L;
                    return;
                // Shown after command 2. OK drops the connection and returns to the start menu.
                case 6:
                    if (Input.okPressed)
                    {
                        Input.okPressed = false;
                        Input.consume();
                        BluetoothController.resetState();
                        Game.setState((byte)8, Game.startMenu);
                        return;
                    }
                    break;
                // States 7 (after command 5) and 11 (error or unknown map) both leave the game
                // through `startGameLoop` when select is pressed.
                case 7:
                case 11:
                    if (Input.selectPressed)
                    {
                        Input.selectPressed = false;
                        Input.consume();
                        startGameLoop();
                        return;
                    }
                    break;
                // Shop. Select buys the current item if there are enough coins. For example, 50
                // coins against a cost of 80 shows the price and buys nothing.
                case 8:
                    if (Input.selectPressed)
                    {
                        Input.consume();
                        Input.selectPressed = false;
                        if (Game.coins - GameData.costs[shopIndex] < 0)
                        {
                            Game.showCost(GameData.costs[shopIndex]);
                            return;
                        }
                        Game.coins -= GameData.costs[shopIndex];
                        // The item goes to `units[0][0]`. The shop is opened only in single
                        // player, where that is the player's unit.
                        SceneLoader.units[0][0].applyAction(shopItems[shopIndex]);
                        Game.soundPlayer.play(5, 1);
                        Achievements.save(false);
                        Game.centerLabel = Game.texts[200];
                        Game.setState((byte)14, null);
                        return;
                    }
                    if (Input.backPressed)
                    {
                        Input.backPressed = false;
                        Input.consume();
                        // Leaving the shop without buying resumes play, with the shop time taken
                        // off the timers.
                        shiftTimers();
                        state = 3;
                        return;
                    }
                    handleShopInput(Game.texts[shopTextBase + shopIndex]);
                    return;
                // Level caption opened with key 1. Left and right scroll it, and select resumes
                // play after shifting the timers.
                case 9:
                    if (Input.leftPressed)
                    {
                        Game.needsRedraw = true;
                        Game.dialogText.scroll(false);
                        return;
                    }
                    if (Input.rightPressed)
                    {
                        Game.needsRedraw = true;
                        Game.dialogText.scroll(true);
                        return;
                    }
                    if (Input.selectPressed)
                    {
                        Input.selectPressed = false;
                        Input.consume();
                        shiftTimers();
                        state = 3;
                    }
                    break;
                // Spectator screen. Up and down step to the previous or next team, wrapping at the
                // ends, then keep stepping until a team with `slotFlags` 1 is found. At least one
                // such team must exist or the step does not end.
                case 12:
                    if (Input.upPressed)
                    {
                        Input.upPressed = false;
                        if (!BluetoothController.isAlone())
                        {
                            // Moving up from team 0 wraps to `teamCount - 1`. If the neighbour
                            // team has no unit, the watched team stays where it is unless it
                            // wraps.
                            if (watchedTeam - 1 >= 0
                                    && SceneLoader.units[watchedTeam - 1][0] != null)
                            {
                                watchedTeam--;
                            }
                            else if (watchedTeam - 1 < 0)
                            {
                                watchedTeam = teamCount - 1;
                            }
                            while (BluetoothController.slotFlags[watchedTeam] != 1)
                            {
                                if (watchedTeam == 0)
                                {
                                    watchedTeam = teamCount - 1;
                                    continue;
                                }
                                watchedTeam--;
                            }
                        }
                        else
                        {
                            nothingToWatch = true;
                        }
                    }
                    else if (Input.downPressed)
                    {
                        Input.downPressed = false;
                        if (!BluetoothController.isAlone())
                        {
                            if (watchedTeam + 1 < teamCount
                                    && SceneLoader.units[watchedTeam + 1][0] != null)
                            {
                                watchedTeam++;
                            }
                            else if (watchedTeam + 1 == teamCount)
                            {
                                watchedTeam = 0;
                            }
                            while (BluetoothController.slotFlags[watchedTeam] != 1)
                            {
                                if (watchedTeam == teamCount - 1)
                                {
                                    watchedTeam = 0;
                                    continue;
                                }
                                watchedTeam++;
                            }
                        }
                        else
                        {
                            nothingToWatch = true;
                        }
                    }
                    if (Input.okPressed)
                    {
                        nothingToWatch = false;
                    }
                    // key '0'
                    if (Canvas.KEY_NUM0 == Input.lastKeyCode && BluetoothController.role == 1)
                    {
                        Input.consume();
                        Input.lastKeyCode = 0;
                        // The kick list opens only if one has been built and other phones are
                        // still connected.
                        if (kickMenu != null && !BluetoothController.isAlone())
                        {
                            state = 5;
                        }
                    }
                    // key '5'
                    if (Canvas.KEY_NUM5 == Input.lastKeyCode)
                    {
                        Input.consume();
                        Input.lastKeyCode = 0;
                        if (debugOverlay)
                        {
                            debugOverlay = false;
                        }
                        else
                        {
                            debugOverlay = true;
                        }
                        Game.needsRedraw = true;
                    }
                    if (Input.backPressed)
                    {
                        Input.backPressed = false;
                        Game.continueGame();
                        Game.setState((byte)8, Game.startMenu);
                        Game.needsRedraw = true;
                    }
                    // Shows at most one waiting network notice per update and refreshes the kick
                    // list.
                    if (BluetoothController.noticePending)
                    {
                        processPending();
                        rebuildKickMenu();
                        BluetoothController.noticePending = false;
                        return;
                    }
                    break;
                // Select goes to spectating. Back returns to the start menu, except that it is
                // ignored on a host with other phones connected while `multiplayer` is false.
                case 13:
                    if (Input.selectPressed)
                    {
                        Input.selectPressed = false;
                        state = 12;
                        return;
                    }
                    if (Input.backPressed)
                    {
                        Input.backPressed = false;
                        if (BluetoothController.role == 1
                                && !BluetoothController.isAlone() && !multiplayer)
                        {
                            break;
                        }
                        Game.setState((byte)8, Game.startMenu);
                        return;
                    }
                    break;
                // Tank setup. Left and right cycle rows 0 to 3 with wrap. On a joined phone (role
                // 2) row 0 is skipped, so the class sent by the host in command 22 cannot be
                // changed.
                case 14:
                    if (Input.leftPressed)
                    {
                        Input.leftPressed = false;
                        switch (choiceRow)
                        {
                            case 0:
                                choiceRow = 3;
                                break;
                            case 1:
                                if (BluetoothController.role == 2)
                                {
                                    choiceRow = 3;
                                    break;
                                }
                                choiceRow = 0;
                                break;
                            case 2:
                                choiceRow = 1;
                                break;
                            case 3:
                                choiceRow = 2;
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    if (Input.rightPressed)
                    {
                        Input.rightPressed = false;
                        switch (choiceRow)
                        {
                            case 0:
                                choiceRow = 1;
                                break;
                            case 1:
                                choiceRow = 2;
                                break;
                            case 2:
                                choiceRow = 3;
                                break;
                            case 3:
                                if (BluetoothController.role == 2)
                                {
                                    choiceRow = 1;
                                    break;
                                }
                                choiceRow = 0;
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    if (Input.downPressed)
                    {
                        switch (choiceRow)
                        {
                            // Moving to another class also resets the skin to that class's first
                            // frame; for example, stepping from class 0 to class 1 shows frame 3.
                            case 0:
                                Input.downPressed = false;
                                if (tankClass < menuItems - 1)
                                {
                                    tankClass++;
                                }
                                else
                                {
                                    tankClass = (byte)(menuItems - 1);
                                }
                                tankSkin = (byte)(tankClass * skinsPerClass);
                                tankSprite.setFrame(tankSkin);
                                break;
                            case 1:
                                // The skin is limited to the frames of the current class: with 3
                                // per class, class 1 allows frames 3 to 5.
                                if (tankSprite.frameIndex < menuItems * (tankClass + 1) - 1)
                                {
                                    Input.downPressed = false;
                                    tankSkin++;
                                    tankSprite.setFrame(tankSkin);
                                }
                                break;
                            case 2:
                                // Row 2 moves 10 points from health to armour. If armour would
                                // pass `statPointsTotal - statPointsMin`, both values are pinned
                                // to that limit and to the minimum.
                                chosenHealth -= 10;
                                chosenArmor += 10;
                                if (chosenArmor > Entity.statPointsTotal - Entity.statPointsMin)
                                {
                                    chosenHealth = Entity.statPointsMin;
                                    chosenArmor = Entity.statPointsTotal - Entity.statPointsMin;
                                }
                                break;
                            case 3:
                                // Row 3 moves 10 points from armour to health with the matching
                                // clamp. Up reverses both rows, and the clamps keep `chosenHealth
                                // + chosenArmor` constant.
                                chosenHealth += 10;
                                chosenArmor -= 10;
                                if (chosenHealth > Entity.statPointsTotal - Entity.statPointsMin)
                                {
                                    chosenHealth = Entity.statPointsTotal - Entity.statPointsMin;
                                    chosenArmor = Entity.statPointsMin;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    if (Input.upPressed)
                    {
                        switch (choiceRow)
                        {
                            case 0:
                                Input.upPressed = false;
                                if (tankClass > 0)
                                {
                                    tankClass--;
                                }
                                else
                                {
                                    tankClass = 0;
                                }
                                tankSkin = (byte)(tankClass * skinsPerClass);
                                tankSprite.setFrame(tankSkin);
                                break;
                            case 1:
                                if (tankSprite.frameIndex > menuItems * tankClass)
                                {
                                    Input.upPressed = false;
                                    tankSkin--;
                                    tankSprite.setFrame(tankSkin);
                                }
                                break;
                            case 2:
                                chosenHealth += 10;
                                chosenArmor -= 10;
                                if (chosenArmor < Entity.statPointsMin)
                                {
                                    chosenHealth = Entity.statPointsTotal - Entity.statPointsMin;
                                    chosenArmor = Entity.statPointsMin;
                                }
                                break;
                            case 3:
                                chosenHealth -= 10;
                                chosenArmor += 10;
                                if (chosenHealth < Entity.statPointsMin)
                                {
                                    chosenHealth = Entity.statPointsMin;
                                    chosenArmor = Entity.statPointsTotal - Entity.statPointsMin;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    // Back frees the setup sprite. In multiplayer without `showNumbers` it also
                    // drops the connection and goes to state 114; otherwise it goes to state 53.
                    if (Input.backPressed)
                    {
                        Input.consume();
                        Input.backPressed = false;
                        ImageCache.freeImage(tankSprite.image);
                        tankSprite.image = null;
                        tankSprite = null;
                        System.gc();
                        if (multiplayer && !showNumbers)
                        {
                            BluetoothController.resetState();
                            Game.setState((byte)114, null);
                            return;
                        }
                        Game.setState((byte)53, null);
                        return;
                    }
                    // Select frees the setup sprite and confirms the choice; what happens next
                    // depends on the phone's role.
                    if (Input.selectPressed)
                    {
                        Input.consume();
                        Input.selectPressed = false;
                        ImageCache.freeImage(tankSprite.image);
                        tankSprite.image = null;
                        tankSprite = null;
                        System.gc();
                        if (BluetoothController.role == 1)
                        {
                            if (showNumbers)
                            {
                                if (BluetoothController.gameMode == 1)
                                {
                                    // Host in team mode: a team menu is built from the local
                                    // player plus one numbered bot per enemy. Each bot's slot name
                                    // is set to its number, and rows start on alternating sides
                                    // (rows 0, 2, … take option 0, rows 1, 3, … take option 1).
                                    Label[] items = new Label[enemyCount + 1];
                                    items[0] = new Label(playerName);
                                    BluetoothController.slotNames[0] = playerName;
                                    for (byte i = 0; i < enemyCount; i++)
                                    {
                                        items[i + 1] = new Label(Game.texts[311].text);
                                        items[i + 1].append(new Label(" " + (i + 1) + ":"));
                                        BluetoothController.slotNames[i + 1] = String.valueOf(i + 1);
                                    }
                                    BluetoothController.teamMenu = new Menu(items);
                                    for (byte i = 0; i < BluetoothController.teamMenu.size(); i++)
                                    {
                                        BluetoothController.teamMenu.setOptions(i,
                                                new Label[] { Game.texts[323],
                                                        Game.texts[324] });
                                        BluetoothController.teamMenu.setValueAt(i, i % 2 == 0 ? 0 : 1);
                                    }
                                    BluetoothController.teamMenu.setTitle(Game.texts[322]);
                                    BluetoothController.teamMenu.layout(-1, -2);
                                    BluetoothController.teamMenu.setCursor(0);
                                    Game.setState((byte)121, BluetoothController.teamMenu);
                                }
                                else
                                {
                                    Game.missionStep = 0;
                                    Game.setState((byte)60, null);
                                }
                            }
                            else
                            {
                                // Host without `showNumbers` starts the Bluetooth server and opens
                                // the connection screens.
                                BluetoothController.ensureServer();
                                BluetoothController.setMode((byte)116, null);
                                Game.setState((byte)114, null);
                            }
                            // The host's own slot counts as confirmed in the waiting room count.
                            BluetoothController.slotChecked[0] = true;
                            return;
                        }
                        if (BluetoothController.role == 2)
                        {
                            // A joined phone marks itself confirmed and tells the host with
                            // command 39 and value 1, then waits in state 0.
                            BluetoothController.slotChecked[BluetoothController.localTeam] = true;
                            BluetoothController.sendInt(1, (byte)39,
                                    BluetoothController.localTeam);
                            state = 0;
                            return;
                        }
                    }
                    break;
                case 20:
                    if (Input.selectPressed)
                    {
                        Input.selectPressed = false;
                        Game.setState((byte)8, Game.startMenu);
                        return;
                    }
                    break;
                // Level results. OK at campaign end saves, resets the game and shows the end text
                // (state 23). In a locked game from the eighth level on, it sends the player to
                // Game state 111. Otherwise the campaign continues.
                case 21:
                    if (Input.okPressed)
                    {
                        Input.consume();
                        Input.okPressed = false;
                        if (levelFiles.length == levelIndex)
                        {
                            Achievements.save(false);
                            Game.resetGame();
                            Game.texts[171].layout(Config.screenWidth - Game.padding * 2,
                                    Config.screenHeight - 20 - (Label.lineHeight << 1));
                            setState((byte)23);
                            return;
                        }
                        if (Game.gameLocked && levelIndex >= 7)
                        {
                            state = 4;
                            Game.setState((byte)111, null);
                            return;
                        }
                        Game.continueGame();
                        return;
                    }
                    // Back is offered only before the campaign ends; it restarts the menu music if
                    // enabled and opens the start menu.
                    if (Input.backPressed && levelFiles.length != levelIndex)
                    {
                        Input.consume();
                        Input.backPressed = false;
                        if (Config.musicOn)
                        {
                            Game.soundPlayer.play(0, -1);
                        }
                        Game.setState((byte)8, Game.startMenu);
                        return;
                    }
                    break;
                case 22:
                    if (Input.okPressed)
                    {
                        Input.consume();
                        Input.okPressed = false;
                        Game.continueGame();
                        return;
                    }
                    if (Input.backPressed)
                    {
                        Input.consume();
                        Input.backPressed = false;
                        if (Config.musicOn)
                        {
                            Game.soundPlayer.play(0, -1);
                        }
                        Game.setState((byte)8, Game.startMenu);
                        return;
                    }
                    break;
                // End text. Left and right scroll it, and OK or `#` opens the achievements screen
                // with the start menu recorded as the previous screen.
                case 23:
                    if (Input.leftPressed)
                    {
                        Game.needsRedraw = true;
                        Game.texts[171].scroll(false);
                        return;
                    }
                    if (Input.rightPressed)
                    {
                        Game.needsRedraw = true;
                        Game.texts[171].scroll(true);
                        return;
                    }
                    if (!Input.okPressed && !Input.hashPressed)
                    {
                        break;
                    }
                    Input.hashPressed = false;
                    Input.okPressed = false;
                    Input.consume();
                    Game.previousState = 8;
                    Game.previousMenu = Game.startMenu;
                    Achievements.menu.setCursor(2);
                    Achievements.show((byte)100, Achievements.menu);
                    Game.setState((byte)17, null);
                    return;
                // Multiplayer results; OK leaves through `startGameLoop`.
                case 34:
                    if (Input.okPressed)
                    {
                        Input.okPressed = false;
                        Input.consume();
                        startGameLoop();
                        return;
                    }
                    break;
                // Exit question. Select leaves the game and back returns to play. Both paths fall
                // through to the simulation, so the match keeps running while the question is
                // shown.
                case 35:
                    if (Input.selectPressed)
                    {
                        Input.selectPressed = false;
                        startGameLoop();
                        return;
                    }
                    if (Input.backPressed)
                    {
                        Input.backPressed = false;
                        Input.consume();
                        state = 3;
                    }
                    break gameLoop;
                default:
                    break;
            }
            return;
        }
        // Bots are driven only where collisions are decided (single player and host); joined
        // phones receive their moves as network commands.
        if (BluetoothController.role != 2)
        {
            botDriver.updateBots();
        }
        long elapsed;
        // The clock subtracts the real elapsed time once more than a second has passed. For
        // example, a frame 1030 ms after the last tick takes 1030 ms off.
        if ((elapsed = Midlet.frameStart - lastTickTime) > 1000L)
        {
            lastTickTime = Midlet.frameStart;
            timeLeft -= elapsed;
            elapsedSeconds++;
            if (SceneLoader.timeLimit > 0L)
            {
                updateTimeLabel();
            }
            // A joined phone in a trial leaves the game after more than 60 ticks and goes to Game
            // state 111 if the game is locked, or to the duration menu otherwise.
            if (multiplayer && Game.trialActive
                    && BluetoothController.role == 2 && elapsedSeconds > 60)
            {
                startGameLoop();
                if (Game.gameLocked)
                {
                    Game.setState((byte)111, null);
                    return;
                }
                Game.setState((byte)112, Game.durationMenu);
                return;
            }
            // After 30 seconds the arrows are refreshed once per tick. `updateArrows` restarts the
            // wait when the nearest enemy is on screen, so the refresh only keeps running while it
            // is off screen.
            if (!multiplayer && idleSince > 0L
                    && Midlet.frameStart - idleSince > 30000L)
            {
                updateArrows();
            }
        }
        if (!multiplayer)
        {
            // In single player, back pauses by storing the pause time and opens the start menu;
            // `resumeLevel` later shifts the timers by that pause.
            if (Input.backPressed)
            {
                Input.consume();
                Input.backPressed = false;
                lastTickTime = Midlet.frameStart;
                pausedAt = Midlet.frameStart;
                if (Config.musicOn)
                {
                    Game.soundPlayer.play(0, -1);
                }
                Game.setState((byte)8, Game.startMenu);
            }
            else if (Input.okPressed && !multiplayer)
            {
                Input.consume();
                lastTickTime = Midlet.frameStart;
                pausedAt = Midlet.frameStart;
                Input.okPressed = false;
                openShop();
                state = 8;
            }
            // key '1'
            else if (Input.lastKeyCode == Canvas.KEY_NUM1)
            {
                Input.consume();
                // Key 1 opens the level's caption text as dialog state 9.
                showCaption(Game.texts[153], Game.texts[256 + levelIndex]);
            }
        }
        else if (Input.backPressed)
        {
            // In multiplayer, back only asks whether to leave (state 35); the match keeps running.
            Input.consume();
            Input.backPressed = false;
            state = 35;
        }
        // key '0': the squad follows its leader
        if (Canvas.KEY_NUM0 == Input.lastKeyCode)
        {
            Input.lastKeyCode = 0;
            Input.consume();
            int slot = SceneLoader.units[BluetoothController.localTeam].length;
            // Slot 0 is the leader and is never changed here. Each other unit of the local team
            // that has no leader and can move (`speedPercent` not 0) gets the leader's tile as its
            // new target.
            while (--slot >= 1)
            {
                BattleUnit follower;
                if ((follower = SceneLoader.units[BluetoothController.localTeam][slot]) != null
                        && follower.leader == null && follower.speedPercent != 0)
                {
                    follower.destX = SceneLoader.units[BluetoothController.localTeam][0].posX;
                    follower.destY = SceneLoader.units[BluetoothController.localTeam][0].posY;
                    follower.resetPath();
                    follower.followingLeader = true;
                }
            }
        }
        updateWeaponChoice();
        // Static objects are animated; one that reaches state 3 is taken off map layer 0 and out
        // of the table.
        int slot = staticUnitCount;
        while (--slot >= 0)
        {
            GameUnit object;
            if ((object = staticUnits[slot]) != null)
            {
                object.animate(object.sprite);
                if (object.state == 3)
                {
                    SceneLoader.mapLayers[0][object.posX][object.posY] = null;
                    staticUnits[slot] = null;
                }
            }
        }
        int row = SceneLoader.units.length;
        while (--row >= 0)
        {
            int col = SceneLoader.units[row].length;
            while (--col >= 0)
            {
                BattleUnit tank;
                if ((tank = SceneLoader.units[row][col]) != null)
                {
                    // A unit in state 41 is removed from the scene instead of acting this frame.
                    if (tank.state == 41)
                    {
                        SceneLoader.removeTank(tank);
                        continue;
                    }
                    tank.act();
                }
            }
        }
        for (int i = 0; i < dynamicUnits.length; i++)
        {
            GameUnit unit;
            if ((unit = dynamicUnits[i]) != null)
            {
                unit.animate(unit.sprite);
                // In multiplayer a taken pickup (state 4) comes back to map layer 0 after its
                // delay. For example, taken at 5000 with a delay of 20000, it returns after frame
                // time 25000.
                if (multiplayer && unit.state == 4
                        && Midlet.frameStart - unit.takenTime > unit.respawnDelay)
                {
                    SceneLoader.mapLayers[0][unit.posX][unit.posY] = unit;
                    unit.state = 0;
                }
                // A finished pickup (state 3) is taken off map layer 3 and out of the table.
                if (unit.state == 3)
                {
                    SceneLoader.mapLayers[3][unit.posX][unit.posY] = null;
                    dynamicUnits[i] = null;
                }
            }
        }
        // The visible-shell list is emptied before the slots are scanned, so it lists only this
        // frame's shells.
        visibleProjectileCount = 0;
        short clearIndex = maxProjectiles;
        while (--clearIndex >= 0)
        {
            visibleProjectiles[clearIndex] = -1;
        }
        short slotIndex = maxProjectiles;
        while (--slotIndex >= 0)
        {
            GameUnit unit;
            if ((unit = projectiles[slotIndex]) != null)
            {
                unit.animate(unit.sprite);
                if (unit.state == 3)
                {
                    // The tile is cleared only when the finished shell lies inside the map. Types
                    // 7 and 8 sit on layers 3 and 0; all other shells sit on layers 4 and 2.
                    if (unit.posX >= 0 && unit.posY >= 0
                            && unit.posX < SceneLoader.mapWidth
                            && unit.posY < SceneLoader.mapHeight)
                    {
                        if (unit.actionType != 7 && unit.actionType != 8)
                        {
                            SceneLoader.mapLayers[4][unit.posX][unit.posY] = null;
                            SceneLoader.mapLayers[2][unit.posX][unit.posY] = null;
                        }
                        else
                        {
                            SceneLoader.mapLayers[3][unit.posX][unit.posY] = null;
                            SceneLoader.mapLayers[0][unit.posX][unit.posY] = null;
                        }
                    }
                    // A player's shell that ends this way counts as a miss. A shell that hit
                    // anything has been activated by `hitByShell` first.
                    if (unit.playerShot)
                    {
                        shotsMissed++;
                    }
                    projectiles[slotIndex] = null;
                    continue;
                }
                // Shells other than types 7 and 8 are listed if on screen and then advanced one
                // step. If `advance` returns 0 the slot is freed, and it counts as a miss only if
                // the shell was in state 1 before the step.
                if (unit.actionType != 7 && unit.actionType != 8)
                {
                    if (isOnScreen(projectiles[slotIndex].posX, projectiles[slotIndex].posY))
                    {
                        visibleProjectiles[visibleProjectileCount] = slotIndex;
                        visibleProjectileCount++;
                    }
                    byte prevState = unit.state;
                    if (unit.advance() == 0)
                    {
                        if (unit.playerShot && prevState == 1)
                        {
                            shotsMissed++;
                        }
                        projectiles[slotIndex] = null;
                    }
                    continue;
                }
                // Types 7 and 8 do not move. Such a shell stays unarmed while a unit of the same
                // team or slot is on its tile, and becomes armed once that tile is empty or held
                // by another team.
                Entity occupant;
                if ((occupant = SceneLoader.mapLayers[1][unit.posX][unit.posY]) != null
                        && (occupant == null || occupant.teamSlot == unit.teamSlot
                                || occupant.team == unit.team))
                {
                    continue;
                }
                unit.armed = true;
            }
        }
        for (byte i = 0; i < smokePuffs.length; i++)
        {
            GameUnit effect;
            if ((effect = smokePuffs[i]) != null)
            {
                effect.animate(effect.sprite);
                if (effect.advance() == 0)
                {
                    smokePuffs[i] = null;
                }
            }
        }
        // One particle is spawned per frame on tileset02, up to 74 (the test keeps one entry
        // spare). The offset from the scroll position can be negative, so particles start anywhere
        // within one screen size around it, with shades from 101 to 199.
        if (Config.showParticles && SceneLoader.tilesetName.equals("tileset02")
                && particleCount + 1 < particleX.length)
        {
            particleX[particleCount] = (short)(TileMap.scrollX + BattleUnit.random.nextInt() % Config.screenWidth);
            particleY[particleCount] = (short)(TileMap.scrollY + BattleUnit.random.nextInt() % Config.screenHeight);
            particleShade[particleCount] = (byte)(150 + BattleUnit.random.nextInt() % 50);
            particleCount++;
        }
        // Collisions run after every unit, pickup and shell has moved this frame.
        checkCollisions();
        // key '7'
        if (multiplayer && Canvas.KEY_NUM7 == Input.lastKeyCode && BluetoothController.role == 1)
        {
            Input.consume();
            Input.lastKeyCode = 0;
            if (kickMenu != null && !BluetoothController.isAlone())
            {
                state = 5;
            }
        }
        // key '5'
        if (Canvas.KEY_NUM5 == Input.lastKeyCode)
        {
            Input.consume();
            Input.lastKeyCode = 0;
            if (debugOverlay)
            {
                debugOverlay = false;
            }
            else
            {
                debugOverlay = true;
            }
            Game.needsRedraw = true;
        }
        if (Canvas.KEY_NUM5 == Input.lastKeyCode)
        {
            Game.continueGame();
            Game.setState((byte)8, Game.startMenu);
            Input.consume();
            Input.lastKeyCode = 0;
            Game.needsRedraw = true;
        }
        // Network notices are shown one per update and the kick list is refreshed with them.
        if (multiplayer && BluetoothController.noticePending)
        {
            processPending();
            rebuildKickMenu();
            BluetoothController.noticePending = false;
        }
        // The end check runs last, after this frame's damage and pickups are applied.
        checkLevelEnd();
    }

    /**
     * Waits up to `pollTimeout` for one message and applies it. Integer payloads are decoded with
     * `bytesToInt`. Many commands act only for role 1 (host) or role 2 (joined phone), and any
     * message received forces a redraw.
     */
    private void handleEvent()
    {

        pendingEvent = BluetoothController.waitMessage(pollTimeout);
        if (pendingEvent != null)
        {
            switch (pendingEvent.command)
            {
                // Command 2 shows the message of state 6; command 5 drops the connection and shows
                // state 7.
                case 2:
                    state = 6;
                    break;
                case 5:
                    state = 7;
                    BluetoothController.resetState();
                    break;
                // Start signal from the host. A trial phone always gets 60000 ms; otherwise the
                // sent time is used. Lives of the local unit are set to 0 before the level clock
                // starts.
                case 7:
                    if (mapLoaded)
                    {
                        if (Game.trialActive)
                        {
                            timeLeft = 60000L;
                        }
                        else
                        {
                            timeLeft = BluetoothController.bytesToInt(pendingEvent.payloads[0]);
                        }
                        SceneLoader.timeLimit = timeLeft;
                        SceneLoader.units[BluetoothController.localTeam][BluetoothController.localSlot].lives = 0;
                        beginLevel();
                    }
                    break;
                case 10:
                    // Host's report of a triggered static object: offsets, explosion sprite,
                    // attack time and state 2 are set on the object at the given slot.
                    if (BluetoothController.role == 2)
                    {
                        byte slot = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[0]);
                        byte offsetX = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[1]);
                        byte offsetY = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[2]);
                        GameUnit object;
                        (object = staticUnits[slot]).offsetX = offsetX;
                        object.offsetY = offsetY;
                        object.sprite = object.expSprite;
                        object.lastAttackTime = Midlet.frameStart;
                        object.state = 2;
                    }
                    break;
                case 11:
                    // A joined phone creates the pickup the host spawned, with `respawnDelay` -1,
                    // at the same index in `dynamicUnits` and on map layer 0.
                    if (BluetoothController.role == 2)
                    {
                        byte kind = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[0]);
                        int index = BluetoothController.bytesToInt(pendingEvent.payloads[1]);
                        int x = BluetoothController.bytesToInt(pendingEvent.payloads[2]);
                        int y = BluetoothController.bytesToInt(pendingEvent.payloads[3]);
                        GameUnit unit;
                        (unit = new GameUnit(kind, x, y, index, -1, -1)).respawnDelay = -1L;
                        unit.arrayIndex = index;
                        SceneLoader.mapLayers[0][unit.posX][unit.posY] = unit;
                        dynamicUnits[index] = unit;
                    }
                    break;
                // Shot request. Payloads are slot, x, y, kind, projectile index and direction, and
                // the unit is found by message team and slot.
                case 12:
                {
                    byte team = pendingEvent.team;
                    int slot = BluetoothController.bytesToInt(pendingEvent.payloads[0]);
                    int x = BluetoothController.bytesToInt(pendingEvent.payloads[1]);
                    int y = BluetoothController.bytesToInt(pendingEvent.payloads[2]);
                    byte kind = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[3]);
                    int unitIndex = BluetoothController.bytesToInt(pendingEvent.payloads[4]);
                    byte direction = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[5]);
                    BattleUnit tank;
                    if ((tank = SceneLoader.units[team][slot]) != null)
                    {
                        if (BluetoothController.role == 1)
                        {
                            // Index -1 means the host must pick a slot. Example: a phone fires and
                            // sends -1, the host spawns the shell in slot 17, then broadcasts
                            // command 12 with 17 so every phone uses slot 17.
                            if (unitIndex == -1)
                            {
                                unitIndex = tank.trySpawn(x, y, direction, kind, unitIndex);
                            }
                            if (unitIndex != -1 && projectiles[unitIndex].state != 2)
                            {
                                BluetoothController.sendRecord((byte)slot, x, y, kind,
                                        unitIndex, direction, (byte)12, team);
                            }
                            break;
                        }
                        // A joined phone ignores the request if that slot already holds a shell in
                        // state 2.
                        if (unitIndex != -1 && projectiles[unitIndex] != null
                                && projectiles[unitIndex].state == 2)
                        {
                            break;
                        }
                        tank.trySpawn(x, y, direction, kind, unitIndex);
                    }
                    break;
                }
                // Movement report. The phone's own unit is skipped because it moves locally.
                case 14:
                {
                    byte team = pendingEvent.team;
                    int slot = BluetoothController.bytesToInt(pendingEvent.payloads[3]);
                    if (BluetoothController.localTeam == team && BluetoothController.localSlot == slot)
                    {
                        break;
                    }
                    BattleUnit tank = SceneLoader.units[team][slot];
                    int x = BluetoothController.bytesToInt(pendingEvent.payloads[0]);
                    int y = BluetoothController.bytesToInt(pendingEvent.payloads[1]);
                    int direction = BluetoothController.bytesToInt(pendingEvent.payloads[2]);
                    Entity occupant;
                    // The host refuses a move onto a tile held by another unit: it puts the mover
                    // back on its anchor tile and sends command 24 with the corrected place.
                    if (BluetoothController.role == 1
                            && (occupant = SceneLoader.mapLayers[1][x][y]) != null
                            && occupant != tank)
                    {
                        tank.relocate(tank.anchorX, tank.anchorY);
                        BluetoothController.sendQuad(tank.facing, tank.posX,
                                tank.posY, (byte)slot, (byte)24, team);
                        break;
                    }
                    // The order is the direction towards the new tile, or -2 if none. When there
                    // is none but the facing differs, the unit only turns to the sent direction.
                    tank.order = tank.directionTowards(x, y, (byte)-2);
                    if (tank.facing != direction && tank.order == -2)
                    {
                        tank.order = (byte)direction;
                        tank.netFacing = (byte)direction;
                    }
                    // The network target is stored and the pixel offsets are cleared, so the unit
                    // continues its step from the reported tile.
                    tank.lastMoveTime = Midlet.frameStart;
                    tank.turnStartTime = 0L;
                    tank.netX = x;
                    tank.netY = y;
                    tank.pixelOffsetX = 0;
                    tank.pixelOffsetY = 0;
                    tank.busy = false;
                    if (BluetoothController.role == 1)
                    {
                        BluetoothController.sendQuad(x, y, direction, slot, (byte)14,
                                team);
                    }
                    break;
                }
                // A joined phone takes the host's team and bot counts.
                case 21:
                    if (BluetoothController.role == 2)
                    {
                        teamCount = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[0]);
                        enemyCount = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[1]);
                    }
                    break;
                // Level setup on a joined phone. The map name must be a built-in name for the
                // current mode or a saved map; if neither, state 11 shows text 328.
                case 22:
                    if (BluetoothController.role == 2 && !mapLoaded)
                    {
                        currentLevelName = new String(pendingEvent.payloads[0]);
                        boolean builtIn = false;
                        boolean saved = false;
                        if (BluetoothController.gameMode == 0)
                        {
                            for (int i = 0; i < dmTracks.length; i++)
                            {
                                if (dmTracks[i].equals(currentLevelName))
                                {
                                    builtIn = true;
                                }
                            }
                        }
                        else
                        {
                            for (int i = 0; i < dtbFiles.length; i++)
                            {
                                if (dtbFiles[i].equals(currentLevelName))
                                {
                                    builtIn = true;
                                }
                            }
                        }
                        Game.buildLevelList();
                        for (int i = 0; i < Game.rmsList.size(); i++)
                        {
                            if (((MapEntry)Game.rmsList.elementAt(i)).path.equals(currentLevelName))
                            {
                                saved = true;
                            }
                        }
                        if (!builtIn && !saved)
                        {
                            messageLabel = Game.texts[328];
                            state = 11;
                            break;
                        }
                        // The host also sends the tank class. The skin starts at that class's
                        // first frame, and the setup screen opens on the skin row unless this
                        // phone has already confirmed.
                        tankClass = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[1]);
                        choiceRow = 1;
                        tankSkin = (byte)(tankClass * skinsPerClass);
                        if (!BluetoothController.slotChecked[BluetoothController.localTeam])
                        {
                            state = 14;
                        }
                    }
                    break;
                case 24:
                    // Position correction: sets the unit's facing and puts it on tile x, y.
                    if (mapLoaded)
                    {
                        byte team = pendingEvent.team;
                        int slot = BluetoothController.bytesToInt(pendingEvent.payloads[3]);
                        int x = BluetoothController.bytesToInt(pendingEvent.payloads[1]);
                        int y = BluetoothController.bytesToInt(pendingEvent.payloads[2]);
                        BattleUnit tank;
                        (tank = SceneLoader.units[team][slot]).facing = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[0]);
                        tank.relocate(x, y);
                    }
                    break;
                // Speed and ammo values of another unit; the host relays them to the other phones.
                case 25:
                    if (mapLoaded)
                    {
                        byte team = pendingEvent.team;
                        int slot = BluetoothController.bytesToInt(pendingEvent.payloads[3]);
                        if (BluetoothController.localTeam != team || BluetoothController.localSlot != slot)
                        {
                            int flags = BluetoothController.bytesToInt(pendingEvent.payloads[0]);
                            int bonus = BluetoothController.bytesToInt(pendingEvent.payloads[1]);
                            int unitCount = BluetoothController.bytesToInt(pendingEvent.payloads[2]);
                            BattleUnit tank;
                            (tank = SceneLoader.units[team][slot]).targetSpeed = flags;
                            tank.speedPercent = bonus;
                            tank.startAmmo = unitCount;
                            SceneLoader.units[team][slot] = tank;
                            if (BluetoothController.role == 1)
                            {
                                BluetoothController.sendQuad(flags, bonus, unitCount,
                                        (byte)slot, (byte)25, team);
                            }
                        }
                    }
                    break;
                // Respawns a unit with the sent type and its current maximum health and armour.
                case 26:
                    if (mapLoaded)
                    {
                        byte team = pendingEvent.team;
                        int slot = BluetoothController.bytesToInt(pendingEvent.payloads[1]);
                        byte unitType = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[0]);
                        Entity tank = SceneLoader.units[team][slot];
                        SceneLoader.respawnTank(team, slot, unitType, tank.maxHealth, tank.maxArmor);
                    }
                    break;
                // A joined phone takes lives and maximum armour and health of another unit, and
                // refills that unit to those maximums.
                case 27:
                    if (mapLoaded)
                    {
                        byte team = pendingEvent.team;
                        int slot = BluetoothController.bytesToInt(pendingEvent.payloads[3]);
                        if (BluetoothController.role == 2
                                && (BluetoothController.localTeam != team || BluetoothController.localSlot != slot))
                        {
                            BattleUnit tank;
                            (tank = SceneLoader.units[team][slot]).lives = BluetoothController.bytesToInt(pendingEvent.payloads[0]);
                            tank.armor = tank.maxArmor = BluetoothController.bytesToInt(pendingEvent.payloads[1]);
                            tank.health = tank.maxHealth = BluetoothController.bytesToInt(pendingEvent.payloads[2]);
                            SceneLoader.units[team][slot] = tank;
                        }
                    }
                    break;
                // A phone's tank choice reaches the host: that unit is respawned with the chosen
                // type, health and armour (payload 3 is health, payload 2 armour). Then the whole
                // table is sent out, so each phone gets every unit's name, stats, speed, position
                // and type.
                case 30:
                    if (BluetoothController.role == 1)
                    {
                        int armor = BluetoothController.bytesToInt(pendingEvent.payloads[2]);
                        int health = BluetoothController.bytesToInt(pendingEvent.payloads[3]);
                        byte unitType = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[1]);
                        byte slot = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[0]);
                        SceneLoader.respawnTank(pendingEvent.team, slot, unitType, health, armor);
                        BluetoothController.slotNames[0] = playerName; // the host's name, for every phone's results
                        for (byte team = 0; team < SceneLoader.units.length; team++)
                        {
                            for (byte i = 0; i < SceneLoader.units[team].length; i++)
                            {
                                if (SceneLoader.units[team][i] != null)
                                {
                                    BattleUnit tank = SceneLoader.units[team][i];
                                    byte index = toIndex(team, i);
                                    // Names are sent for human-capable slots in team mode and
                                    // always for index 0.
                                    if (BluetoothController.gameMode == 1 && team < 2 || index == 0)
                                    {
                                        BluetoothController.sendString(
                                                BluetoothController.slotNames[index], (byte)120, index);
                                    }
                                    BluetoothController.sendQuad(tank.lives, tank.maxArmor,
                                            tank.maxHealth, i, (byte)27, team);
                                    BluetoothController.sendQuad(tank.targetSpeed, tank.speedPercent,
                                            tank.startAmmo, i, (byte)25, team);
                                    BluetoothController.sendQuad(tank.facing, tank.posX,
                                            tank.posY, i, (byte)24, team);
                                    BluetoothController.sendInts(tank.unitType, i, (byte)26, team);
                                    // Each unit is put back on map layer 1 at its position.
                                    SceneLoader.mapLayers[1][tank.posX][tank.posY] = tank;
                                }
                            }
                        }
                        tankChoiceReceived = true;
                        processPending();
                    }
                    break;
                // Hit replay on a joined phone. Team and slot name the unit that was hit; the
                // shell is created in its slot if missing, or moved if present, then `hitByShell`
                // applies the same damage the host applied.
                case 32:
                {
                    byte team = pendingEvent.team;
                    int slot = BluetoothController.bytesToInt(pendingEvent.payloads[0]);
                    int x = BluetoothController.bytesToInt(pendingEvent.payloads[1]);
                    int y = BluetoothController.bytesToInt(pendingEvent.payloads[2]);
                    byte kind = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[3]);
                    int unitIndex = BluetoothController.bytesToInt(pendingEvent.payloads[4]);
                    byte direction = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[5]);
                    BattleUnit tank = SceneLoader.units[team][slot];
                    if (BluetoothController.role == 2 && unitIndex >= 0)
                    {
                        if (projectiles[unitIndex] == null)
                        {
                            projectiles[unitIndex] = new GameUnit(kind, x, y, unitIndex, slot, team);
                            tank.itemCounts[kind]--;
                            if (team == BluetoothController.localTeam && slot == BluetoothController.localSlot)
                            {
                                hudLabels[3] = new Label(tank.itemCounts[tank.selectedSlot] + "");
                            }
                        }
                        else
                        {
                            projectiles[unitIndex].posX = x;
                            projectiles[unitIndex].posY = y;
                            projectiles[unitIndex].flightDirection = direction;
                        }
                        SceneLoader.mapLayers[2][x][y] = projectiles[unitIndex];
                        hitByShell(tank, projectiles[unitIndex]);
                    }
                    break;
                }
                case 33:
                    // Pickup replay on a joined phone. The entry made by command 11 gets the
                    // host's position, index, owner and direction and is then applied with
                    // `collectPickup`.
                    if (BluetoothController.role == 2)
                    {
                        byte team = pendingEvent.team;
                        int slot = BluetoothController.bytesToInt(pendingEvent.payloads[0]);
                        int x = BluetoothController.bytesToInt(pendingEvent.payloads[1]);
                        int y = BluetoothController.bytesToInt(pendingEvent.payloads[2]);
                        int unitIndex = BluetoothController.bytesToInt(pendingEvent.payloads[4]);
                        byte direction = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[5]);
                        BattleUnit tank = SceneLoader.units[team][slot];
                        dynamicUnits[unitIndex].posX = x;
                        dynamicUnits[unitIndex].posY = y;
                        dynamicUnits[unitIndex].arrayIndex = unitIndex;
                        dynamicUnits[unitIndex].team = team;
                        dynamicUnits[unitIndex].teamSlot = slot;
                        dynamicUnits[unitIndex].flightDirection = direction;
                        collectPickup(tank, dynamicUnits[unitIndex]);
                    }
                    break;
                // Final result: units are sorted by score, the outcome is stored and the results
                // screen (state 34) is shown.
                case 34:
                    Input.consume();
                    SceneLoader.sortByScore();
                    outcome = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[0]);
                    state = 34;
                    break;
                case 35:
                {
                    Input.consume();
                    byte team = pendingEvent.team;
                    int kills = BluetoothController.bytesToInt(pendingEvent.payloads[0]);
                    byte slot = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[1]);
                    // The kill count of one unit is stored as both a label and a number.
                    killLabels[toIndex(team, slot)] = new Label("" + kills);
                    SceneLoader.units[team][slot].kills = kills;
                    break;
                }
                case 36:
                    if (BluetoothController.role == 2)
                    {
                        byte team = pendingEvent.team;
                        int slot = BluetoothController.bytesToInt(pendingEvent.payloads[3]);
                        int x = BluetoothController.bytesToInt(pendingEvent.payloads[1]);
                        int y = BluetoothController.bytesToInt(pendingEvent.payloads[2]);
                        BattleUnit tank;
                        (tank = SceneLoader.units[team][slot]).respawn(true, x, y);
                    }
                    break;
                // Death of a unit, set up on a joined phone: burning frames, zero health and
                // lives, state 11, and the dead and busy flags.
                case 37:
                    if (BluetoothController.role == 2)
                    {
                        byte team = pendingEvent.team;
                        int slot = BluetoothController.bytesToInt(pendingEvent.payloads[0]);
                        BattleUnit tank;
                        (tank = SceneLoader.units[team][slot]).lastBlinkTime = Midlet.frameStart;
                        tank.sprite.setSequence(tank.frameBurning);
                        tank.sprite.setFrame(0);
                        tank.healthPercent = 0;
                        tank.health = 0;
                        tank.lives = 0;
                        tank.state = 11;
                        tank.isDead = true;
                        tank.deathTime = Midlet.frameStart;
                        tank.effectStartTime = Midlet.frameStart;
                        tank.deathHandled = true;
                        tank.isShowingEffect = true;
                        tank.busy = true;
                        if (tank.teamSlot == BluetoothController.localSlot && team == BluetoothController.localTeam)
                        {
                            hudLabels[1] = new Label("0");
                            hudLabels[2] = new Label("0");
                        }
                        // The local unit or an immobile one (`speedPercent` 0) gets sound 7 and a
                        // shake range of 16 >> 2 = 4. Other units get sound 6 and a range of 2.
                        if (tank.teamSlot == BluetoothController.localSlot && team == BluetoothController.localTeam
                                || tank.speedPercent == 0)
                        {
                            Game.soundPlayer.play(7, 1);
                            startShake((short)2);
                            break;
                        }
                        Game.soundPlayer.play(6, 1);
                        startShake((short)3);
                    }
                    break;
                case 38:
                    if (BluetoothController.role == 2)
                    {
                        byte team = pendingEvent.team;
                        int slot = BluetoothController.bytesToInt(pendingEvent.payloads[0]);
                        BattleUnit tank;
                        (tank = SceneLoader.units[team][slot]).effectSprite.setFrame(0);
                        // A wreck breaks into 5 to 10 pieces (5 plus 0 to 5), each offset by -4 to
                        // 4 pixels on both axes.
                        tank.frameCount = (byte)(5 + Math.abs(BattleUnit.random.nextInt() % 6));
                        byte piece = tank.frameCount;
                        while (--piece >= 0)
                        {
                            tank.frameOffsets[piece][0] = (short)(BattleUnit.random.nextInt() % 5);
                            tank.frameOffsets[piece][1] = (short)(BattleUnit.random.nextInt() % 5);
                        }
                        tank.state = 40;
                        tank.effectStartTime = Midlet.frameStart;
                        tank.sprite.setSequence(tank.frameWreck);
                        tank.sprite.setFrame(0);
                        tank.isShowingEffect = false;
                        tank.lastBlinkTime = Midlet.frameStart;
                    }
                    break;
                case 39:
                {
                    // The host marks a phone as confirmed when it sends value 1; the waiting room
                    // counts it.
                    if (BluetoothController.role == 1
                            && (byte)BluetoothController.bytesToInt(pendingEvent.payloads[0]) == 1)
                    {
                        BluetoothController.slotChecked[pendingEvent.team] = true;
                    }
                    break;
                }
                case 40:
                    // The host's shell position update: the joined phone moves the shell in that
                    // slot and lets it react to its new tile.
                    if (BluetoothController.role == 2)
                    {
                        int x = BluetoothController.bytesToInt(pendingEvent.payloads[1]);
                        int y = BluetoothController.bytesToInt(pendingEvent.payloads[2]);
                        int unitIndex = BluetoothController.bytesToInt(pendingEvent.payloads[4]);
                        byte direction = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[5]);
                        if (unitIndex >= 0)
                        {
                            projectiles[unitIndex].posX = x;
                            projectiles[unitIndex].posY = y;
                            projectiles[unitIndex].flightDirection = direction;
                            projectiles[unitIndex].enterTile();
                        }
                    }
                    break;
                case 49:
                    if (BluetoothController.role == 2)
                    {
                        state = 0;
                        Game.missionStep = 0;
                        Game.screenState = 60;
                    }
                    break;
                case 113:
                    if (BluetoothController.role == 2)
                    {
                        BluetoothController.hostTeam = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[0]);
                    }
                    break;
                // A joined phone takes its assigned team and slot, plus the team sizes and human
                // counts, only if the message is addressed to its current team.
                case 114:
                    if (BluetoothController.role == 2 && BluetoothController.localTeam == pendingEvent.team)
                    {
                        BluetoothController.localTeam = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[0]);
                        BluetoothController.localSlot = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[1]);
                        BluetoothController.firstTeamSize = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[2]);
                        BluetoothController.secondTeamSize = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[3]);
                        BluetoothController.firstTeamHumans = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[4]);
                        BluetoothController.secondTeamHumans = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[5]);
                    }
                    break;
                // A name for the message's team index. The kick menu is rebuilt from
                // `nameLabels[0]` only.
                case 120:
                {
                    BluetoothController.slotNames[pendingEvent.team] = new String(pendingEvent.payloads[0]);
                    nameLabels[pendingEvent.team] = new Label(BluetoothController.slotNames[pendingEvent.team]);
                    resultNames[pendingEvent.team] = new Label(BluetoothController.slotNames[pendingEvent.team]);
                    kickMenu = new Menu(new Label[] { nameLabels[0] });
                    kickMenu.layout(-1, -2);
                    break;
                }
                case 121:
                    if (BluetoothController.role == 2)
                    {
                        processPending();
                    }
                    break;
                case 122:
                    // The host refreshes one player's name label and its own, then rebuilds the
                    // kick menu. Any exception is caught and ignored.
                    if (BluetoothController.role == 1 && (state != 34 || state != 34))
                    {
                        try
                        {
                            byte slot = (byte)BluetoothController.bytesToInt(pendingEvent.payloads[1]);
                            byte index = toIndex(pendingEvent.team, slot);
                            nameLabels[index] = new Label(BluetoothController.slotNames[index]);
                            nameLabels[0] = new Label(playerName);
                            rebuildKickMenu();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    break;
                default:
                    break;
            }
            Game.needsRedraw = true;
        }
    }

    /**
     * Draws the screen for the current state; the states match those handled in `update`.
     */
    public final void paint(Graphics gc)
    {

        switch (state)
        {
            // The joined phone waits here after confirming its tank.
            case 0:
                Game.drawBackground(gc);
                drawMessage(gc, Game.texts[152], null);
                return;
            case 3:
            {
                // The world and HUD are drawn only when a redraw is pending and the viewed unit
                // exists. `drawWorld` sets the flag again, so play redraws every frame.
                if (Game.needsRedraw)
                {
                    byte team = 0;
                    byte slot = 0;
                    if (multiplayer)
                    {
                        team = BluetoothController.localTeam;
                        slot = BluetoothController.localSlot;
                    }
                    if (SceneLoader.units[team][slot] != null)
                    {
                        drawWorld(gc);
                        drawHud(gc);
                    }
                    // A notice shown within the last `noticeDuration` ms keeps the redraw flag set
                    // so it stays visible.
                    if (Midlet.frameStart - hostNameShownAt < noticeDuration)
                    {
                        hostNameLabel.drawAt(gc, 0, 20);
                        Game.needsRedraw = true;
                    }
                    if (Midlet.frameStart - playerJoinedShownAt < noticeDuration)
                    {
                        playerJoinedLabel.drawAt(gc, Config.screenWidth - playerJoinedLabel.width, 20);
                        Game.needsRedraw = true;
                    }
                    if (Midlet.frameStart - playerLeftShownAt < noticeDuration)
                    {
                        playerLeftLabel.drawAt(gc, Config.screenWidth - playerLeftLabel.width, 20);
                        Game.needsRedraw = true;
                    }
                    if (multiplayer && debugOverlay)
                    {
                        BluetoothController.drawSlots(gc, -1, -1);
                    }
                }
                int bottom = Config.screenHeight - 15;
                int scrollY = TileMap.scrollY;
                int scrollX = TileMap.scrollX;
                // Particles move and draw on every paint. Each one drifts by -1 to 1 pixel
                // sideways and falls 1 pixel, is drawn as a small cross for 16 frames and then as
                // a dot, and is respawned at a random place after 32 frames or when it reaches the
                // bottom bar.
                short p = particleCount;
                while (--p >= 0)
                {
                    particleX[p] += (short)(BattleUnit.random.nextInt() % 2);
                    particleY[p]++;
                    particleAge[p]++;
                    int shade = particleShade[p] & 0xff;
                    gc.setColor(shade, shade, shade);
                    int px = particleX[p] - scrollX;
                    int py = particleY[p] - scrollY;
                    if (particleAge[p] < 16)
                    {
                        gc.drawLine(px - 1, py - 1, px + 1, py + 1);
                        gc.drawLine(px + 1, py - 1, px - 1, py + 1);
                    }
                    else
                    {
                        gc.drawLine(px, py, px, py);
                    }
                    if (particleAge[p] < 32 && py < bottom)
                    {
                        continue;
                    }
                    particleX[p] = (short)(scrollX + BattleUnit.random.nextInt() % Config.screenWidth);
                    particleY[p] = (short)(scrollY + BattleUnit.random.nextInt() % Config.screenHeight);
                    particleAge[p] = 0;
                }
                return;
            }
            case 4:
                // The waiting message stays until every human is confirmed.
                if (playerCount != confirmedCount)
                {
                    drawMessage(gc, Game.texts[152], null);
                    return;
                }
                break;
            case 5:
                Game.texts[104].drawWrapped(gc,
                        Config.screenWidth - Game.texts[104].textWidth >> 1,
                        (Config.screenHeight >> 1)
                                - (Game.texts[104].lineCount * Label.lineHeight >> 1),
                        Config.screenWidth - (Label.charWidth << 1));
                Game.drawSoftKeys(gc, -1, 13);
                Game.drawBackground(gc);
                kickMenu.draw(gc);
                Game.drawSoftKeys(gc, -1, 8);
                return;
            case 6:
                Game.drawBackground(gc);
                Game.texts[102].drawWrapped(gc,
                        Config.screenWidth - Game.texts[102].textWidth >> 1,
                        (Config.screenHeight >> 1)
                                - (Game.texts[102].lineCount * Label.lineHeight >> 1),
                        Config.screenWidth - (Label.charWidth << 1));
                Game.drawSoftKeys(gc, 13, -1);
                return;
            case 7:
                Game.drawBackground(gc);
                Game.texts[104].drawWrapped(gc,
                        Config.screenWidth - Game.texts[104].textWidth >> 1,
                        (Config.screenHeight >> 1)
                                - (Game.texts[104].lineCount * Label.lineHeight >> 1),
                        Config.screenWidth - (Label.charWidth << 1));
                Game.drawSoftKeys(gc, 13, -1);
                return;
            case 8:
                Game.drawBackground(gc);
                drawShop(gc, Game.texts[shopTextBase + shopIndex]);
                Game.drawSoftKeys(gc, 31, 8);
                return;
            case 9:
                if (Game.needsRedraw)
                {
                    Game.drawBackground(gc);
                    Game.titleItem.drawAt(gc, -199, Label.margin >> 1);
                    Game.dialogText.drawPadded(gc, Game.padding,
                            5 + (Label.margin >> 1) + Label.lineHeight);
                    Game.drawSoftKeys(gc, 13, -1);
                    Game.needsRedraw = false;
                }
                break;
            case 11:
                if (messageLabel != null)
                {
                    Game.drawBackground(gc);
                    messageLabel.drawWrapped(gc,
                            Config.screenWidth - messageLabel.textWidth >> 1,
                            (Config.screenHeight >> 1)
                                    - (messageLabel.lineCount * Label.lineHeight >> 1),
                            Config.screenWidth - (Label.charWidth << 1));
                    Game.drawSoftKeys(gc, 13, -1);
                    return;
                }
                break;
            case 12:
                // The spectator view is drawn only while the watched team has a unit.
                if (Game.needsRedraw && SceneLoader.units[watchedTeam][0] != null)
                {
                    drawWorld(gc);
                    if (nothingToWatch)
                    {
                        Game.texts[156].drawWrapped(gc, 4, 32, Config.screenWidth
                                - Game.softKeyMargin * 2);
                        Game.drawSoftKeys(gc, 13, 108);
                        return;
                    }
                    Game.drawSoftKeys(gc, -1, 108);
                    return;
                }
                break;
            case 13:
                Game.drawBackground(gc);
                Game.texts[154].drawWrapped(gc, 4, 32, Config.screenWidth
                        - Game.softKeyMargin * 2);
                if (BluetoothController.role == 1 && !BluetoothController.isAlone())
                {
                    Game.drawSoftKeys(gc, 9, -1);
                    return;
                }
                Game.drawSoftKeys(gc, 9, 6);
                return;
            case 14:
            {
                Game.drawBackground(gc);
                // The first paint after entering setup loads the tank icons and returns without
                // drawing. The image is a 3 by 3 grid; for example, 150 pixels wide gives 50-pixel
                // frames, centred at x 95 on a 240-pixel screen.
                if (tankSprite == null)
                {
                    Image image;
                    tankWidth = (image = ImageCache.loadImage("tank_icon", false)).getWidth() / 3;
                    tankHeight = image.getHeight() / 3;
                    tankSprite = new Sprite(image, (short)tankWidth, (short)tankHeight);
                    tankSprite.setFrame(tankSkin);
                    tankX = Config.screenWidth - tankWidth >> 1;
                    tankY = (Config.screenHeight - tankHeight >> 2) - tankOffset;
                    tankSprite.setPosition((short)tankX, (short)tankY);
                    return;
                }
                Game.texts[296 + tankClass].drawAt(gc, -199, Label.margin >> 1);
                tankSprite.draw(gc);
                // arrows on both sides of the selected row
                switch (choiceRow)
                {
                    case 0:
                    {
                        // On the class row the arrows frame the class name. The right arrow is
                        // mirrored, and the transform is reset so later draws are not mirrored.
                        int titleX = Config.screenWidth - Game.texts[296 + tankClass].width >> 1;
                        arrowSprite.setPosition((short)(titleX - arrowWidth - Label.margin), (short)0);
                        arrowSprite.draw(gc);
                        arrowSprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                        arrowSprite.setPosition((short)(titleX + arrowWidth
                                + Game.texts[296 + tankClass].width + Label.margin), (short)0);
                        arrowSprite.draw(gc);
                        arrowSprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
                        break;
                    }
                    case 1:
                        arrowSprite.setPosition((short)(tankX - arrowWidth - Label.margin),
                                (short)(tankY + (tankHeight + arrowHeight >> 1)));
                        arrowSprite.draw(gc);
                        arrowSprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                        arrowSprite.setPosition((short)(tankX + arrowWidth + tankWidth + Label.margin),
                                (short)(tankY + (tankHeight + arrowHeight >> 1)));
                        arrowSprite.draw(gc);
                        arrowSprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
                        break;
                    case 2:
                        arrowSprite.setPosition((short)(barX - arrowWidth - Label.margin),
                                (short)(armorBarY + (Label.charWidth << 1)));
                        arrowSprite.draw(gc);
                        arrowSprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                        arrowSprite.setPosition((short)(barX + arrowWidth + barWidth + Label.margin),
                                (short)(armorBarY + (Label.charWidth << 1)));
                        arrowSprite.draw(gc);
                        arrowSprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
                        break;
                    case 3:
                        arrowSprite.setPosition((short)(barX - arrowWidth - Label.margin),
                                (short)(healthBarY + (Label.charWidth << 1)));
                        arrowSprite.draw(gc);
                        arrowSprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                        arrowSprite.setPosition((short)(barX + arrowWidth + barWidth + Label.margin),
                                (short)(healthBarY + (Label.charWidth << 1)));
                        arrowSprite.draw(gc);
                        arrowSprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
                        break;
                    default:
                        break;
                }
                Game.texts[162].drawAt(gc, Config.screenWidth - Game.texts[162].width >> 1, armorBarY);
                // Bar fill is proportional to the chosen points; for example, a 100-pixel bar with
                // 150 of 300 points fills 50 pixels, drawn 2 pixels inside the outline.
                int armorFill = barWidth * chosenArmor / Entity.statPointsTotal;
                gc.setColor(12700877);
                gc.drawRect(barX, armorBarY + Label.margin, barWidth, arrowHeight - (Label.margin >> 1));
                gc.setColor(255);
                gc.fillRect(barX + 2, armorBarY + Label.margin + 2, armorFill - 3,
                        arrowHeight - (Label.margin >> 1) - 3);
                Game.texts[163].drawAt(gc, Config.screenWidth - Game.texts[163].width >> 1, healthBarY);
                int healthFill = barWidth * chosenHealth / Entity.statPointsTotal;
                gc.setColor(12700877);
                gc.drawRect(barX, healthBarY + Label.margin, barWidth, arrowHeight - (Label.margin >> 1));
                gc.setColor(65280);
                gc.fillRect(barX + 2, healthBarY + Label.margin + 2, healthFill - 3,
                        arrowHeight - (Label.margin >> 1) - 3);
                Game.drawSoftKeys(gc, 112, 12);
                return;
            }
            case 20:
                Game.drawBackground(gc);
                Game.texts[110].drawWrapped(gc,
                        Config.screenWidth - Game.texts[110].textWidth >> 1,
                        (Config.screenHeight >> 1)
                                - (Game.texts[110].lineCount * Label.lineHeight >> 1),
                        Config.screenWidth - (Label.charWidth << 1));
                Game.drawSoftKeys(gc, 9, -1);
                return;
            case 21:
            {
                Game.drawBackground(gc);
                Game.texts[109].drawAt(gc, -199, Label.margin >> 1);
                BattleUnit player = SceneLoader.units[BluetoothController.localTeam][BluetoothController.localSlot];
                // Eight lines of results are centred vertically. Labels start at twice the margin,
                // and values sit in a right-hand column.
                int y = Config.screenHeight - 8 * Label.lineHeight >> 1;
                int left = 2 * Label.margin;
                Game.texts[121].drawAt(gc, left, y);
                new Label("" + player.kills).drawAt(gc,
                        Config.screenWidth - 2 * left - 2 * Label.charWidth, y);
                y += Label.lineHeight;
                Game.texts[122].drawAt(gc, left, y);
                new Label("" + player.shots).drawAt(gc,
                        Config.screenWidth - 2 * left - 2 * Label.charWidth, y);
                y += Label.lineHeight;
                Game.texts[123].drawAt(gc, left, y);
                new Label("" + player.damageTaken).drawAt(gc,
                        Config.screenWidth - 2 * left - 2 * Label.charWidth, y);
                y += 2 * Label.lineHeight;
                Game.texts[111].drawAt(gc, -199, y);
                y += 2 * Label.lineHeight;
                Game.texts[119].drawAt(gc, left, y);
                new Label("" + player.score).drawAt(gc,
                        Config.screenWidth - 2 * left - 2 * Label.charWidth, y);
                y += Label.lineHeight;
                Game.texts[172].drawAt(gc, left, y);
                new Label("" + score).drawAt(gc,
                        Config.screenWidth - 2 * left - 2 * Label.charWidth, y);
                y += 2 * Label.lineHeight;
                // At campaign end the icon of each unlocked achievement is drawn in a row, using
                // the achievement number as the frame, with 2 pixels between icons.
                if (levelFiles.length == levelIndex)
                {
                    Game.texts[314].drawAt(gc, left, y);
                    int iconX = left + (Game.texts[314].width + Label.charWidth);
                    short iconWidth = Game.iconSprite.frameWidth;
                    if (Achievements.isUnlocked(0))
                    {
                        Game.iconSprite.setPosition((short)iconX, (short)y);
                        Game.iconSprite.setFrame(0);
                        Game.iconSprite.draw(gc);
                        iconX += iconWidth + 2;
                    }
                    if (Achievements.isUnlocked(1))
                    {
                        Game.iconSprite.setPosition((short)iconX, (short)y);
                        Game.iconSprite.setFrame(1);
                        Game.iconSprite.draw(gc);
                        iconX += iconWidth + 2;
                    }
                    if (Achievements.isUnlocked(2))
                    {
                        Game.iconSprite.setPosition((short)iconX, (short)y);
                        Game.iconSprite.setFrame(2);
                        Game.iconSprite.draw(gc);
                        iconX += iconWidth + 2;
                    }
                    if (Achievements.isUnlocked(3))
                    {
                        Game.iconSprite.setPosition((short)iconX, (short)y);
                        Game.iconSprite.setFrame(3);
                        Game.iconSprite.draw(gc);
                        iconX += iconWidth + 2;
                    }
                    if (Achievements.isUnlocked(4))
                    {
                        Game.iconSprite.setPosition((short)iconX, (short)y);
                        Game.iconSprite.setFrame(4);
                        Game.iconSprite.draw(gc);
                        iconX += iconWidth + 2;
                    }
                    if (Achievements.isUnlocked(5))
                    {
                        Game.iconSprite.setPosition((short)iconX, (short)y);
                        Game.iconSprite.setFrame(5);
                        Game.iconSprite.draw(gc);
                    }
                }
                if (levelFiles.length == levelIndex)
                {
                    Game.drawSoftKeys(gc, 13, -1);
                    return;
                }
                Game.drawSoftKeys(gc, 112, 108);
                return;
            }
            case 22:
                Game.drawBackground(gc);
                Game.texts[110].drawWrapped(gc,
                        Config.screenWidth - Game.texts[110].textWidth >> 1,
                        (Config.screenHeight >> 1)
                                - (Game.texts[110].lineCount * Label.lineHeight >> 1),
                        Config.screenWidth - (Label.charWidth << 1));
                Game.drawSoftKeys(gc, 113, 108);
                return;
            case 23:
                if (Game.needsRedraw)
                {
                    Game.drawBackground(gc);
                    Game.texts[170].drawAt(gc, -199, Label.margin >> 1);
                    Game.texts[171].drawPadded(gc, Game.padding,
                            5 + (Label.margin >> 1) + Label.lineHeight);
                    Game.drawSoftKeys(gc, 13, -1);
                    Game.needsRedraw = false;
                    return;
                }
                break;
            case 34:
            {
                Game.drawBackground(gc);
                short right = (short)(Config.screenWidth - (Label.charWidth << 3));
                byte row = 0;
                // Team mode lists team 0 and then team 1, with names and kill counts at the
                // `toIndex` indexes.
                if (BluetoothController.gameMode == 1)
                {
                    if (outcome == 0)
                    {
                        Game.texts[326].drawAt(gc, -199, Label.margin >> 1);
                    }
                    else if (outcome == 1)
                    {
                        Game.texts[327].drawAt(gc, -199, Label.margin >> 1);
                    }
                    else
                    {
                        Game.texts[111].drawAt(gc, -199, Label.margin >> 1);
                    }
                    byte line = 1;
                    for (byte i = 0; i < BluetoothController.firstTeamSize - 1; i++)
                    {
                        byte index = toIndex((byte)0, i);
                        resultNames[index].drawAt(gc, Label.charWidth,
                                (Label.lineHeight << 1) + line * Label.lineHeight);
                        killLabels[index].drawAt(gc, right,
                                (Label.lineHeight << 1) + line * Label.lineHeight);
                        line++;
                    }
                    for (byte i = 0; i < BluetoothController.secondTeamSize - 1; i++)
                    {
                        byte index = toIndex((byte)1, i);
                        resultNames[index].drawAt(gc, Label.charWidth,
                                (Label.lineHeight << 1) + line * Label.lineHeight);
                        killLabels[index].drawAt(gc, right,
                                (Label.lineHeight << 1) + line * Label.lineHeight);
                        line++;
                    }
                }
                else
                {
                    Game.texts[111].drawAt(gc, -199, Label.margin >> 1);
                    // Other modes draw only indexes that have both a name and a kill label, packed
                    // with no empty rows.
                    for (int i = 0; i < enemyCount + teamCount; i++)
                    {
                        if (i < resultNames.length && resultNames[i] != null
                                && killLabels[i] != null)
                        {
                            resultNames[i].drawAt(gc, Label.charWidth,
                                    (Label.lineHeight << 1) + row * Label.lineHeight);
                            killLabels[i].drawAt(gc, right,
                                    (Label.lineHeight << 1) + row * Label.lineHeight);
                            row++;
                        }
                    }
                }
                Game.drawSoftKeys(gc, 13, -1);
                return;
            }
            case 35:
            {
                Game.drawBackground(gc);
                Label question;
                short width = (question = Game.texts[124]).width;
                int maxWidth = Config.screenWidth - (Label.charWidth << 2);
                // The exit question is drawn on one line if it fits four characters inside the
                // screen width, and wrapped otherwise.
                if (width <= maxWidth)
                {
                    question.drawAt(gc, -199, (Config.screenHeight >> 1) - (Label.lineHeight << 1));
                }
                else
                {
                    question.layout(maxWidth, 0);
                    question.drawWrapped(gc, Config.screenWidth - question.textWidth >> 1,
                            (Config.screenHeight >> 1) - (Label.lineHeight << 1),
                            question.textWidth);
                }
                Game.drawSoftKeys(gc, 9, 10);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Tile test with one tile of margin on each side. Example: with `scrollX` 160 and screen width
     * 240, columns 9 to 25 pass.
     */
    private static boolean isOnScreen(int tileX, int tileY)
    {

        if ((tileX + 1) * 16 >= TileMap.scrollX
                && (tileY + 1) * 16 >= TileMap.scrollY
                && (tileX - 1) * 16 < TileMap.scrollX + Config.screenWidth
                && (tileY - 1) * 16 < TileMap.scrollY + Config.screenHeight)
        {
            return true;
        }
        return false;
    }

    // Centres the view on the player, leading slightly in the direction of travel.
    private static void drawWorld(Graphics gc)
    {

        byte team = 0;
        byte slot = 0;
        if (multiplayer)
        {
            team = BluetoothController.localTeam;
            slot = BluetoothController.localSlot;
        }
        BattleUnit player = SceneLoader.units[team][slot];
        // The player's tile is centred: half a tile left of the screen centre, and 7 more pixels
        // up for half of the 15-pixel bottom bar.
        int centerX = (Config.screenWidth >> 1) - 8;
        int centerY = (Config.screenHeight >> 1) - 7 - 8;
        int viewX;
        int viewY;
        if (player != null)
        {
            int leadX = 0;
            int leadY = 0;
            // The lead follows the facing: -8 leads right, 8 left, 0 down and 4 up.
            switch (player.facing)
            {
                case -8:
                    leadX = lookAheadSpeed;
                    break;
                case 0:
                    leadY = lookAheadSpeed;
                    break;
                case 4:
                    leadY = -lookAheadSpeed;
                    break;
                case 8:
                    leadX = -lookAheadSpeed;
                    break;
                default:
                    break;
            }
            // When moving sideways while a vertical lead remains, the vertical lead is pulled back
            // at the same speed and set to 0 if it would cross zero. The next branch does the same
            // with the axes swapped.
            if (leadX != 0 && lookAheadY != 0)
            {
                int back = lookAheadY > 0 ? -lookAheadSpeed : lookAheadSpeed;
                int delta = (int)(back * Math.abs(Midlet.frameStart - lastLookAheadTime) / 192L);
                if (lookAheadY * (lookAheadY + delta) < 0)
                {
                    lookAheadY = 0;
                }
                else
                {
                    lookAheadY += delta;
                }
                // Lead grows by `lookAheadSpeed` pixels per 192 ms; for example, 96 ms adds 4
                // pixels.
                int move = (int)(leadX * Math.abs(Midlet.frameStart - lastLookAheadTime) / 192L);
                lookAheadX += move;
            }
            else if (leadY != 0 && lookAheadX != 0)
            {
                int back = lookAheadX > 0 ? -lookAheadSpeed : lookAheadSpeed;
                int delta = (int)(back * Math.abs(Midlet.frameStart - lastLookAheadTime) / 192L);
                if (lookAheadX * (lookAheadX + delta) < 0)
                {
                    lookAheadX = 0;
                }
                else
                {
                    lookAheadX += delta;
                }
                int move = (int)(leadY * Math.abs(Midlet.frameStart - lastLookAheadTime) / 192L);
                lookAheadY += move;
            }
            else
            {
                int moveX = (int)(leadX * Math.abs(Midlet.frameStart - lastLookAheadTime) / 192L);
                int moveY = (int)(leadY * Math.abs(Midlet.frameStart - lastLookAheadTime) / 192L);
                lookAheadX += moveX;
                lookAheadY += moveY;
            }
            lastLookAheadTime = Midlet.frameStart;
            // The lead is held within 16 pixels, one tile, on each axis.
            if (Math.abs(lookAheadX) > 16)
            {
                lookAheadX = lookAheadX > 0 ? (byte)16 : (byte)-16;
            }
            if (Math.abs(lookAheadY) > 16)
            {
                lookAheadY = lookAheadY > 0 ? (byte)16 : (byte)-16;
            }
            viewX = player.posX * 16 - centerX + player.pixelOffsetX + lookAheadX;
            viewY = player.posY * 16 - centerY + player.pixelOffsetY + lookAheadY;
        }
        else
        {
            // Without a player the view stays at a fixed point one tile into the map.
            viewX = 16;
            viewY = 16;
        }
        // Scrolling by the difference puts the view exactly on the computed target.
        SceneLoader.mapView.scrollBy(viewX - TileMap.scrollX, viewY - TileMap.scrollY);
        SceneLoader.draw(gc);
        Game.needsRedraw = true;
    }

    /**
     * `*` and `#` open the weapon bar, and the first press also steps the selection because the
     * key is still set. Each later press steps again and keeps the bar open another second. Locked
     * slots are skipped, so at least one slot must be unlocked.
     */
    private static void updateWeaponChoice()
    {

        byte team = 0;
        byte slot = 0;
        if (multiplayer)
        {
            team = BluetoothController.localTeam;
            slot = BluetoothController.localSlot;
        }
        Entity player = SceneLoader.units[team][slot];
        if (!weaponBarVisible && (Input.starPressed || Input.hashPressed))
        {
            weaponBarVisible = true;
            weaponBarShownAt = Midlet.frameStart;
        }
        if (weaponBarVisible)
        {
            if (Midlet.frameStart - weaponBarShownAt > 1000L)
            {
                weaponBarVisible = false;
            }
            if (Input.hashPressed)
            {
                Input.consume();
                Input.hashPressed = false;
                weaponBarShownAt = Midlet.frameStart;
                player.selectNextSlot(player.selectedSlot);
                while (!player.unlockedSlots[player.selectedSlot])
                {
                    player.selectNextSlot(player.selectedSlot);
                }
                // The bottom-bar ammo label follows the newly selected slot.
                hudLabels[3] = new Label(player.itemCounts[player.selectedSlot] + "");
            }
            if (Input.starPressed)
            {
                Input.consume();
                Input.starPressed = false;
                weaponBarShownAt = Midlet.frameStart;
                player.selectPrevSlot(player.selectedSlot);
                while (!player.unlockedSlots[player.selectedSlot])
                {
                    player.selectPrevSlot(player.selectedSlot);
                }
                hudLabels[3] = new Label(player.itemCounts[player.selectedSlot] + "");
            }
        }
    }

    /**
     * Draws the boost and level clocks, the weapon bar if open, the bottom bar and, in single
     * player, the enemy arrows.
     */
    private static void drawHud(Graphics gc)
    {

        BattleUnit player = SceneLoader.units[BluetoothController.localTeam][BluetoothController.localSlot];
        drawTimers(gc, player);
        if (weaponBarVisible)
        {
            short tickWidth = hudSprite.frameRects[1][2];
            drawTicks(gc, tickWidth);
            iconColumn = 0;
            // Slots 1 to 8 are shown if unlocked, packed at x = 7 + 16 * column. Example: with
            // slots 1, 3 and 4 unlocked and 3 selected, icons are at 7, 23 and 39, and the marker
            // at 17.
            for (byte i = 0; i < 8; i++)
            {
                if (player.unlockedSlots[i + 1])
                {
                    short y = (short)(tickWidth >> 1);
                    short x = (short)(7 + 16 * iconColumn);
                    if (i + 1 == player.selectedSlot)
                    {
                        hudSprite.setPosition((short)(x + 2 - 8), (short)0);
                        hudSprite.setFrame(2);
                        hudSprite.draw(gc);
                        y += markerOffset;
                    }
                    iconColumn++;
                    hudSprite.setPosition(x, (short)(y - 1));
                    hudSprite.setFrame(i + 3);
                    hudSprite.draw(gc);
                }
            }
            // Leaves the sprite on the selected weapon's icon, which `drawHudBars` then draws in
            // the bottom bar.
            hudSprite.setFrame(player.selectedSlot - 1 + 3);
        }
        drawHudBars(gc);
        if (!multiplayer)
        {
            // arrows pointing to the nearest enemy
            int midY = Config.screenHeight - 15 >> 1;
            int midX = Config.screenWidth >> 1;
            gc.setColor(16711680);
            if (showArrowLeft)
            {
                gc.drawLine(0, midY, 4, midY - 4);
                gc.drawLine(0, midY, 4, midY + 4);
                gc.drawLine(4, midY - 4, 4, midY + 4);
            }
            else if (showArrowRight)
            {
                gc.drawLine(Config.screenWidth - 4 - 1, midY - 4,
                        Config.screenWidth - 1, midY);
                gc.drawLine(Config.screenWidth - 4 - 1, midY + 4,
                        Config.screenWidth - 1, midY);
                gc.drawLine(Config.screenWidth - 4 - 1, midY - 4,
                        Config.screenWidth - 4 - 1, midY + 4);
            }
            // Only one vertical arrow is drawn; `updateArrows` never sets both.
            if (showArrowUp)
            {
                gc.drawLine(midX - 4, 4, midX, 0);
                gc.drawLine(midX + 4, 4, midX, 0);
                gc.drawLine(midX - 4, 4, midX + 4, 4);
                return;
            }
            if (showArrowDown)
            {
                int bottom = Config.screenHeight - 15 - 1;
                gc.drawLine(midX - 4, bottom - 4, midX, bottom);
                gc.drawLine(midX + 4, bottom - 4, midX, bottom);
                gc.drawLine(midX - 4, bottom - 4, midX + 4, bottom - 4);
            }
        }
    }

    private static void drawTimers(Graphics gc, BattleUnit player)
    {

        // Boost values of 1 mean no boost, and then no clock is shown.
        if (player.speedBoost == 1 && player.reloadBoost == 1)
        {
            clockLabel = null;
        }
        else
        {
            Sprite timeIcon;
            // The icon comes from a new `GameUnit` of type 14 (speed boost) or 24 on every call.
            if (player.speedBoost != 1)
            {
                timeIcon = new GameUnit((byte)14, 0, 0, -1, -1, -1).sprite;
            }
            else
            {
                timeIcon = new GameUnit((byte)24, 0, 0, -1, -1, -1).sprite;
            }
            timeIcon.setPosition((short)(timeIcon.frameWidth >> 1),
                    (short)(timeIcon.frameHeight >> 1));
            timeIcon.draw(gc);
            // The countdown is charged once more than a second has passed. For example, 45500 ms
            // left shows ":45", and anything below zero shows ":00".
            if (Midlet.frameStart - lastClockUpdate > 1000L)
            {
                player.remainingTime -= Midlet.frameStart - lastClockUpdate;
                long secs = player.remainingTime / 1000L % 61L;
                lastClockUpdate = Midlet.frameStart;
                if (secs < 0L)
                {
                    secs = 0L;
                }
                if (secs < 10L)
                {
                    clockLabel = new Label(":0" + secs);
                }
                else
                {
                    clockLabel = new Label(":" + secs);
                }
            }
            clockLabel.drawAt(gc, timeIcon.frameWidth, 0);
        }
        if (SceneLoader.timeLimit > 0L)
        {
            drawTimer(gc);
        }
    }

    /**
     * Fills the top strip: a tick frame every `tickWidth` pixels, from the first interval to the
     * last whole one, and an end cap at each edge (mirrored on the right). Example: width 240 with
     * 16-pixel ticks draws ticks at 16 to 224.
     */
    private static void drawTicks(Graphics gc, short tickWidth)
    {

        short count = (short)(Config.screenWidth / tickWidth);
        for (short i = 1; i < count; i++)
        {
            hudSprite.setPosition((short)(tickWidth * i), (short)0);
            hudSprite.setFrame(1);
            hudSprite.draw(gc);
        }
        hudSprite.setPosition((short)0, (short)0);
        hudSprite.setFrame(0);
        hudSprite.draw(gc);
        hudSprite.setPosition(Config.screenWidth, (short)0);
        hudSprite.setFrame(0);
        hudSprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        hudSprite.draw(gc);
        hudSprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
    }

    private static void drawHudBars(Graphics gc)
    {

        // The bottom bar image sits in the 15 pixels left free by the map view.
        gc.drawImage(hudImage, 0, Config.screenHeight - 15, 0);
        if (!multiplayer)
        {
            hudLabels[0].drawAt(gc, 26, hudY);
        }
        hudLabels[1].drawAt(gc, 46, hudY);
        hudLabels[2].drawAt(gc, 71, hudY);
        hudLabels[3].drawAt(gc, 97, hudY);
        hudSprite.setPosition((short)91, (short)(Config.screenHeight - 7));
        hudSprite.draw(gc);
    }

    /**
     * Joins the main text and the optional extra with " ^", wraps the result to the screen width
     * less four characters, and centres it on `Game.centerY`.
     */
    public static void drawMessage(Graphics gc, Label text, Label extra)
    {

        if (text == null && extra == null)
        {
            return;
        }
        Label message = new Label(text.text);
        if (extra != null)
        {
            message.append(new Label(" ^"));
            message.append(extra);
        }
        message.layout(Config.screenWidth - (Label.charWidth << 2), 0);
        short height = (short)((message.lineCount - 1) * Label.lineHeight + Label.margin);
        short top = (short)(Game.centerY - (height >> 1));
        message.drawWrapped(gc, Config.screenWidth - message.textWidth >> 1, top, message.textWidth);
    }

    /**
     * Reason 0 and reason 1 each pick an error text by role. The host tells every slot to drop
     * (code 127) only when too few players remain or the link failed. Joined phones always show
     * the error in state 11, unless state 6 or 7 is already showing.
     */
    public static void showNetworkError(byte reason)
    {

        Label text = null;
        if (reason == 0)
        {
            if (BluetoothController.role == 1)
            {
                text = Game.texts[94];
            }
            else
            {
                text = Game.texts[96];
            }
        }
        if (reason == 1)
        {
            if (BluetoothController.role == 2)
            {
                text = Game.texts[88];
            }
            else
            {
                text = Game.texts[94];
            }
        }
        messageLabel = text;
        messageLabel.layout(Config.screenWidth - Game.softKeyMargin * 2, 0);
        if (BluetoothController.role == 2 || BluetoothController.role == 1
                && (BluetoothController.belowMin() || BluetoothController.linkFailed))
        {
            if (BluetoothController.role == 1)
            {
                for (byte i = 0; i < BluetoothController.maxPlayers; i++)
                {
                    BluetoothController.sendControl(i, (byte)127);
                }
            }
            if (state != 6 && state != 7)
            {
                state = 11;
            }
        }
        Game.needsRedraw = true;
    }

    /**
     * `nameLabels` index `i` stands for slot `i - 1`. Flagged names whose slot the host still
     * holds become menu rows; the others are unflagged and cleared. Example: slots 0 and 2 held
     * gives rows 0 and 1 with `kickSlots` 0 and 2, and the later rows disabled.
     */
    private static void rebuildKickMenu()
    {

        Label[] items = new Label[nameLabels.length];
        byte count = 0;
        for (int i = 1; i < nameLabels.length; i++)
        {
            if (BluetoothController.slotFlags[i] == 1 && nameLabels[i] != null)
            {
                if (BluetoothController.role == 1
                        && BluetoothController.hasSlot((byte)(i - 1)) == 1)
                {
                    items[count] = nameLabels[i];
                    kickSlots[count] = (byte)(i - 1);
                    count++;
                }
                else
                {
                    BluetoothController.slotFlags[i] = 0;
                    nameLabels[i] = null;
                }
            }
        }
        kickMenu = new Menu(items);
        for (int i = count; i < nameLabels.length; i++)
        {
            kickSlots[i] = -1;
            kickMenu.setEnabledAt(i, false);
        }
        kickMenu.layout(-1, -2);
    }

    /**
     * Shows one waiting notice per call, in the order host name, player left, player joined; the
     * others stay pending for later calls.
     */
    private static void processPending()
    {

        if (BluetoothController.infoPending)
        {
            showHostName();
            BluetoothController.infoPending = false;
            return;
        }
        if (BluetoothController.messagePending)
        {
            showPlayerLeft();
            BluetoothController.messagePending = false;
            return;
        }
        if (BluetoothController.hintPending)
        {
            showPlayerJoined();
            BluetoothController.hintPending = false;
        }
    }

    /**
     * Clearing the "left" time hides that notice, because both notices are drawn at the same
     * place.
     */
    private static void showPlayerJoined()
    {

        playerJoinedLabel = new Label("");
        playerJoinedLabel.append(Game.texts[105]);
        playerJoinedLabel.append(new Label(" " + BluetoothController.pendingName));
        playerJoinedShownAt = Midlet.frameStart;
        playerLeftShownAt = 0L;
    }

    /**
     * Clearing the "joined" time keeps the two right-hand notices from overlapping.
     */
    private static void showPlayerLeft()
    {

        playerLeftLabel = new Label("");
        playerLeftLabel.append(Game.texts[95]);
        playerLeftLabel.append(new Label(" " + BluetoothController.pendingName));
        playerLeftShownAt = Midlet.frameStart;
        playerJoinedShownAt = 0L;
    }

    private static void showHostName()
    {

        hostNameLabel = new Label("");
        hostNameLabel.append(Game.texts[97]);
        hostNameLabel.append(new Label(" " + BluetoothController.hostName));
        hostNameShownAt = Midlet.frameStart;
    }

    /**
     * Builds one-frame sprites for the six item icons and loads the GUI sprite and bottom bar
     * image. It also sets the play time start that `shiftTimers` later moves forward.
     */
    private static void loadImages()
    {

        Image armorImage = ImageCache.getCachedImage(GameData.iconImages[0]);
        iconSprites[0] = new Sprite(armorImage, (short)armorImage.getWidth(), (short)armorImage.getHeight());
        Image healthImage = ImageCache.getCachedImage(GameData.iconImages[1]);
        iconSprites[1] = new Sprite(healthImage, (short)healthImage.getWidth(), (short)healthImage.getHeight());
        Image speedImage = ImageCache.getCachedImage(GameData.iconImages[2]);
        iconSprites[2] = new Sprite(speedImage, (short)speedImage.getWidth(), (short)speedImage.getHeight());
        Image lifeImage = ImageCache.getCachedImage(GameData.iconImages[3]);
        iconSprites[3] = new Sprite(lifeImage, (short)lifeImage.getWidth(), (short)lifeImage.getHeight());
        Image reloadImage = ImageCache.getCachedImage(GameData.iconImages[4]);
        iconSprites[4] = new Sprite(reloadImage, (short)reloadImage.getWidth(), (short)reloadImage.getHeight());
        Image craterImage = ImageCache.getCachedImage(GameData.iconImages[5]);
        iconSprites[5] = new Sprite(craterImage, (short)craterImage.getWidth(), (short)craterImage.getHeight());
        hudSprite = new Sprite(ImageCache.getCachedImage("gui_game"), Config.guiBounds, Config.guiFrames);
        hudImage = ImageCache.getCachedImage("hud_down");
        totalPlayTime = Midlet.frameStart;
    }

    /**
     * Drops the map view, the cached sprites, the HUD images and the unit sprites' images so the
     * garbage collector can reclaim them.
     */
    public static void freeResources()
    {

        if (SceneLoader.mapView != null)
        {
            SceneLoader.mapView.release();
        }
        for (byte i = 0; i < spriteCache.length; i++)
        {
            if (spriteCache[i] != null)
            {
                spriteCache[i].image = null;
                spriteCache[i] = null;
            }
        }
        for (byte i = 0; i < iconSprites.length; i++)
        {
            if (iconSprites[i] != null)
            {
                iconSprites[i].image = null;
                iconSprites[i] = null;
            }
        }
        if (hudSprite != null)
        {
            hudSprite.image = null;
            hudSprite = null;
        }
        hudImage = null;
        if (SceneLoader.units != null)
        {
            for (int team = 0; team < SceneLoader.units.length; team++)
            {
                for (int slot = 0; slot < SceneLoader.units[team].length; slot++)
                {
                    if (SceneLoader.units[team][slot] != null
                            && SceneLoader.units[team][slot].sprite != null)
                    {
                        SceneLoader.units[team][slot].sprite.image = null;
                        SceneLoader.units[team][slot].sprite = null;
                    }
                }
            }
        }
        System.gc();
    }

    /**
     * Builds the 13 shop goods and lays out the grid. Example: screen 240, arrow 10, character 6
     * gives 22-pixel cells, 10 visible, starting at x 10. `shopIndex` and `shopScroll` are not
     * reset, so the shop reopens on the last item viewed.
     */
    private static void openShop()
    {

        shopItems = new GameUnit[] { new GameUnit((byte)12, 0, 0, -1, -1, -1),
                new GameUnit((byte)15, 0, 0, -1, -1, -1),
                new GameUnit((byte)13, 0, 0, -1, -1, -1),
                new GameUnit((byte)14, 0, 0, -1, -1, -1),
                new GameUnit((byte)24, 0, 0, -1, -1, -1),
                new GameUnit((byte)16, 0, 0, -1, -1, -1),
                new GameUnit((byte)17, 0, 0, -1, -1, -1),
                new GameUnit((byte)18, 0, 0, -1, -1, -1),
                new GameUnit((byte)19, 0, 0, -1, -1, -1),
                new GameUnit((byte)20, 0, 0, -1, -1, -1),
                new GameUnit((byte)21, 0, 0, -1, -1, -1),
                new GameUnit((byte)22, 0, 0, -1, -1, -1),
                new GameUnit((byte)23, 0, 0, -1, -1, -1) };
        int available = Config.screenWidth - (arrowWidth << 1);
        shopCellSize = 16 + Label.charWidth;
        shopVisibleCount = available / shopCellSize;
        if (shopVisibleCount > shopItems.length)
        {
            shopVisibleCount = shopItems.length;
        }
        shopLeft = Config.screenWidth - shopVisibleCount * shopCellSize >> 1;
        shopTop = Label.margin + Label.lineHeight;
        descriptionHeight = Config.screenHeight - shopTop - shopCellSize - Label.margin
                - (Label.lineHeight << 1);
        int i = shopItems.length;
        while (--i >= 0)
        {
            // Each description is wrapped to fit the space below the grid.
            Game.texts[shopTextBase + i].layout(Config.screenWidth - (Label.charWidth << 2), descriptionHeight);
        }
    }

    private static void drawShop(Graphics gc, Label description)
    {

        Game.texts[206].drawAt(gc, -199, Label.margin >> 1);
        // Icons are centred in their cells; the selected cell gets a double outline.
        for (int i = 0; i < shopVisibleCount; i++)
        {
            Sprite icon;
            (icon = shopItems[shopScroll + i].sprite).setPosition(
                    (short)(shopLeft + i * shopCellSize + (shopCellSize >> 1)),
                    (short)(shopTop + (shopCellSize >> 1)));
            icon.draw(gc);
            if (shopScroll + i == shopIndex)
            {
                gc.setColor(12700877);
                gc.drawRect(shopLeft + i * shopCellSize, shopTop, shopCellSize, shopCellSize);
                gc.setColor(12233628);
                gc.drawRect(shopLeft + i * shopCellSize + 1, shopTop + 1,
                        shopCellSize - 2, shopCellSize - 2);
            }
        }
        int arrowY = shopTop + (shopCellSize - arrowHeight >> 1);
        // An arrow appears on each side only while more goods lie off the grid in that direction.
        if (shopScroll > 0)
        {
            arrowSprite.setPosition((short)0, (short)arrowY);
            arrowSprite.draw(gc);
        }
        if (shopScroll + shopVisibleCount < shopItems.length)
        {
            arrowSprite.setPosition(Config.screenWidth, (short)arrowY);
            arrowSprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
            arrowSprite.draw(gc);
            arrowSprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        }
        description.drawPadded(gc, Label.charWidth << 1, shopTop + shopCellSize + Label.margin);
    }

    /**
     * Up and down move the selection and scroll the grid to keep it visible. Example: with 10
     * visible and scroll 0, moving from 9 to 10 makes scroll 1. Left and right scroll the
     * description text.
     */
    private static void handleShopInput(Label description)
    {

        if (Input.leftPressed)
        {
            Input.leftPressed = false;
            description.scroll(false);
            return;
        }
        if (Input.rightPressed)
        {
            Input.rightPressed = false;
            description.scroll(true);
            return;
        }
        if (Input.upPressed)
        {
            Input.upPressed = false;
            if (shopIndex - 1 >= 0)
            {
                shopIndex--;
                if (shopIndex < shopScroll)
                {
                    shopScroll = shopIndex;
                    return;
                }
            }
        }
        else if (Input.downPressed)
        {
            Input.downPressed = false;
            if (shopIndex + 1 < shopItems.length)
            {
                shopIndex++;
                if (shopIndex >= shopScroll + shopVisibleCount)
                {
                    shopScroll++;
                }
            }
        }
    }

    public static void startShake(short shift)
    {

        // Example: a shift of 2 gives a range of 4 pixels, and a shift of 3 gives 2.
        shakeRange = (short)(16 >> shift);
        shakeStartTime = Midlet.frameStart;
    }

    /**
     * Leaves a match: opens the start menu, sets the screen to waiting state 4 for the next game,
     * drops the connection, clears `showNumbers` and preloads menu images.
     */
    public static void startGameLoop()
    {

        Input.consume();
        Game.setState((byte)8, Game.startMenu);
        state = 4;
        BluetoothController.resetState();
        showNumbers = false;
        ImageCache.preloadImages(null, true);
        if (Game.logoImage == null)
        {
            Game.logoImage = ImageCache.loadImage("logo", false);
        }
        Game.needsRedraw = true;
    }

    /**
     * New-campaign defaults: 10 lives, maximum health and armour of 150 at full condition, and no
     * carried items.
     */
    public static void resetCarriedStats()
    {

        statValue = 10;
        hpMax = 150;
        hpPercent = 100;
        armorMax = 150;
        armorPercent = 100;
        for (int i = 0; i < slotCounts.length; i++)
        {
            slotCounts[i] = 0;
            slotUnlocked[i] = false;
        }
    }

    // Points the HUD arrows towards the nearest living enemy that is off screen.
    private static void updateArrows()
    {

        showArrowRight = false;
        showArrowLeft = false;
        showArrowDown = false;
        showArrowUp = false;
        // Distances are measured in tiles, and half the visible area is also counted in tiles.
        // Example: 240 by 320 pixels gives 7 columns and 9 rows each way.
        int playerX = SceneLoader.units[BluetoothController.localTeam][BluetoothController.localSlot].posX;
        int playerY = SceneLoader.units[BluetoothController.localTeam][BluetoothController.localSlot].posY;
        int halfWidth = Config.screenWidth / 16 / 2;
        int halfHeight = (Config.screenHeight - 15) / 16 / 2;
        int nearest = Integer.MAX_VALUE;
        int team = SceneLoader.units.length;
        while (--team >= 0)
        {
            if (team != BluetoothController.localTeam)
            {
                int slot = SceneLoader.units[team].length;
                while (--slot >= 0)
                {
                    if (SceneLoader.units[team][slot] != null
                            && !SceneLoader.units[team][slot].isDead
                            && !SceneLoader.units[team][slot].isPacific)
                    {
                        int dx = playerX - SceneLoader.units[team][slot].posX;
                        int dy = playerY - SceneLoader.units[team][slot].posY;
                        // Only the nearest living, non-pacific enemy by tile steps (|dx| + |dy|)
                        // sets the arrows; a nearer one later clears and replaces them.
                        int distance = Math.abs(dx) + Math.abs(dy);
                        boolean inRow = false;
                        boolean inColumn = false;
                        if (distance < nearest)
                        {
                            nearest = distance;
                            showArrowRight = false;
                            showArrowLeft = false;
                            showArrowDown = false;
                            showArrowUp = false;
                            if (Math.abs(dx) > halfWidth)
                            {
                                // Positive dx means the enemy lies to the left of the player, and
                                // positive dy means it lies above.
                                if (dx > 0)
                                {
                                    showArrowLeft = true;
                                }
                                else
                                {
                                    showArrowRight = true;
                                }
                            }
                            else
                            {
                                inColumn = true;
                            }
                            if (Math.abs(dy) > halfHeight)
                            {
                                if (dy > 0)
                                {
                                    showArrowUp = true;
                                }
                                else
                                {
                                    showArrowDown = true;
                                }
                            }
                            else
                            {
                                inRow = true;
                            }
                            // If the nearest enemy is already on screen, all arrows stay off and
                            // the 30-second wait restarts.
                            if (inColumn && inRow)
                            {
                                idleSince = Midlet.frameStart;
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    public static void setState(byte newState)
    {

        state = newState;
        Game.needsRedraw = true;
    }

    /**
     * Reads `objects.bin` in one fixed order: shells, skins, explosion, two fire sets, then
     * objects, each as bounds followed by frames. The last three names of each list get no entry.
     * On any error a message is reported and the tables read so far are kept.
     */
    private static void loadObjects()
    {

        try
        {
            GameData.shellBounds = new short[GameData.shellNames.length - 3][][];
            GameData.shellFrames = new short[GameData.shellNames.length - 3][][][];
            GameData.skinBounds = new short[GameData.skinNames.length - 3][][];
            GameData.skinFrames = new short[GameData.skinNames.length - 3][][][];
            GameData.objectBounds = new short[GameData.objectNames.length - 3][][];
            GameData.objectFrames = new short[GameData.objectNames.length - 3][][][];
            DataInputStream stream = new DataInputStream(Midlet.getResourceStream("/res/objects.bin"));
            for (short i = 0; i < GameData.shellNames.length - 3; i++)
            {
                GameData.shellBounds[i] = ImageCache.readShortArray2(stream);
                GameData.shellFrames[i] = ImageCache.readShortArray3(stream);
            }
            for (short i = 0; i < GameData.skinNames.length - 3; i++)
            {
                GameData.skinBounds[i] = ImageCache.readShortArray2(stream);
                GameData.skinFrames[i] = ImageCache.readShortArray3(stream);
            }
            GameData.expBounds = ImageCache.readShortArray2(stream);
            GameData.expFrames = ImageCache.readShortArray3(stream);
            GameData.fire1Bounds = ImageCache.readShortArray2(stream);
            GameData.fire1Frames = ImageCache.readShortArray3(stream);
            GameData.fire2Bounds = ImageCache.readShortArray2(stream);
            GameData.fire2Frames = ImageCache.readShortArray3(stream);
            for (short i = 0; i < GameData.objectNames.length - 3; i++)
            {
                GameData.objectBounds[i] = ImageCache.readShortArray2(stream);
                GameData.objectFrames[i] = ImageCache.readShortArray3(stream);
            }
            stream.close();
            return;
        }
        catch (Exception e)
        {
            ImageCache.reportError("In load: objects.bin");
            return;
        }
    }

    /**
     * Shows a title and wrapped text as dialog state 9. `update` scrolls it and resumes play when
     * select is pressed.
     */
    private static void showCaption(Label title, Label text)
    {

        Game.titleItem = title;
        Game.dialogText = text;
        Game.dialogText.layout(Config.screenWidth - Game.padding * 2,
                Config.screenHeight - 20 - (Label.lineHeight << 1));
        setState((byte)9);
        Game.needsRedraw = true;
    }

    public static String[] getTrackList(byte kind)
    {

        switch (kind)
        {
            case 0:
                return dmTracks;
            case 1:
                return dtbFiles;
            default:
                return null;
        }
    }

    /**
     * Team mode numbers slots team by team. Example: with 3 in the first team, team 1 slot 2 is
     * index 5. Other modes use the team number alone.
     */
    public static byte toIndex(byte team, byte slot)
    {

        if (BluetoothController.gameMode == 1)
        {
            return (byte)(team * BluetoothController.firstTeamSize + slot);
        }
        return team;
    }

    /**
     * Team mode: slots beyond each team's human count, and every team past 1, are bots. Other
     * modes: every team from `teamCount` on.
     */
    public static boolean isBot(byte team, byte slot)
    {

        return BluetoothController.gameMode == 1
                ? team == 0 && slot >= BluetoothController.firstTeamHumans
                        || team == 1 && slot >= BluetoothController.secondTeamHumans || team > 1
                : team >= teamCount;
    }
}
