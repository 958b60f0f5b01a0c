/*
 * Starts the game as a MIDlet. The constructor stores the static references other code reads,
 * initialises GameHost and the race text, and on one platform shows a note form first. While that
 * form is up, startApp does nothing; the form's OK command calls startApp again. startApp creates
 * the single GameHost canvas, shows it, and starts its thread once, however often the MIDlet is
 * resumed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class AllTimeRacing2005 extends MIDlet implements CommandListener {

    /**
     * Set by the constructor so the static exitApp can reach the running MIDlet.
     */
    static AllTimeRacing2005 instance;
    static String       appVersion;
    static GameHost      gameCanvas;
    static Display       display;
    /**
     * True while the note form is shown; volatile because commandAction clears it from the UI
     * thread while startApp reads it.
     */
    private volatile boolean    dialogShowing;

    static boolean gameThreadStarted = false;

    public AllTimeRacing2005() {
        appVersion = getAppProperty("MIDlet-Version");
        instance   = this;
        display    = Display.getDisplay(instance);
        GameHost.init();
        RaceScreen.loadText();
        
        String platform = System.getProperty("microedition.platform");
        // A null platform property becomes empty so the indexOf test below can run.
        if(platform==null)
        {
            // Set to empty
            platform = "";
        }
        
        // Siemens SX1: show a note form first; the game waits until it is
        // dismissed
        if(platform.indexOf("Siemens_SX1")==0)
        {
            Form f = new Form("");
            f.append(RaceScreen.font.decodeLine(74)+"\n");
            f.append(RaceScreen.font.decodeLine(75));
            f.addCommand(new Command("OK",Command.OK,0));
            f.setCommandListener(this);
            display.setCurrent(f);
            dialogShowing = true;
        }
    }
    
    /**
     * Any command on the note form dismisses it and starts the game.
     */
    public void commandAction(Command aCommand, Displayable aDisplayable)
    {
        dialogShowing = false;
        startApp();
    }
        
    public synchronized void startApp() {

        // Wait for the dialog removal: OK starts the game from commandAction
        
        if (dialogShowing)
            return;
        
        if (gameCanvas == null) {
            gameCanvas = new GameHost(display);
        }

        display.setCurrent(gameCanvas);
        
        // The static flag keeps a resumed MIDlet from starting a second game thread.
        if(!gameThreadStarted) {
            new Thread( gameCanvas ).start();
            
            gameThreadStarted = true;
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void exitApp() {
        // notifyDestroyed follows destroyApp so the MIDlet is cleaned up before it tells the
        // platform it has ended.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
