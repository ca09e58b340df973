package de.taldania.pd.common.configuration;

import com.google.common.base.Optional;

import java.io.File;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.FileConfiguration;
import org.apache.commons.configuration.HierarchicalINIConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;

/**
 * Composite of an optional user file and an optional classpath default. The user file is added
 * first, so CompositeConfiguration returns its value for a key that both files define.
 */
public class FileBasedConfiguration extends CompositeConfiguration {

    /**
     * XML
     */
    private static final String XML_SUFFIX = ".xml";
    /**
     * INI
     */
    private static final String INI_SUFFIX = ".ini";
    /**
     * Properties
     */
    private static final String PROPERTIES_SUFFIX = ".properties";
    /**
     * Default configuration file not found Exception message.
     */
    static final String DEFAULT_NOT_FOUND_MSG = "Default configuration file could not be Found: ";
    /**
     * Unsupported file type Exception message.
     */
    static final String UNSUPPORTED_FILE_TYP = "Unsupported file type: ";
    /**
     * The file to be loaded from classpath.
     */
    private final Optional<URL> internalConfigurationFile;
    /**
     * User configuration file .
     */
    private final Optional<File> externalConfigurationFile;
    /**
     * Is default file is loaded.
     */
    private boolean defaultLoaded = false;

    /**
     * Public Constructor .
     *
     * @param externalConfigurationFileLocation the file to be loaded from path.
     * @throws ConfigurationException In case of problem.
     */
    public FileBasedConfiguration(final File externalConfigurationFileLocation)
            throws ConfigurationException {
        // Uses only the user file; no classpath default is looked up.
        this(externalConfigurationFileLocation, null);
    }

    /**
     * Public Constructor .
     *
     * @param internalConfigurationFileLocation the default file to be loaded from classpath.
     * @throws ConfigurationException In case of problem.
     */
    public FileBasedConfiguration(final String internalConfigurationFileLocation)
            throws ConfigurationException {
        // Uses only the classpath default; no user file is read.
        this(null, internalConfigurationFileLocation);
    }

    /**
     * Public Constructor .
     *
     * @param externalConfigurationFileLocation the file to be loaded from path.
     * @param internalConfigurationFileLocation the default file to be loaded from classpath.
     * @throws ConfigurationException In case of problem.
     */
    public FileBasedConfiguration(final File externalConfigurationFileLocation, final String internalConfigurationFileLocation)
            throws ConfigurationException {
        // A null location becomes absent rather than failing; a non-null location must exist on
        // the classpath, or construction throws.
        if (internalConfigurationFileLocation != null) {
            internalConfigurationFile = Optional.of(createConfigUrl(internalConfigurationFileLocation));
        } else {
            internalConfigurationFile = Optional.absent();
        }

        if (externalConfigurationFileLocation != null) {
            externalConfigurationFile = Optional.of(externalConfigurationFileLocation);
        } else {
            externalConfigurationFile = Optional.absent();
        }

        // Must run after both fields are assigned, because init reads them.
        init();
    }

    /**
     * Creates configuration URL.
     *
     * @param defaultConfigurationFile default configuration file name.
     * @return URL of the default configuration.
     * @throws ConfigurationException In case of problem.
     */
    private static URL createConfigUrl(final String defaultConfigurationFile)
            throws ConfigurationException {
        URL url = null;
        if (defaultConfigurationFile != null) {
            // Resolved by the class loader, so the name is relative to the classpath root, e.g.
            // "conf/app.xml", with no leading slash.
            url = FileBasedConfiguration.class.getClassLoader().getResource(defaultConfigurationFile);
            if (url == null) {
                throw new ConfigurationException(DEFAULT_NOT_FOUND_MSG
                        + defaultConfigurationFile);
            }
        }
        return url;
    }

    /**
     * Init CompositeConfiguration.
     *
     * @throws ConfigurationException In case of problem.
     */
    private void init() throws ConfigurationException {
        // Check if user config is present
        addUserConfigIfPresent();

        // Check if default config is present
        addDefaultConfigIfPresent();

        // Check if Config Loaded
        checkConfigLoaded();
    }

    /**
     * Check if user Config is present and add to Composite Configuration.
     *
     * @throws ConfigurationException In case of problem.
     */
    private void addUserConfigIfPresent() throws ConfigurationException {
        // Adding this before the classpath default gives user values precedence; swapping the two
        // calls in init would let defaults win.
        if (externalConfigurationFile.isPresent()) {
            // A user file that was named but is missing fails at once, even when a classpath
            // default is also given.
            if (!this.externalConfigurationFile.get().exists()) {
                throw new ConfigurationException("User configuration not found "
                        + this.externalConfigurationFile.get());
            }

            FileConfiguration confFileInst =
                    createApacheConfiguration(this.externalConfigurationFile.get());

            FileChangedReloadingStrategy strategy = new FileChangedReloadingStrategy();
            // Checks the file for changes at most once per minute (60000 ms).
            strategy.setRefreshDelay(TimeUnit.MINUTES.toMillis(1));

            // Only the user file reloads; the classpath default is read once at construction.
            confFileInst.setReloadingStrategy(strategy);
            addConfiguration(confFileInst);
        }
    }

    /**
     * Check if default Config is present and add to Composite Configuration.
     *
     * @throws ConfigurationException In case of problem.
     */
    private void addDefaultConfigIfPresent() throws ConfigurationException {
        if (internalConfigurationFile.isPresent()) {
            this.addConfiguration(createApacheConfiguration(this.internalConfigurationFile.get()));
            setDefaultLoaded(true);
        }
    }

    /**
     * Check if Config is loaded or not.
     *
     * @throws ConfigurationException In case of problem.
     */
    private void checkConfigLoaded() throws ConfigurationException {
        if (externalConfigurationFile.isPresent() && !externalConfigurationFile.get().exists()
                && !isDefaultLoaded()) {
            throw new ConfigurationException("Configuration file not found: "
                    + externalConfigurationFile.get().getAbsolutePath());
        }
    }

    /**
     * Creates Configuration.
     *
     * @param configurationFile The configuration file.
     * @return employed Apache conf file.
     * @throws ConfigurationException In case of problem.
     */
    private static FileConfiguration createApacheConfiguration(final URL configurationFile)
            throws ConfigurationException {
        String fileName = configurationFile.getFile();
        // Suffix includes the dot and is case-sensitive: "app.conf.xml" gives ".xml", while ".XML"
        // is rejected, and so is a name with no dot.
        String suffix = fileName.substring(Math.max(fileName.lastIndexOf('.'), 0));
        switch (suffix) {
            case PROPERTIES_SUFFIX:
                return new PropertiesConfiguration(configurationFile);
            case INI_SUFFIX:
                return new HierarchicalINIConfiguration(configurationFile);
            case XML_SUFFIX:
                return new XMLConfiguration(configurationFile);
            default:
                throw new ConfigurationException(UNSUPPORTED_FILE_TYP
                        + configurationFile.getPath());
        }
    }

    /**
     * Creates Configuration.
     *
     * @param configurationFile The configuration file.
     * @return employed Apache conf file.
     * @throws ConfigurationException In case of problem.
     */
    private static FileConfiguration createApacheConfiguration(final File configurationFile)
            throws ConfigurationException {
        // Same suffix rule as the URL variant, but it uses the bare file name, so dots in
        // directory names are ignored.
        String fileName = configurationFile.getName();
        String suffix = fileName.substring(Math.max(fileName.lastIndexOf('.'), 0));
        switch (suffix) {
            case PROPERTIES_SUFFIX:
                return new PropertiesConfiguration(configurationFile);
            case INI_SUFFIX:
                return new HierarchicalINIConfiguration(configurationFile);
            case XML_SUFFIX:
                return new XMLConfiguration(configurationFile);
            default:
                throw new ConfigurationException(UNSUPPORTED_FILE_TYP
                        + configurationFile.getPath());
        }
    }

    /**
     * Check if there is default config Present.
     *
     * @return true if present , false otherwise.
     */
    boolean isDefaultLoaded() {
        // True only when a classpath default was given and added by addDefaultConfigIfPresent.
        return internalConfigurationFile.isPresent() && defaultLoaded;
    }

    /**
     * Set Default as loaded.
     *
     * @param defaultLoaded set default is loaded.
     */
    void setDefaultLoaded(boolean defaultLoaded) {
        this.defaultLoaded = defaultLoaded;
    }


    /**
     * Function is not supported!
     */
    protected void addPropertyDirect(String key, Object token) {
        // Writes to this composite are rejected, so setProperty and addProperty on it throw
        // UnsupportedOperationException.
        throw new UnsupportedOperationException(String.format("Function in %s is not supported!", getClass().getSimpleName()));
    }

    /**
     * Function is not supported!
     */
    protected void clearPropertyDirect(String key) {
        // Clearing keys is rejected for the same reason, so clearProperty throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException(String.format("Function in %s is not supported!", getClass().getSimpleName()));
    }
}
