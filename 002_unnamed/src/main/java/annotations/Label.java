package annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks the method that gives the label shown for an object. */
@Retention ( RetentionPolicy.CLASS )
public @interface Label
{

}
