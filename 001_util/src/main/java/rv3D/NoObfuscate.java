package rv3D;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type whose names must be kept as written (looked up by name at run time)
 */
@Retention ( RetentionPolicy.CLASS )
public @interface NoObfuscate
{

}
