import static org.junit.Assert.*;

import JGP.Gs;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1-5: start, main menu, help, difficulty and level select. */
public class MenuTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  /** The main menu with its buttons, as the help and the difficulty screen leave to it. */
  static void menu() {
    Gs.switchScr(AlibabaScr.MM, 15, 1, 0);
    Phone.tick(2);
  }

  @Test
  public void splashGivesWayToMainMenuAndCreatesTheRecordStore() {
    Gs.switchScr(AlibabaScr.LOD, 15, 0, 0); // as Gl.initApp starts it
    // The splash lasts 13 ticks; the 14th opens the main menu.
    Phone.tick(13);
    assertEquals(AlibabaScr.LOD, Gs.getScrID());
    Phone.tick(1);
    assertEquals(AlibabaScr.MM, Gs.getScrID());
    assertTrue(Wld.canResume());
  }

  @Test
  public void mainMenuButtonsOpenDifficultyAndHelp() throws Exception {
    Gs.switchScr(AlibabaScr.MM, 15, 0, 0);
    Phone.tick(4);
    Phone.key(Phone.DOWN);
    // The second button does not exist until the 21st tick.
    Phone.tick(20);
    assertNull(Gs.getCt(1));
    Phone.tick(1);
    // Focus went to the second button at the key press, before the button appeared.
    assertEquals(1, Gs.focusSubs);
    Phone.key(Phone.OK);
    assertEquals(AlibabaScr.DIFF, Gs.getScrID());
    menu();
    // menu() starts with the buttons shown, so these keys act at once.
    Phone.key(Phone.DOWN);
    Phone.key(Phone.OK);
    assertEquals(AlibabaScr.HLP, Gs.getScrID());
  }

  @Test
  public void helpTurnsSixPagesAndGoesBack() throws Exception {
    menu();
    Phone.key(Phone.DOWN);
    Phone.key(Phone.OK);
    Phone.tick(1);
    assertTrue(Gs.getCt(0).tf(Gs.Ct.HIDE)); // the first page hides Stat 0, the previous page
    for (int i = 0; i < 7; i++) Phone.key(Phone.DOWN);
    assertTrue(Gs.getCt(1).tf(Gs.Ct.HIDE)); // the sixth hides Stat 1, the next page, so the seventh key stayed on it
    Phone.key(Phone.UP);
    assertFalse(Gs.getCt(1).tf(Gs.Ct.HIDE));
    // Four of these reach the first page; the other two must leave it there.
    for (int i = 0; i < 6; i++) Phone.key(Phone.UP);
    assertTrue(Gs.getCt(0).tf(Gs.Ct.HIDE));
    Phone.key(Phone.BACK);
    assertEquals(AlibabaScr.MM, Gs.getScrID());
  }

  @Test
  public void difficultySetsEasyOrNormal() throws Exception {
    menu();
    // The first OK picks the first button, Easy.
    Phone.key(Phone.OK);
    Phone.key(Phone.OK);
    assertEquals(AlibabaScr.SEL, Gs.getScrID());
    assertEquals(1, Wld.isEasy);
    // BACK from level select returns to the difficulty screen.
    Phone.key(Phone.BACK);
    Phone.key(Phone.DOWN);
    Phone.key(Phone.OK);
    assertEquals(AlibabaScr.SEL, Gs.getScrID());
    assertEquals(0, Wld.isEasy);
    Phone.key(Phone.BACK);
    Phone.key(Phone.BACK);
    assertEquals(AlibabaScr.MM, Gs.getScrID());
  }

  @Test
  public void levelSelectStopsAtTheSavedProgress() throws Exception {
    Gs.switchScr(AlibabaScr.SEL, 15, 1, 0); // as the difficulty screen opens it after level 1 was won
    // With progress 1, level 3 cannot be chosen.
    assertTrue(Gs.getCt(2).tf(Gs.Ct.DISABLE)); // level 3
    Phone.key(Phone.DOWN);
    Phone.key(Phone.DOWN);
    // Level 3 is disabled, so the second DOWN stays on level 2.
    assertEquals(1, Gs.focusSubs);
    Phone.key(Phone.OK);
    assertEquals(AlibabaScr.GUT, Gs.getScrID());
    // Level 2 opens the story with curMiss 0, the one before it, as PlayTest also expects.
    assertEquals(0, Wld.curMiss);
    Gs.switchScr(AlibabaScr.SEL, 15, 0, 0);
    Phone.key(Phone.BACK);
    assertEquals(AlibabaScr.DIFF, Gs.getScrID());
  }
}
