package com.renverel.catalog;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.ImageView;

/**
 * An HTML image that its coordinator fades in together with the other images of the page. The
 * view tells the coordinator once its image has loaded or failed, and paints with the
 * coordinator's alpha.
 */
public class FadeInImageView extends ImageView {

    /**
     * Decides when the images of a page appear and how opaque they are.
     */
    public interface FadeInImageViewCoordinator {
        boolean isAllImagesLoaded(FadeInImageView view);

        float getFadeInAlpha();
    }

    private final FadeInImageViewCoordinator coordinator;
    private boolean pressable = false;
    private boolean press = false;
    private boolean hover = false;
    private boolean reported = false;
    private Rectangle lastAllocation;
    private ImageObserver observer;

    public FadeInImageView(Element elem, FadeInImageViewCoordinator coordinator) {
        super(elem);
        this.coordinator = coordinator;
    }

    public void setParent(View parent) {
        super.setParent(parent);
        if (parent != null) {
            watchImage();
        }
    }

    /**
     * Waits for the image through an observer of its own; an image that cannot be had counts as
     * loaded at once.
     */
    private void watchImage() {
        Image image = getImage();
        // AWT keeps its observers weakly, so the view holds on to its own
        observer = new ImageObserver() {
            public boolean imageUpdate(Image img, int flags, int x, int y, int width, int height) {
                if ((flags & (ALLBITS | ERROR | ABORT)) != 0) {
                    report();
                    return false;
                }
                return true;
            }
        };
        if (image == null || Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, observer)) {
            report();
        }
    }

    private void report() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (!reported) {
                    reported = true;
                    coordinator.isAllImagesLoaded(FadeInImageView.this);
                    repaint(0);
                }
            }
        });
    }

    public void setPressable(boolean value) {
        pressable = value;
    }

    public void setPress(boolean value) {
        press = value;
    }

    public void setHover(boolean value) {
        hover = value;
    }

    /**
     * Repaints the area where the view was last painted.
     */
    public void repaint(long tm) {
        Container container = getContainer();
        if (container != null && lastAllocation != null) {
            container.repaint(tm, lastAllocation.x, lastAllocation.y, lastAllocation.width, lastAllocation.height);
        }
    }

    public void paint(Graphics g, Shape a) {
        lastAllocation = a.getBounds();
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            float alpha = Math.max(0f, Math.min(1f, coordinator.getFadeInAlpha()));
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            boolean pressed = pressable && press;
            if (pressed) {
                // a pressed image sinks one pixel down and to the right
                g2.translate(1, 1);
            }
            super.paint(g2, a);
            if (pressed || hover) {
                g2.setColor(pressed ? Color.darkGray : Color.gray);
                g2.drawRect(lastAllocation.x, lastAllocation.y, lastAllocation.width - 1, lastAllocation.height - 1);
            }
        } finally {
            g2.dispose();
        }
    }
}
