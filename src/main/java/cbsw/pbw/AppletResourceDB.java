package cbsw.pbw;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.URL;
import java.util.Hashtable;

/**
 * This class provides an access to all resources of applet
 */
public class AppletResourceDB extends Component {

    /**
     * Each name must exist under "images/" next to this class; these names are the keys of
     * imageCache.
     */
    private String[] images = {"redsquare16.gif", "greencircle16.gif"};
    private String[] helpDocuments = {"controlsText.html"};

    /** Image cache <Name, Image Object> */
    public static Hashtable imageCache;
    /** Document cache <Name, URL> */
    public static Hashtable documentCache;

    /**
     * The constructor
     */
    public AppletResourceDB(){

        //Cache required images
        imageCache = new Hashtable(images.length);
        // The caches are static but rebuilt by each constructor call, so the newest instance's
        // images replace earlier ones.
        for(int i=0; i<images.length; i++){
            Image image = this.getImage(images[i], this);
            imageCache.put(images[i], image);
        }

        //Cache required documents
        documentCache = new Hashtable(helpDocuments.length);
        for(int i=0; i<helpDocuments.length; i++){
            URL documentUrl= this.getDocument(helpDocuments[i], this);
            documentCache.put(helpDocuments[i], documentUrl);
        }
    }


    /**
     * Loads the given image from the "images" resources next to this class
     * and waits until it is fully loaded.
     * @param image Image name
     * @param base Component to which the image belongs 
     * @return Image object
     */
    public static Image getImage(String image, Component base){
        // Get this class 
        Class cl = AppletResourceDB.class;

        // Get the URL of that resource, relative to this class 
        URL url = 
            cl.getResource("images/"+image);
        // A missing resource is only reported; createImage then receives null.
        if(url==null)
            System.out.println("Error loading image "+image);

        Image returnImage = base.getToolkit().createImage(url);

        //Wait until the system loads this image, to prevent errors while using it
        MediaTracker mediaTracker = new MediaTracker(base);
        mediaTracker.addImage(returnImage, 0);
        // Blocks until the image is fully loaded so callers never draw a partly loaded image; load
        // errors are only printed and the image is still returned.
        try {mediaTracker.waitForID(0);
        if (mediaTracker.isErrorAny()){
            System.out.println("Error loading image");
        }
        }
        catch (Exception e) { e.printStackTrace(); }

        return returnImage;
    }

    /**
     * Looks up the given document in the "help" resources next to this class.
     * @param document Document name
     * @param base Component to which the document belongs
     * @return URL object
     */
    public static URL getDocument(String document, Component base){
        // Get this class 
        Class cl = AppletResourceDB.class;
        // Get the URL of that resource, relative to this class 
        URL url = 
            cl.getResource("help/"+document);
        // Null is returned for a missing document and stored in documentCache as is; Hashtable.put
        // throws on a null value.
        if(url==null)
            System.out.println("Error loading document "+document);
        
        return url;
    }
}
