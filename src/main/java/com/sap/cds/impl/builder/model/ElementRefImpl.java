/*
 * Models a reference to an element as a non-empty list of path segments plus an optional alias. It
 * serializes to a CQN object under "ref", with "as" added when an alias is set. The factories take
 * their segments from several sources: copied from another reference, a parent type path extended
 * by a parsed path, a parsed string, or a prefix joined to another reference's segments. Every
 * factory goes through the private constructor. That constructor rejects an empty list, so each
 * instance has at least one segment for displayName to fall back on.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.PathParser;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class ElementRefImpl<T> extends AbstractValue<T> implements ElementRef<T> {

	private final LinkedList<RefSegment> segments = new LinkedList<>();
	private String alias = null;

	private ElementRefImpl(List<RefSegment> segments) {
		if (segments.isEmpty()) {
			throw new CqnSyntaxException("Reference segments must not be empty");
		}
		// Segments are copied into this instance's own list, so later changes to the caller's list
		// do not reach it.
		this.segments.addAll(segments);
	}

	public static <T> ElementRef<T> elementRef(CqnReference ref) {
		List<RefSegment> segments = RefSegmentImpl.copy(ref.segments());
		ElementRefImpl<T> elementRef = new ElementRefImpl<>(segments);
		// Carries the source reference's alias over to the copy.
		ref.alias().ifPresent(elementRef::as);
		return elementRef;
	}

	public static <T> ElementRef<T> element(CqnStructuredTypeRef parent, String path) {
		List<RefSegment> segments = RefSegmentImpl.copy(parent.segments());
		segments.addAll(PathParser.segments(path));
		return new ElementRefImpl<>(segments);
	}

	public static <T> ElementRef<T> parse(String p) {
		// Example: "a.b}" becomes "a.b " and then "a.b" before it is split into segments.
		String path = p.replace('}', ' ').trim();

		ElementRef<T> ref = element(PathParser.segments(path));
		// a path containing '{' also sets its display name as alias
		if (path.contains("{"))
			ref.as(PathParser.displayName(path));

		return ref;
	}
	public static <T> ElementRef<T> key() {
		// Refers to the "$key" pseudo-element, which ExpressionImpl.byId compares against an id
		// value.
		return element("$key");
	}
	public static <T> ElementRef<T> element(String... path) {
		return element(PathParser.segments(path));
	}
	public static ElementRef<Object> element(List<? extends CqnReference.Segment> prefix, CqnElementRef ref) {
		List<? extends Segment> suffix = ref.segments();
		List<CqnReference.Segment> segments = new ArrayList<>(prefix.size() + suffix.size());
		segments.addAll(prefix);
		segments.addAll(suffix);
		// Prefix segments come first, then the reference's own segments. The reference's alias is
		// not copied here, so callers that need it set it themselves.
		return element(segments);
	}
	public static ElementRef<Object> subRef(CqnElementRef ref, int startIndex) {
		List<? extends Segment> segments = ref.segments();
		// startIndex must lie in 0..size. startIndex equal to size gives an empty list, and the
		// constructor then throws CqnSyntaxException.
		return element(segments.subList(startIndex, segments.size()));
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> ElementRef<T> element(List<? extends CqnReference.Segment> segments) {
		// The raw cast skips the element-type check, so the segments are assumed to be RefSegment
		// instances.
		return new ElementRefImpl<>((List) segments);
	}
	public List<RefSegment> segments() {
		return Collections.unmodifiableList(segments);
	}

	@Override
	public String displayName() {
		// Falls back to lastSegment() when no alias has been set.
		return alias().orElse(lastSegment());
	}

	@Override
	public ElementRef<T> as(String alias) {
		this.alias = alias;
		return this;
	}

	@Override
	public Optional<String> alias() {
		return Optional.ofNullable(alias);
	}
	@Override
	protected Jsonizer json() {
		Jsonizer cqn = Jsonizer.object("ref", segments);
		// "as" is written only when an alias exists.
		alias().ifPresent(a -> cqn.put("as", a));
		return cqn;
	}
}
