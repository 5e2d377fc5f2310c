/*
 * Tests the splash timing, keys sent through the emulator's device buttons instead of keyPressed,
 * and leaving the game from the main menu. The last two tests wait with Phone.await, because
 * button events and midlet destruction run on the emulator's threads and not in the test's frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

public class StartTest {
    @Test
    public void splashGivesWayToTheMainMenu() {
        Phone phone = Phone.start();
        phone.frames(5);
        // After 5 frames the logo is still showing. The main menu takes over by frame 31, and its
        // background appears on the next frame.
        assertEquals(IslandCanvas.STATE_LOGO, phone.canvas.screenState);
        assertEquals(0x285aa0, phone.pixel(88, 104));
        phone.frames(26);
        assertEquals(IslandCanvas.STATE_MAIN_MENU, phone.canvas.screenState);
        phone.frames(1);
        assertEquals(0x0a439a, phone.pixel(4, 100));
    }

    // the phone profile's soft keys and select button, pressed as the emulator's window does
    @Test
    public void phoneKeysReachTheGame() {
        final Phone phone = Phone.start();
        phone.frames(32);
        // SELECT opens mode select from the main menu, SOFT1 returns to the main menu, and SOFT2
        // opens mode select again.
        press("SELECT");
        Phone.await(() -> phone.canvas.screenState == IslandCanvas.STATE_MODE_SELECT);
        assertEquals(IslandCanvas.STATE_MODE_SELECT, phone.canvas.screenState);
        press("SOFT1");
        Phone.await(() -> phone.canvas.screenState == IslandCanvas.STATE_MAIN_MENU);
        assertEquals(IslandCanvas.STATE_MAIN_MENU, phone.canvas.screenState);
        press("SOFT2");
        Phone.await(() -> phone.canvas.screenState == IslandCanvas.STATE_MODE_SELECT);
        assertEquals(IslandCanvas.STATE_MODE_SELECT, phone.canvas.screenState);
    }

    private static void press(String name) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        // Every button with the given name is pressed and released through the device's J2SE input
        // method, which is the path a click on the emulator window takes.
        for (Object button : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) button).getName().equals(name)) {
                input.buttonPressed((J2SEButton) button, '\0');
                input.buttonReleased((J2SEButton) button, '\0');
            }
        }
    }

    @Test
    public void exitEndsTheGame() {
        final Phone phone = Phone.start();
        phone.frames(32);
        // UP wraps from entry 0 to the last entry, exit, and after FIRE the midlet is no longer
        // the current one.
        phone.press(Phone.UP, Phone.FIRE);
        Phone.await(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
