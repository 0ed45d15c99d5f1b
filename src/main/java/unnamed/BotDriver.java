package unnamed;

import java.util.Random;

import phone.Midlet;

public final class BotDriver {

    public static BattleUnit[][] tanks;
    public static PathFinder pathFinder;

    static {
        new Random();
    }

    public BotDriver() {
        pathFinder = new PathFinder(GameScreen.world, 50, false);
    }

    public static void initialize() {

        tanks = SceneLoader.units;
        pathFinder.generate();
    }

    public final void updateUnits() {

        BattleUnit plr;
        int i = tanks.length;

        while (--i >= 0) {
            int unit = tanks[i].length;

            while (--unit >= 0) {
                if ((i != 0 || unit != 0) && (!GameScreen.multiplayer || GameScreen.isUnlocked((byte) i, (byte) unit)) && (!GameScreen.multiplayer || BluetoothController.selectionMode != 1 || unit != tanks[i].length - 1 || i > 1) && (plr = tanks[i][unit]) != null && !((Entity) plr).scoreFrozen && (plr.queueLength > 0 || plr.targetX2 == plr.posX && plr.targetY2 == plr.posY && plr.leader == null || plr.currentPath == null && !PathFinder.occupiedTiles.contains(plr.pathSearch))) {

                    if (Midlet.frameStart - plr.cooldownTimer > plr.cooldownPeriod) {
                        updateTarget(plr);
                        plr.cooldownTimer = Midlet.frameStart;
                    }

                    plr.think();
                }
            }
        }

        i = tanks.length;

        while (--i >= 0) {
            int unit = tanks[i].length;

            while (--unit >= 0) {
                if ((i != 0 || unit != 0) && (!GameScreen.multiplayer || GameScreen.isUnlocked((byte) i, (byte) unit)) && (!GameScreen.multiplayer || BluetoothController.selectionMode != 1 || unit != tanks[i].length - 1 && i <= 1) && (plr = tanks[i][unit]) != null && !((Entity) plr).scoreFrozen && plr.nextDirection == -2) {
                    if (plr.targetX2 == plr.posX && plr.targetY2 == plr.posY) {
                        plr.resetPath();
                    } else if (plr.currentPath != null && (plr.tilePositions == null || plr.tilePositions != null && Midlet.frameStart - plr.lastRepathTime > plr.tilePositions[plr.prevWaypointIndex] * 1000) && plr.queueLength < plr.currentPath.size() && !plr.needsRedraw) {
                        int fromX = plr.posX;
                        int fromY = plr.posY;
                        int stepX = plr.currentPath.xAt(plr.queueLength);
                        int stepY = plr.currentPath.yAt(plr.queueLength);

                        if (plr.queueLength == 0 && (plr.prevX != stepX || plr.prevY != stepY)) {
                            plr.resetPath();
                            continue;
                        }

                        if (stepX != fromX || stepY != fromY) {
                            if (SceneLoader.mapLayers[1][stepX][stepY] != null || SceneLoader.tileRateAlong(stepX, stepY) == 0) {
                                plr.resetPath();
                                continue;
                            }

                            if (SceneLoader.tileRate(stepX, stepY) == 0 && (fromX > stepX && plr.speedDivisor == 8 || fromX < stepX && plr.speedDivisor == -8 || fromY > stepY && plr.speedDivisor == 4 || fromY < stepY && plr.speedDivisor == 0) && !plr.isPaused) {
                                plr.nextDirection = 10;
                            } else {
                                plr.nextDirection = plr.directionTowards(stepX, stepY, (byte) 10);
                            }
                        }

                        if (plr.queueLength + 1 < plr.currentPath.size() && plr.posX == plr.currentPath.xAt(plr.queueLength) && plr.posY == plr.currentPath.yAt(plr.queueLength)) {
                            ++plr.queueLength;
                        }
                    }
                }
            }
        }
    }

    private static void updateTarget(BattleUnit plr) {
        int allyPower = plr.getAttackPower();
        plr.alertRange = allyPower;
        int enemyPower = 0;
        int nearestDistance = 10000;
        int weakestPower = Integer.MAX_VALUE;
        boolean enemyFound = false;
        boolean unitFound = false;
        GameUnit foundUnit = null;
        Entity occupant;

        for (int i = plr.areaX; i <= plr.spriteWidth + plr.areaX; ++i) {

            for (int j = plr.areaY; j <= plr.spriteHeight + plr.areaY; ++j) {

                if (plr.posX != i || plr.posY != j) {
                    if (i >= 0 && j >= 0 && i < SceneLoader.mapWidth && j < SceneLoader.mapHeight) {

                        if ((occupant = SceneLoader.mapLayers[1][i][j]) == null)
                            occupant = SceneLoader.mapLayers[0][i][j];

                        if (occupant != null) {

                            if (occupant instanceof BattleUnit) {
                                BattleUnit other;
                                if (!((Entity) (other = (BattleUnit) occupant)).scoreFrozen) {
                                    boolean sameSide = plr.tileX == other.tileX;

                                    if (GameScreen.multiplayer && BluetoothController.selectionMode == 1) {
                                        if (plr.tileX == 2 && (other.tileX == 0 && plr.isPlayerSide || other.tileX == 1 && !plr.isPlayerSide)) {
                                            sameSide = true;
                                        }

                                        if (other.tileX == 2 && (plr.tileX == 0 && other.isPlayerSide || plr.tileX == 1 && !other.isPlayerSide)) {
                                            sameSide = true;
                                        }
                                    }

                                    if (sameSide) {
                                        allyPower += other.getAttackPower();
                                        plr.alertRange = allyPower;
                                    } else if (!GameScreen.multiplayer && (plr.tileX != 0 && other.tileX == 0 || plr.tileX == 0) || GameScreen.multiplayer) {
                                        int distance;
                                        if ((distance = Math.abs(plr.posX - i) + Math.abs(plr.posY - j)) < nearestDistance) {
                                            nearestDistance = distance;
                                            plr.enemy = other;
                                        }

                                        if (weakestPower > other.getAttackPower()) {
                                            weakestPower = other.getAttackPower();
                                            plr.fallbackTarget = other;
                                        }

                                        enemyPower += other.getAttackPower();
                                        plr.turnLimit = enemyPower;
                                        enemyFound = true;
                                    }
                                } else if (plr.target == other) {
                                    plr.enemy = null;
                                    plr.fallbackTarget = null;
                                    plr.target = null;
                                }
                            } else {
                                GameUnit candidate;
                                if (occupant instanceof GameUnit && GameScreen.multiplayer && ((candidate = (GameUnit) occupant).actionType < 25 || candidate.actionType > 39) && plr.attackTarget == null) {
                                    foundUnit = candidate;
                                    unitFound = true;
                                }
                            }
                        }
                    }

                    if (GameScreen.multiplayer && SceneLoader.wayPoints != null && plr.tileX < 2 && plr.enemy == null) {
                        byte enemySide = (byte) (plr.tileX == 0 ? 1 : 0);

                        byte k = (byte) SceneLoader.wayPoints.length;

                        while (--k >= 0) {
                            if (SceneLoader.wayPoints[k][0] == i && SceneLoader.wayPoints[k][1] == j) {
                                if (plr.pathIndex != -1 && BluetoothController.selectionMode == 1) {
                                    int currentDistance = Math.abs(SceneLoader.wayPoints[plr.pathIndex][0] - SceneLoader.units[enemySide][SceneLoader.units[enemySide].length - 1].posX) + Math.abs(SceneLoader.wayPoints[plr.pathIndex][1] - SceneLoader.units[enemySide][SceneLoader.units[enemySide].length - 1].posY);
                                    int newDistance = Math.abs(SceneLoader.wayPoints[k][0] - SceneLoader.units[enemySide][SceneLoader.units[enemySide].length - 1].posX) + Math.abs(SceneLoader.wayPoints[k][1] - SceneLoader.units[enemySide][SceneLoader.units[enemySide].length - 1].posY);

                                    if (newDistance + 2 < currentDistance) {
                                        plr.pathIndex = k;
                                        plr.targetX2 = SceneLoader.wayPoints[plr.pathIndex][0];
                                        plr.targetY2 = SceneLoader.wayPoints[plr.pathIndex][1];
                                    }
                                } else if (BluetoothController.selectionMode == 1 || BluetoothController.selectionMode == 0 && k != plr.pathIndex) {
                                    plr.pathIndex = k;
                                    plr.targetX2 = SceneLoader.wayPoints[plr.pathIndex][0];
                                    plr.targetY2 = SceneLoader.wayPoints[plr.pathIndex][1];
                                }
                            }
                        }
                    }
                }
            }
        }

        if (!unitFound) {
            plr.attackTarget = null;
        } else if (GameScreen.multiplayer) {
            plr.attackTarget = plr.pathIndex == -1 ? foundUnit : null;
        } else {
            plr.attackTarget = foundUnit;
        }

        if (!enemyFound) {
            plr.enemy = null;
            plr.fallbackTarget = null;
            plr.target = null;
        }
    }
}
