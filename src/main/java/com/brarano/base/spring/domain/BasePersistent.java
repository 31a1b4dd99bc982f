package com.brarano.base.spring.domain;

import com.brarano.base.persistence.definition.HasId;
import com.brarano.base.persistence.definition.IBase;

import java.io.Serializable;

/**
 * Base of the backend's entities: the id and the deleted flag, which is false until the backend
 * sends another value.
 */
public abstract class BasePersistent<ID extends Serializable> implements HasId<ID>, IBase {

	protected Boolean deleted = false;

	@Override
	public Boolean getDeleted() { return this.deleted; }
	@Override
	public void setDeleted(Boolean deleted) { this.deleted = deleted; }
}
