/*
 * Runs the game's screens as one state machine on a full-screen canvas, along with the text,
 * sound, settings and resource helpers those screens use. The run method loops until the state
 * becomes STATE_END. Each pass requests a repaint and then waits out a minimum frame time. Each
 * paint first applies any pending key action through updateState, then draws and advances whatever
 * gameState selects, so state changes take effect on the next frame. Static helpers read
 * little-endian values from one shared resource stream, keep settings and best times in a record
 * store, and play one MIDI track at a time through a single shared Player.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas: menus, texts, settings and sound
 */
public final class WarGameCanvas extends GameCanvas implements Runnable
{
  /**
   * Set when a key was pressed since the last paint
   */
  public boolean       needsUpdate = false;

  /**
   * Current game play state (menu, playing, title)
   */
  public static int    gameState;

  /**
   * Maps a character code from 0 to 255 to a frame index in the Latin font tile set. It is filled
   * from charmap.pk in the constructor, and measureText and drawString index it directly with the
   * character value.
   */
  private static byte  latinGlyphIndex[]    = new byte[256];
  /**
   * Holds the Cyrillic glyph table, indexed by the character code minus 0x0401 (the code computes
   * ch - 0x0400 - 1), so U+0401 uses slot 0. It is filled from charmap_ru.bin in the constructor.
   */
  private static byte  cyrillicGlyphIndex[] = new byte[256];

  /**
   * Last keyboard action code
   */
  public static int    keyAction;

  /**
   * Global game data
   */
  public static GameMap map;

  /**
   * Frames run since start
   */
  public static int     frameCount      = 0;

  /**
   * Time of the last finished mission, in seconds
   */
  public static long    elapsedSeconds;

  /**
   * Selected mission
   */
  public static int     missionIndex;

  /**
   * Sprite sets
   */
  public static TileSet sprites[]       = new TileSet[6];

  /**
   * The player
   */
  public static GameState   player;

  /**
   * Map tile sprites
   */
  public static TileSet tileSprites;

  /**
   * Redraw GUI
   */
  public static boolean redrawHud       = true;

  /**
   * Two-letter language code, always "en" or "ru" once the logo state has run. It is set before
   * that state draws any string, and measureText and drawString compare it on every character.
   */
  public static String locale;

  /**
   * Y position of the first item in the settings, missions and HUD menus. The main menu draws 16
   * pixels lower so that it sits below the title image.
   */
  public static final int SUBMENU_Y   = 31;
  public static final int TITLE_Y     = 8;

  // TITLE state
  public TileSet        logoImage;
  /**
   * Loaded by showTitle and, when it is null, by drawTitle. It is set to null when a level loads,
   * so the menus reload it on demand.
   */
  public Image          titleImage;
  /**
   * Drawn at the right of the HUD panel by drawHud; it is loaded once in STATE_INIT.
   */
  public Image          iconImage;
  // SPLASH state
  public Image          splashImage;

  /**
   * Number of unlocked missions
   */
  public static int     unlockedLevels;

  /**
   * Current scroll offset (when paging)
   */
  public int    scrollOffset;

  /**
   * 1 while the READY message is shown in the hud
   */
  public static int alertState;
  /**
   * Set to 1 for the 15 frames after player.lastHitFrame. While it is 1, string 46 is drawn over
   * the game.
   */
  public static int hitFlash;
  /**
   * Selects the confirmation text shown in STATE_MESSAGE and the action taken when it is
   * confirmed: 23 returns to the main menu, 24 restarts the mission, 25 quits and 26 resets
   * progress.
   */
  public int   messageId;
  /**
   * Records whether help was opened from the main menu (true) or from the HUD menu (false).
   * Leaving help returns to the matching place.
   */
  public boolean           returnToMenu    = false;
  /**
   * Set by hideNotify and cleared by showNotify. While it is set, the run loop only yields and
   * neither repaints nor counts frames.
   */
  public boolean paused;
  public static long lastFrameTime;

  /**
   * Set when the whole visible part of the text is shown
   */
  public static boolean textFits;
  /**
   * Toggled from the settings and HUD menus and stored as bit 4 of the settings flags byte.
   */
  public static boolean hintsEnabled       = true;

  /**
   * Time the main menu was opened; the title music starts a bit later
   */
  public long       menuOpenTime;
  /**
   * Number of entries of lineOffsets filled by the last loadText call. It is also the number of
   * 10-pixel lines that the scroll limits use.
   */
  public static int         lineCount;
  /**
   * Each entry packs a line's start index in the low 16 bits and its exclusive end (the '|'
   * position or the string length) in the high 16 bits. For "ab|cde" the two entries are 0 + (2 <<
   * 16) and 3 + (6 << 16). A text can hold at most 70 lines.
   */
  public static int         lineOffsets[]    = new int[70];

  /**
   * Settings
   */
  public static boolean musicEnabled        = true;
  /**
   * Stored as bit 2 of the settings flags byte; vibrate does nothing while it is false.
   */
  public static boolean vibrationEnabled    = true;

  /**
   * Best time per mission, in seconds
   */
  public static  int bestTimes[]           = { 0, 0, 0, 0, 0, 0 };

  /**
   * Indexes into sprites. The two fonts and the menu set are loaded by the constructor, and the
   * generator, V1 and icon sets are loaded by loadWeaponSprites during STATE_INIT.
   */
  public static final int SPRITE_FONT      = 4;
  public static final int SPRITE_FONT_RU   = 5;
  public static final int SPRITE_MENU      = 1;
  public static final int SPRITE_GENERATOR = 0;
  public static final int SPRITE_V1        = 2;
  public static final int SPRITE_ICON      = 3;

  /**
   * Values of gameState. At start-up paint steps through LOGO, SPLASH and INIT, and INIT ends in
   * MENU through showTitle. A mission goes BRIEFING_START, BRIEFING, MISSION_TITLE, LOAD_LEVEL,
   * GAME and then SCORE. The run loop stops when the state becomes STATE_END.
   */
  public static final int STATE_END            = 0;
  public static final int STATE_LOGO           = 1;
  public static final int STATE_INIT           = 2;
  public static final int STATE_MENU           = 3;
  public static final int STATE_STORY          = 4;
  public static final int STATE_HELP           = 5;
  public static final int STATE_LOAD_LEVEL     = 6;
  public static final int STATE_MISSION_TITLE  = 7;
  public static final int STATE_GAME           = 8;
  public static final int STATE_SCORE          = 9;
  public static final int STATE_MESSAGE        = 10;
  public static final int STATE_BRIEFING_START = 11;
  public static final int STATE_BRIEFING       = 12;
  public static final int STATE_MORE_GAMES     = 13;
  public static final int STATE_SPLASH         = 22;

  /**
   * keyPressed stores exactly one of these values in keyAction, and the rest of the code compares
   * keyAction by equality. The values are never combined.
   */
  public static final int ACTION_UP         = 1;
  public static final int ACTION_DOWN       = 2;
  public static final int ACTION_LEFT       = 4;
  public static final int ACTION_RIGHT      = 8;
  public static final int ACTION_FIRE       = 16;
  public static final int ACTION_STAR       = 64;
  public static final int ACTION_LEFT_SOFT  = 128;
  public static final int ACTION_POUND      = 256;
  public static final int ACTION_RIGHT_SOFT = 512;
  public static final int ACTION_ZERO       = 1024;

  /**
   * Row indexes into menuItems, stored in menuId; -1 means no menu is open.
   */
  public static final int MENU_MAIN        = 0;
  public static final int MENU_MISSIONS    = 1;
  public static final int MENU_HUD         = 2;
  public static final int MENU_SETTINGS    = 3;

  /**
   * Each command id doubles as a string id, because drawMenu draws getString(items[i]) for each
   * entry. Toggled entries therefore switch between a pair of ids, such as CMD_MUSIC and
   * CMD_MUSIC_OFF, to change their label.
   */
  public static final int CMD_PLAY_MISSION = 1;
  public static final int CMD_MISSIONS     = 2;
  public static final int CMD_MUSIC        = 3;
  public static final int CMD_MUSIC_OFF    = 4;
  public static final int CMD_VIB          = 5;
  public static final int CMD_VIB_OFF      = 6;
  public static final int CMD_HINTS        = 7;
  public static final int CMD_HINTS_OFF    = 8;
  public static final int CMD_STORY        = 9;
  public static final int CMD_MORE_GAMES   = 10;
  public static final int CMD_QUIT         = 11;
  public static final int CMD_HELP         = 12;
  public static final int CMD_RESTART      = 13;
  public static final int CMD_SETTINGS     = 14;
  public static final int CMD_RESET_GAME   = 15;
  public static final int CMD_MAIN_MENU    = 27;
  public static final int CMD_CONTINUE     = 28;

  /**
   * Mission entries 40 to 45. activateItem derives missionIndex by subtracting CMD_MI1, and the
   * same ids serve as mission titles through getString(40 + missionIndex).
   */
  public static final int CMD_MI1          = 40;
  public static final int CMD_MI2          = 41;
  public static final int CMD_MI3          = 42;
  public static final int CMD_MI4          = 43;
  public static final int CMD_MI5          = 44;
  public static final int CMD_MI6          = 45;

  /**
   * The settings and HUD rows have their toggle slots rewritten by openMenu and activateItem to
   * match the current settings. The main-menu row is rebuilt in STATE_INIT when the more-games
   * entry is enabled.
   */
  public int[][] menuItems =
      {
        { CMD_PLAY_MISSION, CMD_MISSIONS, CMD_HELP, CMD_SETTINGS, CMD_STORY,
            CMD_MORE_GAMES, CMD_QUIT }, // main menu
        { CMD_MI1, CMD_MI2, CMD_MI3, CMD_MI4, CMD_MI5, CMD_MI6 }, // missions
        { CMD_CONTINUE, CMD_MUSIC, CMD_VIB, CMD_HINTS, CMD_HELP, CMD_MAIN_MENU, CMD_RESTART }, // hud
        { CMD_MUSIC, CMD_VIB, CMD_RESET_GAME, CMD_HINTS } // settings

      };

  /**
   * Current menu
   */
  public static int  menuId           = -1;

  /**
   * Currently selected menu item/option
   */
  public int  selectedItem;

  /**
   * Number of items in the current menu
   */
  public int  itemCount;

  /**
   * Number of characters of the current text that are shown
   */
  public static int  visibleChars;

  /**
   * More games using wap requests
   */
  public static String moreGamesUrl = null;

  /**
   * When this is non-null, STATE_INIT uses it in place of the MoreGames_WAP_URI property value.
   */
  public static final String forcedMoreGamesUrl = null;

  /**
   * More games mode. 0 = hidden, 1 = static text, 2 = use WAP
   */
  public static int moreGamesMode = 0;

  /**
   * Frames repainted before serviceRepaints is used
   */
  public int  repaintCounter    = 19;
  /**
   * Counts the warm-up frames after a level loads. While it is 15 or less, the game frame is drawn
   * into a scratch image with simulated key presses, and from 16 on it is drawn to the screen.
   */
  public int offscreenFrames = 5;

  /**
   * Makes run return at once if it is entered a second time.
   */
  public static boolean started = false;
  public static int lastState = -1;

  /**
   * Debuging
   */
  public boolean     debugLog        = false;

  /**
   * Game constructor.
   */
  public WarGameCanvas()
  {
    // Passing false keeps key events flowing to keyPressed and keyReleased, which is the only way
    // input reaches this class.
    super( false );
    setFullScreenMode( true );

    // Both font sets are created and loaded here because even the logo screen draws text through
    // drawString.
    sprites[SPRITE_FONT] = new TileSet();
    sprites[SPRITE_FONT_RU] = new TileSet();

    loadSprite( sprites[SPRITE_FONT], "font.frm" );
    loadSprite( sprites[SPRITE_FONT_RU], "font_ru.frm" );

    sprites[SPRITE_MENU] = new TileSet();
    loadSprite( sprites[SPRITE_MENU], "sprites.frm" );

    // openResource points the shared dataStream at the file, readBytes fills all 256 table
    // entries, and closeResource releases the stream before the next file is opened.
    openResource( "charmap.pk" );
    readBytes( latinGlyphIndex );
    closeResource();

    openResource( "charmap_ru.bin" );
    readBytes( cyrillicGlyphIndex );
    closeResource();
  }

  /**
   * Draw a menu on a given y position
   * 
   * @param startY
   *          y position of the first item
   * @param g
   *          graphics
   */
  private void drawMenu( int startY, Graphics g )
  {
    int y;

    // Uses the row for the current menuId, which openMenu must have set, together with the
    // itemCount that openMenu computed.
    int items[] = menuItems[menuId];
    y = startY;

    for ( int i = 0; i < itemCount; ++i )
    {
      // the missions entry is hidden until a mission is unlocked
      if ( menuId == MENU_MAIN && unlockedLevels == 0 && i == 1 )
      {
        continue;
      }

      drawString( g, getString( items[i] ), 65, y, Graphics.TOP | Graphics.HCENTER );
      // Each entry takes a 10-pixel row.
      y += 10;
    }

    // The arrow row must follow the hidden entry. With startY 47 and selectedItem 3 the row is 77,
    // and while the missions entry is hidden it drops to 67, where that item was actually drawn.
    int selectedY = selectedItem * 10 + startY;

    if ( menuId == MENU_MAIN && unlockedLevels == 0 && selectedItem > 0 )
    {
      selectedY -= 10;
    }

    // draw the selection arrow
    sprites[ SPRITE_MENU].draw( g, 33, 
        ((130 - measureText( getString( items[selectedItem]) )-20)>>1), selectedY,
        0, true, 0);

    boolean showBack = false;
    
    // Only the missions and settings submenus offer BACK, which handleInput maps to the right soft
    // key.
    if ( menuId == MENU_MISSIONS || menuId == MENU_SETTINGS)
    {
      showBack = true;
    }

    drawNavHints( true, showBack, g );
  }

  /**
   * Display navigation hints
   * 
   * @param showNext
   *          show NEXT
   * @param showBack
   *          show BACK
   */
  private static void drawNavHints( boolean showNext, boolean showBack, Graphics g )
  {
    // Strings 70 and 71 are drawn on the bottom row at y 118, with the second one right-aligned
    // against the screen edge.
    if ( showNext )
      drawString( g, getString( 70 ), getString( 70 ).length(), 118, 20 );

    if ( showBack )
      drawString( g, getString( 71 ), 130 - measureText( getString( 71 ) )-2, 118, 20 );
  }

  /**
   * Display footer
   * 
   * @param g
   *          graphics
   */
  public static void drawFooter( Graphics g )
  {
    // The footer sprite is drawn in every case except the in-game HUD menu.
    if ( menuId != MENU_HUD )
      sprites[SPRITE_MENU].draw( g, 34, 2, 124, 0, true, 0 );
  }

  /**
   * Open the following menu
   * 
   * @param _menuId
   *          menu to open
   */
  private void openMenu( int _menuId )
  {
    // Opening any menu resets the highlight to the first entry and drops the key that opened it,
    // so that key does not act again inside the new menu.
    menuId = _menuId;
    selectedItem = 0;
    keyAction = 0;
    itemCount = menuItems[_menuId].length;

    // Syncs the settings row labels with the current flags. In this row the music, vibration and
    // hints entries sit in slots 0, 1 and 3.
    if ( _menuId == MENU_SETTINGS )
    {
      menuItems[_menuId][0] = ( musicEnabled ? CMD_MUSIC : CMD_MUSIC_OFF );
      menuItems[_menuId][1] = ( vibrationEnabled ? CMD_VIB : CMD_VIB_OFF );
      menuItems[_menuId][3] = ( hintsEnabled ? CMD_HINTS : CMD_HINTS_OFF );
    }

    if ( _menuId == MENU_HUD )
    {
      // In the HUD row the same three toggles sit in slots 1, 2 and 3, because slot 0 is
      // CMD_CONTINUE.
      menuItems[_menuId][1] = ( musicEnabled ? CMD_MUSIC : CMD_MUSIC_OFF );
      menuItems[_menuId][2] = ( vibrationEnabled ? CMD_VIB : CMD_VIB_OFF );
      menuItems[_menuId][3] = ( hintsEnabled ? CMD_HINTS : CMD_HINTS_OFF );
      // Paired with map.pauseTimer when the hud menu closes, via CMD_CONTINUE or the back key.
      map.startTimer();
    }
    
    if ( _menuId == MENU_MISSIONS )
    {
      // Only unlocked missions are listed. With unlockedLevels 0 just the first mission shows, and
      // finishMission caps unlockedLevels at 5, so at most all six entries are listed.
      itemCount = unlockedLevels + 1;
    }
  }

  /**
   * Handle keyboard input in the menus
   * 
   * @param g
   *          graphics
   */
  private void handleInput( Graphics g )
  {
    // Moves the highlight up one entry, wrapping from the top to the last entry.
    if ( keyAction == ACTION_UP )
    {
      selectedItem--;

      // Steps over the hidden missions entry. With nothing unlocked, going up from entry 2 lands
      // on 1 and is corrected to 0.
      if ( menuId == MENU_MAIN && unlockedLevels == 0 && selectedItem == 1 )
      {
        selectedItem = 0;
      }

      if ( selectedItem < 0 )
      {
        selectedItem = itemCount - 1;
      }
    }

    // Moves the highlight down one entry, jumping over the hidden missions entry and wrapping to
    // the top after the last.
    if ( keyAction == ACTION_DOWN )
    {
      selectedItem++;

      if ( menuId == MENU_MAIN && unlockedLevels == 0 && selectedItem == 1 )
      {
        selectedItem = 2;
      }

      if ( selectedItem >= itemCount )
      {
        selectedItem = 0;
      }
    }

    // OK
    if ( keyAction == ACTION_FIRE || keyAction == ACTION_LEFT_SOFT )
    {
      // Both the fire key and the left soft key confirm the highlighted entry or the shown
      // message.
      activateItem();
    }

    // In the menu state the right soft key acts as BACK from a submenu and highlights the
    // main-menu entry that opened it. In the main menu it does nothing, and the return stops the
    // later checks from running.
    if ( keyAction == ACTION_RIGHT_SOFT && gameState == STATE_MENU )
    {
      if ( menuId == MENU_MISSIONS )
      {
        openMenu( MENU_MAIN );
        selectedItem = 1;
      }
      else if ( menuId == MENU_SETTINGS )
      {
        openMenu( MENU_MAIN );
        selectedItem = 3;
      }
      return;
    }

    // back to title
    if ( keyAction == ACTION_RIGHT_SOFT && gameState == STATE_MESSAGE )
    {
      // Messages 23 and 24 are only raised from the game, so declining them redraws the game and
      // reopens the HUD menu. openMenu starts the map timer there. Every other message returns to
      // the menu.
      if ( messageId == 23 || messageId == 24 )
      {
        gameState = STATE_GAME;
        map.paint( g );
        drawHud( g );
        openMenu( MENU_HUD );
      }
      else
      {
        gameState = STATE_MENU;
      }
    }

    // back to game
    if ( keyAction == ACTION_RIGHT_SOFT && menuId == MENU_HUD )
    {
      // Closing the HUD menu with BACK pauses the map timer, pairing with the startTimer call in
      // openMenu, and hands control back to play.
      map.pauseTimer();
      menuId = -1;
      return;
    }
  }

  /**
   * Activate menu item
   */
  private void activateItem()
  {
    if ( gameState == STATE_MESSAGE )
    {
      // In a message, confirming carries out the action tied to messageId and returns, so the menu
      // item under the message is not also run. Any other message id falls through to the normal
      // menu dispatch.
      switch ( messageId )
      {
        case 23: // back to the main menu
          showTitle();
          return;
        case 24: // restart the mission
          menuId = -1;
          gameState = STATE_GAME;
          // Restarting closes the HUD menu and resets the map in place, without going back through
          // the briefing or a level reload.
          map.reset( true );
          return;
        case 25: // quit the game
          stopAudio();
          gameState = STATE_END;
          return;
        case 26: // reset the progress
          // Resetting progress clears the unlocks and all best times, and saveSettings writes the
          // cleared values before the settings menu reopens with the reset entry (slot 2)
          // highlighted.
          unlockedLevels = 0;
          for ( int i = 0; i < bestTimes.length; i++ )
          {
            bestTimes[i] = 0;
          }
          saveSettings();

          gameState = STATE_MENU;
          openMenu( MENU_SETTINGS );
          selectedItem = 2;
          return;
      }
    }

    // Clearing the key first stops the chosen command from being treated as a new press by the
    // next frame's handling.
    keyAction = 0;

    int items[] = menuItems[menuId];
    // Dispatches on the command id in the highlighted slot, not on its position, so the reordered
    // or relabelled rows need no changes here.
    switch ( items[selectedItem] )
    {
      case CMD_MI1:
      case CMD_MI2:
      case CMD_MI3:
      case CMD_MI4:
      case CMD_MI5:
      case CMD_MI6:
        menuId = -1;
        // CMD_MI3 (42) gives missionIndex 2. The briefing is set up by paint on the next frame.
        missionIndex = ( items[selectedItem] - CMD_MI1 );
        gameState = STATE_BRIEFING_START;
        break;

      case CMD_SETTINGS:
        openMenu( MENU_SETTINGS );
        break;

      case CMD_PLAY_MISSION:
        menuId = -1;
        missionIndex = 0;
        gameState = STATE_BRIEFING_START;
        break;

      case CMD_MISSIONS:
        openMenu( MENU_MISSIONS );
        break;

      case CMD_STORY:
        scrollOffset = 0;
        menuId = -1;
        keyAction = 0;
        // Story, help and more-games share the paged text view: the text is split into lines now
        // and the scroll offset starts at the top.
        loadText( 62 );
        gameState = STATE_STORY;
        return;

      case CMD_CONTINUE:
        map.pauseTimer();
        menuId = -1;
        return;

      case CMD_HELP:
        scrollOffset = 0;
        menuId = -1;
        keyAction = 0;
        loadText( 63 );
        // Remembered so that leaving help can go back to the main menu or to the game.
        returnToMenu = ( gameState == STATE_MENU );
        gameState = STATE_HELP;
        return;

      case CMD_MORE_GAMES:
        scrollOffset = 0;
        menuId = -1;
        keyAction = 0;
        // Mode 1 shows text 73, and mode 2 shows text 72 and opens the URL when a key other than
        // BACK is pressed.
        if ( moreGamesMode == 1 )
          loadText( 73 );
        else
          loadText( 72 );
        gameState = STATE_MORE_GAMES;
        return;

      case CMD_QUIT:
        // Quitting, resetting, restarting and returning to the main menu all go through
        // STATE_MESSAGE, and the real action runs only when activateItem is reached again with the
        // matching messageId.
        messageId = 25;
        keyAction = 0;
        loadText( messageId );
        gameState = STATE_MESSAGE;
        break;

      case CMD_RESET_GAME:
        messageId = 26;
        keyAction = 0;
        loadText( messageId );
        gameState = STATE_MESSAGE;
        break;

      case CMD_HINTS:
      case CMD_HINTS_OFF:
        hintsEnabled = !hintsEnabled;

        // A switch body is a single scope, so this declaration also serves the music and vibration
        // cases below, which assign i before using it. The hints toggle sits in slot 3 of both the
        // settings and HUD rows, so it needs no slot choice.
        int i = 0;
        menuItems[menuId][3] = ( hintsEnabled ? CMD_HINTS : CMD_HINTS_OFF );
        saveSettings();
        break;

      case CMD_MUSIC:
      case CMD_MUSIC_OFF:
        musicEnabled = !musicEnabled;

        // Turning music on plays track 7 right away as audible feedback; turning it off stops and
        // releases the current player.
        if ( !musicEnabled )
          stopAudio();
        else
          playSound( 7 );

        // The music entry is slot 0 in the settings row and slot 1 in the HUD row.
        i = menuId == MENU_SETTINGS ? 0 : 1;
        menuItems[menuId][i] = ( musicEnabled ? CMD_MUSIC : CMD_MUSIC_OFF );
        saveSettings();

        break;

      case CMD_VIB:
      case CMD_VIB_OFF:
        vibrationEnabled = !vibrationEnabled;

        // The vibration entry is slot 1 in the settings row and slot 2 in the HUD row.
        i = menuId == MENU_SETTINGS ? 1 : 2;

        menuItems[menuId][i] = ( vibrationEnabled ? CMD_VIB : CMD_VIB_OFF );

        // Turning vibration on gives a 300 ms buzz; Display.vibrate takes its duration in
        // milliseconds.
        if ( vibrationEnabled )
          vibrate( 300 );

        saveSettings();
        break;

      case CMD_RESTART:
        messageId = 24;
        keyAction = 0;
        loadText( messageId );
        gameState = STATE_MESSAGE;
        break;

      case CMD_MAIN_MENU:
        messageId = 23;
        keyAction = 0;
        loadText( messageId );
        gameState = STATE_MESSAGE;
        break;

    }
  }

  /**
   * Load sprite
   * @param tileSet object
   * @param fileName file to use
   */
  private static void loadSprite( TileSet tileSet, String fileName)
  {
    // Every frame is decoded at load time. closeResource then runs on the shared dataStream; it
    // ignores errors, so it also completes when no stream is open.
    tileSet.load( fileName );
    for ( int i = 0; i < tileSet.count; i++ )
    {
      tileSet.decodeFrame( i );
    }
    closeResource();
  }

  /**
   * Load sprites
   */
  private void loadWeaponSprites()
  {
    // Load some sprites
    sprites[SPRITE_GENERATOR] = new TileSet();
    // Loaded in STATE_INIT after the player and enemy sprite sets.
    loadSprite( sprites[SPRITE_GENERATOR], "generator.frm" );

    sprites[SPRITE_V1] = new TileSet();
    loadSprite( sprites[SPRITE_V1], "v1.frm" );

    sprites[SPRITE_ICON] = new TileSet();
    loadSprite( sprites[SPRITE_ICON], "weapons.frm" );
  }

  /**
   * Decode all frames of the map tile sprites
   */
  public static void decodeTileSprites()
  {
    // Decodes every frame of tileSprites, which must already have been assigned and loaded before
    // this is called.
    for ( int i = 0; i < tileSprites.count; i++ )
    {
      tileSprites.decodeFrame( i );
    }
  }

  /**
   * Load the title image and open the main menu
   */
  private void showTitle()
  {
    // The pending key is dropped and the heap is collected before the full-size title image is
    // created.
    keyAction = 0;
    System.gc();

    try
    {
      // If loading fails, the error is printed and titleImage keeps its old value, which may be
      // null.
      titleImage = Image.createImage( "/title.png" );
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }

    openMenu( MENU_MAIN );
    gameState = STATE_MENU;
    // The title music does not start here: the menu paint starts it once 300 ms have passed since
    // this time.
    menuOpenTime = nowMillis();
  }

  /**
   * Draw the title background
   * 
   * @param g
   *          graphics
   */
  private void drawTitle( Graphics g )
  {
    // The image is set to null when a level loads, so it is reloaded on first use afterwards.
    if ( titleImage == null )
    {
      try
      {
        titleImage = Image.createImage( "/title.png" );
      }
      catch ( Exception e )
      {
        e.printStackTrace();
      }
    }

    g.setColor( 0x000000 );
    // Clears the 130 by 130 play area to black before drawing the image.
    g.fillRect( 0, 0, 130, 130 );
    g.drawImage( titleImage, 28, TITLE_Y, Graphics.TOP | Graphics.LEFT );
  }


  /**
   * Scroll text
   * 
   * @param m
   *          direction
   * @param g
   *          graphics
   */
  private void scrollText( int m, Graphics g )
  {
    // still drawing the same line
    if ( m > 0 && textFits == false )
    {
      // A DOWN press while the briefing is still being revealed shows the whole window at once
      // (255 characters) instead of scrolling.
      visibleChars = 255;
      drawTitle( g );
      return;
    }
    else if ( m > 0 )
    {
      // Scrolling down stops once the next offset would reach the end of the text. With 8 lines
      // (80 px) and a step of 60, offset 0 may move to 60, but from 60 the next step would give
      // 120, so it is refused.
      if ( scrollOffset + m >= lineCount * 10 )
        return; // already on the last line
      scrollOffset += m;
    }
    else
    {
      // Scrolling up is refused unless at least one full step of scroll is left above.
      if ( scrollOffset < -m )
        return;

      scrollOffset += m;
    }

    // After a scroll the background is redrawn and the reveal starts again from the first line in
    // the window, because drawTextBlock counts visibleChars from that line.
    drawTitle( g );
    textFits = false;
    visibleChars = 0;
  }

  public final void keyPressed( int keyCode )
  {

    // Only one action is kept at a time. 42, 35 and 48 are the character codes of '*', '#' and
    // '0', and 50, 56, 52, 54 and 53 are those of the digits 2, 8, 4, 6 and 5. The negative codes
    // map to the same actions.
    switch ( keyCode )
    {
      case -1:
        keyAction = ACTION_LEFT_SOFT;
        break;
      case -4:
        keyAction = ACTION_RIGHT_SOFT;
        break;
      case 42:
        keyAction = ACTION_STAR;
        break;
      case 35:
        keyAction = ACTION_POUND;
        break;
      case -26:
      case 53:
        keyAction = ACTION_FIRE;
        break;
      case -59:
      case 50:
        keyAction = ACTION_UP;
        break;
      case -60:
      case 56:
        keyAction = ACTION_DOWN;
        break;
      case -62:
      case 54:
        keyAction = ACTION_RIGHT;
        break;
      case -61:
      case 52:
        keyAction = ACTION_LEFT;
        break;


      case 48:
        keyAction = ACTION_ZERO;
        break;
      default:
        break;
    }

    // paint runs updateState only when this flag is set, so each press is handled once even though
    // keyAction may stay set until release.
    needsUpdate = true;

  }

  /**
   * Handle the game states
   */
  private void updateState( Graphics g )
  {
    // Records a right soft press; the paged text views treat it as leaving the page.
    int skipPageing = 0;

    if ( keyAction == ACTION_RIGHT_SOFT )
      skipPageing = 1;
    
    // Start the wap browser - needs to do when pressing menu
    if ( gameState == STATE_MORE_GAMES && moreGamesMode == 2
        && skipPageing == 0 )
    {
      try
      {
        ( (MIDlet)EA_MoHA_MIDlet.midlet ).platformRequest( moreGamesUrl );

        Thread.sleep( 500 );
        Thread.yield();

        // exit the game next
        EA_MoHA_MIDlet.midlet.destroyApp( true );

      }
      catch ( Exception ex )
      {
        ex.printStackTrace();
      }
    }

    // BACK in the briefing returns to the main menu and stops the briefing music.
    if ( keyAction == ACTION_RIGHT_SOFT && gameState == STATE_BRIEFING )
    {
      openMenu( MENU_MAIN );
      gameState = STATE_MENU;
      stopAudio();
      return;
    }

    // Confirming the briefing moves on to the mission title frame, which is followed by the level
    // load.
    if ( ( keyAction == ACTION_FIRE || keyAction == ACTION_LEFT_SOFT )
        && gameState == STATE_BRIEFING )
    {
      // Proceed to mission after viewing a title.
      gameState = STATE_MISSION_TITLE;
      stopAudio();
    }

    // When a menu is open, confirm and back keys go to the menu before the in-game soft-key
    // handling below, so they act on the HUD menu instead of opening it again.
    if ( menuId != -1
        && ( keyAction == ACTION_FIRE
            || keyAction == ACTION_LEFT_SOFT ||  keyAction == ACTION_RIGHT_SOFT ) )
    {
      handleInput( g );
      return;
    }

    if ( gameState == STATE_GAME )
    {
      // The left soft key opens the HUD menu; openMenu also starts the map timer.
      if ( keyAction == ACTION_LEFT_SOFT )
      {
        keyAction = 0;
        openMenu( MENU_HUD );
        return;
      }
      else if ( keyAction == ACTION_RIGHT_SOFT )
      {
        // The right soft key opens the HUD menu first and then raises message 23, so declining the
        // message leaves the game with that menu open.
        messageId = 23;
        keyAction = 0;
        openMenu( MENU_HUD );

        loadText( messageId );
        gameState = STATE_MESSAGE;
        return;
      }
    }
    
    // Every other key with a menu open is menu navigation; the return keeps it away from the game
    // and text logic.
    if ( menuId != -1 )
    {
      handleInput( g );
      return;
    }
    
    if ( gameState == STATE_GAME && menuId == -1 )
    {
      // Runs map.update once more for this key press; the game branch of paint also calls it on
      // every frame.
      map.update();
    }

    if ( gameState == STATE_BRIEFING )
    {
      // The briefing scrolls in 60-pixel steps, which matches its 59-pixel text window.
      if ( keyAction == ACTION_UP )
        scrollText( -60, g );
      if ( keyAction == ACTION_DOWN )
        scrollText( 60, g );
    }

    // The paged views move 90 pixels (9 lines) per key and close when BACK sets finishedReading.
    if ( gameState == STATE_STORY || gameState == STATE_HELP
        || gameState == STATE_MORE_GAMES )
    {
      int finishedReading = 0;

      if ( skipPageing != 0 )
        finishedReading = 1;

      else if ( keyAction == ACTION_DOWN && scrollOffset + 90 < lineCount * 10 )
      {
        scrollOffset += 90;
        if ( scrollOffset >= lineCount * 10 )
          finishedReading = 1;
      }
      else if ( keyAction == ACTION_UP && scrollOffset > 0 )
      {
        scrollOffset -= 90;
        if ( scrollOffset < 0 )
          finishedReading = 1;
      }

      // Leaving the story returns to the main menu with the story entry (slot 4) highlighted.
      if ( finishedReading != 0 && gameState == STATE_STORY )
      {
        keyAction = 0;
        gameState = STATE_MENU;
        openMenu( MENU_MAIN );
        selectedItem = 4;// story
      }

      // Leaving the more-games page highlights that entry (slot 5) in the main menu.
      if ( finishedReading != 0 && gameState == STATE_MORE_GAMES )
      {
        keyAction = 0;
        gameState = STATE_MENU;
        openMenu( MENU_MAIN );
        selectedItem = 5;// more games
      }

      // Back to the game play
      if ( finishedReading != 0 && gameState == STATE_HELP )
      {
        keyAction = 0;

        // Help opened from the main menu returns there with the help entry highlighted. Help
        // opened from the HUD redraws the map and HUD behind the reopened HUD menu.
        if ( returnToMenu )
        {
          gameState = STATE_MENU;
          openMenu( MENU_MAIN );
          selectedItem = 2;// help
        }
        else
        {
          map.paint( g );
          drawHud( g );
          gameState = STATE_GAME;
          openMenu( MENU_HUD );
        }
      }
    }

    if ( gameState == STATE_SCORE )
    {
      // Any key on the score screen moves on to the next briefing. After the sixth mission, index
      // 5 becomes 6, which wraps to 0 and returns to the title and main menu instead.
      missionIndex++;
      if ( missionIndex >= 6 )
      {
        missionIndex = 0;
        showTitle();
        stopAudio();
        menuId = -1;
        openMenu( MENU_MAIN );
        gameState = STATE_MENU;
        return;
      }

      gameState = STATE_BRIEFING_START;
    }
  }

  public final void keyReleased( int keyCode )
  {
    // Clears the action so that code reading keyAction each frame, such as the map update, sees no
    // key once it is released.
    keyAction = 0;

  }

  public final void showNotify()
  {
    try
    {
      // Waits 200 ms before resuming; any interruption of the sleep is ignored.
      Thread.sleep( 200 );
    }
    catch ( Exception e )
    {
    }

    keyAction = 0;
    paused = false;

    if ( gameState == STATE_GAME )
    {
      redrawHud = true;
    }

    // Returning to a game with no menu open pauses the map timer and then opens the HUD menu,
    // whose openMenu call starts the timer again.
    if ( gameState == STATE_GAME && menuId == -1 )
    {
      map.pauseTimer();
      openMenu( MENU_HUD );
    }

    // hideNotify released the player, so the track for the current screen is started again here.
    if ( gameState == STATE_MENU && musicEnabled )
    {
      playSound( 0 );
    }

    if ( gameState == STATE_BRIEFING && musicEnabled )
    {
      playSound( 1 );
    }
    
    if ( gameState == STATE_SCORE && musicEnabled )
    {
      playSound( 3 );
    }
    
    // After the last mission, track 3 is started and then replaced: playSound(5) stops track 3
    // first because its id differs from currentSound.
    if ( gameState == STATE_SCORE && musicEnabled && missionIndex >= 5)
    {
      playSound( 5 );
    }

  }

  public final void hideNotify()
  {
    // Resetting the counter makes the run loop skip serviceRepaints for the next 31 frames after
    // the canvas is shown again.
    repaintCounter = 0;
    stopPlayer();
    paused = true;

    keyAction = 0;

    // Starts the map timer while the game is hidden.
    if ( gameState == STATE_GAME )
      map.startTimer();
  }

  /**
   * Draw scroll arrows
   * @param up draw the arrow for scrolling up
   * @param down draw the arrow for scrolling down
   * @param g graphics
   */
  private static void drawScrollArrows( boolean up, boolean down, Graphics g )
  {
    if ( up )
    {
      // Both arrows sit at y 124, with the up arrow at x 67 and the down arrow at x 58.
      sprites[SPRITE_MENU].draw( g, 35, 67, 124, 0, true, 0 );
    }

    if ( down )
    {
      sprites[SPRITE_MENU].draw( g, 34, 58, 124, 0, true, 0 );
    }
  }

  /**
   * Paint canvas
   */
  public final void paint( Graphics g )
  {
    if ( debugLog )
      System.out.println( "\n\n in  paint " );
    try
    {
      // Key handling runs before drawing, so a state change made by a key is drawn in the same
      // paint.
      if ( needsUpdate )
        updateState( g );

      g.setClip( 0, 0, 130, 130 );

      if ( needsUpdate )
      {

        // The flag is cleared only after updateState, so a key pressed during this paint waits for
        // the next frame.
        needsUpdate = false;

      }

      switch ( gameState )
      {
        // The logo state runs for exactly one frame. It resolves the language, draws the logo and
        // strings 35, 36 and 0, then moves to STATE_SPLASH.
        case STATE_LOGO:
        {
          // check language setting
          
          String cd = System.getProperty( "microedition.locale" );
          
          String force = ( (MIDlet)EA_MoHA_MIDlet.midlet ).getAppProperty( "Force-Locale" );
          
          // The Force-Locale application property replaces the device locale when it holds at
          // least two characters.
          if ( force != null && force.length() > 1 )
          {
            cd = force;
          }
          
          // Only English and Russian are supported: "ru-RU" gives "ru", "de-DE" falls back to
          // "en", and a null or one-character value also gives "en".
          if ( cd != null && cd.length() >= 2
              && !( cd.substring( 0, 2 ).compareTo( "en" ) == 0
                  || cd.substring( 0, 2 ).compareTo( "ru" ) == 0 ) )
          {
            cd = "en";
          }
          
          if ( cd == null || cd.length() < 2 )
            cd = "en";
          
          locale = cd.substring( 0, 2 );
          
          if ( locale.compareTo( "ru" ) == 0 )
          {
            // Copying the Russian table over the default one makes every later getString call
            // return Russian text without any other change.
            for ( int i = 0; i < Texts.strings.length; i++ )
            {
              Texts.strings[i] = Texts.ruStrings[i];
            }
          }

          g.setColor( 0 );
          g.setClip( 0, 0, 130, 130 );
          g.fillRect( 0, 0, 130, 130 );

          logoImage.draw( g, 0, 29, 20, 0, true, 0 );

          drawString( g, getString( 35 ) ,
              65, 65, Graphics.TOP | Graphics.HCENTER );

          drawString( g, getString( 36 ) ,
              65, 65+15, Graphics.TOP | Graphics.HCENTER );

          drawString( g, getString( 0 ) , 65, 106, Graphics.TOP | Graphics.HCENTER );

          // The logo sprite is drawn only in this frame, so it is released at once.
          logoImage = null;
          System.gc();
          gameState = STATE_SPLASH;
          break;
        }

        case STATE_INIT:
          loadSettings();

          // Creates the player state before the animation data is read into it.
          player = new GameState();
          
          openResource( "animssnd.pk" );
          // Each init call reads the next block of the open stream. The first block belongs to the
          // player and the second to the enemies, so the order matters.
          MapUtil.init();
          // Each MapUtil.init call leaves its block in MapUtil.frames and MapUtil.data, which must
          // be copied out before the next call replaces them.
          player.frames = MapUtil.frames;
          player.frameData = MapUtil.data;

          MapUtil.init();
          Enemy.frames = MapUtil.frames;
          Enemy.data = MapUtil.data;

          stopAudio();
          
          System.gc();

          player.agentSprites = new TileSet();
          loadSprite( player.agentSprites, "agent.frm" );
          Enemy.enemySprites = new TileSet();
          loadSprite( Enemy.enemySprites, "enemy.frm" );

          // Clears a 132 by 176 area, larger than the 130 by 130 area used elsewhere.
          g.setClip( 0, 0, 132, 176 );
          g.fillRect( 0, 0, 132, 176 );

          try
          {
            iconImage = Image.createImage( "/icon.png" );
          }
          catch ( IOException ex )
          {
            ex.printStackTrace();
          }

          loadWeaponSprites();

          // Primes prevTimeMillis and currentTimeMillis before showTitle records the menu opening
          // time.
          nowMillis();
          showTitle();

          // Maps the MoreGames_Impl property to moreGamesMode, ignoring case. "static" gives 1.
          // "wap" gives 2 with a non-blank URL and 0 without one. "wapstatic" gives 2 with a URL
          // and 1 without. Any other value, or no property, gives 0.
          String s = ( (MIDlet)EA_MoHA_MIDlet.midlet )
              .getAppProperty( "MoreGames_Impl" );

          if ( s == null )
          {
            moreGamesMode = 0;
          }
          else
          {
            s = s.toLowerCase();

            if ( s.equals( "static" ) || s.equals( "wap" )
                || s.equals( "wapstatic" ) )
            {
              moreGamesUrl = ( (MIDlet)EA_MoHA_MIDlet.midlet )
                  .getAppProperty( "MoreGames_WAP_URI" );

              if ( s.equals( "wap" ) )
              {
                if ( moreGamesUrl == null
                    || moreGamesUrl.trim().length() == 0 )
                  moreGamesMode = 0;
                else
                  moreGamesMode = 2;
              }
              if ( s.equals( "wapstatic" ) )
              {
                if ( moreGamesUrl == null
                    || moreGamesUrl.trim().length() == 0 )
                  moreGamesMode = 1;
                else
                  moreGamesMode = 2;
              }
              if ( s.equals( "static" ) )
                moreGamesMode = 1;
            }
            else
            {
              moreGamesMode = 0;
            }
          }

          if ( forcedMoreGamesUrl != null )
          {
            moreGamesUrl = forcedMoreGamesUrl;
          }

          if ( moreGamesMode != 0 )
          {
            // Rebuilds the main menu with help before settings. The indexes set when returning to
            // the main menu from missions, help, settings, story and more games (1, 2, 3, 4, 5)
            // match this order.
            menuItems[0] = null;
            // The old row is dropped and the heap collected before the new array is allocated.
            System.gc();
            menuItems[0] = new int[7];
            menuItems[0][0] = CMD_PLAY_MISSION;
            menuItems[0][1] = CMD_MISSIONS;
            menuItems[0][2] = CMD_HELP;
            menuItems[0][3] = CMD_SETTINGS;
            menuItems[0][4] = CMD_STORY;
            menuItems[0][5] = CMD_MORE_GAMES;
            menuItems[0][6] = CMD_QUIT;

          }

          break;

        case STATE_MENU: 

          g.setColor( 0 );
          g.fillRect( 0, 0, 130, 130 );

          // needs to display after some time
          if ( menuOpenTime != -1
              && nowMillis() - menuOpenTime >= 300 )
          {
            playSound( 0 );
            menuOpenTime = -1;
          }

          // Submenus show a string header (18 for settings, 19 for missions) at the top. The main
          // menu shows the title image instead and draws its items 12 pixels lower.
          if ( menuId == MENU_SETTINGS )
          {
            drawString( g, getString( 18 ), 65, 4, Graphics.TOP | Graphics.HCENTER );
            drawMenu( SUBMENU_Y+4, g );
          }
          else if ( menuId == MENU_MISSIONS )
          {
            drawString( g, getString( 19 ), 65, 4, Graphics.TOP | Graphics.HCENTER );
            drawMenu( SUBMENU_Y+4, g );
          }
          else
          {
            g.drawImage( titleImage, 28, TITLE_Y, Graphics.TOP | Graphics.LEFT );

            drawMenu( SUBMENU_Y+4+12, g );
          }

          break;

        case STATE_STORY:
        case STATE_HELP:
        case STATE_MORE_GAMES:
        {
          g.setColor( 0 );
          g.fillRect( 0, 0, 130, 130 );
          if ( gameState == STATE_STORY )
          {
            // Story and help use an 89-pixel window starting at y 18. The more-games page uses a
            // 90-pixel window starting at y 30, below its header.
            drawTextBlock( g, 62, scrollOffset, 89 ,18 );
            drawString( g, getString( 16 ), 65, 2, Graphics.TOP | Graphics.HCENTER );
          }
          else if ( gameState == STATE_MORE_GAMES )
          {
            if ( moreGamesMode == 1 )
              drawTextBlock( g, 73, scrollOffset, 90, 30 );
            else
              drawTextBlock( g, 72, scrollOffset, 90, 30 );

            drawString( g, getString( 20 ), 65, 4, Graphics.TOP | Graphics.HCENTER );
          }
          else
          {
            drawTextBlock( g, 63, scrollOffset, 89, 18 );
            drawString( g, getString( 17 ), 65, 2, Graphics.TOP | Graphics.HCENTER );
          }

          // NEXT is shown only on the WAP more-games page, where a key press opens the URL. BACK
          // is shown on every page.
          drawNavHints( gameState == STATE_MORE_GAMES && moreGamesMode == 2,
              true, g );

          // page up or down?
          boolean arrowUp = false;
          boolean arrowDown = false;

          // The arrows show whether there is more text above the 90-pixel page or below it.
          if ( scrollOffset > 0 )
            arrowUp = true;

          if ( scrollOffset + 90 < lineCount * 10 )
            arrowDown = true;

          drawScrollArrows( arrowUp, arrowDown, g );

          break;
        }

        case STATE_LOAD_LEVEL:
          stopAudio();

          // The title image is released before the level loads; drawTitle and the menu reload it
          // later.
          titleImage = null;
          System.gc();

          map.loadLevel( missionIndex );

          keyAction = 0;
          gameState = STATE_GAME;
          // Restarting the counter starts the warm-up frames in the game state.
          offscreenFrames = 0;
          break;

        case STATE_MISSION_TITLE:
          g.setColor( 0 );
          g.fillRect( 0, 0, 130, 130 );

          // Drawn for a single frame, showing the mission title (string 40 + missionIndex) and
          // string 0. The next frame is STATE_LOAD_LEVEL, which draws nothing itself.
          drawString( g, getString( 40 + missionIndex ), 65, 44, Graphics.HCENTER | Graphics.TOP );
          drawString( g, getString( 0 ) , 65, 84, Graphics.HCENTER | Graphics.TOP );

          gameState = STATE_LOAD_LEVEL;

          break;

        case STATE_GAME:
        {
          if ( menuId != -1 )
          {
            // While the HUD menu is open, the panel is redrawn only when redrawHud is set, along
            // with string 47 when the alert is active. The map is then drawn and the menu box is
            // drawn over it.
            if ( redrawHud )
            {
              drawHud( g );
              if ( alertState == 1 )
              {
                drawString( g, getString( 47 ), 31, 10, Graphics.TOP | Graphics.LEFT );
              }
              redrawHud = false;
            }

            map.paint( g );

            g.setColor( 0x000000 );
            g.fillRect( 2, 28, 132, 74 );

            g.setColor( 0xcacaca );
            g.drawRect( 2, 28, 132, 74 );

            drawMenu( SUBMENU_Y, g );
            break;
          }

          // the first frames run off screen with a simulated left/right key press
          Graphics gc;
          // Warm-up: offscreenFrames 0 to 10 simulate LEFT and 11 to 15 simulate RIGHT, all drawn
          // into a throwaway 20 by 20 image. The key is cleared once the counter reaches 15, and
          // from 16 on frames go to the screen.
          if ( offscreenFrames > 15 )
          {
            gc = g;
          }
          else
          {
            Image buf = Image.createImage( 20, 20 );
            gc = buf.getGraphics();

            if ( offscreenFrames < 11 )
            {
              keyAction = ACTION_LEFT;
            }
            else
            {
              keyAction = ACTION_RIGHT;
            }
            offscreenFrames++;
            if ( offscreenFrames >= 15 )
            {
              keyAction = 0;
            }
            
          }

          // Update alert state
          int oldAlert = alertState;
          
          // The alert is shown only for weapon 0, while fewer than reloadTimes[0] frames have
          // passed since the last shot and that weapon still has ammo.
          int activeWeapon = player.activeWeapon;

          if ( activeWeapon == 0 )
          {
            long timeSinceLastShot = frameCount - player.lastShotFrame;
            if ( timeSinceLastShot < player.reloadTimes[activeWeapon] && player.ammo[activeWeapon] > 0 )
            {
              alertState = 1;
            }
            else
            {
              alertState = 0;
            }
          }
          else
          {
            alertState = 0;
          }
          
          // A change of alert state marks the HUD for redraw, which the HUD-menu branch uses.
          if ( alertState != oldAlert )
          {
            redrawHud = true;
          }

          // Update hit feedback
          long timeSinceHit = frameCount - player.lastHitFrame;
          
          // The hit message stays up for 15 frames after player.lastHitFrame.
          if ( timeSinceHit < 15 )
          {
            hitFlash = 1;
          }
          else
          {
            hitFlash = 0;
          }

          // During play the panel is redrawn every frame, so the flag is cleared at once.
          drawHud( gc );
          redrawHud = false;

          // The map is advanced before it is drawn, so each frame shows the state after this
          // frame's update.
          map.update();

          map.paint( gc );

          if ( alertState == 1 )
          {
            drawString( gc, getString( 47 ), 31, 10, Graphics.TOP | Graphics.LEFT );
          }

          // When the map's player kind is 34, string 39 is drawn on a black bar across the bottom
          // 14 pixels.
          if ( GameMap.player.kind == 34 )
          {
            gc.setColor( 0 );
            gc.fillRect( 0, 116, 130, 14 );

            drawString( gc, getString( 39 ), 65, 118, Graphics.HCENTER | Graphics.TOP );
          }

          if ( hitFlash == 1 )
          {
            drawString( gc, getString( 46 ), 65, 45, Graphics.HCENTER | Graphics.TOP );
          }
          break;

        }
        case STATE_SCORE:
          g.setColor( 0 );
          g.fillRect( 0, 0, 130, 130 );

          int topY = 5;

          // The Russian layout adds string 74 above the mission title and puts the title in
          // quotes, taking one extra 10-pixel row.
          if ( locale.compareTo( "ru" ) == 0 )
          {
            drawString( g, getString( 74 ), 65, topY, Graphics.HCENTER | Graphics.TOP );
            topY += 10;
            drawString( g, "\"" + getString( 40 + missionIndex ) + "\"",
                65, topY, Graphics.HCENTER | Graphics.TOP );
            topY += 10;
            drawString( g, getString( 29 ), 65, topY, Graphics.HCENTER
                | Graphics.TOP );
            topY += 20;
          }
          else
          {
            drawString( g, getString( 40 + missionIndex ), 65, topY, Graphics.HCENTER
                | Graphics.TOP );
            topY += 10;
            drawString( g, getString( 29 ), 65, topY, Graphics.HCENTER | Graphics.TOP );
            topY += 20;
          }

          drawString( g, getString( 30 ) , 10, topY, Graphics.TOP | Graphics.LEFT );

          // Formats seconds as minutes and two-digit seconds: 125 gives "2:" plus a padding "0"
          // plus 5, which is "2:05".
          String value = elapsedSeconds / 60 + ":";
          long remains = elapsedSeconds % 60;

          if ( remains < 10 )
            value += "0";

          drawString( g, value + remains, 120, topY, Graphics.TOP | Graphics.RIGHT );
          topY += 10;

          drawString( g, getString( 31 ), 10, topY, Graphics.TOP | Graphics.LEFT );

          // The best time uses the same format and is read from the table that finishMission has
          // already updated.
          value = bestTimes[missionIndex] / 60 + ":";
          remains = bestTimes[missionIndex] % 60;

          if ( remains < 10 )
            value += "0";

          drawString( g, value + remains, 120, topY, Graphics.TOP | Graphics.RIGHT );
          topY += 10;

          if ( missionIndex <= 5 )
          {
            drawString( g, getString( 32 ), 10, topY, Graphics.TOP | Graphics.LEFT );

            drawString( g, "" + GameMap.player.kills, 120, topY, Graphics.TOP | Graphics.RIGHT );
            topY += 10;

            drawString( g, getString( 33 ), 65, topY + 5, Graphics.HCENTER | Graphics.TOP );
          }
          else
          {
            drawString( g, getString( 32 ), 10, topY, Graphics.TOP | Graphics.LEFT );
          }

          // Bits of frameCount make the prompt blink: frames 0 to 3 show it and frames 4 to 7 hide
          // it.
          boolean showBack = ( frameCount >> 2 & 1 ) == 0;

          if ( showBack )
          {
            if ( locale.compareTo( "ru" ) == 0 )
            {
              drawString( g, getString( 37 ), 65, 93, Graphics.HCENTER | Graphics.TOP );
              drawString( g, getString( 75 ), 65, 105, Graphics.HCENTER | Graphics.TOP );
              drawString( g, getString( 38 ), 65, 117, Graphics.HCENTER | Graphics.TOP );
            }
            else
            {
              drawString( g, getString( 37 ), 65, 105, Graphics.HCENTER | Graphics.TOP );
              drawString( g, getString( 38 ), 65, 117, Graphics.HCENTER | Graphics.TOP );
            }
          }

          break;

        case STATE_MESSAGE:
          g.setColor( 0 );
          g.fillRect( 0, 0, 130, 130 );

          // The Russian confirmation text starts 12 pixels higher than the English one.
          if ( locale.compareTo( "ru" ) == 0 )
            drawTextBlock( g, messageId, 0, 48, 42 );
          else
            drawTextBlock( g, messageId, 0, 48, 54 );

          // Restricts the navigation strings to the bottom 10-pixel strip.
          g.setClip( 0, 120, 130, 10 );

          g.setColor( 0xdadb6a );

          // draw navigation instructions
          drawString( g, getString( 21 ), getString( 22 ).length(), 120, Graphics.TOP | Graphics.LEFT );
          drawString( g, getString( 22 ), 130 - getString( 21 ).length(), 120, Graphics.TOP | Graphics.RIGHT );

          break;

        case STATE_BRIEFING_START:
        {
          // Resets the key, music, menu and scroll state for the briefing of missionIndex. The
          // reveal starts from character 0, and track 1 plays.
          keyAction = 0;
          stopAudio();

          menuId = -1;
          visibleChars = 0;
          scrollOffset = 0;
          loadText( 64 + missionIndex );
          gameState = STATE_BRIEFING;
          // The briefing state does not clear the screen itself; this call and scrollText supply
          // the background under the text.
          drawTitle( g );
          playSound( 1 );
          break;
        }

        case STATE_BRIEFING:

          // Reveals one more character per frame, up to 255. Briefing frames last at least 20 ms
          // instead of 60.
          visibleChars++;
          if ( visibleChars >= 255 )
            visibleChars = 255;

          // Shows a 59-pixel window starting at y 46, which matches the 60-pixel scroll step.
          drawTextBlock( g, 64 + missionIndex, scrollOffset,59, 46 );

          drawNavHints( true, true, g );

          drawScrollArrows( scrollOffset > 0, scrollOffset + 60 < lineCount * 10, g );

          break;
          
        case STATE_SPLASH:

          // The thread sleeps 2.5 s inside this paint before the splash image is created and
          // drawn. The splash is shown for the one frame, released, and followed by STATE_INIT.
          try
          {
            // Show splash logo for 2.5 seconds
            Thread.sleep( 2500 );
            splashImage = Image.createImage( "/splash.png" );
          }
          catch ( Exception ex )
          {
            ex.printStackTrace();
          }

          g.drawImage( splashImage, 0, 0, Graphics.TOP | Graphics.LEFT );
          splashImage = null;
          gameState = STATE_INIT;

          System.gc();
          break;

      }
    }
    catch ( Exception ex )
    {
      // Any exception ends only the current paint; the run loop keeps going and paints again next
      // frame.
      ex.printStackTrace();
      ex.toString();
    }

    if ( debugLog )
      System.out.println( " end  paint  " );
  }

  /**
   * Get current time
   * @return time
   */
  public static long nowMillis()
  {
    // When the clock reads lower than the previous call, one millisecond past the previous value
    // is returned instead. With a previous value of 1000 and a reading of 990, the result is 1001.
    prevTimeMillis = currentTimeMillis;
    currentTimeMillis = System.currentTimeMillis();
    if ( currentTimeMillis < prevTimeMillis )
    {
      prevTimeMillis = prevTimeMillis + 1;
      return prevTimeMillis;
    }
    else
      return currentTimeMillis;
  }

  /**
   * Thread run method
   */
  public final void run()
  {
    // Only the first call of run runs the game loop.
    if ( started )
      return; // no multiple starts!

    // The map exists before any state runs, because openMenu, updateState and paint all call into
    // it.
    map = new GameMap();
    started = true;

    repaintCounter = 0;
    System.gc();

    long startTime = 0;
    long sleepTime = 0;
    // The logo sprite must be loaded before the first paint, which is in STATE_LOGO.
    logoImage = new TileSet();
    loadSprite( logoImage, "logo.frm" );

    gameState = STATE_LOGO;
    while ( gameState != STATE_END )
    {
      if ( lastState != gameState )
      {
        lastState = gameState;
      }

      // While hidden, the loop only yields: it neither repaints nor advances frameCount.
      if ( paused )
      {
        Thread.yield();
        continue;
      }

      // minimal frame duration in milliseconds
      int frameTime = ( 60 );
      if ( gameState == STATE_BRIEFING )
      {
        frameTime = ( 20 );
      }

      sleepTime = 0;

      startTime = nowMillis();
      repaint();

      // After the first 31 frames since start or since hideNotify, serviceRepaints makes each
      // paint finish within the frame, so the measured time includes drawing.
      if ( repaintCounter > 30 )
      {
        serviceRepaints();
      }
      else
      {
        repaintCounter++;
      }

      sleepTime = nowMillis() - startTime;

      // Yields until the minimum frame time has passed. A frame that already took longer starts
      // the next one at once.
      while ( sleepTime < frameTime )
      {
        Thread.yield();
        sleepTime = nowMillis() - startTime;
      }

      // frameCount is the clock for reload timing, hit feedback and the score-screen blink.
      frameCount++;
    }

    // Reached once the state becomes STATE_END, which only a confirmed quit sets.
    EA_MoHA_MIDlet.midlet.destroyApp( false );
    ( (MIDlet)EA_MoHA_MIDlet.midlet ).notifyDestroyed();
  }

  private static String getString( int id )
  {
    // After the logo state this returns Russian text when that locale was chosen, because the
    // table was overwritten.
    return Texts.strings[id];
  }

  /**
   * Split a text into lines separated by '|'
   * 
   * @param textId
   *          string to load
   */
  public static void loadText( int textId )
  {
    // Splits the text on '|', so n separators give n + 1 lines. Start and end indexes are packed
    // into 16 bits each, so they fit only while they stay below 65536.
    String value = getString( textId );

    int startLine = 0;
    lineCount = 0;
    char ch;
    int i;
    for ( i = 0; i < value.length(); i++ )
    {
      ch = value.charAt( i );

      if ( ch == '|' )
      {
        lineOffsets[lineCount++] = startLine + ( i << 16 );
        startLine = i + 1;
      }
    }

    // The text after the last '|' (or the whole text if there is none) becomes the last line, so
    // an empty string still gives one empty line.
    lineOffsets[lineCount++] = startLine + ( i << 16 );

    // mission briefings are revealed character by character
    if ( textId >= 64 && textId <= 69 )
    {
      visibleChars = 0;
    }
    else
      visibleChars = 255;
  }

  /**
   * Draw text block
   * 
   * @param g
   *          graphics
   * @param textId
   *          string to draw
   * @param offset
   *          scroll offset in pixels
   * @param height
   *          height of the visible area
   * @param baseY
   *          y position on screen
   */
  public static void drawTextBlock( Graphics g, int textId, int offset, int height, int baseY )
  {
    // Briefing text is left-aligned at x 2; all other text is centred on x 65.
    boolean left2right = gameState == STATE_BRIEFING;

    int startLine = offset / 10;
    int endLine = ( offset + height ) / 10;

    // fix boundaries
    if ( startLine < 0 )
    {
      startLine = 0;
    }

    if ( endLine >= lineCount )
    {
      endLine = lineCount - 1;
    }

    // The reveal count runs from the start of the first line in the window to the end of the last
    // one.
    int globalStart = lineOffsets[startLine] & 0xffff;
    int globalEnd = lineOffsets[endLine] >> 16;

    for ( int i = startLine; i <= endLine && i < lineCount; i++ )
    {
      int lend = lineOffsets[i] >> 16;
      int lstart = lineOffsets[i] & 0xffff;

      // Cuts each line at the reveal limit. With globalStart 0, visibleChars 5 and the line "hello
      // world", only "hello" is drawn, and later lines that start past the limit are skipped.
      if ( lend - globalStart > visibleChars )
        lend = globalStart + visibleChars;

      if ( lstart >= lend )
        continue;

      char[] buf = new char[lend - lstart];

      String orig = getString( textId );
      orig.getChars( lstart, lend, buf, 0 );

      String tmp = null;

      // A line holding only '^' is replaced by a version line built from the MIDlet-Version
      // application property. The Russian branch uses its own prefix.
      if ( buf.length == 1 && buf[0] == '^' )
      {
        // use version from jad file

        if ( locale.compareTo( "ru" ) == 0 )
        {
          tmp = "\u0412\u0435\u0440\u0441\u0438\u044f "
                  + ( (MIDlet)EA_MoHA_MIDlet.midlet ).getAppProperty("MIDlet-Version");
        }
        else
        {
          tmp = "Version " + ( (MIDlet)EA_MoHA_MIDlet.midlet ).getAppProperty("MIDlet-Version") ;
        }
      }
      else
        tmp = new String( buf );

      if ( left2right == false )
        drawString( g, tmp, 65, i * 10 - offset + baseY, Graphics.HCENTER | Graphics.TOP );
      else
      {
        drawString( g, tmp, 2, i * 10 - offset + baseY, Graphics.TOP | Graphics.LEFT );
      }
    }

    // scrollText uses this to decide whether DOWN completes the reveal or scrolls.
    textFits = ( globalEnd - globalStart <= visibleChars );
  }

  /**
   * The game's world data input stream
   */
  public static InputStream dataStream;

  /**
   * Open the resource
   * 
   * @param fileName
   *          - the name of the resource
   */
  public static void openResource( String fileName )
  {
    // Uses an absolute resource path. getResourceAsStream returns null when the file does not
    // exist.
    dataStream = new String().getClass().getResourceAsStream(
        "/" + fileName );
  }

  /**
   * Close the resource stream
   */
  public static void closeResource()
  {
    try
    {
      // Errors are ignored, including a null stream, and the field is cleared either way.
      dataStream.close();
    }
    catch ( Exception ex )
    {
    }
    dataStream = null;
  }

  /**
   * Read 16-bit integer from stream
   * 
   * @return value read, 0 on error
   */
  public static short readShort()
  {
    short s = 0;
    try
    {
      // Reads two bytes, lowest first. Java evaluates the left operand first, so bytes 0x34 and
      // 0x12 give 0x1234. An exception gives 0, while end of stream reads -1, which masks to 0xff.
      s = (short)( ( dataStream.read() & 0xff ) + ( ( dataStream.read() & 0xff ) << 8 ) );
    }
    catch ( Exception ex )
    {
    }
    return s;
  }

  /**
   * Read byte from stream
   * 
   * @return byte read
   */
  public static byte readByte()
  {
    byte b = 0;
    try
    {
      // The byte is cast as read, so values above 127 come back negative.
      b = (byte)( dataStream.read() & 0xff );
    }
    catch ( Exception ex )
    {
    }
    return b;
  }

  /**
   * Read a buffer of bytes from the stream
   * 
   * @param b
   *          array of bytes to fill
   */
  public static void readBytes( byte[] b )
  {
    try
    {
      // readFully keeps reading until the array is full. An EOFException or any other error is
      // swallowed and leaves the rest of the array as it was.
      new DataInputStream( dataStream ).readFully( b );
    }
    catch ( Exception ex )
    {
    }
  }

  /**
   * Read a range of bytes from the stream
   * 
   * @param b
   *          array of bytes
   * @param pos
   *          offset in the array
   * @param len
   *          length to read
   */
  public static void readBytesRange( byte[] b, int pos, int len )
  {
    try
    {
      // Fills len bytes starting at pos, with the same error handling as readBytes.
      new DataInputStream( dataStream ).readFully( b, pos, len );
    }
    catch ( Exception ex )
    {
    }
  }

  /**
   * Read integer buffer
   * 
   * @param ints
   *          integer array
   * @param count
   */
  public static void readInts( int[] ints, int count )
  {
    int j, k, l, i0;

    for ( int i = 0; i < count; i++ )
    {
      i0 = j = k = l = 0;

      try
      {
        i0 = dataStream.read() & 0xff;
        j = dataStream.read() & 0xff;
        k = dataStream.read() & 0xff;
        l = dataStream.read() & 0xff;
      }
      catch ( Exception ex )
      {
      }

      // Each value is four bytes, lowest first: 01 00 00 00 gives 1. A value that fails partway
      // keeps the bytes read before the error, with zero in the rest.
      ints[i] = l << 24 | k << 16 | j << 8 | i0;
    }
  }

  /**
   * Read boolean from stream
   * 
   * @return boolean value
   */
  public static boolean readBoolean()
  {
    // Only a byte equal to 1 is true; every other value, including 2 or 0xff, is false.
    if ( readByte() == 1 )
      return true;

    return false;
  }

  /**
   * Read integer from stream
   * 
   * @return integer value read, 0 on error
   */
  public static int readInt()
  {
    int v = 0;

    try
    {
      int i = dataStream.read() & 0xff;
      int j = dataStream.read() & 0xff;
      int k = dataStream.read() & 0xff;
      int l = dataStream.read() & 0xff;
      // Same byte order as readInts, lowest byte first. Any exception gives 0.
      v = l << 24 | k << 16 | j << 8 | i;
    }
    catch ( Exception ex )
    {
    }

    return v;
  }

  /**
   * Load app config from application's RMS
   */
  private static void loadSettings()
  {

    try
    {
      // Opens the store, creating it if it is missing, and uses only the first record found. The
      // record holds unlockedLevels, a flags byte (1 music, 2 vibration, 4 hints) and six best
      // times of four bytes each, lowest byte first, 26 bytes in all.
      RecordStore rs = RecordStore.openRecordStore( "wwiiconf", true );
      RecordEnumeration en = rs.enumerateRecords( null, null, false );

      if ( en.hasNextElement() )
      {
        byte[] buf = rs.getRecord( en.nextRecordId() );
        int pos = 0;

        // With no record, every field keeps its default. An exception partway through leaves the
        // fields already read and skips closing the store.
        unlockedLevels = buf[pos++];

        musicEnabled = ( buf[pos] & 1 ) != 0;
        vibrationEnabled = ( buf[pos] & 2 ) != 0;
        hintsEnabled = ( buf[pos] & 4 ) != 0;
        pos++;

        for ( int i = 0; i < bestTimes.length; i++ )
        {
          int x = ( buf[pos++] & 0xff ) + ( ( buf[pos++] & 0xff ) << 8 )
                    + ( ( buf[pos++] & 0xff ) << 16 )
                    + ( ( buf[pos++] & 0xff ) << 24 );

          bestTimes[i] = x;
        }
      }

      rs.closeRecordStore();

    }
    catch ( Exception ex )
    {
    }
  }

  /**
   * Save config to application's RMS
   */
  private static void saveSettings()
  {
    try
    {
      // The whole store is deleted first, so it never holds more than the one record written
      // below; failure is ignored, for example on first run.
      RecordStore.deleteRecordStore( "wwiiconf" );
    }
    catch ( Exception ex )
    {
    }

    try
    {
      RecordStore rs = RecordStore.openRecordStore( "wwiiconf", true );

      // 1 + 1 + 6 * 4 = 26 bytes, the layout loadSettings expects.
      int BUF_SIZE = 1 + 1 + bestTimes.length * 4;

      byte[] buf = new byte[BUF_SIZE];

      int pos = 0;

      buf[pos++] = (byte)unlockedLevels;

      buf[pos] = 0;

      if ( musicEnabled )
        buf[pos] |= 1;
      if ( vibrationEnabled )
        buf[pos] |= 2;
      if ( hintsEnabled )
        buf[pos] |= 4;

      pos++;

      // best times, least significant byte first
      for ( int i = 0; i < bestTimes.length; i++, pos += 4 )
      {
        int x = bestTimes[i];

        // A time of 125 is written as 7D 00 00 00.
        buf[pos] = (byte)( x & 0xff );
        buf[pos + 1] = (byte)( ( x >> 8 ) & 0xff );
        buf[pos + 2] = (byte)( ( x >> 16 ) & 0xff );
        buf[pos + 3] = (byte)( ( x >> 24 ) & 0xff );
      }

      rs.addRecord( buf, 0, buf.length );

      rs.closeRecordStore();

    }
    catch ( Exception ex )
    {
    }
  }

  /**
   * Draw status panel
   * 
   * @param g
   *          graphics
   */
  private void drawHud( Graphics g )
  {

    // The panel takes the top 24 pixels of the screen, with the icon image at its right.
    g.setColor( 0, 0, 0 );
    g.fillRect( 0, 0, 130, 24 );

    g.drawImage( iconImage, 103, 3, 0 );

    String str = "";

    int weapon = player.activeWeapon;

    // Weapon 1 shows its ammo as at least two digits, so 7 shows as "07". Every other weapon shows
    // one sprite per unit, 4 pixels apart, so 3 units sit at x 5, 9 and 13.
    int ammo = player.ammo[weapon];
    switch ( weapon )
    {
      case 1:
        // ammo shown as a two digit number
        if ( ammo < 10 )
          str += "0";
        str += ammo;
        drawString( g, str, 6, 8, Graphics.TOP | Graphics.LEFT );
        break;

      default:
        // one icon per unit of ammo
        for ( int i = 0; i < ammo; i++ )
        {
          byte step = 4;
          sprites[SPRITE_MENU].draw( g, 6, 5 + i * step, 5, 0, true, 0 );
        }
    }

    // Only weapons 0 and 1 have an icon, frames 0 and 1 of the weapon sprite set.
    switch ( weapon )
    {
      case 0:
        sprites[SPRITE_ICON].draw( g, 0, 32, 8, 0, true, 0 );
        break;

      case 1:
        sprites[SPRITE_ICON].draw( g, 1, 33, 3, 0, true, 0 );
        break;

      default:
        break;

    }

    // Draws the panel border and the dividers at x 25 and x 90.
    g.setColor( 0xcacaca );
    g.drawLine( 0, 0, 130, 0 );
    g.drawLine( 0, 23, 130, 23 );
    g.drawLine( 0, 0, 0, 24 );
    g.drawLine( 129, 0, 129, 24 );
    g.drawLine( 90, 0, 90, 24 );
    g.drawLine( 25, 0, 25, 24 );
  }

  /**
   * Update states after finishing a mission
   */
  public static void finishMission()
  {
    // Whole seconds, after map.playTime is subtracted. 95,400 ms gives 95.
    elapsedSeconds = ( nowMillis() - GameMap.player.startTime - map.playTime ) / 1000;

    // The best time is replaced when none is stored yet (0) or when the new time is equal or
    // lower.
    if ( bestTimes[missionIndex] >= elapsedSeconds || bestTimes[missionIndex] == 0 )
      bestTimes[missionIndex] = (int)elapsedSeconds;

    // Finishing a mission unlocks the next one. The value is capped at 5, so finishing the last
    // mission keeps all six listed. Finishing mission 2 with one unlocked raises the count to 3.
    int nextUnlocked = missionIndex + 1;

    if ( nextUnlocked > 5 )
      nextUnlocked = 5;

    keyAction = 0;

    // Settings are written only when the unlock count rises.
    if ( nextUnlocked > unlockedLevels )
    {
      unlockedLevels = nextUnlocked;
      saveSettings();
    }

    // The last mission ends with track 5 and the others with track 3. The score screen then takes
    // the next key press.
    if ( missionIndex >= 5 )
      playSound( 5 );
    else
      playSound( 3 );

    gameState = STATE_SCORE;
  }

  /**
   * The two most recent readings taken by nowMillis.
   */
  public static long prevTimeMillis;
  public static long currentTimeMillis;
  /**
   * Time of the last playSound call, which spaces calls at least 200 ms apart; -1 before the first
   * call.
   */
  public static long lastSoundTime = -1;
  /**
   * Id of the track currently playing, or -1 after stopPlayer.
   */
  public static int currentSound = -1;

  private static int measureText( String s )
  {
    // Spaces count 5 pixels and every other character counts its glyph width plus 1, so "ab" with
    // glyph widths 4 and 5 measures 11. Characters above 0x0400 use the Cyrillic widths only in
    // the Russian locale, matching drawString.
    int stringWidth = 0;

    char ch = 0;

    for ( int i = 0; i < s.length(); i++ )
    {
      ch = s.charAt( i );

      if ( ch == ' ' )
        stringWidth += 5;
      else
      {
        if ( ( locale.compareTo( "ru" ) != 0 ) || ( ch <= 0x0400 ) )
        {
          stringWidth += sprites[SPRITE_FONT].widths[latinGlyphIndex[ch]] + 1;
        }
        else
        {
          stringWidth += sprites[SPRITE_FONT_RU].widths[cyrillicGlyphIndex[ch-0x0400-1]] + 1;
        }
      }
    }

    return stringWidth;
  }

  private static void drawString( Graphics g, String s, int x, int y, int align )
  {

    // The text is positioned from y + 8, with Latin glyphs drawn at that value plus 2 and Cyrillic
    // glyphs at that value minus 7.
    int dY = y + 8;
    int dX = x;

    // Centring subtracts half the measured width and right alignment subtracts all of it; a
    // 40-pixel string centred on x 65 starts at x 45.
    if ( ( align & Graphics.HCENTER ) != 0 )
      dX -= measureText( s ) >> 1;
    else if ( ( align & Graphics.RIGHT ) != 0 )
      dX -= measureText( s );

    char ch = 0;
    for ( int i = 0; i < s.length(); i++ )
    {
      ch = s.charAt( i );

      if ( ch == ' ' )
        dX += 5;
      else
      {
        if ( locale.compareTo( "ru" ) == 0 && ch > 0x0400 )
        {
          int glyph = cyrillicGlyphIndex[ch - 0x0400 - 1];
          
          sprites[SPRITE_FONT_RU].draw( g, glyph, dX, dY-7, 0, false, 0 );
          dX += sprites[SPRITE_FONT_RU].widths[glyph] + 1;
        }
        else
        {
          // A backquote is drawn with the double-quote glyph.
          if ( ch == '`' )
            ch = '\"';
          
          int glyph = latinGlyphIndex[ch];
          
          sprites[SPRITE_FONT].draw( g, glyph, dX, dY+2, 0, false, 0 );
          dX += sprites[SPRITE_FONT].widths[glyph] + 1;
        }
      }
    }
  }

  /**
   * Play a track
   * 
   * @param soundId
   *          track to play
   */
  public static void playSound( int soundId )
  {
    System.out.println( "Play sound " + soundId );

    // A different track stops and closes the current player so startTrack builds a new one.
    if ( currentSound != soundId )
      stopPlayer();

    // Busy-waits until at least 200 ms have passed since the previous call.
    if ( lastSoundTime != -1 )
    {
      while ( System.currentTimeMillis() - lastSoundTime < 200 )
        ;
    }

    lastSoundTime =     System.currentTimeMillis();

    // The timestamp is updated even when music is off; no player is created in that case.
    if ( !musicEnabled )
      return;

    // Only a track whose id differs from currentSound caused stopPlayer to run, so repeating the
    // same track restarts the existing player.
    if ( musicPlayer == null )
      startTrack( soundId );

    if ( musicPlayer != null )
    {
      try
      {
        musicPlayer.start();
      }
      catch ( Exception ex )
      {
        return;
      }
      // currentSound changes only after start succeeds; a failed start leaves it as it was.
      currentSound = soundId;
    }
  }

  private static void stopAudio()
  {
    // Stops and releases the current player.
    stopPlayer();
  }

  /**
   * The one player for all tracks; starting a different track always closes the previous one
   * first.
   */
  public static Player musicPlayer = null;

  private static void stopPlayer()
  {
    if ( musicPlayer == null )
      return;

    try
    {
      // Stop, deallocate and close each have their own try, so a failure in one step does not skip
      // the rest.
      musicPlayer.stop();
    }
    catch ( Exception ex )
    {
    }

    try
    {
      musicPlayer.deallocate();
    }
    catch ( Exception ex )
    {
    }

    try
    {
      musicPlayer.close();
    }
    catch ( Exception ex )
    {
    }

    // Clearing both fields makes the next playSound build a new player, for any id.
    musicPlayer = null;
    currentSound = -1;
  }

  public static void vibrate( int duration )
  {
    // Does nothing while vibration is switched off.
    if ( !vibrationEnabled )
      return;

    Display display = Display.getDisplay( EA_MoHA_MIDlet.midlet );
    display.vibrate( duration );
  }

  /**
   * Create the player for a given track
   * 
   * @param snd
   *          track to play
   */
  private static void startTrack( int snd )
  {
    String soundFilename = "";
    // Track ids 0 to 7 map to MIDI resources; any other id leaves the file name empty.
    switch ( snd )
    {
      case 0:
        soundFilename = "title.mid";
        break;
      case 1:
        soundFilename = "story.mid";
        break;
      case 2:
        soundFilename = "startlevel.mid";
        break;
      case 3:
        soundFilename = "lcomplete.mid";
        break;
      case 4:
        soundFilename = "mfailed.mid";
        break;
      case 5:
        soundFilename = "victory.mid";
        break;
      case 6:
        soundFilename = "pickup.mid";
        break;
      case 7:
        soundFilename = "shotgun.mid";
        break;
    }

    try
    {
      InputStream bis = new String().getClass().getResourceAsStream(
          "/" + soundFilename );

      // Any exception while creating or realizing the player leaves musicPlayer null, so playSound
      // skips start for that call.
      musicPlayer = Manager.createPlayer( bis, "audio/midi" );
      musicPlayer.realize();

    }
    catch ( Exception ex )
    {
      musicPlayer = null;
    }
  }

}
