/*
 * Starts one MicroEmulator device per JVM: a display component that draws nowhere, J2SE input,
 * display and font managers, and resources read from the test class path. initResources adds
 * GameController's resource tables on top of it. Both methods are synchronized and guarded by a
 * flag, so repeated calls from many tests do no further work.
 */
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator's default device in a plain JVM, the way org.microemu.app.Headless does,
 * so that MIDP Image, Graphics, Sprite and Font work in tests without a window.
 */
public final class MidpTestSupport
{
    private static boolean ready;

    public static synchronized void init() throws Exception
    {
        if(ready)
            return;
        EmulatorContext context = new EmulatorContext()
        {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resource names are resolved against the test class path through this class.
            public InputStream getResourceAsStream(String name) { return MidpTestSupport.class.getResourceAsStream(name); }
            // platformRequest answers false for every URL.
            public boolean platformRequest(String url) { return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, MidpTestSupport.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // ready is set only after setDevice returns, so a setup that throws is tried again on the
        // next call.
        ready = true;
    }

    private static boolean resources;

    /** The device, then GameController's resource tables, once per test JVM (as App.startApp does). */
    public static synchronized void initResources() throws Exception
    {
        init();
        if(resources)
            return;
        // resources is set only after initResources returns, so a failure there is tried again on
        // the next call.
        GameController.initResources();
        resources = true;
    }
}
