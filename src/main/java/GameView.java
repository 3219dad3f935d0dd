/*
 * Runs a 208×208 MIDP game canvas that steps through loading, menus, text pages, mission
 * briefings, gameplay and result screens, chosen by the integer in screenState. The run() thread
 * loops until screenState becomes 0. Each frame it hands a pending key to updateState(), repaints,
 * then busy-waits to about 20 ms and advances tick. paint() both draws the current screen and
 * moves the loading chain forward one step per frame (1 → 16 → 17 → 18 → 19 → 15 → 2 → 3). Key
 * input, menus, text layout, resource reading and saved settings all go through static fields
 * shared with the game classes, such as keyState, graphics, player and jarResourceStream.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also the Runnable whose run() drives every frame, so state changes from key events
 * and from the painting code are all seen by one loop.
 */
public final class GameView extends GameCanvas
        implements Runnable {

    /**
     * Current screen: 3 menus, 8 gameplay, 11/12 briefing, 7/6 mission start, 9 results, 10
     * confirmation, 4/5/13 scrolled text, 1 and 15–19 loading, 0 ends run().
     */
    public static int screenState;
    /**
     * Graphics of the paint call in progress; the static drawing helpers need paint() to have set
     * it first.
     */
    public static Graphics graphics;
    public static int loadStep;
    public static boolean saveNeeded = false;
    public static int subState = 0;
    /**
     * One input code per key: 1 up, 2 down, 4 left, 8 right, 16 and 128 select, 512 back, 0 none;
     * keyReleased clears it.
     */
    public static int keyState;
    public static Game gameLogic;
    public boolean keyPending = false;
    public static int tick = 0;
    public static long elapsedSeconds;
    /**
     * Mission index 0–5; it also picks the title text (40 + index) and the briefing text (64 +
     * index).
     */
    public static int selectedMission;
    public static Graphics2 sprites[] = new Graphics2[5];
    public static PlayerController player;
    public static Graphics2 tileSprites;
    public static boolean hudDirty = true;
    public Image titleImage;
    public static Image iconImage;
    public Image logoImage;
    /**
     * Highest mission index the player may choose; the mission list shows unlockedLevel + 1
     * entries.
     */
    public static int unlockedLevel;
    public int scrollOffset;
    public static int reloadingShown;
    public static int checkpointShown;
    public int selectedAction;
    public boolean fromMainMenu = false;
    public boolean paused;
    public static long frameTime; 
    /**
     * Set by drawText when the visible text span already fits within textLimit characters.
     */
    public static boolean textFits;
    public static boolean hintsOn = true;
    public long splashStart;
    public static int lineCount;
    /**
     * One packed entry per text line, holding (end << 16) + start character offsets; 70 entries
     * bound the lines of one text.
     */
    public static int lineOffsets[] = new int[70];
    public static boolean soundOn = true;
    public static int[] bestTimes = {0, 0, 0, 0, 0, 0};
    public static InputStream jarResourceStream;
    /**
     * Text ids of the items in each menu, indexed by menuId: 0 main, 1 mission select, 2 in-game
     * pause, 3 options. Some entries are rewritten at run time to show the current toggle state.
     */
    public int[][] menuItems = {
        {
            1, 2, 12, 14, 9, 10, 11
        },
        {
            40, 41, 42, 43, 44, 45
        },
        {
            28, 3, 7, 12, 27, 13
        },
        {
            3, 15, 7
        }
    };
    /**
     * Menu being shown, or -1 when none; gameplay updates and key routing both check it.
     */
    public static int menuId = -1;
    public int menuCursor;
    public int menuSize;
    /**
     * Number of characters drawText may reveal, counted from the first visible line; 255 shows all
     * of them, and smaller values give a typing effect.
     */
    public static int textLimit;
    /**
     * 0 no portal link, 1 static text page, 2 opens moreGamesUrl on select; set from app
     * properties in paint state 2.
     */
    public static int portalMode = 0;
    public static String moreGamesUrl = null; // moregames url passed through app properties
    public final static String overrideUrl = null;  // to override from source
    public Image splashImage;
    private static Font font = null;
    private static boolean fontLoaded = false;
    public static int keyCode;
    public static boolean started = false;
    public static int lastState = -1;
    public static SoundManager soundManager = null;
    public static long lastMillis;
    public static long currentMillis;

    /**
     * Creates a new instance of the <code>GameView</code> class.
     */
    public GameView() {
        // Passing false to GameCanvas keeps keyPressed and keyReleased events flowing to this
        // class.
        super(false);

        setFullScreenMode(true);

        sprites[1] = new Graphics2();
        // The shared UI sprite sheet is loaded here because the menu cursor, HUD and page arrows
        // draw from it; the other sheets load later, in loadSprites.
        loadSprite(sprites[1], "sprites.frm");
    }

    /**
     * Draws the items of menuId 17 px apart, centred at x 104, starting at y. Menu 0 hides the
     * item at index 1 while unlockedLevel is 0, so every later row moves up one slot.
     */
    private void drawMenu(int y) {
        int[] items = menuItems[menuId];
        int startY = y;

        for (int i = 0; i < menuSize; i++) {
            if (menuId != 0 || unlockedLevel != 0 || i != 1) {
                drawString(getText(items[i]), 104, y, 17);
                y += 17;
            }
        }
        // The cursor row is found from menuCursor and startY, then moved up 17 px past the hidden
        // row. For example, cursor 3 with the item hidden lands at startY + 34 rather than startY
        // + 51.
        y = menuCursor * 17 + startY;
        if (menuId == 0 && unlockedLevel == 0 && menuCursor > 0) {
            y -= 17;
        }

        // Places the marker left of the centred label: a label 60 px wide gives ((208 − 60 − 25)
        // >> 1) − 12 = 49.
        sprites[1].drawFrame(33, ((208 - stringWidth(getText(items[menuCursor])) - 25) >> 1) - 12, y + 3 + 3, 0, true, 0);

        boolean lower = false;
        if (menuId == 1 || menuId == 3) {
            lower = true;
        }
        drawArrows(true, lower);
    }

    /**
     * Draws the soft-key labels in the bottom corners, using anchor 36 (LEFT|BOTTOM) at the left
     * and 40 (RIGHT|BOTTOM) at the right.
     */
    private static void drawArrows(boolean raise, boolean lower) {
        if (raise) {
            drawString(getText(70), 2, 206, 36);
        }
        if (lower) {
            drawString(getText(71), 206, 206, 40);
        }
    }

    public static void drawBottomHint() {
        if (menuId == 2) {
            return;
        }
        sprites[1].drawFrame(34, 2, 202, 0, true, 0);
    }

    /**
     * Switches the visible menu and resets the cursor and key. It rewrites the toggle entries of
     * menus 2 and 3 so the sound (3/4) and hints (7/8) labels match the current flags.
     */
    private void setMenu(int newMenu) {
        menuId = newMenu;
        menuCursor = 0;
        keyState = 0;
        menuSize = menuItems[newMenu].length;

        if (newMenu == 3) {
            menuItems[newMenu][0] = soundOn ? 3 : 4;
            menuItems[newMenu][1] = 15;
            menuItems[newMenu][2] = hintsOn ? 7 : 8;
        }

        if (newMenu == 2) {
            menuItems[newMenu][1] = soundOn ? 3 : 4;
            menuItems[newMenu][2] = hintsOn ? 7 : 8;
            // Opening the pause menu pauses the game; closing it with back or item 28 resumes it.
            gameLogic.pause();
        }

        if (newMenu == 1) {
            // Only unlocked missions are listed. unlockedLevel 2, for example, gives three entries
            // (text ids 40–42).
            menuSize = unlockedLevel + 1;
        }
    }

    /**
     * Moves the menu cursor with wrap-around and routes select and back. Back returns to the
     * screen or menu that opened the current one.
     */
    private void processNavigation() {
        if (keyState == 1) {
            menuCursor--;
            // Keeps the cursor off the row that drawMenu hides. Going up from index 2 would land
            // on 1, so it jumps to 0, and the down case below jumps from 1 to 2.
            if (menuId == 0 && unlockedLevel == 0 && menuCursor == 1) {
                menuCursor = 0;
            }
            if (menuCursor < 0) {
                menuCursor = menuSize - 1;
            }
        }

        if (keyState == 2) {
            menuCursor++;
            if (menuId == 0 && unlockedLevel == 0 && menuCursor == 1) {
                menuCursor = 2;
            }
            if (menuCursor >= menuSize) {
                menuCursor = 0;
            }
        }

        if (keyState == 16 || keyState == 128) {
            activateItem();
        }

        // Back from the mission list or options returns to the main menu with the cursor on the
        // entry that opened it.
        if (keyState == 512 && screenState == 3) {
            if (menuId == 1) {
                setMenu(0);
                menuCursor = 1;
            } else if (menuId == 3) {
                setMenu(0);
                menuCursor = 3;
            }
            return;
        }

        // Back on a confirmation screen cancels it. The quit-mission and restart prompts (23, 24)
        // return to the paused game with the pause menu redrawn, and the others go back to the
        // main menu.
        if (keyState == 512 && screenState == 10) {
            if (selectedAction == 23 || selectedAction == 24) {
                screenState = 8;
                gameLogic.render();
                drawHud();
                setMenu(2);
            } else {
                screenState = 3;
            }

        }

        // Leaving the pause menu writes any changed settings before play resumes.
        if (keyState == 512 && menuId == 2) {
            if (saveNeeded) {
                saveNeeded = false;
                saveSettings();
            }

            gameLogic.resume();
            menuId = -1;
            return;
        }
    }

    /**
     * Carries out the selected item. On the confirmation screen (state 10) the select key confirms
     * the pending selectedAction. Otherwise the item's text id decides what happens.
     */
    private void activateItem() {
        if (screenState == 10) {
            switch (selectedAction) {
                case 23:
                    // Confirmed quit-to-title reloads the title image and opens the main menu.
                    loadTitle();
                    return;
                case 24:
                    menuId = -1;
                    screenState = 8;
                    gameLogic.restart(true);
                    return;
                case 25:
                    // State 0 makes run() leave its loop and destroy the app.
                    stopSound();
                    screenState = 0;
                    return;
                case 26:
                    // Confirmed reset clears progress and every best time. The data is written
                    // later, by state 3 or the pause menu, because saveNeeded is set.
                    unlockedLevel = 0;
                    for (int i = 0; i < 6; i++) {
                        bestTimes[i] = 0;
                    }
                    saveNeeded = true;
                    screenState = 3;
                    setMenu(3);
                    menuCursor = 1;
                    return;
            }

        }

        keyState = 0;
        int[] items = menuItems[menuId];

        switch (items[menuCursor]) {
            case 1:
                menuId = -1;
                selectedMission = 0;
                screenState = 11;
                soundManager.preload();
                break;

            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
                menuId = -1;
                // Mission items carry text ids 40–45, so the mission index is the id minus 40.
                selectedMission = items[menuCursor] - 40;
                screenState = 11;
                soundManager.preload();
                break;
                
            case 9:
                scrollOffset = 0;
                menuId = -1;
                keyState = 0;
                layoutText(62);
                screenState = 4;
                break;
                
            case 10:
                scrollOffset = 0;
                menuId = -1;
                keyState = 0;
                if (portalMode == 1) {
                    layoutText(73);
                } else {
                    layoutText(72);
                }
                screenState = 13;
                break;
                
            case 11:
                selectedAction = 25;
                keyState = 0;
                layoutText(selectedAction);
                screenState = 10;
                break;
                
            case 12:
                scrollOffset = 0;
                menuId = -1;
                keyState = 0;
                layoutText(63);
                // Remembers whether the page was opened from the main menu, so updateState knows
                // to return there or to the paused game.
                fromMainMenu = (screenState == 3);
                screenState = 5;
                break;
                
            case 14:
                setMenu(3);
                break;

            case 15:
                selectedAction = 26;
                keyState = 0;
                layoutText(selectedAction);
                screenState = 10;
                break;
                
            case 27:
                selectedAction = 23;
                keyState = 0;
                layoutText(selectedAction);
                screenState = 10;
                break;
                
            case 3:
            case 4:
                soundOn = !soundOn;
                
                if (!soundOn) {
                    stopSound();
                } else {
                    playSound(6);
                }
                // The sound toggle sits at index 0 in options and index 1 in the pause menu,
                // matching the layout that setMenu writes.
                int n = (menuId == 3) ? 0 : 1;
                menuItems[menuId][n] = soundOn ? 3 : 4;
                
                saveNeeded = true;
                break;
                
            case 7:
            case 8:
                hintsOn = !hintsOn;
                menuItems[menuId][2] = hintsOn ? 7 : 8;
                
                saveNeeded = true;
                break;
                
            case 28:
                gameLogic.resume();
                menuId = -1;
                break;
                
            case 13:
                selectedAction = 24;
                keyState = 0;
                layoutText(selectedAction);
                screenState = 10;
                break;
                
            case 2:
                setMenu(1);
                break;
        }        
    }

    /**
     * Loads a frame file and every one of its frames in order, then closes the shared resource
     * stream so the next loader starts from a fresh stream.
     */
    private static void loadSprite(Graphics2 sprite, String name) {
        sprite.load(name);
        for (int frame = 0; frame < sprite.frameCount; frame++) {
            sprite.loadFrame(frame);
        }
        closeResource();
    }

    private void loadSprites() {
        sprites[0] = new Graphics2();
        loadSprite(sprites[0], "generator.frm");

        sprites[2] = new Graphics2();
        loadSprite(sprites[2], "v1.frm");

        sprites[3] = new Graphics2();
        loadSprite(sprites[3], "weapons.frm");
    }

    /**
     * Loads every frame of tileSprites; this needs tileSprites to have been loaded already.
     */
    public static void loadTileFrames() {
        for (int i = 0; i < tileSprites.frameCount; i++) {
            tileSprites.loadFrame(i);
        }
    }

    /**
     * Loads the title image, opens the main menu and starts the timer that plays the title sound
     * 300 ms later in paint state 3.
     */
    private void loadTitle() {
        keyState = 0;
        System.gc();

        try {
            titleImage = Image.createImage("/title.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        setMenu(0);
        splashStart = nowMillis();
        screenState = 3;
    }

    private void drawTitle() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        graphics.drawImage(titleImage, 39, 8, 20);
    }

    /**
     * Scrolls the briefing text. Moving down while the page is still typing out first reveals the
     * whole page (textLimit 255) without scrolling. Otherwise the offset moves by dir if the lines
     * allow it, and the new page types out again from textLimit 0.
     */
    private void scroll(int dir) {
        if (dir > 0 && !textFits) {
            textLimit = 255;
            drawTitle();
            return;
        } else if (dir > 0) {
            // Stops at the end of the text. With 10 lines (170 px), offset 102 + 102 = 204 is
            // refused.
            if (scrollOffset + dir >= lineCount * 17) {
                return;
            }
            scrollOffset += dir;
        } else {
            if (scrollOffset < -dir) {
                return;
            }
            scrollOffset += dir;
        }

        drawTitle();
        textFits = false;
        textLimit = 0;
    }

    /**
     * Maps raw key codes to keyState first. Codes not listed fall back to the Canvas game action:
     * UP→1, DOWN→2, RIGHT→8, LEFT→4, FIRE→16. keyPending tells run() to call updateState once.
     */
    public final void keyPressed(int key) {
        keyCode = key;
        keyPending = true;
        
        switch (key) {
            case 52:
                keyState = 4;
                return;
            case 50:
                keyState = 1;
                return;
            case 53:
                keyState = 16;
                return;
            case 56:
                keyState = 2;
                return;
            case 48:
                keyState = 1024;
                return;
            case -7:
                keyState = 512;
                // keyCode is moved by 50 for this soft key as well as setting the back state 512.
                keyCode += 50;
                return;
            case -6:                
                keyState = 128;
                return;
            case 42:
                keyState = 64;
                return;
            case 35:
                keyState = 256;
                return;
            case 54:
                keyState = 8;
                return;                
        }

        switch (getGameAction(key)) {
            case 1:                
                keyState = 1;                
                return;
            case 6:
                keyState = 2;
                return;
            case 5: 
                keyState = 8;
                return;
            case 2:
                keyState = 4;
                return;
            case 8:
                keyState = 16;
                return;
        }
    }

    /**
     * Runs once per key press from run(). It checks screen-specific keys first, then routes menu
     * keys through processNavigation. Several branches return early so one key acts on only one
     * screen.
     */
    private void updateState() {
        int horizAction = 0;

        if (keyState == 512) {
            horizAction = 1;
        }

        // On the portal page in link mode, select asks the platform to open moreGamesUrl, waits
        // 500 ms, then destroys the app.
        if ((keyState == 16 || keyState == 128) && screenState == 13 && portalMode == 2) {
            try {
                ((MIDlet)EA_MoHA_MIDlet.midlet).platformRequest(moreGamesUrl);
                Thread.sleep(500L);
                Thread.yield();
                EA_MoHA_MIDlet.midlet.destroyApp(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Back during the briefing cancels the mission, stops sound and returns to the main menu;
        // select starts the mission intro (state 7).
        if (keyState == 512 && screenState == 12) {
            setMenu(0);
            screenState = 3;
            stopSound();
            SoundManager.reset();
            return;
        }

        if ((keyState == 16 || keyState == 128) && screenState == 12) {
            screenState = 7;
            stopSound();
        }

        // While a menu is open, select and back go to processNavigation before the pause check
        // below. This way the pause key cannot reopen a menu that is already showing.
        if (menuId != -1 && (keyState == 16 || keyState == 128 || keyState == 512)) {
            processNavigation();
            return;
        }

        if (screenState == 8 && keyState == 128) {
            keyState = 0;
            setMenu(2);
            return;
        }

        if (menuId != -1) {
            processNavigation();
            return;
        }

        if (screenState == 8 && menuId == -1) {
            gameLogic.update();
        }

        if (screenState == 12) {
            if (keyState == 1) {
                scroll(-102);
            }
            if (keyState == 2) {
                scroll(102);
            }
        }

        if (screenState == 4 || screenState == 5 || screenState == 13) {
            // One page is 10 lines of 17 px. The back key sets pageTurned, and that is what
            // returns to the screen the page came from.
            int pageIncrement = 170; 
            boolean pageTurned = false;

            if (horizAction != 0) {
                pageTurned = true;
            }
            
            if (keyState == 2 && scrollOffset + pageIncrement < lineCount * 17 ) {
                scrollOffset += pageIncrement;
                if (scrollOffset >= lineCount * 17) {
                    pageTurned = true;
                }
            } else if (keyState == 1 && scrollOffset > 0) {
                scrollOffset -= pageIncrement;
                if (scrollOffset < 0) {
                    pageTurned = true;
                }
            }
            
            if (pageTurned && screenState == 4) {
                keyState = 0;
                screenState = 3;
                setMenu(0);
                // The cursor is set back to the menu slot that opened this page.
                menuCursor = 4;
            }
            
            if (pageTurned && screenState == 13) {
                keyState = 0;
                screenState = 3;
                setMenu(0);
                menuCursor = 5;
            }
            
            if (pageTurned && screenState == 5) {
                keyState = 0;
                if (fromMainMenu) {
                    screenState = 3;
                    setMenu(0);
                    menuCursor = 2;
                } else {
                    drawHud();
                    gameLogic.render();
                    screenState = 8;
                    setMenu(2);
                }
            }
        }

        // On the result screen, a key is ignored during its first painted frame (subState 1).
        // After that it moves on to the next mission's briefing; after index 5 it returns to the
        // title menu.
        if (screenState == 9) {
            if (subState == 1) {
                return;
            }
            selectedMission++;
            if (selectedMission >= 6) {
                selectedMission = 0;
                loadTitle();
                stopSound();
                menuId = -1;
                setMenu(0);
                screenState = 3;
                return;
            }
            screenState = 11;
        }
    }

    /**
     * Releasing any key clears the input, so actions tied to a held key stop.
     */
    public final void keyReleased(int key) {
        keyState = 0;
    }

    /**
     * When the canvas becomes visible again, the HUD is redrawn in play or briefing. A mission
     * that was running comes back with the pause menu open.
     */
    public final void showNotify() {
        keyState = 0;
        paused = false;        

        if (screenState == 8 || screenState == 12) {
            hudDirty = true;
        }

        if (screenState == 8 && menuId == -1) {
            gameLogic.resume();
            setMenu(2);
        }
    }

    /**
     * Hiding the canvas stops sound and sets paused, which makes run() yield instead of drawing.
     */
    public final void hideNotify() {
        stopSound();
        paused = true;
        keyState = 0;

        if (screenState == 8) {
            gameLogic.pause();
        }
    }

    private static void drawPageArrows(boolean prev, boolean next) {        
        
        if (prev) {
            sprites[1].drawFrame(35, 106, 202, 0, true, 0);
        }
        
        if (next) {
            sprites[1].drawFrame(34, 97, 202, 0, true, 0);
        }
    }

    /**
     * The bar fills 20 px per load step, so steps 1–5 fill the 100 px outline.
     */
    private static void drawProgressBar(int progress) {
        graphics.setColor(-1);
        graphics.drawRect(52, 158, 100, 15);
        graphics.fillRect(52, 158, progress * 20, 15);
    }

    /**
     * Draws the current screen. The loading states (1, 16–19, 15, 2) and the transitional states
     * 6, 7 and 11 also do their work here and set the next state, one step per frame.
     */
    public final void paint(Graphics paintTarget) {

        if (!fontLoaded) {
            // Loads the small plain system font (face 0, style 0, size 8) once; stringWidth
            // returns 0 until this has run.
            font = Font.getFont(0, 0, 8);
            paintTarget.setFont(font);
            fontLoaded = true;
        }

        graphics = paintTarget;
        graphics.setClip(0, 0, 208, 208);
       

        if (keyPending) {
            keyPending = false;
        }

        switch (screenState) {
            case 1:
                loadStep = 1;

                // Saved settings are read at the first loading step, before any menu shows
                // unlockedLevel or the toggles.
                loadSettings();

                try {
                    logoImage = Image.createImage("/logo.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                graphics.setColor(0);
                graphics.fillRect(0, 0, 208, 208);
                graphics.drawImage(logoImage, 104, 30, 17);

                logoImage = null;

                drawString(getText(35), 104, 110, 17);
                drawString(getText(36), 104, 125, 17);
                drawProgressBar(loadStep);
                
                screenState = 16;
                break;
            case 2:
                
                try {
                    Thread.sleep(700L);
                } catch (Exception e) {
                }                
                
                splashImage = null;
                System.currentTimeMillis();
                System.gc();
                loadTitle();

                // Reads the portal mode property, case-insensitive. "wap" gives link mode 2 if the
                // URL property is non-blank and 0 otherwise; "wapstatic" gives 2 or 1; "static"
                // gives 1; anything else gives 0.
                String mode = ((MIDlet)EA_MoHA_MIDlet.midlet).getAppProperty( "MoreGames_Impl" );
                if (mode == null) {
                    portalMode = 0;
                } else {
                    mode = mode.toLowerCase();
                    if (mode.equals("static") || mode.equals("wap") || mode.equals("wapstatic")) {
                        moreGamesUrl = ((MIDlet)EA_MoHA_MIDlet.midlet).getAppProperty( "MoreGames_WAP_URI" );
                        if (mode.equals("wap")) {
                            portalMode = (moreGamesUrl == null || moreGamesUrl.trim().length() == 0) ? 0 : 2;
                        }
                        if (mode.equals("wapstatic")) {
                            portalMode = (moreGamesUrl == null || moreGamesUrl.trim().length() == 0) ? 1 : 2;
                        }
                        if (mode.equals("static")) {
                            portalMode = 1;
                        }
                    } else {
                        portalMode = 0;
                    }
                }

                if (overrideUrl != null) {
                    moreGamesUrl = overrideUrl;
                }
                
                // When a portal mode is active, the main menu is rebuilt with the options and help
                // items (14 and 12) in swapped order.
                if (portalMode != 0) {
                    menuItems[0] = null;
                    System.gc();
                    menuItems[0] = new int[7];
                    menuItems[0][0] = 1;
                    menuItems[0][1] = 2;
                    menuItems[0][2] = 14;
                    menuItems[0][3] = 12;
                    menuItems[0][4] = 9;
                    menuItems[0][5] = 10;
                    menuItems[0][6] = 11;
                }
                screenState = 3;
                
                break;
                
            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 208, 208);

                // Plays the title sound once, at least 300 ms after loadTitle; setting splashStart
                // to −1 keeps it from playing again.
                if (splashStart != -1L && nowMillis() - splashStart >= 300L) {
                    playSound(0);
                    splashStart = -1L;
                }

                if (menuId == 3) {
                    drawString(getText(18), 104, 4, 17);
                    drawMenu(65);
                    break;
                }        
                if (menuId == 1) {
                    drawString(getText(19), 104, 4, 17);
                    drawMenu(55);
                    break;
                }

                graphics.drawImage(titleImage, 39, 8, 20);
                drawMenu(65);

                // Settings changed from the options menu are written once the main menu is painted
                // again.
                if (saveNeeded) {
                    saveNeeded = false;
                    saveSettings();
                    break;
                }
                break;
            case 4:           
            case 5:            
            case 13:              
                graphics.setColor(0);
                graphics.fillRect(0, 0, 208, 208);

                if (screenState == 4) {
                    drawText(62, scrollOffset, 169, 24);
                    drawString(getText(16), 104, 2, 17);
                } else if (screenState == 13) {
                    if (portalMode == 1) {
                        drawText(73, scrollOffset, 170, 30);
                    } else {
                        drawText(72, scrollOffset, 170, 30);
                    }
                    drawString(getText(20), 104, 4, 17);
                } else {
                    drawText(63, scrollOffset, 169, 24);
                    drawString(getText(17), 104, 2, 17);
                }

                drawArrows(screenState == 13 && portalMode == 2, true);

                boolean morePrevious = false;
                boolean moreNext = false;

                if (scrollOffset > 0) {
                    morePrevious = true;                    
                }

                // More pages follow while the next 170 px window still starts inside the text.
                if (scrollOffset + 170 < lineCount * 17) {
                    moreNext = true;
                }

                drawPageArrows(morePrevious, moreNext);
                break;
                
            case 6:
                stopSound();
                System.gc();
                SoundManager.reset();
                // Starts the chosen mission after freeing sound and memory, then hands the screen
                // over to gameplay.
                gameLogic.startMission(selectedMission);

                keyState = 0;
                screenState = 8;
                
                break;
                
            case 7:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 208, 208);
                drawString(getText(40 + selectedMission), 104, 44, 17);
                drawString(getText(0), 104, 84, 17);

                screenState = 6;
                
                break;
                
            case 8: 
                // With the pause menu open, the game is drawn but not updated, and the menu box is
                // drawn over it.
                if (menuId != -1) {
                    if (hudDirty) {
                        drawHud();
                        hudDirty = false;
                    }

                    gameLogic.render();

                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(10, 45, 188, 124);
                    graphics.setColor(202, 202, 202);
                    graphics.drawRect(10, 45, 188, 124);
                    drawMenu(48);
                    break;
                } 

                int previousReloading = reloadingShown;                
                
                int weapon = player.weapon;
                // The reload notice shows for weapon 0 while fewer than its reload ticks have
                // passed since the last shot and ammo remains. A change in this marks the HUD for
                // redraw.
                if (weapon == 0 && tick - player.lastShotTick < player.reloadTimes[weapon] && player.ammo[weapon] > 0) {                                                    
                    reloadingShown = 1;
                } else {
                    reloadingShown = 0;
                }

                if (reloadingShown != previousReloading) {
                    hudDirty = true;
                }

                // The checkpoint notice stays for 15 ticks after the player's checkpointTick.
                if (tick - player.checkpointTick >= 15) {                   
                    checkpointShown = 0; 
                } else {
                    checkpointShown = 1;
                }

                if (hudDirty) {
                    drawHud();
                    hudDirty = false;
                }

                gameLogic.update();
                gameLogic.render();

                if (reloadingShown == 1) {
                    graphics.setClip(0, 0, 208, 208);                    
                    drawString(getText(47), 60, 24, 20);
                }

                if (Game.level.kind == 34) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 187, 208, 21);
                    drawString(getText(39), 104, 189, 17);
                }

                if (checkpointShown == 1) {                    
                    drawString(getText(46), 104, 45, 17);
                }
                
                break;
                
            case 9:
                // subState counts painted frames on this screen; settings are saved on the second
                // frame, after finishLevel has updated the progress.
                subState++;
                if (subState == 2) {
                    saveSettings();
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 208, 208);
                drawString(getText(40 + selectedMission), 104, 5, 17);
                drawString(getText(29), 104, 22, 17);               
                drawString(getText(30), 10, 56, 20);  
                
                // Formats minutes and seconds with a padded second. For example, 125 s gives "2:"
                // + "0" + "5" = "2:05".
                String tmp = elapsedSeconds / 60L + ":";
                if (elapsedSeconds % 60L < 10L) {
                    tmp = tmp + "0";
                }
                tmp = tmp + elapsedSeconds % 60L;
                drawString(tmp, 198, 56, 24);
                drawString(getText(31), 10, 73, 20);
                
                tmp = bestTimes[selectedMission] / 60 + ":";
                if (bestTimes[selectedMission] % 60L < 10L) {
                    tmp = tmp + "0";
                }
                tmp = tmp + bestTimes[selectedMission] % 60L;
                drawString(tmp, 198, 73, 24);

                if (selectedMission <= 5) {
                    drawString(getText(32), 10, 90, 20);                    
                    drawString("" + Game.level.score, 198, 90, 24);
                    drawString(getText(33), 104, 112, 17);
                } else {
                    drawString(getText(32), 10, 90, 20);
                }

                // Blinks the prompt: shown for 4 ticks, hidden for 4.
                if ((tick >> 2 & 1) == 0) {                    
                    drawString(getText(37), 104, 163, 17);
                    drawString(getText(38), 104, 175, 17);
                }                
                
                break;
                  
            case 10:                
                graphics.setColor(0);
                graphics.fillRect(0, 0, 208, 208);
                drawText(selectedAction, 0, 48, 54);
                graphics.setClip(0, 191, 208, 17);
                graphics.setColor(14343018);
                drawString(getText(21), getText(22).length(), 191, 20);
                drawString(getText(22), 208 - getText(21).length(), 191, 24);

                break;
                
            case 11:   
                keyState = 0;
                menuId = -1;
                textLimit = 0;
                scrollOffset = 0;
                
                // Lays out the briefing of the selected mission. Its ids 64–69 start with
                // textLimit 0, so the text types out in state 12.
                layoutText(64 + selectedMission);
                screenState = 12;
                drawTitle();

                break;
                
            case 12:
                // Each frame reveals one more briefing character, up to 255.
                textLimit++;
                if (textLimit >= 255) {
                    textLimit = 255;
                }
                drawText(64 + selectedMission, scrollOffset, 101, 78);
                drawArrows(true, true);
                
                drawPageArrows(scrollOffset > 0, scrollOffset + 102 < lineCount * 17);
                break;
                
            case 15:                 
                graphics.drawImage(splashImage, 0, 0, 20);

                try {
                    iconImage = Image.createImage("/icon.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                loadSprites();
                screenState = 2;
                
                break;
                
            case 16:
                loadStep = 2;
                // Picks the language from the platform locale, unless the Force-Locale property
                // holds at least 2 characters. Languages other than en, fr, it, de and es fall
                // back to en. The chosen table is copied over the English one, which is the only
                // table getText reads.
                String locale = System.getProperty("microedition.locale");
                
                String localeOverride = ((MIDlet)EA_MoHA_MIDlet.midlet).getAppProperty( "Force-Locale");
                if ( localeOverride != null ) {
                    if ( localeOverride.length() > 1 ) {
                        locale = localeOverride;
                    }
                }
                
                if (locale == null || locale.length() < 2) {
                    locale = "en";
                }                

                if (locale.substring(0, 2).compareTo("en") != 0
                    && locale.substring(0, 2).compareTo("fr") != 0
                    && locale.substring(0, 2).compareTo("it") != 0
                    && locale.substring(0, 2).compareTo("de") != 0
                    && locale.substring(0, 2).compareTo("es") != 0) {
                    locale = "en";
                }

                String lang = locale.substring(0, 2);
                if (lang.compareTo("fr") == 0) {
                    for (int i = 0; i < LocalizedStrings.englishStrings.length; i++) {
                        LocalizedStrings.englishStrings[i] = LocalizedStrings.frenchStrings[i];
                    }
                } else if (lang.compareTo("it") == 0) {
                    for (int i = 0; i < LocalizedStrings.englishStrings.length; i++) {
                        LocalizedStrings.englishStrings[i] = LocalizedStrings.italianStrings[i];
                    }
                } else if (lang.compareTo("de") == 0) {
                    for (int i = 0; i < LocalizedStrings.englishStrings.length; i++) {
                        LocalizedStrings.englishStrings[i] = LocalizedStrings.germanStrings[i];
                    }
                } else if (lang.compareTo("es") == 0) {
                    for (int i = 0; i < LocalizedStrings.englishStrings.length; i++) {
                        LocalizedStrings.englishStrings[i] = LocalizedStrings.spanishStrings[i];
                    }
                }
                
                drawProgressBar(loadStep);
                screenState = 17;
                
                break;

            case 17:
                loadStep = 3;
                
                try {
                    // Plays a short tone during loading; any failure is ignored.
                    Manager.playTone(50, 50, 20);
                } catch (Exception e) {
                }
                drawProgressBar(loadStep);
                screenState = 18;
                
                break;
                
            case 18:                
                loadStep = 4;
                logoImage = null;
                System.gc();

                try {
                    splashImage = Image.createImage("/splash.png");
                } catch (Exception e) {
                }
                
                player = new PlayerController();
                // Opens the packed animation and sound resource that Animation.init reads from the
                // shared stream. The player takes the widths and buffer from the first init.
                openResource("animssnd.pk");
                
                Animation.init();
                player.widths = Animation.widths;
                player.buffer = Animation.buffer;
                
                Animation.init();
                drawProgressBar(loadStep);
                screenState = 19;
                
                break;
                
            case 19:                
                loadStep = 5;
                // Assets take the widths and buffer left by the second Animation.init call.
                Assets.widths = Animation.widths;
                Assets.buffer = Animation.buffer;                
                
                player.agentSprites = new Graphics2();
                loadSprite(player.agentSprites, "agent.frm");

                Assets.enemySprites = new Graphics2();
                loadSprite(Assets.enemySprites, "enemy.frm");
                
                drawProgressBar(loadStep);
                screenState = 15;
                break;
        }
        
    }

    /**
     * Game thread: runs only once because of started. It creates the game and the sound manager,
     * then loops frames until screenState is 0, and after that destroys the MIDlet.
     */
    public final void run() {        
        if (started) return;
        gameLogic = new Game();
        started = true;
        System.gc();
        screenState = 1;

        if (soundManager == null) {
            soundManager = new SoundManager();
            soundManager.start();
        }

        // Each pass handles a pending key, repaints synchronously, busy-waits to the frame length
        // (1000 ms on the first loading screen, 20 ms otherwise), bumps tick and lets the sound
        // manager advance.
        while (screenState != 0) {
            if (lastState != screenState) {                
                lastState = screenState;
            }

            if (paused) {
                Thread.yield();
                continue;
            }
            
            if (keyPending) {
                updateState();
            }

            int frameLength = 20;
            if (screenState == 1) {
                frameLength = 1000;
            }

            long start = nowMillis();
            repaint();
            serviceRepaints();
            // busy-wait until the frame time has elapsed
            for (long elapsed = nowMillis() - start; elapsed < frameLength; elapsed = nowMillis() - start) {
            }
            
            tick++;
            try {
                Thread.sleep(2L);
                Thread.yield();
            } catch (Exception _ex) {
            }
            soundManager.tick();
        }
        
        soundManager.stop();
        EA_MoHA_MIDlet.midlet.destroyApp(false);
        ((MIDlet)EA_MoHA_MIDlet.midlet).notifyDestroyed();
    }

    /**
     * All text comes from this one table, which paint state 16 has already filled with the chosen
     * language.
     */
    private static String getText(int index) {
        return LocalizedStrings.englishStrings[index];
    }

    // Splits the text at '|' into lines; each entry packs (lineEnd << 16) + lineStart.
    public static void layoutText(int index) {
        // Example: "ab|cd" stores (2 << 16) + 0, then (5 << 16) + 3, giving lineCount 2. Briefings
        // (ids 64–69) start hidden for the typing effect; every other text starts fully shown.
        String text = getText(index);
        int lineStart = 0;
        lineCount = 0;
        int i;
        for (i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '|') {
                lineOffsets[lineCount++] = (i << 16) + lineStart;
                lineStart = i + 1;
            }
        }
        lineOffsets[lineCount++] = (i << 16) + lineStart;
        
        if (index >= 64 && index <= 69) {
            textLimit = 0;
        } else {
            textLimit = 255;
        }
    }

    public static void drawText(int textId, int top, int textHeight, int originY) {
        boolean leftJustified = screenState == 12;
        int firstLine = top / 17;
        int lastLine = (top + textHeight) / 17;

        if (firstLine < 0) {
            firstLine = 0;
        }
        if (lastLine >= lineCount) {
            lastLine = lineCount - 1;
        }

        int scrollStartChar = lineOffsets[firstLine] & 0xFFFF;
        int scrollEndChar = lineOffsets[lastLine] >> 16;

        String text = getText(textId);
        for (int i = firstLine; i <= lastLine && i < lineCount; i++) {
            int lineCharEnd = lineOffsets[i] >> 16;
            int lineCharStart = lineOffsets[i] & 0xFFFF;

            // Cuts a line so that no more than textLimit characters past the first visible
            // character are shown; lines entirely past the limit are skipped.
            if (lineCharEnd - scrollStartChar > textLimit) {
                lineCharEnd = scrollStartChar + textLimit;
            }

            if (lineCharStart < lineCharEnd) {
                char[] lineChars = new char[lineCharEnd - lineCharStart];
                text.getChars(lineCharStart, lineCharEnd, lineChars, 0);
                String line;
                // A line made of the single character '^' is replaced by "Version " and the
                // MIDlet-Version property.
                if (lineChars.length == 1 && lineChars[0] == '^') {
                    line = new StringBuffer().append("Version ")
                           .append(((MIDlet)EA_MoHA_MIDlet.midlet).getAppProperty("MIDlet-Version"))
                           .toString();
                } else {
                    line = new String(lineChars);
                }
                if (leftJustified == false) {
                    drawString(line, 104, i * 17 - top + originY, 17);
                } else {
                    drawString(line, 2, i * 17 - top + originY, 20);
                }
            }
        }
        textFits = scrollEndChar - scrollStartChar <= textLimit;
    }

    /**
     * Opens a JAR resource by absolute path into the shared stream that all the read helpers below
     * use; only one resource can be open at a time.
     */
    public static void openResource(String resourceName) {
        jarResourceStream = "a".getClass().getResourceAsStream(new StringBuffer().append("/").append(resourceName).toString());
    }

    public static void closeResource() {
        try {
            jarResourceStream.close();
        } catch (Exception e) {
        }
        jarResourceStream = null;
    }

    /**
     * Reads a little-endian 16-bit value, low byte first; it returns 0 if the read throws.
     */
    public static short readShort() {
        short s;
        try {
            s = (short)((jarResourceStream.read() & 0xff) + ((jarResourceStream.read() & 0xff) << 8));
        } catch (Exception exception) {
            return 0;
        }
        return s;
    }

    public static byte readByte() {
        byte b;
        try {
            b = (byte)(jarResourceStream.read() & 0xff);
        } catch (Exception exception) {
            return 0;
        }
        return b;
    }

    public static void readBytes(byte[] buffer) {
        try {
            new DataInputStream(jarResourceStream).readFully(buffer);
        } catch (Exception _ex) {
        }
    }

    public static void readBytesRange(byte[] buffer, int offset, int length) {
        try {
            new DataInputStream(jarResourceStream).readFully(buffer, offset, length);
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("ReadData exception ").append(exception).toString());
        }
    }

    /**
     * Fills count ints, each read as 4 little-endian bytes. For example, bytes 01 02 00 00 give
     * 513.
     */
    public static void readInts(int[] buffer, int count) {
        for (int i = 0; i < count; i++) {
            int b0 = 0;
            int b1 = 0;
            int b2 = 0;
            int b3 = 0;
            try {
                b0 = jarResourceStream.read() & 0xFF;
                b1 = jarResourceStream.read() & 0xFF;
                b2 = jarResourceStream.read() & 0xFF;
                b3 = jarResourceStream.read() & 0xFF;
            } catch (Exception _ex) {
            }
            buffer[i] = (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
        }
    }

    /**
     * Only a stored byte of 1 counts as true.
     */
    public static boolean readBoolean() {
        byte value = readByte();
        if (value == 1) {
            return true;
        }
        return false;
    }

    public static int readInt() {
        int i = 0;
        try {            
            int b0 = jarResourceStream.read() & 0xFF;
            int b1 = jarResourceStream.read() & 0xFF;
            int b2 = jarResourceStream.read() & 0xFF;
            int b3 = jarResourceStream.read() & 0xFF;

            i = (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
        } catch (Exception _ex) {
        }
        return i;
    }

    /**
     * Reads the first record of the settings store. Byte 0 is unlockedLevel, byte 1 holds flags
     * (bit 0 sound, bit 2 hints), and bytes 2–25 hold six little-endian best times in seconds. Any
     * failure leaves the defaults in place.
     */
    private static void loadSettings() {
        try {            
            RecordStore settingsStorage = RecordStore.openRecordStore("wwiiconf", true);
            RecordEnumeration records = settingsStorage.enumerateRecords(null, null, false);

            if (records.hasNextElement()) {
                byte[] savedData = settingsStorage.getRecord(records.nextRecordId());
                unlockedLevel = savedData[0];

                int flags = savedData[1];
                soundOn = (flags & 0x1) != 0;
                hintsOn = (flags & 0x4) != 0;

                for (int i = 0; i < 6; i++) {
                    int seconds
                            = (savedData[2 + i * 4] & 255)
                            + ((savedData[2 + i * 4 + 1] & 255) << 8)
                            + ((savedData[2 + i * 4 + 2] & 255) << 16)
                            + ((savedData[2 + i * 4 + 3] & 255) << 24);
                    bestTimes[i] = seconds;
                }
            }

            settingsStorage.closeRecordStore();
        } catch (Exception _ex) {
        }
    }

    /**
     * Rewrites the settings by deleting the store and adding one 26-byte record, so loadSettings
     * always finds the current data first. For example, a best time of 300 s in slot 1 is stored
     * at bytes 6–9 as 44, 1, 0, 0.
     */
    private static void saveSettings() {
        try {
            RecordStore.deleteRecordStore("wwiiconf");
        } catch (Exception _ex) {
        }

        try {
            RecordStore settingsStorage = RecordStore.openRecordStore("wwiiconf", true);
            byte[] savedData = new byte[26];
            savedData[0] = (byte)unlockedLevel;
            
            savedData[1] = 0;

            if (soundOn) {
                savedData[1] |= 0x1;
            } 
            if (hintsOn) {
                savedData[1] |= 0x4;
            } 

            for (int i = 0; i < 6; i++) {
                int seconds = bestTimes[i];
                savedData[2 + i * 4] = (byte)(seconds & 255);
                savedData[2 + i * 4 + 1] = (byte)(seconds >> 8 & 255);
                savedData[2 + i * 4 + 2] = (byte)(seconds >> 16 & 255);
                savedData[2 + i * 4 + 3] = (byte)(seconds >> 24 & 255);
            }

            settingsStorage.addRecord(savedData, 0, savedData.length);
            settingsStorage.closeRecordStore();
        } catch (Exception _ex) {
        }
    }

    /**
     * Redraws the 24 px HUD strip: ammo as a two-digit number for weapon 1 or as one pip per round
     * otherwise, the weapon icon, and the frame lines.
     */
    public static void drawHud() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 208, 24);
        graphics.drawImage(iconImage, 155, 3, 0);

        int weapon = player.weapon;
        int ammo = player.ammo[weapon];
        if (weapon == 1) {
            if (ammo < 10) {
                drawString(new StringBuffer().append("0").append(ammo).toString(), 6, 2, 20);
            } else {
                drawString("" + ammo, 6, 2, 20);
            }
        } else {
            for (int j = 0; j < ammo; j++) {
                sprites[1].drawFrame(6, 5 + j * 4, 8, 0, true, 0);
            }
        }

        switch (weapon) {
        case 0: 
            sprites[3].drawFrame(0, 60, 5, 0, true, 0);
            break;
        case 1: 
            sprites[3].drawFrame(1, 61, 3, 0, true, 0);
            break;
        }

        graphics.setColor(202, 202, 202);
        graphics.drawLine(0, 0, 208, 0);
        graphics.drawLine(0, 23, 208, 23);
        graphics.drawLine(0, 0, 0, 24);
        graphics.drawLine(207, 0, 207, 24);
        graphics.drawLine(148, 0, 148, 24);
        graphics.drawLine(25, 0, 25, 24);
    }

    /**
     * Records a finished mission. Elapsed time is wall time since the level started minus the time
     * spent paused, in whole seconds. A time equal to or below the stored best replaces it, as
     * does any time when no best exists (0).
     */
    public static void finishLevel() {
        elapsedSeconds = (nowMillis() - Game.level.startMillis - gameLogic.pausedMillis) / 1000L;
        if (bestTimes[selectedMission] >= elapsedSeconds || bestTimes[selectedMission] == 0) {
            bestTimes[selectedMission] = (int)elapsedSeconds;
        }
        
        // Finishing mission 2 unlocks index 3; the index stops at 5, and unlockedLevel only ever
        // grows here.
        int nextUnlock = selectedMission + 1;

        if (nextUnlock > 5) {
            nextUnlock = 5;
        }

        keyState = 0;
        if (nextUnlock > unlockedLevel) {
            unlockedLevel = nextUnlock;
        }

        System.gc();

        try {
            if (selectedMission >= 5) {                
                playSound(5);
            } else {
                playSound(3);
            }
        } catch (Exception e) {
        }

        subState = 0;
        screenState = 9;
    }

    /**
     * Returns the clock, but never a value below the previous reading. If the clock goes back from
     * 1000 to 990, this call returns 1001.
     */
    public static long nowMillis() {
        lastMillis = currentMillis;
        currentMillis = System.currentTimeMillis();
        if (currentMillis < lastMillis) {            
            return ++lastMillis;
        }
        return currentMillis;
    }

    private static int stringWidth(String text) {
        if (font != null) {
            return font.stringWidth(text);
        }
        return 0;
    }

    /**
     * Sets white and the small system font on every call before drawing, so callers need not set
     * either.
     */
    private static void drawString(String text, int x, int y, int anchor) {
        graphics.setColor(0xffffff);
        font = Font.getFont(0, 0, 8);
        graphics.setFont(font);   
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Plays a clip only when sound is on and the manager exists. Clip 1 is never played from here,
     * and nothing plays on the briefing or intro screens (states 12 and 7).
     */
    public static void playSound(int soundId) {
        if (soundId != 1 && screenState != 12 && screenState != 7) {
            if (soundOn && soundManager != null) {
                soundManager.playClip(soundId);
            }
        }
    }

    private static void stopSound() {
        if (soundManager != null) {
            soundManager.pause();
        }
    }
}
