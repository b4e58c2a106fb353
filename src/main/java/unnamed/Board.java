/*
 * Keeps the falling piece drawn into the own field. Every test or change of the piece first erases
 * it with put(-1), then checks or moves it, then draws it again, so isFree sees only other blocks.
 * The synchronized methods let several threads change the field in turn. Row 0 and column 0 of
 * cells are never used. The other side's field is written only by reset and loadBoard.
 */
package unnamed;

import java.util.Random;

/**
 * 棋盘数据: both fields of the table, cells[side][y][x] with y 1..20 and x 1..10, -1 empty,
 * other values a colour. The falling piece stands in cells[myIndex].
 */
public class Board {
	
	// 七种方块: four blocks as x,y offsets from the pivot; the index is the colour
	private static final int[][] SHAPES = {
		{ -1, 0, 0, 0, 1, 0, 2, 0 },
		{ 0, 0, 1, 0, 0, 1, 1, 1 },
		{ -1, 0, 0, 0, 1, 0, 0, 1 },
		{ 0, 0, 1, 0, -1, 1, 0, 1 },
		{ -1, 0, 0, 0, 0, 1, 1, 1 },
		{ -1, 0, 0, 0, 1, 0, -1, 1 },
		{ -1, 0, 0, 0, 1, 0, 1, 1 }
	};
	
	public static int mode;
	public static int modeStep;
	
	/**
	 * Index 0 on each axis is left out so that rows and columns count from 1. A cell holds -1, a
	 * piece colour 0..6, or a garbage value 1..7 as loadRows stores it.
	 */
	public final byte[][][] cells = new byte[2][21][11];
	public int myIndex;
	public int otherIndex;
	
	private final Random random = new Random();
	// 下一个方块: own from spawnPiece, the other side's from its board data, -1 none
	private final int[] next = new int[2];
	/**
	 * Offsets of the current piece's four blocks. They are copied from SHAPES and turned in place
	 * by rotate, so SHAPES itself is never changed.
	 */
	private final int[] piece = new int[8];
	private int type;
	private int pieceX;
	private int pieceY;
	private int points;
	private boolean toppedOut;
	
	/**
	 * Empties both fields, draws a random next piece and spawns from it, so both the first piece
	 * and the one after it are random.
	 */
	public synchronized void reset() {
		for (int side = 0; side < 2; ++side) {
			for (int y = 1; y <= 20; ++y) {
				for (int x = 1; x <= 10; ++x) {
					cells[side][y][x] = -1;
				}
			}
		}
		
		points = 0;
		toppedOut = false;
		next[otherIndex] = -1;
		next[myIndex] = random.nextInt(7);
		spawnPiece();
	}
	
	/**
	 * The next piece enters at the top, its pivot in row 2, column 5, so that it can turn there.
	 */
	public synchronized void spawnPiece() {
		type = next[myIndex];
		next[myIndex] = random.nextInt(7);
		System.arraycopy(SHAPES[type], 0, piece, 0, 8);
		pieceX = 5;
		pieceY = 2;
		// Drawn with no check. After reset, the top rows are empty.
		put(type);
	}
	
	/**
	 * The field is the same after this call as before it.
	 */
	public synchronized boolean canMove(int dx, int dy) {
		put(-1);
		boolean free = isFree(piece, dx, dy);
		put(type);
		
		return free;
	}
	
	/**
	 * Has no check of its own; callers test canMove first.
	 */
	public synchronized void move(int dx, int dy) {
		put(-1);
		pieceX += dx;
		pieceY += dy;
		put(type);
	}
	
	public synchronized boolean canRotate() {
		// 方形不转
		if (type == 1)
			return false;
		
		put(-1);
		boolean free = isFree(rotated(), 0, 0);
		put(type);
		
		return free;
	}
	
	/**
	 * The turned offsets are computed first. The piece is erased at its old offsets before they
	 * are overwritten; erasing after the copy would leave the old blocks behind.
	 */
	public synchronized void rotate() {
		int[] turned = rotated();
		
		put(-1);
		System.arraycopy(turned, 0, piece, 0, 8);
		put(type);
	}
	
	/**
	 * Clears the full rows of the own field, drops the rows above them and returns the count.
	 */
	public synchronized int clearFullRows() {
		byte[][] field = cells[myIndex];
		int count = 0;
		
		// Rows are scanned from the bottom up. For example, with rows 18 and 20 full and row 19
		// holding a gap: row 20 clears, and old row 19 drops into 20. Then ++y and --y check row
		// 20 again (not full), and row 19 (old 18) clears. The result is count 2 and points +20.
		for (int y = 20; y >= 1; --y) {
			boolean full = true;
			for (int x = 1; x <= 10; ++x) {
				if (field[y][x] == -1)
					full = false;
			}
			
			if (full) {
				// Each row takes a copy of the one above it, from the cleared row upward, and row
				// 1 is then emptied.
				for (int row = y; row > 1; --row) {
					System.arraycopy(field[row - 1], 1, field[row], 1, 10);
				}
				for (int x = 1; x <= 10; ++x) {
					field[1][x] = -1;
				}
				
				++count;
				// the row dropped into y is checked again
				++y;
			}
		}
		
		points += count * 10;
		return count;
	}
	
	public int score() {
		return points;
	}
	
	/**
	 * Checked when a piece has landed: the field has topped out when a block stands in the rows
	 * where pieces enter and turn (1..3), or garbage pushed one over the top.
	 */
	public synchronized boolean isGameOver() {
		for (int y = 1; y <= 3; ++y) {
			for (int x = 1; x <= 10; ++x) {
				if (cells[myIndex][y][x] != -1)
					return true;
			}
		}
		
		return toppedOut;
	}
	
	/**
	 * grid[x + 1][y + 1] is indexed by x first. Type -1 gives an empty grid.
	 */
	public boolean[][] nextPieceGrid() {
		return grid(next[myIndex]);
	}
	
	public boolean[][] otherNextPieceGrid() {
		return grid(next[otherIndex]);
	}
	
	/**
	 * The own field as text: one digit a cell, row after row (0 empty, colour + 1), then the next
	 * piece.
	 */
	public synchronized String boardData() {
		// Writes 200 digits followed by the next piece's index 0..6, 201 characters in all. An
		// empty cell (-1) becomes '0', piece colour 6 becomes '7', and garbage 7 becomes '8'.
		StringBuffer text = new StringBuffer();
		
		for (int y = 1; y <= 20; ++y) {
			for (int x = 1; x <= 10; ++x) {
				text.append((char) ('1' + cells[myIndex][y][x]));
			}
		}
		
		return text.append(next[myIndex]).toString();
	}
	
	public synchronized void loadBoard(String m, int side) {
		for (int y = 1; y <= 20; ++y) {
			for (int x = 1; x <= 10; ++x) {
				// The reverse of boardData: '0' becomes -1, and '1' to '7' become colours 0..6.
				cells[side][y][x] = (byte) (m.charAt((y - 1) * 10 + x - 1) - '1');
			}
		}
		
		// The next piece of that side is parsed from character 200 onward.
		next[side] = Integer.parseInt(m.substring(200));
	}
	
	/**
	 * Lifts the own field by rows.length / 10 rows and puts the garbage rows in at the bottom
	 * (0 empty, 1..7 a colour). The falling piece rises where the lifted blocks meet it.
	 */
	public synchronized void loadRows(byte[] rows, String seed) {
		byte[][] field = cells[myIndex];
		// For example, 20 bytes give 2 rows, and bytes past the last multiple of 10 are ignored.
		// More than 20 rows keeps only the last 20: with n = 21 the field reads rows[10..209].
		int n = rows.length / 10;
		
		// The piece is erased first, so it is neither lifted with the field nor counted by the
		// overflow check.
		put(-1);
		
		for (int y = 1; y <= 20; ++y) {
			for (int x = 1; x <= 10; ++x) {
				// A block in the top n rows is pushed over the top. The flag stays set until
				// reset, so isGameOver reports true after any such lift.
				if (y <= n && field[y][x] != -1)
					toppedOut = true;
				
				if (y + n <= 20) {
					field[y][x] = field[y + n][x];
				} else {
					byte cell = rows[(y + n - 21) * 10 + x - 1];
					field[y][x] = (byte) (cell == 0 ? -1 : cell);
				}
			}
		}
		
		// The piece moves up one row at a time until it no longer overlaps the lifted blocks.
		while (pieceY > 1 && !isFree(piece, 0, 0)) {
			--pieceY;
		}
		put(type);
	}
	
	private void put(int colour) {
		for (int i = 0; i < 8; i += 2) {
			// Writes the colour at each of the four blocks, with no bounds check. Colour -1 erases
			// the piece.
			cells[myIndex][pieceY + piece[i + 1]][pieceX + piece[i]] = (byte) colour;
		}
	}
	
	/**
	 * Checks the four blocks, shifted by dx and dy, against both walls, row 1, the floor and every
	 * block in the own field.
	 */
	private boolean isFree(int[] blocks, int dx, int dy) {
		for (int i = 0; i < 8; i += 2) {
			int x = pieceX + blocks[i] + dx;
			int y = pieceY + blocks[i + 1] + dy;
			
			if (x < 1 || x > 10 || y < 1 || y > 20 || cells[myIndex][y][x] != -1)
				return false;
		}
		
		return true;
	}
	
	// 顺时针旋转: (x, y) becomes (-y, x)
	private int[] rotated() {
		// For example, the bar (-1,0),(0,0),(1,0),(2,0) becomes (0,-1),(0,0),(0,1),(0,2): a
		// vertical bar from one row above the pivot to two rows below it.
		int[] turned = new int[8];
		
		for (int i = 0; i < 8; i += 2) {
			turned[i] = -piece[i + 1];
			turned[i + 1] = piece[i];
		}
		
		return turned;
	}
	
	private static boolean[][] grid(int type) {
		boolean[][] grid = new boolean[4][4];
		
		if (type >= 0) {
			for (int i = 0; i < 8; i += 2) {
				// Offsets -1..2 map to indexes 0..3. For example, SHAPES[0] sets grid[0..3][1].
				grid[SHAPES[type][i] + 1][SHAPES[type][i + 1] + 1] = true;
			}
		}
		
		return grid;
	}
	
}
