package com.sap.cds.reflect;

/**
 * Type
 * <p>
 * 
 * <pre>
 * type {
 *          doc?       : String | Object;
 *          kind       : String enum { type, bound function, bound action,
 *                       event, entity, view };
 *          name       : String;
 *          type       : String; // FQN
 *          default?   : { val | ref | func };
 *          elements?  : { [(String | Numeric)] : element };
 *          keys?      : { [(String | Numeric)] : element };
 *          params?    : def;
 *      } 
 * | simpleType;
 * </pre>
 */
public interface CdsType extends CdsDefinition {
	
	/**
	 * Every check defaults to false; subtypes override only the traits they have.
	 */
	default boolean isSimple() {
		return false;
	}
	
	default boolean isStructured() {
		return false;
	}
	
	default boolean isAssociation() {
		return false;
	}
	
	default boolean isEnum() {
		return false;
	}
	
	default boolean isArrayed() {
		return false;
	}
	
	/**
	 * False by default; which implementations override it is not shown here.
	 */
	default boolean isSimpleType(CdsBaseType baseType) {
		return false;
	}
}
