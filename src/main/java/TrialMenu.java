/*
 * Gates the app behind trial screens driven by platform properties: property 10 is the link and
 * turns the gate on, 11 gives a timeout in seconds, and 12 a launch limit. The constructor counts
 * launches in a stored record and starts on screen 1 once the count passes the limit. tick builds
 * three Menu screens on first use, shows the one chosen by screenIndex, and turns menu events into
 * results, link opening or app shutdown. handleKey switches screens.
 */
import javax.microedition.lcdui.Image;

public final class TrialMenu
  implements Runnable
{
  private Menu[] screens;
  int screenIndex = 0;
  Menu currentScreen;
  int pending;
  int timeoutMillis;
  boolean enabled;
  private boolean linkEnabled;
  boolean exitRequested;
  private String link;
  private int launchCount = 0;
  private int maxCount;
  
  boolean done = false;
  
  public TrialMenu() {
    this.link = Platform.getProperty(10);
    this.enabled = (this.link != null);
    // A missing link also leaves linkEnabled true; only the value nolink turns off the link
    // command.
    this.linkEnabled = (!"nolink".equals(this.link));
    String str = Platform.getProperty(11);
    if (str != null) {
      this.timeoutMillis = (Integer.parseInt(str) * 1000);
    }
    str = Platform.getProperty(12);
    if (str != null) {
      this.maxCount = Integer.parseInt(str);
      if (this.maxCount != 0) {
        // Record "pc" keeps a one-byte launch count, incremented and saved each run; the byte
        // stops at 127, so it never wraps back under the limit.
        byte[] data = Platform.loadData("pc");
        if (data != null) {
          this.launchCount = data[0];
        } else {
          data = new byte[1];
        }
        this.launchCount = Math.min(this.launchCount + 1, 127);
        data[0] = ((byte)this.launchCount);
        Platform.saveData("pc", data);
        if (this.launchCount > this.maxCount) {
          this.screenIndex = 1;
        }
      }
    }
  }
  
  /**
   * Returns true when the key was consumed: 2 records a launch and shows the normal or expired
   * screen, and 4 shows screen 2 with the exit flag cleared.
   */
  public final boolean handleKey(int key) {
    if (!this.enabled) return false;
    if (key == 2) {
      Platform.recordLaunch();
      if (this.launchCount > this.maxCount) this.screenIndex = 1; else
        this.screenIndex = 0;
      return true;
    }
    if (key == 4) {
      this.exitRequested = false;
      this.screenIndex = 2;
      return true;
    }
    
    return false;
  }
  
  public final int tick(int dt) {
    // Returns 2 when no gate is configured, 4 when an exit event arrives, and 0 otherwise.
    if (!this.enabled) { return 2;
    }
    
    if (this.done) { return 0;
    }
    
    int result = 0;
    if (this.screens == null) { buildScreens();
    }
    
    // Switching screens takes one tick: a new screen is activated and is only updated from the
    // next call.
    if ((this.currentScreen != null) && (this.currentScreen == this.screens[this.screenIndex]))
    {
      int[] event = this.currentScreen.update(dt);
      if (event != null)
        if (event[1] == 1) {
          this.exitRequested = true;
          result = 4;
        } else if (event[1] == 24) {
          AppMain.openUrl(this.link);
          this.done = true;
        } else if (event[1] == 5) {
          this.exitRequested = true;
          result = 4;
        } else if (event[1] == 6) {
          this.done = true;
        }
    } else {
      this.currentScreen = this.screens[this.screenIndex];
      this.currentScreen.activate();
    }
    
    // A nonzero result resets records and drops the screens, so the next tick rebuilds them
    // starting on screen 0.
    if (result != 0) {
      this.screenIndex = 0;
      Platform.resetRecords();
      this.currentScreen = null;
      this.screens = null;
    }
    
    if (this.done) {
      try {
        AppMain.instance.destroyApp(false);
      } catch (Exception e) {}
    }
    return result;
  }
  
  public final void run() {}
  
  public final void buildScreens() {
    String text = Platform.getString(137);
    String statusText;
    if (this.maxCount > 0) {
      // Shows the launches left, counting the current one: a limit of 5 with a count of 3 shows 3.
      text = text + "\\n" + Platform.format(Platform.getString(138), new String[] { "" + (this.maxCount - this.launchCount + 1) });
      if (this.launchCount > this.maxCount) {
        statusText = Platform.getString(139);
      } else
        statusText = Platform.getString(140);
    } else {
      statusText = Platform.getString(140);
    }
    
    String text2 = statusText;
    String text3 = "";
    if (this.linkEnabled) {
      Platform.addImage(24, 141, null, 0);
      text2 = text2 + "\\n" + Platform.getString(142);
      text3 = Platform.getString(143);
    } else {
      text3 = Platform.getString(144);
      text2 = text2 + "\\n" + text3;
    }
    
    this.screens = new Menu[3];
    String title = Platform.getString(145);
    this.screens[0] = new Menu();
    this.screens[0].setup(1, 2, 0);
    this.screens[0].setTitleImage(title, (Image) null, 1);
    this.screens[0].setItem(1, 1, text, (Image[]) null, 0);
    // These command codes are the same values tick checks in event[1]: 1 and 5 request exit, 24
    // opens the link, and 6 finishes.
    this.screens[0].commands[0] = 1;
    this.screens[0].layout(Platform.getScreenWidth(), Platform.getScreenHeight(), false);
    this.screens[1] = new Menu();
    this.screens[1].setup(1, 2, 0);
    this.screens[1].setTitleImage(title, (Image) null, 1);
    this.screens[1].setItem(1, 1, text2, (Image[]) null, 0);
    if (this.linkEnabled) {
      this.screens[1].commands[0] = 24;
    }
    
    this.screens[1].commands[1] = 6;
    this.screens[1].layout(Platform.getScreenWidth(), Platform.getScreenHeight(), false);
    this.screens[2] = new Menu();
    this.screens[2].setup(1, 2, 0);
    this.screens[2].setTitleImage(title, (Image) null, 1);
    this.screens[2].setItem(1, 1, text3, (Image[]) null, 0);
    if (this.linkEnabled) {
      this.screens[2].commands[0] = 24;
    }
    
    // Screen 2 finishes the app once the trial has expired; otherwise it offers the exit command.
    if (this.launchCount > this.maxCount) this.screens[2].commands[1] = 6; else
      this.screens[2].commands[1] = 5;
    this.screens[2].layout(Platform.getScreenWidth(), Platform.getScreenHeight(), false);
  }
  
  public final String getLinkText() {
    if (!this.enabled) return null;
    return Platform.getString(44);
  }
  
  public final int getScreenCount() {
    return this.enabled ? 4 : 2;
  }
}
