import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RMIDlet extends MIDlet {

    public void startApp() throws MIDletStateChangeException {
        // Display.midlet stays set after the first start, so any later startApp is a resume and
        // shows screen 3.
        if (Display.midlet == null) {
            Display.midlet = this;

            Display.showScreen(1);
        } else {
            Display.showScreen(3);
        }
    }

    public void pauseApp() {
        Display.showScreen(2);
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        Display.shutdown();
    }
}
