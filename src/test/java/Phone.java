/*
 * Runs the game for tests without a window or a running game thread. start deletes the user.home
 * directory tree and then boots GameMidlet; restart boots a fresh midlet and keeps whatever was
 * stored. A frame is one synchronous canvas.paint into a 176 by 208 off-screen image. press
 * delivers a key and then draws one frame, so checks made after press see that frame's updates.
 * play, heroMenu and choose build on press to reach common states.
 */
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts GameMidlet in MicroEmulator headless, the way org.microemu.app.Headless does, with the
 * game's device profile and a file record store. Repaint requests are ignored and the game thread
 * is stopped, so that each test draws the frames itself, one paint a frame, and presses keys
 * between them.
 */
class Phone {
    /**
     * Codes passed to canvas.keyPressed; 35 is the character code of '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -21, OK = -22, POUND = 35;
    static final File home = new File(System.getProperty("user.home"));
    GameMidlet midlet;
    IslandCanvas canvas;
    Image screen;

    // a first start: the record store is emptied
    static Phone start() {
        delete(home);
        return restart();
    }

    // a start that keeps what the previous one stored
    @SuppressWarnings("deprecation")
    static Phone restart() {
        final DisplayComponent display = new NoUiDisplayComponent() {
            // Repaint requests are ignored, so only frames() draws.
            public void repaintRequest(int x, int y, int width, int height) {}
        };
        EmulatorContext context = new EmulatorContext() {
            InputMethod inputMethod = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources are loaded through the running MIDlet's class, so the game's images
                // and maps come from its classpath.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common emulator = new Common(context);
        List<String> params = new ArrayList<String>();
        // Loads the midlet by class name through the system class loader, with the island.xml
        // device profile and file-backed record storage.
        for (String param : new String[] {"--usesystemclassloader", "--device", "org/microemu/device/default/island.xml", "--rms", "file", "GameMidlet"}) {
            params.add(param);
        }
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        Phone phone = new Phone();
        phone.midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        phone.canvas = phone.midlet.canvas;
        try {
            // With the thread stopped, only frames() moves the game forward.
            phone.canvas.gameThread.stop();
        } catch (UnsupportedOperationException e) {
            // a newer Java keeps the thread; it only asks for repaints, which this display ignores
        }
        // Every frame is drawn into this image, and pixel() reads from it.
        phone.screen = Image.createImage(176, 208);
        return phone;
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        for (int index = 0; children != null && index < children.length; index++) {
            delete(children[index]);
        }
        // Children are removed first, because File.delete fails on a directory that isn't empty.
        file.delete();
    }

    void frames(int count) {
        Graphics graphics = screen.getGraphics();
        for (int index = 0; index < count; index++) {
            canvas.paint(graphics);
        }
    }

    // presses each key in turn, a frame after each
    void press(int... keys) {
        for (int key : keys) {
            // The key is handled before the frame, so the paint already acts on the state the key
            // set.
            canvas.keyPressed(key);
            frames(1);
        }
    }

    // from the main menu: new game, story mode, map 0, past the intro and the tutorial
    Phone play() {
        // 31 frames end the splash, and the three FIRE presses pick new game, story mode and map
        // 0. One more frame follows the FIRE that starts loading.
        frames(31);
        press(FIRE, FIRE, FIRE);
        frames(1);
        press(FIRE, BACK);
        return this;
    }

    // opens the hero's menu and takes its entry choice
    Phone heroMenu(int choice) {
        // Putting the cursor on the hero makes FIRE open its action menu.
        canvas.cursorX = canvas.hero.x;
        canvas.cursorY = canvas.hero.y;
        press(FIRE);
        return choose(canvas.hero.actionMenu, choice);
    }

    Phone choose(menu list, int choice) {
        // Because the menu wraps around, DOWN presses reach any valid index. choice must be in
        // range, or this loop never ends.
        while (list.getSelected() != choice) {
            press(DOWN);
        }
        press(FIRE);
        return this;
    }

    // waits for what the emulator does on its own threads
    static void await(java.util.function.BooleanSupplier done) {
        // Polls every 50 ms for at most 100 tries, about 5 seconds, and returns without failing;
        // the caller makes the assertion.
        for (int tries = 0; tries < 100 && !done.getAsBoolean(); tries++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {}
        }
    }

    String lastMessage() {
        // lastElement throws when no message has been shown yet.
        return (String) canvas.messages.lastElement();
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB, and masking off alpha lets tests compare 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }
}
