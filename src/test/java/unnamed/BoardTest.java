/*
 * Uses one Board with myIndex and otherIndex left at 0, so cells[0] is the own field with the
 * falling piece drawn in it. Each test starts from field(), which returns a fresh field whose
 * piece is not the square.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class BoardTest {
	
	private final Board board = new Board();
	
	// a new own field whose piece is not the square, which does not turn
	private byte[][] field() {
		// Only the square, spawned with blocks at columns 5..6 in rows 2..3, leaves (4, 2) empty
		// while filling (6, 3). For the other shapes, either (4, 2) is filled or (6, 3) is empty,
		// so the loop ends.
		do {
			board.reset();
		} while (board.cells[0][2][4] == -1 && board.cells[0][3][6] != -1);
		return board.cells[0];
	}
	
	private void fillRow(byte[][] field, int y, int gap) {
		for (int x = 1; x <= 10; ++x) {
			field[y][x] = (byte) (x == gap ? -1 : 3);
		}
	}
	
	@Test
	public void movesAndTurnsStopAtWallsFloorAndBlocks() {
		byte[][] field = field();
		assertTrue(board.canRotate());
		
		while (board.canMove(-1, 0))
			board.move(-1, 0);
		assertTrue(field[2][1] != -1 || field[3][1] != -1);
		while (board.canMove(1, 0))
			board.move(1, 0);
		assertTrue(field[2][10] != -1 || field[3][10] != -1);
		
		// blocks everywhere around the piece: it can neither move nor turn
		for (int y = 1; y <= 20; ++y)
			for (int x = 1; x <= 10; ++x)
				if (field[y][x] == -1)
					field[y][x] = 3;
		// The piece's own cells stay its colour, and canMove and canRotate erase them before
		// testing, so only the filled cells around it block.
		assertFalse(board.canMove(0, 1));
		assertFalse(board.canMove(-1, 0));
		assertFalse(board.canRotate());
		
		field = field();
		while (board.canMove(0, 1))
			board.move(0, 1);
		assertFalse(board.isGameOver());
		int blocks = 0;
		for (int x = 1; x <= 10; ++x)
			if (field[20][x] != -1)
				++blocks;
		assertTrue(blocks > 0);
	}
	
	@Test
	public void fullRowsClearAndTheRowsAboveDrop() {
		byte[][] field = field();
		// Rows 18 and 20 are full, and row 19 has a gap at column 4. Clearing drops old row 19 to
		// row 20, keeping its gap and its colour 3 at column 5.
		fillRow(field, 20, 0);
		fillRow(field, 19, 4);
		fillRow(field, 18, 0);
		
		assertEquals(2, board.clearFullRows());
		assertEquals(-1, field[20][4]);
		assertEquals(3, field[20][5]);
		// The piece, drawn in rows 2..3, drops two rows with the rest, so rows 1 and 2 end empty.
		for (int x = 1; x <= 10; ++x)
			assertTrue(field[1][x] == -1 && field[2][x] == -1);
		assertEquals(20, board.score());
		assertEquals(0, board.clearFullRows());
	}
	
	@Test
	public void aPieceLandingInTheTopRowsEndsTheGame() {
		byte[][] field = field();
		for (int y = 4; y <= 20; ++y)
			fillRow(field, y, 1);
		
		while (board.canMove(0, 1))
			board.move(0, 1);
		assertTrue(board.isGameOver());
	}
	
	@Test
	public void garbageLiftsTheFieldAndOverflowTopsItOut() {
		byte[][] field = field();
		// Moving the pivot to row 5 keeps the piece out of rows 1..3 and out of the two rows the
		// lift pushes over the top.
		board.move(0, 3);
		fillRow(field, 20, 2);
		
		// Twenty bytes lift the field by 2 rows. Old row 20 moves to 18, the first 10 bytes become
		// row 19 and the next 10 become row 20, with 0 stored as -1.
		board.loadRows(new byte[] { 1, 0, 7, 0, 0, 0, 0, 0, 0, 5, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0 }, "1");
		assertEquals(3, field[18][1]);
		assertEquals(-1, field[18][2]);
		assertEquals(1, field[19][1]);
		assertEquals(-1, field[19][2]);
		assertEquals(7, field[19][3]);
		assertEquals(2, field[20][2]);
		assertFalse(board.isGameOver());
		
		// 200 bytes lift all 20 rows, and the blocks in rows 18..20 go over the top.
		board.loadRows(new byte[200], "1");
		assertTrue(board.isGameOver());
	}
	
	@Test
	public void theBoardTextShowsTheFieldAndNextPieceOnTheOtherSide() {
		byte[][] field = field();
		field[20][3] = 6;
		Board other = new Board();
		// The second board keeps its own field at index 1, so loadBoard into index 0 fills the
		// other side, and its next piece shows through otherNextPieceGrid.
		other.myIndex = 1;
		other.otherIndex = 0;
		other.reset();
		
		other.loadBoard(board.boardData(), 0);
		for (int y = 1; y <= 20; ++y)
			assertArrayEquals(field[y], other.cells[0][y]);
		assertArrayEquals(board.nextPieceGrid(), other.otherNextPieceGrid());
	}
	
}
