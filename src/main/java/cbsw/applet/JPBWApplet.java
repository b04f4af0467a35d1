/*
 * Applet version of the JPBW launcher: init applies the platform look and feel and puts a
 * JPixieBoogieWoogie, given the applet's menu bar, into the content pane, with no startup delay.
 */
package cbsw.applet;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;

import javax.swing.JApplet;
import javax.swing.JMenuBar;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class JPBWApplet extends JApplet {
 //Initialize the Applet
 public void init() {
     String lnfClassname = UIManager.getSystemLookAndFeelClassName();
     try {
       UIManager.setLookAndFeel(lnfClassname);
     } catch(UnsupportedLookAndFeelException e) {
       System.err.println("Warning: UnsupportedLookAndFeel: " + lnfClassname);
     }
     catch (Exception e) {
       System.err.println("Error loading " + lnfClassname + ": " + e);
     }
     Container contentPane = getContentPane();
     // With FlowLayout in use, the NORTH constraint passed below has no effect on placement.
     contentPane.setLayout(new FlowLayout());

     JMenuBar mb = new JMenuBar();
     setJMenuBar(mb);
     JPixieBoogieWoogie pixieBoogieWoogie = new JPixieBoogieWoogie(mb);
     
     contentPane.add(pixieBoogieWoogie, BorderLayout.NORTH);
     setVisible(true);
 }

}
