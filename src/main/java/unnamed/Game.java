/*
 * Drives the menu layer of a J2ME tank game through static fields and methods keyed on the byte
 * screenState. Each frame, handleInput reacts to the Input flags and paint draws the same state,
 * and both move between screens mostly through setState, which remembers the previous state and
 * menu for one back step. Start-up is a chain of states that paint advances frame by frame: logos,
 * language, splash, then a stepwise load of images, texts, menus and sprites before the start
 * menu. Purchases are paid from the coins counter, which SMS sends on a worker thread top up, and
 * they gate the full game, timed multiplayer and extra campaign continues. Extra maps come from an
 * HTTP list and downloads kept in record stores, and save and load write and read settings and
 * progress in one fixed field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import phone.Midlet;

public final class Game {
    /**
     * Passed as the second argument of SmsConfig.configureSms when a typed name is sent from the
     * name-entry screen in state 110.
     */
    public static String URL1 = "http://wap.game-site.example";
    /**
     * Opened through Midlet.requestUrl from state 53 when the chosen map can be neither played nor
     * bought; a true result from that call stops the game loop.
     */
    public static String UPDATE_URL = "http://wap.game-site.example/update";
    public static String RATINGS_URL = "http://ratings.studio.example:8080/top-ratings";
    /**
     * Base for the map list request and every map download. Loading step 40 appends the language
     * code and a slash, but only when that language's texts loaded, so later requests go to a
     * per-language folder.
     */
    private static String levelsUrl = "http://game-site.example/levels/";
    public static boolean initialized = false;
    public static boolean hasSavedGame = false;
    /**
     * Cleared only by buying the unlock for 271 coins in state 111. While set, start-menu item 0
     * shows texts[207] and leads to the unlock offer, the overwrite question also leads there, and
     * solo skirmish time is fixed at one minute.
     */
    public static boolean gameLocked = true;
    /**
     * Cleared by buying a timed period in state 112 and set again in state 3 once that period has
     * run out or the clock was turned back. While set, the time field of the mode-0 multiplayer
     * form is skipped and fixed at one minute.
     */
    public static boolean trialActive = true;
    /**
     * Wall-clock milliseconds at which the bought period ends; reset to 0 whenever the trial is
     * restored.
     */
    public static long expireTime = 0L;
    /**
     * Wall-clock milliseconds of the last start, stored by save; a value of 0 is replaced by the
     * current time on both save and load.
     */
    public static long lastRunTime = 0L;
    public static String currencyLabel = " cr";
    public static boolean currencyAfter = true;
    /**
     * Coin amounts are multiplied by this and divided by 100 for display, so the default 100 shows
     * coins one to one with two decimals; the JAD property Ingame-Multiplying replaces it.
     */
    public static int ingameMultiplier = 100;
    /**
     * Balance for every purchase in this class. Each spend first checks that coins minus the cost
     * is not negative and otherwise opens the shortfall screen through showCost, so the balance is
     * never taken below zero here.
     */
    public static short coins = 0;
    /**
     * Coins added when the SMS for price item 0, 1 or 2 is sent successfully; loading step 40 may
     * replace each value from the JAD.
     */
    public static short[] rewardValues = {300, 200, 100};
    /**
     * Names already sent from the name-entry path, at most three; a name pays its 10 coins only
     * the first time it is added here.
     */
    public static final String[] savedNames = {"", "", ""};
    public static short savedNameCount = 0;
    /**
     * When set, the SMS thread sends the result message back to state 17 instead of the extras
     * menu, then clears this flag and pendingSmsMenu.
     */
    public static boolean returnToAchievements = false;
    /**
     * Set when name entry was opened from the SMS price menu, so OK on the result message in state
     * 14 reopens that menu instead of the previous screen.
     */
    public static boolean pendingSmsMenu = false;
    /**
     * Set when a priced SMS item is chosen in state 127 and cleared when a name is sent from state
     * 110. The SMS thread uses it to choose between the tier reward and the name reward, and state
     * 14 uses it to resume the screen that ran out of coins.
     */
    public static boolean firstRun = false;
    /**
     * Index of the chosen SMS price item, used by the SMS thread to look up rewardValues.
     */
    public static byte rewardIndex = 0;
    private static Menu spareMenu = null;
    public static Menu smsPriceMenu = null;
    /**
     * Index of the optional fourth SMS item, which opens name entry instead of sending a priced
     * SMS and is shown with a reward of 10.
     */
    public static short unlimitedIndex = -1;
    public static Label hintText = null;
    /**
     * Top y of the shortfall text in state 118, computed by showCost so the wrapped text is
     * vertically centred.
     */
    public static int hintY = 0;
    /**
     * Unlock offer for state 111, built and wrapped once in loading step 40 and scrolled with up
     * and down.
     */
    public static Label priceLabel = null;
    /**
     * Top y of the continue offer texts[208] in state 113, computed once in loading step 40 to
     * centre it vertically.
     */
    public static int continueOfferY = 0;
    /**
     * Screen to return to after the coin shop or shortfall screen; -1 means nothing is saved.
     * resumeSavedState replays a key press there once a purchase succeeded.
     */
    public static byte savedState = -1;
    public static Menu savedMenu = null;
    /**
     * Start-up logos logo0, logo1 and so on are shown in turn; logoIndex names the next one to
     * load and lastLogoTime the frame when the current one appeared.
     */
    public static Image startLogoImage = null;
    public static int logoIndex = 0;
    public static long lastLogoTime = 0L;
    private static GameScreen gameScreen = null;
    /**
     * Screens that paint only on change draw when this is set and clear it afterwards; setState
     * and the input handlers set it whenever the content changes.
     */
    public static boolean needsRedraw = true;
    public static SoundPlayer soundPlayer = null;
    /**
     * Replaced by the MIDlet-Version property when present, and shown in the about text.
     */
    public static String appVersion = "?.?.?";
    private static Menu currentMenu = null;
    public static Menu previousMenu = null;
    /**
     * Current screen; handleInput and paint both switch on it. Once it is 13, setState ignores
     * every further change, so the error screen stays up until key 0 quits.
     */
    public static byte screenState = 0;
    /**
     * Screen before the last setState, restored by back and OK on dialogs and messages; only this
     * one level of history exists.
     */
    public static byte previousState;
    /**
     * Loading sub-step of states 60 and 120: 0 parses the scene, 1 preloads its images, and in
     * state 120 step 2 waits for select.
     */
    public static byte missionStep;
    /**
     * Percentage of scene images preloaded, drawn as the progress bar in states 60 and 120.
     */
    private static int missionProgress;
    /**
     * Shows the left soft key on the dialog screen and lets select there open the bonus page; only
     * extras item 1 turns it on.
     */
    public static boolean leftSoftKeyEnabled = false;
    public static Label centerLabel = null;
    public static String plusSign = "+";
    public static TextBox nameField = null;
    /**
     * Top and bottom y of the name prompt, and the x of the name field, computed by showNameInput
     * and loading step 70.
     */
    private static int promptY = 0;
    private static int promptBottomY = 0;
    private static int nameFieldX = 0;
    /**
     * Loading bar thickness, chosen from the screen width each frame in state 7.
     */
    public static short barHeight;
    public static Label titleItem = null;
    public static Label dialogText = null;
    /**
     * Horizontal inset for dialog text, set to two character widths in loading step 40.
     */
    public static short padding = 10;
    /**
     * Half the screen height, the vertical centre used for messages in states 14, 16 and 50 to 57.
     */
    public static int centerY;
    public static Menu languageMenu = null;
    public static Menu startMenu = null;
    private static Menu confirmMenu = null;
    private static Menu settingsMenu = null;
    private static Menu helpMenu = null;
    public static Menu extrasMenu = null;
    public static Menu durationMenu = null;
    public static Menu unlockMenu = null;
    public static Menu gameTypeMenu = null;
    public static Menu levelListMenu = null;
    public static Menu choiceMenu = null;
    /**
     * All localised strings, indexed as in the language file. Loading step 40 appends prices, the
     * version and other parts to some entries, so from then on those indices hold composed labels.
     */
    public static Label[] texts = null;
    /**
     * Fields of the skirmish form now on screen, rebuilt by state 61 for each mode; selectedField
     * is the highlighted one and survives between visits.
     */
    private static TextBox[] inputFields = null;
    private static int selectedField = 0;
    /**
     * Values last confirmed in the skirmish forms, kept between visits and written by save: the A
     * fields belong to the mode-0 form, the B fields to the mode-1 form, the Mp fields and
     * unitCountSolo to the two solo forms, and the Shown fields copy the last confirmed values.
     */
    private static short mpTimeLimit = 1;
    private static short scoreTargetMp = 10;
    private static short enemyCountMp = 2;
    private static short unitCountSolo = 3;
    private static short timeLimitMinutes = 1;
    private static short scoreTarget = 10;
    private static short teamCountA = 7;
    private static short enemyCountA = 0;
    private static short teamCountB = 7;
    private static short enemyCountB = 0;
    public static short timeLimitShown = 1;
    private static short scoreTargetShown = 10;
    private static short bonusCount = 3;
    private static short enemyCountShown = 0;
    private static short teamCountShown = 7;
    public static Label starPrefix = null;
    public static Label hashPrefix = null;
    private static Image splashImage = null;
    public static Image logoImage = null;
    public static SmsConfig smsConfig = null;
    public static boolean hintDrawn = false;
    public static boolean taskPending = false;
    /**
     * Maps already downloaded (rmsList) and maps offered online (inetList), each kept in its own
     * record store as a list of MapEntry records.
     */
    public static Vector rmsList = new Vector();
    public static Vector inetList = new Vector();
    /**
     * Copies of the two lists holding only the entries for the current game mode; the level list
     * menu and every index computation in states 51, 53 and 57 use these.
     */
    private static Vector rmsFiltered = new Vector();
    private static Vector inetFiltered = new Vector();
    /**
     * Sprites cut from the GUI image in loading step 70; drawBackground falls back to a plain fill
     * while they are still null.
     */
    public static Sprite backgroundSprite = null;
    public static Sprite bottomBarSprite = null;
    public static Sprite menuSprite = null;
    public static Image guiImage = null;
    public static Menu modeMenu = null;
    /**
     * Index chosen in the level list, kept for states 53 and 57.
     */
    private static int selectedMapIndex;
    /**
     * Set by checkMapVersion for the chosen map and read by state 53 to decide between buy, play
     * and the update page.
     */
    private static boolean remoteMapPaid = false;
    private static boolean localMapPlayable = false;
    public static Sprite iconSprite;
    public static Sprite lightSprite;
    /**
     * While set, state 114 also runs the game screen update after the Bluetooth controller.
     */
    public static boolean sessionActive = false;
    /**
     * Top of the start logo, one eighth of the screen height: 26 on a 208-pixel screen.
     */
    public static byte logoY;
    /**
     * Current step of advanceLoading: 0 images, 40 texts and prices, 60 services, 70 menus and
     * sprites, 100 done. The value doubles as the percentage drawn on the loading bar.
     */
    public static int loadStep = 0;
    /**
     * Frame time of the last menu cursor move, used to repeat held up and down keys every 300 ms.
     */
    private static long lastTapTime;
    /**
     * Gap in pixels kept between the screen edges and the soft key labels and inset frames.
     */
    public static byte softKeyMargin = 2;

    /**
     * Reads the optional JAD properties for version, coin multiplier and currency, creates the
     * sound player and enters state 1, from which paint starts the logo sequence.
     * Ingame-BackCurrency is read first because the currency label gets a leading space only when
     * it follows the amount. Example: currency "$" with BackCurrency "0" gives the label "$" and
     * amounts like $2.71; with "1" it gives " $" and 2.71 $.
     */
    public static void init() {
        // Example: a 208-pixel screen puts the logo top at y 26.
        logoY = (byte) (Config.screenHeight / 8);
        final String version;
        if ((version = Midlet.instance.getAppProperty("MIDlet-Version")) != null && version.length() > 0) {
            appVersion = version;
        } else {
            appVersion = "?.?.?";
        }
        final String multiplier;
        // A value that does not parse as an int leaves the default multiplier of 100.
        if ((multiplier = Midlet.instance.getAppProperty("Ingame-Multiplying")) != null && multiplier != "") {
            try {
                ingameMultiplier = Integer.parseInt(multiplier);
            } catch (Exception ex) {}
        }
        final String backCurrency;
        if ((backCurrency = Midlet.instance.getAppProperty("Ingame-BackCurrency")) != null && backCurrency.length() > 0) {
            currencyAfter = backCurrency.equals("1");
        }
        final String currency;
        if ((currency = Midlet.instance.getAppProperty("Ingame-Currency")) != null && currency.length() > 0) {
            currencyLabel = (currencyAfter ? " " : "") + currency;
        }
        soundPlayer = new SoundPlayer();
        // State 1 is handled by paint, which clears the screen and moves to the logo state 2.
        setState((byte) 1, null);
        initialized = true;
    }

    /**
     * Runs one step of the start-up load per call and returns the progress as a percentage. Paint
     * calls it once per frame in state 7, so each heavy step runs in its own frame with the bar
     * redrawn in between. Step 0 repeats until ImageCache.preloadImages reports 100 and maps its
     * progress onto 0..40; the later steps jump to 60, 70 and 100. The order matters because step
     * 70 builds every menu from the texts that step 40 loads.
     */
    private static int advanceLoading() {
        switch (loadStep) {
            case 0: {
                if (ImageCache.preloadImages(GameData.imageNames, false) == 100) {
                    loadStep = 40;
                    return 40;
                }
                // Example: with 30 image names and cacheIndex 12 this returns 12 * 40 / 30 = 16.
                return ImageCache.cacheIndex * 40 / GameData.imageNames.length;
            }
            case 40: {
                padding = (short) (Label.charWidth << 1);
                // Optional price overrides, stored XOR-masked in the JAD.
                final String s3;
                short i;
                // Each override is taken only when the unmasked value is below 1000; otherwise the
                // built-in reward for that tier stays.
                if ((s3 = ((MIDlet) Midlet.instance).getAppProperty("Provider-Class")) != null
                        && (i = (short) (Short.parseShort(s3) ^ 0x5A9F)) < 1000) {
                    rewardValues[0] = i;
                }
                final String s4;
                short j;
                if ((s4 = ((MIDlet) Midlet.instance).getAppProperty("Provider-Class2")) != null
                        && (j = (short) (Short.parseShort(s4) ^ 0x5A9F)) < 1000) {
                    rewardValues[1] = j;
                }
                final String s5;
                short k;
                if ((s5 = ((MIDlet) Midlet.instance).getAppProperty("Provider-Class3")) != null
                        && (k = (short) (Short.parseShort(s5) ^ 0x5A9F)) < 1000) {
                    rewardValues[2] = k;
                }
                // If the language file fails to load, the error is reported and languageIndex goes
                // back to -1, which makes state 3 offer the language menu. Only on success are the
                // version line and the language folder of levelsUrl added.
                if (!loadTexts("texts_" + Config.languageCode() + ".bin")) {
                    ImageCache.reportError("No lang: " + Config.languageCode());
                    Config.languageIndex = -1;
                } else {
                    // The about text texts[37] gets the version and texts[38] appended.
                    texts[37].append(new Label(appVersion + " ^"));
                    texts[37].append(texts[38]);
                    levelsUrl += Config.languageCode();
                    levelsUrl += "/";
                }
                // The "*:" and "#:" prefixes are drawn before the soft key labels only when
                // Config.showKeyLabels is on.
                if (Config.showKeyLabels) {
                    starPrefix = new Label("*:");
                    hashPrefix = new Label("#:");
                }
                // Each shop text at GameScreen.shopTextBase + l gets the currency word texts[44]
                // and the formatted price of GameData.costs[l] appended.
                for (int l = 0; l < GameData.costs.length; ++l) {
                    texts[GameScreen.shopTextBase + l].append(new Label(" "));
                    texts[GameScreen.shopTextBase + l].append(texts[44]);
                    texts[GameScreen.shopTextBase + l].append(new Label(" " + formatMoney(GameData.costs[l])));
                }
                // Mission briefings are wrapped once here: to the width left after four character
                // widths, and to the height left under the margin, a line, 16 pixels and two more
                // lines for the soft keys.
                final int briefingWidth = Config.screenWidth - (Label.charWidth << 2);
                final int briefingHeight = Config.screenHeight - Label.margin - Label.lineHeight - 16 - (Label.lineHeight << 1);
                for (int level = 0; level < GameScreen.levelFiles.length; ++level) {
                    texts[256 + level].layout(briefingWidth, briefingHeight);
                }
                // The unlock offer shown in state 111: texts[45], the currency word and the
                // 271-coin price, wrapped to the screen less padding on both sides.
                priceLabel = new Label("");
                priceLabel.append(texts[45]);
                priceLabel.append(new Label(" ^"));
                priceLabel.append(texts[44]);
                priceLabel.append(new Label(" " + formatMoney(271)));
                priceLabel.layout(Config.screenWidth - padding * 2, Config.screenHeight - 20 - (Label.lineHeight << 1));
                // The continue offer texts[208] gets the currency word and the price of
                // GameData.costs[2], the same amount state 113 charges.
                texts[208].append(new Label(" ^"));
                texts[208].append(texts[44]);
                texts[208].append(new Label(" " + formatMoney(GameData.costs[2])));
                // layout returns the number of wrapped lines; times the line height and subtracted
                // from the screen height, half of what is left is the top y. Example: 3 lines of
                // 12 pixels on a 208-pixel screen give (208 - 36) >> 1 = 86.
                continueOfferY = texts[208].layout(Config.screenWidth - (Label.charWidth << 2), 0);
                continueOfferY *= Label.lineHeight;
                continueOfferY = Config.screenHeight - continueOfferY >> 1;
                loadStep = 60;
                break;
            }
            case 60: {
                // These services are set up before step 70, whose SMS price menu reads
                // SmsConfig.prices.
                Achievements.init();
                SmsConfig.loadConfig();
                smsConfig = new SmsConfig();
                BluetoothController.initBluetooth();
                loadStep = 70;
                break;
            }
            case 70: {
                centerY = Config.screenHeight >> 1;
                // State 8 acts on this order: 0 continue (or the unlock offer while gameLocked), 1
                // game type, 2 SMS price menu, 3 achievements screen 17, 4 settings, 5 help, 6
                // extras, 7 exit question.
                startMenu = new Menu(new Label[] {gameLocked ? texts[207] : texts[0], texts[1], texts[201],
                        texts[2], texts[3], texts[4], texts[5], texts[6]});
                startMenu.layout(-1, -2);
                // Without a saved game, item 0 is disabled and the cursor starts on item 1;
                // startNewGame enables it again.
                if (!hasSavedGame) {
                    startMenu.setEnabledAt(0, false);
                    startMenu.setCursor(1);
                }
                // confirmMenu is shared by the exit question and the overwrite question, so its
                // title and layout are set again each time it is shown.
                confirmMenu = new Menu(new Label[] {texts[9], texts[10]});
                confirmMenu.layout(-1, -2);
                unlockMenu = new Menu(new Label[] {texts[112], texts[113], texts[116]});
                unlockMenu.setTitle(texts[114]);
                unlockMenu.layout(-1, -2);
                unlockMenu.setCursor(0);
                gameTypeMenu = new Menu(new Label[] {texts[165], texts[329], texts[166]});
                gameTypeMenu.setTitle(texts[164]);
                gameTypeMenu.layout(-1, -2);
                gameTypeMenu.setCursor(0);
                modeMenu = new Menu(new Label[] {texts[315], texts[318]});
                modeMenu.setTitle(texts[321]);
                modeMenu.layout(-1, -2);
                modeMenu.setCursor(0);
                choiceMenu = new Menu(new Label[] {texts[121], texts[122]});
                choiceMenu.setTitle(texts[164]);
                choiceMenu.layout(-1, -2);
                choiceMenu.setCursor(0);
                // Every on/off option list is {texts[20], texts[21]} with index 0 meaning on,
                // which is why each flag is stored as flag ? 0 : 1 and read back in state 18 as
                // cycleValue(n) == 0.
                settingsMenu = new Menu(new Label[] {texts[18], texts[19], texts[23], texts[118], texts[25], texts[320]});
                settingsMenu.layout(-1, -2);
                settingsMenu.setOptions(0, new Label[] {texts[20], texts[21]});
                settingsMenu.setValueAt(0, Config.soundOn ? 0 : 1);
                settingsMenu.setOptions(1, new Label[] {texts[20], texts[21]});
                settingsMenu.setValueAt(1, Config.musicOn ? 0 : 1);
                settingsMenu.setOptions(2, new Label[] {texts[20], texts[21]});
                settingsMenu.setValueAt(2, Config.vibrateOn ? 0 : 1);
                settingsMenu.setOptions(3, new Label[] {texts[20], texts[21]});
                settingsMenu.setValueAt(3, Config.damageNumbersOn ? 0 : 1);
                final Label[] languageNames = new Label[Config.languages.length];
                for (int i = 0; i < Config.languages.length; ++i) {
                    languageNames[i] = new Label(Config.languages[i]);
                }
                settingsMenu.setOptions(4, languageNames);
                // Option 4 lists the language names and starts on the current language index.
                settingsMenu.setValueAt(4, Config.languageIndex);
                settingsMenu.setOptions(5, new Label[] {texts[20], texts[21]});
                settingsMenu.setValueAt(5, Config.tankNamesOn ? 0 : 1);
                extrasMenu = new Menu(new Label[] {texts[14], texts[15], texts[16], texts[17]});
                extrasMenu.layout(-1, -2);
                helpMenu = new Menu(new Label[] {texts[299], texts[301], texts[303], texts[305], texts[307], texts[309]});
                helpMenu.layout(-1, -2);
                durationMenu = new Menu(new Label[] {texts[41], texts[42], texts[43]});
                durationMenu.setTitle(texts[40]);
                durationMenu.layout(-1, -2);
                // On screens up to 130 pixels high the duration menu's offset is set to half a
                // margin.
                if (Config.screenHeight <= 130) {
                    durationMenu.offsetY = (short) (Label.margin >> 1);
                }
                // The fourth item, the name offer, exists only while fewer than three names are
                // stored. unlimitedIndex is 3 either way, so once three names are stored no item
                // matches it.
                if (savedNameCount < savedNames.length) {
                    smsPriceMenu = new Menu(new Label[] {new Label(SmsConfig.prices[0]), new Label(SmsConfig.prices[1]),
                            new Label(SmsConfig.prices[2]), texts[209]});
                } else {
                    smsPriceMenu = new Menu(new Label[] {new Label(SmsConfig.prices[0]), new Label(SmsConfig.prices[1]),
                            new Label(SmsConfig.prices[2])});
                }
                smsPriceMenu.setTitle(texts[203]);
                smsPriceMenu.layout(-1, -2);
                // The price menu is pushed down by one margin, leaving room above it for the
                // balance line that state 127 draws.
                smsPriceMenu.offsetY += Label.margin;
                unlimitedIndex = 3;
                // A price string of exactly "0" disables its item, so that tier cannot be chosen.
                for (int i = 0; i < SmsConfig.prices.length; ++i) {
                    if (SmsConfig.prices[i].length() == 1 && SmsConfig.prices[i].charAt(0) == '0') {
                        smsPriceMenu.setEnabledAt(i, false);
                    }
                }
                // One GUI image backs four sprites, each set to its own frame: background strip 0,
                // bottom bar 1, arrow 2; menuSprite gets no frame here.
                guiImage = ImageCache.loadImage("gui_menu", false);
                menuSprite = new Sprite(guiImage, MenuMetrics.bounds, MenuMetrics.frames);
                final Image medalsImage = ImageCache.loadImage("medals", false);
                // The medals image is cut into six frames of equal width; the help page and inline
                // labels use it as icons.
                iconSprite = new Sprite(medalsImage, (short) (medalsImage.getWidth() / 6), (short) medalsImage.getHeight());
                // The light sprite is only created when the canvas supports alpha blending.
                if (GameCanvas.alphaBlend) {
                    final Image lightImage = ImageCache.loadImage("light", false);
                    lightSprite = new Sprite(lightImage, (short) lightImage.getWidth(), (short) lightImage.getHeight());
                }
                backgroundSprite = new Sprite(guiImage, MenuMetrics.bounds, MenuMetrics.frames);
                backgroundSprite.setFrame(0);
                bottomBarSprite = new Sprite(guiImage, MenuMetrics.bounds, MenuMetrics.frames);
                bottomBarSprite.setFrame(1);
                GameScreen.arrowSprite = new Sprite(guiImage, MenuMetrics.bounds, MenuMetrics.frames);
                GameScreen.arrowSprite.setFrame(2);
                // Entries 2 and 3 of a frame rectangle are used as its width and height, as
                // drawBackground does with the strip height.
                GameScreen.arrowWidth = GameScreen.arrowSprite.frameRects[2][2];
                GameScreen.arrowHeight = GameScreen.arrowSprite.frameRects[2][3];
                final Image cursorImage = ImageCache.loadImage(GameData.shellNames[3], false);
                GameScreen.cursorSprite = new Sprite(cursorImage, (short) cursorImage.getWidth(), (short) cursorImage.getHeight());
                Menu.setCursorSprite(GameScreen.cursorSprite);
                // Screens under 128 pixels high move the tank display up by 3, and screens up to
                // 132 pixels wide shift the marker by 1.
                if (Config.screenHeight < 128) {
                    GameScreen.tankOffset = 3;
                }
                if (Config.screenWidth <= 132) {
                    GameScreen.markerOffset = 1;
                }
                // Bar geometry depends on the arrow size read above. Example: a 176-pixel screen
                // with 12-pixel lines, 8-pixel arrows and a 10-pixel margin gives barX 30 and
                // barWidth 176 - (30 << 1) = 116.
                GameScreen.barX = GameScreen.arrowWidth + Label.lineHeight + Label.margin;
                GameScreen.armorBarY = (Config.screenHeight - 15 + (GameScreen.arrowHeight << 1) - Label.margin >> 1) - GameScreen.tankOffset;
                GameScreen.barWidth = Config.screenWidth - (Label.lineHeight + GameScreen.arrowWidth + Label.margin << 1);
                GameScreen.healthBarY = GameScreen.armorBarY + GameScreen.arrowHeight + Label.lineHeight - GameScreen.tankOffset;
                // The name field is eleven lines wide unless that reaches the screen width; then
                // it is the width less two lines. Example: 12-pixel lines give 132, but on a
                // 128-pixel screen 104, centred at x 12.
                int fieldWidth;
                if ((fieldWidth = Label.lineHeight * 11) >= Config.screenWidth) {
                    fieldWidth = Config.screenWidth - (Label.lineHeight << 1);
                }
                nameField = new TextBox(plusSign, fieldWidth, -1, true);
                nameFieldX = Config.screenWidth - fieldWidth >> 1;
                // GameScreen.init runs last, after the sprites and bar positions above are set.
                GameScreen.init();
                loadStep = 100;
                break;
            }
            default:
                break;
        }
        return loadStep;
    }

    /**
     * Clears campaign progress, unit arrays and smoke so the next continueGame starts level 0
     * afresh. GameScreen.state 4 is not one of the paused states 3, 8 or 9, so continueGame goes
     * to the briefing instead of resuming. The start menu's continue item is disabled until
     * startNewGame enables it.
     */
    public static void resetGame() {
        hasSavedGame = false;
        startMenu.setEnabledAt(0, false);
        startMenu.setCursor(1);
        GameScreen.state = 4;
        GameScreen.levelIndex = 0;
        GameScreen.score = 0;
        GameScreen.shotsFired = 0;
        GameScreen.shotsMissed = 0;
        GameScreen.livesLost = 0;
        GameScreen.objectsDestroyed = 0;
        GameScreen.countedTileHits = 0;
        GameScreen.bonusesDropped = 0;
        for (byte i = 0; i < GameScreen.staticUnits.length; ++i) {
            GameScreen.staticUnits[i] = null;
        }
        GameScreen.staticUnitCount = 0;
        for (byte i = 0; i < GameScreen.dynamicUnits.length; ++i) {
            GameScreen.dynamicUnits[i] = null;
        }
        for (byte i = 0; i < GameScreen.smokePuffs.length; ++i) {
            GameScreen.smokePuffs[i] = null;
        }
        GameScreen.resetCarriedStats();
    }

    /**
     * Resets and enters level 0 through continueGame, and only then marks a saved game as present
     * and puts the start-menu cursor on item 0, so a later return to the start menu offers
     * continue.
     */
    private static void startNewGame() {
        resetGame();
        continueGame();
        hasSavedGame = true;
        startMenu.setEnabledAt(0, true);
        startMenu.setCursor(0);
        GameScreen.combo = 1;
    }

    /**
     * A GameScreen.state of 3, 8 or 9 means a level is under way: music stops and the game screen
     * resumes it in state 12. Any other state starts the level at levelIndex with single-player
     * settings, one team, no enemies, local team and slot 0, and shows its briefing in state 120
     * while it loads. In single player a negative statValue first opens the continue offer of
     * state 113, which buys one and calls back here.
     */
    public static void continueGame() {
        if (GameScreen.multiplayer) {
            GameScreen.state = 4; // a multiplayer menu (the lobby clears the map) ended the paused level: load it again
        }
        if (GameScreen.state != 3 && GameScreen.state != 8 && GameScreen.state != 9) {
            if (!GameScreen.multiplayer && GameScreen.statValue < 0) {
                setState((byte) 113, null);
                return;
            }
            GameScreen.multiplayer = false;
            GameScreen.showNumbers = false;
            GameScreen.teamCount = 1;
            GameScreen.enemyCount = 0;
            BluetoothController.localTeam = 0;
            BluetoothController.localSlot = 0;
            GameScreen.currentLevelName = GameScreen.levelFiles[GameScreen.levelIndex];
            missionProgress = 0;
            missionStep = 0;
            setState((byte) 120, null);
            return;
        }
        if (Config.musicOn) {
            soundPlayer.stopAll();
        }
        setState((byte) 12, null);
        GameScreen.resumeLevel();
    }

    /**
     * Switches screen and menu and keeps the old pair in previousState and previousMenu, so one
     * back step can return there. Once state 13 is reached every call is ignored, which keeps the
     * error screen up. Some code assigns screenState directly instead, changing screen without
     * touching this history.
     */
    public static void setState(final byte state, final Menu menu) {
        if (screenState == 13) {
            return;
        }
        previousState = screenState;
        screenState = state;
        previousMenu = currentMenu;
        currentMenu = menu;
        needsRedraw = true;
    }

    /**
     * Runs once per frame. States 17, 114 and 12 hand the frame to their own controllers. For the
     * others the current menu first takes the navigation keys, and b becomes true when select was
     * pressed on it; the switch then runs the action of the current state. Handlers clear the
     * Input flags they act on, so one press triggers one action.
     */
    public static void handleInput() {
        if (screenState == 17) {
            Achievements.update();
            return;
        }
        if (screenState == 114) {
            BluetoothController.processState();
            if (sessionActive) {
                GameScreen.setState((byte) 0);
                gameScreen.update();
            }
            return;
        }
        if (screenState == 12) {
            gameScreen.update();
            return;
        }
        boolean b = false;
        if (currentMenu != null) {
            // A menu that reports a change of its own also forces a redraw.
            if (currentMenu.consumeChanged()) {
                needsRedraw = true;
            }
            // Up and down move the cursor at most once every 300 ms while held. A frame without a
            // navigation key reaches the reset of lastTapTime below, so a fresh press moves at
            // once.
            if (!(b = Input.selectPressed)) {
                if (Input.downPressed) {
                    if (Midlet.frameStart - lastTapTime > 300L) {
                        lastTapTime = Midlet.frameStart;
                        currentMenu.moveDown();
                        needsRedraw = true;
                    }
                    return;
                }
                if (Input.upPressed) {
                    if (Midlet.frameStart - lastTapTime > 300L) {
                        lastTapTime = Midlet.frameStart;
                        currentMenu.moveUp();
                        needsRedraw = true;
                    }
                    return;
                }
                // In settings, left and right are turned into select, so they toggle the
                // highlighted option through the state 18 branch.
                if (screenState == 18 && (Input.leftPressed || Input.rightPressed)) {
                    Input.leftPressed = Input.rightPressed = false;
                    b = needsRedraw = true;
                }
                // In other menus, left and right both cycle the highlighted item's value one step
                // without selecting it.
                if (Input.leftPressed) {
                    Input.leftPressed = false;
                    currentMenu.cycleValue(currentMenu.selected);
                    needsRedraw = true;
                    return;
                }
                if (Input.rightPressed) {
                    Input.rightPressed = false;
                    currentMenu.cycleValue(currentMenu.selected);
                    needsRedraw = true;
                    return;
                }
            } else {
                // Select is consumed here; handlers that need it test b instead of
                // Input.selectPressed.
                needsRedraw = true;
                Input.selectPressed = false;
            }
            lastTapTime = 0L;
        }
        switch (screenState) {
            // While the logos run, back stops the loop and select skips straight to state 3.
            case 2:
                if (Input.backPressed) {
                    Input.backPressed = false;
                    Midlet.stopLoop();
                    return;
                }
                if (Input.selectPressed) {
                    Input.selectPressed = false;
                    setState((byte) 3, null);
                    return;
                }
                break;
            // One-time setup after the logos: the game screen and stored data are created, the
            // paid period is checked, and then either the language menu or the splash starts.
            case 3: {
                gameScreen = new GameScreen();
                Achievements.load();
                if (!trialActive) {
                    // The clock was moved back or the paid period ran out: back to the trial.
                    long currentTimeMillis = System.currentTimeMillis();
                    if (lastRunTime > currentTimeMillis) {
                        trialActive = true;
                        expireTime = 0L;
                    } else if (expireTime < currentTimeMillis) {
                        trialActive = true;
                        expireTime = 0L;
                    }
                    // Stored on every start, so the next start can compare it with the clock.
                    lastRunTime = System.currentTimeMillis();
                }
                Achievements.save(false);
                // Before a language is chosen only the base and number fonts load, and the menu
                // lists the raw language names because the texts are not loaded yet.
                if (Config.languageIndex == -1 && Config.languages.length > 1) {
                    Label.loadFonts(new String[] {"en.fnt", "num.fnt"}, 3);
                    Label[] items = new Label[Config.languages.length];
                    for (int i = 0; i < items.length; i++) {
                        items[i] = new Label(Config.languages[i]);
                    }
                    languageMenu = new Menu(items);
                    languageMenu.layout(-1, -2);
                    setState((byte) 4, languageMenu);
                } else {
                    // With a single language it is chosen without asking.
                    if (Config.languages.length == 1) {
                        Config.languageIndex = 0;
                    }
                    Label.loadFonts(new String[] {"en.fnt", "num.fnt", Config.languageCode() + ".fnt"}, 3);
                    setState((byte) 6, null);
                }
                Input.selectPressed = false;
                return;
            }
            case 4:
                // The choice is saved before its font is tried; a font that fails to load is
                // reported and languageIndex goes back to -1 before loading continues.
                if (b) {
                    Config.languageIndex = (byte) languageMenu.selected;
                    Achievements.save(false);
                    if (!Label.loadFont(Config.languageCode() + ".fnt")) {
                        ImageCache.reportError("Font " + Config.languageCode() + ".fnt not inited!");
                        Config.languageIndex = -1;
                    }
                    setState((byte) 6, null);
                    return;
                }
                break;
            // Sound question after loading: back continues with sound and music off, select turns
            // both on, loads the sounds and starts sound 0. Both go to the start menu with the
            // logo loaded.
            case 5:
                if (Input.backPressed) {
                    Input.backPressed = false;
                    Config.soundOn = false;
                    Config.musicOn = false;
                    settingsMenu.setValueAt(0, Config.soundOn ? 0 : 1);
                    settingsMenu.setValueAt(1, Config.musicOn ? 0 : 1);
                    if (logoImage == null) {
                        logoImage = ImageCache.loadImage("logo", false);
                    }
                    setState((byte) 8, startMenu);
                    return;
                }
                if (Input.selectPressed) {
                    Input.selectPressed = false;
                    Config.soundOn = true;
                    Config.musicOn = true;
                    settingsMenu.setValueAt(0, Config.soundOn ? 0 : 1);
                    settingsMenu.setValueAt(1, Config.musicOn ? 0 : 1);
                    soundPlayer.load(GameData.soundFiles, Config.soundVolume, Config.musicCount, Config.prefetchSounds, Config.exclusiveSounds);
                    soundPlayer.play(0, -1);
                    if (logoImage == null) {
                        logoImage = ImageCache.loadImage("logo", false);
                    }
                    setState((byte) 8, startMenu);
                    return;
                }
                break;
            // Until loading reaches 100 only back is handled, which quits; afterwards OK moves on
            // to the sound question.
            case 6:
            case 7:
                if (loadStep == 100) {
                    if (Input.okPressed) {
                        Input.consume();
                        setState((byte) 5, null);
                        return;
                    }
                    break;
                }
                if (Input.backPressed) {
                    Input.backPressed = false;
                    Midlet.stopLoop();
                    return;
                }
                break;
            case 8:
                if (b) {
                    Input.consume();
                    switch (startMenu.selected) {
                        case 0:
                            if (gameLocked) {
                                setState((byte) 111, null);
                                return;
                            }
                            // The start logo is released before the level starts.
                            if (logoImage != null) {
                                ImageCache.freeImage(logoImage);
                                logoImage = null;
                                System.gc();
                            }
                            continueGame();
                            return;
                        case 1:
                            setState((byte) 117, gameTypeMenu);
                            return;
                        case 2:
                            // The SMS price menu remembers the start menu in savedState and
                            // savedMenu, so back from state 127 returns here.
                            savedState = screenState;
                            savedMenu = currentMenu;
                            setState((byte) 127, smsPriceMenu);
                            return;
                        case 3:
                            setState((byte) 17, null);
                            return;
                        case 4:
                            setState((byte) 18, settingsMenu);
                            return;
                        case 5:
                            setState((byte) 10, helpMenu);
                            return;
                        case 6:
                            setState((byte) 109, extrasMenu);
                            return;
                        // The last item, like back below, opens the exit question with title
                        // texts[11].
                        default:
                            setState((byte) 9, confirmMenu);
                            confirmMenu.setTitle(texts[11]);
                            confirmMenu.layout(-1, -2);
                            return;
                    }
                }
                if (Input.backPressed) {
                    Input.backPressed = false;
                    setState((byte) 9, confirmMenu);
                    confirmMenu.setTitle(texts[11]);
                    confirmMenu.layout(-1, -2);
                    return;
                }
                break;
            case 9:
                if (b) {
                    // Item 0 of the question quits; any other answer returns to the start menu.
                    if (confirmMenu.selected == 0) {
                        Midlet.stopLoop();
                        return;
                    }
                    setState((byte) 8, startMenu);
                    return;
                }
                if (Input.backPressed) {
                    Input.backPressed = false;
                    setState((byte) 8, startMenu);
                    return;
                }
                break;
            case 10:
                if (b) {
                    Input.consume();
                    switch (helpMenu.selected) {
                        case 0:
                            showDialog(texts[299], texts[300]);
                            return;
                        case 1:
                            showDialog(texts[301], texts[302]);
                            return;
                        case 2:
                            showDialog(texts[303], texts[304]);
                            return;
                        case 3:
                            // The fourth help page is drawn without inline icons and the sixth
                            // with the medal icons; the other pages keep whatever
                            // Label.inlineIcons last held.
                            Label.inlineIcons = null;
                            showDialog(texts[305], texts[306]);
                            return;
                        case 4:
                            showDialog(texts[307], texts[308]);
                            return;
                        case 5:
                            Label.inlineIcons = iconSprite;
                            showDialog(texts[309], texts[310]);
                            return;
                        default:
                            ImageCache.reportError("Unknown subhelp");
                            return;
                    }
                }
                // Back returns to the start menu and puts the help cursor back on item 0 for the
                // next visit.
                if (Input.backPressed) {
                    Input.backPressed = false;
                    setState((byte) 8, startMenu);
                    helpMenu.setCursor(0);
                    return;
                }
                break;
            case 13:
                // The error screen only reacts to key 0, which quits.
                if (Input.lastKeyCode == Canvas.KEY_NUM0) {
                    Midlet.stopLoop();
                    return;
                }
                break;
            case 14:
                // OK on a result message. After a priced SMS (firstRun) the screen that ran out of
                // coins is resumed; with GameScreen.state 8 the game screen returns directly; if
                // name entry came from the price menu that menu reopens; otherwise the previous
                // screen returns.
                if (Input.okPressed) {
                    Input.consume();
                    if (firstRun) {
                        firstRun = false;
                        resumeSavedState();
                        return;
                    }
                    if (GameScreen.state == 8) {
                        // Assigned directly so the game screen takes over without changing the
                        // remembered previous screen.
                        screenState = 12;
                        return;
                    }
                    if (pendingSmsMenu) {
                        pendingSmsMenu = false;
                        setState((byte) 127, smsPriceMenu);
                        return;
                    }
                    setState(previousState, previousMenu);
                    return;
                }
                break;
            case 15:
                // Scrolls the dialog text; back returns to the screen that opened the dialog.
                if (Input.upPressed) {
                    needsRedraw = true;
                    dialogText.scroll(false);
                    return;
                }
                if (Input.downPressed) {
                    needsRedraw = true;
                    dialogText.scroll(true);
                    return;
                }
                if (Input.backPressed) {
                    leftSoftKeyEnabled = false;
                    Input.backPressed = false;
                    setState(previousState, previousMenu);
                    return;
                }
                // With the left soft key shown, select or fire returns to the previous screen and
                // opens the bonus page; a true result from requestUrl stops the game loop.
                if (leftSoftKeyEnabled && (Input.selectPressed || Input.firePressed)) {
                    leftSoftKeyEnabled = false;
                    Input.firePressed = false;
                    Input.selectPressed = false;
                    setState(previousState, previousMenu);
                    if (Midlet.requestUrl("http://wap.partner-portal.example/bonuses/")) {
                        Midlet.stopLoop();
                        return;
                    }
                    needsRedraw = true;
                    return;
                }
                break;
            case 16:
                // The send starts only after paint has drawn the waiting text and set hintDrawn,
                // so that text is on screen while the send runs.
                if (taskPending && hintDrawn) {
                    taskPending = false;
                    // The SMS is sent off the UI thread; the result screen is set when it finishes.
                    final Runnable target = new Runnable() {
                        public final void run() {
                            // The result message returns to the extras menu, except after a priced
                            // purchase, where previousState is left as it was.
                            if (!Game.firstRun) {
                                Game.previousState = 109;
                            }
                            Game.previousMenu = Game.extrasMenu;
                            if (SmsConfig.sendSms()) {
                                // A priced purchase adds that tier's reward and counts one more
                                // purchase in Achievements.
                                if (Game.firstRun) {
                                    Game.coins += Game.rewardValues[Game.rewardIndex];
                                    Achievements.purchaseCount++;
                                    Achievements.save(false);
                                    Game.centerLabel = Game.texts[204];
                                } else {
                                    // A name earns 10 coins only if fewer than three are stored,
                                    // this is not the achievements path, and the name is not
                                    // already in savedNames; otherwise texts[29] is shown.
                                    // Example: with "+123" already stored, sending it again shows
                                    // texts[29] and pays nothing.
                                    if (Game.savedNameCount < Game.savedNames.length && !Game.returnToAchievements) {
                                        boolean found = false;
                                        for (int i = 0; i < Game.savedNameCount
                                                && !(found = Game.savedNames[i].equals(Game.nameField.text)); i++) {}
                                        if (!found) {
                                            Game.savedNames[Game.savedNameCount] = Game.nameField.text;
                                            Game.savedNameCount++;
                                            Game.coins += 10;
                                            Achievements.save(false);
                                            Game.centerLabel = Game.texts[204];
                                        } else {
                                            Game.centerLabel = Game.texts[29];
                                        }
                                    } else {
                                        Game.centerLabel = Game.texts[29];
                                    }
                                    if (Game.returnToAchievements) {
                                        Game.previousState = 17;
                                        Game.previousMenu = null;
                                        Game.returnToAchievements = false;
                                        Game.pendingSmsMenu = false;
                                    }
                                    // The field is reset to the plus sign, ready for the next
                                    // name.
                                    Game.nameField.setText(Game.plusSign);
                                }
                            } else {
                                // A failed send shows texts[28] and changes no balance.
                                Game.centerLabel = Game.texts[28];
                            }
                            // The result screen is entered by direct assignment from the worker
                            // thread, so the previousState and previousMenu set above are what OK
                            // in state 14 returns to.
                            Input.consume();
                            Game.screenState = 14;
                        }
                    };
                    final Thread thread;
                    (thread = new Thread(target)).start();
                    return;
                }
                break;
            case 18:
                if (b) {
                    switch (settingsMenu.selected) {
                        case 0:
                            // cycleValue returns the new option index, 0 meaning on. Turning sound
                            // on loads the sound set on first use and plays sound 5 as a sample if
                            // nothing is playing.
                            Config.soundOn = settingsMenu.cycleValue(0) == 0;
                            if (Config.soundOn) {
                                if (!SoundPlayer.ready) {
                                    soundPlayer.load(GameData.soundFiles, Config.soundVolume, Config.musicCount, Config.prefetchSounds, Config.exclusiveSounds);
                                }
                                if (!SoundPlayer.isPlaying()) {
                                    soundPlayer.play(5, 1);
                                    return;
                                }
                            }
                            break;
                        case 1:
                            // Turning music on loads the sound set if needed, stops other sounds
                            // when sound is on and restarts sound 0; turning it off stops all
                            // playback.
                            Config.musicOn = settingsMenu.cycleValue(1) == 0;
                            if (Config.musicOn) {
                                if (!SoundPlayer.ready) {
                                    soundPlayer.load(GameData.soundFiles, Config.soundVolume, Config.musicCount, Config.prefetchSounds, Config.exclusiveSounds);
                                }
                                if (Config.soundOn) {
                                    soundPlayer.stopAll();
                                }
                                soundPlayer.play(0, -1);
                                return;
                            }
                            if (soundPlayer != null) {
                                soundPlayer.stopAll();
                                return;
                            }
                            break;
                        case 2:
                            Config.vibrateOn = settingsMenu.cycleValue(2) == 0;
                            if (Config.vibrateOn) {
                                // Turning vibration on gives a 500 ms vibration as a sample.
                                Midlet.vibrate(500);
                                return;
                            }
                            break;
                        case 3:
                            Config.damageNumbersOn = settingsMenu.cycleValue(3) == 0;
                            return;
                        case 4:
                            Config.languageIndex = settingsMenu.cycleValue(4);
                            return;
                        case 5:
                            Config.tankNamesOn = settingsMenu.cycleValue(5) == 0;
                            return;
                        default:
                            setState((byte) 8, startMenu);
                            return;
                    }
                    break;
                }
                // Back returns to the start menu, resets the cursor and calls
                // Achievements.save(false).
                if (Input.backPressed) {
                    Input.backPressed = false;
                    setState((byte) 8, startMenu);
                    settingsMenu.setCursor(0);
                    Achievements.save(false);
                    return;
                }
                break;
            case 19:
                // Overwrite question before a new campaign: item 0 starts it; otherwise a locked
                // game goes to the unlock offer and an unlocked one back to the start menu.
                if (b) {
                    if (confirmMenu.selected == 0) {
                        startNewGame();
                        return;
                    }
                    if (gameLocked) {
                        setState((byte) 111, null);
                        return;
                    }
                    setState((byte) 8, startMenu);
                    return;
                }
                if (Input.backPressed) {
                    Input.backPressed = false;
                    setState((byte) 8, startMenu);
                    return;
                }
                break;
            case 56:
                // Shows the loading text, then falls through into the list fetch of state 50 in
                // the same frame.
                centerLabel = texts[107];
            case 50:
                // A non-zero result means fetchLevelList has already switched to the error screen
                // 55.
                if (fetchLevelList() != 0) {
                    break;
                }
                // The downloaded list is saved, the online list is stripped of maps already
                // downloaded and saved, and the menu is rebuilt from the stores; execution then
                // falls into state 51 in the same frame.
                saveRecords("listRMS", rmsList);
                removeDuplicates();
                saveRecords("listINET", inetList);
                buildLevelList();
                setState((byte) 51, levelListMenu);
            case 51:
                if (b) {
                    Input.consume();
                    Input.selectPressed = false;
                    // Menu layout: built-in tracks, then downloaded maps, then online maps, then
                    // the refresh item last. Example: 3 built-in, 2 downloaded and 4 online give
                    // 10 items; index 6 is online map 6 - 2 - 3 = 1, index 4 is downloaded map 1,
                    // and index 9 refreshes through state 56.
                    selectedMapIndex = levelListMenu.selected;
                    if (selectedMapIndex < levelListMenu.size() - 1) {
                        final int builtInCount = GameScreen.getTrackList(BluetoothController.gameMode).length;
                        if (selectedMapIndex >= rmsFiltered.size() + builtInCount) {
                            // An online map's description is followed by the currency word and its
                            // price of 20 coins.
                            dialogText = new Label(((MapEntry) inetFiltered.elementAt(selectedMapIndex - rmsFiltered.size() - builtInCount)).description);
                            dialogText.append(new Label(" ^"));
                            dialogText.append(texts[44]);
                            dialogText.append(new Label(" " + formatMoney(20)));
                        } else if (selectedMapIndex >= builtInCount) {
                            dialogText = new Label(((MapEntry) rmsFiltered.elementAt(selectedMapIndex - builtInCount)).description);
                        } else if (BluetoothController.gameMode == 0) {
                            dialogText = texts[179 + selectedMapIndex];
                        } else {
                            dialogText = texts[182 + selectedMapIndex];
                        }
                        dialogText.layout(Config.screenWidth - padding * 2, Config.screenHeight - 20);
                        // checkMapVersion runs before entering state 53, whose soft key and select
                        // action read the flags it sets.
                        checkMapVersion();
                        setState((byte) 53, null);
                        needsRedraw = true;
                        return;
                    }
                    setState((byte) 56, null);
                    return;
                }
                // Back from the level list rebuilds the skirmish form through state 61.
                if (Input.backPressed) {
                    Input.backPressed = false;
                    setState((byte) 61, null);
                    return;
                }
                break;
            case 53:
                if (Input.upPressed) {
                    needsRedraw = true;
                    dialogText.scroll(false);
                    return;
                }
                if (Input.downPressed) {
                    needsRedraw = true;
                    dialogText.scroll(true);
                    return;
                }
                if (Input.backPressed) {
                    Input.consume();
                    Input.backPressed = false;
                    leftSoftKeyEnabled = false;
                    // Back returns to the level list and hides the left soft key.
                    setState((byte) 51, levelListMenu);
                    return;
                }
                if (Input.selectPressed) {
                    Input.consume();
                    Input.selectPressed = false;
                    // A paid online map needs 20 coins; with enough, state 57 downloads it, and
                    // the coins are taken only after it is stored.
                    if (remoteMapPaid) {
                        if (coins - 20 < 0) {
                            showCost((short) 20);
                            return;
                        }
                        centerLabel = texts[107];
                        setState((byte) 57, null);
                        return;
                    }
                    // A playable downloaded map is loaded by its stored path, past the built-in
                    // entries.
                    if (localMapPlayable && selectedMapIndex >= GameScreen.getTrackList(BluetoothController.gameMode).length) {
                        GameScreen.currentLevelName = ((MapEntry) rmsFiltered.elementAt(selectedMapIndex
                                - GameScreen.getTrackList(BluetoothController.gameMode).length)).path;
                        GameScreen.setState((byte) 14);
                        setState((byte) 12, null);
                        return;
                    }
                    // A playable built-in track is loaded by its index in the track list of the
                    // current mode.
                    if (selectedMapIndex != levelListMenu.size() - 1 && localMapPlayable) {
                        GameScreen.currentLevelName = GameScreen.getTrackList(BluetoothController.gameMode)[selectedMapIndex];
                        GameScreen.setState((byte) 14);
                        setState((byte) 12, null);
                        return;
                    }
                    // A map that is neither playable nor paid leads to the update page.
                    if (Midlet.requestUrl(UPDATE_URL)) {
                        Midlet.stopLoop();
                        return;
                    }
                    needsRedraw = true;
                    return;
                }
                break;
            case 54:
                if (b) {
                    Input.consume();
                    // Item 0 plays the first track of the current mode; item 1 rebuilds the level
                    // list and opens it.
                    switch (choiceMenu.selected) {
                        case 0:
                            setState((byte) 12, null);
                            GameScreen.currentLevelName = GameScreen.getTrackList(BluetoothController.gameMode)[0];
                            return;
                        case 1:
                            inetList = new Vector();
                            buildLevelList();
                            setState((byte) 51, levelListMenu);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (Input.backPressed) {
                    Input.backPressed = false;
                    return;
                }
                break;
            case 55:
                // On the error screen select retries the list fetch through state 56 only when
                // role is 1; back goes to the start menu.
                if (Input.selectPressed && BluetoothController.role == 1) {
                    Input.selectPressed = false;
                    setState((byte) 56, null);
                    return;
                }
                if (Input.backPressed) {
                    Input.backPressed = false;
                    setState((byte) 8, startMenu);
                    return;
                }
                break;
            case 57: {
                // Downloads a paid map in up to three files: the entry's path, the file named by
                // its mapName field, and its tileset unless a record store or PNG resource of that
                // name exists. Only after every needed file is stored is the entry moved to the
                // downloaded list, saved and charged 20 coins. A failed download leaves
                // downloadMap's error screen in place and charges nothing.
                final int length = GameScreen.getTrackList(BluetoothController.gameMode).length;
                final String path;
                if (downloadMap(path = ((MapEntry) inetFiltered.elementAt(selectedMapIndex - rmsFiltered.size() - length)).path) == 0) {
                    if (downloadMap(readRecordField(path, "mapName")) == 0) {
                        final String tileset;
                        if (recordStoreExists(tileset = readRecordField(path, "tileset")) || resourceExists(tileset)) {
                            rmsList.addElement(inetFiltered.elementAt(selectedMapIndex - rmsFiltered.size() - length));
                            inetList.removeElement(rmsList.lastElement());
                            saveRecords("listRMS", rmsList);
                            coins -= 20;
                            buildLevelList();
                            setState((byte) 51, levelListMenu);
                            return;
                        }
                        if (downloadMap(tileset) == 0) {
                            rmsList.addElement(inetFiltered.elementAt(selectedMapIndex - rmsFiltered.size() - length));
                            inetList.removeElement(rmsList.lastElement());
                            saveRecords("listRMS", rmsList);
                            coins -= 20;
                            buildLevelList();
                            setState((byte) 51, levelListMenu);
                        }
                    }
                    return;
                }
                break;
            }
            case 58: {
                // Only the highlighted field gets tick() each frame.
                int i = inputFields.length;
                while (--i >= 0) {
                    if (selectedField == i) {
                        inputFields[i].tick();
                    }
                }
                if (Input.upPressed) {
                    Input.upPressed = false;
                    if (--selectedField < 0) {
                        selectedField = inputFields.length - 1;
                    }
                    // While trialActive, field 0, the time limit, is skipped in both directions,
                    // so the time stays at the one minute state 61 put there.
                    if (selectedField == 0 && trialActive) {
                        selectedField = inputFields.length - 1;
                    }
                } else if (Input.downPressed) {
                    Input.downPressed = false;
                    if (++selectedField >= inputFields.length) {
                        selectedField = 0;
                    }
                    if (selectedField == 0 && trialActive) {
                        selectedField = 1;
                    }
                } else if (Input.selectPressed) {
                    Input.consume();
                    Input.selectPressed = false;
                    // Lengths are checked against the limits 2, 3, 1 and 1 of the four fields
                    // before anything is parsed.
                    if (inputFields[0].text.length() >= 0 && inputFields[0].text.length() <= 2 && inputFields[1].text.length() >= 0
                            && inputFields[1].text.length() <= 3 && inputFields[2].text.length() >= 0 && inputFields[2].text.length() <= 1
                            && inputFields[3].text.length() >= 0 && inputFields[3].text.length() <= 1) {
                        try {
                            // Time is typed in minutes and stored in SceneLoader.timeLimit as
                            // milliseconds: 5 becomes 300000. Text that does not parse, such as an
                            // empty field, gives 0 and rewrites the field.
                            timeLimitMinutes = Short.parseShort(inputFields[0].text);
                            SceneLoader.timeLimit = timeLimitMinutes;
                            timeLimitShown = timeLimitMinutes;
                            SceneLoader.timeLimit *= 60000L;
                        } catch (Exception ex) {
                            timeLimitMinutes = 0;
                            SceneLoader.timeLimit = 0L;
                            timeLimitShown = 0;
                            inputFields[0].setText("" + timeLimitShown);
                        }
                        try {
                            // The score target is stored as typed; a field that does not parse
                            // gives 0.
                            short scoreLimit = Short.parseShort(inputFields[1].text);
                            scoreTarget = scoreLimit;
                            SceneLoader.scoreLimit = scoreLimit;
                            scoreTargetShown = scoreLimit;
                        } catch (Exception ex) {
                            scoreTarget = 0;
                            SceneLoader.scoreLimit = 0;
                            scoreTargetShown = 0;
                            inputFields[1].setText("" + scoreTargetShown);
                        }
                        try {
                            // Teams are capped at 7; the typed value becomes maxPlayers and the
                            // saved and shown count, and teamCount is one more. Example: 3 gives
                            // teamCount 4. A parse failure sets teamCount 7 and shows 6, keeping
                            // the same one-more relation.
                            GameScreen.teamCount = Byte.parseByte(inputFields[2].text);
                            if (GameScreen.teamCount > 7) {
                                GameScreen.teamCount = 7;
                            }
                            teamCountShown = teamCountA = (BluetoothController.maxPlayers = GameScreen.teamCount);
                            GameScreen.teamCount++;
                        } catch (Exception ex) {
                            GameScreen.teamCount = 7;
                            teamCountShown = teamCountA = (short) (GameScreen.teamCount - 1);
                            inputFields[2].setText("" + teamCountShown);
                        }
                        try {
                            GameScreen.enemyCount = Byte.parseByte(inputFields[3].text);
                            // The saved and shown enemy count is capped at 7, while
                            // GameScreen.enemyCount keeps the typed value until state 60 caps
                            // teams plus enemies at 8.
                            enemyCountShown = enemyCountA = GameScreen.enemyCount > 7 ? 7 : GameScreen.enemyCount;
                        } catch (Exception ex) {
                            enemyCountA = 0;
                            GameScreen.enemyCount = 0;
                            enemyCountShown = 0;
                            inputFields[3].setText("" + enemyCountShown);
                        }
                        // Fresh arrays of ten name labels and ten kick slots are made for the
                        // coming match.
                        GameScreen.nameLabels = new Label[10];
                        GameScreen.kickSlots = new byte[10];
                        buildLevelList();
                        setState((byte) 51, levelListMenu);
                    }
                } else if (Input.backPressed) {
                    Input.consume();
                    Input.backPressed = false;
                    setState((byte) 62, modeMenu);
                }
                needsRedraw = true;
                return;
            }
            case 59: {
                int i = inputFields.length;
                while (--i >= 0) {
                    if (selectedField == i) {
                        inputFields[i].tick();
                    }
                }
                if (Input.upPressed) {
                    Input.upPressed = false;
                    // The mode-1 form wraps through both fields with no field skipped.
                    if (--selectedField < 0) {
                        selectedField = inputFields.length - 1;
                    }
                } else if (Input.downPressed) {
                    Input.downPressed = false;
                    if (++selectedField >= inputFields.length) {
                        selectedField = 0;
                    }
                } else if (Input.selectPressed) {
                    Input.consume();
                    Input.selectPressed = false;
                    if (inputFields[0].text.length() >= 0 && inputFields[0].text.length() <= 1 && inputFields[1].text.length() >= 0
                            && inputFields[1].text.length() <= 1) {
                        try {
                            // Same team rule as the mode-0 form: capped at 7, stored as typed, and
                            // teamCount one more.
                            GameScreen.teamCount = Byte.parseByte(inputFields[0].text);
                            if (GameScreen.teamCount > 7) {
                                GameScreen.teamCount = 7;
                            }
                            teamCountShown = teamCountB = (BluetoothController.maxPlayers = GameScreen.teamCount);
                            GameScreen.teamCount++;
                        } catch (Exception ex) {
                            GameScreen.teamCount = 7;
                            teamCountShown = teamCountB = (short) (GameScreen.teamCount - 1);
                            inputFields[0].setText("" + teamCountShown);
                        }
                        try {
                            GameScreen.enemyCount = Byte.parseByte(inputFields[1].text);
                            enemyCountShown = enemyCountB = GameScreen.enemyCount > 7 ? 7 : GameScreen.enemyCount;
                        } catch (Exception ex) {
                            enemyCountB = 0;
                            GameScreen.enemyCount = 0;
                            enemyCountShown = 0;
                            inputFields[1].setText("" + enemyCountShown);
                        }
                        // The time limit is not on this form: one minute (60000 ms) while
                        // trialActive, otherwise 0.
                        if (trialActive) {
                            SceneLoader.timeLimit = 1L;
                            timeLimitShown = (short) (int) SceneLoader.timeLimit;
                            SceneLoader.timeLimit *= 60000L;
                        } else {
                            SceneLoader.timeLimit = 0L;
                        }
                        GameScreen.nameLabels = new Label[10];
                        GameScreen.kickSlots = new byte[10];
                        buildLevelList();
                        setState((byte) 51, levelListMenu);
                    }
                } else if (Input.backPressed) {
                    Input.consume();
                    Input.backPressed = false;
                    setState((byte) 62, modeMenu);
                }
                needsRedraw = true;
                return;
            }
            case 60:
                // Loads a skirmish or multiplayer map over several frames: step 0 parses the scene
                // and queues its resources, and step 1 preloads them and starts the match when
                // they reach 100.
                if (logoImage != null) {
                    ImageCache.freeImage(logoImage);
                    logoImage = null;
                    System.gc();
                }
                switch (missionStep) {
                    case 0:
                        SceneLoader.loadScene(GameScreen.currentLevelName);
                        ImageCache.cacheIndex = 0;
                        ImageCache.cacheNames = SceneLoader.resourceNames;
                        missionProgress = 0;
                        missionStep = 1;
                        return;
                    case 1:
                        if ((missionProgress = ImageCache.preloadImages(ImageCache.cacheNames, false)) == 100) {
                            // Teams plus enemies are capped at 8. Example: role 1 with 3 joined
                            // players gives teamCount 4, and 7 requested enemies become 8 - 4 = 4.
                            if (BluetoothController.role == 1 && !GameScreen.showNumbers) {
                                GameScreen.teamCount = (byte) (BluetoothController.joinedCount() + 1);
                                if (GameScreen.enemyCount > 8 - GameScreen.teamCount) {
                                    GameScreen.enemyCount = (byte) (8 - GameScreen.teamCount);
                                }
                            } else if (GameScreen.enemyCount > 8 - GameScreen.teamCount) {
                                GameScreen.enemyCount = (byte) (8 - GameScreen.teamCount);
                            }
                            GameScreen.reloadLevel();
                            // Role 1 places its own tank and enters the game screen; role 2 also
                            // marks the map loaded and sends its slot, skin, maximum armour and
                            // maximum health through sendQuad.
                            if (BluetoothController.role == 1) {
                                SceneLoader.respawnTank(BluetoothController.localTeam, BluetoothController.localSlot,
                                        GameScreen.tankSkin, GameScreen.chosenHealth, GameScreen.chosenArmor);
                                setState((byte) 12, null);
                                GameScreen.state = 4;
                                return;
                            }
                            if (BluetoothController.role == 2) {
                                SceneLoader.respawnTank(BluetoothController.localTeam, BluetoothController.localSlot,
                                        GameScreen.tankSkin, GameScreen.chosenHealth, GameScreen.chosenArmor);
                                GameScreen.mapLoaded = true;
                                BluetoothController.sendQuad(BluetoothController.localSlot, GameScreen.tankSkin,
                                        SceneLoader.units[BluetoothController.localTeam][BluetoothController.localSlot].maxArmor,
                                        SceneLoader.units[BluetoothController.localTeam][BluetoothController.localSlot].maxHealth,
                                        (byte) 30, BluetoothController.localTeam);
                                setState((byte) 12, null);
                                GameScreen.state = 4;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 61:
                // Builds the form for the chosen mode from the last saved values: mode 0 with
                // showNumbers has three fields (state 63), mode 0 otherwise four (58), mode 1 with
                // showNumbers one (64), mode 1 otherwise two (59). Each box is two lines wide, and
                // its third argument matches the length limit checked on confirm.
                switch (BluetoothController.gameMode) {
                    case 0:
                        if (GameScreen.showNumbers) {
                            // While gameLocked, the solo time is forced to 1 and the cursor moved
                            // off field 0.
                            if (selectedField == 0 && gameLocked) {
                                selectedField = 1;
                            }
                            inputFields = new TextBox[3];
                            if (gameLocked) {
                                mpTimeLimit = 1;
                            }
                            inputFields[0] = new TextBox("" + mpTimeLimit, Label.lineHeight * 2, 2, true);
                            inputFields[1] = new TextBox("" + scoreTargetMp, Label.lineHeight * 2, 3, true);
                            inputFields[2] = new TextBox("" + enemyCountMp, Label.lineHeight * 2, 1, true);
                            setState((byte) 63, null);
                            return;
                        }
                        // While trialActive, the time is forced to 1 and the cursor moved off
                        // field 0, which the form then skips.
                        if (selectedField == 0 && trialActive) {
                            selectedField = 1;
                        }
                        inputFields = new TextBox[4];
                        if (trialActive) {
                            timeLimitMinutes = 1;
                        }
                        inputFields[0] = new TextBox("" + timeLimitMinutes, Label.lineHeight * 2, 2, true);
                        inputFields[1] = new TextBox("" + scoreTarget, Label.lineHeight * 2, 3, true);
                        inputFields[2] = new TextBox("" + teamCountA, Label.lineHeight * 2, 1, true);
                        inputFields[3] = new TextBox("" + enemyCountA, Label.lineHeight * 2, 1, true);
                        setState((byte) 58, null);
                        return;
                    case 1:
                        if (GameScreen.showNumbers) {
                            selectedField = 0;
                            inputFields = new TextBox[1];
                            if (gameLocked) {
                                timeLimitShown = 1;
                            }
                            inputFields[0] = new TextBox("" + unitCountSolo, Label.lineHeight * 2, 1, true);
                            setState((byte) 64, null);
                            return;
                        }
                        if (selectedField == 0 && trialActive) {
                            selectedField = 1;
                        }
                        inputFields = new TextBox[2];
                        if (trialActive) {
                            timeLimitShown = 1;
                        }
                        inputFields[0] = new TextBox("" + teamCountB, Label.lineHeight * 2, 1, true);
                        inputFields[1] = new TextBox("" + enemyCountB, Label.lineHeight * 2, 1, true);
                        setState((byte) 59, null);
                        break;
                    default:
                        break;
                }
                return;
            case 62:
                // The chosen item becomes the game mode, and state 61 builds its form.
                if (b) {
                    BluetoothController.gameMode = (byte) modeMenu.selected;
                    switch (BluetoothController.gameMode) {
                        case 0:
                            setState((byte) 61, null);
                            return;
                        case 1:
                            setState((byte) 61, null);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (Input.backPressed) {
                    Input.consume();
                    Input.backPressed = false;
                    // Back from a solo mode returns to the game type menu; from multiplayer it
                    // returns to the Bluetooth main menu in state 114.
                    if (GameScreen.showNumbers) {
                        GameScreen.showNumbers = false;
                        setState((byte) 117, gameTypeMenu);
                        return;
                    }
                    setState((byte) 114, null);
                    BluetoothController.setMode((byte) 115, BluetoothController.mainMenu);
                    return;
                }
                break;
            case 63: {
                // Solo form for mode 0 with time, score and enemies; field 0 is skipped while
                // gameLocked.
                int i = inputFields.length;
                while (--i >= 0) {
                    if (selectedField == i) {
                        inputFields[i].tick();
                    }
                }
                if (Input.upPressed) {
                    Input.upPressed = false;
                    if (--selectedField < 0) {
                        selectedField = inputFields.length - 1;
                    }
                    if (selectedField == 0 && gameLocked) {
                        selectedField = inputFields.length - 1;
                    }
                } else if (Input.downPressed) {
                    Input.downPressed = false;
                    if (++selectedField >= inputFields.length) {
                        selectedField = 0;
                    }
                    if (selectedField == 0 && gameLocked) {
                        selectedField = 1;
                    }
                } else if (Input.selectPressed) {
                    Input.consume();
                    Input.selectPressed = false;
                    if (inputFields[0].text.length() >= 0 && inputFields[0].text.length() <= 2 && inputFields[1].text.length() >= 0
                            && inputFields[1].text.length() <= 3 && inputFields[2].text.length() >= 0 && inputFields[2].text.length() <= 1) {
                        try {
                            mpTimeLimit = Short.parseShort(inputFields[0].text);
                            SceneLoader.timeLimit = mpTimeLimit;
                            timeLimitShown = mpTimeLimit;
                            SceneLoader.timeLimit *= 60000L;
                        } catch (Exception ex) {
                            mpTimeLimit = 0;
                            SceneLoader.timeLimit = 0L;
                            timeLimitShown = 0;
                            inputFields[0].setText("" + timeLimitShown);
                        }
                        try {
                            short scoreLimit = Short.parseShort(inputFields[1].text);
                            scoreTargetMp = scoreLimit;
                            SceneLoader.scoreLimit = scoreLimit;
                            scoreTargetShown = scoreLimit;
                        } catch (Exception ex) {
                            scoreTargetMp = 0;
                            SceneLoader.scoreLimit = 0;
                            scoreTargetShown = 0;
                            inputFields[1].setText("" + scoreTargetShown);
                        }
                        // Solo play has one team.
                        GameScreen.teamCount = 1;
                        try {
                            GameScreen.enemyCount = Byte.parseByte(inputFields[2].text);
                            enemyCountMp = GameScreen.enemyCount > 7 ? 7 : GameScreen.enemyCount;
                            enemyCountShown = enemyCountMp;
                        } catch (Exception ex) {
                            GameScreen.enemyCount = 0;
                            enemyCountMp = 0;
                            enemyCountShown = 0;
                            inputFields[2].setText("" + enemyCountShown);
                        }
                        // The single player is named "player" and gets the first name label.
                        GameScreen.playerName = "player";
                        GameScreen.nameLabels = new Label[10];
                        GameScreen.nameLabels[0] = new Label(GameScreen.playerName);
                        GameScreen.kickSlots = new byte[10];
                        buildLevelList();
                        setState((byte) 51, levelListMenu);
                    }
                } else if (Input.backPressed) {
                    Input.consume();
                    Input.backPressed = false;
                    setState((byte) 62, modeMenu);
                }
                needsRedraw = true;
                return;
            }
            case 64: {
                // Solo form for mode 1 with only an enemy count, so there is no cursor movement.
                int i = inputFields.length;
                while (--i >= 0) {
                    if (selectedField == i) {
                        inputFields[i].tick();
                    }
                }
                if (Input.selectPressed) {
                    Input.consume();
                    Input.selectPressed = false;
                    if (inputFields[0].text.length() >= 0 && inputFields[0].text.length() <= 1) {
                        GameScreen.teamCount = 1;
                        try {
                            GameScreen.enemyCount = Byte.parseByte(inputFields[0].text);
                            GameScreen.enemyCount = GameScreen.enemyCount > 7 ? 7 : GameScreen.enemyCount;
                            enemyCountShown = unitCountSolo = GameScreen.enemyCount;
                        } catch (Exception ex) {
                            unitCountSolo = 0;
                            GameScreen.enemyCount = 0;
                            enemyCountShown = 0;
                            inputFields[0].setText("" + enemyCountShown);
                        }
                        // The time limit is fixed at one minute while gameLocked and 0 otherwise.
                        if (gameLocked) {
                            SceneLoader.timeLimit = 1L;
                            timeLimitShown = (short) (int) SceneLoader.timeLimit;
                            SceneLoader.timeLimit *= 60000L;
                        } else {
                            SceneLoader.timeLimit = 0L;
                        }
                        GameScreen.playerName = "player";
                        GameScreen.nameLabels = new Label[10];
                        GameScreen.nameLabels[0] = new Label(GameScreen.playerName);
                        GameScreen.kickSlots = new byte[10];
                        buildLevelList();
                        setState((byte) 51, levelListMenu);
                    }
                } else if (Input.backPressed) {
                    Input.consume();
                    Input.backPressed = false;
                    setState((byte) 62, modeMenu);
                }
                needsRedraw = true;
                return;
            }
            case 108:
                // Arms the SMS send: state 16 shows texts[27] and starts the worker thread once
                // paint has drawn it.
                taskPending = true;
                centerLabel = texts[27];
                screenState = 16;
                return;
            case 109:
                if (b) {
                    Input.consume();
                    // Extras items: 0 and 3 open plain dialogs, 1 a dialog with the bonus key, and
                    // 2 name entry.
                    switch (extrasMenu.selected) {
                        case 0:
                            showDialog(texts[14], texts[35]);
                            return;
                        case 1:
                            showDialog(texts[15], texts[36]);
                            // Item 1 is the only dialog that shows the left soft key, which opens
                            // the bonus page from state 15.
                            leftSoftKeyEnabled = true;
                            return;
                        case 2:
                            // Name entry opened from extras returns to the extras menu, not to the
                            // price menu.
                            pendingSmsMenu = false;
                            showNameInput();
                            return;
                        case 3:
                            showDialog(texts[17], texts[37]);
                            return;
                        default:
                            setState((byte) 8, startMenu);
                            return;
                    }
                }
                if (Input.backPressed) {
                    Input.backPressed = false;
                    setState((byte) 8, startMenu);
                    extrasMenu.setCursor(0);
                    return;
                }
                break;
            case 110:
                // Name entry: select sends the typed text, back returns to the previous screen,
                // and any other frame ticks the field. A press whose lastKeyCode is 53
                // (Canvas.KEY_NUM5) or Config.backKeyCode is not taken as select or back here.
                if (Input.selectPressed && Input.lastKeyCode != 53) {
                    Input.selectPressed = false;
                    // firstRun is cleared so the SMS thread takes the name-reward branch.
                    firstRun = false;
                    SmsConfig.configureSms(nameField.text, URL1);
                    setState((byte) 108, null);
                    return;
                }
                if (Input.backPressed && Input.lastKeyCode != Config.backKeyCode) {
                    Input.backPressed = false;
                    pendingSmsMenu = false;
                    setState(previousState, previousMenu);
                    return;
                }
                nameField.tick();
                return;
            case 111:
                // Unlock offer: up and down scroll the text, select buys, back returns to the
                // start menu.
                if (Input.upPressed) {
                    needsRedraw = true;
                    priceLabel.scroll(false);
                    return;
                }
                if (Input.downPressed) {
                    needsRedraw = true;
                    priceLabel.scroll(true);
                    return;
                }
                if (Input.selectPressed) {
                    Input.selectPressed = false;
                    needsRedraw = true;
                    // The unlock costs 271 coins; a shortfall opens the coin screen for the
                    // difference.
                    if (coins - 271 < 0) {
                        showCost((short) 271);
                        return;
                    }
                    coins -= 271;
                    gameLocked = false;
                    Achievements.save(false);
                    // Start-menu item 0 now shows texts[0], and achievement menu items 0, 1, 2 and
                    // 4 are enabled.
                    startMenu.setItemAt(0, texts[0]);
                    Achievements.menu.setEnabledAt(0, true);
                    Achievements.menu.setEnabledAt(1, true);
                    Achievements.menu.setEnabledAt(2, true);
                    Achievements.menu.setEnabledAt(4, true);
                    Achievements.menu.setCursor(0);
                    centerLabel = texts[200];
                    // screenState and currentMenu are set straight to the start menu so that
                    // setState(14) records them as the previous pair, and OK on the success
                    // message returns there.
                    screenState = 8;
                    currentMenu = startMenu;
                    setState((byte) 14, null);
                    return;
                }
                if (Input.backPressed) {
                    Input.backPressed = false;
                    needsRedraw = true;
                    setState((byte) 8, startMenu);
                    return;
                }
                break;
            case 112:
                if (b) {
                    needsRedraw = true;
                    // The chosen period's price comes from GameData.purchaseCosts.
                    final short n6 = GameData.purchaseCosts[durationMenu.selected];
                    if (coins - n6 < 0) {
                        showCost(n6);
                        break;
                    }
                    coins -= n6;
                    trialActive = false;
                    switch (durationMenu.selected) {
                        case 0:
                            // Periods: item 0 adds 2678400000 ms (31 days), item 1 864000000 ms
                            // (10 days) and item 2 259200000 ms (3 days).
                            expireTime = System.currentTimeMillis() + 2678400000L;
                            break;
                        case 1:
                            expireTime = System.currentTimeMillis() + 864000000L;
                            break;
                        case 2:
                            expireTime = System.currentTimeMillis() + 259200000L;
                            break;
                        default:
                            break;
                    }
                    Achievements.save(false);
                    // After buying, item 3 of the Bluetooth main menu is disabled and play
                    // continues with two teams in state 114; the controller is reset only when
                    // Bluetooth is available.
                    BluetoothController.mainMenu.setEnabledAt(3, false);
                    BluetoothController.mainMenu.setCursor(0);
                    GameScreen.multiplayer = true;
                    GameScreen.teamCount = 2;
                    unlockMenu.setCursor(0);
                    if (!BluetoothController.bluetoothAvailable) {
                        setState((byte) 114, null);
                        return;
                    }
                    BluetoothController.resetState();
                    setState((byte) 114, null);
                    return;
                }
                if (Input.backPressed) {
                    // Back goes to the Bluetooth state in the same way without buying.
                    Input.backPressed = false;
                    GameScreen.multiplayer = true;
                    GameScreen.teamCount = 2;
                    unlockMenu.setCursor(0);
                    if (!BluetoothController.bluetoothAvailable) {
                        setState((byte) 114, null);
                        return;
                    }
                    BluetoothController.resetState();
                    setState((byte) 114, null);
                    return;
                }
                break;
            case 113:
                if (Input.selectPressed) {
                    Input.selectPressed = false;
                    needsRedraw = true;
                    // Buys one more statValue for GameData.costs[2]. continueGame checks it again,
                    // so with statValue -1 one purchase gives 0 and the level starts, while with
                    // -2 it leads back here.
                    final short n7 = GameData.costs[2];
                    if (coins - n7 < 0) {
                        showCost(n7);
                        break;
                    }
                    coins -= n7;
                    GameScreen.statValue++;
                    Achievements.save(false);
                    continueGame();
                    return;
                }
                if (Input.backPressed) {
                    Input.backPressed = false;
                    needsRedraw = true;
                    setState((byte) 8, startMenu);
                    return;
                }
                break;
            case 117:
                if (b) {
                    Input.consume();
                    switch (gameTypeMenu.selected) {
                        // Item 0 is the campaign; with a saved game it first asks in state 19
                        // whether to overwrite it.
                        case 0:
                            GameScreen.multiplayer = false;
                            GameScreen.showNumbers = false;
                            if (hasSavedGame) {
                                setState((byte) 19, confirmMenu);
                                confirmMenu.setTitle(texts[32]);
                                confirmMenu.layout(-1, -2);
                                return;
                            }
                            startNewGame();
                            return;
                        case 1:
                            // Item 1 is solo skirmish: multiplayer paths with showNumbers set, one
                            // team, local team and slot 0 and role 1, then the mode menu.
                            GameScreen.multiplayer = true;
                            GameScreen.showNumbers = true;
                            GameScreen.teamCount = 1;
                            BluetoothController.localTeam = 0;
                            BluetoothController.localSlot = 0;
                            BluetoothController.role = 1;
                            unlockMenu.setCursor(0);
                            ImageCache.preloadImages(null, true);
                            setState((byte) 62, modeMenu);
                            return;
                        case 2:
                            // Item 2 is Bluetooth play in state 114; without Bluetooth the
                            // controller is set to mode 119 instead of being reset.
                            GameScreen.multiplayer = true;
                            GameScreen.teamCount = 2;
                            unlockMenu.setCursor(0);
                            if (!BluetoothController.bluetoothAvailable) {
                                BluetoothController.setMode((byte) 119, null); // a match's resetState left the lobby menu
                                setState((byte) 114, null);
                                return;
                            }
                            ImageCache.preloadImages(null, true);
                            BluetoothController.resetState();
                            setState((byte) 114, null);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (Input.backPressed) {
                    Input.backPressed = false;
                    setState((byte) 8, startMenu);
                    return;
                }
                break;
            case 118:
                // Shortfall screen: select opens the SMS price menu with its title and cursor
                // reset; back returns to the screen saved by showCost and clears the saved pair.
                if (Input.selectPressed) {
                    Input.selectPressed = false;
                    Input.consume();
                    smsPriceMenu.setTitle(texts[203]);
                    smsPriceMenu.setCursor(0);
                    setState((byte) 127, smsPriceMenu);
                    return;
                }
                if (Input.backPressed) {
                    Input.backPressed = false;
                    setState(savedState, savedMenu);
                    savedState = -1;
                    savedMenu = null;
                    return;
                }
                break;
            case 120:
                // Campaign briefing: the logo is freed, up and down scroll the briefing, step 0
                // loads the scene and step 1 its images over several frames, and step 2 waits for
                // select.
                if (logoImage != null) {
                    ImageCache.freeImage(logoImage);
                    logoImage = null;
                    System.gc();
                }
                if (Input.upPressed) {
                    needsRedraw = true;
                    texts[256 + GameScreen.levelIndex].scroll(false);
                } else if (Input.downPressed) {
                    needsRedraw = true;
                    texts[256 + GameScreen.levelIndex].scroll(true);
                }
                switch (missionStep) {
                    case 0:
                        try {
                            SceneLoader.loadScene(GameScreen.currentLevelName);
                            ImageCache.cacheIndex = 0;
                            ImageCache.cacheNames = SceneLoader.resourceNames;
                            missionProgress = 0;
                            missionStep = 1;
                        } catch (Exception ex) {
                            // The exception is printed and missionStep is unchanged, so the same
                            // step is tried again next frame.
                            System.out.println("MISSION_CACHING error");
                            ex.printStackTrace();
                        }
                        return;
                    case 1:
                        try {
                            if ((missionProgress = ImageCache.preloadImages(ImageCache.cacheNames, false)) == 100) {
                                GameScreen.reloadLevel();
                                missionStep = 2;
                            }
                        } catch (Exception ex) {
                            System.out.println("MISSION_CACHING error");
                            ex.printStackTrace();
                        }
                        return;
                    case 2:
                        if (Input.selectPressed) {
                            Input.consume();
                            Input.selectPressed = false;
                            // Menu music stops before the level begins.
                            if (Config.musicOn) {
                                soundPlayer.stopAll();
                            }
                            setState((byte) 12, null);
                            GameScreen.beginLevel();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 121:
                // Team screen: without showNumbers the controller confirms the teams; with it, the
                // sizes are counted here and state 60 loads the map.
                if (b) {
                    Input.consume();
                    Input.selectPressed = false;
                    if (!GameScreen.showNumbers) {
                        BluetoothController.confirmTeams();
                    } else {
                        // Count the slots that share the first slot's team and those that don't.
                        BluetoothController.hostTeam = BluetoothController.teamMenu.valueAt(0);
                        // Example: four slots on teams 0, 1, 0, 0 add 3 to firstTeamSize and 1 to
                        // secondTeamSize; mode 1 adds one more to each.
                        byte slot = (byte) BluetoothController.teamMenu.size();
                        while (--slot >= 0) {
                            if (BluetoothController.teamMenu.valueAt(slot) == BluetoothController.hostTeam) {
                                BluetoothController.firstTeamSize++;
                                continue;
                            }
                            BluetoothController.secondTeamSize++;
                        }
                        if (BluetoothController.gameMode == 1) {
                            BluetoothController.firstTeamSize++;
                            BluetoothController.secondTeamSize++;
                        }
                        // The first team has one human and the second none.
                        BluetoothController.firstTeamHumans = 1;
                        BluetoothController.secondTeamHumans = 0;
                        missionStep = 0;
                        setState((byte) 60, null);
                    }
                }
                if (Input.backPressed) {
                    Input.consume();
                    Input.backPressed = false;
                    // Back from a solo team screen returns to the game screen with GameScreen
                    // state 14; otherwise it resets Bluetooth and shows the game type menu.
                    if (GameScreen.showNumbers) {
                        GameScreen.setState((byte) 14);
                        setState((byte) 12, null);
                        return;
                    }
                    BluetoothController.resetState();
                    setState((byte) 117, gameTypeMenu);
                }
                break;
            case 127:
                if (b) {
                    Input.consume();
                    Input.selectPressed = false;
                    // firstRun marks a priced purchase for the SMS thread and for state 14.
                    firstRun = true;
                    rewardIndex = (byte) smsPriceMenu.selected;
                    if (rewardIndex >= 0) {
                        // The name item opens name entry with pendingSmsMenu set, so the price
                        // menu returns afterwards. The other items set up the SMS with that tier's
                        // SmsConfig.smsNumbers entry and the default content, then send it through
                        // state 108.
                        if (rewardIndex == unlimitedIndex) {
                            pendingSmsMenu = true;
                            showNameInput();
                            return;
                        }
                        SmsConfig.configureSms(SmsConfig.smsNumbers[rewardIndex], SmsConfig.defaultSmsContent);
                        setState((byte) 108, null);
                        return;
                    }
                    break;
                }
                if (Input.backPressed) {
                    Input.backPressed = false;
                    setState(savedState, savedMenu);
                    savedState = -1;
                    savedMenu = null;
                    return;
                }
                if (Input.downPressed) {
                    spareMenu.moveDown();
                    Input.downPressed = false;
                    return;
                }
                if (Input.upPressed) {
                    spareMenu.moveUp();
                    Input.upPressed = false;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets at most one of remoteMapPaid and localMapPlayable for selectedMapIndex. An online map
     * is paid only with version "1.1.0"; a downloaded map is playable with "1.1.0" or "1.0.1"; a
     * built-in track is playable. Any other version leaves both false, which makes state 53 offer
     * the update page.
     */
    private static void checkMapVersion() {
        localMapPlayable = false;
        remoteMapPaid = false;
        final int length = GameScreen.getTrackList(BluetoothController.gameMode).length;
        if (selectedMapIndex >= rmsFiltered.size() + length && selectedMapIndex < levelListMenu.size()) {
            if (((MapEntry) inetFiltered.elementAt(selectedMapIndex - rmsFiltered.size() - length)).version.equals("1.1.0")) {
                remoteMapPaid = true;
                return;
            }
        } else if (selectedMapIndex >= length && selectedMapIndex < levelListMenu.size() - 1) {
            if (((MapEntry) rmsFiltered.elementAt(selectedMapIndex - length)).version.equals("1.1.0")
                    || ((MapEntry) rmsFiltered.elementAt(selectedMapIndex - length)).version.equals("1.0.1")) {
                localMapPlayable = true;
                return;
            }
        } else if (selectedMapIndex != levelListMenu.size() - 1) {
            localMapPlayable = true;
        }
    }

    /**
     * Background with both bottom bars, the form every screen uses except states 60 and 120.
     */
    public static void drawBackground(final Graphics graphics) {
        drawBackground(graphics, true, true);
    }

    /**
     * Draws the start logo horizontally centred at logoY, and nothing before it is loaded.
     */
    public static void drawLogo(final Graphics graphics) {
        if (logoImage != null) {
            graphics.drawImage(logoImage, Config.screenWidth >> 1, logoY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Tiles frame 0 of the background sprite down the left edge and, mirrored, from the right
     * edge. rows + 1 strips cover a partial last one; example: a 208-pixel screen with 48-pixel
     * strips draws 5 strips per side, the last from y 192. Without the sprite, which exists only
     * after loading step 70, the screen is cleared with colour 0.
     */
    private static void drawBackground(final Graphics graphics, final boolean leftBar, final boolean rightBar) {
        if (backgroundSprite != null) {
            final short stripHeight = backgroundSprite.frameRects[0][3];
            final int rows = Config.screenHeight / stripHeight;
            for (int i = 0; i <= rows; ++i) {
                backgroundSprite.setPosition((short) 0, (short) (i * stripHeight));
                backgroundSprite.draw(graphics);
                backgroundSprite.setPosition(Config.screenWidth, (short) (i * stripHeight));
                backgroundSprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                backgroundSprite.draw(graphics);
                // transform is reset after each mirrored draw so later draws of the same sprite
                // are not mirrored.
                backgroundSprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
            }
        } else {
            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        }
        if (bottomBarSprite != null) {
            final short bottomBarHeight = bottomBarSprite.frameRects[1][3];
            // Each bottom bar is drawn only when asked, so states 60 and 120 can leave the bottom
            // free for their progress bar.
            if (leftBar) {
                bottomBarSprite.setPosition((short) 0, (short) (Config.screenHeight - bottomBarHeight));
                bottomBarSprite.draw(graphics);
            }
            if (rightBar) {
                bottomBarSprite.setPosition(Config.screenWidth, (short) (Config.screenHeight - bottomBarHeight));
                bottomBarSprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                bottomBarSprite.draw(graphics);
                bottomBarSprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
            }
        }
    }

    public static void paint(final Graphics graphics) {
        // Draws the current screen and, in states 1, 2, 6 and 7, also advances start-up: 1 clears
        // the screen and moves to 2, 2 cycles the logos and then enters 3, 6 shows the splash and
        // enters 7, and 7 runs advanceLoading. Screens gated on needsRedraw draw once per change;
        // the others redraw every frame.
        switch (screenState) {
            case 1:
                graphics.setColor(0);
                graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                setState((byte) 2, null);
                return;
            case 2:
                if (startLogoImage != null) {
                    // A logo stays for 2.5 seconds; it is then freed and the next, logo0 then
                    // logo1 and so on, is loaded in the same frame. When no further logo loads,
                    // state 3 begins.
                    if (Midlet.frameStart - lastLogoTime > 2500L) {
                        ImageCache.freeImage(startLogoImage);
                        startLogoImage = null;
                        System.gc();
                    } else {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                        graphics.drawImage(startLogoImage, Config.screenWidth >> 1, Config.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                if (startLogoImage == null) {
                    System.gc();
                    startLogoImage = ImageCache.loadImage("logo" + logoIndex, false);
                    if (startLogoImage != null) {
                        lastLogoTime = Midlet.frameStart;
                        logoIndex++;
                        return;
                    }
                    setState((byte) 3, null);
                    return;
                }
                break;
            case 4:
                if (needsRedraw) {
                    // The language menu is drawn over two nested rectangles inset by margin plus
                    // softKeyMargin; no text labels are drawn because the texts are not loaded
                    // yet.
                    graphics.setColor(3276800);
                    graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                    graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                    graphics.setColor(6553600);
                    final int inset = Label.margin + softKeyMargin;
                    graphics.fillRect(inset, inset, Config.screenWidth - (inset << 1), Config.screenHeight - (inset << 1));
                    languageMenu.draw(graphics);
                    needsRedraw = false;
                    return;
                }
                break;
            case 5:
                if (needsRedraw) {
                    // A splash kept by Config.keepSplash is drawn once more here and then freed.
                    if (splashImage != null) {
                        graphics.drawImage(splashImage, Config.screenWidth >> 1, Config.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        ImageCache.freeImage(splashImage);
                        splashImage = null;
                        System.gc();
                    }
                    drawBackground(graphics);
                    final int maxWidth = Config.screenWidth - (Label.charWidth << 1);
                    // The question texts[22] is drawn on one line if it fits the screen less two
                    // character widths, and wrapped otherwise.
                    if (texts[22].width <= maxWidth) {
                        texts[22].drawAt(graphics, -199, Config.screenHeight >> 1);
                    } else {
                        texts[22].drawWrapped(graphics, Label.charWidth, Config.screenHeight >> 1, maxWidth);
                    }
                    drawSoftKeys(graphics, 9, 10);
                    needsRedraw = false;
                    return;
                }
                break;
            case 6:
                System.gc();
                if ((splashImage = ImageCache.loadImage("splash", false)) != null) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                    graphics.drawImage(splashImage, Config.screenWidth >> 1, Config.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    // Unless Config.keepSplash is set, the splash is freed right after its one
                    // draw; state 7 draws it each frame only while it is kept.
                    if (!Config.keepSplash) {
                        ImageCache.freeImage(splashImage);
                        splashImage = null;
                        System.gc();
                    }
                }
                setState((byte) 7, null);
                return;
            case 7: {
                final int progress = advanceLoading();
                if (splashImage != null) {
                    graphics.drawImage(splashImage, Config.screenWidth >> 1, Config.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                // Bar thickness follows the width: 2 up to 132 pixels, 3 at exactly 176, 4 from
                // 240.
                if (Config.screenWidth <= 132) {
                    barHeight = 2;
                } else if (Config.screenWidth == 176) {
                    barHeight = 3;
                } else if (Config.screenWidth >= 240) {
                    barHeight = 4;
                }
                graphics.setColor(16748544);
                // The bar fills the share of the width given by the progress: 60 on a 176-pixel
                // screen fills 105 pixels.
                graphics.fillRect(0, Config.screenHeight - barHeight, Config.screenWidth * progress / 100, barHeight);
                // At 100, Input.consume is called and texts[34] is drawn on the last line.
                if (progress == 100) {
                    Input.consume();
                    texts[34].drawAt(graphics, -199, Config.screenHeight - Label.lineHeight);
                    return;
                }
                break;
            }
            case 8:
                if (needsRedraw) {
                    drawBackground(graphics);
                    drawLogo(graphics);
                    // The menu is centred in the space below the logo. Example: screen 208, logo
                    // top 26 and height 60, menu 80, margin 10 give 86 + (208 - 26 - 60 - 80 - 10)
                    // / 2 = 102. Without the logo the menu's own layout is used.
                    if (logoImage != null) {
                        startMenu.offsetY = (short) (logoY + logoImage.getHeight()
                                + (Config.screenHeight - logoY - logoImage.getHeight() - startMenu.getHeight() - Label.margin) / 2);
                    } else {
                        startMenu.layout(-1, -2);
                    }
                    startMenu.draw(graphics);
                    drawSoftKeys(graphics, 7, 6);
                    needsRedraw = false;
                    return;
                }
                break;
            case 9:
            case 19:
                if (needsRedraw) {
                    drawBackground(graphics);
                    drawLogo(graphics);
                    if (logoImage != null) {
                        confirmMenu.offsetY = (short) (logoY + logoImage.getHeight()
                                + (Config.screenHeight - logoY - logoImage.getHeight() - confirmMenu.getHeight() - Label.margin) / 2);
                    } else {
                        confirmMenu.layout(-1, -2);
                    }
                    confirmMenu.draw(graphics);
                    drawSoftKeys(graphics, 7, 12);
                    needsRedraw = false;
                    return;
                }
                break;
            case 10:
                if (needsRedraw) {
                    drawBackground(graphics);
                    texts[4].drawAt(graphics, -199, Label.margin >> 1);
                    helpMenu.draw(graphics);
                    drawSoftKeys(graphics, 7, 8);
                    needsRedraw = false;
                    return;
                }
                break;
            case 12:
                gameScreen.paint(graphics);
                return;
            case 13:
                graphics.setColor(255);
                graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                graphics.setColor(16777215);
                graphics.drawString(ImageCache.lastError, 1, 1, 0);
                graphics.drawString("[0] - exit", 5, Config.screenHeight - 20, 0);
                return;
            case 14:
            case 16:
            case 50:
            case 55:
            case 56:
            case 57:
                drawBackground(graphics);
                if (centerLabel != null) {
                    // A textWidth of 0 means the label was never laid out; it is wrapped once to
                    // the screen less four character widths and then centred both ways.
                    if (centerLabel.textWidth == 0) {
                        centerLabel.layout(Config.screenWidth - (Label.charWidth << 2), 0);
                    }
                    centerLabel.drawWrapped(graphics, Config.screenWidth - centerLabel.textWidth >> 1,
                            centerY - (centerLabel.lineCount * Label.lineHeight >> 1), centerLabel.textWidth);
                    // States 16, 56 and 57 show no soft key; drawing them sets hintDrawn, which
                    // state 16 waits for before sending.
                    if (screenState != 16 && screenState != 56 && screenState != 57) {
                        drawSoftKeys(graphics, 13, -1);
                        return;
                    }
                    hintDrawn = true;
                    return;
                }
                break;
            case 15:
                if (needsRedraw) {
                    drawBackground(graphics);
                    // The dialog title is drawn at the top and the text under it, inset by
                    // padding.
                    titleItem.drawAt(graphics, -199, Label.margin >> 1);
                    dialogText.drawPadded(graphics, padding, 5 + (Label.margin >> 1) + Label.lineHeight);
                    drawSoftKeys(graphics, leftSoftKeyEnabled ? 26 : -1, 8);
                    needsRedraw = false;
                    return;
                }
                break;
            case 17:
                drawBackground(graphics);
                Achievements.draw(graphics);
                return;
            case 18:
                if (needsRedraw) {
                    drawBackground(graphics);
                    texts[3].drawAt(graphics, -199, Label.margin >> 1);
                    settingsMenu.draw(graphics);
                    drawSoftKeys(graphics, 7, 8);
                    needsRedraw = false;
                    return;
                }
                break;
            case 51:
                drawBackground(graphics);
                texts[115].drawAt(graphics, -199, Label.margin >> 1);
                // The second argument is the number of built-in and downloaded entries, the index
                // at which online maps begin.
                levelListMenu.drawList(graphics, rmsFiltered.size() + GameScreen.getTrackList(BluetoothController.gameMode).length);
                drawSoftKeys(graphics, 7, 8);
                return;
            case 53:
                if (needsRedraw) {
                    drawBackground(graphics);
                    dialogText.drawPadded(graphics, padding, 5);
                    // The left soft key names what select will do: texts[112] to play, texts[31]
                    // to buy, texts[188] for the update page.
                    if (localMapPlayable) {
                        drawSoftKeys(graphics, 112, 8);
                    } else if (remoteMapPaid) {
                        drawSoftKeys(graphics, 31, 8);
                    } else {
                        drawSoftKeys(graphics, 188, 8);
                    }
                    needsRedraw = false;
                    return;
                }
                break;
            case 54:
                if (needsRedraw) {
                    drawBackground(graphics);
                    choiceMenu.draw(graphics);
                    drawSoftKeys(graphics, 7, 8);
                    needsRedraw = false;
                    return;
                }
                break;
            case 58: {
                drawBackground(graphics);
                texts[177].drawAt(graphics, -199, Label.margin >> 1);
                // The rows share the height between the title and the soft keys evenly by field
                // count; each label sits at the top of its row and its field a line plus 2 pixels
                // below. Example: margin 10, 12-pixel lines and a 208-pixel screen give top 22 and
                // rows of (208 - 22 - 12 - 2) / 4 = 43.
                final int top = Label.margin + Label.lineHeight;
                final int rowStep = (Config.screenHeight - top - Label.lineHeight - softKeyMargin) / inputFields.length;
                texts[173].drawAt(graphics, Config.screenWidth - texts[173].width >> 1, top);
                texts[174].drawAt(graphics, Config.screenWidth - texts[174].width >> 1, top + rowStep);
                texts[176].drawAt(graphics, Config.screenWidth - texts[176].width >> 1, top + (rowStep << 1));
                texts[178].drawAt(graphics, Config.screenWidth - texts[178].width >> 1, top + rowStep * 3);
                final int fieldY = top + (Label.lineHeight + 2);
                int i = inputFields.length;
                while (--i >= 0) {
                    inputFields[i].draw(graphics, Config.screenWidth - inputFields[i].width >> 1, fieldY + rowStep * i, selectedField == i);
                }
                drawSoftKeys(graphics, 112, 12);
                return;
            }
            case 59: {
                drawBackground(graphics);
                texts[177].drawAt(graphics, -199, Label.margin >> 1);
                final int top = Label.margin + Label.lineHeight;
                // Divided by 4 rather than by the field count, so the two rows keep the spacing of
                // the four-row form.
                final int rowStep = (Config.screenHeight - top - Label.lineHeight - softKeyMargin) / 4;
                texts[176].drawAt(graphics, Config.screenWidth - texts[176].width >> 1, top);
                texts[178].drawAt(graphics, Config.screenWidth - texts[178].width >> 1, top + rowStep);
                final int fieldY = top + (Label.lineHeight + 2);
                int i = inputFields.length;
                while (--i >= 0) {
                    inputFields[i].draw(graphics, Config.screenWidth - inputFields[i].width >> 1, fieldY + rowStep * i, selectedField == i);
                }
                drawSoftKeys(graphics, 112, 12);
                return;
            }
            case 60:
                // The bottom bars are left off so they do not cover the progress bar.
                drawBackground(graphics, false, false);
                if (missionStep > 0) {
                    graphics.setColor(15990663);
                    graphics.drawRect(0, Config.screenHeight - Label.lineHeight - 1, Config.screenWidth - 1, Label.lineHeight);
                    graphics.setColor(16748544);
                    // The bar's inner width grows with missionProgress: 50 on a 176-pixel screen
                    // fills 86 pixels.
                    graphics.fillRect(2, Config.screenHeight - Label.lineHeight + 1, (Config.screenWidth - 4) * missionProgress / 100,
                            Label.lineHeight - 3);
                    texts[107].drawAt(graphics, -199, Config.screenHeight - Label.lineHeight);
                    return;
                }
                break;
            case 62:
                drawBackground(graphics);
                drawLogo(graphics);
                if (logoImage != null) {
                    modeMenu.offsetY = (short) (logoY + logoImage.getHeight()
                            + (Config.screenHeight - logoY - logoImage.getHeight() - modeMenu.getHeight() - Label.margin) / 2);
                } else {
                    modeMenu.layout(-1, -2);
                }
                modeMenu.draw(graphics);
                drawSoftKeys(graphics, 7, 8);
                break;
            case 63: {
                drawBackground(graphics);
                texts[177].drawAt(graphics, -199, Label.margin >> 1);
                final int top = Label.margin + Label.lineHeight;
                final int rowStep = (Config.screenHeight - top - Label.lineHeight - softKeyMargin) / inputFields.length;
                texts[173].drawAt(graphics, Config.screenWidth - texts[173].width >> 1, top);
                texts[174].drawAt(graphics, Config.screenWidth - texts[174].width >> 1, top + rowStep);
                texts[178].drawAt(graphics, Config.screenWidth - texts[178].width >> 1, top + rowStep * 2);
                final int fieldY = top + (Label.lineHeight + 2);
                int i = inputFields.length;
                while (--i >= 0) {
                    inputFields[i].draw(graphics, Config.screenWidth - inputFields[i].width >> 1, fieldY + rowStep * i, selectedField == i);
                }
                drawSoftKeys(graphics, 112, 12);
                return;
            }
            case 64: {
                drawBackground(graphics);
                texts[177].drawAt(graphics, -199, Label.margin >> 1);
                final int top = Label.margin + Label.lineHeight;
                texts[178].drawAt(graphics, Config.screenWidth - texts[178].width >> 1, top);
                final int fieldY = top + (Label.lineHeight + 2);
                inputFields[0].draw(graphics, Config.screenWidth - inputFields[0].width >> 1, fieldY, true);
                drawSoftKeys(graphics, 112, 12);
                return;
            }
            case 109:
                if (needsRedraw) {
                    drawBackground(graphics);
                    texts[5].drawAt(graphics, -199, Label.margin >> 1);
                    extrasMenu.draw(graphics);
                    drawSoftKeys(graphics, 7, 8);
                    needsRedraw = false;
                    return;
                }
                break;
            case 110:
                drawBackground(graphics);
                // The prompt is drawn at promptY and the field one line under the prompt's bottom,
                // both from showNameInput.
                texts[30].drawWrapped(graphics, Config.screenWidth - texts[30].textWidth >> 1, promptY, texts[30].textWidth);
                nameField.draw(graphics, nameFieldX, promptBottomY + Label.lineHeight, true);
                drawSoftKeys(graphics, 13, 12);
                return;
            case 111:
                if (needsRedraw) {
                    drawBackground(graphics);
                    texts[207].drawAt(graphics, -199, Label.margin >> 1);
                    priceLabel.drawPadded(graphics, padding, 5 + (Label.margin >> 1) + Label.lineHeight);
                    drawSoftKeys(graphics, 9, 10);
                    needsRedraw = false;
                    return;
                }
                break;
            case 112:
                if (needsRedraw) {
                    drawBackground(graphics);
                    durationMenu.draw(graphics);
                    // The price line sits a line below the duration menu; the x returned by
                    // drawing texts[44], plus one character width, is where the amount is drawn.
                    final int y = durationMenu.offsetY + durationMenu.getHeight() + Label.lineHeight;
                    final int priceX = texts[44].drawAt(graphics, Label.charWidth, y) + Label.charWidth;
                    Label.drawText(graphics, formatMoney((int) GameData.purchaseCosts[durationMenu.selected]), priceX, y);
                    drawSoftKeys(graphics, 7, 8);
                    needsRedraw = false;
                    return;
                }
                break;
            case 113:
                if (needsRedraw) {
                    drawBackground(graphics);
                    texts[31].drawAt(graphics, -199, Label.margin >> 1);
                    texts[208].drawWrapped(graphics, Config.screenWidth - texts[208].textWidth >> 1, continueOfferY, texts[208].textWidth);
                    drawSoftKeys(graphics, 9, 10);
                    needsRedraw = false;
                    return;
                }
                break;
            case 114:
                drawBackground(graphics);
                BluetoothController.paint(graphics);
                return;
            case 117:
                if (needsRedraw) {
                    drawBackground(graphics);
                    if (logoImage != null) {
                        gameTypeMenu.offsetY = (short) (logoY + logoImage.getHeight()
                                + (Config.screenHeight - logoY - logoImage.getHeight() - gameTypeMenu.getHeight() - Label.margin) / 2);
                    } else {
                        gameTypeMenu.layout(-1, -2);
                    }
                    drawLogo(graphics);
                    gameTypeMenu.draw(graphics);
                    drawSoftKeys(graphics, 7, 8);
                    needsRedraw = false;
                    return;
                }
                break;
            case 118:
                drawBackground(graphics);
                // The shortfall text is centred horizontally and drawn at the y that showCost
                // computed.
                hintText.drawWrapped(graphics, Config.screenWidth - hintText.textWidth >> 1, hintY, hintText.textWidth);
                drawSoftKeys(graphics, 9, 10);
                return;
            case 120: {
                // The bottom bars appear only in step 2, when the progress bar is gone.
                drawBackground(graphics, missionStep == 2, missionStep == 2);
                int y = Label.margin >> 1;
                if (missionStep >= 0) {
                    // Levels 0 to 12 show texts[296], 13 to 23 texts[297], and 24 and above
                    // texts[298].
                    int tankClassText = 296;
                    if (GameScreen.levelIndex < 13) {
                        tankClassText = 296;
                    } else if (GameScreen.levelIndex >= 13 && GameScreen.levelIndex < 24) {
                        tankClassText = 297;
                    } else if (GameScreen.levelIndex >= 24) {
                        tankClassText = 298;
                    }
                    texts[tankClassText].drawAt(graphics, -199, y);
                    y += Label.lineHeight;
                    // Each level has its name at texts[216 + level] and its briefing at texts[256
                    // + level], wrapped in loading step 40.
                    texts[216 + GameScreen.levelIndex].drawAt(graphics, -199, y);
                    y += Label.lineHeight;
                    texts[256 + GameScreen.levelIndex].drawPadded(graphics, Label.charWidth << 1, y + 16);
                    if (missionStep != 2) {
                        graphics.setColor(15990663);
                        graphics.drawRect(0, Config.screenHeight - Label.lineHeight - 1, Config.screenWidth - 1, Label.lineHeight);
                        graphics.setColor(16748544);
                        graphics.fillRect(2, Config.screenHeight - Label.lineHeight + 1, (Config.screenWidth - 4) * missionProgress / 100,
                                Label.lineHeight - 3);
                        texts[107].drawAt(graphics, -199, Config.screenHeight - Label.lineHeight);
                    }
                }
                // Once loaded, the sprite of SceneLoader.units[0][0] is drawn in frame 0 at the
                // centre x, 8 pixels under the two title lines.
                if (missionStep == 2) {
                    final Sprite sprite;
                    (sprite = SceneLoader.units[0][0].sprite).setFrame(0);
                    sprite.setPosition((short) (Config.screenWidth >> 1), (short) (y + 8));
                    sprite.draw(graphics);
                    drawSoftKeys(graphics, 117, -1);
                    return;
                }
                break;
            }
            case 121:
                drawBackground(graphics);
                BluetoothController.teamMenu.draw(graphics);
                drawSoftKeys(graphics, 117, 8);
                return;
            case 127: {
                drawBackground(graphics);
                texts[201].drawAt(graphics, -199, Label.margin >> 1);
                // The balance ends one character width left of the centre and the selected item's
                // reward starts at the centre, both two lines down. The name item shows 10, the
                // coins the name path pays.
                final Label textItem;
                (textItem = new Label(formatMoney((int) coins))).drawAt(graphics,
                        (Config.screenWidth >> 1) - textItem.width - Label.charWidth, Label.lineHeight << 1);
                final short selected;
                if ((selected = smsPriceMenu.selected) >= 0) {
                    final short reward = selected == unlimitedIndex ? (short) 10 : rewardValues[selected];
                    Label.drawText(graphics, "+ " + formatMoney((int) reward), Config.screenWidth >> 1, Label.lineHeight << 1);
                    smsPriceMenu.draw(graphics);
                    drawSoftKeys(graphics, 7, 12);
                    return;
                }
                // With no item selected, only the right soft key is drawn.
                drawSoftKeys(graphics, -1, 12);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Draws soft key labels on the bottom row, each centred in a 60-pixel slot at its edge; a
     * negative index leaves that side empty. Example: a 40-pixel label sits at x 2 + 10 = 12 on
     * the left, and on a 176-pixel screen at 176 - 40 - 10 = 126 on the right. With key labels on,
     * the x returned by drawing the prefix is where the label starts, and the right side is moved
     * right by the prefix width.
     */
    public static void drawSoftKeys(final Graphics graphics, final int leftText, final int rightText) {
        final int y = Config.screenHeight - Label.margin - softKeyMargin;
        if (leftText >= 0) {
            int leftX = softKeyMargin + (60 - texts[leftText].width >> 1);
            if (Config.showKeyLabels) {
                leftX = starPrefix.drawAt(graphics, leftX, y);
            }
            texts[leftText].drawAt(graphics, leftX, y);
        }
        if (rightText >= 0) {
            final int prefixWidth;
            if (Config.showKeyLabels) {
                prefixWidth = hashPrefix.width;
            } else {
                prefixWidth = 0;
            }
            int rightX = Config.screenWidth - texts[rightText].width - (60 - texts[rightText].width >> 1) + prefixWidth;
            if (Config.showKeyLabels) {
                rightX = hashPrefix.drawAt(graphics, rightX, y);
            }
            texts[rightText].drawAt(graphics, rightX, y);
        }
    }

    /**
     * Loads the language file from /res into texts, one Label per entry. A read error makes
     * readTexts return null, so the length access throws inside this try and the method returns
     * false, leaving texts as it was.
     */
    private static boolean loadTexts(final String fileName) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(Midlet.getResourceStream("/res/" + fileName));
            final short[][] table = readTexts(dataInputStream);
            dataInputStream.close();
            texts = new Label[table.length];
            int i = table.length;
            while (--i >= 0) {
                texts[i] = new Label(table[i]);
            }
            System.gc();
            return true;
        } catch (Exception ex) {
            System.out.println("error: " + ex);
            return false;
        }
    }

    /**
     * File layout: a short entry count, then for each entry a short length followed by that many
     * shorts. Example: 2, then 1, 65, then 0 gives two entries, the first one short long and the
     * second empty.
     */
    private static short[][] readTexts(final DataInputStream dataInputStream) {
        try {
            final short[][] table = new short[dataInputStream.readShort()][];
            for (int i = 0; i < table.length; ++i) {
                final short length = dataInputStream.readShort();
                table[i] = new short[length];
                for (int j = 0; j < length; ++j) {
                    table[i][j] = dataInputStream.readShort();
                }
            }
            return table;
        } catch (Exception ex) {
            System.out.println("error: " + ex);
            return null;
        }
    }

    /**
     * Writes the settings and progress in the exact order load reads them: flags, the two clock
     * values, the player name, coins, the format version 2, then the core block, the saved names,
     * the mission statistics and the skirmish block. Any change here has to be matched in load and
     * its readers.
     */
    public static void save(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeByte(Config.languageIndex);
        dataOutputStream.writeBoolean(hasSavedGame);
        dataOutputStream.writeBoolean(Config.soundOn);
        dataOutputStream.writeBoolean(Config.musicOn);
        dataOutputStream.writeBoolean(Config.vibrateOn);
        dataOutputStream.writeBoolean(Config.notifyOn);
        dataOutputStream.writeBoolean(gameLocked);
        dataOutputStream.writeBoolean(trialActive);
        // A first save stores the current time instead of 0.
        if (lastRunTime == 0L) {
            lastRunTime = System.currentTimeMillis();
        }
        dataOutputStream.writeLong(lastRunTime);
        dataOutputStream.writeLong(expireTime);
        // The name's length is written as one byte before its bytes, the form the load side reads
        // back.
        final byte length = (byte) GameScreen.playerName.length();
        dataOutputStream.writeByte(length);
        if (length > 0) {
            dataOutputStream.write(GameScreen.playerName.getBytes());
        }
        dataOutputStream.writeShort(coins);
        // Format version read by load to decide how many blocks follow.
        dataOutputStream.writeByte(2);
        dataOutputStream.writeBoolean(Config.damageNumbersOn);
        dataOutputStream.writeInt(GameScreen.bestScore);
        dataOutputStream.writeInt(GameScreen.combo);
        dataOutputStream.writeShort(GameScreen.levelIndex);
        dataOutputStream.writeInt(GameScreen.statValue);
        dataOutputStream.writeInt(GameScreen.hpMax);
        dataOutputStream.writeInt(GameScreen.hpPercent);
        dataOutputStream.writeInt(GameScreen.armorMax);
        dataOutputStream.writeInt(GameScreen.armorPercent);
        for (int i = 0; i < 9; ++i) {
            dataOutputStream.writeShort(GameScreen.slotCounts[i]);
            dataOutputStream.writeBoolean(GameScreen.slotUnlocked[i]);
        }
        dataOutputStream.writeInt(GameScreen.score);
        dataOutputStream.writeShort(timeLimitMinutes);
        dataOutputStream.writeShort(scoreTarget);
        dataOutputStream.writeShort(enemyCountA);
        dataOutputStream.writeShort(teamCountA);
        dataOutputStream.writeShort(savedNameCount);
        // Each saved name is written as a byte length and its bytes, matching readNames.
        for (int j = 0; j < savedNameCount; ++j) {
            final byte[] bytes = savedNames[j].getBytes();
            dataOutputStream.writeByte(bytes.length);
            dataOutputStream.write(bytes);
        }
        dataOutputStream.writeInt(GameScreen.shotsFired);
        dataOutputStream.writeInt(GameScreen.shotsMissed);
        dataOutputStream.writeShort(GameScreen.livesLost);
        dataOutputStream.writeShort(GameScreen.objectsDestroyed);
        dataOutputStream.writeShort(GameScreen.countedTileHits);
        dataOutputStream.writeByte(GameScreen.bonusesDropped);
        dataOutputStream.writeShort(bonusCount);
        dataOutputStream.writeBoolean(Config.tankNamesOn);
        dataOutputStream.writeShort(teamCountB);
        dataOutputStream.writeShort(enemyCountB);
        dataOutputStream.writeShort(mpTimeLimit);
        dataOutputStream.writeShort(scoreTargetMp);
        dataOutputStream.writeShort(enemyCountMp);
        dataOutputStream.writeShort(unitCountSolo);
    }

    /**
     * Reads the fields in save's order. A version above 2 is reported and the rest left unread.
     * Version 2 reads all four blocks, version 1 only the core block and the names, and version 0
     * only the core block, leaving later fields at their current values.
     */
    public static void load(final DataInputStream dataInputStream) throws Exception {
        Config.languageIndex = dataInputStream.readByte();
        hasSavedGame = dataInputStream.readBoolean();
        Config.soundOn = dataInputStream.readBoolean();
        Config.musicOn = dataInputStream.readBoolean();
        Config.vibrateOn = dataInputStream.readBoolean();
        Config.notifyOn = dataInputStream.readBoolean();
        gameLocked = dataInputStream.readBoolean();
        trialActive = dataInputStream.readBoolean();
        lastRunTime = dataInputStream.readLong();
        if (lastRunTime == 0L) {
            lastRunTime = System.currentTimeMillis();
        }
        expireTime = dataInputStream.readLong();
        final byte byte1;
        // A positive length byte reads that many name bytes; otherwise the name is empty.
        if ((byte1 = dataInputStream.readByte()) > 0) {
            final byte[] array = new byte[byte1];
            dataInputStream.read(array, 0, byte1);
            GameScreen.playerName = new String(array);
        } else {
            GameScreen.playerName = "";
        }
        coins = dataInputStream.readShort();
        final byte version;
        if ((version = dataInputStream.readByte()) > 2) {
            ImageCache.reportError("RMS: " + version + "> max sup.: " + 2);
            return;
        }
        if (version == 2) {
            readCore(dataInputStream);
            readNames(dataInputStream);
            readMissionState(dataInputStream);
            readSkirmishSettings(dataInputStream);
            return;
        }
        if (version == 2) {
            readCore(dataInputStream);
            readNames(dataInputStream);
            readMissionState(dataInputStream);
            return;
        }
        if (version == 1) {
            readCore(dataInputStream);
            readNames(dataInputStream);
            return;
        }
        if (version == 0) {
            readCore(dataInputStream);
            return;
        }
        ImageCache.reportError("RMS not sup.: " + version);
    }

    /**
     * Last block of the version-2 format: the mode-1 and solo form values.
     */
    private static void readSkirmishSettings(final DataInputStream dataInputStream) throws Exception {
        teamCountB = dataInputStream.readShort();
        enemyCountB = dataInputStream.readShort();
        mpTimeLimit = dataInputStream.readShort();
        scoreTargetMp = dataInputStream.readShort();
        enemyCountMp = dataInputStream.readShort();
        unitCountSolo = dataInputStream.readShort();
    }

    /**
     * Mission statistics block, followed by the tank-name setting.
     */
    private static void readMissionState(final DataInputStream dataInputStream) throws Exception {
        GameScreen.shotsFired = dataInputStream.readInt();
        GameScreen.shotsMissed = dataInputStream.readInt();
        GameScreen.livesLost = dataInputStream.readShort();
        GameScreen.objectsDestroyed = dataInputStream.readShort();
        GameScreen.countedTileHits = dataInputStream.readShort();
        GameScreen.bonusesDropped = dataInputStream.readByte();
        bonusCount = dataInputStream.readShort();
        Config.tankNamesOn = dataInputStream.readBoolean();
    }

    /**
     * Saved names: a short count, then for each name a byte length and its bytes.
     */
    private static void readNames(final DataInputStream dataInputStream) throws Exception {
        savedNameCount = dataInputStream.readShort();
        for (int i = 0; i < savedNameCount; ++i) {
            final byte length;
            final byte[] bytes = new byte[length = dataInputStream.readByte()];
            dataInputStream.read(bytes, 0, length);
            savedNames[i] = new String(bytes);
        }
    }

    /**
     * Core block: damage numbers flag, best score, combo, level, statValue, health and armour
     * values, the nine slot pairs, score and the mode-0 form values.
     */
    private static void readCore(final DataInputStream dataInputStream) throws Exception {
        Config.damageNumbersOn = dataInputStream.readBoolean();
        GameScreen.bestScore = dataInputStream.readInt();
        GameScreen.combo = dataInputStream.readInt();
        GameScreen.levelIndex = dataInputStream.readShort();
        GameScreen.statValue = dataInputStream.readInt();
        GameScreen.hpMax = dataInputStream.readInt();
        GameScreen.hpPercent = dataInputStream.readInt();
        GameScreen.armorMax = dataInputStream.readInt();
        GameScreen.armorPercent = dataInputStream.readInt();
        for (int i = 0; i < 9; ++i) {
            GameScreen.slotCounts[i] = dataInputStream.readShort();
            GameScreen.slotUnlocked[i] = dataInputStream.readBoolean();
        }
        GameScreen.score = dataInputStream.readInt();
        timeLimitMinutes = dataInputStream.readShort();
        scoreTarget = dataInputStream.readShort();
        enemyCountA = dataInputStream.readShort();
        teamCountA = dataInputStream.readShort();
    }

    /**
     * Opens the store without creating it and closes it again; a store that does not exist gives
     * false.
     */
    public static boolean recordStoreExists(final String name) {
        try {
            RecordStore.openRecordStore(name, false).closeRecordStore();
        } catch (RecordStoreFullException ex) {
        } catch (RecordStoreNotFoundException ex) {
            return false;
        } catch (RecordStoreException ex) {
            return false;
        }
        return true;
    }

    /**
     * True when the resource /res/<name>.png exists.
     */
    private static boolean resourceExists(final String name) {
        if (Midlet.getResourceStream("/res/" + name + ".png") != null) {
            return true;
        }
        return false;
    }

    /**
     * Appends to list every entry stored in record 1 of the named store: four strings per entry
     * (path, description, title, version), each an int length followed by that many chars. A
     * missing store or record leaves list unchanged.
     */
    private static void loadRecords(final String storeName, final Vector list) {
        RecordStore store = null;
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            byteArrayInputStream = new ByteArrayInputStream(store.getRecord(1));
            dataInputStream = new DataInputStream(byteArrayInputStream);
            // Entries are read until the end of the record throws.
            while (true) {
                final MapEntry entry = new MapEntry();
                final int pathLength = dataInputStream.readInt();
                final StringBuffer path = new StringBuffer();
                for (int i = 0; i < pathLength; ++i) {
                    path.append(dataInputStream.readChar());
                }
                entry.path = path.toString();
                final int descriptionLength = dataInputStream.readInt();
                final StringBuffer description = new StringBuffer();
                for (int j = 0; j < descriptionLength; ++j) {
                    description.append(dataInputStream.readChar());
                }
                entry.description = description.toString();
                final int titleLength = dataInputStream.readInt();
                final StringBuffer title = new StringBuffer();
                for (int k = 0; k < titleLength; ++k) {
                    title.append(dataInputStream.readChar());
                }
                entry.title = title.toString();
                final int versionLength = dataInputStream.readInt();
                final StringBuffer version = new StringBuffer();
                for (int l = 0; l < versionLength; ++l) {
                    version.append(dataInputStream.readChar());
                }
                entry.version = version.toString();
                list.addElement(entry);
            }
        } catch (Exception ex) {
        } finally {
            // The store and streams are closed in the finally block whatever the outcome, each in
            // its own try so one failure does not skip the rest.
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {}
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception ex) {}
            try {
                if (byteArrayInputStream != null) {
                    byteArrayInputStream.close();
                }
            } catch (Exception ex) {}
            System.gc();
        }
    }

    /**
     * Writes every entry of list into record 1 of the named store, in the format loadRecords
     * reads; an empty list writes an empty record. The store is created if needed.
     */
    private static void saveRecords(final String storeName, final Vector list) {
        RecordStore store = null;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
        } catch (RecordStoreFullException ex) {
            ex.printStackTrace();
        } catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        try {
            for (int i = 0; i < list.size(); ++i) {
                final String path = ((MapEntry) list.elementAt(i)).path;
                dataOutputStream.writeInt(path.length());
                for (int j = 0; j < path.length(); ++j) {
                    dataOutputStream.writeChar(path.charAt(j));
                }
                final String description = ((MapEntry) list.elementAt(i)).description;
                dataOutputStream.writeInt(description.length());
                for (int k = 0; k < description.length(); ++k) {
                    dataOutputStream.writeChar(description.charAt(k));
                }
                final String title = ((MapEntry) list.elementAt(i)).title;
                dataOutputStream.writeInt(title.length());
                for (int l = 0; l < title.length(); ++l) {
                    dataOutputStream.writeChar(title.charAt(l));
                }
                final String version = ((MapEntry) list.elementAt(i)).version;
                dataOutputStream.writeInt(version.length());
                for (int n = 0; n < version.length(); ++n) {
                    dataOutputStream.writeChar(version.charAt(n));
                }
            }
            data = byteArrayOutputStream.toByteArray();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            // setRecord fails while the store has no record 1 yet, and addRecord then creates it,
            // since the first record added to a store gets ID 1.
            store.setRecord(1, data, 0, data.length);
        } catch (Exception ex) {
            try {
                store.addRecord(data, 0, data.length);
            } catch (Exception e) {}
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {}
            try {
                dataOutputStream.close();
            } catch (Exception ex) {}
            try {
                byteArrayOutputStream.close();
            } catch (Exception ex) {}
            System.gc();
        }
    }

    /**
     * Requests the map list from levelsUrl and rebuilds inetList from it, returning 0 on success.
     * A non-OK answer returns 404 with texts[312] or 666 with texts[313] and switches to error
     * state 55.
     */
    private static short fetchLevelList() {
        HttpConnection httpConnection = null;
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;
        int responseCode = 0;
        try {
            httpConnection = (HttpConnection) Connector.open(levelsUrl + "spisok.txt");
            httpConnection.setRequestMethod("GET");
            if (httpConnection.getResponseCode() != HttpConnection.HTTP_OK) {
                if (httpConnection.getResponseCode() == HttpConnection.HTTP_NOT_FOUND) {
                    responseCode = HttpConnection.HTTP_NOT_FOUND;
                    centerLabel = texts[312];
                } else {
                    responseCode = 666;
                    centerLabel = texts[313];
                }
                setState((byte) 55, null);
                return (short) responseCode;
            }
            inputStream = httpConnection.openInputStream();
            dataInputStream = new DataInputStream(inputStream);
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                // Copy the response until the stream ends.
                while (true) {
                    // readByte throws at the end of the response, which ends the copy and runs the
                    // handler below.
                    dataOutputStream.writeByte(dataInputStream.readByte());
                }
            } catch (IOException endOfStream) {
                // The raw list is written to record 1 of the listInet store and read back from
                // there for parsing.
                RecordStore store = null;
                final byte[] data = byteArrayOutputStream.toByteArray();
                try {
                    store = RecordStore.openRecordStore("listInet", true);
                } catch (RecordStoreFullException ex) {
                } catch (RecordStoreNotFoundException ex) {
                } catch (RecordStoreException ex) {}
                try {
                    store.setRecord(1, data, 0, data.length);
                } catch (Exception ex) {
                    try {
                        store.addRecord(data, 0, data.length);
                    } catch (Exception e) {}
                }
                byte[] record = null;
                try {
                    record = store.getRecord(1);
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException ex) {
                } catch (InvalidRecordIDException ex) {
                } catch (RecordStoreException ex) {}
                byteArrayInputStream = new ByteArrayInputStream(record);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                // The list is a ResourceTable with keys map<i>, mapDescription<i>, mapName<i> and
                // mapVersion<i>; each value goes through ImageCache.decodeCyrillic, and an entry
                // is kept only if it has a version.
                final ResourceTable resourceTable = new ResourceTable(dataInputStream);
                inetList = new Vector();
                for (int i = 0; i < resourceTable.size(); ++i) {
                    final MapEntry entry = new MapEntry();
                    final String path;
                    if ((path = resourceTable.get("map" + i)) != null) {
                        entry.path = ImageCache.decodeCyrillic(path);
                    }
                    final String description;
                    if ((description = resourceTable.get("mapDescription" + i)) != null) {
                        entry.description = ImageCache.decodeCyrillic(description);
                    }
                    final String title;
                    if ((title = resourceTable.get("mapName" + i)) != null) {
                        entry.title = ImageCache.decodeCyrillic(title);
                    }
                    final String version;
                    if ((version = resourceTable.get("mapVersion" + i)) != null) {
                        entry.version = ImageCache.decodeCyrillic(version);
                        inetList.addElement(entry);
                    }
                }
            }
        } catch (Exception ex) {
            // no answer at all (no connection): the network error message, as for a map
            responseCode = 666;
            centerLabel = texts[313];
            setState((byte) 55, null);
            return (short) responseCode;
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                if (byteArrayInputStream != null) {
                    byteArrayInputStream.close();
                }
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (httpConnection != null) {
                    httpConnection.close();
                }
            } catch (Exception ex) {}
            System.gc();
        }
        return (short) responseCode;
    }

    /**
     * Removes every online entry whose path matches a downloaded one. j stays put after a removal
     * because the next entry has shifted into that index. Example: online paths a, b, b with b
     * downloaded leave only a.
     */
    private static void removeDuplicates() {
        for (int i = 0; i < rmsList.size(); ++i) {
            int j = 0;
            while (j < inetList.size()) {
                if (((MapEntry) rmsList.elementAt(i)).path.equals(((MapEntry) inetList.elementAt(j)).path)) {
                    inetList.removeElementAt(j);
                    continue;
                }
                ++j;
            }
        }
    }

    /**
     * Mode 0 keeps entries whose path lacks "dtb_", mode 1 keeps those that contain it, and any
     * other mode returns an empty vector; a null input also gives an empty vector.
     */
    private static Vector filterMaps(final Vector maps, final byte mode) {
        final Vector filtered = new Vector();
        if (maps != null) {
            switch (mode) {
                case 0: {
                    final String prefix = "dtb_";
                    for (byte i = 0; i < maps.size(); ++i) {
                        if (((MapEntry) maps.elementAt(i)).path.indexOf(prefix) == -1) {
                            filtered.addElement(maps.elementAt(i));
                        }
                    }
                    break;
                }
                case 1: {
                    final String prefix = "dtb_";
                    for (byte i = 0; i < maps.size(); ++i) {
                        if (((MapEntry) maps.elementAt(i)).path.indexOf(prefix) != -1) {
                            filtered.addElement(maps.elementAt(i));
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return filtered;
    }

    /**
     * Parses record 1 of a downloaded map's store as a ResourceTable and returns the value of key.
     * A missing store gives null, which makes the tileset checks in state 57 false.
     */
    private static String readRecordField(final String storeName, final String key) {
        RecordStore store = null;
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            byteArrayInputStream = new ByteArrayInputStream(store.getRecord(1));
            dataInputStream = new DataInputStream(byteArrayInputStream);
            return new ResourceTable(dataInputStream).get(key);
        } catch (RecordStoreFullException ex) {
            return null;
        } catch (RecordStoreNotFoundException ex) {
            return null;
        } catch (RecordStoreException ex) {
            return null;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {}
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception ex) {}
            try {
                if (byteArrayInputStream != null) {
                    byteArrayInputStream.close();
                }
            } catch (Exception ex) {}
            System.gc();
        }
    }

    /**
     * Reloads both lists from their record stores, drops online duplicates, filters by game mode
     * and builds the level list menu in the order states 51, 53 and 57 index.
     */
    public static void buildLevelList() {
        inetList = new Vector();
        rmsList = new Vector();
        loadRecords("listINET", inetList);
        loadRecords("listRMS", rmsList);
        removeDuplicates();
        inetFiltered = filterMaps(inetList, BluetoothController.gameMode);
        rmsFiltered = filterMaps(rmsList, BluetoothController.gameMode);
        // One extra slot holds the refresh item texts[188] at the end.
        final Label[] items = new Label[GameScreen.getTrackList(BluetoothController.gameMode).length + rmsFiltered.size()
                + inetFiltered.size() + 1];
        int i;
        // Built-in track names start at texts[189] in mode 0 and at texts[192] otherwise.
        for (i = 0; i < GameScreen.getTrackList(BluetoothController.gameMode).length; ++i) {
            if (BluetoothController.gameMode == 0) {
                items[i] = texts[188 + i + 1];
            } else {
                items[i] = texts[191 + i + 1];
            }
        }
        for (int j = 0; j < rmsFiltered.size(); ++j) {
            items[i] = new Label(((MapEntry) rmsFiltered.elementAt(j)).title);
            ++i;
        }
        for (int k = 0; k < inetFiltered.size(); ++k) {
            items[i] = new Label(((MapEntry) inetFiltered.elementAt(k)).title);
            ++i;
        }
        items[i] = texts[188];
        levelListMenu = new Menu(items);
        levelListMenu.layout(-1, Label.lineHeight * 3);
    }

    /**
     * Fetches one file from levelsUrl and stores its body as record 1 of a record store named
     * after the file, returning 0 on success. A non-OK answer gives 404 with texts[312] or 666
     * with texts[313]; an error storing it gives 507 with texts[330]. Each error also switches to
     * state 55.
     */
    private static short downloadMap(final String fileName) {
        HttpConnection httpConnection = null;
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        int responseCode = 0;
        try {
            httpConnection = (HttpConnection) Connector.open(levelsUrl + fileName);
            httpConnection.setRequestMethod("GET");
            if (httpConnection.getResponseCode() != HttpConnection.HTTP_OK) {
                if (httpConnection.getResponseCode() == HttpConnection.HTTP_NOT_FOUND) {
                    responseCode = HttpConnection.HTTP_NOT_FOUND;
                    centerLabel = texts[312];
                } else {
                    responseCode = 666;
                    centerLabel = texts[313];
                }
                setState((byte) 55, null);
                return (short) responseCode;
            }
            inputStream = httpConnection.openInputStream();
            dataInputStream = new DataInputStream(inputStream);
            try {
                while (true) {
                    // readByte throws at the end of the body, which ends the copy and stores what
                    // was read.
                    dataOutputStream.writeByte(dataInputStream.readByte());
                }
            } catch (IOException endOfStream) {
                final byte[] data = byteArrayOutputStream.toByteArray();
                final RecordStore store = RecordStore.openRecordStore(fileName, true);
                try {
                    store.setRecord(1, data, 0, data.length);
                } catch (Exception ex) {
                    // Store without record 1 yet: adding the data creates it.
                    store.addRecord(data, 0, data.length);
                } finally {
                    store.closeRecordStore();
                }
            }
        } catch (RecordStoreException ex) {
            // the phone could not store it (memory full): an error, and nothing is bought
            responseCode = 507;
            centerLabel = texts[330];
            setState((byte) 55, null);
        } catch (Exception ex) {
            // no answer at all (no connection): the network error message, not a download of nothing
            responseCode = 666;
            centerLabel = texts[313];
            setState((byte) 55, null);
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                byteArrayOutputStream.close();
                dataOutputStream.close();
                if (inputStream != null) {
                    inputStream.close();
                }
                if (httpConnection != null) {
                    httpConnection.close();
                }
            } catch (Exception ex) {}
            System.gc();
        }
        return (short) responseCode;
    }

    /**
     * Returns GameScreen.bestScore.
     */
    public static int getScore() {
        return GameScreen.bestScore;
    }

    /**
     * Stops playback only when the sound set is loaded.
     */
    public static void stopMusic() {
        if (SoundPlayer.ready) {
            soundPlayer.stopAll();
        }
    }

    public static void resume() {
        // Marks the screen for redraw. In single player on the game screen with GameScreen.state
        // 3, it goes to the start menu on item 0 and restarts music if it is on; otherwise music
        // restarts only outside the game screen and when GameScreen.state is not 3.
        needsRedraw = true;
        if (!GameScreen.multiplayer && screenState == 12 && GameScreen.state == 3) {
            startMenu.setCursor(0);
            if (Config.musicOn) {
                soundPlayer.play(0, -1);
            }
            setState((byte) 8, startMenu);
            return;
        }
        if (GameScreen.state != 3 && screenState != 12 && Config.musicOn) {
            soundPlayer.play(0, -1);
        }
    }

    public static void shutdown() {
        // Calls Achievements.save(false) before releasing the sound players.
        Achievements.save(false);
        soundPlayer.releaseAll();
    }

    /**
     * Opens the scrollable dialog of state 15 with the given title and text, wrapping the text to
     * the screen less padding and the title and soft key lines.
     */
    private static void showDialog(final Label title, final Label text) {
        titleItem = title;
        dialogText = text;
        dialogText.layout(Config.screenWidth - padding * 2, Config.screenHeight - 20 - (Label.lineHeight << 1));
        setState((byte) 15, null);
        needsRedraw = true;
    }

    /**
     * Switches to the shortfall screen 118 by direct assignment, so previousState is untouched and
     * the return target is kept in savedState and savedMenu. The text shows the missing amount:
     * with 5 coins and a cost of 20 it formats 15. hintY centres it the same way as
     * continueOfferY.
     */
    public static void showCost(final short cost) {
        savedState = screenState;
        savedMenu = currentMenu;
        hintText = new Label("");
        hintText.append(texts[202]);
        hintText.append(new Label(" " + formatMoney(cost - coins)));
        hintY = hintText.layout(Config.screenWidth - (Label.charWidth << 2), 0);
        hintY *= Label.lineHeight;
        hintY = Config.screenHeight - hintY >> 1;
        screenState = 118;
        currentMenu = null;
    }

    /**
     * After a purchase, returns to the screen that ran out of coins and runs handleInput at once
     * with a synthetic key: back for the map screen 53, which goes back to the level list, and
     * select elsewhere, which retries the action there. Nothing happens if no screen was saved.
     */
    private static void resumeSavedState() {
        if (savedState != -1) {
            if (savedState == 53) {
                Input.backPressed = true;
            } else {
                Input.selectPressed = true;
            }
            setState(savedState, savedMenu);
            savedState = -1;
            savedMenu = null;
            handleInput();
        }
    }

    /**
     * Formats a coin amount with two decimals and the currency label. Example: 271 with multiplier
     * 100 gives 27100, shown as "271.00 cr" with the default label; with multiplier 1 it is "2.71
     * cr", and 5 becomes "0.05 cr" through the padding zero.
     */
    private static String formatMoney(final int amount) {
        final int cents = amount * ingameMultiplier;
        return "" + (currencyAfter ? "" : currencyLabel) + cents / 100 + "." + (cents % 100 < 10 ? "0" : "") + cents % 100
                + (currencyAfter ? currencyLabel : "");
    }

    /**
     * Wraps the name prompt to the screen less two character widths, then places it so its bottom
     * sits half a line above the centre; if it is too tall for that, it starts at y 2. Example: a
     * 208-pixel screen with 12-pixel lines and a four-line prompt gives promptBottomY 98 and
     * promptY 50. Then the name-entry state 110 opens.
     */
    private static void showNameInput() {
        texts[30].layout(Config.screenWidth - (Label.charWidth << 1), 0);
        final int promptHeight = texts[30].layout(texts[30].textWidth, 0) * Label.lineHeight;
        if ((Config.screenHeight >> 1) - (Label.lineHeight >> 1) >= promptHeight) {
            promptBottomY = (Config.screenHeight >> 1) - (Label.lineHeight >> 1);
            promptY = promptBottomY - promptHeight;
        } else {
            promptY = 2;
            promptBottomY = promptY + promptHeight;
        }
        setState((byte) 110, null);
    }
}
