/*
 * Shows a grid of nxpixels by nypixels cells whose fill opacity follows a per-cell intensity,
 * drawn into the offscreen image bi through big2d and copied to the screen by paintComponent.
 * Callers add to intensities with hitPixel, then call refresh, which decays them by persistence
 * (unless adaptive display is on), redraws every cell through draw and repaints. The colour,
 * persistence, saturation, adaptive and rotation setters repaint only the background and grid into
 * bi, so cell fills come back at the next draw. The popup menu and slider events route into those
 * setters, and paintNonBuffered renders the same state straight onto a printer Graphics2D scaled
 * to a Paper.
 */
package cbsw.pbw;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.Paper;

import javax.swing.ButtonGroup;
import javax.swing.JColorChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PixieBoogieWoogie extends JPanel
        implements MouseMotionListener, MouseListener,
        ActionListener, ChangeListener {

    JPopupMenu popupMenu;
    ButtonGroup rotateGroup = new ButtonGroup();
    JColorChooser colorChooser = new JColorChooser();
    /**
     * Offscreen image that every drawing path except paintNonBuffered writes into; big2d is its
     * shared Graphics2D and keeps the rotation transform and the last composite between calls.
     */
    BufferedImage bi;
    Graphics2D big2d;

    Color fgColor = Color.yellow, bgColor = Color.blue,
            gridColor = Color.black;
    BasicStroke gridStroke = new BasicStroke(2.0f);

    /**
     * Cell size in pixels and grid size in cells; the image is nxpixels * pixelWidth by nypixels *
     * pixelHeight, so 20 cells of 10 px give 200 px.
     */
    int pixelHeight, pixelWidth, nxpixels, nypixels;
    /**
     * persistence multiplies every intensity on each refresh; saturationCount is the intensity at
     * which a cell becomes fully opaque outside adaptive mode, e.g. saturation 4 and intensity 2
     * give alpha 0.5.
     */
    float persistence, saturationCount;
    double degreesRotation = 0.0;

    boolean adaptiveDisplay;
    /**
     * Indexed [ix][iy], column first, matching the loops and hitPixel.
     */
    float intensity[][];

    /**
     * Cell holding the largest intensity seen by hitPixel, starting at (0,0); adaptive mode
     * divides by its intensity. Only hitPixel moves it, so clear and refresh leave it where it
     * was.
     */
    int xPixelMax = 0, yPixelMax = 0;
    static final int defaultPersistence = 100,
            defaultSaturation = 1;
    static final boolean defaultAdaptiveDisplay = false;
    /**
     * Untransformed state of big2d captured before any rotation; setRotation resets to it so
     * successive rotations replace each other instead of adding up.
     */
    AffineTransform atg2d;

    public PixieBoogieWoogie(int nx, int ny, int pw, int ph) {
        nxpixels = nx;
        nypixels = ny;
        pixelWidth = pw;
        pixelHeight = ph;
        // Starts at 1.0, so intensities do not decay until setPersistence is called.
        persistence = 1.0f;
        saturationCount = defaultSaturation;
        intensity = new float[nxpixels][nypixels];
        adaptiveDisplay = defaultAdaptiveDisplay;

        setOpaque(true);
        bi = new BufferedImage(nxpixels * pixelWidth,
                nypixels * pixelHeight,
                BufferedImage.TYPE_INT_RGB);
        big2d = bi.createGraphics();
        big2d.clearRect(0, 0, nxpixels * pixelWidth,
                nypixels * pixelHeight);
        // Must be read before any rotate call, since setRotation relies on it being the
        // identity-like base transform.
        atg2d = big2d.getTransform();
        big2d.setStroke(gridStroke);
        AlphaComposite ac = AlphaComposite.
                getInstance(AlphaComposite.SRC_OVER,
                        1.0f);
        big2d.setComposite(ac);
        // Background first, then grid, so the grid lines sit on top of the fill.
        drawBackground(big2d, bgColor);
        drawGrid(big2d, gridColor);
        setPreferredSize(
                new Dimension(nxpixels * pixelWidth,
                        nypixels * pixelHeight));
        popupMenu = new JPopupMenu();
        makePopupMenu(popupMenu, this);
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    /**
     * The colour items report to al, but the rotation items always report to this panel whatever
     * al is; all four rotation items share rotateGroup so only one stays selected.
     */
    public void makePopupMenu(JPopupMenu menu,
                              ActionListener al) {
        JMenuItem menuItem =
                menu.add("Foreground colour...");
        menuItem.setActionCommand("fgcolor");
        menuItem.addActionListener(al);
        menuItem =
                menu.add("Background colour...");
        menuItem.setActionCommand("bgcolor");
        menuItem.addActionListener(al);
        menuItem =
                menu.add("Grid colour...");
        menuItem.setActionCommand("gridcolor");
        menuItem.addActionListener(al);
        menu.addSeparator();

        JMenu rotateMenu = new JMenu("Rotation");
        JRadioButtonMenuItem rotateItem =
                new JRadioButtonMenuItem("0 deg");
        rotateItem.addActionListener(this);
        rotateItem.setActionCommand("rotate0");
        // Matches the initial degreesRotation of 0.0.
        rotateItem.setSelected(true);
        rotateMenu.add(rotateItem);
        rotateGroup.add(rotateItem);
        rotateItem =
                new JRadioButtonMenuItem("90 deg");
        rotateItem.addActionListener(this);
        rotateItem.setActionCommand("rotate90");
        rotateMenu.add(rotateItem);
        rotateGroup.add(rotateItem);
        rotateItem =
                new JRadioButtonMenuItem("180 deg");
        rotateItem.addActionListener(this);
        rotateItem.setActionCommand("rotate180");
        rotateMenu.add(rotateItem);
        rotateGroup.add(rotateItem);
        rotateItem =
                new JRadioButtonMenuItem("270 deg");
        rotateItem.addActionListener(this);
        rotateItem.setActionCommand("rotate270");
        rotateMenu.add(rotateItem);
        rotateGroup.add(rotateItem);
        menu.add(rotateMenu);
    }

    public void mouseDragged(MouseEvent e) {}

    /**
     * Maps the pointer to a cell by integer division, e.g. x = 25 with pixelWidth 10 gives column
     * 2; positions outside the grid return early.
     */
    public void mouseMoved(MouseEvent e) {
        int ix = e.getX();
        int iy = e.getY();
        int pixelIX = ix / pixelWidth,
                pixelIY = iy / pixelHeight;
        if (pixelIX < 0 || pixelIX >= nxpixels ||
                pixelIY < 0 || pixelIY >= nypixels) {
            return;
        }
    }

    /**
     * Popup triggers arrive on press on some platforms and on release on others, so both handlers
     * check isPopupTrigger.
     */
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            popupMenu.show(e.getComponent(),
                    e.getX(), e.getY());
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            popupMenu.show(e.getComponent(),
                    e.getX(), e.getY());
        }
    }

    public void mouseClicked(MouseEvent e) {}

    public void mouseEntered(MouseEvent e) {}

    public void mouseExited(MouseEvent e) {}

    /**
     * Commands are matched against the strings set in makePopupMenu plus "clear"; any other
     * command does nothing.
     */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if (command.equals("rotate0"))
            setRotation(0.0);
        else if (command.equals("rotate90"))
            setRotation(90.0);
        else if (command.equals("rotate180"))
            setRotation(180.0);
        else if (command.equals("rotate270"))
            setRotation(270.0);
        else if (command.equals("clear"))
            clear();
        else if (command.equals("fgcolor") ||
                command.equals("bgcolor") ||
                command.equals("gridcolor"))
            setColor(command);
    }

    /**
     * Assumes the event source is a JSlider with its name set to "persistence" or "saturation";
     * other names only update the tooltip, and a slider without a name makes name.equals throw.
     */
    public void stateChanged(ChangeEvent e) {
        JSlider source = (JSlider) e.getSource();
        String name = source.getName();
        int val = source.getValue();
        if (name.equals("persistence"))
            setPersistence(val);
        else if (name.equals("saturation"))
            setSaturationCount(val);
        source.setToolTipText(Integer.toString(val));
    }

    /**
     * Outlines each cell at full opacity; the composite is reset because draw and drawPixel leave
     * a translucent one behind. With the 2-px stroke centred on cell edges, each line reaches 1 px
     * into the cell, which is why cell fills are inset by 1.
     */
    public void drawGrid(Graphics2D g2d, Color gc) {
        AlphaComposite ac = AlphaComposite.
                getInstance(AlphaComposite.SRC_OVER,
                        1.0f);
        g2d.setComposite(ac);
        g2d.setColor(gc);
        for (int ix = 0; ix < nxpixels; ix++) {
            for (int iy = 0; iy < nypixels; iy++) {
                g2d.drawRect(ix * pixelWidth,
                        iy * pixelHeight,
                        pixelWidth, pixelHeight);
            }
        }
    }

    /**
     * Covers the whole grid, erasing cell fills as well, so every caller follows it with drawGrid.
     */
    public void drawBackground(Graphics2D g2d, Color bc) {
        AlphaComposite ac = AlphaComposite.
                getInstance(AlphaComposite.SRC_OVER,
                        1.0f);
        g2d.setComposite(ac);
        g2d.setColor(bc);
        g2d.fillRect(0, 0, nxpixels * pixelWidth,
                nypixels * pixelHeight);
    }

    /**
     * Outside adaptive mode each refresh scales intensities, e.g. persistence 0.9 turns 10 into 9,
     * then 8.1. Adaptive mode skips the decay and shows cells relative to the brightest one.
     */
    public void refresh() {
        if (!adaptiveDisplay) {
            for (int ix = 0; ix < nxpixels; ix++) {
                for (int iy = 0; iy < nypixels; iy++) {
                    intensity[ix][iy] =
                            persistence * intensity[ix][iy];
                }
            }
        }
        draw();
        repaint();
    }

    /**
     * Zeroes every intensity and redraws the background and grid into bi but does not call
     * repaint, so the screen changes at the next repaint.
     */
    public void clear() {
        for (int ix = 0; ix < nxpixels; ix++) {
            for (int iy = 0; iy < nypixels; iy++) {
                intensity[ix][iy] = 0.0f;
            }
        }
        drawBackground(big2d, bgColor);
        drawGrid(big2d, gridColor);
    }

    /**
     * 100 gives 1.0 and no decay; 50 halves every intensity on each refresh.
     */
    public void setPersistence(int percent) {
        persistence = percent / 100.0f;
        drawBackground(big2d, bgColor);
        drawGrid(big2d, gridColor);
    }

    public void setSaturationCount(int count) {
        saturationCount = count;
        drawBackground(big2d, bgColor);
        drawGrid(big2d, gridColor);
    }

    public void setAdaptiveDisplay(boolean a) {
        adaptiveDisplay = a;
        drawBackground(big2d, bgColor);
        drawGrid(big2d, gridColor);
    }

    /**
     * Unlike the other setters this draws nothing; the new colour shows at the next draw.
     */
    public void setForegroundColor(Color c) {
        fgColor = c;
    }

    public Color getForegroundColor() {
        return fgColor;
    }

    public void setBackgroundColor(Color c) {
        bgColor = c;
        drawBackground(big2d, bgColor);
        drawGrid(big2d, gridColor);
    }

    public Color getBackgroundColor() {
        return bgColor;
    }

    public void setGridColor(Color c) {
        gridColor = c;
        drawBackground(big2d, bgColor);
        drawGrid(big2d, gridColor);
    }

    public Color getGridColor() {
        return gridColor;
    }

    /**
     * showDialog returns null when the dialog is cancelled, which leaves the current colour
     * unchanged.
     */
    public void setColor(String command) {
        Color color = null;
        if (command.equals("fgcolor")) {
            color = colorChooser.
                    showDialog(this,
                            "Foreground colour chooser",
                            fgColor);
        } else if (command.equals("bgcolor")) {
            color = colorChooser.
                    showDialog(this,
                            "Background colour chooser",
                            bgColor);
        } else if (command.equals("gridcolor")) {
            color = colorChooser.
                    showDialog(this,
                            "Grid colour chooser",
                            gridColor);
        }
        if (color != null) {
            if (command.equals("fgcolor")) {
                setForegroundColor(color);
            } else if (command.equals("bgcolor")) {
                setBackgroundColor(color);
            } else if (command.equals("gridcolor")) {
                setGridColor(color);
            }
        }
    }

    /**
     * Hits outside the grid are dropped silently. The maximum moves only on a strict increase, so
     * on a tie the earlier cell stays the maximum.
     */
    public void hitPixel(int ix, int iy) {
        if (ix >= nxpixels || iy >= nypixels ||
                ix < 0 || iy < 0)
            return;
        intensity[ix][iy]++;
        if (intensity[ix][iy] >
                intensity[xPixelMax][yPixelMax]) {
            xPixelMax = ix;
            yPixelMax = iy;
        }
    }

    /**
     * Adds mag instead of 1; the compound assignment narrows the double sum to float. A negative
     * mag lowers the cell but never moves the maximum back.
     */
    public void hitPixel(int ix, int iy, double mag) {
        if (ix >= nxpixels || iy >= nypixels ||
                ix < 0 || iy < 0)
            return;
        intensity[ix][iy] += mag;
        if (intensity[ix][iy] >
                intensity[xPixelMax][yPixelMax]) {
            xPixelMax = ix;
            yPixelMax = iy;
        }
    }

    /**
     * Rotates about the image centre by translating there, rotating and translating back; a grid
     * of 20 by 10 cells of 10 px turns about (100, 50). For a non-square image, 90 and 270 degrees
     * leave part of the grid outside bi.
     */
    public void setRotation(double degrees) {
        degreesRotation = degrees;
        big2d.setTransform(atg2d);
        big2d.translate(nxpixels * pixelWidth / 2.0,
                nypixels * pixelHeight / 2.0);
        big2d.rotate(degrees * Math.PI / 180.0);
        big2d.translate(-nxpixels * pixelWidth / 2.0,
                -nypixels * pixelHeight / 2.0);
        drawBackground(big2d, bgColor);
        drawGrid(big2d, gridColor);
    }

    /**
     * Uses the smaller of the two width and height ratios so the whole grid fits the imageable
     * area without distortion, e.g. a 468 by 648 area and a 200 by 100 grid give 2.34 and 6.48, so
     * the scale is 2.34. The transform is restored at the end, but the composite and colour are
     * not.
     */
    public void paintNonBuffered(Graphics2D g2d,
                                 Paper paper,
                                 boolean mono) {
        AffineTransform saveatg2d = g2d.getTransform();

        double pw = paper.getImageableWidth() /
                (nxpixels * pixelWidth);
        double ph = paper.getImageableHeight() /
                (nypixels * pixelHeight);
        double paperScaleFactor = pw < ph ? pw : ph;

        g2d.translate(paper.getImageableX(),
                paper.getImageableY());
        g2d.scale(paperScaleFactor, paperScaleFactor);
        g2d.translate(nxpixels * pixelWidth / 2.0,
                nypixels * pixelHeight / 2.0);
        g2d.rotate(degreesRotation * Math.PI / 180.0);
        g2d.translate(-nxpixels * pixelWidth / 2.0,
                -nypixels * pixelHeight / 2.0);

        AlphaComposite ac = AlphaComposite.getInstance
                (AlphaComposite.SRC_OVER, 1.0f);
        g2d.setComposite(ac);
        // In mono mode the grid is drawn in white on white and cells are filled black.
        if (mono) {
            drawBackground(g2d, Color.white);
            drawGrid(g2d, Color.white);
            g2d.setColor(Color.black);
        } else {
            drawBackground(g2d, bgColor);
            drawGrid(g2d, gridColor);
            g2d.setColor(fgColor);
        }
        for (int ix = 0; ix < nxpixels; ix++) {
            for (int iy = 0; iy < nypixels; iy++) {
                // Cells below 0.01 are treated as empty and left unfilled.
                if (intensity[ix][iy] >= 0.01) {
                    float alpha;
                    // Adaptive mode makes the brightest cell opaque, e.g. maximum 8 and cell 2
                    // give alpha 0.25; otherwise intensity over saturationCount, capped at 1.
                    if (adaptiveDisplay)
                        alpha = intensity[ix][iy] /
                                intensity[xPixelMax][yPixelMax];
                    else
                        alpha = intensity[ix][iy] /
                                saturationCount;
                    if (alpha > 1.0f)
                        alpha = 1.0f;
                    ac = AlphaComposite.getInstance
                            (AlphaComposite.SRC_OVER, alpha);
                    g2d.setComposite(ac);
                    g2d.fillRect(ix * pixelWidth + 1,
                            iy * pixelHeight + 1,
                            pixelWidth - 2,
                            pixelHeight - 2);
                }
            }
        }
        // Outline the whole grid in black at full opacity; the loop leaves the composite at the
        // last cell's alpha, so it is made opaque first.
        g2d.setComposite(AlphaComposite.getInstance
                (AlphaComposite.SRC_OVER, 1.0f));
        g2d.setColor(Color.black);
        g2d.drawRect(0, 0,
                nxpixels * pixelWidth, nypixels * pixelHeight);

        g2d.setTransform(saveatg2d);
    }

    /**
     * Only copies bi; all drawing has already happened in big2d, and the copied Graphics is
     * disposed so the caller's object is untouched.
     */
    public void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.drawImage(bi, 0, 0, this);
        g2d.dispose();
    }

    /**
     * Redraws only the cell interiors inset by 1 px, leaving grid lines intact; it does not
     * repaint, which refresh does after calling it.
     */
    public void draw() {
        AlphaComposite ac = AlphaComposite.getInstance
                (AlphaComposite.SRC_OVER, 1.0f);
        for (int ix = 0; ix < nxpixels; ix++) {
            for (int iy = 0; iy < nypixels; iy++) {
                // Repaint every cell opaquely in the background colour first, so a cell that has
                // faded does not keep an earlier fill. The translucent foreground then blends over
                // the background, not over the previous frame's fill.
                big2d.setComposite(ac);
                big2d.setColor(bgColor);
                big2d.
                        fillRect(ix * pixelWidth + 1,
                                iy * pixelHeight + 1,
                                pixelWidth - 2,
                                pixelHeight - 2);
                if (intensity[ix][iy] >= 0.01) {
                    float alpha;
                    // Same alpha rule as paintNonBuffered: relative to the maximum cell in
                    // adaptive mode, otherwise intensity over saturationCount, capped at 1.
                    if (adaptiveDisplay)
                        alpha = intensity[ix][iy] /
                                intensity[xPixelMax][yPixelMax];
                    else
                        alpha = intensity[ix][iy] /
                                saturationCount;
                    if (alpha > 1.0f)
                        alpha = 1.0f;
                    // Only cells above alpha 0.1 get the foreground; any other cell shows the
                    // background.
                    if (alpha > 0.1) {
                        AlphaComposite alphaAc = AlphaComposite.getInstance
                                (AlphaComposite.SRC_OVER, alpha);
                        big2d.setComposite(alphaAc);
                        big2d.setColor(fgColor);
                        big2d.
                                fillRect(ix * pixelWidth + 1,
                                        iy * pixelHeight + 1,
                                        pixelWidth - 2,
                                        pixelHeight - 2);
                    }
                }
            }
        }
    }

    /**
     * Requires ix and iy inside the grid, since the intensity lookup has no bounds check. Unlike
     * draw, it repaints the full cell and its outline, applies no 0.1 cutoff, leaves a translucent
     * composite set and does not call repaint.
     */
    public void drawPixel(int ix, int iy) {
        AlphaComposite ac = AlphaComposite.getInstance
                (AlphaComposite.SRC_OVER, 1.0f);
        big2d.setComposite(ac);
        big2d.setColor(bgColor);
        big2d.
                fillRect(ix * pixelWidth,
                        iy * pixelHeight,
                        pixelWidth, pixelHeight);
        big2d.setColor(gridColor);
        big2d.
                drawRect(ix * pixelWidth,
                        iy * pixelHeight,
                        pixelWidth, pixelHeight);
        big2d.setColor(fgColor);
        if (intensity[ix][iy] >= 0.01) {
            float alpha;
            if (adaptiveDisplay)
                alpha = intensity[ix][iy] /
                        intensity[xPixelMax][yPixelMax];
            else
                alpha = intensity[ix][iy] /
                        saturationCount;
            if (alpha > 1.0f)
                alpha = 1.0f;
            ac = AlphaComposite.getInstance
                    (AlphaComposite.SRC_OVER, alpha);
            big2d.setComposite(ac);
            big2d.
                    fillRect(ix * pixelWidth + 1,
                            iy * pixelHeight + 1,
                            pixelWidth - 2,
                            pixelHeight - 2);
        }
    }
}
