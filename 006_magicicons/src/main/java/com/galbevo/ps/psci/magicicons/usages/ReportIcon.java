package com.galbevo.ps.psci.magicicons.usages;

import com.galbevo.ps.psci.magicicons.MagicIcon;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.agency.Image;

/**
 * Report and set icons of 19 x 19 pixels with an active and an inactive variant.
 * <p>
 * In the {@code BaseContext.Env.WEBEDIT} environment the active icon is colorized in blackberry and the inactive
 * icon stays white. In other environments the active icon stays white and the inactive icon is colorized in grey.
 *
 */
public class ReportIcon {
    private Image<?> active;
    private Image<?> inactive;
    public static final int HEIGHT = 19;
    public static final int WIDTH = 19;

    private ReportIcon() {}

    /**
     * Creates a {@link ReportIcon} instance.
     * <p>
     * Scales the {@link MagicIcon} to a size of 19 x 19 pixels.
     *
     * @param baseIcon           the base {@link MagicIcon}
     * @param context            the {@link BaseContext} for which to create the {@link ReportIcon}.
     * @return the {@link ReportIcon}.
     */
    public static ReportIcon create(final MagicIcon baseIcon, final BaseContext context) {
        ReportIcon icon = new ReportIcon();

        // White and fitted once; both variants derive from this base, which is never multiplied
        // itself.
        MagicIcon base = baseIcon.copy()
                .white()
                .fit(WIDTH, HEIGHT);

        // WEBEDIT flips the roles: there the plain white base is the inactive icon, elsewhere it
        // is the active one.
        if(context.is(BaseContext.Env.WEBEDIT)) {
            // multiply only ever runs on base.copy(), never on base, which the other variant uses
            // as it is.
            icon.active = base.copy().multiply(MagicIcon.COLOR_BLACKBERRY).getImage(context);
            icon.inactive = base.getImage(context);
        } else {
            icon.active = base.getImage(context);
            icon.inactive = base.copy().multiply(MagicIcon.COLOR_GREY).getImage(context);
        }

        return icon;
    }

    /**
     * Returns the scaled image colorized for the respecting environment.
     *
     * @param active             the icon status (whether icon shows active report or set interpretation).
     * @return the {@link Image}.
     */
    public Image<?> getIcon(final boolean active) {
        return active ? this.active : this.inactive;
    }
}
