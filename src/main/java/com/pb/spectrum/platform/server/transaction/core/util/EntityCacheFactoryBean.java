/*
 * Supplies a Spring-managed EntityCache built from an injected entity class, cache factory and
 * cache configuration. All three setters must run before Spring requests the object, because
 * getObject reads every field. The cache name comes from the class's NodeEntity annotation, and
 * the factory receives that name with the class and configuration.
 */
package com.pb.spectrum.platform.server.transaction.core.util;

import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheConfiguration;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

import org.springframework.beans.factory.FactoryBean;

public class EntityCacheFactoryBean implements FactoryBean<EntityCache<String, Serializable>> {
	private Class<Serializable> entityClass;
	private EntityCacheFactory entityCacheFactory;
	private EntityCacheConfiguration entityCacheConfiguration;

	public void setEntityClass(Class<Serializable> entityClass) {
		this.entityClass = entityClass;
	}

	public void setEntityCacheFactory(EntityCacheFactory entityCacheFactory) {
		this.entityCacheFactory = entityCacheFactory;
	}

	public void setEntityCacheConfiguration(EntityCacheConfiguration entityCacheConfiguration) {
		this.entityCacheConfiguration = entityCacheConfiguration;
	}

	@Override
	public EntityCache<String, Serializable> getObject() throws Exception {
		// The entity class must carry the NodeEntity annotation; otherwise getAnnotation returns
		// null and this line throws a NullPointerException.
		String cacheName = entityClass.getAnnotation(NodeEntity.class).name();
		return entityCacheFactory.getCache(cacheName, entityClass, entityCacheConfiguration);
	}

	@Override
	public Class<?> getObjectType() {
		return EntityCache.class;
	}

	@Override
	public boolean isSingleton() {
		// As a singleton, Spring calls getObject once and reuses that cache for every injection.
		return true;
	}
}
