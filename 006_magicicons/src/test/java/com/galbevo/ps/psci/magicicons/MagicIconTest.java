/*
 * Checks MagicIcon's factories, size operations, colour filters, overlays, text drawing and
 * outputs, and the usage classes built on it, mostly by reading single ARGB pixels back.
 * Operations called on an icon can change that icon, so tests start from a fresh icon() or work on
 * copy() and then check that the source is unchanged. pixel() reads through
 * ImageUtils.getBufferedImage, so every value is a non-premultiplied ARGB int. WEB and DESKTOP
 * differ only in environment, which lets the host-image tests compare the data URL form with the
 * ImageIcon form.
 */
package com.galbevo.ps.psci.magicicons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galbevo.ps.psci.magicicons.usages.CachedIcon;
import com.galbevo.ps.psci.magicicons.usages.ItemIcon;
import com.galbevo.ps.psci.magicicons.usages.ReportIcon;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.agency.ImageAgent;
import de.galbevo.standin.Broker;
import de.galbevo.standin.Images;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MagicIconTest {
	/**
	 * Each context carries its own Images instance under ImageAgent.TYPE; for WEBEDIT the image
	 * methods below return the data URL string.
	 */
	static final BaseContext WEB = new Broker(BaseContext.Env.WEBEDIT).put(ImageAgent.TYPE, new Images());
	static final BaseContext DESKTOP = new Broker(BaseContext.Env.DESKTOP).put(ImageAgent.TYPE, new Images());

	/** 40x20: the left half half-transparent red, the right half opaque white. */
	static MagicIcon icon() {
		// Column 20 splits the halves: 0x80FF0000 has alpha 128 and pure red, 0xFFFFFFFF is opaque
		// white.
		final BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 20; y++) {
				image.setRGB(x, y, x < 20 ? 0x80FF0000 : 0xFFFFFFFF);
			}
		}
		return MagicIcon.fromImage(image);
	}

	static int pixel(MagicIcon icon, int x, int y) {
		// Redraws onto a new ARGB image so that getRGB returns the same ints setRGB stored, for
		// example 0x80FF0000 at 0,0.
		return ImageUtils.getBufferedImage(icon.imageIcon().getImage()).getRGB(x, y);
	}

	static String size(Icon icon) {
		return icon.getIconWidth() + "x" + icon.getIconHeight();
	}

	@Test
	void creates(@TempDir Path tmp) throws Exception {
		// A missing resource throws IllegalArgumentException, while fromUrl below returns null for
		// a missing file, a string that is not a URL, or a file that is not an image.
		final MagicIcon resource = MagicIcon.fromResource(MagicIconTest.class, "disc.png");
		assertEquals("64x64", size(resource));
		assertThrows(IllegalArgumentException.class, () -> MagicIcon.fromResource(MagicIconTest.class, "none.png"));
		final File file = tmp.resolve("icon.png").toFile();
		assertTrue(icon().writeToFile(file));
		// A round trip through a PNG file keeps the half alpha of the left half.
		assertEquals(0x80FF0000, pixel(MagicIcon.fromFile(file), 0, 0));
		assertEquals("40x20", size(MagicIcon.fromUrl(file.toURI().toURL())));
		assertEquals("40x20", size(MagicIcon.fromBytes(Files.readAllBytes(file.toPath()))));
		assertNull(MagicIcon.fromUrl(tmp.resolve("none.png").toUri().toString()));
		assertNull(MagicIcon.fromUrl("no url"));
		assertNull(MagicIcon.fromUrl(Files.writeString(tmp.resolve("text.png"), "no image").toUri().toURL()));
		// blank() is fully transparent, so the pixel is 0; blank(Color.GREEN) is opaque green.
		assertEquals(0, pixel(MagicIcon.blank(), 0, 0));
		assertEquals(0xFF00FF00, pixel(MagicIcon.blank(Color.GREEN), 0, 0));
	}

	@Test
	void sizes() {
		// A zero side is free: fit(0, 10) scales the height 20 to 10, giving 20x10; fit(80, 0)
		// does not enlarge unless the third argument is true, which gives 80x40; fit(30, 30) is
		// limited by width, 30/40 = 0.75, giving 30x15.
		assertEquals("20x10", size(icon().fit(0, 10)));
		assertEquals("40x20", size(icon().fit(80, 0)));
		assertEquals("80x40", size(icon().fit(80, 0, true)));
		assertEquals("30x15", size(icon().fit(30, 30)));
		// 0.25 times 40x20 is 10x5.
		assertEquals("10x5", size(icon().scale(0.25)));
		// resize with one zero side keeps the ratio, 60 wide gives 30 high; with both sides given
		// it stretches to exactly 10x20.
		assertEquals("60x30", size(icon().resize(60, 0)));
		assertEquals("10x20", size(icon().resize(10, 20)));
		// crop(x, y, width, height) takes columns 15 to 24, so crop column 4 is source column 19
		// (red) and column 5 is source column 20 (white); rows past the source's 20 are padded
		// transparent.
		final MagicIcon crop = icon().crop(15, 0, 10, 30);
		assertEquals("10x30", size(crop));
		assertEquals(0x80FF0000, pixel(crop, 4, 0));
		assertEquals(0xFFFFFFFF, pixel(crop, 5, 0));
		assertEquals(0, pixel(crop, 5, 25));
		// Both sides zero, or any negative side, is rejected.
		assertThrows(IllegalArgumentException.class, () -> icon().fit(0, 0));
		assertThrows(IllegalArgumentException.class, () -> icon().fit(-1, 5));
		assertThrows(IllegalArgumentException.class, () -> icon().resize(0, 0));
		assertThrows(IllegalArgumentException.class, () -> icon().resize(5, -1));
	}

	@Test
	void coloursKeepAlpha() {
		// multiply scales each channel: red 255 times 128/255 gives 0x80, and alpha stays 0x80;
		// invert turns 0xFF0000 into 0x00FFFF and opaque white into opaque black.
		assertEquals(0x80800000, pixel(icon().multiply(new Color(128, 0, 0)), 0, 0));
		assertEquals(0x8000FFFF, pixel(icon().invert(), 0, 0));
		assertEquals(0xFF000000, pixel(icon().invert(), 30, 0));
		// Grey keeps alpha and gives red three equal channels between 80 and 90.
		final int grey = pixel(icon().grey(), 0, 0);
		assertEquals(0x80, grey >>> 24);
		assertTrue((grey & 0xFF) > 80 && (grey & 0xFF) < 90 && (grey & 0xFF) == (grey >> 8 & 0xFF) && (grey & 0xFF) == (grey >> 16 & 0xFF));
		// white() sets the colour to white but keeps each pixel's alpha.
		assertEquals(0x80FFFFFF, pixel(icon().white(), 0, 0));
		// A null colour leaves the pixel unchanged.
		assertEquals(0x80FF0000, pixel(icon().multiply(null), 0, 0));
	}

	@Test
	void overlaysGrowTheCanvas() {
		// The 10x10 blue square placed at 35,15 reaches 45,25, so the canvas grows to 45x25; 44,0
		// is outside both images and stays transparent.
		final MagicIcon overlaid = icon().overlay(MagicIcon.blank(Color.BLUE).resize(10, 10), 35, 15);
		assertEquals("45x25", size(overlaid));
		assertEquals(0xFF0000FF, pixel(overlaid, 44, 24));
		assertEquals(0, pixel(overlaid, 44, 0));
		// The blank canvas takes on the overlaid icon's size, and the white corner shows through.
		final MagicIcon onBlank = MagicIcon.blank().overlay(icon());
		assertEquals("40x20", size(onBlank));
		assertEquals(0xFFFFFFFF, pixel(onBlank, 39, 19));
	}

	/** The columns of the icon with pixels that are not white. */
	static List<Integer> drawnColumns(MagicIcon icon) {
		// Columns are scanned from left to right and each is added once, so the list is ascending
		// and its first and last entries bound the drawn text.
		final List<Integer> columns = new ArrayList<>();
		for (int x = 0; x < icon.getIconWidth(); x++) {
			for (int y = 0; y < icon.getIconHeight(); y++) {
				if (pixel(icon, x, y) != 0xFFFFFFFF && !columns.contains(x)) {
					columns.add(x);
				}
			}
		}
		return columns;
	}

	@Test
	void text() {
		// A 60x30 opaque white canvas; each case draws on a copy, and the last assertion checks
		// that the canvas stays white.
		final MagicIcon white = MagicIcon.blank(Color.WHITE).resize(60, 30);
		final List<Integer> centered = drawnColumns(white.copy().setDrawColor(Color.BLACK).setFontSize(20).addText("XX"));
		// Centred XX starts between columns 5 and 30 and ends past the middle column 30.
		assertTrue(centered.get(0) > 5 && centered.get(0) < 30 && centered.get(centered.size() - 1) > 30, centered.toString());
		// Text placed at x 40 draws nothing left of column 40.
		final List<Integer> placed = drawnColumns(white.copy().setDrawColor(Color.BLACK).setFontStyle(MagicIcon.FontStyle.BOLD)
			.addText("X", 40, 0));
		assertTrue(!placed.isEmpty() && placed.get(0) >= 40, placed.toString());
		assertEquals(0xFFFFFFFF, pixel(white, 50, 10));
	}

	@Test
	void outputs() throws Exception {
		final MagicIcon icon = icon();
		// The prefix data:image/png;base64, has 22 characters, so substring(22) is the Base64 PNG
		// payload.
		final String url = icon.base64url();
		assertTrue(url.startsWith("data:image/png;base64,"));
		final BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(url.substring(22))));
		assertEquals(0x80FF0000, decoded.getRGB(0, 0));
		// Changes to the copy leave the source's size and pixels as they were.
		final MagicIcon copy = icon.copy().grey().resize(4, 4);
		assertEquals("4x4", size(copy));
		assertEquals("40x20", size(icon));
		assertEquals(0x80FF0000, pixel(icon, 0, 0));
		final BufferedImage canvas = new BufferedImage(50, 30, BufferedImage.TYPE_INT_ARGB);
		// Painted at 10,10 onto 50x30, the icon covers columns 10 to 49 and rows 10 to 29, so
		// 49,29 is its white corner and 9,9 stays empty.
		icon.paintIcon(null, canvas.getGraphics(), 10, 10);
		assertEquals(0xFFFFFFFF, canvas.getRGB(49, 29));
		assertEquals(0, canvas.getRGB(9, 9));
	}

	@Test
	void hostImages() {
		final MagicIcon icon = icon();
		// On the web context the source is the data URL string; on the desktop context it is the
		// very ImageIcon that the icon holds.
		assertEquals(icon.base64url(), icon.getReportImage(WEB).getSource());
		assertSame(icon.imageIcon(), icon.getReportImage(DESKTOP).getSource());
		assertEquals(icon.base64url(), icon.forContext(WEB).getSource());
		assertEquals(icon.base64url(), icon.getImage(WEB).getSource());
		assertSame(icon.imageIcon(), icon.getImage(DESKTOP).getSource());
		// On the web an active report icon is tinted with COLOR_BLACKBERRY and an inactive one is
		// plain; on the desktop the active one is the icon itself and the inactive one is a greyed
		// copy, where white becomes 0xFF6E6E6E while the source keeps its white.
		assertEquals(icon.copy().multiply(MagicIcon.COLOR_BLACKBERRY).base64url(), icon.forReportIcon(WEB, true).getSource());
		assertEquals(icon.base64url(), icon.forReportIcon(WEB, false).getSource());
		assertSame(icon.imageIcon(), icon.forReportIcon(DESKTOP, true).getSource());
		final Icon inactive = (Icon) icon.forReportIcon(DESKTOP, false).getSource();
		assertEquals(0xFF6E6E6E, ImageUtils.getBufferedImage(((ImageIcon) inactive).getImage()).getRGB(30, 0));
		assertEquals(0xFFFFFFFF, pixel(icon, 30, 0));
	}

	@Test
	void usages() {
		final MagicIcon icon = icon();
		final ItemIcon item = ItemIcon.create(icon);
		// The item icon is whitened and fitted to height 19, so 40x20 becomes 38x19.
		assertEquals(icon.copy().white().fit(0, 19).base64url(), item.contentCreatorUrl());
		assertEquals("38x19", size(item.siteArchitectIcon()));

		final ReportIcon web = ReportIcon.create(icon, WEB);
		// The web report icon is whitened and fitted into 19x19; the desktop one, fitted to width
		// 19, turns 40x20 into 19x10.
		final MagicIcon base = icon.copy().white().fit(19, 19);
		assertEquals(base.base64url(), web.getIcon(false).getSource());
		assertEquals(base.copy().multiply(MagicIcon.COLOR_BLACKBERRY).base64url(), web.getIcon(true).getSource());
		final ReportIcon desktop = ReportIcon.create(icon, DESKTOP);
		assertEquals("19x10", size((Icon) desktop.getIcon(true).getSource()));
		assertInstanceOf(Icon.class, desktop.getIcon(false).getSource());

		// The cached icon keeps the state at creation: greying the source afterwards does not
		// change it, and repeated getImage(WEB) calls return the same object.
		final CachedIcon cached = CachedIcon.create(icon);
		icon.grey();
		assertSame(cached.getImage(WEB), cached.getImage(WEB));
		assertEquals(icon().base64url(), cached.getImage(WEB).getSource());
		assertEquals(icon().base64url(), cached.base64url());
		assertInstanceOf(Icon.class, cached.getImage(DESKTOP).getSource());
		assertEquals("40x20", size(cached.getIcon()));
	}
}
