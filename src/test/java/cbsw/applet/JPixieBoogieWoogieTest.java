/*
 * Drives the main panel through its own buttons, menus and fields, then checks rows, counts and
 * the colours of open maps. PanelFixture builds the panel after clearing its Preferences node and
 * stops its refresh timer, so each test calls tick() to redraw. Choices such as the data source,
 * HPD ID, delay, auto-clear and adaptive display are checked again on a second panel built in the
 * same test. Printing is checked by drawing pages into 600 by 800 images.
 */
package cbsw.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cbsw.pbw.PixieBoogieWoogie;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;

import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.Timer;

import org.junit.Test;

public class JPixieBoogieWoogieTest extends PanelFixture {

    @Test
    public void startShowsMenusAndStopGoIcons() {
        assertEquals("File", mb.getMenu(0).getText());
        assertEquals("Options", mb.getMenu(1).getText());
        for (String text : new String[] {"Stop", "Go"}) {
            // Each of the Stop and Go buttons must carry an ImageIcon, or the cast fails the test,
            // and each icon must be 16 by 16.
            ImageIcon icon = (ImageIcon) find(jp, text).getIcon();
            assertEquals(16, icon.getIconWidth());
            assertEquals(16, icon.getIconHeight());
        }
    }

    @Test
    public void dataSourceChoiceComesBackAtTheNextStart() {
        // Index 2 is picked from the list, then a URL not in the list is typed. dataURL follows
        // the typed text at once, but the next panel comes back with index 2 and that item's URL,
        // not the typed one.
        jp.dataSourceCombo.setSelectedIndex(2);
        jp.dataSourceCombo.setSelectedItem("file:/tmp/typed.mdf");
        assertEquals("file:/tmp/typed.mdf", jp.dataURL.toString());
        JPixieBoogieWoogie next = new JPixieBoogieWoogie(new JMenuBar());
        assertEquals(2, next.dataSourceCombo.getSelectedIndex());
        assertEquals(jp.dataSourceCombo.getItemAt(2), next.dataURL.toString());
    }

    @Test
    public void addHpdAddsARowRejectsADuplicateAndIsRemembered() {
        HpdListElement row = addRow(300);
        assertEquals(300, row.getHardwareId());
        assertEquals(6, jp.anodeListGB.getComponentCount());
        addRow(300);
        assertEquals(1, jp.hpdList.size());
        assertEquals(6, jp.anodeListGB.getComponentCount());
        // A panel built afterwards shows the last added ID in its combo and holds it in hpdId.
        // Since the fixture cleared the node, 300 can only come from the row just added.
        JPixieBoogieWoogie next = new JPixieBoogieWoogie(new JMenuBar());
        assertEquals("300", next.hpdIdCombo.getSelectedItem());
        assertEquals(300, next.hpdId);
    }

    @Test
    public void sortsByIdAndOccupancyReorderRowsAndHash() {
        addRow(5).updateOccupancy(1);
        addRow(3).updateOccupancy(7);
        addRow(9).updateOccupancy(4);
        // Sort Up puts the largest at the top, Sort Down the smallest
        find(jp, "Sort Up").doClick();
        assertOrder(9, 5, 3);
        // IDs 5, 3 and 9 have occupancies 1, 7 and 4. By occupancy, Sort Down gives 1, 4, 7, that
        // is IDs 5, 9, 3, and Sort Up reverses that order.
        find(jp, "Occupancy").doClick();
        find(jp, "Sort Down").doClick();
        assertOrder(5, 9, 3);
        find(jp, "Sort Up").doClick();
        assertOrder(3, 9, 5);
        find(jp, "Hardware ID").doClick();
        find(jp, "Sort Down").doClick();
        assertOrder(3, 5, 9);
    }

    /**
     * Checks that a sort keeps three things in step: the position in hpdList, hpdHash mapping the
     * ID text to that position, and the idLabel as the second of the row's six components in
     * anodeListGB. For ID 5 at position 1, hpdHash must give 1 and component 7 must be its label.
     */
    void assertOrder(int... ids) {
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], jp.hpdList.get(i).getHardwareId());
            assertEquals(Integer.valueOf(i), jp.hpdHash.get(Integer.toString(ids[i])));
            assertEquals(jp.hpdList.get(i).idLabel, jp.anodeListGB.getComponent(6 * i + 1));
        }
    }

    @Test
    public void delayPacesTheReadingIsRememberedAndKeptOnBadInput() throws Exception {
        jp.sleepyTimeTF.setText("300");
        jp.sleepyTimeTF.postActionEvent();
        // postActionEvent runs the field's listeners on this thread, as Enter would, so the
        // NumberFormatException from "fast" reaches the test and the 300 stays in force.
        jp.sleepyTimeTF.setText("fast");
        try {
            jp.sleepyTimeTF.postActionEvent();
            fail();
        } catch (NumberFormatException expected) {
        }
        assertEquals(300, jp.sleepyTime);
        assertEquals(300, new JPixieBoogieWoogie(new JMenuBar()).sleepyTime);

        byte[] emptyEvent = new byte[48];
        emptyEvent[0] = 48;
        // One event that is only the 48-byte header, with 48 as the little-endian length, must
        // take at least 300 ms to read. The nanoseconds are divided by 1,000,000 to compare in
        // milliseconds.
        long start = System.nanoTime();
        readToEnd(emptyEvent);
        assertTrue((System.nanoTime() - start) / 1000000 >= 300);
    }

    @Test
    public void clearAllClearsCountOccupancyAndOpenMaps() {
        HpdListElement row = addRow(8);
        PixieBoogieWoogie pbw = open(row);
        addRow(9).updateOccupancy(2);
        row.updateOccupancy(3);
        pbw.hitPixel(1, 1);
        tick();
        jp.eventCount = 5;
        find(jp, "Clear all").doClick();
        assertEquals(0, jp.eventCount);
        for (HpdListElement r : jp.hpdList) {
            assertEquals(0f, r.occupancy, 0f);
            assertEquals(0, r.occupancyPB.getValue());
        }
        // The cell is blank at once and still blank after another tick, so the hit itself was
        // dropped and not only the picture repainted.
        assertEquals(Color.blue, cell(pbw, 1, 1));
        tick();
        assertEquals(Color.blue, cell(pbw, 1, 1));
    }

    @Test
    public void autoClearStartsEachEventEmptyAndIsRemembered() throws Exception {
        PixieBoogieWoogie pbw = open(addRow(8));
        pbw.hitPixel(2, 2);
        find(mb, "Auto-clear event").doClick();
        assertTrue(jp.autoClearEvent);
        assertTrue(new JPixieBoogieWoogie(new JMenuBar()).clearEventButton.isSelected());
        jp.sleepyTime = 0;
        // An empty stream holds no event, yet the untouched hit at (2,2) is gone after the tick.
        // With auto-clear on, the open maps are cleared before the end of data is met.
        readToEnd(new byte[0]);
        tick();
        assertEquals(Color.blue, cell(pbw, 2, 2));
    }

    @Test
    public void adaptiveDisplayReachesOpenMapsAndIsRemembered() {
        HpdListElement row = addRow(8);
        row.adaptiveCB.setSelected(false);
        PixieBoogieWoogie pbw = open(row);
        pbw.hitPixel(0, 0, 0.5);
        tick();
        assertEquals(128, cell(pbw, 0, 0).getRed(), 2);
        // A hit of 0.5 first shows yellow at half opacity over blue, red near 128. The menu item
        // turns adaptive on for open maps, and the single hit, being the brightest cell, becomes
        // fully yellow.
        find(mb, "Adaptive display").doClick();
        tick();
        assertEquals(Color.yellow, cell(pbw, 0, 0));
        assertTrue(new JPixieBoogieWoogie(new JMenuBar()).adaptiveButton.isSelected());
    }

    @Test
    public void rotationReachesOpenMaps() {
        PixieBoogieWoogie pbw = open(addRow(8));
        pbw.hitPixel(0, 0);
        find(mb, "90 deg").doClick();
        tick();
        assertEquals(Color.blue, cell(pbw, 0, 0));
        assertEquals(Color.yellow, cell(pbw, 31, 0));
    }

    @Test
    public void colourChoosersSetOpenMapsAndCancelKeepsTheColour() throws Exception {
        PixieBoogieWoogie pbw = open(addRow(8));
        choose("Foreground colour...", "Foreground colour chooser", Color.red, "OK");
        choose("Background colour...", "Background colour chooser", Color.white, "Cancel");
        choose("Grid colour...", "Grid colour chooser", Color.green, "OK");
        assertEquals(Color.red, pbw.getForegroundColor());
        assertEquals(Color.blue, pbw.getBackgroundColor());
        assertEquals(Color.green, pbw.getGridColor());
        // Dot (10,5) lies on the line between columns 0 and 1 of the 10-dot cells, so it shows the
        // grid colour.
        BufferedImage map = new BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB);
        pbw.paintComponent(map.getGraphics());
        assertEquals("grid redrawn", Color.green, new Color(map.getRGB(10, 5)));
        choose("Background colour...", "Background colour chooser", Color.white, "OK");
        assertEquals("background redrawn", Color.white, cell(pbw, 0, 0));
    }

    /** Picks the menu item, then answers the modal chooser it opens from a Swing timer. */
    void choose(String item, String title, Color color, String answer) {
        // The menu item's doClick does not return while the modal chooser is open. This timer
        // fires every 100 ms on the event thread, finds the showing dialog with the given title,
        // stops itself so that it answers only once, sets the colour and clicks the answer button.
        Timer answerer = new Timer(100, e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    ((Timer) e.getSource()).stop();
                    find((JDialog) w, JColorChooser.class, null).setColor(color);
                    find((JDialog) w, answer).doClick();
                }
            }
        });
        answerer.start();
        find(mb, item).doClick();
        answerer.stop();
    }

    @Test
    public void rowDisplayOpensAndClosesItsWindowAndAdaptiveSwitchesTheMap() {
        HpdListElement row = addRow(8);
        PixieBoogieWoogie pbw = open(row);
        assertTrue(row.anodeFrame.isShowing());
        assertEquals("PBW - 8", row.anodeFrame.getTitle());
        pbw.hitPixel(0, 0, 0.5);
        tick();
        assertEquals("adaptive at first", Color.yellow, cell(pbw, 0, 0));
        row.adaptiveCB.doClick();
        tick();
        assertEquals(128, cell(pbw, 0, 0).getRed(), 2);
        // The window is kept here because after unticking Display the row has no map, as getPBW
        // returning null shows.
        java.awt.Frame frame = row.anodeFrame;
        row.displayCB.doClick();
        assertFalse(frame.isShowing());
        assertNull(row.getPBW());
    }

    @Test
    public void rowClearZeroesOccupancyWithTheDisplayClosed() {
        HpdListElement row = addRow(8);
        row.updateOccupancy(7);
        row.clearButton.doClick();
        assertEquals(0f, row.occupancy, 0f);
        assertEquals(0, row.occupancyPB.getValue());
    }

    @Test
    public void saturationTypedBeforeOpeningIsInForce() {
        HpdListElement row = addRow(8);
        row.adaptiveCB.doClick();
        row.saturationTF.setText("4");
        PixieBoogieWoogie pbw = open(row);
        // The earlier click turned adaptive off, and 4 was typed without Enter. Two hits against
        // saturation 4 give opacity 0.5, red near 128, so the typed value was taken when the map
        // opened.
        pbw.hitPixel(0, 0, 2.0);
        tick();
        assertEquals(128, cell(pbw, 0, 0).getRed(), 2);
    }

    @Test
    public void printDrawsEachOpenMapOnItsPageInsideTheImageableArea() throws Exception {
        Paper paper = new Paper();
        paper.setSize(600, 800);
        paper.setImageableArea(50, 50, 500, 700);
        PageFormat pf = new PageFormat();
        pf.setPaper(paper);
        assertEquals(Printable.PAGE_EXISTS, jp.print(page(), pf, 0));
        assertEquals("caption only", Printable.NO_SUCH_PAGE, jp.print(page(), pf, 1));

        // Row 1 stays closed and rows 2 and 3 are opened, so there are two pages, one for each
        // open map, and page 2 does not exist.
        addRow(1);
        open(addRow(2)).hitPixel(0, 0);
        PixieBoogieWoogie third = open(addRow(3));
        third.hitPixel(0, 31, 1.0);
        third.hitPixel(31, 31, 0.5);
        jp.printMono = true;
        BufferedImage first = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        BufferedImage second = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        assertEquals(Printable.PAGE_EXISTS, jp.print(page(first), pf, 0));
        assertEquals(Printable.PAGE_EXISTS, jp.print(page(second), pf, 1));
        assertEquals(Printable.NO_SUCH_PAGE, jp.print(page(), pf, 2));
        // the 320-dot map is scaled by 500/320 onto 50..550
        assertEquals(Color.black, printed(first, 0, 0));
        assertEquals(Color.white, printed(first, 0, 31));
        assertEquals(Color.white, printed(second, 0, 0));
        assertEquals(Color.black, printed(second, 0, 31));
        assertEquals("the last cell at half", 127, printed(second, 31, 31).getRed(), 1);
        assertEquals("opaque outline", Color.black, new Color(second.getRGB(50, 300)));
        // Outside 49..551 across and 49..760 down, every dot must still be the page's white, which
        // is -1 as an int. The band from the map's bottom edge down to 760 may be drawn on.
        for (int x = 0; x < 600; x++) {
            for (int y = 0; y < 800; y++) {
                if (x < 49 || x > 551 || y < 49 || y > 760) assertEquals(x + "," + y, -1, first.getRGB(x, y));
            }
        }

        jp.printMono = false;
        jp.print(page(first), pf, 0);
        assertEquals(Color.blue, printed(first, 0, 31));
        assertEquals(Color.yellow, printed(first, 0, 0));
    }

    static Graphics2D page(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 600, 800);
        g.setColor(Color.black);
        return g;
    }

    static Graphics2D page() {
        return page(new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB));
    }

    static Color printed(BufferedImage img, int c, int r) {
        // Maps cell (c,r) to a page dot: the cell centre c*10+5 on the 320-dot map is scaled by
        // 500/320 and shifted by the 50 margin. For c = 31, 315*500/320 = 492.19, which gives dot
        // 542.
        return new Color(img.getRGB(50 + (int) ((c * 10 + 5) * 500.0 / 320), 50 + (int) ((r * 10 + 5) * 500.0 / 320)));
    }
}
