import static org.junit.Assert.*;

import JGP.Gs;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6-9: the story, play, the game menu and saved progress. */
public class PlayTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  @Test
  public void storyTypesTurnsPagesSkipsAndEnds() throws Exception {
    Gs.switchScr(AlibabaScr.SEL, 15, 0, 0);
    Phone.key(Phone.OK);
    assertEquals(AlibabaScr.GUT, Gs.getScrID());
    // BACK skips the story and starts its level.
    Phone.key(Phone.BACK);
    assertEquals(AlibabaScr.GV, Gs.getScrID());
    assertEquals(0, Wld.curMiss);

    Gs.switchScr(AlibabaScr.GV, 10, 9, 0);
    Gs.switchScr(AlibabaScr.GUT, 10, 0, 0); // as a won level 10 does
    for (int i = 0; i < 19; i++) Phone.key(Phone.OK); // ten pages: a key ends each, the next turns it
    assertEquals(AlibabaScr.GUT, Gs.getScrID());
    Phone.key(Phone.OK);
    // The twentieth key ends the last story and returns to the splash.
    assertEquals(AlibabaScr.LOD, Gs.getScrID());
    // As at start, the splash gives way to the main menu after 14 ticks.
    Phone.tick(14);
    assertEquals(AlibabaScr.MM, Gs.getScrID());
  }

  @Test
  public void lostLevelStartsAgainAndWonLevelLeadsToTheNextStory() throws Exception {
    Gs.switchScr(AlibabaScr.GV, 10, 0, 0);
    Phone.play("DDRRDD"); // into the beast's beam
    // Twelve ticks let the beam reach Baba and end the game.
    Phone.tick(12);
    assertTrue(AlibabaScr.gmOver);
    // After twenty more ticks the level starts again by itself.
    Phone.tick(20);
    assertFalse(AlibabaScr.gmOver);
    assertEquals(AlibabaScr.GV, Gs.getScrID());
    Phone.play(LevelsTest.WIN[0]);
    // Twenty-five ticks carry the win through to the next story.
    Phone.tick(25);
    assertEquals(AlibabaScr.GUT, Gs.getScrID());
    // Winning level 1 leads to gut[1].
    assertSame(AlibabaScr.gut[1], AlibabaScr.hotGut);
  }

  @Test
  public void gameMenuRestartsResumesQuitsAndOpensHelp() throws Exception {
    Gs.switchScr(AlibabaScr.GV, 10, 0, 0);
    Phone.play("DL"); // Baba steps to column 0 and picks up the mirror
    Phone.key(Phone.BACK);
    assertEquals(AlibabaScr.GM, Gs.getScrID());
    Phone.tick(3);
    Phone.key(Phone.DOWN);
    Phone.key(Phone.OK); // 继续
    assertEquals(AlibabaScr.GV, Gs.getScrID());
    Phone.play("2");
    assertEquals(2, Wld.toolState); // the mirror is still in the bar
    assertEquals(0, Wld.iconTx); // and the cursor starts where Baba stood
    // The first BACK drops the picked mirror; the second opens the game menu.
    Phone.play("BB");
    // As above, three ticks pass before the menu takes keys.
    Phone.tick(3);
    Phone.key(Phone.OK); // 开始
    Phone.play("2O");
    assertEquals(1, Wld.toolState); // the bar holds only the cursor again
    assertEquals(1, Wld.iconTx); // Baba is back at his start
    Phone.play("BB");
    Phone.tick(3);
    // BACK in the game menu opens help, and BACK there returns to the game menu.
    Phone.key(Phone.BACK);
    assertEquals(AlibabaScr.HLP, Gs.getScrID());
    Phone.key(Phone.BACK);
    assertEquals(AlibabaScr.GM, Gs.getScrID());
    Phone.tick(3);
    Phone.key(Phone.DOWN);
    Phone.key(Phone.DOWN);
    Phone.key(Phone.OK); // 退出
    assertEquals(AlibabaScr.MM, Gs.getScrID());
  }

  @Test
  public void winningRaisesThatDifficultysProgressWhichIsSavedAndUnlocksTheNextLevel() throws Exception {
    // The last argument 1 is Easy.
    Gs.switchScr(AlibabaScr.GV, 10, 0, 1); // level 1 on Easy
    Phone.play(LevelsTest.WIN[0]);
    Phone.tick(25);
    // Earlier tests may already have raised Normal progress, so its value is read here.
    int hard = Wld.hardCompleted;
    assertEquals(1, Wld.easyCompleted);
    Gs.switchScr(AlibabaScr.GV, 10, 2, 0); // level 3 on Normal
    Phone.play(LevelsTest.WIN[2]);
    Phone.tick(25);
    assertEquals(1, Wld.easyCompleted);
    // Winning level 3 raises Normal progress to at least 3 and leaves Easy at 1.
    assertEquals(Math.max(hard, 3), Wld.hardCompleted);
    // Starting from the splash again reads the progress back from the record store.
    Gs.switchScr(AlibabaScr.LOD, 15, 0, 0); // the next start reads it back
    Phone.tick(14);
    assertEquals(1, Wld.easyCompleted);
    assertEquals(3, Wld.hardCompleted);
    Gs.switchScr(AlibabaScr.DIFF, 15, 0, 0);
    Phone.key(Phone.OK); // 简单
    // Easy progress 1 lets DOWN reach level 2.
    Phone.key(Phone.DOWN);
    Phone.key(Phone.OK);
    assertEquals(AlibabaScr.GUT, Gs.getScrID());
    assertEquals(0, Wld.curMiss); // the story before level 2
  }
}
