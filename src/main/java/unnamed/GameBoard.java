/*
 * Holds the state of one game: the tile map read from a resource, the cells, directions and modes
 * of five entities, timers, score, lives, level, a flag bitmask, a sixteen-entry results table and
 * a message stack. The constructor loads the map first, then either restores a saved state and
 * rescans the tiles or starts level 1. startLevel resets counters and timers, can reload the map,
 * recounts dots, pills and keys with scanTiles, and puts each entity on its start cell. Messages
 * pass through stack methods that synchronize on the stack.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

import pl.ctsms.pacman.PacmanMidlet;

public final class GameBoard {

	/**
	 * Bitmask read and changed through setFlag, hasAllFlags and hasAnyFlag; startLevel clears some
	 * bits and adds others.
	 */
	public int					flags;
	/**
	 * Per-entity arrays are indexed 0 to 4; only entities 0 to 3 have a house timer.
	 */
	public final int[]			entityDirection		= new int[5];
	public final int[]			entityCol			= new int[5];
	public final int[]			entityRow			= new int[5];
	public final int[]			entityMode		= new int[5];
	public final int[]			houseTimers		= new int[4];
	public int					powerTime;
	public int					ghostCombo;
	public int					bonusTime;
	public int					turboTime;
	public int					shieldTime;
	public int					freezeTime;
	public int					score;
	public int					nextLifeScore;
	public int					level;
	public int					lives;
	public int					difficulty;
	public int					playTime;
	public int					playCount;
	public int					nextHintTime;
	/**
	 * Row-major map: cell = row * width + col.
	 */
	public byte[]				tiles;
	public int					formatId;
	public int					width;
	public int					height;
	/**
	 * Start cells of the five entities, as row-major indices.
	 */
	public final int[]			entityStarts		= new int[5];
	public final int[]			ghostStarts			= new int[4];
	public int					itemCell;
	public int					itemRow;
	public int					leftPortalRow;
	public int					leftPortalCol;
	public int					rightPortalCol;
	public int					playerRow;
	public int					playerCol;
	public int					dotsTotal;
	public int					dotsLeft;
	public int[]				powerPillCells		= new int[4];
	public Rect[]				powerPillRects		= new Rect[4];
	public int					keysLeft;
	int[]						freeCells;
	public int[]				scores				= new int[16];
	public int[]				levels				= new int[16];
	public long[]				times				= new long[16];
	/**
	 * Slot of the newest result in the table, or -1 for none.
	 */
	public int					highlightIndex		= -1;
	public final Stack			messages;
	/**
	 * Messages that pushUnique refuses and pop discards.
	 */
	private Vector				blocked;
	public Object				lock				= new Object();

	public GameBoard (ByteArrayInputStream stream) {
		// loadMap must run before loadState, which compares the saved state against the map's
		// format and size and reads into tiles.
		difficulty = 1;
		loadMap();
		// A null or mismatching saved state starts a fresh game. clearedFlags -1 clears every
		// flag, and reset false keeps the map that was just loaded.
		if (stream == null || !loadState(stream)) {
			startLevel(1, 3, 0, -1, 0, false);
		} else {
			// Restored tiles need a rescan to rebuild the dot, pill and key counts.
			scanTiles();
		}
		messages = new Stack();
		blocked = new Vector();
	}

	/**
	 * True only for a fresh game: level at most 1, no score and no play time.
	 */
	public final boolean isReady () {
		if (level <= 1 && score == 0 && playTime == 0) {
			return true;
		}
		return false;
	}

	public final void startLevel (int newLevel, int newLives, int newScore, int clearedFlags, int addedFlags,
			boolean reset) {
		// Level 0 starts a new run, so playCount goes back to 0 and the level is raised to 1.
		// Otherwise playCount climbs toward level - 1 while it is below 2; 0 with level 3 becomes
		// 2.
		boolean fromStart = newLevel == 0;
		level = Math.max(1, newLevel);
		if (fromStart) {
			playCount = 0;
		} else if (playCount < 2) {
			playCount = Math.max(playCount, level - 1);
		}
		lives = newLives;
		score = newScore;
		// A score of 25000 or more keeps the previous next-life threshold.
		if (newScore < 25000) {
			nextLifeScore = 25000;
		}
		flags &= ~clearedFlags;
		// From level 100 on, the added flags are replaced by 8.
		if (100 <= level) {
			addedFlags = 8;
		}
		setFlag(addedFlags);
		if (reset) {
			loadMap();
			turboTime = 0;
			shieldTime = 0;
			freezeTime = 0;
			// 30 minutes in the first two games
			bonusTime = playCount < 2 ? 30 * 60 * 1000 : 0;
			// In the first game, unless flag bit 8 or 256 is set, tile 16 is placed at the item
			// cell.
			if (playCount == 0 && !hasAnyFlag(264)) {
				tiles[itemCell] = 16;
			}
		}
		playTime = 0;
		powerTime = 0;
		ghostCombo = 0;
		scanTiles();
		int currentLevel = level;
		// Timer tables are read at column 0 while keys remain, otherwise at the play count capped
		// at 2.
		int markIndex = keysLeft > 0 ? 0 : Math.min(playCount, 2);
		for (int entity = 0; entity < 5; entity++) {
			int start = entityStarts[entity];
			entityCol[entity] = start % width;
			entityRow[entity] = start / width;
			switch (entity) {
			case 0:
				entityDirection[entity] = 1;
				entityMode[entity] = 1;
				// Entity 0 waits 600 less per level above 1, but not below 1200; level 3 takes
				// 1200 off its table value.
				houseTimers[entity] = Math.max(
						GameScreen.TOP_MARKS[markIndex] - (currentLevel - 1 << 1) * 300, 1200);
				break;

			case 1:
				entityDirection[entity] = 1;
				entityMode[entity] = 1;
				// Entity 1 gets the same reduction, with a floor of 600.
				houseTimers[entity] = Math.max(
						GameScreen.MID_MARKS[markIndex] - (currentLevel - 1 << 1) * 300, 600);
				break;

			case 2:
				entityDirection[entity] = 2;
				entityMode[entity] = 1;
				houseTimers[entity] = GameScreen.LOW_MARKS[markIndex];
				break;

			case 3:
				// Entity 3 starts in direction 0 or 3, chosen at random.
				entityDirection[entity] = 0 == PacmanMidlet.randomInt(2) ? 0 : 3;
				entityMode[entity] = 4;
				houseTimers[entity] = GameScreen.NO_MARKS[markIndex];
				break;

			case 4:
				entityDirection[entity] = 0;
				// Entity 4 gets no house timer.
				entityMode[entity] = 11;
				break;
			}
		}

	}

	/**
	 * Reads the format, height and width bytes, then the tiles, reusing the array when the size is
	 * unchanged. Marker tiles are recorded as start cells and replaced by 0, or by 7 for
	 * ghostStarts.
	 */
	private void loadMap () {
		InputStream inputstream = null;
		try {
			inputstream = PacmanMidlet.openResource("/map1.bin");
			if (inputstream == null) {
				// Error is not an Exception, so this escapes the catch below.
				throw new Error("map1.bin not found");
			}
			formatId = inputstream.read();
			height = inputstream.read();
			width = inputstream.read();
			int size = height * width;
			if (tiles == null || size != tiles.length) {
				tiles = new byte[size];
			}
			inputstream.read(tiles);
			int leftTile = 0;
			int rightTile = 0;
			int index = 0;
			dotsTotal = 0;
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					switch (tiles[index]) {
					// Tiles 1 and 2 both count as dots.
					case 1:
					case 2:
						dotsTotal++;
						break;

					case 9:
						playerCol = col;
						playerRow = row;
						break;

					case 25:
						itemRow = row;
						itemCell = index;
						tiles[index] = 0;
						break;

					case 43:
						ghostStarts[1] = index;
						tiles[index] = 7;
						break;

					case 34:
						entityStarts[0] = index;
						tiles[index] = 0;
						break;

					case 41:
						ghostStarts[3] = index;
						tiles[index] = 7;
						break;

					case 42:
						ghostStarts[2] = index;
						tiles[index] = 7;
						break;

					case 44:
						ghostStarts[0] = index;
						tiles[index] = 7;
						break;

					case 30:
						entityStarts[4] = index;
						tiles[index] = 0;
						break;

					case 31:
						entityStarts[3] = index;
						tiles[index] = 0;
						break;

					case 33:
						entityStarts[1] = index;
						tiles[index] = 0;
						break;

					case 32:
						entityStarts[2] = index;
						tiles[index] = 0;
						break;

					// A tile 26 belongs to the left or right side by the half of the width it lies
					// in; only the left one records a row.
					case 26:
						if (col < width >> 1) {
							leftTile = index;
							leftPortalCol = col;
							leftPortalRow = row;
							tiles[index] = 0;
						} else {
							rightTile = index;
							rightPortalCol = col;
							tiles[index] = 0;
						}
						break;
					}
					index++;
				}

			}

			// Entity 3's start, the cells above ghostStarts 3 and 2, the cells below ghostStarts 1
			// and 0, and both portal cells.
			freeCells = (new int[]
			{ entityStarts[3], ghostStarts[3] - width, ghostStarts[2] - width, ghostStarts[1] + width,
				ghostStarts[0] + width, leftTile, rightTile });
		} catch (Exception exception) {
			// an unreadable map resource is ignored
			return;
		}

		finally {
			if (inputstream != null) {
				try {
					inputstream.close();
				} catch (Exception exception2) {
					// close failures are ignored
				}
			}
		}
	}

	/**
	 * Tile 1 is a dot, tile 2 a power pill that also counts as a dot, and tile 17 a key; any key
	 * sets the hint delay to 30000.
	 */
	private void scanTiles () {
		dotsLeft = 0;
		keysLeft = 0;
		int h = height;
		int w = width;
		int cellCount = h * w;
		int pill = 0;

		for (int cell = 0; cell < cellCount; cell++) {
			byte tile = tiles[cell];

			if (tile == 1) {
				dotsLeft++;
			} else if (tile == 2) {
				powerPillCells[pill] = cell;
				// A 16x16 rectangle centered on the 8-pixel cell: column 3, row 2 gives (20, 12).
				powerPillRects[pill] = new Rect((cell % w << 3) - 4, (cell / w << 3) - 4, 16, 16);
				dotsLeft++;
				pill++;
			} else if (tile == 17) {
				keysLeft++;
				nextHintTime = 30000;
			}
		}

		// Unused pill slots are marked -1 and null.
		for (; pill < 4; pill++) {
			powerPillCells[pill] = -1;
			powerPillRects[pill] = null;
		}
	}

	/**
	 * Needs a 2-byte value of 30 and a format, row count and column count equal to the loaded map;
	 * otherwise nothing is changed and false is returned. Fields then follow in the widths passed
	 * to readLong.
	 */
	private boolean loadState (ByteArrayInputStream stream) {
		boolean loaded = false;
		if ((int) PacmanMidlet.readLong(stream, 2) == 30) {
			int savedFormat = (int) PacmanMidlet.readLong(stream, 1);
			int savedRows = (int) PacmanMidlet.readLong(stream, 1);
			int savedCols = (int) PacmanMidlet.readLong(stream, 1);
			if (savedFormat == formatId && savedRows == height && savedCols == width) {
				stream.read(tiles, 0, tiles.length);
				flags = (int) PacmanMidlet.readLong(stream, 4);
				score = (int) PacmanMidlet.readLong(stream, 4);
				nextLifeScore = (int) PacmanMidlet.readLong(stream, 4);
				level = (int) PacmanMidlet.readLong(stream, 2);
				lives = (int) PacmanMidlet.readLong(stream, 1);
				difficulty = (int) PacmanMidlet.readLong(stream, 1);
				playCount = (int) PacmanMidlet.readLong(stream, 2);
				playTime = (int) PacmanMidlet.readLong(stream, 4);
				powerTime = (int) PacmanMidlet.readLong(stream, 4);
				ghostCombo = (int) PacmanMidlet.readLong(stream, 1);
				bonusTime = (int) PacmanMidlet.readLong(stream, 4);
				turboTime = (int) PacmanMidlet.readLong(stream, 4);
				shieldTime = (int) PacmanMidlet.readLong(stream, 4);
				freezeTime = (int) PacmanMidlet.readLong(stream, 4);
				for (int l = 0; l < 5; l++) {
					entityMode[l] = (int) PacmanMidlet.readLong(stream, 1);
					entityDirection[l] = (int) PacmanMidlet.readLong(stream, 1);
					entityCol[l] = (int) PacmanMidlet.readLong(stream, 1);
					entityRow[l] = (int) PacmanMidlet.readLong(stream, 1);
					entityStarts[l] = (int) PacmanMidlet.readLong(stream, 2);
					// Entity 4 has no ghost start or house timer in the stream.
					if (4 != l) {
						ghostStarts[l] = (int) PacmanMidlet.readLong(stream, 2);
						houseTimers[l] = (int) PacmanMidlet.readLong(stream, 4);
					}
				}

				int count = (int) PacmanMidlet.readLong(stream, 1);
				for (int entry = 0; entry < count; entry++) {
					int entryScore = (int) PacmanMidlet.readLong(stream, 4);
					int entryLevel = (int) PacmanMidlet.readLong(stream, 2);
					long time = PacmanMidlet.readLong(stream, 8);
					// Entries past 16 are still read so the stream stays in step, but they are
					// dropped.
					if (entry < 16) {
						scores[entry] = entryScore;
						levels[entry] = entryLevel;
						times[entry] = time;
					}
				}

				loaded = true;
			}
		}
		return loaded;
	}

	/**
	 * Adds 25% of 24000 for each difficulty step above 1: difficulty 1 gives 24000, 3 gives 36000.
	 */
	public static int scaledSpeed (int difficulty) {
		return 24000 * (100 + (difficulty - 1) * 25) / 100;
	}

	public final void push (Object message) {
		synchronized (messages) {
			messages.push(message);
		}
	}

	/**
	 * Skips a message that is already on the stack or is blocked.
	 */
	public final void pushUnique (Object message) {
		synchronized (messages) {
			if (!messages.contains(message) && !blocked.contains(message)) {
				messages.push(message);
			}
		}
	}

	/**
	 * Pops past blocked messages, discarding them; an empty stack gives null.
	 */
	public final Object pop () {
		Object message = null;
		synchronized (messages) {
			try {
				Object top;
				do {
					top = messages.pop();
				} while (blocked.contains(top));
				message = top;
			} catch (EmptyStackException emptystackexception) {
				message = null;
			}
		}
		return message;
	}

	public final void block (Object message) {
		synchronized (messages) {
			blocked.addElement(message);
		}
	}

	public final void clearStacks () {
		synchronized (messages) {
			messages.removeAllElements();
			blocked.removeAllElements();
		}
	}

	/**
	 * True when every bit of flag is set, so 0 always gives true.
	 */
	public final boolean hasAllFlags (int flag) {
		if (flag == (flags & flag)) {
			return true;
		}
		return false;
	}

	/**
	 * True when at least one bit is shared; 0 gives false.
	 */
	public final boolean hasAnyFlag (int flag) {
		if (0 != (flags & flag)) {
			return true;
		}
		return false;
	}

	public final void setFlag (int flag) {
		flags |= flag;
	}

	/**
	 * Looks at the neighbour in direction 0 (column - 1), 1 (row - 1), 2 (row + 1) or 3 (column +
	 * 1), wrapping at the edges; other directions check the cell itself. Tiles 3 to 10 block,
	 * except tile 9 when canPassGate is set. For example, x 0 in direction 0 on width 28 checks x
	 * 27.
	 */
	public final boolean isBlocked (int x, int y, int direction, boolean canPassGate) {
		switch (direction) {
		case 0:
			x = (x + width - 1) % width;
			break;

		case 1:
			y = (y + height - 1) % height;
			break;

		case 2:
			y = (y + 1) % height;
			break;

		case 3:
			x = (x + 1) % width;
			break;
		}
		byte tile = tiles[y * width + x];
		if (3 <= tile && tile <= 10 && (!canPassGate || tile != 9)) {
			return true;
		}
		return false;
	}
}
