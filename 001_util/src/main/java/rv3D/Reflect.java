package rv3D;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class whose members should be reflected
 * 
 */
@Retention ( RetentionPolicy.RUNTIME )
public @interface Reflect
{

}
