/*
 * Callback that BlockingIo.checkForTimeouts makes on each registered operation.
 */
package arc.io;

public interface BlockingIoOperation {
    
    public void cancelBlockingOperationIfTimedOut();

}
