package com.sap.cds.ql;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The element name that an accessor method reads or writes, or the qualified name of the entity
 * that an entity interface stands for.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface CdsName {

	// Runtime retention is needed because StructuredTypeProxy reads it by reflection.
	String value();

}
