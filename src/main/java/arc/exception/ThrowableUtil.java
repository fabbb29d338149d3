package arc.exception;

import arc.utils.StackTrace;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Provides utilities for working with Java Throwables
 */
public class ThrowableUtil {

  /**
   * Utility method for rethrowing a throwable as a {@link Error} or
   * {@link RuntimeException} without having to declare it in the method
   * prototype.
   * <P>
   * If the supplied throwable is neither of those two types, 
   * it is wrapped in an unchecked {@link WrappedException} and re-thrown.
   * 
   * @return this method will never return normally; it will always throw a
   *         {@link Error} or {@link RuntimeException}. However, the apparent
   *         return type is {@link RuntimeException} in order to allow the
   *         Java compiler to see that this method throws an unchecked
   *         exception and does not return normally which avoid "missing 
   *         return value" errors.
   */
  public static RuntimeException rethrowAsUnchecked(Throwable t)
      throws Error, RuntimeException {
    if (t instanceof Error)
      throw (Error) t;
    if (t instanceof RuntimeException)
      throw (RuntimeException) t;
    throw new WrappedException(t);
  }

  /**
   * If <code>t</code> is an {@link Error} then throw it as {@link Error} 
   * otherwise do nothing
   */
  public static void rethrowError(Throwable t) throws Error {
    if (t instanceof Error)
      throw (Error) t;
  }

  /**
   * If <code>t</code> is a {@link RemoteException} then returns it with the
   * the remote stack trace. Otherwise returns the class name and message
   * followed by {@link #stackTrace}.
   */
  public static String toStringWithStack(Throwable t) {
    String s;
    if (t instanceof RemoteException) {
      RemoteException re = (RemoteException) t;
      s = "remote exception: " + re.type() + ": "; 
      if (re.message() != null) {
        s+= re.message() + ": ";
      }
      s += "\nStack:\n" + re.stack();
    } else {
      s = t.getClass().getName() + ": "; 
      if (t.getMessage() != null) {
        s+= t.getMessage() + ": ";
      }
      s += "\nStack:\n" + stackTrace(t);
    }
    return s;
  }

  /**
   * Prints an exception's stack trace to stdout.
   * <P>
   * &nbsp; NOTE: if the Throwable is a {@link RemoteException} the remote stack
   * trace is printed.
   */
  public static void printStackTrace(Throwable t) {
    System.out.println(stackTrace(t));
  }
  
  /**
   * Prints the current thread's stack trace to stdout
   */
  public static void printStackTrace() {
  	printStackTrace(System.out);
  }
  
  public static void printStackTrace(PrintStream os) {
  	os.println(stackTrace(StackTrace.current()));
  }
  
  public static String currentStackTrace() {
    return stackTrace(new Throwable());
  }

    
  public static String stackTrace(Throwable t) {
    String s;
    if (t instanceof RemoteException) {
      RemoteException re = (RemoteException) t;
      s = "remote exception: " + re.type() + ": "; 
      if (re.message() != null) {
        s+= re.message() + ": ";
      }
      s += "\nStack:\n" + re.stack();
    } else {
      StringWriter sw    = new StringWriter();
      PrintWriter  pw    = new PrintWriter(sw);
      
      t.printStackTrace(pw);
      s = sw.toString();
    }
    if (t.getCause() != null) {
        s += "\nCause:\n";
        s += toStringWithStack(t.getCause());
    }
    return s;
  }
  
  /**
   * Given a stack trace (as returned by {@link Thread#getStackTrace} returns
   * the stack trace as a string.
   */
  public static String stackTrace(StackTraceElement[] stack) {
  	return StackTrace.stackTrace(stack);
  }

  /**
   * Given a stack trace (as returned by {@link Thread#getStackTrace} this 
   * appends a textual description to the supplied stringbuffer.
   */
  public static void appendStackTrace(StringBuffer sb, StackTraceElement[] stack) {
    StackTrace.appendStackTrace(sb,stack);
  }

  /**
   * Runs a {@link RunnableWithError} and catches any errors. If any error is
   * caught it is wrapped with a more specific context and re-thrown.
   * 
   * @param ctx    the context that the error is being caught within. Context
   *               string should be in present participle form; eg. "executing"
   * @param e      the object to run
   */
  public static void runWithError(String ctx, RunnableWithError e) {
    try {
      e.run();
    } catch (Throwable t) {
      throw new WrappedException(ctx,t);
    }
  }
  
  /**
   * @return true if the specified throwable or any of its causes were of the 
   *              specified class.
   */
  public static boolean causeIs(Throwable t,Class cl) {
      // match with t
      if (cl.isAssignableFrom(t.getClass())) {
          return true;
      }
      // try cause
      Throwable cause = t.getCause();
      if (cause == null) {
          return false;
      }
      return causeIs(cause,cl);
  }

  /**
   * A variant of a {@link Runnable} except its run method can throw an 
   * error.
   */
  public static interface RunnableWithError {
    public void run() throws Throwable;
  }
  
}
