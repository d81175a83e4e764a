package com.renverel.catalog;

import com.sixlegs.image.png.PngImage;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Image panel provides a paintable image comonent that can handle transparency.
 */
public class ImagePanel extends JPanel {
    /**
     * Holds the last path that loaded; a failed load leaves it unchanged.
     */
    String url = null;
    ImageIcon icon = null;

    int location = 0;
    /**
     * A value outside 0.0 to 1.0, such as this -1 default, means the image is drawn without extra
     * alpha.
     */
    float transparancyLevel = -1.0f;

    public ImagePanel() {
        this.setOpaque(false);
    }

    public ImagePanel(String path) {
        setImagePath(path);
    }

    public ImagePanel(Image image) {
        icon = new ImageIcon(image);
    }

    public String getImagePath() {
        return url;
    }

    public void setImageIcon(ImageIcon icon) {
        this.icon = icon;
    }

    public void setImageLocation(int location) {
        this.location = location;
    }

    public void setImage(Image image) {
        icon = new ImageIcon(image);
        repaint();
    }

    public void setTransparancyLevel(float transparancyLevel) {
        this.transparancyLevel = transparancyLevel;
    }

    /**
     * Loads a PNG from the URL. If that fails for any reason, the bundled "mpp-doc.png" is shown
     * instead and the path is not recorded.
     */
    public void setImagePath(String path) {
        try {
            Image image = Toolkit.getDefaultToolkit().createImage(new PngImage((new URL(path)).openStream()));

            // Double the image size if it is at most half the single-entry size
            int width = image.getWidth(null);
            int height = image.getHeight(null);

            // The image is doubled only when both sides are at most half the entry size. An image
            // exactly half the entry width and height is doubled to fill it.
            if (width <= EntrySpot.IMAGE_SIZE.width/2 && height <= EntrySpot.IMAGE_SIZE.height/2) {
                image = image.getScaledInstance(width * 2, height * 2, Image.SCALE_SMOOTH);
            }

            icon = new ImageIcon(image);
            url = path;
            repaint();
        } catch (Throwable e) {
            try {
                icon = new ImageIcon(ImageIO.read(this.getClass().getResourceAsStream("mpp-doc.png")));
                repaint();
            } catch (Throwable e2) {
                System.err.println("setImagePath: " + e2);
            }
        }
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        int x = 0;
        int y = 0;

        if (icon != null) {
            // The image is always centered horizontally; only the vertical position follows the
            // location. When the icon is larger than the panel, the offset goes negative and the
            // overflow is clipped evenly.
            if (SwingConstants.TOP == location) {
                x = (this.getWidth() - icon.getIconWidth()) / 2;
                y = 0;
            } else if (SwingConstants.BOTTOM == location) {
                x = (this.getWidth() - icon.getIconWidth()) / 2;
                y = this.getHeight() - icon.getIconHeight();
            } else {
                x = (this.getWidth() - icon.getIconWidth()) / 2;
                y = (this.getHeight() - icon.getIconHeight()) / 2;
            }

            Graphics2D g2d = (Graphics2D) g;
            // The composite is saved so the alpha does not leak into painting that Swing does
            // after this component.
            Composite originalComposite = g2d.getComposite();

            if (transparancyLevel >= 0.0f && transparancyLevel <= 1.0f) {
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparancyLevel));
            }

            // The background color is passed only when the panel is opaque, so transparent panels
            // show through.
            drawOurImage(g, icon.getImage(), x, y, icon.getIconWidth(), icon.getIconHeight(), (isOpaque() ? getBackground() : null));

            if (transparancyLevel >= 0.0f && transparancyLevel <= 1.0f) {
                g2d.setComposite(originalComposite);
            }
        }
    }

    protected void drawOurImage(Graphics g, Image image, int x, int y, int width, int height, Color background) {
        g.drawImage(image, x, y, width, height, background, this);
    }

    /**
     * The panel asks for exactly the icon size, so layouts shrink it to fit the image.
     */
    public Dimension getPreferredSize() {
        return getMinimumSize();
    }

    public Dimension getMinimumSize() {
        if (icon == null) {
            return super.getMinimumSize();
        } else {
            return new Dimension(icon.getIconWidth(), icon.getIconHeight());
        }
    }

}
