package com.ellefen.jdbc.broker;

import com.ellefen.portal.api.LoggerAPI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ellefen.jdbc.broker.utilities.BrokerLogger;

/**
 * Represents the configuration characteristics for a Broker instance.
 */
public class BrokerConfig {
  /**
   * Internal logging API
   */
  public final LoggerAPI log;
  /**
   * JVM Classpath.
   */
  public String classPath = null;
  /**
   * The Java home directory; its "bin" subdirectory contains the java
   * launcher executable.
   */
  public File javaHome = null;
  /**
   * The arguments to pass to JVM
   */
  public String jvmArgs = null;

  /**
   * Broker idle timeout
   */
  public int brokerIdleTimeout = 60;

  /**
   * Port for client to connect to
   */
  public int brokerPortNumber = -1;

  /**
   * Broker ping interval (in seconds)
   */
  public int brokerPingInterval = 30;

  /**
   * Maximum number of connections a server can service
   */
  public int maxConnectionsPerServer = 5;

  /**
   * Idle time after which the server is shut down (in seconds)
   */
  public int serverIdleTimeout = 300;

  /**
   * Time allowed for server startup
   */
  public int serverLaunchTimeout = 30;

  /**
   * Wait interval used while waiting for a data server reply.
   */
  static public int defaultWaitSeconds = 30;

  /**
   * Port for server listener
   */
  public int serverListenerPort = 0;

  /**
   * Constructs an instance that logs to the specified console logger.
   * 
   * @param serverConsoleLog  The server console logger instance.
   */
  public BrokerConfig(Logger serverConsoleLog) {
    // Logging configuration is read before the logger wrapper is built, so handlers and levels
    // from the properties file apply from the first message.
    loadLoggingConfig();
    log = new BrokerLogger(serverConsoleLog);
  }

  
  /**
   * Constructs an instance that uses the specified logging API.
   * @param loggingApi   Logging API to use.
   */
  public BrokerConfig(LoggerAPI loggingApi) {
    log = loggingApi;
  }
  
  /**
   * The working directory for the Broker instance. This value is from
   * System property "user.dir".
   */
  public final File workingDir = new File(System.getProperty("user.dir"));
  /**
   * Load logging configuration from file in working directory, either 
   * ddbrokerlogging.properties or (if that file is not found) ddlogging.properties.
   */
  private final void loadLoggingConfig() {
    // The broker-specific file takes precedence; the shared ddlogging.properties is used only when
    // ddbrokerlogging.properties is not a regular file.
    File logging = new File(workingDir, "ddbrokerlogging.properties");
    if (!logging.isFile()) {
      logging = new File(workingDir, "ddlogging.properties");
    }
    if (logging.isFile()) {
      LogManager logMgr = LogManager.getLogManager();
      try (InputStream config = new FileInputStream(logging)){
        logMgr.readConfiguration(config);
      }catch(SecurityException | IOException ex) {
        
        // A file that cannot be read leaves the JVM's existing logging configuration in place, and
        // construction continues.
        return;
      }
    }
  }
  /**
  * Pattern for use in parsing command line arguments. 
  */
  private final static Pattern optionPattern = Pattern.compile("^--([A-Za-z]+)=(.*)$");

  /**
   * Parse command line arguments and initialize corresponding instance fields of class.
   * 
   * @param args  Command line arguments passed to main()
   */
  public boolean parseArgs(String[] args){
    // Processing stops at the first bad argument and returns false, so options before it have
    // already been applied to this instance.
    for (String arg:args) {
      Matcher optionMatch = optionPattern.matcher(arg);
      boolean matched = optionMatch.matches();
      if (matched) {
        // An argument must match the whole pattern: two dashes, letters only, then '='. For
        // example "--SERVERIDLETIMEOUT=600" gives option "SERVERIDLETIMEOUT" and value "600",
        // while "-x" or "--max-conn=5" is rejected.
        matched = applyOption(optionMatch.group(1), optionMatch.group(2));
      }
      if (!matched) {
        if (log.isSevereLoggable())    {
          log.startLogMessage("Configuration. Unknown option.");
          log.addLogPair("arg", arg);
          log.log(Level.SEVERE,"Broker.Initialize");
        }
        return false;
      }
    }
    return true;
  }

 
  /**
   * Builds a string list for a Broker JVM launch.
   */
  public String[] buildCommandLine() {
    List<String> args = new ArrayList<String>();
    File exeDir = new File(javaHome, "bin");
    // The launcher name comes from javaHome/bin; if it is not found, the name is null and the path
    // ends at the bin directory itself.
    String javaExecutable = findJavaExecutable(javaHome);
    File exe = (javaExecutable == null) ? exeDir : new File(exeDir, javaExecutable);
    args.add(exe.getAbsolutePath());
    args.add("-cp");
    args.add(classPath);
    // Options after the class name reach the launched Broker's main() and are parsed again by
    // parseArgs, so each uses the "--NAME=value" form that optionPattern accepts.
    args.add(Broker.class.getCanonicalName());
    args.add(String.format("--%s=%d","BROKERIDLETIMEOUT",brokerIdleTimeout));
    args.add(String.format("--%s=%d","BROKERPORTNUMBER",brokerPortNumber));
    args.add(String.format("--%s=%d","BROKERPINGINTERVAL",brokerPingInterval));
    args.add(String.format("--%s=%d","MAXCONNECTIONSPERSERVER",maxConnectionsPerServer));
    args.add(String.format("--%s=%d","SERVERIDLETIMEOUT",serverIdleTimeout));
    args.add(String.format("--%s=%d","SERVERLAUNCHTIMEOUT",serverLaunchTimeout));
    // Class path, JVM arguments and Java home are passed only when set, so the child keeps its own
    // defaults for any that are null.
    if (this.classPath != null) {
      args.add(String.format("--%s=%s","JVMCLASSPATH",classPath));
    }
    if (this.jvmArgs != null) {
      args.add(String.format("--%s=%s","JVMARGS",jvmArgs));
    }
    if (this.javaHome != null) {
      args.add(String.format("--%s=%s","JVMPATH",javaHome.getAbsolutePath()));
    }
    return args.toArray(new String[args.size()]);
  }

 
  /**
   * Any platform whose separator is not "/" is treated as Windows and looks for the .exe
   * launchers.
   */
  private final static boolean useWindowsExecutable = !File.separator.equals("/");
  
  /**
   * Finds the java home directory.
   * 
   * @return  If found, the path to the java home directory, otherwise, null.
   */
  public static File findJavaHome() {
    String javaHomeStr = System.getenv("JAVA_HOME");
    // JAVA_HOME is used only when it names an existing directory; otherwise the running JVM's
    // java.home is used.
    if ((javaHomeStr == null) || !(new File(javaHomeStr).isDirectory())) {
      javaHomeStr = System.getProperty("java.home");
    }
    File javaHome = (javaHomeStr == null) ? null : new File(javaHomeStr);
    String javaExecutable = null;
    if ((javaHome != null) && javaHome.isDirectory()) {
      javaExecutable = findJavaExecutable(javaHome);
    }
    // The result is null exactly when no launcher was found in the home's bin directory.
    if (javaExecutable == null) {
      return null;
    }
    return javaHome;
  }
  
  /**
   * Locate the Java executable.
   * 
   * @param java_home  JAVA_HOME or JRE_HOME property value
   * @return  The name of the Java executable for the current OS/platform in
   *          the specified directory. If not found, null is returned.
   */
  public static String findJavaExecutable(File java_home) {
    File exeDir = new File(java_home, "bin");
    File exe = null;
    if (useWindowsExecutable) {
      // On Windows javaw.exe is preferred because it runs without a console window; java.exe is
      // the fallback.
      exe = new File(exeDir, "javaw.exe");
      if (!exe.isFile()) {
        exe = new File(exeDir, "java.exe");
      }
    } else {
      exe = new File(exeDir, "java");
    }
    return (exe.isFile()) ? exe.getName() : null;
  }
  
  /**
   * Calculated class path from class loader information for a specified class.
   * 
   * @param mainClass  The desired entry class for the path
   * @return  A string representation of the class path that can be used to build the <code>-cp</code> option
   */
  public static String getClassPathRoot(Class<?> mainClass) {
    ClassLoader parent = mainClass.getClassLoader();
    // For example, class a.b.Broker becomes the resource name "a/b/Broker.class".
    String callingClass = mainClass.getCanonicalName().replace('.', '/') + ".class";
    String baseClassPath = callingClass;
    try {
    // URL decoding turns escapes such as "%20" in the resource path back into characters.
    baseClassPath = java.net.URLDecoder.decode(
            parent.getResource(callingClass).getPath(), "UTF-8");
    }catch(UnsupportedEncodingException ex) {
      //Should not occur
    }
    // A '!' marks a jar URL like "file:/C:/lib/x.jar!/a/b/Broker.class"; the part before "!/",
    // minus the "file:/" prefix, gives "C:/lib/x.jar" (minus "file:" on Unix, "/lib/x.jar").
    if (baseClassPath.indexOf('!') != -1) {
      baseClassPath = baseClassPath.substring(0, baseClassPath.indexOf("!/")).
              substring(useWindowsExecutable ? "file:/".length() : "file:".length());
    } else {
      // For a directory entry, "/C:/classes/a/b/Broker.class" loses "/a/b/Broker.class" and, on
      // Windows only, the leading slash, giving "C:/classes".
      baseClassPath = baseClassPath.replace('/' + callingClass, "").substring(useWindowsExecutable ? 1 : 0);
    }
    if (!File.separator.equals("/")) {
      baseClassPath = baseClassPath.replace('/', File.separator.charAt(0));
    }
    return baseClassPath;
  }

  /**
   * Reads a supplemental configuration file represented by a specified instance of Reader.
   * Unknown options are reported to the log.
   * 
   * @param reader   The configuration instance of the Reader class
   * @return  Always true once the whole file has been read.
   */
  private final boolean readConfigFile(java.io.Reader reader) throws IOException { 
    try(BufferedReader in = new BufferedReader(reader)) {
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        String configDetails = line.trim();
        // Blank lines and lines starting with "//" or "#" are skipped.
        if ((configDetails.length() == 0) || configDetails.startsWith("//") || configDetails.startsWith("#")) {
          continue; // Blank line and Java and shell-style comment lines.
        }
        int delim = configDetails.indexOf('=');
        // A line with no '=' yields an empty name and the whole line as value, so applyOption
        // rejects it as unknown.
        String name = configDetails.substring(0, (delim == -1) ? 0 : delim).
                toUpperCase().trim();
        String value = configDetails.substring(delim + 1).trim();
        // Unknown or invalid entries in the file are logged but never stop reading, unlike unknown
        // command-line arguments.
        if(!applyOption(name, value)) {
          log.addText(name+"="+value+" - Unknown Broker configuration option");
        }
      }
    }
    return true;
  }

  /**
   * Applies an option value to this BrokerConfig instance.
   * 
   * @param option  The option to be applied
   * @param value   The value to apply to the specified option
   * @return  A boolean value that indicates whether or not the option and value pair were valid
   */
  private final boolean applyOption(String option, String value) {
    // Only all-digit values count as numbers; anything else, including a sign or an empty value,
    // becomes -1. A digit string beyond the int range makes parseInt throw NumberFormatException.
    int number = (value.trim().matches("[0-9]+")) ? Integer.parseInt(value.trim()) : -1;
    switch (option.toUpperCase())   {
      case "MAXCONNECTIONSPERSERVER":
        if (log.isConfigLoggable()) 
        log.addLogPair("MAXCONNECTIONSPERSERVER", value);
        // The field is assigned before the check, so an invalid value still overwrites the default
        // with -1.
        maxConnectionsPerServer = number;
        return (number > -1);
      case "SERVERIDLETIMEOUT":
        if (log.isConfigLoggable()) 
        log.addLogPair("SERVERIDLETIMEOUT", value);
        serverIdleTimeout = number;
        return (number > -1);
      case "SERVERLAUNCHTIMEOUT":
        if (log.isConfigLoggable()) 
        log.addLogPair("SERVERLAUNCHTIMEOUT", value);
        serverLaunchTimeout = number;
        return (number > -1);
      case "BROKERIDLETIMEOUT":
        if (log.isConfigLoggable()) 
        log.addLogPair("BROKERIDLETIMEOUT", value);
        brokerIdleTimeout = number;
        return (number > -1);
      case "BROKERPINGINTERVAL":
        if (log.isConfigLoggable()) 
        log.addLogPair("BROKERPINGINTERVAL", value);
        brokerPingInterval = number;
        return (number > -1);
      case "BROKERPORTNUMBER":
        if (log.isConfigLoggable()) 
        log.addLogPair("BROKERPORTNUMBER", value);
        // Accepted ports run from 1 to 65534; an out-of-range value leaves the previous port
        // unchanged.
        if ((number >= 1) && (number < 65535)) {
          brokerPortNumber = number;
          return true;
        }
        if (log.isSevereLoggable())    {
          log.startLogMessage("Configuration");
          log.addLogPair("BROKERPORTNUMBER", value);
          log.addText("Client Listener Port number out of range");
          log.log(Level.SEVERE,"Broker.Initialize");
        }
        return false;
      case "SERVERLISTENERPORT":
        if (log.isConfigLoggable()) 
        log.addLogPair("SERVERLISTENERPORT", value);
        if ((number >= 1) && (number < 65535)) {
          serverListenerPort = number;
          return true;
        }
        if (log.isSevereLoggable())    {
          log.startLogMessage("Configuration");
          log.addLogPair("SERVERLISTENERPORT", value);
          log.addText("Server Listener Port number out of range");
          log.log(Level.SEVERE,"Broker.Initialize");
        }
        return false;
      case "JVMPATH":
        // javaHome is assigned even when the path is not a directory, and the exception is thrown
        // after that.
        javaHome = new File(value);
        if (javaHome.isDirectory()) {
          break;
        }
        final String message
                = option + " does not specify a valid path to a Java executable";
        if (log.isLoggable(Level.SEVERE)) {
          log.startLogMessage(message);
          log.log(Level.SEVERE, "BrokerClientPlugin.connectToBroker");
        }
        // An invalid Java path aborts parsing with an exception instead of returning false.
        throw new IllegalArgumentException(message);
      case "JVMARGS":
        jvmArgs = value;
        break;
      case "JVMCLASSPATH":
        classPath = value;
        break;
      default:
        return false;
    }
    return true;
  }
 
}
