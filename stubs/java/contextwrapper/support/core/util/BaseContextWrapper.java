/*
 * Stand-in for the contextwrapper.support.core library's BaseContextWrapper, which no reachable
 * registry serves. BaseActivity wraps its base context with it; this plain version wraps the
 * context in an android.content.ContextWrapper and changes nothing else.
 */
package contextwrapper.support.core.util;

import android.content.Context;
import android.content.ContextWrapper;

public class BaseContextWrapper extends ContextWrapper {

    public BaseContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context) {
        return new BaseContextWrapper(context);
    }
}
