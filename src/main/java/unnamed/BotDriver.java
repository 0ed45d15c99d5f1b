package unnamed;

import phone.Midlet;

/**
 * Drives the computer tanks. The first pass rescans targets and lets units think; the second
 * steers units with order -2 along their paths.
 */
public final class BotDriver {

    public static BattleUnit[][] tanks;
    public static PathFinder pathFinder;

    /**
     * initialize must run after this and after SceneLoader.units is set, since it builds the grid
     * of the pathFinder made here.
     */
    public BotDriver() {
        pathFinder = new PathFinder(GameScreen.world, 50, false);
    }

    public static void initialize() {

        tanks = SceneLoader.units;
        pathFinder.generate();
    }

    public final void updateBots() {

        BattleUnit unit;
        int team = tanks.length;

        while (--team >= 0) {
            int slot = tanks[team].length;

            while (--slot >= 0) {
                // Team 0 unit 0 is never driven. In multiplayer only bots are driven, and in game
                // mode 1 the last slot of teams 0 and 1 is left out. A unit thinks only while on a
                // path, idle at its destination with no leader, or pathless with no search
                // running.
                if ((team != 0 || slot != 0) && (!GameScreen.multiplayer || GameScreen.isBot((byte) team, (byte) slot)) && (!GameScreen.multiplayer || BluetoothController.gameMode != 1 || slot != tanks[team].length - 1 || team > 1) && (unit = tanks[team][slot]) != null && !unit.isDead && (unit.pathStep > 0 || unit.destX == unit.posX && unit.destY == unit.posY && unit.leader == null || unit.currentPath == null && !PathFinder.runningSearches.contains(unit.pathSearch))) {

                    // Target rescans happen at most once per scanPeriod.
                    if (Midlet.frameStart - unit.lastScanTime > unit.scanPeriod) {
                        updateTarget(unit);
                        unit.lastScanTime = Midlet.frameStart;
                    }

                    unit.think();
                }
            }
        }

        team = tanks.length;

        while (--team >= 0) {
            int slot = tanks[team].length;

            while (--slot >= 0) {
                if ((team != 0 || slot != 0) && (!GameScreen.multiplayer || GameScreen.isBot((byte) team, (byte) slot)) && (!GameScreen.multiplayer || BluetoothController.gameMode != 1 || slot != tanks[team].length - 1 && team <= 1) && (unit = tanks[team][slot]) != null && !unit.isDead && unit.order == -2) {
                    if (unit.destX == unit.posX && unit.destY == unit.posY) {
                        unit.resetPath();
                    } else if (unit.currentPath != null && (unit.waypointWaits == null || unit.waypointWaits != null && Midlet.frameStart - unit.waypointTime > unit.waypointWaits[unit.prevWaypointIndex] * 1000) && unit.pathStep < unit.currentPath.size() && !unit.busy) {
                        int fromX = unit.posX;
                        int fromY = unit.posY;
                        int stepX = unit.currentPath.xAt(unit.pathStep);
                        int stepY = unit.currentPath.yAt(unit.pathStep);

                        // A path that does not begin where it was planned from is dropped.
                        if (unit.pathStep == 0 && (unit.pathStartX != stepX || unit.pathStartY != stepY)) {
                            unit.resetPath();
                            continue;
                        }

                        if (stepX != fromX || stepY != fromY) {
                            // A step onto an occupied tile, or one that stays impassable even when
                            // cleared, drops the path so a new one is found.
                            if (SceneLoader.mapLayers[1][stepX][stepY] != null || SceneLoader.tileRateIfCleared(stepX, stepY) == 0) {
                                unit.resetPath();
                                continue;
                            }

                            // When the step's tile rate is 0 and the facing already matches the
                            // move, a non-isPacific unit gets order 10 instead of a turn.
                            if (SceneLoader.tileRate(stepX, stepY) == 0 && (fromX > stepX && unit.facing == 8 || fromX < stepX && unit.facing == -8 || fromY > stepY && unit.facing == 4 || fromY < stepY && unit.facing == 0) && !unit.isPacific) {
                                unit.order = 10;
                            } else {
                                unit.order = unit.directionTowards(stepX, stepY, (byte) 10);
                            }
                        }

                        // pathStep moves on once the unit stands on the current step, and never
                        // past the last one.
                        if (unit.pathStep + 1 < unit.currentPath.size() && unit.posX == unit.currentPath.xAt(unit.pathStep) && unit.posY == unit.currentPath.yAt(unit.pathStep)) {
                            ++unit.pathStep;
                        }
                    }
                }
            }
        }
    }

    private static void updateTarget(BattleUnit unit) {
        int allyPower = unit.getAttackPower();
        unit.allyPower = allyPower;
        int enemyPower = 0;
        int nearestDistance = 10000;
        int weakestPower = Integer.MAX_VALUE;
        boolean enemyFound = false;
        boolean pickupFound = false;
        GameUnit foundPickup = null;
        Entity occupant;

        // The sight rectangle includes both edges, so it has sightWidth + 1 columns.
        for (int i = unit.sightX; i <= unit.sightWidth + unit.sightX; ++i) {

            for (int j = unit.sightY; j <= unit.sightHeight + unit.sightY; ++j) {

                if (unit.posX != i || unit.posY != j) {
                    if (i >= 0 && j >= 0 && i < SceneLoader.mapWidth && j < SceneLoader.mapHeight) {

                        // Layer 1 wins over layer 0 on the same tile.
                        if ((occupant = SceneLoader.mapLayers[1][i][j]) == null)
                            occupant = SceneLoader.mapLayers[0][i][j];

                        if (occupant != null) {

                            if (occupant instanceof BattleUnit) {
                                BattleUnit other;
                                if (!(other = (BattleUnit) occupant).isDead) {
                                    boolean sameSide = unit.team == other.team;

                                    // In game mode 1, team 2 is on team 0's side when isPlayerSide
                                    // is set, and on team 1's otherwise.
                                    if (GameScreen.multiplayer && BluetoothController.gameMode == 1) {
                                        if (unit.team == 2 && (other.team == 0 && unit.isPlayerSide || other.team == 1 && !unit.isPlayerSide)) {
                                            sameSide = true;
                                        }

                                        if (other.team == 2 && (unit.team == 0 && other.isPlayerSide || unit.team == 1 && !other.isPlayerSide)) {
                                            sameSide = true;
                                        }
                                    }

                                    if (sameSide) {
                                        allyPower += other.getAttackPower();
                                        unit.allyPower = allyPower;
                                    } else if (!GameScreen.multiplayer && (unit.team != 0 && other.team == 0 || unit.team == 0) || GameScreen.multiplayer) {
                                        int distance;
                                        // Manhattan distance; on a tie the unit found first stays
                                        // the enemy.
                                        if ((distance = Math.abs(unit.posX - i) + Math.abs(unit.posY - j)) < nearestDistance) {
                                            nearestDistance = distance;
                                            unit.enemy = other;
                                        }

                                        if (weakestPower > other.getAttackPower()) {
                                            weakestPower = other.getAttackPower();
                                            unit.fallbackTarget = other;
                                        }

                                        enemyPower += other.getAttackPower();
                                        unit.enemyPower = enemyPower;
                                        enemyFound = true;
                                    }
                                } else if (unit.target == other) {
                                    unit.enemy = null;
                                    unit.fallbackTarget = null;
                                    unit.target = null;
                                }
                            } else {
                                GameUnit candidate;
                                // Pickups count only in multiplayer, never with actionType 25..39,
                                // and only while no pickup is chosen. The last one scanned wins.
                                if (occupant instanceof GameUnit && GameScreen.multiplayer && ((candidate = (GameUnit) occupant).actionType < 25 || candidate.actionType > 39) && unit.pickupTarget == null) {
                                    foundPickup = candidate;
                                    pickupFound = true;
                                }
                            }
                        }
                    }

                    // Checked for every tile in sight, empty ones too, while a team 0 or 1 unit
                    // has no enemy.
                    if (GameScreen.multiplayer && SceneLoader.wayPoints != null && unit.team < 2 && unit.enemy == null) {
                        byte enemySide = (byte) (unit.team == 0 ? 1 : 0);

                        byte k = (byte) SceneLoader.wayPoints.length;

                        while (--k >= 0) {
                            if (SceneLoader.wayPoints[k][0] == i && SceneLoader.wayPoints[k][1] == j) {
                                if (unit.sharedWaypointIndex != -1 && BluetoothController.gameMode == 1) {
                                    // Distances run to the enemy side's last unit. The unit
                                    // switches waypoint only when the new one is more than 2 tiles
                                    // closer: current 10, new 7 switches, new 8 does not.
                                    int currentDistance = Math.abs(SceneLoader.wayPoints[unit.sharedWaypointIndex][0] - SceneLoader.units[enemySide][SceneLoader.units[enemySide].length - 1].posX) + Math.abs(SceneLoader.wayPoints[unit.sharedWaypointIndex][1] - SceneLoader.units[enemySide][SceneLoader.units[enemySide].length - 1].posY);
                                    int newDistance = Math.abs(SceneLoader.wayPoints[k][0] - SceneLoader.units[enemySide][SceneLoader.units[enemySide].length - 1].posX) + Math.abs(SceneLoader.wayPoints[k][1] - SceneLoader.units[enemySide][SceneLoader.units[enemySide].length - 1].posY);

                                    if (newDistance + 2 < currentDistance) {
                                        unit.sharedWaypointIndex = k;
                                        unit.destX = SceneLoader.wayPoints[unit.sharedWaypointIndex][0];
                                        unit.destY = SceneLoader.wayPoints[unit.sharedWaypointIndex][1];
                                    }
                                } else if (BluetoothController.gameMode == 1 || BluetoothController.gameMode == 0 && k != unit.sharedWaypointIndex) {
                                    unit.sharedWaypointIndex = k;
                                    unit.destX = SceneLoader.wayPoints[unit.sharedWaypointIndex][0];
                                    unit.destY = SceneLoader.wayPoints[unit.sharedWaypointIndex][1];
                                }
                            }
                        }
                    }
                }
            }
        }

        if (!pickupFound) {
            unit.pickupTarget = null;
        } else if (GameScreen.multiplayer) {
            // In multiplayer a unit heading for a shared waypoint ignores pickups.
            unit.pickupTarget = unit.sharedWaypointIndex == -1 ? foundPickup : null;
        } else {
            unit.pickupTarget = foundPickup;
        }

        if (!enemyFound) {
            unit.enemy = null;
            unit.fallbackTarget = null;
            unit.target = null;
        }
    }
}
