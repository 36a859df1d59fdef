package com.batch.android.ads;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Internal wrapper for an ad's resource
 */
public class Resource implements Serializable {
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * ID of the resource
	 */
	private String id;

	/**
	 * Array of resources
	 */
	private List<ResourceDescriptor> resources;

	/**
	 * Constructor
	 * 
	 * @param id resource ID, must not be null
	 */
	public Resource(String id) {
		// The list is created up front so that addResource and getResources never see null.
		this.resources = new ArrayList<ResourceDescriptor>();

		if (id == null) {
			throw new NullPointerException("id==null");
		}

		this.id = id;
	}

	/**
	 * Get the ID of the resource
	 */
	public String getId() {
		return id;
	}

	/**
	 * Add a resource to the list
	 */
	public void addResource(ResourceDescriptor descriptor) {
		resources.add(descriptor);
	}

	/**
	 * Get all the resources
	 */
	public List<ResourceDescriptor> getResources() {
		// This returns the live list, so changes made by callers alter this resource.
		return resources;
	}

	/**
	 * Find a file type in the resources
	 * 
	 * @param type resource type, must not be null
	 * @return the first matching descriptor, or null
	 */
	public ResourceDescriptor findResource(ResourceDescriptor.ResourceType type) {
		if (type == null) {
			throw new NullPointerException("type==null");
		}

		// The scan follows insertion order, so the first descriptor of a type wins and later ones
		// of that type are never returned.
		for (ResourceDescriptor descriptor : resources) {
			if (descriptor.getType() == type) {
				return descriptor;
			}
		}

		return null;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if ( obj == null || !( obj instanceof Resource) )
		{
			return false;
		}
		
		Resource other = (Resource) obj;
		
		// List equality compares element by element, so the same descriptors in a different order
		// are not equal.
		return other.id.equals( id ) && this.resources.equals( other.resources );
	}
	
	@Override
	public int hashCode()
	{
		return id.hashCode() * 31 + resources.hashCode();
	}
}
