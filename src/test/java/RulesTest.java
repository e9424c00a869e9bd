import static org.junit.Assert.*;

import JGP.Gs;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of Wld, on the small levels res/10.pgt to res/15.pgt of the tests. */
public class RulesTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  static void enter(int level, int easy) {
    Gs.switchScr(AlibabaScr.GV, 10, level, easy);
  }

  /** Reads one of Wld's private fields. */
  static Object wld(String name) throws Exception {
    Field f = Wld.class.getDeclaredField(name);
    // The fields are private, so reflection has to open them.
    f.setAccessible(true);
    return f.get(null);
  }

  static boolean lit(int x, int y) throws Exception {
    // Bits 16 to 23 of a sprMap cell hold the beam; any of them set means lit.
    return (((int[]) wld("sprMap"))[Wld.xy2s(x, y)] >> 16 & 0xff) != 0;
  }

  static boolean free(int x, int y) {
    // A cell counts as free where a bomb may be put.
    return Wld.canUse(Wld.BOMB, x, y);
  }

  @Test
  public void walkingPicksUpIconsSeizesNeighboursAndStopsAtHousesAndTrees() throws Exception {
    enter(10, 0);
    Phone.play("RRRRRRR"); // over seven icons: six fill the bar, the seventh is used up
    // Seven counts the cursor and six icons.
    assertEquals(7, wld("toolNum"));
    // Slot 0 stays 38, the cursor; the icons follow in the order picked up.
    assertArrayEquals(new int[] {38, 27, 28, 29, 30, 31, 32}, (int[]) wld("tools"));
    Phone.play("D");
    assertTrue(free(7, 0));
    assertFalse(free(9, 2)); // two cells away: the robber stands
    Phone.play("R");
    assertTrue(free(9, 2)); // beside him: seized and led away
    Phone.play("D");
    Phone.key(Phone.DOWN); // a house
    // Walking into a house leaves Baba standing.
    assertEquals(Wld.GS_ROLE_STAND, Wld.gmState);
    Phone.key(Phone.LEFT); // a tree
    assertEquals(Wld.GS_ROLE_STAND, Wld.gmState);
    Phone.key(Phone.UP);
    assertEquals(Wld.GS_ROLE_MOVING, Wld.gmState);
  }

  @Test
  public void mirrorsTurnBeamsAndWandsTurnBeastsAndSwapMirrors() throws Exception {
    enter(11, 1);
    // One tick draws the beams before they are read.
    Phone.tick(1);
    assertTrue(lit(3, 0) && !lit(4, 1)); // e: right turns up
    assertTrue(lit(2, 3) && !lit(5, 2)); // f: up turns left
    Phone.play("3RRRRRO"); // the right wand turns the beast from up to right
    // After the turn, the beam lights (6, 5) and no longer reaches either mirror.
    assertTrue(lit(6, 5) && !lit(5, 4) && !lit(2, 3));
    Phone.play("2RRRUUUUO"); // the left wand swaps e for f
    assertTrue(lit(3, 2) && !lit(3, 0)); // f: right turns down
  }

  @Test
  public void bombSetOffByFireTakesItsSquareAndSetsOffTheNextBomb() throws Exception {
    enter(12, 0);
    // Sixty ticks let the beam set off the first bomb and the chain after it.
    Phone.tick(60);
    assertTrue(free(2, 2) && free(1, 3) && free(3, 3)); // the bomb, a mirror and a beast in its 3x3
    assertTrue(free(3, 1) && free(2, 0)); // the bomb beside it, and the beast in that one's 3x3
    assertFalse(free(5, 5));
    enter(16, 0); // a bomb in the top right corner of a 17-wide map, in the beam of a beast at (0, 0)
    Phone.tick(60);
    assertTrue(free(16, 0)); // it went off inside the map
    assertFalse(free(0, 1)); // and did not wrap round to the mirror at the next row's start
  }

  @Test
  public void torchThawsBabaAndSetsOffABomb() throws Exception {
    enter(13, 0);
    Phone.play("LRUDR"); // two torches, then onto the ice
    assertEquals(Wld.GS_ROLE_FREEZE, Wld.gmState);
    // A frozen Baba cannot walk off the ice.
    Phone.play("R");
    assertEquals(Wld.GS_ROLE_FREEZE, Wld.gmState);
    // The torch in slot 2 used on Baba thaws him.
    Phone.play("2O");
    assertEquals(Wld.GS_ROLE_STAND, Wld.gmState);
    Phone.play("2RRDDDO");
    // Twenty ticks let the blast clear the cell.
    Phone.tick(20);
    assertTrue(free(4, 4));
  }

  @Test
  public void bucketLetsBabaStandInABeamForWetTicks() throws Exception {
    enter(14, 0);
    Phone.play("LR2OR"); // the bucket, then into the beam: two ticks there while he steps in
    Phone.tick(2);
    assertEquals(Wld.GS_ROLE_STAND, Wld.gmState);
    // The third tick in the beam loses the level, so being wet lasts two ticks.
    Phone.tick(1);
    assertEquals(Wld.GS_LOSE, Wld.gmState);
  }

  @Test
  public void toolBarChoosesPicksCancelsAndUsesOnlyWhereAllowed() throws Exception {
    enter(15, 1); // the bar holds the cursor, f, e and a bomb
    Phone.play("ORRRRLO"); // confirm opens the bar; right stops at the end; left to e; confirm picks it
    assertEquals(2, Wld.toolState);
    Phone.play("O"); // not on Baba
    assertEquals(2, Wld.toolState);
    // One step right puts the cursor on Baba, where e can be used; using it empties the hand.
    Phone.play("RO");
    assertEquals(0, Wld.toolState);
    assertTrue(Wld.canUse(Wld.R_WRENCH, 1, 5));
    // e is gone, and the bomb has moved up behind f.
    assertArrayEquals(new int[] {38, 28, 31}, java.util.Arrays.copyOf((int[]) wld("tools"), 3));
    Phone.play("1URO"); // the look-around cursor
    assertEquals(0, Wld.toolState);
    assertTrue(free(1, 4));
    Phone.play("4"); // an empty slot
    assertEquals(0, Wld.toolState);
    // BACK cancels the bomb picked from slot 3.
    Phone.play("3B");
    assertEquals(0, Wld.toolState);
    Phone.play("3RRRO");
    assertTrue(Wld.canUse(Wld.TORCH, 3, 5));
  }

  @Test
  public void robberInABeamLosesTheLevel() throws Exception {
    enter(15, 1);
    Phone.play("2RRRUUUUUO"); // f turns the beam down onto the robber
    // Twelve ticks, as for Baba's own loss.
    Phone.tick(12);
    assertTrue(AlibabaScr.gmOver);
  }
}
