/*
 * Start of the game in MicroEmulator's window at a phone's pace. The game steps once per frame
 * and MicroEmulator draws many times faster than the phone did, so the window's frames are held
 * to a phone's rate before MicroEmulator's own start runs.
 */
import org.microemu.app.Main;
import org.microemu.device.ui.EventDispatcher;

public class PhoneWindow {

    public static void main(String[] args) {
        EventDispatcher.maxFps = 15;
        Main.main(args);
    }
}
