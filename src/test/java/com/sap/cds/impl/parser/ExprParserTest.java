/*
 * Tests parsing of CQN token arrays into predicate and value trees: precedence of not, and, or and
 * the arithmetic operators, grouping by parentheses, the in, between and is null forms,
 * parameters, EXISTS expressions, and search terms. Trees are compared through a compact string
 * form built by shape, and many cases also check that toJson writes the input back unchanged.
 */
package com.sap.cds.impl.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.sap.cds.impl.parser.search.SearchParser;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnInPredicate;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSearchPredicate;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

class ExprParserTest {

	/**
	 * Test JSON is written with single quotes; this turns them into double quotes.
	 */
	private static String cqn(String json) {
		return json.replace('\'', '"');
	}

	private static CqnPredicate where(String json) {
		return ExpressionParser.parsePredicate(cqn(json));
	}

	/** The parsed tree in short: connectives and negations as calls, values by name. */
	private static String shape(CqnToken t) {
		if (t instanceof CqnConnectivePredicate c) {
			return c.operator() + c.predicates().stream().map(ExprParserTest::shape).collect(Collectors.joining(",", "(", ")"));
		} else if (t instanceof CqnNegation n) {
			return "NOT(" + shape(n.predicate()) + ")";
		} else if (t instanceof CqnMatchPredicate m) {
			return m.quantifier() + "(" + m.ref().toJson() + "," + m.predicate().map(ExprParserTest::shape).orElse("") + ")";
		} else if (t instanceof CqnComparisonPredicate c) {
			return shape(c.left()) + " " + c.operator().symbol() + " " + shape(c.right());
		} else if (t instanceof CqnInPredicate in) {
			return shape(in.value()) + " in " + in.values().map(ExprParserTest::shape).collect(Collectors.toList());
		} else if (t instanceof CqnArithmeticExpression e) {
			return "(" + shape(e.left()) + e.operator().symbol() + shape(e.right()) + ")";
		} else if (t instanceof CqnElementRef r) {
			return r.segments().stream().map(s -> s.id()).collect(Collectors.joining("."));
		} else if (t instanceof CqnParameter p) {
			return ":" + p.name();
		} else if (t instanceof CqnValue v && v.isNullValue()) {
			return "null";
		} else if (t instanceof CqnLiteral<?> l) {
			return String.valueOf(l.value());
		} else if (t instanceof CqnSearchPredicate s) {
			return s.searchTerm();
		}
		return t.toJson();
	}

	@Test
	void andBindsBeforeOrUnlessParenthesesSayOtherwiseAndNotBindsTightest() {
		String a1 = "{'ref':['a']},'=',{'val':1}", b2 = "{'ref':['b']},'=',{'val':2}", c3 = "{'ref':['c']},'=',{'val':3}";
		// Each case pairs an input token array with the shape its parse must have.
		String[][] cases = {
				{ "[" + a1 + ",'or'," + b2 + ",'and'," + c3 + "]", "OR(a = 1,AND(b = 2,c = 3))" },
				{ "['('," + a1 + ",'or'," + b2 + ",')','and'," + c3 + "]", "AND(OR(a = 1,b = 2),c = 3)" },
				{ "['not'," + a1 + ",'and'," + b2 + "]", "AND(NOT(a = 1),b = 2)" },
				{ "['not','('," + a1 + ",'or'," + b2 + ",')']", "NOT(OR(a = 1,b = 2))" },
				{ "[" + a1 + ",'and','not','not'," + b2 + "]", "AND(a = 1,NOT(NOT(b = 2)))" } };
		for (String[] c : cases) {
			CqnPredicate p = where(c[0]);
			assertEquals(c[1], shape(p), c[0]);
		}
		// the writer's form comes back unchanged
		for (int i = 0; i < 4; i++) {
			assertEquals(cqn(cases[i][0]), where(cases[i][0]).toJson());
		}
		// "(" that groups a value, not predicates
		assertEquals("(a+b) = 3", shape(where("['(',{'ref':['a']},'+',{'ref':['b']},')','=',{'val':3}]")));
		// an xpr standing for a whole predicate, and NOT EXISTS read back as ALL without a second negation
		assertEquals("OR(ANY({\"ref\":[\"author\"]},),b = 2)", shape(where("[{'xpr':['EXISTS',{'ref':['author']}]},'or'," + b2 + "]")));
		// NOT EXISTS over books with filter not stock > 1 reads as ALL with filter stock > 1, and
		// still writes back as the original xpr.
		String all = "{'xpr':['NOT','EXISTS',{'ref':[{'id':'books','where':['not',{'ref':['stock']},'>',{'val':1}]}]}]}";
		assertEquals("ALL({\"ref\":[\"books\"]},stock > 1)", shape(where("[" + all + "]")));
		assertEquals(cqn(all), where("[" + all + "]").toJson());
	}

	@Test
	void valuesBindTimesBeforePlusFromTheLeft() {
		// The two minus signs group from the left as ((a-b)-c), times binds before plus, and the
		// unary minus before 2 stays as an xpr.
		String tokens = "[{'ref':['a']},'-',{'ref':['b']},'-',{'ref':['c']},'+',{'ref':['d']},'*','-',{'val':2}]";
		// Parses a single value rather than a predicate, from the tokens of the parsed JSON array.
		CqnToken value = new ExprParser().parseValue(ExpressionParser.tokens(JsonParser.parseJson(cqn(tokens))));
		assertEquals("(((a-b)-c)+(d*" + cqn("{'xpr':['-',{'val':2}]}))"), shape(value));
	}

	@Test
	void inBetweenIsNullAndParameters() {
		assertEquals("a in [1, x]", shape(where("[{'ref':['a']},'in',{'list':[{'val':1},{'val':'x'}]}]")));
		assertEquals("a in [1, 2]", shape(where("[{'ref':['a']},'in','(',{'val':1},',',{'val':2},')']")));
		// the "and" of between is not a conjunction
		CqnPredicate between = where("[{'ref':['a']},'between',{'val':1},'and',{'val':5},'and',{'ref':['b']},'=',{'val':2}]");
		assertEquals(2, ((CqnConnectivePredicate) between).predicates().size());
		assertEquals(cqn("['(',{'ref':['a']},'between',{'val':1},'and',{'val':5},')','and',{'ref':['b']},'=',{'val':2}]"),
				between.toJson());
		// The keyword null, a null value and the two-token "is not" all give the null-test forms.
		assertEquals("a is null", shape(where("[{'ref':['a']},'is','null']")));
		assertEquals("a is null", shape(where("[{'ref':['a']},'is',{'val':null}]")));
		assertEquals("a is not null", shape(where("[{'ref':['a']},'is','not',{'val':null}]")));
		// Named and positional parameters are both refs flagged with param, printed as :p and :?,
		// and they round-trip.
		String params = "[{'ref':['a']},'=',{'ref':['p'],'param':true},'and',{'ref':['b']},'<',{'ref':['?'],'param':true}]";
		assertEquals("AND(a = :p,b < :?)", shape(where(params)));
		assertEquals(cqn(params), where(params).toJson());
		String inParam = "[{'ref':['a']},'in',{'ref':['ids'],'param':true}]";
		assertEquals(cqn(inParam), where(inParam).toJson());
		// A function call standing as a whole predicate is kept and written back unchanged.
		String func = "[{'func':'f','args':[{'ref':['a']}]},'and',{'ref':['b']},'=',{'val':2}]";
		assertEquals(cqn(func), where(func).toJson());
	}

	@Test
	void searchTermsFollowTheSameGrammar() {
		// Search terms follow the same grammar: not binds tightest and and binds before or, so
		// this reads as a OR ((NOT b) AND c).
		String search = "[{'val':'a'},'or','not',{'val':'b'},'and',{'val':'c'}]";
		CqnPredicate p = SearchParser.parseSearchExpression(JsonParser.parseJson(cqn(search)));
		assertEquals("OR(a,AND(NOT(b),c))", shape(p));
		assertEquals(cqn(search), p.toJson());
	}

}
