package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

import pl.ctsms.pacman.PacmanMidlet;

public final class GameBoard {

	public int					flags;
	public final int[]			entityStep			= new int[5];
	public final int[]			entityCol			= new int[5];
	public final int[]			entityRow			= new int[5];
	public final int[]			entityFrames		= new int[5];
	public final int[]			entitySpeeds		= new int[4];
	public int					elapsedTicks;
	public int					phase;
	public int					timeLeft;
	public int					elapsed;
	public int					tickCount;
	public int					levelTime;
	public int					powerTimer;
	public int					minDelay;
	public int					level;
	public int					lives;
	public int					multiplier;
	public int					frightTimer;
	public int					stage;
	public int					scatterTimer;
	public byte[]				tiles;
	public int					formatId;
	public int					width;
	public int					height;
	public final int[]			entityStarts		= new int[5];
	public final int[]			ghostStarts			= new int[4];
	public int					spawnIndex;
	public int					spawnRow;
	public int					leftPortalRow;
	public int					leftPortalCol;
	public int					rightPortalCol;
	public int					playerRow;
	public int					playerCol;
	public int					pelletCount;
	public int					openCount;
	public int[]				ghostSpawns			= new int[4];
	public Rect[]				ghosts				= new Rect[4];
	public int					fruitCount;
	int[]						warpIndexes;
	public int[]				scores				= new int[16];
	public int[]				levels				= new int[16];
	public long[]				times				= new long[16];
	public int					highlightIndex		= -1;
	public final Stack			stack;
	private Vector				blocked;
	public Object				lock				= new Object();

	public GameBoard (ByteArrayInputStream stream) {
		multiplier = 1;
		loadMap();
		if (stream == null || !loadState(stream)) {
			startLevel(1, 3, 0, -1, 0, false);
		} else {
			scanTiles();
		}
		stack = new Stack();
		blocked = new Vector();
	}

	public final boolean isReady () {
		if (level <= 1 && powerTimer == 0 && frightTimer == 0) {
			return true;
		}
		return false;
	}

	public final void startLevel (int newLevel, int newLives, int newPowerTimer, int clearedFlags, int addedFlags,
			boolean reset) {
		boolean fromStart = newLevel == 0;
		level = Math.max(1, newLevel);
		if (fromStart) {
			stage = 0;
		} else if (stage < 2) {
			stage = Math.max(stage, level - 1);
		}
		lives = newLives;
		powerTimer = newPowerTimer;
		if (newPowerTimer < 25000) {
			minDelay = 25000;
		}
		flags &= ~clearedFlags;
		if (100 <= level) {
			addedFlags = 8;
		}
		setFlag(addedFlags);
		if (reset) {
			loadMap();
			elapsed = 0;
			tickCount = 0;
			levelTime = 0;
			// 30 minutes on the first two stages
			timeLeft = stage < 2 ? 30 * 60 * 1000 : 0;
			if (stage == 0 && !hasAnyFlag(264)) {
				tiles[spawnIndex] = 16;
			}
		}
		frightTimer = 0;
		elapsedTicks = 0;
		phase = 0;
		scanTiles();
		int currentLevel = level;
		int difficulty = fruitCount > 0 ? 0 : Math.min(stage, 2);
		for (int entity = 0; entity < 5; entity++) {
			int start = entityStarts[entity];
			entityCol[entity] = start % width;
			entityRow[entity] = start / width;
			switch (entity) {
			case 0:
				entityStep[entity] = 1;
				entityFrames[entity] = 1;
				entitySpeeds[entity] = Math.max(
						GameScreen.TOP_MARKS[difficulty] - (currentLevel - 1 << 1) * 300, 1200);
				break;

			case 1:
				entityStep[entity] = 1;
				entityFrames[entity] = 1;
				entitySpeeds[entity] = Math.max(
						GameScreen.MID_MARKS[difficulty] - (currentLevel - 1 << 1) * 300, 600);
				break;

			case 2:
				entityStep[entity] = 2;
				entityFrames[entity] = 1;
				entitySpeeds[entity] = GameScreen.LOW_MARKS[difficulty];
				break;

			case 3:
				entityStep[entity] = 0 == PacmanMidlet.randomInt(2) ? 0 : 3;
				entityFrames[entity] = 4;
				entitySpeeds[entity] = GameScreen.NO_MARKS[difficulty];
				break;

			case 4:
				entityStep[entity] = 0;
				entityFrames[entity] = 11;
				break;
			}
		}

	}

	private void loadMap () {
		InputStream inputstream = null;
		try {
			inputstream = PacmanMidlet.openResource("/map1.bin");
			if (inputstream == null) {
				throw new Error("map1.bin not found");
			}
			formatId = inputstream.read();
			height = inputstream.read();
			width = inputstream.read();
			int i = height * width;
			if (tiles == null || i != tiles.length) {
				tiles = new byte[i];
			}
			inputstream.read(tiles);
			int leftTile = 0;
			int rightTile = 0;
			int index = 0;
			pelletCount = 0;
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					switch (tiles[index]) {
					case 1:
					case 2:
						pelletCount++;
						break;

					case 9:
						playerCol = col;
						playerRow = row;
						break;

					case 25:
						spawnRow = row;
						spawnIndex = index;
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

			warpIndexes = (new int[]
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

	private void scanTiles () {
		openCount = 0;
		fruitCount = 0;
		int h = height;
		int w = width;
		int i = h * w;
		int j = 0;

		for (int k = 0; k < i; k++) {
			byte tile = tiles[k];

			if (tile == 1) {
				openCount++;
			} else if (tile == 2) {
				ghostSpawns[j] = k;
				ghosts[j] = new Rect((k % w << 3) - 4, (k / w << 3) - 4, 16, 16);
				openCount++;
				j++;
			} else if (tile == 17) {
				fruitCount++;
				scatterTimer = 30000;
			}
		}

		for (; j < 4; j++) {
			ghostSpawns[j] = -1;
			ghosts[j] = null;
		}
	}

	private boolean loadState (ByteArrayInputStream stream) {
		boolean flag = false;
		if ((int) PacmanMidlet.readLong(stream, 2) == 30) {
			int i = (int) PacmanMidlet.readLong(stream, 1);
			int j = (int) PacmanMidlet.readLong(stream, 1);
			int k = (int) PacmanMidlet.readLong(stream, 1);
			if (i == formatId && j == height && k == width) {
				stream.read(tiles, 0, tiles.length);
				flags = (int) PacmanMidlet.readLong(stream, 4);
				powerTimer = (int) PacmanMidlet.readLong(stream, 4);
				minDelay = (int) PacmanMidlet.readLong(stream, 4);
				level = (int) PacmanMidlet.readLong(stream, 2);
				lives = (int) PacmanMidlet.readLong(stream, 1);
				multiplier = (int) PacmanMidlet.readLong(stream, 1);
				stage = (int) PacmanMidlet.readLong(stream, 2);
				frightTimer = (int) PacmanMidlet.readLong(stream, 4);
				elapsedTicks = (int) PacmanMidlet.readLong(stream, 4);
				phase = (int) PacmanMidlet.readLong(stream, 1);
				timeLeft = (int) PacmanMidlet.readLong(stream, 4);
				elapsed = (int) PacmanMidlet.readLong(stream, 4);
				tickCount = (int) PacmanMidlet.readLong(stream, 4);
				levelTime = (int) PacmanMidlet.readLong(stream, 4);
				for (int l = 0; l < 5; l++) {
					entityFrames[l] = (int) PacmanMidlet.readLong(stream, 1);
					entityStep[l] = (int) PacmanMidlet.readLong(stream, 1);
					entityCol[l] = (int) PacmanMidlet.readLong(stream, 1);
					entityRow[l] = (int) PacmanMidlet.readLong(stream, 1);
					entityStarts[l] = (int) PacmanMidlet.readLong(stream, 2);
					if (4 != l) {
						ghostStarts[l] = (int) PacmanMidlet.readLong(stream, 2);
						entitySpeeds[l] = (int) PacmanMidlet.readLong(stream, 4);
					}
				}

				int count = (int) PacmanMidlet.readLong(stream, 1);
				for (int entry = 0; entry < count; entry++) {
					int score = (int) PacmanMidlet.readLong(stream, 4);
					int entryLevel = (int) PacmanMidlet.readLong(stream, 2);
					long time = PacmanMidlet.readLong(stream, 8);
					if (entry < 16) {
						scores[entry] = score;
						levels[entry] = entryLevel;
						times[entry] = time;
					}
				}

				flag = true;
			}
		}
		return flag;
	}

	public static int scaledDelay (int i) {
		return 24000 * (100 + (i - 1) * 25) / 100;
	}

	public final void push (Object obj) {
		synchronized (stack) {
			stack.push(obj);
		}
	}

	public final void pushUnique (Object obj) {
		synchronized (stack) {
			if (!stack.contains(obj) && !blocked.contains(obj)) {
				stack.push(obj);
			}
		}
	}

	public final Object pop () {
		Object obj = null;
		synchronized (stack) {
			try {
				Object top;
				do {
					top = stack.pop();
				} while (blocked.contains(top));
				obj = top;
			} catch (EmptyStackException emptystackexception) {
				obj = null;
			}
		}
		return obj;
	}

	public final void block (Object obj) {
		synchronized (stack) {
			blocked.addElement(obj);
		}
	}

	public final void clearStacks () {
		synchronized (stack) {
			stack.removeAllElements();
			blocked.removeAllElements();
		}
	}

	public final boolean hasAllFlags (int i) {
		if (i == (flags & i)) {
			return true;
		}
		return false;
	}

	public final boolean hasAnyFlag (int i) {
		if ((0 != (flags & i)) == true) {
			return true;
		}
		return false;
	}

	public final void setFlag (int i) {
		flags |= i;
	}

	public final boolean canMove (int x, int y, int direction, boolean flag) {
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
		if (3 <= tile && tile <= 10 && (!flag || tile != 9)) {
			return true;
		}
		return false;
	}
}
