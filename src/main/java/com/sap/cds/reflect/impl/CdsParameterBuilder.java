/*
 * Collects a parameter's annotations, name, type builder, doc and a default-value function, and
 * turns them into an immutable parameter when build is called. The default is computed from the
 * built type rather than stored up front.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public class CdsParameterBuilder extends CdsAnnotableBuilder<CdsParameter> {
	private final String name;
	private final String doc;
	private final CdsTypeBuilder<?> type;
	/**
	 * Applied once per build call to the built type; a null result means the parameter has no
	 * default.
	 */
	private final Function<CdsType, Object> defaultValueProvider;

	public CdsParameterBuilder(List<CdsAnnotation<?>> annotations, String name, CdsTypeBuilder<?> type,
			Function<CdsType, Object> defaultValueProvider, String doc) {
		super(annotations);
		this.name = name;
		this.type = type;
		this.doc = doc;
		this.defaultValueProvider = defaultValueProvider;
	}

	public CdsParameter build() {
		// The type must be built first because the default-value provider takes the finished
		// CdsType, not its builder.
		CdsType cdsType = type.build();
		return new CdsParameterImpl(annotations, getName(), cdsType, defaultValueProvider.apply(cdsType), doc);
	}

	public String getName() {
		return name;
	}

	private static class CdsParameterImpl extends CdsAnnotatableImpl implements CdsParameter {
		private final String name;
		private final CdsType type;
		private final Object defaultValue;

		private CdsParameterImpl(Collection<CdsAnnotation<?>> annotations, String name, CdsType type,
				Object defaultValue, String doc) {
			super(annotations, doc);
			this.name = name;
			this.type = type;
			this.defaultValue = defaultValue;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public CdsType getType() {
			return type;
		}

		@Override
		public Optional<Object> getDefaultValue() {
			// A null default from the provider is reported as an empty Optional.
			return Optional.ofNullable(defaultValue);
		}
	}
}
