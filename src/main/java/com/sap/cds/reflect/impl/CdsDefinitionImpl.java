/*
 * Base class for named definitions that stores the qualified and short names. getQualifier derives
 * the namespace by cutting "." plus the short name from the end of the qualified name.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsDefinition;

import java.util.Collection;

public abstract class CdsDefinitionImpl extends CdsAnnotatableImpl implements CdsDefinition
{
	
	private final String qualifiedName;
	private final String name;
	
	protected CdsDefinitionImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name, String doc)
	{
		super(annotations, doc);
		this.qualifiedName = qualifiedName;
		this.name = name;
	}

	@Override
	public String getQualifiedName()
	{
		return qualifiedName;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getQualifier()
	{
		String qualifiedName = getQualifiedName();
		// Example: qualified "my.bookshop.Books" with name "Books" has length 17; 17 - (5 + 1) =
		// 11 gives "my.bookshop". When the two names are equal, the qualifier is "".
		if(!qualifiedName.equals(name)) {
			return qualifiedName.substring(0, qualifiedName.length()-(name.length()+1));
		}
		
		return "";
	}
	
	@Override
	public String toString()
	{
		return getQualifiedName();
	}
}
