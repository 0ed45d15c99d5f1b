package unnamed;

import phone.Midlet;

public class Entity {

    public int posX;
    public int posY;
    public int anchorX;
    public int anchorY;
    public int targetX = -1;
    public int targetY = -1;
    public int comboCount = 0;
    public int hitCount = 0;
    public int missCount = 0;
    public int level = 0;
    public static short maxItemCount = 999;
    public short[] itemCounts = new short[9]; // indexed by slot 1-8
    public boolean[] unlockedSlots = {false, false, false, false, false, false, false, false, false, false};
    public byte speedDivisor = 4;

    public byte damageDivisor = 4;
    public byte blockDivisor = 4;
    public int prevTileX = -1;
    public int tileY = -1;
    public int tileX;
    public static boolean hidden = false;
    public static int defaultTimeout = 300;
    public static int defaultCooldown = 30;
    public int maxCharge = 100;
    public byte slotCount = 4;
    public int points = 0;
    public boolean scoreFrozen = false;
    public int coins = 0;
    public int progress = 0;
    public int fullValue = 100;
    public int energy = 100;
    public int bonusPercent = 0;
    public int slowFactor = 1;
    public int fastFactor = 1;
    // Power-up timers
    public long startTimeA = 0L;     // slow power-up start time
    public long remainingTime = 0L;
    public long durationA = 60000L;  // slow power-up total duration (ms)
    public long startTimeB = 0L;     // fast power-up start time
    public long durationB = 60000L;  // fast power-up total duration (ms)
    public int damageBonus = 0;
    // Cooldown/timer state
    public boolean cooldownActive = false;
    public long lastUpdateTime = Midlet.frameStart;
    public long cooldownStart = 0L;
    public long cooldownLength = 14000L;
    public int flagCounter = 0;
    public int counterB = 0;
    public int spareCount = 0;
    public int baseDistance = 2358;
    public int healAmount = 0;
    public int maxHealth = 100;
    public int maxEnergy = 100;
    public int health = 100;
    // Current action and interaction
    public byte actionType = -1; // current action type
    public byte selectedSlot = 1; // current selected slot
    public boolean notifyEnabled = false;

    public final void selectNextSlot(byte slot) {
        switch (slot) {
        case 1:
            selectedSlot = 2;
            break;
        case 2:
            selectedSlot = 3;
            break;
        case 3:
            selectedSlot = 4;
            break;
        case 4:
            selectedSlot = 5;
            break;
        case 5:
            selectedSlot = 6;
            break;
        case 6:
            selectedSlot = 7;
            break;
        case 7:
            selectedSlot = 8;
            break;
        case 8:
            selectedSlot = 1;
        }
        return;
    }

    public final void selectPrevSlot(byte slot) {
        switch (slot) {
        case 1:
            selectedSlot = 8;
            break;
        case 2:
            selectedSlot = 1;
            break;
        case 3:
            selectedSlot = 2;
            break;
        case 4:
            selectedSlot = 3;
            break;
        case 5:
            selectedSlot = 4;
            break;
        case 6:
            selectedSlot = 5;
            break;
        case 7:
            selectedSlot = 6;
            break;
        case 8:
            selectedSlot = 7;
        }
        return;
    }

    public final void resetTimers() {
        damageBonus = 0;
        cooldownActive = false;
        lastUpdateTime = 0L;
        cooldownStart = 0L;
        slowFactor = 1;
        startTimeA = 0L;
        fastFactor = 1;
        startTimeB = 0L;
        return;
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void applyAction(Entity action) {
        int i, l;
        switch (action.actionType) {
        case -1:
            System.out.println(" ");
            break;
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 8:

            if (action.actionType == 2) {
                Midlet.vibrate(250);
            }
            i = 1;
            l = 1;
            if (action.actionType == 4) {
                i = 4;
            }
            if (action.actionType == 5) {
                l = 4;
            }
            if (energy == action.progress) {
                energy = progress = 0;
            } else if (energy > action.progress) {
                energy -= action.progress;
                if (!scoreFrozen) {
                    points += action.progress;
                }
                progress = maxCharge * energy / fullValue; // charge bar
            } else if (energy > 0) {
                if (!scoreFrozen) {
                    points += energy;
                }
                health -= l * (action.progress - energy) / i;
                if (!scoreFrozen) {
                    points += l * (action.progress - energy) / i;
                }
                healAmount = health*maxHealth/maxEnergy;
                energy = progress = 0;
            } else {
                health -= (l*action.progress) / i;
                if (!scoreFrozen) {
                    points += (l*action.progress) / i;
                }
                energy = progress = 0;
                healAmount = health*maxHealth/maxEnergy;
            }
            if (health < 0) {
                healAmount = 0;
                health = 0;
            }
            if (action.actionType == 8 || action.actionType == 4 || action.actionType == 5) {
                damageBonus = (bonusPercent*action.damageBonus)/100;
                lastUpdateTime = Midlet.frameStart;
            }
            if (cooldownActive) {
                cooldownActive = false;
                cooldownStart = 0;
            }
            if (tileX == BluetoothController.cursor && tileY == BluetoothController.lastIndex) {
                GameScreen.hudLabels[1] = new Label((energy*100)/150 + "");
                GameScreen.hudLabels[2] = new Label((health*100)/150 + "");
            }
            break;
        case 6: // cooldown
        case 7: // cooldown

            if (Midlet.frameStart - cooldownStart > cooldownLength) {
                if (!cooldownActive) {
                    cooldownActive = true;
                }
                cooldownStart = Midlet.frameStart;
            } else if (cooldownActive) {
                cooldownActive = false;
                cooldownStart = 0L;
            }
            break;
        case 12: // energy up
            energy += (fullValue*action.progress)/maxCharge;
            progress += action.progress;
            if (progress >= maxCharge) {
                progress = maxCharge;
                energy = fullValue;
            }
            if (tileX == BluetoothController.cursor && tileY == BluetoothController.lastIndex) {
                GameScreen.hudLabels[1] = new Label((energy*100)/150 + "");
            }
            if (notifyEnabled) {
                Game.soundPlayer.play(5, 1);
            }
            break;
        case 13: // coins
            coins += action.coins;
            if (tileX == BluetoothController.cursor && tileY == BluetoothController.lastIndex) {
                GameScreen.hudLabels[0] = new Label(coins + "");
            }
            if (notifyEnabled) {
                Game.soundPlayer.play(5, 1);
            }
            break;
        case 14: // slow item
            slowFactor = action.slowFactor;
            startTimeA = Midlet.frameStart;
            GameScreen.lastUpdateTime = Midlet.frameStart - 2000L;
            remainingTime = durationA;
            i = (int) (remainingTime / 1000L);
            l = i % 61;
            if (l >= 59) {
                GameScreen.clockLabel = new Label(":59");
            } else {
                // generate seconds display
                String timeStr = (l < 10) ? (":0" + l) : (":" + l);
                GameScreen.clockLabel = new Label(timeStr);
            }
            fastFactor = 1;
            if (notifyEnabled) {
                Game.soundPlayer.play(5, 1);
            }
            break;
        case 15: // cure item
            health += maxEnergy*action.healAmount/maxHealth;
            healAmount += action.healAmount;
            if (healAmount >= maxHealth) {
                healAmount = maxHealth;
                health = maxEnergy;
            }
            if (tileX == BluetoothController.cursor && tileY == BluetoothController.lastIndex) {
                GameScreen.hudLabels[2] = new Label((health*100)/150 + "");
            }
            if (notifyEnabled) {
                Game.soundPlayer.play(5, 1);
            }
            break;
        case 16: // first item
        case 17: //item 2
        case 18: // item 3
        case 19: // item 4
        case 20: // item 5
        case 21: // item 6
        case 22: // item 7
        case 23: // item 8

            if (itemCounts[action.actionType - 15] + action.itemCounts[action.actionType - 15] < maxItemCount) {
                itemCounts[action.actionType - 15] = ((short) (itemCounts[action.actionType - 15] + action.itemCounts[action.actionType - 15]));
            } else {
                itemCounts[action.actionType - 15] = ((short) maxItemCount);
            }
            if (tileX == BluetoothController.cursor && tileY == BluetoothController.lastIndex) {
                if (!unlockedSlots[action.actionType - 15]) {
                    unlockedSlots[action.actionType - 15] = true;
                }
                GameScreen.hudLabels[3] = new Label((itemCounts[selectedSlot]+""));
            } else if (GameScreen.multiplayer && BluetoothController.role == 1) {
                if (action.actionType == 18) {
                    selectedSlot = ((byte) (action.actionType - 15));
                } else if ((action.actionType == 17) && (selectedSlot != 3)) {
                    selectedSlot = ((byte) (action.actionType - 15));
                } else if (((action.actionType == 19) && (selectedSlot != 3)) && (selectedSlot != 2)) {
                    selectedSlot = ((byte) (action.actionType - 15));
                } else if (((action.actionType == 20) && (selectedSlot != 4)) && (selectedSlot != 3)
                        && (selectedSlot != 2)) {
                    selectedSlot = ((byte) (action.actionType - 15));
                }
            }
            if (notifyEnabled) {
                Game.soundPlayer.play(5, 1);
            }
            break;
        case 24: // fast item
            fastFactor = action.fastFactor;
            GameScreen.lastUpdateTime = Midlet.frameStart - 2000L;
            startTimeB = Midlet.frameStart;
            remainingTime = durationB;

            i = (int) (remainingTime / 1000L);
            // display timer logic
            l = i % 61;
            if (l >= 59) {
                GameScreen.clockLabel = new Label(":59");
            } else {
                // generate seconds display
                String timeStr = (l < 10) ? (":0" + l) : (":" + l);
                GameScreen.clockLabel = new Label(timeStr);
            }
            slowFactor = 1;
            if (notifyEnabled) {
                Game.soundPlayer.play(5, 1);
            }
            break;
        }

        if (tileX == BluetoothController.cursor && tileY == BluetoothController.lastIndex) {
            GameScreen.hudLabels[1] = new Label((energy*100)/150 + "");
            GameScreen.hudLabels[2] = new Label((health*100)/150 + "");
            GameScreen.hudLabels[3] = new Label((itemCounts[selectedSlot]+""));
        }
    }
}
