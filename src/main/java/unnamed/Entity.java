/*
 * Holds one player's state (position, facing, team slot, armour, health, lives, item stock,
 * power-up and stun timers) and applies game actions to it. applyAction takes a second Entity as
 * the action record: its actionType picks the effect, and its armorPercent, slowdown, lives,
 * speedBoost, reloadBoost, healthPercent and itemCounts supply the amounts. When the entity is the
 * local player, it rewrites the shared GameScreen HUD and clock labels after changing its own
 * fields. Slot stepping and timer resets are separate calls that only touch selectedSlot or the
 * slowdown, stun and boost fields.
 */
package unnamed;

import phone.Midlet;

public class Entity {

    public int posX;
    public int posY;
    public int anchorX;
    public int anchorY;
    public int netX = -1;
    public int netY = -1;
    public int startX = 0;
    public int startY = 0;
    public int spawnX = 0;
    public int spawnY = 0;
    public static short maxItemCount = 999;
    /**
     * applyAction keeps each count at or below maxItemCount, and index 0 is never written by it.
     */
    public short[] itemCounts = new short[9]; // indexed by slot 1-8
    /**
     * Ten entries, but applyAction only sets indexes 1 to 8, and only for the local player.
     */
    public boolean[] unlockedSlots = {false, false, false, false, false, false, false, false, false, false};
    public byte facing = 4;

    public byte netFacing = 4;
    public byte prevFacing = 4;
    public int arrayIndex = -1;
    public int teamSlot = -1;
    public int team;
    public static boolean moveKeyHeld = false;
    public static int statPointsTotal = 300;
    public static int statPointsMin = 30;
    public int maxArmorPercent = 100;
    public byte flightDirection = 4;
    public int damageTaken = 0;
    public boolean isDead = false;
    public int lives = 0;
    public int armorPercent = 0;
    public int maxArmor = 100;
    public int armor = 100;
    public int speedPercent = 0;
    public int speedBoost = 1;
    public int reloadBoost = 1;
    // Power-up timers
    public long speedBoostStart = 0L;     // speed boost start time
    public long remainingTime = 0L;
    public long speedBoostDuration = 60000L;  // speed boost total duration (ms)
    public long reloadBoostStart = 0L;     // reload boost start time
    public long reloadBoostDuration = 60000L;  // reload boost total duration (ms)
    public int slowdown = 0;
    // Slowdown and stun timers
    public boolean stunned = false;
    public long slowdownStart = Midlet.frameStart;
    public long stunStart = 0L;
    /**
     * Window used by the stun actions (types 6 and 7), compared against Midlet.frameStart
     * differences.
     */
    public long hitEffectLength = 14000L;
    public int targetSpeed = 0;
    public int currentSpeed = 0;
    public int startSpeed = 0;
    public int tileTime = 2358;
    public int healthPercent = 0;
    public int maxHealthPercent = 100;
    public int maxHealth = 100;
    public int health = 100;
    // Current action and interaction
    public byte actionType = -1; // current action type
    public byte selectedSlot = 1; // current selected slot
    public boolean onScreen = false;

    /**
     * Works from the argument, not from selectedSlot, so passing selectedSlot steps forward with 8
     * wrapping to 1; any value outside 1 to 8 leaves selectedSlot unchanged.
     */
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

    /**
     * Mirror of selectNextSlot: 1 wraps to 8, and values outside 1 to 8 change nothing.
     */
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

    /**
     * Boosts go back to 1 rather than 0, and the slowdown and stun start times are cleared along
     * with their flags.
     */
    public final void resetTimers() {
        slowdown = 0;
        stunned = false;
        slowdownStart = 0L;
        stunStart = 0L;
        speedBoost = 1;
        speedBoostStart = 0L;
        reloadBoost = 1;
        reloadBoostStart = 0L;
        return;
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Types 0 to 5 and 8 deal damage, 6 and 7 toggle stun, 12 to 15 and 24 are pickups, and 16 to
     * 23 add to item slots 1 to 8; the local player's HUD labels are refreshed at the end for
     * every type, including -1 and unknown ones.
     */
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
            // i divides and l multiplies the damage that reaches health: type 4 quarters it, type
            // 5 quadruples it, and every other type passes it through.
            i = 1;
            l = 1;
            if (action.actionType == 4) {
                i = 4;
            }
            if (action.actionType == 5) {
                l = 4;
            }
            // Armour absorbs damage first; an exact match empties it without adding to
            // damageTaken, and the overflow past armour goes to health.
            if (armor == action.armorPercent) {
                armor = armorPercent = 0;
            } else if (armor > action.armorPercent) {
                armor -= action.armorPercent;
                if (!isDead) {
                    damageTaken += action.armorPercent;
                }
                armorPercent = maxArmorPercent * armor / maxArmor; // armour bar
            } else if (armor > 0) {
                if (!isDead) {
                    damageTaken += armor;
                }
                // Example for type 5 with armour 30 and damage 50: damageTaken gains 30, then
                // health loses 4*(50-30)/1 = 80 and damageTaken gains another 80.
                health -= l * (action.armorPercent - armor) / i;
                if (!isDead) {
                    damageTaken += l * (action.armorPercent - armor) / i;
                }
                healthPercent = health*maxHealthPercent/maxHealth;
                armor = armorPercent = 0;
            } else {
                health -= (l*action.armorPercent) / i;
                if (!isDead) {
                    damageTaken += (l*action.armorPercent) / i;
                }
                armor = armorPercent = 0;
                healthPercent = health*maxHealthPercent/maxHealth;
            }
            // Health is floored at 0, and healthPercent is forced to 0 with it.
            if (health < 0) {
                healthPercent = 0;
                health = 0;
            }
            // Slowdown is scaled by this entity's speedPercent: speedPercent 80 with
            // action.slowdown 50 gives 80*50/100 = 40.
            if (action.actionType == 8 || action.actionType == 4 || action.actionType == 5) {
                slowdown = (speedPercent*action.slowdown)/100;
                slowdownStart = Midlet.frameStart;
            }
            // Any damaging hit ends a running stun.
            if (stunned) {
                stunned = false;
                stunStart = 0;
            }
            if (team == BluetoothController.localTeam && teamSlot == BluetoothController.localSlot) {
                // Shown values are scaled by 100/150, so armour 100 displays as "66".
                GameScreen.hudLabels[1] = new Label((armor*100)/150 + "");
                GameScreen.hudLabels[2] = new Label((health*100)/150 + "");
            }
            break;
        case 6: // stun
        case 7: // stun

            // If more than hitEffectLength has passed since stunStart, the entity is stunned and
            // the window restarts; a second stun action inside the window clears the stun instead.
            if (Midlet.frameStart - stunStart > hitEffectLength) {
                if (!stunned) {
                    stunned = true;
                }
                stunStart = Midlet.frameStart;
            } else if (stunned) {
                stunned = false;
                stunStart = 0L;
            }
            break;
        case 12: // armour up
            // The percent is converted to armour units first; with maxArmor and maxArmorPercent
            // both 100, a 25 percent pickup adds 25. Either value reaching its maximum sets both
            // to their maximums.
            armor += (maxArmor*action.armorPercent)/maxArmorPercent;
            armorPercent += action.armorPercent;
            if (armorPercent >= maxArmorPercent) {
                armorPercent = maxArmorPercent;
                armor = maxArmor;
            }
            if (team == BluetoothController.localTeam && teamSlot == BluetoothController.localSlot) {
                GameScreen.hudLabels[1] = new Label((armor*100)/150 + "");
            }
            if (onScreen) {
                Game.soundPlayer.play(5, 1);
            }
            break;
        case 13: // life
            lives += action.lives;
            if (team == BluetoothController.localTeam && teamSlot == BluetoothController.localSlot) {
                GameScreen.hudLabels[0] = new Label(lives + "");
            }
            if (onScreen) {
                Game.soundPlayer.play(5, 1);
            }
            break;
        case 14: // speed item
            speedBoost = action.speedBoost;
            speedBoostStart = Midlet.frameStart;
            // lastClockUpdate is set 2000 earlier than the current frame start.
            GameScreen.lastClockUpdate = Midlet.frameStart - 2000L;
            remainingTime = speedBoostDuration;
            // With the 60000 default, i is 60 and 60 % 61 is 60, so the label is ":59"; a 9000
            // duration would show ":09".
            i = (int) (remainingTime / 1000L);
            l = i % 61;
            if (l >= 59) {
                GameScreen.clockLabel = new Label(":59");
            } else {
                // generate seconds display
                GameScreen.clockLabel = new Label((l < 10) ? (":0" + l) : (":" + l));
            }
            // Only one boost is active at a time: taking speed resets reload to 1, and case 24
            // does the reverse.
            reloadBoost = 1;
            if (onScreen) {
                Game.soundPlayer.play(5, 1);
            }
            break;
        case 15: // cure item
            health += maxHealth*action.healthPercent/maxHealthPercent;
            healthPercent += action.healthPercent;
            if (healthPercent >= maxHealthPercent) {
                healthPercent = maxHealthPercent;
                health = maxHealth;
            }
            if (team == BluetoothController.localTeam && teamSlot == BluetoothController.localSlot) {
                GameScreen.hudLabels[2] = new Label((health*100)/150 + "");
            }
            if (onScreen) {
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

            // The sum is computed as an int before the cast, so it cannot wrap a short before the
            // cap: 990 + 20 = 1010 is stored as 999.
            if (itemCounts[action.actionType - 15] + action.itemCounts[action.actionType - 15] < maxItemCount) {
                itemCounts[action.actionType - 15] = ((short) (itemCounts[action.actionType - 15] + action.itemCounts[action.actionType - 15]));
            } else {
                itemCounts[action.actionType - 15] = maxItemCount;
            }
            if (team == BluetoothController.localTeam && teamSlot == BluetoothController.localSlot) {
                if (!unlockedSlots[action.actionType - 15]) {
                    unlockedSlots[action.actionType - 15] = true;
                }
                GameScreen.hudLabels[3] = new Label((itemCounts[selectedSlot]+""));
            } else if (GameScreen.multiplayer && BluetoothController.role == 1) {
                // For a remote entity on a host with role 1, a pickup can move the selection: slot
                // 3 always takes it, slot 2 unless slot 3 is held, slot 4 unless 2 or 3 is held,
                // and slot 5 unless 2, 3 or 4 is held. Other item types leave the selection alone.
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
            if (onScreen) {
                Game.soundPlayer.play(5, 1);
            }
            break;
        case 24: // reload item
            reloadBoost = action.reloadBoost;
            GameScreen.lastClockUpdate = Midlet.frameStart - 2000L;
            reloadBoostStart = Midlet.frameStart;
            remainingTime = reloadBoostDuration;

            i = (int) (remainingTime / 1000L);
            // display timer logic
            l = i % 61;
            if (l >= 59) {
                GameScreen.clockLabel = new Label(":59");
            } else {
                // generate seconds display
                GameScreen.clockLabel = new Label((l < 10) ? (":0" + l) : (":" + l));
            }
            speedBoost = 1;
            if (onScreen) {
                Game.soundPlayer.play(5, 1);
            }
            break;
        }

        // This runs after every action, so the armour, health and selected-slot count labels match
        // the final values even when a case already updated some of them.
        if (team == BluetoothController.localTeam && teamSlot == BluetoothController.localSlot) {
            GameScreen.hudLabels[1] = new Label((armor*100)/150 + "");
            GameScreen.hudLabels[2] = new Label((health*100)/150 + "");
            GameScreen.hudLabels[3] = new Label((itemCounts[selectedSlot]+""));
        }
    }
}
