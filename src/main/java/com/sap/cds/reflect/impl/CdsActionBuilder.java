/*
 * Collects parameter builders and an optional return type builder for an action. build turns them
 * into a CdsAction whose nested implementation the builder fills directly.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public class CdsActionBuilder extends CdsDefinitionBuilder<CdsAction> {
	
	private final List<CdsParameterBuilder> parameters = new ArrayList<>();
	private final String doc;
	
	private CdsTypeBuilder<?> returnType = null;
	
	private CdsActionImpl impl = null;
	
	public CdsActionBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, String name, String doc) {
		super(annotations, qualifiedName, name);
		this.doc = doc;
	}

	@Override
	public CdsAction build() {
		// The result is built once and cached. Later calls return the same instance, so parameters
		// or a return type set after the first build do not reach it.
		if (impl == null) {
			impl = new CdsActionImpl(annotations, qualifiedName, getName(), doc);
			
			// Each parameter is checked under the action's qualified name, a dot and its own name,
			// e.g. srv.doIt.x for parameter x of srv.doIt. Parameters that match are left out.
			parameters.stream()
				// skip parameters that are marked to be ignored

				.filter(pb -> !pb.toBeIgnored(qualifiedName+"."+pb.getName()))

				.forEach(p -> impl.parameters.add(p.build()));
			
			// Without a return type, the action's returnType() is empty.
			if (returnType != null) {
				impl.returnType = (CdsType) returnType.build();
			}
		}
		return impl;
	}

	void addParameter(CdsParameterBuilder p) {
		this.parameters.add(p);
	}

	void addParameters(List<CdsParameterBuilder> params) {
		params.forEach(this::addParameter);
	}

	void setReturnType(CdsTypeBuilder<?> returnType) {
		this.returnType = returnType;
	}

	private static class CdsActionImpl extends CdsDefinitionImpl implements CdsAction {

		private final List<CdsParameter> parameters = new ArrayList<>();
		private CdsType returnType;

		private CdsActionImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name, String doc) {
			super(annotations, qualifiedName, name, doc);
		}

		@Override
		public Stream<CdsParameter> parameters() {
			return parameters.stream();
		}

		@Override
		public Optional<CdsType> returnType() {
			return Optional.ofNullable(returnType);
		}
	}
}
