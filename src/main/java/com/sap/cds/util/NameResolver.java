package com.sap.cds.util;

import java.util.Set;

/**
 * Derives the short name of a definition from its qualified name, leaving out namespaces,
 * contexts and services.
 */
public class NameResolver {

	private final Set<String> definitionNames;

	private final Set<String> serviceNames;

	/**
	 * @param qualifiedDefinitionNames names of entities, events, types, actions and functions
	 * @param serviceNames names of services
	 */
	public NameResolver(Set<String> qualifiedDefinitionNames, Set<String> serviceNames) {
		this.definitionNames = qualifiedDefinitionNames;
		this.serviceNames = serviceNames;
	}

	/**
	 * The name starts at the first segment whose dotted prefix is a definition, so "ns.Books.texts"
	 * gives "Books.texts". Failing that, it follows the longest prefix that is a service, or else
	 * it is the last segment. The result is always a dot-suffix of the qualified name.
	 */
	public String getDefinitionName(String qualifiedName) {
		int start = 0;
		int afterService = 0;
		// start may equal the length when the name ends with a dot. indexOf then gives -1, so the
		// loop always ends by return or break.
		while (start <= qualifiedName.length()) {
			int end = qualifiedName.indexOf('.', start);
			String prefix = end < 0 ? qualifiedName : qualifiedName.substring(0, end);
			if (definitionNames.contains(prefix)) {
				return qualifiedName.substring(start);
			}
			if (end < 0) {
				break;
			}
			// Only prefixes followed by a dot count as services, so the whole name is never one. A
			// later, longer service prefix overrides an earlier one.
			if (serviceNames.contains(prefix)) {
				afterService = end + 1;
			}
			start = end + 1;
		}
		// Without a service prefix, start is past the last dot, so the last segment is returned.
		return afterService > 0 ? qualifiedName.substring(afterService) : qualifiedName.substring(start);
	}

}
