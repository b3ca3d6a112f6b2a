/*
 * Collects a function's parameter builders and optional return type builder, then builds a
 * CdsFunction once and caches it. Parameters are built in the order they were added and copied
 * into the function's own list. The return type is built and set only when one was given, so
 * getReturnType can return null.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class CdsFunctionBuilder extends CdsDefinitionBuilder<CdsFunction> {
	private final List<CdsParameterBuilder> parameters = new ArrayList<>();
	private final String doc;

	private CdsTypeBuilder<?> returnType;
	/**
	 * Null until the first build; parameters or a return type set later do not reach the cached
	 * function.
	 */
	private CdsFunctionImpl impl = null;

	public CdsFunctionBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, String name, String doc) {
		super(annotations, qualifiedName, name);
		this.doc = doc;
	}

	@Override
	public CdsFunction build() {
		if (impl == null) {
			List<CdsParameter> immutableParameters = new ArrayList<>();
			parameters.forEach(p -> immutableParameters.add(p.build()));
			impl = new CdsFunctionImpl(annotations, qualifiedName, getName(), immutableParameters, doc);
			if (returnType != null) {
				// Set after construction because returnType is a mutable field of the impl,
				// reachable from the enclosing builder.
				impl.returnType = (CdsType) returnType.build();
			}
		}
		return impl;
	}

	void addParameter(CdsParameterBuilder para) {
		parameters.add(para);
	}

	void addParameters(List<CdsParameterBuilder> params) {
		params.forEach(this::addParameter);
	}

	void setReturnType(CdsTypeBuilder<?> returnType) {
		this.returnType = returnType;
	}

	private static class CdsFunctionImpl extends CdsDefinitionImpl implements CdsFunction {

		private final List<CdsParameter> parameters = new ArrayList<>();
		private CdsType returnType;

		private CdsFunctionImpl(List<CdsAnnotation<?>> annotations, String qualifiedName, String name,
				List<CdsParameter> parameters, String doc) {
			super(annotations, qualifiedName, name, doc);
			this.parameters.addAll(parameters);
		}

		@Override
		public Stream<CdsParameter> parameters() {
			return parameters.stream();
		}

		@Override
		public CdsType getReturnType() {
			return returnType;
		}
	}
}
