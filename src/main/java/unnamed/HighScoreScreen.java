/*
 * Shows the results table on a 240x320 screen. When the saved board has no lives left, the
 * constructor first files the finished score into the sixteen descending slots, marks it, counts
 * the game and resets the board to level 1. It then turns the filled rows into label, level,
 * points and date strings and works out column positions from the fonts. update paints the title,
 * headers and rows, and the single Back item runs action 0, which starts a new game or shows the
 * current one.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import pl.ctsms.pacman.PacmanMidlet;

public final class HighScoreScreen extends Screen {

	private Image		backImage;
	private BitmapFont	titleFont;
	private BitmapFont	rowFont;
	private BitmapFont	valueFont;
	private BitmapFont	headerFont;
	private final int	levelColWidth;
	private final int	dateWidth;
	private final int	marginX;
	private final int	shortLabelX;
	private final int	rowHeight;
	private final int	startY;
	private String[]	rowLabels;
	private String[]	levels;
	private String[]	points;
	private String[]	dates;

	public HighScoreScreen (PacmanMidlet app) {
		super(app, 240, 320);
		GameBoard board;
		if ((board = app.saveData).lives == 0) {
			int score;
			int level;
			// A zero score leaves the table unchanged.
			if ((score = board.score) > 0) {
				level = board.level;
				board.highlightIndex = -1;
				int k = 0;
				// find the slot for the new score, shifting lower entries down
				do {
					if (k >= 16) {
						break;
					}
					// An empty slot is taken at once, and an equal score stays above the new one.
					// With {500, 300, 0} and 400, k stops at 1, 300 moves to slot 2 and 400 goes
					// into slot 1; the last entry falls off.
					if (0 == board.scores[k]) {
						board.highlightIndex = k;
						break;
					}
					if (board.scores[k] >= score) {
						k++;
					} else {
						for (int l = 15; k < l; l--) {
							board.levels[l] = board.levels[l - 1];
							board.scores[l] = board.scores[l - 1];
							board.times[l] = board.times[l - 1];
						}

						board.highlightIndex = k;
						break;
					}
				} while (true);
				// Stays -1 when all sixteen scores are at least as high, and then nothing is
				// inserted.
				if (board.highlightIndex >= 0) {
					board.levels[board.highlightIndex] = level;
					board.scores[board.highlightIndex] = score;
					board.times[board.highlightIndex] = PacmanMidlet.currentTime();
				}
				board.playCount++;
			}
			// Resets for the next game, clearing the flag bits in 15624 and reloading the map;
			// this also makes isReady true for runAction.
			board.startLevel(1, 3, 0, 15624, 0, true);
		}
		int rowCount = 0;
		// The rows are the leading non-zero scores.
		while (rowCount < 16 && board.scores[rowCount] > 0) {
			rowCount++;
		}
		rowLabels = new String[rowCount];
		levels = new String[rowCount];
		points = new String[rowCount];
		dates = new String[rowCount];
		for (int j = 0; j < rowCount; j++) {
			rowLabels[j] = j == board.highlightIndex ? new StringBuffer().append(j + 1).append(" >").toString()
					: new StringBuffer().append(j + 1).append(":").toString();
			levels[j] = Integer.toString(board.levels[j]);
			points[j] = Integer.toString(board.scores[j]);
			dates[j] = PacmanMidlet.formatDate(board.times[j]);
		}

		titleFont = rowFont = app.bigFont;
		headerFont = app.font;
		valueFont = app.smallFont;
		dateWidth = valueFont.textWidth("1968-05-07 09:00");
		levelColWidth = titleFont.textWidth("10:000");
		// Column widths come from sample strings; marginX centers the level and date columns as
		// one block.
		marginX = (width - dateWidth - levelColWidth) / 2;
		// Labels 1 to 9 are indented by the width of '0' so their marks line up with the labels
		// from 10 up.
		shortLabelX = marginX + rowFont.charWidth(48);
		rowHeight = headerFont.height * 5 / 2;
		// Centers the rows below the title and header lines, but keeps them at y 19 or lower.
		startY = Math.max((height - rowCount * rowHeight) / 2 - titleFont.height * 3 / 2 - headerFont.height * 3 / 2, 19);
		backImage = PacmanMidlet.tryLoadImage("but");
		loadImage("board");
		// With the button image, the item sits in the bottom-right corner; otherwise a text item
		// is used.
		if (backImage != null) {
			int imageWidth = backImage.getWidth();
			int imageHeight = backImage.getHeight();
			BitmapFont menuFont = app.font;
			BitmapFont gameFont = app.getHighlightFont();
			String s = "Back".toUpperCase();
			setItems(new MenuItem[]
			{ new MenuItem(app, 240 - imageWidth, 320 - imageHeight, s, menuFont, gameFont, backImage) });
		} else {
			setItems(new MenuItem[]
			{ new MenuItem(app, width >> 1, height - 34 - 2, (width >> 1) - 2, "Back") });
		}
		disableLastItem();
	}

	public final void release () {
		dates = null;
		points = null;
		levels = null;
		rowLabels = null;
		valueFont = null;
		headerFont = null;
		rowFont = null;
		titleFont = null;
		backImage = null;
		super.release();
	}

	/**
	 * Paints only when dirty, and returns what notifyWaiter(false) gives.
	 */
	public final boolean update () {
		if (dirty) {
			int marginLeft = marginX;
			int valueX = width - marginLeft - dateWidth;
			int rowHeight = this.rowHeight;
			int rowA = rowHeight << 1;
			// Separators sit two fifteenths of a row pair above each row's top: 4 pixels for a
			// 30-pixel row.
			int separatorOffset = rowA / 15;
			int buttonTop = items[0].y;
			int startY = this.startY;
			paintBackground();
			for (int iButton = 0; iButton < items.length; iButton++) {
				items[iButton].paint(0L, graphics);
			}
			titleFont.drawText(graphics, "Best Results", width >> 1, startY, 2);
			int contentY = startY + titleFont.height * 3 / 2;
			if (0 < rowLabels.length) {
				headerFont.drawText(graphics, "poziom", valueX, contentY, 0);
				headerFont.drawText(graphics, "punkty", width - marginLeft, contentY, 1);
				contentY += headerFont.height * 3 / 2;
				drawSeparator(marginLeft, contentY - separatorOffset, width - marginLeft, contentY - separatorOffset);
				for (int i = 0; i < rowLabels.length; i++) {
					// The bottom of the label lines up with the bottom of the date drawn under the
					// level.
					rowFont.drawText(graphics, rowLabels[i], i < 9 ? shortLabelX : marginLeft, contentY + headerFont.height
							- (rowFont.height - valueFont.height), 0);
					headerFont.drawText(graphics, levels[i], valueX, contentY, 0);
					headerFont.drawText(graphics, points[i], width - marginLeft, contentY, 1);
					valueFont.drawText(graphics, dates[i], valueX, contentY + headerFont.height, 0);
					contentY += rowHeight;
					drawSeparator(marginLeft, contentY - separatorOffset, width - marginLeft, contentY - separatorOffset);
					// Stops before the next row would reach the Back item's top.
					if (buttonTop <= contentY + rowHeight) {
						break;
					}
				}

			} else {
				headerFont.drawText(graphics, "Best...", width >> 1, contentY, 2);
			}
		}
		return notifyWaiter(false);
	}

	private void drawSeparator (int x1, int y1, int x2, int y2) {
		// Two lines in different colours, the second one pixel lower.
		graphics.setColor(14518425);
		graphics.drawLine(x1, y1, x2, y2);
		graphics.setColor(13395575);
		graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
	}

	/**
	 * Acts only when the base handler returns true: -2 and -4 or -1 and -3 move the selection, -6
	 * and -7 run action 0, and -5 runs the selected item. The result is always false.
	 */
	public final boolean handleKey (int type, int keyCode) {
		if (super.handleKey(type, keyCode)) {
			switch (keyCode) {
			case -2:
			case -4:
				super.moveSelection(1);
				break;

			case -1:
			case -3:
				super.moveSelection(-1);
				break;

			case -7:
			case -6:
				runAction(0);
				break;

			case -5:
				runAction(getSelectedIndex());
				break;
			}
			invalidate();
		}
		return false;
	}

	public final boolean handleMessage (Object payload) {
		super.handleMessage(payload);
		// The game is saved when resumeToken arrives.
		if (payload == resumeToken) {
			app.saveGame();
			return true;
		}
		return false;
	}

	/**
	 * Action 0 calls await, then starts a fresh game when the board is ready or shows the existing
	 * one; other ids are not handled.
	 */
	public final boolean runAction (int actionId) {
		boolean handled = true;
		switch (actionId) {
		case 0:
			await();
			if (app.saveData.isReady()) {
				app.startGame(1, 1);
			} else {
				app.showGame(1);
			}
			break;

		default:
			handled = false;
			break;
		}
		return handled;
	}
}
