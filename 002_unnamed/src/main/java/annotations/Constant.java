package annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a method whose value never changes for a given object. */
@Retention ( RetentionPolicy.CLASS )
public @interface Constant
{

}
