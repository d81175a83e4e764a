/*
 * Stand-in for the old Sixlegs PNG decoder, which no registry reached here serves. It decodes the
 * stream with ImageIO and produces the decoded pixels, since every caller hands it to
 * Toolkit.createImage.
 */
package com.sixlegs.image.png;

import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class PngImage implements ImageProducer {
    private final ImageProducer pixels;

    public PngImage(InputStream in) throws IOException {
        try {
            BufferedImage image = ImageIO.read(in);
            if (image == null) {
                throw new IOException("Not a decodable image");
            }
            pixels = image.getSource();
        } finally {
            in.close();
        }
    }

    public void addConsumer(ImageConsumer ic) {
        pixels.addConsumer(ic);
    }

    public boolean isConsumer(ImageConsumer ic) {
        return pixels.isConsumer(ic);
    }

    public void removeConsumer(ImageConsumer ic) {
        pixels.removeConsumer(ic);
    }

    public void startProduction(ImageConsumer ic) {
        pixels.startProduction(ic);
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        pixels.requestTopDownLeftRightResend(ic);
    }
}
