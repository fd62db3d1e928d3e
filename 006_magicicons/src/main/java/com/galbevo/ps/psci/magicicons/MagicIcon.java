package com.galbevo.ps.psci.magicicons;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.agency.ImageAgent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.codec.binary.Base64;

/**
 * Fluent icon wrapper. Nearly every operation replaces imageIcon on this instance and returns
 * this, so calls chain and change the receiver. Use copy() first to keep the source unchanged.
 */
public class MagicIcon implements Icon, Cloneable {
	public static final Color COLOR_BLACKBERRY = new Color(141, 14, 79);
	public static final Color COLOR_GREY = new Color(110, 110, 110);
	/**
	 * These equal Font.BOLD and Font.ITALIC, so they can be passed straight to the Font
	 * constructor.
	 */
	public static final int FONT_STYLE_BOLD = Font.BOLD;
	public static final int FONT_STYLE_ITALIC = Font.ITALIC;
	private ImageIcon imageIcon;
	private String fontName = FontName.ARIAL.fontName();
	private int fontStyle = FontStyle.PLAIN.style();
	private int fontSize = 12;
	private Color color = Color.BLACK;

	public static enum FontName {
		ARIAL("Arial"),
		TIMES("Times");
		private String name;
		private FontName(String n){this.name = n;};
		String fontName(){return this.name;};
	};

	public static enum FontStyle {
		PLAIN(Font.PLAIN),
		BOLD(Font.BOLD),
		ITALIC(Font.ITALIC),
		/**
		 * Combined styles are bit flags ORed together.
		 */
		BOLD_ITALIC(Font.BOLD|Font.ITALIC);
		private int style = Font.PLAIN;
		private FontStyle(int style) {
			this.style = style;
		}
		int style(){return this.style;}
	};

	/**
	 * Instances come only from the factories, and each one sets imageIcon before returning.
	 */
	private MagicIcon() {
	}

	public static MagicIcon fromResource(final Class<?> clazz, final String path) {
		final URL resource = clazz.getResource(path);
		if (resource == null) {
			// A missing resource fails immediately, unlike fromUrl, which returns null.
			throw new IllegalArgumentException("No resource found using path '" + path + '\'');
		}
		final MagicIcon icon = new MagicIcon();
		icon.imageIcon = new ImageIcon(resource);
		return icon;

	}

	public static MagicIcon fromImageIcon(final ImageIcon imageIcon) {
		final MagicIcon icon = new MagicIcon();
		icon.imageIcon = new ImageIcon(imageIcon.getImage());
		return icon;
	}

	public static MagicIcon fromImage(final Image image) {
		final MagicIcon icon = new MagicIcon();
		icon.imageIcon = new ImageIcon(image);
		return icon;
	}

	public static MagicIcon fromFile(final File file) {
		BufferedImage bufferedImage;
		try {
			bufferedImage = ImageIO.read(file);
		} catch (final IOException e) {
			throw new RuntimeException("Error while reading file '" + file.getAbsolutePath() + '\'', e);
		}
		return MagicIcon.fromImageIcon(new ImageIcon(bufferedImage));
	}

	public static MagicIcon fromUrl(final URL url) {
		try {
			final BufferedImage bufferedImage = ImageIO.read(url);
			return bufferedImage == null ? null : MagicIcon.fromImageIcon(new ImageIcon(bufferedImage));
		} catch (final IOException e) {
			// Read failures, and content that is no image, yield null rather than an exception, so
			// callers must null-check.
			return null;
		}
	}

	public static MagicIcon fromUrl(final String url) {
		try {
			return MagicIcon.fromUrl(new URL(url));
		} catch (final MalformedURLException e) {
			return null;
		}
	}

	public static MagicIcon fromBytes(final byte[] bytes) {
		return MagicIcon.fromImageIcon(new ImageIcon(bytes));
	}

	public static MagicIcon blank() {
		final MagicIcon icon = new MagicIcon();
		// A freshly allocated ARGB pixel is zero, so this is one fully transparent pixel.
		icon.imageIcon = new ImageIcon(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
		return icon;
	}

	public static MagicIcon blank(final Color color) {
		final MagicIcon icon = new MagicIcon();
		final BufferedImage bufferedImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		bufferedImage.setRGB(0, 0, color.getRGB());
		icon.imageIcon = new ImageIcon(bufferedImage);
		return icon;
	}

	public MagicIcon fit(final int width, final int height, final boolean allowUpscale) {
		final int iconWidth = this.imageIcon.getIconWidth();
		final int iconHeight = this.imageIcon.getIconHeight();
		// An exact size match returns before the arguments are validated.
		if (iconHeight == height && iconWidth == width) {
			return this;
		}
		if (width < 0 || height < 0 || (width + height) == 0) {
			throw new IllegalArgumentException("height and width must both be >=0 and one must be > 0");
		}
		int currWidth = width;
		int currHeight = height;
		// A zero bound means that axis is unconstrained. For example, a 16x16 icon with fit(32, 0,
		// true) gives factors 2 and a huge value, so the minimum scales it to 32x32.
		if (width == 0) {
			currWidth = Integer.MAX_VALUE;
		}
		if (height == 0) {
			currHeight = Integer.MAX_VALUE;
		}
		// Without upscaling, an image that already fits both bounds is kept as it is, even if it
		// is smaller.
		if (iconWidth <= currWidth && iconHeight <= currHeight && !allowUpscale) {
			return this;
		}
		final double factorX = (double) currWidth / iconWidth;
		final double factorY = (double) currHeight / iconHeight;
		// The smaller factor keeps the aspect ratio inside both bounds. For example, a 100x50 icon
		// with fit(40, 40) gives factors 0.4 and 0.8, so the result is 40x20.
		return this.scale(Math.min(factorX, factorY));
	}

	/**
	 * Scale the current image by a factor
	 *
	 * @param factor The factor by which the image is scaled (e.g. 0.5 = 50%)
	 * @return The scaled icon
	 */
	public MagicIcon scale(final double factor) {
		// Rounding, not truncation. For example, 33x20 scaled by 0.5 becomes 17x10.
		final int width = (int) Math.round(this.imageIcon.getImage().getWidth(null) * factor);
		final int height = (int) Math.round(this.imageIcon.getImage().getHeight(null) * factor);

		return this.resize(width, height);
	}

	public MagicIcon fit(final int width, final int height) {
		return this.fit(width, height, false);
	}

	public MagicIcon overlay(final MagicIcon icon) {
		if (icon != null) {
			// The result canvas grows to hold both images, and the overlay is drawn on top.
			this.imageIcon = OverlayIcon.create(this.imageIcon, icon.imageIcon);
		}
		return this;
	}

	public MagicIcon overlay(final MagicIcon icon, final int dx, final int dy) {
		if (icon != null) {
			this.imageIcon = OverlayIcon.create(this.imageIcon, icon.imageIcon, dx, dy);
		}
		return this;
	}

	/**
	 * Nimmt die aktuelle ImageIcons und multipliziert jeden Screenpixel mit
	 * der Farbe. Wenn also z.B. die aktuelle Farbe Weiß ist und der gegebene
	 * parameter die Farbe Rot ist, ist das Ergebnis dass du ein roten Icon
	 */
	public MagicIcon multiply(final Color color) {
		if (color == null) {
			return this;
		}

		final BufferedImage bufferedImage = ImageUtils.getBufferedImage(this.imageIcon.getImage());

		for (int x = 0; x != bufferedImage.getWidth(); x++) {
			for (int y = 0; y != bufferedImage.getHeight(); y++) {
				final int rgbOld = bufferedImage.getRGB(x, y);
				final int alpha = rgbOld >> 24 & 255;
				final int red = rgbOld >> 16 & 255;
				final int green = rgbOld >> 8 & 255;
				final int blue = rgbOld & 255;

				// Both operands are 0..255, so the product divided by 255 stays in range. For
				// example, 200 * 128 / 255 = 100 after integer division. Alpha is carried over
				// unchanged.
				final int newR = red * color.getRed() / 255;
				final int newG = green * color.getGreen() / 255;
				final int newB = blue * color.getBlue() / 255;

				bufferedImage.setRGB(x, y, new Color(newR, newG, newB, alpha).getRGB());
			}
		}
		this.imageIcon = new ImageIcon(bufferedImage);
		return this;
	}

	/**
	 * Invertiert das aktuelle Icon (Farbspektrum). Also ein weiß wird zu
	 * einem schwarz
	 */
	public MagicIcon invert() {
		final BufferedImage bufferedImage = ImageUtils.getBufferedImage(this.imageIcon.getImage());
		for (int x = 0; x != bufferedImage.getWidth(); x++) {
			for (int y = 0; y != bufferedImage.getHeight(); y++) {
				final int rgbOld = bufferedImage.getRGB(x, y);
				final int alpha = rgbOld >> 24 & 255;
				// The mask applies after the subtraction. The alpha and red bits left above bit 7
				// are multiples of 256, so masking still yields 255 minus the channel.
				final int red = 255 - (rgbOld >> 16) & 255;
				final int green = 255 - (rgbOld >> 8) & 255;
				final int blue = 255 - rgbOld & 255;
				bufferedImage.setRGB(x, y, new Color(red, green, blue, alpha).getRGB());
			}
		}
		this.imageIcon = new ImageIcon(bufferedImage);
		return this;
	}

	/**
	 * Macht aus dem Icon ein Graustufen-Icon. also weiß bleibt weiß und
	 * schwarz bleibt schwarz an den hellen und dunklen Stellen
	 */
	public MagicIcon grey() {
		final BufferedImage bufferedImage = ImageUtils.getBufferedImage(this.imageIcon.getImage());
		for (int x = 0; x != bufferedImage.getWidth(); x++) {
			for (int y = 0; y != bufferedImage.getHeight(); y++) {
				final int rgbOld = bufferedImage.getRGB(x, y);
				final int alpha = rgbOld >> 24 & 255;
				final int red = rgbOld >> 16 & 255;
				final int green = rgbOld >> 8 & 255;
				final int blue = rgbOld & 255;

				// This is an unweighted mean. For example, pure red (255,0,0) becomes 85.
				final int newColor = (red + green + blue) / 3;
				bufferedImage.setRGB(x, y, new Color(newColor, newColor, newColor, alpha).getRGB());
			}
		}
		this.imageIcon = new ImageIcon(bufferedImage);
		return this;
	}

	/**
	 * Schneidet vom vorhandenen Bild Kacheln aus
	 *
	 * @param x1     Abstand links
	 * @param y1     Abstand oben
	 * @param width  Breite des neuen Bildes
	 * @param height Höhe des neuen Bildes
	 * @return Dieses Objekt
	 */
	public MagicIcon crop(final int x1, final int y1, final int width, final int height) {
		// Any area of the new canvas not covered by the source stays transparent.
		final BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		// The negative offset shifts the source so that (x1, y1) lands at the canvas origin.
		bufferedImage.getGraphics().drawImage(this.imageIcon.getImage(), -x1, -y1, null);
		this.imageIcon = new ImageIcon(bufferedImage);
		return this;
	}

	/**
	 * Schneidet von einem Bild genau bei 0/0 weg
	 *
	 * @param width  die Breite
	 * @param height die Höhe
	 * @return Dieses Objekt
	 */
	public MagicIcon crop(final int width, final int height) {
		return this.crop(0, 0, width, height);
	}

	/**
	 * Färbt das Icon in Weiß um, wobei die Transparenz erhalten bleibt
	 *
	 * @return Dieses Objekt
	 */
	public MagicIcon white() {
		// Multiplying by black zeroes RGB but keeps alpha. Inverting then sets RGB to 255, which
		// gives white in the original shape.
		return this.multiply(Color.BLACK).invert();
	}

	public MagicIcon resize(final int width, final int height) {
		if (width < 0 || height < 0 || (width == 0 && height == 0)) {
			throw new IllegalArgumentException("Invalied values for width and height. None may be negative and one must be positive.");
		}

		// Check proportional values. (One can be 0, but not both)
		int workingWidth = width;
		int workingHeight = height;
		// The missing side is derived with integer division. For example, a 100x50 icon with
		// resize(0, 20) gets width 100 * 20 / 50 = 40.
		if (width == 0) {
			workingWidth = ((this.imageIcon.getIconWidth() * height) / this.imageIcon.getIconHeight());
		}
		if (height == 0) {
			workingHeight = ((this.imageIcon.getIconHeight() * width) / this.imageIcon.getIconWidth());
		}

		// Return the current icon, if the dimensions matches
		if (workingWidth == this.imageIcon.getIconWidth() && workingHeight == this.imageIcon.getIconHeight()) {
			return this;
		}

		// Create the result image
		final double scaleX = (double) workingWidth / this.imageIcon.getIconWidth();
		final double scaleY = (double) workingHeight / this.imageIcon.getIconHeight();
		// Each axis gets its own factor, so non-proportional sizes distort the image.
		final AffineTransform scaleTransform = AffineTransform.getScaleInstance(scaleX, scaleY);
		final AffineTransformOp bilinearScaleOp = new AffineTransformOp(scaleTransform, AffineTransformOp.TYPE_BILINEAR);
		final BufferedImage bufferedImage = bilinearScaleOp.filter(ImageUtils.getBufferedImage(this.imageIcon.getImage()),
				new BufferedImage(workingWidth, workingHeight, BufferedImage.TYPE_INT_ARGB));
		this.imageIcon = new ImageIcon(bufferedImage);
		return this;
	}

	// ############################################################
	//                   Alles behzeogen auf Text
	// ############################################################

	/**
	 * Define the whole font for the text to be added
	 *
	 * @param font The font
	 * @return This object
	 */
	public MagicIcon setFont(final Font font) {
		this.fontName = font.getFontName();
		this.fontSize = font.getSize();
		this.fontStyle = font.getStyle();
		return this;
	}

	/**
	 * Sets the style of the font
	 *
	 * @param style The font style
	 * @return This object
	 */
	public MagicIcon setFontStyle(FontStyle style){
		this.fontStyle = style.style();
		return this;
	}

	/**
	 * Sets the size of the font in pixel
	 *
	 * @param size font size in pixel
	 * @return This object
	 */
	public MagicIcon setFontSize(final int size){
		this.fontSize = size;
		return this;
	}

	/**
	 * Sets the name of the font
	 *
	 * @param name font name
	 * @return This object
	 */
	public MagicIcon setFont(final String name){
		this.fontName = name;
		return this;
	}

	/**
	 * Sets the font name to a font name
	 * @param name The font name
	 * @return This object
	 */
	public MagicIcon setFont(final FontName name){
		this.fontName = name.fontName();
		return this;
	}


	public MagicIcon setDrawColor(final Color color) {
		this.color = color;
		return this;
	}

	private MagicIcon addText(final String text, int x, int y, final boolean centered) {
		final BufferedImage bufferedImage = ImageUtils.getBufferedImage(this.imageIcon.getImage());
		final Graphics2D graphics2D = (Graphics2D) bufferedImage.getGraphics();
		// The font is built from the current settings on every call, so setters affect only later
		// text.
		final Font font = new Font(this.fontName, this.fontStyle, this.fontSize);
		graphics2D.setFont(font);
		final FontMetrics fontMetrics = graphics2D.getFontMetrics(font);
		final int textHeight = fontMetrics.getHeight();
		final int textWidth = fontMetrics.stringWidth(text);

		graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		if (centered) {
			// Centering ignores the given x and y. The baseline is placed so the glyph's
			// ascent-to-descent span sits around the middle. For example, with height 32, ascent
			// 12 and descent 3, the baseline is (32 + 12) / 2 - 3 = 19.
			x = (bufferedImage.getWidth() - textWidth) / 2;
			y = (bufferedImage.getHeight() + fontMetrics.getAscent()) / 2 - fontMetrics.getDescent();
		} else {
			// drawString takes a baseline, so y is treated as the top of the text and moved down
			// by one line height.
			y += textHeight;
		}

		graphics2D.setColor(this.color);
		graphics2D.drawString(text, x, y);

		// The text is drawn into the buffered image before it is rewrapped as the new icon.
		graphics2D.dispose();
		this.imageIcon = new ImageIcon(bufferedImage);
		return this;
	}

	public MagicIcon addText(final String text, final int x, final int y) {
		return this.addText(text, x, y, false);
	}

	public MagicIcon addText(final String text) {
		return this.addText(text, 0, 0, true);
	}

	public boolean writeToFile(final File file) {
		try {
			return ImageIO.write(ImageUtils.getBufferedImage(this.imageIcon.getImage()), "PNG", file);
		} catch (final IOException e) {
			// Write errors are reported as false, not thrown.
			return false;
		}
	}

	public String base64url() {
		final byte[] imageBytes = ImageUtils.getImgBytes(this.imageIcon.getImage());
		final Base64 base64 = new Base64();
		// The prefix declares PNG, so the result can be used directly as an image URL.
		return "data:image/png;base64," + new String(base64.encode(imageBytes));
	}

	public ImageIcon imageIcon() {
		return this.imageIcon;
	}

	public MagicIcon copy() {
		try {
			// super.clone copies the font settings and color. Replacing imageIcon gives the clone
			// its own icon instead of sharing this one.
			final MagicIcon clone = (MagicIcon) super.clone();
			clone.imageIcon = new ImageIcon(ImageUtils.deepCopy(ImageUtils.getBufferedImage(this.imageIcon.getImage())));
			return clone;
		} catch (final CloneNotSupportedException e) {
			throw new RuntimeException("Clone not supported", e);
		}
	}

	/**
	 * Macht dieses Icon zu einem Report Image, welches man an die FirstSpiriy
	 * API geben kan
	 */
	@Deprecated
	public de.galbevo.firstspirit.client.plugin.report.Image<?> forContext(final BaseContext context) {
		return this.getReportImage(context);
	}

	/**
	 * Macht dieses Icon zu einem Report Image, welches man an die FirstSpiriy
	 * API geben kan
	 */
	public de.galbevo.firstspirit.client.plugin.report.Image<?> getReportImage(final BaseContext context) {
		// WebEdit receives the image as a data URL. Other environments get the Swing icon itself.
		if (context.is(BaseContext.Env.WEBEDIT)) {
			return de.galbevo.firstspirit.client.plugin.report.Image.Factory.fromUrl(this.base64url());
		} else {
			return de.galbevo.firstspirit.client.plugin.report.Image.Factory.fromIcon(this.imageIcon());
		}
	}

	/**
	 * Macht dieses Icon zu einem Report Image, welches man an die FirstSpiriy
	 * API geben kan
	 */
	@Deprecated
	public de.galbevo.firstspirit.client.plugin.report.Image<?> forReportIcon(final BaseContext context, final boolean active) {
		if (context.is(BaseContext.Env.WEBEDIT)) {
			if (active) {
				// Tinting works on a copy so this icon is left unchanged. In WebEdit the active
				// state is tinted; outside WebEdit the inactive state is tinted.
				return de.galbevo.firstspirit.client.plugin.report.Image.Factory.fromUrl(this.copy().multiply(MagicIcon.COLOR_BLACKBERRY).base64url());
			} else {
				return de.galbevo.firstspirit.client.plugin.report.Image.Factory.fromUrl(this.base64url());
			}
		} else {
			if (active) {
				return de.galbevo.firstspirit.client.plugin.report.Image.Factory.fromIcon(this.imageIcon());
			} else {
				return de.galbevo.firstspirit.client.plugin.report.Image.Factory.fromIcon(this.copy().multiply(MagicIcon.COLOR_GREY).imageIcon());
			}
		}
	}

	public de.galbevo.firstspirit.agency.Image<?> getImage(final BaseContext context) {
		// This throws if the context cannot supply an ImageAgent.
		final ImageAgent imageAgent = context.requireSpecialist(ImageAgent.TYPE);
		if (context.is(BaseContext.Env.WEBEDIT)) {
			return imageAgent.getImageFromUrl(this.base64url());
		} else {
			return imageAgent.getImageFromIcon(this.imageIcon());
		}
	}

	@Override
	public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
		this.imageIcon().paintIcon(c, g, x, y);
	}

	@Override
	public int getIconWidth() {
		return this.imageIcon.getIconWidth();
	}

	@Override
	public int getIconHeight() {
		return this.imageIcon.getIconHeight();
	}
}
