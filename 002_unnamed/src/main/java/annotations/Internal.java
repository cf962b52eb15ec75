package annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a member that is public for technical reasons only and is not meant to be called from outside. */
@Retention ( RetentionPolicy.CLASS )
public @interface Internal
{

}
