package com.batch.android.display;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for displayable modules: a non-null id and type plus optional display conditions per
 * placement. Serializable, so field changes affect stored instances.
 */
public abstract class Module implements Serializable {

	/**
	 * Default serial version UID.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Map of display conditions per placement. Keys are: placement ids, values are: conditions.
	 */
	private Map<String, DisplayConditions> conditions = new HashMap<String, DisplayConditions>();
	/**
	 * A seriable identifier. Must not be <code>null</code>.
	 */
	private String moduleId;
	/**
	 * the displayable type. Must not be <code>null</code>.
	 */
	private ModuleType moduleType;

	public Module(String id, ModuleType type) {
		if (id == null) {
			throw new NullPointerException("id==null");
		}
		if (type == null) {
			throw new NullPointerException("type==null");
		}
		// The field initializer runs before the constructor body, so this check never fails here.
		if (conditions == null) {
			throw new NullPointerException("conditions==null");
		}
		this.moduleId = id;
		this.moduleType = type;
	}

	public abstract String getModuleId();

	public String getId() {
		return moduleId;
	}

	public ModuleType getType() {
		return moduleType;
	}

	/**
	 * Returns null when the placement has no conditions; canDisplay then treats the module as
	 * displayable.
	 */
	public DisplayConditions getCondition(String placementId) {
		return conditions.get(placementId);
	}

	/**
	 * Passing null conditions removes the entry for the placement rather than storing null, so the
	 * map never holds null values.
	 */
	public void setCondition(String placementId, DisplayConditions conditions) {
		if (placementId == null) {
			throw new NullPointerException("placement==null");
		}
		if (conditions == null) {
			this.conditions.remove(placementId);
		} else {
			this.conditions.put(placementId, conditions);
		}
	}
}
