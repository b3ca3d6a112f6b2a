/*
 * Mutable reference to a structured type, made of an ordered list of segments and an optional
 * alias. It serializes as a CQN object with "ref" and, when an alias is set, "as". The factories
 * build it from strings, existing references or query sources, and addSegment appends to the same
 * list that segments() exposes as a read-only view.
 */
package com.sap.cds.impl.builder.model;

import com.google.common.base.Strings;
import com.sap.cds.CdsException;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class StructuredTypeRefImpl implements StructuredTypeRef {

	protected final LinkedList<RefSegment> segments = new LinkedList<>();

	private String alias;

	private StructuredTypeRefImpl(List<RefSegment> segments) {
		this.segments.addAll(segments);
	}

	/**
	 * Copies the segments with RefSegmentImpl.copy and carries the alias over, unlike
	 * typeRef(List), which stores the given segment objects directly.
	 */
	public static StructuredTypeRef typeRef(CqnStructuredTypeRef ref) {
		List<RefSegment> segments = RefSegmentImpl.copy(ref.segments());
		StructuredTypeRef typeRef = typeRef(segments);
		ref.alias().ifPresent(typeRef::as);
		return typeRef;
	}

	public static StructuredTypeRef typeRef(List<? extends CqnReference.Segment> segments) {
		// The raw cast lets a list of any Segment type be stored as RefSegment without checking
		// its elements.
		return new StructuredTypeRefImpl((List) segments);
	}

	public static StructuredTypeRef typeRef(String... segments) {
		// Each string becomes one segment: typeRef("a", "b") has two.
		return typeRef(Arrays.stream(segments).map(RefSegmentImpl::refSegment).collect(Collectors.toList()));
	}

	public static StructuredTypeRef typeRef(String id) {
		// With a single String argument Java picks this overload over the varargs one, giving a
		// one-segment reference.
		return typeRef(Collections.singletonList(RefSegmentImpl.refSegment(id)));
	}

	public static StructuredTypeRef typeRef(CqnSource source) {
		// A StructuredTypeRef is returned as is, not copied. Proxies are resolved through
		// StructuredTypeProxy.entity, and any other source throws CdsException.
		if (source instanceof StructuredTypeRef) {
			return (StructuredTypeRef) source;
		} else if (source instanceof StructuredTypeImpl) {
			return ((StructuredTypeImpl) source).asRef();
		} else if (source instanceof Proxy) {
			return typeRef(StructuredTypeProxy.entity((Proxy) source));
		}

		throw new CdsException("Cannot convert " + source + " to StructuredTypeRef");
	}

	public StructuredTypeRefImpl addSegment(RefSegment segment) {
		segments.add(segment);
		return this;
	}

	@Override
	public StructuredTypeRef as(String alias) {
		// An empty alias is stored as null, so alias() is empty and toJson omits "as".
		this.alias = Strings.emptyToNull(alias);
		return this;
	}

	@Override
	public List<RefSegment> segments() {
		// A read-only view of the live list, so segments added later with addSegment show up in
		// it.
		return Collections.unmodifiableList(segments);
	}

	@Override
	public Optional<String> alias() {
		return Optional.ofNullable(alias);
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("ref", segments);
		alias().ifPresent(a -> cqn.put("as", a));
		return cqn.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}

}
