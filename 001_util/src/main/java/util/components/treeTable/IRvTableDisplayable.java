package util.components.treeTable;

import app.appstate.ISelectable;

import java.util.Arrays;

import util.RvDebug;
import util.orga.RvMethodHandler;

/**
 * Base interface to ease most methods
 * used in app ad util
 *
 */
public interface IRvTableDisplayable extends ISelectable
{
   /**
    * Invoke a method.
    * required methods for most components are.
    * <ul>
    * <li>getNameString</li>
    * <li>getNameSortString</li>
    * <li>typeString</li>
    * </ul>
    * @param methodName
    * @param args 
    * @return null only if the invoikation is impossible.
    */
   public Object invoke(String methodName, String... args);
   
   /**
    * Invoke with the first element as method name and the rest as arguments
    * @param params
    */
   public default Object invoke(String... params)
      { return invoke(params[0],Arrays.copyOfRange(params, 1, params.length)); }   
   
   /**
    * Invoke like usual,
    * if remaining null, it is replaced by empty string
    * for easier handling in table drawings 
    */
   public default Object invoke(String params)
      { return invoke(params,false); }
   
   /**
    * Invoke like usual, 
    * if remaining null, it is replaced by empty string if bAllowsNullResult is false
    */
   public default Object invoke(String params, boolean bAllowsNullResult)
   {
      // The string is split on '#': "name#a#b" calls name with arguments a and b.
      Object ret = invoke(params.split("#"));
      
      if (ret != null)
         return ret;
      // Fallback when the direct invoke yields null: resolve the whole string through the method
      // handler.
      ret = RvMethodHandler.invokeMethod(params, this);
            
      if (ret == null)
      {
         // In development an unresolved call shows a visible marker in the cell; otherwise an
         // empty string, unless null is allowed.
         if (RvDebug.isDevelopmentEnvironment() && !bAllowsNullResult)
            return "[[error] no "+params+"]";
         else
         if (!bAllowsNullResult)
            return "";
      }
      
      return ret;
   }
}
