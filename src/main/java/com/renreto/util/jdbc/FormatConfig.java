/*
 * Holds per-field format settings keyed by lower-cased field name, plus a flag saying whether
 * nulls are replaced.
 */
package com.renreto.util.jdbc;

import java.util.HashMap;
import java.util.Map;

public class FormatConfig {
	private boolean nullBeReplaced = false;
	private Map<String, FormatParam> configs = new HashMap<String, FormatParam>();
	
	public FormatConfig(){}
	
	public FormatConfig(boolean nullBeReplaced) {
		this.nullBeReplaced = nullBeReplaced;
	}

	public void addField(String field, FormatParam param) {
		// Because keys are lower-cased, adding "Name" and then "NAME" keeps only the second entry.
		configs.put(field.toLowerCase(), param);
	}
	
	public Map<String, FormatParam> getFields() {
		// Returns the live map, so changes callers make to it change this config.
		return configs;
	}

	public boolean isNullBeReplaced() {
		return nullBeReplaced;
	}

	public void setNullBeReplaced(boolean nullBeReplaced) {
		this.nullBeReplaced = nullBeReplaced;
	}
	
}
