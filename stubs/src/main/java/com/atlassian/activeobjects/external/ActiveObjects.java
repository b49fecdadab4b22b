// Stand-in for the wiki server's API.
package com.atlassian.activeobjects.external;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.atlassian.TablePrefix;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.CachingEntityInfoResolverFactory;
import net.java.ao.schema.info.EntityInfoResolverFactory;

import org.h2.jdbcx.JdbcDataSource;

/**
 * A plug-in's entity store: an ActiveObjects EntityManager over an in-memory H2 database of its
 * own. Tables are named AO_ plus the entity's table name; columns as the host names them
 * (SPACE_KEY for getSpaceKey). SQL errors come out as ActiveObjectsException.
 */
public class ActiveObjects {

    private static final AtomicInteger DATABASES = new AtomicInteger();

    private final EntityManager entityManager;

    public ActiveObjects() {
        final JdbcDataSource h2 = new JdbcDataSource();
        // Each instance gets its own in-memory H2 database, numbered from the shared counter and
        // kept until the JVM exits, while the host keeps a plug-in's tables in the wiki's
        // configured database.
        h2.setURL("jdbc:h2:mem:ao" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        DisposableDataSource dataSource = (DisposableDataSource) Proxy.newProxyInstance(
                ActiveObjects.class.getClassLoader(), new Class<?>[]{DisposableDataSource.class}, (proxy, method, args) -> {
                    // Calls to dispose are ignored, so the entity manager cannot close the
                    // database; every other call goes to the H2 source, and the exception thrown
                    // inside it is rethrown unwrapped.
                    if (method.getName().equals("dispose")) {
                        return null;
                    }
                    try {
                        return method.invoke(h2, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        final TablePrefix prefix = name -> "AO_" + name;
        final NameConverters names = new NameConverters() {
            private final TableNameConverter tables = new AtlassianTableNameConverter(prefix);
            private final FieldNameConverter fields = new AtlassianFieldNameConverter();
            private final SequenceNameConverter sequences = new AtlassianSequenceNameConverter();
            private final TriggerNameConverter triggers = new AtlassianTriggerNameConverter();
            private final IndexNameConverter indexes = new AtlassianIndexNameConverter();
            private final UniqueNameConverter uniques = new AtlassianUniqueNameConverter();

            public TableNameConverter getTableNameConverter() {
                return tables;
            }

            public FieldNameConverter getFieldNameConverter() {
                return fields;
            }

            public SequenceNameConverter getSequenceNameConverter() {
                return sequences;
            }

            public TriggerNameConverter getTriggerNameConverter() {
                return triggers;
            }

            public IndexNameConverter getIndexNameConverter() {
                return indexes;
            }

            public UniqueNameConverter getUniqueNameConverter() {
                return uniques;
            }
        };
        entityManager = new EntityManager(new H2DatabaseProvider(dataSource), new EntityManagerConfiguration() {
            public boolean useWeakCache() {
                return false;
            }

            public NameConverters getNameConverters() {
                return names;
            }

            public SchemaConfiguration getSchemaConfiguration() {
                return new DefaultSchemaConfiguration();
            }

            public EntityInfoResolverFactory getEntityInfoResolverFactory() {
                return new CachingEntityInfoResolverFactory();
            }
        });
    }

    /** Creates or updates the tables of the entities, as the host does for a plug-in's ao module. */
    public void migrate(Class<? extends RawEntity<?>>... entities) {
        try {
            entityManager.migrate(entities);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try {
            return entityManager.create(type, params);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        try {
            return entityManager.find(type);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... params) {
        try {
            return entityManager.find(type, criteria, params);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    public <K> int count(Class<? extends RawEntity<K>> type, String criteria, Object... params) {
        try {
            return entityManager.count(type, criteria, params);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }
}
