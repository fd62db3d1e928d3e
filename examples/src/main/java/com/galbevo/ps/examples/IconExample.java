/*
 * Reads the PNG named by the first argument into a MagicIcon and runs a list of operations on it.
 * Each operation starts from icon.copy(), and each result is written as a PNG into the output
 * folder with its size. Then it prints a data URL of a 16x16 fit. It also builds two Broker
 * contexts, web edit and desktop, each with an Images agent under ImageAgent.TYPE, and prints what
 * the item, report and cached icons return in each.
 */
package com.galbevo.ps.examples;

import com.galbevo.ps.psci.magicicons.MagicIcon;
import com.galbevo.ps.psci.magicicons.usages.CachedIcon;
import com.galbevo.ps.psci.magicicons.usages.ItemIcon;
import com.galbevo.ps.psci.magicicons.usages.ReportIcon;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.agency.ImageAgent;
import de.galbevo.standin.Broker;
import de.galbevo.standin.Images;

import java.awt.Color;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Icon;

/**
 * Shows the icon library on a PNG: writes what each operation makes of it as PNG files, prints its
 * data URL and what the item, report and cached icons give in the web client and in the desktop
 * client.
 * <p>
 * Arguments: the PNG file, the output folder (default "icons").
 */
public class IconExample {
	public static void main(String[] args) {
		// The first argument is required: without it args[0] throws ArrayIndexOutOfBoundsException
		// before anything is read.
		final MagicIcon icon = MagicIcon.fromFile(new File(args[0]));
		final File folder = new File(args.length > 1 ? args[1] : "icons");
		folder.mkdirs();
		final int width = icon.getIconWidth();
		final int height = icon.getIconHeight();
		System.out.println("Read " + args[0] + ": " + width + "x" + height);

		// A LinkedHashMap keeps insertion order, so the files are written and listed in the order
		// the entries are put here.
		final Map<String, MagicIcon> results = new LinkedHashMap<>();
		results.put("fit-32-wide", icon.copy().fit(32, 0));
		results.put("fit-256-upscaled", icon.copy().fit(256, 256, true));
		results.put("scale-half", icon.copy().scale(0.5));
		results.put("resize-64x16", icon.copy().resize(64, 16));
		// The arguments are a quarter and a half of each side, using integer division: a 100x80
		// icon gives 25, 20, 50, 40.
		results.put("crop-middle", icon.copy().crop(width / 4, height / 4, width / 2, height / 2));
		// The multiplication comes before the division: a 90x60 icon gets a 30x20 red blank at 75,
		// 50.
		results.put("overlay-corner", icon.copy().overlay(MagicIcon.blank(Color.RED).resize(width / 3, height / 3), width * 5 / 6, height * 5 / 6));
		results.put("multiply-blackberry", icon.copy().multiply(MagicIcon.COLOR_BLACKBERRY));
		results.put("invert", icon.copy().invert());
		results.put("grey", icon.copy().grey());
		results.put("white", icon.copy().white());
		// Colour, style and size are set before the addText they serve: "Hi" is added at size 24,
		// then the size drops to 12 before "corner" at 2, 2.
		results.put("text", icon.copy().fit(128, 128, true).setDrawColor(Color.BLUE).setFontStyle(MagicIcon.FontStyle.BOLD).setFontSize(24)
			.addText("Hi").setFontSize(12).addText("corner", 2, 2));
		for (Map.Entry<String, MagicIcon> result : results.entrySet()) {
			final File file = new File(folder, result.getKey() + ".png");
			// The printed size is the result's, read after its operations, not the size of the
			// source icon.
			System.out.println((result.getValue().writeToFile(file) ? "wrote " : "could not write ") + file + " ("
				+ result.getValue().getIconWidth() + "x" + result.getValue().getIconHeight() + ")");
		}
		System.out.println("Data URL of the icon at 16x16: " + icon.copy().fit(16, 16, true).base64url());

		// The two contexts differ only in their Env, and each gets its own Images instance as
		// image agent.
		final BaseContext webClient = new Broker(BaseContext.Env.WEBEDIT).put(ImageAgent.TYPE, new Images());
		final BaseContext desktop = new Broker(BaseContext.Env.DESKTOP).put(ImageAgent.TYPE, new Images());
		// The item icon is made once, outside the loop, because it takes no context; its web
		// client URL and desktop icon are both printed here.
		final ItemIcon item = ItemIcon.create(icon);
		System.out.println("Item icon: web client " + shorten(item.contentCreatorUrl()) + ", desktop " + describe(item.siteArchitectIcon()));
		for (BaseContext context : new BaseContext[] {webClient, desktop}) {
			// The label comes from the context's is(WEBEDIT), so any context that is not web edit
			// is called desktop.
			final String client = context.is(BaseContext.Env.WEBEDIT) ? "web client" : "desktop";
			final ReportIcon report = ReportIcon.create(icon, context);
			System.out.println("Report icon in the " + client + ": active " + describe(report.getIcon(true).getSource()) + ", inactive "
				+ describe(report.getIcon(false).getSource()));
			final CachedIcon cached = CachedIcon.create(icon);
			// This makes two more getImage calls and compares them by identity. It prints true
			// only when the same object comes back both times.
			System.out.println("Cached icon in the " + client + ": " + describe(cached.getImage(context).getSource()) + ", same image again: "
				+ (cached.getImage(context) == cached.getImage(context)));
		}
	}

	/**
	 * Any source that is not an Icon is cast to String. A null source passes the cast but then
	 * fails in shorten with a NullPointerException.
	 */
	private static String describe(Object source) {
		return source instanceof Icon ? "icon " + ((Icon) source).getIconWidth() + "x" + ((Icon) source).getIconHeight() : shorten((String) source);
	}

	/**
	 * This keeps at most 40 characters and appends the full length. A 100-character URL prints its
	 * first 40 and "... (100 characters)". A 10-character one prints whole, still followed by "...
	 * (10 characters)".
	 */
	private static String shorten(String url) {
		return url.substring(0, Math.min(url.length(), 40)) + "... (" + url.length() + " characters)";
	}
}
