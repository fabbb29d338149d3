/*
 * Callback run after an HTTP action has executed.
 */
package arc.http;

public interface HttpPostExecuteAction
{
   public void execute();
}
