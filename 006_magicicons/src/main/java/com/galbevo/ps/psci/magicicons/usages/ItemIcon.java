package com.galbevo.ps.psci.magicicons.usages;

import com.galbevo.ps.psci.magicicons.MagicIcon;

import javax.swing.Icon;

/**
 * Item icons for sets and reports, 19 pixels high.
 * <p>
 * On the content creator side a white base64 image is used. On the site architect side the white icon is
 * colorized in grey.
 *
 */
public class ItemIcon {
    public static final int HEIGHT = 19;
    /**
     * Both fields stay null until create fills them.
     */
    private Icon icon;
    private String url;

    /**
     * Creates a {@link ItemIcon} instance.
     * <p>
     * Scales the {@link MagicIcon} to a height of 19 pixels.
     *
     * @param baseIcon           the base {@link MagicIcon}.
     * @return the {@link ItemIcon}.
     */
    public static ItemIcon create(final MagicIcon baseIcon) {
        ItemIcon icon = new ItemIcon();

        // Each variant starts from its own copy of baseIcon, and only the site architect chain
        // applies the grey multiply.
        icon.url = baseIcon.copy()
                .white()
                .fit(0, HEIGHT)
                .base64url();

        icon.icon = baseIcon.copy()
                .white()
                .multiply(MagicIcon.COLOR_GREY)
                .fit(0, HEIGHT)
                .imageIcon();

        return icon;
    }

    /**
     * Returns a scaled content creator representation of the icon from the {@link MagicIcon}.
     *
     * @return the icon url in base64 encoding.
     */
    public String contentCreatorUrl() {
        return url;
    }

    /**
     * Returns a scaled icon for the site architect from the {@link MagicIcon}.
     *
     * @return the site architect icon.
     */
    public Icon siteArchitectIcon() {
        return icon;
    }
}
