/*
 * Checks the map component on its own by painting it into a 320-dot image and reading the colour
 * at each cell's centre. Blue is an empty cell and yellow a full hit; red is 0 in one and 255 in
 * the other, so the red channel gives the drawn opacity. Tests cover opacity against saturation or
 * the brightest cell, off-grid hits, the named sliders and the popup's rotation items.
 */
package cbsw.pbw;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSlider;

import org.junit.Test;

public class PixieBoogieWoogieTest {
    PixieBoogieWoogie pbw = new PixieBoogieWoogie(32, 32, 10, 10);

    /** The colour on screen at the centre of cell (c, r). */
    public static Color cell(PixieBoogieWoogie pbw, int c, int r) {
        BufferedImage img = new BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB);
        pbw.paintComponent(img.getGraphics());
        return new Color(img.getRGB(c * 10 + 5, r * 10 + 5));
    }

    /** The foreground's opacity over the background, read back from the red channel. */
    static float alpha(PixieBoogieWoogie pbw, int c, int r) {
        return cell(pbw, c, r).getRed() / 255f;
    }

    @Test
    public void refreshDrawsHitsWithTheAlphaRules() {
        // Against saturation 4, hit 2 gives 0.5, hit 8 gives 2 and is drawn at 1, and hit 0.2
        // gives 0.05, which is at or below 0.1 and so is not drawn.
        pbw.setSaturationCount(4);
        pbw.hitPixel(0, 0, 2.0);
        pbw.hitPixel(1, 0, 8.0);
        pbw.hitPixel(2, 0, 0.2);
        pbw.refresh();
        assertEquals("against the saturation", 0.5f, alpha(pbw, 0, 0), 0.01f);
        assertEquals("clamped at 1", Color.yellow, cell(pbw, 1, 0));
        assertEquals("at or below 0.1 not drawn", Color.blue, cell(pbw, 2, 0));
        assertEquals(Color.blue, cell(pbw, 3, 0));

        // In adaptive mode the brightest cell, 8, is the measure, so hit 2 gives 0.25.
        pbw.setAdaptiveDisplay(true);
        pbw.refresh();
        assertEquals("against the brightest cell", 0.25f, alpha(pbw, 0, 0), 0.01f);
        assertEquals(Color.yellow, cell(pbw, 1, 0));
    }

    @Test
    public void hitsOutsideTheGridAreIgnored() {
        pbw.hitPixel(-1, 0);
        pbw.hitPixel(32, 5);
        pbw.hitPixel(0, 32, 1.0);
        pbw.hitPixel(3, -1, 1.0);
        pbw.refresh();
        for (int c = 0; c < 32; c++) {
            for (int r = 0; r < 32; r++) assertEquals(Color.blue, cell(pbw, c, r));
        }
    }

    @Test
    public void namedSlidersSetPersistenceAndSaturation() {
        JSlider saturation = new JSlider(0, 100, 100);
        saturation.setName("saturation");
        saturation.addChangeListener(pbw);
        saturation.setValue(4);
        JSlider persistence = new JSlider(0, 100, 100);
        persistence.setName("persistence");
        persistence.addChangeListener(pbw);
        persistence.setValue(50);

        pbw.hitPixel(5, 5, 4.0);
        pbw.refresh();
        assertEquals("4 hits, halved, against saturation 4", 0.5f, alpha(pbw, 5, 5), 0.01f);
        // A second refresh halves the count again, to 1, so the opacity is 1/4 = 0.25.
        pbw.refresh();
        assertEquals(0.25f, alpha(pbw, 5, 5), 0.01f);
    }

    @Test
    public void popupRotationItemsRotateTheMap() {
        pbw.hitPixel(0, 0);
        rotationItem("90 deg").doClick();
        pbw.refresh();
        assertEquals(Color.blue, cell(pbw, 0, 0));
        assertEquals(Color.yellow, cell(pbw, 31, 0));
        // The hit goes to (31,31), its 180-degree place on the unrotated map, not a further half
        // turn from (31,0).
        rotationItem("180 deg").doClick();
        pbw.refresh();
        assertEquals(Color.blue, cell(pbw, 31, 0));
        assertEquals(Color.yellow, cell(pbw, 31, 31));
    }

    JMenuItem rotationItem(String text) {
        for (java.awt.Component c : pbw.popupMenu.getComponents()) {
            if (c instanceof JMenu && ((JMenu) c).getText().equals("Rotation")) {
                for (java.awt.Component item : ((JMenu) c).getMenuComponents()) {
                    if (((JMenuItem) item).getText().equals(text)) return (JMenuItem) item;
                }
            }
        }
        return null;
    }
}
