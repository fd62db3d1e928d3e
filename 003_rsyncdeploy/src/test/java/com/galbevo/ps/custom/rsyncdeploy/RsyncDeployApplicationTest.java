/*
 * Checks RsyncDeployApplication's task type: English and German names, a German description, a
 * 16-pixel icon from the IconProviding aspect, applicability, the name given to fresh data, and
 * the executor type.
 */
package com.galbevo.ps.custom.rsyncdeploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galbevo.firstspirit.scheduling.aspects.IconProviding;

import java.util.Locale;

import javax.swing.Icon;

import org.junit.jupiter.api.Test;

class RsyncDeployApplicationTest {
	private final RsyncDeployApplication application = new RsyncDeployApplication();

	@Test
	void describesTheTaskType() {
		assertEquals("rsync Deployment", application.getName(Locale.ENGLISH));
		assertEquals("rsync-Deployment", application.getName(Locale.GERMAN));
		assertTrue(application.getDescription(Locale.GERMAN).startsWith("Kopiert"));
		final Icon icon = application.getAspect(IconProviding.TYPE).getIcon();
		assertEquals(16, icon.getIconWidth());
		// Applicability follows the boolean the given lambda returns.
		assertTrue(application.isApplicable(() -> true));
		assertFalse(application.isApplicable(() -> false));
		assertEquals("rsync-Deployment", application.createData().getName());
		assertInstanceOf(RsyncDeployExecutor.class, application.getExecutor());
	}
}
