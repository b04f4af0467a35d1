/*
 * Shows live hit maps for a set of 32 by 32 pixel detectors, each known by a hardware ID, using
 * binary event data read from a URL or a socket. A background DataThread opens the source and
 * calls readStream, which reads each event header and passes two bank types to read_Rich_x80 and
 * read_Rich_x81. Those methods find or create an HpdListElement for each hardware ID, then feed
 * decoded hits to its PixieBoogieWoogie display and update its occupancy. A Swing Timer sends
 * actionPerformed a null command every 500 ms to refresh the open displays, and the same method
 * handles every menu, button and field command. The data thread and the event thread share hpdList
 * and hpdHash, which are kept in step under the object lock, while user settings persist in a
 * Preferences node.
 */
package cbsw.applet;

import cbsw.pbw.AppletResourceDB;
import cbsw.pbw.PixieBoogieWoogie;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.prefs.Preferences;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * Swing panel that owns the controls, the HPD list and the data thread; as Printable it prints one
 * display per page, and as ActionListener it takes both timer ticks and user commands.
 */
public class JPixieBoogieWoogie extends JPanel
    implements Printable, ActionListener {


    /**
     * Keys under this node all start with "JPixieBoogieWoogie." and hold the data source index,
     * the HPD ID, the delay and the auto-clear and adaptive flags.
     */
    Preferences prefs;
    /**
     * Maps the decimal string of a hardware ID to that element's current index in hpdList;
     * addHpdListElement adds entries and sortHpdList rebuilds them, so lookups stay valid only
     * while both run under the object lock.
     */
    HashMap<String,Integer> hpdHash;
    /**
     * One element per hardware ID, in display order; the data thread appends to it and the sort
     * reorders it.
     */
    ArrayList<HpdListElement> hpdList;

    /** Number of pixels along x */
    static final int nxPixels = 32;
    /** Number of pixels along y */
    static final int nyPixels = 32;
    /** Width of pixel in pixels */
    static final int xSize    = 10;
    /** Height of pixel in pixels */
    static final int ySize    = 10;

    /** Timer to control updates */
    Timer timer;
    /** Number of timer ticks */
    int ticks;
    /** Delay between events [ms] */
    int sleepyTime;
    /** Delay adjustment */
    JTextField sleepyTimeTF;

    /** Constructor; adds the File and Options menus to the given menu bar */
    public JPixieBoogieWoogie(JMenuBar menubar) {
	super();

	// Per-user preferences node under this package's node, with a child named after the class.
	prefs = Preferences.userNodeForPackage(JPixieBoogieWoogie.class).node("JPixieBoogieWoogie");

	// Overwritten at the delay field below by the saved value, or by 100 ms when none is saved.
	sleepyTime = 10;
	// Must exist before the Stop and Go buttons, which take their icons from its image cache.
	resources  = new AppletResourceDB();

	JMenu menu = new JMenu("File");

	JMenuItem menuItemPR = new JMenuItem("Print...");
	menuItemPR.addActionListener(this);
	menuItemPR.setActionCommand("print");
	menu.add(menuItemPR);


	menubar.add(menu);

	// makeOptionMenu must run before the adaptive setting below and before setPreferences, because
	// it creates the adaptiveButton and clearEventButton items that they select.
	menu = new JMenu("Options");
	makeOptionMenu(menu, this);
	menubar.add(menu);

	JPanel controlsP = new JPanel();

	controlsP.setLayout(new GridBagLayout());
	GridBagConstraints c = new GridBagConstraints();
	c.insets = new Insets(2,2,2,2);

	/** Data source URL */
	JLabel sourceLabel = new JLabel("Data source URL");
	c.fill      = GridBagConstraints.NONE;      //reset to default
	c.anchor    = GridBagConstraints.EAST;
	// Only this first label gets weight 1.0; the weights go back to 0 for every later cell, so
	// spare space goes to this cell's row and column.
	c.weightx   = 1.0;
	c.weighty   = 1.0;
	controlsP.add(sourceLabel,c);
	c.weightx   = 0.0;
	c.weighty   = 0.0;
	dataSourceCombo   = new JComboBox();
	dataSourceCombo.setEditable(true);
	dataSourceCombo.setMaximumRowCount(6);
	dataSourceCombo.addItem("http://data.example/pbw/run0013.mdf");
	dataSourceCombo.addItem("http://data.example/pbw/run0027.mdf");
	dataSourceCombo.addItem("file:/c:/Disk2/Data/Testbeam/2006/run0013.mdf");
	dataSourceCombo.addItem("file:/c:/Disk2/Data/Testbeam/2006/run0027.mdf");
	dataSourceCombo.addItem("file:/y:/pix.mdf");
	dataSourceCombo.setActionCommand("source");
	dataSourceCombo.addActionListener(this);
	dataSourceCombo.setToolTipText("URL of dataset");
	// The saved index refers to the five entries added above; setSelectedIndex rejects an index
	// outside them.
	int selectedIdx = prefs.getInt("JPixieBoogieWoogie.dataSourceIdx", 0);
	dataSourceCombo.setSelectedIndex(selectedIdx);
	// Reads the item just selected, so it has to follow setSelectedIndex; this sets dataURL before
	// Go can be pressed.
	updateDataURL();
	c.fill      = GridBagConstraints.HORIZONTAL;
	c.anchor    = GridBagConstraints.CENTER;
	c.gridwidth = GridBagConstraints.REMAINDER; //end row
	controlsP.add(dataSourceCombo,c);
	/** HPD ID combo box */
	c.gridwidth = 1;
	JLabel hpdIdLabel = new JLabel("Add HPD");
	c.fill      = GridBagConstraints.NONE;      //reset to default
	c.anchor    = GridBagConstraints.EAST;
	controlsP.add(hpdIdLabel,c);
	hpdIdCombo   = new JComboBox();
	hpdIdCombo.setEditable(true);
	hpdIdCombo.setMaximumRowCount(36);
	// The saved ID is added first, and a combo box selects its first added item, so it starts out
	// selected; with nothing saved the list begins with "0" twice.
	hpdId = prefs.getInt("JPixieBoogieWoogie.hpdId", 0);
	hpdIdCombo.addItem(Integer.toString(hpdId));
	hpdIdCombo.addItem("0");
	hpdIdCombo.addItem("117");
	hpdIdCombo.addItem("126");
	hpdIdCombo.addItem("131");
	hpdIdCombo.addItem("222");
	hpdIdCombo.addItem("265");
	hpdIdCombo.addItem("283");
	hpdIdCombo.setActionCommand("hpdId");
	hpdIdCombo.addActionListener(this);
	hpdIdCombo.setToolTipText("Hardware ID of HPD (decimal)");
	// Every item was added as a String, so the cast holds; this gives hpdId the saved value again.
	hpdId = Integer.parseInt((String)hpdIdCombo.getSelectedItem()); 
	c.fill      = GridBagConstraints.HORIZONTAL;
	c.anchor    = GridBagConstraints.CENTER;
	controlsP.add(hpdIdCombo,c);
	/** Sleep time between reads */
	JLabel dTLabel = new JLabel("Delay [ms]");
	c.fill      = GridBagConstraints.NONE;      //reset to default
	c.anchor    = GridBagConstraints.EAST;
	controlsP.add(dTLabel,c);
	// The pause readStream makes after each event; 100 ms when no preference is stored.
	sleepyTime = prefs.getInt("JPixieBoogieWoogie.sleepyTime", 100);
	sleepyTimeTF = new JTextField(Integer.toString(sleepyTime),5);
	sleepyTimeTF.setEditable(true);
	sleepyTimeTF.setActionCommand("sleepyTime");
	sleepyTimeTF.addActionListener(this);
	sleepyTimeTF.setToolTipText("Time in milliseconds between events");
	c.fill = GridBagConstraints.HORIZONTAL;
	c.anchor = GridBagConstraints.CENTER;
	c.gridwidth = GridBagConstraints.REMAINDER; //end row
	controlsP.add(sleepyTimeTF,c);
	c.gridwidth = 1;
	adaptiveDisplay = prefs.getBoolean("JPixieBoogieWoogie.adaptiveDisplay", false);
	// adaptiveButton exists already because makeOptionMenu ran above.
	adaptiveButton.setSelected(adaptiveDisplay);
	/** HPD list */
	hpdHash = new HashMap<String,Integer>();
	// Both are created empty; entries appear only through addHpdListElement, whether from the Add
	// HPD box or from IDs found in the data.
	hpdList = new ArrayList<HpdListElement>();
	/* Scrollable panel for HPD list */
	anodeListGB = new JPanel();
	anodeListGB.setLayout(new GridBagLayout());
	anodeListSP = new JScrollPane(anodeListGB);
	anodeListSP.setPreferredSize(new Dimension(400,300));
	c.fill = GridBagConstraints.VERTICAL;
	c.anchor = GridBagConstraints.CENTER;
	c.gridwidth = GridBagConstraints.REMAINDER; //end row
	controlsP.add(anodeListSP,c);
	c.gridwidth = 1;

	/* Add HPD buttons and sort choice */
	ButtonGroup group = new ButtonGroup();
	/* Sort up HPDs */
	JButton sortUpB = new JButton("Sort Up");
	sortUpB.setActionCommand("sortUp");
	sortUpB.addActionListener(this);
	c.fill = GridBagConstraints.BOTH;
	c.anchor = GridBagConstraints.CENTER;
	controlsP.add(sortUpB,c);
	sortByIdRB = new JRadioButton("Hardware ID");
	sortByIdRB.setSelected(true);
	group.add(sortByIdRB);
	c.fill = GridBagConstraints.VERTICAL;
	c.anchor = GridBagConstraints.WEST;
	c.gridwidth = GridBagConstraints.REMAINDER; //end row
	controlsP.add(sortByIdRB,c);
	c.gridwidth = 1;
	JButton sortDownB = new JButton("Sort Down");
	sortDownB.setActionCommand("sortDown");
	sortDownB.addActionListener(this);
	c.fill = GridBagConstraints.BOTH;
	c.anchor = GridBagConstraints.CENTER;
	controlsP.add(sortDownB,c);
	sortByOccupancyRB = new JRadioButton("Occupancy");
	sortByOccupancyRB.setSelected(false);
	group.add(sortByOccupancyRB);
	c.fill = GridBagConstraints.VERTICAL;
	c.anchor = GridBagConstraints.WEST;
	c.gridwidth = GridBagConstraints.REMAINDER; //end row
	controlsP.add(sortByOccupancyRB,c);
	c.gridwidth = 1;
    	/** Make Stop/Go buttons for thread running */
	JButton stopB = new JButton("Stop",
				    new ImageIcon((Image)resources.imageCache.get("redsquare16.gif")));
	stopB.setActionCommand("stop");
	stopB.addActionListener(this);
	c.fill = GridBagConstraints.VERTICAL;
	c.anchor = GridBagConstraints.CENTER;
	controlsP.add(stopB,c);
	JButton goB = new JButton("Go",
				  new ImageIcon((Image)resources.imageCache.get("greencircle16.gif")));
	goB.setActionCommand("go");
	goB.addActionListener(this);
	c.fill = GridBagConstraints.VERTICAL;
	c.anchor = GridBagConstraints.CENTER;
	controlsP.add(goB,c);
	/* Clear histograms */
	clearButton = new JButton("Clear all");
	clearButton.setActionCommand("clear");
	clearButton.addActionListener(this);
	c.fill = GridBagConstraints.VERTICAL;
	c.anchor = GridBagConstraints.WEST;
	c.gridwidth = GridBagConstraints.REMAINDER; //end row
	controlsP.add(clearButton,c);
	c.gridwidth = 1;
	/* Add to main panel */
	c.weightx = 0.0;
	c.weighty = 0.0;
	add(controlsP,BorderLayout.SOUTH);

	// Must follow makeOptionMenu, since it sets the state of clearEventButton.
	setPreferences();

	// Make timer for interval between updates
	timer = new Timer(500,this);
	// The first tick comes at once and later ones every 500 ms; the timer has no action command,
	// which is how actionPerformed tells its events apart.
	timer.setInitialDelay(0);
	// With coalescing off, a busy event queue receives every pending tick rather than merging them
	// into one.
	timer.setCoalesce(false); 
	timer.start();

    }

    //     //
    //    //
    // IO //
    //    //
    //     //

    /** Utility to read stream into int */
    public int readInt(InputStream dataInStream)
	throws  EOFException, IOException {

	// Builds a 32-bit value from four bytes, least significant first; the shift takes 8*x because
	// multiplication binds tighter than shifting, so bytes 01 02 03 04 give 0x04030201.
	int b, x;
	int result = 0;

	try {
	    for (x = 0; x < 4; x++) {
		// On end of stream this throws the class's own EOFException, and any bytes of the partial
		// word already read are lost.
		if ((b = dataInStream.read()) == -1) { throw new EOFException(); } 
		// A top byte of 0x80 or more lands in the sign bit and makes the result negative; the
		// bytes never overlap, so += works like OR.
		result += b << 8 * x;
	    }
	} catch (IOException ex) {
	    throw(ex);
	}
	return(result);
    }

    /** Utility to read stream into short */
    public int readShort(InputStream dataInStream)
	throws  EOFException, IOException {

	// Same as readInt but for two bytes, so the result is always between 0 and 65535.
	int b, x;
	int result = 0;

	try {
	    for (x = 0; x < 2; x++) {
		if ((b = dataInStream.read()) == -1) { throw new EOFException(); } 
		result += b << 8 * x;
	    }
	} catch (IOException ex) {
	    throw(ex);
	}
	return(result);
    }

    /**
     * Reads 32 words (128 bytes), one per row from row 31 down to row 0; bit c of a word marks
     * column c, so 0x00000005 in the first word hits columns 0 and 2 of row 31.
     */
    int decodeLHCbNZS(PixieBoogieWoogie pbw)
    throws EOFException, IOException {
	int npixel;

	npixel = 0;

	try {
	    for (int r = 31; r >= 0; r--) {
		int rowword = readInt(dataInStream);
		for (int c = 0; c < 32; c++) {
		    // For c = 31 the mask is Integer.MIN_VALUE; comparing with == still isolates the bit.
		    if ((1<<c&rowword) == (1<<c)) {
			// With a null display the hits are still counted for occupancy but nothing is drawn.
			if (pbw != null) { pbw.hitPixel(c,r,1.0); }
			npixel++;
		    }
		}
	    }
	} catch (IOException ex) {
	    throw(ex);
	} catch (EOFException ex) {
	    throw(ex);
	}

	return(npixel);
    }

    /**
     * Reads 8 words per row, 256 words or 1024 bytes in all, and ORs them together, so a pixel
     * counts as hit when its bit is set in any of the 8 words; read_Rich_x81 adds 32*32 bytes to
     * match.
     */
    int decodeAliceNZS(PixieBoogieWoogie pbw)
    throws EOFException, IOException {
	int npixel;

	npixel = 0;

	try {
	    for (int r = 31; r >= 0; r--) {
		int rowword = 0;
		for (int w = 8; w > 0; w--) {
		    rowword |= readInt(dataInStream);
		}
		for (int c = 0; c < 32; c++) {
		    if ((1<<c&rowword) == (1<<c)) { 
			if (pbw != null) { pbw.hitPixel(c,r,1.0); }
			npixel++;
		    }
		}
	    }
	} catch (IOException ex) {
	    throw(ex);
	} catch (EOFException ex) {
	    throw(ex);
	}

	return(npixel);
    }

    /**
     * Each of the nvalid 16-bit entries is read low byte first; bits 0-1 of the high byte pick the
     * 8-column group and bits 2-6 give the row, while each set bit of the low byte is one hit.
     * Example: lo 0x81 and hi 0x0D give group 1 (c = 8) and row 3, so columns 8 and 15 are hit.
     */
    int decodeLHCbZS(PixieBoogieWoogie pbw, int nvalid)
    throws EOFException, IOException {
	int npixel;

	npixel = 0;

	try {
	    for (int n = 0; n < nvalid; n++) {
		int hi, lo;
		if ((lo = dataInStream.read()) == -1) { throw new EOFException(); }
		if ((hi = dataInStream.read()) == -1) { throw new EOFException(); }
		int c = 8*(hi&3);
		int r = (hi>>2)&31;
		for (int b = 0; b < 8; b++) {
		    if ((1<<b&lo) == (1<<b)) { 
			if (pbw != null) { pbw.hitPixel(c+b,r,1.0); }
			npixel++;
		    }
		}
	    }
	    // An odd count is padded with one more entry, which is read and discarded, so the method
	    // always consumes 4*((nvalid+1)/2) bytes.
	    if ((nvalid&1) == 1) {
		int hi, lo;
		if ((lo = dataInStream.read()) == -1) { throw new EOFException(); }
		if ((hi = dataInStream.read()) == -1) { throw new EOFException(); }
	    }
	} catch (IOException ex) {
	    throw(ex);
	} catch (EOFException ex) {
	    throw(ex);
	}

	return(npixel);
    }

    /**
     * Reads nvalid rounded up to an even number of 2-byte entries (5 becomes 6, that is 12 bytes);
     * the column group comes from the high byte, as in decodeLHCbZS, but the row comes from a
     * 10-bit address built from the high byte and a running count.
     */
    int decodeAliceZS(PixieBoogieWoogie pbw, int nvalid)
    throws EOFException, IOException {
	int npixel;

        npixel = 0;

	// These count entries whose high byte is exactly 0 or exactly 1; both start at -1, so the
	// first such entry makes its count 0.
	int evenLeftCount  = -1;
	int evenRightCount = -1;
	int upToNextMultipleOf4 = 2*((nvalid+1)/2);
	for (int n = 0; n < upToNextMultipleOf4; n++) {
	    int lo, hi;
	    if ((lo = dataInStream.read()) == -1) { throw new EOFException(); }
	    if ((hi = dataInStream.read()) == -1) { throw new EOFException(); }
	    int c = 8*(hi&3);
	    if (hi == 0) { evenLeftCount++; }
	    if (hi == 1) { evenRightCount++; }
	    int addr;
	    if (((hi)&1) == 0) {
		// The count sits above bit 8 and the row is bits 5-9 of the address. Example: the third
		// entry with hi 1 has evenRightCount 2, so addr = (2<<8|1)&1023 = 513 and r = 16, with c =
		// 8.
		addr = (evenLeftCount<<8|hi)&1023;
	    } else {
		addr = (evenRightCount<<8|hi)&1023;
	    }
	    int r = (addr>>5)&31;
	    for (int b = 0; b < 8; b++) {
		if ((1<<b&lo) == (1<<b)) {
		    if (pbw != null) { pbw.hitPixel(c+b,r,1.0); }
		    npixel++;
		}
	    }
	}
	if ((upToNextMultipleOf4&1) == 1) {
	    int hi, lo;
	    if ((lo = dataInStream.read()) == -1) { throw new EOFException(); }
	    if ((hi = dataInStream.read()) == -1) { throw new EOFException(); }
	}

	return(npixel);
    }

    /** Odin bank contents are not used */
    public void read_Odin_x00(int len)
	throws EOFException, IOException {
    }

    /**
     * Parses a bank body of len bytes, tracking bytes read in consumed. Each outer pass reads a
     * header whose bits 16-24 form a 9-slot mask, and each set bit is followed by an HPD header
     * with the hit count in bits 16-26 and the hardware ID in bits 0-10. Example: a mask of 0b101
     * means slots 0 and 2 carry data.
     */
    public void read_Rich_x81(int len)
	throws EOFException, IOException {
	int consumed = 0;

	int hwId;

	try {
	    while(consumed < len) {
		int header = readInt(dataInStream);
		consumed += 4;
		int pmask = (header>>16)&511;
		for (int p = 0; p < 9; p++) {
		    if ((pmask&1) == 1) {
			int hpdhdr = readInt(dataInStream);
			consumed += 4;
			int npho = (hpdhdr>>16)&2047;
			hwId = hpdhdr&2047;
			int npixel = 0;
			HpdListElement hpdle = null;
			PixieBoogieWoogie pbw = null;
			// A null return means the ID is already listed. The existing element is then found
			// through hpdHash, which must map the ID to its current list index; the lock keeps a
			// sort from rebuilding hpdHash during the lookup.
			hpdle = addHpdListElement(hwId);
			// A new ID gets its element here and a new display entry in the list panel.
			if (hpdle != null) {
		    	    System.out.println("Added ID " + hwId);
			} else synchronized (this) {
			    Integer i = hpdHash.get(String.valueOf(hwId));
			    hpdle = hpdList.get(i);
			    if (hpdle == null) {
				pbw = null;
			    } else {
				pbw = hpdle.getPBW();
			    }
			}
			// With bit 30 set the slot has no data; the shift is done here because continue skips
			// the one at the end of the loop.
			if ((hpdhdr&1<<30) == 1<<30) {
			    pmask = pmask>>1;
			    continue;
			} else if ((hpdhdr&1<<29) == 1<<29) {
			    int hdr5 = readInt(dataInStream);
			    consumed += 4;
			    int hdr6 = readInt(dataInStream);
			    consumed += 4;
			}
			// Bit 27 chooses the zero-suppressed decoders and bit 28 chooses the Alice variant;
			// both zero-suppressed decoders consume 4*((npho+1)/2) bytes.
			if ((hpdhdr&1<<27) == 1<<27) {
			    if ((hpdhdr&1<<28) == 1<<28) {
				npixel = decodeAliceZS(pbw,npho);
			    } else {
				npixel = decodeLHCbZS(pbw,npho);
			    }
			    consumed += 4*((npho+1)/2);
			} else if ((hpdhdr&1<<28) == 1<<28) {
			    npixel = decodeAliceNZS(pbw);
			    consumed += 32*32;
			} else {
			    npixel = decodeLHCbNZS(pbw);
			    consumed += 4*32;
			}
			// hpdle is non-null here, being either the new element or the one found through
			// hpdHash.
			hpdle.updateOccupancy(npixel);
			if ((hpdhdr&1<<29) == 1<<29) {
			    int hdr14 = readInt(dataInStream);
			    consumed += 4;
			}
		    }
		    pmask = pmask>>1;
		}
	    }
	} catch (IOException ex) {
	    throw(ex);
	} catch (EOFException ex) {
	    throw(ex);
	}
    }

    /**
     * Creates and shows an element only for a new hardware ID; for an ID already present it
     * returns null. It is synchronized because the data thread, the Add HPD action and the sort
     * action all change hpdList and hpdHash.
     */
    public synchronized HpdListElement addHpdListElement(int hwId) {
	// Returns null when the ID is already listed, so every caller treats null as a duplicate.
	HpdListElement hpdle = null;
	if (!hpdHash.containsKey(String.valueOf(hwId))) {
	    hpdle = new HpdListElement(hwId);
	    hpdList.add(hpdle);
	    // Records where the new element sits, so later lookups by hardware ID reach it through
	    // hpdList.get.
	    int idx = hpdList.indexOf(hpdle);
	    hpdHash.put(String.valueOf(hwId),idx);
	    hpdle.addElementsToPanel(anodeListGB);
	    // Validating the scroll pane makes the newly added widgets show up.
	    anodeListSP.validate();
	}
	return hpdle;
    }

    /**
     * Parses a bank body of len bytes made of HPD records, each with three header words, pixel
     * data and one trailing word. The first word holds the count in bits 0-10, the
     * zero-suppression flag in bit 11 and the Alice flag in bit 12; bits 0-10 of the third word
     * hold the hardware ID.
     */
    public void read_Rich_x80(int len)
	throws EOFException, IOException {
	int consumed = 0;

	int hwId;

	try {
	    while(consumed < len) {
		int header = readInt(dataInStream);
		consumed += 4;
		int hpdhdr = readInt(dataInStream);
		consumed += 4;
		int npho = readInt(dataInStream);
		consumed += 4;
		// npho holds the third header word only long enough to extract the ID; it is set to the
		// count from the first word further down.
		hwId = npho&2047;
		int npixel = 0;
		HpdListElement hpdle = null;
		PixieBoogieWoogie pbw = null;
		hpdle = addHpdListElement(hwId);
		if (hpdle != null) {
		    System.out.println("Added ID " + hwId);
		} else synchronized (this) {
		    Integer i = hpdHash.get(String.valueOf(hwId));
		    hpdle = hpdList.get(i);
		    if (hpdle == null) {
			pbw = null;
		    } else {
			pbw = hpdle.getPBW();
		    }
		}
		int alice = 0;
		if ((header&1<<12) == 1<<12) {
		    alice = 1;
		}
		int zsup = 0;
		if ((header&1<<11) == 1<<11) {
		    zsup = 1;
		}
		npho = header&2047;
		if (zsup == 1) {
		    if (alice==0) {
			// Only npho-1 entries are decoded, and consumed adds 4*(npho/2) bytes. For npho = 7
			// that is 6 entries and 12 bytes; for npho = 6 it is 5 entries plus one padding entry,
			// again 12 bytes.
			npixel = decodeLHCbZS(pbw,npho-1);
		    } else {
			npixel = decodeAliceZS(pbw,npho-1);
		    }
		    consumed += 4*(npho/2);
		} else {
		    if (alice == 0) {
			npixel = decodeLHCbNZS(pbw);
			consumed += 32*4;
		    } else {
			npixel = decodeAliceNZS(pbw);
			consumed += 32*32;
		    }
		}
		hpdle.updateOccupancy(npixel);
		// Trailing word of each record; it is read only to keep the stream aligned.
		int hdr6 = readInt(dataInStream);
		consumed += 4;
	    }
	} catch (EOFException ex) {
	    throw(ex);
	} catch (IOException ex) {
	    throw(ex);
	}
    }

    /**
     * Events read since start or since the last Clear all; every thousandth is printed.
     */
    int eventCount;

    /** Read events from the data stream until it ends or fails. */
    public void readStream()
	throws EOFException, IOException {

	PixieBoogieWoogie pbw;

	// The loop never ends normally; only an exception from a read stops it, and DataThread decides
	// what happens next.
	while (true) {

	    // With auto-clear on, each event starts from empty histograms, so the display shows only
	    // the latest event. The lock keeps the list from changing during the loop.
	    if (autoClearEvent) synchronized (this) {
		ListIterator li = hpdList.listIterator();
		while(li.hasNext()) {
		    pbw = ((HpdListElement)li.next()).getPBW();
		    if (pbw != null) pbw.clear();
		}
	    }
    
	    try {
		// event length, including the 48 header bytes
		int remlen = readInt(dataInStream);
		// skip the two other sizes, the checksum, the compression/header-type word and the four
		// trigger-mask words; take the run number; skip the orbit and the bunch ID
		for (int i = 0; i < 8; i++) {
		    readInt(dataInStream);
		}
		runNumber = readInt(dataInStream);
		for (int i = 0; i < 2; i++) {
		    readInt(dataInStream);
		}
		// The event length includes the 12 header words (48 bytes) read just above, so dataLen is
		// what is left for banks.
		int dataLen = remlen - 48;

		// look for data bank - there could be multiple banks
		while (dataLen > 0) {
		    
		    // Each bank starts with four 16-bit fields: a pad, the length, the type and another
		    // pad. bankLen counts those 8 header bytes, so a bankLen of 264 leaves 256 bytes of
		    // body.
		    int pad    = readShort(dataInStream);
		    // bank length (little endian)
		    int bankLen = readShort(dataInStream);
		    // bank type
		    int type = readShort(dataInStream);
		    pad  = readShort(dataInStream);
		    switch (type) {
		    case 0x8009: //Rich_x80
			read_Rich_x80(bankLen-8);
			break;
		    case 0x8109: //Rich_x81
			read_Rich_x81(bankLen-8);
			break; 
		    default:
			// Other bank types are skipped byte by byte, so the reader stays aligned with the next
			// bank.
			for (int i = 0; i < bankLen-8; i ++) {
			    dataInStream.read();
			}
		    }
		    dataLen -= bankLen;
		}

		eventCount++;
		if (eventCount%1000 == 0) {
		    System.out.println("Event #"+eventCount);
		}

	    } catch (EOFException ex) {
		throw(ex);
	    } catch (IOException ex) {
		throw(ex);
	    }

	    try {
		// stopThread interrupts this pause; the warning is printed and the loop moves on to its
		// next read.
		Thread.sleep(sleepyTime);
	    } catch(InterruptedException ex) {
		System.err.println("Warning: " + ex.getMessage());
	    }
	}
    }

    //      //
    //     //
    // GUI //
    //     //
    //      //

    /** list box to select data source */
    JComboBox dataSourceCombo;

    /** Scrollable list of HPDs */
    JPanel anodeListGB;
    JScrollPane anodeListSP;

    /** Current run number */
    int runNumber;

    /** Last run number */
    int lastRunNumber;

    {runNumber = 0; lastRunNumber = 0;}

    JScrollPane controlsText;
    /** Clear events */
    JButton clearButton;

    /** Custom resources */
    AppletResourceDB resources;

    /** Chooser for colours */
    JColorChooser colorChooser = new JColorChooser();
    Color fgColor = Color.yellow;
    Color bgColor = Color.blue;
    Color gridColor = Color.black;

    /** Menu items */
    JMenuItem fgMenuItem;
    JMenuItem bgMenuItem;
    JMenuItem gridMenuItem;
    JRadioButtonMenuItem rotate0Button;
    JRadioButtonMenuItem rotate90Button;
    JRadioButtonMenuItem rotate180Button;
    JRadioButtonMenuItem rotate270Button;
    JRadioButtonMenuItem clearEventButton;
    JRadioButtonMenuItem adaptiveButton;

    /** List box to add additional HPDs */
    JComboBox hpdIdCombo;
    int hpdId;

    /** List sort key choice */
    JRadioButton sortByIdRB;
    JRadioButton sortByOccupancyRB;

    /** Clear event after refresh */
    boolean autoClearEvent;
    {
	autoClearEvent = false;
    }

    /** Display adapts to level of occupancy on it */
    boolean adaptiveDisplay;
    {
	adaptiveDisplay = false;
    }

    public void setPreferences() {
	autoClearEvent = prefs.getBoolean("JPixieBoogieWoogie.autoClearEvent", false);
	clearEventButton.setSelected(autoClearEvent);
    }

    /** Creat menu of options for user. */
    public void makeOptionMenu(JComponent options,
			       ActionListener listener) {
	// Add items to menu
	fgMenuItem = new JMenuItem("Foreground colour...");
	fgMenuItem.setActionCommand("fgcolor");
	fgMenuItem.addActionListener(listener);
	options.add(fgMenuItem);
	bgMenuItem = new JMenuItem("Background colour...");
	bgMenuItem.setActionCommand("bgcolor");
	bgMenuItem.addActionListener(listener);
	options.add(bgMenuItem);
	gridMenuItem = new JMenuItem("Grid colour...");
	gridMenuItem.setActionCommand("gridcolor");
	gridMenuItem.addActionListener(listener);
	options.add(gridMenuItem);
	options.add(new JSeparator());
	JMenu rotationSubMenu = new JMenu("Rotation");
	ButtonGroup group = new ButtonGroup();
	rotate0Button = new JRadioButtonMenuItem("0 deg");
	rotate0Button.setActionCommand("rotate0");
	rotate0Button.addActionListener(this);
	rotate0Button.setSelected(true);
	rotationSubMenu.add(rotate0Button);
	group.add(rotate0Button);
	rotate90Button = new JRadioButtonMenuItem("90 deg");
	rotate90Button.setActionCommand("rotate90");
	rotate90Button.addActionListener(this);
	rotationSubMenu.add(rotate90Button);
	group.add(rotate90Button);
	rotate180Button = new JRadioButtonMenuItem("180 deg");
	rotate180Button.setActionCommand("rotate180");
	rotate180Button.addActionListener(this);
	rotationSubMenu.add(rotate180Button);
	group.add(rotate180Button);
	rotate270Button = new JRadioButtonMenuItem("270 deg");
	rotate270Button.setActionCommand("rotate270");
	rotate270Button.addActionListener(this);
	rotationSubMenu.add(rotate270Button);
	group.add(rotate270Button);
	options.add(rotationSubMenu);
	options.add(new JSeparator());
	clearEventButton = new JRadioButtonMenuItem("Auto-clear event");
	clearEventButton.addActionListener(listener);
	clearEventButton.setActionCommand("clearEvent");
	clearEventButton.setSelected(autoClearEvent);
	options.add(clearEventButton);
	adaptiveButton = new JRadioButtonMenuItem("Adaptive display");
	adaptiveButton.addActionListener(listener);
	adaptiveButton.setActionCommand("adaptive");
	adaptiveButton.setSelected(adaptiveDisplay);
	options.add(adaptiveButton);
    }

    /**
     * Set by the print dialog from the chosen chromaticity and passed to paintNonBuffered; it
     * keeps its last value when the dialog returns no chromaticity.
     */
    boolean printMono;

    {
	printMono = false;
    }
 
    /** Prints the map of each open display, one a page, with a date and run number caption */
    public int print(Graphics g,
 		     PageFormat pf,
 		     int        pidx) 
	throws PrinterException {
	// Page pidx holds the map of the pidx-th HPD whose display is open, in list order, and a
	// caption at the bottom left of the imageable area; with no display open there is one
	// caption-only page.
	ArrayList<PixieBoogieWoogie> openPBWs = new ArrayList<PixieBoogieWoogie>();
	for (HpdListElement hpdle : hpdList) {
	    if (hpdle.getPBW() != null) openPBWs.add(hpdle.getPBW());
	}
	// Math.max keeps page 0 even with no open display. Example: with 3 open displays, pages 0-2
	// exist and pidx 3 returns NO_SUCH_PAGE.
	if (pidx >= Math.max(1, openPBWs.size())) { return (Printable.NO_SUCH_PAGE); }

	// Position and size come from the Paper, which ignores the orientation that PageFormat would
	// apply; the request sets portrait.
	Paper paper = pf.getPaper();
	System.out.println("Paper (pidx,x,y,width,height)=(" +
 			   pidx + "," +
 			   paper.getImageableX() + "," +
 			   paper.getImageableY() + "," +
 			   paper.getImageableWidth() + "," +
 			   paper.getImageableHeight() + ")");

	Graphics2D g2 = (Graphics2D)g;
	if (pidx < openPBWs.size()) { openPBWs.get(pidx).paintNonBuffered(g2, paper, printMono); }

	Date date      = new Date();
	DateFormat df  = DateFormat.getDateTimeInstance();
	String dateStr = df.format(date);
	// The caption baseline sits on the bottom edge of the imageable area.
	g2.drawString(dateStr + ", Run " + runNumber,
 		      (int)paper.getImageableX(),
 		      (int)paper.getImageableY()+(int)paper.getImageableHeight());

	return (Printable.PAGE_EXISTS);
    }

    /** Action listener - handles timer ticks and user commands */
    public void actionPerformed(ActionEvent e) {

	PixieBoogieWoogie pbw;

	String ac = e.getActionCommand();

	// Handle timer interrupts
	if (ac == null) {
	    // regular timer tick
	    ticks++;
	    ListIterator li = hpdList.listIterator();
	    while(li.hasNext()) {
		pbw = ((HpdListElement)li.next()).getPBW();
		if (pbw != null) pbw.refresh();
	    }
	} else if (ac.equals("stop")) {
	    stopThread();
	} else if (ac.equals("go")) {
	    startThread();
	} else if (ac.equals("clear")) {
	    // Clear all resets the event counter, every element's occupancy and every open display.
	    eventCount = 0;
	    ListIterator li = hpdList.listIterator();
	    while(li.hasNext()) {
		HpdListElement hpdle = (HpdListElement)li.next();
		pbw = hpdle.getPBW();
		hpdle.resetOccupancy();
		if (pbw != null) 
		    pbw.clear();
	    }
	} else if (ac.equals("rotate0")) {
	    setRotation(0);
	} else if (ac.equals("rotate90")) {
	    setRotation(90);
	} else if (ac.equals("rotate180")) {
	    setRotation(180);
	} else if (ac.equals("rotate270")) {
	    setRotation(270);
	} else if (ac.equals("fgcolor") || 
		   ac.equals("bgcolor") ||
		   ac.equals("gridcolor")) {
	    setColor(ac);
	} else if (ac.equals("print")) {
	    PrinterJob job = PrinterJob.getPrinterJob();
	    /* PrintRequestAttributeSet */
            PrintRequestAttributeSet aset;
            // Defaults to A4, portrait and monochrome; the page and print dialogs can change these
            // before printing.
            aset = new HashPrintRequestAttributeSet();
            aset.add(MediaSizeName.ISO_A4);
	    aset.add(OrientationRequested.PORTRAIT);
	    // assume mono
	    aset.add(Chromaticity.MONOCHROME);
            /* PAGE SETUP */
            job.pageDialog(aset);
            /* PRINT DIALOG */
            if (job.printDialog(aset)) {
               try {
                   Chromaticity value = (Chromaticity) aset.get(Chromaticity.class);
		    if (value != null) {
                       if (value.equals(Chromaticity.COLOR)) {
                           printMono = false;
                       } else {
                           printMono = true;
                       }
		    }
		    // job.print then calls print with pidx 0, 1, 2 and so on until it returns
		    // NO_SUCH_PAGE.
		    job.setPrintable(this);
		   job.print(aset);
               }
               catch(java.awt.print.PrinterException pe) {
                   System.err.println(pe);
               }
	    }
	} else if (ac.equals("source")) {
	    updateDataURL();
	    // A typed URL outside the list has index -1 and leaves the saved index as it is.
	    if (dataSourceCombo.getSelectedIndex() >= 0)
		prefs.putInt("JPixieBoogieWoogie.dataSourceIdx", dataSourceCombo.getSelectedIndex());
	} else if (ac.equals("hpdId")) {
	    String selectedHpd = (String)hpdIdCombo.getSelectedItem();
	    // Text that is not a decimal integer throws NumberFormatException out of the listener, and
	    // then neither hpdId nor the preference changes.
	    hpdId = Integer.parseInt(selectedHpd);
	    prefs.putInt("JPixieBoogieWoogie.hpdId", hpdId);
	    // A hardware ID already listed is refused, keeping one element per ID. addHpdListElement
	    // holds the lock, so the data thread can't change the list meanwhile.
	    if (addHpdListElement(hpdId) == null) {
		System.out.println("Duplicate ID " + hpdId + " rejected");
	    }
	} else if (ac.equals("sortUp")) {
	    int sortBy;
	    if (sortByOccupancyRB.isSelected()) {
		sortBy = HpdListElementComparator.SORT_BY_OCCUPANCY;
	    } else {
		sortBy = HpdListElementComparator.SORT_BY_HARDWARE_ID;
	    }
	    // Sort Up passes false as the ascending argument and Sort Down passes true; the resulting
	    // direction depends on HpdListElement's compare methods.
	    sortHpdList(sortBy,false);
	} else if (ac.equals("sortDown")) {
	    int sortBy;
	    if (sortByOccupancyRB.isSelected()) {
		sortBy = HpdListElementComparator.SORT_BY_OCCUPANCY;
	    } else {
		sortBy = HpdListElementComparator.SORT_BY_HARDWARE_ID;
	    }
	    sortHpdList(sortBy,true);
	} else if (ac.equals("sleepyTime")) {
	    // Non-numeric text throws NumberFormatException here, and sleepyTime keeps its old value.
	    sleepyTime = Integer.parseInt(sleepyTimeTF.getText()); 
	    prefs.putInt("JPixieBoogieWoogie.sleepyTime", sleepyTime);
	} else if (ac.equals("clearEvent")) {
	    // The flag is flipped rather than read from the menu item, and the item is then set to
	    // match it.
	    autoClearEvent = !autoClearEvent;
	    prefs.putBoolean("JPixieBoogieWoogie.autoClearEvent", autoClearEvent);
	    clearEventButton.setSelected(autoClearEvent);
	} else if (ac.equals("adaptive")) {
	    adaptiveDisplay = !adaptiveDisplay;
	    prefs.putBoolean("JPixieBoogieWoogie.adaptiveDisplay", adaptiveDisplay);
	    adaptiveButton.setSelected(adaptiveDisplay);
	    ListIterator li = hpdList.listIterator();
	    while(li.hasNext()) {
		pbw = ((HpdListElement)li.next()).getPBW();
		// Applies the setting only to displays open now.
		if (pbw != null) pbw.setAdaptiveDisplay(adaptiveDisplay);
	    }
	}
    }

    /**
     * Sorts under the lock, then rebuilds hpdHash and the list panel in the new order, so that
     * each ID maps to its new index for the readers.
     */
    public synchronized void sortHpdList(int sortBy, boolean ascending)
	{
	    Collections.sort(hpdList,
			     new HpdListElementComparator(sortBy,ascending));
	    hpdHash.clear();
	    int idx = 0;
	    anodeListGB.removeAll();
	    ListIterator li = hpdList.listIterator();
	    while(li.hasNext()) {
		HpdListElement hpdle = (HpdListElement)li.next();
		hpdle.addElementsToPanel(anodeListGB);
		hpdHash.put(String.valueOf(hpdle.getHardwareId()),idx);
		idx++;
	    }
	    anodeListSP.validate();
	}

    /**
     * Angle in degrees, 0, 90, 180 or 270 from the Rotation menu; only displays open now are
     * rotated.
     */
    public void setRotation(double theta) {
	PixieBoogieWoogie pbw;
	ListIterator li = hpdList.listIterator();
	while(li.hasNext()) {
	    pbw = ((HpdListElement)li.next()).getPBW();
	    if (pbw != null) pbw.setRotation(theta);
	}
    }

    /** sets colors */
    public void setColor(String which) {

	PixieBoogieWoogie pbw;

	Color selectedColor = null;

	if (which.equals("fgcolor")) {
	    // showDialog starts from the field's colour and returns null on cancel, and then no
	    // display changes.
	    selectedColor = colorChooser.showDialog(this,
						    "Foreground colour chooser",
						    fgColor);
	} else if (which.equals("bgcolor")) {
	    selectedColor = colorChooser.showDialog(this,
						    "Background colour chooser",
						    bgColor);
	} else if (which.equals("gridcolor")) {
	    selectedColor = colorChooser.showDialog(this,
						    "Grid colour chooser",
						    gridColor);
	}
	if (selectedColor != null) {
	    ListIterator li = hpdList.listIterator();
	    while(li.hasNext()) {
		pbw = ((HpdListElement)li.next()).getPBW();
		if (pbw != null) { 
		    if (which.equals("fgcolor")) {
			pbw.setForegroundColor(selectedColor);
		    } else if (which.equals("bgcolor")) {
			pbw.setBackgroundColor(selectedColor);
		    } else if (which.equals("gridcolor")) {
			pbw.setGridColor(selectedColor);
		    }
		}
	    }
	}
    }

    /** Update the url data source from value in dataSource string. */
    public void updateDataURL() {
	// set source
	dataSourceString = (String)dataSourceCombo.getSelectedItem();
	System.out.println("Setting source " + dataSourceString);
	try {
	    URL testURL;
	    testURL = new URL(dataSourceString);
	    if (testURL == null) {
		System.err.println("Error forming data source URL: " + 
				   dataSourceString);
	    } else {
		dataURL = testURL;
	    }
	} catch (MalformedURLException ex) {
	    System.err.println("Warning: " + ex.getMessage());
	}
    }

    /** Data input thread */
    DataThread dth;

    /** Set to stop the data thread */
    boolean threadStopFlag = true;

    /** Currently selected data source */
    String dataSourceString;

    /** Data source URL */
    URL dataURL;
    /** Socket if data stream is accessed that way. */
    Socket dataSocket;

    /** Stream containing raw event data from URL */
    InputStream dataInStream;

    JEditorPane editorPane ;

    /** Starting point for handling the HTTP stream of data. */
    public class DataThread extends Thread {
	/**
	 * Each pass closes any previous stream and socket, opens the source again and reads until an
	 * exception.
	 */
	public void run() {
	    while (!threadStopFlag) {
		try {
		    if (dataInStream != null) {
			dataInStream.close();
			dataInStream = null;
		    }
		    if (dataSocket != null) {
			dataSocket.close();
			dataSocket = null;
		    }
		    int portId = dataURL.getPort();
		    // A URL on port 7999 is read through a raw socket to its host; any other URL is opened
		    // with openStream.
		    if (portId == 7999) {
			dataSocket = new Socket(dataURL.getHost(), portId);
			dataInStream = dataSocket.getInputStream();
		    } else {
			dataInStream = dataURL.openStream();
		    }
		    readStream();
		} catch(EOFException ex) {
		    // end of data: reopen the source and read again
		} catch(IOException ex) {
		    // Any other IOException sets the stop flag, so the loop ends after this pass.
		    stopThread();
		    System.err.println("Warning: " + ex.getMessage());
		}
	    }
	}
    }

    /**
     * Starts and stops only the refresh timer; the data thread is not affected.
     */
    public void start () {
	timer.start();
    }

    public void stop() {
	timer.stop();
    }

    /** Create and start new data input thread, unless one is still running */
    public void startThread() {
	// Only one thread may use the stream and socket fields at a time.
	if (dth != null && dth.isAlive()) { return; }
	// The flag is cleared before the thread starts, so its run loop is entered.
	threadStopFlag = false;
	dth = new DataThread();
	dth.start();
    }

    /** Stop data thread */
    public void stopThread() {
	// The flag is set first so that run exits once readStream throws; closing the stream makes a
	// blocking read fail.
	threadStopFlag = true;
	// The NullPointerException catch covers a stream or socket that was never opened; a null
	// stream also skips closing the socket.
	try {
	    dataInStream.close();
	    dataSocket.close();
	} catch (NullPointerException e) {
	    // stream or socket not open
	} catch (IOException ex) {
	}
	// A reader in its pause between events ends now, so that Go can start the next one.
	if (dth != null) { dth.interrupt(); }
    }

   /** Orders HPD list elements by hardware ID or by occupancy */
   private class HpdListElementComparator implements Comparator<HpdListElement> {

	/**
	 * Any sortBy other than SORT_BY_HARDWARE_ID orders by occupancy.
	 */
	public static final int SORT_BY_HARDWARE_ID = 1;
	public static final int SORT_BY_OCCUPANCY = 2;

	int sortBy;
	boolean ascending;

	public HpdListElementComparator(int sortBy, boolean ascending)
	{
	    super();
	    this.sortBy = sortBy;
	    this.ascending = ascending;
	}
	
	public int compare(HpdListElement elem1, HpdListElement elem2)
	{
	    if (sortBy == SORT_BY_HARDWARE_ID)
		return HpdListElement.compareHwId(elem1,elem2,ascending);
	    else
		return HpdListElement.compareOccupancy(elem1,elem2,ascending);
	}
    }

    /**
     * Checked exception thrown by the read helpers when read returns -1. It is not an IOException,
     * so DataThread can handle it apart from I/O errors, taking it as the cue to reopen the
     * source.
     */
    public class EOFException extends Exception {}

}
