package com.sap.cds.ql.cqn;

/**
 * The star of a select list, which selects all elements.
 */
public interface CqnStar extends CqnSelectListItem {

	/**
	 * @return the star
	 */
	static CqnStar star() {
		return Star.STAR;
	}

	@Override
	default boolean isStar() {
		return true;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}

final class Star implements CqnStar {

	/**
	 * A single shared instance. The constructor is private, so star() always returns this object.
	 */
	static final CqnStar STAR = new Star();

	private Star() {
	}

	@Override
	public String toJson() {
		// Serialized as the JSON string "*".
		return "\"*\"";
	}

}
