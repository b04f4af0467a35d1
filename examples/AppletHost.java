// Does the applet host's part, and no more, for cbsw.applet.JPBWApplet: Java 17 has no applet
// viewer. Run as: java -cp target/classes examples/AppletHost.java
import cbsw.applet.JPBWApplet;

import javax.swing.JFrame;

public class AppletHost {
    public static void main(String[] args) {
        JPBWApplet applet = new JPBWApplet();
        JFrame frame = new JFrame("PBW applet");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(applet);
        applet.init();
        applet.start();
        // Packed after init and start, so the frame takes its size from what they put in the
        // applet.
        frame.pack();
        frame.setVisible(true);
    }
}
