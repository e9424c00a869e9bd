import JGP.Gl;
import JGP.Gs;

import java.util.concurrent.CountDownLatch;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Starts the game in MicroEmulator's window-less phone, presses its keys and ticks it. */
class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -6, BACK = -7;

  /** Starts the MIDlet once a JVM, waits for the main menu, then holds the game thread. */
  static void start() throws Exception {
    if (Gl.gl == null) {
      // The system class loader loads the game, so the static fields read here are the game's own.
      org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Alibaba"});
      while (Gs.getScrID() != AlibabaScr.MM || Gs.tick < 4) Thread.sleep(10);
    }
    // With the game thread held, only tick() moves the game on.
    Gl.isActive = false;
    Thread.sleep(250);
  }

  static void tick(int n) {
    while (n-- > 0) Gs.getScr().hb();
  }

  static void press(int code) throws Exception {
    display().keyPressed(code);
    sync();
  }

  static void release(int code) throws Exception {
    display().keyReleased(code);
    sync();
  }

  /** A key pressed and let go, then one tick. */
  static void key(int code) throws Exception {
    press(code);
    release(code);
    tick(1);
  }

  /** Plays keys: L U R D arrows, O confirm, B back, 1-7 slots, l u r d an arrow held for two cells, . ten ticks. */
  static void play(String keys) throws Exception {
    for (char c : keys.toCharArray()) {
      int i = "LURDOB".indexOf(Character.toUpperCase(c));
      // Other characters send their own code, so '2' is Canvas.KEY_NUM2.
      int code = i >= 0 ? new int[] {LEFT, UP, RIGHT, DOWN, OK, BACK}[i] : c;
      if (c == '.') {
        tick(10);
        continue;
      }
      press(code);
      // Lower case keeps the key down for eight ticks before it is let go.
      if (Character.isLowerCase(c)) tick(8);
      release(code);
      // Waits while Baba moves or is happy, so the next key is not lost.
      do tick(1); while (Wld.gmState == Wld.GS_ROLE_MOVING || Wld.gmState == Wld.GS_HAPPY);
    }
  }

  private static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** Waits until the phone has handed on the keys sent so far. */
  private static void sync() throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    // callSerially runs after the key events queued before it, so awaiting it means they were
    // handled.
    display().getDisplay().callSerially(done::countDown);
    done.await();
  }
}
