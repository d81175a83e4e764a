package com.renverel.catalog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * The base of a catalog spot. Every spot has the same fixed size. It paints its advert over the
 * spot when it has one, else its background while that is on, marked while selected.
 */
public class SpotPanel extends JPanel {
    private static final Dimension SPOT_SIZE = new Dimension(200, 84);
    private static final Insets SPOT_MARGINS = new Insets(2, 4, 2, 4);
    private static final Color BACKGROUND = new Color(245, 245, 245);
    private static final Color SELECTED = new Color(200, 215, 240);
    private static final Color EDGE = new Color(190, 190, 190);

    public Image advert;
    public RSSCatalogEntry.DelayedImage advertDelayedImage;

    protected boolean selected = false;
    private boolean useBackground = true;

    public SpotPanel() {
        setOpaque(false);
    }

    public static Insets getSpotPanelMargins() {
        return (Insets) SPOT_MARGINS.clone();
    }

    public void setUseBackground(boolean value) {
        useBackground = value;
        repaint();
    }

    public Dimension getPreferredSize() {
        return new Dimension(SPOT_SIZE);
    }

    /**
     * The delayed advert counts once it has loaded; until then the spot paints as if it had none.
     */
    private Image getAdvert() {
        if (advert == null && advertDelayedImage != null && advertDelayedImage.hasImageLoaded()) {
            advert = advertDelayedImage.getImage();
        }
        return advert;
    }

    protected void paintComponent(Graphics g) {
        if (useBackground) {
            g.setColor(selected ? SELECTED : BACKGROUND);
            g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
            g.setColor(EDGE);
            g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
        }
        super.paintComponent(g);
    }

    protected void paintChildren(Graphics g) {
        Image image = getAdvert();
        if (image == null) {
            super.paintChildren(g);
            return;
        }
        g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
        if (selected) {
            g.setColor(new Color(SELECTED.getRed(), SELECTED.getGreen(), SELECTED.getBlue(), 120));
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }
}
