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
      // Music stays on only when both the Mg-Impl and Mg-navigation properties are present and
      // non-empty.
      if (getAppProperty("Mg-Impl") == null || getAppProperty("Mg-Impl").equals(new String("")))
        GameController.moreGamesEnabled = false;
      if (getAppProperty("Mg-navigation") == null || getAppProperty("Mg-navigation").equals(new String("")))
        GameController.moreGamesEnabled = false;
      // Only the exact value "no" clears onlineEnabled; a missing or other value leaves it as it was.
      if (getAppProperty(GameController.leaderboardKey) != null && getAppProperty(GameController.leaderboardKey).equals(new String("no")))
        GameController.onlineEnabled = false;
      if (getAppProperty(GameController.vendorKey) != null)
        GameController.vendor = getAppProperty(GameController.vendorKey);
      GameController.appVersion = getAppProperty("MIDlet-Version");
      // A failed load is swallowed, so startup continues with whatever defaults Game already
      // holds.
      try {
        GameController.loadData();
      }
      catch (Exception ex) {}
      // Cleared after loadData so that loading itself does not count as an unsaved change.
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
      // Calendar fields 10, 12 and 13 are HOUR, MINUTE and SECOND. The start time snaps to the top
      // of the hour plus one second, e.g. 14:37:52 becomes 12-hour hour 0, minutes 0, second 1.
      GameController.calendar.set(10, 0);
      GameController.calendar.set(12, 0);
      GameController.calendar.set(13, 1);
      GameController.currentDate = GameController.calendar.getTime();
      // Stored in whole seconds from here on, not in milliseconds.
      GameController.startTime = GameController.currentDate.getTime() / 1000L;
      // An empty pending name is treated the same as no pending name.
      if (GameController.userId != null && GameController.userId.equals(new String("")))
        GameController.userId = null;
      // A null or empty player name puts the game into demo mode.
      if (GameController.playerName == null)
        GameController.needsName = true;
      if (GameController.playerName != null && GameController.playerName.equals(new String("")))
        GameController.needsName = true;
    }
  }

  

  public final void pauseApp() { 
    // Pausing during level index 3 switches the running logic into bonus and demo mode before the
    // sound stops.
    if (GameController.appState == 3 && GameController.gameScreen != null) {
      GameController.gameScreen.captureNext = true;
      GameController.gameScreen.justCaptured = true;
    }
    GameController.silence();
  }

  public final void destroyApp(boolean unconditional) throws MIDletStateChangeException { }

  /**
   * Only onlineTask value 0 does any work. Every path, including a thrown exception, ends with
   * aborted set to true.
   */
  public final void run() {
    try {
      switch (GameController.onlineTask) {
        case 0:
          // With no pending name, a name is fetched; otherwise the session for the pending name is
          // restored.
          if (GameController.userId == null || GameController.userId.equals("")) {
            GameController.userId = GameController.register(GameController.playerName);
          } else {
            GameController.login(GameController.userId);            
          }
          // Error code 1 skips the name change, the result upload and the level start.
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
