package rv3D;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks that the value is guaranteed to be NOT NULL. Return value can be null regardless, but should be avoided */
@Retention ( RetentionPolicy.CLASS )
@Target ( { ElementType.TYPE_PARAMETER, ElementType.TYPE_USE, ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER } )
public @interface NotNull
{

}
// Usage include:
// @NotNull return value : value should never be null. may throw exceptions if something is wrong .
// @NotNull field : The field is NEVER null. it is null only up to the point that its initialized in a constructor. not necessarily final.
