package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

import com.sap.cds.ql.cqn.CqnSelect;

/**
 * An entity or view.
 */
public interface CdsEntity extends CdsStructuredType {
	boolean isAbstract();

	boolean isView();

	boolean isProjection();

	/**
	 * Returns the query of a view.
	 * 
	 * @return the query, or an empty Optional if this is no view
	 */
	Optional<CqnSelect> query();

	Stream<CdsParameter> params();

	Stream<CdsAction> actions();

	/**
	 * Returns the bound action with the given name.
	 * 
	 * @param name the action name
	 * @return the action
	 * @throws CdsOperationNotFoundException if there is no such action
	 */
	CdsAction getAction(String name);

	/**
	 * Returns an empty Optional where getAction throws CdsOperationNotFoundException.
	 */
	Optional<CdsAction> findAction(String name);

	Stream<CdsFunction> functions();

	/**
	 * Returns the bound function with the given name.
	 * 
	 * @param name the function name
	 * @return the function
	 * @throws CdsOperationNotFoundException if there is no such function
	 */
	CdsFunction getFunction(String name);

	/**
	 * Returns an empty Optional where getFunction throws CdsOperationNotFoundException.
	 */
	Optional<CdsFunction> findFunction(String name);

	/**
	 * Views and projections report ENTITY too; use isView or isProjection to tell them apart.
	 */
	@Override
	default CdsKind getKind() {
		return CdsKind.ENTITY;
	}

	@Override
	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}
}
