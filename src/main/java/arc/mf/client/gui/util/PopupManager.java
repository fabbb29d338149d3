package arc.mf.client.gui.util;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

/**
 * Places pop-up windows.
 */
public class PopupManager {

    /**
     * Centres the window over the component (over the screen when it is null or not showing),
     * keeping it at least margin pixels inside the screen.
     */
    public static void placeOver(Component over, Window w, int margin) {
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Rectangle r = (over != null && over.isShowing())
                ? new Rectangle(over.getLocationOnScreen(), over.getSize()) : screen;
        int x = r.x + (r.width - w.getWidth()) / 2;
        int y = r.y + (r.height - w.getHeight()) / 2;
        x = Math.max(screen.x + margin, Math.min(x, screen.x + screen.width - w.getWidth() - margin));
        y = Math.max(screen.y + margin, Math.min(y, screen.y + screen.height - w.getHeight() - margin));
        w.setLocation(x, y);
    }
}
