package ru.ixsavio.msb3.resource.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import lombok.experimental.UtilityClass;

import team.unnamed.creative.base.Writable;

@UtilityClass
public class ImageUtils {

    public BufferedImage imageFromWritable(Writable writable) {
        try {
            // ImageIO.read returns null when no reader recognises the bytes.
            return ImageIO.read(new ByteArrayInputStream(writable.toByteArray()));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public Writable imageToWritable(BufferedImage image) {
        try {
            var output = new ByteArrayOutputStream();
            // Always encoded as PNG.
            ImageIO.write(image, "png", output);
            return Writable.bytes(output.toByteArray());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
