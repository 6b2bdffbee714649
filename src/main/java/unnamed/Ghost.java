/*
 * Moves one entity of a tile-grid board, identified by index, keeping its fine position in
 * pixelX/pixelY while its tile, direction and mode live in GameBoard arrays that the other
 * entities read as well. syncPosition snaps the fine position to the board's tile and clears the
 * flags. advance runs once per tick: it derives a speed from difficulty, level, mode and timers,
 * moves along the current direction with wraparound, and undoes the move if the new tile blocks.
 * Entity 4 then takes steering input, counts down timers and collects items. Any other index runs
 * a mode state machine that calls chooseDirection on tile entry. Everything is written back to the
 * board and to bounds, a 12x12 box at 1/500 scale.
 */
package unnamed;

import pl.ctsms.pacman.PacmanMidlet;

public final class Ghost {
	private final GameScreen game;
	private final GameBoard state;
	private int index;
	public int pixelX;
	public int pixelY;
	public Rect bounds;
	/**
	 * Set to 33 while this entity shares tile and direction with a lower index, then counting down
	 * one per call; speed is halved while it is above 0.
	 */
	private int overlapTimer;
	/**
	 * Bit 1 means the last advance entered a new tile; 0x100 and 0x200 record that the tile
	 * entered held item 1 or 2, which slows modes 11 and 12; 0x10000 is set when mode 6 leaves a
	 * value-9 tile.
	 */
	private int flags;
	/**
	 * Scratch buffer reused by every chooseDirection call, holding up to four open directions in
	 * ascending order.
	 */
	private final int[] candidates = new int[4];
	/**
	 * True only when every bit of flag is set, so a flag of 0 always gives true.
	 */
	public final boolean hasFlag(final int flag) {
		if (flag == (this.flags & flag)) {
            return true;
        }
		return false;
	}
	public final void setFlag(final int flag, final boolean enabled) {
		if (enabled) {
            this.flags |= flag;
        }
		else {
            this.flags &= ~flag;
        }
	}
	/**
	 * Mode, direction and tile sit in shared board arrays at this index, so writes here are seen
	 * by other entities' overlap checks and targeting.
	 */
	public final void setMode(final int mode) {
		this.state.entityMode[this.index] = mode;
	}
	public final int getMode() {
		return this.state.entityMode[this.index];
	}
	public final boolean isMode(final int mode) {
		if (mode == this.state.entityMode[this.index]) {
            return true;
        }
		return false;
	}
	public final int getDirection() {
		return this.state.entityDirection[this.index];
	}
	public final int getTileX() {
		return this.state.entityCol[this.index];
	}
	public final int getTileY() {
		return this.state.entityRow[this.index];
	}
	/**
	 * Reads game.gameState at once, so the board must exist, and index must be valid for its
	 * entity arrays.
	 */
	public Ghost(final GameScreen game, final int index) {
		this.game = game;
		this.state = game.gameState;
		this.index = index;
		this.bounds = new Rect();
		this.syncPosition(game.gameState);
	}
	/**
	 * One tile is 4000 units and the centre is at +2000. When playTime > 0, mode 1 and 2 sit
	 * on the tile's left edge and all others on its centre. Dividing by 500 gives 8 screen units
	 * per tile. For example, col 3, row 5 on the edge gives pixelX 12000 and pixelY 22000, so
	 * bounds become 18,38 with size 12x12.
	 */
	public final void syncPosition(final GameBoard board) {
		final int index = this.index;
		final int col = board.entityCol[index];
		final int row = board.entityRow[index];
		final int mode = board.entityMode[index];
		if (board.playTime > 0 && 1 != mode && 2 != mode) {
            this.pixelX = col * 4000 + 2000;
        }
		else {
            this.pixelX = col * 4000;
        }
		this.pixelY = row * 4000 + 2000;
		this.bounds.setBounds(this.pixelX / 500 - (12 >> 1), this.pixelY / 500 - (12 >> 1), 12, 12);
		// Also drops the 0x100/0x200 bits, so the next mode 11/12 speed uses the faster rate;
		// overlapTimer is left as it is.
		this.flags = 0;
	}
	/**
	 * Runs one update of dt milliseconds and returns true when board items or timers changed.
	 * Position and score are written back only when the final mode is neither 13 nor 7.
	 */
	public final boolean advance(final int dt, final int desiredDir, final int releaseTarget) {
		boolean eventPosted = false;
		// Works on local copies of score, mode, tile and fine position, committing them only at
		// the end.
		final GameBoard state = this.state;
		final GameScreen game = this.game;
		final int index = this.index;
		final byte[] tiles = state.tiles;
		final int width = state.width;
		final int height = state.height;
		// Board size in units, used as the modulus for wraparound.
		final int spanX = width * 4000;
		final int spanY = height * 4000;
		int score = state.score;
		int mode = this.getMode();
		int col = state.entityCol[index];
		int row = state.entityRow[index];
		int direction = state.entityDirection[index];
		int pixelX = this.pixelX;
		int pixelY = this.pixelY;
		// Kept so setMode is called only when the mode actually changes.
		final int entryMode = mode;
		int speed;
		// Table speeds apply only to entity 4, to mode 6, or once freezeTime has run out. Otherwise
		// the speed is a flat 3000 per second.
		if (4 == index || 6 == mode || state.freezeTime <= 0) {
			// Speed in units per second, scaled by level and mode.
			speed = GameScreen.SPEEDS[this.state.difficulty];
			// Four level bands: up to 3, 4 to 9, 10 to 19, and above 19. For example, a table
			// value of 8000 in mode 3 at level 2 gives 6000 before the tunnel adjustment.
			final int level = state.level;
			if (level <= 3) {
				switch (mode) {
				case 5:
				case 1:
				case 2: {
					speed = speed * 50 / 100;
					break;
				}
				case 3:
				case 4: {
					speed = this.applyTunnelSpeed(col, row, level, speed * 75 / 100);
					break;
				}
				case 6: {
					speed = speed * 150 / 100;
					break;
				}
				case 12: {
					// The 0x300 bits show that the tile just entered held an item, giving the
					// lower of the two rates, such as 79% instead of 90%.
					if (0 != (this.flags & 0x300)) {
						speed = speed * 79 / 100;
					}
					else {
						speed = speed * 90 / 100;
					}
					break;
				}
				case 11: {
					if (0 != (this.flags & 0x300)) {
						speed = speed * 71 / 100;
					}
					else {
						speed = speed * 80 / 100;
					}
					break;
				}
				default:
					break;
				}
			}
			else if (level <= 9) {
				switch (mode) {
				case 5:
				case 1:
				case 2: {
					speed = speed * 55 / 100;
					break;
				}
				case 3:
				case 4: {
					speed = this.applyTunnelSpeed(col, row, level, speed * 85 / 100);
					break;
				}
				case 6: {
					speed = speed * 150 / 100;
					break;
				}
				case 12: {
					if (0 != (this.flags & 0x300)) {
						speed = speed * 83 / 100;
					}
					else {
						speed = speed * 95 / 100;
					}
					break;
				}
				case 11: {
					if (0 != (this.flags & 0x300)) {
						speed = speed * 79 / 100;
					}
					else {
						speed = speed * 90 / 100;
					}
					break;
				}
				default:
					break;
				}
			}
			else if (level <= 19) {
				switch (mode) {
				case 5:
				case 1:
				case 2: {
					speed = speed * 60 / 100;
					break;
				}
				case 3:
				case 4: {
					speed = this.applyTunnelSpeed(col, row, level, speed * 95 / 100);
					break;
				}
				case 6: {
					speed = speed * 150 / 100;
					break;
				}
				case 12: {
					if (0 != (this.flags & 0x300)) {
						speed = speed * 87 / 100;
					}
					else {
						speed = speed * 100 / 100;
					}
					break;
				}
				case 11: {
					if (0 != (this.flags & 0x300)) {
						speed = speed * 87 / 100;
					}
					else {
						speed = speed * 100 / 100;
					}
					break;
				}
				default:
					break;
				}
			}
			else {
				switch (mode) {
				case 5:
				case 1:
				case 2: {
					speed = speed * 60 / 100;
					break;
				}
				case 3:
				case 4: {
					speed = this.applyTunnelSpeed(col, row, level, speed * 95 / 100);
					break;
				}
				case 6: {
					speed = speed * 150 / 100;
					break;
				}
				case 12: {
					if (0 != (this.flags & 0x300)) {
						speed = speed * 83 / 100;
					}
					else {
						speed = speed * 95 / 100;
					}
					break;
				}
				case 11: {
					if (0 != (this.flags & 0x300)) {
						speed = speed * 79 / 100;
					}
					else {
						speed = speed * 90 / 100;
					}
					break;
				}
				default:
					break;
				}
			}
			// A running turbo timer gives modes 11 and 12 a further 50%.
			switch (mode) {
			case 12:
			case 11: {
				if (state.turboTime > 0) {
					speed = speed * 150 / 100;
				}
				break;
			}
			default: {
				break;
			}
			}
			// Converts units per second to this call; for example, 6000 at dt 50 gives 300.
			speed = speed * dt / 1000;
		}
		else {
			// For example, dt 50 gives 150 units.
			speed = dt * 3000 / 1000;
		}
		if (4 != index) {
			// Slow down while sharing a tile and direction with an earlier ghost.
			int overlap = 0;
			// Only lower indices are checked, so the lowest-numbered of two overlapping entities
			// keeps full speed. After they separate, the halving lasts 32 more calls.
			for (int i = 0; i < index; ++i) {
				final int otherCol = state.entityCol[i];
				final int otherRow = state.entityRow[i];
				final int otherDirection = state.entityDirection[i];
				if (otherCol == col && otherRow == row && otherDirection == direction) {
					overlap = 33;
					break;
				}
			}
			if (overlap == 0 && this.overlapTimer > 0) {
                overlap = this.overlapTimer - 1;
            }
			this.overlapTimer = overlap;
			if (overlap > 0) {
                speed >>= 1;
            }
		}
		// A negative result, for instance from overflow, or anything above one tile becomes 4000,
		// so one call never moves more than one tile.
		if (speed < 0 || 4000 < speed) {
            speed = 4000;
        }
		final int step = speed;
		final int originalCol = col;
		final int originalRow = row;
		int offsetX;
		// Modes 1 and 2 run on the tile's left edge, matching syncPosition. Mode 6 does too inside
		// the 2x2 block at playerRow/playerCol and the row and column before them.
		if (1 != mode && 2 != mode) {
			if (6 == mode && (row == state.playerRow || row == state.playerRow - 1) && (col == state.playerCol || col == state.playerCol - 1)) {
                offsetX = 0;
            }
			else {
                offsetX = 2000;
            }
		}
		else {
            offsetX = 0;
        }
		final int laneX = col * 4000 + offsetX;
		final int laneY = row * 4000 + 2000;
		// With freeMove set, the entity can slide toward its lane and still advance along its axis
		// in the same call. Without it, the entity must first reach the lane.
		final int freeMove = (4 == index || 1 == mode) ? 1 : 0;
		boolean advanceAxis = true;
		// Direction 0 moves toward smaller x, 1 smaller y, 2 larger y, 3 larger x.
		switch (direction) {
		case 2: {
			if (pixelX != laneX) {
				final int previous = pixelX;
				pixelX = stepToward(pixelX, laneX, step);
				if (freeMove == 0) {
					advanceAxis = false;
					if (pixelX == laneX) {
						// On reaching the lane it advances by the distance just moved sideways;
						// for example, pixelX 11800 to laneX 12000 adds 200 to pixelY.
						pixelY += Math.abs(previous - pixelX);
					}
				}
			}
			if (advanceAxis) {
				row = (pixelY = (pixelY + step) % spanY) / 4000;
			}
			break;
		}
		case 3: {
			if (pixelY != laneY) {
				final int previous = pixelY;
				pixelY = stepToward(pixelY, laneY, step);
				if (freeMove == 0) {
					advanceAxis = false;
					if (pixelY == laneY) {
						pixelX += Math.abs(previous - pixelY);
					}
				}
			}
			if (advanceAxis) {
				col = (pixelX = (pixelX + step) % spanX) / 4000;
			}
			break;
		}
		case 1: {
			if (pixelX != laneX) {
				final int previous = pixelX;
				pixelX = stepToward(pixelX, laneX, step);
				advanceAxis = (freeMove != 0);
				if (freeMove == 0) {
					advanceAxis = false;
					if (pixelX == laneX) {
						pixelY -= Math.abs(previous - pixelX);
					}
				}
			}
			if (advanceAxis) {
				// Adding spanY before the modulo keeps the result non-negative, because Java's %
				// keeps the sign of the dividend.
				row = (pixelY = (pixelY - step + spanY) % spanY) / 4000;
			}
			break;
		}
		case 0: {
			if (pixelY != laneY) {
				final int previous = pixelY;
				pixelY = stepToward(pixelY, laneY, step);
				if (freeMove == 0) {
					advanceAxis = false;
					if (pixelY == laneY) {
						pixelX -= Math.abs(previous - pixelY);
					}
				}
			}
			if (advanceAxis) {
				col = (pixelX = (pixelX - step + spanX) % spanX) / 4000;
			}
			break;
		}
		}
		final byte tile = tiles[row * width + col];
		final boolean canPassGate = 2 == mode || 6 == mode;
		// Tile values 3 to 10 block. Value 9 is let through only for modes 2 and 6.
		final boolean blocked = 3 <= tile && tile <= 10 && (!canPassGate || tile != 9);
		boolean enteredTile;
		// The entity snaps back to its lane in the original tile with enteredTile false, so no
		// mode change or pickup follows.
		if (blocked) {
			col = originalCol;
			row = originalRow;
			pixelX = laneX;
			pixelY = laneY;
			enteredTile = false;
		}
		else {
			enteredTile = (col != originalCol || row != originalRow);
			final int centerX = col * 4000 + 2000;
			final int centerY = row * 4000 + 2000;
			// Stops at the tile centre so that direction choice happens there: on the call that
			// enters a tile, or while the way ahead is blocked.
			if (enteredTile || state.isBlocked(col, row, direction, canPassGate)) {
				switch (direction) {
				case 2: {
					if (pixelY > centerY) {
                        pixelY = centerY;
                    }
					break;
				}
				case 3: {
					if (pixelX > centerX) {
                        pixelX = centerX;
                    }
					break;
				}
				case 1: {
					if (pixelY < centerY) {
                        pixelY = centerY;
                    }
					break;
				}
				case 0: {
					if (pixelX < centerX) {
                        pixelX = centerX;
                    }
					break;
				}
				}
			}
		}
		if (4 == index) {
			int powerTime = state.powerTime;
			int bonusTime = state.bonusTime;
			int turboTime = state.turboTime;
			int shieldTime = state.shieldTime;
			int freezeTime = state.freezeTime;
			// A desiredDir of 4 or more means no request. A turn is taken only when open from the
			// current tile, with value 9 treated as blocking.
			if (desiredDir < 4 && desiredDir != direction && !state.isBlocked(col, row, desiredDir, false)) {
                direction = desiredDir;
            }
			// powerTime counts down only while in mode 12; on expiry the mode drops to 11.
			if (mode == 12 && (powerTime -= dt) <= 0) {
				powerTime = 0;
				mode = 11;
				game.app.postEvent(17, GameScreen.ANTIBIOTIC_DONE);
			}
			// When the bonus timer ends, the item at itemCell is removed, and eventPosted is set
			// only if the cell held one.
			if (bonusTime > 0 && (bonusTime -= dt) <= 0) {
				bonusTime = 0;
				if (0 != tiles[state.itemCell]) {
					tiles[state.itemCell] = 0;
					eventPosted = true;
				}
			}
			if (turboTime > 0 && (turboTime -= dt) <= 0) {
				turboTime = 0;
				eventPosted = true;
				game.app.postEvent(17, GameScreen.TURBO_DONE);
			}
			if (shieldTime > 0 && (shieldTime -= dt) <= 0) {
				shieldTime = 0;
				eventPosted = true;
				game.app.postEvent(17, GameScreen.SHIELD_DONE);
			}
			if (freezeTime > 0 && (freezeTime -= dt) <= 0) {
				freezeTime = 0;
				eventPosted = true;
				game.app.postEvent(17, GameScreen.FREEZE_DONE);
			}
			// Pickups happen only on the call that enters a tile and only in modes 11 and 12, and
			// the tile is cleared whatever it held.
			if (enteredTile && (mode == 11 || mode == 12)) {
				int remaining = -1;
				// Cleared on each tile entry, so the eating slowdown lasts only until the next
				// tile.
				this.flags &= ~0x300;
				final int tileIndex = row * state.width + col;
				final byte item = tiles[tileIndex];
				tiles[tileIndex] = 0;
				switch (item) {
				case 1: {
					score += 10;
					// remaining counts dots eaten. For example, total 240 with 71 left becomes 70
					// left, giving 170.
					remaining = state.dotsTotal - --state.dotsLeft;
					this.flags |= 0x100;
					break;
				}
				case 2: {
					// Flag 1024 fixes the duration at 8000 ms, otherwise powerTimeFor decides;
					// mode 12 starts only when the time is positive.
					if ((powerTime = state.hasAllFlags(1024) ? 8000 : GameScreen.powerTimeFor(state)) > 0) {
						mode = 12;
					}
					score += 50;
					remaining = state.dotsTotal - --state.dotsLeft;
					this.flags |= 0x200;
					state.ghostCombo = 0;
					if (state.dotsLeft > 0) {
						game.app.postEvent(17, GameScreen.ANTIBIOTIC_CHECK);
					}
					break;
				}
				case 11: {
					score += 100;
					bonusTime = 0;
					eventPosted = true;
					game.app.postEvent(17, GameScreen.SCORE_EVENT);
					break;
				}
				// Item 17 also decrements keysLeft and then scores like item 16.
				case 17: {
					--state.keysLeft;
				}
				// falls through
				case 16: {
					score += 200;
					bonusTime = 0;
					eventPosted = true;
					state.setFlag(8);
					game.app.postEvent(17, GameScreen.LEVEL_EVENT);
					break;
				}
				// Items 18, 19 and 20 each give a 15000 ms timer and the larger score when their
				// state flag is set, otherwise 5000 ms.
				case 18: {
					bonusTime = 0;
					if (state.hasAllFlags(2048)) {
						score += 1300;
						turboTime = 15000;
					}
					else {
						score += 300;
						turboTime = 5000;
					}
					eventPosted = true;
					game.app.postEvent(17, GameScreen.TURBO_CHECK);
					break;
				}
				case 19: {
					bonusTime = 0;
					if (state.hasAllFlags(4096)) {
						score += 1400;
						shieldTime = 15000;
					}
					else {
						score += 400;
						shieldTime = 5000;
					}
					eventPosted = true;
					game.app.postEvent(17, GameScreen.SHIELD_CHECK);
					break;
				}
				case 20: {
					bonusTime = 0;
					if (state.hasAllFlags(8192)) {
						score += 1500;
						freezeTime = 15000;
					}
					else {
						score += 500;
						freezeTime = 5000;
					}
					eventPosted = true;
					game.app.postEvent(17, GameScreen.FREEZE_CHECK);
					break;
				}
				default: {
					break;
				}
				}
				// A bonus item appears after a fixed number of eaten dots.
				if (remaining == 170 || remaining == 70) {
					final boolean earlyGame = state.playCount < 2;
					final boolean flagged = state.hasAnyFlag(264);
					int bonusItem = 0;
					if (earlyGame && !flagged) {
						bonusItem = 16;
					}
					else if (remaining == 170 && !flagged && 100 != state.level) {
						bonusItem = 16;
					}
					if (0 == bonusItem) {
						if (3 <= state.level && turboTime <= 0 && 0 == PacmanMidlet.randomInt(3)) {
							bonusItem = 18;
						}
						else if (4 <= state.level && shieldTime <= 0 && 0 == PacmanMidlet.randomInt(3)) {
							bonusItem = 19;
						}
						else if (5 <= state.level && freezeTime <= 0 && 0 == PacmanMidlet.randomInt(3)) {
							bonusItem = 20;
						}
						else {
							bonusItem = 11;
						}
					}
					// Overwrites whatever itemCell held; it stays for 1800000 ms while playCount
					// is below 2, otherwise 10000 ms.
					tiles[state.itemCell] = (byte)bonusItem;
					if (earlyGame) {
						bonusTime = 1800000;
					}
					else {
						bonusTime = 10000;
					}
					eventPosted = true;
				}
			}
			// Timers are stored even when the mode ends up as 13 or 7.
			state.powerTime = powerTime;
			state.bonusTime = bonusTime;
			state.turboTime = turboTime;
			state.shieldTime = shieldTime;
			state.freezeTime = freezeTime;
		}
		else {
			// A negative houseTimer is inactive. A non-negative one counts down by dt and holds
			// mode 1 while above 0.
			int houseTimer;
			if ((houseTimer = state.houseTimers[index]) >= 0) {
				houseTimer -= dt;
				if (houseTimer > 0) {
					mode = 1;
				}
				else {
					houseTimer = 0;
				}
			}
			switch (mode) {
			case 1: {
				if (enteredTile) {
					if (houseTimer <= 0) {
						// Once the timer is done, entering row playerRow + 1 switches mode 1 to
						// mode 2.
						if (row == state.playerRow + 1) {
							mode = 2;
						}
						houseTimer = 0;
					}
					direction = this.chooseDirection(col, row, direction, mode);
				}
				break;
			}
			case 2: {
				if (enteredTile) {
					// Checks the tile just left: leaving a value-9 tile picks direction 0 or 3 at
					// random, adopts releaseTarget and disables the timer with -1.
					if (tiles[originalRow * width + originalCol] == 9) {
						direction = ((0 == PacmanMidlet.randomInt(2)) ? 0 : 3);
						mode = releaseTarget;
						houseTimer = -1;
					}
					else {
						direction = this.chooseDirection(col, row, direction, mode);
					}
				}
				break;
			}
			case 3:
			case 4: {
				// A releaseTarget different from the current mode reverses and switches at once,
				// even mid-tile. Otherwise a direction is picked only on tile entry.
				if (!enteredTile && mode == releaseTarget) {
					break;
				}
				if (mode != releaseTarget) {
					direction = GameScreen.reverse(direction);
					mode = releaseTarget;
				}
				direction = this.chooseDirection(col, row, direction, mode);
				break;
			}
			// Unlike modes 3 and 4, the switch to releaseTarget keeps the direction instead of
			// reversing.
			case 5: {
				if (!enteredTile && mode == releaseTarget) {
					break;
				}
				mode = releaseTarget;
				direction = this.chooseDirection(col, row, direction, mode);
				break;
			}
			case 6: {
				if (enteredTile) {
					// Leaving a value-9 tile returns to mode 1 with a 300 ms timer.
					if (tiles[originalRow * width + originalCol] == 9) {
						mode = 1;
						houseTimer = 300;
						this.flags |= 0x10000;
					}
					else {
						direction = this.chooseDirection(col, row, direction, mode);
					}
				}
				break;
			}
			default: {
				break;
			}
			}
			state.houseTimers[index] = houseTimer;
			// releaseTarget 7 overrides any mode, which also skips the write-back below.
			if (7 == releaseTarget) {
                mode = releaseTarget;
            }
		}
		this.setFlag(1, enteredTile);
		// In modes 13 and 7 the position, direction, score and bounds keep their old values,
		// though timers and tiles may already have changed.
		if (mode != 13 && mode != 7) {
			state.score = score;
			// One extra life for every 25000 points of score. Raising the threshold stops
			// repeats.
			if (state.nextLifeScore <= score) {
				++state.lives;
				state.nextLifeScore += 25000;
				game.app.postEvent(17, GameScreen.SCORE_EVENT);
			}
			state.entityCol[index] = col;
			state.entityRow[index] = row;
			state.entityDirection[index] = direction;
			this.pixelX = pixelX;
			this.pixelY = pixelY;
			// Only the origin follows the position; the size set in syncPosition is kept.
			this.bounds.x = this.pixelX / 500 - (this.bounds.width >> 1);
			this.bounds.y = this.pixelY / 500 - (this.bounds.height >> 1);
		}
		if (mode != entryMode) {
            this.setMode(mode);
        }
		return eventPosted;
	}
	/**
	 * In mode 1 the entity keeps its direction unless the way ahead is blocked, and then it reverses.
	 * Mode 2 may also reverse. Other modes never reverse and never take direction 1 on row
	 * playerRow - 1.
	 */
	private int chooseDirection(final int col, final int row, final int direction, final int mode) {
		int result = direction;
		final int reverse = GameScreen.reverse(direction);
		final GameBoard state = this.state;
		if (1 == mode) {
			if (state.isBlocked(col, row, direction, false)) {
                result = reverse;
            }
			return result;
		}
		// Mode 2 accepts any open direction, including reverse; other modes exclude reverse and
		// direction 1 on houseRow.
		int count = 0;
		final boolean canPassGate = 2 == mode || 6 == mode;
		if (2 == mode) {
			for (int i = 0; i < 4; ++i) {
				if (!state.isBlocked(col, row, i, canPassGate)) {
                    this.candidates[count++] = i;
                }
			}
		}
		else {
			final int houseRow = state.playerRow - 1;
			for (int i = 0; i < 4; ++i) {
				if (i != reverse && (houseRow != row || 1 != i) && !state.isBlocked(col, row, i, canPassGate)) {
                    this.candidates[count++] = i;
                }
			}
		}
		// With several candidates a target decides. A single candidate is taken as is, and none
		// leaves the direction unchanged.
		if (1 < count) {
			boolean hasTarget = false;
			int targetCol = 0;
			int targetRow = 0;
			switch (mode) {
			case 6: {
				// Board cells are decoded as col = start % width and row = start / width. For
				// example, width 28 and start 410 give col 18, row 14.
				final int start = state.entityStarts[2];
				targetCol = start % state.width;
				targetRow = start / state.width;
				hasTarget = true;
				break;
			}
			case 4:
			case 5: {
				final int start = state.ghostStarts[this.index];
				targetCol = start % state.width;
				targetRow = start / state.width;
				hasTarget = true;
				break;
			}
			case 3: {
				// Index 3 aims straight at entity 4. Index 0 turns to its own start within squared
				// distance 64. Index 1 reflects entity 3 through the tile two ahead: target
				// (10,10) with entity 3 at (8,12) gives (12,8). Index 2 aims four tiles ahead. Any
				// other index gets no target and chooses randomly.
				targetCol = state.entityCol[4];
				targetRow = state.entityRow[4];
				switch (this.index) {
				case 3: {
					hasTarget = true;
					break;
				}
				case 0: {
					if (distance(col, row, targetCol, targetRow) <= 64) {
						final int start = state.ghostStarts[this.index];
						targetCol = start % state.width;
						targetRow = start / state.width;
					}
					hasTarget = true;
					break;
				}
				case 1: {
					switch (state.entityDirection[4]) {
					case 2: {
						targetRow += 2;
						break;
					}
					case 3: {
						targetCol += 2;
						break;
					}
					case 1: {
						targetRow -= 2;
						break;
					}
					case 0: {
						targetCol -= 2;
						break;
					}
					}
					targetCol += targetCol - state.entityCol[3];
					targetRow += targetRow - state.entityRow[3];
					hasTarget = true;
					break;
				}
				case 2: {
					switch (state.entityDirection[4]) {
					case 3: {
						targetCol += 4;
						break;
					}
					case 2: {
						targetRow += 4;
						break;
					}
					case 1: {
						targetRow -= 4;
						break;
					}
					case 0: {
						targetCol -= 4;
						break;
					}
					}
					hasTarget = true;
					break;
				}
				}
				break;
			}
			case 2: {
				final int start = state.entityStarts[3];
				targetCol = start % state.width;
				targetRow = start / state.width;
				hasTarget = true;
				break;
			}
			}
			// Strict < means ties go to the earliest candidate, the lowest direction number. Mode
			// 5 and untargeted cases choose uniformly at random.
			if (5 != mode && hasTarget) {
				// Pick the open direction whose next tile is closest to the target.
				int bestDistance = Integer.MAX_VALUE;
				for (int i = 0; i < count; ++i) {
					int candidateDistance;
					switch (this.candidates[i]) {
					case 0: {
						candidateDistance = distance(col - 1, row, targetCol, targetRow);
						break;
					}
					case 1: {
						candidateDistance = distance(col, row - 1, targetCol, targetRow);
						break;
					}
					case 3: {
						candidateDistance = distance(col + 1, row, targetCol, targetRow);
						break;
					}
					case 2: {
						candidateDistance = distance(col, row + 1, targetCol, targetRow);
						break;
					}
					default: {
						candidateDistance = bestDistance;
						break;
					}
					}
					if (candidateDistance < bestDistance) {
						bestDistance = candidateDistance;
						result = this.candidates[i];
					}
				}
			}
			else {
				result = this.candidates[PacmanMidlet.randomInt(count)];
			}
		}
		else if (count > 0) {
            result = this.candidates[0];
        }
		return result;
	}
	/**
	 * bonus is 5% of the table speed. For example, a table value of 8000 gives 400, so a tunnel
	 * speed of 6000 becomes (6000 + 400) >> 1 = 3200.
	 */
	private int applyTunnelSpeed(final int col, final int row, final int level, int speed) {
		final int bonus = GameScreen.SPEEDS[this.state.difficulty] * 5 / 100;
		final GameBoard state = this.state;
		boolean inTunnel;
		if (state.leftPortalRow == row && (col <= state.leftPortalCol || state.rightPortalCol <= col)) {
			inTunnel = true;
		}
		else {
            inTunnel = false;
        }
		// Outside the tunnel, index 3 speeds up as dots run out; at level 2, dotLimit is 13, so
		// fewer than 13 dots add 800 and fewer than 26 add 400 in the example above.
		final boolean chaser = 3 == this.index;
		if (inTunnel) {
			speed = speed + bonus >> 1;
		}
		else if (chaser) {
			int dotLimit;
			if (level <= 16) {
                dotLimit = 7 + level * 3;
            }
			else {
                dotLimit = 60;
            }
			if (state.dotsLeft < dotLimit) {
				speed = speed + (bonus << 1);
			}
			else if (state.dotsLeft < dotLimit << 1) {
                speed = speed + bonus;
            }
		}
		return speed;
	}
	/**
	 * Squared Euclidean distance without wraparound, enough for comparisons and cheaper than a
	 * square root.
	 */
	private static int distance(final int fromCol, final int fromRow, final int toCol, final int toRow) {
		final int dx = toCol - fromCol;
		final int dy = toRow - fromRow;
		return dx * dx + dy * dy;
	}
	/**
	 * Moves value toward target by amount without overshooting; for example, 11800 toward 12000 by
	 * 300 gives 12000, and equal values stay unchanged.
	 */
	private static int stepToward(int value, final int target, final int amount) {
		if (value < target) {
			value += amount;
			if (target < value) {
                value = target;
            }
		}
		else if (target < value && (value -= amount) < target) {
            value = target;
        }
		return value;
	}
}
