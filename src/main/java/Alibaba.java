/*
 * Initialises the framework with its screen on first start, then activates.
 */
import JGP.Gl;

public class Alibaba extends Gl {
  public void startApp() {
    if (!hasStarted) { // first time started
      initApp(this, new AlibabaScr(), 1, 0, 0);
    }
    super.startApp();
  }
}
