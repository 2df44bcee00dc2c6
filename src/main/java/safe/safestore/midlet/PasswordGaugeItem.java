package safe.safestore.midlet;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.SafeStoreUtils;

/**
 * Visualizza una password con accanto l'icona della sua qualita'
 */
public final class PasswordGaugeItem extends CustomItem {

    private String password;
    // icona della qualita' (null se l'immagine manca)
    private Image image;
    private Font font = Font.getDefaultFont();
    private int color = 0;

    public PasswordGaugeItem(String label, String password, String imagePath) {
        super(label);
        this.password = password;
        this.image = SafeStoreUtils.loadImage(imagePath);
    }

    /**
     * Colore del testo della password
     */
    public void setColor(int r, int g, int b) {
        color = (r << 16) | (g << 8) | b;
        repaint();
    }

    // larghezza dell'icona piu' 4 pixel di spazio, 0 senza icona
    private int imageWidth() {
        return image == null ? 0 : image.getWidth() + 4;
    }

    protected int getMinContentWidth() {
        return imageWidth() + font.stringWidth(password);
    }

    protected int getMinContentHeight() {
        return Math.max(image == null ? 0 : image.getHeight(), font.getHeight());
    }

    protected int getPrefContentWidth(int height) {
        return getMinContentWidth();
    }

    protected int getPrefContentHeight(int width) {
        return getMinContentHeight();
    }

    protected void paint(Graphics g, int w, int h) {
        // icona a sinistra, password a destra, entrambe centrate in verticale
        if (image != null)
            g.drawImage(image, 0, h / 2, Graphics.LEFT | Graphics.VCENTER);
        g.setFont(font);
        g.setColor(color);
        g.drawString(password, imageWidth(), (h - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }
}
