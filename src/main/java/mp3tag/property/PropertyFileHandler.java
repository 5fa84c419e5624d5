package mp3tag.property;

import java.io.File;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.SystemUtils;

/**
 * One shared instance, created on the first call to getInstance.
 */
public class PropertyFileHandler implements IPropertyHandler {
    private static PropertyFileHandler instance = null;
    private PropertiesConfiguration propertiesConfiguration;

    public static PropertyFileHandler getInstance(){
        if (instance == null) {
            instance = new PropertyFileHandler();
        }
        return instance;
    }

    private PropertyFileHandler() {
        try {
            // If config.properties cannot be loaded, the defaults are set and saved, which creates
            // the file.
            propertiesConfiguration = new PropertiesConfiguration(PROPERTIES_FILE_NAME);
        } catch (ConfigurationException e) {
            propertiesConfiguration = new PropertiesConfiguration();
            setDefaultProps();
        }
    }

    /**
     * Check if file exist. If not, save the current properties to create it
     */
    @Override
    public boolean PropertyFileExist(File f){
        // A null file counts as existing. Saving only happens when a file is given and is missing.
        if (f != null && !f.exists()) {
            saveProperties();
            return false;
        }
        return true;
    }

    @Override
    public void setProperty(String key, String value) {
        // Every change is written to the file at once.
        propertiesConfiguration.setProperty(key, value);
        saveProperties();
    }

    @Override
    public boolean isDeveloper(){
        // A missing key gives Boolean.valueOf(null), which is false.
        return Boolean.valueOf(getProperty(DEVELOPER_MODE));
    }

    /**
     * Get a property from the properties file
     * @param key as String
     * @return value as String
     */
    @Override
    public String getProperty(String key) {
        return getProperty(key, null);
    }

    /**
     * Get a property from the properties file
     * @param key as String
     * @param defaultFieldName as field name of IPropertyHandler
     * @return value as String, return the value of the default field if key doesn't exist, or null
     */
    @Override
    public String getProperty(String key, String defaultFieldName) {
        String propertyValue = (String) propertiesConfiguration.getProperty(key);
        if(propertyValue == null && defaultFieldName != null){
            try {
                // defaultFieldName is the name of a static constant in IPropertyHandler, such as
                // "DEFAULT_LANGUAGE_PROPERTY", hence get(null). The found default is stored and
                // saved, so later reads find the key. An unknown name leaves the result null and
                // saves nothing.
                propertyValue = (String) IPropertyHandler.class.getDeclaredField(defaultFieldName).get(null);
                setProperty(key, propertyValue);
            } catch (NoSuchFieldException | IllegalAccessException ignore) {

            }
        }
        return propertyValue;
    }

    /**
     * Set the default properties and save as properties file
     */
    private void setDefaultProps(){
        propertiesConfiguration.setProperty(SHOW_ALL_ALBUM_COVER_PROPERTY, DEFAULT_PROPERTY_TRUE);
        propertiesConfiguration.setProperty(SAVE_FORMAT_PROPERTY, DEFAULT_PROPERTY_SAVE_FORMAT);
        propertiesConfiguration.setProperty(SET_VOLUME_PROPERTY, DEFAULT_PROPERTY_TRUE);
        propertiesConfiguration.setProperty(VOLUME_PROPERTY, DEFAULT_VOLUMNE);
        propertiesConfiguration.setProperty(LANGUAGE_PROPERTY, DEFAULT_LANGUAGE_PROPERTY);
        propertiesConfiguration.setProperty(FILTERED_WORD_LIST_PROPERTY, DEFAULT_FILTERED_WORDS);
        propertiesConfiguration.setProperty(LAST_UPDATE_CHECK_PROPERTY, DEFAULT_LAST_UPDATE_CHECK);
        propertiesConfiguration.setProperty(LAST_MESSAGE_DATE, DEFAULT_LAST_MESSAGE_DATE);
        propertiesConfiguration.setProperty(REPLACEMENT_CHARACTER_FILENAME_PROPERTY, DEFAULT_REPLACEMENT_CHARACTER);
        propertiesConfiguration.setProperty(SEND_ERROR_MESSAGES_FOR_ANALYZING, DEFAULT_PROPERTY_TRUE);

        // On Windows the default folder is the Desktop under the user's home folder. Elsewhere it
        // is the home folder itself.
        if (SystemUtils.IS_OS_WINDOWS) {
            propertiesConfiguration.setProperty(DEFAULT_FOLDER_PROPERTY, System.getProperty("user.home") + "\\Desktop");
        } else {
            propertiesConfiguration.setProperty(DEFAULT_FOLDER_PROPERTY, System.getProperty("user.home"));
        }
        saveProperties();
    }

    /**
     * Save the PropertiesConfiguration
     */
    private void saveProperties(){
        try {
            // A failed save is only printed, and the values in memory stay as set.
            propertiesConfiguration.save(PROPERTIES_FILE_NAME);
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Load properties from properties file and set to propertiesConfiguration
     */
    private void loadProperties(){
        try {
            propertiesConfiguration.load(PROPERTIES_FILE_NAME);
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
    }
}
