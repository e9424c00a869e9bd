// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas (Nokia UI API), which no registry serves:
// a Canvas that takes the whole screen, as the class does on the phone.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can still be added here; Nokia's FullCanvas throws on addCommand.
 */
public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
