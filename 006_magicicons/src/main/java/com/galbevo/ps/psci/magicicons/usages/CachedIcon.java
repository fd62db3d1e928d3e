package com.galbevo.ps.psci.magicicons.usages;

import com.galbevo.ps.psci.magicicons.MagicIcon;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.agency.Image;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

/**
 * Caches the {@link Image} created from a {@link MagicIcon} as well as its base64 representation, so that repeated
 * calls return the same instances instead of creating new ones.
 * <p>
 * One {@link Image} is kept for the {@code BaseContext.Env.WEBEDIT} environment and one for all other environments.
 *
 */
public class CachedIcon {
    /**
     * Keyed by whether the context is WEBEDIT, so the map never holds more than two images.
     */
    private final Map<Boolean, Image<?>> images = new HashMap<>();
    private String base64url;
    private final MagicIcon baseIcon;

    private CachedIcon(final MagicIcon icon) {
        baseIcon = icon.copy();
    }

    /**
     * Creates a new CachedIcon from a copy of the given {@link MagicIcon}. The image and the base64 representation
     * are created lazily on first access.
     *
     * @param icon the {@link MagicIcon}.
     * @return the {@link CachedIcon} instance.
     */
    public static CachedIcon create(final MagicIcon icon) {
        return new CachedIcon(icon);
    }

    /**
     * Returns the {@link Image} for the respecting environment.
     * <p>
     * The {@link Image} is stored in the cache map so that each environment (web edit or not) has its own
     * {@link Image} instance.
     *
     * @param context the {@link BaseContext}.
     * @return the {@link Image}.
     */
    public Image<?> getImage(final BaseContext context) {
        Boolean isWebEdit = context.is(BaseContext.Env.WEBEDIT);
        if(!images.containsKey(isWebEdit)) {
            // The first context seen for an environment decides its image; later contexts with the
            // same WEBEDIT flag get that image back. Each build starts from its own copy of
            // baseIcon.
            images.put(isWebEdit, this.baseIcon.copy().getImage(context));
        }

        return images.get(isWebEdit);
    }

    /**
     * Returns the {@link Icon} of the base {@link MagicIcon}.
     *
     * @return the {@link Icon}.
     */
    public Icon getIcon() {
        return baseIcon.imageIcon();
    }

    /**
     * Returns the base64 representation of the created {@link MagicIcon}.
     *
     * @return the base64 representation of the {@link MagicIcon}.
     */
    public String base64url() {
        // Computed once and then reused; if base64url() returned null, it would be computed again
        // on the next call.
        if(base64url == null) {
            base64url = baseIcon.base64url();
        }

        return base64url;
    }
}
