/*
 * Exposes a database table of configuration rows (parameter, value, description, plus category and
 * group columns) as an Apache Commons Configuration. Reads are answered either from an in-memory
 * map, reloaded from the whole table once the refresh interval has passed, or, with the cache off,
 * by one SQL query per call. Writes and deletes hit the database first and then change the cache
 * under a static lock. Every operation takes its own connection from the DataSource and closes it
 * in a finally block. SQLExceptions are logged and passed to fireError instead of being thrown, so
 * callers get a default result.
 */
package de.taldania.pd.common.configuration;

import de.taldania.pd.common.db.DataSourceCreator;
import de.taldania.pd.common.db.DbServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbBasedConfiguration extends AbstractConfiguration {
    private static final Logger                  LOGGER         = LoggerFactory.getLogger(DbBasedConfiguration.class);
    /**
     * Static, so every instance shares it for refreshes and cache writes, even instances that read
     * different tables.
     */
    private static final Object                  LOCK           = new Object();

    /**
     * Double-quoted SQL identifiers keep their exact case and allow reserved words such as GROUP
     * to be used as column names.
     */
    private static final String                  CATEGORY       = "\"CATEGORY\"";
    private static final String                  GROUP          = "\"GROUP\"";
    private static final String                  KEY            = "\"PARAMETER\"";
    private static final String                  VALUE          = "\"VALUE\"";
    private static final String                  DESCRIPTION    = "\"DESCRIPTION\"";

    private final DataSource                     dataSource;
    /**
     * Schema and table are placed into the statement text with String.format; only values are
     * passed as bound parameters.
     */
    private final String                         schema;
    private final String                         table;
    /**
     * Replaced as a whole on each reload, and volatile so readers outside the lock see either the
     * old or the new map.
     */
    private volatile Map<String, ConfigProperty> cache = new ConcurrentHashMap<>();
    /**
     * Starting at 0 makes the first cached read reload, because the elapsed time far exceeds any
     * positive interval.
     */
    private Long                                 lastRefresh    = 0L;
    private long refreshIntervalMillis = TimeUnit.MINUTES.toMillis(1L);
    private boolean                              cacheEnabled   = true;

    public DbBasedConfiguration(final DataSource dataSource, final String schema, final String table) {
        this.dataSource = dataSource;
        this.schema = schema;
        this.table = table;
    }

    public DbBasedConfiguration(final DbServer dbServer, final String schema, final String table) {
        this(DataSourceCreator.createDataSource(dbServer), schema, table);
    }

    /**
     * Without the cache, a failed count leaves empty as true, so a database error reports the
     * table as empty.
     */
    @Override
    public boolean isEmpty() {
        if (isCacheEnabled()) {
            refreshCacheIfIntervalIsExceeded();

            return cache.isEmpty();
        } else {
            boolean empty = true;
            final String query = String.format("SELECT count(*) FROM %s.%s", this.schema, this.table);
            Connection conn = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                conn = getConnection();
                pstmt = conn.prepareStatement(query);
                rs = pstmt.executeQuery();

                if (rs.next()) {
                    empty = rs.getInt(1) == 0;
                }
            } catch (SQLException e) {
                LOGGER.error("An error occurred while reading the properties", e);
                fireError(EVENT_READ_PROPERTY, null, null, e);
            } finally {
                close(conn, pstmt, rs);
            }

            return empty;
        }
    }

    /**
     * Without the cache, any matching row counts. A failed query returns false, which makes
     * addOrUpdatePropertyDirect choose INSERT.
     */
    @Override
    public boolean containsKey(final String key) {
        if (isCacheEnabled()) {
            refreshCacheIfIntervalIsExceeded();

            return cache.containsKey(key);
        } else {
            boolean found = false;
            final String query = String.format("SELECT * FROM %s.%s WHERE %s = ?", this.schema, this.table, KEY);
            Connection conn = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                conn = getConnection();
                pstmt = conn.prepareStatement(query);
                pstmt.setString(1, key);
                rs = pstmt.executeQuery();

                found = rs.next();
            } catch (SQLException e) {
                LOGGER.error("An error occurred while retrieving the property", e);
                fireError(EVENT_READ_PROPERTY, key, null, e);
            } finally {
                close(conn, pstmt, rs);
            }

            return found;
        }
    }

    /**
     * The uncached path reads only the first matching row if a parameter occurs more than once. An
     * error or no row returns null.
     */
    public ConfigProperty getConfigProperty(String key) {
        if (isCacheEnabled()) {
            refreshCacheIfIntervalIsExceeded();

            return cache.get(key);
        } else {
            final String query = String.format("SELECT %s, %s, %s FROM %s.%s WHERE %s = ?", KEY, VALUE, DESCRIPTION,
                    this.schema, this.table, KEY);
            Connection conn = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;

            ConfigProperty dbProperty = null;

            try {
                conn = getConnection();
                pstmt = conn.prepareStatement(query);
                pstmt.setString(1, key);
                rs = pstmt.executeQuery();

                if (rs.next()) {
                    final String keyRead = rs.getString(1);
                    final String value = rs.getString(2);
                    final String description = rs.getString(3);
                    dbProperty = new ConfigProperty(keyRead, value, description);
                }
            } catch (SQLException e) {
                LOGGER.error("An error occurred while retrieving the property", e);
                fireError(EVENT_READ_PROPERTY, key, null, e);
            } finally {
                close(conn, pstmt, rs);
            }

            return dbProperty;
        }
    }

    /**
     * The value is whatever ConfigProperty holds, which for database rows is the VALUE column read
     * as a string.
     */
    @Override
    public Object getProperty(String key) {
        final ConfigProperty dbProperty = getConfigProperty(key);
        if (dbProperty != null) {
            return dbProperty.getValue();
        }
        return null;
    }

    /**
     * The cached iterator walks the map that was current at the call; a later reload replaces the
     * map and does not affect it. Uncached keys come from a HashSet in no set order, and a query
     * error returns the keys read so far.
     */
    @Override
    public Iterator<String> getKeys() {
        if (isCacheEnabled()) {
            refreshCacheIfIntervalIsExceeded();

            return cache.keySet().iterator();
        } else {
            final String query = String.format("SELECT %s FROM %s.%s", KEY, this.schema, this.table);

            Connection conn = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;

            Collection<String> keys = new HashSet<>();

            try {
                conn = getConnection();
                pstmt = conn.prepareStatement(query);
                rs = pstmt.executeQuery();

                while (rs.next()) {
                    final String key = rs.getString(1);
                    keys.add(key);
                }
            } catch (SQLException e) {
                LOGGER.error("An error occurred while retrieving the keys", e);
                fireError(EVENT_READ_PROPERTY, null, null, e);
            } finally {
                close(conn, pstmt, rs);
            }

            return keys.iterator();
        }
    }

    /**
     * Calls the database write directly and so skips AbstractConfiguration's add events and list
     * splitting. Category and group are written only when the row is new.
     */
    public void setConfigProperty(ConfigProperty configProperty) {
        addOrUpdatePropertyDirect(configProperty);
    }

    /**
     * Reached from AbstractConfiguration.addProperty once per value it adds.
     */
    @Override
    protected void addPropertyDirect(String key, Object value) {
        addOrUpdatePropertyDirect(new ConfigProperty(key, value));
    }

    /**
     * Joins any Iterable with the list delimiter. For example, elements a, b, c with delimiter ','
     * become "a,b,c", and an empty Iterable becomes "". Arrays are not Iterable and pass through
     * unchanged.
     */
    private Object convertToStringIfValueIsList(Object value) {
        if (value instanceof Iterable) {
            Iterator<?> itr = ((Iterable<?>) value).iterator();

            StringBuilder b = new StringBuilder();

            if (itr.hasNext()) {
                b.append(itr.next());
            }

            while (itr.hasNext()) {
                b.append(getListDelimiter());
                b.append(itr.next());
            }

            return b.toString();
        } else {
            return value;
        }
    }

    public void addProperty(ConfigProperty property) {
        addProperty(property.getKey(), property.getValue());
    }

    /**
     * Turning off delimiter parsing for string values stops the base class from splitting a joined
     * string such as "a,b" back into separate adds. The finally block restores the previous flag
     * even if the add fails.
     */
    @Override
    public void addProperty(String key, Object value) {
        boolean parsingFlag = isDelimiterParsingDisabled();
        try {
            Object val = convertToStringIfValueIsList(value);
            if (val instanceof String) {
                setDelimiterParsingDisabled(true);
            }

            super.addProperty(key, val);
        } finally {
            setDelimiterParsingDisabled(parsingFlag);
        }
    }

    /**
     * Same behaviour as add: keys already present are kept.
     */
    public void append(final Configuration configuration) {
        addConfiguration(configuration, false);
    }

    public void add(final Configuration configuration) {
        addConfiguration(configuration, false);
    }

    /**
     * Writes every key of the given configuration, replacing existing values.
     */
    public void override(final Configuration configuration) {
        addConfiguration(configuration, true);
    }

    /**
     * A null configuration is ignored. Each key costs a containsKey check, which is a query when
     * the cache is off, and before/after add events frame every write.
     */
    private void addConfiguration(final Configuration configuration, final boolean update) {
        if (configuration != null) {

            Iterator<String> it = configuration.getKeys();
            while (it.hasNext()) {
                String key = it.next();
                Object value = configuration.getProperty(key);

                if (update || !containsKey(key)) {
                    fireEvent(EVENT_ADD_PROPERTY, key, value, true);
                    addProperty(key, value);
                    fireEvent(EVENT_ADD_PROPERTY, key, value, false);
                }
            }
        }
    }

    /**
     * The choice between INSERT and UPDATE follows containsKey. With the cache on, that reflects
     * the table as of the last refresh. An update leaves category and group unchanged. The value
     * is written with String.valueOf, so a null value is stored as "null"; the cache keeps it as
     * written. The cache changes only after the statement succeeds.
     */
    private void addOrUpdatePropertyDirect(ConfigProperty dbProperty) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        final String key = dbProperty.getKey();
        try {
            // The connection is opened before containsKey runs. containsKey may open a second one,
            // either for its own query or for a cache reload, so two connections are held at once.
            conn = getConnection();

            if (!containsKey(key)) {
                final String query = String.format("INSERT INTO %s.%s (%s, %s, %s, %s, %s) VALUES(?, ?, ?, ?, ?)", this.schema,
                        this.table, CATEGORY, GROUP, KEY, VALUE, DESCRIPTION);
                pstmt = conn.prepareStatement(query);
                pstmt.setString(1, dbProperty.getCategory());
                pstmt.setString(2, dbProperty.getGroup());
                pstmt.setString(3, key);
                pstmt.setString(4, String.valueOf(dbProperty.getValue()));
                pstmt.setString(5, dbProperty.getDescription());
            } else {
                final String query = String.format("UPDATE %s.%s SET %s = ?, %s = ? WHERE %s = ?", this.schema, this.table,
                        VALUE, DESCRIPTION, KEY);

                pstmt = conn.prepareStatement(query);

                pstmt.setString(1, String.valueOf(dbProperty.getValue()));
                pstmt.setString(2, dbProperty.getDescription());
                pstmt.setString(3, key);
            }
            pstmt.executeUpdate();
            synchronized (LOCK) {
                if (isCacheEnabled()) {
                    // The cached entry carries no category or group, whatever the passed property
                    // held.
                    cache.put(key, new ConfigProperty(key, String.valueOf(dbProperty.getValue()), dbProperty.getDescription()));
                }
            }
            LOGGER.debug("Configuration property added: {}", dbProperty);
        } catch (SQLException e) {
            LOGGER.error("An error occurred while adding the property", e);
            fireError(EVENT_ADD_PROPERTY, key, dbProperty.getValue(), e);
        } finally {
            close(conn, pstmt, null);
        }
    }

    @Override
    protected void clearPropertyDirect(String key) {
        final String query = String.format("DELETE FROM %s.%s WHERE %s = ?", this.schema, this.table, KEY);
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(query);
            pstmt.setString(1, key);
            pstmt.executeUpdate();
            synchronized (LOCK) {
                if (isCacheEnabled()) {
                    cache.remove(key);
                }
            }
            LOGGER.debug("Configuration key removed: {}", key);
        } catch (SQLException e) {
            LOGGER.error("An error occurred while deleting the property", e);
            fireError(EVENT_CLEAR_PROPERTY, key, null, e);
        } finally {
            close(conn, pstmt, null);
        }
    }

    @Override
    public void clear() {
        fireEvent(EVENT_CLEAR, null, null, true);
        final String query = String.format("DELETE FROM %s.%s", this.schema, this.table);
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(query);
            pstmt.executeUpdate();
            synchronized (LOCK) {
                if (isCacheEnabled()) {
                    cache.clear();
                }
            }
            LOGGER.debug("Db configuration cleared: {}", this);
        } catch (SQLException e) {
            LOGGER.error("An error occurred while cleaning the properties", e);
            fireError(EVENT_CLEAR, null, null, e);
        } finally {
            close(conn, pstmt, null);
        }
        fireEvent(EVENT_CLEAR, null, null, false);
    }

    /**
     * Each resource is closed in its own try, result set then statement then connection, so one
     * failed close does not skip the rest. Null arguments are skipped.
     */
    private void close(final Connection conn, final Statement stmt, final ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
            LOGGER.error("An error occurred on closing the result set", e);
        }

        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            LOGGER.error("An error occurred on closing the statement", e);
        }

        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            LOGGER.error("An error occurred on closing the connection", e);
        }
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * Writes made while the cache is off do not reach the map, and no reloads happen. After
     * re-enabling, the old map is used until the interval since the last reload has passed.
     */
    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * For example, 5 gives 300000 ms. With 0, every cached read reloads unless it falls in the
     * same millisecond as the last reload.
     */
    public void setRefreshIntervalMinutes(int refreshIntervalMinutes) {
        this.refreshIntervalMillis = TimeUnit.MINUTES.toMillis(refreshIntervalMinutes);
    }

    /**
     * The cached path matches the subKey against parameter names with isSubKeyPartOfKey. The
     * uncached path compares it with the category or group column, so the two paths can disagree
     * when names and columns differ.
     */
    public Collection<ConfigProperty> getConfigPropertiesBySubKey(int index, String subKey) {
        Collection<ConfigProperty> result = new HashSet<>();
        if (this.isCacheEnabled()) {
            refreshCacheIfIntervalIsExceeded();
            for (Map.Entry<String, ConfigProperty> entry : this.cache.entrySet()) {
                String key = entry.getKey();
                if (AbstractConfigurationService.isSubKeyPartOfKey(key, subKey, index)) {
                    result.add(entry.getValue());
                }

            }
        } else {
            // the category index selects the category column, any other index the group column
            final String filter = index == AbstractConfigurationService.CATEGORY_INDEX ? CATEGORY : GROUP;
            final String query = String.format("SELECT %s, %s, %s FROM %s.%s WHERE %s = ?", KEY, VALUE, DESCRIPTION,
                    this.schema, this.table, filter);
            Connection conn = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                conn = getConnection();
                pstmt = conn.prepareStatement(query);
                pstmt.setString(1, subKey);
                rs = pstmt.executeQuery();

                while (rs.next()) {
                    final String key = rs.getString(1);
                    final String value = rs.getString(2);
                    final String description = rs.getString(3);
                    ConfigProperty configProperty = new ConfigProperty(key, value, description);
                    result.add(configProperty);
                }
            } catch (SQLException e) {
                LOGGER.error("An error occurred while retrieving properties of sub :key " + subKey, e);
                fireError(EVENT_READ_PROPERTY, subKey, null, e);
            } finally {
                close(conn, pstmt, rs);
            }
        }
        return result;
    }

    /**
     * The cached result is a live view of the current map. It shows later puts and removes, but
     * not a later reload, which installs a new map.
     */
    public Collection<ConfigProperty> getConfigProperties() {
        if (isCacheEnabled()) {
            refreshCacheIfIntervalIsExceeded();
            return cache.values();
        } else {
            return readConfigProperties().values();
        }
    }

    /**
     * The interval check, the reload and the timestamp update run under LOCK, and that lock is
     * static, so all instances share it; writes change the cache under it too. A failed reload
     * keeps the old map and still moves lastRefresh forward, so the table is read again after the
     * next interval. Example: with the default of 60000 ms, a read 60001 ms after the last load
     * triggers a reload.
     */
    private void refreshCacheIfIntervalIsExceeded() {
        // The time is taken before waiting for the lock, so a thread that waited compares an
        // earlier time against a lastRefresh another thread may just have set.
        final long current = System.currentTimeMillis();
        boolean isRefreshNeeded = false;
        synchronized (LOCK) {
            // Strictly greater: exactly one interval after the last load does not yet reload.
            isRefreshNeeded = (current - lastRefresh) > refreshIntervalMillis;
            if (isRefreshNeeded) {
                cache = readConfigProperties();
                lastRefresh = current;
                LOGGER.trace("Reload configuration from database");
            }
        }
    }

    /**
     * If the query fails, the cached map stays in use with the cache on; without it, the rows read
     * so far are returned.
     */
    private Map<String, ConfigProperty> readConfigProperties() {
        // ConcurrentHashMap rejects null keys, so a row whose parameter is null makes put throw
        // NullPointerException, which the SQLException handler does not catch. Repeated parameters
        // keep the last row read.
        final Map<String, ConfigProperty> result = new ConcurrentHashMap<String, ConfigProperty>();
        final String query = String.format("SELECT %s, %s, %s FROM %s.%s", KEY, VALUE, DESCRIPTION, this.schema, this.table);
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(query);
            rs = pstmt.executeQuery();

            while (rs.next()) {
                final String key = rs.getString(1);
                final String value = rs.getString(2);
                final String description = rs.getString(3);
                final ConfigProperty dbProperty = new ConfigProperty(key, value, description);
                result.put(key, dbProperty);
            }
        } catch (SQLException e) {
            fireError(EVENT_READ_PROPERTY, null, null, e);
            LOGGER.error("An error occurred while updating the properties cache", e);
            return isCacheEnabled() ? cache : result;
        } finally {
            close(conn, pstmt, rs);
        }
        return result;
    }

    /**
     * IllegalStateException is unchecked, so it passes through the SQLException handlers of every
     * caller.
     */
    private Connection getConnection() throws SQLException {
        if (this.dataSource != null) {
            return dataSource.getConnection();
        } else {
            throw new IllegalStateException(String.format("DataSource for %s.%s. is missing!", this.schema, this.table));
        }
    }

    @Override
    public String toString() {
        final ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("schema", schema);
        builder.append("table", table);
        return builder.toString();
    }
}
