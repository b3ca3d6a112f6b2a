/*
 * Collects action and function builders from the "actions" object of a definition's CSN. The
 * constructor passes each entry to addToList, which sorts it by its "kind" value and reads it
 * through the unbound reader. Entries without a kind, or with any other kind, are dropped
 * silently. The getters return the internal lists themselves.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CdsBoundActionAndFunctionReader{
	/**
	 * Reads the bound actions and functions listed under "actions" of a definition.
	 */

	List<CdsActionBuilder> actionList = new ArrayList<>();
	List<CdsFunctionBuilder> functionList = new ArrayList<>();
	/**
	 * Must be set before the entries are read, since addToList uses it; the constructor assigns it
	 * first.
	 */
	final boolean readDocs;

    public CdsBoundActionAndFunctionReader(JsonNode csn, boolean readDocComments) {
    	readDocs = readDocComments;
    	if(csn.has("actions")){
	        csn.get("actions").fields()
	        .forEachRemaining(e -> addToList(e));
	        
    	}
    }

    private void addToList(Map.Entry<String,JsonNode> defEntry){

    	String defName = defEntry.getKey();
    	JsonNode defCsn = defEntry.getValue();
    	JsonNode kind= defCsn.get("kind");
    	if(kind != null){
    		if(kind.asText().equals("action")) {
    			// The entry key is passed for both name arguments.
    			actionList.add(CdsUnboundActionAndFunctionReader.readAction(defName, defName, defCsn, readDocs));
    		}
   			if(kind.asText().equals("function")) {
    			functionList.add(CdsUnboundActionAndFunctionReader.readFunction(defName, defName, defCsn, readDocs));
        	}
    	}
    }
    
    
    public List<CdsActionBuilder> getActions(){
    	return this.actionList;
    }
    
    public List<CdsFunctionBuilder> getFunctions(){
    	return this.functionList;
    }
}
