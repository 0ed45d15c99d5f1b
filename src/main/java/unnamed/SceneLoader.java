/*
 * Builds a playable scene from a key/value table and then serves the running game from static
 * state. loadScene opens the table and lists the image resources the scene needs. initScene,
 * called after those images are cached, reads map size and rules, builds the tile and entity
 * grids, places bonuses, scenery, battle units and waypoints, and then drops the table. During
 * play, other code calls the tile queries, respawn pickers, collision test, win check and draw;
 * all of them work on the same static fields, which are also shared with GameScreen, TileMap and
 * BluetoothController. mapLayers is the [layer][x][y] grid of entities per cell, and units is the
 * [group][slot] table of battle units, in which null marks a removed unit.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * All members are static, so the loaded scene is global state; loading a new scene overwrites the
 * previous one field by field.
 */
public final class SceneLoader {
   /**
    * Filled by loadScene: the tileset name at index 0, then tank skins, then scenery object names,
    * then GameData.extraResources.
    */
   public static String[] resourceNames = null;
   /**
    * Indexed [layer][x][y] in map cells; loadMap allocates five layers of mapWidth × mapHeight.
    * Layer 0 holds bonuses, scenery and craters, layer 1 holds battle units, and draw also reads
    * layer 3.
    */
   public static Entity[][][] mapLayers = null;
   /**
    * Read from mapW; mapWidth and mapHeight must both be positive, or loadMap allocates no grids
    * at all.
    */
   public static short mapWidth;
   public static short mapHeight;
   public static byte maxPercent = 100;
   public static String mapName;
   public static String tilesetName;
   /**
    * Rows are groups and columns are slots; rows may have different lengths, and removeTank nulls
    * a slot when its unit is taken out.
    */
   public static BattleUnit[][] units = null;
   /**
    * Stays -1 until loadUnits reads tGroup; it is the number of config groups that follow the
    * player groups in units.
    */
   public static short groupCount = -1;
   /**
    * One {x, y} pair per point; filled only in multiplayer, by loadWayPoints.
    */
   public static short[][] wayPoints = null;
   /**
    * Held in milliseconds; 0 means that the scene has no time rule.
    */
   public static long timeLimit = 0L;
   /**
    * Kill count that ends a multiplayer match outside gameMode 1; 0 turns this check off.
    */
   public static short scoreLimit = 30;
   /**
    * Each row is {config unit id, group, slot}; bindRuleTargets fills group and slot when the unit
    * with that id is placed into units.
    */
   public static short[][] aliveInTime = null;
   /**
    * Read by isInside as {left, top, width, height} in cells.
    */
   public static short[] insideArea = null;
   /**
    * Raw ids from insideWho; checkWinCondition loops over this array's length while it reads rows
    * of insideWho.
    */
   public static short[] insideWhoIds = null;
   /**
    * Same row layout as aliveInTime: {unit id, group, slot}.
    */
   public static short[][] insideWho = null;
   public static boolean insideOurTank = false;
   /**
    * Scratch array that holds the split result of whichever rule list readMapParams is currently
    * parsing.
    */
   public static String[] parsedValues = null;
   /**
    * Rows of {unit id, group, slot}; loadTeamUnits replaces the whole table with two rows that
    * point at the two bases.
    */
   public static short[][] mustDie = null;
   /**
    * Converted from seconds to milliseconds by readMapParams.
    */
   public static long dieInTime = 0L;
   public static short[] dieInTimeWho = null;
   /**
    * Rectangle laid out like insideArea, used by the dieinoutside rule; resetRules sets it to
    * null.
    */
   public static short[] outsideArea = new short[4];
   /**
    * Rows of {unit id, group, slot}; readMapParams fills only column 0.
    */
   public static short[][] dieInOutsideWho = null;
   public static boolean killThemAll = false;
   /**
    * One flag per map cell; it is reallocated with every map and set by markVisited.
    */
   private static boolean[][] visited = null;
   /**
    * Indexed like GameData.skinNames; applySkin copies the matching entry into a unit's tileTime,
    * so this array needs an entry for every skin index used.
    */
   public static short[] defaultSpeeds = new short[]{1000, 1000, 1000, 950, 950, 950, 900, 900, 900, 900, 2000, 1000, 950, 950, 2000, 2000, 2000};
   /**
    * Must be set before initScene, because loadMap calls its loadMap and hitTile calls its
    * recreateMap.
    */
   public static TileMap mapView = null;
   /**
    * Tile ids below this value have entries in rateValues and transitions; the tile queries give
    * ids above it no entry of their own.
    */
   public static short tileCount;
   public static String[] rateStrings = null;
   public static String[] transitionStrings = null;
   /**
    * rateValues and transitions are parallel arrays indexed by tile id and parsed from the rates
    * and transitions lists.
    */
   public static short[] rateValues = null;
   public static short[] transitions = null;
   /**
    * Matches the thirteen cases (0 to 12) of the switch in loadBonuses.
    */
   private static byte bonusTypeCount = 13;
   public static short respawnCount = 0;
   /**
    * One {x, y} pair per respawn point; respawnUsed holds a flag for each point at the same index.
    */
   public static short[][] respawnPoints = null;
   public static boolean[] respawnUsed = null;
   public static Random random = new Random();
   /**
    * Output of the respawn pickers; they also read it to avoid choosing the current point again
    * when they free used points.
    */
   public static short respawnX = 1;
   public static short respawnY = 1;
   /**
    * Set by loadScene and cleared by initScene, so initScene only works once per loadScene.
    */
   public static ResourceTable config = null;
   /**
    * Number of battle units drawn by the last call to draw.
    */
   public static short visibleCount = 0;

   /**
    * Runs the load steps in a fixed order: rules, then map grids, then bonuses and scenery on
    * layer 0, then units on layer 1. Each step writes into the grids that the step before it
    * allocated.
    */
   public static void initScene() {
      // Without a table from loadScene nothing is loaded and only an error is reported.
      if(config != null) {
         long matchTime = timeLimit; // multiplayer: set by the match menu before loading
         // resetRules clears timeLimit along with the other rules, so the value is saved first and
         // put back afterwards.
         resetRules();
         timeLimit = matchTime;
         // Map size and tile lists must be read first, because loadMap needs mapWidth, mapHeight,
         // mapName, tilesetName and the rate strings.
         readMapParams(config);
         loadMap(mapName, tilesetName);
         loadBonuses(config);
         loadEnvironment(config);
         // A multiplayer game in gameMode 1 uses teams with bases and guns; every other game reads
         // per-tank entries through loadUnits.
         if(GameScreen.multiplayer && BluetoothController.gameMode == 1) {
            loadTeamUnits(config);
         } else {
            loadUnits(config);
         }

         if(GameScreen.multiplayer) {
            loadWayPoints(config);
         }

         // The table is released here and garbage collection is requested, so a second initScene
         // without a new loadScene only reports an error.
         config = null;
         System.gc();
      } else {
         ImageCache.reportError("No loaded scene cfg");
      }

   }

   /**
    * Opens the named table and collects every image the scene will draw, so that they can be
    * loaded before initScene. The result goes into resourceNames; nothing is placed on a map here.
    */
   public static void loadScene(String sceneName) {
      config = new ResourceTable(sceneName, false);
      short tankCount = (short)config.getInt("tCount", 0);
      // Fixed room for 50 skin names; skinCount counts the entries in use.
      String[] skins = new String[50];
      short skinCount = 0;
      byte objectCount = 0;
      String[] objects = new String[GameData.objectNames.length];
      // In multiplayer every skin of the chosen tank class is added; with tankClass 1 and
      // skinsPerClass 3, for example, skinNames[3] to skinNames[5] are added.
      if(GameScreen.multiplayer) {
         for(byte index = (byte)(GameScreen.tankClass * GameScreen.skinsPerClass); index < (GameScreen.tankClass + 1) * GameScreen.skinsPerClass; ++index) {
            skins[skinCount] = GameData.skinNames[index];
            ++skinCount;
         }
      }

      if(GameScreen.teamCount > 0) {
         for(short team = 0; team < GameScreen.teamCount; ++team) {
            boolean isNew = true;
            // Every pass of this loop reads the same tCl0Skin key.
            String skin = config.get(new StringBuffer().append("tCl0").append("Skin").toString());

            for(short known = 0; known < GameScreen.teamCount; ++known) {
               // A skin that equals one already listed, or a missing skin, is not added again.
               if(skins[known] != null && skins[known].equals(skin) || skin == null) {
                  isNew = false;
                  break;
               }
            }

            if(isNew) {
               skins[skinCount] = skin;
               ++skinCount;
            }
         }
      }

      if(tankCount > 0) {
         for(short tank = 0; tank < tankCount; ++tank) {
            boolean isNew = true;
            // Tanks use keys with the prefix t plus their number, so tank 2 reads t2Skin.
            String prefix = new StringBuffer().append("t").append(tank).toString();
            String skin = config.get(new StringBuffer().append(prefix).append("Skin").toString());

            // The duplicate test only checks the first tankCount entries of skins.
            for(short known = 0; known < tankCount; ++known) {
               if(skins[known] != null && skins[known].equals(skin)) {
                  isNew = false;
                  break;
               }
            }

            if(isNew) {
               skins[skinCount] = skin;
               ++skinCount;
            }
         }
      }

      // A scenery object is needed when the table has an X key for its name, such as the object
      // name followed by X.
      for(byte index = 0; index < GameData.objectNames.length; ++index) {
         if(config.get(new StringBuffer().append(GameData.objectNames[index]).append("X").toString()) != null) {
            objects[objectCount] = GameData.objectNames[index];
            ++objectCount;
         }
      }

      // Team games always add skinNames[16], and they add skinNames[10] or skinNames[15] only when
      // the map places guns or dzots of either colour.
      if(BluetoothController.gameMode == 1) {
         skins[skinCount] = GameData.skinNames[16];
         ++skinCount;
         if(config.get("blueGunX") != null || config.get("redGunX") != null) {
            skins[skinCount] = GameData.skinNames[10];
            ++skinCount;
         }

         if(config.get("blueDzotX") != null || config.get("redDzotX") != null) {
            skins[skinCount] = GameData.skinNames[15];
            ++skinCount;
         }
      }

      tilesetName = config.get("tileset");
      // The old array is dropped and garbage collection is requested before the new array is
      // allocated.
      resourceNames = null;
      System.gc();
      // Layout: one tileset entry, then the skins, then the objects, then the extra resources.
      resourceNames = new String[1 + skinCount + objectCount + GameData.extraResources.length];
      resourceNames[0] = tilesetName;

      // With skinCount 2 and objectCount 1, indices 1 and 2 take skins[0] and skins[1], index 3
      // takes objects[0], and index 4 onward take extraResources from 0.
      for(short index = 1; index < resourceNames.length; ++index) {
         if(index < skinCount + 1) {
            resourceNames[index] = skins[index - 1];
         } else if(index >= skinCount + 1 && index < skinCount + objectCount + 1) {
            resourceNames[index] = objects[index - 1 - skinCount];
         } else {
            resourceNames[index] = GameData.extraResources[index - 1 - skinCount - objectCount];
         }
      }

   }

   /**
    * Copies map parameters and win/lose rules from the table into the static fields. A list entry
    * that fails to parse is reported and keeps the default 0 in its slot; parsing then goes on
    * with the next entry.
    */
   private static void readMapParams(ResourceTable table) {
      mapWidth = (short)table.getInt("mapW", 0);
      mapHeight = (short)table.getInt("mapH", 0);
      mapName = table.get("mapName");
      tileCount = (short)table.getInt("numtile", 0);
      // The rates and transitions lists stay as strings here; loadMap turns them into numbers.
      rateStrings = ResourceTable.split(table.get("rates"));
      transitionStrings = ResourceTable.split(table.get("transitions"));
      // In multiplayer the time limit comes from the match setup and was restored by initScene, so
      // the table value is ignored.
      if(!GameScreen.multiplayer) {
         timeLimit = (long)table.getInt("timelim", 0);
         if(timeLimit > 0L) {
            // The table gives seconds, so a value of 90 becomes 90000 ms; the countdown starts
            // from the current frame time.
            timeLimit *= 1000L;
            GameScreen.timeLeft = timeLimit;
            GameScreen.lastTickTime = Midlet.frameStart;
         }
      }

      String insideValue;
      // Each rule below is optional: its fields stay at the values resetRules left unless its key
      // is present.
      if((insideValue = table.get("insideXY")) != null) {
         parsedValues = ResourceTable.split(insideValue);
         if(parsedValues != null) {
            insideArea = new short[parsedValues.length];

            for(short index = 0; index < parsedValues.length; ++index) {
               try {
                  insideArea[index] = Short.parseShort(parsedValues[index]);
               } catch (Exception e) {
                  ImageCache.reportError("ER10347");
               }
            }
         }
      }

      String aliveValue;
      if((aliveValue = table.get("aliveintime")) != null) {
         parsedValues = ResourceTable.split(aliveValue);
         if(parsedValues != null) {
            // Only the unit id is read; the group and slot columns start at 0 until
            // bindRuleTargets finds the unit.
            aliveInTime = new short[parsedValues.length][3];

            for(short index = 0; index < parsedValues.length; ++index) {
               try {
                  aliveInTime[index][0] = Short.parseShort(parsedValues[index]);
                  aliveInTime[index][1] = 0;
                  aliveInTime[index][2] = 0;
               } catch (Exception e) {
                  ImageCache.reportError("ER10346");
               }
            }
         }
      }

      String insideWhoValue;
      if((insideWhoValue = table.get("insideWho")) != null) {
         parsedValues = ResourceTable.split(insideWhoValue);
         if(parsedValues != null) {
            insideWhoIds = new short[parsedValues.length];
            // The same ids go into insideWhoIds and into column 0 of insideWho.
            insideWho = new short[parsedValues.length][3];

            for(short index = 0; index < parsedValues.length; ++index) {
               try {
                  insideWhoIds[index] = Short.parseShort(parsedValues[index]);
                  insideWho[index][0] = Short.parseShort(parsedValues[index]);
                  insideWho[index][1] = 0;
                  insideWho[index][2] = 0;
               } catch (Exception e) {
                  ImageCache.reportError("ER10348");
               }
            }
         }
      }

      // Only the value 1 turns the rule on; any other value, or a missing key, leaves it off.
      insideOurTank = table.getInt("insideOurTank", 0) == 1;
      String mustDieValue;
      if((mustDieValue = table.get("mustdie")) != null) {
         parsedValues = ResourceTable.split(mustDieValue);
         if(parsedValues != null) {
            mustDie = new short[parsedValues.length][3];

            for(short index = 0; index < parsedValues.length; ++index) {
               try {
                  mustDie[index][0] = Short.parseShort(parsedValues[index]);
                  mustDie[index][1] = 0;
                  mustDie[index][2] = 0;
               } catch (Exception e) {
                  ImageCache.reportError("ER10349");
               }
            }
         }
      }

      // A missing key gives 0, so this rule stays off.
      dieInTime = table.getInt("dieintime", 0);
      if(dieInTime > 0L) {
         dieInTime *= 1000L;
      }

      String dieInTimeValue;
      if((dieInTimeValue = table.get("dieintimeWho")) != null) {
         parsedValues = ResourceTable.split(dieInTimeValue);
         if(parsedValues != null) {
            dieInTimeWho = new short[parsedValues.length];

            for(short index = 0; index < parsedValues.length; ++index) {
               try {
                  dieInTimeWho[index] = Short.parseShort(parsedValues[index]);
               } catch (Exception e) {
                  ImageCache.reportError("ER10350");
               }
            }
         }
      }

      String outsideValue;
      if((outsideValue = table.get("dieinoutside")) != null) {
         parsedValues = ResourceTable.split(outsideValue);
         if(parsedValues != null) {
            // The array takes the length of the list, but isInside reads only the first four
            // entries.
            outsideArea = new short[parsedValues.length];

            for(short index = 0; index < parsedValues.length; ++index) {
               try {
                  outsideArea[index] = Short.parseShort(parsedValues[index]);
               } catch (Exception e) {
                  ImageCache.reportError("ER10351");
               }
            }
         }
      }

      String outsideWhoValue;
      if((outsideWhoValue = table.get("dieinoutsideWho")) != null) {
         parsedValues = ResourceTable.split(outsideWhoValue);
         if(parsedValues != null) {
            dieInOutsideWho = new short[parsedValues.length][3];

            for(short index = 0; index < parsedValues.length; ++index) {
               try {
                  // Group and slot stay 0 until bindRuleTargets fills them.
                  dieInOutsideWho[index][0] = Short.parseShort(parsedValues[index]);
               } catch (Exception e) {
                  ImageCache.reportError("ER10352");
               }
            }
         }
      }

      // As with insideOurTank, only the value 1 turns the rule on.
      killThemAll = table.getInt("killthemall", 0) == 1;
      String respawnXList = table.get("RespawnPointX");
      String respawnYList = table.get("RespawnPointY");
      // Respawn points need both lists. When their lengths differ, the method returns and
      // respawnCount keeps the value resetRules gave it.
      if(respawnXList != null && respawnYList != null) {
         String[] xValues = ResourceTable.split(respawnXList);
         String[] yValues = ResourceTable.split(respawnYList);
         short xCount = (short)xValues.length;
         short yCount = (short)yValues.length;
         if(xCount != yCount) {
            ImageCache.reportError("ER10354: Resp lengthX!=lengthY");
            return;
         }
         // respawnCount is set before parsing, so a point that fails to parse stays at {0, 0} and
         // is still used as a point.
         respawnCount = xCount;

         respawnPoints = new short[xCount][2];
         respawnUsed = new boolean[xCount];

         for(short index = 0; index < xCount; ++index) {
            try {
               respawnPoints[index][0] = Short.parseShort(xValues[index]);
               respawnPoints[index][1] = Short.parseShort(yValues[index]);
               respawnUsed[index] = false;
            } catch (Exception e) {
               ImageCache.reportError("ER10354: !Integer.parseInt( )");
            }
         }

      }
   }

   /**
    * Allocates the entity grids, hands the tile map to mapView and parses the tile tables. The
    * second part runs even when the first was skipped.
    */
   private static void loadMap(String map, String tileset) {
      if(mapWidth > 0 && mapHeight > 0 && map != null && tileset != null) {
         // The grids are allocated only when the map size and both names are valid; otherwise
         // mapLayers and visited keep whatever they held before.
         mapLayers = new Entity[5][mapWidth][mapHeight];
         visited = new boolean[mapWidth][mapHeight];
         // The same tileset image is passed twice to mapView.loadMap.
         Image image = ImageCache.getCachedImage(tileset);
         mapView.loadMap(map, image, image, mapWidth, mapHeight);

         // Every cell of all five layers is set to null before any object is placed.
         for(short layer = 0; layer < 5; ++layer) {
            for(short x = 0; x < mapWidth; ++x) {
               for(short y = 0; y < mapHeight; ++y) {
                  mapLayers[layer][x][y] = null;
               }
            }
         }
      } else {
         ImageCache.reportError("ERR...map isn't loaded. Check the basic parameters");
      }

      try {
         // Both lists must be present and of equal length; any entry that fails to parse ends the
         // whole loop through the catch below.
         if(rateStrings != null && transitionStrings != null && rateStrings.length == transitionStrings.length) {
            short count;
            rateValues = new short[count = (short)rateStrings.length];
            transitions = new short[count];

            for(short index = 0; index < count; ++index) {
               rateValues[index] = Short.parseShort(rateStrings[index]);
               transitions[index] = Short.parseShort(transitionStrings[index]);
            }
         } else {
            ImageCache.reportError("Error in the file *.txt in lines: 'rates' or 'transitions'");
         }
      } catch (Exception e) {
         ImageCache.reportError("Expected number, but you get");
      }

   }

   /**
    * Sets a unit's animation frame tables and flip index according to its skin, then sets its
    * speed and type from the skin's index in GameData.skinNames. It returns the same unit so
    * callers can chain it. skin must not be null, because its equals method is called first.
    */
   private static BattleUnit applySkin(BattleUnit unit, String skin) {
      // skinNames 9, 12 and 13 use the vehicle frames; 10 uses the gun frames; 14, 15 and 16 use
      // one static frame set; every other skin uses the tank frames.
      if(!skin.equals(GameData.skinNames[9]) && !skin.equals(GameData.skinNames[12]) && !skin.equals(GameData.skinNames[13])) {
         if(skin.equals(GameData.skinNames[10])) {
            unit.frameFacingUp = GameData.gunFrameFacingUp;
            unit.frameFacingDown = GameData.gunFrameFacingDown;
            unit.frameFacingSide = GameData.gunFrameFacingSide;
            unit.frameFiringUp = GameData.gunFrameFiringUp;
            unit.frameFiringDown = GameData.gunFrameFiringDown;
            unit.frameFiringSide = GameData.gunFrameFiringSide;
            unit.frameTurnUpToSide = GameData.gunFrameTurnUpToSide;
            unit.frameTurnDownToSide = GameData.gunFrameTurnDownToSide;
            unit.frameTurnSideToDown = GameData.gunFrameTurnSideToDown;
            unit.frameTurnLeftToRight = GameData.gunFrameTurnLeftToRight;
            unit.frameTurnUpToDown = GameData.gunFrameTurnUpToDown;
            unit.frameTurnSideToUp = GameData.gunFrameTurnSideToUp;
            unit.frameTurnRightToLeft = GameData.gunFrameTurnRightToLeft;
            unit.frameTurnDownToUp = GameData.gunFrameTurnDownToUp;
            unit.frameBurning = GameData.gunFrameBurning;
            unit.frameWreck = GameData.gunFrameWreck;
            // Gun and static skins use flip index 1; tank and vehicle skins use 3.
            unit.flipFrameIndex = 1;
         } else if(!skin.equals(GameData.skinNames[14]) && !skin.equals(GameData.skinNames[15]) && !skin.equals(GameData.skinNames[16])) {
            unit.frameFacingUp = GameData.tankFrameFacingUp;
            unit.frameFacingDown = GameData.tankFrameFacingDown;
            unit.frameFacingSide = GameData.tankFrameFacingSide;
            unit.frameFiringUp = GameData.tankFrameFiringUp;
            unit.frameFiringDown = GameData.tankFrameFiringDown;
            unit.frameFiringSide = GameData.tankFrameFiringSide;
            unit.frameTurnUpToSide = GameData.tankFrameTurnUpToSide;
            unit.frameTurnDownToSide = GameData.tankFrameTurnDownToSide;
            unit.frameTurnSideToDown = GameData.tankFrameTurnSideToDown;
            unit.frameTurnLeftToRight = GameData.tankFrameTurnLeftToRight;
            unit.frameTurnUpToDown = GameData.tankFrameTurnUpToDown;
            unit.frameTurnSideToUp = GameData.tankFrameTurnSideToUp;
            unit.frameTurnRightToLeft = GameData.tankFrameTurnRightToLeft;
            unit.frameTurnDownToUp = GameData.tankFrameTurnDownToUp;
            unit.frameBurning = GameData.tankFrameBurning;
            unit.frameWreck = GameData.tankFrameWreck;
            unit.flipFrameIndex = 3;
         } else {
            unit.frameFacingUp = GameData.staticFrames;
            unit.frameFacingDown = GameData.staticFrames;
            unit.frameFacingSide = GameData.staticFrames;
            unit.frameFiringUp = GameData.staticFrames;
            unit.frameFiringDown = GameData.staticFrames;
            unit.frameFiringSide = GameData.staticFrames;
            unit.frameTurnUpToSide = GameData.staticFrames;
            unit.frameTurnDownToSide = GameData.staticFrames;
            unit.frameTurnSideToDown = GameData.staticFrames;
            unit.frameTurnLeftToRight = GameData.staticFrames;
            unit.frameTurnUpToDown = GameData.staticFrames;
            unit.frameTurnSideToUp = GameData.staticFrames;
            unit.frameTurnRightToLeft = GameData.staticFrames;
            unit.frameTurnDownToUp = GameData.staticFrames;
            // Static skins have a separate end frame set for burning and wreck, while every other
            // state shares staticFrames.
            unit.frameBurning = GameData.staticEndFrames;
            unit.frameWreck = GameData.staticEndFrames;
            unit.flipFrameIndex = 1;
         }
      } else {
         unit.frameFacingUp = GameData.vehicleFrameFacingUp;
         unit.frameFacingDown = GameData.vehicleFrameFacingDown;
         unit.frameFacingSide = GameData.vehicleFrameFacingSide;
         unit.frameFiringUp = GameData.vehicleFrameFiringUp;
         unit.frameFiringDown = GameData.vehicleFrameFiringDown;
         unit.frameFiringSide = GameData.vehicleFrameFiringSide;
         unit.frameTurnUpToSide = GameData.vehicleFrameTurnUpToSide;
         unit.frameTurnDownToSide = GameData.vehicleFrameTurnDownToSide;
         unit.frameTurnSideToDown = GameData.vehicleFrameTurnSideToDown;
         unit.frameTurnLeftToRight = GameData.vehicleFrameTurnLeftToRight;
         unit.frameTurnUpToDown = GameData.vehicleFrameTurnUpToDown;
         unit.frameTurnSideToUp = GameData.vehicleFrameTurnSideToUp;
         unit.frameTurnRightToLeft = GameData.vehicleFrameTurnRightToLeft;
         unit.frameTurnDownToUp = GameData.vehicleFrameTurnDownToUp;
         unit.frameBurning = GameData.vehicleFrameBurning;
         unit.frameWreck = GameData.vehicleFrameWreck;
         unit.flipFrameIndex = 3;
      }

      // Every matching index is applied, so if a name appeared twice the last one would win. A
      // skin that is not in the list keeps the unit's tileTime and unitType unchanged.
      for(short index = 0; index < GameData.skinNames.length; ++index) {
         if(skin.equals(GameData.skinNames[index])) {
            unit.tileTime = defaultSpeeds[index];
            unit.unitType = (byte)index;
         }
      }

      return unit;
   }

   /**
    * Writes a unit's group and slot into every rule row whose id column equals unitId, so the win
    * checks can later find that unit in units. Only insideWho and aliveInTime matches set
    * isRuleTarget on the unit.
    */
   private static void bindRuleTargets(short unitId, short group, short slot, BattleUnit unit) {
      if(insideWho != null) {
         for(short index = 0; index < insideWho.length; ++index) {
            if(insideWho[index][0] == unitId) {
               insideWho[index][1] = group;
               insideWho[index][2] = slot;
               unit.isRuleTarget = true;
            }
         }
      }

      if(aliveInTime != null) {
         for(short index = 0; index < aliveInTime.length; ++index) {
            if(aliveInTime[index][0] == unitId) {
               aliveInTime[index][1] = group;
               aliveInTime[index][2] = slot;
               unit.isRuleTarget = true;
            }
         }
      }

      if(mustDie != null) {
         for(short index = 0; index < mustDie.length; ++index) {
            if(mustDie[index][0] == unitId) {
               mustDie[index][1] = group;
               mustDie[index][2] = slot;
            }
         }
      }

      if(dieInOutsideWho != null) {
         for(short index = 0; index < dieInOutsideWho.length; ++index) {
            if(dieInOutsideWho[index][0] == unitId) {
               dieInOutsideWho[index][1] = group;
               dieInOutsideWho[index][2] = slot;
            }
         }
      }

   }

   /**
    * Places the bonus pickups listed in the table and then sets up the tile-name lists that
    * hitTile and spawnSmokeNear use. Bonus slots in GameScreen.dynamicUnits are numbered from 0
    * across all bonus kinds.
    */
   private static void loadBonuses(ResourceTable table) {
      String name = "";
      int bonusType = -1;
      int total = 0;

      for(short bonus = 0; bonus < bonusTypeCount; ++bonus) {
         // Maps each loop index to a key suffix and a bonus type. Index 0, for example, reads the
         // keys bhelX and bhelY and creates type 15.
         switch(bonus) {
         case 0:
            name = "hel";
            bonusType = 15;
            break;
         case 1:
            name = "arm";
            bonusType = 12;
            break;
         case 2:
            name = "life";
            bonusType = 13;
            break;
         case 3:
            name = "bul01";
            bonusType = 16;
            break;
         case 4:
            name = "bul02";
            bonusType = 17;
            break;
         case 5:
            name = "bul03";
            bonusType = 18;
            break;
         case 6:
            name = "bul04";
            bonusType = 19;
            break;
         case 7:
            name = "bul05";
            bonusType = 20;
            break;
         case 8:
            name = "bul06";
            bonusType = 21;
            break;
         case 9:
            name = "bul07";
            bonusType = 22;
            break;
         case 10:
            name = "bul08";
            bonusType = 23;
            break;
         case 11:
            name = "speed";
            bonusType = 14;
            break;
         case 12:
            name = "speedReload";
            bonusType = 24;
            break;
         default:
            break;
         }

         // Keys are b plus the suffix plus X or Y; both must be present for that kind to be
         // placed.
         String xList = table.get(new StringBuffer().append("b").append(name).append("X").toString());
         String yList = table.get(new StringBuffer().append("b").append(name).append("Y").toString());
         if(xList != null && yList != null) {
            String[] xValues = ResourceTable.split(xList);
            String[] yValues = ResourceTable.split(yList);
            short xCount = (short)xValues.length;
            short yCount = (short)yValues.length;
            if(xCount == yCount) {
               // bonus slots are numbered continuously over all bonus kinds
               for(short slot = (short)((total += xCount) - xCount); slot < total; ++slot) {
                  try {
                     // slot - total + xCount maps those slots back to list indices 0, 1 and 2.
                     short x = Short.parseShort(xValues[slot - total + xCount]);
                     short y = Short.parseShort(yValues[slot - total + xCount]);
                     GameUnit bonusUnit;
                     (bonusUnit = new GameUnit((byte)bonusType, x, y, slot, -1, -1)).spawnX = bonusUnit.posX;
                     bonusUnit.spawnY = bonusUnit.posY;
                     bonusUnit.arrayIndex = slot;
                     // The object is referenced both from its grid cell on layer 0 and from
                     // dynamicUnits at the same slot; draw matches the two through arrayIndex.
                     mapLayers[0][bonusUnit.posX][bonusUnit.posY] = bonusUnit;
                     GameScreen.dynamicUnits[slot] = bonusUnit;
                  } catch (NumberFormatException e) {
                     ImageCache.reportError("ER10353: !Short.parseShort()");
                     e.printStackTrace();
                  }
               }
            } else {
               ImageCache.reportError("ER10353: bonus lengthX!=lengthY");
            }
         }
      }

      String[] craterTiles = null;
      String[] smokeTiles;
      String[] bonusTiles;
      // Only the tileset named tileset01 uses the default lists; that choice has no crater tiles,
      // so craterTiles stays null.
      if(tilesetName.equals("tileset01")) {
         smokeTiles = GameData.defaultSmokeTiles;
         bonusTiles = GameData.defaultBonusTiles;
      } else {
         smokeTiles = GameData.altSmokeTiles;
         bonusTiles = GameData.altBonusTiles;
         craterTiles = GameData.altCraterTiles;
      }

      GameScreen.smokeTiles.removeAllElements(); // drop the lists of the previous tileset
      GameScreen.bonusTiles.removeAllElements();
      GameScreen.craterTiles.removeAllElements();
      // The vectors hold tile ids as strings; hitTile and spawnSmokeNear look them up with
      // String.valueOf of a tile id.
      if(smokeTiles != null) {
         for(byte index = 0; index < smokeTiles.length; ++index) {
            GameScreen.smokeTiles.addElement(smokeTiles[index]);
         }
      }

      if(bonusTiles != null) {
         for(byte index = 0; index < bonusTiles.length; ++index) {
            GameScreen.bonusTiles.addElement(bonusTiles[index]);
         }
      }

      if(craterTiles != null) {
         for(byte index = 0; index < craterTiles.length; ++index) {
            GameScreen.craterTiles.addElement(craterTiles[index]);
         }
      }

      // Percent chance used by hitTile for a bonus drop: 30 in multiplayer and 15 otherwise.
      if(GameScreen.multiplayer) {
         GameScreen.bonusDropChance = 30;
      } else {
         GameScreen.bonusDropChance = 15;
      }

   }

   /**
    * Places scenery objects from the table into GameScreen.staticUnits and grid layer 0, each on a
    * random frame of its animation. The array has room for 50 and is rebuilt on every call.
    */
   private static void loadEnvironment(ResourceTable table) {
      String name = "";
      int objectType = 0;
      GameScreen.staticUnits = new GameUnit[50];
      GameScreen.staticUnitCount = 0;

      // The loop runs to objectNames.length + 2 inclusive. Kinds 0 to 8 map directly to object
      // names, kinds 10 to 12 take names 9 to 11, and 13 and 14 are the two fire kinds.
      for(short kind = 0; kind <= GameData.objectNames.length + 2; ++kind) {
         switch(kind) {
         case 0:
            name = GameData.objectNames[0];
            objectType = 26;
            break;
         case 1:
            name = GameData.objectNames[1];
            objectType = 27;
            break;
         case 2:
            name = GameData.objectNames[2];
            objectType = 28;
            break;
         case 3:
            name = GameData.objectNames[3];
            objectType = 33;
            break;
         case 4:
            name = GameData.objectNames[4];
            objectType = 34;
            break;
         case 5:
            name = GameData.objectNames[5];
            objectType = 29;
            break;
         case 6:
            name = GameData.objectNames[6];
            objectType = 30;
            break;
         case 7:
            name = GameData.objectNames[7];
            objectType = 31;
            break;
         case 8:
            name = GameData.objectNames[8];
            objectType = 32;
            break;
         case 10:
            name = GameData.objectNames[9];
            objectType = 35;
            break;
         case 11:
            name = GameData.objectNames[10];
            objectType = 36;
            break;
         case 12:
            name = GameData.objectNames[11];
            objectType = 38;
            break;
         case 13:
            name = "fire1";
            objectType = 37;
            break;
         case 14:
            name = "fire2";
            objectType = 39;
            break;
         default:
            // A kind with no case gets an empty name, so it reads the plain keys X and Y.
            name = "";
            break;
         }

         String xList = table.get(new StringBuffer().append(name).append("X").toString());
         String yList = table.get(new StringBuffer().append(name).append("Y").toString());
         if(xList != null && yList != null) {
            String[] xValues = ResourceTable.split(xList);
            String[] yValues = ResourceTable.split(yList);
            short xCount = (short)xValues.length;
            short yCount = (short)yValues.length;
            if(xCount == yCount) {
               // The total must stay below the array length, so at most 49 objects fit. With 45
               // already placed, a list of 5 is rejected whole.
               if(GameScreen.staticUnitCount + xCount < GameScreen.staticUnits.length) {
                  GameScreen.staticUnitCount += xCount;

                  // Same slot arithmetic as in loadBonuses: the count is raised first and list
                  // indices are slot - staticUnitCount + xCount.
                  for(short slot = (short)(GameScreen.staticUnitCount - xCount); slot < GameScreen.staticUnitCount; ++slot) {
                     try {
                        short x = Short.parseShort(xValues[slot - GameScreen.staticUnitCount + xCount]);
                        short y = Short.parseShort(yValues[slot - GameScreen.staticUnitCount + xCount]);
                        GameUnit object;
                        // Only objects with a sprite and a non-empty frame sequence get a random
                        // start frame.
                        if((object = new GameUnit((byte)objectType, x, y, slot, -1, -1)).sprite != null && object.sprite.sequence.length != 0) {
                           // start each object on a random animation frame
                           int roll = BattleUnit.random.nextInt() % object.sprite.sequence.length;
                           // The remainder of a negative nextInt is negative, so it is flipped; -7
                           // % 4 gives -3, and frame 3 is used.
                           object.sprite.setFrame(roll < 0 ? -roll : roll);
                        }

                        object.spawnX = object.posX;
                        object.spawnY = object.posY;
                        object.arrayIndex = slot;
                        // Scenery shares layer 0 with bonuses; draw tells them apart by looking
                        // the same arrayIndex up in both arrays.
                        mapLayers[0][object.posX][object.posY] = object;
                        GameScreen.staticUnits[slot] = object;
                     } catch (NumberFormatException e) {
                        ImageCache.reportError("ER10353: !Short.parseShort()");
                        e.printStackTrace();
                     }
                  }
               } else {
                  ImageCache.reportError(new StringBuffer().append("ER10353: Too many environment objects ").append(GameScreen.staticUnitCount + xCount).toString());
               }
            } else {
               ImageCache.reportError("ER10353: bonus lengthX!=lengthY");
            }
         }
      }

   }

   /**
    * Builds the team game: one row per team whose last slot is that team's base, and an optional
    * last row of guns. Tanks start at team respawn points, while bases and guns use fixed
    * coordinates from the table. Finally mustDie is rewritten so that checkWinCondition watches
    * the two bases.
    */
   private static void loadTeamUnits(ResourceTable table) {
      int gunCount = 0;

      // A missing or non-numeric gunCount leaves 0, and then no gun row is created.
      try {
         gunCount = Integer.parseInt(table.get("gunCount"));
      } catch (Exception e) {
      }

      if(gunCount > 0) {
         // Team sizes come from BluetoothController; a team of size 3 has tank slots 0 and 1 and
         // its base in slot 2.
         units = new BattleUnit[3][];
         units[0] = new BattleUnit[BluetoothController.firstTeamSize];
         units[1] = new BattleUnit[BluetoothController.secondTeamSize];
         units[2] = new BattleUnit[gunCount];
      } else {
         units = new BattleUnit[2][];
         units[0] = new BattleUnit[BluetoothController.firstTeamSize];
         units[1] = new BattleUnit[BluetoothController.secondTeamSize];
      }

      for(byte group = 0; group < units.length; ++group) {
         for(byte index = 0; index < units[group].length; ++index) {
            // The gun row, when present, is skipped here and filled by the loop further down.
            if(group != units.length - 1 || gunCount <= 0) {
               // the last slot of each team holds its base
               boolean isBase;
               if(index == units[group].length - 1) {
                  isBase = true;
               } else {
                  isBase = false;
               }

               String prefix;
               if(isBase) {
                  if(group == 0) {
                     prefix = "blueBase";
                  } else {
                     prefix = "redBase";
                  }
               } else {
                  // All non-base tanks share the tCl0 entries; only bases have their own key
                  // prefix.
                  prefix = "tCl0";
               }

               String skin = table.get(new StringBuffer().append(prefix).append("Skin").toString());
               // Missing keys fall back to defaults: lives from GameScreen.statValue, percentages
               // 100, bullets from GameScreen.slotCounts for the chosen bullet type.
               short lives = (short)table.getInt(new StringBuffer().append(prefix).append("life").toString(), GameScreen.statValue);
               short health = (short)table.getInt(new StringBuffer().append(prefix).append("hel").toString(), 100);
               short armor = (short)table.getInt(new StringBuffer().append(prefix).append("arm").toString(), 100);
               short maxHealth = (short)table.getInt(new StringBuffer().append(prefix).append("maxhel").toString(), 100);
               short maxArmor = (short)table.getInt(new StringBuffer().append(prefix).append("maxarm").toString(), 100);
               short speed = (short)table.getInt(new StringBuffer().append(prefix).append("speed").toString(), 100);
               byte direction = (byte)table.getInt(new StringBuffer().append(prefix).append("vect").toString(), 0);
               byte mode = (byte)table.getInt(new StringBuffer().append(prefix).append("mode").toString(), 2);
               byte bulletType = (byte)table.getInt(new StringBuffer().append(prefix).append("cur_bul").toString(), 1);
               // bulletType is read first because it indexes slotCounts for this default.
               short bullets = (short)table.getInt(new StringBuffer().append(prefix).append("numbullet").toString(), GameScreen.slotCounts[bulletType]);
               boolean stationary = false;
               short x;
               short y;
               // A base reads its cell from the table and is made stationary; a tank takes the
               // next free respawn point of its team.
               if(isBase) {
                  x = (short)table.getInt(new StringBuffer().append(prefix).append("X").toString(), -1);
                  y = (short)table.getInt(new StringBuffer().append(prefix).append("Y").toString(), -1);
                  stationary = true;
               } else {
                  chooseRespawnPointFor(group);
                  x = respawnX;
                  y = respawnY;
               }

               BattleUnit unit = applySkin(new BattleUnit(), skin);
               Image image = ImageCache.getCachedImage(skin);
               unit.kind = skin;
               // configure receives the percentages; the lines below then replace health and armor
               // with values scaled to the maxima.
               unit.configure(x, y, image, lives, armor, health, unit.tileTime, speed, direction, mode, bullets, (byte)-1, bulletType);
               unit.isPacific = stationary;
               unit.maxHealth = maxHealth;
               // health and armor are percentages of the maxima, so maxHealth 150 with health 80
               // gives 120.
               unit.health = maxHealth * health / 100;
               unit.maxArmor = maxArmor;
               unit.armor = maxArmor * armor / 100;
               // When hostTeam is 1 the bases change rows: the blueBase entry goes to the last
               // slot of group 1 and redBase to the last slot of group 0.
               if(isBase && BluetoothController.hostTeam == 1) {
                  if(group == 0) {
                     unit.setTeamSlot(1, units[1].length - 1);
                     units[1][units[1].length - 1] = unit;
                  } else {
                     unit.setTeamSlot(0, units[0].length - 1);
                     units[0][units[0].length - 1] = unit;
                  }
               } else {
                  unit.setTeamSlot(group, index);
                  units[group][index] = unit;
               }

               // The HUD shows armor and health scaled against 150, so an armor of 150 shows as
               // 100 and 75 shows as 50.
               if(unit.team == BluetoothController.localTeam && unit.teamSlot == BluetoothController.localSlot) {
                  GameScreen.hudLabels[0] = new Label(new StringBuffer().append(unit.lives).append("").toString());
                  GameScreen.hudLabels[1] = new Label(new StringBuffer().append(unit.armor * 100 / 150).append("").toString());
                  GameScreen.hudLabels[2] = new Label(new StringBuffer().append(unit.health * 100 / 150).append("").toString());
               }

               unit.setSingleAmmo(1);
               // The unit is put on layer 1 at the position configure settled on.
               mapLayers[1][unit.posX][unit.posY] = unit;
               // Only when role is 1 do bots get random stats, and bases never do.
               if(GameScreen.multiplayer && BluetoothController.role == 1 && GameScreen.isBot(group, index) && !isBase) {
                  // Shifting right without sign keeps the value non-negative, so armor falls in 30
                  // to 269, health is 300 minus that (31 to 270), and their sum is always 300.
                  int armorValue = (random.nextInt() >>> 1) % 240 + 30;
                  int healthValue = 300 - armorValue;
                  // Picks one of the first three skins, moved into the block of the current tank
                  // class when tankClass is 1 or more.
                  byte skinIndex = (byte)Math.abs(random.nextInt() % 3);
                  if(GameScreen.tankClass >= 1) {
                     skinIndex += GameScreen.tankClass * GameScreen.skinsPerClass;
                  }

                  respawnTank(group, index, skinIndex, healthValue, armorValue);
               }
            }
         }
      }

      String xList = null;
      String yList = null;
      String gunSkin = null;
      int gunType = 0;
      int gunIndex = 0;
      // The four kinds are read in order blue guns, blue dzots, red guns, red dzots; gunIndex
      // keeps counting across them, so the lists together must fit into gunCount slots.
      if(gunCount > 0) {
         for(byte kind = 0; kind < 4; ++kind) {
            if(kind == 0) {
               xList = table.get("blueGunX");
               yList = table.get("blueGunY");
               gunSkin = GameData.skinNames[10];
               gunType = 0;
            } else if(kind == 1) {
               xList = table.get("blueDzotX");
               yList = table.get("blueDzotY");
               gunSkin = GameData.skinNames[15];
               gunType = 3;
            } else if(kind == 2) {
               xList = table.get("redGunX");
               yList = table.get("redGunY");
               gunSkin = GameData.skinNames[10];
               gunType = 0;
            } else if(kind == 3) {
               xList = table.get("redDzotX");
               yList = table.get("redDzotY");
               gunSkin = GameData.skinNames[15];
               gunType = 3;
            }

            if(xList != null && yList != null) {
               String[] xValues = ResourceTable.split(xList);
               String[] yValues = ResourceTable.split(yList);
               // Lists of unequal length are skipped; entries here are parsed with
               // Integer.parseInt and are not wrapped in a try block.
               if((short)xValues.length == (short)yValues.length) {
                  for(short index = 0; index < xValues.length; ++index) {
                     int x = Integer.parseInt(xValues[index]);
                     int y = Integer.parseInt(yValues[index]);
                     BattleUnit gun = applySkin(new BattleUnit(), gunSkin);
                     Image image = ImageCache.getCachedImage(gunSkin);
                     gun.kind = gunSkin;
                     // Guns get zero lives, speed 0 and full health and armor.
                     gun.configure(x, y, image, 0, 100, 100, gun.tileTime, 0, (byte)0, (byte)2, 1, (byte)-1, (byte)0);
                     // Blue kinds (0 and 1) are on the player side when hostTeam is 0, red kinds
                     // when hostTeam is 1.
                     if(BluetoothController.hostTeam == 0 && kind <= 1 || BluetoothController.hostTeam == 1 && kind > 1) {
                        gun.setTeamSlot(units.length - 1, gunIndex);
                        gun.isPlayerSide = true;
                     } else {
                        gun.setTeamSlot(units.length - 1, gunIndex);
                        gun.isPlayerSide = false;
                     }

                     // Ordinary guns use ammo type 0 and dzots use type 3.
                     gun.setSingleAmmo(gunType);
                     units[units.length - 1][gunIndex] = gun;
                     mapLayers[1][gun.posX][gun.posY] = units[units.length - 1][gunIndex];
                     ++gunIndex;
                  }
               }
            }
         }
      }

      // Any mustDie rule from the table is discarded: row 0 points at the last slot of group 0 and
      // row 1 at the last slot of group 1, which are the base slots filled above.
      mustDie = new short[2][3];
      mustDie[0][0] = 0;
      mustDie[0][1] = 0;
      mustDie[0][2] = (short)(units[0].length - 1);
      mustDie[1][0] = 1;
      mustDie[1][1] = 1;
      mustDie[1][2] = (short)(units[1].length - 1);
   }

   /**
    * Builds units for single player and non-team multiplayer in two passes: first it creates every
    * tN tank from the table without placing it, then it fills player groups and config groups and
    * places those tanks into slots. Last it links each unit whose target cell holds another unit
    * to that unit as its leader.
    */
   private static void loadUnits(ResourceTable table) {
      short tankCount = (short)table.getInt("tCount", 0);
      BattleUnit[] tanks = null;
      if(tankCount > 0) {
         // tanks is indexed by config id; a tank without a skin key stays null in it.
         tanks = new BattleUnit[tankCount];

         for(short tank = 0; tank < tankCount; ++tank) {
            short[][] path = null;
            short[] waits = null;
            String prefix = new StringBuffer().append("t").append(tank).toString();
            String skin = table.get(new StringBuffer().append(prefix).append("Skin").toString());
            short x = (short)table.getInt(new StringBuffer().append(prefix).append("X").toString(), -1);
            short y = (short)table.getInt(new StringBuffer().append(prefix).append("Y").toString(), -1);
            short lives = (short)table.getInt(new StringBuffer().append(prefix).append("life").toString(), 10);
            short health = (short)table.getInt(new StringBuffer().append(prefix).append("hel").toString(), 100);
            short maxHealth = (short)table.getInt(new StringBuffer().append(prefix).append("maxhel").toString(), 100);
            short armor = (short)table.getInt(new StringBuffer().append(prefix).append("arm").toString(), 100);
            short maxArmor = (short)table.getInt(new StringBuffer().append(prefix).append("maxarm").toString(), 100);
            short speed = (short)table.getInt(new StringBuffer().append(prefix).append("speed").toString(), 100);
            boolean pacific = (short)table.getInt(new StringBuffer().append(prefix).append("pacific").toString(), 0) != 0;
            byte direction = (byte)table.getInt(new StringBuffer().append(prefix).append("vect").toString(), 0);
            byte mode = (byte)table.getInt(new StringBuffer().append(prefix).append("mode").toString(), 2);
            short bullets = (short)table.getInt(new StringBuffer().append(prefix).append("numbullet").toString(), 40);
            byte bulletType = (byte)table.getInt(new StringBuffer().append(prefix).append("cur_bul").toString(), 1);
            // A tank without TX or TY targets its own starting cell.
            short targetX = (short)table.getInt(new StringBuffer().append(prefix).append("TX").toString(), x);
            short targetY = (short)table.getInt(new StringBuffer().append(prefix).append("TY").toString(), y);
            String pathXList = table.get(new StringBuffer().append(prefix).append("PathX").toString());
            String pathYList = table.get(new StringBuffer().append(prefix).append("PathY").toString());
            String waitList = table.get(new StringBuffer().append(prefix).append("waitPathPoint").toString());
            // A path needs both coordinate lists; wait times are optional and default to 0 per
            // point.
            if(pathXList != null && pathYList != null) {
               String[] xValues = ResourceTable.split(pathXList);
               String[] yValues = ResourceTable.split(pathYList);
               String[] waitValues = null;
               if(waitList != null) {
                  waitValues = ResourceTable.split(waitList);
               }

               // When the coordinate lists differ in length, path and waits stay null and the tank
               // gets no path.
               if((short)xValues.length == (short)yValues.length) {
                  waits = new short[xValues.length];
                  path = new short[xValues.length][2];

                  for(short point = 0; point < xValues.length; ++point) {
                     try {
                        path[point][0] = Short.parseShort(xValues[point]);
                        path[point][1] = Short.parseShort(yValues[point]);
                        if(waitList == null) {
                           waits[point] = 0;
                        } else {
                           // When a wait list exists, it needs at least as many entries as the
                           // path has points.
                           waits[point] = Short.parseShort(waitValues[point]);
                        }
                     } catch (NumberFormatException e) {
                        ImageCache.reportError("!Short.parseShort()");
                        e.printStackTrace();
                     }
                  }
               }
            }

            if(skin != null) {
               BattleUnit unit = new BattleUnit();
               Image image = ImageCache.getCachedImage(skin);
               unit.kind = skin;
               applySkin(unit, skin);
               // The argument before bulletType is -2 for these tanks, while player units and team
               // tanks pass -1.
               unit.configure(x, y, image, lives, armor, health, unit.tileTime, speed, direction, mode, bullets, (byte)-2, bulletType);
               unit.maxHealth = maxHealth;
               unit.health = maxHealth * health / 100;
               unit.maxArmor = maxArmor;
               unit.armor = maxArmor * armor / 100;
               unit.isPacific = pacific;
               if(path != null) {
                  unit.waypoints = path;
               }

               if(waits != null) {
                  unit.waypointWaits = waits;
               }

               unit.destX = targetX;
               unit.destY = targetY;
               tanks[tank] = unit;
            }
         }
      }

      // The first teamCount + enemyCount groups each start with a player-type unit in slot 0; the
      // tGroup config groups follow them.
      short playerCount = (short)(GameScreen.teamCount + GameScreen.enemyCount);
      groupCount = (short)table.getInt("tGroup", 0);
      if(playerCount + groupCount > 0) {
         units = new BattleUnit[playerCount + groupCount][];

         for(short group = 0; group < playerCount; ++group) {
            String prefix = "tCl0";
            String skin = table.get(new StringBuffer().append(prefix).append("Skin").toString());
            // Defaults for player groups come from GameScreen settings rather than fixed numbers.
            short lives = (short)table.getInt(new StringBuffer().append(prefix).append("life").toString(), GameScreen.statValue);
            short health = (short)table.getInt(new StringBuffer().append(prefix).append("hel").toString(), GameScreen.hpPercent);
            short maxHealth = (short)table.getInt(new StringBuffer().append(prefix).append("maxhel").toString(), GameScreen.hpMax);
            short armor = (short)table.getInt(new StringBuffer().append(prefix).append("arm").toString(), GameScreen.armorPercent);
            short maxArmor = (short)table.getInt(new StringBuffer().append(prefix).append("maxarm").toString(), GameScreen.armorMax);
            short speed = (short)table.getInt(new StringBuffer().append(prefix).append("speed").toString(), 100);
            byte direction = (byte)table.getInt(new StringBuffer().append(prefix).append("vect").toString(), 0);
            byte mode = (byte)table.getInt(new StringBuffer().append(prefix).append("mode").toString(), 2);
            byte bulletType = (byte)table.getInt(new StringBuffer().append(prefix).append("cur_bul").toString(), 1);
            short bullets = (short)table.getInt(new StringBuffer().append(prefix).append("numbullet").toString(), GameScreen.slotCounts[bulletType]);
            short x;
            short y;
            // Single player uses the fixed tCl0X and tCl0Y cell; multiplayer takes any free
            // respawn point.
            if(!GameScreen.multiplayer) {
               x = (short)table.getInt(new StringBuffer().append(prefix).append("X").toString(), -1);
               y = (short)table.getInt(new StringBuffer().append(prefix).append("Y").toString(), -1);
            } else {
               chooseRespawnPointFree();
               x = respawnX;
               y = respawnY;
            }

            BattleUnit unit = applySkin(new BattleUnit(), skin);
            Image image = ImageCache.getCachedImage(skin);
            unit.kind = skin;
            unit.configure(x, y, image, lives, armor, health, unit.tileTime, speed, direction, mode, bullets, (byte)-1, bulletType);
            // In multiplayer every stat is set to 1 and a single ammo type is set; respawnTank
            // below gives bots their real values.
            if(GameScreen.multiplayer) {
               unit.armor = 1;
               unit.maxArmor = 1;
               unit.health = 1;
               unit.maxHealth = 1;
               unit.setSingleAmmo(1);
            } else {
               unit.maxHealth = maxHealth;
               unit.health = maxHealth * health / 100;
               unit.maxArmor = maxArmor;
               unit.armor = maxArmor * armor / 100;
            }

            unit.setTeamSlot(group, 0);
            if(unit.team == BluetoothController.localTeam && unit.teamSlot == BluetoothController.localSlot) {
               GameScreen.hudLabels[0] = new Label(new StringBuffer().append(unit.lives).append("").toString());
               GameScreen.hudLabels[1] = new Label(new StringBuffer().append(unit.armor * 100 / 150).append("").toString());
               GameScreen.hudLabels[2] = new Label(new StringBuffer().append(unit.health * 100 / 150).append("").toString());
               GameScreen.hudLabels[3] = new Label(new StringBuffer().append(unit.itemCounts[bulletType]).append("").toString());
               // The frame offset is the selected slot plus 2, so slot 1 shows frame 3.
               GameScreen.hudSprite.setFrame(unit.selectedSlot - 1 + 3);
            }

            String[] members = null;
            String memberList;
            // The same grCl0 list is read for every player group; its members fill slots 1 onward
            // after the player unit.
            if((memberList = table.get("grCl0")) != null) {
               members = ResourceTable.split(memberList);
            }

            // Members are attached only when tanks exist; otherwise the group holds just the
            // player unit.
            if(members != null && tankCount != 0) {
               int length = members.length;
               units[group] = new BattleUnit[length + 1];
               placeTankAt(unit, group, (short)0);
               short slot = 1;

               for(short member = 0; member < length; ++member) {
                  try {
                     short tankId = Short.parseShort(members[member]);
                     // tankId indexes tanks directly; if the id fails to parse or is out of range,
                     // the error is reported and the slot is left empty, but slot still advances.
                     placeTankAt(tanks[tankId], group, slot);
                     bindRuleTargets(tankId, group, slot, units[group][slot]);
                  } catch (Exception e) {
                     ImageCache.reportError("ER10355: !Integer.parseInt)");
                  }

                  ++slot;
               }
            } else {
               units[group] = new BattleUnit[1];
               placeTankAt(unit, group, (short)0);
            }

            // With role 1, groups from teamCount upward are bots and get random stats and a random
            // skin, as in loadTeamUnits.
            if(GameScreen.multiplayer && BluetoothController.role == 1 && group >= GameScreen.teamCount) {
               int armorValue = (random.nextInt() >>> 1) % 240 + 30;
               int healthValue = 300 - armorValue;
               byte skinIndex = (byte)Math.abs(random.nextInt() % 3);
               if(GameScreen.tankClass >= 1) {
                  skinIndex += GameScreen.tankClass * GameScreen.skinsPerClass;
               }

               respawnTank(group, 0, skinIndex, healthValue, armorValue);
            }
         }

         if(groupCount > 0) {
            for(short group = playerCount; group < playerCount + groupCount; ++group) {
               String[] members;
               // Config group k reads the key gr plus k, so the first config group reads gr0.
               if((members = ResourceTable.split(table.get(new StringBuffer().append("gr").append(group - playerCount).toString()))) != null && tankCount != 0) {
                  int length = members.length;
                  units[group] = new BattleUnit[length];
                  short slot = 0;

                  for(short member = 0; member < length; ++member) {
                     try {
                        short tankId = Short.parseShort(members[member]);
                        placeTankAt(tanks[tankId], group, slot);
                        bindRuleTargets(tankId, group, slot, units[group][slot]);
                     } catch (NumberFormatException e) {
                        ImageCache.reportError("ER10356: !Integer.parseInt)");
                        e.printStackTrace();
                     }

                     ++slot;
                  }
               } else {
                  units[group] = new BattleUnit[0]; // no members listed: an empty group
               }
            }

            // a unit whose target cell holds another unit follows that unit
            for(int group = 0; group < units.length; ++group) {
               for(int index = 0; index < units[group].length; ++index) {
                  Entity occupant;
                  // The test uses the unit's destX and destY on layer 1 and skips a unit that
                  // stands on its own target.
                  if((occupant = mapLayers[1][units[group][index].destX][units[group][index].destY]) != null && occupant instanceof BattleUnit && units[group][index] != occupant) {
                     units[group][index].setLeader((BattleUnit)occupant);
                  }
               }
            }
         }
      }

   }

   /**
    * Loads the multiplayer waypoints for gameModes 0 and 1. For two map names the table lists are
    * replaced by coordinate lists held in the code.
    */
   private static void loadWayPoints(ResourceTable table) {
      if(BluetoothController.gameMode == 0 || BluetoothController.gameMode == 1) {
         String xList = table.get("wayPointsX");
         String yList = table.get("wayPointsY");
         // mapName must not be null here, because equals is called on it.
         if(mapName.equals("country_01.map")) {
            xList = "5;9;13;18;7;11;16;4;9;15;3;7;11;15;16;13;10;9;5;2;6;1;15";
            yList = "18;18;18;18;16;16;16;13;13;13;10;9;9;9;6;5;3;6;6;4;2;14;2";
         } else if(mapName.equals("zima_01.map")) {
            xList = "4;8;12;15;19;18;14;5;1;10;16;17;15;11;10;8;5;4;2;0";
            yList = "17;17;15;13;14;18;19;13;16;12;10;16;2;2;5;8;5;2;6;10";
         }

         if(xList != null && yList != null) {
            String[] xValues = ResourceTable.split(xList);
            String[] yValues = ResourceTable.split(yList);
            if(xValues.length != yValues.length) {
               ImageCache.reportError("Error: wayPoints lengthX!=lengthY");
               return;
            }

            wayPoints = new short[xValues.length][2];
            // The count is held in a byte and the array is filled from the last point down to
            // index 0.
            byte point = (byte)wayPoints.length;

            while(--point >= 0) {
               try {
                  wayPoints[point][0] = Short.parseShort(xValues[point]);
                  wayPoints[point][1] = Short.parseShort(yValues[point]);
               } catch (NumberFormatException e) {
                  ImageCache.reportError("Error: Init waypoints !Short.parseShort()");
                  e.printStackTrace();
               }
            }
         }
      }

   }

   /**
    * Gives the existing unit at units[group][index] a new skin image and new health and armor
    * maxima, refilling both to full, and refreshes the local HUD when this is the local player's
    * unit. It returns null and changes nothing when the skin image is not cached.
    */
   public static BattleUnit respawnTank(int group, int index, byte unitType, int health, int armor) {
      BattleUnit unit = units[group][index];
      Image image;
      if((image = ImageCache.getCachedImage(GameData.skinNames[unitType])) != null) {
         unit.unitType = unitType;
         unit.setSprite(image);
         // health and armor become both the current value and the maximum, so the unit respawns at
         // full strength.
         unit.health = health;
         unit.maxHealth = health;
         unit.armor = armor;
         unit.maxArmor = armor;
         unit.healthPercent = unit.maxHealthPercent;
         unit.armorPercent = unit.maxArmorPercent;
         if(unit.team == BluetoothController.localTeam && unit.teamSlot == BluetoothController.localSlot) {
            GameScreen.hudLabels[1] = new Label(new StringBuffer().append(unit.armor * 100 / 150).append("").toString());
            GameScreen.hudLabels[2] = new Label(new StringBuffer().append(unit.health * 100 / 150).append("").toString());
         }

         return unit;
      } else {
         return null;
      }
   }

   /**
    * Chooses a random respawn point that is not in use, marks it used and writes it to respawnX
    * and respawnY. Nothing happens when the scene has no points.
    */
   private static void pickRespawnPoint() {
      if(respawnCount > 0) {
         int usedCount = 0;
         short point = respawnCount;

         // Counts how many points are currently marked used.
         while(--point >= 0) {
            if(respawnUsed[point]) {
               ++usedCount;
            }
         }

         // when every point is used, free all but the current one (a single point is freed)
         if(usedCount == respawnCount) {
            short i = respawnCount;

            while(--i >= 0) {
               // With three points all in use and the current spawn at point 1, points 0 and 2 are
               // freed. With a single point nothing is skipped, so that point is freed too.
               if(respawnCount > 1 && respawnPoints[i][0] == respawnX && respawnPoints[i][1] == respawnY) {
                  continue;
               }

               respawnUsed[i] = false;
            }
         }

         int chosen;
         do {
            // Random draws repeat until a free point comes up; at least one point is free after
            // the step above, so the loop ends.
            chosen = (random.nextInt() >>> 1) % respawnCount;
         } while(respawnUsed[chosen]);

         respawnUsed[chosen] = true;
         respawnX = respawnPoints[chosen][0];
         respawnY = respawnPoints[chosen][1];
      }
   }

   /**
    * Same scheme as pickRespawnPoint, limited to one half of the points per side. With six points,
    * the side whose team equals hostTeam uses points 0 to 2 and the other side uses points 3 to 5.
    */
   private static void pickTeamRespawnPoint(byte team) {
      if(respawnCount > 0) {
         int usedCount = 0;
         // Integer division: seven points give a half of 3.
         short half = (short)(respawnCount / 2);
         // one side spawns in the first half of the points, the other in the second
         boolean firstHalf = false;
         if(BluetoothController.hostTeam == 0 && team == 0 || BluetoothController.hostTeam == 1 && team == 1) {
            firstHalf = true;
         }

         if(firstHalf) {
            short point = half;

            while(--point >= 0) {
               if(respawnUsed[point]) {
                  ++usedCount;
               }
            }
         } else {
            short point = respawnCount;

            while(--point >= half) {
               if(respawnUsed[point]) {
                  ++usedCount;
               }
            }
         }

         // The reset happens only when the used count of this side's half equals half.
         if(usedCount == half) {
            if(firstHalf) {
               short point = half;

               while(--point >= 0) {
                  if(half > 1 && respawnPoints[point][0] == respawnX && respawnPoints[point][1] == respawnY) {
                     continue;
                  }

                  respawnUsed[point] = false;
               }
            } else {
               short point = respawnCount;

               while(--point >= half) {
                  if(half > 1 && respawnPoints[point][0] == respawnX && respawnPoints[point][1] == respawnY) {
                     continue;
                  }

                  respawnUsed[point] = false;
               }
            }
         }

         int chosen;
         if(firstHalf) {
            // Picks are drawn from 0 to half - 1, or from half to 2 × half - 1 for the other side.
            chosen = (random.nextInt() >>> 1) % half;
         } else {
            chosen = (random.nextInt() >>> 1) % half + half;
         }

         while(respawnUsed[chosen]) {
            if(firstHalf) {
               chosen = (random.nextInt() >>> 1) % half;
            } else {
               chosen = (random.nextInt() >>> 1) % half + half;
            }
         }

         respawnUsed[chosen] = true;
         respawnX = respawnPoints[chosen][0];
         respawnY = respawnPoints[chosen][1];
      }
   }

   /**
    * Repeats pickRespawnPoint until the chosen cell has no unit on layer 1. It needs at least one
    * point whose cell is empty, or the loop never ends.
    */
   public static void chooseRespawnPointFree() {
      do {
         pickRespawnPoint();
      } while(mapLayers[1][respawnX][respawnY] != null);

   }

   /**
    * Team version of chooseRespawnPointFree, with the same need for a free cell in the team's
    * half.
    */
   public static void chooseRespawnPointFor(byte team) {
      do {
         pickTeamRespawnPoint(team);
      } while(mapLayers[1][respawnX][respawnY] != null);

   }

   /**
    * Returns false when mover may enter cell (x, y). Any unit already there blocks, unless it sits
    * at the same position as mover or as other. Otherwise a passive unit needs a non-zero current
    * tile rate, and any other unit a non-zero rate after destroyable tiles are cleared.
    */
   public static boolean isCellBlocked(BattleUnit mover, BattleUnit other, int x, int y) {
      if(mapLayers[1][x][y] != null) {
         Entity occupant = (BattleUnit)mapLayers[1][x][y];
         // The occupant is compared with mover and other by cell position, not by reference.
         if((mover == null || occupant.posX != mover.posX || occupant.posY != mover.posY) && (other == null || occupant.posX != other.posX || occupant.posY != other.posY)) {
            return true;
         }
      }

      // A passive unit only uses tiles that are passable now; other units also plan through tiles
      // they could shoot away, whose rate tileRateIfCleared gives.
      if(mover.isPacific && tileRate(x, y) != 0) {
         return false;
      }

      if(!mover.isPacific && tileRateIfCleared(x, y) != 0) {
         return false;
      }

      return true;
   }

   /**
    * Sets the flag of one cell; x and y must lie inside the map.
    */
   public static void markVisited(int x, int y) {
      visited[x][y] = true;
   }

   /**
    * Returns the movement rate of a cell, or 0 when the cell is off the map or cannot be entered.
    * Both tile layers count, and a layer whose id is above tileCount is ignored.
    */
   public static int tileRate(int x, int y) {
      int rate = 0;
      if(y >= 0 && x >= 0 && y < mapHeight && x < mapWidth) {
         short upper = TileMap.mapTiles[1][y][x];
         short lower = TileMap.mapTiles[0][y][x];
         GameUnit object;
         // A layer-0 object in state 0 with actionType 30, 31, 35 or 38 makes the cell rate 0
         // whatever the tiles are.
         if((object = (GameUnit)mapLayers[0][x][y]) != null && object.state == 0 && (object.actionType == 30 || object.actionType == 31 || object.actionType == 35 || object.actionType == 38)) {
            return 0;
         }

         // Both layers must have a non-zero rate and transition marker 127; their rates are then
         // averaged, so 4 and 6 give 5, because the addition binds before the shift.
         if(upper < tileCount && rateValues[upper] != 0 && transitions[upper] == 127 && lower < tileCount && rateValues[lower] != 0 && transitions[lower] == 127) {
            rate = rateValues[upper] + rateValues[lower] >> 1;
         } else if(upper > tileCount && lower < tileCount && transitions[lower] == 127) {
            rate = rateValues[lower];
         } else if(upper < tileCount && lower > tileCount && transitions[upper] == 127) {
            rate = rateValues[upper];
         } else {
            rate = 0;
         }
      }

      return rate;
   }

   /**
    * Returns the transition entry for a cell, or 0 off the map. When both layer ids are below
    * tileCount, a marker of 125 on either layer wins, the upper layer first; otherwise the upper
    * layer's entry is returned.
    */
   public static int tileTransition(int x, int y) {
      short transition = 0;
      if(y >= 0 && x >= 0 && y < mapHeight && x < mapWidth) {
         short upper = TileMap.mapTiles[1][y][x];
         short lower = TileMap.mapTiles[0][y][x];
         if(upper < tileCount && lower < tileCount) {
            if(transitions[upper] == 125) {
               transition = transitions[upper];
            } else if(transitions[lower] == 125) {
               transition = transitions[lower];
            } else {
               transition = transitions[upper];
            }
         } else if(upper > tileCount && lower < tileCount) {
            transition = transitions[lower];
         } else if(upper < tileCount && lower > tileCount) {
            transition = transitions[upper];
         } else {
            transition = 0;
         }
      }

      return transition;
   }

   /**
    * Handles a hit on the upper tile of a cell. Only a tile with an id below tileCount, a non-zero
    * rate and a marker other than 127 or 126 reacts: it may drop a bonus or a crater, may start
    * smoke, is replaced by its transition tile, and its rate is returned. Any other cell returns 0
    * and is left as it is.
    */
   public static int hitTile(int x, int y) {
      short rate = 0;
      if(y >= 0 && x >= 0 && y < mapHeight && x < mapWidth) {
         short tile;
         if((tile = TileMap.mapTiles[1][y][x]) < tileCount && rateValues[tile] != 0 && transitions[tile] != 127 && transitions[tile] != 126) {
            rate = rateValues[tile];
            if(!GameScreen.multiplayer) {
               // In single player every hit on a tile listed in countedTiles raises
               // countedTileHits.
               for(byte index = 0; index < GameScreen.countedTiles.length; ++index) {
                  if(tile == GameScreen.countedTiles[index]) {
                     ++GameScreen.countedTileHits;
                  }
               }
            }

            // Drops happen in single player, or in multiplayer only when role is 1, and never
            // while showNumbers is set.
            if((!GameScreen.multiplayer || GameScreen.multiplayer && BluetoothController.role == 1) && !GameScreen.showNumbers) {
               // The chance check uses a roll from 0 to 99; with bonusDropChance 15, rolls 0 to 14
               // drop a bonus.
               if(GameScreen.bonusTiles.contains(String.valueOf(tile)) && Math.abs(random.nextInt() % 100) < GameScreen.bonusDropChance) {
                  // A second roll picks type 15 or type 12 with equal chance.
                  int bonusType = Math.abs(random.nextInt() % 100) < 50 ? 15 : 12;

                  // The bonus goes into the first empty slot of dynamicUnits; if no slot is empty,
                  // nothing drops.
                  for(short slot = 0; slot < GameScreen.dynamicUnits.length; ++slot) {
                     if(GameScreen.dynamicUnits[slot] == null) {
                        GameUnit bonus;
                        (bonus = new GameUnit((byte)bonusType, x, y, slot, -1, -1)).arrayIndex = slot;
                        // respawnDelay is -1 for dropped bonuses.
                        bonus.respawnDelay = -1L;
                        if(GameScreen.multiplayer && BluetoothController.role == 1) {
                           // With role 1, the drop is sent to the other players so that they
                           // create the same object in the same slot.
                           BluetoothController.sendQuad(bonusType, slot, bonus.posX, bonus.posY, (byte)11, BluetoothController.localTeam);
                        }

                        mapLayers[0][bonus.posX][bonus.posY] = bonus;
                        GameScreen.dynamicUnits[slot] = bonus;
                        if(!GameScreen.multiplayer) {
                           ++GameScreen.bonusesDropped;
                        }
                        break;
                     }
                  }
               }

               // Crater tiles leave a type 25 object in the first empty dynamicUnits slot, sent to
               // the other players in the same way.
               if(GameScreen.craterTiles.contains(String.valueOf(tile))) {
                  for(short slot = 0; slot < GameScreen.dynamicUnits.length; ++slot) {
                     if(GameScreen.dynamicUnits[slot] == null) {
                        GameUnit object;
                        (object = new GameUnit((byte)25, x, y, slot, -1, -1)).arrayIndex = slot;
                        object.offsetX = 0;
                        object.offsetY = 0;
                        if(GameScreen.multiplayer && BluetoothController.role == 1) {
                           BluetoothController.sendQuad(25, slot, object.posX, object.posY, (byte)11, BluetoothController.localTeam);
                        }

                        mapLayers[0][object.posX][object.posY] = object;
                        GameScreen.dynamicUnits[slot] = object;
                        break;
                     }
                  }
               }
            }

            spawnSmokeNear(x, y);
            // The upper tile becomes its transition tile, and the map view is rebuilt so the
            // change is drawn.
            TileMap.mapTiles[1][y][x] = transitions[tile];
            mapView.recreateMap();
         } else {
            rate = 0;
         }
      }

      return rate;
   }

   /**
    * Starts smoke near cell (x, y) when the smoke interval has passed since the last puff. It
    * looks for a smoke tile on the upper layer in the order: the cell itself, left, up-left, up,
    * up-right, right, down-right, down, down-left. The first match is the source.
    */
   public static void spawnSmokeNear(int x, int y) {
      int sourceX = -1;
      int sourceY = -1;
      // The cell must lie on the map; each neighbour test also checks its own edge, so no index
      // leaves the grid.
      if(Midlet.frameStart - GameScreen.lastSmokeTime >= GameScreen.smokeInterval && x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
         if(GameScreen.smokeTiles.contains(String.valueOf(TileMap.mapTiles[1][y][x]))) {
            sourceX = x;
            sourceY = y;
         } else if(x > 0 && GameScreen.smokeTiles.contains(String.valueOf(TileMap.mapTiles[1][y][x - 1]))) {
            sourceX = x - 1;
            sourceY = y;
         } else if(x > 0 && y > 0 && GameScreen.smokeTiles.contains(String.valueOf(TileMap.mapTiles[1][y - 1][x - 1]))) {
            sourceX = x - 1;
            sourceY = y - 1;
         } else if(y > 0 && GameScreen.smokeTiles.contains(String.valueOf(TileMap.mapTiles[1][y - 1][x]))) {
            sourceX = x;
            sourceY = y - 1;
         } else if(x < mapWidth - 1 && y > 0 && GameScreen.smokeTiles.contains(String.valueOf(TileMap.mapTiles[1][y - 1][x + 1]))) {
            sourceX = x + 1;
            sourceY = y - 1;
         } else if(x < mapWidth - 1 && GameScreen.smokeTiles.contains(String.valueOf(TileMap.mapTiles[1][y][x + 1]))) {
            sourceX = x + 1;
            sourceY = y;
         } else if(x < mapWidth - 1 && y < mapHeight - 1 && GameScreen.smokeTiles.contains(String.valueOf(TileMap.mapTiles[1][y + 1][x + 1]))) {
            sourceX = x + 1;
            sourceY = y + 1;
         } else if(y < mapHeight - 1 && GameScreen.smokeTiles.contains(String.valueOf(TileMap.mapTiles[1][y + 1][x]))) {
            sourceX = x;
            sourceY = y + 1;
         } else if(x > 0 && y < mapHeight - 1 && GameScreen.smokeTiles.contains(String.valueOf(TileMap.mapTiles[1][y + 1][x - 1]))) {
            sourceX = x - 1;
            sourceY = y + 1;
         }

         if(sourceX != -1 && sourceY != -1) {
            GameScreen.lastSmokeTime = Midlet.frameStart;
            // The next interval is (30 + a remainder from -29 to 29) seconds, so anything from 1
            // to 58 seconds.
            GameScreen.smokeInterval = (30 + BattleUnit.random.nextInt() % 30) * 1000;
            // Any value mod 1 is 0, so count is always 1.
            byte count = (byte)(Math.abs(BattleUnit.random.nextInt() % 1) + 1);

            for(byte index = 0; index < count; ++index) {
               spawnEffect(sourceX, sourceY);
            }
         }
      }
   }

   /**
    * Puts one smoke puff at cell (x, y) into the first empty slot of GameScreen.smokePuffs; when
    * every slot is taken, nothing is added.
    */
   private static void spawnEffect(int x, int y) {
      for(byte slot = 0; slot < GameScreen.smokePuffs.length; ++slot) {
         if(GameScreen.smokePuffs[slot] == null) {
            GameUnit effect;
            (effect = new GameUnit((byte)32, x, y, slot, -1, -1)).lastMoveTime = Midlet.frameStart;
            effect.targetSpeed = 16;
            effect.speedPercent = 50;
            effect.startX = x;
            effect.startY = y;
            effect.state = 1;
            // The addition binds before the shift, so 16 is shifted by 2 plus a value from -3 to
            // 3. The shift counts -1 to 5 give 0 (a shift of -1 acts as 31), 16, 8, 4, 2, 1 and 0.
            effect.offsetX = 16 >> 2 + BattleUnit.random.nextInt() % 4;
            effect.offsetY = 16 >> 2 + BattleUnit.random.nextInt() % 4;
            // The sub-positions hold the pixel offsets times 100.
            effect.subPosX = effect.offsetX * 100;
            effect.subPosY = effect.offsetY * 100;
            // driftX lies from -99 to 99 and driftY makes up the rest of 100; driftY is then
            // negated when a second random value is negative, which also picks the frame sequence.
            effect.driftX = BattleUnit.random.nextInt() % 100;
            effect.driftY = 100 - effect.driftX;
            if(BattleUnit.random.nextInt() < 0) {
               effect.driftY = -effect.driftY;
               effect.sprite.setSequence(GameData.driftLeftFrames);
            } else {
               effect.sprite.setSequence(GameData.driftRightFrames);
            }

            // The sprite is mirrored whenever driftX is positive.
            if(effect.driftX > 0) {
               effect.sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
            }

            GameScreen.smokePuffs[slot] = effect;
            return;
         }
      }

   }

   /**
    * Returns the rate the cell would have once its upper tile has been shot through its whole
    * transition chain. It starts from tileRate and, for each step where the next tile and the
    * lower tile both carry marker 127 and the lower rate is non-zero, it takes the average of the
    * two.
    */
   public static int tileRateIfCleared(int x, int y) {
      int rate = 0;
      if(y >= 0 && x >= 0 && y < mapHeight && x < mapWidth) {
         rate = tileRate(x, y);
         short upper = TileMap.mapTiles[1][y][x];
         short lower = TileMap.mapTiles[0][y][x];
         short tile = upper;

         // follow the transition chain of the upper tile
         while(tile < tileCount && rateValues[tile] != 0 && transitions[tile] != 127 && transitions[tile] != 126) {
            // Each pass moves tile one step along the chain; the loop stops at an id of tileCount
            // or more, a rate of 0, or a marker of 127 or 126.
            if((tile = transitions[tile]) < tileCount && transitions[tile] == 127 && lower < tileCount && transitions[lower] == 127 && rateValues[lower] != 0) {
               rate = rateValues[tile] + rateValues[lower] >> 1;
            }
         }
      }

      return rate;
   }

   /**
    * Returns true only when the unit stands fully inside the rectangle, with no pixel offset.
    * Right and bottom edges are exclusive, so area {2, 3, 4, 2} covers columns 2 to 5 and rows 3
    * to 4.
    */
   private static boolean isInside(BattleUnit unit, short[] area) {
      if(area != null && unit != null) {
         short left = area[0];
         short top = area[1];
         short width = area[2];
         short height = area[3];
         return left <= unit.posX && left + width > unit.posX && top <= unit.posY && top + height > unit.posY && unit.pixelOffsetX == 0 && unit.pixelOffsetY == 0;
      } else {
         return false;
      }
   }

   /**
    * Clears every rule that readMapParams sets so that a new scene starts without old rules;
    * dieInTime and scoreLimit are not touched here.
    */
   public static void resetRules() {
      respawnPoints = null;
      timeLimit = 0L;
      aliveInTime = null;
      insideOurTank = false;
      insideWho = null;
      insideArea = null;
      killThemAll = false;
      mustDie = null;
      dieInOutsideWho = null;
      outsideArea = null;
      insideWhoIds = null;
      dieInTimeWho = null;
      respawnCount = 0;
      respawnUsed = null;
      wayPoints = null;
   }

   /**
    * Returns true when every unit addressed by the rows' group and slot columns is alive. Alive
    * means lives above 0 with health 0 or more, or exactly 0 lives with health above 0. An empty
    * table counts as all alive.
    */
   private static boolean allAlive(short[][] targets) {
      boolean alive = true;

      for(short index = 0; index < targets.length; ++index) {
         Entity unit = units[targets[index][1]][targets[index][2]];
         // Once alive is false it stays false for the remaining rows.
         if(alive && unit != null && (unit.lives > 0 && unit.health >= 0 || unit.lives == 0 && unit.health > 0)) {
            alive = true;
         } else {
            alive = false;
         }
      }

      return alive;
   }

   /**
    * Checks once per call whether the game has ended. In single player the player's death fails
    * the level; otherwise the first rule present, in the order time limit, mustDie,
    * dieInOutsideWho, killThemAll with an area, killThemAll, area, decides between clear, fail and
    * carrying on. In multiplayer only role 1 checks, and it ends the match by base loss, time or
    * score.
    */
   public static void checkWinCondition() {
      // The player is found through localTeam and localSlot, which must index an existing row of
      // units.
      BattleUnit player = units[BluetoothController.localTeam][BluetoothController.localSlot];
      if(!GameScreen.multiplayer) {
         // The player is dead when it is gone, or when neither alive case of allAlive holds.
         if(player == null || (player.lives <= 0 || player.health < 0) && (player.lives != 0 || player.health <= 0)) {
            GameScreen.onLevelFail();
            return;
         }

         // With a time limit, one dead aliveInTime target fails the level, and surviving until
         // less than one second is left clears it.
         if(timeLimit != 0L) {
            boolean passed;
            if(aliveInTime != null && !allAlive(aliveInTime)) {
               passed = false;
               GameScreen.onLevelFail();
            } else {
               passed = true;
            }

            if(passed && GameScreen.timeLeft < 1000L) {
               GameScreen.onLevelClear();
               return;
            }
         } else {
            // Targets count as dead only once their slots are null; removeTank nulls them.
            if(mustDie != null) {
               boolean allDead = true;

               for(short index = 0; index < mustDie.length; ++index) {
                  BattleUnit target = units[mustDie[index][1]][mustDie[index][2]];
                  if(allDead && target == null) {
                     allDead = true;
                  } else {
                     allDead = false;
                  }
               }

               if(allDead) {
                  GameScreen.onLevelClear();
               }

               return;
            }

            // Any surviving target found inside outsideArea fails the level; when every target is
            // null, the level is cleared.
            if(dieInOutsideWho != null) {
               boolean allDead = true;

               for(short index = 0; index < dieInOutsideWho.length; ++index) {
                  BattleUnit target = units[dieInOutsideWho[index][1]][dieInOutsideWho[index][2]];
                  if(allDead && target == null) {
                     allDead = true;
                  } else {
                     if(target != null && isInside(target, outsideArea)) {
                        GameScreen.onLevelFail();
                        return; // the rules are reset now
                     }

                     allDead = false;
                  }
               }

               if(allDead) {
                  GameScreen.onLevelClear();
               }

               return;
            }

            // An enemy counts as gone when its slot is null or it is passive; all groups other
            // than the player's team are checked.
            if(killThemAll && insideArea != null) {
               boolean enemiesGone = true;

               for(short group = 0; group < units.length; ++group) {
                  for(short index = 0; index < units[group].length; ++index) {
                     if(enemiesGone && group != player.team) {
                        if(units[group][index] == null) {
                           enemiesGone = true;
                        } else if(units[group][index] != null && units[group][index].isPacific) {
                           enemiesGone = true;
                        } else {
                           enemiesGone = false;
                        }
                     }
                  }
               }

               if(enemiesGone) {
                  // After the enemies are gone, every listed unit must still exist and stand
                  // inside insideArea, and the player too when insideOurTank is set. A listed unit
                  // that has been removed fails the level.
                  if(insideWho != null) {
                     boolean allInside = true;

                     for(short index = 0; index < insideWhoIds.length; ++index) {
                        BattleUnit target = units[insideWho[index][1]][insideWho[index][2]];
                        if(allInside && target != null) {
                           if(isInside(target, insideArea)) {
                              allInside = true;
                           } else {
                              allInside = false;
                           }
                        } else {
                           allInside = false;
                           GameScreen.onLevelFail();
                           return;
                        }
                     }

                     if(!allInside) {
                        return;
                     }

                     if(!insideOurTank || isInside(player, insideArea)) {
                        GameScreen.onLevelClear();
                        return;
                     }
                  } else if(insideOurTank && isInside(player, insideArea)) {
                     GameScreen.onLevelClear();
                  }
               }

               return;
            }

            // killThemAll without an area clears the level as soon as every enemy is gone or
            // passive.
            if(killThemAll) {
               boolean enemiesGone = true;

               for(short group = 0; group < units.length; ++group) {
                  for(short index = 0; index < units[group].length; ++index) {
                     if(enemiesGone && group != player.team) {
                        if(units[group][index] == null) {
                           enemiesGone = true;
                        } else if(units[group][index] != null && units[group][index].isPacific) {
                           enemiesGone = true;
                        } else {
                           enemiesGone = false;
                        }
                     }
                  }
               }

               if(enemiesGone) {
                  GameScreen.onLevelClear();
               }

               return;
            }

            // The area rule without killThemAll: listed units inside the area, plus the player if
            // insideOurTank is set, clear the level; a removed listed unit fails it.
            if(insideArea != null) {
               if(insideWho != null) {
                  boolean allInside = true;

                  for(short index = 0; index < insideWhoIds.length; ++index) {
                     BattleUnit target;
                     if((target = units[insideWho[index][1]][insideWho[index][2]]) != null) {
                        if(isInside(target, insideArea)) {
                           allInside = true;
                        } else {
                           allInside = false;
                        }
                     } else {
                        allInside = false;
                        GameScreen.onLevelFail();
                        return;
                     }
                  }

                  if(allInside) {
                     if(insideOurTank && !isInside(player, insideArea)) {
                        return;
                     }

                     GameScreen.onLevelClear();
                  }

                  return;
               }

               // Without a list, the area clears the level only when insideOurTank is set and the
               // player stands inside.
               if(insideOurTank && isInside(player, insideArea)) {
                  GameScreen.onLevelClear();
                  return;
               }
            }
         }
      } else if(BluetoothController.role == 1) {
         if(BluetoothController.gameMode == 1) {
            short baseIndex = 0;

            // Checks the base rows from mustDie in order; a base that is null or in state 11, 40
            // or 41 ends the match, and the loop stops at the first one found.
            while(baseIndex < mustDie.length) {
               BattleUnit base;
               if((base = units[mustDie[baseIndex][1]][mustDie[baseIndex][2]]) != null && base.state != 11 && base.state != 40 && base.state != 41) {
                  ++baseIndex;
                  continue;
               }

               // a base is destroyed: the match is over
               GameScreen.killLabels = new Label[10];

               for(byte group = 0; group < 2; ++group) {
                  // The last slot of each team is skipped, so the base gets no score label.
                  for(byte slot = 0; slot < units[group].length - 1; ++slot) {
                     byte labelIndex = GameScreen.toIndex(group, slot);
                     if(units[group][slot] != null) { // every tank's score, named or not (no slot names without a radio)
                        GameScreen.killLabels[labelIndex] = new Label(new StringBuffer().append("").append(units[group][slot].kills).toString());
                        BluetoothController.sendInts(units[group][slot].kills, slot, (byte)35, group);
                     }
                  }
               }

               // outcome becomes 1 when the base that was lost has the same index as hostTeam, and
               // 0 otherwise; with hostTeam 0, losing base 0 gives 1.
               if(baseIndex == 0 && BluetoothController.hostTeam == 0 || baseIndex == 1 && BluetoothController.hostTeam == 1) {
                  GameScreen.outcome = 1;
               } else {
                  GameScreen.outcome = 0;
               }

               // The outcome is sent before the local state changes to the result screen.
               BluetoothController.sendInt(GameScreen.outcome, (byte)34, BluetoothController.localTeam);
               GameScreen.state = 34;
               sortByScore();
               Input.consume();
               break;
            }

            // When the game is locked, numbers are being shown and time is up, the game loop
            // restarts and the game switches to state 111 instead of showing results.
            if(Game.gameLocked && GameScreen.showNumbers && GameScreen.timeLeft <= 0L) {
               GameScreen.startGameLoop();
               Game.setState((byte)111, null);
               return;
            }

            // When the trial is active and the time limit runs out, the match ends with outcome 2
            // and every slot including the bases is scored.
            if(Game.trialActive && timeLimit != 0L && GameScreen.timeLeft <= 0L) {
               for(byte group = 0; group < 2; ++group) {
                  for(byte slot = 0; slot < units[group].length; ++slot) {
                     byte labelIndex = GameScreen.toIndex(group, slot);
                     if(units[group][slot] != null) {
                        GameScreen.killLabels[labelIndex] = new Label(new StringBuffer().append("").append(units[group][slot].kills).toString());
                        BluetoothController.sendInts(units[group][slot].kills, slot, (byte)35, group);
                     }
                  }
               }

               GameScreen.outcome = 2;
               BluetoothController.sendInt(2, (byte)34, BluetoothController.localTeam);
               GameScreen.state = 34;
               sortByScore();
               Input.consume();
               return;
            }

            return;
         }

         // Outside gameMode 1 the match ends when time runs out (again unless the locked case
         // applies) or when any unit reaches scoreLimit kills.
         if(timeLimit != 0L && GameScreen.timeLeft <= 0L) {
            if(Game.gameLocked && GameScreen.showNumbers) {
               GameScreen.startGameLoop();
               Game.setState((byte)111, null);
               return;
            }

            for(byte group = 0; group < units.length; ++group) {
               for(byte slot = 0; slot < units[group].length; ++slot) {
                  byte labelIndex = GameScreen.toIndex(group, slot);
                  if(units[group][slot] != null) {
                     GameScreen.killLabels[labelIndex] = new Label(new StringBuffer().append("").append(units[group][slot].kills).toString());
                     BluetoothController.sendInts(units[group][slot].kills, slot, (byte)35, group);
                  }
               }
            }

            BluetoothController.sendInt(0, (byte)34, BluetoothController.localTeam);
            GameScreen.state = 34;
            sortByScore();
            Input.consume();
            return;
         }

         if(scoreLimit != 0) {
            for(byte group = 0; group < units.length; ++group) {
               for(byte slot = 0; slot < units[group].length; ++slot) {
                  // The first unit found at scoreLimit or above ends the match; every unit's kills
                  // are then labelled and sent before the method returns.
                  if(units[group][slot] != null && units[group][slot].kills >= scoreLimit) {
                     for(byte otherGroup = 0; otherGroup < units.length; ++otherGroup) {
                        for(byte otherSlot = 0; otherSlot < units[otherGroup].length; ++otherSlot) {
                           byte labelIndex = GameScreen.toIndex(otherGroup, otherSlot);
                           if(units[otherGroup][otherSlot] != null) {
                              GameScreen.killLabels[labelIndex] = new Label(new StringBuffer().append("").append(units[otherGroup][otherSlot].kills).toString());
                              BluetoothController.sendInts(units[otherGroup][otherSlot].kills, otherSlot, (byte)35, otherGroup);
                           }
                        }
                     }

                     BluetoothController.sendInt(0, (byte)34, BluetoothController.localTeam);
                     GameScreen.state = 34;
                     sortByScore();
                     Input.consume();
                     return;
                  }
               }
            }
         }
      }

   }

   /**
    * In gameMode 0, sorts the slot-0 results of the teamCount + enemyCount groups by kills,
    * highest first, with a bubble sort of one pass per group. Kill counts and result names are
    * swapped between positions while the units stay in their rows, and both labels are rebuilt.
    * Kills 2, 5, 3 become 5, 3, 2 after the first pass.
    */
   public static void sortByScore() {
      if(BluetoothController.gameMode == 0) {
         for(byte pass = 0; pass < GameScreen.teamCount + GameScreen.enemyCount; ++pass) {
            for(int index = 0; index < GameScreen.teamCount + GameScreen.enemyCount - 1; ++index) {
               if(units[index][0] != null && units[index + 1][0] != null && units[index][0].kills < units[index + 1][0].kills) {
                  int score = units[index][0].kills;
                  units[index][0].kills = units[index + 1][0].kills;
                  units[index + 1][0].kills = score;
                  Label detail = GameScreen.resultNames[index];
                  GameScreen.resultNames[index] = GameScreen.resultNames[index + 1];
                  GameScreen.resultNames[index + 1] = detail;
                  GameScreen.killLabels[index] = new Label(new StringBuffer().append("").append(units[index][0].kills).toString());
                  GameScreen.killLabels[index + 1] = new Label(new StringBuffer().append("").append(units[index + 1][0].kills).toString());
               }
            }
         }
      }

   }

   /**
    * Paints one frame: the tile map, then layer-0 objects, battle units on layer 1, layer-3
    * objects, the projectile list and smoke puffs, in that order, so later items draw over earlier
    * ones. Cells are 16 pixels and only a window around the scroll position is visited.
    */
   public static void draw(Graphics graphics) {
      int shakeX = 0;
      int shakeY = 0;
      // For 500 ms after shakeStartTime the whole frame is offset by a random amount of less than
      // shakeRange in each direction; the same offset is undone at the end.
      if(Midlet.frameStart - GameScreen.shakeStartTime < 500L) {
         shakeX = random.nextInt() % GameScreen.shakeRange;
         shakeY = random.nextInt() % GameScreen.shakeRange;
         graphics.translate(shakeX, shakeY);
      }

      mapView.paint(graphics);
      // The window starts one cell before the scroll position, so scrollX 80 gives column 4.
      short startX = (short)(TileMap.scrollX / 16 - 1);
      short startY = (short)(TileMap.scrollY / 16 - 1);
      // At the right or bottom edge of the map the window moves one more cell back so the last
      // cells are still visited.
      if(startX + Config.screenWidth / 16 + 1 == mapWidth) {
         --startX;
      }

      if(startY + (Config.screenHeight - GameScreen.hudImage.getHeight()) / 16 + 1 == mapHeight) {
         --startY;
      }

      // The window spans the screen width in cells plus three; a screen 176 pixels wide gives 11 +
      // 3 columns past startX.
      int endX = startX + Config.screenWidth / 16 + 3;

      try {
         // The height leaves out the HUD image and adds four more rows.
         int endY = startY + (Config.screenHeight - GameScreen.hudImage.getHeight()) / 16 + 4;

         // This layer-0 pass also visits one extra ring of cells, from startX - 1 up to endX
         // inclusive, and skips any cell off the map.
         for(short cellX = (short)(startX - 1); cellX <= endX; ++cellX) {
            for(short cellY = (short)(startY - 1); cellY <= endY; ++cellY) {
               if(cellY >= 0 && cellX >= 0 && cellY < mapHeight && cellX < mapWidth) {
                  Entity object;
                  // Entries with actionType 7 or 8 are drawn from GameScreen.projectiles; all
                  // others are looked up by arrayIndex in dynamicUnits and in staticUnits.
                  if((object = mapLayers[0][cellX][cellY]) != null && object.actionType != 7 && object.actionType != 8) {
                     int slot = object.arrayIndex;
                     // An array entry is drawn only when its position equals this cell and its
                     // state is not 3, so a grid cell that still points at a moved object draws
                     // nothing extra.
                     if(GameScreen.dynamicUnits[slot] != null && GameScreen.dynamicUnits[slot].state != 3 && GameScreen.dynamicUnits[slot].posX == cellX && GameScreen.dynamicUnits[slot].posY == cellY) {
                        GameScreen.dynamicUnits[slot].draw(graphics);
                     }

                     if(GameScreen.staticUnits[slot] != null && GameScreen.staticUnits[slot].state != 3 && GameScreen.staticUnits[slot].posX == cellX && GameScreen.staticUnits[slot].posY == cellY) {
                        GameScreen.staticUnits[slot].draw(graphics);
                     }
                  }

                  if(object != null && (object.actionType == 7 || object.actionType == 8)) {
                     int slot = object.arrayIndex;
                     if(GameScreen.projectiles[slot] != null && GameScreen.projectiles[slot].state != 3 && GameScreen.projectiles[slot].posX == cellX && GameScreen.projectiles[slot].posY == cellY) {
                        GameScreen.projectiles[slot].draw(graphics);
                     }
                  }
               }
            }
         }

         int group = units.length;

         // Every unit is first marked off screen; the layer-1 pass below marks only the ones it
         // draws.
         while(--group >= 0) {
            int index = units[group].length;

            while(--index >= 0) {
               if(units[group][index] != null) {
                  units[group][index].onScreen = false;
               }
            }
         }

         visibleCount = 0;

         for(short cellX = startX; cellX < endX; ++cellX) {
            for(short cellY = startY; cellY < endY; ++cellY) {
               Entity occupant;
               if(cellY >= 0 && cellX >= 0 && cellY < mapHeight && cellX < mapWidth && (occupant = mapLayers[1][cellX][cellY]) != null) {
                  // The grid entry is used only to find its team and slot; the unit drawn is the
                  // one currently in units at that place.
                  int slot = occupant.teamSlot;
                  int team = occupant.team;
                  if(units[team][slot] != null) {
                     units[team][slot].onScreen = true;
                     ++visibleCount;
                     units[team][slot].draw(graphics);
                     units[team][slot].drawHealthBar(graphics);
                     // A visible enemy that is not passive resets the idle timer and hides all
                     // four direction arrows.
                     if(team != BluetoothController.localTeam && !units[team][slot].isPacific) {
                        GameScreen.idleSince = Midlet.frameStart;
                        GameScreen.showArrowUp = false;
                        GameScreen.showArrowDown = false;
                        GameScreen.showArrowLeft = false;
                        GameScreen.showArrowRight = false;
                     }
                  }
               }
            }
         }

         for(short cellX = startX; cellX < endX; ++cellX) {
            for(short cellY = startY; cellY < endY; ++cellY) {
               if(cellY >= 0 && cellX >= 0 && cellY < mapHeight && cellX < mapWidth) {
                  Entity object;
                  if((object = mapLayers[3][cellX][cellY]) != null && object.actionType != 7 && object.actionType != 8) {
                     int slot = object.arrayIndex;
                     if(GameScreen.dynamicUnits[slot] != null && GameScreen.dynamicUnits[slot].state != 3 && GameScreen.dynamicUnits[slot].posX == cellX && GameScreen.dynamicUnits[slot].posY == cellY) {
                        GameScreen.dynamicUnits[slot].draw(graphics);
                     }
                  }

                  if(object != null && (object.actionType == 7 || object.actionType == 8)) {
                     int slot = object.arrayIndex;
                     if(GameScreen.projectiles[slot] != null && GameScreen.projectiles[slot].state != 3 && GameScreen.projectiles[slot].posX == cellX && GameScreen.projectiles[slot].posY == cellY) {
                        GameScreen.projectiles[slot].draw(graphics);
                     }
                  }
               }
            }
         }

         // Walks the visible projectile list from the end, drawing live entries and setting
         // finished ones to -1.
         short activeIndex = GameScreen.visibleProjectileCount;

         while(--activeIndex >= 0) {
            short bulletId;
            if((bulletId = GameScreen.visibleProjectiles[activeIndex]) != -1 && GameScreen.projectiles[bulletId] != null && GameScreen.projectiles[bulletId].state != 3) {
               GameScreen.projectiles[bulletId].draw(graphics);
               continue;
            }

            GameScreen.visibleProjectiles[activeIndex] = -1;
         }

         byte effectSlot = (byte)GameScreen.smokePuffs.length;

         // Smoke puffs are drawn when their cell lies inside the window, whatever their layer.
         while(--effectSlot >= 0) {
            GameUnit effect;
            if((effect = GameScreen.smokePuffs[effectSlot]) != null && effect.posX >= startX && effect.posX < endX && effect.posY >= startY && effect.posY < endY) {
               effect.draw(graphics);
            }
         }
      } catch (RuntimeException e) {
         ImageCache.reportError("ER10357: !draw object)");
         e.printStackTrace();
      }

      if(Midlet.frameStart - GameScreen.shakeStartTime < 500L) {
         graphics.translate(-shakeX, -shakeY);
      }

   }

   /**
    * Stores a unit in units at [group][slot] and tells it that place. In single player it is
    * always put on layer 1; in multiplayer only slot 0 of a team group whose slotFlags entry is 1,
    * or of an enemy group, is put on the grid.
    */
   private static void placeTankAt(BattleUnit unit, short group, short slot) {
      units[group][slot] = unit;
      units[group][slot].setTeamSlot(group, slot);
      if(!GameScreen.multiplayer || slot == 0 && (group < GameScreen.teamCount && BluetoothController.slotFlags[group] == 1 || group >= GameScreen.teamCount && group <= GameScreen.teamCount + GameScreen.enemyCount)) {
         mapLayers[1][unit.posX][unit.posY] = units[group][slot];
      }

   }

   /**
    * Takes a unit out of play: its cell at posX/posY and the cell at anchorX/anchorY on layer 1
    * are cleared, and its slot in units becomes null, which the win checks count as dead.
    */
   public static void removeTank(BattleUnit unit) {
      mapLayers[1][unit.posX][unit.posY] = null;
      mapLayers[1][unit.anchorX][unit.anchorY] = null;
      units[unit.team][unit.teamSlot] = null;
   }

   /**
    * Empties all five grid layers; mapLayers must already be allocated for the current map size.
    */
   public static void clearMap() {
      for(short layer = 0; layer < 5; ++layer) {
         for(short x = 0; x < mapWidth; ++x) {
            for(short y = 0; y < mapHeight; ++y) {
               mapLayers[layer][x][y] = null;
            }
         }
      }

   }
}
