/*
 * Checks that CQL.copy without a modifier reproduces statements that use a wide range of tokens,
 * by comparing each statement's CQN JSON with its copy's. The first select combines arithmetic,
 * count, expand, inline, all, functions, session values, exists, typed parameters, group, having,
 * search, lock, order and limit. The second is a distinct select from a subquery with inline
 * count.
 */
package com.sap.cds.ql.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnStatement;

class ExpressionVisitorTest {

	/** Every kind of token is rebuilt from the visitor's stack; a plain copy must write the same CQN. */
	@Test
	void plainCopyWritesSameCqn() {
		List<CqnStatement> statements = List.of(
				Select.from("my.bookshop.Books")
						.columns(b -> b.get("ID").as("id"), b -> b.get("price").plus(1).times(b.get("stock")).as("v"),
								b -> CQL.count().as("n"), b -> b.to("author").expand("name").limit(2).orderBy("name"),
								b -> b.to("author").inline("name"), b -> b._all())
						.where(b -> b.get("modifiedAt").le(CQL.now()).and(b.get("createdBy").eq(CQL.userId()))
								.and(b.get("genre").in(1, 2).or(CQL.contains(b.get("title"), CQL.val("a"), true)))
								.and(CQL.not(b.get("descr").isNotNull()), b.to("author").anyMatch(a -> a.get("name").eq("x")),
										b.exists(o -> Select.from("my.bookshop.Authors").where(a -> a.get("ID").eq(o.get("author_ID")))),
										b.get("ID").eq(CQL.param("id").type("cds.Integer"))))
						.groupBy(b -> b.get("ID")).having(b -> CQL.count().gt(1L)).search("poe").lock(CqnLock.Mode.SHARED, 3)
						.orderBy(b -> b.get("title").descNullsFirst()).limit(5, 1),
				Select.from(Select.from("my.bookshop.Books").columns("title")).distinct().inlineCount());
		// Comparing JSON text checks the whole tree at once, including token order.
		for (CqnStatement s : statements) {
			assertEquals(s.toJson(), CQL.copy(s).toJson());
		}
	}

}
