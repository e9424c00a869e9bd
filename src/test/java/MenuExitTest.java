import static org.junit.Assert.*;

import JGP.Gl;
import JGP.Gs;

import org.junit.Test;

/** Job 2: the right soft key in the main menu saves and ends the MIDlet (alone, as nothing runs after it). */
public class MenuExitTest {
  @Test
  public void rightSoftKeyExits() throws Exception {
    Phone.start();
    MenuTest.menu();
    Phone.key(Phone.BACK);
    // Exiting clears hasStarted, and the save leaves a record to resume.
    assertFalse(Gl.hasStarted);
    assertTrue(Wld.canResume());
  }
}
