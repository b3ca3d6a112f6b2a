/*
 * Builds an inline select item: a reference plus nested items that are written relative to it.
 * unfold turns it into flat items relative to the outer scope. It walks the items recursively and
 * carries the segment prefix built up so far. A star, or an empty item list, becomes one reference
 * per element name, using the function the caller supplies. Nested inlines extend the prefix and
 * recurse. Expands are rebuilt on the prefixed path. Element references get the prefix. Function
 * calls are copied with their direct reference arguments prefixed. Any other item is passed
 * through unchanged. Each unfold call uses a new Unfolder, so results never carry over between
 * calls.
 */
package com.sap.cds.impl.builder.model;

import com.google.common.collect.Lists;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.FunctionCall;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnInline;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelectList;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.ExpressionVisitor;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

public class InlineBuilder extends SelectList implements CqnInline {

	private InlineBuilder(StructuredTypeRef ref) {
		super(ref, Type.INLINE);
	}

	public static InlineBuilder inline(StructuredTypeRef ref) {
		return new InlineBuilder(ref);
	}

	@Override
	public Stream<CqnSelectListItem> unfold(
			Function<List<? extends CqnReference.Segment>, Stream<String>> prefixToAllElements) {

		// Starts a new Unfolder, so its collected list is empty at the start of every call.
		return new Unfolder(prefixToAllElements).unfolded();
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object(ref());
		cqn.put(type().toString(), items());
		return cqn.toJson();
	}

	private final class Unfolder {

		Function<List<? extends CqnReference.Segment>, Stream<String>> prefixToAllElements;
		/**
		 * Collects output items in visiting order across all recursion levels.
		 */
		List<CqnSelectListItem> unfoldedList = Lists.newArrayList();

		Unfolder(Function<List<? extends CqnReference.Segment>, Stream<String>> prefixToAllElements) {
			this.prefixToAllElements = prefixToAllElements;
		}

		private void unfoldItems(List<CqnSelectListItem> items, List<? extends CqnReference.Segment> root) {

			// && binds tighter than ||: an empty list, or a list that holds only a star, expands
			// to every element under root.
			if (items.isEmpty() || items.size() == 1 && items.get(0).isStar()) {
				unfoldAll(root);
			} else {
				for (CqnSelectListItem item : items) {
					if (item.isStar()) {
						unfoldAll(root);
					} else if (item.isSelectList()) {
						CqnSelectList selectList = item.asSelectList();
						// A copy of root, so segments added for this child do not reach its
						// siblings.
						List<CqnReference.Segment> refObjects = Lists.newArrayList(root);
						if (selectList.isInline()) {
							refObjects.addAll(selectList.asInline().ref().segments());
							unfoldItems(selectList.items(), refObjects);
						} else if (selectList.isExpand()) {
							CqnExpand expand = selectList.asExpand();
							refObjects.addAll(expand.ref().segments());
							// A missing alias becomes null and is passed to as() unchanged.
							String alias = expand.alias().orElse(null);
							// The expand's own items are passed on as they are, since they stay
							// relative to the expand's reference.
							unfoldedList.add(
									ExpandBuilder.expand(StructuredTypeRefImpl.typeRef(refObjects)).as(alias)
											.items(selectList.items())
							);
						}
					} else {
						if (item.isRef()) {
							CqnElementRef ref = item.asRef();
							// Example: with root [a] and item b.c, this yields a.b.c, and the next
							// line keeps the item's alias.
							ElementRef<?> elementRef = ElementRefImpl.element(root, ref);
							ref.alias().ifPresent(elementRef::as);
							item = elementRef;
						} else if (item.isValue()) {
							CqnSelectListValue slv = item.asValue();
							CqnValue value = slv.value();
							if (value.isFunction()) {
								// A copy gets the prefix, so the inline's own item stays as it is.
								item = ExpressionVisitor.copy(slv, new Modifier() {});
								@SuppressWarnings("unchecked")
								FunctionCall<Object> func = (FunctionCall<Object>) item.asValue().value();
								// Swaps the copy's arguments for prefixed ones.
								func.args(prefixRefs(func.args(), root));
							}
						}
						unfoldedList.add(item);
					}
				}
			}
		}

		private CqnValue[] prefixRefs(List<CqnValue> args, List<? extends CqnReference.Segment> prefix) {
			// Only arguments that are element references themselves get the prefix; other
			// arguments are kept as they are.
			return args.stream()
					.map(a -> a instanceof CqnElementRef ? ElementRefImpl.element(prefix, (CqnElementRef) a) : a)
					.toArray(CqnValue[]::new);
		}

		private void unfoldAll(List<? extends CqnReference.Segment> prefix) {
			// Adds one reference per name, prefix plus that name, in the order the function
			// returns them.
			prefixToAllElements.apply(prefix).forEach(e -> {
				List<CqnReference.Segment> refObjects = Lists.newArrayList(prefix);
				refObjects.add(RefSegmentImpl.refSegment(e));
				unfoldedList.add(ElementRefImpl.element(refObjects));
			});
		}

		private Stream<CqnSelectListItem> unfolded() {
			// The walk starts with this inline's own reference segments as the prefix.
			unfoldItems(items(), ref().segments());
			return unfoldedList.stream();
		}
	}
}
