package rv3D;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks method parameters when they are allowed to be null. Usage is not mandatory. */
@Retention ( RetentionPolicy.CLASS )
@Target ( { ElementType.TYPE_PARAMETER, ElementType.TYPE_USE, ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER } )
public @interface Nullable
{

}

// Usage includes:
// @Nullable return value : This value can be null, and you must handle this case.
// @Nullable field : The field can be null at any time, not just during object construction.
