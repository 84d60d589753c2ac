import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RMIDlet extends MIDlet {

    public void startApp() throws MIDletStateChangeException {
        // Engine.midlet stays set after the first start, so any later startApp is a resume and
        // shows screen 3.
        if (Engine.midlet == null) {
            Engine.midlet = this;

            Engine.showScreen(1);
        } else {
            Engine.showScreen(3);
        }
    }

    public void pauseApp() {
        Engine.showScreen(2);
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        Engine.shutdown();
    }
}
