/*
 * Entry point: builds the checksum table before initialising the game, and on pause marks the game
 * paused and releases any open dialog player.
 */
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet {
   public App() {
      // initialise the crc table for use later
      NetClient.initCrcTable();
      
      Game.midlet = this;
      Game.init();
   }
   
   public void startApp() {
      Dialogs.paused = false;
   }
   
   public void pauseApp() {
      Dialogs.paused = true;      
      try {
         if (Dialogs.player != null) {
            Dialogs.player.stop();
            Dialogs.player.deallocate();
            Dialogs.player.close();
            Dialogs.player = null;
         }
      } catch (Exception e) {}

      // A reset is requested only when the pending slots are the primary set and no transition is
      // active.
      if ((Widget.pendingSlots == Widget.primarySlots) && !TransitionScene.active) {
         Widget.resetPending = true;
         try { Thread.sleep(300); } catch (Exception e) {}
      }
   }
   
   public void destroyApp(boolean unconditional) {
   }
}
