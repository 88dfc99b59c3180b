import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMath extends MIDlet {

   private static int mainMenuShown = 0;
   private static int[] bitmapCache = new int[108];
   private static Image[] images = new Image[36];
   private static int[] bitmapCacheSizes = new int[12];
   private static final byte[][] byteBanks = new byte[3][];
   private static final byte[][] byteBanksB = new byte[3][];
   private static final Font[] fonts = new Font[3];
   private static String[] labels = null;
   private static final byte[] flagBytes = new byte[2];
   private static final Object[] dataBuffer = new Object[2];
   private static int currentPlayer;
   private static final short[][] shortTables = new short[3][];
   private static final byte[][] byteBanksC = new byte[3][];
   private static final int[] spriteInfo = new int[76];
   private static final short[][] frameRects = new short[19][];
   private static final int[][] frameOffsets = new int[19][];
   private static final int[] bankLengths = new int[19];
   public static final int[] blockSizes = new int[]{6, 16, 20, 16, 4, 6, 2, 2};
   private static final int[] cellFlags = new int[42];
   public static Screen currentScreen;
   private static L2CAPConnectionNotifier notifier;
   public static int touchSpeed;
   public static boolean soundOn2;
   public static boolean dirty;
   private static byte[] bufferB;
   public static int[] cameraPos = new int[3];
   public static int[] counters2 = new int[3];
   public static int[] enemyX = new int[12];
   public static int[] cameraMatrix = new int[12];
   public static int cursorX;
   private static final String[] playerNames = new String[]{"TEATIME", "SMALLMAKER", "CLOCKMAKER", "TSUBASA", "SUICIDE"};
   private static final int[] counters = new int[5];
   public static int ballX;
   public static int ballY;
   private static int fadeMask;
   private static int fadeDuration;
   private static int clipX;
   private static int clipY;
   private static int clipH;
   public static final byte[] animationFrames = new byte[]{
      (byte)1,
      (byte)2,
      (byte)3,
      (byte)3,
      (byte)7,
      (byte)9,
      (byte)23,
      (byte)22,
      (byte)22,
      (byte)23,
      (byte)24,
      (byte)18,
      (byte)19,
      (byte)23,
      (byte)6,
      (byte)7,
      (byte)8,
      (byte)8,
      (byte)9,
      (byte)10,
      (byte)23,
      (byte)16,
      (byte)17,
      (byte)18,
      (byte)18,
      (byte)19,
      (byte)20,
      (byte)23
   };
   private static int focusedIndex = -1;
   private static boolean confirmPending = false;
   public static int anchorY;
   public static int[] depths;
   public static Track[] layers = new Track[2];
   private static Driver hero;
   private static Driver boss;
   public static int difficulty;
   public static int dirtyY;
   public static int[] scoreTable = new int[10];
   public static int[] attemptCounts = new int[2];
   public static int[] colors = new int[3];
   public static int combo;
   public static boolean soundOn;
   public static int lastAction;
   private static Unit dialogA;
   private static Unit dialogB;
   public static int activeMenuId;
   public static final int[] frameDurations = new int[]{5, 6, 9, 5, 6, 9};
   public static final String[] languageNames = new String[]{"English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol"};
   /**
    * The value 1048576 is 2^20. The constant holds whatever scaleAmount returns for it.
    */
   public static final int memoryLimit = scaleAmount(1048576);
   public static int currentLevel;
   public static boolean autoSave;
   public static boolean backlightEnabled;
   public static final byte[] cellCodes = new byte[]{65, 58, 79, 69, 72, 65, 60, 57, 71, 59, 70, 69, 66, 67, 80, 52};
   public static int contentHeight;
   public static int cursorY;
   public static int loadedBank;
   public static int labelCount;
   public static int hudState = 3;
   public static int difficulty2;
   public static int subState;
   private static int cachedIndex;
   private static boolean bothReady;
   private static Track activeMenu;
   private static int confirmResult;
   private static int[] confirmOptions;
   private static int cancelResult;
   private static int inputDelay;
   private static int focusIndex;
   private static boolean aReady;
   private static Track activeScene;
   private static int fadeLevel;
   private static int bgColor;
   private static final byte[] confettiSpeeds = new byte[]{3, 3, 4, 4, 5, 5};
   private static final short[] confettiX = new short[64];
   private static final short[] confettiY = new short[64];
   public static int bStat;
   private static final int[] channelOrder = new int[]{1, 8, 5, 2, 3, 4, 6};
   private static final int[] bonusIds = new int[]{20, 21, 22};
   private static final int[] confirmIds = new int[]{0, 2, 3, 6};
   private static final int[] levelIdsB = new int[]{42, 44, 45};
   private static final int[] levelIdsC = new int[]{506, 507};
   private static int cellX;
   private static int cellY;
   private static int cellW;
   private static int cellH;
   private static int menuResultD;
   private static int colCount;
   private static int hoverRow;
   private static int hoverCol;
   private static int menuResultH;
   private static int menuResultI;
   private static int frameCount;
   public static String headerText;
   private static int frameLimit;
   private static int[] activeSlots = new int[1];
   public static int flagW;
   public static int frameDelay = 5;
   public static int columnCount;
   public static final int[] handleSlots = new int[8];
   public static String statusText;
   public static int defaultStyle = 1;
   public static int kindFourth = 2;

   private static int menuTypeFor(int command) {
      // Commands that are not listed get type 2. Commands 42, 44 and 45 share type 4 with command
      // 17.
      switch(command) {
      case 7:
      case 15:
         return 3;
      case 10:
         return 1;
      case 11:
         return 0;
      case 16:
         return 5;
      case 17:
      case 42:
      case 44:
      case 45:
         return 4;
      default:
         return 2;
      }
   }

   private static void showMainMenu(int transition) {
      showPlayerPanel(true, transition);
   }

   private static void buildBackMenu(Track track, int transition) {
      int title = openTitled(17, getString(26));
      setFramed(false);
      // The handle is kept in menuResultH, so the slot created here can still be reached after
      // this method returns.
      menuResultH = allocSlotWithScreen(17, track);
      setSubHandle(title, menuResultH);
      setSubValue(title, 1, 16);
      scheduleDefaultCommand(title, transition);
   }

   private static void buildHelpMenu(int transition) {
      String[] items = new String[]{getString(27), getString(28), getString(29), getString(30)};
      int title = openTitle(4);
      setHighlighted(true);
      menuResultD = openList(4);
      // The four rows send confirmIds 0, 2, 3 and 6, which are the commands handled for screen 4.
      // The number of items must match the number of ids.
      setListData(items, confirmIds);
      setListIndex(colCount);
      setSubHandle(title, menuResultD);
      setSubValue(title, 1, 10);
      scheduleDefaultCommand(title, transition);
   }

   private static void buildOptionsMenu(boolean withCommand, int transition) {
      int title = openTitle(withCommand?1:0);
      setHighlighted(true);
      int list = openList(withCommand?1:0);
      int[] ids = new int[5];

      // The ids 51 to 55 line up with the five languageNames. Screens 0 and 1 subtract 51 to get
      // the language index, so id 53 selects index 2.
      for(int index = 0; index < 5; ++index) {
         ids[index] = 51 + index;
      }

      setListData(languageNames, ids);
      setListIndex(currentLevel);
      // Only the variant on screen 1 gets a back command. Screen 0 can only be left by picking a
      // language.
      if(withCommand) {
         setSubValue(title, 1, 10);
      }

      setSubHandle(title, list);
      scheduleDefaultCommand(title, transition);
   }

   private static final void buildDifficultyMenu(int transition) {
      String[] items = new String[]{getString(31), getString(32), getString(33)};
      int title = openTitle(14);
      setHighlighted(true);
      cellW = openList(14);
      // The rows send bonusIds 20 to 22, which screen 14 turns into states 0 to 2 by subtracting
      // 20.
      setListData(items, bonusIds);
      setListIndex(cellH);
      setSubHandle(title, cellW);
      setSubValue(title, 1, 10);
      scheduleDefaultCommand(title, transition);
   }

   private static final void loadMenuStrings() {
      String[] items = new String[]{
              getString(34),
              getString(35),
              getString(36),
              getString(28),
              getString(29),
              getString(37),
              getString(38)
      };
      String[] names = new String[channelOrder.length];
      int[] ids = new int[channelOrder.length];
      int count = 0;

      // names and ids are sized from channelOrder, while the loop runs over items. Both arrays
      // must have the same length, which is currently 7. count always equals index here.
      for(int index = 0; index < items.length; ++index) {
         names[count] = items[index];
         // The id sent for each row is the matching entry of channelOrder, not the row index. For
         // example, row 1 sends command 8, which screen 3 in handleMenuAction sends to fade 505.
         ids[count] = channelOrder[index];
         ++count;
      }

      setListData(names, ids);
   }

   private static void resetTempMenuId() {
      cellY = 0;
   }

   private static void buildPlayMenu(int transition) {
      setBackdrop(44);
      int title = openTitle(3);
      setHighlighted(true);
      cellX = openList(3);
      loadMenuStrings();
      setListIndex(cellY);
      setSubHandle(title, cellX);
      setSubValue(title, 1, 15);
      scheduleDefaultCommand(title, transition);
   }

   private static final void refreshOptionsMenu() {
      String first = backlightEnabled?getString(40):getString(41);
      String second = autoSave?getString(40):getString(41);
      // The three rows line up with levelIdsB (42, 44 and 45), which screen 6 handles.
      // languageNames[currentLevel] requires currentLevel to be in the range 0 to 4.
      String[] items = new String[]{formatMessage(getString(39), first), formatMessage(getString(42), second), formatMessage(getString(43), languageNames[currentLevel])};
      setListData(items, levelIdsB);
   }

   private static void buildSoundMenu() {
      int title = openTitle(6);
      setHighlighted(true);
      hoverRow = openList(6);
      refreshOptionsMenu();
      setListIndex(hoverCol);
      setSubHandle(title, hoverRow);
      setSubValue(title, 1, 10);
      // This menu is always opened with transition 4, whatever the caller used.
      scheduleDefaultCommand(title, 4);
   }

   private static void buildLevelMenu(int transition) {
      setBackdrop(44);
      int title = openTitled(18, getString(44));
      setFramed(false);
      int table = openTable(18);
      setSubHandle(title, table);
      setSubValue(title, 0, 11);
      // Back command 16 is added only when difficulty2 is neither 2 nor 3. In those two states the
      // level table can be left only through command 11.
      if(difficulty2 != 2 && difficulty2 != 3) {
         setSubValue(title, 1, 16);
      }

      scheduleDefaultCommand(title, transition);
   }

   private static void buildScoreMenu() {
      int title = openTitled(13, getString(45));
      setHighlighted(false);
      setFramed(false);
      int hint = openHint(13);
      setSubHandle(title, hint);
      setSubValue(title, 1, 10);
      scheduleDefaultCommand(title, 28);
   }

   private static void addTextItem(int screen, String text, int transition) {
      int title = openTitle(screen);
      setHighlighted(true);
      setFramed(true);
      int dialog = createTextDialog(text, defaultStyle, 1);
      setSubHandle(title, dialog);
      setSubValue(title, 0, 14);
      setSubValue(title, 1, 15);
      scheduleDefaultCommand(title, transition);
   }

   private static void addLabelItem(int screen, String caption, String text, int transition) {
      int title = openTitled(screen, caption);
      // The item is framed only when it has no caption, because a titled screen already gives the
      // text a heading.
      setFramed(caption == null);
      int message = createMessage(text);
      setSubHandle(title, message);
      setSubValue(title, 0, 11);
      scheduleDefaultCommand(title, transition);
   }

   private static void buildLanguageMenu(int screen) {
      int title = openTitled(screen, getString(46));
      setFramed(false);
      String[] names = new String[]{
              getString(47),
              getString(48),
              getString(49),
              getString(50),
              getString(51)
      };
      String[] texts = new String[]{
              formatText(getString(52)),
              formatText(getString(53)),
              formatText(getString(54)),
              formatText(getString(55)),
              formatText(getString(56))
      };
      int choice = createChoice(names, texts, kindFourth);
      setSubHandle(title, choice);
      setSubValue(title, 1, 10);
      scheduleDefaultCommand(title, 28);
   }

   private static void buildVibrationMenu() {
      int title = openTitled(8, getString(57));
      setFramed(false);
      String[] names = new String[]{getString(58), getString(59)};
      String[] texts = new String[]{getString(60), getString(61)};
      int choice = createChoice(names, texts, kindFourth);
      setSubHandle(title, choice);
      setSubValue(title, 1, 10);
      scheduleDefaultCommand(title, 28);
   }

   private static void buildWarningMenu(int transition) {
      int title = openTitle(25);
      setHighlighted(true);
      setFramed(false);
      int message = createMessage(getString(62));
      setSubHandle(title, message);
      setSubValue(title, 1, 7);
      scheduleDefaultCommand(title, transition);
   }

   private static void buildPauseMenu(int transition) {
      int title = openTitle(26);
      setHighlighted(true);
      setFramed(false);
      int message = createMessage(getString(62));
      setSubHandle(title, message);
      setSubValue(title, 1, 16);
      scheduleDefaultCommand(title, transition);
   }

   private static void addPlainItem(int screen, String text, int transition) {
      int title = openTitle(screen);
      setHighlighted(true);
      setFramed(false);
      int message = createMessage(text);
      setSubHandle(title, message);
      setSubValue(title, 1, 7);
      scheduleDefaultCommand(title, transition);
   }

   private static void buildExitMenu(int transition) {
      int title = openTitle(28);
      setHighlighted(true);
      setFramed(false);
      int message = createMessage(getString(63));
      setSubHandle(title, message);
      setSubValue(title, 0, 14);
      setSubValue(title, 1, 15);
      scheduleDefaultCommand(title, transition);
   }

   private static void buildNameMenu(int transition) {
      int title = openTitle(29);
      setHighlighted(true);
      setFramed(false);
      int message = createMessage(headerText);
      setSubHandle(title, message);
      setSubValue(title, 0, 11);
      scheduleDefaultCommand(title, transition);
   }

   private static void buildListMenu(int transition) {
      String[] items = new String[]{getString(64), getString(65)};
      int title = openTitle(33);
      setHighlighted(true);
      int list = openList(33);
      // The two rows send 506 and 507, which screen 33 turns into fades 500 and 501.
      setListData(items, levelIdsC);
      setListIndex(frameLimit);
      setSubHandle(title, list);
      setSubValue(title, 1, 10);
      scheduleDefaultCommand(title, transition);
   }

   private static void buildCreditsMenu(int transition) {
      int title = openTitle(34);
      setHighlighted(true);
      setFramed(false);
      int message = createMessage(getString(66));
      setSubHandle(title, message);
      setSubValue(title, 1, 7);
      scheduleDefaultCommand(title, transition);
   }

   private static void buildAboutMenu(int transition) {
      int title = openTitle(35);
      setHighlighted(true);
      setFramed(false);
      int message = createMessage(getString(67));
      setSubHandle(title, message);
      setSubValue(title, 1, 7);
      scheduleDefaultCommand(title, transition);
   }

   private static void buildQuitMenu(int transition) {
      int title = openTitle(30);
      setHighlighted(true);
      setFramed(false);
      int message = createMessage(getString(68));
      setSubHandle(title, message);
      scheduleDefaultCommand(title, transition);
   }

   // Reacts to a command chosen on the given screen; screen 36 opens the screen named by the command.
   private static void handleMenuAction(int screen, int command) {
      if(screen == 3) {
         // The highlighted row is stored before leaving. buildPlayMenu restores it through
         // setListIndex(cellY) when the screen is rebuilt.
         cellY = cachedIndexOrZero();
         if(command == 1) {
            startFade(267, 4);
         } else if(command == 8) {
            startFade(505, 4);
         } else if(command == 2) {
            startFade(252, 4);
         } else if(command == 3) {
            startFade(250, 28);
         } else if(command == 4) {
            startFade(251, 28);
         } else if(command == 5) {
            startFade(266, 28);
         } else {
            startFade(253, 4);
         }

      } else if(screen == 14) {
         // This remembers the difficulty row, which buildDifficultyMenu restores through
         // setListIndex(cellH).
         cellH = cachedIndexOrZero();
         if(command == 10) {
            startFade(255, 4);
         } else {
            // The difficulty list sends bonusIds 20, 21 and 22, so subtracting 20 gives a state of
            // 0, 1 or 2.
            setMenuState(command - 20);
            startFade(290, isPending()?4:28);
         }

      } else if(screen == 15) {
         // On screen 15, commands other than 10 and 12 are ignored.
         if(command == 10) {
            resetMenu();
         } else if(command == 12) {
            startFade(296, 20);
         }

      } else if(screen == 16) {
         if(command == 16) {
            startFade(257, 20);
         } else {
            startFade(299, 20);
         }

      } else if(screen == 17) {
         if(command == 16) {
            startFade(257, 20);
         } else {
            startFade(297, 20);
         }

      } else if(screen == 19) {
         if(command == 16) {
            startFade(257, 20);
         } else {
            startFade(300, 20);
         }

      } else if(screen == 18) {
         if(command == 16) {
            startFade(257, 20);
         } else {
            startFade(298, 20);
         }

      } else if(screen == 13) {
         startFade(264, 20);
      } else if(screen == 12) {
         if(command == 14) {
            exitGame();
         } else {
            startFade(255, 4);
         }

      } else if(screen == 20) {
         if(command == 14) {
            startFade(301, 28);
         } else {
            startFade(308, 4);
         }

      } else if(screen == 21) {
         if(command == 14) {
            startFade(302, 28);
         } else {
            startFade(267, 4);
         }

      } else if(screen == 9) {
         if(command == 14) {
            disconnect();
            resetMenuA();
         } else {
            startFade(269, 4);
         }

      } else if(screen == 6) {
         if(command == 10) {
            saveSettings();
            // Going back from the options screen resets the remembered row to 0, so the next visit
            // starts at the top.
            hoverCol = 0;
            // The screen goes back to the help menu (269) when isMenuActive() is true, and to the
            // play menu (255) otherwise.
            if(isMenuActive()) {
               startFade(269, 4);
            } else {
               startFade(255, 4);
            }
         } else if(command == 42) {
            toggleMusic();
            refreshOptionsMenu();
         } else if(command == 44) {
            toggleVibration();
            refreshOptionsMenu();
            autoSaveIfNeeded();
         } else if(command == 45) {
            // The language cycles through the five entries and wraps around: index 4 becomes 0.
            setLevel((currentLevel + 1) % 5);
            refreshOptionsMenu();
         }

      } else if(screen == 7) {
         startFade(256, 28);
      } else if(screen == 8) {
         startFade(256, 28);
      } else if(screen == 0) {
         // The command is one of the ids 51 to 55 set by buildOptionsMenu. Subtracting 51 gives
         // the language index 0 to 4.
         setLevel(command - 51);
         saveSettings();
         startFade(50, 4);
      } else if(screen == 1) {
         // Command 10 is the back command, so the language stays unchanged and only the ids 51 to
         // 55 change it.
         if(command != 10) {
            setLevel(command - 51);
         }

         startFade(252, 4);
      } else if(screen == 4) {
         // This remembers the help row for buildHelpMenu. It is reset to 0 on commands 6, 10 and
         // 0, so those paths reopen the menu at the top.
         colCount = cachedIndexOrZero();
         // Commands 0 and 10 both leave through fade 258. Commands 2, 3 and 6 come from
         // confirmIds, and any other command does nothing.
         if(command != 10 && command != 0) {
            if(command == 2) {
               startFade(252, 4);
            } else if(command == 3) {
               startFade(259, 28);
            } else if(command == 6) {
               colCount = 0;
               startFade(260, 4);
            }
         } else {
            colCount = 0;
            // Transition 1 is used only when subState is 4 and difficulty is not 2. Every other
            // case uses 28.
            if(subState == 4) {
               if(difficulty == 2) {
                  startFade(258, 28);
               } else {
                  startFade(258, 1);
               }
            } else {
               startFade(258, 28);
            }
         }

      } else if(screen == 10) {
         startFade(257, 28);
      } else if(screen == 2) {
         if(command == 14) {
            toggleMusic();
         }

         startFade(255, 4);
      } else if(screen == 22) {
         // When subState is 4, command 11 uses transition 1 unless difficulty2 is 3. Outside
         // subState 4, both commands use transition 20.
         if(subState == 4) {
            if(command == 11) {
               if(difficulty2 == 3) {
                  startFade(307, 28);
               } else {
                  startFade(307, 1);
               }
            } else if(command == 17) {
               startFade(304, 20);
            }
         } else if(command == 11) {
            startFade(307, 20);
         } else if(command == 17) {
            startFade(304, 20);
         }

      } else if(screen == 23) {
         if(command == 12) {
            startFade(305, 20);
         } else if(command == 10) {
            startFade(309, 20);
         }

      } else if(screen == 24) {
         startFade(310, 20);
      } else if(screen == 29) {
         startFade(505, 20);
      } else if(screen == 25) {
         // On screens 25, 34 and 35, only command 7 acts. The remaining commands on those screens
         // are ignored.
         if(command == 7) {
            stopAllLinks();
         }

      } else if(screen == 26) {
         if(command == 16) {
            requestConfirm(false);
         }

      } else if(screen == 34) {
         if(command == 7) {
            stopConnection();
         }

      } else if(screen == 35) {
         if(command == 7) {
            resetConnection();
         }

      } else if(screen == 33) {
         // Back clears the remembered row. Any other choice stores the row first, and then
         // commands 506 and 507 (levelIdsC) pick the fade.
         if(command == 10) {
            frameLimit = 0;
            startFade(255, 20);
         } else {
            frameLimit = cachedIndexOrZero();
            if(command == 506) {
               startFade(500, 20);
            } else if(command == 507) {
               startFade(501, 20);
            }
         }

      } else if(screen == 28) {
         if(command == 14) {
            beginHandshake();
         } else if(command == 15) {
            restartSession();
         }

      } else if(screen == 27) {
         if(command == 7) {
            addTextItem(32, getString(69), 20);
         }

      } else if(screen == 32) {
         if(command == 14) {
            restartSession();
         }

      } else if(screen == 36) {
         if(command == 204) {
            buildPlayMenu(5);
         } else if(command == 255) {
            buildPlayMenu(4);
         } else if(command == 256) {
            buildPlayMenu(28);
         } else if(command == 257) {
            buildHelpMenu(28);
         } else if(command == 269) {
            buildHelpMenu(4);
         } else if(command == 270) {
            buildHelpMenu(1);
         } else if(command == 41) {
            addTextItem(2, getString(70), 1);
         } else if(command == 261) {
            buildOptionsMenu(false, 1);
         } else if(command == 50) {
            addTextItem(2, getString(70), 4);
         } else if(command == 250) {
            buildLanguageMenu(7);
         } else if(command == 259) {
            buildLanguageMenu(10);
         } else if(command == 260) {
            addTextItem(9, getString(71), 4);
         } else if(command == 251) {
            buildVibrationMenu();
         } else if(command == 252) {
            buildSoundMenu();
         } else if(command == 253) {
            addTextItem(12, getString(72), 4);
         } else if(command == 280) {
            enterOptionsScreen();
         } else if(command == 266) {
            enterHelpScreen();
         } else if(command == 265) {
            buildScoreMenu();
         } else if(command == 264) {
            enterResultScreen();
         } else if(command == 267) {
            buildDifficultyMenu(4);
         } else if(command == 268) {
            buildDifficultyMenu(28);
         } else if(command == 258) {
            processPending();
         } else if(command == 290) {
            confirmAction();
         } else if(command == 291) {
            showPrompt();
         } else if(command == 292) {
            showTeamMenu();
         } else if(command == 294) {
            enterGame();
         } else if(command == 295) {
            resolveMatch();
         } else if(command == 292) {
            showTeamMenu();
         } else if(command == 297) {
            continueTeam();
         } else if(command == 296) {
            startPair(getSlotValueOrZero(0), getSlotValueOrZero(1));
         } else if(command == 291) {
            showPrompt();
         } else if(command == 298) {
            advanceMatch();
         } else if(command == 299) {
            continueRoster();
         } else if(command == 300) {
            nextStep();
         } else if(command == 301) {
            continueAction();
         } else if(command == 308) {
            rejectAction();
         } else if(command == 302) {
            cancelAction();
         } else if(command == 304) {
            showSavedEntry(getCursorIndex());
         } else if(command == 305) {
            updateEntry(currentChoiceTag(), currentChoice());
         } else if(command == 309) {
            updateEntry(currentChoiceTag(), -1);
         } else if(command == 307) {
            handleKey(getSlotScreen());
         } else if(command == 310) {
            resetMenuB();
         } else if(command == 500) {
            // The screen is built first and then the mode is started, so the new menu is already
            // in the slot when the mode begins. Commands 509, 501 and 510 follow the same order.
            buildWarningMenu(20);
            startServerMode();
         } else if(command == 502) {
            buildPauseMenu(20);
         } else if(command == 505) {
            buildListMenu(4);
         } else if(command == 504) {
            buildNameMenu(20);
         } else if(command == 508) {
            addPlainItem(31, getString(73), 20);
         } else if(command == 509) {
            buildQuitMenu(20);
            startReceiving();
         } else if(command == 501) {
            buildCreditsMenu(20);
            startClientMode();
         } else if(command == 503) {
            buildWarningMenu(20);
         } else if(command == 510) {
            buildAboutMenu(20);
            startSending();
         } else if(command == 401) {
            // Each phase is set up first, and then a fade-in of 500 is started with transition 1.
            beginResultPhase();
            startFadeIn(1, 500);
         } else if(command == 402) {
            beginTurnPhase();
            startFadeIn(1, 500);
         } else if(command == 403) {
            beginDrawPhase();
            startFadeIn(1, 500);
         } else if(command == 404) {
            beginMovePhase();
            startFadeIn(1, 500);
         } else if(command == 405) {
            beginScorePhase();
            startFadeIn(1, 500);
         } else if(command == 406) {
            beginBonusPhase();
            startFadeIn(1, 500);
         } else if(command == 407) {
            nextTurn();
            startFadeIn(1, 500);
         }

      }
   }

   private static void clearCommandQueue() {
      int index = 1;

      // activeSlots holds a single entry, so counting down from 1 visits only index 0. A value of
      // -1 marks the slot as empty, and computeLayout runs only after the slot has been cleared.
      while(--index >= 0) {
         activeSlots[index] = -1;
      }

      computeLayout();
   }

   private static final void setCommandSlot(int slot, int handle) {
      // The slot owns its handle. The previous occupant is freed before it is overwritten, so it
      // is not leaked, and -1 is never passed to freeSlot. The slot must be a valid index of
      // activeSlots, which here means only 0.
      if(activeSlots[slot] != -1) {
         freeSlot(activeSlots[slot]);
      }

      activeSlots[slot] = handle;
   }

   private static final void scheduleCommand(int handle, int transition, int duration) {
      setCommandSlot(0, handle);
      startFadeIn(transition, duration);
   }

   private static void scheduleDefaultCommand(int handle, int transition) {
      // A transition of 0 means the screen appears at once with a duration of 0. Any other
      // transition runs for 500.
      scheduleCommand(handle, transition, transition != 0?500:0);
   }

   private static void routeMenuAction(int screen, int command) {
      handleMenuAction(screen, command);
   }

   private static void paintCommands(Graphics graphics) {
      // Slots are drawn first and drawFade last, so the fade overlay always covers the menu
      // contents.
      for(int index = 0; index < 1; ++index) {
         if(activeSlots[index] != -1) {
            drawSlot(activeSlots[index], graphics);
         }
      }

      drawFade(graphics);
   }

   // Offers the key to the active slot unless a fade is running.
   private static void dispatchCommand(int key) {
      // While any fade is running, keys are dropped instead of queued. The first occupied slot
      // that accepts the key consumes it, and no later slot sees it.
      if(!isFading(-1)) {
         int index = 1;

         while(--index >= 0) {
            if(activeSlots[index] != -1 && slotAcceptsInput(activeSlots[index], key)) {
               return;
            }
         }

      }
   }

   private static void broadcastCommand(int value) {
      // Values are ignored during a fade, just like keys in dispatchCommand. Otherwise every
      // occupied slot receives the value.
      if(!isFading(-1)) {
         int index = 1;

         while(--index >= 0) {
            if(activeSlots[index] != -1) {
               updateSlot(activeSlots[index], value);
            }
         }

      }
   }

   private static int focusedMenuValue() {
      int result = 0;
      int handle;
      // Only a slot of type 3 contributes a width. An empty slot, or any other type, gives 0.
      if((handle = activeSlots[0]) != -1 && getSlotType(handle) == 3) {
         result = subWidth();
      }

      return result;
   }

   private static int remainingWidth() {
      // For example, with flagW 20 and a type 3 menu whose subWidth is 40, this gives 320 - 20 -
      // 40 = 260. With no type 3 menu it gives 300.
      return 320 - flagW - focusedMenuValue();
   }

   private static int focusedMenuIndex() {
      int result = 0;
      int handle;
      // This follows the same rule as focusedMenuValue: a value is taken only from a type 3 slot
      // in slot 0, and 0 is returned otherwise.
      if((handle = activeSlots[0]) != -1 && getSlotType(handle) == 3) {
         result = colorFrame();
      }

      return result;
   }

   private static void updateCommands() {
      // Time advances before the slot is processed. The slot therefore always works with the
      // current tick, not the previous one.
      advanceTime();
      int index = 1;

      while(--index >= 0) {
         if(activeSlots[index] != -1) {
            disposeSlot(activeSlots[index]);
         }
      }

   }
}
