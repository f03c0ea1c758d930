/*
 * Maintains four per-instance caches that map a string key to a persisted lookup entity for flow
 * status, user, agent and flow type, so each distinct value is stored once and then reused. init
 * registers the four entity classes with the entity manager, so setEntityManager must be called
 * first and init before any getter. Each getter checks its cache and, on a miss, persists a new
 * entity and caches the object that persist returns. The getters are synchronized on the same
 * instance, so the check and the insert happen as one step and two threads cannot persist the same
 * key twice through this object. Entries are never removed.
 */
package com.pb.spectrum.platform.server.transaction.core.history.impl;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.platform.server.transaction.api.history.items.AgentItem;
import com.pb.spectrum.platform.server.transaction.api.history.items.StatusItem;
import com.pb.spectrum.platform.server.transaction.api.history.items.TypeItem;
import com.pb.spectrum.platform.server.transaction.api.history.items.UserItem;
import com.pb.spectrum.platform.server.transaction.api.history.types.FlowState;
import com.pb.spectrum.platform.server.transaction.api.history.types.FlowType;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class HistoryItemManager {

	private static final Logger logger = LoggerFactory.getLogger(HistoryItemManager.class);
	private EntityManager entityManager;
	/**
	 * Keyed by the state's getValue() string; typeItems is keyed the same way by the type's
	 * getValue().
	 */
	private ConcurrentHashMap<String, StatusItem> statusItems = new ConcurrentHashMap<>();
	private ConcurrentHashMap<String, UserItem> userItems = new ConcurrentHashMap<>();
	private ConcurrentHashMap<String, AgentItem> agentItems = new ConcurrentHashMap<>();
	private ConcurrentHashMap<String, TypeItem> typeItems = new ConcurrentHashMap<>();

	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public void init() {
		entityManager.registerEntity(UserItem.class);
		entityManager.registerEntity(StatusItem.class);
		entityManager.registerEntity(AgentItem.class);
		entityManager.registerEntity(TypeItem.class);

		logger.info("Init");
	}

	@SuppressWarnings("CdiManagedBeanInconsistencyInspection")
	@Transactional
	synchronized StatusItem getStatusItem(FlowState itemState) {
		// Example: a second call with the same state returns the instance cached by the first call
		// without touching the entity manager.
		if (statusItems.containsKey(itemState.getValue())) {
			return statusItems.get(itemState.getValue());
		}
		final StatusItem status = entityManager.persist(new StatusItem(itemState));
		statusItems.put(itemState.getValue(), status);
		return status;
	}

	@SuppressWarnings("CdiManagedBeanInconsistencyInspection")
	@Transactional
	synchronized UserItem getUserItem(String itemUser) {
		// A null user name throws NullPointerException here, because ConcurrentHashMap rejects
		// null keys.
		if (userItems.containsKey(itemUser)) {
			return userItems.get(itemUser);
		}
		final UserItem user = entityManager.persist(new UserItem(itemUser));
		userItems.put(itemUser, user);
		return user;
	}

	@SuppressWarnings("CdiManagedBeanInconsistencyInspection")
	@Transactional
	synchronized AgentItem getAgentItem(String itemAgent) {
		if (agentItems.containsKey(itemAgent)) {
			return agentItems.get(itemAgent);
		}
		final AgentItem agentItem = entityManager.persist(new AgentItem(itemAgent));
		agentItems.put(itemAgent, agentItem);
		return agentItem;
	}

	@SuppressWarnings("CdiManagedBeanInconsistencyInspection")
	@Transactional
	synchronized TypeItem getTypeItem(FlowType itemType) {
		if (typeItems.containsKey(itemType.getValue())) {
			return typeItems.get(itemType.getValue());
		}
		final TypeItem typeItem = entityManager.persist(new TypeItem(itemType));
		typeItems.put(itemType.getValue(), typeItem);
		return typeItem;
	}
}
