package com.brarano.base.service;

import com.brarano.base.event.EntityChangedEvent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * After an Entity has been changed in the database by one containerService i.e. 
 * WebsiteApplication, PostgresSQL, ... its necessary to inform others about this change
 * Especially to other services that keep as hash map of this entity i.e. EnrichmentApplication
 */
public class EntityChangedService {
	private EntityChangedSender sender = null;
	
	//Remember the listeners per entity ordinal
	private HashMap<Integer, ArrayList<EntityChangedListener>> listeners = new HashMap<>();
	private static EntityChangedService singleton = null;
	
	private EntityChangedService() {}

	public static synchronized EntityChangedService getInstance() {
		if (singleton == null) singleton = new EntityChangedService();
		return singleton;
	}
	
	/**
	 * How you send the notifyies depend on the scenario where EntityChangedService is constructed
	 * It could be the mqtt function send(...) or it could be a fake send to start a function eventArrived.
	 */
	public void setSender(EntityChangedSender sender) {
		this.sender = sender;
	}
	/**
	 * NotifyChange for the entity. 
	 */
	public void notifyChange(long meter, EntityChangedEvent.Entity entity, EntityChangedEvent.Crud crud, long pkey) {
		EntityChangedEvent event = new EntityChangedEvent(System.currentTimeMillis(), meter, entity, crud, pkey);
		if (sender != null) sender.send(event);
	}
	
	/**
	 * Get the Listeners for the given Entity from the HashMap
	 */
	private ArrayList<EntityChangedListener> getListeners(EntityChangedEvent.Entity entity) {
		ArrayList<EntityChangedListener> result = listeners.get(entity.ordinal());
		if (result == null) {
			result = new ArrayList<EntityChangedListener>();
			listeners.put(entity.ordinal(), result);
		}
		return result;
	}
	/**
	 * Register a new Listener for the given entity
	 */	
	public void registerChangeListener(EntityChangedEvent.Entity entity, EntityChangedListener listener) {
		getListeners(entity).add(listener);
	}
	
	/**
	 * Inform all listeners of the event's entity about the change
	 */
	public void eventArrived(EntityChangedEvent event) {
		for (EntityChangedListener l:getListeners(event.getEntity())) {
			l.entityHasChanged(event.getCrud(), event.getPkey());
		}
	}
	
    public interface EntityChangedSender {
    	void send(EntityChangedEvent event);
    }
    public interface EntityChangedListener {
    	void entityHasChanged(EntityChangedEvent.Crud crud, long pkey);
    }
}
