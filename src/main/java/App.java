import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class App extends MIDlet implements Runnable, PlayerListener {
  
  /**
   * Runs the setup only once: a later resume after pauseApp finds Game.midlet already set and
   * skips straight past.
   */
  public final void startApp() throws MIDletStateChangeException {
    
    if (Game.midlet == null) {
      Game.midlet = this;
      Game.hiscoreText = getAppProperty(Game.langPackKey);
      // Music stays on only when both the Mg-Impl and Mg-navigation properties are present and
      // non-empty.
      if (getAppProperty("Mg-Impl") == null || getAppProperty("Mg-Impl").equals(new String("")))
        Game.musicEnabled = false;
      if (getAppProperty("Mg-navigation") == null || getAppProperty("Mg-navigation").equals(new String("")))
        Game.musicEnabled = false;
      // Only the exact value "no" clears firstRun; a missing or other value leaves it as it was.
      if (getAppProperty(Game.leaderboardKey) != null && getAppProperty(Game.leaderboardKey).equals(new String("no")))
        Game.firstRun = false;
      if (getAppProperty(Game.vendorKey) != null)
        Game.vendor = getAppProperty(Game.vendorKey);
      Game.vendorId = getAppProperty("MIDlet-Version");
      // A failed load is swallowed, so startup continues with whatever defaults Game already
      // holds.
      try {
        Game.loadData();
      }
      catch (Exception ex) {}
      // Cleared after loadData so that loading itself does not count as an unsaved change.
      Game.dirty = 0;
      Game.initState();
      Game.display = Display.getDisplay(Game.midlet);
      Game.display.setCurrent(new MainScreen(true, this));
      Game.setupDisplay();
      Game.hiscoreHtml = getAppProperty(Game.hiscoreHtmlKey);
      Game.startTime = System.currentTimeMillis();
      Game.startDate = new Date(Game.startTime);
      Game.calendar = Calendar.getInstance();
      Game.calendar.setTime(Game.startDate);
      // Calendar fields 10, 12 and 13 are HOUR, MINUTE and SECOND. The start time snaps to the top
      // of the hour plus one second, e.g. 14:37:52 becomes 12-hour hour 0, minutes 0, second 1.
      Game.calendar.set(10, 0);
      Game.calendar.set(12, 0);
      Game.calendar.set(13, 1);
      Game.startDate = Game.calendar.getTime();
      // Stored in whole seconds from here on, not in milliseconds.
      Game.startTime = Game.startDate.getTime() / 1000L;
      // An empty pending name is treated the same as no pending name.
      if (Game.pendingName != null && Game.pendingName.equals(new String("")))
        Game.pendingName = null;
      // A null or empty player name puts the game into demo mode.
      if (Game.playerName == null)
        Game.isDemo = true;
      if (Game.playerName != null && Game.playerName.equals(new String("")))
        Game.isDemo = true;
    }
  }

  

  public final void pauseApp() { 
    // Pausing during level index 3 switches the running logic into bonus and demo mode before the
    // sound stops.
    if (Game.levelIndex == 3 && Game.logic != null) {
      Game.logic.bonusMode = true;
      Game.logic.isDemo = true;
    }
    Game.silence();
  }

  public final void destroyApp(boolean unconditional) throws MIDletStateChangeException { }

  /**
   * Only counter value 0 does any work. Every path, including a thrown exception, ends with
   * aborted set to true.
   */
  public final void run() {
    try {
      switch (Game.counter) {
        case 0:
          // With no pending name, a name is fetched; otherwise the session for the pending name is
          // restored.
          if (Game.pendingName == null || Game.pendingName.equals("")) {
            Game.pendingName = Game.fetchName(Game.playerName);
          } else {
            Game.restoreSession(Game.pendingName);            
          }
          // Error code 1 skips the name change, the result upload and the level start.
          if (Game.errorCode != 1) {
            if (Game.musicLoaded) {
              Game.changeName();
              Game.musicLoaded = false;
            }
            if (Game.pendingName != null) {
              Game.sendResults();
              Game.runLevel(Game.difficulty3, Game.pageIndex, Game.endless);
            } 
          }
          break;
      }
    } catch (Exception e) {
    }
    Game.aborted = true;
  }

  public final void playerUpdate(Player player, String event, Object data) {
    if (event == PlayerListener.DEVICE_UNAVAILABLE) {
      // Remembers whether track 0 was playing, so DEVICE_AVAILABLE can restart it.
      Game.musicPlaying = Game.activeTrack == 0;
      Game.stopPlayer();
    } else if (event == PlayerListener.DEVICE_AVAILABLE && Game.musicPlaying) {
      Game.musicPlaying = false;
      Game.stopPlayer();
      Game.lockTrack(0);
    }
  }
}
