/*
 * Shared runtime for a MIDlet game: lifecycle flags, a heartbeat thread, key-to-action mapping,
 * small bit and byte helpers, a pseudo-random generator and a reader for line-based key=value
 * resources. initApp sets things up in order: it stores the instance and screen, makes the screen
 * current, seeds the generator, loads fonts, lets the screen initialise and switch to its first
 * screen, and starts GThread last. GThread idles while isActive is false. Otherwise each tick it
 * calls the screen's hb and repaints it. startApp and pauseApp toggle isActive, so they resume and
 * pause ticking.
 */
package JGP;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class Gl extends MIDlet {
  public static final int TPS = 10; // tick per second
  /**
   * 1000 / 10 gives a 100 ms tick by default.
   */
  public static final int MSPT = (1000 / TPS); // millisecond per tick
  public static final int MAX_TPS = 100;
  public static final int UI_TPS = 15;
  
  public static final boolean debugMode = false;
  public static final boolean debugInfo = debugMode && false;
  
  public static Gl gl = null;
  public static boolean hasStarted = false;
  public static boolean isActive = false;
  
  private static Display disp;
  private static GThread gThread;
  /**
   * Set to 3 by startApp; GThread counts it down, dirtying the screen on each of the first ticks
   * after a start or resume.
   */
  public static int startCount;

  public static long tickMs;
  /**
   * True only while GThread is inside its repaint and serviceRepaints calls.
   */
  public static boolean enablePainting = false;
  
  public void startApp() {
    isActive = true;
    startCount = 3;
    
  }
  
  public void pauseApp() {
    isActive = false;
  }
  
  public void destroyApp(boolean pd) {
    isActive = false;
    hasStarted = false;
    notifyDestroyed();
  }
  
  /**
   * GThread calls Gs.getScr().hb() every tick, so it is started only after the screen is set,
   * current, initialised and switched.
   */
  public static void initApp(Gl gl, Gs scr, int scrId, int arg1, int arg2) {
    hasStarted = true;
    Gl.gl = gl;
    Gs.setScr(scr);

    disp = Display.getDisplay(gl);
    disp.setCurrent(scr);
    
    // seed the random value
    holdRand = (int)System.currentTimeMillis();
      
    initPlatform(disp, Gs.getScr());

    Gs.getScr().initApp();
    Gs.switchScr(scrId, UI_TPS, arg1, arg2);
    gThread = new GThread();
    gThread.setPriority(Thread.MAX_PRIORITY);
    gThread.start();
  }
  
  public static void initApp2() {
    initSnd();
  }
  
  public static boolean fatalErr = false;
  public static void e(boolean condition, String msg) {
    if (!condition) {
      // assertion failures are ignored in release builds
    }
  }

  public static final int MAX_INT = 0x7FFFFFFF;
  public static final int LF = 1;
  public static final int UP = 2;
  public static final int RT = 3;
  public static final int DN = 4;
  
  public static int holdRand;
  /**
   * Linear congruential step with 32-bit wraparound; shifting then masking returns 15 bits,
   * 0..32767, whatever the sign. From holdRand 0: 2531011 >> 16 = 38.
   */
  public static int rand() {
    holdRand = holdRand * 214013 + 2531011;
    return (holdRand >> 16) & 0x7FFF;
  }
  
  /**
   * Sets bit b, e.g. sb(5, 1) = 7; cb clears, nb toggles and tb tests the same bit. Java masks the
   * shift count to its low five bits.
   */
  public static int sb(int bs, int b) {
    return bs | (1 << b);
  }
  
  public static int cb(int bs, int b) {
    return bs & ~(1 << b);
  }
  
  public static int nb(int bs, int b) {
    return bs ^ (1 << b);
  }
  
  public static boolean tb(int bs, int b) {
    return ((bs & (1 << b)) != 0);
  }
  /**
   * Both edges are inclusive.
   */
  public static boolean ptInRect(int x, int y, int x1, int y1, int x2, int y2) {
    return (x >= x1 && x <= x2 && y >= y1 && y <= y2);
  }
  
  public static void by2ch(byte[] b, int off, char[] ch, int chOff, int len) {
    while (len > 0) {
      ch[chOff++] = (char)((b[off++] << 8) | (b[off++] & 0xFF));
      len--;
    }
  }
  
  /**
   * Inverse of by2ch: each char becomes its high byte, then its low byte.
   */
  public static void ch2by(char[] ch, int chOff, byte[] b, int off, int len) {
    for (int i = chOff, j = off, l = len-1; l >= 0; l--, i++, j+=2) {
      b[j] = (byte)(ch[i] >> 8);
      b[j+1] = (byte)(ch[i] & 0xFF);
    }
  }

  
  public static void initSnd() {
  }
  
  public static void playSnd(int kind) {
  }
  
  public static final int LC = 400; // log count
  public static char[] log = new char[LC];
  public static int logCnt = 0;
  /**
   * Ring buffer: once 400 chars are written, each new one overwrites the oldest, while logCnt
   * keeps the running total.
   */
  public static void l(char c) {
    log[logCnt % LC] = c;
    logCnt++;
  }
  

  
  public static final int ACT_NULL = 0;
  public static final int ACT_LF = 1;
  public static final int ACT_UP = 2;
  public static final int ACT_RT = 3;
  public static final int ACT_DN = 4;
  public static final int ACT_LSOFT = 5;
  public static final int ACT_RSOFT = 6;
  public static final int ACT_OK = 7;

  public static final int ACT_0 = 8;
  public static final int ACT_1 = 9;
  public static final int ACT_2 = 10;
  public static final int ACT_3 = 11;
  public static final int ACT_4 = 12;
  public static final int ACT_5 = 13;
  public static final int ACT_6 = 14;
  public static final int ACT_7 = 15;
  public static final int ACT_NUM = 16;
  
  
  /**
   * Parallel to actCode: entry i maps to actCode[i], 15 entries each.
   */
  public static int[] keyCode = {
    -1, -2, -3, -4, 0, -7,
    Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3,
    Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7,
    -6,
  };
  public static int[] actCode = {
    ACT_UP, ACT_DN, ACT_LF, ACT_RT, ACT_LSOFT, ACT_RSOFT,
    ACT_0, ACT_1, ACT_2, ACT_3, ACT_4, ACT_5, ACT_6, ACT_7,
    ACT_OK,
  };
  

  /**
   * Codes -3 and -4 are settled by the canvas's game action, LEFT giving LF and anything else RT,
   * so their table entries are never reached. LF and RT equal ACT_LF and ACT_RT. Other codes use a
   * linear search, and unknown codes give ACT_NULL.
   */
  public static int getKeyAct(int keyCode) {
    if (keyCode == -3 || keyCode == -4) {
      if (Gs.getScr().getGameAction(keyCode) == Canvas.LEFT) {
        return LF;
      } else {
        return RT;
      }
    }
    for (int i = 0; i < Gl.keyCode.length; i++) {
      if (Gl.keyCode[i] == keyCode) {
        return actCode[i];
      }
    }
    return ACT_NULL;
  }


  /**
   * GThread repaints this whole 128x128 area each tick.
   */
  public static final int sw = 128;
  public static final int sh = 128;
  public static final int colorNum = 4096;
  public static final int mfh = 16;
  public static final int sfh = 12;
  public static Font mf;
  public static Font sf;
  
  public static final boolean isColorScr = true;
  
  private static final String targetPlatform = "Nokia-S40";
  
  
  public static void initPlatform(Display disp, Gs scr) {
    mf = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    sf = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }
  
  
  /**
   * Loads a resource, a 4-byte big-endian length followed by that many text bytes, then indexes
   * where each line starts. curLine and curPos form a cursor moved by gotoKey and gotoNext and
   * read by getValue and getLine. Lines must end in \r\n, because both readers cut two bytes.
   */
  public static class Pgt {
    public static final String PGT_SUFFIX = "pgt";

    private final static String KEY_TYPE = "TYPE";
    private final static byte CH_EQUAL = '=';
    private final static byte CH_LINEFEED = '\n';

    private DataInputStream dis;
    private byte[] text;
    private int[] linePos;
    private int lineCnt;
    
    private int curLine, curPos;
    
    public Pgt(String pgtPath, String pgtName) {
      try {
        int p;
        System.err.println("open pgt " + pgtPath);
        dis = new DataInputStream(Class.forName("Alibaba").getResourceAsStream(pgtPath));
        int textLen = dis.readInt();
        text = new byte[textLen];
        dis.readFully(text, 0, textLen);
        dis.close();
        
        // to get linePos array, first count the line feeds
        p = 0;
        lineCnt = 0;
        while (p < textLen) {
          if (text[p++] == CH_LINEFEED) {
            lineCnt++;
          }
        }
        // One extra slot holds the offset after the last \n, so linePos[i+1] ends line i. For
        // "A=1\r\nB=2\r\n": lineCnt 2, linePos {0, 5, 10}.
        linePos = new int[lineCnt+1];
        
        // then initialize it with the start of each line
        linePos[0] = 0;
        p = 0;
        int lp = 1;
        while (p < textLen) {
          if (text[p++] == CH_LINEFEED) {
            linePos[lp++] = p;
          }
        }
        
      } catch (Exception e) {
        // Close errors are swallowed so that the first failure is what gets reported.
        try { dis.close(); } catch (Exception e2) { }
        throw new RuntimeException("pgt " + pgtPath + ": " + e);
      }
    }
    
    /**
     * The value runs from just after the first '=' of the current line, or from its start if there
     * is none, up to the \r. For "B=2\r\n" at 5: p stops at 6, vp is 7, and the length is 10 - 7 -
     * 2 = 1, giving "2".
     */
    public String getValue() {
      int p = curPos, vp = curPos;
      while (text[p] != CH_EQUAL && text[p] != CH_LINEFEED) {
        p++;
      }
      if (text[p] == CH_EQUAL) {
        vp = p + 1;
      }
      int valLen = linePos[curLine+1] - vp - 2; // exclude \r\n
      return new String(text, vp, valLen);
    }
    
    public int getIntValue() {
      return Integer.parseInt(getValue());
    }
    
    public String getLine() {
      int p = curPos;
      int valLen = linePos[curLine+1] - p - 2; // exclude \r\n
      return new String(text, p, valLen);
    }
    
    /**
     * Matches, ignoring case, the text before '=' on each line and stops at the first match. Lines
     * without '=' are skipped. When nothing matches, the cursor stays where it was.
     */
    public boolean gotoKey(String key) {
      int i = 0;
      boolean f = false;
      String latestKey = key.toUpperCase();
      while (i < lineCnt && !f) {
        int p = linePos[i];
        // get the key
        while (!(text[p] == CH_EQUAL || text[p] == CH_LINEFEED)) {
          p++;
        }
        if (text[p] == CH_EQUAL) {
          String gotKey = new String(text, linePos[i], p - linePos[i]).toUpperCase();
          f = (latestKey.compareTo(gotKey) == 0);
        }
        i++;
      }
      
      if (f) {
        // i was incremented once after the match.
        curLine = i-1;
        curPos = linePos[curLine];
      }
      return f;
    }
    
    /**
     * At the last line it returns false and leaves the cursor unchanged.
     */
    public boolean gotoNext() {
      if (curLine == lineCnt-1) {
        return false;
      }
      curPos = linePos[++curLine];
      return true;
    }
  }


  static class GThread extends Thread {
    private static long mspt = MSPT;
    private static long lastBeatMs = 0;
    private static boolean term = false;
    
    public GThread() {
      lastBeatMs = System.currentTimeMillis();
    }
    
    public static void setTps(int tps) {
      // Rounds to the nearest ms: tps 15 gives 1007 / 15 = 67.
      mspt = (1000 + (tps / 2)) / tps;
    }
    
    public void run() {
      while (!term) {
        long timeMs = 0, curBeatMs = 0, sleepMs = 0;
        try {
          // Polls every 100 ms while paused.
          while (!isActive) { // wait for the game being active
            sleep(100);
          }
          
          // mark the screen dirty for the first few ticks after start
          if (startCount > 0) {
            startCount--;
            Gs.dirtyScr();
          }
          
          // Sleeps in 5 ms steps until no more than 5 ms of the tick remain. With mspt 100 and 40
          // ms elapsed, sleepMs is 60, so it sleeps and checks again. A tick can therefore start
          // up to 5 ms early.
          do {
            curBeatMs = System.currentTimeMillis();
            timeMs = curBeatMs - lastBeatMs;
            
            sleepMs = mspt - timeMs;
          
            if (sleepMs > 5) {
              sleep(5);
            }
          } while (sleepMs > 5);
        } catch (Exception e) {
        }
        
        // The real elapsed ms since the previous beat, not the nominal tick.
        tickMs = timeMs;
        lastBeatMs = curBeatMs;
        
        Gs.getScr().hb();
        enablePainting = true;
        Gs.getScr().repaint(0, 0, sw, sh);
        // serviceRepaints blocks until the paint finishes, so enablePainting is cleared only after
        // it.
        Gs.getScr().serviceRepaints();
        enablePainting = false;
      }
    }
  }
}
