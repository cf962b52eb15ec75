package rv3D;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Note: Retained in source */
@Retention ( RetentionPolicy.SOURCE )
public @interface Beta
{
}
