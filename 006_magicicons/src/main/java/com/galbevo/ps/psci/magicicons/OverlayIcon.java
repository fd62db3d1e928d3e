/*
 * Stacks ImageIcons into one image by drawing each later image over the earlier ones. The varargs
 * create folds its list through the two-icon create at offset 0,0, and the two-icon create grows
 * the canvas so the offset image still fits.
 */
package com.galbevo.ps.psci.magicicons;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class OverlayIcon extends ImageIcon {
	private static final long serialVersionUID = 8093443268274563865L;

	public static ImageIcon create(final ImageIcon... imageIcon) {
		if (imageIcon == null || imageIcon.length == 0) {
			throw new IllegalArgumentException("No image icon provided or argument is null");
		}
		Image image = imageIcon[0].getImage();
		final BufferedImage bi = ImageUtils.getBufferedImage(image);
		ImageIcon workingCopy = new ImageIcon(bi);
		// With a single icon this loop never runs; later icons are painted over earlier ones.
		for (int i = 1; i < imageIcon.length; i++) {
			workingCopy = create(workingCopy, imageIcon[i], 0, 0);
		}
		return workingCopy;
	}

	/**
	 * Combines two image icons
	 */
	public static ImageIcon create(final ImageIcon imageIcon1, final ImageIcon imageIcon2, final int dx, final int dy) {
		final Image image1 = imageIcon1.getImage();
		final Image image2 = imageIcon2.getImage();

		// Example: a 16x16 base with an 8x8 overlay at dx 12 gives width max(16, 20) = 20.
		final int width = Math.max(image1.getWidth(null), dx + image2.getWidth(null));
		final int height = Math.max(image1.getHeight(null), dy + image2.getHeight(null));

		final BufferedImage bi = ImageUtils.getBufferedImage(image1, width, height);
		bi.getGraphics().drawImage(image2, dx, dy, null);
		return new ImageIcon(bi);
	}

}
