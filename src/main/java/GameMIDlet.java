/*
 * The MIDlet's lifecycle builds the canvas on first start and pauses it through hideNotify. As
 * command listener it ends the program from the error form, and from the login form returns to the
 * canvas, ending its menu state. OK on the login form stores the name and password in
 * ServerConnector and starts request type 1.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and the program's start. It also listens to the login form and the error form.
 */
public final class GameMIDlet extends MIDlet implements CommandListener {
    public static GameMIDlet instance;
    public Command okCommand;
    public Command backCommand;

    public GameMIDlet() {
        instance = this;
    }

    /** Starts the game once; on resume the canvas is drawn again (the pause text while paused). */
    protected void startApp() {
        // A null canvas means the first start, so the canvas is built; later starts only redraw
        // it.
        if (TextResources.canvas == null) {
            new MainCanvas(this);
        } else {
            TextResources.canvas.repaint();
        }
    }

    /** The device's pause (a hidden window, say) hides the canvas, which pauses the game. */
    protected void pauseApp() {
        if (TextResources.canvas != null) {
            TextResources.canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /** Names the key of a key flag (see {@link MainCanvas#keyName(int)}). */
    public String getKeyName(int flag) {
        return TextResources.canvas.keyName(flag);
    }

    /**
     * The error form's Exit ends the MIDlet. The login form's OK and Back put the canvas back and
     * end the form's menu state; OK also takes the name and password and starts the request.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.EXIT) {
            destroyApp(true);
            return;
        }
        if (command == okCommand) {
            // The fields are read before the canvas replaces the form.
            ServerConnector.playerName = ServerConnector.nameField.getString();
            ServerConnector.playerPassword = ServerConnector.passField.getString();
        }
        // The canvas is shown again and its menu ended before the request starts.
        MainCanvas.display.setCurrent(TextResources.canvas);
        TextResources.canvas.deactivateMenu();
        if (command == okCommand) {
            ServerConnector.startRequest((byte) 1);
        }
    }
}
