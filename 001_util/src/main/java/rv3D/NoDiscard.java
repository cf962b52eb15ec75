package rv3D;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Indicates that the return value of a method must not be discarded.
 */
@Retention ( RetentionPolicy.CLASS )
public @interface NoDiscard
{
	
}
