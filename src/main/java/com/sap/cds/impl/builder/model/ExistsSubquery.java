package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.cqn.CqnExistsSubquery;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.stream.Stream;

/**
 * EXISTS over a subquery, written as tokens: "exists", subquery.
 */
public class ExistsSubquery extends AbstractPredicate implements CqnExistsSubquery {

	private final CqnSelect subquery;
	/**
	 * Opaque reference to the outer query, set by whoever needs it; null by default.
	 */
	private Object outer;

	public ExistsSubquery(CqnSelect subquery) {
		this.subquery = subquery;
	}

	@Override
	public CqnSelect subquery() {
		return subquery;
	}

	public Object getOuter() {
		return outer;
	}

	/**
	 * Not used by tokens(), so it never appears in the written form.
	 */
	public void setOuter(Object outer) {
		this.outer = outer;
	}

	@Override
	public Stream<CqnToken> tokens() {
		// The subquery stays one token and is not split into its parts.
		return Stream.of(CqnPlainImpl.plain("exists"), subquery);
	}

}
