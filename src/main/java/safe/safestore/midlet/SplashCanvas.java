/*
 * Draws a splash screen with the image centred, and the version and vendor lines below it, each
 * drawn only if it fits on the screen. A key press or proceed() moves to the main screen.
 */
package safe.safestore.midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
    
    private final SafeStoreMidlet midlet;
    private Image splashImage;
    
    public SplashCanvas(SafeStoreMidlet midlet) {
        this.midlet=midlet;
        try {
            splashImage=Image.createImage("/res/SafeStoreSplash.png");
        } catch (Exception e) {
        	splashImage=null;
        }
    }
    

    
    public final void proceed() {
    	midlet.showMainScreen();
	}
    
    public final void paint(Graphics g) {
        int imgHeight=splashImage.getHeight();
        int scrWidth=getWidth();
        int scrHeight=getHeight();
        
        Font f=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        
        // Pulisce lo schermo
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, scrWidth, scrHeight);
        
        // Disegna l'immagine
        int y=scrHeight-imgHeight;
        if (scrHeight>=imgHeight+4+f.getHeight())   // 4 pixel tra immagine e stringa
            y-=(4+f.getHeight());
        y/=2;
        g.drawImage(splashImage, scrWidth/2, y, Graphics.TOP|Graphics.HCENTER);
        y+=imgHeight+4;  // 4 pixel tra immagine e stringa          
        
        // Disegna versione dell'applicazione
        if (scrHeight>=y+f.getHeight()) {
            g.setFont(f);
            g.setColor(0x00000000);
            g.drawString("SafeStore V. "+midlet.getAppVersion(), scrWidth/2, y, Graphics.TOP|Graphics.HCENTER);
        }
        y+=4+f.getHeight();
        
        // Disegna nome del vendor
        if (scrHeight>=y+f.getHeight()) {
            g.setFont(f);
            g.setColor(0x00000000);                        
            g.drawString(midlet.getAppProperty("MIDlet-Vendor"), scrWidth/2, y, Graphics.TOP|Graphics.HCENTER);
        }
    }

	public final void keyPressed(int keyCode) {
        midlet.showMainScreen();
	}
}
