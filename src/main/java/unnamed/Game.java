package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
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
    public static String URL1 = "http://wap.game-site.example";
    public static String UPDATE_URL = "http://wap.game-site.example/update";
    public static String URL3 = "http://ratings.studio.example:8080/top-ratings";
    private static String levelsUrl = "http://game-site.example/levels/";
    public static boolean initialized = false;
    public static boolean hasSavedGame = false;
    public static boolean gameLocked = true;
    public static boolean trialActive = true;
    public static long expireTime = 0L;
    public static long lastRunTime = 0L;
    public static String currencyLabel = " cr";
    public static boolean currencyFirst = true;
    public static int ingameMultiplier = 100;
    public static short coins = 0;
    public static short[] rewardValues = {300, 200, 100};
    public static final String[] savedNames = {"", "", ""};
    public static short savedNameCount = 0;
    public static boolean returnToAchievements = false;
    public static boolean pendingSmsMenu = false;
    public static boolean firstRun = false;
    public static byte rewardIndex = 0;
    private static Menu spareMenu = null;
    public static Menu smsPriceMenu = null;
    public static short unlimitedIndex = -1;
    public static Label hintText = null;
    public static int hintY = 0;
    public static Label priceLabel = null;
    public static int priceY = 0;
    public static byte savedState = -1;
    public static Menu savedMenu = null;
    public static Image splashImage = null;
    public static int logoIndex = 0;
    public static long lastLogoTime = 0L;
    private static GameScreen gameScreen = null;
    public static boolean needsRedraw = true;
    public static SoundPlayer soundPlayer = null;
    public static String appVersion = "?.?.?";
    private static Menu currentMenu = null;
    public static Menu previousMenu = null;
    public static byte screenState = 0;
    public static byte previousState;
    public static byte missionStep;
    private static int missionProgress;
    public static boolean leftSoftKeyEnabled = false;
    public static Label centerLabel = null;
    public static String plusSign = "+";
    public static TextBox nameField = null;
    private static int selectorStartY = 0;
    private static int selectorY = 0;
    private static int nameFieldX = 0;
    public static short barHeight;
    public static Label titleItem = null;
    public static Label dialogText = null;
    public static short padding = 10;
    public static int centerY;
    public static Menu languageMenu = null;
    public static Menu startMenu = null;
    private static Menu confirmMenu = null;
    private static Menu settingsMenu = null;
    private static Menu helpMenu = null;
    public static Menu extrasMenu = null;
    public static Menu durationMenu = null;
    public static Menu unlockMenu = null;
    public static Menu optionsMenu = null;
    public static Menu levelListMenu = null;
    public static Menu choiceMenu = null;
    public static Label[] sprites = null;
    private static TextBox[] inputFields = null;
    private static int selectedField = 0;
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
    private static Image splashImage2 = null;
    public static Image logoImage = null;
    public static SmsConfig levelCache = null;
    public static boolean hintDrawn = false;
    public static boolean taskPending = false;
    public static Vector rmsList = new Vector();
    public static Vector inetList = new Vector();
    private static Vector rmsFiltered = new Vector();
    private static Vector inetFiltered = new Vector();
    public static Sprite backgroundSprite = null;
    public static Sprite bottomBarSprite = null;
    public static Sprite menuSprite = null;
    public static Image guiImage = null;
    public static Menu modeMenu = null;
    private static int selectedMapIndex;
    private static boolean remoteMapPaid = false;
    private static boolean localMapPlayable = false;
    public static Sprite iconSprite;
    public static Sprite lightSprite;
    public static boolean gameLoaded = false;
    public static byte logoY;
    public static int loadStep = 0;
    private static long lastTapTime;
    public static byte softKeyMargin = 2;

    public static void init() {
        logoY = (byte) (Config.screenHeight / 8);
        final String value2;
        if ((value2 = ((MIDlet) Midlet.instance).getAppProperty("MIDlet-Version")) != null && value2.length() > 0) {
            appVersion = value2;
        } else {
            appVersion = "?.?.?";
        }
        final String value3;
        if ((value3 = ((MIDlet) Midlet.instance).getAppProperty("Ingame-Multiplying")) != null && value3 != "") {
            try {
                ingameMultiplier = Integer.parseInt(value3);
            } catch (Exception ex) {}
        }
        final String value4;
        if ((value4 = ((MIDlet) Midlet.instance).getAppProperty("Ingame-BackCurrency")) != null && value4.length() > 0) {
            currencyFirst = value4.equals("1");
        }
        final String value5;
        if ((value5 = ((MIDlet) Midlet.instance).getAppProperty("Ingame-Currency")) != null && value5.length() > 0) {
            currencyLabel = (currencyFirst ? " " : "") + value5;
        }
        soundPlayer = new SoundPlayer();
        setState((byte) 1, null);
        initialized = true;
    }

    private static int advanceLoading() {
        switch (loadStep) {
            case 0: {
                if (ImageCache.preloadImages(GameData.imageNames, false) == 100) {
                    loadStep = 40;
                    return 40;
                }
                return ImageCache.cacheIndex * 40 / GameData.imageNames.length;
            }
            case 40: {
                padding = (short) (Label.charWidth << 1);
                // Optional price overrides, stored XOR-masked in the JAD.
                final String s3;
                short i;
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
                if (!loadTexts("texts_" + Config.languageCode() + ".bin")) {
                    ImageCache.reportError("No lang: " + Config.languageCode());
                    Config.languageIndex = -1;
                } else {
                    sprites[37].append(new Label(appVersion + " ^"));
                    sprites[37].append(sprites[38]);
                    levelsUrl += Config.languageCode();
                    levelsUrl += "/";
                }
                if (Config.showKeyLabels) {
                    starPrefix = new Label("*:");
                    hashPrefix = new Label("#:");
                }
                for (int l = 0; l < GameData.costs.length; ++l) {
                    sprites[GameScreen.shopTextBase + l].append(new Label(" "));
                    sprites[GameScreen.shopTextBase + l].append(sprites[44]);
                    sprites[GameScreen.shopTextBase + l].append(new Label(" " + formatMoney((int) GameData.costs[l])));
                }
                final int n4 = Config.screenWidth - (Label.charWidth << 2);
                final int n5 = Config.screenHeight - Label.margin - Label.lineHeight - 16 - (Label.lineHeight << 1);
                for (int i2 = 0; i2 < GameScreen.levelFiles.length; ++i2) {
                    sprites[256 + i2].layout(n4, n5);
                }
                priceLabel = new Label("");
                priceLabel.append(sprites[45]);
                priceLabel.append(new Label(" ^"));
                priceLabel.append(sprites[44]);
                priceLabel.append(new Label(" " + formatMoney(271)));
                priceLabel.layout(Config.screenWidth - padding * 2, Config.screenHeight - 20 - (Label.lineHeight << 1));
                sprites[208].append(new Label(" ^"));
                sprites[208].append(sprites[44]);
                sprites[208].append(new Label(" " + formatMoney((int) GameData.costs[2])));
                priceY = sprites[208].layout(Config.screenWidth - (Label.charWidth << 2), 0);
                priceY *= Label.lineHeight;
                priceY = Config.screenHeight - priceY >> 1;
                loadStep = 60;
                break;
            }
            case 60: {
                Achievements.init();
                SmsConfig.loadConfig();
                levelCache = new SmsConfig();
                BluetoothController.initBluetooth();
                loadStep = 70;
                break;
            }
            case 70: {
                centerY = Config.screenHeight >> 1;
                startMenu = new Menu(new Label[] {gameLocked ? sprites[207] : sprites[0], sprites[1], sprites[201],
                        sprites[2], sprites[3], sprites[4], sprites[5], sprites[6]});
                startMenu.layout(-1, -2);
                if (!hasSavedGame) {
                    startMenu.setEnabledAt(0, false);
                    startMenu.setCursor(1);
                }
                confirmMenu = new Menu(new Label[] {sprites[9], sprites[10]});
                confirmMenu.layout(-1, -2);
                unlockMenu = new Menu(new Label[] {sprites[112], sprites[113], sprites[116]});
                unlockMenu.setTitle(sprites[114]);
                unlockMenu.layout(-1, -2);
                unlockMenu.setCursor(0);
                optionsMenu = new Menu(new Label[] {sprites[165], sprites[329], sprites[166]});
                optionsMenu.setTitle(sprites[164]);
                optionsMenu.layout(-1, -2);
                optionsMenu.setCursor(0);
                modeMenu = new Menu(new Label[] {sprites[315], sprites[318]});
                modeMenu.setTitle(sprites[321]);
                modeMenu.layout(-1, -2);
                modeMenu.setCursor(0);
                choiceMenu = new Menu(new Label[] {sprites[121], sprites[122]});
                choiceMenu.setTitle(sprites[164]);
                choiceMenu.layout(-1, -2);
                choiceMenu.setCursor(0);
                settingsMenu = new Menu(new Label[] {sprites[18], sprites[19], sprites[23], sprites[118], sprites[25], sprites[320]});
                settingsMenu.layout(-1, -2);
                settingsMenu.setOptions(0, new Label[] {sprites[20], sprites[21]});
                settingsMenu.setValueAt(0, Config.soundOn ? 0 : 1);
                settingsMenu.setOptions(1, new Label[] {sprites[20], sprites[21]});
                settingsMenu.setValueAt(1, Config.musicOn ? 0 : 1);
                settingsMenu.setOptions(2, new Label[] {sprites[20], sprites[21]});
                settingsMenu.setValueAt(2, Config.vibrateOn ? 0 : 1);
                settingsMenu.setOptions(3, new Label[] {sprites[20], sprites[21]});
                settingsMenu.setValueAt(3, Config.damageNumbersOn ? 0 : 1);
                final Label[] array2 = new Label[Config.languages.length];
                for (int n6 = 0; n6 < Config.languages.length; ++n6) {
                    array2[n6] = new Label(Config.languages[n6]);
                }
                settingsMenu.setOptions(4, array2);
                settingsMenu.setValueAt(4, Config.languageIndex);
                settingsMenu.setOptions(5, new Label[] {sprites[20], sprites[21]});
                settingsMenu.setValueAt(5, Config.tankNamesOn ? 0 : 1);
                extrasMenu = new Menu(new Label[] {sprites[14], sprites[15], sprites[16], sprites[17]});
                extrasMenu.layout(-1, -2);
                helpMenu = new Menu(new Label[] {sprites[299], sprites[301], sprites[303], sprites[305], sprites[307], sprites[309]});
                helpMenu.layout(-1, -2);
                durationMenu = new Menu(new Label[] {sprites[41], sprites[42], sprites[43]});
                durationMenu.setTitle(sprites[40]);
                durationMenu.layout(-1, -2);
                if (Config.screenHeight <= 130) {
                    durationMenu.offsetY = (short) (Label.margin >> 1);
                }
                if (savedNameCount < savedNames.length) {
                    smsPriceMenu = new Menu(new Label[] {new Label(SmsConfig.prices[0]), new Label(SmsConfig.prices[1]),
                            new Label(SmsConfig.prices[2]), sprites[209]});
                } else {
                    smsPriceMenu = new Menu(new Label[] {new Label(SmsConfig.prices[0]), new Label(SmsConfig.prices[1]),
                            new Label(SmsConfig.prices[2])});
                }
                smsPriceMenu.setTitle(sprites[203]);
                smsPriceMenu.layout(-1, -2);
                smsPriceMenu.offsetY += Label.margin;
                unlimitedIndex = 3;
                for (int n7 = 0; n7 < SmsConfig.prices.length; ++n7) {
                    if (SmsConfig.prices[n7].length() == 1 && SmsConfig.prices[n7].charAt(0) == '0') {
                        smsPriceMenu.setEnabledAt(n7, false);
                    }
                }
                guiImage = ImageCache.loadImage("gui_menu", false);
                menuSprite = new Sprite(guiImage, MenuMetrics.bounds, MenuMetrics.frames);
                final Image medalsImage = ImageCache.loadImage("medals", false);
                iconSprite = new Sprite(medalsImage, (short) (medalsImage.getWidth() / 6), (short) medalsImage.getHeight());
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
                GameScreen.arrowWidth = GameScreen.arrowSprite.frameRects[2][2];
                GameScreen.arrowHeight = GameScreen.arrowSprite.frameRects[2][3];
                final Image cursorImage = ImageCache.loadImage(GameData.shellNames[3], false);
                GameScreen.cursorSprite = new Sprite(cursorImage, (short) cursorImage.getWidth(), (short) cursorImage.getHeight());
                Menu.setCursorSprite(GameScreen.cursorSprite);
                if (Config.screenHeight < 128) {
                    GameScreen.tankOffset = 3;
                }
                if (Config.screenWidth <= 132) {
                    GameScreen.markerOffset = 1;
                }
                GameScreen.barX = GameScreen.arrowWidth + Label.lineHeight + Label.margin;
                GameScreen.armorBarY = (Config.screenHeight - 15 + (GameScreen.arrowHeight << 1) - Label.margin >> 1) - GameScreen.tankOffset;
                GameScreen.barWidth = Config.screenWidth - (Label.lineHeight + GameScreen.arrowWidth + Label.margin << 1);
                GameScreen.healthBarY = GameScreen.armorBarY + GameScreen.arrowHeight + Label.lineHeight - GameScreen.tankOffset;
                int n8;
                if ((n8 = Label.lineHeight * 11) >= Config.screenWidth) {
                    n8 = Config.screenWidth - (Label.lineHeight << 1);
                }
                nameField = new TextBox(plusSign, n8, -1, true);
                nameFieldX = Config.screenWidth - n8 >> 1;
                GameScreen.init();
                loadStep = 100;
                break;
            }
            default:
                break;
        }
        return loadStep;
    }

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
        for (byte b2 = 0; b2 < GameScreen.staticUnits.length; ++b2) {
            GameScreen.staticUnits[b2] = null;
        }
        GameScreen.staticUnitCount = 0;
        for (byte b3 = 0; b3 < GameScreen.dynamicUnits.length; ++b3) {
            GameScreen.dynamicUnits[b3] = null;
        }
        for (byte b4 = 0; b4 < GameScreen.smokePuffs.length; ++b4) {
            GameScreen.smokePuffs[b4] = null;
        }
        GameScreen.resetCarriedStats();
    }

    private static void startNewGame() {
        resetGame();
        continueGame();
        hasSavedGame = true;
        startMenu.setEnabledAt(0, true);
        startMenu.setCursor(0);
        GameScreen.combo = 1;
    }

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

    public static void handleInput() {
        if (screenState == 17) {
            Achievements.update();
            return;
        }
        if (screenState == 114) {
            BluetoothController.processState();
            if (gameLoaded) {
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
            if (currentMenu.consumeChanged()) {
                needsRedraw = true;
            }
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
                if (screenState == 18 && (Input.leftPressed || Input.rightPressed)) {
                    Input.leftPressed = Input.rightPressed = false;
                    b = needsRedraw = true;
                }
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
                needsRedraw = true;
                Input.selectPressed = false;
            }
            lastTapTime = 0L;
        }
        switch (screenState) {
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
                    lastRunTime = System.currentTimeMillis();
                }
                Achievements.save(false);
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
                            if (logoImage != null) {
                                ImageCache.freeImage(logoImage);
                                logoImage = null;
                                System.gc();
                            }
                            continueGame();
                            return;
                        case 1:
                            setState((byte) 117, optionsMenu);
                            return;
                        case 2:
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
                        default:
                            setState((byte) 9, confirmMenu);
                            confirmMenu.setTitle(sprites[11]);
                            confirmMenu.layout(-1, -2);
                            return;
                    }
                }
                if (Input.backPressed) {
                    Input.backPressed = false;
                    setState((byte) 9, confirmMenu);
                    confirmMenu.setTitle(sprites[11]);
                    confirmMenu.layout(-1, -2);
                    return;
                }
                break;
            case 9:
                if (b) {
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
                            showDialog(sprites[299], sprites[300]);
                            return;
                        case 1:
                            showDialog(sprites[301], sprites[302]);
                            return;
                        case 2:
                            showDialog(sprites[303], sprites[304]);
                            return;
                        case 3:
                            Label.inlineIcons = null;
                            showDialog(sprites[305], sprites[306]);
                            return;
                        case 4:
                            showDialog(sprites[307], sprites[308]);
                            return;
                        case 5:
                            Label.inlineIcons = iconSprite;
                            showDialog(sprites[309], sprites[310]);
                            return;
                        default:
                            ImageCache.reportError("Unknown subhelp");
                            return;
                    }
                }
                if (Input.backPressed) {
                    Input.backPressed = false;
                    setState((byte) 8, startMenu);
                    helpMenu.setCursor(0);
                    return;
                }
                break;
            case 13:
                if (Input.lastKeyCode == 48) {
                    Midlet.stopLoop();
                    return;
                }
                break;
            case 14:
                if (Input.okPressed) {
                    Input.consume();
                    if (firstRun) {
                        firstRun = false;
                        resumeSavedState();
                        return;
                    }
                    if (GameScreen.state == 8) {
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
                if (taskPending && hintDrawn) {
                    taskPending = false;
                    // The SMS is sent off the UI thread; the result screen is set when it finishes.
                    final Runnable target = new Runnable() {
                        public final void run() {
                            if (!Game.firstRun) {
                                Game.previousState = 109;
                            }
                            Game.previousMenu = Game.extrasMenu;
                            if (SmsConfig.sendSms()) {
                                if (Game.firstRun) {
                                    Game.coins += Game.rewardValues[Game.rewardIndex];
                                    Achievements.purchaseCount++;
                                    Achievements.save(false);
                                    Game.centerLabel = Game.sprites[204];
                                } else {
                                    if (Game.savedNameCount < Game.savedNames.length && !Game.returnToAchievements) {
                                        boolean found = false;
                                        for (int i = 0; i < Game.savedNameCount
                                                && !(found = Game.savedNames[i].equals(Game.nameField.text)); i++) {}
                                        if (!found) {
                                            Game.savedNames[Game.savedNameCount] = Game.nameField.text;
                                            Game.savedNameCount++;
                                            Game.coins += 10;
                                            Achievements.save(false);
                                            Game.centerLabel = Game.sprites[204];
                                        } else {
                                            Game.centerLabel = Game.sprites[29];
                                        }
                                    } else {
                                        Game.centerLabel = Game.sprites[29];
                                    }
                                    if (Game.returnToAchievements) {
                                        Game.previousState = 17;
                                        Game.previousMenu = null;
                                        Game.returnToAchievements = false;
                                        Game.pendingSmsMenu = false;
                                    }
                                    Game.nameField.setText(Game.plusSign);
                                }
                            } else {
                                Game.centerLabel = Game.sprites[28];
                            }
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
                if (Input.backPressed) {
                    Input.backPressed = false;
                    setState((byte) 8, startMenu);
                    settingsMenu.setCursor(0);
                    Achievements.save(false);
                    return;
                }
                break;
            case 19:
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
                centerLabel = sprites[107];
            case 50:
                if (fetchLevelList() != 0) {
                    break;
                }
                saveRecords("listRMS", rmsList);
                removeDuplicates();
                saveRecords("listINET", inetList);
                buildLevelList();
                setState((byte) 51, levelListMenu);
            case 51:
                if (b) {
                    Input.consume();
                    Input.selectPressed = false;
                    selectedMapIndex = levelListMenu.selected;
                    if (selectedMapIndex < levelListMenu.size() - 1) {
                        final int length = GameScreen.getTrackList(BluetoothController.gameMode).length;
                        if (selectedMapIndex >= rmsFiltered.size() + length) {
                            dialogText = new Label(((MapEntry) inetFiltered.elementAt(selectedMapIndex - rmsFiltered.size() - length)).description);
                            dialogText.append(new Label(" ^"));
                            dialogText.append(sprites[44]);
                            dialogText.append(new Label(" " + formatMoney(20)));
                        } else if (selectedMapIndex >= length) {
                            dialogText = new Label(((MapEntry) rmsFiltered.elementAt(selectedMapIndex - length)).description);
                        } else if (BluetoothController.gameMode == 0) {
                            dialogText = sprites[179 + selectedMapIndex];
                        } else {
                            dialogText = sprites[182 + selectedMapIndex];
                        }
                        dialogText.layout(Config.screenWidth - padding * 2, Config.screenHeight - 20);
                        checkMapVersion();
                        setState((byte) 53, null);
                        needsRedraw = true;
                        return;
                    }
                    setState((byte) 56, null);
                    return;
                }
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
                    setState((byte) 51, levelListMenu);
                    return;
                }
                if (Input.selectPressed) {
                    Input.consume();
                    Input.selectPressed = false;
                    if (remoteMapPaid) {
                        if (coins - 20 < 0) {
                            showCost((short) 20);
                            return;
                        }
                        centerLabel = sprites[107];
                        setState((byte) 57, null);
                        return;
                    }
                    if (localMapPlayable && selectedMapIndex >= GameScreen.getTrackList(BluetoothController.gameMode).length) {
                        GameScreen.currentLevelName = ((MapEntry) rmsFiltered.elementAt(selectedMapIndex
                                - GameScreen.getTrackList(BluetoothController.gameMode).length)).path;
                        GameScreen.setState((byte) 14);
                        setState((byte) 12, null);
                        return;
                    }
                    if (selectedMapIndex != levelListMenu.size() - 1 && localMapPlayable) {
                        GameScreen.currentLevelName = GameScreen.getTrackList(BluetoothController.gameMode)[selectedMapIndex];
                        GameScreen.setState((byte) 14);
                        setState((byte) 12, null);
                        return;
                    }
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
                int n = inputFields.length;
                while (--n >= 0) {
                    if (selectedField == n) {
                        inputFields[n].tick();
                    }
                }
                if (Input.upPressed) {
                    Input.upPressed = false;
                    if (--selectedField < 0) {
                        selectedField = inputFields.length - 1;
                    }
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
                    if (inputFields[0].text.length() >= 0 && inputFields[0].text.length() <= 2 && inputFields[1].text.length() >= 0
                            && inputFields[1].text.length() <= 3 && inputFields[2].text.length() >= 0 && inputFields[2].text.length() <= 1
                            && inputFields[3].text.length() >= 0 && inputFields[3].text.length() <= 1) {
                        try {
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
                            short parseShort = Short.parseShort(inputFields[1].text);
                            scoreTarget = parseShort;
                            SceneLoader.scoreLimit = parseShort;
                            scoreTargetShown = parseShort;
                        } catch (Exception ex) {
                            scoreTarget = 0;
                            SceneLoader.scoreLimit = 0;
                            scoreTargetShown = 0;
                            inputFields[1].setText("" + scoreTargetShown);
                        }
                        try {
                            GameScreen.teamCount = Byte.parseByte(inputFields[2].text);
                            if (GameScreen.teamCount > 7) {
                                GameScreen.teamCount = 7;
                            }
                            teamCountShown = teamCountA = (short) (BluetoothController.maxPlayers = GameScreen.teamCount);
                            GameScreen.teamCount++;
                        } catch (Exception ex) {
                            GameScreen.teamCount = 7;
                            teamCountShown = teamCountA = (short) (GameScreen.teamCount - 1);
                            inputFields[2].setText("" + teamCountShown);
                        }
                        try {
                            GameScreen.enemyCount = Byte.parseByte(inputFields[3].text);
                            enemyCountShown = enemyCountA = GameScreen.enemyCount > 7 ? (short) 7 : (short) GameScreen.enemyCount;
                        } catch (Exception ex) {
                            enemyCountA = 0;
                            GameScreen.enemyCount = 0;
                            enemyCountShown = 0;
                            inputFields[3].setText("" + enemyCountShown);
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
            case 59: {
                int n = inputFields.length;
                while (--n >= 0) {
                    if (selectedField == n) {
                        inputFields[n].tick();
                    }
                }
                if (Input.upPressed) {
                    Input.upPressed = false;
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
                            GameScreen.teamCount = Byte.parseByte(inputFields[0].text);
                            if (GameScreen.teamCount > 7) {
                                GameScreen.teamCount = 7;
                            }
                            teamCountShown = teamCountB = (short) (BluetoothController.maxPlayers = GameScreen.teamCount);
                            GameScreen.teamCount++;
                        } catch (Exception ex) {
                            GameScreen.teamCount = 7;
                            teamCountShown = teamCountB = (short) (GameScreen.teamCount - 1);
                            inputFields[0].setText("" + teamCountShown);
                        }
                        try {
                            GameScreen.enemyCount = Byte.parseByte(inputFields[1].text);
                            enemyCountShown = enemyCountB = GameScreen.enemyCount > 7 ? (short) 7 : (short) GameScreen.enemyCount;
                        } catch (Exception ex) {
                            enemyCountB = 0;
                            GameScreen.enemyCount = 0;
                            enemyCountShown = 0;
                            inputFields[1].setText("" + enemyCountShown);
                        }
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
                            if (BluetoothController.role == 1 && !GameScreen.showNumbers) {
                                GameScreen.teamCount = (byte) (BluetoothController.joinedCount() + 1);
                                if (GameScreen.enemyCount > 8 - GameScreen.teamCount) {
                                    GameScreen.enemyCount = (byte) (8 - GameScreen.teamCount);
                                }
                            } else if (GameScreen.enemyCount > 8 - GameScreen.teamCount) {
                                GameScreen.enemyCount = (byte) (8 - GameScreen.teamCount);
                            }
                            GameScreen.reloadLevel();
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
                switch (BluetoothController.gameMode) {
                    case 0:
                        if (GameScreen.showNumbers) {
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
                    if (GameScreen.showNumbers) {
                        GameScreen.showNumbers = false;
                        setState((byte) 117, optionsMenu);
                        return;
                    }
                    setState((byte) 114, null);
                    BluetoothController.setMode((byte) 115, BluetoothController.mainMenu);
                    return;
                }
                break;
            case 63: {
                int n = inputFields.length;
                while (--n >= 0) {
                    if (selectedField == n) {
                        inputFields[n].tick();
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
                            short parseShort = Short.parseShort(inputFields[1].text);
                            scoreTargetMp = parseShort;
                            SceneLoader.scoreLimit = parseShort;
                            scoreTargetShown = parseShort;
                        } catch (Exception ex) {
                            scoreTargetMp = 0;
                            SceneLoader.scoreLimit = 0;
                            scoreTargetShown = 0;
                            inputFields[1].setText("" + scoreTargetShown);
                        }
                        GameScreen.teamCount = 1;
                        try {
                            GameScreen.enemyCount = Byte.parseByte(inputFields[2].text);
                            enemyCountMp = GameScreen.enemyCount > 7 ? (short) 7 : (short) GameScreen.enemyCount;
                            enemyCountShown = enemyCountMp;
                        } catch (Exception ex) {
                            GameScreen.enemyCount = 0;
                            enemyCountMp = 0;
                            enemyCountShown = 0;
                            inputFields[2].setText("" + enemyCountShown);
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
            case 64: {
                int n = inputFields.length;
                while (--n >= 0) {
                    if (selectedField == n) {
                        inputFields[n].tick();
                    }
                }
                if (Input.selectPressed) {
                    Input.consume();
                    Input.selectPressed = false;
                    if (inputFields[0].text.length() >= 0 && inputFields[0].text.length() <= 1) {
                        GameScreen.teamCount = 1;
                        try {
                            GameScreen.enemyCount = Byte.parseByte(inputFields[0].text);
                            GameScreen.enemyCount = GameScreen.enemyCount > 7 ? (byte) 7 : GameScreen.enemyCount;
                            enemyCountShown = unitCountSolo = (short) GameScreen.enemyCount;
                        } catch (Exception ex) {
                            unitCountSolo = 0;
                            GameScreen.enemyCount = 0;
                            enemyCountShown = 0;
                            inputFields[0].setText("" + enemyCountShown);
                        }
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
                taskPending = true;
                centerLabel = sprites[27];
                screenState = 16;
                return;
            case 109:
                if (b) {
                    Input.consume();
                    switch (extrasMenu.selected) {
                        case 0:
                            showDialog(sprites[14], sprites[35]);
                            return;
                        case 1:
                            showDialog(sprites[15], sprites[36]);
                            leftSoftKeyEnabled = true;
                            return;
                        case 2:
                            pendingSmsMenu = false;
                            showNameInput();
                            return;
                        case 3:
                            showDialog(sprites[17], sprites[37]);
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
                if (Input.selectPressed && Input.lastKeyCode != 53) {
                    Input.selectPressed = false;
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
                    if (coins - 271 < 0) {
                        showCost((short) 271);
                        return;
                    }
                    coins -= 271;
                    gameLocked = false;
                    Achievements.save(false);
                    startMenu.setItemAt(0, sprites[0]);
                    Achievements.menu.setEnabledAt(0, true);
                    Achievements.menu.setEnabledAt(1, true);
                    Achievements.menu.setEnabledAt(2, true);
                    Achievements.menu.setEnabledAt(4, true);
                    Achievements.menu.setCursor(0);
                    centerLabel = sprites[200];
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
                    final short n6 = GameData.purchaseCosts[durationMenu.selected];
                    if (coins - n6 < 0) {
                        showCost(n6);
                        break;
                    }
                    coins -= n6;
                    trialActive = false;
                    switch (durationMenu.selected) {
                        case 0:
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
                    switch (optionsMenu.selected) {
                        case 0:
                            GameScreen.multiplayer = false;
                            GameScreen.showNumbers = false;
                            if (hasSavedGame) {
                                setState((byte) 19, confirmMenu);
                                confirmMenu.setTitle(sprites[32]);
                                confirmMenu.layout(-1, -2);
                                return;
                            }
                            startNewGame();
                            return;
                        case 1:
                            GameScreen.multiplayer = true;
                            GameScreen.showNumbers = true;
                            GameScreen.teamCount = 1;
                            BluetoothController.localTeam = 0;
                            BluetoothController.localSlot = 0;
                            BluetoothController.role = 1;
                            unlockMenu.setCursor(0);
                            ImageCache.preloadImages((String[]) null, true);
                            setState((byte) 62, modeMenu);
                            return;
                        case 2:
                            GameScreen.multiplayer = true;
                            GameScreen.teamCount = 2;
                            unlockMenu.setCursor(0);
                            if (!BluetoothController.bluetoothAvailable) {
                                BluetoothController.setMode((byte) 119, null); // a match's resetState left the lobby menu
                                setState((byte) 114, null);
                                return;
                            }
                            ImageCache.preloadImages((String[]) null, true);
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
                if (Input.selectPressed) {
                    Input.selectPressed = false;
                    Input.consume();
                    smsPriceMenu.setTitle(sprites[203]);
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
                if (logoImage != null) {
                    ImageCache.freeImage(logoImage);
                    logoImage = null;
                    System.gc();
                }
                if (Input.upPressed) {
                    needsRedraw = true;
                    sprites[256 + GameScreen.levelIndex].scroll(false);
                } else if (Input.downPressed) {
                    needsRedraw = true;
                    sprites[256 + GameScreen.levelIndex].scroll(true);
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
                if (b) {
                    Input.consume();
                    Input.selectPressed = false;
                    if (!GameScreen.showNumbers) {
                        BluetoothController.confirmTeams();
                    } else {
                        // Count the slots that share the first slot's team and those that don't.
                        BluetoothController.hostTeam = BluetoothController.teamMenu.valueAt(0);
                        byte b2 = (byte) BluetoothController.teamMenu.size();
                        while (--b2 >= 0) {
                            if (BluetoothController.teamMenu.valueAt(b2) == BluetoothController.hostTeam) {
                                BluetoothController.firstTeamSize++;
                                continue;
                            }
                            BluetoothController.secondTeamSize++;
                        }
                        if (BluetoothController.gameMode == 1) {
                            BluetoothController.firstTeamSize++;
                            BluetoothController.secondTeamSize++;
                        }
                        BluetoothController.firstTeamHumans = 1;
                        BluetoothController.secondTeamHumans = 0;
                        missionStep = 0;
                        setState((byte) 60, null);
                    }
                }
                if (Input.backPressed) {
                    Input.consume();
                    Input.backPressed = false;
                    if (GameScreen.showNumbers) {
                        GameScreen.setState((byte) 14);
                        setState((byte) 12, null);
                        return;
                    }
                    BluetoothController.resetState();
                    setState((byte) 117, optionsMenu);
                }
                break;
            case 127:
                if (b) {
                    Input.consume();
                    Input.selectPressed = false;
                    firstRun = true;
                    rewardIndex = (byte) smsPriceMenu.selected;
                    if (rewardIndex >= 0) {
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

    public static void drawBackground(final Graphics graphics) {
        drawBackground(graphics, true, true);
    }

    public static void drawLogo(final Graphics graphics) {
        if (logoImage != null) {
            graphics.drawImage(logoImage, Config.screenWidth >> 1, logoY, 17);
        }
    }

    private static void drawBackground(final Graphics graphics, final boolean b, final boolean b2) {
        if (backgroundSprite != null) {
            final short n = backgroundSprite.frameRects[0][3];
            final int n2 = Config.screenHeight / n;
            for (int i = 0; i <= n2; ++i) {
                backgroundSprite.setPosition((short) 0, (short) (i * n));
                backgroundSprite.draw(graphics);
                backgroundSprite.setPosition(Config.screenWidth, (short) (i * n));
                backgroundSprite.transform = 2;
                backgroundSprite.draw(graphics);
                backgroundSprite.transform = 0;
            }
        } else {
            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        }
        if (bottomBarSprite != null) {
            final short n3 = bottomBarSprite.frameRects[1][3];
            if (b) {
                bottomBarSprite.setPosition((short) 0, (short) (Config.screenHeight - n3));
                bottomBarSprite.draw(graphics);
            }
            if (b2) {
                bottomBarSprite.setPosition(Config.screenWidth, (short) (Config.screenHeight - n3));
                bottomBarSprite.transform = 2;
                bottomBarSprite.draw(graphics);
                bottomBarSprite.transform = 0;
            }
        }
    }

    public static void paint(final Graphics graphics) {
        switch (screenState) {
            case 1:
                graphics.setColor(0);
                graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                setState((byte) 2, null);
                return;
            case 2:
                if (splashImage != null) {
                    if (Midlet.frameStart - lastLogoTime > 2500L) {
                        ImageCache.freeImage(splashImage);
                        splashImage = null;
                        System.gc();
                    } else {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                        graphics.drawImage(splashImage, Config.screenWidth >> 1, Config.screenHeight >> 1, 3);
                    }
                }
                if (splashImage == null) {
                    System.gc();
                    splashImage = ImageCache.loadImage("logo" + logoIndex, false);
                    if (splashImage != null) {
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
                    graphics.setColor(3276800);
                    graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                    graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                    graphics.setColor(6553600);
                    final int n = Label.margin + softKeyMargin;
                    graphics.fillRect(n, n, Config.screenWidth - (n << 1), Config.screenHeight - (n << 1));
                    languageMenu.draw(graphics);
                    needsRedraw = false;
                    return;
                }
                break;
            case 5:
                if (needsRedraw) {
                    if (splashImage2 != null) {
                        graphics.drawImage(splashImage2, Config.screenWidth >> 1, Config.screenHeight >> 1, 3);
                        ImageCache.freeImage(splashImage2);
                        splashImage2 = null;
                        System.gc();
                    }
                    drawBackground(graphics);
                    final short d = sprites[22].width;
                    final int n2 = Config.screenWidth - (Label.charWidth << 1);
                    if (d <= n2) {
                        sprites[22].drawAt(graphics, -199, Config.screenHeight >> 1);
                    } else {
                        sprites[22].drawWrapped(graphics, Label.charWidth, Config.screenHeight >> 1, n2);
                    }
                    drawSoftKeys(graphics, 9, 10);
                    needsRedraw = false;
                    return;
                }
                break;
            case 6:
                System.gc();
                if ((splashImage2 = ImageCache.loadImage("splash", false)) != null) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                    graphics.drawImage(splashImage2, Config.screenWidth >> 1, Config.screenHeight >> 1, 3);
                    if (!Config.keepSplash) {
                        ImageCache.freeImage(splashImage2);
                        splashImage2 = null;
                        System.gc();
                    }
                }
                setState((byte) 7, null);
                return;
            case 7: {
                final int progress = advanceLoading();
                if (splashImage2 != null) {
                    graphics.drawImage(splashImage2, Config.screenWidth >> 1, Config.screenHeight >> 1, 3);
                }
                if (Config.screenWidth <= 132) {
                    barHeight = 2;
                } else if (Config.screenWidth == 176) {
                    barHeight = 3;
                } else if (Config.screenWidth >= 240) {
                    barHeight = 4;
                }
                graphics.setColor(16748544);
                graphics.fillRect(0, Config.screenHeight - barHeight, Config.screenWidth * progress / 100, barHeight);
                if (progress == 100) {
                    Input.consume();
                    sprites[34].drawAt(graphics, -199, Config.screenHeight - Label.lineHeight);
                    return;
                }
                break;
            }
            case 8:
                if (needsRedraw) {
                    drawBackground(graphics);
                    drawLogo(graphics);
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
                    sprites[4].drawAt(graphics, -199, Label.margin >> 1);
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
                    if (centerLabel.textWidth == 0) {
                        centerLabel.layout(Config.screenWidth - (Label.charWidth << 2), 0);
                    }
                    centerLabel.drawWrapped(graphics, Config.screenWidth - centerLabel.textWidth >> 1,
                            centerY - (centerLabel.lineCount * Label.lineHeight >> 1), centerLabel.textWidth);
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
                    sprites[3].drawAt(graphics, -199, Label.margin >> 1);
                    settingsMenu.draw(graphics);
                    drawSoftKeys(graphics, 7, 8);
                    needsRedraw = false;
                    return;
                }
                break;
            case 51:
                drawBackground(graphics);
                sprites[115].drawAt(graphics, -199, Label.margin >> 1);
                levelListMenu.drawList(graphics, rmsFiltered.size() + GameScreen.getTrackList(BluetoothController.gameMode).length);
                drawSoftKeys(graphics, 7, 8);
                return;
            case 53:
                if (needsRedraw) {
                    drawBackground(graphics);
                    dialogText.drawPadded(graphics, padding, 5);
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
                sprites[177].drawAt(graphics, -199, Label.margin >> 1);
                final int n3 = Label.margin + Label.lineHeight;
                final int n5 = (Config.screenHeight - n3 - Label.lineHeight - softKeyMargin) / inputFields.length;
                sprites[173].drawAt(graphics, Config.screenWidth - sprites[173].width >> 1, n3);
                sprites[174].drawAt(graphics, Config.screenWidth - sprites[174].width >> 1, n3 + n5);
                sprites[176].drawAt(graphics, Config.screenWidth - sprites[176].width >> 1, n3 + (n5 << 1));
                sprites[178].drawAt(graphics, Config.screenWidth - sprites[178].width >> 1, n3 + n5 * 3);
                final int n6 = n3 + (Label.lineHeight + 2);
                int n7 = inputFields.length;
                while (--n7 >= 0) {
                    inputFields[n7].draw(graphics, Config.screenWidth - inputFields[n7].width >> 1, n6 + n5 * n7, selectedField == n7);
                }
                drawSoftKeys(graphics, 112, 12);
                return;
            }
            case 59: {
                drawBackground(graphics);
                sprites[177].drawAt(graphics, -199, Label.margin >> 1);
                final int n8 = Label.margin + Label.lineHeight;
                final int n10 = (Config.screenHeight - n8 - Label.lineHeight - softKeyMargin) / 4;
                sprites[176].drawAt(graphics, Config.screenWidth - sprites[176].width >> 1, n8);
                sprites[178].drawAt(graphics, Config.screenWidth - sprites[178].width >> 1, n8 + n10);
                final int n11 = n8 + (Label.lineHeight + 2);
                int n12 = inputFields.length;
                while (--n12 >= 0) {
                    inputFields[n12].draw(graphics, Config.screenWidth - inputFields[n12].width >> 1, n11 + n10 * n12, selectedField == n12);
                }
                drawSoftKeys(graphics, 112, 12);
                return;
            }
            case 60:
                drawBackground(graphics, false, false);
                if (missionStep > 0) {
                    graphics.setColor(15990663);
                    graphics.drawRect(0, Config.screenHeight - Label.lineHeight - 1, Config.screenWidth - 1, Label.lineHeight);
                    graphics.setColor(16748544);
                    graphics.fillRect(2, Config.screenHeight - Label.lineHeight + 1, (Config.screenWidth - 4) * missionProgress / 100,
                            Label.lineHeight - 3);
                    sprites[107].drawAt(graphics, -199, Config.screenHeight - Label.lineHeight);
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
                sprites[177].drawAt(graphics, -199, Label.margin >> 1);
                final int n13 = Label.margin + Label.lineHeight;
                final int n15 = (Config.screenHeight - n13 - Label.lineHeight - softKeyMargin) / inputFields.length;
                sprites[173].drawAt(graphics, Config.screenWidth - sprites[173].width >> 1, n13);
                sprites[174].drawAt(graphics, Config.screenWidth - sprites[174].width >> 1, n13 + n15);
                sprites[178].drawAt(graphics, Config.screenWidth - sprites[178].width >> 1, n13 + n15 * 2);
                final int n16 = n13 + (Label.lineHeight + 2);
                int n17 = inputFields.length;
                while (--n17 >= 0) {
                    inputFields[n17].draw(graphics, Config.screenWidth - inputFields[n17].width >> 1, n16 + n15 * n17, selectedField == n17);
                }
                drawSoftKeys(graphics, 112, 12);
                return;
            }
            case 64: {
                drawBackground(graphics);
                sprites[177].drawAt(graphics, -199, Label.margin >> 1);
                final int n18 = Label.margin + Label.lineHeight;
                sprites[178].drawAt(graphics, Config.screenWidth - sprites[178].width >> 1, n18);
                final int n19 = n18 + (Label.lineHeight + 2);
                inputFields[0].draw(graphics, Config.screenWidth - inputFields[0].width >> 1, n19, true);
                drawSoftKeys(graphics, 112, 12);
                return;
            }
            case 109:
                if (needsRedraw) {
                    drawBackground(graphics);
                    sprites[5].drawAt(graphics, -199, Label.margin >> 1);
                    extrasMenu.draw(graphics);
                    drawSoftKeys(graphics, 7, 8);
                    needsRedraw = false;
                    return;
                }
                break;
            case 110:
                drawBackground(graphics);
                sprites[30].drawWrapped(graphics, Config.screenWidth - sprites[30].textWidth >> 1, selectorStartY, sprites[30].textWidth);
                nameField.draw(graphics, nameFieldX, selectorY + Label.lineHeight, true);
                drawSoftKeys(graphics, 13, 12);
                return;
            case 111:
                if (needsRedraw) {
                    drawBackground(graphics);
                    sprites[207].drawAt(graphics, -199, Label.margin >> 1);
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
                    final int n20 = durationMenu.offsetY + durationMenu.getHeight() + Label.lineHeight;
                    final int n21 = sprites[44].drawAt(graphics, Label.charWidth, n20) + Label.charWidth;
                    Label.drawText(graphics, formatMoney((int) GameData.purchaseCosts[durationMenu.selected]), n21, n20);
                    drawSoftKeys(graphics, 7, 8);
                    needsRedraw = false;
                    return;
                }
                break;
            case 113:
                if (needsRedraw) {
                    drawBackground(graphics);
                    sprites[31].drawAt(graphics, -199, Label.margin >> 1);
                    sprites[208].drawWrapped(graphics, Config.screenWidth - sprites[208].textWidth >> 1, priceY, sprites[208].textWidth);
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
                        optionsMenu.offsetY = (short) (logoY + logoImage.getHeight()
                                + (Config.screenHeight - logoY - logoImage.getHeight() - optionsMenu.getHeight() - Label.margin) / 2);
                    } else {
                        optionsMenu.layout(-1, -2);
                    }
                    drawLogo(graphics);
                    optionsMenu.draw(graphics);
                    drawSoftKeys(graphics, 7, 8);
                    needsRedraw = false;
                    return;
                }
                break;
            case 118:
                drawBackground(graphics);
                hintText.drawWrapped(graphics, Config.screenWidth - hintText.textWidth >> 1, hintY, hintText.textWidth);
                drawSoftKeys(graphics, 9, 10);
                return;
            case 120: {
                drawBackground(graphics, missionStep == 2, missionStep == 2);
                int n22 = Label.margin >> 1;
                if (missionStep >= 0) {
                    int n23 = 296;
                    if (GameScreen.levelIndex < 13) {
                        n23 = 296;
                    } else if (GameScreen.levelIndex >= 13 && GameScreen.levelIndex < 24) {
                        n23 = 297;
                    } else if (GameScreen.levelIndex >= 24) {
                        n23 = 298;
                    }
                    sprites[n23].drawAt(graphics, -199, n22);
                    n22 += Label.lineHeight;
                    sprites[216 + GameScreen.levelIndex].drawAt(graphics, -199, n22);
                    n22 += Label.lineHeight;
                    sprites[256 + GameScreen.levelIndex].drawPadded(graphics, Label.charWidth << 1, n22 + 16);
                    if (missionStep != 2) {
                        graphics.setColor(15990663);
                        graphics.drawRect(0, Config.screenHeight - Label.lineHeight - 1, Config.screenWidth - 1, Label.lineHeight);
                        graphics.setColor(16748544);
                        graphics.fillRect(2, Config.screenHeight - Label.lineHeight + 1, (Config.screenWidth - 4) * missionProgress / 100,
                                Label.lineHeight - 3);
                        sprites[107].drawAt(graphics, -199, Config.screenHeight - Label.lineHeight);
                    }
                }
                if (missionStep == 2) {
                    final Sprite sprite;
                    (sprite = SceneLoader.units[0][0].sprite).setFrame(0);
                    sprite.setPosition((short) (Config.screenWidth >> 1), (short) (n22 + 8));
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
                sprites[201].drawAt(graphics, -199, Label.margin >> 1);
                final Label textItem;
                (textItem = new Label(formatMoney((int) coins))).drawAt(graphics,
                        (Config.screenWidth >> 1) - textItem.width - Label.charWidth, Label.lineHeight << 1);
                final short selected;
                if ((selected = smsPriceMenu.selected) >= 0) {
                    final short n24 = selected == unlimitedIndex ? (short) 10 : rewardValues[selected];
                    Label.drawText(graphics, "+ " + formatMoney((int) n24), Config.screenWidth >> 1, Label.lineHeight << 1);
                    smsPriceMenu.draw(graphics);
                    drawSoftKeys(graphics, 7, 12);
                    return;
                }
                drawSoftKeys(graphics, -1, 12);
                return;
            }
            default:
                break;
        }
    }

    public static void drawSoftKeys(final Graphics graphics, final int n, final int n2) {
        final int n3 = Config.screenHeight - Label.margin - softKeyMargin;
        if (n >= 0) {
            int n4 = softKeyMargin + (60 - sprites[n].width >> 1);
            if (Config.showKeyLabels) {
                n4 = starPrefix.drawAt(graphics, n4, n3);
            }
            sprites[n].drawAt(graphics, n4, n3);
        }
        if (n2 >= 0) {
            final int n5;
            if (Config.showKeyLabels) {
                n5 = hashPrefix.width;
            } else {
                n5 = 0;
            }
            int n6 = Config.screenWidth - sprites[n2].width - (60 - sprites[n2].width >> 1) + n5;
            if (Config.showKeyLabels) {
                n6 = hashPrefix.drawAt(graphics, n6, n3);
            }
            sprites[n2].drawAt(graphics, n6, n3);
        }
    }

    private static boolean loadTexts(final String s) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(Midlet.getResourceStream("/res/" + s));
            final short[][] table = readSprites(dataInputStream);
            dataInputStream.close();
            sprites = new Label[table.length];
            int n = table.length;
            while (--n >= 0) {
                sprites[n] = new Label(table[n]);
            }
            System.gc();
            return true;
        } catch (Exception ex) {
            System.out.println("error: " + ex);
            return false;
        }
    }

    private static short[][] readSprites(final DataInputStream dataInputStream) {
        try {
            final short[][] table = new short[dataInputStream.readShort()][];
            for (int i = 0; i < table.length; ++i) {
                final short n2 = dataInputStream.readShort();
                table[i] = new short[n2];
                for (int j = 0; j < n2; ++j) {
                    table[i][j] = dataInputStream.readShort();
                }
            }
            return table;
        } catch (Exception ex) {
            System.out.println("error: " + ex);
            return (short[][]) null;
        }
    }

    public static void save(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeByte(Config.languageIndex);
        dataOutputStream.writeBoolean(hasSavedGame);
        dataOutputStream.writeBoolean(Config.soundOn);
        dataOutputStream.writeBoolean(Config.musicOn);
        dataOutputStream.writeBoolean(Config.vibrateOn);
        dataOutputStream.writeBoolean(Config.notifyOn);
        dataOutputStream.writeBoolean(gameLocked);
        dataOutputStream.writeBoolean(trialActive);
        if (lastRunTime == 0L) {
            lastRunTime = System.currentTimeMillis();
        }
        dataOutputStream.writeLong(lastRunTime);
        dataOutputStream.writeLong(expireTime);
        final byte length = (byte) GameScreen.playerName.length();
        dataOutputStream.writeByte(length);
        if (length > 0) {
            dataOutputStream.write(GameScreen.playerName.getBytes());
        }
        dataOutputStream.writeShort(coins);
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
        if ((byte1 = dataInputStream.readByte()) > 0) {
            final byte[] array = new byte[byte1];
            dataInputStream.read(array, 0, byte1);
            GameScreen.playerName = new String(array);
        } else {
            GameScreen.playerName = "";
        }
        coins = dataInputStream.readShort();
        final byte byte2;
        if ((byte2 = dataInputStream.readByte()) > 2) {
            ImageCache.reportError("RMS: " + byte2 + "> max sup.: " + 2);
            return;
        }
        if (byte2 == 2) {
            readCore(dataInputStream);
            readNames(dataInputStream);
            readMissionState(dataInputStream);
            readTimeLimits(dataInputStream);
            return;
        }
        if (byte2 == 2) {
            readCore(dataInputStream);
            readNames(dataInputStream);
            readMissionState(dataInputStream);
            return;
        }
        if (byte2 == 1) {
            readCore(dataInputStream);
            readNames(dataInputStream);
            return;
        }
        if (byte2 == 0) {
            readCore(dataInputStream);
            return;
        }
        ImageCache.reportError("RMS not sup.: " + byte2);
    }

    private static void readTimeLimits(final DataInputStream dataInputStream) throws Exception {
        teamCountB = dataInputStream.readShort();
        enemyCountB = dataInputStream.readShort();
        mpTimeLimit = dataInputStream.readShort();
        scoreTargetMp = dataInputStream.readShort();
        enemyCountMp = dataInputStream.readShort();
        unitCountSolo = dataInputStream.readShort();
    }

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

    private static void readNames(final DataInputStream dataInputStream) throws Exception {
        savedNameCount = dataInputStream.readShort();
        for (int i = 0; i < savedNameCount; ++i) {
            final byte byte1;
            final byte[] bytes = new byte[byte1 = dataInputStream.readByte()];
            dataInputStream.read(bytes, 0, byte1);
            savedNames[i] = new String(bytes);
        }
    }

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

    public static boolean recordStoreExists(final String s) {
        try {
            RecordStore.openRecordStore(s, false).closeRecordStore();
        } catch (RecordStoreFullException ex) {
        } catch (RecordStoreNotFoundException ex2) {
            return false;
        } catch (RecordStoreException ex3) {
            return false;
        }
        return true;
    }

    private static boolean resourceExists(final String s) {
        if (Midlet.getResourceStream("/res/" + s + ".png") != null) {
            return true;
        }
        return false;
    }

    private static void loadRecords(final String s, final Vector vector) {
        RecordStore openRecordStore = null;
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            openRecordStore = RecordStore.openRecordStore(s, false);
            final byte[] record = openRecordStore.getRecord(1);
            byteArrayInputStream = new ByteArrayInputStream(record);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            // Entries are read until the end of the record throws.
            while (true) {
                final MapEntry pendingCommand = new MapEntry();
                final int int1 = dataInputStream.readInt();
                final StringBuffer sb = new StringBuffer();
                for (int i = 0; i < int1; ++i) {
                    sb.append(dataInputStream.readChar());
                }
                pendingCommand.path = sb.toString();
                final int int2 = dataInputStream.readInt();
                final StringBuffer sb2 = new StringBuffer();
                for (int j = 0; j < int2; ++j) {
                    sb2.append(dataInputStream.readChar());
                }
                pendingCommand.description = sb2.toString();
                final int int3 = dataInputStream.readInt();
                final StringBuffer sb3 = new StringBuffer();
                for (int k = 0; k < int3; ++k) {
                    sb3.append(dataInputStream.readChar());
                }
                pendingCommand.title = sb3.toString();
                final int int4 = dataInputStream.readInt();
                final StringBuffer sb4 = new StringBuffer();
                for (int l = 0; l < int4; ++l) {
                    sb4.append(dataInputStream.readChar());
                }
                pendingCommand.version = sb4.toString();
                vector.addElement(pendingCommand);
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (openRecordStore != null) {
                    openRecordStore.closeRecordStore();
                }
            } catch (Exception ex2) {}
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception ex3) {}
            try {
                if (byteArrayInputStream != null) {
                    byteArrayInputStream.close();
                }
            } catch (Exception ex4) {}
            System.gc();
        }
    }

    private static void saveRecords(final String s, final Vector vector) {
        RecordStore openRecordStore = null;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        byte[] array = null;
        try {
            openRecordStore = RecordStore.openRecordStore(s, true);
        } catch (RecordStoreFullException ex) {
            ex.printStackTrace();
        } catch (RecordStoreNotFoundException ex2) {
            ex2.printStackTrace();
        } catch (RecordStoreException ex3) {
            ex3.printStackTrace();
        }
        try {
            for (int i = 0; i < vector.size(); ++i) {
                final String path = ((MapEntry) vector.elementAt(i)).path;
                dataOutputStream.writeInt(path.length());
                for (int j = 0; j < path.length(); ++j) {
                    dataOutputStream.writeChar(path.charAt(j));
                }
                final String description = ((MapEntry) vector.elementAt(i)).description;
                dataOutputStream.writeInt(description.length());
                for (int k = 0; k < description.length(); ++k) {
                    dataOutputStream.writeChar(description.charAt(k));
                }
                final String title = ((MapEntry) vector.elementAt(i)).title;
                dataOutputStream.writeInt(title.length());
                for (int l = 0; l < title.length(); ++l) {
                    dataOutputStream.writeChar(title.charAt(l));
                }
                final String version = ((MapEntry) vector.elementAt(i)).version;
                dataOutputStream.writeInt(version.length());
                for (int n = 0; n < version.length(); ++n) {
                    dataOutputStream.writeChar(version.charAt(n));
                }
            }
            array = byteArrayOutputStream.toByteArray();
        } catch (IOException ex4) {
            ex4.printStackTrace();
        }
        try {
            openRecordStore.setRecord(1, array, 0, array.length);
        } catch (Exception ex5) {
            try {
                openRecordStore.addRecord(array, 0, array.length);
            } catch (Exception ex6) {}
        } finally {
            try {
                if (openRecordStore != null) {
                    openRecordStore.closeRecordStore();
                }
            } catch (Exception ex7) {}
            try {
                dataOutputStream.close();
            } catch (Exception ex8) {}
            try {
                byteArrayOutputStream.close();
            } catch (Exception ex9) {}
            System.gc();
        }
    }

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
            if (httpConnection.getResponseCode() != 200) {
                if (httpConnection.getResponseCode() == 404) {
                    responseCode = 404;
                    centerLabel = sprites[312];
                } else {
                    responseCode = 666;
                    centerLabel = sprites[313];
                }
                setState((byte) 55, null);
                return (short) responseCode;
            }
            inputStream = ((InputConnection) httpConnection).openInputStream();
            dataInputStream = new DataInputStream(inputStream);
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                // Copy the response until the stream ends.
                while (true) {
                    dataOutputStream.writeByte(dataInputStream.readByte());
                }
            } catch (IOException ex2) {
                RecordStore openRecordStore = null;
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                try {
                    openRecordStore = RecordStore.openRecordStore("listInet", true);
                } catch (RecordStoreFullException ex3) {
                } catch (RecordStoreNotFoundException ex4) {
                } catch (RecordStoreException ex5) {}
                try {
                    openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
                } catch (Exception ex6) {
                    try {
                        openRecordStore.addRecord(byteArray, 0, byteArray.length);
                    } catch (Exception ex7) {}
                }
                byte[] record = null;
                try {
                    record = openRecordStore.getRecord(1);
                    openRecordStore.closeRecordStore();
                } catch (RecordStoreNotOpenException ex8) {
                } catch (InvalidRecordIDException ex9) {
                } catch (RecordStoreException ex10) {}
                byteArrayInputStream = new ByteArrayInputStream(record);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                final ResourceTable resourceTable = new ResourceTable(dataInputStream);
                inetList = new Vector();
                for (int i = 0; i < resourceTable.size(); ++i) {
                    final MapEntry pendingCommand = new MapEntry();
                    final String s;
                    if ((s = resourceTable.get("map" + i)) != null) {
                        pendingCommand.path = ImageCache.decodeCyrillic(s);
                    }
                    final String s2;
                    if ((s2 = resourceTable.get("mapDescription" + i)) != null) {
                        pendingCommand.description = ImageCache.decodeCyrillic(s2);
                    }
                    final String s3;
                    if ((s3 = resourceTable.get("mapName" + i)) != null) {
                        pendingCommand.title = ImageCache.decodeCyrillic(s3);
                    }
                    final String s4;
                    if ((s4 = resourceTable.get("mapVersion" + i)) != null) {
                        pendingCommand.version = ImageCache.decodeCyrillic(s4);
                        inetList.addElement(pendingCommand);
                    }
                }
            }
        } catch (Exception ex) {
            // no answer at all (no connection): the network error message, as for a map
            responseCode = 666;
            centerLabel = sprites[313];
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
                    ((Connection) httpConnection).close();
                }
            } catch (Exception ex11) {}
            System.gc();
        }
        return (short) responseCode;
    }

    private static void removeDuplicates() {
        for (int i = 0; i < rmsList.size(); ++i) {
            int n = 0;
            while (n < inetList.size()) {
                if (((MapEntry) rmsList.elementAt(i)).path.equals(((MapEntry) inetList.elementAt(n)).path)) {
                    inetList.removeElementAt(n);
                    continue;
                }
                ++n;
            }
        }
    }

    private static Vector filterMaps(final Vector vector, final byte b) {
        final Vector obj = new Vector();
        if (vector != null) {
            switch (b) {
                case 0: {
                    final String prefix = "dtb_";
                    for (byte b2 = 0; b2 < vector.size(); ++b2) {
                        if (((MapEntry) vector.elementAt(b2)).path.indexOf(prefix) == -1) {
                            obj.addElement(vector.elementAt(b2));
                        }
                    }
                    break;
                }
                case 1: {
                    final String prefix = "dtb_";
                    for (byte b2 = 0; b2 < vector.size(); ++b2) {
                        if (((MapEntry) vector.elementAt(b2)).path.indexOf(prefix) != -1) {
                            obj.addElement(vector.elementAt(b2));
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return obj;
    }

    private static String readRecordField(final String s, final String str) {
        RecordStore openRecordStore = null;
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            openRecordStore = RecordStore.openRecordStore(s, false);
            final byte[] record = openRecordStore.getRecord(1);
            byteArrayInputStream = new ByteArrayInputStream(record);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            return new ResourceTable(dataInputStream).get(str);
        } catch (RecordStoreFullException ex) {
            return null;
        } catch (RecordStoreNotFoundException ex2) {
            return null;
        } catch (RecordStoreException ex3) {
            return null;
        } finally {
            try {
                if (openRecordStore != null) {
                    openRecordStore.closeRecordStore();
                }
            } catch (Exception ex4) {}
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception ex5) {}
            try {
                if (byteArrayInputStream != null) {
                    byteArrayInputStream.close();
                }
            } catch (Exception ex6) {}
            System.gc();
        }
    }

    public static void buildLevelList() {
        inetList = new Vector();
        rmsList = new Vector();
        loadRecords("listINET", inetList);
        loadRecords("listRMS", rmsList);
        removeDuplicates();
        inetFiltered = filterMaps(inetList, BluetoothController.gameMode);
        rmsFiltered = filterMaps(rmsList, BluetoothController.gameMode);
        final Label[] array = new Label[GameScreen.getTrackList(BluetoothController.gameMode).length + rmsFiltered.size()
                + inetFiltered.size() + 1];
        int i;
        for (i = 0; i < GameScreen.getTrackList(BluetoothController.gameMode).length; ++i) {
            if (BluetoothController.gameMode == 0) {
                array[i] = sprites[188 + i + 1];
            } else {
                array[i] = sprites[191 + i + 1];
            }
        }
        for (int j = 0; j < rmsFiltered.size(); ++j) {
            array[i] = new Label(((MapEntry) rmsFiltered.elementAt(j)).title);
            ++i;
        }
        for (int n = 0; n < inetFiltered.size(); ++n) {
            array[i] = new Label(((MapEntry) inetFiltered.elementAt(n)).title);
            ++i;
        }
        array[i] = sprites[188];
        levelListMenu = new Menu(array);
        levelListMenu.layout(-1, Label.lineHeight * 3);
    }

    private static short downloadMap(final String str) {
        HttpConnection httpConnection = null;
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        int responseCode = 0;
        try {
            httpConnection = (HttpConnection) Connector.open(levelsUrl + str);
            httpConnection.setRequestMethod("GET");
            if (httpConnection.getResponseCode() != 200) {
                if (httpConnection.getResponseCode() == 404) {
                    responseCode = 404;
                    centerLabel = sprites[312];
                } else {
                    responseCode = 666;
                    centerLabel = sprites[313];
                }
                setState((byte) 55, null);
                return (short) responseCode;
            }
            inputStream = ((InputConnection) httpConnection).openInputStream();
            dataInputStream = new DataInputStream(inputStream);
            try {
                while (true) {
                    dataOutputStream.writeByte(dataInputStream.readByte());
                }
            } catch (IOException ex2) {
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                final RecordStore openRecordStore = RecordStore.openRecordStore(str, true);
                try {
                    openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
                } catch (Exception ex3) {
                    openRecordStore.addRecord(byteArray, 0, byteArray.length);
                } finally {
                    openRecordStore.closeRecordStore();
                }
            }
        } catch (RecordStoreException ex5) {
            // the phone could not store it (memory full): an error, and nothing is bought
            responseCode = 507;
            centerLabel = sprites[330];
            setState((byte) 55, null);
        } catch (Exception ex8) {
            // no answer at all (no connection): the network error message, not a download of nothing
            responseCode = 666;
            centerLabel = sprites[313];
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
                    ((Connection) httpConnection).close();
                }
            } catch (Exception ex9) {}
            System.gc();
        }
        return (short) responseCode;
    }

    public static int getScore() {
        return GameScreen.bestScore;
    }

    public static void stopMusic() {
        if (SoundPlayer.ready) {
            soundPlayer.stopAll();
        }
    }

    public static void resume() {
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
        Achievements.save(false);
        soundPlayer.releaseAll();
    }

    private static void showDialog(final Label title, final Label text) {
        titleItem = title;
        dialogText = text;
        dialogText.layout(Config.screenWidth - padding * 2, Config.screenHeight - 20 - (Label.lineHeight << 1));
        setState((byte) 15, null);
        needsRedraw = true;
    }

    public static void showCost(final short n) {
        savedState = screenState;
        savedMenu = currentMenu;
        hintText = new Label("");
        hintText.append(sprites[202]);
        hintText.append(new Label(" " + formatMoney(n - coins)));
        hintY = hintText.layout(Config.screenWidth - (Label.charWidth << 2), 0);
        hintY *= Label.lineHeight;
        hintY = Config.screenHeight - hintY >> 1;
        screenState = 118;
        currentMenu = null;
    }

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

    private static String formatMoney(final int n) {
        final int n2 = n * ingameMultiplier;
        return "" + (currencyFirst ? "" : currencyLabel) + n2 / 100 + "." + (n2 % 100 < 10 ? "0" : "") + n2 % 100
                + (currencyFirst ? currencyLabel : "");
    }

    private static void showNameInput() {
        sprites[30].layout(Config.screenWidth - (Label.charWidth << 1), 0);
        final int n = sprites[30].layout(sprites[30].textWidth, 0) * Label.lineHeight;
        if ((Config.screenHeight >> 1) - (Label.lineHeight >> 1) >= n) {
            selectorY = (Config.screenHeight >> 1) - (Label.lineHeight >> 1);
            selectorStartY = selectorY - n;
        } else {
            selectorStartY = 2;
            selectorY = selectorStartY + n;
        }
        setState((byte) 110, null);
    }
}
