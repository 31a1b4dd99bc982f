package com.brarano.base.persistence.definition;

import java.io.Serializable;

/**
 * Entity interface
 * 
 * @param <ID>
 *              type of id
 */
public interface HasId<ID extends Serializable> extends Serializable {
	/**
	 * Returns the id of the entity.
	 * 
	 * @return the id
	 */
	public ID getId();
}
