/*
 * Records that a stored entity (user, home, meter, device or switch) was created, reactivated,
 * updated or deleted, identified by its primary key. It is built directly or filled from a tuple
 * through setValues, and rendered by getJson and toString.
 */
package com.brarano.base.event;

import java.util.Map;

public class EntityChangedEvent extends Event {

	public enum Entity {
		USER,
		HOME,
		METER,
		DEVICE,
		SWITCH
	}

	public enum Crud {
		CREATE,
		REACTIVATE,
		UPDATE,
		DELETE
	}

	/**
	 * Prototype constructor for EventFactory; entity and crud stay null until setValues runs.
	 */
	protected EntityChangedEvent(String cid) {
		super(cid);
	}

	public static final String ENCH = "ENCH";

	public EntityChangedEvent(long ts, long meter, Entity entity, Crud crud, long pkey) {

		super(ENCH, ts, meter);
		this.entity = entity;
		this.crud = crud;
		this.pkey = pkey;
	}

	@Override
	public Event newInstance() {
		return new EntityChangedEvent(ENCH);
	}

	@Override
	public void setValues(Map<String, Object> tuple) {

		super.setValues(tuple);

		// Enum.valueOf needs the exact constant name, e.g. "METER"; an unknown name throws
		// IllegalArgumentException and a missing one throws NullPointerException.
		this.setEntity(Entity.valueOf((String)tuple.get("entity")));
		this.setCrud(Crud.valueOf((String)tuple.get("crud")));
		this.setPkey(getLong(tuple.get("pkey")));
	}

	@Override
	public String getJson() {

		StringBuilder s = new StringBuilder("{");

		s.append("\"cid\":\"" + getCid() + "\", ");
		s.append("\"ts\":" + getTs() + ", ");
		// The key here is "meter", which Event.setValues accepts as a fallback for "m" when the
		// JSON is read back.
		s.append("\"meter\":" + getMeter() + ", ");
		s.append("\"entity\":\"" + getEntity().toString() + "\", ");
		s.append("\"crud\":\"" + getCrud().toString() + "\", ");
		s.append("\"pkey\":" + getPkey());
		s.append("}");

		return s.toString();
	}

	private Entity entity;
	private Crud crud;
	private long pkey;

	public Entity getEntity() {
		return entity;
	}

	public void setEntity(Entity entity) {
		this.entity = entity;
	}

	public Crud getCrud() {
		return crud;
	}

	public void setCrud(Crud crud) {
		this.crud = crud;
	}

	public long getPkey() {
		return pkey;
	}

	public void setPkey(long pkey) {
		this.pkey = pkey;
	}

	@Override
	public String toString() {

		String s = super.toString();

		return s + " entity=" + this.getEntity().toString() + " crud=" + this.getCrud().toString()
				+ " pkey=" + this.getPkey();
	}

}
