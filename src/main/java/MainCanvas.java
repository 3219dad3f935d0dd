/*
 * Runs the game's whole front end on one full-screen canvas. A thread in run repaints about every
 * 100 ms, and paint switches on the static state value, so most screens both draw and move state
 * forward inside paint. keyPressed turns each key code into the keys value and routes it to the
 * menus (handleMenuInput and activateItem), the text screens, or the Level directly. Strings,
 * sprites and sounds are read in sequence from bundled resources through the one shared
 * resourceStream, opened by openResource and closed by closeResource around each batch. Settings
 * and best times live in a single record that is rewritten on every change.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Most fields are static, so other game classes can reach keys, graphics, sprites, sounds and
 * finishLevel through the class itself. paint stores the current Graphics in graphics and
 * directGraphics before any helper draws, and the helpers depend on those two fields.
 */
public final class MainCanvas extends FullCanvas implements Runnable {

    /**
     * Holds the current screen, one of the STATE_ constants. paint reads it on every frame, and
     * many branches set the next value, so a change made during key handling shows on the next
     * repaint.
     */
    public static int state;
    public static final int STATE_INIT = 1;
    public static final int STATE_LOAD_SPRITES = 2;
    public static final int STATE_SPLASH = 3;
    public static final int STATE_MENU = 4;
    public static final int STATE_ABOUT = 5;
    public static final int STATE_HELP = 6;
    public static final int STATE_START_LEVEL = 7;
    public static final int STATE_LEVEL_INTRO = 8;
    public static final int STATE_IN_GAME = 9;
    public static final int STATE_LEVEL_COMPLETED = 10;
    public static final int STATE_ALERT = 11;
    public static final int STATE_START_BRIEFING = 12;
    public static final int STATE_BRIEFING = 13;
    public static final int STATE_WEBMENU = 14;
    public static final int STATE_EXIT = 0;
    /**
     * Set at the start of each paint. The static drawing helpers and other classes draw through
     * it.
     */
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    // Key bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 64 '*', 128 left soft key,
    // 256 '#', 512 right soft key, 1024 '0', 2048 '9'
    public static int keys;
    /**
     * keyPressed sets this after handing a key to game.update, and the in-game paint clears it.
     * While it is set, paint skips its own game.update, so a key press and the frame do not both
     * step the level in one tick.
     */
    public boolean keyHandled = false;
    /**
     * Grows by one per unpaused frame in run. Blinking text and the player's reload and checkpoint
     * timings compare against it, so those timings are counted in frames, not milliseconds.
     */
    public static int frameCounter = 0;
    /**
     * Set by finishLevel and shown on the level completed screen as m:ss.
     */
    public static long elapsedSeconds;
    /**
     * Ranges from 0 to 5. It selects the briefing text 18 + levelIndex, the level name 64 +
     * levelIndex and the bestTimes slot.
     */
    public static int levelIndex;
    /**
     * The four models read from sprites.pk by loadSprites. Slot UI_CURSOR supplies the UI rasters
     * and HUD ammo frames, and slot UI_ICONS supplies the weapon icons. All four are released
     * before each briefing and reloaded for each level.
     */
    public static SpriteModel[] sprites;
    public static final byte UI_CURSOR = 1;
    public static final byte UI_ICONS = 3;
    public static Player player;
    /**
     * Only the model's frame data is kept. STATE_LOAD_SPRITES drops pixelData and palette right
     * after loading it.
     */
    public static SpriteModel tiles;
    /**
     * Forces the HUD to be drawn on the next in-game frame. paint sets it when reloadingShown
     * changes and clears it after drawing.
     */
    public static boolean redraw = true;
    public SpriteModel logoSprite;
    public static Level game;
    public Image titleImage;
    public Image iconImage;
    public Image splashImage;
    public static boolean soundOn = true;
    public static boolean vibraOn = true;
    public static boolean hintsOn = true;
    /**
     * Highest unlocked level index, from 0 to 5. It is saved in settings. At 0 the main menu hides
     * its level selection entry, and the levels menu lists maxLevel + 1 entries.
     */
    public static int maxLevel;
    /**
     * Pixel offset into the current text screen. Each text line is 12 px, so scrollY / 12 is the
     * first visible line.
     */
    public int scrollY;
    /**
     * This and the next four arrays are 4444 ARGB rasters taken from sprites[UI_CURSOR] in
     * STATE_SPLASH. drawMenu, drawSoftKeys and the arrow helpers need them set before they run.
     */
    public short[] cursorPixels;
    public short[] leftSoftKeyPixels;
    public short[] rightSoftKeyPixels;
    public short[] arrowUpPixels;
    public static short[] arrowDownPixels;
    /**
     * 1 while the knife reload text is shown, else 0. paint keeps the previous value so it can
     * detect a change and redraw the HUD.
     */
    public static int reloadingShown;
    /**
     * 1 for the first 15 frames after the player's checkpointTime, else 0. While it is 1 the
     * checkpoint text is drawn over the level.
     */
    public static int checkpointShown;
    /**
     * String id of the alert being shown, which also picks the action run on confirmation: 47
     * returns to the main menu, 48 restarts the level, 49 exits and 50 clears progress.
     */
    public int pendingAction;
    /**
     * Records whether help was opened from the main menu (true) or from the in-game menu (false),
     * so leaving help goes back to the same place.
     */
    public boolean returnToMenu = false;
    /**
     * Set by hideNotify and cleared by showNotify. While it is true, run only yields and stops
     * painting and counting frames.
     */
    public boolean paused;
    /**
     * Time of the last level load. keyPressed ignores keys for 400 ms after it.
     */
    public static long keyLockStart;
    /**
     * Set when the splash step finishes. keyPressed ignores keys for 1.5 s after it.
     */
    public static long startTime;
    /**
     * Set by each drawText call. It is true once the revealed part covers every visible line, and
     * scrollList uses it to decide whether a down press scrolls or first reveals the rest.
     */
    public static boolean atEnd;
    /**
     * 0 to 4 for en, fr, it, de and es, chosen in STATE_INIT.
     */
    public static int languageIndex = 0;
    public String locale;
    public static int stringCount;
    /**
     * Loaded once in STATE_INIT from strings_<locale>.bin. Every screen text and menu label is an
     * index into this array.
     */
    public static String[] strings;
    /**
     * Filled by splitLines for the current text, with at most 70 entries. Each entry packs a
     * line's end index in the high 16 bits and its start index in the low 16.
     */
    public static int[] lineOffsets = new int[70];
    public static int lineCount;
    /**
     * Number of characters of the current text that drawText shows, counted from the start of the
     * first visible line. 255 means fully shown. The briefing raises it by one per frame to reveal
     * the text.
     */
    public static int textLimit;
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The single Sound object that playSound reuses. It is null before the first sound and after
     * every stopSound.
     */
    public static Sound music = null;
    public static final int SND_MENU = 0;
    public static final int SND_SWITCH = 7;
    public static final int SND_NONE = -1;
    public int soundCount;
    /**
     * Raw data for each sound id, read from animssnd.pk in STATE_LOAD_SPRITES.
     */
    public static byte[][] sounds;
    /**
     * Best time per level in seconds, where 0 means none yet. It is saved to settings as six
     * little-endian ints.
     */
    public static int[] bestTimes = {0, 0, 0, 0, 0, 0};
    /**
     * The single open resource stream. Only one resource can be read at a time, and every read
     * helper uses this field.
     */
    public static InputStream resourceStream;
    /**
     * Chosen in STATE_SPLASH from the MoreGames_Impl application property. It decides whether the
     * main menu gets the more games entry and which text that screen shows.
     */
    public static int moreGamesMode = 0;
    public static final int MORE_GAMES_NO = 0;
    public static final int MORE_GAMES_STATIC = 1;
    public static final int MORE_GAMES_WAP = 2;
    public static String moreGamesUrl = null;
    /**
     * When not null, this value replaces the URL read from the application properties.
     */
    public static final String moreGamesUrlOverride = null;
    /**
     * One row per MENU_ constant. Each entry is a string id that is drawn as the label and also
     * serves as the action code in activateItem. The options and in-game rows are edited in place
     * so the toggle entries show the current setting.
     */
    public int[][] menus = {{25, 26, 36, 38, 33, 35}, {64, 65, 66, 67, 68, 69}, {52, 27, 29, 31, 36, 51, 37},
            {27, 29, 39, 31}};
    /**
     * MENU_NONE means no menu is active, and keys go to the current screen instead.
     */
    public int menuId = MENU_NONE;
    public int menuCursor;
    public int menuSize;
    public static final int MENU_NONE = -1;
    public static final int MENU_MAIN = 0;
    public static final int MENU_LEVELS = 1;
    public static final int MENU_INGAME = 2;
    public static final int MENU_OPTIONS = 3;
    /**
     * Id of the sound last started by playSound. playSound checks it so the menu tune is not cut
     * off.
     */
    public static int currentSound = SND_NONE;

    /**
     * Draws the active menu's labels 12 px apart, centred on x 64 from y down, with the selected
     * one in red, then draws the cursor raster at x 10. When the main menu hides entry 1, the
     * entries below it move up one row, and the cursor is shifted the same way. Example: cursor 3
     * with y 30 is placed at 30 + 36 - 12 = 54, the row where entry 3 was drawn.
     */
    private void drawMenu(int y) {
        int[] items = menus[menuId];
        int lineY = y;

        for (int item = 0; item < menuSize; ++item) {
            // the level selection entry stays hidden until a level has been completed
            if (menuId != MENU_MAIN || maxLevel != 0 || item != 1) {
                if (item == menuCursor) {
                    graphics.setColor(255, 0, 0);
                } else {
                    graphics.setColor(200, 179, 130);
                }

                String label = getString(items[item]);
                graphics.drawString(label, 64, lineY, 17);
                lineY += 12;
            }
        }

        // Moves the cursor to the row of the selected entry, taking one row off below the hidden
        // entry.
        lineY = menuCursor * 12 + y;
        if (menuId == MENU_MAIN && maxLevel == 0 && menuCursor > 0) {
            lineY -= 12;
        }

        // The cursor raster is 5 by 9 pixels with a scan length of 5.
        directGraphics.drawPixels(cursorPixels, true, 0, 5, 10, lineY, 5, 9,
                0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        // Only the levels and options menus offer the back key, and handleMenuInput handles right
        // soft only for those two.
        boolean showBack = menuId == MENU_LEVELS || menuId == MENU_OPTIONS;
        drawSoftKeys(true, showBack);
    }

    /**
     * Makes a menu active, puts the cursor on its first entry and clears pending keys. For the
     * options and in-game rows it rewrites the toggle labels (27/28 sound, 29/30 vibra, 31/32
     * hints) from the current flags. The sound toggle sits at index 0 in options but index 1 in
     * game, where entry 0 is id 52. Opening the in-game menu calls game.startTimer, so game must
     * not be null then.
     */
    private void enterMenu(int menu) {
        menuId = menu;
        menuCursor = 0;
        keys = 0;
        menuSize = menus[menu].length;
        if (menu == MENU_OPTIONS) {
            menus[menu][0] = soundOn ? 27 : 28;
            menus[menu][1] = vibraOn ? 29 : 30;
            menus[menu][3] = hintsOn ? 31 : 32;
        }

        if (menu == MENU_INGAME) {
            menus[menu][1] = soundOn ? 27 : 28;
            menus[menu][2] = vibraOn ? 29 : 30;
            menus[menu][3] = hintsOn ? 31 : 32;
            game.startTimer();
        }

        if (menu == MENU_LEVELS) {
            // Lists only unlocked levels. Example: maxLevel 2 shows ids 64 to 66.
            menuSize = maxLevel + 1;
        }

    }

    /**
     * Handles one keys value by equality, so only a single key is recognised at a time. Up and
     * down move the cursor with wrap-around, skipping the hidden main menu entry. Fire or left
     * soft activates the entry. Right soft goes back from the levels or options menu to the main
     * menu, or cancels an alert.
     */
    private void handleMenuInput() {
        if (keys == 1) {
            playSound(8);
            --menuCursor;
            // Moving up from entry 2 would land on the hidden entry 1, so the cursor jumps to 0.
            if (menuId == MENU_MAIN && maxLevel == 0 && menuCursor == 1) {
                menuCursor = 0;
            }

            if (menuCursor < 0) {
                menuCursor = menuSize - 1;
            }
        }

        if (keys == 2) {
            playSound(8);
            ++menuCursor;
            if (menuId == MENU_MAIN && maxLevel == 0 && menuCursor == 1) {
                // Moving down from entry 0 skips over the hidden entry 1 to entry 2.
                menuCursor = 2;
            }

            if (menuCursor >= menuSize) {
                menuCursor = 0;
            }
        }

        if (keys == 16 || keys == 128) {
            activateItem();
        }

        if (keys == 512 && state == STATE_MENU) {
            if (menuId == MENU_LEVELS) {
                enterMenu(MENU_MAIN);
                // Puts the cursor back on the entry that opened the submenu: 1 for levels, 2 for
                // options.
                menuCursor = 1;
            } else if (menuId == MENU_OPTIONS) {
                enterMenu(MENU_MAIN);
                menuCursor = 2;
            }

        } else if (keys == 512 && state == STATE_ALERT) {
            // Alerts 47 and 48 are raised from the in-game menu, so cancelling repaints the level
            // behind it and reopens that menu.
            if (pendingAction == 47 || pendingAction == 48) {
                state = STATE_IN_GAME;
                drawHud();
                game.render();
                game.stopTimer();
                enterMenu(MENU_INGAME);
            } else {
                // The other alerts came from the main or options menu. menuId is still set from
                // then, so going back to STATE_MENU shows that menu again.
                state = STATE_MENU;
            }

        }
    }

    /**
     * Runs the selected entry's action, or in STATE_ALERT the confirmed pending action. The click
     * sound is skipped for ids 29 to 32 outside alerts, because those toggles give their own
     * feedback through vibrate or the saved setting. An alert whose pendingAction is not 47 to 50
     * falls through to the menu lookup.
     */
    private void activateItem() {
        if (state == STATE_ALERT || menus[menuId][menuCursor] != 29 && menus[menuId][menuCursor] != 30
                && menus[menuId][menuCursor] != 31 && menus[menuId][menuCursor] != 32) {
            playSound(SND_SWITCH);
        }

        int index;
        if (state == STATE_ALERT) {
            // confirmation of the pending alert
            switch (pendingAction) {
                case 47:
                    // Confirmation leaves the level: startGame frees the sprites, reloads the
                    // title and shows the main menu.
                    startGame();
                    return;
                case 48:
                    menuId = MENU_NONE;
                    state = STATE_IN_GAME;
                    // Confirms a restart: the level is reset in place and play resumes with no
                    // menu.
                    game.resetLevel(true);
                    return;
                case 49:
                    stopSound();
                    // run's loop ends on STATE_EXIT and then destroys the MIDlet.
                    state = STATE_EXIT;
                    return;
                case 50:
                    // Clears all progress and best times and saves them. It then returns to the
                    // options menu with the cursor on entry 2, where the reset entry (id 39) sits.
                    maxLevel = 0;

                    for (index = 0; index < 6; ++index) {
                        bestTimes[index] = 0;
                    }

                    saveSettings();
                    state = STATE_MENU;
                    enterMenu(MENU_OPTIONS);
                    menuCursor = 2;
                    return;
                default:
                    break;
            }
        }

        // Clears the key that triggered the action so the new screen does not act on it too.
        keys = 0;
        int[] items = menus[menuId];
        switch (items[menuCursor]) {
            case 25:
                // Starts the game from the first level. STATE_START_BRIEFING frees the title
                // sprites and builds the briefing text.
                menuId = MENU_NONE;
                levelIndex = 0;
                state = STATE_START_BRIEFING;
                break;
            case 26:
                enterMenu(MENU_LEVELS);
                break;
            case 27:
            case 28:
                // Turning sound on plays the switch sound at once as feedback. Turning it off
                // stops any sound playing.
                soundOn = !soundOn;
                if (!soundOn) {
                    stopSound();
                } else {
                    playSound(SND_SWITCH);
                }

                // The sound label is entry 0 in the options row and entry 1 in the in-game row.
                index = menuId == MENU_OPTIONS ? 0 : 1;
                menus[menuId][index] = soundOn ? 27 : 28;

                saveSettings();
                break;
            case 29:
            case 30:
                vibraOn = !vibraOn;
                // Likewise, the vibra label is entry 1 in options and entry 2 in game. Turning
                // vibra on runs one short vibration as feedback.
                index = menuId == MENU_OPTIONS ? 1 : 2;
                menus[menuId][index] = vibraOn ? 29 : 30;

                if (vibraOn) {
                    vibrate();
                }

                saveSettings();
                break;
            case 31:
            case 32:
                hintsOn = !hintsOn;
                menus[menuId][3] = hintsOn ? 31 : 32;

                saveSettings();
                break;
            case 33:
                // Each text screen starts at the top with no menu active. splitLines prepares the
                // lines that paint then draws.
                scrollY = 0;
                menuId = MENU_NONE;
                keys = 0;
                splitLines(0);
                state = STATE_ABOUT;
                break;
            case 34:
                scrollY = 0;
                menuId = MENU_NONE;
                keys = 0;
                // The static and WAP modes show different texts, ids 2 and 3.
                if (moreGamesMode == MORE_GAMES_STATIC) {
                    splitLines(2);
                } else {
                    splitLines(3);
                }

                state = STATE_WEBMENU;
                break;
            case 35:
                // This case and those for ids 37, 39 and 51 raise a confirmation alert.
                // pendingAction holds both the text id shown and the action activateItem runs on
                // confirmation.
                pendingAction = 49;
                keys = 0;
                splitLines(pendingAction);
                state = STATE_ALERT;
                break;
            case 36:
                scrollY = 0;
                menuId = MENU_NONE;
                keys = 0;
                splitLines(1);
                // Help can be opened from the main menu or the in-game menu. returnToMenu records
                // which one so that leaving help goes back there.
                if (state == STATE_MENU) {
                    returnToMenu = true;
                } else {
                    returnToMenu = false;
                }

                state = STATE_HELP;
                break;
            case 37:
                pendingAction = 48;
                keys = 0;
                splitLines(pendingAction);
                state = STATE_ALERT;
                break;
            case 38:
                enterMenu(MENU_OPTIONS);
                break;
            case 39:
                pendingAction = 50;
                keys = 0;
                splitLines(pendingAction);
                state = STATE_ALERT;
                break;
            case 51:
                pendingAction = 47;
                keys = 0;
                splitLines(pendingAction);
                state = STATE_ALERT;
                break;
            case 52:
                // Resumes play: calls game.stopTimer, the counterpart of the startTimer made when
                // the in-game menu opened, and drops the menu.
                game.stopTimer();
                menuId = MENU_NONE;
                break;
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
                menuId = MENU_NONE;
                // The level ids run from 64 to 69 in order, so subtracting 64 gives the level
                // index. Example: 66 selects level 2.
                levelIndex = items[menuCursor] - 64;
                state = STATE_START_BRIEFING;
                break;
            default:
                break;
        }

    }

    /**
     * Drops all four sprite models and requests garbage collection before memory-heavy screens
     * such as the briefing and the title image.
     */
    private static void releaseSprites() {
        for (int i = 0; i <= 3; i++) {
            sprites[i] = null;
        }

        System.gc();
    }

    /**
     * Reads the four sprite models one after another from sprites.pk. Each load is passed null and
     * runs while that file is open on resourceStream, so the order and count must match the file.
     */
    private static void loadSprites() {
        openResource("sprites.pk");

        for (int i = 0; i <= 3; i++) {
            sprites[i] = new SpriteModel();
            sprites[i].load(null);
        }

        closeResource();
    }

    /**
     * Returns to the main menu. It frees the level sprites, reloads the title image (a load
     * failure is ignored) and turns on clipDisabled for the menu drawing. It then opens the main
     * menu and starts the menu tune.
     */
    private void startGame() {
        keys = 0;
        System.gc();
        releaseSprites();

        try {
            titleImage = Image.createImage("/title.png");
        } catch (Exception e) {
        }

        SpriteModel.clipDisabled = true;
        enterMenu(MENU_MAIN);
        playSound(SND_MENU);
        state = STATE_MENU;
    }

    /**
     * Clears the 128 by 128 screen and draws the title image centred at the top. The briefing and
     * scrollList draw over this.
     */
    private void drawBackground() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(titleImage, 64, 0, 17);
    }

    /**
     * Scrolls the briefing by delta pixels. A down press while the text is still being revealed
     * shows all of it instead. A move that would pass the end (scrollY + delta reaching lineCount
     * * 12) or go above the top is ignored. After a move the reveal restarts from the new first
     * line, with textLimit at 0 and sound 9 playing. Example: 10 lines is 120 px, so with scrollY
     * 60 a move of 60 is refused.
     */
    private void scrollList(int delta) {
        if (delta <= 0 || atEnd) {
            if (delta > 0) {
                if (scrollY + delta >= lineCount * 12) {
                    return;
                }

                scrollY += delta;
            } else {
                if (scrollY < -delta) {
                    return;
                }

                scrollY += delta;
            }

            drawBackground();
            atEnd = false;
            textLimit = 0;
            playSound(9);
        } else {
            // text still being revealed: show all of it first
            textLimit = 255;
            drawBackground();
        }
    }

    /**
     * Turns the key code into a keys value and then routes it. The order is: the WAP more games
     * launch, briefing exit or start, menu select and back keys, the in-game menu key, direction
     * remapping through getGameAction, briefing scrolling, and finally the current screen. Codes
     * -6, -7 and -5 map to left soft, right soft and fire.
     */
    public final void keyPressed(int keyCode) {
        // Keys are ignored for 1.5 s after startTime and 0.4 s after keyLockStart. This keeps a key
        // still held from the splash or the level load from acting on the next screen.
        if (System.currentTimeMillis() - startTime < 1500L || System.currentTimeMillis() - keyLockStart < 400L) {
            keys = 0;
        } else {
            // These flags remember a soft key press, because keys can be rewritten by the game
            // action remapping further down.
            int rightSoft = 0;
            int leftSoft = 0;
            switch (keyCode) {
                case Canvas.KEY_NUM0:
                    keys = 1024;
                    break;
                // Keys 1, 3, 7 and unlisted codes leave keys unchanged, which is normally 0 after
                // keyReleased.
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM7:
                default:
                    break;
                case Canvas.KEY_NUM2:
                    keys = 1;
                    break;
                case Canvas.KEY_NUM4:
                    keys = 4;
                    break;
                case Canvas.KEY_NUM5:
                    keys = 16;
                    break;
                case Canvas.KEY_NUM6:
                    keys = 8;
                    break;
                case Canvas.KEY_NUM8:
                    keys = 2;
                    break;
                case Canvas.KEY_NUM9:
                    keys = 2048;
                    break;
                case Canvas.KEY_POUND:
                    keys = 256;
                    break;
                case Canvas.KEY_STAR:
                    keys = 64;
                    break;
                case -7:
                    keys = 512;
                    rightSoft = 1;
                    break;
                case -6:
                    keys = 128;
                    leftSoft = 1;
                    break;
                case -5:
                    keys = 16;
            }

            // In WAP mode the left soft key asks the platform to open moreGamesUrl. It then waits
            // half a second and destroys the MIDlet.
            if (state == STATE_WEBMENU && moreGamesMode == MORE_GAMES_WAP && leftSoft != 0) {
                try {
                    EA_MoHA_MIDlet.midlet.platformRequest(moreGamesUrl);
                    Thread.sleep(500L);
                    Thread.yield();
                    EA_MoHA_MIDlet.midlet.destroyApp(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // On the briefing, right soft returns to the main menu. Fire or left soft moves to the
            // level intro and drops titleImage; STATE_START_BRIEFING reloads it later because it
            // is null.
            if (state == STATE_BRIEFING) {
                if (keys == 512) {
                    enterMenu(MENU_MAIN);
                    state = STATE_MENU;
                    stopSound();
                    return;
                }

                if (keys == 128 || keys == 16) {
                    titleImage = null;
                    state = STATE_LEVEL_INTRO;
                    stopSound();
                }
            }

            // Select and back keys go to the menu before direction remapping, so the soft key
            // values reach handleMenuInput unchanged.
            if (menuId != MENU_NONE && (keys == 16 || keys == 128 || keys == 512)) {
                handleMenuInput();
                return;
            }

            // Left soft during play opens the in-game menu and stops this key from reaching the
            // level.
            if (state == STATE_IN_GAME && keys == 128) {
                playSound(SND_SWITCH);
                enterMenu(MENU_INGAME);
                return;
            }

            // Only the four directions are remapped, which also covers joystick keys. A code with
            // no direction action keeps the value set above, so fire and the soft keys are not
            // affected.
            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    keys = 1;
                    break;
                case Canvas.LEFT:
                    keys = 4;
                    break;
                case Canvas.RIGHT:
                    keys = 8;
                    break;
                case Canvas.DOWN:
                    keys = 2;
                    break;
                default:
                    break;
            }

            if (state == STATE_BRIEFING) {
                // Each briefing scroll moves 60 px, which is five 12 px lines.
                if (keys == 1) {
                    scrollList(-60);
                }

                if (keys == 2) {
                    scrollList(60);
                }
            }

            // Direction keys in a menu reach handleMenuInput here, after remapping.
            if (menuId != MENU_NONE) {
                handleMenuInput();
            } else {
                keyHandled = true;
                // During play with no menu, the key steps the level once, right away.
                if (state == STATE_IN_GAME && menuId == MENU_NONE) {
                    game.update();
                    // a level finished by this update shows its completed screen until the next key
                    return;
                }

                // Text screens page by 96 px, eight lines. The right soft key leaves.
                if (state == STATE_ABOUT || state == STATE_HELP || state == STATE_WEBMENU) {
                    boolean leave = false;
                    if (rightSoft != 0) {
                        leave = true;
                    } else if (keys == 2 && scrollY + 96 < lineCount * 12) {
                        scrollY += 96;
                        if (scrollY >= lineCount * 12) {
                            leave = true;
                        }
                    } else if (keys == 1 && scrollY > 0) {
                        scrollY -= 96;
                        if (scrollY < 0) {
                            leave = true;
                        }
                    }

                    // Each text screen goes back to the main menu with the cursor on the entry
                    // that opened it: 4 for about, 5 for more games and 3 for help.
                    if (leave && state == STATE_ABOUT) {
                        keys = 0;
                        state = STATE_MENU;
                        enterMenu(MENU_MAIN);
                        menuCursor = 4;
                    }

                    if (leave && state == STATE_WEBMENU) {
                        keys = 0;
                        state = STATE_MENU;
                        enterMenu(MENU_MAIN);
                        menuCursor = 5;
                    }

                    if (leave && state == STATE_HELP) {
                        keys = 0;
                        // Help opened in game repaints the level and reopens the in-game menu,
                        // calling stopTimer before enterMenu calls startTimer again.
                        if (!returnToMenu) {
                            drawHud();
                            game.render();
                            state = STATE_IN_GAME;
                            game.stopTimer();
                            enterMenu(MENU_INGAME);
                        } else {
                            state = STATE_MENU;
                            enterMenu(MENU_MAIN);
                            menuCursor = 3;
                        }
                    }
                }

                // Any key on the completed screen moves on. After the last level (index 5) it
                // returns to the main menu, otherwise it goes to the next level's briefing.
                if (state == STATE_LEVEL_COMPLETED) {
                    ++levelIndex;
                    if (levelIndex >= 6) {
                        levelIndex = 0;
                        startGame();
                        stopSound();
                        menuId = MENU_NONE;
                        enterMenu(MENU_MAIN);
                        state = STATE_MENU;
                    } else {
                        state = STATE_START_BRIEFING;
                    }
                }

            }
        }
    }

    /**
     * Only one key is tracked, so releasing any key clears keys and stops held movement.
     */
    public final void keyReleased(int keyCode) {
        keys = 0;
    }

    /**
     * When the canvas becomes visible again during play, the in-game menu opens so play does not
     * resume at once. paused is cleared so run paints again.
     */
    public final void showNotify() {
        keys = 0;
        paused = false;
        if (state == STATE_IN_GAME && menuId == MENU_NONE) {
            game.stopTimer();
            enterMenu(MENU_INGAME);
        }
    }

    public final void hideNotify() {
        // When hidden, sound stops and run stops painting. During play the level is told through
        // game.startTimer.
        stopSound();
        paused = true;
        keys = 0;
        if (state == STATE_IN_GAME) {
            game.startTimer();
        }
    }

    /**
     * Draws the 20 by 8 soft key rasters in the bottom corners at y 118: left at x 1, right at x
     * 107.
     */
    private void drawSoftKeys(boolean left, boolean right) {
        if (left) {
            directGraphics.drawPixels(leftSoftKeyPixels, true, 0, 20, 1, 118, 20,
                    8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }

        if (right) {
            directGraphics.drawPixels(rightSoftKeyPixels, true, 0, 20, 107, 118,
                    20, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }

    }

    /**
     * Draws the 7 by 4 scroll arrows near the bottom centre, up at x 66 and down at x 57, both at
     * y 122.
     */
    private void drawScrollArrows(boolean up, boolean down) {
        if (up) {
            directGraphics.drawPixels(arrowUpPixels, true, 0, 7, 66, 122, 7,
                    4, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }

        if (down) {
            directGraphics.drawPixels(arrowDownPixels, true, 0, 7, 57, 122, 7,
                    4, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }

    }

    /**
     * Static, so other game classes can draw the down arrow raster at the bottom left without a
     * canvas reference.
     */
    public static void drawLeftArrow() {
        directGraphics.drawPixels(arrowDownPixels, true, 0, 7, 1, 123, 7, 4,
                0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Runs one frame for the current state. Several states only do a loading step and then set the
     * next state, which appears on the next frame. Each branch draws the whole 128 by 128 screen
     * it needs, except in game, where the HUD is redrawn only on demand.
     */
    public final void paint(Graphics g) {
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        g.setFont(font);
        switch (state) {
            case STATE_INIT: {
                // The language comes from the Force-Locale property when it has at least two
                // characters, otherwise from the device locale. Languages other than en, fr, it,
                // de and es fall back to en. Example: "fr-FR" becomes "fr", which is languageIndex
                // 1.
                String localeName = System.getProperty("microedition.locale");
                String forcedLocale = EA_MoHA_MIDlet.midlet.getAppProperty("Force-Locale");
                if (forcedLocale != null && forcedLocale.length() > 1) {
                    localeName = forcedLocale;
                }

                if (localeName == null || localeName.length() < 2) {
                    localeName = "en";
                }

                if (localeName.substring(0, 2).compareTo("en") != 0 && localeName.substring(0, 2).compareTo("fr") != 0
                        && localeName.substring(0, 2).compareTo("it") != 0
                        && localeName.substring(0, 2).compareTo("de") != 0
                        && localeName.substring(0, 2).compareTo("es") != 0) {
                    localeName = "en";
                }

                locale = localeName.substring(0, 2);
                if (locale.compareTo("en") == 0) {
                    languageIndex = 0;
                } else if (locale.compareTo("fr") == 0) {
                    languageIndex = 1;
                } else if (locale.compareTo("it") == 0) {
                    languageIndex = 2;
                } else if (locale.compareTo("de") == 0) {
                    languageIndex = 3;
                } else if (locale.compareTo("es") == 0) {
                    // languageIndex (0 to 4) later selects one of five language-specific rasters
                    // for rightSoftKeyPixels.
                    languageIndex = 4;
                }

                // The strings file holds a little-endian 16-bit count, then each string as a
                // 16-bit length followed by its bytes.
                openResource("strings_" + locale + ".bin");
                stringCount = readShort();
                strings = new String[stringCount];

                for (int i = 0; i < stringCount; ++i) {
                    strings[i] = readString();
                }

                closeResource();

                // Draws the loading screen with the logo. logoSprite is used only here, so it is
                // dropped afterwards.
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                logoSprite.draw(0, 29, 35, 0);
                g.setColor(255, 255, 255);
                g.drawString(getString(59), 64, 74, 17);
                g.drawString(getString(60), 64, 84, 17);
                g.setColor(215, 220, 237);
                g.drawString(getString(24), 64, 114, 17);
                logoSprite = null;
                state = STATE_LOAD_SPRITES;
                break;
            }
            case STATE_LOAD_SPRITES: {
                System.gc();
                // Reads settings before anything is shown, so the menus and sound use the saved
                // flags.
                loadSettings();
                player = new Player();
                // animssnd.pk is read strictly in order: the player's animation tables, then the
                // enemies', then a sound count byte, all the 16-bit sound lengths, and then all
                // the sound data.
                openResource("animssnd.pk");
                Actor.loadShared();
                player.animInfo = Actor.sharedOffsets;
                player.frameIndices = Actor.sharedFrameData;
                Actor.loadShared();
                Npc.animTable = Actor.sharedOffsets;
                Npc.frameData = Actor.sharedFrameData;
                soundCount = readByte();
                sounds = new byte[soundCount][];

                for (int i = 0; i < soundCount; ++i) {
                    short length = readShort();
                    sounds[i] = new byte[length];
                }

                for (int i = 0; i < soundCount; ++i) {
                    readBytes(sounds[i]);
                }

                closeResource();
                // Builds a Sound from the first clip and discards it right away.
                new Sound(sounds[0], 1);
                tiles = new SpriteModel();
                tiles.load("tiles.frm");
                tiles.pixelData = null;
                tiles.palette = null;
                System.gc();

                try {
                    splashImage = Image.createImage("/splash.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Draws the splash image and then drops it. The next frame loads the models while
                // the splash stays on screen.
                g.drawImage(splashImage, 0, 0, 20);
                splashImage = null;
                state = STATE_SPLASH;
                break;
            }
            case STATE_SPLASH: {
                System.gc();
                player.model = new SpriteModel();
                player.model.load("agent.frm");
                Npc.model = new SpriteModel();
                Npc.model.load("enemy.frm");
                loadSprites();
                // Raster indices 38 to 47 of the UI model hold the cursor, soft keys and arrows.
                // The right soft key raster depends on the language, from index 40 to 44.
                cursorPixels = sprites[UI_CURSOR].rasterData[38];
                leftSoftKeyPixels = sprites[UI_CURSOR].rasterData[39];
                rightSoftKeyPixels = sprites[UI_CURSOR].rasterData[40 + languageIndex];
                arrowUpPixels = sprites[UI_CURSOR].rasterData[47];
                arrowDownPixels = sprites[UI_CURSOR].rasterData[46];

                try {
                    iconImage = Image.createImage("/icon.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Starts the 1.5 s key lockout so a key still held from the splash does not act on
                // the main menu.
                startTime = System.currentTimeMillis();
                // MoreGames_Impl is matched without case. "static" always uses the static text.
                // "wap" needs a non-blank MoreGames_WAP_URI, or the feature is off. "wapstatic"
                // uses WAP when the URI is set and otherwise falls back to static. Any other
                // value, or no value, turns the feature off.
                String impl = EA_MoHA_MIDlet.midlet.getAppProperty("MoreGames_Impl");
                if (impl == null) {
                    moreGamesMode = MORE_GAMES_NO;
                } else {
                    String mode = impl.toLowerCase();
                    if (!mode.equals("static") && !mode.equals("wap")
                            && !mode.equals("wapstatic")) {
                        moreGamesMode = MORE_GAMES_NO;
                    } else {
                        moreGamesUrl = EA_MoHA_MIDlet.midlet.getAppProperty(
                                "MoreGames_WAP_URI");
                        if (mode.equals("wap")) {
                            if (moreGamesUrl != null && moreGamesUrl.trim().length() != 0) {
                                moreGamesMode = MORE_GAMES_WAP;
                            } else {
                                moreGamesMode = MORE_GAMES_NO;
                            }
                        }

                        if (mode.equals("wapstatic")) {
                            if (moreGamesUrl != null && moreGamesUrl.trim().length() != 0) {
                                moreGamesMode = MORE_GAMES_WAP;
                            } else {
                                moreGamesMode = MORE_GAMES_STATIC;
                            }
                        }

                        if (mode.equals("static")) {
                            moreGamesMode = MORE_GAMES_STATIC;
                        }
                    }
                }

                if (moreGamesUrlOverride != null) {
                    moreGamesUrl = moreGamesUrlOverride;
                }

                if (moreGamesMode != MORE_GAMES_NO) {
                    // main menu with the extra "more games" entry
                    menus[MENU_MAIN] = null;
                    System.gc();
                    // The extra entry is id 34 at index 5, and exit moves to index 6. Leaving the
                    // more games screen puts the cursor back on index 5.
                    menus[MENU_MAIN] = new int[7];
                    menus[MENU_MAIN][0] = 25;
                    menus[MENU_MAIN][1] = 26;
                    menus[MENU_MAIN][2] = 38;
                    menus[MENU_MAIN][3] = 36;
                    menus[MENU_MAIN][4] = 33;
                    menus[MENU_MAIN][5] = 34;
                    menus[MENU_MAIN][6] = 35;
                }

                startGame();
                break;
            }
            case STATE_MENU:
                // The options and levels menus draw a header and their list at y 35. The main menu
                // draws the title image and its list at y 30.
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                if (menuId == MENU_OPTIONS) {
                    drawMenu(35);
                    g.setColor(255, 255, 212);
                    g.drawString(getString(42), 64, 4, 17);
                } else if (menuId == MENU_LEVELS) {
                    drawMenu(35);
                    g.setColor(255, 255, 212);
                    g.drawString(getString(43), 64, 4, 17);
                } else {
                    g.drawImage(titleImage, 64, 0, 17);
                    drawMenu(30);
                }
                break;
            case STATE_ABOUT:
            case STATE_HELP:
            case STATE_WEBMENU: {
                // About and help draw text from y 15. The more games text starts lower, at 38.
                // Each shows a 95 px window under a header string.
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                if (state == STATE_ABOUT) {
                    drawText(0, scrollY, 95, 15);
                    g.drawString(getString(40), 64, 2, 17);
                } else if (state == STATE_WEBMENU) {
                    if (moreGamesMode == MORE_GAMES_STATIC) {
                        drawText(2, scrollY, 95, 38);
                    } else {
                        drawText(3, scrollY, 95, 38);
                    }

                    g.drawString(getString(44), 64, 2, 17);
                } else {
                    drawText(1, scrollY, 95, 15);
                    g.drawString(getString(41), 64, 2, 17);
                }

                // The left soft key is shown only in WAP mode, where keyPressed uses it to open
                // the URL.
                drawSoftKeys(state == STATE_WEBMENU && moreGamesMode == MORE_GAMES_WAP, true);
                boolean canScrollUp = false;
                boolean canScrollDown = false;
                if (scrollY > 0) {
                    canScrollUp = true;
                }

                // The down arrow shows while text remains below the 96 px page.
                if (scrollY + 96 < lineCount * 12) {
                    canScrollDown = true;
                }

                drawScrollArrows(canScrollUp, canScrollDown);
                break;
            }
            // The intro screen painted last frame stays up while the level loads here. keyLockStart
            // starts the 400 ms key lockout.
            case STATE_START_LEVEL:
                stopSound();
                System.gc();
                loadSprites();
                game = new Level();
                // The level is built from levelIndex after the sprites it draws with have been
                // loaded.
                game.loadLevel(levelIndex);
                keys = 0;
                keyLockStart = System.currentTimeMillis();
                state = STATE_IN_GAME;
                break;
            case STATE_LEVEL_INTRO:
                // Shown for one frame, with the level name and string 24. The next state loads the
                // level while this screen stays up.
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.setColor(255, 255, 212);
                g.drawString(getString(64 + levelIndex), 64, 44, 17);
                g.drawString(getString(24), 64, 84, 17);
                state = STATE_START_LEVEL;
                break;
            case STATE_IN_GAME: {
                // With a menu open, the level is drawn behind a bordered box at (8, 25), 113 by
                // 90, and the menu is drawn at y 30.
                if (menuId != MENU_NONE) {
                    drawHud();
                    game.render();
                    g.setColor(0, 0, 0);
                    g.fillRect(8, 25, 113, 90);
                    g.setColor(200, 179, 130);
                    g.drawRect(8, 25, 113, 90);
                    drawMenu(30);
                } else {
                    // The HUD is redrawn only when reloadingShown flips or redraw is set, because
                    // drawHud clears the top 24 rows every time it runs.
                    int previousReloading = reloadingShown;
                    // The reload text shows only for the knife, within reloadTimes frames of its
                    // last use, and while ammo remains. Example: lastUseTime 100, reload time 5
                    // and frameCounter 103 gives 3 < 5, so it shows.
                    int weapon = player.weapon;
                    if (weapon == Player.KNIFE && frameCounter - player.lastUseTime < player.reloadTimes[weapon]
                            && player.ammo[weapon] > 0) {
                        reloadingShown = 1;
                    } else {
                        reloadingShown = 0;
                    }

                    if (reloadingShown != previousReloading) {
                        redraw = true;
                    }

                    if (frameCounter - player.checkpointTime < 15) {
                        checkpointShown = 1;
                    } else {
                        checkpointShown = 0;
                    }

                    if (redraw) {
                        drawHud();
                        if (reloadingShown == 1) {
                            g.setColor(255, 0, 0);
                            g.drawString(getString(71), 33, 14, 20);
                        }

                        redraw = false;
                    }

                    // Skips the update when a key already stepped the level this tick.
                    if (!keyHandled) {
                        game.update();
                    }

                    game.render();
                    keyHandled = false;
                    // While the hero's state is 34, a message bar (string 63) covers the bottom 14
                    // rows.
                    if (game.hero.state == 34) {
                        g.setColor(0);
                        g.fillRect(0, 114, 128, 14);
                        String message = getString(63);
                        g.setColor(255, 255, 212);
                        g.drawString(message, 64, 116, 17);
                    }

                    if (checkpointShown == 1) {
                        g.setColor(255, 255, 255);
                        g.drawString(getString(70), 33, 45, 20);
                    }
                }
                break;
            }
            case STATE_LEVEL_COMPLETED: {
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.setColor(255, 255, 212);
                g.drawString(getString(64 + levelIndex), 64, 5, 17);
                g.drawString(getString(53), 64, 17, 17);
                g.drawString(getString(54), 10, 40, 20);
                // Times are shown as minutes, a colon and two-digit seconds. Example: 125 s gives
                // "2:" and then "05".
                String time = "" + elapsedSeconds / 60L + ":";
                long seconds = elapsedSeconds % 60L;
                if (seconds < 10L) {
                    time = time + "0";
                }

                g.drawString(time + seconds, 118, 40, 24);
                g.drawString(getString(55), 10, 52, 20);
                time = bestTimes[levelIndex] / 60 + ":";
                seconds = bestTimes[levelIndex] % 60;
                if (seconds < 10L) {
                    time = time + "0";
                }

                g.drawString(time + seconds, 118, 52, 24);
                // After the last level, the respawn count moves up and an extra line (string 57)
                // blinks between two colours every two frames.
                if (levelIndex >= 5) {
                    g.drawString(getString(56), 10, 64, 20);
                    g.drawString("" + game.hero.respawns, 118, 64, 24);
                    if ((frameCounter / 2 & 1) == 0) {
                        g.setColor(255, 255, 212);
                    } else {
                        g.setColor(255, 0, 0);
                    }

                    g.drawString(getString(57), 64, 81, 17);
                } else {
                    g.drawString(getString(56), 10, 72, 20);
                    g.drawString("" + game.hero.respawns, 118, 72, 24);
                }

                g.setColor(255, 255, 212);
                // The prompt to continue blinks, shown on two frames out of every four.
                if ((frameCounter >> 1 & 1) == 0) {
                    g.drawString(getString(61), 64, 105, 17);
                    g.drawString(getString(62), 64, 117, 17);
                }
                break;
            }
            case STATE_ALERT:
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                // The alert text is drawn in a 48 px window from y 54. Strings 45 and 46 label the
                // left and right soft keys.
                drawText(pendingAction, 0, 48, 54);
                g.drawString(getString(45), 2, 118, 20);
                g.drawString(getString(46), 125, 118, 24);
                break;
            // The level and sprites are freed before the text screen. The title image is reloaded
            // if the briefing key path cleared it.
            case STATE_START_BRIEFING:
                // Prepares the briefing: frees the level and sprites, makes sure the title image
                // is loaded, and splits the briefing text.
                keys = 0;
                game = null;
                releaseSprites();
                System.gc();
                if (titleImage == null) {
                    try {
                        titleImage = Image.createImage("/title.png");
                    } catch (Exception e) {
                    }

                    SpriteModel.clipDisabled = true;
                }

                menuId = MENU_NONE;
                textLimit = 0;
                scrollY = 0;
                // splitLines sets textLimit to 0 for briefing texts 18 to 23, so the text is
                // revealed from the start.
                splitLines(18 + levelIndex);
                state = STATE_BRIEFING;
                drawBackground();
                playSound(9);
                break;
            case STATE_BRIEFING:
                // The briefing runs at 20 ms frames, and each frame reveals one more character, up
                // to 255.
                drawBackground();
                ++textLimit;
                if (textLimit >= 255) {
                    textLimit = 255;
                }

                // The briefing shows a 59 px window from y 46. The arrow check uses a 60 px step,
                // the same as scrollList.
                drawText(18 + levelIndex, scrollY, 59, 46);
                drawSoftKeys(true, true);
                drawScrollArrows(scrollY > 0, scrollY + 60 < lineCount * 12);
                break;
            default:
                break;
        }

    }

    public final void run() {
        // Sets the display lights to full before loading.
        DeviceControl.setLights(0, 100);

        try {
            // Creates one instance of each game class before anything is loaded, then loads the
            // logo used by STATE_INIT.
            new Level();
            new MapObject();
            new Actor();
            new Player();
            new Npc();
            new SpriteModel();
            sprites = new SpriteModel[4];
            System.gc();
            logoSprite = new SpriteModel();
            SpriteModel.clipDisabled = true;
            logoSprite.load("logo.frm");
            state = STATE_INIT;

            // Frames are paced at 100 ms, or 20 ms during STATE_BRIEFING. The wait yields in a loop
            // rather than sleeping.
            while (state != STATE_EXIT) {
                // While hidden, the thread only yields, so frames are neither painted nor counted.
                if (paused) {
                    Thread.yield();
                } else {
                    long frameStart = System.currentTimeMillis();
                    Thread.yield();
                    // serviceRepaints blocks until paint has finished, so each frame's state
                    // change is complete before the wait starts.
                    this.repaint();
                    this.serviceRepaints();
                    int frameDelay = 100;
                    if (state == STATE_BRIEFING) {
                        frameDelay = 20;
                    }

                    while (System.currentTimeMillis() - frameStart < frameDelay) {
                        Thread.yield();
                    }

                    ++frameCounter;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after STATE_EXIT or any uncaught exception. The MIDlet is then destroyed and
        // destruction is reported.
        EA_MoHA_MIDlet.midlet.destroyApp(false);
        EA_MoHA_MIDlet.midlet.notifyDestroyed();
    }

    /**
     * Plays a sound once through the single Sound object when sound is on. The object is created
     * on first use and reinitialised with new data afterwards. Any other sound that is still
     * playing is stopped first.
     */
    public static void playSound(int id) {
        if (soundOn) {
            if (music == null) {
                music = new Sound(sounds[id], 1);
            } else {
                if (music.getState() == Sound.SOUND_PLAYING) {
                    // the menu tune is not interrupted
                    if (currentSound == SND_MENU) {
                        return;
                    }

                    music.stop();
                }

                music.init(sounds[id], 1);
            }

            // Recording the id lets a later call recognise the menu tune and leave it playing.
            currentSound = id;
            music.play(1);
        }
    }

    /**
     * Stops any playing sound and discards the Sound object, so the next playSound creates a new
     * one.
     */
    private static void stopSound() {
        if (music != null) {
            if (music.getState() == Sound.SOUND_PLAYING) {
                music.stop();
            }

            music = null;
        }
    }

    /**
     * Runs a short vibration at intensity 50 for 80 ms when vibra is on, stopping any vibration
     * already running. Errors from the device are ignored.
     */
    public static void vibrate() {
        if (vibraOn) {
            try {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, 80L);
            } catch (Exception e) {
            }

        }
    }

    /**
     * Looks up a string loaded in STATE_INIT. It has no bounds check, so ids must lie below
     * stringCount.
     */
    private static String getString(int id) {
        return strings[id];
    }

    /**
     * Splits a string at '|' characters into lineOffsets and sets lineCount. The last line ends at
     * the string's length. Example: "ab|cde" gives (2 << 16) + 0 and (6 << 16) + 3, two lines. A
     * text with more than 69 separators would overflow the 70 entries.
     */
    public static void splitLines(int id) {
        String text = getString(id);
        lineCount = 0;
        int lineStart = 0;

        int pos;
        for (pos = 0; pos < text.length(); ++pos) {
            char c = text.charAt(pos);
            if (c == '|') {
                // each entry holds the line's end index in the high 16 bits and its start index in the low ones
                lineOffsets[lineCount++] = (pos << 16) + lineStart;
                lineStart = pos + 1;
            }
        }

        lineOffsets[lineCount++] = (pos << 16) + lineStart;
        // texts 18 to 23 are revealed character by character
        if (id >= 18 && id <= 23) {
            // Briefing texts start hidden and are revealed. All others show in full at once.
            textLimit = 0;
        } else {
            textLimit = 255;
        }

    }

    public static void drawText(int id, int scroll, int height, int y) {
        int leftAligned = state == STATE_BRIEFING ? 1 : 0;
        int firstLine = scroll / 12;
        int lastLine = (scroll + height) / 12;
        if (firstLine < 0) {
            firstLine = 0;
        }

        if (lastLine >= lineCount) {
            lastLine = lineCount - 1;
        }

        int textStart = lineOffsets[firstLine] & 0xffff;
        int textEnd = lineOffsets[lastLine] >> 16;
        String text = getString(id);

        for (int line = firstLine; line <= lastLine && line < lineCount; ++line) {
            int end = lineOffsets[line] >> 16;
            int start = lineOffsets[line] & 0xffff;
            // Cuts a line at the reveal limit. Example: textStart 0, textLimit 10 and a line from
            // 8 to 15 draws only characters 8 and 9.
            if (end - textStart > textLimit) {
                end = textStart + textLimit;
            }

            if (start < end) {
                char[] chars = new char[end - start];
                text.getChars(start, end, chars, 0);
                String lineText;
                // a line holding only '^' shows the MIDlet version
                if (chars.length == 1 && chars[0] == '^') {
                    // The line is replaced by "Version " and the MIDlet-Version application
                    // property.
                    lineText = "Version " + EA_MoHA_MIDlet.midlet.getAppProperty("MIDlet-Version");
                } else {
                    lineText = new String(chars);
                }

                graphics.setColor(255, 255, 212);
                if (leftAligned == 0) {
                    graphics.drawString(lineText, 64, line * 12 - scroll + y, 17);
                } else {
                    graphics.drawString(lineText, 2, line * 12 - scroll + y, 20);
                }
            }
        }

        // atEnd is true once every visible line is fully revealed. When drawn below y 4, the sound
        // then stops; every call in this class passes a larger y.
        atEnd = textEnd - textStart <= textLimit;
        if (atEnd && y > 4) {
            stopSound();
        }

    }

    /**
     * Resource names are absolute within the application archive. If the resource is missing, the
     * stream is null and the read helpers' exception handlers return zeros.
     */
    public static void openResource(String name) {
        resourceStream = "a".getClass().getResourceAsStream("/" + name);
    }

    /**
     * Errors on close are ignored. Clearing the field frees the stream for the next openResource.
     */
    public static void closeResource() {
        try {
            resourceStream.close();
        } catch (Exception e) {
        }

        resourceStream = null;
    }

    /**
     * Reads a little-endian 16-bit value. Example: bytes 44 and 1 give 44 + 256 = 300. Values
     * above 32767 turn negative through the cast.
     */
    public static short readShort() {
        try {
            return (short) ((resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The byte is returned signed, so a stored 200 reads as -56. At end of stream, read's -1 comes
     * back as -1 too.
     */
    public static byte readByte() {
        try {
            return (byte) (resourceStream.read() & 255);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Fills the whole buffer from the shared stream. The wrapper is not closed, because that would
     * close resourceStream. Errors leave the rest of the buffer unfilled.
     */
    public static void readBytes(byte[] buffer) {
        try {
            new DataInputStream(resourceStream).readFully(buffer);
        } catch (Exception e) {
        }

    }

    /**
     * Reads count little-endian 32-bit ints. At end of stream each byte reads as 255, and after an
     * exception the remaining bytes of that value stay 0.
     */
    public static void readInts(int[] values, int count) {
        for (int i = 0; i < count; ++i) {
            int b0 = 0;
            int b1 = 0;
            int b2 = 0;
            int b3 = 0;

            try {
                b0 = resourceStream.read() & 255;
                b1 = resourceStream.read() & 255;
                b2 = resourceStream.read() & 255;
                b3 = resourceStream.read() & 255;
            } catch (Exception e) {
            }

            values[i] = (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
        }

    }

    /**
     * Reads a 16-bit length and then that many bytes. They are decoded with the platform's default
     * character encoding.
     */
    private static String readString() {
        short length = readShort();
        byte[] data = new byte[length];

        try {
            new DataInputStream(resourceStream).readFully(data);
        } catch (Exception e) {
        }

        return new String(data, 0, length);
    }

    /**
     * Reads the first record of the store, creating an empty store if none exists, so defaults
     * stay on a first run. The 26-byte layout is: byte 0 is maxLevel, byte 1 holds flags (1 sound,
     * 2 vibra, 4 hints), then six little-endian best times. A short record stops partway, keeping
     * what was read, because the exception is swallowed.
     */
    private static void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("wwiiconf", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                int recordId = records.nextRecordId();

                try {
                    byte[] record = store.getRecord(recordId);
                    maxLevel = record[0];
                    byte flags = record[1];
                    soundOn = (flags & 1) != 0;
                    vibraOn = (flags & 2) != 0;
                    hintsOn = (flags & 4) != 0;

                    for (int i = 0; i < 6; ++i) {
                        bestTimes[i] = (record[2 + i * 4] & 255) + ((record[2 + i * 4 + 1] & 255) << 8)
                                + ((record[2 + i * 4 + 2] & 255) << 16) + ((record[2 + i * 4 + 3] & 255) << 24);
                    }
                } catch (Exception e) {
                }
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    private static void saveSettings() {
        try {
            // Deletes and recreates the store so it holds exactly one record, the one loadSettings
            // reads. Failures are ignored and leave no saved settings.
            RecordStore.deleteRecordStore("wwiiconf");
        } catch (Exception e) {
        }

        try {
            RecordStore store = RecordStore.openRecordStore("wwiiconf", true);
            byte[] data = new byte[26];
            data[0] = (byte) maxLevel;
            data[1] = 0;
            if (soundOn) {
                data[1] = (byte) (data[1] | 1);
            }

            if (vibraOn) {
                data[1] = (byte) (data[1] | 2);
            }

            if (hintsOn) {
                data[1] = (byte) (data[1] | 4);
            }

            for (int i = 0; i < 6; ++i) {
                int time = bestTimes[i];
                data[2 + i * 4] = (byte) (time & 255);
                data[2 + i * 4 + 1] = (byte) (time >> 8 & 255);
                data[2 + i * 4 + 2] = (byte) (time >> 16 & 255);
                data[2 + i * 4 + 3] = (byte) (time >> 24 & 255);
            }

            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Draws the HUD in the top 24 rows: the icon at x 103, the ammo for the current weapon and its
     * icon, then the frame with dividers at x 25 and x 90. It leaves SpriteModel.clipDisabled
     * false, the value the level render sees next.
     */
    private void drawHud() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 24);
        SpriteModel.clipDisabled = true;
        graphics.drawImage(iconImage, 103, 3, 0);
        int weapon = player.weapon;
        int ammo = player.ammo[weapon];
        if (weapon == Player.GUN) {
            graphics.setColor(247, 218, 59);
            // The ammo count for the gun is padded to two digits; the knife's draws one icon per
            // round.
            if (ammo < 10) {
                graphics.drawString("0" + ammo, 6, 8, 20);
            } else {
                graphics.drawString("" + ammo, 6, 8, 20);
            }
        } else {
            for (int i = 0; i < ammo; ++i) {
                // Each knife round is drawn as frame 6 of the UI model, 4 px apart from x 5.
                sprites[UI_CURSOR].drawFrame(6, 5 + i * 4, 5, 0);
            }
        }

        switch (weapon) {
            case Player.KNIFE:
                sprites[UI_ICONS].draw(0, 32, 8, 0);
                break;
            case Player.GUN:
                sprites[UI_ICONS].draw(1, 33, 3, 0);
                break;
            default:
                break;
        }

        graphics.setColor(200, 179, 130);
        graphics.drawLine(0, 0, 128, 0);
        graphics.drawLine(0, 23, 128, 23);
        graphics.drawLine(0, 0, 0, 24);
        graphics.drawLine(127, 0, 127, 24);
        graphics.drawLine(90, 0, 90, 24);
        graphics.drawLine(25, 0, 25, 24);
        SpriteModel.clipDisabled = false;
    }

    /**
     * Records the result of the level. Elapsed time is the milliseconds since the hero's
     * startTime, minus game.elapsedTime, divided by 1000. Example: 95,400 ms gives 95 s. The best
     * time is replaced when it was 0 or the new time is equal or faster. The next level is
     * unlocked, and the completed screen plays the menu tune.
     */
    public static void finishLevel() {
        elapsedSeconds = (System.currentTimeMillis() - game.hero.startTime - game.elapsedTime) / 1000L;
        if (bestTimes[levelIndex] >= elapsedSeconds || bestTimes[levelIndex] == 0) {
            bestTimes[levelIndex] = (int) elapsedSeconds;
        }

        int unlocked = levelIndex + 1;
        // This is capped at 5, the last level index. The settings are saved for the best time too.
        if (unlocked > 5) {
            // The last level only re-unlocks itself.
            unlocked = 5;
        }

        keys = 0;
        if (unlocked > maxLevel) {
            maxLevel = unlocked;
        }
        // Saves even when nothing changed, which keeps the stored record matching memory.
        saveSettings();

        playSound(SND_MENU);
        state = STATE_LEVEL_COMPLETED;
    }
}
