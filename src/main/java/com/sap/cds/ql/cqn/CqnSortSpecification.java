package com.sap.cds.ql.cqn;

/**
 * A sort specification of an order by clause.
 */
public interface CqnSortSpecification extends CqnToken {

	CqnValue value();

	Order order();

	@Override
	default void accept(CqnVisitor visitor) {
		value().accept(visitor);
		visitor.visit(this);
	}

	/**
	 * The sort order. ASC sorts nulls first and DESC sorts nulls last.
	 */
	enum Order {
		ASC, ASC_NULLS_LAST, DESC, DESC_NULLS_FIRST;

		/**
		 * Gives the order for the CQN "sort" and "nulls" values.
		 * 
		 * @param sort  "asc" or "desc"; null means "asc"
		 * @param nulls "first" or "last"; may be null
		 * @return the order
		 */
		public static Order valueOf(String sort, String nulls) {
			// Anything but "desc", including null, sorts ascending. For example, ("DESC", "first")
			// gives DESC_NULLS_FIRST, and (null, "last") gives ASC_NULLS_LAST.
			if ("desc".equalsIgnoreCase(sort)) {
				return "first".equalsIgnoreCase(nulls) ? DESC_NULLS_FIRST : DESC;
			}
			// A nulls value other than "last" keeps the default placement.
			return "last".equalsIgnoreCase(nulls) ? ASC_NULLS_LAST : ASC;
		}
	}

}
