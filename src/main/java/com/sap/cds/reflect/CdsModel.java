package com.sap.cds.reflect;

import java.io.InputStream;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * A CDS model read from CSN. Every get method throws {@link CdsDefinitionNotFoundException} for an
 * unknown qualified name; every find method returns an empty Optional instead.
 */
public interface CdsModel {
	/**
	 * Returns the annotations of a context or namespace.
	 * 
	 * @param namespace the qualified name of the context
	 * @return the annotations, empty for an unknown namespace
	 */
	Stream<CdsAnnotation<?>> annotations(String namespace);

	Stream<CdsService> services();

	/**
	 * Looks up by qualified name; for a service, getName gives only the part after the last dot.
	 */
	CdsService getService(String qualifiedName);

	Optional<CdsService> findService(String qualifiedName);

	/**
	 * Returns the types, aspects included.
	 * 
	 * @return the types
	 */
	Stream<CdsType> types();

	<T extends CdsType> T getType(String qualifiedName);

	<T extends CdsType> Optional<T> findType(String qualifiedName);

	Stream<CdsEntity> entities();

	/**
	 * Views and projections are entities too, so they are found here.
	 */
	CdsEntity getEntity(String qualifiedName);

	Optional<CdsEntity> findEntity(String qualifiedName);

	Stream<CdsAction> actions();

	CdsAction getAction(String qualifiedName);

	Optional<CdsAction> findAction(String qualifiedName);

	Stream<CdsFunction> functions();

	CdsFunction getFunction(String qualifiedName);

	Optional<CdsFunction> findFunction(String qualifiedName);

	Stream<CdsEvent> events();

	CdsEvent getEvent(String qualifiedName);

	Optional<CdsEvent> findEvent(String qualifiedName);

	Stream<CdsStructuredType> structuredTypes();

	CdsStructuredType getStructuredType(String qualifiedName);

	Optional<CdsStructuredType> findStructuredType(String qualifiedName);

	/**
	 * Aspects are built as structured types whose kind is ASPECT.
	 */
	Stream<CdsStructuredType> aspects();

	CdsStructuredType getAspect(String qualifiedName);

	Optional<CdsStructuredType> findAspect(String qualifiedName);

	/**
	 * Returns a meta value of the CSN, e.g. "creator" or "version".
	 * 
	 * @param key the meta key
	 * @return the value, or null
	 */
	<T> T getMeta(String key);

	/**
	 * Returns the CSN version.
	 * 
	 * @return the version, or null
	 */
	String getVersion();

	/**
	 * Reads a CdsModel from CSN.
	 */
	interface Reader {
		/**
		 * Both overloads take the same CSN JSON, one from a stream and one from a string.
		 */
		CdsModel readCsn(InputStream is);

		CdsModel readCsn(String csn);
	}
}
