/*
 * Holds one level's tile map, collision data, scenery, items, patrolling sprites, hotspots and
 * moving markers, mostly in static arrays that each loadLevel call overwrites. loadLevel reads
 * everything from the level resource in a fixed order and ends with reset, which places the
 * player, snaps the camera and sorts the scenery by x. Each frame, update runs markers and
 * hotspots first, which may pause play for a hint. It then moves the player and camera, rebuilds
 * the visible lists and updates entities. paint draws background tiles, entities in a fixed layer
 * order, markers, foreground tiles and hint text from the lists that computeVisible built.
 * loadLevel must run before update or paint, since it assigns player and sprites.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMap {

	public static boolean firstLoad = true;

	/**
	 * Three shorts per edge; only the first of each triple is read in this class. 1200 entries
	 * hold 400 edges, so a larger edgeCount in the file throws ArrayIndexOutOfBoundsException.
	 */
	public static short[] edgeData = new short[1200];
	public static int edgeCount;
	/**
	 * Four shorts per zone, of which computeSnapDistance reads x, top and bottom; 384 entries hold
	 * 96 zones.
	 */
	public static short[] zoneData = new short[384];
	public static int zoneCount;
	public static GameState player;
	// Level Triggers
	public static short[] triggerData = new short[24];
	public static int triggerCount;
	// regions that fire the player's trigger when it stands fully inside an active one
	public static int[] regionMinX = new int[16];
	public static int[] regionMaxX = new int[16];
	public static int[]  regionMinY = new int[16];
	public static int[]  regionMaxY = new int[16];
	public static byte[] regionActive = new byte[16];
	public static int regionCount;
	
	public static int spriteCount;
	public static Sprite[] sprites;
	public static int objectCount;
	public static MapObject[] objects = new MapObject[64];
	public static int itemCount;
	/**
	 * Each entry packs an item's loaded x in the upper 16 bits and y in the lower 16, so both must
	 * lie in 0..65535 for restoreItemPosition to get them back.
	 */
	public static int[] itemKeys = new int[32];
	public static MapObject[] items = new MapObject[32];
	/**
	 * Index of the hotspot the player is inside this frame, or -1; cleared at the start of every
	 * update and after a hint is acknowledged.
	 */
	public int focusIndex;
	public short startTileX;
	public short startTileY;
	public int cameraX;
	public int cameraY;
	/**
	 * Camera destination from updateCamera; cameraX/cameraY only reach it at once when snapping,
	 * otherwise smoothCamera moves them toward it.
	 */
	public int targetX;
	public int targetY;
	/**
	 * Extra camera shift from kind-1 hotspots, zeroed each update so it lasts only while the
	 * player stays inside one.
	 */
	public int offsetX;
	public int offsetY;
	public int visibleSpriteCount;
	/**
	 * Rebuilt by computeVisible; each list holds at most 50 entries.
	 */
	public Sprite[] visibleSpriteList = new Sprite[50];
	public int visibleObjectCount;
	public MapObject[] visibleObjectList = new MapObject[50];
	public int visibleItemCount;
	public MapObject[] visibleItemList = new MapObject[50];
	/**
	 * Filled once on the first load: -1 everywhere except a fixed set of index-to-index pairs.
	 */
	public static byte[] tileAdjacency = new byte[128];
	public long frameStartTime;
	public long playTime;
	public static int hotspotCount;
	public long levelStartTime;
	/**
	 * Hotspot whose hint paintHotspotHint last drew; pendingAction keeps that hint on screen after
	 * the player leaves the hotspot.
	 */
	public int pendingFocus = -1;
	public boolean pendingAction;
	public TileSet tileSet;
	public int mapCols;
	public int mapRows;
	public byte[] tileIndices;
	/**
	 * Each entry packs a background frame in bits 0-7, an overlay frame in bits 8-15 and a
	 * foreground frame in bits 16-23, with 255 meaning none; tileIndices bytes index into it.
	 */
	public int[] tileTable = new int[140];
	// flags: low 3 bits hold the hotspot kind, 8 marks a visit, 16 marks it as acknowledged
	public static int[] hotspotFlags = new int[24];
	public static short[] hotspotLeft = new short[24];
	public static short[] hotspotRight = new short[24];
	public static short[] hotspotTop = new short[24];
	public static short[] hotspotBottom = new short[24];
	public static short[] hotspotState = new short[24];
	public static short[] hotspotInitialState = new short[24];
	public static int[] hotspotArg1 = new int[24];
	public static int[] hotspotArg2 = new int[24];
	/**
	 * Ten marker slots. pathState is 0 when free, 1 while moving and 2..6 while counting down
	 * after a stop.
	 */
	public int[] pathX = new int[10];
	public int[] pathY = new int[10];
	public int[] pathDirection = new int[10];
	public int[] pathState = new int[10];
	
	public final void startTimer () { frameStartTime = WarGameCanvas.nowMillis(); } 
	/**
	 * Adds the wall time since the last startTimer to playTime and asks for a HUD redraw.
	 */
	public final void pauseTimer () { playTime += WarGameCanvas.nowMillis() - frameStartTime;  WarGameCanvas.redrawHud = true; }
	
	
	 /**
	  * Matches obj by identity against the loaded items and unpacks its key, e.g. key 0x00300040
	  * gives x 48, y 64; an object not in the item list is left unchanged.
	  */
	 public static void restoreItemPosition(MapObject obj) {
	        for (int i = 0; i < itemCount; ++i) {
	            if (items[i] == obj) {
	                obj.x = itemKeys[i] >> 16 & '\uffff';
	                obj.y = itemKeys[i] & '\uffff';
	                return;
	            }
	        }
	    }
	
	// reads the level from l<levelNum>.bin
	public final void loadLevel (int levelNum) {
		// Runs once per program: the static flag stays false after this, so later loads reuse the
		// tile sprites already loaded.
		if (firstLoad) {
			for (int i = 0; i < tileAdjacency.length; ++i) {
			    tileAdjacency[i] = -1;
			}
			tileAdjacency[1] = 3;
			  tileAdjacency[14] = 15;
			  tileAdjacency[21] = 22;
			  tileAdjacency[24] = 33;
			  tileAdjacency[31] = 32;
			  tileAdjacency[38] = 49;
			  tileAdjacency[40] = 42;
			  tileAdjacency[44] = 54;
			  tileAdjacency[46] = 51;
			  tileAdjacency[50] = 52;
			  tileAdjacency[58] = 59;
			  tileAdjacency[61] = 62;
			  tileAdjacency[64] = 66;
			  tileAdjacency[70] = 69;
			  tileAdjacency[72] = 73;
			  tileAdjacency[78] = 80;
			  tileAdjacency[85] = 86;
			  tileAdjacency[87] = 88;
			  tileAdjacency[89] = 90;
			  tileAdjacency[95] = 100;
			  tileAdjacency[97] = 99;
			  tileAdjacency[101] = 103;
			  tileAdjacency[104] = 106;

			WarGameCanvas.tileSprites = new TileSet();
			WarGameCanvas.tileSprites.load("tiles.frm");

			WarGameCanvas.decodeTileSprites();
			WarGameCanvas.closeResource();
			firstLoad = false;
			tileSet = WarGameCanvas.tileSprites;
		}
		// Dropping the previous level's references before System.gc lets that memory be reclaimed
		// before the new arrays are allocated.
		if (sprites != null) {
    		for (int i = 0; i < sprites.length; i++)
    		{
    			sprites[i] = null;
    		}
    		sprites = null;
    	}
		
		if(objects != null) {
    		for (int i = 0; i < objects.length; i++)
    		{
    			objects[i] = null;
    		}
    	}
		
		if(items != null) {
    		for (int i = 0; i < items.length; i++)
    		{
    			items[i] = null;
    		}
    	}
		System.gc();
		// The reads below follow the level file's layout field by field; reordering or skipping
		// any of them misaligns everything after it.
		WarGameCanvas.openResource("l" + levelNum + ".bin");
		mapCols = WarGameCanvas.readByte();
		mapRows = WarGameCanvas.readByte();
		// Row-major grid: cell = row * mapCols + col, which is how paintTiles walks it.
		tileIndices = new byte[mapCols * mapRows];
		WarGameCanvas.readBytes(tileIndices);
		// Read as unsigned 0..255 but must not exceed 140, the length of tileTable.
		int tileTypeCount = WarGameCanvas.readByte() & 255;
		WarGameCanvas.readInts(tileTable, tileTypeCount);
		edgeCount = WarGameCanvas.readShort();

		int index;
		for (index = 0; index < edgeCount; ++index) {
		    edgeData[index * 3 + 0] = WarGameCanvas.readShort();
		    edgeData[index * 3 + 1] = WarGameCanvas.readShort();
		    edgeData[index * 3 + 2] = WarGameCanvas.readShort();
		}
		
		zoneCount = WarGameCanvas.readShort();

		for (index = 0; index < zoneCount; ++index) {
		    zoneData[index * 4 + 0] = WarGameCanvas.readShort();
		    zoneData[index * 4 + 1] = WarGameCanvas.readShort();
		    zoneData[index * 4 + 2] = WarGameCanvas.readShort();
		    zoneData[index * 4 + 3] = WarGameCanvas.readShort();
		}

		startTileX = WarGameCanvas.readShort();
		startTileY = WarGameCanvas.readShort();
		triggerCount = WarGameCanvas.readShort();
		triggerData = new short[triggerCount * 3];

		for (index = 0; index < triggerCount; ++index) {
		    triggerData[index * 3 + 0] = WarGameCanvas.readShort();
		    triggerData[index * 3 + 1] = WarGameCanvas.readShort();
		    triggerData[index * 3 + 2] = WarGameCanvas.readShort();
		}
		
		regionCount = WarGameCanvas.readShort();

		for (index = 0; index < regionCount; ++index) {
		    // Region rows are in tile units: y bytes times 24 and x bytes times 16. For example,
		    // bytes 3, 2, 5 give minY 72, maxY 96, minX 32, maxX 80.
		    regionMinY[index] = (WarGameCanvas.readByte() & 255) * 24;
		    regionMaxY[index] = regionMinY[index] + 24;
		    regionMinX[index] = (WarGameCanvas.readByte() & 255) * 16;
		    regionMaxX[index] = (WarGameCanvas.readByte() & 255) * 16;
		    regionActive[index] = WarGameCanvas.readByte();

		    // An active region's top moves 16 px down, so with the values above it spans y 88..96,
		    // the bottom 8 px of its row.
		    if (regionActive[index] == 1) {
		        regionMinY[index] += 16;
		    }
		}
		
		// Whatever position and facing the player holds after saveHome becomes its recorded start.
		WarGameCanvas.player.saveHome();
		WarGameCanvas.player.startX = WarGameCanvas.player.x;
		WarGameCanvas.player.startY = WarGameCanvas.player.y;
		WarGameCanvas.player.startDir = WarGameCanvas.player.facing;
		player = WarGameCanvas.player;
		spriteCount = WarGameCanvas.readShort();
		sprites = new Sprite[spriteCount];

		// leftX and rightX are read as offsets from the sprite's x and stored as absolute bounds;
		// computeVisible and updateMarkers use them.
		for (index = 0; index < spriteCount; ++index) {
		    sprites[index] = new Sprite();
		    sprites[index].kind = WarGameCanvas.readByte();
		    sprites[index].saveHome();
		    sprites[index].homeX = sprites[index].x;
		    sprites[index].homeY = sprites[index].y;
		    sprites[index].homeDir = sprites[index].facing;
		    sprites[index].leftX = WarGameCanvas.readShort() + sprites[index].x;
		    sprites[index].rightX = WarGameCanvas.readShort() + sprites[index].x;
		    sprites[index].rangeUp = WarGameCanvas.readByte() & 255;
		    sprites[index].rangeDown = WarGameCanvas.readByte() & 255;
		    sprites[index].rangeLeft = WarGameCanvas.readByte() & 255;
		    sprites[index].rangeRight = WarGameCanvas.readByte() & 255;
		    sprites[index].enabled = WarGameCanvas.readByte() == 1;
		    // One byte per sprite is read and discarded to stay aligned with the file.
		    WarGameCanvas.readByte();
		}

		objectCount = WarGameCanvas.readShort();

		for (index = 0; index < objectCount; ++index) {
			MapObject item = new MapObject();
			item.type = WarGameCanvas.readByte();
			item.x = WarGameCanvas.readShort();
			item.y = WarGameCanvas.readShort();
			WarGameCanvas.readByte();
			switch (item.type) {
		       case 5:
		           // High part from the file, low part from position. For example, byte 2 at x 10,
		           // y 20 gives 512 + 30 % 9 = 515.
		           item.value = (WarGameCanvas.readByte() << 8) + (item.x + item.y) % 9;
		            break;
		        case 0:
		            item.value = WarGameCanvas.readShort();
		            break;
		        case 6:
		            int count = 0;
		            // The tile index at the object's spot selects an edge, and the distance from
		            // the object's y to that edge's first value decides whether it stays type 6 or
		            // becomes type 20. For example, y 100 against 103 gives depth 3 and keeps type
		            // 6.
		            int edge = Terrain.tileIndexAt(item.x, item.y);
		            int depth;
		            if ((depth = item.y - edgeData[edge * 3]) < 0)
		            {
		                depth = -depth;
		            }

		            // too far from the ground edge below it
		            if (depth >= 5)
		            {
		            	item.type = 20;
		            }
		            break;
		        default:
		            break;
		    }

		    // objects holds 64 entries, which bounds objectCount.
		    objects[index] = item;
		}

		itemCount = WarGameCanvas.readShort();

		for (index = 0; index < itemCount; ++index) {
		    MapObject item = new MapObject();
		    item.type = WarGameCanvas.readByte();
		    item.x = WarGameCanvas.readShort();
		    item.y = WarGameCanvas.readShort();
		    WarGameCanvas.readByte();
		    switch (item.type) {
		        case 1:
		            item.value = WarGameCanvas.readShort();
		            break;
		        case 8:
		            // Java evaluates left to right, so the first short becomes the upper half; the
		            // second is sign-extended, so a negative one lowers the upper half by one.
		            item.value = (WarGameCanvas.readShort() << 16) + WarGameCanvas.readShort();
		            break;
		        case 9:
		            item.value = WarGameCanvas.readShort();
		            break;
		        default:
		            break;
		    }

		    items[index] = item;
		    // Records the spawn position that restoreItemPosition restores.
		    itemKeys[index] = (item.x << 16) + item.y;
		}

		hotspotCount = WarGameCanvas.readShort();

		for (index = 0; index < hotspotCount; ++index) {
		    // The raw byte carries the kind in its low 3 bits; reset later masks it with 7.
		    hotspotFlags[index] = WarGameCanvas.readByte();
		    hotspotLeft[index] = WarGameCanvas.readShort();
		    hotspotRight[index] = WarGameCanvas.readShort();
		    hotspotTop[index] = WarGameCanvas.readShort();
		    hotspotBottom[index] = WarGameCanvas.readShort();
		    hotspotState[index] = WarGameCanvas.readShort();
		    // Kept so a full reset can restore each hotspot's state.
		    hotspotInitialState[index] = hotspotState[index];
		    hotspotArg1[index] = WarGameCanvas.readShort();
		    hotspotArg2[index] = WarGameCanvas.readShort();
		}
		
		WarGameCanvas.closeResource();
		// A full reset also clears the timers, respawn point and hotspot marks.
		reset(true);
	}
	
	/**
	 * The player's whole bounding box must lie inside an active region. Only the first match fires
	 * per call, and it fires again on every frame the player stays there; regions whose flag is
	 * not 1 never fire.
	 */
	private static final void checkRegionTriggers () {
        for (int i = 0; i < regionCount; i++) {
        	int left = regionMinX[i];
        	int right = regionMaxX[i];
        	int top = regionMinY[i];
        	int bottom = regionMaxY[i];
            if (regionActive[i] == 1 && (player.boundLeft >= left && player.boundRight <= right) && (player.boundTop >= top && (player.boundBottom <= bottom))) {
                player.onTrigger();
                return;
            }
        }    
	}
	
	// view offset to position camera
	public final void updateCamera (boolean snap) {
		// With facing 0 the player sits 35 px from the view's left edge, otherwise 91 px; some
		// states shift the view further ahead or follow player.mount instead.
		if (player.state == 24 && WarGameCanvas.keyAction == WarGameCanvas.ACTION_POUND) {
			if (player.facing == 0) {
				targetX = player.x + 24;
			} else {
				targetX = player.x - 160;
			}
		} else if (player.state == 29 || player.state == 30) {
			if (player.facing == 0) {
				targetX = player.x;
			} else {
				targetX = player.x - 128;
			}
		} else if (player.state == 35) {
			targetX = player.mount.x - 65;
		} else if (player.facing == 0) {
			targetX = player.x - 35;
		} else {
			targetX = player.x - 91;
		}

		if (player.state != 5 && (player.state != 24 || player.stance != 5)) {
			if (player.state == 6) {
				// Lifting raises the view by twice liftHeight, e.g. liftHeight 5 gives y - 78.
				targetY = player.y - 68 - player.liftHeight * 2;
			} else if (player.state == 35) {
				targetY = player.mount.y - 76;
			} else {
				targetY = player.y - 76;
			}
		} else {
			targetY = player.y - 68;
		}

		// Hotspot offsets are added before clamping, so they cannot push the view past the map.
		targetX += offsetX;
		targetY += offsetY;
		// The view is 130 x 106 px and the map is mapCols * 16 by mapRows * 24 px. For example,
		// mapCols 40 caps targetX at 510; if the map is narrower than the view, the upper clamp
		// runs last and leaves a negative target.
		if (targetX < 0) {
			targetX = 0;
		}

		if (targetY < 0) {
			targetY = 0;
		}

    	if (targetX + 130 > mapCols * 16) {
    		targetX = mapCols * 16 - 130;
        }
    	if (targetY + 106 > mapRows * 24) {
    		targetY = mapRows * 24 - 106;
        }

		// Snapping also rebuilds the visible lists, since update does not run computeVisible again
		// before painting when the camera jumps here.
		if (snap) {
			cameraX = targetX;
			cameraY = targetY;
			computeVisible();
		}

	}

	// eases the camera toward its target
	public final void smoothCamera () {
		// In state 24 without the pound action, x moves 25 px per call and stops exactly on
		// target.
		if (player.state == 24 && WarGameCanvas.keyAction != WarGameCanvas.ACTION_POUND) {
			if (cameraX < targetX) {
				cameraX += 25;
				if (cameraX > targetX) {
					cameraX = targetX;
				}
			} else if (cameraX > targetX) {
				cameraX -= 25;
				if (cameraX < targetX) {
					cameraX = targetX;
				}
			}
		} else if (cameraX < targetX - 14) {
			cameraX += 7;
		} else if (cameraX > targetX + 14) {
			cameraX -= 7;
		} else {
			// New x is a 2:1 mix of target and camera: target 100, camera 90 gives (200 + 90) / 3
			// = 96.
			cameraX = (targetX * 2 + cameraX) / 3;
		}

		// Vertical movement is 7 px per call, clamped so it never overshoots.
		if (cameraY < targetY) {
			cameraY += 7;
			if (cameraY > targetY) {
				cameraY = targetY;
			}
		} else if (cameraY > targetY) {
			cameraY -= 7;
			if (cameraY < targetY) {
				cameraY = targetY;
			}
		}

	}
	
	/**
	 * Both kinds of reset clear camera offsets, focus, held hints and markers and set up every
	 * entity. Only a full reset also clears playTime, the respawn point, the level clock and
	 * hotspot marks.
	 */
	public final void reset (boolean fullReset) {
		System.gc();
		offsetX = 0;
		offsetY = 0;
		WarGameCanvas.keyAction = 0;
		focusIndex = -1;
		pendingFocus = -1;
		if (fullReset) {
			playTime = 0L;
			GameState.respawnX = -1;
			levelStartTime = WarGameCanvas.nowMillis();
		}
		// The player must be placed before updateCamera(true), because the camera target is
		// computed from the player's position.
		player.place(fullReset);
		updateCamera(true);

		for (int i = 0; i < spriteCount; i++) {
			sprites[i].reset();

		}

		for (int i = 0; i < objectCount; i++) {
			objects[i].setup(fullReset);
		}

		// keep scenery sorted by x so computeVisible can stop early
    	for(int i=0; i<objectCount-1; i++) {
    		for(int j =i+1; j<objectCount; j++) {
               	// Equal x values also swap, so objects sharing an x can change order.
               	if(objects[i].x >= objects[j].x) {
        			MapObject l = objects[i];
        			MapObject t = objects[j];
        			objects[i] = t;
        			objects[j] = l;
               	}
    		}
    	}
		
		for (int i = 0; i < itemCount; i++) {
			items[i].setup(fullReset);
		}

		for (int i = 0; i < hotspotCount; i++) {
			if (fullReset) {
				// Keeps only the kind bits, clearing the visit and acknowledged marks so the
				// hotspot's hint can show again.
				hotspotFlags[i] &= 7;
				hotspotState[i] = hotspotInitialState[i];
			}
		}

		// Frees all ten marker slots.
		for (int i = 0; i < 10; i++) {
			pathState[i] = 0;
		}

		WarGameCanvas.redrawHud = true;
		WarGameCanvas.alertState = 0;
		WarGameCanvas.hitFlash = 0;
		System.gc();
	}
	
	// collects the objects, items and sprites inside the view plus a margin around it
	private void computeVisible () {
		// Margins are 65 px on each side and 26 px above and below, plus 16 more below. For
		// example, camera (100, 50) gives x 35..295 and y 24..198.
		int left = cameraX - 65;
		int top = cameraY - 26;
		int right = cameraX + 130 + 65;
		int bottom = cameraY + 106 + 26 + 16;
		visibleObjectCount = 0;
		int start = objectCount;

		int i;
		// Relies on the x-sorted order from reset: the first object at or past left starts the
		// scan, and the loop below stops at the first one past right.
		for (i = 0; i < objectCount; ++i)
		{
    		if (objects[i].x >= left)
    		{
    			start = i;
    			break;
    	    }
		}

		for (i = start; i < objectCount; ++i) {
		    MapObject obj = objects[i];
		    if (obj.x > right) {
		        break;
		    }

		    if (obj.type == 11) {
		        // Type 11 objects are kept while their y is up to 50 px below the bottom bound.
		        if (obj.y >= top && obj.y - 50 <= bottom) {
		            // More than 50 matches would overflow the 50-entry list.
		            visibleObjectList[visibleObjectCount++] = obj;
		        }
		    } else if (obj.y >= top && obj.y <= bottom) {
		        visibleObjectList[visibleObjectCount++] = obj;
		    }
		}

		visibleItemCount = 0;

		for (i = 0; i < itemCount; ++i) {
		    MapObject item = items[i];
		    if (item.x >= left && item.x <= right && item.y >= top && item.y <= bottom) {
		        visibleItemList[visibleItemCount++] = item;
		    }
		}

		visibleSpriteCount = 0;

		for (i = 0; i < spriteCount; ++i) {
		    Sprite sprite = sprites[i];
		    // A sprite counts as visible if its patrol span, min(leftX, x) to max(rightX, x),
		    // overlaps the range, so patrolling sprites keep updating when they move off screen.
		    int spriteLeft = sprite.leftX <= sprite.x ? sprite.leftX : sprite.x;
		    int spriteRight = sprite.rightX >= sprite.x ? sprite.rightX : sprite.x;
		    if (spriteLeft <= right && spriteRight >= left && sprite.y >= top && sprite.y <= bottom) {
		        visibleSpriteList[visibleSpriteCount++] = sprite;
		    }
		}

	}
	
    public final void update () {
        // Markers run first, then offsets and focus are cleared before the hotspots set them again
        // for this frame.
        updateMarkers();
        offsetX = 0;
        offsetY = 0;
		focusIndex = -1;
		for(int i = 0; i < hotspotCount; i++) {
			updateHotspot(i);
		}

		// Once the player has left a hotspot whose hint was shown, key 2048 with hints on holds
		// that hint open. While it is held, the next key of any kind releases it, and only 2048 is
		// consumed.
		if (!pendingAction) {
			if (pendingFocus != -1 && focusIndex == -1) {
				if (WarGameCanvas.keyAction == 2048 && WarGameCanvas.hintsEnabled) {
					WarGameCanvas.keyAction = 0;
					pendingAction = true;
				}
			}
		} else if (WarGameCanvas.keyAction != 0) {
			if (WarGameCanvas.keyAction == 2048) {
				WarGameCanvas.keyAction = 0;
			}

			WarGameCanvas.redrawHud = true;
			pendingAction = false;
		}

		// a hint is on screen: the game is paused
		if (focusIndex != -1 && WarGameCanvas.hintsEnabled &&
		        (pendingAction || hotspotState[focusIndex] != 255 && ((hotspotFlags[focusIndex] & 16) == 0) &&
		        (hotspotFlags[focusIndex] & 7) != 0)) {
			return;
		}
		// Everything from here on is skipped while a hint pauses the game.
		player.update();
		updateCamera(false);
		smoothCamera();
		computeVisible();
		// In state 15 the camera still moves, but entities and region triggers stop.
		if (player.state == 15) {
			return;
		}

		for (int i = 0; i < visibleObjectCount; i++) {
			visibleObjectList[i].update();
		}

		for (int i = 0; i < visibleSpriteCount; i++) {
			visibleSpriteList[i].update();
		}

		// Every item updates each frame, not just the visible ones.
		for (int i = 0; i < itemCount; i++) {
			items[i].update();
		}

		checkRegionTriggers();
	}

	public final void paint (Graphics g) {
        // The play area is the 106 rows below a 24-px band; paintTiles adds the same 24 when
        // placing rows.
        g.setClip(0, 24, 130, 106);
        paintTiles(g, cameraX, cameraX + 130, cameraY, cameraY + 106, 0);
		// Draw order sets overlap: type 10 first, then other scenery except types 7 and 12, items,
		// type 12, sprites, labels and the player, then type 7, more labels, markers and finally
		// foreground tiles over everything.
		for(int i = 0; i < this.visibleObjectCount; i++) {
    		if(visibleObjectList[i].type == 10) {
    			visibleObjectList[i].paint(g);
    		}
		}
		for(int i = 0; i < this.visibleObjectCount; i++) {
			if (!(visibleObjectList[i].type == 10 || visibleObjectList[i].type == 7  || visibleObjectList[i].type == 12)) {
				visibleObjectList[i].paint(g);
			}
		}

		for (int i = 0; i < visibleItemCount; i++) {
			visibleItemList[i].paint(g);
		}

		for (int i = 0; i < visibleObjectCount; i++) {
			if(this.visibleObjectList[i].type == 12) {
			   visibleObjectList[i].paint(g);
			}		   
		}

		for (int i = 0; i < visibleSpriteCount; i++) {
			visibleSpriteList[i].paint(g);
		}

		paintObjectsOfType(2, -1, g);
		paintObjectsOfType(4, -1, g);
		player.paint(g);
		paintObjectsOfType(12, -1, g);
		paintObjectsOfType(6, -1, g);
		paintObjectsOfType(9, 19, g);

		for (int i = 0; i < visibleObjectCount; i++) {
        	if(visibleObjectList[i].type == 7) {
        		visibleObjectList[i].paint(g);
        	}
		}

		paintObjectsOfType(18, -1, g);
		paintObjectsOfType(1, 14, g);
		paintMarkers(g);
		paintTiles(g, cameraX, cameraX + 130, cameraY, cameraY + 106, 2);

		// Compares the whole flag value, so the icon shows only for kinds 3 and 4 whose visit and
		// acknowledged bits are both clear.
		for (int i = 0; i < hotspotCount; i++) {
			int flags = hotspotFlags[i];
			if (flags == 4 || flags == 3) {
			    // Centres the icon over the hotspot and 15 px above its top: left 40, right 60,
			    // top 80 draws at (46, 65).
			    MapObject.paintIcon((hotspotLeft[i] + hotspotRight[i] >> 1) - 4, hotspotTop[i] - 15, g);
			}
		}

		// Widens the clip to the full 130 x 130 screen for the hint box and bars.
		g.setClip(0, 0, 130, 130);
		if (WarGameCanvas.hintsEnabled || focusIndex != -1 && (hotspotFlags[focusIndex] & 7) == 2) {
            paintHotspotHint(g);
        }

        if (player.state == 24) {
            g.setColor(0);
            g.fillRect(0, 0, 130, 24);
            g.fillRect(0, 116, 130, 24);
        }
        // The footer shows for the first 30 seconds after levelStartTime.
        if (System.currentTimeMillis() - levelStartTime <= 30000L) {
            WarGameCanvas.drawFooter(g);
        }

	}

	/**
	 * Draws labels for visible objects and items whose type matches either value; callers pass -1
	 * as the second type when they want one type.
	 */
	private void paintObjectsOfType (int type1, int type2, Graphics g) {
		for (int i = 0; i < visibleObjectCount; ++i) {
		    if (visibleObjectList[i].type == type1 || visibleObjectList[i].type == type2) {
		        visibleObjectList[i].paintLabel(g);
		    }
		}

		for (int i = 0; i < visibleItemCount; ++i) {
		    if (visibleItemList[i].type == type1 || visibleItemList[i].type == type2) {
		        visibleItemList[i].paintLabel(g);
		    }
		}
	}

	// layer 0 - bg part
	// layer 2 - fg part
	private void paintTiles (Graphics g, int left, int right, int top, int bottom, int layer) {
		// Columns are 16 px and rows 24 px; using right - 1 and bottom - 1 keeps an edge on a tile
		// boundary from adding a column or row. For example, cameraX 35 gives columns 2..10.
		int firstCol = left / 16;
		int lastCol = (right - 1) / 16;
		int firstRow = top / 24;
		int lastRow = (bottom - 1) / 24;

		// Row top minus view top, shifted down by the 24-px band: row 2 with top 50 lands at 48 -
		// 50 + 24 = 22.
		int screenY = firstRow * 24 - top + 24;
		int rowStart = firstRow * mapCols;

		for (int row = firstRow; row <= lastRow; ++row) {
			int screenX = (firstCol << 4) - left;
			for (int cell = rowStart + firstCol; cell <= rowStart + lastCol; ++cell) {
				// The cell byte is made unsigned before indexing tileTable.
				int tile = tileTable[tileIndices[cell] & 255];
				int overlay = 0;
				int base;
				if (layer == 0) {
					base = tile & 255;
					overlay = tile >> 8 & 255;
				} else {
					base = tile >> 16 & 255;
				}

				if (base != 255) {
					if (layer == 0) {
						tileSet.drawFrame(g, base, screenX, screenY, 0, true, 0);
						if (overlay != 255) {
							// Overlay and foreground frames are shifted by per-frame offsets from
							// the tile set; background frames are drawn at the cell corner.
							tileSet.drawFrame(g, overlay, screenX + tileSet.tileOffsetX[overlay], screenY + tileSet.tileOffsetY[overlay], 0, true, 0);
						}
					} else {
						tileSet.drawFrame(g, base, screenX + tileSet.tileOffsetX[base], screenY + tileSet.tileOffsetY[base], 0, true, 0);
					}
				}

				screenX += 16;
			}

			rowStart += mapCols;
			screenY += 24;
			
		}

	}

	private void updateHotspot (int index) {
	    int flags = hotspotFlags[index];
	    int left = hotspotLeft[index];
	    int right = hotspotRight[index];
	    int top = hotspotTop[index];
	    int bottom = hotspotBottom[index];
	    int kind;
	    // In player states 14 and 12, only kinds 3 and 4 are checked.
	    if ((kind = flags & 7) != 4 && kind != 3 && (player.state == 14 || player.state == 12)) {
	        return;
	    }

	    // The player's point must lie inside the inclusive rectangle. Kinds 0 and 1 keep acting
	    // after acknowledgement; other kinds stop acting once acknowledged.
	    if (player.x <= right && player.x >= left && player.y <= bottom && player.y >= top
	            && (kind == 1 || kind == 0 || (hotspotFlags[index] & 16) == 0)) {
	        focusIndex = index;
	        hotspotFlags[index] |= 8;
	        // Uses flags read before the visit bit was set, so this runs only on first entry: it
	        // clears any pending key and restarts the 400 ms wait checked below.
	        if ((flags & 8) == 0 && hotspotState[index] != 255 && (WarGameCanvas.hintsEnabled || (flags & 7) == 2) && (flags & 7) != 0) {
	            WarGameCanvas.lastFrameTime = WarGameCanvas.nowMillis();
	            WarGameCanvas.keyAction = 0;
	        }

			flags &= 7;
			switch (flags) {
				case 0:
					if ((hotspotFlags[index] & 16) == 0) {
						// Only before acknowledgement; the respawn point below is updated on every
						// frame inside.
						player.resumeFrame = WarGameCanvas.frameCount;
					}

					// Respawns at the horizontal centre, one pixel above the bottom, facing the
					// hotspot's state value.
					GameState.respawnX = (left + right) / 2;
					GameState.respawnY = bottom - 1;
					GameState.respawnDir = hotspotState[index];
					break;
				case 1:
					offsetX = hotspotArg1[index];
					offsetY = hotspotArg2[index];
					break;
				case 2:
					// 65 and 53 are half the view's width and height, centring the view on (arg1,
					// arg2).
					cameraX = hotspotArg1[index] - 65;
					cameraY = hotspotArg2[index] - 53;
					smoothCamera();
					computeVisible();
					break;
				case 3:
					// Returns at once, skipping the acknowledgement check.
					WarGameCanvas.finishMission();
					return;
				case 4:
					// The player moves only when missionIndex is above 0; either way the method
					// returns here.
					if (WarGameCanvas.missionIndex > 0) {
						player.x = hotspotArg1[index];
						player.y = hotspotArg2[index];
						updateCamera(true);
					}
					return;
				default:
					break;
			}
		}

		// At least 400 ms after entry, any key acknowledges the hint. For kind 2 the key is
		// consumed and the camera snaps back to the player.
		if (focusIndex == index && (WarGameCanvas.nowMillis() - WarGameCanvas.lastFrameTime >= 400L) && WarGameCanvas.keyAction != 0) {
			if ((hotspotFlags[index] & 16) == 0) {
				if ((flags & 7) == 2) {
					WarGameCanvas.keyAction = 0;
					updateCamera(true);
				}
				hotspotFlags[index] |= 16;
				WarGameCanvas.redrawHud = true;
		 	}

			focusIndex = -1;
		}

	}

	private void paintHotspotHint (Graphics g) {
		int index = focusIndex;
		// A held hint uses pendingFocus. Otherwise the current hotspot needs a state other than
		// 255, no acknowledgement and a nonzero kind.
		if (pendingAction) {
			index = pendingFocus;
		} else {
			if (index == -1) {
				return;
			}

			if (hotspotState[index] == 255 || (hotspotFlags[index] & 16) != 0 || (hotspotFlags[focusIndex] & 7) == 0) {
				return;
			}
		}

		pendingFocus = index;
		WarGameCanvas.hitFlash = 0;
		if (index != -1) {
		    // Text ids start at 48 for mission 0 and 59 otherwise, plus the hotspot state: mission
		    // 2 with state 3 gives 62.
		    int textId = (WarGameCanvas.missionIndex == 0 ? 48 : 59) + hotspotState[index];
		    WarGameCanvas.loadText(textId);
		    int height = WarGameCanvas.lineCount * 10;
		    g.setColor(0);
		    // The black box is lineCount * 10 + 4 px tall, from the top of the screen.
		    g.fillRect(0, 0, 130, height + 4);
		    WarGameCanvas.drawTextBlock(g, textId, 0, height, 2);
		}
	}

	/**
	 * Takes the first free slot; when all ten are busy the marker is dropped.
	 */
	public final void addMarker (int x, int y, int direction) {
		for (int i = 0; i < 10; ++i) {
		    if (pathState[i] == 0) {
		        pathX[i] = x;
		        pathY[i] = y;
		        pathDirection[i] = direction;
		        pathState[i] = 1;
		        return;
		    }
		}
	}

	// distance the marker can still travel before hitting the nearest zone edge, or -100 if none is in reach
	private int computeSnapDistance (int marker) {
		int left;
		int right;
		if (pathDirection[marker] == 0) {
		    left = pathX[marker];
		    right = pathX[marker] + 32 + 14;
		} else {
		    right = pathX[marker];
		    left = pathX[marker] - 32 - 14;
		}

		int bestDistance = 10000;
		int best = -1;

		for (int i = 0; i < zoneCount; ++i) {
		    int zoneX = zoneData[i * 4];
		    int zoneTop = zoneData[i * 4 + 1];
		    int zoneBottom = zoneData[i * 4 + 2];
		    // A zone qualifies when its x lies in the window and its top..bottom span contains the
		    // marker's y; the nearest to the marker wins.
		    if (left <= zoneX && zoneX <= right && zoneTop <= pathY[marker] && zoneBottom >= pathY[marker]) {
		        int distance;
		        if ((distance = zoneX - pathX[marker]) < 0)
		        {
		            distance = -distance;
		        }

		        if (distance < bestDistance) {
		            bestDistance = distance;
		            best = i;
		        }
		    }
		}

		if (best == -1)
		{
		    return -100;
		} else if (pathDirection[marker] == 0)
		{
		    // Stops 2 px short of the zone. Direction 0 from x 100 with a zone at 130 gives 130 -
		    // 2 - 100 = 28; direction 1 from x 100 with a zone at 80 gives 100 - 82 = 18.
		    return zoneData[best * 4] - 2 - left;
		} else {
		    return right - (zoneData[best * 4] + 2);
		}
	}

	private void updateMarkers () {
	    // Each moving marker takes the closest of three things in its window: a sprite, a zone
	    // edge or the player. Every return below ends the whole scan, so later slots wait for the
	    // next call.
	    for (int marker = 0; marker < 10; ++marker) {
	        if (pathState[marker] == 1) {
	            int left;
	            int right;
	            if (pathDirection[marker] == 0) {
	                left = pathX[marker];
	                right = pathX[marker] + 32 + 14;
	            } else {
	                right = pathX[marker];
	                left = pathX[marker] - 32 - 14;
	            }

	            Sprite nearest = null;
	            int nearestDistance = 10000;
	            for (int i = 0; i < spriteCount; ++i) {
	                Sprite sprite = sprites[i];
	                // Sprites have a 12-px hit box around x; kind 2 uses a 10-px box on the side
	                // its facing selects.
	                int spriteLeft = sprite.x - 6;
	                int spriteRight = sprite.x + 6;
	                if (sprite.kind == 2) {
	                    if (sprite.facing == 0) {
	                        spriteLeft = sprite.x;
	                        spriteRight = sprite.x + 10;
	                    } else {
	                        spriteLeft = sprite.x - 10;
	                        spriteRight = sprite.x;
	                    }
	                }

	                // A sprite counts only if it is ready or of kind 2, the marker's y lies within
	                // the 25 px above its feet, and it overlaps the window.
	                if ((sprite.ready != 0 || sprite.kind == 2) && sprite.y - 25 <= pathY[marker] && sprite.y >= pathY[marker]
	                        && spriteRight >= left && spriteLeft <= right) {
	                    int distance;
	                    if (pathDirection[marker] == 0) {
	                        distance = spriteLeft - left;
	                    } else {
	                        distance = right - spriteRight;
	                    }

	                    if (distance < 0) {
	                        distance = -distance;
	                    }

	                    if (distance < nearestDistance) {
	                        nearest = sprite;
	                        nearestDistance = distance;
	                    }
	                }
	            }

	            int snap;
	            // A zone edge nearer than every sprite wins, and no sprite is hit.
	            if ((snap = computeSnapDistance(marker)) != -100 && snap < nearestDistance) {
	                nearestDistance = snap;
	                nearest = null;
	            }

	            // The player counts unless in state 16, 32 or 33, using an 8-px box and its
	            // vertical bounds; it is hit only if nearer than the sprite or zone found above.
	            if (player.state != 16 && player.state != 32 && player.state != 33 && player.x + 4 >= left && player.x - 4 <= right && player.boundTop <= pathY[marker] && player.boundBottom >= pathY[marker]) {
	                int distance;
	                if (pathDirection[marker] == 0) {
	                    distance = player.x - 4 - left;
	                } else {
	                    distance = right - (player.x + 4);
	                }

	                if (distance < 0) {
	                    distance = -distance;
	                }

	                if (distance < nearestDistance) {
	                    player.onTrigger();
	                    pathState[marker] = 0;
	                    return;
	                }
	            }

	            if (nearest != null) {
	                // A kind-2 sprite facing against the marker's direction stops it 14 px in
	                // front; any other sprite gets onBlocked and the slot is freed.
	                if (nearest.kind == 2 && nearest.facing == 1 - pathDirection[marker]) {
	                    pathState[marker] = 2;
	                    if (pathDirection[marker] == 0) {
	                        pathX[marker] = nearest.x - 14;
	                    } else {
	                        pathX[marker] = nearest.x + 14;
	                    }
	                    return;
	                }
	                nearest.onBlocked();
	                pathState[marker] = 0;
	                return;
	            }

	            // Moves onto the zone stop point and begins the countdown.
	            if (snap != -100) {
	                if (pathDirection[marker] == 0) {
	                    pathX[marker] += snap;
	                } else {
	                    pathX[marker] -= snap;
	                }

	                pathState[marker] = 2;
	                return;
	            }

	            // Markers 4 px past the view edge they travel toward are freed.
	            if (pathDirection[marker] == 0) {
	                if (pathX[marker] >= cameraX + 130 + 4) {
	                    pathState[marker] = 0;
	                }
	            } else if (pathX[marker] <= cameraX - 4) {
	                pathState[marker] = 0;
	            }

	            if (pathState[marker] == 1) {
	                if (pathDirection[marker] == 0) {
	                    pathX[marker] += 32;
	                } else {
	                    pathX[marker] -= 32;
	                }
	            }
	        } else {
	            // Stopped markers count 2, 3 and so on up to 7, then free their slot, so they stay
	            // for five calls.
	            if (pathState[marker] >= 2) {
	                ++pathState[marker];
	            }

	            if (pathState[marker] == 7) {
	                pathState[marker] = 0;
	            }
	        }
	    }

	}

	private void paintMarkers (Graphics g) {
		for (int i = 0; i < 10; ++i) {
		    // Only moving markers are drawn; stopped ones in states 2..6 are not drawn here.
		    int x = pathX[i] - cameraX;
		    int y = pathY[i] - cameraY;
		    switch (pathState[i]) {
		        case 1:
		            WarGameCanvas.sprites[1].drawFrame(g, 0, x, y, 0, false, 24);
		            break;
		        default:
		            break;
		    }
		}

	}

}
