package cbsw.applet;

import static org.junit.Assert.fail;

import cbsw.pbw.PixieBoogieWoogie;
import cbsw.pbw.PixieBoogieWoogieTest;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.After;
import org.junit.Before;

/** The main panel built the way JPBW builds it, with its timer stopped so that tests tick it. */
public abstract class PanelFixture {
    JMenuBar mb;
    JPixieBoogieWoogie jp;

    @Before
    public void buildPanel() throws Exception {
        // Clears the stored choices, so tests that remember a setting start from the defaults and
        // leave nothing to the next.
        Preferences.userNodeForPackage(JPixieBoogieWoogie.class).node("JPixieBoogieWoogie").clear();
        mb = new JMenuBar();
        jp = new JPixieBoogieWoogie(mb);
        // Stopped, so the maps refresh only on tick().
        jp.timer.stop();
    }

    @After
    public void closeDisplays() {
        // Ends any reader thread a test started.
        jp.stopThread();
        for (HpdListElement row : jp.hpdList) {
            if (row.anodeFrame != null) row.anodeFrame.dispose();
        }
    }

    /** Adds a row through the "Add HPD" box. */
    HpdListElement addRow(int id) {
        jp.hpdIdCombo.setSelectedItem(Integer.toString(id));
        return row(id);
    }

    HpdListElement row(int id) {
        return jp.hpdList.get(jp.hpdHash.get(Integer.toString(id)));
    }

    /** Ticks Display on the row and returns its map. */
    PixieBoogieWoogie open(HpdListElement row) {
        row.displayCB.doClick();
        return row.getPBW();
    }

    /** Hands the bytes to readStream as DataThread does, and expects the end of data. */
    void readToEnd(byte[] data) throws Exception {
        // readStream only ends by EOFException; a normal return fails the test.
        jp.dataInStream = new ByteArrayInputStream(data);
        try {
            jp.readStream();
            fail("no end of data");
        } catch (JPixieBoogieWoogie.EOFException end) {
        }
    }

    /** One tick of the panel's refresh timer. */
    void tick() {
        jp.actionPerformed(new ActionEvent(jp.timer, ActionEvent.ACTION_PERFORMED, null));
    }

    static Color cell(PixieBoogieWoogie pbw, int c, int r) {
        return PixieBoogieWoogieTest.cell(pbw, c, r);
    }

    /** The button or menu item with this text, searched depth first under c. */
    static AbstractButton find(Container c, String text) {
        return find(c, AbstractButton.class, text);
    }

    /** The first component of this type under c; a button's text must match unless text is null. */
    static <T extends Component> T find(Container c, Class<T> type, String text) {
        // A JMenu keeps its items in its popup, so they are not among its getComponents.
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
        for (Component child : children) {
            if (type.isInstance(child)
                && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
