import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class App extends MIDlet implements Runnable, PlayerListener {
  
  /**
   * Runs the setup only once: a later resume after pauseApp finds GameController.app already set and
   * skips straight past.
   */
  public final void startApp() throws MIDletStateChangeException {
    
    if (GameController.app == null) {
      GameController.app = this;
      GameController.languagePack = getAppProperty(GameController.langPackKey);
      // More Games stays enabled only when both the Mg-Impl and Mg-navigation properties are
      // present and non-empty.
      if (getAppProperty("Mg-Impl") == null || getAppProperty("Mg-Impl").equals(""))
        GameController.moreGamesEnabled = false;
      if (getAppProperty("Mg-navigation") == null || getAppProperty("Mg-navigation").equals(""))
        GameController.moreGamesEnabled = false;
      // Only the exact value "no" clears onlineEnabled; a missing or other value leaves it as it was.
      if (getAppProperty(GameController.leaderboardKey) != null && getAppProperty(GameController.leaderboardKey).equals("no"))
        GameController.onlineEnabled = false;
      if (getAppProperty(GameController.vendorKey) != null)
        GameController.vendor = getAppProperty(GameController.vendorKey);
      GameController.appVersion = getAppProperty("MIDlet-Version");
      // A failed load is swallowed, so startup continues with whatever defaults GameController
      // already holds.
      try {
        GameController.loadData();
      }
      catch (Exception ex) {}
      // Requests state 0, in which GameCanvas.updateState runs initSplash.
      GameController.requestedState = 0;
      GameController.initResources();
      GameController.display = Display.getDisplay(GameController.app);
      GameController.display.setCurrent(new GameCanvas(true, this));
      GameController.load();
      GameController.hiscoreHtml = getAppProperty(GameController.hiscoreHtmlKey);
      GameController.startTime = System.currentTimeMillis();
      GameController.currentDate = new Date(GameController.startTime);
      GameController.calendar = Calendar.getInstance();
      GameController.calendar.setTime(GameController.currentDate);
      // The start time snaps to 12-hour hour 0, minute 0, second 1 of its half-day, e.g. 14:37:52
      // becomes 12:00:01.
      GameController.calendar.set(Calendar.HOUR, 0);
      GameController.calendar.set(Calendar.MINUTE, 0);
      GameController.calendar.set(Calendar.SECOND, 1);
      GameController.currentDate = GameController.calendar.getTime();
      // Stored in whole seconds from here on, not in milliseconds.
      GameController.startTime = GameController.currentDate.getTime() / 1000L;
      // An empty user id is treated the same as no user id.
      if (GameController.userId != null && GameController.userId.equals(""))
        GameController.userId = null;
      // A null or empty player name means a name must be entered first.
      if (GameController.playerName == null)
        GameController.needsName = true;
      if (GameController.playerName != null && GameController.playerName.equals(""))
        GameController.needsName = true;
    }
  }

  

  public final void pauseApp() { 
    // Pausing while a game is shown (appState 3) makes the game pause on its next frame without
    // charging the time until then; then the sound stops.
    if (GameController.appState == 3 && GameController.gameScreen != null) {
      GameController.gameScreen.captureNext = true;
      GameController.gameScreen.justCaptured = true;
    }
    GameController.silence();
  }

  public final void destroyApp(boolean unconditional) throws MIDletStateChangeException { }

  /**
   * Only onlineTask value 0 does any work. Every path, including a thrown exception, ends with
   * onlineRequestDone set to true.
   */
  public final void run() {
    try {
      switch (GameController.onlineTask) {
        case 0:
          // With no user id yet, the player registers to get one; otherwise the player logs in
          // with the stored id.
          if (GameController.userId == null || GameController.userId.equals("")) {
            GameController.userId = GameController.register(GameController.playerName);
          } else {
            GameController.login(GameController.userId);            
          }
          // Error code 1 skips the name change, the result upload and the stats fetch.
          if (GameController.errorCode != 1) {
            if (GameController.nameChanged) {
              GameController.changeName();
              GameController.nameChanged = false;
            }
            if (GameController.userId != null) {
              GameController.sendResults();
              GameController.fetchStats(GameController.leaderboardCategory, GameController.leaderboardMode, GameController.endless);
            } 
          }
          break;
      }
    } catch (Exception e) {
    }
    GameController.onlineRequestDone = true;
  }

  public final void playerUpdate(Player player, String event, Object data) {
    if (event == PlayerListener.DEVICE_UNAVAILABLE) {
      // Remembers whether track 0 was playing, so DEVICE_AVAILABLE can restart it.
      GameController.musicPlaying = GameController.activeTrack == 0;
      GameController.stopPlayer();
    } else if (event == PlayerListener.DEVICE_AVAILABLE && GameController.musicPlaying) {
      GameController.musicPlaying = false;
      GameController.stopPlayer();
      GameController.playTrack(0);
    }
  }
}
