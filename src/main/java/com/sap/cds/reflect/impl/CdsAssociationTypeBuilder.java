/*
 * Holds the parsed parts of an association and turns them into a CdsAssociationType. The managed
 * factory keeps key references with no on-condition, and the unmanaged factory keeps an
 * on-condition with an empty key set. build creates the implementation once and caches it in impl,
 * and only then builds and attaches the target entity and target aspect. Because impl is assigned
 * before those nested builds run, a re-entrant build() call on this builder returns the cached
 * instance, possibly before its target is set. CardinalityImpl stores the three cardinality bounds
 * as unvalidated strings.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsAssociationType.Cardinality;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsType;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class CdsAssociationTypeBuilder extends CdsTypeBuilder<CdsAssociationType> {

	private final CdsEntityBuilder target;
	private final CdsTypeBuilder<?> targetAspect;
	
	private final Cardinality cardinality;
	private final boolean isComposition;
	private final Set<CqnElementRef> keyElements;
	private final Optional<CqnPredicate> onCondition;
	/**
	 * Cached result of build; once set, later calls return the same instance.
	 */
	private CdsAssociationType impl = null;

	private CdsAssociationTypeBuilder(List<CdsAnnotation<?>> annotations,
			CdsEntityBuilder target,
			Set<CqnElementRef> keyElements,
			Cardinality cardinality,
			boolean isComposition,
			CqnPredicate onCondition,
			CdsTypeBuilder<?> targetAspect) {
		
		super(annotations, null, "");
		this.target = target;
		this.cardinality = cardinality;
		this.isComposition = isComposition;
		// Absent for managed associations, present for unmanaged ones.
		this.onCondition = Optional.ofNullable(onCondition);
		this.keyElements = keyElements;
		this.targetAspect = targetAspect;
	}

	public static CdsAssociationTypeBuilder managed(List<CdsAnnotation<?>> annotations,
			CdsEntityBuilder target,
			Set<CqnElementRef> keys,
			Cardinality cardinality,
			boolean isComposition,
			CdsTypeBuilder<?> targetAspect) {
		
		return new CdsAssociationTypeBuilder(annotations, target, keys, cardinality, isComposition, null, targetAspect);
	}

	public static CdsAssociationTypeBuilder unmanaged(List<CdsAnnotation<?>> annotations,
			CdsEntityBuilder target,
			Cardinality cardinality,
			boolean isComposition,
			CqnPredicate onCondition,
			CdsTypeBuilder<?> targetAspect) {
		
		return new CdsAssociationTypeBuilder(annotations,
				target,
				Collections.emptySet(),
				cardinality,
				isComposition,
				onCondition,
				targetAspect);
	}

	@Override
	public String getQualifiedName() {
		// cds associations have no qualified name
		return null;
	}

	@Override
	public CdsAssociationType build() {
		
		if (impl == null) {
			
			// The Optional is unwrapped here because the implementation's constructor takes a
			// nullable predicate and wraps it again.
			CqnPredicate newOnCondition = null;
			if (onCondition.isPresent()) {
				newOnCondition = onCondition.get();
			}
			impl = new CdsAssociationTypeImpl(annotations, cardinality, isComposition, newOnCondition, keyElements);
			
			// When the CSN had no "target", the built type keeps a null target.
			if (target != null)
				((CdsAssociationTypeImpl) impl).setTarget(target.build());
			
			if(targetAspect != null)
				((CdsAssociationTypeImpl)impl).setTargetAspect((CdsType) targetAspect.build());
		}
		
		return impl;
	}

	@Override
	public boolean isArrayed() {
		return false;
	}

	@Override
	public boolean isStructured() {
		return false;
	}

	/**
	 * Values are kept exactly as read, such as "*", "0" or "1"; nothing checks them.
	 */
	public static class CardinalityImpl implements Cardinality {

		private final String sourceMax;
		private final String targetMin;
		private final String targetMax;

		CardinalityImpl(String sourceMax, String targetMin, String targetMax) {
			this.sourceMax = sourceMax;
			this.targetMin = targetMin;
			this.targetMax = targetMax;
		}

		public static Cardinality create(String sourceMax, String targetMin, String targetMax) {
			return new CardinalityImpl(sourceMax, targetMin, targetMax);
		}

		@Override
		public String getSourceMax() {
			return sourceMax;
		}

		@Override
		public String getTargetMin() {
			return targetMin;
		}

		@Override
		public String getTargetMax() {
			return targetMax;
		}
	}

	/**
	 * Built form of an association; target and target aspect are attached after construction
	 * through the private setters below.
	 */
	private static class CdsAssociationTypeImpl extends CdsAnnotatableImpl implements CdsAssociationType {

		private final Cardinality cardinality;
		private final boolean isComposition;
		private final Optional<CqnPredicate> onCondition;
		private final Set<CqnElementRef> keyElements = new LinkedHashSet<>();
		private CdsEntity target;
		private CdsType targetAspect;

		private CdsAssociationTypeImpl(Collection<CdsAnnotation<?>> annotations,
				Cardinality cardinality,
				boolean isComposition,
				CqnPredicate onCondition,
				Set<CqnElementRef> keyElements) {
			
			super(annotations, null);
			this.cardinality = cardinality;
			this.isComposition = isComposition;
			this.onCondition = Optional.ofNullable(onCondition);

			// The key references are copied into the implementation's own set, so later changes to
			// the builder's set do not reach it.
			this.keyElements.addAll(keyElements);
		}

		@Override
		public CdsEntity getTarget() {
			return target;
		}

		/**
		 * Called from build after construction, because the target is built only after impl has
		 * been cached.
		 */
		private void setTarget(CdsEntity target) {
			this.target = target;
		}

		@Override
		public Optional<CdsType> getTargetAspect() {
			return Optional.ofNullable(this.targetAspect);
		}

		private void setTargetAspect(CdsType targetAspect) {
			this.targetAspect = targetAspect;
		}

		@Override
		public Cardinality getCardinality() {
			return cardinality;
		}

		@Override
		public boolean isComposition() {
			return isComposition;
		}

		@Override
		public Stream<CqnElementRef> refs() {
			return keyElements.stream();
		}

		@Override
		public Stream<CdsElement> keys() {
			// Each key reference is resolved against the target's elements. The stream is lazy, so
			// an unsupported path key throws only when the stream is consumed.
			return refs().map(this::element);
		}

		private CdsElement element(CqnElementRef ref) {
			// Only single-segment references are resolved, by looking up the first segment as an
			// element name on the target.
			if(ref.segments().size() == 1)
				return target.getElement(ref.firstSegment());
			else
				throw new UnsupportedOperationException("Key reference with more than one segment: " + ref);
		}

		@Override
		public Optional<CqnPredicate> onCondition() {
			return this.onCondition;
		}

		@Override
		public CdsKind getKind() {
			return CdsKind.TYPE;
		}

		@Override
		public String getName() {
			return null;
		}

		@Override
		public String getQualifier() {
			// The same qualifier is returned for compositions; isComposition is what tells the two
			// apart.
			return "cds.Association";
		}
	}
}
