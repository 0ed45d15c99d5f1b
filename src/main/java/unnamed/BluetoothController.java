/*
 * Runs the Bluetooth multiplayer lobby as a static state machine. initBluetooth probes the API and
 * builds the main menu. processState runs once per frame and acts on input according to mode (115
 * main menu, 116 hosting, 117 joining, 118 search results, 119 unavailable, 120 name entry) and
 * the sub-step in step, and paint draws the active mode. Hosting moves step from waiting through
 * collecting players and team assignment to the start, using a BluetoothServer; joining moves
 * through search and connect, using a BluetoothClient. The send helpers pack ints and strings into
 * Packet payloads for outgoingMessages, waitMessage polls incomingMessages, and resetState returns
 * the shared public state to the main menu.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class BluetoothController {
  /**
   * Set by initBluetooth; while false, a main menu selection is ignored.
   */
  public static boolean bluetoothAvailable;
  /**
   * When true, sleepFrame only yields and does not pad the frame to 30 ms.
   */
  public static boolean skipSleep = false;
  /**
   * Set by confirmTeams; in host step 3 it decides between showing teamMenu and sending the team
   * assignments.
   */
  private static boolean teamsChosen = false;
  /**
   * Value 1 turns on team selection in host step 3.
   */
  public static byte gameMode = 0;
  /**
   * These four counts are rebuilt in host step 3 and sent inside every team record.
   */
  public static byte firstTeamSize = 0;
  public static byte secondTeamSize = 0;
  public static byte firstTeamHumans = 0;
  public static byte secondTeamHumans = 0;
  /**
   * Starts at 119, the unavailable screen; a successful initBluetooth moves it to 115 through
   * resetState.
   */
  public static byte mode = 119;
  /**
   * The menu that processState sends cursor and select keys to; null in modes that have no menu.
   */
  private static Menu currentForm = null;
  /**
   * Sub-state within modes 116 and 117; values of 10 and above are end or error screens.
   */
  public static byte step;
  /**
   * Means the current step must be acted on once; separate from Game.needsRedraw, which gates
   * painting.
   */
  public static boolean needsRedraw;
  /**
   * When set in mode 118, processState rebuilds the search menu from the client's current list.
   */
  public static boolean formReady = false;
  /**
   * Stays -1 until a team and slot are assigned; the host takes team 0, slot 0 when the game
   * starts.
   */
  public static byte localTeam = -1;
  public static byte localSlot = -1;
  public static boolean restartFlag = false;
  /**
   * Time of the last throttled cursor move; reset to 0 after any other input so the next move acts
   * at once.
   */
  private static long lastActionTime;
  /**
   * A value of 1 makes drawSlots show a row for that slot; resetState clears only indexes 1 and
   * up.
   */
  public static byte[] slotFlags = new byte[10];
  /**
   * Readiness per slot; host step 3 counts the true entries.
   */
  public static boolean[] slotChecked = new boolean[10];
  public static String[] slotNames = new String[slotFlags.length];
  public static String hostName = "";
  public static String pendingName = "";
  public static boolean active = true;
  public static boolean noticePending = false;
  // notices shown by GameScreen.processPending (set with noticePending by the network layer):
  // infoPending "connected to <hostName>", messagePending "<pendingName> left", hintPending "<pendingName> joined"
  public static boolean infoPending = false;
  public static boolean messagePending = false;
  public static boolean hintPending = false;
  /**
   * Points at Game.texts once initBluetooth succeeds.
   */
  private static Label[] labels = null;
  /**
   * Title and subtitle drawn by GameScreen.drawMessage in modes 116, 117, 118 and 119.
   */
  private static Label titleLabel = null;
  private static Label subLabel = null;
  /**
   * Label indexes passed to Game.drawSoftKeys; -1 is set on a side that offers no action.
   */
  private static byte softKeyLeft = -1;
  private static byte softKeyRight = -1;
  /**
   * Created on demand; releaseSession stops and clears both.
   */
  private static BluetoothServer server = null;
  private static BluetoothClient client = null;
  public static Menu mainMenu = null;
  public static Menu teamMenu = null;
  public static Menu searchMenu = null;
  /**
   * Capacity passed to the server, and the number of slots that resetState notifies when hosting.
   */
  public static byte maxPlayers = 7;
  public static byte playerLevel = 0;
  /**
   * Minimum number of connections before the host may go on from step 2.
   */
  public static byte minLevel = 0;
  public static boolean waitingForInput = false;
  public static boolean shutdownRequested = false;
  public static boolean pausedFlag = false;
  public static byte minCount = 0;
  /**
   * 0 means no session, 1 host, 2 client; the send helpers and sendControl branch on it.
   */
  public static byte role = 0;
  public static Vector incomingMessages = new Vector();
  public static Vector outgoingMessages = new Vector();
  public static Vector broadcastMessages = new Vector();
  /**
   * Loop flag of waitMessage; clearing it from another thread ends the wait early.
   */
  public static boolean waitingForMessage;
  public static boolean slotDirty = false;
  public static boolean linkFailed = false;
  public static boolean acceptingPlayers;
  public static boolean enabled = true;
  private static TextBox textBox = null;
  public static String playerName;
  private static int promptY = 0;
  private static int textX = 0;
  private static int textY = 0;
  /**
   * Set when name entry was opened from Host or Join; on confirm it becomes repeatSelection so
   * that choice runs again.
   */
  private static boolean repeatAfterName = false;
  private static boolean repeatSelection = false;
  private static byte lineHeight = 5;
  private static Font font = null;
  public static byte hostTeam = 0;
  /**
   * One label array per column: element 0 is the header, elements 1 to 8 hold slots 0 to 7.
   */
  public static Label[][] slotLabels = new Label[9][];
  public static int[] columnWidths;
  public static int columnCount = 1;
  public static int columnPadding = 0;

  public static void initBluetooth() {
    // Loading the class by name makes a missing JSR-82 API throw a catchable exception here, so
    // the game falls back to the unavailable screen instead of failing.
    try { Class.forName("javax.bluetooth.LocalDevice");
      javax.bluetooth.LocalDevice.getLocalDevice(); // the radio must answer too
      bluetoothAvailable = true; }
    catch(Exception e) { bluetoothAvailable = false;
      needsRedraw = true;
      setMode((byte)119, null);
      return; }
    labels = Game.texts;
    mainMenu = new Menu(new Label[] { labels[99], labels[100], labels[98], labels[205] });
    // The fourth entry can be chosen only while a trial is active.
    if(!Game.trialActive) mainMenu.setEnabledAt(3, false);
    mainMenu.setTitle(labels[101]);
    mainMenu.layout(-1, -2);
    mainMenu.setCursor(0);
    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    lineHeight = (byte)font.getHeight();
    // resetState also switches to mode 115 with mainMenu, so a successful init leaves the main
    // menu showing.
    resetState();
  }

  /**
   * Tells peers the session is ending, closes it, then returns every lobby field, the map and the
   * unit arrays to their start values; it runs after init, on back, and when leaving.
   */
  public static void resetState() {
    // The host sends command 5 to slots 0 through maxPlayers-1; sendControl skips empty slots.
    if(role == 1) {
      for(byte i = 0; i < maxPlayers; ) { sendControl(i, (byte)5); i++; }
    } else {
      // A client sends its leaving notice; with role 0, sendControl sends nothing.
      restartFlag = true;
      sendControl((byte)0, ServerBase.LEAVING);
    }
    // Releasing after the notices lets them go out over the open links first.
    releaseSession();
    setMode((byte)115, mainMenu);
    GameScreen.teamCount = 8;
    GameScreen.enemyCount = 0;
    incomingMessages.removeAllElements();
    outgoingMessages.removeAllElements();
    role = 0;
    step = 0;
    acceptingPlayers = true;
    teamsChosen = false;
    firstTeamSize = 0;
    secondTeamSize = 0;
    linkFailed = false;
    firstTeamHumans = 0;
    secondTeamHumans = 0;
    slotDirty = false;
    pendingName = "";
    GameScreen.hostNameShownAt = 0L;
    GameScreen.playerLeftShownAt = 0L;
    GameScreen.playerJoinedShownAt = 0L;
    searchMenu = null;
    active = false;
    hostName = "";
    titleLabel = null;
    subLabel = null;
    needsRedraw = true;
    localTeam = -1;
    localSlot = -1;
    GameScreen.mapLoaded = false;
    for(byte j = 0; j < slotChecked.length; ) { slotChecked[j] = false; j++; }
    // Starts at 1 so the local player's own slot 0 keeps its name and flag.
    for(byte k = 1; k < slotFlags.length; ++k) {
      slotNames[k] = " ";
      slotFlags[k] = 0;
    }
    for(byte i = 0; i < GameScreen.staticUnits.length; i++) GameScreen.staticUnits[i] = null;
    GameScreen.staticUnitCount = 0;
    for(byte i = 0; i < GameScreen.dynamicUnits.length; ) { GameScreen.dynamicUnits[i] = null; i++; }

    for(byte i = 0; i < GameScreen.smokePuffs.length; ) { GameScreen.smokePuffs[i] = null; i++; }
    SceneLoader.clearMap();
    Game.sessionActive = false;
  }

  /**
   * Centers a text box for the name, with the prompt above it, and switches to mode 120.
   */
  private static void showNameEntry(boolean repeatAfter) {
    repeatAfterName = repeatAfter;
    if(playerName == "") {
      playerName = "player";
    }
    // The box is 8 margins wide unless that fills the screen; for example margin 20 on a 176-pixel
    // screen gives 160, and textX = (176 - 160) >> 1 = 8.
    int width = Label.margin << 3;
    if(width >= Config.screenWidth) {
      width = Config.screenWidth - (Label.lineHeight << 1);
    }
    textX = Config.screenWidth - width >> 1;
    textBox = new TextBox(playerName, width, 8, false);
    // The first layout wraps the prompt to the screen; relaying it at the resulting width returns
    // a line count, which times lineHeight gives the prompt height.
    labels[58].layout(Config.screenWidth - (Label.charWidth << 1), 0);
    int promptHeight = labels[58].layout(labels[58].textWidth, 0) * Label.lineHeight;
    // The box goes at the vertical center when the prompt fits above it; otherwise the prompt
    // starts at y = 2 and the box follows it.
    if((Config.screenHeight >> 1) - (Label.lineHeight >> 1) >= promptHeight) {
      textY = (Config.screenHeight >> 1) - (Label.lineHeight >> 1);
      promptY = textY - promptHeight;
    } else {
      promptY = 2;
      textY = promptY + promptHeight;
    }
    setMode((byte)120, null);
  }

  public static void ensureServer() {
    if(server == null) {
      server = new BluetoothServer(maxPlayers);
    }
  }

  /**
   * Called once per frame: it first applies generic menu navigation, then the handling for the
   * current mode and step, and logs any exception so the frame loop goes on.
   */
  public static void processState() {
    try {
      boolean backPressed;
      // Captured and cleared so one back press is handled only once.
      if(backPressed = Input.backPressed) {
        Input.backPressed = false;
      }
      boolean okPressed = false;
      if(currentForm != null) {
        if(currentForm.consumeChanged()) {
          Game.needsRedraw = true;
        }
        // A select press sets okPressed for the mode handler below; otherwise one movement key is
        // handled and the frame ends.
        if(!(okPressed = Input.selectPressed)) {
          // cursor movement is throttled to one step per 300 ms
          if(Input.upPressed) {
            if(Midlet.frameStart - lastActionTime > 300L) {
              lastActionTime = Midlet.frameStart;
              currentForm.moveUp();
              Game.needsRedraw = true;
            }
            return;
          }
          if(Input.downPressed) {
            if(Midlet.frameStart - lastActionTime > 300L) {
              lastActionTime = Midlet.frameStart;
              currentForm.moveDown();
              Game.needsRedraw = true;
            }
            return;
          }
          // Left and right both make the same cycleValue call on the selected row; clearing the
          // flag limits each press to one change.
          if(Input.leftPressed) {
            Input.leftPressed = false;
            currentForm.cycleValue(currentForm.selected);
            Game.needsRedraw = true;
            return;
          }
          if(Input.rightPressed) {
            Input.rightPressed = false;
            currentForm.cycleValue(currentForm.selected);
            Game.needsRedraw = true;
            return;
          }
        } else {
          Input.keyDown = false;
          Input.selectPressed = false;
          Game.needsRedraw = true;
        }
        // Reached only on select or on no movement key, so the throttle resets and the next up or
        // down acts at once.
        lastActionTime = 0L;
      }
      switch(mode) {
        case 115:
          // Set by name entry, this replays the Host or Join choice once a name exists.
          if(repeatSelection) {
            okPressed = true;
            repeatSelection = false;
          }
          if(okPressed) {
            // Without Bluetooth the menu accepts no selection.
            if(!bluetoothAvailable) {
              return;
            }
            playerName = GameScreen.playerName;
            switch(mainMenu.selected) {
              // Host (0) and Join (1) first require a name; otherwise they set role and enter mode
              // 116 or 117 at step 0.
              case 0:
                if(playerName == "") {
                  showNameEntry(true);
                  break;
                }
                needsRedraw = true;
                step = 0;
                role = 1;
                setMode((byte)116, null);
                break;
              case 1:
                if(playerName == "") {
                  showNameEntry(true);
                  break;
                }
                needsRedraw = true;
                step = 0;
                role = 2;
                setMode((byte)117, null);
                break;
              case 2:
                Input.consume();
                Input.selectPressed = false;
                showNameEntry(false);
                break;
              // Entry 3 leaves the lobby for Game state 111 when locked, or for the duration menu
              // otherwise.
              case 3:
                if(Game.gameLocked) {
                  Game.setState((byte)111, null);
                  break;
                }
                Game.setState((byte)112, Game.durationMenu);
                break;
              default:
                break;
            }
            needsRedraw = true;
            Game.needsRedraw = true;
            return;
          }
          if(backPressed) {
            resetState();
            Game.gameTypeMenu.setCursor(0);
            Game.setState((byte)117, Game.gameTypeMenu);
            return;
          }
          return;
        case 116:
          // Each step is acted on once per needsRedraw, except step 3, which keeps it set and so
          // polls every frame.
          if(needsRedraw) {
            switch(step) {
              // Step 0 hands control to Game's mode menu; that screen is expected to move the step
              // on.
              case 0:
                titleLabel = null;
                subLabel = null;
                Game.setState((byte)62, Game.modeMenu);
                break;
              case 1:
                titleLabel = labels[80];
                Game.needsRedraw = true;
                break;
              case 2:
                titleLabel = labels[81];
                subLabel = new Label("(");
                subLabel.append(labels[82]);
                // For example, 2 connections with playerLevel 4 read " 2/4)", and because 4 is
                // below maxPlayers 7, " ^(" plus text 106 and " 4)" are added.
                subLabel.append(new Label(new StringBuffer().append(" ").append(Integer.toString(server.connectionCount))
                    .append("/").append(playerLevel).append(")").toString()));
                if(playerLevel < maxPlayers) {
                  subLabel.append(new Label(" ^("));
                  subLabel.append(Game.texts[106]);
                  subLabel.append(new Label(new StringBuffer().append(" ").append(playerLevel).append(")").toString()));
                }
                // The left soft key is offered only when select would be accepted below.
                if(server.connectionCount >= minLevel) {
                  softKeyLeft = 112;
                } else {
                  softKeyLeft = -1;
                }
                softKeyRight = 12;
                Game.sessionActive = true;
                Game.needsRedraw = true;
                break;
              case 3: {
                titleLabel = Game.texts[152];
                subLabel = null;
                softKeyLeft = -1;
                softKeyRight = 12;
                boolean allReady = false;
                byte checkedCount = 0;
                byte index = (byte)slotChecked.length;
                while(--index >= 0) {
                  if(slotChecked[index]) {
                    checkedCount++;
                  }
                }
                // The host counts as one, so with 2 joined players 3 checked slots are needed;
                // until then step stays 3 and is checked again next frame.
                if(checkedCount >= joinedCount() + 1) {
                  allReady = true;
                }
                if(!allReady) {
                  break;
                }
                if(gameMode == 1) {
                  if(!teamsChosen) {
                    // build the team selection menu: connected players first, then bots
                    if(server.connectionCount + GameScreen.enemyCount > 7) {
                      GameScreen.enemyCount = (byte)(7 - server.connectionCount);
                    }
                    // Rows are host, then connected players by slot name, then bots whose
                    // slotNames become "1", "2" and so on.
                    Label[] items = new Label[server.connectionCount + GameScreen.enemyCount + 1];
                    slotNames[0] = GameScreen.playerName;
                    for(byte row = 0; row < items.length; row++) {
                      items[row] = new Label(new StringBuffer().append(slotNames[row]).append(":").toString());
                    }
                    for(byte bot = 0; bot < GameScreen.enemyCount; bot++) {
                      items[bot + server.connectionCount + 1] = new Label(Game.texts[311].text);
                      items[bot + server.connectionCount + 1]
                          .append(new Label(new StringBuffer().append(" ").append(bot + 1).append(":").toString()));
                      slotNames[bot + server.connectionCount + 1] = String.valueOf(bot + 1);
                    }
                    teamMenu = new Menu(items);
                    for(byte row = 0; row < teamMenu.size(); row++) {
                      teamMenu.setOptions(row, new Label[] { Game.texts[323], Game.texts[324] });
                      // Default teams alternate by row: even rows team 0, odd rows team 1.
                      teamMenu.setValueAt(row, row % 2 == 0 ? 0 : 1);
                    }
                    teamMenu.setTitle(labels[322]);
                    teamMenu.layout(-1, -2);
                    teamMenu.setCursor(0);
                    // Game state 121 shows teamMenu; confirmTeams sets teamsChosen and sends
                    // control back here.
                    Game.setState((byte)121, teamMenu);
                    Game.sessionActive = true;
                    break;
                  }
                  // Row 0 is the host, so the host's choice defines which team is team 0.
                  hostTeam = teamMenu.valueAt(0);
                  firstTeamSize = secondTeamSize = firstTeamHumans = secondTeamHumans = 0; // counted anew on a retry from step 4
                  byte row = (byte)teamMenu.size();
                  while(--row >= 0) {
                    if(teamMenu.valueAt(row) == hostTeam) {
                      firstTeamSize++;
                      // Rows below joinedCount()+1 are humans; the rest are bots.
                      if(row < joinedCount() + 1) {
                        firstTeamHumans++;
                      }
                      continue;
                    }
                    secondTeamSize++;
                    if(row < joinedCount() + 1) {
                      secondTeamHumans++;
                    }
                  }
                  // Inside this branch gameMode is always 1, so both team sizes are raised by one
                  // over the counted rows.
                  if(gameMode == 1) {
                    firstTeamSize++;
                    secondTeamSize++;
                  }
                  // Readiness and names are moved to new indexes, so slots 1 and up are cleared
                  // and the old names kept in previousNames.
                  for(byte slot = 1; slot < slotChecked.length; slot++) {
                    slotChecked[slot] = false;
                  }
                  String[] previousNames = new String[slotNames.length];
                  for(byte slot = 1; slot < slotNames.length; slot++) {
                    previousNames[slot] = slotNames[slot];
                    slotNames[slot] = " ";
                  }
                  // Allied positions start at 1 because the host holds position 0 of team 0;
                  // enemies start at 0.
                  byte allyPosition = 1;
                  byte enemyPosition = 0;
                  for(byte player = 0; player < server.connectionCount; player++) {
                    if(teamMenu.valueAt(player + 1) == hostTeam) {
                      // Each connected player receives its team, position, the four counts and
                      // command 114, addressed through the team field as player+1.
                      sendRecord((byte)0, allyPosition, firstTeamSize, secondTeamSize, firstTeamHumans, secondTeamHumans, (byte)114, (byte)(player + 1));
                      slotChecked[GameScreen.toIndex((byte)0, allyPosition)] = true;
                      slotNames[GameScreen.toIndex((byte)0, allyPosition)] = previousNames[player + 1];
                      allyPosition++;
                    } else {
                      sendRecord((byte)1, enemyPosition, firstTeamSize, secondTeamSize, firstTeamHumans, secondTeamHumans, (byte)114, (byte)(player + 1));
                      slotChecked[GameScreen.toIndex((byte)1, enemyPosition)] = true;
                      slotNames[GameScreen.toIndex((byte)1, enemyPosition)] = previousNames[player + 1];
                      enemyPosition++;
                    }
                  }
                  // Command 113 tells clients which team the host took.
                  sendInt(hostTeam, (byte)113, (byte)0);
                }
                // Moves to step 4 and falls straight into the start attempt below.
                step++;
                Game.sessionActive = true;
              }
              // fall through: start the game as soon as everyone is ready
              case 4:
                // When the start fails, step goes back to 3, so readiness and, with teamsChosen
                // set, the team records are checked and sent again.
                if(server.sendStart()) {
                  Game.sessionActive = false;
                  localTeam = 0;
                  localSlot = 0;
                  GameScreen.subState = 2;
                  Game.missionStep = 0;
                  Game.setState((byte)60, null);
                } else {
                  step--;
                  needsRedraw = true;
                  Game.needsRedraw = true;
                }
                break;
              case 10:
                showStatus(false);
                releaseSession();
                break;
              default:
                break;
            }
            // Step 3 leaves needsRedraw set so the readiness check runs every frame.
            if(step != 3) {
              needsRedraw = false;
            }
          }
          if(Input.selectPressed) {
            Input.consume();
            Input.selectPressed = false;
            // Each occupied slot is probed with checkLink; the first failure drops that slot and
            // ends the loop, and the host keeps accepting players instead of moving to step 3.
            if(step == 2 && server.connectionCount >= minLevel) {
              boolean connected = true;
              for(byte slot = firstSlot(); connected && slot != -1; slot = nextSlot(slot)) {
                try { server.checkLink(slot, false);
                  connected = true; }
                catch(Exception e) { connected = false; }
                if(!connected) {
                  server.dropSlot(slot);
                }
              }
              if(connected) {
                step = 3;
                acceptingPlayers = false;
              } else {
                acceptingPlayers = true;
              }
              needsRedraw = true;
              Game.needsRedraw = true;
            }
            // Step 10 is the end screen; select returns to the main menu.
            if(step == 10) {
              mainMenu.setCursor(0);
              setMode((byte)115, mainMenu);
              Game.needsRedraw = true;
              return;
            }
            return;
          }
          if(backPressed) {
            Input.consume();
            Input.backPressed = false;
            // Back is honored only while waiting or collecting players (steps 1 to 3).
            if(step != 1 && step != 2 && step != 3) {
              return;
            }
            resetState();
            setMode((byte)115, mainMenu);
            return;
          }
          return;
        case 117:
          if(needsRedraw) {
            switch(step) {
              // Step 0 shows the waiting status and creates the client; later steps advance
              // through advanceStep.
              case 0:
                titleLabel = null;
                subLabel = null;
                showStatus(true);
                client = new BluetoothClient();
                break;
              case 1:
                client.startSearch();
                titleLabel = new Label("\u043f\u043e\u0438\u0441\u043a \u0438\u0433\u0440...");
                titleLabel = labels[83];
                softKeyLeft = -1;
                softKeyRight = 12;
                // fall through: show what has been found so far
              case 2:
                buildSearchMenu();
                setMode((byte)118, searchMenu);
                Game.needsRedraw = true;
                break;
              case 3:
                titleLabel = labels[84];
                softKeyLeft = -1;
                softKeyRight = 12;
                Game.needsRedraw = true;
                break;
              // Step 4 enters the game and sends the player's name with the assigned slot as
              // command 122.
              case 4:
                GameScreen.subState = 2;
                GameScreen.state = 0;
                Game.setState((byte)12, null);
                sendStringAndInt(GameScreen.playerName, localSlot, (byte)122, localTeam);
                break;
              case 10:
                showStatus(false);
                releaseSession();
                break;
              // Steps 11 and 12 close the link and show a message that only offers a way back.
              case 11:
                releaseSession();
                titleLabel = labels[85];
                softKeyLeft = -1;
                softKeyRight = 13;
                Game.needsRedraw = true;
                break;
              case 12:
                releaseSession();
                titleLabel = labels[86];
                softKeyLeft = -1;
                softKeyRight = 13;
                Game.needsRedraw = true;
                break;
              case 14:
                titleLabel = labels[87];
                softKeyLeft = -1;
                softKeyRight = 13;
                Game.needsRedraw = true;
                break;
              case 15:
                titleLabel = labels[96];
                softKeyLeft = -1;
                softKeyRight = 13;
                Game.needsRedraw = true;
                break;
              case 16:
                titleLabel = labels[103];
                softKeyLeft = -1;
                softKeyRight = 13;
                Game.needsRedraw = true;
                break;
              default:
                break;
            }
            // Cleared so each step acts once until advanceStep or a handler sets it again.
            needsRedraw = false;
          }
          if(backPressed) {
            Input.consume();
            Input.backPressed = false;
            // Steps 10 to 12 return to the game type menu; steps 14 to 16 return to the search
            // list.
            if(step >= 10 && step <= 12) {
              releaseSession();
              Game.setState((byte)117, Game.gameTypeMenu);
            }
            if(step >= 14 && step <= 16) {
              setMode((byte)118, searchMenu);
              Game.needsRedraw = true;
            }
            // Back during the search (step 1) or while connecting (step 3) cancels it and resets
            // the whole lobby.
            if(step == 1) {
              client.cancelSearch();
              resetState();
              Game.setState((byte)117, Game.gameTypeMenu);
              return;
            }
            if(step == 3) {
              resetState();
              Game.setState((byte)117, Game.gameTypeMenu);
              return;
            }
          }
          return;
        case 118:
          if(formReady) {
            formReady = false;
            buildSearchMenu();
            currentForm = searchMenu;
            Game.needsRedraw = true;
          }
          if(okPressed) {
            Input.consume();
            if(searchMenu == null) {
              return;
            }
            // The selected row index is used as the client's device index; success goes to
            // connecting step 3, failure to message step 14.
            if(client.connectTo((byte)searchMenu.selected)) {
              client.cancelSearch();
              step = 3;
              setMode((byte)117, null);
              needsRedraw = true;
              return;
            }
            step = 14;
            setMode((byte)117, null);
            needsRedraw = true;
            break;
          }
          if(backPressed) {
            Input.consume();
            Input.backPressed = false;
            searchMenu = null;
            resetState();
            Game.setState((byte)117, Game.gameTypeMenu);
            return;
          }
          return;
        // Shown when Bluetooth is unavailable; back is the only way out.
        case 119:
          if(needsRedraw) {
            titleLabel = Game.texts[89];
            subLabel = null;
            softKeyLeft = -1;
            softKeyRight = 13;
            Game.needsRedraw = true;
          }
          if(backPressed) {
            Input.consume();
            Input.backPressed = false;
            Game.setState((byte)117, Game.gameTypeMenu);
          }
          return;
        case 120:
          // A select that came from KEY_NUM5 is not taken as a confirm here; the entry is stored
          // trimmed and in lower case.
          if(Input.selectPressed && Input.lastKeyCode != Canvas.KEY_NUM5) {
            Input.consume();
            Input.selectPressed = false;
            playerName = textBox.text;
            playerName = playerName.trim();
            playerName = playerName.toLowerCase();
            // An empty name keeps the dialog open.
            if(playerName.length() > 0) {
              GameScreen.playerName = playerName;
              if(repeatAfterName) {
                repeatSelection = true;
                repeatAfterName = false;
              }
              setMode((byte)115, mainMenu);
              return;
            }
            return;
          }
          // Back is honored only when the last key code differs from Config.backKeyCode; otherwise
          // the key goes on to the text box.
          if(backPressed && Input.lastKeyCode != Config.backKeyCode) {
            Input.consume();
            Input.backPressed = false;
            repeatSelection = false;
            repeatAfterName = false;
            setMode((byte)115, mainMenu);
            return;
          }
          textBox.tick();
          return;
        default:
          return;
      }
      return;
    } catch(Exception e) {
      System.out.println(new StringBuffer().append("GBlutooth.process() Error. mode = ").append(mode).toString());
      e.printStackTrace();
      return;
    }
  }

  /**
   * Confirms the team menu: it probes every link as in host step 2, sets teamsChosen only if all
   * answer, and returns to mode 116 with needsRedraw so step 3 sends the assignments.
   */
  public static void confirmTeams() {
    if(server.connectionCount >= minLevel) {
      boolean connected = true;
      for(byte slot = firstSlot(); connected && slot != -1; slot = nextSlot(slot)) {
        try { server.checkLink(slot, false);
          connected = true; }
        catch(Exception e) { connected = false; }
        if(!connected) server.dropSlot(slot);
      }
      if(connected) { teamsChosen = true; }
      else { acceptingPlayers = true; }
      setMode((byte)116, null);
      needsRedraw = true;
      Game.setState((byte)114, null);
      Game.needsRedraw = true;
    }
    if(step == 10) {
      mainMenu.setCursor(0);
      setMode((byte)115, mainMenu);
      Game.setState((byte)114, null);
      Game.needsRedraw = true;
    }
  }

  /**
   * true shows the waiting title with right key 12; false shows the end title with left key 13.
   */
  private static void showStatus(boolean waiting) {
    if(waiting) {
      titleLabel = labels[90];
      softKeyLeft = -1;
      softKeyRight = 12;
    } else {
      titleLabel = labels[91];
      softKeyLeft = 13;
      softKeyRight = -1;
    }
    needsRedraw = true;
    Game.needsRedraw = true;
  }

  /**
   * Draws nothing unless Game.needsRedraw is set.
   */
  public static void paint(Graphics g) {
    if(!Game.needsRedraw) return;
    switch(mode) {
      case 115:
        Game.drawLogo(g);
        if(Game.logoImage != null) {
          // Centers the menu in the space under the logo: with screen 320, logoY 10, logo height
          // 100, menu 150 and margin 10, offset = 110 + (320 - 10 - 100 - 150 - 10) / 2 = 135.
          mainMenu.offsetY = (short)(Game.logoY + Game.logoImage.getHeight() + (Config.screenHeight - Game.logoY - Game.logoImage.getHeight() - mainMenu.getHeight() - Label.margin) / 2);
        } else {
          mainMenu.layout(-1, -2);
        }
        mainMenu.draw(g);
        Game.drawSoftKeys(g, 7, 8);
        return;
      case 116:
      case 117:
      case 119:
        GameScreen.drawMessage(g, titleLabel, subLabel);
        Game.drawSoftKeys(g, softKeyLeft, softKeyRight);
        return;
      case 118:
        // Until some game is found, the search screen shows the status message instead.
        if(searchMenu != null) {
          searchMenu.draw(g);
          Game.drawSoftKeys(g, 7, 12);
          return;
        }
        GameScreen.drawMessage(g, titleLabel, subLabel);
        Game.drawSoftKeys(g, softKeyLeft, softKeyRight);
        break;
      case 120:
        Game.drawLogo(g);
        labels[58].drawAt(g, -199, textY - Label.lineHeight);
        textBox.draw(g, textX, textY + Label.lineHeight, true);
        Game.drawSoftKeys(g, 13, 12);
        return;
      default:
        break;
    }
  }

  /**
   * Pairs the mode with the menu that receives navigation keys; pass null for screens without one.
   */
  public static void setMode(byte newMode, Menu menu) {
    mode = newMode;
    currentForm = menu;
  }

  /**
   * Forward goes to the next step; otherwise it jumps to end step 10. Both force the step to be
   * acted on.
   */
  public static void advanceStep(boolean forward) {
    if(forward) { step++; }
    else { step = 10; }
    needsRedraw = true;
    Game.needsRedraw = true;
  }

  /**
   * On a null or empty list, searchMenu keeps its previous value.
   */
  private static void buildSearchMenu() {
    Label[] items = client.listItems(labels[93]);
    if(items != null && items.length != 0) {
      searchMenu = new Menu(items);
      searchMenu.setTitle(labels[92]);
      searchMenu.layout(-1, -2);
      searchMenu.setCursor(0);
      return;
    }
  }

  /**
   * Pads each frame to 30 ms; for example 12 ms elapsed sleeps 18 ms, and 30 ms or more only
   * yields.
   */
  public static void sleepFrame(long frameStart) {
    if(!skipSleep) {
      long elapsed = System.currentTimeMillis() - frameStart;
      if(elapsed < 30L) {
        try { Thread.sleep(30L - elapsed); } catch(Exception e) {}
      } else Thread.yield();
    } else Thread.yield();
  }

  /**
   * -1 when there is no server, which also ends the slot loops that use these.
   */
  private static byte firstSlot() {
    byte slot = -1;
    if(server != null) {
      slot = server.firstOccupiedSlot();
    }
    return slot;
  }

  private static byte nextSlot(byte currentSlot) {
    byte slot = -1;
    if(server != null) {
      slot = server.nextOccupiedSlot(currentSlot);
    }
    return slot;
  }

  /**
   * Host and client both validate the length of the first payload; with role 0 nothing is checked.
   * Only valid messages are queued, as copies.
   */
  public static boolean sendMessage(Packet message) {
    boolean valid = true;
    if(role == 1) {
      valid = Validator.isValid(message.payloadLengths[0]);
    }
    if(role == 2) {
      valid = Validator.isValid(message.payloadLengths[0]);
    }
    if(valid) {
      enqueue((byte)1, message);
    }
    return valid;
  }

  /**
   * Polls the incoming queue about every 30 ms; a timeout of 0 waits until a message arrives or
   * waitingForMessage is cleared. Returns null on timeout or error.
   */
  public static Packet waitMessage(long timeoutMs) {
    long frameStart = 0L;
    Packet result = null;
    try {
      long waitStart = System.currentTimeMillis();
      waitingForMessage = true;
      while(waitingForMessage && (
        timeoutMs == 0L || System.currentTimeMillis() - waitStart <= timeoutMs)) {
        if(!skipSleep) frameStart = System.currentTimeMillis();
        if(0 < incomingMessages.size()) {
          result = (Packet)incomingMessages.elementAt(0);
          incomingMessages.removeElementAt(0);
          waitingForMessage = false;
        }
        sleepFrame(frameStart);
      }
    } catch(Exception e) {
      System.out.println("waitMsg error:");
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Id 0 is incoming, 1 outgoing and 2 broadcast; only outgoing messages are deep-copied, so the
   * sender may reuse its Packet.
   */
  public static void enqueue(byte queueId, Packet message) {
    Vector queue = null;
    if(queueId == 0) queue = incomingMessages;
    if(queueId == 1) queue = outgoingMessages;
    if(queueId == 2) queue = broadcastMessages;
    Packet stored = null;
    if(queueId == 0) stored = message;
    if(queueId == 2) stored = message;
    if(queueId == 1) stored = copyMessage(message);
    queue.addElement(stored);
  }

  private static void releaseSession() {
    if(server != null) { server.stop(); server = null; }
    if(client != null) { client.close(); client = null; }
  }

  /**
   * Big-endian: 0x01020304 becomes {1, 2, 3, 4}. Shifting left and then arithmetically right by 24
   * isolates each byte, so -1 gives four 0xFF bytes.
   */
  public static byte[] intToBytes(int value) {
    byte[] data = new byte[4];
    data[0] = (byte)(value >> 24);
    data[1] = (byte)(value << 8 >> 24);
    data[2] = (byte)(value << 16 >> 24);
    data[3] = (byte)(value << 24 >> 24);
    return data;
  }

  /**
   * Inverse of intToBytes; masking with 0xFF undoes sign extension. A null array gives 0, and at
   * least 4 bytes are required.
   */
  public static int bytesToInt(byte[] data) {
    int value = 0;
    if(data != null) {
      value = (data[0] & 0xFF) << 24;
      value += (data[1] & 0xFF) << 16;
      value += (data[2] & 0xFF) << 8;
      value += data[3] & 0xFF;
    }
    return value;
  }

  /**
   * Copies the header fields and each payload up to its recorded length; a zero length leaves that
   * payload null.
   */
  private static Packet copyMessage(Packet message) {
    Packet copy = new Packet(message.payloadLengths.length);
    copy.slot = message.slot;
    copy.flags = message.flags;
    copy.command = message.command;
    copy.team = message.team;
    for(int i = 0; i < message.payloadLengths.length; i++) {
      copy.payloadLengths[i] = message.payloadLengths[i];
      if(copy.payloadLengths[i] > 0) {
        copy.payloads[i] = new byte[copy.payloadLengths[i]];
        System.arraycopy(message.payloads[i], 0, copy.payloads[i], 0, message.payloadLengths[i]);
      } else {
        copy.payloads[i] = null;
      }
    }  return copy;
  }

  /**
   * Returns 1 or 0 for whether the server has a connection in that slot; needs a server.
   */
  public static int hasSlot(byte slot) {
    if(server.connections[slot] != null) return 1;
    return 0;
  }

  public static boolean belowMin() {
    if(server.connectionCount < minCount) return true;
    return false;
  }

  public static boolean isAlone() {
    if(role == 1 && server.connectionCount == 0) return true;
    return false;
  }

  /**
   * Only a host reports its connection count, and only while GameScreen.showNumbers is false;
   * otherwise 0, which makes the host send helpers drop their message.
   */
  public static byte joinedCount() {
    if(role == 1 && !GameScreen.showNumbers) {
      return server.connectionCount;
    }
    return 0;
  }

  /**
   * Draws a grid with one column per entry of columnWidths: a header row, then one row for each of
   * slots 0 to 7 whose slotFlags value is 1.
   */
  public static void drawSlots(Graphics g, int horizontalAlign, int y) {
    if(columnWidths == null || slotLabels == null) {
      return;
    }
    int height = columnCount * (Label.margin + 2);
    int lineSpacing = Label.margin + 2;
    // y == -1 centers the box vertically; horizontalAlign -1 centers a box of columnPadding plus 4
    // pixels per column, and any other value spans the screen.
    if(y == -1) {
      y = Config.screenHeight - columnCount * (Label.margin + 2) >> 1;
    }
    int width;
    int startX;
    if(horizontalAlign == -1) {
      width = columnPadding + columnWidths.length * 4;
      startX = Config.screenWidth - width >> 1;
    } else {
      startX = 0;
      width = Config.screenWidth - 1;
    }
    g.setColor(0, 30, 100);
    g.drawRect(startX, y, width, height);
    int x = startX;
    for(int c = 0; c < columnWidths.length; c++) {
      int rowIndex = 0;
      x += 2;
      slotLabels[c][0].drawAt(g, x, y);
      rowIndex++;
      g.drawLine(startX, y + lineSpacing, startX + width, y + lineSpacing);
      for(int slot = 0; slot < 8; slot++) {
        if(slotFlags[slot] == 1) {
          if(slotLabels[c] != null && slotLabels[c][slot + 1] != null) {
            slotLabels[c][slot + 1].drawAt(g, x, y + rowIndex * lineSpacing);
          }
          rowIndex++;
          g.drawLine(startX, y + rowIndex * lineSpacing, startX + width, y + rowIndex * lineSpacing);
        }
      }
      // Each column takes its width plus 2 pixels of padding on each side, then a vertical
      // divider.
      x += columnWidths[c] + 2;
      g.drawLine(x, y, x, y + height);
    }
  }

  /**
   * A host sends the command to the connection in that slot with its MTU and marks slotDirty; a
   * client ignores both arguments and sends its leaving notice.
   */
  public static void sendControl(byte slot, byte command) {
    if(role == 1 && server != null &&
      server.connections[slot] != null) {
      slotDirty = true;
      server.sendControl(server.connections[slot], server.transmitMtus[slot], command, localTeam);
    }
    if(role == 2 && client != null) {
      client.sendLeaving((byte)0, (byte)1);
    }
  }

  /**
   * Payload lengths are cast to byte, so a payload over 127 bytes wraps to a negative length; a
   * message that fails validation shows network error 0.
   */
  public static void sendBytes(byte[] stringData, int value, byte command, byte team) {
    if(role == 1 && joinedCount() <= 0)
      return;  Packet msg; (msg = new Packet(2)).payloads[0] = stringData;
    msg.payloads[1] = intToBytes(value);
    msg.command = command;
    msg.payloadLengths[0] = (byte)msg.payloads[0].length;
    msg.payloadLengths[1] = (byte)msg.payloads[1].length;
    msg.team = team;
    if(!sendMessage(msg)) GameScreen.showNetworkError((byte)0);
  }

  public static void sendInt(int value, byte command, byte team) {
    if(role == 1 && joinedCount() <= 0)
      return;  Packet msg; (msg = new Packet(1)).payloads[0] = intToBytes(value);
    msg.command = command;
    msg.payloadLengths[0] = (byte)msg.payloads[0].length;
    msg.team = team;
    if(!sendMessage(msg)) GameScreen.showNetworkError((byte)0);
  }

  /**
   * Sends two ints as two 4-byte payloads.
   */
  public static void sendInts(int val1, int val2, byte command, byte team) {
    if(role == 1 && joinedCount() <= 0) return;
    Packet msg = new Packet(2);
    msg.payloads[0] = intToBytes(val1);
    msg.payloads[1] = intToBytes(val2);
    msg.payloadLengths[0] = (byte)msg.payloads[0].length;
    msg.payloadLengths[1] = (byte)msg.payloads[1].length;
    msg.command = command;
    msg.team = team;
    if(!sendMessage(msg)) { GameScreen.showNetworkError((byte)0); return; }

  }

  public static void sendQuad(int val1, int val2, int val3, int val4, byte command, byte team) {
    if(role == 1 && joinedCount() <= 0) return;
    Packet msg = new Packet(4);
    msg.payloads[0] = intToBytes(val1);
    msg.payloads[1] = intToBytes(val2);
    msg.payloads[2] = intToBytes(val3);
    msg.payloads[3] = intToBytes(val4);
    msg.payloadLengths[0] = (byte)msg.payloads[0].length;
    msg.payloadLengths[1] = (byte)msg.payloads[1].length;
    msg.payloadLengths[2] = (byte)msg.payloads[2].length;
    msg.payloadLengths[3] = (byte)msg.payloads[3].length;
    msg.command = command;
    msg.team = team;
    if(!sendMessage(msg)) GameScreen.showNetworkError((byte)0);
  }

  /**
   * Six 4-byte payloads; host step 3 uses this for team assignment records, and any exception is
   * logged.
   */
  public static void sendRecord(byte val1, int val2, int val3, int val4, int val5, byte val6, byte command, byte team) {
    if(role == 1 && joinedCount() <= 0)
      return;  try { Packet msg; (msg = new Packet(6)).payloads[0] = intToBytes(val1);
      msg.payloads[1] = intToBytes(val2);
      msg.payloads[2] = intToBytes(val3);
      msg.payloads[3] = intToBytes(val4);
      msg.payloads[4] = intToBytes(val5);
      msg.payloads[5] = intToBytes(val6);
      msg.payloadLengths[0] = (byte)msg.payloads[0].length;
      msg.payloadLengths[1] = (byte)msg.payloads[1].length;
      msg.payloadLengths[2] = (byte)msg.payloads[2].length;
      msg.payloadLengths[3] = (byte)msg.payloads[3].length;
      msg.payloadLengths[4] = (byte)msg.payloads[4].length;
      msg.payloadLengths[5] = (byte)msg.payloads[5].length;

      msg.command = command;
      msg.team = team;
      if(!sendMessage(msg)) GameScreen.showNetworkError((byte)0);
      return; } catch(Exception e) {
      System.out.println("sendData error...");
      e.printStackTrace();
      return;
    }
  }

  /**
   * The string is encoded with the platform default charset.
   */
  public static void sendString(String s, byte command, byte team) {
    if(role == 1 && joinedCount() <= 0)
      return;  try { Packet msg; (msg = new Packet(1)).payloads[0] = s.getBytes();
      msg.command = command;
      msg.payloadLengths[0] = (byte)msg.payloads[0].length;
      msg.team = team;
      if(!sendMessage(msg)) GameScreen.showNetworkError((byte)0);
      return; } catch(RuntimeException e) {
      e.printStackTrace();
      return;
    }
  }

  /**
   * Sends the string together with one int; the client uses it to announce its name and slot.
   */
  public static void sendStringAndInt(String s, byte value, byte command, byte team) {
    Packet msg;
    if(role == 1 && joinedCount() <= 0)
      return;  (msg = new Packet(2)).payloads[0] = s.getBytes();
    msg.payloads[1] = intToBytes(value);
    msg.command = command;
    msg.payloadLengths[0] = (byte)msg.payloads[0].length;
    msg.payloadLengths[1] = (byte)msg.payloads[1].length;
    msg.team = team;
    if(!sendMessage(msg)) {
      GameScreen.showNetworkError((byte)0);
      return;
    }
  }
}
