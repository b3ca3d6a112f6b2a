package com.sap.cds.ql;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The dotted element path that an accessor method reads or writes; it takes precedence over
 * {@link CdsName}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface CdsPath {

	// A dotted path, e.g. "address.city"; runtime retention keeps it readable by reflection.
	String value();

}
