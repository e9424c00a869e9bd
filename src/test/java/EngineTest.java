/*
 * Checks JGP engine pieces on the phone, which is started once for the class: a level text reader
 * keyed case-insensitively, the key-code-to-action map, the event queue and the grid of 8-pixel
 * screen cells marked for redraw. The engine keeps this state in statics shared across tests, so
 * each queue or grid test clears it first.
 */
import static org.junit.Assert.*;

import JGP.Gl;
import JGP.Gs;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The engine rules the screens rest on: level text, keys, the event queue and the dirty grid. */
public class EngineTest {
  @BeforeClass
  public static void start() throws Exception {
    // Phone.start launches the MIDlet once per JVM and holds the game thread, so these tests alone
    // drive Gs.
    Phone.start();
  }

  @Test
  public void pgtFindsKeysInAnyCaseAndReadsValuesAndLines() {
    Gl.Pgt pgt = new Gl.Pgt("/res/1.pgt", "BABA");
    assertTrue(pgt.gotoKey("width"));
    assertEquals(10, pgt.getIntValue());
    assertTrue(pgt.gotoKey("Easy"));
    assertEquals("EF", pgt.getValue());
    assertTrue(pgt.gotoKey("DATA"));
    assertTrue(pgt.gotoNext());
    assertEquals(".....3.c.c", pgt.getLine());
    assertFalse(pgt.gotoKey("SPEED"));
    assertTrue(pgt.gotoKey("EASY"));
    assertFalse(pgt.gotoNext()); // EASY is the last line
  }

  @Test
  public void keysMapToActs() {
    assertEquals(Gl.ACT_OK, Gl.getKeyAct(-6));
    assertEquals(Gl.ACT_RSOFT, Gl.getKeyAct(-7));
    assertEquals(Gl.ACT_UP, Gl.getKeyAct(-1));
    assertEquals(Gl.ACT_DN, Gl.getKeyAct(-2));
    assertEquals(Gl.ACT_LF, Gl.getKeyAct(-3));
    assertEquals(Gl.ACT_RT, Gl.getKeyAct(-4));
    assertEquals(Gl.ACT_1, Gl.getKeyAct(Canvas.KEY_NUM1));
    assertEquals(Gl.ACT_7, Gl.getKeyAct(Canvas.KEY_NUM7));
    assertEquals(Gl.ACT_NULL, Gl.getKeyAct(Canvas.KEY_NUM9));
  }

  @Test
  public void eventQueueKeepsPairsInOrderAndDropsTheOldestWhenFull() {
    int[] e = new int[2];
    Gs.clrEvt();
    Gs.addEvt(Gs.KEY_PRESS, 7, 0);
    Gs.addEvt(Gs.KEY_RELEASE, 7, 0);
    // getEvtNum counts slots, two per event (type and key), so two events read 4.
    assertEquals(4, Gs.getEvtNum());
    Gs.getEvt(e);
    assertArrayEquals(new int[] {Gs.KEY_PRESS, 7}, e);
    Gs.getEvt(e);
    assertArrayEquals(new int[] {Gs.KEY_RELEASE, 7}, e);
    assertEquals(0, Gs.getEvtNum());
    for (int i = 0; i < 70; i++) Gs.addEvt(Gs.KEY_PRESS, i, 0);
    assertEquals(126, Gs.getEvtNum()); // 63 pairs fit in the 128 slots
    Gs.getEvt(e);
    // Seventy events minus the 63 pairs kept drops keys 0-6, so the oldest left is 7.
    assertEquals(7, e[1]);
    Gs.clrEvt();
    assertEquals(0, Gs.getEvtNum());
  }

  @Test
  public void dirtyGridMarksCellsAndTheSafeVariantsClipAtTheEdges() {
    Gs.cleanScr();
    Gs.dirtyScr(10, 20, 8, 8); // x 10-17, y 20-27: columns 1-2, rows 2-3
    assertTrue(Gs.isDirty(1, 2) && Gs.isDirty(2, 3));
    assertFalse(Gs.isDirty(3, 2) || Gs.isDirty(1, 4));
    assertTrue(Gs.isDirty(16, 24, 1, 1));
    // x 24-123 starts at column 3, and y 0-15 covers rows 0-1, so none of these cells is marked.
    assertFalse(Gs.isDirty(24, 0, 100, 16));
    assertTrue(Gs.isRowDirty(3) && Gs.isRowClean(4));
    // Clears x 8-15 and y 16-31, which is column 1, rows 2-3, and leaves column 2 marked.
    Gs.cleanScr(8, 16, 8, 16);
    assertFalse(Gs.isDirty(1, 2) || Gs.isDirty(1, 3));
    assertTrue(Gs.isDirty(2, 2));

    Gs.cleanScr();
    Gs.safeDirtyScr(120, 120, 40, 40); // past the right and bottom edges
    // Cell 15 spans pixels 120-127, so only cell (15, 15) lies inside the screen.
    assertTrue(Gs.isDirty(15, 15));
    assertFalse(Gs.isDirty(14, 15) || Gs.isDirty(15, 14));
    Gs.safeDirtyScr(200, 0, 8, 8); // wholly off screen
    assertFalse(Gs.isRowDirty(0));
    assertTrue(Gs.isSafeDirty(100, 100, 200, 200));
    // Pixels 0-119 end at column 14, which stays clean.
    assertFalse(Gs.isSafeDirty(0, 0, 120, 120));
    assertFalse(Gs.isSafeDirty(130, 0, 8, 8));
    Gs.dirtyScr();
    assertTrue(Gs.allDirty && Gs.isDirty(0, 0) && Gs.isDirty(15, 15));
  }
}
