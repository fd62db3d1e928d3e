package com.galbevo.ps.psci.magicicons;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Conversions between images. Every BufferedImage returned is a new ARGB image with its own
 * pixels, so callers may draw on it and change it without touching the source.
 */
public class ImageUtils {
	private ImageUtils() {
	}

	public static BufferedImage getBufferedImage(final Image image) {
		return getBufferedImage(image, image.getWidth(null), image.getHeight(null));
	}

	/**
	 * The image drawn at 0,0 on a transparent canvas of the given size, which crops or pads it.
	 */
	public static BufferedImage getBufferedImage(final Image image, final int width, final int height) {
		final BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D graphics = bufferedImage.createGraphics();
		graphics.drawImage(image, 0, 0, null);
		graphics.dispose();
		return bufferedImage;
	}

	/**
	 * The image as PNG file bytes.
	 */
	public static byte[] getImgBytes(final Image image) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(getBufferedImage(image), "PNG", out);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	public static BufferedImage deepCopy(final BufferedImage image) {
		final ColorModel colorModel = image.getColorModel();
		return new BufferedImage(colorModel, image.copyData(null), colorModel.isAlphaPremultiplied(), null);
	}
}
