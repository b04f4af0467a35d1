/*
 * Feeds readStream hand-built MDF streams and checks what reaches the panel. w flattens words,
 * bank and event wrap them in their headers, bytes lays them out little-endian, and read hands
 * them over with no delay through readToEnd. Assertions look at the run number, event count, rows
 * added to hpdList, occupancy and, after a tick, the cells of open maps. Later tests run the
 * reader thread on a file URL and on a server socket on port 7999. They also hold the panel's
 * monitor to check that adding HPDs, auto-clear and sorting wait for one another.
 */
package cbsw.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cbsw.pbw.PixieBoogieWoogie;

import java.awt.Color;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadStreamTest extends PanelFixture {
    /**
     * These are the flag bits of an x81 HPD header word as these tests set them: zero suppression,
     * ALICE layout, extended (two words before the data and one after) and no data.
     */
    static final int ZS = 1 << 27, ALICE = 1 << 28, EXTENDED = 1 << 29, NO_DATA = 1 << 30;
    static final int X80 = 0x8009, X81 = 0x8109;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Flattens ints and int arrays into one array of words. */
    static int[] w(Object... parts) {
        // Each part must be an Integer or an int[], or the cast fails. The array is regrown for
        // each part, so w(1, new int[] {2, 3}) gives {1, 2, 3}.
        int[] out = new int[0];
        for (Object p : parts) {
            int[] more = p instanceof int[] ? (int[]) p : new int[] {(Integer) p};
            out = Arrays.copyOf(out, out.length + more.length);
            System.arraycopy(more, 0, out, out.length - more.length, more.length);
        }
        return out;
    }

    /** A bank: pad, length with the 8-byte header, type, pad, then the body. */
    static int[] bank(int type, Object... body) {
        int[] b = w(body);
        // The first word holds the byte length, counting the 8-byte header, in its high half, so a
        // 3-word body gives (8 + 12) << 16. Written little-endian, that puts the pad short before
        // the length.
        return w((8 + 4 * b.length) << 16, type, b);
    }

    /** An event: the 48-byte header with the length and the run number, then the banks. */
    static int[] event(int run, Object... banks) {
        int[] b = w(banks);
        int[] header = new int[12];
        // Word 0 is the whole event's byte length and word 9 is the run number, so an event with
        // no banks is 48 bytes.
        header[0] = 48 + 4 * b.length;
        header[9] = run;
        return w(header, b);
    }

    /** An x81 HPD header. */
    static int hpd(int id, int entries, int flags) {
        // The ID sits in the low bits, the entry count from bit 16 and the flags above it: hpd(40,
        // 2, ZS) is 1 << 27 | 2 << 16 | 40.
        return flags | entries << 16 | id;
    }

    /** One x81 slot header word marking this many HPD blocks. */
    static int slots(int n) {
        // Sets n bits upward from bit 16, so slots(4) is 0xF << 16.
        return ((1 << n) - 1) << 16;
    }

    /** Two zero-suppressed entries: hit mask, then address. */
    static int pair(int lo1, int hi1, int lo2, int hi2) {
        // Each entry is a mask byte, then an address byte. In the LHCb layout the row is in bits
        // 2-6 and the 8-column group in bits 0-1, so mask 0x01 at 3 << 2 | 1 is column 8, row 3.
        return lo1 | hi1 << 8 | lo2 << 16 | hi2 << 24;
    }

    static byte[] bytes(Object... events) {
        int[] words = w(events);
        ByteBuffer b = ByteBuffer.allocate(4 * words.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int x : words) b.putInt(x);
        return b.array();
    }

    /** Reads the events with no delay, to the end of data. */
    void read(Object... events) throws Exception {
        jp.sleepyTime = 0;
        readToEnd(bytes(events));
    }

    @Test
    public void x81AndX80BanksFillTheListOccupancyOpenMapAndRunNumber() throws Exception {
        PixieBoogieWoogie pbw = open(addRow(40));
        // HPD 40's entries give (8,3) and, from mask bit 7 at row 31 in group 3, (31,31). The x80
        // bank brings HPD 41, which was not listed and is added with one hit. Cell (3,8) staying
        // blue shows that column and row are not swapped.
        read(event(1234,
                   bank(X81, slots(1), hpd(40, 2, ZS), pair(0x01, 3 << 2 | 1, 0x80, 31 << 2 | 3)),
                   bank(X80, 1 << 11 | 2, 0, 41, pair(0x04, 5 << 2, 0, 0), 0)));
        assertEquals(1234, jp.runNumber);
        assertEquals(1, jp.eventCount);
        assertEquals(2, jp.hpdList.size());
        assertEquals(2f, row(40).occupancy, 0f);
        assertEquals(1f, row(41).occupancy, 0f);
        tick();
        assertEquals(Color.yellow, cell(pbw, 8, 3));
        assertEquals(Color.yellow, cell(pbw, 31, 31));
        assertEquals(Color.blue, cell(pbw, 3, 8));
    }

    @Test
    public void eachDecoderLandsHitsOnTheirColumnAndRow() throws Exception {
        PixieBoogieWoogie lhcbNzs = open(addRow(1)), aliceNzs = open(addRow(2));
        PixieBoogieWoogie lhcbZs = open(addRow(3)), aliceZs = open(addRow(4));
        int[] rows = new int[32];     // row 31 first, bit c is column c
        rows[31 - 3] = 1 << 8;
        rows[0] = 1;
        int[] aliceRows = new int[256];    // 8 words a row, ORed
        aliceRows[31 * 8 + 2] = 1 << 5;
        aliceRows[1 * 8 + 7] = 1 << 31;
        // Each decoder fills its own map. LHCb plain rows give (8,3) and (0,31), and ALICE plain
        // words give (5,0) from block 31 and (31,30) from block 1. LHCb zero-suppressed mask 0x10
        // at 20 << 2 | 2 gives (20,20). The ALICE zero-suppressed entries are expected at (0,0),
        // (17,1) and (0,8), with the second address-0 entry moving to row 8.
        read(event(1, bank(X81, slots(4),
                           hpd(1, 0, 0), rows,
                           hpd(2, 0, ALICE), aliceRows,
                           hpd(3, 1, ZS), pair(0x10, 20 << 2 | 2, 0, 0),
                           // ALICE rows: 8 times the count of entries at address 0, plus hi>>5
                           hpd(4, 3, ZS | ALICE), pair(0x01, 0, 0x02, 0x22), pair(0x01, 0, 0, 0))),
             event(2));
        assertEquals(2, jp.runNumber);
        tick();
        assertHits(lhcbNzs, 8, 3, 0, 31);
        assertHits(aliceNzs, 5, 0, 31, 30);
        assertHits(lhcbZs, 20, 20);
        assertHits(aliceZs, 0, 0, 17, 1, 0, 8);
        assertEquals(3f, row(4).occupancy, 0f);
    }

    /**
     * Counts every non-blue cell and requires exactly one per listed pair, each yellow, so a hit
     * landing anywhere else also fails.
     */
    static void assertHits(PixieBoogieWoogie pbw, int... cr) {
        int hits = 0;
        for (int c = 0; c < 32; c++) {
            for (int r = 0; r < 32; r++) {
                if (!cell(pbw, c, r).equals(Color.blue)) hits++;
            }
        }
        assertEquals(cr.length / 2, hits);
        for (int i = 0; i < cr.length; i += 2) assertEquals(Color.yellow, cell(pbw, cr[i], cr[i + 1]));
    }

    @Test
    public void x81HeaderBits30And29() throws Exception {
        // slots 0, 1 and 3: bit 30 adds its HPD with no data, bit 29 brings two words before the
        // data and one after
        read(event(1, bank(X81, 0b1011 << 16,
                           hpd(50, 0, NO_DATA),
                           hpd(51, 1, EXTENDED | ZS), 0x55, 0x66, pair(0x03, 0, 0, 0), 0x77,
                           hpd(52, 1, ZS), pair(0x01, 0, 0, 0))),
             event(2));
        assertEquals(2, jp.runNumber);
        // HPD 50 is listed, but its occupancy is never updated. The 2 for HPD 51 comes from mask
        // 0x03, and the 1 for HPD 52 shows that 0x55, 0x66 and 0x77 were stepped over.
        assertEquals(0, row(50).updateOccupancyCount);
        assertEquals(2f, row(51).occupancy, 0f);
        assertEquals(1f, row(52).occupancy, 0f);
        assertEquals(3, jp.hpdList.size());
    }

    @Test
    public void anUnknownBankIsSkipped() throws Exception {
        // The unknown bank's body looks like an x81 block for HPD 60, so it must be skipped whole
        // by its length: 60 never appears, and the x81 bank after it is read.
        read(event(3, bank(0x1234, 0xdead, slots(1), hpd(60, 1, ZS)),
                   bank(X81, slots(1), hpd(61, 1, ZS), pair(0x01, 0, 0, 0))),
             event(4));
        assertFalse(jp.hpdHash.containsKey("60"));
        assertEquals(1f, row(61).occupancy, 0f);
        assertEquals(4, jp.runNumber);
    }

    @Test
    public void aListedHpdIsFoundAgainAfterASort() throws Exception {
        // HPD 9 is listed first and 3 second. Sort Down then moves 3 to the front, which changes
        // 9's index in hpdHash.
        read(event(1, bank(X81, slots(2), hpd(9, 1, ZS), pair(0x01, 0, 0, 0),
                           hpd(3, 2, ZS), pair(0x01, 0, 0x02, 0))));
        PixieBoogieWoogie pbw = open(row(9));
        find(jp, "Sort Down").doClick();
        assertEquals(3, jp.hpdList.get(0).getHardwareId());
        read(event(2, bank(X81, slots(1), hpd(9, 1, ZS), pair(0x07, 4 << 2, 0, 0))));
        // Row 9's occupancy is the mean of its updates, (1 + 3) / 2 = 2. Row 3, absent from event
        // 2, keeps its 2.
        assertEquals(2f, row(9).occupancy, 0f);
        assertEquals(2f, row(3).occupancy, 0f);
        tick();
        // Mask 0x07 at row 4, group 0, covers columns 0 to 2. The map opened on row 9 shows them,
        // so the lookup found 9 at its new place.
        assertEquals(Color.yellow, cell(pbw, 2, 4));
    }

    @Test
    public void theEndOfTheStreamInsideAnEventIsTheEndOfData() throws Exception {
        int[] ev = event(5, bank(X81, slots(1), hpd(70, 1, ZS), pair(0x01, 0, 0, 0)));
        // Cutting the last word makes the stream end inside the event, which is then not counted.
        read((Object) Arrays.copyOf(ev, ev.length - 1));
        assertEquals(0, jp.eventCount);
    }

    @Test
    public void goReadsAFileUrlAgainAtItsEndUntilStop() throws Exception {
        File f = tmp.newFile("run.mdf");
        Files.write(f.toPath(), bytes(event(77, bank(X81, slots(1), hpd(80, 1, ZS), pair(1, 0, 0, 0)))));
        // The file holds one event, yet the test waits up to 5 s for three. Those can only come
        // from reading the file again from its start, with a 1 ms delay between events.
        jp.dataSourceCombo.setSelectedItem(f.toURI().toURL().toString());
        jp.sleepyTimeTF.setText("1");
        jp.sleepyTimeTF.postActionEvent();
        find(jp, "Go").doClick();
        for (int i = 0; i < 500 && jp.eventCount < 3; i++) Thread.sleep(10);
        find(jp, "Stop").doClick();
        jp.dth.join(5000);
        assertFalse(jp.dth.isAlive());
        assertTrue(jp.eventCount >= 3);
        assertEquals(77, jp.runNumber);
        assertEquals(1f, row(80).occupancy, 0f);
    }

    @Test
    public void port7999IsReadAsASocketAndAFailedReopenStopsTheReading() throws Exception {
        // The server sends one event and closes, and the try block also closes the listening
        // socket. The http URL on port 7999 is read as a raw socket. The reopen after the end of
        // data then fails, which must set threadStopFlag and end the thread, while the one event
        // still arrives.
        ServerSocket server = new ServerSocket(7999);
        Thread daq = new Thread(() -> {
            try (ServerSocket s = server; Socket client = s.accept(); OutputStream out = client.getOutputStream()) {
                out.write(bytes(event(88, bank(X81, slots(1), hpd(90, 1, ZS), pair(1, 0, 0, 0)))));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        daq.start();
        jp.dataSourceCombo.setSelectedItem("http://localhost:7999/");
        find(jp, "Go").doClick();
        jp.dth.join(5000);
        assertFalse(jp.dth.isAlive());
        assertTrue(jp.threadStopFlag);
        assertEquals(88, jp.runNumber);
        assertTrue(jp.hpdHash.containsKey("90"));
    }

    @Test
    public void goWhileReadingKeepsTheOneReader() throws Exception {
        try (ServerSocket daq = new ServerSocket(7999)) {    // connects and sends nothing yet
            jp.dataSourceCombo.setSelectedItem("http://localhost:7999/");
            find(jp, "Go").doClick();
            JPixieBoogieWoogie.DataThread reader = jp.dth;
            // Waits until the reader has connected. The second Go must then keep the same thread,
            // and Stop must end it even though no data has come.
            for (int i = 0; i < 500 && jp.dataInStream == null; i++) Thread.sleep(10);
            find(jp, "Go").doClick();
            assertSame(reader, jp.dth);
            assertTrue(reader.isAlive());
            find(jp, "Stop").doClick();
            reader.join(5000);
            assertFalse(reader.isAlive());
        }
    }

    /** Waits up to 2 s for t to block on a monitor. */
    static boolean blocks(Thread t) throws InterruptedException {
        // Polls every 5 ms, at most 400 times, and returns false if the thread ends or never
        // blocks.
        for (int i = 0; i < 400 && t.isAlive(); i++) {
            if (t.getState() == Thread.State.BLOCKED) return true;
            Thread.sleep(5);
        }
        return false;
    }

    @Test
    public void addHpdAndAutoClearWaitWhileTheListIsSorted() throws Exception {
        jp.autoClearEvent = true;
        Thread adding = new Thread(() -> jp.hpdIdCombo.setSelectedItem("41"));
        Thread clearing = new Thread(() -> {
            try {
                readToEnd(new byte[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        synchronized (jp) {    // as sortHpdList holds it
            adding.start();
            clearing.start();
            // While this thread holds the panel's monitor, both adding an HPD through the combo
            // and the auto-clear at the start of reading must block. Once the monitor is released
            // both finish, and 41 is listed.
            assertTrue(blocks(adding));
            assertTrue(blocks(clearing));
        }
        adding.join();
        clearing.join();
        assertTrue(jp.hpdHash.containsKey("41"));
    }

    @Test
    public void aListedHpdIsFoundWhenASortStartsBeforeItsLookup() throws Exception {
        Thread reader = Thread.currentThread();
        CountDownLatch hashCleared = new CountDownLatch(1);
        // When addHpdListElement returns null for an HPD that is already listed, this subclass
        // starts Sort Up on another thread. It then waits up to 2 s for the sort to clear hpdHash
        // before the reader goes on to its lookup.
        jp = new JPixieBoogieWoogie(mb) {
            @Override
            public HpdListElement addHpdListElement(int hwId) {
                HpdListElement added = super.addHpdListElement(hwId);
                if (added == null) {    // listed: the user sorts before the reader looks it up
                    new Thread(() -> find(this, "Sort Up").doClick()).start();
                    try {
                        hashCleared.await(2, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                return added;
            }
        };
        jp.timer.stop();
        // The replacement panel keeps the same layout. Its removeAll releases the reader, then
        // waits for it to block on the monitor that the sort holds before letting the sort go on.
        jp.anodeListGB = new JPanel(jp.anodeListGB.getLayout()) {
            @Override
            public void removeAll() {    // sortHpdList has cleared hpdHash
                hashCleared.countDown();
                try {
                    blocks(reader);
                } catch (InterruptedException e) {
                }
                super.removeAll();
            }
        };
        // Event 1 lists 3 and 9 with one hit each, and event 2 finds 9 listed, which starts the
        // sort in the middle of its lookup. After Sort Up, 9 is first, and its occupancy of (1 +
        // 2) / 2 = 1.5 shows that event 2's two hits reached row 9.
        read(event(1, bank(X81, slots(2), hpd(3, 1, ZS), pair(1, 0, 0, 0), hpd(9, 1, ZS), pair(1, 0, 0, 0))));
        read(event(2, bank(X81, slots(1), hpd(9, 1, ZS), pair(3, 0, 0, 0))));
        assertEquals(9, jp.hpdList.get(0).getHardwareId());
        assertEquals(1.5f, row(9).occupancy, 0f);
    }
}
