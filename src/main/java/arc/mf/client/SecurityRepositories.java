/*
 * Lazily builds one key store manager from the default configuration and shares the identity and
 * trust repositories over it. Both public accessors are synchronized on the class, so the setup
 * runs at most once at a time. The flag is set only after both repositories exist, so a failure
 * partway through leaves it false and the next call retries.
 */
package arc.mf.client;

import arc.mf.client.config.ConfigurationManager;
import arc.network.secure.IdentityRepository;
import arc.network.secure.KeyStoreManager;
import arc.network.secure.KeyStoreManagerFactory;
import arc.network.secure.TrustRepository;

public class SecurityRepositories {
   private static IdentityRepository _identityRepository;

   private static TrustRepository _trustRepository;

   private static boolean _initialisedRepositories;

   public synchronized static IdentityRepository identityRepository() {
      initialiseSecurityRepositories();
      return _identityRepository;
   }

   public synchronized static TrustRepository trustRepository() {
      initialiseSecurityRepositories();
      return _trustRepository;
   }

   /**
    * Not synchronized itself: it must only be called while holding the class lock, as the two
    * accessors do.
    */
   private static void initialiseSecurityRepositories() {
      if (!_initialisedRepositories) {
         KeyStoreConfigurationFactory configurationFactory = new KeyStoreConfigurationFactory(new ConfigurationManager());
         KeyStoreManager keyStoreManager = new KeyStoreManagerFactory().createManager(configurationFactory.createConfiguration());
         _identityRepository = new IdentityRepository(keyStoreManager);
         _trustRepository = new TrustRepository(keyStoreManager);
         _initialisedRepositories = true;
      }
   }
}
