package arc.platform;

/**
 * Provides thin 'platform' layer to conceal differences between supported operating systems
 * (as regards implementation-level details).
 * 
 */
public class Platform {
  
  /**
   * OS is Mac
   */
  public static final int OS_MAC          = 0x1;
  
  /**
   * OS is Windows
   */
  public static final int OS_WINDOWS      = 0x2;
  
  /**
   * OS is Linux
   */
  public static final int OS_LINUX        = 0x3;
  
  /**
   * OS is other (i.e. none of the above).
   */
  public static final int OS_OTHER        = 0x4;
  
  
  
  private static boolean _initialized     = false;
  private static boolean _ok              = false;
  private static int     _os;
  
  
  
  static {
    // Initialize OS flag (as this is straightforward user-space calculation)
    String osName = System.getProperty("os.name").toLowerCase();
    // The name is lower-cased first so the prefix tests match regardless of case.
    if (osName.startsWith("linux")) {
      _os = OS_LINUX;
    } 
    else if (osName.startsWith("windows")) {
      _os = OS_WINDOWS;
    } 
    else if (osName.startsWith("mac")) {
      _os = OS_MAC;
    }
    else {
      _os = OS_OTHER;
    }
  }

  /**
   * Loads the native library only once; later calls return the first outcome, including a failure.
   * Synchronized so two threads cannot both attempt the load.
   */
  public static synchronized boolean initialize() {
    if (_initialized) { return(_ok); }
    _initialized = true;
    try {
      System.loadLibrary("arcplatform");
      _ok = true;
    }
    catch(Throwable t) {
      System.out.println(
          "Cannot load native library, 'arcplatform': " + t.getMessage());
      _ok = false;
    }
    
    return(_ok);
  }
  
  public static boolean isWindows() {
    return(_os == OS_WINDOWS);
  }
  
  public static boolean isMac() {
    return(_os == OS_MAC);
  }
  
  /**
   * True for every OS except Windows, so OS_OTHER also counts as Unix.
   */
  public static boolean isUnix() {
    return(_os != OS_WINDOWS);
  }
  
  public static boolean isLinux() {
    return(_os == OS_LINUX);
  }
}
