/*
 * Drives the title and menu screens. enter clears the screen and picks screenState 0 (title
 * backdrop) or 1 (timed text page); update advances the timers and leaves for stage 2 on key bit
 * 16; handleInput moves cursorIndex through the current menuPage and dispatches selections; render
 * and paintOverlay draw the result. Pages run from 0 to 5: 0 is the main list, 1 options, 2 level
 * select, 3 a two-entry confirmation whose title and action follow subState, 4 an info page chosen
 * by pendingOption, and 5 a splash with one loaded image per index. menuItems and itemCounts hold
 * each page's text ids and entry counts, and cursorIndex must stay below the count of the page it
 * points into. Actions work through shared static state on MainCanvas, such as stage, currentLevel
 * and the world flags.
 */
import javax.microedition.lcdui.Image;

public final class MainMenu {
    /**
     * Flipped by update each time more than 500 ms has built up; render draws prompt 104 only
     * while it is true.
     */
    public boolean blinkOn;
    /**
     * -1 means there was no previous tick, so the first update after enter counts zero elapsed
     * time.
     */
    public long lastTickTime;
    public long blinkTimer;
    /**
     * Ranges from 0 to 5 and indexes the rows of itemCounts and menuItems.
     */
    public int menuPage;
    /**
     * First line handed to the painter's drawCentered on text pages; kept between 0 and
     * painter.itemCount.
     */
    public int scrollPos;
    public int cursorIndex;
    public int[] itemCounts;
    /**
     * Text ids per page, up to 7 each; rows 4 and 5 stay zero, since page 4 has no list and page 5
     * uses only itemCounts[5].
     */
    public int[][] menuItems;
    public int screenState;
    public SpriteSheet backdrop;
    public long stateTimer;
    /**
     * Picks the confirmation title from labelIcons and decides what its two entries do; the flows
     * here set 1, 3 or 4.
     */
    public int subState;
    /**
     * On page 4, the info content to show (0 to 4); on the link confirmation, the splash index to
     * go back to on cancel.
     */
    public int pendingOption;
    public FontRenderer painter;
    public int[] labelIcons;
    /**
     * Image shown on the splash page; dropped before each new load so only one is held.
     */
    public Image loadedImage;

    /**
     * initMenuItems reads the sound, vibrate, sfx, mode and unlock settings from MainCanvas here,
     * so those must be set before the menu is built.
     */
    public MainMenu() {
        itemCounts = new int[6];
        menuItems = new int[6][7];
        labelIcons = new int[5];
        painter = MainCanvas.textRenderer;
        backdrop = MainCanvas.spriteSheets[7];
        initMenuItems();
    }

    public final void enter(boolean fromTitle) {
        MainCanvas.setColor(0, 0, 0);
        MainCanvas.fillRectangle(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (fromTitle) {
            // The title image loads only on the first entry; later entries reuse it.
            if (backdrop.sheetImage == null) {
                backdrop.loadImage("/title.png");
            }
            screenState = 0;
        } else {
            screenState = 1;
            MainCanvas.world.silverTimes = true;
            MainCanvas.saveData.promptShown = true;
        }
        // All timers restart, so the blink and the 4-second text step begin fresh on each entry.
        lastTickTime = -1L;
        blinkTimer = 0L;
        stateTimer = 0L;
        SoundPlayer.play(11);
    }

    public final void handleInput() {
        // Key bit 8192 steps back: on any page but 0 it returns one level, and on page 0 it leaves
        // demo mode.
        if (MainCanvas.isKeyPressed(8192)) {
            if (this.menuPage == 3 || this.menuPage == 2 || this.menuPage == 1 || this.menuPage == 5 || this.menuPage == 4) {
                // Cancelling the score-clearing confirmation (subState 3) returns to options, the
                // page that opened it.
                if (this.menuPage == 3 && this.subState == 3) {
                    this.menuPage = 1;
                    this.cursorIndex = 0;
                    MainCanvas.clearKeys();
                    return;
                }
                // Cancelling the link confirmation in mode 3 returns to the splash page on the
                // game that was picked; confirmGameLink stored it in pendingOption.
                if (this.menuPage == 3 && this.subState == 4 && MainCanvas.moreGamesMode == 3) {
                    this.menuPage = 5;
                    this.cursorIndex = this.pendingOption;
                    MainCanvas.clearKeys();
                    return;
                }
                // Leaving the splash drops its image and returns to the main list with the cursor
                // on index 4, where entry 125 sits whenever moreGamesMode is non-zero.
                if (this.menuPage == 5) {
                    loadedImage = null;
                    System.gc();
                    this.menuPage = 0;
                    this.cursorIndex = 4;
                    MainCanvas.clearKeys();
                    MainCanvas.world.goldTimes = true;
                    return;
                }
                // Any other sub-page goes back to the main list through reset, which also turns
                // demo mode back on.
                this.reset();
                MainCanvas.clearKeys();
                return;
            }
            // On the main page it sets the same world flags as startSelectedLevel and clears the
            // world, but leaves stage unchanged.
            MainCanvas.demoMode = false;
            MainCanvas.world.clearWorld();
            MainCanvas.world.goldTimes = true;
            MainCanvas.world.silverTimes = false;
            MainCanvas.saveData.promptShown = false;
            MainCanvas.clearKeys();
        } else {
            // The info page reads its keys in updateScroll and returns before the cursor logic
            // runs.
            if (this.menuPage == 4) {
                this.updateScroll();
                return;
            }
            // Key bit 1 steps the cursor back and bit 2 forward, wrapping at both ends: with 6
            // main entries, back from 0 gives 5 and forward from 5 gives 0.
            if (MainCanvas.isKeyPressed(1)) {
                // On the splash page the cursor is the image index, so only bit 16384 moves it.
                if (this.menuPage != 5) {
                    --this.cursorIndex;
                    if (this.cursorIndex < 0) {
                        this.cursorIndex = this.itemCounts[this.menuPage] - 1;
                    }
                }
                MainCanvas.releaseKey(1);
            }
            if (MainCanvas.isKeyPressed(2) && this.menuPage != 5) {
                ++this.cursorIndex;
                if (this.cursorIndex == this.itemCounts[this.menuPage]) {
                    this.cursorIndex = 0;
                }
                MainCanvas.releaseKey(2);
            }
            // Key bit 16 activates the selected entry on every page reaching this point, which
            // excludes page 4.
            if (MainCanvas.isKeyPressed(16)) {
                this.activateItem();
                MainCanvas.clearKeys();
            }
            // Key bit 16384 also activates, except on the splash, where it cycles through its 3
            // slots: indexes 0 and 1 load /game_0.png and /game_1.png, and index 2 loads
            // /logo.png.
            if (MainCanvas.isKeyPressed(16384)) {
                if (this.menuPage != 5) {
                    this.activateItem();
                } else {
                    ++this.cursorIndex;
                    if (this.cursorIndex == this.itemCounts[this.menuPage]) {
                        this.cursorIndex = 0;
                    }
                    // The old image is released and a collection is requested before the next
                    // load, keeping only one splash image in memory.
                    loadedImage = null;
                    System.gc();
                    // A failed load is swallowed and leaves loadedImage null.
                    try {
                        if (this.cursorIndex < 2) {
                            loadedImage = Image.createImage("/game_" + this.cursorIndex + ".png");
                        } else {
                            loadedImage = Image.createImage("/logo.png");
                        }
                    } catch (Exception ex2) {
                    }
                }
                MainCanvas.clearKeys();
            }
        }
    }

    public final void update() {
        long elapsed = 0L;
        final long timeMillis = MainCanvas.getTimeMillis();
        // The first call after enter sees lastTickTime -1 and counts 0 ms.
        if (this.lastTickTime != -1L) {
            elapsed = timeMillis - this.lastTickTime;
        }
        switch (this.screenState) {
            case 1: {
                this.stateTimer += elapsed;
                if (this.stateTimer > 4000L) {
                    this.painter.setStyle((byte) 1, 0);
                    if (this.scrollPos == this.painter.itemCount) {
                        this.scrollPos = 0;
                    }
                    else if (painter.wrap) {
                        scrollPos++;
                        // The clamp stops scrollPos at itemCount: with itemCount 5 it rests at 5,
                        // and the next 4-second step sets it to 0.
                        if (scrollPos > painter.itemCount) scrollPos--;
                    }
                    this.stateTimer = 0L;
                    break;
                }
                break;
            }
        }
        this.blinkTimer += elapsed;
        // Any time past 500 ms is dropped when the timer resets, so each blink phase lasts at
        // least 500 ms plus part of a tick.
        if (this.blinkTimer > 500L) {
            this.blinkTimer = 0L;
            this.blinkOn = !this.blinkOn;
        }
        this.lastTickTime = timeMillis;
        // Key bit 16 leaves for stage 2 and stops the sound; a currentLevel of -1 becomes 0, and
        // otherwise a present save sets levelFailed.
        if (MainCanvas.isKeyPressed(16)) {
            if (MainCanvas.currentLevel == -1) {
                MainCanvas.currentLevel = 0;
            } else if (MainCanvas.saveData.hasSave) {
                MainCanvas.levelFailed = true;
            }
            MainCanvas.stage = 2;
            SoundPlayer.stop();
            MainCanvas.releaseKey(16);
        }
    }

	/**
	 * Pages 4 and 5 have their own drawing, while the rest draw a list of itemCounts entries
	 * centred on screen, with the selected entry underlined and soft-key labels 113 and 115.
	 */
	public final void paintOverlay(Viewport viewport) {
		if (this.menuPage == 4) {
			this.drawInfoPage(viewport);
			return;
		}
		if (this.menuPage == 5) {
			this.drawSplash(viewport);
			return;
		}
		// drawBottomBar fills with whatever colour was last set.
		drawBottomBar();
		int listOffset = 10;
		// The confirmation page draws its title, labelIcons[subState], above the list and moves
		// the list down by three line pitches minus 5.
		if (this.menuPage == 3) {
			this.painter.setStyle((byte) 0, 0);
			this.painter.drawIcon(this.labelIcons[this.subState], viewport.width - 10, viewport.height);
			this.painter.drawCentered(0, viewport.width >> 1, viewport.top + 40, 8, viewport);
			listOffset = (this.painter.lineHeight + this.painter.spacing) * 3 - 5;
		}
		this.painter.setStyle((byte) 0, 3);
		// listHeight is the entries' total pitch minus two spacings, and the list starts at
		// (screenHeight - listHeight) / 2; for example, 6 entries with lineHeight 12 and spacing 4
		// give 6*16 - 8 = 88.
		final int listHeight = this.itemCounts[this.menuPage] * (this.painter.lineHeight + this.painter.spacing) - 2 * this.painter.spacing;
		for (int i = 0; i < this.itemCounts[this.menuPage]; i++) {
			this.painter.setStyle((byte) 0, 3);
			// The value drawItemText returns is used as the text width when sizing the underline.
			int textWidth = this.painter.drawItemText(this.menuItems[this.menuPage][i], MainCanvas.screenWidth >> 1, (MainCanvas.screenHeight - listHeight >> 1) + i * (this.painter.lineHeight + this.painter.spacing) + listOffset, 12, viewport, -1, false);
			if (i == this.cursorIndex) {
				// underline the selected entry
				textWidth += 8;
				MainCanvas.setColor(231, 211, 132);
				final int lineY = (MainCanvas.screenHeight - listHeight >> 1) + i * (this.painter.lineHeight + this.painter.spacing) + listOffset + 10;
				MainCanvas.drawLineSegment(MainCanvas.screenWidth - textWidth >> 1, lineY, (MainCanvas.screenWidth - textWidth >> 1) + textWidth, lineY);
			}
		}
		MainCanvas.drawSoftKeyLabels(113, 115);
	}

    private void initMenuItems() {
        // main page; entry 125 only when moreGamesMode is set
        if (MainCanvas.moreGamesMode != 0) {
            menuItems[0][0] = 110;
            menuItems[0][1] = 58;
            menuItems[0][2] = 57;
            menuItems[0][3] = 53;
            menuItems[0][4] = 125;
            menuItems[0][5] = 55;
            menuItems[0][6] = 54;
            itemCounts[0] = 7;
        } else {
            // Without entry 125 the main list has 6 entries, and 55 and 54 move to indexes 4 and
            // 5.
            menuItems[0][0] = 110;
            menuItems[0][1] = 58;
            menuItems[0][2] = 57;
            menuItems[0][3] = 53;
            menuItems[0][4] = 55;
            menuItems[0][5] = 54;
            itemCounts[0] = 6;
        }

        // confirmation page: 74 confirms, 75 cancels
        menuItems[3][0] = 74;
        menuItems[3][1] = 75;
        itemCounts[3] = 2;

        // options page
        menuItems[1][0] = MainCanvas.soundEnabled ? 47 : 48;
        menuItems[1][1] = MainCanvas.vibrateEnabled ? 49 : 50;
        menuItems[1][2] = MainCanvas.sfxEnabled ? 51 : 52;
        menuItems[1][3] = 59;
        itemCounts[1] = 4;

        // level select page
        menuItems[2][0] = 98;
        menuItems[2][1] = 99;
        menuItems[2][2] = 100;
        menuItems[2][3] = 101;
        menuItems[2][4] = 102;
        menuItems[2][5] = 103;
        // All six level ids are set, but only levelsUnlocked of them are listed; activateMainItem
        // recomputes this count on each visit.
        itemCounts[2] = MainCanvas.levelsUnlocked;

        // Page 5 has no text entries; its 3 slots are the two game images and the logo.
        itemCounts[5] = 3;

        // titles of the confirmation page, indexed by subState
        labelIcons[0] = 79;
        labelIcons[1] = 79;
        labelIcons[2] = 76;
        labelIcons[3] = 80;
        labelIcons[4] = 127;
    }

    /**
     * Returns to the main list with demo mode on and the world cleared; many of the cancel paths
     * end here.
     */
    public final void reset() {
        MainCanvas.demoMode = true;
        MainCanvas.world.clearWorld();
        MainCanvas.world.goldTimes = true;
        menuPage = 0;
        cursorIndex = 0;
        painter.setStyle((byte) 0, 0);
        scrollPos = 0;
    }

    /**
     * Info pages 0 and 1 show text 34 or 35 starting at line scrollPos, between y 77 and 75 px
     * above the bottom, with scroll arrows underneath.
     */
    private void drawScrollingText(Viewport viewport) {
        int textId;
        if (pendingOption == 0) {
            textId = 34;
        } else {
            textId = 35;
        }
        // The text area's height: on a 320-px-high screen, 320 - 77 - 75 = 168.
        final int textHeight =  MainCanvas.screenHeight - 77 - 75;
        this.painter.setStyle((byte) 1, 0);
        this.painter.drawIcon(textId, 220, textHeight);
        this.painter.drawCentered(scrollPos, viewport.width + viewport.left >> 1, 77, 12, viewport);
        this.painter.drawScrollArrows(viewport.width + viewport.left >> 1, MainCanvas.screenHeight - 75 + 12, viewport);
    }

    /**
     * Lists the six best times, skipping negative slots, which clearScores uses to mark an empty
     * slot; each row holds the level id 98 + i, a medal and the number.
     */
    private void drawScores(Viewport viewport) {
        this.painter.setStyle((byte) 1, 0);
        for (int i = 0; i < 6; ++i) {
            if (MainCanvas.bestTimes[i] >= 0L) {
                // Rows are 2*lineHeight - 12 apart from top + 40; with lineHeight 14, row 3 sits
                // at top + 40 + 48.
                painter.drawItemText(98 + i, 13, 40 + viewport.top + i * ((painter.lineHeight << 1) - 12), 2, viewport, -1, false);
                MainCanvas.drawRankMedal(true, i, 139, 40 + viewport.top + i * ((this.painter.lineHeight << 1) - 12), 0L);
                final String string = String.valueOf(MainCanvas.bestTimes[i]);
                this.painter.drawString(string, viewport.width + viewport.left - 25 - 20, 40 + viewport.top + i * ((this.painter.lineHeight << 1) - 12), 1, viewport, -1, false);
            }
        }
    }

    /**
     * pendingOption picks the content: 0 and 1 are timed text, 2 is scores, and 3 and 4 are fixed
     * text under title 126 or 127.
     */
    private void drawInfoPage(Viewport viewport) {
        drawBottomBar();
        MainCanvas.drawSoftKeyLabels(113, -1);
        switch (pendingOption) {
            case 0:
            case 1: {
                this.drawScrollingText(viewport);
                return;
            }
            case 2: {
                this.drawScores(viewport);
                MainCanvas.drawSoftKeyLabels(113, -1);
                return;
            }
            case 3: {
                this.painter.setStyle((byte) 1, 0);
                this.painter.drawIcon(126, viewport.width + viewport.left - 20, viewport.height);
                this.painter.drawCentered(0, viewport.width + viewport.left >> 1, -10 + viewport.top, 12, viewport);
                return;
            }
            case 4: {
                this.painter.setStyle((byte) 1, 0);
                this.painter.drawIcon(127, viewport.width + viewport.left - 20, viewport.height);
                this.painter.drawCentered(0, viewport.width + viewport.left >> 1, -10 + viewport.top, 12, viewport);
                break;
            }
        }
    }

    /**
     * Draws the background for screenState, then the blinking prompt 104 near the bottom while
     * blinkOn is true.
     */
    public final void render() {
        final Viewport viewport = MainCanvas.viewport;
        switch (screenState) {
            case 0: {
                backdrop.drawAt(0, 0);
                break;
            }
            case 1: {
                MainCanvas.setColor(0, 0, 0);
                MainCanvas.fillRectangle(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                final int textHeight = MainCanvas.screenHeight - 42 - 75;
                this.painter.setStyle((byte) 1, 0);
                this.painter.drawIcon(34, 220, textHeight);
                this.painter.drawCentered(scrollPos, viewport.width + viewport.left >> 1, 42, 12, viewport);
                // Frames 0 and 2 of sheet 8 are centred horizontally, the first near the top and
                // the second resting on the viewport's bottom edge.
                MainCanvas.spriteSheets[8].drawAtViewportOpt(0, (MainCanvas.screenWidth >> 1) - (MainCanvas.spriteSheets[8].frameWidths[0] >> 1), -10, 0, viewport, true);
                MainCanvas.spriteSheets[8].drawAtViewportOpt(2, (MainCanvas.screenWidth >> 1) - (MainCanvas.spriteSheets[8].frameWidths[2] >> 1), viewport.height + viewport.top - MainCanvas.spriteSheets[8].frameHeights[2], 0, viewport, true);
                break;
            }
        }
        if (this.blinkOn) {
            if (MainCanvas.localeIndex != 1) {
                painter.setStyle((byte) 0, 0);
            } else {
                painter.setStyle((byte) 1, 0);
            }
            this.painter.drawItemText(104, viewport.width + viewport.left >> 1, MainCanvas.screenHeight - 2, 24, viewport, -1, false);
        }
    }
    
    /**
     * Dispatches the selection by page; page 4 never reaches here, because handleInput sends it to
     * updateScroll.
     */
    private void activateItem() {
        switch (this.menuPage) {
            case 0: {
                this.activateMainItem();
                break;
            }
            case 1: {
                this.activateOptions();
                break;
            }
            case 2: {
                this.startSelectedLevel();
                break;
            }
            case 3: {
                this.activateConfirmation();
                break;
            }
            case 5:
                confirmGameLink();
        }
    }

    private void activateMainItem() {
        final int item = this.menuItems[0][this.cursorIndex];
        switch (item) {
            case 110: {
                this.menuPage = 2;
                // With flag 8 set, all six levels are listed; otherwise only levelsUnlocked are.
                if (MainCanvas.isFlagSet(8)) this.itemCounts[2] = 6;
                else this.itemCounts[2] = MainCanvas.levelsUnlocked;
                this.cursorIndex = 0;
                break;
            }
            case 57: {
                this.menuPage = 1;
                this.cursorIndex = 0;
                break;
            }
            // Ids 53, 55 and 58 open info page 4 with pendingOption 0, 1 and 2, and cursorIndex is
            // left unchanged.
            case 53: {
                this.menuPage = 4;
                this.pendingOption = 0;
                break;
            }
            case 55: {
                this.menuPage = 4;
                this.pendingOption = 1;
                break;
            }
            case 58: {
                this.menuPage = 4;
                this.pendingOption = 2;
                break;
            }
            // Id 125 depends on moreGamesMode: mode 1 opens info page 3, mode 3 opens the splash
            // at index 0, and any other mode goes straight to the link confirmation.
            case 125: {
                if (MainCanvas.moreGamesMode == 1) {
                    this.menuPage = 4;
                    this.pendingOption = 3;
                    return;
                }
                if (MainCanvas.moreGamesMode == 3) {
                    this.loadedImage = null;
                    System.gc();
                    this.menuPage = 5;
                    this.cursorIndex = 0;
                    try {
                        this.loadedImage = Image.createImage("/game_" + cursorIndex + ".png");
                    } catch (Exception ex) {
                    }
                    return;

                }
                this.menuPage = 3;
                this.cursorIndex = 0;
                this.subState = 4;
                break;
            }
            // Id 54 asks for confirmation under subState 1, with the cursor preset on entry 75;
            // confirming sets stage 13.
            case 54: {
                this.menuPage = 3;
                this.cursorIndex = 1;
                this.subState = 1;
                return;
            }
        }
    }

    /**
     * Takes the link for the current splash index, remembers that index in pendingOption for a
     * cancel, and opens the confirmation under subState 4.
     */
    private void confirmGameLink() {
        this.menuPage = 3;
        // moreGamesUris needs an entry for each splash index from 0 to 2.
        MainCanvas.moreGamesUri = MainCanvas.moreGamesUris[this.cursorIndex];
        this.pendingOption = this.cursorIndex;
        this.cursorIndex = 0;
        this.subState = 4;
        MainCanvas.world.goldTimes = true;
    }

    /**
     * Entry 74 runs the subState's action: 4 opens moreGamesUri, 3 clears the scores and resets,
     * and 1 sets stage 13. Entry 75 backs out: 3 returns to options, 4 returns to the splash in
     * mode 3 or to the main list otherwise, and 1 returns to the main list.
     */
    private void activateConfirmation() {
        if (this.menuItems[3][this.cursorIndex] == 74) {
            switch (this.subState) {
                case 4: {
                    try {
                        // notifyDestroyed follows platformRequest, so the MIDlet exits after
                        // handing off the link; an exception from either call is only printed, and
                        // the page stays open.
                        EA_MoHA_MIDlet.midlet.platformRequest(MainCanvas.moreGamesUri);
                        EA_MoHA_MIDlet.midlet.notifyDestroyed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 3: {
                    clearScores();
                    this.reset();
                    break;
                }
                case 1:
                    MainCanvas.stage = 13;
                    break;
            }
            return;
        }
        switch (this.subState) {
            case 3: {
                this.menuPage = 1;
                this.cursorIndex = 0;
                break;
            }
            case 4: {
                if (MainCanvas.moreGamesMode == 3) {
                    menuPage = 5;
                    MainCanvas.clearKeys();
                    cursorIndex = pendingOption;
                    break;
                }
                this.reset();
                break;
            }
            case 1: {
                this.reset();
                break;
            }
        }
    }

    private void activateOptions() {
        final int item = this.menuItems[1][this.cursorIndex];
        switch (item) {
            case 47:
            case 48: {
                // Toggling rewrites the entry's id in place so the list shows the new state;
                // turning sound on also plays sound 7.
                MainCanvas.soundEnabled = !MainCanvas.soundEnabled;
                if (MainCanvas.soundEnabled) {
                    this.menuItems[1][this.cursorIndex] = 47;
                    MainCanvas.playSound(7);
                    return;
                }
                this.menuItems[1][this.cursorIndex] = 48;
                return;
            }
            case 49:
            case 50: {
                MainCanvas.vibrateEnabled = !MainCanvas.vibrateEnabled;
                // Turning vibration on calls stopAudio, and turning it off only changes the id.
                if (MainCanvas.vibrateEnabled) {
                    this.menuItems[1][this.cursorIndex] = 49;
                    MainCanvas.stopAudio();
                    return;
                }
                this.menuItems[1][this.cursorIndex] = 50;
                break;
            }
            case 51: case 52:
                MainCanvas.sfxEnabled = !MainCanvas.sfxEnabled;
                if (MainCanvas.sfxEnabled) {
                    this.menuItems[1][this.cursorIndex] = 51;
                    return;
                }
                this.menuItems[1][this.cursorIndex] = 52;
                return;

            // Id 59 opens the score-clearing confirmation, subState 3, with the cursor on entry
            // 75.
            case 59:
                this.menuPage = 3;
                this.cursorIndex = 1;
                this.subState = 3;
                return;
        }
    }

    /**
     * On the level page, cursorIndex is the level number from 0 to 5; the method then switches to
     * stage 2, the same stage update uses to leave the title.
     */
    private void startSelectedLevel() {
        MainCanvas.demoMode = false;
        MainCanvas.world.clearWorld();
        MainCanvas.world.silverTimes = false;
        MainCanvas.saveData.promptShown = false;
        MainCanvas.world.goldTimes = true;
        MainCanvas.currentLevel = cursorIndex;
        SoundPlayer.stop();
        MainCanvas.clearKeys();
        MainCanvas.stage = 2;
    }

    private void drawSplash(Viewport viewport) {
        MainCanvas.setColor(0, 0, 0);
        MainCanvas.fillRectangle(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        int captionId;
        // Indexes 0 and 1 draw the game image centred at the top (anchor 17, HCENTER|TOP) with
        // caption 128; index 2 draws the logo at screen centre (anchor 3, HCENTER|VCENTER) with
        // caption 129.
        if (cursorIndex < 2) {
            MainCanvas.graphics.drawImage(this.loadedImage, MainCanvas.screenWidth >> 1, 0, 17);

            drawBottomBar();
            captionId = 128;
        } else {
            MainCanvas.graphics.drawImage(this.loadedImage, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 3);
            drawBottomBar();

            captionId = 129;
        }
        painter.setStyle((byte) 1, 0);
        painter.drawIcon(captionId, 230, 50);

        painter.drawCentered(0, viewport.width + viewport.left >> 1, MainCanvas.screenHeight - 64, 24, viewport);
        MainCanvas.drawSoftKeyLabels(113, 112);
    }

    /**
     * Key bit 16 or 2 advances one line while painter.wrap is true, up to itemCount, and key bit 1
     * goes back without going below 0.
     */
    private void updateScroll() {
        if (MainCanvas.isKeyPressed(16) || MainCanvas.isKeyPressed(2)) {
            if (painter.wrap) {
                scrollPos++;
                if (scrollPos > painter.itemCount) scrollPos--;
            }
        }
        if (MainCanvas.isKeyPressed(1)) {
            scrollPos--;
            if (scrollPos < 0) scrollPos = 0;
        }
        MainCanvas.clearKeys();
    }

    private static void drawBottomBar() {
        MainCanvas.fillRectangle(0, MainCanvas.screenHeight - 14, MainCanvas.screenWidth, 14);
    }

    /**
     * -1 marks a slot as empty, which drawScores skips.
     */
    private static void clearScores() {
        for (int i = 0; i < 6; ++i) {
            MainCanvas.bestTimes[i] = -1L;
        }
    }
}
