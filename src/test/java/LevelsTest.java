import static org.junit.Assert.*;

import JGP.Gs;

import org.junit.Test;

/** Job 7: each of the ten levels is played to its win on Normal. */
public class LevelsTest {
  /** The winning keys of each level, in Phone.play's notation. */
  static final String[] WIN = {
    "DL2RRDDDO...RRRDDDRRRRDUUU",
    "RURR2LUOURRURRLLDLLDD2LDODRRDRR",
    "DRDDD2RRRUUUUORRRRR2RUUUORRDD",
    "DR2RDDDDDDO...RRRRRRDDDDD",
    "RU2LLLUUO......RRUUUUURRDDDDD",
    "UURDDD2RRUUUO2RRUUUO...RRRRRDRUUUU",
    "RRRDRR3RRUUO...2LLLLLUUO...UULLUDDDDDLL",
    "RRUU2RRRDO2LLLLDO...UULURR",
    "RRDD3OLDdDLRRR2ORRDR",
    "DR2RRRDO...RRRRRRDDDDDR",
  };

  @Test
  public void everyLevelCanBeWon() throws Exception {
    Phone.start();
    for (int n = 0; n < 10; n++) {
      // The last argument 0 is Normal; n counts levels from 0, which is why the message adds 1.
      Gs.switchScr(AlibabaScr.GV, 10, n, 0); // as the story before it ends
      Phone.play(WIN[n]);
      // Five ticks give the win time to register.
      Phone.tick(5);
      assertTrue("level " + (n + 1), AlibabaScr.gmComplete);
    }
  }
}
