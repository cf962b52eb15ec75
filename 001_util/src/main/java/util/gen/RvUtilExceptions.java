/*
 * Non-instantiable holder for shared exception types, currently one unchecked
 * UnsupportedOperationException subclass.
 */
package util.gen;

public class RvUtilExceptions 
{   private RvUtilExceptions() {}


    /**
     * Unchecked, so it needs no throws clause, and handlers for UnsupportedOperationException also
     * catch it.
     */
    public static class NotImplementedException extends UnsupportedOperationException
    {
        public NotImplementedException() {}
        public NotImplementedException(String sMess) { super(sMess); }    
    } 



}
