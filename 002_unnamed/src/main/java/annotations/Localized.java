package annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a method whose text is translated to the user's language. */
@Retention ( RetentionPolicy.CLASS )
public @interface Localized
{

}
