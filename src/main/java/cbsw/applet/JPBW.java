/*
 * Standalone entry point that waits one second, switches to the platform look and feel, then shows
 * a frame whose menu bar and top area hold a JPixieBoogieWoogie.
 */
package cbsw.applet;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

class JPBW {
   public static void main(String s[]) {
       try{
           // An interrupted wait is only logged and startup continues.
           Thread.sleep(1000);
       }
       catch (InterruptedException ex)
       {
           System.err.println("Warning: "+ex.getMessage());
       }

       String lnfClassname = UIManager.getSystemLookAndFeelClassName();

       // If the look and feel cannot be set, a warning is printed and the default Swing look
       // stays.
       try {
           UIManager.setLookAndFeel(lnfClassname);
       } catch(UnsupportedLookAndFeelException e) {
          System.err.println("Warning: UnsupportedLookAndFeel: " + lnfClassname);
       }
       catch (Exception e) {
         System.err.println("Error loading " + lnfClassname + ": " + e);
       }
       
       JFrame frame = new JFrame("PBW");

       // Closing this window ends the whole JVM.
       frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

       Container contentPane = frame.getContentPane();
       contentPane.setLayout(new BorderLayout());

       JMenuBar mb = new JMenuBar();
       frame.setJMenuBar(mb);

       // The panel receives the menu bar already installed on the frame.
       JPixieBoogieWoogie pixieBoogieWoogie = new JPixieBoogieWoogie(mb);
       contentPane.add(pixieBoogieWoogie, BorderLayout.NORTH);

       frame.pack();
       frame.setVisible(true);
   }
}
