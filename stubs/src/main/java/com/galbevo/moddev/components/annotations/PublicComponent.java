// Stand-in for the server's API, written from this project's callers.
package com.galbevo.moddev.components.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a class the server offers to templates and scripts under a name. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PublicComponent {
	String name();
}
