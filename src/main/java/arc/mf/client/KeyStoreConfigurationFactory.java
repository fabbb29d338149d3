/*
 * Builds the key store configuration from the "key-store" section held by the configuration
 * manager. When that section has no root element, it uses the "certs" config file, the default key
 * store type chosen by DefaultKeyStoreConfiguration's two-argument constructor, and the fixed
 * default password. Otherwise it reads the type, file and password child elements; a missing file
 * or password falls back to those same defaults, while a missing type is passed on as null. A
 * password from the configuration is wrapped as an EncryptedPassword, and the default as an
 * UnencryptedPassword.
 */
package arc.mf.client;

import arc.exception.ThrowableUtil;
import arc.mf.client.config.ConfigurationManager;
import arc.mf.client.config.XmlConfiguration;
import arc.network.secure.DefaultKeyStoreConfiguration;
import arc.network.secure.EncryptedPassword;
import arc.network.secure.KeyStoreConfiguration;
import arc.network.secure.Password;
import arc.network.secure.UnencryptedPassword;
import arc.xml.XmlDoc;

import java.io.File;

public class KeyStoreConfigurationFactory {
    
/**
 * Fixed password used when the configuration gives none; it is shared by every configuration this
 * class builds.
 */
private static final Password DEFAULT_PASSWORD = new UnencryptedPassword(new char[] {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' });
    
   private final ConfigurationManager _configurationManager;

   public KeyStoreConfigurationFactory(ConfigurationManager configurationManager) {
      _configurationManager = configurationManager;
   }
   
   public KeyStoreConfiguration createConfiguration() {
      XmlConfiguration xmlConfiguration = _configurationManager.getConfiguration("key-store");
      XmlDoc.Element rootElement = xmlConfiguration.rootElement();
      if (rootElement == null) {
         return new DefaultKeyStoreConfiguration(getDefaultKeyStoreFile(), DEFAULT_PASSWORD);
      }
      String keyStoreType = getStringValue(rootElement, "type");
      File keyStoreFile = getKeyStoreFile(rootElement);
      Password password = getPassword(rootElement);
      return new DefaultKeyStoreConfiguration(keyStoreType, keyStoreFile, password);
   }

   private Password getPassword(XmlDoc.Element rootElement) {
      String passwordString = getStringValue(rootElement, "password");
      if (passwordString == null) {
         return DEFAULT_PASSWORD;
      } else {
         return new EncryptedPassword(passwordString.toCharArray());
      }
   }

   private File getKeyStoreFile(XmlDoc.Element rootElement) {
      String fileName = getStringValue(rootElement, "file");
      if (fileName == null) {
         return getDefaultKeyStoreFile();
      } else {
         return new File(fileName);
      }
   }

   private File getDefaultKeyStoreFile() {
      return _configurationManager.getConfigFile("certs");
   }

   /**
    * Returns the text of the named child, or null when the child is absent. Any Throwable from the
    * lookup goes to ThrowableUtil.rethrowError, and if that call returns, the result is null, as
    * if the element were missing.
    */
   private String getStringValue(XmlDoc.Element rootElement, String elementName) {
      try {
         XmlDoc.Element element = rootElement.element(elementName);
         if (element == null) {
            return null;
         }
         return element.value();
      } catch (Throwable throwable) {
         ThrowableUtil.rethrowError(throwable);
         return null;
      }
   }

}
