// Stand-in for Jenkins' hudson.ExtensionList: the extensions of one kind, each created once, when first asked for.
package hudson;

import java.util.ArrayList;

public class ExtensionList<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    public synchronized <U extends T> U get(Class<U> type) {
        for (T t : this) {
            if (type.isInstance(t)) {
                return type.cast(t);
            }
        }
        try {
            U u = type.getDeclaredConstructor().newInstance();
            add(u);
            return u;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create extension " + type.getName(), e);
        }
    }
}
