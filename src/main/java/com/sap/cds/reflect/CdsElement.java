package com.sap.cds.reflect;

import java.util.Optional;

/**
 * Arbitrary element
 * <p>
 * 
 * <pre>
 * element {
 *          doc?          : String;
 *          kind          : String enum {
 *                             element;
 *                             $tableAlias
 *                         };
 *          name          : String;
 *          key?          : Boolean;
 *          type          : String;
 *          target?       : FQN;
 *          cardinality?  : Cardinality;
 *          on?           : [ Expression | Operator (props ...) ];
 *      }
 * </pre>
 */
public interface CdsElement extends CdsAnnotatable {
	String getName();

	/**
	 * Uses a colon, not a dot, between the declaring type's name and the element name, e.g.
	 * "my.Books:title". The declaring type must not be null.
	 */
	default String getQualifiedName() {
		CdsDefinition parent = getDeclaringType();
		return parent.getQualifiedName() + ":" + getName();
	}

	/**
	 * Returns the type of this element.
	 *
	 * @return the type of this element
	 */
	<T extends CdsType> T getType();

	/**
	 * Returns the definition where this element is a part of.
	 * 
	 * @return the declaring type of this element
	 */
	<T extends CdsDefinition> T getDeclaringType();

	boolean isKey();

	boolean isVirtual();

	boolean isUnique();

	boolean isNotNull();

	boolean isLocalized();

	Optional<Object> defaultValue();

	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}
}
