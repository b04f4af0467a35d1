/*
 * Each instance is one row of a list of hardware units: it builds its own Swing controls, adds
 * them to a panel as a single grid row, and serves as the action listener for every one of them.
 * Occupancy is kept as a running average of the hit counts passed to updateOccupancy, shown on the
 * progress bar and used by the static comparators to sort rows. Checking the display box opens a
 * frame with a PixieBoogieWoogie of the JPixieBoogieWoogie pixel and size settings. The adaptive
 * box, saturation field and Clear button then drive that display while it is open.
 */
package cbsw.applet;

import cbsw.pbw.PixieBoogieWoogie;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class HpdListElement implements ActionListener{
    int hardwareId;
    JCheckBox displayCB;
    JCheckBox adaptiveCB;
    JLabel idLabel;
    JProgressBar occupancyPB;
    JTextField saturationTF;
    JFrame anodeFrame;
    PixieBoogieWoogie pbw;
    JButton clearButton;

    float occupancy;
    int totalHitCount;
    int updateOccupancyCount;
    DecimalFormat occupancyDF;

    /**
     * Controls start as: display unchecked, adaptive checked, saturation "1", occupancy bar empty
     * on a green background.
     */
    public HpdListElement(int hardwareId){
        this.hardwareId = hardwareId;
        occupancyDF = new DecimalFormat("0.0");
        displayCB = new JCheckBox();
        displayCB.setActionCommand("display");
        displayCB.addActionListener(this);

        idLabel = new JLabel(Integer.toString(hardwareId));

        // The bar is scaled to ten times the occupancy (see updateOccupancy), so a range of 0 to
        // 500 fills it at an occupancy of 50.
        occupancyPB = new JProgressBar(0,500);
        occupancyPB.setValue(0);
        occupancyPB.setBackground(Color.green);
        occupancyPB.setString("Occupancy:"+0);
        occupancyPB.setStringPainted(true);

        adaptiveCB = new JCheckBox();
        adaptiveCB.setActionCommand("adaptive");
        adaptiveCB.addActionListener(this);
        adaptiveCB.setSelected(true);

        saturationTF = new JTextField(Integer.toString(1), 4);
        saturationTF.setActionCommand("saturation");
        saturationTF.addActionListener(this);

        clearButton = new JButton("Clear");
        clearButton.setActionCommand("clear");
        clearButton.addActionListener(this);
    }
    
    /**
     * All six controls share one constraints object, so fill and weights are reset before each
     * add; only the bar takes spare width, and REMAINDER on the Clear button ends the grid row.
     */
    public void addElementsToPanel(JPanel panel){
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(0,0,0,1);
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        panel.add(displayCB, c);

        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        panel.add(idLabel, c);

        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1.0;
        c.weighty = 1.0;
        panel.add(occupancyPB, c);
        c.weightx = 0;
        c.weighty = 0;

        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        panel.add(adaptiveCB, c);

        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        panel.add(saturationTF, c);

        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(clearButton, c);
    }

    public PixieBoogieWoogie getPBW(){
        return pbw;
    }
    public int getHardwareId(){
        return hardwareId;
    }
    /**
     * The result is negative, zero or positive for use as a sort comparison; ascending false swaps
     * the operands to reverse the order.
     */
    static public int compareHwId(HpdListElement elem1, HpdListElement elem2, boolean ascending){
        if(ascending) return elem1.hardwareId-elem2.hardwareId;
        return elem2.hardwareId-elem1.hardwareId;
    }
    /**
     * Floats are compared directly instead of subtracted, so small occupancy differences still
     * give -1 or 1.
     */
    static public int compareOccupancy(HpdListElement elem1, HpdListElement elem2, boolean ascending){
        int retValue;
        if      (elem1.occupancy<elem2.occupancy) retValue=-1;
        else if (elem1.occupancy>elem2.occupancy) retValue=1;
        else                                      retValue=0;

        if(ascending) return retValue;
        return -retValue;
    }
    public void resetOccupancy(){
        totalHitCount = 0;
        updateOccupancyCount = 0;
        occupancy = 0;
        occupancyPB.setValue((int) (occupancy));
        occupancyPB.setString("Occupancy:"+occupancyDF.format(occupancy));
    }
    /**
     * Occupancy is the mean hits per call. For example, calls with 3 and then 5 give a total of 8
     * over 2 calls, an occupancy of 4.0, a bar value of 40 and the text "Occupancy:4.0".
     */
    public void updateOccupancy(int hitCount){
        totalHitCount += hitCount;
        updateOccupancyCount++;
        occupancy = ((float)totalHitCount)/((float)updateOccupancyCount);
        occupancyPB.setValue((int) (10.0F*occupancy));
        occupancyPB.setString("Occupancy:"+occupancyDF.format(occupancy));
    }

    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        // Events without a command string are ignored.
        if(command==null) return;

        if(command.equals("display")){
            if(displayCB.isSelected()){
                // A frame is built only when none exists; otherwise the existing frame is just
                // shown again.
                if(anodeFrame==null){
                    anodeFrame = new JFrame("PBW - "+Integer.toString(hardwareId));
                    Container contentPane = anodeFrame.getContentPane();

                    pbw = new PixieBoogieWoogie(JPixieBoogieWoogie.nxPixels,JPixieBoogieWoogie.nyPixels,
                                                JPixieBoogieWoogie.xSize,JPixieBoogieWoogie.ySize);
                    contentPane.add(pbw);

                    // The PBW also listens to the Clear button, so one click reaches both it and
                    // this element's "clear" branch.
                    clearButton.addActionListener(pbw);

                    if(adaptiveCB.isSelected()) pbw.setAdaptiveDisplay(true);
                    else                        pbw.setAdaptiveDisplay(false);
                    // The saturation field's current text is applied at open time; non-numeric
                    // text throws here.
                    pbw.setSaturationCount(Integer.parseInt(saturationTF.getText()));

                    anodeFrame.pack();
                }
                anodeFrame.setVisible(true);
            }
            else{
                // Unchecking assumes a frame exists, which holds because display was checked
                // before; the frame is disposed and its PBW taken off the Clear button, so the
                // next check builds a fresh PBW.
                anodeFrame.setVisible(false);
                clearButton.removeActionListener(pbw);
                anodeFrame.dispose();
                pbw = null;
                anodeFrame = null;
            }
        }
        else if (command.equals("saturation")){
            // Non-numeric text makes parseInt throw; a PBW opened later takes the field's value
            // when it opens.
            int sat = (Integer.parseInt(saturationTF.getText()));
            if(pbw != null) pbw.setSaturationCount(sat);
        }
        else if (command.equals("clear")){
            // Occupancy is reset whether or not a PBW is open.
            if(pbw != null){
                pbw.clear();
            }
            resetOccupancy();
        }
        else if (command.equals("adaptive")){
            // With no PBW open, the box state is still read when the next PBW is built.
            if(pbw != null){
                if(adaptiveCB.isSelected()) pbw.setAdaptiveDisplay(true);
                else                        pbw.setAdaptiveDisplay(false);
            }
        }
    }
}
